/*
 * Turns returned sale lines into automatic reservations, one for each reservation type linked to
 * the lines' return reasons. At construction, the active mapping from return reason to reservation
 * type is loaded into a map. executeReservation groups incoming lines by that map. For each type
 * it takes a new docket number, copies the source return header into a new reservation header,
 * copies the matching source lines with signs reversed, marks the header complete with its notes,
 * and passes its id to finalizeReservation. The steps must run in that order because each needs
 * the ReservationDetail returned by the one before, and a null from either copy step stops that
 * type.
 */
package jpos.reservation.auto;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.FrReservations;
import jpos.FrSales;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.pay.TransactionDetail;
import jpos.reservation.model.ResvTranDetail;
import jpos.reservation.model.ResvTranHeader;

public class RetReasonReservation extends AutoReservation {

    /**
     * Maps return reason index to reservation type id. It is filled once per instance while fields
     * are initialised, so it reflects the database at construction time.
     */
    private Map<Integer, Long> retReasonResrv = getReturnReasonMapping();

    /**
     * Filled with the store number and the source docket number. For example, store "12" and
     * docket "00000345" give "D1200000345 - (Auto Reserved due to Return)".
     */
    private static final String retReasonTemplate = "D%s%s - (Auto Reserved due to Return)";

    public RetReasonReservation(FrSales frSales) {
        super(frSales);
    }

