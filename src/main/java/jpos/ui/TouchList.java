package jpos.ui;

import java.awt.Font;
import java.util.Vector;

import javax.swing.JList;

/**
 * List with rows tall enough to be picked on a touch screen.
 */
public class TouchList<E> extends JList<E>
{
    public TouchList()
    {
        super();
        init();
    }

    public TouchList(Vector<E> items)
    {
        super(items);
        init();
    }

    private void init()
    {
        setFont(getFont().deriveFont(Font.PLAIN, 15f));
        setFixedCellHeight(30);
    }
}
