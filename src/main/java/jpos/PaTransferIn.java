package jpos;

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
import java.util.List;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import jpos.basscom.swing.BJTextField;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.stockreceipt.DlgCosting;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class PaTransferIn extends PaTransferInAbstract {
  SizeSearchField tfSize =
    new SizeSearchField() {
      @Override
      public void actionValidate() {
        super.actionValidate();
        String barcode = "";
        try {
          SqlQuery sql =
            new SqlQuery(
              sParams.conn,
              "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = "
                + getidx()
            );
          try {
            if (sql.next())
              barcode = sql.getString(1);
          } finally {
            if (sql != null)
              sql.close();
          }
        } catch (SQLException e) {
          PosUtils.logError(e);
        }
        processBarcodeLater(barcode);
      }
    };

  ClrSearchField tfClr =
    new ClrSearchField() {
      @Override
      public void actionValidate() {
        super.actionValidate();
        try {
          SqlQuery sql =
            new SqlQuery(
              sParams.conn,
              "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = "
                + getidx()
            );
          try {
            if (sql.next()) {
              String apn = sql.getString(2);

              if (sql.next())
                tfSize.search(getidx(), tfBarcode.getText(), getText());
              else
                processBarcodeLater(apn);
            }
          } finally {
            if (sql != null)
              sql.close();
          }
        } catch (Exception e) {
          PosUtils.logError(e);
        }
      }
    };

  BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {
    public void actionSearch() {
      if (frParent.isLoggedIn(true)) {
        search = true;

        if (	getText().equals(StoreParams.invalidBarcode) ||
          getText().equals(StoreParams.noTrans) ||
          getText().equals(StoreParams.invalidTrans)	) {
          setText("");
        }

        super.actionSearch();

        requestFocus();
        selectAll();
      }
    }

    public void actionValidate() {
      if (!search)
        return;

      search = false;

      if (	getText().equals(StoreParams.invalidBarcode) ||
        getText().equals(StoreParams.noTrans) ||
        getText().equals(StoreParams.invalidTrans)	) {
        return;
      }
      super.actionValidate();

      try {
        SqlQuery sqlClr =
          new SqlQuery(
            sParams.conn,
            "SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX = "
              + getidx()
          );
        try {
          if (sqlClr.next()) {
            long clridx = sqlClr.getLong(1);
            String clrname = sqlClr.getString(2);

            if (sqlClr.next())
              tfClr.search(getidx(), getText());
            else {
              SqlQuery sqlBarcode =
                new SqlQuery(
                  sParams.conn,
                  "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = "
                    + clridx
                );
              try {
                if (sqlBarcode.next()) {
                  String apn = sqlBarcode.getString(2);
                  if (sqlBarcode.next())
                    tfSize.search(clridx, getText(), clrname);
                  else
                    processBarcodeLater(apn);
                }
              } finally {
                if (sqlBarcode != null)
                  sqlBarcode.close();
              }
            }
          }
          tfBarcode.clear();
        } finally {
          if (sqlClr != null)
            sqlClr.close();
        }
      } catch (Exception e) {
        PosUtils.logError(e);
      }
    }
  };

  private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
  private boolean search = false;
  BJTextField tfTransSearch = new BJTextField(TouchTextField.FontSize.LARGE);
  BJTextField tfPurchOrderSearch = new BJTextField(TouchTextField.FontSize.LARGE);
  BJTextField tfTransferOrderSearch = new BJTextField(TouchTextField.FontSize.LARGE);

  //FIELDS
  StyleTable	tblStyles			;
  private TotalsTable tblTotals;
  private long supIdx = 0;
  LabelSubHeading  	lFrom 			= new LabelSubHeading()					;
  protected BJTextField tfWhse = new BJTextField(TouchTextField.FontSize.LARGE)		;
  protected HintTextField tfSupplier = new HintTextField(SP.getRS("Search_F12"),TouchTextField.FontSize.LARGE)	{

    @Override
    public void actionValidate() {
      if (hasValueChanged()){
        doValidate();
      }
      supIdx = getidx();
      updateProductCosts();
    }
  };
  private SearchPanel supplierSearchPanel = new SearchPanel(tfSupplier);
  protected Vector<Store> 	transferInStores = new Vector<Store>();
  protected Vector<Reference> 	suppliers = new Vector<Reference>()				;

  GridBagLayout 		gridBagLayout = new GridBagLayout()		;
  StringField 			tfDock = new StringField(15,TouchTextField.FontSize.LARGE)		;
  LabelSubHeading			lFeedBack = new LabelSubHeading()					;
  LabelSubHeading 		lDock  = new LabelSubHeading()				;
  LabelSubHeading 		lFeedBack2 = new LabelSubHeading()		;
  StoreParams sParams;

  CostByLine dlgCost=null;

  public PaTransferIn(PosFrame pfrParent) {
    frParent = pfrParent	;
    sParams = frParent.sParams	;
    try {
      jbInit()					;
    } catch(Exception e) {
      PosUtils.logError(e);
    }
  }

  private void jbInit() throws Exception {
    String tableOn="";
    try {
      SqlQuery sql;
      boolean supRef = false, storeRef = false;
      int supPos = 0, storePos = 0;
      //get the reftbl position for supplier group by company
      String supByCompanyWhere="";
      String companyRef="";

      sql = new SqlQuery(sParams.conn, "select rg_ord from reftbl where tblidx = 10 and rgidx = 22");
      try {
        if(sql.next()) {
          supRef = true;

          supPos = sql.getInt(1);
        }
      } finally {
        if (sql != null)
          sql.close();
        sql = null;
      }
      //get the reftbl position for store/warehouse group by company
      sql = new SqlQuery(sParams.conn, "select rg_ord from reftbl where tblidx = 18 and rgidx = 22");
      try {
        if(sql.next()) {
          storeRef = true;

          storePos = sql.getInt(1);
        }
      } finally {
        if (sql != null)
          sql.close();
        sql = null;
      }
      if(supRef && storeRef) {
        //get the company assignment for the current store
        sql = new SqlQuery(sParams.conn, "select ref" + storePos + " from whse where widx = " + sParams.getStoreIdx());
        try {
          if (sql.next())
            companyRef = sql.getString(1);
        } finally {
          if (sql != null)
            sql.close();
          sql = null;
        }
        if (companyRef != null) {
          supByCompanyWhere = " AND SR.REF" + supPos + " = " + companyRef;
          tableOn = "SR.REF" + supPos + " = " + companyRef + " AND ";
        }
      }

      String sqlQuery = "SELECT SR.SUPIDX, SR.CODE, SR.NAME FROM SUPPLIER SR WHERE SR.\"ACTIVE\" = 1 " +
        sParams.sRefSecWhereSUPPLIER +
        supByCompanyWhere +
        " ORDER BY SR.CODE";
      SqlQuery supplierSql = new SqlQuery(sParams.conn, sqlQuery);

      try {
        while (supplierSql.next()) {
          suppliers.add(
            new Reference(
              supplierSql.getString(3),
              supplierSql.getString(2),
              supplierSql.getLong(1)));
        }
      } finally {
        if (supplierSql != null)
          supplierSql.close();
      }

      SqlQuery storeSql =
        new SqlQuery(
          sParams.conn,
          "SELECT W.STORENO, W.WIDX, R.CODE, R.NAME "
            + "FROM WHSE W, REFCODE R "
            + "WHERE R.RCIDX = W.WIDX AND R.RGIDX = 7 AND W.\"TYPE\" <> 'V' AND R.\"ACTIVE\" = 1 "
            + sParams.sWhseRefSecWhereWHSEStkReceipts +
            " "+
            "ORDER BY R.CODE");

      try {
        while (storeSql.next()) {
          transferInStores.add(
            new Store(
              storeSql.getString(4),
              storeSql.getString(3),
              storeSql.getString(1),
              storeSql.getLong(2)));
        }
      } finally
      {
        if (storeSql != null)
          storeSql.close();
      }
    } catch (Exception e1) {PosUtils.logError(e1); }

    tfWhse.setCache(sParams.cacher, 985, "3798,3797", "", "1=1 " + sParams.sWhseRefSecWhereWHSEStkReceipts);
    tfWhse.setSearchKey(KeyEvent.VK_F12);
    tfWhse.searchWithEnter(true);
    tfWhse.setShowSearchForOneResult(true);

    String sqlQuery = tableOn + " SR.\"ACTIVE\" = 1 " + sParams.sRefSecWhereSUPPLIER;
    tfSupplier.setCache(sParams.cacher, 694, "", "", sqlQuery);
    tfSupplier.setSearchKey(KeyEvent.VK_F12);
    tfSupplier.searchWithEnter(true);
    tfSupplier.setShowSearchForOneResult(true);

    setFromField(FrTransferIn.TRANSFER);
    tblStyles = new StyleTable(frParent,null);
    tblStyles.addTableModelListener(
      new PosTableListener() {
        public void tableValueChanging(PosTableModelEvent e) {
          if ((frParent.transnum != null || ((FrTransferIn) frParent).pordidx >= 0) &&
            (frParent.transType == FrTransferIn.TRANSFER || frParent.transType == FrTransferIn.PURCHASE_ORDER) && !((FrTransferIn) frParent).canOverReceipt()) {
            if (e.getColumn() == 6) {
              int row = e.getFirstRow();
              double prevReceived = ((PosDouble) tblStyles.getValueAt(row, 5)).doubleValue(); //originally received
              Object o = e.getNewValue();
              Double d = Double.parseDouble(o.equals("") ? "0.0" : o.toString());
              if (d > tblStyles.getReqQty(row) - prevReceived) {
                notifyOverReceipt();
                e.setAllow(false);
              }
            }
          }
        }

        public void tableChanged(TableModelEvent e) {
          update();
        }
      }
    );

    //Visual put reqTot, tranTot here
    TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel()) {
      public Object getValueAt(int row, int col) {
        if (row != 0)
          return "";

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
            return String.format("%.4f", Double.parseDouble(tblStyles.getTotalCost()));
          default:
            return "";
        }
      }
    };

    tblTotals = new TotalsTable(frParent,tblStyles,totalsTableModel);


    this.setLayout(gridBagLayout);
    tfBarcode.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        tfBarcode_focusGained(e);
      }
    });
    tfBarcode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tfBarcode_actionPerformed(e);
      }
    });
    lFrom.setText(StoreParams.res.getString("Supplier"));

    tfWhse.setFieldWidth(200);

    tfSupplier.setFieldWidth(200);

    tfDock.setFieldWidth(120);
    tfDock.setHorizontalAlignment(SwingConstants.RIGHT);
    tfDock.addFocusListener(new FocusAdapter() {

      public void focusGained(FocusEvent e) {
        tfDock_focusGained(e);
      }
    });
    lFeedBack.setText(StoreParams.res.getString("Transfer"));
    lDock.setText(StoreParams.res.getString("Docket_"));

    this.add(barcodeSearchPanel, new GridBagConstraints(0, 1, 2, 2, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 0), 0, 0));
    this.add(tfDock, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 8, 10, 8), 0, 0));
    this.add(tfWhse, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
    this.add(supplierSearchPanel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
    this.add(tblStyles.getScrollPane(),   new GridBagConstraints(0, 3, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
    this.add(tblTotals.getScrollPane(),  new GridBagConstraints(0, 4, 5, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
    this.add(lFeedBack, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
    this.add(lDock,  				 new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 8, 0, 8), 0, 0));
    this.add(lFrom,   					new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 10), 0, 0));

    this.add(tfClr, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(tfSize, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(lFeedBack2, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 260, 10, 0), 0, 0));
    this.add(tfTransSearch,   					new GridBagConstraints(2, 1, 1, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(tfPurchOrderSearch, new GridBagConstraints(3, 1, 1, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(tfTransferOrderSearch, new GridBagConstraints(2, 1, 1, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    tfTransSearch.setVisible(false);
    tfPurchOrderSearch.setVisible(false);
    tfTransferOrderSearch.setVisible(false);
    tfClr.setVisible(false);
    tfSize.setVisible(false);

    tfTransSearch.setCache(
      sParams.cacher,
      sParams.iconn,
      662,
      "1089,1090,1091,1102",
      "",
      "H.\"ACTIVE\" = 1 AND NVL(H.TRANSFER_COMPLETE_FLAG, 0) = 0 AND H.TO_WIDX = " + sParams.getStoreIdx() + sParams.sWhseRefSecWhereWHSEStkReceipts);
    if(SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.RECEIVING_PO_BY_ASN))
      tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn, 1510, "15115", "", "P.WHSE = " + sParams.getStoreIdx());
    else
      tfPurchOrderSearch.setCache(sParams.cacher, sParams.iconn, 1082, "10391", "", "P.WHSE = " + sParams.getStoreIdx());

    tfTransferOrderSearch.setCache(
      sParams.cacher,
      sParams.iconn,
      1474,
      "14275,14281,14276",
      "",
      "AND H.TOTQ + H.totpack > 0 " + "AND WH.WIDX = " + sParams.getStoreIdx());

    setFocusCycleRoot(true);
    Vector<Component> v= new Vector<Component>();
    v.add(this.tfBarcode);
    v.add(this.tfDock);
    v.add(this.tfWhse);
    v.add(this.tfSupplier);
    v.add(this.tblStyles);
    v.add(this.tfBarcode);
    v.add(frParent.paHead.signInButton);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    this.setFocusTraversalPolicy(ftp);
  }

  private void processBarcodeLater(final String barcode) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          processBarcode(barcode);
          tfBarcode.setText("");
        } catch (BarcodeException be) {
          tfBarcode.setText(be.getMessage());
          tfBarcode.selectAll();
        }
      }
    });
  }

  private void processBarcode(String barcode) throws BarcodeException {
    FrTransferIn frame = (FrTransferIn) frParent;
    if (barcode.length() > 50)
      throw new BarcodeException(StoreParams.invalidBarcode);

    if (
      (frParent.transnum == null &&
        frParent.transType != FrTransferIn.DIRECT &&
        frParent.transType != FrTransferIn.PURCHASE_ORDER ||
        barcode.isEmpty() ||
        barcode.equals(StoreParams.invalidBarcode) ||
        !PosUtils.isProductBarcode(barcode)
      )
    ) {
      //Transaction Barcode
      if ((barcode.length() > 1
        && (barcode.substring(0, 1).toUpperCase().equals("D")
        ||	barcode.substring(0, 1).toUpperCase().equals("P")
        ||	barcode.substring(0, 1).toUpperCase().equals("T")
        ||	barcode.substring(0, 1).toUpperCase().equals("C")
        || barcode.substring(0, 1).toUpperCase().equals("O")
      ))
      ){
        Element transaction = findTransaction(barcode);
        if (transaction == null) {
          throw new BarcodeException(StoreParams.invalidBarcode);
        }

        if (!populateTransaction(barcode, transaction)) {
          frParent.voidTrans(false);
          throw new BarcodeException(StoreParams.invalidTrans);
        }
      } else {
        if (frParent.transnum == null) {
          throw new BarcodeException(StoreParams.noTrans);
        } else {
          throw new BarcodeException(StoreParams.invalidBarcode);
        }
      }
    } else { //non-Transaction Barcode.



      int linenum;

      try {
        String defBarcode = PosUtils.getDefaultBarcode(barcode);

        if (!defBarcode.isEmpty()) {
          linenum = tblStyles.addEAN(defBarcode);

          if (linenum == -1){
            throw new BarcodeException(StoreParams.invalidBarcode);
          }else if (linenum < -1){
            throw new BarcodeException(StoreParams.invalidBarcode);
          }
          if (sParams.bRecptCost && frame.getAdhoc()) {
            long supidx = tfSupplier.getidx();
            supidx = supidx == -1 ? 0 : supidx;
            tblStyles.fetchCostingsFromOnline(linenum, supidx);
          }
        } else
        { // maybe a carton number?
          if (barcode.length() != 20) {
            throw new BarcodeException(StoreParams.res.getString("BarcodeInvalid"));
          } else if (frParent.transType != FrTransferIn.TRANSFER) {
            throw new BarcodeException(StoreParams.invalidBarcode);
          } else {
            sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("carton", barcode).getXML();
            if (sParams.root != null) {
              if (sParams.root.getChild("skus") == null) {
                throw new BarcodeException(StoreParams.cartonContentInvalid);
              }
              List<?> skus = sParams.root.getChild("skus").getChildren();
              if (skus.size() > 0) {
                //check all on this carton are for this transfer and all have barcodes
                for (int i = 0; i < skus.size(); i++) {
                  Element sku = (Element) skus.get(i);

                  String trannum = "";
                  if (sku.getAttribute("trannum") != null) trannum = sku.getAttribute("trannum").getValue();

                  if (!trannum.equals(frParent.transnum)) {
                    Object[] objs = {barcode};
                    throw new BarcodeException(StoreParams.cartonContentInvalid, MessageFormat.format(StoreParams.res.getString("CartonNotOnTrans"), objs));
                  }

                  if (sku.getAttribute("barcode") == null) {
                    Object[] objs = {sku.getAttribute("desc").getValue()};
                    throw new BarcodeException(StoreParams.cartonContentInvalid, MessageFormat.format(StoreParams.res.getString("SkuWithoutBarcode"), objs));
                  }
                }
                for (int i = 0; i < skus.size(); i++) {
                  Element sku = (Element) skus.get(i);
                  int qty;
                  try {
                    qty = sku.getAttribute("qty").getIntValue();
                  } catch (DataConversionException e) {
                    qty = 0;
                  }
                  defBarcode = PosUtils.getDefaultBarcode(sku.getAttribute("barcode").getValue());
                  while (qty > 0) {
                    linenum = tblStyles.addEAN(defBarcode);
                    if (linenum == -1) {
                      throw new BarcodeException(StoreParams.invalidBarcode);
                    }
                    if (sParams.bRecptCost && frame.getAdhoc()) {
                      long supidx = tfSupplier.getidx();
                      tblStyles.fetchCostingsFromOnline(linenum, supidx);
                    }
                    qty--;
                  }
                }
              }
            }
          }
        }
      } catch(NumberFormatException n) {
        throw new BarcodeException(StoreParams.invalidBarcode);
      }
    }
  }

  protected void tfBarcode_actionPerformed(ActionEvent e) {
    frParent.setCursor(StoreParams.waitCursor);
    try {
      processBarcode(tfBarcode.getText());
      tfBarcode.setText("");
      tfBarcode.selectAll();
      tfBarcode.requestFocus();
    } catch (BarcodeException be) {
      if (be.getErrorDetail() != null) {
        DlgMessage.showMessage(frParent, be.getErrorDetail(), StoreParams.res.getString("Stop"), 0);
      }
      tfBarcode.setText(be.getMessage());
      tfBarcode.selectAll();
      tfBarcode.requestFocus();
    }

    frParent.setCursor(StoreParams.normalCursor);
  }

  protected void delLines() {
    //only delete lines if they have no qty received for safe measure - very unlikely anyhow.
    int[] rows = tblStyles.getSelectedRows();

    for (int i = rows.length - 1; i >= 0; i--) {
      if (tblStyles.getOrigQty(rows[i]) == 0) {
        tblStyles.delLine(rows[i], false, true);
      } else {
        tblStyles.setRowSelectionInterval(rows[i], rows[i]);
        Object[] objs = {"\n"};
        DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("This_line_has_already"), objs));
      }
    }
  }

  private Element findTransaction(String number) {
    Element transaction = null;
    try {
      if (number == null || number.length() < 2)
        return null;

      if (number.substring(0, 1).toUpperCase().equals("D")) {
        if (number.length() != 12) {
          return null;
        }
        transaction =
          sParams.OnlineQueryProvider.getOnlineQuery("trans", number.substring(1) +
            "\u0003" +
            4).getXML();

        if (transaction == null) {
          return null;
        }

        if (XMLUtils.getLongValue(transaction, "tr_type") != 249) {
          return null;
        }
        boolean bFound = false;
        long nTmpWidx = XMLUtils.getLongValue(transaction, "widx");
        for (int i = 0; i < transferInStores.size(); i++) {
          if (transferInStores.elementAt(i).getWidx() == nTmpWidx) {
            bFound = true;
            break;
          }
        }
        if (!bFound) {
          return null;
        }

      } else if (number.substring(0, 1).toUpperCase().equals("P")) {
        transaction = sParams.OnlineQueryProvider.getOnlineQuery("porder", number.substring(1)).getXML();

      } else if ((number.substring(0, 1).toUpperCase().equals("T") || number.substring(0, 1).toUpperCase().equals("C"))) {
        transaction =
          sParams.OnlineQueryProvider.getOnlineQuery("transfer", number + "," + sParams.getStoreIdx()).getXML();
      }else if ((number.substring(0, 1).toUpperCase().equals("O"))) {
            transaction = sParams.OnlineQueryProvider.getOnlineQuery(
                               "transferorder", number.substring(1)+","+sParams.getStoreIdx()).getXML();
      }
      if (transaction != null && transaction.getAttribute("widx") == null) transaction = null;
    }catch (Exception e) {
      PosUtils.logError(e);
      transaction = null;
    }
    return transaction;
  }

  private boolean populateTransaction(String number, Element transaction) {
    frParent.voidTrans(false);
    ((PaTransferFoot)frParent.paFoot).bDirect.setEnabled(false);

    try {
      Element root = (Element) transaction.clone();
      ((FrTransferIn) frParent).transRoot = root;

      if (root.getAttribute("widx") == null) {
        return false;
      }

      // check our transaction is valid to receive in. (any addition checks put here as needed)
      if (root.getAttribute("transfer_complete_flag") != null) {
        int nCompleteFlag = root.getAttribute("transfer_complete_flag").getIntValue();
        if (nCompleteFlag == 3) {
          Object[] objs = {"\n"};
          DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("transfer_cancelled"), objs), StoreParams.res.getString("Error"), 0);
          return false;
        } else if (nCompleteFlag > 0) {
          Object[] objs = {"\n"};
          DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("transfer_complete"), objs), StoreParams.res.getString("Stop"), 0);
          return false;
        }
      }

      if (!isDataUpToDate(root)) {
        DlgMessage.showMessage(
          frParent,
          MessageFormat.format(StoreParams.res.getString("transfer_not_up_to_date"), "\n", "\n"),
          StoreParams.res.getString("Error"),
          0);
        frParent.voidTrans(false);
        return true;
      }

      if (root.getAttribute("to_widx") == null
        || root.getAttribute("to_widx").getLongValue() != sParams.getStoreIdx()) {
        Object[] objs = {"\n"};
        String msg = MessageFormat.format(StoreParams.res.getString("This_transfer_has"), objs);
        DlgMessage.showMessage(frParent, msg, StoreParams.res.getString("Stop"), 2);
        frParent.voidTrans(false);
        return true;
      }

      String connote="";
      if (root.getAttribute("connum") != null) {
        connote = StringUtils.nullToEmpty(root.getAttribute("connum").getValue());
        lFeedBack2.setText(SP.getRS("ConNote_X", connote));
      }
      if (root.getAttribute("carrier") != null){
        ((FrTransferIn) frParent).carrier = new Carrier(root.getAttribute("carrier").getLongValue());

        if (!StringUtils.isNullOrEmpty(((FrTransferIn) frParent).carrier.getUrl()))
          lFeedBack2.setLink(((FrTransferIn) frParent).carrier.getUrl(connote));
      }

      if (tblStyles.populate(root) == false) {
        Object[] objs = {"\n"};
        DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("There_was_an_error"), objs), StoreParams.res.getString("Invalid"), 0);
        return false;
      }

      if (!StringUtils.isNullOrEmpty(number) && number.substring(0,1).toUpperCase().equals("O")) {
        frParent.setTransnum(root.getAttribute("trans_number").getValue());
        frParent.setTransType(1);

        // get the warehouse

        tfWhse.clear();

        if (root.getAttribute("widx") != null) {
          Store store = getTransferInStore(root.getAttribute("widx").getLongValue());
          if (store != null) {
            tfWhse.setAll(store.getWidx(), store.getCode(), store.getName());
          } else {
            tfWhse.clear();
          }
        }
      } else if (!StringUtils.isNullOrEmpty(number) && number.substring(0, 1).toUpperCase().equals("P")) {
        ((FrTransferIn) frParent).pordidx = root.getAttribute("pordidx").getLongValue();
        frParent.setTransType(FrTransferIn.PURCHASE_ORDER);

        // get the supplier

        tfSupplier.clear();

        if (root.getAttribute("widx") != null) {
          boolean bFound = false;
          for (int j = 0; j < suppliers.size(); j++) {
            if (suppliers.elementAt(j).getIdx() == root.getAttribute("widx").getLongValue()) {
              tfSupplier.setAll(suppliers.elementAt(j).getIdx(),
                suppliers.elementAt(j).getCode(),
                suppliers.elementAt(j).getName());
              bFound = true;
              break;
            }
          }
          if (!bFound) {
            Object[] objs = {"\n"};
            DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("Unable_retrieve_no_supplier_sec"), objs), StoreParams.res.getString("Error"), 0);
            return false;
          }
        }
      } else {
        frParent.setTransnum(root.getAttribute("trans_number").getValue());
        frParent.setTransType(FrTransferIn.TRANSFER);

        // get the warehouse

        tfWhse.clear();

        if (root.getAttribute("widx") != null) {
          Store store = getTransferInStore(root.getAttribute("widx").getLongValue());
          if (store != null) {
            tfWhse.setAll(store.getWidx(), store.getCode(), store.getName());
          } else {
            tfWhse.clear();
          }
        }

        //get online received qty
        db_populateQty(root.getAttribute("trans_number").getValue(), null);

      }
      update();

      if (tblStyles.getReqQty() == 0) {
        Object[] objs = {"\n"};
        DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("There_are_no_qtys_on"), objs));
        return false;
      }

      if (frParent.transType == FrTransferIn.PURCHASE_ORDER || frParent.transType == FrTransferIn.TRANSFER) {
        String transNum = root.getAttribute("trans_number").getValue();
        String uniqueLockId = transNum;
        if (frParent.transType == FrTransferIn.TRANSFER) {
          uniqueLockId = root.getAttribute("widx").getValue() + "-" + uniqueLockId;
        }
        if (frParent.lockTransaction(uniqueLockId, transNum, frParent.transType) == false) {
          frParent.voidTrans(false);
          return true;
        }
        if (!isDataUpToDate(root)) {
          DlgMessage.showMessage(
            frParent,
            MessageFormat.format(StoreParams.res.getString("transfer_not_up_to_date"), "\n", "\n"),
            StoreParams.res.getString("Error"),
            0);
          frParent.voidTrans(false);
          return true;
        }
      }
      return true;
    }catch (Exception e)
    {
      PosUtils.logError(e);
      return false;
    }
  }

  protected void update() {
    ((FrTransferIn) frParent).setButtons();
  }

  protected void db_populateQty(String num, String vhidx) {
    String from_widx = (frParent.transType == FrTransferIn.TRANSFER && tfWhse.getidx() > 0 ? String.valueOf(tfWhse.getidx()) : "");

    try {
      SqlQuery sql =
        new SqlQuery(
          sParams.conn,
          "SELECT H.TRANS_NUMBER, H.DOCKET_NUMBER, D.SKUIDX, D.QTY FROM RET_TRANH H, RET_TRAND D, STYLE S, CLR C, SKU K "
            + "WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE = "+frParent.transType+" AND D.SKUIDX = K.SKUIDX AND K.CLRIDX = C.CLRIDX "
            + "AND C.STYLEIDX = S.STYLEIDX "
            + " AND H.TRANS_NUMBER = "
            + PosUtils.StringToSqlString(num)
            + (vhidx != null ? " AND H.VHIDX < " + vhidx : "")
            + (!from_widx.equals("") ? " AND H.FROM_WIDX = " + from_widx : "")
            + " ORDER BY S.STYLECODE, C.CLRCODE, K.SIZESEQ ");

      try {
        while(sql.next()) {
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

  //methods
  protected void setFromField(int type) {
    if (type == FrTransferIn.PURCHASE_ORDER || type == FrTransferIn.DIRECT) {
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

  protected void receiptAll() {
    if (tblStyles.isEditing())
      tblStyles.getCellEditor().stopCellEditing();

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

  public Store getTransferInStore(long widx) {
    for (int i = 0; i < transferInStores.size(); i++) {
      if (transferInStores.elementAt(i).getWidx() == widx) {
        return transferInStores.elementAt(i);
      }
    }
    return null;
  }

  private boolean isDataUpToDate(Element transaction) {

    PosDateFormatter headOfficeLastRecDate =
      new PosDateFormatter(null, 3, 3, 2);

    if (transaction.getAttribute("last_received_date") != null) {
      try {
        headOfficeLastRecDate.setTimestampInternal(transaction.getAttribute("last_received_date").getValue());
      } catch (Exception e) {
      }
    }

    boolean isPurchaseOrder = transaction.getName().equals("porder");

    long fromWarehouse = 0;

    if (!isPurchaseOrder && transaction.getAttribute("widx") != null) {
      try {
        fromWarehouse = transaction.getAttribute("widx").getLongValue();
      } catch (DataConversionException e) {
      }
    }

    String transactionNumber = isPurchaseOrder ? transaction.getAttributeValue("pordidx") : transaction.getAttributeValue("trans_number");

    Timestamp localLastRecDate = getLastReceiveDate(transactionNumber, fromWarehouse, isPurchaseOrder);

    if (localLastRecDate == null) {
      return true;
    } else if (headOfficeLastRecDate.getTimestamp() != null && localLastRecDate.getTime() <= headOfficeLastRecDate.getTimestamp().getTime()) {
      return true;
    }

    return false;
  }

  // returns the last date the transaction was received or NULL if not received
  private Timestamp getLastReceiveDate(String transactionNumber, long fromWarehouse, boolean isPurchaseOrder) {

    PreparedStatement stmt = null;

    try {
      if (!isPurchaseOrder) {
        stmt =
          sParams.conn.prepareStatement(
            "SELECT MAX(H.TRAND) AS TRAND FROM RET_TRANH H "
              + "WHERE H.TR_TYPE = 250 AND H.TRANS_NUMBER = ? AND H.FROM_WIDX = ? AND H.\"ACTIVE\" = 1");
        stmt.setString(1, transactionNumber);
        stmt.setLong(2, fromWarehouse);
      } else {
        stmt =
          sParams.conn.prepareStatement(
            "SELECT MAX(H.TRAND) AS TRAND FROM RET_TRANH H "
              + "WHERE H.TR_TYPE = 251 AND H.PORDIDX = ? AND H.\"ACTIVE\" = 1");
        stmt.setString(1, transactionNumber);
      }
      ResultSet result = stmt.executeQuery();
      try {
        if (result.next()) {
          Timestamp time = result.getTimestamp("trand");
          if (time != null){
            // truncate to whole seconds
            time.setTime(time.getTime() / 1000 * 1000);
          }
          return time;
        }
      } finally {
        if (result != null)
          result.close();
      }
    } catch (SQLException e) {
      PosUtils.logError(e);
    } finally {
      PosUtils.closeStatement(stmt);
    }

    return null;
  }

  public String changeCostByLines(StyleTable table, StringBuffer assocChangeType){
    //open new window to get the new cost
    String newCost = "00.0000";
    DlgCosting costDlg = new DlgCosting(frParent);
    costDlg.setVisible(true);
    newCost = costDlg.cost;

    costDlg = null;
    return newCost;
  }

  public void changeCost(){

    if ((tblStyles.getRowCount()>0) && (dlgCost == null)){
      boolean disableSelected = false;
      String cost = "00.0000";
      boolean canceled = false;

      if (tblStyles.isEditing())
        tblStyles.getCellEditor().stopCellEditing();


      StringBuffer costChangeType = new StringBuffer();
      int styleCnt = 0;
      for(int i = 0 ; i < tblStyles.getRowCount(); i++){
        if (tblStyles.getItemAt(i) instanceof StyleLine)
          styleCnt++;
      }
      //check whether any selected line is a style
      boolean productSelected = false;
      int[] listRows = tblStyles.getSelectedRows();
      for(int i = 0; i < listRows.length; i++){
        if (tblStyles.getItemAt(listRows[i]) instanceof StyleLine){
          productSelected = true;
          break;
        }
      }

      if (!productSelected)
        disableSelected = true;

//			how many style lines are shown?
      if (styleCnt > 1){ //ask user for change to all lines

        dlgCost = new CostByLine(frParent , true , costChangeType);
        if (disableSelected){
          dlgCost.bSelected.setEnabled(false);
        }
        dlgCost.setVisible(true);
        if (dlgCost.canceled)
          canceled = true;
        dlgCost = null;
      }
      else{										//only 1 style line is shown
        if (disableSelected)			//no selected rows are styles
          costChangeType.append("all");
        else												//okay to make costTypeChange selected
          costChangeType.append("selected");
      }
      if (!canceled){
        cost = changeCostByLines(tblStyles, costChangeType);

        if (Double.valueOf(cost) == 0.0)
          return;

        Vector<StyleLine> styleLines = new Vector<StyleLine>();
        if (costChangeType.toString().equals("selected")){
          int[] selRows = tblStyles.getSelectedRows();
          if ((selRows.length == 0) && (tblStyles.getRowCount()>0)){
            if (tblStyles.getItemAt(0) instanceof StyleLine){
              tblStyles.setCosting(0, cost, false);
              tblStyles.model.fireTableCellUpdated(0,7);
            }
            return;
          }
          for(int i =0; i < selRows.length;i++){

            if (tblStyles.getItemAt(selRows[i]) instanceof StyleLine){
              tblStyles.setCosting(selRows[i], cost, false);
              tblStyles.model.fireTableCellUpdated(selRows[i],7);
            }
          }
        }else
        if (costChangeType.toString().equals("all")){
          for(int i = 0 ; i < tblStyles.getRowCount();i++){
            if (tblStyles.getItemAt(i) instanceof StyleLine){
              styleLines.add((StyleLine)tblStyles.getItemAt(i));
            tblStyles.setCosting(i, cost, false);
            tblStyles.model.fireTableCellUpdated(i,7);
          }
          }
        }
      }
    }
  }

  public void processBarcodes(Vector<String> vBarcodes) {
    frParent.setCursor(StoreParams.waitCursor);

    for (int i = 0; i < vBarcodes.size(); i++) {
      String barcode = vBarcodes.elementAt(i);
      try {
        if (barcode.indexOf(",") > 0)
          barcode = barcode.substring(0, barcode.indexOf(","));

        processBarcode(barcode);
      } catch (BarcodeException e) {
        Object[] objs = {e.getMessage() + " " + barcode, "\n"};
        int result =
          DlgMessage.showMessage(
            frParent,
            MessageFormat.format(StoreParams.res.getString("ContinueProceed"), objs),
            StoreParams.res.getString("Continue_"),
            0,
            3);
        if (result == 1)
          break;
      }
    }

    tfBarcode.setText("");
    tfBarcode.selectAll();
    tfBarcode.requestFocus();
    frParent.setCursor(StoreParams.normalCursor);
  }

    public void updateProductCosts() {
        if (supIdx == -1) {
            supIdx = 0;
        }

        Vector<StyleLine> searchedLines = new Vector<StyleLine>();
        long widx = sParams.getStoreIdx();
        String skuString = "";

        for (StyleLine line : tblStyles.getStyleLines()) {
            if (line.getDefault()) {
                skuString = skuString + line.getSkuidx() + ",";
                searchedLines.add(line);
            }
        }

        if (!skuString.isEmpty() && skuString.charAt(skuString.length() - 1) == ','){
            skuString = skuString.substring(0, skuString.length() - 1);
        }

        if (SP.sParams.checkIConn() && skuString != "") {
            Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_costs", Long.toString(supIdx) + "," + Long.toString(widx) + "," + skuString).getXML();
            if (result != null) {
                //List of skucosts
                List<?> Costs = result.getChildren();
                for (Object cost : Costs) {
                    Element tempEle = (Element) cost;
                    if (tempEle != null && tempEle.getAttribute("cost") != null) {
                        double newCost = Double.parseDouble(tempEle.getAttributeValue("cost"));
                        if (tempEle.getAttribute("sku") != null) {
                            try {
                                long skuToCompare = tempEle.getAttribute("sku").getLongValue();
                                for (StyleLine line : searchedLines) {
                                    if (line.getSkuidx() == skuToCompare) {
                                        line.setCosting(String.valueOf(newCost), true);
                                        break;
                                    }
                                }
                                //Update display
                                tblStyles.model.fireTableDataChanged();
                            } catch (Exception e) {
                                //just swallow
                            }
                        }
                    }
                }
            }

        }
    }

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
}
