/*
 * Turns a work order into table cell values by column number, for the work order status control.
 * getValueAtColumn is the single entry: each column reads one field or follows a chain of
 * references, returns null wherever a link is missing, and falls back to the DTO counterparts
 * where the persistent objects are empty. Descriptions go through desc, which prefers the text in
 * the helper's language, and user IDs go through userName, which loads each system user once
 * through the proxy and keeps it in a map shared by every row the helper serves.
 */
package obvatia.bl.garment;

import java.util.HashMap;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import org.apache.log4j.Logger;

/**
 * The cells of one row of the work order status control: the value of column col of a work
 * order as the status control query filled it (see WorkOrderStatusControlTableModel for the
 * columns and their classes). System user names are read once per user through the proxy.
 */
public class WorkOrderStatusControlRowHelper {

	/**
	 * Used only by userName to log a failed user load.
	 */
	private static Logger logger = Logger.getLogger(WorkOrderStatusControlRowHelper.class);

	/**
	 * Used only to load system users in userName.
	 */
	private ProxyAppServer proxy;
	/**
	 * May be null, in which case desc falls back to the default description.
	 */
	private Language language;
	/**
	 * Stored and only returned by getSelType; getValueAtColumn does not read it.
	 */
	private int selType;
	/**
	 * Cache of loaded users by ID, shared by all rows this helper renders; it grows with each
	 * distinct ID and is never cleared.
	 */
	private HashMap<Long, SysUserProfile> users = new HashMap<Long, SysUserProfile>();

	public WorkOrderStatusControlRowHelper(ProxyAppServer proxy, Language language, int selType) {
		this.proxy = proxy;
		this.language = language;
		this.selType = selType;
	}

	public int getSelType() {
		return selType;
	}

