package jpos;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Footer of the Transfer In frame: Direct (receipt without a document), the searches of transfers,
 * purchase orders and transfer orders, Receive All, Delete Lines, Change Cost, Save and Cancel.
 */
public class PaTransferFoot extends JPanel {
	public JButton bDirect = new JButton(StoreParams.res.getString("TI_Direct"));
	public JButton bTransfers = new JButton(StoreParams.res.getString("TI_Transfers"));
	public JButton bPurchOrders = new JButton(StoreParams.res.getString("TI_Purch_Orders"));
	public JButton bTransferOrders = new JButton(StoreParams.res.getString("TI_Transfer_Orders"));
	public JButton bReceiveAll = new JButton(StoreParams.res.getString("TI_Receive_All"));
	public JButton bDelete = new JButton(StoreParams.res.getString("TI_Delete_Lines"));
	public JButton bCost = new JButton(StoreParams.res.getString("TI_Change_Cost"));
	public JButton bSave = new JButton(StoreParams.res.getString("TI_Save"));
	public JButton bCancel = new JButton(StoreParams.res.getString("Cancel"));

	public PaTransferFoot(FrTransferIn frame) {
		setLayout(new FlowLayout(FlowLayout.RIGHT));
		bDirect.addActionListener(e -> frame.direct());
		bTransfers.addActionListener(e -> frame.search(frame.paTransferIn.tfTransSearch));
		bPurchOrders.addActionListener(e -> frame.search(frame.paTransferIn.tfPurchOrderSearch));
		bTransferOrders.addActionListener(e -> frame.search(frame.paTransferIn.tfTransferOrderSearch));
		bReceiveAll.addActionListener(e -> frame.paTransferIn.receiptAll());
		bDelete.addActionListener(e -> frame.paTransferIn.delLines());
		bCost.addActionListener(e -> frame.paTransferIn.changeCost());
		bSave.addActionListener(e -> frame.save());
		bCancel.addActionListener(e -> frame.voidTrans(true));
		for (JButton b : new JButton[] { bDirect, bTransfers, bPurchOrders, bTransferOrders, bReceiveAll, bDelete, bCost, bSave, bCancel })
		{
			b.setMargin(new Insets(2, 8, 2, 8)); // narrower margins: all nine buttons fit in one row of the 1024-wide frame
			add(b);
		}
	}
}
