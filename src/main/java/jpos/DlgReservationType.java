/*
 * Modal dialog that loads active reference codes from the REFCODE table into a list and gives the
 * user a notes area limited to 250 characters, then keeps the result for the caller to read back.
 * The list and its label are laid out only when rgidx is above -1; the notes area and the OK and
 * Cancel buttons are always added. OK records the chosen code's index. If notes are mandatory and
 * empty, it shows a message and keeps the dialog open; otherwise it copies the notes, marks the
 * dialog accepted and disposes it. Cancel just disposes, so isAccepted stays false.
 */
package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.SwingConstants;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchList;

/**
 * Dialog box where the user chooses the reservation type and enters
 * additional notes.
 */
public class DlgReservationType extends PosDialog
{

	private TouchList<Reference> lstRefcode;

	private DialogButton bOK = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");

	private long rgidx;
	private StringBuffer notes;
	private boolean notesAreMandatory;
	private final static int maxNotesLength = 250;

	private Vector<Reference> refcodes = new Vector<>();
	private MLengthTextArea tpNotes;

	private LabelNormal lResvType = new LabelNormal();
	private LabelNormal lNotes = new LabelNormal();

	private PosScrollPane scrollNotes = new PosScrollPane();

	private PosScrollPane scrollResvType = new PosScrollPane();


	private GridBagLayout gridBagLayout = new GridBagLayout();
	private String rcidx;
	/**
	 * Set only in okDialog, after the notes check passes.
	 */
	private boolean accepted = false;

	/**
	 * Constructor
	 *
	 * @param frame              Frame to which this dialog is modal
	 * @param title              The title of the dialog
	 * @param notesAreMandatory  Whether additional notes must be entered
	 */

	public DlgReservationType(PosFrame frame, String title, boolean notesAreMandatory)
	{
		super(frame, title, true);
		notes = new StringBuffer();
		this.notesAreMandatory = notesAreMandatory;
		try
		{
			jbInit(title);
			pack();
			PosUtils.centreWindow(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Can be non-null while isAccepted is false, because okDialog stores the index before the
	 * mandatory-notes check can reject the OK.
	 */
	public String getReservationTypeIdx() {
		return rcidx;
	}

	public String getNotes() {
		return notes.toString();
	}

	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * Builds the dialog's components
	 */
	void jbInit(String title) throws Exception
	{

		this.getContentPane().setLayout(gridBagLayout);
		bOK.setText(StoreParams.res.getString("OK"));
		bOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});
		scrollResvType.setPreferredSize(new Dimension(259, 200));
		scrollNotes.setPreferredSize(new Dimension(259, 131));
		if (rgidx > -1L){
			// Rows come back ordered by CODE, and each row's NAME, CODE and RCIDX columns, in that
			// order, build one Reference.
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT RCIDX, CODE, NAME FROM REFCODE WHERE RGIDX = ? AND ACTIVE = 1 ORDER BY CODE", String.valueOf(466))){
				int cnt=0;
				int index = 0;

				lResvType.setText(StoreParams.res.getString("Select_Reservation_Type"));
				while (sql.next())
				{
					Reference refcode = new Reference(sql.getString(3), sql.getString(2), sql.getLong(1));
					refcode.setShowName(true);
					refcodes.add(refcode);
					cnt++;
				}
				lstRefcode = new TouchList<>(refcodes);
				// With no rows nothing is selected, and okDialog then returns without closing the
				// dialog.
				if (refcodes.size() != 0)
					lstRefcode.setSelectedIndex(index);
				// Mode 0 matches Swing's SINGLE_SELECTION constant.
				lstRefcode.setSelectionMode(0);
			} catch (SQLException sqle){
				// On a query failure the dialog is disposed, yet construction carries on below
				// with an empty list.
				dispose();
			}
		}
		// Ensures a non-null list for the border copy, setEditable and okDialog, whether the query
		// was skipped or failed.
		if (lstRefcode == null)
			lstRefcode = new TouchList<>();
		tpNotes = new MLengthTextArea(maxNotesLength);
		// notes is still empty at this point, so the area starts blank.
		tpNotes.setText(notes.toString());
		tpNotes.setBorder(lstRefcode.getBorder());
		lResvType.setHorizontalAlignment(SwingConstants.LEFT);
		lNotes.setText(StoreParams.res.getString("Enter_any_additional"));
		// Rows 1 and 2 hold the type label and list, and rows 3 to 5 hold the notes label, the
		// notes area and the buttons. Those later rows keep their places whether or not the first
		// two are added.
		if (rgidx > -1L){
			getContentPane().add(scrollResvType, new GridBagConstraints(
					0, 2, 2, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 24, 0, 29), 100, 0));
			scrollResvType.getViewport().add(lstRefcode, null);
			getContentPane().add(lResvType, new GridBagConstraints(
					0, 1, 2, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(21, 24, 4, 0), 0, 0));
		}
		getContentPane().add(scrollNotes, new GridBagConstraints(
				0, 4, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 24, 0, 29), 100, 0));
		scrollNotes.getViewport().add(tpNotes, null);
		getContentPane().add(bOK, new GridBagConstraints(
				0, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(18, 0, 17, 0), 0, 0));
		getContentPane().add(bCancel, new GridBagConstraints(
				1, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(18, 0, 17, 0), 0, 0));
		getContentPane().add(lNotes,  new GridBagConstraints(
				0, 3, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(16, 24, 4, 0), 0, 0));
	}

	public boolean myKeyPressed(KeyEvent e)
	{
		return false;
	}


	/**
	 * Enables or disables editing of the dialog's components
	 */
	private void setEditable(boolean editable)
	{
		bOK.setEnabled(editable);
		lstRefcode.setEnabled(editable);
		tpNotes.setEnabled(editable);
	}

	/**
	 * Ends the dialog and returns the selected reservation type
	 */
	public void okDialog()
	{
		// Without a selection the method returns silently and the dialog stays open.
		if (lstRefcode.getSelectedIndex() != -1){
			rcidx = String.valueOf(lstRefcode.getSelectedValue().getIdx());
			if (notesAreMandatory && tpNotes.getText().length() == 0){
				DlgMessage.showMessage(frParent, StoreParams.res.getString("Additional_Notes_Required"), getTitle(), 0);
				return;
			} else {
				// The notes buffer is overwritten only here, so getNotes returns an empty string
				// unless an OK was accepted.
				notes.replace(0, notes.length(), tpNotes.getText());
				accepted = true;
				dispose();
			}
		}
	}


	/**
	 * Cancels the dialog
	 */
	public void cancelDialog()
	{
		// Leaves accepted false and notes unchanged.
		dispose();
	}
}
