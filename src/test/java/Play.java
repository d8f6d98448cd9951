import javax.microedition.lcdui.Canvas;

/**
 * Test helper: starts DVDMidlet in MicroEmulator's headless mode once a JVM and plays it with the
 * phone's keys, waiting (bounded) for the game to answer.
 */
public final class Play {

   public static MainCanvas canvas;

   public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

   public interface Condition { boolean holds(); }

   public static void start() {
      org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DVDMidlet" });
      waitFor("the title menu", () -> GameEngine.canvas != null && GameEngine.canvas.state == 0 && ! GameEngine.loading);
      canvas = GameEngine.canvas;
   }

   public static void waitFor(String what, Condition c) {
      long end = System.currentTimeMillis() + 20000;
      while ( ! c.holds() ) {
         if ( System.currentTimeMillis() > end ) throw new AssertionError("timed out waiting for " + what + ": state " + canvas.state
            + ", draw " + canvas.draw + ", idle " + GameEngine.idle + ", waiting " + GameEngine.waiting + ", level "
            + GameEngine.recordIndex + ", hero " + hero().x + "," + hero().y + ", moves " + GameEngine.moves);
         try { Thread.sleep(2); } catch (InterruptedException e) {}
      }
   }

   // Ticks of the game loop, to wait out
   public static void ticks(int n) {
      try { Thread.sleep(n * (long) GameEngine.sleepMs + 20); } catch (InterruptedException e) {}
   }

   public static int code(int action) { return action < 0 ? action : canvas.getKeyCode(action); }

   // Presses a key, waits for a menu to take it, and lets it go
   public static void key(int action) {
      waitFor("input", () -> ! GameEngine.loading);
      canvas.keyPressed(code(action));
      waitFor("the key to be taken", () -> GameEngine.pendingMove == 0 && GameEngine.pendingKey == 0);
      canvas.keyReleased(code(action));
   }

   // Holds a direction in play until the condition holds, then lets the tick end
   public static void hold(int action, String what, Condition until) {
      waitFor("input", () -> ! GameEngine.loading);
      canvas.keyPressed(code(action));
      try { waitFor(what, until); } finally { canvas.keyReleased(code(action)); }
      ticks(1);
   }

   // Walks one way until the hero stops
   public static void walk(int action) {
      int[] last = { -1, -1 };
      hold(action, "the hero to stop", () -> {
         Sprite hero = GameEngine.sprites[50];
         boolean still = hero.x == last[0] && hero.y == last[1];
         last[0] = hero.x; last[1] = hero.y;
         ticks(2);
         return still;
      });
   }

   public static Sprite hero() { return GameEngine.sprites[50]; }

   public static void menu(int item) {
      while ( canvas.selection != item ) key(UP);
      key(FIRE);
   }

   // From play or the title, starts a new game and waits for the hero in room 2 of level 1
   public static void newGame() {
      if ( ! canvas.draw ) { key(LEFT_SOFT); menu(3); }
      waitFor("the title", () -> canvas.state == 0 && canvas.draw);
      menu(0);
      waitFor("the hero in room 2", () -> hero().x == 80 && hero().y == 150 && ! GameEngine.showing);
   }

} //================================================================= END: class Play
