/*
 * Declares persistence for AutoSoilQuantity records on top of IPersistenceDelegate. It adds an
 * existence check, a quantity lookup, and removal or update keyed either by a plpcID with a dayNr
 * or by a customer ID with a day ID. Every method takes the caller's Transaction and reports
 * failure as ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDAutoSoilQuantity extends IPersistenceDelegate<AutoSoilQuantity>
{
	// generated members
	public boolean existsAutoSoilThatExceedsDelQty(Transaction trans, long plpcID, int quantity, int dayNr, long standardDeliveryLineID) throws ServerArchipelException;

	public int getQtyForPlpcAndDay(Transaction trans, long plpcID, long id) throws ServerArchipelException;

	public void removeASQ(Transaction trans, long plpcID, int dayNr) throws ServerArchipelException;

	public void removeASQOnDeleteCustomerDeliveryDay(Transaction trans, long customerID, long dayID) throws ServerArchipelException;

	public void updateASQ(Transaction trans, long plpcID, int dayNr, int amount) throws ServerArchipelException;
}
