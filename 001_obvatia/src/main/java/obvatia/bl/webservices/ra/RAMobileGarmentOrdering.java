/*
 * Collects the garment data a route assistant device downloads. That is the garment ID codes of
 * its routes, plus the wearers of the route customers with their inventory lines and, optionally,
 * their work orders. Data access goes through objects inherited from RouteAssistantMobileBasicWS
 * (pdUniqueItem, pdWearerEmployment, pdWearerInventory, pdWorkOrder), and plant settings such as
 * maxWearersPDA and wearerinvprice come from fields set there. The wearer export walks customers,
 * then each customer's employments. It builds one WearerDTO per kept employment with makeWearerDTO
 * and fills its inventory list with makeWearerInventoryDTO. Nothing is written here; all reads use
 * the caller's transaction.
 */
package obvatia.bl.webservices.ra;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerSmall;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The garment ordering part of the route assistant: what the device needs to know of the garments
 * of the customers on its routes.
 */
public class RAMobileGarmentOrdering extends RouteAssistantMobileBasicWS {

	/** From this version on the device takes every garment ID of the routes, not only those in a wearer's inventory. */
	private static final double RA_VERSION_ALL_GARMENT_IDS = 400.0;

	public RAMobileGarmentOrdering(Session session, Plant plant, RALogFile raLog) throws ServerArchipelException {
		super(session, plant, raLog);
	}

	/**
	 * The garment ID codes of the customers of the route controls: for older devices those in the
	 * inventory of a wearer, for newer ones all of them.
	 */
	public List<GarmentIDDTO> fillGarmentIdDTOBasedOnRAVersion(Transaction trans, List<RouteControl> routeControls, double raVersion) throws ServerArchipelException {
		writeMessage("Start loading garment IDs", 2);
		// The version picks the query. For example, raVersion 399.0 uses
		// getAllGartmentIDsPerWearerInvetoryForRA, while 400.0 and above use
		// getAllGartmentIDsForRA.
		List<GarmentIDDTO> garmentIDs = raVersion >= RA_VERSION_ALL_GARMENT_IDS ? pdUniqueItem.getAllGartmentIDsForRA(trans, routeControls)
				: pdUniqueItem.getAllGartmentIDsPerWearerInvetoryForRA(trans, routeControls);
		writeMessage("End loading garment IDs", 2);
		return garmentIDs;
	}

	/**
	 * The wearer employments of the customers of the routes that are still active on the first
	 * driving date, each with its inventory lines (those still active then or with garments in
	 * circulation) and, when the plant shows work orders, its work orders of the last days.
	 * MAXWEARERSPDA limits the wearers per customer: 0 sends none, -1 all.
	 */
	public List<WearerDTO> exportWearersAndWearerInvForRA(Transaction trans, List<Customer> customers, Date minRouteDate, long routeControlID) throws ServerArchipelException {
		List<WearerDTO> wearers = new ArrayList<WearerDTO>();
		// A MAXWEARERSPDA of 0 returns an empty list before any query runs. Any negative value,
		// not only -1, passes this check and sets no limit, because the limit below applies only
		// when it is above 0.
		if (customers == null || customers.isEmpty() || maxWearersPDA == 0) {
			writeMessage("No wearers to export (MAXWEARERSPDA " + maxWearersPDA + ")", 2);
			return wearers;
		}
		writeMessage("Start loading wearers and wearer inventories, last route control " + routeControlID, 2);
		// The plant language is fetched once and used for every inventory lookup and size
		// description. Without a plant it is null.
		Language plantLanguage = plant != null ? plant.getLanguage() : null;
		for (Customer customer : customers) {
			// The employments come as an untyped list whose elements are cast to
			// DTOWearerEmploymentSmall. A null list skips the customer.
			List<?> employments = pdWearerEmployment.getShortWearerEmploymentsForCustomer(trans, customer.getID(), false, null);
			if (employments == null)
				continue;
			// The count restarts for each customer, so the limit applies to each customer
			// separately.
			int count = 0;
			for (Object o : employments) {
				// Take MAXWEARERSPDA 50. The check passes for counts 0 to 49. When one more
				// employment comes up after 50 have been added, the warning is logged and that
				// customer's remaining employments are dropped. The check runs before the inactive
				// test, so the warning appears even if every remaining employment would have been
				// skipped.
				if (maxWearersPDA > 0 && count >= maxWearersPDA) {
					writeWarning("Customer " + customer.getID() + " has more than " + maxWearersPDA + " wearers; the others are not sent");
					break;
				}
				DTOWearerEmploymentSmall employment = (DTOWearerEmploymentSmall) o;
				DTOWearer wearer = employment.getWearer();
				// An employment is skipped when it has no wearer, or when the wearer became
				// inactive on or before minRouteDate. An inactive date equal to minRouteDate is
				// skipped and a later one is kept. With no inactive date, or no minRouteDate, the
				// wearer is kept.
				if (wearer == null || (wearer.getDateInactive() != null && minRouteDate != null && !wearer.getDateInactive().after(minRouteDate)))
					continue;
				WearerDTO dto = makeWearerDTO(customer, employment, wearer);
				// Inventory is looked up by employment ID with the first route date and the plant
				// language, and each element is cast to WearerInventory.
				ArrayList<?> inventories = pdWearerInventory.getInfoWearerInventoryForPDA(trans, employment.getID(), minRouteDate, plantLanguage);
				if (inventories != null) {
					for (Object inv : inventories)
						dto.getWearerInventoryList().add(makeWearerInventoryDTO((WearerInventory) inv, plantLanguage));
				}
				// Work orders cost one more query per kept wearer when the plant shows them, and
				// getShowWoForLastXDays sets how many days back they reach.
				if (isShowWorkOrders())
					dto.setWorkOrderList(pdWorkOrder.getAllWorkOrdersAndWOLinesForRA(trans, dto, getShowWoForLastXDays()));
				wearers.add(dto);
				// Only wearers actually added count toward the limit; skipped ones do not.
				count++;
			}
		}
		writeMessage("End loading wearers and wearer inventories: " + wearers.size() + " wearers", 2);
		return wearers;
	}

