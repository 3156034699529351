/*
 * Builds a plain-text reservation docket for one transaction header and saves it as a text file.
 * The constructor posts the title to the parent's status line and calls load(). load() reads the
 * header by vhidx, then the net lines of every header sharing its trans number, type and
 * warehouse, then the notes and the sales rep. valid is set only when all of these reads succeed.
 * Callers are expected to check isValidReceipt(), print one or more copies, and then call close()
 * to clear the status line.
 */
package ReceiptPrinter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jpos.Note;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SalesRep;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.person.PersonUtils;

import org.jdom.Element;

/**
 * The receipt printer: lays out the docket of one transaction (read through the docket connection) and
 * writes it as a text file into the folder of Settings "receipt.path" (one file a docket).
 */
public class Receipt {
	/**
	 * Column count shared by center() and rule(); every separator is exactly this many dashes.
	 */
	static final int WIDTH = 40;

	private final PosFrame parent;
	private final Connection conn;
	private final long vhidx;
	private final boolean reprint;
	private boolean valid;
	private String transnum = "";
	private String docket = "";
	private Timestamp trand;
	private String storeNo = "";
	private String storeName = "";
	private String resType = "";
	private String reserveNotes = "";
	private final SalesRep salesRep = new SalesRep();
	private final List<String[]> lines = new ArrayList<>();
	private final List<String> notes = new ArrayList<>();

	public Receipt(PosFrame parent, String title, boolean modal, Connection conn, long vhidx, boolean reprint) {
		this.parent = parent;
		this.conn = conn;
		this.vhidx = vhidx;
		this.reprint = reprint;
		if (parent != null)
			parent.setStatusMsg(title);
		load();
	}

