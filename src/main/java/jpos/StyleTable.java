package jpos;

import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import org.jdom.Element;

/**
 * Grid of StyleLine rows for receiving stock (see StyleTableModel for the columns). Quantity
 * changes made by scanning go through setValueAt, so the PosTableListener vetoes (over-receipt)
 * apply to them as to typed edits. Hidden columns keep their place (width 0), so column numbers
 * are the same for the view and the model.
 */
public class StyleTable extends PosTable {

	public StyleTableModel model;
	private final PosFrame frame;
	private boolean allowInvalid = false;
	private static final int[] WIDTHS = { 260, 80, 60, 130, 90, 90, 90, 100 };

	public StyleTable(PosFrame frame, Object unused) {
		super(frame, new StyleTableModel());
		this.frame = frame;
		model = (StyleTableModel) getModel();
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getTableHeader().setReorderingAllowed(false);
		for (int c = 4; c <= 6; c++) {
			renderer.setColumnFormat(c, StoreParams.qtyFormat, 0);
			getColumnModel().getColumn(c).setCellEditor(qtyEd);
		}
		for (int c = 0; c < WIDTHS.length; c++)
			getColumnModel().getColumn(c).setPreferredWidth(WIDTHS[c]);
	}

	private StoreParams sp() {
		return frame != null && frame.sParams != null ? frame.sParams : SP.sParams;
	}

	/** Adds one received unit of the SKU of a barcode; the row, -1 for an unknown barcode, -2 when the qty was refused. */
	public int addEAN(String barcode) {
		return addEAN(barcode, true, true);
	}

