package jpos.searchfields;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import jpos.SP;
import jpos.ui.TouchTextField;

/**
 * The barcode field of the receiving screens. Enter goes to the panel's action listener; F12 (or
 * the button of its SearchPanel) runs actionSearch(): a product (style) search by code or
 * description; the chosen style is getidx() and actionValidate() follows.
 */
public class BarcodeSearchField extends TouchTextField {

	protected long idx = -1;

	public BarcodeSearchField(FontSize size) {
		super(size);
		setColumns(20);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_F12) {
					e.consume();
					actionSearch();
				}
			}
		});
	}

	/** As wide as preferred: a layout short of room (long carton headings) lays out by minimum sizes. */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/** Opens the style pick list for the text; on a pick sets getidx() and calls actionValidate(). */
	public void actionSearch() {
		Object[] r = SP.sParams.cacher.pick(this, null, 1, "1=1", getText(), true, false);
		if (r == null)
			return;
		idx = ((Long) r[0]).longValue();
		setText(String.valueOf(r[1]));
		actionValidate();
	}

	/** Runs after a style was chosen; the panels override it and call super first. */
	public void actionValidate() {
	}

	public long getidx() {
		return idx;
	}

	public void clear() {
		idx = -1;
		setText("");
	}
}
