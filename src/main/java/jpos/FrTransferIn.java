package jpos;

import java.sql.SQLException;

import jpos.basscom.swing.BJTextField;

import org.jdom.Element;

/**
 * Transfer In: receives transfers from other stores (transType 250, by D docket or transfer
 * number), purchase orders (251, "P" numbers), direct receipts from a supplier (248) and shows
 * transfer orders ("O" numbers, transType 1, view only). Hosts PaTransferIn and PaTransferFoot.
 */
public class FrTransferIn extends PosFrame {
	public static final int TRANSFER = 250;
	public static final int PURCHASE_ORDER = 251;
	public static final int DIRECT = 248;

	/** the loaded head-office reply */
	public Element transRoot;
	/** the loaded purchase order, -1 when none */
	public long pordidx = -1;
	public Carrier carrier;

	PaTransferIn paTransferIn;
	PaTransferFoot paTransferFoot;

	public FrTransferIn(StoreParams sParams) {
		super(sParams, StoreParams.res.getString("TI_Title"));
		paTransferFoot = new PaTransferFoot(this);
		setFoot(paTransferFoot);
		paTransferIn = new PaTransferIn(this);
		setBody(paTransferIn);
		setButtons();
	}

	/** Quantities above required less previously received are accepted only with the setting allow.over.receipt. */
	public boolean canOverReceipt() {
		return Settings.getBoolean("allow.over.receipt", false);
	}

	/** true for a direct receipt (no transfer or order behind it). */
	public boolean getAdhoc() {
		return transType == DIRECT;
	}

	private boolean loaded() {
		return transnum != null || pordidx >= 0 || transType == DIRECT;
	}

	/** Enables the footer buttons for the current state. */
	public void setButtons() {
		if (paTransferFoot == null || paTransferIn == null || paTransferIn.tblStyles == null)
			return;
		boolean lines = paTransferIn.tblStyles.getRowCount() > 0;
		boolean receiving = loaded() && transType != 1;
		paTransferFoot.bDirect.setEnabled(!loaded() && transType != 1);
		paTransferFoot.bReceiveAll.setEnabled(lines && (transType == TRANSFER || transType == PURCHASE_ORDER));
		paTransferFoot.bDelete.setEnabled(lines && receiving);
		paTransferFoot.bCost.setEnabled(lines && receiving);
		boolean changed = false;
		for (StyleLine l : paTransferIn.tblStyles.getStyleLines())
			changed |= l.getQty() != l.getOrigQty();
		paTransferFoot.bSave.setEnabled(receiving && changed);
	}

	/** Starts a direct receipt from a supplier. */
	public void direct() {
		voidTrans(false);
		setTransType(DIRECT);
		setButtons();
		paTransferIn.tfSupplier.requestFocus();
	}

	/** Runs a hidden search field's pick list and loads the chosen transfer / order. */
	public void search(BJTextField field) {
		field.clear();
		field.doSearch();
		if (field.getidx() > 0)
			load(field.getCode());
	}

	/** Loads a transaction number (D docket, T/C transfer, P purchase order, O transfer order) as if scanned. */
	public void load(String number) {
		paTransferIn.tfBarcode.setText(number);
		paTransferIn.tfBarcode_actionPerformed(null);
	}

	/** The head shows the supplier for a purchase order or a direct receipt, else the sending store. */
	public void setTransType(int transType) {
		super.setTransType(transType);
		paTransferIn.setFromField(transType);
	}

	/** Besides a transfer, a loaded purchase order (its P number) and a direct receipt with lines are asked about. */
	protected String openTrans() {
		if (pordidx >= 0)
			return "P" + transRoot.getAttributeValue("trans_number");
		if (getAdhoc() && paTransferIn.tblStyles.getRowCount() > 0)
			return StoreParams.res.getString("TI_Direct");
		return super.openTrans();
	}

	/** Drops the loaded transaction and empties the screen (with ask, only after the user confirms). */
	public void voidTrans(boolean ask) {
		super.voidTrans(ask);
		if (transType != 0)
			return; // the user kept it
		pordidx = -1;
		transRoot = null;
		carrier = null;
		if (paTransferIn != null && paTransferIn.tblStyles != null) {
			paTransferIn.tblStyles.clear();
			paTransferIn.tfDock.setText("");
			paTransferIn.tfWhse.clear();
			paTransferIn.tfSupplier.clear();
			paTransferIn.lFeedBack2.setText("");
			paTransferIn.lFeedBack2.setLink(null);
		}
		setButtons();
	}

	/**
	 * Saves what was received (see PaTransferInAbstract.saveReceipt), tells the user, and clears the
	 * screen. A direct receipt needs its supplier.
	 */
	public void save() {
		PaTransferIn pa = paTransferIn;
		if (pa.tblStyles.isEditing())
			pa.tblStyles.getCellEditor().stopCellEditing();
		if (!isLoggedIn(true))
			return;
		if (transType == DIRECT && pa.tfSupplier.getidx() <= 0) {
			DlgMessage.showMessage(this, StoreParams.res.getString("TI_Choose_Supplier"));
			return;
		}
		String number = transnum;
		if (number == null && transRoot != null)
			number = transRoot.getAttributeValue("trans_number");
		long from = transType == TRANSFER ? pa.tfWhse.getidx() : transType == DIRECT ? pa.tfSupplier.getidx() : -1;
		try {
			long vhidx = pa.saveReceipt(pa.tblStyles, number, pa.tfDock.getText().trim(), from, transType == PURCHASE_ORDER ? pordidx : -1);
			if (vhidx < 0) {
				DlgMessage.showMessage(this, java.text.MessageFormat.format(StoreParams.res.getString("There_are_no_qtys_on"), "\n"));
				return;
			}
			voidTrans(false);
			setStatusMsg(SP.getRS("TI_Saved", number == null ? String.valueOf(vhidx) : number));
		} catch (SQLException e) {
			PosUtils.logError(e);
			DlgMessage.showMessage(this, e.getMessage(), StoreParams.res.getString("Error"), 0);
		}
	}
}
