package obvatia.dal.garment;
import obvatia.bl.garment.DTOStockReservationPerGrade;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.Supplier;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence for stock reservations per quality grade. The column list, the result-set read order
 * and the bind order below all have to stay in step.
 */
@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade {

    private IPDStockQuantity pdStockQuantity;

    /**
     * Loads reservations for the criteria. Control flags are passed as pseudo-conditions in sc and
     * removed before sc is turned into SQL. justFirstRecord stops after one row, useDTO returns
     * lightweight DTOs instead of entities, and a non-empty sdiList limits the result to those
     * stock definition ids.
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
                // Every flag condition must be removed here. Otherwise getSQLWhere would try to
                // map it to a column and doBindVariables would bind it.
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
                // The -1 and 0 defaults mean "no filter". Only ids greater than 0 add a predicate
                // and a bind.
                long supplierID = -1;
                co = sc.getConditionForField("filterOnSupplierID");
                if (co != null) {
                    sc.removeCondition(co);
                    supplierID = ((Long) co.value).longValue();
                }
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
                // -1 leaves grades unfiltered, 0 keeps new garments only, and 1 also keeps
                // non-defect used grades.
                int genPurchaseReqForGrades = -1;
                co = sc.getConditionForField("genPurchaseReqForGrades");
                if (co != null) {
                    sc.removeCondition(co);
                    genPurchaseReqForGrades = ((Integer) co.value).intValue();
                }
                boolean useForPurchReqCalculation = false;
                co = sc.getConditionForField("useForPurchReqCalculation");
                if (co != null) {
                    sc.removeCondition(co);
                    useForPurchReqCalculation = true;
                }
                boolean loadSupplier = false;
                co = sc.getConditionForField("loadSupplier");
                if (co != null) {
                    sc.removeCondition(co);
                    loadSupplier = true;
                }
                boolean loadOOS = false;//Out of service product
                co = sc.getConditionForField("loadOOS");
                if (co != null) {
                    sc.removeCondition(co);
                    loadOOS = true;
                }


                // For example, "3, ,5" becomes [3,5]. A non-numeric token makes parseLong throw.
                long[] productGroupIDs = (productGroups != null) ? parseIdList(productGroups) : null;
                // Any product-level filter needs the PRODUCT join, and that join goes through
                // STOCKDEFINITIONPERITEM.
                boolean addProductTable =
                        productGroups != null || productID > 0 || productRankingID > 0 || MRPCodeID > 0;
                String sqlWhere = this.getSQLWhere(sc);
                // The STOCKDEFINITIONPERITEM join is added only when something refers to it. This
                // includes a caller condition already mapped onto that table.
                boolean useSDI = (sqlWhere != null && sqlWhere.indexOf("STOCKDEFINITIONPERITEM.") >= 0) || supplierID > 0 || addProductTable;
                String sqlStatement =
                        "SELECT A.STOCKRESERVATIONPERGRADE_ID, A.STOCKDEFINITIONPERITEM_ID,A.QUALITYGRADE_ID," +
                                "A.QTYUNIQUERESERVED,A.QTYNONUNIQUERESERVED,A.QTYUNIQUEWIITHMODIFRESERVED," +
                                "A.QTYNONUNIQUE,A.QTYUNIQUEORDERED,A.QTYNONUNIQUEORDERED," + "A.SYSTEMUSER_ID,A.TIMESTAMP,"
                                + "QUALITYGRADE.CODE,QUALITYGRADE.NEWGARMENT, A.QTYUNIQUEORDEREDDIRECTISSUE, " +
                                "A.QTYNONUNIQUEORDEREDDIRECTISSUE " + ",QUALITYGRADE.DEFECTITEM " + ", QUALITYGRADE.PRIORITY " +
                                ", QUALITYGRADE.STOCKVALUATIONMETHOD " +
                                "";
                // These two supplier columns come right after STOCKVALUATIONMETHOD. The readers
                // consume them only under the same condition.
                if (useSDI && loadSupplier) {
                    sqlStatement += ", STOCKDEFINITIONPERITEM.Defaultsupplier_Id, ( select supp.suppliertype from supplier supp where supp.supplier_id=STOCKDEFINITIONPERITEM.Defaultsupplier_Id )";
                }
                // Sum columns are selected only when the full stock quantities are not loaded per
                // row. With useForPurchReqCalculation they count only location types flagged for
                // purchase request calculation.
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

                // The OOS date placeholder is the first "?" in the statement, so its bind comes
                // first. A missing OOS row yields the max ABS date instead of null.
                if (loadOOS) {
                    sqlStatement +=
                            ", nvl( oosp.outofservicedate, ? ),\n" +
                                    "       oosp.status,\n" +
                                    "       oosp.remark,\n" +
                                    "       nvl(oosp.systemuser_id, -1) " ;
                } else {
                    // Four constant columns keep the column positions identical whether or not OOS
                    // is loaded.
                    sqlStatement +=
                            ", null,\n" + "       0,\n" + "       null,\n" + "       -1 ";
                }

                sqlStatement +=
                        "FROM STOCKRESERVATIONPERGRADE A " +
                                (loadOOS ? " left outer join outofserviceproduct oosp " +
                                        " on a.stockreservationpergrade_id = oosp.stockreservationpergrade_id " : " ")+
                                (forUpdate && !isOracleServer() ? " with (holdlock,rowlock) " : "") +
                                ", QUALITYGRADE ";
                if (useSDI) {
                    sqlStatement += ", STOCKDEFINITIONPERITEM ";
                    if (excludeEmblems || addProductTable) {
                        sqlStatement += ", PRODUCT ";
                    }
                }
                sqlStatement += "WHERE A.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID ";
                if (useSDI) {
                    sqlStatement += " AND STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID = A.STOCKDEFINITIONPERITEM_ID ";

                    if (excludeCustomerRelated) {
                        sqlStatement +=
                                " AND (" + "nvl(STOCKDEFINITIONPERITEM.CUSTOMER_ID, 0) = 0 or " +
                                        "(STOCKDEFINITIONPERITEM.CUSTOMER_ID is not null and STOCKDEFINITIONPERITEM.CUSTOMEROWNED = 'Y' )) ";
                    }
                    if (excludeEmblems || addProductTable) {
                        sqlStatement += " and STOCKDEFINITIONPERITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
                    }
                    sqlStatement += (excludeEmblems ? " and PRODUCT.TYPEOFMERCHANDISE <> 4 " : " ") +
                            (supplierID > 0 ? " and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = ? " : " ") +
                            (productGroupIDs != null ? " and PRODUCT.PRODUCTGROUP_ID in (" + buildPlaceholders(productGroupIDs.length) + ") " : " ") +
                            (productID > 0 ? " and PRODUCT.PRODUCT_ID = ? " : " ") +
                            (productRankingID > 0 ? " and PRODUCT.PRODUCTRANKING_ID = ? " : " ") +
                            (MRPCodeID > 0 ? " and PRODUCT.MRPCODE_ID = ? " : " ");
                }
                // Keeps rows with no OOS record or only the OOS record with the highest sequence
                // number. That way the outer join yields at most one OOS row per reservation.
                sqlStatement += (loadOOS ? " and ( oosp.sequencenumber is null or\n" +
                        "       oosp.sequencenumber =\n" +
                        "       (select max(oosp1.sequencenumber)\n" +
                        "           from outofserviceproduct oosp1\n" +
                        "          where oosp1.stockreservationpergrade_id =\n" +
                        "                a.stockreservationpergrade_id ) ) " : " ");

                if (genPurchaseReqForGrades == 0) {
                    sqlStatement += " and QUALITYGRADE.NewGarment = 'Y' ";
                }
                if (genPurchaseReqForGrades == 1) {
                    sqlStatement += " and (QUALITYGRADE.NewGarment = 'Y' or (QUALITYGRADE.NewGarment = 'N' and QUALITYGRADE.DefectItem  = 'N')) ";
                }
                // Caller conditions come after all the fixed-filter placeholders. Their binds are
                // placed after those in the same order.
                if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                }
                // sdiList is applied only when the definition table is joined. Its placeholders
                // are last, so its values are bound last.
                if ((useSDI) && (sdiList != null) && (sdiList.size() > 0)) {
                    sqlStatement +=
                            " AND ( " + ABSUtil.prepareConditionsForSqlInSplitted("STOCKDEFINITIONPERITEM.STOCKDEFINITIONPERITEM_ID",
                                    sdiList.size()) + ")";
                }
                // New garments sort first, then rows are grouped per stock definition and ordered
                // by grade priority within each group.
                if (orderBySdiAndPriority) {
                    sqlStatement =
                            sqlStatement.concat(" ORDER BY QUALITYGRADE.NewGarment desc, A.STOCKDEFINITIONPERITEM_ID, QUALITYGRADE.PRIORITY ");
                }
                // FOR UPDATE has to be the final clause on Oracle, after ORDER BY.
                if (forUpdate && isOracleServer()) {
                    sqlStatement += " for update ";
                }
                stmt = con.prepareStatement(sqlStatement);
                // Bind order must mirror placeholder order: OOS date, supplier, product groups,
                // product, ranking, MRP code, caller conditions, sdiList.
                int i = 1;
                if (loadOOS) {
                    stmt.setDate(i++, ABSUtil.getABSMaxDate());
                }
                if (supplierID > 0) {
                    stmt.setLong(i++, supplierID);
                }
                // useSDI is always true when productGroupIDs is set, because productGroups forces
                // addProductTable.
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
                int nrCond = (sc != null) ? sc.getNoConditions() : 0;
                if (sqlWhere != null) {
                    this.doBindVariables(i, stmt, sc);
                }
                // The index is advanced past the caller-condition slots by their count, so sdiList
                // binds start after them.
                i += nrCond;
                if ((useSDI) && (sdiList != null) && (sdiList.size() > 0)) {
                    Iterator itVar = sdiList.iterator();
                    while (itVar.hasNext()) {
                        stmt.setLong(i++, ((Long) itVar.next()).longValue());
                    }
                }
                rs = stmt.executeQuery();
                // The fetch size is only an initial capacity hint. The list grows as rows are
                // added.
                al = new ArrayList(rs.getFetchSize());
                StockReservationPerGrade stockreservationpergrade = null;
                DTOStockReservationPerGrade stockreservationpergradeDTO = null;
                // Reads one row per pass. When justFirstRecord is set the loop condition ends it
                // after the first row, and an empty result leaves an empty list.
                do {
                    if (!rs.next()) {
                        break;
                    }
                    long id = rs.getLong(1);
                    // Column 1 is the id, already read, so field reading starts at column 2.
                    int index = 1;
                    index++;
                    if (!useDTO) {
                        stockreservationpergrade = new StockReservationPerGrade(id);
                        long stockDefinitionID = rs.getLong(index++);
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
                        stockreservationpergrade.getQualityGrade().setCode(rs.getString(index++));
                        // NEWGARMENT and DEFECTITEM are Y/N flags. Any value other than "Y" maps
                        // to false.
                        stockreservationpergrade.getQualityGrade().setNewGarment(rs.getString(index++).equals("Y"));
                        stockreservationpergrade.setQtyUniqueOrderedDirectIssue(rs.getLong(index++));
                        stockreservationpergrade.setQtyNonUniqueOrderedDirectIssue(rs.getLong(index++));
                        stockreservationpergrade.getQualityGrade().setDefectItem(rs.getString(index++).equals("Y"));
                        stockreservationpergrade.getQualityGrade().setPriority(rs.getInt(index++));
                        stockreservationpergrade.getQualityGrade().setStockValuationMethod(rs.getInt(index++));

                        if (useSDI && loadSupplier) {
                            stockreservationpergrade.getStockDefinitionPerItem().setDefaultSupplier(new Supplier(rs.getLong(index++)));
                            stockreservationpergrade.getStockDefinitionPerItem().getDefaultSupplier().setSupplierType(rs.getInt(index++));
                        }
                        // Used only when loadAllStockQuantities is set, to fetch every stock
                        // quantity row of this reservation with the same purchase-request
                        // restriction.
                        SelectionCriteria sc2 = new SelectionCriteria();
                        sc2.addCondition("stockReservationPerGrade", 1, Long.valueOf(id), 9);
                        if (useForPurchReqCalculation) {
                            sc2.addCondition("useForPurchReqCalculation", 1, Boolean.valueOf(true), 9);
                        }

                        if (loadAllStockQuantities) {
                            // With this branch no sum columns were selected, so the index does not
                            // advance for them.
                            stockreservationpergrade.setAllStockQuantities(pdStockQuantity.getCollection(trans, sc2));
                        }
                        else {
                            // The sums come after the optional supplier columns and before the
                            // four OOS-or-constant columns, matching the SELECT order.
                            stockreservationpergrade.setSumQtyUnique(rs.getInt(index++));
                            stockreservationpergrade.setSumQtyNonUnique(rs.getInt(index++));
                        }

                        if (loadOOS) {
                            stockreservationpergrade.setOOSDate(rs.getDate(index++));
                            stockreservationpergrade.setOOSStatus(rs.getInt(index++));
                            stockreservationpergrade.setOOSRemark(rs.getString(index++));
                            stockreservationpergrade.setOOSSystemUserID(rs.getLong(index++));
                        } else {
                            // Skips the four constant placeholder columns so that any later column
                            // reads stay aligned.
                            index++;
                            index++;
                            index++;
                            index++;
                        }

                    }
                    else {
                        // The DTO keeps plain ids and does not check for SQL null, so a null id
                        // reads as 0.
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

                        // The DTO path never reads the OOS columns and does not load full stock
                        // quantities. The sc2 criteria built above are not used here.
                        if (!loadAllStockQuantities) {
                            stockreservationpergradeDTO.setSumQtyUnique(rs.getInt(index++));
                            stockreservationpergradeDTO.setSumQtyNonUnique(rs.getInt(index++));
                        }

                    }


                    al.add((!useDTO) ? stockreservationpergrade : stockreservationpergradeDTO);
                } while (!justFirstRecord);

            }
            catch (Exception e) {
                // Any SQL or cast failure, including a non-Long value in sdiList, goes to the
                // server exception handler.
                ExceptionHandlerServer.handle(e);
			}
		}
		finally {
			// The result set and statement are always closed. The connection belongs to the
			// transaction and stays open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Splits a comma-separated id list, trimming tokens and dropping empty ones. The order of the
	 * ids is kept.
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
	 * Produces a list of count bind markers, for example 3 gives "?,?,?" and 0 gives an empty
	 * string.
	 */
	private static String buildPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < count; k++) {
			sb.append(k == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * Maps a criteria property name to the SQL column used by getSQLWhere. Some entries use table
	 * aliases that only exist in queries using those aliases.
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
        // Unknown properties fail immediately instead of producing SQL with an unmapped column.
        throw new IllegalArgumentException("Wrong property : " + property);
	}	
}
