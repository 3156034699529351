/*
 * Plain mutable holder for one transaction detail line: each field is private with one getter and
 * one setter, and no setter validates, converts or recomputes anything, so a getter returns
 * exactly the last value set or the field's default.
 */
package jpos.pay;

import java.math.BigDecimal;

/**
 * One RET_TRAND line of a transaction as a bean (ResvTranDetail extends it and copies every property).
 */
public class TransactionDetail {
	/**
	 * Integer indexes and codes; as primitives they read 0 until set, so an unset field cannot be
	 * told apart from one set to 0.
	 */
	private int vhidx, vshidx, skuidx, active, lineType, sequenceNumber, retReasidx, trnfReasidx, discountReasidx;
	private int mkdwnReasidx, pozdidx, fromVshidx, fromWidx, deliverWidx;
	/**
	 * Text fields start null, not empty, and their setters accept null, so code reading an unset
	 * one gets null back.
	 */
	private String transNumber, lineCode, descrip1, descrip2, discountNotes, gvnum;
	/**
	 * Quantities and amounts start null, and calling add, multiply or compareTo on one that was
	 * never set throws NullPointerException. Scale is kept as given, so 2.5 and 2.50 are both
	 * stored unchanged.
	 */
	private BigDecimal qty, qtyOld, qtyAvail, price, actualPrice, gross, grossTax, net, discount, discountPer, discTax;
	/**
	 * stkflag and taxper are BigDecimal too, so compare them with compareTo: equals also compares
	 * scale, so new BigDecimal("1").equals(new BigDecimal("1.00")) is false while compareTo gives
	 * 0.
	 */
	private BigDecimal stkflag, taxper, purchaseCost, bestCost, promo_v;

	/**
	 * The no-argument constructor sets nothing, so a line is built by calling setters one property
	 * at a time.
	 */
	public TransactionDetail() {
	}

	public int getVhidx() { return vhidx; }
	public void setVhidx(int vhidx) { this.vhidx = vhidx; }
	public int getVshidx() { return vshidx; }
	public void setVshidx(int vshidx) { this.vshidx = vshidx; }
	public int getSkuidx() { return skuidx; }
	public void setSkuidx(int skuidx) { this.skuidx = skuidx; }
	public int getActive() { return active; }
	public void setActive(int active) { this.active = active; }
	public int getLineType() { return lineType; }
	public void setLineType(int lineType) { this.lineType = lineType; }
	public int getSequenceNumber() { return sequenceNumber; }
	public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
	/** Return reason (REFCODE.RCIDX); 0 = none. */
	public int getRetReasidx() { return retReasidx; }
	public void setRetReasidx(int retReasidx) { this.retReasidx = retReasidx; }
	public int getTrnfReasidx() { return trnfReasidx; }
	public void setTrnfReasidx(int trnfReasidx) { this.trnfReasidx = trnfReasidx; }
	public int getDiscountReasidx() { return discountReasidx; }
	public void setDiscountReasidx(int discountReasidx) { this.discountReasidx = discountReasidx; }
	public int getMkdwnReasidx() { return mkdwnReasidx; }
	public void setMkdwnReasidx(int mkdwnReasidx) { this.mkdwnReasidx = mkdwnReasidx; }
	public int getPozdidx() { return pozdidx; }
	public void setPozdidx(int pozdidx) { this.pozdidx = pozdidx; }
	public int getFromVshidx() { return fromVshidx; }
	public void setFromVshidx(int fromVshidx) { this.fromVshidx = fromVshidx; }
	public int getFromWidx() { return fromWidx; }
	public void setFromWidx(int fromWidx) { this.fromWidx = fromWidx; }
	public int getDeliverWidx() { return deliverWidx; }
	public void setDeliverWidx(int deliverWidx) { this.deliverWidx = deliverWidx; }
	public String getTransNumber() { return transNumber; }
	public void setTransNumber(String transNumber) { this.transNumber = transNumber; }
	public String getLineCode() { return lineCode; }
	public void setLineCode(String lineCode) { this.lineCode = lineCode; }
	public String getDescrip1() { return descrip1; }
	public void setDescrip1(String descrip1) { this.descrip1 = descrip1; }
	public String getDescrip2() { return descrip2; }
	public void setDescrip2(String descrip2) { this.descrip2 = descrip2; }
	public String getDiscountNotes() { return discountNotes; }
	public void setDiscountNotes(String discountNotes) { this.discountNotes = discountNotes; }
	public String getGvnum() { return gvnum; }
	public void setGvnum(String gvnum) { this.gvnum = gvnum; }
	/**
	 * setQty does not touch qtyOld or qtyAvail; each of the three holds only what its own setter
	 * was given.
	 */
	public BigDecimal getQty() { return qty; }
	public void setQty(BigDecimal qty) { this.qty = qty; }
	public BigDecimal getQtyOld() { return qtyOld; }
	public void setQtyOld(BigDecimal qtyOld) { this.qtyOld = qtyOld; }
	public BigDecimal getQtyAvail() { return qtyAvail; }
	public void setQtyAvail(BigDecimal qtyAvail) { this.qtyAvail = qtyAvail; }
	public BigDecimal getPrice() { return price; }
	public void setPrice(BigDecimal price) { this.price = price; }
	public BigDecimal getActualPrice() { return actualPrice; }
	public void setActualPrice(BigDecimal actualPrice) { this.actualPrice = actualPrice; }
	/**
	 * gross, grossTax, net and the discount fields are not derived from qty or price here:
	 * changing price leaves them as they were, so a caller that changes one amount has to set the
	 * dependent ones itself.
	 */
	public BigDecimal getGross() { return gross; }
	public void setGross(BigDecimal gross) { this.gross = gross; }
	public BigDecimal getGrossTax() { return grossTax; }
	public void setGrossTax(BigDecimal grossTax) { this.grossTax = grossTax; }
	public BigDecimal getNet() { return net; }
	public void setNet(BigDecimal net) { this.net = net; }
	public BigDecimal getDiscount() { return discount; }
	public void setDiscount(BigDecimal discount) { this.discount = discount; }
	public BigDecimal getDiscountPer() { return discountPer; }
	public void setDiscountPer(BigDecimal discountPer) { this.discountPer = discountPer; }
	public BigDecimal getDiscTax() { return discTax; }
	public void setDiscTax(BigDecimal discTax) { this.discTax = discTax; }
	public BigDecimal getStkflag() { return stkflag; }
	public void setStkflag(BigDecimal stkflag) { this.stkflag = stkflag; }
	public BigDecimal getTaxper() { return taxper; }
	public void setTaxper(BigDecimal taxper) { this.taxper = taxper; }
	public BigDecimal getPurchaseCost() { return purchaseCost; }
	public void setPurchaseCost(BigDecimal purchaseCost) { this.purchaseCost = purchaseCost; }
	public BigDecimal getBestCost() { return bestCost; }
	public void setBestCost(BigDecimal bestCost) { this.bestCost = bestCost; }
	/**
	 * The underscore stays in the accessor names, so bean introspection sees the property as
	 * promo_v.
	 */
	public BigDecimal getPromo_v() { return promo_v; }
	public void setPromo_v(BigDecimal promo_v) { this.promo_v = promo_v; }
}
