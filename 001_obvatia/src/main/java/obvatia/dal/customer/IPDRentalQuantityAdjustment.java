/*
 * Declares persistence for RentalQuantityAdjustment records, adding billing runs, deletions,
 * rent-amount queries and bulk storage to IPersistenceDelegate. Every Date here is java.sql.Date
 * from the import, so a caller holding a java.util.Date has to convert it first, for example with
 * new java.sql.Date(d.getTime()). Most methods work in a caller-supplied Transaction;
 * getRentAmountPerPLPDip instead takes a raw JDBC Connection.
 */
package obvatia.dal.customer;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDRentalQuantityAdjustment extends IPersistenceDelegate<RentalQuantityAdjustment>
{
	// generated members
	public void automaticBilling(Transaction trans, long plantID, long reasonCodeSamplePeriodID, long reasonCodeForAutoBillingID, FileWriter logProcessing) throws ServerArchipelException;

	/**
	 * Deletes by a pack note number, while the next method deletes by a delivery variation id.
	 */
	public void deleteRelatedRQAperPN(Transaction trans, long packNoteNumber) throws ServerArchipelException;

	public void deleteRelatedRentalQuantityAdjustments(Transaction trans, long deliveryVariationID) throws ServerArchipelException;

	/**
	 * The int typeOfFieldChecked sits last, after the date, and is told apart from the ids only by
	 * its type and position.
	 */
	public ArrayList getCircInventoryPerProductDip(Transaction trans, long distributionPointID, long productID, long sizeID, long fmID, Date date, int typeOfFieldChecked) throws ServerArchipelException;

	public ArrayList getCollectionForRelatedLoanBilling(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public int getLineCountPerPLPDP(Transaction trans, long plpdpID) throws ServerArchipelException;

	/**
	 * The distributionPointID comes after the Date here, unlike getRentAmountForProduct, where the
	 * dip id comes second, so the parameter order differs between these rent queries.
	 */
	public int getOustandingLoanPerPLPCustomerForPLPC(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date date, long distributionPointID) throws ServerArchipelException;

	public ArrayList getRQAForDelVar(Transaction trans, long deliveryVariationID) throws ServerArchipelException;

	public ArrayList getRQAPerPLPC(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Mixes a raw ArrayList of helper dates with two booleans and a trailing plpcID, so the
	 * meaning of each flag is set only by its position.
	 */
	public ArrayList getRQAtoInvoicePerDip(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, long dipID, ArrayList helperDates, boolean sampleProduct, boolean isGAPCorrectionDate, long plpcID) throws ServerArchipelException;

	public int getRentAmountForCustomerAndProduct(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date date) throws ServerArchipelException;

	public int getRentAmountForProduct(Transaction trans, long dipID, long productID, long sizeDefID, long finMethID, Date date) throws ServerArchipelException;

	/**
	 * Five overloads follow, each adding trailing parameters: first a Date, then a
	 * distributionPointID, then origin and noLoan, then checkSampleItem. Every version returns a
	 * primitive int, and Java picks one purely by the number and types of arguments supplied.
	 */
	public int getRentAmountPerPLPCustomer(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID) throws ServerArchipelException;
	public int getRentAmountPerPLPCustomer(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date date) throws ServerArchipelException;
	public int getRentAmountPerPLPCustomer(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date date, long distributionPointID) throws ServerArchipelException;
	public int getRentAmountPerPLPCustomer(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date date, long distributionPointID, int origin, boolean noLoan) throws ServerArchipelException;
	/**
	 * The longest overload; a caller that needs checkSampleItem must also supply origin and
	 * noLoan, since no shorter form accepts it.
	 */
	public int getRentAmountPerPLPCustomer(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date date, long distributionPointID, int origin, boolean noLoan, boolean checkSampleItem) throws ServerArchipelException;

	/**
	 * Returns a Hashtable, which does not accept null keys or values, so any week without data
	 * cannot be held as a null entry.
	 */
	public Hashtable getRentAmountPerPLPCustomerPerYearWeek(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date startDate, Date endDate, long distributionPointID, boolean underuseMethod4) throws ServerArchipelException;

	/**
	 * Extends the previous overload with loanCharge, forCompanyLLG and a raw ArrayList named sdl,
	 * so callers who need any of them must pass all four.
	 */
	public Hashtable getRentAmountPerPLPCustomerPerYearWeek(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID, Date startDate, Date endDate, long distributionPointID, boolean underuseMethod4, boolean loanCharge, boolean forCompanyLLG, ArrayList sdl) throws ServerArchipelException;

	/**
	 * Takes a JDBC Connection instead of a Transaction, so it runs on whatever connection the
	 * caller hands over.
	 */
	public int getRentAmountPerPLPDip(Connection conn, long plpdpID, Date checkRQADate) throws ServerArchipelException;

	public ArrayList getRentalQuantitiesForConfirmMountingOrder(Transaction trans, long workOrderID) throws ServerArchipelException;

	public int getRentalQuantitiesForDismounting(Transaction trans, long plpdID, Date mountingDate) throws ServerArchipelException;

	public RentalQuantityAdjustment getRentalQuantityAdjustment(Transaction trans, long plpdpID) throws ServerArchipelException;

	/**
	 * Takes a whole RentalQuantityAdjustment and returns a primitive long.
	 */
	public long getUnique(Transaction trans, RentalQuantityAdjustment po) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException;

	/**
	 * Accepts a typed ArrayList of RentalQuantityAdjustment together with the plpdpID they are
	 * stored under.
	 */
	public void storeAllForProductListPerDistribPoint(Transaction trans, ArrayList<RentalQuantityAdjustment> rentalQuantities, long plpdpID) throws ServerArchipelException;

	public void updateRentalQtyAndSetNullDelVar(Transaction trans, RentalQuantityAdjustment rqa) throws ServerArchipelException;
}
