import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's data in RMS. Store "level<n>" holds level n, record k the rows of room k, filled on
 * first start from the JAR's /level<n>.txt, whose rooms stand between lines of '#'. Store
 * "settings" keeps "volume sleepMs" in record 1 and "level maxMoves" of the level reached in
 * record 2. Text pages are read from the JAR's /page<n>.txt.
 */
public final class DataStore {

   //======= variables ==================================================

   public static RecordStore records = null;
   public RecordStore settings = null;

   //======= methods ====================================================

   public final boolean create(MainCanvas canvas) {

      try {
         settings = RecordStore.openRecordStore("settings",true);
         String data;
         for ( int level = 1; (data = read("/level" + level + ".txt")) != null; level++ ) {
            RecordStore store = RecordStore.openRecordStore("level" + level,true);
            if ( store.getNumRecords() == 0 ) {
               ajwcc.util.Tokenizer rooms = new ajwcc.util.Tokenizer(data,"#");
               while ( rooms.hasMoreTokens() ) {
                  byte[] room = rooms.nextToken().getBytes();
                  store.addRecord(room,0,room.length);
               }
            }
            store.closeRecordStore();
         }
         return true;
      } catch (Exception e) { return false; }

   } //=========================================================== END: create

   public final void select(int level) {

      try { records.closeRecordStore(); } catch (Exception e) {}
      try { records = RecordStore.openRecordStore("level" + level,false); } catch (Exception e) {}

   } //=========================================================== END: select

   public final String page(int index) { return read("/page" + index + ".txt"); } //==== END: page

   public final int volume() { return get(1,0,100); } //===================== END: volume

   public final int frameDelay() { return get(1,1,85); } //=============== END: frameDelay

   public final void save(GameEngine engine, int slot) {

      put(slot + 1,Overlay.volume + " " + GameEngine.sleepMs);

   } //============================================================= END: save

   // Keeps the level reached with its maxMoves for Continue
   public final void prepare(GameEngine engine, int level) {

      put(2,level + " " + GameEngine.maxMoves);

   } //========================================================== END: prepare

   // The level kept by prepare, with its maxMoves given back; 0 when none
   public final int next() {

      GameEngine.maxMoves = get(2,1,GameEngine.maxMoves);
      return get(2,0,0);

   } //============================================================= END: next

   public final void close() {

      try { settings.closeRecordStore(); } catch (Exception e) {}
      try { records.closeRecordStore(); } catch (Exception e) {}
      records = null;

   } //============================================================ END: close

   // Field n of settings record id, or none when it isn't there
   private int get(int id, int n, int none) {

      try {
         ajwcc.util.Tokenizer fields = new ajwcc.util.Tokenizer(new String(settings.getRecord(id))," ");
         for ( int i = 0; i < n; i++ ) fields.nextToken();
         return Integer.parseInt(fields.nextToken());
      } catch (Exception e) { return none; }

   } //============================================================== END: get

   private void put(int id, String value) {

      try {
         byte[] data = value.getBytes();
         while ( settings.getNextRecordID() <= id ) settings.addRecord(null,0,0);
         settings.setRecord(id,data,0,data.length);
      } catch (Exception e) {}

   } //============================================================== END: put

   private static String read(String name) {

      try {
         InputStream in = DataStore.class.getResourceAsStream(name);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         for ( int c; (c = in.read()) >= 0; ) out.write(c);
         in.close();
         return new String(out.toByteArray());
      } catch (Exception e) { return null; }

   } //============================================================= END: read

} //============================================================ END: class DataStore
