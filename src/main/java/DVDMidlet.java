/*
 * Ties the MIDlet lifecycle to the game. The first startApp shows a GameScreen and starts a thread
 * running a SoundPlayer. A later startApp, when the display already has a screen, resumes the
 * canvas and wakes the engine. pauseApp parks the engine loop through GameEngine.waiting, and
 * destroyApp shuts the engine down before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DVDMidlet extends MIDlet {

   public Display display;
   public MainCanvas canvas;
   public GameEngine engine;
   public Thread loaderThread;
   public Thread auxThread;
   public Thread gameThread;
   public SoundPlayer loop;
   public GameScreen screen;

   public final void pauseApp() {
      canvas.suspended = true;
      GameEngine.waiting = true;
   } //======================================================= END: pauseApp

   public final void destroyApp(boolean unconditional) {
      // Blocks for about a second inside shutdown before notifyDestroyed runs.
      GameEngine.shutdown();
      super.notifyDestroyed();
   } //=================================================== END: destroyApp

   public final void startApp() {

      super.getAppProperty("protect");
      
      display = Display.getDisplay(this);
      
      if ( display.getCurrent() == null ) {
         screen = new GameScreen();
         display.setCurrent(screen);
         loop = new SoundPlayer(this);
         gameThread = new Thread(loop);
         gameThread.start();
      } else {
         // Resumed: redraw and wake the game loop
         canvas.resume();
         engine.wake();
      }
   } //============================================================ END: startApp

} //================================================== END: class DVDMidlet
