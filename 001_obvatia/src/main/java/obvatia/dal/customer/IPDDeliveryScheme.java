/*
 * Declares the persistence contract for DeliveryScheme, with delivery-date lookups, frequency and
 * scheme queries, and a comparison of two schemes.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDDeliveryScheme extends IPersistenceDelegate<DeliveryScheme>
{
	// generated members
	public Date getDeliveryDateExchangeMethod4(Transaction trans, long routeID, long customerID, Date drivingDate, Calendar cal) throws ServerArchipelException;

	/**
	 * Overloads the four-argument form by arity, adding deliveryPointID and deliverySchemeID. Both
	 * forms take a java.util.Calendar beside the java.sql.Date.
	 */
	public Date getDeliveryDateExchangeMethod4(Transaction trans, long routeID, long id, long deliveryPointID, Date date, Calendar calendar, long deliverySchemeID) throws ServerArchipelException;

	/**
	 * Maps a String deliverySchemeCode to an int frequency.
	 */
	public int getDeliverySchemeFrequencyForCode(Transaction trans, String deliverySchemeCode) throws ServerArchipelException;

	public java.util.ArrayList getDeliverySchemesAndRoutesForCustomerScreen(Transaction trans, long dayID, DeliveryScheme dScheme) throws ServerArchipelException;

	public ArrayList getDeliverySchemesPerRouteStop(Transaction trans, long outRouteStopID) throws ServerArchipelException;

	public ArrayList getDeliverySchemesThroughPLPDP(Transaction trans, long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException;

	/**
	 * Returns a single DeliveryScheme for customerID, prodID, sizeID and fmID.
	 */
	public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(Transaction trans, long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException;

	/**
	 * The only member here that takes no Transaction. It compares two DeliveryScheme objects
	 * passed in and still declares ServerArchipelException.
	 */
	public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException;
}
