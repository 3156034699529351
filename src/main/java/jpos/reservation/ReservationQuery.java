/*
 * Holds the SQL for reservation handling as string constants with positional ? parameters, so
 * callers must bind values in placeholder order. The queries read reservation types, per-type
 * print settings and return or reassign reasons, and copy transaction header and detail rows into
 * new RET_TRANH and RET_TRAND records. The copy pairs line up column for column: each SELECT lists
 * the same leading columns, in the same order, as the INSERT its rows feed.
 */
package jpos.reservation;

public class ReservationQuery {
	
	/**
	 * Bind the REFCODE group index; the rows come back sorted by CODE.
	 */
	public static final String GET_RESERVATION_TYPES = "SELECT RCIDX, CODE, NAME "
			+ "FROM REFCODE WHERE RGIDX = ? AND ACTIVE = 1 ORDER BY CODE";
	
	/**
	 * Same text and column order as the bucket lookup run by ReservationHandler.
	 */
	public static final String GET_RESERVATION_TYPE_CONFIG = "SELECT DCKTPRNT, LBLPRNT, LBLCODE FROM RESVBUCKET WHERE RESVTYPE = ? AND ACTIVE = 1;";

	/**
	 * Seven placeholders, bound in this order: the REFCODE group for the reservation-type join,
	 * O.TR_TYPE, H.TR_TYPE, docket number, WIDX, H.TRANS_NUMBER, SKUIDX. O.DOCKET_NUMBER =
	 * O.TRANS_NUMBER limits O to the header that starts the docket, and the LEFT JOIN with
	 * COALESCE yields '' for orders without a reservation type. TOTAL_QTY sums every matching
	 * header; for two headers holding 3 and 2 units, with the first being O, TOTAL_QTY is 5, while
	 * VHIDX_QTY and QTY_AVAIL count only O's 3. BARCODE joins all of the SKU's codes into one
	 * comma-separated string.
	 */
	public static final String GET_RESERVATION_SKU = "SELECT O.CLIENTIDX, O.SREPIDX, O.VHIDX, O.NOTES1, O.TRAND, SUM(D.QTY) AS TOTAL_QTY, SUM(CASE WHEN H.VHIDX = O.VHIDX THEN COALESCE(D.QTY_AVAIL, 0) ELSE 0 END) AS QTY_AVAIL, P.PERIDX, "
			+ "NULL AS CUSTOM_VALUE, P.FIRSTNAME, P.SURNAME, "
			+ "(SELECT MAX(PH.PHONENUM) FROM PHONENUM PH WHERE PH.PERIDX = P.PERIDX AND PH.PHONETYIDX = 154 AND PH.\"ACTIVE\" = 1) AS MAX_PHONENUM, "
			+ "SUM(CASE WHEN D.VHIDX = O.VHIDX THEN D.QTY ELSE 0 END) AS VHIDX_QTY, O.WIDX, R.CODE, R.NAME, "
			+ "W.STORENO, P.CUSTIDX, "
			+ "COALESCE(B.RCIDX, '') AS RESRVETYPE_IDX, COALESCE(B.NAME, '') AS RESRVETYPE_NAME, "
			+ "COALESCE("
			+ "(SELECT LIST(CODE, ', ') FROM BARCODE WHERE SKUIDX = D.SKUIDX), '') AS BARCODE "
			+ "FROM RET_TRANH O LEFT JOIN PERSON P ON P.PERIDX = O.CLIENTIDX LEFT JOIN (SELECT RCIDX, NAME "
			+ "FROM REFCODE WHERE RGIDX = ?) B ON B.RCIDX = O.RESRVETYPEIDX, RET_TRANH H, RET_TRAND D, "
			+ "WHSE W, REFCODE R WHERE O.DOCKET_NUMBER = O.TRANS_NUMBER AND H.VHIDX = D.VHIDX AND O.TR_TYPE = ? AND H.TR_TYPE = ? AND O.DOCKET_NUMBER = ? AND O.WIDX = ? AND H.TRANS_NUMBER = ? AND D.SKUIDX = ? "
			+ " AND W.WIDX = O.WIDX AND R.RCIDX = O.WIDX GROUP BY H.TRANS_NUMBER, O.SREPIDX, "
			+ "O.VHIDX, O.NOTES1, O.TRAND, O.CLIENTIDX, D.SKUIDX, "
			+ "P.PERIDX, P.FIRSTNAME, P.SURNAME, "
			+ "O.WIDX, R.CODE, R.NAME, W.STORENO, P.CUSTIDX, B.RCIDX, B.NAME";
	
	public static final String GET_RETURN_ITEMS = "SELECT SEQUENCE_NUMBER, RET_REASIDX FROM RET_TRAND rt WHERE VHIDX = ? AND RET_REASIDX IS NOT NULL;";
	
	/**
	 * Its 20 columns match, in order, the first 20 columns of both RET_TRANH inserts below.
	 */
	public static final String SELECT_AUTO_RETREASON_RETH = "SELECT VHIDX, TR_TYPE, WIDX, SREPIDX, DOCKET_NUMBER, MEMBER_GENERATEDIDX, REF1, REF2, REF3, STAFF_SALE_FLAG, TILL_NUMBER, TRAND, TRANS_NUMBER, \"ACTIVE\", COMPLETE, COUNTRY_CODE, TRANSMEMIDX, TRANSSREPIDX, SALE_DATE, TILL_BALANCE_TYPE FROM RET_TRANH WHERE VHIDX = ?";
	
