package jpos.custorder.scanpack;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.SP;
import jpos.StyleLine;
import jpos.custorder.DeliveryInfo;

/**
 * Each row is one ScanPackLine. The model runs in one of two modes: the option constructor gives
 * packing with cancelItems false, and the boolean constructor gives cancelling with option left
 * null. All four columns always exist, and the show methods say which ones the view should
 * display.
 */
public class ScanPackTableModel extends AbstractTableModel
{
    public static final int DESCRIPTION_COLUMN = 0;
    public static final int PACK_COLUMN = 1;
    public static final int PICKUP_COLUMN = 2;
    public static final int CANCEL_COLUMN = 3;
    private static final int COL_COUNT = 4;

    private static final String DESCRIPTION_HEADING = SP.getRS("Description");
    private static final String PACKED_HEADING = SP.getRS("Packed");
    private static final String TAKE_NOW_HEADING = SP.getRS("Take_Now");
    private static final String PICKUP_HEADING = SP.getRS("Pick_Up");
    private static final String CANCEL_HEADING = SP.getRS("Cancel_column");

    private Vector<ScanPackLine> data = new Vector<ScanPackLine>();
    private DeliveryInfo.DeliveryOptions option;
    private boolean cancelItems = false;
    private boolean allowedManual = false;

    /**
     * Constructor
     * @param option determines how to use the Pick Up column
     */
    public ScanPackTableModel(DeliveryInfo.DeliveryOptions option) {
        this.option = option;
    }

    /**
     * Constructor
     * 
     * @param cancelItems true if table model is for cancelling items on an order, false if for packing the items
     */
    public ScanPackTableModel(boolean cancelItems) {
        this.cancelItems = cancelItems;
    }

    @Override
    public int getRowCount()
    {
        return data.size();
    }
    
    @Override
    public int getColumnCount()
    {
        return COL_COUNT;
    }
    
    @Override
    public boolean isCellEditable(int row, int col)
    {
        // The Pack and Cancel columns are editable in both modes. Pick Up is editable only when
        // showPickupColumn allows it.
        switch (col)
        {
          case PACK_COLUMN:
          case CANCEL_COLUMN:
              return true;
          case PICKUP_COLUMN:
              return showPickupColumn();
          default:
              return false;
        }
    }
    
    /**
     * Returns false only in cancel mode.
     */
    public boolean allowManualPacking(){
    	if (cancelItems)
    		return false;
    	return true;
    }
    /**
     * Returns false only when allowedManual is set, and nothing in this class sets it.
     */
    public boolean allowForceScan(){
    	if (allowedManual)
    		return false;
    	return true;
    }    
    /**
     * Gets the value for a given cell 
     * 
     * @param row the row number
     * @param col the column number
     * @return the value for the given cell
     */
    @Override
    public Object getValueAt(int row, int col)
    {
        // Rows out of range give an empty string instead of throwing.
        if (row >= data.size() || row < 0) {
            return "";
        }
        
        switch (col) {
          case DESCRIPTION_COLUMN:
              return data.elementAt(row).toString();
          case PACK_COLUMN:
              return data.elementAt(row).isPacked();
          case PICKUP_COLUMN:
              return data.elementAt(row).isPickup();
          case CANCEL_COLUMN:
              return data.elementAt(row).isCancelled();
          default:
              return "";
        }
    }
    
    /**
     * Sets the value of a given cell in the table. Called when a cell is updated either by clicking on a checkbox
     * or by make a method call.
     * 
     * @param value the new value
     * @param row the row number
     * @param col the column number
     */
    @Override
    public void setValueAt(Object value, int row, int col)
    {

        // A null value or a bad row is ignored and fires no event.
        if (row >= data.size() || row < 0 || value == null) {
            return;
        }

        switch (col) {
          case PACK_COLUMN:
        	  // In the Packed heading case, unchecking is always allowed. Checking needs either
        	  // the line's own security bypass or manual packing allowed. The value must be a
        	  // Boolean, as getColumnClass declares.
        	  if(getColumnName(col) != TAKE_NOW_HEADING && ((boolean) value && (!data.elementAt(row).ignoreManualPackingSecurity() && !allowManualPacking())) )
        		  break;
        	  // In the Take Now (SPLIT) heading case, checking is gated by allowForceScan instead
        	  // of allowManualPacking.
        	  if(getColumnName(col) == TAKE_NOW_HEADING && ((boolean) value && (!data.elementAt(row).ignoreManualPackingSecurity() && !allowForceScan())) )
        		  break;
        	  data.elementAt(row).setPacked((boolean) value);
              break;
          case PICKUP_COLUMN:            
              data.elementAt(row).setPickup((boolean) value);
              break;
          case CANCEL_COLUMN:
              // a cancelled item can always be uncancelled
              if ((data.elementAt(row).isCancelled() && (boolean) value == false) ||
                  
                  // an uncancelled item can only be cancelled if canChangeCancelValue allows it
                  (!data.elementAt(row).isCancelled() && (boolean) value &&
                   canChangeCancelValue(data.elementAt(row))))
              {
                  data.elementAt(row).setCancelled((boolean) value);
              }
              break;
        }

        // This fires even when a change was refused, so the view repaints and the checkbox returns
        // to the model's value.
        fireTableRowsUpdated(row, row);
    }
    
