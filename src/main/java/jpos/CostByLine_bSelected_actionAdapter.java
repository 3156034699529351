/*
 * Passes each action event from the cost dialog's selected button straight to that dialog's
 * bSelected_actionPerformed handler.
 */
package jpos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CostByLine_bSelected_actionAdapter implements ActionListener
{
    CostByLine adaptee;
    CostByLine_bSelected_actionAdapter(CostByLine adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.bSelected_actionPerformed(e);
    }
}
