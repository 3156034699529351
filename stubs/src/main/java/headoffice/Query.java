// Head-office stand-in: one named online query answered from the head-office tables.
package headoffice;

import java.sql.Connection;

import org.jdom.Element;

@FunctionalInterface
public interface Query {
	/** The reply's root element, or null when there is no answer. */
	Element answer(Connection conn, String params) throws Exception;
}
