package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader>implements IPDPurchaseOrderHeader {

	private IPDCustomer pdCustomer;
	private IPDStockRoom pdStockRoom;

	/**
	 * The <code>getCollection</code>-method fetches a collection of purchase
	 * order headers.
	 * 
	 * @param trans
	 *            the transaction to use.
	 * @param sc
	 *            the selection criteria to apply.
	 * @return an <code>ArrayList</code> of purchase order headers.
	 * @throws ServerArchipelException
	 *             whenever it fails to fetch the collection.
	 */
	@Override
	public ArrayList<PurchaseOrderHeader> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PurchaseOrderHeader> al = null;

		try {

			String sqlStatement = new StringBuilder()
					.append("select a.PURCHASEORDERHEADER_ID,a.PURCHASEORDERNUMBER,a.SUPPLIER_ID,a.BUSINESSUNIT_ID,a.STOCKROOM_ID,a.ORDERDATE,a.REQUESTEDDATE,a.STATUS_ID,a.ORDERTYPE,a.EXPORTDATE,a.EXPORTBATCHNUMBER,a.CONFIRMEDDATE,a.CUSTOMER_LINK_ID,a.APPROVALDATE, a.APPROVALUSER_ID, a.EXPORTUSER_ID, a.CONFIRMEDUSER_ID,a.FIRSTRECEIVINGDATE, a.LASTRECEIVINGDATE, a.CURRENCY_ID, a.ORIGIN, a.CANCELDATE,a.CANCELUSER_ID, a.ORDERAMOUNT, a.ORDERUSER_ID, a.REMARK, a.SYSTEMUSER_ID, a.TIMESTAMP, b.suppliernumber,b.name,c.description,d.name,")
					.append(getCFsDescriptionSubSelect("a.STATUS_ID", "STATUS")).append(", ")
					.append("currency.code,")
					.append("d.PASSWORDAPPROVEPO, ")
					.append("currency.invoiceamountdecimals, ").append("s.code ,  ").append("b.filelayout,").append("b.sendpurchaseorder ,").append("a.finexpdate, ")
					.append("a.purchaseordertype, ")
					.append("a.suplyingstockroom_id, ").append("c.code, ")
					.append("priority, ").append("b.suppliertype, ").append("a.PLANTCOMPANY_ID,").append(" a.shipmenttype_id, ").append(" spt.code, ")
					.append(getCFsDescriptionSubSelect("a.SHIPMENTTYPE_ID", "SHIPMENTTYPE")).append(", ").append("       (SELECT MAX(wo.status_id ||'").append("&SEP;").append("'||wo.workordernumber ||'").append("&SEP;").append("'")
					.append("|| NVL((SELECT sd.description\n").append("          FROM status_desc sd\n").append("         WHERE sd.status_id = wo.status_id\n").append("           AND sd.language_id = ?),\n").append("        '").append("<NULL>").append("')) ")
					.append("         FROM workorder wo ").append("        WHERE wo.referencenumber = TO_CHAR(a.purchaseordernumber) ").append("          AND wo.processingstockroom_id = a.suplyingstockroom_id ")
					.append("          AND wo.origin = ?) sdostatus, ")
					.append(" a.posplitadditionalinfo, ").append(" a.ORDERPRIORITY_ID, op.SEQUENCENUMBER, op.PRIORITYCODE, opd.DESCRIPTION, op.PRIORITYCOLOR, op.PURCHASECATEGORY, a.REQUESTEDDELIVERYDATE, a.CREATIONBUSINESSUNIT_ID, ")
					.append(" bu.CODE, a.SPLITCUSTOMER_LINK_ID, c.CUSTOMERNUMBER, c.NAME, a.EXECUTEDBY, a.REASONCODE_ID, rc.CODE, rcd.DESCRIPTION, a.ALLOWPHASEDDELIVERY, ")
					.append(" a.ERPEXPORT, ")
					.append(" a.SHIPTO, a.SHIPTOSTOCKROOM_ID, a.BILLTOCOMPANY, a.LEGALENTITY_ID,").append("\t(select le.code from legalentity le where le.legalentity_id = a.legalentity_id), ")
					.append("\t(select le.name from legalentity le where le.legalentity_id = a.legalentity_id), ").append("a.APPROVALEMPLOYEE_ID, a.CUSTOMEROWNED, a.INTERNALREMARK, a.DELIVERYPOINT_LINK_ID ")
					.append(" from purchaseorderheader a ").append(" left outer join customer c on a.splitcustomer_link_id = c.customer_id ")
					.append(" left outer join orderpriority op on a.orderpriority_id = op.orderpriority_id ")
					.append(" left outer join orderpriority_desc opd on op.orderpriority_id = opd.orderpriority_id and opd.language_id =  ").append(getSession().getCurrentLanguage().getID())
					.append(" left outer join businessunit bu on a.creationbusinessunit_id = bu.businessunit_id ")
					.append(" left outer join reasoncode rc on a.reasoncode_id = rc.reasoncode_id ").append(" left outer join reasoncode_desc rcd on rc.reasoncode_id = rcd.reasoncode_id and rcd.language_id =  ")
					.append(getSession().getCurrentLanguage().getID()).append(" left outer join stockroom d on a.stockroom_id = d.stockroom_id ")
					.append(" left outer join shipmenttype spt on a.shipmenttype_id = spt.shipmenttype_id ").append("    ,supplier b,businessunit c, status s,currency ")
					.append("where a.supplier_id = b.supplier_id ").append("and a.businessunit_id = c.businessunit_id ").append("and a.status_id = s.status_id ")
					.append("and a.currency_id = currency.currency_id ").toString();

			boolean notExported = false;

			if (sc != null && sc.getField(0).equals("notexported")) {

				sqlStatement = sqlStatement + " and a.exportdate = ? ";
				sc.removeCondition(sc.getConditionForField("notexported"));
				notExported = true;
			}

			SelectionCriteria.ConditionObject condition = sc.get_removeCondition("shipToStockRoom");

			long filterForStockroomID = 0;

			if (condition != null) {

				// se va filtra dupa stockroom ALL
				sqlStatement = sqlStatement
						+ " and (case when a.shipto <> 1 then a.stockroom_id            when a.shipto = 1 then a.shiptostockroom_id end) = ? ";
				filterForStockroomID = (Long) condition.value;
			}

			long filterForOtherStockroomID = 0;
			long filterForCurrentStockroomID = 0;
			long filterForOtherStockroomsThanID = 0;

			long filterByCustomerID = 0;
			int filterByShipTo = -1;
			boolean filterByCustomerALL = false;

			condition = sc.get_removeCondition("shipToOtherStockRoom");

			if (condition != null) {

				filterForOtherStockroomID = (Long) condition.value;
			}

			condition = sc.get_removeCondition("shipToOtherStockRoomALL");

			if (condition != null) {

				filterForOtherStockroomsThanID = (Long) condition.value;
			}

			condition = sc.get_removeCondition("shipToCurrentStockRoom");

			if (condition != null) {

				filterForCurrentStockroomID = (Long) condition.value;
			}

			condition = sc.get_removeCondition("shipToCustomer");

			if (condition != null) {

				filterByCustomerID = (Long) condition.value;
			}

			condition = sc.get_removeCondition("shipToCustomerALL");

			if (condition != null) {

				filterByCustomerALL = (Boolean) condition.value;
			}

			condition = sc.get_removeCondition("shipTo");

			if (condition != null) {

				filterByShipTo = (Integer) condition.value;
			}

			boolean closeParanthesis = false;
			if (filterForCurrentStockroomID > 0 && filterForOtherStockroomsThanID > 0) {

				sqlStatement = sqlStatement + " and (a.shipto in(0";
				sqlStatement = sqlStatement + " ,1)";

				filterForOtherStockroomsThanID = 0;
				filterForCurrentStockroomID = 0;
				closeParanthesis = true;
			}

			if (filterForCurrentStockroomID > 0 && filterForOtherStockroomID > 0) {

				if (closeParanthesis)
					sqlStatement = sqlStatement + " or ";
				else
					sqlStatement = sqlStatement + " and (";

				sqlStatement = sqlStatement + "(case when a.shipto = 0 then a.stockroom_id   when a.shipto = 1 then a.shiptostockroom_id end) in (?,?) ";
				closeParanthesis = true;

			} else {

				if ((filterForCurrentStockroomID > 0 || filterForOtherStockroomID > 0) && filterForOtherStockroomsThanID == 0) {

					if (closeParanthesis)
						sqlStatement = sqlStatement + " or ";
					else
						sqlStatement = sqlStatement + " and (";

					sqlStatement = sqlStatement + "(case when a.shipto = 0 then a.stockroom_id            when a.shipto = 1 then a.shiptostockroom_id end) = ? ";
					closeParanthesis = true;

				} else if (filterForOtherStockroomsThanID > 0) {

					if (closeParanthesis)
						sqlStatement = sqlStatement + " or ";
					else
						sqlStatement = sqlStatement + " and (";

					sqlStatement = sqlStatement + "(case when a.shipto = 0 then a.stockroom_id   when a.shipto = 1 then a.shiptostockroom_id end) != ? ";
					closeParanthesis = true;

				}
			}

			if (filterByCustomerID > 0) {

				if (closeParanthesis)
					sqlStatement = sqlStatement + " or ";
				else {
					sqlStatement = sqlStatement + " and ( ";
					closeParanthesis = true;
				}

				sqlStatement = sqlStatement + " exists (select 1 from customer c1, deliverypoint dp where dp.customer_id = c1.customer_id and dp.deliverypoint_id = a.deliverypoint_link_id and c1.customer_id = ?)";
			}

			if (filterByCustomerALL) {

				if (closeParanthesis)
					sqlStatement = sqlStatement + " or ";
				else {
					sqlStatement = sqlStatement + " and ( ";
					closeParanthesis = true;
				}

				sqlStatement = sqlStatement + " a.shipto = ? ";
			}
			
			if(filterByShipTo >= 0){

				if (closeParanthesis)
					sqlStatement = sqlStatement + " or ";
				else {
					sqlStatement = sqlStatement + " and ( ";
					closeParanthesis = true;
				}

				sqlStatement = sqlStatement + " a.shipto = ? ";
			}

			if (closeParanthesis) {
				sqlStatement = sqlStatement + ")";
			}

			long filterByLegalEntityID = 0;

			condition = sc.get_removeCondition("legalEntity");
			if (condition != null) {
				filterByLegalEntityID = (Long) condition.value;
				sqlStatement = sqlStatement + " and a.legalentity_id = ? ";
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			int from = 1;
			
			stmt.setLong(from++, getSession().getCurrentLanguage().getID());
			stmt.setLong(from++, getSession().getCurrentLanguage().getID());
			stmt.setLong(from++, getSession().getCurrentLanguage().getID());
			stmt.setInt(from++, 8);

			if (notExported)
				stmt.setDate(from++, ABSUtil.getABSMaxDate());

			if (filterForStockroomID > 0)
				stmt.setLong(from++, filterForStockroomID);

			if (filterForCurrentStockroomID > 0)
				stmt.setLong(from++, filterForCurrentStockroomID);

			if (filterForOtherStockroomID > 0)
				stmt.setLong(from++, filterForOtherStockroomID);

			if (filterForOtherStockroomsThanID > 0)
				stmt.setLong(from++, filterForOtherStockroomsThanID);

			if (filterByCustomerID > 0) {
				stmt.setLong(from++, filterByCustomerID);
			}

			if (filterByCustomerALL) {
				stmt.setInt(from++, 2);
			}
			
			if (filterByShipTo >= 0) {
				stmt.setInt(from++, filterByShipTo);
			}

			if (filterByLegalEntityID > 0) {
				stmt.setLong(from++, filterByLegalEntityID);
			}
			
			if (sqlWhere != null) {
				doBindVariables(from, stmt, sc);
			}

			rs = stmt.executeQuery();

			long id;
			PurchaseOrderHeader purchaseorderheader;
			StockRoom st;
			DescriptionObject dob;
			ArrayList descr;

			HashMap<Long, StockRoom> hmStockRooms = new HashMap();

			al = new ArrayList<PurchaseOrderHeader>();

			while (rs.next()) {

				id = rs.getLong(1);
				int index = 1;
				index++;// skip the ID

				purchaseorderheader = new PurchaseOrderHeader(id);

				purchaseorderheader.setPurchaseOrderNumber(rs.getLong(index++));

				long entityId = rs.getLong(index++);

				if (rs.wasNull()) {

					purchaseorderheader.setSupplier(null);

				} else {

					purchaseorderheader.setSupplier(new Supplier(entityId));
				}

				entityId = rs.getLong(index++);

				if (rs.wasNull()) {

					purchaseorderheader.setBusinessUnit(null);

				} else {

					purchaseorderheader.setBusinessUnit(new BusinessUnit(entityId));
				}

				entityId = rs.getLong(index++);

				if (rs.wasNull()) {

					purchaseorderheader.setStockRoom(null);

				} else {

					if (!hmStockRooms.containsKey(entityId)) {

						st = new StockRoom(entityId);
						pdStockRoom.loadInfo(trans, st);
						hmStockRooms.put(entityId, st);

						purchaseorderheader.setStockRoom(st);

					} else {
						purchaseorderheader.setStockRoom(hmStockRooms.get(entityId));
					}
				}

				purchaseorderheader.setOrderDate(rs.getDate(index++));
				purchaseorderheader.setRequestedDate(rs.getDate(index++));

				entityId = rs.getLong(index++);

				if (rs.wasNull()) {

					purchaseorderheader.setStatus(null);

				} else {

					purchaseorderheader.setStatus(new Status(entityId));
				}

				purchaseorderheader.setOrdertype(rs.getInt(index++));
				purchaseorderheader.setExportDate(rs.getDate(index++));

				int expBN = rs.getInt(index++);

				if (rs.wasNull()) {
					purchaseorderheader.setExportBatchnumber(-999);
				} else {
					purchaseorderheader.setExportBatchnumber(expBN);
				}

				purchaseorderheader.setConfirmDate(rs.getDate(index++));

				entityId = rs.getLong(index++);

				if (rs.wasNull()) {
					purchaseorderheader.setCustomer(null);
				} else {
					purchaseorderheader.setCustomer(new Customer(entityId));
				}

				purchaseorderheader.setApprovalDate(rs.getDate(index++));

				long userID = rs.getInt(index++);

				if (rs.wasNull())
					purchaseorderheader.setApprovalUser_id((long) -999.0);
				else
					purchaseorderheader.setApprovalUser_id(userID);

				userID = rs.getInt(index++);

				if (rs.wasNull())
					purchaseorderheader.setExportUser_id((long) -999.0);
				else
					purchaseorderheader.setExportUser_id(userID);

				userID = rs.getInt(index++);

				if (rs.wasNull())
					purchaseorderheader.setConfirmedUser_id((long) -999.0);
				else
					purchaseorderheader.setConfirmedUser_id(userID);

				purchaseorderheader.setFirstReceivingDate(rs.getDate(index++));
				purchaseorderheader.setLastReceivingDate(rs.getDate(index++));

				entityId = rs.getLong(index++);

				if (rs.wasNull()) {

					purchaseorderheader.setCurrency(null);

				} else {

					purchaseorderheader.setCurrency(new Currency(entityId));
				}

				purchaseorderheader.setOrigin(rs.getInt(index++));
				purchaseorderheader.setCancelDate(rs.getDate(index++));

				userID = rs.getInt(index++);

				if (rs.wasNull())
					purchaseorderheader.setCancelUser_id((long) -999.0);
				else
					purchaseorderheader.setCancelUser_id(userID);

				purchaseorderheader.setOrderAmount(rs.getDouble(index++));

				userID = rs.getInt(index++);

				if (rs.wasNull())
					purchaseorderheader.setOrderUser_id((long) -999.0);
				else
					purchaseorderheader.setOrderUser_id(userID);

				purchaseorderheader.setRemark(rs.getString(index++));
				purchaseorderheader.setSystemUserID(rs.getLong(index++));
				purchaseorderheader.setTimestamp(rs.getTimestamp(index++));

				purchaseorderheader.getSupplier().setSupplierNumber(rs.getInt(index++));
				purchaseorderheader.getSupplier().setName(rs.getString(index++));
				purchaseorderheader.getBusinessUnit().setDescription(rs.getString(index++));

				if (purchaseorderheader.getStockRoom() != null)
					purchaseorderheader.getStockRoom().setName(rs.getString(index++));
				else
					++index;

				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
				descr = new ArrayList();
				descr.add((Object) dob);

				purchaseorderheader.getStatus().setAllDescriptions(descr);

				purchaseorderheader.getCurrency().setCode(rs.getString(index++));

				if (purchaseorderheader.getStockRoom() != null)
					purchaseorderheader.getStockRoom().setPasswordApprovePo(rs.getString(index++));
				else
					++index;

				purchaseorderheader.getCurrency().setInvoiceAmountDecimals(rs.getInt(index++));

				purchaseorderheader.getStatus().setCode(rs.getString(index++));
				purchaseorderheader.getSupplier().setFileLayout(rs.getInt(index++));
				purchaseorderheader.getSupplier().setSendPurchaseOrder(rs.getInt(index++));
				purchaseorderheader.setFinExpDate(rs.getDate(index++));
				purchaseorderheader.setPurchaseorderType(rs.getInt(index++));

				long idSupplyingStockroom = rs.getLong(index++);

				if (rs.wasNull()) {
					purchaseorderheader.setSupplyingStockroom(null);
				} else {
					purchaseorderheader.setSupplyingStockroom(new StockRoom(idSupplyingStockroom));
				}

				purchaseorderheader.getBusinessUnit().setCode(rs.getString(index++));
				purchaseorderheader.setPriority(rs.getInt(index++));

				purchaseorderheader.getSupplier().setSupplierType(rs.getInt(index++));

				int plantCompanyID = rs.getInt(index++);

				if (rs.wasNull()) {
					purchaseorderheader.setPlantCompany(null);
				} else {
					purchaseorderheader.setPlantCompany(new PlantCompany(plantCompanyID));
				}

				long shipmentTypeID = rs.getLong(index++);

				if (rs.wasNull()) {
					purchaseorderheader.setShipmentType(null);
					index++;
					index++;
				} else {

					purchaseorderheader.setShipmentType(new ShipmentType(shipmentTypeID));
					purchaseorderheader.getShipmentType().setCode(rs.getString(index++));

					// set descriptions
					dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
					descr = new ArrayList();
					descr.add((Object) dob);

					purchaseorderheader.getShipmentType().setAllDescriptions(descr);
				}

				// supply order status, number and status description, separated by "&SEP;"
				String noAndDescr = rs.getString(index++);

				if ((noAndDescr != null) && (!noAndDescr.isEmpty()) && (noAndDescr.indexOf("&SEP;") > 0)) {

					int sepID = noAndDescr.indexOf("&SEP;");

					long sdoID = ABSUtil.toLong(noAndDescr.substring(0, sepID), -1);

					int sepNumber = noAndDescr.indexOf("&SEP;", sepID + 1);

					purchaseorderheader.setSDONumber(ABSUtil.toLong(noAndDescr.substring(sepID + "&SEP;".length(), sepNumber), 0));

					DescriptionObject sdoStatus = new DescriptionObject('U', getSession().getCurrentLanguage(), noAndDescr.substring(noAndDescr.lastIndexOf("&SEP;") + "&SEP;".length()));

					ArrayList dobSDOStatus = new ArrayList();

					// if not null add the descriptions
					if (!"<NULL>".equals(sdoStatus.getDescription())) {
						dobSDOStatus.add(sdoStatus);
					}
					purchaseorderheader.setSDOStatus(new Status(sdoID));
					purchaseorderheader.getSDOStatus().setAllDescriptions(dobSDOStatus);
				}

				purchaseorderheader.setPoSplitAdditionalInfo(rs.getLong(index++));

				purchaseorderheader.setOrderPriority(new OrderPriority(rs.getLong(index++)));
				purchaseorderheader.getOrderPriority().setSequenceNumber(rs.getShort(index++));
				purchaseorderheader.getOrderPriority().setPriorityCode(rs.getString(index++));
				purchaseorderheader.getOrderPriority().setFactoryDescription(rs.getString(index++));
				purchaseorderheader.getOrderPriority().setPriorityColor(rs.getString(index++));
				purchaseorderheader.getOrderPriority().setPurchaseCategory(rs.getInt(index++));
				purchaseorderheader.setRequestedDeliveryDate(rs.getDate(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					purchaseorderheader.setCreationBusinessUnit(new BusinessUnit(id));
					purchaseorderheader.getCreationBusinessUnit().setCode(rs.getString(index++));
				} else {
					index++;
				}
				purchaseorderheader.setSplitCustomerLink(new Customer(rs.getLong(index++)));
				purchaseorderheader.getSplitCustomerLink().setNumber(rs.getLong(index++));
				purchaseorderheader.getSplitCustomerLink().setName(rs.getString(index++));
				purchaseorderheader.setExecutedBy(rs.getInt(index++));
				purchaseorderheader.setReasonCode(new ReasonCode(rs.getLong(index++)));
				purchaseorderheader.getReasonCode().setCode(rs.getString(index++));
				purchaseorderheader.getReasonCode().setPriorityDescription(rs.getString(index++));
				purchaseorderheader.setAllowPhasedDelivery(rs.getString(index++));
				purchaseorderheader.setErpExport("Y".equals(rs.getString(index++)));
				long shipToStockroomID;

				purchaseorderheader.setShipTo(rs.getInt(index++));

				shipToStockroomID = rs.getInt(index++);
				if (!rs.wasNull()) {
					purchaseorderheader.setShipToStockroom(new StockRoom(shipToStockroomID));
					pdStockRoom.loadInfo(trans, purchaseorderheader.getShipToStockroom());
				}
				purchaseorderheader.setBillToCompany(rs.getInt(index++));

				long legalEntityID = rs.getInt(index++);
				if (!rs.wasNull()) {
					purchaseorderheader.setLegalEntity(new LegalEntity(legalEntityID));
					purchaseorderheader.getLegalEntity().setCode(rs.getString(index++));
					purchaseorderheader.getLegalEntity().setName(rs.getString(index++));
				} else {
					index += 2;
				}
				
				long approvalEmployeeID = rs.getInt(index++);
				if (!rs.wasNull()) {
					purchaseorderheader.setApprovalEmployee(new Employee(approvalEmployeeID));
				}
				
				purchaseorderheader.setCustomerOwned("Y".equals(rs.getString(index++)));
				purchaseorderheader.setInternalRemark(rs.getString(index++));

				long deliveryPointID = rs.getInt(index++);
				if (!rs.wasNull()) {
					purchaseorderheader.setDeliveryPointLinkId(new DeliveryPoint(deliveryPointID));
					
					Customer customer = pdCustomer.getCustomerForDeliveryPoint(trans, deliveryPointID);
					
					purchaseorderheader.getDeliveryPointLinkId().setCustomer(customer);
				}

				al.add(purchaseorderheader);
			}

		} catch (SQLException e) {

			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);
		}

		return al;
	}

}
