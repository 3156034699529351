/*
 * Shows a three-button choice between applying to selected lines or to all lines, and reports the
 * answer through the StringBuffer the caller passes in. The selected and all buttons each
 * overwrite the whole buffer with "selected" or "all" and dispose the dialog. Cancel disposes the
 * dialog and sets canceled, leaving the buffer as it was. F7, F8 and cancelDialog all go through
 * doClick, so keys and buttons run the same handlers, which the three adapter classes below reach
 * from the buttons' action events.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

public class AssocByLine extends PosDialog
{
    JPanel panel = new JPanel();
    DialogButton bSelected = new DialogButton("");
    DialogButton bAll = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    LabelSubHeading lTitle = new LabelSubHeading();

    GridBagLayout gridBagLayout = new GridBagLayout();
    boolean canceled = false;
    /**
     * Owned by the caller, who reads it after the dialog closes; this class writes into it but
     * never replaces the reference.
     */
    StringBuffer assocType;

    public AssocByLine(PosFrame frame, boolean modal, StringBuffer assoc)
    {
        super(frame, StoreParams.res.getString("assoc"), modal);
        assocType = assoc;
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            // A failure in jbInit is only logged, so the dialog can still be shown with whatever
            // components were set up before the exception.
            PosUtils.logError(ex);
        }
    }

    protected boolean myKeyPressed(KeyEvent e)
    {
        // Returns true only for F7 and F8, after clicking the matching button; any other key
        // returns false.
        if (e.getKeyCode() == KeyEvent.VK_F7) {bSelected.doClick();}
        else if (e.getKeyCode() == KeyEvent.VK_F8) {bAll.doClick();}
        else return false;
        return true;
    }

    public void okDialog()
    {
    }

    public void cancelDialog()
    {
        // Routing through the button keeps cancel on one path, so canceled is set the same way as
        // for a mouse click.
        bCancel.doClick();
    }

    void jbInit() throws Exception
    {
        panel.setLayout(gridBagLayout);
        bSelected.setText(StoreParams.res.getString("sel_lines"));
        bSelected.addActionListener(new AssocByLine_bSelected_actionAdapter(this));
        bAll.setText(StoreParams.res.getString("apply_all"));
        bAll.addActionListener(new AssocByLine_bAll_actionAdapter(this));
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bCancel.addActionListener(new AssocByLine_bCancel_actionAdapter(this));
        lTitle.setText(StoreParams.res.getString("sel_Assoc_method"));
        this.getContentPane().add(panel, BorderLayout.CENTER);
        // The buttons share row 1 with equal horizontal weight; the EAST, CENTER and WEST anchors
        // pull the outer two toward the middle one.
        panel.add(bSelected, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(bAll, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(lTitle, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));

        // Packing first gives the window its final size before its position is worked out.
        this.pack();
        PosUtils.centreWindow(this);
    }

    void bAll_actionPerformed(ActionEvent e)
    {
        // Replacing from 0 to the current length swaps the whole content, so a buffer holding
        // "selected" ends up as exactly "all".
        assocType.replace(0, assocType.length(), "all");
        this.dispose();
    }

    void bSelected_actionPerformed(ActionEvent e)
    {
        assocType.replace(0, assocType.length(), "selected");
        this.dispose();
    }

    void bCancel_actionPerformed(ActionEvent e)
    {
        this.dispose();
        canceled = true;
    }
}

/**
 * Forwards the selected button's action events to its dialog; the two adapters below do the same
 * for the all and cancel buttons.
 */
class AssocByLine_bSelected_actionAdapter implements ActionListener
{
    private AssocByLine adaptee;
    AssocByLine_bSelected_actionAdapter(AssocByLine adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.bSelected_actionPerformed(e);
    }
}

class AssocByLine_bAll_actionAdapter implements ActionListener
{
    private AssocByLine adaptee;
    AssocByLine_bAll_actionAdapter(AssocByLine adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.bAll_actionPerformed(e);
    }
}

class AssocByLine_bCancel_actionAdapter implements ActionListener
{
    private AssocByLine adaptee;
    AssocByLine_bCancel_actionAdapter(AssocByLine adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.bCancel_actionPerformed(e);
    }
}
