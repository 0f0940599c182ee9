/*
 * Extends IPersistenceDelegate for CustomerMinResValueAmount with one raw-list query for
 * cancellation fee lines.
 */
package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for CustomerMinResValueAmount.
 */
public interface IPDCustomerMinResValueAmount extends IPersistenceDelegate<CustomerMinResValueAmount> {

	/**
	 * The range bounds come in min/max pairs for department, distribution point, product, size and
	 * finishing method: the first two as long, the rest as String. Swapping the two values of a
	 * pair still compiles.
	 */
	ArrayList getCancellationFeeLines(Transaction trans, Date cancellationDate, long customerID, long minDepartment, long maxDepartment, long minDistributionPoint, long maxDistributionPoint, String minProduct, String maxProduct, String minSize, String maxSize, String minFinishingMethod, String maxFinishingMethod) throws ServerArchipelException;
}
