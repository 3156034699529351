package jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdom.Element;

import com.google.gson.Gson;

import ReceiptPrinter.Receipt;
import jpos.capillary.CapillaryActions;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DlgDeliveryOptions;
import jpos.custorder.DlgReassignOrderReasons;
import jpos.reservation.ReservationHandler;

/**
 * The sale screen, as far as the sale-side dialogs need it: the current order's lines, reservation
 * type/note (in the ReservationHandler) and delivery option, reassigning a customer order, dockets of
 * automatic reservations and rejecting customer orders at head office. No sale entry.
 * Footer buttons are added with addFootButton.
 */
public class FrSales extends PosFrame {
	private final ReservationHandler resvHandler;
	private DeliveryInfo deliveryInfo = new DeliveryInfo();
	/** Lines of the current order (filled by the caller that loads or builds the order). */
	private final Vector<StyleLine> saleLines = new Vector<>();
	private final JPanel footer = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JLabel lOrder = new JLabel();
	public JButton bReservationType, bDeliveryOptions, bReassignOrder;

	public FrSales(StoreParams sParams) {
		super(sParams, SP.getRS("Sales_Title"));
		resvHandler = new ReservationHandler(sParams.conn);
		JPanel body = new JPanel(new BorderLayout());
		body.add(lOrder, BorderLayout.NORTH);
		setBody(body);
		bReservationType = addFootButton(StoreParams.res.getString("Reservation_Type"), e -> chooseReservationType());
		bDeliveryOptions = addFootButton(SP.getRS("Delivery_Options"), e -> chooseDeliveryOptions());
		bReassignOrder = addFootButton(SP.getRS("Reassign_Order"), e -> reassignOrder());
		CapillaryActions capillary = new CapillaryActions(this);
		addFootButton(SP.getRS("Capillary_Customer"), e -> capillary.chooseCustomer());
		addFootButton(SP.getRS("Loyalty_Redemption"), e -> capillary.redeem(saleLines.stream().mapToDouble(StyleLine::getNet).sum()));
		setFoot(footer);
		showOrder();
	}

	/** Adds a button to the footer and returns it. */
	public JButton addFootButton(String text, ActionListener action) {
		JButton b = new JButton(text);
		b.addActionListener(action);
		footer.add(b);
		footer.revalidate();
		return b;
	}

	public ReservationHandler getResvHandler() {
		return resvHandler;
	}

	public DeliveryInfo getDeliveryInfo() {
		return deliveryInfo;
	}

	public Vector<StyleLine> getSaleLines() {
		return saleLines;
	}

	/** Units of stocked lines (stock flag 1) on the current order. */
	public double getStockedItemCount() {
		double count = 0;
		for (StyleLine line : saleLines) {
			if (line.getStkFlag() == 1) {
				count += line.getQty();
			}
		}
		return count;
	}

	/**
	 * Reservation type button: DlgReservationType over the active types; the choice goes into the
	 * handler's type and note. Notes are mandatory when Settings "resv.notes.mandatory" is true.
	 */
	public boolean chooseReservationType() {
		DlgReservationType dlg = new DlgReservationType(this, StoreParams.res.getString("Reservation_Type"),
				Settings.getBoolean("resv.notes.mandatory", false));
		dlg.setVisible(true);
		if (dlg.isAccepted()) {
			resvHandler.setReservationTypeIdx(dlg.getReservationTypeIdx());
			resvHandler.setReservationNote(dlg.getNotes());
			showOrder();
		}
		return dlg.isAccepted();
	}

	/** Delivery options button: DlgDeliveryOptions on the current order's DeliveryInfo. Needs a signed-in user. */
	public boolean chooseDeliveryOptions() {
		if (!isLoggedIn(true)) {
			return false;
		}
		if (deliveryInfo.getDeliveryOption() == null) {
			deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP);
		}
		DlgDeliveryOptions dlg = new DlgDeliveryOptions(this, deliveryInfo, getStockedItemCount());
		dlg.setVisible(true);
		showOrder();
		return dlg.getResult();
	}

	/** Reassign order button: asks the order's vhidx, then reassigns it. */
	public void reassignOrder() {
		String s = JOptionPane.showInputDialog(this, SP.getRS("Enter_Order_Vhidx"), SP.getRS("Reassign_Order"), JOptionPane.QUESTION_MESSAGE);
		if (s == null || s.trim().isEmpty()) {
			return;
		}
		try {
			reassignOrder(Long.parseLong(s.trim()));
		} catch (NumberFormatException e) {
			setStatusMsg(StoreParams.res.getString("Invalid"));
		}
	}

	/**
	 * Shows the order's lines still to pack (DlgReassignOrderReasons, order-list form); on Reassign it asks
	 * a reason, rejects the order at head office and runs the reassignment reservation. True when the order
	 * was rejected. Needs a signed-in user. An override of an earlier security check does not count here.
	 */
	public boolean reassignOrder(long vhidx) {
		if (!isLoggedIn(true) || getUser() == null) {
			return false;
		}
		Security.clearOverrideUser();
		DlgReassignOrderReasons dlg = new DlgReassignOrderReasons(this, SP.getRS("Reassign_Order"), true, vhidx, getUser());
		dlg.setVisible(true);
		return dlg.getHasRejectedOrder();
	}

	/**
	 * Sends the payload (vhidx, memidx, widx, reason_rcidx, reason_notes, products) as JSON to head office
	 * ("reject_custorder"); true when the reply's status is "rejected".
	 */
	public boolean rejectCustOrder(Map<String, Object> payload) {
		Element reply = sParams.OnlineQueryProvider.getOnlineQuery("reject_custorder", new Gson().toJson(payload)).getXML();
		String status = reply == null ? "offline" : reply.getAttributeValue("status", "");
		if (!"rejected".equals(status)) {
			setStatusMsg(SP.getRS("Order_Not_Rejected", status));
			return false;
		}
		return true;
	}

	/** Prints the docket of a reservation header (store copy) through the receipt printer. */
	public void printReceipt(boolean reprint, long vhidx) {
		Receipt receipt = new Receipt(this, StoreParams.res.getString("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint);
		if (receipt.isValidReceipt()) {
			receipt.PrintReservation(null, false);
		} else {
			setStatusMsg(SP.getRS("Unable_retrieve", " "));
		}
		receipt.close();
	}

	/** Clears the order: lines, reservation type/note and delivery option. */
	@Override
	public void voidTrans(boolean b) {
		super.voidTrans(b);
		if (resvHandler == null) {
			return; // called while PosFrame is being built
		}
		saleLines.clear();
		resvHandler.resetReservationDetails();
		deliveryInfo = new DeliveryInfo();
		showOrder();
	}

	private void showOrder() {
		String type = resvHandler.getReservationTypeIdx() == null ? "" : resvHandler.getReservationTypeIdx();
		lOrder.setText(SP.getRS("Sales_Order_Summary", saleLines.size(), type, String.valueOf(deliveryInfo.getDeliveryOption())));
	}
}
