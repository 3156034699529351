/*
 * Base for reservations created automatically from a sale. A subclass receives the source header
 * through setTranH and writes the reservation in executeReservation. It then calls
 * finalizeReservation, which passes the new header id to yTabInsert and runs the print step.
 * Printing reads the reservation bucket set up for the header's reservation type and, by its
 * flags, prints a receipt, writes a label file, both or neither.
 */
package jpos.reservation.auto;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import jpos.FrSales;
import jpos.StoreParams;
import jpos.labelprinting.ReservationLabel;
import jpos.reservation.model.ResvTranDetail;
import jpos.reservation.model.ResvTranHeader;

public abstract class AutoReservation {

    /**
     * Shared with subclasses for the connection and store data; it is read from the given FrSales,
     * so that object's sParams must already be set.
     */
    StoreParams sParams;
    private FrSales frSales;

    public AutoReservation(FrSales frSales) {
        this.frSales = frSales;
        this.sParams = frSales.sParams;
    }

    public abstract void executeReservation(List<ResvTranDetail> retrDetails);

    public abstract void setTranH(ResvTranHeader tranh);

    private void printReservation(long vhidx) {
        String sql = "SELECT r.DCKTPRNT, r.LBLPRNT, r.LBLCODE FROM RESVBUCKET r "
                + "JOIN RET_TRANH rt ON rt.RESRVETYPEIDX = r.RESVTYPE WHERE rt.VHIDX = ? AND r.ACTIVE = 1 AND rt.ACTIVE = 1";

        try (PreparedStatement ps = sParams.conn.prepareStatement(sql)) {
            ps.setLong(1, vhidx);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is used; with no active bucket for the type, nothing
                // is printed.
                if (rs.next()) {
                    if (rs.getInt("DCKTPRNT") == 1) {
                        frSales.printReceipt(false, vhidx);
                    }
                    if (rs.getInt("LBLPRNT") == 1) {
                        String lblCode = rs.getString("LBLCODE");

                        ReservationLabel rsvLabel = new ReservationLabel(sParams.conn, sParams.getStore().getStoreNo(),
                                lblCode, vhidx);
                        rsvLabel.writeLabelToFile();
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error retrieving print configurations", e);
        }
    }

    /**
     * Expects the RET_TRANH row for vhidx to exist already, since the print query joins through
     * it.
     */
    public void finalizeReservation(long vhidx) {
        sParams.yTabInsert("RET_TRANH", "VHIDX", "" + vhidx);
        printReservation(vhidx);
    }
}
