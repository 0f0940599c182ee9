package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for work orders, registered as a Spring repository. loadInfo maps the
 * result set columns by position, so the order of the select list and the order of reads here must
 * stay the same.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
private IPDInvoiceHeader pdInvoiceHeader;

	/**
	 * Reads the columns of a work order result set and copies them onto the WorkOrder object.
	 */
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject po, boolean hasAxapta) throws Exception {
		// The ID variables are reused for many unrelated columns. Each value is only valid until
		// the next read.
		long id, id2, id3, id4, id5;
		WorkOrder workorder = (WorkOrder) po;
		stmt.setLong(1, workorder.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// If the first query returns no row, the result set from reload is used for all the
			// reads below.
			if (!rs.next()) {
				rs = reload(stmt, po);
			}
	
			workorder.setWorkOrderNumber(rs.getLong(2));
			
			id3 = rs.getLong(3);
			if (rs.wasNull()) {
				workorder.setWearerEmployment(null);
			} else {
				workorder.setWearerEmployment(new WearerEmployment(id3));
			}
			
			id4 = rs.getLong(4);
			if (rs.wasNull()) {
				workorder.setStatus(null);
			} else {
				workorder.setStatus(new Status(id4));
			}
			
			id5 = rs.getLong(5);
			if (rs.wasNull()) {
				workorder.setBusinessUnit(null);
			} else {
				workorder.setBusinessUnit(new BusinessUnit(id5));
			}
			
			long id6 = rs.getLong(6);
			if (rs.wasNull()) {
				workorder.setRoute(null);
			} else {
				workorder.setRoute(new Route(id6));
			}
			workorder.setRequestDate(rs.getDate(7));
			workorder.setEntryDate(rs.getDate(8));
			workorder.setNeededDate(rs.getDate(9));
			workorder.setExpectedCompleteDate(rs.getDate(10));
			workorder.setCompletionDate(rs.getDate(11));
			workorder.setReferenceNumber(rs.getString(12));
			workorder.setRemark(rs.getString(13));
			// A null value or any value other than exactly "Y" reads as false.
			workorder.setCustomerOwned("Y".equals(rs.getString(14)));
			workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));

			long deliverFrom = rs.getLong(16);
			workorder.setDeliverFrom(deliverFrom);

			// This flag, and the other flags read with getString(...).equals, call equals on the
			// column value, so that column is expected to hold a value.
			boolean allowPhasedDelivery = rs.getString(17).equals("Y");
			workorder.setAllowPhasedDelivery(allowPhasedDelivery);

			boolean labelsPrinted = rs.getString(18).equals("Y");
			workorder.setLabelsPrinted(labelsPrinted);

			boolean emblemPickListPrinted = rs.getString(19).equals("Y");
			workorder.setEmblemPickListPrinted(emblemPickListPrinted);

			boolean pickListPrinted = rs.getString(20).equals("Y");
			workorder.setPickListPrinted(pickListPrinted);
			
			id = rs.getLong(21);
			if (rs.wasNull()) {
				workorder.setCustomer(null);
			} else {
				workorder.setCustomer(new Customer(id));
			}
			// For IDs read with plain getLong and no wasNull check, a SQL NULL arrives as 0.
			workorder.setSystemUserID(rs.getLong(22));
			workorder.setTimestamp(rs.getTimestamp(23));
			workorder.setOrdered(rs.getString(24).equals("Y"));
			workorder.setOrigin(rs.getInt(25));
			workorder.setPickDate(rs.getDate(26));
			workorder.setPickUserID(rs.getLong(27));
			workorder.setAvailability(rs.getInt(28));
			id2 = rs.getLong(29);
			if (rs.wasNull()) {
				workorder.setCreditWorkOrder(null);
			} else {
				workorder.setCreditWorkOrder(new WorkOrder(id2));
			}

			// set invoiceheader object, with the invoice number looked up for its ID

			id2 = rs.getLong(30);
			if (!rs.wasNull()) {
				InvoiceHeader ih = new InvoiceHeader(id2);
				// Runs one extra lookup on the same connection while this result set is still
				// open, so each load with an invoice costs one more query.
				ih.setInvoiceNumber(pdInvoiceHeader.getInvoiceNumberForInvoiceHeaderID(conn,id2));
			workorder.setInvoiceHeader(ih);
			}

			workorder.setDirectInvoice(rs.getString(31).equals("Y"));
			id2 = rs.getLong(32);
			if (rs.wasNull()) {
				workorder.setInvoiceBusinessUnit(null);
			} else {
				workorder.setInvoiceBusinessUnit(new BusinessUnit(id2));
			}
			id2 = rs.getLong(33);
			if (rs.wasNull()) {
				workorder.setDistributionPoint(null);
			} else {
				workorder.setDistributionPoint(new DistributionPoint(id2));
			}

			workorder.setAxaptaVKONr(rs.getString(34));
			workorder.setExported(rs.getString(35).equals("Y"));
			workorder.setExportDate(rs.getDate(36));
			workorder.setSLADeliveryDate(rs.getDate(37));
			// The reason code is always set, even when the column is NULL, and then carries ID 0.
			workorder.setReasonCode(new ReasonCode(rs.getLong(38)));
			workorder.setStartRentFrom(rs.getInt(39));
			workorder.setStartRentDate(rs.getDate(40));
			id2 = rs.getLong(41);
			if (rs.wasNull()) {
				workorder.setPlantDepartment(null);
			} else {
				workorder.setPlantDepartment(new PlantDepartment(id2));
			}
			workorder.setCreationUserID(rs.getLong(42));
			workorder.setWebUserName(rs.getString(43));
			boolean replacement = "Y".equals(rs.getString(44));
			workorder.setReplacement(replacement);
			boolean wop = "Y".equals(rs.getString(45));
			workorder.setWorkOrderPrinted(wop);

			workorder.setActivateReplacementFlag(rs.getInt(46));

			workorder.setSalesPriceDefined("Y".equals(rs.getString(47)));
			
			
			// wasNull refers to the getLong just before it, so building the Workstation first and
			// then clearing it gives null for a missing column, not an ID of 0.
			workorder.setInProcessAtWorkStation(new Workstation(rs.getLong(48)));
			if (rs.wasNull()) 
			{
				workorder.setInProcessAtWorkStation(null);
			}
			
			workorder.setInProcessStarted(rs.getTimestamp(49));
			if (rs.wasNull()) 
			{
				workorder.setInProcessStarted(null);
			}
		
			id = rs.getLong(50);
			if (rs.wasNull()) 
			{
				workorder.setProcessingStockRoom(null);
			} 
			else 
			{
				workorder.setProcessingStockRoom(new StockRoom(id));
			}

			workorder.setWorkOrderPicked("Y".equals(rs.getString(51)));
			
			workorder.setDriverSales("Y".equals(rs.getString(52)));
			long idTemp = rs.getLong(53);
			if (rs.wasNull()) 
			{
				workorder.setTruck(null);
			} 
			else 
			{
				workorder.setTruck(new Truck(idTemp));
			}
			
			idTemp = rs.getLong(54);
			if (rs.wasNull()) 
			{
				workorder.setDriverEmployee(null);
			} 
			else 
			{
				workorder.setDriverEmployee(new Employee(idTemp));
			}
			
			idTemp = rs.getLong(55);
			if (rs.wasNull()) 
			{
				workorder.setRouteControl(null);
			} 
			else 
			{
				workorder.setRouteControl(new RouteControl(idTemp));
			}
			
			idTemp = rs.getLong(56);
			if (rs.wasNull()) 
			{
				workorder.setStop(null);
			} 
			else 
			{
				workorder.setStop(new Stop(idTemp));
			}
			
			idTemp = rs.getLong(57);
			if (rs.wasNull()) 
			{
				workorder.setRouteStop(null);
			} 
			else 
			{
				workorder.setRouteStop(new RouteStop(idTemp));
			}
			
			workorder.setExpectedMountingDate(rs.getDate(58));
			workorder.setMountingDate(rs.getDate(59));
			workorder.setConfirmationDate(rs.getDate(60));
			
			idTemp = rs.getLong(61);
			if (!rs.wasNull())
			{
				workorder.setMountingOrder(new WorkOrder(idTemp));				
			}
			else
			{
				workorder.setMountingOrder(null);
			}
			
			workorder.setMountingOrderSales("Y".equals(rs.getString(62)));
			
			// A NULL stop number gives null, not 0, which is why the value goes through an int and
			// a wasNull check.
			int stopNr = rs.getInt(63);
			if (!rs.wasNull())
			{
				workorder.setStopNumber(stopNr);
			}
			else
			{
				workorder.setStopNumber(null);
			}
			
			workorder.setReservationTimestamp(rs.getTimestamp(64));
			
			idTemp = rs.getLong(65);
			if (rs.wasNull()) 
			{
				workorder.setSalesEmployee1(null);
			}
			else 
			{
				workorder.setSalesEmployee1(new Employee(idTemp));
			}
			
			idTemp = rs.getLong(66);
			if (rs.wasNull()) 
			{
				workorder.setSalesEmployee2(null);
			}
			else 
			{
				workorder.setSalesEmployee2(new Employee(idTemp));
			}
			
			workorder.setLastPrintedDate(rs.getDate(67));
			workorder.setLastPrintedSystemUserID(rs.getLong(68));			
			// These two flags compare ignoring case, so "y" also counts as true, unlike the other
			// flag columns.
			workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(69)));
			workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(70)));
			workorder.setAvailabilityTimestamp(rs.getTimestamp(71));

			// From here on, positions are counted with index instead of literals. Any column added
			// or removed in the query shifts every read after it.
			int index = 72;
			workorder.setWebSalesNote(rs.getInt(index++));
			id = rs.getLong(index++);
			
			if (!rs.wasNull()) 
			{
				workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setOrderPriority(new OrderPriority(id));
			}
			
			id = rs.getLong(index++);
			
			// The service team column is only applied when a customer was loaded from column 21.
			// Otherwise the value is read and dropped, so the index still moves on.
			if (workorder.getCustomer() != null && !rs.wasNull()) 
			{
				workorder.getCustomer().setServiceTeam(new ServiceTeam(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
			}
			
			workorder.setSalesNoteReadyForInvoicing(rs.getInt(index++));
			workorder.setExternalPrintTimestamp(rs.getTimestamp(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setInternalProcessingBU(new BusinessUnit(id));
			}
			
			workorder.setSubType(rs.getInt(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setDebtor(new Customer(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setContactPerson(new ContactPerson(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setCommunicationMethod(new CommunicationMethod(id));
			}
			
			workorder.setOffer("Y".equals(rs.getString(index++)));
			workorder.setBlocked("Y".equals(rs.getString(index++)));
			workorder.setBlockedForInvoicing("Y".equals(rs.getString(index++)));
			workorder.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
			workorder.setExternalRemark(rs.getString(index++));
			workorder.setDiscountPercentage(rs.getDouble(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setRespLaundryEmployee(new Employee(id));
			}

			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setShipmentType(new ShipmentType(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setDeliveryTerms(new DeliveryTerm(id));
			}

			// Approval User
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setApprovalUser(new SysUserProfile(id));
			}

			workorder.setApprovalTimestamp(rs.getTimestamp(index++));
			workorder.setOpportunity(rs.getString(index++));
			workorder.setCreationTimestamp(rs.getTimestamp(index++));

			// -999 marks a missing value
			double weight = rs.getDouble(index++);
			if(!rs.wasNull())
			{
				workorder.setTheoreticalWeight(weight);
			}
			else
			{
				workorder.setTheoreticalWeight(-999);
			}
			
			// Transport costs use the same -999 marker as the weight, so a stored 0 stays
			// different from a missing value.
			double transportCost = rs.getDouble(index++);
			if(!rs.wasNull())
			{
				workorder.setTransportCosts(transportCost);
			}
			else
			{
				workorder.setTransportCosts(-999);
			}
			
			workorder.setAddedToItemPickingPool(rs.getInt(index++));
			workorder.setAddToPickingPoolUserID(rs.getLong(index++));
			workorder.setAddToPickingPoolTimeStamp(rs.getTimestamp(index++));
			workorder.setDelFromPickingPoolUserID(rs.getLong(index++));
			workorder.setDelFromPickingPoolTimestamp(rs.getTimestamp(index++));
			
			int iApprovedByCustomer = rs.getInt(index++);
			
			// Only the value 2 counts as approved. The raw value is kept as well, so the other
			// states stay visible.
			workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
			workorder.setiApprovedByCustomer(iApprovedByCustomer);
			
			workorder.setExecutedBy(rs.getInt(index++));
			workorder.setStockroomTransferTimeStamp(rs.getTimestamp(index++));
			workorder.setInternalShippingDate(rs.getDate(index++));
			workorder.setShipTo(rs.getInt(index++));
			
			long shipToStockroomID = rs.getLong(index++);
			if (rs.wasNull()) 
			{
				workorder.setShipToStockroom(null);
			}
			else
			{
				workorder.setShipToStockroom(new StockRoom(shipToStockroomID));
			}

			long deliveryPointLinkID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorder.setDeliveryPointLink(null);
			} else {
				workorder.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID));
			}

			// Without Axapta the query has no line number column, so index is not advanced and the
			// line number is set to an empty string.
			if (hasAxapta) {
				workorder.setLineNumber(rs.getString(index++));
			} else {
				workorder.setLineNumber("");
			}
			

			
			
			id =  rs.getLong(index++); 
			if(!rs.wasNull())
			{
				workorder.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
			}
			
			
			// If there is no internal purchase order, its five detail columns are still skipped by
			// index++ so that the web approval columns at the end are read from the right
			// positions.
			if( workorder.getDtoInternalPO() != null)
			{
				workorder.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(index++));
			}
			else
			{
				index++;
			}
			
			if( workorder.getDtoInternalPO() != null)
			{
				workorder.getDtoInternalPO().setPriorityCode(rs.getString(index++));
			}
			else
			{
				index++;
			}
			
			if( workorder.getDtoInternalPO() != null)
			{
				DescriptionObject descObj = new DescriptionObject();
				// The priority description is tagged with the current session language before only
				// its text is copied onto the DTO.
				descObj.setLanguage(getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(index++));
				workorder.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
			}
			else
			{
				index++;
			}
			
			if( workorder.getDtoInternalPO() != null)
			{
				workorder.getDtoInternalPO().setPriorityColor(rs.getString(index++));
			}
			else
			{
				index++;
			}
			
			if( workorder.getDtoInternalPO() != null)
			{
				workorder.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(index++));
			}
			else
			{
				index++;
			}
			
			workorder.setWebOrderApprovalUser(rs.getString(index++));
			workorder.setWebOrderApprovalDate(rs.getDate(index++));
			
			
		} finally {
			// Closes the result set even when a read fails partway, which leaves the work order
			// partly filled.
			DbUtils.close(rs);
		}
	}

}
