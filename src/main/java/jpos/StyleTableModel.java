/*
 * Adapts a vector of rows to a Swing table. getValueAt reads StyleLine fields into eight columns,
 * and setValueAt writes edited cells back to the line and fires a cell update. Rows that are not
 * StyleLines show their text in column 0, zero in the quantity columns and blanks elsewhere, and
 * setValueAt ignores them. The received column is derived from two line quantities in both
 * directions, so reading and writing it stay consistent.
 */
package jpos;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of a StyleTable: StyleLine items (other kinds of rows are shown by their text only).
 * Columns: 0 product, 1 colour, 2 size, 3 barcode, 4 required, 5 previously received,
 * 6 received now (line qty less previously received, the only editable column), 7 cost.
 */
public class StyleTableModel extends AbstractTableModel {

	/**
	 * Each key is looked up in StoreParams.res for the header, and the array order must match the
	 * column numbers used in getValueAt and setValueAt.
	 */
	public static final String[] COLUMN_KEYS = { "Product", "Colour", "Size", "Barcode", "Required", "Prev_Received", "Received", "Cost" };

	final Vector<Object> items = new Vector<Object>();
	private boolean allowEditingReceivedCol = true;

	public int getRowCount() {
		return items.size();
	}

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int col) {
		return StoreParams.res.getString(COLUMN_KEYS[col]);
	}

	public Class<?> getColumnClass(int col) {
		// Columns 4 to 6 report PosDouble, so JTable picks the renderer and editor registered for
		// that class; getValueAt returns PosDouble there for every row kind.
		return col >= 4 && col <= 6 ? PosDouble.class : String.class;
	}

	/** false makes the received column read-only (receiving by scanning only). */
	public void setAllowEditingReceivedCol(boolean allow) {
		allowEditingReceivedCol = allow;
	}

	public boolean isCellEditable(int row, int col) {
		// Column 6 is editable only when editing is allowed and the row is a valid StyleLine, so
		// other rows and invalid lines stay read-only.
		return col == 6 && allowEditingReceivedCol && items.get(row) instanceof StyleLine && ((StyleLine) items.get(row)).isValid();
	}

	public Object getValueAt(int row, int col) {
		Object o = items.get(row);
		if (!(o instanceof StyleLine))
			return col == 0 ? String.valueOf(o) : (col >= 4 && col <= 6 ? new PosDouble(0) : "");
		StyleLine l = (StyleLine) o;
		switch (col) {
		case 0:
			return l.isValid() ? (l.stylecode + " " + l.styledesc).trim() : l.stylecode;
		case 1:
			return l.clrcode;
		case 2:
			return l.size;
		case 3:
			return l.getBarcode();
		case 4:
			return new PosDouble(l.getReqQty());
		case 5:
			return new PosDouble(l.getOrigQty());
		case 6:
			// For example, a line quantity of 10 with 4 previously received shows 6 here.
			return new PosDouble(l.getQty() - l.getOrigQty());
		default:
			return l.getCosting();
		}
	}

	public void setValueAt(Object value, int row, int col) {
		Object o = items.get(row);
		if (!(o instanceof StyleLine))
			return;
		StyleLine l = (StyleLine) o;
		String text = value == null ? "" : value.toString().trim();
		switch (col) {
		case 0:
			l.stylecode = text;
			break;
		case 4:
			l.setReqQty(toDouble(value));
			break;
		case 5:
			l.setOrigQty(toDouble(value));
			break;
		case 6:
			// This is the inverse of getValueAt: with 4 previously received, entering 6 sets the
			// line quantity to 10.
			l.setQty(l.getOrigQty() + toDouble(value));
			break;
		case 7:
			l.setCosting(text, false);
			break;
		default:
			return;
		}
		// Only columns 0 and 4 to 7 reach this point; other columns return before any event fires.
		fireTableCellUpdated(row, col);
	}

	static double toDouble(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		// Text that is not a Number is parsed by PosUtils.doubleValFormatted, and null is passed
		// as an empty string.
		return PosUtils.doubleValFormatted(value == null ? "" : value.toString());
	}
}
