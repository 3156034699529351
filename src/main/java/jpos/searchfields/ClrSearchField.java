package jpos.searchfields;

import jpos.basscom.swing.BJTextField;

/** Colour picker: search(styleidx, text) lists the colours of a style; a pick sets getidx() and calls actionValidate(). */
public class ClrSearchField extends BJTextField {

	public ClrSearchField() {
		super(FontSize.LARGE);
		setShowSearchForOneResult(true);
	}

	/** (styleidx, the text searched for) opens the colour list of the style. */
	public void search(long styleidx, String text) {
		setCache(null, null, 2, "", "", "C.STYLEIDX = " + styleidx);
		clear();
		doSearch();
	}
}
