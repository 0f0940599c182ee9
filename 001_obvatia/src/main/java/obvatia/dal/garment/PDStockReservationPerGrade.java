/*
 * Reads and writes stock reservations per quality grade, the STOCKRESERVATIONPERGRADE rows, on the
 * connection of the caller's Transaction. The constructor sets the LOAD, CREATE, STORE, REMOVE and
 * lock statements run by the PersistenceDelegate base, and loadInfo and createOrStore bind and
 * read their columns in the same order. The query methods append optional clauses to SQL text,
 * bind parameters in the order those clauses added placeholders, and read columns with a running
 * index that must follow the select list. Most methods hand exceptions to
 * ExceptionHandlerServer.handle, close statements in finally, and return what was built, null or
 * zero.
 */
package obvatia.dal.garment;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.garment.DTOStockReservationPerGrade;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.product.Supplier;
import obvatia.util.ABSUtil;
import java.util.Iterator;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import java.sql.Timestamp;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.product.Product;
import obvatia.bl.garment.DTOStockReservationPerGradeForProductsInStock;
import obvatia.bl.product.OutOfServiceProduct;
import obvatia.util.ABSArrayList;
import obvatia.bl.garment.SrpgApparelCenter;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import java.sql.Date;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.garment.DTOStockReservationPerGradeForReplenishment;
import obvatia.bl.garment.PurchaseRequisition;

/**
 * Spring repository bean for StockReservationPerGrade that implements the create, store, loadInfo
 * and loadDetails hooks of the typed PersistenceDelegate base, plus queries and targeted quantity
 * updates. The fields below hold the delegates and the service used for nested loads and for
 * creating missing reservations.
 */
