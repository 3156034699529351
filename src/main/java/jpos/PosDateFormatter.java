package jpos;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A timestamp and how to show it. Styles are java.text.DateFormat styles (0 FULL .. 3 SHORT);
 * the kind says what is shown: 0 the date, 1 the time, 2 date and time.
 */
public class PosDateFormatter {

	public static final int DATE = 0, TIME = 1, DATE_TIME = 2;

	private Timestamp timestamp;
	private int dateStyle = DateFormat.SHORT;
	private int timeStyle = DateFormat.SHORT;
	private int kind = DATE_TIME;

	public PosDateFormatter(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public PosDateFormatter(Timestamp timestamp, int dateStyle, int timeStyle, int kind) {
		this.timestamp = timestamp;
		this.dateStyle = dateStyle;
		this.timeStyle = timeStyle;
		this.kind = kind;
	}

	/** One style for date and time, and what to show. */
	public void setFormat(int style, int kind) {
		this.dateStyle = style;
		this.timeStyle = style;
		this.kind = kind;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Sets the timestamp from head-office text: "yyyy-MM-dd HH:mm:ss[.fff]", "yyyy-MM-dd" or
	 * "d/M/yyyy h:mm:ss AM". Empty text clears it.
	 */
	public void setTimestampInternal(String text) throws Exception {
		if (text == null || text.trim().isEmpty()) {
			timestamp = null;
			return;
		}
		String t = text.trim();
		if (t.matches("\\d{4}-\\d{2}-\\d{2}"))
			t += " 00:00:00";
		if (t.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?")) {
			timestamp = Timestamp.valueOf(t.replace('T', ' '));
			return;
		}
		try {
			timestamp = new Timestamp(new SimpleDateFormat("d/M/yyyy h:mm:ss a", Locale.ENGLISH).parse(t).getTime());
		} catch (ParseException e) {
			throw new Exception("Unreadable date " + text, e);
		}
	}

	/** The formatted text; "" when there is no timestamp. */
	@Override
	public String toString() {
		if (timestamp == null)
			return "";
		DateFormat f;
		if (kind == DATE)
			f = DateFormat.getDateInstance(dateStyle);
		else if (kind == TIME)
			f = DateFormat.getTimeInstance(timeStyle);
		else
			f = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
		return f.format(timestamp);
	}
}
