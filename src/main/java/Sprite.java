import javax.microedition.lcdui.Graphics;

/**
 * One thing on the screen: a collision box at x, y with its image drawn from offsetX, offsetY.
 * Frames run from startFrame to endFrame of the shared ImageSet; steps counts towards the next
 * frame, 100 a frame, and each draw adds depth to it while animate is set.
 */
public final class Sprite {

   //======= variables ==================================================

   public static ImageSet images = null;
   public static boolean animate = true;

   public int x, y, width, height;
   public int offsetX, offsetY;
   public int startFrame, endFrame, frame;
   public int depth, steps;
   public boolean hidden = false;
   public boolean solid = true;

   //======= constructors ===============================================

   public Sprite(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   } //=========================================================== END: Sprite

   //======= methods ====================================================

   public final void draw(Graphics g) {

      if ( hidden || frame < 0 ) return;

      if ( animate ) steps += depth;
      // Each 100 steps shows the next frame, back to startFrame after endFrame.
      for ( ; steps >= 100; steps -= 100 ) frame = ( frame >= endFrame ) ? startFrame : frame + 1;

      g.drawImage(images.frames[frame],x + offsetX,y + offsetY,20);

   } //============================================================= END: draw

   /**
    * True when both sprites are shown and their boxes overlap.
    */
   public final boolean collides(Sprite other) {

      return ( ! hidden ) && ( ! other.hidden ) &&
         x < other.x + other.width && other.x < x + width &&
         y < other.y + other.height && other.y < y + height;

   } //========================================================= END: collides

} //=============================================================== END: class Sprite
