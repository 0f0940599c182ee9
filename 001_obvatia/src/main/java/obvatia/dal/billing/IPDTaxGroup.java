/*
 * Declares the tax group operations beyond the generic delegate's. Some return a single TaxGroup,
 * looked up by code, by related keys and a type, per customer up to an end date, or for an
 * auto-replacement invoice line type. Others load lists of tax groups per country, per state and
 * line type, for all countries or the defaults, and one returns a Hashtable per invoice line
 * subtype. All but getTurnoverForTax take the caller's Transaction, and every member reports
 * failures as ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.TaxGroup;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for TaxGroup.
 */
public interface IPDTaxGroup extends IPersistenceDelegate<TaxGroup> {

	void deleteTaxGroupsOfForeignCountries(Transaction trans, String code) throws ServerArchipelException;

	boolean existsTaxGroupForStateAndInvLineType(Transaction trans, long id, long iD, long invoiceLineTypeID) throws ServerArchipelException;

	TaxGroup getRelatedTaxGroup(int type, Transaction trans, long id, long iD) throws ServerArchipelException;

	TaxGroup getRelatedTaxGroupForAutoReplacementInvoiceLineType(Transaction trans, long id, long productID, long countryID, long invoiceLineTypeID) throws ServerArchipelException;

	/**
	 * endDate is a java.sql.Date, as imported above, not a java.util.Date.
	 */
	TaxGroup getRelatedTaxGroupPerCustomer(int type, Transaction trans, long parentID, long customerID, int taxType, Date endDate) throws ServerArchipelException;

	TaxGroup getTaxGroupForCode(Transaction trans, String code, long iD) throws ServerArchipelException;

	Hashtable getTaxGroupPerInvoiceLineSubType(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * The only member without a Transaction: it receives an already built list of taxes, a code
	 * and an allocatable flag.
	 */
	TurnoverGroup getTurnoverForTax(ArrayList taxes, String code, boolean allocatable) throws ServerArchipelException;

	ArrayList loadDefaultTaxGroups(Transaction trans) throws ServerArchipelException;

	ArrayList loadStatesTaxGroups(Transaction trans, long statesID, long invoiceLineTypeID) throws ServerArchipelException;

	ArrayList loadTaxGroupsForAllCountries(Transaction trans) throws ServerArchipelException;

	ArrayList loadTaxGroupsForCountry(Transaction trans, long id) throws ServerArchipelException;
}