	/**
	 * Returns the value of column col for wo as a boxed object, so a table can sort and render it
	 * by type; wo must be non-null, and a column without a case returns null.
	 */
	public Object getValueAtColumn(WorkOrder wo, int col) {
		switch (col) {
		case 0:
			return Long.valueOf(wo.getWorkOrderNumber());
		// the status control's tabs (2 to 6) read the status into the order's DTO status
		case 1:
			// The persistent status wins over the DTO one; the code is trimmed and parsed, so " 3"
			// gives 3, and a non-numeric code throws NumberFormatException out of this method.
			return wo.getStatus() != null && wo.getStatus().getCode() != null ? Integer.valueOf(wo.getStatus().getCode().trim()) : wo.getDTOStatus() != null && wo.getDTOStatus().getCode() != null ? Integer.valueOf(wo.getDTOStatus().getCode().trim()) : null;
		case 2:
			return wo.getNeededDate();
		case 3:
			return wo.getExpectedCompleteDate();
		case 4:
			return wo.getRoute() != null ? Integer.valueOf(wo.getRoute().getRouteNumber()) : null;
		case 5:
			return wo.getRoute() != null ? wo.getRoute().getDescription() : null;
		case 6:
			// The driving day goes through desc, so it is shown in the helper's language when that
			// text exists.
			return wo.getRoute() != null ? desc(wo.getRoute().getDrivingDay()) : null;
		// the status control's tabs (2 to 6) read the customer into the order's DTO customer
		case 7:
			// Same precedence as the status: the loaded customer first, else the DTO customer,
			// else null.
			return wo.getCustomer() != null ? Long.valueOf(wo.getCustomer().getNumber()) : wo.getDTOCustomer() != null ? Long.valueOf(wo.getDTOCustomer().getNumber()) : null;
		case 8:
			return wo.getCustomer() != null ? wo.getCustomer().getName() : wo.getDTOCustomer() != null ? wo.getDTOCustomer().getName() : null;
		case 9: {
			// Both lookups run even when the first one finds a department; the DTO result is used
			// only when the persistent one is null.
			Department d = getDepartment(wo);
			DTONumber dd = getDTODepartment(wo);
			return d != null ? Long.valueOf(d.getNumber()) : dd != null ? Long.valueOf(dd.getNumber()) : null;
		}
		case 10: {
			Department d = getDepartment(wo);
			DTONumber dd = getDTODepartment(wo);
			return d != null ? d.getDescription() : dd != null ? dd.getName() : null;
		}
		case 11:
			// Resolved through userName, so an ID of zero or less gives null and each other ID is
			// loaded at most once.
			return userName(wo.getSystemUserID());
		case 12:
			return wo.getTimestamp();
		case 13:
			// deliver from 1 is the direct delivery by the supplier, 2 the delivery from stock
			return Boolean.valueOf(wo.getDeliverFrom() == 2);
		case 14:
			return Boolean.valueOf(wo.isOrdered());
		case 15:
			return wo.getReferenceNumber();
		case 16:
			return Integer.valueOf(wo.getOrigin());
		case 17:
			return wo.getEntryDate();
		case 18:
			return wo.getRequestDate();
		case 19:
			return wo.getCompletionDate();
		case 20:
			return Boolean.valueOf(wo.isCustomerOwned());
		case 21:
			return Boolean.valueOf(wo.isBillToCustomerRelated());
		case 22:
			return Boolean.valueOf(wo.isAllowPhasedDelivery());
		case 23:
			return Boolean.valueOf(wo.isLabelsPrinted());
		case 24:
			return Boolean.valueOf(wo.isEmblemPickListPrinted());
		case 25:
			return Boolean.valueOf(wo.isPickListPrinted());
		case 26:
			return wo.getBusinessUnit() != null ? wo.getBusinessUnit().getCode() : null;
		case 27:
			return wo.getRemark();
		case 28:
			return Integer.valueOf(wo.getAvailability());
		case 29:
			return Boolean.valueOf(wo.isExistSubstitutes());
		case 30:
			return Boolean.valueOf(wo.isDirectInvoice());
		case 31:
			return wo.getInvoiceBusinessUnit() != null ? wo.getInvoiceBusinessUnit().getCode() : null;
		case 32:
			// Shows the distribution point's internal ID, not a number or name.
			return wo.getDistributionPoint() != null ? Long.valueOf(wo.getDistributionPoint().getID()) : null;
		case 33:
			return wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null ? wo.getCustomer().getServiceTeam().getCode() : null;
		case 34:
			return wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null ? wo.getCustomer().getServiceTeam().getDescription() : null;
		case 35:
			return wo.getReasonCode() != null ? wo.getReasonCode().getCode() : null;
		case 36:
			return wo.getReasonCode() != null ? desc(wo.getReasonCode()) : null;
		case 37:
			return Integer.valueOf(wo.getStartRentFrom());
		case 38:
			return wo.getStartRentDate();
		case 39:
			return wo.getPlantDepartment() != null ? wo.getPlantDepartment().getCode() : null;
		case 40:
			return wo.getPlantDepartment() != null ? wo.getPlantDepartment().getDescription() : null;
		case 41:
			return userName(wo.getCreationUserID());
		case 42:
			return wo.getWebUserName();
		case 43:
			return Boolean.valueOf(wo.isReplacement());
		case 44:
			return Boolean.valueOf(wo.isWorkOrderPrinted());
		case 45:
			return wo.getActivePickListNumbers();
		case 46:
			return wo.getLastPrintedDate();
		case 47:
			return userName(wo.getLastPrintedSystemUserID());
		case 48:
			return wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getCode() : null;
		case 49:
			return wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getName() : null;
		case 50: {
			BusinessUnit bu = wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getManagedByBU() : null;
			return bu != null ? bu.getCode() : null;
		}
		case 51: {
			BusinessUnit bu = wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getManagedByBU() : null;
			return bu != null && bu.getPlant() != null ? bu.getPlant().getCode() : null;
		}
		case 52:
			return Boolean.valueOf(wo.isFixedStockRoom());
		case 53:
			return Boolean.valueOf(wo.isExpressOrder());
		case 54:
			return wo.getAvailabilityTimestamp();
		case 55:
			return wo.getMovedWearerEmploymentLink() != null ? Long.valueOf(wo.getMovedWearerEmploymentLink().getWearerNumber()) : null;
		case 56:
			return wo.getMovedWearerEmploymentLink() != null ? wo.getMovedWearerEmploymentLink().getWearerName() : null;
		case 57:
			return wo.getMovedCustomerNumber();
		case 58:
			// Returned as a String rather than an Integer.
			return wo.getOrderPriority() != null ? String.valueOf(wo.getOrderPriority().getSequenceNumber()) : null;
		case 59:
			return wo.getOrderPriority() != null ? wo.getOrderPriority().getCode() : null;
		case 60:
			return wo.getOrderPriority() != null ? desc(wo.getOrderPriority()) : null;
		case 61:
			return wo.getOrderPriority() != null ? Boolean.valueOf(wo.getOrderPriority().isActive()) : null;
		case 62:
			// ABSUtil turns the stored hex color text into a color object; with no color text the
			// cell is null.
			return wo.getOrderPriority() != null && wo.getOrderPriority().getPriorityColor() != null
					? ABSUtil.getColorFromHexaValue(wo.getOrderPriority().getPriorityColor()) : null;
		case 63:
			return wo.getRanking();
		case 64:
			return wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null
					? Long.valueOf(wo.getWearerEmployment().getWearer().getWearerNumber()) : null;
		case 65:
			return wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null
					? wo.getWearerEmployment().getWearer().getFullName() : null;
		case 66:
			return wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null
					? wo.getWearerEmployment().getWearer().getRemark() : null;
		case 67:
			return wo.getAxaptaVKONr();
		case 68:
			return Boolean.valueOf(wo.isExported());
		case 69:
			return wo.getExportDate();
		case 70:
			return Boolean.valueOf(wo.isDriverSales());
		case 71:
			return wo.getDriverEmployee() != null ? Long.valueOf(wo.getDriverEmployee().getEmployeeNumber()) : null;
		case 72:
			return wo.getDriverEmployee() != null ? wo.getDriverEmployee().getName() : null;
		case 73:
			return wo.getTruck() != null ? wo.getTruck().getCode() : null;
		case 74:
			return wo.getTruck() != null ? wo.getTruck().getDescription() : null;
		case 75:
			return wo.getSLADeliveryDate();
		case 76:
			// A blank or null line number gives null; otherwise it is trimmed and parsed, so " 12
			// " gives 12L, and a non-numeric value throws NumberFormatException.
			return wo.getLineNumber() != null && wo.getLineNumber().trim().length() > 0 ? Long.valueOf(wo.getLineNumber().trim()) : null;
		case 77:
			return wo.getReservationTimestamp();
		case 78:
			return wo.getWorkOrderReferenceNumber() != null ? Long.valueOf(wo.getWorkOrderReferenceNumber().getReferenceNumber()) : null;
		case 79:
			return wo.getWorkOrderReferenceNumber() != null ? wo.getWorkOrderReferenceNumber().getDescription() : null;
		case 80:
			return wo.getInternalProcessingBU() != null ? wo.getInternalProcessingBU().getCode() : null;
		case 81:
			return Integer.valueOf(wo.getSubType());
		case 82:
			return wo.getDebtor() != null ? wo.getDebtor().getName() : null;
		case 83:
			return wo.getDebtor() != null ? String.valueOf(wo.getDebtor().getNumber()) : null;
		case 84:
			return wo.getDeliveryTerms() != null ? wo.getDeliveryTerms().getCode() : null;
		case 85:
			return wo.getDeliveryTerms() != null ? desc(wo.getDeliveryTerms()) : null;
		case 86:
			return wo.getShipmentType() != null ? wo.getShipmentType().getCode() : null;
		case 87:
			return wo.getShipmentType() != null ? desc(wo.getShipmentType()) : null;
		case 88:
			return wo.getContactPerson() != null ? wo.getContactPerson().getName() : null;
		case 89:
			return wo.getContactPerson() != null ? String.valueOf(wo.getContactPerson().getContactPersonNumber()) : null;
		case 90:
			return Boolean.valueOf(wo.isBlocked());
		case 91:
			return Boolean.valueOf(wo.isOffer());
		case 92:
			return wo.getCommunicationMethod() != null ? wo.getCommunicationMethod().getCode() : null;
		case 93:
			return wo.getCommunicationMethod() != null ? desc(wo.getCommunicationMethod()) : null;
		case 94:
			return wo.getOpportunity();
		case 95:
			// True only when the stored value is exactly 1; any other value, such as 0 or 2, shows
			// false.
			return Boolean.valueOf(wo.getAddedToItemPickingPool() == 1);
		case 96:
			return wo.getApprovalUser() != null ? wo.getApprovalUser().getName() : null;
		case 97:
			return wo.getApprovalUser() != null ? wo.getApprovalUser().getFullName() : null;
		case 98:
			return wo.getApprovalTimestamp();
		case 99: {
			Address a = wo.getDeliveryAddress();
			return a != null ? a.getStreet() : null;
		}
		case 100: {
			Address a = wo.getDeliveryAddress();
			return a != null ? a.getStreet2() : null;
		}
		case 101: {
			Address a = wo.getDeliveryAddress();
			return a != null ? a.getZipCode() : null;
		}
		case 102: {
			Address a = wo.getDeliveryAddress();
			return a != null ? a.getCity() : null;
		}
		case 103: {
			Employee e = wo.getEmployee();
			return e != null ? e.getName() : null;
		}
		case 104:
			return wo.getConfirmedDeliveryDateDummy();
		case 105:
			return wo.getPoh() != null ? Long.valueOf(wo.getPoh().getPurchaseOrderNumber()) : null;
		case 106:
			return wo.getHistoryPickListNumbers();
		case 107:
			return Boolean.valueOf(wo.isApprovedByCustomer());
		case 108:
			return wo.getStockroomTransferTimeStamp();
		case 109: {
			// Priority columns 109 to 113 all read the internal purchase order DTO and show null
			// when the order has none.
			DTOPurchaseOrderPriorityInfo ipo = wo.getDtoInternalPO();
			return ipo != null ? Integer.valueOf(ipo.getPrioritySequenceNumber()) : null;
		}
		case 110: {
			DTOPurchaseOrderPriorityInfo ipo = wo.getDtoInternalPO();
			return ipo != null ? ipo.getPriorityCode() : null;
		}
		case 111: {
			DTOPurchaseOrderPriorityInfo ipo = wo.getDtoInternalPO();
			return ipo != null ? ipo.getPriorityDescription() : null;
		}
		case 112: {
			DTOPurchaseOrderPriorityInfo ipo = wo.getDtoInternalPO();
			return ipo != null && ipo.getPriorityColor() != null ? ABSUtil.getColorFromHexaValue(ipo.getPriorityColor()) : null;
		}
		case 113: {
			DTOPurchaseOrderPriorityInfo ipo = wo.getDtoInternalPO();
			return ipo != null ? String.valueOf(ipo.getPriorityPurchaseCategory()) : null;
		}
		case 114:
			return wo.getInternalShippingDate();
		case 115:
			return wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null
					? wo.getWearerEmployment().getWearer().getFirstName() : null;
		// Any column beyond 115, or a negative one, is empty rather than an error.
		default:
			return null;
		}
	}

