package obvatia.dal.scan;

import java.sql.Date;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemRoute extends IPersistenceDelegate<UniqueItemRoute>
{
	void createOrStoreInscan(Transaction trans, UniqueItemRoute uniqueItemRoute) throws ServerArchipelException;

	UniqueItemRoute determineDeliveryDateRouteClean(Transaction transaction, Object object) throws ServerArchipelException;

	UniqueItemRoute determineDeliveryDateRouteClean(Transaction trans, long param_plant_id, long param_customer_id, long param_delpoint_id, long param_department_id, int param_typeofmerch, Date param_date, long param_plpc_id, long param_distributionpoint_id, String param_log, boolean flag) throws ServerArchipelException;

	UniqueItemRoute determineDeliveryDateRouteSoil(Transaction transaction, long id, long id2, long id3, long id4, int number, Date date, long id5, long id6, String string) throws ServerArchipelException;

	UniqueItemRoute determineDeliveryDateRouteSoil(Transaction transaction, long id, long id2, long id3, long id4, int number, java.util.Date value, long id5, long id6, String string, boolean flag) throws ServerArchipelException;

	boolean existsUniqueItemRouteForUI(Transaction trans, long id) throws ServerArchipelException;

	void loadInfo(Transaction trans, UniqueItemRoute uir, boolean flag) throws ServerArchipelException;

	void updateUniqueItemsForCancelOrMoveStop(Transaction trans, long stopID, boolean flag, long id, long id2, Object object, boolean flag2) throws ServerArchipelException;

	void updateUniqueItemsForMoveStop(Transaction trans, long stopID, long id, long id2, long id3, Date drivingDate) throws ServerArchipelException;
}
