package jpos;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import jpos.ui.Colours;
import jpos.ui.TouchTextField;

/**
 * This class implements a configurable decimal field.
 *
 * It automatically selects all of the current content when the field gains
 * focus.
 */
public class DecimalField extends TouchTextField
{

    /**
     * Hides whether parsing and formatting come from a DecimalFormat or a Currency. This lets
     * DecimalDocument use one input filter for both constructors.
     */
    protected interface IDecimalFormatter
    {

        Number parse(String in) throws ParseException;

        String format(double d);
    }

    private DecimalFormatSymbols decimalFormatSymbols;
    protected IDecimalFormatter formatter;
    private Toolkit toolkit;

    public DecimalField(final DecimalFormat format,
                        final int precision)
    {
        this(format, precision, FontSize.NORMAL);
    }

    public DecimalField(final DecimalFormat format,
                        final int precision,
                        final FontSize size)
    {
        super(size);
        // Values are first passed through PosUtils.scale with the given precision, then formatted.
        this.formatter = new IDecimalFormatter() {
            public Number parse(String in) throws ParseException {
                return format.parse(in);
            }

            public String format(double d) {
                return format.format(PosUtils.scale(d, precision));
            }
        };
        // Kept so DecimalDocument can accept typed separator, sign and percent characters that
        // cannot be parsed on their own.
        decimalFormatSymbols = format.getDecimalFormatSymbols();
        init();
    }

    /**
     * Construct for a {@link Currency} object. The formatting functions and
     * document structure used for display are taken from the object itself. IE:
     * They don't need to be provided separately.
     *
     * @param currency object to be employed by this text field.
     */
    public DecimalField(final Currency currency)
    {
        this(currency, FontSize.NORMAL);
    }

    /**
     * Construct for a {@link Currency} object and font size. The formatting
     * functions and document structure used for display are taken from the
     * object itself. IE: They don't need to be provided separately.
     *
     * @param currency object to be employed by this text field.
     * @param size     font size to be used for this text field.
     */
    public DecimalField(final Currency currency, final FontSize size)
    {
        super(size);
        this.formatter = new IDecimalFormatter() {
            public Number parse(String in) throws ParseException {
                return currency.parseDetail(in);
            }

            public String format(double d) {
                return currency.formatDetail(d);
            }
        };
        decimalFormatSymbols = currency.getDetailDecimalFormatSymbols();
        init();
    }

    public void init()
    {
        this.toolkit = Toolkit.getDefaultToolkit();
        this.setDisabledTextColor(Colours.BLACK);
        this.setHorizontalAlignment(SwingConstants.RIGHT);
        this.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Deferred until the focus change has been fully processed. A mouse click that
                // gives focus would otherwise move the caret afterwards and undo the selection.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        callf();
                    }
                });
            }

            public void focusLost(FocusEvent e) {
                this_focusLost(e);
            }
        });
        this.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                this_actionPerformed(e);
            }
        });
    }

    private void callf()
    {
        selectAll();
    }

    private void this_focusLost(FocusEvent e)
    {
    }

    private void this_actionPerformed(ActionEvent e)
    {
    }

    /**
     * Called while the superclass is being constructed, before formatter is assigned.
     * DecimalDocument therefore uses formatter only inside insertString.
     */
    protected Document createDefaultModel()
    {
        return new DecimalDocument();
    }

    public void setText(String t)
    {
        // An empty string bypasses formatting so the field can be cleared. Any other text is
        // reparsed by PosUtils.doubleValFormatted and shown in this field's format.
        if ("".equals(t))
        {
            super.setText(t);
        }
        else
        {
            super.setText(formatter.format(PosUtils.doubleValFormatted(t)));
        }
    }

    public void setText(double d)
    {
        super.setText(formatter.format(d));
    }

    /**
     * Text the formatter cannot parse gives 0.0 instead of an exception. With a DecimalFormat this
     * includes an empty field.
     */
    public double getDouble()
    {
        try
        {
            return formatter.parse(getText()).doubleValue();
        }
        catch (ParseException ex)
        {
            return 0.0;
        }
    }

    protected class DecimalDocument extends PlainDocument
    {
        /**
         * Each inserted string, whether a keystroke or a paste, is checked on its own rather than
         * as part of the resulting text. A rejected insertion is discarded and the bell sounds.
         */
        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException
        {
            boolean isNumeric = false;
            // check for failed parsing
            try
            {
                // With a DecimalFormat only the start of the string needs to parse. For example
                // "12" and "12x" are both accepted whole.
                formatter.parse(str);
                isNumeric = true;
            }
            catch (Exception e)
            {
                // test for numeric, decimal point, '-' and '%' characters, for
                // quantity, discount and unit fields
                if (str.length() > 0)
                {

                    // we need to force the early parse exception if the string's first character makes
                    // things look valid (eg, '-') but in fact these characters can't be dealt with
                    // in a numeric type field. Same reason for wrapping the '-' in a boolean test
                    // so the bell is sounded when the user enters incorrect characters into the
                    // numeric fields.
                    final DecimalFormatSymbols symbols = decimalFormatSymbols;
                    // A single separator, percent, minus or grouping character cannot be parsed
                    // alone but may begin valid input. A currency symbol is accepted anywhere in
                    // the string.
                    if (str.charAt(0) == symbols.getDecimalSeparator() ||
                        str.charAt(0) == symbols.getPercent() ||
                        (str.indexOf(symbols.getCurrencySymbol()) != -1) ||
                        str.charAt(0) == symbols.getMinusSign() ||
                        str.charAt(0) == symbols.getGroupingSeparator())
                    {
                        isNumeric = true;
                    }
                }
                else
                {
                    // An empty insertion changes nothing and is let through without a beep.
                    isNumeric = true;
                }
            }
            if (isNumeric)
            {    // see previous test
                super.insertString(offs, str, a);
            }
            else toolkit.beep();
        }
    }
}