	/**
	 * Twenty-three placeholders: the 20 copied header values, then SELFFIT, RESRVETYPEIDX and
	 * RESERVE_NOTES. Its text is identical to the reassign variant.
	 */
	public static final String ADD_AUTO_RESERV_RETTRANH_RETURN = "INSERT INTO RET_TRANH ( VHIDX, TR_TYPE, WIDX, SREPIDX, DOCKET_NUMBER, MEMBER_GENERATEDIDX, REF1, REF2, REF3, STAFF_SALE_FLAG, TILL_NUMBER, TRAND, TRANS_NUMBER, \"ACTIVE\", COMPLETE, COUNTRY_CODE, TRANSMEMIDX, TRANSSREPIDX, SALE_DATE, TILL_BALANCE_TYPE, SELFFIT, RESRVETYPEIDX, RESERVE_NOTES) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	public static final String ADD_AUTO_RESERV_RETTRANH_REASSIGN = "INSERT INTO RET_TRANH ( VHIDX, TR_TYPE, WIDX, SREPIDX, DOCKET_NUMBER, MEMBER_GENERATEDIDX, REF1, REF2, REF3, STAFF_SALE_FLAG, TILL_NUMBER, TRAND, TRANS_NUMBER, \"ACTIVE\", COMPLETE, COUNTRY_CODE, TRANSMEMIDX, TRANSSREPIDX, SALE_DATE, TILL_BALANCE_TYPE, SELFFIT, RESRVETYPEIDX, RESERVE_NOTES) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Bind VHIDX, then the reservation type. Because rr.RESVTYPE is tested in WHERE, only lines
	 * whose return reason maps to that type are returned. The first 22 columns feed
	 * ADD_AUTO_RESERV_RETTRAND in order, and RESVTYPE and NAME are extra.
	 */
	public static final String SELECT_AUTO_RETREASON_RETD = "SELECT rt.VSHIDX, rt.VHIDX, rt.GROSS, rt.LINE_CODE, rt.LINE_TYPE, rt.NET, rt.PRICE, rt.SEQUENCE_NUMBER, rt.SKUIDX, rt.STKFLAG, rt.TAXPER, rt.ACTIVE, rt.QTY, rt.ORIG_PRICE, rt.POS_MKDMSGIDX, rt.EXT_TAXRATE, rt.TAKEN, rt.PACKED, rt.OLD_HELD_VALUE, rt.TAX_DONOTREFRESH_FLAG, rt.GVGATE_ISDIGITAL, rt.SREPIDX, rr.RESVTYPE, r.NAME "
            + "FROM RET_TRAND rt LEFT JOIN RESV_RETURN rr ON rt.RET_REASIDX = rr.RET_REASON AND rr.ACTIVE = 1 LEFT JOIN REFCODE r ON r.RCIDX = rt.RET_REASIDX AND r.ACTIVE = 1 WHERE rt.VHIDX = ? AND rt.ACTIVE = 1 AND rr.RESVTYPE = ?";
	
	public static final String ADD_AUTO_RESERV_RETTRAND  = "INSERT INTO RET_TRAND (VSHIDX, VHIDX, GROSS, LINE_CODE, LINE_TYPE, NET, PRICE, SEQUENCE_NUMBER, SKUIDX, STKFLAG, TAXPER, ACTIVE, QTY, ORIG_PRICE, POS_MKDMSGIDX, EXT_TAXRATE, TAKEN, PACKED, OLD_HELD_VALUE, TAX_DONOTREFRESH_FLAG, GVGATE_ISDIGITAL, SREPIDX) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Bind the reservation type, then the notes, then VHIDX; READY_TO_SYNC_AUTO_REASSIGN sets only
	 * COMPLETE.
	 */
	public static final String UPDATE_AUTO_RETREASON_RETH = "UPDATE RET_TRANH SET COMPLETE = 1, RESRVETYPEIDX = ?, RESERVE_NOTES = ? WHERE VHIDX = ?";
	
	public static final String READY_TO_SYNC_AUTO_REASSIGN = "UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = ?";
	
	/**
	 * The join to REFCODE keeps only reasons whose reservation type is itself active.
	 */
	public static final String GET_RESRVE_RETURN_REASONS = "SELECT RESVTYPE, RET_REASON FROM RESV_RETURN rr JOIN REFCODE r ON rr.RESVTYPE = r.RCIDX  WHERE r.ACTIVE = 1 AND rr.ACTIVE = 1";
	
	public static final String GET_RESRVE_REASSIGN_REASONS = "SELECT RESVTYPE, REASSIGN_REASON FROM RESV_REASSIGNMENT rr JOIN REFCODE r ON rr.RESVTYPE = r.RCIDX WHERE r.ACTIVE = 1 AND rr.ACTIVE = 1";
	
	public static final String GET_REFCODE_BY_RCIDX = "SELECT CODE FROM REFCODE WHERE RCIDX = ?";
	
	/**
	 * Returns the same three print settings as the bucket lookup, found through the transaction's
	 * stored reservation type instead of a type index.
	 */
	public static final String GET_PRINT_CONFIGS_BY_VHIDX = "SELECT r.DCKTPRNT, r.LBLPRNT, r.LBLCODE FROM RESVBUCKET r JOIN RET_TRANH rt ON rt.RESRVETYPEIDX = r.RESVTYPE WHERE rt.VHIDX = ? AND r.ACTIVE = 1 AND rt.ACTIVE = 1";
	
	/**
	 * The summed quantity has no alias, so it has to be read as the third column.
	 */
	public static final String GET_RET_TRANH_DETAILS = "SELECT rh.WIDX, rh.DOCKET_NUMBER, sum(rd.QTY) FROM RET_TRANH rh JOIN RET_TRAND rd ON rh.VHIDX =rd.VHIDX WHERE rh.VHIDX = ? GROUP BY rh.WIDX, rh.DOCKET_NUMBER";
}
