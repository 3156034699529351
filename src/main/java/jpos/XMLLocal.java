package jpos;

import java.sql.Connection;

import jpos.person.PersonUtils;

import org.jdom.Element;

/**
 * Builds XML elements from rows of the local database.
 */
public class XMLLocal {

	/**
	 * ("person", peridx) -> <person peridx firstname surname custidx> with one <phone type=".." phonetyidx="..">number</phone>
	 * per phone type and the person's <note> children. An unknown peridx gives an empty <person/>.
	 */
	public static Element getElement(Connection conn, String name, String idx) throws Exception {
		if (!"person".equals(name))
			throw new IllegalArgumentException("XMLLocal: no element " + name);
		long peridx = Long.parseLong(idx.trim());
		Element person = new Element("person");
		try (SqlQuery sql = new SqlQuery(conn, "SELECT PERIDX, FIRSTNAME, SURNAME, CUSTIDX FROM PERSON WHERE PERIDX = ?", peridx)) {
			if (!sql.next())
				return person;
			person.setAttribute("peridx", sql.getString(1));
			person.setAttribute("firstname", StringUtils.nullToEmpty(sql.getString(2)));
			person.setAttribute("surname", StringUtils.nullToEmpty(sql.getString(3)));
			person.setAttribute("custidx", StringUtils.nullToEmpty(sql.getString(4)));
		}
		try (SqlQuery sql = new SqlQuery(conn, "SELECT PHONETYIDX, MAX(PHONENUM) FROM PHONENUM WHERE PERIDX = ? AND \"ACTIVE\" = 1 "
				+ "GROUP BY PHONETYIDX", peridx)) {
			while (sql.next()) {
				PersonUtils.PhoneType type = PersonUtils.PhoneType.byIdx(sql.getLong(1));
				if (type != null)
					person.addContent(PersonUtils.phoneElement(type, sql.getString(2)));
			}
		}
		for (Element note : Note.getNotes(peridx, "PERSON", conn))
			person.addContent(note);
		return person;
	}
}
