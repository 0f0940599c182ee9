/*
 * Declares persistence operations for customer special charges beyond the generic delegate. These
 * cover single lookups by customer and code, boolean checks, a family of loadAll overloads that
 * return raw lists, a bulk store, a removal, and a void load that receives an existing object.
 * Every method except remove takes the caller's Transaction first.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerSpecialCharge.
 */
public interface IPDCustomerSpecialCharge extends IPersistenceDelegate<CustomerSpecialCharge> {

	CustomerSpecialCharge getCustomerSpecialCharge(Transaction trans, long customerID, String invoiceLineCode) throws ServerArchipelException;

	/**
	 * Same parameter types as getCustomerSpecialCharge, so the compiler cannot catch a call to the
	 * wrong one of the two.
	 */
	CustomerSpecialCharge getCustomerSpecialChargeMinMaxSpecificOrDefault(Transaction trans, long customerID, String code) throws ServerArchipelException;

	boolean hasSpecialInvoiceLineType(Transaction trans, long customerID, long specialChargeID) throws ServerArchipelException;

	boolean isCustomerSpecialCharge(Transaction trans, long customer_id, String code) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Each further loadAll overload appends one more primitive boolean, so swapping withTaxes and
	 * onlyPerWeight, or any two flags, still compiles.
	 */
	ArrayList loadAll(Transaction trans, long customerID, boolean withTaxes) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long customerID, boolean withTaxes, boolean onlyPerWeight) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long id, boolean withTaxes, boolean onlyPerWeight, boolean withInvoiceLineTypes) throws ServerArchipelException;

	ArrayList loadAll(Transaction transaction, long iD, boolean withTaxes, boolean onlyPerWeight, boolean withInvoiceLineTypes, boolean withDetails) throws ServerArchipelException;

	void storeAll(Transaction trans, long iD, ArrayList allSpecialCharges) throws ServerArchipelException;

	void remove(long customerID, long specialChargeID) throws ServerArchipelException;

	void load(Transaction trans, CustomerSpecialCharge csc, boolean loadDetails) throws ServerArchipelException;
}
