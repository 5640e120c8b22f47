/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: wraps a MIDP
 * Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
