package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's FullCanvas, which no registry serves: a plain Canvas that takes
 * the whole screen, so the game can run in any MIDP 2.0 host.
 */
public abstract class FullCanvas extends Canvas {

   protected FullCanvas() { setFullScreenMode(true); } //=========================== END: FullCanvas

} //=========================================================== END: class FullCanvas
