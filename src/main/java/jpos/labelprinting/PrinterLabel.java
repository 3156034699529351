package jpos.labelprinting;

/** A label sent to the label printer, with the number of copies to print. */
public abstract class PrinterLabel {

	private int printQuantity = 1;

	public int getPrintQuantity() {
		return printQuantity;
	}

	public void setPrintQuantity(int printQuantity) {
		this.printQuantity = printQuantity;
	}

	/** Writes the label (all copies) for the printer; true on success. */
	public abstract boolean writeLabelToFile();

	/** Whether the printed copies count as printed labels of the transaction. */
	public abstract boolean isCounted();
}
