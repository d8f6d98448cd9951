import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound: player n plays the JAR's /sound<n>.mid (0 pick-up, 1 hit, 2 title music).
 * volume is in percent, 0 to 250.
 */
public final class Overlay {

   //======= variables ==================================================

   public static Player[] players = null;
   public static int volume = 100;

   //======= constructors ===============================================

   public Overlay(int count, int volume) {

      players = new Player[count];
      for ( int i = 0; i < count; i++ ) {
         try {
            players[i] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + i + ".mid"),"audio/midi");
            players[i].prefetch();
         } catch (Exception e) {}
      }
      setVolume(volume);

   } //========================================================== END: Overlay

   //======= methods ====================================================

   public final static void setVolume(int v) {

      volume = v;
      // A VolumeControl's level runs 0-100, so 250% is its full level.
      for ( int i = 0; i < players.length; i++ ) {
         try { ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(v * 2 / 5); } catch (Exception e) {}
      }

   } //======================================================== END: setVolume

   // Starts player n from its beginning, unless the sound is off
   public final static void play(int n) {

      if ( volume <= 0 ) return;
      try {
         players[n].stop();
         players[n].setMediaTime(0);
         players[n].start();
      } catch (Exception e) {}

   } //============================================================= END: play

} //============================================================== END: class Overlay
