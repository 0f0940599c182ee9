/*
 * Reads and writes purchase order headers in PURCHASEORDERHEADER and runs the batch jobs built on
 * them. The constructor gives the base persistence delegate its insert, single-row select, update,
 * delete and lock statements. loadInfo and createOrStore read and bind columns by position, so
 * their order must follow those strings exactly, and loadDetails then fills the referenced objects
 * through the delegate fields. getCollection and getCollectionForSearchField build filtered list
 * queries from SelectionCriteria. The other methods are single lookups, export and import jobs,
 * stock transfer follow-up after a store, and processStockDelivery, which turns pending internal
 * orders into work orders.
 */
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
import obvatia.bl.garment.PurchaseOrderAddressInfo;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantCompany;
import obvatia.dal.product.IPDSupplier;
import obvatia.bl.PersistentObject;
import java.sql.Timestamp;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Date;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderShippingInfo;
import obvatia.bl.plant.Plant;
import java.util.Iterator;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.session.AppServer;
import obvatia.dal.product.IPDFinishingMethod;
import java.text.SimpleDateFormat;
import java.util.Locale;
import obvatia.callback.CallbackObject;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.util.ABSResourceBundle;
import java.sql.CallableStatement;

/**
 * Registered as a Spring repository. Being final, the class cannot be subclassed, so any change in
 * behaviour belongs here or in the base PersistenceDelegate.
 */
@Repository
public final class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader>implements IPDPurchaseOrderHeader {

	/**
	 * Customer delegate: gives the customer behind a delivery point, per row in getCollection and
	 * in loadDetails, and the minimal customer info loadDetails puts on the order.
	 */
	private IPDCustomer pdCustomer;
	/**
	 * Stockroom delegate: loads full stockroom info. getCollection calls it once per distinct
	 * stockroom ID through a map that lives for one call, and once more for every ship-to
	 * stockroom.
	 */
	private IPDStockRoom pdStockRoom;

	/**
	 * Each inherited statement text is fixed once here. The positional binds in createOrStore and
	 * the positional reads in loadInfo follow the column order of these strings, so a column added
	 * to one must be added at the same place in the other.
	 */
	public PDPurchaseOrderHeader() {
		CREATE = getSQLInsert();
		LOAD = getSQLSelectOneRecord();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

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

			// The select list is positional: the row loop reads columns with a running index, so
			// any column added here must be read at the same point in the loop. Supplier, business
			// unit, status and currency are inner-joined, which keeps those four references
			// non-null in every row; all other references are outer-joined and may be missing. The
			// order-priority and reason-code description joins put the session language ID into
			// the text as a literal, while the sub-selects in the select list use placeholders
			// that are bound first after prepare.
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
					.append(" bu.CODE, a.SPLITCUSTOMER_LINK_ID, sc.CUSTOMERNUMBER, sc.NAME, a.EXECUTEDBY, a.REASONCODE_ID, rc.CODE, rcd.DESCRIPTION, a.ALLOWPHASEDDELIVERY, ")
					.append(" a.ERPEXPORT, ")
					.append(" a.SHIPTO, a.SHIPTOSTOCKROOM_ID, a.BILLTOCOMPANY, a.LEGALENTITY_ID,").append("\t(select le.code from legalentity le where le.legalentity_id = a.legalentity_id), ")
					.append("\t(select le.name from legalentity le where le.legalentity_id = a.legalentity_id), ").append("a.APPROVALEMPLOYEE_ID, a.CUSTOMEROWNED, a.INTERNALREMARK, a.DELIVERYPOINT_LINK_ID ")
					.append(" from purchaseorderheader a ").append(" left outer join customer sc on a.splitcustomer_link_id = sc.customer_id ")
					.append(" left outer join orderpriority op on a.orderpriority_id = op.orderpriority_id ")
					.append(" left outer join orderpriority_desc opd on op.orderpriority_id = opd.orderpriority_id and opd.language_id =  ").append(getSession().getCurrentLanguage().getID())
					.append(" left outer join businessunit bu on a.creationbusinessunit_id = bu.businessunit_id ")
					.append(" left outer join reasoncode rc on a.reasoncode_id = rc.reasoncode_id ").append(" left outer join reasoncode_desc rcd on rc.reasoncode_id = rcd.reasoncode_id and rcd.language_id =  ")
					.append(getSession().getCurrentLanguage().getID()).append(" left outer join stockroom d on a.stockroom_id = d.stockroom_id ")
					.append(" left outer join shipmenttype spt on a.shipmenttype_id = spt.shipmenttype_id ").append("    ,supplier b,businessunit c, status s,currency ")
					.append("where a.supplier_id = b.supplier_id ").append("and a.businessunit_id = c.businessunit_id ").append("and a.status_id = s.status_id ")
					.append("and a.currency_id = currency.currency_id ").toString();

			// Only when the first criteria field is the pseudo-field notexported is it replaced by
			// a test of the export date against the application's maximum date. That date is the
			// first filter value bound after the four fixed parameters.
			boolean notExported = false;

			if (sc != null && sc.getField(0).equals("notexported")) {

				sqlStatement = sqlStatement + " and a.exportdate = ? ";
				sc.removeCondition(sc.getConditionForField("notexported"));
				notExported = true;
			}

			// shipToStockRoom matches the effective destination stockroom. That is the order's own
			// stockroom unless shipto is 1, in which case it is the ship-to stockroom.
			SelectionCriteria.ConditionObject condition = sc.get_removeCondition("shipToStockRoom");

			long filterForStockroomID = 0;

			if (condition != null) {

				// se va filtra dupa stockroom ALL
				sqlStatement = sqlStatement
						+ " and (case when a.shipto <> 1 then a.stockroom_id            when a.shipto = 1 then a.shiptostockroom_id end) = ? ";
				filterForStockroomID = (Long) condition.value;
			}

			// The following pseudo-conditions are read out of the criteria one by one and turned
			// into hand-written SQL below. Each default of 0, false or -1 means that filter is
			// off.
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

			// The destination filters below are ORed inside one parenthesised group.
			// closeParanthesis records whether the opening ' and (' has been written: the first
			// filter opens the group, later ones add ' or ', and the group is closed once at the
			// end.
			boolean closeParanthesis = false;
			// Current stockroom plus all other stockrooms together cover every order with shipto 0
			// or 1, so both are replaced by a plain shipto test. Setting both to zero also keeps
			// them out of the bind list further down.
			if (filterForCurrentStockroomID > 0 && filterForOtherStockroomsThanID > 0) {

				sqlStatement = sqlStatement + " and (a.shipto in(0";
				sqlStatement = sqlStatement + " ,1)";

				filterForOtherStockroomsThanID = 0;
				filterForCurrentStockroomID = 0;
				closeParanthesis = true;
			}

			// Current and one other stockroom give one IN test with two placeholders, bound
			// current first and then other. Example: current 3 and other 4 give ' and ((case ...)
			// in (?,?)' with 3 and 4 bound in that order.
			if (filterForCurrentStockroomID > 0 && filterForOtherStockroomID > 0) {

				if (closeParanthesis)
					sqlStatement = sqlStatement + " or ";
				else
					sqlStatement = sqlStatement + " and (";

				sqlStatement = sqlStatement + "(case when a.shipto = 0 then a.stockroom_id   when a.shipto = 1 then a.shiptostockroom_id end) in (?,?) ";
				closeParanthesis = true;

			} else {

				// Exactly one of current or other stockroom, with no all-others filter, gives an
				// equality test. After the shipto 0/1 group above only the other stockroom can
				// still be set, and it is then ORed into the open group.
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

			// Customer destination: orders whose delivery point belongs to the given customer. The
			// join goes from the order's delivery point to the point's customer.
			if (filterByCustomerID > 0) {

				if (closeParanthesis)
					sqlStatement = sqlStatement + " or ";
				else {
					sqlStatement = sqlStatement + " and ( ";
					closeParanthesis = true;
				}

				sqlStatement = sqlStatement + " exists (select 1 from customer c1, deliverypoint dp where dp.customer_id = c1.customer_id and dp.deliverypoint_id = a.deliverypoint_link_id and c1.customer_id = ?)";
			}

			// The all-customers flag has no value of its own; the fixed value 2 is bound to this
			// shipto test further down.
			if (filterByCustomerALL) {

				if (closeParanthesis)
					sqlStatement = sqlStatement + " or ";
				else {
					sqlStatement = sqlStatement + " and ( ";
					closeParanthesis = true;
				}

				sqlStatement = sqlStatement + " a.shipto = ? ";
			}
			
			// An explicit shipto value. Zero is a valid value here, so -1 is the off marker.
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

			// The legal entity test is ANDed outside the group, because the group has already been
			// closed above.
			long filterByLegalEntityID = 0;

			condition = sc.get_removeCondition("legalEntity");
			if (condition != null) {
				filterByLegalEntityID = (Long) condition.value;
				sqlStatement = sqlStatement + " and a.legalentity_id = ? ";
			}
			
			// The criteria that are left go through the generic clause builder. doBindVariables
			// binds its placeholders last, starting at the position reached by the hand-written
			// filters.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			int from = 1;
			
			// The four fixed values come first because their placeholders sit in the select list:
			// the session language for the status and shipment type description sub-selects and
			// for the status_desc lookup, then origin 8 for the work order sub-select. The filters
			// follow in the same order in which their SQL was appended above.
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

			// The all-customers filter matches orders with shipto 2.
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

			// Stockrooms fully loaded during this call, keyed by ID, so orders that share a
			// stockroom share one object. pdStockRoom.loadInfo runs once per distinct ID: 100 rows
			// over 3 stockrooms cause 3 loads.
			HashMap<Long, StockRoom> hmStockRooms = new HashMap();

			al = new ArrayList<PurchaseOrderHeader>();

			while (rs.next()) {

				// index starts at 1 and is moved past the ID column. From here every read uses
				// index++, so the position keeps track of the select list.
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

				// A NULL export batch number becomes -999, the marker that createOrStore writes
				// back as NULL.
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

				// User IDs are read with getInt and widened to long. NULL becomes -999, which
				// createOrStore stores as NULL again, so a load followed by a store keeps the
				// column empty.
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

				// These getters depend on the inner joins: every row has a supplier, business
				// unit, status and currency, so the objects set above exist.
				purchaseorderheader.getSupplier().setSupplierNumber(rs.getInt(index++));
				purchaseorderheader.getSupplier().setName(rs.getString(index++));
				purchaseorderheader.getBusinessUnit().setDescription(rs.getString(index++));

				// The stockroom is outer-joined. When it is missing its name column is still
				// stepped over, so the later positions stay aligned.
				if (purchaseorderheader.getStockRoom() != null)
					purchaseorderheader.getStockRoom().setName(rs.getString(index++));
				else
					++index;

				// Only the status description in the session language is available here. It is
				// wrapped as a single-entry description list.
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

				// Without a shipment type, its code and description columns are stepped over
				// together.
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

				// The sub-select value has the form status&SEP;number&SEP;description. Example:
				// 12&SEP;4711&SEP;Open sets the SDO status ID 12 with description Open and SDO
				// number 4711. A description of <NULL>, meaning no text in the session language,
				// leaves the description list empty. An index greater than zero also rejects a
				// value that starts with the separator.
				if ((noAndDescr != null) && (!noAndDescr.isEmpty()) && (noAndDescr.indexOf("&SEP;") > 0)) {

					int sepID = noAndDescr.indexOf("&SEP;");

					long sdoID = ABSUtil.toLong(noAndDescr.substring(0, sepID), -1);

					// Searching from sepID + 1 finds the separator that ends the work order
					// number; the description is taken after the last separator.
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

				// Order priority, split customer and reason code objects are always created, even
				// when their outer-joined columns are NULL; getLong then returns 0, so they carry
				// ID 0. createOrStore writes ID 0 back as NULL.
				purchaseorderheader.setOrderPriority(new OrderPriority(rs.getLong(index++)));
				purchaseorderheader.getOrderPriority().setSequenceNumber(rs.getShort(index++));
				purchaseorderheader.getOrderPriority().setPriorityCode(rs.getString(index++));
				purchaseorderheader.getOrderPriority().setFactoryDescription(rs.getString(index++));
				purchaseorderheader.getOrderPriority().setPriorityColor(rs.getString(index++));
				purchaseorderheader.getOrderPriority().setPurchaseCategory(rs.getInt(index++));
				purchaseorderheader.setRequestedDeliveryDate(rs.getDate(index++));
				// The id variable is reused for the creation business unit. Without one, its code
				// column is stepped over.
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
				// Y/N columns map to booleans, and only Y counts as true, so NULL reads as false.
				purchaseorderheader.setErpExport("Y".equals(rs.getString(index++)));
				long shipToStockroomID;

				purchaseorderheader.setShipTo(rs.getInt(index++));

				// The ship-to stockroom is loaded fully for every row, outside the stockroom map
				// used above.
				shipToStockroomID = rs.getInt(index++);
				if (!rs.wasNull()) {
					purchaseorderheader.setShipToStockroom(new StockRoom(shipToStockroomID));
					pdStockRoom.loadInfo(trans, purchaseorderheader.getShipToStockroom());
				}
				purchaseorderheader.setBillToCompany(rs.getInt(index++));

				// Legal entity code and name come from scalar sub-selects. Both are stepped over
				// when the ID is NULL.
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

				// Each order with a delivery point triggers its own customer lookup, so the cost
				// grows with the number of such rows.
				long deliveryPointID = rs.getInt(index++);
				if (!rs.wasNull()) {
					purchaseorderheader.setDeliveryPointLinkId(new DeliveryPoint(deliveryPointID));
					
					Customer customer = pdCustomer.getCustomerForDeliveryPoint(trans, deliveryPointID);
					
					purchaseorderheader.getDeliveryPointLinkId().setCustomer(customer);
				}

				al.add(purchaseorderheader);
			}

		} catch (SQLException e) {

			// SQL errors go to the server exception handler. If it returns, the method returns the
			// list built so far, which is null when the failure came before the loop started.
			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(rs, stmt);
		}

		return al;
	}


	
	/**
	 * Line delegate. loadDetails, getPOHForPurchaseRequisition and processStockDelivery read lines
	 * through it, and actionsAfterCreatePO stores a new order's lines with it.
	 */
	private IPDPurchaseOrderLine pdPurchaseOrderLine;

	
	private IPDCurrency pdCurrency;

	
	private IPDStatus pdStatus;

	
	private IPDSupplier pdSupplier;

	
	private IPDAddress pdAddress;

	
	private IPDBusinessUnit pdBusinessUnit;

	
	/**
	 * Ship-to address info, which shares the purchase order header's ID. It is loaded, created,
	 * stored and removed through this delegate.
	 */
	private IPDPurchaseOrderAddressInfo pdPurchaseOrderAddressInfo;

	
	/**
	 * Loads priority details and, in processStockDelivery, supplies the default work order
	 * priority.
	 */
	private IPDOrderPriority pdOrderPriority;

	
	private IPDShipmentType pdShipmentType;

	
	private IPDDeliveryPoint pdDeliveryPoint;

	private IPDLegalEntity pdLegalEntity;

	private IPDPlantCompany pdPlantCompany;

	

	/**
	 * Reads one header from a statement prepared from LOAD. The three binds follow its
	 * placeholders: the order-priority description language, the reason-code description language,
	 * then the header ID. Referenced objects are created with their ID only; loadDetails fills
	 * them.
	 */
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
				// A missing row is reported as an SQLException carrying the handler's
				// NO_DATA_FOUND code, so callers get a not-found error rather than an empty
				// header.
				throw new SQLException("", "",ExceptionHandlerServer.NO_DATA_FOUND);					
			}

