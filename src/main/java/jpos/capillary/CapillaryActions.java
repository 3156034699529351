package jpos.capillary;

import javax.swing.JOptionPane;

import jpos.DlgManualLoyaltyDiscount;
import jpos.DlgMessage;
import jpos.LoyaltyInfo;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;

/** What the sale screen's Capillary buttons do: choose the Capillary customer, redeem loyalty. */
public class CapillaryActions {
    private final PosFrame frame;
    private LoyaltyInfo loyaltyInfo = new LoyaltyInfo(null);

    public CapillaryActions(PosFrame frame) {
        this.frame = frame;
    }

    /** Opens the Capillary customer screen; a chosen customer's card is used for redemptions. */
    public void chooseCustomer() {
        try (DlgCapillaryPerson dlg = new DlgCapillaryPerson(frame)) {
            dlg.loadPage();
            dlg.setVisible(true);
            if (dlg.hasFailedToLoad()) {
                DlgMessage.showMessage(frame, SP.getRS("capillary_failed_GetCustomer"), SP.getRS("capillary_failed_title"),
                        JOptionPane.ERROR_MESSAGE);
            } else if (dlg.isPersonSelected()) {
                loyaltyInfo = new LoyaltyInfo(dlg.getExternalId());
                frame.setStatusMsg(SP.getRS("capillary_customer_X", loyaltyInfo.getCardNo()));
            }
            dlg.dispose();
        } catch (Exception ex) {
            // Mostly the browser engine refusing to start; the sale goes on without Capillary
            PosUtils.logError(ex);
            DlgMessage.showMessage(frame, SP.getRS("browser_failed", String.valueOf(ex.getMessage())),
                    SP.getRS("capillary_failed_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Opens the Capillary redemption screen for the sale total; returns the amount redeemed (0 when none). */
    public double redeem(double transactionTotal) {
        DlgManualLoyaltyDiscount dlg = new DlgManualLoyaltyDiscount(frame, loyaltyInfo, transactionTotal);
        dlg.setPanel(new CapillaryLoyaltyRedemptionPanel(dlg));
        if (!dlg.showDialog()) {
            return 0;
        }
        frame.setStatusMsg(SP.getRS("loyalty_redeemed_X", dlg.getAmount()));
        return dlg.getAmount();
    }
}