	/** The department of the wearer's distribution point, else of the order's distribution point. */
	private Department getDepartment(WorkOrder wo) {
		// Start from the wearer's distribution point; without a wearer employment this stays null.
		DistributionPoint dp = null;
		if (wo.getWearerEmployment() != null) {
			dp = wo.getWearerEmployment().getDistributionPoint();
		}
		// A wearer point that exists but has no department is replaced too: a wearer point without
		// a department and an order point with department D give D.
		if (dp == null || dp.getDepartment() == null) {
			dp = wo.getDistributionPoint();
		}
		return dp != null ? dp.getDepartment() : null;
	}

	/** The department as the tabs 2 to 6 read it: of the order's distribution point, else of the wearer's (DTOs). */
	private DTONumber getDTODepartment(WorkOrder wo) {
		// Both the DTO distribution point and its department must be present; a department without
		// a point falls through to the wearer's value.
		if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
			return wo.getDTODepartmentPerDistribPoint();
		}
		return wo.getDTOWearerEmployment() != null ? wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() : null;
	}

	/**
	 * Returns null for a null object; otherwise the text for the helper's language when one
	 * exists, else the object's default description.
	 */
	private String desc(PersistentObjectDesc po) {
		if (po == null) {
			return null;
		}
		if (language != null && po.getDescription(language) != null) {
			return po.getDescription(language).getDescription();
		}
		return po.getDescription();
	}

	/**
	 * Returns a system user's name, loading each ID at most once through the application access
	 * manager and caching the result, failures included.
	 */
	private String userName(long userID) {
		// IDs of zero or less stand for no user and are neither loaded nor cached.
		if (userID <= 0) {
			return null;
		}
		Long key = Long.valueOf(userID);
		if (!users.containsKey(key)) {
			SysUserProfile user = null;
			try {
				// The loaded object is cast to SysUserProfile; a load of another type throws
				// ClassCastException, which is caught below like any other failure.
				user = (SysUserProfile) proxy.getApplicationAccessMgr().genericLoad(userID, SysUserProfile.class);
			} catch (Exception e) {
				// A failure is logged and handed to ExceptionHandler, and user stays null, so the
				// row shows no name instead of failing.
				logger.error("System user " + userID + " could not be read", e);
				ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			}
			// Stored even when null, so containsKey is true next time and a failed ID is not
			// retried for the life of this helper.
			users.put(key, user);
		}
		SysUserProfile user = users.get(key);
		return user != null ? user.getName() : null;
	}
}
