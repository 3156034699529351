/*
 * Creates a new reservation when a sale is reassigned. The constructor loads which reservation
 * type each reassign reason maps to, and setTranH supplies the source header. If the reason has a
 * type, executeReservation takes a new docket number and inserts a RET_TRANH header with COMPLETE
 * = 0. It then inserts one RET_TRAND row per given line, sets COMPLETE to 1 and hands the header
 * id to the base class finalize and print step. A ReservationDetail carries the new id and bucket
 * settings between these steps, and SQL errors here are caught and printed or ignored rather than
 * thrown.
 */
package jpos.reservation.auto;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.FrReservations;
import jpos.FrSales;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.reservation.model.ResvTranDetail;
import jpos.reservation.model.ResvTranHeader;

public class ReAssignReservation extends AutoReservation {

    /**
     * Maps a reassign reason index to the reservation type to create; filled once in the
     * constructor.
     */
    private Map<Integer, Long> reAssignResrv;
    /**
     * The key looked up in reAssignResrv; it can be changed through setReasonIdx after
     * construction.
     */
    private int reasonIdx;

    /**
     * Source header whose salesperson, member, refs, country, sale date and till balance type are
     * copied into the new header; setTranH must run before executeReservation, because
     * addRetTransHeader reads it without a check.
     */
    private ResvTranHeader retTranH;

    /**
     * Filled with the store number, then the source docket number: for example, store 12 and
     * docket 00000456 give D1200000456 - (Auto Reserved due to Re-assignment).
     */
    private static final String reassignReasonTemplate = "D%s%s - (Auto Reserved due to Re-assignment)";

    public ReAssignReservation(FrSales frSale, int reasonIdx) {
        super(frSale);
        this.reasonIdx = reasonIdx;
        reAssignResrv = getReAssignMapping();
    }

