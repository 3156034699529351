package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One SKU line of a transaction (reservation, sale, transfer, stock receipt, customer order).
 * Loads style code, description, colour, size, price, barcodes and stock flag from STYLE/CLR/SKU.
 * Quantity slots 1..5: 1 = previously received (origQty), 2 = label copies (starts as the line qty),
 * 5 = available/allocated qty (-1 = not set yet). getQty()/setQty(double) is the line quantity.
 */
public class StyleLine {
	public String stylecode = "";
	public String styledesc = "";
	public String clrcode = "";
	public String clrname = "";
	public String size = "";

	private StoreParams sParams;
	private long skuidx;
	private long clridx = -1;
	private boolean valid = false;
	private String barcode = "";
	private int stkFlag = 1;

	private double qty;
	private final double[] qtys = new double[6];
	private boolean availQtyChanged = false;
	private double reqQty;
	private double price;
	private String costing = "";
	private boolean bDefault = true;
	private double packedQty;
	private double pickUpQty;
	private double takenQty;

	public StyleLine(long skuidx, double qty, StoreParams sParams) {
		this.sParams = sParams;
		this.skuidx = skuidx;
		this.qty = qty;
		qtys[2] = qty;
		qtys[5] = -1;
		load();
	}

	public StyleLine(long skuidx, int qty, StoreParams sParams, boolean usingSOH) {
		this(skuidx, (double) qty, sParams);
	}

	private void load() {
		String query = "SELECT S.STYLECODE, S.DESCRIPTION, S.STKFLAG, C.CLRIDX, C.CLRCODE, C.CLRNAME, K.SIZECODE, K.PRICE, "
				+ "(SELECT MIN(DB.CODE) FROM DEFAULT_BARCODE DB WHERE DB.SKUIDX = K.SKUIDX), "
				+ "(SELECT MIN(B.CODE) FROM BARCODE B WHERE B.SKUIDX = K.SKUIDX) "
				+ "FROM SKU K JOIN CLR C ON C.CLRIDX = K.CLRIDX JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX WHERE K.SKUIDX = ?";
		try (SqlQuery sql = new SqlQuery(sParams.conn, query, skuidx)) {
			if (sql.next()) {
				stylecode = StringUtils.nullToEmpty(sql.getString(1));
				styledesc = StringUtils.nullToEmpty(sql.getString(2));
				stkFlag = sql.getString(3) == null ? 1 : sql.getInt(3);
				clridx = sql.getLong(4);
				clrcode = StringUtils.nullToEmpty(sql.getString(5));
				clrname = StringUtils.nullToEmpty(sql.getString(6));
				size = StringUtils.nullToEmpty(sql.getString(7));
				price = sql.getDouble(8);
				String defaultBarcode = StringUtils.nullToEmpty(sql.getString(9));
				barcode = defaultBarcode.isEmpty() ? StringUtils.nullToEmpty(sql.getString(10)) : defaultBarcode;
				valid = true;
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	public boolean isValid() {
		return valid;
	}

	public long getSkuidx() {
		return skuidx;
	}

	public long getClridx() {
		return clridx;
	}

	/** The line's barcode: the default barcode, else any barcode of the SKU, or the one set by setBarcode. */
	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = StringUtils.nullToEmpty(barcode);
	}

	public String getFullSkuDescription() {
		return (stylecode + " " + styledesc + " " + clrname + " " + size).replaceAll(" +", " ").trim();
	}

	public int getStkFlag() {
		return stkFlag;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public double getQty(int slot) {
		return qtys[slot];
	}

	/** Sets a quantity slot; a real change of slot 5 sets the avail-changed flag. */
	public void setQty(int slot, double value) {
		if (slot == 5 && qtys[5] != value)
			availQtyChanged = true;
		qtys[slot] = value;
	}

	public boolean isAvailQtyChanged() {
		return availQtyChanged;
	}

	public void setAvailQtyChanged(boolean changed) {
		availQtyChanged = changed;
	}

	public double getReqQty() {
		return reqQty;
	}

	public void setReqQty(double reqQty) {
		this.reqQty = reqQty;
	}

	/** Previously received quantity (slot 1). */
	public double getOrigQty() {
		return qtys[1];
	}

	public void setOrigQty(double origQty) {
		qtys[1] = origQty;
	}

	public String getCosting() {
		return costing;
	}

	/** (cost text, isDefault): true = the automatic (head-office) cost, false = entered by the user. */
	public void setCosting(String costing, boolean isDefault) {
		this.costing = StringUtils.nullToEmpty(costing);
		this.bDefault = isDefault;
	}

	/** True while the cost is the automatic one (never entered by hand). */
	public boolean getDefault() {
		return bDefault;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getNet() {
		return price * qty;
	}

	public double getPackedQty() {
		return packedQty;
	}

	public void setPackedQty(double packedQty) {
		this.packedQty = packedQty;
	}

	public double getPickUpQty() {
		return pickUpQty;
	}

	public void setPickUpQty(double pickUpQty) {
		this.pickUpQty = pickUpQty;
	}

	public double getTakenQty() {
		return takenQty;
	}

	public void setTakenQty(double takenQty) {
		this.takenQty = takenQty;
	}

	/** Stock of this SKU in this store (STOCK.QTY); the formula id (22 = free stock) is accepted as given. */
	public double getStockQuantity(int formulaId) {
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT SUM(QTY) FROM STOCK WHERE SKUIDX = ? AND WIDX = ?", skuidx,
				sParams.getStoreIdx())) {
			if (sql.next())
				return sql.getDouble(1);
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		return 0;
	}

	/** Inserts this line as a RET_TRAND row of the header currVal("XRET_TRANH"). */
	public void db_insertline() throws SQLException {
		try (PreparedStatement ps = sParams.conn.prepareStatement("INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, QTY_AVAIL, "
				+ "PRICE, NET, STKFLAG, ACTIVE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)")) {
			ps.setLong(1, sParams.nextVal("XRET_TRAND"));
			ps.setLong(2, sParams.currVal("XRET_TRANH"));
			ps.setLong(3, skuidx);
			ps.setDouble(4, qty);
			ps.setDouble(5, Math.max(qtys[5], 0));
			ps.setDouble(6, price);
			ps.setDouble(7, getNet());
			ps.setInt(8, stkFlag);
			ps.executeUpdate();
		}
	}

	// Scan-pack: units cancelled on a customer order and the line's customisation text
	private double cancelQty;
	private String customisation;

	public double getCancelQty() {
		return cancelQty;
	}

	public void setCancelQty(double cancelQty) {
		this.cancelQty = cancelQty;
	}

	/** Customisation asked for on this line (e.g. a monogram); null or empty when none. */
	public String getCustomisation() {
		return customisation;
	}

	public void setCustomisation(String customisation) {
		this.customisation = customisation;
	}
}
