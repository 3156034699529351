package jpos;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A proposed change of one cell: the model row and column, the new value, and whether it may go ahead.
 */
public class PosTableModelEvent extends TableModelEvent
{
    private final Object newValue;
    private boolean allow = true;

    public PosTableModelEvent(TableModel source, int row, int column, Object newValue)
    {
        super(source, row, row, column, UPDATE);
        this.newValue = newValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }

    public void setAllow(boolean allow)
    {
        this.allow = allow;
    }

    public boolean isAllowed()
    {
        return allow;
    }
}
