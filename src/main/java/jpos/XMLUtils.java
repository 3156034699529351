package jpos;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtils {

	/** The attribute as a long; 0 when it is missing or not a number. */
	public static long getLongValue(Element e, String attribute) {
		Attribute a = e == null ? null : e.getAttribute(attribute);
		if (a == null)
			return 0;
		try {
			return a.getLongValue();
		} catch (DataConversionException ex) {
			return 0;
		}
	}

	/** The element as indented XML text; "" for null. */
	public static String toString(Element e) {
		return e == null ? "" : new XMLOutputter(Format.getPrettyFormat()).outputString(e);
	}
}
