/*
 * Declares the data access for cleanroom batch customer rows, on top of IPersistenceDelegate for
 * CleanroomBatchCustomer. Its lookups are keyed by batch id, distribution point, route and
 * delivery date, and it also reads packing note data per batch.
 */
package obvatia.dal.ors;

import java.sql.Date;
import java.util.List;
import java.util.Map;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCleanroomBatchCustomer extends IPersistenceDelegate<CleanroomBatchCustomer> {

	/**
	 * Despite the ID suffix it returns a CleanroomBatchCustomer object, matched on distribution
	 * point, batch, route and delivery date together.
	 */
	public CleanroomBatchCustomer getCleanroomBatchCustomerID(Transaction trans, long distribPointId, long cleanRoomBatchId, long deliveryRouteId, java.sql.Date deliveryDate) throws ServerArchipelException;

	public boolean deleteIfNotLinkedToCleanroomBatchContent(Transaction trans, long cleanroomBatchContentId) throws ServerArchipelException;

	public long getUnique(Transaction trans, CleanroomBatchCustomer cleanroomBatchCustomer) throws ServerArchipelException;

	/**
	 * The only method here that declares no checked exception.
	 */
	public boolean existsCustomerInBatch(Transaction trans, long cleanroomBatchID, long customerId);

	/**
	 * Returns one DTO per date and route; fillDataForDateRouteAndCleanroomBatch takes one such DTO
	 * back and returns a DTO of the same type.
	 */
	public List<DTOPackingNoteForCleanroomBatch> getDeliveryDateAndRouteForCleanroomBatch(Transaction trans, long cleanroomBatchId) throws ServerArchipelException;

	public DTOPackingNoteForCleanroomBatch fillDataForDateRouteAndCleanroomBatch(Transaction trans, long cleanroomBatchID, DTOPackingNoteForCleanroomBatch dateAndRouteForCleanroomBatch) throws ServerArchipelException;

	public Map<Date, Long> getRouteAndDateForUniqueItem(Transaction trans, long cleanroomBatchId, UniqueItem uniqueItem) throws ServerArchipelException;

	public void updateColumn(Transaction trans, String tableName, String keyColumn, long keyValue, String columnName, Object value, int sqlType) throws ServerArchipelException;

}
