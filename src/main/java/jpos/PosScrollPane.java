package jpos;

import javax.swing.JScrollPane;

/**
 * Scroll pane of the screens, with a faster wheel scroll than Swing's default.
 */
public class PosScrollPane extends JScrollPane
{
    public PosScrollPane()
    {
        super();
        getVerticalScrollBar().setUnitIncrement(16);
    }
}
