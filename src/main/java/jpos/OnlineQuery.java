package jpos;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The reply of one head-office query.
 */
public class OnlineQuery {
	private final String name;
	private final String reply;
	private final String error;

	OnlineQuery(String name, String reply, String error) {
		this.name = name;
		this.reply = reply;
		this.error = error;
	}

	/** The reply's root element, or null when head office gave no answer (the failure is logged). */
	public Element getXML() {
		return getXML(true);
	}

	/** As getXML(), logging a failure only when logErrors is true. */
	public Element getXML(boolean logErrors) {
		try {
			if (reply != null && !reply.isEmpty()) {
				return new SAXBuilder().build(new StringReader(reply)).detachRootElement();
			}
			if (logErrors && error != null) {
				PosUtils.logError("Online query " + name + ": " + error);
			}
		} catch (Exception e) {
			if (logErrors) {
				PosUtils.logError(e);
			}
		}
		return null;
	}
}
