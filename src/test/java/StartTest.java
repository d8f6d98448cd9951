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
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      assertEquals("the title picture", 0x203060, pixel[0] & 0xFFFFFF);
      screen.getRGB(pixel, 0, 1, 50, 133, 1, 1);
      assertTrue("the cursor on item 0", (pixel[0] & 0xFFFFFF) == 0xE04040 || (pixel[0] & 0xFFFFFF) == 0x802020);
   }

} //============================================================== END: class StartTest
