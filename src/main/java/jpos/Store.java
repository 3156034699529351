package jpos;

/** A store or warehouse: its REFCODE name and code, WHSE.STORENO and WIDX. */
public class Store {

	private final String name;
	private final String code;
	private final String storeNo;
	private final long widx;

	public Store(String name, String code, String storeNo, long widx) {
		this.name = name;
		this.code = code;
		this.storeNo = storeNo;
		this.widx = widx;
	}

	public String getName() { return name; }
	public String getCode() { return code; }
	public String getStoreNo() { return storeNo; }
	public long getWidx() { return widx; }

	@Override
	public String toString() {
		return code + " " + name;
	}
}
