/*
 * Builds a printer label for a reservation and writes it to the label printing directory. The
 * docket number, the value used in the store-code lookup and the print quantity come either from a
 * query on the reservation tables or straight from the caller. Every constructor sets the
 * connection and widx before calling populate, which uses them to look up a store code.
 * writeLabelToFile then fills the label template through a LabelWriter and writes it with the line
 * number in the file name.
 */
package jpos.labelprinting;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

//Label printing from reservation screen.

public class ReservationLabel extends PrinterLabel {

	//connection to sql database
	private Connection conn;
	/**
	 * Used as the RCIDX key in the REFCODE lookup; it stays 0 when the reservation query returns
	 * no row.
	 */
	private long widx;
	private String docketNum;
	private String storeNo;
	private String labelCode;
	private int lineNo;
	private String storeCode;

	//reads widx, docketnum, and quantity of a reservation in one query
	private class RetTranHDetails {

		private long widx;
		private String docketNum;
		private int printQuantity;
        
		/**
		 * One grouped query returns the header fields and the total quantity across all detail
		 * lines, so lines of 2 and 3 give a print quantity of 5. If no row matches or an
		 * SQLException is logged, the fields keep their defaults of 0, null and 0.
		 */
		public RetTranHDetails(Connection conn, long vshidx) {

			try {
				SqlQuery sql = new SqlQuery(
						conn,
						"SELECT " +
								"rh.WIDX, rh.DOCKET_NUMBER, sum(rd.QTY) " +
								"FROM " +
								"RET_TRANH rh JOIN RET_TRAND rd ON rh.VHIDX =rd.VHIDX " +
								"WHERE " +
								"rh.VHIDX = ? " +
								"GROUP BY rh.WIDX, rh.DOCKET_NUMBER",
								String.valueOf(vshidx));

				try {

					if (sql.next()) {
						this.widx = sql.getLong(1);
						this.docketNum = sql.getString(2);
						this.printQuantity = sql.getInt(3);
					}
				} finally {
					sql.close();
				}
			} catch (SQLException ex) {
				PosUtils.logError(ex);
			}
		}

		public long getWidx() {
			return widx;
		}

		public String getDocketNum() {
			return docketNum;
		}

		public int getPrintQuantity() {
			return printQuantity;
		}
	}
    
	//constructor that reads the details of the reservation with the given vshidx
	public ReservationLabel (Connection conn, String storeNo, String labelCode, long vshidx) {

		this.conn = conn;
		// This has to run before populate, because populate reads widx for its lookup.
		RetTranHDetails retTranHDetails = new RetTranHDetails(conn, vshidx);
		this.widx = retTranHDetails.getWidx();
		this.docketNum = retTranHDetails.getDocketNum();
		this.storeNo = storeNo;
		this.labelCode = labelCode;
		this.setPrintQuantity(retTranHDetails.getPrintQuantity());
		// With no line number given, 1 is used, and it goes into the output file name.
		this.lineNo = 1;
		populate();
	}

	//constructor that bypasses resultset
	public ReservationLabel (Connection conn, long widx, String docketNum, String storeNo,
			String labelCode, double printQuantity) {

		this.conn = conn;
		this.widx = widx;
		this.docketNum = docketNum;
		this.storeNo = storeNo;
		this.labelCode = labelCode;
		// The cast drops any fraction, so a quantity of 2.7 prints 2 labels.
		this.setPrintQuantity((int) printQuantity);
		this.lineNo = 1;
		populate();
	}

	//constructor fundamentally the same as above with added line number
	public ReservationLabel (Connection conn, long widx, String docketNum, String storeNo,
			String labelCode, double printQuantity, int lineNo) {

		this.conn = conn;
		this.widx = widx;
		this.docketNum = docketNum;
		this.storeNo = storeNo;
		this.labelCode = labelCode;
		this.setPrintQuantity((int) printQuantity);
		this.lineNo = lineNo;
		populate();
	}

	/**
	 * storeCode is left unset when REFCODE has no row for widx, and it is then passed to the
	 * writer as it stands.
	 */
	private void populate() {

		try {

			SqlQuery sql2 = new SqlQuery(
					conn,
					"SELECT " +
							"CODE " +
							"FROM REFCODE " +
							"WHERE RCIDX = ?",
							String.valueOf(widx));

			try {

				if (sql2.next()) {
					this.storeCode = sql2.getString(1);
				}
			} finally {
				sql2.close();
			}
		} catch (SQLException ex) {
			PosUtils.logError(ex);
		}
	}

	@Override
	public boolean writeLabelToFile() 
	{

		// build the label text using the template below
		String template =
				"^XA\r\n" +
				"^PW448\r\n" +
				"^LH60,20\r\n" +
				"^FO10,0,0\r\n" +
				"^LRY\r\n" +
				"^FO10,0,0\r\n" +
				"^LRN\r\n" +
				"^FO10,98\r\n" +

				//barcode field - it should be followed by a ^FD^FS field with the barcode,docketnum
				"^BXN,3,200,22,22\r\n" +
				"^FD{DOCKET_NUM}^FS\r\n" +

				"^FO90,80\r\n" +
				"^A0,18,22\r\n" +
				"^FD{STORE_CODE}^FS\r\n" +

				"^FO90,105\r\n" +
				"^A0,18,22\r\n" +
				"^FD{LABEL_CODE}^FS\r\n" +

				"^FO90,160\r\n" +
				"^A0,18,22\r\n" +
				"^FD{DATE_PRINTED}^FS\r\n" +

				"^XZ";

		LabelWriter writer = new LabelWriter(template);

		// set whether double quotes in the inserted values are escaped
		writer.setEscapeStrings(SP.sParams.getEscapeLabelPrintStrings());

		// storeNo "12" and docketNum "345" give the barcode value "D12345".
		String complete_docketnum = "D" + storeNo + docketNum;
		writer.addValue("DOCKET_NUM", complete_docketnum);
		writer.addValue("STORE_CODE", this.storeCode);    
		writer.addValue("LABEL_CODE", this.labelCode);
		PosDateFormatter dateFormatter = new PosDateFormatter(new Timestamp(System.currentTimeMillis()));
		dateFormatter.setFormat(3, 0);
		writer.addValue("DATE_PRINTED", dateFormatter.toString());

		// The filled template is written getPrintQuantity() times into a single file. The result
		// is false if the directory can't be created or the write fails.
		return writer.sendLabelToDestination(getPrintQuantity(), lineNo);
	}

	@Override
	public boolean isCounted()
	{
		return true;
	}
}
