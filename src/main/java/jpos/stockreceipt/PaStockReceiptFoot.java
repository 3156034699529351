package jpos.stockreceipt;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

import jpos.StoreParams;

/**
 * Footer of the stock receipt frame: Direct (a receipt from a supplier without any document), Receive All,
 * Delete Lines, Change Cost, Cancel and Save. FrStockReceipt.setButtons() enables them.
 */
public class PaStockReceiptFoot extends JPanel {
	public JButton bDirect = new JButton(StoreParams.res.getString("SR_Direct"));
	public JButton bReceiveAll = new JButton(StoreParams.res.getString("SR_Receive_All"));
	public JButton bDelete = new JButton(StoreParams.res.getString("SR_Delete_Lines"));
	public JButton bChangeCost = new JButton(StoreParams.res.getString("SR_Change_Cost"));
	public JButton bCancel = new JButton(StoreParams.res.getString("Cancel"));
	public JButton bSave = new JButton(StoreParams.res.getString("SR_Save"));

	public PaStockReceiptFoot(FrStockReceipt frame) {
		setLayout(new FlowLayout(FlowLayout.RIGHT));
		bDirect.addActionListener(e -> frame.direct());
		bReceiveAll.addActionListener(e -> frame.paStockReceipt.receiptAll());
		bDelete.addActionListener(e -> frame.paStockReceipt.delLines());
		bChangeCost.addActionListener(e -> frame.paStockReceipt.changeCost());
		bCancel.addActionListener(e -> frame.voidTrans(true));
		bSave.addActionListener(e -> frame.save());
		add(bDirect);
		add(bReceiveAll);
		add(bDelete);
		add(bChangeCost);
		add(bCancel);
		add(bSave);
	}
}
