package jpos.custorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.SP;
import jpos.StringUtils;

/**
 * Base of a carrier integration. A caller checks hasCredentials() (without them it works in
 * manual mode), calls requestDespatch(info) with the order's address and packs, then
 * printLabels(info). When either returns false, printError may hold the reason.
 */
public abstract class Despatcher
{
    /** Message of the last failure, null when there is none. */
    protected String printError = null;
    /** Full path of the label file of the most recent despatch. */
    protected String lastGeneratedLabelFilename = null;

    /** No caller switches modes; tests set it (same package). */
    boolean manualMode = false;

    public abstract String getDespatcherTitle();

    /** Text of the button that switches to the other mode. */
    public abstract String getSwitchModeButtonText();

    public abstract boolean hasCredentials();

    public abstract boolean requestDespatch(DespatchInfo despatchInfo);

    public abstract boolean printLabels(DespatchInfo despatchInfo);

    public abstract boolean canDoDynamicCarrierAllocation();

    /** In manual mode the order is despatched by hand, without the carrier's service. */
    public boolean isManualMode()
    {
        return manualMode;
    }

    /**
     * A new file path in the delivery label folder for the label of this despatch:
     * <order>_<connote>_<timestamp>.pdf. The folder is made when it does not exist.
     */
    public String generateLabelsFilename(DespatchInfo despatchInfo)
    {
        File dir = new File(SP.sParams.getDeliveryLabelDirectory());
        dir.mkdirs();
        String name = safe(despatchInfo.getCustomerOrderNumber()) + "_" + safe(despatchInfo.getConnoteNumber()) + "_"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".pdf";
        return new File(dir, name).getPath();
    }

    private static String safe(String s)
    {
        return StringUtils.isNullOrEmpty(s) ? "none" : s.replaceAll("[^A-Za-z0-9-]", "_");
    }
}
