package jpos;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * One-row table of totals under a grid. Its columns keep the grid's widths and order, it uses
 * the grid's renderer (same column formats) and scrolls sideways with the grid.
 * The grid's own scroll pane is not touched (callers may put the grid in a pane of their own).
 */
public class TotalsTable extends PosTable
{
    private final PosTable grid;
    private JScrollPane totalsPane;

    public TotalsTable(PosFrame frame, PosTable grid, TotalsTableModel model)
    {
        super(frame, model);
        this.grid = grid;
        renderer = grid.renderer;
        for (Class<?> c : new Class<?>[] { Object.class, Number.class, Double.class, Float.class,
                Integer.class, Long.class, java.util.Date.class })
            setDefaultRenderer(c, renderer);
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setRowSelectionAllowed(false);
        setFocusable(false);
        setTableHeader(null);
        grid.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) { followGrid(); }
            public void columnRemoved(TableColumnModelEvent e) { followGrid(); }
            public void columnMoved(TableColumnModelEvent e) { followGrid(); }
            public void columnMarginChanged(ChangeEvent e) { followGrid(); }
            public void columnSelectionChanged(ListSelectionEvent e) { }
        });
        // after a structure change JTable rebuilds the columns once this listener has run
        model.addTableModelListener(e -> {
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
                SwingUtilities.invokeLater(this::followGrid);
        });
        // the grid moves inside its viewport when scrolled sideways; the totals follow
        grid.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                if (totalsPane != null)
                    totalsPane.getViewport().setViewPosition(new Point(Math.max(0, -grid.getX()), 0));
            }
        });
        followGrid();
    }

    /**
     * Gives each column the model index and width of the grid's column at the same place.
     */
    void followGrid()
    {
        if (grid == null)
            return;
        TableColumnModel gcm = grid.getColumnModel();
        TableColumnModel cm = getColumnModel();
        int n = Math.min(gcm.getColumnCount(), cm.getColumnCount());
        for (int i = 0; i < n; i++)
        {
            TableColumn g = gcm.getColumn(i);
            TableColumn c = cm.getColumn(i);
            c.setModelIndex(g.getModelIndex());
            c.setMinWidth(0);
            c.setMaxWidth(Integer.MAX_VALUE);
            c.setPreferredWidth(g.getWidth());
            c.setWidth(g.getWidth());
        }
        repaint();
    }

    /**
     * A scroll pane one row high, without its own scroll bars, following the grid's sideways scrolling.
     */
    public JScrollPane getScrollPane()
    {
        if (totalsPane == null)
        {
            totalsPane = new JScrollPane(this, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            Dimension d = new Dimension(100, getRowHeight() + 3);
            totalsPane.setPreferredSize(d);
            totalsPane.setMinimumSize(d);
        }
        return totalsPane;
    }
}
