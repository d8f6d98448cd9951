import javax.microedition.lcdui.Image;

/**
 * The frames the sprites draw. Set "name" is the JAR's folder /name, whose file k.png is frame k.
 */
public final class ImageSet {

   //======= variables ==================================================

   public Image[] frames;

   //======= constructors ===============================================

   public ImageSet(int count, String name) {
      frames = new Image[count];
      load(name);
   } //========================================================= END: ImageSet

   //======= methods ====================================================

   // Loads the frames that set name holds over the current ones; the others are kept.
   public final void load(String name) {

      for ( int i = 0; i < frames.length; i++ ) {
         try { frames[i] = Image.createImage("/" + name + "/" + i + ".png"); } catch (Exception e) {}
      }

   } //============================================================= END: load

   public final void release() {

      for ( int i = 0; i < frames.length; i++ ) frames[i] = null;

   } //========================================================== END: release

} //============================================================= END: class ImageSet
