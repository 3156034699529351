/*
 * Extends the payment transaction line with an original price and a rep index for reservation use.
 * The copying constructor fills a new instance from an existing TransactionDetail through the
 * inherited setters. It seeds the original price from the source's actual price and the rep index
 * with 0.
 */
package jpos.reservation.model;

import java.math.BigDecimal;

import jpos.pay.TransactionDetail;

public class ResvTranDetail extends TransactionDetail {
	/**
	 * Price captured when a line is copied; stays null after the no-argument constructor until
	 * setOrigPrice is called.
	 */
	private BigDecimal origPrice;
	/**
	 * Rep index for this line; 0 after copying, and also by int default when nothing has set it.
	 */
	private int srepidx;
	
	public ResvTranDetail(){
		
	}
	
	public ResvTranDetail(TransactionDetail tranDetail){
		this.setVhidx(tranDetail.getVhidx());
		this.setVshidx(tranDetail.getVshidx());
		this.setDescrip1(tranDetail.getDescrip1());
		this.setDescrip2(tranDetail.getDescrip2());
		this.setDiscount(tranDetail.getDiscount());
		this.setDiscountNotes(tranDetail.getDiscountNotes());
		this.setDiscountPer(tranDetail.getDiscountPer());
		this.setDiscountReasidx(tranDetail.getDiscountReasidx());
		this.setDiscTax(tranDetail.getDiscTax());
		this.setGross(tranDetail.getGross());
		this.setGrossTax(tranDetail.getGrossTax());
		this.setLineCode(tranDetail.getLineCode());
		this.setLineType(tranDetail.getLineType());
		this.setNet(tranDetail.getNet());
		this.setPrice(tranDetail.getPrice());
		this.setQtyOld(tranDetail.getQtyOld());
		this.setRetReasidx(tranDetail.getRetReasidx());
		this.setSequenceNumber(tranDetail.getSequenceNumber());
		this.setSkuidx(tranDetail.getSkuidx());
		this.setStkflag(tranDetail.getStkflag());
		this.setTaxper(tranDetail.getTaxper());
		this.setTransNumber(tranDetail.getTransNumber());
		this.setTrnfReasidx(tranDetail.getTrnfReasidx());
		this.setActive(tranDetail.getActive());
		this.setPozdidx(tranDetail.getPozdidx());
		this.setGvnum(tranDetail.getGvnum());
		this.setQty(tranDetail.getQty());
		this.setQtyAvail(tranDetail.getQtyAvail());
		this.setFromVshidx(tranDetail.getFromVshidx());
		this.setDeliverWidx(tranDetail.getDeliverWidx());
		this.setPurchaseCost(tranDetail.getPurchaseCost());
		this.setBestCost(tranDetail.getBestCost());
		this.setMkdwnReasidx(tranDetail.getMkdwnReasidx());
		this.setActualPrice(tranDetail.getActualPrice());
		this.setPromo_v(tranDetail.getPromo_v());
		// Taken from the source's actual price, not from getPrice, so a later change to this
		// line's actual price still leaves the copied value readable here.
		this.setOrigPrice(tranDetail.getActualPrice());
		this.setSrepidx(0);
	}
	
	public int getSrepidx() {
		return srepidx;
	}
	
	public void setSrepidx(int srepidx) {
		this.srepidx = srepidx;
	}
	
	public BigDecimal getOrigPrice() {
		return origPrice;
	}
	
	public void setOrigPrice(BigDecimal origPrice) {
		this.origPrice = origPrice;
	}
}
