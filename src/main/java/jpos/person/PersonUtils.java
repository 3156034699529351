package jpos.person;

import org.jdom.Element;

/**
 * Reads <person> elements (XMLLocal, head-office "person"/"people"):
 * attributes peridx, firstname, surname, custidx; children <phone type="MAIN" phonetyidx="154">number</phone> and <note>.
 */
public class PersonUtils {

	public enum PhoneType {
		MAIN(154);

		private final long phonetyidx;

		PhoneType(long phonetyidx) {
			this.phonetyidx = phonetyidx;
		}

		/** PHONENUM.PHONETYIDX of this type. */
		public long getPhonetyidx() {
			return phonetyidx;
		}

		public static PhoneType byIdx(long phonetyidx) {
			for (PhoneType t : values())
				if (t.phonetyidx == phonetyidx)
					return t;
			return null;
		}
	}

	/** "firstname surname", "" when there is no person. */
	public static String getPerName(Element person) {
		if (person == null)
			return "";
		String first = person.getAttributeValue("firstname", "").trim();
		String last = person.getAttributeValue("surname", "").trim();
		return (first + " " + last).trim();
	}

	/** The number of the person's phone of this type, "" when none. */
	public static String getPhoneNum(Element person, PhoneType type) {
		if (person == null)
			return "";
		for (Object o : person.getChildren("phone")) {
			Element phone = (Element) o;
			if (type.name().equals(phone.getAttributeValue("type")))
				return phone.getTextTrim();
		}
		return "";
	}

	public static Element phoneElement(PhoneType type, String number) {
		Element phone = new Element("phone");
		phone.setAttribute("type", type.name());
		phone.setAttribute("phonetyidx", String.valueOf(type.getPhonetyidx()));
		phone.setText(number == null ? "" : number);
		return phone;
	}
}
