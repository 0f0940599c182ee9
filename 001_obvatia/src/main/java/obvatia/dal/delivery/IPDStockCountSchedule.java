/*
 * Declares reads tied to StockCountSchedule: a customer's departments, and its replenishment
 * schedules and department schedules as LA DTOs. Each is a typed list per customer id, and all but
 * one overload take the caller's Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.StockCountSchedule;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.customer.Department;
import obvatia.dal.Transaction;
import obvatia.dto.la.LAReplenishmentScheduleDTO;
import obvatia.dto.la.LAReplenishmentScheduleDeptDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for StockCountSchedule.
 */
public interface IPDStockCountSchedule extends IPersistenceDelegate<StockCountSchedule> {

	ArrayList<Department> getAllDeptForCustomer(Transaction trans, long customer_id) throws ServerArchipelException;

	ArrayList<LAReplenishmentScheduleDeptDTO> getReplenishmentScheduleDeptForCustomerLA(Transaction trans, long customerID) throws ServerArchipelException;

	ArrayList<LAReplenishmentScheduleDTO> getReplenishmentScheduleForCustomerLA(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Overload of getAllDeptForCustomer without a Transaction, so callers cannot pass one in.
	 */
	ArrayList<Department> getAllDeptForCustomer(long customer_id) throws ServerArchipelException;
}
