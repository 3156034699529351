/*
 * Loads one warehouse's store details in the constructor, using a single query. These are the
 * store code, name and number; a display reference code picked through a WHSE column named by the
 * settings; and the active location's address and phone. Any failure is logged and leaves the
 * defaults. Getters for code, name, number and reference turn null into an empty string, but the
 * address and phone getters return the loaded value, which is null when the joins find nothing.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class StkEnquiryStore {

    private long widx;
    private StkEnquirySettings settings;
    private String storeCode = "";
    private String storeNum = "";
    private String storeName = "";
    private String refCode = "";
    private String refName = "";
    private String storeAdrs1="";
    private String storeAdrs2="";
    private String storeCity="";
    private String storePostal="";
    private String storeState="";
    private String storeTele="";

    /**
     * 0 when no row is found; JDBC getLong also returns 0 for SQL NULL, which covers a missing
     * display reference.
     */
    private long rcidx = 0;

    public StkEnquiryStore(long widx, StkEnquirySettings settings){
        this.widx = widx;
        this.settings = settings;
        this.loadStore();
    }

    private void loadStore() {
        // The column name is joined into the SQL text, since identifiers cannot be bound. It must
        // name a WHSE column holding a refcode id.
        String whseCol = settings.getWhseRefCol();
        try {
            try (PreparedStatement stmt = SP.sParams.conn.prepareStatement(
                    "SELECT STORE.CODE, STORE.NAME, W.STORENO, DISPLAY_REF.RCIDX, DISPLAY_REF.CODE, DISPLAY_REF.NAME, L.ADRS1, L.ADRS2, L.CITY, L.POSTCODE, L.STATE, PH.PHONENUM " +
                            "FROM REFCODE STORE JOIN  WHSE W ON W.WIDX = STORE.RCIDX LEFT OUTER JOIN REFCODE DISPLAY_REF ON W." + whseCol + " = DISPLAY_REF.RCIDX " +
                            "LEFT JOIN locn L ON STORE.LINKIDX = L.LOCNIDX AND L.ACTIVE = 1 " +
                            "LEFT JOIN PHONENUM PH on PH.LOCNIDX = L.LOCNIDX AND PH.ACTIVE = 1 AND PH.PHONETYIDX = 154 " +
                            "WHERE W.WIDX = ? ")) {
                stmt.setLong(1, widx);
                try (ResultSet r = stmt.executeQuery()) {
                    // Only the first row is used, even if several active phone rows create more
                    // than one.
                    if (r.next()) {
                        this.storeCode = r.getString(1);
                        this.storeName = r.getString(2);
                        this.storeNum = r.getString(3);
                        this.rcidx = r.getLong(4);
                        this.refCode = r.getString(5);
                        this.refName = r.getString(6);
                        this.storeAdrs1 = r.getString(7);
                        this.storeAdrs2 = r.getString(8);
                        this.storeCity = r.getString(9);
                        this.storePostal = r.getString(10);
                        this.storeState = r.getString(11);
                        this.storeTele = r.getString(12);
                    }
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public long getWidx(){
        return this.widx;
    }

    public String getStoreCode() {
        return this.storeCode== null ? "" : this.storeCode;
    }

    public String getStoreName() {
        return this.storeName == null ? "" : this.storeName;
    }

    public String getStoreNum() {
        return this.storeNum == null ? "" : this.storeNum;
    }
    
    public String getDisplayRefCode() {
        return this.refCode == null ? "" : this.refCode;
    }
    public String getDisplayRefName() {
    	return this.refName == null ? "" : this.refName;
    }
    public long getDisplayRcidx() {
    	return this.rcidx;
    }

    /**
     * Shows the store code, or an empty string when it is null.
     */
    @Override
    public String toString(){
        return this.getStoreCode();
    }

    public String getStoreAdrs1() {
        return storeAdrs1;
    }

    public String getStoreAdrs2() {
        return storeAdrs2;
    }

    public String getStoreCity() {
        return storeCity;
    }

    public String getStoreTele() {
        return storeTele;
    }

    public String getStorePostal() {
        return storePostal;
    }

    public String getStoreState() {
        return storeState;
    }
}