    /**
     * Only rows active in both RESV_REASSIGNMENT and REFCODE count. If two rows share a reason,
     * the later row read replaces the earlier one. On a query error the stack trace is printed and
     * whatever was read so far is returned, which may be empty.
     */
    private Map<Integer, Long> getReAssignMapping() {
        reAssignResrv = new HashMap<>();
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT RESVTYPE, REASSIGN_REASON FROM RESV_REASSIGNMENT rr "
                        + "JOIN REFCODE r ON rr.RESVTYPE = r.RCIDX WHERE r.ACTIVE = 1 AND rr.ACTIVE = 1")) {
            while (sql.next()) {
                reAssignResrv.put(sql.getInt("REASSIGN_REASON"),
                        sql.getLong("RESVTYPE"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reAssignResrv;
    }

    @Override
    public void executeReservation(List<ResvTranDetail> retrDetails) {
        // A reason with no mapped type does nothing: no docket number is taken and no rows are
        // written.
        Long resvType = reAssignResrv.get(reasonIdx);
        if (resvType != null) {
            try {
                String docNum = PosUtils
                        .padZeroes(sParams.getNextDocketNum("PosFrame.setDocketnum, Screen "
                                + PosMenuController.getScreenName(11)), 8);
                // The flag is raised for the header and detail inserts and lowered again on both
                // the success path and the failed-header path.
                SP.sParams.bDoingNewSave = true;
                ReservationDetail resvDetail = addRetTransHeader(resvType, docNum);
                // Null means the header insert or the bucket lookup failed, and no lines are
                // written; in the lookup case the header row already exists.
                if (resvDetail != null) {
                    for (ResvTranDetail transactionDetail : retrDetails) {
                        resvDetail = addRetTransDetail(resvDetail, transactionDetail);
                    }
                    SP.sParams.bDoingNewSave = false;
                    // COMPLETE changes from 0 to 1 only after every line insert has been
                    // attempted, whether or not each one succeeded.
                    updateRetTransHeader(resvDetail);
                    super.finalizeReservation(resvDetail.getVhidx());
                } else {
                    SP.sParams.bDoingNewSave = false;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private ReservationDetail addRetTransHeader(Long resvType, String docNum) {
        ReservationDetail resvDetail = null;
        String insertSql = "INSERT INTO RET_TRANH ( VHIDX, TR_TYPE, WIDX, SREPIDX, DOCKET_NUMBER, MEMBER_GENERATEDIDX, REF1, REF2, REF3, "
                + "STAFF_SALE_FLAG, TILL_NUMBER, TRAND, TRANS_NUMBER, \"ACTIVE\", COMPLETE, COUNTRY_CODE, TRANSMEMIDX, TRANSSREPIDX, SALE_DATE, "
                + "TILL_BALANCE_TYPE, SELFFIT, RESRVETYPEIDX, RESERVE_NOTES) VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement prepStmt = sParams.conn.prepareStatement(insertSql)) {
            // The new id comes from the XRET_TRANH sequence; it is the header key, and through
            // ReservationDetail it also keys the detail rows and printing.
            long newVhidx = sParams.nextVal("XRET_TRANH");
            String reservNote = String.format(reassignReasonTemplate,
                    sParams.getStore().getStoreNo(), retTranH.getDocketNumber());

            prepStmt.setLong(1, newVhidx);
            // TR_TYPE marks the row as a reservation, and TRANS_NUMBER (column 13) reuses the new
            // docket number.
            prepStmt.setInt(2, FrReservations.RESERVATION_TYPE);
            prepStmt.setLong(3, sParams.getStoreIdx());
            prepStmt.setLong(4, retTranH.getSrepidx());
            prepStmt.setString(5, docNum);
            prepStmt.setLong(6, retTranH.getMemberGeneratedidx());
            // Empty refs and an empty country code are stored as NULL rather than as empty
            // strings.
            prepStmt.setString(7, retTranH.getRef1().isEmpty() ? null : retTranH.getRef1());
            prepStmt.setString(8, retTranH.getRef2().isEmpty() ? null : retTranH.getRef2());
            prepStmt.setString(9, retTranH.getRef3().isEmpty() ? null : retTranH.getRef3());
            prepStmt.setInt(10, 0);
            prepStmt.setString(11, sParams.tillnum);
            // TRAND is the current time, while SALE_DATE keeps the source header's sale date.
            prepStmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
            prepStmt.setString(13, docNum);
            prepStmt.setInt(14, 1);
            // COMPLETE starts at 0 and is set to 1 by updateRetTransHeader once the lines are in.
            prepStmt.setInt(15, 0);
            prepStmt.setString(16,
                    retTranH.getCountryCode().isEmpty() ? null : retTranH.getCountryCode());
            prepStmt.setLong(17, retTranH.getTransmemidx());
            prepStmt.setLong(18, retTranH.getTranssrepidx());
            prepStmt.setTimestamp(19, retTranH.getSaleDate());
            prepStmt.setInt(20, retTranH.getTillBalanceType());
            prepStmt.setInt(21, 0);
            prepStmt.setLong(22, resvType);
            prepStmt.setString(23, reservNote);

            prepStmt.executeUpdate();

            resvDetail = new ReservationDetail(newVhidx);
            resvDetail.setResvtypeidx(resvType);
            resvDetail.setResvnotes(reservNote);

        } catch (SQLException e) {
            // resvDetail is still null here, so the caller treats the header as failed and writes
            // nothing further.
            return resvDetail;
        }

        // Copies the bucket's docket flag, label flag and label code for this type; with no active
        // bucket row they keep their defaults of 0 and null.
        try (SqlQuery sqlConf = new SqlQuery(sParams.conn,
                "SELECT DCKTPRNT, LBLPRNT, LBLCODE FROM RESVBUCKET WHERE RESVTYPE = ? AND ACTIVE = 1;",
                resvType)) {
            if (sqlConf.next()) {
                resvDetail.setDcktpnt(sqlConf.getInt("DCKTPRNT"));
                resvDetail.setLblprnt(sqlConf.getInt("LBLPRNT"));
                resvDetail.setLblcode(sqlConf.getString("LBLCODE"));
            }
        } catch (SQLException e) {
            // Returns null even though the header row has already been inserted.
            return null;
        }

        return resvDetail;
    }

    /**
     * Inserts one RET_TRAND row under the header's VHIDX and returns the same ReservationDetail
     * unchanged, so the caller's loop keeps the same object.
     */
    private ReservationDetail addRetTransDetail(ReservationDetail resvDetail,
                                                ResvTranDetail transactionDetail) {
        String insertSql = "INSERT INTO RET_TRAND (VSHIDX, VHIDX, GROSS, LINE_CODE, LINE_TYPE, NET, PRICE, "
                + "SEQUENCE_NUMBER, SKUIDX, STKFLAG, TAXPER, ACTIVE, QTY, ORIG_PRICE, POS_MKDMSGIDX, "
                + "EXT_TAXRATE, TAKEN, PACKED, OLD_HELD_VALUE, TAX_DONOTREFRESH_FLAG, GVGATE_ISDIGITAL, SREPIDX) VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement prepStmt = sParams.conn.prepareStatement(insertSql)) {

            // Each line gets its own id from the XRET_TRAND sequence; amounts, quantity, tax,
            // markdown reason and salesperson come from the source line, ORIG_PRICE and
            // EXT_TAXRATE are NULL, and the taken, packed and held-value columns start at 0.
            prepStmt.setLong(1, sParams.nextVal("XRET_TRAND"));
            prepStmt.setLong(2, resvDetail.getVhidx());
            prepStmt.setBigDecimal(3, transactionDetail.getGross());
            prepStmt.setString(4, transactionDetail.getLineCode());
            prepStmt.setLong(5, transactionDetail.getLineType());
            prepStmt.setBigDecimal(6, transactionDetail.getNet());
            prepStmt.setBigDecimal(7, transactionDetail.getPrice());
            prepStmt.setLong(8, transactionDetail.getSequenceNumber());
            prepStmt.setInt(9, transactionDetail.getSkuidx());
            prepStmt.setBigDecimal(10, transactionDetail.getStkflag());
            prepStmt.setBigDecimal(11, transactionDetail.getTaxper());
            prepStmt.setInt(12, 1);
            prepStmt.setBigDecimal(13, transactionDetail.getQty());
            prepStmt.setString(14, null);
            prepStmt.setLong(15, transactionDetail.getMkdwnReasidx());
            prepStmt.setString(16, null);
            prepStmt.setInt(17, 0);
            prepStmt.setLong(18, 0);
            prepStmt.setLong(19, 0);
            prepStmt.setInt(20, 0);
            prepStmt.setInt(21, 0);
            prepStmt.setLong(22, transactionDetail.getSrepidx());

            prepStmt.executeUpdate();

        } catch (Exception e) {
            // a failed detail line is skipped; the remaining lines are still inserted
        }
        return resvDetail;
    }

    /**
     * Errors are ignored, which leaves the header at COMPLETE = 0 while the caller still goes on
     * to finalize and print.
     */
    private void updateRetTransHeader(ReservationDetail resvDetail) {
        String updateSql = "UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = ?";
        try (PreparedStatement prepStmt = sParams.conn.prepareStatement(updateSql)) {
            prepStmt.setLong(1, resvDetail.getVhidx());
            prepStmt.executeUpdate();
        } catch (SQLException e) {
            return;
        }
    }

    /**
     * Changes only which reason executeReservation looks up; the mapping is not reloaded.
     */
    public void setReasonIdx(int reasonIdx) {
        this.reasonIdx = reasonIdx;
    }

    @Override
    public void setTranH(ResvTranHeader tranh) {
        retTranH = tranh;
    }
}
