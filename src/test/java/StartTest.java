/*
 * Starts the emulator and checks the title menu: 4 items with item 0 selected, the logo dropped,
 * and the painted picture and cursor colours.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

   @Test
   public void startShowsTheTitleMenu() {
      Play.start();
      assertEquals(4, Play.canvas.items);
      assertEquals(0, Play.canvas.selection);
      assertNull("setup drops the logo after loading", Play.canvas.logo);
      assertTrue(MainCanvas.clear);

      Image screen = Image.createImage(Play.canvas.w, Play.canvas.h);
      Play.canvas.paint(screen.getGraphics());
      assertEquals("the title picture", 0x203060, PlayTest.pixel(screen, 0, 0));
      // Either of two cursor colours passes.
      int cursor = PlayTest.pixel(screen, 50, 133);
      assertTrue("the cursor on item 0", cursor == 0xE04040 || cursor == 0x802020);
   }

} //============================================================== END: class StartTest
