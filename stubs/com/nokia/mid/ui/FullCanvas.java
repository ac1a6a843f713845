/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone provides and no package registry
 * serves. It is a plain MIDP Canvas switched to full-screen mode, with only what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
