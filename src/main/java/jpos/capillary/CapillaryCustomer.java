package jpos.capillary;

import com.google.gson.annotations.SerializedName;

/** One customer of a Capillary reply; the external id is the loyalty card number. */
public class CapillaryCustomer {
    @SerializedName("external_id")
    private String externalId;

    public String getExternalId() {
        return externalId;
    }
}
