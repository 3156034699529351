/*
 * Asks whether a cost method applies to selected lines or to all lines, and writes the answer into
 * the caller's StringBuffer as "selected" or "all". Cancel only disposes the dialog and sets
 * canceled, which is public here so code outside the package can read it after the dialog closes.
 * Button events reach the handlers through three adapter classes kept in their own files. F7, F8
 * and cancelDialog click the buttons, so every path uses the same handlers.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

public class CostByLine extends PosDialog
{
    JPanel panel = new JPanel();
    public DialogButton bSelected = new DialogButton("");
    DialogButton bAll = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    LabelSubHeading lTitle = new LabelSubHeading();

    GridBagLayout gridBagLayout = new GridBagLayout();
    public boolean canceled = false;
    /**
     * Caller-supplied buffer that receives the chosen method; this class never replaces the
     * reference.
     */
    StringBuffer costType;

    public CostByLine(PosFrame frame, boolean modal, StringBuffer cost)
    {
        super(frame, StoreParams.res.getString("cost_title"), modal);
        costType = cost;
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            PosUtils.logError(ex);
        }
    }

    protected boolean myKeyPressed(KeyEvent e)
    {
        // F7 and F8 mirror the selected and all buttons; only those keys are reported as handled.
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
        bCancel.doClick();
    }

    void jbInit() throws Exception
    {
        panel.setLayout(gridBagLayout);
        bSelected.setText(StoreParams.res.getString("sel_lines"));
        bSelected.addActionListener(new CostByLine_bSelected_actionAdapter(this));
        bAll.setText(StoreParams.res.getString("apply_all"));
        bAll.addActionListener(new CostByLine_bAll_actionAdapter(this));
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bCancel.addActionListener(new CostByLine_bCancel_actionAdapter(this));
        lTitle.setText(StoreParams.res.getString("sel_Cost_method"));
        this.getContentPane().add(panel, BorderLayout.CENTER);
        panel.add(bSelected, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(bAll, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(lTitle, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));

        this.pack();
        PosUtils.centreWindow(this);
    }

    void bAll_actionPerformed(ActionEvent e)
    {
        // Overwrites the entire buffer, whatever it held, with "all".
        costType.replace(0, costType.length(), "all");
        this.dispose();
    }

    void bSelected_actionPerformed(ActionEvent e)
    {
        costType.replace(0, costType.length(), "selected");
        this.dispose();
    }

    void bCancel_actionPerformed(ActionEvent e)
    {
        this.dispose();
        // canceled is the only sign of a cancel; the buffer is not written here, so it keeps the
        // caller's starting value.
        canceled = true;
    }
}