@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade {

	 /**
	  * Used only by the two purchasing stock definition list methods, to create or fetch the
	  * reservation of the first new or used quality grade for a stock definition whose grade
	  * column came back NULL.
	  */
	 private StockRoomService stockRoomService;
	 /**
	  * Loads the full StockQuantity collection of each reservation in getCollection when
	  * loadAllStockQuantities is set, which costs one extra query per result row.
	  */
	 private IPDStockQuantity pdStockQuantity;
	 /**
	  * Fills supplier details through loadInfo for default and apparel-center suppliers, and
	  * supplies the stockroom supplier used for picked apparel-center orders.
	  */
	 private IPDSupplier pdSupplier;
	 /**
	  * Resolves the standard size of a product size; its id is bound into the alternative-size
	  * clauses of the mixed-reservation and non-unique stock queries.
	  */
	 private IPDProductSize pdProductSize;
	 /**
	  * Fills quality grade details in loadDetails and returns the highest-priority new or used
	  * grade that the purchasing and replenishment queries bind or create reservations for.
	  */
	 private IPDQualityGrade pdQualityGrade;
	
	 /** Constructor*/
    	 public PDStockReservationPerGrade(){
		     // Single-row read for the base class: thirteen columns whose order loadInfo follows,
		     // starting at column 2 because column 1 is the id already on the object. Adding a
		     // column here means adding a read in loadInfo at the same position.
		     LOAD = "select stockreservationpergrade_id, stockdefinitionperitem_id, qualitygrade_id, qtyuniquereserved, qtynonuniquereserved, qtyuniquewiithmodifreserved "+		
								 "	, qtynonunique, qtyuniqueordered, qtynonuniqueordered, systemuser_id, timestamp, qtyuniqueordereddirectissue "+				 								
								"	, qtynonuniqueordereddirectissue from STOCKRESERVATIONPERGRADE where stockreservationpergrade_id = ? ";				
				
					 // Insert with thirteen placeholders from getParams(13): the new id first,
					 // then the twelve values createOrStore binds in this exact column order,
					 // ending with the two direct-issue quantities.
					 CREATE = "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID,STOCKDEFINITIONPERITEM_ID,QUALITYGRADE_ID,QTYUNIQUERESERVED, QTYNONUNIQUERESERVED,QTYUNIQUEWIITHMODIFRESERVED,QTYNONUNIQUE,QTYUNIQUEORDERED, QTYNONUNIQUEORDERED,SYSTEMUSER_ID,TIMESTAMP,QTYUNIQUEORDEREDDIRECTISSUE,QTYNONUNIQUEORDEREDDIRECTISSUE) values ("+getParams(13)+")";             
					 	// Binds the same twelve values as the insert, in the same order, and the
					 	// id last as the thirteenth parameter; createOrStore relies on that shared
					 	// order to serve both statements.
					 	STORE = "update STOCKRESERVATIONPERGRADE set STOCKDEFINITIONPERITEM_ID=?,QUALITYGRADE_ID=?,QTYUNIQUERESERVED=?,QTYNONUNIQUERESERVED=?, QTYUNIQUEWIITHMODIFRESERVED=?,QTYNONUNIQUE=?,QTYUNIQUEORDERED=?,QTYNONUNIQUEORDERED=?, SYSTEMUSER_ID=?,TIMESTAMP=?,QTYUNIQUEORDEREDDIRECTISSUE=?,QTYNONUNIQUEORDEREDDIRECTISSUE=? where STOCKRESERVATIONPERGRADE_ID = ? ";              
					 	// Delete by primary key; only the id is bound.
					 	REMOVE = "delete from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID=? ";                
					// The lock-and-read statement differs by database: Oracle locks the row with
					// for update, other servers use row-lock table hints; both return the user and
					// timestamp of the row.
					if (isOracleServer()) {
						LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID=? for update ";
					} else {
						LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKRESERVATIONPERGRADE with (holdlock,rowlock) where STOCKRESERVATIONPERGRADE_ID=? ";
					}
				
				
    	}
    	 
		/**
		 * Compares the stored TIMESTAMP of the object's row with the object's own timestamp
		 * without taking a row lock, unlike LOCK_AND_GET_UPD_INFO. A missing row raises an
		 * SQLException carrying NO_DATA_FOUND, and a different timestamp raises
		 * RecordChangedException holding the stored user and timestamp; both go to
		 * ExceptionHandlerServer.handle, which decides what the caller sees. Only the result set
		 * and statement are closed, since the connection belongs to the transaction.
		 */
		public void checkTimestampNoLocking(Transaction trans, PersistentObject obj) throws ServerArchipelException {
				POUpdateInfo poUpdateInfo = null;
				Connection conn = null;          
				PreparedStatement stmt = null;  
				ResultSet rs = null;            
				try{    
					conn = trans.getConnection();
					stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?");
					stmt.setLong(1, obj.getID());
					rs = stmt.executeQuery();
					if (!rs.next())
					 	throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
					poUpdateInfo = new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
					// Equality is exact, so any store since the object was read counts as a
					// change: createOrStore writes a fresh timestamp on every update, so a row
					// stored again after loading fails this test.
					if (!poUpdateInfo.getTimestamp().equals(obj.getTimestamp()))
							throw new RecordChangedException(poUpdateInfo);
				}
				catch (Exception ex){
					ExceptionHandlerServer.handle(ex);
					poUpdateInfo = null;
				}
				finally{
					try{
						DbUtils.close(rs, stmt);
					} catch (Exception ex){
						ExceptionHandlerServer.handle(ex);
				}
			}
		}
     /**
     *   load all StockReservationPerGrade
     */
     @Override
     public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
         // Default overload: reads every matching row and loads the complete StockQuantity
         // collection for each reservation.
         return getCollection(trans, sc, false, true);
     }
	 
     /**
     *   load StockReservationPerGrade
     */
     public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord) throws ServerArchipelException {
         // Same as the full variant with loadAllStockQuantities true; justFirstRecord stops after
         // the first row.
         return getCollection(trans, sc, justFirstRecord, true);
     }

     /**
     *   load StockReservationPerGrade
     */
     public ArrayList getCollection(Transaction trans, SelectionCriteria sc, 
     								boolean justFirstRecord, boolean loadAllStockQuantities) throws ServerArchipelException {
     	// Returns entity objects rather than DTOs.
     	return getCollection(trans, sc, justFirstRecord, loadAllStockQuantities, false);
     }

     /**
     *   load StockReservationPerGrade, as DTOs only when useDTO is set.
     */
     public ArrayList getCollection(Transaction trans, SelectionCriteria sc, 
     								boolean justFirstRecord, boolean loadAllStockQuantities, boolean useDTO) 
    		 						throws ServerArchipelException {
        // Passes a null stock definition list, so no id restriction on STOCKDEFINITIONPERITEM is
        // added.
        return getCollection(trans, sc, justFirstRecord, loadAllStockQuantities, useDTO, null);
     }
    

    /**
     * Builds one SELECT from the criteria and a set of control conditions pulled out of sc, runs
     * it, and maps each row to a StockReservationPerGrade or, with useDTO, a
     * DTOStockReservationPerGrade. The select list, the optional supplier, sum and out-of-service
     * columns, and the bind order of the optional filters are tied together: every optional clause
     * adds its placeholders and columns in the order the binding and reading code consume them.
     * The caller's sc is modified, because control conditions are removed from it.
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord,
                                       boolean loadAllStockQuantities, boolean useDTO, ArrayList sdiList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean forUpdate = false;
		boolean excludeCustomerRelated = false;
		boolean excludeEmblems = false;
        boolean orderBySdiAndPriority = false;
        try {
            try {
                // Control conditions are recognised by field name and removed, so that only column
                // conditions remain for getSQLWhere and doBindVariables; for flags such as
                // forUpdate only the presence of the condition matters and its value is ignored.
                // sc is dereferenced here, so a null criteria object ends in the exception
                // handler.
                SelectionCriteria.ConditionObject co = sc.getConditionForField("forUpdate");
                if (co != null) {
                    sc.removeCondition(co);
                    forUpdate = true;
                }
                co = sc.getConditionForField("excludeCustomerRelated");
                if (co != null) {
                    sc.removeCondition(co);
                    excludeCustomerRelated = true;
                }
                co = sc.getConditionForField("excludeEmblems");
                if (co != null) {
                    sc.removeCondition(co);
                    excludeEmblems = true;
                }
                co = sc.getConditionForField("orderBySdiAndPriority");
                if (co != null) {
                    sc.removeCondition(co);
                    orderBySdiAndPriority = true;
                }
                // Filter values are cast from the condition value, so filterOnSupplierID,
                // filterProductID, filterProductRankingID and filterMRPCodeID must carry a Long
                // and genPurchaseReqForGrades an Integer; -1 leaves a filter off and only positive
                // ids add a clause.
                long supplierID = -1;
                co = sc.getConditionForField("filterOnSupplierID");
                if (co != null) {
                    sc.removeCondition(co);
                    supplierID = ((Long) co.value).longValue();
                }
                // A comma-separated list of product group ids, parsed by parseIdList; for example
                // "3, 8" becomes an IN list with two placeholders.
                String productGroups = null;
                co = sc.getConditionForField("filterOnProductGroupMultiple");
                if (co != null) {
                    sc.removeCondition(co);
                    productGroups = (String) co.value;
                }
                long productID = -1;
                co = sc.getConditionForField("filterProductID");
                if (co != null) {
                    sc.removeCondition(co);
                    productID = ((Long) co.value).longValue();
                }
                long productRankingID = -1;
                co = sc.getConditionForField("filterProductRankingID");
                if (co != null) {
                    sc.removeCondition(co);
                    productRankingID = ((Long) co.value).longValue();
                }
                long MRPCodeID = -1;
                co = sc.getConditionForField("filterMRPCodeID");
                if (co != null) {
                    sc.removeCondition(co);
                    MRPCodeID = ((Long) co.value).longValue();
                }
                // 0 keeps only new-garment grades, 1 keeps new grades plus used grades that are
                // not defect items, and any other value, including the default -1, adds no grade
                // restriction.
                int genPurchaseReqForGrades = -1;
                co = sc.getConditionForField("genPurchaseReqForGrades");
                if (co != null) {
                    sc.removeCondition(co);
                    genPurchaseReqForGrades = ((Integer) co.value).intValue();
                }
                // Limits the two stock sums, and the criteria of the nested StockQuantity load, to
                // location types flagged for purchase requisition calculation.
                boolean useForPurchReqCalculation = false;
                co = sc.getConditionForField("useForPurchReqCalculation");
                if (co != null) {
                    sc.removeCondition(co);
                    useForPurchReqCalculation = true;
                }
                // Adds the default supplier id and its supplier type to the select list, but only
                // when the stock definition table is joined.
                boolean loadSupplier = false;
                co = sc.getConditionForField("loadSupplier");
                if (co != null) {
                    sc.removeCondition(co);
                    loadSupplier = true;
                }
                // Adds the latest out-of-service record of each reservation through a left outer
                // join, so reservations without any record still appear.
                boolean loadOOS = false;//Out of service product
                co = sc.getConditionForField("loadOOS");
                if (co != null) {
                    sc.removeCondition(co);
                    loadOOS = true;
                }


                // The group list is parsed once and used both to size the IN clause and to bind
                // its values.
                long[] productGroupIDs = (productGroups != null) ? parseIdList(productGroups) : null;
                // Any product-level filter needs the PRODUCT table, which can only be joined
                // through STOCKDEFINITIONPERITEM; that is why addProductTable also forces useSDI.
                boolean addProductTable =
                        productGroups != null || productID > 0 || productRankingID > 0 || MRPCodeID > 0;
                // STOCKDEFINITIONPERITEM is joined only when needed: when the generated where text
                // refers to one of its columns, for example STOCKDEFINITIONPERITEM.STOCKROOM_ID,
                // or when a supplier or product filter is active.
                String sqlWhere = this.getSQLWhere(sc);
                boolean useSDI = (sqlWhere != null && sqlWhere.indexOf("STOCKDEFINITIONPERITEM.") >= 0) || supplierID > 0 || addProductTable;
                // Fixed part of the select list, eighteen columns: id, stock definition, grade,
                // the six quantity columns in table order, user, timestamp, grade code and
                // new-garment flag, the two direct-issue quantities, defect flag, grade priority
                // and valuation method. Both mapping branches below read them in this order.
                String sqlStatement =
                        "SELECT A.STOCKRESERVATIONPERGRADE_ID, A.STOCKDEFINITIONPERITEM_ID,A.QUALITYGRADE_ID," +
                                "A.QTYUNIQUERESERVED,A.QTYNONUNIQUERESERVED,A.QTYUNIQUEWIITHMODIFRESERVED," +
                                "A.QTYNONUNIQUE,A.QTYUNIQUEORDERED,A.QTYNONUNIQUEORDERED," + "A.SYSTEMUSER_ID,A.TIMESTAMP,"
                                + "QUALITYGRADE.CODE,QUALITYGRADE.NEWGARMENT, A.QTYUNIQUEORDEREDDIRECTISSUE, " +
                                "A.QTYNONUNIQUEORDEREDDIRECTISSUE " + ",QUALITYGRADE.DEFECTITEM " + ", QUALITYGRADE.PRIORITY " +
                                ", QUALITYGRADE.STOCKVALUATIONMETHOD " +
                                "";
                // Two extra columns follow the fixed ones: the default supplier id and, through a
                // scalar subquery, its supplier type.
                if (useSDI && loadSupplier) {
                    sqlStatement += ", STOCKDEFINITIONPERITEM.Defaultsupplier_Id, ( select supp.suppliertype from supplier supp where supp.supplier_id=STOCKDEFINITIONPERITEM.Defaultsupplier_Id )";
                }
                // Without the full quantity load, the per-reservation totals of unique and
                // non-unique stock come from two correlated SUM subqueries; a reservation with no
                // STOCKQUANTITY rows gets NULL, which the reader turns into 0.
                if (!loadAllStockQuantities) {
                    sqlStatement +=
                            ", " + " ( SELECT SUM(SQ.QTYUNIQUE) " + " FROM STOCKQUANTITY SQ," +
                                    "STOCKROOMLOCATION, LOCATIONTYPE L " +
                                    " WHERE SQ.STOCKROOMLOCATION_ID = STOCKROOMLOCATION.STOCKROOMLOCATION_ID " +
                                    " AND SQ.STOCKRESERVATIONPERGRADE_ID = A.STOCKRESERVATIONPERGRADE_ID " +
                                    " AND STOCKROOMLOCATION.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID " +
                                    (useForPurchReqCalculation ? " AND L.USEFORPURCHREQCALCULATION = 1 " : "") + " ) ";
                    sqlStatement +=
                            ", " + " ( SELECT SUM(SQ.QTYNONUNIQUE) " + " FROM STOCKQUANTITY SQ," +
                                    "STOCKROOMLOCATION, LOCATIONTYPE L " +
                                    " WHERE SQ.STOCKROOMLOCATION_ID = STOCKROOMLOCATION.STOCKROOMLOCATION_ID " +
                                    " AND SQ.STOCKRESERVATIONPERGRADE_ID = A.STOCKRESERVATIONPERGRADE_ID " +
                                    " AND STOCKROOMLOCATION.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID " +
                                    (useForPurchReqCalculation ? " AND L.USEFORPURCHREQCALCULATION = 1 " : "") + " ) ";
                }

                // Four out-of-service columns are always present so positions stay fixed. With
                // loadOOS the first falls back to a bound maximum date when no record exists,
                // which is why that date is the first parameter bound.
                if (loadOOS) {
                    sqlStatement +=
                            ", nvl( oosp.outofservicedate, ? ),\n" +
                                    "       oosp.status,\n" +
                                    "       oosp.remark,\n" +
                                    "       nvl(oosp.systemuser_id, -1) " ;
                } else {
                    // Constant columns keep the column count equal when no out-of-service data is
                    // wanted; the entity reader steps over these four columns.
                    sqlStatement +=
                            ", null,\n" + "       0,\n" + "       null,\n" + "       -1 ";
                }

                // The out-of-service join sits directly after the reservation table, and on
                // non-Oracle servers forUpdate puts row-lock hints on that table; on Oracle the
                // lock comes from the for update clause at the end instead.
                sqlStatement +=
                        "FROM STOCKRESERVATIONPERGRADE A " +
                                (loadOOS ? " left outer join outofserviceproduct oosp " +
                                        " on a.stockreservationpergrade_id = oosp.stockreservationpergrade_id " : " ")+
                                (forUpdate && !isOracleServer() ? " with (holdlock,rowlock) " : "") +
                                ", QUALITYGRADE ";
                // PRODUCT is only needed for the emblem exclusion or product filters, and both
                // reach it through the stock definition join.
                if (useSDI) {
                    sqlStatement += ", STOCKDEFINITIONPERITEM ";
                    if (excludeEmblems || addProductTable) {
                        sqlStatement += ", PRODUCT ";
                    }
                }
                // Every row is inner-joined to its quality grade, so the grade code and flags read
                // below are present for every result.
                sqlStatement += "WHERE A.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID ";
                if (useSDI) {
                    sqlStatement += " AND STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID = A.STOCKDEFINITIONPERITEM_ID ";

                    // Keeps stock definitions without a customer (NULL or 0) and customer-owned
                    // ones; definitions that belong to a customer but are not customer-owned are
                    // dropped.
                    if (excludeCustomerRelated) {
                        sqlStatement +=
                                " AND (" + "nvl(STOCKDEFINITIONPERITEM.CUSTOMER_ID, 0) = 0 or " +
                                        "(STOCKDEFINITIONPERITEM.CUSTOMER_ID is not null and STOCKDEFINITIONPERITEM.CUSTOMEROWNED = 'Y' )) ";
                    }
                    // Links the product to the stock definition; this join must accompany the
                    // PRODUCT table added to the FROM clause under the same condition.
                    if (excludeEmblems || addProductTable) {
                        sqlStatement += " and STOCKDEFINITIONPERITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
                    }
                    // Optional filters whose placeholders appear in this order: supplier, each
                    // product group, product, ranking, MRP code; the binding block below follows
                    // the same order. The merchandise type exclusion is a literal and binds
                    // nothing.
                    sqlStatement += (excludeEmblems ? " and PRODUCT.TYPEOFMERCHANDISE <> 4 " : " ") +
                            (supplierID > 0 ? " and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = ? " : " ") +
                            (productGroupIDs != null ? " and PRODUCT.PRODUCTGROUP_ID in (" + buildPlaceholders(productGroupIDs.length) + ") " : " ") +
                            (productID > 0 ? " and PRODUCT.PRODUCT_ID = ? " : " ") +
                            (productRankingID > 0 ? " and PRODUCT.PRODUCTRANKING_ID = ? " : " ") +
                            (MRPCodeID > 0 ? " and PRODUCT.MRPCODE_ID = ? " : " ");
                }
                // Of the out-of-service records of a reservation only the one with the highest
                // sequence number survives, and reservations without any record are kept through
                // the NULL test, so each reservation yields one row.
                sqlStatement += (loadOOS ? " and ( oosp.sequencenumber is null or\n" +
                        "       oosp.sequencenumber =\n" +
                        "       (select max(oosp1.sequencenumber)\n" +
                        "           from outofserviceproduct oosp1\n" +
                        "          where oosp1.stockreservationpergrade_id =\n" +
                        "                a.stockreservationpergrade_id ) ) " : " ");

                if (genPurchaseReqForGrades == 0) {
                    sqlStatement += " and QUALITYGRADE.NewGarment = 'Y' ";
                }
                // Value 1 also admits used grades that are not defect items; both forms test the
                // 'Y'/'N' flags stored on QUALITYGRADE.
                if (genPurchaseReqForGrades == 1) {
                    sqlStatement += " and (QUALITYGRADE.NewGarment = 'Y' or (QUALITYGRADE.NewGarment = 'N' and QUALITYGRADE.DefectItem  = 'N')) ";
                }
                // The caller's remaining conditions are appended after all optional filters, so
                // their placeholders follow the filter placeholders.
                if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                }
                // The stock definition id list adds one placeholder per element after the
                // criteria, grouped by ABSUtil.prepareConditionsForSqlInSplitted; it applies only
                // when the stock definition table is joined.
                if ((useSDI) && (sdiList != null) && (sdiList.size() > 0)) {
                    sqlStatement +=
                            " AND ( " + ABSUtil.prepareConditionsForSqlInSplitted("STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID",
                                    sdiList.size()) + ")";
                }
                // New-garment grades sort first, then by stock definition and grade priority,
                // which keeps all grades of one item together.
                if (orderBySdiAndPriority) {
                    sqlStatement =
                            sqlStatement.concat(" ORDER BY QUALITYGRADE.NewGarment desc, A.STOCKDEFINITIONPERITEM_ID, QUALITYGRADE.PRIORITY ");
                }
                // Oracle row locking is requested at the very end of the statement, after ORDER
                // BY.
                if (forUpdate && isOracleServer()) {
                    sqlStatement += " for update ";
                }
                stmt = con.prepareStatement(sqlStatement);
                // Bind order mirrors the text: maximum date, supplier, groups, product, ranking,
                // MRP code, criteria, stock definition ids. For example with loadOOS, a supplier
                // and two groups the criteria start at parameter 5; with three conditions the id
                // list starts at 8.
                int i = 1;
                if (loadOOS) {
                    stmt.setDate(i++, ABSUtil.getABSMaxDate());
                }
                if (supplierID > 0) {
                    stmt.setLong(i++, supplierID);
                }
                if (useSDI && productGroupIDs != null) {
                    for (int g = 0; g < productGroupIDs.length; g++) {
                        stmt.setLong(i++, productGroupIDs[g]);
                    }
                }
                if (productID > 0) {
                    stmt.setLong(i++, productID);
                }
                if (productRankingID > 0) {
                    stmt.setLong(i++, productRankingID);
                }
                if (MRPCodeID > 0) {
                    stmt.setLong(i++, MRPCodeID);
                }
                // The index is advanced by the number of conditions left in sc whether or not a
                // where clause was produced, one placeholder per condition, so the stock
                // definition ids follow the criteria values.
                int nrCond = (sc != null) ? sc.getNoConditions() : 0;
                if (sqlWhere != null) {
                    this.doBindVariables(i, stmt, sc);
                }
                i += nrCond;
                if ((useSDI) && (sdiList != null) && (sdiList.size() > 0)) {
                    Iterator itVar = sdiList.iterator();
                    while (itVar.hasNext()) {
                        stmt.setLong(i++, ((Long) itVar.next()).longValue());
                    }
                }
                rs = stmt.executeQuery();
                // The fetch size only serves as the initial list capacity.
                al = new ArrayList(rs.getFetchSize());
                StockReservationPerGrade stockreservationpergrade = null;
                DTOStockReservationPerGrade stockreservationpergradeDTO = null;
                // The loop runs until the result set is exhausted, or once when justFirstRecord is
                // set; an empty result gives an empty list.
                do {
                    if (!rs.next()) {
                        break;
                    }
                    long id = rs.getLong(1);
                    // Column 1 holds the id, so reading starts at column 2; index tracks the
                    // position through the optional column groups.
                    int index = 1;
                    index++;
                    if (!useDTO) {
                        stockreservationpergrade = new StockReservationPerGrade(id);
                        long stockDefinitionID = rs.getLong(index++);
                        // A NULL stock definition or grade id leaves the reference null instead of
                        // pointing at id 0.
                        if (rs.wasNull()) {
                            stockreservationpergrade.setStockDefinitionPerItem(null);
                        }
                        else {
                            stockreservationpergrade.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionID));
                        }
                        long qualityGradeID = rs.getLong(index++);
                        if (rs.wasNull()) {
                            stockreservationpergrade.setQualityGrade(null);
                        }
                        else {
                            stockreservationpergrade.setQualityGrade(new QualityGrade(qualityGradeID));
                        }
                        stockreservationpergrade.setQtyUniqueReserved(rs.getLong(index++));
                        stockreservationpergrade.setQtyNonUniqueReserved(rs.getLong(index++));
                        stockreservationpergrade.setQtyUniqueWithModifReserved(rs.getLong(index++));
                        stockreservationpergrade.setQtyNonUnique(rs.getLong(index++));
                        stockreservationpergrade.setQtyUniqueOrdered(rs.getLong(index++));
                        stockreservationpergrade.setQtyNonUniqueOrdered(rs.getLong(index++));
                        stockreservationpergrade.setSystemUserID(rs.getLong(index++));
                        stockreservationpergrade.setTimestamp(rs.getTimestamp(index++));
                        // Grade code and flags are written onto the grade object created above;
                        // NEWGARMENT and DEFECTITEM are compared with "Y", so any other value
                        // means false and NULL would fail.
                        stockreservationpergrade.getQualityGrade().setCode(rs.getString(index++));
                        stockreservationpergrade.getQualityGrade().setNewGarment(rs.getString(index++).equals("Y"));
                        stockreservationpergrade.setQtyUniqueOrderedDirectIssue(rs.getLong(index++));
                        stockreservationpergrade.setQtyNonUniqueOrderedDirectIssue(rs.getLong(index++));
                        stockreservationpergrade.getQualityGrade().setDefectItem(rs.getString(index++).equals("Y"));
                        stockreservationpergrade.getQualityGrade().setPriority(rs.getInt(index++));
                        stockreservationpergrade.getQualityGrade().setStockValuationMethod(rs.getInt(index++));

                        // Supplier columns exist only under the same condition that added them;
                        // the stock definition object exists because the join gives a non-null id.
                        if (useSDI && loadSupplier) {
                            stockreservationpergrade.getStockDefinitionPerItem().setDefaultSupplier(new Supplier(rs.getLong(index++)));
                            stockreservationpergrade.getStockDefinitionPerItem().getDefaultSupplier().setSupplierType(rs.getInt(index++));
                        }
                        // Criteria for the nested StockQuantity load: the reservation id and, when
                        // set, the purchase requisition location flag.
                        SelectionCriteria sc2 = new SelectionCriteria();
                        sc2.addCondition("stockReservationPerGrade", 1, Long.valueOf(id), 9);
                        if (useForPurchReqCalculation) {
                            sc2.addCondition("useForPurchReqCalculation", 1, Boolean.valueOf(true), 9);
                        }

                        // The full load runs one StockQuantity query per reservation; otherwise
                        // the two sums are read from the select list.
                        if (loadAllStockQuantities) {
                            stockreservationpergrade.setAllStockQuantities(pdStockQuantity.getCollection(trans, sc2));
                        }
                        else {
                            stockreservationpergrade.setSumQtyUnique(rs.getInt(index++));
                            stockreservationpergrade.setSumQtyNonUnique(rs.getInt(index++));
                        }

                        // With loadOOS the latest out-of-service date, status, remark and user are
                        // copied; without it the four constant columns are stepped over.
                        if (loadOOS) {
                            stockreservationpergrade.setOOSDate(rs.getDate(index++));
                            stockreservationpergrade.setOOSStatus(rs.getInt(index++));
                            stockreservationpergrade.setOOSRemark(rs.getString(index++));
                            stockreservationpergrade.setOOSSystemUserID(rs.getLong(index++));
                        } else {
                            index++;
                            index++;
                            index++;
                            index++;
                        }

                    }
                    else {
                        // The DTO path stores only ids and scalar values and creates no related
                        // objects; it reads the two sums when they are in the select list, but
                        // never loads quantity collections or out-of-service columns.
                        stockreservationpergradeDTO = new DTOStockReservationPerGrade(id);
                        long stockDefinitionID = rs.getLong(index++);
                        stockreservationpergradeDTO.setStockDefinitionPerItemID(stockDefinitionID);
                        long qualityGradeID = rs.getLong(index++);
                        stockreservationpergradeDTO.setQualityGradeID(qualityGradeID);
                        stockreservationpergradeDTO.setQtyUniqueReserved(rs.getLong(index++));
                        stockreservationpergradeDTO.setQtyNonUniqueReserved(rs.getLong(index++));
                        stockreservationpergradeDTO.setQtyUniqueWithModifReserved(rs.getLong(index++));
                        stockreservationpergradeDTO.setQtyNonUnique(rs.getLong(index++));
                        stockreservationpergradeDTO.setQtyUniqueOrdered(rs.getLong(index++));
                        stockreservationpergradeDTO.setQtyNonUniqueOrdered(rs.getLong(index++));
                        stockreservationpergradeDTO.setSystemUserID(rs.getLong(index++));
                        stockreservationpergradeDTO.setTimestamp(rs.getTimestamp(index++));
                        stockreservationpergradeDTO.setQualityCode(rs.getString(index++));
                        stockreservationpergradeDTO.setNewGarment(rs.getString(index++).equals("Y"));
                        stockreservationpergradeDTO.setQtyUniqueOrderedDirectIssue(rs.getLong(index++));
                        stockreservationpergradeDTO.setQtyNonUniqueOrderedDirectIssue(rs.getLong(index++));
                        stockreservationpergradeDTO.setQualityDefectItem(rs.getString(index++).equals("Y"));
                        stockreservationpergradeDTO.setQualityPriority(rs.getInt(index++));
                        stockreservationpergradeDTO.setQualityStockValuationMethod(rs.getInt(index++));

                        if (useSDI && loadSupplier) {
                            stockreservationpergradeDTO.setSupplierID(rs.getLong(index++));
                            stockreservationpergradeDTO.setSupplierType(rs.getInt(index++));
                        }
                        SelectionCriteria sc2 = new SelectionCriteria();
                        sc2.addCondition("stockReservationPerGrade", 1, Long.valueOf(id), 9);
                        if (useForPurchReqCalculation) {
                            sc2.addCondition("useForPurchReqCalculation", 1, Boolean.valueOf(true), 9);
                        }

                        if (!loadAllStockQuantities) {
                            stockreservationpergradeDTO.setSumQtyUnique(rs.getInt(index++));
                            stockreservationpergradeDTO.setSumQtyNonUnique(rs.getInt(index++));
                        }

                    }


                    // The list holds either entities or DTOs, never a mix, as chosen by useDTO.
                    al.add((!useDTO) ? stockreservationpergrade : stockreservationpergradeDTO);
                } while (!justFirstRecord);

            }
            catch (Exception e) {
                // After a handled failure the method returns the rows collected so far, or null
                // when the failure came before the list was created.
                ExceptionHandlerServer.handle(e);
			}
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	/**
	 * Splits a comma-separated id string, trims each token and skips empty ones; for example "12,
	 * 7,,30" gives {12, 7, 30}. A non-numeric token throws NumberFormatException, which
	 * getCollection passes to its handler; a blank string gives an empty array.
	 */
	private static long[] parseIdList(String ids) {
		ArrayList<Long> values = new ArrayList<Long>();
		for (String token : ids.split(",")) {
			String t = token.trim();
			if (t.length() > 0) {
				values.add(Long.valueOf(Long.parseLong(t)));
			}
		}
		long[] result = new long[values.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = values.get(k).longValue();
		}
		return result;
	}

	/**
	 * Returns count comma-separated question marks: 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String buildPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < count; k++) {
			sb.append(k == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * Maps a criteria property name to the SQL column it filters on. Many targets use aliases that
	 * exist only in one statement: A, QUALITYGRADE and STOCKDEFINITIONPERITEM in getCollection;
	 * QG, SGC, PG, P, SD, S and the plant alias PLM in getProductsInStockForGrid; e, b and sl in
	 * getSizesReserved. A property therefore only works with the query that defines its alias. An
	 * unknown name throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if      (property.equals("stockDefinitionPerItem")) return "A.STOCKDEFINITIONPERITEM_ID";
        else if (property.equals("qualityNewGrade")) return "QUALITYGRADE.NEWGARMENT";
        else if (property.equals("stockRoom")) return "STOCKDEFINITIONPERITEM.STOCKROOM_ID";
        else if (property.equals("QUALITYGRADEID")) return "A.QUALITYGRADE_ID";
        else if (property.equals("QUALITYGRADECODE")) return "QG.CODE";
        else if (property.equals("SGC.CODE")) return "SGC.CODE";
        else if (property.equals("priority")) return "QUALITYGRADE.PRIORITY";
        else if (property.equals("newGarment")) return "QUALITYGRADE.NEWGARMENT";
        else if (property.equals("typeOfMerchandise")) return "PRODUCT.TYPEOFMERCHANDISE";
        else if (property.equals("defectItem")) return "DEFECTITEM";
	    else if (property.equals("PGCODE")) return "PG.CODE";
        else if (property.equals("PCODE")) return "P.CODE";
	    else if (property.equals("SDCODE")) return "SD.CODE";
        else if (property.equals("PLCODE")) return "PLM.CODE";
        else if (property.equals("SCODE")) return "S.CODE";
        else if (property.equals("Grade Code")) return "e.code";
        else if (property.equals("Size code")) return "b.code";
        else if (property.equals("Row")) return "sl.rowcode";
        else if (property.equals("Location")) return "sl.locationcode";
        throw new IllegalArgumentException("Wrong property : " + property);
	}

    /**
     * Fills the object from the base class's LOAD statement, which arrives prepared: only the id
     * is bound and column 1 is not read again. Stock definition and grade become id-only objects
     * that loadDetails can complete. A missing row throws SQLException with NO_DATA_FOUND to the
     * caller, and only the result set is closed because the statement belongs to the caller.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, StockReservationPerGrade po) throws Exception {
        int index = 1;
        ResultSet rs = null;
        StockReservationPerGrade stockreservationpergrade = po;
        stmt.setLong(1, stockreservationpergrade.getID());
        index++;
        try {
            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                stockreservationpergrade.setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(index++)));
                stockreservationpergrade.setQualityGrade(new QualityGrade(rs.getLong(index++)));
                stockreservationpergrade.setQtyUniqueReserved(rs.getLong(index++));
                stockreservationpergrade.setQtyNonUniqueReserved(rs.getLong(index++));
                stockreservationpergrade.setQtyUniqueWithModifReserved(rs.getLong(index++));
                stockreservationpergrade.setQtyNonUnique(rs.getLong(index++));
                stockreservationpergrade.setQtyUniqueOrdered(rs.getLong(index++));
                stockreservationpergrade.setQtyNonUniqueOrdered(rs.getLong(index++));
                stockreservationpergrade.setSystemUserID(rs.getLong(index++));
                stockreservationpergrade.setTimestamp(rs.getTimestamp(index++));
                stockreservationpergrade.setQtyUniqueOrderedDirectIssue(rs.getLong(index++));
                stockreservationpergrade.setQtyNonUniqueOrderedDirectIssue(rs.getLong(index++));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Completes the grade through the quality grade delegate; the stock definition stays an
     * id-only object, and a null grade is left as is.
     */
    @Override
    public void loadDetails(Transaction trans, StockReservationPerGrade obj) throws ServerArchipelException {
        StockReservationPerGrade srpg = obj;
        if (srpg.getQualityGrade() != null) {
            pdQualityGrade.loadInfo(trans, srpg.getQualityGrade());
        }

    }

    /**
     * Binds CREATE or STORE, which share the same twelve value columns. On create the next table
     * id is fetched, bound first and set on the object before the insert runs; on store the id is
     * bound last, as parameter 13. So the stock definition is parameter 2 on create and 1 on
     * store. Stock definition and grade must be non-null; the result is the new id, or 0 for an
     * update.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po,
            long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        StockReservationPerGrade stockreservationpergrade = (StockReservationPerGrade) po;

        if (createOperation) {
            id = getTableNextID(conn, "STOCKRESERVATIONPERGRADE");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        stmt.setLong(index++, stockreservationpergrade.getStockDefinitionPerItem().getID());
        stmt.setLong(index++, stockreservationpergrade.getQualityGrade().getID());
        stmt.setLong(index++, stockreservationpergrade.getQtyUniqueReserved());
        stmt.setLong(index++, stockreservationpergrade.getQtyNonUniqueReserved());
        stmt.setLong(index++, stockreservationpergrade.getQtyUniqueWithModifReserved());
        stmt.setLong(index++, stockreservationpergrade.getQtyNonUnique());
        stmt.setLong(index++, stockreservationpergrade.getQtyUniqueOrdered());
        stmt.setLong(index++, stockreservationpergrade.getQtyNonUniqueOrdered());
        // User and timestamp come from the argument and the clock, not from the object, so every
        // write records a fresh modification time.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, stockreservationpergrade.getQtyUniqueOrderedDirectIssue());
        stmt.setLong(index++, stockreservationpergrade.getQtyNonUniqueOrderedDirectIssue());

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touched no row means the record no longer exists and is reported as
        // NO_DATA_FOUND.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    /**
     * Delegates to createOrStore in insert mode and returns the id it generated.
     */
    @Override
    public long create(Connection conn, PreparedStatement stmt, StockReservationPerGrade po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    /**
     * Delegates to createOrStore in update mode; the returned 0 is discarded.
     */
    @Override
    public void store(Connection conn, PreparedStatement stmt, StockReservationPerGrade po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    /**
     * Finds the reservation of one grade for an item identified by stockroom, product, size,
     * ownership and customer, then loads it fully through the base loadInfo. A positive customerID
     * selects that customer's definition, otherwise only definitions with a NULL or 0 customer
     * match. No match returns null, as does a handled failure; with several matches the first row
     * the database returns is used.
     */
    @Override
    public PersistentObject getStockReservationPerGrade(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, long qualityGradeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            sqlStatement = "select b.stockreservationpergrade_id " +
                    " from stockdefinitionperitem a, stockreservationpergrade b where a.stockdefinitionperitem_id = b.stockdefinitionperitem_id " +
                    "and a.stockroom_id = ? and a.product_id = ? and a.sizedefinition_id = ? and a.customerowned = ? and b.qualitygrade_id = ? ";
            if (customerID > 0) {
                sqlStatement += " and a.customer_id = ? ";
            } else {
                sqlStatement += " and nvl(a.customer_id, 0) = 0 ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            // Ownership is stored as 'Y'/'N' text.
            stmt.setString(4, customerOwned ? "Y" : "N");
            stmt.setLong(5, qualityGradeID);
            if (customerID > 0) {
                stmt.setLong(6, customerID);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(1));
            loadInfo(trans, srg);
            return srg;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Looks up the reservation for a stock definition and grade pair and loads it fully; returns
     * null when none exists or after a handled failure.
     */
    @Override
    public PersistentObject getStockReservationPerGrade(Transaction trans, long stockDefPerItemID, long qualityGradeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            sqlStatement = " select b.stockreservationpergrade_id from stockreservationpergrade b" +
                    " where b.stockdefinitionperitem_id = ? and  b.qualitygrade_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockDefPerItemID);
            stmt.setLong(2, qualityGradeID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(1));
            loadInfo(trans, srg);
            return srg;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Lists the reservations from which non-unique stock of a product and size can be taken in a
     * stockroom: the requested size, optionally its alternative sizes and standard size, and
     * optionally an unfinished-length size, for grades whose priority does not exceed
     * priorityGrade and for stock free of customers or matching the customer rules. Rows come in
     * picking order; with the STORENONUNIQUEPERLOCATION setting one entry is returned per picking
     * location. Returns null after a handled failure.
     */
    public ArrayList getMixedStockReservationsPerGrade(Transaction trans, long stockRoomID, long productID, long sizeID,
            boolean customerOwned, boolean customerRelatedLaundryOwned, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        ArrayList result = new ArrayList();
        String sqlStatement;

        long standardSizeID = -1;
        // The setting is read before the try block, so a failure to read it reaches the caller
        // instead of the handler; it decides whether quantities come per stock quantity row or
        // from the reservation.
        boolean storeNonUniquePerLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");

        try {
            // The standard size stays -1 when none exists, and that -1 is bound as a size id,
            // which matches no row.
            if (hasAlternativeSize) {
                ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeID);
                if (standardSize != null) {
                    standardSizeID = standardSize.getID();
                }
            }

            // Columns 1 to 11 are fixed; column 12 is the quantity this work order line has
            // reserved on the row (its placeholder is bound first) or a constant 0; column 13,
            // ABSSIZE, is 1 for the requested size, 2 for an alternative and 3 for the unfinished
            // size, and NULL for other rows such as the standard size.
            sqlStatement = "select SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QUALITYGRADE_ID, "
                    + "QG.CODE, SRG.QTYNONUNIQUE, SRG.QTYNONUNIQUERESERVED, SRG.SYSTEMUSER_ID, SRG.TIMESTAMP, "
                    + "SD.CODE, SD.UNFINISHEDLENGTH, SDI.CUSTOMEROWNED, SDI.CUSTOMER_ID " + (workOrderLineID > -1 ? ", (select sum(WOR.QUANTITY) from WORKORDERLINERESERVATION WOR where WOR.WORKORDERLINE_ID = ? and WOR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID AND WOR.STOCKTYPE = "
                    + 1 + ") " : ", 0 ")
                    // retrieve first the reservation for the requested size and then for the alternative size
                    // and finally the reservations for the unfinished length size
                    + " , CASE WHEN SDI.SIZEDEFINITION_ID = ? THEN 1 "
                    + "            WHEN (SDI.SIZEDEFINITION_ID IN  "
                    + "                (SELECT SD1.SIZEDEFINITION_ID "
                    + "                FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD1 "
                    + "                WHERE ASD.SIZEDEFINITION_ID = ? "
                    + "                AND ASD.ALTERNATIVESIZEDEFINITION_ID = SD1.SIZEDEFINITION_ID  "
                    + "                ) " + " ) THEN 2 "
                    + ((unfinishedSizeID > -1) ? ("            WHEN SDI.SIZEDEFINITION_ID = ? THEN 3 ") : (""))
                    + "            END ABSSIZE "
                    + " , SDI.CUSTOMEROWNED || to_char(SDI.CUSTOMER_ID) custOwnedAndNr  "; //"custOwnedAndNr" sorts customer-owned reservations apart from the others

            // Per-location mode adds five columns: the quantity of the stock quantity row, its
            // location id, and the row, location and area codes; PRIORITY follows as the last
            // column in both modes.
            if (storeNonUniquePerLocation) {
                sqlStatement += ", SQ.QTYNONUNIQUE, SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL.LOCATIONCODE, SRL.AREACODE  ";
            }
            if (storeNonUniquePerLocation) {
                // PRIORITY comes from an active standard location of the product at the row's
                // location with matching ownership and customer, defined for all sizes or listed
                // for this size; without one it is NULL.
                sqlStatement += ", (select SLPP.priority           from StandardLocationPerProduct SLPP          where            SLPP.Product_ID = SDI.Product_ID            and SLPP.StockroomLocation_ID = SQ.StockroomLocation_ID            and SLPP.CustomerOwned = SDI.CustomerOwned            and (SLPP.Customer_ID is null or SLPP.Customer_ID = SDI.Customer_ID)            and SLPP.Active = 'Y'            and ((SLPP.DefinePerSize = 'N') or exists                 (select 1                    from StandardLocationPerSize SLPS                   where SLPS.StandardLocationPerProduct_ID =                         SLPP.StandardLocationPerProduct_ID                     and SLPS.SizeDefinition_ID = SDI.SizeDefinition_ID))) PRIORITY ";
            } else {
                sqlStatement += ", null PRIORITY ";
            }
            // Location tables are joined only in per-location mode, and STOCKQUANTITY is added
            // right after them.
            sqlStatement += "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG, "
                    + "SIZEDEFINITION SD "
                    + (storeNonUniquePerLocation ? ", STOCKROOMLOCATION SRL, LOCATIONTYPE LT " : " ");

            if (storeNonUniquePerLocation) {
                sqlStatement += ", STOCKQUANTITY SQ ";
            }

            // Placeholders in this WHERE part follow those of the select list: stockroom, product,
            // requested size, optional unfinished size, then for alternative sizes the requested
            // size again and the standard size, then the grade priority limit.
            sqlStatement += "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and "
                    + "SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and "
                    + "SDI.STOCKROOM_ID = ? and "
                    + "SDI.PRODUCT_ID = ? and "
                    + "( SDI.SIZEDEFINITION_ID in (? "
                    + ((unfinishedSizeID > -1) ? (" , ? ") : (""))
                    + ") "
                    + (hasAlternativeSize ? " OR  (  SDI.SIZEDEFINITION_ID IN ( "
                            + " ( SELECT SD1.SIZEDEFINITION_ID "
                            + " FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD1 "
                            + "WHERE ASD.SIZEDEFINITION_ID = ? "
                            + " AND ASD.ALTERNATIVESIZEDEFINITION_ID = SD1.SIZEDEFINITION_ID "
                            + "  ))  OR SDI.SIZEDEFINITION_ID = ? "
                            + ") "
                            : "")
                    + ") and "
                    + "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and "
                    + "QG.PRIORITY <= ? and (nvl(SDI.CUSTOMER_ID, 0) = 0 ";

            // Customer stock beyond the customer-free rows: with both flags any row of customerID
            // qualifies; with exactly one flag the row must also have CUSTOMEROWNED 'Y' when only
            // customerOwned is set, or 'N' when only customerRelatedLaundryOwned is set; with
            // neither only customer-free rows remain.
            if (customerOwned && customerRelatedLaundryOwned) {
                sqlStatement += " OR SDI.CUSTOMER_ID = ? ";
            } else if ((customerOwned && !customerRelatedLaundryOwned) || (!customerOwned && customerRelatedLaundryOwned)) {
                sqlStatement += " OR (SDI.CUSTOMER_ID = ? and SDI.CUSTOMEROWNED = ?) ";
            }

            sqlStatement += ") ";

            // Only locations whose type is a picking location count, and each stock quantity row
            // must belong to the reservation of its row.
            if (storeNonUniquePerLocation) {
                sqlStatement += "AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID AND LT.PICKINGLOCATION = 'Y' ";
            }

            if (storeNonUniquePerLocation) {
                sqlStatement += "AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID ";
            }

            // Picking order: custOwnedAndNr descending puts rows with a customer ('Y' or 'N'
            // followed by the number) before customer-free rows, whose value is just 'N' because
            // Oracle concatenation ignores NULL; then requested size before alternative and
            // unfinished sizes, lower standard location priority first, higher grade priority
            // number first, larger quantity first.
            sqlStatement += "ORDER BY custOwnedAndNr desc, absSize, "
                    + "PRIORITY asc, QG.PRIORITY desc, (SRG.QTYNONUNIQUE "
                    + (storeNonUniquePerLocation ? "+ SQ.QTYNONUNIQUE " : " ") + ") desc  ";

            // Prepared once and run per row when quantities are not stored per location, to find
            // where a reservation is stored.
            stmt2 = con.prepareStatement("select srl.STOCKROOMLOCATION_ID, srl.ROWCODE, srl.LOCATIONCODE, srl.AREACODE  from STOCKQUANTITY sq, STOCKROOMLOCATION srl where sq.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID and sq.STOCKRESERVATIONPERGRADE_ID = ? ");

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            //the first parameter is the work order line for the reserved quantity subquery
            if (workOrderLineID > -1) {
                stmt.setLong(index++, workOrderLineID);
            }

            stmt.setLong(index++, sizeID);  //for finding the sizeIndex
            stmt.setLong(index++, sizeID);  //for finding the sizeIndex
            if (unfinishedSizeID > -1) {
                stmt.setLong(index++, unfinishedSizeID);
            }

            stmt.setLong(index++, stockRoomID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            if (unfinishedSizeID > -1) {
                stmt.setLong(index++, unfinishedSizeID);
            }

            if (hasAlternativeSize) {
                stmt.setLong(index++, sizeID);
                stmt.setLong(index++, standardSizeID);
            }
            stmt.setInt(index++, priorityGrade);
            // The customer id is bound whenever either flag added a customer clause, and the
            // ownership flag only in the exactly-one case, matching the clause chosen above.
            if (customerOwned || customerRelatedLaundryOwned) {
                stmt.setLong(index++, customerID);
            }
            if (customerOwned && !customerRelatedLaundryOwned) {
                stmt.setString(index++, "Y");
            } else if (!customerOwned && customerRelatedLaundryOwned) {
                stmt.setString(index++, "N");
            }

            rs = stmt.executeQuery();
            // Each row gets a fresh column index; the stock definition gets no id, only size code,
            // unfinished-length flag, ownership and customer.
            while (rs.next()) {
                int idx = 1;
                StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(idx++));
                srg.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                srg.getQualityGrade().setCode(rs.getString(idx++));
                srg.setQtyNonUnique(rs.getLong(idx++));
                srg.setQtyNonUniqueReserved(rs.getLong(idx++));
                srg.setSystemUserID(rs.getLong(idx++));
                srg.setTimestamp(rs.getTimestamp(idx++));
                srg.setStockDefinitionPerItem(new StockDefinitionPerItem());
                srg.getStockDefinitionPerItem().setSizeDefinition(new SizeDefinition());
                srg.getStockDefinitionPerItem().getSizeDefinition().setCode(rs.getString(idx++));
                // UNFINISHEDLENGTH and CUSTOMEROWNED are compared with "Y" directly, so these
                // columns must not be NULL.
                srg.getStockDefinitionPerItem().getSizeDefinition().setUnfinishedLength(rs.getString(idx++).equals("Y"));
                srg.getStockDefinitionPerItem().setCustomerOwned(rs.getString(idx++).equals("Y"));
                long idCustomer = rs.getLong(idx++);
                if (rs.wasNull()) {
                    srg.getStockDefinitionPerItem().setCustomer(null); //if it is owned by the atelier
                } else {
                    srg.getStockDefinitionPerItem().setCustomer(new Customer(idCustomer));
                }

                if (workOrderLineID > -1) {
                    srg.getStockDefinitionPerItem().setSystemUserID(rs.getLong(idx++));
                } else {
                    srg.getStockDefinitionPerItem().setSystemUserID(0);
                    idx++;
                }
                // Only ABSSIZE 2 marks an alternative size; the custOwnedAndNr column after it
                // serves only the sort and is skipped.
                srg.setAlternativeSize(rs.getInt(idx++) == 2);
                idx++;
                StockRoomLocation firstLocation = null;
                // Without per-location quantities the reservation's first location is looked up
                // separately; when a second location exists the row code is blanked and the
                // location and area codes show the localized "Multiple" text in angle brackets.
                if (!storeNonUniquePerLocation) {
                    stmt2.setLong(1, srg.getID());
                    rs2 = stmt2.executeQuery();
                    if (rs2.next()) {
                        firstLocation = new StockRoomLocation(rs2.getLong(1));
                        firstLocation.setRowCode(rs2.getString(2));
                        firstLocation.setLocationCode(rs2.getString(3));
                        firstLocation.setAreaCode(rs2.getString(4));
                    }
                    if (firstLocation != null && rs2.next()) {
                        firstLocation.setRowCode("");
                        firstLocation.setLocationCode("<" + getResourceBundle().getString("Multiple") + ">");
                        firstLocation.setAreaCode("<" + getResourceBundle().getString("Multiple") + ">");
                    }
                    srg.setFirstLocation(firstLocation);
                } else {
                    srg.setQtyNonUnique(rs.getLong(idx++));
                    firstLocation = new StockRoomLocation(rs.getLong(idx++));
                    firstLocation.setRowCode(rs.getString(idx++));
                    firstLocation.setLocationCode(rs.getString(idx++));
                    firstLocation.setAreaCode(rs.getString(idx++));
                    srg.setFirstLocation(firstLocation);
                }
                // A NULL standard location priority is stored as 1000; for example priorities 2,
                // NULL and 5 become 2, 1000 and 5.
                int priority = rs.getInt(idx++);
                if (rs.wasNull()) {
                    priority = 1000;
                }
                srg.setPriority(priority);
                result.add(srg);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Both statements and their result sets are closed here, including the per-row
            // location query.
            try {
                DbUtils.close(rs, stmt);
                if (rs2 != null) {
                    rs2.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return null;
    }

	
  /**
   * Sums non-unique stock of a product and size over all stockrooms serving the session's current
   * business unit, or one stockroom when stockroomId is above -1, for grades with priority up to
   * priorityGrade, counting customer-free stock plus, with a positive customerID, that customer's
   * stock. The requested size, an optional unfinished size and optionally alternative and standard
   * sizes count. No row, a NULL sum or a handled failure give 0.
   */
  @Override
  public long getNUQuantityOnStock(Transaction trans, long productID,
      long sizeID, long customerID, int priorityGrade,
      long unfinishedSizeID, boolean addAlternativeSizes, long stockroomId)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long standardSizeID = -1;

    try {
      if (addAlternativeSizes) {
        ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeID);
        if (standardSize != null) {
          standardSizeID = standardSize.getID();
        }
      }
      // isStoreNonUniquePerLocation is used here, so a setting that cannot be read means
      // reservation-level quantities.
      boolean nonUniquePerLocation = isStoreNonUniquePerLocation();

      // Joins stockrooms to the business units they serve; the first placeholder is that business
      // unit.
      String sqlStatement = "select " +
          (nonUniquePerLocation ? " SUM(SQ.QTYNONUNIQUE) " : " sum(SRG.QTYNONUNIQUE) ") +
          "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, " +
              "QUALITYGRADE QG, " +
              "SIZEDEFINITION SD, STOCKROOM SR, STOCKROOMSSERVICINGBU SRBU " +
              (nonUniquePerLocation ? " , STOCKQUANTITY SQ " : "") +
          "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and " +
              "SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and " +
              "SDI.STOCKROOM_ID = SR.STOCKROOM_ID and " +
              "SRBU.BUSINESSUNIT_ID = ? AND " +
              "SDI.STOCKROOM_ID = SRBU.STOCKROOM_ID and " +
              "SDI.PRODUCT_ID = ? and " +
              "(SDI.SIZEDEFINITION_ID IN (?" + (unfinishedSizeID > -1 ? " , ? " : "") + ") ";
      // Alternative sizes are taken straight from ALTERNATIVESIZEDEFINITION, and the standard size
      // is added as well.
      if (addAlternativeSizes) {
        sqlStatement += " or (SDI.SIZEDEFINITION_ID IN (SELECT ASD.ALTERNATIVESIZEDEFINITION_ID FROM ALTERNATIVESIZEDEFINITION ASD "
                + "WHERE ASD.SIZEDEFINITION_ID = ?) OR SDI.SIZEDEFINITION_ID = ? )";
      }
      sqlStatement += ") " +
          "and " +
              "(nvl(SDI.CUSTOMER_ID, 0) = 0 " + (customerID > 0 ? " or SDI.CUSTOMER_ID = ? " : "") + ") and " +
              " " +
              "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and " +
              "QG.PRIORITY <= ? " +
              (nonUniquePerLocation ? " AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " : "") +
              (stockroomId > -1 ? "AND SR.STOCKROOM_ID = ?" : "");

      stmt = con.prepareStatement(sqlStatement);

      // Bind order: business unit, product, size, optional unfinished size, optional size and
      // standard size, optional customer, priority limit, optional stockroom. Example with
      // unfinished size 40 and customer 9: 1 unit, 2 product, 3 size, 4 40, 5 9, 6 priority.
      int index = 1;

      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeID);
      if (unfinishedSizeID > -1) {
        stmt.setLong(index++, unfinishedSizeID);
      }
      if (addAlternativeSizes) {
        stmt.setLong(index++, sizeID);
        stmt.setLong(index++, standardSizeID);
      }


      if (customerID > 0) {
        stmt.setLong(index++, customerID);
      }

      stmt.setInt(index++, priorityGrade);
      if (stockroomId > -1) {
        stmt.setLong(index++, stockroomId);
      }

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return 0;
      } else {
        return rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;  
  }

  /**
   * Totals the non-unique quantity of the reservations linked to a work order line through
   * WORKORDERLINERESERVATION: the stock quantity rows of those reservations with per-location
   * storage, otherwise the reservation quantity once per linking row. The setting is read three
   * times, and the select, table and join parts only fit together when all three reads agree. A
   * NULL sum, no row or a handled failure give 0; the result is narrowed to int.
   */
  @Override
  public int getAvailableNUQuantityForWO(Transaction trans, long workOrderLineID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
      		"select " + (isStoreNonUniquePerLocation() ? " SUM(SQ.QTYNONUNIQUE) " : " sum(SRG.QTYNONUNIQUE) ") + 
          "from WORKORDERLINERESERVATION WOR, STOCKRESERVATIONPERGRADE SRG " 
          + (isStoreNonUniquePerLocation() ? " , STOCKQUANTITY SQ " : "") +
          "where WOR.WORKORDERLINE_ID = ? and " +
          "WOR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
          + (isStoreNonUniquePerLocation() ? " AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " : "");

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, workOrderLineID);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        return 0;
      } else {
        return rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Overwrites QTYNONUNIQUE with an absolute quantity rather than a change and stamps the
   * transaction user and current time. There is no timestamp check, and an unknown id updates
   * nothing without an error.
   */
  @Override
  public void updateQtyNONUnique(Transaction trans, long stockReservationPerGradeID, int quantity) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement = "update STOCKRESERVATIONPERGRADE " +
          "set QTYNONUNIQUE = ?, " +
          "SYSTEMUSER_ID = ?, " +
          "TIMESTAMP = ? " +
          "where STOCKRESERVATIONPERGRADE_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, quantity);
      stmt.setLong(2, trans.getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, stockReservationPerGradeID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Applies signed changes to the non-unique and unique reserved quantities; a zero change skips
   * its statement. The result is clamped at 0, and a row is only touched when its current value is
   * at least the change. Examples: 5 with -7 gives 0, 5 with +2 gives 7, and 1 with +2 leaves the
   * row as it is because 1 is below 2.
   */
  @Override
  public void updateQtyNONUniqueReserved(Transaction trans, long stockReservationPerGradeID, long quantity_nu, long quantity_u) throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {

      if (quantity_nu != 0) {
        // decode(sign(x + q), 1, x + q, 0) keeps the sum when positive and writes 0 otherwise; the
        // change is bound twice for that and a third time for the WHERE guard.
        stmt = con.prepareStatement(" update STOCKRESERVATIONPERGRADE "
            + "set   qtynonuniquereserved = decode(sign(qtynonuniquereserved + ?),1, qtynonuniquereserved + ?,0), "
            +
            "  SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + "where STOCKRESERVATIONPERGRADE_ID = ? and qtynonuniquereserved >= ?");
        int idx = 1;
        stmt.setLong(idx++, quantity_nu);
        stmt.setLong(idx++, quantity_nu);
        stmt.setLong(idx++, trans.getSysUserID());
        stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, stockReservationPerGradeID);
        stmt.setLong(idx++, quantity_nu);
        stmt.executeUpdate();
        // The first statement is closed before the variable is reused; the finally block closes
        // the last one prepared.
        stmt.close();
      }

      if (quantity_u != 0) {
        stmt = con.prepareStatement(" update STOCKRESERVATIONPERGRADE "
            + "set   qtyuniquereserved = decode(sign(qtyuniquereserved + ?),1,qtyuniquereserved + ?,0), "
            +
            "  SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + "where STOCKRESERVATIONPERGRADE_ID = ? and qtyuniquereserved >= ?");
        int idx = 1;
        stmt.setLong(idx++, quantity_u);
        stmt.setLong(idx++, quantity_u);
        stmt.setLong(idx++, trans.getSysUserID());
        stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, stockReservationPerGradeID);
        stmt.setLong(idx++, quantity_u);
        stmt.executeUpdate();
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }

  }

  /**
   * Convenience overload with no criteria and no size or grade filter (-1 each).
   */
  @Override
  public ArrayList getSizesReserved(Transaction trans,
      long stockRoomID, long productID, boolean customerOwned,
      long customerID, boolean storeNonUniqueLoc, boolean notEmptyOnly)
      throws ServerArchipelException {

    return getSizesReserved(trans, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, -1, -1, notEmptyOnly);
  }

  /**
   * Criteria variant without size or grade filter; -1 disables both, since only positive ids add a
   * clause.
   */
  @Override
  public ArrayList getSizesReserved(Transaction trans, SelectionCriteria sc,
      long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc, boolean notEmptyOnly) throws ServerArchipelException {

    return getSizesReserved(trans, sc, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, -1, -1, notEmptyOnly);
  }

  /**
   * Filters on one size and grade and keeps zero-quantity sizes defined for the product
   * (notEmptyOnly false).
   */
  public ArrayList getSizesReserved(Transaction trans,
      long stockRoomID, long productID, boolean customerOwned,
      long customerID, boolean storeNonUniqueLoc,
      long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {

    return getSizesReserved(trans, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, sizeDefinitionID, qualityGradeID, false);
  }

  /**
   * Passes null criteria, so no extra where clause is added.
   */
  public ArrayList getSizesReserved(Transaction trans, long stockRoomID, long productID, boolean customerOwned,
      long customerID, boolean storeNonUniqueLoc, long sizeDefinitionID, long qualityGradeID, boolean notEmptyOnly) throws ServerArchipelException {
    return getSizesReserved(trans, null, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, sizeDefinitionID, qualityGradeID, notEmptyOnly);
  }

  /**
   * Loads the stock reservations per quality grade of a product in a stockroom,
   * optionally per stockroom location.
   *
   * @param trans
   * @param sc
   * @param stockRoomID
   * @param productID
   * @param customerOwned
   * @param customerID
   * @param storeNonUniqueLoc <code>true</code> to read the quantities per stockroom location
   * @param sizeDefinitionID
   * @param qualityGradeID
   * @param notEmptyOnly
   * @return
   * @throws ServerArchipelException
   */
  public ArrayList getSizesReserved(Transaction trans, SelectionCriteria sc,
      long stockRoomID, long productID, boolean customerOwned, long customerID, boolean storeNonUniqueLoc,
      long sizeDefinitionID, long qualityGradeID, boolean notEmptyOnly) throws ServerArchipelException {

    // Every row gets its own StockDefinitionPerItem and StockReservationPerGrade objects; nothing
    // is shared between rows. The session language is read for the description objects and again
    // for binding.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long languageID = getSession().getCurrentLanguage().getID();
    StockReservationPerGrade srg;
    ArrayList result = new ArrayList();
    String sqlWhere = null;

    // Criteria are optional here; their column names must use this query's aliases, such as
    // e.code, b.code or sl.rowcode from getDBColumnByProperty.
    if (sc != null) {
      sqlWhere = getSQLWhere(sc);
    }

    String sqlStatement = "";
    try {
      if (!storeNonUniqueLoc) {
        // Reservation-level query, eleven columns: stock definition, reservation, size id, code
        // and description, grade id, code and description, new-garment flag, non-unique quantity
        // and its reserved part. The two description subselects each carry a language placeholder,
        // which is why the language is bound before the stockroom.
        sqlStatement = "select s.stockdefinitionperitem_id,a.stockreservationpergrade_id,b.sizedefinition_id,b.code,"
            + PersistenceDelegate.getCFsDescriptionSubSelect("b.sizedefinition_id", "SIZEDEFINITION")
            + ", "
            + "e.qualitygrade_id,e.code,"
            + PersistenceDelegate.getCFsDescriptionSubSelect("e.qualitygrade_id", "QUALITYGRADE")
            + ", "
            + "e.newgarment,"
            + "a.qtynonunique,"
            + "a.qtynonuniquereserved "
            + "from stockdefinitionperitem s,stockreservationpergrade a, sizedefinition b, product c, "
            + "qualitygrade e "
            + "where s.stockroom_id = ? "
            + "and s.product_id = ? "
            + "and s.customerowned = ? "
            + "and s.product_id = c.product_id "
            + "and s.sizedefinition_id = b.sizedefinition_id "
            + "and s.stockdefinitionperitem_id = a.stockdefinitionperitem_id "
            + "and a.qualitygrade_id = e.qualitygrade_id "
            + (notEmptyOnly
              ? "and a.qtynonunique > 0 "
              : " and (a.qtynonunique > 0 or " + "exists (select 1 from productsize d where d.product_id = c.product_id and d.sizedefinition_id = b.sizedefinition_id))");
        // notEmptyOnly keeps only positive quantities; otherwise zero-quantity rows stay when the
        // size is defined for the product in PRODUCTSIZE. A positive customerID selects that
        // customer's definitions, otherwise only customer-free ones.
        if (customerID > 0) {
          sqlStatement += " and s.customer_id = ? ";
        } else {
          sqlStatement += " and nvl(s.customer_id, 0) = 0 ";
        }

        // Size and grade filters are added as numeric literals, so they do not shift the parameter
        // positions.
        if (sizeDefinitionID > 0) {
          sqlStatement += " and s.sizedefinition_id = " + sizeDefinitionID + " ";
        }


        if (qualityGradeID > 0) {
          sqlStatement += " and e.qualitygrade_id = " + qualityGradeID + " ";
        }
      } else {
        // Per-location query: the quantity comes from each stock quantity row, with row code,
        // location code and location id as columns 12 to 14, so a reservation appears once per
        // location. It adds one placeholder, the location's stockroom, bound right after the
        // ownership flag.
        sqlStatement = "select s.stockdefinitionperitem_id,a.stockreservationpergrade_id,b.sizedefinition_id,b.code,"
            + PersistenceDelegate.getCFsDescriptionSubSelect("b.sizedefinition_id", "SIZEDEFINITION")
            + ", "
            + "e.qualitygrade_id,e.code,"
            + PersistenceDelegate.getCFsDescriptionSubSelect("e.qualitygrade_id", "QUALITYGRADE")
            + ", "
            + "e.newgarment,"
            + "sq.qtynonunique,"
            + "a.qtynonuniquereserved,"
            + "sl.rowcode, sl.locationcode,sl.stockroomlocation_id "
            + "from stockdefinitionperitem s,stockreservationpergrade a, sizedefinition b, product c, "
            + "qualitygrade e, stockquantity sq, stockroomlocation sl "
            + "where sq.stockreservationpergrade_id = a.stockreservationpergrade_id "
            + "and sq.stockroomlocation_id = sl.stockroomlocation_id "
            + "and s.stockroom_id = ? "
            + "and s.product_id = ? "
            + "and s.customerowned = ? "
            + "and s.product_id = c.product_id "
            + "and s.sizedefinition_id = b.sizedefinition_id "
            + "and s.stockdefinitionperitem_id = a.stockdefinitionperitem_id "
            + "and a.qualitygrade_id = e.qualitygrade_id "
            + (notEmptyOnly
              ? "and sq.qtynonunique > 0 "
              : "and (sq.qtynonunique > 0 or exists (select 1 from productsize d where d.product_id = c.product_id and d.sizedefinition_id = b.sizedefinition_id))")
            + "and sl.stockroom_id= ? ";
        if (customerID > 0) {
          sqlStatement += " and s.customer_id = ? ";
        } else {
          sqlStatement += " and nvl(s.customer_id, 0) = 0 ";
        }
        if (sizeDefinitionID > 0) {
          sqlStatement += " and s.sizedefinition_id = " + sizeDefinitionID + " ";
        }


        if (qualityGradeID > 0) {
          sqlStatement += " and e.qualitygrade_id = " + qualityGradeID + " ";
        }

      }
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // Rows are ordered by grade priority only; sizes are not sorted.
      sqlStatement += "order by e.priority ";
      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      // language of the size and quality grade description subselects
      stmt.setLong(i++, getSession().getCurrentLanguage().getID());
      stmt.setLong(i++, getSession().getCurrentLanguage().getID());
      // Fixed parameters follow the two language ids: stockroom, product and ownership, then the
      // location stockroom in per-location mode and the customer id when positive; criteria values
      // come last.
      stmt.setLong(i++, stockRoomID);
      stmt.setLong(i++, productID);
      stmt.setString(i++, customerOwned ? "Y" : "N");

      if (storeNonUniqueLoc) {
        stmt.setLong(i++, stockRoomID);
      }
      if (customerID > 0) {
        stmt.setLong(i++, customerID);
      }
      if (sqlWhere != null) {
        doBindVariables(i, stmt, sc);
      }

      rs = stmt.executeQuery();
      DescriptionObject dobj, dobj2;
      StockDefinitionPerItem sdi;
      while (rs.next()) {
        sdi = new StockDefinitionPerItem(rs.getLong(1));
        srg = new StockReservationPerGrade(rs.getLong(2));
        sdi.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
        sdi.getSizeDefinition().setCode(rs.getString(4));
        dobj = new DescriptionObject();
        dobj.setDescription(rs.getString(5));
        dobj.setLanguage(new Language(languageID));
        sdi.getSizeDefinition().addDescription(dobj);
        srg.setQualityGrade(new QualityGrade(rs.getLong(6)));
        srg.getQualityGrade().setCode(rs.getString(7));
        dobj2 = new DescriptionObject();
        dobj2.setDescription(rs.getString(8));
        dobj2.setLanguage(new Language(languageID));
        srg.getQualityGrade().addDescription(dobj2);
        srg.getQualityGrade().setNewGarment(rs.getString(9).equals("Y"));
        srg.setQtyNonUnique(rs.getLong(10));
        srg.setQtyNonUniqueReserved(rs.getLong(11));
        srg.setStockDefinitionPerItem(sdi);

        // Location fields are stored on the reservation itself, only in per-location mode where
        // columns 12 to 14 exist.
        if (storeNonUniqueLoc) {
          srg.setRowCode(rs.getString(12));
          srg.setLocationCode(rs.getString(13));
          srg.setLocationID(rs.getLong(14));
        }
        result.add(srg);

      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

    /**
     * Lists stock quantities at one stockroom location for moving stock within the stockroom, each
     * wrapping a new reservation, stock definition, product, size and grade. Product-code and
     * size-code ranges apply only when both bounds are given, stockGradeType narrows the grades,
     * and the customer flags select either one customer's stock with the given ownership or
     * customer-free, non-owned stock. Rows are ordered by product code and size code.
     */
    @Override
    public ArrayList getAllProductsForMoveStockWithinStockroom(Transaction trans, long stockRoomLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
                                                               int stockGradeType,
                                                               boolean customerRelatedStock, boolean customerOwnedStock, long customerID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = new ArrayList();

        long languageID = getSession().getCurrentLanguage().getID();

        try {

            String stockGradeSelection = " ";
            // Grade types: 1 new garments, 2 used non-defect, 3 both of those, 4 used defect
            // items; any other value adds no grade filter.
            switch (stockGradeType) {
                case 1:
                    stockGradeSelection = " and (qg.newgarment = 'Y') ";
                    break;
                case 2:
                    stockGradeSelection = " and (qg.newgarment = 'N' and qg.defectitem = 'N') ";
                    break;
                case 3:
                    stockGradeSelection = " and ((qg.newgarment = 'Y') or (qg.newgarment = 'N' and qg.defectitem = 'N')) ";
                    break;
                case 4:
                    stockGradeSelection = " and (qg.newgarment = 'N' and qg.defectitem = 'Y') ";
                    break;
            }

            // Language, location and customer ids are inserted as numeric literals; only the code
            // range bounds use placeholders. Seventeen columns are read in order below.
            String sqlStatement = "select srg.stockreservationpergrade_id, sdi.stockdefinitionperitem_id, \n" +
                    "       p.product_id, p.code, \n" +
                    "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + "), \n" +
                    "       sz.sizedefinition_id, sz.code,\n" +
                    "       (select szd.description from sizedefinition_desc szd where szd.sizedefinition_id = sz.sizedefinition_id and szd.language_id = " + languageID + "),\n" +
                    "       qg.qualitygrade_id, qg.code, \n" +
                    "       sdi.customer_id, (select c.customernumber from customer c where sdi.customer_id = c.customer_id), \n" +
                    "       sdi.customerowned, sq.qtyunique, sq.qtyuniquewithmodifications, \n" +
                    "       srg.qtynonunique, sq.qtynonunique \n" +
                    "from stockquantity sq, stockreservationpergrade srg \n" +
                    "     , stockdefinitionperitem sdi \n" +
                    "     , qualitygrade qg \n" +
                    "     , product p \n" +
                    "     , sizedefinition sz \n" +
                    "where sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id \n" +
                    "      and srg.stockreservationpergrade_id = sq.stockreservationpergrade_id \n" +
                    "      and qg.qualitygrade_id = srg.qualitygrade_id \n" +
                    "      and sdi.product_id = p.product_id \n" +
                    "      and sdi.sizedefinition_id = sz.sizedefinition_id \n" +
                    "      and sq.stockroomlocation_id = " + stockRoomLocationID + " \n" +

                    (minProductCode != null && maxProductCode != null ? "      and p.code >= ? and p.code <= ? \n" : " ") +
                    (minSizeCode != null && maxSizeCode != null ? "      and sz.code >= ? and sz.code <= ? \n" : " ") +
                    " " + stockGradeSelection + " \n" +
                    (customerRelatedStock
                            ? "      and (sdi.customer_id = " + customerID + " and sdi.customerowned = " + (customerOwnedStock ? "'Y'" : "'N'") + ") \n"
                            : "      and (nvl(sdi.customer_id, 0) = 0 and sdi.customerowned = 'N') \n") +
                    " ";

            sqlStatement += " order by p.code, sz.code ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Code ranges are inclusive string comparisons, bound product range first, then size
            // range.
            if (minProductCode != null && maxProductCode != null) {
                stmt.setString(idx++, minProductCode);
                stmt.setString(idx++, maxProductCode);
            }
            if (minSizeCode != null && maxSizeCode != null) {
                stmt.setString(idx++, minSizeCode);
                stmt.setString(idx++, maxSizeCode);
            }

            rs = stmt.executeQuery();

            StockDefinitionPerItem sdi = null;
            StockReservationPerGrade srg = null;
            StockQuantity stockquantity = null;
            DescriptionObject dobj = null;

            while (rs.next()) {
                idx = 1;

                srg = new StockReservationPerGrade(rs.getLong(idx++));

                sdi = new StockDefinitionPerItem(rs.getLong(idx++));

                stockquantity = new StockQuantity();
                srg.setStockDefinitionPerItem(sdi);
                stockquantity.setStockReservationPerGrade(srg);

                sdi.setProduct(new Product(rs.getLong(idx++)));
                sdi.getProduct().setCode(rs.getString(idx++));

                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                sdi.getProduct().addDescription(dobj);

                sdi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                sdi.getSizeDefinition().setCode(rs.getString(idx++));

                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                sdi.getSizeDefinition().addDescription(dobj);

                srg.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                srg.getQualityGrade().setCode(rs.getString(idx++));


                long custoemrID = rs.getLong(idx++);

                // A NULL customer id leaves the customer unset and skips the customer number
                // column so the index stays aligned.
                if (!rs.wasNull()) {
                    sdi.setCustomer(new Customer(custoemrID));
                    sdi.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    // no customer: skip the customer number column
                    idx++;
                }

                sdi.setCustomerOwned("Y".equals(rs.getString(idx++)));

                stockquantity.setQtyUnique(rs.getLong(idx++));
                stockquantity.setQtyUniqueWithModifications(rs.getLong(idx++));
                // The reservation receives its total non-unique quantity while the stock quantity
                // receives the part stored at this location.
                srg.setQtyNonUnique(rs.getLong(idx++));
                stockquantity.setQtyNonUnique(rs.getLong(idx++));


                result.add(stockquantity);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Variant for the move-stock process: restricted to a stockroom as well as a location, it adds
     * product volume units and sets the location on every stock quantity. A non-empty products
     * list selects exactly those reservations and ignores grade type, code ranges and customer
     * filters; otherwise the same filters as getAllProductsForMoveStockWithinStockroom apply. Only
     * rows with positive non-unique stock are returned, measured per location or per reservation
     * according to the flag passed in.
     */
    @Override
    public ArrayList getCollectionForMoveStockWithinStockroomProcess(Transaction trans, long stockroomID, long stockRoomLocationID, String minProductCode, String maxProductCode,
                                                                     String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock,
                                                                     boolean customerOwnedStock, long customerID, boolean isStoreNonUniqueQtyPerLocationSysSetting,
                                                                     ArrayList products) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = new ArrayList();

        long languageID = getSession().getCurrentLanguage().getID();

        try {

            String sqlStatement = "select srg.stockreservationpergrade_id, sdi.stockdefinitionperitem_id, \n" +
                    "       p.product_id, p.code, P.VOLUMEUNITS, \n" +
                    "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + "), \n" +
                    "       sz.sizedefinition_id, sz.code,\n" +
                    "       (select szd.description from sizedefinition_desc szd where szd.sizedefinition_id = sz.sizedefinition_id and szd.language_id = " + languageID + "),\n" +

                    "       qg.qualitygrade_id, qg.code, \n" +
                    "       sdi.customer_id, (select c.customernumber from customer c where sdi.customer_id = c.customer_id), \n" +
                    "       sdi.customerowned, sq.qtyunique, sq.qtyuniquewithmodifications, \n" +
                    "       srg.qtynonunique, sq.qtynonunique \n" +
                    "from stockquantity SQ, stockreservationpergrade SRG \n" +
                    "     , stockdefinitionperitem SDI \n" +
                    "     , qualitygrade QG \n" +
                    "     , product P \n" +
                    "     , sizedefinition SZ \n" +
                    "where sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id \n" +
                    "      and srg.stockreservationpergrade_id = sq.stockreservationpergrade_id \n" +
                    "      and qg.qualitygrade_id = srg.qualitygrade_id \n" +
                    "      and sdi.product_id = p.product_id \n" +
                    "      and sdi.sizedefinition_id = sz.sizedefinition_id \n" +
                    "      and SDI.Stockroom_Id = " + stockroomID + " \n" +
                    "      and sq.stockroomlocation_id = " + stockRoomLocationID + " \n";

            // Reservation ids are written into the IN list as literals; for example reservations
            // 4, 9 and 15 give "IN (4, 9, 15) ". No placeholders are added, so nothing is bound on
            // this path.
            if (products != null && products.size() != 0) {
                sqlStatement += " AND srg.stockreservationpergrade_id IN (";
                StringBuffer sb = new StringBuffer(sqlStatement);

                for (int i = 0; i < products.size(); i++) {
                    sb.append(((StockReservationPerGrade) products.get(i)).getID() + (i < products.size() - 1 ? ", " : ""));
                }
                sqlStatement = sb.toString() + ") ";
            } else {
                String stockGradeSelection = " ";
                switch (stockGradeType) {
                    case 1:
                        stockGradeSelection = " and (qg.newgarment = 'Y') ";
                        break;
                    case 2:
                        stockGradeSelection = " and (qg.newgarment = 'N' and qg.defectitem = 'N') ";
                        break;
                    case 3:
                        stockGradeSelection = " and ((qg.newgarment = 'Y') or (qg.newgarment = 'N' and qg.defectitem = 'N')) ";
                        break;
                    case 4:
                        stockGradeSelection = " and (qg.newgarment = 'N' and qg.defectitem = 'Y') ";
                        break;
                }

                sqlStatement +=
                        (minProductCode != null && maxProductCode != null ? "      and p.code >= ? and p.code <= ? \n" : " ") +
                                (minSizeCode != null && maxSizeCode != null ? "      and sz.code >= ? and sz.code <= ? \n" : " ") +
                                " " + stockGradeSelection + " \n" +
                                (customerRelatedStock
                                        ? "      and (sdi.customer_id = " + customerID + " and sdi.customerowned = " + (customerOwnedStock ? "'Y'" : "'N'") + ") \n"
                                        : "      and (nvl(sdi.customer_id, 0) = 0 and sdi.customerowned = 'N') \n") +
                                " ";
            }


            // The quantity test uses the stock quantity column when non-unique stock is stored per
            // location, otherwise the reservation column.
            sqlStatement += (isStoreNonUniqueQtyPerLocationSysSetting ? " AND SQ.QTYNONUNIQUE > 0 " : " AND SRG.QTYNONUNIQUE > 0 ");

            sqlStatement += " order by p.code, sz.code ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Placeholders exist only on the filter path, so binding is skipped when a products
            // list was used.
            if (products == null || products.size() == 0) {

                if (minProductCode != null && maxProductCode != null) {
                    stmt.setString(idx++, minProductCode);
                    stmt.setString(idx++, maxProductCode);
                }
                if (minSizeCode != null && maxSizeCode != null) {
                    stmt.setString(idx++, minSizeCode);
                    stmt.setString(idx++, maxSizeCode);
                }
            }

            rs = stmt.executeQuery();

            StockDefinitionPerItem sdi = null;
            StockReservationPerGrade srg = null;
            StockQuantity stockquantity = null;
            DescriptionObject dobj = null;

            while (rs.next()) {
                idx = 1;

                srg = new StockReservationPerGrade(rs.getLong(idx++));

                sdi = new StockDefinitionPerItem(rs.getLong(idx++));

                stockquantity = new StockQuantity();
                srg.setStockDefinitionPerItem(sdi);
                stockquantity.setStockReservationPerGrade(srg);
                // Every result is tied to the queried location id, which is not in the select
                // list.
                stockquantity.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));

                sdi.setProduct(new Product(rs.getLong(idx++)));
                sdi.getProduct().setCode(rs.getString(idx++));
                // VOLUMEUNITS is column 5, which shifts every later column by one compared with
                // getAllProductsForMoveStockWithinStockroom.
                sdi.getProduct().setVolumeUnits(rs.getFloat(idx++));

                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                sdi.getProduct().addDescription(dobj);

                sdi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                sdi.getSizeDefinition().setCode(rs.getString(idx++));

                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(new Language(languageID));
                sdi.getSizeDefinition().addDescription(dobj);

                srg.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                srg.getQualityGrade().setCode(rs.getString(idx++));


                long custoemrID = rs.getLong(idx++);

                if (!rs.wasNull()) {
                    sdi.setCustomer(new Customer(custoemrID));
                    sdi.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    // no customer: skip the customer number column
                    idx++;
                }

                sdi.setCustomerOwned("Y".equals(rs.getString(idx++)));

                stockquantity.setQtyUnique(rs.getLong(idx++));
                stockquantity.setQtyUniqueWithModifications(rs.getLong(idx++));
                srg.setQtyNonUnique(rs.getLong(idx++));
                stockquantity.setQtyNonUnique(rs.getLong(idx++));


                result.add(stockquantity);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Lowers both the direct-issue and the ordered quantity, unique or non-unique columns as
     * chosen by the flag, by the same amount, never below 0. Example: ordered 10, direct issue 4,
     * quantity 6 gives direct issue 0 and ordered 4. The amount is bound six times, once per
     * placeholder in the two CASE expressions.
     */
    @Override
    public void updateQtyOrderedDirectIssue(Transaction trans, long stockReservationPerGradeID, int quantity, boolean unique)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {

            String colNameDirectIssue = unique ? "QTYUNIQUEORDEREDDIRECTISSUE" : "QTYNONUNIQUEORDEREDDIRECTISSUE";
            String colName = unique ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";

            String sqlStatement = "update STOCKRESERVATIONPERGRADE set " + colNameDirectIssue + " = (case when (" + colNameDirectIssue + "- ?)<=0 then 0 " +
                    "when (" + colNameDirectIssue + "- ?)>0 then " + colNameDirectIssue + "- ? end )," +
                    colName + " = (case when (" + colName + "- ?)<=0 then 0 " +
                    "when (" + colName + "- ?)>0 then " + colName + "- ? end )," +
                    "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    "where STOCKRESERVATIONPERGRADE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantity);
            stmt.setInt(2, quantity);
            stmt.setInt(3, quantity);
            stmt.setInt(4, quantity);
            stmt.setInt(5, quantity);
            stmt.setInt(6, quantity);
            stmt.setLong(7, trans.getSysUserID());
            stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(9, stockReservationPerGradeID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Adds signed amounts to the ordered and direct-issue columns of one kind, with no lower
     * bound, so a negative amount can take a value below 0.
     */
    @Override
    public void updateQtyOrderedDirectIssue(Transaction trans, long stockReservationPerGradeID, int quantityOrdered, int quantityOrderedDirectIssue, boolean unique)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {

            String colNameDirectIssue = unique ? "QTYUNIQUEORDEREDDIRECTISSUE" : "QTYNONUNIQUEORDEREDDIRECTISSUE";
            String colName = unique ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";

            String sqlStatement = "update STOCKRESERVATIONPERGRADE set " + colName + " =  " + colName + " + ? ," +
                    colNameDirectIssue + " = " + colNameDirectIssue + " + ? ," +
                    "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    "where STOCKRESERVATIONPERGRADE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantityOrdered);
            stmt.setInt(2, quantityOrderedDirectIssue);
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, stockReservationPerGradeID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Builds the products-in-stock grid: one DTO per reservation in stockrooms serving business
     * units of the current user's user group, with codes, descriptions, plant, stockroom,
     * customer, available quantities and the latest out-of-service record. Plant conditions and
     * the internal supply chain stockroom list are taken out of sc and applied inside the business
     * unit subquery; the other conditions go to the main query. The user id and the stockroom list
     * are written into the SQL text.
     */
    @Override
    public ArrayList getProductsInStockForGrid(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ABSArrayList al = null;
        DTOStockReservationPerGradeForProductsInStock dtoSRG = null;
        SelectionCriteria scPlant = new SelectionCriteria();
        String internalSupplyChainStockroomIDList = "-1";
        try {

            // split sc
            SelectionCriteria.ConditionObject co;
            // PLCODE maps to the PLM alias, which exists only in the business unit subquery, so
            // plant conditions are moved to their own criteria. The lookup is repeated so a second
            // PLCODE condition is moved too.
            co = sc.getConditionForField("PLCODE");
            if (co != null) {
                scPlant.addCondition(co);
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("PLCODE");
            if (co != null) {
                scPlant.addCondition(co);
                sc.removeCondition(co);
            }

            //for Internal Supply chain screen
            co = sc.getConditionForField("INTERNALSUPPLYCHAINSTOCKROOMS");
            // The raw value of this condition is the stockroom id list; it is removed so it is not
            // treated as a column condition.
            if (co != null) {
                internalSupplyChainStockroomIDList = co.value.toString();
                sc.removeCondition(co);
            }

            String sqlStatement;
            long languageID = getSession().getCurrentLanguage().getID();
            String sqlWhere = getSQLWhere(sc);
            String sqlWherePlant = getSQLWhere(scPlant);
            String sqlWhereInternalSupplyChainStockrooms = null;
            // for the internal supply chain screen an empty selection yields no rows,
            // while -1 means no restriction on the stockrooms
            if (internalSupplyChainStockroomIDList.isEmpty()) {
                sqlWhereInternalSupplyChainStockrooms =  " s.stockroom_id = -1 ";
            } else if (!"-1".equals(internalSupplyChainStockroomIDList)) {
                // only a plain list of numeric ids is put into the statement
                if (internalSupplyChainStockroomIDList.matches("[-0-9,\\s]+")) {
                    sqlWhereInternalSupplyChainStockrooms = " s.stockroom_id in (" + internalSupplyChainStockroomIDList + ") ";
                } else {
                    // Anything else gets the same condition as an empty list, so no stockroom
                    // qualifies.
                    sqlWhereInternalSupplyChainStockrooms = " s.stockroom_id = -1 ";
                }
            }

            // The outer select returns the inner row's 36 columns followed by seven out-of-service
            // columns; DISTINCT removes rows repeated when a stockroom serves several of the
            // user's business units. The reading loop depends on this exact order.
            sqlStatement = "select distinct MAIN_PROD_STOCK.*,  OOS_RECENT.outofserviceproduct_id,\n" +
                    " OOS_RECENT.outofservicedate,\n" +
                    " OOS_RECENT.sequencenumber,\n" +
                    " OOS_RECENT.status,\n" +
                    " OOS_RECENT.remark,\n" +
                    " OOS_RECENT.systemuser_id, \n" +
                    " OOS_RECENT.timestamp " +
                    " from \n" +
                    " (" +
                    "    SELECT SRG.STOCKRESERVATIONPERGRADE_ID," +
                    "           SDI.STOCKDEFINITIONPERITEM_ID," +
                    "           P.PRODUCT_ID," +
                    "           SD.SIZEDEFINITION_ID," +
                    "           PG.PRODUCTGROUP_ID," +
                    "           QG.QUALITYGRADE_ID," +
                    "           S.STOCKROOM_ID," +
                    "           S.MANAGEDBYBU_ID," +
                    "           PL.PLANT_ID," +
                    "           C.CUSTOMER_ID," +
                    "           P.CODE prodcode, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + " proddesc, " +
                    "         SD.CODE sizecode, " + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + "sizedesc, " +
                    "         PG.CODE pgcode, " + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") + "pgdesc, " +
                    "         QG.CODE qgcode, " +
                    "         PL.CODE plcode, " +
                    "         PL.NAME plname, " +
                    "         S.CODE scode, " +
                    "         S.NAME sname, " +
                    "         SDI.CUSTOMEROWNED, " +
                    "         C.CUSTOMERNUMBER, " +
                    "         C.NAME, " +
                    "         nvl(( " +
                    "                select sum(sq.qtyunique + sq.qtyuniquewithmodifications + sq.qtynonunique) " +
                    "                from stockquantity sq " +
                    "                where sq.stockreservationpergrade_id = SRG.STOCKRESERVATIONPERGRADE_ID " +
                    "             ), 0) M_QTY_ON_STOCK," +
                    "\t\t\t\t\t(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + SRG.QTYUNIQUEWIITHMODIFRESERVED) M_RESERVED," +
                    "\t\t\t\t\tnvl((select sum(sq.qtyunique + sq.qtyuniquewithmodifications +" +
                    "                      sq.qtynonunique)" +
                    "             from stockquantity sq, STOCKROOMLOCATION SRL, locationtype lt" +
                    "            where sq.stockreservationpergrade_id =" +
                    "                  SRG.STOCKRESERVATIONPERGRADE_ID" +
                    "                  and sq.stockroomlocation_id=srl.stockroomlocation_id" +
                    "                  and srl.locationtype_id=lt.locationtype_id" +
                    "                  and lt.locationtype_id= ?  " +
                    "                   )," +
                    "         \t\t\t  0) M_BLOCKED," +
                    " nvl((select sum(sq.qtyunique + sq.qtyuniquewithmodifications +" +
                    "                      sq.qtynonunique)" +
                    "             from stockquantity sq, STOCKROOMLOCATION SRL, locationtype lt" +
                    "            where sq.stockreservationpergrade_id =" +
                    "                  SRG.STOCKRESERVATIONPERGRADE_ID" +
                    "                  and sq.stockroomlocation_id=srl.stockroomlocation_id" +
                    "                  and srl.locationtype_id=lt.locationtype_id" +
                    "                  and lt.locationtype_id = ?   " +
                    "                                    )," +
                    " \t\t\t\t         0) M_TRUCK, " +

                    // nonunique
                    "               NVL((SELECT SUM(SQ.QTYNONUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY SQ\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID),\r\n" +
                    "                   0) M_QTYSTOCK_NU,\r\n" +
                    "               SRG.QTYNONUNIQUERESERVED M_RESERVED_NU,\r\n" +
                    "               NVL((SELECT SUM(SQ.QTYNONUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY     SQ,\r\n" +
                    "                          STOCKROOMLOCATION SRL,\r\n" +
                    "                          LOCATIONTYPE      LT\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID\r\n" +
                    "                      AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\r\n" +
                    "                      AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\r\n" +
                    "                      AND LT.LOCATIONTYPE_ID = ?),\r\n" +
                    "                   0) M_BLOCKED_NU,\r\n" +
                    "               NVL((SELECT SUM(SQ.QTYNONUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY     SQ,\r\n" +
                    "                          STOCKROOMLOCATION SRL,\r\n" +
                    "                          LOCATIONTYPE      LT\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID\r\n" +
                    "                      AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\r\n" +
                    "                      AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\r\n" +
                    "                      AND LT.LOCATIONTYPE_ID = ?),\r\n" +
                    "                   0) M_TRUCK_NU,\r\n" +

                    // unique
                    "               NVL((SELECT SUM(SQ.QTYUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY SQ\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID),\r\n" +
                    "                   0) M_QTYSTOCK_U,\r\n" +
                    "               SRG.QTYUNIQUERESERVED M_RESERVED_U,\r\n" +
                    "               NVL((SELECT SUM(SQ.QTYUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY     SQ,\r\n" +
                    "                          STOCKROOMLOCATION SRL,\r\n" +
                    "                          LOCATIONTYPE      LT\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID\r\n" +
                    "                      AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\r\n" +
                    "                      AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\r\n" +
                    "                      AND LT.LOCATIONTYPE_ID = ?),\r\n" +
                    "                   0) M_BLOCKED_U,\r\n" +
                    "               NVL((SELECT SUM(SQ.QTYUNIQUE)\r\n" +
                    "                     FROM STOCKQUANTITY     SQ,\r\n" +
                    "                          STOCKROOMLOCATION SRL,\r\n" +
                    "                          LOCATIONTYPE      LT\r\n" +
                    "                    WHERE SQ.STOCKRESERVATIONPERGRADE_ID =\r\n" +
                    "                          SRG.STOCKRESERVATIONPERGRADE_ID\r\n" +
                    "                      AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\r\n" +
                    "                      AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\r\n" +
                    "                      AND LT.LOCATIONTYPE_ID = ?),\r\n" +
                    "                   0) M_TRUCK_U  " +

                    "      FROM STOCKRESERVATIONPERGRADE SRG,\n" +
                            "       QUALITYGRADE             QG,\n" +
                            "       STOCKDEFINITIONPERITEM   SDI,\n" +
                            "       PRODUCT                  P,\n" +
                            "       STOCKROOM                S,\n" +
                            "       Businessunit             bum,\n" +
                            "       PLANT                    PL,\n" +
                            "       stockroomsservicingbu SBU,\n" +
                    "       SIZEDEFINITION        SD," +
                    "       sizegroupingcode SGC,\n" +
                            "       CUSTOMER              C,\n" +

                            "       PRODUCTGROUP PG\n" +
                            " WHERE SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n" +
                            "   AND SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\n" +
                            "   AND SDI.PRODUCT_ID = P.PRODUCT_ID\n" +
                            "   AND SDI.STOCKROOM_ID = S.STOCKROOM_ID\n" +
                            "   and s.stockroom_id = sbu.stockroom_id\n" +
                            "   and s.managedbybu_id=bum.businessunit_id\n" +
                            "   and bum.plant_id=pl.plant_id";

            // The main criteria are appended before the business unit subquery, so their
            // placeholders come after the nine fixed ones and before the plant criteria.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Restricts to stockrooms serving business units reachable by the current user's user
            // group, with plant and stockroom filters inside this subquery; the outer joins marked
            // (+) keep items without product group, customer or size grouping code, leaving NULLs
            // that the reader checks.
            sqlStatement =
                    sqlStatement + "   and sbu.businessunit_id in\n" + "       (select bt.businessunit_id\n" + "          from businessunitsperusergroup bt,\n" + "               businessunit              but join plant plm on but.plant_id = plm.plant_id,\n" + "               usergroup                 ut,\n" + "               systemuser                st\n" + "         where bt.usergroup_id = st.usergroup_id\n" + "           and st.usergroup_id = ut.usergroup_id\n" + "           and but.businessunit_id = bt.businessunit_id\n" + "           and st.systemuser_id = \n" + getSession().getSysUserProfile().getID() + "           and but.plant_id = plm.plant_id" + " " + (sqlWherePlant != null ? " AND " + sqlWherePlant : " ") + " " + (sqlWhereInternalSupplyChainStockrooms != null ? " AND " + sqlWhereInternalSupplyChainStockrooms : " ") + " )\n" + "   AND SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" + "   AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID(+)\n" + "   AND SDI.CUSTOMER_ID = C.CUSTOMER_ID(+)" + " \tAND sd.sizegroupingcode_id = SGC.sizegroupingcode_id(+) \n";

            // OOS_RECENT numbers the out-of-service records of each reservation by descending
            // sequence number and keeps number 1, the latest; the left outer join keeps
            // reservations with no record.
            sqlStatement = sqlStatement.concat("" +
                    "  )          MAIN_PROD_STOCK\n\n" +
                    "left outer join  " +
                    "\n(\n" +
                    "WITH TT AS\n" +
                    " (SELECT outofserviceproduct_id,\n" +
                    "         outofservicedate,\n" +
                    "         sequencenumber,\n" +
                    "         oosp.stockreservationpergrade_id,\n" +
                    "         status,\n" +
                    "         oosp.remark,\n" +
                    "         oosp.systemuser_id,  " +
                    "\t\t\t\toosp.timestamp, \n" +
                    "         ROW_NUMBER() \n" +
                    "         OVER(PARTITION BY oosp.stockreservationpergrade_id ORDER BY oosp.sequencenumber DESC) AS N\n" +
                    "    FROM outofserviceproduct oosp\n" +
                    "    )\n" +
                    "SELECT tt.*\n" +
                    "  FROM TT \n" +
                    " WHERE N = 1\n" +
                    "\n) OOS_RECENT\n" +
                    "\n" +
                    "on MAIN_PROD_STOCK.STOCKRESERVATIONPERGRADE_ID=OOS_RECENT.stockreservationpergrade_id\n");

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // Three language ids for the product, size and product group description subselects,
            // in that order in the select list.
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);

            // location types: 11 = blocked, 8 = truck
            stmt.setLong(i++, 11L);
            stmt.setLong(i++, 8L);

            // The same pair is bound again for the non-unique and then the unique blocked and
            // truck subqueries, in select-list order.
            stmt.setLong(i++, 11L);
            stmt.setLong(i++, 8L);
            stmt.setLong(i++, 11L);
            stmt.setLong(i++, 8L);

            // The criteria count advances the index past the main conditions even when no where
            // text was produced, so the plant conditions start right after them.
            int j = sc.getNoConditions();

            // Binding the main query
            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }
            i = i + j;
            // Binding the plant query
            if (sqlWherePlant != null) {
                doBindVariables(i, stmt, scPlant);
            }


            rs = stmt.executeQuery();
            // ABSArrayList receives the error log; when add returns false the loop stops and the
            // rows gathered so far are returned.
            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
            int index;
            while (rs.next()) {
                index = 1;
                dtoSRG = new DTOStockReservationPerGradeForProductsInStock(rs.getLong(index++));
                dtoSRG.setStockDefinitionPerItemId(rs.getLong(index++));
                // Column 3, the product id, is not needed; column 5, the product group id, is read
                // only to see whether the outer join found a group.
                index++;
                dtoSRG.setSizeID(rs.getLong(index++));
                rs.getLong(index++);
                boolean existsPG = !rs.wasNull();

                // Columns 6 to 9 (grade, stockroom, managing unit and plant ids) are skipped;
                // column 10 tells whether a customer is linked.
                index++;
                index++;
                index++;
                index++;

                rs.getLong(index++);
                boolean existsCustomer = !rs.wasNull();

                dtoSRG.setProductCode(rs.getString(index++));
                dtoSRG.setProductDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

                dtoSRG.setSizeCode(rs.getString(index++));
                dtoSRG.setSizeDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

                // Without a product group its code and description columns are skipped.
                if (!existsPG) {
                    index = index + 2;
                } else {
                    dtoSRG.setProductGroupCode(rs.getString(index++));
                    dtoSRG.setProductGroupDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                }

                dtoSRG.setQualityGradeCode(rs.getString(index++));

                dtoSRG.setPlantCode(rs.getString(index++));
                dtoSRG.setPlantName(rs.getString(index++));

                dtoSRG.setStockRoomCode(rs.getString(index++));
                dtoSRG.setStockRoomName(rs.getString(index++));

                dtoSRG.setCustomerOwned(rs.getString(index++).equals("Y"));
                // Without a customer the number and name columns are skipped.
                if (!existsCustomer) {
                    index = index + 2;
                } else {
                    dtoSRG.setCustomerNumber(rs.getLong(index++));
                    dtoSRG.setCustomerName(rs.getString(index++));
                }

                dtoSRG.setQtyOnStock(rs.getLong(index++));


                // Availability is stock minus reserved, blocked and truck quantities, also
                // computed for non-unique and unique stock; stock with modifications is what
                // remains. Java evaluates operands left to right, so each index++ reads the next
                // column. Example: stock 20, reserved 5, blocked 2, truck 1 gives 12; non-unique 8
                // minus 3, 1, 0 gives 4; unique 10 minus 2, 1, 1 gives 6; with modifications 12 −
                // 4 − 6 = 2.
                dtoSRG.setQtyAvailableOnStock(dtoSRG.getQtyOnStock() -
                        (rs.getLong(index++) + rs.getLong(index++) + rs.getLong(index++)));

                dtoSRG.setQtyAvailableNonUnique(
                        rs.getLong(index++) - (rs.getLong(index++) + rs.getLong(index++) + rs.getLong(index++)));
                dtoSRG.setQtyAvailableUnique(rs.getLong(index++) -
                        (rs.getLong(index++) + rs.getLong(index++) + rs.getLong(index++)));


                dtoSRG.setQtyAvailableUniqueWithModifications(
                        dtoSRG.getQtyAvailableOnStock() - dtoSRG.getQtyAvailableNonUnique() -
                                dtoSRG.getQtyAvailableUnique());


                // Out Of Service info

                long idOOS = rs.getLong(index++);
                // A NULL out-of-service id means no record; its six remaining columns are skipped.
                boolean existsOOS = !rs.wasNull();

                if (!existsOOS) {
                    index = index + 6;
                } else {
                    dtoSRG.setOutOfServiceProduct(new OutOfServiceProduct(idOOS));

                    dtoSRG.getOutOfServiceProduct().setOutOfServiceDate(rs.getDate(index++));
                    dtoSRG.getOutOfServiceProduct().setSequencenumber(rs.getInt(index++));
                    dtoSRG.getOutOfServiceProduct().setStatus(rs.getInt(index++));
                    // The loaded status is also kept as the previous status on the record.
                    dtoSRG.getOutOfServiceProduct().setStatusPrev(dtoSRG.getOutOfServiceProduct().getStatus());
                    dtoSRG.getOutOfServiceProduct().setRemark(rs.getString(index++));

                    dtoSRG.getOutOfServiceProduct().setSystemUserID(rs.getLong(index++));
                    dtoSRG.getOutOfServiceProduct().setTimestamp(rs.getTimestamp(index++));
                }


                if (!(al.add(dtoSRG))) {
                    break;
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
     * Collects, for work orders or, with originWO 4, work order lines, one SrpgApparelCenter per
     * stock definition with stock, reserved and ordered quantities, supplier, stockroom, buyer
     * code and all matching work order lines. Rows are ordered by supplier, stockroom, stock
     * definition and reservation, and consecutive rows of one stock definition are merged. With
     * originWO 4 supplier and stockroom come from the current business unit's first-priority
     * stockroom, otherwise from the stock definition and work order. Returns the list built so far
     * after a handled failure.
     */
    @Override
    public ArrayList getStockReservationPerGradeForApparelCenter(Transaction trans, ArrayList IDlist, int originWO) throws ServerArchipelException
    {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList srgList = new ArrayList();

        // Column map used below: 1 reservation, 2 stock definition, 3 minimum new quantity, 4
        // physical stock, 5 and 6 unique and non-unique reserved, 7 and 8 ordered, 9 and 10
        // ordered by direct issue, 11 open purchase order quantity, 12 supplier, 13 stockroom, 14
        // work order, 15 needed date, 16 line, 17 product, 18 size, 19 work order line total, 20
        // and 21 product and size codes, 22 passive stock flag, 23 open requirement of the work
        // order or -999, 24 deliver-from, 25 work order number.
        try
        {
            // with originWO 4 the IDs are work order line IDs, otherwise work order IDs
            String sqlStatement= " SELECT distinct STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID,  STOCKDEFINITIONPERITEM.MINQTYNEW," +
                                   (isStoreNonUniquePerLocation() ?
                                    /*qtyphysicalonstock*/                   " (SELECT SUM (SQ.QTYUNIQUE + SQ.QTYNONUNIQUE) FROM STOCKQUANTITY SQ WHERE SQ.STOCKRESERVATIONPERGRADE_ID = STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID),"
                                    /*qtyphysicalonstock*/                 : " STOCKRESERVATIONPERGRADE.QTYNONUNIQUE + (SELECT SUM (SQ.QTYUNIQUE ) FROM STOCKQUANTITY SQ WHERE SQ.STOCKRESERVATIONPERGRADE_ID = STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID),") +
                                    /*qtyreserved*/
                                   " STOCKRESERVATIONPERGRADE.QTYUNIQUERESERVED, STOCKRESERVATIONPERGRADE.QTYNONUNIQUERESERVED," +
                                    /* qtyordered*/
                                   " STOCKRESERVATIONPERGRADE.QTYUNIQUEORDERED, STOCKRESERVATIONPERGRADE.QTYNONUNIQUEORDERED, " +
                                   /* qtyordereddirectissue*/
                                   " STOCKRESERVATIONPERGRADE.QTYUNIQUEORDEREDDIRECTISSUE, STOCKRESERVATIONPERGRADE.QTYNONUNIQUEORDEREDDIRECTISSUE," +
                                   /* sum POL*/
                                   " (SELECT SUM( POL.QUANTITYORDERED - POL.QUANTITYORDEREDDIRECTISSUE )  FROM PURCHASEORDERLINE POL, PURCHASEORDERHEADER PO " +
                                   " WHERE POL.PRODUCT_LINK_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID" +
                                   " AND POL.SIZEDEFINITION_LINK_ID = STOCKDEFINITIONPERITEM.SIZEDEFINITION_ID" +
                                   " AND PO.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID" +
                                   " AND nvl(PO.CUSTOMER_LINK_ID, 0) = 0" +
                                   " AND PO.STATUS_ID = (SELECT S.STATUS_ID FROM STATUS S WHERE S.STATUSTYPE='PO' AND S.CODE='05')" +
                                   " )"+
                                   /* SUPPLIER ID*/
                                   (originWO == 4 ?
                                   " ,(SELECT SDI.DEFAULTSUPPLIER_ID FROM STOCKDEFINITIONPERITEM SDI WHERE SDI.STOCKROOM_ID =  ( SELECT SBU.STOCKROOM_ID FROM  STOCKROOMSSERVICINGBU SBU " +
                                    /* using the businessunit_id param */
                                    "  WHERE SBU.BUSINESSUNIT_ID=? " +
                                    " AND SBU.PRIORITY = ( SELECT MIN(PRIORITY) FROM STOCKROOMSSERVICINGBU SBU2 " +
                                    " WHERE SBU2.BUSINESSUNIT_ID=? ) ) AND SDI.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND SDI.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND SDI.CUSTOMEROWNED = 'N' AND nvl(SDI.CUSTOMER_ID, 0) = 0 ) SUPP," :
                                   " , STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID SUPP,  ") +
                                   /* STOCKROOM_ID */
                                   (originWO == 4 ?
                                   "( SELECT SBU.STOCKROOM_ID FROM  STOCKROOMSSERVICINGBU SBU " +
                                    /* using the businessunit_id param */
                                    "  WHERE SBU.BUSINESSUNIT_ID=? " +
                                    " AND SBU.PRIORITY = ( SELECT MIN(PRIORITY) FROM STOCKROOMSSERVICINGBU SBU2 " +
                                    " WHERE SBU2.BUSINESSUNIT_ID=? ) ) SR" :
                                   "COALESCE (WORKORDER.PROCESSINGSTOCKROOM_ID, STOCKDEFINITIONPERITEM.STOCKROOM_ID ) SR")+
                                   /* wo_id, wo needed date, wol_id, product_link_id, sizedefinition_id */
                                   " , WORKORDER.WORKORDER_ID, WORKORDER.NEEDEDDATE, WORKORDERLINE.WORKORDERLINE_ID, " +
                                   " WORKORDERLINE.PRODUCT_LINK_ID, WORKORDERLINE.SIZEDEFINITION_LINK_ID "+
                                    /* sum WOL */
                                   " ,(SELECT SUM (WOL2.QUANTITYORDERED - WOL2.QUANTITYCANCELLED) " +
                                   "                 FROM WORKORDERLINE WOL2 " +
                                   "                 WHERE WOL2.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
                                   "                 AND WOL2.SIZEDEFINITION_LINK_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
                                   "                AND PR.FULFILLMENTGROUP = 4 " +
                                   "                AND NOT EXISTS (SELECT 0 FROM WORKORDERLINEEMBLEM WOLE_DIRECT_EMBROIDERY " +
                                   "                                WHERE WOLE_DIRECT_EMBROIDERY.WORKORDERLINE_ID = WOL2.WORKORDERLINE_ID " +
                                   "                                AND WOLE_DIRECT_EMBROIDERY.ATTACHMENTBY = 2 " +
                                   "                                ) " +
                                   ") " +
                                   ", PR.CODE, SD.CODE, PR.RECORDPASSIVESTOCK " +
                                    /* sum of the open requirements of the WOLs from the same WO with the same product & size */
                                   (originWO == 4 ? ", -999" : " ," +
                                   "( SELECT SUM ( WOL2.QUANTITYORDERED - WOL2.QUANTITYCANCELLED - GREATEST( WOL2.QUANTITYPICKED, WOL2.QUANTITYFILLED ) )                  " +
                                   "FROM WORKORDERLINE WOL2, WORKORDER WO2                  " +
                                   "WHERE WO2.WORKORDER_ID=WOL2.WORKORDER_ID "+
                                   "\t\t\t\t\t\t\t\t\tAND WOL2.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID                  " +
                                   "AND WOL2.SIZEDEFINITION_LINK_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID  "+
                                   "\t\t\t\t\t\t\t\tAND WOL2.WORKORDER_ID  = WORKORDER.WORKORDER_ID ) ") +
                                    " , WORKORDER.DELIVERFROM "+
                                    " , WORKORDER.WORKORDERNUMBER "+
                                   " FROM " +
                                   " STOCKRESERVATIONPERGRADE," +
                                   " WORKORDERLINE,"+
                                   (originWO == 4 ? " WORKORDERLINERESERVATION," : "") +
                                   " STOCKDEFINITIONPERITEM," +
                                   " QUALITYGRADE," +
                                   " WORKORDER, " +
                                   " PRODUCT PR," +
                                   " SIZEDEFINITION SD "+
                                   " WHERE " +
                                    /* WOLs must belong to their WO */
                                   " WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID "+
                                    /* must be from the same SDI */
                                   " AND STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID = STOCKRESERVATIONPERGRADE.STOCKDEFINITIONPERITEM_ID"+
                                    /* product and size codes */
                                    " AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID "+
                                   " AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID "+
                                   " AND WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID" +
                                   (originWO == 4 ?
                                    " AND " + ABSUtil.prepareConditionsForOptimizedSqlIn("WORKORDERLINE.WORKORDERLINE_ID", IDlist):
                                   " AND " + ABSUtil.prepareConditionsForOptimizedSqlIn("WORKORDER.WORKORDER_ID", IDlist)) +
                                   " AND STOCKRESERVATIONPERGRADE.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID"+
                                   " AND ( STOCKDEFINITIONPERITEM.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND STOCKDEFINITIONPERITEM.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID)"+
                                   (originWO == 4 ?
                                    " AND STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID = WORKORDERLINERESERVATION.STOCKRESERVATIONPERGRADE_ID AND WORKORDERLINE.WORKORDERLINE_ID = WORKORDERLINERESERVATION.WORKORDERLINE_ID":
                                   "AND STOCKDEFINITIONPERITEM.STOCKROOM_ID =  COALESCE (WORKORDER.PROCESSINGSTOCKROOM_ID, ( SELECT SBU.STOCKROOM_ID FROM  STOCKROOMSSERVICINGBU SBU " +
                                                                "  WHERE SBU.BUSINESSUNIT_ID=? " +
                                                                " AND SBU.PRIORITY = ( SELECT MIN(PRIORITY) FROM STOCKROOMSSERVICINGBU SBU2 " +
                                                                " WHERE SBU2.BUSINESSUNIT_ID=? ) ) ) "+
                                   " AND STOCKDEFINITIONPERITEM.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND STOCKDEFINITIONPERITEM.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND STOCKDEFINITIONPERITEM.CUSTOMEROWNED = 'N' AND nvl(STOCKDEFINITIONPERITEM.CUSTOMER_ID, 0) = 0")+
                                    /* results are ordered by supplier and stockroom */
                                   " ORDER BY SUPP, SR, STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID, STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID  ";

            // Physical stock is the sum of unique and non-unique stock quantities with
            // per-location storage, otherwise the reservation's non-unique quantity plus the
            // unique stock quantity sum, which is NULL and read as 0 when no stock quantity row
            // exists. Both origins bind the business unit twice; with originWO 4 the supplier and
            // stockroom subqueries need two more.
            stmt = con.prepareStatement(sqlStatement);

            /* business unit parameters */
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());

            if (originWO == 4) {
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
            }

            rs = stmt.executeQuery();

            // An entry is started whenever the stock definition id differs from the previous
            // row's, and prevSRG lets later rows tell whether they bring another reservation of
            // that definition.
            long crtSDI = -1;
            long prevSDI = -1;
            long crtSRG = -1;
            long prevSRG = -1;
            SrpgApparelCenter srpgApparelCenter = null;


            while (rs.next()) {
                crtSDI = rs.getLong(2);
                crtSRG = rs.getLong(1);

                if (crtSDI != prevSDI) {
                    srpgApparelCenter = new SrpgApparelCenter();

                    StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(1));

                    StockDefinitionPerItem sdi = new StockDefinitionPerItem(rs.getLong(2));
                    sdi.setMinQtyNew(rs.getLong(3));
                    srpgApparelCenter.setStockDefinitionPerItem(sdi);

                    srpgApparelCenter.setQtyPhysicalOnStock(rs.getLong(4));
                    // Reserved is the unique plus non-unique reserved quantity of this first
                    // reservation.
                    srpgApparelCenter.setQtyReserved(rs.getLong(5) + rs.getLong(6));

                    srg.setQtyUniqueOrdered(rs.getLong(7));
                    srg.setQtyNonUniqueOrdered(rs.getLong(8));
                    srg.setQtyUniqueOrderedDirectIssue(rs.getLong(9));
                    srg.setQtyNonUniqueOrderedDirectIssue(rs.getLong(10));

                    // A NULL purchase order sum only clears the flag; getLong returns 0 for it, so
                    // it can still be added to the ordered quantity below.
                    long sumPOL = rs.getLong(11);
                    if (rs.wasNull()) {
                        srpgApparelCenter.setExistPurchaseOrderLine(false);
                    } else {
                        srpgApparelCenter.setExistPurchaseOrderLine(true);
                    }

                    //supplier
                    long id = rs.getLong(12);
                    // A supplier is loaded in full through the supplier delegate, one query per
                    // new entry.
                    if (rs.wasNull()) {
                        srpgApparelCenter.setSupplier(null);
                    } else {
                        srpgApparelCenter.setSupplier(new Supplier(id));
                        pdSupplier.loadInfo(trans, srpgApparelCenter.getSupplier());
                    }

                    //stockRoom
                    id = rs.getLong(13);
                    if (rs.wasNull()) {
                        srpgApparelCenter.setStockRoom(null);
                    } else {
                        srpgApparelCenter.setStockRoom(new StockRoom(id));
                    }

                    srpgApparelCenter.setStockReservationPerGrade(srg);
                    srpgApparelCenter.setWorkOrder(new WorkOrder(rs.getLong(14)));

                    Date nd = rs.getDate(15);
                    if (!rs.wasNull()) {
                        srpgApparelCenter.getWorkOrder().setNeededDate(nd);
                    }

                    if (srpgApparelCenter.getWorkOrderLines() == null) {
                        srpgApparelCenter.setWorkOrderLines(new ArrayList());
                    }

                    // The first line of the entry; later rows of the same stock definition append
                    // theirs.
                    WorkOrderLine wol = new WorkOrderLine(rs.getLong(16));
                    wol.setProduct(new Product(rs.getLong(17)));
                    wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    wol.setWorkOrder(new WorkOrder(rs.getLong(14)));

                    srpgApparelCenter.getWorkOrderLines().add(wol);

                    srpgApparelCenter.setProduct(new Product(rs.getLong(17)));
                    srpgApparelCenter.setSizeDefinition(new SizeDefinition(rs.getLong(18)));
                    srpgApparelCenter.setSumWolOrdered(rs.getLong(19));
                    srpgApparelCenter.getProduct().setCode(rs.getString(20));
                    srpgApparelCenter.getSizeDefinition().setCode(rs.getString(21));
                    srpgApparelCenter.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));

                    // The buyer code is looked up per entry from the stockroom supplier pair, only
                    // when both supplier and stockroom are known.
                    if ((srpgApparelCenter.getSupplier() != null) && (srpgApparelCenter.getStockRoom() != null)) {
                        String sql = " SELECT SRS.BUYERCODE FROM STOCKROOMSUPPLIER SRS WHERE 0 = 0 ";
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("SRS.SUPPLIER_ID", 1, Long.valueOf(srpgApparelCenter.getSupplier().getID()), 9);
                        sc.addCondition("SRS.STOCKROOM_ID", 1, Long.valueOf(srpgApparelCenter.getStockRoom().getID()), 9);
                        String s = (String) selectOneColumnGeneric(trans.getConnection(), sql, sc);
                        srpgApparelCenter.setBuyerCode(s);
                    }

                    // With originWO 4 the ordered quantity is the reservation's open orders plus
                    // the open purchase order quantity: ordered 6 + 2, direct issue 1 + 0 and
                    // purchase orders 3 give 10. Other origins use the work order's open
                    // requirement, column 23.
                    if (originWO == 4) {
                        srpgApparelCenter.setQtyOrdererd(srg.getQtyUniqueOrdered()
                                + srg.getQtyNonUniqueOrdered()
                                - srg.getQtyUniqueOrderedDirectIssue()
                                - srg.getQtyNonUniqueOrderedDirectIssue()
                                + sumPOL);
                    } else {
                        srpgApparelCenter.setQtyOrdererd(rs.getLong(23));
                    }

                    srpgApparelCenter.getWorkOrder().setDeliverFrom(rs.getLong(24));
                    srpgApparelCenter.getWorkOrder().setWorkOrderNumber(rs.getLong(25));
                    // The work order number starts the log text; a ", " prefix is written only
                    // when text already exists.
                    srpgApparelCenter.setWorkOrderNumbersForLog(
                            (srpgApparelCenter.getWorkOrderNumbersForLog() == null ? "" : ", ")
                                    + srpgApparelCenter.getWorkOrder().getWorkOrderNumber());

                    prevSDI = crtSDI;
                    srgList.add(srpgApparelCenter);


                    // Each new entry is logged at info level with its quantities and work order.
                    logger.info("Adding srpgApparelCenter. qtyPhysicalOnStock = " + srpgApparelCenter.getQtyPhysicalOnStock()
                            + ", qtyReserved=" + srpgApparelCenter.getQtyReserved()
                            + ", qtyOrdererd=" + srpgApparelCenter.getQtyOrdererd()
                            + ", WO=" + srpgApparelCenter.getWorkOrder().getWorkOrderNumber()
                            + ", SRG=" + srpgApparelCenter.getStockReservationPerGrade());
                } else {
                    // same SDI: add the line and update the reserved and ordered quantities

                    WorkOrderLine wol = new WorkOrderLine(rs.getLong(16));
                    wol.setProduct(new Product(rs.getLong(17)));
                    wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    wol.setWorkOrder(new WorkOrder(rs.getLong(14)));

                    // Every further row of the same stock definition adds its line, so one entry
                    // can hold lines of several work orders.
                    srpgApparelCenter.getWorkOrderLines().add(wol);
                    // A work order number is appended only when its text does not already occur in
                    // the log string.
                    if ((srpgApparelCenter.getWorkOrderNumbersForLog() != null)
                            && (!srpgApparelCenter.getWorkOrderNumbersForLog().contains(String.valueOf(rs.getLong(25))))) {
                        srpgApparelCenter.setWorkOrderNumbersForLog(
                                srpgApparelCenter.getWorkOrderNumbersForLog() +
                                        (srpgApparelCenter.getWorkOrderNumbersForLog() == null ? "" : ", ") + rs.getLong(25));
                    }
                    logger.info("1. updating srpgApparelCenter... "
                            + "PhysicalOnStock=  " + rs.getLong(4)
                            + ", QtyReserved = " + (rs.getLong(5) + rs.getLong(6))
                            + ", QtyUniqueOrdered = " + rs.getLong(7)
                            + ", QtyNonUniqueOrdered = " + rs.getLong(8)
                            + ", QtyUniqueOrderedDirectIssue = " + rs.getLong(9)
                            + ", QtyNonUniqueOrderedDirectIssue = " + rs.getLong(10)
                            + ", SRG="+ srpgApparelCenter.getStockReservationPerGrade());

                    // When the row brings another reservation of the same stock definition and its
                    // own figure, stock − reserved + ordered − direct issue, is below the minimum
                    // new quantity, its quantities replace the entry's. Example: stock 5, reserved
                    // 2 + 1, ordered 4 + 0, direct issue 1 + 0 gives 5, below a minimum of 8, so
                    // the entry takes these values.
                    if ((prevSRG != crtSRG)
                            && (rs.getLong(4) - rs.getLong(5) - rs.getLong(6) + rs.getLong(7) + rs.getLong(8) - rs.getLong(9) - rs.getLong(10) < rs.getLong(3))) {
                        srpgApparelCenter.setQtyPhysicalOnStock(rs.getLong(4));
                        srpgApparelCenter.setQtyReserved(rs.getLong(5) + rs.getLong(6));
                        srpgApparelCenter.setQtyOrdererd(rs.getLong(7) + rs.getLong(8) - rs.getLong(9) - rs.getLong(10));
                    }

                }
                // Updated on every row so the next row can compare reservations.
                prevSRG = crtSRG;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return srgList;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return srgList;
    }

    /**
     * Returns the value of this setting safely: returns false if it fails to retrieve the setting from DB
     *
     * @return the value of the boolean setting STORENONUNIQUEPERLOCATION
     */
    private boolean isStoreNonUniquePerLocation() {
        // Used where an unreadable setting must not stop the query: the failure is only logged and
        // reservation-level quantities (false) are assumed.
        boolean ret = false;

        try {
            ret = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }

        return ret;
    }

    /**
     * Returns the first-delivery percentage of the product behind a reservation; the reservation
     * id is added as a criteria condition to the fixed join, and the single value is converted
     * with 0 given as the default.
     */
    @Override
    public int getProductPercentageForSRPG(Transaction trans, long srgID) throws ServerArchipelException {
        String sqlStatement = " SELECT  PR.PERCENTAGEFIRSTDELIVERY FROM STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, PRODUCT PR WHERE SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID AND SDI.PRODUCT_ID = PR.PRODUCT_ID ";
        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("SRG.STOCKRESERVATIONPERGRADE_ID"
                , 1
                , Long.valueOf(srgID)
                , 9);

        return ABSUtil.toInt(selectOneColumnGeneric(trans, sqlStatement, sc), 0);
    }

    /**
     * Returns the reservation for a stock definition and grade with its quantities. With
     * per-location storage its stock quantity rows are outer-joined with Oracle (+) syntax, with
     * row-lock hints on other servers; the first row supplies the non-unique quantity and
     * location, and with several locations no ORDER BY decides which comes first. Without stock
     * quantity rows the location id reads as 0. Returns null when nothing matches or after a
     * handled failure.
     */
    @Override
    public StockReservationPerGrade getStockReservationPerGradeFirstLocation(Transaction trans, long stockDefPerItemID, long qualityGradeID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StockReservationPerGrade srg = null;
            boolean storeNonUniquePerLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
            String sqlStatement = "SELECT SRG.STOCKRESERVATIONPERGRADE_ID, SRG.STOCKDEFINITIONPERITEM_ID, SRG.QTYNONUNIQUE,  " +
                    "SRG.QTYUNIQUERESERVED, SRG.QTYNONUNIQUERESERVED, SRG.QTYUNIQUEWIITHMODIFRESERVED,  " +
                    "SRG.QTYUNIQUEORDERED, SRG.QTYNONUNIQUEORDERED, SRG.QTYNONUNIQUEORDEREDDIRECTISSUE,  " +
                    "SRG.QTYUNIQUEORDEREDDIRECTISSUE ";
            if (storeNonUniquePerLocation) {
                sqlStatement += ", SQ.QTYNONUNIQUE, SQ.STOCKROOMLOCATION_ID ";
            }
            sqlStatement += " FROM  STOCKRESERVATIONPERGRADE SRG  ";
            if (storeNonUniquePerLocation) {
                sqlStatement += ", STOCKQUANTITY SQ " + (isOracleServer() ? "" : " with (holdlock,rowlock) ");
            }
            sqlStatement += " WHERE  SRG.STOCKDEFINITIONPERITEM_ID = ?  " +
                    "  AND SRG.QUALITYGRADE_ID = ? ";
            if (storeNonUniquePerLocation) {
                sqlStatement += "AND SQ.STOCKRESERVATIONPERGRADE_ID (+)= SRG.STOCKRESERVATIONPERGRADE_ID ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockDefPerItemID);
            stmt.setLong(2, qualityGradeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                srg = new StockReservationPerGrade(rs.getLong(1));
                srg.setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(2)));
                srg.setQtyNonUnique(rs.getLong(3));
                srg.setQtyUniqueReserved(rs.getLong(4));
                srg.setQtyNonUniqueReserved(rs.getLong(5));
                srg.setQtyUniqueWithModifReserved(rs.getLong(6));
                srg.setQtyUniqueOrdered(rs.getLong(7));
                srg.setQtyNonUniqueOrdered(rs.getLong(8));
                // Column 9 is the non-unique and column 10 the unique direct-issue quantity, the
                // reverse of table order, and the setters follow the select list.
                srg.setQtyNonUniqueOrderedDirectIssue(rs.getLong(9));
                srg.setQtyUniqueOrderedDirectIssue(rs.getLong(10));
                if (storeNonUniquePerLocation) {
                    StockRoomLocation firstLocation = null;
                    // The location's quantity replaces the reservation-level one, so the returned
                    // object describes that single location.
                    srg.setQtyNonUnique(rs.getLong(11));
                    firstLocation = new StockRoomLocation(rs.getLong(12));
                    srg.setFirstLocation(firstLocation);
                }
            }
            return srg;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lowers one ordered column, unique or non-unique, by the given amount without going below 0;
     * 10 − 4 gives 6 and 3 − 5 gives 0. The amount is bound three times for the CASE placeholders.
     */
    @Override
    public void updateQtyOrdered(Transaction trans,
            long stockReservationPerGradeID, int quantityOrdered,
            boolean unique) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        try {
            String colName = unique ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED";
            String sqlStatement = "update STOCKRESERVATIONPERGRADE set " + colName + " = (case when (" + colName + " - ? ) <= 0 then 0 "
                    + "when (" + colName + " - ? ) > 0 then " + colName + "- ? end ), "
                    + "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "where STOCKRESERVATIONPERGRADE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantityOrdered);
            stmt.setInt(2, quantityOrdered);
            stmt.setInt(3, quantityOrdered);
            stmt.setLong(4, trans.getSysUserID());
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(6, stockReservationPerGradeID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Builds apparel-center entries for the work orders in IDlist, one per product and size,
     * without reading reservations: the quantity columns are constants (reservation -1, zero
     * quantities) and the stock definition is looked up per entry. Supplier, buyer code and stock
     * definition lookups run with transaction caching for those three classes, stopped in finally.
     * IDlist must not be null; after a handled failure the entries built so far are returned.
     */
    @Override
    public ArrayList<SrpgApparelCenter> getStockReservationPerGradeForPickedOrdersAC(Transaction trans, ArrayList<Long> IDlist) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<SrpgApparelCenter> srgList = new ArrayList<SrpgApparelCenter>();
        // One placeholder per work order id, handed to ABSUtil.prepareConditionsForSqlInSplitted
        // with 999 as the split size.
        ArrayList<String> bindingList = new ArrayList<String>(IDlist.size());
        for (int i = 0; i < IDlist.size(); i++) {
            bindingList.add("?");
        }

        Class<?>[] cache = new Class<?>[]{StockRoomSupplier.class, StockDefinitionPerItem.class, Supplier.class};
        try {
            trans.startCaching(cache);
            // The status id is looked up for the session locale and bound first, because its
            // placeholder sits in the purchase order subquery ahead of the id list.
            long statusPOWaitingForApproval = AppServer.getInstance().getStatusID("PO", "05", getSession().getLocale());
            String sqlStatement = " SELECT -1, "
                    + "/*STOCKRESERVATIONPERGRADE.STOCKRESERVATIONPERGRADE_ID,*/ "
                    + "      null, "
                    + "/*STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID, */ "
                    + "      null, "
                    + "/*STOCKDEFINITIONPERITEM.MINQTYNEW,*/ "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      0, "
                    + "      (SELECT SUM(POL.QUANTITYORDERED - POL.QUANTITYORDEREDDIRECTISSUE) "
                    + "         FROM PURCHASEORDERLINE POL, PURCHASEORDERHEADER PO "
                    + "        WHERE POL.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID "
                    + "           AND POL.SIZEDEFINITION_LINK_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID "
                    + "           AND PO.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
                    + "          AND nvl(PO.CUSTOMER_LINK_ID, 0) = 0 "
                    + "          AND PO.STATUS_ID = ? "
                    + "), "
                    + "      PR.Supplier_Id SUPP, "
                    + "       WORKORDER.PROCESSINGSTOCKROOM_ID SR, "
                    + "       WORKORDER.WORKORDER_ID, "
                    + "      WORKORDER.NEEDEDDATE, "
                    + "      WORKORDERLINE.WORKORDERLINE_ID, "
                    + "      WORKORDERLINE.PRODUCT_LINK_ID, "
                    + "      WORKORDERLINE.SIZEDEFINITION_LINK_ID, "
                    + "      (SELECT SUM(WOL2.QUANTITYORDERED - WOL2.QUANTITYCANCELLED) "
                    + "         FROM WORKORDERLINE WOL2 "
                    + "        WHERE WOL2.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID "
                    + "          AND WOL2.SIZEDEFINITION_LINK_ID = "
                    + "              WORKORDERLINE.SIZEDEFINITION_LINK_ID "
                    + "          AND PR.FULFILLMENTGROUP = 4 "
                    + "          AND NOT EXISTS "
                    + "        (SELECT 0 "
                    + "                 FROM WORKORDERLINEEMBLEM WOLE_DIRECT_EMBROIDERY "
                    + "                WHERE WOLE_DIRECT_EMBROIDERY.WORKORDERLINE_ID = "
                    + "                      WOL2.WORKORDERLINE_ID "
                    + "                  AND WOLE_DIRECT_EMBROIDERY.ATTACHMENTBY = 2)), "
                    + "      PR.CODE, "
                    + "      SD.CODE, "
                    + "      PR.RECORDPASSIVESTOCK, "
                    + "      (SELECT SUM(WOL2.QUANTITYORDERED - WOL2.QUANTITYCANCELLED - "
                    + "                  GREATEST(WOL2.QUANTITYPICKED, WOL2.QUANTITYFILLED)) "
                    + "         FROM WORKORDERLINE WOL2 "
                    + "         WHERE WOL2.PRODUCT_LINK_ID = WORKORDERLINE.PRODUCT_LINK_ID "
                    + "          AND WOL2.SIZEDEFINITION_LINK_ID = "
                    + "              WORKORDERLINE.SIZEDEFINITION_LINK_ID "
                    + "          AND WOL2.WORKORDER_ID = WORKORDER.WORKORDER_ID ), "
                    + "      WORKORDER.DELIVERFROM, "
                    + "      WORKORDER.WORKORDERNUMBER "
                    + " FROM WORKORDERLINE, WORKORDER, PRODUCT PR, SIZEDEFINITION SD "
                    + "WHERE WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID "
                    + "  AND " + ABSUtil.prepareConditionsForSqlInSplitted("WORKORDER.WORKORDER_ID", bindingList, 999)
                    + "   AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID"
                    + "   AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID"
                    + "   AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID"
                    + " ORDER BY SUPP, SR, PR.PRODUCT_ID, SD.SIZEDEFINITION_ID ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, statusPOWaitingForApproval);
            for (Long id : IDlist) {
                stmt.setLong(idx++, id);
            }
            rs = stmt.executeQuery();
            long crtProduct = -1, prevProduct = -1, crtSize = -1, prevSize = -1;
            SrpgApparelCenter srpgApparelCenter = null;
            StockRoomSupplier stockRoomSupplier = null;
            String buyerCode = null;
            // When a stockroom supplier for the apparel center exists it is used for every entry,
            // and its buyer code is read once here.
            stockRoomSupplier = pdSupplier.getSupplierForApparelCenter(trans);
            if (stockRoomSupplier != null) {
                pdSupplier.loadInfo(trans, stockRoomSupplier.getSupplier());
                String sql = " SELECT SRS.BUYERCODE FROM STOCKROOMSUPPLIER SRS WHERE 0 = 0 ";
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("SRS.SUPPLIER_ID", 1, stockRoomSupplier.getSupplier().getID(), 9);
                sc.addCondition("SRS.STOCKROOM_ID", 1, stockRoomSupplier.getStockroom().getID(), 9);
                buyerCode = (String) selectOneColumnGeneric(trans.getConnection(), sql, sc);
            }
            // Rows are ordered by product and size; consecutive rows of the same product and size are merged into one entry
            while (rs.next()) {
                // Columns 17 and 18, product and size, decide grouping; rows are sorted by
                // supplier, stockroom, product and size, so consecutive rows of one pair merge.
                crtProduct = rs.getLong(17);
                crtSize = rs.getLong(18);
                if (crtProduct != prevProduct || crtSize != prevSize) {
                    srpgApparelCenter = new SrpgApparelCenter();
                    StockReservationPerGrade srg = new StockReservationPerGrade(-1);
                    // The stock definition is looked up in the work order's processing stockroom,
                    // column 13, for non-customer-owned stock; a missing one comes back with id
                    // -1.
                    StockDefinitionPerItem sdi = (StockDefinitionPerItem) getStockDefinitionPerItem(trans, rs.getLong(13), crtProduct, crtSize, false, -1);
                    // A found definition keeps its own minimum; otherwise column 3, a NULL
                    // constant, gives 0.
                    sdi.setMinQtyNew(sdi.getID() > -1 ? sdi.getMinQtyNew() : rs.getLong(3));
                    srpgApparelCenter.setStockDefinitionPerItem(sdi);
                    srpgApparelCenter.setQtyPhysicalOnStock(rs.getLong(4));
                    srpgApparelCenter.setQtyReserved(rs.getLong(5) + rs.getLong(6));
                    srg.setQtyUniqueOrdered(rs.getLong(7));
                    srg.setQtyNonUniqueOrdered(rs.getLong(8));
                    srg.setQtyUniqueOrderedDirectIssue(rs.getLong(9));
                    srg.setQtyNonUniqueOrderedDirectIssue(rs.getLong(10));
                    rs.getLong(11);
                    if (rs.wasNull()) {
                        srpgApparelCenter.setExistPurchaseOrderLine(false);
                    } else {
                        srpgApparelCenter.setExistPurchaseOrderLine(true);
                    }
                    long id = rs.getLong(12);
                    // Supplier choice: the apparel-center stockroom supplier if any; else the
                    // stock definition's default supplier when its id is positive; else the
                    // product supplier from column 12, loaded in full, or null when that column is
                    // NULL.
                    if (stockRoomSupplier != null) {
                        srpgApparelCenter.setSupplier(stockRoomSupplier.getSupplier());
                    } else {
                        if (rs.wasNull()) {
                            srpgApparelCenter.setSupplier(sdi.getDefaultSupplier() != null && sdi.getDefaultSupplier().getID() > 0 ? sdi.getDefaultSupplier() : null);
                        } else {

                            //The supplier for the apparel center is the stockroom supplier or if stockroom supplier does not exist, then the default supplier
                            srpgApparelCenter.setSupplier(sdi.getDefaultSupplier() != null && sdi.getDefaultSupplier().getID() > 0 ? sdi.getDefaultSupplier() : new Supplier(id));
                            pdSupplier.loadInfo(trans, srpgApparelCenter.getSupplier());
                        }
                    }
                    id = rs.getLong(13);
                    // Without a processing stockroom the stock definition's stockroom is used when
                    // its id is positive, otherwise none.
                    if (rs.wasNull()) {
                        srpgApparelCenter.setStockRoom(sdi.getStockRoom() != null && sdi.getStockRoom().getID() > 0 ? sdi.getStockRoom() : null);
                    } else {
                        srpgApparelCenter.setStockRoom(new StockRoom(id));
                    }

                    srpgApparelCenter.setStockReservationPerGrade(srg);

                    srpgApparelCenter.setWorkOrder(new WorkOrder(rs.getLong(14)));
                    Date nd = rs.getDate(15);
                    if (rs.wasNull() == false) {
                        srpgApparelCenter.getWorkOrder().setNeededDate(nd);
                    }
                    //workOrderLine
                    if (srpgApparelCenter.getWorkOrderLines() == null) {
                        srpgApparelCenter.setWorkOrderLines(new ArrayList<WorkOrderLine>());
                    }
                    WorkOrderLine wol = new WorkOrderLine(rs.getLong(16));
                    wol.setProduct(new Product(rs.getLong(17)));
                    wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    wol.setWorkOrder(new WorkOrder(rs.getLong(14)));
                    srpgApparelCenter.getWorkOrderLines().add(wol);

                    srpgApparelCenter.setProduct(new Product(rs.getLong(17)));
                    srpgApparelCenter.setSizeDefinition(new SizeDefinition(rs.getLong(18)));
                    srpgApparelCenter.setSumWolOrdered(rs.getLong(19));
                    srpgApparelCenter.getProduct().setCode(rs.getString(20));
                    srpgApparelCenter.getSizeDefinition().setCode(rs.getString(21));
                    srpgApparelCenter.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    // The shared buyer code wins; otherwise it is looked up per entry when
                    // supplier and stockroom are both known.
                    if (buyerCode != null) {
                        srpgApparelCenter.setBuyerCode(buyerCode);
                    } else if (srpgApparelCenter.getSupplier() != null && srpgApparelCenter.getStockRoom() != null) {
                        String sql = " SELECT SRS.BUYERCODE FROM STOCKROOMSUPPLIER SRS WHERE 0 = 0 ";
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("SRS.SUPPLIER_ID", 1, srpgApparelCenter.getSupplier().getID(), 9);
                        sc.addCondition("SRS.STOCKROOM_ID", 1, srpgApparelCenter.getStockRoom().getID(), 9);
                        String s = (String) selectOneColumnGeneric(trans.getConnection(), sql, sc);
                        srpgApparelCenter.setBuyerCode(s);
                    }
                    srpgApparelCenter.setQtyOrdererd(rs.getLong(23));
                    srpgApparelCenter.getWorkOrder().setDeliverFrom(rs.getLong(24));
                    srpgApparelCenter.getWorkOrder().setWorkOrderNumber(rs.getLong(25));
                    srpgApparelCenter.setWorkOrderNumbersForLog((srpgApparelCenter.getWorkOrderNumbersForLog() == null ? "" : ", ") + srpgApparelCenter.getWorkOrder().getWorkOrderNumber());
                    prevProduct = crtProduct;
                    prevSize = crtSize;
                    srgList.add(srpgApparelCenter);
                } else {
                    WorkOrderLine wol = new WorkOrderLine(rs.getLong(16));
                    wol.setProduct(new Product(rs.getLong(17)));
                    wol.getProduct().setRecordPassiveStock("Y".equals(rs.getString(22)));
                    wol.setWorkOrder(new WorkOrder(rs.getLong(14)));
                    srpgApparelCenter.getWorkOrderLines().add(wol);
                    // Merged rows add their work order's open requirement, column 23: two work
                    // orders with 4 and 3 open for the same product and size give 7.
                    srpgApparelCenter.setQtyOrdererd(srpgApparelCenter.getQtyOrdererd() + rs.getLong(23));
                    if (srpgApparelCenter.getWorkOrderNumbersForLog() != null && !srpgApparelCenter.getWorkOrderNumbersForLog().contains(String.valueOf(rs.getLong(25)))) {
                        srpgApparelCenter.setWorkOrderNumbersForLog(srpgApparelCenter.getWorkOrderNumbersForLog() + (srpgApparelCenter.getWorkOrderNumbersForLog() == null ? "" : ", ") + rs.getLong(25));
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            trans.stopCaching(cache);
            DbUtils.close(rs, stmt);
        }
        return srgList;
    }

    /**
     * Reads the grade id, new-garment flag, valuation method and code of a reservation's grade.
     * When no row exists the read fails, the handler is called, and the empty QualityGrade created
     * at the start is returned.
     */
    @Override
    public QualityGrade getSRGQuality(Transaction trans, long srgID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        QualityGrade qg = new QualityGrade();
        try {
            String sqlStatement = "SELECT Q.QUALITYGRADE_ID, Q.NEWGARMENT, Q.STOCKVALUATIONMETHOD, Q.CODE "
                    + "FROM STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE Q "
                    + "WHERE SRG.QUALITYGRADE_ID = Q.QUALITYGRADE_ID "
                    + "AND SRG.STOCKRESERVATIONPERGRADE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, srgID);
            rs = stmt.executeQuery();
            rs.next();
            qg = new QualityGrade(rs.getLong(1));
            qg.setNewGarment((rs.getString(2).equals("Y")));
            qg.setStockValuationMethod(rs.getInt(3));
            qg.setCode(rs.getString(4));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qg;
    }

    /**
     * Get the mixed StockReservationsPerGradePerLocation for this product and size. This includes the unfinished
     * length size when selected.
     *
     * @param stockRoomID StockRoomID
     * @param productID Product ID
     * @param sizeID Size ID
     * @param customerOwned Customer Owned
     * @param customerRelatedLaundryOwned whether customerRelatedLaundryOwned
     * @param customerID Customer ID
     * @param priorityGrade highest Quality Grade priority
     * @param unfinishedSizeID Unfinished Size ID
     * @param hasAlternativeSize whether alternative sizes and the standard size are included
     * @param workOrderLineID WorkOrderLineID-reserving references
     * @return ArrayList Mixed StockReservationPerGrade list with Quantities. - null on error
     * @throws ServerArchipelException Exception
     */
    @Override
    public ArrayList getMixedStockReservationsPerGradePerLocation(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned,
            boolean customerRelatedLaundryOwned, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID)
            throws ServerArchipelException {
        // Always works per picking location, with no setting check, and also returns location
        // type, grade and location type descriptions, new-garment and defect flags and the
        // standard-length flag. Unlike getMixedStockReservationsPerGrade it never reads
        // QTYNONUNIQUE from the reservation, and its last sort key puts the smaller location
        // quantity first. An unfound standard size stays -1.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        ArrayList result = new ArrayList();
        long standardSizeID = -1;
        try {

            if (hasAlternativeSize) {
                ProductSize psz = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeID);
                if (psz != null)
                    standardSizeID = psz.getID();
            }

            // ABSSIZE: 1 = requested size, 2 = alternative size, 3 = unfinished size
            String sqlStatement = "select SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QUALITYGRADE_ID, QG.CODE, "
                    + "SRG.QTYNONUNIQUERESERVED, SRG.SYSTEMUSER_ID, SRG.TIMESTAMP, " + "SD.CODE, SD.UNFINISHEDLENGTH, SDI.CUSTOMEROWNED, SDI.CUSTOMER_ID "
                    + (workOrderLineID > -1
                            ? ", (select sum(WOR.QUANTITY) from WORKORDERLINERESERVATION WOR "
                                    + "where WOR.WORKORDERLINE_ID = ? and WOR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID AND "
                                    + "WOR.STOCKTYPE = 1) "
                            : ", 0 ") + " , CASE WHEN SDI.SIZEDEFINITION_ID = ? THEN 1 "
                    + "            WHEN ( SDI.SIZEDEFINITION_ID IN  " + "                (SELECT SD1.SIZEDEFINITION_ID "
                    + "                FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD1 " + "                WHERE ASD.SIZEDEFINITION_ID = ? "
                    + "                AND ASD.ALTERNATIVESIZEDEFINITION_ID = SD1.SIZEDEFINITION_ID ) " + " " + " ) THEN 2 "
                    + (unfinishedSizeID > -1 ? "            WHEN SDI.SIZEDEFINITION_ID = ? THEN 3 " : "") + "            END ABSSIZE "
                    + " , SDI.CUSTOMEROWNED || to_char(SDI.CUSTOMER_ID) custOwnedAndNr  " + ", SQ.QTYNONUNIQUE, SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, "
                    + "SRL.LOCATIONCODE, SRL.AREACODE, SRL.LOCATIONTYPE_ID, " + PersistenceDelegate.getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID", "QUALITYGRADE")
                    + ", " + PersistenceDelegate.getCFsDescriptionSubSelect("SRL.LOCATIONTYPE_ID", "LOCATIONTYPE")
                    + ", QG.NEWGARMENT, QG.DEFECTITEM ";

            // Add the priority value from "StandardLocationPerProduct" + "StandardLocationPerSize" if there are any for this product.
            sqlStatement += ", (select SLPP.priority "
                    + "          from StandardLocationPerProduct SLPP" + "         where "
                    + "           SLPP.Product_ID = SDI.Product_ID" + "           and SLPP.StockroomLocation_ID = SQ.StockroomLocation_ID"
                    + "           and SLPP.CustomerOwned = SDI.CustomerOwned" + "           and (SLPP.Customer_ID is null or SLPP.Customer_ID = SDI.Customer_ID)"
                    + "           and SLPP.Active = 'Y'" + "           and ((SLPP.DefinePerSize = 'N') or exists" + "                (select 1"
                    + "                   from StandardLocationPerSize SLPS"
                    + "                  where SLPS.StandardLocationPerProduct_ID =                         SLPP.StandardLocationPerProduct_ID"
                    + "                    and SLPS.SizeDefinition_ID = SDI.SizeDefinition_ID)))" + " PRIORITY ";

            // Column 25 is the product size's standard-length flag when alternative sizes are
            // considered, otherwise the constant 'N'. Earlier columns: 1 to 10 reservation, grade,
            // reserved, user, timestamp, size and customer data; 11 work order line reservation or
            // 0; 12 ABSSIZE; 13 custOwnedAndNr; 14 location quantity; 15 to 19 location id, codes
            // and type; 20 and 21 descriptions; 22 and 23 flags; 24 PRIORITY.
            sqlStatement += (hasAlternativeSize
                    ? ", (select ps.standardlength from productsize ps where ps.product_id=sdi.product_id and ps.sizedefinition_id=SDI.sizedefinition_id ) "
                    : ", 'N' ");

            // All location tables are always joined, so reservations without stock at a picking
            // location are not returned.
            sqlStatement += "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG, SIZEDEFINITION SD "
                    + ", STOCKROOMLOCATION SRL, LOCATIONTYPE LT " + ", STOCKQUANTITY SQ ";
            sqlStatement += "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and " + "SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and "
                    + "SDI.STOCKROOM_ID = ? and " + "SDI.PRODUCT_ID = ? and "
                    + "( SDI.SIZEDEFINITION_ID in ("
                    + "? " + (unfinishedSizeID > -1 ? " , ? " : "") // when we consider an unfinished size, we add it as second possibility
                    + ") "
                    + (hasAlternativeSize
                            ? " OR  "
                            + " ( SDI.SIZEDEFINITION_ID IN ( "
                            + " ( SELECT SD1.SIZEDEFINITION_ID "
                            + " FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD1"
                            + " WHERE ASD.SIZEDEFINITION_ID = ? "
                            + " AND ASD.ALTERNATIVESIZEDEFINITION_ID = SD1.SIZEDEFINITION_ID "
                            + "  ))"
                            + " OR SDI.SIZEDEFINITION_ID = ?) "
                            : "")
                    + ")"
                    + " and " + "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and " + "QG.PRIORITY <= ? and (nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            // Same customer rules as getMixedStockReservationsPerGrade: both flags accept any row
            // of the customer, exactly one flag also requires the matching ownership value.
            if (customerOwned && customerRelatedLaundryOwned)
                sqlStatement += " OR SDI.CUSTOMER_ID = ? ";
            else if ((customerOwned && !customerRelatedLaundryOwned) || (!customerOwned && customerRelatedLaundryOwned)) {
                sqlStatement += " OR (SDI.CUSTOMER_ID = ? and SDI.CUSTOMEROWNED = ?) ";
            }
            sqlStatement += ") ";
            sqlStatement += "AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID AND LT.PICKINGLOCATION = 'Y' ";
            sqlStatement += "AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID ";
            // Ordering matches the other mixed query except the final key, the location quantity
            // ascending.
            sqlStatement += "ORDER BY custOwnedAndNr desc, absSize, " + "PRIORITY asc, QG.PRIORITY desc, SQ.QTYNONUNIQUE ";

            stmt = con.prepareStatement(sqlStatement);

            // Bind order: work order line, size twice and optional unfinished size for the select
            // list, two language ids for the descriptions, then stockroom, product, size, optional
            // unfinished size, optional size and standard size, priority limit and customer
            // values. Example without work order line, unfinished size 77, alternatives and both
            // customer flags: 1 and 2 size, 3 77, 4 and 5 language, 6 stockroom, 7 product, 8
            // size, 9 77, 10 size, 11 standard, 12 priority, 13 customer.
            int index2 = 1;
            if (workOrderLineID > -1) {
                stmt.setLong(index2++, workOrderLineID);
            }

            stmt.setLong(index2++, sizeID);
            stmt.setLong(index2++, sizeID);
            if (unfinishedSizeID > -1)
                stmt.setLong(index2++, unfinishedSizeID);
            stmt.setLong(index2++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index2++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index2++, stockRoomID);
            stmt.setLong(index2++, productID);
            stmt.setLong(index2++, sizeID);
            if (unfinishedSizeID > -1)
                stmt.setLong(index2++, unfinishedSizeID);
            if (hasAlternativeSize) {
                stmt.setLong(index2++, sizeID);
                stmt.setLong(index2++, standardSizeID);
            }

            stmt.setInt(index2++, priorityGrade);

            if (customerOwned || customerRelatedLaundryOwned)
                stmt.setLong(index2++, customerID);

            if (customerOwned && !customerRelatedLaundryOwned) {
                stmt.setString(index2++, "Y");
            } else if (!customerOwned && customerRelatedLaundryOwned) {
                stmt.setString(index2++, "N");
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(index++));
                srg.setQualityGrade(new QualityGrade(rs.getLong(index++)));
                srg.getQualityGrade().setCode(rs.getString(index++));
                srg.setQtyNonUniqueReserved(rs.getLong(index++));
                srg.setSystemUserID(rs.getLong(index++));
                srg.setTimestamp(rs.getTimestamp(index++));
                srg.setStockDefinitionPerItem(new StockDefinitionPerItem());
                srg.getStockDefinitionPerItem().setSizeDefinition(new SizeDefinition());
                srg.getStockDefinitionPerItem().getSizeDefinition().setCode(rs.getString(index++));
                srg.getStockDefinitionPerItem().getSizeDefinition().setUnfinishedLength(rs.getString(index++).equals("Y"));
                srg.getStockDefinitionPerItem().setCustomerOwned(rs.getString(index++).equals("Y"));
                long idCustomer = rs.getLong(index++);
                if (rs.wasNull())
                    srg.getStockDefinitionPerItem().setCustomer(null);
                else
                    srg.getStockDefinitionPerItem().setCustomer(new Customer(idCustomer));
                if (workOrderLineID > -1)
                    srg.getStockDefinitionPerItem().setSystemUserID(rs.getLong(index++)); // we put the quantities of product on workorder the
                // StockDefinitionPerItem_systemuser_id
                else {
                    srg.getStockDefinitionPerItem().setSystemUserID(0);
                    index++;
                }
                // ABSSIZE 2 marks an alternative size, and custOwnedAndNr is skipped.
                srg.setAlternativeSize(rs.getInt(index++) == 2);
                index++;
                StockRoomLocation firstLocation = null;
                srg.setQtyNonUnique(rs.getLong(index++));
                firstLocation = new StockRoomLocation(rs.getLong(index++));
                firstLocation.setRowCode(rs.getString(index++));
                firstLocation.setLocationCode(rs.getString(index++));
                firstLocation.setAreaCode(rs.getString(index++));
                // The location type gets its id here and its description in the session language
                // further on.
                firstLocation.setLocationType(new LocationType(rs.getLong(index++)));
                srg.setFirstLocation(firstLocation);
                DescriptionObject dobj1 = new DescriptionObject();
                dobj1.setDescription(rs.getString(index++));
                dobj1.setLanguage(getSession().getCurrentLanguage());
                srg.getQualityGrade().addDescription(dobj1);
                DescriptionObject dobj2 = new DescriptionObject();
                dobj2.setDescription(rs.getString(index++));
                dobj2.setLanguage(getSession().getCurrentLanguage());
                firstLocation.getLocationType().addDescription(dobj2);
                srg.getQualityGrade().setNewGarment("Y".equals(rs.getString(index++)));
                srg.getQualityGrade().setDefectItem("Y".equals(rs.getString(index++)));
                // A NULL standard location priority is stored as 1000.
                int priority = rs.getInt(index++);
                if (rs.wasNull()) {
                    priority = 1000;
                }
                srg.setPriority(priority);
                // Standard length is true only for 'Y', so the constant 'N' and a missing product
                // size both give false.
                srg.setStandardLength("Y".equals(rs.getString(index++)));
                result.add(srg);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A handled failure returns null rather than a partial list.
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (rs2 != null)
                    rs2.close();
                if (stmt2 != null)
                    stmt2.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    /**
     * Get the SizeDefinition for an StockReservationPerGrade
     *
     * @param trans Transaction
     * @param srgID Stock Reservation per Grade
     * @return SizeDefinition
     * @throws ServerArchipelException Exception
     */
    @Override
    public SizeDefinition getSRGSize(Transaction trans, long srgID) throws ServerArchipelException {
        // Reads the size of a reservation's stock definition with its unfinished-length flag; no
        // row leads to a handled failure and a null result.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SizeDefinition sz = null;
        try {
            String sqlStatement = "SELECT SDI.SIZEDEFINITION_ID, SZ.UNFINISHEDLENGTH FROM STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, "
                    + "SIZEDEFINITION SZ WHERE SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID AND SDI.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID "
                    + "AND SRG.STOCKRESERVATIONPERGRADE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, srgID);

            rs = stmt.executeQuery();
            rs.next();
            sz = new SizeDefinition(rs.getLong(1));
            sz.setUnfinishedLength(rs.getString(2).equals("Y"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sz;
    }

    /**
     *
     * @param trans             Transaction
     * @param stockRoomID       stockroomID
     * @param productID         productID
     * @param sizeID            sizeID
     * @param customerOwned     customerOwned
     * @param customerID        customerID
     * @return                  StockDefinitionPerItem, when none found return empty StockDefinitionPerItem
     * @throws ServerArchipelException exception
     */
    public PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID)
            throws ServerArchipelException {
        // Finds a stock definition by stockroom, product, size, ownership and customer (a positive
        // customerID, otherwise no customer) together with its default supplier, whose details are
        // then loaded through the supplier delegate. The inner join with SUPPLIER means a
        // definition without a matching default supplier is not found. When nothing is found, or
        // after a handled failure, a StockDefinitionPerItem with id -1 is returned instead of
        // null.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " SELECT sdi.stockdefinitionperitem_id,\n" +
                    "       sdi.stockroom_id,\n" +
                    "       sdi.product_id,\n" +
                    "       sdi.sizedefinition_id,\n" +
                    "       sdi.customer_id,\n" +
                    "       sdi.customerowned,\n" +
                    "       sdi.minqtynew,\n" +
                    "       sdi.minqtyused,\n" +
                    "       sdi.maxqtynew,\n" +
                    "       sdi.maxqtyused,\n" +
                    "       sdi.systemuser_id,\n" +
                    "       sdi.timestamp,\n" +
                    "       sdi.defaultsupplier_id,\n" +
                    "       SUP.SUPPLIERTYPE " +
                    "FROM STOCKDEFINITIONPERITEM SDI, SUPPLIER SUP " +
                    " WHERE SDI.STOCKROOM_ID = ? AND " +
                    " SDI.PRODUCT_ID = ? AND " +
                    " SDI.SIZEDEFINITION_ID = ? " +
                    " AND SDI.CUSTOMEROWNED = ? " +
                    " AND SDI.DEFAULTSUPPLIER_ID = SUP.SUPPLIER_ID";
            if (customerID > 0)
                sqlStatement = sqlStatement + " AND SDI.CUSTOMER_ID = ? ";
            else
                sqlStatement = sqlStatement + " AND NVL(SDI.CUSTOMER_ID, 0) = 0 ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setString(4, (customerOwned ? "Y" : "N"));
            if (customerID > 0)
                stmt.setLong(5, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                long idValue;
                int index = 1;
                StockDefinitionPerItem stockdefinitionperitem = new StockDefinitionPerItem(rs.getLong(index++));
                idValue = rs.getLong(index++);
                // Each optional reference stays null when its column is NULL.
                if (rs.wasNull())
                    stockdefinitionperitem.setStockRoom(null);
                else
                    stockdefinitionperitem.setStockRoom(new StockRoom(idValue));
                idValue = rs.getLong(index++);
                if (rs.wasNull())
                    stockdefinitionperitem.setProduct(null);
                else
                    stockdefinitionperitem.setProduct(new Product(idValue));
                idValue = rs.getLong(index++);
                if (rs.wasNull())
                    stockdefinitionperitem.setSizeDefinition(null);
                else
                    stockdefinitionperitem.setSizeDefinition(new SizeDefinition(idValue));
                idValue = rs.getLong(index++);
                if (rs.wasNull())
                    stockdefinitionperitem.setCustomer(null);
                else
                    stockdefinitionperitem.setCustomer(new Customer(idValue));
                stockdefinitionperitem.setCustomerOwned("Y".equals(rs.getString(index++)));

                stockdefinitionperitem.setMinQtyNew(rs.getLong(index++));
                stockdefinitionperitem.setMinQtyUsed(rs.getLong(index++));
                stockdefinitionperitem.setMaxQtyNew(rs.getLong(index++));
                stockdefinitionperitem.setMaxQtyUsed(rs.getLong(index++));
                stockdefinitionperitem.setSystemUserID(rs.getLong(index++));
                stockdefinitionperitem.setTimestamp(rs.getTimestamp(index++));

                stockdefinitionperitem.setDefaultSupplier(new Supplier(rs.getLong(index++)));
                stockdefinitionperitem.getDefaultSupplier().setSupplierType(rs.getInt(index++));
                pdSupplier.loadInfo(trans, stockdefinitionperitem.getDefaultSupplier());

                return stockdefinitionperitem;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        //return empty
        return new StockDefinitionPerItem(-1);
    }

    /**
     * Lists the stock definitions of a stockroom whose stock position for new garments, or with
     * genPurchaseReqForGrades 1 also used ones, is below the minimum, for external or internal
     * purchasing, and makes sure a reservation of the first new and used grade exists for each. Of
     * sc only filterProductID is read, and it is not removed. Returns Long ids, partial after a
     * handled failure.
     */
    @Override
    public ArrayList getSDIListForPurchasingExternal(Transaction trans,
                                                     int supplierType,
                                                     long stockRoomID,
                                                     int genPurchaseReqForGrades,
                                                     int purchaseType,    //purchase type: 0 = external purchase, 1 = internal purchase
                                                     boolean slowMovers,
                                                     SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList sdiList = new ArrayList();
        long productID = -1;
        SelectionCriteria.ConditionObject co = sc.getConditionForField("filterProductID");
        if (co != null) {
            productID = ((Long) co.value).longValue();
        }

        try {
            // Get id first item qualiy grade
            long firstQgIDNew =
                    pdQualityGrade.getQualityGradeForHighPriority(trans, true, false, false).getID();
            long firstQgIDUsed = pdQualityGrade.getQualityGradeForHighPriority(trans, false, false, false).getID();


            // Each listed stock definition appears once: its two CASE columns give the lowest
            // grade id among its new-grade or used-grade reservations when MINQTYNEW or MINQTYUSED
            // is positive, and NULL otherwise or when no such reservation exists. They depend only
            // on the stock definition, so DISTINCT merges its new and used rows.
            String sqlStatement =
                    " SELECT DISTINCT SDI_ID," + //1
                    "                 case" +
                    "                   when MINQTYNEW > 0 Then" +
                    "                    (select min(minsrgnew.qualitygrade_id)" +
                    "                       from STOCKRESERVATIONPERGRADE minsrgnew," +
                    "                            qualitygrade             minqgnew" +
                    "                      where minsrgnew.stockdefinitionperitem_id = SDI_ID" +
                    "                        and minqgnew.newgarment = 'Y'" +
                    "                        and minsrgnew.qualitygrade_id =" +
                    "                            minqgnew.qualitygrade_id)" +
                    "                   else" +
                    "                    null" +
                    "                 end if,  " +
                    "\t\t\t\t\t\t\t case" +
                    "                   when MINQTYUSED > 0 Then" +
                    "                                       (select min(minsrgnew.qualitygrade_id)" +
                    "                       from STOCKRESERVATIONPERGRADE minsrgnew," +
                    "                            qualitygrade             minqgnew" +
                    "                      where minsrgnew.stockdefinitionperitem_id = SDI_ID" +
                    "                        and minqgnew.newgarment = 'N'" +
                    "                        and minsrgnew.qualitygrade_id =" +
                    "                            minqgnew.qualitygrade_id)" +
                    "                   else" +
                    "                    null" +
                    "                 end if  ";
            sqlStatement += " FROM (";
            // The inner query groups each stock definition's reservations by new-garment flag and
            // sums their reserved, stock and ordered columns; the stock quantity sums count only
            // locations flagged for purchase requisition calculation and grades with the same
            // flag, and the purchase order sum counts non-customer orders of the stockroom with
            // status code '05' and a priority below the bound value.
            sqlStatement +=
                    "                    SELECT           P.CODE                         PCODE," +
                    "           SD.CODE                        SDCODE," +
                    "           SDPI.STOCKDEFINITIONPERITEM_ID SDI_ID," +
                    "           SDPI.STOCKROOM_ID," +
                    "           SDPI.DEFAULTSUPPLIER_ID," +
                    "           SDPI.MINQTYNEW , SDPI.MINQTYUSED,"
                    + "           SDPI.CUSTOMER_ID," +
                    "           SDPI.PRODUCT_ID," +
                    "           SDPI.SIZEDEFINITION_ID," +
                    "           QG.NEWGARMENT," +
                    "                      MIN(QG.QUALITYGRADE_ID)," +
                    "                      SUM(SRPG.QTYUNIQUERESERVED) SRG_QTYUNIQUERESERVED," +
                    "           SUM(SRPG.QTYNONUNIQUERESERVED) SRG_QTYNONUNIQUERESERVED," +
                    "           SUM(SRPG.QTYUNIQUEWIITHMODIFRESERVED) SRG_QTYUNIQUEMODIFRESERVED," +
                    "           SUM(SRPG.QTYNONUNIQUE) SRG_QTYNONUNIQUE," +
                    "           SUM(SRPG.QTYUNIQUEORDERED) SRG_QTYUNIQUEORDERED," +
                    "           SUM(SRPG.QTYNONUNIQUEORDERED) SRG_QTYNONUNIQUEORDERED," +
                    "           SUM(SRPG.QTYUNIQUEORDEREDDIRECTISSUE) SRG_QTYUNIQUEORDDIRECTISSUE," +
                    "           SUM(SRPG.QTYNONUNIQUEORDEREDDIRECTISSUE) SRG_QTYNUORDERDIRECTISSUE," +
                    "                   NVL( (SELECT SUM(A.QTYUNIQUE) " +
                    "             FROM STOCKQUANTITY            A, " +
                    "                  STOCKRESERVATIONPERGRADE B, " +
                    "                  QUALITYGRADE             QGSQ, " +
                    "                  STOCKROOMLOCATION        SRL, " +
                    "                  LOCATIONTYPE             L " +
                    "            WHERE A.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID " +
                    "              AND SRL.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID " +
                    "              AND L.USEFORPURCHREQCALCULATION = 1 " +
                    "              AND A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID " +
                    "              AND B.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +

                    "              AND QGSQ.QUALITYGRADE_ID = B.QUALITYGRADE_ID " +
                    "              AND QGSQ.NEWGARMENT = QG.NEWGARMENT), 0) SUM_SQ_UNIQUE," +
                    "                   NVL( (SELECT SUM(A.QTYNONUNIQUE) " +
                    "             FROM STOCKQUANTITY            A, " +
                    "                  STOCKRESERVATIONPERGRADE B, " +
                    "                  QUALITYGRADE             QGSQ, " +
                    "                  STOCKROOMLOCATION        SRL, " +
                    "                  LOCATIONTYPE             L " +
                    "            WHERE A.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID " +
                    "              AND SRL.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID " +
                    "              AND L.USEFORPURCHREQCALCULATION = 1 " +
                    "              AND A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID " +
                    "              AND B.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
                    "              AND QGSQ.QUALITYGRADE_ID = B.QUALITYGRADE_ID " +
                    "              AND QGSQ.NEWGARMENT = QG.NEWGARMENT), 0) SUM_SQ_NONUNIQUE," +

                    "           NVL((SELECT SUM(A.QUANTITYORDERED - A.QUANTITYORDEREDDIRECTISSUE)" +
                    "                 FROM PURCHASEORDERLINE A, PURCHASEORDERHEADER, STATUS S, STOCKDEFINITIONPERITEM   AA" +
                    "                WHERE A.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID  " +
                    "\t\t\t\t\t\t\tAND AA.STOCKDEFINITIONPERITEM_ID=SDPI.STOCKDEFINITIONPERITEM_ID  " +
                    "\t\t\t\t\t\t\tAND A.PRODUCT_LINK_ID = AA.PRODUCT_ID" +
                    "                AND A.SIZEDEFINITION_LINK_ID = AA.SIZEDEFINITION_ID" +
                    "                AND PURCHASEORDERHEADER.STOCKROOM_ID = AA.STOCKROOM_ID" +
                    "                  AND PURCHASEORDERHEADER.STATUS_ID = S.STATUS_ID" +
                    "                  AND S.STATUSTYPE = 'PO'" +
                    "                  AND S.CODE = '05'" +
                    "                  AND PURCHASEORDERHEADER.PRIORITY < ? " +
                    "                  AND PURCHASEORDERHEADER.CUSTOMER_LINK_ID IS NULL)," +
                    "               0) SUM_POL_ORDERED" +
                    "                    FROM STOCKDEFINITIONPERITEM   SDPI," +
                    "                 STOCKRESERVATIONPERGRADE SRPG," +
                    "                 QUALITYGRADE             QG," +
                    "                 SUPPLIER                 SDPIS," +
                    "                 PRODUCT                  P," +
                    "                 SIZEDEFINITION           SD " +
                   (purchaseType == 0 ? ", STOCKROOMSUPPLIER SRSU":"")    +
                    "         WHERE SDPI.STOCKDEFINITIONPERITEM_ID = " +
                    "               SRPG.STOCKDEFINITIONPERITEM_ID " +
                    "           AND SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " +
                    //DEFAULT SUPPLIER
                    "           AND SDPI.DEFAULTSUPPLIER_ID = SDPIS.SUPPLIER_ID " +
                    ((supplierType > -1 || purchaseType == 0)? "           AND SDPIS.SUPPLIERTYPE = ?  " : " ") +

                    "           AND P.PRODUCT_ID = SDPI.PRODUCT_ID " +
                    "           AND SD.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID " +
                    "           AND SDPI.STOCKROOM_ID = ? " +
                (purchaseType == 0 ? " AND SRSU.STOCKROOM_ID = SDPI.STOCKROOM_ID AND SRSU.SUPPLIER_ID = SDPI.DEFAULTSUPPLIER_ID " +
                        "           AND exists (select 1 from SUPPLIERPRODUCT SUPP, PRODUCTSIZEPERSUPPRODUCT PSPSUP where SUPP.SUPPLIER_ID = SDPI.DEFAULTSUPPLIER_ID " +
                        "           AND PSPSUP.SUPPLIERPRODUCT_ID = SUPP.SUPPLIERPRODUCT_ID AND PSPSUP.PRODUCT_ID = SDPI.PRODUCT_ID AND PSPSUP.SIZEDEFINITION_ID = SDPI.SIZEDEFINITION_ID)" :"") +
                    (purchaseType == 1 ? " AND EXISTS (select 1 from stockdefinitionperitem sdi, stockroom sr, supplier su, stockroomsupplier srsu " +
                            " where srsu.stockroom_id = SDPI.STOCKROOM_ID " +
                            " and srsu.supplier_id = su.supplier_id " +
                            " and su.suppliertype = 1 " +
                            " and su.supplyingstockroom_id = sr.stockroom_id " +
                            " and sr.internalsupplier = 'Y' " +
                            " and sdi.stockroom_id = sr.stockroom_id " +
                            " and sdi.product_id = SDPI.PRODUCT_ID " +
                            " and sdi.sizedefinition_id = SDPI.SIZEDEFINITION_ID " +
                            " and sdi.customerowned = SDPI.customerowned " +
                            " and nvl(sdi.customer_id, 0) = nvl(SDPI.customer_id, 0) " +
                            (slowMovers ? " and sdi.productconsumptionranking = 1 " :"") +
                            " and sdi.stockroom_id != SDPI.STOCKROOM_ID)" :"")+
                    (productID > 0 ? "   and p.product_id=? " : " ") +
                    "GROUP BY SDPI.STOCKDEFINITIONPERITEM_ID, " +
                    "                   SDPI.STOCKROOM_ID, " +
                    "                   SDPI.DEFAULTSUPPLIER_ID, " +
                    "                   SDPI.CUSTOMER_ID, " +
                    "                    " +
                    "                   SDPI.PRODUCT_ID, " +
                    "                   SDPI.SIZEDEFINITION_ID, " +
                    "                   P.CODE, " +
                    "                   SD.CODE,  " +
                    "                   SDPI.MINQTYNEW, SDPI.MINQTYUSED, " +
                    "                   QG.NEWGARMENT " +
                    "         ORDER BY SDPI.STOCKROOM_ID, " +
                    "                   SDPI.DEFAULTSUPPLIER_ID, " +
                    "                   SDPI.PRODUCT_ID, " +
                    "                   SDPI.SIZEDEFINITION_ID) " +
                    " " +
                    " WHERE 0 = 0  " +
                    "   AND (SUM_SQ_UNIQUE + SUM_SQ_NONUNIQUE) /* =PHYSICAL */ " +
                    "       - (SRG_QTYUNIQUERESERVED + SRG_QTYNONUNIQUERESERVED) /* = RESERVED */ " +
                    "       + (SRG_QTYUNIQUEORDERED + SRG_QTYNONUNIQUEORDERED - " +
                    "       SRG_QTYUNIQUEORDDIRECTISSUE - SRG_QTYNUORDERDIRECTISSUE + " +
                    "       SUM_POL_ORDERED /* = ORDERED */ " +
                    "       ) <  " +
                    (genPurchaseReqForGrades == 1 ? " decode (NEWGARMENT, 'Y', Minqtynew, 'N', Minqtyused) " : "Minqtynew");


            // purchaseType 0 requires the default supplier to be a supplier of the stockroom that
            // lists this product and size; purchaseType 1 requires an internal supplying stockroom
            // holding the same item definition, only slow movers when slowMovers is set. The outer
            // filter keeps definitions whose physical − reserved + ordered is below the minimum:
            // stock 3 + 2, reserved 4, ordered 2 and purchase orders 1 give 4, below a minimum of
            // 6.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;


            // Parameters: the purchase order priority bound 3, then the supplier type when given,
            // the stockroom and the optional product.
            stmt.setLong(idx++, 3);
            if (supplierType > -1) {
                stmt.setInt(idx++, supplierType);
            }
            stmt.setLong(idx++, stockRoomID);
            if (productID > 0) {
                stmt.setLong(idx++, productID);
            }

            rs = stmt.executeQuery();
            // Each row adds the id and, where a grade column is NULL, has the stock room service
            // create or fetch the reservation for the first new or used grade.
            while (rs.next()) {
                long sdiID = rs.getLong(1);
                sdiList.add(rs.getLong(1));
                // a null grade column means a reservation for the first new / used grade has to be ensured
                rs.getLong(2);
                if(rs.wasNull()){
                    stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, firstQgIDNew, true);
                }
                rs.getLong(3);
                if(rs.wasNull()){
                    stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, firstQgIDUsed, true);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sdiList;
    }

	 
	/**
	 * Internal-purchasing variant that works per reservation row instead of grouping: for each
	 * grade it compares the physical and reserved quantities of that grade and all grades of equal
	 * or lower priority number, plus open orders, open purchase order lines and purchase requests,
	 * with the minimum. Purchase order statuses are looked up by code for the session locale.
	 * Missing first-grade reservations are created as in the external variant; Long ids are
	 * returned, partial after a handled failure.
	 */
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
			
			long firstQgIDNew = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false, false).getID();
			long firstQgIDUsed = pdQualityGrade.getQualityGradeForHighPriority(trans, false, false, false).getID();
			
			// The physical sum uses stock quantity rows for both kinds with per-location storage,
			// otherwise the reservation's non-unique quantity with the unique stock quantity; the
			// outer filter treats NULL physical, reserved and ordered values as 0.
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
			
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			
			// 3 = PRIORITY_DIRECT_ORDERS
			stmt.setLong(idx++, statusPO_WaitingForApproval);
			stmt.setLong(idx++, 3L);
			
			stmt.setLong(idx++, statusPOCompleted);
			stmt.setLong(idx++, statusPOCancelled);
			stmt.setLong(idx++, 3L);	
			stmt.setLong(idx++, 3L);
			// The supplier type is bound only when given, matching its optional clause; the
			// stockroom and optional product follow.
			if (supplierType > -1)
				stmt.setInt(idx++, supplierType);
				
			stmt.setLong(idx++, stockRoomID);
 			if (productID > 0)
				stmt.setLong(idx++, productID);
				
			rs = stmt.executeQuery();
			while (rs.next()) {
				sdiID = rs.getLong(1);
				
				sdiList.add(Long.valueOf(sdiID));

				// A NULL grade column triggers creation of the missing first-grade reservation, as
				// in the external variant.
				rs.getLong(2);
				if (rs.wasNull())
					stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, firstQgIDNew, true);
				
				rs.getLong(3);
				if (rs.wasNull())
					stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, firstQgIDUsed, true);
			}
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			
		}		
		
		return sdiList;
	}

	
	/**
	 * Loads the ids around a reservation for the picking assistant: stock definition, stockroom
	 * and its managing business unit, product, size, grade, customer and ownership. A NULL
	 * customer id still yields a Customer object, with id 0. Returns null when the reservation
	 * does not exist or after a handled failure.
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
				srg.getStockDefinitionPerItem().setCustomer(new Customer(rs.getLong(index++)));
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
		// The latest record's status is read with NULL turned into -1; a positive
		// relatedCustomerID adds a customer clause to the text, otherwise no customer clause is
		// added. Stockroom, product, size, grade and optional ownership are criteria conditions,
		// and the value is converted with -1 as the default, so no record gives false.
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
		
		if (isRelatedCustomer != null)
			sc.addCondition("sdi.customerowned", 1,
					isRelatedCustomer, 9);
	
		oosID = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);

		return oosID > 0;
		
	}

 //checkOutOfService


	/*
	 *  If the item is out of service the method returns the appropriate OOS restriction for the specified OOSAction at the specified store
	 */
	@Override
	public OOSRestriction getRestrictionForOOSAction(Transaction trans, long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID, long actionID)
			throws ServerArchipelException {
		
		// Returns null without further queries when the item is not out of service. Otherwise the
		// stockroom's configured restriction for the action is read; the left outer join lets an
		// action without restriction return an OOSRestriction with id 0 and no description, and a
		// missing action row gives null.
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isOutOfService = false;
		
		isOutOfService = checkOutOfService(trans, stockRoomID, productID, sizeID, qualityGradeID, isRelatedCustomer, relatedCustomerID);

		
		if (!isOutOfService) {
			return null;
		}

		try {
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
	}
 // getRestrictionForOOSAction



    /**
     * {@inheritDoc}
     */
    @Override
    public long getQtyReserved(final Transaction trans,
            final StockReservationPerGrade srpg,
            final int supplierType,
            final boolean fixedGradeReservation,
            final int genPurchaseReqForGrades)
            throws ServerArchipelException
    {
        // Starts from the reservation's own unique plus non-unique reserved quantity. Only for
        // supplier type 1 with fixed grade reservation and genPurchaseReqForGrades 1 are the
        // reservations of grades with a lower priority number for the same stockroom, product and
        // size added: 2 + 3 own and 4 from those grades give 9. The reservation must carry its
        // stock definition with stockroom, product and size, and a grade with its priority. A
        // handled failure returns 0.
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long qtyReserved = srpg.getQtyUniqueReserved() +
                           srpg.getQtyNonUniqueReserved();

        try
        {
            if(supplierType == 1 &&
               fixedGradeReservation &&
               genPurchaseReqForGrades == 1)
            {
                final String sqlStatement =
                        "select sum(SRG.QtyUniqueReserved + SRG.QtyNonUniqueReserved) " +
                        "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG " +
                        "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID " +
                        "and SDI.STOCKROOM_ID = ? " +
                        "and SDI.PRODUCT_ID = ? " +
                        "and SDI.SIZEDEFINITION_ID = ? " +
                        "and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " +
                        "and QG.PRIORITY < ? ";

                stmt = con.prepareStatement(sqlStatement);

                int index = 1;
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getStockRoom().getID());
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getProduct().getID());
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getSizeDefinition().getID());
                stmt.setInt(index++, srpg.getQualityGrade().getPriority());

                rs = stmt.executeQuery();

                if(rs.next())
                {
                    qtyReserved += rs.getLong(1);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return(0);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return(qtyReserved);
    }

    /**
     * Own stock is the unique stock sum plus the non-unique stock sum with per-location storage,
     * otherwise the unique sum plus the reservation's QTYNONUNIQUE; the sums are those
     * getCollection sets when it skips the full quantity load. Under the same three conditions as
     * getQtyReserved the stock of grades with a lower priority number is added: own 3 + 4 and 5
     * more give 12. A handled failure returns 0.
     */
    @Override
    public long getPhysicalOnStock(final Transaction trans,
            final StockReservationPerGrade srpg,
            final int supplierType,
            final boolean fixedGradeReservation,
            final int genPurchaseReqForGrades)
            throws ServerArchipelException
    {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long physicalOnStock = 0;
        boolean nonUniquePerLocation = isStoreNonUniquePerLocation();

        if (nonUniquePerLocation)
        {
            physicalOnStock = srpg.getSumQtyUnique() + srpg.getSumQtyNonUnique();
        }
        else
        {
            physicalOnStock = srpg.getSumQtyUnique() + srpg.getQtyNonUnique();
        }
        
        try
        {
            if(supplierType == 1 &&
               fixedGradeReservation &&
               genPurchaseReqForGrades == 1)
            {
                final String sqlStatement =          
                        "select " +
                        (nonUniquePerLocation?" SUM(SQ.QTYNONUNIQUE + SQ.QTYUNIQUE) ":" sum(SRG.QTYNONUNIQUE + SQ.QTYUNIQUE) ") +
                        "from STOCKRESERVATIONPERGRADE SRG, " +
                        "STOCKDEFINITIONPERITEM SDI, " +
                        "QUALITYGRADE QG, " +
                        "STOCKQUANTITY SQ " +
                        "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and " +
                        "SDI.STOCKROOM_ID = ? and " +
                        "SDI.PRODUCT_ID = ? and " +
                        "SDI.SIZEDEFINITION_ID = ? and " +
                        "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and " +
                        "QG.PRIORITY < ? " +
                        " AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID ";

                stmt = con.prepareStatement(sqlStatement);

                int index = 1;
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getStockRoom().getID());
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getProduct().getID());
                stmt.setLong(index++, srpg.getStockDefinitionPerItem().getSizeDefinition().getID());
                stmt.setInt(index++, srpg.getQualityGrade().getPriority());

                rs = stmt.executeQuery();

                if(rs.next())
                {
                    physicalOnStock += rs.getLong(1);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return(0);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return(physicalOnStock);
    }

    /**
     * Open purchase order quantity for an item and grade: per line, ordered minus direct issue,
     * received, received by direct issue and cancelled, floored at 0, summed over lines requesting
     * a grade with a lower priority number, in the five given statuses, for the stockroom and
     * order priority below 3. Example: 10 − 2 − 3 − 0 − 1 gives 4, and a line computing −2 counts
     * 0. Errors are thrown as SQLException instead of being handled; an empty sum gives 0.
     */
    @Override
    public long getQuantityOrdered(final Transaction trans,
            final StockDefinitionPerItem sdpi,
            final StockReservationPerGrade srpg,
            final long statusPO_WaitingForApproval,
            final long statusPO_New,
            final long statusPO_Send,
            final long statusPO_Confirmed,
            final long statusPO_Received) throws SQLException
    {
        String sqlStatement = "SELECT SUM(greatest(NVL(POL.QuantityOrdered - POL.QuantityOrderedDirectIssue" +
                              " - POL.QuantityReceived - POL.QuantityReceivedDirectIssue - POL.QuantityCancelled, 0), 0)) " +
                              "  FROM PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH, QUALITYGRADE QG " +
                              " WHERE POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID " +
                              "  AND POL.PRODUCT_LINK_ID = ? " +
                              "  AND POL.SIZEDEFINITION_LINK_ID = ? " +
                              "  AND POL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
                              "  AND QG.PRIORITY < ? " +
                              "  AND POH.STATUS_ID in (?, ?, ?, ?, ?) " +
                              "  AND POH.STOCKROOM_ID = ? " +
                              "  AND POH.PRIORITY < ? ";

        // Customer-owned items with a customer count that customer's orders; all others count only
        // orders without a customer.
        if(sdpi.isCustomerOwned() && sdpi.getCustomer() != null)
        {
            sqlStatement += " AND POH.CUSTOMER_LINK_ID = ?";
        }
        else
        {
            sqlStatement += " AND POH.CUSTOMER_LINK_ID IS NULL";
        }

        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, sdpi.getProduct().getID());
            stmt.setLong(index++, sdpi.getSizeDefinition().getID());
            stmt.setInt(index++, srpg.getQualityGrade().getPriority());

            stmt.setLong(index++, statusPO_WaitingForApproval);
            stmt.setLong(index++, statusPO_New);
            stmt.setLong(index++, statusPO_Send);
            stmt.setLong(index++, statusPO_Confirmed);
            stmt.setLong(index++, statusPO_Received);

            stmt.setLong(index++, sdpi.getStockRoom().getID());
            stmt.setInt(index++, 3);

            if(sdpi.isCustomerOwned() && sdpi.getCustomer() != null)
            {
                stmt.setLong(index++, sdpi.getCustomer().getID());
            }

            rs = stmt.executeQuery();

            if(rs.next())
            {
                return rs.getLong(1);
            }
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return(0);
    }

    /**
     * Total of open purchase requests for the same item, for grades with a lower priority number
     * and request priority below 3, with the same customer rule as getQuantityOrdered; NVL makes
     * an empty set 0, and errors propagate as SQLException.
     */
    @Override
    public long getQuantityToOrder(final Transaction trans, final StockDefinitionPerItem sdpi, final StockReservationPerGrade srpg) throws SQLException
    {
        String sqlStatement = null;
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long qtyOrdered = 0;

        try
        {
            sqlStatement = "SELECT NVL(SUM(PR.QuantityToOrder), 0) " +
                           "  FROM PURCHASEREQUEST PR, QUALITYGRADE QG " +
                           " WHERE PR.PRODUCT_ID = ? " +
                           "  AND PR.SIZEDEFINITION_ID = ? " +
                           "  AND PR.STOCKROOM_ID = ? " +
                           "  AND PR.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
                           "  AND QG.PRIORITY < ? " +
                           "  AND PR.PRIORITY < ?";

            if(sdpi.isCustomerOwned() && sdpi.getCustomer() != null)
            {
                sqlStatement += " AND PR.CUSTOMER_ID = ?";
            }
            else
            {
                sqlStatement += " AND PR.CUSTOMER_ID IS NULL";
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, sdpi.getProduct().getID());
            stmt.setLong(index++, sdpi.getSizeDefinition().getID());
            stmt.setLong(index++, sdpi.getStockRoom().getID());
            stmt.setInt(index++, srpg.getQualityGrade().getPriority());
            stmt.setInt(index++, 3);

            if(sdpi.isCustomerOwned() && sdpi.getCustomer() != null)
            {
                stmt.setLong(index++, sdpi.getCustomer().getID());
            }

            rs = stmt.executeQuery();

            if(rs.next())
            {
                qtyOrdered += rs.getLong(1);
            }
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return(qtyOrdered);
    }

    /**
     * Lowers one reserved quantity of a reservation by the picked amount, never below 0 and
     * treating NULL as 0: stock type 1 selects the non-unique, 2 the unique and 3 the
     * unique-with-modifications reserved column. Example: reserved 3, picked 5 gives 0. The
     * session user's id is stamped rather than the transaction's, and SQL errors reach the caller
     * after the statement is closed.
     */
    public void reduceGlobalReservation(final Transaction trans,
            final int stockType,
            final int qtyPicked,
            final long stockReservationPerGradeID)
            throws SQLException
    {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStockQty = "";

        if(stockType == 1)
        {
            sqlStockQty = " sq.qtynonuniquereserved ";
        }
        else if(stockType == 2)
        {
            sqlStockQty = " sq.qtyuniquereserved ";
        }
        else if(stockType == 3)
        {
            sqlStockQty = " sq.qtyuniquewiithmodifreserved ";
        }

        final String sqlStatement =
                "update stockreservationpergrade sq\n" +
                "   set " + sqlStockQty + " = greatest(coalesce(" + sqlStockQty + ", 0) - ?, 0),\n" +
                "   sq.systemuser_id = ?,\n" +
                "   sq.timestamp = ? \n" +
                " where sq.stockreservationpergrade_id = ?";

        try
        {
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, qtyPicked);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());//systemuser_id
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));//timestamp
            stmt.setLong(idx++, stockReservationPerGradeID);

            stmt.executeUpdate();
        }
        finally
        {
            if(stmt != null)
            {
                stmt.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<DTOStockReservationPerGradeForReplenishment> getSRGListForWorkOrderReplenishment(final Transaction trans,
            final long stockRoomID,
            final int backOrdersInAvailableCalc,
            final boolean isOOSRestrictedForStockRoom)
                    throws ServerArchipelException
    {
        // Lists the first-new-grade reservations of stock definitions in a stockroom with a
        // positive minimum new quantity, as replenishment DTOs. Stock counts locations of that
        // stockroom whose type is flagged for purchase requisition calculation; reserved is unique
        // plus non-unique, plus back-order allocations when backOrdersInAvailableCalc is 1, for
        // example 2 + 3 + 1 gives 6. With isOOSRestrictedForStockRoom, reservations with an
        // out-of-service record dated before now and status 0 are left out. Partial after a
        // handled failure.
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<DTOStockReservationPerGradeForReplenishment> srgList = new ArrayList<DTOStockReservationPerGradeForReplenishment>();

        try
        {
            final long firstQgIDNew = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false, false).getID();

            String sqlStatement =
                    "SELECT SRG.STOCKRESERVATIONPERGRADE_ID,\n" +
                    "       SDI.STOCKDEFINITIONPERITEM_ID,\n" +
                    "       SDI.MINQTYNEW,\n" +
                    "       SDI.PRODUCT_ID,\n" +
                    "       SDI.SIZEDEFINITION_ID,\n" +
                    "       SDI.CUSTOMEROWNED,\n" +
                    "       SDI.CUSTOMER_ID,\n" +
                    "       (SELECT SUM(SQ.QTYUNIQUE + SQ.QTYNONUNIQUE)\n" +
                    "          FROM STOCKQUANTITY SQ, LOCATIONTYPE LT, STOCKROOMLOCATION SRL\n" +
                    "         WHERE SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\n" +
                    "           AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n" +
                    "           AND SRL.STOCKROOM_ID = SDI.STOCKROOM_ID\n" +
                    "           AND SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID \n" +
                    "           AND LT.USEFORPURCHREQCALCULATION = ?),\n" +
                    "       SUM(SRG.QTYUNIQUERESERVED),\n " +
                    "\t\t\tSUM(SRG.QTYNONUNIQUERESERVED)\n";

            if(backOrdersInAvailableCalc == 1)
            {
                sqlStatement = sqlStatement.concat(", (SELECT SUM(BAWOL.QUANTITYALLOCATED)\n" +
                        "\t FROM BACKORDERALLOCATIONWOL BAWOL\n" +
                        "\tWHERE BAWOL.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID)\n");
            }
            sqlStatement += "  FROM STOCKDEFINITIONPERITEM   SDI,\n" +
                            "       STOCKRESERVATIONPERGRADE SRG \n" +
                            " WHERE SDI.STOCKDEFINITIONPERITEM_ID \t= SRG.STOCKDEFINITIONPERITEM_ID\n" +
                            "   AND SRG.QUALITYGRADE_ID \t\t\t\t\t\t= ?\n" +
                            "\t\tAND SDI.MINQTYNEW \t\t\t\t\t\t\t\t\t> ?\n" +
                            "   AND SDI.STOCKROOM_ID \t\t\t\t\t\t\t\t= ?\n";

            if(isOOSRestrictedForStockRoom)
            {
                sqlStatement += " AND NOT EXISTS (SELECT 1\n" +
                                "                   FROM OUTOFSERVICEPRODUCT OSP\n" +
                                "                  WHERE OSP.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID\n" +
                                "                    AND OSP.OUTOFSERVICEDATE < SYSDATE\n" +
                                "                    AND OSP.STATUS = ?)\n";
            }
            // Grouping includes the reservation id, so the sums are per reservation row.
            sqlStatement += " GROUP BY SDI.STOCKDEFINITIONPERITEM_ID,\n" +
                            "          SDI.MINQTYNEW,\n" +
                            "          SDI.PRODUCT_ID,\n" +
                            "          SDI.SIZEDEFINITION_ID,\n" +
                            "          SDI.CUSTOMEROWNED,\n" +
                            "          SDI.CUSTOMER_ID,\n" +
                            "\t\t\t\t\t SDI.STOCKROOM_ID,\n " +
                            "          SRG.STOCKRESERVATIONPERGRADE_ID\n";

            stmt = con.prepareStatement(sqlStatement);

            // Parameters in text order: location type flag 1, the grade, the minimum threshold 0,
            // the stockroom and, when restricted, the status 0.
            int idx = 1;
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, firstQgIDNew);
            stmt.setInt(idx++, 0);
            stmt.setLong(idx++, stockRoomID);

            if(isOOSRestrictedForStockRoom)
            {
                stmt.setInt(idx++, 0);
            }

            rs = stmt.executeQuery();

            while(rs.next())
            {
                int index = 1;
                final DTOStockReservationPerGradeForReplenishment srg = new DTOStockReservationPerGradeForReplenishment();
                srg.setStockReservationPerGradeID(rs.getLong(index++));
                srg.setStockDefinitionPerItemID(rs.getLong(index++));
                srg.setMinQtyNew(rs.getLong(index++));
                srg.setProductID(rs.getLong(index++));
                srg.setSizeDefinitionID(rs.getLong(index++));
                srg.setCustomerOwned("Y".equals(rs.getString(index++)));

                // The customer id is set only when the column is not NULL.
                final long customerID = rs.getLong(index++);
                if(!rs.wasNull())
                {
                    srg.setCustomerID(customerID);
                }
                srg.setQtyOnStock(rs.getLong(index++));
                srg.setQtyReserved(rs.getLong(index++));
                srg.setQtyReserved(srg.getQtyReserved() + rs.getLong(index++));

                if(backOrdersInAvailableCalc == 1)
                {
                    srg.setQtyReserved(srg.getQtyReserved() + rs.getLong(index++));
                }

                srgList.add(srg);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return (srgList);
    }

    /**
     * Creates and stores a new reservation for a stock definition and the purchase requisition's
     * requested grade with every quantity zero, then sets the id returned by the base create.
     * After a handled failure the object is returned without that id.
     */
    @Override
    public StockReservationPerGrade createSRGForPurchaseRequisition(final Transaction trans, final StockDefinitionPerItem sdi,
            final PurchaseRequisition pr) throws ServerArchipelException
    {
        StockReservationPerGrade srg = null;

        try
        {
            srg = new StockReservationPerGrade();
            srg.setStockDefinitionPerItem(sdi);
            srg.setQualityGrade(pr.getRequestedGrade());
            srg.setQtyUniqueReserved(0L);
            srg.setQtyNonUniqueReserved(0L);
            srg.setQtyUniqueWithModifReserved(0L);
            srg.setQtyNonUnique(0L);
            srg.setQtyUniqueOrdered(0L);
            srg.setQtyNonUniqueOrdered(0L);
            srg.setQtyUniqueOrderedDirectIssue(0L);
            srg.setQtyNonUniqueOrderedDirectIssue(0L);

            srg.setID(create(trans, srg));
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }

        return(srg);
    }
}
