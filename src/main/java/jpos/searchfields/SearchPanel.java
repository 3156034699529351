package jpos.searchfields;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.StoreParams;
import jpos.basscom.swing.BJTextField;

/** A search field with a search button beside it (the button runs the field's search). */
public class SearchPanel extends JPanel {

	public final JButton bSearch = new JButton(StoreParams.res.getString("Search"));

	public SearchPanel(JTextField field) {
		super(new BorderLayout(4, 0));
		add(field, BorderLayout.CENTER);
		add(bSearch, BorderLayout.EAST);
		bSearch.setFocusable(false);
		bSearch.addActionListener(e -> {
			if (field instanceof BarcodeSearchField)
				((BarcodeSearchField) field).actionSearch();
			else if (field instanceof BJTextField)
				((BJTextField) field).doSearch();
			field.requestFocus();
		});
		// the panel follows the field's visibility (PaTransferIn shows either the store or the supplier field)
		field.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentShown(java.awt.event.ComponentEvent e) {
				setVisible(true);
			}

			public void componentHidden(java.awt.event.ComponentEvent e) {
				setVisible(false);
			}
		});
	}
}
