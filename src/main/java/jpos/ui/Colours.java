/*
 * Colour constants shared by the screens; the fields are static but not final, so any caller can
 * reassign them.
 */
package jpos.ui;

import java.awt.Color;

/**
 * Colours shared by the screens.
 */
public class Colours
{
    public static Color BLACK = Color.BLACK;
    public static Color RED = new Color(200, 0, 0);
    public static Color LINK = new Color(0, 70, 190);
    public static Color HEAD = new Color(45, 75, 120);
    public static Color HEAD_TEXT = Color.WHITE;
}
