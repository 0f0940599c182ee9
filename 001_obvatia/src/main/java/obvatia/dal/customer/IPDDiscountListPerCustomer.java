/*
 * Declares persistence for DiscountListPerCustomer records on top of the shared
 * IPersistenceDelegate contract. It adds a lifespan check, ratification steps and a filtered
 * collection load, and every added method reports failure as ServerArchipelException.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDDiscountListPerCustomer extends IPersistenceDelegate<DiscountListPerCustomer>
{
	// generated members
	public boolean checkLifeSpan(long id, Date startDate, Date endDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException;

	/**
	 * Takes the same DTOPriceRatification list type that getCustomerDiscountsForRatificationDialog
	 * returns, so entries read for the dialog can be passed back unchanged; deleteForRatification
	 * below has the same signature.
	 */
	public void confirmRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so the element type is not checked at compile time and callers must
	 * cast each element.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;

	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(Transaction trans, long customerID, int priceType) throws ServerArchipelException;
}
