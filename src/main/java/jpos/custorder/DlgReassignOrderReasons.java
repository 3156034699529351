/*
 * Lets a user reject a customer order so that its outstanding stocked products can be reassigned,
 * records a reason, and then re-runs automatic reservation. The order lines come either from the
 * caller or, in the order-list constructor, from an online query keyed by vhidx.
 * ProductDetailsModel reduces them to products with unpacked stocked quantity, and a one-row
 * totals table sums their prices. Reassign closes this dialog, opens DlgReason and, once a reason
 * is chosen, sends a payload to FrSales.rejectCustOrder. On success it either flags the rejection
 * or voids the current sale, then builds a reservation from two further online queries. Each query
 * overwrites the shared SP.sParams.root.
 */
package jpos.custorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

import jpos.DlgReason;
import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFrame;
import jpos.PosMenuController;
import jpos.PosScrollPane;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.SystemSettings;
import jpos.TotalsTable;
import jpos.TotalsTableModel;
import jpos.User;
import jpos.reservation.auto.AutoReservation;
import jpos.reservation.auto.ReAssignReservation;
import jpos.reservation.model.ResvTranDetail;
import jpos.reservation.model.ResvTranHeader;
import jpos.ui.DialogButton;

import org.jdom.Element;

public class DlgReassignOrderReasons extends PosDialog {
	private long vhidx;
	private User user;
	/**
	 * Set only when a rejection succeeds on the order-list path, and read through
	 * getHasRejectedOrder; the sales path voids the transaction instead.
	 */
	private boolean hasRejectedOrder = false;
	/**
	 * Selects the order-list behaviour: the lines come from the online query, the price column
	 * shows line prices rather than net values, and a successful rejection sets hasRejectedOrder
	 * instead of voiding the sale.
	 */
	private boolean isFromOrderList = false;
	public DespatchInfo despatchInfo = new DespatchInfo();
	
	GridBagLayout gridBagLayout = new GridBagLayout();
	PosScrollPane scrollPane = new PosScrollPane();	
	DialogButton bReassign = new DialogButton("");
	DialogButton bCancel = new DialogButton("");
	PosTable tblProductDetails;	
	private TotalsTable tblTotals;
	
	private List<StyleLine> styleLines;
	
	/**
	 * Reason category passed to DlgReason when the reassignment reason is collected.
	 */
	public static final int REASSIGN_REASONS = 462;
	/**
	 * Stock formula id passed to StyleLine.getStockQuantity to fill the free-stock column.
	 */
	public static final int POS_FREE_STOCK_FORMULA_ID = 22;
	/**
	 * Compared, ignoring case, with the ORDER_REASSIGNMENT_REASON_REQUIRED setting; the result of
	 * the comparison is passed to DlgReason.
	 */
	public static final String YES_NOTES_MANDATORY = "Yes";
	
	private static final int TOT_TABLE_TOTAL_ROW = 0;

	/**
	 * Column indices shared by ProductDetailsModel and the totals model, so the totals row lines
	 * up under the product table.
	 */
	private static final int COL_PRODUCT_DETAILS = 0;
	private static final int COL_QUANTITY = 1;
	private static final int COL_FREE_STOCK = 2;
	private static final int COL_PRICE = 3;
	private static final int NUM_COLUMNS = 4;

