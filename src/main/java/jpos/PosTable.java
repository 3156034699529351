package jpos;

import java.awt.Color;
import java.awt.Window;
import java.util.Date;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * The grid of the screens. Listeners added through addTableModelListener go to the model; a
 * PosTableListener is also asked before each edit through setValueAt and may refuse it.
 */
public class PosTable extends JTable
{
    protected Window owner;
    protected TableCellRenderer headerLeftRen;
    protected TableCellEditor qtyEd;
    protected PosTableRenderer renderer = new PosTableRenderer();

    private final Vector<PosTableListener> vetoListeners = new Vector<PosTableListener>();
    private JScrollPane scrollPane;

    public PosTable(Window owner, TableModel model)
    {
        super(model);
        this.owner = owner;
        setRowHeight(26);
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        DefaultTableCellRenderer left = new DefaultTableCellRenderer() {
            public java.awt.Component getTableCellRendererComponent(JTable t, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                TableCellRenderer base = t.getTableHeader().getDefaultRenderer();
                java.awt.Component c = base.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                if (c instanceof JLabel)
                    ((JLabel) c).setHorizontalAlignment(SwingConstants.LEFT);
                return c;
            }
        };
        headerLeftRen = left;

        JTextField qtyField = new JTextField();
        qtyField.setHorizontalAlignment(SwingConstants.RIGHT);
        DefaultCellEditor ed = new DefaultCellEditor(qtyField);
        ed.setClickCountToStart(1);
        qtyEd = ed;

        renderer.defaultColour = getForeground() == null ? Color.BLACK : getForeground();
        for (Class<?> c : new Class<?>[] { Object.class, Number.class, Double.class, Float.class,
                Integer.class, Long.class, Date.class })
            setDefaultRenderer(c, renderer);
    }

    /**
     * Adds the listener to the model; a PosTableListener is also asked before each edit.
     */
    public void addTableModelListener(TableModelListener l)
    {
        getModel().addTableModelListener(l);
        if (l instanceof PosTableListener)
            vetoListeners.add((PosTableListener) l);
    }

    /**
     * Asks the PosTableListeners first; when one refuses, the value is not set.
     */
    public void setValueAt(Object value, int row, int column)
    {
        if (vetoListeners != null && !vetoListeners.isEmpty())
        {
            PosTableModelEvent e = new PosTableModelEvent(getModel(), convertRowIndexToModel(row),
                convertColumnIndexToModel(column), value);
            for (PosTableListener l : new Vector<PosTableListener>(vetoListeners))
            {
                l.tableValueChanging(e);
                if (!e.isAllowed())
                    return;
            }
        }
        super.setValueAt(value, row, column);
    }

    /**
     * Foreground colour of a cell (model row and column); subclasses colour single cells.
     */
    public Color getDisplayForegroundAt(Object value, int row, int column)
    {
        return renderer.defaultColour;
    }

    /**
     * A scroll pane holding this table, made on first use.
     */
    public JScrollPane getScrollPane()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane(this);
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        }
        return scrollPane;
    }
}
