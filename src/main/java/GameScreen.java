import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The white screen DVDMidlet shows until the game's canvas replaces it.
 */
public final class GameScreen extends Canvas {

   public final void paint(Graphics g) {

      g.setColor(0xFFFFFF);
      g.fillRect(0,0,getWidth(),getHeight());

   } //============================================================ END: paint

} //=========================================================== END: class GameScreen