	/**
	 * Fills the fields that layoutReservation reads; any SQLException is logged and leaves valid
	 * false.
	 */
	private void load() {
		try {
			long widx = 0, srepidx = 0;
			int trType = 0;
			try (SqlQuery sql = new SqlQuery(conn, "SELECT H.TRANS_NUMBER, H.DOCKET_NUMBER, H.TRAND, H.WIDX, H.SREPIDX, H.TR_TYPE, "
					+ "H.RESERVE_NOTES, W.STORENO, R.NAME, T.NAME FROM RET_TRANH H LEFT JOIN WHSE W ON W.WIDX = H.WIDX "
					+ "LEFT JOIN REFCODE R ON R.RCIDX = H.WIDX LEFT JOIN REFCODE T ON T.RCIDX = H.RESRVETYPEIDX WHERE H.VHIDX = ?", vhidx)) {
				// When no header matches vhidx, the method returns early, so valid stays false and
				// lines stays empty.
				if (!sql.next())
					return;
				transnum = StringUtils.nullToEmpty(sql.getString(1));
				docket = StringUtils.nullToEmpty(sql.getString(2));
				trand = sql.getTimestamp(3);
				widx = sql.getLong(4);
				srepidx = sql.getLong(5);
				trType = sql.getInt(6);
				reserveNotes = StringUtils.nullToEmpty(sql.getString(7));
				storeNo = StringUtils.nullToEmpty(sql.getString(8));
				storeName = StringUtils.nullToEmpty(sql.getString(9));
				resType = StringUtils.nullToEmpty(sql.getString(10));
			}
			// Lines of the whole reservation (all headers with this trans number), net of reversals.
			try (SqlQuery sql = new SqlQuery(conn, "SELECT S.STYLECODE, C.CLRCODE, K.SIZECODE, S.DESCRIPTION, X.QTY, X.PRICE FROM "
					+ "(SELECT D.SKUIDX, SUM(D.QTY) AS QTY, MAX(D.PRICE) AS PRICE FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX "
					+ "WHERE H.TRANS_NUMBER = ? AND H.TR_TYPE = ? AND H.WIDX = ? GROUP BY D.SKUIDX HAVING SUM(D.QTY) > 0) X "
					+ "LEFT JOIN SKU K ON K.SKUIDX = X.SKUIDX LEFT JOIN CLR C ON C.CLRIDX = K.CLRIDX "
					+ "LEFT JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX ORDER BY S.STYLECODE, C.CLRCODE, K.SIZESEQ", transnum, trType, widx)) {
				// Quantity and price are kept as the text of doubles and parsed back in
				// layoutReservation; only SKUs whose summed quantity is above zero arrive here.
				while (sql.next())
					lines.add(new String[] { StringUtils.nullToEmpty(sql.getString(1)), StringUtils.nullToEmpty(sql.getString(2)), StringUtils.nullToEmpty(sql.getString(3)), StringUtils.nullToEmpty(sql.getString(4)),
							String.valueOf(sql.getDouble(5)), String.valueOf(sql.getDouble(6)) });
			}
			for (Element note : Note.getNotes(vhidx, "RET_TRANH", conn))
				notes.add(note.getTextTrim());
			salesRep.load(srepidx, conn);
			// Reached only after every query has succeeded, so PrintReservation writes nothing for
			// a partly loaded docket.
			valid = true;
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	public boolean isValidReceipt() {
		return valid;
	}

	/** The docket text (customerCopy: "CUSTOMER COPY", else "STORE COPY"). */
	public String layoutReservation(Element person, boolean customerCopy) {
		StringBuilder b = new StringBuilder();
		center(b, storeName);
		center(b, "Store " + storeNo);
		center(b, "RESERVATION");
		center(b, customerCopy ? "CUSTOMER COPY" : "STORE COPY");
		if (reprint)
			center(b, "** REPRINT **");
		b.append(rule());
		b.append("Docket: D").append(storeNo).append(docket).append('\n');
		b.append("Reservation: ").append(transnum).append('\n');
		b.append("Date: ").append(trand == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(trand)).append('\n');
		if (!resType.isEmpty())
			b.append("Type: ").append(resType).append('\n');
		b.append("Customer: ").append(PersonUtils.getPerName(person)).append('\n');
		b.append("Phone: ").append(PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.MAIN)).append('\n');
		b.append("Sales person: ").append(salesRep.getName()).append('\n');
		b.append(rule());
		// Totals add qty × price per line; for example, qty 2 at 15.50 adds 2 to totQty and 31.00
		// to totNet.
		double totQty = 0, totNet = 0;
		for (String[] l : lines) {
			double qty = Double.parseDouble(l[4]), price = Double.parseDouble(l[5]);
			// %n can yield "\r\n" on some platforms, so the "\r" is stripped to keep every line
			// ending in '\n' like the rest of the docket.
			b.append(String.format("%-14s %-6s %-6s%n", l[0], l[1], l[2]).replace("\r", ""));
			if (!l[3].isEmpty())
				b.append("  ").append(l[3]).append('\n');
			// Prints qty, unit price and extension; for example, qty 3 at 9.5 gives "3 x 9.50
			// 28.50" padded to the field widths.
			b.append(String.format("%18s x %8.2f %9.2f%n", fmtQty(qty), price, qty * price).replace("\r", ""));
			totQty += qty;
			totNet += qty * price;
		}
		b.append(rule());
		b.append(String.format("Total %12s   %20.2f%n", fmtQty(totQty), totNet).replace("\r", ""));
		if (!reserveNotes.isEmpty() || !notes.isEmpty()) {
			b.append(rule()).append("Notes:\n");
			if (!reserveNotes.isEmpty())
				b.append(reserveNotes).append('\n');
			for (String n : notes)
				b.append(n).append('\n');
		}
		b.append(rule());
		return b.toString();
	}

	/** Prints the docket: writes it as a new file into the receipt printer folder. */
	public void PrintReservation(Element person, boolean customerCopy) {
		if (!valid)
			return;
		try {
			File dir = new File(Settings.get("receipt.path", "receipts"));
			dir.mkdirs();
			// The millisecond stamp separates repeated prints, and the loop below adds "_1", "_2"
			// and so on if that name already exists.
			String base = "docket_" + storeNo + docket + (customerCopy ? "_customer_" : "_store_") + System.currentTimeMillis();
			File f = new File(dir, base + ".txt");
			for (int i = 1; f.exists(); i++)
				f = new File(dir, base + "_" + i + ".txt");
			Files.write(f.toPath(), layoutReservation(person, customerCopy).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			PosUtils.logError(e);
		}
	}

	public void close() {
		if (parent != null)
			parent.setStatusMsg("");
	}

	/**
	 * Whole quantities print without decimals: 3.0 gives "3", while 2.5 stays "2.5".
	 */
	private static String fmtQty(double q) {
		return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
	}

	private static void center(StringBuilder b, String s) {
		// For "RESERVATION" (11 characters), pad is (40 - 11) / 2 = 14 spaces; text longer than
		// WIDTH gets no padding.
		int pad = Math.max(0, (WIDTH - s.length()) / 2);
		b.append(" ".repeat(pad)).append(s).append('\n');
	}

	private static String rule() {
		return "-".repeat(WIDTH) + "\n";
	}
}
