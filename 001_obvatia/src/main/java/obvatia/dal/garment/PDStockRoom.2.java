package obvatia.dal.garment;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository that reads stock rooms together with their business unit, employee, legal
 * entity and address references.
 */
@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom {
	private IPDAddress pdAddress;
	private IPDEmployee pdEmployee;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDSupplyChainRules pdSupplyChainRules;
	private IPDLegalEntity pdLegalEntity;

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
}
