/*
 * Holds the state of one automatically created reservation as it passes through
 * ReAssignReservation: the new RET_TRANH id, its reservation type and note, and the docket and
 * label print settings read from RESVBUCKET.
 */
package jpos.reservation.auto;

public class ReservationDetail {

    private long vhidx;
    private long resvtypeidx;
    private String resvnotes;
    /**
     * Copied from DCKTPRNT and LBLPRNT; the base class print step treats a value of 1 as on.
     */
    private int dcktpnt;
    private int lblprnt;
    private String lblcode;


    /**
     * Only the header id is set here; the type and both print flags stay 0, and the notes and
     * label code stay null, until their setters run.
     */
    public ReservationDetail(long newVhidx) {
        this.vhidx = newVhidx;
    }

    public long getVhidx() {
        return vhidx;
    }

    public void setVhidx(long vhidx) {
        this.vhidx = vhidx;
    }

    public long getResvtypeidx() {
        return resvtypeidx;
    }

    public void setResvtypeidx(long resvtypeidx) {
        this.resvtypeidx = resvtypeidx;
    }

    public String getResvnotes() {
        return resvnotes;
    }

    public void setResvnotes(String resvnotes) {
        this.resvnotes = resvnotes;
    }

    public int getDcktpnt() {
        return dcktpnt;
    }

    public void setDcktpnt(int dcktpnt) {
        this.dcktpnt = dcktpnt;
    }

    public int getLblprnt() {
        return lblprnt;
    }

    public void setLblprnt(int lblprnt) {
        this.lblprnt = lblprnt;
    }

    public String getLblcode() {
        return lblcode;
    }

    public void setLblcode(String lblcode) {
        this.lblcode = lblcode;
    }
}
