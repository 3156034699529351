/*
 * Loads one SKU line of a reservation transaction at the current store, together with its customer
 * XML, sales rep, store, date, notes and reservation type. It can also reverse that line, write
 * back its available quantity, print dockets or labels, and check whether the loaded copy still
 * matches the database. The constructor runs one grouped query. If no row matches, the fields keep
 * their defaults: styleLine stays null and vhidx stays -1. reverseReservation adds a new header of
 * type 614 with a negated line. allocateTransfersToReservations shares transferred stock across
 * open reservations, oldest first, and returns the changed ones without saving them.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import jpos.basscom.utils.Utils;
import jpos.labelprinting.ReservationLabel;
import jpos.reservation.ReservationHandler;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class SkuReservation {
	private StoreParams sParams;
	private StyleLine styleLine;
	private String transnum;
	private Element person = new Element("person");
	private SalesRep salesRep = new SalesRep();
	private String notes;
	private PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);
	/**
	 * Id of the original reservation header, which is the row whose docket number equals its trans
	 * number. Quantity updates, notes and receipts are all keyed on it, and it stays -1 if the
	 * constructor found no row.
	 */
	private long vhidx = -1;
	private Store store;
	/**
	 * Quantity on the original header only (VHIDX_QTY). The style line quantity instead sums every
	 * header sharing the trans number, so it drops as reversals are added.
	 */
	private double origQty;
	private String resIdx;
	private String resType;
	private String barcode;
	private List<?> notesXML;
	private ReservationHandler resvHandler;

	/**
	 * When no local PERSON row is joined and bLoadPersonFromHO is true, the customer is fetched
	 * through the online query provider using CLIENTIDX.
	 */
	public SkuReservation(String trans_number, long skuidx, StoreParams psParams, boolean bLoadPersonFromHO) {
		sParams = psParams;
		this.transnum = trans_number;
		
		resvHandler = new ReservationHandler(sParams.conn);

		// O is the original header and H ranges over every header with the same trans number.
		// QTY_AVAIL counts only lines on O, while TOTAL_QTY counts lines on all H.
		String query = "SELECT O.CLIENTIDX, O.SREPIDX, O.VHIDX, O.NOTES1, O.TRAND, SUM(D.QTY) AS TOTAL_QTY, "
				+ "SUM(CASE WHEN H.VHIDX = O.VHIDX THEN COALESCE(D.QTY_AVAIL, 0) ELSE 0 END) AS QTY_AVAIL, P.PERIDX, NULL AS CUSTOM_VALUE, "
				+ "P.FIRSTNAME, P.SURNAME, (SELECT MAX(PH.PHONENUM) FROM PHONENUM PH WHERE PH.PERIDX = P.PERIDX AND PH.PHONETYIDX = "
				+ "154 AND PH.\"ACTIVE\" = 1) AS MAX_PHONENUM, SUM(CASE WHEN D.VHIDX = O.VHIDX THEN D.QTY ELSE 0 END) AS VHIDX_QTY, O.WIDX, R.CODE, "
				+ "R.NAME, W.STORENO, P.CUSTIDX, COALESCE(B.RCIDX, '') AS RESRVETYPE_IDX, COALESCE(B.NAME, '') AS RESRVETYPE_NAME, COALESCE((SELECT LIST(CODE, ', ') "
				+ "FROM BARCODE WHERE SKUIDX = D.SKUIDX), '') AS BARCODE FROM RET_TRANH O LEFT JOIN PERSON P ON P.PERIDX = O.CLIENTIDX "
				+ "LEFT JOIN (SELECT RCIDX, NAME FROM REFCODE WHERE RGIDX = ?) B ON B.RCIDX = O.RESRVETYPEIDX, RET_TRANH H, "
				+ "RET_TRAND D, WHSE W, REFCODE R WHERE O.DOCKET_NUMBER = O.TRANS_NUMBER AND H.VHIDX = D.VHIDX AND O.TR_TYPE = ? AND H.TR_TYPE = ? AND O.DOCKET_NUMBER = ? "
				+ "AND O.WIDX = ? AND H.TRANS_NUMBER = ? AND D.SKUIDX = ?  AND W.WIDX = O.WIDX AND R.RCIDX = O.WIDX GROUP BY H.TRANS_NUMBER, O.SREPIDX, O.VHIDX, O.NOTES1, O.TRAND, "
				+ "O.CLIENTIDX, D.SKUIDX, P.PERIDX, P.FIRSTNAME, P.SURNAME, O.WIDX, R.CODE, R.NAME, W.STORENO, P.CUSTIDX, B.RCIDX, B.NAME";

		// Bind order follows the placeholders: refcode group 466, the reservation type for O and
		// for H, the docket number, the store, the trans number and the SKU.
		try (SqlQuery sql = new SqlQuery(sParams.conn, query, 
				String.valueOf(466), 
												String.valueOf(FrReservations.RESERVATION_TYPE), String.valueOf(FrReservations.RESERVATION_TYPE),
												transnum, String.valueOf(sParams.getStoreIdx()), transnum,
												String.valueOf(skuidx))) {

			if (sql.next()) {
				styleLine = new StyleLine(skuidx, sql.getDouble(6), sParams); // qty
				// Slot 5 holds the available quantity, loaded from QTY_AVAIL and written back by
				// updateAvailQty.
				styleLine.setQty(5, sql.getDouble(7));

				if (!styleLine.isValid())
					styleLine.stylecode = StoreParams.res.getString("Invalid");
				origQty = sql.getDouble(13);

				// The flag is cleared after loading so that isAvailQtyChanged reports only later
				// allocations, which allocateTransfersToReservations relies on.
				styleLine.setAvailQtyChanged(false);

				vhidx = sql.getLong(3);

				// Arguments come from columns 16, 15, 17 and 14, that is R.NAME, R.CODE, W.STORENO
				// and O.WIDX in that order.
				store = new Store(sql.getString(16), sql.getString(15), sql.getString(17), sql.getLong(14));

				notes = sql.getString(4);

				dateFormatter.setTimestamp(sql.getTimestamp(5));
				salesRep.setSalesRep(sql.getLong(2), sParams);
				// Columns 19 to 21 are wrapped in COALESCE to give an empty string, so reservation
				// type and barcode are never null once a row is read.
				resIdx =sql.getString(19);
				resType =sql.getString(20);
				barcode =sql.getString(21);

				// get the person XML from LOCAL
				if (sql.getString(8) != null) {
					try {
						person = XMLLocal.getElement(sParams.conn, "person", sql.getString(8));
					} catch (Exception e1) {
						PosUtils.logError(e1);
					}
				} else if (bLoadPersonFromHO && sql.getString(1) != null) {
	// get the client XML from HQ
					sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("person", sql.getString(1)).getXML();
					if (sParams.root != null) {
						// take what we got back from HO and move the elements to the built person
						try {
							List<?> contents = sParams.root.getChildren();
							// detach removes the child from the root's live list, so always taking
							// index 0 drains it; stepping through indexes would skip every other
							// element.
							while (contents.size() > 0) {
								person.addContent(((Element) contents.get(0)).detach());
							}
							List<?> attributes = sParams.root.getAttributes();
							while (attributes.size() > 0) {
								person.setAttribute(((Attribute) attributes.get(0)).detach());
							}
						} catch (Exception e) {
							PosUtils.logError(e);
						}
					}
				}

				notesXML = Note.getNotes(vhidx, "RET_TRANH", sParams.conn);
			}

		} catch (SQLException e2) {
			PosUtils.logError(e2);
		}
	}

	/**
	 * Returns 0 when there is no person, no peridx attribute, or a value that is not a number.
	 */
	public long getPeridx() {
		try {
			if (person != null && person.getAttribute("peridx") != null)
				return person.getAttribute("peridx").getLongValue();
		} catch (DataConversionException e) {
			// we don't care,
			// we'll just return 0
			PosUtils.logError(e);
		}
		return 0L;
	}


	/**
	 * Adds a reversing transaction for this line under a new docket number. A non-empty
	 * fromDockNum is stored in NOTES1 as a quoted literal.
	 */
	public void reverseReservation(long nLoggedInMemidx, long nLoggedInPeridx, String fromDockNum) throws SQLException {
		// The unquoted text null goes straight into the INSERT, so NOTES1 becomes SQL NULL.
		String saleDockNum = "null";
		if (fromDockNum != null && !fromDockNum.equals(""))
			saleDockNum = PosUtils.StringToSqlString(fromDockNum);

		String docknum = PosUtils.padZeroes(sParams.getNextDocketNum("SkuReservation.reverseReservation"), 8);
		long personIdx = getPeridx();
		long salesRepMemidx = salesRep.getMemidx();

		// When the person XML has no peridx, or the rep has no member id, each value falls back to
		// the original header's row.
		if (personIdx == 0) {
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT CLIENTIDX FROM RET_TRANH WHERE VHIDX = " + String.valueOf(vhidx))) {
				if (sql.next())  personIdx = sql.getLong(1);
			}
		}
		if (salesRepMemidx == 0) {
			try (SqlQuery sql = new SqlQuery(sParams.conn,"SELECT MEMBER_GENERATEDIDX FROM RET_TRANH WHERE VHIDX = " + String.valueOf(vhidx))) {
				if (sql.next())  salesRepMemidx = sql.getLong(1);
			}
		}
		try (Statement stmt = sParams.conn.createStatement()) {
			// The new header keeps the same TRANS_NUMBER, so a later load sums its negative line
			// into the reservation total.
			stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND,  TILL_NUMBER, STAFF_SALE_FLAG, SREPIDX, MEMBER_GENERATEDIDX, "
					+ "TRANSMEMIDX, TRANSSREPIDX,  DOCKET_NUMBER, COMPLETE, CLIENTIDX, FROM_WIDX, NOTES1, SALE_DATE ) VALUES( " + sParams.nextVal("XRET_TRANH") + ", 614, 1, "
					+ sParams.getStoreIdx() + ", " + PosUtils.StringToSqlString(transnum) + ", CURRENT_TIMESTAMP, " + " "
					+ PosUtils.StringToSqlString(sParams.tillnum) + ", 0, " + salesRep.getPeridx() + ", " + salesRepMemidx
					+ ", " + nLoggedInMemidx + ", " + nLoggedInPeridx + ", " + PosUtils.StringToSqlString(docknum)
					+ ", 1, " + String.valueOf(personIdx) + ", " + sParams.getStoreIdx() + ", " + saleDockNum + ", TRUNC_DATE(current_timestamp))");
			}
		// currVal must be read after the INSERT that called nextVal, so it returns the id of the
		// header just inserted.
		Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 
															23L, "RET_TRANH", "VHIDX", sParams.currVal("XRET_TRANH"));

		sParams.yTabInsert("RET_TRANH", "VHIDX", "" + sParams.currVal("XRET_TRANH"));

		// Example: origQty 5, current qty 3, available 4. Available becomes max(4-3, 0) = 1, and
		// that value is saved on the original header.
		if (styleLine.getQty() < origQty) {
			styleLine.setQty(5, Math.max(styleLine.getQty(5) - styleLine.getQty(), 0.0));
			updateAvailQty();
		}

		// Example: qty 3, origQty 5 gives a line of -3 with available 0. The quantity is then set
		// back to 3 so the object keeps its positive value.
		double oldQty = Math.min(styleLine.getQty(), origQty);
		styleLine.setQty(oldQty * -1);
		styleLine.setQty(5, 0.0);
		styleLine.db_insertline();
		styleLine.setQty(oldQty);
	}

	/**
	 * Writes slot 5 to QTY_AVAIL on the original header's line for this SKU, then clears the
	 * changed flag.
	 */
	public void updateAvailQty() throws SQLException {

		try(PreparedStatement prepStmt = sParams.conn.prepareStatement("UPDATE RET_TRAND SET QTY_AVAIL = ? WHERE VHIDX = ? AND SKUIDX = ?")){
			prepStmt.setDouble(1, styleLine.getQty(5));
			prepStmt.setLong(2, vhidx);
			prepStmt.setLong(3, styleLine.getSkuidx());

			prepStmt.executeUpdate();
		}
		styleLine.setAvailQtyChanged(false);
	}

	public void printDockets(PosFrame parentFr, boolean reprint) {
		
		// Printing is skipped when the reservation type does not allow dockets. PrintReservation
		// is called twice, with true and then false.
		if (resvHandler.allowDocketPrint(resIdx)) {
			Receipt receipt = new Receipt(parentFr, StoreParams.res.getString("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint);
	
			if (receipt.isValidReceipt()) {
				receipt.PrintReservation(person, true);
				receipt.PrintReservation(person, false);
			} else {
				Object[] objs = new Object[] { "\n" };
				DlgMessage.showMessage(parentFr, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs),
						StoreParams.res.getString("Error"), 0);
			}
			receipt.close();
		}
	}

	public void printLabels(PosFrame parentFr) {
		
		// The label quantity comes from slot 2 of the style line.
		if (resvHandler.allowLabelPrint(resIdx)) {
			ReservationLabel rsvLabel = new ReservationLabel(sParams.conn, sParams.getStoreIdx(), transnum,
					sParams.getStore().getStoreNo(), resvHandler.getLblCode(resIdx), styleLine.getQty(2));
	
			rsvLabel.writeLabelToFile();
			DlgMessage.showMessage(parentFr, "Reservation has been reprinted.", "Reprint Reservation", 1);
		}
	}

	public void printStoreDocket(PosFrame parentFr, boolean reprint) {
	
		Receipt receipt = new Receipt(parentFr, StoreParams.res.getString("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint);
	
		if (receipt.isValidReceipt()) {
			// The store copy is printed only when some quantity is available; the receipt is
			// closed either way.
			if (styleLine.getQty(5) > 0) {
				receipt.PrintReservation(person, false);
			}
		} else {
			Object[] objs = new Object[] { "\n" };
			DlgMessage.showMessage(parentFr, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs),
					StoreParams.res.getString("Error"), 0);
		}
		receipt.close();
	}

	public PosDateFormatter getDateFormatter() {
		return dateFormatter;
	}

	public SalesRep getSalesRep() {
		return salesRep;
	}

	public Element getPerson() {
		return person;
	}

	public void setPerson(Element person) {
		this.person = person;
	}

	public StyleLine getStyleLine() {
		return styleLine;
	}

	public Store getStore() {
		return store;
	}

	public List<?> getNotesXML() {
		return notesXML;
	}

	public double getOrigQty() {
		return origQty;
	}

	public String getTransnum() {
		return transnum;
	}

	public String getBarcode() {
		return barcode;
	}
	public String getResIdx() {
		return resIdx;
	}
	public String getResType() {
		return resType;
	}
	public long getVhidx() {
		return vhidx;
	}
	public String getNotes() { return notes; }
	
	// will return a Vector of SkuReservation Objects that have changed and were updated with the qtys from the given styleLine objects
	public static Vector<SkuReservation> allocateTransfersToReservations(Vector<StyleLine> transferStyleLines) {
		Vector<SkuReservation> reservations = new Vector<SkuReservation>();
		// Returning early also keeps the SQL from getting an empty IN () list.
		if (transferStyleLines.size() == 0)
			return reservations;
		
		// SKU ids are numbers, so they are joined into the IN list directly.
		String skuList = "";
		for (StyleLine styleLine : transferStyleLines) {
			if (skuList.isEmpty()) 
				skuList = String.valueOf(styleLine.getSkuidx());
			else
				skuList += "," + String.valueOf(styleLine.getSkuidx());
		}
		
		try { 
			try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
					"SELECT H.TRANS_NUMBER, D.SKUIDX FROM " + "RET_TRANH H, RET_TRAND D "
																		+ "WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE = 614 AND D.SKUIDX IN ("
																		+ skuList + ") " +
																		"AND (H.RESRVETYPEIDX IS NULL OR H.RESRVETYPEIDX = 864) AND H.WIDX = ? " + 
																		"GROUP BY H.TRANS_NUMBER, D.SKUIDX "
																		+ "HAVING SUM(D.QTY) > 0 AND SUM(COALESCE(D.QTY_AVAIL,0))<SUM(D.QTY) "
																		+ "ORDER BY MIN(H.TRAND)", SP.sParams.getStoreIdx())) {
			
				while (sql.next()) {
					SkuReservation reservation = new SkuReservation(sql.getString("TRANS_NUMBER"), sql.getLong("SKUIDX"), SP.sParams, true);
					StyleLine reservationLine = reservation.getStyleLine();
					for (StyleLine transferLine : transferStyleLines) {
						if (transferLine == null || transferLine.getSkuidx() != reservationLine.getSkuidx()) continue;
						// -1 means not yet set. The remaining stock starts as qty minus slot 1 and
						// then shrinks with each reservation, so no unit is given twice.
						if (transferLine.getQty(5) == -1) {													
							// available qty not set yet, start from qty less qty 1
							transferLine.setQty(5, transferLine.getQty() - transferLine.getQty(1));
						} 
						// Example: transfer qty 10 with slot 1 at 2 leaves 8. A reservation of 5
						// with 1 available takes min(8, 4) = 4, leaving 4 for the next
						// reservation.
						double qty = Math.min(transferLine.getQty(5), reservationLine.getQty() - reservationLine.getQty(5));
						reservationLine.setQty(5, reservationLine.getQty(5) + qty);
						transferLine.setQty(5, transferLine.getQty(5) - qty);
	
						// Once fully covered, the reservation takes nothing from the remaining
						// transfer lines.
						if (reservationLine.getQty(5) == reservationLine.getQty()) {
							break;
						}
					}
					// The new available quantities are kept only in memory here; updateAvailQty
					// writes them.
					if (reservationLine.isAvailQtyChanged()) reservations.add(reservation);
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the reservations gathered so far are returned.
			PosUtils.logError(e);
		}
		return reservations;
	}
	
	public boolean isUpToDate(boolean excludeAvailQTY) {
		// Reloads the same trans number and SKU without the online person lookup, then compares it
		// with this copy.
		SkuReservation dbSku = new SkuReservation(transnum,styleLine.getSkuidx(),sParams, false);
		return qtyAndDateEqual(dbSku, excludeAvailQTY);		
	}
	
	private boolean qtyAndDateEqual(SkuReservation sku, boolean excludeAvailQTY) {
		// Compares total qty, origQty, available qty unless excluded, header id and transaction
		// timestamp.
		return (styleLine.getQty() == sku.styleLine.getQty()
				&& origQty == sku.origQty
				&& (excludeAvailQTY || styleLine.getQty(5) == sku.styleLine.getQty(5))
				&& vhidx == sku.vhidx
				&& dateFormatter.getTimestamp().equals(sku.dateFormatter.getTimestamp()));
	}

}
