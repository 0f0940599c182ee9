package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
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
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {
    private IPDPackingNote pdPackingNote;
    private IPDReasonCode pdReasonCode;
    private IPDProductListPerCustomer pdProductListPerCustomer;

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean bIntcalculateAvgQty,
    		boolean filterPNnull, boolean filterProcessed)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null, stmt1 = null;
        ResultSet rs = null, rs1 = null;
        ArrayList al = null;

        long pnid = 0, cnid = 0, custid;

        long languageID = getSession().getCurrentLanguage().getID();
        boolean calculateAvgQty = false;

        // The average delivery quantity is computed only outside a conversion session with a
        // business unit set, and only when the SHOWAVGDELQTY setting is on. A failure reading the
        // setting is logged and leaves it off.
        if (!getSession().isConversion()) {
            try {
                if (getSession().getCurrentBusinessUnit() != null) {
                    calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }

        try {
            String sqlStatement = "";
            String sqlStatement1 = "select d.customer_id\n"
                    + "  from deliveryvariations dv, distributionpoint dp, department d\n"
                    + " where dp.distributionpoint_id = dv.distributionpoint_id\n"
                    + "   and dp.department_id = d.department_id\n"
                    + "   and dv.deliveryvariations_id = ?";
            stmt1 = con.prepareStatement(sqlStatement1);

            long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
            long workstationId = getSession().getWorkstationID();

            SelectionCriteria.ConditionObject co = null;

            // The condition is only a flag: it is taken out of the criteria so it never turns into
            // SQL, and its presence triggers the workstation plant lookup.
            co = sc != null ? sc.getConditionForField("coloredPlantDepartment") : null;
            long plantIdOfWorkstationPlantDepartment = -1;
            if (co != null) {
                sc.removeCondition(co);
                if (workstationId > 0) {
                    // Retrieve PlantId of the PlantDepartment associated with the current Workstation
                    sqlStatement = "SELECT pd.plant_id \n" +
                            "FROM workstation w, plantdepartment pd \n" +
                            "WHERE w.workstation_id = ? \n" +
                            "      AND w.plantdepartment_id = pd.plantdepartment_id ";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, workstationId);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        plantIdOfWorkstationPlantDepartment = rs.getLong(1);
                        if (rs.wasNull()) {
                            // A null plant id gets the -1 default, which later counts every
                            // variation as the same plant.
                            plantIdOfWorkstationPlantDepartment = -1;
                        }
                    }
                    rs.close();
                    stmt.close();
                }
           }

            sqlStatement =
                    "SELECT DV.DELIVERYVARIATIONS_ID, DV.PACKINGNOTE_ID, DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, "
                    + "DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.DELIVERYDATE, DV.ORIGIN, DV.AMOUNT, "
                    + "DV.FIXEDAMOUNT, DV.REFERENCE, DV.PROCESSED, DV.CAUSENOTE_ID, DV.UPDATERENTQTY, "
                    + "DV.ADJUSTMENTREASON_ID, DV.SYSTEMUSER_ID, DV.TIMESTAMP,  DV.ENDDATE, DV.SOILCOUNTSUBTYPE,  "
                    + "P.CODE, "
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + ", "
                    + " SD.CODE, "
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))
                    + ", "
                    + " FM.CODE, "
                    + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID))
                    + ", "
                    + " P.PACKINGSEQUENCE, "
                    + " PS.SEQUENCENUMBER, DV.weborderline_id, "
                    + " (select wo.webordernumber from weborder wo where wo.weborder_id = (select wol.weborder_id from weborderline wol where wol.weborderline_id=DV.WEBORDERLINE_ID))\n"
                    + " ,dv.plantdepartment_id, pd.code, pd.description,  \n"
                    + " dv.oldplantdepartment_id, opd.code, opd.description, "
                    + " dv.reasonCode_id, dv.chargeStartDate, dv.soilCountDate, dv.addtoexistingpn, dv.productconversioncpl_id, dv.cleanroombatch_id, "
                    + 
                    " (select pc.status\r\n" + 
                    "    from productconversion pc, \r\n" + 
                    "         productconversioncpl pccpl\r\n" + 
                    "   where pccpl.productconversion_id = pc.productconversion_id\r\n" + 
                    "     and pccpl.productconversioncpl_id = dv.productconversioncpl_id) "
                     ;
                     

            if (bIntcalculateAvgQty && calculateAvgQty == true) {
                sqlStatement += ", (select /*+index(a xspeeddeliveryhistory))*/ "
                        + "         sum(a.amountdelivered) "
                        + "          from deliveryhistory a "
                        + "         where a.distributionpoint_link_id = "
                        + "               DV.Distributionpoint_Id "
                        + "           and a.deliverydate >= DV.Deliverydate - 24 * 7 "
                        + "           and a.deliverydate <= DV.Deliverydate "
                        + "           and a.product_link_id = DV.Product_Id "
                        + "           and a.sizedefinition_link_id = "
                        + "               DV.Sizedefinition_Id "
                        + "           and a.finishingmethod_id = DV.Finishingmethod_Id) delQty, "
                        + "       (select count(distinct b.deliverydate) "
                        + "          from deliveryhistory b "
                        + "         where b.distributionpoint_link_id = "
                        + "               DV.Distributionpoint_Id "
                        + "           and b.deliverydate >= DV.Deliverydate - 24 * 7 "
                        + "           and b.deliverydate <= DV.Deliverydate) noDeliveries ";
            }

            boolean calcDelOnPN = false;
            Object calcDelOnPNPackingNoteId = null;
            if (sc != null) {
                co = sc.getConditionForField("CalcDelOnPN");
                if (co != null) {
                    calcDelOnPN = true;
                    sqlStatement += " , (select sum (pnl.tobedeliveredAmount) " +
                            " from packingnoteline pnl where ";

                    //all the lines of the current packingnote
                    sqlStatement += " pnl.packingnote_id = ? and ";
                    // The packing note id is kept aside and bound first, because this fragment
                    // comes before every other placeholder in the statement.
                    calcDelOnPNPackingNoteId = co.value;

                    sqlStatement += " pnl.product_id = dv.product_id and " +
                                    " pnl.sizedefinition_id = dv.sizedefinition_id and " +
                                    " pnl.finishingmethod_id = dv.finishingmethod_id) ";

                    // Pseudo fields are removed before getSQLWhere so they don't become real
                    // column conditions.
                    sc.removeCondition(sc.getConditionForField("CalcDelOnPN"));
                }
            }

            sqlStatement += ", (select PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD " +
                    "  where PLPD.PRODUCT_ID = DV.PRODUCT_ID " +
                    "    AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                    "\t\t AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID  " +
                    " \t AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID ), " +

                "    (select PLPC.PRODUCTLISTPERCUSTOMER_ID ||' '|| PLPC.CHARGEWASHESONLYFORCOG " +
                "      from deliveryvariations dv2, PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP " +
                "      where dv2.PRODUCT_ID = PLPC.PRODUCT_ID AND dv2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " +
                        "AND dv2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID " +
                        "AND ? >= PLPC.DATEACTIVE AND PLPC.DATEINACTIVE > ? " +
                        "AND dv2.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                        "AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                        "and dv2.deliveryvariations_id = dv.deliveryvariations_id) " +
                    " , pd.plant_id"
            ;

         // Scrutiny fields
            if (hasScrutiny()) {
                    sqlStatement += ", " +
                            " DV.scrutinystatus , " +
                            "        (select sum(rqa.quantity) " +
                            "          from rentalqtyadjustment rqa, productlistperdistribpoint plpd " +
                            "         where rqa.adjustmentdate <= DV.deliverydate " +
                            "           and rqa.origin <> 2 " +
                            "           and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                            "           and plpd.distributionpoint_id = DV.distributionpoint_id " +
                            "           and plpd.product_id = DV.product_id " +
                            "           and plpd.sizedefinition_id =DV.sizedefinition_id " +
                            "           and plpd.finishingmethod_id=DV.finishingmethod_id), " +
                            "        (SELECT  /*+ index( PN XSPEEDPACKINGNOTE)*/" +
                            "             SUM(PNL.DELIVEREDAMOUNT) " +
                            "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP " +
                            "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                            "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                            "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " +
                            "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID " +
                            "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                            "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
                            "            AND PN.STATUS_ID = ? " +
                            "           and PN.DELIVERYDATE " +
                            "between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), " +
                            "cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?) " +
                            "                                       and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), " +
                            "cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) " +
                            "           and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
            }

            boolean fromDeliveryVariations = false;
            if (sc != null) {
                co = sc.getConditionForField("fromDeliveryVariations");
                if (co != null) {
                    fromDeliveryVariations = true;
                    sqlStatement =
                            sqlStatement + ", " +
                                    "(SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n" +
                                    "            WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n" +
                                    "                  AND PLPD.DISTRIBUTIONPOINT_ID = dv.distributionpoint_id   \n" +
                                    "                  AND PLPD.PRODUCT_ID = DV.PRODUCT_ID AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID   \n" +
                                    "                  AND R.ADJUSTMENTDATE <= DV.DELIVERYDATE) ";
                    sc.removeCondition(sc.getConditionForField("fromDeliveryVariations"));
                }
            }

            // The plant id placeholder comes after the scrutiny binds and before the
            // OutstandingAmount bind.
            sqlStatement += " ,(SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS WHERE PPS.PRODUCT_ID = DV.PRODUCT_ID AND PPS.PLANT_ID = ?) PACKINGPRODUCTSEQUENCE ";
            sqlStatement += " FROM DELIVERYVARIATIONS DV "
                    + " left outer join plantdepartment pd on dv.plantdepartment_id=pd.plantdepartment_id "
                    + " left outer join plantdepartment opd on dv.oldplantdepartment_id=opd.plantdepartment_id "
                    + ", PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD, FINISHINGMETHOD FM "
                    + " WHERE "

                    + (filterPNnull ? " nvl(DV.PACKINGNOTE_ID, 0) = 0 AND " : "")

                    + (filterProcessed ? " DV.PROCESSED = 'N' AND " : "")
                    + "       DV.PRODUCT_ID = P.PRODUCT_ID AND DV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND "
                    + "       DV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  AND "
                    + "       PS.PRODUCT_ID = P.PRODUCT_ID AND PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID  ";

            // Negative amounts only where the packing note still has enough to be delivered to absorb them
            boolean filterOutstandingAmount = false;
            Object outstandingAmountPackingNoteId = null;
            if (sc != null) {
                co = sc.getConditionForField("OutstandingAmount");
                if (co != null) {
                    filterOutstandingAmount = true;
                    outstandingAmountPackingNoteId = co.value;
                    // A negative variation is kept only when the note's to-be-delivered amount
                    // absorbs it, e.g. 5 on the note with -3 passes and -6 fails. A null sum makes
                    // the comparison unknown, which drops the row.
                    sqlStatement = sqlStatement + " and (DV.AMOUNT > 0 OR "
                            + " (DV.AMOUNT < 0 AND "
                            //all the products delivered in the PN
                            + " (select (sum(pnl.tobedeliveredAmount) )  "
                            + " from packingnoteline pnl where "

                            //all the lines of the current packingnote
                            + " pnl.packingnote_id = ? and "
                            + " pnl.product_id = dv.product_id and "
                            + " pnl.sizedefinition_id = dv.sizedefinition_id and "
                            + " pnl.finishingmethod_id = dv.finishingmethod_id)+ dv.amount >= 0) ) ";
                    sc.removeCondition(sc.getConditionForField("OutstandingAmount"));
                }
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            sqlStatement = sqlStatement.concat(" ORDER BY P.PACKINGSEQUENCE, P.CODE, PS.SEQUENCENUMBER, "
                    + "SD.CODE, FM.CODE");

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in the order they appear in the final SQL text: the
            // CalcDelOnPN packing note id, the two dates for the customer product list subselect,
            // the scrutiny status and day window, the plant id for the plant packing sequence, the
            // OutstandingAmount packing note id, and finally the generic criteria. Moving any
            // fragment above means reordering these binds to match.
            int bindIndex = 1;
            if (calcDelOnPN) {
                stmt.setObject(bindIndex++, calcDelOnPNPackingNoteId);
            }
            // The same date fills both sides of the product list validity check: active on or
            // before today and inactive after today.
            stmt.setDate(bindIndex++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(bindIndex++, new java.sql.Date(System.currentTimeMillis()));

            if (hasScrutiny()) {
                stmt.setLong(bindIndex++, statusPNProcessed);
                // The scrutiny window reaches back this many days from the matching week date,
                // counting only packing notes on the same weekday.
                stmt.setLong(bindIndex++, 7L*getWeekAvgQtyPerDaySystemSetting());
            }

            stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getPlant().getID());

            if (filterOutstandingAmount) {
                stmt.setObject(bindIndex++, outstandingAmountPackingNoteId);
            }

            if (sqlWhere != null) {
                doBindVariables(bindIndex, stmt, sc);
            }

            rs = stmt.executeQuery();
            // Starts at the fetch size only as a capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

            while (rs.next()) {
                long id = rs.getLong(1);
                DeliveryVariations dv = new DeliveryVariations();

                dv.setID(id);
                pnid = rs.getLong(2);
                // A null or zero packing note id both mean the variation isn't on a packing note.
                if (rs.wasNull() || pnid == 0) {
                    dv.setPackingNote(null);
                } else {
                    dv.setPackingNote(new PackingNote(pnid));
                }

                dv.setDistributionPoint(new DistributionPoint(rs.getLong(3)));

                Product product = new Product(rs.getLong(4));
                product.setCode(rs.getString(20));
                product.addDescription(
                        new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(21)));
                int productPackingSequence = rs.getInt(26);
                product.setPackingSequence(productPackingSequence);
                dv.setProduct(product);

                ProductSize size = new ProductSize(rs.getLong(5));
                size.setCode(rs.getString(22));
                size.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(23)));
                size.setSequenceNumber(rs.getShort(27));
                dv.setSizeDefinition(size);

                FinishingMethod fin = new FinishingMethod(rs.getLong(6));
                fin.setCode(rs.getString(24));
                fin.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(25)));
                dv.setFinishingMethod(fin);

                dv.setDeliveryDate(rs.getDate(7));

                dv.setOrigin(rs.getInt(8));
                dv.setAmount(rs.getInt(9));
                // These flag columns are compared to "Y" on the returned string, so a null value
                // there throws.
                dv.setFixedAmount(rs.getString(10).equals("Y"));

                dv.setReference(rs.getString(11));

                dv.setProcessed(rs.getString(12).equals("Y"));

                cnid = rs.getLong(13);
                if (rs.wasNull() || cnid == 0) {
                    dv.setCauseNote(null);
                } else {
                    dv.setCauseNote(new PackingNote(cnid));
                    // A cause note that fails to load is dropped and doesn't stop the list.
                    try {
                        pdPackingNote.loadInfo(trans, dv.getCauseNote());
                    } catch (Exception ex) {
                        dv.setCauseNote(null);
                    }
                }
                dv.setUpdateRentQty(rs.getString(14).equals("Y"));
                long id15 = rs.getLong(15);
                if (rs.wasNull()) {
                    dv.setAdjustmentReason(null);
                } else {
                    dv.setAdjustmentReason(new ReasonCode(id15));
                    pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());
                }
                dv.setSystemUserID(rs.getLong(16));
                dv.setTimestamp(rs.getTimestamp(17));

                dv.setEndDate(rs.getDate(18));

                dv.setSoilCountSubType(rs.getInt(19));

                // From column 28 on, the position depends on which optional fragments were added,
                // so idx must advance exactly once per selected column, even when a value is null
                // and gets skipped.
                int idx = 28;

                long weborderLineID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    long webOrderNumber = rs.getLong(idx++);
                    dv.setWebOrderLine(new WebOrderLine(weborderLineID));
                    dv.getWebOrderLine().setWebOrder(new WebOrder(-1));
                    dv.getWebOrderLine().getWebOrder().setWebOrderNumber(webOrderNumber);
                } else {
                    // The web order number column is still present in the row when there is no web
                    // order line, so skip over it to keep later columns aligned.
                    idx++;
                }

                long idPlantDepartment = rs.getLong(idx++);
                if (rs.wasNull()) {
                    dv.setPlantDepartment(null);
                    // Skip the code and description columns of the missing plant department.
                    idx++;
                    idx++;
                } else {
                    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                    dv.getPlantDepartment().setCode(rs.getString(idx++));
                    dv.getPlantDepartment().setDescription(rs.getString(idx++));
                }

                long idOldPlantDepartment = rs.getLong(idx++);
                if (rs.wasNull()) {
                    dv.setOldPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                    dv.getOldPlantDepartment().setCode(rs.getString(idx++));
                    dv.getOldPlantDepartment().setDescription(rs.getString(idx++));
                }

                long reasonCodeId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode(reasonCodeId));
                    pdReasonCode.loadInfo(trans,dv.getReasonCode());
                }

                dv.setChargeStartDate(rs.getDate(idx++));
                dv.setSoilCountDate(rs.getDate(idx++));
                dv.setAddToExistingPN("Y".equals(rs.getString(idx++)));
                
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
	                dv.setProductConversionCPL(new ProductConversionCPL(id));
	                String remark = (String) selectOneColumnGeneric(trans,  
	                  "select pccpl.remark "
	                  + "  from productconversioncpl pccpl " 
	                  + " where pccpl.productconversioncpl_id = " + id);
	                dv.getProductConversionCPL().setRemark(remark);
	                int status = rs.getInt(idx++);
	                if (!rs.wasNull()) {
	                	dv.getProductConversionCPL().setProductConversion(new ProductConversion());
	                	dv.getProductConversionCPL().getProductConversion().setStatus(status);
	                }
                } else {
                	// The conversion status column sits right after the CPL id and must be skipped
                	// when there is no CPL.
                	idx++;
                }
                
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
	                dv.setCleanroomBatch(new CleanroomBatch(id));
                } else {
                	dv.setCleanroomBatch(null);
                }

                // Read order here has to match the order the fragments were appended to the
                // SELECT: average quantity, CalcDelOnPN, count sequence, customer product list,
                // plant id, scrutiny, fromDeliveryVariations, and plant packing sequence last.
                if (bIntcalculateAvgQty && calculateAvgQty == true) {
                    int delQty = rs.getInt(idx++);
                    int nrDeliv = rs.getInt(idx++);

                    if (nrDeliv > 0) {
                        // Integer division over the deliveries within 24 weeks (24 * 7 days)
                        // before the delivery date, e.g. 50 delivered over 4 delivery dates gives
                        // 12. With no deliveries the average is left unset instead of dividing by
                        // zero.
                        dv.setAvgDeliveredQty(delQty / nrDeliv);
                    }
                }

                if (calcDelOnPN) {
                    dv.setDelOnPNL(rs.getInt(idx++));
                    // Net quantity is what the current packing note already holds for this
                    // product, size and finishing method plus this variation, e.g. 10 on the note
                    // and an amount of -3 gives 7.
                    dv.setNetQty(dv.getDelOnPNL() + dv.getAmount());
                }

                dv.setCountSequence(rs.getShort(idx++));

                // The subselect returns the product list per customer id and its charge washes
                // setting joined by one space, e.g. "123 2"; both parts are split back out at that
                // space.
                String commonField = rs.getString(idx++);
                if (commonField != null && commonField.trim().length() > 0) {
                    long plpcID = Long.parseLong(commonField.subSequence(0, commonField.indexOf(' ')).toString());
                    int chargeWashes =
                            Integer.parseInt(commonField.subSequence(commonField.indexOf(' ') + 1,
                                    commonField.length()).toString());

                    ArrayList prices = pdProductListPerCustomer.getPrices(trans, plpcID,
                            dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(),
                            today);

                    // A price of -1 in either slot means no price exists; with both missing the
                    // variation gets no price.
                    if (((Double) prices.get(0)).doubleValue() == -1 && ((Double) prices.get(1)).doubleValue() == -1) {
                        dv.setPrice(null);
                    } else {
                        // Charge washes 1 uses whichever single price exists and sets -1.0 when
                        // both exist; 3 takes the first price, 2 and any other value take the
                        // second.
                        if (chargeWashes == 1) {
                            if (((Double) prices.get(0)).doubleValue() != -1 && ((Double) prices.get(1)).doubleValue()
                                    != -1) {
                                dv.setPrice(-1.0);
                            } else if (((Double) prices.get(0)).doubleValue() != -1) {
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
                }

                long plantId = rs.getLong(idx++);
                // With no workstation plant known, or no plant department on the variation, it
                // counts as the same plant.
                if (!rs.wasNull() && plantIdOfWorkstationPlantDepartment >= 0) {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(plantIdOfWorkstationPlantDepartment == plantId);
                } else {
                    dv.setSamePlantAsPlantDepartmentFromWorkstation(true);
                }

                if (hasScrutiny()) {
                    dv.setScrutinyStatus(rs.getInt(idx++));
                    dv.setPermanentCircInv(rs.getInt(idx++));
                    // The delivered sum covers 7 days per configured week, so dividing by the week
                    // setting gives an average per week, rounded to the nearest whole number.
                    dv.setAverageLastXWeeks((int) Math.round(rs.getDouble(idx++)/getWeekAvgQtyPerDaySystemSetting()));
                }

                if (fromDeliveryVariations) {
                    dv.setRqaDTO(rs.getInt(idx++));
                }

                int plantSpecificProductSequence = rs.getInt(idx++);
                boolean existsPlantSpecificProductSequence = !rs.wasNull();
                // A plant specific packing sequence overrides the product's own only when present
                // and greater than zero.
                if (existsPlantSpecificProductSequence && plantSpecificProductSequence > 0) {
                    dv.getProduct().setPackingSequence(plantSpecificProductSequence);
                }

                if (isShowDelVarBillingMethodSystemSetting()) {
                    custid = -1;

                    // Looks up the customer through distribution point and department, once per
                    // row, reusing the statement prepared up front.
                    stmt1.setLong(1, dv.getID());
                    rs1 = stmt1.executeQuery();
                    if (rs1.next()) {
                        custid = rs1.getLong(1);
                    }

                    if (dv.getProduct() != null && dv.getSizeDefinition() != null
                            && dv.getFinishingMethod() != null && dv.getDeliveryDate() != null && custid != -1) {
                        try {
                            int billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(trans, custid, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDeliveryDate());

                            dv.setBillingMethod(billingMethod);
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handle(ex);
                        }
                    }
                    DbUtils.close(rs1);
                }
                al.add(dv);

            }// while
        } catch (SQLException ex) {
            // SQL errors are passed to the handler and the method returns whatever was collected,
            // possibly null if the failure came before the list was created.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs1, stmt1);
        }
        return al;
    }
}