	/**
	 * Constructor.
	 * 
	 * @param frame Parent frame.
	 * @param styleLines List of StyleLine objects associated with order.
	 * @param title Display title.
	 * @param modal True if modal.
	 * @param vhidx Vhidx for the order.
	 * @param user User details to perform this action.
	 */
	public DlgReassignOrderReasons(PosFrame frame, List<StyleLine> styleLines, String title, boolean modal, long vhidx, User user) {
		super(frame, title, modal);

		this.styleLines = styleLines;
		this.vhidx = vhidx;
		this.user = user;

		// Layout failures are logged rather than thrown, so the dialog is still constructed.
		try {
			jbInit();
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param frame Parent frame.
	 * @param title Display title.
	 * @param modal True if modal.
	 * @param vhidx Vhidx for the order.
	 * @param user User details to perform this action.
	 */
	public DlgReassignOrderReasons(PosFrame frame, String title, boolean modal, long vhidx, User user) {
		super(frame, title, modal);

		// Must be set before jbInit builds the table model, because getProductList reads it to
		// choose between line price and net value.
		isFromOrderList = true;
		this.vhidx = vhidx;
		// Called outside the try block, so a malformed attribute in the reply throws out of the
		// constructor. With no connection, or a vhidx of 0 or less, the list is empty and the
		// table has no rows.
		this.styleLines = getStyleLines();
		this.user = user;
		
		try {
			jbInit();
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}

	void jbInit() throws Exception {
		// Panel props		
		this.setMinimumSize(new Dimension(800, 600));
		JPanel panelFooter = new JPanel(new GridBagLayout());
		JPanel panelBody = new JPanel(new GridBagLayout());
		this.getContentPane().setLayout(gridBagLayout);		

		// Table props
		tblProductDetails = new PosTable(this,new ProductDetailsModel(styleLines));				
		// The totals model has a single row: the resource text for Total under the product column,
		// the summed price under the price column, and blanks elsewhere.
		TotalsTableModel totalsTableModel = new TotalsTableModel(tblProductDetails.getModel())
		{
			public Object getValueAt(int row, int col) {
				if (row == TOT_TABLE_TOTAL_ROW) {
					if (col == COL_PRICE) {
						return new PosDouble(((ProductDetailsModel) tblProductDetails.getModel()).getColumnTotal(col));
					}
					if (col == COL_PRODUCT_DETAILS) {
						return StoreParams.res.getString("Total");
					}
				}
				return "";
			}

			public int getRowCount() {
				return 1;
			}
		};
		this.tblTotals = new TotalsTable(frParent, tblProductDetails, totalsTableModel);
		tblProductDetails.getColumnModel().getColumn(COL_PRODUCT_DETAILS).setMinWidth(300);
		tblProductDetails.getColumnModel().getColumn(COL_QUANTITY).setMinWidth(80);
		tblProductDetails.getColumnModel().getColumn(COL_FREE_STOCK).setMinWidth(80);
		tblProductDetails.getColumnModel().getColumn(COL_PRICE).setMinWidth(80);
		
		bReassign.setText(StoreParams.res.getString("Reassign"));
		bReassign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okDialog();				
			}
		});
		
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}
		});
		
		// Scrollpane props
		scrollPane.setMinimumSize(new Dimension(800, 26));
		scrollPane.setPreferredSize(new Dimension(800, 200));

		// Components props
		this.getContentPane().add(panelBody,new GridBagConstraints(0, 0, 3, 1, 2.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));		
		panelBody.add(scrollPane,new GridBagConstraints(0, 0, 3, 1, 2.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));		
		panelBody.add(this.tblTotals.getScrollPane(),new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0,GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.getContentPane().add(panelFooter,new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));
		panelFooter.add(bReassign, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		panelFooter.add(bCancel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		scrollPane.getViewport().add(tblProductDetails, null);
		
		PosUtils.centreWindow(this);
	}

	/**
	 * Close the dialog.
	 */
	public void cancelDialog() {
		dispose();
	}

	/**
	 * Show new dialog for collecting the 'reason' for rejecting the order
	 * and attempt reassignment.
	 */
	public void okDialog() {
		// The dialog closes before the reason prompt opens, so cancelling the reason leaves
		// nothing of this dialog on screen.
		dispose();
		// Both buffers are passed to DlgReason, with -1 meaning no reason. If reasonIdx still
		// reads -1 afterwards, nothing further happens.
		StringBuffer reasonIdx = new StringBuffer("-1");
		StringBuffer notes = new StringBuffer();
		DlgReason reason = new DlgReason(
				PosMenuController.getInstance().getOpenFrame(),
				SP.getRS("Reassign_Order_Reason"), true, REASSIGN_REASONS,
				reasonIdx, notes,
				true,
				"", 250,
				SystemSettings.getInstance().getText(SystemSettings.SystemSetting.ORDER_REASSIGNMENT_REASON_REQUIRED).equalsIgnoreCase(YES_NOTES_MANDATORY),
				false);
		reason.setVisible(true);
		if (!reasonIdx.toString().equals("-1")) {
			// If override security user empty set memidx to order users idx			
			Security.OverrideUser overrideUser = new Security.OverrideUser();
			long memidx = overrideUser.getUser() == null ? user.getMemidx() : overrideUser.getUser().getMemidx();
			// The wait cursor is restored both on the success return and in the fall-through
			// below, which also covers a user who is not logged in and a failed rejection.
			frParent.setCursor(StoreParams.waitCursor);
			if (((FrSales) frParent).isLoggedIn(false)) {
				Map<String, Object> payload = new HashMap<String, Object>();

				// The payload carries the order id, the acting member, the store, the reason index
				// and notes buffers, and the Product rows currently shown in the table.
				payload.put("vhidx", vhidx);
				payload.put("memidx", memidx);
				payload.put("widx", sParams.getStoreIdx());
				payload.put("reason_rcidx", reasonIdx);
				payload.put("reason_notes", notes);
				payload.put("products", ((ProductDetailsModel) tblProductDetails.getModel()).getProducts());

				// Only a successful rejection changes any state. The order-list path sets
				// hasRejectedOrder and the sales path voids the open transaction; both then redo
				// reservations for the chosen reason.
				if (((FrSales) frParent).rejectCustOrder(payload)) {
					if (isFromOrderList) {
						hasRejectedOrder = true;						
					} else {
						((FrSales) frParent).voidTrans(false);
					}
					// reasonIdx is known not to be -1 here; autoReserveReassignment parses it as
					// an integer reason id.
					autoReserveReassignment(reasonIdx, notes);
					frParent.setCursor(StoreParams.normalCursor);
					dispose();
					return;
				}
			}

			frParent.setCursor(StoreParams.normalCursor);
		}
	}
	
	/**
	 * Builds a ReAssignReservation for the reason and gives it the order header and detail lines
	 * fetched online. It executes only when the frame's reservation handler reports the
	 * reservation type enabled; otherwise the fetched data goes unused. A reason index that is not
	 * numeric makes parseInt throw.
	 */
	private void autoReserveReassignment(StringBuffer reasonIdx, StringBuffer notes) {
		FrSales frSale = (FrSales) frParent;
		AutoReservation reAssignReserv = new ReAssignReservation((FrSales) frParent, Integer.parseInt(reasonIdx.toString()));
		
		// The header is null when vhidx is not positive, the connection check fails, or the reply
		// is empty or cannot be parsed.
		ResvTranHeader tranh = getTransactionHeader();
		reAssignReserv.setTranH(tranh);
		
		List<ResvTranDetail> trand = getTransactionDetails();
		
		boolean isAllow = frSale.getResvHandler().checkReservationTypeEnabled();
		if (isAllow) {
			reAssignReserv.executeReservation(trand);
		}
	}
	
	/**
	 * Load the header of the order being reassigned from the online query.
	 * 
	 * @return The header, or null if it could not be loaded.
	 */
	@SuppressWarnings("unchecked")
	private ResvTranHeader getTransactionHeader() {
		ResvTranHeader transaction = null;
		// Returns null unless vhidx is positive, the connection check passes, and the reply root
		// is named reassign_custorder_header with at least one child; only the first child is
		// used.
		if (vhidx > 0) {
			if (sParams.checkIConn()) {
				// Stores the reply in the shared SP.sParams.root, replacing the result of any
				// earlier query.
				SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("reassign_custorder_header", vhidx + "").getXML();
				if (sParams.root != null){
					if (sParams.root.getName().equals("reassign_custorder_header")) {
						if (sParams.root.getChildren().size() > 0) {
							try {
								Element element = (Element) sParams.root.getChildren().get(0);
								transaction = new ResvTranHeader(element);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} 
				}
			}
		}
		return transaction;
	}
	
	@SuppressWarnings("unchecked")
	private List<ResvTranDetail> getTransactionDetails() {
		// Returns an empty list for a non-positive vhidx, a failed connection check, or a reply
		// without the expected root or children.
		List<ResvTranDetail> result = new ArrayList<ResvTranDetail>();
		if (vhidx > 0) {
			if (sParams.checkIConn()) {
				SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("reassign_custorder_details", vhidx + "").getXML();
				if (sParams.root != null){
					if (sParams.root.getName().equals("reassign_custorder_details")) {
						if (sParams.root.getChildren().size() > 0) {
							try {
								// One ResvTranDetail is built per child element. The try wraps the
								// whole loop, so the first missing required attribute or bad
								// number stops parsing, and the lines already added are still
								// returned.
								for (int i = 0; i < sParams.root.getChildren().size(); i++) {
									Element element = (Element) sParams.root.getChildren().get(i);
									ResvTranDetail transaction = new ResvTranDetail();
									transaction.setActive(1);
									// vhidx is a long narrowed through its string form; a value
									// above Integer.MAX_VALUE makes parseInt throw, which ends the
									// loop.
									transaction.setVhidx(Integer.parseInt(String.valueOf(vhidx)));
									transaction.setVshidx(Integer.parseInt(element.getAttribute("vshidx").getValue()));
									transaction.setSkuidx(Integer.parseInt(element.getAttribute("skuidx").getValue()));
									transaction.setTransNumber(element.getAttribute("transNumber").getValue());
									transaction.setPrice(new BigDecimal(element.getAttribute("price").getValue()));
									transaction.setQty(new BigDecimal(element.getAttribute("qty").getValue()));
									transaction.setGross(new BigDecimal(element.getAttribute("gross").getValue()));
									transaction.setNet(new BigDecimal(element.getAttribute("net").getValue()));
									transaction.setOrigPrice(new BigDecimal(element.getAttribute("origPrice").getValue()));
									transaction.setSrepidx(Integer.parseInt(element.getAttribute("detailSrepidx").getValue()));
									transaction.setLineCode(element.getAttribute("lineCode").getValue());
									transaction.setLineType(Integer.parseInt(element.getAttribute("lineType").getValue()));
									transaction.setSequenceNumber(Integer.parseInt(element.getAttribute("sequenceNumber").getValue()));
									transaction.setStkflag(new BigDecimal(element.getAttribute("stkflag").getValue()));
									transaction.setTaxper(new BigDecimal(element.getAttribute("taxper").getValue()));
									transaction.setFromWidx(Integer.parseInt(element.getAttribute("fromWidx").getValue()));
									transaction.setDeliverWidx(Integer.parseInt(element.getAttribute("widx").getValue()));
									// For optional attributes, an absent text or decimal value
									// becomes null, and an absent discountReasidx becomes 0.
									transaction.setDescrip1(element.getAttribute("descrip1") != null ? element.getAttribute("descrip1").getValue() : null);
									transaction.setDescrip2(element.getAttribute("descrip2") != null ? element.getAttribute("descrip2").getValue() : null);
									transaction.setDiscount(element.getAttribute("discount") != null ? new BigDecimal(element.getAttribute("discount").getValue()) : null);
									transaction.setDiscountPer(element.getAttribute("discountPer") != null ? new BigDecimal(element.getAttribute("discountPer").getValue()) : null);
									transaction.setDiscountReasidx(element.getAttribute("discountReasidx") != null ? Integer.parseInt(element.getAttribute("discountReasidx").getValue()) : 0);
									transaction.setDiscountNotes(element.getAttribute("discountNotes") != null ? element.getAttribute("discountNotes").getValue() : null);
									transaction.setPurchaseCost(element.getAttribute("purchaseCost") != null ? new BigDecimal(element.getAttribute("purchaseCost").getValue()) : null);
									transaction.setBestCost(element.getAttribute("bestCost") != null ? new BigDecimal(element.getAttribute("bestCost").getValue()) : null);
									result.add(transaction);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Load the order's SKUs from the online query as a styleline list to render in the table.
	 * 
	 * @return StyleLine list
	 */
	@SuppressWarnings("unchecked")
	private List<StyleLine> getStyleLines() {
		// The reply root must be named transaction_skus. Each child becomes a StyleLine built from
		// its skuidx and qty, and its price is set afterwards. There is no try here, so a missing
		// attribute or bad number propagates to the caller.
		List<StyleLine> result = new Vector<StyleLine>();
		
		if (vhidx > 0) {
			if (sParams.checkIConn()) {
				SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("transaction_skus", vhidx + "").getXML();
				if (sParams.root != null){
					if (sParams.root.getName().equals("transaction_skus")) {
						if (sParams.root.getChildren().size() > 0) {
							for (int i = 0; i < sParams.root.getChildren().size(); i++) {
								Element element = (Element) sParams.root.getChildren().get(i);
								StyleLine newLine = new StyleLine(
									Long.parseLong(element.getAttribute("skuidx").getValue()),
									Integer.parseInt(element.getAttribute("qty").getValue()),
									SP.sParams, SP.sParams.bUsingSOHInCustOrders);
								// Price is set from the attribute text, parsed through PosDouble.
								newLine.setPrice(new PosDouble(element.getAttribute("price").getValue()).doubleValue());
								result.add(newLine);
							}
						}
					} 
				}
			}
		}
		return result;
	}
		
	/**
	 * Meaningful only for the order-list constructor; it stays false otherwise.
	 */
	public boolean getHasRejectedOrder() {
		return hasRejectedOrder;
	}

	/**
	 * Read-only table model listing the products associated with the order.
	 */
	private class ProductDetailsModel extends AbstractTableModel {
		/**
		 * Filled once in the constructor; the same Vector is returned by getProducts and sent in
		 * the rejection payload.
		 */
		Vector<Product> products = new Vector<Product>();

		/**
		 * Constructor.
		 * 
		 * @param lines List of StyleLine objects associated with order.
		 */
		public ProductDetailsModel(List<StyleLine> lines) {
			products = getProductList(lines);			
		}

		public int getRowCount() {
			return products.size();
		}

		public int getColumnCount() {
			return NUM_COLUMNS;
		}
		
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case COL_PRODUCT_DETAILS: return StoreParams.res.getString("Product_Details");
			case COL_QUANTITY: return StoreParams.res.getString("Quantity");
			case COL_FREE_STOCK: return StoreParams.res.getString("Free_Stock");
			case COL_PRICE: return StoreParams.res.getString("Price");
			default: return "";
			}			
		}

	    public boolean isCellEditable(int rowIndex, int columnIndex) {
	    	return false;	    	
	    }

		/**
		 * Quantity and free stock are cut to int for display, so 2.5 shows as 2; price is wrapped
		 * in PosDouble.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case COL_PRODUCT_DETAILS: return products.elementAt(rowIndex).getTitle();
			case COL_QUANTITY: return (int) products.elementAt(rowIndex).getQuantity();
			case COL_FREE_STOCK: return (int) products.elementAt(rowIndex).getFreeStock();
			case COL_PRICE: return new PosDouble(products.elementAt(rowIndex).getPrice());			
			default: return "";
			}
		}
		
		/**
		 * Sums the price of every product whatever column is passed; the totals model asks for it
		 * only under the price column. For example, prices of 10.0 and 4.5 give 14.5.
		 */
		public double getColumnTotal(int col) {
			double totalPrice = 0;
			for(Product product : products) {
				totalPrice += product.getPrice();
			}
			return totalPrice;
		}
		
		/**
		 * Convert StyleLine list into Product list.
		 * 
		 * @param styleLines StyleLine list.
		 * @return Product list
		 */
		private Vector<Product> getProductList(List<StyleLine> styleLines) {
			Vector<Product> result = new Vector<Product>();
						
			for (StyleLine line : styleLines) {
				// Only stocked lines (stkFlag 1) with unpacked quantity are listed, and the row
				// quantity is the unpacked part. For example, qty 3 with 1 packed gives a row of
				// 2, while qty 3 with 3 packed is skipped.
				double outstandingToPacked = line.getQty() - line.getPackedQty();
				if (line.getStkFlag() == 1 && outstandingToPacked > 0) {
					// The order-list path shows the line price from the query, while the sales
					// path shows the line's net value.
					if (isFromOrderList) {
						result.add(new Product(outstandingToPacked, line.getFullSkuDescription(), line.getPrice(), String.valueOf(line.getSkuidx()), "", "", line.getStockQuantity(POS_FREE_STOCK_FORMULA_ID)));
					} else {
						result.add(new Product(outstandingToPacked, line.getFullSkuDescription(), line.getNet(), String.valueOf(line.getSkuidx()), "", "", line.getStockQuantity(POS_FREE_STOCK_FORMULA_ID)));
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Property accessor for new list of models to reassign.
		 * 
		 * @return Reassign model list.
		 */
		public Vector<Product> getProducts() {
			return products;
		}
	}
	
    /**
     * Reports every key press as not handled.
     */
    protected boolean myKeyPressed(KeyEvent e)
    {
        boolean handled = false;

        return handled;
    }
}
