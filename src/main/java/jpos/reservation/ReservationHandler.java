/*
 * Holds the reservation details chosen for the current transaction (type index, note and two
 * auto-grant print flags) and looks up reservation-type settings through the caller's Connection.
 * checkReservationTypeEnabled probes REFCODE, while getLblCode, allowDocketPrint and
 * allowLabelPrint each run the same RESVBUCKET lookup keyed by reservation type and read one
 * column from the first row. SQL errors never reach the caller; each method falls back to a
 * default instead.
 */
package jpos.reservation;

import java.sql.Connection;
import java.sql.SQLException;

import jpos.SqlQuery;

public class ReservationHandler {
	/**
	 * Supplied by the caller and shared by every query in this class.
	 */
	private Connection conn;
	private String reservationTypeIdx;
	private String reservationNote;
	private boolean autoGrantedPirntDocket = false;
	private boolean autoGrantedPirntLabel = false;
	
	/**
	 * Column names read from the RESVBUCKET row; they must match the select list of the lookup
	 * queries.
	 */
	private static final String LABEL_CODE = "LBLCODE";
	private static final String DOCKET_PRINT = "DCKTPRNT";
	private static final String LABEL_PRINT = "LBLPRNT";
	
	public ReservationHandler(Connection conn) {
		super();
		this.conn = conn;
	}

	/**
	 * Returns true as soon as one active row exists in the group; an empty result or a printed
	 * SQLException both give false.
	 */
	public boolean checkReservationTypeEnabled() {
		String query = "SELECT RCIDX, NAME FROM REFCODE WHERE RGIDX = " + String.valueOf(466) +" AND ACTIVE = 1";
		try (SqlQuery sql = new SqlQuery(conn, query)) {
			if (sql.next()) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null both when no active bucket row exists for resIdx and when the query throws.
	 */
	public String getLblCode(String resIdx) {
		String code = null;
		String query = "SELECT DCKTPRNT, LBLPRNT, LBLCODE FROM RESVBUCKET WHERE RESVTYPE = ? AND ACTIVE = 1;";
		try (SqlQuery sql = new SqlQuery(conn, query, resIdx)) {
			if (sql.next()) {
				code = sql.getString(LABEL_CODE);
			}
		} catch (SQLException e) {
		}
		return code;
	}
	
	/**
	 * Defaults differ by case: no row gives true, but an SQLException leaves the initial false.
	 */
	public boolean allowDocketPrint(String resIdx) {
		boolean result = false;
		String query = "SELECT DCKTPRNT, LBLPRNT, LBLCODE FROM RESVBUCKET WHERE RESVTYPE = ? AND ACTIVE = 1;";
		try (SqlQuery sql = new SqlQuery(conn, query, resIdx)) {
			if (sql.next()) {
				// Only a stored value of exactly 1 grants printing; 0 or any other number denies.
				result = sql.getInt(DOCKET_PRINT) == 1;
			}else{
				//Should always auto. If no code / not active
				result = true;
			}
		} catch (SQLException e) {
		}
		return result;
	}
	
	/**
	 * Unlike allowDocketPrint, a missing bucket row denies label printing.
	 */
	public boolean allowLabelPrint(String resIdx) {
		boolean result = false;
		String query = "SELECT DCKTPRNT, LBLPRNT, LBLCODE FROM RESVBUCKET WHERE RESVTYPE = ? AND ACTIVE = 1;";
		try (SqlQuery sql = new SqlQuery(conn, query, resIdx)) {
			if (sql.next()) {
				result = sql.getInt(LABEL_PRINT) == 1;
			}
		} catch (SQLException e) {
		}
		return result;
	}

	public String getReservationTypeIdx() {
		return reservationTypeIdx;
	}

	public void setReservationTypeIdx(String reservationTypeIdx) {
		this.reservationTypeIdx = reservationTypeIdx;
	}

	public String getReservationNote() {
		return reservationNote;
	}

	public void setReservationNote(String reservationNote) {
		this.reservationNote = reservationNote;
	}

	public boolean isAutoGrantedPirntDocket() {
		return autoGrantedPirntDocket;
	}

	public void setAutoGrantedPirntDocket(boolean autoGrantedPirntDocket) {
		this.autoGrantedPirntDocket = autoGrantedPirntDocket;
	}

	public boolean isAutoGrantedPirntLabel() {
		return autoGrantedPirntLabel;
	}

	public void setAutoGrantedPirntLabel(boolean autoGrantedPirntLabel) {
		this.autoGrantedPirntLabel = autoGrantedPirntLabel;
	}

	/**
	 * The two auto-grant flags are left as they are, and the note becomes an empty string rather
	 * than null.
	 */
	public void resetReservationDetails() {
		reservationTypeIdx = null;
		reservationNote = "";		
	}	
}
