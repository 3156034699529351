package jpos;

import javax.swing.JPanel;

/** A loyalty provider's redemption screen, shown inside DlgManualLoyaltyDiscount. */
public abstract class LoyaltyRedemptionPanel extends JPanel {
    private final DlgManualLoyaltyDiscount parentDlg;
    private double amount;

    protected LoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        this.parentDlg = parentDlg;
    }

    public DlgManualLoyaltyDiscount getParentDlg() {
        return parentDlg;
    }

    public LoyaltyInfo getLoyaltyInfo() {
        return parentDlg.getLoyaltyInfo();
    }

    public double getTransactionTotal() {
        return parentDlg.getTransactionTotal();
    }

    /** The amount to take off the sale, set by the panel when the member redeems. */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    /** Starts the screen (called once the dialog is laid out, before it shows). */
    public abstract void load();

    /** Frees what the screen holds (called once the dialog has closed). */
    public abstract void destroyPanel();
}
