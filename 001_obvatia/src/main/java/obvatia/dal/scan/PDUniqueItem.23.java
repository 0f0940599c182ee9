package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    @Override
    public ArrayList getUniqueItemsToRag(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        String sqlColumns = "";
        String sqlTables = "";
        String sqlWhere = "";
        SelectionCriteria.ConditionObject co = null;
        boolean ragNonPoolItems = false;
        boolean ragPoolItems = false;
        boolean ragStockItems = false;
        int poolType = 0;
        long customerRelatedID = -1;

        long minCustomerNo = -1, maxCustomerNo = -1, minDepartmentNo = -1, maxDepartmentNo = -1;
        long minWearerNo = -1, maxWearerNo = -1, minWearerEmpNo = -1, maxWearerEmpNo = -1;
        String minProductCode = null, maxProductCode = null;
        String minSizeCode = null, maxSizeCode = null;
        String minQualityGradeCode = null, maxQualityGradeCode = null;
        java.sql.Date minDate = null, maxDate = null;
        java.sql.Date minLastScannedDate = null, maxLastScannedDate = null;
        ReasonCode adjustmentReason = null;
        Flag flag = null;
        java.sql.Date flagStartDate_StartDate = null, flagStartDate_EndDate = null;
        boolean testRun = false;
        // fields for Stock
        int stockType = 0;
        long customerStockRelatedID = -1;
        long locationID = -1;
        //
        int flagType = 0;
        int settingRagInBatchDelivered = 0;
        try{
            // If the setting cannot be read, the error is only logged and the value stays 0. The
            // NOTDELIVERED column is then neither selected nor read.
            settingRagInBatchDelivered = AppServer.getIntSettingValue(
                "RAGINBATCHNOTDELIVERED");
        } catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e,
                                                     "Error reading system setting RAGINBATCHNOTDELIVERED");
        }

        try {
            // Status IDs are looked up once and put into the SQL text as literals for all three
            // queries.
            long statusIDInCirc = this.getStatusInCirculationID();
            long statusIDInStock = this.getStatusInStockID();
            long statusIDAssigned = this.getStatusAssignedID();

            co = sc.getConditionForField("ragNonPoolItems");
            // Condition values are cast straight to the expected wrapper type. A value of the
            // wrong type throws, and the catch below handles it.
            if (co != null) ragNonPoolItems = ((boolean)co.value) == true;
            co = sc.getConditionForField("ragStockItems");
            if (co != null){
                ragStockItems = ((boolean)co.value) == true;
                if(ragStockItems){
                    co = sc.getConditionForField("stockType");
                    if (co != null) {
                        stockType = ((int)co.value);
                        // The customer for stock is read only when a stockType condition is
                        // present. Otherwise it stays -1 and stockType stays 0, so no
                        // stock-ownership filter is added.
                        co = sc.getConditionForField("customerStockRelatedID");
                        if(co != null) customerStockRelatedID = ((long)co.value);
                    }
                    co = sc.getConditionForField("locationID");
                    locationID = ((long)co.value);
                }
            }
            co = sc.getConditionForField("ragPoolItems");
            if (co != null) {
                ragPoolItems = ((boolean)co.value) == true;
                co = sc.getConditionForField("poolType");
                if (co != null){
                    poolType = ((int)co.value);
                    // The related customer is read only when poolType is present. It is bound as a
                    // parameter only for poolType 2.
                    co = sc.getConditionForField("customerRelatedID");
                    if(co != null) customerRelatedID = ((long)co.value);
                }
            }
            co = sc.getConditionForField("minCustomerNo");
            if (co != null) minCustomerNo = ((long)co.value);
            co = sc.getConditionForField("maxCustomerNo");
            if (co != null) maxCustomerNo = ((long)co.value);
            co = sc.getConditionForField("minDepartmentNo");
            if (co != null) minDepartmentNo = ((long)co.value);
            co = sc.getConditionForField("maxDepartmentNo");
            if (co != null) maxDepartmentNo = ((long)co.value);
            co = sc.getConditionForField("minWearerNo");
            if (co != null) minWearerNo = ((long)co.value);
            co = sc.getConditionForField("maxWearerNo");
            if (co != null) maxWearerNo = ((long)co.value);
            co = sc.getConditionForField("minWearerEmpNo");
            if (co != null) minWearerEmpNo = ((long)co.value);
            co = sc.getConditionForField("maxWearerEmpNo");
            if (co != null) maxWearerEmpNo = ((long)co.value);
            co = sc.getConditionForField("minProductCode");
            if (co != null) minProductCode = ((String)co.value);
            co = sc.getConditionForField("maxProductCode");
            if (co != null) maxProductCode = ((String)co.value);
            co = sc.getConditionForField("minSizeCode");
            if (co != null) minSizeCode = ((String)co.value);
            co = sc.getConditionForField("maxSizeCode");
            if (co != null) maxSizeCode = ((String)co.value);
            co = sc.getConditionForField("minQualityGradeCode");
            if (co != null) minQualityGradeCode = ((String)co.value);
            co = sc.getConditionForField("maxQualityGradeCode");
            if (co != null) maxQualityGradeCode = ((String)co.value);
            co = sc.getConditionForField("minDate");
            if (co != null) minDate = ((java.sql.Date)co.value);
            co = sc.getConditionForField("maxDate");
            if (co != null) maxDate = ((java.sql.Date)co.value);
            co = sc.getConditionForField("minLastScannedDate");
            if (co != null) minLastScannedDate = ((java.sql.Date)co.value);
            co = sc.getConditionForField("maxLastScannedDate");
            if (co != null) maxLastScannedDate = ((java.sql.Date)co.value);
            co = sc.getConditionForField("flag");
            if (co != null) flag = ((Flag)co.value);
            co = sc.getConditionForField("flagStartDate_StartDate");
            if (co != null) flagStartDate_StartDate = ((java.sql.Date)co.value);
            co = sc.getConditionForField("flagStartDate_EndDate");
            if (co != null) flagStartDate_EndDate = ((java.sql.Date)co.value);
            co = sc.getConditionForField("testRun");
            // testRun is the negation of the supplied value. It is true when the caller passes
            // false, and it enables the row locking below.
            if (co != null) testRun = (((boolean)co.value) == false);
            co = sc.getConditionForField("flagType");
            if (co != null) flagType = ((int)co.value);

            sqlColumns = "";
            sqlTables = "";
            sqlWhere = "";

            // Non Pool Items
            if (ragNonPoolItems) {
                sqlColumns =
                        "UNIQUEITEM.UNIQUEITEM_ID, CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, UNIQUEITEM.PRIMARYID ";
                if(settingRagInBatchDelivered == 1)
                sqlColumns = sqlColumns + " , CASE\n" +
                                           "               WHEN ((SELECT COUNT(DS.UNIQUEITEM_LINK_ID)\n" +
                                           "                        FROM DELIVERYSCAN DS\n" +
                                           "                      WHERE DS.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                                           "                        AND DS.PACKINGNOTE_ID IS NULL) > 0) THEN\n" +
                                           "                 'Y'\n" +
                                           "               ELSE\n" +
                                           "                 'N'\n" +
                                           "               END NOTDELIVERED \n ";
                sqlTables = " UNIQUEITEM ";
                // On non-Oracle servers the lock is a table hint placed right after UNIQUEITEM. On
                // Oracle, FOR UPDATE is added to the end of the statement instead. Both branches
                // test the same testRun, so at most one form is used.
                if (testRun && isOracleServer() == false)
                    sqlTables = sqlTables + " with (holdlock,rowlock) ";
                sqlWhere =
                        " UNIQUEITEM.POOLITEM = " + 2 +
                        " AND UNIQUEITEM.BUSINESSUNIT_ID = " +
                        getSession().getCurrentBusinessUnit().getID() +
                        " AND (UNIQUEITEM.STATUS_ID - " + statusIDAssigned +
                        ") * (UNIQUEITEM.STATUS_ID - " + statusIDInCirc +
                        ") = 0 ";
                // The size range is nested inside the product range. A size range given without a
                // product range is ignored, both in the SQL and in the binding.
                if ((minProductCode != null) && (maxProductCode != null)) {
                    sqlTables += ", PRODUCT ";
                    sqlWhere += " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                            " AND PRODUCT.CODE >= ? " +
                            " AND PRODUCT.CODE <= ? ";

                    if ((minSizeCode != null) && (maxSizeCode != null)) {
                        sqlTables += ", SIZEDEFINITION ";
                        sqlWhere += " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
                                " AND SIZEDEFINITION.CODE >= ? " +
                                " AND SIZEDEFINITION.CODE <= ? ";
                    }
                }
                if (((minDate != null) && (maxDate != null)) || ((minQualityGradeCode != null) && (maxQualityGradeCode != null))) {
                    sqlTables += ", UNIQUEITEMFIXEDINFO ";
                    // The outer join to QUALITYGRADE is attached to UNIQUEITEMFIXEDINFO, which
                    // must stay the last entry in the comma list at this point.
                    if ((minQualityGradeCode != null) && (maxQualityGradeCode != null))
                        sqlTables +=
                                " left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
                    sqlWhere +=
                            " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
                    // Date placeholders come before quality-grade placeholders here. The binding
                    // below follows that same order.
                    if ((minDate != null) && (maxDate != null))
                        sqlWhere +=
                                " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? " +
                                " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
                    if ((minQualityGradeCode != null) && (maxQualityGradeCode != null))
                        sqlWhere +=
                                " AND QUALITYGRADE.CODE >= ? " +
                                " AND QUALITYGRADE.CODE <= ? ";
                }
                if ((minLastScannedDate != null) &&
                    (maxLastScannedDate != null))
                    sqlWhere +=
                            " AND UNIQUEITEM.LASTSCANDATE >= ? " +
                            " AND UNIQUEITEM.LASTSCANDATE <= ? ";

                // These joins are always added, so only items linked through a wearer employment
                // to a wearer and customer are returned.
                sqlTables +=
                        ", UNIQUEITEMNONPOOL, CUSTOMER, WEAREREMPLOYMENT, WEARER ";
                sqlWhere += " AND UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID " +
                        " AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
                        " AND WEAREREMPLOYMENT.WEARER_ID  = WEARER.WEARER_ID " +
                        " AND WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

                // Customer, wearer, employment and department bounds are numeric. They are written
                // into the SQL as literals and take no parameters.
                if ((minCustomerNo > -1) && (maxCustomerNo > -1))
                    sqlWhere += " AND CUSTOMER.CUSTOMERNUMBER >= " +
                            minCustomerNo +
                            " AND CUSTOMER.CUSTOMERNUMBER <= " +
                            maxCustomerNo;

                if ((minWearerNo > -1) && (maxWearerNo > -1))
                    sqlWhere += " AND WEARER.WEARERNUMBER >= " + minWearerNo +
                            " AND WEARER.WEARERNUMBER <= " + maxWearerNo;

                if ((minWearerEmpNo > -1) && (maxWearerEmpNo > -1))
                    sqlWhere += " AND WEAREREMPLOYMENT.SEQUENCENUMBER >= " +
                            minWearerEmpNo +
                            " AND WEAREREMPLOYMENT.SEQUENCENUMBER <= " +
                            maxWearerEmpNo;


                // Department filtering adds the distribution point join only when both department
                // bounds are set.
                if ((minDepartmentNo > -1) && (maxDepartmentNo > -1)) {
                    sqlTables += ", DEPARTMENT, DISTRIBUTIONPOINT ";
                    sqlWhere += " AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                            " AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                            " AND DEPARTMENT.DEPARTMENTNUMBER >= " +
                            minDepartmentNo +
                            " AND DEPARTMENT.DEPARTMENTNUMBER <= " +
                            maxDepartmentNo;
                }
                // start - flag
                if (flag != null) {
                    // flagType picks which flag sources to match. 1 is the garment flag table, 2
                    // is wearer or employment, and 3 is any of the three. Each source adds three
                    // placeholders: flag ID, start from, start to.
                    if (flagType == 1) // Garment flag
                        sqlWhere +=
                                " AND UNIQUEITEM.UNIQUEITEM_ID in (select UNIQUEITEMFLAG.UNIQUEITEM_ID FROM " +
                                " UNIQUEITEMFLAG WHERE UNIQUEITEMFLAG.FLAG_ID = ?  AND UNIQUEITEMFLAG.STARTDATE >= ? AND UNIQUEITEMFLAG.STARTDATE <= ? ) ";

                    if (flagType == 2) // Wearer or wearer employment flag
                        sqlWhere +=
                                " AND ((WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND " +
                                "       WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND " +
                                "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND " +
                                "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";

                    if (flagType == 3) // Garment, wearer or wearer employment flag
                        sqlWhere +=
                                " AND ((UNIQUEITEM.UNIQUEITEM_ID in " +
                                "       (select UNIQUEITEMFLAG.UNIQUEITEM_ID " +
                                "            FROM UNIQUEITEMFLAG " +
                                "           WHERE UNIQUEITEMFLAG.FLAG_ID = ? " +
                                "             AND UNIQUEITEMFLAG.STARTDATE >= ? " +
                                "             AND UNIQUEITEMFLAG.STARTDATE <= ?)) OR " +
                                "       (WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND " +
                                "       WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND " +
                                "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND " +
                                "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";
                }

                 // end - flag

                String sqlStatement =
                        "SELECT " + sqlColumns + " from " + sqlTables +
                        " where " + sqlWhere +
                        " order by CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, UNIQUEITEM.PRIMARYID ";

                // The ORDER BY text ends with a space, so "for update" can be appended with no
                // separator.
                if (testRun && isOracleServer())   sqlStatement += "for update";

                ps = con.prepareStatement(sqlStatement);
                // Parameters must be bound in the order their placeholders appear in sqlWhere:
                // product, size, end-of-rent date, quality grade, last-scanned date, flag.
                int index = 1;
                if ((minProductCode != null) && (maxProductCode != null)) {
                    ps.setString(index++, minProductCode);
                    ps.setString(index++, maxProductCode);
                    if ((minSizeCode != null) && (maxSizeCode != null)) {
                        ps.setString(index++, minSizeCode);
                        ps.setString(index++, maxSizeCode);
                    }
                }
                if ((minDate != null) && (maxDate != null)) {
                    ps.setDate(index++, minDate);
                    ps.setDate(index++, maxDate);
                }
                if ((minQualityGradeCode != null) && (maxQualityGradeCode != null)) {
                    ps.setString(index++, minQualityGradeCode);
                    ps.setString(index++, maxQualityGradeCode);
                }
                if ((minLastScannedDate != null) && (maxLastScannedDate != null)) {
                    ps.setDate(index++, minLastScannedDate);
                    ps.setDate(index++, maxLastScannedDate);
                }
                if(flag != null){
                    ps.setLong(index++, flag.getID());
                    ps.setDate(index++, flagStartDate_StartDate);
                    ps.setDate(index++, flagStartDate_EndDate);
                    // The three flag values are bound once, then again for type 2 or 3, then a
                    // third time for type 3. That gives 3, 6 or 9 parameters. For example,
                    // flagType 3 uses indexes n through n+8.
                    if((flagType == 2) || (flagType == 3)){
                        ps.setLong(index++, flag.getID());
                        ps.setDate(index++, flagStartDate_StartDate);
                        ps.setDate(index++, flagStartDate_EndDate);
                    }
                    if(flagType == 3){
                        ps.setLong(index++, flag.getID());
                        ps.setDate(index++, flagStartDate_StartDate);
                        ps.setDate(index++, flagStartDate_EndDate);
                    }
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    // Columns are read in SELECT order: ID, customer ID, customer number, wearer
                    // number, primary ID, then NOTDELIVERED only when the setting is 1.
                    int ix = 1;
                    UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(ix++)); // UniqueItem_ID
                    uniqueItemNonPool.setWearerEmployment(new WearerEmployment());
                    uniqueItemNonPool.getWearerEmployment().setWearer(new Wearer());
                    uniqueItemNonPool.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(ix++))); // CUSTOMER_ID
                    uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(ix++)); // CUSTOMERNUMBER
                    uniqueItemNonPool.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(ix++)); // WEARERNUMBER
                    uniqueItemNonPool.setPrimaryID(rs.getString(ix++)); // uniqueitem.primaryID
                    if(settingRagInBatchDelivered == 1)
                    uniqueItemNonPool.setNotDelivered("Y".equalsIgnoreCase(rs.getString(ix++)));
                    al.add(uniqueItemNonPool);
                }
            }
            // Stock Items
            if (ragStockItems) {
                sqlColumns =
                        "UNIQUEITEM.UNIQUEITEM_ID, UNIQUEITEM.PRIMARYID, UNIQUEITEM.RELATEDCUSTOMER_ID, " +
                        "(select c.customernumber from customer c where c.customer_id = UNIQUEITEM.RELATEDCUSTOMER_ID) ";
                sqlTables = " UNIQUEITEM ";
                // The stock query joins CUSTOMER only when filtering on a customer number range.
                // The selected customer number comes from a subquery instead.
                if ((minCustomerNo > -1) && (maxCustomerNo > -1))
                    sqlTables += ", CUSTOMER ";
                if (testRun && isOracleServer() == false) sqlTables += " with (holdlock,rowlock) ";
                sqlWhere =
                        " UNIQUEITEM.POOLITEM = " + 0 +
                        " AND UNIQUEITEM.BUSINESSUNIT_ID = " +
                        getSession().getCurrentBusinessUnit().getID() +
                        " AND UNIQUEITEM.STATUS_ID = " + statusIDInStock;
                if(stockType == 1) // Own Stock
                    sqlWhere += " AND nvl(UNIQUEITEM.RELATEDCUSTOMER_ID, 0) = 0 ";
                if(stockType == 2) // Stock for a customer, not customer owned
                    sqlWhere += " AND UNIQUEITEM.RELATEDCUSTOMER_ID = " + customerStockRelatedID + " AND UNIQUEITEM.CUSTOMEROWNED = 'N'";
                if(stockType == 3) // Customer owned stock
                    sqlWhere += " AND UNIQUEITEM.RELATEDCUSTOMER_ID = " + customerStockRelatedID +  " AND UNIQUEITEM.CUSTOMEROWNED = 'Y'";
                // The location filter needs UNIQUEITEMFIXEDINFO. It adds the table only when the
                // quality-grade block below will not add it, so the table is never listed twice.
                if(locationID > 0){
                    sqlWhere += " AND UNIQUEITEMFIXEDINFO.STOCKROOMLOCATION_ID = " + locationID;
                    // check if the table UNIQUEITEMFIXEDINFO is included
                    if ((minQualityGradeCode == null) || (maxQualityGradeCode == null)){
                        sqlTables += ", UNIQUEITEMFIXEDINFO ";
                        sqlWhere +=
                                " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
                    }
                }
                if ((minProductCode != null) && (maxProductCode != null)) {
                    sqlTables += ", PRODUCT ";
                    sqlWhere += " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                            " AND PRODUCT.CODE >= ? " +
                            " AND PRODUCT.CODE <= ? ";
                    if ((minSizeCode != null) && (maxSizeCode != null)) {
                        sqlTables += ", SIZEDEFINITION ";
                        sqlWhere += " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
                                " AND SIZEDEFINITION.CODE >= ? " +
                                " AND SIZEDEFINITION.CODE <= ? ";
                    }
                }
                // In the stock query the end-of-rent date filter sits inside the quality-grade
                // block. Without a quality-grade range, the date range is ignored.
                if ((minQualityGradeCode != null) &&
                    (maxQualityGradeCode != null)) {
                    sqlTables += ", UNIQUEITEMFIXEDINFO ";
                    sqlTables +=
                            " left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
                    sqlWhere +=
                            " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
                    if ((minDate != null) && (maxDate != null))
                        sqlWhere +=
                                " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? " +
                                " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
                    sqlWhere += " AND QUALITYGRADE.CODE >= ? " +
                            " AND QUALITYGRADE.CODE <= ? ";
                }
                if ((minLastScannedDate != null) && (maxLastScannedDate != null))
                    sqlWhere +=
                            " AND UNIQUEITEM.LASTSCANDATE >= ? " +
                            " AND UNIQUEITEM.LASTSCANDATE <= ? ";

                if ((minCustomerNo > -1) && (maxCustomerNo > -1))
                    sqlWhere += " AND UNIQUEITEM.RELATEDCUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                            " AND CUSTOMER.CUSTOMERNUMBER >= " +
                            minCustomerNo +
                            " AND CUSTOMER.CUSTOMERNUMBER <= " +
                            maxCustomerNo;
                String sqlStatement =
                        "SELECT " + sqlColumns + " from " + sqlTables +
                        " where " + sqlWhere +
                        " order by UNIQUEITEM.PRIMARYID ";
                if (testRun && isOracleServer()) sqlStatement += "for update";

                // The statement from the non-pool query is closed before this variable is reused.
                DbUtils.close(ps);
                ps = con.prepareStatement(sqlStatement);
                int index = 1;
                if ((minProductCode != null) && (maxProductCode != null)) {
                    ps.setString(index++, minProductCode);
                    ps.setString(index++, maxProductCode);
                    if ((minSizeCode != null) && (maxSizeCode != null)) {
                        ps.setString(index++, minSizeCode);
                        ps.setString(index++, maxSizeCode);
                    }
                }
                // The date binding repeats the quality-grade condition so that the indexes line up
                // with the placeholders that were actually emitted.
                if ((minQualityGradeCode != null) && (maxQualityGradeCode != null) &&
                    (minDate != null) && (maxDate != null)) {
                    ps.setDate(index++, minDate);
                    ps.setDate(index++, maxDate);
                }
                if ((minQualityGradeCode != null) && (maxQualityGradeCode != null)) {
                    ps.setString(index++, minQualityGradeCode);
                    ps.setString(index++, maxQualityGradeCode);
                }
                if ((minLastScannedDate != null) &&
                    (maxLastScannedDate != null)) {
                    ps.setDate(index++, minLastScannedDate);
                    ps.setDate(index++, maxLastScannedDate);
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    // Stock rows are read by fixed position. Column 3 is the related customer and
                    // column 4 its number.
                    UniqueItemPool uniqueItemStock =
                            new UniqueItemPool(rs.getLong(1)); // UniqueItem_ID
                    uniqueItemStock.setPoolItem(0);
                    long id = rs.getLong(3); // CUSTOMER_ID
                    // wasNull refers to the last getLong call. A null related customer leaves the
                    // item with no customer instead of customer 0.
                    if (rs.wasNull() == false) {
                        uniqueItemStock.setRelatedCustomer(new Customer(id));
                        uniqueItemStock.getRelatedCustomer().setNumber(rs.getLong(4)); // CUSTOMERNUMBER
                    }
                    al.add(uniqueItemStock);
                }
            }

            // Pool Items
            if (ragPoolItems) {
                sqlColumns =
                        "UNIQUEITEM.UNIQUEITEM_ID, UNIQUEITEM.PRIMARYID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, " +
                        "DEPARTMENT.DEPARTMENT_ID, CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, " +
                        "CUSTOMER.NAME ";
                // For poolType 2 the related customer's number and name follow the seven fixed
                // columns, before NOTDELIVERED.
                if(poolType == 2)
                    sqlColumns += ", CR.CUSTOMERNUMBER, CR.NAME ";
                if(settingRagInBatchDelivered == 1)
                sqlColumns = sqlColumns + " , CASE\n" +
                                           "               WHEN ((SELECT COUNT(DS.UNIQUEITEM_LINK_ID)\n" +
                                           "                        FROM DELIVERYSCAN DS\n" +
                                           "                      WHERE DS.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n" +
                                           "                        AND DS.PACKINGNOTE_ID IS NULL) > 0) THEN\n" +
                                           "                 'Y'\n" +
                                           "               ELSE\n" +
                                           "                 'N'\n" +
                                           "               END NOTDELIVERED \n ";
                // Outer joins keep pool items that have no distribution point, department or
                // customer. The reading loop handles those rows.
                sqlTables =
                        " UNIQUEITEM left outer join (DISTRIBUTIONPOINT left outer join " +
                        "(DEPARTMENT left outer join CUSTOMER on DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) " +
                        "on DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID) on UNIQUEITEM.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID ";
                // The lock hint goes after the whole join expression, followed by any comma-listed
                // tables added below.
                if (testRun && isOracleServer() == false) sqlTables += " with (holdlock,rowlock) ";
                sqlWhere =
                        " UNIQUEITEM.POOLITEM = " + 1 +
                        " AND UNIQUEITEM.BUSINESSUNIT_ID = " +
                        getSession().getCurrentBusinessUnit().getID() +
                        " AND (UNIQUEITEM.STATUS_ID - " + statusIDAssigned +
                        ") * (UNIQUEITEM.STATUS_ID - " + statusIDInCirc +
                        ") = 0 ";
                if ((minProductCode != null) && (maxProductCode != null)) {
                    sqlTables += ", PRODUCT ";
                    sqlWhere += " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                            " AND PRODUCT.CODE >= ? " +
                            " AND PRODUCT.CODE <= ? ";
                    if ((minSizeCode != null) && (maxSizeCode != null)) {
                        sqlTables += ", SIZEDEFINITION ";
                        sqlWhere += " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
                                " AND SIZEDEFINITION.CODE >= ? " +
                                " AND SIZEDEFINITION.CODE <= ? ";
                    }
                }
                if ((minDate != null) && (maxDate != null)) {
                    sqlTables += ", UNIQUEITEMFIXEDINFO ";
                    sqlWhere +=
                            " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID " +
                            " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? " +
                            " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
                }

                if ((minLastScannedDate != null) &&
                    (maxLastScannedDate != null))
                    sqlWhere +=
                            " AND UNIQUEITEM.LASTSCANDATE >= ? " +
                            " AND UNIQUEITEM.LASTSCANDATE <= ? ";

                // poolType 1 is uncustomered pool stock. 2 is one related customer, given as a
                // parameter. 3 filters by customer number and optionally by department, but only
                // when both customer bounds are set.
                if(poolType == 1)
                    sqlWhere += " AND nvl(UNIQUEITEM.RELATEDCUSTOMER_ID, 0) = 0 ";
                else if(poolType == 2){
                    sqlTables += ", CUSTOMER CR ";
                    // This placeholder comes after the last-scanned dates and before the flag
                    // placeholders. The binding order below depends on that.
                    sqlWhere += " AND UNIQUEITEM.RELATEDCUSTOMER_ID = ? " +
                                    " AND UNIQUEITEM.RELATEDCUSTOMER_ID = CR.CUSTOMER_ID ";
                } else if(poolType == 3 && (minCustomerNo > -1) && (maxCustomerNo > -1)){
                    sqlTables += " ";
                    sqlWhere +=
                            " AND CUSTOMER.CUSTOMERNUMBER >= " + minCustomerNo +
                            " AND CUSTOMER.CUSTOMERNUMBER <= " + maxCustomerNo;
                    if ((minDepartmentNo > -1) && (maxDepartmentNo > -1))
                        sqlWhere += " AND DEPARTMENT.DEPARTMENTNUMBER >= " +
                            minDepartmentNo +
                            " AND DEPARTMENT.DEPARTMENTNUMBER <= " +
                            maxDepartmentNo;
                }
                // start - flag
                if (flag != null){
                    // Pool items match only the garment flag table, whatever flagType is. This
                    // means exactly three flag parameters.
                    sqlWhere += " AND UNIQUEITEM.UNIQUEITEM_ID in (select UNIQUEITEMFLAG.UNIQUEITEM_ID FROM " +
                                        " UNIQUEITEMFLAG WHERE FLAG_ID = ?  AND STARTDATE >= ? AND STARTDATE <= ? ) ";
                 }
                 // end - flag

                String sqlStatement =
                        "SELECT " + sqlColumns + " from " + sqlTables +
                        " where " + sqlWhere +
                        " order by " + ((poolType == 1)?"":"CUSTOMER.CUSTOMERNUMBER, ") + " UNIQUEITEM.PRIMARYID ";
                // Locking names a UNIQUEITEM column, so only UNIQUEITEM rows are locked and not
                // the outer-joined tables.
                if (testRun && isOracleServer())  sqlStatement += " for update of UNIQUEITEM.UNIQUEITEM_ID ";
                DbUtils.close(ps);
                ps = con.prepareStatement(sqlStatement);
                int index = 1;
                if ((minProductCode != null) && (maxProductCode != null)) {
                    ps.setString(index++, minProductCode);
                    ps.setString(index++, maxProductCode);
                    if ((minSizeCode != null) && (maxSizeCode != null)) {
                        ps.setString(index++, minSizeCode);
                        ps.setString(index++, maxSizeCode);
                    }
                }
                if ((minDate != null) && (maxDate != null)){
                    ps.setDate(index++, minDate);
                    ps.setDate(index++, maxDate);
                }
                if ((minLastScannedDate != null) &&
                    (maxLastScannedDate != null)) {
                    ps.setDate(index++, minLastScannedDate);
                    ps.setDate(index++, maxLastScannedDate);
                }
                // customerRelatedID is bound only for poolType 2, matching the single placeholder
                // added for that type.
                if(poolType == 2)
                    ps.setLong(index++, customerRelatedID);
                if(flag != null){
                    ps.setLong(index++, flag.getID());
                    ps.setDate(index++, flagStartDate_StartDate);
                    ps.setDate(index++, flagStartDate_EndDate);
                }
                rs = ps.executeQuery();

                while (rs.next()) {
                    UniqueItemPool uniqueItemPool =
                            new UniqueItemPool(rs.getLong(1)); // UniqueItem_ID
                    uniqueItemPool.setPoolItem(1);
                    uniqueItemPool.setPrimaryID(rs.getString(2)); // PrimaryID
                    long dipID = rs.getLong(3); // distributionpoint_ID
                    // wasNull checks the distribution point ID. When it is null, the department
                    // and customer columns are not read.
                    if (rs.wasNull() == false) {
                        uniqueItemPool.setDistributionPoint(new DistributionPoint(dipID));
                        uniqueItemPool.getDistributionPoint().setDepartment(new Department(rs.getLong(4))); // department_ID
                        uniqueItemPool.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(
                                5))); // Customer_ID
                        uniqueItemPool.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(6)); // CUSTOMERNUMBER
                        uniqueItemPool.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(7)); // CUSTOMER Name
                    } else { // if DistributionPoint is null for item, leave blank
                        uniqueItemPool.setDistributionPoint(null);
                    }
                    // Optional columns start at 8, after the seven fixed ones. For example, with
                    // poolType 2 and the setting on, CR number is 8, CR name is 9 and NOTDELIVERED
                    // is 10.
                    int idx = 8;
                    if(poolType == 2){
                        // The related customer ID is taken from the parameter rather than from the
                        // row, since the query filtered on it.
                        uniqueItemPool.setRelatedCustomer(new Customer(customerRelatedID));
                        uniqueItemPool.getRelatedCustomer().setNumber(rs.getLong(idx++));
                        uniqueItemPool.getRelatedCustomer().setName(rs.getString(idx++));
                    }
                    if(settingRagInBatchDelivered == 1)
                    uniqueItemPool.setNotDelivered("Y".equalsIgnoreCase(rs.getString(idx++)));
                    al.add(uniqueItemPool);
                }
            }
        }
        catch (Exception e) {
            // Errors go to the shared handler. If that returns, the items collected before the
            // failure are still returned.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Only the last result set and statement are closed here. Earlier statements are
            // closed before each reuse.
            DbUtils.close(rs, ps);
        }
        return al;
    }
}
