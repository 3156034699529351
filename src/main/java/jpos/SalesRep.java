package jpos;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The sales person of a transaction. RET_TRANH.SREPIDX holds the person idx; the member is the MEMBER row of
 * that person.
 */
public class SalesRep {
	private long peridx;
	private long memidx;
	private String name = "";

	public SalesRep() {
	}

	public void setSalesRep(long srepidx, StoreParams sParams) {
		load(srepidx, sParams.conn);
	}

	/** Loads the member of person srepidx (name from MEMBER.MEMFULL, else the PERSON row). */
	public void load(long srepidx, Connection conn) {
		peridx = srepidx;
		memidx = 0;
		name = "";
		if (srepidx <= 0)
			return;
		try {
			try (SqlQuery sql = new SqlQuery(conn, "SELECT MEMIDX, MEMFULL FROM MEMBER WHERE PERIDX = ? ORDER BY MEMIDX", srepidx)) {
				if (sql.next()) {
					memidx = sql.getLong(1);
					name = sql.getString(2) == null ? "" : sql.getString(2).trim();
				}
			}
			if (name.isEmpty()) {
				try (SqlQuery sql = new SqlQuery(conn, "SELECT FIRSTNAME, SURNAME FROM PERSON WHERE PERIDX = ?", srepidx)) {
					if (sql.next())
						name = ((sql.getString(1) == null ? "" : sql.getString(1)) + " "
								+ (sql.getString(2) == null ? "" : sql.getString(2))).trim();
				}
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	public long getPeridx() {
		return peridx;
	}

	public long getMemidx() {
		return memidx;
	}

	public String getName() {
		return name;
	}
}
