/*
 * Declares the BusinessUnit queries and updates that go beyond the generic IPersistenceDelegate
 * operations. Lookups are keyed by plant, system user, activity, customer, stop, route control or
 * distribution point. Other members create sequences, change SFTP passwords, manage OR deliver-to
 * links and handle prewash days and service charge events. Almost every method runs inside the
 * caller's Transaction; a few take a bare Connection instead. Failures surface as
 * ServerArchipelException, and createNoteSequenceMSSql may also throw SQLException directly. Many
 * results are raw ArrayLists, so only the implementation fixes their element type.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.DescriptionObject;
import java.sql.CallableStatement;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.PersistentObject;
import obvatia.util.ABSUtil;
import java.text.SimpleDateFormat;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.bl.product.Color;
import java.sql.Date;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of BusinessUnit.
 */
public interface IPDBusinessUnit extends IPersistenceDelegate<BusinessUnit>
{
	/**
	 * Returns the plant id as a primitive long, so the signature leaves no room for a null result.
	 */
	public long getPlantIdForBusinessUnitId( Transaction trans, long businessUnitId ) throws ServerArchipelException;

	/**
	 * Fills the passed BusinessUnit in place; nothing is returned.
	 */
	public void loadInfoForPrintQueue(Transaction trans, BusinessUnit po) throws ServerArchipelException;

	/**
	 * Raw ArrayList; this signature does not fix the element type.
	 */
	public ArrayList getCollectionForCombo(Transaction trans) throws ServerArchipelException;

	/**
	 * Overload that also takes a SelectionCriteria to filter by.
	 */
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Keyed by activity id rather than business unit id.
	 */
	public ArrayList getCollectionForActivity(Transaction trans, long activity_id) throws ServerArchipelException;

	/**
	 * Typed list; the overload below adds a checkForOR flag.
	 */
	public ArrayList<BusinessUnit> getCollectionPerSystemUser(Transaction trans) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getCollectionPerSystemUser(Transaction trans, boolean checkForOR) throws ServerArchipelException;

	public ArrayList getCollectionPerSystemUserForSelectionField(Transaction trans) throws ServerArchipelException;

	/**
	 * Adds a plant id to the per-system-user lookup.
	 */
	public ArrayList getCollectionPerSystemUserAndPlant(Transaction trans, long plantID) throws ServerArchipelException;

	public void removeBusinessUnitActivities (Transaction trans , long businessUnitID) throws ServerArchipelException;

	/**
	 * Takes the business unit by code, not id, together with the lower and upper bound of the
	 * sequence.
	 */
	public void createSequence(Transaction trans, String sequenceName, String buCode, long minSeqValue, long maxSeqValue) throws ServerArchipelException;

	/**
	 * The only method here that also declares SQLException besides ServerArchipelException, so
	 * callers must handle both; table, column and filter are passed as plain strings.
	 */
	public void createNoteSequenceMSSql(Transaction trans, String sequenceName, String tableName, String noteColumnName, String businessUnitCode, long minValue, long maxValue, String businessUnitColumnName, String filter ) throws SQLException, ServerArchipelException;

