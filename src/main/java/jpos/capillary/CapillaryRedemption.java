package jpos.capillary;

/** What the Capillary redemption screen hands back (JSON, same field names). */
public class CapillaryRedemption {
    public boolean isRedeemable;
    public double maxAmountCanBeRedeemed;
    public double pointsToBeRedeemed;
    public double currentPointsBalance;
    public String couponCode;
}
