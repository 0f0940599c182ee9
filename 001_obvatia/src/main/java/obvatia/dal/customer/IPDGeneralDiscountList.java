/*
 * Declares persistence for GeneralDiscountList records. It has the same confirm, delete and dialog
 * ratification methods as the customer-level lists, plus a combined loader keyed by a contract.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDGeneralDiscountList extends IPersistenceDelegate<GeneralDiscountList>
{
	// generated members
	public void confirmRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException;

	/**
	 * Has the same signature as confirmRatification above and takes the same DTOPriceRatification
	 * list type.
	 */
	public void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException;

	/**
	 * Here the argument order is priceType and then id, whereas the customer variants put the
	 * customer key first.
	 */
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(Transaction trans, int priceType, long id) throws ServerArchipelException;

	public ArrayList loadBothDiscountlists(Transaction trans, SelectionCriteria selectionCriteria, long contractID) throws ServerArchipelException;
}
