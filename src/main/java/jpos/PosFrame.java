package jpos;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Base of the till screens: head (store, till, user, sign-in) at the top, the screen's body in the
 * centre, a product image on the right, the screen's footer and a status line at the bottom.
 * Holds the current transaction (transnum, transType), the signed-in user and this frame's
 * transaction locks (rows of TRANS_LOCKS).
 */
public class PosFrame extends JFrame
{
    /** Width of the product image area on the right (see ChangeImage). */
    public static final int IMAGE_WIDTH = 220;

    public StoreParams sParams;
    public PaHead paHead;
    public JPanel paFoot;
    public String transnum;
    public int transType;

    private long vhidx = -1;
    private User user;
    private final Vector<String> lockIds = new Vector<String>();
    private JComponent body;
    private final JPanel paSouth = new JPanel(new BorderLayout());
    private final JLabel lStatus = new JLabel(" ");
    private final JLabel lImage = new JLabel("", SwingConstants.CENTER);

    public PosFrame(StoreParams sParams, String title)
    {
        super(title);
        this.sParams = sParams;
        paHead = new PaHead(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(paHead, BorderLayout.NORTH);
        lStatus.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        paSouth.add(lStatus, BorderLayout.SOUTH);
        getContentPane().add(paSouth, BorderLayout.SOUTH);
        lImage.setVerticalTextPosition(SwingConstants.BOTTOM);
        lImage.setHorizontalTextPosition(SwingConstants.CENTER);
        lImage.setVisible(false);
        getContentPane().add(lImage, BorderLayout.EAST);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                releaseLock();
            }
        });
        setSize(1024, 768);
        setLocationRelativeTo(null);
    }

    protected void setBody(JComponent c)
    {
        if (body != null)
            getContentPane().remove(body);
        body = c;
        getContentPane().add(c, BorderLayout.CENTER);
        validate();
    }

    protected void setFoot(JPanel foot)
    {
        if (paFoot != null)
            paSouth.remove(paFoot);
        paFoot = foot;
        paSouth.add(foot, BorderLayout.CENTER);
        validate();
    }

    public User getUser()
    {
        return user;
    }

    /**
     * Signs a user in (null signs out) and shows it in the head.
     */
    public void setUser(User user)
    {
        this.user = user;
        paHead.showUser(user);
    }

    /**
     * true when a user is signed in; with ask, the sign-in dialog is opened first when nobody is.
     */
    public boolean isLoggedIn(boolean ask)
    {
        if (user == null && ask)
            paHead.signIn();
        return user != null;
    }

    /**
     * Whether the signed-in user holds the right secId (see Security.hasRight). level is not
     * graded: a right is held or not.
     */
    public boolean hasSecurity(long secId, int level)
    {
        return user != null && Security.hasRight(user.getMemidx(), secId);
    }

    /**
     * Locks a transaction for this till: a TRANS_LOCKS row with the id, committed at once. A row
     * of another till refuses the lock with a message (false); a row of this till is taken over.
     */
    public boolean lockTransaction(String uniqueLockId, String transNum, int transType)
    {
        try
        {
            String till = null;
            try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT TILL_NUMBER FROM TRANS_LOCKS WHERE LOCK_ID = ?", uniqueLockId))
            {
                if (sql.next())
                    till = sql.getString(1);
            }
            Long memidx = user == null ? null : user.getMemidx();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            if (till != null && !till.equals(sParams.tillnum))
            {
                refuseLock(transNum, till);
                return false;
            }
            if (till != null)
                new SqlQuery(sParams.conn, "UPDATE TRANS_LOCKS SET TRANS_NUMBER = ?, TR_TYPE = ?, MEMIDX = ?, "
                    + "LOCKED_AT = ? WHERE LOCK_ID = ?", transNum, transType, memidx, now, uniqueLockId).close();
            else
                new SqlQuery(sParams.conn, "INSERT INTO TRANS_LOCKS (LOCK_ID, TRANS_NUMBER, TR_TYPE, TILL_NUMBER, "
                    + "MEMIDX, LOCKED_AT) VALUES (?, ?, ?, ?, ?, ?)",
                    uniqueLockId, transNum, transType, sParams.tillnum, memidx, now).close();
            if (!sParams.conn.getAutoCommit())
                sParams.conn.commit();
            if (!lockIds.contains(uniqueLockId))
                lockIds.add(uniqueLockId);
            return true;
        }
        catch (SQLException e)
        {
            // 335544665: another till inserted the row between the select and the insert
            if (e.getErrorCode() == 335544665)
                refuseLock(transNum, "?");
            else
            {
                PosUtils.logError(e);
                DlgMessage.showMessage(this, e.getMessage(), StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
    }

    private void refuseLock(String transNum, String till)
    {
        DlgMessage.showMessage(this, SP.getRS("Trans_Locked_X", transNum, till), SP.getRS("Trans_Locked_Title"),
            JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Deletes this frame's lock rows (only those still held by this till).
     */
    public void releaseLock()
    {
        if (sParams == null || sParams.conn == null)
            return;
        for (String id : new Vector<String>(lockIds))
        {
            try
            {
                new SqlQuery(sParams.conn, "DELETE FROM TRANS_LOCKS WHERE LOCK_ID = ? AND TILL_NUMBER = ?",
                    id, sParams.tillnum).close();
                if (!sParams.conn.getAutoCommit())
                    sParams.conn.commit();
                lockIds.remove(id);
            }
            catch (SQLException e)
            {
                PosUtils.logError(e);
            }
        }
    }

    /**
     * Drops the current transaction and its lock; with ask, only after the user confirms when one is open (openTrans).
     */
    public void voidTrans(boolean ask)
    {
        String open = ask ? openTrans() : null;
        if (open != null && DlgMessage.showMessage(this, SP.getRS("Void_Trans_Confirm", open),
            SP.getRS("Void_Trans_Title"), JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) != 0)
            return;
        setTransnum(null);
        setTransType(0);
        releaseLock();
        setStatusMsg("");
    }

    /**
     * The number of the open transaction that voidTrans asks about, null when none is open.
     */
    protected String openTrans()
    {
        return transnum;
    }

    public void setStatusMsg(String msg)
    {
        lStatus.setText(msg == null || msg.isEmpty() ? " " : msg);
    }

    public String getStatusMsg()
    {
        return lStatus.getText().trim();
    }

    public void setTransnum(String transnum)
    {
        this.transnum = transnum;
        paHead.showTrans(transnum);
    }

    public void setTransType(int transType)
    {
        this.transType = transType;
    }

    /**
     * The selected reservation (RET_TRANH.VHIDX), -1 when none.
     */
    public void setVhidx(long vhidx)
    {
        this.vhidx = vhidx;
    }

    /**
     * Shows <image.path>/<stylecode>.jpg with the description under it; nothing when the code
     * is empty or there is no such file.
     */
    public void ChangeImage(String stylecode, String styledesc)
    {
        File f = stylecode == null || stylecode.isEmpty() ? null
            : new File(Settings.get("image.path", ""), stylecode + ".jpg");
        if (f == null || !f.isFile())
        {
            lImage.setIcon(null);
            lImage.setText("");
            lImage.setVisible(false);
            return;
        }
        ImageIcon icon = new ImageIcon(f.getPath());
        if (icon.getIconWidth() > 200)
            icon = new ImageIcon(icon.getImage().getScaledInstance(200, -1, Image.SCALE_SMOOTH));
        lImage.setIcon(icon);
        lImage.setText(styledesc == null ? "" : styledesc);
        lImage.setPreferredSize(new Dimension(IMAGE_WIDTH, icon.getIconHeight() + 40));
        lImage.setVisible(true);
        validate();
    }
}
