/*
 * Label preset to a plain 13-point version of its inherited font.
 */
package jpos.ui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Plain text label.
 */
public class LabelNormal extends JLabel
{
    public LabelNormal()
    {
        super();
        setFont(getFont().deriveFont(Font.PLAIN, 13f));
    }
}
