/*
 * Declares the data access for cleanroom batch count content rows, on top of IPersistenceDelegate
 * for CleanroomBatchCountContent. Every method takes a Transaction from the caller and declares
 * ServerArchipelException only. Besides lookups by batch id or batch customer id, it has methods
 * to change quantities, set sterilization runs and delete rows while updating soil count lines or
 * delivery variations.
 */
package obvatia.dal.ors;

import java.util.List;

import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.ors.SterilizationRun;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCleanroomBatchCountContent extends IPersistenceDelegate<CleanroomBatchCountContent> {

	public boolean areStillRecordsForCleanroomBatchCustomer(Transaction trans, long cleanroomBatchCustomerId) throws ServerArchipelException;
	/**
	 * Returns a long for the given row object, the same getUnique shape used on the batch customer
	 * and check scheme interfaces.
	 */
	public long getUnique(Transaction trans, CleanroomBatchCountContent cleanroomBatchCountContent) throws ServerArchipelException;
	/**
	 * Takes the value as an int, whereas updateColumn below takes an untyped Object plus an
	 * sqlType.
	 */
	public void updateByAddingToColumn(Transaction trans, String tableName, String keyColumn, long keyValue, String columnName, int value) throws ServerArchipelException;
	public void updateSterilizationRunForCleanroomBatchCountContent(Transaction trans, long id, long cleanroomBatchId, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException;
	public List<CleanroomBatchCountContent> getCleanroomBatchCountsForSoilCount(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * The two updates and the two deletes mirror each other. One pair works on the soil count line
	 * and the other on delivery variations, and each is given the whole
	 * CleanroomBatchCountContent.
	 */
	public void updateSoilCountLine(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException;
	public void updateDeliveryVariations(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException;
	public void deleteCleanroomBatchCountContentUpdateSoilCountLine(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException;
	public void deleteCleanroomBatchCountContentUpdateDV(Transaction trans, CleanroomBatchCountContent cbcc) throws ServerArchipelException;
	public SterilizationRun getSterilizationRunForCleanroomBatchCountContent(Transaction trans, long cleanroomBatchID, DTOCleanroomBatchDetails cleanroomBatchDetailsDto) throws ServerArchipelException;
	/**
	 * Fetches count contents for one id, while getCleanroomBatchCountContents below fetches them
	 * by batch customer id.
	 */
	public List<CleanroomBatchCountContent> getOldCleanroomBatchCounts(Transaction trans, long id) throws ServerArchipelException;
	public long getExistingCleanroomBatchCountContent(Transaction trans, long id, CleanroomBatchCountContent cleanroomBatchCountContent) throws ServerArchipelException;
	public void updateCleanroomBatchCustomer(Transaction trans, long oldCleanroomBatchCustomerID, long newCleanroomBatchCustomerID, long cleanroomBatchCountContentID) throws ServerArchipelException;
	public List<CleanroomBatchCountContent> getCleanroomBatchCountContents(Transaction trans, long cleanroomBatchCustomerID) throws ServerArchipelException;
	/**
	 * The customer container String is part of the lookup alongside batch id and soil count line,
	 * and the quantity comes back as an int.
	 */
	public int getQuantityForSoilCountLine(Transaction trans, long cleanroomBatchID, SoilCountLine scl, String customerContainer) throws ServerArchipelException;
	/**
	 * Returns ids as List<Long>, in the same form as the content interface's method without
	 * sterilization run.
	 */
	public List<Long> getCleanroomBatchCountContentWithoutSterilizationRun(Transaction trans, long cleanroomBatchID) throws ServerArchipelException;

	public void updateColumn(Transaction trans, String tableName, String keyColumn, long keyValue, String columnName, Object value, int sqlType) throws ServerArchipelException;
	public void updateQuantityForCleanroomBatchCountContent(Transaction trans, long cleanroomCountContentID, int quantity) throws ServerArchipelException;

}
