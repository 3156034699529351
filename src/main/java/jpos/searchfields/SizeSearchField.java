package jpos.searchfields;

import jpos.basscom.swing.BJTextField;

/** Size picker: search(clridx, text, colour name) lists the SKUs of a colour; a pick sets getidx() (skuidx) and calls actionValidate(). */
public class SizeSearchField extends BJTextField {

	public SizeSearchField() {
		super(FontSize.LARGE);
		setShowSearchForOneResult(true);
	}

	public void search(long clridx, String text, String clrName) {
		setCache(null, null, 3, "", "", "K.CLRIDX = " + clridx);
		clear();
		doSearch();
	}
}
