package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Vector;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchList;

/**
 * Reason picker: lists the active reasons of one REFCODE group and optional notes. The chosen reason
 * index and the notes are written into the caller's buffers on OK; the index buffer keeps its value
 * ("-1" = none) when the dialog is cancelled. OK without a chosen reason does nothing.
 */
public class DlgReason extends PosDialog {
	private final StringBuffer reasonIdx;
	private final StringBuffer notes;
	private final boolean notesMandatory;
	private final Vector<Reference> reasons = new Vector<>();
	private TouchList<Reference> lstReasons;
	private MLengthTextArea tpNotes;
	private DialogButton bOK = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");

	/**
	 * @param frame          owner frame (may be null)
	 * @param title          dialog title
	 * @param modal          modal dialog
	 * @param rgidx          REFCODE group of the reasons (462 = reassign reasons)
	 * @param reasonIdx      in: reason to preselect, out: chosen RCIDX; "-1" = none
	 * @param notes          in: starting notes, out: the entered notes
	 * @param showNotes      whether the notes box is shown
	 * @param notesLabel     text above the notes box; "" = the standard text
	 * @param notesLength    maximum length of the notes
	 * @param notesMandatory notes must not be empty
	 * @param selectFirst    preselect the first reason when none is given
	 */
	public DlgReason(PosFrame frame, String title, boolean modal, int rgidx, StringBuffer reasonIdx, StringBuffer notes,
			boolean showNotes, String notesLabel, int notesLength, boolean notesMandatory, boolean selectFirst) {
		super(frame, title, modal);
		this.reasonIdx = reasonIdx;
		this.notes = notes;
		this.notesMandatory = notesMandatory;
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT RCIDX, CODE, NAME FROM REFCODE WHERE RGIDX = ? AND ACTIVE = 1 ORDER BY CODE", rgidx)) {
			while (sql.next()) {
				Reference ref = new Reference(sql.getString(3), sql.getString(2), sql.getLong(1));
				ref.setShowName(true);
				reasons.add(ref);
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		lstReasons = new TouchList<>(reasons);
		lstReasons.setSelectionMode(0);
		for (int i = 0; i < reasons.size(); i++) {
			if (String.valueOf(reasons.get(i).getIdx()).equals(reasonIdx.toString())) {
				lstReasons.setSelectedIndex(i);
			}
		}
		if (selectFirst && lstReasons.getSelectedIndex() == -1 && !reasons.isEmpty()) {
			lstReasons.setSelectedIndex(0);
		}
		tpNotes = new MLengthTextArea(notesLength);
		tpNotes.setText(notes.toString());
		LabelNormal lReason = new LabelNormal();
		lReason.setText(title);
		LabelNormal lNotes = new LabelNormal();
		lNotes.setText(notesLabel == null || notesLabel.isEmpty() ? StoreParams.res.getString("Enter_any_additional") : notesLabel);
		bOK.setText(StoreParams.res.getString("OK"));
		bOK.addActionListener(e -> okDialog());
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(e -> cancelDialog());

		getContentPane().setLayout(new GridBagLayout());
		PosScrollPane scrollReasons = new PosScrollPane();
		scrollReasons.setPreferredSize(new Dimension(300, 200));
		scrollReasons.getViewport().add(lstReasons, null);
		Insets in = new Insets(8, 20, 4, 20);
		getContentPane().add(lReason, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
		getContentPane().add(scrollReasons, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, in, 0, 0));
		if (showNotes) {
			PosScrollPane scrollNotes = new PosScrollPane();
			scrollNotes.setPreferredSize(new Dimension(300, 100));
			scrollNotes.getViewport().add(tpNotes, null);
			getContentPane().add(lNotes, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
			getContentPane().add(scrollNotes, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, in, 0, 0));
		}
		getContentPane().add(bOK, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, in, 0, 0));
		getContentPane().add(bCancel, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, in, 0, 0));
		pack();
		PosUtils.centreWindow(this);
	}

	public void okDialog() {
		if (lstReasons.getSelectedIndex() == -1) {
			return;
		}
		if (notesMandatory && tpNotes.getText().trim().isEmpty()) {
			DlgMessage.showMessage(this, StoreParams.res.getString("Additional_Notes_Required"), getTitle(), 0);
			return;
		}
		reasonIdx.replace(0, reasonIdx.length(), String.valueOf(lstReasons.getSelectedValue().getIdx()));
		notes.replace(0, notes.length(), tpNotes.getText());
		dispose();
	}

	public void cancelDialog() {
		dispose();
	}

	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