    /**
     * Gets the class for the cell in a given column 
     * 
     * @param column the column number
     * @return the Class
     */
    public Class<?> getColumnClass(int column)
    {
      switch (column)
      {
        case PACK_COLUMN:
        case PICKUP_COLUMN:
        case CANCEL_COLUMN:
            return Boolean.class;
        default:
            return super.getColumnClass(column);
      }
    }
    
    /**
     * Gets the name for the column
     * 
     * @param col the column number
     * @return the name for the column
     */
    @Override
    public String getColumnName(int col)
    {
        switch (col)
        {
          case DESCRIPTION_COLUMN:
              return DESCRIPTION_HEADING;
          case PACK_COLUMN:
              // Take Now is used only for SPLIT. setValueAt compares against this heading to pick
              // its packing rule.
              return option != DeliveryInfo.DeliveryOptions.SPLIT ? PACKED_HEADING : TAKE_NOW_HEADING;
          case PICKUP_COLUMN:
              return PICKUP_HEADING;
          case CANCEL_COLUMN:
              return CANCEL_HEADING;
          default:
              return "";
        }
    }

    /**
     * Gets the total number of items in the PACKED column which have a check mark beside them
     * 
     * @return an Integer for the total packed
     */
    public int getTotalPacked() {
        int total = 0;
        for (ScanPackLine line:data) {
            total += line.isPacked() ? 1 : 0;
        }
        return total;
    }

    /**
     * Gets the total number of items in the PICK UP column which have a check mark beside them
     * 
     * @return an Integer for the total pick up
     */
    public int getTotalPickup() {
        int total = 0;
        for (ScanPackLine line:data) {
            total += line.isPickup() ? 1 : 0;
        }
        return total;
    }
    
    /**
     * Gets the total number of items in the CANCEL column which have a check mark beside them
     * 
     * @return an Integer for the total cancelled
     */
    public int getTotalCancelled() {
        int total = 0;
        for (ScanPackLine line:data) {
            total += line.isCancelled() ? 1 : 0;
        }
        return total;
    }
    
    /**
     * Populates the internal data store with the given StyleLines  
     */
    
    public void populate(List<StyleLine> styleLines)
    {

        // Rows are appended and the list is never cleared, so calling this twice duplicates rows.
        // No table event is fired. The StyleLines passed in may be modified.
        for (StyleLine line : styleLines)
        {

            // Stock-flag-0 lines are dropped for SPLIT and DELIVERY. In SPLIT they are first
            // marked fully packed from the taken quantity, with nothing to pick up. For any other
            // option they become rows like the rest.
            if (line.getStkFlag() == 0)
            {
                if (option == DeliveryInfo.DeliveryOptions.SPLIT)
                {
                    line.setPackedQty(line.getTakenQty());
                    line.setPickUpQty(0);
                    continue;
                }
                else if (option == DeliveryInfo.DeliveryOptions.DELIVERY)
                {
                    continue;
                }
            }
                    
            // If cancelling items, create cancel ScanPackLines, otherwise create pack ScanPackLines
            if (cancelItems) {
                data.addAll(ScanPackLine.createCancelItemLines(line));
            }
            else {
                data.addAll(ScanPackLine.createScanPackLines(line));
            }
        }


    }

