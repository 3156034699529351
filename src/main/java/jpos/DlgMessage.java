package jpos;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message boxes (JOptionPane underneath). Message types are JOptionPane's (-1 plain,
 * 0 error, 1 information, 2 warning, 3 question).
 */
public class DlgMessage
{
    /** Option type: a message with an OK button only. */
    public static final int OK_ONLY = 0;
    /** Option type: the buttons "Continue" (0) and "Stop" (1). */
    public static final int CONTINUE_STOP = 3;

    public static void showMessage(Component parent, String message)
    {
        showMessage(parent, message, "", JOptionPane.INFORMATION_MESSAGE, OK_ONLY);
    }

    public static void showMessage(Component parent, String message, String title, int messageType)
    {
        showMessage(parent, message, title, messageType, OK_ONLY);
    }

    /**
     * Shows the message and returns the choice. optionType 0 shows OK only and returns 0;
     * 3 offers Continue (0) and Stop (1), closing the box counts as Stop; any other value is a
     * JOptionPane option type (1 yes/no/cancel, 2 OK/cancel) and JOptionPane's result is returned.
     */
    public static int showMessage(Component parent, String message, String title, int messageType, int optionType)
    {
        if (optionType == OK_ONLY)
        {
            JOptionPane.showMessageDialog(parent, message, title, messageType);
            return 0;
        }
        if (optionType == CONTINUE_STOP)
        {
            Object[] options = { StoreParams.res.getString("Continue_"), StoreParams.res.getString("Stop") };
            int r = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                messageType, null, options, options[0]);
            return r == 0 ? 0 : 1;
        }
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
    }
}
