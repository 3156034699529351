package jpos.custorder.scanpack;

/**
 * Outcome of scanning one SKU into a ScanPackTableModel (packSku).
 */
public enum ScanPackResult
{
    /** An unpacked unit of the SKU was found and is now packed. */
    SUCCESS,
    /** The SKU is on the order but every unit of it is already packed. */
    SKU_FULLY_PACKED,
    /** The SKU is not on the order. */
    NOT_ON_ORDER
}
