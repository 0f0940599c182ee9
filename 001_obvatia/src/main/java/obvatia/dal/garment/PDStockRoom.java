package obvatia.dal.garment;
import obvatia.bl.garment.Item;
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
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import obvatia.bl.PersistentObject;
import java.sql.Timestamp;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.product.Supplier;
import obvatia.bl.garment.ProductSizePerStock;
import obvatia.bl.plant.Plant;
import obvatia.util.ABSUtil;
import obvatia.bl.garment.StockRoomSupplier;
import java.sql.Date;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.ProductSize;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.LocationTypePerStockroom;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.StockLabels;
import obvatia.dal.TransactionManager;
import java.util.concurrent.atomic.AtomicBoolean;
import obvatia.bl.garment.POSplitCriterionStockroom;
import obvatia.bl.garment.POSplitCriterionType;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.StockroomOOSActions;
import java.sql.CallableStatement;
import java.sql.Types;
import obvatia.bl.garment.DTOStockRoom;
import obvatia.dto.plant.DTOBusinessUnit;
import java.util.List;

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
		StockRoom stockroom = po;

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
		StockRoom stockroom = obj;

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
		StockRoom stockroom = obj;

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


	/**
	 * @param trans, is the Transaction needed for connection with database
	 * @param sc Selection Criteria: 
	 * "checkServicingBU"  only stockrooms servicing the current BusinessUnit
	 * "relatedBU"  BusinessUnit
	 * "managedBU"  BusinessUnit  
	 * "MANAGEDBYBUorSERVICINGBU"
	 * "filterOnBU" UserGroup
	 * "internalSupplier"  Boolean
	 * "notLinkedToIntCust" Internal Customers
	 * "garmetORnongarment"  Garment or/and Non-Garment
	 */
	@Override
	public ArrayList<StockRoom> getCollection(Transaction trans ,SelectionCriteria sc) throws ServerArchipelException
	{
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<StockRoom> al = null;

		try {
			// Each special condition is removed from sc once it has been turned into SQL. That way
			// getSQLWhere only sees the criteria that remain. This also changes the caller's
			// SelectionCriteria object.
			boolean checkServicingBU = false;
			if (sc != null) {
				final SelectionCriteria.ConditionObject condition = sc.getConditionForField("checkServicingBU");
				if(condition != null) {
					checkServicingBU = true;
					sc.removeCondition(condition);
				}
			}

			/**************
			 * SQL statement
			 **************/
			String sqlStatement ="SELECT A.STOCKROOM_ID,A.CODE,A.NAME,A.MANAGEDBYBU_ID,A.RESPONSIBLEEMPLOYEE_ID,A.REMARK,"+
			   "A.SERVICETOOTHERBU,A.VOLUMECHECK,A.SERVICEGARMENT,A.SERVICENONGARMENT,A.SERVICEEMBLEM,A.SERVICEDISPOSIBLE,A.SYSTEMUSER_ID,A.TIMESTAMP," +
			   " B.CODE, B.DESCRIPTION, C.NAME," +
			   "A.PASSWORDAPPROVEPO,A.PASSWORDAPPROVEWO, A.DELIVERYADDRESS_ID,  A.USEGRADECATEGORYDEFECT, A.INTERNALSUPPLIER, A.INTERNALCUSTOMER, A.REGISTERPICKINGFROMSTOCK," +
			   " A.REGISTERPICKINGFORWORKORDER, A.REGISTERPICKINGFORGENERALPOOL, A.REGISTERPICKINGFORCUSTOMERPOOL," +
			   "A.REGISTERPICKINGFORSALESNOTE, A.REGISTERPICKINGFORSTOCKDELIVER, A.REGISTERPICKINGFORMOUNTING, A.CREATEPICKLISTPERAREA, A.PICKGROUPMINBATCHQTY, A.PICKGROUPMAXBATCHQTY, A.printpicklistfrompda," +
			   " A.LOCKEDFORPURCHREQGENERATION_ID, A.LEGALENTITY_ID, L.CODE, L.NAME, L.LEGALNAME, L.EXTRANAME1, L.EXTRANAME2, L.ADDRESS_ID," +
			   " A.SUPPLYCHAINPERGRADECATEGORY, A.DETERMINEATP, A.WMSINTERFACEACTIVE, A.BACKORDERSINAVAILABLECALC," +
			   " A.ALLOWLINKPREQTOREPLENISHMENTPO, A.ALLOWPREQALTERNATIVESUPPLIER" +
			   " FROM STOCKROOM A LEFT JOIN LEGALENTITY L ON A.LEGALENTITY_ID = L.LEGALENTITY_ID," +
			   " BUSINESSUNIT B," +
			   " EMPLOYEE C " +
			   (checkServicingBU ? ", STOCKROOMSSERVICINGBU SSBU " : "") +
			   "WHERE A.MANAGEDBYBU_ID = B.BUSINESSUNIT_ID " +
			   "AND A.RESPONSIBLEEMPLOYEE_ID = C.EMPLOYEE_ID " +
			   (checkServicingBU ? "AND SSBU.STOCKROOM_ID = A.STOCKROOM_ID AND SSBU.BUSINESSUNIT_ID = ? " : "");

			// Add where clause
			boolean hasRelatedBU = false;
			Object relatedBUValue = null;
			boolean hasManagedBU = false;
			Object managedBUValue = null;
			if (sc != null) {
				SelectionCriteria.ConditionObject condition = sc.getConditionForField("relatedBU");
				if (condition != null) {
					hasRelatedBU = true;
					relatedBUValue = condition.value;
					sqlStatement += " and (MANAGEDBYBU_ID =  ? or SERVICETOOTHERBU = 'Y')";
					sc.removeCondition(condition);
				}
				condition = sc.getConditionForField("managedBU");
				if (condition != null) {
					hasManagedBU = true;
					managedBUValue = condition.value;
					sqlStatement += " and MANAGEDBYBU_ID =  ? ";
					sc.removeCondition(condition);				
				}
			}
			
			final SelectionCriteria.ConditionObject buCondition = (sc == null ? null : sc.getConditionForField("MANAGEDBYBUorSERVICINGBU")); 
			if(buCondition != null) {
				final long buID = (Long) buCondition.value;
				// The BU id is written into the SQL text, not bound, so it adds no placeholder.
				// The cast assumes the condition value is a Long.
				sqlStatement +=	" and ((A.MANAGEDBYBU_ID =  " + buID + ") or " +
								"      (exists (select ssb.stockroom_id from stockroomsservicingbu ssb " +
								"               where ssb.stockroom_id = A.Stockroom_Id and ssb.businessunit_id = " + buID + "))" +
								"     )";
				sc.removeCondition(buCondition);
			}
			
			SelectionCriteria.ConditionObject condition = (sc == null ? null : sc.getConditionForField("filterOnBU"));
			long filterOnBU = -1;
			if(condition != null)
			{
				filterOnBU = (Long)condition.value;
				sqlStatement += " AND A.managedbybu_id in " +
				"(select bu.businessunit_id from businessunitsperusergroup bu " +
					 "where bu.usergroup_id = ?)";
				filterOnBU= (Long)condition.value;
				sc.removeCondition(condition);
			} 
			
			final SelectionCriteria.ConditionObject internalSupplierCondition = (sc == null ? null : sc.getConditionForField("internalSupplier"));
			boolean intSupp = false;
			if(internalSupplierCondition != null) {
				sqlStatement += " AND A.INTERNALSUPPLIER = ? AND NOT EXISTS (SELECT * FROM supplier su WHERE su.supplyingstockroom_id = A.stockroom_id ) ";
				intSupp = (Boolean)internalSupplierCondition.value;
				sc.removeCondition(internalSupplierCondition);
			} 
			
			condition = (sc == null ? null : sc.getConditionForField("notLinkedToIntCust"));
			if(condition != null)
			{
				// Like the BU id above, the customer id is concatenated into the text and takes no
				// bind index.
				final long custID = (Long)condition.value;
				sqlStatement +=  " AND NOT EXISTS (SELECT CUSTOMER_ID FROM CUSTOMER CU WHERE CU.CUSTOMERTYPE" +
						" = 1 AND CU.ORDERINGSTOCKROOM_ID  = A.STOCKROOM_ID AND CU.CUSTOMER_ID != " + custID + ")";
				sc.removeCondition(condition);
			}
 
			condition = (sc == null ? null : sc.getConditionForField("garmetORnongarment"));
			if (condition != null) {
				sqlStatement += " AND (A.SERVICENONGARMENT = 'Y' OR A.SERVICEGARMENT = 'Y')";
				sc.removeCondition(condition);
			}

			// A null result means no generic criteria remain, and then no AND clause and no extra
			// bind variables are added.
			final String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
						
	         /** Prepare Statement **/
	            stmt = con.prepareStatement(sqlStatement);
	            
	            // Parameters bind in the order their placeholders appear in the SQL text. That
	            // order is the servicing BU, relatedBU, managedBU, filterOnBU, internalSupplier,
	            // and then the generic criteria. Reordering either the text or the binds swaps the
	            // values.
	            int idx = 1;
		        if(checkServicingBU) {
		        	stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
		        }
	            if(hasRelatedBU) {
	            	stmt.setObject(idx++, relatedBUValue);
	            }
	            if(hasManagedBU) {
	            	stmt.setObject(idx++, managedBUValue);
	            }
	            // The value -1 marks filterOnBU as absent. A user group id of -1 would therefore
	            // have its placeholder left unbound.
	            if(filterOnBU != -1) {
	            	stmt.setLong(idx++, filterOnBU);
	            }
	            
	            if(internalSupplierCondition != null) {
	            	stmt.setString(idx++, (intSupp ? "Y" : "N"));
	            }
				
	            if(sqlWhere != null) {
	            	doBindVariables(idx,stmt, sc);
	            }
				rs = stmt.executeQuery();
				// The fetch size is only a capacity hint for the list. The list always holds
				// exactly as many elements as there are rows.
				al = new ArrayList<>(rs.getFetchSize());
	            while (rs.next()) {
					// Column 1 is STOCKROOM_ID and is read here, so the field reads below begin at
					// column 2; the index++ before the constructor skips it.
					long id = rs.getLong(1);
					int index=1;

					// Every read below goes in the SELECT column order. Adding or moving a column
					// means shifting each later read by one.
					index++;
					StockRoom stockroom = new StockRoom(id); // unique object

					stockroom.setCode(rs.getString(index++));
					stockroom.setName(rs.getString(index++));
					long managedByBuId = rs.getLong(index++);
					if (rs.wasNull()) {
						stockroom.setManagedByBU(null);
					} else {
						stockroom.setManagedByBU(new BusinessUnit(managedByBuId));
					}
					long responsibleEmployeeId = rs.getLong(index++);
					if (rs.wasNull()) {
						stockroom.setResponsibleEmployee(null);
					} else {
						stockroom.setResponsibleEmployee(new Employee(responsibleEmployeeId));
					}
					stockroom.setRemark(rs.getString(index++));
					stockroom.setServiceToOtherBU("Y".equals(rs.getString(index++)) ? true : false);
					stockroom.setVolumeCheck("Y".equals(rs.getString(index++)) ? true : false);
					stockroom.setServiceGarment("Y".equals(rs.getString(index++)) ? true : false);
					stockroom.setServiceNonGarment("Y".equals(rs.getString(index++)) ? true : false);
					stockroom.setServiceEmblem("Y".equals(rs.getString(index++)) ? true : false);
					stockroom.setServiceDisposible("Y".equals(rs.getString(index++)) ? true : false);
					stockroom.setSystemUserID(rs.getLong(index++));
					stockroom.setTimestamp(rs.getTimestamp(index++));
					// Throws NullPointerException if MANAGEDBYBU_ID was null above. The inner join
					// on BUSINESSUNIT means a row with a null BU never reaches this point.
					stockroom.getManagedByBU().setCode(rs.getString(index++));
					stockroom.getManagedByBU().setDescription(rs.getString(index++));
					// The inner join on EMPLOYEE likewise rules out a null responsible employee
					// here.
					stockroom.getResponsibleEmployee().setName(rs.getString(index++));
					stockroom.setPasswordApprovePo(rs.getString(index++));
					stockroom.setPasswordApproveWo(rs.getString(index++));
					// A null DELIVERYADDRESS_ID is read as 0, so an Address is always set.
					stockroom.setDeliveryAddress(new Address(rs.getLong(index++)));
					stockroom.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setInternalSupplier("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setInternalCustomer("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setRegisterPickingFromStock("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setRegisterPickingForMounting("Y".equalsIgnoreCase(rs.getString(index++)));
					stockroom.setCreatePickListPerArea(rs.getInt(index++));
					stockroom.setPickGroupMinBatchQty(rs.getInt(index++));
					stockroom.setPickGroupMaxBatchQty(rs.getInt(index++));
					stockroom.setPrintPickListFromPDA(rs.getInt(index++));

					final long workstationId = rs.getLong(index++);
					if (!rs.wasNull()) {
						stockroom.setLockedForPurchReqGeneration(new Workstation(workstationId));
					}
					
					final long legalEntityID = rs.getLong(index++);
					if (!rs.wasNull()) {
						stockroom.setLegalEntity(new LegalEntity(legalEntityID));
						stockroom.getLegalEntity().setCode(rs.getString(index++));
						stockroom.getLegalEntity().setName(rs.getString(index++));
						stockroom.getLegalEntity().setLegalName(rs.getString(index++));
						stockroom.getLegalEntity().setExtraName1(rs.getString(index++));
						stockroom.getLegalEntity().setExtraName2(rs.getString(index++));
						final long legalEntityAddressID = rs.getLong(index++);
						if (!rs.wasNull()) {
							stockroom.getLegalEntity().setAddress(new Address(legalEntityAddressID));
							// This loads the legal entity's address only when ADDRESS_ID is not
							// null. The delivery address is loaded once per row below.
							pdAddress.loadInfo(trans, stockroom.getLegalEntity().getAddress());
						}
					} else {
						// skip the six legal entity columns
						index+=6;
					}
					stockroom.setSupplyChainPerGradeCategory(rs.getInt(index++));
					stockroom.setDetermineATP(rs.getInt(index++));
					stockroom.setWmsInterfaceActive(rs.getInt(index++));
					stockroom.setBackOrdersInAvailableCalc(rs.getInt(index++));
					stockroom.setAllowLinkPreqToReplenishmentPO(rs.getInt(index++));
					stockroom.setAllowPreqAlternativeSupplier(rs.getInt(index++));

					pdAddress.loadInfo(trans, stockroom.getDeliveryAddress());
					al.add(stockroom);
				}
			}
			catch (Exception e) {
				// On any failure the handler is called and the partial list is returned. If the
				// error happened before the query ran, that list is null.
				ExceptionHandlerServer.handle(e);
				return al;
			}
			finally
			{
				DbUtils.close(rs,stmt);
			}

			return al;
		}

    
	
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockRoom po) throws Exception {
		// The statement is prepared by the caller. Its only parameter is the stock room id, and
		// its column layout differs from getCollection: there are no BU code, description or
		// employee name columns, and there are extra transit, split and checkin columns.
		stmt.setLong(1, po.getID());
		int index = 1;
    	ResultSet rs = null;
    	try{
    		rs = stmt.executeQuery();
   		
			// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			StockRoom stockroom = po;

			// Column 1 is the id that is already on po, so reading starts at column 2.
			index = 2;
			
			stockroom.setCode(rs.getString(index++));
			stockroom.setName(rs.getString(index++));
			long managedByBuId = rs.getLong(index++);
			if (rs.wasNull()) {
				stockroom.setManagedByBU(null);
			} else {
				stockroom.setManagedByBU(new BusinessUnit(managedByBuId));
			}
			long responsibleEmployeeId = rs.getLong(index++);
			if (rs.wasNull()) {
				stockroom.setResponsibleEmployee(null);
			} else {
				stockroom.setResponsibleEmployee(new Employee(responsibleEmployeeId));
			}
			stockroom.setRemark(rs.getString(index++));
			stockroom.setServiceToOtherBU("Y".equals(rs.getString(index++)));
			stockroom.setVolumeCheck("Y".equals(rs.getString(index++)));
			stockroom.setServiceGarment("Y".equals(rs.getString(index++)));
			stockroom.setServiceNonGarment("Y".equals(rs.getString(index++)));
			stockroom.setServiceEmblem("Y".equals(rs.getString(index++)));
			stockroom.setServiceDisposible("Y".equals(rs.getString(index++)));
			stockroom.setSystemUserID(rs.getLong(index++));
			stockroom.setTimestamp(rs.getTimestamp(index++));

			stockroom.setPasswordApprovePo(rs.getString(index++));
			stockroom.setPasswordApproveWo(rs.getString(index++));
			stockroom.setDeliveryAddress(new Address(rs.getLong(index++)));
			stockroom.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setInternalSupplier("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setInternalCustomer("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setRegisterPickingFromStock("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setRegisterPickingForMounting("Y".equalsIgnoreCase(rs.getString(index++)));
			stockroom.setCreatePickListPerArea(rs.getInt(index++));
			stockroom.setPickGroupMinBatchQty(rs.getInt(index++));
			stockroom.setPickGroupMaxBatchQty(rs.getInt(index++));
			stockroom.setPrintPickListFromPDA(rs.getInt(index++));
			
			final long workstationId = rs.getLong(index++);
			if (!rs.wasNull()) {
				stockroom.setLockedForPurchReqGeneration(new Workstation(workstationId));
			}
			stockroom.setPoDeliveryTerm(rs.getInt(index++));
			stockroom.setMoveItemsIntoTransit(rs.getInt(index++));

			final long transitLocationId = rs.getLong(index++);
			if (!rs.wasNull()) {
				stockroom.setTransitLocation(new StockRoomLocation(transitLocationId));
			}
			stockroom.setUsePoSplitForGarments(rs.getInt(index++));
			
			long id = rs.getLong(index++);
			if(!rs.wasNull())
				stockroom.setReceiveShipmentLocation(new StockRoomLocation(id));

			// Only the legal entity id is set here. Its details are filled by loadDetails.
			id =  rs.getLong(index++);
			if(!rs.wasNull()) {
				stockroom.setLegalEntity(new LegalEntity(id));
			}
			
			stockroom.setSupplyChainPerGradeCategory(rs.getInt(index++));
			stockroom.setDetermineATP(rs.getInt(index++));
			stockroom.setWmsInterfaceActive(rs.getInt(index++));
			stockroom.setBackOrdersInAvailableCalc(rs.getInt(index++));
			stockroom.setCheckinAreaCust(rs.getString(index++));
			stockroom.setCheckinAreaSpec(rs.getString(index++));
			stockroom.setAllowLinkPreqToReplenishmentPO(rs.getInt(index++));
			stockroom.setAllowPreqAlternativeSupplier(rs.getInt(index++));
	      }
   		finally{
   			DbUtils.close(rs);
   		}
	}

	
	/**
	 * Method that load the details for an object. 
	 * All details are filled. 
	 * 
	 * @param trans
	 * @param po
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDetails(Transaction trans, StockRoom po) throws ServerArchipelException {
		// If the module check fails, it is treated as not having the module. In that case supply
		// chain rules are not loaded.
		boolean hasADVANCEDPURCHASING = false;
		try {
			hasADVANCEDPURCHASING = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch(Exception ex) {
			hasADVANCEDPURCHASING = false;
		}
		
		StockRoom stockroom = po;
		// Requires that loadInfo has already filled the references on po. The loads below are each
		// guarded against a null reference.
		pdAddress.loadInfo(trans, stockroom.getDeliveryAddress());
		if(stockroom.getLegalEntity() != null) 
			pdLegalEntity.load(trans, stockroom.getLegalEntity());
		
		stockroom.setAllSuppliers(getAllSuppliers(trans, stockroom.getID()));
		
		if (stockroom.getResponsibleEmployee() != null) {
			pdEmployee.loadInfo(trans, stockroom.getResponsibleEmployee());
		}
		stockroom.setAllLocationTypes(getAllLocationTypesStockroom(trans, stockroom.getID()));
		if (stockroom.getManagedByBU() != null) {
			pdBusinessUnit.loadInfo(trans, stockroom.getManagedByBU());
		}

		if(stockroom.getTransitLocation() != null) {
			// Failing to find the area code is ignored, and the location keeps its previous area
			// code.
			try {
				final String areaCode = (String)HelperService.getObjectByCode(trans,"STOCKROOMLOCATION", "AREACODE", 1, new String[] {"STOCKROOMLOCATION_ID"}, new Object[] {stockroom.getTransitLocation().getID()});
				stockroom.getTransitLocation().setAreaCode(areaCode);
			}
			catch (Exception e) {}
		}
		if(stockroom.getReceiveShipmentLocation() != null) {
			try {
				final String areaCode = (String)HelperService.getObjectByCode(trans,"STOCKROOMLOCATION", "AREACODE", 1, new String[] {"STOCKROOMLOCATION_ID"}, new Object[] {stockroom.getReceiveShipmentLocation().getID()});
				stockroom.getReceiveShipmentLocation().setAreaCode(areaCode);
			}
			catch (Exception e) {}
		}
		// The third argument selects the criteria set: 2 is used for garments and 4 for emblems.
		stockroom.setAllPoSplittingCriteriaGarments(getAllPoSplittingCriteria(trans, stockroom.getID(), 2L));
		stockroom.setAllPoSplittingCriteriaEmblems(getAllPoSplittingCriteria(trans, stockroom.getID(), 4L));
		
		if(hasADVANCEDPURCHASING) {	
			final SelectionCriteria scSupplyChainRules = new SelectionCriteria();
			// This filters supply chain rules on the STOCKROOM field equal to this stock room id.
			// The arguments 1 and 9 are passed to addCondition unchanged.
			scSupplyChainRules.addCondition("STOCKROOM", 1, Long.valueOf(stockroom.getID()), 9);
			stockroom.setAllSupplyChainRules(pdSupplyChainRules.getCollection(trans, scSupplyChainRules));
		}
	}

	/**
	 * This is shared by create and store so both bind the same column list. The statement must
	 * already be prepared with the matching SQL.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;

		int index = 1;

		StockRoom stockroom = (StockRoom) po;

		if (createOperation) {
			// The new ID is written back onto the object so callers see it before the insert
			// returns.
			id = getTableNextID(conn, "STOCKROOM");
			stmt.setLong(1, id);
			po.setID(id);
		} else {
			stmt.setLong(1, stockroom.getID());
		}

		// Parameter 1 was already bound to the ID above, so binding resumes at 2; the order of the
		// calls below must match the column order in the statement.
		index++;
		stmt.setString(index++, stockroom.getCode());
		stmt.setString(index++, stockroom.getName());

		// Optional references are bound as NUMERIC NULL when absent; the index advances after the
		// branch in either case.
		if (stockroom.getManagedByBU() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, stockroom.getManagedByBU().getID());
		}
		index++;

		if (stockroom.getResponsibleEmployee() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, stockroom.getResponsibleEmployee().getID());
		}
		index++;

		stmt.setString(index++, stockroom.getRemark());

		// These flags are stored as "Y"/"N" text, while the later flags bound with setInt are
		// stored as 1/0.
		stmt.setString(index++, stockroom.isServiceToOtherBU()?"Y":"N");
		stmt.setString(index++, stockroom.isVolumeCheck()?"Y":"N");
		stmt.setString(index++, stockroom.isServiceGarment()?"Y":"N");
		stmt.setString(index++, stockroom.isServiceNonGarment()?"Y":"N");
		stmt.setString(index++, stockroom.isServiceEmblem()?"Y":"N");
		stmt.setString(index++, stockroom.isServiceDisposible()?"Y":"N");

		stmt.setLong(index++, sysUserID);
		// The change time comes from this server's clock, not the database's.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, stockroom.getPasswordApprovePo());
		stmt.setString(index++, stockroom.getPasswordApproveWo());
		stmt.setLong(index++, stockroom.getDeliveryAddress().getID());
		stmt.setString(index++, stockroom.isUseGradecategoryDefect()?"Y":"N");
		stmt.setString(index++, stockroom.isInternalSupplier()?"Y":"N");
		stmt.setString(index++, stockroom.isInternalCustomer()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingFromStock()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForWorkorder()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForGeneralPool()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForCustomerPool()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForSalesNote()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForStockDeliver()?"Y":"N");
		stmt.setString(index++, stockroom.isRegisterPickingForMounting()?"Y":"N");
		stmt.setInt(index++, stockroom.isCreatePickListPerArea() ? 1:0);
		stmt.setInt(index++, stockroom.getPickGroupMinBatchQty());
		stmt.setInt(index++, stockroom.getPickGroupMaxBatchQty());
		stmt.setInt(index++, stockroom.isPrintPickListFromPDA()?1:0);
		if (stockroom.getLockedForPurchReqGeneration()==null){
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index, stockroom.getLockedForPurchReqGeneration().getID());
		}
		index++;
		stmt.setInt(index++, stockroom.getPoDeliveryTerm());
		stmt.setInt(index++, stockroom.getMoveItemsIntoTransit());
		if (stockroom.getTransitLocation()==null){
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index, stockroom.getTransitLocation().getID());
		}
		index++;
		stmt.setInt(index++ ,  stockroom.getUsePoSplitForGarments());
		if (stockroom.getReceiveShipmentLocation() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			
		} else {
			stmt.setLong(index++, stockroom.getReceiveShipmentLocation().getID());
		}
		if (stockroom.getLegalEntity() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			
		} else {
			stmt.setLong(index++, stockroom.getLegalEntity().getID());
		}	
		stmt.setInt(index++, stockroom.getSupplyChainPerGradeCategory());
		stmt.setInt(index++, stockroom.getDetermineATP());
		stmt.setInt(index++, stockroom.getWmsInterfaceActive());
		stmt.setInt(index++, stockroom.getBackOrdersInAvailableCalc());
		// Check-in areas are bound as VARCHAR NULL when absent.
		if(stockroom.getCheckinAreaCust() == null){
			stmt.setNull(index++,java.sql.Types.VARCHAR);
		}else{
			stmt.setString(index++, stockroom.getCheckinAreaCust());
		}
		if(stockroom.getCheckinAreaSpec() == null){
			stmt.setNull(index++,java.sql.Types.VARCHAR);
		}else{
			stmt.setString(index++, stockroom.getCheckinAreaSpec());
		}
		stmt.setInt(index++, stockroom.getAllowLinkPreqToReplenishmentPO());
		stmt.setInt(index++, stockroom.getAllowPreqAlternativeSupplier());
		// An update carries the ID twice, once at parameter 1 and again as the last parameter,
		// presumably for its WHERE clause; a create binds one parameter fewer.
		if (!createOperation){
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row is reported as NO_DATA_FOUND instead of passing silently;
		// a create with zero rows is not checked.
		if (!createOperation && rows==0){ 
			throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// This is the new ID on create and always 0 on store, where the object keeps its own ID.
		return id;
	}

	
	@Override
	public long create(Connection conn, PreparedStatement stmt,
			StockRoom po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockRoom po,
			long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
		
	}

	
	@Override
	public ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, boolean allProducts) throws ServerArchipelException{
		// With no specific product, the product ID is passed as 0 and the caller's allProducts
		// flag is forwarded.
		return getAllProductsPerStockRoom( trans,  stockroomID,  laundryOwned,  customerRelatedID,  sc,  0, allProducts);
	}

	
	public ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID) throws ServerArchipelException{
		// When a product ID is given, allProducts is always false.
		return getAllProductsPerStockRoom( trans,  stockroomID,  laundryOwned,  customerRelatedID,  sc, productID, false);
	}

    /**
     * Loads the stock of one stockroom as one ProductPerStock per product. Each one holds totals
     * split into new, used and defect quality grades. A productID above zero narrows the query to
     * that product and adds the location, transit, pick and allocation sums. Below that they are
     * returned as zero. SQL or business errors go to ExceptionHandlerServer, and whatever was
     * collected before the error is still returned.
     */
    @Override
    public ArrayList getAllProductsPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID,
                                                SelectionCriteria sc, long productID, boolean allProducts) throws ServerArchipelException {

        // Single selection turns on the costly correlated subqueries and adds
        // stockdefinitionperitem_id to the grouping, so one product can give several rows.
        boolean singleSelection = false;
        if (productID > 0) {
            singleSelection = true;
        }
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        // This result is not kept; the language id is read again for each bind below.
        getSession().getCurrentLanguage().getID();

        boolean hasAdvancedPurchasing = false;

        // If the module check fails, the handler is called and the flag stays false, so the query
        // takes the supplier-join branch.
        try {
            hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        boolean inquiryStockShowPicked = false;
        boolean inquiryStockShowTransitIn = false;
        boolean inquiryStockShowTransit = false;
        boolean inquiryStockShowDefect = false;

        // A failure while reading any of these settings jumps to the catch below and skips the
        // whole query. Settings read before the failure keep their values.
        try {
            inquiryStockShowPicked = AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWPICKED");
            inquiryStockShowTransitIn = AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWTRANSITIN");
            inquiryStockShowTransit = AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWTRANSIT");
            inquiryStockShowDefect = AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWDEFECT");

            //get the customer info for customer related stock
            Customer customer = null;
            // If no customer row is found, customer stays null and the customer number, name and
            // list are never filled in on the results.
            if (customerRelatedID > 0) {
                String sqlCustomer = "SELECT C.CUSTOMERNUMBER, C.NAME FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ";
                stmt = con.prepareStatement(sqlCustomer);
                stmt.setLong(1, customerRelatedID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    customer = new Customer(customerRelatedID);
                    customer.setNumber(rs.getLong(1));
                    customer.setName(rs.getString(2));
                }
                rs.close();
                stmt.close();
            }

            int backOrdersInAvailabilityCalculation = getBackOrdersInAvailabilityCalculation(trans, stockroomID);

            // The column positions of this outer select are read by index in the loop below. 1
            // product_id, 2 codep, 3 descp, 4 modelp, 5 codef, 7 descf, 8 codec, 10 descc, 11
            // newgarment, 12 defectitem, 13 customer_id, 14 suma1, 15 suma2, 16 suma3, 17
            // sumtransin, 18 sumtransout, 19 sumpick, 21 sumreserv, 22 sumordered. Optional
            // columns then start at 23, so any added or removed column shifts every getter.
            String sqlResults = "select table1.product_id, table1.codep, "
                    + "(select description from product_desc where product_desc.product_id = table1.product_id and language_id = ?) descp, "
                    + "table1.modelp, table1.codef, table1.fabric_id, "
                    + "(select description from fabric_desc where fabric_desc.fabric_id = table1.fabric_id and language_id = ?) descf, "
                    + "table1.codec, table1.color_id, "
                    + "(select description from color_desc where color_desc.color_id = table1.color_id and language_id =?) descc, "
                    + "table1.newgarment, table1.defectitem, table1.customer_id, "
                    + "sum(table1.suma1) suma1, sum(table1.suma2) suma2, sum(table1.suma3) suma3, sum(table1.sumtransin) sumtransin, "
                    + "sum(table1.sumtransout) sumtransout, sum(table1.sumpick) sumpick, sum(table1.qtynonunique) sumnonunique, "
                    + "sum(table1.qtynonuniquereserved + table1.qtyuniquereserved + table1.qtyuniquewiithmodifreserved) sumreserv, "
                    + "sum(table1.qtynonuniqueordered + table1.qtyuniqueordered - table1.qtyuniqueordereddirectissue - table1.qtynonuniqueordereddirectissue) sumordered ";

            // Must stay paired with the same column in the group by further down; otherwise the
            // query fails on a non-grouped column.
            if (singleSelection) {
                sqlResults += " , table1.stockdefinitionperitem_id ";
            }
            // The supplier columns (or sumallocations) follow the optional
            // stockdefinitionperitem_id. The reading code depends on exactly this order.
            if (!hasAdvancedPurchasing) {
                sqlResults += " ,table1.defaultsupplier_id , table1.suppliernumber, table1.suppliertype, table1.names ";
            } else {
                sqlResults += " , sum(table1.sumallocations + table1.sumallocationsemblems) sumallocations ";
            }

            // The text after "--+" is an optimizer hint inside a line comment. The "\n" ends that
            // comment; without it, the rest of the inner select would be commented out.
            sqlResults += "from (select --+ordered index(a XIF1STOCKDEFINITIONPERITEM) index(b XIF1STOCKRESERVATIONPERGRADE)\n "
                    + "a.customer_id, a.product_id, a.defaultsupplier_id, "
                    + "b.qtynonunique, b.qtynonuniquereserved, b.qtyuniquereserved, "
                    + "b.qtyuniquewiithmodifreserved, b.qtynonuniqueordered, b.qtyuniqueordered, "
                    + "a.stockdefinitionperitem_id, b.qtyuniqueordereddirectissue, b.qtynonuniqueordereddirectissue, "
                    + "(select q.newgarment from qualitygrade q where q.qualitygrade_id = b.qualitygrade_id) newgarment, "
                    + "(select q.defectitem from qualitygrade q where q.qualitygrade_id = b.qualitygrade_id) defectitem, "
                    + "(select sum(c.qtyunique + c.qtyuniquewithmodifications + c.qtynonunique)"
                    + "from stockquantity c where b.stockreservationpergrade_id = c.stockreservationpergrade_id) suma1, ";

            if (singleSelection) {

                // suma2 and suma3 sum the same quantities, limited to one location type each. The
                // loop reads them as blocked (column 15) and truck (column 16).
                sqlResults += "(select sum(c.qtyunique + c.qtyuniquewithmodifications + c.qtynonunique)"
                        + "from stockquantity c, stockroomlocation sl "
                        + "where b.stockreservationpergrade_id = c.stockreservationpergrade_id "
                        + "and c.stockroomlocation_id = sl.stockroomlocation_id "
                        + "and sl.locationtype_id = ?) suma2, "
                        + "(select sum(c.qtyunique + c.qtyuniquewithmodifications + c.qtynonunique) "
                        + "from stockquantity c, stockroomlocation sl "
                        + "where b.stockreservationpergrade_id = c.stockreservationpergrade_id "
                        + "and c.stockroomlocation_id = sl.stockroomlocation_id "
                        + "and sl.locationtype_id = ?) suma3, "
                        + "(select sum(stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected) from stocktransferline stl, stocktransferheader sth "
                        + "where stl.stocktransferheader_id = sth.stocktransferheader_id "
                        + "and stl.qualitygrade_id = b.qualitygrade_id "
                        + "and stl.product_link_id = a.product_id "
                        + "and stl.sizedefinition_link_id = a.sizedefinition_id "
                        + "and stl.customerowned = a.customerowned ";

                // Each transit subquery adds its own customer placeholder, so a customer-related
                // single selection binds the customer id twice here and once more in the outer
                // where.
                if (customerRelatedID > 0) {
                    sqlResults += " and stl.customer_link_id = ? ";
                }

                //in case of laundryowned stock and selecting a specific product only show the stock that is not customerRelated
                if (laundryOwned && singleSelection && customerRelatedID <= 0) {
                    sqlResults += " and nvl(stl.customer_link_id, 0) = 0 ";
                }

                sqlResults += "and sth.targetstockroom_id = a.stockroom_id) sumtransin, "
                        + "(select sum(stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected) from stocktransferline stl, stocktransferheader sth "
                        + "where  stl.stocktransferheader_id = sth.stocktransferheader_id "
                        + "and stl.qualitygrade_id = b.qualitygrade_id "
                        + "and stl.product_link_id = a.product_id "
                        + "and stl.sizedefinition_link_id = a.sizedefinition_id "
                        + "and stl.customerowned = a.customerowned ";

                if (customerRelatedID > 0) {
                    sqlResults += " and stl.customer_link_id = ? ";
                }

                //in case of laundryowned stock and selecting a specific product only show the stock that is not customerRelated
                if (laundryOwned && singleSelection && customerRelatedID <= 0) {
                    sqlResults += " and nvl(stl.customer_link_id, 0) = 0 ";
                }

                sqlResults += "and sth.sourcestockroom_id = a.stockroom_id) sumtransout, "
                        + "greatest ( (select  sum(pll.qtypicked - (select sum(greatest(PLO.QTYISSUED, plo.qtypicked) + plo.qtycancelled) "
                        + "from  picklistlineorigin plo where  pll.picklistline_id = plo.picklistline_id)) from picklistline pll "
                        + "where pll.stockreservationpergrade_id = b.stockreservationpergrade_id), 0 ) sumpick, ";

                if (hasAdvancedPurchasing) {
                    sqlResults += " nvl((select sum(boawol.quantityallocated) ";
                    sqlResults += "  from backorderallocationwol boawol ";
                    sqlResults += " where boawol.stockreservationpergrade_id = b.stockreservationpergrade_id), 0) sumallocations, ";
                    
                    sqlResults += " nvl((select sum(boawole.quantityallocated) ";
                    sqlResults += "  from backorderallocationwole boawole ";
                    sqlResults += " where boawole.stockreservationpergrade_id = b.stockreservationpergrade_id), 0) sumallocationsemblems, ";
                }

            } else {
                // Constant zeros keep the inner select the same shape as the single-selection
                // branch, so the outer sums and column positions do not change.
                sqlResults += " 0 suma2, "
                        + "0 suma3, "
                        + "0 sumtransin, "
                        + "0 sumtransout, "
                        + "0 sumpick, ";
                if (hasAdvancedPurchasing) {
                    sqlResults += "0 sumallocations, ";
                    sqlResults += "0 sumallocationsemblems, ";
                }
            }
            sqlResults += " product.code codep, "
                    + "product.model modelp, "
                    + "product.fabric_id, "
                    + "product.color_id, "
                    + "fabric.code codef, "
                    + "color.code codec ";

            if (!hasAdvancedPurchasing) {
                sqlResults += ", supplier.name names , supplier.suppliernumber suppliernumber, supplier.suppliertype suppliertype  ";
            }

            sqlResults += " from stockdefinitionperitem a "
                    + " left outer join stockreservationpergrade b on a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "
                    + " join (product join fabric on product.fabric_id = fabric.fabric_id "
                    + "        join color on product.color_id = color.color_id)"
                    + " on a.product_id = product.product_id ";

            // This is an inner join, so items without a matching default supplier are left out
            // when the module is absent.
            if (!hasAdvancedPurchasing) {
                sqlResults += " join supplier on a.defaultsupplier_id = supplier.supplier_id ";
            }

            // The placeholders here are bound after the single-selection ones, in this textual
            // order: stockroom, customerowned, recordpassivestock, then the optional customer and
            // product.
            sqlResults += "where  a.stockroom_id = ? "
                    + "and a.customerowned = ? "
                    + "and product.recordpassivestock = ?";

            if (customerRelatedID > 0) {
                sqlResults += " and a.customer_id = ? ";
            }

            //in case of laundryowned stock and selecting a specific product only show the stock that is not customerRelated
            if (laundryOwned && singleSelection && customerRelatedID <= 0) {
                sqlResults += " and nvl(a.customer_id, 0) = 0 ";
            }

            if (productID > 0) {
                sqlResults += " and a.product_id = ? ";
            }

            // Criteria conditions come last in the text, so doBindVariables starts at the next
            // free index.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlResults = sqlResults.concat(" and " + sqlWhere);
            }

            sqlResults += ") table1 ";

            // The grouping must list every non-aggregated column of the outer select in each
            // branch, or the statement fails.
            sqlResults += " group by table1.product_id,"
                    + "table1.newgarment, "
                    + "table1.defectitem, "
                    + "table1.codep, "
                    + "table1.modelp, "
                    + "table1.fabric_id, "
                    + "table1.color_id, "
                    + "table1.customer_id, "
                    + "table1.codef, "
                    + "table1.codec ";
            if (!hasAdvancedPurchasing) {
                sqlResults += ", table1.defaultsupplier_id,"
                        + "table1.names , "
                        + "table1.suppliernumber, "
                        + "table1.suppliertype ";
            }
            if (singleSelection) {
                sqlResults += " , table1.stockdefinitionperitem_id ";
            }
            // The loop below groups by control break, which needs the rows of one product to be
            // adjacent. Ordering by product code gives that as long as each code belongs to one
            // product.
            sqlResults += "order  by table1.codep";

            stmt = con.prepareStatement(sqlResults);

            // Bind order has to follow placeholder order in the built text: the three description
            // subqueries first, then the single-selection subqueries, then the outer where.
            int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());

            if (singleSelection) {
                // These two values fill the locationtype_id placeholders of suma2 and then suma3,
                // in that order.
                stmt.setLong(i++, 11);
                stmt.setLong(i++, 8);
                // The first id fills the sumtransin customer placeholder and the second fills
                // sumtransout. Both exist only in single selection with a customer.
                if (customerRelatedID > 0) {
                    stmt.setLong(i++, customerRelatedID);
                }
                if (customerRelatedID > 0) {
                    stmt.setLong(i++, customerRelatedID);
                }
            }
            stmt.setLong(i++, stockroomID);
            // Laundry-owned stock is stored with customerowned = 'N'; otherwise 'Y' is used.
            stmt.setString(i++, (laundryOwned) ? "N" : "Y");
            stmt.setString(i++, "Y");
            if (customerRelatedID > 0) {
                stmt.setLong(i++, customerRelatedID);
            }
            if (productID > 0) {
                stmt.setLong(i++, productID);
            }
            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }
            rs = stmt.executeQuery();

            long prevProductID = 0;
            // productID is reused from here on as the current row's product. Its filter value has
            // already been bound.
            productID = 0;
            long qtyInStock = 0;
            long notCustomerRelated = 0;
            long customerRelated = 0;
            long qtyNew = 0;
            long qtyUsed = 0;
            long qtyNewReserved = 0;
            long qtyUsedReserved = 0;
            long qtyNewOrdered = 0;
            long qtyUsedOrdered = 0;
            ProductPerStock pps = null;
            long blockedNew = 0;
            long blockedUsed = 0;

            long pickedNew = 0;
            long pickedUsed = 0;
            long transitInNew = 0;
            long transitInUsed = 0;
            long transitOutNew = 0;
            long transitOutUsed = 0;
            long truckNew = 0;
            long truckUsed = 0;
            long stockDefect = 0;
            long qtyDefectReserved = 0;
            long qtyDefectOrdered = 0;
            long blockedDefect = 0;
            long pickedDefect = 0;
            long transitInDefect = 0;
            long transitOutDefect = 0;
            long truckDefect = 0;
            long allocationsNew = 0;
            long allocationsUsed = 0;
            long allocationsDefect = 0;

            while (rs.next()) {
                productID = rs.getLong(1);

                // A new product id flushes the running totals into the previous ProductPerStock
                // and starts a fresh one. This block is mirrored after the loop, so any change
                // must be made in both places.
                if (prevProductID != productID) {
                    //store the totals of the previous product
                    if (prevProductID != 0) {
                        pps.setTotalQtyInStock(qtyInStock);

                        pps.setNotCustomerRelated(notCustomerRelated);
                        pps.setCustomerRelated(customerRelated);
                        pps.setQtyNew(qtyNew);
                        pps.setQtyUsed(qtyUsed);
                        pps.setQtyNewReserved(qtyNewReserved);
                        pps.setQtyUsedReserved(qtyUsedReserved);
                        pps.setQtyNewOrdered(qtyNewOrdered);
                        pps.setQtyUsedOrdered(qtyUsedOrdered);
                        pps.setCustomerID(customerRelatedID);
                        pps.setBlockedNew(blockedNew);
                        pps.setBlockedUsed(blockedUsed);

                        // Available stock is on-hand minus reserved, blocked and truck, and minus
                        // back-order allocations only when the module is present and the stockroom
                        // setting is 1. E.g. 10 - 3 - 1 - 2 - 1 = 3, or 4 without allocations.
                        if (hasAdvancedPurchasing && backOrdersInAvailabilityCalculation == 1) {
                            pps.setAvailableNew((qtyNew - qtyNewReserved - blockedNew - truckNew - allocationsNew));
                            pps.setAvailableUsed((qtyUsed - qtyUsedReserved - blockedUsed - truckUsed - allocationsUsed));
                        } else {
                            pps.setAvailableNew((qtyNew - qtyNewReserved - blockedNew - truckNew));
                            pps.setAvailableUsed((qtyUsed - qtyUsedReserved - blockedUsed - truckUsed));
                        }

                        pps.setTruckNew(truckNew);
                        pps.setTruckUsed(truckUsed);
                        // Transit, picked and defect detail is only set when the matching setting
                        // is on; otherwise the object keeps its own default.
                        if (inquiryStockShowTransitIn) {
                            pps.setTransitInNew(transitInNew);
                            pps.setTransitInUsed(transitInUsed);
                            if (inquiryStockShowDefect) {
                                pps.setTransitInDefect(transitInDefect);
                            }
                        }
                        if (inquiryStockShowTransit) {
                            pps.setTransitOutNew(transitOutNew);
                            pps.setTransitOutUsed(transitOutUsed);
                            if (inquiryStockShowDefect) {
                                pps.setTransitOutDefect(transitOutDefect);
                            }
                        }
                        if (inquiryStockShowPicked) {
                            pps.setPickedNew(pickedNew);
                            pps.setPickedUsed(pickedUsed);
                            if (inquiryStockShowDefect) {
                                pps.setPickedDefect(pickedDefect);
                            }
                        }

                        pps.setStockDefect(stockDefect);
                        pps.setQtyDefectReserved(qtyDefectReserved);
                        pps.setQtyDefectOrdered(qtyDefectOrdered);
                        pps.setBlockedDefect(blockedDefect);
                        if (hasAdvancedPurchasing && backOrdersInAvailabilityCalculation == 1) {
                            pps.setAvailableDefect(stockDefect - qtyDefectReserved - blockedDefect - truckDefect - allocationsDefect);
                        } else {
                            pps.setAvailableDefect(stockDefect - qtyDefectReserved - blockedDefect - truckDefect);
                        }
                        pps.setTruckDefect(truckDefect);

                        if (hasAdvancedPurchasing) {
                            pps.setAllocationsNew(allocationsNew);
                            pps.setAllocationsUsed(allocationsUsed);
                            if (inquiryStockShowDefect) {
                                pps.setAllocationsDefect(allocationsDefect);
                            }
                        }

                        al.add(pps);
                    }
                    //start the next product
                    pps = new ProductPerStock(productID,
                            rs.getString(2),
                            rs.getString(3),
                            rs.getString(4).equals("Y"),
                            rs.getString(5),
                            rs.getString(8),
                            rs.getString(11),
                            rs.getString(10),
                            rs.getString(7));

                    prevProductID = productID;
                    qtyInStock = 0;
                    notCustomerRelated = 0;
                    customerRelated = 0;
                    qtyNew = 0;
                    qtyUsed = 0;
                    qtyNewReserved = 0;
                    qtyUsedReserved = 0;
                    qtyNewOrdered = 0;
                    qtyUsedOrdered = 0;
                    blockedNew = 0;
                    blockedUsed = 0;

                    pickedNew = 0;
                    pickedUsed = 0;
                    transitInNew = 0;
                    transitInUsed = 0;
                    transitOutNew = 0;
                    transitOutUsed = 0;
                    truckNew = 0;
                    truckUsed = 0;
                    stockDefect = 0;
                    qtyDefectReserved = 0;
                    qtyDefectOrdered = 0;
                    blockedDefect = 0;
                    pickedDefect = 0;
                    transitInDefect = 0;
                    transitOutDefect = 0;
                    truckDefect = 0;

                    allocationsNew = 0;
                    allocationsUsed = 0;
                    allocationsDefect = 0;
                }

                // The value is read only so that wasNull can tell whether the row has a
                // customer_id.
                rs.getLong(13);
                boolean isCustomerRelated = !rs.wasNull();

                pps.setProductID(productID);
                pps.setProductCode(rs.getString(2));
                pps.setProductDescription(rs.getString(3));
                pps.setModel(rs.getString(4).equals("Y"));
                qtyInStock += rs.getLong(14);
                // Not-customer-related stock is only counted when no customer filter is applied.
                if (!isCustomerRelated && customerRelatedID <= 0) {
                    notCustomerRelated += rs.getLong(14);
                }
                if (isCustomerRelated) {
                    customerRelated += rs.getLong(14);
                }

                String newGarm = rs.getString(11);
                // A missing quality grade, for example an item with no reservation row from the
                // left join, counts as new.
                if (newGarm == null) {
                    newGarm = "Y";
                }
                boolean newGarment = newGarm.equals("Y");
                boolean defectItem = "Y".equals(rs.getString(12));
                // Grades fall into new, used (not new, not defect) or defect. A grade marked both
                // new and defect counts as new.
                if (newGarment) {
                    qtyNew += rs.getLong(14);
                    qtyNewReserved += rs.getLong(21);
                    qtyNewOrdered += rs.getLong(22);
                    blockedNew += rs.getLong(15);
                    truckNew += rs.getLong(16);
                    transitInNew += rs.getLong(17);
                    transitOutNew += rs.getLong(18);
                    pickedNew += rs.getLong(19);
                } else if (!newGarment && !defectItem) {
                    qtyUsed += rs.getLong(14);
                    qtyUsedReserved += rs.getLong(21);
                    qtyUsedOrdered += rs.getLong(22);
                    blockedUsed += rs.getLong(15);
                    truckUsed += rs.getLong(16);
                    transitInUsed += rs.getLong(17);
                    transitOutUsed += rs.getLong(18);
                    pickedUsed += rs.getLong(19);
                } else if (!newGarment && defectItem) {
                    stockDefect += rs.getLong(14);
                    qtyDefectReserved += rs.getLong(21);
                    qtyDefectOrdered += rs.getLong(22);
                    blockedDefect += rs.getLong(15);
                    truckDefect += rs.getLong(16);
                    transitInDefect += rs.getLong(17);
                    transitOutDefect += rs.getLong(18);
                    pickedDefect += rs.getLong(19);
                }

                if (isCustomerRelated && customer != null) {
                    pps.setCustomerNr(customer.getNumber());
                    pps.setCustomerName(customer.getName());
                    pps.addCustomer(customer);
                }

                // Optional columns start here; index advances only across the columns actually
                // present in the select.
                int index = 23;

                if (singleSelection) {
                    pps.addStockDefinitionItem(rs.getLong(index++));
                }

                if (!hasAdvancedPurchasing) {
                    // Laundry stock without a customer filter takes its supplier only from
                    // non-customer-related rows. A later such row overwrites an earlier one, so
                    // the last one wins.
                    if (laundryOwned && customerRelatedID <= 0) {
                        //only take the default supplier from rows that are not customer related
                        if (prevProductID == productID && !isCustomerRelated) {
                            pps.setSupplier(new Supplier(rs.getLong(index++)));
                            pps.setSupplierNumber(rs.getLong(index++));
                            pps.getSupplier().setSupplierType(rs.getInt(index++));
                            pps.setSupplierName(rs.getString(index++));
                        }
                    } else {
                        pps.setSupplier(new Supplier(rs.getLong(index++)));
                        pps.setSupplierNumber(rs.getLong(index++));
                        pps.getSupplier().setSupplierType(rs.getInt(index++));
                        pps.setSupplierName(rs.getString(index++));
                    }
                } else {
                    // With the module present, the single sumallocations column is added to the
                    // bucket of the row's grade. In non-single selection its value is zero.
                    if (newGarment) {
                        allocationsNew += rs.getLong(index++);
                    } else if (!newGarment && !defectItem) {
                        allocationsUsed += rs.getLong(index++);
                    } else if (!newGarment && defectItem) {
                        allocationsDefect += rs.getLong(index++);
                    }
                }
                // These flags are overwritten on every row, so after grouping they reflect the
                // product's last row.
                pps.setNewGarment(newGarment);
                pps.setDefectItem(defectItem);
            }
            //last one
            if (pps != null) {
                pps.setTotalQtyInStock(qtyInStock);

                pps.setNotCustomerRelated(notCustomerRelated);
                pps.setCustomerRelated(customerRelated);
                pps.setQtyNew(qtyNew);
                pps.setQtyUsed(qtyUsed);
                pps.setQtyNewReserved(qtyNewReserved);
                pps.setQtyUsedReserved(qtyUsedReserved);
                pps.setQtyNewOrdered(qtyNewOrdered);
                pps.setQtyUsedOrdered(qtyUsedOrdered);
                pps.setCustomerID(customerRelatedID);
                pps.setBlockedNew(blockedNew);
                pps.setBlockedUsed(blockedUsed);

                if (hasAdvancedPurchasing && backOrdersInAvailabilityCalculation == 1) {
                    pps.setAvailableNew((qtyNew - qtyNewReserved - blockedNew - truckNew - allocationsNew));
                    pps.setAvailableUsed((qtyUsed - qtyUsedReserved - blockedUsed - truckUsed - allocationsUsed));
                } else {
                    pps.setAvailableNew((qtyNew - qtyNewReserved - blockedNew - truckNew));
                    pps.setAvailableUsed((qtyUsed - qtyUsedReserved - blockedUsed - truckUsed));
                }

                pps.setTruckNew(truckNew);
                pps.setTruckUsed(truckUsed);

                if (inquiryStockShowTransitIn) {
                    pps.setTransitInNew(transitInNew);
                    pps.setTransitInUsed(transitInUsed);
                    if (inquiryStockShowDefect) {
                        pps.setTransitInDefect(transitInDefect);
                    }
                }
                if (inquiryStockShowTransit) {
                    pps.setTransitOutNew(transitOutNew);
                    pps.setTransitOutUsed(transitOutUsed);
                    if (inquiryStockShowDefect) {
                        pps.setTransitOutDefect(transitOutDefect);
                    }
                }
                if (inquiryStockShowPicked) {
                    pps.setPickedNew(pickedNew);
                    pps.setPickedUsed(pickedUsed);
                    if (inquiryStockShowDefect) {
                        pps.setPickedDefect(pickedDefect);
                    }
                }

                pps.setStockDefect(stockDefect);
                pps.setQtyDefectReserved(qtyDefectReserved);
                pps.setQtyDefectOrdered(qtyDefectOrdered);
                pps.setBlockedDefect(blockedDefect);

                if (hasAdvancedPurchasing && backOrdersInAvailabilityCalculation == 1) {
                    pps.setAvailableDefect(stockDefect - qtyDefectReserved - blockedDefect - truckDefect - allocationsDefect);
                } else {
                    pps.setAvailableDefect(stockDefect - qtyDefectReserved - blockedDefect - truckDefect);
                }
                pps.setTruckDefect(truckDefect);

                if (hasAdvancedPurchasing) {
                    pps.setAllocationsNew(allocationsNew);
                    pps.setAllocationsUsed(allocationsUsed);
                    if (inquiryStockShowDefect) {
                        pps.setAllocationsDefect(allocationsDefect);
                    }
                }

                al.add(pps);
            }

            // Extra products are appended after the grouped ones and are not re-sorted by code.
            if (allProducts) {
                al.addAll(getAllAvailableProducts(trans, stockroomID, laundryOwned, customerRelatedID, sc));
            }
        } catch (ServerArchipelException | SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the statement and result set left open by an error. On the normal path this
            // covers the main query, after the customer lookup has closed its own.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public PersistentObject getProductPerStockRoom(Transaction trans, long stockroomID, boolean laundryOwned,
            long customerRelatedID, long productID) throws ServerArchipelException {
        // Only the first entry is returned. If the lookup matches several rows, the rest are
        // dropped, and no match gives null.
        ArrayList data = getAllProductsPerStockRoom(trans, stockroomID, laundryOwned, customerRelatedID, null,
                productID);
        if ((data != null) && (data.size() != 0)) {
            return (PersistentObject) ((ProductPerStock) (data.get(0)));
        }
        return null;
    }

    /**
     * Maps a UI property name to the SQL column or alias it filters or sorts on. The aliases A,
     * product, fabric, color and supplier must exist in the query that uses the result. Any other
     * name throws, so a new filterable property needs a branch here.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("stockroom_id")) {
            return "STOCKROOM_ID";
        } else if (property.equals("managedByBU")) {
            return "A.MANAGEDBYBU_ID";
        } else if (property.equals("code")) {
            return "product.code";
        } else if (property.equals("model")) {
            return "product.model";
        } else if (property.equals("fabric")) {
            return "fabric.code";
        } else if (property.equals("color")) {
            return "color.code";
        } else if (property.equals("supplier")) {
            return "supplier.name";
        } else if (property.equals("internalCustomer")) {
            return "A.INTERNALCUSTOMER";
        } else if (property.equals("productGroup")) {
            return "Product.PRODUCTGROUP_ID";
        } else if (property.equals("serviceNonGarment")) {
            return "A.SERVICENONGARMENT";
        } else if (property.equals("serviceGarment")) {
            return "A.SERVICEGARMENT";
        } else if (property.equals("serviceDisposible")) {
            return "A.SERVICEDISPOSIBLE";
        } else if (property.equals("serviceEmblem")) {
            return "A.SERVICEEMBLEM";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property); //DO NOT translate, it is a programmer error
        }
    }

    /**
     * @return ArrayList = (ArrayList productSizePerStockitems, ArrayList
     * productSizePerStockTotals)
     */
    @Override
    public ArrayList getAllSizesPerStockRoom(Transaction trans, ArrayList stockDefinitionItems, boolean perGrade)
            throws ServerArchipelException {
        // perGrade picks the per-quality-grade breakdown. Otherwise rows are split only by new and
        // used.
        if (perGrade) {
            return getAllSizesPerStockRoomPerGrade(trans, stockDefinitionItems);
        }
        return getAllSizesPerStockRoomPerNewUsed(trans, stockDefinitionItems);
    }

    /**
     * If no stockreservationpergrade records exists for the
     * StockDefinitionPerItemID we have to display records with qty=0
     *
     *
     * @return ArrayList = (ArrayList productSizePerStockitems, ArrayList
     * productSizePerStockTotals). The totals are summed per size, new/used
     * and defect item.
     */
    public ArrayList getAllSizesPerStockRoomPerGrade(Transaction trans, ArrayList stockDefinitionItems)
            throws ServerArchipelException {
        // The connection belongs to the transaction, so only the statement and result set are
        // closed here.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        ArrayList result = new ArrayList();
        this.getSession().getCurrentLanguage().getID();
        try
        {
            try {
                AppServer.getBooleanSettingValue("INQUIRYSTOCKSHOWPICKED");
            } catch (Exception e) {
            }
            // This flag decides two things that must stay in step: whether the SUMALLOCATIONS
            // column is added to both union branches, and whether column 37 is read below. If one
            // changes without the other, the branches no longer have the same column count, or the
            // read goes past the last column.
            boolean hasAdvancedPurchasing = false;
            try {
                hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.addToLogOnly("Error loading module ADVANCEDPURCHASING. " + e.getMessage());
            }

            // Columns 1 to 36 are read by position further down, so any column added here must
            // also be added to the union branch and its index shifted in the reading loop. Column
            // 18 is the in-stock sum and column 19 is the stockdefinitionperitem id. Columns 22
            // and 23 are stock in blocked and truck locations. Columns 26 and 27 are quantities in
            // transfer into and out of this stockroom. Column 28 is picked but not yet issued or
            // cancelled, never below 0. Columns 31 to 36 come from the latest out-of-service
            // record through the left join.
            String sqlStatement = "select a.product_id,d.sizedefinition_id, d.code coded,"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("d.sizedefinition_id", "SIZEDEFINITION")
                    + ", "
                    + "qualitygrade.qualitygrade_id,qualitygrade.code,qualitygrade.newgarment,"
                    + "b.qtynonunique,b.qtynonuniquereserved, b.qtyuniquereserved, b.qtyuniquewiithmodifreserved, "
                    + "b.qtyuniqueordered,b.qtynonuniqueordered, "
                    + "a.minqtynew,a.minqtyused, a.maxqtynew,a.maxqtyused, "
                    + "(select sum(qtyunique + qtyuniquewithmodifications + qtynonunique) from "
                    + "stockquantity where stockquantity.stockreservationpergrade_id = b.stockreservationpergrade_id),a.stockdefinitionperitem_id, "
                    + "b.qtyuniqueordereddirectissue ,b.qtynonuniqueordereddirectissue "
                    + ", (select sum(c.qtyunique+c.qtyuniquewithmodifications+c.qtynonunique) from "
                    + "stockquantity c, stockroomlocation sl, stockreservationpergrade srg1 "
                    + "where srg1.stockreservationpergrade_id = c.stockreservationpergrade_id "
                    + "and b.stockreservationpergrade_id = srg1.stockreservationpergrade_id "
                    + "and c.stockroomlocation_id = sl.stockroomlocation_id "
                    + "and sl.locationtype_id =  " + 11 + " " // blocked location type
                    + "and srg1.qualitygrade_id = qualitygrade.qualitygrade_id), "
                    + "(select sum(c.qtyunique+c.qtyuniquewithmodifications+c.qtynonunique) from "
                    + "stockquantity c, stockroomlocation sl, stockreservationpergrade srg1 "
                    + "where srg1.stockreservationpergrade_id = c.stockreservationpergrade_id "
                    + "and b.stockreservationpergrade_id = srg1.stockreservationpergrade_id "
                    + "and c.stockroomlocation_id = sl.stockroomlocation_id "
                    + "and sl.locationtype_id = " + 8 + " " // truck location type
                    + "and srg1.qualitygrade_id = qualitygrade.qualitygrade_id) , "
                    + "a.stockroom_id, qualitygrade.defectitem, "
                    + "  (SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) "
                    + "       FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH "
                    + "       WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID  "
                    + "             AND STL.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID  "
                    + "             AND STL.PRODUCT_LINK_ID = A.PRODUCT_ID  "
                    + "             AND STH.TARGETSTOCKROOM_ID = A.STOCKROOM_ID"
                    + "             AND STL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID "
                    + "             AND STL.CUSTOMEROWNED = A.CUSTOMEROWNED "
                    + "             AND ((nvl(A.CUSTOMER_ID, 0) = 0 AND nvl(STL.CUSTOMER_LINK_ID, 0) = 0) OR( STL.CUSTOMER_LINK_ID = A.CUSTOMER_ID))) SUMTRANSIN, "
                    + "  (SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) "
                    + "      FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH  "
                    + "      WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID "
                    + "            AND STL.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID "
                    + "           AND STL.PRODUCT_LINK_ID = A.PRODUCT_ID  "
                    + "           AND STH.SOURCESTOCKROOM_ID =A.STOCKROOM_ID"
                    + "             AND STL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID "
                    + "             AND STL.CUSTOMEROWNED = A.CUSTOMEROWNED "
                    + "             AND ((nvl(A.CUSTOMER_ID, 0) = 0 AND nvl(STL.CUSTOMER_LINK_ID, 0) = 0) OR( STL.CUSTOMER_LINK_ID = A.CUSTOMER_ID))) SUMTRANSOUT, "
                    + "  greatest ( (SELECT SUM(PLL.QTYPICKED - (SELECT SUM(greatest(PLO.QTYISSUED, plo.qtypicked) + PLO.QTYCANCELLED) FROM PICKLISTLINEORIGIN PLO WHERE PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID)) "
                    + "      FROM PICKLISTLINE PLL "
                    + "      WHERE PLL.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID) , 0 ) SUMPICK "
                    + " ,qualitygrade.STOCKVALUATIONMETHOD, a.productconsumptionranking, "
                    + " oosp.STOCKRESERVATIONPERGRADE_ID,\n"
                    + " oosp.outofservicedate,\n"
                    + " oosp.sequencenumber,\n"
                    + " oosp.status,\n"
                    + " oosp.remark,\n"
                    + " oosp.systemuser_id \n"
                    + (hasAdvancedPurchasing ? (", NVL((SELECT SUM(BOAWOL.QUANTITYALLOCATED) "
                            + "         FROM BACKORDERALLOCATIONWOL BOAWOL "
                            + "        WHERE BOAWOL.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID), 0) "
                            + " +  "
                            + " NVL((SELECT SUM(BOAWOLE.QUANTITYALLOCATED) "
                            + "         FROM BACKORDERALLOCATIONWOLE BOAWOLE "
                            + "        WHERE BOAWOLE.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID), 0) "
                            + "SUMALLOCATIONS ") : "")
                    + "from stockdefinitionperitem a, stockreservationpergrade b"
                    + " left outer join outofserviceproduct oosp on b.stockreservationpergrade_id=oosp.stockreservationpergrade_id,"
                    + "sizedefinition d,qualitygrade "
                    + "where a.sizedefinition_id = d.sizedefinition_id and "
                    + " a.stockdefinitionperitem_id = b.stockdefinitionperitem_id  and "
                    + " (oosp.sequencenumber is null or oosp.sequencenumber=( select max(oosp1.sequencenumber) from outofserviceproduct oosp1\n"
                    + "                                                                where oosp1.stockreservationpergrade_id=b.stockreservationpergrade_id)) \n"
                    + "   and " + "b.qualitygrade_id = qualitygrade.qualitygrade_id and ";

            // add IN subclause with the stockdefinitionperitem ids, at most 1000 per IN list
            Iterator it = stockDefinitionItems.iterator();
            // Item ids are split into IN lists of at most 1000, joined by "or" inside one pair of
            // brackets. For example, 2500 ids give three lists of 1000, 1000 and 500. The ids are
            // numbers taken from Long values, so they are written into the SQL text directly.
            StringBuffer sqlWhere = new StringBuffer("");
            StringBuffer sbSqlStatement = new StringBuffer(sqlStatement);
            int j = 0;
            while (it.hasNext()) {
                if (j == 0) {
                    sbSqlStatement.append(" ( ");
                } else {
                    sbSqlStatement.append(" or ");
                }
                j = 0;
                sqlWhere.setLength(0);
                sbSqlStatement.append(" a.stockdefinitionperitem_id in (");
                while (it.hasNext() && (j < 1000)) {
                    j++;
                    if (!sqlWhere.toString().equals("")) {
                        sqlWhere.append(",");
                    }
                    sqlWhere.append(((Long) it.next()).longValue());
                }
                sbSqlStatement.append(sqlWhere).append(")");
            }
            sqlStatement = sbSqlStatement.toString() + ")";

            // The union branch adds one zero row for each item that has no
            // stockreservationpergrade record. It uses the quality grade with priority 1, so sizes
            // without stock still show up, as the method comment asks. Its constants must line up
            // with the first branch column by column. For example, 999 sits in the max-quantity
            // positions, and a 0 stands in for the out-of-service id.
            sqlStatement = sqlStatement + " union all "
                    + " select "
                    + "       a.product_id, "
                    + "       d.sizedefinition_id, "
                    + "       d.code coded, "
                    + "       (select DESCRIPTION "
                    + "          from SIZEDEFINITION_DESC "
                    + "         where SIZEDEFINITION_DESC.SIZEDEFINITION_ID = d.sizedefinition_id "
                    + "           and LANGUAGE_ID = ?), "
                    + "       qualitygrade.qualitygrade_id, "
                    + "       qualitygrade.code, "
                    + "       'Y', "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       999, "
                    + "       999, "
                    + "       0, "
                    + "       a.stockdefinitionperitem_id, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       a.stockroom_id, "
                    + "       'N', "
                    + "       0, "
                    + "       0, "
                    + "       0, "
                    + "       qualitygrade.STOCKVALUATIONMETHOD, "
                    + "       a.productconsumptionranking, "
                    + " 0,\n"
                    + " null,\n"
                    + " 0,\n"
                    + " 0,\n"
                    + " null,\n"
                    + " 0 \n"
                    + (hasAdvancedPurchasing ? (", 0 SUMALLOCATIONS ") : "")
                    + "  from stockdefinitionperitem a, "
                    + "       sizedefinition d, "
                    + "       qualitygrade  "
                    + " where  ";

            // add IN subclause with the stockdefinitionperitem ids, at most 1000 per IN list
            it = stockDefinitionItems.iterator();
            // This is the same 1000-per-list split as above, applied to the union branch.
            sqlWhere = new StringBuffer("");
            StringBuffer sbSqlStatment = new StringBuffer(sqlStatement);
            j = 0;
            while (it.hasNext()) {
                if (j == 0) {
                    sbSqlStatment.append(" ( ");
                } else {
                    sbSqlStatment.append(" or ");
                }
                j = 0;
                sqlWhere = new StringBuffer("");
                sbSqlStatment.append(" a.stockdefinitionperitem_id in (");
                while (it.hasNext() && (j < 1000)) {
                    j++;
                    if (!sqlWhere.toString().equals("")) {
                        sqlWhere.append(",");
                    }
                    sqlWhere.append(((Long) it.next()).longValue());
                }
                sbSqlStatment.append(sqlWhere).append(")");
            }
            sqlStatement = sbSqlStatment.toString() + ")";

            // Grouping into totals below depends on this order: all rows with one size code, new
            // flag and defect flag must come one after another.
            sqlStatement = sqlStatement
                    + " and a.sizedefinition_id = d.sizedefinition_id "
                    + "       and a.stockdefinitionperitem_id not in (select srg.stockdefinitionperitem_id from stockreservationpergrade srg ) "
                    + "       and qualitygrade.priority = 1 "
                    + " order by coded,"
                    + "          newgarment,"
                    + "          defectitem, "
                    + "          qualitygrade_id ";

            // The first placeholder is the language id inside the size description subselect of
            // the first branch. The second is the LANGUAGE_ID in the union branch.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(2, this.getSession().getCurrentLanguage().getID());

            rs = stmt.executeQuery();
            // A size id of 0 means no group has been started yet, so the first row always opens a
            // new total.
            long prevSizeID = 0;
            long sizeID = 0;
            boolean prevNewItem = false;
            boolean newItem = false;
            long qtyInStock = 0;
            long qtyReserved = 0;
            long qtyEconomic = 0;
            long transitIn = 0;
            long transitOut = 0;
            long picked = 0;
            long blocked = 0;
            long truck = 0;
            long available = 0;
            long allocations = 0;

            boolean prevDefectItem = false;
            boolean defectItem = false;

            ProductSizePerStock pps;
            ProductSizePerStock ps1 = null;
            ArrayList al1 = new ArrayList();
            boolean existsOOS = false;
            while (rs.next()) {
                pps = new ProductSizePerStock();
                pps.setProductID(rs.getLong(1));
                pps.setSizeID(rs.getLong(2));
                pps.setSizeCode(rs.getString(3));
                pps.setSizeDescription(rs.getString(4));
                pps.setQualityGradeID(rs.getLong(5));
                pps.setGradeCode(rs.getString(6));
                // For the per-item row, in stock is the sum from stockquantity (column 18).
                // Reserved is the sum of the three reserved columns.
                pps.setNewGarment("Y".equals(rs.getString(7)));
                pps.setInStock(rs.getLong(18));
                pps.setReservedQty(rs.getLong(9) + rs.getLong(10) + rs.getLong(11));
                // Economic is in stock + ordered - reserved - ordered for direct issue. For
                // example, 50 + 10 + 5 - 8 - 2 - 1 = 54.
                pps.setEconomicQty(pps.getInStock() + rs.getLong(12) + rs.getLong(13)
                        - pps.getReservedQty() - rs.getLong(20) - rs.getLong(21));
                // The min and max limits are taken from the new or the used pair, depending on the
                // grade's new flag.
                if (pps.isNewGarment()) {
                    pps.setMinQty(rs.getLong(14));
                    pps.setMaxQty(rs.getLong(16));
                } else {
                    pps.setMinQty(rs.getLong(15));
                    pps.setMaxQty(rs.getLong(17));
                }
                pps.setStockDefinitionPerItemID(rs.getLong(19));
                pps.setBlocked(rs.getLong(22));
                pps.setTruck(rs.getLong(23));
                // Available is in stock - reserved - blocked - truck. For example, 50 - 8 - 3 - 4
                // = 35.
                pps.setAvailable(pps.getInStock() - pps.getReservedQty() - pps.getBlocked() - pps.getTruck());
                long stockroomID = rs.getLong(24);
                pps.setDefectItem("Y".equals(rs.getString(25)));
                pps.setTransitIn(rs.getLong(26));
                pps.setTransitOut(rs.getLong(27));
                pps.setPicked(rs.getLong(28));
                pps.setStockValMethod(rs.getInt(29));
                pps.setProductConsumptionRanking(rs.getInt(30));

                // wasNull tells whether the left join found an out-of-service record. Rows from
                // the union branch carry 0 instead of null, so they also take this path with id 0
                // and a null date.
                long oosSRG = rs.getLong(31);
                existsOOS = !rs.wasNull();
                if (existsOOS) {
                    pps.setOOSstockReservationPerGradeID(oosSRG);
                    pps.setOOSDate(rs.getDate(32));
                    pps.setOOSsequencenumber(rs.getInt(33));
                    pps.setOOSstatus(rs.getInt(34));
                    pps.setOOSremark(rs.getString(35));
                    pps.setOOSSystemUserID(rs.getLong(36));
                }

                // SUMALLOCATIONS is the only column after 36, and it exists only when the module
                // is present.
                int idx = 37;
                if (hasAdvancedPurchasing) {
                    pps.setAllocations(rs.getLong(idx++));
                    // The stockroom setting is looked up once per row. Allocations are subtracted
                    // from both economic and available only when the setting is 1.
                    int backOrdersInAvailabilityCalculation = getBackOrdersInAvailabilityCalculation(trans, stockroomID);
                    if (backOrdersInAvailabilityCalculation == 1) {
                        pps.setEconomicQty(pps.getEconomicQty() - pps.getAllocations());
                        pps.setAvailable(pps.getAvailable() - pps.getAllocations());
                    }
                }

                al.add(pps);
                sizeID = pps.getSizeID();
                newItem = pps.isNewGarment();
                defectItem = pps.isDefectItem();

                // A change in size, new flag or defect flag closes the current total. Grade rows
                // that share these keys are summed into one total.
                if ((prevSizeID != sizeID) || (prevNewItem != newItem) || (prevDefectItem != defectItem)) {
                    if (prevSizeID != 0) {
                        // The finished total is stored before ps1 is replaced. The last total is
                        // stored after the loop.
                        al1.add(ps1);
                    }
                    prevSizeID = sizeID;
                    prevNewItem = newItem;
                    prevDefectItem = defectItem;

                    ps1 = new ProductSizePerStock();
                    qtyInStock = 0;
                    qtyReserved = 0;
                    qtyEconomic = 0;
                    transitIn = 0;
                    transitOut = 0;
                    picked = 0;
                    blocked = 0;
                    truck = 0;
                    available = 0;
                    allocations = 0;
                }

                // Running sums are written on every row, so ps1 always holds the totals so far.
                // Fields that are not summed, such as min, max, item id, valuation method, ranking
                // and the out-of-service data, take the values of the last row in the group.
                ps1.setProductID(pps.getProductID());
                ps1.setSizeID(pps.getSizeID());
                ps1.setSizeCode(pps.getSizeCode());
                ps1.setSizeDescription(pps.getSizeDescription());
                ps1.setNewGarment(newItem);
                ps1.setDefectItem(defectItem);
                qtyInStock += pps.getInStock();
                qtyReserved += pps.getReservedQty();
                qtyEconomic += pps.getEconomicQty();
                transitIn += pps.getTransitIn();
                transitOut += pps.getTransitOut();
                picked += pps.getPicked();
                blocked += pps.getBlocked();
                truck += pps.getTruck();
                available += pps.getAvailable();
                allocations += pps.getAllocations();
                ps1.setStockDefinitionPerItemID(pps.getStockDefinitionPerItemID());
                ps1.setInStock(qtyInStock);
                ps1.setReservedQty(qtyReserved);
                ps1.setEconomicQty(qtyEconomic);
                ps1.setMinQty(pps.getMinQty());
                ps1.setMaxQty(pps.getMaxQty());
                ps1.setTransitIn(transitIn);
                ps1.setTransitOut(transitOut);
                ps1.setPicked(picked);
                ps1.setStockValMethod(pps.getStockValMethod());
                ps1.setBlocked(blocked);
                ps1.setTruck(truck);
                ps1.setAvailable(available);
                ps1.setProductConsumptionRanking(pps.getProductConsumptionRanking());

                ps1.setOOSstockReservationPerGradeID(pps.getOOSstockReservationPerGradeID());
                ps1.setOOSDate(pps.getOOSDate());
                ps1.setOOSsequencenumber(pps.getOOSsequencenumber());
                ps1.setOOSstatus(pps.getOOSstatus());
                ps1.setOOSremark(pps.getOOSremark());
                ps1.setOOSSystemUserID(pps.getOOSSystemUserID());

                ps1.setAllocations(allocations);
            }

            // ps1 is null only when the query returned no rows. In that case the totals list stays
            // empty.
            if (ps1 != null) {
                al1.add(ps1);
            }

            // Index 0 holds the per-grade rows and index 1 holds the totals per size, new/used and
            // defect.
            result.add(0, al);
            result.add(1, al1);
        } catch (Exception e) {
            // On any error, the result returned holds only the lists already added. It may be
            // empty, so callers cannot assume both lists are there.
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

	
	public ArrayList getAllSizesPerStockRoomPerNewUsed(Transaction trans, ArrayList stockDefinitionItems) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		this.getSession().getCurrentLanguage().getID();
		try {
			String sqlStatement = 
					"select a.product_id,d.sizedefinition_id, d.code," +
					PersistenceDelegate.getCFsDescriptionSubSelect("d.sizedefinition_id", "SIZEDEFINITION") + ", "+
					"qualitygrade.newgarment," +
					"b.qtynonunique,b.qtynonuniquereserved, b.qtyuniquereserved, b.qtyuniquewiithmodifreserved, "+ // positions 7, 8 and 9 are used in the final calculation
					"b.qtyuniqueordered,b.qtynonuniqueordered, "+ // positions 10 and 11 are used in the final calculation
					"a.minqtynew,a.minqtyused, a.maxqtynew,a.maxqtyused, "+
					"(select sum(qtyunique+qtyuniquewithmodifications+qtynonunique) from " +
					"stockquantity where stockquantity.stockreservationpergrade_id = b.stockreservationpergrade_id),a.stockdefinitionperitem_id, " +
					"b.qtyuniqueordereddirectissue ,b.qtynonuniqueordereddirectissue " + // positions 18 and 19
					"  ,qualitygrade.stockvaluationmethod " +
					", (select sum(c.qtyunique+c.qtyuniquewithmodifications+c.qtynonunique) from " +  
					"stockquantity c, stockroomlocation sl, stockreservationpergrade srg1 " + 
					"where srg1.stockreservationpergrade_id = c.stockreservationpergrade_id " + 
					"and b.stockreservationpergrade_id = srg1.stockreservationpergrade_id " + 
					"and c.stockroomlocation_id = sl.stockroomlocation_id " + 
					"and sl.locationtype_id =  "+ 11 + " " +
					"and srg1.qualitygrade_id = qualitygrade.qualitygrade_id), " +
					"(select sum(c.qtyunique+c.qtyuniquewithmodifications+c.qtynonunique) from " +  
					"stockquantity c, stockroomlocation sl, stockreservationpergrade srg1 " + 
					"where srg1.stockreservationpergrade_id = c.stockreservationpergrade_id " + 
					"and b.stockreservationpergrade_id = srg1.stockreservationpergrade_id " + 
					"and c.stockroomlocation_id = sl.stockroomlocation_id " + 
					"and sl.locationtype_id =  "+ 8 + " " +
					"and srg1.qualitygrade_id = qualitygrade.qualitygrade_id) , "+ // positions 20, 21 and 22 are used in the final calculation
					"a.stockroom_id,qualitygrade.qualitygrade_id "
			;
			sqlStatement +=
					
			",qualitygrade.defectitem "+ // position 25 and will be used in the final calculation
					
			"," +
			"  (SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) " +
			"       FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH " +
			"       WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID  " +						
			"             AND STL.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID  " +
			"             AND STL.PRODUCT_LINK_ID = A.PRODUCT_ID  " +
			"             AND STH.TARGETSTOCKROOM_ID = A.STOCKROOM_ID" +
			"             AND STL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID " +
			"             AND STL.CUSTOMEROWNED = A.CUSTOMEROWNED " +
			"             AND ((nvl(A.CUSTOMER_ID, 0) = 0 AND nvl(STL.CUSTOMER_LINK_ID, 0) = 0) OR( STL.CUSTOMER_LINK_ID = A.CUSTOMER_ID))) SUMTRANSIN, " + // 26
			"  (SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) " +
			"      FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH  " +
			"      WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID " +
			"            AND STL.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID " + 
			"           AND STL.PRODUCT_LINK_ID = A.PRODUCT_ID  " +
			"           AND STH.SOURCESTOCKROOM_ID =A.STOCKROOM_ID" +
			"             AND STL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID " +
			"             AND STL.CUSTOMEROWNED = A.CUSTOMEROWNED " +
			"             AND ((nvl(A.CUSTOMER_ID, 0) = 0 AND nvl(STL.CUSTOMER_LINK_ID, 0) = 0) OR( STL.CUSTOMER_LINK_ID = A.CUSTOMER_ID))) SUMTRANSOUT, " + // 27
			"  (SELECT SUM(PLL.QTYPICKED - (SELECT SUM(PLO.QTYPICKED + PLO.QTYCANCELLED) FROM PICKLISTLINEORIGIN PLO WHERE PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID)) " +
			"      FROM PICKLISTLINE PLL " +
			"      WHERE PLL.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID) SUMPICK, " + // 28
			"   a.productconsumptionranking "+ // 29
			" from stockdefinitionperitem a, stockreservationpergrade b," +
			" sizedefinition d,qualitygrade " +  
			" where a.sizedefinition_id = d.sizedefinition_id and " +
			" a.stockdefinitionperitem_id = b.stockdefinitionperitem_id and " +
			" b.qualitygrade_id = qualitygrade.qualitygrade_id and " +
			" a.stockdefinitionperitem_id in ("
			;
			
			Iterator it = stockDefinitionItems.iterator();
			StringBuffer sqlWhere = new StringBuffer("");
			while (it.hasNext()) {
					if (!sqlWhere.toString().equals("")) {
						sqlWhere.append(",");					
					}
					// Each element of stockDefinitionItems must be a Long; its value is written
					// straight into the IN list, comma separated.
					sqlWhere.append(((Long)it.next()).longValue());
			}	
			sqlStatement += sqlWhere.toString() + ")";			
			// Rows must arrive with each size, new/used flag and defect flag kept together,
			// because the loop below groups consecutive rows and starts a new ProductSizePerStock
			// whenever one of those three values changes.
			sqlStatement += " order by d.code, qualitygrade.newgarment, qualitygrade.defectitem";
			stmt = con.prepareStatement(sqlStatement);
			// The only bind placeholder in the statement is the language ID, so it must come from
			// the description sub-select built by getCFsDescriptionSubSelect; adding another "?"
			// before it would shift this index.
			stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			long prevSizeID = 0;
			long sizeID = 0;
			String prevGarment = "";
			String garment = "";		
			ProductSizePerStock pps = null;
			long qtyInStock = 0;
			long qtyReserved = 0;
			long qtyEconomic = 0;
			long minQty = 0;
			long maxQty = 0;
			long transitIn = 0;
			long transitOut = 0;
			long picked = 0;
			String prevDefectItem = "";
			String defectItem = "";
			while(rs.next()) {				
				sizeID = rs.getLong(2);
				garment = rs.getString(5);
				defectItem = rs.getString(25);
				// A change in size ID, new-garment flag or defect flag closes the current group;
				// rows sharing all three are summed into one object.
				if (prevSizeID != sizeID || !prevGarment.equals(garment) || !prevDefectItem.equals(defectItem)) {
				    // prevSizeID is still 0 only on the first row, when there is no group to store
				    // yet and pps is still null.
				    if (prevSizeID != 0) {				    									
						pps.setInStock(qtyInStock);
						pps.setReservedQty(qtyReserved);
						pps.setEconomicQty(qtyEconomic);
						pps.setMinQty(minQty);
						pps.setMaxQty(maxQty);
						pps.setTransitIn(transitIn);
						pps.setTransitOut(transitOut);
						pps.setPicked(picked);
						al.add(pps);									
					}					
					prevSizeID = sizeID;
					prevGarment = garment;
					prevDefectItem = defectItem;
					pps = new ProductSizePerStock();					
					qtyInStock = 0;
					qtyReserved = 0;
					qtyEconomic = 0;
					minQty = 0;
					maxQty = 0;
					transitIn = 0;
					transitOut = 0;
					picked = 0;
				}
				pps.setProductID(rs.getLong(1));
				pps.setSizeID(sizeID);
				pps.setSizeCode(rs.getString(3));
				pps.setSizeDescription(rs.getString(4));
				pps.setNewGarment(garment.equals("Y"));
				pps.setDefectItem(defectItem.equals("Y"));
				// Column 16 is the sum of unique, unique-with-modifications and non-unique
				// quantities over all stockquantity rows of this reservation line.
				qtyInStock += rs.getLong(16);						
				qtyReserved += (rs.getLong(7) + rs.getLong(8) + rs.getLong(9));
				// Economic quantity is stock plus ordered minus reserved minus ordered for direct
				// issue, e.g. stock 10, ordered 3 and 2, reserved 1, 0 and 1, direct issue 0 and 1
				// gives 10+3+2-1-0-1-0-1 = 12.
				qtyEconomic += (rs.getLong(16) +rs.getLong(10) + rs.getLong(11) - rs.getLong(7) - rs.getLong(8) - rs.getLong(9) - rs.getLong(18) - rs.getLong(19));
				// the calculation of the transit is made at the stockroom level
				transitIn += rs.getLong(26);
				transitOut += rs.getLong(27);
				picked += rs.getLong(28);
				
				// New garments take the "new" min/max columns (12 and 14) and used non-defect
				// garments the "used" ones (13 and 15); defect items keep min and max at 0.
				if (pps.isNewGarment()) {				
					minQty = rs.getLong(12);
					maxQty = rs.getLong(14);				
				} else if (!pps.isDefectItem()) {					
					minQty = rs.getLong(13);
					maxQty = rs.getLong(15);					
				}
				pps.setStockDefinitionPerItemID(rs.getLong(17));
				pps.setStockValMethod(rs.getInt(20));
				// Column 21 sums stock in locations of type 11 and column 22 in locations of type
				// 8, both limited to this reservation line and quality grade.
				pps.setBlocked(rs.getLong(21));
				pps.setTruck(rs.getLong(22));
				pps.setAvailable(pps.getInStock() - pps.getReservedQty() - pps.getBlocked());
				// this is the productconsumptionranking
				pps.setProductConsumptionRanking(rs.getInt(29));
			}
			// The last group is never closed by a key change inside the loop, so it is stored
			// here; with no rows pps stays null and the list is returned empty.
			if (pps != null) {										
				pps.setInStock(qtyInStock);
				pps.setReservedQty(qtyReserved);
				pps.setEconomicQty(qtyEconomic);
				pps.setMinQty(minQty);
				pps.setMaxQty(maxQty);
				pps.setTransitIn(transitIn);
				pps.setTransitOut(transitOut);
				pps.setPicked(picked);
				al.add(pps);
			}		
		} catch (Exception e) {
			// Any failure is passed to the handler and whatever groups were already collected are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return al;
	}

	
	@Override
	public long getActualStock(Transaction trans, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean storeNonUniquePerLocation, boolean onlyNotUnique) throws ServerArchipelException {			
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		long actualStock = 0;
		long nonUniqueStock = 0;
		try {	
			// Returns the unique quantities (column 1) and non-unique quantities (column 2) held
			// in the locations of this stockroom for the product, size and grade.
			String sqlStatement = "SELECT sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS) , sum(SQ.QTYNONUNIQUE) FROM STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI, " +
				"STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ " +
				"WHERE SRL.STOCKROOM_ID = ? AND " +
				"SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID " +
				"AND        SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND " +
				"SRPG.QUALITYGRADE_ID = ? AND     SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND " + 
				" SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND " +
				"    SDPI.PRODUCT_ID = ? AND SDPI.SIZEDEFINITION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, qualityGradeID);
			stmt.setLong(3, productID);
			stmt.setLong(4, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				actualStock = rs.getLong(1);
				nonUniqueStock = rs.getLong(2);
			}
			// nettoyage ancien resultset
			sqlStatement = "SELECT  sum(SRPG.QTYNONUNIQUE) FROM STOCKDEFINITIONPERITEM SDPI, " +
				"STOCKRESERVATIONPERGRADE SRPG WHERE SDPI.STOCKROOM_ID = ? AND " +								
				"SRPG.QUALITYGRADE_ID = ? AND     SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND " + 
				"    SDPI.PRODUCT_ID = ? AND SDPI.SIZEDEFINITION_ID = ?";	
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, qualityGradeID);
			stmt.setLong(3, productID);
			stmt.setLong(4, sizeDefinitionID);
			rs = stmt.executeQuery();
			// If this query returns no row, actualStock remains the unique location total from the
			// first query.
			if (rs.next()) {
				// When non-unique stock is stored per location, the location total from the first
				// query is used; otherwise the reservation-line total from this query is used.
				// onlyNotUnique returns just the non-unique part, else it is added to the unique
				// stock.
				if (storeNonUniquePerLocation) {
					actualStock = (onlyNotUnique) ? nonUniqueStock : actualStock + nonUniqueStock;
				} else {
					actualStock = (onlyNotUnique) ? rs.getLong(1) : actualStock + rs.getLong(1);
				}
			}		
			return actualStock;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}

	public int getHighestPriority(Transaction trans, long businessUnitID) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			// max() always yields one row; with no stockroom for the business unit it is null,
			// getInt returns 0 and the method returns 1.
			String sqlStatement = "SELECT max(priority) FROM STOCKROOMSSERVICINGBU WHERE BUSINESSUNIT_ID = ? ";						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			if (!rs.next()) {				
				return 1;				
			} else {
				// The result is the next free priority, one above the highest stored.
				return rs.getInt(1) + 1;
			}							
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 1;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}

	@Override
	public long getMinCustomerLinkID(Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			// On an empty table min() still yields one null row, so getLong returns 0; -1 comes
			// only from a missing row or an error.
			String sqlStatement = "select min(customer_id) from customer_link";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (!rs.next()) {				
				return -1;				
			} else {
				return rs.getLong(1);
			}							
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}

	@Override
	public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(Transaction trans, long businessUnitID) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoom sr = null;		
		try {
			String sqlStatement = "select ssbu.stockroom_id \n" +
"from stockroomsservicingbu ssbu \n" +
"where ssbu.businessunit_id = ? \n" +
"order by ssbu.priority asc "
;						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			// Returns null when no stockroom serves the business unit.
			if (rs.next()) {
				// the first record has the highest priority
				sr = new StockRoom(rs.getLong(1));
				this.loadInfo(trans, sr);
			} 			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			sr = null;
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return sr;	
	}

	@Override
	public ArrayList getAllStockRoomsServiceOneBUForCombo(Transaction trans, BusinessUnit bu) throws ServerArchipelException {
		Connection con = trans.getConnection();			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = "select s.stockroom_id, s.code, s.name, " +
					"(select count(businessunit_id) from stockroomsservicingbu sb " +
					"where sb.stockroom_id = s.stockroom_id) serv_all, " +
					"(select count(businessunit_id) from stockroomsservicingbu sb " +
					"where sb.stockroom_id = s.stockroom_id and sb.businessunit_id = ?) serv_bu," +
					
			"s.usegradecategorydefect " +
					
					"from stockroom s ";						
			stmt = con.prepareStatement(sqlStatement);
			// Without a business unit, -1 is bound so serv_bu counts no rows and only serv_all is
			// looked at.
			long businessUnitID = -1;
			if (bu != null) {
				businessUnitID = bu.getID();
			}
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StockRoom sr = new StockRoom(rs.getLong(1),rs.getString(2),rs.getString(3));
				int serv_all = rs.getInt(4);
				int serv_bu = rs.getInt(5);
				
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(6)));
				
				// With no business unit, only stockrooms serving at most one business unit are
				// listed.
				if (bu == null) {					
					if (serv_all <= 1) {
						stockrooms.add(sr);
					} else {
						// on n ajoute pas les stockrooms qui servent plusieurs bu												
					}
				} else {
					// With a business unit, a stockroom is listed only if it serves exactly that
					// one business unit.
					if (serv_all <= 1 && serv_bu == 1) {
						stockrooms.add(sr);
					} else {
						// on n ajoute pas les stockrooms qui servent plusieurs bu 
						// ou s ils servent une bu cette bu est differente de la recue ici					
					}
				}
			} 
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On error the caller gets null rather than an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}

	
	/**
	 * Columns are read by position, so the optional priority column and the optional work-order
	 * columns shift every later index. The SELECT order and the read order must change together.
	 */
	public ArrayList getAllStockRoomsServicedByBUForCombo(Transaction trans, BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = " select distinct st.stockroom_id, st.code, st.name,st.usegradecategorydefect ";
			// Priority is selected only when a BU is given. Without one, the join to
			// stockroomsservicingbu can return the same stockroom once per servicing BU with a
			// different priority, and DISTINCT does not merge those rows.
			if (bu != null) {
				sqlStatement += ", sbu.priority ";
			}
			sqlStatement += " ,st.registerpickingfromstock, "
					+ " st.registerpickingforworkorder, "
					+ " st.registerpickingforgeneralpool, "
					+ " st.registerpickingforcustomerpool, "
					+ " st.registerpickingforsalesnote, "
					+ " st.registerpickingforstockdeliver,"
					+ " st.backordersinavailablecalc, "
					+ " st.registerpickingformounting,"
					+ " st.legalentity_id, st.deliveryaddress_id "
					+ (fromWorkOrder?", bu.businessunit_id , bu.code, pl.code":"");
					
			sqlStatement += " from stockroom st, stockroomsservicingbu sbu "+(fromWorkOrder?", businessunit bu, plant pl":"")+" where st.stockroom_id = sbu.stockroom_id  ";
			if (bu != null) {
				sqlStatement += "       and sbu.businessunit_id = ? ";
			}
			if (serviceEmblems) {
				sqlStatement += " and st.serviceemblem = 'Y' ";
			}		
			// These join conditions tie the extra businessunit and plant tables, added to FROM
			// when fromWorkOrder is set, to the stockroom's managing BU.
			if (fromWorkOrder) {
				sqlStatement += " and st.managedbybu_id = bu.businessunit_id "+
				"and bu.plant_id = pl.plant_id";
			}
			stmt = con.prepareStatement(sqlStatement);
			if (bu != null) {
				stmt.setLong(1, bu.getID());
			}
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				int idx = 1;
				sr = new StockRoom(rs.getLong(idx++));
				sr.setCode(rs.getString(idx++));
				sr.setName(rs.getString(idx++));
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(idx++)));
				if (bu != null) {
					sr.setPriorityPerBu(rs.getInt(idx++));
				}
				// These flag columns are compared with equals on the column value itself, so a
				// NULL value throws. The exception is then passed to the handler and null is
				// returned.
				sr.setRegisterPickingFromStock(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForWorkorder(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForGeneralPool(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForCustomerPool(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForSalesNote(rs.getString(idx++).equals("Y"));
				sr.setRegisterPickingForStockDeliver(rs.getString(idx++).equals("Y"));
				sr.setBackOrdersInAvailableCalc(rs.getInt(idx++));
				sr.setRegisterPickingForMounting(rs.getString(idx++).equals("Y"));
				// A legal entity id of 0, which is also what getLong returns for SQL NULL, means
				// the stockroom has no legal entity.
				long id = rs.getLong(idx++);
				if (id > 0) {
					LegalEntity le = new LegalEntity(id);
					pdLegalEntity.load(trans, le);
					sr.setLegalEntity(le);
				} else {
					sr.setLegalEntity(null);
				}
				// The delivery address is always built and loaded, even when its id is 0.
				Address deliveryAddress = new Address(rs.getLong(idx++));
				pdAddress.loadInfo(trans, deliveryAddress);
				sr.setDeliveryAddress(deliveryAddress);
				if (fromWorkOrder) {
					BusinessUnit buLocal = new BusinessUnit(rs.getLong(idx++));
					buLocal.setCode(rs.getString(idx++));
					Plant pl = new Plant();
					pl.setCode(rs.getString(idx++));
					buLocal.setPlant(pl);
					sr.setManagedByBU(buLocal);
				}
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	/**
	 * Rows are ordered by priority descending and only the first row is read. The result is the
	 * highest-priority matching stockroom, or null when there are none.
	 */
	public StockRoom getStockRoomWithHigherPriorityForWOL(Transaction trans, long buID, long workOrderLineID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select distinct st.stockroom_id, st.code, st.name, sbu.priority,st.usegradecategorydefect \n"+ 
					"   from stockroom st, stockroomsservicingbu sbu, workorderlinereservation wolr,\n" + 
					"   stockreservationpergrade srpg, stockdefinitionperitem sdpi  \n" + 
					"   where st.stockroom_id = sbu.stockroom_id  and \n" + 
					"         sbu.businessunit_id = ? and wolr.workorderline_id = ? and\n" + 
					"         wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and\n" + 
					"         srpg.stockdefinitionperitem_id = sdpi.stockdefinitionperitem_id and\n" + 
					"         wolr.stocktype = ? and\n" + 
					"         sdpi.stockroom_id = st.stockroom_id \n" + 
					"    order by sbu.priority desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, workOrderLineID);
			// Only reservations with stock type 1 are considered.
			stmt.setInt(3, 1);
			rs = stmt.executeQuery();
			StockRoom sr = null;
			if (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));			
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(5)));
			}
			return sr;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	public ArrayList getAllStockRoomsServicedByUserGroupForCombo(Transaction trans, long userID) throws ServerArchipelException{
		
		return getAllStockRoomsServicedByUserGroupForCombo(trans, userID, null);
	}

	/**
	 * Without a BU, this returns the stockrooms managed by any BU in the user's group. With a BU,
	 * it further keeps only those that also service that BU.
	 */
	public ArrayList getAllStockRoomsServicedByUserGroupForCombo(Transaction trans, long userID, BusinessUnit bu) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement;
			if (bu == null) {
				sqlStatement = " select distinct st.stockroom_id, st.code, st.name, st.managedbybu_id,st.usegradecategorydefect ";
				sqlStatement += " from stockroom st "+
						"  where st.managedbybu_id in "+
						" (select b.businessunit_id from businessunitsperusergroup b,  usergroup u, systemuser s where b.usergroup_id = s.usergroup_id " +
						" and  s.usergroup_id = u.usergroup_id  and s.systemuser_id = ?) ";

			} else {
				sqlStatement = " select distinct st.stockroom_id, st.code, st.name, st.managedbybu_id,st.usegradecategorydefect ";
				sqlStatement += " from stockroom st "+
						" , stockroomsservicingbu sbu "+
						" where st.stockroom_id = sbu.stockroom_id and "+
						"  sbu.businessunit_id = ? " +
						" and  st.managedbybu_id in "+
						" (select b.businessunit_id from businessunitsperusergroup b,  usergroup u, systemuser s where b.usergroup_id = s.usergroup_id " +
						" and  s.usergroup_id = u.usergroup_id  and s.systemuser_id = ?) ";
			}
			stmt = con.prepareStatement(sqlStatement);
			// The bind order follows the two SQL variants: the user alone, or the BU first and
			// then the user.
			if (bu == null) {
				stmt.setLong(1, userID);
			} else {
				stmt.setLong(1, bu.getID());
				stmt.setLong(2, userID);
			}
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));
				sr.setManagedByBU(new BusinessUnit(rs.getLong(4)));
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(5)));
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	public ArrayList getAllStockRoomsLinkedToPlantAndUserForCombo(Transaction trans, String fromPlantCode, String toPlantCode, long userID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = " select distinct st.stockroom_id,\n" + 
					"                st.code,\n" + 
					"                st.name,\n" + 
					"                st.managedbybu_id,\n" + 
					"                st.usegradecategorydefect\n" + 
					"  from stockroomsservicingbu s, stockroom st\n" + 
					" where s.stockroom_id = st.stockroom_id\n" + 
					"   and s.businessunit_id in\n" + 
					"       (select b.businessunit_id\n" + 
					"          from businessunitsperusergroup b,\n" + 
					"               businessunit              bu,\n" + 
					"               usergroup                 u,\n" + 
					"               systemuser                s\n" + 
					"         where b.usergroup_id = s.usergroup_id\n" + 
					"           and s.usergroup_id = u.usergroup_id\n" + 
					"           and bu.businessunit_id = b.businessunit_id\n" + 
					"           and bu.plant_id in (select pl.plant_id from plant pl where pl.code between ? and ? )\n" + 
					"           and s.systemuser_id = ?) " ;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, fromPlantCode);
			stmt.setString(idx++, toPlantCode);
			stmt.setLong(idx++, userID);
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));
				sr.setManagedByBU(new BusinessUnit(rs.getLong(4)));
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(5)));
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	public ArrayList getAllStockRoomsLinkedToPlant(Transaction trans, Plant plant, int typeOfMerchandise) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = " select distinct st.stockroom_id, st.code, st.name\n" + 
					"  from stockroom st, stockroomsservicingbu sbu\n" + 
					" where st.stockroom_id = sbu.stockroom_id\n";
			// A null plant drops the plant filter, and then stockrooms serving any BU are
			// returned.
			if(plant!=null){
			sqlStatement += "and sbu.businessunit_id in\n" + 
					"       (select bu.businessunit_id\n" + 
					"          from businessunit bu, plant p\n" + 
					"         where p.plant_id = bu.plant_id\n" + 
					"           and p.plant_id = ?) ";
			}
			// Types 3 and 5 apply the same filter. Any other value adds no merchandise filter.
			switch(typeOfMerchandise){
			case 1:
				sqlStatement=sqlStatement.concat("and st.servicenongarment = \'Y\'");
				break;
			case 2:
				sqlStatement=sqlStatement.concat("and st.servicegarment = \'Y\'");
				break;
			case 3:
				sqlStatement=sqlStatement.concat("and (st.servicenongarment = \'Y\' or st.servicegarment = \'Y\')");
				break;
			case 4:
				sqlStatement=sqlStatement.concat("and st.serviceemblem = \'Y\'");
				break;
			case 5:
				sqlStatement=sqlStatement.concat("and (st.servicenongarment = \'Y\' or st.servicegarment = \'Y\')");
				break;
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (plant != null) {
				stmt.setLong(1, plant.getID());	
			}
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	public ArrayList getAllStockRoomsServicedByUserGroupAndStockroomForCombo(Transaction trans, long userID, long stockRoomID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList stockrooms = new ArrayList();
			String sqlStatement = "select distinct st.stockroom_id, st.code, st.name,st.usegradecategorydefect \n"+
				" from stockroom st \n"+
				" where st.managedbybu_id in \n"+
				"           (select distinct sbu.businessunit_id from stockroomsservicingbu sbu where sbu.stockroom_id = ?) \n"+
				"    and st.managedbybu_id in \n"+
				"       (select b.businessunit_id from businessunitsperusergroup b, usergroup u, systemuser s \n"+
				"        where b.usergroup_id = s.usergroup_id and s.usergroup_id = u.usergroup_id and s.systemuser_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, userID);
			rs = stmt.executeQuery();
			StockRoom sr = null;
			while (rs.next()) {
				sr = new StockRoom(rs.getLong(1));
				sr.setCode(rs.getString(2));
				sr.setName(rs.getString(3));
				sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(4)));
				stockrooms.add(sr);
			}
			return stockrooms;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);				
		}
	}

	
	public long getActualStockPerStandardLocation(Transaction trans, long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		Object cacheKey = null;
		try {
		   // Key joins all four inputs with '#' separators, so for example location 12, product 0,
		   // not owned, customer 7 gives "#12#0#false#7". A value cached for one combination is
		   // never served for another.
		   cacheKey = "#"+stockRoomLocationID+"#"+productID+"#"+customerOwned+"#"+customerID;
				// A failure while reading the cache is only logged. The method then falls through
				// to the database query instead of failing.
				if (trans.isCaching() && trans.getCacheManager().getCache(4).isCached(cacheKey)) {
					Long actualStockFromCache = (Long)trans.getCacheManager().getCache(4).get(cacheKey);
					return ABSUtil.toLong(actualStockFromCache,0L);
				}
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}
		PreparedStatement stmt =  null;
		ResultSet rs = null;
		ArrayList stockItems = new ArrayList();
		long actualStock = 0;
		boolean storeNonUnique = false;
		
		try {
			storeNonUnique = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
			// The setting decides where the non-unique quantity is summed from. When it is off,
			// b.qtynonunique is used, and that value is repeated once per matching stockquantity
			// row.
			String extraColumn = !storeNonUnique? "b.qtynonunique":"c.qtynonunique";
			String sqlStatement = "select sum(c.qtyunique + c.qtyuniquewithmodifications + "+extraColumn+") "+
							"from stockdefinitionperitem a, stockreservationpergrade b, stockquantity c, stockroomlocation d "+
							"where a.stockroom_id = d.stockroom_id "+
							"and d.stockroomlocation_id = ? ";
		// A productID of zero or less drops the product filter, so the sum covers every product at
		// the location.
		if (productID > 0) {
			sqlStatement = sqlStatement + "and a.product_id = ? ";
		}
		sqlStatement = sqlStatement + "and a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "+
							"and b.stockreservationpergrade_id = c.stockreservationpergrade_id "+
							"and c.stockroomlocation_id = d.stockroomlocation_id";
		// The customerOwned flag only takes effect when customerID is positive. Without a
		// customer, owned and non-owned stock are summed together.
		if (customerID > 0) {
			sqlStatement = sqlStatement + " and a.customer_id = ? ";
			if (customerOwned) {
				sqlStatement = sqlStatement + " and a.customerowned = \'Y\' ";
			} else {
				sqlStatement = sqlStatement + " and a.customerowned = \'N\' ";
			}
		}
			// Parameters are bound in the same order the optional clauses were appended: location,
			// then product if positive, then customer if positive.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, stockRoomLocationID);
			if (productID > 0) {
				stmt.setLong(i++, productID);
			}
			if (customerID > 0) {
				stmt.setLong(i++, customerID);
			}
			rs = stmt.executeQuery();
			// SUM over no rows yields SQL NULL, and getLong turns that into 0. So an empty
			// location reports 0 stock.
			if (rs.next()) {
				actualStock = rs.getLong(1);
			}
		} catch (Exception e) {
			// On a query failure the handler is called but no exception is rethrown here. The 0 or
			// partial value is then cached and returned below.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The result is cached even after a failed query. A later call in the same caching
		// transaction returns that value without querying again.
		try{
			if (trans.isCaching()) {
				trans.getCacheManager().getCache(4).addToCache(cacheKey, Long.valueOf(actualStock));
			}
		}catch(Exception ex){
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}
		return actualStock;
	}

	// Returns "" for laundry-owned or mixed stock, "N"/"Y" followed by the customer id for
	// customer-related/customer-owned stock, and "E" otherwise.
	public String getStockType(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt =  null;
		ResultSet rs = null;
		ArrayList stockItems = new ArrayList();
		String sqlStatement="";
		try {  
			boolean laundryowned = false;
			boolean customerrelated = false;
			boolean customerowned = false;
			boolean general = false;
			sqlStatement="select a.stockroom_id from stockdefinitionperitem a, stockreservationpergrade b, stockquantity c, stockroomlocation d "+
			"where a.stockroom_id = d.stockroom_id "+	
			 "and d.stockroomlocation_id = ? "+
			 "and a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "+
			 "and b.stockreservationpergrade_id = c.stockreservationpergrade_id "+	
			 "and c.stockroomlocation_id = d.stockroomlocation_id "+
			 "and a.customerowned = \'N\' and nvl(a.customer_id, 0) = 0 ";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				laundryowned = true;
			} 
			rs.close();
			stmt.close();
			sqlStatement="select a.customer_id from stockdefinitionperitem a, stockreservationpergrade b, stockquantity c, stockroomlocation d "+
			"where a.stockroom_id = d.stockroom_id "+	
			 "and d.stockroomlocation_id = ? "+
			 "and a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "+
			 "and b.stockreservationpergrade_id = c.stockreservationpergrade_id "+	
			 "and c.stockroomlocation_id = d.stockroomlocation_id "+
			 "and a.customerowned = \'N\' and a.customer_id is not null ";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			long customerID = 0;
			while (rs.next()) {
				customerrelated = true;
				// A second, different customer id among non-owned rows marks the location as
				// general. The loop stops early at that point.
				if (customerID > 0 && customerID != rs.getLong(1)) {
					general = true;
					break;
				}
				customerID = rs.getLong(1);
			}
			rs.close();
			stmt.close();
			sqlStatement="select a.customer_id from stockdefinitionperitem a, stockreservationpergrade b, stockquantity c, stockroomlocation d "+
			"where a.stockroom_id = d.stockroom_id "+	
			 "and d.stockroomlocation_id = ? "+
			 "and a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "+
			 "and b.stockreservationpergrade_id = c.stockreservationpergrade_id "+	
			 "and c.stockroomlocation_id = d.stockroomlocation_id "+
			 "and a.customerowned = \'Y\' and a.customer_id is not null ";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			long customerID2 = 0;
			while (rs.next()) {
				customerowned = true;
				// The same single-customer check is applied to the customer-owned rows.
				if (customerID2 > 0 && customerID2 != rs.getLong(1)) {
					general = true;
					break;
				}
				customerID2 = rs.getLong(1);
			}
			// Any two of the three ownership kinds at one location also make it general.
			general = (general || 
									(laundryowned && customerrelated) || 
									(laundryowned && customerowned) ||
									(customerrelated && customerowned));
									
			if (general) {
				return "";
			} 
			if (laundryowned) {
				return "";
			}
			if (customerrelated) {
				return "N"+String.valueOf(customerID);
			}
			if (customerowned) {
				return "Y"+String.valueOf(customerID2);
			}
			// "E" is returned when none of the three queries found a row, meaning the location
			// holds no stock definitions.
			return "E";
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception that the handler did not rethrow. That case reports the
		// same "E" as an empty location.
		return "E";
	}

    
    @Override
    public ArrayList getAllSuppliers( Transaction trans, long stockroomID ) throws ServerArchipelException 
    {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement = "select A.STOCKROOM_ID,A.SUPPLIER_ID,A.BUYERCODE,A.SYSTEMUSER_ID,A.TIMESTAMP, B.SUPPLIERNUMBER,B.NAME," +
                                                                                                                 "B.sendpurchaseorder,B.SUPPLIERTYPE, B.DATEACTIVE, B.DATEINACTIVE "+
                                  " from STOCKROOMSUPPLIER A,SUPPLIER B" +
                                  " where STOCKROOM_ID =  ?" +
                                  " AND A.SUPPLIER_ID = B.SUPPLIER_ID ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, stockroomID );
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are read.
            al = new ArrayList( rs.getFetchSize() );
            while( rs.next() )
            {
                StockRoomSupplier srs = new StockRoomSupplier();
                srs.setStockroom( new StockRoom(stockroomID) );
                srs.setSupplier( new Supplier( rs.getLong(2)) );
                srs.setBuyercode(  rs.getString(3));
                srs.setSystemUserID( rs.getLong(4) );
                srs.setTimestamp( rs.getTimestamp(5));
                srs.getSupplier().setSupplierNumber(rs.getInt(6));
                srs.getSupplier().setName(rs.getString(7));
                srs.getSupplier().setSendPurchaseOrder(rs.getInt(8));
                srs.getSupplier().setSupplierType(rs.getInt(9));
                srs.getSupplier().setDateactive(rs.getDate(10));
                srs.getSupplier().setDateinactive(rs.getDate(11));
                // wasNull refers to the last column read, DATEINACTIVE; when it is null the
                // supplier type is set to -1.
                if( rs.wasNull() )
                    srs.getSupplier().setSupplierType(-1);

                al.add( srs );
            }
        }catch( Exception e ){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close( rs, stmt );
        }
        // Stays null if the query fails before the list is created and the handler does not throw.
        return al;
    }

    
    public void insertUpdateSupplier( Transaction trans, PersistentObject po, long parentID, boolean insert ) throws ServerArchipelException
    {
        StockRoomSupplier srs = (StockRoomSupplier) po;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = trans.getConnection();
            long sysUserID = trans.getSysUserID();
            // Both statements bind the same first five values; only the update adds the key pair
            // at positions 6 and 7.
            stmt = conn.prepareStatement( (insert ? INSERT_SUPPL : UPDATE_SUPPL) );
            stmt.setLong(1, parentID);
            stmt.setLong(2, srs.getSupplier().getID());
            stmt.setString(3, srs.getBuyercode());
            // The user id comes from the transaction, not from the StockRoomSupplier.
            stmt.setLong(4, sysUserID);
            // The timestamp is always the server's current time, not the value held by the object.
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            if (insert == false)
            {
                stmt.setLong(6, parentID);
                stmt.setLong(7, srs.getSupplier().getID());
            }
            stmt.execute();
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close( stmt );
        }

    }

    
    @Override
    public void removeSupplier( Transaction trans, long stockRoomID, long supplierID ) throws ServerArchipelException 
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = trans.getConnection();
            stmt = conn.prepareStatement("delete from STOCKROOMSUPPLIER where STOCKROOM_ID=? and SUPPLIER_ID=? ");
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, supplierID);
            int rows = stmt.executeUpdate();
            // Deleting a missing link is reported as NO_DATA_FOUND through the handler rather than
            // ignored.
            if (rows == 0)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }catch( Exception ex ){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close( stmt );
        }

    }

    
    /**
     * Deletes, inserts or updates each supplier of the stock room according to its db flag.
     */
    protected void storeAllSuppliers(Transaction trans, PersistentObject po) throws ServerArchipelException
    {
        final StockRoom stockroom = (StockRoom) po;
        // A null supplier list means nothing to store.
        if ( stockroom.getAllSuppliers() != null)
        {
            for ( Iterator it = stockroom.getAllSuppliers().iterator(); it.hasNext(); )
            {
                StockRoomSupplier srs = (StockRoomSupplier) it.next();
                // Flags are checked independently; any flag other than 'D', 'I' or 'U' leaves the
                // supplier untouched. The stockroom's own id is used as the parent key, not the
                // one stored on each supplier.
                if (srs.getDbFlag() == 'D')
                    removeSupplier( trans, stockroom.getID(), srs.getSupplier().getID() );
                if (srs.getDbFlag() == 'I')
                    insertUpdateSupplier(  trans, srs, stockroom.getID(), true );
                if (srs.getDbFlag() == 'U')
                    insertUpdateSupplier(  trans, srs, stockroom.getID(), false );
             }
        }
    	}

		
	/**
	 *
	 * @param trans - the passed in Transaction
	 * @return       0 if the supplier can be removed from the stock room, otherwise the code of the first usage found
	 * @throws ServerArchipelException
	 */
	@Override
	public int canDeleteStockRoomSupplier ( Transaction trans, long stockRoomID, long supplierID )
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Open purchase orders are those whose status code is neither of the two bound codes.
			String sqlStatement = "select a.stockroom_id from purchaseorderheader a ,status s where a.stockroom_id = ? and a.supplier_id = ? and a.status_id = s.status_id and s.code <> ? and s.code <> ? ";
			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setString( 3, "40" );
			stmt.setString( 4, "50" );
			rs = stmt.executeQuery ();
			// Each check returns its own code at the first match, so the number tells the caller
			// which kind of usage blocks the removal; 0 is returned only after all eleven checks
			// find nothing.
			if ( rs.next() )
				return 1;
			// The previous result set and statement are closed before reuse, since the finally
			// block only closes the last ones held.
			rs.close();
			stmt.close();

			sqlStatement = "select a.customer_id from stockdefinitionperitem a where a.stockroom_id = ? and a.defaultsupplier_id = ? ";
			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 2;
			rs.close();
			stmt.close();

			// Checks 3 to 5 cover the preferred external supplier at definition levels 1, 2 and 3;
			// level 1 rules carry the stockroom directly, levels 2 and 3 reach it through a
			// stockroom product or stock definition.
			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR " +
										 "WHERE SCR.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDEXTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 1 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 3;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR, STOCKROOMPRODUCT SRP " +
										 "WHERE SCR.STOCKROOMPRODUCT_ID = SRP.STOCKROOMPRODUCT_ID  " +
											 " AND SRP.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDEXTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 2 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 4;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR, STOCKDEFINITIONPERITEM SDPI " +
										 "WHERE SCR.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID  " +
											 " AND SDPI.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDEXTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 3 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 5;
			rs.close();
			stmt.close();

			// Checks 6 to 8 repeat the three levels for the preferred internal supplier.
			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR " +
										 "WHERE SCR.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDINTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 1 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 6;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR, STOCKROOMPRODUCT SRP " +
										 "WHERE SCR.STOCKROOMPRODUCT_ID = SRP.STOCKROOMPRODUCT_ID  " +
											 " AND SRP.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDINTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 2 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 7;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR, STOCKDEFINITIONPERITEM SDPI " +
										 "WHERE SCR.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID  " +
											 " AND SDPI.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDINTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 3 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 8;
			rs.close();
			stmt.close();

			// Checks 9 to 11 repeat the three levels for the internal supply chain.
			sqlStatement = "SELECT 1 " +
										 " FROM INTERNALSUPPLYCHAIN ISC " +
										 "WHERE ISC.STOCKROOM_ID = ?  " +
											 " AND ISC.SUPPLIER_ID = ?  " +
											 " AND ISC.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 1 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 9;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM INTERNALSUPPLYCHAIN ISC, STOCKROOMPRODUCT SRP " +
										 "WHERE ISC.STOCKROOMPRODUCT_ID = SRP.STOCKROOMPRODUCT_ID  " +
											 " AND SRP.STOCKROOM_ID = ?  " +
											 " AND ISC.SUPPLIER_ID = ?  " +
											 " AND ISC.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 2 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 10;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM INTERNALSUPPLYCHAIN ISC, STOCKDEFINITIONPERITEM SDPI " +
										 "WHERE ISC.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID  " +
											 " AND SDPI.STOCKROOM_ID = ?  " +
											 " AND ISC.SUPPLIER_ID = ?  " +
											 " AND ISC.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 3 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 11;
			rs.close();
			stmt.close();
		}
		catch( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}

		return 0;
	}

	@Override
	public ArrayList getStockRoomSuppliersPerProduct( Transaction trans, long stockRoomID, long productID ) throws ServerArchipelException
	{
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			// Only the stockroom and product are filtered; supplier c is not joined to a or b in
			// the where clause.
			String sqlStatement = "select c.supplier_id,c.suppliernumber, c.name from stockroomsupplier a, supplierproduct b, supplier c where a.stockroom_id = ? and a.supplier_id = b.supplier_id and b.product_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, productID );
			rs = stmt.executeQuery();
			al = new ArrayList( rs.getFetchSize() );
			while( rs.next() )
			{
				Supplier supplier = new Supplier( rs.getLong( 1 ) );
				supplier.setSupplierNumber( rs.getInt( 2 ) );
				supplier.setName( rs.getString( 3 ) );
				al.add( supplier );
			}
		}
		catch( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}

		return al;
	}

	/**
	 * Get All Available Products, in a StockRoom/Customer, as product Per Stock
	 */
	public ArrayList getAllAvailableProducts( Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc ) throws ServerArchipelException
	{
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList al = new ArrayList();
		// The result is discarded; the language id is fetched again for each binding below.
		getSession().getCurrentLanguage().getID();
		boolean hasAdvancedPurchasing = false;

		// A failure here is passed to the handler; if it does not throw, the query is built as if
		// advanced purchasing were off.
		try
		{
			hasAdvancedPurchasing = AppServer.getInstance().hasModule ( "ADVANCEDPURCHASING" );
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}

		try
		{
			String sqlStatement = "select product.product_id, product.code," +
																									PersistenceDelegate.getCFsDescriptionSubSelect( "product.PRODUCT_ID", "PRODUCT" ) + ", " +
																								  "product.model,fabric.code, color.code," +
																									PersistenceDelegate.getCFsDescriptionSubSelect( "COLOR.COLOR_ID", "COLOR" ) + ", " +
																									PersistenceDelegate.getCFsDescriptionSubSelect( "FABRIC.FABRIC_ID", "FABRIC" );
			if ( !hasAdvancedPurchasing )
				sqlStatement += ", supplier.supplier_id, supplier.name ";
			sqlStatement += "from  product";
			if ( !hasAdvancedPurchasing )
				sqlStatement += " join supplier on product.supplier_id = supplier.supplier_id ";
			sqlStatement += " , fabric, color ";
			// The stockroom and ownership flag are bound before any customer parameters, so every
			// optional clause below must keep its placeholders in the same order as the binding
			// block.
			sqlStatement += " where product.recordpassivestock = 'Y' and product.fabric_id = fabric.fabric_id and product.color_id = color.color_id and not exists (select 1 from stockdefinitionperitem a where a.stockroom_id = ? and a.customerowned = ? and a.product_id = product.product_id ";
			// With a customer, the not-exists subquery is closed after a customer filter and the
			// product must also be on that customer's active product list for today; without one,
			// the subquery is closed bare.
			if ( customerRelatedID > 0 )
				sqlStatement = sqlStatement + " and a.customer_id = ? ) and exists (select 1 from productlistpercustomer b where b.customer_id = ? and b.product_id = product.product_id " +
                                              " and b.dateactive <= ? and b.dateinactive >= ? and b.customerrelated = 'Y') ";
			else
				sqlStatement = sqlStatement + ")";

			// The typeofmerchandise 4 filter is skipped only for a laundry-owned query without a
			// customer whose stock room has service emblems; every other path adds it.
			if ( customerRelatedID <= 0 )
			{
				if ( laundryOwned )
				{
					boolean serviceEmblems = ( isStockRoomServiceEmblems ( trans, stockroomID ) );

					/* add this filter only if the stock room has no service emblems */
					if ( !serviceEmblems )
						sqlStatement += " and product.typeofmerchandise <> 4";
				}
				else
					sqlStatement += " and product.typeofmerchandise <> 4";
			}
			else
				sqlStatement += " and product.typeofmerchandise <> 4";

			final String sqlWhere = getSQLWhere( sc );
			if( sqlWhere != null )
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );

			sqlStatement += " order by product.code";

			// Bind order: three language ids for the description subselects in the select list,
			// then stockroom, ownership flag, the four customer values if a customer is given,
			// then the selection criteria.
			stmt = con.prepareStatement( sqlStatement );
      int i = 1;
			stmt.setLong( i++, getSession().getCurrentLanguage().getID() );
			stmt.setLong( i++, getSession().getCurrentLanguage().getID() );
			stmt.setLong( i++, getSession().getCurrentLanguage().getID() );
      stmt.setLong( i++, stockroomID );
			// A laundry-owned query looks for definitions with customerowned 'N', otherwise 'Y'.
			stmt.setString( i++, (laundryOwned?"N":"Y") );
			if( customerRelatedID > 0 )
			{
				stmt.setLong( i++, customerRelatedID );
				stmt.setLong( i++, customerRelatedID );
				stmt.setDate( i++, new Date( System.currentTimeMillis() ) );
				stmt.setDate( i++, new Date( System.currentTimeMillis() ) );
			}
      // Criteria binding starts at the next free index, so it must stay last.
      if( sqlWhere != null )
				this.doBindVariables( i, stmt, sc );

			rs = stmt.executeQuery();

			// Rows are folded into one ProductPerStock per product id, which relies on rows of the
			// same product arriving next to each other under the order by product.code. A product
			// id of 0 counts as no previous product.
			long prevProductID = 0;
			long productID = 0;
			ProductPerStock pps = null;
			int idx = 0;
			while( rs.next() )
			{
				idx = 1;
				productID = rs.getLong(idx++);
				if ( prevProductID != productID )
				{
					// The finished previous product is added when a new id starts; the last one is
					// added after the loop.
					if ( prevProductID != 0 )
					{
						pps.setCustomerID( customerRelatedID );
						al.add( pps );
					}
					// New product
					pps = new ProductPerStock();
					pps.setAssignedProduct( false );
          prevProductID = productID;
				}
				pps.setProductID( productID );
				pps.setProductCode( rs.getString( idx++ ) );
				pps.setProductDescription( rs.getString( idx++ ) );
				pps.setModel( "Y".equals( rs.getString( idx++ ) ) );
				pps.setFabricCode( rs.getString( idx++ ) );
				pps.setColorCode( rs.getString( idx++ ) );
				pps.setColorDescription( rs.getString( idx++ ) );
				pps.setFabricDescription( rs.getString( idx++ ) );
				// Supplier columns exist only without advanced purchasing, so reading them must
				// follow the same flag as building the query.
				if ( !hasAdvancedPurchasing )
				{
					pps.setSupplier( new Supplier( rs.getLong( idx++ ) ) );
					pps.setSupplierName( rs.getString( idx++ ) );
				}
				else
				{
					pps.setSupplier( null );
				}
			}
			// Null only when the query returned no rows, leaving the list empty.
			if ( pps != null )
			{
				pps.setCustomerID( customerRelatedID );
				al.add( pps );
			}
		}
		catch( SQLException e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}

    return al;
	}

  
	/**
	 * Get Available Stock
	 */
	public long getAvailableStock( Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer, long prefferedStockroomID ) throws ServerArchipelException
	{
		// The preferred stockroom is passed on with -999 and true as the two extra arguments.
		return getAvailableStock(trans, customerID, customerOwned, productID, sizeDefinitionID, priority, onlyNonUnique, addModif, isBillToCustomer,
				prefferedStockroomID, -999, true);
	}

	/**
	 * Returns the quantity of one product and size that can still be reserved, for quality grades
	 * whose priority is at most the given one. Any exception is handled and the method returns 0,
	 * so a failed lookup looks the same as no stock.
	 */
	public long getAvailableStock(Transaction trans, long customerID,
			boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif,
			boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = new ArrayList<Long>();

		long actualStock = 0;
		long actualStockNU = 0;
		long actualStockReserved = 0;
		int index = 1;
		boolean usePickingLocation = false;
		boolean useStockroomPriority = false;
		long stockroomID = -1;
		long standardSizeID = -1;
		boolean hasPSPOOS = false;
		
		try {
			// If the module check fails, the OOS filter stays off and stock is counted without
			// out-of-service exclusions.
			hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		try {
			usePickingLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
			useStockroomPriority = AppServer.getBooleanSettingValue("USESTOCKROOMPRIORITY");

			// These work order origins never use the stockroom priority, so the preferred
			// stockroom below is applied for them.
			if (originWO == 8 || originWO == 9)
				useStockroomPriority = false; // these work order origins never use the stockroom priority
			
            boolean settingAlternativeSizeReservation = AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
            // Alternative sizes need the global setting, the product flag and a work order for
            // wearers. Only the setting itself decides the standard-size clause below.
            boolean isAlternativeSizeReservation = settingAlternativeSizeReservation && pdProduct.isAlternativeSizeReservation(trans, productID) && woForWearers;
            
            if(settingAlternativeSizeReservation) {
            	ProductSize standardSize =
				pdProductSize.getStandardSizeForProductSize(trans, productID, sizeDefinitionID);
                if(standardSize != null) {
					standardSizeID = standardSize.getID();
                }
            }

			// A stockroomID of -1 means every stockroom that services the session's current
			// business unit. A preferred stockroom is used only when stockroom priority is off.
			if(!useStockroomPriority) {
				if(prefferedStockroomID > 0) {
					stockroomID = prefferedStockroomID;
				}
			}

			// The location-level query is needed only for unique stock or for non-unique stock
			// kept per picking location. Otherwise only the reservation query below runs.
			if(usePickingLocation || !onlyNonUnique) {
				String sqlStatement =
					"SELECT sum(SQ.QTYUNIQUE" + (addModif ? " + SQ.QTYUNIQUEWITHMODIFICATIONS) " : ")") + " , sum(SQ.QTYNONUNIQUE) " +
					" FROM STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ, QUALITYGRADE QG ";
	
				if(stockroomID == -1) {
					sqlStatement += ", STOCKROOMSSERVICINGBU SRBU ";
				}
	
				if(usePickingLocation) {
					sqlStatement += " , LOCATIONTYPE LT ";
				}
	
				sqlStatement += "WHERE ";
	
				if(stockroomID == -1) {
					sqlStatement += " SRBU.BUSINESSUNIT_ID = ? AND SRL.STOCKROOM_ID = SRBU.STOCKROOM_ID  ";
				} else {
					sqlStatement += " SRL.STOCKROOM_ID = ? ";
				}
	
				sqlStatement +=
					" AND SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND " +
					"SDPI.PRODUCT_ID = ? " +
					" AND ((SDPI.SIZEDEFINITION_ID = ?) ";
	            // Exactly one of the unfinished-size clause and the standard-size clause is added.
	            // The bindings at the matching conditions further down must use the same tests.
	            if(!settingAlternativeSizeReservation || standardSizeID <= 0){
	                sqlStatement += " OR ( SDPI.SIZEDEFINITION_ID = " +
					                " (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id =  ?)) ";
	            } 
	            if (isAlternativeSizeReservation) {
					sqlStatement += " OR (SDPI.SIZEDEFINITION_ID IN " +
					                " (SELECT A.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION A WHERE A.SIZEDEFINITION_ID = ?))";
	            }
	            if(settingAlternativeSizeReservation && standardSizeID > 0){
	                sqlStatement += " OR (SDPI.SIZEDEFINITION_ID = ?) ";
	            }
	            sqlStatement += ") " +
					"" +
					"AND " +
					"SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID AND " +
					"(nvl(SDPI.CUSTOMER_ID, 0) = 0 " + (isBillToCustomer ? " OR SDPI.CUSTOMER_ID = ?) " : ")") +
					"AND QG.PRIORITY <= ? ";
	
				if(usePickingLocation) {
					sqlStatement +=
						" AND SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID " + " AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID " + " AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID " + " AND LT.PICKINGLOCATION = 'Y'";
				}
				
				// Excludes grades whose latest out-of-service record has the bound status, unless
				// the stockroom has no matching OOS action and restriction.
				if (hasPSPOOS) {
					sqlStatement +=
							" AND (NOT exists\n" +
							"        (SELECT osp.status\n" +
							"           FROM outofserviceproduct osp\n" +
							"          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
							"                SRPG.stockreservationpergrade_id\n" +
							"            AND osp.sequencenumber =\n" +
							"                (SELECT max(osp.sequencenumber)\n" +
							"                   FROM outofserviceproduct osp\n" +
							"                  WHERE osp.stockreservationpergrade_id =\n" +
							"                        SRPG.stockreservationpergrade_id)) OR NOT exists\n" +
							"        (SELECT sa.oosrestriction_id\n" +
							"           FROM stockroomoosactions sa\n" +
							"          WHERE sa.stockroom_id = SDPI.stockroom_id\n" +
							"            AND sa.oosaction_id = ?\n" +
							"            AND sa.oosrestriction_id = ?))";
		        }
	
				stmt = con.prepareStatement(sqlStatement);
	
				// Placeholders are bound in the order the clauses were appended: stockroom or
				// business unit, product, size, optional size variants, customer, priority, then
				// the three OOS values.
				index = 1;
	
				if(stockroomID == -1) {
					stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				} else {
					stmt.setLong(index++, stockroomID);
				}
	
	            stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
	            if(!settingAlternativeSizeReservation || standardSizeID <= 0){
	                stmt.setLong(index++, sizeDefinitionID);
	            } 
	            if (isAlternativeSizeReservation) {
	            	stmt.setLong(index++, sizeDefinitionID);
	            }
	            if(settingAlternativeSizeReservation && standardSizeID > 0){
	            	stmt.setLong(index++, standardSizeID);
	            }
				if(isBillToCustomer) {
					stmt.setLong(index++, customerID);
				}
	
				stmt.setInt(index++, priority);
				
				if (hasPSPOOS) {
					stmt.setLong(index++, 1L);
					stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
					stmt.setLong(index++, 2L);
				}
	
				rs = stmt.executeQuery();
	
				// Aggregate sums always return one row. A SQL NULL sum reads as 0 through getLong.
				if(rs.next()) {
					if(!onlyNonUnique) {
						actualStock = rs.getLong(1);
					}
					if(usePickingLocation) {
						actualStockNU = rs.getLong(2);
					}
				}
			}

			// Closed here because rs and stmt are reassigned for the second query. The finally
			// block closes only the last pair.
			if(rs != null) {
				rs.close();
			}

			DbUtils.close(stmt);
			// The first column is non-unique quantity minus the reservations, and the second is
			// the reservations alone, negated. For example, non-unique 10, non-unique reserved 3
			// and unique reserved 2 give 5 and -5.
			String sqlStatement =
				"SELECT sum(SRPG.QTYNONUNIQUE-srpg.qtynonuniquereserved " +
				(onlyNonUnique ? "" : "-srpg.qtyuniquereserved " ) + (addModif ? "-srpg.qtyuniquewiithmodifreserved " : "") + ") " +
				" , sum(-srpg.qtynonuniquereserved " +
				(onlyNonUnique ? "" : "-srpg.qtyuniquereserved ") + (addModif ? "-srpg.qtyuniquewiithmodifreserved " : "")+ ") " +
				"FROM STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, QUALITYGRADE QG ";

			if(stockroomID == -1) {
				sqlStatement += ", STOCKROOMSSERVICINGBU SRBU ";
			}

			sqlStatement += "WHERE ";

			if(stockroomID == -1) {
				sqlStatement += " SRBU.BUSINESSUNIT_ID = ? AND SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID  ";
			} else {
				sqlStatement += " SDPI.STOCKROOM_ID = ? ";
			}

			sqlStatement +=
				" AND SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND " +
				"SDPI.PRODUCT_ID = ? " +
				" AND ((SDPI.SIZEDEFINITION_ID = ?) ";
	        if(!settingAlternativeSizeReservation || standardSizeID <= 0){
	            sqlStatement += " OR ( SDPI.SIZEDEFINITION_ID = " +
					            " (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id =  ?)) ";
	        } 
	        if (isAlternativeSizeReservation) {
	        	sqlStatement += " OR (SDPI.SIZEDEFINITION_ID IN " +
	        					" (SELECT A.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION A WHERE A.SIZEDEFINITION_ID = ?))";
	        }
	        if(settingAlternativeSizeReservation && standardSizeID > 0){
	            sqlStatement += " OR (SDPI.SIZEDEFINITION_ID = ?) ";
	        }
	        // The customer placeholder comes before priority here as well, so the bindings below
	        // keep the same order as in the first query.
	        sqlStatement += ") " +
				" AND (nvl(SDPI.CUSTOMER_ID, 0) = 0 " + (isBillToCustomer ? " OR SDPI.CUSTOMER_ID = ?) " : ")") +
				"AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID AND " +
				"QG.PRIORITY <= ? ";

			if (hasPSPOOS) {
				sqlStatement +=
					" AND (NOT exists\n" +
					"        (SELECT osp.status\n" +
					"           FROM outofserviceproduct osp\n" +
					"          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
					"                SRPG.stockreservationpergrade_id\n" +
					"            AND osp.sequencenumber =\n" +
					"                (SELECT max(osp.sequencenumber)\n" +
					"                   FROM outofserviceproduct osp\n" +
					"                  WHERE osp.stockreservationpergrade_id =\n" +
					"                        SRPG.stockreservationpergrade_id)) OR NOT exists\n" +
					"        (SELECT sa.oosrestriction_id\n" +
					"           FROM stockroomoosactions sa\n" +
					"          WHERE sa.stockroom_id = SDPI.stockroom_id\n" +
					"            AND sa.oosaction_id = ?\n" +
					"            AND sa.oosrestriction_id = ?))";
	        }

			stmt = con.prepareStatement(sqlStatement);

			index = 1;

			if(stockroomID == -1) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmt.setLong(index++, stockroomID);
			}

			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
	        if(!settingAlternativeSizeReservation || standardSizeID <= 0){
	            stmt.setLong(index++, sizeDefinitionID);
	        } 
            if (isAlternativeSizeReservation) {
            	stmt.setLong(index++, sizeDefinitionID);
            }
            if(settingAlternativeSizeReservation && standardSizeID > 0){
            	stmt.setLong(index++, standardSizeID);
            }
			if(isBillToCustomer) {
				stmt.setLong(index++, customerID);
			}

			stmt.setInt(index++, priority);
			
			if (hasPSPOOS) {
				stmt.setLong(index++, 1L);
				stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
				stmt.setLong(index++, 2L);
			}

			rs = stmt.executeQuery();

			// Without picking locations, the net figure from column 1 is added to any unique
			// stock. With picking locations, non-unique stock comes from picking locations and the
			// negated reservations are added instead. For example, a picking quantity of 8 with 3
			// reserved adds 5.
			if(rs.next()) {
				if(!usePickingLocation)
					actualStock += rs.getLong(1);
				else {
					actualStockReserved = rs.getLong(2);
					actualStock += actualStockNU + actualStockReserved; 
				}
			}

		} catch (Exception e1) {
			ExceptionHandlerServer.handle(e1);
			// Returning 0 lets callers treat errors as no available stock.
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return actualStock;
	}

	/**
	 * Returns a two-element list of physical and reserved stock. When the phase-in module applies,
	 * it includes the stock of the phase-in destination product and size. On an exception the list
	 * from before the failure is returned, which may be empty.
	 */
	@Override
    public ArrayList getPhysicalAndReservedStock(Transaction trans, long customerID,
                                                     boolean customerOwned, long productID,
                                                     long sizeDefinitionID, int priority, boolean addUnique, long processingStockRoomID, long workorderLineID)
                throws ServerArchipelException
    {
            ArrayList<Long> result = new ArrayList<Long>();
            boolean storeNonUnique = false;
            boolean useStockroomPriority = false;
            long stockroomID = -1;
            boolean settingAlternativeSizeReservation = false;
            boolean lineHasModification = false;
            boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            // Exactly one of the two flags is true. A customer-specific filter applies only for a
            // positive, non-customer-owned customer outside AMM. For example, customerID 0 sets
            // condOnCustOwned.
            boolean condOnCustId = customerID > 0 && !customerOwned && !isAMM; 
            boolean condOnCustOwned = customerID <= 0 || ( (customerID > 0 && customerOwned) || (customerID > 0 && !customerOwned && isAMM) ); 
            boolean hasPSPOOS = false;
            
    		try {
    			hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    		}
    		
    		boolean hasPHASEINOUTPLPC = false;
    		try {
    			hasPHASEINOUTPLPC = AppServer.getInstance().hasModule("PHASEINOUTPLPC");
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    		}
        
            try
            {
                lineHasModification = pdWorkOrderLine.existsWorkOrderLineModification(trans, workorderLineID);
                storeNonUnique = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
                useStockroomPriority = AppServer.getBooleanSettingValue("USESTOCKROOMPRIORITY");
                if(!useStockroomPriority)
                {
                    // The processing stockroom restricts the search only when stockroom priority
                    // is off. Otherwise -1 keeps all stockrooms of the business unit.
                    if(processingStockRoomID > 0)
                            stockroomID = processingStockRoomID;
                }
                settingAlternativeSizeReservation = AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
                
                WorkOrder wo = null;
                boolean checkAlternativeSizes = false;
                
                // The work order is loaded only when alternative sizes or phase-in handling need
                // it. Alternative sizes are checked only for work orders with a wearer employment.
                if (settingAlternativeSizeReservation || hasPHASEINOUTPLPC) {
                	wo = pdWorkOrder.getMinimumInfoForAvailability(trans, workorderLineID);
                	checkAlternativeSizes = (wo.getWearerEmployment() != null);  
                }
                
                // The last argument false marks the lookup for the requested product itself. The
                // phase-in call below passes true.
                result = computePhysicalAndReservedStock(trans, customerID, customerOwned, productID, sizeDefinitionID, priority, addUnique, storeNonUnique, stockroomID, settingAlternativeSizeReservation, checkAlternativeSizes, lineHasModification, condOnCustId, condOnCustOwned, hasPSPOOS, false);

                // add the stock of the phase-in destination product and size
                if (hasPHASEINOUTPLPC && wo != null) {
                	ProductConversionSize pcs = new ReserveProductSizeGradeOnStock(getSession()).getProductConversionSize(trans, wo, workorderLineID, productID);
                	
                	// No conversion means there is no phase-in destination, and the result stays
                	// as computed for the requested product alone.
                	if (pcs != null) {
                		ArrayList<Long> resultPhaseIn = 
                			computePhysicalAndReservedStock(trans, customerID, customerOwned, pcs.getProductConversion().getDestinationProduct().getID(), pcs.getDestinationSizeDefinition().getID(), priority, addUnique, storeNonUnique, stockroomID, settingAlternativeSizeReservation, checkAlternativeSizes, lineHasModification, condOnCustId, condOnCustOwned, hasPSPOOS, true);
                		// Physical and reserved totals are added element by element, so both lists
                		// must hold at least two entries.
                		result.set(0, result.get(0) + resultPhaseIn.get(0));
                		result.set(1, result.get(1) + resultPhaseIn.get(1));
                	}
                }

            } catch (Exception e1) {
                    ExceptionHandlerServer.handle(e1);
            }

            return result;
    }

    /**
     * Calcula el estoque fisico y fisico reservado de una linea, teniendo en cuenta las alternativas.
     * @param trans
     * @param productID
     * @param sizeDefinitionID
     * @return ArrayList: la posición 0 contiene el estoque fisico, la 1 el estoque fisico reservado
     * @throws ServerArchipelException
     */
     private ArrayList computePhysicalAndReservedStock (
         Transaction trans,
         long customerID,
         boolean customerOwned,
         long productID,
         long sizeDefinitionID,
         int priority,
         boolean addUnique,
         boolean storeNonUnique,
         long stockroomID,
         boolean settingAlternativeSizeReservation,
         boolean checkAlternativeSizes,
         boolean lineHasModification,
         boolean condOnCustId,
         boolean condOnCustOwned,
         boolean hasPSPOOS,
         boolean runningForPhaseInProduct) throws ServerArchipelException{

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long standardSizeID = -1;
        long physicalStock = 0;
        long reservedStock = 0;

        try {

            // Alternative sizes are only searched when both reservation flags are set and the
            // product itself allows alternative size reservation; the same flag gates both the SQL
            // clause and its bind, so they stay in step.
            boolean isAlternativeSizeReservation = settingAlternativeSizeReservation && checkAlternativeSizes && pdProduct.isAlternativeSizeReservation(trans, productID);

            if (settingAlternativeSizeReservation && checkAlternativeSizes) {
                //Obtener el estandar size correspondiente
                ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeDefinitionID);
                if (standardSize != null)
                    standardSizeID = standardSize.getID();
            }

            String sqlStatement = "SELECT sum(srpg.qtynonuniquereserved),sum(SRPG.QTYNONUNIQUE) " + (addUnique ? ",sum(srpg.qtyuniquereserved + srpg.qtyuniquewiithmodifreserved) " : "");
            if (storeNonUnique)
                sqlStatement+=", sum(sq.qtynonunique) ";
            sqlStatement+="FROM STOCKDEFINITIONPERITEM SDPI, QUALITYGRADE QG ";
                         if (stockroomID == -1)
                            sqlStatement+=", STOCKROOMSSERVICINGBU SRBU ";
            sqlStatement+=", STOCKRESERVATIONPERGRADE SRPG ";
                         if (storeNonUnique)
                             sqlStatement+=" left outer join STOCKQUANTITY SQ on SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID "
                                      + " left outer join STOCKROOMLOCATION SL on SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID "
                                      + " left outer join LOCATIONTYPE LT on SL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID AND LT.PICKINGLOCATION = 'Y' ";
                        sqlStatement+=" WHERE ";
                        if (stockroomID == -1)
                            sqlStatement+=" SRBU.BUSINESSUNIT_ID = ? AND SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND ";
                        else
                            sqlStatement+=" SDPI.STOCKROOM_ID = ? AND ";
                        sqlStatement+=  " SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND "
                                + "SDPI.PRODUCT_ID = ? AND ((SDPI.SIZEDEFINITION_ID = ?) ";
                        // The unfinished-size match is used unless a standard size was found; when
                        // one exists, the standard size clause takes its place, so exactly one of
                        // these two always adds a size bind.
                        if (!settingAlternativeSizeReservation || standardSizeID <= 0)
                            sqlStatement+=" OR ( SDPI.SIZEDEFINITION_ID = "
                                    + " (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id =  ?)) ";
                        if (isAlternativeSizeReservation)
                            sqlStatement+=" OR (SDPI.SIZEDEFINITION_ID IN "
                                    + " (SELECT A.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION A WHERE A.SIZEDEFINITION_ID = ?))";
                        if (settingAlternativeSizeReservation && standardSizeID > 0)
                            sqlStatement += " OR (SDPI.SIZEDEFINITION_ID = ?) ";    //Garmentes para estandar size
                        sqlStatement += ") ";

                     // With a positive customer and condOnCustId, stock owned by that customer is
                     // included alongside unowned stock that is new and not defective. When
                     // customerID is zero or negative, only unowned stock is counted. A positive
                     // customer without condOnCustId adds no customer filter at all.
                     if (condOnCustId && customerID > 0)
                         sqlStatement+= " AND ((nvl(SDPI.CUSTOMER_ID, 0) = 0 and qg.newgarment = 'Y' and qg.defectitem = 'N') OR SDPI.CUSTOMER_ID = ?)";
                     else if (customerID <= 0 || condOnCustId)
                         sqlStatement+= " AND (nvl(SDPI.CUSTOMER_ID, 0) = 0)";

             sqlStatement+=(condOnCustOwned ? " AND SDPI.CUSTOMEROWNED = ? " : " ")
                     + "AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID AND "
                     + "QG.PRIORITY <= ? ";

            // The out-of-service filter keeps a grade row unless its latest out-of-service entry
            // has the bound status and the stockroom also has the bound restriction for the
            // reserve-items action; both conditions must hold to exclude the row.
            if (hasPSPOOS){
                sqlStatement += " AND (NOT exists\n" +
                    "        (SELECT osp.status\n" +
                    "           FROM outofserviceproduct osp\n" +
                    "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
                    "                SRPG.stockreservationpergrade_id\n" +
                    "            AND osp.sequencenumber =\n" +
                    "                (SELECT max(osp.sequencenumber)\n" +
                    "                   FROM outofserviceproduct osp\n" +
                    "                  WHERE osp.stockreservationpergrade_id =\n" +
                    "                        SRPG.stockreservationpergrade_id)) OR not exists\n" +
                    "        (SELECT sa.oosrestriction_id\n" +
                    "           FROM stockroomoosactions sa\n" +
                    "          WHERE sa.stockroom_id = SDPI.stockroom_id\n" +
                    "            AND sa.oosaction_id =  ?\n" +
                    "            AND sa.oosrestriction_id = ?)) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            // Parameter order must mirror the clause order used to build the SQL above: stockroom
            // or business unit, product, size, unfinished-size, alternative-size, standard-size,
            // customer, customer-owned, priority, then the three out-of-service values. Adding a
            // clause to the text without adding its bind here, in the same position, shifts every
            // later parameter.
            int index = 1;
            if (stockroomID == -1)
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            else
                stmt.setLong(index++, stockroomID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);

            if (!settingAlternativeSizeReservation || standardSizeID <= 0)
                stmt.setLong(index++, sizeDefinitionID);
            if (isAlternativeSizeReservation)
                stmt.setLong(index++, sizeDefinitionID);
            if (settingAlternativeSizeReservation && standardSizeID > 0)   //Garmentes por estandard size
                stmt.setLong(index++,  standardSizeID);    //Ponemos el ID

            if(condOnCustId && customerID > 0)
                stmt.setLong(index++, customerID);
            if (condOnCustOwned)
                stmt.setString(index++, customerOwned ? "Y" : "N");
            stmt.setInt(index++, priority);
            if (hasPSPOOS){
                stmt.setLong(index++, 1L);
                stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(index++, 2L);
            }

            rs = stmt.executeQuery();
            // An aggregate query always returns one row; sums over no rows come back as SQL NULL,
            // which getLong reads as 0, so an empty match yields zero stock rather than an error.
            if(rs.next()){
                reservedStock = rs.getLong(1);
                physicalStock = rs.getLong(2);
                // Column positions depend on which optional sums were added to the SELECT: with
                // addUnique the unique reserved sum sits at 3 and the stored non-unique sum shifts
                // to 4, otherwise the stored sum is at 3.
                int i=3;
                if(addUnique)
                    reservedStock += rs.getLong(i++);
                if(storeNonUnique)
                    physicalStock += rs.getLong(i);
            }
            // Unique items are counted per stockroom location in a second query; for example 5
            // non-unique units plus 3 unique units at picking locations give a physical stock of
            // 8.
            if(addUnique){

                 // Units carrying modifications are only counted as physical stock when the line
                 // itself has a modification.
                 sqlStatement = "SELECT sum(SQ.QTYUNIQUE " + (lineHasModification ? "+ SQ.QTYUNIQUEWITHMODIFICATIONS) " : ") ")
                 + "FROM STOCKROOMLOCATION SRL ,STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ, QUALITYGRADE QG ";
                         if (stockroomID == -1)
                            sqlStatement+=  " , STOCKROOMSSERVICINGBU SRBU ";
                         if (storeNonUnique)
                             sqlStatement+=  " , LOCATIONTYPE LT ";

                sqlStatement+= "WHERE ";
                         if (stockroomID == -1)
                            sqlStatement+= " SRBU.BUSINESSUNIT_ID = ? AND SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID ";
                         else
                            sqlStatement+= " SDPI.STOCKROOM_ID = ? ";
                         sqlStatement+= " AND SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND "
                            + " SDPI.PRODUCT_ID = ? AND ((SDPI.SIZEDEFINITION_ID = ?) ";
                         if (!settingAlternativeSizeReservation || standardSizeID <= 0)
                             sqlStatement+= " OR ( SDPI.SIZEDEFINITION_ID = "
                                     + " (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id =  ?)) ";
                         if (isAlternativeSizeReservation)
                             sqlStatement+= " OR (SDPI.SIZEDEFINITION_ID IN "
                                     + " (SELECT A.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION A WHERE A.SIZEDEFINITION_ID = ?))";
                         if (settingAlternativeSizeReservation && standardSizeID > 0)
                             sqlStatement+= " OR (SDPI.SIZEDEFINITION_ID = ?) ";    //Garmentes para estandar size
                        sqlStatement+= ") "
                         + "AND SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID  ";

                     if (condOnCustId && customerID > 0)
                         sqlStatement+= " AND ((nvl(SDPI.CUSTOMER_ID, 0) = 0 and qg.newgarment = 'Y' and qg.defectitem = 'N') OR SDPI.CUSTOMER_ID = ?)";
                     else if (customerID <= 0 || condOnCustId)
                         sqlStatement+= " AND (nvl(SDPI.CUSTOMER_ID, 0) = 0)";

             sqlStatement+=(condOnCustOwned ? " AND SDPI.CUSTOMEROWNED = ?  " : " ")
                     + " AND QG.PRIORITY <= ? ";

             // When storeNonUnique is set, only unique stock at picking locations is counted,
             // matching the picking-location join used for stored non-unique quantities in the
             // first query.
             if (storeNonUnique)
                            sqlStatement += " AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID "
                                    + " AND LT.PICKINGLOCATION = 'Y' ";
            if (hasPSPOOS){
                    sqlStatement += " AND (NOT exists\n" +
                        "        (SELECT osp.status\n" +
                        "           FROM outofserviceproduct osp\n" +
                        "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
                        "                SRPG.stockreservationpergrade_id\n" +
                        "            AND osp.sequencenumber =\n" +
                        "                (SELECT max(osp.sequencenumber)\n" +
                        "                   FROM outofserviceproduct osp\n" +
                        "                  WHERE osp.stockreservationpergrade_id =\n" +
                        "                        SRPG.stockreservationpergrade_id)) OR not exists\n" +
                        "        (SELECT sa.oosrestriction_id\n" +
                        "           FROM stockroomoosactions sa\n" +
                        "          WHERE sa.stockroom_id = SDPI.stockroom_id\n" +
                        "            AND sa.oosaction_id =  ?\n" +
                        "            AND sa.oosrestriction_id = ?)) ";
            }
            // The first statement is closed before the variable is reused; its result set is not
            // closed here and is replaced by the next executeQuery.
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);
            // The bind sequence repeats the first query's exactly, because the WHERE clauses are
            // built under the same conditions and in the same order.
            index = 1;
            if (stockroomID == -1)
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            else
                stmt.setLong(index++, stockroomID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);

            if (!settingAlternativeSizeReservation || standardSizeID <= 0)
                stmt.setLong(index++, sizeDefinitionID);
            if (isAlternativeSizeReservation)
                stmt.setLong(index++, sizeDefinitionID);
            if (settingAlternativeSizeReservation && standardSizeID > 0)   //Garmentes por estandard size
                stmt.setLong(index++, standardSizeID);    //Ponemos el ID

            if(condOnCustId && customerID > 0)
                stmt.setLong(index++, customerID );
            if (condOnCustOwned)
                stmt.setString(index++,  customerOwned ? "Y" : "N");
            stmt.setInt(index++,  priority);
            if (hasPSPOOS){
                stmt.setLong(index++, 1L);
                stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(index++, 2L);
            }
            rs = stmt.executeQuery();
            if(rs.next())
                physicalStock += rs.getLong(1);
            }
        } catch (SQLException e) {
            // SQL errors are passed to the server handler; if it returns, the partial totals
            // gathered so far are still returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Index 0 holds physical stock and index 1 reserved stock, both zero when nothing matched.
        ArrayList<Long> result = new ArrayList<>();
        result.add(physicalStock);
        result.add(reservedStock);
        return result;
    }

    /**
     * Devuelve "true" si el STOCKROOM"stockRoomID" tiene el serviceEmblems activado
     */
    public boolean isStockRoomServiceEmblems (Transaction trans, long stockRoomID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "SELECT SERVICEEMBLEM FROM STOCKROOM WHERE STOCKROOM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,stockRoomID);
            rs = stmt.executeQuery();
            // Only an exact "Y" counts as enabled; an unknown stockroom returns false.
            if (rs.next())
                return rs.getString(1).equals("Y");
            else
                return false;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public StockRoom getDefaultStockroomForReturnEmblem(Transaction trans, long productID, long sizeID, long qualitygradeID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        try {
            // The first branch lists every emblem-service stockroom of the current business unit
            // with quantity 0, so one is returned even without stock of this item. Ordering by
            // quantity descending and then by servicing priority ascending puts the stockroom
            // holding most of this product, size and grade first. Only stock without a customer
            // and not customer-owned counts.
            String sqlStatement = "select 0, b.priority, a.stockroom_id from stockroom a, stockroomsservicingbu b "
                    + "where a.serviceemblem = 'Y' and a.stockroom_id = b.stockroom_id and b.businessunit_id = ? "
                    + "union "
                    + "select c.qtynonunique, b.priority, a.stockroom_id from stockroom a, stockroomsservicingbu b, "
                    + "stockreservationpergrade c, stockdefinitionperitem d "
                    + "where a.serviceemblem = 'Y' and a.stockroom_id = b.stockroom_id and b.businessunit_id = ? "
                    + "and c.stockdefinitionperitem_id = d.stockdefinitionperitem_id and c.qualitygrade_id = ? "
                    + "and d.stockroom_id = a.stockroom_id and d.product_id = ? and d.sizedefinition_id = ? "
                    + "and nvl(d.customer_id, 0) = 0 and d.customerowned = 'N' "
                    + "order by 1 desc ,2 asc ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, qualitygradeID);
            stmt.setLong(4, productID);
            stmt.setLong(5, sizeID);

            rs = stmt.executeQuery();

            // No emblem-service stockroom for the business unit yields null; errors also end in
            // null after being handled.
            if(!rs.next())
                return null;
            return new StockRoom(rs.getLong(3));
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally{
            DbUtils.close(rs, stmt);
        }


    }

    /**
     * Returns free stock across all stockrooms serving the current business unit: non-unique
     * quantity minus non-unique reserved, plus unique quantity minus unique reserved. A size of
     * zero or less sums all sizes of the product. The result is null when no grade row matches
     * either query.
     */
    public Long getTotalAvailableStock (Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException{

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        ArrayList result = new ArrayList();
        Long actualStock = null;

        long stockNU = 0;
        long stockU = 0;
        try {
            String sqlStatement = "SELECT SRPG.QTYNONUNIQUE-srpg.qtynonuniquereserved "
                    + "FROM STOCKROOMSSERVICINGBU SRBU ,STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG " 
                    + "WHERE SRBU.BUSINESSUNIT_ID = ? "
                    + "AND SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID "
                    + "AND SDPI.PRODUCT_ID = ? "
                    + (sizeDefinitionID > 0 ? " AND SDPI.SIZEDEFINITION_ID = ? " : "");

            stmt = con.prepareStatement(sqlStatement);

            int index =1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
            stmt.setLong(index++, productID );
            if (sizeDefinitionID > 0)
                stmt.setLong(index++, sizeDefinitionID);

            rs = stmt.executeQuery();

            while(rs.next()){
                // Negative free quantities are skipped, so an over-reserved grade cannot lower the
                // total; for example rows of 4 and -2 give 4.
                if(rs.getLong(1) > 0)
                    stockNU =  stockNU + rs.getLong(1);
                if(!rs.wasNull())
                    actualStock = stockNU;
               }
            rs.close();
            stmt.close();

            sqlStatement = "SELECT srpg.stockreservationpergrade_id,sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS),srpg.qtyuniquereserved ,srpg.qtyuniquewiithmodifreserved "
                    + "FROM STOCKROOMLOCATION SRL, STOCKROOMSSERVICINGBU SRBU ,STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ "
                    + "WHERE SRBU.BUSINESSUNIT_ID = ? "
                    + "AND SRL.STOCKROOM_ID = SRBU.STOCKROOM_ID AND SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND "
                    + "   SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND SDPI.PRODUCT_ID = ? "
                    + (sizeDefinitionID > 0 ? " AND SDPI.SIZEDEFINITION_ID = ? " : "")
                    + " AND SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID ";


            DbUtils.close(stmt);

            // Grouping by grade keeps the reserved figures once per grade while summing its
            // quantities over all locations.
            stmt = con.prepareStatement(sqlStatement + " group by srpg.stockreservationpergrade_id,srpg.qtyuniquereserved ,srpg.qtyuniquewiithmodifreserved ");
            index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
            stmt.setLong(index++, productID );

            if (sizeDefinitionID > 0)
                stmt.setLong(index++, sizeDefinitionID);
            rs = stmt.executeQuery();

             long qty = 0;
            while(rs.next()){
                qty = rs.getLong(2);
                if(!rs.wasNull()){
                    // For example 10 units in locations with 3 reserved and 2 reserved with
                    // modifications leave 5 free; results of zero or less add nothing.
                    qty = rs.getLong(2) - rs.getLong(3) - rs.getLong(4);
                    if (qty > 0)
                        stockU = stockU + qty;
                actualStock = stockNU + stockU;
                }
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return actualStock;
    }

	/**
	 * Check is there any reservation for criteria
	 * @param stockRoomID
	 * @param minProductCode
	 * @param maxProductCode
	 * @param minSizeCode
	 * @param maxSizeCode
	 * @param stockGrade
	 * @param bStockCustRelated
	 * @param bStockCustOwned
	 * @param stockCustomerNo
	 * @return true if a positive reservation exists
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean getReservationForStock(Transaction trans, long stockRoomID, String minProductCode,
			String maxProductCode, String minSizeCode, String maxSizeCode, int stockGrade, boolean bStockCustRelated,
			boolean bStockCustOwned, long stockCustomerNo) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {

				String sqlStatement = "select sum(srg.qtyuniquereserved + srg.qtyuniquewiithmodifreserved) " + " from "
						+ "stockreservationpergrade srg, " + "stockdefinitionperitem sdi, " + "qualitygrade q, product p, sizedefinition s "
						+ " where  " + " srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and " + " sdi.stockroom_id = "
						+ String.valueOf(stockRoomID) + "  and " + "srg.qualitygrade_id = q.qualitygrade_id "
						+ "  and p.product_id = sdi.product_id " + "  and s.sizedefinition_id = sdi.sizedefinition_id ";

				// A single space as the minimum product code means no product filter; the max code
				// is then ignored and neither placeholder is added.
				if (!minProductCode.equals(" ")) {
					sqlStatement += " and  p.code >= ? and p.code <= ?";
				}

				if (!minSizeCode.equals(" ")) {
					sqlStatement += " and s.code >= ? and s.code <= ?";
				}

				// Grade 3 means all grades; 1 keeps only new garments, and any other value keeps
				// only used ones.
				if (stockGrade != 3) {
					if (stockGrade == 1) {
						sqlStatement += " and q.newgarment  ='Y'";
					} else {
						sqlStatement += " and q.newgarment  ='N'";
					}
				}

				if (bStockCustRelated) {
					sqlStatement += " and sdi.customer_id  = " + String.valueOf(stockCustomerNo);

					String stockCustOwned = "N";
					if (bStockCustOwned) {
						stockCustOwned = "Y";
					}
					sqlStatement += " and sdi.customerowned = '" + stockCustOwned + "'";

				} else {
					// Without customer stock, only rows with no customer (null or 0) and not
					// customer owned are counted.
					sqlStatement += " and nvl(sdi.customer_id, 0) = 0 and sdi.customerowned = 'N' ";
				}

				stmt = con.prepareStatement(sqlStatement);
				// Bind the code ranges in the order they were appended
				int paramIndex = 1;
				// These checks must mirror the string building above exactly, or the placeholder
				// indexes shift and the wrong codes bind to the wrong range.
				if (!minProductCode.equals(" ")) {
					stmt.setString(paramIndex++, minProductCode);
					stmt.setString(paramIndex++, maxProductCode);
				}
				if (!minSizeCode.equals(" ")) {
					stmt.setString(paramIndex++, minSizeCode);
					stmt.setString(paramIndex++, maxSizeCode);
				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					// The sum is null when no rows match; getDouble then returns 0, so the result
					// is false.
					if (rs.getDouble(1) > 0.0) {
						return true;
					} else {
						return false;
					}
				}

				return false;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Decreases the unique stock of the given unique item (not as CWS)
	 *
	 */
	public StockQuantity decreaseUniqueStock(Transaction trans, long uiID) throws ServerArchipelException {
		// Same as the three-argument form with isCWS false.
		return decreaseUniqueStock(trans, uiID, false);
	}

	@Override
	public StockQuantity decreaseUniqueStock(Transaction trans, long uiID, boolean isCWS) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtUpdate1 = null;
		PreparedStatement stmtUpdate2 = null;
		PreparedStatement stmtDelete = null;
		// One timestamp is taken for all writes of this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStr = " select distinct sq.stockreservationpergrade_id, sq.stockroomlocation_id,"
					+ " sq.qtyuniquewithmodifications, sq.qtyunique, srg.qtynonunique," + "srg.qtyuniquewiithmodifreserved, "
					+ " (select min(m.modification_id) "
					+ "from uniqueitemmodification uim , modification m where uim.uniqueitem_id = ui.uniqueitem_id "
					+ " and " + " m.modification_id = uim.modification_id and m.stockwithstandardsize = 'N') "
					+ " from  uniqueitem ui, uniqueitemfixedinfo uif, "
					+ "stockquantity sq,  stockreservationpergrade srg , " + "stockdefinitionperitem sdi  " + " where "
					+ "sq.stockroomlocation_id = uif.stockroomlocation_id and " + " uif.uniqueitem_id = ui.uniqueitem_id "
					+ "and srg.qualitygrade_id = uif.qualitygrade_id and "
					+ "srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and "
					+ " sdi.product_id = ui.product_id and sdi.sizedefinition_id = ui.sizedefinition_id and (sdi.customer_id = ui.relatedcustomer_id "
					+ " or nvl(ui.relatedcustomer_id, 0) = 0 ) and  " + " sdi.customerowned = ui.customerowned "
					+ "and sq.stockreservationpergrade_id = srg.stockreservationpergrade_id "
					+ "and ui.uniqueItem_id = ?";

			stmt = con.prepareStatement(sqlStr);
			stmtUpdate1 = con.prepareStatement("update  stockquantity set qtyuniquewithmodifications = ? , "
					+ "SYSTEMUSER_ID = ? ," + "TIMESTAMP = ? " + "where stockreservationpergrade_id = ? "
					+ "and stockroomlocation_id = ? ");
			stmtUpdate2 = con.prepareStatement("update  stockquantity set qtyunique = ? , " + "SYSTEMUSER_ID = ? ,"
					+ "TIMESTAMP = ? " + "where stockreservationpergrade_id = ? " + "and stockroomlocation_id = ? ");

			stmtDelete = con.prepareStatement(
					"delete from stockquantity " + "where stockreservationpergrade_id = ? " + "and stockroomlocation_id = ? ");

			stmt.setLong(1, uiID);
			rs = stmt.executeQuery();

			/*
			 * Reduce the stockquantity
			 */
			if (rs.next()) {
				// Only the first matching row is used; the key it returns is the row that was
				// lowered or deleted.
				StockQuantity sq = new StockQuantity();

				sq.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
				sq.setStockRoomLocation(new StockRoomLocation(rs.getLong(2)));

				boolean update = false;
				// A non-null modification id means the item has modifications
				rs.getLong(7);
				// Column 7 is the lowest modification id whose stock is not kept at standard size;
				// only its nullness is used, via wasNull.
				if (!rs.wasNull()) {
					// A counter is lowered only when it holds at least one, so it never goes
					// negative; at zero nothing is updated.
					if (rs.getDouble(3) >= 1) {
						stmtUpdate1.setDouble(1, rs.getDouble(3) - 1);
						stmtUpdate1.setLong(2, trans.getSysUserID());
						stmtUpdate1.setTimestamp(3, timestamp);
						stmtUpdate1.setLong(4, rs.getLong(1));
						stmtUpdate1.setLong(5, rs.getLong(2));

						stmtUpdate1.executeUpdate();
						update = true;
					}
				} else {
					if (rs.getDouble(4) >= 1) {
						stmtUpdate2.setDouble(1, rs.getDouble(4) - 1);
						stmtUpdate2.setLong(2, trans.getSysUserID());
						stmtUpdate2.setTimestamp(3, timestamp);
						stmtUpdate2.setLong(4, rs.getLong(1));
						stmtUpdate2.setLong(5, rs.getLong(2));

						stmtUpdate2.executeUpdate();
						update = true;
					}
				}

				// When nothing was lowered and the reservation has no non-unique and no
				// modified-reserved quantity, the stockquantity row is deleted. For CWS, both
				// unique counters must also be zero.
				if (isCWS) {
					if (!update && rs.getDouble(6) == 0 && rs.getDouble(5) == 0 && rs.getDouble(4) == 0 && rs.getDouble(3) == 0) {
						stmtDelete.setLong(1, rs.getLong(1));
						stmtDelete.setLong(2, rs.getLong(2));
						stmtDelete.executeUpdate();
					}
				} else {
					if (!update && rs.getDouble(6) == 0 && rs.getDouble(5) == 0) {
						stmtDelete.setLong(1, rs.getLong(1));
						stmtDelete.setLong(2, rs.getLong(2));
						stmtDelete.executeUpdate();
					}
				}

				return sq;
			}

			// Null means the unique item matched no stock row; null is also returned after a
			// handled error.
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpdate1 != null) {
					stmtUpdate1.close();
				}

				if (stmtUpdate2 != null) {
					stmtUpdate2.close();
				}
				if (stmtDelete != null) {
					stmtDelete.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Check is it already stored to location
	 *
	 */
	public boolean isAlreadyStoredToLocation(Transaction trans, long fromStockRoomID, long toStockRoomID, long maxLocationTo)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {
				// Only a move within the same stock room can hit an already stored location;
				// otherwise the answer is false without a query.
				if (fromStockRoomID != toStockRoomID) {
					return false;
				}

				// True when any stockquantity row already uses the target location.
				String sqlStatement = " select sq.stockroomlocation_id from stockquantity sq "
						+ "where sq.stockroomlocation_id = " + String.valueOf(maxLocationTo);

				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();

				if (rs.next()) {
					return true;
				}

				return false;

			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean isStoredInMultipleLocation(Transaction trans, long prodID, long sizeID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {

				String sqlStatement = "select sq.stockreservationpergrade_id, count(sq.stockroomlocation_id ) "
						+ " from stockdefinitionperitem sdi, qualitygrade q, stockreservationpergrade srg ,"
						+ " stockquantity sq  " + " where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and "
						+ " q.qualitygrade_id = srg.qualitygrade_id and  " + " sq.stockreservationpergrade_id = "
						+ "srg.stockreservationpergrade_id and  " + " sdi.product_id = " + String.valueOf(prodID)
						+ " and sdi.sizedefinition_id =  " + String.valueOf(sizeID) + " group by sq.stockreservationpergrade_id";

				stmt = con.prepareStatement(sqlStatement);

				rs = stmt.executeQuery();
				// Each row is one reservation per grade with its count of locations; true as soon
				// as one has more than one location.
				if (rs.next()) {
					do {
						rs.getLong(1);
						if (rs.getLong(2) > 1) {
							return true;
						}
					} while (rs.next());

					return false;
				} else {
					return false;
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean isValidLocation(Transaction trans, long prodID, long sizeID, long maxLocationTo,
			boolean bChangeStockCustRelated, long changeCustomerNo) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {
				String sqlStatement = " select sdi.stockdefinitionperitem_id , srg.stockreservationpergrade_id, q.newgarment ";

				String sqlTables = "  from stockdefinitionperitem sdi, qualitygrade q, stockreservationpergrade srg  ";

				String sqlWhere = "  where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and  "
						+ " q.qualitygrade_id = srg.qualitygrade_id and  " + " sdi.product_id = " + String.valueOf(prodID)
						+ " and sdi.sizedefinition_id =  " + String.valueOf(sizeID);

				// The CASE picks the standard-location subquery by grade. New garments need
				// allowedgrade N or B, used ones U or B. Either way, a location defined per size
				// must list this size.
				String sqlStringCase = ", case when q.newgarment ='Y' then ";

				String sqlString = " (select slp.standardlocationperproduct_id from standardlocationperproduct slp where  "
						+ "slp.stockroomlocation_id = " + String.valueOf(maxLocationTo) + " and slp.product_id =  sdi.product_id "
						+ " and slp.active = 'Y' ";

				// Customer related stock matches the given customer. The owned flag always becomes
				// 'Y' here, because the inner test repeats bChangeStockCustRelated.
				if (bChangeStockCustRelated) {
					sqlString += " and slp.customer_id = " + String.valueOf(changeCustomerNo);
					String custOwned = "N";
					if (bChangeStockCustRelated) {
						custOwned = "Y";
					}
					sqlString += " and slp.customerowned = '" + custOwned + "'";
				} else {
					// Otherwise the standard location must match the stock definition's own
					// customer and ownership.
					sqlString += " and slp.customer_id = sdi.customer_id and slp.customerowned = sdi.customerowned ";

				}

				String sqlStringCaseYes = " and (slp.allowedgrade = 'N' or slp.allowedgrade = 'B') ";

				String sqlStringCaseNo = " and (slp.allowedgrade = 'U' or slp.allowedgrade = 'B') ";

				String sqlStringSize = " and ( ( slp.definepersize = 'Y'  and exists "
						+ "(select * from   standardlocationpersize sls " + "where  slp.standardlocationperproduct_id = "
						+ "sls.standardlocationperproduct_id and " + "sls.sizedefinition_id = sdi.sizedefinition_id))   "
						+ "or (slp.definepersize = 'N') ) ) ";
				sqlString = sqlStringCase + sqlString + sqlStringCaseYes + sqlStringSize + " else " + sqlString + sqlStringCaseNo
						+ sqlStringSize + " end ";

				sqlStatement += sqlString + sqlTables + sqlWhere;

				stmt = con.prepareStatement(sqlStatement);

				rs = stmt.executeQuery();
				// Any stock definition row for the product and size is enough for true; the CASE
				// column is selected but never read.
				if (rs.next()) {
					return true;
				}

				return false;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return false;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Function to get stockdefinitionperitems for process non unique stock
	 *
	 */
	@Override
	public ArrayList getProductsForProcessNonUniqueStock(Transaction trans, long fromStockRoomID, long toStockRoomID,
			long minLocationID, long maxLocationTo, String minProductCode, String maxProductCode, String minSizeCode,
			String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo,
			boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo,
			boolean isStoreNonUniqueQtyPerLocationSysSetting) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList aResult = new ArrayList();

		try {
			try {
				// With per-location non-unique quantity on, the quantity comes from the location
				// row. It must then also appear in GROUP BY, so one product and size can give
				// several rows.
				String sqlStatement = " select  sdi.product_id, sdi.sizedefinition_id, p.code, s.code, "
						+ "sum(srg.qtynonuniquereserved )," + (isStoreNonUniqueQtyPerLocationSysSetting ? " sq.qtynonunique " : " sum( srg.qtynonunique)");

				String sqlTables = "  from stockreservationpergrade srg, stockquantity sq , stockdefinitionperitem sdi, "
						+ "product p, sizedefinition s,   qualitygrade q ";

				String sqlWhere = "  where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and  "
						+ " p.product_id = sdi.product_id and srg.qualitygrade_id = q.qualitygrade_id "
						+ "  and s.sizedefinition_id = sdi.sizedefinition_id and sq.stockreservationpergrade_id = "
						+ "srg.stockreservationpergrade_id and  sq.stockroomlocation_id = " + String.valueOf(minLocationID) + " and"
						+ "  sdi.stockroom_id =" + String.valueOf(fromStockRoomID);

				if (!minProductCode.equals(" ")) {
					sqlWhere += " and  p.code >= ? and p.code <= ?";
				}

				if (!minSizeCode.equals(" ")) {
					sqlWhere += " and s.code >= ? and s.code <= ?";
				}

				if (stockGrade != 3) {
					if (stockGrade == 1) {
						sqlWhere += " and q.newgarment  ='Y'";
					} else {
						sqlWhere += " and q.newgarment  ='N'";
					}
				}
				if (bStockCustRelated) {
					sqlWhere += " and sdi.customer_id  = " + String.valueOf(stockCustomerNo);
					String stockCustOwned = "N";
					if (bStockCustOwned) {
						stockCustOwned = "Y";
					}
					sqlWhere += " and sdi.customerowned = '" + stockCustOwned + "'";
				} else {
					// The positive-quantity filter is added only for stock with no customer;
					// customer stock rows are kept even when empty.
					sqlWhere += " and nvl(sdi.customer_id, 0) = 0 and sdi.customerowned = 'N' " +
							(isStoreNonUniqueQtyPerLocationSysSetting ? " and ( sq.qtynonunique + sq.qtyuniquewithmodifications ) > 0 " : " and( ( srg.qtynonunique + srg.qtyuniquewiithmodifreserved )> 0) " );
				}

				// Rows come ordered by product code then size code.
				sqlStatement = sqlStatement + sqlTables + sqlWhere
						+ " group by sdi.product_id, sdi.sizedefinition_id, p.code, s.code " 
						+ (isStoreNonUniqueQtyPerLocationSysSetting ? " , sq.qtynonunique " : "") + "order by p.code, s.code  ";

				stmt = con.prepareStatement(sqlStatement);
				// Bind the code ranges in the order they were appended
				int paramIndex = 1;
				if (!minProductCode.equals(" ")) {
					stmt.setString(paramIndex++, minProductCode);
					stmt.setString(paramIndex++, maxProductCode);
				}
				if (!minSizeCode.equals(" ")) {
					stmt.setString(paramIndex++, minSizeCode);
					stmt.setString(paramIndex++, maxSizeCode);
				}

				rs = stmt.executeQuery();

				Product p;
				SizeDefinition s;

				while (rs.next()) {
					StockDefinitionPerItem sdi = new StockDefinitionPerItem();

					p = new Product(rs.getLong(1));
					p.setCode(rs.getString(3));
					sdi.setProduct(p);

					s = new SizeDefinition(rs.getLong(2));
					s.setCode(rs.getString(4));
					sdi.setSizeDefinition(s);

					// Column 6 is the non-unique quantity and goes into max new; column 5 is the
					// reserved non-unique sum and goes into max used.
					sdi.setMaxQtyNew(rs.getLong(6));
					sdi.setMaxQtyUsed(rs.getLong(5));

					aResult.add(sdi);
				}

				return aResult;
			} catch (Exception e) {
				// Null, not an empty list, tells the caller the query failed; an empty list means
				// no matches.
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

 // This function returns all the stockreservation for this stockroomlocation
	@Override
	public ArrayList getStockResForProcessNonUniqueStock(Transaction trans,long fromStockRoomID, long toStockRoomID,
			long minLocationID,long maxLocationTo, String minProductCode, String maxProductCode, String minSizeCode,
			String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned,long stockCustomerNo,
			boolean bOverflowLocation, boolean bChangeStockCustRelated,
			boolean bChangeStockCustOwned, long changeCustomerNo, boolean isStoreNonUniqueQtyPerLocation)       throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList aResult = new ArrayList();

 		try{
       // get all stockres for stockroomlocation
			String sqlStatement = " select srg.stockdefinitionperitem_id, srg.stockreservationpergrade_id, sdi.product_id, "
					 +"sdi.sizedefinition_id,srg.qtynonunique, srg.qtyuniquewiithmodifreserved,  srg.qualitygrade_id, sdi.defaultsupplier_id "
					 + ((isStoreNonUniqueQtyPerLocation)?", sq.qtynonunique ":", 0 ")
					 ;

		String sqlTables = "  from stockreservationpergrade srg, stockquantity sq " 
			+ ", stockdefinitionperitem sdi, qualitygrade q, product p, sizedefinition s ";
            
		String sqlWhere = "  where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id "
			+ "and   p.product_id = sdi.product_id "
			+ "and srg.qualitygrade_id = q.qualitygrade_id   "
			+ "and s.sizedefinition_id = sdi.sizedefinition_id "
		    + "and sq.stockreservationpergrade_id = srg.stockreservationpergrade_id "
            + "and  sq.stockroomlocation_id = " + minLocationID
		    + " and"  
			+"  sdi.stockroom_id =  " + fromStockRoomID;

        // product and size code bounds are bound as parameters in this order
        ArrayList<String> codeParams = new ArrayList<>();
                   
        // A single space in minProductCode means no product range; only then is the range filter
        // added, and maxProductCode is read only in that case. The two codes are bound in the
        // order they are added to codeParams, which the loop after prepareStatement relies on.
        if(!minProductCode.equals(" ")){
		sqlWhere += " and  p.code >= ? and p.code <= ?";
		codeParams.add(minProductCode);
		codeParams.add(maxProductCode);
        }
        // The size range works the same way as the product range, and its two codes are bound
        // after the product codes when both filters are present.
        if(!minSizeCode.equals(" ")){
		sqlWhere += " and s.code >= ? and s.code <= ?";
		codeParams.add(minSizeCode);
		codeParams.add(maxSizeCode);
        }
        // stockGrade 3 adds no grade filter, 1 keeps only grades with newgarment 'Y', and every
        // other value keeps only 'N'.
        if (stockGrade != 3) {
            if (stockGrade == 1) {
        		sqlWhere += " and q.newgarment  ='Y'";
            } else {
        		sqlWhere += " and q.newgarment  ='N'";

            }
        }
        // Customer-related stock is matched on the customer number and the owned flag. Otherwise
        // only rows with no customer (null or 0), not customer-owned, and with a positive total
        // quantity are kept, where the total is taken per location or per reservation depending on
        // isStoreNonUniqueQtyPerLocation.
        if (bStockCustRelated){
          sqlWhere += " and sdi.customer_id  = " + stockCustomerNo;
          String stockCustOwned = "N";
          if (bStockCustOwned){
            stockCustOwned = "Y"; 
          }
          sqlWhere += " and sdi.customerowned = '" + stockCustOwned + "'";
        } else {
          sqlWhere += " and nvl(sdi.customer_id, 0) = 0"
			+ " and sdi.customerowned = 'N' "
			  + ((isStoreNonUniqueQtyPerLocation)?
				  " and (sq.qtynonunique+sq.qtyuniquewithmodifications)>0 "
				  :" and( ( srg.qtynonunique + srg.qtyuniquewiithmodifreserved )> 0)");
        } 

       
		sqlStatement += sqlTables + sqlWhere; 
       
        stmt = con.prepareStatement(sqlStatement);
        for (int i = 0; i < codeParams.size(); i++) {
          stmt.setString(i + 1, codeParams.get(i));
        }
        rs = stmt.executeQuery();

        while (rs.next()) {
          // Each row becomes a StockReservationPerGrade with its item, product, size, grade and
          // default supplier attached. The select list is srg.stockdefinitionperitem_id,
          // srg.stockreservationpergrade_id, sdi.product_id, sdi.sizedefinition_id, quantities,
          // grade id, supplier id and a stock quantity, in that order, so reordering it changes
          // which value each getter below reads.
          StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(2));
          StockDefinitionPerItem sdi = new StockDefinitionPerItem(rs.getLong(1));
          Product p = new Product(rs.getLong(1));
          p.setCode(rs.getString(2));
          sdi.setProduct(p);
          SizeDefinition s = new SizeDefinition(rs.getLong(3));
          s.setCode(rs.getString(4));
          sdi.setSizeDefinition(s);
          srg.setStockDefinitionPerItem(sdi);
          srg.setQtyNonUnique(rs.getLong(5));
          srg.setQtyUniqueWithModifReserved(rs.getLong(6));
          srg.setQualityGrade(new QualityGrade(rs.getLong(7)));
          sdi.setDefaultSupplier(new Supplier(rs.getLong(8)));
		  // Column 9 is sq.qtynonunique when isStoreNonUniqueQtyPerLocation is true and the
		  // literal 0 otherwise, so with the flag off every result reports zero stock on hand.
		  srg.setQtyOnStock( rs.getLong(9));
          aResult.add(srg);
        }


 		}
 		 catch(Exception e)
        {
            // On any failure the error is handed to ExceptionHandlerServer and null is returned,
            // so callers must tell null (error) from an empty list (no matches).
            ExceptionHandlerServer.handle(e);
            return null;
        }
 		finally{
 			DbUtils.close(rs, stmt);

 		}

        return aResult;
	}

	/*
	 * Returns all stockrooms which are managed by or serviced by <bu>
	 */
	@Override
	public ArrayList getAllStockRoomsServicedByOrManagedByBU (Transaction trans,long userID, BusinessUnit bu)   throws ServerArchipelException { 

		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
 		try{
 			
 		ArrayList stockrooms = new ArrayList();
	
		// A stockroom qualifies if bu manages it, or if it services bu and the given user's user
		// group has bu among its business units. Placeholders 1, 2 and 4 all take bu's ID and 3
		// takes the user ID.
		String sqlStatement = " SELECT * FROM STOCKROOM SR WHERE  SR.MANAGEDBYBU_ID = ? OR ( " +
				" SR.STOCKROOM_ID in (  SELECT SBU.STOCKROOM_ID  FROM STOCKROOMSSERVICINGBU SBU, BUSINESSUNIT BU  " +
				"WHERE BU.BUSINESSUNIT_ID = SBU.BUSINESSUNIT_ID  " +
				"       AND BU.BUSINESSUNIT_ID=? )"+ 
				"   AND EXISTS  " + 
				" (SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG,"+  
				"   USERGROUP UG, SYSTEMUSER S WHERE BUUG.USERGROUP_ID = S.USERGROUP_ID AND " + 
				"    S.USERGROUP_ID = UG.USERGROUP_ID " +
				"    AND S.SYSTEMUSER_ID = ? "+
				"   AND BUUG.BUSINESSUNIT_ID=?)" +
				" )  " +
				"  ";
   
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, bu.getID());
        stmt.setLong(2, bu.getID());
        stmt.setLong(3, userID);
        stmt.setLong(4, bu.getID());
        
        rs = stmt.executeQuery();

        while (rs.next()) {
          StockRoom sr = new StockRoom(rs.getLong(1));
          sr.setCode(rs.getString(2));
          sr.setName(rs.getString(3));
          sr.setManagedByBU(new BusinessUnit(rs.getLong(4)));
          // SELECT * makes these column positions follow the table's column order. Column 5 must
          // not be null here, while column 6 is compared null-tolerantly.
          sr.setServiceToOtherBU(rs.getString(5).equals("Y"));
          sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(6)));
                  
          stockrooms.add(sr);
        }
 
 		 return stockrooms;
 		 }
 		 catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
 		finally{
 			DbUtils.close(rs, stmt); 
 		} 
 		// This is reached only when an exception was handled, because a successful run returns
 		// inside the try.
 		return null;
	}

	/*
	 * Returns all stockrooms wich are managed by the businessunit
	 */
	@Override
	public ArrayList getAllStockRoomsManagedByBU (Transaction trans,BusinessUnit bu)   throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

 		try{
 			
 		ArrayList stockrooms = new ArrayList();
	
		String sqlStatement = " SELECT DISTINCT SR.STOCKROOM_ID, SR.CODE, SR.NAME FROM STOCKROOM SR WHERE SR.MANAGEDBYBU_ID = ?"; 
   
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, bu.getID());
        
        rs = stmt.executeQuery();

        while (rs.next()) {
          StockRoom sr = new StockRoom(rs.getLong(1));
          sr.setCode(rs.getString(2));
          sr.setName(rs.getString(3));
          // The caller's bu instance is shared by every returned stockroom instead of a new
          // BusinessUnit being built for each row.
          sr.setManagedByBU(bu);
          stockrooms.add(sr);
        }
 
 		 return stockrooms;
 		 }
 		 catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
 		finally{
 			DbUtils.close(rs, stmt);

 		} 
 		return null;
	}

 
	@Override
	public ArrayList getAllLocationTypesStockroom(Transaction trans,long stockroomID) throws ServerArchipelException { 
		
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
		 try{
         String sqlStatement = "select  A.STOCKROOM_ID,A.LOCATIONTYPE_ID ,A.PICKINGLOCATION,A.PRIORITY, A.DEFAULTLOCATION,"
               + "B.CODE,B.ACTIVE, B.FACTORYDESCRIPTION, A.USEFORPURCHREQCALCULATION "
               + " from LOCATIONTYPEPERSTOCKROOM A,LOCATIONTYPE B where A.STOCKROOM_ID =  ? "
               + "AND A.LOCATIONTYPE_ID=B.LOCATIONTYPE_ID ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, stockroomID);
         rs = stmt.executeQuery();
         //Set the capacity/size of the arraylist to the result set's fetch size
         al = new ArrayList(rs.getFetchSize());
         while (rs.next()) {
         	// Column reading starts at 2 because column 1 is the stockroom ID, which is already
         	// known from the argument. Each ii++ must follow the select list order exactly.
         	int ii = 2;
           LocationTypePerStockroom lts = new LocationTypePerStockroom();
           lts.setStockroom(new StockRoom(stockroomID));
           lts.setLocationType (new LocationType(rs.getLong(ii++)));
           lts.setPickingLocation (("Y").equals(rs.getString(ii++)));
           lts.setPriority(rs.getInt(ii++));
           lts.setDefaultLocation (("Y").equals(rs.getString(ii++)));
           lts.getLocationType().setCode(rs.getString(ii++));
           lts.getLocationType().setActive("Y".equals(rs.getString(ii++)));
           // Descriptions are fetched with a separate query per row inside the result loop.
           lts.getLocationType().setAllDescriptions(pdDescriptionObject.loadDescriptions(trans,lts.getID()));
           lts.getLocationType().setFactoryDescription(rs.getString(ii++));
           lts.setUseForPurchReqCalculation(rs.getInt(ii++));

           al.add(lts);
         }
         
		 return al;
		 }
		 catch(Exception e)
	        {
	            ExceptionHandlerServer.handle(e);
	        }
	 		finally{
	 			DbUtils.close(rs, stmt);
	 		} 
	 		// After an exception, al may be null if the query failed before allocation, or it may
	 		// hold the rows read so far.
	 		return al;
	}

	
	@Override
	public long insertUpdateLocationType(Transaction trans,PersistentObject po, long parentID, boolean insert, boolean stockStore) throws ServerArchipelException 
	{
	       LocationTypePerStockroom lts = (LocationTypePerStockroom)po;

	        Connection conn = null;
	        PreparedStatement stmt = null;
	        ResultSet rs = null;

	        boolean hasDefault = false;
            // Keep the former defaultlocationID
            long idDefaultLocation = 0;
           
	        long id = 0;
			try {
				conn = trans.getConnection();
				long sysUserID = trans.getSysUserID();
                id = lts.getLocationType().getID();
				// For an update, placeholders 9 and 10 are overwritten with the key values after
				// the nine insert values are set, so UPDATE_LOCTYPE must expect the stockroom ID
				// at 9 and the location type ID at 10, and no useforpurchreqcalculation value in
				// position 9.
				stmt = conn.prepareStatement((insert)?INSERT_LOCTYPE:UPDATE_LOCTYPE);
				stmt.setLong(1,parentID);
				stmt.setLong(2,lts.getLocationType().getID());
				stmt.setString(3,(lts.isDefaultLocation()?"Y":"N"));
				stmt.setString(4,(lts.isPickingLocation() ?"Y":"N"));
				stmt.setString(5,(lts.isValueContribution() ?"Y":"N"));
				stmt.setInt(6,lts.getPriority());
				stmt.setLong(7,sysUserID);
				stmt.setTimestamp(8,new java.sql.Timestamp(System.currentTimeMillis()));
				stmt.setInt(9, lts.isUseForPurchReqCalculation());
				
				if (!insert) {
					stmt.setLong(9, parentID);
					stmt.setLong(10,lts.getLocationType().getID()); 
				}
				stmt.execute();
				stmt.close();
								
                
               // If the location is the default location, remove previous default location. 
               if (!stockStore){  // stockroom location.... 
               if (lts.isDefaultLocation()) {
                   
                   String sqlStatement = "select LOCATIONTYPE_ID from LOCATIONTYPEPERSTOCKROOM A where A.STOCKROOM_ID =  ? "
                                   + "AND A.LOCATIONTYPE_ID<> ? AND A.DEFAULTLOCATION = 'Y'  ";
                   stmt = conn.prepareStatement(sqlStatement);
                   stmt.setLong(1, parentID);
                   stmt.setLong(2, lts.getLocationType().getID());
                   rs = stmt.executeQuery();
                   // Only the first other default found is cleared; if more than one already
                   // exists, the rest stay set to 'Y'.
                   if (rs.next()){
                       idDefaultLocation = rs.getLong(1);
                       hasDefault = true;
                   }
                   rs.close();
                   stmt.close();
                   
                   if (idDefaultLocation != 0 && idDefaultLocation != lts.getLocationType().getID()){
                       // Remove default status for current locationtype
                        sqlStatement = "update LOCATIONTYPEPERSTOCKROOM A set A.DEFAULTLOCATION = 'N' where A.STOCKROOM_ID =  ? "
                        + "AND A.LOCATIONTYPE_ID= ?  ";
                        stmt = conn.prepareStatement(sqlStatement);
                        stmt.setLong(1, parentID);
                        stmt.setLong(2, idDefaultLocation);
                        stmt.executeUpdate();
                        stmt.close();
                       
                   }
                                   
                   
               }
               }

	        } catch (Exception ex) {
	            ExceptionHandlerServer.handle(ex);
	        } finally {
	        	try{
	            DbUtils.close(rs, stmt);
	        	} catch(Exception ex) {
		            ExceptionHandlerServer.handle(ex);
	        	}
	        }
			// The return value is the location type ID of the row written, not a generated key,
			// and it is returned even when an error was handled.
			return id;
	}

	@Override
	public void removeLocationTypeStockroom(Transaction trans,long stockRoomID,long locationTypeID) throws ServerArchipelException {
		 Connection conn = null;
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        try {
	            conn = trans.getConnection();
	            stmt = conn.prepareStatement("delete from LOCATIONTYPEPERSTOCKROOM where stockroom_id = ? and locationtype_id = ?");
	            stmt.setLong(1,stockRoomID);
	            stmt.setLong(2,locationTypeID);
	            
	            int rows = stmt.executeUpdate();
	            // Deleting a row that does not exist is reported as NO_DATA_FOUND through the
	            // shared exception handler.
	            if (rows==0){
	                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	            }
	            
	            // if there was a default location, now make sure that another is selected as a default
	            stmt.close();
	            
	            String sqlStatement = "select LOCATIONTYPE_ID from LOCATIONTYPEPERSTOCKROOM A where A.STOCKROOM_ID =  ? "
	            + "AND A.DEFAULTLOCATION = 'Y'  ";
	            stmt = conn.prepareStatement(sqlStatement);
	            stmt.setLong(1, stockRoomID);
	            rs = stmt.executeQuery();
	            // If no default is left after the delete, one arbitrary remaining row is promoted
	            // using Oracle's ROWNUM. If the stockroom has no rows left, the update changes
	            // nothing.
	            if (!rs.next()){

	            stmt.close();
                
                // Make any of the locationtypes the default
            	sqlStatement = "update LOCATIONTYPEPERSTOCKROOM A set A.DEFAULTLOCATION = 'Y' where A.STOCKROOM_ID =  ? "
                        + "AND ROWNUM = 1  ";
	            stmt = conn.prepareStatement(sqlStatement);
                stmt.setLong(1, stockRoomID);
            	stmt.executeUpdate();
	            }

	        } catch (Exception ex) {
	            ExceptionHandlerServer.handle(ex);
	        }finally{
	            DbUtils.close(rs, stmt);
	        }
	}

	
	/**
	 * Every location type of the stockroom is written as an insert, so existing rows for the same
	 * stockroom and type are not updated by this path.
	 */
	protected void storeAllLocationTypes(Transaction trans,PersistentObject po) throws ServerArchipelException {
		StockRoom stockroom = (StockRoom)po;
		Iterator it;
		if (stockroom.getAllLocationTypes() != null) {
		    it =  stockroom.getAllLocationTypes().iterator();
		    while (it.hasNext()) {
		        LocationTypePerStockroom lts = (LocationTypePerStockroom)it.next();
		        insertUpdateLocationType(trans,lts, stockroom.getID(), true, true);
		    }
		}
	}

	@Override
	public LocationTypePerStockroom getLocationTypeStockroom(Transaction trans,long stockroomID, long locationtypeID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LocationTypePerStockroom lts = null;

		 try{

         String sqlStatement = "SELECT DISTINCT A.STOCKROOM_ID, A.LOCATIONTYPE_ID , A.PICKINGLOCATION, A.PRIORITY, A.DEFAULTLOCATION, A.VALUECONTRIBUTION,"
			 + " B.CODE, B.FACTORYDESCRIPTION, C.CODE, C.NAME, C.MANAGEDBYBU_ID, D.CODE, D.DESCRIPTION, A.USEFORPURCHREQCALCULATION "
			 + "FROM LOCATIONTYPEPERSTOCKROOM A, LOCATIONTYPE B, STOCKROOM C, BUSINESSUNIT D WHERE A.LOCATIONTYPE_ID = B.LOCATIONTYPE_ID "
			 + "AND A.STOCKROOM_ID = C.STOCKROOM_ID "
			 + "AND C.MANAGEDBYBU_ID = D.BUSINESSUNIT_ID "
			 + "AND A.STOCKROOM_ID =  ? AND A.LOCATIONTYPE_ID = ? ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, stockroomID);
         stmt.setLong(2, locationtypeID);
         rs = stmt.executeQuery();

         if (rs.next()) {

         	// Columns are read from 2 onward in select order. The header fields come from
         	// STOCKROOM and BUSINESSUNIT, which are joined only to fill the returned stockroom.
         	int ii = 2;
            lts = new LocationTypePerStockroom();
            lts.setStockroom(new StockRoom(stockroomID));
            lts.setLocationType (new LocationType(rs.getLong(ii++)));
            lts.setPickingLocation (("Y").equals(rs.getString(ii++)));
            lts.setPriority(rs.getInt(ii++));
            lts.setDefaultLocation (("Y").equals(rs.getString(ii++)));
            lts.setValueContribution (("Y").equals(rs.getString(ii++)));
            lts.getLocationType().setCode(rs.getString(ii++));
            lts.getLocationType().setFactoryDescription(rs.getString(ii++));
            lts.getLocationType().setAllDescriptions(pdDescriptionObject.loadDescriptions(trans,lts.getID()));
 
            // Header information
            lts.getStockroom().setCode(rs.getString(ii++));
            lts.getStockroom().setName(rs.getString(ii++));
            lts.getStockroom().setManagedByBU(new BusinessUnit(rs.getLong(ii++)));
            lts.getStockroom().getManagedByBU().setCode(rs.getString(ii++));
            lts.getStockroom().getManagedByBU().setDescription(rs.getString(ii++));

            lts.setUseForPurchReqCalculation(rs.getInt(ii++));
         }
         
         rs.close();
        stmt.close();
		 }
		 catch(Exception e)
	     {
	            ExceptionHandlerServer.handle(e);
	     }
	 	finally
	 	{
	 		DbUtils.close(rs, stmt);
	 	} 
		// The result is null when no row matches or when an error was handled.
		return lts;
	}

    
    
   @Override
   public ArrayList getAvailableLocationTypesStockroom(Transaction trans, long stockroomID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList al = null;
       try {
           // Returns active location types not yet linked to the given stockroom.
           String sqlStatement = "SELECT A.LOCATIONTYPE_ID, A.CODE, A.PICKINGLOCATION, " +
               " A.VALUECONTRIBUTION, A.PRIORITY, A.FACTORYDESCRIPTION, A.USEFORPURCHREQCALCULATION " +
               " FROM LOCATIONTYPE A " +
               "WHERE  A.ACTIVE = 'Y' AND A.LOCATIONTYPE_ID NOT IN (SELECT LOCATIONTYPE_ID FROM LOCATIONTYPEPERSTOCKROOM WHERE STOCKROOM_ID =?)";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, stockroomID);
           rs = stmt.executeQuery();
           // The fetch size is only an initial capacity, and the list grows as rows are added.
           al = new ArrayList<LocationType>(rs.getFetchSize());
           // This local helper hides the field and reads descriptions from LOCATIONTYPE_DESC.
           DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("LOCATIONTYPE_DESC");
           while (rs.next()) {
               int ii = 1;
               LocationType lts = new LocationType();
               lts.setID(rs.getLong(ii++));
               lts.setCode(rs.getString(ii++));
               // Flags are stored as 'Y'. Any other value, including null, is false; this
               // comparison is case-sensitive.
               lts.setPickingLocation("Y".equals(rs.getString(ii++)));
               lts.setValueContribution("Y".equals(rs.getString(ii++)));
               lts.setPriority(rs.getInt(ii++));
               lts.setFactoryDescription(rs.getString(ii++));
               lts.setUseForPurchReqCalculation(rs.getInt(ii++));
                  // load descriptions
               lts.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, lts.getID()));
               al.add(lts);
           }
       } catch (Exception e) {
           // If the failure comes before the list is created, null is returned.
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(rs, stmt);
       }
       return al;
   }

    
    
    
   @Override
   public boolean isBUServicingStockroom(Transaction trans, long stockRoomID, long businessUnitID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           String sqlStatement = " select sbu.stockroom_id from stockroomsservicingbu sbu where sbu.stockroom_id = ? " +
               " and sbu.businessunit_id = ? ";
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           stmt.setLong(idx++, stockRoomID);
           stmt.setLong(idx++, businessUnitID);
           rs = stmt.executeQuery();
           // Any link row for this stockroom and business unit means the unit is serviced.
           if (!rs.next()) {
             return false;
           }
           else {
             return true;  
           }
       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           // An error answers false, the same as no link.
           return false;
       } finally {
           DbUtils.close(rs, stmt);
       }
   }

   
   
    public ArrayList getAllLocationTypesPerStockroom(Transaction trans, long stockroomID) throws ServerArchipelException {
        // Without the code filter, every location type linked to the stockroom is returned.
        return getAllLocationTypesPerStockroom(trans, stockroomID, false);
    }

 

   @Override
   public ArrayList getAllLocationTypesPerStockroom(Transaction trans, long stockroomID, boolean locationOverflowPick) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList al = null;
       boolean hasModuleStockInventoryScan = false;
       try {
           // A failed module lookup is treated as the module being absent, so INSPECT locations
           // are then left out of the filter.
           hasModuleStockInventoryScan = AppServer.getInstance().hasModule("STOCKINVENTORYSCAN");
       }
       catch (Exception ex) {
           hasModuleStockInventoryScan = false;    
       }
       try {
           String sqlStatement = " SELECT LT.LOCATIONTYPE_ID, LT.CODE, LT.FACTORYDESCRIPTION " +
               "       , (SELECT LTD.DESCRIPTION FROM LOCATIONTYPE_DESC LTD WHERE LTD.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID " +
               "                 AND LTD.LANGUAGE_ID = ?) " +
               "FROM LOCATIONTYPEPERSTOCKROOM T, LOCATIONTYPE LT " + 
               " WHERE T.STOCKROOM_ID = ? " +
               "      AND LT.LOCATIONTYPE_ID = T.LOCATIONTYPE_ID ";
           // The code filter adds two placeholders, or three when the inventory scan module is
           // present. The setString calls below must match that count.
           if (locationOverflowPick) {
                sqlStatement = sqlStatement + "AND (LT.CODE = ? " + 
                    " OR LT.CODE = ? " + (hasModuleStockInventoryScan ? " OR LT.CODE = ? " : " ") + ")";
           }
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           // The language ID is bound first because the description subselect comes before the
           // WHERE clause in the statement.
           stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
           stmt.setLong(idx++, stockroomID);
           if (locationOverflowPick) {
               stmt.setString(idx++, "OVERFLOW");
               stmt.setString(idx++, "PICK");
               if (hasModuleStockInventoryScan) {
                    stmt.setString(idx++, "INSPECT");
               }
           }
           rs = stmt.executeQuery();
           al = new ArrayList<LocationType>(rs.getFetchSize());
           LocationType lts = null;
           while (rs.next()) {
               idx = 1;
                   lts = new LocationType();
                   lts.setID(rs.getLong(idx++));
                   lts.setCode(rs.getString(idx++));
                   lts.setFactoryDescription(rs.getString(idx++));
                   // Only the current language's description is loaded. The subselect yields null
                   // when no description exists in that language.
                   lts.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                   al.add(lts);
           }
       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(rs, stmt);
       }
       return al;
   }

    
   @Override
   public boolean existDefectItemsInStock(Transaction trans, long stockRoomID) throws ServerArchipelException { 
       
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;

       // A stockroom counts as holding defect items only if some defect-grade row has a non-zero
       // total of unique, modified-unique and non-unique quantity.
       String sqlStatement = "SELECT * " +
           "FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C," + 
           "QUALITYGRADE Q " +
           "WHERE A.STOCKROOM_ID = ? " +
           "AND A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID " +
           "AND B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID " +
           "AND B.QUALITYGRADE_ID = Q.QUALITYGRADE_ID " +
           "AND UPPER(Q.DEFECTITEM) = 'Y' " +
           "AND C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE <> 0 ";

       try {

           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, stockRoomID);

           rs = stmt.executeQuery();
           
           // One matching row is enough, so the remaining rows are not read.
           if (!rs.next()) {
               return false;
           }
           else {
               return true;
           }

       } catch (Exception e) {
           // An error answers true, so callers act as if defect stock exists.
           ExceptionHandlerServer.handle(e);
           // Return a default value
           return true;
       } finally {
           DbUtils.close(rs, stmt);
       }
   }

   
   
    /**
     * Check if deleting this item is safe.
     *
     * @return boolean can delete
     */
    @Override
    public boolean canDeleteStockRoomLocationType(Transaction trans, long stockRoomID, long locationTypeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT A.STOCKROOM_ID " +
                "FROM STOCKROOMLOCATION A " + 
                "WHERE A.STOCKROOM_ID = ? AND A.LOCATIONTYPE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, locationTypeID);
            rs = stmt.executeQuery();
            // Any location of this type in the stockroom blocks deletion.
            if (rs.next()) {
                // already in use
                return false;
            }
            rs.close();
            stmt.close();

        } catch (Exception e) {
            // An error answers true, so the deletion is allowed to proceed.
            ExceptionHandlerServer.handle(e);
            // Return a default value: we should not be here
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

   /**
    * @blfMethod Get all StockRooms by priorities
   */
   @Override
   public ArrayList getAllStockRoomsByPriorities(Transaction trans, SelectionCriteria sc, BusinessUnit bu,
                                                 boolean justFirstRecord) throws
       ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList al = null;
       // A null business unit gives 0, which leaves the query unfiltered across all business
       // units.
       long idBU = (bu != null) ? bu.getID() : 0;
       try {
           String sqlStatement = " SELECT A.STOCKROOM_ID,A.CODE,A.NAME,A.MANAGEDBYBU_ID,A.RESPONSIBLEEMPLOYEE_ID, A.REMARK, A.SERVICETOOTHERBU," +
               "A.VOLUMECHECK,A.SERVICEGARMENT,A.SERVICENONGARMENT,A.SERVICEEMBLEM,A.SERVICEDISPOSIBLE, A.SYSTEMUSER_ID,A.TIMESTAMP," +
               "B.DESCRIPTION, C.NAME," +
               "A.PASSWORDAPPROVEPO,A.PASSWORDAPPROVEWO, A.DELIVERYADDRESS_ID,  " +
               "A.USEGRADECATEGORYDEFECT ,A.INTERNALSUPPLIER, A.INTERNALCUSTOMER, " +
               "A.REGISTERPICKINGFROMSTOCK, A.REGISTERPICKINGFORWORKORDER, A.REGISTERPICKINGFORGENERALPOOL, " +
               "A.REGISTERPICKINGFORCUSTOMERPOOL, A.REGISTERPICKINGFORSALESNOTE, A.REGISTERPICKINGFORSTOCKDELIVER, " +
               "A.REGISTERPICKINGFORMOUNTING, A.CREATEPICKLISTPERAREA,  " +
               "A.PICKGROUPMINBATCHQTY, A.PICKGROUPMAXBATCHQTY, D.PRIORITY  " +
               "FROM STOCKROOM A, BUSINESSUNIT B, EMPLOYEE C, STOCKROOMSSERVICINGBU D  " +
               "WHERE A.MANAGEDBYBU_ID = B.BUSINESSUNIT_ID  " +
               "AND A.RESPONSIBLEEMPLOYEE_ID = C.EMPLOYEE_ID  " +
               "AND A.STOCKROOM_ID = D.STOCKROOM_ID  " +
               "AND B.BUSINESSUNIT_ID = D.BUSINESSUNIT_ID ";

           if (idBU > 0) {
               // The ID is appended as a numeric literal rather than a placeholder, and only when
               // positive.
               sqlStatement += " AND B.BUSINESSUNIT_ID = " + idBU;
           }

           // Rows come back in ascending priority, so with justFirstRecord the result holds the
           // stockroom with the lowest priority value.
           sqlStatement += " ORDER BY D.PRIORITY";
           stmt = con.prepareStatement(sqlStatement);
           rs = stmt.executeQuery();
           al = new ArrayList<StockRoom>(rs.getFetchSize());
           while (rs.next()) {
               long id = rs.getLong(1);
               int index = 1;
               // Column 1 was already read as the ID, so the index starts at column 2.
               index++;
               StockRoom stockroom = new StockRoom(id);
               stockroom.setCode(rs.getString(index++));
               stockroom.setName(rs.getString(index++));
               long managedByBuID = rs.getLong(index++);
               // wasNull tells a SQL NULL apart from an ID of 0. NULL leaves no business unit on
               // the stockroom.
               if (rs.wasNull()) {
                   stockroom.setManagedByBU(null);
               } else {
                   stockroom.setManagedByBU(new BusinessUnit(managedByBuID));
               }
               long responsibleEmployeeID = rs.getLong(index++);
               if (rs.wasNull()) {
                   stockroom.setResponsibleEmployee(null);
               } else {
                   stockroom.setResponsibleEmployee(new Employee(
                       responsibleEmployeeID));
               }
               stockroom.setRemark(rs.getString(index++));
               stockroom.setServiceToOtherBU("Y".equals(rs.getString(index++)));
               stockroom.setVolumeCheck("Y".equals(rs.getString(index++)));
               stockroom.setServiceGarment("Y".equals(rs.getString(index++)));
               stockroom.setServiceNonGarment("Y".equals(rs.getString(index++)));
               stockroom.setServiceEmblem("Y".equals(rs.getString(index++)));
               stockroom.setServiceDisposible("Y".equals(rs.getString(index++)));
               stockroom.setSystemUserID(rs.getLong(index++));
               stockroom.setTimestamp(rs.getTimestamp(index++));
               // The inner joins with BUSINESSUNIT and EMPLOYEE keep only rows whose managing unit
               // and responsible employee exist. This column order must match the SELECT list.
               stockroom.getManagedByBU().setDescription(rs.getString(index++));
               stockroom.getResponsibleEmployee().setName(rs.getString(index++));
               stockroom.setPasswordApprovePo(rs.getString(index++));
               stockroom.setPasswordApproveWo(rs.getString(index++));
               // The address is built from the raw ID. A NULL column reads as 0.
               stockroom.setDeliveryAddress(new Address(rs.getLong(index++)));
               // These flags compare case-insensitively, so 'y' also counts as true. Null or any
               // other value is false.
               stockroom.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setInternalSupplier("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setInternalCustomer("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingFromStock("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setRegisterPickingForMounting("Y".equalsIgnoreCase(rs.getString(index++)));
               stockroom.setCreatePickListPerArea(rs.getInt(index++));
               stockroom.setPickGroupMinBatchQty(rs.getInt(index++));
               stockroom.setPickGroupMaxBatchQty(rs.getInt(index++));

               stockroom.setPriorityPerBu(rs.getInt(index++));

               // One extra address lookup runs per stockroom, in the same transaction.
               pdAddress.loadInfo(trans, stockroom.getDeliveryAddress());
               al.add(stockroom);

               // The break comes after the add, so the list holds at most one stockroom.
               if (justFirstRecord) {
                   break;
               }

           }
       } catch (Exception e) {
           // After an error the handler runs. The return is then null if the failure came before
           // the list was created, otherwise whatever rows were already added.
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(rs, stmt);
       }
       return al;
   }

   @Override
   public long getTransitInOut(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean in, int unique, boolean defectItem) throws
       ServerArchipelException { // in = true then qty in transit for this item TO this stockroom
                                 // in = false then qty in transit for this item FROM this stockroom
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           // Each line's transit quantity is shipped minus accepted minus rejected. For example,
           // 10 shipped, 6 accepted and 1 rejected leaves 3 in transit. SUM over no matching rows
           // yields SQL NULL.
           String sqlStatement = " SELECT SUM(STL.QTYSHIPPED - STL.QTYACCEPTED - STL.QTYREJECTED) " +
               " FROM STOCKTRANSFERLINE STL, STOCKTRANSFERHEADER STH, QUALITYGRADE QG " +
               " WHERE STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID " +
               " AND STL.QUALITYGRADE_ID = QG.QUALITYGRADE_ID ";
           // Only 0 and 2 filter on UNIQUELYCODED. Any other value, such as 1, counts lines of
           // both kinds. The value is appended as a literal, so it takes no placeholder and does
           // not shift the parameter order.
           if ((unique == 2) || (unique == 0)) {
               sqlStatement += " AND STL.UNIQUELYCODED =  " + unique;
           }
           // With in true the stockroom is the target of the transfer, with in false it is the
           // source. Either way it is the first placeholder.
           if (in) {
               sqlStatement += " AND STH.TARGETSTOCKROOM_ID = ? ";
           } else {
               sqlStatement += " AND STH.SOURCESTOCKROOM_ID = ? ";
           }
           // Customer, size and quality grade filter only when their ID is positive. A value of 0
           // means any.
           if (customerRelatedID > 0) {
               sqlStatement += " AND STL.CUSTOMER_LINK_ID = ? ";
           }
           if (sizeID > 0) {
               sqlStatement += " AND STL.SIZEDEFINITION_LINK_ID = ? ";
           }
           sqlStatement += " AND STL.PRODUCT_LINK_ID = ? ";
           if (qualityGradeID > 0) {
               sqlStatement += " AND STL.QUALITYGRADE_ID = ? ";
           }
           sqlStatement += " AND QG.NEWGARMENT = ? AND QG.DEFECTITEM = ? ";
           stmt = con.prepareStatement(sqlStatement);
           int i = 1;
           // Parameters must be bound in the same order the clauses were appended: stockroom,
           // customer, size, product, grade, new flag, defect flag.
           stmt.setLong(i++, stockRoomID);
           if (customerRelatedID > 0) {
               stmt.setLong(i++, customerRelatedID);
           }
           if (sizeID > 0) {
               stmt.setLong(i++, sizeID);
           }
           stmt.setLong(i++, productID);
           if (qualityGradeID > 0) {
               stmt.setLong(i++, qualityGradeID);
           }
           stmt.setString(i++, (newItem) ? "Y" : "N");
           stmt.setString(i++, (defectItem) ? "Y" : "N");
           rs = stmt.executeQuery();
           long sum = 0;

           // The aggregate returns one row even when nothing matches. getLong reads a NULL sum as
           // 0, so no transit gives 0.
           if (rs.next()) {
               rs.getString(1);
               sum = rs.getLong(1);
           }

           return sum;

       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           // Return a default value: we should not be here
           return 0;
       } 
       finally {
           DbUtils.close(rs, stmt);
       }
   }

    
    
    
  /**
    * @blfTransactionNeeded
    * @blfMethod Get the product value of an array of products, without determining the valuation method
    *
    * @param trans the transaction
    * @param prodList the array with products
    * @param defaultSupplierID the default supplier
    *
    * @return the product value
    */
   @Override
   public StockValueDTO getProductValue(Transaction trans, ArrayList prodList, long defaultSupplierID) throws ServerArchipelException {
        // This delegates with false as the final argument.
        return getProductValue(trans, prodList, defaultSupplierID, false);
    }

    /**
     * Determines the average value of the given products according to their stock valuation method
     * @param trans (Transaction)
     * @param prodList
     * @param defaultSupplierID
     * @param determineValuationMethod
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public StockValueDTO getProductValue(Transaction trans, ArrayList prodList, long defaultSupplierID, boolean determineValuationMethod) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductSizeQuality psq;
        Iterator it;
        StockValueDTO valueDTO = new StockValueDTO();
        double value = 0;
        double valueTotal = 0;
        String sqlStatement;
        int valMethod = 0;
        long qualityGrade_ID = 0L;
        long sdi_ID = 0L;

        try {

            if (prodList.size() > 0) {

                it = prodList.iterator();

                while (it.hasNext()) {

                    psq = (ProductSizeQuality) it.next();

                    qualityGrade_ID = psq.getQualityGradeId();

                    // When the method is not determined here, the value stored on each product is
                    // used. The last product's method is what the DTO reports.
                    if (determineValuationMethod) { //valuation method must be determined otherwise it is determined earlier

                        sqlStatement = " SELECT QG.STOCKVALUATIONMETHOD, QG.QUALITYGRADE_ID "
                                + " FROM STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG "
                                + " WHERE SRG.QUALITYGRADE_ID=QG.QUALITYGRADE_ID "
                                + " AND SRG.STOCKRESERVATIONPERGRADE_ID = ? ";

                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, psq.getStockReservationPerGrade_ID());
                        rs = stmt.executeQuery();
                        // If the reservation has no row, valMethod keeps the previous product's
                        // method, or 0 (purchase price) for the first product.
                        if (rs.next()) {
                            valMethod = rs.getInt(1);
                        }
                        rs.close();
                        stmt.close();

                    } else {
                        valMethod = psq.getValuationMethod();
                    }

                    // The query below also replaces qualityGrade_ID, so the grade from the
                    // reservation row wins over the one carried by the product when no definition
                    // id is set.
                    if (psq.getStockDefinitionPerItem_ID() == 0) { //not filled in

                        sqlStatement = " SELECT STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID "
                                + "  FROM STOCKRESERVATIONPERGRADE "
                                + " WHERE STOCKRESERVATIONPERGRADE_ID = ?";

                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, psq.getStockReservationPerGrade_ID());
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            sdi_ID = rs.getLong(1);
                            qualityGrade_ID = rs.getLong(2);
                        }
                        rs.close();
                        stmt.close();
                    } else {
                        sdi_ID = psq.getStockDefinitionPerItem_ID();
                    }

                    // Once looked up, defaultSupplierID is no longer negative, so the first
                    // product's default supplier is reused for every later product in the list.
                    if (defaultSupplierID < 0) { // look up the default supplier only when none was given
                        sqlStatement = " SELECT DEFAULTSUPPLIER_ID "
                                + " FROM STOCKDEFINITIONPERITEM "
                                + " WHERE STOCKDEFINITIONPERITEM_ID = ?";

                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, sdi_ID);
                        rs = stmt.executeQuery();
                        // The result of next() is ignored, so a missing STOCKDEFINITIONPERITEM row
                        // makes getLong throw, and the remaining products are skipped.
                        rs.next();
                        defaultSupplierID = rs.getLong(1);
                        rs.close();
                        stmt.close();
                    }

                    switch (valMethod) {
                        // The supplier goes to the purchase-price function, so a negative supplier
                        // argument never reaches here; it is replaced by the default supplier
                        // above.
                        case 0: // Purchase price
                            sqlStatement = " SELECT F_PURCHASEPRICE(?, SDI.PRODUCT_ID,SDI.SIZEDEFINITION_ID,SYSDATE) "
                                    + " FROM STOCKDEFINITIONPERITEM SDI "
                                    + " WHERE SDI.STOCKDEFINITIONPERITEM_ID = ? ";
                            stmt = con.prepareStatement(sqlStatement);
                            stmt.setLong(1, defaultSupplierID);
                            stmt.setLong(2, sdi_ID);
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                value = rs.getDouble(1);
                            }
                            break;
                        case 1: // FIFO

                            // Quantity-weighted average of the FIFO piece values; DECODE returns 0
                            // when total stock is 0 to avoid dividing by zero. E.g. 2 pieces at 5
                            // and 3 at 10 give 40 / 5 = 8.
                            sqlStatement = " SELECT DECODE (SUM(SF.QTYACTUALSTOCK), 0 , 0, SUM(SF.QTYACTUALSTOCK * SF.PIECEVALUE)"
                                    + " / SUM(SF.QTYACTUALSTOCK)) "
                                    + " FROM STOCKVALUEFIFO SF,STOCKRESERVATIONPERGRADE SRG "
                                    + " WHERE SF.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
                                    + " AND SRG.STOCKDEFINITIONPERITEM_ID = ? "
                                    + " AND SRG.QUALITYGRADE_ID = ?";

                            stmt = con.prepareStatement(sqlStatement);
                            stmt.setLong(1, sdi_ID);
                            stmt.setLong(2, qualityGrade_ID);
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                value = rs.getDouble(1);
                            }
                            break;
                        case 2: // Average
                            sqlStatement = " SELECT  F_GETAVGPURCHASEPRICE(SRG.STOCKRESERVATIONPERGRADE_ID) "
                                    + " FROM STOCKRESERVATIONPERGRADE SRG "
                                    + " WHERE SRG.STOCKDEFINITIONPERITEM_ID = ? "
                                    + " AND SRG.QUALITYGRADE_ID = ?";

                            stmt = con.prepareStatement(sqlStatement);
                            stmt.setLong(1, sdi_ID);
                            stmt.setLong(2, qualityGrade_ID);
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                value = rs.getDouble(1);
                            }
                            break;
                        case 3: // Fixed-Settle
                            sqlStatement = " SELECT  F_GetFixedSettlePrice(srg.StockReservationPerGrade_ID) "
                                    + " FROM StockReservationPerGrade srg "
                                    + " WHERE srg.StockDefinitionPerItem_ID = ? "
                                    + " AND srg.QualityGrade_ID = ?";

                            stmt = con.prepareStatement(sqlStatement);
                            stmt.setLong(1, sdi_ID);
                            stmt.setLong(2, qualityGrade_ID);
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                value = rs.getDouble(1);
                            }
                            value += 0d;
                            break;
                    }

                    // Closes the statement from the switch branch. If no case ran, the ones closed
                    // earlier are closed again.
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();

                    }
                    // value is not reset per product, so when a query returns no row, or valMethod
                    // matches no case, the previous product's price is added again.
                    valueTotal += value;

                } //end while products

                // The result is the plain mean of per-product prices, not weighted by quantity;
                // e.g. prices 10, 20 and 30 give 20. Products whose lookups found no row still
                // count in the divisor.
                valueTotal = (valueTotal / prodList.size());
            } //end if prodList.size>0

            valueDTO.setStockValuationMethod(valMethod);
            valueDTO.setCalculationPrice(valueTotal);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            valueDTO.setCalculationPrice(valueTotal);
            // Returning from finally discards any exception still in flight, so this method always
            // yields a DTO; on a failure after some products were summed, the calculation price is
            // the partial, undivided total.
            return valueDTO;
        }
    }

    /**
     * Returns the quantity picked but not yet issued or cancelled, summed over matching pick list
     * lines and never below 0.
     */
    @Override
    public long getPicked(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, int unique, boolean defectItem) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        int i;
        long result = 0;

        try {

            // Per line, the origin rows count the larger of issued and picked, plus cancelled. A
            // line without origin rows makes the subtraction null, so it drops out of the SUM.
            sqlStatement = " SELECT greatest( SUM(PLL.QTYPICKED -"
                    + " (SELECT SUM(greatest(PLO.QTYISSUED, plo.qtypicked) + PLO.QTYCANCELLED)"
                    + " FROM PICKLISTLINEORIGIN PLO WHERE PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID)), 0 ) "
                    + " FROM PICKLISTLINE PLL, QUALITYGRADE QG, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG "
                    + " WHERE PLL.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
                    + " AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
                    + " AND SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID ";

            // unique 2 selects stock types 2 and 3, unique 0 selects type 1, and any other value
            // applies no stock-type filter.
            if (unique == 2) {
                sqlStatement += " AND PLL.STOCKTYPE IN (2,3) ";
            }
            if (unique == 0) { 
                sqlStatement += " AND PLL.STOCKTYPE = 1 ";
            }

            sqlStatement += " AND SDI.STOCKROOM_ID = ? ";

            // A customer id of 0 or less matches only stock with no customer, not stock of every
            // customer.
            if (customerRelatedID > 0) {
                sqlStatement += " AND SDI.CUSTOMER_ID = ? ";
            } else {
                sqlStatement += " AND nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            }
            if (sizeID > 0) {
                sqlStatement += " AND SDI.SIZEDEFINITION_ID = ? ";
            }
            sqlStatement += " AND SDI.PRODUCT_ID = ? ";
            if (qualityGradeID > 0) {
                sqlStatement += " AND SRG.QUALITYGRADE_ID = ? ";
            }
            sqlStatement += " AND QG.NEWGARMENT = ? AND QG.DEFECTITEM = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound in the same order the optional conditions were appended; adding
            // a condition above means adding its bind here in the same position.
            i = 1;

            stmt.setLong(i++, stockRoomID);
            if (customerRelatedID > 0) {
                stmt.setLong(i++, customerRelatedID);
            }
            if (sizeID > 0) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, productID);
            if (qualityGradeID > 0) {
                stmt.setLong(i++, qualityGradeID);
            }
            // The quality-grade flags are stored as Y/N.
            stmt.setString(i++, (newItem ? "Y" : "N"));
            stmt.setString(i++, (defectItem ? "Y" : "N"));

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns back-order allocations from both allocation tables for the matching reservations.
     * Unlike getPicked, unique is a boolean: true means stock types 2 and 3, false means type 1.
     */
    @Override
    public long getAllocations(Transaction trans, long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean unique, boolean defectItem) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        int i;
        long result = 0;

        try {
            // Each NVL makes a table without allocations add 0 instead of turning the sum null.
            // One row comes back per reservation, and only the first row is read.
            sqlStatement = " SELECT NVL((SELECT SUM(BOAWOL.QUANTITYALLOCATED) "
                    + "           FROM BACKORDERALLOCATIONWOL BOAWOL "
                    + "          WHERE BOAWOL.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID"
                    + (unique ? " AND BOAWOL.STOCKTYPE IN (2,3) " : " AND BOAWOL.STOCKTYPE = 1 ")
                    + "), 0) "
                    + " + "
                    + "        NVL((SELECT SUM(BOAWOLE.QUANTITYALLOCATED) "
                    + "           FROM BACKORDERALLOCATIONWOLE BOAWOLE "
                    + "          WHERE BOAWOLE.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID"
                    + (unique ? " AND BOAWOLE.STOCKTYPE IN (2,3) " : " AND BOAWOLE.STOCKTYPE = 1 ")
                    + "), 0) "
                    + " FROM QUALITYGRADE QG, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG "
                    + " WHERE SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
                    + " AND SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID ";

            sqlStatement += " AND SDI.STOCKROOM_ID = ? ";
            if (customerRelatedID > 0) {
                sqlStatement += " AND SDI.CUSTOMER_ID = ? ";
            } else {
                sqlStatement += " AND nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            }
            if (sizeID > 0) {
                sqlStatement += " AND SDI.SIZEDEFINITION_ID = ? ";
            }
            sqlStatement += " AND SDI.PRODUCT_ID = ? ";
            if (qualityGradeID > 0) {
                sqlStatement += " AND SRG.QUALITYGRADE_ID = ? ";
            }
            sqlStatement += " AND QG.NEWGARMENT = ? AND QG.DEFECTITEM = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // The bind order must follow the order of the optional conditions appended above.
            i = 1;
            stmt.setLong(i++, stockRoomID);
            if (customerRelatedID > 0) {
                stmt.setLong(i++, customerRelatedID);
            }
            if (sizeID > 0) {
                stmt.setLong(i++, sizeID);
            }
            stmt.setLong(i++, productID);
            if (qualityGradeID > 0) {
                stmt.setLong(i++, qualityGradeID);
            }
            stmt.setString(i++, (newItem ? "Y" : "N"));
            stmt.setString(i++, (defectItem ? "Y" : "N"));

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * checks whether given stockroom is managed by given businessunit
     *
     * @param trans
     * @param stockRoomID
     * @param buID
     * @return
     * @throws ServerArchipelException
     */
    public boolean isBUManagedByStockroom(Transaction trans, long stockRoomID, long buID) throws ServerArchipelException {

        SelectionCriteria sc = new SelectionCriteria();
        String sql = " select count (*) from stockroom a "
                + "    where 1 = 1 "; //for readability
        sc.addCondition("A.MANAGEDBYBU_ID", 1, buID, 9);
        sc.addCondition("A.STOCKROOM_ID", 1, stockRoomID, 9);

        int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql, sc), -1);

        return (count > 0);

    }

    /**
     * get password of stockroom
     *
     * @param trans
     * @param stockRoomID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public String getStockroomPassword(Transaction trans, long stockRoomID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";

        try {
            sqlStatement = "SELECT  S.PASSWORDAPPROVEWO FROM STOCKROOM S WHERE S.STOCKROOM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getString(1);
            } else {
                return "";
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return "";
    }

    @Override
    public ArrayList getAllStockRoomsTOM(Transaction trans, int typeOfMerchandise, long plantID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stockrooms;
        try {
            stockrooms = new ArrayList();

            String sqlStatement = "select s.stockroom_id,s.code,s.name\n"
                    + "                from stockroom s\n"
                    + "                where s.managedbybu_id in (select bu.businessunit_id from businessunit bu where bu.plant_id = ?)\n";

            switch (typeOfMerchandise) {
                case 0://nongarment
                    break;
                case 1:// servicenongarment = 'Y'
                    sqlStatement += "and s.servicenongarment = ? ";
                    break;
                case 2:// servicegarment ='Y'
                    sqlStatement += "and s.servicegarment = ? ";
                    break;
                case 3:// servicenongarment = 'Y' OR servicegarment = 'Y'
                    sqlStatement += "and (s.servicenongarment = ? or s.servicegarment = ?)";
                    break;
                case 4: // serviceemblem = 'Y'
                    sqlStatement += "and s.serviceemblem = ? ";
                    break;
                default:
                    break;
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            // only the service filters above carry a second parameter
            if (typeOfMerchandise >= 1 && typeOfMerchandise <= 4) {
                stmt.setString(2, "Y");
            }
            if (typeOfMerchandise == 3) {
                stmt.setString(3, "Y");
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                StockRoom sr = new StockRoom(rs.getLong(1));
                sr.setCode(rs.getString(2));
                sr.setName(rs.getString(3));
                stockrooms.add(sr);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockrooms;
    }

    @Override
    public StockRoom getDefaultStockroomForPLPC(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkAlsoPLPC) throws ServerArchipelException {
        return getDefaultStockroomForPLPC(trans, customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkAlsoPLPC, -1L);
    }

    /**
     * RETURNS NULL WHEN NO SOURCE GIVES A STOCKROOM. SQL ERRORS ARE PASSED TO THE EXCEPTION
     * HANDLER AND WHATEVER WAS FOUND SO FAR IS RETURNED.
     */
    @Override
    public StockRoom getDefaultStockroomForPLPC(Transaction trans,
                                                long customerID, long productID, long sizeID,
                                                long finishingMethodID, long reasonCodeID,
                                                boolean checkAlsoPLPC, long businessUnitID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null,         // FOR THE STOCKROOM
                stmtStockRoom = null, // FOR THE STOCKROOM
                stmtReasonCode = null, // FOR THE REASON CODE
                stmtCustomerActivities = null; // FOR THE CUSTOMER ACTIVITIES
        ResultSet rs = null,
                rsStockRoom = null,
                rsReasonCode = null,
                rsCustomerActivities = null;;
        StockRoom defaultStockroom = null;
        Date currentDate = new Date(System.currentTimeMillis());
        long defaultStockroomID = -1;
        // -1 MEANS USE THE CURRENT BUSINESS UNIT OF THE SESSION.
        businessUnitID = businessUnitID == -1 ? getSession().getCurrentBusinessUnit().getID()
                : businessUnitID;
        int i = 10;
        try {
            // IF CHECKALSOPLPC -> DEFAULT STOCKROOM COMING FROM PRODUCTLISTPERCUSTOMER
            if (checkAlsoPLPC) {
                stmt = getStatementForDefaultStockroomForPLPC(trans,
                        currentDate, customerID, productID,
                        sizeID, finishingMethodID, reasonCodeID, checkAlsoPLPC);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // STOCKROOM START FROM POSITION 1
                    int index = 1;
                    i = 10;
                    // LOOP ON ELEMENS, FROM 10 TO 1
                    while (i > 0) {
                        defaultStockroomID = rs.getLong(index++);// AFTER INCREMENT
                        // IF WASNULL SKIP THE FIXED COLUMN AND GO TO THE NEXT LEVEL
                        if (rs.wasNull()) {
                            index++;
                            if (i == 3)
                                i = 2;
                            i--;
                            continue;
                        } else {
                            // STOCKROOM FOUND AT THIS LEVEL
                            defaultStockroom = new StockRoom(defaultStockroomID);
                            // LEVEL 1 IS THE CUSTOMER ORDERING STOCKROOM, WHICH HAS NO FIXED
                            // COLUMN.
                            if (i > 1)
                                defaultStockroom.setFixedStockroom("Y".equals(rs.getString(index++)));
                            defaultStockroom.setStockroomDefinedAtLevel(i);
                            // ONLY LEVEL 10 IS THE PLPC COLUMN.
                            defaultStockroom.setStockroomIsNotOfPLPC(i == 10 ? false : true);
                            break;
                        }
                    }
                }
            }
            // IF CHECKALSOPLPC AND STOCKROOMID == NULL OR CANT FIND DEFAULD STOCKROOM(EXTRA CHECK)
            // SECOND, ALL QUERY WITHOUT PRODUCTLISTPERCUSTOMER, WHICH MEANS 9 ELEMENTS
            if (!checkAlsoPLPC || (checkAlsoPLPC && defaultStockroom == null) || i == 1) {
                i = 10;
                // THE STATEMENT OF THE FIRST PASS IS CLOSED BEFORE THE VARIABLE IS REUSED.
                DbUtils.close(stmt);
                stmt = getStatementForDefaultStockroomForPLPC(trans,
                        currentDate, customerID, productID,
                        sizeID, finishingMethodID, reasonCodeID, false); // SECOND, CHECKALSOPLPC == FALSE
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // STOCKROOM START FROM 1 INDEX, SIMILAR TO ABOVE
                    int index = 1;
                    // WITHOUT PLPC THE FIRST PAIR IS PGPC, SO COUNTING STARTS AT 9 AND A LEVEL
                    // KEEPS THE SAME NUMBER IN BOTH PASSES.
                    i = 9;
                    while (i > 0) {
                        defaultStockroomID = rs.getLong(index++);
                        if (rs.wasNull()) {
                            index++;
                            if (i == 3)
                                i = 2;
                            i--;
                            continue;
                        } else {
                            defaultStockroom = new StockRoom(defaultStockroomID);
                            if (i > 1)
                                defaultStockroom.setFixedStockroom("Y".equals(rs.getString(index++)));
                            defaultStockroom.setStockroomDefinedAtLevel(i);
                            defaultStockroom.setStockroomIsNotOfPLPC(i == 10 ? false : true);
                            break;
                        }
                    }
                }
            }
            // FALL BACK TO THE STOCKROOM OF THE REASON CODE
            if ((defaultStockroom == null || i == 1) && reasonCodeID > 0) {
                String sqlStatementReasonCode = "select spr.defaultstockroom_id, spr.fixedstockroom"
                        + " from stockroomsperreasoncode spr"
                        + " join reasoncode rc on spr.reasoncode_id = rc.reasoncode_id and spr.businessunit_id = ? "
                        + " where rc.reasoncode_id = ?";

                stmtReasonCode = con.prepareStatement(sqlStatementReasonCode);
                stmtReasonCode.setLong(1, businessUnitID);
                stmtReasonCode.setLong(2, reasonCodeID);
                rsReasonCode = stmtReasonCode.executeQuery();
                if (rsReasonCode.next()) {
                    long defaultStockroomIDrc = rsReasonCode.getLong(1);
                    // GETLONG GIVES 0 FOR A NULL ID, SO AN EMPTY DEFAULT LEAVES THE EARLIER RESULT
                    // IN PLACE.
                    if (defaultStockroomIDrc > 0) {
                        defaultStockroomID = defaultStockroomIDrc;
                        defaultStockroom = new StockRoom(defaultStockroomID);
                        // THE REASON CODE RESULT SETS NO LEVEL AND NO PLPC FLAG.
                        defaultStockroom.setFixedStockroom("Y".equals(rsReasonCode.getString(2)));
                    }
                }
            }
            if (defaultStockroom != null) {
                // THE PRIORITY COLUMN AND ITS BUSINESS UNIT PARAMETER ARE ADDED ONLY FOR A REASON
                // CODE; THE PARAMETER INDEX SHIFTS WITH THEM. THE OUTER JOIN KEEPS THE STOCKROOM
                // WHEN IT DOES NOT SERVICE THIS BUSINESS UNIT, AND THEN GETINT GIVES PRIORITY 0.
                String sqlStatementStockRoom = "select s.code, s.name "
                        + (reasonCodeID > 0 ? ", sbu.priority " : "")
                        + " from stockroom s " + (reasonCodeID > 0 ? "left outer join stockroomsservicingbu sbu on sbu.stockroom_id = s.stockroom_id and sbu.businessunit_id = ? " : "")
                        + " where s.stockroom_id = ?";

                stmtStockRoom = con.prepareStatement(sqlStatementStockRoom);
                int idx = 1;
                if (reasonCodeID > 0)
                    stmtStockRoom.setLong(idx++, businessUnitID);
                stmtStockRoom.setLong(idx, defaultStockroomID);
                rsStockRoom = stmtStockRoom.executeQuery();
                if (rsStockRoom.next()) {
                    defaultStockroom.setCode(rsStockRoom.getString(1));
                    defaultStockroom.setName(rsStockRoom.getString(2));
                    if (reasonCodeID > 0)
                        defaultStockroom.setPriorityPerBu(rsStockRoom.getInt(3));
                }
            }
            // LAST RESORT: A STOCKROOM SERVICING A BUSINESS UNIT THAT PROCESSES THE CUSTOMER'S
            // ACTIVITY FOR THIS PRODUCT'S GROUP. ORDERED BY PRIORITY ASCENDING, SO THE FIRST ROW
            // IS THE LOWEST PRIORITY NUMBER. LEVEL 0 MARKS THIS SOURCE.
            if (defaultStockroom == null) {
                String sqlStatementCustomerActivities = "select distinct st.stockroom_id, st.code, st.name, sbu.priority " + " from stockroom st, stockroomsservicingbu sbu, customeractivities ca, productgroup pg, product p "
                        + " where st.stockroom_id = sbu.stockroom_id and pg.productgroup_id = p.productgroup_id and pg.activity_id = ca.activity_id "
                        + " and ca.customer_id = ? and ca.processbusinessunit_id = sbu.businessunit_id and p.product_id = ? order by sbu.priority asc";
                stmtCustomerActivities = con.prepareStatement(sqlStatementCustomerActivities);
                stmtCustomerActivities.setLong(1, customerID);
                stmtCustomerActivities.setLong(2, productID);
                rsCustomerActivities = stmtCustomerActivities.executeQuery();
                if (rsCustomerActivities.next()) {
                    long defaultStockroomIDca = rsCustomerActivities.getLong(1);
                    if (defaultStockroomIDca > 0) {
                        defaultStockroom = new StockRoom(defaultStockroomIDca);
                        defaultStockroomID = defaultStockroomIDca;
                        defaultStockroom = new StockRoom(defaultStockroomID);
                        defaultStockroom.setCode(rsCustomerActivities.getString(2));
                        defaultStockroom.setName(rsCustomerActivities.getString(3));
                        defaultStockroom.setStockroomDefinedAtLevel(0);
                        defaultStockroom.setStockroomIsNotOfPLPC(true);
                    }
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            try {
                // EACH RESOURCE IS CLOSED ONLY IF ITS STEP RAN.
                DbUtils.close(rs, stmt);
                if(rsStockRoom != null)
                    rsStockRoom.close();
                if(stmtStockRoom != null)
                    stmtStockRoom.close();
                if(rsReasonCode != null)
                    rsReasonCode.close();
                if(stmtReasonCode != null)
                    stmtReasonCode.close();
                if(rsCustomerActivities != null)
                    rsCustomerActivities.close();
                if(stmtCustomerActivities != null)
                    stmtCustomerActivities.close();
            } catch (Exception exception) {
                ExceptionHandlerServer.handle(exception);
            }
        }
        return defaultStockroom;
    }

    /**
     * ONE ENTRY PER DISTINCT STOCKROOM SERVICING A BUSINESS UNIT THAT PROCESSES THE CUSTOMER'S
     * ACTIVITY FOR THIS PRODUCT. ON ERROR RETURNS NULL, NOT AN EMPTY LIST.
     */
    @Override
    public ArrayList getAllStockRoomsServicedByBUForCustomerProduct(Transaction trans,
                                                                    long customerID, long productID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stockrooms = null;
        try {
            stockrooms = new ArrayList();
            String sqlStatement = "select distinct st.stockroom_id, st.code, st.name "
                    + " from stockroom st, stockroomsservicingbu sbu, customeractivities ca, productgroup pg, product p "
                    + " where st.stockroom_id = sbu.stockroom_id and pg.productgroup_id = p.productgroup_id and pg.activity_id = ca.activity_id "
                    + " and ca.customer_id = ? and ca.processbusinessunit_id = sbu.businessunit_id and p.product_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                StockRoom sr = new StockRoom(rs.getLong(idx++));
                sr.setCode(rs.getString(idx++));
                sr.setName(rs.getString(idx++));
                stockrooms.add(sr);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockrooms;
    }

    /**
     * LOADS THE ID OF THE '*' SIZE DEFINITION ONCE AND CACHES IT
     *
     * @param trans TRANSACTION
     */
    public long getSizeStarID(Transaction trans)
            throws ServerArchipelException {
        // THE ID IS STATIC, SO ONE LOOKUP IS SHARED BY ALL INSTANCES. THE CLASS LOCK KEEPS
        // CONCURRENT CALLERS FROM LOADING IT TWICE.
        synchronized (PDStockRoom.class) {
            if(sizeStarID == null)
                sizeStarID= pdSizeDefinition.getSizeStarID(trans);
        }
        return sizeStarID;
    }

    /**
     * RETURNS NULL WHEN THE ID DOES NOT EXIST OR THE QUERY FAILS.
     */
    @Override
    public StockRoom getCodeAndName(Transaction trans, long stockroomID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;          // FOR THE STOCKROOM
        ResultSet rs = null;
        StockRoom defaultStockroom = null;
        try {
            String sqlStatement = "select s.code, s.name from stockroom s where s.stockroom_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                defaultStockroom = new StockRoom(stockroomID);
                defaultStockroom.setCode(rs.getString(1));
                defaultStockroom.setName(rs.getString(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return defaultStockroom;
    }

    /**
     * BUILDS THE STATEMENT THAT READS THE DEFAULT STOCKROOM OF EVERY LEVEL
     */
    public PreparedStatement getStatementForDefaultStockroomForPLPC(
            Transaction trans,
            Date currentDate,
            long customerID, long productID,
            long sizeID, long finishingMethodID,
            long reasonCodeID,
            boolean checkAlsoPLPC)
            throws ServerArchipelException, SQLException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // COLUMN LAYOUT WITH PLPC: 1-2 PLPC, 3-4 PGPC, 5-6 PPSS, 7-8 PS, 9-10 PPS, 11-12 P, 13-14
        // PPGS, 15-16 PG (ID, FIXED PAIRS), 17 CUSTOMER ORDERING STOCKROOM WITH NO FIXED FLAG.
        // WITHOUT PLPC EVERY POSITION SHIFTS DOWN BY 2. THE CALLER READS THESE PAIRS BY POSITION.
        String sqlSelect = "select "
                + (checkAlsoPLPC ? "  plpc.defaultstockroom_id, plpc.fixedstockroom, " : " ")
                + "  pgpc.defaultstockroom_id, pgpc.fixedstockroom,"
                + "  ppss.defaultstockroom_id, ppss.fixedstockroom,"
                + "  ps.defaultstockroom_id, ps.fixedstockroom,"
                + "  pps.defaultstockroom_id, pps.fixedstockroom,"
                + "  p.defaultstockroom_id, p.fixedstockroom,"
                + "  case "
                + "  when ps.specialsize = 'Y' and ppgs.specialsdefaultstockroom_id is not null then"
                + "    ppgs.specialsdefaultstockroom_id"
                + "  else"
                + "    ppgs.defaultstockroom_id"
                + "  end case,  "
                + "  case "
                + "  when ps.specialsize = 'Y' and ppgs.specialsdefaultstockroom_id is not null then"
                + "    ppgs.specialsfixedstockroom"
                + "  else"
                + "    ppgs.fixedstockroom"
                + "  end case,  "
                + "  case "
                + "  when ps.specialsize = 'Y' and pg.specialsdefaultstockroom_id is not null then"
                + "    pg.specialsdefaultstockroom_id"
                + "  else"
                + "    pg.defaultstockroom_id"
                + "  end case,  "
                + "  case "
                + "  when ps.specialsize = 'Y' and pg.specialsdefaultstockroom_id is not null then"
                + "    pg.specialsfixedstockroom"
                + "  else"
                + "    pg.fixedstockroom"
                + "  end case,  "
                + "  c.orderingstockroom_id, ";
        String sqlWhere = " from "
                + (checkAlsoPLPC ? "productlistpercustomer plpc, " : "")
                + "  productgrouppercustomer pgpc, "
                + "  productsize ps left outer join plantproductsizesettings ppss on "
                + "              ps.product_id = ppss.product_id and ps.sizedefinition_id = ppss.sizedefinition_id and ppss.plant_id = ?, "
                + "  product p left outer join plantproductsettings pps on p.product_id = pps.product_id and pps.plant_id = ?,"
                + "  productgroup pg left outer join plantproductgroupsettings ppgs on pg.productgroup_id = ppgs.productgroup_id and ppgs.plant_id = ?,"
                + "  customer c "
                + "where "
                + (checkAlsoPLPC ? "plpc.product_id = p.product_id and" : "")
                + "      p.productgroup_id = pg.productgroup_id and"
                + "      pgpc.productgroup_id = pg.productgroup_id and"
                + (checkAlsoPLPC ? "      pgpc.customer_id = plpc.customer_id and" : "")
                + "      ps.product_id = p.product_id and"
                + (checkAlsoPLPC ? "      ((ps.sizedefinition_id = plpc.sizedefinition_id) or (plpc.sizedefinition_id = (select s.sizedefinition_id from sizedefinition s where s.code = '*'))) and" : "")
                + "      c.customer_id = pgpc.customer_id  and"
                + "      pgpc.customer_id = ? and "
                + "      p.product_id = ? and"
                + "      ps.sizedefinition_id = ? "
                + (checkAlsoPLPC
                ? "  and plpc.finishingmethod_id = ? and"
                + "      plpc.dateactive <= ? and"
                + "      plpc.dateinactive >= ?"
                : "");
        String sqlStatement = sqlSelect + " 1 " + sqlWhere
                + (reasonCodeID > 0
                ? " UNION " + sqlSelect + " 2 " + sqlWhere
                + " ORDER BY "
                + (checkAlsoPLPC ? "18" : "16")
                : "");
        stmt = con.prepareStatement(sqlStatement);
        // PARAMETER ORDER FOLLOWS THE PLACEHOLDERS IN THE TEXT: THE THREE PLANT IDS OF THE OUTER
        // JOINS IN THE FROM CLAUSE COME FIRST, THEN CUSTOMER, PRODUCT, SIZE, THEN THE PLPC
        // FINISHING METHOD AND THE TWO DATES.
        int sqlIndex = 1;
        stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
        stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
        stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
        stmt.setLong(sqlIndex++, customerID);
        stmt.setLong(sqlIndex++, productID);
        stmt.setLong(sqlIndex++, sizeID);
        if (checkAlsoPLPC) {
            stmt.setLong(sqlIndex++, finishingMethodID);
            stmt.setDate(sqlIndex++, currentDate);
            stmt.setDate(sqlIndex++, currentDate);
        }
        if (reasonCodeID > 0) {
            stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(sqlIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(sqlIndex++, customerID);
            stmt.setLong(sqlIndex++, productID);
            // THE UNION BRANCH BINDS THE '*' SIZE ID WHERE THE FIRST BRANCH BINDS SIZEID.
            synchronized (PDStockRoom.class) {
                stmt.setLong(sqlIndex++, getSizeStarID(trans));
            }
            if (checkAlsoPLPC) {
                stmt.setLong(sqlIndex++, finishingMethodID);
                stmt.setDate(sqlIndex++, currentDate);
                stmt.setDate(sqlIndex++, currentDate);
            }
        }
        return stmt;
    }

    /**
     * THIS METHOD RETURNS THE STOCKLABELS OF THE STOCKROOM, NEW OR NOT NEW
     */
    @Override
    public ArrayList getAllStockLabels(Transaction trans, boolean isNew, long stockRoomID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // THE OUTER JOIN WITH "OR SPR.STOCKROOM_ID IS NULL" ALSO RETURNS STICKER TYPES WITH NO
            // SETTING. THEY GET AUTOPRINT FALSE AND A USER ID OF 0.
            String sqlStatement = "select prs.dialog_id, d.code, prs.typeofmerchandise, spr.autoprint, spr.systemuser_id, spr.timestamp\n"+
            "  from printingreceptionstickers prs\n" +
            "  left outer join stockroomprintingstickers spr\n" +
            "    on prs.printingreceptionstickers_id = spr.printingreceptionstickers_id,\n" +
            " dialogs d\n" +
            " where prs.dialog_id = d.dialog_id\n" +
            "   and prs.new = ?\n" +
            "   and (spr.stockroom_id = ? or spr.stockroom_id is null)\n" +
            " order by prs.dialog_id, prs.typeofmerchandise";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, isNew ? "Y" : "N");
            stmt.setLong(2, stockRoomID);
            rs = stmt.executeQuery();
            // THE FETCH SIZE ONLY SETS THE STARTING CAPACITY; THE LIST GROWS AS NEEDED.
            al = new ArrayList(rs.getFetchSize());
            int idx = 0;
            StockLabels stockLabels = new StockLabels();
            while (rs.next()) {
                long id = rs.getLong(1);
                // A NEW OBJECT STARTS WHEN THE DIALOG ID CHANGES. LATER ROWS OF THE SAME DIALOG
                // ADD THEIR MERCHANDISE TYPE AND OVERWRITE THE USER AND TIMESTAMP, SO THE LAST
                // ROW'S VALUES ARE KEPT.
                if (stockLabels.getID() != id) {
                    stockLabels = new StockLabels(id);
                    al.add(stockLabels);
                }
                stockLabels.setDialogName(rs.getString(2));
                int tom = rs.getInt(3);
                String autoP = rs.getString(4);
                boolean autoPrint;
                // WASNULL REFERS TO THE AUTOPRINT COLUMN JUST READ; A NULL VALUE MEANS NO SETTING,
                // WHICH IS FALSE.
                if (rs.wasNull())
                    autoPrint = false;
                else
                    autoPrint = "Y".equals(autoP);
                // TYPES 1 TO 4 MAP TO GENERAL, GARMENTS, EMBLEMS AND SALES. ANY OTHER TYPE IS
                // IGNORED.
                switch (tom) {
                    case 1:
                        stockLabels.setGeneral(autoPrint);
                        break;
                    case 2:
                        stockLabels.setGarments(autoPrint);
                        break;
                    case 3:
                        stockLabels.setEmblems(autoPrint);
                        break;
                    case 4:
                        stockLabels.setSales(autoPrint);
                        break;
                    default:
                        break;
                }
                stockLabels.setSystemUserID(rs.getLong(5));
                stockLabels.setTimestamp(rs.getTimestamp(6));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * USES ITS OWN TRANSACTION FROM THE SESSION AND RELEASES IT IN FINALLY, ALSO ON ERROR. ON
     * ERROR THE ROWS READ SO FAR ARE RETURNED.
     */
    @Override
    public ArrayList getEmptyStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException {
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            // 1 JUST DIALOGS
            String sqlPRS = "SELECT PRS.DIALOG_ID, D.CODE\n" +
                    "  FROM PRINTINGRECEPTIONSTICKERS PRS, DIALOGS D\n" +
                    " WHERE PRS.DIALOG_ID = D.DIALOG_ID\n" +
                    " AND PRS.NEW = ?\n" +
                    "GROUP BY PRS.DIALOG_ID, D.CODE";
            stmt = con.prepareStatement(sqlPRS);
            stmt.setString(1, isNew ? "Y" : "N");
            rs = stmt.executeQuery();
            // 2 CREATE AN EMPTY STOCKLABELS OBJECT PER DIALOG
            StockLabels stockLabels = null;
            while (rs.next()) {
                // EVERY FLAG IS FALSE AND THE CURRENT USER AND TIME ARE SET.
                // the key is the dialog, as updateStockLabels binds it
                stockLabels = new StockLabels(rs.getLong(1));
                stockLabels.setDialogName(rs.getString(2));
                stockLabels.setStockRoomID(stockRoomID);
                stockLabels.setGeneral(false);
                stockLabels.setGarments(false);
                stockLabels.setSales(false);
                stockLabels.setEmblems(false);
                stockLabels.setSystemUserID(trans.getSysUserID());
                stockLabels.setTimestamp(new Timestamp(System.currentTimeMillis()));

                list.add(stockLabels);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return list;
    }

    @Override
    public void fillTable(boolean isNew, long stockRoomID) throws ServerArchipelException {
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtPrintingReceptionStickers = null;
        ResultSet rs = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            String sqlStockroomPrintingStickers = "INSERT INTO STOCKROOMPRINTINGSTICKERS"
                                                + "(PRINTINGRECEPTIONSTICKERS_ID, STOCKROOM_ID, AUTOPRINT, SYSTEMUSER_ID, TIMESTAMP)"
                                                + " VALUES(?, ?, 'N', ?, ?)";
            String sqlPRS = "SELECT PRS.PRINTINGRECEPTIONSTICKERS_ID\n"
                          + "  FROM PRINTINGRECEPTIONSTICKERS PRS\n"
                          + " WHERE PRS.NEW = ?";
            stmtPrintingReceptionStickers = con.prepareStatement(sqlPRS);
            stmtPrintingReceptionStickers.setString(1, (isNew) ? "Y" : "N");
            rs = stmtPrintingReceptionStickers.executeQuery();
            ArrayList printingReceptionStickers = new ArrayList();
            while (rs.next()) {
                printingReceptionStickers.add(Long.valueOf(rs.getLong(1)));
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (stmtPrintingReceptionStickers != null) {
                stmtPrintingReceptionStickers.close();
                stmtPrintingReceptionStickers = null;
            }
            stmt = con.prepareStatement(sqlStockroomPrintingStickers);
            for (int i = 0; i < printingReceptionStickers.size(); ++i) {
                stmt.setLong(1, ((Long)printingReceptionStickers.get(i)).longValue());
                stmt.setLong(2, stockRoomID);
                stmt.setLong(3, trans.getSysUserID());
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                try {
                    stmt.execute();
                    // Each insert is committed on its own, so a duplicate on one sticker rolls
                    // back only that row. The rows already committed and the remaining stickers
                    // still go in.
                    trans.commit();
                } catch (SQLException sqle) {
                    // A duplicate means the stockroom already has this sticker setting, so calling
                    // this again for the same stockroom is harmless. Any other SQL error aborts
                    // the loop.
                    if (sqle.getErrorCode() ==
                        ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                        sqle.getErrorCode() ==
                        ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                        trans.rollback();
                        // ignore
                    } else {
                        throw sqle;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtPrintingReceptionStickers != null)
                    stmtPrintingReceptionStickers.close();
                TransactionManager.getInstance().releaseTransaction(trans);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    //Updates the rows inserted by fillTable(...)
    @Override
    public void updateStockLabels(ArrayList stockLabels) throws ServerArchipelException {
        Transaction trans = null;
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            con = trans.getConnection();
            String sqlStockroomPrintingStickers = "update stockroomprintingstickers spr\n"
                                                + "   set spr.autoprint = ?, systemuser_id = ?, timestamp = ?\n"
                                                + " where spr.printingreceptionstickers_id =\n"
                                                + "       (select prs.printingreceptionstickers_id\n"
                                                + "          from printingreceptionstickers prs\n"
                                                + "         where prs.dialog_id = ?\n"
                                                + "           and prs.new = ?\n"
                                                + "           and prs.typeofmerchandise = ?)\n"
                                                + " and spr.stockroom_id = ?";
            stmt = con.prepareStatement(sqlStockroomPrintingStickers);
            for (Iterator it = stockLabels.iterator(); it.hasNext();) {
                StockLabels stockLabel = (StockLabels) it.next();
                // Each StockLabels entry becomes four updates, one per type of merchandise 1 to 4.
                // Here 3 takes the sales flag and 4 takes the emblems flag.
                // getAutoPrintPerStockroom reads 3 as emblems and 4 as sales, so the two mappings
                // must be kept in step.
                for (int i = 1; i <= 4; ++i) {
                    switch (i) {
                    case 1:
                        stmt.setString(1, (stockLabel.isGeneral()) ? "Y" : "N");
                        stmt.setInt(6, 1);
                        break;
                    case 2:
                        stmt.setString(1, (stockLabel.isGarments()) ? "Y" : "N");
                        stmt.setInt(6, 2);
                        break;
                    case 3:
                        stmt.setString(1, (stockLabel.isSales()) ? "Y" : "N");
                        stmt.setInt(6, 3);
                        break;
                    case 4:
                        stmt.setString(1, (stockLabel.isEmblems()) ? "Y" : "N");
                        stmt.setInt(6, 4);
                        break;
                    }
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(
                        System.currentTimeMillis()));
                    // The label's ID is bound as the dialog_id of the subquery. The subquery must
                    // return at most one sticker row, or the update fails.
                    stmt.setLong(4, stockLabel.getID());
                    stmt.setString(5, (stockLabel.isNew()) ? "Y" : "N");
                    stmt.setLong(7, stockLabel.getStockRoomID());
                    stmt.execute();
                }
            }
            // All updates for all labels are committed together, so on failure none of them apply.
            try {
                trans.commit();
            } catch (Exception ex) {
                trans.rollback();
                throw ex;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
                TransactionManager.getInstance().releaseTransaction(trans);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public boolean isAutoPrintStockReceptionSticker(
        Transaction trans, long stockRoomID, String dialogCode,
        int typeOfMerchandise, boolean isGradeNew) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n"
                                + "  from printingreceptionstickers prs, stockroomprintingstickers sps\n"
                                + " where prs.printingreceptionstickers_id = sps.printingreceptionstickers_id\n"
                                + "   and sps.stockroom_id = ?\n"
                                + "   and prs.dialog_id = ?\n"
                                + "   and prs.typeofmerchandise = ?\n"
                                + "   and prs.new = ?\n"
                                + "   and sps.autoprint = 'Y'";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stockRoomID);
            long dialogID = pdDialogs.getDialogID(trans, dialogCode);
            stmt.setLong(idx++, dialogID);
            stmt.setInt(idx++, typeOfMerchandise);
            stmt.setString(idx++, (isGradeNew) ? "Y" : "N");
            rs = stmt.executeQuery();
            if (rs.next())
                return true;
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public long getPlantForStockroom(Transaction trans, long stockroomID) throws ServerArchipelException {
        long plantID = -1L;
        String sqlString = " SELECT BU.PLANT_ID FROM STOCKROOM S, BUSINESSUNIT BU WHERE S.MANAGEDBYBU_ID=BU.BUSINESSUNIT_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("S.STOCKROOM_ID", 1, Long.valueOf(stockroomID), 9);
        // Returns -1 when the stockroom has no plant or is not found.
        plantID = ABSUtil.toInt(this.selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
        return plantID;
    }

    //Only the supplier and the product are checked, not the packing method.
    @Override
    public boolean supplierProductDefined(Transaction trans, long supplierID, long productID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select 1"
                +" from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE  "
                +" SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID "
                +"      and SUPPLIERPRODUCT.ACTIVE = 'Y' "
                +"\t\t\t\t\t    and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ? "
                +"  and SUPPLIERPRODUCT.SUPPLIER_ID = ?          ");
            stmt.setLong(1, productID);
            stmt.setLong(2, supplierID);
            rs = stmt.executeQuery();
            if (rs.next())
                return true;
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public ArrayList<StockLabels> getAutoPrintPerStockroom(
        Transaction trans, long stockRoomID, String dialogCode) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select prs.TYPEOFMERCHANDISE, sps.autoprint, prs.NEW"
                                + "   from printingreceptionstickers prs, stockroomprintingstickers sps"
                                + "   where prs.printingreceptionstickers_id = sps.printingreceptionstickers_id"
                                + "   and sps.stockroom_id = ?"
                                + "   and prs.dialog_id = ?"
                                + "   order by prs.NEW DESC ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stockRoomID);
            long dialogID = pdDialogs.getDialogID(trans, dialogCode);
            stmt.setLong(idx++, dialogID);
            rs = stmt.executeQuery();
            al = new ArrayList(2);
            StockLabels stockLabels = new StockLabels();
            while (rs.next()) {
                //If the first row is new "N", then just add a new empty list
                //row since we want add a row for new "Y" and one for new "N"
                if (al.size() == 0 && !rs.getString(3).equals("Y")) {
                    al.add(stockLabels);
                    stockLabels = new StockLabels();
                }
                boolean autoPrint = rs.getString(2).equals("Y");
                switch (rs.getInt(1)) {
                case 1:
                    stockLabels.setGeneral(autoPrint);
                    break;
                case 2:
                    stockLabels.setGarments(autoPrint);
                    break;
                case 3:
                    stockLabels.setEmblems(autoPrint);
                    break;
                case 4:
                    stockLabels.setSales(autoPrint);
                    break;
                }
                // All rows are gathered into one StockLabels object. If both 'Y' and 'N' rows
                // exist, a single entry ends up holding both flags, and its new flag is whatever
                // the last row sets.
                stockLabels.setNew(rs.getString(3).equals("Y"));
            }
            // With no rows, the list holds one empty StockLabels. If an error occurs before the
            // list is created, null is returned.
            al.add(stockLabels);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getStockRoomAreaCodes(Transaction trans, long stockRoomID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList areas = new ArrayList();
        try {
            String sqlStatement = "select distinct srl.areacode"
                                + " from stockroomlocation srl"
                                + " where srl.stockroom_id = ?"
                                + " order by srl.areacode";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String code = rs.getString(1);
                // Null area codes are left out, so the list holds only real codes, in sorted
                // order.
                if (code != null)
                    areas.add(code);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return areas;
    }

    public long getDefaultStockRoomIDForPickListForPlant(Transaction trans, long plantID, long mobileDeviceID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtWork = null;
        PreparedStatement stmtStock = null;
        ResultSet rsWork = null;
        ResultSet rsStock = null;
        try {
            String sqlStatement = "select ws.stockroom_id\n"
                                + "  from mobiledevice md, workstation ws\n"
                                + " where ws.plant_id = md.plant_id\n"
                                + "   and ws.workstation_id = md.packingassistantworkstation_id\n"
                                + "   and md.plant_id = ?\n"
                                + "   and md.mobiledevice_id = ?\n"
                                + "  and ws.stockroom_id is not null";
            stmtWork = con.prepareStatement(sqlStatement);
            stmtWork.setLong(1, plantID);
            stmtWork.setLong(2, mobileDeviceID);
            rsWork = stmtWork.executeQuery();
            // A stockroom on the mobile device's packing-assistant workstation takes priority. The
            // plant-wide default is only used when there is none.
            if (rsWork.next()) {
                return rsWork.getLong(1);
            } else {
                // The fallback picks the business unit with the lowest code among those in the
                // plant whose stockrooms register picking from stock. From it, the servicing
                // stockroom with the lowest priority is taken. Ties return an arbitrary first row.
                sqlStatement = "select ssb.stockroom_id\n"
                             + "  from businessunit b, stockroom s, stockroomsservicingbu ssb\n"
                             + " where s.managedbybu_id = b.businessunit_id\n"
                             + "   and ssb.businessunit_id = b.businessunit_id\n"
                             + "   and ssb.stockroom_id = s.stockroom_id\n"
                             + "   and s.registerpickingfromstock = 'Y'\n"
                             + "   and b.plant_id = ?\n"
                             + "   and b.code =\n"
                             + "       (select min(b.code)\n"
                             + "          from businessunit b, stockroom s, stockroomsservicingbu ssb\n"
                             + "         where s.managedbybu_id = b.businessunit_id\n"
                             + "           and ssb.businessunit_id = b.businessunit_id\n"
                             + "           and ssb.stockroom_id = s.stockroom_id\n"
                             + "           and s.registerpickingfromstock = 'Y'\n"
                             + "           and b.plant_id = ?)\n"
                             + "   and ssb.priority =\n"
                             + "       (select min(ssb.priority)\n"
                             + "          from businessunit b, stockroom s, stockroomsservicingbu ssb\n"
                             + "         where s.managedbybu_id = b.businessunit_id\n"
                             + "           and ssb.businessunit_id = b.businessunit_id\n"
                             + "           and ssb.stockroom_id = s.stockroom_id\n"
                             + "           and s.registerpickingfromstock = 'Y'\n"
                             + "           and b.plant_id = ?\n"
                             + "           and b.code =\n"
                             + "               (select min(b.code)\n"
                             + "                  from businessunit b, stockroom s, stockroomsservicingbu ssb\n"
                             + "                 where s.managedbybu_id = b.businessunit_id\n"
                             + "                   and ssb.businessunit_id = b.businessunit_id\n"
                             + "                   and ssb.stockroom_id = s.stockroom_id\n"
                             + "                   and s.registerpickingfromstock = 'Y'\n"
                             + "                   and b.plant_id = ?))";
                stmtStock = con.prepareStatement(sqlStatement);
                stmtStock.setLong(1, plantID);
                stmtStock.setLong(2, plantID);
                stmtStock.setLong(3, plantID);
                stmtStock.setLong(4, plantID);
                rsStock = stmtStock.executeQuery();
                if (rsStock.next())
                    return rsStock.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rsWork != null)
                    rsWork.close();
                if (stmtWork != null)
                    stmtWork.close();
                if (rsStock != null)
                    rsStock.close();
                if (stmtStock != null)
                    stmtStock.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // -1 means no stockroom was found, or an error was handled without being rethrown.
        return -1L;
    }

    public ArrayList getStockRoomsForPickListForPlant(Transaction trans, long plantID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stocks = new ArrayList();
        try {
            String sqlStatement = " select s.stockroom_id, s.code, s.name, s.createpicklistperarea\n"
                                + "   from businessunit b, stockroom s\n"
                                + "  where s.managedbybu_id = b.businessunit_id\n"
                                + "    and s.registerpickingfromstock = 'Y'\n"
                                + "    and b.plant_id = ?\n"
                                + "  order by s.code";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            int index = 1;
            StockRoom stock = null;
            while (rs.next()) {
                index = 1;
                stock = new StockRoom(rs.getLong(index++));
                stock.setCode(rs.getString(index++));
                stock.setName(rs.getString(index++));
                // The createpicklistperarea column is read as an int, not as a Y/N flag.
                stock.setCreatePickListPerArea(rs.getInt(index++));
                stocks.add(stock);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stocks;
    }

    @Override
    public Workstation getPRGenLockingWorkstation(Transaction trans, long stockRoomID, long workstationId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdateStockroom = null;
        ResultSet rs = null;
        // Stays 0 if no attempt finds the stockroom row.
        long lockingWsId = 0L;
        // This timer is never cancelled here. Its thread stays alive after the method returns
        // until the scheduled task has run.
        java.util.Timer timer = new java.util.Timer();
        final AtomicBoolean attemptLocking = new AtomicBoolean(true);
        try {
            int pReqLockingDelay = AppServer.getIntSettingValue("PREQLOCKINGDELAY");
            String sqlStatement = "select s.lockedforpurchreqgeneration_id from stockroom s where s.stockroom_id = ? for update";
            stmt = con.prepareStatement(sqlStatement);
            String sqlStatementUpdateStockroom = "update stockroom s set s.lockedforpurchreqgeneration_id = ? where s.stockroom_id = ?";
            stmtUpdateStockroom = con.prepareStatement(sqlStatementUpdateStockroom);
            stmt.setLong(1, stockRoomID);
            // stop retrying once the configured delay (in seconds) has passed
            timer.schedule(new java.util.TimerTask() {
                public void run() {
                    attemptLocking.set(false);
                }
            }, pReqLockingDelay * 1000);
            // Retries until a lock is obtained or the timer clears the flag. If the select returns
            // no row, the loop only ends when the timer fires. When the time runs out while
            // another workstation holds the lock, the result is that other workstation's id, so
            // callers must compare it with their own.
            while (attemptLocking.get()) {
                rs = stmt.executeQuery();
                if (rs.next()) {
                    lockingWsId = rs.getLong(1);
                    // The stockroom is taken when the lock column is null or already holds this
                    // workstation, so a repeat call by the same workstation succeeds again.
                    // wasNull must be read right after getLong, because a null column reads back
                    // as 0.
                    if (rs.wasNull() || (lockingWsId == workstationId)) {
                        attemptLocking.set(false);
                        stmtUpdateStockroom.setLong(1, workstationId);
                        stmtUpdateStockroom.setLong(2, stockRoomID);
                        stmtUpdateStockroom.execute();
                        trans.commit();
                        lockingWsId = workstationId;
                    } else {
                        rs.close();
                        // Rolling back releases the row lock from "for update" so the holding
                        // workstation can clear its lock. Without it, the next pass would block on
                        // our own lock instead of seeing any change.
                        trans.rollback();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpdateStockroom);
        }
        return new Workstation(lockingWsId);
    }

   @Override
   public void releaseStockRoomForPRGeneration(Transaction trans, long stockRoomID) throws ServerArchipelException {

      java.sql.Connection con = trans.getConnection();
      PreparedStatement stmt = null;

      try {
         // Clears the lock on the stock room for purchase request generation; an unknown id
         // updates nothing.
         String sqlStatement = "update stockroom s set s.lockedforpurchreqgeneration_id = null "
            + "where s.stockroom_id = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, stockRoomID);
         stmt.execute();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }

   /**
    * Checks if the pick from stock register is activated for stockroom related to the given stock reservation per grade.
    */
   @Override
   public boolean isStockRegisterPicking(Transaction trans, long srgID) throws ServerArchipelException {
      SelectionCriteria sc = new SelectionCriteria();
      String sql =
              " select st.registerpickingfromstock from stockroom st, stockdefinitionperitem sdi, stockreservationpergrade srg\n"
                      + " where st.stockroom_id=sdi.stockroom_id\n"
                      + " and sdi.stockdefinitionperitem_id=srg.stockdefinitionperitem_id\n ";

      // Filters on the given stock reservation per grade; only the value 'Y' counts as activated,
      // anything else or no row gives false.
      sc.addCondition("SRG.STOCKRESERVATIONPERGRADE_ID", 1, srgID, 9);
      return "Y".equals(selectOneColumnGeneric(trans, sql, sc));
   }

   /**
    * Returns the PO split criteria of one stock room for the given item type, with descriptions in
    * the session language falling back to the factory description. The list is null if the query
    * fails before it is created.
    */
   public java.util.ArrayList getAllPoSplittingCriteria(Transaction trans, long stockroomID, long type) throws ServerArchipelException {
      java.sql.Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      java.util.ArrayList al = null;
      try {
         String sqlStatement = " select PSCS.POSPLITCRITERIONSTOCKROOM_ID, PSCS.ITEMTYPE, PSCS.STOCKROOM_ID, PSCS.POSPLITCRITERIONTYPE_ID, "
                 + " pst.code, "
                 + " nvl( (select DESCRIPTION \n"
                 + "             from posplitcriteriontype_DESC "
                 + "            where posplitcriteriontype_DESC.posplitcriteriontype_id = "
                 + "                  pst.posplitcriteriontype_id "
                 + "              and LANGUAGE_ID = ?), "
                 + "           pst.factorydescription) ,"
                 + "  PSCS.SYSTEMUSER_ID, PSCS.TIMESTAMP "
                 + " from POSPLITCRITERIONSTOCKROOM PSCS, posplitcriteriontype pst "
                 + " where pscs.POSPLITCRITERIONTYPE_ID = pst.posplitcriteriontype_id "
                 + " and STOCKROOM_ID = ? and pst.itemtype = ? ";

         stmt = con.prepareStatement(sqlStatement);
         long languageID = getSession().getCurrentLanguage().getID();
         // bindvariables

         stmt.setLong(1, languageID);
         stmt.setLong(2, stockroomID);
         stmt.setLong(3, type);
         rs = stmt.executeQuery();
         // The fetch size is only a capacity hint; the list grows as rows are read.
         al = new java.util.ArrayList(rs.getFetchSize());
         while (rs.next()) {
            long id = rs.getLong(1);
            int index = 1;
            index++; // the id column has already been read

            POSplitCriterionStockroom posplitcriterionstockroom = new POSplitCriterionStockroom(id);
            posplitcriterionstockroom.setPoSplitCriterionStockroom_ID(id);
            posplitcriterionstockroom.setItemType(rs.getInt(index++));
            posplitcriterionstockroom.setStockroom(new StockRoom(rs.getLong(index++)));
            posplitcriterionstockroom.setPoSplitCriterionType(
                    new POSplitCriterionType(rs.getLong(index++)));
            posplitcriterionstockroom.getPoSplitCriterionType().setCode(rs.getString(index++));

            // descriptions
            java.util.ArrayList descrType = new java.util.ArrayList(1);
            DescriptionObject dobType = new DescriptionObject();
            dobType.setLanguage(getSession().getCurrentLanguage());
            dobType.setDescription(rs.getString(index++));
            descrType.add(dobType);
            posplitcriterionstockroom.getPoSplitCriterionType().setAllDescriptions(descrType);

            posplitcriterionstockroom.setSystemUserID(rs.getLong(index++));
            posplitcriterionstockroom.setTimestamp(rs.getTimestamp(index++));
            al.add(posplitcriterionstockroom);
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }

   /**
    * The PO split criterion types of the item type (2 garments, 4 emblems) by code, each with
    * its description in the session language (else the factory description).
    */
   public java.util.ArrayList getAllPOSplitCriterionTypes(Transaction trans, long itemType) throws ServerArchipelException {
      java.util.ArrayList al = new java.util.ArrayList();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         stmt = trans.getConnection().prepareStatement("select PST.POSPLITCRITERIONTYPE_ID, PST.CODE, "
                 + "nvl((select D.DESCRIPTION from POSPLITCRITERIONTYPE_DESC D where D.POSPLITCRITERIONTYPE_ID = PST.POSPLITCRITERIONTYPE_ID "
                 + "and D.LANGUAGE_ID = ?), PST.FACTORYDESCRIPTION) from POSPLITCRITERIONTYPE PST where PST.ITEMTYPE = ? order by PST.CODE");
         stmt.setLong(1, getSession().getCurrentLanguage().getID());
         stmt.setLong(2, itemType);
         rs = stmt.executeQuery();
         while (rs.next()) {
            POSplitCriterionType type = new POSplitCriterionType(rs.getLong(1));
            type.setCode(rs.getString(2));
            java.util.ArrayList descr = new java.util.ArrayList(1);
            DescriptionObject dob = new DescriptionObject();
            dob.setLanguage(getSession().getCurrentLanguage());
            dob.setDescription(rs.getString(3));
            descr.add(dob);
            type.setAllDescriptions(descr);
            al.add(type);
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }

   /**
    * Applies the pending change of each garment and emblem split criterion by its db flag: 'D'
    * removes by stock room and criterion type, 'I' creates and 'U' stores; other flags are left
    * untouched.
    */
   protected void storeAllPOSplitCriterionStockroom(
           Transaction trans, PersistentObject po) throws ServerArchipelException {
      StockRoom stockroom = (StockRoom) po;
      if (stockroom.getAllPoSplittingCriteriaGarments() != null) {
         Iterator it = stockroom.getAllPoSplittingCriteriaGarments().iterator();
         while (it.hasNext()) {
            POSplitCriterionStockroom psc = (POSplitCriterionStockroom) it.next();
            if (psc.getDbFlag() == 'D') {
               pdPOSplitCriterionStockroom
                       .removePoSplitCriterionStockroom(trans, stockroom.getID(), psc.getPoSplitCriterionType().getID());
            }
            if (psc.getDbFlag() == 'I') {
               insertUpdatePOSplitCriterionStockroom(trans, psc, stockroom.getID(), true);
            }
            if (psc.getDbFlag() == 'U') {
               insertUpdatePOSplitCriterionStockroom(trans, psc, stockroom.getID(), false);
            }

         }
      }
      if (stockroom.getAllPoSplittingCriteriaEmblems() != null) {
         Iterator it = stockroom.getAllPoSplittingCriteriaEmblems().iterator();
         while (it.hasNext()) {
            POSplitCriterionStockroom psc = (POSplitCriterionStockroom) it.next();
            if (psc.getDbFlag() == 'D') {
               pdPOSplitCriterionStockroom
                       .removePoSplitCriterionStockroom(trans, stockroom.getID(), psc.getPoSplitCriterionType().getID());
            }
            if (psc.getDbFlag() == 'I') {
               insertUpdatePOSplitCriterionStockroom(trans, psc, stockroom.getID(), true);
            }
            if (psc.getDbFlag() == 'U') {
               insertUpdatePOSplitCriterionStockroom(trans, psc, stockroom.getID(), false);
            }
         }
      }
   }

   /**
    * parentID is the stock room of a criterion that carries none yet.
    */
   public void insertUpdatePOSplitCriterionStockroom(Transaction trans, POSplitCriterionStockroom po, long parentID, boolean insert) throws ServerArchipelException {
      // a criterion added on the screen of a new stock room carries no stock room key yet
      if ((po.getStockroom() == null || po.getStockroom().getID() <= 0) && parentID > 0) {
         po.setStockroom(new StockRoom(parentID));
      }
      if (insert) {
         pdPOSplitCriterionStockroom.create(trans, po);
      } else {
         pdPOSplitCriterionStockroom.store(trans, po);
      }
   }

   /**
    * Returns the products per stock room with their quantities and, without advanced purchasing,
    * their default supplier.
    */
   @Override
   public java.util.ArrayList getProdPerStockRoomDefineSupp(
           Transaction trans,
           long stockroomID,
           boolean laundryOwned,
           long customerRelatedID,
           SelectionCriteria sc,
           long productID,
           boolean allProducts) throws ServerArchipelException {

      boolean singleSelection = false;
      if (productID > 0) {
         singleSelection = true;
      }
      java.sql.Connection con = trans.getConnection();

      PreparedStatement stmt = null;
      ResultSet rs = null;

      // new ArrayList for return value.
      java.util.ArrayList al = new java.util.ArrayList();
      getSession().getCurrentLanguage().getID();
      try {
         Customer customer = null;
         // Customer data is only loaded for a positive id; it is attached to customer related rows
         // below and stays null if no customer row is found.
         if (customerRelatedID > 0) {

            String sqlCustomer =
                    "SELECT C.CUSTOMERNUMBER, C.NAME " +
                            "FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlCustomer);
            stmt.setLong(1, customerRelatedID);

            rs = stmt.executeQuery();
            if (rs.next()) {
               customer = new Customer(customerRelatedID);
               customer.setNumber(rs.getLong(1));
               customer.setName(rs.getString(2));
            }
            // The statement and result set are closed here because both variables are reused for
            // the main query and only the last pair is closed in finally.
            rs.close();
            stmt.close();
         }

         // If the module check fails the error is handled and the query runs as without advanced
         // purchasing.
         boolean hasAdvancedPurchasing = false;
         try {
            hasAdvancedPurchasing = obvatia.bl.session.AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
 
         String sqlResults = "select table1.product_id, table1.codep, "
                 + "(select description from product_desc where product_desc.product_id = table1.product_id and language_id = ?) descp, "
                 + "table1.modelp, table1.codef, table1.fabric_id, "
                 + "(select description from fabric_desc where fabric_desc.fabric_id = table1.fabric_id and language_id = ?) descf, "
                 + "table1.codec, table1.color_id, "
                 + "(select description from color_desc where color_desc.color_id = table1.color_id and language_id =?) descc, "
                 + "table1.newgarment, table1.defectitem, table1.customer_id, "
                 + "sum(table1.sum1) totalQty, "
                 + "sum(table1.qtynonuniquereserved + table1.qtyuniquereserved + table1.qtyuniquewiithmodifreserved) sumreserv, "
                 + "sum(table1.qtynonuniqueordered + table1.qtyuniqueordered - table1.qtyuniqueordereddirectissue - table1.qtynonuniqueordereddirectissue) sumordered ";

         // With a single product the stock definition id is selected and grouped so each
         // definition row can be collected; it must appear after the totals, matching the read
         // order below.
         if (singleSelection) {
            sqlResults += " , table1.stockdefinitionperitem_id ";
         }

         // The supplier columns must be added to the select, the inner query, the join and the
         // group by together, or column positions and grouping no longer match the reading loop.
         if (!hasAdvancedPurchasing) {
            sqlResults += ", table1.defaultsupplier_id , table1.names, table1.suppliernumber, table1.suppliertype, table1.suppNo ";
         }

         sqlResults +=
            "from (select --+ordered index(a XIF1STOCKDEFINITIONPERITEM) index(b XIF1STOCKRESERVATIONPERGRADE)\n "
            + "a.customer_id, a.product_id, a.defaultsupplier_id, "
            + "b.qtynonuniquereserved, b.qtyuniquereserved, "
            + "b.qtyuniquewiithmodifreserved, b.qtynonuniqueordered, b.qtyuniqueordered, "
            + "a.stockdefinitionperitem_id, b.qtyuniqueordereddirectissue, b.qtynonuniqueordereddirectissue, "
            + "(select q.newgarment from qualitygrade q where q.qualitygrade_id = b.qualitygrade_id) newgarment, "
            + "(select q.defectitem from qualitygrade q where q.qualitygrade_id = b.qualitygrade_id) defectitem, "
            + "(select sum(c.qtyunique + c.qtyuniquewithmodifications + c.qtynonunique)"
            + "from stockquantity c where b.stockreservationpergrade_id = c.stockreservationpergrade_id) sum1, ";

         sqlResults +=
            " product.code codep, "
            + "product.model modelp, "
            + "product.fabric_id, "
            + "product.color_id, "
            + "fabric.code codef, "
            + "color.code codec ";

         if (!hasAdvancedPurchasing) {
            sqlResults += ", supplier.name names , supplier.suppliernumber suppliernumber, supplier.suppliertype suppliertype, " +
                    " (select count(distinct supp.supplier_id) from supplier supp, stockdefinitionperitem sd where supp.supplier_id = sd.defaultsupplier_id and " +
                    " sd.product_id = a.product_id and sd.stockroom_id = a.stockroom_id and sd.customerowned = ? ";
            if (customerRelatedID > 0) {
               sqlResults += " and sd.customer_id = a.customer_id ";
            }
            sqlResults += ") suppNo ";
         }

         sqlResults += "from stockdefinitionperitem a "
                 + " left outer join stockreservationpergrade b on a.stockdefinitionperitem_id = b.stockdefinitionperitem_id "
                 + " join (product join fabric on product.fabric_id = fabric.fabric_id "
                 + "        join color on product.color_id = color.color_id)"
                 + " on a.product_id = product.product_id ";

         if (!hasAdvancedPurchasing) {
            sqlResults += " join supplier on a.defaultsupplier_id = supplier.supplier_id ";
         }

         sqlResults += "where  a.stockroom_id = ? "
                 + "and a.customerowned = ? "
                 + "and product.recordpassivestock = ?";

         if (customerRelatedID > 0) {
            sqlResults = sqlResults + " and a.customer_id = ? ";
         }

         // For laundry owned stock of a single product without a customer filter, only definitions
         // with no customer are taken.
         if ((laundryOwned) && (singleSelection) && (customerRelatedID <= 0)) {
            sqlResults += " and nvl(a.customer_id, 0) = 0 ";
         }

         if (productID > 0) {
            sqlResults = sqlResults + " and a.product_id = ? ";
         }
          
         // The selection criteria are appended last so their bind variables start at the current
         // index i.
         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null) {
            sqlResults = sqlResults.concat(" and " + sqlWhere);
         }

         sqlResults += ") table1 ";

         sqlResults +=
            " group by table1.product_id,"
            + "table1.newgarment, "
            + "table1.defectitem, "
            + "table1.codep, "
            + "table1.modelp, "
            + "table1.fabric_id, "
            + "table1.color_id, "
            + "table1.customer_id, "
            + "table1.codef, "
            + "table1.codec ";

         if (!hasAdvancedPurchasing) {
            sqlResults += ", table1.defaultsupplier_id,"
                    + "table1.names , "
                    + "table1.suppliernumber, "
                    + "table1.suppliertype,"
                    + "table1.suppNo ";
         }

         if (singleSelection) {
            sqlResults += " , table1.stockdefinitionperitem_id ";
         }

         sqlResults += "order  by table1.codep";

         stmt = con.prepareStatement(sqlResults);

         // Bind order must follow the placeholders in the built SQL: three language ids in the
         // select list, the customerowned flag inside the suppNo subquery (only without advanced
         // purchasing), then stock room, customerowned, recordpassivestock, optional customer,
         // optional product, and finally the selection criteria.
         int i = 1;

         // bind variables
         stmt.setLong(i++, getSession().getCurrentLanguage().getID());
         stmt.setLong(i++, getSession().getCurrentLanguage().getID());
         stmt.setLong(i++, getSession().getCurrentLanguage().getID());
         if (!hasAdvancedPurchasing) {
            // Laundry owned stock is stored with customerowned 'N', customer owned stock with 'Y'.
            stmt.setString(i++, laundryOwned ? "N" : "Y");
         }

         stmt.setLong(i++, stockroomID);
         stmt.setString(i++, laundryOwned ? "N" : "Y");
         stmt.setString(i++, "Y");

         if (customerRelatedID > 0) {
            stmt.setLong(i++, customerRelatedID);
         }

         // if productID
         if (productID > 0) {
            stmt.setLong(i++, productID);
         }

         if (sqlWhere != null) {
            doBindVariables(i, stmt, sc);
         }

         rs = stmt.executeQuery();

         long prevProductID = 0;
         long currentProductID = 0;
         long qtyInStock = 0;
         long notCustomerRelated = 0;
         long customerRelated = 0;
         long qtyNew = 0;
         long qtyUsed = 0;
         long qtyNewReserved = 0;
         long qtyUsedReserved = 0;
         long qtyNewOrdered = 0;
         long qtyUsedOrdered = 0;
         ProductPerStock pps = null;

         while (rs.next()) {
            int idx = 1;
            currentProductID = rs.getLong(idx++);
            // Rows arrive ordered by product code, and one product can span several rows (per
            // grade, customer or supplier); a new ProductPerStock starts whenever the product id
            // changes, and the running totals restart at zero.
            if (prevProductID != currentProductID) {
               // Flushes the totals into the previous product before switching; the first row has
               // no previous product, so prevProductID 0 is skipped.
               if (prevProductID != 0) {
                  pps.setTotalQtyInStock(qtyInStock);
                  pps.setNotCustomerRelated(notCustomerRelated);
                  pps.setCustomerRelated(customerRelated);
                  pps.setQtyNew(qtyNew);
                  pps.setQtyUsed(qtyUsed);
                  pps.setQtyNewReserved(qtyNewReserved);
                  pps.setQtyUsedReserved(qtyUsedReserved);
                  pps.setQtyNewOrdered(qtyNewOrdered);
                  pps.setQtyUsedOrdered(qtyUsedOrdered);
                  pps.setCustomerID(customerRelatedID);
               }
               pps = new ProductPerStock();
               al.add(pps);
               prevProductID = currentProductID;
               qtyInStock = 0;
               notCustomerRelated = 0;
               customerRelated = 0;
               qtyNew = 0;
               qtyUsed = 0;
               qtyNewReserved = 0;
               qtyUsedReserved = 0;
               qtyNewOrdered = 0;
               qtyUsedOrdered = 0;
            }

            pps.setProductID(currentProductID);
            pps.setProductCode(rs.getString(idx++));
            pps.setProductDescription(rs.getString(idx++));
            // The model flag is read with equals on the value, so a NULL model column fails here.
            pps.setModel(rs.getString(idx++).equals("Y"));
            pps.setFabricCode(rs.getString(idx++));
            idx++; // skip fabric_id
            pps.setFabricDescription(rs.getString(idx++));
            pps.setColorCode(rs.getString(idx++));
            idx++; // skip color_id
            pps.setColorDescription(rs.getString(idx++));
            // A NULL quality grade (left outer join found no reservation row) counts as new;
            // wasNull must be read right after this getString, before the next column is fetched.
            boolean newGarment = "Y".equals(rs.getString(idx++)) || rs.wasNull();
            boolean defectGarment = "Y".equals(rs.getString(idx++));
            rs.getLong(idx++);
            // Only the nullness of customer_id is used: a row with any customer id is customer
            // related, so the value itself is discarded.
            boolean isCustomerRelated = !rs.wasNull();
            long qtyTotal = rs.getLong(idx++);
            long qtyReserved = rs.getLong(idx++);
            long qtyOrdered = rs.getLong(idx++);

            if (singleSelection) {
               pps.addStockDefinitionItem(rs.getLong(idx++));
            }

            if (!hasAdvancedPurchasing) {
               pps.setSupplier(new Supplier(rs.getLong(idx++)));
               pps.setSupplierName(rs.getString(idx++));
               pps.setSupplierNumber(rs.getLong(idx++));
               pps.getSupplier().setSupplierType(rs.getInt(idx++));

               int suppNo = rs.getInt(idx++);

               // suppNo counts distinct default suppliers for this product in the stock room; with
               // more than one the supplier is left undefined and the number set to -1.
               if (suppNo > 1) {
                  //if there are more suppliers that sells this product in that stockroom we dont define the supplier
                  pps.setSupplier(null);
                  pps.setSupplierName(null);
                  pps.setSupplierNumber(-1L);
               }
            } else {
               pps.setSupplier(null);
            }

            qtyInStock += qtyTotal;

            // Stock without a customer is counted as not customer related only when no customer
            // filter was given; with a filter every row already belongs to that customer.
            if (!isCustomerRelated && customerRelatedID <= 0) {
               notCustomerRelated += qtyTotal;
            }

            if (isCustomerRelated) {
               customerRelated += qtyTotal;
            }

            // Defect items that are not new are counted in neither the new nor the used buckets,
            // only in the overall stock and customer totals.
            if (newGarment) {
               qtyNew += qtyTotal;
               qtyNewReserved += qtyReserved;
               qtyNewOrdered += qtyOrdered;
            } else if (!newGarment && !defectGarment) {
               qtyUsed += qtyTotal;
               qtyUsedReserved += qtyReserved;
               qtyUsedOrdered += qtyOrdered;
            }

            if (isCustomerRelated && (customer != null)) {
               pps.setCustomerNr(customer.getNumber());
               pps.setCustomerName(customer.getName());
               pps.addCustomer(customer);
            }

            pps.setNewGarment(newGarment);
            // The totals are rewritten after every row, so the last product also ends with its
            // full sums without a flush after the loop.
            if (pps != null) {
               pps.setTotalQtyInStock(qtyInStock);
               pps.setNotCustomerRelated(notCustomerRelated);
               pps.setCustomerRelated(customerRelated);
               pps.setQtyNew(qtyNew);
               pps.setQtyUsed(qtyUsed);
               pps.setQtyNewReserved(qtyNewReserved);
               pps.setQtyUsedReserved(qtyUsedReserved);
               pps.setQtyNewOrdered(qtyNewOrdered);
               pps.setQtyUsedOrdered(qtyUsedOrdered);
               pps.setCustomerID(customerRelatedID);
            }
         }
         if (allProducts) {
            // Products from getAllAvailableProducts are appended after the stocked products,
            // outside the ordering by code.
            al.addAll(getAllAvailableProducts(trans, stockroomID, laundryOwned, customerRelatedID, sc));
         }
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }

    @Override
	public ArrayList getAllSizesPerStockPerNewUsedDefSupp(Transaction trans,
			ArrayList stockDefinitionItems) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		long languageID = getSession().getCurrentLanguage().getID();
		
		boolean hasAdvancedPurchasing = false;
		try {
			// If the module lookup fails, the error is handled and the flag stays false, so
			// supplier columns are selected.
			hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		
		try {
			String sqlStatement = 				"select d.sizedefinition_id,  d.code, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("d.sizedefinition_id","SIZEDEFINITION") + ", "
					+ " a.product_id, "
					+ " qualitygrade.newgarment, qualitygrade.defectitem,"
					+ " b.qtynonunique, b.qtynonuniquereserved + b.qtyuniquereserved + b.qtyuniquewiithmodifreserved, "
					+ " b.qtyuniqueordered + b.qtynonuniqueordered, "
					+ " (select sum(qtyunique+qtyuniquewithmodifications+qtynonunique) from "
					+ " stockquantity where stockquantity.stockreservationpergrade_id = b.stockreservationpergrade_id), a.stockdefinitionperitem_id, a.supplychaindefinition ";
			// Supplier columns and the join are added only without the advanced purchasing module.
			// The read loop below must check the same flag so column indexes stay aligned.
			if (!hasAdvancedPurchasing) {
				sqlStatement += " ,supplier.name names, "
						+ "supplier.suppliernumber suppliernumber, supplier.supplier_id, "
						+ "supplier.suppliertype suppliertype  ";
			}
			sqlStatement += " from stockdefinitionperitem a";
			if (!hasAdvancedPurchasing) {
				sqlStatement += " inner join supplier on a.defaultsupplier_id = supplier.supplier_id ";
			}
			
			sqlStatement += ", stockreservationpergrade b, "
					+ " sizedefinition d, qualitygrade "
					+ " where a.sizedefinition_id = d.sizedefinition_id"
					+ " and  a.stockdefinitionperitem_id = b.stockdefinitionperitem_id"
					+ " and  b.qualitygrade_id = qualitygrade.qualitygrade_id"
					+ " and  a.stockdefinitionperitem_id in (";

			Iterator it = stockDefinitionItems.iterator();
			StringBuffer sqlWhere = new StringBuffer("");
			while(it.hasNext()){
				// A comma goes before every ID except the first, e.g. 3, 8 gives "3,8". Each
				// element must be a Long, or the cast fails.
				if(!sqlWhere.toString().equals(""))
					sqlWhere.append(",");
				sqlWhere.append(((Long) it.next()).longValue());
			}
			
			sqlStatement += sqlWhere.toString() + ")";
			
			sqlStatement += " order by d.code, qualitygrade.newgarment, qualitygrade.defectitem";

			
			stmt = con.prepareStatement(sqlStatement);
			// The only bind parameter comes from the description subselect, so index 1 takes the
			// language ID.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			
			long prevSizeID = 0;
			long sizeID = 0;
			long qtyInStock = 0l;
			long notCustomerRelated = 0l;
			long customerRelated = 0l;
			long qtyNew = 0l;
			long qtyUsed = 0l;
			long qtyNewReserved = 0l;
			long qtyUsedReserved = 0l;
			long qtyNewOrdered = 0l;
			long qtyUsedOrdered = 0l;
			ProductPerStock pps = null;
			while (rs.next()) {
				int idx = 1;
				sizeID = rs.getLong(idx++);
				// Rows are grouped into one ProductPerStock per size ID by watching for a change
				// of ID. This only works while the ORDER BY keeps rows of one size together;
				// d.code ordering does that as long as each size ID has a single code.
				if (prevSizeID != sizeID) {
					// Before starting a new size, the finished group gets its totals; prevSizeID 0
					// means no group exists yet.
					if (prevSizeID != 0) {
						pps.setTotalQtyInStock(qtyInStock);
						pps.setNotCustomerRelated(notCustomerRelated);
						pps.setCustomerRelated(customerRelated);
						pps.setQtyNew(qtyNew);
						pps.setQtyUsed(qtyUsed);
						pps.setQtyNewReserved(qtyNewReserved);
						pps.setQtyUsedReserved(qtyUsedReserved);
						pps.setQtyNewOrdered(qtyNewOrdered);
						pps.setQtyUsedOrdered(qtyUsedOrdered);
					}
					pps = new ProductPerStock();
					prevSizeID = sizeID;
					qtyInStock = 0l;
					notCustomerRelated = 0l;
					customerRelated = 0l;
					qtyNew = 0l;
					qtyUsed = 0l;
					qtyNewReserved = 0l;
					qtyUsedReserved = 0l;
					qtyNewOrdered = 0l;
					qtyUsedOrdered = 0l;
					al.add(pps);
				}
				pps.setSizeID(sizeID);
				pps.setSizeCode(rs.getString(idx++));
				pps.setSizeDescription(rs.getString(idx++));
				pps.setProductID(rs.getLong(idx++));
				
				// A null new-garment flag counts as new, so rows without a grade flag go to the
				// new totals.
				boolean newGarment = "Y".equals(rs.getString(idx++)) || rs.wasNull();
				boolean defectGarment = "Y".equals(rs.getString(idx++));
				long qtyTotal = rs.getLong(idx++);
				long qtyReserved = rs.getLong(idx++);
				long qtyOrdered = rs.getLong(idx++);
				
				// The summed stockquantity column is added to qtynonunique, so qtyTotal covers
				// both the non-unique count and the unique quantities per grade.
				qtyTotal+= rs.getLong(idx++);
				
				qtyInStock += qtyTotal;
								
				if (newGarment){					
					qtyNew += qtyTotal;
					qtyNewReserved += qtyReserved;
					qtyNewOrdered += qtyOrdered;
				}else{
					// Defect rows that are not new land in neither the new nor the used totals,
					// though they still count in qtyInStock.
					if(!newGarment && !defectGarment){
						qtyUsed += qtyTotal;
						qtyUsedReserved += qtyReserved;
						qtyUsedOrdered += qtyOrdered;
					}
				}				
				pps.setNewGarment(newGarment);
				pps.setSdiID(rs.getLong(idx++));
				pps.setSupplyChainDefinition(rs.getInt(idx++) > 0);
								
				// Column order must match the supplier select: name, number, ID, type.
				if (!hasAdvancedPurchasing) {
					pps.setSupplierName(rs.getString(idx++));
					pps.setSupplierNumber(rs.getLong(idx++));
					pps.setSupplier(new Supplier(rs.getLong(idx++)));
					pps.getSupplier().setSupplierType(rs.getInt(idx++));
				} else {
					pps.setSupplier(null);
				}
			
				// Totals are written to the current object on every row, so the last group is
				// complete when the loop ends without a separate flush after it.
				if (pps != null) {
					pps.setTotalQtyInStock(qtyInStock);
					pps.setQtyNew(qtyNew);
					pps.setQtyUsed(qtyUsed);
					pps.setQtyNewReserved(qtyNewReserved);
					pps.setQtyUsedReserved(qtyUsedReserved);
					pps.setQtyNewOrdered(qtyNewOrdered);
					pps.setQtyUsedOrdered(qtyUsedOrdered);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	/**
	 * Returns true as soon as any requested grade with a higher priority value than the given one
	 * has more reserved than physical stock; otherwise false, also when an error is handled.
	 */
	@Override
	public boolean existsLowerGradeRequest(Transaction trans, long customerID, boolean customerOwned, 
			long productID, long sizeDefinitionID, int priority, boolean addUnique,long processingStockRoomID, long workorderLineID, ArrayList workOrderIds) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		String woList = "";
		
		// IDs are joined as ", x" and the first two characters are cut, e.g. 5 and 7 give "5, 7".
		// With no IDs, the work order filter is left out entirely.
		if (workOrderIds != null && workOrderIds.size()>0){
			StringBuffer woIdsList = new StringBuffer();
			for(int i = 0; i< workOrderIds.size(); i++){
				woIdsList.append(", "+workOrderIds.get(i));			
			}
			woList = woIdsList.substring(2);
		}
		
		try {
			String sqlStatement = 				
					"select qg.priority " +
					"  from qualitygrade qg, workorderline wol " +
					" where " + (woList.length()>0 ? " wol.workorder_id in ("+woList+") and " : "") 
				    + "   wol.requestedgrade_id = qg.qualitygrade_id " +
					"   and qg.priority > ? " +
					"   and wol.product_link_id = ? " +
					"   and wol.sizedefinition_link_id = ? order by qg.priority";
						
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setInt(1, priority);
			stmt.setLong(2,productID);
			stmt.setLong(3,sizeDefinitionID);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				int prio = rs.getInt(1);
				
				// One stock lookup runs per matching priority row; index 0 is physical and index 1
				// is reserved quantity.
				ArrayList physicalAndReserverQty = getPhysicalAndReservedStock(trans, customerID, customerOwned,productID, 
																				sizeDefinitionID, prio,addUnique,
																				processingStockRoomID, workorderLineID);
			
				long physicalQty = ((Long)physicalAndReserverQty.get(0)).longValue();
				long reservedQty = ((Long)physicalAndReserverQty.get(1)).longValue();
				if (reservedQty > physicalQty)
					return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	
	@Override
	public ArrayList<StockroomOOSActions> getAllStockroomOOSActions(Transaction trans, long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			String sqlStatement =
				"select soos.stockroomoosactions_id, "+
				"soos.stockroom_id, \n"+
				"soos.oosaction_id, \n"+					
				"nvl("+getCFsDescriptionSubSelect("soos.oosaction_id","OOSACTION")+", "+
					"oosa.factorydescription) action_desc, \n"+
				"soos.oosrestriction_id, \n"+
				"nvl("+getCFsDescriptionSubSelect("soos.oosrestriction_id","OOSRESTRICTION")+", "+
					"oosr.factorydescription) restriction_desc, \n"+
				"soos.systemuser_id, "+
				"soos.timestamp \n"+
				"from stockroomoosactions soos \n"+
				"left outer join oosaction oosa on oosa.oosaction_id = soos.oosaction_id \n"+
				"left outer join oosrestriction oosr on oosr.oosrestriction_id = soos.oosrestriction_id \n"+
				"where soos.stockroom_id = ?";
			// The two description subselects each hold one placeholder, so parameters 1 and 2 are
			// the language ID and 3 is the stockroom.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, stockRoomID);
			rs = stmt.executeQuery();
			StockroomOOSActions soosaction = null;
			// The list is sized from the fetch size hint, not the row count.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx=1;
				long id = rs.getLong(idx++);
				soosaction = new StockroomOOSActions(id);
				soosaction.setStockRoom(new StockRoom(rs.getLong(idx++)));
				long actId = rs.getLong(idx++);
				soosaction.setOOSAction(new OOSAction(actId));
				soosaction.getOOSAction().setDescription(rs.getString(idx++));
				long resId = rs.getLong(idx++);
				soosaction.setOOSRestriction(new OOSRestriction(resId));
				soosaction.getOOSRestriction().setDescription(rs.getString(idx++));
				soosaction.setSystemUserID(rs.getLong(idx++));
				soosaction.setTimestamp(rs.getTimestamp(idx++));
				// 'X' marks rows read from the database; updateStockroomOOSActions skips them in
				// update mode.
				soosaction.setDbFlag('X');
				al.add(soosaction);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds unsaved entries for the stockroom: every OOS action paired with restriction ID 1,
	 * since the two tables are cross joined. Each has ID -1 and flag 'I' for insert.
	 */
	@Override
	public ArrayList getEmptyStockroomOOSActions(Transaction trans, long stockRoomID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		ArrayList list = new ArrayList();
	
		try{
			String sqlStmt = "select  oosa.oosaction_id, nvl("+getCFsDescriptionSubSelect("oosa.oosaction_id","OOSACTION")+", oosa.factorydescription) action_desc,\n"+
					"oosr.oosrestriction_id, nvl("+getCFsDescriptionSubSelect("oosr.oosrestriction_id","OOSRESTRICTION")+", oosr.factorydescription) restriction_desc\n"+
					"from oosaction oosa, oosrestriction oosr\n"+
					"where oosr.oosrestriction_id = ?\n";
			
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			// Restriction ID 1 is the one every new entry starts with.
			stmt.setLong(3, 1L);
			rs = stmt.executeQuery();
			StockroomOOSActions soosaction = null;
			while(rs.next()){
				int idx =1;
				soosaction = new StockroomOOSActions(-1L);
				soosaction.setStockRoom(new StockRoom(stockRoomID));
				long actId = rs.getLong(idx++);
				soosaction.setOOSAction(new OOSAction(actId));
				soosaction.getOOSAction().setDescription(rs.getString(idx++));
				long resId = rs.getLong(idx++);
				soosaction.setOOSRestriction(new OOSRestriction(resId));
				soosaction.getOOSRestriction().setDescription(rs.getString(idx++));
				soosaction.setSystemUserID(trans.getSysUserID());
				soosaction.setTimestamp(new Timestamp(System.currentTimeMillis()));
				soosaction.setDbFlag('I');
				
				list.add(soosaction);
			}			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	
	
	@Override
	public ArrayList<OOSRestriction> getAllRestrictions(Transaction trans, long actionID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		
		try{
			String sqlStmt = "select oosar.oosrestriction_id, \nnvl("+getCFsDescriptionSubSelect("oosr.oosrestriction_id","OOSRESTRICTION")+", oosr.factorydescription) restriction_desc\n"+
					"from oosactionrestriction oosar, oosrestriction oosr\n"+
					"where oosar.oosaction_id = ? and oosar.oosrestriction_id = oosr.oosrestriction_id";
			
			// Parameter 1 is the language ID for the description subselect; parameter 2 is the
			// action.
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, actionID);
			rs = stmt.executeQuery();
			OOSRestriction oosrestriction = null;
			while(rs.next()){
				long id = rs.getLong(1);
				oosrestriction = new OOSRestriction(id);
				oosrestriction.setDescription(rs.getString(2));
				list.add(oosrestriction);
			}
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	
	/**
	 * In add mode every element is inserted with a fresh table ID, whatever its flag. In update
	 * mode only the restriction, user and timestamp change, and rows flagged 'X' are skipped.
	 */
	@Override
	public void updateStockroomOOSActions(Transaction trans, ArrayList stockOOSActions, boolean addMode ) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		
		try{
			String sqlStmt;
			if(addMode){
				sqlStmt = "INSERT INTO STOCKROOMOOSACTIONS (STOCKROOMOOSACTIONS_ID, STOCKROOM_ID, OOSACTION_ID, OOSRESTRICTION_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "VALUES(?, ?, ?, ?, ?, ?)";
			}else{
				sqlStmt = "UPDATE STOCKROOMOOSACTIONS SET OOSRESTRICTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE STOCKROOMOOSACTIONS_ID = ?";
			}
			stmt = con.prepareStatement(sqlStmt);
			
			Iterator it = stockOOSActions.iterator();
			StockroomOOSActions soosa;
			while(it.hasNext()){
				soosa = (StockroomOOSActions) it.next();
				int idx=1;
				if(addMode){
					// A new ID is drawn per row, inside the same transaction.
					stmt.setLong(idx++, getTableNextID(trans,"STOCKROOMOOSACTIONS"));
					stmt.setLong(idx++, soosa.getStockRoom().getID());
					stmt.setLong(idx++, soosa.getOOSAction().getID());
					stmt.setLong(idx++, soosa.getOOSRestriction().getID());
					stmt.setLong(idx++, trans.getSysUserID());
					stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				}else{
					// Unchanged rows loaded from the database are not written again.
					if(soosa.getDbFlag() == 'X') continue;
					stmt.setLong(idx++, soosa.getOOSRestriction().getID());
					stmt.setLong(idx++, trans.getSysUserID());
					stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(idx++, soosa.getID());
				}				
				// Each row runs on its own; an error stops the rest of the list and is passed to
				// the handler.
				stmt.execute();
			}
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
		
	}

	
	/**
	 * Returns 0 when the stockroom does not service the business unit or when an error is handled.
	 */
	public int getServiceDaysForWO(Transaction trans, long stockroomID, long businessUnitID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs = null;
		int serviceDays = 0;
		
		try{
			String sqlStatement = 
					"\tselect sbu.servicedays "+
					" from stockroomsservicingbu sbu "+
					" where sbu.stockroom_id = ? "+
			   		" and sbu.businessunit_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,stockroomID);
			stmt.setLong(2,businessUnitID);


			rs = stmt.executeQuery();
			
			if(!rs.next())
				return serviceDays;
			else
				return rs.getInt(1);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return serviceDays;
	}

	
	/**
	 * Errors from the stored procedure reach the caller as SQLException; only a failure while
	 * closing the statement is merely logged.
	 */
	@Override
	public void resetPOBoxQuantityCorrections(Transaction trans, long stockRoom_id)
			 throws SQLException {		
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;
		try {
			String sqlStatement = "{call aus_export_dc_workorders.reset_po_boxqty_corrections(?)}";	
			stmt = conn.prepareCall(sqlStatement);
			stmt.setLong(1, stockRoom_id);
			stmt.execute();
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}

	@Override
	public void recalculatePrWoLinks(Transaction trans) throws SQLException 
	{
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;
		try {
			String sqlStatement = "{call aus_export_dc_workorders.recalculateprwolinks()}";	
			stmt = conn.prepareCall(sqlStatement);
			stmt.execute();
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
			
	}

	
	/**
	 * Output parameter 1 holds the function result and 2 its input. SQL errors go to the caller
	 * without the exception handler.
	 */
	public double determineCurrentAveragePurchasePrice(Transaction trans, long srpgId) throws SQLException
	{
		Connection conn = trans.getConnection();
		CallableStatement stmt = null;   
		try {
	        String sqlStmt = "{? = call f_getavgpurchaseprice( ? )}";
	        stmt = conn.prepareCall(sqlStmt);
	        stmt.registerOutParameter(1, Types.DOUBLE);
	        stmt.setLong(2, srpgId);
	        stmt.execute();
	        return stmt.getDouble(1);
	    } finally {
	        DbUtils.close(stmt);
	    }
	}

	/**
	 * Returns -1 when no row matches; if several match, the last row read wins.
	 */
	@Override
	public long getStockroomOOSRestrictionForOOSAction(Transaction trans, long stockRoomID, long oosActionID) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long oosRestrictionID = -1;
		
		try {
			String sqlStatement =
				" SELECT SOOSA.OOSRESTRICTION_ID " +
				"   FROM STOCKROOMOOSACTIONS SOOSA " +
				"  WHERE SOOSA.STOCKROOM_ID = ? " + 
				"    AND SOOSA.OOSACTION_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, oosActionID);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				oosRestrictionID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return oosRestrictionID;
	}

	@Override
	public long getStockroomLegalEntity(Transaction trans,
			long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " SELECT S.LEGALENTITY_ID FROM STOCKROOM S  WHERE S.STOCKROOM_ID = ?\t ";
		long legalEntityID = 0;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,stockRoomID);
			rs = stmt.executeQuery();
			// Returns 0 when the stockroom is not found or the query fails.
			if(rs.next()){
				legalEntityID = rs.getLong(1);	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return legalEntityID;
	}

	@Override
	public DTOStockRoom getStockroomInfoForWOReplenishment( Transaction trans,
			long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " SELECT SR.BACKORDERSINAVAILABLECALC, SR.MANAGEDBYBU_ID," +
				"(SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID =  SR.MANAGEDBYBU_ID) " +
				" FROM STOCKROOM SR WHERE SR.STOCKROOM_ID = ?";
		
		DTOStockRoom dtoStockRoom = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,stockRoomID);
			rs = stmt.executeQuery();
			// Returns null when the stockroom does not exist or the query fails; the business unit
			// code is null when no business unit matches.
			if(rs.next()){
				int i = 1;
				dtoStockRoom = new DTOStockRoom();
				// Columns are read by position, in the order of the select list.
				dtoStockRoom.setBackOrdersInAvailableCalc(rs.getInt(i++));
				dtoStockRoom.setManagedByBUID(rs.getLong(i++));
				dtoStockRoom.setBusinessUnitCode(rs.getString(i++));				
				dtoStockRoom.setStockRoomID(stockRoomID);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return dtoStockRoom;
	}

	 /**
     * Loads the stockroom OOS actions of the given stockroom, leaving out the
     * backorder allocation and stock replenishment ordering actions.
     * @param trans
     * @param stockRoomID
     * @return
     * @throws ServerArchipelException
     */
	@Override
	public ArrayList<StockroomOOSActions> getAllStockroomOOSActionsWithoutAdvancedPurchasing (Transaction trans,
			long stockRoomID) throws ServerArchipelException{
		Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs = null;
        ArrayList<StockroomOOSActions> al = null;
        try{
           // Descriptions fall back to the factory description when no description exists for the
           // current language; the outer joins keep rows whose action or restriction is missing,
           // which then get a null description.
           String sqlStatement = 
			  "select soos.stockroomoosactions_id, soos.stockroom_id, \n" +
			  "soos.oosaction_id, \n" +
			  " nvl(" + getCFsDescriptionSubSelect("soos.oosaction_id", "OOSACTION") + 
			  ", oosa.factorydescription) action_desc, \n" +
			  "soos.oosrestriction_id, \n" +
			  "nvl(" + getCFsDescriptionSubSelect("soos.oosrestriction_id", "OOSRESTRICTION") + 
			  ", oosr.factorydescription) restriction_desc,\n" +
			  "soos.systemuser_id, \n" +
			  "soos.timestamp \n" +
			"from stockroomoosactions soos \n" +
			"left outer join oosaction oosa on oosa.oosaction_id = soos.oosaction_id \n" +
			"left outer join oosrestriction oosr on oosr.oosrestriction_id = soos.oosrestriction_id\n" +
			"where soos.stockroom_id = ? \n" +
        	"and soos.oosaction_id not in (?, ?)";        
		  stmt = con.prepareStatement(sqlStatement);
		  // The subselects built by getCFsDescriptionSubSelect each take one placeholder, so the
		  // language ID fills parameters 1 and 2 ahead of the stockroom and the two excluded
		  // actions; reordering the select list means reordering these binds.
		  stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
		  stmt.setLong(2, this.getSession().getCurrentLanguage().getID());
		  stmt.setLong(3, stockRoomID);
		  stmt.setLong(4, OOSAction.ACTION_ALLOCATE_ITEMS_FOR_BACKORDERS);
		  stmt.setLong(5, OOSAction.ORDER_ITEMS_FOR_STOCK_REPLENISHMENT);
        
		  rs=stmt.executeQuery();
        
		  // getFetchSize is only a driver hint and may be 0, so it serves only as the initial
		  // capacity, never as the row count.
		  al = new ArrayList<StockroomOOSActions>(rs.getFetchSize());
		  int idx = 0;
        
		  StockroomOOSActions soosaction = null;
		  while(rs.next()){
			  idx = 1;
			  long id = rs.getLong(idx ++);
			  soosaction = new StockroomOOSActions(id);
			  soosaction.setStockRoom(new StockRoom(rs.getLong(idx ++)));
			  long actId = rs.getLong(idx ++);
			  soosaction.setOOSAction(new OOSAction(actId));
			  soosaction.getOOSAction().setDescription(rs.getString(idx ++));
			  long resId = rs.getLong(idx ++);
			  soosaction.setOOSRestriction(new OOSRestriction(resId));
			  soosaction.getOOSRestriction().setDescription(rs.getString(idx ++));
			  soosaction.setSystemUserID(rs.getLong(idx ++));
			  soosaction.setTimestamp(rs.getTimestamp(idx ++));
			  // Rows loaded here are marked 'X', the same flag used for descriptions read from the
			  // database.
			  soosaction.setDbFlag('X');
			  al.add(soosaction);
		  }
        
        } 
        catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        } 
        finally
        {
        	DbUtils.close(rs,stmt);
        }
		// Returns null, not an empty list, when the query fails before the list is created.
		return al;
	}

	 
	
	@Override	
	public boolean hasCheckInLocation( Transaction trans,
			long stockroomID, int shipTo)	throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
	
		try {

			// shipTo is the stock service type
			switch (shipTo) { 
			// Types 0 and 1 share the stockroom's standard check-in locations; 2 and 3 use the
			// customer and special check-in area columns of the stockroom itself.
			case 0:
			case 1:
				sqlStatement = 
					"select srl.stockroomlocation_id " +
					"  from stockroomlocation srl " +
					" where srl.stockroom_id = ? " +
					"   and srl.standardcheckinlocation = 'Y' ";
				break;
			case 2:
				sqlStatement = 
					"select s.checkinareacust " +
					"  from stockroom s " +
					" where s.stockroom_id = ? " +
					"   and s.checkinareacust is not null ";
				break;
			case 3:
				sqlStatement = 
					"select s.checkinareaspec " +
					"  from stockroom s " +
					" where s.stockroom_id = ? " +
					"   and s.checkinareaspec is not null ";
				break;
			default:
				break;
			} 

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomID);
			rs = stmt.executeQuery();
			// Only existence matters: a single row is enough to return true.
			if (!rs.next()) 
				//it has no checkin location
				return false;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;		
	}

	@Override
	public ArrayList loadStockRoomForScreen(Transaction trans, StockRoom stockRoom) throws ServerArchipelException {

		// The returned list has a fixed layout that callers index by position: 0 is the loaded
		// stockroom, 1 its standard, check-in, prewash and WMS locations, 2 a Boolean telling
		// whether block locations exist.
		ArrayList loactionInfoList =  new ArrayList(3);

		// load fills the passed stockroom in place, so the caller's object is the one stored at
		// index 0.
		load(trans, stockRoom);
		loactionInfoList.add(0, stockRoom);

        ArrayList<StockRoomLocation> stockRoomLocations = pdStockRoomLocation.getStandardStockLocationsCheckInPrewashWMS(trans,stockRoom.getID());
		loactionInfoList.add(1, stockRoomLocations);

		Boolean existsBlockLocations = stockRoomLocations != null && !stockRoomLocations.isEmpty();
        // The location type check runs only when the stockroom has none of the standard locations
        // loaded above.
        if(!existsBlockLocations){
            // 11 is the block location type
            existsBlockLocations = pdLocationType.existStockroomLocation(trans, 11L);
        }
		loactionInfoList.add(2, existsBlockLocations);

		
		return loactionInfoList;
	}

	
	@Override
	public int getSupplyChainPerGradeCategory(Transaction trans,
			long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int supplyChainPerGradeCategory = 0;
		try {
			String sqlStatement = "SELECT SUPPLYCHAINPERGRADECATEGORY FROM STOCKROOM WHERE STOCKROOM_ID = ? ";   
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			rs = stmt.executeQuery();
		    // Defaults to 0 when the stockroom is missing or the query fails.
		    if(rs.next()){
		    	supplyChainPerGradeCategory =  rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return supplyChainPerGradeCategory;
	}

	
	@Override
	public StockRoom getOrderingStockRoomForCustomer(Transaction trans,
			long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns null when the customer has no ordering stockroom or the query fails; the inner
		// join drops customers without one.
		StockRoom sr = null;
		try {
			String sqlStatement = "SELECT SR.STOCKROOM_ID, SR.CODE, SR.NAME\r\n"+
				"  FROM CUSTOMER C, STOCKROOM SR\r\n"+
				" WHERE C.ORDERINGSTOCKROOM_ID = SR.STOCKROOM_ID\r\n"+
				"   AND C.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
		    if(rs.next()){
		    	sr = new StockRoom(rs.getLong(1));
		    	sr.setCode(rs.getString(2));
		    	sr.setName(rs.getString(3));		    	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			sr = null;
		} finally {
			DbUtils.close(rs,stmt);
		}
		return sr;
	}

	
	public DTOBusinessUnit getManagedByBUForStockRoom(Transaction trans,
			long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " SELECT SR.MANAGEDBYBU_ID, " +
				"       (SELECT BU.PLANT_ID FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID) " +
				"  FROM STOCKROOM SR " +
				" WHERE SR.STOCKROOM_ID = ? ";
		DTOBusinessUnit dtoBusinessUnit = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,stockRoomID);
			rs = stmt.executeQuery();
			// The plant ID reads as 0 when the managing business unit is missing, because getLong
			// maps SQL NULL to 0.
			if(rs.next()){
				int index = 1;
				dtoBusinessUnit = new DTOBusinessUnit(rs.getLong(index++));
				dtoBusinessUnit.setPlantId(rs.getLong(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return dtoBusinessUnit;
	}

	

	public int getBackOrdersInAvailabilityCalculation(Transaction trans,
			long stockroomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT S.BACKORDERSINAVAILABLECALC \n " +
					" FROM STOCKROOM S \n " +
					"WHERE S.STOCKROOM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomID);
			rs = stmt.executeQuery();
			// A missing stockroom and a failed query both give 0, the same as a stored 0.
			if (!rs.next()) {
				return 0;
			}
			
			return rs.getInt(1);
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	@Override
	public List<ProductPerStock> getAllSizesNotInStockPerNewUsedDefSuppForExistingProduct(Transaction trans,
			long productID, long stockroomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductPerStock> list = new ArrayList<>();
		try {
			// Lists the product's sizes that have no stock definition in this stockroom, excluding
			// the star size; the anti-join relies on SDI.STOCKDEFINITIONPERITEM_ID being null only
			// when no row matched.
			String sqlStatement =
				"SELECT SD.SIZEDEFINITION_ID, \n" +
				"       SD.CODE, \n" +
				getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + "\n " +
				"  FROM PRODUCTSIZE PS \n" +
				"  JOIN SIZEDEFINITION SD \n" +
				"    ON PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n" +
				"  LEFT JOIN STOCKDEFINITIONPERITEM SDI \n" +
				"    ON (SDI.STOCKROOM_ID = ? AND SDI.PRODUCT_ID = PS.PRODUCT_ID AND SDI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID) \n" +
				" WHERE PS.PRODUCT_ID = ? \n" +				
				"   AND SD.SIZEDEFINITION_ID <> ? \n" +
				"   AND SDI.STOCKDEFINITIONPERITEM_ID IS NULL ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first placeholder belongs to the description subselect in the select list, so
			// the language ID is bound before the join and where parameters.
			stmt.setLong(index ++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index ++, stockroomID);
			stmt.setLong(index ++, productID);
			stmt.setLong(index ++, this.getSizeStarID(trans));

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				SizeDefinition sd = new SizeDefinition(rs.getLong(index ++));
				sd.setCode(rs.getString(index ++));
				// The description is attached only in the current language and read back through
				// that same language on the next lines.
				sd.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index ++)));

				ProductPerStock pps = new ProductPerStock();
				// Every size returned is flagged as new and not assigned, since none has a stock
				// definition in this stockroom yet.
				pps.setNewGarment(true);
				pps.setSizeID(sd.getID());
				pps.setSizeCode(sd.getCode());
				pps.setSizeDescription(sd.getDescription(this.getSession().getCurrentLanguage()).getDescription());
				pps.setProductID(productID);
				pps.setStockroomID(stockroomID);
				pps.setAssignedProduct(false);
				
				list.add(pps);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// An empty list means either no missing sizes or a failed query.
		return list;
	}
}
