/*
 * Reads one table row's notes from NOTES in NOTEIDX order, each as a JDOM note element carrying
 * its NOTEIDX and text.
 */
package jpos;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Notes attached to a row of a table (NOTES.TABLE_NAME / KEY_IDX), as <note noteidx="..">text</note> elements.
 */
public class Note {

	public static List<Element> getNotes(long keyIdx, String tableName, Connection conn) throws SQLException {
		List<Element> notes = new ArrayList<>();
		// Try-with-resources closes the query even when a read throws; the SQLException reaches
		// the caller.
		try (SqlQuery sql = new SqlQuery(conn, "SELECT NOTEIDX, NOTE_TEXT FROM NOTES WHERE TABLE_NAME = ? AND KEY_IDX = ? ORDER BY NOTEIDX",
				tableName, keyIdx)) {
			while (sql.next()) {
				Element note = new Element("note");
				note.setAttribute("noteidx", sql.getString(1));
				// A null NOTE_TEXT gives an empty element rather than a missing text.
				note.setText(sql.getString(2) == null ? "" : sql.getString(2));
				notes.add(note);
			}
		}
		return notes;
	}
}
