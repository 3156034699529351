/*
 * Reads a reservation transaction header from the attributes of one JDOM element, once, at
 * construction, and then exposes the values read-only. Each field is filled by a typed helper that
 * never throws. A missing or unparsable attribute gives 0 for numbers and null for text and
 * timestamps, so callers must treat those values as absent. Some attribute names differ from the
 * field names, and the complete flag is not read from the element at all.
 */
package jpos.reservation.model;

import java.sql.Timestamp;

import org.jdom.Element;

public class ResvTranHeader {
	
	private long vhidx;
	private int trType;
	private long widx;
	private long srepidx;
	private String docketNumber;
	private long fromWidx;
	private long memberGeneratedidx;
	private String ref1;
	private String ref2;
	private String ref3;
	private int staffSaleFlag;
	private String tillNumber;
	private Timestamp trand;
	private String transNumber;
	private int active;
	private int complete;
	private String countryCode;
	private long transmemidx;
	private long transsrepidx;
	private Timestamp saleDate;
	private int tillBalanceType;
	
	public ResvTranHeader(Element element) {
		loadFromElement(element);
	}
 
	private void loadFromElement(Element element) {
		try {
			
			this.vhidx = getLongValue(element, "vhidx");
			this.trType = getIntValue(element, "trType");
			this.widx = getLongValue(element, "widx");
			// The header rep index comes from the headerSrepidx attribute, not from one named
			// srepidx.
			this.srepidx = getLongValue(element, "headerSrepidx");
			this.docketNumber = getStringValue(element, "docketNumber");
			this.fromWidx = getLongValue(element, "fromWidx");
			this.memberGeneratedidx = getLongValue(element, "memberGeneratedidx");
			this.ref1 = getStringValue(element, "ref1");
			this.ref2 = getStringValue(element, "ref2");
			this.ref3 = getStringValue(element, "ref3");
			this.staffSaleFlag = getIntValue(element, "staffSaleFlag");
			this.tillNumber = getStringValue(element, "tillNumber");
			this.trand = getTimestampValue(element, "trand");
			this.transNumber = getStringValue(element, "transNumber");
			// The active flag comes from the tranhActive attribute.
			this.active = getIntValue(element, "tranhActive");
			// Always starts at 0 whatever the element holds, and no setter changes it afterwards.
			this.complete = 0;
			this.countryCode = getStringValue(element, "countryCode");
			this.transmemidx = getLongValue(element, "transmemidx");
			this.transsrepidx = getLongValue(element, "transsrepidx");
			this.saleDate = getTimestampValue(element, "saleDate");
			this.tillBalanceType = getIntValue(element, "tillBalanceType");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 both when the attribute is absent and when its value is not a valid int, so a
	 * stored 0 cannot be told apart from a bad value.
	 */
	private int getIntValue(Element element, String attributeName) {
		try {
			return (element.getAttribute(attributeName) != null ? Integer.parseInt(element.getAttribute(attributeName).getValue()) : 0);
		} catch (Exception e) {
			return 0;
		}
	}
	
	private long getLongValue(Element element, String attributeName) {
		try {
			return (element.getAttribute(attributeName) != null ? Long.parseLong(element.getAttribute(attributeName).getValue()) : 0);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns the attribute text as given, untrimmed, or null when the attribute is absent.
	 */
	private String getStringValue(Element element, String attributeName) {
		try {
			return (element.getAttribute(attributeName) != null ? element.getAttribute(attributeName).getValue() : null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Expects text of the form day/month/year hour:minute:second AM or PM, separated by single
	 * spaces, and rebuilds it as year-month-day with a 24-hour hour for Timestamp.valueOf. Any
	 * missing piece or invalid value ends in the catch and yields null.
	 */
	private Timestamp getTimestampValue(Element element, String attributeName) {
		try {
			if(element.getAttribute(attributeName) == null) {
				return null;
			} else {
				String dateStr = element.getAttribute(attributeName).getValue();
				
				String[] parts = dateStr.split(" ");
				String[] dateParts = parts[0].split("/");
				String[] timeParts = parts[1].split(":");
				
				int hour = Integer.parseInt(timeParts[0]);
				
				//adjust to 24 hours
				if(parts[2].equalsIgnoreCase("PM") && hour != 12) {
					hour = (hour + 12);
				} else if(parts[2].equalsIgnoreCase("AM") && hour == 12) {
					hour = 0;
				}
	            
	            // The date parts are reversed into year, month, day, and minutes and seconds pass
	            // through unchanged; only the hour is zero-padded. For example, the time 1:07:09
	            // PM becomes 13:07:09.
	            String formattedDate = String.format("%s-%s-%s %02d:%s:%s", dateParts[2], dateParts[1], dateParts[0], hour, timeParts[1], timeParts[2]);
	            
	            return Timestamp.valueOf(formattedDate);
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	public long getVhidx() {
		return vhidx;
	}

	public int getTrType() {
		return trType;
	}

	public long getWidx() {
		return widx;
	}

	public long getSrepidx() {
		return srepidx;
	}

	public String getDocketNumber() {
		return docketNumber;
	}

	public long getFromWidx() {
		return fromWidx;
	}

	public long getMemberGeneratedidx() {
		return memberGeneratedidx;
	}

	public String getRef1() {
		return ref1;
	}

	public String getRef2() {
		return ref2;
	}

	public String getRef3() {
		return ref3;
	}

	public int getStaffSaleFlag() {
		return staffSaleFlag;
	}

	public String getTillNumber() {
		return tillNumber;
	}

	public Timestamp getTrand() {
		return trand;
	}

	public String getTransNumber() {
		return transNumber;
	}

	public int getActive() {
		return active;
	}

	public int getComplete() {
		return complete;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public long getTransmemidx() {
		return transmemidx;
	}

	public long getTranssrepidx() {
		return transsrepidx;
	}

	public Timestamp getSaleDate() {
		return saleDate;
	}

	public int getTillBalanceType() {
		return tillBalanceType;
	}
	
	
}
