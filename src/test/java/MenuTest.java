/*
 * Plays the menus through Play's key presses, checking live fields and what a fresh DataStore
 * reads back from the record stores. The tests run in name order on one emulator, so each starts
 * where the last one left off: b leaves the volume at 50, which c steps to 100, and e leaves the
 * game in play, which f pauses from.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7-12: Continue, settings, the pause menu, running out of moves, the host's pause and
 * resume, and exit, through the menus and keys as the player reaches them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   @BeforeClass
   public static void start() { Play.start(); }

   // A store opened anew on the same record stores, as after a restart
   static DataStore restarted() {
      // create() reopens the existing stores and refills no level that already holds records, so
      // this store's reads see only what was saved.
      DataStore store = new DataStore();
      assertTrue(store.create(Play.canvas));
      return store;
   }

   static void outOfMoves() {
      // Sends no keys: waits, within Play's 20-second bound, for page 7 in state 3 at level 7,
      // then closes it to reach the prompt in state 7.
      Play.waitFor("page 7", () -> Play.canvas.state == 3 && Play.canvas.draw && GameEngine.level == 7);
      Play.key(Play.FIRE);
      Play.waitFor("the prompt", () -> Play.canvas.state == 7);
   }

   @Test
   public void a_continueWithNoneSavedShowsPage6() {
      // Item 1 on the title is Continue; nothing is kept yet, so page 6 shows, and closing it
      // leaves the cursor on item 1.
      Play.menu(1);
      Play.waitFor("page 6", () -> Play.canvas.state == 3);
      assertEquals(6, GameEngine.level);
      Play.key(Play.FIRE);
      Play.waitFor("the title", () -> Play.canvas.state == 0);
      assertEquals(1, Play.canvas.selection);
   }

   @Test
   public void b_settingsStepAndAreSaved() {
      Play.menu(2);
      assertEquals(2, Play.canvas.state);
      // Each FIRE adds 50 to the volume and wraps to 0 after 250, so from 100 it goes 150, 200,
      // 250, 0, 50.
      int[] steps = { 150, 200, 250, 0, 50 };
      for ( int i = 0; i < steps.length; i++ ) {
         Play.key(Play.FIRE);
         assertEquals(steps[i], Overlay.volume);
      }
      // The item below toggles the frame delay: 85 doubles to 170, and the second visit brings it
      // back to 85.
      Play.key(Play.DOWN);
      Play.key(Play.FIRE);
      assertEquals(170, GameEngine.sleepMs);
      Play.key(Play.RIGHT_SOFT);
      Play.waitFor("the title", () -> Play.canvas.state == 0);
      assertEquals(2, Play.canvas.selection);
      // Settings record 1 holds "volume sleepMs", so a reload reads "50 170" as field 0 and field
      // 1.
      assertEquals(50, restarted().volume());
      assertEquals(170, restarted().frameDelay());

      Play.menu(2);
      Play.key(Play.DOWN);
      Play.key(Play.FIRE);
      assertEquals(85, GameEngine.sleepMs);
      Play.menu(2);
      assertEquals(85, restarted().frameDelay());
   }

   @Test
   public void c_pauseMenu() {
      Play.newGame();
      Play.key(Play.LEFT_SOFT);
      Play.waitFor("the pause menu", () -> Play.canvas.state == 6 && Play.canvas.draw);
      assertTrue(GameEngine.idle);
      // DOWN then FIRE steps the volume from 50, left by the previous test, to 100.
      Play.key(Play.DOWN);
      Play.key(Play.FIRE);
      assertEquals(100, Overlay.volume);
      Play.key(Play.RIGHT_SOFT);
      Play.waitFor("play", () -> ! Play.canvas.draw && ! GameEngine.idle);
      Play.hold(Play.RIGHT, "a step", () -> Play.hero().x == 84);

      Play.key(Play.LEFT_SOFT);
      // Leaving for the title through item 3 stores the new volume, since a reload reads 100.
      Play.menu(3);
      Play.waitFor("the title", () -> Play.canvas.state == 0);
      assertTrue(MainCanvas.clear);
      assertEquals(100, restarted().volume());
   }

   @Test
   public void d_outOfMovesAndContinue() {
      // Out of moves in level 1, none saved: Yes shows page 6
      Play.newGame();
      PlayTest.enterRoom3();
      outOfMoves();
      Play.menu(0);
      Play.waitFor("page 6", () -> Play.canvas.state == 3 && GameEngine.level == 6);
      Play.key(Play.FIRE);
      Play.waitFor("the title", () -> Play.canvas.state == 0);

      // Level 2 is kept: Yes restarts there, No returns to the title, Continue resumes there
      Play.newGame();
      PlayTest.enterLevel2();
      outOfMoves();
      Play.menu(0);
      // Yes restarts level 2 at its entrance, y 150, with the moves back to 3.
      Play.waitFor("level 2 again", () -> GameEngine.recordIndex == 2 && ! Play.canvas.draw && Play.hero().y == 150);
      assertEquals(3, GameEngine.moves);
      outOfMoves();
      // No returns to the title; a reload's next() reads level 2 from field 0 of settings record
      // 2.
      Play.menu(1);
      Play.waitFor("the title", () -> Play.canvas.state == 0 && MainCanvas.clear);
      assertEquals(2, restarted().next());

      Play.menu(1);
      Play.waitFor("level 2", () -> GameEngine.recordIndex == 2 && ! Play.canvas.draw && Play.hero().y == 150);
   }

   @Test
   public void e_hostPauseAndResume() throws Exception {
      Play.newGame();
      DVDMidlet midlet = Play.canvas.mid;
      GameEngine engine = midlet.engine;

      midlet.pauseApp();
      Play.waitFor("both loops to wait", () -> midlet.gameThread.getState() == Thread.State.WAITING
         && midlet.auxThread.getState() == Thread.State.WAITING);
      midlet.startApp();
      Play.hold(Play.RIGHT, "a step", () -> Play.hero().x == 84);
      assertSame(engine, midlet.engine);
      assertSame(Play.canvas, GameEngine.canvas);

      Play.canvas.hideNotify();
      Play.waitFor("both loops to wait", () -> midlet.gameThread.getState() == Thread.State.WAITING
         && midlet.auxThread.getState() == Thread.State.WAITING);
      Play.canvas.showNotify();
      Play.hold(Play.RIGHT, "a step", () -> Play.hero().x == 88);

      // A resume that lands before a loop reaches wait() is not lost
      engine.wake();
      Play.canvas.resume();
      Thread late = new Thread(() -> { engine.waitForWork(); Play.canvas.waitForResume(); });
      late.start();
      late.join(2000);
      assertFalse(late.isAlive());
   }

   @Test
   public void f_exitEndsTheMidlet() throws Exception {
      DVDMidlet midlet = Play.canvas.mid;
      Play.key(Play.LEFT_SOFT);
      Play.menu(3);
      Play.waitFor("the title", () -> Play.canvas.state == 0);
      Play.menu(3);
      Play.waitFor("page 1", () -> Play.canvas.state == 3 && GameEngine.level == 1);
      Play.key(Play.FIRE);
      // Each join allows five seconds, and Sprite.images and DataStore.records must both end null.
      midlet.gameThread.join(5000);
      midlet.auxThread.join(5000);
      assertFalse(midlet.gameThread.isAlive());
      assertFalse(midlet.auxThread.isAlive());
      assertNull(Sprite.images);
      assertNull(DataStore.records);
   }

} //=============================================================== END: class MenuTest
