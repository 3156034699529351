/*
 * Paints a grey hint over an empty, unfocused field after normal painting, so the hint never joins
 * the text.
 */
package jpos.searchfields;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import jpos.basscom.swing.BJTextField;

/** A search field that shows a grey hint while it is empty. */
public class HintTextField extends BJTextField {

	private final String hint;

	public HintTextField(String hint, FontSize size) {
		super(size);
		this.hint = hint == null ? "" : hint;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getText().isEmpty() && !hasFocus()) {
			Insets in = getInsets();
			g.setColor(Color.GRAY);
			g.setFont(getFont().deriveFont(getFont().getSize2D() * 0.8f));
			// The baseline sits near the vertical centre: height 30 and ascent 10 give y = 15 + 5
			// - 2 = 18.
			g.drawString(hint, in.left + 2, getHeight() / 2 + g.getFontMetrics().getAscent() / 2 - 2);
		}
	}
}
