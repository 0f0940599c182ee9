/*
 * Declares persistence for ProductConversionCPL records per product conversion. It covers phase-in
 * checks, ID lists, phase-out lookups, a grid load, and bulk remove and store.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductConversionCPL extends IPersistenceDelegate<ProductConversionCPL>
{
	// generated members
	public boolean existsRQAForPhaseInProducts(Transaction trans, long productConversionId) throws ServerArchipelException;

	public boolean existsSDLAmountForPhaseInProducts(Transaction trans, long productConversionId) throws ServerArchipelException;

	public ArrayList<Long> getAllPhaseInPLDPsForProductConversion(Transaction trans, long productConversionId) throws ServerArchipelException;

	/**
	 * Keyed by a single plpdpID, and returns an untyped ArrayList.
	 */
	public ArrayList getPhaseOutCPLForDIP(Transaction trans, long plpdpID) throws ServerArchipelException;

	/**
	 * Takes four long IDs named id to id4 and a date, and returns a long; since all four are long,
	 * only their call order tells them apart.
	 */
	public long getPhaseOutConversionProduct(Transaction trans, long id, long id2, long id3, long id4, Date date) throws ServerArchipelException;

	public ArrayList loadAllForPCCPLGrid(Transaction trans, ProductConversion productConversion) throws ServerArchipelException;

	/**
	 * Same removeAll and storeAll pair as the wearer inventory delegate, except that storeAll here
	 * accepts an untyped ArrayList.
	 */
	public void removeAll(Transaction trans, long productConversionID, boolean flag) throws ServerArchipelException;

	public void storeAll(Transaction trans, long productConversionID, ArrayList allProductConversionCPLs) throws ServerArchipelException;
}
