package jpos.stockreceipt;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jdom.Element;

import jpos.Carrier;
import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.StoreParams;

/**
 * The Stock Receipt screen: PaStockReceipt with its footer. A receipt is an incoming ASN carton
 * (cartonReceipt), an incoming transfer or purchase order without cartons (nonASNTransactionReceipt),
 * an "O" transfer order (type 1) or a direct receipt from a supplier (type 248). Idle, the type is 250.
 */
public class FrStockReceipt extends PosFrame {
	public Carrier carrier;
	/** Written by the panel when a carton is picked; read through getCartonReceipt(). */
	public Carton cartonReceipt;
	/** Written by the panel when a transfer / order is picked; read through getNonASNTransactionReceipt(). */
	public NonASNTransaction nonASNTransactionReceipt;
	/** The transaction number of the last saved receipt ("" once a new one is loaded). */
	public String completedTransNum = "";
	/** true: quantities are scanned only, the received column is not editable (setting force.scan). */
	public boolean forceScan = Settings.getBoolean("force.scan", false);
	/** true: unknown barcodes may be received after confirmation (setting quarantine.unexpected.items). */
	public boolean quarantineUnexpectedItems = Settings.getBoolean("quarantine.unexpected.items", false);
	/** The purchase order being received, -1 for none. */
	public long pordidx = -1;
	public Element transRoot;

	PaStockReceipt paStockReceipt;
	PaStockReceiptFoot paStockReceiptFoot;
	private boolean lockReceiptAll;

	public FrStockReceipt(StoreParams sParams) {
		super(sParams, StoreParams.res.getString("SR_Title"));
		paStockReceiptFoot = new PaStockReceiptFoot(this);
		setFoot(paStockReceiptFoot);
		paStockReceipt = new PaStockReceipt(this);
		setBody(paStockReceipt);
		// The frame opens as wide as an open carton needs beside the barcode field: "Carton x of y", docket and supplier.
		paStockReceipt.tfDock.setVisible(true);
		paStockReceipt.tfSupplier.setVisible(true);
		paStockReceipt.lCartonXofY.setText(SP.getRS("ASN_Cartons_Progress", 99, 99));
		setSize(Math.max(getWidth(), getPreferredSize().width), getHeight());
		setLocationRelativeTo(null);
		paStockReceipt.lCartonXofY.setText("");
		setTransType(250);
	}

	public Carton getCartonReceipt() {
		return cartonReceipt;
	}

	public NonASNTransaction getNonASNTransactionReceipt() {
		return nonASNTransactionReceipt;
	}

	public boolean stockReceiptLoaded() {
		return cartonReceipt != null || nonASNTransactionReceipt != null;
	}

	/**
	 * More than the required quantity may be received: in blind receipt (no required quantities are loaded), with
	 * quarantine of unexpected items on (what was not sent is accepted), or by the setting allow.over.receipt (as in Transfer In).
	 */
	public boolean canOverReceipt() {
		return (paStockReceipt != null && paStockReceipt.blindReceipt) || quarantineUnexpectedItems
				|| Settings.getBoolean("allow.over.receipt", false);
	}

	/** A receipt without a document (direct from a supplier): costs come from head office. */
	public boolean getAdhoc() {
		return transType == 248;
	}

	/** true keeps Receive All off until the receipt is voided or saved. */
	public void setLockReceiptAll(boolean lock) {
		lockReceiptAll = lock;
		setButtons();
	}

	/** Whether a document or a direct receipt is loaded. */
	boolean receiptOpen() {
		return transnum != null || pordidx >= 0 || stockReceiptLoaded() || transType == 248;
	}

	public void setButtons() {
		if (paStockReceipt == null) {
			return;
		}
		PaStockReceipt pa = paStockReceipt;
		boolean open = receiptOpen();
		int rows = pa.tblStyles.getRowCount();
		PaStockReceiptFoot f = paStockReceiptFoot;
		f.bDirect.setEnabled(!open && rows == 0);
		f.bReceiveAll.setEnabled(open && transType != 248 && transType != 1 && rows > 0 && !lockReceiptAll);
		f.bDelete.setEnabled(rows > 0);
		f.bChangeCost.setEnabled(rows > 0 && sParams.bRecptCost);
		f.bCancel.setEnabled(open || rows > 0);
		f.bSave.setEnabled(open && transType != 1 && pa.tblStyles.getQty() - pa.tblStyles.getOrigQty() != 0);
		pa.tfDock.setVisible(open && transType != 1);
		pa.lDock.setVisible(open && transType != 1);
	}

	/** The from field and the columns follow the type. */
	public void setTransType(int type) {
		super.setTransType(type);
		if (paStockReceipt != null) {
			paStockReceipt.setFromField(type);
			paStockReceipt.setColumnsVisibility();
			setButtons();
		}
	}

	/** Starts a direct receipt from a supplier (type 248): scan products, pick the supplier, enter its docket. */
	void direct() {
		voidTrans(false);
		setTransType(248);
		paStockReceipt.tfSupplier.requestFocus();
	}

