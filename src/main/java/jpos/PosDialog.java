package jpos;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Base of the screens' dialogs. Keys pressed inside the dialog go first to myKeyPressed; if it
 * does not handle them, Enter accepts (okDialog, unless setAcceptOnEnter(false)) and Escape
 * cancels (cancelDialog). Closing the window also cancels.
 */
public abstract class PosDialog extends JDialog
{
    protected PosFrame frParent;
    protected StoreParams sParams;
    private boolean acceptOnEnter = true;

    private final KeyEventDispatcher keys = new KeyEventDispatcher() {
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() != KeyEvent.KEY_PRESSED || e.getComponent() == null || !isActive())
                return false;
            Window w = e.getComponent() instanceof Window ? (Window) e.getComponent()
                : SwingUtilities.getWindowAncestor(e.getComponent());
            return w == PosDialog.this && handleKey(e);
        }
    };

    public PosDialog(PosFrame frame, String title, boolean modal)
    {
        super(frame, title, modal);
        frParent = frame;
        sParams = frame != null && frame.sParams != null ? frame.sParams : SP.sParams;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelDialog();
            }
        });
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keys);
    }

    /**
     * false: Enter no longer calls okDialog.
     */
    public void setAcceptOnEnter(boolean accept)
    {
        acceptOnEnter = accept;
    }

    private boolean handleKey(KeyEvent e)
    {
        if (myKeyPressed(e))
        {
            e.consume();
            return true;
        }
        if (e.getKeyCode() == KeyEvent.VK_ENTER && acceptOnEnter)
        {
            okDialog();
            return true;
        }
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            cancelDialog();
            return true;
        }
        return false;
    }

    public void dispose()
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys);
        super.dispose();
    }

    /**
     * Accepts the dialog (Enter).
     */
    public abstract void okDialog();

    /**
     * Cancels the dialog (Escape, closing the window).
     */
    public abstract void cancelDialog();

    /**
     * Dialog-specific keys; true when the key was handled.
     */
    protected abstract boolean myKeyPressed(KeyEvent e);
}
