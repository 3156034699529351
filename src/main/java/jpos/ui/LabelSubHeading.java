/*
 * Bold 15-point heading label that can act as a hyperlink. setLink stores the URL and switches the
 * cursor, colour and tooltip. It attaches a single mouse listener, and on a click openLink hands
 * the stored URL to the desktop browser when the platform supports browsing.
 */
package jpos.ui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/**
 * Bold heading label. setLink turns it into a clickable link that opens the URL in the browser.
 */
public class LabelSubHeading extends JLabel
{
    private String link;
    private MouseAdapter linkListener;

    public LabelSubHeading()
    {
        super();
        setFont(getFont().deriveFont(Font.BOLD, 15f));
    }

    /**
     * Makes the label open url when clicked; null or "" removes the link.
     */
    public void setLink(String url)
    {
        // Null and empty both clear the link, so getLink never returns an empty string.
        link = (url == null || url.isEmpty()) ? null : url;
        if (link == null)
        {
            setCursor(Cursor.getDefaultCursor());
            // A null foreground falls back to the inherited colour, which undoes the link colour.
            setForeground(null);
            setToolTipText(null);
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setForeground(Colours.LINK);
        setToolTipText(link);
        // The listener is created once and stays attached after the link is cleared; openLink then
        // returns early because link is null.
        if (linkListener == null)
        {
            linkListener = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    openLink();
                }
            };
            addMouseListener(linkListener);
        }
    }

    public String getLink()
    {
        return link;
    }

    private void openLink()
    {
        if (link == null || !Desktop.isDesktopSupported()
            || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            return;
        try
        {
            Desktop.getDesktop().browse(new URI(link));
        }
        catch (Exception ex)
        {
            jpos.PosUtils.logError(ex);
        }
    }
}
