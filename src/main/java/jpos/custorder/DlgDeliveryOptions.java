/*
 * Shows a modal choice between customer pickup, delivery and split delivery, writes the chosen
 * option into the given DeliveryInfo, and records whether a choice was made. The constructor
 * builds the layout through init and then moves focus to the button for the current option. Each
 * option button updates the DeliveryInfo only when it is not null and then closes through
 * okDialog, while Cancel closes through cancelDialog. Delivery and split must first pass
 * validateDeliverySecurity, whose grant is kept in a field so it is not asked for again. Callers
 * read getResult after the dialog is disposed.
 */
package jpos.custorder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.IconButton;
import jpos.ui.LabelSubHeading;

public class DlgDeliveryOptions extends PosDialog {
	/**
	 * True only after an option button closes the dialog; Cancel leaves it false.
	 */
	private boolean result = false;
	/**
	 * Set when the user passes the delivery security check, or when the incoming option is already
	 * delivery or split; once true it stays true for the life of the dialog.
	 */
	private boolean deliverySecurityGranted = false;
	private DeliveryInfo deliveryInfo;
	private LabelSubHeading label = new LabelSubHeading();
	private DialogButton bCancel = new DialogButton("");
	private IconButton bPickup = new IconButton("", new ImageIcon(SP.sParams.imagepath + "order_type_pickup.png"));
	private IconButton bDelivery = new IconButton("", new ImageIcon(SP.sParams.imagepath + "order_type_delivery.png"));
	private IconButton bSplit = new IconButton("", new ImageIcon(SP.sParams.imagepath + "order_type_split.png"));
	/**
	 * Split is offered only when this is above 1, so with a single stocked item the split button
	 * is disabled and never added to the layout.
	 */
	private double stockedItemCount;
	
	/**
	 * deliveryInfo may be null, in which case the buttons still close the dialog but nothing is
	 * recorded. init must run first so that the split button's enabled state is known before focus
	 * is chosen.
	 */
	public DlgDeliveryOptions(PosFrame frame, DeliveryInfo deliveryInfo, double stockedItemCount) {
		super(frame, SP.getRS("DlgNewOrderType_Title"), true);
		this.deliveryInfo = deliveryInfo;
		this.stockedItemCount = stockedItemCount;
		init();
		
		// Preselect the current delivery option; delivery options already chosen need no new security check
		if (deliveryInfo != null) {
			switch (deliveryInfo.getDeliveryOption()) {
			case DELIVERY:
				deliverySecurityGranted = true;
				bDelivery.requestFocusInWindow();
				break;
			case SPLIT: 
				deliverySecurityGranted = true;
				// Split is disabled when stockedItemCount is 1 or less, so focus is requested only
				// when the button is usable.
				if (bSplit.isEnabled()) {
					bSplit.requestFocusInWindow();
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void init() {
		setAcceptOnEnter(false);
		setResizable(false);
		label.setText(SP.getRS("DlgNewOrderType_Label"));
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bPickup.setText(SP.getRS("NewOrderType_Pickup"));
		bDelivery.setText(SP.getRS("NewOrderType_Delivery"));
		bSplit.setText(SP.getRS("NewOrderType_Split"));		
		JPanel panelOptions = new JPanel(new GridBagLayout());
		// A hidden pickup option is disabled and never added to the panel, which leaves delivery
		// and split as the only visible choices.
		if (SP.sParams.bHidePickUpOption) {
		    bPickup.setEnabled(false);
		} else {
		    panelOptions.add(bPickup,new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10),0, 0));		    
		}
		panelOptions.add(bDelivery, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10),0, 0));
		if (stockedItemCount <= 1) {
			bSplit.setEnabled(false);
		} else {
			panelOptions.add(bSplit, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));		    
		}
		
		JPanel panelCancel = new JPanel(new GridBagLayout());
		panelCancel.add(bCancel,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));			

		JPanel panelMain = new JPanel(new GridBagLayout());
		panelMain.add(label,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
		panelMain.add(panelOptions,new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));		
		panelMain.add(panelCancel,new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 10, 20), 0, 0));

		this.getContentPane().add(panelMain);
		
		bPickup.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				if (deliveryInfo != null) {
					deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP);
				}
				
				okDialog();
			}
		});		
		
		// Delivery and split record their option only after validateDeliverySecurity succeeds; on
		// refusal the dialog stays open, so another option or Cancel can still be chosen.
		bDelivery.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				if (validateDeliverySecurity()) {
					if (deliveryInfo != null) {
						deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.DELIVERY);
					}
					
					okDialog();
				}
			}
		});		
		
		bSplit.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				if (validateDeliverySecurity()) {
					if (deliveryInfo != null) {
						deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.SPLIT);
					}
					
					okDialog();
				}
			}
		});		
		
		bCancel.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});
		
		setFocusCycleRoot(true);
		// Tab order runs pickup, delivery, split, cancel, and it includes buttons that were
		// disabled and left out of the layout.
		Vector<Component> v = new Vector<Component>();
		v.add(bPickup);
		v.add(bDelivery);
		v.add(bSplit);
		v.add(bCancel);
		PosFocusTraversalPolicy ftp=new PosFocusTraversalPolicy(v);
		setFocusTraversalPolicy(ftp);
		
		pack();
		PosUtils.centreWindow(this);		
	}
	
	public boolean getResult() {
		return result;
	}
	
	/**
	 * Returns true at once when security was already granted. Otherwise it asks
	 * Security.hasSecurity for the parent frame's current user; on refusal it shows an
	 * insufficient-security message and returns false.
	 */
	private boolean validateDeliverySecurity() {
		if (!deliverySecurityGranted) {			
			if (!Security.hasSecurity(frParent, 11170L, frParent.getUser().getMemidx(), 0, true)) {
				DlgMessage.showMessage(
						this, 
						SP.getRS("no_security"), 
						SP.getRS("Insufficient_security"),
						-1, 0);
				return false;
			}
		}
		// Remembering the grant means a second click on delivery or split does not prompt again.
		deliverySecurityGranted = true;
		return true;
	}
	
	public void cancelDialog() {
		result = false;
		dispose();
	}

	public void okDialog() {
		result = true;
		dispose();
	}

	/**
	 * Reports every key press as not handled by this dialog.
	 */
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
