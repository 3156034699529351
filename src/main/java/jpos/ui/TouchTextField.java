/*
 * Text field whose font size and minimum height come from a FontSize choice, so its preferred and
 * minimum sizes are never shorter than that height.
 */
package jpos.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextField;

/**
 * Text field sized for a touch screen.
 */
public class TouchTextField extends JTextField
{
    /**
     * Each constant pairs a font size in points with a minimum height in pixels.
     */
    public enum FontSize
    {
        NORMAL(14f, 28), LARGE(20f, 38);

        final float points;
        final int height;

        FontSize(float points, int height)
        {
            this.points = points;
            this.height = height;
        }
    }

    private final FontSize fontSize;

    public TouchTextField()
    {
        this(FontSize.NORMAL);
    }

    public TouchTextField(FontSize size)
    {
        super();
        fontSize = size == null ? FontSize.NORMAL : size;
        setFont(getFont().deriveFont(Font.PLAIN, fontSize.points));
    }

    public Dimension getPreferredSize()
    {
        return atLeastHeight(super.getPreferredSize());
    }

    public Dimension getMinimumSize()
    {
        return atLeastHeight(super.getMinimumSize());
    }

    private Dimension atLeastHeight(Dimension d)
    {
        // fontSize is still null while JTextField's constructor runs
        int h = fontSize == null ? 0 : fontSize.height;
        // Only the height is raised: with LARGE, a 30-pixel height becomes 38, and the width is
        // left as it was.
        return new Dimension(d.width, Math.max(d.height, h));
    }
}
