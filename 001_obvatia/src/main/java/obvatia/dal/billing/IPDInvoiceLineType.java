/*
 * Declares the data-access contract for invoice line types: finding a type by its numeric type
 * value, reading the turnover and tax groups tied to a type, listing child types and subtypes with
 * their descriptions, and listing a type's special charges. Most calls take a Transaction; one
 * description overload takes none, and getTypeForInvoiceLineTypeId takes a raw Connection.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;

public interface IPDInvoiceLineType extends IPersistenceDelegate<InvoiceLineType>
{
	
	/**
	 * Looks up by the numeric type value, not by record id; getTypeForInvoiceLineTypeId maps the
	 * other way, from id to type.
	 */
	InvoiceLineType getInvoiceLineTypeForType(Transaction t, int type) throws ServerArchipelException;

	TurnoverGroup getTurnoverGroupOfInvoiceLineType(Transaction t, int invoiceLineTypeId) throws ServerArchipelException;
	
	/**
	 * getAllInvoiceLineTypeChild
	 * @param t
	 * @param sc
	 * @return ArrayList with the invoice line type children
	 * <br><b>Pre</b>
	 * t != null 
	 * <br><b>Post</b>
	 * 
	 * @throws ServerArchipelException
	 */
	ArrayList getAllInvoiceLineTypeChild(Transaction t, SelectionCriteria sc) throws ServerArchipelException;
	/**
	 * Returns a count of customer group defaults, so a result of zero means none are affected by
	 * the tax change.
	 */
	long getNoOfCustGDefTaxChangedForInvoiceLineType(Transaction t, long invLineTypeID, long newTaxID) 
		throws ServerArchipelException;
	ArrayList getCustomerInvLineTypeTaxTurnoverDef(Transaction t, long customerGroupId, long invoiceLineTypeId) 
		throws ServerArchipelException;

	/**
	 * Results come back keyed in a Hashtable; the overload below takes the same filters but no
	 * Transaction argument.
	 */
	Hashtable getDescriptionForInvoiceLineSubtypeBasedOnTypes(Transaction t, int type1, int type2, 
		int type3, SelectionCriteria sc) throws ServerArchipelException;
	Hashtable getDescriptionForInvoiceLineSubtypeBasedOnTypes(int type1, int type2, int type3, SelectionCriteria sc) 
		throws ServerArchipelException;

	/** 
	 * @pre : t is not null && type is between 0 and 17
	 * @post : 1) returns a collection with the special charge id and the charge code applied in the database
	 */
	ArrayList getInvLineTypeSpecialCharges(Transaction t, int type) throws ServerArchipelException;
	/**
	 * Takes the type as a long, while the other type-based lookups here take an int.
	 */
	ArrayList getInvoiceLineSubtypePerType(Transaction t, long type) throws ServerArchipelException;
	TaxGroup getDefaultMiscTaxGroup(Transaction t, long invLineTypeID) throws ServerArchipelException;

	ArrayList getAllInvoiceLineTypeChildPerPlant(Transaction t, SelectionCriteria sc, long plantId, 
	Date fromDate, Date toDate, long custGId) throws ServerArchipelException ;

	ArrayList getAllInvoiceLineTypeChild(Transaction t, SelectionCriteria sc, long contractPurchaseOrderID) throws ServerArchipelException ;

	String getDescriptionByType(Transaction t, int type, long cgId) throws ServerArchipelException;
	int getTaxType(Transaction t, long invoiceLineTypeId) throws ServerArchipelException ;
	/**
	 * Uses a plain Connection rather than a Transaction, for callers that hold only a connection.
	 */
	int getTypeForInvoiceLineTypeId(Connection _con, long invoiceLineTypeId) throws ServerArchipelException ;

}
