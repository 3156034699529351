// Head-office stand-in: the customer queries of the reservations screen ("person", "people"), answered from
// PERSON / PHONENUM / NOTES of the shared database.
package headoffice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.jdom.Element;

public class ReservationQueries {
	/** PHONENUM.PHONETYIDX of the main phone; jpos.person.PersonUtils reads it as type "MAIN". */
	static final long MAIN_PHONE = 154;

	static void register(Map<String, Query> m) {
		m.put("person", ReservationQueries::person);
		m.put("people", ReservationQueries::people);
	}

	/** params = peridx; reply <person peridx firstname surname custidx> with <phone> and <note> children, null when unknown. */
	static Element person(Connection conn, String params) throws Exception {
		long peridx;
		try {
			peridx = Long.parseLong(params.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return load(conn, peridx);
	}

	/** params = ",12,34,"; reply <people> with one <person> per known peridx. */
	static Element people(Connection conn, String params) throws Exception {
		Element root = new Element("people");
		for (String s : params.split(",")) {
			if (s.trim().isEmpty())
				continue;
			try {
				Element p = load(conn, Long.parseLong(s.trim()));
				if (p != null)
					root.addContent(p);
			} catch (NumberFormatException e) {
				// not a person idx: skipped
			}
		}
		return root;
	}

	static Element load(Connection conn, long peridx) throws Exception {
		Element person = new Element("person");
		try (PreparedStatement ps = conn.prepareStatement("SELECT PERIDX, FIRSTNAME, SURNAME, CUSTIDX FROM PERSON WHERE PERIDX = ?")) {
			ps.setLong(1, peridx);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				person.setAttribute("peridx", rs.getString(1));
				person.setAttribute("firstname", Query.nz(rs.getString(2)));
				person.setAttribute("surname", Query.nz(rs.getString(3)));
				person.setAttribute("custidx", Query.nz(rs.getString(4)));
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(PHONENUM) FROM PHONENUM WHERE PERIDX = ? AND PHONETYIDX = ? AND \"ACTIVE\" = 1")) {
			ps.setLong(1, peridx);
			ps.setLong(2, MAIN_PHONE);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getString(1) != null) {
					Element phone = new Element("phone");
					phone.setAttribute("type", "MAIN");
					phone.setAttribute("phonetyidx", String.valueOf(MAIN_PHONE));
					phone.setText(rs.getString(1));
					person.addContent(phone);
				}
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT NOTEIDX, NOTE_TEXT FROM NOTES WHERE TABLE_NAME = 'PERSON' AND KEY_IDX = ? ORDER BY NOTEIDX")) {
			ps.setLong(1, peridx);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Element note = new Element("note");
					note.setAttribute("noteidx", rs.getString(1));
					note.setText(Query.nz(rs.getString(2)));
					person.addContent(note);
				}
			}
		}
		return person;
	}
}
