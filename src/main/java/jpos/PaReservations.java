/*
 * A Swing panel that lists the current store's open reservations in a grid, with customer, product
 * and reservation filter fields above it and a one-row totals table below. ReserveTableModel loads
 * every reservation once in populate, attaching person XML fetched in a single online query.
 * Filtering never reloads: it rebuilds rowNums, a list of indexes into the loaded data, and every
 * view row goes through that list to reach its data. Editing the Available column locks the
 * reservation's transaction and checks it is current before writing. Each model change calls
 * update, which enables the footer save button when a visible row's available quantity has
 * changed.
 */
package jpos;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import jpos.person.PersonUtils;
import jpos.ui.Colours;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class PaReservations extends JPanel {

    GridBagLayout gridBagLayout = new GridBagLayout();

    public static final int ReservationType_GrpIdx = 466;
    // history grid
    ReserveTable tblReserve;
    /**
     * Totals grid built in jbInit over tblReserve; its model reads the totals from tblReserve
     * whenever a cell is drawn, so the totals follow the current filter.
     */
    private TotalsTable tblTotals;

    /**
     * filter controls
     */
    LabelSubHeading lCustFilter = new LabelSubHeading();
    /**
     * Each filter field passes its current text to filter together with all the others. Every
     * field re-runs the filter when it loses focus, and every field except tfSize also re-runs it
     * on its action event.
     */
    StringField tfPerName = new StringField();
    StringField tfPerPhone = new StringField();
    LabelSubHeading lProdFilter = new LabelSubHeading();
    StringField tfStyleCode = new StringField();
    StringField tfClrCode = new StringField();
    StringField tfSize = new StringField();
    LabelNormal lPerName = new LabelNormal();
    LabelNormal lStyleCode = new LabelNormal();
    LabelNormal lPhone = new LabelNormal();
    LabelNormal lClrCode = new LabelNormal();
    LabelNormal lSize = new LabelNormal();

    /**
     * Heading and labels for the reservation filter group, which holds the docket and reservation
     * type fields in grid columns 6 and 7.
     */
    LabelSubHeading lResvFilter = new LabelSubHeading();
    LabelNormal lDocket = new LabelNormal();
    LabelNormal lResType = new LabelNormal();
    LabelNormal lbarcode = new LabelNormal();

    /**
     * The docket text is trimmed of a leading D and of the store number inside
     * ReserveTableModel.filter, so the user may type a docket with or without those prefixes.
     */
    StringField tfDocket = new StringField();
    StringField tfResType = new StringField();
    StringField tfbarcode = new StringField();

    /**
     * Set once in the constructor; sParams is taken from the parent frame and supplies the
     * database connection, store index and the shared XML root used by populate.
     */
    PosFrame frParent;
    StoreParams sParams;

    // nested classes

    /**
     * table model for reservations and their person objects
     */
    public class ReserveTableModel extends AbstractTableModel {
        /**
         * Every reservation loaded by populate, as SkuReservation objects in query order, whether
         * or not the current filter shows it.
         */
        Vector<Object> data = new Vector<>();
        /**
         * Entry i is the data index shown at view row i. filter and populate append indexes in
         * ascending order, and removeReservation depends on that order when it shifts later
         * entries.
         */
        Vector<Integer> rowNums = new Vector<>();     // Store the corresponding row number of the filtered data
        /**
         * The column order here fixes the indexes used elsewhere: getValueAt switches on them,
         * isCellEditable allows only 9 (Available), ReserveTable sets widths by them, and the
         * totals model fills 10 (Qty) and 11 (Net).
         */
        String[] colNames = { StoreParams.res.getString("Reservation_Type"), StoreParams.res.getString("Customer"),
            StoreParams.res.getString("Phone_hash"), StoreParams.res.getString("Date"), StoreParams.res.getString
            ("Sales_Person"), StoreParams.res.getString("Reservation_"), StoreParams.res.getString("Code"),
            StoreParams.res.getString("Colour"), StoreParams.res.getString("Size"), StoreParams.res.getString
            ("Available"), StoreParams.res.getString("Qty"), StoreParams.res.getString("Net") };

        /**
         * populates the grid with data
         *
         * @param extraWhere String An additional where clause
         */
        public void populate(String extraWhere) {
            try {
                // The id list always starts and ends with a comma, so a duplicate can be found by
                // searching for ",id,". For example, after ids 15 and 5 it reads ",15,5,"; another
                // 5 finds ",5," and is skipped, while 5 was not wrongly matched inside ",15," when
                // it first arrived.
                String peridxs = ",";
                // Transaction numbers of reservations whose style line is not valid. Those
                // reservations are still added to the grid, where isCellEditable keeps their
                // Available cell read-only; the numbers are reported only after the query is
                // closed.
                Vector<String> invalids = new Vector<>();
                // Picks transaction type 614 headers for the store, joins their detail lines, and
                // groups by transaction and SKU, keeping only groups whose summed quantity is
                // positive. MAX(CLIENTIDX) yields one client per group and the rows come out by
                // earliest transaction date.
                try (SqlQuery sql = new SqlQuery(sParams.conn,
                    "SELECT H.TRANS_NUMBER, MAX(H.CLIENTIDX), D.SKUIDX FROM RET_TRANH H, RET_TRAND D WHERE H.VHIDX = D" +
                    ".VHIDX AND H.TR_TYPE = 614 AND H.WIDX = ? GROUP BY H.TRANS_NUMBER, D.SKUIDX HAVING SUM(D.QTY) > " +
                    "0 ORDER BY MIN(H.TRAND)", sParams.getStoreIdx())) {
                    while (sql.next()) {
                        // Column 1 is the transaction number and column 3 the SKU index, so one
                        // SkuReservation is built per transaction and SKU pair.
                        SkuReservation reservation =
                            new SkuReservation(sql.getString(1), sql.getLong(3), sParams, false);
                        if (!reservation.getStyleLine().isValid())
                            invalids.add(sql.getString(1));
                        data.add(reservation);
                        // A newly loaded row becomes visible at once by appending its own data
                        // index; populate in the outer panel then re-applies the filter fields.
                        rowNums.add(data.size() - 1);
                        // A null client is not sent to the person lookup, and a client already in
                        // the list is not added again.
                        if ((sql.getString(2) != null) &&
                            (peridxs.indexOf("," + sql.getString(2) + ",") == -1))
                            peridxs += sql.getString(2) + ",";
                    }
                }
                // One message dialog per unreadable reservation, titled with its transaction
                // number.
                for (String invalid : invalids)
                    DlgMessage.showMessage(frParent,
                        MessageFormat.format(StoreParams.res.getString("reservation_unaccessible"), "\n", "\n"),
                        StoreParams.res.getString("Reservation_") + " " + invalid, 0);

                // All collected client ids go to the online provider in a single people query; the
                // returned root is stored on sParams, so it is shared with other code that reads
                // sParams.root.
                sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("people", peridxs).getXML();
                if (sParams.root != null) {
                    List<?> persons = sParams.root.getChildren("person");
                    // The loop runs backwards because detach takes each person out of the root's
                    // live child list, which would shift the indexes of any later elements if it
                    // ran forwards.
                    for (int i = persons.size() - 1; i >= 0; i--) {
                        Element person = (Element)((Element)persons.get(i)).detach();
                        if (person.getAttribute("peridx") != null) {
                            // Every reservation is compared with every person, so several
                            // reservations of the same client all receive the same detached person
                            // element. A peridx attribute that is not a number is logged on each
                            // comparison and matches nothing.
                            for (int j = 0; j < data.size(); j++) {
                                try {
                                    if ((((SkuReservation)data.elementAt(j)).getPeridx() ==
                                        person.getAttribute("peridx").getLongValue())) {
                                        ((SkuReservation)data.elementAt(j)).setPerson(person);
                                    }
                                } catch (DataConversionException e) {
                                    PosUtils.logError(e);
                                }
                            }
                        }
                    }
                }

                // Notifies the view and, through the listener added in jbInit, re-evaluates the
                // save button.
                fireTableDataChanged();
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
        }

        /**
         * overridden method in abstract table model
         *
         * @return int
         */
        public int getRowCount() {
            // Counts only rows passing the current filter, not the size of data.
            return rowNums.size();
        }

        /**
         * overridden method in abstract table model
         *
         * @return int
         */
        public int getColumnCount() {
            return colNames.length;
        }

        /**
         * overridden method in abstract table model
         *
         * @param columnIndex int
         * @return String
         */
        public String getColumnName(int columnIndex) {
            return colNames[columnIndex];
        }

        /**
         * overridden method in abstract table model
         *
         * @param rowIndex int
         * @param columnIndex int
         * @return boolean
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the Available column can be edited, and only when the reservation's style line
            // is valid, which blocks edits on the rows reported as unreadable during populate.
            return ((columnIndex == 9) &&
                (((SkuReservation)data.elementAt(rowNums.elementAt(rowIndex))).getStyleLine().isValid()));
        }

        /**
         * Removes by view row. Because data shrinks, every later entry of rowNums must drop by
         * one. Example: rowNums [0, 2, 5] and row 1 removed takes data index 2, and rowNums
         * becomes [0, 4] since data index 5 has moved to 4.
         */
        public SkuReservation removeReservation(int row) {
            int actualRow = rowNums.elementAt(row).intValue();
            SkuReservation res = ((SkuReservation)data.remove(actualRow));
            rowNums.remove(row);
            for (int i = row; i < rowNums.size(); i++) {
                rowNums.set(i, rowNums.elementAt(i).intValue() - 1);
            }
            fireTableRowsDeleted(row, row);
            return res;
        }

        public SkuReservation getReservation(int row) {
            // Out-of-range rows, such as -1 when nothing is selected, yield null rather than an
            // exception; the selection listener relies on this.
            if ((row >= 0) && (row < rowNums.size())) {
                return ((SkuReservation)data.elementAt(rowNums.elementAt(row).intValue()));
            } else {
                return null;
            }
        }

        /**
         * overridden method in abstract table model
         *
         * @param rowIndex int
         * @param columnIndex int
         * @return Object
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Converts the view row to the data index before reading the reservation.
            rowIndex = rowNums.elementAt(rowIndex);
            SkuReservation reservation = (SkuReservation)data.elementAt(rowIndex);
            switch (columnIndex) {
                case 0:
                    return reservation.getResType();
                case 1:
                    return PersonUtils.getPerName(reservation.getPerson());
                case 2:
                    return PersonUtils.getPhoneNum(reservation.getPerson(), PersonUtils.PhoneType.MAIN);
                case 3:
                    return reservation.getDateFormatter();
                case 4:
                    return reservation.getSalesRep().getName();
                case 5:
                    return reservation.getTransnum();
                case 6:
                    return reservation.getStyleLine().stylecode;
                case 7:
                    return reservation.getStyleLine().clrcode;
                case 8:
                    return reservation.getStyleLine().size;
                case 9:
                    // The Available value is read with getQty(5), the same slot setValueAt writes
                    // with setQty(5, ...); Qty is the style line's total quantity.
                    return new PosDouble(reservation.getStyleLine().getQty(5));
                case 10:
                    return new PosDouble(reservation.getStyleLine().getQty());
                case 11:
                    return new PosDouble(reservation.getStyleLine().getNet());

                default:
                    return "";
            }
        }

        /**
         * overridden method in abstract table model
         *
         * @param aValue Object
         * @param rowIndex int
         * @param columnIndex int
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // columnIndex is not checked: editing reaches this method only for column 9 because
            // isCellEditable allows no other cell. Rows beyond the visible count are ignored.
            if (rowIndex < rowNums.size()) {
                double availQty = PosUtils.doubleValFormatted(aValue.toString());
                SkuReservation res = ((SkuReservation)data.elementAt(rowNums.elementAt(rowIndex).intValue()));
                double originalAvailQty=res.getStyleLine().getQty(5);
                // Clamps the entry between 0 and the line's total quantity. Example: with Qty 3,
                // typing 5 stores 3 and typing -2 stores 0.
                if (availQty > res.getStyleLine().getQty())
                    availQty = res.getStyleLine().getQty();
                if (availQty < 0)
                    availQty = 0;
                // Only a real change needs the transaction lock and staleness check. If the lock
                // fails, or the reservation is no longer up to date (which also shows a message),
                // nothing is written.
                if (availQty!=originalAvailQty) {
                    if (frParent.lockTransaction(res.getTransnum(), res.getTransnum(), FrReservations.RESERVATION_TYPE)) {
                        if (!res.isUpToDate(true)) {
                            DlgMessage
                                .showMessage(frParent,
                                    MessageFormat.format(StoreParams.res.getString("reservation_modified"), "\n"),
                                    StoreParams.res.getString("Reservation_") + " " + res.getTransnum(),
                                    0);
                            return;
                        }
                    } else
                        return;
                }
                // Reached either after a successful lock and check or when the value is unchanged.
                // The row update event drives update, which may enable save.
                res.getStyleLine().setQty(5, availQty);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }

        /**
         * clears out the grid
         */
        public void clear() {
            // Both lists are emptied together so no view row can point at a removed reservation.
            data.clear();
            rowNums.clear();
            fireTableDataChanged();
        }

        /**
         * @return double
         */
        public double getTotValue() {
            // Sums net values over visible rows only, so the totals row reflects the current
            // filter.
            double value = 0.0d;
            for (int i = 0; i < rowNums.size(); i++) {
                value += ((SkuReservation)data.elementAt(rowNums.elementAt(i).intValue())).getStyleLine().getNet();
            }
            return value;
        }

        /**
         * returns the total qty for all the rows in the table
         * @return double
         */
        public double getTotQty() {
            // Sums total quantity, not the Available quantity, over visible rows only.
            double qty = 0.0d;
            for (int i = 0; i < rowNums.size(); i++) {
                qty += ((SkuReservation)data.elementAt(rowNums.elementAt(i).intValue())).getStyleLine().getQty();
            }
            return qty;
        }

        /**
         * filters the data in the grid depending on the criteria
         *
         * @param PName String Person name component to filter with
         * @param Phone String Phone number component to filter with
         * @param SCode String Style code component to filter with
         * @param CCode String Colour code component to filter with
         * @param Size String Size code component to filter with
         */
        public void filter(String PName, String Phone, String SCode, String CCode, String Size, String Docket,
                           String ResType, String Barcode) {
            // A row passes when each criterion, upper-cased, is a substring of the row's
            // upper-cased value. An empty criterion matches any value, because indexOf of an empty
            // string returns 0. rowNums is rebuilt in data order, keeping it ascending.
            rowNums.clear();
            // A leading "D" (either case) is removed first, and then the store number prefix,
            // once for all rows. For example, with store "12", the input "D12345" becomes "345"
            // and matches any docket containing "345".
            if ((Docket != null) && (!Docket.isEmpty())) {
                if (Docket.toUpperCase().startsWith("D")) {
                    Docket = Docket.substring(1);
                }
                String storeNo = SP.sParams.getStore().getStoreNo();
                if (Docket.startsWith(storeNo)) {
                    Docket = Docket.substring(storeNo.length());
                }
            }
            Docket = Docket.toUpperCase();
            for (int i = 0; i < data.size(); i++) {
                SkuReservation res = (SkuReservation)data.elementAt(i);
                String perName = PersonUtils.getPerName(res.getPerson()).toUpperCase();
                String phonenum = PersonUtils.getPhoneNum(res.getPerson(), PersonUtils.PhoneType.MAIN).toUpperCase();
                String styleCode = res.getStyleLine().stylecode.toUpperCase();
                String clrCode = res.getStyleLine().clrcode.toUpperCase();
                String size = res.getStyleLine().size.toUpperCase();
                String docket = res.getTransnum().toUpperCase();
                String resType = res.getResType().toUpperCase();
                String barcode = res.getBarcode().toUpperCase();

                // The criteria are upper-cased to match the upper-cased row values, which makes
                // every comparison case-insensitive.
                PName = PName.toUpperCase();
                Phone = Phone.toUpperCase();
                SCode = SCode.toUpperCase();
                CCode = CCode.toUpperCase();
                Size = Size.toUpperCase();
                ResType = ResType.toUpperCase();
                Barcode = Barcode.toUpperCase();
                boolean personMatches;
                // When name or phone is given, both the client's name and main phone number must
                // contain their respective criteria.
                if (PName.isEmpty() && Phone.isEmpty())
                    personMatches = true;
                else
                    personMatches =
                        (perName.indexOf(PName) > -1) &&
                        (phonenum.indexOf(Phone) > -1);

                if ((styleCode.indexOf(SCode) > -1) &&
                    (clrCode.indexOf(CCode) > -1) &&
                    (size.indexOf(Size) > -1) &&
                    (docket.indexOf(Docket) > -1) &&
                    (resType.indexOf(ResType) > -1) &&
                    (barcode.indexOf(Barcode) > -1) &&
                    personMatches) {
                    rowNums.add(i);
                }
            }
            // A full data change is fired because the set of visible rows may differ completely.
            fireTableDataChanged();
        }

    }

    /**
     * JTable for displaying reservations
     */
    public class ReserveTable extends PosTable {
        /**
         * Kept with its concrete type so the wrapper methods below can call the model's own
         * methods directly.
         */
        ReserveTableModel model;

        public ReserveTable(PosFrame pfrParent, ReserveTableModel pmodel) {
            super(pfrParent, pmodel);
            model = pmodel;
            // With auto resize off, the preferred widths set below are kept and wide content
            // scrolls sideways instead of being squeezed.
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Selection is single, so one reservation at most is passed on. No selection gives row
            // -1, getReservation returns null and the frame receives -1 as its vhidx before the
            // product image is refreshed.
            getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        SkuReservation res = getReservation(getSelectedRow());
                        frParent.setVhidx(res == null ? -1 : res.getVhidx());
                        RefreshImage();
                    }
                });
            // Header renderer for columns 0 to 6 except the phone column 2; column 10 receives the
            // same renderer further down.
            for (int i = 0; i < 7; i++) {
                if (i != 2)
                    this.getColumnModel().getColumn(i).setHeaderRenderer(headerLeftRen);
            }
            getColumnModel().getColumn(0).setPreferredWidth(150); //reservation type
            getColumnModel().getColumn(1).setPreferredWidth(150); //person name
            getColumnModel().getColumn(2).setPreferredWidth(90); //phone number
            getColumnModel().getColumn(3).setPreferredWidth(100); //date
            renderer.setColumnFormat(3, null, 0);
            getColumnModel().getColumn(4).setPreferredWidth(105); //sales person
            getColumnModel().getColumn(5).setPreferredWidth(150); //transnum
            getColumnModel().getColumn(6).setPreferredWidth(120); //style code
            getColumnModel().getColumn(7).setPreferredWidth(80); //colour code
            renderer.setColumnFormat(7, null, 0);
            renderer.setColumnFormat(8, StoreParams.qtyFormat, 0);
            getColumnModel().getColumn(8).setMaxWidth(80);
            getColumnModel().getColumn(8).setMinWidth(100);
            getColumnModel().getColumn(8).setPreferredWidth(80); //size
            renderer.setColumnFormat(9, StoreParams.qtyFormat, 0);
            // The quantity editor is placed on the Available column, the only cell isCellEditable
            // allows.
            getColumnModel().getColumn(9).setCellEditor(qtyEd);
            getColumnModel().getColumn(9).setMaxWidth(80);
            getColumnModel().getColumn(9).setMinWidth(80);
            getColumnModel().getColumn(9).setPreferredWidth(80); //available qty
            renderer.setColumnFormat(10, StoreParams.qtyFormat, 0);
            getColumnModel().getColumn(10).setHeaderRenderer(headerLeftRen);
            getColumnModel().getColumn(10).setMaxWidth(90);
            getColumnModel().getColumn(10).setMinWidth(90);
            getColumnModel().getColumn(10).setPreferredWidth(90); //qty

            // A double click anywhere in the grid asks the parent to sell the item; the parent
            // frame must be an FrReservations, or the cast fails.
            addMouseListener(
                new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() > 1)
                            ((FrReservations)frParent).sellItem();
                    }
                });

        }

        /**
         * @param value Object
         * @param row int
         * @param column int
         * @return Color
         */
        public Color getDisplayForegroundAt(Object value, int row, int column) {
            // Column 0 turns red when the client has note elements and column 4 when the
            // reservation has notes; every other cell, and negative rows, use the renderer's
            // default colour.
            if (row >= 0) {
                if (column == 0) {
                    if (getReservation(row).getPerson().getChildren("note").size() > 0)
                        return Colours.RED;
                } else if (column == 4) {
                    if (getReservation(row).getNotesXML().size() > 0)
                        return Colours.RED;
                }
            }
            return renderer.defaultColour;
        }

        /**
         * populates the grid
         *
         * @param extraWhere String Any additional where clause
         */
        public void populate(String extraWhere) {
            // Delegates to the model; the outer panel's populate also re-applies the filter
            // afterwards.
            model.populate(extraWhere);
        }

        /**
         * clears out the grid
         */
        public void clear() {
            model.clear();
        }

        /**
         * @return double
         */
        public double getTotValue() {
            return model.getTotValue();
        }

        /**
         * @return double
         */
        public double getTotQty() {
            return model.getTotQty();
        }

        /**
         * Row is a view row; the model maps it to the data index and keeps rowNums consistent.
         */
        public SkuReservation removeReservation(int row) {
            return model.removeReservation(row);
        }

        public SkuReservation getReservation(int row) {
            return model.getReservation(row);
        }

        /**
         * filters the data in the grid depending on the criteria
         *
         * @param PName String Person name component to filter with
         * @param Phone String Phone number component to filter with
         * @param SCode String Style code component to filter with
         * @param CCode String Colour code component to filter with
         * @param Size String Size code component to filter with
         */
        public void filter(String PName, String Phone, String SCode, String CCode, String Size, String Docket,
                           String ResType, String Barcode) {
            model.filter(PName, Phone, SCode, CCode, Size, Docket, ResType, Barcode);
        }

        public void RefreshImage() {
            // The selected reservation's style code and description are sent to the frame; with no
            // selection or no style line the frame gets two empty strings.
            if ((getSelectedRow() > -1) && (model.getReservation(getSelectedRow()).getStyleLine() != null)) {
                frParent.ChangeImage(model.getReservation(getSelectedRow()).getStyleLine().stylecode,
                    model.getReservation(getSelectedRow()).getStyleLine().styledesc);
            } else
                frParent.ChangeImage("", "");

        }

    }

    /**
     * constructor
     *
     * @param pparent PosFrame parent object
     */
    public PaReservations(PosFrame pparent) {
        // Any setup failure is logged, not thrown, so the caller still gets a panel that may be
        // only partly built.
        try {
            frParent = pparent;
            sParams = frParent.sParams;
            jbInit();
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    /**
     * initialises the components
     *
     * @throws Exception
     */
    private void jbInit() throws Exception {
        /**
         * Setup tables etc
         */
        tblReserve = new ReserveTable(frParent, new ReserveTableModel());
        // Every model event (populate, filter, clear, removal or edit) re-runs update so the save
        // button follows the data.
        tblReserve.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                update();
            }
        });
        // Only row 0 carries values: the total label in column 0, total quantity in column 10 and
        // total net in column 11, lined up with the reservation grid's Qty and Net columns.
        TotalsTableModel totalsTableModel = new TotalsTableModel(tblReserve.getModel()) {
            public Object getValueAt(int row, int col) {
                if (row != 0)
                    return "";
                else {
                    switch (col) {

                        case 0:
                            return StoreParams.totalText;
                        case 10:
                            return new PosDouble(tblReserve.getTotQty());
                        case 11:
                            return new PosDouble(tblReserve.getTotValue());

                        default:
                            return "";
                    }
                }
            }
        };
        tblTotals = new TotalsTable(frParent, tblReserve, totalsTableModel);

        // Layout rows: 0 holds the group headings, 1 the field labels, 2 the filter fields, 3 the
        // reservation grid and 4 the totals. Columns 0 and 1 are customer fields, 2 to 5 product
        // fields including barcode, 6 and 7 reservation fields.
        this.setLayout(gridBagLayout);
        lCustFilter.setText(StoreParams.res.getString("Customer_Filter"));
        lResvFilter.setText(StoreParams.res.getString("Reservation_Filter"));
        tfPerPhone.setFieldWidth(100);
        tfPerPhone.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfPerPhone.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });

        tfPerName.setFieldWidth(100);
        tfPerName.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });

        tfPerName.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        lProdFilter.setText(StoreParams.res.getString("Product_Filter"));
        tfStyleCode.setFieldWidth(100);
        tfStyleCode.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfStyleCode.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfClrCode.setFieldWidth(100);
        tfClrCode.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfClrCode.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfSize.setFieldWidth(100);
        tfSize.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfDocket.setFieldWidth(150);
        tfDocket.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfDocket.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfResType.setFieldWidth(150);
        tfResType.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfResType.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });

        tfbarcode.setFieldWidth(150);
        tfbarcode.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });
        tfbarcode.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tblReserve.filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(),
                        tfClrCode.getText(), tfSize.getText(), tfDocket.getText(), tfResType.getText(),
                        tfbarcode.getText());
                }
            });

        lPerName.setText(StoreParams.res.getString("Name"));
        lStyleCode.setText(StoreParams.res.getString("Product"));
        lPhone.setText(StoreParams.res.getString("Phone_Number"));
        lClrCode.setText(StoreParams.res.getString("Colour"));
        lSize.setText(StoreParams.res.getString("Size"));
        lDocket.setText(StoreParams.res.getString("Docket_"));
        lResType.setText(StoreParams.res.getString("Reservation_Type"));
        lbarcode.setText(StoreParams.res.getString("Barcode"));
        // The reservation grid is the only component with weight on both axes, so it takes all
        // extra space; the totals grid below has no vertical weight and keeps its own height.
        this.add(tblReserve.getScrollPane(),
            new GridBagConstraints(0, 3, 8, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 0, 10), 397, 297));
        this.add(tblTotals.getScrollPane(),
            new GridBagConstraints(0, 4, 8, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
                new Insets(0, 10, 10, 10), 0, 0));
        this.add(lCustFilter,
            new GridBagConstraints(0, 0, 8, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10, 0, 0), 0, 0));
        this.add(tfPerName,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10, 5, 0), 0, 0));
        this.add(tfPerPhone,
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 40), 0, 0));
        this.add(lProdFilter,
            new GridBagConstraints(2, 0, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        this.add(tfStyleCode,
            new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        this.add(tfClrCode,
            new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        this.add(tfSize,
            new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        this.add(tfbarcode,
            new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 40), 0, 0));
        this.add(lResvFilter,
            new GridBagConstraints(6, 0, 7, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        this.add(tfDocket,
            new GridBagConstraints(6, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        this.add(tfResType,
            new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));

        this.add(lPerName,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10, 0, 0), 0, 0));
        this.add(lStyleCode,
            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        this.add(lPhone,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        this.add(lClrCode,
            new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        this.add(lSize,
            new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        this.add(lbarcode,
            new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        this.add(lDocket,
            new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        this.add(lResType,
            new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));

    }

    /**
     * populates the grid
     *
     * @param extraWhere String Any additional where clause
     */
    public void populate(String extraWhere) {
        // The model's populate makes every loaded row visible, so the current filter text is
        // applied again straight away to keep the grid consistent with the fields.
        tblReserve.populate(extraWhere);
        tblReserve
            .filter(tfPerName.getText(), tfPerPhone.getText(), tfStyleCode.getText(), tfClrCode.getText(),
                tfSize.getText(), tfDocket.getText(), tfResType.getText(), tfbarcode.getText());
    }

    /**
     * clears out the grid
     */
    public void clear() {
        // Removes all loaded reservations; the change event then disables the save button through
        // update.
        tblReserve.clear();
    }

    /**
     * called when a value has been changed in the reservations table to enable or disable
     * the save button as appropriate
     */
    protected void update() {
        ((PaReserveFoot)frParent.paFoot).bSave.setEnabled(false);
        // The save button starts disabled and is enabled if any visible row reports a changed
        // available quantity, so rows hidden by the filter do not count. The footer of the parent
        // frame must be a PaReserveFoot for the casts to succeed.
        for (int i = 0; i < tblReserve.getRowCount(); i++) {
            if (tblReserve.getReservation(i).getStyleLine().isAvailQtyChanged())
                ((PaReserveFoot)frParent.paFoot).bSave.setEnabled(true);
        }
    }

}
