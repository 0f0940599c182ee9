package obvatia.dal.delivery;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDProductSize pdProductSize;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDPackingNoteLinePerDelScheme pdPackingNoteLinePerDelScheme;
    private IPDPnLinePerDelSchemeNonSee pdPnLinePerDelSchemeNonSee;
    private IPDReasonCode pdReasonCode;
    private IPDCustomerWashPrice pdCustomerWashPrice;
    private static long sizeStarID = (long)-999;

    //***************************************************************************************

    @Override
    public ABSArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rsPLPC = null;
        java.sql.Date pnDate = null;
        long customerID = -1;
        boolean loadProductSizePackAmount = false;
        boolean hasPackingNoteLineDetails = false;
        boolean loadWashPriceTypeInfo = false;
        boolean   fromDeliveryNote = false;

        // Cached once per class through the static field; -999 marks "not yet loaded". The check
        // outside the lock lets two threads both fetch the id. That only repeats the lookup, since
        // both store the same value.
        if(sizeStarID == (long)-999) {
            synchronized(PDPackingNoteLine.class) {
                sizeStarID = pdSizeDefinition.getSizeStarID(trans);
            }
        }
        ABSArrayList al = null;
        boolean loadPLPC = false;
        // These conditions are control flags or bind values for the separate product-list query,
        // not columns of PACKINGNOTELINE. Each is removed so getSQLWhere does not turn it into a
        // filter on the main query. A flag counts as set when its condition is present, whatever
        // its value.
        if(sc != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("loadPLPC");
            if(co != null) {
                loadPLPC = true;
                sc.removeCondition(co);
            }            
            co = sc.getConditionForField("customerID");
            if(co != null) {
                // Without this condition, customerID stays -1 and pnDate stays null. Both are then
                // bound into the product-list query when loadPLPC is set.
                customerID = ((Long)co.value).longValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("pnDate");
            if(co != null) {
                pnDate = (java.sql.Date)co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("load_product_size");
            if(co != null) {
                loadProductSizePackAmount = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("hasPackingNoteLineDetails");
            if(co != null) {
                hasPackingNoteLineDetails = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("loadWashPriceTypeInfo");
            if(co != null) {
                loadWashPriceTypeInfo = true;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("fromDeliveryNote"); // only then the circulation inventory is read
            if(co != null) {
                fromDeliveryNote = true;
                sc.removeCondition(co);
            }
        }
        try {
            // Prepared once and re-executed for every line, with new bind values each time.
            if (loadPLPC) {
                stmtPLPC = con.prepareStatement("select " +
                                  "/*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " +
                                  "PRODUCTLISTPERCUSTOMER_ID, CHARGEWASHESONLYFORCOG, " +
                                  "CODEUNIQUELY, MINQTYTODELIVER, MAXQTYTODELIVER from PRODUCTLISTPERCUSTOMER " +
                                  "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
                                  "FINISHINGMETHOD_ID = ? and " +
                                  "DATEACTIVE <= ? and " +
                                  "DATEINACTIVE >= ? ");
            }

            // Column order in this SELECT fixes every index read below: 1 to 41 by position, then
            // idx from 42. The optional columns come last: the line-details flag, then
            // CircInventory. Any new column must go before the optional ones, or the reads after
            // it shift.
            String sqlStatement = "SELECT A.PACKINGNOTELINE_ID, A.PACKINGNOTE_ID, A.PRODUCT_ID, " +
                "A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, A.PACKINGSEQUENCE, A.STANDARDAMOUNT, " +
                "A.VARIATIONAMOUNT, A.DELIVEREDAMOUNT, A.PRICE, A.DISCOUNT, A.LOCATION, A.REMARKFORPACKINGINSTRUCTIONS," +
                " A.SYSTEMUSER_ID, A.TIMESTAMP, A.TOBEDELIVEREDAMOUNT, " +
                "A.UPDATERENTQTY, A.ADJUSTMENTREASON_ID, A.ORIGIN, A.PUTUPTYPE, A.FREEOFCHARGEREASON_ID," +
                "A.NOCHARGEFIRSTISSUE,A.NOCHARGEACTIVESEASON,A.DeliveredCogQty, amount, taxgroupcode, a.customcode, a.customdescription," +
                " a.replacementqty, a.autoreplacementqty, a.bundleqty, A.NOCHARGEFIRSTISSUECOG , A.SCANNEDBUNDLES, A.PRICECOG, A.INVOICEHEADER_ID," +
                " nvl((select PS.SEQUENCENUMBER from PRODUCTSIZE PS \n" +
                "       where PS.PRODUCT_ID = P.PRODUCT_ID \n" +
                "       and PS.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID),0) SEQUENCENUMBER," +
                " A.NODELIVERYAMOUNT, A.NOCHARGEPREVREJECTED, A.NOCHARGEPREVSHORTAGE, A.CREATIONTIMESTAMP, A.CREATIONSYSTEMUSER_ID " +
                ", A.stockCountQty, A.normStockLevel, A.prevDeliveredQty, A.prevStandardQty, A.deliveredExclExcessQty, A.heavySoilQty " +
                ", A.QTYSOLD, A.REPLACEMENTLOSSQTY, A.assembledQuantity, A.qtyFreeCleanChange, PG.CODE, A.chargereturnedfromcirc, A.actualDelivery " +
                ", A.NODELIVERYAMOUNTCOG" +
                (hasPackingNoteLineDetails ? ", case (select  count(1)\n" +
                        "from PACKINGNOTELINEDETAILS \n" +
                        "where PACKINGNOTELINE_ID = a.PACKINGNOTELINE_ID) when 0 then 'N' " +
                        "                   else 'Y' end " : " ");
                if (fromDeliveryNote){
                    sqlStatement +=  ", (SELECT (coalesce(sum(RQA.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD \n" +
                            "            WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n" +
                            "                  AND PLPD.DISTRIBUTIONPOINT_ID = N.DISTRIBUTIONPOINT_ID  \n" +
                            "                  AND PLPD.PRODUCT_ID = A.PRODUCT_ID AND PLPD.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID AND PLPD.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID   \n" +
                            "                  AND RQA.ADJUSTMENTDATE <= N.Deliverydate) CircInventory ";
                }

                sqlStatement += "FROM PACKINGNOTELINE A, PRODUCT P, PRODUCTGROUP PG, SIZEDEFINITION S, FINISHINGMETHOD F, PACKINGNOTE N WHERE A.PRODUCT_ID = P.PRODUCT_ID AND  PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID AND A.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID AND A.PACKINGNOTE_ID = N.PACKINGNOTE_ID ";
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere != null) {
                doBindVariables(stmt,sc);
            }
            rs = stmt.executeQuery();

            al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());

            while(rs.next()) {
                long id = rs.getLong(1);
                PackingNoteLine packingNoteLine = new PackingNoteLine(id);
                id = rs.getLong(2);
                packingNoteLine.setPackingNote(new PackingNote(id));
                id = rs.getLong(3);
                packingNoteLine.setProduct(new Product(id));
                id = rs.getLong(4);
                packingNoteLine.setSizeDefinition(new SizeDefinition(id));
                id = rs.getLong(5);
                packingNoteLine.setFinishingMethod(new FinishingMethod(id));
                packingNoteLine.setPackingSequence(rs.getInt(6));
                packingNoteLine.setStandardAmount(rs.getInt(7));
                packingNoteLine.setVariationAmount(rs.getInt(8));
                packingNoteLine.setDeliveredAmount(rs.getInt(9));
                double price = rs.getDouble(10);
                // A stored price of 0 is treated as no price, the same as SQL NULL.
                if(rs.wasNull() || price == 0d)
                    packingNoteLine.setPrice(null);
                else packingNoteLine.setPrice(price);
                packingNoteLine.setDiscount(rs.getByte(11));
                packingNoteLine.setLocation(rs.getString(12));
                packingNoteLine.setRemarkForPackingInstructions(rs.getString(13));
                packingNoteLine.setSystemUserID(rs.getLong(14));
                packingNoteLine.setTimestamp(rs.getTimestamp(15));
                packingNoteLine.setToBeDeliveredAmount(rs.getInt(16));
                packingNoteLine.setUpdateRentQty(rs.getInt(17));
                id = rs.getLong(18);
                if(rs.wasNull())
                    packingNoteLine.setAdjustmentReason(null);
                else packingNoteLine.setAdjustmentReason(new ReasonCode(id));
                packingNoteLine.setOrigin(rs.getInt(19));
                packingNoteLine.setPutUpType(rs.getInt(20));
                long freeOfChargeID = rs.getLong(21);
                if (rs.wasNull())
                    packingNoteLine.setFreeOfChargeReason(null);
                else packingNoteLine.setFreeOfChargeReason(new ReasonCode(freeOfChargeID));
                packingNoteLine.setNoChargeFirstIssue(rs.getInt(22));
                packingNoteLine.setNoChargeActiveSeason(rs.getInt(23));
                packingNoteLine.setDeliveredCogQty(rs.getInt(24));
                packingNoteLine.setAmount(rs.getDouble(25));
                packingNoteLine.setTaxGroupCode(rs.getString(26));
                packingNoteLine.setCustomCode(rs.getString(27));
                packingNoteLine.setCustomDesc(rs.getString(28));
                packingNoteLine.setReplacementQty(rs.getInt(29));
                packingNoteLine.setAutoReplacementQty(rs.getInt(30));
                packingNoteLine.setBundleQty(rs.getInt(31));
                packingNoteLine.setNoChargeFirstIssueCog(rs.getInt(32));
                // These loads run per row inside the result loop, so one call issues further
                // queries for every line returned.
                pdProduct.loadInfo(trans, packingNoteLine.getProduct());
                pdSizeDefinition.loadInfo(trans, packingNoteLine.getSizeDefinition());
                pdFinishingMethod.loadInfo(trans, packingNoteLine.getFinishingMethod());
                if(packingNoteLine.getFreeOfChargeReason() != null)
                    pdReasonCode.loadInfo(trans, packingNoteLine.getFreeOfChargeReason());
                packingNoteLine.setAllDeliverySchemes(pdPackingNoteLinePerDelScheme.loadAll(trans, packingNoteLine.getID()));
                packingNoteLine.setAllDeliverySchemesNonSee(pdPnLinePerDelSchemeNonSee.loadAll(trans, packingNoteLine.getID()));
                packingNoteLine.setScannedBundles(rs.getLong(33));
                double priceCOG = rs.getDouble(34);
                // Unlike price, a COG price of 0 is kept; only SQL NULL becomes null.
                if(!rs.wasNull())
                    packingNoteLine.setPriceCOG(priceCOG);
                else packingNoteLine.setPriceCOG(null);
                long ihID = rs.getLong(35);
                if(!rs.wasNull())
                    packingNoteLine.setInvoiceHeader( getMinInvoiceHeaderInfo(trans, ihID) );
                else packingNoteLine.setInvoiceHeader(null);

              // Replaces the product's size list with a single entry holding only this line's
              // sequence number. The sequence number comes from the correlated subquery and is 0
              // when no PRODUCTSIZE row matches. The packing amount is set only on request.
              ProductSize ps = new ProductSize();
              ps.setProduct(packingNoteLine.getProduct());
              ps.setSequenceNumber(rs.getShort(36));
              if(loadProductSizePackAmount) {
                  int packAmount = pdProductSize.getBundleSize(trans, packingNoteLine.getProduct().getID(),
                                                                        packingNoteLine.getSizeDefinition().getID());
                  ps.setPackingAmount(packAmount);
              }
              ArrayList psa = new ArrayList();
              psa.add(ps);
              packingNoteLine.getProduct().setAllProductSizes(psa);

              packingNoteLine.setNoDeliveryAmount(rs.getInt(37));
              packingNoteLine.setNoChargePrevRejected(rs.getInt(38));
              packingNoteLine.setNoChargePrevShortage(rs.getInt(39));
              packingNoteLine.setCreationTimestamp(rs.getTimestamp(40));
              packingNoteLine.setCreationSystemUserId(rs.getLong(41));
              // idx starts just past CREATIONSYSTEMUSER_ID (41) and moves forward one column per
              // read. The optional columns are read only if their flags were set, in the same
              // order they were appended to the SQL.
              int idx = 42;
              packingNoteLine.setStockCountQty(rs.getInt(idx++));
              packingNoteLine.setNormStockLevel(rs.getInt(idx++));
              packingNoteLine.setPrevDeliveredQty(rs.getInt(idx++));
              packingNoteLine.setPrevStandardQty(rs.getInt(idx++));
              packingNoteLine.setDeliveredExclExcessQty(rs.getInt(idx++));
              packingNoteLine.setHeavySoilQty(rs.getInt(idx++));
              packingNoteLine.setQtySold(rs.getInt(idx++));
              packingNoteLine.setReplacementLossQty(rs.getInt(idx++));
              packingNoteLine.setAssembledQuantity(rs.getInt(idx++));
              packingNoteLine.setQtyFreeCleanChange(rs.getInt(idx++));
              packingNoteLine.getProduct().setProductGroup(new ProductGroup());
              packingNoteLine.getProduct().getProductGroup().setCode(rs.getString(idx++));
              packingNoteLine.setChargeReturnFromCirc(rs.getInt(idx++));
              packingNoteLine.setActualDelivery(rs.getInt(idx++));
              packingNoteLine.setNoDeliveryAmountCOG(rs.getInt(idx++));
              // This call sits between fixed and optional column reads but reads no column itself,
              // so it does not shift idx.
              if(hasCustomerPackingNote())
                  packingNoteLine.setSameBundleQtyOnAllLinkedNotes(sameBundleQtyOnAllLinkedNotes(trans, packingNoteLine) );
              // Read only when the details column was added to the SELECT. Reading it
              // unconditionally would take a column that is not there, or the CircInventory value.
              if(hasPackingNoteLineDetails)
                  packingNoteLine.setHasPackingNoteLineDetails("Y".equals(rs.getString(idx++)));
              // CircInventory is the last column and exists only when fromDeliveryNote added the
              // subquery. Its sum is coalesced to 0, so an empty adjustment set gives 0, not null.
              if(fromDeliveryNote)
                  packingNoteLine.setDtoRQA(new DTONumber(-1L, rs.getInt(idx++)));
              // Looks up the customer's product-list entry for the exact size first. If none is
              // found, it tries again with the generic size id fetched into sizeStarID. Only the
              // first matching row is used. Both date binds are pnDate, so the entry must be
              // active on that date.
              if(loadPLPC){
                  ProductListPerCustomer plpc = null;
                  int index = 1;
                  boolean oneRecordFound;
                  stmtPLPC.setLong(index++, customerID);
                  stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                  stmtPLPC.setLong(index++, packingNoteLine.getSizeDefinition().getID());
                  stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());
                  stmtPLPC.setDate(index++, pnDate);
                  stmtPLPC.setDate(index++, pnDate);
                  // Each executeQuery replaces rsPLPC without closing the previous result set;
                  // only the last one is closed in finally.
                  rsPLPC = stmtPLPC.executeQuery();
                  oneRecordFound = true;
                  if(!rsPLPC.next()) {
                      // no entry for this size, retry with the generic size
                      oneRecordFound = false;
                      index = 1;
                      stmtPLPC.setLong(index++, customerID);
                      stmtPLPC.setLong(index++, packingNoteLine.getProduct().getID());
                      stmtPLPC.setLong(index++, sizeStarID);
                      stmtPLPC.setLong(index++, packingNoteLine.getFinishingMethod().getID());
                      stmtPLPC.setDate(index++, pnDate);
                      stmtPLPC.setDate(index++, pnDate);
                      rsPLPC = stmtPLPC.executeQuery();
                      if(!rsPLPC.next()) {
                          oneRecordFound = false;
                      } else {
                          oneRecordFound = true;
                      }
                  }
                  if(oneRecordFound){
                      plpc = new ProductListPerCustomer(rsPLPC.getLong(1));
                      plpc.setChargeWashesOnlyForCOG(rsPLPC.getInt(2));
                      // CODEUNIQUELY must not be null here, because equals is called on the value
                      // read.
                      plpc.setCodeUniquely(rsPLPC.getString(3).equals("Y"));
                      int res = rsPLPC.getInt(4);
                      // A null minimum or maximum is stored as -1.
                      if(rsPLPC.wasNull()) {
                            plpc.setMinQtyToDeliver(-1);
                      } else {
                            plpc.setMinQtyToDeliver(res);
                      }
                      res = rsPLPC.getInt(5);
                      if(rsPLPC.wasNull()) {
                            plpc.setMaxQtyToDeliver( -1 );
                      } else {
                            plpc.setMaxQtyToDeliver( res );
                      }
                  }
                  packingNoteLine.setProductListPerCustomer(plpc);
                  // 1L when the wash-price check returns true, otherwise 0L. It is left unset when
                  // no product-list entry was found or the flag was not given.
                  if(loadWashPriceTypeInfo && plpc != null) {
                      packingNoteLine.setPnlIdForPACK(pdCustomerWashPrice.isWashPriceType(trans,
                                                                                          plpc.getID(), 1,
                                                                                          packingNoteLine.getProduct().getID(),
                                                                                          packingNoteLine.getSizeDefinition().getID(),
                                                                                          packingNoteLine.getFinishingMethod().getID()) ?
                                                                                          1L : 0L);
                  }
              }
                // When a product-list entry exists and prices come back, they override the prices
                // read above. Element 0 is the COG price and element 1 is the price. This includes
                // a null price cleared by the zero check.
                ArrayList prices = null;
                if(packingNoteLine.getProductListPerCustomer() != null)
                  prices = pdProductListPerCustomer.getPrices(trans,
                                                        packingNoteLine.getProductListPerCustomer().getID(),
                                                        packingNoteLine.getProduct().getID(),
                                                        packingNoteLine.getSizeDefinition().getID(),
                                                        packingNoteLine.getFinishingMethod().getID(),
                                                        pnDate);

                if(prices != null && prices.size() > 0) {
                  packingNoteLine.setPriceCOG( (Double) prices.get(0) );
                  packingNoteLine.setPrice( (Double) prices.get(1) );
                }
              // Stops filling once the list refuses another element.
              if( !al.add(packingNoteLine) ) break;
            } //while
        } catch(SQLException e) {
          // On an SQL error, handling goes to the shared handler. The method then returns the
          // partly filled list, or null if the failure came before the list was created.
          ExceptionHandlerServer.handle(e);
        } finally {
            try{
                DbUtils.close(rs, stmt);
                if (rsPLPC != null) rsPLPC.close();
                if (stmtPLPC != null) stmtPLPC.close();
            } catch(Exception e) {
              ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    //***************************************************************************************

    @Override
    public void load(Transaction trans, PackingNoteLine po) throws ServerArchipelException {
      // Loads details by default.
      load(trans, po, true);
    }

    @Override
    public void load(Transaction trans, PackingNoteLine po, boolean loadDetails)
      throws ServerArchipelException {
      load(trans, po, null, loadDetails);
    }
}
