package jpos;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import jpos.ui.DialogButton;

/**
 * The numbered searches of the search fields (sParams.cacher). Each definition is a SELECT whose
 * first three columns are IDX, CODE and NAME (further columns are only shown); "{where}" is
 * replaced by the where clause the field was given. The column ids the fields pass name display
 * columns of the original product and are not used: each definition fixes its own columns.
 * Ids 1-3 are the product pickers of the search fields (styles, colours of a style, sizes of a colour).
 */
public class SearchCache {

	public static final Map<Long, String> DEFINITIONS = new HashMap<Long, String>();
	static {
		DEFINITIONS.put(1L, "SELECT S.STYLEIDX AS IDX, S.STYLECODE AS CODE, S.DESCRIPTION AS NAME FROM STYLE S WHERE {where}");
		DEFINITIONS.put(2L, "SELECT C.CLRIDX AS IDX, C.CLRCODE AS CODE, C.CLRNAME AS NAME FROM CLR C WHERE {where}");
		DEFINITIONS.put(3L, "SELECT K.SKUIDX AS IDX, K.SIZECODE AS CODE, DB.CODE AS NAME FROM SKU K "
				+ "LEFT JOIN DEFAULT_BARCODE DB ON DB.SKUIDX = K.SKUIDX WHERE {where}");
		// stores
		DEFINITIONS.put(985L, "SELECT W.WIDX AS IDX, R.CODE AS CODE, R.NAME AS NAME, W.STORENO AS STORENO FROM WHSE W "
				+ "JOIN REFCODE R ON R.RCIDX = W.WIDX AND R.RGIDX = 7 WHERE R.\"ACTIVE\" = 1 AND {where}");
		// suppliers
		DEFINITIONS.put(694L, "SELECT SR.SUPIDX AS IDX, SR.CODE AS CODE, SR.NAME AS NAME FROM SUPPLIER SR WHERE {where}");
		// head-office transfers to this store
		DEFINITIONS.put(662L, "SELECT H.TRANSFERHIDX AS IDX, H.TRANS_NUMBER AS CODE, R.NAME AS NAME, H.TRANS_DATE AS SENT "
				+ "FROM TRANSFERH H LEFT JOIN WHSE W ON W.WIDX = H.FROM_WIDX "
				+ "LEFT JOIN REFCODE R ON R.RCIDX = H.FROM_WIDX AND R.RGIDX = 7 WHERE {where}");
		// open purchase orders of this store; 1510: only those with an ASN
		String po = "SELECT P.PORDIDX AS IDX, 'P' || P.PORDNUM AS CODE, SR.NAME AS NAME, P.DUE_DATE AS DUE "
				+ "FROM PORDERH P LEFT JOIN SUPPLIER SR ON SR.SUPIDX = P.SUPIDX "
				+ "WHERE P.\"ACTIVE\" = 1 AND NVL(P.TRANSFER_COMPLETE_FLAG, 0) = 0 AND {where}";
		DEFINITIONS.put(1082L, po);
		DEFINITIONS.put(1510L, po + " AND EXISTS (SELECT 1 FROM INCOMING_STOCK S WHERE S.TRAN_TYPE = 'PO' AND S.TRAN_IDX = P.PORDIDX)");
		// transfer orders to this store (the where clause starts with AND)
		DEFINITIONS.put(1474L, "SELECT H.SORDIDX AS IDX, 'O' || H.SORDIDX AS CODE, R.NAME AS NAME, H.TOTQ AS QTY "
				+ "FROM TRANSFER_ORDERH H JOIN WHSE WH ON WH.WIDX = H.TO_WIDX "
				+ "LEFT JOIN REFCODE R ON R.RCIDX = H.FROM_WIDX AND R.RGIDX = 7 "
				+ "WHERE H.\"ACTIVE\" = 1 AND NVL(H.TRANSFER_COMPLETE_FLAG, 0) = 0 {where}");
		// incoming stock of this store: ASN cartons and transfers / orders sent without cartons
		DEFINITIONS.put(1512L, "SELECT S.INCOMING_STOCK_ID AS IDX, S.TRAN_NUM AS CODE, COALESCE(S.SSCC, '') AS NAME, "
				+ "S.TRAN_TYPE AS TYPE FROM INCOMING_STOCK S WHERE {where}");
	}

