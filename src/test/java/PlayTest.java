/*
 * Drives level 1 and level 2 through Play's held keys, checking the hero's position and frames and
 * the engine's public fields after each step. Every test begins with newGame(), which puts the
 * hero at 80,150 in room 2 of level 1. enterRoom3() and enterLevel2() are shared with MenuTest,
 * while pixel() and text() read the painted screen and the current page's wrapped lines.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2-6 and 13: new game, walking, the objects, doors, monsters and the ending, played through
 * the keys in level 1's rooms 2 (objects) and 3 (monsters) and level 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

   @BeforeClass
   public static void start() { Play.start(); }

   static int pixel(Image screen, int x, int y) {
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // getRGB gives ARGB, and the mask drops the alpha so colours compare as 0xRRGGBB.
      return rgb[0] & 0xFFFFFF;
   }

   static String text() {
      StringBuffer all = new StringBuffer();
      // Each line is followed by a space, so a match at the end must include the trailing space,
      // as the clock test's does.
      for ( int i = 0; i < GameEngine.lines.size(); i++ ) all.append(GameEngine.lines.elementAt(i)).append(' ');
      return all.toString();
   }

   // Closes a text page with OK and waits for play to go on
   static void ok() {
      Play.key(Play.FIRE);
      Play.waitFor("play to resume", () -> ! Play.canvas.draw && ! GameEngine.idle);
   }

   static void enterRoom3() {
      // Leaving room 2 by its right side puts the hero at x 20 in room 3, where sprite 40 is
      // shown.
      Play.hold(Play.RIGHT, "room 3", () -> Play.hero().x == 20 && ! GameEngine.sprites[40].hidden);
   }

   static void enterLevel2() {
      // Holding down first meets page 5, which must be closed before the same key carries on into
      // level 2.
      Play.hold(Play.DOWN, "page 5", () -> Play.canvas.state == 3);
      ok();
      Play.hold(Play.DOWN, "level 2", () -> GameEngine.recordIndex == 2 && Play.hero().y == 150 && ! GameEngine.showing);
   }

   @Test
   public void a_newGameShowsTheHeroInRoom2() {
      Play.newGame();
      assertEquals(1, GameEngine.recordIndex);
      assertFalse(Play.hero().hidden);
      assertFalse(MainCanvas.clear);
      assertFalse(GameEngine.idle);
      assertEquals(3, GameEngine.moves);

      // The first paint after loading draws the HUD (wake sets clearScreen), then the room
      GameEngine.clearScreen = true;
      Image screen = Image.createImage(Play.canvas.w, Play.canvas.h);
      Play.canvas.paint(screen.getGraphics());
      assertEquals("portrait", 0xE0B090, pixel(screen, 5, 5));
      assertEquals("a move pip", 0x40E040, pixel(screen, 70, 10));
      assertEquals("floor", 0x285A28, pixel(screen, 30, 60));
      assertEquals("hero, facing down", 0xA050DC, pixel(screen, 88, 155));
   }

   @Test
   public void b_stepsFourPixelsAndWallsStop() {
      Play.newGame();
      // Each step is 4 pixels: one step right gives 84, and walking left from there stops at the
      // wall at 8, nineteen steps later.
      Play.hold(Play.RIGHT, "a step", () -> Play.hero().x != 80);
      assertEquals(84, Play.hero().x);
      assertEquals(15, Play.hero().startFrame);

      Play.walk(Play.LEFT);
      assertEquals(8, Play.hero().x);
      assertEquals(17, Play.hero().startFrame);
   }

   @Test
   public void c_extraMoveBehindAPassableRugAndNewLook() {
      Play.newGame();
      // Taking the extra move raises maxMoves and moves from 3 to 4, and x past 104 shows the rug
      // let the hero through; the object is then hidden with code 3.
      Play.hold(Play.RIGHT, "the extra move", () -> GameEngine.maxMoves == 4);
      assertEquals(4, GameEngine.moves);
      assertTrue("the rug before it lets the hero pass", Play.hero().x > 104);
      assertEquals(3, GameEngine.codes[5]);
      assertTrue(GameEngine.sprites[5].hidden);

      Play.walk(Play.LEFT);
      // Going up from the left wall meets the object that flashes white and gives the hero the
      // look starting at frame 67.
      Play.hold(Play.UP, "the white flash", () -> GameEngine.flashWhite);
      assertEquals(67, Play.hero().startFrame);
      assertTrue(GameEngine.sprites[7].hidden);
      Play.waitFor("the portrait after code 2", () -> ! GameEngine.clearScreen);
   }

   @Test
   public void d_lightsOutClockAndTimedObject() {
      Play.newGame();
      Play.hold(Play.UP, "lights out", () -> GameEngine.showing);
      assertEquals("code 4 puts the hero back", 134, Play.hero().y);

      Play.hold(Play.UP, "the clock's page", () -> Play.canvas.state == 3 && Play.canvas.draw);
      assertEquals(1, GameEngine.clock);
      assertEquals(2, GameEngine.level);
      assertTrue(text(), text().endsWith("clock. Its hands point to one. "));
      ok();

      // This page has more than 4 lines, so holding down scrolls it by one.
      Play.hold(Play.UP, "page 101", () -> Play.canvas.state == 3 && Play.canvas.draw);
      assertEquals(79, GameEngine.pageNo);
      assertTrue(Play.canvas.items > 4);
      Play.hold(Play.DOWN, "a scroll", () -> Play.canvas.selection == 1);
      ok();

      Play.walk(Play.UP);
      // Before the clock passes its mark, the timed object stops the hero at y 78; after the trip
      // to room 3 it is gone and he walks on up to 38.
      assertEquals("the timed object blocks", 78, Play.hero().y);

      // Back from room 3, the clock is past the timed object's mark and it is not placed again
      Play.hold(Play.DOWN, "the middle row", () -> Play.hero().y == 150);
      enterRoom3();
      Play.hold(Play.LEFT, "room 2", () -> Play.hero().x == 80 && Play.hero().y == 150 && ! GameEngine.showing);
      for ( int i = 0; i < 40; i++ )
         assertFalse(! GameEngine.sprites[i].hidden && GameEngine.sprites[i].x == 72 && GameEngine.sprites[i].y == 70);
      Play.walk(Play.LEFT);
      Play.walk(Play.UP);
      assertEquals(38, Play.hero().y);
   }

   @Test
   public void e_textPageWithKeyNames() {
      Play.newGame();
      Play.hold(Play.DOWN, "page 5", () -> Play.canvas.state == 3 && Play.canvas.draw);
      assertEquals(5, GameEngine.level);
      assertEquals(78, GameEngine.pageNo);
      // The page names the keys the player uses, here up, down, left, right.
      assertTrue(text(), text().startsWith("Walk with up, down, left, right."));
      ok();
      Play.hold(Play.LEFT, "a step", () -> Play.hero().x != 80);
   }

   @Test
   public void f_doorsLeadToRoomsAndTheNextLevel() {
      Play.newGame();
      enterRoom3();
      assertEquals(0, GameEngine.kinds[0]);
      assertFalse(GameEngine.showing);
      Play.hold(Play.LEFT, "room 2", () -> Play.hero().x == 80 && Play.hero().y == 150);
      assertTrue(GameEngine.sprites[40].hidden);

      enterLevel2();
      // These values show that level 2's room data is loaded.
      assertEquals(501, GameEngine.codes[4]);
      assertEquals(11, GameEngine.kinds[3]);
      // Its chasers get round walls: blocked going up, the fast one slides sideways, then on up
      Play.waitFor("the fast chaser round the wall", () -> GameEngine.sprites[43].y < 168);
   }

   @Test
   public void g_aMonsterTouchCostsAMove() {
      Play.newGame();
      enterRoom3();
      int moves = GameEngine.moves;
      // A touch takes exactly one move and sets waitFrames above 0.
      Play.waitFor("a monster's touch", () -> GameEngine.moves == moves - 1);
      assertTrue(GameEngine.waitFrames > 0);
   }

   @Test
   public void h_theEndingReturnsToTheTitle() {
      Play.newGame();
      enterLevel2();
      Play.hold(Play.UP, "the ending", () -> Play.canvas.state == 3 && Play.canvas.draw);
      // Level 500 is the ending page, and closing it returns to the title with the cursor on item
      // 1.
      assertEquals(500, GameEngine.level);
      Play.key(Play.FIRE);
      Play.waitFor("the title", () -> Play.canvas.state == 0);
      assertTrue(MainCanvas.clear);
      assertEquals(1, Play.canvas.selection);
   }

} //=============================================================== END: class PlayTest