			// Column order here follows getSQLSelectOneRecord, which differs from the
			// getCollection query; for example, the plant company comes right after TIMESTAMP.
			// Each list must be edited together with its own reader.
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
			// Same -999 markers as getCollection, so createOrStore writes NULL back for these
			// columns.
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
			
			// The address-info sub-select returns the header's own ID when an address row exists,
			// so the address info carries the same ID as the order. With no row there is no
			// address info.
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

	
	/**
	 * Completes a header loaded by loadInfo: each reference that holds only an ID is filled by its
	 * delegate. Status, currency and supplier are loaded without null checks, so a header must
	 * have them. The other references are loaded only when they are present.
	 */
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
		
		// When the order's supplier is the supplier registered for the apparel center, its buyer
		// code is set to AC on the object only; nothing is written to the database.
		StockRoomSupplier supplierAC = pdSupplier.getSupplierForApparelCenter(trans);
		if (supplierAC != null && supplierAC.getSupplier() != null && purchaseorderheader.getSupplier().getID() == supplierAC.getSupplier().getID()) {
			purchaseorderheader.getSupplier().setBuyerCode("AC");
		}
		
		// A failure while loading the address info is caught and the reference is dropped, so the
		// header still loads without it.
		try {
			if(purchaseorderheader.getPurchaseOrderAddressInfo() != null)
				pdPurchaseOrderAddressInfo.load(trans, purchaseorderheader.getPurchaseOrderAddressInfo());
		} catch(Exception e) {
			purchaseorderheader.setPurchaseOrderAddressInfo(null);
		}
		
		if(purchaseorderheader.getBusinessUnit()!=null)
			pdBusinessUnit.loadInfo(trans, purchaseorderheader.getBusinessUnit());
		
		// The supply work order found by getSDOForPurchaseOrder provides the SDO number, status
		// and expected delivery date. Without one these fields stay unset.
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
		
		// The delivery point's customer is looked up separately and attached to the point.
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

    /**
     * Binds every column in the order of getSQLInsert and getSQLUpdate. On create the first
     * parameter is a new ID from SEQ_PURCHASEORDERHEADER, which is also set on the object; on
     * store the ID is bound last for the WHERE clause. Returns the new ID, or 0 for a store.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        PurchaseOrderHeader purchaseorderheader = (PurchaseOrderHeader) po;

        if (createOperation) {
            id = getSequenceNextVal(conn, "SEQ_PURCHASEORDERHEADER");
            purchaseorderheader.setID(id);
            stmt.setLong(index++, purchaseorderheader.getID());
        }

        // SQL type used for NULL foreign keys.
        final int nullSqlType = java.sql.Types.NUMERIC;

        stmt.setLong(index++, purchaseorderheader.getPurchaseOrderNumber());

        if (purchaseorderheader.getSupplier() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getSupplier().getID());
        }

        index++;
        if (purchaseorderheader.getBusinessUnit() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getBusinessUnit().getID());
        }

        index++;
        if (purchaseorderheader.getStockRoom() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getStockRoom().getID());
        }

        index++;
        stmt.setDate(index++, purchaseorderheader.getOrderDate());

        stmt.setDate(index++, purchaseorderheader.getRequestedDate());

        if (purchaseorderheader.getStatus() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getStatus().getID());
        }

        index++;
        stmt.setInt(index++, purchaseorderheader.getOrdertype());

        stmt.setDate(index++, purchaseorderheader.getExportDate());

        // -999 marks an unset value and is stored as NULL
        if (purchaseorderheader.getExportBatchnumber() == -999) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setInt(index++, purchaseorderheader.getExportBatchnumber());
        }

        // An unset confirm date is stored as the application's maximum date rather than as NULL.
        stmt.setDate(index++, purchaseorderheader.getConfirmDate() != null ? purchaseorderheader.getConfirmDate() : ABSUtil.getABSMaxDate());

        // Customer IDs of zero or less are stored as NULL. This matches the nvl(CUSTOMER_LINK_ID,
        // 0) = 0 test in getUnique.
        if (purchaseorderheader.getCustomer() == null || purchaseorderheader.getCustomer().getID() <= 0) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getCustomer().getID());
        }

        index++;
        stmt.setDate(index++, purchaseorderheader.getApprovalDate());

        if (purchaseorderheader.getApprovalUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getApprovalUser_id());
        }

        if (purchaseorderheader.getExportUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getExportUser_id());
        }

        if (purchaseorderheader.getConfirmedUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getConfirmedUser_id());
        }

        stmt.setDate(index++, purchaseorderheader.getFirstReceivingDate());
        stmt.setDate(index++, purchaseorderheader.getLastReceivingDate());

        if (purchaseorderheader.getCurrency() == null) {
            stmt.setNull(index, nullSqlType);
        } else {
            stmt.setLong(index, purchaseorderheader.getCurrency().getID());
        }

        index++;
        stmt.setInt(index++, purchaseorderheader.getOrigin());

        stmt.setDate(index++, purchaseorderheader.getCancelDate());

        if (purchaseorderheader.getCancelUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getCancelUser_id());
        }

        stmt.setDouble(index++, purchaseorderheader.getOrderAmount());

        if (purchaseorderheader.getOrderUser_id() == -999L) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getOrderUser_id());
        }

        // An order without its own remark takes the supplier's order-form remark, so the supplier
        // must be set in that case.
        if (purchaseorderheader.getRemark() != null) {
            stmt.setString(index++, purchaseorderheader.getRemark());
        } else {
            stmt.setString(index++, purchaseorderheader.getSupplier().getOrderFormRemark());
        }

        // The audit columns take the caller's user ID and the current clock rather than values
        // from the object, so every write refreshes them.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

        if (purchaseorderheader.getPlantCompany() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getPlantCompany().getID());
        }

        stmt.setDate(index++, purchaseorderheader.getFinExpDate());
        stmt.setInt(index++, purchaseorderheader.getPurchaseorderType());

        StockRoom supplyingStockroom = purchaseorderheader.getSupplyingStockroom();
        if (supplyingStockroom == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, supplyingStockroom.getID());
        }

        // Flags are written as Y/N strings, the form the readers compare against.
        stmt.setString(index++, (purchaseorderheader.isProcessedToWorkOrder() ? "Y" : "N"));
        stmt.setInt(index++, purchaseorderheader.getPriority());

        if (purchaseorderheader.getShipmentType() != null) {
            stmt.setLong(index++, purchaseorderheader.getShipmentType().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }

        stmt.setLong(index++, purchaseorderheader.getPoSplitAdditionalInfo());

        // A priority or reason code with ID 0 is stored as NULL. ID 0 is what getCollection and
        // loadInfo create when the column was NULL, so such objects go back to NULL.
        if (purchaseorderheader.getOrderPriority() != null && purchaseorderheader.getOrderPriority().getID() != 0L) {
            stmt.setLong(index++, purchaseorderheader.getOrderPriority().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        if (purchaseorderheader.getReasonCode() != null && purchaseorderheader.getReasonCode().getID() != 0L) {
            stmt.setLong(index++, purchaseorderheader.getReasonCode().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }

        // Defaults: phased delivery is N when unset, and executedBy 0 is written as 1.
        if (purchaseorderheader.getAllowPhasedDelivery() == null) {
            stmt.setString(index++, "N");
        } else {
            stmt.setString(index++, purchaseorderheader.getAllowPhasedDelivery());
        }

        if (purchaseorderheader.getExecutedBy() == 0) {
            stmt.setInt(index++, 1);
        } else {
            stmt.setInt(index++, purchaseorderheader.getExecutedBy());
        }

        // A creation business unit with ID zero or less counts as none.
        if (purchaseorderheader.getCreationBusinessUnit() == null || (purchaseorderheader.getCreationBusinessUnit() != null && purchaseorderheader.getCreationBusinessUnit().getID() <= 0)) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderheader.getCreationBusinessUnit().getID());
        }

        if (purchaseorderheader.isErpExport()) {
            stmt.setString(index++, "Y");
        } else {
            stmt.setString(index++, "N");
        }

        stmt.setInt(index++, purchaseorderheader.getShipTo());
        StockRoom shipToStockroom = purchaseorderheader.getShipToStockroom();
        if (shipToStockroom == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, shipToStockroom.getID());
        }

        stmt.setInt(index++, purchaseorderheader.getBillToCompany());
        LegalEntity legalEntity = purchaseorderheader.getLegalEntity();
        if (legalEntity == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, legalEntity.getID());
        }

        Employee approvalEmployee = purchaseorderheader.getApprovalEmployee();
        if (approvalEmployee == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, approvalEmployee.getID());
        }

        stmt.setString(index++, (purchaseorderheader.isCustomerOwned() ? "Y" : "N"));
        stmt.setString(index++, purchaseorderheader.getInternalRemark());
        DeliveryPoint deliveryPoint = purchaseorderheader.getDeliveryPointLinkId();
        if (deliveryPoint == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, deliveryPoint.getID());
        }

        // Only the update statement has the trailing WHERE placeholder.
        if (!createOperation) {
            stmt.setLong(index++, purchaseorderheader.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that touches no row means no header with this ID exists. It is reported with
        // the NO_DATA_FOUND code, the same as a failed load.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        }

        return id;
    }

    /**
     * Insert through createOrStore. The result is the generated header ID.
     */
    @Override
    public long create(Connection conn, PreparedStatement stmt, PurchaseOrderHeader po, long sysUserID) throws Exception {
        return (createOrStore(conn, stmt, po, sysUserID, true));
    }

