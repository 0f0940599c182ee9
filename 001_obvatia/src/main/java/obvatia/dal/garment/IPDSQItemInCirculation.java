package obvatia.dal.garment;

import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Interface for the persistent delegate of the class SQItemInCirculation
 */

public interface IPDSQItemInCirculation extends IPersistenceDelegate<SQItemInCirculation> {

    /**
     * Returns lines to invoice for the customer between fromDate and toDate (or for forYear and
     * forWeek when fromDate is null), filtered by the given status quo subtypes.
     */
    public ArrayList getLinesToInvoiceForCustomer(Transaction pTrans, long pCustomer, long pBusinessUnitIdFM, Date fromDate, Date toDate, int forYear, int forWeek, ArrayList subTypes) throws ServerArchipelException;

    /**
     * Same as the overload without customerActivities, additionally filtered by the given activities.
     */
    public ArrayList getLinesToInvoiceForCustomer(Transaction pTrans, long pCustomer, long pBusinessUnitIdFM, Date fromDate, Date toDate, int forYear, int forWeek, ArrayList subTypes, ArrayList customerActivities) throws ServerArchipelException;

    /**
     * Returns the maximum inventory for the customer on the given date.
     */
    public int getMaxInventoryForCustomer(Transaction pTrans, long pCustomer, java.sql.Date pDate) throws ServerArchipelException;

    /**
     * Returns total garments in circ at a point in time for a customer, for WearerLevels only. (Wearer, BU, Producer)
     *
     * @param pTrans      the Transaction
     * @param pCustomerID the CustomerID
     * @param pDate       the Date
     * @return the int
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public int getInCircInventoryForCustomer(Transaction pTrans, long pCustomerID, Date pDate) throws ServerArchipelException;

    /**
     * Returns the lines to invoice for the customer on the given date, grouped per product, size
     * and FM.
     */
    public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM(Transaction pTrans, long pCustomer, java.sql.Date pDate) throws ServerArchipelException;

    /**
     * Like getLinesToInvoiceForCustomerPerPSFM, but based on the maximum quantity.
     */
    public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM_MaxQty(Transaction pTrans, long pCustomer, java.sql.Date pDate) throws ServerArchipelException;

    /**
     * Returns the current record for the given selection, or the previous one.
     *
     * @return the SQItemInCirculation
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public SQItemInCirculation getCurrentOrPreviousRecord(Transaction pTrans, SQProcessHelper sqProcessHelper, int year, int week, WearerEmployment pEmpl, long wearerEmplID, long dipID, long productID, long sizeDefID, long finMethID, boolean alsoCurrent, long invoiceBusinessUnitID, java.util.ArrayList sizesAlreadyInvoiced, boolean firstWeekMonthlyInvoice, boolean useReference, java.sql.Date invoiceStartDate, java.sql.Date invoiceEndDate) throws ServerArchipelException;


    /**
     * True when circulation data exists at wearer level for the given product, size and customer.
     */
    public boolean existInfoOnWearerLevel(Transaction pTrans, long pUseQualityIdFM, int pCustomerId, int pProductProgr, int pProductSeq, int pSizeSeq) throws ServerArchipelException;

    /**
     * Returns the lines used to record lost garments for the customer on the given date.
     */
    public ArrayList getLinesToRecordLostCustomer(Transaction pTrans, long pCustomerId, java.sql.Date pDate) throws ServerArchipelException;

    /**
     * get real qty per SQItemInCirculation for the local used filters
     *
     * @param pTrans           the Transaction
     * @param pProdListPerCust the ProductListPerCustomer
     * @param pStartDate       the startdate
     * @param pEndDate         the endDate
     * @param pBusinessUnit    the BusinessUnit
     * @return the ArrayList
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public ArrayList getAllRealQtyInCirculationPerPLPC(Transaction pTrans, ProductListPerCustomer pProdListPerCust, java.sql.Date pStartDate, java.sql.Date pEndDate, long pBusinessUnit) throws ServerArchipelException;

    /**
     * = method to retrieve REAL QTY IN CIRCULATION PER PRODUCTLISTPERCUSTOMER WITHOUT QTY OF COLLECTIONTRACKERS (= !including those to recover / damaged)
     *
     * @param pTrans           the Transaction
     * @param pProdListPerCust the ProductListPerCustomer
     * @param date             the start date
     * @param pFMEnd           the EndFM
     * @param pBUId            the BUId
     * @return the QtyInCirc
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public int getRealQtyInCirculationPerPLPC(Transaction pTrans, ProductListPerCustomer pProdListPerCust, Date date, Date pFMEnd, long pBUId) throws ServerArchipelException;

}
