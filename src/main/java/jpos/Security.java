package jpos;

import java.awt.GridLayout;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Security rights: a right is a SECURITY_RIGHTS(MEMIDX, SECIDX) row. When a user lacks a right,
 * another user who holds it may sign in to override the prompt; that user is kept as the override
 * user of the last check.
 */
public class Security {

	private static volatile User lastOverrideUser;

	/** The user who overrode the last security check, or null when nobody did. */
	public static class OverrideUser {
		private final User user = lastOverrideUser;

		public User getUser() {
			return user;
		}
	}

	/** Forgets the override user, so that a new flow starts without one. */
	public static void clearOverrideUser() {
		lastOverrideUser = null;
	}

	/** Whether member memidx holds right secId. */
	public static boolean hasRight(long memidx, long secId) {
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT 1 FROM SECURITY_RIGHTS S JOIN MEMBER M ON M.MEMIDX = S.MEMIDX WHERE S.MEMIDX = ? AND S.SECIDX = ? AND M.\"ACTIVE\" = 1",
				memidx, secId)) {
			return sql.next();
		} catch (SQLException e) {
			PosUtils.logError(e);
			return false;
		}
	}

	/**
	 * Checks right secId for member memidx. The rights table holds no levels, so level (0 in every
	 * caller) is not checked. When the right is missing and ask is true, a user holding the right
	 * may sign in with login and password; on success that user becomes the override user.
	 */
	public static boolean hasSecurity(PosFrame frame, long secId, long memidx, int level, boolean ask) {
		lastOverrideUser = null;
		if (hasRight(memidx, secId))
			return true;
		if (!ask)
			return false;
		JTextField tfLogin = new JTextField(15);
		JPasswordField tfPassword = new JPasswordField(15);
		JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
		panel.add(new JLabel(StoreParams.res.getString("Security_Override_Prompt")));
		panel.add(new JLabel(StoreParams.res.getString("Security_Override_Login")));
		panel.add(tfLogin);
		panel.add(new JLabel(StoreParams.res.getString("Security_Override_Password")));
		panel.add(tfPassword);
		int answer = JOptionPane.showConfirmDialog(frame, panel, StoreParams.res.getString("Security_Override_Title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer != JOptionPane.OK_OPTION)
			return false;
		User user = checkLogin(tfLogin.getText().trim(), new String(tfPassword.getPassword()));
		if (user == null || !hasRight(user.getMemidx(), secId))
			return false;
		lastOverrideUser = user;
		return true;
	}

	/** The active MEMBER with this login and password, or null. */
	public static User checkLogin(String login, String password) {
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT MEMIDX, PERIDX, MEMFULL FROM MEMBER WHERE LOGIN = ? AND PASSWORD = ? AND \"ACTIVE\" = 1",
				login, password)) {
			if (sql.next())
				return new User(sql.getLong(1), sql.getLong(2), sql.getString(3));
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		return null;
	}
}