    /**
     * Update through createOrStore. The row is matched by the object's ID.
     */
    @Override
    public void store(Connection conn, PreparedStatement stmt, PurchaseOrderHeader po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    /**
     * Single-row select for loadInfo. The two description joins filter on the language through
     * placeholders 1 and 2, and the header ID is placeholder 3. The scalar sub-select on
     * PURCHASEORDERADDRESSINFO yields the header ID when an address row exists.
     */
    private static String getSQLSelectOneRecord() {
        return "select poh.PURCHASEORDERHEADER_ID, poh.PURCHASEORDERNUMBER, poh.SUPPLIER_ID, poh.BUSINESSUNIT_ID, poh.STOCKROOM_ID, poh.ORDERDATE, poh.REQUESTEDDATE, poh.STATUS_ID, poh.ORDERTYPE, poh.EXPORTDATE, poh.EXPORTBATCHNUMBER, poh.CONFIRMEDDATE, poh.CUSTOMER_LINK_ID, poh.APPROVALDATE, poh.APPROVALUSER_ID, poh.EXPORTUSER_ID, poh.CONFIRMEDUSER_ID, poh.FIRSTRECEIVINGDATE, poh.LASTRECEIVINGDATE, poh.CURRENCY_ID, poh.ORIGIN, poh.CANCELDATE, poh.CANCELUSER_ID, poh.ORDERAMOUNT, poh.ORDERUSER_ID, poh.REMARK, poh.SYSTEMUSER_ID, poh.TIMESTAMP,  poh.PLANTCOMPANY_ID, poh.FINEXPDATE, poh.PURCHASEORDERTYPE, poh.SUPLYINGSTOCKROOM_ID, poh.PROCESSEDTOWORKORDER, poh.PRIORITY,  SHIPMENTTYPE_ID,  "
                + "(select PURCHASEORDERHEADER_ID from PURCHASEORDERADDRESSINFO A where poh.PURCHASEORDERHEADER_ID = A.PURCHASEORDERHEADER_ID), "
                + " poh.POSPLITADDITIONALINFO, poh.ORDERPRIORITY_ID, op.SEQUENCENUMBER, op.PRIORITYCODE, op.PRIORITYCOLOR, op.PURCHASECATEGORY,  opd.DESCRIPTION, poh.REQUESTEDDELIVERYDATE, poh.CREATIONBUSINESSUNIT_ID, poh.SPLITCUSTOMER_LINK_ID, poh.EXECUTEDBY,  poh.REASONCODE_ID, rc.CODE, rcd.DESCRIPTION, poh.ALLOWPHASEDDELIVERY, poh.ERPEXPORT, "
                + " poh.SHIPTO, poh.SHIPTOSTOCKROOM_ID, poh.BILLTOCOMPANY, poh.LEGALENTITY_ID, poh.APPROVALEMPLOYEE_ID, poh.CUSTOMEROWNED, poh.INTERNALREMARK, poh.DELIVERYPOINT_LINK_ID "
                + " from PURCHASEORDERHEADER poh "
                + " left outer join ORDERPRIORITY op "
                + " on op.orderpriority_id = poh.orderpriority_id "
                + " left outer join ORDERPRIORITY_DESC opd "
                + " on op.orderpriority_id = opd.orderpriority_id and opd.language_id = ? "
                + " left outer join reasoncode rc "
                + " on poh.reasoncode_id = rc.reasoncode_id "
                + " left outer join reasoncode_desc rcd "
                + " on rc.reasoncode_id = rcd.reasoncode_id and rcd.language_id = ? "
                + " where PURCHASEORDERHEADER_ID = ?";
    }

    /**
     * Insert of all 50 columns with the ID first. getParams(50) produces the placeholder list, so
     * its count must match the column list.
     */
    private static String getSQLInsert() {
        return "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, SUPPLIER_ID, BUSINESSUNIT_ID, STOCKROOM_ID, ORDERDATE, REQUESTEDDATE, STATUS_ID, ORDERTYPE, EXPORTDATE, EXPORTBATCHNUMBER, CONFIRMEDDATE, CUSTOMER_LINK_ID, APPROVALDATE, APPROVALUSER_ID, EXPORTUSER_ID, CONFIRMEDUSER_ID, FIRSTRECEIVINGDATE, LASTRECEIVINGDATE, CURRENCY_ID, ORIGIN, CANCELDATE, CANCELUSER_ID, ORDERAMOUNT, ORDERUSER_ID, REMARK, SYSTEMUSER_ID, TIMESTAMP, PLANTCOMPANY_ID, FINEXPDATE, PURCHASEORDERTYPE, SUPLYINGSTOCKROOM_ID, PROCESSEDTOWORKORDER, PRIORITY,  SHIPMENTTYPE_ID,  POSPLITADDITIONALINFO, ORDERPRIORITY_ID, REASONCODE_ID, ALLOWPHASEDDELIVERY, EXECUTEDBY, CREATIONBUSINESSUNIT_ID,  ERPEXPORT,  "
                + "SHIPTO, SHIPTOSTOCKROOM_ID, BILLTOCOMPANY, LEGALENTITY_ID, APPROVALEMPLOYEE_ID, CUSTOMEROWNED, INTERNALREMARK, DELIVERYPOINT_LINK_ID )"
                + "  values ( " + getParams(50) + " )";
    }

    /**
     * Update of the same 49 non-key columns in the same order as the insert, with the ID last.
     */
    private static String getSQLUpdate() {
        return "update PURCHASEORDERHEADER set PURCHASEORDERNUMBER = ?, SUPPLIER_ID = ?, BUSINESSUNIT_ID = ?, STOCKROOM_ID = ?, ORDERDATE = ?, REQUESTEDDATE = ?, STATUS_ID = ?, ORDERTYPE = ?, EXPORTDATE = ?, EXPORTBATCHNUMBER = ?, CONFIRMEDDATE = ?, CUSTOMER_LINK_ID = ?, APPROVALDATE = ?, APPROVALUSER_ID = ?, EXPORTUSER_ID = ?, CONFIRMEDUSER_ID = ?, FIRSTRECEIVINGDATE = ?, LASTRECEIVINGDATE = ?, CURRENCY_ID = ?, ORIGIN = ?, CANCELDATE = ?, CANCELUSER_ID = ?, ORDERAMOUNT = ?, ORDERUSER_ID = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PLANTCOMPANY_ID = ?, FINEXPDATE = ?,  PURCHASEORDERTYPE = ?, SUPLYINGSTOCKROOM_ID = ?, PROCESSEDTOWORKORDER = ?, PRIORITY = ?,  SHIPMENTTYPE_ID = ?,  POSPLITADDITIONALINFO = ?, ORDERPRIORITY_ID = ?, REASONCODE_ID = ?, ALLOWPHASEDDELIVERY = ?, EXECUTEDBY = ?, CREATIONBUSINESSUNIT_ID = ?,  ERPEXPORT = ?,   "
                + "SHIPTO = ?, SHIPTOSTOCKROOM_ID = ?, BILLTOCOMPANY = ?, LEGALENTITY_ID = ?, APPROVALEMPLOYEE_ID = ?, CUSTOMEROWNED = ?, INTERNALREMARK = ?, DELIVERYPOINT_LINK_ID = ? "
                + " where PURCHASEORDERHEADER_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? ";
    }

    /**
     * Row lock that reads who last changed the row and when. The Oracle branch uses FOR UPDATE;
     * the other uses the SQL Server table hints holdlock and rowlock, which keep the lock until
     * the transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? for update ";
        } else {
            return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERHEADER with (holdlock,rowlock) where PURCHASEORDERHEADER_ID = ? ";
        }
    }

    /**
     * Looks for an existing order with the same supplier, status, customer, stockroom and
     * priority, and returns the first match's ID or -1. A missing customer or stockroom matches
     * rows where the column is NULL or 0. Their placeholders are appended and bound only when the
     * object is present, which keeps the positions in step.
     */
    @Override
    public long getUnique(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException {
        PurchaseOrderHeader purchaseOrderHeader = po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PURCHASEORDERHEADER_ID from PURCHASEORDERHEADER where SUPPLIER_ID = ? and STATUS_ID = ?  ";

            if (purchaseOrderHeader.getCustomer() == null) {
                sqlStatement += "and nvl(CUSTOMER_LINK_ID, 0) = 0 ";
            } else {
                sqlStatement += "and CUSTOMER_LINK_ID = ? ";
            }
            if (purchaseOrderHeader.getStockRoom() == null) {
                sqlStatement += "and nvl(STOCKROOM_ID, 0) = 0 ";
            } else {
                sqlStatement += "and STOCKROOM_ID = ? ";
            }
            sqlStatement += "and PRIORITY = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, purchaseOrderHeader.getSupplier().getID());
            stmt.setLong(i++, purchaseOrderHeader.getStatus().getID());
            if (purchaseOrderHeader.getCustomer() != null) {
                stmt.setLong(i++, purchaseOrderHeader.getCustomer().getID());
            }
            if (purchaseOrderHeader.getStockRoom() != null) {
                stmt.setLong(i++, purchaseOrderHeader.getStockRoom().getID());
            }
            stmt.setInt(i++, purchaseOrderHeader.getPriority());
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;

    }

    /**
     * Returns the ID of the first order with this number in this business unit, or -1 when there
     * is none.
     */
    @Override
    public long findUniqueByNumberAndBusinessUnit(Transaction trans, long poNr, long businessUnitID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select t.purchaseorderheader_id from purchaseorderheader t "
                    + " where t.purchaseordernumber = ? and t.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, poNr);
            stmt.setLong(i++, businessUnitID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;

    /**
     * Translates a criteria property name into a column expression over the aliases of the list
     * queries: A purchase order header, B supplier, S status, D stockroom, E customer in the
     * search-field query, op order priority, bu creation business unit. Names are compared
     * case-sensitively, and an unknown name raises IllegalArgumentException.
     */
    public String getDBColumnByProperty(final String property) {

        if (property.equals("purchaseOrderNumber")) {
            return "A.PURCHASEORDERNUMBER";
        } else if (property.equals("exportDate")) {
            return "A.EXPORTDATE";
        } else if (property.equals("businessUnit")) {
            return "A.BUSINESSUNIT_ID";
        } else if (property.equals("stockRoom")) {
            return "A.STOCKROOM_ID";
        } else if (property.equals("code")) {
            return "S.CODE";
        } else if (property.equals("supplierNumber")) {
            return "B.SUPPLIERNUMBER";
        } else if (property.equals("name")) {
            return "B.NAME";
        } else if (property.equals("orderDate")) {
            return "A.ORDERDATE";
        }
        else if (property.equals("customernumber")) {
            return "E.CUSTOMERNUMBER";
        } else if (property.equals("managedByBU")) {
            return "D.MANAGEDBYBU_ID";
        } else if (property.equals("finexpdate")) {
            return "A.FINEXPDATE";
        }
        else if (property.equals("purchaseordertype")) {
            return "A.PURCHASEORDERTYPE";
        } else if (property.equals("suplyingstockroom_id")) {
            return "A.SUPLYINGSTOCKROOM_ID";
        } else if (property.equals("exportBatchnumber")) {
            return "A.EXPORTBATCHNUMBER";
        }
        else if (property.equals("approvalDate")) {
            return "A.APPROVALDATE";
        }
        else if (property.equals("priority")) {
            return "A.PRIORITY";
        }
        else if (property.equals("origin")) {
            return "A.ORIGIN";
        } // 'Y' for suppliers of type 1, 'N' otherwise
        else if (property.equals("purchaseordertype_1")) {
            return "decode(B.SUPPLIERTYPE, 1, 'Y', 'N' )";
        }
        else if (property.equals("requestedDate")) {
            return "A.REQUESTEDDATE";
        }
        else if (property.equals("orderDate")) {
            return "A.ORDERDATE";
        }
        else if (property.equals("customer")) {
            return "A.CUSTOMER_LINK_ID";
        }
        else if (property.equals("posplitadditionalinfo")) {
            return "A.POSPLITADDITIONALINFO";
        }
        else if (property.equals("systemuser_id")) {
            return "A.SYSTEMUSER_ID";
        } else if (property.equals("PRIORITY_CODE")) {
            return "op.PRIORITYCODE";
        }
        else if (property.equals("code")) {
            return "bu.CODE";
        } else if (property.equals("businessUnit.code")) {
            return "bu.CODE";
        }else if (property.equals("executedby")) {
            return "A.executedby";
        }
        else if (property.equals("customernumber")) {
            return "c.customernumber";
        }
        else if (property.equals("name")) {
            return "c.name";
        }
        else if (property.equals("customer.name")) {
            return "c.name";
        }
        else if (property.equals("requesteddeliverydate")) {
            return "A.requesteddeliverydate";
        }
        else if (property.equals("code")) {
            return "rc.code";
        }
        else if (property.equals("allowphaseddelivery")) {
            return "A.ALLOWPHASEDDELIVERY";
        }
        else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * Gives the order a new number from its business unit's own sequence, named SEQ_PURCHASEORDER_
     * plus the business unit code; code X1 uses SEQ_PURCHASEORDER_X1, so the code must be loaded.
     * The number is set on the object before the update runs, so after a failed update the object
     * still holds the new number.
     */
    public void updatePurchaseOrderNumber(final Transaction trans, final PurchaseOrderHeader po) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            final String sqlStatement = "update PURCHASEORDERHEADER set " + "PURCHASEORDERNUMBER = ? " + "where PURCHASEORDERHEADER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // get the correct sequence number
            po.setPurchaseOrderNumber(getSequenceNextVal(con, "SEQ_PURCHASEORDER_" + po.getBusinessUnit().getCode()));

            stmt.setLong(1, po.getPurchaseOrderNumber());
            stmt.setLong(2, po.getID());

            stmt.executeUpdate();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Next export batch number for a date: the highest batch already exported that day plus one.
     * With batches 1 to 3 present it returns 4. With none, MAX is NULL, getInt gives 0 and the
     * result is 1.
     */
    @Override
    public int getNextBatchNr(final Transaction trans, final Date date) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;

        try {
            stmt = con.prepareStatement("select max(a.exportbatchnumber)" + "from purchaseorderheader a " + "where a.exportdate = ? ");

            stmt.setDate(1, date);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result + 1;
    }

    /**
     * Counts the distinct wearers of the customers of work orders linked to the order's lines. It
     * counts the rows of a DISTINCT query in Java, giving 0 when nothing is linked.
     */
    @Override
    public int getNoWearers(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;

        try {
            stmt =
                con.prepareStatement("select distinct d.wearer_id "
                                     + "from purchaseorderline a,workorderline b,workorder c,wearer d "
                                     + "where a.purchaseorderheader_id = ? " + "and a.purchaseorderline_id = b.purchaseorderline_id "
                                     + "and b.workorder_id = c.workorder_id " + "and c.customer_link_id = d.customer_id ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                result++;
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Counts distinct wearers through the work orders' wearer-employment link rather than through
     * the customer, using COUNT(DISTINCT) in SQL. A NULL count is taken as 0.
     */
    @Override
    public int getNoWearersForPurchaseOrder(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;

        try {
            stmt =
                con.prepareStatement("SELECT COUNT(DISTINCT WE.WEARER_ID) \n" + "FROM PURCHASEORDERLINE POL, WORKORDERLINE WOL, WORKORDER WO, WEAREREMPLOYMENT WE \n"
                                     + "WHERE POL.PURCHASEORDERHEADER_ID = ? \n" + "      AND POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID \n"
                                     + "      AND WOL.WORKORDER_ID = WO.WORKORDER_ID \n" + "      AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);

                if (rs.wasNull()) {
                    result = 0;
                }
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Buyer code from the stockroom-supplier pairing of the order's stockroom and supplier.
     * Returns null when there is no such pairing or no such order.
     */
    @Override
    public String getBuyerCodeForPurchaseOrder(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String buyerCode = null;

        try {
            stmt =
                con.prepareStatement("SELECT SS.BUYERCODE \n" + "FROM STOCKROOMSUPPLIER SS, PURCHASEORDERHEADER POH \n" + "WHERE SS.STOCKROOM_ID = POH.STOCKROOM_ID \n"
                                     + "      AND SS.SUPPLIER_ID = POH.SUPPLIER_ID \n" + "      AND POH.PURCHASEORDERHEADER_ID = ? ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                buyerCode = rs.getString(1);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return buyerCode;
    }

    /**
     * True as soon as one work order line linked to the order has direct-embroidery emblems
     * according to the emblem delegate. The delegate is called once per distinct line until the
     * first hit.
     */
    @Override
    public boolean hasGarmentsDirectEmbroidery(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id;

        try {
            stmt =
                con.prepareStatement("select distinct b.workorderline_id "
                                     + "from purchaseorderline a,workorderline b " + "where a.purchaseorderheader_id = ? "
                                     + "and a.purchaseorderline_id = b.purchaseorderline_id ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                id = rs.getLong(1);

                if (pdWorkOrderLineEmblem.existsEmblemsDirectEmbroidery(trans, id)) {
                    return true;
                }
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * IDs of the orders exported in the given batch on the given date, as Long values. The list is
     * empty when there are none.
     */
    @Override
    public ArrayList getExportedPurchaseOrders(final Transaction trans, final int batchnr, final Date exportDate) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = null;

        try {
            stmt = con.prepareStatement("select a.purchaseorderheader_id " + "from purchaseorderheader a " + "where a.exportbatchnumber = ? " + "and a.exportdate = ? ");

            stmt.setInt(1, batchnr);
            stmt.setDate(2, exportDate);

            rs = stmt.executeQuery();

            result = new ArrayList();

            while (rs.next()) {
                result.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Returns purchase order lines, each carrying a partly filled header, for the product and size
     * of a stock definition item in that item's stockroom. onlyInProgress excludes the status
     * codes 05, 40 and 50. A customer ID above 0 restricts the result to that customer's orders.
     */
    @Override
    public ArrayList getStockRoomCollection(final Transaction trans, final long stockDefinitionPerItemID, final long customerID, final boolean onlyInProgress)
        throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = null;
        getSession().getCurrentLanguage().getID();

        try {
            String sqlStatement =
                new StringBuilder().append("select d.purchaseorderline_id, a.PURCHASEORDERHEADER_ID,a.PURCHASEORDERNUMBER,a.SUPPLIER_ID,b.suppliernumber,b.name,a.BUSINESSUNIT_ID,c.description ,a.ORDERDATE,a.REQUESTEDDATE,a.STATUS_ID,").append(PersistenceDelegate.getCFsDescriptionSubSelect("a.STATUS_ID",
                                                                                                                                                                                                                                                          "STATUS")).append(", ").append("a.ORDERTYPE,a.EXPORTDATE,").append("a.EXPORTBATCHNUMBER,a.CONFIRMEDDATE,").append("d.lastreceiveddate,d.quantityordered,d.quantityreceived,d.quantitycancelled, ").append("d.SYSTEMUSER_ID,d.TIMESTAMP,d.quantityorderedstock,d.quantityordereddirectissue,d.quantityreceiveddirectissue, ").append("d.confirmeddate ").append("from purchaseorderheader a ,supplier b,businessunit c ,purchaseorderline d, stockdefinitionperitem e, ").append("status s ").append("where a.supplier_id = b.supplier_id ").append("and a.businessunit_id = c.businessunit_id ").append("and d.purchaseorderheader_id = a.purchaseorderheader_id ").append("and d.product_link_id = e.product_id ").append("and d.sizedefinition_link_id = e.sizedefinition_id ").append("and a.status_id = s.status_id ").append("and a.stockroom_id = e.stockroom_id and e.stockdefinitionperitem_id = ? ").toString();

            if (onlyInProgress) {
                sqlStatement += " and s.code <> ? " + "and s.code <> ? " + "and s.code <> ? ";
            }

            if (customerID > 0L) {
                sqlStatement += " and a.customer_link_id = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            // The status description sub-select in the select list holds the first placeholder, so
            // the language is bound before the stock definition ID.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, stockDefinitionPerItemID);

            if (onlyInProgress) {
                stmt.setString(i++, "05");
                stmt.setString(i++, "40");
                stmt.setString(i++, "50");
            }

            if (customerID > 0L) {
                stmt.setLong(i++, customerID);
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            DescriptionObject dob = null;
            ArrayList descr = null;

            while (rs.next()) {
                final PurchaseOrderLine pol = new PurchaseOrderLine(rs.getLong(1));
                final PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(2));

                poh.setPurchaseOrderNumber(rs.getLong(3));
                poh.setSupplier(new Supplier(rs.getLong(4)));
                poh.getSupplier().setSupplierNumber(rs.getInt(5));
                poh.getSupplier().setName(rs.getString(6));
                poh.setBusinessUnit(new BusinessUnit(rs.getLong(7)));
                poh.getBusinessUnit().setDescription(rs.getString(8));
                poh.setOrderDate(rs.getDate(9));
                poh.setRequestedDate(rs.getDate(10));
                poh.setStatus(new Status(rs.getLong(11)));

                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(12));
                descr = new ArrayList();
                descr.add(dob);
                poh.getStatus().setAllDescriptions(descr);

                poh.setOrdertype(rs.getInt(13));
                poh.setExportDate(rs.getDate(14));
                poh.setExportBatchnumber(rs.getInt(15));
                poh.setConfirmDate(rs.getDate(16));

                pol.setPurchaseOrderHeader(poh);

                pol.setLastReceiveDate(rs.getDate(17));
                pol.setQuantityOrdered(rs.getInt(18));
                pol.setQuantityReceived(rs.getInt(19));
                pol.setQuantityCancelled(rs.getInt(20));
                pol.setSystemUserID(rs.getLong(21));
                pol.setTimestamp(rs.getTimestamp(22));
                pol.setQuantityOrderedStock(rs.getInt(23));
                pol.setQuantityOrderedDirrectIssue(rs.getInt(24));
                pol.setQuantityReceivedDirectIssue(rs.getInt(25));
                pol.setConfirmedDate(rs.getDate(26));

                al.add(pol);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Lines of the purchase orders that feed a work order. A line is linked either directly
     * through workorderline.purchaseorderline_id or through the workorderlinepurchordline link
     * table. The header objects carry the number, dates, supplier name and status text, but no ID.
     */
    @Override
    public ArrayList getWorkOrderCollection(final Transaction trans, final long workOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = null;

        getSession().getCurrentLanguage().getID();

        try {
            // Here alias s is the size definition, so the fifth column is the size code. The three
            // description sub-selects (status, product, size definition) take the three language
            // binds, which come before the work order ID.
            final String sqlStatement =
                new StringBuilder().append("select pl.purchaseorderline_id, po.purchaseordernumber, po.orderdate,product.code, s.code,supplier.name,pl.confirmeddate, ").append(PersistenceDelegate.getCFsDescriptionSubSelect("po.status_id",
                                                                                                                                                                                                                     "STATUS")).append(", ").append("pl.quantityordered,pl.quantitycancelled,pl.quantityreceived, ").append("po.approvaldate,po.exportdate,po.firstreceivingdate,po.lastreceivingdate, ").append("pl.quantityconfirmed, ").append(PersistenceDelegate.getCFsDescriptionSubSelect("pl.product_link_id",
                                                                                                                                                                                                                                                   "PRODUCT")).append(", ").append(PersistenceDelegate.getCFsDescriptionSubSelect("pl.sizedefinition_link_id",
                                                                                                                                                                                                                                                                                                                              "SIZEDEFINITION")).append(" ").append("from purchaseorderheader po, purchaseorderline pl, workorder wo, ").append("workorderline wl left outer join workorderlinepurchordline wolpol on wolpol.workorderline_id = wl.workorderline_id,").append("product, sizedefinition s, supplier ").append("where wo.workorder_id = ? and wo.workorder_id = wl.workorder_id ").append("and (wl.purchaseorderline_id = pl.purchaseorderline_id or wolpol.purchaseorderline_id = pl.purchaseorderline_id) ").append("and po.purchaseorderheader_id = pl.purchaseorderheader_id ").append("and pl.product_link_id = product.product_id ").append("and pl.sizedefinition_link_id = s.sizedefinition_id ").append("and po.supplier_id = supplier.supplier_id ").toString();

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, workOrderID);

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            DescriptionObject dob = null;
            ArrayList descr = null;

            while (rs.next()) {
                int index = 1;
                final PurchaseOrderLine pol = new PurchaseOrderLine(rs.getLong(index++));
                final PurchaseOrderHeader poh = new PurchaseOrderHeader();
                poh.setPurchaseOrderNumber(rs.getLong(index++));
                poh.setOrderDate(rs.getDate(index++));
                pol.setProduct(new Product());
                pol.getProduct().setCode(rs.getString(index++));
                pol.setSizeDefinition(new SizeDefinition());
                pol.getSizeDefinition().setCode(rs.getString(index++));
                poh.setSupplier(new Supplier());
                poh.getSupplier().setName(rs.getString(index++));
                pol.setConfirmedDate(rs.getDate(index++));
                poh.setStatus(new Status());
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                poh.getStatus().setAllDescriptions(descr);
                pol.setQuantityOrdered(rs.getInt(index++));
                pol.setQuantityCancelled(rs.getInt(index++));
                pol.setQuantityReceived(rs.getInt(index++));
                poh.setApprovalDate(rs.getDate(index++));
                poh.setExportDate(rs.getDate(index++));
                poh.setFirstReceivingDate(rs.getDate(index++));
                poh.setLastReceivingDate(rs.getDate(index++));
                pol.setQuantityConfirmed(rs.getInt(index++));
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                pol.getProduct().setAllDescriptions(descr);
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));
                descr = new ArrayList();
                descr.add(dob);
                pol.getSizeDefinition().setAllDescriptions(descr);

                pol.setPurchaseOrderHeader(poh);
                al.add(pol);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * For every line of the order, clears the purchase order line reference held by work order
     * line emblems and by work order lines, so no such row still points at a line of the order
     * being removed. Both updates run on the caller's transaction.
     */
    protected void actionsBeforeRemovePO(final Transaction trans, final long id) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        String sqlStatement;

        try {
            con = trans.getConnection();
            sqlStatement =
                "update workorderlineemblem set purchaseorderline_id = null  where purchaseorderline_id in  (select purchaseorderline_id from purchaseorderline where purchaseorderheader_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            DbUtils.close(stmt);

            sqlStatement =
                "update workorderline set purchaseorderline_id = null  where purchaseorderline_id in  (select purchaseorderline_id from purchaseorderline where purchaseorderheader_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            DbUtils.close(stmt);
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean hasPlantCompanyConnected(final Transaction trans, final long purchaseOrderID) throws ServerArchipelException {

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;

        try {
            stmt = con.prepareStatement("select  ph.plantcompany_id " + "from purchaseorderheader ph " + "where ph.plantcompany_id = ? ");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = true;
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

  private IPDWorkOrder pdWorkOrder;

  private IPDWorkOrderLine pdWorkOrderLine;

  private IPDWorkOrderShippingInfo pdWorkOrderShippingInfo;

  @Override
  /**
   * Who changed the purchase order last (the employee of the user) and when; null when the order
   * is not found.
   */
  public PurchaseOrderHeader.UpdateInfo getPurchaseOrderUpdateInfo(Transaction trans, long purchaseOrderID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The outer joins keep the row when the user or employee is missing. The employee number
      // then reads as 0 and the name as null.
      stmt = trans.getConnection().prepareStatement("select PO.TIMESTAMP, E.EMPLOYEENUMBER, E.NAME from PURCHASEORDERHEADER PO "
          + "left outer join SYSTEMUSER SU on SU.SYSTEMUSER_ID = PO.SYSTEMUSER_ID "
          + "left outer join EMPLOYEE E on E.EMPLOYEE_ID = SU.EMPLOYEE_ID where PO.PURCHASEORDERHEADER_ID = ?");
      stmt.setLong(1, purchaseOrderID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return new PurchaseOrderHeader.UpdateInfo(new PurchaseOrderHeader.Personnel(rs.getLong(2), rs.getString(3)), rs.getTimestamp(1));
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Returns the numbers of the orders in the list that have at least one line without a tax code.
   * NVL to a space makes a NULL tax code and a single-space tax code both count as missing.
   */
  public ArrayList checkIfExistsPOLWithoutTaxCodes(Transaction trans,
                                                   ArrayList poHeaderList) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultList = new ArrayList();

    try {

      Iterator itPOH = poHeaderList.iterator();
      StringBuilder stringBuilder = new StringBuilder();

      while (itPOH.hasNext()) {

        PurchaseOrderHeader poh = (PurchaseOrderHeader) itPOH.next();
        // Each ID is appended with a leading comma, and the first comma is then turned into a
        // space to form the IN list. IDs 5 and 7 give ',5,7' and then ' 5,7'. The IDs are numbers
        // from the objects, written straight into the SQL text.
        ABSUtil.concatenateStringsToStringBuilder(stringBuilder,
            new String[] {","+poh.getID()});


      }

      String poHeadersID = stringBuilder.toString();
      poHeadersID = poHeadersID.replaceFirst(",", " ");

      String selectStr = "select distinct poh.purchaseordernumber " +
          "from purchaseorderline pol, purchaseorderheader poh " +
          "where  pol.purchaseorderheader_id = poh.purchaseorderheader_id " +
          "and nvl(pol.taxcode, ' ') = ' ' " + " and poh.purchaseorderheader_id in " +
          " (" + poHeadersID + ") ";

      stmt = con.prepareStatement(selectStr);

      rs = stmt.executeQuery();

      while (rs.next()) {

        resultList.add(Long.valueOf(rs.getLong(1)));

      }


      return resultList;

    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);

    } finally {

      DbUtils.close(rs, stmt);
    }

    return null;
  }

  /**
   * Maps one row of either line query in getPOHForPosExport to a line; both queries list the same
   * 17 columns in the same order. The running sequence number passed in is stored in the line's
   * confirmation-user field.
   */
  @SuppressWarnings({
      "java:S2095"
  })
  private PurchaseOrderLine setPOL(ResultSet rs, PurchaseOrderHeader poh,
                                   long seq)
      throws ServerArchipelException {

    PurchaseOrderLine pol = null;

    try {

      pol = new PurchaseOrderLine(rs.getLong(1));

      pol.setQuantityOrdered(rs.getInt(2));

      pol.setQuantityCancelled(rs.getInt(3));

      pol.setPurchaseOrderHeader(poh);

      // The supplier product code and the supplier product description are joined into one string.
      pol.setSupplierProductCode(rs.getString(4) + rs.getString(15) + "");

      pol.setProduct(new Product(rs.getLong(5)));

      pol.getProduct().setCode(rs.getString(6));

      pol.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
      pol.getSizeDefinition().setCode(rs.getString(8));

      pol.setPurchasePrice(rs.getDouble(9));

      pol.setPacking(rs.getInt(10));

      long turnoverGroupID = rs.getLong(11);

      if (rs.wasNull()) {

        pol.setTurnoverGroup(null);

      } else {

        pol.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
      }

      pol.setRemark(rs.getString(12));

      pol.setTaxCode(rs.getString(13));

      // The turnover group code is set only when the group ID was not NULL.
      if (pol.getTurnoverGroup() != null) {

        pol.getTurnoverGroup().setCode(rs.getString(14));
      }

      pol.setFinExpQtyOrdered(rs.getLong( 16));
      pol.setFinExpQtyCancelled(rs.getLong( 17));

      pol.setConfirmationUser_id( seq);

      return pol;

    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);
    }

    return null;
  }

  /**
   * Collects the orders of suppliers with finexport Y, together with the lines to send. Headers
   * are read in order-number order. One of two prepared line statements is run again for each
   * header, and headers for which no line qualifies are left out.
   */
  @Override
  public ArrayList getPOHForPosExport(Transaction trans)
      throws ServerArchipelException {

    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    PreparedStatement stmtPOLAll = null;
    PreparedStatement stmtPOL = null;
    ResultSet rs = null;
    ResultSet rsPOLALL = null;
    ResultSet rsPOL = null;
    ArrayList result = new ArrayList();

    String sqlStatementPOLAll = "";

    try {

      // Select all POH for Pos Export
      String sqlStatement =
          " select poh.purchaseorderheader_id, poh.purchaseordernumber, poh.finexpdate, " +
          "poh.status_id,  st.code, poh.timestamp, " +
          "  s.supplier_id, s.suppliernumber, poh.approvaldate, poh.businessunit_id, " +
          " poh.remark , bu.plant_id, p.address_id, s.paymentterms, bu.code , approvaluser_id " +
          "  from purchaseorderheader poh, supplier s, status st, businessunit bu, plant p  " +
          " where bu.plant_id = p.plant_id and " +
          "         bu.businessunit_id = poh.businessunit_id and " +
          "         poh.supplier_id = s.supplier_id and " +
          "       s.finexport = 'Y' and poh.status_id = st.status_id and " +
          "       st.statustype ='PO' and st.code != 5  " +
          "  order by poh.purchaseordernumber ";


      stmt = con.prepareStatement(sqlStatement);

      rs = stmt.executeQuery();

      result = new ArrayList();

      // Select all PurchaseOrderLines of one PO

      sqlStatementPOLAll =
          " select pol.purchaseorderline_id , pol.quantityordered , pol.quantitycancelled,  " +
          " pol.supplierproductcode, pl.product_link_id, pl.code, sdl.sizedefinition_link_id, sdl.code,  " +
          " pol.purchaseprice, pol.packing, pol.turnovergroup_id, pol.remark , pol.taxcode,  " +
          " tg.code  , sp.supplierproductdescription, pol.finexpqtyordered, pol.finexpqtycancelled   " +
          " from purchaseorderline pol " +
          "       left outer join supplierproduct sp on sp.supplierproductcode = pol.supplierproductcode and  " +
          "                        sp.suppliersizecode = pol.suppliersizecode and sp.supplier_id = ? " +
          "        left outer join turnovergroup tg on tg.turnovergroup_id = pol.turnovergroup_id,  " +
          " product_link pl, sizedefinition_link sdl " +
          "  where pol.product_link_id = pl.product_link_id and " +
          " pol.sizedefinition_link_id = sdl.sizedefinition_link_id  and " +
          " pol.purchaseorderheader_id = ? order by pol.purchaseorderline_id";


      // Select PurchaseOrderLines of one PO not yet exported or with changed quantities

      String sqlStatementPOL =
          " select   pol.purchaseorderline_id , pol.quantityordered , pol.quantitycancelled,  " +
          " pol.supplierproductcode, pl.product_link_id, pl.code, sdl.sizedefinition_link_id, sdl.code, pol.purchaseprice,  " +
          " pol.packing, pol.turnovergroup_id , pol.remark ,  pol.taxcode,  " +
          " tg.code  , sp.supplierproductdescription, pol.finexpqtyordered, pol.finexpqtycancelled   " +
          " from purchaseorderline pol " +
          "       left outer join supplierproduct sp on sp.supplierproductcode = pol.supplierproductcode and  " +
          "                        sp.suppliersizecode = pol.suppliersizecode and sp.supplier_id = ? " +
          "        left outer join turnovergroup tg on tg.turnovergroup_id = pol.turnovergroup_id,  " +
          "        product_link pl, sizedefinition_link sdl" +
          " where   pol.purchaseorderheader_id = ? and " +
          "     pol.product_link_id = pl.product_link_id and " +
          "  pol.sizedefinition_link_id = sdl.sizedefinition_link_id and " +
          "  ( (nvl(pol.finexpdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) or (pol.finexpqtyordered <> pol.quantityordered)    " +
          "  or (pol.finexpqtycancelled <> pol.quantitycancelled)) order by pol.purchaseorderline_id";


      // Both line statements are prepared once and bound again for each header: parameter 1 is the
      // supplier for the supplier-product join, parameter 2 the header ID. The changed-lines query
      // takes lines with no export date (NULL or the minimum date the query uses) and lines whose
      // ordered or cancelled quantity differs from the exported one.
      stmtPOL = con.prepareStatement(sqlStatementPOL);

      stmtPOLAll = con.prepareStatement(sqlStatementPOLAll);

      ArrayList pol_List = null;

      long seq;
      while (rs.next()) {

        PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(1));

        // PO NUMBER
        poh.setPurchaseOrderNumber(rs.getLong(2));

        // FIN EXP DATE
        Date pohDate = rs.getDate(3);

        // A NULL FINEXPDATE leaves the header's export date null, which selects the all-lines
        // query below.
        if (rs.wasNull()) {

          poh.setFinExpDate(null);
        } else {

          poh.setFinExpDate(pohDate);
        }

        // STATUS

        Status s = new Status(rs.getLong(4));

        // The query only returns status type PO, so the type is set without being read.
        s.setStatusType("PO");

        s.setCode(rs.getString(5));

        poh.setStatus(s);

        // Timestamp

        poh.setTimestamp(rs.getTimestamp(6));

        // Supplier

        poh.setSupplier(new Supplier(rs.getLong(7)));


        // Select all Purchase Order Lines

        pol_List = new ArrayList();

        // Line sequence numbers restart at 1 for each header and count only the lines returned.
        seq = 1L;          //  Seq No for Purchase Order lines

        // Once the first two tests pass, the nested null and maximum-date tests are always false.
        // The choice therefore reduces to: exported (export date set and not the maximum date) and
        // either status code not 50 or export date not earlier than the last change. Example:
        // exported with status 50 and changed after the export gives all lines; exported with any
        // other status gives only new or changed lines; never exported gives all lines.
        if (poh.getFinExpDate() != null
            && (ABSUtil.compareSQLDates(poh.getFinExpDate(),
            ABSUtil.getABSMaxDate()) != 0)
            && ((poh.getFinExpDate() == null) ||
            (ABSUtil.compareSQLDates(poh.getFinExpDate(),
            ABSUtil.getABSMaxDate()) == 0) ||
            (! "50".equals(poh.getStatus().getCode())) ||
            (ABSUtil.compareSQLDates(poh.getFinExpDate(),
            poh.getTimestamp()) >= 0))) {

          // Header exported before: only new or changed lines,
          // except for status 50 headers changed since the export

          stmtPOL.setLong(1, poh.getSupplier().getID());

          stmtPOL.setLong(2, poh.getID());


          // The previous result of the same statement is closed before the statement runs again.
          if (rsPOL != null) {

            rsPOL.close();
          }

          rsPOL = stmtPOL.executeQuery();

          while (rsPOL.next()) {

            long l = seq;
            seq++; 
            pol_List.add(setPOL(rsPOL, poh, l));

          }

        } else {

          // Add all Purchase Order Lines
          // Run One Statement

          stmtPOLAll.setLong(1, poh.getSupplier().getID());

          stmtPOLAll.setLong(2, poh.getID());

          if (rsPOLALL != null) {

            rsPOLALL.close();
          }

          rsPOLALL = stmtPOLAll.executeQuery();

          while (rsPOLALL.next()) {

            long l = seq;
            seq++; 
            pol_List.add(setPOL(rsPOLALL, poh, l));
          }
        }

        // The remaining header columns are read only for headers that are kept. The plant address
        // is loaded fully through pdAddress.
        if (pol_List != null && pol_List.size() > 0) {

          poh.setAllPurchaseOrderLines(pol_List);

          // Supplier Number

          poh.getSupplier().setSupplierNumber(rs.getInt(8));

          // Approval Date

          poh.setApprovalDate(rs.getDate(9));

          // Business Unit

          poh.setBusinessUnit(new BusinessUnit(rs.getLong(10)));

          // PO Remark

          poh.setRemark(rs.getString(11));

          // Plant

          poh.getBusinessUnit().setPlant(new Plant(rs.getLong(12)));

          // Address of the Plant

          Address adr = new Address(rs.getLong(13));

          poh.getBusinessUnit().getPlant().setAddress(adr);

          pdAddress.load(poh.getBusinessUnit().getPlant().getAddress());

          // Supplier paymentterms

          poh.getSupplier().setPaymentTerms(rs.getString(14));

          // Business Unit Code

          poh.getBusinessUnit().setCode(rs.getString(15));
          
          // A NULL approval user becomes -999, the unset marker.
          long approval_id= rs.getLong( 16);

          if (! rs.wasNull()) {

             poh.setApprovalUser_id( approval_id);
          } else {
              
              poh.setApprovalUser_id( -999L);
          }
          
          result.add(poh);
        }

      }


    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);


    } finally {

      try {

        DbUtils.close(rs, stmt);


        if (rsPOLALL != null) {

          rsPOLALL.close();
        }

        if (stmtPOLAll != null) {

          stmtPOLAll.close();
        }

        if (rsPOL != null) {

          rsPOL.close();
        }

        if (stmtPOL != null) {

          stmtPOL.close();
        }


      } catch (Exception e) {

        ExceptionHandlerServer.handle(e);
      }
    }

    return result;
  }

  /**
   * Marks an order as exported: FINEXPDATE and TIMESTAMP get the same current time, and the
   * session user is recorded. Because the export date then equals the last-change time, the next
   * getPOHForPosExport run sees the order as exported and unchanged and sends only new or changed
   * lines.
   */
  @Override
  public void updatePOHForPosExport(Transaction trans, long pohID)
      throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;

    long sysUserID = getSession().getSysUserProfile().getID();

    Timestamp timeStamp =
      new Timestamp(System.currentTimeMillis());
    
    try {

      String sqlStatement =
          "UPDATE PURCHASEORDERHEADER \n " +
          "SET FINEXPDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n " +
          "WHERE PURCHASEORDERHEADER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      stmt.setTimestamp(index++, timeStamp);

      stmt.setLong(index++, sysUserID);
      
      stmt.setTimestamp(index++, timeStamp);

      stmt.setLong(index++, pohID);

      stmt.executeUpdate();

    } catch (Exception e) {

      ExceptionHandlerServer.handle(e);

    } finally {

      DbUtils.close(stmt);
    }
  }

  /**
   * Creates a work order line through the line delegate. A failure is logged with the work order
   * ID and not rethrown; the ID of the object held at that point is returned, and
   * processStockDelivery treats a negative ID as failure.
   */
  private long createWOL(Transaction trans, long woID,
                         long prodID, long sizeID,
                         long fmID, long reqGradeID,
                         long reasonCodeID, String uniqueItem,
                         int qrtOrdered,
                         String instructions,
                         int prewash, ScheduledProcessLogFile log)
      throws ServerArchipelException {
    WorkOrderLine wol = new WorkOrderLine();
    try {

      wol =
          pdWorkOrderLine.createWOLForInternalPO(trans, woID, prodID,
          sizeID, fmID,
          reqGradeID,
          reasonCodeID,
          uniqueItem,
          qrtOrdered,
          instructions,
          prewash);
    } catch (Exception ex) {
      log.addMessageLine(getServerResourceBundle().getString(
          "errorSDOLine") +
          getServerResourceBundle().getString("errorWOL") +
          " for work order id  = " + woID + " : " + ex.getMessage(), -1,
                         true);
    }

    return wol.getID();
  }

  /**
   * Creates the work order for one internal purchase order and logs its number, padded to 15
   * characters, under the SDO column. Only SQLException is caught and logged; other exceptions
   * reach the outer handler of processStockDelivery.
   */
  private long createWO(Connection con, Transaction trans,
                        java.sql.Date requestedDate,
                        long purchaseOrder, long stockRoomID,
                        long reasonCodeID, long statusID,
                        long buID, long idCust, String remark,
                        int supplierDefaultDeliveryDays,
                        Date exportDate, ScheduledProcessLogFile log,
                        long priorityID, int shipTo,
                        long shipToStockroomID, long deliveryPointLinkID)
      throws ServerArchipelException {
    WorkOrder wo = new WorkOrder();
    try {

      wo =
          pdWorkOrder.createWOForInternalPO(con, trans, requestedDate, purchaseOrder,
          stockRoomID, reasonCodeID, statusID, buID,
          idCust, remark, supplierDefaultDeliveryDays,
          exportDate,
          priorityID,
          shipTo,
          shipToStockroomID, deliveryPointLinkID);
      log.addMessageLine(ABSUtil.rightPad(String.valueOf(  wo.getWorkOrderNumber()), 15,
          ' '));
    } catch (SQLException ex) {

      log.addMessageLine(getServerResourceBundle().getString(
          "errorWOH") + ex.getMessage(), -1, true);
    }

    return wo.getID();
  }

  /**
   * Copies the order's ship-to address info to the work order. Failures are logged, not rethrown,
   * and the caller treats a negative returned ID as failure.
   */
  private long createWorkOrderShippingInfo(Transaction trans, long woID,
                                           PurchaseOrderAddressInfo poai,
                                           ScheduledProcessLogFile log)
      throws ServerArchipelException {
    WorkOrderShippingInfo workOrderShippingInfo =
      new WorkOrderShippingInfo();
    try {
      workOrderShippingInfo =
          pdWorkOrderShippingInfo.createWOShippingInfoFromPOAddressInfo(trans, woID,
          poai);
      log.addMessageLine(getServerResourceBundle().getString(
          "createWOShippingInfo") +
                         " id = " + workOrderShippingInfo.getID());
    } catch (Exception ex) {
      log.addMessageLine(getServerResourceBundle().getString(
          "errorWOShippingInfo") + " for work order id  = " +
                         woID + " : " + ex.getMessage());
    }

    return workOrderShippingInfo.getID();
  }

	/**
	 * Delegates used by processStockDelivery for the ADVANCEDPURCHASING steps: purchase order line
	 * details, SD order line details, and the links between purchase order lines and work order
	 * lines.
	 */
	private IPDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;

	private IPDSDOrderLineDetail pdSDOrderLineDetail;

	private IPDIPOLineSDOLine pdIPOLineSDOLine;

	
	/**
	 * Gives the finishing method ID of a line's product. processStockDelivery skips lines for
	 * which it is not above 0.
	 */
	private IPDFinishingMethod pdFinishingMethod;

	/**
	 * Timestamp format for the start and end lines of the process log; hh is the 12-hour hour
	 * field.
	 */
	private final static SimpleDateFormat sdftLog = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

	/*************************************************************
	 * Turns the pending internal purchase orders of the plant
	 * into stock delivery work orders and logs the result.
	 ***********************************************************/
@Override
public void processStockDelivery(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		
		PreparedStatement stmtPO = null;
		PreparedStatement stmtUpdate = null;
		ResultSet rsPO = null;
		
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(
				plantProcess.getProcess().getLogFileName(), 
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), 
				"_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		
		// Default priority for work orders, given to every work order created in this run.
		OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(trans,	OrderPriority.OrderType.WORKORDER, false);
		
		// Plant setting AUTOMPROCINTPO: 0, which is also the value left when reading the setting
		// fails and the handler returns, selects only orders in status code 25. Any other value
		// also takes status code 20.
		int useAutomProcIntPO = 0;
		try
		{
			useAutomProcIntPO = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(),"AUTOMPROCINTPO");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		
		try
		{
			Timestamp today = new Timestamp(System.currentTimeMillis());
			log.addMessageLine(getServerResourceBundle().getString("msgGenerateInternalStockDeliveryOrders"),-1,true);
			log.addMessageLine("",-1,true);
			log.addMessageLine(ABSUtil.rightPad(
					  getServerResourceBundle().getString("msgSPDateTime") + ":", 15, ' ') 
					+ sdftLog.format(today), -1, true);
			log.addMessageLine( ABSUtil.rightPad(getServerResourceBundle().getString("msgSPUser") + ":", 15,' ') 
					+ getSession().getSysUserProfile().getName(), -1, true);
			log.addMessageLine(ABSUtil.rightPad("",25,'-'), -1, true);			

			// The reason code for the generated work orders comes from the plant setting
			// REASONCODEFORINTERNALPO. A failure to read it is logged and leaves it null.
			String reasonCode = null;
			try
			{
				reasonCode = 
					AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "REASONCODEFORINTERNALPO"); 
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.addToLog(
						"Error when determine reasoncode based on REASONCODEFORINTERNALPO system setting for plantID = " 
						+ plantProcess.getPlant().getID() + "please check !");		
				ExceptionHandlerServer.handle(ex, " ", null,Locale.getDefault());
			}
			
			long statusID = -1L;
			try
			{
				// Status of the generated work orders: work order status code 05. It stays -1 if
				// the lookup fails.
				statusID = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}// Status for generated WorkOrder for stock
			
			// An exception while resolving the reason code aborts the run with a message that
			// names the setting. When no ID is obtained it stays -1, which is only logged;
			// processing then continues with -1.
			long reasonCodeID = -1L;
			try
			{
				if(reasonCode != null)
				{
					reasonCodeID = HelperService.getIDByCode(trans,"REASONCODE","CODE",
							"REASONCODE_ID",reasonCode);				}
			}
			catch(Exception ex)
			{
				throw new ServerArchipelException(
						"The reason code \"" + reasonCode +"\" defined in system settings (" 
						+ "REASONCODEFORINTERNALPO" + ") not found in database. " + 
						"\n Please define an appropriate reason code using reason code screen.",    
						ex.getMessage());
			}
			if(reasonCodeID == -1L)
			{
				log.addMessageLine(getServerResourceBundle().getString("errorReasonCode") + reasonCode + " !",-1,true);					
			}
			
			// Candidates are internal orders (type 1) not yet processed, in the chosen PO status
			// codes, whose supplying stockroom is managed by a business unit of this plant and
			// which have at least one line. Column 5 is the lowest type-1 customer ID ordering
			// from the order's stockroom. Column 14 is the header ID when address info exists.
			String selectStr = 
				" SELECT DISTINCT POH.PURCHASEORDERHEADER_ID,\r\n" + 
				"                POH.PURCHASEORDERNUMBER,\r\n" + 
				"                POH.REQUESTEDDATE,\r\n" +
				"                POH.SUPLYINGSTOCKROOM_ID,\r\n" + 
				"                (SELECT MIN(CUSTOMER_ID)\r\n" + 
				"                   FROM CUSTOMER CU\r\n" + 
				"                  WHERE CU.ORDERINGSTOCKROOM_ID = POH.STOCKROOM_ID\r\n" + 
				"                    AND CU.CUSTOMERTYPE = 1),\r\n" +
				"                SR.MANAGEDBYBU_ID,\r\n" + 
				"                SR.CODE,\r\n" + 
				"                POH.REMARK,\r\n" + 
				"                SP.DEFAULTDELIVERYDAYS,\r\n" + 
				"                POH.EXPORTDATE,\r\n" + 
				"                POH.SHIPTO,\r\n" + 
				"                POH.SHIPTOSTOCKROOM_ID,\r\n" +
				"                POH.DELIVERYPOINT_LINK_ID,\r\n" + 
				"                (SELECT A.PURCHASEORDERHEADER_ID\r\n" + 
				"                   FROM PURCHASEORDERADDRESSINFO A\r\n" + 
				"                  WHERE POH.PURCHASEORDERHEADER_ID =\r\n" + 
				"                        A.PURCHASEORDERHEADER_ID)\r\n" + 
				"  FROM PURCHASEORDERHEADER POH, STATUS S, STOCKROOM SR, SUPPLIER SP\r\n" + 
				" WHERE POH.PROCESSEDTOWORKORDER = 'N'\r\n" + 
				"   AND POH.STATUS_ID = S.STATUS_ID\r\n" + 
				"   AND S.STATUSTYPE = 'PO' \r\n" +
				(useAutomProcIntPO == 0 ?
				"AND S.CODE = '25' " :
				"AND S.CODE IN ('20', '25') \n")+
				" \tAND POH.PURCHASEORDERTYPE = 1\r\n" +
				"   AND SR.STOCKROOM_ID = POH.SUPLYINGSTOCKROOM_ID\r\n" + 
				"   AND SP.SUPPLIER_ID = POH.SUPPLIER_ID\r\n" + 
				"   AND SR.MANAGEDBYBU_ID IN\r\n" + 
				"       (SELECT BU.BUSINESSUNIT_ID FROM BUSINESSUNIT BU WHERE BU.PLANT_ID = ?)\r\n" + 
				"   AND EXISTS\r\n" +
				" (SELECT POL.PURCHASEORDERHEADER_ID\r\n" + 
				"          FROM PURCHASEORDERLINE POL\r\n" + 
				"         WHERE POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID)\r\n" + 
				" ORDER BY POH.PURCHASEORDERNUMBER";
		
			stmtPO = con.prepareStatement(selectStr);
			stmtPO.setLong(1, plantProcess.getPlant().getID());		
			
			// The flag update is prepared once. Parameter 1 stays Y; only the header ID changes
			// for each order.
			String updateStr = 
				" update purchaseorderheader set processedtoworkorder = ? " + 
				" where purchaseorderheader_id= ? ";
			stmtUpdate = con.prepareStatement(updateStr);
			stmtUpdate.setString(1, "Y");
			
			rsPO = stmtPO.executeQuery();
			long woID = 0L;
			
			log.addMessageLine(
				ABSUtil.rightPad(getServerResourceBundle().getString("msgIPONumber"),15,' ')
				+ ABSUtil.rightPad(getServerResourceBundle().getString("msgSDONumber"),15,' ')
				+ getServerResourceBundle().getString("msgResult"),-1,true);			
			log.addMessageLine(ABSUtil.rightPad("",25,'-'),-1,true);			

			// Each header is handled on its own. Any failure after its work order was created
			// removes that work order and leaves the header unprocessed, so the header is picked
			// up again on the next run.
			while(rsPO.next())
			{
				long idPOH = rsPO.getLong(1);
				Date reqDate = rsPO.getDate(3); 
				long idStock = rsPO.getLong(4); 
				if(rsPO.wasNull())
				{
					idStock = -1L;
				}
				
				// Without an internal customer no work order is made. The stockroom code (column
				// 7) is logged and the header stays unprocessed.
				long idCust = rsPO.getLong(5);
				if(rsPO.wasNull())
				{
					idCust = -1;
					log.addMessageLine(getServerResourceBundle().getString("notUpdatePOH") + " number = " + rsPO.getLong(2));
					log.addMessageLine(getServerResourceBundle().getString("noIntCustomerNo") + rsPO.getString(7),-1,true);			
					continue;
				}
				
				log.addMessageLine(ABSUtil.rightPad(String.valueOf(rsPO.getLong(2)),15,' '));

				long buID = rsPO.getLong(6); 
				int shipTo = rsPO.getInt(11);
				long shipToStockroom = -1L;
				shipToStockroom = rsPO.getLong(12);
				if(rsPO.wasNull())
				{
					shipToStockroom = -1L;
				}
				
				long deliveryPointLinkID = -1L;
				deliveryPointLinkID = rsPO.getLong(13);
				if(rsPO.wasNull())
				{
					deliveryPointLinkID = -1L;
				}
				
				woID = createWO(con, trans, reqDate,
						rsPO.getLong(2),	idStock, reasonCodeID, statusID,  buID, idCust,
						rsPO.getString(8),rsPO.getInt(9),rsPO.getDate(10), 
						log,	orderPriority.getID(), shipTo, shipToStockroom, deliveryPointLinkID);

				// A work order ID of 0 or less means createWO failed and has already logged it.
				// The header stays unprocessed.
				if(woID <=0)
				{
					//error
					continue;
				}
				
				if(AppServer.getInstance().hasModule("ADVANCEDPURCHASING"))
				{
					// Ship-to 3 needs the order's address info, which is copied to the work order.
					// Missing address info, or a failure while copying it, removes the work order.
					if(shipTo == 3)
					{
						long poAddressInfoID = rsPO.getLong(14);
						if(rsPO.wasNull())
						{
							//Error => remove WO and go next
							log.addMessageLine(getServerResourceBundle().getString("errorWOShippingInfo") + "\r\n");
							log.addMessageLine("", - 1, true);
							pdWorkOrder.remove(trans, woID);
							continue;									
						}
						PurchaseOrderAddressInfo purchaseOrderAddressInfo = 
							new PurchaseOrderAddressInfo(poAddressInfoID);
						pdPurchaseOrderAddressInfo.load(trans, purchaseOrderAddressInfo);
						
						long workOrderShippingInfoID = 
							createWorkOrderShippingInfo(trans, woID, purchaseOrderAddressInfo, log);
						if(workOrderShippingInfoID < 0L)
						{
							//error => remove WO and go next
							log.addMessageLine(getServerResourceBundle().getString("errorWOShippingInfo") + "\r\n");
							log.addMessageLine("", - 1, true);
							pdWorkOrder.remove(trans, woID);
							continue;						
						}
					}		
				}
				
				// find all lines of POH and create WOL
				ArrayList<PurchaseOrderLine> polList = pdPurchaseOrderLine.getPurchaseOrderLineForPOH(trans, idPOH);
				
				boolean errorOnLine = false;
				if(polList.size() > 0)
				{
					long wolID;
					for(PurchaseOrderLine pol : polList)
					{
						// Lines whose product has no finishing method are skipped without an
						// error. A header whose lines are all skipped is still marked processed.
						long fmID = 
							pdFinishingMethod.getFinishingMethodIDForPOLProduct(trans, 
									pol.getProduct().getID());
						if(fmID > 0L)
						{
							wolID = -1L;
	
							// look for an existing work order line matching this purchase order line
							WorkOrderLine wol  = 
								pdWorkOrderLine.getWorkOrderLineForPOL(trans, woID,	
										fmID,	reasonCodeID, pol);
							// A matching work order line has its ordered quantity replaced by this
							// line's stock quantity. Otherwise a new line is created from the
							// line's product, size, quality grade, unique flag, stock quantity,
							// remark and prewash.
							if(wol != null)
							{
								// 1. update quantity where wol.id = wol.id
								pdWorkOrderLine.updateQuantityOrdered(trans, 
										wol.getID(), pol.getQuantityOrderedStock());
								wolID = wol.getID();
							}
							else
							{
								//2. create WOL for woID with the product, size, quality
								// and uniquecode of the pol
								wolID = createWOL(trans, woID,	pol.getProduct().getID(),
										pol.getSizeDefinition().getID(), fmID,
										pol.getQualityGrade().getID(), reasonCodeID, 
										pol.isUniqueitem() ? "Y" : "N",
										pol.getQuantityOrderedStock(), pol.getRemark(), 
										pol.getPrewashBySupplier(),
										log);
							}
							
							// Setting errorOnLine keeps this header from being marked processed,
							// and the break skips its remaining lines.
							if(wolID < 0L)
							{
								//  error rollback WO and add to log , next POH
								log.addMessageLine("",-1,true);
								log.addMessageLine(ABSUtil.rightPad( 
									getServerResourceBundle().getString("errorSDOLine") 
									+ getServerResourceBundle().getString("errorWOL") + " "
									+ getServerResourceBundle().getString("msgProductCode") + " " + pol.getProduct().getCode() + " "
									+ getServerResourceBundle().getString("msgSizeCode") + " " + pol.getSizeDefinition().getCode() + " "
									+ getServerResourceBundle().getString("msgQualityGrade") + " " + pol.getQualityGrade().getCode() + " "
									+ getServerResourceBundle().getString("msgUnique") + " " + (pol.isUniqueitem() ? "Y" : "N\r\n")					 
									,30,' '),-1,true);						
								pdWorkOrder.remove(trans, woID);
								errorOnLine = true; break;									
							}
							
							//3. create POL-WOL  ( wollineid + poxxlineid )
							if(AppServer.getInstance().hasModule("ADVANCEDPURCHASING"))
							{
								try
								{
									pdIPOLineSDOLine.createIPOLineSDOLine(trans, woID, wolID, pol.getID());
								}
								catch(Exception e)
								{
									log.addMessageLine("",-1,true);
									log.addMessageLine(ABSUtil.rightPad( 
										getServerResourceBundle().getString("errorSDOLine") 
										+ getServerResourceBundle().getString("errorIPOLineSDOLine") + " "
										+ getServerResourceBundle().getString("msgProductCode") + " " + pol.getProduct().getCode() + " "
										+ getServerResourceBundle().getString("msgSizeCode") + " " + pol.getSizeDefinition().getCode() + " "
										+ getServerResourceBundle().getString("msgQualityGrade") + " " + pol.getQualityGrade().getCode() + " "
										+ getServerResourceBundle().getString("msgUnique") + " " + (pol.isUniqueitem() ? "Y" : "N\r\n")					 
										,30,' '),-1,true);						
									pdWorkOrder.remove(trans, woID);
									errorOnLine = true; break;									
								}
								
								//4. for 1...*  modifications for POL
								try
								{
									// Up to three modifications per line are passed; a missing one
									// is passed as -1.
									pdWorkOrderLine.createWorkOrderLineModifications(trans, woID, wolID,
										(pol.getModification1() != null ? pol.getModification1().getID() : -1L), 
										(pol.getModification2() != null ? pol.getModification2().getID() : -1L), 
										(pol.getModification3() != null ? pol.getModification3().getID() : -1L));
								}
								catch(Exception e)
								{
									log.addMessageLine("",-1,true);
									log.addMessageLine(ABSUtil.rightPad( 
										getServerResourceBundle().getString("errorSDOLine") 
										+ getServerResourceBundle().getString("errorWOLModification") + " "
										+ getServerResourceBundle().getString("msgProductCode") + " " + pol.getProduct().getCode() + " "
										+ getServerResourceBundle().getString("msgSizeCode") + " " + pol.getSizeDefinition().getCode() + " "
										+ getServerResourceBundle().getString("msgQualityGrade") + " " + pol.getQualityGrade().getCode() + " "
										+ getServerResourceBundle().getString("msgUnique") + " " + (pol.isUniqueitem() ? "Y" : "N") + " "
										+ getServerResourceBundle().getString("msgModification\r\n")
										,30,' '),-1,true);						
									pdWorkOrder.remove(trans, woID);
									errorOnLine = true; break;									
								}
								
								//5. for 1... * POLDetail create an SD order line detail
								SelectionCriteria sc = new SelectionCriteria();
								sc.addCondition(
									"purchaseorderline",
									1,
									Long.valueOf(pol.getID()), 9);
								
								ArrayList<PurchaseOrderLineDetail> poLineDetails = 
									pdPurchaseOrderLineDetail.getCollection(sc);
								
								if(poLineDetails!= null && !poLineDetails.isEmpty())
								{
									//loop and create
									for(PurchaseOrderLineDetail pold : poLineDetails)
									{
										try
										{
											pdSDOrderLineDetail.createSDOrderLineForPOLineDetail(trans, wolID, pold);
										}
										catch(Exception e)
										{
											log.addMessageLine("",-1,true);
											log.addMessageLine(ABSUtil.rightPad( 
												getServerResourceBundle().getString("errorSDOLine") + " "
												+ getServerResourceBundle().getString("errorSDOrderLineDetail") + " "
												+ getServerResourceBundle().getString("msgProductCode") + " " + pol.getProduct().getCode() + " "
												+ getServerResourceBundle().getString("msgSizeCode") + " " + pol.getSizeDefinition().getCode() + " "
												+ getServerResourceBundle().getString("msgQualityGrade") + " " + pol.getQualityGrade().getCode() + " "
												+ getServerResourceBundle().getString("msgUnique") + " " + (pol.isUniqueitem() ? "Y" : "N") + " "
												+ getServerResourceBundle().getString("msgCustomer") + " " + rsPO.getString(7) + " "
												+ getServerResourceBundle().getString("msgOwned") + " " + (pold.isCustomerOwned() ? "Y" : "N") + " "
												+ getServerResourceBundle().getString("msgOrigin") + " " + (pold.getOrigin() == 0 ? getServerResourceBundle().getString("msgOriginGenerated") 
												: getServerResourceBundle().getString("msgOriginManual")) + " "
												+ getServerResourceBundle().getString("msgPrewash") + " " + (pold.getPrewash() == 1 ? "Y" : "N\r\n")
												,30,' '),-1,true);
																
											pdWorkOrder.remove(trans, woID);
											errorOnLine = true; break;									
										}									
									}
								}
								// the work order is removed, stop with the remaining lines
								if(errorOnLine)
								{
									break;
								}
							}
							// createSDO is logged once per processed line, not once per work
							// order.
							if(!errorOnLine)
							{
								log.addMessageLine(getServerResourceBundle().getString("createSDO")+ "\r\n");
							}
						}
					}	
				}

				// update PurchaseOrderHeader SET processedToWorkOrder = 'Y'
				// where PO = PO.id
				if(!errorOnLine)
				{
					stmtUpdate.setLong(2,idPOH);
					stmtUpdate.executeUpdate();
					log.addMessageLine(getServerResourceBundle().getString("updatePOH") + " number = "+ rsPO.getLong(2) + "\r\n");
					log.addMessageLine("");
				}
				
			}

			today = new Timestamp(System.currentTimeMillis());
			log.addMessageLine("", - 1, true);
			log.addMessageLine(sdftLog.format(today) + " : "+ getServerResourceBundle().getString("endPSD") + "\r\n");			
		}
		catch(Exception e)
		{
			// Any exception not handled inside the loop stops the remaining headers; it is logged
			// and handed to the exception handler. The three statements are closed in the finally
			// block.
			log.addMessageLine("error " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if(rsPO != null)
				{
					rsPO.close();
				}
				if(stmtPO != null)
				{
					stmtPO.close();
				}
				if(stmtUpdate != null)
				{
					stmtUpdate.close();
				}
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

  /**
   * Finds the purchase order a work order refers to through its reference number, converted to a
   * number. For work orders of origin other than 8, the number is matched within the work order's
   * business unit when it has one. For origin 8 a union runs: branch 1 requires the order's
   * business unit to be the default business unit of the work order's customer, branch 2 matches
   * the number only. ORDER BY 1 puts branch 1 rows first, and the first row is taken.
   */
  @Override
  public PurchaseOrderHeader getPOHForStockTransHeader(Transaction trans, WorkOrder wo) throws ServerArchipelException
  {
    if (wo == null) {
      return null;
    }
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PurchaseOrderHeader poh = null;
    String sqlStatement = "";
    try
    {
      if (wo.getOrigin() != 8) {
        sqlStatement = " select 1, poh.purchaseorderheader_id, poh.businessunit_id, poh.stockroom_id, poh.customer_link_id   from purchaseorderheader poh   where poh.purchaseordernumber  = ? " + (wo.getBusinessUnit() != null ? "  and poh.businessunit_id = ? " : "");
      }
      else
      {
        sqlStatement = " select 1, poh.purchaseorderheader_id, poh.businessunit_id, poh.stockroom_id, poh.customer_link_id  \n from purchaseorderheader poh, workorder wo, customer cu, customer_link cul where \ncu.customer_id=cul.customer_id \nand cul.customer_link_id=wo.customer_link_id \nand poh.businessunit_id=cu.defaultbusinessunit_id \n  and to_char(poh.purchaseordernumber)=trim(wo.referencenumber) \nand poh.purchaseordernumber  = ?  union \n  select 2,\n poh.purchaseorderheader_id,        poh.businessunit_id,        poh.stockroom_id,        poh.customer_link_id   from purchaseorderheader poh,        workorder           wo  where  to_char(poh.purchaseordernumber) = trim(wo.referencenumber)    and poh.purchaseordernumber = ?      order by 1";
      }

      stmt = con.prepareStatement(sqlStatement);
      int indx = 1;
      // Binding follows the chosen text: the number and the business unit, the number alone, or
      // the number twice for the two branches of the union.
      if ((wo.getOrigin() != 8) && (wo.getBusinessUnit() != null)) {
        stmt.setLong(indx++, ABSUtil.toLong(wo.getReferenceNumber(), -1L));
        stmt.setLong(indx++, wo.getBusinessUnit().getID());
      }
      else {
        stmt.setLong(indx++, ABSUtil.toLong(wo.getReferenceNumber(), -1L));
        // only the union query has a second placeholder
        if (wo.getOrigin() == 8) {
          stmt.setLong(indx++, ABSUtil.toLong(wo.getReferenceNumber(), -1L));
        }
      }
      rs = stmt.executeQuery();
      if (rs.next())
      {
        poh = new PurchaseOrderHeader(rs.getLong(2));
        poh.setBusinessUnit(new BusinessUnit(rs.getLong(3)));
        // A NULL stockroom or customer column is turned back to null after the object was created.
        poh.setStockRoom(new StockRoom(rs.getLong(4)));
        if (rs.wasNull()) {
          poh.setStockRoom(null);
        }
        poh.setCustomer(new Customer(rs.getLong(5)));
        if (rs.wasNull()) {
          poh.setCustomer(null);
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return poh;
  }

  /**
   * Purchase order type of the order with this number in the session's current business unit; 0
   * when there is none.
   */
  @Override
  public int getPOHType(Transaction trans, long poNumber)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int result = 0;
    try
    {
      long buID = getSession().getCurrentBusinessUnit().getID();

      stmt = con.prepareStatement("SELECT PURCHASEORDERTYPE FROM PURCHASEORDERHEADER WHERE PURCHASEORDERNUMBER = ? AND BUSINESSUNIT_ID = ?");

      stmt.setLong(1, poNumber);
      stmt.setLong(2, buID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Finds the supply work order of an order: a work order of origin 8 whose reference number is
   * the order number as text and whose processing stockroom is the order's supplying stockroom.
   * Only the first row is used. The result holds the number, the expected completion date and a
   * status with ID -1 that carries only the description in the session language.
   */
  @Override
  public WorkOrder getSDOForPurchaseOrder(Transaction trans, long poID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrder wo = null;
    try
    {
      getSession().getCurrentBusinessUnit().getID();
      String sqlString = "      select wo.workordernumber,  SDODESC.DESCRIPTION, wo.expectedcompletedate           from  purchaseorderheader a, workorder wo left outer join STATUS_DESC SDODESC on            SDODESC.STATUS_ID = wo.STATUS_ID            and SDODESC.LANGUAGE_ID = ?            where wo.referencenumber = to_char(a.purchaseordernumber)            and wo.processingstockroom_id = a.suplyingstockroom_id            and a.purchaseorderheader_ID = ?            and wo.origin = ? ";

      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, poID);
      stmt.setLong(3, 8L);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        wo = new WorkOrder();
        wo.setWorkOrderNumber(rs.getLong(1));
        DescriptionObject sdoStatus = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(2));

        ArrayList dobSDOStatus = new ArrayList();
        dobSDOStatus.add(sdoStatus);
        wo.setStatus(new Status(-1L));
        wo.getStatus().setAllDescriptions(dobSDOStatus);
        wo.setExpectedCompleteDate(rs.getDate(3));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return wo;
  }

  /**
   * True when the supplier has an order not in PO status 40 or 50 whose requested date falls
   * before dateactive or on or after dateinactive. The two status IDs are looked up first and
   * written into the SQL text as a NOT IN list.
   */
  @Override
  public boolean checkPurchaseOrderForSupplier(Transaction trans, long supplierID, Date dateactive, Date dateinactive)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String pohStatus = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale()) + "," + AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
    try
    {
      try
      {
        String sql = new StringBuilder().append("select 1 from purchaseorderheader poh where poh.supplier_id = ? and poh.status_id not in (").append(pohStatus).append(") ").append("and (poh.requestedDate < ? or poh.requestedDate >= ?) ").toString();

        stmt = con.prepareStatement(sql);
        stmt.setLong(1, supplierID);
        stmt.setDate(2, dateactive);
        stmt.setDate(3, dateinactive);
        rs = stmt.executeQuery();
        if (rs.next()) {
          return true;
        }
        return false;
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
        return false;
      }
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  protected void actionsAfterStorePO(Transaction trans, PurchaseOrderHeader obj)
    throws ServerArchipelException
  {
    PurchaseOrderHeader po = obj;
    if (po.getPurchaseOrderAddressInfo() != null)
    {
      if (po.getPurchaseOrderAddressInfo().getDbFlag() == 'U')
      {
        pdPurchaseOrderAddressInfo.store(trans, po.getPurchaseOrderAddressInfo());
      }
      else if (po.getPurchaseOrderAddressInfo().getDbFlag() == 'I')
      {
        pdPurchaseOrderAddressInfo.create(trans, po.getPurchaseOrderAddressInfo());
      }
      else if (po.getPurchaseOrderAddressInfo().getDbFlag() == 'D')
      {
        pdPurchaseOrderAddressInfo.remove(trans, po.getPurchaseOrderAddressInfo().getID());
      }
    }
    try
    {
      boolean hasTransfer = AppServer.getInstance().hasModule("TRANSFERSTOCK");
      pdStatus.loadInfo(trans, po.getStatus());
      if ((hasTransfer) && (po.getPurchaseorderType() == 1) && 
        ((po.getStatus().getCode().equals("40")) || (po.getStatus().getCode().equals("50"))))
      {
        updateStockTransferLines(trans, po);
        updateStockTransferHeader(trans, po);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.addToLog(e.getMessage());
    }
  }

  /**
   * Runs once the header row exists, so the header ID is known to the address info and the lines.
   */
  @Override
  protected void actionsAfterCreatePO(Transaction trans, PurchaseOrderHeader obj)
    throws ServerArchipelException
  {
    // the ship-to address of a new order (made before the order had its ID) is stored with it
    PurchaseOrderAddressInfo address = obj.getPurchaseOrderAddressInfo();
    if (address != null && address.getDbFlag() == 'I')
    {
      address.setID(obj.getID());
      pdPurchaseOrderAddressInfo.create(trans, address);
    }
    // the lines the order screen kept for the new order (flagged 'I') are stored with it
    pdPurchaseOrderLine.storeAll(trans, obj.getID(), obj.getAllPurchaseOrderLines());
  }

  /**
   * An order without a priority, or with a priority ID below 1, gets the standard priority of
   * order type 2. When no such priority exists the ID becomes -1. An existing priority object is
   * kept and given the new ID.
   */
  @Override
  protected void actionsBeforeCreatePO(Transaction trans, PurchaseOrderHeader obj)
    throws ServerArchipelException
  {
    PurchaseOrderHeader po = obj;
    if ((po.getOrderPriority() == null) || (po.getOrderPriority().getID() < 1L))
    {
      SelectionCriteria sc = new SelectionCriteria();
      sc = null;
      String sql = "select opr.orderpriority_id\n  from orderpriority opr\n  where opr.ordertype = 2\n  and opr.standardpriority = 'Y'";
      long id = ABSUtil.toLong(selectOneColumnGeneric(trans, sql, sc), -1L);
      if (po.getOrderPriority() == null) {
        po.setOrderPriority(new OrderPriority(id));
      } else {
        po.getOrderPriority().setID(id);
      }
    }
  }

  /**
   * A store applies the same default priority rule as a create.
   */
  @Override
  protected void actionsBeforeStorePO(Transaction trans, PurchaseOrderHeader obj)
    throws ServerArchipelException
  {
    actionsBeforeCreatePO(trans, obj);
  }

  /**
   * ID, type and number of the order that owns a purchase order line.
   */
  @Override
  public PurchaseOrderHeader getPOHMinimalInfoForPOLine(Transaction trans, long poLineID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PurchaseOrderHeader poh = new PurchaseOrderHeader();
    try
    {
      String sqlStatement = "select POH.PURCHASEORDERHEADER_ID, POH.PURCHASEORDERTYPE, POH.PURCHASEORDERNUMBER  " + " from PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL " + " where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID " + "   and POL.PURCHASEORDERLINE_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, poLineID);
      rs = stmt.executeQuery();

      rs.next();
      int index = 1;
      poh.setID(rs.getLong(index++));
      poh.setPurchaseorderType(rs.getInt(index++));
      poh.setPurchaseOrderNumber(rs.getLong(index++));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return poh;
  }

  /**
   * Order of a line with its currency, supplier, stockroom, ship-to and ship-to stockroom.
   * Currency, supplier and stockroom are always created, with ID 0 for a NULL column; a NULL
   * ship-to stockroom gives null.
   */
  @Override
  public PurchaseOrderHeader getPOHMinimalStockroomInfoForPOLine(Transaction trans, long poLineID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PurchaseOrderHeader poh = new PurchaseOrderHeader();
    try
    {
      String sqlStatement = "select POH.PURCHASEORDERHEADER_ID,\r\n       POH.PURCHASEORDERTYPE, \n       POH.PURCHASEORDERNUMBER, \n       POH.CURRENCY_ID, \n       POH.SUPPLIER_ID, \n       POH.STOCKROOM_ID, \n       POH.SHIPTO, \n       POH.SHIPTOSTOCKROOM_ID \n  from PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL \n where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID \n   and POL.PURCHASEORDERLINE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, poLineID);
      rs = stmt.executeQuery();

      rs.next();
      int index = 1;
      poh.setID(rs.getLong(index++));
      poh.setPurchaseorderType(rs.getInt(index++));
      poh.setPurchaseOrderNumber(rs.getLong(index++));
      poh.setCurrency(new Currency(rs.getLong(index++)));
      poh.setSupplier(new Supplier(rs.getLong(index++)));
      poh.setStockRoom(new StockRoom(rs.getLong(index++)));
      poh.setShipTo(rs.getInt(index++));
      long shipToStockroomID = rs.getLong(index++);
      if (rs.wasNull()) {
        poh.setShipToStockroom(null);
      } else {
        poh.setShipToStockroom(new StockRoom(shipToStockroomID));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return poh;
  }

  /**
   * True when the order's requested date lies outside the supplier's active range, that is, before
   * dateactive or on or after dateinactive. False when the order is not found.
   */
  @Override
  public boolean isSupplierInactive(Transaction trans, long pohID)
    throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      try
      {
        String sql = " SELECT s.dateactive, s.dateinactive, poh.requesteddate \n FROM   supplier s, purchaseorderheader poh \n WHERE  s.supplier_id = poh.supplier_id\n AND poh.purchaseorderheader_id = ? ";

        stmt = con.prepareStatement(sql);
        stmt.setLong(1, pohID);
        rs = stmt.executeQuery();
        if (rs.next())
        {
          Date dateActive = rs.getDate(1);
          Date dateInactive = rs.getDate(2);
          Date requestedDate = rs.getDate(3);
          // Example: active from day 10 and inactive from day 20. Requested day 5 or day 20 gives
          // true; day 15 gives false.
          if ((ABSUtil.compareSQLDates(dateActive, requestedDate) > 0) || (ABSUtil.compareSQLDates(dateInactive, requestedDate) <= 0)) {
            return true;
          }
        }
        return false;
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
        return false;
      }
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Lighter list query for search fields, with optional progress reporting. Only supplier,
   * customer, stockroom, dates, status, origin and type are read.
   */
  @Override
  public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    PreparedStatement stmtSeq = null;
    ResultSet rs = null;
    ResultSet rsSeq = null;
    ArrayList al = null;
    ProxyCallbackProgressListener proxyPL = null;
    try
    {
      // A ProcessCancelledException ends the read quietly, and the headers read so far are
      // returned. Any other error returns null if the handler returns.
      try
      {
        if (pl != null)
        {
          proxyPL = new ProxyCallbackProgressListener(pl);
          proxyPL.setNoOfUnitsBar(100);
          proxyPL.startProcess();
          proxyPL.setMessage("");
        }
        con = trans.getConnection();
        String sqlStatement = new StringBuilder().append("select a.PURCHASEORDERHEADER_ID,\n       a.PURCHASEORDERNUMBER,\n       a.SUPPLIER_ID, b.suppliernumber, b.name, b.suppliertype,\n       a.CUSTOMER_LINK_ID, e.customernumber, e.name,\n       a.STOCKROOM_ID, d.code, d.name,\n       a.ORDERDATE,\n       a.REQUESTEDDATE,\n       a.STATUS_ID,\n").append(PersistenceDelegate.getCFsDescriptionSubSelect("a.STATUS_ID", "STATUS")).append(", ").append("       a.ORIGIN,\n").append("       a.purchaseordertype ").append(" from purchaseorderheader a ").append("    left outer join stockroom d on a.stockroom_id = d.stockroom_id ").append("    left outer join customer e on a.customer_link_id = e.customer_id ").append("    ,supplier b, status s ").append("where a.supplier_id = b.supplier_id ").append("and a.status_id = s.status_id ").toString();

        // Same effective-destination filter as in getCollection. Its value is bound right after
        // the language of the status sub-select.
        SelectionCriteria.ConditionObject co = sc.get_removeCondition("shipToStockRoom");
        long filterForStockroomID = 0L;
        if (co != null)
        {
          sqlStatement = sqlStatement + " and (case when a.shipto <> 1 then a.stockroom_id            when a.shipto = 1 then a.shiptostockroom_id end) = ? ";

          filterForStockroomID = ((Long)co.value).longValue();
        }
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }
        stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        int from = 1;
        stmt.setLong(from++, getSession().getCurrentLanguage().getID());
        if (filterForStockroomID > 0L) {
          stmt.setLong(from++, filterForStockroomID);
        }
        if (sqlWhere != null) {
          doBindVariables(from, stmt, sc);
        }

        rs = stmt.executeQuery();

        al = new ArrayList(rs.getFetchSize());
        // With a callback, the scrollable result is moved to its last row to size the progress
        // bar, then rewound before the loop.
        if ((proxyPL != null) && 
          (rs.last()))
        {
          int unitsBar = rs.getRow();
          if (unitsBar > 0) {
            proxyPL.setNoOfUnitsBar(unitsBar);
          }
          rs.beforeFirst();
        }

        while (rs.next())
        {
          long id = rs.getLong(1);

          int index = 1;index++;
          PurchaseOrderHeader purchaseorderheader = new PurchaseOrderHeader(id);
          purchaseorderheader.setPurchaseOrderNumber(rs.getLong(index++));
          long refID = rs.getLong(index++);

          if (rs.wasNull()) {
            purchaseorderheader.setSupplier(null);
          }
          else {
            purchaseorderheader.setSupplier(new Supplier(refID));
          }

          purchaseorderheader.getSupplier().setSupplierNumber(rs.getInt(index++));
          purchaseorderheader.getSupplier().setName(rs.getString(index++));
          purchaseorderheader.getSupplier().setSupplierType(rs.getInt(index++));

          refID = rs.getLong(index++);

          if (rs.wasNull()) {
            purchaseorderheader.setCustomer(null);
          }
          else
          {
            purchaseorderheader.setCustomer(new Customer(refID));
          }

          // Customer and stockroom come from outer joins. When either is missing, its two text
          // columns are stepped over.
          if (purchaseorderheader.getCustomer() != null)
          {
            purchaseorderheader.getCustomer().setNumber(rs.getLong(index++));
            purchaseorderheader.getCustomer().setName(rs.getString(index++));
          }
          else
          {
            index += 2;
          }

          refID = rs.getLong(index++);

          if (rs.wasNull()) {
            purchaseorderheader.setStockRoom(null);
          }
          else
          {
            purchaseorderheader.setStockRoom(new StockRoom(refID));
          }

          if (purchaseorderheader.getStockRoom() != null)
          {
            purchaseorderheader.getStockRoom().setCode(rs.getString(index++));
            purchaseorderheader.getStockRoom().setName(rs.getString(index++));
          }
          else
          {
            index += 2;
          }

          purchaseorderheader.setOrderDate(rs.getDate(index++));
          purchaseorderheader.setRequestedDate(rs.getDate(index++));

          refID = rs.getLong(index++);

          if (rs.wasNull()) {
            purchaseorderheader.setStatus(null);
          }
          else {
            purchaseorderheader.setStatus(new Status(refID));
          }
          DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++));

          ArrayList descr = new ArrayList();
          descr.add(dob);
          purchaseorderheader.getStatus().setAllDescriptions(descr);
          purchaseorderheader.setOrigin(rs.getInt(index++));
          purchaseorderheader.setPurchaseorderType(rs.getInt(index++));

          al.add(purchaseorderheader);

          if (proxyPL != null)
          {
            proxyPL.incrementBar();
            proxyPL.setMessage("");
          }
        }
      }
      catch (ProcessCancelledException pce) {
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        return null;
      }
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
        if (rsSeq != null) {
          rsSeq.close();
        }
        if (stmtSeq != null) {
          stmtSeq.close();
        }

        // The progress listener is ended in every case, also after errors or cancellation.
        if (proxyPL != null) {
          proxyPL.endProcess(getSession());
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

 
    /**
     * Marks as accepted every stock transfer header of this internal order that has no line with
     * open quantity, where open means shipped minus accepted minus rejected above 0. When no
     * header is updated, only a warning is logged.
     */
    private void updateStockTransferHeader(Transaction trans, PurchaseOrderHeader po)throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement= "update stocktransferheader sth\n" +
        			  "   set sth.accepted = 'Y'\n" +
        			  " where not exists\n" +
        			  " (select 1\n" +
        			  "          from stocktransferline stl\n" +
        			  "         where stl.stocktransferheader_id = sth.stocktransferheader_id\n" +
        			  "           and stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected > 0)\n" +
        			  "           and sth.internalpurchaseorderheader_id = ?";
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, po.getID());
            int countUpdated = stmt.executeUpdate();
            
            if (countUpdated == 0)
            	ExceptionHandlerServer.addToLog(po.getID()+"stocktransferheader has still lines with stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected > 0 . Please check");//this exception should not be raised, just put a warning in the log for a check, if necessary.
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Settles the open quantity of the lines of the newest unaccepted stock transfer header of the
     * order. Status 40 adds it to the accepted quantity; any other status (here 50) adds it to the
     * rejected one. Example: shipped 10, accepted 6, rejected 1 leaves 3 open; status 40 sets
     * accepted to 9, status 50 sets rejected to 4. Lines with nothing open are not touched.
     */
    private void updateStockTransferLines(Transaction trans, PurchaseOrderHeader po)throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	String sqlStatement= null;
        	String updateQty = "";
        	if (po.getStatus().getCode().equals("40"))
        		updateQty = "   set stl.qtyaccepted = stl.qtyshipped -  stl.qtyrejected \n";
        	else
        		updateQty = "   set stl.qtyrejected = stl.qtyshipped -  stl.qtyaccepted \n";
        	sqlStatement = "update stocktransferline stl\n" +
        			  updateQty +
        			  " where stl.stocktransferheader_id = (select max(STOCKTRANSFERHEADER_ID)\n" +
        			  "                                  from STOCKTRANSFERHEADER STH\n" +
        			  "                                 where STH.INTERNALPURCHASEORDERHEADER_ID = ?\n" +
        			  "                                   and STH.ACCEPTED = 'N')" +
        			  "           and stl.qtyshipped - stl.qtyaccepted - stl.qtyrejected > 0 \n";
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, po.getID());
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

	
	/**
	 * Log messages for the batch processes come from the ServerMessages_Res bundle.
	 */
	private ABSResourceBundle getServerResourceBundle()
	{
		return getResourceBundle("ServerMessages_Res");
	}

	
	/**
	 * Sum of the amounts of the orders the employee approved (through PURCHASEORDERAPPROVAL) in
	 * the period that contains approvalDate. period picks day, week, month, quarter, half-year or
	 * year (1 to 6). dateType picks which date must fall in that period: approval timestamp,
	 * requested date or order date (1 to 3). When no order matches, the sum is NULL and is read as
	 * 0.
	 */
	@Override
	public double getApprovedPOAmountPerPeriodEmployee(Transaction trans, long employeeID, int period, Date approvalDate, int dateType)throws ServerArchipelException
	{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double result = 0;
        
        try
        {
        	String sqlStatement = "select sum(POH.ORDERAMOUNT) from PURCHASEORDERHEADER POH, PURCHASEORDERAPPROVAL POAPP where POH.PURCHASEORDERHEADER_ID = POAPP.PURCHASEORDERHEADER_ID and POAPP.EMPLOYEE_ID = ? ";
        	String sqlPeriod ="";
        	switch (period)
        	{
        		case 1:
        			sqlPeriod = getConditionForApprovePOPerDay(dateType);
        			break;
        		case 2:
        			sqlPeriod = getConditionForApprovePOPerWeek(dateType);
        			break;
        		case 3:
        			sqlPeriod = getConditionForApprovePOPerMonth(dateType);
        			break;
        		case 4:
        			sqlPeriod = getConditionForApprovePOPerQuarter(dateType);
        			break;
        		case 5:
        			sqlPeriod = getConditionForApprovePOPerHalfYear(dateType);
        			break;
        		case 6:
        			sqlPeriod = getConditionForApprovePOPerYear(dateType);
        			break;
        	}
            sqlStatement += sqlPeriod;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, employeeID);
            // the weekly and half-yearly conditions bind the date twice
            if (period == 2 || period == 5)
            {
                stmt.setDate(2, approvalDate);
                stmt.setDate(3, approvalDate);
            }
            else
                stmt.setDate(2, approvalDate);
            rs = stmt.executeQuery();        
            rs.next();
            result = rs.getDouble(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return result;
	}

	/**
	 * Same calendar day, compared after trunc removes the time.
	 */
	private String getConditionForApprovePOPerDay(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = "and trunc(POAPP.APPROVALTIMESTAMP) = trunc(?) ";
    			break;
    		case 2:
    			sqlPeriod = "and trunc(POH.REQUESTEDDATE) = trunc(?) ";
    			break;
    		case 3:
    			sqlPeriod = "and trunc(POH.ORDERDATE) = trunc(?) ";
    			break;
    	}
    	return sqlPeriod;
	}

	/**
	 * From the start of the week of the given date, as Oracle's trunc with 'D' defines it, up to
	 * six days later.
	 */
	private String getConditionForApprovePOPerWeek(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = " and POAPP.APPROVALTIMESTAMP >= trunc(?, 'D') "+
				 " and POAPP.APPROVALTIMESTAMP <= trunc(?, 'D') + 6 ";
    			break;
    		case 2:
    			sqlPeriod =" and POH.REQUESTEDDATE >= trunc(?, 'D') "+
					" and POH.REQUESTEDDATE <= trunc(?, 'D') + 6 ";
    			break;
    		case 3:
    			sqlPeriod =" and POH.ORDERDATE >= trunc(?, 'D') "+
					" and POH.ORDERDATE <= trunc(?, 'D') + 6 ";
    			break;
    	}
    	return sqlPeriod;
	}

	/**
	 * Same calendar month.
	 */
	private String getConditionForApprovePOPerMonth(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = " and trunc(POAPP.APPROVALTIMESTAMP, 'MM') = trunc(?, 'MM')";
    			break;
    		case 2:
    			sqlPeriod =" and trunc(POH.REQUESTEDDATE, 'MM') = trunc(?, 'MM')";
    			break;
    		case 3:
    			sqlPeriod = " and trunc(POH.ORDERDATE, 'MM') = trunc(?, 'MM')";
    			break;
    	}
    	return sqlPeriod;
	}

	/**
	 * Same calendar quarter.
	 */
	private String getConditionForApprovePOPerQuarter(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = "and trunc(POAPP.APPROVALTIMESTAMP, 'Q') = trunc(?, 'Q') ";
    			break;
    		case 2:
    			sqlPeriod ="and trunc(POH.REQUESTEDDATE, 'Q') = trunc(?, 'Q') ";
    			break;
    		case 3:
    			sqlPeriod = "and trunc(POH.ORDERDATE, 'Q') = trunc(?, 'Q') ";
    			break;
    	}
    	return sqlPeriod;		
	}

	/**
	 * Same year and same half, the half being ceil(month / 6): months 1 to 6 give 1 and months 7
	 * to 12 give 2, so month 3 gives 1 and month 8 gives 2.
	 */
	private String getConditionForApprovePOPerHalfYear(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = " and trunc(POAPP.APPROVALTIMESTAMP, 'Y') = trunc(?, 'Y') and ceil(to_number(to_char(POAPP.APPROVALTIMESTAMP, 'MM')) / 6) = ceil(to_number(to_char(?, 'MM')) / 6)";
    			break;
    		case 2:
    			sqlPeriod = " and trunc(POH.REQUESTEDDATE, 'Y') = trunc(?, 'Y') and ceil(to_number(to_char(POH.REQUESTEDDATE, 'MM')) / 6) = ceil(to_number(to_char(?, 'MM')) / 6)";
    			break;
    		case 3:
    			sqlPeriod = " and trunc(POH.ORDERDATE, 'Y') = trunc(?, 'Y') and ceil(to_number(to_char(POH.ORDERDATE, 'MM')) / 6) = ceil(to_number(to_char(?, 'MM')) / 6)";
    			break;
    	}
    	return sqlPeriod;		
	}

	/**
	 * Same calendar year.
	 */
	private String getConditionForApprovePOPerYear(int dateType)
	{
		String sqlPeriod ="";
    	switch (dateType)
    	{
    		case 1:
    			sqlPeriod = "and trunc(POAPP.APPROVALTIMESTAMP, 'Y') = trunc(?, 'Y') ";
    			break;
    		case 2:
    			sqlPeriod ="and trunc(POH.REQUESTEDDATE, 'Y') = trunc(?, 'Y') ";
    			break;
    		case 3:
    			sqlPeriod = "and trunc(POH.ORDERDATE, 'Y') = trunc(?, 'Y') ";
    			break;
    	}
    	return sqlPeriod;		
	}

	
    /**
     * Calls the stored procedure pack_imp_pocontract.imp_all for the purchase order import
     * @param trans the database transaction
     * @throws SQLException in case of a db error situation
     */
    @Override
    public void processImportContractPurchaseOrder(Transaction trans) throws SQLException
    {
        Connection conn = trans.getConnection();
        CallableStatement stmt = null;
        try
        {
        	stmt = conn.prepareCall("{call pack_imp_pocontract.imp_all()}");
            int idx = 1;
            stmt.execute();
        }
        finally
        {
            // SQL errors from the procedure reach the caller. Only errors while closing the
            // statement are logged.
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }    	
    }

    /**
     * Looks up the contract purchase order and line for an invoice line through pack_contract.getpurchaseorder.
     * @param trans the database transaction
     * @param il the line to add a purchase order to
     * @throws ServerArchipelException
     * @return the result code of the procedure; the order and line are only taken over when it is 0
     */
    @Override
    public int getPurchaseOrder(Transaction trans, InvoiceLine il)throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        CallableStatement stmt = null;
    	int result = 0;
        try
        {
            ProductListPerCustomer plpc = null;
            if (il instanceof InvoiceLineProduct)
            {
                plpc = ((InvoiceLineProduct)il).getProductListPerCustomer();
            }
        	// Parameter 1 is the function result. Parameters 2 to 6 are inputs: the invoice line
        	// type, the invoice's customer, the invoice end date, the product list per customer or
        	// NULL, and a fixed NULL. Parameters 7 to 9 are outputs that are read back below.
        	stmt = conn.prepareCall("{? = call pack_contract.getpurchaseorder( ?, ?, ?, ?, ?, ?, ?, ? )}");
            int idx = 1;
            stmt.registerOutParameter(idx++, java.sql.Types.INTEGER);
            stmt.setLong(idx++, il.getInvoiceLineType().getID());
            stmt.setLong(idx++, il.getInvoiceHeader().getCustomer().getID());
            stmt.setDate(idx++, il.getInvoiceHeader().getEndDate());
            if (plpc == null)
            {
                stmt.setNull(idx++, java.sql.Types.NUMERIC);
            }
            else
            {
                stmt.setLong(idx++, plpc.getID());
            }
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
            stmt.registerOutParameter(idx++, java.sql.Types.INTEGER);
            stmt.registerOutParameter(idx++, java.sql.Types.INTEGER);
            stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);
            stmt.execute();
            result = stmt.getInt(1);
            if (result == 0)
            {//pick out the returned order and line
                // Out parameter 7 is the contract order ID and 9 its number. Because wasNull
                // refers to the last parameter read, the order is taken only when the number is
                // not NULL, and only when the line has no contract order yet. Out parameter 8, the
                // line ID, is handled the same way.
                ContractPurchaseOrder contractPO = new ContractPurchaseOrder(stmt.getLong(7));
                contractPO.setPurchaseOrderNumber(stmt.getString(9));
                if (! stmt.wasNull() && il.getContractPO() == null )
                {
                    il.setContractPO(contractPO);
                }
                Integer id = stmt.getInt(8);
                if (! stmt.wasNull() && il.getContractPOLine() == null )
                {
                    il.setContractPOLine(new ContractPurchaseOrderLine(id));
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e); 
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e); 
            }
        }   
    	return result;
    }

    
    
	/**
	 * Call the Oracle package PACK_POSPLIT.CREATEPOS 
	 */
	@Override
	public void callCreatePOS(Transaction trans,long stockRoomID)throws ServerArchipelException
	{
		// Runs PACK_POSPLIT.CREATEPOS for a stockroom with the session user, a value derived from
		// the current time, and 1 or 0 for whether the current plant has the FININTERFACEPOS
		// module. If the module lookup fails and the handler returns, the flag stays 0.
		Connection con = null;
		CallableStatement stmt = null;
		boolean hasFININTERFACEPOS = false;
		try {
			hasFININTERFACEPOS = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant()
					.getCode(), "FININTERFACEPOS");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		try {
			con = trans.getConnection();
			stmt = con.prepareCall("{call PACK_POSPLIT.CREATEPOS(?,?,?,?)}");
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			// The current time, converted to a long by ABSUtil.fromTimestampToLong, is passed as
			// the third argument.
			long poSplitAdditionaInfo = ABSUtil.fromTimestampToLong(new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, poSplitAdditionaInfo);
			stmt.setInt(4, hasFININTERFACEPOS ? 1 : 0);
			stmt.execute();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * Confirmed date of the order; null when the order does not exist or the column is NULL.
	 */
	@Override
	public Date getConfirmDateForPurchaseOrder(Transaction trans, long purchseOrderId)throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = trans.getConnection();
			stmt = conn.prepareStatement("select CONFIRMEDDATE from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?");
			stmt.setLong(1, purchseOrderId);
			rs = stmt.executeQuery();
			if(!rs.next())
				return null;
			return rs.getDate(1);
			
		} catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle); 
            return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds an existing order that matches the requisition: the given status, plus the same
	 * ship-to, delivery point, priority, supplier and stockroom, with order type 0 and origin 6.
	 * NVL lets 0 stand for no delivery point on both sides. The first match is loaded with its
	 * lines. Returns null when nothing matches or the requisition is null.
	 */
	@Override
	public PurchaseOrderHeader getPOHForPurchaseRequisition(Transaction trans, PurchaseRequisition pr,  OrderPriority orderPriority, long statusID)throws ServerArchipelException
	{
		if(pr == null)
			return null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PurchaseOrderHeader poh = null;
		String sqlStatement = "SELECT POH.PURCHASEORDERHEADER_ID \n"+
              "FROM PURCHASEORDERHEADER POH \n"+
              "WHERE POH.STATUS_ID = ?\n"+
              "AND POH.SHIPTO = ?\n"+              
              "AND NVL(POH.DELIVERYPOINT_LINK_ID, 0) = ?\n" +
              "AND POH.ORDERPRIORITY_ID = ?\n" +
              "AND POH.ORDERTYPE = ?\n" +
              "AND POH.SUPPLIER_ID = ?\n" +
              "AND POH.STOCKROOM_ID = ?\n" +
              " AND POH.ORIGIN = ?";
				
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, statusID);
			stmt.setInt(idx++, pr.getShipTo());
			stmt.setLong(idx++, pr.getDeliveryPoint() != null? pr.getDeliveryPoint().getID() : 0);
			stmt.setLong(idx++, orderPriority.getID());
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++, pr.getSupplier().getID());
			stmt.setLong(idx++, pr.getStockRoom().getID());
			stmt.setInt(idx++, 6);				
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				long pohID = rs.getLong(1);
				poh = new PurchaseOrderHeader(pohID);
				this.loadInfo(trans, poh);
				ArrayList<PurchaseOrderLine> lines = pdPurchaseOrderLine.loadAll(trans, pohID);
				poh.setAllPurchaseOrderLines(lines);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return poh;
	}
}
