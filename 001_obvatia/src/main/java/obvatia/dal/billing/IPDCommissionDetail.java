/*
 * Extends IPersistenceDelegate for CommissionDetail with one existence check by invoice line id,
 * employee id and a byte commission role, given the caller's Transaction.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CommissionDetail;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CommissionDetail.
 */
public interface IPDCommissionDetail extends IPersistenceDelegate<CommissionDetail> {

	boolean existsCommissionDetail(Transaction trans, long invoiceLineID, long employeeID, byte commissionRole) throws ServerArchipelException;
}
