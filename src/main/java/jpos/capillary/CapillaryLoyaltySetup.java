/*
 * Reads the five Capillary settings once, in the constructor, and exposes them through getters. A
 * changed setting is seen only by an instance created after the change.
 */
package jpos.capillary;

import jpos.Settings;

/** The Capillary loyalty settings (pos.properties keys capillary.*). */
public class CapillaryLoyaltySetup {
    private final String personScreenUrl;
    private final String redemptionScreenUrl;
    private final String loyaltyApiUrl;
    private final String username;
    private final String password;

    public CapillaryLoyaltySetup() {
        // Every key is read with an empty-string default.
        personScreenUrl = Settings.get("capillary.person.url", "");
        redemptionScreenUrl = Settings.get("capillary.redemption.url", "");
        loyaltyApiUrl = Settings.get("capillary.api.url", "");
        username = Settings.get("capillary.username", "");
        password = Settings.get("capillary.password", "");
    }

    public String getPersonScreenUrl() {
        return personScreenUrl;
    }

    public String getRedemptionScreenUrl() {
        return redemptionScreenUrl;
    }

    public String getLoyaltyApiUrl() {
        return loyaltyApiUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
