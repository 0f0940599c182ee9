package obvatia.dal.garment;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderAddressInfo;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantCompany;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> implements IPDPurchaseOrderHeader
{
	
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	
	private IPDCurrency pdCurrency;
	
	private IPDStatus pdStatus;
	
	private IPDCustomer pdCustomer;
	
	private IPDStockRoom pdStockRoom;
	
	private IPDSupplier pdSupplier;
	
	private IPDAddress pdAddress;
	
	private IPDBusinessUnit pdBusinessUnit;
	
	private IPDPurchaseOrderAddressInfo pdPurchaseOrderAddressInfo;
	
	private IPDOrderPriority pdOrderPriority;
	
	private IPDShipmentType pdShipmentType;
	
	private IPDDeliveryPoint pdDeliveryPoint;

	private IPDLegalEntity pdLegalEntity;

	private IPDPlantCompany pdPlantCompany;
	

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PurchaseOrderHeader po) throws Exception 
	{
		int index=1;
		long languageID = getSession().getCurrentLanguage().getID();
		
		PurchaseOrderHeader purchaseorderheader = po;
		
		stmt.setLong(1, languageID);
		stmt.setLong(2, languageID);
		stmt.setLong(3, purchaseorderheader.getID());
		

		ResultSet rs = null;
		try
		{	        		
			rs = stmt.executeQuery();
			// the purchase order row must exist
			if(!rs.next())
			{
				throw new SQLException("", "",ExceptionHandlerServer.NO_DATA_FOUND);					
			}

			index=2;
			purchaseorderheader.setPurchaseOrderNumber(rs.getLong(index++));
			long refId = rs.getLong(index++);
			if(rs.wasNull()) 
				 purchaseorderheader.setSupplier(null);
			 else 
				 purchaseorderheader.setSupplier(new Supplier(refId));
			
			refId = rs.getLong(index++);
			if(rs.wasNull())
				 purchaseorderheader.setBusinessUnit(null);
			else
				purchaseorderheader.setBusinessUnit(new BusinessUnit(refId));
			
			refId = rs.getLong(index++);
			if(rs.wasNull())
				purchaseorderheader.setStockRoom(null);
			else
				purchaseorderheader.setStockRoom(new StockRoom(refId));
			
			purchaseorderheader.setOrderDate(rs.getDate(index++));
			purchaseorderheader.setRequestedDate(rs.getDate(index++));
			
			
			refId = rs.getLong(index++);
			if(rs.wasNull())
				purchaseorderheader.setStatus(null);			
			else
				purchaseorderheader.setStatus(new Status(refId));
			
			purchaseorderheader.setOrdertype(rs.getInt(index++));
			purchaseorderheader.setExportDate(rs.getDate(index++));
			int intPossibleNull = rs.getInt(index++);
			purchaseorderheader.setExportBatchnumber(rs.wasNull() ? -999 : intPossibleNull);
			purchaseorderheader.setConfirmDate(rs.getDate(index++));
			refId = rs.getLong(index++);
			if(rs.wasNull())
				purchaseorderheader.setCustomer(null); 
			else
				purchaseorderheader.setCustomer(new Customer(refId));
			
			purchaseorderheader.setApprovalDate(rs.getDate(index++));
			long longPossibleNull = rs.getInt(index++);
			purchaseorderheader.setApprovalUser_id(rs.wasNull() ? -999 : longPossibleNull);
			longPossibleNull = rs.getInt(index++);
			purchaseorderheader.setExportUser_id(rs.wasNull() ? -999 : longPossibleNull);
			longPossibleNull = rs.getInt(index++);
			purchaseorderheader.setConfirmedUser_id(rs.wasNull() ? -999 : longPossibleNull);
			purchaseorderheader.setFirstReceivingDate(rs.getDate(index++));
			purchaseorderheader.setLastReceivingDate(rs.getDate(index++));
			refId = rs.getLong(index++);
			if(rs.wasNull())
				purchaseorderheader.setCurrency(null);
			else
				purchaseorderheader.setCurrency(new Currency(refId));
			
			purchaseorderheader.setOrigin(rs.getInt(index++));
			purchaseorderheader.setCancelDate(rs.getDate(index++));
			longPossibleNull = rs.getInt(index++);
			purchaseorderheader.setCancelUser_id(rs.wasNull() ? -999 : longPossibleNull);
			purchaseorderheader.setOrderAmount(rs.getDouble(index++));
			longPossibleNull = rs.getInt(index++);
			purchaseorderheader.setOrderUser_id(rs.wasNull() ? -999 : longPossibleNull);
			purchaseorderheader.setRemark(rs.getString(index++));
			purchaseorderheader.setSystemUserID(rs.getLong(index++));
			purchaseorderheader.setTimestamp(rs.getTimestamp(index++));
			longPossibleNull = rs.getLong(index++);
			purchaseorderheader.setPlantCompany( rs.wasNull() ? null : new PlantCompany(longPossibleNull));
			
			purchaseorderheader.setFinExpDate(rs.getDate(index++));
			
			purchaseorderheader.setPurchaseorderType(rs.getInt(index++));
			long idSupplyingStockroom = rs.getLong(index++);
			if(rs.wasNull()) {
				purchaseorderheader.setSupplyingStockroom(null);
			} else {
				purchaseorderheader.setSupplyingStockroom(new StockRoom(idSupplyingStockroom));
			}
			
			purchaseorderheader.setProcessedToWorkOrder(rs.getString(index++).equalsIgnoreCase("Y"));
			
			purchaseorderheader.setPriority(rs.getInt(index++));
			long id = rs.getLong(index++);
			if(!rs.wasNull()) {
				purchaseorderheader.setShipmentType(new ShipmentType(id));
			} else {
				purchaseorderheader.setShipmentType(null);
			}
			
			id = rs.getLong(index++);
			if(!rs.wasNull()) {
				purchaseorderheader.setPurchaseOrderAddressInfo(new PurchaseOrderAddressInfo(id));
			}
			
			purchaseorderheader.setPoSplitAdditionalInfo(rs.getLong(index++));
			
			//Order Priority
			purchaseorderheader.setOrderPriority(new OrderPriority(rs.getLong(index++)));
			purchaseorderheader.getOrderPriority().setSequenceNumber(rs.getShort(index++));
			purchaseorderheader.getOrderPriority().setPriorityCode(rs.getString(index++));
			purchaseorderheader.getOrderPriority().setPriorityColor(rs.getString(index++));
			purchaseorderheader.getOrderPriority().setPurchaseCategory(rs.getInt(index++));
			purchaseorderheader.getOrderPriority().setFactoryDescription(rs.getString(index++));
			purchaseorderheader.setRequestedDeliveryDate(rs.getDate(index++));
			id = rs.getLong(index++);
			if(!rs.wasNull()) {
				purchaseorderheader.setCreationBusinessUnit(new BusinessUnit(id));
			}
			purchaseorderheader.setSplitCustomerLink(new Customer(rs.getLong(index++)));
			purchaseorderheader.setExecutedBy(rs.getInt(index++));
			
			//Reason Code
			purchaseorderheader.setReasonCode(new ReasonCode(rs.getLong(index++)));
			purchaseorderheader.getReasonCode().setCode(rs.getString(index++));
			purchaseorderheader.getReasonCode().setPriorityDescription(rs.getString(index++));
			
			purchaseorderheader.setAllowPhasedDelivery(rs.getString(index++));
			purchaseorderheader.setErpExport("Y".equals(rs.getString(index++)));
			purchaseorderheader.setShipTo(rs.getInt(index++));
			id = rs.getInt(index++);
			if (!rs.wasNull()){
				purchaseorderheader.setShipToStockroom(new StockRoom(id));
			}
			purchaseorderheader.setBillToCompany(rs.getInt(index++));
			id = rs.getInt(index++);
			if (!rs.wasNull()){
				purchaseorderheader.setLegalEntity(new LegalEntity(id));
			}
			id = rs.getInt(index++);
			if (!rs.wasNull()){
				purchaseorderheader.setApprovalEmployee(new Employee(id));
			}
			purchaseorderheader.setCustomerOwned("Y".equals(rs.getString(index++)));

			purchaseorderheader.setInternalRemark(rs.getString(index++));

			id = rs.getInt(index++);
			if (!rs.wasNull()){
				purchaseorderheader.setDeliveryPointLinkId(new DeliveryPoint(id));
			}
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadDetails(Transaction trans, PurchaseOrderHeader po) 
			throws ServerArchipelException {
		
		PurchaseOrderHeader purchaseorderheader = po;
		
		pdStatus.loadInfo(trans, purchaseorderheader.getStatus());
		pdCurrency.loadInfo(trans, purchaseorderheader.getCurrency());
		if(purchaseorderheader.getCustomer()!=null)
			purchaseorderheader.setCustomer(pdCustomer.getCustomerMinimalInfo(trans, purchaseorderheader.getCustomer().getID()));
		purchaseorderheader.setAllPurchaseOrderLines(pdPurchaseOrderLine.loadAll(trans, purchaseorderheader.getID()));
				
		if(purchaseorderheader.getStockRoom()!=null) {
			pdStockRoom.loadInfo(trans, purchaseorderheader.getStockRoom());
			if(purchaseorderheader.getStockRoom().getDeliveryAddress() != null)
				pdAddress.loadInfo(trans, purchaseorderheader.getStockRoom().getDeliveryAddress());
			if(purchaseorderheader.getStockRoom().getLegalEntity()!=null) {
				pdLegalEntity.load(trans, purchaseorderheader.getStockRoom().getLegalEntity());
			}
		}
		
		pdSupplier.loadInfo(trans, purchaseorderheader.getSupplier());
		
		StockRoomSupplier supplierAC = pdSupplier.getSupplierForApparelCenter(trans);
		if (supplierAC != null && supplierAC.getSupplier() != null && purchaseorderheader.getSupplier().getID() == supplierAC.getSupplier().getID()) {
			purchaseorderheader.getSupplier().setBuyerCode("AC");
		}
		
		try {
			if(purchaseorderheader.getPurchaseOrderAddressInfo() != null)
				pdPurchaseOrderAddressInfo.load(trans, purchaseorderheader.getPurchaseOrderAddressInfo());
		} catch(Exception e) {
			purchaseorderheader.setPurchaseOrderAddressInfo(null);
		}
		
		if(purchaseorderheader.getBusinessUnit()!=null)
			pdBusinessUnit.loadInfo(trans, purchaseorderheader.getBusinessUnit());
		
		WorkOrder wo = getSDOForPurchaseOrder(trans, po.getID());
		if(wo != null) {
			purchaseorderheader.setSDONumber(wo.getWorkOrderNumber());
			purchaseorderheader.setSDOStatus(wo.getStatus());
			purchaseorderheader.setSDOExpectedDeliveryDate(wo.getExpectedCompleteDate());
		}
		if(purchaseorderheader.getOrderPriority()!=null)
			pdOrderPriority.loadInfo(trans, purchaseorderheader.getOrderPriority());
		if(purchaseorderheader.getShipmentType()!=null)
			pdShipmentType.loadInfo(trans, purchaseorderheader.getShipmentType());
		
		if (purchaseorderheader.getShipToStockroom()!=null){
			pdStockRoom.loadInfo(trans, purchaseorderheader.getShipToStockroom());
			if(purchaseorderheader.getShipToStockroom().getDeliveryAddress() != null)
				pdAddress.loadInfo(trans, purchaseorderheader.getShipToStockroom().getDeliveryAddress());
			if(purchaseorderheader.getShipToStockroom().getLegalEntity()!=null) {
				pdLegalEntity.load(trans, purchaseorderheader.getShipToStockroom().getLegalEntity());
			}
		}
		
		if(purchaseorderheader.getDeliveryPointLinkId()!=null) {
			DeliveryPoint dp = purchaseorderheader.getDeliveryPointLinkId();
			pdDeliveryPoint.loadInfo(trans, dp);
			Customer customer =pdCustomer.getCustomerForDeliveryPoint(trans, dp.getID());
			dp.setCustomer(customer);
		}
		
		if(purchaseorderheader.getLegalEntity()!=null) {
			pdLegalEntity.load(trans, purchaseorderheader.getLegalEntity());
		}
		if(purchaseorderheader.getSupplyingStockroom()!=null) {
			pdStockRoom.loadInfo(trans, purchaseorderheader.getSupplyingStockroom());
		}
		
		if (purchaseorderheader.getPlantCompany() != null) {
			pdPlantCompany.loadInfo(trans, purchaseorderheader.getPlantCompany());
		}
	}

}