	/**
	 * (barcode, add one received unit, merge into an existing line of the SKU). An unknown barcode
	 * gives -1, or an invalid line while setAllowInvalid(true). -2 when the received qty was refused.
	 */
	public int addEAN(String barcode, boolean addQty, boolean merge) {
		long skuidx = -1;
		try (SqlQuery sql = new SqlQuery(sp().conn, "SELECT SKUIDX FROM BARCODE WHERE CODE = ?", barcode)) {
			if (sql.next())
				skuidx = sql.getLong(1);
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		if (skuidx < 0 && !allowInvalid)
			return -1;
		int row = merge && skuidx >= 0 ? findSku(skuidx) : -1;
		boolean added = false;
		if (row < 0) {
			StyleLine line = new StyleLine(skuidx, 0.0, sp());
			if (!line.isValid() && !allowInvalid)
				return -1;
			if (!line.isValid())
				line.setBarcode(barcode);
			line.setCosting("0.0000", true);
			model.items.add(line);
			row = model.items.size() - 1;
			model.fireTableRowsInserted(row, row);
			added = true;
		}
		if (addQty) {
			StyleLine line = (StyleLine) model.items.get(row);
			double before = line.getQty();
			setValueAt(new PosDouble(before - line.getOrigQty() + 1), row, 6);
			if (line.getQty() == before) {
				if (added)
					delLine(row, false, true);
				return -2;
			}
		}
		setRowSelectionInterval(row, row);
		scrollRectToVisible(getCellRect(row, 0, true));
		return row;
	}

	/** (skuidx, qty added to the line qty, merge into an existing line, fire the change) -> row, -1 when the SKU is unknown. */
	public int addSku(long skuidx, double qty, boolean merge, boolean fire) {
		int row = merge ? findSku(skuidx) : -1;
		if (row < 0) {
			StyleLine line = new StyleLine(skuidx, 0.0, sp());
			if (!line.isValid())
				return -1;
			line.setCosting("0.0000", true);
			model.items.add(line);
			row = model.items.size() - 1;
			if (fire)
				model.fireTableRowsInserted(row, row);
		}
		StyleLine line = (StyleLine) model.items.get(row);
		line.setQty(line.getQty() + qty);
		if (fire)
			model.fireTableRowsUpdated(row, row);
		return row;
	}

	private int findSku(long skuidx) {
		for (int i = model.items.size() - 1; i >= 0; i--) {
			Object o = model.items.get(i);
			if (o instanceof StyleLine && ((StyleLine) o).getSkuidx() == skuidx)
				return i;
		}
		return -1;
	}

	/**
	 * Fills the grid from a transfer / purchase order / transfer order reply: each child with a
	 * "skuidx" attribute is a line ("qty" = required, optional "cost", optional "received" = previously received). false when a SKU is unknown.
	 */
	public boolean populate(Element root) {
		clear();
		boolean ok = true;
		for (Object o : root.getChildren()) {
			Element e = (Element) o;
			if (e.getAttribute("skuidx") == null)
				continue;
			try {
				int row = addSku(e.getAttribute("skuidx").getLongValue(), 0, true, false);
				if (row < 0) {
					ok = false;
					continue;
				}
				StyleLine line = (StyleLine) model.items.get(row);
				String qty = e.getAttributeValue("qty");
				line.setReqQty(line.getReqQty() + (qty == null ? 0 : Double.parseDouble(qty)));
				if (e.getAttributeValue("received") != null) {
					double r = Double.parseDouble(e.getAttributeValue("received"));
					line.setOrigQty(line.getOrigQty() + r);
					line.setQty(line.getQty() + r);
				}
				if (e.getAttributeValue("cost") != null)
					line.setCosting(String.format("%.4f", Double.parseDouble(e.getAttributeValue("cost"))), true);
			} catch (Exception ex) {
				PosUtils.logError(ex);
				ok = false;
			}
		}
		model.fireTableDataChanged();
		return ok;
	}

	/** Asks head office for the supplier's cost of the line's SKU (supidx -1 is sent as 0). */
	public void fetchCostingsFromOnline(int row, long supidx) {
		if (row < 0 || row >= model.items.size() || !(model.items.get(row) instanceof StyleLine))
			return;
		StyleLine line = (StyleLine) model.items.get(row);
		StoreParams sp = sp();
		if (!sp.checkIConn())
			return;
		Element reply = sp.OnlineQueryProvider.getOnlineQuery("get_costs",
				Math.max(supidx, 0) + "," + sp.getStoreIdx() + "," + line.getSkuidx()).getXML();
		if (reply == null)
			return;
		for (Object o : reply.getChildren()) {
			Element e = (Element) o;
			if (String.valueOf(line.getSkuidx()).equals(e.getAttributeValue("sku")) && e.getAttributeValue("cost") != null) {
				line.setCosting(String.format("%.4f", Double.parseDouble(e.getAttributeValue("cost"))), true);
				model.fireTableCellUpdated(row, 7);
			}
		}
	}

	public void setCosting(int row, String cost, boolean isDefault) {
		Object o = model.items.get(row);
		if (o instanceof StyleLine)
			((StyleLine) o).setCosting(cost, isDefault);
	}

	/** The cost of a line as a number (0 when it has none). */
	public static double costOf(StyleLine line) {
		try {
			return line.getCosting() == null || line.getCosting().isEmpty() ? 0 : Double.parseDouble(line.getCosting());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Cost of what is received now: sum of cost x (qty less previously received). */
	public String getTotalCost() {
		double total = 0;
		for (StyleLine l : getStyleLines())
			total += costOf(l) * (l.getQty() - l.getOrigQty());
		return String.valueOf(total);
	}

	/** Removes a row (ask and fire flags: the row is always removed and the change fired). */
	public void delLine(int row, boolean ask, boolean fire) {
		if (row < 0 || row >= model.items.size())
			return;
		if (isEditing())
			getCellEditor().cancelCellEditing();
		model.items.remove(row);
		model.fireTableRowsDeleted(row, row);
	}

	public void clear() {
		if (isEditing())
			getCellEditor().cancelCellEditing();
		model.items.clear();
		model.fireTableDataChanged();
	}

	public Vector<StyleLine> getStyleLines() {
		Vector<StyleLine> v = new Vector<StyleLine>();
		for (Object o : model.items)
			if (o instanceof StyleLine)
				v.add((StyleLine) o);
		return v;
	}

	public Object getItemAt(int row) {
		return model.items.get(row);
	}

	public String getBarcode(int row) {
		Object o = model.items.get(row);
		return o instanceof StyleLine ? ((StyleLine) o).getBarcode() : "";
	}

	public void setAllowInvalid(boolean allow) {
		allowInvalid = allow;
	}

	public double getReqQty(int row) {
		Object o = model.items.get(row);
		return o instanceof StyleLine ? ((StyleLine) o).getReqQty() : 0;
	}

	public double getOrigQty(int row) {
		Object o = model.items.get(row);
		return o instanceof StyleLine ? ((StyleLine) o).getOrigQty() : 0;
	}

	public void setOrigQty(int row, double qty) {
		Object o = model.items.get(row);
		if (o instanceof StyleLine) {
			((StyleLine) o).setOrigQty(qty);
			model.fireTableRowsUpdated(row, row);
		}
	}

	public double getReqQty() {
		double t = 0;
		for (StyleLine l : getStyleLines())
			t += l.getReqQty();
		return t;
	}

	public double getOrigQty() {
		double t = 0;
		for (StyleLine l : getStyleLines())
			t += l.getOrigQty();
		return t;
	}

	/** Total line qty (previously received included). */
	public double getQty() {
		double t = 0;
		for (StyleLine l : getStyleLines())
			t += l.getQty();
		return t;
	}

	public void showRequiredCols(boolean show) {
		showCol(4, show);
	}

	public void showPrevReceivedCols(boolean show) {
		showCol(5, show);
	}

	public void showReceivedCols(boolean show) {
		showCol(6, show);
	}

	private void showCol(int col, boolean show) {
		TableColumn c = getColumnModel().getColumn(col);
		c.setMinWidth(show ? 15 : 0);
		c.setMaxWidth(show ? Integer.MAX_VALUE : 0);
		c.setPreferredWidth(show ? WIDTHS[col] : 0);
		c.setWidth(show ? WIDTHS[col] : 0);
	}
}
