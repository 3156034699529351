package jpos.custorder.scanpack;

import java.util.ArrayList;
import java.util.List;

import jpos.StringUtils;
import jpos.StyleLine;

/**
 * One unit of a StyleLine in the scan/pack table. A line of quantity 3 gives three rows.
 * Each change of the packed, pickup or cancelled state is written back to the StyleLine
 * (packed qty, pick up qty, cancel qty go up or down by one), so after packing the caller
 * reads the results from its own StyleLines.
 */
public class ScanPackLine
{
    private final StyleLine styleLine;
    private boolean packed = false;
    private boolean pickup = false;
    private boolean cancelled = false;

    private ScanPackLine(StyleLine styleLine)
    {
        this.styleLine = styleLine;
    }

    /**
     * Rows for packing: one per unit still to pack (quantity less packed and cancelled units).
     */
    public static List<ScanPackLine> createScanPackLines(StyleLine line)
    {
        int units = units(line.getQty() - line.getPackedQty() - line.getCancelQty());
        List<ScanPackLine> lines = new ArrayList<ScanPackLine>();
        for (int i = 0; i < units; i++)
            lines.add(new ScanPackLine(line));
        return lines;
    }

    /**
     * Rows for cancelling: one per unit not packed yet. Units already cancelled come first and
     * start ticked, so they can be uncancelled.
     */
    public static List<ScanPackLine> createCancelItemLines(StyleLine line)
    {
        int units = units(line.getQty() - line.getPackedQty());
        int alreadyCancelled = Math.min(units, units(line.getCancelQty()));
        List<ScanPackLine> lines = new ArrayList<ScanPackLine>();
        for (int i = 0; i < units; i++)
        {
            ScanPackLine spl = new ScanPackLine(line);
            spl.cancelled = i < alreadyCancelled;
            lines.add(spl);
        }
        return lines;
    }

    private static int units(double qty)
    {
        return Math.max(0, (int) Math.round(qty));
    }

    public StyleLine getStyleLine()
    {
        return styleLine;
    }

    public long getSkuidx()
    {
        return styleLine.getSkuidx();
    }

    public boolean hasCustomisation()
    {
        return !StringUtils.isNullOrEmpty(styleLine.getCustomisation());
    }

    /**
     * Non-stock lines (stock flag 0) have nothing to scan, so they may be ticked by hand even
     * where manual packing is not allowed.
     */
    public boolean ignoreManualPackingSecurity()
    {
        return styleLine.getStkFlag() == 0;
    }

    public boolean isPacked()
    {
        return packed;
    }

    public boolean isPickup()
    {
        return pickup;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setPacked(boolean packed)
    {
        if (this.packed != packed)
            styleLine.setPackedQty(styleLine.getPackedQty() + (packed ? 1 : -1));
        this.packed = packed;
    }

    public void setPickup(boolean pickup)
    {
        if (this.pickup != pickup)
            styleLine.setPickUpQty(styleLine.getPickUpQty() + (pickup ? 1 : -1));
        this.pickup = pickup;
    }

    public void setCancelled(boolean cancelled)
    {
        if (this.cancelled != cancelled)
            styleLine.setCancelQty(styleLine.getCancelQty() + (cancelled ? 1 : -1));
        this.cancelled = cancelled;
    }

    @Override
    public String toString()
    {
        return StringUtils.nullToEmpty(styleLine.getFullSkuDescription());
    }
}
