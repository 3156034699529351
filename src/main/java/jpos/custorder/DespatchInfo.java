/*
 * Carries one customer order's despatch data in two halves. The order number, original vhidx,
 * contact details, address and pack list are set before despatch. The con note, ready time,
 * carrier ids and name, and success flag are filled in by the despatcher. Every setter assigns its
 * value directly with no checks, and several fields, such as phone, mobile, ready time and the
 * carrier ids, have setters only.
 */
package jpos.custorder;

import java.util.ArrayList;
import java.util.List;

import jpos.StringUtils;

/**
 * What a Despatcher needs to despatch one customer order (address, packs), and what it
 * fills in (con note, carrier, ready time, success).
 */
public class DespatchInfo
{
    /**
     * The order details run from here down to packs; the strings start null and the vhidx starts
     * at 0 until set.
     */
    private String customerOrderNumber;
    private long originalVhidx;
    private String customerName;
    private String companyName;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String postcode;
    private String phone;
    private String mobile;
    private String email;
    /**
     * The list is created empty and has no setter, so callers add packs to the list that getPacks
     * returns.
     */
    private List<Pack> packs = new ArrayList<Pack>();

    /**
     * The despatcher fills in the fields from here down; the strings stay null until it sets them.
     */
    private String connoteNumber;
    private String readyDateTime;
    private String carrierIdx;
    private String carrierName;
    private String finalCarrierIdx;
    /**
     * Only setDespatchSuccessful changes this flag, so an order the despatcher never handled reads
     * as unsuccessful.
     */
    private boolean despatchSuccessful = false;

    public String getCustomerOrderNumber() { return customerOrderNumber; }
    public void setCustomerOrderNumber(String s) { customerOrderNumber = s; }
    public long getOriginalVhidx() { return originalVhidx; }
    public void setOriginalVhidx(long vhidx) { originalVhidx = vhidx; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String s) { customerName = s; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String s) { companyName = s; }
    public String getAddressLine1() { return addressLine1; }
    public void setAddressLine1(String s) { addressLine1 = s; }
    public String getAddressLine2() { return addressLine2; }
    public void setAddressLine2(String s) { addressLine2 = s; }
    public String getCity() { return city; }
    public void setCity(String s) { city = s; }
    public String getState() { return state; }
    public void setState(String s) { state = s; }
    public String getPostcode() { return postcode; }
    public void setPostcode(String s) { postcode = s; }
    public void setPhone(String s) { phone = s; }
    public void setMobile(String s) { mobile = s; }
    public String getEmail() { return email; }
    public void setEmail(String s) { email = s; }

    /** The mobile number when there is one (the carrier texts it), else the phone number. */
    public String getBestPhoneNumber()
    {
        // When the mobile is null or empty, the phone is returned. For example, mobile null and
        // phone set gives the phone, and when both are missing the result is whatever phone holds,
        // possibly null.
        return StringUtils.isNullOrEmpty(mobile) ? phone : mobile;
    }

    /** The packs of the order; add to this list. */
    public List<Pack> getPacks() { return packs; }

    public String getConnoteNumber() { return connoteNumber; }
    public void setConnoteNumber(String s) { connoteNumber = s; }
    public void setReadyDateTime(String s) { readyDateTime = s; }
    public void setCarrierIdx(String s) { carrierIdx = s; }
    public String getCarrierName() { return carrierName; }
    public void setCarrierName(String s) { carrierName = s; }
    public void setFinalCarrierIdx(String s) { finalCarrierIdx = s; }
    public boolean getDespatchSuccessful() { return despatchSuccessful; }
    public void setDespatchSuccessful(boolean b) { despatchSuccessful = b; }
}
