/*
 * Draws the game's menu screens (title, loading bar, settings, story text, pause menu and continue
 * prompt) on top of whatever the game engine paints, and turns key events into pending moves and
 * keys held in static GameEngine fields. keys() reads that pending input to move the cursor or
 * scroll, and select() acts on a choice keyed by state times 100 plus the item index. A repaint
 * loop on its own thread redraws every GameEngine.sleepMs milliseconds and blocks while suspended.
 * resume() and waitForResume() hand off through this object's monitor, so hiding the canvas stops
 * the loop until it is shown again or a menu action resumes it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable
{
    /**
     * State values used below are 0 title, 1 loading, 2 settings, 3 story, 6 pause and 7 continue
     * prompt. In the loading state, selection holds the progress percent, and in the story state
     * it holds the first visible line.
     */
    public int
        w = 0,                  // width
        h = 0,                  // height
        selection = 0,          // current selection
        sel_save = 0,           // saved current selection
        items = 0,              // selections to show in menu
        state = 1,              // state (eg. what menu to show)
        moverepeat = 0;         // repeat time for scrolling arrow

    public boolean draw = true;         // draws the menu screen when set
    /**
     * When false, paint() draws the engine's frame beneath the menu.
     */
    public static boolean clear = true; // skips drawing the game when set
    public boolean suspended = true;    // makes the loop thread wait until resumed
    /**
     * The repaint loop in run() keeps going only while this is true.
     */
    public static boolean running = false;
    public boolean done = false;

    public DVDMidlet mid = null;

    public GameEngine engine = null;

    // font
    public static Font f = Font.getDefaultFont();

    // loading screen
    public Image logo = null;
    // current story line
    public String text = "";

    // sprites
    public static Sprite cursor = null;
    public static Sprite arrow = null;

    //--------------------------------------------------------------------------
    public MainCanvas(DVDMidlet m, GameEngine e)
    {
        // The size is read once here, and every clip and layout value below uses these cached
        // numbers.
        w = getWidth();
        h = getHeight();

        mid = m;

        engine = e;
        // Registers this canvas with the engine.
        engine.setCanvas(this);

        // A failed load is ignored, which leaves logo null.
        try{ logo = Image.createImage("/Logo.png"); }
        catch(Exception ex) {}
    }

    //--------------------------------------------------------------------------
    public final void drawScreen(Graphics g)
    {
        // Resets the clip to the full screen, since paint() may have called engine.paint() first
        // with the same Graphics.
        g.setClip(0, 0, w, h);
        g.clipRect( 0, 0, w, h );

        switch(state)
        {
            // title screen
            case 0:
                g.drawImage(Sprite.images.frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                // Title rows are 16 pixels apart, so selection 2 puts the cursor at y 163.
                cursor.x = 48; cursor.y = 131 + (selection << 4);
                cursor.draw(g);
                g.setColor(0xFFFFFF);
                break;

            // loading screen
            case 1:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, w, h);
                // Centres the logo. With w 128 and a logo 100 wide, x = 28 >>> 1 = 14.
                g.drawImage(logo, (w - logo.getWidth()) >>> 1, (h - logo.getHeight()) >>> 1,
                    Graphics.TOP | Graphics.LEFT);
                // Progress 0 shows only the text. Any other value draws a bar, and the red and
                // green of its colour rise with progress.
                if(selection == 0)
                {
                    g.setColor(106, 124, 164);
                    g.drawString("Loading...", w, h - f.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }
                else
                {
                    g.setColor(selection, selection, 200);
                    // The bar width scales progress over w - 4 pixels. With w 128 and progress 50,
                    // that is 50*124/100 = 62.
                    g.fillRect(2, (h - 12) - 1, (selection*(w - 4))/100, 11);
                    g.setColor(0x00FFFF);
                    g.drawRect(0, (h - 14) - 1, w-1, 14);
                    g.drawRect(1, (h - 13) - 1, w-3, 12);
                }
                break;

            // settings menu
            case 2:
                g.drawImage(Sprite.images.frames[3], 0, 120, Graphics.TOP | Graphics.LEFT);
                // Centres the cursor in its text row. Each row is one font height below the one
                // before, starting at y 128.
                cursor.x = 10; cursor.y = (128 + ((f.getHeight() - cursor.height) >> 1)) +
                    f.getHeight()*selection;
                cursor.draw(g);

                g.setColor(0, 0, 0);
                g.drawString("Volume: " + Integer.toString(Overlay.volume)
                    + "%", 22, 130 + f.getHeight() * 0,
                    Graphics.TOP | Graphics.LEFT);

                // The shown speed is 8500 / sleepMs, so 85 ms shows 100% and 170 ms shows 50%.
                g.drawString("Speed: " + Integer.toString(8500 / GameEngine.sleepMs)
                    + "%", 22, 130 + f.getHeight() * 1,
                    Graphics.TOP | Graphics.LEFT);

                g.drawString("Done", 22, 130 + f.getHeight() * 2,
                    Graphics.TOP | Graphics.LEFT);
                break;

            // story screen
            case 3:
            {
                // A negative page gives only the text background at y 120. A page of 0 or more
                // moves the background to y 90 and also draws the page's picture.
                int page, l = (page = GameEngine.pageNo) < 0 ? 120 : 90;
                g.drawImage(Sprite.images.frames[3], 0, l, Graphics.TOP | Graphics.LEFT);

                if(page >= 0)
                {
                    // images for right page
                    switch(page){
                        // Pages 76 and 77 have their picture placed at the left edge. Every other
                        // page is right-aligned at w - 10, and all are bottom-anchored at y 124.
                        case 76: case 77:
                            g.drawImage(Sprite.images.frames[page], 10, 124,
                                Graphics.BOTTOM | Graphics.LEFT);
                        break;
                        default:
                            g.drawImage(Sprite.images.frames[page], w - 10, 124,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }

                g.setColor(0, 0, 0);
                // Draws from the scroll offset down. Line i sits at 128 + (i - selection) * font
                // height, and drawing stops at the first line below the screen.
                for(int i = selection; i < GameEngine.lines.size(); i++)
                {
                    if((l = ((i - selection) * f.getHeight()) + 128) > h)
                        break;

                    text = ((String)GameEngine.lines.elementAt(i)).trim();
                    if(!text.equals("\n"))
                    {
                        g.drawString(text, 10, l,
                            Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            break;

            // pause menu
            case 6:
                g.drawImage(Sprite.images.frames[3], 0, 120, Graphics.TOP | Graphics.LEFT);
                cursor.x = 10; cursor.y = (128 + ((f.getHeight() - cursor.height) >> 1)) +
                    f.getHeight()*selection;
                cursor.draw(g);

                g.setColor(0, 0, 0);
                g.drawString("Continue", 22, 130 + f.getHeight() * 0,
                    Graphics.TOP | Graphics.LEFT);
                g.drawString("Volume: " + Integer.toString(Overlay.volume)
                    + "%", 22, 130 + f.getHeight() * 1,
                    Graphics.TOP | Graphics.LEFT);
                g.drawString("Speed: " + Integer.toString(8500 / GameEngine.sleepMs)
                    + "%", 22, 130 + f.getHeight() * 2,
                    Graphics.TOP | Graphics.LEFT);
                g.drawString("Quit", 22, 130 + f.getHeight() * 3,
                    Graphics.TOP | Graphics.LEFT);
            break;

            case 7:
                g.drawImage(Sprite.images.frames[3], 0, 120, Graphics.TOP | Graphics.LEFT);
                cursor.x = 10; cursor.y = (128 + ((f.getHeight() - cursor.height) >> 1)) +
                f.getHeight()*(selection + 1);
                cursor.draw(g);

                g.setColor(0, 0, 0);

                g.drawString("Continue?", 22, 130,
                    Graphics.TOP | Graphics.LEFT);

                g.drawString("Yes", 22, 130 + f.getHeight() * 1,
                    Graphics.TOP | Graphics.LEFT);
                g.drawString("No", 22, 130 + f.getHeight() * 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Draws an overlay after the screen. The loading state gets nothing, and the story state
        // gets the down arrow only while more lines remain below. Every other state gets the "OK"
        // soft-key label.
        switch(state)
        {
            case 1:
            break;

            case 3:
                // Uses the same limit that keys() uses to stop scrolling down.
                if(selection < (items - 4))
                    arrow.draw(g);
            break;

            default:
        g.drawString("OK", 4, h - f.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    //--------------------------------------------------------------------------
    public final void select(int item, int l)
    {
        // Makes keyPressed and keyReleased ignore input until this method ends.
        GameEngine.loading = true;

        int id;
        // Combines state and item into one id. Settings item 1 gives 201 and pause item 2 gives
        // 602, and both cycle the speed.
        switch(id = item + (state*100))
        {
            // settings and pause menu
            case 200: case 601:
                // Steps the volume by 50 and wraps below 300: 0, 50, ... 250, then back to 0.
                Overlay.setVolume((Overlay.volume + 50) % 300);
            break;
            case 201: case 602:
                // Toggles the frame delay. 85 becomes 170 and 170 becomes 85.
                GameEngine.sleepMs = (GameEngine.sleepMs % 170) + 85;
            break;
            // Pause "Quit" and the "No" of the continue prompt fall through into the settings
            // "Done" path. They also set clear so the game is no longer drawn.
            case 603: case 701:
                clear = true;
            case 202:
                GameEngine.store.save(engine, 0);
                // Returns to the title with the cursor on the entry the user came from: the
                // settings entry for 202, else entry 1.
                state = 0; items = 4; selection =
                id == 202 ? 2 : 1; Overlay.play(2);
            break;
            // title menu
            case 0:
                engine.resetLevel();
                engine.loadLevel(1);
                // Remembers the title entry, plus one, and hides the menu so the level is drawn.
                sel_save = selection + 1; draw = false;
                GameEngine.clearScreen = true;
            break;
            case 700: case 1:
                engine.resetLevel();
                // When advance() returns false, text 6 is loaded and the menu stays shown.
                if(!engine.advance())
                    engine.loadText(6);
                else
                {
                    sel_save = selection + 1; draw = false;
                    GameEngine.clearScreen = true;
                }
            break;
            case 2:
                try { Overlay.players[2].stop(); } catch (Exception e) {}
                sel_save = selection;
                // Saves the title cursor and opens the 3-entry settings menu.
                state = 2; items = 3; selection = 0;
            break;
            case 3:
                engine.loadText(1);
            break;
         // unpause
            case 600:
                Sprite.animate = true;
                draw = false;
                GameEngine.clearScreen = true;
                GameEngine.idle = false;
                engine.wake();
            break;
        // Every other id, such as any story screen choice (300 and up), is handled by the current
        // GameEngine.level.
        default:
            switch(GameEngine.level)
            {
                default:
                    draw = GameEngine.idle = false;
                break;
                // Levels 6 and 500 go back to the title with the cursor on entry 1.
                case 6:
                case 500:
                    sel_save = 1;
                    state = 0; items = 4; selection = sel_save;
                    clear = true;
                    Overlay.play(2);
                break;
                case 7: // continue prompt
                    state = 7; items = 2; selection = 0;
                break;
                case 1:
                    // Level 1 ends the application.
                    exit();
            }
        }

        // Wakes the repaint loop so the change is drawn.
        resume();
        GameEngine.loading = false;
    }

    //--------------------------------------------------------------------------
    public final void keys()
    {
        switch(state)
        {
            // In the story screen, counts down the delay between scroll steps on each call.
            case 3:
                    if(moverepeat > 0)
                        moverepeat--;
            break;
            default:
        }

        switch(GameEngine.pendingKey){
            // Key code -7 comes from keyPressed() when a key maps to no game action.
            case -7: // right soft key
                switch(state)
                {
                    // In settings and the continue prompt, the right soft key picks the last item,
                    // which is "Done" or "No".
                    case 2: case 7:
                        selection = items - 1;
                        select(selection, state);
                    break;
                    // In the story and pause screens, the right soft key picks item 0. For pause
                    // that is 600, which unpauses.
                    case 3: case 6:
                        select(0, state);
                    break;
                    default:
                    selection = items - 1;
                    resume();
                }

                // Clears the pending move so the switch below does nothing after a soft key.
                GameEngine.pendingMove = 0;
                GameEngine.pendingKey = 0;
                break;
            // Turned into FIRE so the move switch below handles it in this same call.
            case -6: // left soft key acts as select
                         GameEngine.pendingMove = FIRE;
                         GameEngine.pendingKey = 0;
        }

        switch(GameEngine.pendingMove){
            case UP: case LEFT:
                // Moves up with wrap-around. With 3 items, 0 becomes (0 + 3 - 1) % 3 = 2. In the
                // story screen it stops at the first line and is held back by moverepeat.
                if(!(state == 3 && selection == 0) && moverepeat == 0)
                {
                    selection = (selection + items - 1) % items;
                    resume();
                    if(state == 3)
                        moverepeat = 2;
                }

                // Outside the story screen a press moves one step and is consumed. In the story
                // screen pendingMove stays set, so holding the key scrolls again every third call,
                // after moverepeat counts 2, 1, 0.
                if(state != 3)
                {
                    GameEngine.pendingMove = 0;
                    GameEngine.pendingKey = 0;
                    return;
                }
                break;
            case DOWN: case RIGHT:
                // Story scrolling stops at items - 4, the same limit that hides the down arrow.
                if(!(state == 3 && selection >= items - 4) && moverepeat == 0)
                {
                    selection = (selection + 1) % items;
                    resume();
                    if(state == 3)
                        moverepeat = 2;
                }

                if(state != 3)
                {
                    GameEngine.pendingMove = 0;
                    GameEngine.pendingKey = 0;
                    return;
                }
                break;
            case FIRE:
                select(selection, state);
                GameEngine.pendingMove = 0;
                GameEngine.pendingKey = 0;
            }
    }

    //--------------------------------------------------------------------------
    public final String keyName(int k)
    {
        // k is taken as a game action. If its key code is a number, star or pound key, that symbol
        // is returned first. Otherwise the action is named, and anything unknown gives an empty
        // string.
        switch(getKeyCode(k))
        {
            case KEY_POUND: return "#";
            case KEY_STAR: return "*";
            case KEY_NUM0: return "0";
            case KEY_NUM1: return "1";
            case KEY_NUM2: return "2";
            case KEY_NUM3: return "3";
            case KEY_NUM4: return "4";
            case KEY_NUM5: return "5";
            case KEY_NUM6: return "6";
            case KEY_NUM7: return "7";
            case KEY_NUM8: return "8";
            case KEY_NUM9: return "9";
            default: switch(k)
            {
                case UP: return "up";
                case LEFT: return "left";
                case RIGHT: return "right";
                case DOWN: return "down";
                case FIRE: return "selection";
            }
        }

        return "";
    }

    //--------------------------------------------------------------------------
    public final void paint(Graphics gr)
    {
        gr.setClip(0, 0, w, h);
        gr.clipRect( 0, 0, w, h );

        gr.setFont(f);

        // The engine's frame is drawn first, so the menu is painted over it.
        if(!clear)
            engine.paint(gr);

        if(draw)
            drawScreen(gr);

        // Drawn last, so this black loading cover hides both the game and the menu.
        if(GameEngine.loadingNew)
        {
            gr.setColor(0x000000);
            gr.fillRect(0, 0, w, h);
            gr.setColor(0xFFFFFF);
            gr.drawString("Loading...", w, h - f.getHeight(),
                Graphics.TOP | Graphics.RIGHT);
        }
    }

    //--------------------------------------------------------------------------
    public final void keyPressed(int k)
    {
        // Presses during select() are dropped.
        if(GameEngine.loading)
           return;

        switch(getGameAction(k))
        {
            case UP: case LEFT: case DOWN: case RIGHT:
                GameEngine.pendingMove = getGameAction(k);
                GameEngine.pendingKey = 0;
            break;
            case FIRE:
            // Game keys A to D all count as FIRE.
            case GAME_A: case GAME_B: case GAME_C: case GAME_D:
                GameEngine.pendingMove = FIRE;
                GameEngine.pendingKey = 0;
                break;
            default:
                // A key with no game action is passed on raw, which is how keys() receives soft
                // key codes such as -6 and -7.
                GameEngine.pendingMove = 0;
                GameEngine.pendingKey = k;
        }
    }

    //--------------------------------------------------------------------------
    public final void keyReleased(int k)
    {
        if(GameEngine.loading)
           return;

        // Lets the next press scroll at once instead of waiting for the countdown.
        moverepeat = 0;

        switch(getGameAction(k))
        {
            case UP: case LEFT: case DOWN: case RIGHT:
            case FIRE:
            case GAME_A: case GAME_B: case GAME_C: case GAME_D:
                // A release is stored as the negated action, which matches no case in keys(), so a
                // held scroll stops.
                GameEngine.pendingMove = 0 - getGameAction(k);
                GameEngine.pendingKey = 0;
            break;
            default:
                GameEngine.pendingMove = 0;
                GameEngine.pendingKey = 0 - k;
        }
    }

    //--------------------------------------------------------------------------
    public final void exit(){ mid.destroyApp(true); }

    //--------------------------------------------------------------------------
    public final void run()
    {
        running = true;
        while(running)
        {
            if(suspended)
                waitForResume();
            // The same sleepMs as the speed setting sets the frame delay, so changing speed also
            // changes the repaint rate.
            repaint();
            try{ Thread.sleep(GameEngine.sleepMs); }
            catch(Exception ex) {}
        }
    }

    //--------------------------------------------------------------------------
    public final void hideNotify()
    {
        // While hidden, the repaint loop blocks at its next check of suspended.
        suspended = true;
        GameEngine.waiting = true;
    }

    //--------------------------------------------------------------------------
    public final void showNotify()
    {
        resume();
        engine.wake();
    }

    //--------------------------------------------------------------------------
    public final synchronized void waitForResume()
    {
        // The loop re-checks suspended after each wake-up, and an interruption simply ends the
        // wait.
        try{ while(suspended) wait(); }
        catch(Exception ex) {}
    }

    //--------------------------------------------------------------------------
    public final synchronized void resume()
    {
        try
        {
            // notify() must be called while holding the monitor, which this synchronized method
            // does. It wakes the loop thread blocked in waitForResume().
            suspended = false;
            notify();
        }
        catch(Exception ex) {}
    }
}
