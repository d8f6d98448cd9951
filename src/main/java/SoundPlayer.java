import javax.microedition.lcdui.Display;

/**
 * The game thread DVDMidlet starts: builds the engine and canvas, hands them to the MIDlet, shows
 * the canvas and starts its loop, then sets the game up and runs the engine loop.
 */
public final class SoundPlayer implements Runnable {

   //======= variables ==================================================

   public DVDMidlet midlet;

   //======= constructors ===============================================

   public SoundPlayer(DVDMidlet midlet) { this.midlet = midlet; } //======== END: SoundPlayer

   //======= methods ====================================================

   public final void run() {

      // Slots 0-50: see GameEngine's class comment.
      midlet.engine = new GameEngine(51);
      midlet.canvas = new MainCanvas(midlet,midlet.engine);

      Display.getDisplay(midlet).setCurrent(midlet.canvas);
      midlet.auxThread = new Thread(midlet.canvas);
      midlet.auxThread.start();

      midlet.engine.setup();
      midlet.engine.run();

   } //============================================================== END: run

} //========================================================== END: class SoundPlayer
