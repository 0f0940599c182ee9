package obvatia.forms.scan;

/**
 * enum keys used inside header info format: key=value to decide whether purchase gr. line is stock or not and other
 * parameters
 */
public enum HeaderInfoKeys {
    /**
     * Each constant is a key in the key=value header info text; the names are used as they stand.
     */
    PO_NUMBER, PO_ID, POL_ID, WO_NUMBER, WO_ID, TO_DO_QTY, CUSTOMER, WOL_ID, PRODUCT_SIZE_DESC, PRODUCT_ID, SIZE_ID,
    FIN_MET_ID, REASON_ID, GRADE, GRADE_ID, ISSUED_GRADE_ID, SHORT_QTY, CODE_LABEL_ID, END_DATE_RENT, ITEM_WILL_BE_SOLD,
    STOCKROOM_ID, CUSTOMER_OWNED, STOCKROOM_LOCATION_IDs, IS_TEMPORARY_ID, SUPPLIER_ID, IS_PASSIVE_STOCK_OWNED,
    UPDATING_TRANSFER_STOCK, IS_UNIQUE_STOCK, WORK_ORDER_ORIGIN, PURCHASE_ORDER_LINE;
}
