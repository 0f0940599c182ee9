/*
 * Declares the database operations for SQSetInCirculation records on top of the generic
 * persistence delegate; every method runs inside the caller's Transaction and reports database
 * problems as ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.SQSetInCirculation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDSQSetInCirculation extends IPersistenceDelegate<SQSetInCirculation> {

    /**
     * Returns lines to invoice for the customer between fromDate and toDate, limited to the given
     * customer activities.
     */
    public ArrayList getLinesToInvoiceForCustomer(Transaction pTrans, long pCustomer, long pBusinessUnitIdFM, Date fromDate, Date toDate, ArrayList customerActivities) throws ServerArchipelException;

    /**
     * Same as the overload above, without the activity filter.
     */
    public ArrayList getLinesToInvoiceForCustomer(Transaction pTrans, long pCustomer, long pBusinessUnitIdFM, Date fromDate, Date toDate) throws ServerArchipelException;

    /**
     * Unlike the item and material variants, this lookup also takes a wearer employment id and
     * changesPerWeek, and uses a plain start and end date pair instead of the first-week and
     * reference flags.
     */
    public SQSetInCirculation getCurrentOrPreviousRecord(Transaction pTrans, SQProcessHelper sqProcessHelper, int year, int week, long wearerEmplID, long dipID, long productID, long sizeDefID, long finMethID, int changesPerWeek, boolean alsoCurrent, long invoiceBusinessUnitID, ArrayList sizesAlreadyInvoiced, Date pStartDate, Date pEndDate) throws ServerArchipelException;

    /**
     * Matches on employment progression, employment sequence and production scheme, where the item
     * variant matches on product and size sequences.
     */
    public boolean existInfoOnWearerLevel(Transaction pTrans, long pUseQualityIdFM, int pCustomerId, int pEmploymentProgr, int pEmploymentSeq, int pProductionSchemeId) throws ServerArchipelException;

    /**
     * Keyed by year, week, wempID, product, size and finishing method.
     */
    public boolean checkValidityOfCorrection(Transaction pTrans, int year, int week, long wempID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

}