    /**
     * Reads every active pairing whose reservation type is also an active REFCODE row. When two
     * rows share a return reason, the one read later replaces the earlier one. A query failure is
     * printed and whatever was read so far is returned, so an empty map means no line is reserved.
     */
    private Map<Integer, Long> getReturnReasonMapping() {
        // Assigns the field directly as well as returning it, so the field initialiser ends up
        // holding this same map.
        retReasonResrv = new HashMap<>();
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT RESVTYPE, RET_REASON FROM RESV_RETURN rr " +
                        "JOIN REFCODE r ON rr.RESVTYPE = r.RCIDX " +
                        " WHERE r.ACTIVE = 1 AND rr.ACTIVE = 1")) {
            while (sql.next()) {
                retReasonResrv.put(sql.getInt("RET_REASON"), sql.getLong("RESVTYPE"));
            }
        }catch(SQLException e){
            e.printStackTrace();
        }
        return retReasonResrv;
    }

    /**
     * Creates the new reservation header as a copy of the source return header named by the given
     * line's VHIDX, then attaches the bucket's print settings. Returns null when the source header
     * is missing or the second query fails.
     */
    private ReservationDetail addRetTransHeader(Long resvType, String docNum, TransactionDetail transactionDetail) {
        ReservationDetail resvDetail = null;
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT VHIDX, TR_TYPE, WIDX, SREPIDX, DOCKET_NUMBER, MEMBER_GENERATEDIDX, REF1, REF2, REF3, STAFF_SALE_FLAG, TILL_NUMBER, TRAND, TRANS_NUMBER, \"ACTIVE\", COMPLETE, COUNTRY_CODE, TRANSMEMIDX, TRANSSREPIDX, SALE_DATE, TILL_BALANCE_TYPE FROM RET_TRANH WHERE VHIDX = ?", String.valueOf(transactionDetail.getVhidx()))) {
            if (sql.next()) {
                // The fresh header id comes from the XRET_TRANH sequence, and the source header is
                // left untouched.
                long newVhidx = sParams.nextVal("XRET_TRANH");
                try (PreparedStatement prepStmt = sParams.conn.prepareStatement(
                        "INSERT INTO RET_TRANH ( VHIDX, TR_TYPE, WIDX, SREPIDX, DOCKET_NUMBER, MEMBER_GENERATEDIDX, REF1, REF2, REF3, STAFF_SALE_FLAG, TILL_NUMBER," +
                                " TRAND, TRANS_NUMBER, \"ACTIVE\", COMPLETE, COUNTRY_CODE, TRANSMEMIDX, TRANSSREPIDX, SALE_DATE, TILL_BALANCE_TYPE," +
                                " SELFFIT, RESRVETYPEIDX, RESERVE_NOTES) VALUES " +
                                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                                " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                                " ?, ?, ?)"))
                {
                    prepStmt.setLong(1, newVhidx);
                    // Marks the copy as a reservation and places it in the current store instead
                    // of copying WIDX from the source.
                    prepStmt.setInt(2, FrReservations.RESERVATION_TYPE);
                    prepStmt.setLong(3, sParams.getStoreIdx());
                    prepStmt.setLong(4, sql.getLong("SREPIDX"));
                    prepStmt.setString(5, docNum);
                    prepStmt.setLong(6, sql.getLong("MEMBER_GENERATEDIDX"));

                    prepStmt.setString(7, sql.getString("REF1"));
                    prepStmt.setString(8, sql.getString("REF2"));
                    prepStmt.setString(9, sql.getString("REF3"));
                    prepStmt.setInt(10, sql.getInt("STAFF_SALE_FLAG"));
                    prepStmt.setString(11, sql.getString("TILL_NUMBER"));
                    // TRAND is stamped with the current time, while SALE_DATE below keeps the
                    // source value.
                    prepStmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));

                    // Both the docket number and the transaction number are set to the newly
                    // issued docket.
                    prepStmt.setString(13, docNum);
                    // The header is active but not yet complete; updateRetTransHeader sets
                    // COMPLETE to 1 after the lines are copied.
                    prepStmt.setInt(14, 1);
                    prepStmt.setInt(15, 0);
                    prepStmt.setString(16, sql.getString("COUNTRY_CODE"));
                    prepStmt.setLong(17, sql.getLong("TRANSMEMIDX"));
                    prepStmt.setLong(18, sql.getLong("TRANSSREPIDX"));

                    prepStmt.setTimestamp(19, sql.getTimestamp("SALE_DATE"));
                    prepStmt.setInt(20, sql.getInt("TILL_BALANCE_TYPE"));
                    prepStmt.setInt(21, 0);
                    prepStmt.setLong(22, resvType);
                    // Notes stay null here and are written later by updateRetTransHeader from the
                    // ReservationDetail.
                    prepStmt.setString(23, null);
                    prepStmt.executeUpdate();

                    resvDetail = new ReservationDetail(newVhidx);
                    resvDetail.setResvtypeidx(resvType);
                    // The notes refer to the source docket, which is read from the source row that
                    // is still open.
                    resvDetail.setResvnotes(String.format(retReasonTemplate, sParams.getStore().getStoreNo(), sql.getString("DOCKET_NUMBER")));
                } catch (SQLException e) {
                    return resvDetail;
                }
            }
        } catch (SQLException e) {
            return resvDetail;
        }
        // No source header was found, so there is nothing to reserve
        if (resvDetail == null) {
            return null;
        }
        // Print settings come from the active bucket for this type. With no bucket row they are
        // left unset, but a query failure returns null even though the header row is already
        // inserted.
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT DCKTPRNT, LBLPRNT, LBLCODE FROM RESVBUCKET WHERE RESVTYPE = ? AND ACTIVE = 1;", resvType)) {
            if (sql.next()) {
                resvDetail.setDcktpnt(sql.getInt("DCKTPRNT"));
                resvDetail.setLblprnt(sql.getInt("LBLPRNT"));
                resvDetail.setLblcode(sql.getString("LBLCODE"));
            }
        } catch (SQLException e) {
            return null;
        }
        return resvDetail;
    }

    /**
     * Copies into the new header each active source line whose return reason maps to this
     * reservation type; the WHERE filter on rr.RESVTYPE drops every other line. Returns the same
     * detail, or null if any query or insert fails, in which case lines already inserted remain.
     */
    private ReservationDetail addRetTransDetail(ReservationDetail resvDetail, TransactionDetail transactionDetail) {
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT rt.VSHIDX, rt.VHIDX, rt.GROSS, rt.LINE_CODE, rt.LINE_TYPE, rt.NET, rt.PRICE, rt.SEQUENCE_NUMBER, rt.SKUIDX, rt.STKFLAG, rt.TAXPER, rt.ACTIVE, rt.QTY, " +
                        "rt.ORIG_PRICE, rt.POS_MKDMSGIDX, rt.EXT_TAXRATE, rt.TAKEN, rt.PACKED, rt.OLD_HELD_VALUE, rt.TAX_DONOTREFRESH_FLAG, rt.GVGATE_ISDIGITAL, rt.SREPIDX, rr.RESVTYPE, r.NAME " +
                        "FROM RET_TRAND rt LEFT JOIN RESV_RETURN rr ON rt.RET_REASIDX = rr.RET_REASON AND rr.ACTIVE = 1 " +
                        "LEFT JOIN REFCODE r ON r.RCIDX = rt.RET_REASIDX AND r.ACTIVE = 1 " +
                        "WHERE rt.VHIDX = ? AND rt.ACTIVE = 1 AND rr.RESVTYPE = ?",
                        String.valueOf(transactionDetail.getVhidx()), Long.valueOf(resvDetail.getResvtypeidx()))) {
            while (sql.next()) {
                // Copy each returned line into the reservation with gross, net and quantity negated
                try (PreparedStatement prepStmt = sParams.conn.prepareStatement("INSERT INTO RET_TRAND (VSHIDX, VHIDX, GROSS, LINE_CODE, LINE_TYPE, NET, PRICE, SEQUENCE_NUMBER, SKUIDX, STKFLAG, TAXPER, ACTIVE, QTY," +
                        " ORIG_PRICE, POS_MKDMSGIDX, EXT_TAXRATE, TAKEN, PACKED, OLD_HELD_VALUE, TAX_DONOTREFRESH_FLAG, GVGATE_ISDIGITAL, SREPIDX) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                        " ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    // Each copied line gets its own id from XRET_TRAND and points at the new
                    // header.
                    prepStmt.setLong(1, sParams.nextVal("XRET_TRAND"));
                    prepStmt.setLong(2, resvDetail.getVhidx());
                    // For example, a source line with QTY 2 and GROSS 39.98 becomes QTY -2 and
                    // GROSS -39.98, while PRICE and ORIG_PRICE keep their sign.
                    prepStmt.setDouble(3, sql.getDouble("GROSS") * -1);
                    prepStmt.setString(4, sql.getString("LINE_CODE"));
                    prepStmt.setLong(5, sql.getLong("LINE_TYPE"));
                    prepStmt.setDouble(6, sql.getDouble("NET") * -1);
                    prepStmt.setDouble(7, sql.getDouble("PRICE"));
                    prepStmt.setLong(8, sql.getLong("SEQUENCE_NUMBER"));
                    prepStmt.setString(9, sql.getString("SKUIDX"));
                    prepStmt.setString(10, sql.getString("STKFLAG"));
                    prepStmt.setDouble(11,sql.getDouble("TAXPER"));
                    prepStmt.setInt(12,1);
                    prepStmt.setDouble(13, sql.getDouble("QTY") * -1);
                    prepStmt.setDouble(14, sql.getDouble("ORIG_PRICE"));
                    prepStmt.setLong(15, sql.getLong("POS_MKDMSGIDX"));
                    prepStmt.setDouble(16, sql.getDouble("EXT_TAXRATE"));
                    prepStmt.setInt(17, sql.getInt("TAKEN"));
                    prepStmt.setDouble(18, sql.getDouble("PACKED"));
                    prepStmt.setDouble(19, sql.getDouble("OLD_HELD_VALUE"));
                    prepStmt.setInt(20, sql.getInt("TAX_DONOTREFRESH_FLAG"));
                    prepStmt.setInt(21, sql.getInt("GVGATE_ISDIGITAL"));
                    prepStmt.setLong(22, sql.getLong("SREPIDX"));
                    prepStmt.executeUpdate();
                }
            }
        } catch (SQLException ignored) { return null; }
        return resvDetail;
    }

    /**
     * Completes the reservation header and writes its type and notes. Failures are ignored, which
     * leaves the header with COMPLETE 0 and null notes.
     */
    private void updateRetTransHeader(ReservationDetail resvDetail) {
        try (PreparedStatement prepStmt = sParams.conn.prepareStatement("UPDATE RET_TRANH SET COMPLETE = 1, RESRVETYPEIDX = ?, RESERVE_NOTES = ? WHERE VHIDX = ?")) {
            prepStmt.setLong(1, resvDetail.getResvtypeidx());
            prepStmt.setString(2, resvDetail.getResvnotes());
            prepStmt.setLong(3, resvDetail.getVhidx());
            prepStmt.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * Does nothing, because addRetTransHeader copies the header from RET_TRANH instead of taking
     * it from here.
     */
    @Override
    public void setTranH(ResvTranHeader tranh) {}

    /**
     * Groups the lines by reservation type and creates one reservation per type. Lines whose
     * return reason index is 0 or less, or is absent from the mapping, are not reserved. Since the
     * groups sit in a HashMap, the order in which types are processed is not defined.
     */
    @Override
    public void executeReservation(List<ResvTranDetail> retrDetails) {
        Map<Long, List<TransactionDetail>> resvTypeGroups = new HashMap<>();

        for(TransactionDetail transactionDetail: retrDetails){
            if(transactionDetail.getRetReasidx() > 0) {
                Long resvType = retReasonResrv.get(transactionDetail.getRetReasidx());
                if(resvType != null){
                    resvTypeGroups.computeIfAbsent(resvType, k -> new ArrayList<>())
                            .add(transactionDetail);
                }
            }
        }

        if (!resvTypeGroups.isEmpty()) {

            for(Map.Entry<Long, List<TransactionDetail>> entry: resvTypeGroups.entrySet()){

                Long resvType = entry.getKey();

                List<TransactionDetail> detailsList = entry.getValue();
                try{
                    // Each reservation type uses its own docket number, taken before its header is
                    // inserted.
                    String docNum = PosUtils.padZeroes(sParams.getNextDocketNum("PosFrame.setDocketnum, Screen "
                            + PosMenuController.getScreenName(11)), 8);
                    // The shared save flag is raised while this type's rows are written and
                    // cleared after finalizeReservation.
                    SP.sParams.bDoingNewSave = true;
                    // Only the first line of the group supplies the source header id;
                    // addRetTransDetail then selects every matching line of that source
                    // transaction itself.
                    ReservationDetail resvDetail = addRetTransHeader(resvType, docNum, detailsList.get(0));
                    if(resvDetail != null){

                        resvDetail = addRetTransDetail(resvDetail, detailsList.get(0));
                    }
                    // A failed copy leaves the new header incomplete and goes on with the next type.
                    if(resvDetail != null){
                        updateRetTransHeader(resvDetail);
                        // finalizeReservation receives the new reservation header id, not the
                        // source one.
                        finalizeReservation(resvDetail.getVhidx());
                    }
                    SP.sParams.bDoingNewSave = false;
                }catch(SQLException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
