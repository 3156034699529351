/*
 * Shows a small dialog where the user types a unit cost, with keystrokes filtered to digits and
 * one decimal point. On OK the text is normalised to four decimal places before it is stored in
 * the public cost field. Cancel sets the public canceled flag instead; both paths dispose the
 * dialog, and callers read canceled and cost afterwards. A rejected entry shows an error message
 * and leaves the dialog open for correction.
 */
package jpos.stockreceipt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

public class DlgCosting extends PosDialog {
	
	JPanel panel = new JPanel();
	
	DialogButton bOk = new DialogButton(""); 
	DialogButton bCancel = new DialogButton(""); 
	LabelSubHeading lTitle = new LabelSubHeading();
	
	GridBagLayout gridBagLayout = new GridBagLayout();
	
	public boolean canceled = false;
	PosFrame parentFrame;
	/**
	 * Keeps this default text unless OK accepts an entry, so after Cancel it still reads 00.0000.
	 */
	public String cost = "00.0000";
	JTextField costInput = new JTextField(5);
	
	public DlgCosting(PosFrame frame) {
		super(frame, StoreParams.res.getString("StkRecCost"), true);
		parentFrame = frame;
		init();
		resizeDialog(parentFrame);
		setResizable(false);
	}
	
	private void init() {
		
		bOk.setText(StoreParams.res.getString("OK"));
		bOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});
		
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});
		
		// Only digits, backspace and a single '.' are accepted
		costInput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				// Consuming the event stops the character from being inserted, so letters, '-' and
				// other symbols are dropped here.
				if (!Character.isDigit(c) && c != '.' && c != '\b') e.consume();
				String text = costInput.getText();
				// The text read here does not yet include the key being typed, so a '.' is dropped
				// whenever the field already holds one.
				if (c == '.' && text.contains(".")) e.consume();
			}
		});
		costInput.setPreferredSize(new Dimension(300, 30));
        costInput.setMinimumSize(new Dimension(300, 30));
        costInput.setMaximumSize(new Dimension(300, 30));

		
		JPanel controlPanel = new JPanel(new GridBagLayout());
		controlPanel.add( bOk, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, 0, new Insets(5,5,5,5), 0, 0) );
		controlPanel.add( bCancel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, 0, new Insets(5,5,5,5), 0, 0) );
		controlPanel.setPreferredSize(new Dimension(controlPanel.getPreferredSize().width,controlPanel.getPreferredSize().height));
		
		
		JPanel panelMain = new JPanel(new GridBagLayout());
		panelMain.add(costInput, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		panelMain.add(controlPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0, 0) );
		
		getContentPane().add(panelMain);
		setFocusCycleRoot(true);
        // The traversal list holds only the cost field and OK; Cancel is not in it.
        Vector<Component> v = new Vector<Component>();
        v.add(costInput);
        v.add(bOk);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
	}
	
	/**
	 * Centres a fixed 300 by 150 dialog over the parent's bounds. For a parent at x 0 with width
	 * 800, x becomes (800 - 300) / 2 = 250.
	 */
	private void resizeDialog(Window frParent) {
		Rectangle r = frParent.getBounds();
        int width = 300;
        int height = 150;
        int x = r.x + (r.width - width) / 2;
        int y = r.y + (r.height - height) / 2;
        this.setBounds(x, y, width, height);
	}

	public void cancelDialog() {
		canceled = true;
		dispose();		
	}

	public void okDialog() {
		boolean canProceed = true;
		// Adds zeroes
		String input = costInput.getText();
		boolean decimalFormat = true;
		// Each test checks the length first, so charAt never goes below index 0. Traces: 12.5 gets
		// 000 and becomes 12.5000, 7 becomes 7.0000, and empty input becomes 0.0000. By contrast,
		// 1.23456 matches no branch and is rejected.
		if (input.length() < 5 || input.charAt(input.length()-5) != '.'){ // pad to four decimal places
			if (input.length() >= 4 && input.charAt(input.length()-4) == '.') input+= "0";
			else if (input.length() >= 3 && input.charAt(input.length()-3) == '.') input+= "00";
			else if (input.length() >= 2 && input.charAt(input.length()-2) == '.') input+= "000";
			else if (input.length() >= 1 && input.charAt(input.length()-1) == '.') input+= "0000";
			else if (input.length() == 0) input = "0.0000";
			else if (!input.contains(".")) input += ".0000";
			else decimalFormat = false;
		}
		
		if (!decimalFormat) {
        	DlgMessage.showMessage(this, StoreParams.res.getString("cost_error"), StoreParams.res.getString("cost_error_header"), -1, 0 );
        	canProceed = false;
        }
		// The limit applies to the padded text, so at most 15 characters are accepted, counting
		// the point and the four decimals.
		if (input.length() > 15 && canProceed) {
			DlgMessage.showMessage(this, StoreParams.res.getString("cost_error"), StoreParams.res.getString("cost_error_header"), -1, 0 );
        	canProceed = false;
		}
		// Only here is cost overwritten and the dialog closed, with canceled left false.
		if (canProceed) { cost = input; dispose(); }
	}

	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}

}
