package jpos.basscom.swing;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import jpos.PosUtils;
import jpos.SP;
import jpos.SearchCache;
import jpos.ui.TouchTextField;

/**
 * Text field backed by a numbered search of the SearchCache. Enter validates the typed text (an
 * exact code match selects the record, otherwise the pick list opens when searchWithEnter); the
 * search key opens the pick list. getidx() is the selected record, -1 when none.
 */
public class BJTextField extends TouchTextField {

	protected SearchCache cacher;
	protected Connection conn;
	protected long cacheId = -1;
	protected String where = "";
	protected long idx = -1;
	protected String code = "";
	private String validatedText = "";
	private int searchKey = -1;
	private boolean searchWithEnter = false;
	private boolean showSearchForOneResult = false;
	private boolean suppressNoDataMessage = false;
	private boolean validating = false;

	public BJTextField(FontSize size) {
		super(size);
		addActionListener(e -> actionValidate());
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (searchKey >= 0 && e.getKeyCode() == searchKey) {
					e.consume();
					doSearch();
				}
			}
		});
	}

	/** (cacher, cache id, column ids (not used), extra, where clause); searches the store connection. */
	public void setCache(SearchCache cacher, long id, String cols, String extra, String where) {
		setCache(cacher, null, id, cols, extra, where);
	}

	/** (cacher, connection, cache id, column ids (not used), extra, where clause). */
	public void setCache(SearchCache cacher, Connection conn, long id, String cols, String extra, String where) {
		this.cacher = cacher;
		this.conn = conn;
		this.cacheId = id;
		this.where = where == null ? "" : where;
	}

	protected SearchCache cacher() {
		return cacher != null ? cacher : SP.sParams.cacher;
	}

	public void setSearchKey(int keyCode) {
		searchKey = keyCode;
	}

	public void searchWithEnter(boolean b) {
		searchWithEnter = b;
	}

	public void setShowSearchForOneResult(boolean b) {
		showSearchForOneResult = b;
	}

	public void setSuppressNoDataMessage(boolean b) {
		suppressNoDataMessage = b;
	}

	public void setFieldWidth(int width) {
		setPreferredSize(new Dimension(width, getPreferredSize().height));
		setMinimumSize(new Dimension(width, getMinimumSize().height));
	}

	/** Called on Enter and after a record was picked; subclasses override and call super. */
	public void actionValidate() {
		if (hasValueChanged())
			doValidate();
	}

	/** true when the text changed since the last validate or pick. */
	public boolean hasValueChanged() {
		return !getText().equals(validatedText);
	}

	/** Looks the typed text up: empty clears, one exact code match selects, else the pick list (searchWithEnter) or nothing. */
	public void doValidate() {
		String t = getText().trim();
		if (t.isEmpty()) {
			clear();
			return;
		}
		try {
			List<Object[]> rows = cacher().search(conn, cacheId, where, t, true);
			if (rows.size() == 1) {
				set(rows.get(0));
				return;
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		idx = -1;
		validatedText = getText();
		if (searchWithEnter)
			doSearch();
	}

	/** Opens the pick list filtered by the text; returns after the user picked (then actionValidate runs) or cancelled. */
	public void doSearch() {
		Object[] r = cacher().pick(this, conn, cacheId, where, getText(), showSearchForOneResult, suppressNoDataMessage);
		if (r == null)
			return;
		set(r);
		if (!validating) {
			validating = true;
			try {
				actionValidate();
			} finally {
				validating = false;
			}
		}
	}

	private void set(Object[] r) {
		setAll(((Long) r[0]).longValue(), String.valueOf(r[1]), String.valueOf(r[2]));
	}

	/** Selects a record: (idx, code, name); the field shows the code (the name when there is no code). */
	public void setAll(long idx, String code, String name) {
		this.idx = idx;
		this.code = code == null ? "" : code;
		setText(this.code.isEmpty() ? (name == null ? "" : name) : this.code);
		validatedText = getText();
	}

	public void clear() {
		idx = -1;
		code = "";
		setText("");
		validatedText = "";
	}

	public long getidx() {
		return idx;
	}

	/** The selected idx as text, "" when none. */
	public String getidxStr() {
		return idx > 0 ? String.valueOf(idx) : "";
	}

	public String getCode() {
		return code;
	}
}
