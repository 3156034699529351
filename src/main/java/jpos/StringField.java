package jpos;

import java.awt.Dimension;

import jpos.ui.TouchTextField;

/**
 * Text entry field whose width can be fixed in pixels.
 */
public class StringField extends TouchTextField
{
    private int fieldWidth = -1;

    public StringField()
    {
        super(FontSize.NORMAL);
    }

    public StringField(int columns, FontSize size)
    {
        super(size);
        setColumns(columns);
    }

    /**
     * Fixes the preferred and minimum width to the given number of pixels.
     */
    public void setFieldWidth(int width)
    {
        fieldWidth = width;
        revalidate();
    }

    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        return fieldWidth > 0 ? new Dimension(fieldWidth, d.height) : d;
    }

    public Dimension getMinimumSize()
    {
        Dimension d = super.getMinimumSize();
        return fieldWidth > 0 ? new Dimension(fieldWidth, d.height) : d;
    }
}
