package jpos;

import javax.swing.event.TableModelListener;

/**
 * Table model listener that is also asked before a cell edit is stored, and may refuse it.
 */
public interface PosTableListener extends TableModelListener
{
    /**
     * Called by PosTable.setValueAt before the new value is set; e.setAllow(false) refuses it.
     */
    void tableValueChanging(PosTableModelEvent e);
}
