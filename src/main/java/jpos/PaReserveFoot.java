package jpos;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Footer of the reservations frame: Save (changed Available quantities), Reprint (docket and labels of the
 * selected row), Release (the selected line, as a double click does) and Refresh.
 */
public class PaReserveFoot extends JPanel {
	public JButton bSave = new JButton(StoreParams.res.getString("Resv_Save"));
	public JButton bReprint = new JButton(StoreParams.res.getString("Resv_Reprint"));
	public JButton bRelease = new JButton(StoreParams.res.getString("Resv_Release"));
	public JButton bRefresh = new JButton(StoreParams.res.getString("Resv_Refresh"));

	public PaReserveFoot(FrReservations frame) {
		setLayout(new FlowLayout(FlowLayout.RIGHT));
		bSave.setEnabled(false);
		bSave.addActionListener(e -> frame.save());
		bReprint.addActionListener(e -> frame.reprint());
		bRelease.addActionListener(e -> frame.sellItem());
		bRefresh.addActionListener(e -> frame.refresh());
		add(bRefresh);
		add(bReprint);
		add(bRelease);
		add(bSave);
	}
}
