/*
 * Limits a word-wrapping text area to maxLength characters by giving it a document that trims each
 * insertion to the room left, so typing and pasting both stop at the limit.
 */
package jpos;

import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text area that holds at most a given number of characters; longer input is cut off.
 */
public class MLengthTextArea extends JTextArea
{
    private final int maxLength;

    public MLengthTextArea(int maxLength)
    {
        super();
        this.maxLength = maxLength;
        setDocument(new LimitedDocument());
        setLineWrap(true);
        setWrapStyleWord(true);
    }

    class LimitedDocument extends PlainDocument
    {
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            if (str == null)
                return;
            // Example: with a limit of 10 and 7 characters held, room is 3, so pasting "abcdef"
            // adds only "abc"; with no room left, nothing is added.
            int room = maxLength - getLength();
            if (room <= 0)
                return;
            super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
        }
    }
}
