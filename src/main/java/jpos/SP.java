package jpos;

import java.text.MessageFormat;

/** Global access to the application's StoreParams and its resource texts. */
public class SP {

	public static StoreParams sParams;

	/** The resource text of key; with arguments it is formatted by MessageFormat. */
	public static String getRS(String key, Object... args) {
		String text = StoreParams.res.getString(key);
		if (args == null || args.length == 0)
			return text;
		return MessageFormat.format(text, args);
	}
}
