/*
 * Declares data access for GeneralPriceList records. It covers price existence and volume checks,
 * ratification, collections for combos and grids, code lookups, contract price list inactivation,
 * and checks for price lists that are not allowed. Methods take the caller's Transaction and
 * report failure as ServerArchipelException.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDGeneralPriceList extends IPersistenceDelegate<GeneralPriceList>
{
	// generated members
	public boolean arePricesDefinedForPriceList(Transaction trans, long generalPriceListID, int priceType) throws ServerArchipelException;

	/**
	 * confirmRatification and deleteForRatification take the DTOPriceRatification list type that
	 * getGeneralPricesForRatificationDialog returns.
	 */
	public void confirmRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException;

	/**
	 * Returns void while receiving a GeneralPriceList, so its result can only reach the caller
	 * through that object.
	 */
	public void fillGenericPriceForMasterAccManagement(Transaction trans, GeneralPriceList generalPriceList, long customerID) throws ServerArchipelException;

	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(Transaction trans, int priceType, long contractID) throws ServerArchipelException;

	public ArrayList getCollectionForCombo_MAManagement(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Unlike the other methods, a String visibleColumn comes before the Transaction argument.
	 */
	public ArrayList getCollectionForGrid(String visibleColumn, Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(Transaction trans, int priceType, long generalPriceListID, long id) throws ServerArchipelException;

	/**
	 * Returns the maximum code for the given priceType as a String, not as a number.
	 */
	public String getMaxNumericCodeForType(Transaction trans, int priceType) throws ServerArchipelException;

	public ArrayList getPriceIndexCodes(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public boolean hasGeneralPriceListWithVolumePricing(Transaction trans, long id, long productID, long sizeID) throws ServerArchipelException;

	/**
	 * Takes three longs in a row (cplID, id, generalPriceListID), so the compiler cannot catch a
	 * swap and the order matters; putEndDateOnCustomerPriceList is passed along with endDate.
	 */
	public void inactivateContractPriceList(Transaction trans, long cplID, long id, long generalPriceListID, Date endDate, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException;

	public ArrayList loadBothPricelists(Transaction trans, SelectionCriteria sc, long contractID) throws ServerArchipelException;

	public ArrayList notAllowedPriceListsDefined(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * This overload adds isForCurrentCustomerOnly to the form that takes only a SelectionCriteria.
	 */
	public ArrayList notAllowedPriceListsDefined(Transaction trans, SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException;
}
