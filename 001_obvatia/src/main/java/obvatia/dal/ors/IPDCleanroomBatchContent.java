/*
 * Declares the data access for the content rows of cleanroom batches, on top of the generic
 * IPersistenceDelegate for CleanroomBatchContent. Every method takes a Transaction from the caller
 * first. Most methods address rows by cleanroom batch id combined with a unique item id, a ragged
 * item id or a batch customer id. Parallel method sets exist for unique items and ragged items.
 * The sterilization run methods pair a query for content without a run with an update that sets
 * the run.
 */
package obvatia.dal.ors;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDCleanroomBatchContent extends IPersistenceDelegate<CleanroomBatchContent> {

	public ArrayList<CleanroomBatchContent> getCollectionForTreatmentBatchContent(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public int countBatchContent(Transaction trans, CleanroomBatch batch) throws ServerArchipelException;

	public List<Flag> getFlagsForCleanroomBatchContent(Transaction trans, CleanroomBatchContent cbc) throws SQLException;

	/**
	 * Overloaded: the second form adds a cleanroom batch customer id to the batch id.
	 */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;

	public List<DTOCleanroomBatchDetails> getCleanroomBatchDetails(Transaction trans, long cleanroomBatchID, long cleanroomBatchCustomer) throws ServerArchipelException;

	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(Transaction trans, long cleanroomBatchID, boolean forPacking) throws ServerArchipelException;

	/**
	 * Receives a list of DTOCleanroomBatchDetails, the same type the getCleanroomBatchDetails
	 * queries return, so a list read there can be edited and passed back here.
	 */
	public void updateCleanCountsForCleanroomBatch(Transaction trans, long cleanroomBatchID, List<DTOCleanroomBatchDetails> data, boolean forAutocomplete) throws ServerArchipelException;

	public List<String> getUniqueItemsForCleanroomBatch(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Returns content ids as List<Long>, the exact type
	 * updateSterilizationRunForCleanroomBatchContentList takes, so the result can be passed
	 * straight to it together with a run id.
	 */
	public List<Long> getCleanroomBatchContentWithoutSterilizationRun(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;

	public void updateSterilizationRunForCleanroomBatchContentList(Transaction trans, long sterilizationRunId, List<Long> cleanroomBatchContentList) throws ServerArchipelException;

	/**
	 * The single-row form identifies the content by batch id plus a details DTO rather than by a
	 * content id; getSterilizationRunForCleanroomBatchContent reads the run back with the same
	 * pair.
	 */
	public void updateSterilizationRunForCleanroomBatchContent(Transaction trans, long sterilizationRunId, long cleanroomBatchId, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException;

	public SterilizationRun getSterilizationRunForCleanroomBatchContent(Transaction trans, long cleanroomBatchId, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException;

	/**
	 * Both variants return a Map keyed by java.sql.Date with Long values, so the result holds at
	 * most one value per date.
	 */
	public Map<Date, Long> getRouteAndDateForUniqueItem(Transaction trans, long cleanroomBatchId, UniqueItem uniqueItem) throws ServerArchipelException;

	public Map<Date, Long> getRouteAndDateForUniqueItemWithSameProductSizeFM(Transaction trans, long cleanroomBatchId, UniqueItem uniqueItem) throws ServerArchipelException;

	public void updateCleanroomBatchCustomer(Transaction trans, long oldCleanroomBatchCustomerID, long newCleanroomBatchBatchID) throws ServerArchipelException;

	public void updateCleanroomBatchContentForUniqueItem(Transaction trans, long uniqueItemID, long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	public void deleteCleanroomBatchContentForUniqueItem(Transaction trans, long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Returns a list of batch customer ids for the item; areStillRecordsForCleanroomBatchCustomer
	 * takes one such id and answers with a boolean.
	 */
	public List<Long> getCleanroomBatchCustomerForUniqueItem(Transaction trans, long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean areStillRecordsForCleanroomBatchCustomer(Transaction trans, long cleanroomBatchCustomerID) throws ServerArchipelException;

	public void updateCleanroomBatchContentForRaggedItem(Transaction trans, long uniqueItemID, long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	public List<Long> getCleanroomBatchCustomerForRaggedItem(Transaction trans, long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	public void deleteCleanroomBatchContentForRaggedItem(Transaction trans, long raggedItemID, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * This updateColumn takes a column name, a row id and a value, but no key column and no
	 * sqlType, unlike the variants on the other batch interfaces.
	 */
	public void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;

}
