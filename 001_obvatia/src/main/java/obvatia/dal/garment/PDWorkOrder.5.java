package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	@Override
	public ArrayList getCollectionForStatusControl(Transaction trans, SelectionCriteria sc, boolean onlyApproved) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmtPopulateWOSC = null;
		PreparedStatement stmtDept = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			boolean hasAxapta = false;
			try{
				// Failure to check the module is logged and treated as no Axapta, which also
				// shifts the fixed column offsets used below.
				hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
			}catch(Exception ex){
				hasAxapta = false;
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// Resetting the customer selection to -1 before building the query keeps a previous
			// selection from adding customer placeholders.
			setCustomerSelID(-1);
			// A bare "," means no visible column, so every column group whose flag depends on it
			// is off.
			VisibleColumns visibleColumns = getShowColumns(",");
			ArrayList rsList = getResultWO(sc, onlyApproved, visibleColumns, hasAxapta);
			String sqlStatement = (String) (rsList.get(0));
			stmtPopulateWOSC = con.prepareStatement(sqlStatement);
			String sqlWhere = null;
			if(rsList != null && rsList.size() > 1){
				sqlWhere = (String) rsList.get(1);
			}
			int i = 1;
			// Bind order must match the placeholder order in the statement from getResultWO:
			// language twice, then business unit once or twice depending on the retrieve option,
			// the date range unless dateSelect is 1, the user profile when not only approved, the
			// customer twice when one is selected, then the criteria.
			stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentLanguage().getID());
			stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentLanguage().getID());
		
			if (this.getRetrieveDataOption() == 0 || this.getRetrieveDataOption() == 2) {
				stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentBusinessUnit().getID());
			}
			else {
				stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentBusinessUnit().getID());
				stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentBusinessUnit().getID());
			}
			
			if (this.getDateSelect() != 1) {
				stmtPopulateWOSC.setDate(i++, this.getDateFrom());
				stmtPopulateWOSC.setDate(i++, this.getDateTo());
			}
			
			if (!onlyApproved) {
				stmtPopulateWOSC.setLong(i++, this.getSession().getSysUserProfile().getID());
			}
			
			long customerSelID = this.getCustomerSelID();		
			if(customerSelID > 0){
				stmtPopulateWOSC.setLong(i++, customerSelID);
				stmtPopulateWOSC.setLong(i++, customerSelID);
			}

			if (sqlWhere != null) {
				this.doBindVariables(i++, stmtPopulateWOSC, sc);
			}
			
			String sqlStatementDept = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, D.DEPARTMENT_LINK_ID,D.DEPARTMENTNUMBER,D.DESCRIPTION from "
			+ "CUSTOMER_LINK C,DEPARTMENT_LINK D, DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W where C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID AND "
			+ " D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID AND DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID"
			+ " AND W.WEAREREMPLOYMENT_LINK_ID = ? ";

			stmtDept = con.prepareStatement(sqlStatementDept);
			
			rs = stmtPopulateWOSC.executeQuery();
			// The fetch size is only a capacity hint; the list still grows with each row.
			al = new ArrayList(rs.getFetchSize());
											
			int index = 0;
			WorkOrder workorder = null;
			WearerEmployment we = null;
			Wearer wearer = null;
			long existSubst = this.getExistSubst();
			while (rs.next()) {
				int cIndex = 1;
				long id = rs.getLong(index + (cIndex++));
				workorder = new WorkOrder(id);
				// substitutes filter: 1 keeps orders with substitutes, 2 keeps orders without
				if (existSubst == 0 || ((rs.getInt(index + cIndex + 41) > 0) && existSubst == 1) || ((rs.getInt(index + cIndex + 41) <= 0) && existSubst == 2)) {
					workorder.setWorkOrderNumber(rs.getLong(index + (cIndex++)));
					workorder.setNeededDate(rs.getDate(index + (cIndex++)));
					workorder.setExpectedCompleteDate(rs.getDate(index + (cIndex++)));									
					Status s = new Status(rs.getLong(index + (cIndex++)));
					s.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index + (cIndex++)));
					// The status code is read ahead at an offset from the current position, not in
					// sequence; it must move if columns are inserted between the status
					// description and that code.
					s.setCode(rs.getString(index + cIndex + 19));
					workorder.setStatus(s);
					long id7 = rs.getLong(index + (cIndex++));
					if (!rs.wasNull()) {
						Route r = new Route(id7);
						r.setRouteNumber(rs.getInt(index + cIndex++));
						r.setDescription(rs.getString(index + (cIndex++)));
						Day d = new Day(rs.getLong(index + (cIndex++)));
						d.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index + (cIndex++)));
						r.setDrivingDay(d);
						workorder.setRoute(r);
				   }
					else {
						// Each null branch advances cIndex by exactly the columns the non-null
						// branch would read, so every later sequential read stays aligned.
						cIndex += 4;
					}

				 long id12 = rs.getLong(index + (cIndex++));				 	 
					if (!rs.wasNull()) {
						Customer c = new Customer(id12);
						c.setNumber(rs.getLong(index + (cIndex++)));
						c.setName(rs.getString(index + (cIndex++)));
						workorder.setCustomer(c);
					}
					else {
						cIndex += 2;
					}
				
					// The wearer employment id is peeked five columns ahead so the wearer block
					// can be skipped whole when it is null; the wearer id, number and name that
					// follow are read in sequence only when it is present.
					long id20 = rs.getLong(index + cIndex + 5);
					if (!rs.wasNull()) {
						we = new WearerEmployment(id20);
						wearer = new Wearer();
						long id15 = rs.getLong(index + (cIndex++));
						if(!rs.wasNull()){
							wearer.setID(id15);
							// Remark and inactive date are read at fixed offsets from the wearer
							// id; the inactive date sits one column further when the Axapta line
							// number is part of the select.
							wearer.setRemark(rs.getString(index + cIndex + 25));
							if(hasAxapta){
								wearer.setDateInactive(rs.getDate(index + cIndex + 62));
							}else{
								wearer.setDateInactive(rs.getDate(index + cIndex + 61));
							}
						}
						wearer.setWearerNumber(rs.getLong(index + (cIndex++)));
						wearer.setFullName(rs.getString(index + (cIndex++)));
						we.setWearer(wearer);							
						workorder.setWearerEmployment(we);	
						// The department lookup runs once per wearer row and fills the customer
						// only when the join gave none, so dep must not be null here.
						Department dep = this.getDepartment(trans, workorder.getWearerEmployment().getID());
						if (workorder.getCustomer() == null)
							workorder.setCustomer(dep.getCustomer());
					}
					else {
						cIndex += 3;
					}
					workorder.setSystemUserID(rs.getLong(index + (cIndex++))); 
					workorder.setTimestamp(rs.getTimestamp(index + (cIndex++)));																						
					// Skips a selected column that is not mapped onto the work order.
					cIndex++;
					workorder.setLabelsPrinted("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setPickListPrinted("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setAllowPhasedDelivery("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setEmblemPickListPrinted("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setDeliverFrom(rs.getLong(index + (cIndex++)));
					cIndex++;
					workorder.setBusinessUnit(new BusinessUnit(rs.getLong(index + (cIndex++))));
					// String equals on these columns throws on a null value; the columns read this
					// way are assumed never null, unlike those compared as "Y".equals.
					workorder.setOrdered(rs.getString(index + (cIndex++)).equals("Y"));
					workorder.setReferenceNumber(rs.getString(index + (cIndex++)));
					workorder.setOrigin(rs.getInt(index + (cIndex++)));
					workorder.setExistPurchaseOrder(rs.getInt(index + (cIndex++)) > 0);
					workorder.getBusinessUnit().setCode(rs.getString(index + (cIndex++)));
					workorder.setRequestDate(rs.getDate(index + (cIndex++)));
					workorder.setEntryDate(rs.getDate(index + (cIndex++)));
					workorder.setCompletionDate(rs.getDate(index + (cIndex++)));
					workorder.setPickDate(rs.getDate(index + (cIndex++)));
					// Phased delivery is set a second time from a later column, overwriting the
					// value read a few columns earlier.
					workorder.setAllowPhasedDelivery(rs.getString(index + (cIndex++)).equals("Y")); 
					workorder.setRemark(rs.getString(index + (cIndex++)));
					workorder.setBillToCustomerRelated("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setCustomerOwned("Y".equals(rs.getString(index + (cIndex++))));
					cIndex++;
					workorder.setAvailability(rs.getInt(index + (cIndex++)));
					workorder.setExistSubstitutes(rs.getInt(index + (cIndex++)) > 0); 
					workorder.setDirectInvoice(rs.getString(index + (cIndex++)).equals("Y"));
					long id45 = rs.getLong(index + (cIndex++)); 
					if (!rs.wasNull()) {
						workorder.setInvoiceBusinessUnit(new BusinessUnit(id45));
						workorder.getInvoiceBusinessUnit().setCode(rs.getString(index + (cIndex++)));
					}
					else {
						workorder.setInvoiceBusinessUnit(null);
						cIndex++;
					}
					long id47 = rs.getLong(index + (cIndex++));
					if (!rs.wasNull()) {
						workorder.setDistributionPoint(new DistributionPoint(id47));
						workorder.getDistributionPoint().setDescription(rs.getString(index + (cIndex++)));
					}
					else {
						workorder.setDistributionPoint(null);
						cIndex++;
					}
					// Without a customer the three service team columns are skipped unread, even
					// when they hold values.
					if (workorder.getCustomer() !=null) {
						long id49 = rs.getLong(index + (cIndex++));
						if (!rs.wasNull()) {
							workorder.getCustomer().setServiceTeam(new ServiceTeam(id49));
							workorder.getCustomer().getServiceTeam().setCode(rs.getString(index + (cIndex++)));
							workorder.getCustomer().getServiceTeam().setDescription(rs.getString(index + (cIndex++)));
						}
						else {
							cIndex += 2;
						}
					}
					else {
						cIndex += 3;
					}
					workorder.setAxaptaVKONr(rs.getString(index + (cIndex++)));
					workorder.setExported(rs.getString(index + (cIndex++)).equals("Y"));
					workorder.setExportDate(rs.getDate(index + (cIndex++)));
					workorder.setSLADeliveryDate(rs.getDate(index + (cIndex++)));
					workorder.setReasonCode(new ReasonCode(rs.getLong(index + (cIndex++))));
					workorder.getReasonCode().setCode(rs.getString(index + (cIndex++)));
					workorder.getReasonCode().setInventoryTrigger(rs.getInt(index + (cIndex++)));
					workorder.getReasonCode().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index + (cIndex++))));
					workorder.setStartRentFrom(rs.getInt(index + (cIndex++)));
					workorder.setStartRentDate(rs.getDate(index + (cIndex++)));
					// The line number column exists only with the Axapta module, so without it no
					// column is consumed and the line number is blank.
					if (hasAxapta) {
						workorder.setLineNumber(rs.getString(index + (cIndex++)));
					}
					else {
						workorder.setLineNumber("");
					}					
					long idDept = rs.getLong(index + (cIndex++));
					if (rs.wasNull()) {
						workorder.setPlantDepartment(null);
						cIndex += 2;
					}
					else {
						PlantDepartment pld = new PlantDepartment(idDept);
						pld.setCode(rs.getString(index + (cIndex++)));
						pld.setDescription(rs.getString(index + (cIndex++)));
						workorder.setPlantDepartment(pld);
					}
					workorder.setCreationUserID(rs.getLong(index + (cIndex++)));
					workorder.setWebUserName(rs.getString(index + (cIndex++)));
					workorder.setReplacement("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setWorkOrderPrinted("Y".equals(rs.getString(index + (cIndex++))));
					long id1 = rs.getLong(index + (cIndex++));	
					if (!rs.wasNull()) {
						DistributionPoint dp = new DistributionPoint(id1);
						Department d = new Department(rs.getLong(index + (cIndex++)));
						d.setNumber(rs.getLong(index + (cIndex++)));
						d.setDescription(rs.getString(index + (cIndex++)));
						dp.setDepartment(d);
						if (workorder.getWearerEmployment() != null) {
							workorder.getWearerEmployment().setDistributionPoint(dp);
						}
					}
					else {
						cIndex++;
						cIndex++;
						cIndex++;
						if (!rs.wasNull()) {	
							Department d = new Department(rs.getLong(index + (cIndex++)));
							d.setNumber(rs.getLong(index + (cIndex++)));
							d.setDescription(rs.getString(index + (cIndex++)));
							if (workorder.getDistributionPoint() != null) {
								workorder.getDistributionPoint().setDepartment(d);
							}
						}
					}									 																																	
					// the stock room columns sit at a fixed position, one further when the Axapta line number is selected
					long idProcessingStockRoom;
					if (hasAxapta) {
						idProcessingStockRoom = rs.getLong(index + 79);
						cIndex = 80;
					}else {
						idProcessingStockRoom = rs.getLong(index + 78);	
						cIndex = 79;
					}					
					if (!rs.wasNull()) {
						StockRoom sr = new StockRoom(idProcessingStockRoom);
						workorder.setProcessingStockRoom(sr);
						sr.setRegisterPickingForWorkorder(rs.getString(index + (cIndex++)).equals("Y"));
						sr.setRegisterPickingForSalesNote(rs.getString(index + (cIndex++)).equals("Y"));
						sr.setRegisterPickingForGeneralPool(rs.getString(index + (cIndex++)).equals("Y"));
						sr.setRegisterPickingForCustomerPool(rs.getString(index + (cIndex++)).equals("Y"));
						sr.setRegisterPickingForStockDeliver(rs.getString(index + (cIndex++)).equals("Y"));										
					}
					else {
						cIndex += 5;
					}
					
					workorder.setDriverSales(rs.getString(index + (cIndex++)).equals("Y"));
					long idDriverEmployee = rs.getLong(index + (cIndex++)); 
					if (!rs.wasNull()) {
						workorder.setDriverEmployee(new Employee(idDriverEmployee));
						workorder.getDriverEmployee().setEmployeeNumber(rs.getLong(index + (cIndex++)));
						workorder.getDriverEmployee().setName(rs.getString(index + (cIndex++)));
					}
					else {
						cIndex += 2;
					}
					long idTruck = rs.getLong(index + (cIndex++));
					if (!rs.wasNull()) {
						workorder.setTruck(new Truck(idTruck));
						workorder.getTruck().setCode(rs.getString(index + (cIndex++)));
						workorder.getTruck().setDescription(rs.getString(index + (cIndex++)));
					}
					else {
						cIndex += 2;
					}
					if (workorder.getProcessingStockRoom() != null) {
						workorder.getProcessingStockRoom().setCode(rs.getString(index + (cIndex++)));
						workorder.getProcessingStockRoom().setName(rs.getString(index + (cIndex++)));										
					}
					else {
						cIndex++;
						cIndex++;		  			
					}
					int stopNr = rs.getInt(index + (cIndex++));
					if (!rs.wasNull())
						workorder.setStopNumber(stopNr);
					else
						workorder.setStopNumber(null);										
					workorder.setActivePickListNumbers(rs.getString(index + (cIndex++)));
					workorder.setHistoryPickListNumbers(rs.getString(index + (cIndex++)));
					workorder.setWorkOrderPicked(rs.getString(index + (cIndex++)).equals("Y"));
					workorder.setReservationTimestamp(rs.getTimestamp(index + (cIndex++)));
					workorder.setLastPrintedDate(rs.getDate(index + (cIndex++)));   
					workorder.setLastPrintedSystemUserID(rs.getLong(index + (cIndex++))); 
					workorder.setRanking(rs.getString(index + (cIndex++)));
					workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index + (cIndex++))));
					workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(index + (cIndex++))));
					// Four columns belong to the managing business unit and its plant; they are
					// skipped when there is no processing stock room or no business unit id.
					if (workorder.getProcessingStockRoom() != null) {
						long anID = rs.getLong(index + (cIndex++)); 
						if (!rs.wasNull()) {
							final BusinessUnit bu = new BusinessUnit(anID); 
							bu.setCode(rs.getString(index + (cIndex++))); 
							anID = rs.getLong(index + (cIndex++)); 
							if (!rs.wasNull()) {
								final Plant plant = new Plant(anID); 
								plant.setCode(rs.getString(index + (cIndex++))); 
								bu.setPlant(plant); 
							}
							else {
								cIndex++; 
							}
							workorder.getProcessingStockRoom().setManagedByBU(bu); 
							
						} else {
							cIndex++; 	
							cIndex++; 
							cIndex++; 
						}
					}
					else {
						cIndex++; 	
						cIndex++; 
						cIndex++; 	
						cIndex++; 	
					}
					workorder.setAvailabilityTimestamp(rs.getTimestamp(index + (cIndex++)));
					id = rs.getLong(index + (cIndex++)); 
					if (!rs.wasNull()) {
						workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));
						// format: wearer number & wearer name & customer number
						final String numberName = rs.getString(index + (cIndex++));
						if (!rs.wasNull() && !numberName.isEmpty()) {
							final String result[] = numberName.split("&");
							workorder.getMovedWearerEmploymentLink().setWearerNumber(Long.parseLong(result[0]));
							workorder.getMovedWearerEmploymentLink().setWearerName(result[1]);
							workorder.setMovedCustomerNumber(Long.parseLong(result[2]));
						}
					}
					else {
						cIndex++; 
					}
					long opId = rs.getLong(index + (cIndex++));
					if (rs.wasNull()) {
						workorder.setOrderPriority(null);
					}
					else {
						workorder.setOrderPriority(new OrderPriority(opId));
					}
					// The order priority detail columns are read only when one of its display
					// columns is visible, matching the select that includes them only then.
					if (visibleColumns.SHOWCOLUMNORDERPRIORITY) {
						if (workorder.getOrderPriority() !=null) {
							workorder.getOrderPriority().setCode(rs.getString(index + (cIndex++)));
							workorder.getOrderPriority().setSequenceNumber(rs.getShort(index + (cIndex++)));
							workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(index + (cIndex++))));
							workorder.getOrderPriority().setPriorityColor(rs.getString(index + (cIndex++)));
							workorder.getOrderPriority().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index + (cIndex++))));
						}
						else {
							cIndex++; 
							cIndex++; 
							cIndex++; 
							cIndex++; 
							cIndex++; 
						}
					}				
					al.add(workorder);
				}
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}	finally {
			try {
				DbUtils.close(rs);
				if (stmtPopulateWOSC != null) stmtPopulateWOSC.close();
				if (stmtDept != null) stmtDept.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Returns null when the SQL exception handler returns without throwing before the list was
		// created.
		return al;
	}
	

	
	
/**
 * One flag per column group, each true when any of its display column numbers appears in the
 * visible list.
 */
private static class VisibleColumns {
	public boolean SHOWCOLUMNROUTE; 
	public boolean SHOWCOLUMNPLANTDEPT;
	public boolean SHOWCOLUMNINVBU;
	public boolean SHOWCOLUMNSEVTEAM;
	public boolean SHOWCOLUMNTRUCK;
	public boolean SHOWCOLUMNREASONCODE;
	public boolean SHOWCOLUMNSTOCKROOM;
	public boolean SHOWCOLUMNPICKLISTACT;
	public boolean SHOWCOLUMNDRIVEREMPL;
	public boolean SHOWCOLUMNORDERPRIORITY;
	public boolean SHOWCOLUMNPICKLISTHIST;
	
}
 /**
  * Wraps the list in commas so a number only matches as a whole entry, for example ",4," and not
  * the 4 in 44; the single comma stays as is.
  */
 private VisibleColumns getShowColumns(String visibleColumns){
	if(!visibleColumns.equals(","))
		visibleColumns = ("," + visibleColumns + ",");
	
	VisibleColumns result = new VisibleColumns();
	result.SHOWCOLUMNROUTE = isVisibleCol(visibleColumns, 4) || isVisibleCol(visibleColumns, 5)|| 
	isVisibleCol(visibleColumns, 6);
	result.SHOWCOLUMNPLANTDEPT = isVisibleCol(visibleColumns, 38) || isVisibleCol(visibleColumns, 39);
	result.SHOWCOLUMNINVBU = isVisibleCol(visibleColumns, 30);
	result.SHOWCOLUMNSEVTEAM = isVisibleCol(visibleColumns, 32) || isVisibleCol(visibleColumns, 33);
	// Columns 48 and 49 switch on both the truck and the stock room groups.
	result.SHOWCOLUMNTRUCK = isVisibleCol(visibleColumns, 48) || isVisibleCol(visibleColumns, 49) || 
	isVisibleCol(visibleColumns, 54) || isVisibleCol(visibleColumns, 55);
	result.SHOWCOLUMNREASONCODE = isVisibleCol(visibleColumns, 34) || isVisibleCol(visibleColumns, 35);
	result.SHOWCOLUMNSTOCKROOM = isVisibleCol(visibleColumns, 48) || isVisibleCol(visibleColumns, 49) || 
	isVisibleCol(visibleColumns, 50) || isVisibleCol(visibleColumns, 51);
	result.SHOWCOLUMNPICKLISTACT = isVisibleCol(visibleColumns, 44);
	result.SHOWCOLUMNDRIVEREMPL = isVisibleCol(visibleColumns, 46) || isVisibleCol(visibleColumns, 52) ||
	isVisibleCol(visibleColumns, 53);
	result.SHOWCOLUMNORDERPRIORITY = isVisibleCol(visibleColumns, 56) || isVisibleCol(visibleColumns, 57) 
	|| isVisibleCol(visibleColumns, 58)|| isVisibleCol(visibleColumns, 59)|| 
	isVisibleCol(visibleColumns, 60);		
	result.SHOWCOLUMNPICKLISTHIST = isVisibleCol(visibleColumns, 106);
	return result;
}
}