	/** Drops the receipt (asking first with ask when a transaction is loaded) and empties the screen. */
	public void voidTrans(boolean ask) {
		String before = transnum;
		super.voidTrans(ask);
		if (before != null && transnum != null) {
			return; // the user kept it
		}
		// a refused carton lock (PaStockReceipt.lockCartonReceipt) leaves its transaction open
		PosUtils.releaseTrans(sParams.conn);
		if (cartonReceipt != null) {
			releaseCartonLock(cartonReceipt.sscc);
		}
		cartonReceipt = null;
		nonASNTransactionReceipt = null;
		pordidx = -1;
		transRoot = null;
		carrier = null;
		lockReceiptAll = false;
		if (paStockReceipt != null) {
			PaStockReceipt pa = paStockReceipt;
			pa.tblStyles.clear();
			for (javax.swing.JLabel l : new javax.swing.JLabel[] { pa.lCarton, pa.lSsccDisplay, pa.lCarrier, pa.lConNote,
					pa.lCartonXofY, pa.lFeedBack2 }) {
				l.setText("");
			}
			pa.lFeedBack2.setLink(null);
			pa.lFeedBack.setText(StoreParams.res.getString("Transfer"));
			pa.tfDock.setText("");
			pa.tfWhse.clear();
			pa.tfSupplier.clear();
		}
		setTransType(250);
	}

	/** Also run when the window closes: an unsaved carton gives up its lock as on Cancel. */
	public void releaseLock() {
		super.releaseLock();
		if (cartonReceipt != null) {
			releaseCartonLock(cartonReceipt.sscc);
		}
	}

	/** A carton left unsaved gives up its receiving lock (state 1 of this till); a received one keeps state 2. */
	private void releaseCartonLock(String sscc) {
		try (PreparedStatement ps = sParams.conn.prepareStatement(
				"DELETE FROM CARTON_RECEIPT_LOCKS WHERE SSCC = ? AND RECEIPT_STATE = 1 AND LAST_UPDATED_TILL = ?")) {
			ps.setString(1, sscc);
			ps.setString(2, sParams.tillnum.toUpperCase());
			ps.executeUpdate();
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Saves what this session received as in Transfer In (PaTransferInAbstract.saveReceipt: the RET_TRANH header of
	 * type 250 transfer, 251 order or 248 direct, its lines, the lock released, the allocation to waiting
	 * reservations); for a carton its CARTONS_RECEIVED row and its lock in state 2 are written in the same database
	 * transaction. Then the screen is emptied.
	 */
	public void save() {
		PaStockReceipt pa = paStockReceipt;
		if (pa.tblStyles.isEditing()) {
			pa.tblStyles.getCellEditor().stopCellEditing();
		}
		if (!receiptOpen() || transType == 1 || !isLoggedIn(true)) {
			return;
		}
		long fromIdx = transType == 250 ? pa.tfWhse.getidx() : transType == 248 ? pa.tfSupplier.getidx() : -1;
		String docket = pa.tfDock.getText().trim();
		String error = null;
		if ((transType == 251 || transType == 248) && docket.isEmpty()) {
			error = SP.getRS("SR_Enter_Docket");
		} else if (transType == 248 && fromIdx <= 0) {
			error = SP.getRS("SR_Choose_Supplier");
		}
		Carton carton = getCartonReceipt();
		if (error == null && carton != null && !pa.lockCartonReceipt(carton)) {
			PosUtils.releaseTrans(sParams.conn); // a refused lock leaves its transaction open
			return;
		}
		String saved = transnum == null ? docket : transnum;
		long vhidx = -1;
		if (error == null) {
			try {
				PosUtils.startTrans(sParams.conn);
				if (carton != null) {
					try (PreparedStatement ps = sParams.conn.prepareStatement(
							"INSERT INTO CARTONS_RECEIVED (CARTON, RECEIVE_DATE) VALUES (?, CURRENT_TIMESTAMP)")) {
						ps.setString(1, carton.sscc);
						ps.executeUpdate();
					}
					try (PreparedStatement ps = sParams.conn.prepareStatement("UPDATE CARTON_RECEIPT_LOCKS SET RECEIPT_STATE = 2,"
							+ " LAST_UPDATED = CURRENT_TIMESTAMP, LAST_UPDATED_MEMIDX = ?, LAST_UPDATED_TILL = ? WHERE SSCC = ?")) {
						ps.setLong(1, getUser().getMemidx());
						ps.setString(2, sParams.tillnum.toUpperCase());
						ps.setString(3, carton.sscc);
						ps.executeUpdate();
					}
				}
				// commits the carton rows with the receipt; nothing to save leaves them uncommitted
				vhidx = pa.saveReceipt(pa.tblStyles, transnum, docket, fromIdx, transType == 251 ? pordidx : -1);
				if (vhidx >= 0) {
					PosUtils.endTrans(sParams.conn); // the allocation ran after the receipt's commit
				}
			} catch (SQLException e) {
				PosUtils.logError(e);
				error = e.getMessage();
			}
			PosUtils.releaseTrans(sParams.conn);
			if (error == null && vhidx < 0) {
				error = SP.getRS("There_are_no_qtys_on", "\n");
			}
		}
		if (error != null) {
			DlgMessage.showMessage(this, error, StoreParams.res.getString("Stop"), 2);
			return;
		}
		voidTrans(false);
		completedTransNum = saved;
		setStatusMsg(SP.getRS("SR_Saved", saved));
	}

}
