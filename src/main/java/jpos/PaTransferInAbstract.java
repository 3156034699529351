package jpos;

import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Base of the receiving panels (PaTransferIn, PaStockReceipt): the owner frame, the over-receipt
 * notice, the hooks the frames and footers call, and the save of a receipt.
 */
public abstract class PaTransferInAbstract extends JPanel {

	public PosFrame frParent;

	public PaTransferInAbstract() {
	}

	/** Tells the user the received qty would exceed required less previously received. */
	public void notifyOverReceipt() {
		DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("over_receipt"), "\n"),
				StoreParams.res.getString("Stop"), 0);
	}

	protected abstract void update();

	protected abstract void delLines();

	protected abstract void receiptAll();

	protected abstract void setFromField(int type);

	protected abstract void db_populateQty(String num, String vhidx);

	protected abstract void tfBarcode_actionPerformed(ActionEvent e);

	public abstract void processBarcodes(Vector<String> vBarcodes);

	public abstract void changeCost();

	public abstract void updateProductCosts();

	public abstract String changeCostByLines(StyleTable table, StringBuffer assocChangeType);

	public abstract Store getTransferInStore(long widx);

	/**
	 * Writes a receipt: one RET_TRANH row (TR_TYPE = the frame's transType, TRANS_NUMBER,
	 * FROM_WIDX (store, or supplier of a direct receipt) and/or PORDIDX (>= 0), DOCKET_NUMBER) and one RET_TRAND row per line with
	 * qty = line qty less previously received (lines with nothing new are skipped), yTabInsert,
	 * commit, the lock released. Then the received stock is allocated to waiting reservations:
	 * each one returned gets updateAvailQty() and its store docket.
	 * Returns the new VHIDX, or -1 when there was nothing to save.
	 */
	public long saveReceipt(StyleTable table, String transNumber, String docket, long fromWidx, long pordidx) throws SQLException {
		Vector<StyleLine> lines = new Vector<StyleLine>();
		for (StyleLine l : table.getStyleLines()) {
			if (l.isValid() && l.getQty() - l.getOrigQty() != 0)
				lines.add(l);
		}
		if (lines.isEmpty())
			return -1;
		StoreParams sp = frParent.sParams;
		boolean auto = sp.conn.getAutoCommit();
		sp.conn.setAutoCommit(false);
		long vhidx;
		try {
			vhidx = sp.nextVal("XRET_TRANH");
			try (PreparedStatement ps = sp.conn.prepareStatement("INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, PORDIDX, "
					+ "TRANS_NUMBER, DOCKET_NUMBER, TILL_NUMBER, TRANSMEMIDX, TRAND, SALE_DATE, \"ACTIVE\", COMPLETE) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_DATE, 1, 1)")) {
				ps.setLong(1, vhidx);
				ps.setInt(2, frParent.transType);
				ps.setLong(3, sp.getStoreIdx());
				ps.setObject(4, fromWidx > 0 ? Long.valueOf(fromWidx) : null);
				ps.setObject(5, pordidx >= 0 ? Long.valueOf(pordidx) : null);
				ps.setString(6, transNumber);
				ps.setString(7, docket);
				ps.setString(8, sp.tillnum);
				User u = frParent.getUser();
				ps.setObject(9, u == null ? null : Long.valueOf(u.getMemidx()));
				ps.executeUpdate();
			}
			try (PreparedStatement ps = sp.conn.prepareStatement("INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, PRICE, "
					+ "COST, SEQUENCE_NUMBER, STKFLAG, \"ACTIVE\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)")) {
				int seq = 1;
				for (StyleLine l : lines) {
					ps.setLong(1, sp.nextVal("XRET_TRAND"));
					ps.setLong(2, vhidx);
					ps.setLong(3, l.getSkuidx());
					ps.setDouble(4, l.getQty() - l.getOrigQty());
					ps.setDouble(5, l.getPrice());
					ps.setDouble(6, StyleTable.costOf(l));
					ps.setInt(7, seq++);
					ps.setInt(8, l.getStkFlag());
					ps.executeUpdate();
				}
			}
			sp.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
			sp.conn.commit();
		} catch (SQLException e) {
			sp.conn.rollback();
			throw e;
		} finally {
			sp.conn.setAutoCommit(auto);
		}
		frParent.releaseLock();
		for (SkuReservation r : SkuReservation.allocateTransfersToReservations(lines)) {
			try {
				r.updateAvailQty();
				r.printStoreDocket(frParent, false);
			} catch (SQLException e) {
				PosUtils.logError(e);
			}
		}
		return vhidx;
	}
}
