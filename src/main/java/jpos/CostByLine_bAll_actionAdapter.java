/*
 * Passes each action event from the cost dialog's all button straight to that dialog's
 * bAll_actionPerformed handler.
 */
package jpos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CostByLine_bAll_actionAdapter implements ActionListener
{
    CostByLine adaptee;
    CostByLine_bAll_actionAdapter(CostByLine adaptee)
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
        adaptee.bAll_actionPerformed(e);
    }
}
