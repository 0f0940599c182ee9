package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	private IPDQualityGrade pdQualityGrade;
	private IPDLocker pdLocker;
	private IPDWearer pdWearer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDWearerInventory pdWearerInventory;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDCustomer pdCustomer;
	private IPDStatus pdStatus;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDEmailSetting pdEmailSetting;
	private IPDWEBUser pdWEBUser;
	private IPDPlant pdPlant;
	private IPDLanguage pdLanguage;

	private IPDStockQuantity pdStockQuantity;
	private IPDStockTransaction pdStockTransaction;
	private IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;

	public QualityGrade getQualityGradeForNewGarment(Transaction trans)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("newGarment", 1, "Y", 9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(
				trans,
				sc);
		if ((qualityGrades != null) && (qualityGrades.size() > 0)) {
			return (QualityGrade) qualityGrades.get(0);
		} else {
			throw new ServerArchipelException(getResourceBundle()
					.getString("msgQualityGradeNotFound"));
		}
	}

	public long getDefaultNewWearerNumber(Transaction trans, long customerID)
			throws ServerArchipelException {
		return getDefaultNewWearerNumber(trans, customerID, false);
	}

	public long getDefaultNewWearerNumber(Transaction trans, long customerID, boolean forInsert)
			throws ServerArchipelException {

		// Default wearer number determination
		/*
		 * DefaultWearerNr setting: 1 = lowest unused wearer number,
		 * 2 = highest used wearer number, otherwise no default wearer number
		 */
		try {
			// Any failure here, including a missing setting or a lookup error, is only logged and
			// the method returns 0, so 0 means "no default wearer number".
			int defaultWearerNr = AppServer
					.getIntSettingValue("DEFAULTWEARERNR");

			if (defaultWearerNr == 1) {
				return pdWearer.getFirstFreeWearerNumber(trans, customerID);
			} else if (defaultWearerNr == 2) {
				return pdWearer.getMaxWearerNumber(trans, customerID);
			} else { // no default wearer number
				if (forInsert == true) {
					// there must be a default wearer number when adding a new wearer, not when saving !!!
					return pdWearer.getFirstFreeWearerNumber(trans, customerID);
				} else {
					return 0;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Determine new wearer number !");
			return 0;
		}
	}

	public void updateLockerStatus(Transaction trans, Locker locker,
			Customer customer, DistributionPoint dip,
			Locker externalLocker) throws ServerArchipelException {

		if (locker == null) {
			return;
		}
		// Captured before the reload below, because loading the locker would overwrite it; the
		// same holds for the bank, locker code and delivery point saved next.
		WearerEmployment wearerEmp = locker.getConnectedWearerEmp();
		if (locker.getID() > 0) {// updating
			pdCustomer.loadInfo(trans, customer);
			String savBank = locker.getBank();
			String savLocker = locker.getLocker();
			DeliveryPoint dp = locker.getDeliveryPoint();
			// existing locker
			pdLocker.loadInfo(trans, locker);
			boolean bankIsEqual;
			// Null-safe bank comparison: two null banks count as equal, and one null against one
			// non-null counts as changed.
			if (savBank == null
					&& locker.getBank() == null
					|| (savBank != null && locker.getBank() != null && locker.getBank().equals(savBank))) {
				bankIsEqual = true;
			} else {
				bankIsEqual = false;
			}

			if (!customer.isLockerManagement()) {
				if (!bankIsEqual || !locker.getLocker().equals(savLocker)) {// Bank or
																			// Locker
																			// has
																			// changed
					// old one: free it when no other employment is connected to it
					if (pdLocker.getNoOfConnectedEmployments(trans, locker.getID()) <= 1) {
						locker.setLockerStatus((short) 1);
						locker.setConnectedWearerEmp(null);
						pdLocker.store(trans, locker);
					}
					// new one
					Locker newlocker = new Locker();
					newlocker.setDeliveryPoint(dp);
					// Delivery point resolution order: the one the locker already had, then the
					// delivery point known for the bank at this customer, then the delivery point
					// of the given distribution point.
					if (newlocker.getDeliveryPoint() == null) {
						// newlocker's bank is still unset at this call; the bank is only assigned
						// after this block.
						long id = pdLocker.getBankDeliveryPoint(trans,
								newlocker.getBank(), customer.getID());
						if (id > 0) {
							newlocker.setDeliveryPoint(new DeliveryPoint(id));
						} else {
							pdDistributionPoint.loadInfo(trans, dip);
							newlocker.setDeliveryPoint(dip
									.getDeliveryPoint());
						}
					}
					newlocker.setBank(savBank);
					newlocker.setLocker(savLocker);
					newlocker
							.setLockerStatus((short) 2);
					newlocker.setCustomer(customer);
					newlocker.setConnectedWearerEmp(wearerEmp);
					try {
						long newL = pdLocker.create(trans,
								newlocker);
						locker.setID(newL);
					} catch (UniqueConstrainedException uce) {
						throw new LockerAlreadyExistsException(uce);
					}
				} else { //Locker or Bank has not changed --> just update the locker
					locker.setLockerStatus((short) 2);
					locker.setConnectedWearerEmp(wearerEmp);
					pdLocker.store(trans, locker);
				}
			} else {
				// always put busy, with this employment
				// test unique
				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(wearerEmp);
				try {
					pdLocker.store(trans, locker);
				} catch (UniqueConstrainedException uce) {
					throw new LockerAlreadyExistsException(uce);
				}
			}
		} else { // insert new locker
			if (locker.getDeliveryPoint() == null) {
				long id = pdLocker.getBankDeliveryPoint(trans,
						locker.getBank(), customer.getID());
				if (id > 0) {
					locker.setDeliveryPoint(new DeliveryPoint(id));
				} else {
					pdDistributionPoint.loadInfo(trans, dip);
					locker.setDeliveryPoint(dip.getDeliveryPoint());
				}
			}
			locker.setLockerStatus((short) 2);
			locker.setConnectedWearerEmp(wearerEmp);
			locker.setCustomer(customer);
			try {
				long idl = pdLocker.create(trans, locker);
				locker.setID(idl);
			} catch (UniqueConstrainedException uce) {
				throw new LockerAlreadyExistsException(uce);
			}
		}
		// external locker
		if (externalLocker != null) {
			pdLocker.load(trans, externalLocker);
			externalLocker.setLockerStatus((short) 2);
			externalLocker.setConnectedWearerEmp(wearerEmp);
			try {
				pdLocker.store(trans, externalLocker);
			} catch (UniqueConstrainedException uce) {
				throw new LockerAlreadyExistsException(uce);
			}
		}
	}

	public void deleteWearerEmployment(Transaction trans, long id)
			throws ServerArchipelException {

		WearerEmployment wEmp = new WearerEmployment(id);
		pdWearerEmployment.loadInfo(trans, wEmp);
		pdWearer.loadInfo(trans, wEmp.getWearer());
		pdWearerEmployment.setWearer(wEmp.getWearer());
		pdWearerEmployment.remove(trans, id);

		// locker

		if ((wEmp.getLocker() != null)
				&& (pdLocker.getNoOfConnectedEmployments(trans,
						wEmp.getLocker().getID()) == 0)) {
			pdLocker.loadInfo(trans, wEmp.getLocker());
			wEmp.getLocker().setLockerStatus((short) 1);
			wEmp.getLocker().setConnectedWearerEmp(null);
			pdLocker.store(trans, wEmp.getLocker());
		}

		// change sequence number of connected employments
		pdWearerEmployment.renumberEmployments(trans, wEmp.getWearer().getID(), wEmp
				.getSequenceNumber());
	}

	public void deleteWearerEmploymentAndWearer(Transaction trans, long id, boolean noActions)
			throws ServerArchipelException {

		WearerEmployment we = new WearerEmployment(id);
		pdWearerEmployment.loadInfo(trans, we);
		pdWearer.loadInfo(trans, we.getWearer());
		pdWearerEmployment.setWearer(we.getWearer());

		// locker
		if ((we.getLocker() != null)
				&& (pdLocker.getNoOfConnectedEmployments(trans,
						we.getLocker().getID()) <= 1)) {
			Locker locker = we.getLocker();
			pdLocker.loadInfo(trans, locker);
			locker.setLockerStatus((short) 1);
			locker.setConnectedWearerEmp(null);
			// noActions chooses the storeInfo and remove variants over the plain ones on every
			// write in this method.
			if (noActions) {
				pdLocker.storeInfo(trans, locker);
			} else {
				pdLocker.store(trans, locker);
			}
		}
		// external locker
		if ((we.getExternalLocker() != null)
				&& (pdLocker.getNoOfConnectedEmployments(trans,
						we.getExternalLocker().getID()) <= 1)) {
			Locker externallocker = we.getExternalLocker();
			pdLocker.loadInfo(trans, externallocker);
			externallocker.setLockerStatus((short) 1);
			externallocker.setConnectedWearerEmp(null);
			if (noActions) {
				pdLocker.storeInfo(trans, externallocker);
			} else {
				pdLocker.store(trans, externallocker);
			}
		}
		// Counted before removal; a value of 1 or fewer means this is the wearer's last employment
		// and the wearer itself is deleted further down.
		int noEmpl = pdWearerEmployment.getNumberOfEmployments(trans, we
				.getWearer().getID());
		if (noActions) {
			pdWearerEmployment.removeLink(trans, id);
			pdWearerEmployment.remove(trans, id, true, false);
		} else {
			pdWearerEmployment.remove(trans, id);
		}
		// remove in data-container !!!
		AppServer.deleteObjectInRemoteDataContainer("wearearsDataContainer",
				id);

		if (noEmpl > 1) {
			// change sequence number of employments
			ArrayList empls = pdWearerEmployment.getInfoCollection(trans, we
					.getWearer().getID());
			WearerEmployment wes = null;
			// Shifts later employments down by one; for example, after deleting sequence 2 of 1, 2
			// and 3, the third becomes 2.
			for (Iterator it = empls.iterator(); it.hasNext();) {
				wes = (WearerEmployment) it.next();
				if (wes.getSequenceNumber() > we.getSequenceNumber()) {
					wes.setSequenceNumber((short) (wes.getSequenceNumber() - 1));
					wes.setWearer(we.getWearer());
					if (noActions) {
						pdWearerEmployment.storeInfo(trans, wes);
					} else {
						pdWearerEmployment.store(trans, wes);
					}
				}
			}
		}
		if (noEmpl <= 1) {
			// delete wearer
			if (noActions) {
				pdWearer.remove(trans, we.getWearer().getID(), true, false);
			} else {
				pdWearer.remove(trans, we.getWearer().getID());
			}
		}
	}

	public WearerInventory getWearerInvMinInfoToIssue(Transaction trans,
			long wearerEmploymentID, long productID, long sizeDefinitionID)
			throws ServerArchipelException {
		long wearerInventoryID = HelperService.getIDByCode(trans,
				"WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID",
				productID, "SIZEDEFINITION_ID", sizeDefinitionID,
				"WEAREREMPLOYMENT_ID",
				wearerEmploymentID);
		WearerInventory wearerInventory = new WearerInventory(
				wearerInventoryID);
		pdWearerInventory.loadInfo(trans, wearerInventory);
		long gdID = -1;
		// A failing lookup is treated like "no garment dispenser"; only an ID above 0 sets one on
		// the employment.
		try {
			gdID = HelperService.getIDByCode(trans,
					"WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID",
					"GARMENTDISPENSER_ID", wearerInventory
							.getWearerEmployment().getID());
		} catch (Exception exc) {
			gdID = -1;
		}
		if (gdID > 0) {
			wearerInventory.getWearerEmployment().setGarmentDispenser(
					new GarmentDispenser(gdID));
		}
		return wearerInventory;
	}

	public void registerStockMovements(Transaction trans, long woID,
			boolean isRecordPassiveStock, TransactionType inCircTruckStock,
			TransactionType soldTruckStock, Date mountingDate)
			throws ServerArchipelException {
		ArrayList allWOLs = pdWorkOrderLine
				.getWOLsForRegisterStockMovements(trans, woID);
		WorkOrderLine wol;
		StockTransaction st;
		WorkOrderStockTransaction wost;
		for (Iterator it = allWOLs.iterator(); it.hasNext();) {
			wol = (WorkOrderLine) it.next();
			// decrease passive stock when necessary
			if (isRecordPassiveStock && (wol.getSizeDefinition() != null)) {
				pdStockQuantity.decreaseQtyUniqueOrNotUnique(trans, wol
						.getFinishingMethod().getID(), wol.getSizeDefinition()
						.getID(), wol.getQtyMounted(), wol.isCodeUniquely());
			}
			// create stock transaction
			st = new StockTransaction();
			st.setStockReservationPerGrade(new StockReservationPerGrade(wol
					.getFinishingMethod().getID()));
			st.setTransactionDate(mountingDate);
			st.setReasoncode(wol.getReasonCode());
			if (!wol.isSalesItem()) {
				st.setTransactionType(inCircTruckStock);
			} else {
				st.setTransactionType(soldTruckStock);
			}
			st.setUniqueStock(wol.isCodeUniquely());
			// Mounting takes stock out, so the transaction quantity is negative, while the work
			// order stock transaction below keeps the positive mounted quantity; for example, 3
			// mounted gives -3 and 3.
			st.setQuantity(-wol.getQtyMounted());
			st.setTransactionTimestamp(ABSUtil
					.getTimestampForDateWithSystemTime(mountingDate));
			if (wol.getSizeDefinition() != null) {
				st.setFromStockRoomLocation(new StockRoomLocation(wol
						.getSizeDefinition().getID()));
			}
			// The stock transaction must be created first, because the update and the link below
			// need its generated ID.
			st.setID(pdStockTransaction.create(trans, st));
			// update stock transaction
			pdStockTransaction
					.updateStockTransaction(trans, st.getID(), st
							.getTransactionType().getID(), st
							.getStockReservationPerGrade().getID(),
							pdWorkOrderLine.getParentWONumber(trans, wol
									.getID()), 10);
			// create work order stock transaction
			wost = new WorkOrderStockTransaction();
			wost.setStockTransaction(st);
			wost.setWorkOrderLine(wol);
			wost.setQuantity(wol.getQtyMounted());
			pdWorkOrderStockTransaction.create(trans, wost);
		}
	}

	public WorkOrder updateWorkOrderStatusToPriority(Transaction trans,
			long workOrderID, boolean checkOnWoStatusInProgress) throws ServerArchipelException {
		WorkOrder wo = new WorkOrder(workOrderID);
		pdWorkOrder.load(trans, wo);
		// When the check is requested, only orders currently in status code 20 move on; any other
		// status is returned unchanged and not stored.
		if (checkOnWoStatusInProgress && !wo.getStatus().getCode().equalsIgnoreCase("20")) return wo; // 20  In progress
		
		Status s = wo.getStatus();
		// The code is changed on the order's own Status object, which is then reloaded by its
		// unique index to pick up the ID and descriptions of status 25.
		s.setCode("25");
		pdStatus.loadByUniqueIndex(trans, s);
		wo.setStatus(s);
		// check for resetting exported flag on changed status
		boolean resetExportFlag = pdWorkOrder.shouldResetExportedFlagOnChangeOfStatus(trans,
				workOrderID, s.getID());
		if (resetExportFlag) {
			wo.setExported(false);
		}
		pdWorkOrder.store(trans, wo);
		Language lang = getSession().getCurrentLanguage();
		String statusDesc = s.getDescription(lang) != null ? s
				.getDescription(lang).getDescription() : null;
		wo.setDTOStatus(new DTOCodeDesc(s.getID(), s.getCode(), lang,
				statusDesc));
		AppServer.updateObjectInRemoteDataContainer(
				"mountingOrderStatusDataContainer", wo);
		return wo;
	}

	public void sendWorkOrderViaEmail(Transaction trans, ArrayList workorders,
			long webUserID) throws ServerArchipelException {
		WEBUser wu = new WEBUser(webUserID);
		pdWEBUser.loadInfo(trans, wu);
		pdLanguage.loadInfo(trans, wu.getLanguage());
		pdPlant.loadInfo(trans, wu.getPlant());
		// If the user's language has no translated descriptions, the plant language is loaded
		// instead, matching the languageCode chosen below.
		if (!wu.getLanguage().isTranslateDescription()) {
			pdLanguage.loadInfo(trans, wu.getPlant().getLanguage());
		}
		MailSender mailSender = new MailSender();
		try {
			AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
		} catch (Exception e) {
			throw new ServerArchipelException(
					getResourceBundle().getString("msgEmail3")
							+ " "
							+ AppServer.getInstance().getMailApiVersion()
							+ " "
							+ getResourceBundle().getString("msgEmail4")
							+ " "
							+ AppServer.getInstance().getServerVersion());
		}
		mailSender
				.setDebug(AppServer.getInstance().getIntSettingValue(
						wu.getPlant(), "DEBUG_LEVEL") != 0);
		// get email setting for this plant
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, wu.getPlant().getID(), 9);
		sc.addCondition("documentType", 1, 5L, 9);
		ArrayList alEmailSettings = pdEmailSetting.getCollection(trans, sc);
		// Exactly one email setting with document type 5 must exist for the plant; none or several
		// both fail.
		if ((alEmailSettings == null) || (alEmailSettings.size() != 1)) {
			throw new ServerArchipelException(
					getResourceBundle().getString("msgEmail1")
							+ " "
							+ wu.getPlant().getCode()
							+ " "
							+ getResourceBundle().getString("msgEmail2"));
		}
		String smtpServerName = "";
		String mailUserName = "";
		String mailUserPass = "";
		// The SMTP server, user, password and port are optional: a failed lookup is only logged,
		// and the empty or 0 default is then used.
		try {
			smtpServerName = AppServer.getInstance()
					.getStringSettingValue(wu.getPlant(), "SMTPSERVERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting SystemSetting SMTPSERVERNAME");
		}
		try {
			mailUserName = AppServer.getInstance()
					.getStringSettingValue(wu.getPlant(), "MAILUSERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting SystemSetting MAILUSERNAME");
		}
		try {
			mailUserPass = AppServer.getInstance()
					.getStringSettingValue(wu.getPlant(), "MAILUSERPASSWORD");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting SystemSetting MAILUSERPASSWORD");
		}
		int mailPort = 0;
		try {
			mailPort = AppServer.getInstance().getIntSettingValue(
					wu.getPlant(), "MAILPORT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting SystemSetting MAILPORT");
		}

		String pdfExportPath = AppServer.getInstance()
				.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH");
		SendReportsFromServer sendReports = new SendReportsFromServer(
				getSession(), pdfExportPath, true);
		ArrayList parameters = new ArrayList();
		ReportParam rp = null;
		// Throws if the list is empty. The first order's number is passed to the export with the
		// whole list.
		WorkOrder wo = (WorkOrder) workorders.get(0);
		long oneWONumber = wo.getWorkOrderNumber();
		for (int i = 0; i < workorders.size(); i++) {
			wo = (WorkOrder) workorders.get(i);
			// create params for one report
			rp = new ReportParam(wo.getID());
			parameters.add(rp);
		}
		long reportRunID = -1;
		String languageCode = wu.getLanguage().isTranslateDescription() ? wu
				.getLanguage().getCode() : wu.getPlant().getLanguage()
				.getCode();
		String attachement = null;
		try {
			// Store report params and get the reportrunID
			reportRunID = applicationAccessService.createReportParams(trans,
					parameters);
			attachement = sendReports.exportWorkOrder(
					wu.getPlant(), workorders,
					reportRunID, oneWONumber, languageCode);
		} catch (Exception rex) {
			ExceptionHandlerServer.handleWithLogOnly(rex,
					"Cannot export workorders to PDF!");
			attachement = null; // no attachements
			return;
		}
		if ((attachement == null) || (attachement.trim().equalsIgnoreCase(""))) {
			throw new ServerArchipelException("No workorders to be send!");
		}
		EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		try {
			String[] attachements = new String[1];
			attachements[0] = attachement;
			String[] to = new String[1];
			to[0] = wu.getEmailAddress();
			mailSender.sendEmail(to, null, null, emailSetting.getFromAccount(),
					emailSetting.getSubject(), emailSetting.getBody(),
					attachements);
		} catch (SendEmailException see) {
			ExceptionHandlerServer.handleWithLogOnly(see,
					"Error sending mail to " + wu.getEmailAddress());
		}
	}

}
