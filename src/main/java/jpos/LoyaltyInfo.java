package jpos;

/** The loyalty membership a sale uses: the card number (Capillary external id). */
public class LoyaltyInfo {
    private final String cardNo;

    public LoyaltyInfo(String cardNo) {
        this.cardNo = cardNo == null ? "" : cardNo.trim();
    }

    /** The card number, "" when the sale has no loyalty member. */
    public String getCardNo() {
        return cardNo;
    }
}
