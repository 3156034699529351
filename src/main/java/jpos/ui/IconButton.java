/*
 * Button with a bold 14-point font whose text is centred below its icon.
 */
package jpos.ui;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Large button with an icon above its text.
 */
public class IconButton extends JButton
{
    public IconButton(String text, Icon icon)
    {
        super(text, icon);
        setFont(getFont().deriveFont(Font.BOLD, 14f));
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(SwingConstants.CENTER);
    }
}
