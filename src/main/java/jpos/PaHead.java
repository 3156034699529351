/*
 * Builds the header strip of a till frame, with store, till and transaction text on the left and
 * the signed-in user and a sign-in/sign-out button on the right. The frame calls showUser and
 * showTrans to keep the labels current. The button opens SignInDialog when nobody is signed in and
 * otherwise signs out through the frame, whose setUser calls back into showUser. SignInDialog
 * checks the login through Security and, on success, sets the frame's user before closing.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

/**
 * Head of a PosFrame: store, till, transaction and signed-in user, with the sign-in / sign-out button.
 */
public class PaHead extends JPanel
{
    /**
     * Starts with empty text; showUser gives it its sign-in or sign-out label.
     */
    public JButton signInButton = new DialogButton("");

    private final PosFrame frame;
    private final JLabel lStore = new JLabel();
    private final JLabel lTill = new JLabel();
    private final JLabel lTrans = new JLabel();
    private final JLabel lUser = new JLabel();

    public PaHead(PosFrame frame)
    {
        super(new BorderLayout());
        this.frame = frame;
        setBackground(Colours.HEAD);
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 8));
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 5));
        left.setOpaque(false);
        right.setOpaque(false);
        // All four labels share the head text colour and a 15-point font.
        for (JLabel l : new JLabel[] { lStore, lTill, lTrans, lUser })
        {
            l.setForeground(Colours.HEAD_TEXT);
            l.setFont(l.getFont().deriveFont(15f));
        }
        // Store and till text are set only here; without store params both labels stay empty, and
        // without a store only the store label does.
        StoreParams sp = frame.sParams;
        if (sp != null && sp.getStore() != null)
            lStore.setText(sp.getStore().getName() + " (" + sp.getStore().getStoreNo() + ")");
        if (sp != null)
            lTill.setText(SP.getRS("Head_Till", sp.tillnum));
        left.add(lStore);
        left.add(lTill);
        left.add(lTrans);
        right.add(lUser);
        right.add(signInButton);
        add(left, BorderLayout.CENTER);
        add(right, BorderLayout.EAST);
        // The button's meaning depends on the frame's current user: with none it opens the sign-in
        // dialog, otherwise setting null signs out.
        signInButton.addActionListener(e -> {
            if (frame.getUser() == null)
                signIn();
            else
                frame.setUser(null);
        });
        // Starts in the signed-out state; the frame's user is not read here.
        showUser(null);
    }

    /**
     * Shows who is signed in and turns the button into sign-in or sign-out.
     */
    void showUser(User user)
    {
        lUser.setText(user == null ? SP.getRS("Head_Not_Signed_In") : user.getName());
        signInButton.setText(SP.getRS(user == null ? "Head_Sign_In" : "Head_Sign_Out"));
    }

    void showTrans(String transnum)
    {
        // A null number clears the label; otherwise the docket word comes before the number.
        lTrans.setText(transnum == null ? "" : StoreParams.res.getString("Docket_") + " " + transnum);
    }

    /**
     * Opens the sign-in dialog; the frame's user is set when a login and password are accepted.
     */
    public void signIn()
    {
        // The dialog is modal, so this call returns only after it has been disposed.
        new SignInDialog(frame).setVisible(true);
    }

    /**
     * Login and password; a wrong pair is refused with a message and the dialog stays open.
     */
    static class SignInDialog extends PosDialog
    {
        JTextField tfLogin = new JTextField(15);
        JPasswordField tfPassword = new JPasswordField(15);
        DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
        DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));

        SignInDialog(PosFrame frame)
        {
            // Modal, so PosDialog's Enter and Escape handling calls okDialog and cancelDialog.
            super(frame, SP.getRS("Head_Sign_In"), true);
            JPanel p = new JPanel(new GridBagLayout());
            Insets in = new Insets(5, 10, 5, 10);
            // Two-column grid: labels sit in column 0, fields in column 1 take the spare width
            // (weightx 1), and the button row spans both columns.
            p.add(new LabelNormal() {{ setText(SP.getRS("Head_Login")); }}, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
            p.add(tfLogin, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, in, 0, 0));
            p.add(new LabelNormal() {{ setText(SP.getRS("Head_Password")); }}, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
            p.add(tfPassword, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, in, 0, 0));
            JPanel buttons = new JPanel();
            buttons.add(bOK);
            buttons.add(bCancel);
            p.add(buttons, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, in, 0, 0));
            getContentPane().add(p);
            bOK.addActionListener(e -> okDialog());
            bCancel.addActionListener(e -> cancelDialog());
            pack();
            PosUtils.centreWindow(this);
        }

        public void okDialog()
        {
            // the active MEMBER row with this login and password
            User user = Security.checkLogin(tfLogin.getText().trim(), new String(tfPassword.getPassword()));
            // On a refused pair only the password is cleared and refocused, so the typed login
            // stays; the dialog remains open for another try.
            if (user == null)
            {
                tfPassword.setText("");
                DlgMessage.showMessage(this, SP.getRS("Head_Sign_In_Failed"), getTitle(), JOptionPane.ERROR_MESSAGE);
                tfPassword.requestFocusInWindow();
                return;
            }
            // Setting the frame's user also updates the head through showUser before the dialog
            // closes.
            frParent.setUser(user);
            dispose();
        }

        public void cancelDialog()
        {
            dispose();
        }

        /**
         * No keys of its own, so Enter and Escape fall through to the base dialog's accept and
         * cancel.
         */
        protected boolean myKeyPressed(KeyEvent e)
        {
            return false;
        }
    }
}