	/**
	 * Copies wearer and employment data into the flat DTO for the device. Optional references
	 * (department, distribution point, function, locker, flag) are sent as their IDs and stay
	 * unset when null.
	 */
	private WearerDTO makeWearerDTO(Customer customer, DTOWearerEmploymentSmall employment, DTOWearer wearer) {
		WearerDTO dto = new WearerDTO();
		dto.setWearerEmploymentID(employment.getID());
		dto.setWearerID(wearer.getID());
		dto.setCustomerID(customer.getID());
		dto.setWearerNumber(wearer.getNumber());
		dto.setSequenceNumber(employment.getSequenceNumber());
		dto.setFullName(wearer.getFullName());
		dto.setFirstName(wearer.getFirstName());
		dto.setSearchName(wearer.getSearchName());
		dto.setRemark(wearer.getRemark());
		// Emblem name, customer employee number and flag exist only on DTOWearerSmall, so other
		// wearer types leave them unset.
		if (wearer instanceof DTOWearerSmall) {
			DTOWearerSmall small = (DTOWearerSmall) wearer;
			dto.setEmblemName(small.getEmblemName());
			dto.setCustomerEmployeeNumber(small.getCustomerEmployeeNumber());
			if (small.getFlag() != null)
				dto.setFlagID(small.getFlag().getID());
		}
		if (wearer.getDateActive() != null)
			dto.setDateActive(ABSUtil.fromDateToLong(wearer.getDateActive()));
		if (wearer.getDateInactive() != null)
			dto.setDateInactive(ABSUtil.fromDateToLong(wearer.getDateInactive()));
		if (employment.getDepartment() != null)
			dto.setDepartmentID(employment.getDepartment().getID());
		if (employment.getDistributionPoint() != null)
			dto.setDistributionPointID(employment.getDistributionPoint().getID());
		if (employment.getWearerFunction() != null)
			dto.setWearerFunctionID(employment.getWearerFunction().getID());
		DTOCode locker = employment.getLocker();
		if (locker != null) {
			dto.setLockerID(locker.getID());
			// the locker DTO carries the bank as code and the locker as description
			dto.setLockerBank(locker.getCode());
			dto.setLockerNumber(locker.getDescription());
		}
		return dto;
	}

	/**
	 * Builds the device line for one inventory record. Wearer employment and product are read
	 * without a null check, so an inventory record lacking either throws a NullPointerException.
	 * Nothing in this class catches it, so it ends the whole export.
	 */
	private WearerInventoryDTO makeWearerInventoryDTO(WearerInventory inv, Language plantLanguage) {
		WearerInventoryDTO dto = new WearerInventoryDTO();
		dto.setId(inv.getID());
		dto.setWearerEmploymentID(inv.getWearerEmployment().getID());
		dto.setProductID(inv.getProduct().getID());
		if (inv.getSizeDefinition() != null) {
			dto.setSizeID(inv.getSizeDefinition().getID());
			dto.setSizeCode(inv.getSizeDefinition().getCode());
			// When the size has no description in the plant language, the description stays unset
			// while the size ID and code are still sent.
			if (inv.getSizeDefinition().getDescription(plantLanguage) != null)
				dto.setSizeDescription(inv.getSizeDefinition().getDescription(plantLanguage).getDescription());
		}
		if (inv.getFinishingMethod() != null)
			dto.setFinishingMethodID(inv.getFinishingMethod().getID());
		if (inv.getEmblemTemplate() != null)
			dto.setEmblemTemplateID(inv.getEmblemTemplate().getID());
		dto.setMaxInventory(inv.getMaxInventory());
		dto.setCircInventory(inv.getCircInventory());
		dto.setChangesPerWeek(inv.getChangesPerWeek());
		if (inv.getDateActive() != null)
			dto.setDateActive(ABSUtil.fromDateToLong(inv.getDateActive()));
		if (inv.getDateInActive() != null)
			dto.setDateInactive(ABSUtil.fromDateToLong(inv.getDateInActive()));
		// the price goes only to plants that show wearer inventory prices
		if (wearerinvprice && inv.getActualPrice() != null)
			dto.setPrice(inv.getActualPrice().getPrice());
		return dto;
	}

}
