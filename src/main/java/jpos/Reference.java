package jpos;

/** A reference code (REFCODE/SUPPLIER row): name, code and index. Lists show the code, or the name after setShowName(true). */
public class Reference {

	private final String name;
	private final String code;
	private final long idx;
	private boolean showName;

	public Reference(String name, String code, long idx) {
		this.name = name;
		this.code = code;
		this.idx = idx;
	}

	public String getName() { return name; }
	public String getCode() { return code; }
	public long getIdx() { return idx; }

	public void setShowName(boolean showName) {
		this.showName = showName;
	}

	@Override
	public String toString() {
		return StringUtils.nullToEmpty(showName ? name : code);
	}
}
