package jpos.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JButton;

/**
 * Push button of the dialogs, large enough to be pressed on a touch screen.
 */
public class DialogButton extends JButton
{
    public DialogButton(String text)
    {
        super(text);
        setFont(getFont().deriveFont(Font.BOLD, 14f));
        setFocusPainted(true);
    }

    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        return new Dimension(Math.max(d.width, 100), Math.max(d.height, 40));
    }
}
