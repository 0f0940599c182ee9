package obvatia.dal.garment;

import obvatia.bl.garment.SQMatInCirculation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence delegate for SQMatInCirculation.
 */
public interface IPDSQMatInCirculation extends IPersistenceDelegate<SQMatInCirculation> {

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
     * Returns the current record for the selection or, failing that, the previous one; this is the
     * SQItemInCirculation variant without the employment arguments.
     */
    public SQMatInCirculation getCurrentOrPreviousRecord(Transaction pTrans, SQProcessHelper sqProcessHelper, int year, int week, long dipID, long productID, long sizeDefID, long finMethID, boolean alsoCurrent, long invoiceBusinessUnitID, java.util.ArrayList sizesAlreadyInvoiced, boolean firstWeekMonthlyInvoice, boolean useReference, java.sql.Date invoiceStartDate, java.sql.Date invoiceEndDate) throws ServerArchipelException;

    /**
     * Returns an existing record with the same key as pSQMatInCirculation.
     */
    public SQMatInCirculation getDuplicateRecord(Transaction pTrans, SQMatInCirculation pSQMatInCirculation) throws ServerArchipelException;

}
