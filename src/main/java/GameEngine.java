/*
 * Runs a sprite game whose state lives in static fields shared with MainCanvas, Sprite and
 * Overlay: slots 0–39 of sprites are level objects keyed by codes, 40–49 are monsters driven by
 * kinds, states and flags, and 50 is the hero. setCanvas must come before setup, which builds the
 * images, store and sprites and needs at least 51 slots. loadLevel parses a text record from
 * DataStore.records into those slots and then calls wake, which releases run from waitForWork.
 * Each pass of run calls tick while not idle, which moves monsters, then the hero, and resolves
 * object hits through their codes; loadText sets idle and the pause key toggles it, each also
 * switching canvas.state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable {

   //======= variables ==================================================

   public static boolean idle         = true;
   /**
    * Raised while setup, loadLevel or loadText rebuild state and lowered when they finish.
    */
   public static boolean loading      = true;
   /**
    * While true, run blocks in waitForWork on each pass; it starts true, so the loop sleeps until
    * the first wake, such as the one at the end of loadLevel.
    */
   public static boolean waiting      = true;
   
   /**
    * Replaced by the constructor's argument when that is positive; setup and loadLevel index slot
    * 50 directly, so it must be at least 51.
    */
   public static int spriteCount = 1;
   /**
    * Created in setup; only random-walk monsters (kind 0) draw from it.
    */
   public static ajwcc.util.Randomizer rng;
   public static MainCanvas canvas = null;
   public static Sprite[] sprites;
   
   public static DataStore store = new DataStore();
   /**
    * Wrapped lines of the current text page, built by loadText, which sets canvas.items to their
    * count.
    */
   public static Vector lines = null;
   
   /**
    * A Canvas game action (UP, DOWN, LEFT or RIGHT) applied by moveHero on each tick; 0 or any
    * other value moves nothing.
    */
   public static int pendingMove = 0;
   /**
    * Only -6 is acted on, in tick, where it toggles idle and opens canvas state 6.
    */
   public static int pendingKey = 0;
   /**
    * Index of the last loadText call, capped at 500.
    */
   public static int level = 0;
   /**
    * loadLevel increments this before using it as the image-set suffix and store record, so
    * callers store one less than the record they want, as advance does with next - 1.
    */
   public static int recordIndex = 0;
   /**
    * Pause in milliseconds after each pass of run; setup replaces the default with
    * store.frameDelay().
    */
   public static int sleepMs = 85;
   /**
    * Number parsed from the first line of the last text page.
    */
   public static int pageNo = 0;

   /**
    * When true, paintBoard fills the board black instead of drawing the background and
    * paintOverlay skips frame 10; a status-1 load sets it, other loads clear it, and a code-4
    * object sets it again.
    */
   public static boolean showing  = true;
   /**
    * Makes moveHero ignore pendingMove for exactly one tick after a load or text page.
    */
   public static boolean skipMove = false;
   /**
    * Set when the extra-move object (code 3) is taken; while set, loadLevel leaves code-3 rows
    * out, and only a status-1 load clears it.
    */
   public static boolean extraLevel = false;
   /**
    * True only while loadLevel runs.
    */
   public static boolean loadingNew = false;
   
   /**
    * Remaining moves: a monster hit takes one, code 3 refills to maxMoves, and at 0 tick shows
    * text page 7 instead of playing.
    */
   public static int moves;
   public static int shownMoves;
   /**
    * Capacity of the move display; only the code-3 pickup raises it above the 3 set by resetLevel.
    */
   public static int maxMoves;
   /**
    * Frames of invincibility left after a monster hit; the hero's hidden flag toggles each tick
    * while it counts down.
    */
   public static int waitFrames;
   /**
    * Position saved before a move so a blocked move can be undone; shared by updateMonsters and
    * moveHero, which run one after the other in tick.
    */
   public static int tmpX;
   public static int tmpY;

   /**
    * Direction index shared with shiftSprite: 0 up, 1 right, 2 left, 3 down, matching the order of
    * the frame blocks.
    */
   public static int dir;
   /**
    * Direction whose frame block the hero currently shows; shiftSprite needs it to compute the
    * offset.
    */
   public static int prevDir;
   /**
    * Set by clock objects to code % 1000; loadLevel drops timed rows whose threshold is at or
    * below it, and paintBoard shows a blank box when it is even and frame 36 + clock / 2 when odd.
    */
   public static int clock;
   /**
    * Last clock drawn; -1 forces the clock box to be redrawn.
    */
   public static int prevClock;

   /**
    * Set by the frame-change object; the next tick's updateMonsters runs before tick clears it, so
    * every visible monster is hidden, and paintOverlay fills the screen white meanwhile.
    */
   public static boolean flashWhite = false;

   /**
    * Per-monster data indexed by slot - 40: kinds picks the movement rule in updateSprite, states
    * holds its step count or direction + 1, and flags records that the last move was blocked.
    */
   public static int[] kinds = new int[10];
   public static int[] states = new int[10];
   public static boolean[] flags = new boolean[10];
   
   /**
    * Code of each level-object slot: above 1000000 switches record, above 1000 sets the clock,
    * above 100 or exactly 5 shows text, 0 is passable, 2 changes the hero's frames, 3 adds a move,
    * 4 sets showing, and any other value blocks.
    */
   public static int[] codes = new int[40];
   /**
    * Scratch results of the last findHit call and the code found there, reused by moveHero and
    * updateMonsters.
    */
   public static int hitIndex = 0;
   public static int hitCode = 0;
   /**
    * Asks paintBoard to redraw the top bar once; wake and the frame-change object set it.
    */
   public static boolean clearScreen = false;

   //======= constructors ===============================================

   public GameEngine(int handles) {
      // A non-positive count keeps the previous spriteCount, 1 by default.
      if (handles > 0) spriteCount = handles;
      sprites  = new Sprite[spriteCount];
      for ( int i = 0; i < spriteCount; i++ )
         sprites[i] = null;
   } //======================================================= END: GameEngine

  //======= accessor methods ===========================================

  // Notes
  // 
  // Game engine initialization requires canvas available.

   public final void setCanvas(MainCanvas canvas) { this.canvas = canvas; }

  //======= methods ====================================================

   public final void setup() {

      rng = new ajwcc.util.Randomizer();
      
      // canvas.selection doubles as a loading counter here, rising to 20, 40, 60 and 70 before it
      // is set to a menu index at the end.
      canvas.selection = 20;
      
      // Loads an 81-frame image set; the hero, top bar, clock and background images are later
      // taken from it by fixed frame number.
      Sprite.images = new ImageSet(81, "imgSet0");     

      canvas.selection += 20;
      
      // A failed store creation calls canvas.exit.
      if ( ! store.create(canvas) ) canvas.exit();

      // Every slot gets a fresh sprite here; the fixed indexes below, up to slot 50, rely on
      // these.
      for ( int i = 0; i < spriteCount; i++ ) sprites[i] = new Sprite(0,0,0,0);
      
      canvas.selection += 20;
      
      // The hero's offsetY of -3 is added to its height in resetLevel.
      sprites[50].offsetX = 0;
      sprites[50].offsetY = -3;
      
      // cursor and arrow live in MainCanvas, outside sprites, so paint does not draw them.
      MainCanvas.cursor = new Sprite(0,0,0,0);
      MainCanvas.cursor.startFrame = 1;
      MainCanvas.cursor.endFrame = 2;
      MainCanvas.cursor.frame = 1;
      MainCanvas.cursor.depth = 20;
      MainCanvas.cursor.height = Sprite.images.frames[1].getHeight();
      MainCanvas.cursor.hidden = false;
      
      MainCanvas.arrow = new Sprite(160,188,0,0);
      MainCanvas.arrow.startFrame = 4;
      MainCanvas.arrow.endFrame = MainCanvas.arrow.startFrame + 2;
      MainCanvas.arrow.frame = MainCanvas.arrow.startFrame;
      MainCanvas.arrow.depth = 33;
      MainCanvas.arrow.hidden = false;
      
      new Overlay(3,store.volume());
      
      sleepMs = store.frameDelay();
      
      canvas.selection += 10;
      
      // Menu state 0 with 4 items; the initial selection depends on canvas.done.
      canvas.state = 0;
      canvas.items = 4;
      if (canvas.done) canvas.selection = 1;
      else canvas.selection = 0;
      
      // serviceRepaints makes the menu paint finish before loading is cleared and the logo
      // dropped.
      canvas.repaint();
      canvas.serviceRepaints();
      
      loading = false;
      
      canvas.logo = null;
      
      Overlay.play(2);
      
   } //============================================================== END: setup

   public final void resetLevel() {

      // Stops Overlay player 2, ignoring any exception.
      try { Overlay.players[2].stop(); } catch (Exception e) {}
      
      // Three moves to start.
      moves = 3;
      maxMoves = 3;
      clock = 0;
      waitFrames = 0;

      sprites[50].x = 933;
      sprites[50].y = 933;
      sprites[50].startFrame = 13;
      sprites[50].endFrame = 14;
      sprites[50].frame = 13;
      // Size comes from frame 13, with the height reduced by the -3 offsetY set in setup.
      sprites[50].width = Sprite.images.frames[sprites[50].frame].getWidth();
      sprites[50].height = Sprite.images.frames[sprites[50].frame].getHeight() + sprites[50].offsetY;

      dir = 3;
      prevDir = 3;
      // Moves the frames from the up block to the down block: 13..14 has 2 frames, so dp = 2 * 3 =
      // 6 and the hero shows 19..20.
      shiftSprite(sprites[50],0,3);

      recordIndex = 0;
      
   } //========================================================== END: resetLevel

   // Moves the sprite's frame range to the block for the new direction
   public final static void shiftSprite(Sprite sp, int prevDir, int newDir) {

      // Each direction owns an equal block of frames in the order 0 up, 1 right, 2 left, 3 down,
      // so the shift is block size times the direction difference; from 3 to 1 with frames 19..20,
      // dp = 2 * (1 - 3) = -4, giving 15..16. prevDir must name the block the sprite shows now, or
      // the frames slide out of their set.
      int dp = (sp.endFrame - sp.startFrame + 1) * (newDir - prevDir);

      sp.startFrame += dp;
      sp.endFrame += dp;
      // Restarts at the new block's first frame.
      sp.frame = sp.startFrame;

   } //========================================================== END: shiftSprite

   /**
    * Moves to the record store.next() names, or returns false when it returns 0; the canvas is
    * suspended either way.
    */
   public final boolean advance() {
      
      canvas.suspended = true;
      
      int next = store.next();

      if ( next != 0 ) {
         // loadLevel increments recordIndex first, so next - 1 makes it load record next.
         recordIndex = next - 1;
         moves = maxMoves;
         loadLevel(1);
      }

      return next != 0;

   } //============================================================== END: advance

   /**
    * status picks which row record of DataStore.records is read; status 1 also starts a new level
    * (next image set, fresh background, full moves, clock 0), while other values lay rows over the
    * current level and keep clock and extraLevel.
    */
   public final void loadLevel(int status) {

      // Temporary working variables
      String line;

      // Replacement variables for current level sprite attributes
      int mark;
      // Slot number plus one: objects take 1..n (slots 0 up), monsters 41 up (slots 40 up).
      int spriteHandle = 0;
      // Counts object slots from 1.
      int objectCount = 0;
      int monsterCount = 0;

      loading = true;
      loadingNew = true;

      // Hide all normal sprites to prevent collisions while changing frames
      for ( int i = 0; i < spriteCount; i++ ) sprites[i].hidden = true;
      canvas.resume();

      // New level: load its images and reset the hero
      if ( status == 1 ) {
         showing = true;

         recordIndex++;
         
         // Reference record index to level background (imgSetX) so that the same
         // level number (or record) will always use the same background
         Sprite.images.load("imgSet" + Integer.toString(recordIndex));
         
         // Must follow the image load, since the background is tiled from frame 66 of the new set.
         buildBackground();

         moves = maxMoves;
         clock = 0;
         extraLevel = false;
         
         dir = 3;
         // Turns the hero back to facing down from whatever direction it last showed.
         shiftSprite(sprites[50],prevDir,3);
         prevDir = 3;
         
         store.select(recordIndex);
         if ( recordIndex > 1 ) store.prepare(this,recordIndex);

      } else { showing = false; }

      // Any exception while reading or parsing, including more than 40 object rows or 10 monster
      // rows, ends the row loop; slots already filled keep their values and the rest of the method
      // still runs.
      try {

         // Split records at new line
         ajwcc.util.Tokenizer rows = new ajwcc.util.Tokenizer(new String(DataStore.records.getRecord(status)),"\n");

         while (rows.hasMoreTokens()) { // More lines

            line = rows.nextToken().trim();

            // split line at spaces
            ajwcc.util.Tokenizer cols = new ajwcc.util.Tokenizer(line," ");

            // Column 1 is the row type: 0 for a monster, anything else for a level object.
            switch ( Integer.parseInt(cols.nextToken().trim()) ) {

               case 0: // Monster record
   
                  monsterCount++;
                  spriteHandle = monsterCount + 40;

                  // Column 2 of a monster row is its kind.
                  kinds[monsterCount-1] = Integer.parseInt(cols.nextToken().trim());
                  
                  break;
   
               default: // Level object record
   
                  objectCount++;
                  spriteHandle = objectCount;

                  codes[objectCount-1] = Integer.parseInt(cols.nextToken().trim()); // Record code/level or Frame Number
                  // e.g. 30250 gives mark 3, so the row is dropped once clock reaches 3 and is
                  // otherwise stored as 250, a text code.
                  if ( (codes[objectCount-1] >= 10000) && (codes[objectCount-1] < 1000000) ) {
                     // Timed record: only present while the clock is below its threshold
                     mark = codes[objectCount-1] / 10000;
                     if ( mark <= clock ) {
                        // Gives the slot back so the next object row reuses it.
                        objectCount--;
                        continue;
                     }
                     codes[objectCount-1] %= 10000;
                  } else if ( codes[objectCount-1] == 3 ) {
                     if ( extraLevel ) {
                        objectCount--;
                        continue;
                     }
                  }
   
            } //================================================ END: Switch statement
   
            // Write line sprite values to destination sprite
            sprites[spriteHandle-1].x = Integer.parseInt(cols.nextToken().trim());
            sprites[spriteHandle-1].y = Integer.parseInt(cols.nextToken().trim());
            sprites[spriteHandle-1].startFrame = Integer.parseInt(cols.nextToken().trim());
            // The column after the first frame is an extra frame count, so 0 means a single frame.
            sprites[spriteHandle-1].endFrame = sprites[spriteHandle-1].startFrame + Integer.parseInt(cols.nextToken().trim());
            sprites[spriteHandle-1].frame = sprites[spriteHandle-1].startFrame;
            sprites[spriteHandle-1].depth = Integer.parseInt(cols.nextToken().trim());
            sprites[spriteHandle-1].offsetX = Integer.parseInt(cols.nextToken().trim());
            sprites[spriteHandle-1].offsetY = Integer.parseInt(cols.nextToken().trim());
            // A non-negative frame sizes the sprite from its image plus the two delta columns,
            // clamped at 0 (an image 16 wide with delta -20 gives 0); a negative frame has no
            // image, so the two columns are the absolute width and height.
            if ( sprites[spriteHandle-1].frame >= 0 ) {
               sprites[spriteHandle-1].width = Sprite.images.frames[sprites[spriteHandle-1].startFrame].getWidth() + Integer.parseInt(cols.nextToken().trim());
               if ( sprites[spriteHandle-1].width < 0 ) sprites[spriteHandle-1].width = 0;
               sprites[spriteHandle-1].height = Sprite.images.frames[sprites[spriteHandle-1].startFrame].getHeight() + Integer.parseInt(cols.nextToken().trim());
               if ( sprites[spriteHandle-1].height < 0 ) sprites[spriteHandle-1].height = 0;
            } else {
               sprites[spriteHandle-1].width = Integer.parseInt(cols.nextToken().trim());
               sprites[spriteHandle-1].height = Integer.parseInt(cols.nextToken().trim());
            }

         }
         
      } catch (Exception e) {}

         // Resets the hero to frames 13..14 facing dir, which also undoes the 67..68 frames from
         // the frame-change object.
         sprites[50].startFrame = 13;
         sprites[50].endFrame = 14;
         sprites[50].frame = 13;
         shiftSprite(sprites[50],0,dir);
         sprites[50].hidden = false;

         // Turn on new monsters
         for ( int i = 0; i < monsterCount; i++ ) {
            // Kind-5 monsters turn themselves non-solid, so every load restores solid and clears
            // state and flags.
            sprites[i+40].solid = true;
            sprites[i+40].hidden = false;
            states[i] = 0;
            flags[i] = false;
         }

         // Only slots filled by this record become visible; the rest stay hidden from the loop at
         // the top.
         for ( int i = 0; i < objectCount; i++ ) {
            sprites[i].hidden = false;
         }

         // Drops input buffered before the load, and the hero does not move on the first tick.
         pendingKey = 0;
         pendingMove = 0;
         skipMove = true;
         
         MainCanvas.clear = false;
         loading = false;
         // Resumes ticking, which loadText stopped by setting idle.
         idle = false;
         Sprite.animate = true;

         loadingNew = false;

         // Releases run from waitForWork and asks for a top-bar redraw.
         wake();

   } //============================================================ END: loadLevel

   /**
    * Creates a canvas.w-square mutable image in frame 65 and tiles frame 66 over it from the
    * top-left; paintBoard draws it at y = 30. Anchor 20 is TOP | LEFT.
    */
   public final void buildBackground() {

      int x;
      int y;
      Graphics g;

      // The old image is dropped before the new one is allocated.
      Sprite.images.frames[65] = null;
      // Build ImageSet Background
      Sprite.images.frames[65] = Image.createImage(canvas.w,canvas.w);
 
      g = Sprite.images.frames[65].getGraphics();

      for ( x = 0; x < canvas.w; x += Sprite.images.frames[66].getWidth() )
       for ( y = 0; y < canvas.w; y += Sprite.images.frames[66].getHeight() )
        g.drawImage(Sprite.images.frames[66],x,y,20);

   } //====================================================== END: buildBackground

   public final void paintOverlay(Graphics g) {

      // Frame 10 is anchored bottom-left (36 = BOTTOM | LEFT) at the canvas bottom, only while
      // neither showing nor the canvas draw mode is on.
      if ( (! showing) && (! canvas.draw) ) g.drawImage(Sprite.images.frames[10],0,canvas.h,36);

      if ( flashWhite ) {
         g.setColor(255,255,255);
         g.fillRect(0,0,canvas.w,canvas.h);
      }

   } //======================================================== END: paintOverlay


   /**
    * Draws the top bar above y = 30, then clips to the board below it and paints its background;
    * the clip is left set when it returns.
    */
   public final void paintBoard(Graphics g) {
      
      if ( clearScreen ) {
         g.setColor(0,0,0);
         g.fillRect(0,0,canvas.w,canvas.h);
         clearScreen = false;
         // Forces the move and clock sections below to redraw over the black fill.
         shownMoves = -1;
         prevClock = -1;
         // frame / 67 is 0 for the normal hero frames and 1 for 67 and above, so frame 19 shows
         // bar image 76 and frame 68 shows 77.
         g.drawImage(Sprite.images.frames[76 + (sprites[50].frame / 67)],0,0,20);
         g.drawImage(Sprite.images.frames[9],40,21,20);
         g.drawImage(Sprite.images.frames[8],119,21,20);
         g.drawImage(Sprite.images.frames[7],146,2,20);
      }

      if ( moves != shownMoves ) {
         int i;
         // Filled pips (frame 11) for moves left and empty ones (frame 12) up to maxMoves, 6 px
         // apart from x = 68: with 2 of 4 moves, filled at 68 and 74, empty at 80 and 86.
         for ( i = 0; i < moves; i++ ) g.drawImage(Sprite.images.frames[11],68 + (i * 6),8,20);
         for ( ; i < maxMoves; i++ ) g.drawImage(Sprite.images.frames[12],68 + (i * 6),8,20);
      }

      if ( clock != prevClock ) {
         // Even clocks blank the box; odd ones show frame 36 + clock / 2, e.g. clock 5 gives frame
         // 38.
         if ( clock % 2 == 0 ) {
            g.setColor(0,0,0);
            g.fillRect(149,5,20,20);
         } else {
            g.drawImage(Sprite.images.frames[36 + (clock >>> 1)],149,5,20);
         }
         prevClock = clock;
      }

      g.setClip(0,30,canvas.w,canvas.h - 30);
      g.clipRect(0,30,canvas.w,canvas.h - 30);

      if ( ! showing ) g.drawImage(Sprite.images.frames[65],0,30,20);
      else {
         g.setColor(0,0,0);
         g.fillRect(0,0,canvas.w,canvas.h);
      }
      
   } //============================================================ END: paintBoard

   /**
    * Returns the first index in [indexStart, indexEnd), other than originIndex, whose sprite me
    * collides with, or -1. The solid test is on me, so a non-solid searcher always gets -1.
    */
   public final int findHit(Sprite me, int originIndex, int indexStart, int indexEnd) {

      for ( int i = indexStart; i < indexEnd; i++ ) {

         if ( i != originIndex ) { // Not comparing against self
            if ( me.collides(sprites[i]) ) {
               if ( me.solid ) return i;
            } // End: collidesWith

         }

      }

      return -1;

   } //============================================================ END: findHit
   
   public final void tick() {

      if ( moves == 0 ) {
         // Out of moves: pause, then show text 7
         try { Thread.sleep(1000); } catch (Exception e) {}
         // loadText sets idle, so tick stops running until idle is cleared again.
         loadText(7);
         return;
      }

      updateMonsters();

      // Cleared after updateMonsters, so monsters still see a flash set in the previous tick.
      flashWhite = false;
      moveHero();

      switch ( pendingKey ) {

         case (-6):

            // Pause game
      
            idle = ! idle;
            pendingMove = 0;
            pendingKey = 0;
      
            // Canvas state 6 with 4 items is the pause screen; draw makes run call canvas.keys.
            canvas.state = 6;
            canvas.items = 4;
            canvas.selection = 0;
            canvas.draw = true;
      
         break;
      }
         
   } //============================================================== END: tick

   /**
    * Moves the hero 4 px by pendingMove, then handles monster hits (slots 40..49) and object hits
    * (slots 0..39); the object's code decides which position is kept.
    */
   public final void moveHero() {
      
      // Position before this move, restored at the end when an object blocks.
      tmpX = sprites[50].x;
      tmpY = sprites[50].y;

      if ( ! skipMove ) {
         switch (pendingMove) {

            case Canvas.UP: // game up

               sprites[50].y -= 4;
               sprites[50].steps += 50;
               dir = 0;

            break;

            case Canvas.LEFT: // game left

               sprites[50].x -= 4;
               sprites[50].steps += 50;
               dir = 2;

            break;

            case Canvas.RIGHT: // game right

               sprites[50].x += 4;
               sprites[50].steps += 50;
               dir = 1;

            break;

            case Canvas.DOWN: // game down

               sprites[50].y += 4;
               sprites[50].steps += 50;
               dir = 3;

            break;

         }

         if ( dir != prevDir ) {
            shiftSprite(sprites[50],prevDir,dir);
            prevDir = dir;
         }
      }

      skipMove = false;

      if ( waitFrames > 0 ) {
         // Hero was hit, and is invincible
         sprites[50].hidden = ! sprites[50].hidden;
         waitFrames--;
      } else sprites[50].hidden = false;
      
      hitIndex = findHit(sprites[50],-1,40,50);
      // A hit during invincibility costs nothing.
      if ( (hitIndex >= 0) && (waitFrames == 0) ) {

         // Hero was hit by a monster
         Overlay.play(1);

         // Lose one move; hero blinks while invincible
         moves--;

         // 24 ticks of blinking, about 2 s at the default 85 ms delay plus tick work.
         waitFrames = 24;

         if ( hitIndex > 50 ) sprites[hitIndex].hidden = true;
         else                 // Do monster action
         switch ( kinds[hitIndex - 40] ) {
            // Kind 3 pushes the hero 60 px down and kind 4 60 px left; a blocking object hit below
            // restores the pre-move position and cancels the push.
            case 3:
               sprites[50].y += 60;
            break;
            case 4:
               sprites[50].x -= 60;
            break;
         }

      } // End: findHit line monster objects

      hitIndex = findHit(sprites[50],-1,0,40);

      if ( hitIndex  >= 0 ) {

         hitCode = codes[hitIndex];

         if ( hitCode > 1000000 ) { // Replace level

            // hitCode / 1000000 is the record loadLevel reads; e.g. 2120045 loads with status 2
            // and, below, puts the hero at x 120, y 45.
            loadLevel(hitCode / 1000000);

            // Move player to the location encoded in the record
            tmpX = (hitCode % 1000000) / 1000; // px
            tmpY = hitCode % 1000;             // py

         } else
      
         if ( hitCode > 1000 ) { // Clock update

            Overlay.play(0);
            // e.g. code 1003 sets clock 3 and shows text 2; an even clock shows text 3.
            clock = hitCode % 1000;
            loadText(3 - (clock % 2));
            sprites[hitIndex].hidden = true;

            // Copying the current position makes the assignment at the end keep this move.
            tmpX = sprites[50].x;
            tmpY = sprites[50].y;
         
         } else 
         
         if ( hitCode > 100 || hitCode == 5 ) { // Load text
            // Codes 101..1000 and 5 show that text page and vanish.
            loadText(hitCode);
            sprites[hitIndex].hidden = true;

            tmpX = sprites[50].x;
            tmpY = sprites[50].y;

         } else

         switch ( hitCode ) {
            case 0: // Passable

               tmpX = sprites[50].x;
               tmpY = sprites[50].y;

            break;

            case 2: // Change hero frames

               Overlay.play(0);
               flashWhite = true;
               sprites[50].startFrame = 67;
               sprites[50].endFrame = 68;
               sprites[50].frame = 67;
               // 67..68 is the up block of the second hero frame set; shifting by dir keeps its
               // facing, and clearScreen redraws the bar with image 77.
               shiftSprite(sprites[50],0,dir);

               sprites[hitIndex].hidden = true;
               clearScreen = true;

               tmpX = sprites[50].x;
               tmpY = sprites[50].y;

            break;

            case 3: // Extra move

               Overlay.play(0);
               extraLevel = true;
               maxMoves++;
               moves = maxMoves;
               sprites[hitIndex].hidden = true;

               tmpX = sprites[50].x;
               tmpY = sprites[50].y;

            break;

            // No position copy here, so the hero is put back where it was while showing is turned
            // on.
            case 4:
               showing = true;
               sprites[hitIndex].hidden = true;
            break;

            default: // Blocking: hero returns to previous position

            break;

         } // End: Switch

         // tmpX and tmpY now hold the pre-move position (blocked), the moved position (passable or
         // pickup) or the record's entry point (level change).
         sprites[50].x = tmpX;
         sprites[50].y = tmpY;
         
      } // End if hitIndex >= 0
      
   } //============================================================= END: moveHero

   /**
    * Applies one step of the movement rule kinds[index - 40]; updateMonsters undoes blocked steps
    * afterwards and sets the flags the patrols read here.
    */
   public final void updateSprite(int index) {
      
      int cycle = index - 40; // Kept for convenience, only modify index

      // update monster location
      if ( flashWhite ) {
         // updateMonsters skips hidden monsters, so a monster hidden by the flash stays still and
         // hidden until the next loadLevel.
         sprites[index].hidden = true;
         return;
      }
      switch ( kinds[cycle] ) {
         case 0: // Random walk
            // One pixel in a random direction.
            switch ( rng.nextInt(4) ) {
               case 0: // up
                  sprites[index].y--;
                  break;
               case 1: // right
                  sprites[index].x++;
                  break;
               case 2: // left
                  sprites[index].x--;
                  break;
               case 3: // down
                  sprites[index].y++;
                  break;
            }
            break;
         case 1: // Horizontal patrol, turns when blocked
            // State 0 becomes 1 on the first call; state 1 moves right 2 px and state 2 left, each
            // switching when the flag shows the last move was blocked.
            switch ( states[cycle] ) {
               case 0:
                  states[cycle] = 1;
               break;
               case 1:
                  if ( flags[cycle] ) {
                     states[cycle] = 2;
                     flags[cycle] = false;
                  } else sprites[index].x += 2;
               break;
               case 2:
                  if ( flags[cycle] ) {
                     states[cycle] = 1;
                     flags[cycle] = false;
                  } else sprites[index].x -= 2;
               break;
            }
            break;
         case 2: // Vertical patrol, turns when blocked
            // Same as the horizontal patrol on y: state 1 moves down, state 2 up.
            switch ( states[cycle] ) {
               case 0:
                  states[cycle] = 1;
               break;
               case 1:
                  if ( flags[cycle] ) {
                     states[cycle] = 2;
                     flags[cycle] = false;
                  } else sprites[index].y += 2;
               break;
               case 2:
                  if ( flags[cycle] ) {
                     states[cycle] = 1;
                     flags[cycle] = false;
                  } else sprites[index].y -= 2;
               break;
            }
            break;
         case 3: // Follows hero horizontally
            switch ( states[cycle] ) {
               case 0:

                  // State holds direction + 1
                  states[cycle] = 4;

                  break;
               default:

                  int direction;

                  // Closes x by 1 px per call; once aligned it only faces the hero vertically.
                  // E.g. x 100 against hero x 80 gives x 99, direction 2, state 3.
                  if ( sprites[index].x > sprites[50].x ) { sprites[index].x--; direction = 2; }
                  else if ( sprites[index].x < sprites[50].x ) { sprites[index].x++; direction = 1; }
                  else if ( sprites[index].y > sprites[50].y ) { direction = 0; }
                  else direction = 3;

                  // Turns only when the facing changed, passing state - 1 as the current block as
                  // shiftSprite requires.
                  if ( direction != states[cycle] - 1 ) shiftSprite(sprites[index],states[cycle] - 1,direction);
                  states[cycle] = direction + 1;

            } // End: Inner switch statement
            break;
         case 4: // Follows hero vertically

            switch ( states[cycle] ) {
               case 0:

                  // State holds direction + 1
                  states[cycle] = 4;
                  break;
               default:

                  int direction;

                  // Mirror of kind 3 on y; standing exactly on the hero it faces down.
                  if ( sprites[index].y > sprites[50].y ) { sprites[index].y--; direction = 0; }
                  else if ( sprites[index].y < sprites[50].y ) { sprites[index].y++; direction = 3; }
                  else if ( sprites[index].x > sprites[50].x ) { direction = 2; }
                  else if ( sprites[index].x < sprites[50].x ) { direction = 1; }
                  else direction = 3;

                  if ( direction != states[cycle] - 1 ) shiftSprite(sprites[index],states[cycle] - 1,direction);
                  states[cycle] = direction + 1;

            } // End: Inner switch statement
         break;
         case 5: // Drifts toward hero, then rests

            // A fresh monster starts at 0, so its first call sets 20 and turns it non-solid, after
            // which findHit never reports its object hits; then 14 calls (19 to 6) step 1 px
            // toward the hero on both axes, 5 calls rest, and at 0 it refills.
            if ( states[cycle] > 5 ) {
               if ( sprites[index].x > sprites[50].x ) sprites[index].x--;
               else if ( sprites[index].x < sprites[50].x ) sprites[index].x++;
               if ( sprites[index].y > sprites[50].y ) sprites[index].y--;
               else if ( sprites[index].y < sprites[50].y ) sprites[index].y++;
            }
            else if ( states[cycle] == 0 ) { // At end of it's lifecycle

               states[cycle] = 20;
               sprites[index].solid = false;

            }
            states[cycle]--;
         break;
         // Kinds 9 and 13 are kind-7 and kind-11 chasers retrying after a block. Restored, they take
         // the horizontal-first path once, and the check below leaves their frames unturned.
         case 9: case 13:
            kinds[cycle] = kinds[cycle] -2;
         case 6: // Chases hero, horizontal first
         case 10:

            // Kinds 10 and 11 move 4 px per step, 6 and 7 move 2.
            int tmpSpeed = 2;
            if ( kinds[cycle] > 9 ) tmpSpeed = 4;

            // State 0 only sets facing down (4 = direction 3 + 1) and skips the move.
            switch ( states[cycle] ) {
               case 0:

                  states[cycle] = 4;

                  break;
               default:

                  int direction;

                  // Closes x first, then y; standing exactly on the hero it steps down.
                  if ( sprites[index].x > sprites[50].x ) { sprites[index].x-=tmpSpeed; direction = 2; }
                  else if ( sprites[index].x < sprites[50].x ) { sprites[index].x+=tmpSpeed; direction = 1; }
                  else if ( sprites[index].y > sprites[50].y ) { sprites[index].y-=tmpSpeed; direction = 0; }
                  else { sprites[index].y+=tmpSpeed; direction = 3; }

                  // state changes only when the frames turn, so state - 1 always names the block
                  // shown.
                  if ( ( kinds[cycle] == 6 || kinds[cycle] == 10 ) && direction != states[cycle] - 1 ) {
                     shiftSprite(sprites[index],states[cycle] - 1,direction);
                     states[cycle] = direction + 1;
                  }

            }
         break;
         case 8:
         case 12:
            // Kinds 8 and 12 are kind-6 and kind-10 chasers retrying; mapped back, they take the
            // vertical-first path once without turning.
            kinds[cycle] = kinds[cycle] -2;
         case 7: case 11: // Chases hero, vertical first

            int t2Speed = 2;
            if ( kinds[cycle] > 9 ) t2Speed = 4;
            switch ( states[cycle] ) {
               case 0:

                  states[cycle] = 4;
                  break;
               default:

                  int direction;
                  // Closes y first, then x; standing exactly on the hero it steps right.
                  if ( sprites[index].y > sprites[50].y ) { sprites[index].y-=t2Speed; direction = 0; }
                  else if ( sprites[index].y < sprites[50].y ) { sprites[index].y+=t2Speed; direction = 3; }
                  else if ( sprites[index].x > sprites[50].x ) { sprites[index].x-=t2Speed; direction = 2; }
                  else { sprites[index].x+=t2Speed; direction = 1; }

                  if ( ( kinds[cycle] == 7 || kinds[cycle] == 11 ) && direction != states[cycle] - 1 ) {
                     shiftSprite(sprites[index],states[cycle] - 1,direction);
                     states[cycle] = direction + 1;
                  }

            }
         break;

      } // End: Monster types

      
   } //========================================================== END: updateSprite

   /**
    * For each visible monster, saves its position, steps it and checks slots 0..39; codes above
    * 1000 and codes 1, 2 and 3 undo the step, while any other code lets it through.
    */
   public final void updateMonsters() {
      
      for ( int i = 40; i < 50; i++ ) {

         if ( ! sprites[i].hidden ) {
            
            tmpX = sprites[i].x;
            tmpY = sprites[i].y;
            
            updateSprite(i);
            
            hitIndex = findHit(sprites[i],-1,0,40);
            
            if ( hitIndex  >= 0 ) {

               hitCode = codes[hitIndex];

               if ( hitCode > 1000 ) {   // Cursory test for level objects
                  sprites[i].x = tmpX;
                  sprites[i].y = tmpY;
                  flags[i-40] = true;
               } else switch ( hitCode ) {
                  case 1:   // blocking level objects
                  case 2:
                  case 3:
                     sprites[i].x = tmpX;
                     sprites[i].y = tmpY;
                     flags[i-40] = true;
                  break;
               }

               if ( flags[i-40] ) {

                  // Retry the move once without turning the sprite
                  switch ( kinds[i-40] ) {
                     case 6:
                     case 7:
                     case 10:
                     case 11:
                        // Chasers retry once with kind + 2, which updateSprite maps back while
                        // moving along the other axis first. The restore still uses the position
                        // saved before the first attempt. Only this retry reads a chaser's flag.
                        kinds[i-40] = kinds[i-40] + 2;
                        // e.g. kind 6 becomes 8, which updateSprite maps back to 6 and moves
                        // vertical-first.
                        updateSprite(i);
                        hitIndex = findHit(sprites[i],-1,0,40);
                        if ( hitIndex >= 0 ) {
                           hitCode = codes[hitIndex];

                           if ( hitCode > 1000 ) {   // Cursory test for level objects
                              sprites[i].x = tmpX;
                              sprites[i].y = tmpY;
                              flags[i-40] = true;
                           } else switch ( hitCode ) {
                              case 1:   // blocking level objects
                              case 2:
                              case 3:
                                 sprites[i].x = tmpX;
                                 sprites[i].y = tmpY;
                                 flags[i-40] = true;
                              break;
                           }

                        }
                        // Cleared whether or not the retry was blocked, so the next step starts
                        // unflagged.
                        flags[i-40] = false;

                     break;
                  }

               }
            } // End: Collision test

         }
            
      } // End: Set conditions for next update
      
   } //======================================================= END: updateMonsters

   /**
    * Shows text page index in canvas state 3: stops ticking, parses the page, adds a clock line
    * for pages 2 and 3, replaces '@' with key names and wraps the result.
    */
   public final void loadText(int index) {

      String tempString, page;
      int add = 0;

      if ( index > 500 ) level = 500;
      else level = index;

      loading     = true;
      // idle stops tick until a load clears it or the pause key toggles it.
      idle        = true;
      skipMove    = true;
      pendingKey  = 0;
      pendingMove = 0;

      // Text dialog: first line is the page number
      page = store.page(index);
      // The first line holds pageNo; add stops one character before the newline, so that line must
      // end in two characters such as \r\n: "12\r\nText" gives indexOf 3, add 2, pageNo 12 and
      // text from index 4.
      add = page.indexOf("\n") - 1;
      pageNo = Integer.parseInt(page.substring(0,add));
      tempString = page.substring(add + 2);

      // Append the line of page 4 that matches the clock
      if ( (level==2) || (level==3) ) {
         ajwcc.util.Tokenizer extra = new ajwcc.util.Tokenizer(store.page(4),"\n");
         for ( int i = 1; i < ((clock + 1) >>> 1); i++ ) extra.nextToken();
         tempString += " " + extra.nextToken().trim();
      }

      // Replace each '@' with the key names
      // The search restarts from the beginning each time, so key names must not contain '@'.
      int start = tempString.indexOf('@');
      while ( start > -1 ) {

         tempString = tempString.substring(0,start) +
            canvas.keyName(Canvas.UP) + ", " +
            canvas.keyName(Canvas.DOWN) + ", " +
            canvas.keyName(Canvas.LEFT) + ", " +
            canvas.keyName(Canvas.RIGHT) +
            tempString.substring(start + 1);

         start = tempString.indexOf('@');

      }
      
      // Wrapped to canvas.w - 20 pixels in font MainCanvas.f.
      lines = new ajwcc.util.TextWrapper(tempString,(canvas.w - 20),MainCanvas.f).getLines();

      pendingMove = 0;
      pendingKey  = 0;
      canvas.items = lines.size();
      canvas.state = 3;
      canvas.selection = 0;
      // draw makes run call canvas.keys on each pass.
      canvas.draw = true;
      loading = false;
   
   } //========================================================== END: loadText

   /**
    * Board and top bar first, then every sprite slot in index order, then the overlay, so the hero
    * in slot 50 is drawn after the monsters and objects.
    */
   public final void paint(Graphics g) {

      paintBoard(g);
      for ( int i = 0; i < spriteCount; i++ ) sprites[i].draw(g);
      paintOverlay(g);

   } //============================================================ END: paint

   /**
    * Loop of the game thread: block while waiting, tick unless idle, pass keys to the canvas in
    * draw mode, then sleep sleepMs; it ends once MainCanvas.running is cleared, as shutdown does.
    */
   public final void run() {
      
      while ( MainCanvas.running ) {
         if ( waiting ) waitForWork();
         if ( ! idle  ) tick();
         if ( canvas.draw ) canvas.keys();
         try { Thread.sleep(sleepMs); } catch ( Exception e ) {}
      } // End: While true

   } //========================================================== END: run

   /**
    * Waits on this engine instance until wake() clears waiting and notifies.
    */
   public final synchronized void waitForWork() { try { while ( waiting ) wait(); } catch (Exception e) {} } //============= END: waitForWork

   /**
    * Must be called on the same instance run waits on, since the monitor is the instance while
    * waiting is static; notify needs that monitor held, hence synchronized.
    */
   public final synchronized void wake() {
      try {
         waiting = false;
         clearScreen = true;
         notify();
      } catch (Exception e) {}
   } //============================================================ END: wake

   public final static void shutdown() {
      
      // run checks this at the top of each pass, so the loop ends after its current pass.
      MainCanvas.running = false;

      // The pause lets the run loop see running cleared before the store and images it uses
      // are released.
      try { Thread.sleep(1000); } catch (Exception e) {}
      store.close();
      Sprite.images.release();
      Sprite.images = null;
         
   } //==================================================== END: shutdown

} //===========================================================END: GameEngine
