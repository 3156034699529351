package jpos;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * The reservations screen: the store's open reservation lines (PaReservations) with the reservation footer.
 */
public class FrReservations extends PosFrame {
	public static final int RESERVATION_TYPE = 614;

	PaReservations paReservations;
	PaReserveFoot paReserveFoot;

	public FrReservations(StoreParams sParams) {
		super(sParams, StoreParams.res.getString("Resv_Title"));
		paReserveFoot = new PaReserveFoot(this);
		// The footer must exist before the panel: every table change enables or disables its Save button.
		setFoot(paReserveFoot);
		paReservations = new PaReservations(this);
		setBody(paReservations);
		paReservations.populate("");
		// The panel's filter row and the image area beside it are wider than the default frame: widen the frame so no
		// filter field is cut off when a style image shows.
		setSize(Math.max(getWidth(), getPreferredSize().width + IMAGE_WIDTH), getHeight());
		setLocationRelativeTo(null);
	}

	/** Reloads the grid (the filter stays). */
	public void refresh() {
		paReservations.clear();
		paReservations.populate("");
	}

	/** The reservation line of the selected row, or null. */
	SkuReservation selected() {
		return paReservations.tblReserve.getReservation(paReservations.tblReserve.getSelectedRow());
	}

	/**
	 * Writes every changed Available quantity (also of rows hidden by the filter) in one transaction, then
	 * prints the store docket of each saved line.
	 */
	public void save() {
		if (paReservations.tblReserve.isEditing())
			paReservations.tblReserve.getCellEditor().stopCellEditing();
		Vector<SkuReservation> saved = new Vector<>();
		try {
			PosUtils.startTrans(sParams.conn);
			for (Object o : paReservations.tblReserve.model.data) {
				SkuReservation res = (SkuReservation) o;
				if (res.getStyleLine() != null && res.getStyleLine().isAvailQtyChanged()) {
					saved.add(res);
					res.updateAvailQty();
				}
			}
			PosUtils.endTrans(sParams.conn);
		} catch (SQLException e) {
			PosUtils.releaseTrans(sParams.conn);
			PosUtils.logError(e);
			for (SkuReservation res : saved)
				res.getStyleLine().setAvailQtyChanged(true);
			DlgMessage.showMessage(this, e.getMessage(), StoreParams.res.getString("Error"), 0);
			return;
		}
		releaseLock();
		for (SkuReservation res : saved)
			res.printStoreDocket(this, false);
		paReservations.update();
	}

	/** Reprints the selected reservation's dockets and labels. */
	public void reprint() {
		SkuReservation res = selected();
		if (res == null || res.getStyleLine() == null)
			return;
		res.printDockets(this, true);
		res.printLabels(this);
	}

	/**
	 * Releases the selected reservation line (double click): locks it, checks nobody changed it, writes the
	 * reversal header and line, and removes the row.
	 */
	public void sellItem() {
		int row = paReservations.tblReserve.getSelectedRow();
		SkuReservation res = paReservations.tblReserve.getReservation(row);
		if (res == null || res.getStyleLine() == null || !res.getStyleLine().isValid())
			return;
		if (!isLoggedIn(true) || getUser() == null)
			return;
		if (!lockTransaction(res.getTransnum(), res.getTransnum(), RESERVATION_TYPE))
			return;
		if (!res.isUpToDate(false)) {
			releaseLock();
			DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("reservation_modified"), "\n"),
					StoreParams.res.getString("Reservation_") + " " + res.getTransnum(), 0);
			return;
		}
		try {
			PosUtils.startTrans(sParams.conn);
			res.reverseReservation(getUser().getMemidx(), getUser().getPeridx(), null);
			PosUtils.endTrans(sParams.conn);
		} catch (SQLException e) {
			PosUtils.releaseTrans(sParams.conn);
			releaseLock();
			PosUtils.logError(e);
			DlgMessage.showMessage(this, e.getMessage(), StoreParams.res.getString("Error"), 0);
			return;
		}
		releaseLock();
		paReservations.tblReserve.clearSelection();
		paReservations.tblReserve.removeReservation(row);
	}
}
