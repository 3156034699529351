package jpos.labelprinting;

/**
 * Fills a label template: each {NAME} token is replaced by its value (null gives "").
 * processConditions() then drops the tokens no value was given for, so no "{...}" reaches the printer.
 */
public class TemplateParser {

	private static final String TOKEN = "\\{[A-Za-z0-9_]+\\}";
	private String text;

	public TemplateParser(String template) {
		if (template == null)
			throw new IllegalArgumentException("No label template");
		this.text = template;
	}

	public void replaceToken(String name, String value) {
		text = text.replace("{" + name + "}", value == null ? "" : value);
	}

	public void processConditions() {
		text = text.replaceAll(TOKEN, "");
	}

	@Override
	public String toString() {
		return text;
	}
}
