/*
 * Server-side facade for report parameters, contacts, menus, dialogs, workflows, devices,
 * workstations and cluster messages. Each method opens a Transaction bound to the current session
 * and delegates to one persistence object or to ApplicationAccessService. It commits only when
 * something was written, and it always releases the transaction in finally. The earlier methods
 * route any exception to ExceptionHandlerServer.handle and return a default (-1, 0, false or null)
 * if that call returns. The later methods have no catch, so their exceptions reach the caller once
 * the transaction is released.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Module;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDMenu;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.applicationaccess.IPDSorTexxDeviceConfig;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDUserInstructionPerScreen;
import obvatia.dal.applicationaccess.IPDWorkflowStep;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.uhf.IPDUhfReaderModel;
import obvatia.dal.uhf.IPDUhfRegion;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; ScopedProxyMode.TARGET_CLASS makes Spring proxy the bean by
 * subclassing this class rather than through IApplicationAccessMgr.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

	/**
	 * Persistence objects, each used only with the Transaction the calling method obtains;
	 * transient, so they are left out when the manager is serialised.
	 */
	private transient IPDReportParam pdReportParam;
	private transient IPDContact pdContact;
	private transient IPDEmailSetting pdEmailSetting;
	private transient IPDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
	private transient IPDMenu pdMenu;
	private transient IPDSysUserProfile pdSysUserProfile;
	private transient IPDDialogs pdDialogs;
	private transient IPDWorkflowStep pdWorkflowStep;
	private transient IPDSorTexxDeviceConfig pdSorTexxDeviceConfig;
	private transient IPDUhfReaderModel pdUhfReaderModel;
	private transient IPDUhfRegion pdUhfRegion;
	private transient IPDWEBUser pdWEBUser;
	private transient IPDWorkstation pdWorkstation;
	private transient IPDPlantProcess pdPlantProcess;
	private transient obvatia.dal.applicationaccess.IPDAppServerCluster pdAppServerCluster;
	private transient IPDUserInstructionPerScreen pdUserInstructionPerScreen;
	/**
	 * Holds the logic that spans more than one persistence object: report parameters, workflow
	 * dialog licence checks and label-printer follow-up.
	 */
	private transient ApplicationAccessService applicationAccessService;

	/**
	 * Stores the whole parameter list in one transaction and returns the run ID the service
	 * assigns; deleteReportParams takes that same ID. The method returns -1 only after a failure,
	 * if the handler returns.
	 */
	@Override
	public long createReportParams(ArrayList reportParams) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long reportRunID = applicationAccessService.createReportParams(trans, reportParams);
			trans.commit();
			return reportRunID;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return -1;
	}

	/**
	 * Removes the parameters of one run; the commit comes only after the delete succeeds.
	 */
	@Override
	public void deleteReportParams(long reportRunID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdReportParam.deleteReportParams(trans, reportRunID);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns the key produced by create. Because the commit follows create, any failure skips the
	 * commit and yields -1 if the handler returns.
	 */
	@Override
	public long addContact(Contact contact) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long id = pdContact.create(trans, contact);
			trans.commit();
			return id;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return -1;
	}

	@Override
	public void updateContact(Contact contact) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdContact.store(trans, contact);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public void deleteContact(long contactID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdContact.remove(trans, contactID);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Read-only: no commit, and the transaction is still released in finally before the list
	 * reaches the caller.
	 */
	@Override
	public ArrayList<Integer> getCounterPendingContacts() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContact.getCountersPendingContacts(trans);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public ArrayList getDetailsContacts(SelectionCriteria conditions) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContact.getDetailsContacts(trans, conditions);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public void emailProofOfDelivery(CallbackObject callbackObject, long[] packingNoteIDs, String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ProcessEmailPOD process = new ProcessEmailPOD(getSession(), callbackObject, packingNoteIDs, dialogCode);
			process.runForPackingNotes(trans);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public boolean existEmailSettingForDocType(long plantID, int docType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdEmailSetting.existEmailSettingForDocType(trans, plantID, docType);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return false;
	}

	@Override
	public ArrayList<BusinessUnit> getAllBusinessUnitPerUserGroup(long userGroupID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBusinessUnitPerUserGroup.getAllBusinessUnitPerUserGroup(trans, userGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	/**
	 * Counts by loading the full business unit list and taking its size. Any exception, including
	 * one from a missing list, goes to the handler, and the result is then 0 if the handler
	 * returns.
	 */
	@Override
	public int getNrOfBUPerUserGroup(long userGroupID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBusinessUnitPerUserGroup.getAllBusinessUnitPerUserGroup(trans, userGroupID).size();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return 0;
	}

	/**
	 * Filters the user group's menu tree down to the items that open the given dialog. It never
	 * returns null on success; with no match the list is simply empty.
	 */
	@Override
	public ArrayList<MenuItem> getAllLicensedMenuItemsForCode(long userGroupID, long plantID, String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The menu tree of the user group (or every menu for the ABSADM group, -999) holds only
			// licensed dialogs; the items that open the dialog are picked from it.
			ArrayList menus = pdMenu.getMenuTreeForUserGroup(trans, userGroupID, plantID);
			// Walks from menu to group to item, and menus or groups whose list is null are skipped
			// instead of failing. Example: two groups that each hold one item for the code give a
			// list of two.
			ArrayList<MenuItem> items = new ArrayList<MenuItem>();
			for (Object m : menus) {
				ArrayList groups = ((Menu) m).getMenuGroups();
				if (groups == null) {
					continue;
				}
				for (Object g : groups) {
					ArrayList groupItems = ((MenuGroup) g).getMenuItems();
					if (groupItems == null) {
						continue;
					}
					for (Object i : groupItems) {
						MenuItem item = (MenuItem) i;
						// Items without a dialog are skipped before the comparison. dialogCode is
						// the receiver of equals, so a null code throws at the first item that has
						// a dialog.
						if (item.getDialogs() != null && dialogCode.equals(item.getDialogs().getCode())) {
							items.add(item);
						}
					}
				}
			}
			return items;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public boolean isDialogDefinedForUserGroup(String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			// The user group comes from the session's own system user profile, not from an
			// argument, so the answer is always about the calling user.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdMenu.isDialogDefinedForUserGroup(trans, getSession().getSysUserProfile().getUserGroup().getID(), dialogCode);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return false;
	}

	/**
	 * Answered from the AppServer singleton, with no transaction.
	 */
	@Override
	public String getApplicationServerHostName() throws ServerArchipelException {
		return AppServer.getInstance().getHostName();
	}

	@Override
	public int getApplicationServerPortNumber() throws ServerArchipelException {
		return AppServer.getInstance().getPortNumber();
	}

	@Override
	public Set<String> getDomainUsersThatHaveABSUsers(Set<String> users) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Passes the whole set of domain user names to the persistence layer in one read and
			// returns its result as is.
			return pdSysUserProfile.getDomainUsersThatHaveABSUsers(trans, users);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSysUserProfile.getLanguageFromSystemUser(trans, userName);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public HashMap<String, Integer> getFormControls(long sysUserID, String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDialogs.getFormControls(trans, sysUserID, dialogCode);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public List<Module> getModulesForDialog(String dialogCode) throws ServerArchipelException {
		// The modules of a dialog come from the licence definitions the server holds.
		return ServerMgr.getInstance().getModulesForDialog(dialogCode);
	}

	/**
	 * Delegates to the service; the result maps string keys to lists of DTOCode, or is null if the
	 * handler returns after a failure.
	 */
	@Override
	public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return applicationAccessService.getNotLicensedWorkflowDialogs(trans, dialogCodes, plantIDs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	/**
	 * Returns 0 after a handled failure, so callers cannot tell that case apart from a result of
	 * 0.
	 */
	@Override
	public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkflowStep.getMaxDisplaySequenceForWorkflow(trans);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return 0;
	}

	@Override
	public ArrayList<WorkflowStep> getWorkflowStepsForWorflow(long workflowID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkflowStep.getWorkflowStepsForWorkflow(trans, workflowID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(long sorTexxDeviceConfigID, long workstationID, boolean onlyActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSorTexxDeviceConfig.getSorTexxDeviceConfigForWorkstation(trans, sorTexxDeviceConfigID, workstationID, onlyActive);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	/**
	 * Looks the model up by brand and model number. Only when no model exists and create is true
	 * does it insert one and commit, so a lookup with create false never writes.
	 */
	@Override
	public UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean create) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// brand and model numbers are small numbers the reader reports
			UhfReaderModel model = pdUhfReaderModel.getUhfReaderModel(trans, (int) brandNumber, (int) modelNumber);
			if (model == null && create) {
				model = new UhfReaderModel();
				model.setBrandNumber((int) brandNumber);
				model.setModelNumber((int) modelNumber);
				// The key returned by create is set on the new object before the commit, so the
				// caller receives a model that already has its ID.
				model.setID(pdUhfReaderModel.create(trans, model));
				trans.commit();
			}
			return model;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	/**
	 * Finds the region by the passed object's name; a null region throws before any lookup.
	 */
	@Override
	public UhfRegion getUniqueUhfRegionByName(UhfRegion region, boolean create) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			UhfRegion found = pdUhfRegion.getUhfRegionByName(trans, region.getName());
			if (found == null && create) {
				// When the region is missing and create is true, the caller's own object is
				// inserted and given its new key, so that object changes and is the one returned.
				region.setID(pdUhfRegion.create(trans, region));
				trans.commit();
				found = region;
			}
			return found;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<WEBUser> getWebUsersPerCustomer(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWEBUser.getWebUsersPerCustomer(trans, customerID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Builds an object that holds only the key and lets load fill it in place; that same
			// object is returned.
			Workstation workstation = new Workstation(workstationID);
			pdWorkstation.load(trans, workstation);
			return workstation;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return null;
	}

	@Override
	public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// -1 clears the last used special scan of the workstation.
			pdWorkstation.updateColumn(trans, "WORKSTATION", "LASTUSEDSPECIALSCAN_ID", workstationID, specialScanID > 0 ? Long.valueOf(specialScanID) : null);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns -1 after a handled failure; every other value is whatever the persistence layer
	 * reports.
	 */
	@Override
	public int queryScheduledProcessesStatus(long userGroupID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProcess.queryScheduledProcessesStatus(trans, userGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return -1;
	}

	/**
	 * No catch from here on: a failure skips the commit, the transaction is released in finally,
	 * and the exception propagates as thrown.
	 */
	@Override
	public void updateClustersShutDown(AppServerCluster appServerCluster) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdAppServerCluster.updateClustersShutDown(trans, appServerCluster);
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAppServerCluster.loadAllShutDownClusterMessages(trans);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Hands the whole message holder to the persistence layer and commits once, so all of its
	 * messages share one transaction.
	 */
	@Override
	public void storeAllShutDownClusterMessages(DummyAppServerCluster dummyCluster) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdAppServerCluster.storeAllShutDownClusterMessages(trans, dummyCluster);
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * The dialog with the code, or null when there is none.
	 */
	@Override
	public Dialogs getDialogByCode(String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDialogs.getDialogForCode(trans, dialogCode);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * The menus of the user group in the plant, with their groups and items.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionPerSystemUser(long userGroupID, long plantID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdMenu.getCollectionPerSystemUser(trans, userGroupID, plantID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * The menus the user group sees in the plant (every menu for -999), holding only the licensed screens.
	 */
	@Override
	public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdMenu.getMenuTreeForUserGroup(trans, userGroupID, plantID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	/**
	 * Read-only; includeInactive is passed straight through and decides whether inactive
	 * instructions are returned.
	 */
	@Override
	public HashMap getInstructionsPerScreen(long customerID, String dialogCode, boolean includeInactive) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUserInstructionPerScreen.getInstructionsPerScreen(trans, customerID, dialogCode, includeInactive);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * The whole instruction list for the customer and dialog goes to one store call with a single
	 * commit, so a failure part way commits none of it in this method.
	 */
	@Override
	public void storeInstructionsPerScreen(long customerID, String dialogCode, ArrayList instructions) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdUserInstructionPerScreen.storeInstructionsPerScreen(trans, customerID, dialogCode, instructions);
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Runs the label-printer manager's follow-up for the print queue entry with the print outcome
	 * passed through, then commits; this method takes no action of its own on either outcome.
	 */
	@Override
	public void actionsAfterPrintLabelDirectly(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			applicationAccessService.getLabelPrintersManager().actionsAfterPrintLabelDirectly(trans, printQueue, printedOK);
			trans.commit();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
}
