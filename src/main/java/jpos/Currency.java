/*
 * Formats and parses store money amounts. The constructor sets up one shared symbol set using "$"
 * and two formats: one with the currency sign and one plain. formatDetail rounds to 2 places
 * before formatting. parseDetail first tries the format with the sign and falls back to the plain
 * number format.
 */
package jpos;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;

/** The store currency: detail amounts shown with the symbol and 2 decimals, e.g. $1,234.50. */
public class Currency {

	private final DecimalFormatSymbols symbols;
	private final DecimalFormat detailFormat;
	private final DecimalFormat numberFormat;

	public Currency() {
		symbols = new DecimalFormatSymbols();
		symbols.setCurrencySymbol("$");
		detailFormat = new DecimalFormat("\u00a4#,##0.00;-\u00a4#,##0.00", symbols);
		numberFormat = new DecimalFormat("#,##0.00", symbols);
	}

	public String formatDetail(double d) {
		return detailFormat.format(PosUtils.scale(d, 2));
	}

	public DecimalFormatSymbols getDetailDecimalFormatSymbols() {
		return symbols;
	}

	/** Parses an amount with or without the currency symbol. */
	public Number parseDetail(String text) throws ParseException {
		String t = text == null ? "" : text.trim();
		ParsePosition pos = new ParsePosition(0);
		// With a ParsePosition, parse returns null instead of throwing, so "12.50" falls through
		// to the plain format while "$12.50" returns 12.5; the fallback throws ParseException for
		// unparseable text.
		Number n = detailFormat.parse(t, pos);
		if (n != null)
			return n;
		return numberFormat.parse(t.replace(symbols.getCurrencySymbol(), ""));
	}
}
