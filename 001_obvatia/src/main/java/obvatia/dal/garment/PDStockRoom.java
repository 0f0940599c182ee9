package obvatia.dal.garment;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.SupplyChainRules;
import obvatia.bl.session.AppServer;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {

	private IPDStockRoomServicingBU pdStockRoomServicingBU;
	private IPDAddress pdAddress;
	private IPDEmployee pdEmployee;
	private IPDProduct pdProduct;
	private static final String INSERT_SUPPL = "insert into STOCKROOMSUPPLIER( STOCKROOM_ID, SUPPLIER_ID, "
			+ "BUYERCODE, SYSTEMUSER_ID,TIMESTAMP ) values (" + getParams(5) + ") ";
	/**
	 * The key columns are both set and used in the WHERE clause, so the old stockroom and supplier
	 * IDs are bound after the new values.
	 */
	private static final String UPDATE_SUPPL = "update STOCKROOMSUPPLIER set STOCKROOM_ID=?, SUPPLIER_ID=?, "
			+ "BUYERCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOM_ID = ? and SUPPLIER_ID = ? ";
	private static final String REMOVE_SUPPL = "delete from STOCKROOMSUPPLIER where STOCKROOM_ID=? "
			+ "and SUPPLIER_ID=? ";

	private static final String INSERT_LOCTYPE = "insert into LOCATIONTYPEPERSTOCKROOM "
			+ "(stockroom_id, locationtype_id, defaultlocation, pickinglocation, valuecontribution, "
			+ "priority, systemuser_id, timestamp, useforpurchreqcalculation) values (" + getParams(9) + ")";
	/**
	 * Seven placeholders follow the nine SET values: the first nine set the row, the last two
	 * select it by the old key.
	 */
	private static final String UPDATE_LOCTYPE = "update LOCATIONTYPEPERSTOCKROOM set "
			+ "stockroom_id = ?,locationtype_id = ?, defaultlocation = ?, pickinglocation = ?, "
			+ "valuecontribution = ?,  priority = ?, systemuser_id = ?, timestamp = ?, "
			+ "useforpurchreqcalculation = ? where stockroom_id = ? and locationtype_id = ? ";
	private static final String REMOVE_LOCTYPE = "delete from LOCATIONTYPEPERSTOCKROOM "
			+ "where stockroom_id = ? and locationtype_id = ?";
	
	private final DescriptionObjectPDHelper pdDescriptionObject;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDDialogs pdDialogs;
	private IPDProductSize pdProductSize;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrder pdWorkOrder;
	private IPDPOSplitCriterionStockroom pdPOSplitCriterionStockroom;
	private IPDSupplyChainRules pdSupplyChainRules;
	private IPDLegalEntity pdLegalEntity;
	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDLocationType pdLocationType;

	private static Long sizeStarID;

	public PDStockRoom() {
		super();

		// The column order here must match the parameter binding for all 46 placeholders; STORE
		// and LOAD list the same columns in the same order.
		CREATE = "insert into STOCKROOM (stockroom_id, code, name, managedbybu_id, "
				+ "responsibleemployee_id, remark \t, servicetootherbu, "
				+ "volumecheck, servicegarment, servicenongarment, serviceemblem, servicedisposible "
				+ "\t, systemuser_id, timestamp, passwordapprovepo, passwordapprovewo, deliveryaddress_id "
				+ ", usegradecategorydefect, internalsupplier, internalcustomer"
				+ ", registerpickingfromstock, registerpickingforworkorder, registerpickingforgeneralpool, "
				+ "registerpickingforcustomerpool,  registerpickingforsalesnote, registerpickingforstockdeliver, "
				+ "registerpickingformounting, createpicklistperarea, pickgroupminbatchqty, "
				+ " pickgroupmaxbatchqty, printpicklistfrompda, LOCKEDFORPURCHREQGENERATION_ID,"
				+ " podeliveryterm ,moveitemsintotransit,transitlocation_id, useposplitforgarments, "
				+ "receiveshipmentlocation_id, legalentity_id, supplychainpergradecategory, "
				+ " determineatp, wmsinterfaceactive, backordersinavailablecalc, "
				+ " checkinAreaCust, checkinAreaSpec, allowlinkpreqtoreplenishmentpo, allowpreqalternativesupplier)  "
				+ "values (" + getParams(46) + ")";
		// The stockroom ID is bound twice: once as the first SET value and again in the WHERE
		// clause.
		STORE = "update STOCKROOM set stockroom_id = ?, code = ?, name = ?, managedbybu_id = ?, "
				+ "responsibleemployee_id = ?,  \tremark = ?, "
				+ "servicetootherbu = ?, volumecheck = ?, servicegarment = ?, servicenongarment = ?, "
				+ "serviceemblem = ?,  \tservicedisposible = ?, systemuser_id = ?, timestamp = ?, "
				+ "passwordapprovepo = ?, passwordapprovewo = ?, deliveryaddress_id = ?  , "
				+ "usegradecategorydefect = ?, internalsupplier = ?, internalcustomer = ?  , "
				+ "registerpickingfromstock = ?, registerpickingforworkorder = ?, "
				+ "registerpickingforgeneralpool = ?, registerpickingforcustomerpool = ? \t, "
				+ "registerpickingforsalesnote = ?, registerpickingforstockdeliver = ?, "
				+ "registerpickingformounting = ?, createpicklistperarea = ?  , pickgroupminbatchqty = ?, "
				+ "pickgroupmaxbatchqty = ?, printpicklistfrompda = ?, LOCKEDFORPURCHREQGENERATION_ID = ?  , "
				+ "podeliveryterm = ?,moveitemsintotransit = ?, transitlocation_id = ?, useposplitforgarments = ?, "
				+ "receiveshipmentlocation_id = ?, legalentity_id = ?  , supplychainpergradecategory = ?, "
				+ "determineatp = ?, wmsinterfaceactive = ?,  backordersinavailablecalc = ?,   "
				+ "checkinAreaCust = ?, checkinAreaSpec = ?, allowlinkpreqtoreplenishmentpo = ?, allowpreqalternativesupplier = ? "
				+ " where stockroom_id = ? ";
		LOAD = "select stockroom_id, code, name, managedbybu_id, responsibleemployee_id, "
				+ "remark \t, servicetootherbu, volumecheck, servicegarment, servicenongarment, "
				+ "serviceemblem, servicedisposible \t, systemuser_id, "
				+ "timestamp, passwordapprovepo, passwordapprovewo, deliveryaddress_id  "
				+ ", usegradecategorydefect, internalsupplier, internalcustomer  "
				+ ", registerpickingfromstock, registerpickingforworkorder, "
				+ "registerpickingforgeneralpool, registerpickingforcustomerpool  "
				+ ", registerpickingforsalesnote, registerpickingforstockdeliver, "
				+ "registerpickingformounting, createpicklistperarea, pickgroupminbatchqty  "
				+ ", pickgroupmaxbatchqty, printpicklistfrompda, LOCKEDFORPURCHREQGENERATION_ID , podeliveryterm "
				+ ",moveitemsintotransit,transitlocation_id, useposplitforgarments, receiveshipmentlocation_id, "
				+ "legalentity_id, supplychainpergradecategory  , determineatp, wmsinterfaceactive, "
				+ "backordersinavailablecalc,  checkinAreaCust, checkinAreaSpec, allowlinkpreqtoreplenishmentpo, "
				+ "allowpreqalternativesupplier  from STOCKROOM where stockroom_id = ? ";
		REMOVE = "delete from STOCKROOM where stockroom_id = ?";
		// Locks the stockroom row for the rest of the transaction so concurrent updates serialise;
		// Oracle uses FOR UPDATE, other servers use a table hint.
		if (isOracleServer())
			LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOCKROOM where stockroom_id = ? for update";
		else
			LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOCKROOM "
					+ "with (holdlock,rowlock) where stockroom_id = ? ";
		pdDescriptionObject = new DescriptionObjectPDHelper("LOCATIONTYPE_DESC");
	}

	@Override
	protected void actionsBeforeCreatePO(Transaction trans, StockRoom po) throws ServerArchipelException {
		StockRoom stockroom = (StockRoom) po;

		// An address with a positive ID already exists and is updated; any other ID means it is
		// new and is inserted first, so the stockroom row can reference it.
		if (stockroom.getDeliveryAddress().getID() > 0)
			pdAddress.store(trans, stockroom.getDeliveryAddress());
		else
			pdAddress.create(trans, stockroom.getDeliveryAddress());

	}

	@Override
	protected void actionsBeforeStorePO(Transaction trans, StockRoom po) throws ServerArchipelException {
		// Before an update the delivery address is saved the same way as before a create.
		this.actionsBeforeCreatePO(trans, po);
	}

	/**
	 * After the stockroom row exists, a servicing BU for its own managing business unit is
	 * created, followed by its suppliers, PO split criteria, location types and, if the module is
	 * present, supply chain rules.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, StockRoom obj) throws ServerArchipelException {
		StockRoom stockroom = (StockRoom) obj;

		// Add object stockroomServicingBU for BU of StockRoom.
		StockRoomServicingBU srbu = new StockRoomServicingBU(stockroom.getID());

		srbu.setBusinessUnit(stockroom.getManagedByBU());
		// The priority comes from the highest priority already used by the managing business unit.
		srbu.setPriority(this.getHighestPriority(trans, stockroom.getManagedByBU().getID()));

		pdStockRoomServicingBU.create(trans, srbu);

		storeAllSuppliers(trans, stockroom);
		storeAllPOSplitCriterionStockroom(trans, stockroom);
		storeAllLocationTypes(trans, stockroom);

		boolean hasADVANCEDPURCHASING = false;

		// A failure while checking the module is treated as the module being absent, so supply
		// chain rules are then not stored and the create still completes.
		try {
			hasADVANCEDPURCHASING = ((AppServer) AppServer.getInstance()).hasModule("ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasADVANCEDPURCHASING = false;
		}

		if (hasADVANCEDPURCHASING) {
			ArrayList<SupplyChainRules> supplyChainRules = stockroom.getAllSupplyChainRules();

			// Rules flagged 'X' are skipped; the others still carrying a negative stockroom ID get
			// the ID just assigned to the new stockroom before they are stored.
			for (SupplyChainRules supplyChainRule : supplyChainRules) {
				if (supplyChainRule.getDbFlag() != 'X') {
					if (supplyChainRule.getStockroom().getID() < 0)
						supplyChainRule.getStockroom().setID(stockroom.getID());
				}
			}

			pdSupplyChainRules.storeAll(trans, stockroom.getID(), supplyChainRules);
		}
	}

	/**
	 * Reconciles servicing BUs with the stockroom settings, then saves suppliers, PO split
	 * criteria and, if the module is present, supply chain rules. Location types are not saved on
	 * update here.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, StockRoom obj) throws ServerArchipelException {
		StockRoom stockroom = (StockRoom) obj;

		// When the stockroom does not serve other business units, its servicing BU list is reduced
		// to exactly its own managing BU, which is added if it is absent.
		if (stockroom.isServiceToOtherBU() == false) {
			// Get all StockRoomServicingBU
			ArrayList allBU = this.pdStockRoomServicingBU.loadAllBU(trans, stockroom.getID());

			boolean findBU = false;
			if (allBU != null) {
				Iterator it = allBU.iterator();

				while (it.hasNext()) {
					StockRoomServicingBU ssb = (StockRoomServicingBU) it.next();

					if (ssb.getBusinessUnit().getID() == stockroom.getManagedByBU().getID()) {
						findBU = true;
					} else {
						// Delete every BU except the StockRoom BU.
						this.pdStockRoomServicingBU.remove(trans, ssb.getBusinessUnit().getID(), stockroom.getID());
					}
				}
			}

			if (findBU == false) {
				// Add new object StockRoomServicingBU
				StockRoomServicingBU srbu = new StockRoomServicingBU(stockroom.getID());

				srbu.setBusinessUnit(stockroom.getManagedByBU());
				srbu.setPriority(this.getHighestPriority(trans, stockroom.getManagedByBU().getID()));

				this.pdStockRoomServicingBU.create(trans, srbu);
			}
		}

		// Reloaded after the pruning above, so only servicing BUs still in the database are
		// compared against the edited values on the stockroom.
		ArrayList allBU = this.pdStockRoomServicingBU.loadAllBU(trans, stockroom.getID());

		if (allBU != null && stockroom.getAllStockRoomServicingBUs() != null) {
			boolean hasEXTENDEDCUSTOMERSERVICE = false;
			try {
				hasEXTENDEDCUSTOMERSERVICE = ((AppServer) AppServer.getInstance())
						.hasModule("EXTENDEDCUSTOMERSERVICE");
			} catch (Exception ex) {
				hasEXTENDEDCUSTOMERSERVICE = false;
			}

			boolean hasSHIPMENTLIST = false;
			try {
				hasSHIPMENTLIST = ((AppServer) AppServer.getInstance()).hasModule("SHIPMENTLIST");
			} catch (Exception ex) {
				hasSHIPMENTLIST = false;
			}

			Iterator it = allBU.iterator();

			while (it.hasNext()) {
				StockRoomServicingBU ssb = (StockRoomServicingBU) it.next();

				for (StockRoomServicingBU srbuToUpdate : stockroom.getAllStockRoomServicingBUs()) {
					// A stored row is matched to its edited counterpart only when both the
					// business unit code and the ID are equal; unmatched entries are never created
					// or updated here.
					if (ssb.getBusinessUnit().getCode().equals(srbuToUpdate.getBusinessUnit().getCode())
							&& ssb.getID() == srbuToUpdate.getID()) {
						boolean somethingChanged = false;
						// Customs fields are copied only when the SHIPMENTLIST module is active;
						// otherwise stored values stay untouched.
						if (hasSHIPMENTLIST) {
							if (ssb.isCustomsDeclaration() != srbuToUpdate.isCustomsDeclaration()) {
								ssb.setCustomsDeclaration(srbuToUpdate.isCustomsDeclaration());
								somethingChanged = true;
							}

							// The stored customs employee is replaced only if it is already set; a
							// null stored employee is never filled in from the edited value.
							if (ssb.getCustomsEmployee() != null && ssb.getCustomsEmployee()
									.getID() != srbuToUpdate.getCustomsEmployee().getID()) {
								ssb.setCustomsEmployee(srbuToUpdate.getCustomsEmployee());
								somethingChanged = true;
							}
						}

						// Service days and the seven logical-day values are copied only when the
						// EXTENDEDCUSTOMERSERVICE module is active.
						if (hasEXTENDEDCUSTOMERSERVICE) {
							if (ssb.getServiceDays() != srbuToUpdate.getServiceDays()) {
								ssb.setServiceDays(srbuToUpdate.getServiceDays());
								somethingChanged = true;
							}

							if (ssb.getLogicalDaysDay1() != srbuToUpdate.getLogicalDaysDay1()) {
								ssb.setLogicalDaysDay1(srbuToUpdate.getLogicalDaysDay1());
								somethingChanged = true;
							}

							if (ssb.getLogicalDaysDay2() != srbuToUpdate.getLogicalDaysDay2()) {
								ssb.setLogicalDaysDay2(srbuToUpdate.getLogicalDaysDay2());
								somethingChanged = true;
							}

							if (ssb.getLogicalDaysDay3() != srbuToUpdate.getLogicalDaysDay3()) {
								ssb.setLogicalDaysDay3(srbuToUpdate.getLogicalDaysDay3());
								somethingChanged = true;
							}

							if (ssb.getLogicalDaysDay4() != srbuToUpdate.getLogicalDaysDay4()) {
								ssb.setLogicalDaysDay4(srbuToUpdate.getLogicalDaysDay4());
								somethingChanged = true;
							}

							if (ssb.getLogicalDaysDay5() != srbuToUpdate.getLogicalDaysDay5()) {
								ssb.setLogicalDaysDay5(srbuToUpdate.getLogicalDaysDay5());
								somethingChanged = true;
							}

							if (ssb.getLogicalDaysDay6() != srbuToUpdate.getLogicalDaysDay6()) {
								ssb.setLogicalDaysDay6(srbuToUpdate.getLogicalDaysDay6());
								somethingChanged = true;
							}

							if (ssb.getLogicalDaysDay7() != srbuToUpdate.getLogicalDaysDay7()) {
								ssb.setLogicalDaysDay7(srbuToUpdate.getLogicalDaysDay7());
								somethingChanged = true;
							}
						}

						// The row is written only when at least one field differs, so unchanged
						// servicing BUs cost no update.
						if (somethingChanged) {
							pdStockRoomServicingBU.storeInfo(trans, ssb);
						}
					}
				}
			}
		}

		storeAllSuppliers(trans, stockroom);

		storeAllPOSplitCriterionStockroom(trans, stockroom);

		boolean hasADVANCEDPURCHASING = false;

		try {
			hasADVANCEDPURCHASING = ((AppServer) AppServer.getInstance()).hasModule("ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasADVANCEDPURCHASING = false;
		}

		if (hasADVANCEDPURCHASING) {
			ArrayList<SupplyChainRules> supplyChainRules = stockroom.getAllSupplyChainRules();

			// Passes -1 as the stockroom ID, unlike the create path, which passes the real
			// stockroom ID after assigning it to new rules.
			pdSupplyChainRules.storeAll(trans, -1L, supplyChainRules);
		}
	}

}