	public SearchCache() {
	}

	/** Rows {IDX, CODE, NAME, ...} of a search; text (may be empty) filters on code or name, exact matches the code only. */
	public List<Object[]> search(Connection conn, long id, String where, String text, boolean exact) throws SQLException {
		String def = DEFINITIONS.get(id);
		if (def == null)
			throw new SQLException("No search cache " + id);
		String w = where == null || where.trim().isEmpty() ? (def.contains("WHERE {where}") ? "1=1" : "") : where;
		String sql = "SELECT * FROM (" + def.replace("{where}", w) + ") Q";
		Vector<Object[]> rows = new Vector<Object[]>();
		String t = text == null ? "" : text.trim().toUpperCase();
		Object[] args;
		if (exact) {
			sql += " WHERE UPPER(Q.CODE) = ?";
			args = new Object[] { t };
		} else if (!t.isEmpty()) {
			sql += " WHERE UPPER(Q.CODE) LIKE ? OR UPPER(Q.NAME) LIKE ?";
			args = new Object[] { "%" + t + "%", "%" + t + "%" };
		} else
			args = new Object[0];
		sql += " ORDER BY 2";
		try (PreparedStatement ps = (conn == null ? SP.sParams.conn : conn).prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] r = new Object[n];
					r[0] = rs.getLong(1);
					for (int i = 1; i < n; i++)
						r[i] = StringUtils.nullToEmpty(rs.getString(i + 1));
					rows.add(r);
				}
			}
		}
		return rows;
	}

	/**
	 * Runs a search and lets the user pick a row in a modal list. One row is taken without the list
	 * unless showForOne. No rows: a message unless suppressNoData. Returns the row or null.
	 */
	public Object[] pick(Component owner, Connection conn, long id, String where, String text, boolean showForOne, boolean suppressNoData) {
		List<Object[]> rows;
		try {
			rows = search(conn, id, where, text, false);
		} catch (SQLException e) {
			PosUtils.logError(e);
			rows = new Vector<Object[]>();
		}
		if (rows.isEmpty()) {
			if (!suppressNoData)
				DlgMessage.showMessage(owner, StoreParams.res.getString("No_Data_Found"));
			return null;
		}
		if (rows.size() == 1 && !showForOne)
			return rows.get(0);
		return new PickDialog(owner, rows).choose();
	}

	/** Modal pick list of search rows: double click, Enter or OK picks, Escape or Cancel closes. */
	static class PickDialog extends JDialog {
		private final List<Object[]> rows;
		private final JTable table;
		private Object[] chosen;

		PickDialog(Component owner, List<Object[]> rows) {
			super(owner == null ? null : (owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner)),
					StoreParams.res.getString("Search_Title"), ModalityType.APPLICATION_MODAL);
			this.rows = rows;
			int n = rows.get(0).length - 1;
			Vector<String> cols = new Vector<String>();
			for (int i = 0; i < n; i++)
				cols.add(StoreParams.res.getString(i == 0 ? "Code" : i == 1 ? "Name" : "Details"));
			DefaultTableModel m = new DefaultTableModel(cols, 0) {
				public boolean isCellEditable(int r, int c) {
					return false;
				}
			};
			for (Object[] r : rows) {
				Vector<Object> v = new Vector<Object>();
				for (int i = 1; i < r.length; i++)
					v.add(r[i]);
				m.addRow(v);
			}
			table = new JTable(m);
			table.setRowHeight(26);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setRowSelectionInterval(0, 0);
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2)
						ok();
				}
			});
			DialogButton bOk = new DialogButton(StoreParams.res.getString("OK"));
			DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));
			bOk.addActionListener(e -> ok());
			bCancel.addActionListener(e -> dispose());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(bOk);
			buttons.add(bCancel);
			getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			JComponent root = getRootPane();
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			root.getActionMap().put("ok", new AbstractAction() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ok();
				}
			});
			root.getActionMap().put("cancel", new AbstractAction() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					dispose();
				}
			});
			setSize(520, 400);
			setLocationRelativeTo(getOwner());
		}

		private void ok() {
			int r = table.getSelectedRow();
			if (r >= 0)
				chosen = rows.get(r);
			dispose();
		}

		Object[] choose() {
			setVisible(true);
			return chosen;
		}
	}
}
