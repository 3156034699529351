/*
 * Renders PosTable cells. setColumnFormat stores a Format and an alignment for each model column.
 * getTableCellRendererComponent converts view indices to model indices, formats and aligns the
 * value, and takes the foreground from the table's getDisplayForegroundAt.
 */
package jpos;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer of PosTable: per-column format and alignment, foreground from the table's
 * getDisplayForegroundAt.
 */
public class PosTableRenderer extends DefaultTableCellRenderer
{
    public Color defaultColour = Color.BLACK;

    /**
     * With grouping and two decimals, 1234.5 shows as 1,234.50.
     */
    private static final Format MONEY = new DecimalFormat("#,##0.00");

    private final Map<Integer, Format> formats = new HashMap<Integer, Format>();
    private final Map<Integer, Integer> aligns = new HashMap<Integer, Integer>();

    /**
     * @param col   model column
     * @param fmt   format of its values, or null to show them as they are (a PosDouble as money, e.g. 489.80)
     * @param align horizontal alignment (SwingConstants)
     */
    public void setColumnFormat(int col, Format fmt, int align)
    {
        // A null format clears the column's entry, so its values show unformatted while the
        // alignment set below still applies.
        if (fmt == null)
            formats.remove(col);
        else
            formats.put(col, fmt);
        aligns.put(col, align);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        int mcol = table.convertColumnIndexToModel(column);
        // A negative row is kept as it is; only real view rows are mapped to model rows.
        int mrow = row < 0 ? row : table.convertRowIndexToModel(row);
        Object shown = format(value, formats.get(mcol));
        super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
        Integer align = aligns.get(mcol);
        // Without a column alignment, Number and PosDouble values go right and anything else goes
        // left.
        setHorizontalAlignment(align != null ? align
            : (isNumber(value) ? SwingConstants.RIGHT : SwingConstants.LEFT));
        Color fg = table instanceof PosTable
            ? ((PosTable) table).getDisplayForegroundAt(value, mrow, mcol) : defaultColour;
        if (fg == null)
            fg = defaultColour;
        // A selected cell in the default colour keeps the selection foreground; any other colour
        // is shown even when selected.
        if (!isSelected || !fg.equals(defaultColour))
            setForeground(fg);
        return this;
    }

    private static boolean isNumber(Object value)
    {
        return value instanceof Number || value instanceof PosDouble;
    }

    private static Object format(Object value, Format fmt)
    {
        // Null and the empty string show blank without reaching any Format.
        if (value == null || "".equals(value))
            return "";
        if (fmt == null)
            return value instanceof PosDouble ? MONEY.format(((PosDouble) value).doubleValue()) : value;
        // A PosDouble becomes a Double because number formats such as DecimalFormat accept only
        // Number.
        Object v = value instanceof PosDouble ? Double.valueOf(((PosDouble) value).doubleValue()) : value;
        try
        {
            return fmt.format(v);
        }
        catch (IllegalArgumentException ex)
        {
            // A value the format rejects shows as its toString.
            return value.toString();
        }
    }
}