    /**
     * Packs an item matching the SKU
     * 
     * @param skuidx the SKU number of the item to pack/scan
     * @return a ScanPackResult value indicating whether the item was scanned successfully or not
     */
    public ScanPackResult packSku(long skuidx)
    {

        boolean foundSku = false;
        // Each scan packs only the first unpacked line with that SKU, so a SKU on three lines
        // needs three scans.
        for (ScanPackLine line : data)
        {
            if (line.getSkuidx() == skuidx)
            {
                foundSku = true;
                if (!line.isPacked()) {
                    line.setPacked(true);
                    // When the Pick Up column is hidden, pickup is set together with pack so the
                    // two totals stay equal.
                    if (!showPickupColumn()) {
                        line.setPickup(true);
                    }

                    fireTableDataChanged();
                    return ScanPackResult.SUCCESS;
                }                
            }
        }
        // SKU_FULLY_PACKED means the SKU exists but every matching line is already packed.
        return foundSku ? ScanPackResult.SKU_FULLY_PACKED : ScanPackResult.NOT_ON_ORDER;
    }

    /**
     * Whether the given line may be cancelled
     * 
     * @param line the line to check
     * @return true if the line may be cancelled
     */

   public boolean canChangeCancelValue(ScanPackLine line) {

        return true;
    
    }
    
    /**
     * Packs all remaining unpacked items
     * 
     * @return  the number of items which were packed by this operation
     */
    public int packRemaining() {
        int packedCount = 0;
        // Unlike packSku, this never sets pickup and bypasses the manual-packing checks of
        // setValueAt.
        for (ScanPackLine line:data) {
            if (!line.isPacked()) {
                line.setPacked(true);
                packedCount++;
            }
        }

        // The event fires only when something changed. The same pattern is used in the bulk
        // methods below.
        if (packedCount > 0) {
            fireTableDataChanged();
        }
        return packedCount;
    }
    
    /**
     * Unpacks all items
     */
    public void unpackAll() {
        boolean hasChanged = false;
        for (ScanPackLine line:data) {
            if (line.isPacked()) {
                line.setPacked(false);
                hasChanged = true;
            }
        }

        if (hasChanged) {
            fireTableDataChanged();
        }
    }

    /**
     * Cancels all uncancelled items
     * 
     * @return  the number of items which were cancelled by this operation
     */
    public int cancelRemaining() {
        int canceledCount = 0;

        for (ScanPackLine line : data) {

            if (!line.isCancelled() && canChangeCancelValue(line))
            {
                line.setCancelled(true);
                canceledCount++;
            }
        }

        if (canceledCount > 0) {
            fireTableDataChanged();
        }
        return canceledCount;
    }

    /**
     * Undoes all cancelled items
     */
    public void undoCancel() {

        int undoCount = 0;

        for (ScanPackLine line : data) {

            if (line.isCancelled())
            {
                line.setCancelled(false);
                undoCount++;
            }
        }

        if (undoCount > 0) {
            fireTableDataChanged();
        }
    }
    
    /**
     * Picks up all remaining packed, but not picked up items
     * 
     * @return the number of items picked up by this operation
     */
    public int pickupRemaining() {
        int pickupCount = 0;
        for (ScanPackLine line:data) {
            // Only packed lines can be picked up.
            if (line.isPacked() && !line.isPickup()) {
                line.setPickup(true);
                pickupCount++;
            }
        }

        if (pickupCount > 0) {
            fireTableDataChanged();
        }
        return pickupCount;
    }
    
    /**
     * Should the Pick Up column be displayed on the table
     * 
     * @return true if it should be, and false if it should not
     */
    public boolean showPickupColumn() {
        // If cancelling items, we don't need to show the pickup column, so if the cancel column is visible return false 
        return !cancelItems && option != DeliveryInfo.DeliveryOptions.DELIVERY && option != DeliveryInfo.DeliveryOptions.SPLIT;
    }
    
    /**
     * Should the Pack column be displayed on the table
     * 
     * @return true if it should be, and false if it should not
     */
    public boolean showPackColumn() {
        return !cancelItems;
    }

    /**
     * Should the Cancel column be displayed on the table
     * 
     * @return true if it should be, and false if it should not
     */
    public boolean showCancelColumn() {
        return cancelItems;
    }
    
    /**
     * Determine if the order has customization
     * 
     * @return true if at least one item has customisation and is packed; false otherwise
     */
    public boolean getHasCustomisation() {
        boolean hasCustomisation = false;
        for (ScanPackLine line:data) {
            // Unpacked customised lines do not count.
            if (line.hasCustomisation() && line.isPacked()) {
                hasCustomisation = true;
                break;
            }
        }

        return hasCustomisation;
    }
}
