/*
 * Unit checks of DecimalField with a grouped, two-decimal format that uses English symbols.
 * setText reformats both strings and numbers, and empty text reads as 0. Letters inserted into the
 * document are dropped, while a sign, digits and a decimal point are kept.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** DecimalField shows values in its format and refuses text that is no number. */
class DecimalFieldTest {
	final DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	@Test
	void formatsTextAndNumbers() {
		DecimalField f = new DecimalField(format, 2);
		f.setText("1234.5");
		// "1234.5" comes back with grouping and padding as "1,234.50".
		assertEquals("1,234.50", f.getText());
		assertEquals(1234.5, f.getDouble(), 1e-9);
		f.setText(3.14159);
		// 3.14159 is rounded to the two decimal places of the pattern.
		assertEquals("3.14", f.getText());
		f.setText("");
		assertEquals("", f.getText());
		assertEquals(0.0, f.getDouble());
	}

	@Test
	void rejectsLettersButTakesSignAndSeparator() throws Exception {
		DecimalField f = new DecimalField(format, 2);
		// These insertions go straight to the document, as typing does, rather than through
		// setText.
		f.getDocument().insertString(0, "abc", null);
		assertEquals("", f.getText());
		f.getDocument().insertString(0, "-", null);
		f.getDocument().insertString(1, "12", null);
		f.getDocument().insertString(3, ".", null);
		f.getDocument().insertString(4, "5", null);
		// The trailing "x" is refused, and the text stays "-12.5" exactly as typed, without the
		// format's padding.
		f.getDocument().insertString(5, "x", null);
		assertEquals("-12.5", f.getText());
		assertEquals(-12.5, f.getDouble(), 1e-9);
	}
}
