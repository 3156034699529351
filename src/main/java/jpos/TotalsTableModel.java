package jpos;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * One-row model of the totals under a grid: as many columns as the grid's model, refreshed
 * whenever the grid's model changes. Subclasses give the values in getValueAt.
 */
public class TotalsTableModel extends AbstractTableModel
{
    protected final TableModel source;

    public TotalsTableModel(TableModel source)
    {
        this.source = source;
        source.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
                    fireTableStructureChanged();
                else
                    fireTableDataChanged();
            }
        });
    }

    public int getRowCount()
    {
        return 1;
    }

    public int getColumnCount()
    {
        return source.getColumnCount();
    }

    public String getColumnName(int col)
    {
        return source.getColumnName(col);
    }

    public Object getValueAt(int row, int col)
    {
        return "";
    }
}
