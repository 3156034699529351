package jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** A loyalty redemption: holds a provider's LoyaltyRedemptionPanel; OK when the panel set the amount. */
public class DlgManualLoyaltyDiscount extends PosDialog {
    private final LoyaltyInfo loyaltyInfo;
    private final double transactionTotal;
    private LoyaltyRedemptionPanel panel;
    private boolean accepted;

    public DlgManualLoyaltyDiscount(PosFrame frame, LoyaltyInfo loyaltyInfo, double transactionTotal) {
        super(frame, SP.getRS("Loyalty_Redemption"), true);
        this.loyaltyInfo = loyaltyInfo;
        this.transactionTotal = transactionTotal;

        JButton bCancel = new JButton(SP.getRS("Cancel"));
        bCancel.addActionListener(e -> cancelDialog());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(bCancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /** The panel is made with this dialog, so it is set afterwards. */
    public void setPanel(LoyaltyRedemptionPanel panel) {
        this.panel = panel;
        getContentPane().add(panel, BorderLayout.CENTER);
    }

    /** Shows the dialog until the panel or the user ends it; true when the panel accepted a redemption. */
    public boolean showDialog() {
        try {
            if (panel.getComponentCount() == 0) {
                // The panel could not build its screen (the reason is in the error log)
                DlgMessage.showMessage(frParent, SP.getRS("loyalty_panel_failed"), getTitle(), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            pack();
            PosUtils.centreWindow(this);
            panel.load();
            setVisible(true);
            return accepted;
        } finally {
            panel.destroyPanel();
            dispose();
        }
    }

    public LoyaltyInfo getLoyaltyInfo() {
        return loyaltyInfo;
    }

    public double getTransactionTotal() {
        return transactionTotal;
    }

    /** The amount redeemed, 0 unless the redemption was accepted. */
    public double getAmount() {
        return accepted ? panel.getAmount() : 0;
    }

    public void okDialog() {
        accepted = true;
        SwingUtilities.invokeLater(() -> setVisible(false));
    }

    public void cancelDialog() {
        accepted = false;
        SwingUtilities.invokeLater(() -> setVisible(false));
    }

    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }
}
