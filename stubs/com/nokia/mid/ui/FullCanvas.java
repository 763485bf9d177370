package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI full-screen canvas, which no registry serves: a MIDP 2 Canvas
 * that takes the whole screen, soft key rows included, so GameScreen runs in MicroEmulator.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
