package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {
    
    private IPDPackingNote pdPackingNote;
    private IPDReasonCode pdReasonCode;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    

    
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList getAllDeliveryVariationssLoadOpt(Transaction trans, SelectionCriteria sc, 
        boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException {

        final Pattern splitFields = Pattern.compile("(\\d+)\\*(\\d+)\\*(\\d+)");

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        ArrayList al = null;
        long pnid = 0;
        long cnid = 0;
        long languageID = getSession().getCurrentLanguage().getID();
        // Average Del Qty for Delivery Variations
        boolean calculateAvgQty = false;
        // In conversion sessions the average is never calculated. A failure reading the setting is
        // only logged and leaves it off.
        if (!getSession().isConversion()) {
            try {
                calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        
        boolean isShowDelVarBillingMethod = false;
        try {
            // Only the value 1 enables the billing method. A failure reading the setting is logged
            // and leaves it disabled.
            isShowDelVarBillingMethod = AppServer.getIntSettingValue("SHOWDELVARBILLINGMETHOD") == 1;
        } catch (Exception e) {
            isShowDelVarBillingMethod = false;
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        
        try {
            String sqlStatement = "";
            String sqlStatement1 = "select d.customer_id\n" +
                                "  from deliveryvariations dv, distributionpoint dp, department d\n" +
                                " where dp.distributionpoint_id = dv.distributionpoint_id\n" +
                                "   and dp.department_id = d.department_id\n" +
                                "   and dv.deliveryvariations_id = ?";
            // Prepared once and re-executed for each row when the billing method is shown, so the
            // statement is not reparsed per row.
            stmt1 = con.prepareStatement(sqlStatement1);

            long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

            long workstationId = getSession().getWorkstationID();
            // if exists the condition 'coloredPlantDepartment' the query will show
            // the plantdepartment with different colour
            SelectionCriteria.ConditionObject co = null;
            // coloredPlantDepartment is only a flag for this method and is removed before the
            // WHERE clause is built. A plant id of -1 means none was found, and it makes every row
            // report the same plant.
            co = sc.getConditionForField("coloredPlantDepartment");
            long plantIdOfWorkstationPlantDepartment = -1;
            if (co != null) {
                sc.removeCondition(co);
                // if the workstation id is 0 the query won't return results
                if (workstationId > 0) {
                    // simple query to get the plant id of the plant department
                    sqlStatement = "SELECT pd.plant_id \n" +
                                    "FROM workstation w, plantdepartment pd \n" +
                                    "WHERE w.workstation_id = ? \n" +
                                    "      AND w.plantdepartment_id = pd.plantdepartment_id ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, workstationId);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        plantIdOfWorkstationPlantDepartment = rs.getLong(1);
                        // handle if the plant id is null
                        if (rs.wasNull()) {
                            plantIdOfWorkstationPlantDepartment = -1;
                        }
                    }
                    rs.close();
                    stmt.close();
                }
            }
            // Rows are grouped on every non-aggregated column. COUNT gives the number of merged
            // lines, and MAX supplies one representative id, cause note, user and timestamp for
            // the group.
            sqlStatement = "SELECT COUNT(DV.DELIVERYVARIATIONS_ID), MAX(DV.DELIVERYVARIATIONS_ID), DV.PACKINGNOTE_ID, " + 
                    "DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, " + 
                    "DV.DELIVERYDATE, DV.ORIGIN, SUM(DV.AMOUNT), DV.FIXEDAMOUNT, DV.REFERENCE, DV.PROCESSED, " +
                    "MAX(DV.CAUSENOTE_ID), DV.UPDATERENTQTY, DV.ADDTOEXISTINGPN, DV.ADJUSTMENTREASON_ID, " +
                    "MAX(DV.SYSTEMUSER_ID), MAX(DV.TIMESTAMP),  DV.ENDDATE, DV.SOILCOUNTSUBTYPE, " +
                    " P.CODE, " + getCFsDescriptionSubSelect("DV.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                     ", " +
                    " SD.CODE, " +  getCFsDescriptionSubSelect("DV.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) +  
                    ", " +
                    " FM.CODE, " + getCFsDescriptionSubSelect("DV.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID)) +    
                    ", " + 
                    " MAX(P.PACKINGSEQUENCE), MAX(PS.SEQUENCENUMBER), MAX(DV.weborderline_id), " +
                    " (SELECT WO.WEBORDERNUMBER FROM WEBORDER WO WHERE WO.WEBORDER_ID = (SELECT WOL.WEBORDER_ID FROM WEBORDERLINE WOL WHERE WOL.WEBORDERLINE_ID=DV.WEBORDERLINE_ID)) " +
                    " ,MAX(DV.PLANTDEPARTMENT_ID), PD.CODE, PD.DESCRIPTION, " +
                    " MAX(DV.OLDPLANTDEPARTMENT_ID), OPD.CODE, OPD.DESCRIPTION, " +
                    " DV.REASONCODE_ID, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.PRODUCTCONVERSIONCPL_ID "; 
            // The average columns are only added when the caller asks for them and the
            // SHOWAVGDELQTY setting is on. The same pair of flags guards the reads further down,
            // so both places must change together.
            if (bIntcalculateAvgQty && calculateAvgQty){
                sqlStatement = sqlStatement + ", " + 
                       // quantity delivered and number of deliveries in the 24 weeks up to the delivery date
                       "(SELECT /*+ index(A XSPEEDDELIVERYHISTORY) */ SUM(A.AMOUNTDELIVERED) " +
                       "          FROM DELIVERYHISTORY A " +
                       "         WHERE A.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID " +
                       "           AND A.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7 " +
                       "           AND A.DELIVERYDATE <= DV.DELIVERYDATE " +
                       "           AND A.PRODUCT_LINK_ID = DV.PRODUCT_ID " +
                       "           AND A.SIZEDEFINITION_LINK_ID = DV.SIZEDEFINITION_ID " +
                       "           AND A.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID) DELQTY, " +
                       "       (SELECT COUNT(DISTINCT B.DELIVERYDATE) " +
                       "          FROM DELIVERYHISTORY B " +
                       "         WHERE B.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID " +
                       "           AND B.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7 " +
                       "           AND B.DELIVERYDATE <= DV.DELIVERYDATE) NODELIVERIES ";
            }

            boolean calcDelOnPN = false;
            Object calcDelOnPNValue = null;
            Object outstandingAmountValue = null;
            if (sc != null) { 
                co = sc.getConditionForField("CalcDelOnPN"); 
               
                if (co != null) {
                    calcDelOnPN = true;
                    sqlStatement += " , (SELECT SUM (PNL.TOBEDELIVEREDAMOUNT) " +
                                    " FROM PACKINGNOTELINE PNL WHERE ";
                    
                    sqlStatement += " PNL.PACKINGNOTE_ID = ? AND ";
                    calcDelOnPNValue = co.value;
                    
                    sqlStatement += " PNL.PRODUCT_ID = DV.PRODUCT_ID AND " + 
                                                     " PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID AND " + 
                                                     " PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID) ";
                    
                    // Consumed conditions are removed from sc so that getSQLWhere does not render
                    // them again as ordinary field filters.
                    sc.removeCondition(sc.getConditionForField("CalcDelOnPN"));                    
                }
            }
 
            sqlStatement += ", 0 COUNTSEQUENCE, " +
                            "    (SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID ||' '|| PLPC.CHARGEWASHESONLYFORCOG " +
                            "      FROM PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " + 
                            "      WHERE DV.PRODUCT_ID = PLPC.PRODUCT_ID AND DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND ? >= PLPC.DATEACTIVE AND PLPC.DATEINACTIVE > ? " +
                            "      AND DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID) " +
                            " , PD.PLANT_ID "; 
            
            // the scrutiny columns are only selected when scrutiny is enabled
            if (hasScrutiny()) {
                // The 0 column is read into the permanent circulating inventory. When
                // fromDeliveryVariations is also set, the CircInventory value later replaces it.
                sqlStatement +=  " , dv.scrutinystatus, " + 
                                " 0, " +
                
                                "        (SELECT /*+ index( PN XSPEEDPACKINGNOTE)*/" +
                                "                SUM(PNL.DELIVEREDAMOUNT) " +
                                "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP " +
                                "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                                "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                                "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " +
                                "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID " +
                                "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                                "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
                                "            AND PN.STATUS_ID = ? " +
                                "           and PN.DELIVERYDATE between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?) " +
                                "                                       and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) " +
                                "           and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
            }
            boolean fromDeliveryVariations = false;        
            // circulating inventory column, formatted as "rentalQty*permanentQty*countSequence"
            if (sc != null) {
                co = sc.getConditionForField("fromDeliveryVariations"); 
                if (co != null) {                    
                    sqlStatement += ", (SELECT (coalesce(sum(R.QUANTITY), 0)  ) || '*' || " +
                            (hasScrutiny() ? (
                            " coalesce(sum ( \n   case when r.origin <> 2 then r.quantity \n" +
                            "   \t\t\telse 0\n   end\n  ), 0 ) ")
                            : "0") +
                            " || '*' || coalesce (min(PLPD.Countsequence), 0)\n" +
                            "          FROM PRODUCTLISTPERDISTRIBPOINT PLPD left outer join RENTALQTYADJUSTMENT R on\n" +
                            "               R.PRODUCTLISTPERDISTRIBPOINT_ID =  PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                            "           WHERE  PLPD.DISTRIBUTIONPOINT_ID = dv.distributionpoint_id\n" +
                            "           AND PLPD.PRODUCT_ID = DV.PRODUCT_ID\n" +
                            "           AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID\n" +
                            "           AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\n" +
                            "           and R.ADJUSTMENTDATE <= DV.DELIVERYDATE) CircInventory ";
                    sc.removeCondition(sc.getConditionForField("fromDeliveryVariations"));   
                    fromDeliveryVariations = true;
                } else {
                    // Without rental data the value is "0*0*countSequence", which still has the
                    // three-field shape. It is not parsed because fromDeliveryVariations stays
                    // false.
                    sqlStatement += ", 0 || '*' || 0 || '*' "
                    + " || (SELECT coalesce(PLPD.COUNTSEQUENCE, 0) FROM PRODUCTLISTPERDISTRIBPOINT PLPD "
                    + "  WHERE PLPD.PRODUCT_ID = DV.PRODUCT_ID "
                    + "    AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID "
                    + "    AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID  "
                    + "    AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID )"
                    + " CircInventory ";
                }
            }

                                
            sqlStatement +=  " FROM DELIVERYVARIATIONS DV " + 
                                " LEFT OUTER JOIN PLANTDEPARTMENT PD ON DV.PLANTDEPARTMENT_ID=PD.PLANTDEPARTMENT_ID " +
                                " LEFT OUTER JOIN PLANTDEPARTMENT OPD ON DV.OLDPLANTDEPARTMENT_ID=OPD.PLANTDEPARTMENT_ID " +
                                ", PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD, FINISHINGMETHOD FM " + 
                                " WHERE " +
                                (filterPNnull ? " NVL(DV.PACKINGNOTE_ID, 0) = 0 AND " : "") +
                                (filterProcessed ? " DV.PROCESSED = 'N' AND " : "") +
                                "       DV.PRODUCT_ID = P.PRODUCT_ID AND DV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND " +
                                "       DV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  AND " + 
                                "       PS.PRODUCT_ID = P.PRODUCT_ID AND PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID  ";
            if (sc != null) { 
                co = sc.getConditionForField("OutstandingAmount"); 
                if (co != null) {
                    // Positive variations always pass. A negative one passes only when the packing
                    // note lines plus the variation stay at or above zero. For example, 5 + (-3) =
                    // 2 is kept, while 2 + (-3) is dropped.
                    sqlStatement +=  " AND (DV.AMOUNT > 0 OR "+ 
                                     " (DV.AMOUNT < 0 AND "
                                    +" (SELECT (SUM(PNL.TOBEDELIVEREDAMOUNT) )  "
                                    +" FROM PACKINGNOTELINE PNL WHERE "
                                    +" PNL.PACKINGNOTE_ID = ? AND"
                                    +" PNL.PRODUCT_ID = DV.PRODUCT_ID AND " + 
                                    " PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID AND " + 
                                    " PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID)+ DV.AMOUNT >= 0) ) ";
                // The value is bound to the single placeholder inside the subselect above.
                outstandingAmountValue = co.value;
                sc.removeCondition(sc.getConditionForField("OutstandingAmount"));                    
                }
            }


            String sqlWhere = getSQLWhere(sc);
            
            if (sqlWhere != null) { 
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere); 
            }

            sqlStatement = sqlStatement.concat(" GROUP BY DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.PACKINGNOTE_ID, DV.PROCESSED, DV.DELIVERYDATE, DV.ORIGIN, DV.UPDATERENTQTY, DV.ADDTOEXISTINGPN, DV.SOILCOUNTSUBTYPE, DV.WEBORDERLINE_ID, DV.REFERENCE, DV.REASONCODE_ID, DV.ADJUSTMENTREASON_ID, DV.ENDDATE, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.PRODUCTCONVERSIONCPL_ID, P.CODE, PD.CODE, PD.DESCRIPTION, OPD.CODE, OPD.DESCRIPTION ,SD.CODE,FM.CODE, PD.PLANT_ID,P.PACKINGSEQUENCE,PS.SEQUENCENUMBER, DV.FIXEDAMOUNT, dv.scrutinystatus ");

            // sort by product
            sqlStatement = sqlStatement.concat(" ORDER BY P.PACKINGSEQUENCE, P.CODE, PS.SEQUENCENUMBER, SD.CODE, FM.CODE");
            // Placeholders are bound in the order they appear in the SQL text: the optional
            // packing note subselect in the select list, the two dates of the customer product
            // list subselect, the two scrutiny values, then the OutstandingAmount subselect in the
            // WHERE clause, and last the binds of the remaining selection criteria. Adding a
            // placeholder anywhere means adding its bind at the same position here.
            stmt = con.prepareStatement(sqlStatement);
            int bindIndex = 1;
            if (calcDelOnPN) {
                stmt.setObject(bindIndex++, calcDelOnPNValue);
            }
            // Both dates bind today's date to the active window test DATEACTIVE <= today <
            // DATEINACTIVE.
            stmt.setDate(bindIndex++, new java.sql.Date(System.currentTimeMillis()));            
            stmt.setDate(bindIndex++, new java.sql.Date(System.currentTimeMillis()));

            if (hasScrutiny()) {
                stmt.setLong(bindIndex++, statusPNProcessed);
                // The day offset is 7 times the setting, so a setting of 4 looks back 28 days.
                stmt.setLong(bindIndex++, 7L * getWeekAvgQtyPerDaySystemSetting());
            }

            if (outstandingAmountValue != null) {
                stmt.setObject(bindIndex++, outstandingAmountValue);
            }
            
            if (sqlWhere != null) { 
                doBindVariables(bindIndex, stmt, sc);
            }

            rs = stmt.executeQuery();
            
            // The fetch size is only a starting capacity; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            Date today = new java.sql.Date(System.currentTimeMillis());

            // Columns are read strictly by position through i, in the order the select list was
            // built. Every optional column block read below must be read under the same flag that
            // added it to the SQL, or all later columns shift.
            while (rs.next()) {
                int i = 1;
                
                // number of grouped delivery variation lines
                int noDV = rs.getInt(i++);
                
                long id = rs.getLong(i++); 
                DeliveryVariations dv = new DeliveryVariations(id);
                // The id is MAX of the group, so with more than one line it identifies only one of
                // the merged rows.
                dv.setMultipleDVLines(noDV > 1);
                
                // Both a null packing note and an id of 0 mean no packing note, matching the
                // NVL(..., 0) = 0 filter.
                pnid = rs.getLong(i++);
                if (rs.wasNull() || pnid == 0) {
                    dv.setPackingNote(null);
                } else {
                    dv.setPackingNote(new PackingNote(pnid));
                }                
                
                dv.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                Product product = new Product(rs.getLong(i++));
                ProductSize size = new ProductSize(rs.getLong(i++));
                FinishingMethod fin = new FinishingMethod(rs.getLong(i++));
                dv.setDeliveryDate(rs.getDate(i++));
                dv.setOrigin(rs.getInt(i++));
                dv.setAmount(rs.getInt(i++));
                // The original amount keeps the loaded value so it can be compared after the
                // amount is edited.
                dv.setOriginalAmount(dv.getAmount());
                // FIXEDAMOUNT and PROCESSED are compared with equals on the fetched string, so
                // these columns must never be null. The other flags use "Y".equals and accept
                // null.
                dv.setFixedAmount(rs.getString(i++).equals("Y"));
                dv.setReference(rs.getString(i++));
                dv.setProcessed(rs.getString(i++).equals("Y"));

                cnid = rs.getLong(i++);
                if (rs.wasNull() || cnid == 0) {
                    dv.setCauseNote(null);
                } else {
                    dv.setCauseNote(new PackingNote(cnid));
                    pdPackingNote.loadInfo(trans, dv.getCauseNote());
                }
                
                dv.setUpdateRentQty("Y".equals(rs.getString(i++)));
                dv.setAddToExistingPN("Y".equals(rs.getString(i++)));
      
                long id15 = rs.getLong(i++);
                if (rs.wasNull()) {
                    dv.setAdjustmentReason(null);
                } else {
                    dv.setAdjustmentReason(new ReasonCode(id15));
                    pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());
                }
                
                dv.setSystemUserID(rs.getLong(i++));
                dv.setTimestamp(rs.getTimestamp(i++));
                
                dv.setEndDate(rs.getDate(i++));
                
                dv.setSoilCountSubType(rs.getInt(i++));
                product.setCode(rs.getString(i++));
                product.addDescription(new DescriptionObject(
                    ' ',
                    getSession().getCurrentLanguage(),
                    rs.getString(i++)));

                size.setCode(rs.getString(i++));
                size.addDescription(new DescriptionObject(
                    ' ',
                    getSession().getCurrentLanguage(),
                    rs.getString(i++)));
                
                fin.setCode(rs.getString(i++));
                fin.addDescription(new DescriptionObject(
                    ' ',
                    getSession().getCurrentLanguage(),
                    rs.getString(i++)));
                dv.setFinishingMethod(fin);
                product.setPackingSequence(rs.getInt(i++));
                dv.setProduct(product);
                
                size.setSequenceNumber(rs.getShort(i++));
                dv.setSizeDefinition(size);
                // The web order number column always follows the web order line column. When the
                // line is null its number is skipped with i++ so the next column still lines up.
                long weborderLineID = rs.getLong(i++);
                if (!rs.wasNull()) {
                    long webOrderNumber = rs.getLong(i++);
                    dv.setWebOrderLine(new WebOrderLine(weborderLineID));
                    dv.getWebOrderLine().setWebOrder(new WebOrder(-1));
                    dv.getWebOrderLine().getWebOrder().setWebOrderNumber(webOrderNumber);
                } else {
                    i++;
                }

                // Each plant department is read as an id followed by code and description. When
                // the id is null both text columns are skipped so that the reading position stays
                // aligned.
                long idPlantDepartment = rs.getLong(i++);
                if (rs.wasNull()) {
                    dv.setPlantDepartment(null);
                    i++;
                    i++;
                } else {
                    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                    dv.getPlantDepartment().setCode(rs.getString(i++));
                    dv.getPlantDepartment().setDescription(rs.getString(i++));
                }
                
                long idOldPlantDepartment = rs.getLong(i++);
                if (rs.wasNull()) {
                    dv.setOldPlantDepartment(null);
                    i++;
                    i++;
                } else {
                    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                    dv.getOldPlantDepartment().setCode(rs.getString(i++));
                    dv.getOldPlantDepartment().setDescription(rs.getString(i++));
                }
                long reasonCodeId = rs.getLong(i++);
                if (!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode(reasonCodeId));
                    pdReasonCode.loadInfo(trans, dv.getReasonCode());
                }
                dv.setChargeStartDate(rs.getDate(i++));
                dv.setSoilCountDate(rs.getDate(i++));
                
                id = rs.getLong(i++); 
                if (!rs.wasNull()) {
                    dv.setProductConversionCPL(new ProductConversionCPL(id));
                    // The remark is fetched with one extra query per row that has a conversion id.
                    String remark = (String) selectOneColumnGeneric(trans, "SELECT PCCPL.REMARK " + 
                                                         "  FROM PRODUCTCONVERSIONCPL PCCPL " +
                                                         " WHERE PCCPL.PRODUCTCONVERSIONCPL_ID = " + id);
                    dv.getProductConversionCPL().setRemark(remark);
                }
                
                // Average Del Qty for Delivery Variations
                if (bIntcalculateAvgQty && calculateAvgQty){
                    int delQty = rs.getInt(i++);
                    int nrDeliv = rs.getInt(i++);
                    if (nrDeliv > 0){
                        // This is integer division, so 250 delivered over 24 deliveries gives 10.
                        // With no deliveries in the window the average stays unset instead of
                        // dividing by zero.
                        dv.setAvgDeliveredQty(delQty / nrDeliv);
                    }
                }
                
                if (calcDelOnPN) {
                    dv.setDelOnPNL(rs.getInt(i++));
                    // The net quantity is what is already on the packing note plus this variation.
                    // For example, 10 + (-4) = 6.
                    dv.setNetQty(dv.getDelOnPNL() + dv.getAmount());                    
                }
              
                
                // This is the constant 0 COUNTSEQUENCE column. When fromDeliveryVariations is set,
                // the third field of CircInventory overwrites it further down.
                dv.setCountSequence(rs.getShort(i++));
                // "<productlistpercustomer id> <charge washes only for COG>"
                String commonField = rs.getString(i++);
                
                if (commonField != null && commonField.trim().length() > 0) {
                    long plpcID = Long.parseLong(commonField.subSequence(0, commonField.indexOf(' ')).toString());
                    int chargeWashes = Integer.parseInt(commonField.subSequence(commonField.indexOf(' ') + 1,
                                                                                commonField.length()).toString());
                    
                    ArrayList prices = pdProductListPerCustomer.getPrices(trans, plpcID, dv.getProduct().getID(), 
                        dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), today);
                    
                    // The first two entries of prices are compared against -1, which stands for no
                    // price. When both are -1 the price is null.
                    if (((Double) prices.get(0)).doubleValue() == -1d &&
                        ((Double) prices.get(1)).doubleValue() == -1d) {
                            dv.setPrice(null);
                    } else if (chargeWashes == 1) {
                        if (((Double) prices.get(0)).doubleValue() != -1d &&
                            ((Double) prices.get(1)).doubleValue() != -1d ) {
                                dv.setPrice(-1d);
                        } else if (((Double) prices.get(0)).doubleValue() != -1d) {
                            dv.setPrice((Double) prices.get(0));
                        } else {
                            dv.setPrice((Double) prices.get(1));
                        }
                    } else if (chargeWashes == 3) {
                        dv.setPrice((Double) prices.get(0));
                    } else if (chargeWashes == 2) {
                        dv.setPrice((Double) prices.get(1));
                    } else {
                        dv.setPrice((Double) prices.get(1));
                    }
                }

                // check for the plant department
                long plantId = rs.getLong(i++);
                // When the row has no plant, or the workstation plant is unknown (-1), the row is
                // treated as the same plant so that it is not highlighted.
                if (!rs.wasNull() && plantIdOfWorkstationPlantDepartment >= 0) {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(plantIdOfWorkstationPlantDepartment == plantId);
                } else {
                    // if it no exists workstationId or plant id was not found the query must not set the plant department color
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(true);
                }

                if(hasScrutiny()) {
                    dv.setScrutinyStatus(rs.getInt(i++));
                    dv.setPermanentCircInv(rs.getInt(i++));
                    // The summed delivered amount is divided by the same setting and rounded. For
                    // example, 130 with a setting of 4 gives 32.5, which rounds to 33.
                    dv.setAverageLastXWeeks((int) Math.round(rs.getDouble(i++) / getWeekAvgQtyPerDaySystemSetting()));
                }
                
                if(fromDeliveryVariations) {
                    int j = i++;
                    String s = rs.getString(j);
                    // The value has the form "rental*permanent*countSequence", for example
                    // "12*8*3". If the string does not match three digit groups, the values read
                    // earlier are kept.
                    final Matcher m = splitFields.matcher(s);
                    if (m.matches()) {
                        dv.setRqaDTO(ABSUtil.toInt(m.group(1), 0));
                        dv.setPermanentCircInv(ABSUtil.toInt(m.group(2), 0));
                        dv.setCountSequence(Short.parseShort(m.group(3)));
                    }
                }
                
                // Show Delivery Variation billing method
                if (isShowDelVarBillingMethod) {
                    long customerID = -1;
                    // executing the statement using a predefined statement - no need to re-create it and/or reparse it
                    stmt1.setLong(1, dv.getID());
                    rs1 = stmt1.executeQuery();
                    // customerID stays -1 when the variation's distribution point has no
                    // department row, and then no billing method is looked up.
                    if (rs1.next()) customerID = rs1.getLong(1);
                    
                    if (dv.getProduct() != null && dv.getSizeDefinition() != null && dv.getFinishingMethod() != null && dv.getDeliveryDate() != null && customerID != -1) {
                        try {
                            // get order billing method
                            int billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(trans, customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDeliveryDate());
                            dv.setBillingMethod(billingMethod); 
                        } catch (Exception ex) {
                            // A failing billing method lookup is handled per row, and loading
                            // continues with the next variation.
                            ExceptionHandlerServer.handle(ex);
                        }
                        
                        DbUtils.close(rs1);
                    }
                }
                
                al.add(dv);
            }
                        
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Both statements and their result sets are closed whether the query succeeded or
            // failed.
            DbUtils.close(rs, stmt);
            DbUtils.close(rs1, stmt1);
        }
        return al;
    }    
}
