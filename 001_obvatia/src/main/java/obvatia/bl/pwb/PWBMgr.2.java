package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDResidentialRent;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ITableRowHelper;
import obvatia.util.RemoteDataContainer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr {

	private transient IPDAddress pdAddress;
	private transient IPDDeliveryPoint pdDeliveryPoint;
	private transient IPDClient pdClient;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private transient IPDClientContactPerson pdClientContactPerson;
	private transient IPDCustomer pdCustomer;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDResidentialItemScan pdResidentialItemScan;
	private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private transient IPDClientInvoiceCategory pdClientInvoiceCategory;
	private transient IPDClientBillingInfo pdClientBillingInfo;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDResidentialRent pdResidentialRent;

	/**
	 * Reads the stored private person before storing the new state, because after the store its
	 * removed delivery point can no longer be found.
	 */
	@Override
	public void updateClient(Client obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

			DeliveryPoint dp = null;
			if (obj instanceof ClientPrivatePerson) {
				ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
				// The stored delivery point is looked up only when the incoming private person has
				// none, so an unchanged or replaced delivery point is never deleted here.
				if (cpp.getDeliveryPoint() == null) { // delivery point removed: remember the stored one so it can be deleted
					ClientPrivatePerson oldCpp = (ClientPrivatePerson) pdClient.getClientByID(trans, obj.getID());
					dp = oldCpp.getDeliveryPoint();
				}
			}
			
			pdClient.store(trans, obj);

			// The client is stored first so it no longer refers to the delivery point. Then the
			// delivery point is deleted, then its address. The address ID is read from the
			// delivery point loaded just above.
			if (dp != null) { // znaci ima delivery point stara adresa a ni je null
				pdDeliveryPoint.loadInfo(trans, dp);
				pdDeliveryPoint.remove(trans, dp.getID());
				pdAddress.remove(trans, dp.getDeliveryAddress().getID());
			}

			trans.commit();

		} finally {
            // Runs even when getting the transaction failed and trans is still null. Nothing is
            // committed unless every step before the commit succeeded.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}
	
	/**
	 * Removes the client and, for a private person, its delivery point and address, all in one
	 * transaction.
	 */
	@Override
	public void deleteClient(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The client is read before removal so its delivery point is still known once the
            // client row is gone.
            Client client = pdClient.getClientByID(trans, id);

			// delete deliveryPoint
			pdClient.remove(trans, id);
			if (client instanceof ClientPrivatePerson && ((ClientPrivatePerson) client).getDeliveryPoint() != null) {
				pdDeliveryPoint.loadInfo(trans, ((ClientPrivatePerson) client).getDeliveryPoint());
				pdDeliveryPoint.remove(trans, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
				pdAddress.remove(trans, ((ClientPrivatePerson) client).getDeliveryPoint().getDeliveryAddress().getID());
			}

			trans.commit();
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public ArrayList getAllClientResidents(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getCollectionResidents(trans, sc, onlyActive );
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getAllResidentsForWeb(trans, sc, filters, countOnly);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	/**
	 * Moves one item to the client, applies a flag, and records a scan of the move. Errors of type
	 * ServerArchipelException are only logged, so the caller never sees a failure. The transaction
	 * is then released without a commit.
	 */
	@Override
	public void moveUniqueResidentialItemFromWeb(long clientID, long uniqueResidentialItemID, long flagID, ArrayList flags, String webUserName) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			Client clientResident = new Client(clientID);
			clientResident = pdClient.getClientByID(trans, clientID);
			UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem(uniqueResidentialItemID);

			// 1. move
			pdUniqueResidentialItem.moveToClient(trans, clientID, -1L, uniqueResidentialItem, true);
			// Reloaded after the move so the scan below takes the item's new client, business unit
			// and status.
			pdUniqueResidentialItem.load(uniqueResidentialItem);

			// 2. put flag
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			pdUniqueResidentialItemProduct.load(urip);

			Date today = new Date(System.currentTimeMillis());

			UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(trans, uniqueResidentialItemID, flagID);
			// Flags are touched only when a flag ID is given or a non-empty list is passed.
			if (flagID != 0 || flags.size() > 0) {
				if (urif != null) {
					// An existing flag that starts after today is pulled back to start today. An
					// existing flag that has already started is left as it is, and the passed list
					// is then ignored.
					if (ABSUtil.compareSQLDates(urif.getStartDate(), today) > 0) {
						// switch dates
						urif.setUniqueResidentialItemID(uniqueResidentialItemID);
						urif.setStartDate(today);
						urif.setDbFlag('U');

						ArrayList<UniqueResidentialItemFlag> flagsToStore = new ArrayList<>();
						flagsToStore.add(urif);

						pdUniqueResidentialItemFlag.storeAll(trans, uniqueResidentialItemID, flagsToStore);
					}
				} else {
					// With no existing flag, the passed list is stored unchanged.
					pdUniqueResidentialItemFlag.storeAll(trans, uniqueResidentialItemID, flags);
				}
			}

			// sredi go skenot
			ResidentialItemScan ris = new ResidentialItemScan();
			ris.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
			ris.setTimestamp(new Timestamp(System.currentTimeMillis()));
			ris.setUniqueResidentialItem(uniqueResidentialItem);
			ris.setBusinessUnit(uniqueResidentialItem.getBusinessunit());
			ris.setPrimaryID(uniqueResidentialItem.getPrimaryid());
			ris.setCustomer(uniqueResidentialItem.getClient().getCustomer());
			ris.setClient(uniqueResidentialItem.getClient());
			if (clientResident instanceof ClientResident) {
				ris.setDepartmentRoom(((ClientResident) clientResident).getDepartmentRoom());
			}
			ris.setStatus(uniqueResidentialItem.getStatus());
			ris.setStay(uniqueResidentialItem.getStay());
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
			ris.setScanStation(webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);
			ris.setRoute(null);
			ris.setYear(ABSUtil.getYearNumber(today));
			ris.setWeek(ABSUtil.getWeekNumber(today));
			ris.setDayNo(ABSUtil.getABSDayOfWeek(today));
			ris.setEmployeeNumber(0L);
			ris.setTransactionType(new TransactionType(Long.parseLong("83")));
			pdResidentialItemScan.create(ris);

			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error at move Unique Residential Item from web!");
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}
	
	/**
	 * Same as the three-argument version with onlyResidentsWithNoStops set to false.
	 */
	@Override
	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL) throws ServerArchipelException {
		return getActiveClientNumberIfOnlyOne(customerID, delDateL, false);
	}

	@Override
	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL, boolean onlyResidentsWithNoStops) throws ServerArchipelException {
		Transaction trans = null;
		// The long date is converted before the transaction is opened, so a conversion failure
		// never takes a transaction.
		Date delDate = ABSUtil.fromLongToDate(delDateL);
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getActiveClientNumberIfOnlyOne(trans, customerID, delDate, onlyResidentsWithNoStops);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}
	
	@Override
	public ArrayList getAllClientPrivatePersons(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getCollectionPrivatePersons(trans, sc, onlyActive);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public ArrayList getAllClientsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getCollectionForSearchField(pl, trans, sc);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	@Override
	public ArrayList getClientCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClient.getCollectionForCombo(trans, sc);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	/**
	 * Registers the container under a fixed name, which destroyClientSRCDataContainer uses to
	 * remove it again.
	 */
	@Override
	public DTORemoteDataContainerInfo getClientSRCDataContainer(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		ITableRowHelper tableRowHelper = new ClientSRCTableRowHelper();
		RemoteDataContainer clientSearchDataContainer = new RemoteDataContainer(getAllClientsForSearchField(pl, sc), tableRowHelper, false);
		AppServer.registerRemoteDataContainer("clientSearchDataContainer", clientSearchDataContainer);
		return clientSearchDataContainer.getDTORemoteDataContainerInfo("clientSearchDataContainer");
	}

	public void destroyClientSRCDataContainer() {
		AppServer.destroyRemoteDataContainer("clientSearchDataContainer");
	}

	/**
	 * Moving a client to another customer keeps the old record, closed as inactive, and creates a
	 * new record under the target customer. Billing info, contact persons, items, flags and rent
	 * then follow the new ID. Everything runs in one transaction, so a thrown exception leaves
	 * nothing moved.
	 */
	@Override
	public void moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, boolean bMoveContactPersons, long reasonCodeForRent, int presortNumber) throws ServerArchipelException {
		Transaction trans = null;
		Date today = new Date(System.currentTimeMillis());
		try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

			ClientResident cr = (ClientResident) pdClient.getClientByID(trans, fromClientID);
			Customer fromCustomer = cr.getCustomer();
			pdCustomer.loadInfo(trans, fromCustomer);
			pdCustomer.loadCustomerResidentialSettings(trans, fromCustomer);

			Customer toCustomer = new Customer(toCustomerID);
			pdCustomer.loadInfo(trans, toCustomer);
			pdCustomer.loadCustomerResidentialSettings(trans, toCustomer);
			pdBusinessUnit.loadInfo(trans, toCustomer.getDefaultBU());

			// If the client is not active yet, inactive is set to its active date, so the old
			// record covers no days. Otherwise it closes today.
			if (ABSUtil.compareSQLDates(cr.getDateActive(), today) <= 0) {
				cr.setDateInactive(today);
			} else {
				cr.setDateInactive(cr.getDateActive());
			}
			// The old record gives up its presort number when the source customer presorts.
			if (fromCustomer.getCustomerResidentialSettings() != null && fromCustomer.getCustomerResidentialSettings().isPresortCustomer()) {
				cr.setPresortNumber(0);
			}
			ClientBillingInfo fromcbi = new ClientBillingInfo(fromClientID);
			cr.setBillingInfo(fromcbi);

			pdClientBillingInfo.loadInfo(trans, fromcbi);

			// The old record is stored before the client number and customer are changed. From
			// here on, cr is reused as the new record.
			pdClient.store(trans, cr);

			// -1 keeps the current client number.
			if (toClientNumber != -1) {
				cr.setClientNumber(toClientNumber);
			}

			// Check if a client number, already exists for the selected customer - IN case a client number is selected
			SelectionCriteria sc = new SelectionCriteria();
			sc.addEqualCondition("customer", toCustomerID);
			sc.addEqualCondition("clientNumber", cr.getClientNumber());
			ArrayList result = pdClient.getCollection(trans, sc);
			if (result != null && result.size() > 0) {
				throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgMove_client") + " " + cr.getClientNumber() + " " + getResourceBundle("PWB_Res").getString("msgMove_already") + " " + toCustomer.getNumber());
			}

			cr.setCustomer(toCustomer);
			cr.setDepartmentRoom(new DepartmentRoom(toDepartmentRoomID));
			cr.setClientCategory(null);
			// A future active date is kept. An active date that has passed moves to today, so the
			// new record starts when the old one ends.
			if (ABSUtil.compareSQLDates(cr.getDateActive(), today) <= 0) {
				cr.setDateActive(today);
			}
			cr.setDateInactive(ABSUtil.getABSMaxDate());
			// A negative presortNumber keeps the current value. A target that does not presort
			// always forces 0, even over a given number. If the target has no residential
			// settings, the number is left unchanged.
			if (presortNumber >= 0) {
				cr.setPresortNumber(presortNumber);
			}
			if (toCustomer.getCustomerResidentialSettings() != null && !toCustomer.getCustomerResidentialSettings().isPresortCustomer()) {
				cr.setPresortNumber(0);
			}
			// create returns the new ID. Everything below must use cr.getID(), while anything
			// still held by the old client is read through fromClientID.
			cr.setID(pdClient.create(trans, cr)); // pri postavuvanje pod drug customer ke dobie nov ID

			// dali ke se pravat i ostalite promeni...
			if (AppServer.getInstance().hasModule("FAKT")) {
				ClientBillingInfo cbi = new ClientBillingInfo(cr.getID());
				pdClientBillingInfo.loadInfo(trans, cbi);
				ClientInvoiceCategory cic = null;

				// Any value of -1 or less means no invoice category is given.
				if (toClientInvoiceCategoryID > -1) {
					cic = new ClientInvoiceCategory(toClientInvoiceCategoryID);
					pdClientInvoiceCategory.loadInfo(trans, cic);
					cbi.setInvoiceCategory(cic);
				}

				// crs is built here, so the null check below is always true. Its fields come from
				// the target customer's settings.
				CustomerResidentialSettings crs = new CustomerResidentialSettings(cr.getCustomer().getID());
				pdCustomerResidentialSettings.loadInfo(trans, crs);

				// 1. sendInvoiceTo
				if (crs != null && crs.getCustomerClients() == 1) { // if customerClients
					cbi.setSendInvoiceTo((byte) 2);
				} else if (cic != null && cic.getInvoiceTo() == 0) {
					cbi.setSendInvoiceTo((byte) 0);
				} else if (cic != null && cic.getInvoiceTo() == 1) {
					cbi.setSendInvoiceTo((byte) 2);
				} else if (bMoveContactPersons) {
					cbi.setSendInvoiceTo(fromcbi.getSendInvoiceTo());
				} else {
					cbi.setSendInvoiceTo((byte) 0);
				}

				// 2. free of charge labels
				cbi.setLabelsFreeOfCharge(crs.getFirstTimeFreeOfChargeLabels());
				// 3. payment type
				if (cic != null && cic.getInvoiceTo() == 0) {
					cbi.setPaymentType(0);
				} else {
					cbi.setPaymentType(fromcbi.getPaymentType());
				}
				cbi.setBankInstitution(fromcbi.getBankInstitution());
				cbi.setIbanNumber(fromcbi.getIbanNumber());
				cbi.setLaundryBankInstitution(fromcbi.getLaundryBankInstitution());
				// 4. burzi polici
				if (crs.getCappedClientInvoice() == 0) {
					cbi.setInsurancePolicyNumber(null);
					cbi.setInvoiceAppendExcessAmounts((byte) 0);
					cbi.setInsuranceCompany(null);
				} else {
					cbi.setInsurancePolicyNumber(fromcbi.getInsurancePolicyNumber());
					cbi.setInvoiceAppendExcessAmounts(fromcbi.getInvoiceAppendExcessAmounts());
					cbi.setInsuranceCompany(fromcbi.getInsuranceCompany());
				}
				pdClientBillingInfo.store(trans, cbi);
			}

			// If is selected the option move contact persons, after moving the client they will be moved as well.
			if (bMoveContactPersons) {
				// Fetched by the old ID and then repointed to the new one, so the contact persons
				// leave the old record.
				ArrayList contactPersons = getAllClientContactPersons(fromClientID);
				if (contactPersons != null && contactPersons.size() > 0) {
					Iterator it = contactPersons.iterator();
					while (it.hasNext()) {
						ClientContactPerson ccp = (ClientContactPerson) it.next();
						pdClientContactPerson.loadInfo(trans, ccp);
						ccp.setClientID(cr.getID());
						pdClientContactPerson.store(trans, ccp);
					}
				}
			}

			// moves all unique residential items for moved client into to customer's business units
			ArrayList items = pdUniqueResidentialItem.getAllForClient(trans, fromClientID);
			if (items != null && items.size() > 0) {
				// Items go to the business unit set for the target's PWB product processing. If
				// none is set, the unit found for the web label printer's plant is used. If there
				// is no printer either, the default unit's ID is used.
				long destBuId = toCustomer.getDefaultBU().getID();
				long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(trans, toCustomer.getID());
				BusinessUnit plpcBu = toCustomer.getDefaultBU();
				if (plpcProcesBuID <= 0) { // procesBuID to not exist in order to search for one for web
					if (toCustomer.getCustomerResidentialSettings().getLabelPrinter() != null) {
						plpcProcesBuID = pdCustomerActivities.getProcessingBUFOrWebLabelPrinter(trans, toCustomer.getCustomerResidentialSettings().getLabelPrinter().getPlant().getID(), toCustomer.getID()).getID();
					} else {
						plpcProcesBuID = destBuId;
					}
				} else { // execlusively for case when all items will go into plpcBu
					plpcBu = new BusinessUnit(plpcProcesBuID);
					pdBusinessUnit.loadInfo(trans, plpcBu);
				}

				// These caches are shared by all items of this move so each product and business
				// unit is resolved only once.
				HashMap<Long, BusinessUnit> buPerProduct = new HashMap<Long, BusinessUnit>();
				HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<Long, ArrayList<UniqueIdConfiguration>>();

				Iterator it = items.iterator();
				while (it.hasNext()) {
					UniqueResidentialItem uri = (UniqueResidentialItem) it.next();
					pwbService.moveUniqueResidentialItem(trans, plpcBu, toCustomer, cr, uri, buPerProduct, uiConfsPerBu);

					// -1 means no flag. A failure to store a flag is only logged, so the move of
					// the item still goes through.
					if (toFlagID != -1) {
						UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(toFlagID);
						urif.setStartDate(today);
						urif.setFreeText(null);
						urif.setDbFlag('I');

						ArrayList list = new ArrayList();
						list.add(urif);

						try {
							pdUniqueResidentialItemFlag.storeAll(trans, uri.getID(), list);
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
						}

					}
				}
				// The caches are cleared after the loop.
				if (buPerProduct != null) {
					buPerProduct.clear();
				}
				buPerProduct = null;
				if (uiConfsPerBu != null) {
					uiConfsPerBu.clear();
				}
				uiConfsPerBu = null;
			}
			if (AppServer.getInstance().hasModule("PWBRENT")) {
				try {
					// The rent mode follows the change in rentForClients: 0 to 1 gives 1, 1 to 0
					// gives 2, and 1 to 1 gives 3. A move from 0 to 0 leaves rent untouched.
					if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 0) && (toCustomer.getCustomerResidentialSettings().getRentForClients() == 1)) {
						pdResidentialRent.moveRentForCustomer(trans, toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 1);
					} else if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 1) && (toCustomer.getCustomerResidentialSettings().getRentForClients() == 0)) {
						pdResidentialRent.moveRentForCustomer(trans, toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 2);
					} else if ((fromCustomer.getCustomerResidentialSettings().getRentForClients() == 1) && (toCustomer.getCustomerResidentialSettings().getRentForClients() == 1)) {
						pdResidentialRent.moveRentForCustomer(trans, toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent, 3);
					}
				} catch (UniqueConstrainedException e) {
					throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgChooseReasonCode"));
				}

			}

			trans.commit();
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}
    
}