	public BusinessUnit getFirstBusinessUnitOfPlant(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * Checked by business unit code, the same key that createSequence takes.
	 */
	public boolean hasSequences(Transaction trans, String buCode) throws ServerArchipelException;

	/**
	 * Bounds are code strings given in pairs: one range for plants and one for business units.
	 */
	public java.util.ArrayList getAllBUPerSystemUser(Transaction trans, String minPlantCode, String maxPlantCode, String minBUCode, String maxBUCode) throws ServerArchipelException;

	public java.util.ArrayList getAllBUDefinedAsInvoiceForPlant(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * The batch number comes back as a String, not as a number.
	 */
	public String getNextBatchNrInscan(Transaction trans, long businessUnitID) throws ServerArchipelException;

	public BusinessUnit getMinBusinessUnitForPlantCode(Transaction trans, String buCode) throws ServerArchipelException;

	/**
	 * Transaction variant; the overload below takes a bare Connection for callers without a
	 * Transaction.
	 */
	public BusinessUnit getBusinessUnitCodeAndDesc(Transaction trans, long buID) throws ServerArchipelException;

	public BusinessUnit getBusinessUnitCodeAndDesc(Connection con, long buID) throws ServerArchipelException;

	public boolean isInquiryAllowed(Transaction trans, long buID) throws ServerArchipelException;

	public BusinessUnit getBusinessUnitOfStop(Transaction trans, long stopID) throws ServerArchipelException;

	public BusinessUnit getBusinessUnitOfRouteControl(Transaction trans, long rcID) throws ServerArchipelException;

	public boolean isDeliverToBU(Transaction trans, long BUID) throws ServerArchipelException;

	/**
	 * orBUID is the OR business unit whose links are listed; removeORDeliverToBU below names a
	 * single link by the pair of ids.
	 */
	public ArrayList getAllORDeliverToBU(Transaction trans, long orBUID) throws ServerArchipelException;

	public void removeORDeliverToBU(Transaction trans, long orBUID, long deliverToBUID) throws ServerArchipelException;

	public ArrayList getAllBusinessUnits(Transaction trans) throws ServerArchipelException;

	public ArrayList getAllBusinessUnitsOfPlant(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * Receives the new password, the old password and a timestamp supplied by the caller; the
	 * outcome is reported only as a boolean.
	 */
	public boolean changePasswordForSFTPAccount(Transaction trans, long bu_id, String password, String oldPassword, Timestamp currentTimestamp) throws ServerArchipelException;

	public BusinessUnit getBusinessUnitOfDistrPoint(Transaction trans, long distrPointID) throws ServerArchipelException;

	public ArrayList getBUWithSFTPSettingsFilled(Transaction trans, long plant_id) throws ServerArchipelException;

	public BusinessUnit loadBUforCreditCard(Transaction trans, long bu_ID) throws ServerArchipelException;

	public ArrayList getAllBUDefinedForActivity(Transaction trans, long buID) throws ServerArchipelException;

	public ArrayList getAllBUsManagingStockForSysUser(Transaction trans) throws ServerArchipelException;

	public BusinessUnit getFirstBusinessUnitOfPlantOfRouteControl(Transaction trans, long rcID) throws ServerArchipelException;

	public BusinessUnit loadMinimalInfo(Transaction trans, long bu_ID) throws ServerArchipelException;

	public BusinessUnit loadMinimalInfoWithDescription(Transaction trans, long bu_ID) throws ServerArchipelException;

	/**
	 * Takes a Connection rather than a Transaction.
	 */
	public ArrayList getAllAvailableBusinessUnitsForColor(Connection conn, long colorID) throws ServerArchipelException;

	public ArrayList getAllScrutinyMinNominal(Transaction trans, long BUID) throws ServerArchipelException;

	/**
	 * Compares a processing business unit id with an internal one and answers with a boolean.
	 */
	public boolean checkBUForUserGroup(Transaction trans, long processBU, long internalBU) throws ServerArchipelException;

	/**
	 * Receives only the old password, unlike changePasswordForSFTPAccount.
	 */
	public boolean updateSFTPPasswordWithOldPassword(Transaction trans, long businessUnitID, String oldPassword) throws ServerArchipelException;

	public ArrayList getBUsFromCustomerActivities(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getBUsForResidentialRent(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	public boolean isBusinessUnitForCustomer(Transaction trans, long bu_ID, long customerID) throws ServerArchipelException;

	/**
	 * This lookup and the two below each return one role of business unit from a customer's
	 * activities, narrowed by the ids of the other roles; all three take the same checkDefaultBU
	 * flag.
	 */
	public ArrayList getProcessingBUsFromCustomerActivities(Transaction trans, long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException;

	public ArrayList getInternalBUsFromCustomerActivities(Transaction trans, long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException;

	public ArrayList getInvoiceBUsFromCustomerActivities(Transaction trans, long customerID, long processingBUID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException;

	public String getDepositStockLocationForBU(Transaction trans, long businessUnitID) throws ServerArchipelException;

	/**
	 * The subcontractor filter is an int value.
	 */
	public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(Transaction trans,int subcontractorValue) throws ServerArchipelException;

	/**
	 * Returns the prewash days as an int for the given dayID.
	 */
	public int getPrewashDays(Transaction trans, long businessUnitID, int dayID) throws ServerArchipelException;

	/**
	 * Changes only the invoice period close date, given as a java.sql.Date.
	 */
	public void updateBusinessUnitInvoicePeriodCloseDate(Transaction trans, long buId, Date invoicePeriodCloseDate) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getAllBUsForActivity(Transaction trans, long activityID) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow(Transaction trans) throws ServerArchipelException;

	/**
	 * Every repair type as a service charge event of the business unit, with its description in the
	 * language and whether it is charged there.
	 */
	public ArrayList<DTOServiceChargeEvent> getServiceChargeEvents(Transaction trans, long businessUnitID, long languageID) throws ServerArchipelException;

	/**
	 * The charged service charge events of the business unit become those of the list.
	 */
	public void storeServiceChargeEvents(Transaction trans, long businessUnitID, ArrayList<DTOServiceChargeEvent> events) throws ServerArchipelException;
}
