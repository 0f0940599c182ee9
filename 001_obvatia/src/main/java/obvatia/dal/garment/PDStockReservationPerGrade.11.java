package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository
public final class PDStockReservationPerGrade extends
		PersistenceDelegate<StockReservationPerGrade> implements
		IPDStockReservationPerGrade {

	private StockRoomService stockRoomService;
	
	private IPDQualityGrade pdQualityGrade;
	 
	@Override
	public ArrayList getSDIListForPurchasingInternal(Transaction trans,
			int supplierType, long stockRoomID, int genPurchaseReqForGrades, int purchaseType,
			SelectionCriteria sc) throws
			ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long sdiID = 0;
		
		ArrayList sdiList = new ArrayList();

		// -1 means no product filter; only positive IDs add the product condition and its
		// placeholder.
		long productID = -1;
		SelectionCriteria.ConditionObject co = sc.getConditionForField("filterProductID");
		if (co != null)
			productID = (Long) co.value;
			
		try {
			String sqlStatement = null;

			long statusPO_WaitingForApproval = AppServer.getInstance().getStatusID(
					"PO", "05", getSession().getLocale());
			long statusPOCompleted = AppServer.getInstance().getStatusID("PO",
					"40", getSession().getLocale());
			long statusPOCancelled = AppServer.getInstance().getStatusID("PO",
					"50", getSession().getLocale());
			
			// Both grades are looked up before the query so each missing reservation row can be
			// created without another lookup inside the result loop. A null grade result would
			// throw here and be passed to the exception handler.
			long firstQgIDNew = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false, false).getID();
			long firstQgIDUsed = pdQualityGrade.getQualityGradeForHighPriority(trans, false, false, false).getID();
			
			// The inner query yields one row per stock definition item and grade with physical
			// stock, reserved stock and stock on order, each summed over grades whose priority is
			// not above the row's grade. The outer query keeps items where physical minus reserved
			// plus ordered falls below the minimum, and reports per item whether a new or used
			// reservation row still has to be created.
			sqlStatement = 
					  "SELECT DISTINCT  SDI_ID,                 case                   when MINQTYNEW > 0 Then                    (select min(minsrgnew.qualitygrade_id)                       from STOCKRESERVATIONPERGRADE minsrgnew,                            qualitygrade             minqgnew                      where minsrgnew.stockdefinitionperitem_id = SDI_ID                        and minqgnew.newgarment = 'Y'                        and minsrgnew.qualitygrade_id =                            minqgnew.qualitygrade_id)                   else                    null                 end if,                 case                   when MINQTYUSED > 0 Then                                       (select min(minsrgnew.qualitygrade_id)                       from STOCKRESERVATIONPERGRADE minsrgnew,                            qualitygrade             minqgnew                      where minsrgnew.stockdefinitionperitem_id = SDI_ID                        and minqgnew.newgarment = 'N'                        and minsrgnew.qualitygrade_id =                            minqgnew.qualitygrade_id)                   else                    null                 end if   FROM (                  SELECT                    P.CODE                         PCODE,           SD.CODE                        SDCODE,           SDPI.STOCKDEFINITIONPERITEM_ID SDI_ID,           SDPI.STOCKROOM_ID,           SDPI.DEFAULTSUPPLIER_ID,           SDPI.MINQTYNEW, SDPI.MINQTYUSED,           SDPI.CUSTOMER_ID,           SDPI.PRODUCT_ID,           SDPI.SIZEDEFINITION_ID,           QG.NEWGARMENT,                      SRPG.QTYUNIQUERESERVED           ,\tSRPG.QTYNONUNIQUERESERVED           ,\tSRPG.QTYUNIQUEWIITHMODIFRESERVED           ,\tSRPG.QTYNONUNIQUE           ,\tSRPG.QTYUNIQUEORDERED           ,\tSRPG.QTYNONUNIQUEORDERED           ,\tSRPG.QTYUNIQUEORDEREDDIRECTISSUE           ,\tSRPG.QTYNONUNIQUEORDEREDDIRECTISSUE,  "
					+ (isStoreNonUniquePerLocation() ? 
							" (select SUM(SQ.QTYNONUNIQUE + SQ.QTYUNIQUE)/* IF NONUNIQUEPERLOCATION */ ":
							"          (select SUM(SRPG.QTYNONUNIQUE + SQ.QTYUNIQUE) /* ELSE */ ")
					   +  "          from STOCKRESERVATIONPERGRADE SRG, "
					   + "               STOCKDEFINITIONPERITEM   SDI, "
					   + "               QUALITYGRADE             QG_PHYSICAL, "
					   + "               STOCKQUANTITY            SQ "
					   + "         where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
					   + "           and SDI.STOCKDEFINITIONPERITEM_ID = SDPI.Stockdefinitionperitem_Id "
					   + "           and SRG.QUALITYGRADE_ID = QG_PHYSICAL.QUALITYGRADE_ID "
					   + "           and QG_PHYSICAL.PRIORITY <= QG.PRIORITY "
					   + "           AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID) QTY_PHYSICAL "
					   + "            "
					   + "            "
					   + "           , NVL( (select sum(SRG.QtyUniqueReserved + SRG.QtyNonUniqueReserved) " 
					   + "              from STOCKRESERVATIONPERGRADE SRG, "
					   + "                   STOCKDEFINITIONPERITEM   SDI, "
					   + "                   QUALITYGRADE             QG_RESERVED "
					   + "             where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
					   + "               and SDI.STOCKDEFINITIONPERITEM_ID = SDPI.Stockdefinitionperitem_Id "
					   + "                "
					   + "               and SRG.QUALITYGRADE_ID = QG_RESERVED.QUALITYGRADE_ID "
					   + "               and QG_RESERVED.PRIORITY <=  QG.PRIORITY), 0) QTY_RESERVED "
					   + "            "
					   + "            "
					+ ", SRPG.QtyUniqueOrdered + SRPG.QtyNonUniqueOrdered -\n"
					+ "                SRPG.QtyUniqueOrderedDirectIssue -\n"
					+ "                SRPG.QtyNonUniqueOrderedDirectIssue +\n"
					+ "                nvl((SELECT SUM(A.QUANTITYORDERED -\n"
					+ "                               A.QUANTITYORDEREDDIRECTISSUE)\n"
					+ "                      FROM PURCHASEORDERLINE A, PURCHASEORDERHEADER\n"
					+ "                     WHERE A.PURCHASEORDERHEADER_ID =\n"
					+ "                           PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID\n"
					+ "                       AND A.PRODUCT_LINK_ID = sdpi.product_id\n"
					+ "                       AND A.SIZEDEFINITION_LINK_ID = sdpi.sizedefinition_id\n"
					+ "                       AND PURCHASEORDERHEADER.STATUS_ID = ?\n"
					+ "                       AND PURCHASEORDERHEADER.STOCKROOM_ID =\n"
					+ "                           sdpi.stockroom_id\n"
					+ "                       AND PURCHASEORDERHEADER.PRIORITY < ? /* PRIORITY_DIRECT_ORDERS */\n"
					+ "                       AND nvl(PURCHASEORDERHEADER.CUSTOMER_LINK_ID, 0) =\n"
					+ "                           nvl(SDPI.Stockroom_Id, 0)),\n"
					+ "                    0) +\n"
					+ "               \n"
					+ "                nvl((SELECT SUM(greatest(NVL(POL.QuantityOrdered -\n"
					+ "                                            POL.QuantityOrderedDirectIssue -\n"
					+ "                                            POL.QuantityReceived -\n"
					+ "                                            POL.QuantityReceivedDirectIssue -\n"
					+ "                                            POL.QuantityCancelled,\n"
					+ "                                            0),\n"
					+ "                                        0))\n"
					+ "                      FROM PURCHASEORDERLINE   POL,\n"
					+ "                           PURCHASEORDERHEADER POH,\n"
					+ "                           QUALITYGRADE        QG_POL_ORDERED\n"
					+ "                     WHERE POL.PURCHASEORDERHEADER_ID =\n"
					+ "                           POH.PURCHASEORDERHEADER_ID\n"
					+ "                       AND POL.PRODUCT_LINK_ID = sdpi.product_id\n"
					+ "                       AND POL.SIZEDEFINITION_LINK_ID =\n"
					+ "                           sdpi.sizedefinition_id\n"
					+ "                       AND POL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID\n"
					+ "                       AND QG_POL_ORDERED.PRIORITY < QG.PRIORITY\n"
					+ "                       AND poh.status_id  not in (?, ?) /* COMPLETED, CANCELLED */\n"
					+ "                       AND POH.STOCKROOM_ID = sdpi.stockroom_id\n"
					+ "                       AND POH.PRIORITY < ? /* PRIORITY_DIRECT_ORDERS */\n"
					+ "                       AND nvl(POH.CUSTOMER_LINK_ID, 0) =\n"
					+ "                           nvl(SDPI.Stockroom_Id, 0)),\n"
					+ "                    0)\n"
					+ "               \n"
					+ "                +\n"
					+ "               \n"
					+ "                nvl((SELECT SUM(PR.QuantityToOrder)\n"
					+ "                      FROM PURCHASEREQUEST PR, QUALITYGRADE QG_PR\n"
					+ "                     WHERE PR.PRODUCT_ID = sdpi.product_id\n"
					+ "                       AND PR.SIZEDEFINITION_ID = sdpi.sizedefinition_id\n"
					+ "                       AND PR.STOCKROOM_ID = sdpi.stockroom_id\n"
					+ "                       AND PR.REQUESTEDGRADE_ID = QG_PR.QUALITYGRADE_ID\n"
					+ "                       AND QG_PR.PRIORITY < QG.PRIORITY\n"
					+ "                       AND PR.PRIORITY < ? /* PRIORITY_DIRECT_ORDERS */\n"
					+ "                       AND PR.CUSTOMER_ID IS NULL),\n"
					+ "                    0) QTY_ORDERED"
					   + "          "
					   + "          FROM STOCKDEFINITIONPERITEM   SDPI, "
					   + "                STOCKRESERVATIONPERGRADE SRPG, "
					   + "                QUALITYGRADE             QG, "
					   + "                SUPPLIER                 SDPIS, "
					   + "                PRODUCT                  P, "
					   + "                SIZEDEFINITION           SD "
					   + "         WHERE SDPI.STOCKDEFINITIONPERITEM_ID = "
					   + "               SRPG.STOCKDEFINITIONPERITEM_ID "
					   + "           AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
					   + "           AND SDPI.DEFAULTSUPPLIER_ID = SDPIS.SUPPLIER_ID "
					   + (supplierType > -1 ? "           AND SDPIS.SUPPLIERTYPE = ?  " : " ")
					   + (purchaseType == 1 
					   		? " AND EXISTS (select 1 from stockdefinitionperitem sdi, stockroom sr, supplier su, stockroomsupplier srsu"
							+ "  where srsu.stockroom_id = SDPI.STOCKROOM_ID"
							+ "  and srsu.supplier_id = su.supplier_id"
							+ "  and su.suppliertype = 1"				//suppliertype 1 == internal supplier
							+ "  and su.supplyingstockroom_id = sr.stockroom_id"
							+ "  and sr.internalsupplier = 'Y'"
							+ "  and sdi.stockroom_id = sr.stockroom_id"
							+ "  and sdi.product_id = SDPI.PRODUCT_ID"
							+ "  and sdi.sizedefinition_id = SDPI.SIZEDEFINITION_ID"
							+ "  and sdi.customerowned = SDPI.customerowned"
							+ "  and nvl(sdi.customer_id, 0) = nvl(SDPI.customer_id, 0)"
							+ "  and sdi.stockroom_id != SDPI.STOCKROOM_ID)"
							: "")
						+ "           AND P.PRODUCT_ID = SDPI.PRODUCT_ID "
						+ "           AND SD.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID "
					    + "           AND SDPI.STOCKROOM_ID = ? "
						+ ((productID > 0) ? "   and p.product_id=? " : " ") 
						+ "          " 
						+ "         ORDER BY SDPI.STOCKROOM_ID, "
						+ "                   SDPI.DEFAULTSUPPLIER_ID, "
						+ "                   SDPI.PRODUCT_ID, "
						+ "                   SDPI.SIZEDEFINITION_ID "
						+ "                    "
						+ "                    "
						+ "                    "
						+ "                   )"
						+ " "
						+ " WHERE 0 = 0  "
					    +  "   AND  nvl(QTY_PHYSICAL, 0) /* =PHYSICAL */ "
					    +  "       -  nvl(QTY_RESERVED, 0) /* = RESERVED */ "
					    +  "       +  nvl(QTY_ORDERED, 0) /* = ORDERED*/ "
					    +  "        <  "
					    +  ((genPurchaseReqForGrades == 1) ? " decode (NEWGARMENT, 'Y', Minqtynew, 'N', Minqtyused) " : "Minqtynew");
			
			// Runs of the same item on different grades can pass the filter separately, so an item
			// ID may appear more than once in the returned list when grade rows differ in the
			// selected columns.
			int idx = 1;
			// Placeholders are bound strictly in textual order: waiting-for-approval status and
			// the direct-order priority limit, then completed and cancelled statuses, then the
			// priority limit twice more, then the optional supplier type, the stock room and the
			// optional product. Adding or moving a "?" in the SQL means moving the matching setter
			// here.
			stmt = con.prepareStatement(sqlStatement);
			
			// 3 = PRIORITY_DIRECT_ORDERS
			stmt.setLong(idx++, statusPO_WaitingForApproval);
			stmt.setLong(idx++, 3L);
			
			stmt.setLong(idx++, statusPOCompleted);
			stmt.setLong(idx++, statusPOCancelled);
			stmt.setLong(idx++, 3L);	
			stmt.setLong(idx++, 3L);
			if (supplierType > -1)
				stmt.setInt(idx++, supplierType);
				
			stmt.setLong(idx++, stockRoomID);
 			if (productID > 0)
				stmt.setLong(idx++, productID);
				
			rs = stmt.executeQuery();
			while (rs.next()) {
				sdiID = rs.getLong(1);
				
				sdiList.add(Long.valueOf(sdiID));

				// Columns 2 and 3 hold the lowest existing new or used grade only when the
				// matching minimum quantity is positive; otherwise they are null. A null here
				// leads to the high-priority reservation row being created or fetched.
				rs.getLong(2);
				if (rs.wasNull())
					stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, firstQgIDNew, true);
				
				rs.getLong(3);
				if (rs.wasNull())
					stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, firstQgIDUsed, true);
			}
						
		} catch (Exception e) {
			// Any failure is passed to the handler; if it returns, the partly filled list is
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing in finally releases the statement and result set on both the normal and the
			// error path; the connection belongs to the transaction and stays open.
			DbUtils.close(rs, stmt);
			
		}		
		
		return sdiList;
	}
	
	/**
	 * Builds a reservation-per-grade object filled only with IDs: item, stock room, managing
	 * business unit, product, size, grade and customer, plus the customer-owned flag. Returns null
	 * when no row matches or when the handler swallows an error.
	 */
	public StockReservationPerGrade getStockInfoForPickingAssistant(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = 
					"select sdpi.stockdefinitionperitem_id, s.stockroom_id, s.managedbybu_id, \n" +
				    "                      sdpi.product_id,\n" +
				    "                      sdpi.sizedefinition_id,\n" +
				    "                      srpg.qualitygrade_id,\n" + 
				    "                      sdpi.customer_id,\n" +
				    "                      sdpi.customerowned\n" +
				    "              from stockreservationpergrade srpg,\n" +
				    "                   stockdefinitionperitem   sdpi,\n" +
				    "                   stockroom                s\n" +
				    "              where srpg.stockdefinitionperitem_id = sdpi.stockdefinitionperitem_id\n" +
				    "                and sdpi.stockroom_id = s.stockroom_id\n" +
				    "                and srpg.stockreservationpergrade_id = ? ";
				
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, stockReservationPerGradeID);				
					
				// The column counter must follow the select list order; reordering the selected
				// columns requires reordering the setters below.
				int index = 1;
				
				rs = stmt.executeQuery();
				
				if (!rs.next())
					return null;

				StockReservationPerGrade srg = new StockReservationPerGrade(stockReservationPerGradeID);
				srg.setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(index++)));
				srg.getStockDefinitionPerItem().setStockRoom(new StockRoom(rs.getLong(index++)));
				srg.getStockDefinitionPerItem().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(index++)));
				srg.getStockDefinitionPerItem().setProduct(new Product(rs.getLong(index++)));
				srg.getStockDefinitionPerItem().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				srg.setQualityGrade(new QualityGrade(rs.getLong(index++)));
				// A null customer_id reads as 0, so a Customer with ID 0 is still attached when
				// the item has no customer.
				srg.getStockDefinitionPerItem().setCustomer(new Customer(rs.getLong(index++)));
				// Only the exact value "Y" counts as customer owned; null or any other value gives
				// false.
				srg.getStockDefinitionPerItem().setCustomerOwned("Y".equals(rs.getString(index++)));
				
				return srg;
	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		
		return null;
	}
	
	/*
	 * This method returns true if a record for the relevant StockReservationPerGrade/Customer exists in the OutOfServiceProduct table
	 * and the record with the most recent SequenceNumber has a positive status value
	 */
	@Override
	public boolean checkOutOfService(Transaction trans, long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID)
			throws ServerArchipelException {
		long oosID = -1;
		String sqlString = 	" select nvl( ofsp.status, -1 )\n" +
							"from \n" +
							"outofserviceproduct ofsp, stockreservationpergrade srg, stockdefinitionperitem sdi, qualitygrade qg\n" +
							"where ofsp.stockreservationpergrade_id=srg.stockreservationpergrade_id\n" +
							"and srg.stockdefinitionperitem_id=sdi.stockdefinitionperitem_id\n" +
							"and qg.qualitygrade_id=srg.qualitygrade_id\n" +
							"\n" +
							" and ofsp.sequencenumber = (\n" +
							" select max( ofspmax.sequencenumber ) from outofserviceproduct ofspmax\n" +
							" where ofspmax.stockreservationpergrade_id=ofsp.stockreservationpergrade_id\n" +
							" ) " +
							" \n";
		
		// Only the row with the highest sequence number for each reservation is considered, and
		// the check is true only when its status is positive. A null status becomes -1 and so
		// counts as not out of service.
		if (relatedCustomerID > 0)
			sqlString = sqlString + " and (("+relatedCustomerID+"= sdi.customer_id) \n" + "or (("+
				"nvl("+relatedCustomerID+", 0) = 0) and (nvl(sdi.customer_id, 0) = 0))) ";
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("sdi.stockroom_id", 1,
				Long.valueOf(stockRoomID), 9);
		sc.addCondition("sdi.product_id", 1,
				Long.valueOf(productID), 9);
		sc.addCondition("sdi.sizedefinition_id", 1,
				Long.valueOf(sizeID), 9);
		sc.addCondition("qg.qualitygrade_id", 1,
				Long.valueOf(qualityGradeID), 9);
		
		// A null isRelatedCustomer leaves customer ownership unfiltered, so both owned and unowned
		// items match.
		if (isRelatedCustomer != null)
			sc.addCondition("sdi.customerowned", 1,
					isRelatedCustomer, 9);
	
		// When no row is found the value falls back to -1, which reads as not out of service.
		oosID = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);

		return oosID > 0;
		
	} //checkOutOfService


	/*
	 *  If the item is out of service the method returns the appropriate OOS restriction for the specified OOSAction at the specified store
	 */
	@Override
	public OOSRestriction getRestrictionForOOSAction(Transaction trans, long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID, long actionID)
			throws ServerArchipelException {
		
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isOutOfService = false;
		
		// The restriction is only looked up when the item is currently out of service; otherwise
		// null is returned without querying restrictions.
		isOutOfService = checkOutOfService(trans, stockRoomID, productID, sizeID, qualityGradeID, isRelatedCustomer, relatedCustomerID);

		
		if (!isOutOfService) {
			return null;
		}

		try {
			// The left outer join keeps an action configured for the stock room even without a
			// restriction. In that case the ID column is null, getLong gives 0 and the result is
			// an OOSRestriction with ID 0 and a null description, not a null return.
			String sqlStatement = "SELECT oor.oosrestriction_id, oor.factorydescription\n"
					+ "  FROM stockroomoosactions sooa\n"
					+ "  LEFT OUTER JOIN oosrestriction oor\n"
					+ "    ON sooa.oosrestriction_id = oor.oosrestriction_id\n"
					+ " WHERE sooa.stockroom_id = ?\n"
					+ "   AND sooa.oosaction_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, actionID);

			rs = stmt.executeQuery();

			// When the stock room has no entry for this action, null is returned just as for an
			// item in service, so callers cannot tell the two apart.
			if (!rs.next())
				return null;

			OOSRestriction oor = new OOSRestriction(rs.getLong(1));
			oor.setFactoryDescription(rs.getString(2));

			return oor;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	} // getRestrictionForOOSAction

}
