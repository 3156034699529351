package jpos;

/** Settings of the stock enquiry screens. */
public class StkEnquirySettings {

	/** The WHSE reference column (REF1, REF2...) holding a store's display reference; setting stkenquiry.whse.ref.col, default REF1. */
	public String getWhseRefCol() {
		String col = Settings.get("stkenquiry.whse.ref.col", "REF1").toUpperCase();
		return col.matches("REF\\d+") ? col : "REF1";
	}
}
