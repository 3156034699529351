/*
 * Passes each action event from the cost dialog's cancel button straight to that dialog's
 * bCancel_actionPerformed handler.
 */
package jpos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CostByLine_bCancel_actionAdapter implements ActionListener
{
    CostByLine adaptee;
    CostByLine_bCancel_actionAdapter(CostByLine adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.bCancel_actionPerformed(e);
    }
}
