package jpos;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A freight carrier (table CARRIER). Its TRACKING_URL holds "{0}" where the con-note goes, e.g.
 * "https://track.example.com/?id={0}"; a URL without "{0}" gets the con-note appended.
 */
public class Carrier {

	private String url = "";

	public Carrier(long carrieridx) {
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT TRACKING_URL FROM CARRIER WHERE CARRIERIDX = ?", carrieridx)) {
			if (sql.next())
				url = StringUtils.nullToEmpty(sql.getString(1)).trim();
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	/** The tracking URL pattern; "" when the carrier has none. */
	public String getUrl() {
		return url;
	}

	/** The tracking URL of a consignment; "" when the carrier has no tracking URL. */
	public String getUrl(String connote) {
		if (url.isEmpty())
			return "";
		String c = URLEncoder.encode(StringUtils.nullToEmpty(connote).trim(), StandardCharsets.UTF_8);
		return url.contains("{0}") ? url.replace("{0}", c) : url + c;
	}
}
