package jpos;

/** Status line texts. */
public class StatusBar {

	public static String status_EANTransferIn = StoreParams.res.getString("status_EANTransferIn");
}
