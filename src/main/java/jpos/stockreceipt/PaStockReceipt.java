/*
 * Receives stock into the current store against transfers, transfer orders, purchase orders and
 * ASN cartons, and keeps the lines in a StyleTable with a one-row totals table beneath it. Codes
 * from the scan field or from a batch go to processBarcode, which either loads a transaction
 * (through incomingStockSearch, displayCartonDetails and getTransferDets) or adds table lines. The
 * style, colour and size pickers resolve a default barcode and replay it later on the event
 * thread. A table listener refuses over-receipts, checks the carton lock and copies received
 * quantities into the frame's carton or non-ASN receipt, whose state lives on the parent
 * FrStockReceipt.
 */
package jpos.stockreceipt;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import jpos.Carrier;
import jpos.CostByLine;
import jpos.DlgMessage;
import jpos.PaTransferInAbstract;
import jpos.PosDateFormatter;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosTableListener;
import jpos.PosTableModelEvent;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StatusBar;
import jpos.Store;
import jpos.StoreParams;
import jpos.StringField;
import jpos.StringUtils;
import jpos.StyleLine;
import jpos.StyleTable;
import jpos.SystemSettings;
import jpos.TotalsTable;
import jpos.TotalsTableModel;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.Utils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PaStockReceipt extends PaTransferInAbstract {
    
    /**
     * Size picker. On validation it looks up the default barcode of the chosen SKU and passes it
     * to processBarcodeLater. If the query fails or finds no row, the empty string is passed, and
     * processBarcode rejects that with an error text shown in the scan field.
     */
    SizeSearchField tfSize = new SizeSearchField() {
        public void actionValidate() {
            super.actionValidate();
            String barcode = "";
            try {
                // getidx is the picked SKU index, and it is joined directly into the SQL text.
                SqlQuery sql = new SqlQuery(sParams.conn,
                        "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = " + getidx());
                try {
                    if (sql.next()) {
                        barcode = sql.getString(1);
                    }
                } finally {
                    if (sql != null) sql.close();
                }
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
            // Processing is queued for a later event-queue turn, after this validation call has
            // returned.
            processBarcodeLater(barcode);
        }
    };

    /**
     * Colour picker. On validation it lists the colour's SKUs that have default barcodes. Two or
     * more open the size picker for that colour, exactly one has its barcode processed at once,
     * and none does nothing.
     */
    ClrSearchField tfClr = new ClrSearchField() {
        public void actionValidate() {
            super.actionValidate();
            try {
                SqlQuery sql = new SqlQuery(sParams.conn,
                        "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = "
                                + getidx());
                try {
                    if (sql.next()) {
                        String apn = sql.getString(2);
                        if (sql.next()) {
                            // The picker gets the colour index and the current texts of the scan
                            // field and this field.
                            tfSize.search(getidx(), tfBarcode.getText(), getText());
                        } else {
                            processBarcodeLater(apn);
                        }
                    }
                } finally {
                    if (sql != null) sql.close();
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
    };

    /**
     * Main scan field. actionSearch runs the field's own style search when a receipt is already
     * loaded or the type is 248 or 1; otherwise it treats the text as an incoming-stock filter and
     * loads the matching transaction. actionValidate acts only once after each actionSearch, gated
     * by the search flag.
     */
    BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {
        public void actionSearch() {
            if (frParent.isLoggedIn(true)) {
                // Lets the next actionValidate call through once; actionValidate clears the flag
                // again.
                search = true;
                // Removes any error text left in the field by an earlier BarcodeException, so it
                // is not used as a search term.
                if (getText().equals(StoreParams.invalidBarcode) || getText().equals(StoreParams.noTrans) || getText().equals(StoreParams.invalidTrans)
                        ) {
                    setText("");
                }
                FrStockReceipt frame = (FrStockReceipt) frParent;
                if (frame.stockReceiptLoaded() || frame.transType == 248 || frame.transType == 1) {
                    super.actionSearch();
                } else if (incomingStockSearch(getText())) {
                    displayCartonDetails();
                    if (!getTransferDets("")) {
                        frParent.voidTrans(false);
                    }
                }
                requestFocus();
                selectAll();
            }
        }

        public void actionValidate() {
            // Calls that were not preceded by actionSearch return without doing anything.
            if (!search) {
                return;
            }
            search = false;
            // Error texts are skipped. Drilling down to colours and sizes happens only when a
            // receipt is loaded or the type is 248.
            if (!getText().equals(StoreParams.invalidBarcode) && !getText().equals(StoreParams.noTrans) && !getText().equals(StoreParams.invalidTrans)
                    && (((FrStockReceipt) frParent).stockReceiptLoaded() || frParent.transType == 248)) {
                super.actionValidate();
                try {
                    // Lists the chosen style's colours. Two or more open the colour picker. With
                    // exactly one colour its SKUs are listed: two or more open the size picker,
                    // and a single default barcode is processed directly.
                    SqlQuery sqlClr = new SqlQuery(sParams.conn,
                            "SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX = " + getidx());
                    try {
                        if (sqlClr.next()) {
                            long clridx = sqlClr.getLong(1);
                            String clrname = sqlClr.getString(2);
                            if (sqlClr.next()) {
                                tfClr.search(getidx(), getText());
                            } else {
                                SqlQuery sqlBarcode = new SqlQuery(sParams.conn,
                                        "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = "
                                                + clridx);
                                try {
                                    if (sqlBarcode.next()) {
                                        String apn = sqlBarcode.getString(2);
                                        if (sqlBarcode.next()) {
                                            tfSize.search(clridx, getText(), clrname);
                                        } else {
                                            processBarcodeLater(apn);
                                        }
                                    }
                                } finally {
                                    if (sqlBarcode != null) {
                                        sqlBarcode.close();
                                    }
                                }
                            }
                        }
                        // The field is cleared whenever the colour query ran without error. The
                        // barcode that was picked arrives later through processBarcodeLater.
                        clear();
                    } finally {
                        if (sqlClr != null) sqlClr.close();
                    }
                } catch (Exception e) {
                    PosUtils.logError(e);
                }
            }
        }

    };
    /**
     * The panel wrapping the scan field is what gets laid out, not the field itself.
     */
    private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
    /**
     * Set by actionSearch and used up by the next actionValidate of tfBarcode.
     */
    private boolean search = false;
    /**
     * These hidden lookup fields are added invisibly in jbInit and are used only for their caches
     * and search dialogs.
     */
    BJTextField tfTransSearch = new BJTextField(TouchTextField.FontSize.LARGE);
    BJTextField tfPurchOrderSearch = new BJTextField(TouchTextField.FontSize.LARGE);
    BJTextField tfTransferOrderSearch = new BJTextField(TouchTextField.FontSize.LARGE);
    /**
     * Its cache is rebuilt on every incomingStockSearch by setStockSearchCache. Its doSearch
     * dialog picks a transaction when no direct match is found.
     */
    BJTextField tfIncomingStockSearch = new BJTextField(TouchTextField.FontSize.LARGE);
    StyleTable tblStyles;
    private TotalsTable tblTotals;
    /**
     * Supplier index last validated in tfSupplier. updateProductCosts turns -1 into 0 before it
     * sends the index online.
     */
    private long supIdx = 0;
    LabelSubHeading lFrom = new LabelSubHeading();
    protected BJTextField tfWhse = new BJTextField(TouchTextField.FontSize.LARGE);
    /**
     * On validation the supplier index is stored and all default lines are re-costed online, even
     * when the value did not change; doValidate runs only on a change.
     */
    protected HintTextField tfSupplier = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE) {
        public void actionValidate() {
            if (hasValueChanged()) {
                doValidate();
            }
            supIdx = getidx();
            updateProductCosts();
        }
    };
    private SearchPanel supplierSearchPanel = new SearchPanel(tfSupplier);
    /**
     * Stores that may be received from, loaded once in jbInit. getTransferInStore searches this
     * list by warehouse index.
     */
    protected Vector<Store> transferInStores = new Vector<>();
    /**
     * Active suppliers loaded in jbInit, limited to the store's company reference when both
     * reference rows exist. checkSupplier accepts only indices in this list.
     */
    protected Vector<Reference> suppliers = new Vector<>();
    LabelSubHeading lCarton = new LabelSubHeading();
    LabelSubHeading lSsccDisplay = new LabelSubHeading();
    LabelSubHeading lCarrier = new LabelSubHeading();
    LabelSubHeading lConNote = new LabelSubHeading();
    LabelSubHeading lCartonXofY = new LabelSubHeading();
    GridBagLayout gridBagLayout = new GridBagLayout();
    StringField tfDock = new StringField(20, TouchTextField.FontSize.LARGE);
    LabelSubHeading lFeedBack = new LabelSubHeading();
    LabelSubHeading lDock = new LabelSubHeading();
    /**
     * Last scanned code that starts with O, which processBarcode treats as a transfer order.
     */
    String num;
    LabelSubHeading lFeedBack2 = new LabelSubHeading();
    StoreParams sParams;
    /**
     * When true, the required and previously received columns are hidden and
     * stockReceiptpopulateQty adds no expected lines. Read from Settings in the constructor.
     */
    boolean blindReceipt = true;

    /**
     * sParams must be taken from the parent before jbInit runs, because every query there uses it.
     * An exception from jbInit is only logged, which leaves the panel partly built.
     */
    public PaStockReceipt(PosFrame pfrParent) {
        frParent = pfrParent;
        sParams = frParent.sParams;
        blindReceipt = Settings.getBlindReceipt();
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Loads suppliers and stores, sets up the search caches, wires the table and field listeners,
     * and lays out the components on a grid. A failed database load is logged and the UI is still
     * built with whatever lists were filled.
     */
    private void jbInit() throws Exception {
        String tableOn = "";
        try {
            /* Retrieve Supplier Details  */
            boolean supRef = false;
            int supPos = 0;
            boolean storeRef = false;
            int storePos = 0;
            // When a reference row exists for both the supplier group (tblidx 10) and the store
            // group (tblidx 18), suppliers are limited to those whose reference value equals the
            // store's value.
            String supByCompanyWhere = "";
            String supByCompanyJoin = "";
            String companyRef = "";

            // @formatter:off
            SqlQuery refSql = new SqlQuery(sParams.conn,
                    "select rg_ord from reftbl where tblidx = 10 and rgidx = 22");
            try {
                if (refSql.next()) {
                    supRef = true;
                    supPos = refSql.getInt(1);
                }
            } finally {
                if (refSql != null) {
                    refSql.close();
                }
            }

            SqlQuery storeRefSql = new SqlQuery(sParams.conn,
                    "select rg_ord from reftbl where tblidx = 18 and rgidx = 22");
            try {
                if (storeRefSql.next()) {
                    storeRef = true;
                    storePos = storeRefSql.getInt(1);
                }
            } finally {
                if (storeRefSql != null) {
                    storeRefSql.close();
                }
            }

            // Example: supplier rg_ord 3 and store rg_ord 5 read the store's REF5 column. A value
            // of 42 gives SR.REF3 = 42, used both in the supplier list query and in the tfSupplier
            // cache condition.
            if (supRef && storeRef) {
                SqlQuery companyRefSql = new SqlQuery(sParams.conn,
                        "select ref" + storePos + " from whse where widx = " + sParams.getStoreIdx());
                try {
                    if (companyRefSql.next()) {
                        companyRef = companyRefSql.getString(1);
                    }
                } finally {
                    if (companyRefSql != null) {
                        companyRefSql.close();
                    }
                }

                // A null column value leaves suppliers unfiltered by company.
                if (companyRef != null) {
                    supByCompanyWhere = " AND SR.REF" + supPos + " = " + companyRef;
                    // tableOn ends in AND so it can be put in front of the tfSupplier cache
                    // condition built after the loads.
                    tableOn = "SR.REF" + supPos + " = " + companyRef + " AND ";
                }
            }

            SqlQuery suppliersSql = new SqlQuery(sParams.conn,
                    "SELECT SR.SUPIDX, SR.CODE, SR.NAME FROM SUPPLIER SR WHERE SR.\"ACTIVE\" = 1 " +
                            sParams.sRefSecWhereSUPPLIER + supByCompanyWhere + " ORDER BY SR.CODE");
            try {
                while (suppliersSql.next()) {
                    suppliers.add(new Reference(suppliersSql.getString(3), suppliersSql.getString(2),
                            suppliersSql.getLong(1)));
                }
            } finally {
                if (suppliersSql != null) {
                    suppliersSql.close();
                }
            }

            // Stores are warehouses joined to active reference codes of group 7, excluding type V,
            // with the stock-receipt security condition appended and sorted by code.
            SqlQuery storesSql = new SqlQuery(sParams.conn,
                    "SELECT W.STORENO, W.WIDX, R.CODE, R.NAME "
                            + "FROM WHSE W, REFCODE R "
                            + "WHERE R.RCIDX = W.WIDX AND R.RGIDX = 7 AND W.\"TYPE\" <> 'V' AND R.\"ACTIVE\" = 1 " +
                            sParams.sWhseRefSecWhereWHSEStkReceipts + " " +
                            "ORDER BY R.CODE");
            try {
                while (storesSql.next()) {
                    transferInStores.add(new Store(storesSql.getString(4), storesSql.getString(3),
                            storesSql.getString(1), storesSql.getLong(2)));
                }
            } finally {
                if (storesSql != null) {
                    storesSql.close();
                }
            }
            // @formatter:on
        } catch (Exception e1) {
            PosUtils.logError(e1);
        }
        // The warehouse field cache uses the same stock-receipt security condition as the store
        // list.
        tfWhse.setCache(sParams.cacher, 985, "3798,3797", "", "1=1 " + sParams.sWhseRefSecWhereWHSEStkReceipts);

        tfWhse.setSearchKey(KeyEvent.VK_F12);
        tfWhse.searchWithEnter(true);
        tfWhse.setShowSearchForOneResult(true);

        String sqlQuery = tableOn + " SR.\"ACTIVE\" = 1 " + sParams.sRefSecWhereSUPPLIER;
        tfSupplier.setCache(sParams.cacher, 694, "", "", sqlQuery);
        tfSupplier.setSearchKey(KeyEvent.VK_F12);
        tfSupplier.searchWithEnter(true);
        tfSupplier.setShowSearchForOneResult(true);
        // Starts in supplier mode. setFromField swaps the supplier and warehouse fields according
        // to the transaction type.
        setFromField(250);
        tblStyles = new StyleTable(frParent, null);

        // tableValueChanging can refuse an edit before it is stored. tableChanged sends
        // received-quantity edits and inserted rows to stockReceiveQtyChanges and then refreshes
        // the buttons.
        tblStyles.addTableModelListener(new PosTableListener() {
            public void tableValueChanging(PosTableModelEvent e) {
                // Checks apply only to types 250 and 251, and only when a transaction number or
                // purchase order index is set. Every other edit is allowed.
                if ((frParent.transnum == null && ((FrStockReceipt) frParent).pordidx < 0)
                        || (frParent.transType != 250
                        && frParent.transType != 251)) {
                    return;
                }
                // When over-receipt is permitted, the carton lock is the only check, and it
                // applies to an edit in any column.
                if (((FrStockReceipt) frParent).canOverReceipt()) {
                    if (((FrStockReceipt) frParent).getCartonReceipt() != null) {
                        e.setAllow(lockCartonReceipt(((FrStockReceipt) frParent).getCartonReceipt()));
                    }
                    return;
                }
                // Column 6 is the quantity received now and column 5 the quantity received
                // earlier; the over-receipt check covers only column 6.
                if (e.getColumn() == 6) {
                    if (((FrStockReceipt) frParent).getCartonReceipt() != null) {
                        if (!lockCartonReceipt(((FrStockReceipt) frParent).getCartonReceipt())) {
                            e.setAllow(false);
                            return;
                        }
                    }

                    int row = e.getFirstRow();
                    double prevReceived = ((PosDouble) tblStyles.getValueAt(row, 5)).doubleValue();
                    double d;
                    Object o = e.getNewValue();
                    // An empty cell counts as zero. Example: required 10 and previously received 4
                    // allow at most 6; entering 7 shows the warning and is refused.
                    d = Double.parseDouble(o.equals("") ? "0" : o.toString());
                    if (d > (tblStyles.getReqQty(row) - prevReceived)) {
                        notifyOverReceipt();
                        e.setAllow(false);
                    }
                }
            }

            public void tableChanged(TableModelEvent e) {
                // Event type 1 is TableModelEvent.INSERT, so new rows are copied to the receipt as
                // well as column 6 edits.
                if (e.getColumn() == 6 || e.getType() == 1) {
                    stockReceiveQtyChanges(e);
                }
                update();
            }
        });

        // With forceScan set on the frame, quantities cannot be typed into the received column.
        tblStyles.model.setAllowEditingReceivedCol(!((FrStockReceipt) frParent).forceScan);

        // sets the totals table

        TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel()) {
            // Only row 0 has values: column 4 is total required, 5 is total previously received, 6
            // is this session's quantity and 7 is the total cost. Example: total quantity 15 with
            // 5 previously received shows 10 in column 6.
            public Object getValueAt(int row, int col) {
                if (row != 0) {
                    return "";
                }
                switch (col) {
                    case 0:
                        return StoreParams.totalText;
                    case 4:
                        return new PosDouble(tblStyles.getReqQty());
                    case 5:
                        return new PosDouble(tblStyles.getOrigQty());
                    case 6:
                        return new PosDouble(tblStyles.getQty() - tblStyles.getOrigQty());
                    case 7:
                        // getTotalCost returns text, so it is parsed and shown with four decimals;
                        // 12.5 becomes 12.5000.
                        return String.format("%.4f", Double.parseDouble(tblStyles.getTotalCost()));
                    default:
                        return "";
                }
            }
        };

        tblTotals = new TotalsTable(frParent, tblStyles, totalsTableModel);

        this.setLayout(gridBagLayout);

        tfBarcode.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(FocusEvent e) {
                tfBarcode_focusGained(e);
            }
        });

        tfBarcode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tfBarcode_actionPerformed(e);
            }
        });

        lFrom.setText(StoreParams.res.getString("Supplier"));

        tfWhse.setFieldWidth(200);
        tfSupplier.setFieldWidth(200);
        tfDock.setFieldWidth(120);
        tfDock.setHorizontalAlignment(JTextField.RIGHT);
        tfDock.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(FocusEvent e) {
                tfDock_focusGained(e);
            }
        });
        tfDock.setVisible(false);
        lDock.setVisible(false);

        lFeedBack.setText(StoreParams.res.getString("Transfer"));
        lDock.setText(StoreParams.res.getString("Docket_"));

        // Row 0 holds the headings, row 1 the scan panel with docket and from fields, row 2 the
        // carton details, row 3 the lines table that takes all spare height, and row 4 the totals
        // table.
        add(lFeedBack, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        add(lDock, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
        add(lFrom, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));

        add(barcodeSearchPanel, new GridBagConstraints(0, 1, 2, 2, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 10, 10, 0), 0, 0));
        // lFeedBack2 and lSsccDisplay share grid row 1 with the scan panel; the 260-pixel left
        // inset moves lFeedBack2 to the right of it.
        add(lFeedBack2, new GridBagConstraints(0, 1, 5, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 260, 10, 0), 0, 0));

        add(lSsccDisplay, new GridBagConstraints(0, 1, 5, 1, 0, 0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
        add(tfDock, new GridBagConstraints(4, 1, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(0, 8, 10, 8), 0, 0));
        // tfWhse and the supplier panel sit in the same cell; setFromField keeps only one of them
        // visible.
        add(tfWhse, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
        add(supplierSearchPanel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
        add(lCarton, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0));
        add(lConNote, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 5, 10, 10), 0, 0));
        add(lCartonXofY, new GridBagConstraints(3, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0));
        add(lCarrier, new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 0, 0));

        add(tblStyles.getScrollPane(), new GridBagConstraints(0, 3, 6, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
        add(tblTotals.getScrollPane(), new GridBagConstraints(0, 4, 6, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));

        // The hidden helper fields are added without constraints, so they are in the component
        // tree for their dialogs but never shown.
        this.add(tfTransSearch);
        tfTransSearch.setVisible(false);

        this.add(tfPurchOrderSearch);
        tfPurchOrderSearch.setVisible(false);

        this.add(tfTransferOrderSearch);
        tfTransferOrderSearch.setVisible(false);

        this.add(tfIncomingStockSearch);
        tfIncomingStockSearch.setVisible(false);

        this.add(tfClr);
        tfClr.setVisible(false);

        this.add(tfSize);
        tfSize.setVisible(false);

        // @formatter:off
        tfTransSearch.setCache(sParams.cacher, sParams.iconn, 662L, "1089,1090,1091,1102", "",
                "H.\"ACTIVE\" = 1 AND NVL(H.TRANSFER_COMPLETE_FLAG, 0) = 0 AND H.TO_WIDX = " +
                        sParams.getStoreIdx() + sParams.sWhseRefSecWhereWHSEStkReceipts);
        // Which cache source the purchase order search uses depends on whether receiving POs by
        // ASN is switched on.
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.RECEIVING_PO_BY_ASN)) {
            tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn, 1510L, "15115",
                    "", "P.WHSE = " + sParams.getStoreIdx());
        } else {
            tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn, 1082L, "10391", "",
                    "P.WHSE = " + sParams.getStoreIdx());
        }

        // Transfer orders are limited to this store and to those where TOTQ plus totpack is above
        // zero.
        tfTransferOrderSearch.setCache(sParams.cacher, sParams.iconn, 1474L,
                "14275,14281,14276", "", "AND H.TOTQ + H.totpack > 0 AND WH.WIDX = " + sParams.getStoreIdx());
        // @formatter:on
        setFocusCycleRoot(true);
        // Focus order runs barcode, docket, warehouse, supplier, lines table, then back to the
        // barcode and the sign-in button.
        Vector<Component> v = new Vector<Component>();
        v.add(tfBarcode);
        v.add(tfDock);
        v.add(tfWhse);
        v.add(tfSupplier);
        v.add(tblStyles);
        v.add(tfBarcode);
        v.add(frParent.paHead.signInButton);

        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
    }

    /**
     * Queues processBarcode on the Swing event thread. Success clears and focuses the scan field,
     * and failure puts the error's message in it. Unlike tfBarcode_actionPerformed, it never shows
     * the error detail in a dialog.
     */
    private void processBarcodeLater(final String barcode) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    processBarcode(barcode);
                    tfBarcode.setText("");
                    tfBarcode.requestFocus();
                } catch (BarcodeException be) {
                    tfBarcode.setText(be.getMessage());
                    tfBarcode.selectAll();
                }
            }
        });
    }

    /**
     * Handles one scanned code. With no receipt loaded and a type other than 248 or 1, a code
     * starting with O loads a transfer order, and any other code longer than one character is an
     * incoming-stock filter. Otherwise the code becomes a table line, an SSCC carton, or, with
     * quarantine on and confirmed, an unrecognised line. Every failure is reported by a
     * BarcodeException.
     */
    private void processBarcode(String barcode) throws BarcodeException {
        FrStockReceipt frame = (FrStockReceipt) frParent;
        // Example: with nothing loaded, T1234 goes to incomingStockSearch and O1234 goes to
        // getTransferDets as a transfer order.
        if (!frame.stockReceiptLoaded() && frame.transType != 248
                && frame.transType != 1 && barcode.length() > 1
                && !barcode.substring(0, 1).toUpperCase().equals("O")) {
            if (incomingStockSearch(barcode)) {
                displayCartonDetails();
                if (!getTransferDets("")) {
                    frParent.voidTrans(false);
                }
                return;
            } else {
                throw new BarcodeException(StoreParams.invalidBarcode);
            }
        } else if (!frame.stockReceiptLoaded() && frame.transType != 248
                && frame.transType != 1 && barcode.length() > 1
                && barcode.substring(0, 1).toUpperCase().equals("O")) {
            // The current transaction is voided before the order loads, and voided again if
            // loading fails.
            num = barcode;
            frParent.voidTrans(false);
            if (!getTransferDets(num)) {
                frParent.voidTrans(false);
                throw new BarcodeException(StoreParams.invalidTrans);
            }
        } else if (barcode.isEmpty() || barcode.equals(StoreParams.invalidBarcode)
                || frParent.transnum == null
                && frParent.transType != 248
                && frParent.transType != 251) {
            // Reached for an empty or error text, or when no transaction number is set and the
            // type is neither 248 nor 251. A one-character code with nothing loaded can also land
            // here.
            if (!frame.stockReceiptLoaded() && frParent.transType != 248
                    && frame.transType != 1) {
                if (frParent.transnum == null) {
                    throw new BarcodeException(StoreParams.noTrans);
                } else {
                    throw new BarcodeException(StoreParams.invalidBarcode);
                }
            } else {
                throw new BarcodeException(SP.getRS("BarcodeInvalid"));
            }
        } else {
            try {
                // An empty default barcode means the code is not a known product. A 20-character
                // code is then tried as an SSCC carton, and anything else goes to the quarantine
                // rules.
                String defBarcode = PosUtils.getDefaultBarcode(barcode);
                if (!defBarcode.isEmpty()) {
                    // addEAN gives the line index, or -1 or lower on failure; both failure values
                    // produce the same error text.
                    int linenum = tblStyles.addEAN(defBarcode);
                    if (linenum == -1) {
                        throw new BarcodeException(StoreParams.invalidBarcode);
                    } else if (linenum < -1) {
                        throw new BarcodeException(StoreParams.invalidBarcode);
                    } else if (sParams.bRecptCost && frame.getAdhoc()) {
                        long supidx = tfSupplier.getidx();
                        if (supidx == -1) {
                            supidx = 0;
                        }
                        tblStyles.fetchCostingsFromOnline(linenum, supidx);
                    }

                } else if (barcode.length() == 20) {
                    // Barcode is SSCC

                    // SSCC cartons are only accepted on transfers
                    if (frParent.transType != 250) {
                        throw new BarcodeException(StoreParams.invalidBarcode);
                    }

                    // ensure carton has not been previously scanned into system
                    try {
                        // Cartons already in CARTONS_RECEIVED are refused with detail text. A
                        // database error here is only logged, and the carton is processed anyway.
                        PreparedStatement stmt = sParams.conn.prepareStatement(
                                "SELECT RECEIVE_DATE FROM CARTONS_RECEIVED WHERE CARTON = ?");
                        try {
                            stmt.setString(1, barcode);
                            ResultSet r = stmt.executeQuery();
                            try {
                                if (r.next()) {
                                    throw new BarcodeException("Error",
                                            StoreParams.res.getString("barcode_scanned_in_previous_session"));
                                }
                            } finally {
                                if (r != null) {
                                    r.close();
                                }
                            }
                        } finally {
                            if (stmt != null) {
                                stmt.close();
                            }
                        }
                    } catch (SQLException e) {
                        PosUtils.logError(e);
                    }

                    // retrieve carton contents
                    sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("carton", barcode).getXML();
                    // The online reply is kept in sParams.root. A null reply adds nothing and
                    // raises no error.
                    if (sParams.root != null) {
                        if (sParams.root.getChild("skus") == null) {
                            throw new BarcodeException(StoreParams.cartonContentInvalid);
                        }
                        // Every SKU is checked before any line is added, so a carton with a wrong
                        // transaction number or a SKU without a barcode adds no lines at all.
                        List<?> skus = sParams.root.getChild("skus").getChildren();
                        if (skus.size() > 0) {
                            // validate skus against the current transaction
                            for (int i = 0; i < skus.size(); i++) {
                                Element sku = (Element) skus.get(i);
                                String trannum = "";
                                if (sku.getAttribute("trannum") != null) {
                                    trannum = sku.getAttribute("trannum").getValue();
                                }
                                // Every SKU in the carton must name the current transaction
                                // number; the first mismatch stops processing.
                                if (!trannum.equals(frParent.transnum)) {
                                    Object[] objs = {barcode};
                                    throw new BarcodeException(StoreParams.cartonContentInvalid,
                                            MessageFormat.format(StoreParams.res.getString("CartonNotOnTrans"), objs));
                                }

                                if (sku.getAttribute("barcode") == null) {
                                    Object[] objs = {sku.getAttribute("desc").getValue()};
                                    throw new BarcodeException(StoreParams.cartonContentInvalid,
                                            MessageFormat.format(StoreParams.res.getString("SkuWithoutBarcode"), objs));
                                }
                            }

                            for (int i = 0; i < skus.size(); i++) {
                                Element sku = (Element) skus.get(i);

                                int qty;
                                try {
                                    // A quantity that cannot be read as an integer counts as 0 and
                                    // adds nothing. Example: qty 3 calls addEAN three times, one
                                    // unit per call.
                                    qty = sku.getAttribute("qty").getIntValue();
                                } catch (DataConversionException e) {
                                    qty = 0;
                                }

                                defBarcode = PosUtils.getDefaultBarcode(sku.getAttribute("barcode").getValue());
                                for (; qty > 0; qty--) {
                                    int linenum = tblStyles.addEAN(defBarcode);
                                    if (linenum == -1) {
                                        throw new BarcodeException(StoreParams.invalidBarcode);
                                    } else if (sParams.bRecptCost && frame.getAdhoc()) {
                                        long supidx = tfSupplier.getidx();
                                        tblStyles.fetchCostingsFromOnline(linenum, supidx);
                                    }
                                }

                            }
                        }

                    }
                } else if (!frame.quarantineUnexpectedItems){ // is quarantine feature disabled?
                    throw new BarcodeException(StoreParams.res.getString("BarcodeInvalid"));
                } else { // barcode isn't valid, but quarantine enabled, should we quarantine?
                    // Any answer other than 0 from the confirmation dialog refuses the code.
                    if (DlgMessage.showMessage(frame,
                            MessageFormat.format(SP.getRS("Unrecognised_Barcode_Confirm"), barcode),
                            SP.getRS("Unrecognised_Barcode"), 0,
                            3) != 0) {
                        throw new BarcodeException(StoreParams.res.getString("BarcodeInvalid"));
                    } else { // allow the invalid barcode and add it
                        // Invalid codes are allowed only for this one addEAN call and are switched
                        // off again once it succeeds.
                        tblStyles.setAllowInvalid(true);
                        final int row = tblStyles.addEAN(barcode, true, false);
                        if (row < 0) {
                            throw new BarcodeException(StoreParams.invalidBarcode);
                        } else {
                            // stop accepting invalid barcodes again
                            tblStyles.setAllowInvalid(false);
                        }
                        // The raw scanned text is written into column 0 of the new row.
                        tblStyles.setValueAt(barcode, row, 0);
                    }

                }
            } catch (NumberFormatException n) {
                throw new BarcodeException(StoreParams.invalidBarcode);
            }
        }
        tfBarcode.requestFocus();
    }

    /**
     * Handles Enter in the scan field under a wait cursor. An error with detail text opens a Stop
     * dialog first, and its short message then replaces the field text.
     */
    protected void tfBarcode_actionPerformed(ActionEvent e) {
        frParent.setCursor(StoreParams.waitCursor);
        try {
            processBarcode(tfBarcode.getText());
            tfBarcode.setText("");
            tfBarcode.selectAll();
            tfBarcode.requestFocus();
        } catch (BarcodeException be) {
            if (be.getErrorDetail() != null) {
                DlgMessage.showMessage(frParent, be.getErrorDetail(), StoreParams.res.getString("Stop"),
                        0);
            }
            tfBarcode.setText(be.getMessage());
            tfBarcode.selectAll();
            tfBarcode.requestFocus();
        }
        frParent.setCursor(StoreParams.normalCursor);
    }

    /**
     * Removes only lines with no previously received quantity. For a loaded receipt, the carton or
     * non-ASN transaction also gets 0 received for that barcode and SKU. A line with earlier
     * receipts is selected instead and a message is shown.
     */
    protected void delLines() {
        int[] rows = tblStyles.getSelectedRows();
        // Rows are handled from the highest index down so the lower indices stay valid after each
        // delete; each row's line is read before its row is deleted.
        for (int i = rows.length - 1; i >= 0; i--) {
            if (tblStyles.getOrigQty(rows[i]) == 0) {
                String barcode = tblStyles.getBarcode(rows[i]);
                @SuppressWarnings("unchecked")
                StyleLine line = tblStyles.getStyleLines().get(rows[i]);
                tblStyles.delLine(rows[i], false, true);
                FrStockReceipt frame = (FrStockReceipt) frParent;
                if (frame.stockReceiptLoaded()) {
                    Carton carton = frame.getCartonReceipt();
                    if (carton != null) {
                        carton.setReceivedQty(barcode, line.getSkuidx(), 0);
                    } else if (frame.getNonASNTransactionReceipt() != null) {
                        NonASNTransaction tran = frame.getNonASNTransactionReceipt();
                        tran.setReceivedQty(barcode, line.getSkuidx(), 0);
                    }
                }
            } else {
                tblStyles.setRowSelectionInterval(rows[i], rows[i]);
                Object[] objs = {"\n"};

                DlgMessage.showMessage(frParent,
                        MessageFormat.format(StoreParams.res.getString("This_line_has_already"), objs));
            }
        }
    }
    
    /**
     * Collects the SKU indices of default lines and sends supplier, store and SKUs to the online
     * get_costs query. Each returned cost goes onto the first line with the matching SKU. Example:
     * supplier 12, store 3 and SKUs 101 and 102 send 12,3,101,102. Nothing happens offline or when
     * no line is a default.
     */
    public void updateProductCosts() {
        if( supIdx == -1 ) {
            supIdx = 0;
        }

        Vector<StyleLine> searchedLines = new Vector<StyleLine>();
        long widx = sParams.getStoreIdx();
        String skuString = "";
        for (StyleLine line : tblStyles.getStyleLines()) {
            if (line.getDefault()) {
                skuString += line.getSkuidx() + ",";
                searchedLines.add(line);
            }
        }
        
        if ( !skuString.isEmpty() && skuString.charAt(skuString.length() - 1 ) == ','  ) {
            //remove last ","
        	skuString = skuString.substring(0,skuString.length() - 1); 
        }
        
        if ( SP.sParams.checkIConn() && skuString != "") {
	        Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_costs", Long.toString(supIdx) 
	       		+","+Long.toString(widx) + "," + skuString).getXML();
	       					
	       	if( result != null ) {
	            List<?> costs = result.getChildren();
	            for (Object cost : costs){
	            	Element tempEle = (Element)cost;
	            	if(tempEle != null && tempEle.getAttribute("cost") != null ) {	            		
	           			// A cost attribute that is not numeric raises NumberFormatException out of
	           			// this method.
	           			double newCost = Double.parseDouble(tempEle.getAttributeValue("cost"));  
	           			if(tempEle.getAttribute("sku") != null) {
		           			try{
		           				// A sku attribute that cannot be read as a long skips just that
		           				// entry.
		           				long skuToCompare = tempEle.getAttribute("sku").getLongValue();
					            
					            // apply the cost to the line with the matching sku
					            
					            for ( StyleLine line : searchedLines) {
					                if ( line.getSkuidx()  == skuToCompare) {
					                	line.setCosting(String.valueOf(newCost),true);
					                	break;
					                }
					            }
					            
					            // The table is refreshed once for every returned entry whose sku
					            // attribute was read.
					            tblStyles.model.fireTableDataChanged();  
		           			} catch(Exception e1) {
		           				continue;
		           			}
	           			}
	            	}
	            }
	       	} 
        }       
    }

    /**
     * Loads the header and lines for the current receipt. A non-ASN transaction on the frame comes
     * first, then a carton. For both, PO sets type 251 and the supplier, TR sets type 250 and the
     * from warehouse, and stockReceiptpopulateQty adds the lines. Otherwise the number must be an
     * O transfer-order code of two or more characters, fetched online.
     */
    protected boolean getTransferDets(String number) {

        FrStockReceipt frame = (FrStockReceipt) frParent;
        if (frame.getNonASNTransactionReceipt() != null) {
            NonASNTransaction tran = frame.getNonASNTransactionReceipt();
            if (tran.tranType.equals("PO")) {
                frame.pordidx = tran.tranIdx;
                frame.setTransnum(tran.tranNum);
                frame.setTransType(251);
                // A supplier outside the allowed list stops loading before any field is set.
                if (!checkSupplier(tran.getFromIdx()))
                    return false;
                tfSupplier.clear();
                tfSupplier.setAll(tran.fromIdx, tran.from, tran.from);
            } else if (tran.tranType.equals("TR")) {
                frame.setTransnum(tran.tranNum);
                frame.setTransType(250);
                tfWhse.clear();
                tfWhse.setAll(tran.fromIdx, tran.from, tran.from);
            }
            return stockReceiptpopulateQty();
        }
        if (frame.getCartonReceipt() != null) {
            Carton carton = frame.getCartonReceipt();
            if (carton.getTranType().equals("PO")) {
                frame.pordidx = Long.parseLong(carton.getTranIdx());
                frame.setTransnum(carton.getTranNum());
                frame.setTransType(251);
                if (!checkSupplier(carton.getFromIdx()))
                    return false;
                tfSupplier.clear();
                tfSupplier.setAll(carton.fromIdx, carton.from, carton.from);
            } else if (carton.getTranType().equals("TR")) {
                frame.setTransnum(carton.getTranNum());
                frame.setTransType(250);
                tfWhse.clear();
                tfWhse.setAll(carton.fromIdx, carton.from, carton.from);
            }
            return stockReceiptpopulateQty();
        }
        if (number.length() < 2) {
            return false;
        }
        // Repaints at once so the searching text shows while the online query runs.
        lFeedBack.setText(StoreParams.res.getString("Searching_for"));
        frParent.validate();
        frParent.paint(frParent.getGraphics());
        ((PaStockReceiptFoot) frParent.paFoot).bDirect.setEnabled(false);
        try {
            if (number.substring(0, 1).toUpperCase().equals("O")) {
                // Transfer orders need security 2786, and the digits after O are the order index.
                // Example: O57 queries transferorder with 57 and the store index.
                if (!frParent.hasSecurity(2786, 0)) {
                    return false;
                }
                try {
                    int sordidx = Integer.parseInt(number.substring(1));
                    sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("transferorder",
                            sordidx + "," + sParams.getStoreIdx()).getXML();
                    if (sParams.root == null) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            // A number that does not start with O uses the reply already held in sParams.root. A
            // copy of the reply is kept on the frame as transRoot.
            Element root = (Element) sParams.root.clone();
            ((FrStockReceipt) frParent).transRoot = root;
            if (root.getAttribute("widx") == null) {
                return false;
            }
            // When local receipts are newer than head office data, the user is warned and the
            // transaction voided. True is returned, so the callers, which void only on false, do
            // not void it again.
            if (!isDataUpToDate(root)) {
                DlgMessage.showMessage(frParent, MessageFormat.format(
                        StoreParams.res.getString("transfer_not_up_to_date"), "\n", "\n"),
                        StoreParams.res.getString("Error"), 0);
                frParent.voidTrans(false);
                return true;
            }
            // Only documents addressed to this store are loaded. Any other document shows a Stop
            // message, voids and returns true.
            if (root.getAttribute("to_widx") != null
                    && root.getAttribute("to_widx").getLongValue() == sParams.getStoreIdx()) {

                if (root.getAttribute("transfer_complete_flag") != null) {
                    // Flag 3 and any other positive flag both block loading, each with its own
                    // message; 0 lets it continue.
                    int nCompleteFlag = root.getAttribute("transfer_complete_flag").getIntValue();
                    // cancelled
                    if (nCompleteFlag == 3) {
                        Object[] objs = {"\n"};
                        DlgMessage.showMessage(frParent,
                                MessageFormat.format(StoreParams.res.getString("transfer_cancelled"), objs),
                                StoreParams.res.getString("Error"), 0);
                        return false;
                    }
                    // completed
                    if (nCompleteFlag > 0) {
                        Object[] objs = {"\n"};
                        DlgMessage.showMessage(frParent,
                                MessageFormat.format(StoreParams.res.getString("transfer_complete"), objs),
                                StoreParams.res.getString("Stop"), 0);
                        return false;
                    }
                }

                String connote = "";
                if (root.getAttribute("connum") != null) {
                    connote = StringUtils.nullToEmpty(root.getAttribute("connum").getValue());
                    lFeedBack2.setText(SP.getRS("ConNote_X", connote));
                }
                // The carrier link on lFeedBack2 is built with the consignment number, which is
                // empty when the reply has none.
                if (root.getAttribute("carrier") != null) {
                    ((FrStockReceipt) frParent).carrier = new Carrier(
                            root.getAttribute("carrier").getLongValue());
                    if (!StringUtils.isNullOrEmpty(((FrStockReceipt) frParent).carrier.getUrl())) {
                        lFeedBack2.setLink(((FrStockReceipt) frParent).carrier.getUrl(connote));
                    }
                }

                if (!tblStyles.populate(root)) {
                    Object[] objs = {"\n"};
                    DlgMessage.showMessage(frParent,
                            MessageFormat.format(StoreParams.res.getString("There_was_an_error"), objs),
                            StoreParams.res.getString("Invalid"), 0);
                    return false;
                }
                // Only the transfer-order path can succeed here. It sets type 1, looks up the from
                // warehouse in transferInStores, and refuses an order with no required quantity.
                // Any other number returns false after the table has been filled.
                if (number.substring(0, 1).toUpperCase().equals("O")) {
                    frParent.setTransnum(root.getAttribute("trans_number").getValue());
                    frParent.setTransType(1);
                    tfWhse.clear();
                    if (root.getAttribute("widx") != null) {
                        Store store = getTransferInStore(root.getAttribute("widx").getLongValue());
                        if (store != null) {
                            tfWhse.setAll(store.getWidx(), store.getCode(), store.getName());
                        } else {
                            tfWhse.clear();
                        }
                    }
                    update();
                    if (tblStyles.getReqQty() == 0) {
                        Object[] objs = {"\n"};
                        DlgMessage.showMessage(frParent,
                                MessageFormat.format(StoreParams.res.getString("There_are_no_qtys_on"), objs));
                        return false;
                    }
                    return true;

                } else {
                    return false;
                }
            } else {
                Object[] objs = {"\n"};
                String msg = MessageFormat.format(StoreParams.res.getString("This_transfer_has"), objs);
                DlgMessage.showMessage(frParent, msg, StoreParams.res.getString("Stop"),
                        2);
                frParent.voidTrans(false);
                return true;
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Refreshes the frame's buttons after table changes and loads.
     */
    protected void update() {
        ((FrStockReceipt) frParent).setButtons();
    }

    /**
     * Adds lines for earlier receipts of number num and the current type. It can be limited to
     * headers with VHIDX below vhidx and, for type 250, to the selected sending warehouse. Each
     * row raises the line's original quantity by its amount; two earlier receipts of 3 and 2 for
     * one SKU give 5.
     */
    protected void db_populateQty(String num, String vhidx) {
        String from_widx = (frParent.transType == 250 && tfWhse
                .getidx() > 0) ? String.valueOf(tfWhse.getidx()) : "";
        try {
            SqlQuery sql = new SqlQuery(sParams.conn,
                    "SELECT H.TRANS_NUMBER, H.DOCKET_NUMBER, D.SKUIDX, D.QTY"
                            + " FROM RET_TRANH H, RET_TRAND D, STYLE S, CLR C, SKU K"
                            + " WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE = " + frParent.transType
                            + " AND D.SKUIDX = K.SKUIDX AND K.CLRIDX = C.CLRIDX AND C.STYLEIDX = S.STYLEIDX "
                            + " AND H.TRANS_NUMBER = " + PosUtils.StringToSqlString(num)
                            + (vhidx != null ? " AND H.VHIDX < " + vhidx : "")
                            + (!from_widx.equals("") ? " AND H.FROM_WIDX = " + from_widx : "")
                            + " ORDER BY S.STYLECODE, C.CLRCODE, K.SIZESEQ ");
            try {
                while (sql.next()) {
                    int row = tblStyles.addSku(sql.getLong(3), 0, true, true);
                    tblStyles.addSku(sql.getLong(3), sql.getDouble(4), true, true);
                    tblStyles.setOrigQty(row, sql.getDouble(4) + tblStyles.getOrigQty(row));
                }
            } finally {
                if (sql != null)
                    sql.close();
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    /**
     * With blind receipt on, nothing is added and true is returned. Otherwise each carton or
     * non-ASN item adds a zero line and raises that line's required quantity by the item's
     * quantity. Non-ASN items also set the original and current quantity to the amount received
     * before. The first SKU that cannot be added stops the loop, shows an error and returns false.
     */
    protected boolean stockReceiptpopulateQty() {
        boolean error = false;
        if (!blindReceipt) {
            FrStockReceipt frame = (FrStockReceipt) frParent;
            if (frame.getCartonReceipt() != null) {
                Carton carton = frame.getCartonReceipt();
                for (CartonItem item : carton.items) {
                    long skuidx = item.skuidx;
                    int row = tblStyles.addSku(skuidx, 0, true, true);
                    if (row >= 0) {
                        @SuppressWarnings("unchecked")
                        StyleLine line = tblStyles.getStyleLines().get(row);
                        line.setReqQty(item.getQty() + line.getReqQty());
                    } else {
                        error = true;
                        break;
                    }
                }
            } else if (frame.getNonASNTransactionReceipt() != null) {
                NonASNTransaction tran = frame.getNonASNTransactionReceipt();
                for (TransactionItem item : tran.items) {
                    long skuidx = item.skuidx;
                    int row = tblStyles.addSku(skuidx, 0, true, true);
                    if (row >= 0) {
                        @SuppressWarnings("unchecked")
                        StyleLine line = tblStyles.getStyleLines().get(row);
                        line.setReqQty(item.getQty() + line.getReqQty());
                        line.setOrigQty(item.getPrevReceivedQty());
                        line.setQty(item.getPrevReceivedQty());
                    } else {
                        error = true;
                        break;
                    }
                }
            }
            if (error) {
                DlgMessage.showMessage(frParent,
                        MessageFormat.format(SP.getRS("There_was_an_error"), new Object[] { "\r\n" }),
                        SP.getRS("Invalid"), 0);
                return !error;
            }
        }
        return !error;
    }

    /**
     * Types 251 and 248 show the supplier field labelled Supplier; every other type shows the
     * warehouse field labelled From.
     */
    protected void setFromField(int type) {
        if (type == 251 || type == 248) {
            tfSupplier.setVisible(true);
            tfWhse.setVisible(false);
            lFrom.setText(StoreParams.res.getString("Supplier"));
        } else {
            tfSupplier.setVisible(false);
            tfWhse.setVisible(true);
            lFrom.setText(StoreParams.res.getString("From"));
        }
    }

    void tfBarcode_focusGained(FocusEvent e) {
        tfBarcode.selectAll();
        frParent.setStatusMsg(StatusBar.status_EANTransferIn);
    }

    void tfDock_focusGained(FocusEvent e) {
        frParent.setStatusMsg(StoreParams.res.getString("enter_docket"));
    }

    /**
     * Stops any open cell edit so its value is stored first, then checks the carton lock. Each
     * row's received quantity becomes required minus previous, never below 0. Example: required 10
     * and previous 4 give 6, and previous 12 gives 0.
     */
    protected void receiptAll() {
        if (tblStyles.isEditing()) {
            tblStyles.getCellEditor().stopCellEditing();
        }
        FrStockReceipt frame = (FrStockReceipt) frParent;
        if (frame.getCartonReceipt() != null) {
            if (!lockCartonReceipt(frame.getCartonReceipt()))
                return;
        }
        for (int i = 0; i < tblStyles.getRowCount(); i++) {
            double required = ((PosDouble) tblStyles.getValueAt(i, 4)).doubleValue();
            double prevReceived = ((PosDouble) tblStyles.getValueAt(i, 5)).doubleValue();
            if (required - prevReceived < 0) {
                tblStyles.setValueAt(new PosDouble(0), i, 6);
            } else {
                tblStyles.setValueAt(new PosDouble(required - prevReceived), i, 6);
            }
        }
    }

    /**
     * Linear search of the loaded stores; returns null when the warehouse is not among them.
     */
    public Store getTransferInStore(long widx) {
        for (int i = 0; i < transferInStores.size(); i++) {
            if (transferInStores.elementAt(i).getWidx() == widx) {
                return transferInStores.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Compares the latest active local receipt of the transaction with head office's
     * last_received_date. True when there is no local receipt, or when head office has a date no
     * earlier than the local one, counted in whole seconds. False when a local receipt exists but
     * head office gives no readable date.
     */
    private boolean isDataUpToDate(Element transaction) {
        // get the last received date from Head Office
        PosDateFormatter headOfficeLastRecDate = new PosDateFormatter(null, 3, 3, 2);

        if (transaction.getAttribute("last_received_date") != null) {
            try {
                headOfficeLastRecDate.setTimestampInternal(transaction.getAttribute("last_received_date")
                        .getValue());
            } catch (Exception e) {
                // leave
            }
        }
        // A porder element is matched by pordidx. Any other element is matched by trans_number,
        // with its widx as the sending warehouse.
        boolean isPurchaseOrder = transaction.getName().equals("porder");

        long fromWarehouse = 0;
        if (!isPurchaseOrder && transaction.getAttribute("widx") != null) {
            try {
                fromWarehouse = transaction.getAttribute("widx").getLongValue();
            } catch (DataConversionException e) {
                // leave
            }
        }

        String transactionNumber = isPurchaseOrder ? transaction.getAttributeValue("pordidx") : transaction
                .getAttributeValue("trans_number");

        Timestamp localLastRecDate = getLastReceiveDate(transactionNumber, fromWarehouse, isPurchaseOrder);

        // No local receipt means nothing can be newer, so the data counts as up to date.
        if (localLastRecDate == null) {
            return true;
        }

        // check local received date against the head office received date
        if (headOfficeLastRecDate.getTimestamp() != null
                && localLastRecDate.getTime() <= headOfficeLastRecDate.getTimestamp().getTime()) {
            return true;
        }

        return false;
    }

    /**
     * Applies the same rule to a non-ASN transaction, using its type, index or number, fromIdx and
     * lastReceivedTime.
     */
    private boolean isDataUpToDate(NonASNTransaction tran) {
        boolean isPurchaseOrder = tran.tranType.equals("PO");

        long fromWarehouse = 0;
        if (!isPurchaseOrder) {
            fromWarehouse = tran.fromIdx;
        }

        String transactionNumber = isPurchaseOrder ? String.valueOf(tran.tranIdx) : tran.tranNum;

        Timestamp localLastRecDate = getLastReceiveDate(transactionNumber, fromWarehouse, isPurchaseOrder);

        if (localLastRecDate == null) {
            return true;
        }

        // check local received date against the head office received date
        if (tran.lastReceivedTime != null
                && localLastRecDate.getTime() <= tran.lastReceivedTime.getTime()) {
            return true;
        }

        return false;
    }

    /**
     * True when the SSCC is in CARTONS_RECEIVED or has a lock row in receipt state 2. SQL errors
     * go to the caller.
     */
    private boolean isCartonReceived(String sscc) throws SQLException {
        PreparedStatement stmtFound = sParams.conn.prepareStatement(
                "SELECT RECEIVE_DATE FROM CARTONS_RECEIVED WHERE CARTON = ?");
        try {
            stmtFound.setString(1, sscc);
            ResultSet r = stmtFound.executeQuery();
            try {
                if (r.next()) {
                    return true;
                }
            } finally {
                if (r != null) {
                    r.close();
                }
            }
        } finally {
            if (stmtFound != null) {
                stmtFound.close();
            }
        }

        PreparedStatement stmtLock = sParams.conn.prepareStatement("SELECT 1 "
                + " FROM CARTON_RECEIPT_LOCKS "
                + " WHERE SSCC = ? AND RECEIPT_STATE = 2");
        try {
            stmtLock.setString(1, sscc);
            ResultSet result = stmtLock.executeQuery();
            try {
                return result.next();
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } finally {
            if (stmtLock != null) {
                stmtLock.close();
            }
        }
    }

    /**
     * Returns the latest TRAND of active receipt headers: type 250 with this number and sending
     * warehouse for transfers, or type 251 with this purchase order index for POs. Returns null
     * when there is no row, the maximum is null, or an SQL error occurs.
     */
    private Timestamp getLastReceiveDate(String transactionNumber, long fromWarehouse,
            boolean isPurchaseOrder) {
        PreparedStatement stmt = null;
        try {
            if (!isPurchaseOrder) {
                stmt = sParams.conn.prepareStatement("SELECT MAX(H.TRAND) AS TRAND "
                        + " FROM RET_TRANH H "
                        + " WHERE H.TR_TYPE = 250"
                        + " AND H.TRANS_NUMBER = ? "
                        + " AND H.FROM_WIDX = ? "
                        + " AND H.\"ACTIVE\" = 1");
                stmt.setString(1, transactionNumber);
                stmt.setLong(2, fromWarehouse);
            } else {
                stmt = sParams.conn.prepareStatement("SELECT MAX(H.TRAND) AS TRAND "
                        + " FROM RET_TRANH H "
                        + " WHERE H.TR_TYPE = 251"
                        + " AND H.PORDIDX = ? "
                        + " AND H.\"ACTIVE\" = 1");
                stmt.setString(1, transactionNumber);
            }

            ResultSet result = stmt.executeQuery();
            try {
                if (result.next()) {
                    Timestamp time = result.getTimestamp("trand");

                    // drop the milliseconds
                    if (time != null) {
                        // Example: 12:00:05.870 becomes 12:00:05.000 because the integer division
                        // removes the remainder.
                        time.setTime((time.getTime() / 1000) * 1000);
                    }
                    return time;
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        } finally {
            PosUtils.closeStatement(stmt);
        }
        return null;
    }

    /**
     * Processes a batch of codes in order. After each failure the user is asked whether to go on,
     * and answer 1 stops the batch. The scan field is cleared at the end either way.
     */
    public void processBarcodes(Vector<String> vBarcodes) {
        frParent.setCursor(StoreParams.waitCursor);
        for (int i = 0; i < vBarcodes.size(); i++) {
            String barcode = vBarcodes.elementAt(i);
            try {
                // Text after the first comma is dropped, so 12345,2 becomes 12345; a comma at
                // index 0 is left alone.
                if (barcode.indexOf(",") > 0) {
                    barcode = barcode.substring(0, barcode.indexOf(","));
                }
                processBarcode(barcode);
            } catch (BarcodeException e) {
                Object[] objs = {e.getMessage() + " " + barcode, "\n"};

                if (DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res
                        .getString("ContinueProceed"), objs), StoreParams.res.getString("Continue_"),
                        0, 3) == 1) {
                    break;
                }
            }
        }
        tfBarcode.setText("");
        tfBarcode.selectAll();
        tfBarcode.requestFocus();
        frParent.setCursor(StoreParams.normalCursor);
    }

    /**
     * Fills the header labels from the frame's carton or non-ASN receipt, sets column visibility,
     * and pre-fills the docket for POs. The progress label counts received cartons plus one, so 2
     * of 5 received shows carton 3 of 5.
     */
    private void displayCartonDetails() {
        if (frParent instanceof FrStockReceipt) {
            FrStockReceipt frame = (FrStockReceipt) frParent;
            String docketDefault = "";
            if (frame.getCartonReceipt() != null) {
                Carton carton = frame.getCartonReceipt();
                lCarton.setText(SP.getRS("Carton_Number") + carton.sscc);
                if (carton.carrier != null && !carton.carrier.isEmpty()) {
                    lCarrier.setText(SP.getRS("Carrier_Heading") + " " + carton.carrier);
                }
                if (carton.conNote != null && !carton.conNote.isEmpty()) {
                    lConNote.setText(SP.getRS("Consignment_Heading") + " " + carton.conNote);
                }
                String cartonXofY = MessageFormat.format(SP.getRS("ASN_Cartons_Progress"),
                        carton.getCartonsReceivedInASN().size() + 1, carton.getCartonsInASN().size());
                lCartonXofY.setText(cartonXofY);
                if (carton.getTranType().equals("PO")) {
                    // The PO docket is the transaction number, an underscore and this carton's
                    // position; PO123 with 2 received gives PO123_3.
                    docketDefault = carton.getTranNum() + "_"
                            + String.valueOf(carton.getCartonsReceivedInASN().size() + 1);
                    // the docket field holds at most 20 characters
                    if (docketDefault.length() > 20) {
                        // Longer values keep their last 15 characters after three dots, 18
                        // characters in total.
                        docketDefault = "..."
                                + docketDefault.substring(docketDefault.length() - 15, docketDefault.length());
                    }
                }
                setColumnsVisibility();
            } else if (frame.getNonASNTransactionReceipt() != null) {
                NonASNTransaction tran = frame.getNonASNTransactionReceipt();
                if (tran.carrier != null && !tran.carrier.isEmpty()) {
                    lCarrier.setText(SP.getRS("Carrier_Heading") + " " + tran.carrier);
                }
                if (tran.conNote != null && !tran.conNote.isEmpty()) {
                    lConNote.setText(SP.getRS("Consignment_Heading") + tran.conNote);
                }
                if (tran.GetTranType().equals("PO")) {
                    docketDefault = tran.GetTranNum();
                    // the docket field holds at most 20 characters
                    if (docketDefault.length() > 20) {
                        // Here the last 17 characters are kept, which with the dots makes exactly
                        // 20.
                        docketDefault = "..."
                                + docketDefault.substring(docketDefault.length() - 17, docketDefault.length());
                    }
                }
                setColumnsVisibility();
            }
            if (docketDefault != null && !docketDefault.isEmpty()) {
                tfDock.setText(docketDefault);
            }
        }
    }

    /**
     * Carries the short text that processBarcode's callers put in the scan field, plus optional
     * detail that tfBarcode_actionPerformed shows in a dialog.
     */
    class BarcodeException extends Exception {
        String errDetail;

        public BarcodeException(String barcodeErr) {
            super(barcodeErr);
        }

        public BarcodeException(String barcodeErr, String errDetail) {
            super(barcodeErr);
            this.errDetail = errDetail;
        }

        public BarcodeException() {
            super("Unknown barcode");
        }

        public String getErrorDetail() {
            return errDetail;
        }
    }

    /**
     * Type 1 shows required columns only. Every other type shows the received columns. Required
     * columns are hidden for 248 and follow blind receipt otherwise. Previously received columns
     * show only with no carton receipt, a type other than 248, and blind receipt off.
     */
    protected void setColumnsVisibility() {
        if (frParent.transType == 1) {
            tblStyles.showReceivedCols(false);
            tblStyles.showPrevReceivedCols(false);
            tblStyles.showRequiredCols(true);
        } else {
            if (frParent.transType == 248) {
                tblStyles.showRequiredCols(false);
            } else {
                tblStyles.showRequiredCols(!blindReceipt);
            }
            if (frParent instanceof FrStockReceipt) {
                if (((FrStockReceipt) frParent).getCartonReceipt() == null
                        && frParent.transType != 248) {
                    tblStyles.showPrevReceivedCols(!blindReceipt);
                } else {
                    tblStyles.showPrevReceivedCols(false);
                }
            }
            tblStyles.showReceivedCols(true);
        }
    }

    /**
     * Takes a state-1 lock row for the carton's SSCC inside a transaction, and inserting succeeds
     * for a new SSCC. A unique-key error means a row exists. State 2, or state 1 held by another
     * till, shows who holds it and fails; state 1 from this till is refreshed with the current
     * user and time and succeeds. Any other SQL error releases the transaction and fails.
     */
    protected boolean lockCartonReceipt(Carton carton) {
        try {
            PosUtils.startTrans(sParams.conn);
            String sscc = carton.GetSscc();
            // The till name is upper-cased both when it is stored and when it is compared with the
            // lock's till.
            String tillName = sParams.tillnum.toUpperCase();
            long memIdx = frParent.getUser().getMemidx();
            try {
                // Try to acquire the lock with RECEIPT_STATE = 1
                PreparedStatement stmtAdd = sParams.conn
                        .prepareStatement("INSERT INTO CARTON_RECEIPT_LOCKS "
                                + " (SSCC, LAST_UPDATED_MEMIDX, LAST_UPDATED, LAST_UPDATED_TILL, RECEIPT_STATE)"
                                + " VALUES (?,?,CURRENT_TIMESTAMP,?,1)");
                try {
                    stmtAdd.setString(1, sscc);
                    stmtAdd.setLong(2, memIdx);
                    stmtAdd.setString(3, tillName);
                    stmtAdd.executeUpdate();
                    PosUtils.endTrans(sParams.conn);
                    return true;
                } finally {
                    if (stmtAdd != null) {
                        stmtAdd.close();
                    }
                }
            } catch (SQLException e) {
                // This will be for unique key violations (attempting to add another lock to the same SSCC)
                if (e.getErrorCode() != 335544665) { // unique constraint violated
                    PosUtils.releaseTrans(sParams.conn);
                    PosUtils.logError(e);
                    return false;
                }
                // If we fail to acquire the lock - display warning to the user
                PreparedStatement stmt = sParams.conn.prepareStatement(
                        "SELECT crl.*, m.MEMFULL as MEMNAME "
                                + " FROM CARTON_RECEIPT_LOCKS crl LEFT JOIN MEMBER m ON m.MEMIDX = crl.LAST_UPDATED_MEMIDX "
                                + " WHERE crl.SSCC = ? ");
                try {
                    stmt.setString(1, sscc);
                    ResultSet result = stmt.executeQuery();
                    try {
                        if (result.next()) {
                            // State 2 blocks every till; state 1 blocks only other tills.
                            if ((result.getInt("RECEIPT_STATE") == 2)
                                    || ((result.getInt("RECEIPT_STATE") == 1
                                    && !result.getString("LAST_UPDATED_TILL").equals(tillName)))) {
                                String memName = result.getString("MEMNAME");
                                String lockTill = result.getString("LAST_UPDATED_TILL");
                                DlgMessage.showMessage(frParent, MessageFormat.format(
                                        SP.getRS("Receipt_Already_Locked_Message"), memName, lockTill),
                                        SP.getRS("Receipt_Already_Locked_Title"),
                                        0);
                                PosUtils.releaseTrans(sParams.conn);
                                return false;
                            }
                            // If state = 1 but till is the same - just overwrite the lock
                            PreparedStatement stmtUpd = sParams.conn
                                    .prepareStatement("UPDATE CARTON_RECEIPT_LOCKS "
                                            + " SET RECEIPT_STATE = 1, LAST_UPDATED = CURRENT_TIMESTAMP, LAST_UPDATED_MEMIDX = ?, LAST_UPDATED_TILL = ?"
                                            + " WHERE SSCC = ?");
                            try {
                                stmtUpd.setLong(1, memIdx);
                                stmtUpd.setString(2, tillName);
                                stmtUpd.setString(3, sscc);
                                stmtUpd.executeUpdate();
                            } finally {
                                if (stmtUpd != null) {
                                    stmtUpd.close();
                                }
                            }
                            PosUtils.endTrans(sParams.conn);
                            return true;
                        }
                    } finally {
                        if (result != null) {
                            result.close();
                        }
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }
        } catch (SQLException e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            return false;
        }

        // Reached when the unique-key error occurred but no lock row was found for the SSCC.
        PosUtils.releaseTrans(sParams.conn);
        return false;
    }

    /**
     * For a loaded receipt, copies the edited row's column 6 quantity into the carton or non-ASN
     * transaction under the line's barcode, using SKU -1 for invalid lines. Only the first row of
     * the event is used.
     */
    protected void stockReceiveQtyChanges(TableModelEvent e) {
        FrStockReceipt frame = (FrStockReceipt) frParent;
        if (frame.stockReceiptLoaded()) {
            int row = e.getFirstRow();
            @SuppressWarnings("unchecked")
            StyleLine line = tblStyles.getStyleLines().get(row);
            String barcode = line.getBarcode();

            double receivedQty = ((PosDouble) tblStyles.getValueAt(row, 6)).doubleValue();
            Carton carton = frame.getCartonReceipt();
            if (carton != null) {
                if (line.isValid()) {
                    carton.setReceivedQty(barcode, line.getSkuidx(), receivedQty);
                } else {
                    carton.setReceivedQty(barcode, -1, receivedQty);
                }

                // Check printLabel flag
                for (CartonItem item : carton.getItems()) {
                    // printLabel stays null until the item's own line is first edited, so it is
                    // fetched once per item. It is true when the online stock for the line's colour
                    // at this store is zero or less, and false when the query returns nothing.
                    if (item.printLabel == null && item.skuidx == line.getSkuidx()) {
                        Element result = sParams.OnlineQueryProvider.getOnlineQuery("clridx_stock_by_store", line.getClridx() + "@" + sParams.getStore().getStoreNo()).getXML();
                        if (result != null) {
                           item.printLabel = Integer.parseInt(result.getText()) <= 0;
                        } else {
                            item.printLabel = false;
                        }
                    }
                }
            } else if (frame.getNonASNTransactionReceipt() != null) {
                NonASNTransaction tran = frame.getNonASNTransactionReceipt();
                if (line.isValid()) {
                    tran.setReceivedQty(barcode, line.getSkuidx(), receivedQty);
                } else {
                    tran.setReceivedQty(barcode, -1, receivedQty);
                }

                // printLabel is filled the same way as for carton items: once per item of the
                // edited SKU, from the online colour stock at this store.
                for (TransactionItem item : tran.getItems()) {
                    if (item.printLabel == null && item.skuidx == line.getSkuidx()) {
                        Element result = sParams.OnlineQueryProvider.getOnlineQuery("clridx_stock_by_store", line.getClridx() + "@" + sParams.getStore().getStoreNo()).getXML();
                        if (result != null) {
                            item.printLabel = Integer.parseInt(result.getText()) <= 0;
                        } else {
                            item.printLabel = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds an incoming PO or transfer for filter and stores it on the frame as cartonReceipt or
     * nonASNTransactionReceipt, returning true on success. It needs PO or TR security and an
     * online connection. A known barcode limits the search dialog to transactions holding that
     * SKU. Otherwise an SSCC, a T or D code, or a P code is looked up directly, and without a
     * direct hit the dialog picks one.
     */
    public boolean incomingStockSearch(String filter) {
        FrStockReceipt frame = (FrStockReceipt) frParent;
        List<String> tranTypes = new ArrayList<>();
        // Check user's security
        if (frParent.hasSecurity(11147L, 0)) {
            tranTypes.add("PO");
        }
        if (frParent.hasSecurity(11132L, 0)) {
            tranTypes.add("TR");
        }
        if (tranTypes.size() > 0) {
            if (sParams.checkIConn()) {
                tfIncomingStockSearch.clear();
                filter = filter.trim();
                String queryFilter = "";
                String skuFilter = "";
                try {
                    PreparedStatement bar = sParams.conn.prepareStatement(
                            "SELECT skuidx  FROM BARCODE WHERE code = ?");
                    try {
                        bar.setString(1, filter);
                        ResultSet resultSku = bar.executeQuery();
                        try {
                            // Only the first SKU for the barcode is used. A database error leaves
                            // the SKU filter empty.
                            if (resultSku.next()) {
                                skuFilter = " AND CheckIncomingSkus(s.INCOMING_STOCK_ID, "
                                        + resultSku.getInt("SKUIDX") + ") = 1";
                            }
                        } finally {
                            if (resultSku != null) {
                                resultSku.close();
                            }
                        }
                    } finally {
                        if (bar != null) {
                            bar.close();
                        }
                    }
                } catch (SQLException e) {
                    PosUtils.logError(e);
                }

                if (skuFilter.isEmpty()) {
                    // Example: a 20-character SSCC becomes PC_ plus the code, T100 becomes
                    // TR_T100, and P55 becomes PO_P55. An SSCC already received is refused before
                    // any query, and any other filter goes straight to the dialog.
                    if (filter.length() == 20) {
                        queryFilter = "PC_" + filter;
                        try {
                            if (isCartonReceived(filter)) {
                                DlgMessage.showMessage(frParent,
                                        StoreParams.res.getString("Carton_Received"),
                                        StoreParams.res.getString("Error"), -1,
                                        0);
                                return false;
                            }
                        } catch (SQLException e) {
                            PosUtils.logError(e);
                        }
                    } else if (filter.toUpperCase().startsWith("T")
                            || filter.toUpperCase().startsWith("D")) {
                        queryFilter = "TR_" + filter;
                    } else if (filter.toUpperCase().startsWith("P")) {
                        queryFilter = "PO_" + filter;
                    }
                }
                // The dialog cache is rebuilt every time so it excludes the latest received
                // cartons and uses the current SKU filter.
                setStockSearchCache(tranTypes, skuFilter);
                Element queryResult = null;
                if (!queryFilter.isEmpty()) {
                    queryResult = sParams.OnlineQueryProvider
                            .getOnlineQuery("newstockreceipt", String.join(",", tranTypes) + "@" + queryFilter)
                            .getXML(false);
                }

                if (queryResult == null) {
                    try {
                        // No-data messages are turned off only for this doSearch, and the finally
                        // turns them back on even if it throws.
                        tfIncomingStockSearch.setSuppressNoDataMessage(true);
                        tfIncomingStockSearch.doSearch();
                    } finally {
                        tfIncomingStockSearch.setSuppressNoDataMessage(false);
                    }
                    queryFilter = tfIncomingStockSearch.getidxStr();
                    // An empty or 0 index means nothing was picked.
                    if (!queryFilter.isEmpty() && !queryFilter.equals("0")) {
                        queryResult = sParams.OnlineQueryProvider
                                .getOnlineQuery("newstockreceipt", String.join(",", tranTypes) + "@" + queryFilter)
                                .getXML(false);
                    }
                    // Receipt-all is locked only for receipts picked through the dialog, and only
                    // when the setting is on.
                    if (queryResult != null && SP.sParams.bDisableReceiptAllCarton) {
                        frame.setLockReceiptAll(true);
                    }
                }
                if (queryResult != null) {
                    // The reply is copied onto the frame, and it is also turned into text for the
                    // Carton and NonASNTransaction parsers.
                    Element root = (Element) queryResult.clone();
                    ((FrStockReceipt) frParent).transRoot = root;
                    ((FrStockReceipt) frParent).completedTransNum = "";
                    XMLOutputter outp = new XMLOutputter();
                    String temp = outp.outputString(queryResult);
                    try {
                        Carton carton = null;
                        NonASNTransaction nonASNTransactionReceipt = null;
                        if (queryResult.getName().equals("Carton")) {
                            carton = Carton.createCartonFromXmlString(temp);
                            // The parsed SSCC is checked again, which also covers cartons picked
                            // from the dialog.
                            if (isCartonReceived(carton.sscc)) {
                                DlgMessage.showMessage(frParent,
                                        StoreParams.res.getString("Carton_Received"), StoreParams.res.getString("Error"),
                                        -1, 0);
                                return false;
                            }

                            // The carton's received list is extended from local records before the
                            // carton is stored, so the progress label counts those cartons.
                            refreshASNCartonReceived(carton);
                            frame.cartonReceipt = carton;
                            return true;
                        } else {
                            nonASNTransactionReceipt = NonASNTransaction.createTransactionFromXmlString(temp);
                            // Locking
                            if (!nonASNReceiptLocking(nonASNTransactionReceipt)) {
                                return false;
                            }

                            if (!isDataUpToDate(nonASNTransactionReceipt)) {
                                // data is not up-to-date
                                DlgMessage.showMessage(frParent, MessageFormat
                                        .format(StoreParams.res.getString("transfer_not_up_to_date"), "\n", "\n"),
                                        StoreParams.res.getString("Error"), 0);
                                return false;
                            }
                            frame.nonASNTransactionReceipt = nonASNTransactionReceipt;
                            return true;
                        }
                    } catch (Exception e) {
                        PosUtils.logError(e);
                    }
                }
                return false;
            } else {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("must_be_online"),
                        StoreParams.res.getString("Offline"), -1,
                        0);
                return false;
            }
        } else {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("no_security"),
                    StoreParams.res.getString("Insufficient_security"), -1,
                    0);
        }
        return false;
    }

    /**
     * Sets the hidden search field to list this store's incoming stock. It excludes up to 40 of
     * the most recent SSCCs that are locked in state 2 or received, limits to one type when only
     * one is allowed, and appends the SKU filter.
     */
    public void setStockSearchCache(List<String> tranTypes, String skuFilter) {
        try {
            PreparedStatement stmt = sParams.conn.prepareStatement("SELECT SSCC, LAST_UPDATED "
                    + "FROM CARTON_RECEIPT_LOCKS "
                    + "WHERE SSCC IS NOT NULL AND RECEIPT_STATE = 2 "
                    + "UNION SELECT CARTON, RECEIVE_DATE FROM CARTONS_RECEIVED "
                    + "ORDER BY 2 DESC");
            try {
                ResultSet result = stmt.executeQuery();
                try {
                    StringBuilder ssccExclusions = new StringBuilder();

                    // limit ssccs to 40
                    for (int i = 0; result.next() && i < 40; i++) {
                        ssccExclusions.append(",'" + result.getString("SSCC"));
                        ssccExclusions.append("'");
                    }

                    // Example: rows A and B give AND (S.SSCC IS NULL OR S.SSCC NOT IN ('A','B')),
                    // after the leading comma is removed.
                    if (ssccExclusions.length() > 0) {
                        ssccExclusions.deleteCharAt(0);
                        ssccExclusions.insert(0, " AND (S.SSCC IS NULL OR S.SSCC NOT IN (");
                        ssccExclusions.append("))");
                    }

                    String tranTypeFilter = "";
                    // No types gives a condition that matches nothing; two types add no type
                    // condition.
                    if (tranTypes.size() == 0) {
                        tranTypeFilter = " and 1 = 0";
                    } else if (tranTypes.size() == 1) {
                        tranTypeFilter = " and S.TRAN_TYPE = '" + tranTypes.get(0) + "'";
                    }
                    tfIncomingStockSearch.setCache(sParams.cacher, sParams.iconn,
                            1512L,
                            "",
                            "",
                            "S.WIDX = " + sParams.getStoreIdx() + ssccExclusions + tranTypeFilter
                                    + skuFilter);
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Adds to the carton's received list every ASN carton that has a state-2 lock or a
     * CARTONS_RECEIVED row, skipping duplicates, then stores the list back. Example: 3000 cartons
     * are queried in groups of 1498, 1498 and 4.
     */
    private void refreshASNCartonReceived(Carton carton) throws SQLException {
        // query the cartons in the ASN in groups of 1498
        List<String> dbCartons = carton.cartonsInASN.stream().map(sscc -> Utils.StrToDBX(sscc))
                .collect(Collectors.toList());
        List<String> groups = new ArrayList<>();
        int maxCartonSize = 1498;
        for (int i = 0; i < dbCartons.size(); i += maxCartonSize) {
            groups.add(String.join(",", dbCartons.subList(i, Math.min(i + maxCartonSize, dbCartons.size()))));
        }

        List<String> cartonRecv = carton.getCartonsReceivedInASN();
        for (String group : groups) {
            PreparedStatement stmt = sParams.conn
                    .prepareStatement("SELECT sscc  FROM CARTON_RECEIPT_LOCKS WHERE SSCC in (" + group + ")"
                            + "  AND RECEIPT_STATE = 2");
            try {
                ResultSet result = stmt.executeQuery();
                try {
                    while (result.next()) {
                        // Cartons already in the list are not added again, so both queries can
                        // safely report the same SSCC.
                        if (!cartonRecv.contains(result.getString(1))) {
                            cartonRecv.add(result.getString(1));
                        }
                    }
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

            PreparedStatement stmt1 = sParams.conn
                    .prepareStatement("SELECT CARTON  FROM CARTONS_RECEIVED WHERE CARTON in (" + group + ")");
            try {
                ResultSet result = stmt1.executeQuery();
                try {
                    while (result.next()) {
                        if (!cartonRecv.contains(result.getString(1))) {
                            cartonRecv.add(result.getString(1));
                        }
                    }
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }
            } finally {
                if (stmt1 != null) {
                    stmt1.close();
                }
            }
        }
        carton.setCartonsReceivedInASN(cartonRecv);
    }

    /**
     * Locking for Non-ASN transactions TO and PO only
     * 
     * @param tran the transaction to lock(check)
     * @return true/false on whether the lock was successfull
     */
    private boolean nonASNReceiptLocking(NonASNTransaction tran) {
        // Other transaction types pass without taking a lock.
        if (frParent.transType == 251
                || frParent.transType == 250) {
            String transNum = tran.GetTranNum();
            String uniqueLockId = transNum;
            // sending from from ID if on TR order
            if (frParent.transType == 250) {
                // Example: transfer T9 from warehouse 4 locks under 4-T9, while a PO locks under
                // its number alone.
                uniqueLockId = tran.getFromIdx() + "-" + uniqueLockId;
            }

            if (!frParent.lockTransaction(uniqueLockId, transNum, frParent.transType)) {
                frParent.voidTrans(false); // It's not locked so void.
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the costing dialog and returns its cost text once setVisible returns.
     */
    public String changeCostByLines(StyleTable table, StringBuffer assocChangeType) {
        String newCost = "00.0000";
        DlgCosting costDlg = new DlgCosting(frParent);
        costDlg.setVisible(true);
        newCost = costDlg.cost;
        costDlg = null;
        return newCost;
    }

    /**
     * Non-null while the cost-scope dialog is open; changeCost does nothing while it is set.
     */
    CostByLine dlgCost = null;

    /**
     * Asks for a new cost and applies it to selected or all product lines. With more than one
     * product line, a dialog chooses the scope. With one, the scope is selected when a product row
     * is selected and all otherwise. Each costed row's column 7 is refreshed.
     */
    public void changeCost() {
        if (tblStyles.getRowCount() > 0 && dlgCost == null) {
            boolean disableSelected = false;

            String cost = "00.0000";
            boolean canceled = false;
            if (tblStyles.isEditing()) {
                tblStyles.getCellEditor().stopCellEditing();
            }

            StringBuffer costChangeType = new StringBuffer();

            int styleCnt = 0;
            for (int i = 0; i < tblStyles.getRowCount(); i++) {
                if (tblStyles.getItemAt(i) instanceof StyleLine) {
                    styleCnt++;
                }
            }

            // disable changing selected products if none are selected
            boolean productSelected = false;
            int[] listRows = tblStyles.getSelectedRows();
            for (int i = 0; i < listRows.length; i++) {
                if (tblStyles.getItemAt(listRows[i]) instanceof StyleLine) {
                    productSelected = true;
                    break;
                }
            }

            if (!productSelected) {
                disableSelected = true;
            }

            if (styleCnt > 1) {
                dlgCost = new CostByLine(frParent, true, costChangeType);

                // The selected option is disabled when no selected row is a product line.
                if (disableSelected) {
                    dlgCost.bSelected.setEnabled(false);
                }

                dlgCost.setVisible(true);
                if (dlgCost.canceled) {
                    canceled = true;
                }
                dlgCost = null;
            } else {
                if (disableSelected) {
                    costChangeType.append("all");
                } else {
                    costChangeType.append("selected");
                }

            }
            if (!canceled) {
                cost = changeCostByLines(tblStyles, costChangeType);

                // A cost of zero, including the 00.0000 default, applies nothing.
                if (Double.valueOf(cost) == 0) {
                    return;
                }

                Vector<StyleLine> styleLines = new Vector<StyleLine>();
                if (costChangeType.toString().equals("selected")) {
                    int[] selRows = tblStyles.getSelectedRows();
                    // With selected scope but no rows selected, only row 0 is costed, and only if
                    // it is a product line.
                    if (selRows.length == 0 && tblStyles.getRowCount() > 0) {
                        if (tblStyles.getItemAt(0) instanceof StyleLine) {
                            tblStyles.setCosting(0, cost, false);
                            tblStyles.model.fireTableCellUpdated(0, 7);
                        }
                        return;
                    }
                    for (int i = 0; i < selRows.length; i++) {
                        if (tblStyles.getItemAt(selRows[i]) instanceof StyleLine) {
                            tblStyles.setCosting(selRows[i], cost, false);
                            tblStyles.model.fireTableCellUpdated(selRows[i], 7);
                        }

                    }
                } else if (costChangeType.toString().equals("all")) {
                    for (int i = 0; i < tblStyles.getRowCount(); i++) {
                        if (tblStyles.getItemAt(i) instanceof StyleLine) {
                            styleLines.add((StyleLine) tblStyles.getItemAt(i));

                            tblStyles.setCosting(i, cost, false);
                            tblStyles.model.fireTableCellUpdated(i, 7);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the supplier field. For types 248 and 251, fromIdx must be in the loaded supplier
     * list, and an error is shown when it is not; every other type passes.
     */
    private boolean checkSupplier(long fromIdx) {
        tfSupplier.clear();
        if (frParent.transType == 248 || frParent.transType == 251) {
            boolean bFound = false;
            for (int j = 0; j < suppliers.size(); j++) {
                if (suppliers.elementAt(j).getIdx() == fromIdx) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                Object[] objs = {"\n"};
                DlgMessage.showMessage(frParent,
                        MessageFormat.format(SP.getRS("Unable_retrieve_no_supplier_sec"), objs),
                        SP.getRS("Error"), 0);
                return false;
            }
        }
        return true;
    }
}
