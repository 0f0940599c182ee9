package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDLTXSortSession;
import obvatia.dal.pwb.IPDLTXSortSessionLocContents;
import obvatia.dal.pwb.IPDLTXSortSessionLocation;
import obvatia.dal.pwb.IPDLTXSortingDeviceMessage;
import obvatia.dal.pwb.IPDLTXSortingStationLocation;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr {

	private transient IPDClient pdClient;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private transient IPDClientContactPerson pdClientContactPerson;
	private transient IPDCustomer pdCustomer;
	private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;
	private transient IPDBatch pdBatch;
	private transient IPDProduct pdProduct;
	private transient IPDClientInvoiceCategory pdClientInvoiceCategory;
	private transient IPDClientBillingInfo pdClientBillingInfo;
	private transient IPDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
	private transient IPDLTXSortingStationLocation pdLTXSortingStationLocation;
	private transient IPDLTXSortSession pdLTXSortSession;
	private transient IPDLTXSortSessionLocation pdLTXSortSessionLocation;
	private transient IPDLTXSortSessionLocContents pdLTXSortSessionLocContents;

	public boolean showClientBillingTabOnWeb(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientInvoiceCategory.showClientBillingTabOnWeb(trans, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCommandForMovingDevice(long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLTXSortingDeviceMessage.getCommandForMovingDevice(trans, workstationID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getGarmentsPerClient(long clientID, boolean delayedProducts) throws ServerArchipelException {
		ArrayList ret = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdUniqueResidentialItem.getGarmentsPerClient(trans, clientID, delayedProducts);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID)
			throws ServerArchipelException {
		ArrayList ret = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdClientDeliveryNote.getClientDeliveryNotes(trans, clientID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	public boolean clientHasInvoices(long clientID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.clientHasInvoices(trans, clientID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return true;
	}

	public ArrayList getClientInvoices(long clientID) throws ServerArchipelException {
		ArrayList ret = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdUniqueResidentialItem.getClientInvoices(trans, clientID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	public ArrayList getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getCustomersForNewSortSession(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This creates or reopens a batch and opens a sort session for it on the sorting station
	 * linked to the workstation.
	 */
	public boolean createNewSessionForSortDeviceScan(long batchID, Customer customer, long workStationID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Batch batch = new Batch(batchID);
			// A batch ID of -1 means no batch exists yet, so one is made for the customer with
			// origin 7. In both cases the batch ends up with status 3.
			if (batchID != -1) {
				pdBatch.loadInfo(trans, batch);
				batch.setStatus(3);
				pdBatch.storeInfo(trans, batch);
			} else {
				batch = pwbService.makeBatch(trans, customer.getID());
				batch.setOrigin(7);
				batch.setStatus(3);
				pdBatch.create(trans, batch);
			}
			LTXSortSession sortSession = new LTXSortSession();
			long sortingStationID = -1;

			String sqlString = ""
					+ " SELECT MIN(T.LTXSORTINGSTATION_ID)"
					+ " FROM LTXSORTINGSTATION T, WORKSTATION W"
					+ " WHERE T.WORKSTATION_ID = W.WORKSTATION_ID "
					+ " ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("W.WORKSTATION_ID", 1,
					Long.valueOf(workStationID), 9);
			// If no sorting station is linked to the workstation, -1 is used as the station ID.
			sortingStationID = ABSUtil.toLong(pdBatch.selectOneColumnGeneric(trans, sqlString, sc), -1);

			sortSession.setLtxSortingStation(new LTXSortingStation(sortingStationID));
			sqlString = ""
					+ " SELECT LSM.SORTTYPE"
					+ " FROM LTXSORTINGMETHOD LSM"
					+ " WHERE 1 = 1 "
					+ " ";
			sc = new SelectionCriteria();
			sc.addCondition("LSM.LTXSORTINGMETHOD_ID", 1, customer.getCustomerResidentialSettings()
					.getLtxSortingMethod().getID(), 9);
			// The sort type falls back to 0 when the customer's sorting method has no row. Clients
			// are attached to locations up front only for type 0.
			int sortType = ABSUtil.toInt(pdBatch.selectOneColumnGeneric(trans, sqlString, sc), 0);
			sortSession.setSortType(sortType);
			sortSession.setBatch(batch);
			sortSession.setCustomer(new Customer(customer.getID()));
			pdLTXSortSession.create(trans, sortSession);

			if (sortType == 0) {
				// The original batchID is passed here, so when a new batch was created this call
				// still receives -1, not the new batch's ID.
				pwbService.attachClientsToLocations(trans, customer, batchID, sortingStationID, sortSession.getID());
			}
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return true;
	}

	public ArrayList getAllBatchesForSortDeviceScan(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBatch.getAllBatchesForSortDeviceScan(trans, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<Client> getAllClientsForWebReporting(long customerId, String departments)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getAllClientsForWebReporting(trans, customerId, departments);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getAllClientsForWebReporting(trans, customerId, departmentIds);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsInvoiceContactPerson(long clientID, long currentContactID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientContactPerson.existsInvoiceContactPerson(trans, clientID, currentContactID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns null when the lookup fails and the handler does not throw.
	 */
	public Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId) throws ServerArchipelException {
		Transaction trans = null;
		Client client = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			client = pdUniqueResidentialItem.getClientInfoForUniqueResidentialItem(trans, uniqueResidentialItemId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return client;
	}

	public long existsUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, boolean seqOne,
			long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode(trans, IDCODE, webUserPlantID, clientID,
					seqOne, customerID, foundConfiguration);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID,
			long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode(trans, IDCODE,
					webUserPlantID, clientID, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateSendInvoiceTo(long clientID, long webUserID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdClientBillingInfo.updateSendInvoiceTo(trans, clientID, webUserID);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This books one sort-device scan of an item for a client into the sort session. It finds or
	 * creates the client's location and its contents row, makes sure a delivery note exists, then
	 * records the item on that note, all in a single commit.
	 */
	public void processURIforSortDeviceScan(UniqueResidentialItem uri, long batchID, long clientID,
			long ltxSortSessionID, long ltxSortingStationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			String sqlString = ""
					+ " SELECT DECODE (CR.LAUNDRYSERVICESPARTICIPANT, 'Y', 1, 0 )"
					+ " FROM CLIENT CL, CLIENTRESIDENT CR"
					+ " WHERE CL.CLIENT_ID = CR.CLIENT_ID ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CL.CLIENT_ID", 1, Long.valueOf(clientID), 9);
			// A missing client row or a null value reads as -1, so such a client counts as a
			// non-participant.
			boolean isLaundryServicesParticipant = ABSUtil.toLong(pdClient.selectOneColumnGeneric(trans, sqlString, sc),
					-1) == 1;

			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			LTXSortSessionLocation ltxSortSessionLocation = null;
			Client client = null;
			DTOSortingLocations dto = null;

			// The first matching session location is reused and its item count goes up by one.
			// Only when the client has no location in this session is a new one built from the
			// first free station location, starting with one item.
			ArrayList sortSessionLocationList = pdLTXSortSessionLocation.getCollectionForProcessSortDeviceScan(trans,
					ltxSortSessionID, clientID, isLaundryServicesParticipant);
			if (sortSessionLocationList != null && sortSessionLocationList.size() > 0) {
				ltxSortSessionLocation = (LTXSortSessionLocation) sortSessionLocationList.get(0);
				int itemsInLocation = ltxSortSessionLocation.getItemsInLocation();
				pdLTXSortSessionLocation.updateColumn(trans, "LTXSORTSESSIONLOCATION", "ITEMSINLOCATION", ltxSortSessionLocation
						.getID(), itemsInLocation + 1);
				client = pdClient.getClientByID(trans, clientID);
				pdClient.loadDetails(trans, client);
			} else {
				ArrayList dtoVSortingLocationList = pdLTXSortingStationLocation
						.getSortingstationLocationForSortDeviceScan(trans, ltxSortingStationID);
				if (dtoVSortingLocationList != null && dtoVSortingLocationList.size() > 0) {
					dto = (DTOSortingLocations) dtoVSortingLocationList.get(0);

					ArrayList clientList = new ArrayList();
					clientList = pdClient.getClientsInBatchForSortDeviceScan(trans, -1, -1, clientID);
					if (clientList != null && clientList.size() > 0) {
						client = (Client) clientList.get(0);
						ltxSortSessionLocation = pwbService.makeLTXSortSessionLocation(ltxSortSessionID, dto, client
								.getLegacyCode());
						// Clients that are not laundry-services participants get a sort string of
						// 80 'Z' characters. This places their locations after the participants'
						// locations whenever the sort string is used for ordering.
						if (!isLaundryServicesParticipant)
							ltxSortSessionLocation.setSortString(ABSUtil.LeftPad("", 80, 'Z'));
						ltxSortSessionLocation.setItemsInLocation(1);
						pdLTXSortSessionLocation.create(trans, ltxSortSessionLocation);
					}
				}
			}
			// If the client has no session location and no free station location or matching
			// client was found, the scan is dropped. Nothing is committed, and the transaction is
			// released by the finally block.
			if (ltxSortSessionLocation == null)
				return;

			LTXSortSessionLocContents ltxSortSessionLocContents = pwbService.makeLTXSortSessionLocContents(client,
					ltxSortSessionLocation.getID(), client.getCustomer().getName());

			long ltxSortSessionLocContentsID = -1;
			// A failed lookup is treated as "not there yet". The error is only logged and the ID
			// stays -1, which makes the code below create the contents row instead of loading it.
			try {
				ltxSortSessionLocContentsID = HelperService.getIDByCode(trans,
						"LTXSORTSESSIONLOCCONTENTS", "LTXSORTSESSIONLOCCONTENTS_ID",
						"LTXSORTSESSIONLOCATION_ID", Long.valueOf(ltxSortSessionLocation.getID()),
						"CLIENT_ID", Long.valueOf(client.getID()));
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae, "LTXSORTSESSIONLOCCONTENTS not found for "
						+ "LTXSORTSESSIONLOCATION_ID" + "=" + ltxSortSessionLocation.getID()
						+ " AND " + "CLIENT_ID" + "=" + client.getID() + ". will create it");
			}
			if (ltxSortSessionLocContentsID != -1) {
				ltxSortSessionLocContents.setID(ltxSortSessionLocContentsID);
				pdLTXSortSessionLocContents.loadInfo(trans, ltxSortSessionLocContents);
			}

			ClientDeliveryNote cdn = null;
			if (client != null) {
				// A new delivery note is made only when no contents row exists for this location
				// and client, or when one exists without a delivery note. Otherwise the note
				// already linked to the contents row is reused, so repeated scans for the same
				// client at the same location add to one note.
				if (ltxSortSessionLocContentsID == -1
						|| (ltxSortSessionLocContentsID != -1 && ltxSortSessionLocContents.getClientDeliveryNote() == null)) {

					Customer customer = client.getCustomer();
					pdCustomer.loadInfo(trans, customer);
					customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 5));
					customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
					pdCustomerResidentialSettings.loadInfo(trans, customer.getCustomerResidentialSettings());
					Batch batch = new Batch(batchID);
					pdBatch.loadInfo(trans, batch);
					cdn = pwbProcedures.createClientDeliveryNote(trans, batch, client, null, null, null, null, 0.0, 0.0, 0,
							null, null, null, 4, true, false, false, getSession()
									.getCurrentBusinessUnit() , false);
					LTXSortingStationLocation ltxSortingStationLocation = dto != null ? new LTXSortingStationLocation(dto
							.getSortingStationLocationID()) : null;
					if (ltxSortingStationLocation != null)
						pdLTXSortingStationLocation.loadInfo(trans, ltxSortingStationLocation);

					// The box number is row * 10 + position. The station location's row and
					// position are used when a free station slot was taken for this scan;
					// otherwise the session location's row and position codes are used, with
					// non-numeric codes read as 1. For example, row 3 and position 4 give box 34,
					// and unreadable codes give 11. This only stays unique while position is 0..9.
					cdn.setBoxNumber(ABSUtil.toInt(ltxSortingStationLocation != null ? ltxSortingStationLocation.getRow()
							* 10 + ltxSortingStationLocation.getPosition() : ABSUtil.toInt(ltxSortSessionLocation
							.getRowCode(), 1)
							* 10 + ABSUtil.toInt(ltxSortSessionLocation.getPositionCode(), 1), 0));
					cdn.setRoomNumber(ltxSortSessionLocContents.getRoom());
					pdClientDeliveryNote.create(trans, cdn);
					ltxSortSessionLocContents.setClientDeliveryNote(cdn);
					ltxSortSessionLocContents.setCustomerName(customer.getName());

					if (ltxSortSessionLocContentsID == -1) {
						pdLTXSortSessionLocContents.create(trans, ltxSortSessionLocContents);
					} else {
						pdLTXSortSessionLocContents.store(trans, ltxSortSessionLocContents);
					}
				}
			}

			// An item with an ID is sent through the out-scan procedure against the contents row's
			// delivery note. An item without an ID, if it is a product item, is counted on the
			// note line matching product, size and finishing method. That line is either created
			// with a quantity of 1 or has its quantity raised by 1.
			if (uri != null) {
				if (uri.getID() > -1) {
					pwbProcedures = new PWBProcedures(getSession());
					pwbProcedures.processURIForOUTSCAN(trans, uri.getID(), batchID, true, null, false, false,
							scanProcedures.getShowFlagsPerDialog(20), ltxSortSessionLocContents
									.getClientDeliveryNote().getID(), false);
				} else if (uri instanceof UniqueResidentialItemProduct) {
					ClientDeliveryNoteLine cdnl = null;
					UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
					long cdnlID = pdClientDeliveryNoteLine
							.getUniqueClientDeliveryNoteLine(trans,
									(cdn == null ? ltxSortSessionLocContents.getClientDeliveryNote().getID() : cdn
											.getID()), urip.getProduct().getID(), urip.getSizeDefinition().getID(), urip
											.getFinishingMethod().getID());
					if (cdnlID > 0) {
						cdnl = new ClientDeliveryNoteLine(cdnlID);
						pdClientDeliveryNoteLine.loadInfo(trans, cdnl);
						cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + 1);
						pdClientDeliveryNoteLine.store(trans, cdnl);
					} else {
						cdnl = new ClientDeliveryNoteLine();
						cdnl.setClientDeliveryNote(cdn == null ? ltxSortSessionLocContents.getClientDeliveryNote()
								: cdn);
						cdnl.setOrigin(4);
						cdnl.setProduct(urip.getProduct());
						cdnl.setSizeDefinition(urip.getSizeDefinition());
						cdnl.setFinishingMethod(urip.getFinishingMethod());
						cdnl.setQtyCountedOut(1);
						cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, client.getCustomer().getID(), urip.getProduct()
								.getID()));
						pdClientDeliveryNoteLine.create(trans, cdnl);
					}
				}
			}
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Renumbers the delivery notes selected for this batch, customer, route and presort from 1
	 * upward, in the order given by sortOrder. It uses two passes in one transaction.
	 */
	public void sortClientDelNotesSortDevice(long batchID, long customerID, long routeID, int presortNumber,
			int sortOrder) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList notes = pdClientDeliveryNote.getCollectionForSort(trans, batchID, customerID, routeID,
					presortNumber, sortOrder);
			// shift the current sequence numbers out of the way before renumbering from 1
			if (notes != null) {
				for (Iterator it = notes.iterator(); it.hasNext();) {
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
					pdClientDeliveryNote.updateColumn(trans, "CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn
							.getID(), "SEQUENCENUMBER", cdn.getSequenceNumber() + 10000, 2);
				}
			}
			int sequencenumber = 0;

			if (notes != null) {
				for (Iterator it = notes.iterator(); it.hasNext();) {
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
					sequencenumber++;
					pdClientDeliveryNote.updateColumn(trans, "CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn
							.getID(), "SEQUENCENUMBER", sequencenumber, 2);
				}
			}

			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
