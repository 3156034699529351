package jpos;

import java.awt.Cursor;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * The till's session: settings, database connections, this store, head-office access and the
 * shared texts. Built once at start from {@link Settings}; SP.sParams holds it.
 */
public class StoreParams {

	public static ResourceBundle res = ResourceBundle.getBundle("jpos.Res");
	public static Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static Cursor normalCursor = Cursor.getDefaultCursor();
	public static Format qtyFormat = new DecimalFormat("#,##0.##");
	public static String invalidBarcode = res.getString("Invalid_Barcode_Field");
	public static String noTrans = res.getString("No_Trans_Field");
	public static String invalidTrans = res.getString("Invalid_Trans_Field");
	public static String cartonContentInvalid = res.getString("Carton_Content_Invalid_Field");
	public static String totalText = res.getString("Total");

	public Connection conn;
	public Connection iconn;
	public SearchCache cacher;
	public OnlineQueryProvider OnlineQueryProvider;
	public PrinterProvider PrinterProvider;
	/** the most recent head-office reply */
	public Element root;
	public String tillnum;
	public String imagepath;
	/** reference security filters; no reference security is configured for this till */
	public String sRefSecWhereSUPPLIER = "";
	public String sWhseRefSecWhereWHSEStkReceipts = "";
	public boolean bRecptCost;
	public boolean bHidePickUpOption;
	public boolean bDisableReceiptAllCarton;
	public boolean bUsingSOHInCustOrders;
	public boolean bDoingNewSave;

	private Store store;

	/** Opens both connections and loads this store; fails with IllegalStateException when the database cannot be opened. */
	public StoreParams() {
		String url = Settings.get("db.url");
		String user = Settings.get("db.user", "SYSDBA");
		String password = Settings.get("db.password", "masterkey");
		try {
			conn = DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot open the database " + url + ": " + e.getMessage(), e);
		}
		try {
			iconn = DriverManager.getConnection(Settings.get("ho.db.url", url), user, password);
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		tillnum = Settings.get("till.number", "1");
		imagepath = folder(Settings.get("image.path", "images"));
		bRecptCost = Settings.getBoolean("receipt.cost", false);
		bHidePickUpOption = Settings.getBoolean("hide.pickup", false);
		bDisableReceiptAllCarton = Settings.getBoolean("disable.receipt.all.carton", false);
		bUsingSOHInCustOrders = Settings.getBoolean("soh.in.custorders", false);
		store = loadStore(Long.parseLong(Settings.get("store.widx", "1")));
		cacher = new SearchCache();
		OnlineQueryProvider = new OnlineQueryProvider(Settings.get("ho.url"));
		PrinterProvider = new PrinterProvider(Settings.get("printer.path"));
	}

	private Store loadStore(long widx) {
		try (SqlQuery sql = new SqlQuery(conn,
				"SELECT R.NAME, R.CODE, W.STORENO, W.WIDX FROM WHSE W JOIN REFCODE R ON R.RCIDX = W.WIDX AND R.RGIDX = 7 WHERE W.WIDX = ?",
				widx)) {
			if (sql.next())
				return new Store(sql.getString(1), sql.getString(2), sql.getString(3), sql.getLong(4));
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		PosUtils.logError("Store " + widx + " is not in WHSE/REFCODE");
		return new Store("", "", "", widx);
	}

	/** A folder path ending with the separator, so file names can be appended. */
	private static String folder(String path) {
		return path.endsWith("/") || path.endsWith("\\") ? path : path + File.separator;
	}

	public Store getStore() {
		return store;
	}

	public long getStoreIdx() {
		return store.getWidx();
	}

	/** Whether head office answers. */
	public boolean checkIConn() {
		return OnlineQueryProvider.isOnline();
	}

	/** Folder the label printer reads; a \\server or //server path is itself the output file. */
	public String getLabelPrintingPath() {
		String p = Settings.get("label.path", "labels");
		return p.startsWith("\\\\") || p.startsWith("//") ? p : folder(p);
	}

	public String getDeliveryLabelDirectory() {
		return folder(Settings.get("delivery.label.path", "labels/delivery"));
	}

	public String getDeliveryLabelLogDirectory() {
		return folder(Settings.get("delivery.label.log.path", "labels/delivery/log"));
	}

	public Boolean getEscapeLabelPrintStrings() {
		return Settings.getBoolean("escape.label.strings", false);
	}

	/** The connection dockets are read from. */
	public Connection getDocketConnection() {
		return conn;
	}

	/** The next docket number from sequence DOCKET_NUM; caller describes who asks (for the log). */
	public String getNextDocketNum(String caller) throws SQLException {
		try {
			return String.valueOf(nextVal("DOCKET_NUM"));
		} catch (SQLException e) {
			PosUtils.logError("getNextDocketNum failed for " + caller);
			throw e;
		}
	}

	/** Next value of a sequence (generator). */
	public long nextVal(String sequence) throws SQLException {
		return genId(sequence, 1);
	}

	/** Current value of a sequence (generator). */
	public long currVal(String sequence) throws SQLException {
		return genId(sequence, 0);
	}

	private long genId(String sequence, int step) throws SQLException {
		if (!sequence.matches("[A-Za-z_][A-Za-z0-9_$]*"))
			throw new SQLException("Invalid sequence name " + sequence);
		try (SqlQuery sql = new SqlQuery(conn, "SELECT GEN_ID(" + sequence + ", " + step + ") FROM RDB$DATABASE")) {
			sql.next();
			return sql.getLong(1);
		}
	}

	/** Records a changed row in the change log Y_TAB; errors are logged. */
	public void yTabInsert(String table, String keyColumn, String keyValue) {
		try (PreparedStatement ps = conn.prepareStatement(
				"INSERT INTO Y_TAB (TABLE_NAME, KEY_COLUMN, KEY_VALUE, CREATED) VALUES (?, ?, ?, CURRENT_TIMESTAMP)")) {
			ps.setString(1, table);
			ps.setString(2, keyColumn);
			ps.setString(3, keyValue);
			ps.executeUpdate();
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}
}
