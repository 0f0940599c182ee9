/*
 * Declares SpecialCharge queries by product group and finishing method, for the client invoice
 * category and for a tax-change count, plus readDataIntoObject for filling a SpecialCharge from a
 * ResultSet.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SpecialCharge;
import obvatia.dal.IPersistenceDelegate;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SpecialCharge.
 */
public interface IPDSpecialCharge extends IPersistenceDelegate<SpecialCharge> {

	ArrayList getAllPGFMSpecialCharges(Transaction trans, long productGroupID, long finMethodID) throws ServerArchipelException;

	ArrayList getAllSpecialChargesForClientInvoiceCategory(Transaction trans) throws ServerArchipelException;

	long getNoOfCustGDefTaxChangedForSpecialCharge(Transaction trans, long specialChargeID, long newTaxID) throws ServerArchipelException;

	/**
	 * Puts a JDBC ResultSet in the contract; rs must already be on a row, as ResultSet getters
	 * require.
	 */
	int readDataIntoObject(ResultSet rs, SpecialCharge obj, int idx) throws ServerArchipelException;

}
