/*
 * Declares the manager calls for report parameters, contacts, proof-of-delivery mail, business
 * units and menus per user group, dialogs and their modules, workflows, workstation devices, web
 * users, scheduled processes, cluster shutdown and screen instructions. Every call can throw
 * ServerArchipelException, so callers must handle a failed call at each site.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IGenericManager;
import obvatia.bl.Module;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the clients call for users, user groups, menus, workstations, contacts, report parameters
 * and the other application access settings.
 */
public interface IApplicationAccessMgr extends IGenericManager {

	/**
	 * Takes an untyped list, so callers must know the element type the implementation expects.
	 */
	public long createReportParams(ArrayList reportParams) throws ServerArchipelException;

	public void deleteReportParams(long reportRunID) throws ServerArchipelException;

	/**
	 * Returns a long for the added contact; updateContact then takes the whole Contact, and
	 * deleteContact takes only its ID.
	 */
	public long addContact(Contact contact) throws ServerArchipelException;

	public void updateContact(Contact contact) throws ServerArchipelException;

	public void deleteContact(long contactID) throws ServerArchipelException;

	public ArrayList<Integer> getCounterPendingContacts() throws ServerArchipelException;

	public ArrayList getDetailsContacts(SelectionCriteria conditions) throws ServerArchipelException;

	/**
	 * Returns nothing itself. existEmailSettingForDocType lets a caller check first whether an
	 * EmailSetting exists for the plant and document type.
	 */
	public void emailProofOfDelivery(CallbackObject callbackObject, long[] packingNoteIDs, String dialogCode) throws ServerArchipelException;

	public boolean existEmailSettingForDocType(long plantID, int docType) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getAllBusinessUnitPerUserGroup(long userGroupID) throws ServerArchipelException;

	public int getNrOfBUPerUserGroup(long userGroupID) throws ServerArchipelException;

	/**
	 * Returns the menu items for one dialog code, narrowed by user group, plant and licence.
	 */
	public ArrayList<MenuItem> getAllLicensedMenuItemsForCode(long userGroupID, long plantID, String dialogCode) throws ServerArchipelException;

	public boolean isDialogDefinedForUserGroup(String dialogCode) throws ServerArchipelException;

	public String getApplicationServerHostName() throws ServerArchipelException;

	public int getApplicationServerPortNumber() throws ServerArchipelException;

	public Set<String> getDomainUsersThatHaveABSUsers(Set<String> users) throws ServerArchipelException;

	public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException;

	public HashMap<String, Integer> getFormControls(long sysUserID, String dialogCode) throws ServerArchipelException;

	public List<Module> getModulesForDialog(String dialogCode) throws ServerArchipelException;

	/**
	 * The result maps each dialog code to a list of DTOCode entries for the given dialogs and
	 * plants that are not licensed.
	 */
	public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException;

	public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException;

	public ArrayList<WorkflowStep> getWorkflowStepsForWorflow(long workflowID) throws ServerArchipelException;

	/**
	 * onlyActive narrows the lookup to active configurations.
	 */
	public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(long sorTexxDeviceConfigID, long workstationID, boolean onlyActive) throws ServerArchipelException;

	public UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean create) throws ServerArchipelException;

	public UhfRegion getUniqueUhfRegionByName(UhfRegion region, boolean create) throws ServerArchipelException;

	public ArrayList<WEBUser> getWebUsersPerCustomer(long customerID) throws ServerArchipelException;

	public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException;

	/**
	 * Pairs with getWorkstationForSpecialScan: it records which special scan the workstation ran
	 * last.
	 */
	public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException;

	public int queryScheduledProcessesStatus(long userGroupID) throws ServerArchipelException;

	/**
	 * The returned Dialogs offers getFirstDescription and the screen flags for that code.
	 */
	public Dialogs getDialogByCode(String dialogCode) throws ServerArchipelException;

	/** Sets the shutdown time of the cluster (null: cancels it) for the servers of the cluster. */
	public void updateClustersShutDown(AppServerCluster appServerCluster) throws ServerArchipelException;

	/** The message, in every language, that users get when the servers shut down. */
	public DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException;

	/**
	 * Takes back the object that loadAllShutDownClusterMessages returns, so the messages can be
	 * edited between the two calls.
	 */
	public void storeAllShutDownClusterMessages(DummyAppServerCluster dummyCluster) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionPerSystemUser(long userGroupID, long plantID) throws ServerArchipelException;

	public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID) throws ServerArchipelException;


	/**
	 * Returns a raw HashMap; includeInactive decides whether inactive instructions are read too,
	 * and storeInstructionsPerScreen writes to the same customer and dialog-code pair.
	 */
	public HashMap getInstructionsPerScreen(long customerID, String dialogCode, boolean includeInactive) throws ServerArchipelException;

	/** Puts the instruction texts (in their order) in place of the customer's instructions for the screen. */
	public void storeInstructionsPerScreen(long customerID, String dialogCode, ArrayList instructions) throws ServerArchipelException;

	/**
	 * A label that the workstation printed itself (its printer prints directly): the print queue
	 * entry is marked processed, or removed when the label could not be printed.
	 */
	public void actionsAfterPrintLabelDirectly(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException;
}
