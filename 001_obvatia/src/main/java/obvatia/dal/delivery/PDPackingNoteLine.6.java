package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for packing note lines.
 */
@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDDeliveryScan pdDeliveryScan;

    /**
     * Creates packing note lines based on delivery scans
     * This method will query all delivery scans that qualify to be added to a packing note (not yet on a packing note)
     * Then this list will be looped and delivery scans will be grouped into a new packing note line
     *
     * @param trans                  Reference to the transaction object
     * @param businessUnitID         Identifier of the business unit
     * @param distributionPointID    Identifier of the distribution point
     * @param deliveryPointID        Identifier of the delivery point
     * @param plantDepartmentID      Identifier of the plantdepartment
     * @param customerID             Identifier of the customer
     * @param packingNoteID          Identifier of the packingnote
     * @param weekNo                 Week number
     * @param deliveryDate           Delivery date
     * @param onlyCount              True if only the delivery scans should be counted
     * @param internalBUID           Identifier of the internal business unit
     * @param invoiceBU_ID           Identifier of the invoice business unit
     * @param checkFirstDS           true if is to check the first delivery scan
     * @param calledFromTSPacking    true if it is called from TeamSession Packing (packingnote)
     * @return A reference to an ArrayList with the packing note and its lines, null in case of an error
     * @throws ServerArchipelException in case of database errors
     */
    @Override
    public ArrayList getLinesFromDeliveryScans(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID, 
                                               long routeControlID, long packingNoteID, long plantDepartmentID, long customerID, 
                                               int weekNo, Date deliveryDate, boolean onlyCount, long internalBUID,
                                               long invoiceBU_ID, boolean checkFirstDS, boolean calledFromTSPacking) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = getSession().getCurrentLanguage().getID();
        long intBUID = internalBUID;

        try {
            // The columns are read by position in getDeliveryScansFromRS (2 packing sequence, 12
            // charge washing, 13 customer owned, 14 no delivery, 15 unique item, 16 scan time, 17
            // internal processing BU), so they must keep this order. Only scans that are not yet
            // on a packing note qualify.
            String sqlStatement = "select /*+ index(d XSPDELIVERYSCAN) */ d.product_link_id, p.packingsequence, d.finishingmethod_id, d.sizedefinition_link_id, "+
                                  "P.CODE, "+getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", "+
                                  PDPOChild.getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", "+
                                  "S.CODE, "+getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))+", "+
                                  "F.CODE, "+getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID))+", D.CHARGEWASHING, "+
                                  "(select u.customerowned from uniqueitem u where u.uniqueitem_id = d.uniqueitem_link_id), "+
                                  " d.outscannodelivery "+
                                  ", d.uniqueitem_link_id, d.scantimestamp, d.internalprocessingbu_id "+
                                  "from deliveryscan d, product p, sizedefinition s, finishingmethod f, productgroup pg "+
                                  "where d.product_link_id = p.product_id and "+
                                        "d.sizedefinition_link_id = s.sizedefinition_id and "+
                                        "d.finishingmethod_id = f.finishingmethod_id and "+
                                        "nvl(d.packingnote_id, 0) = 0 and "+
                                        "d.businessunit_id = ? and "+
                                        "d.distributionpoint_link_id = ? and "+
                                        "d.deliverypoint_link_id = ? "+
                                        (!calledFromTSPacking?" and NVL(d.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? \n":" ")+
                                        " and pg.productgroup_id=p.productgroup_id ";

            // The parameters are bound below in this same order and under the same conditions; a
            // change to one list must be made in the other too.
            if (plantDepartmentID > 0) { sqlStatement += "and d.plantdepartment_id = ? "; }
  // In case of internal calculation, filter on internalBUID
            if (internalBUID > 0 && !checkFirstDS) { sqlStatement += " and (d.internalprocessingbu_id = ? or d.internalprocessingbu_id is null) "; }
  // In case that Internal Calculation is needed and a first affected Business Unit needs to be retrieved
            if (internalBUID > 0 && checkFirstDS) { sqlStatement += " and ROWNUM = 1 "; }

  // Filter on invoice business unit of the customer activity
            if (invoiceBU_ID > 0) {
                // When hasInternalCalc() is true, the customer activity must also match the scan's
                // internal processing business unit.
                sqlStatement += "    and exists\n"+
                                " (select 1 "+
                                "          from CUSTOMERACTIVITIES ca "+
                                "         where ca.CUSTOMER_ID = d.customer_link_id "+
                                "           and ca.INVOICEBUSINESSUNIT_ID = ? "+
                                "           and (ca.PROCESSBUSINESSUNIT_ID = d.businessunit_id "+
                                (hasInternalCalc()?" AND ca.INTERNALPROCESSINGBU_ID = d.internalprocessingbu_id) ":")")+
                                "           and ca.ACTIVITY_ID = pg.ACTIVITY_ID) ";
            }

  // Filter on scan station
            if (calledFromTSPacking) { sqlStatement += " and d.scanstation = ? "; }
            // A count only needs to know if one row exists, so it skips the sorting. The grouping
            // in getDeliveryScansFromRS depends on this order.
            if (!onlyCount) {
                sqlStatement += "order by d.distributionpoint_link_id, d.deliverypoint_link_id, "+
                                "d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, businessUnitID);
            stmt.setLong(i++, distributionPointID);
            stmt.setLong(i++, deliveryPointID);
            if (!calledFromTSPacking) { stmt.setDate(i++, deliveryDate); }

            if (plantDepartmentID > 0)
                stmt.setLong(i++, plantDepartmentID);
            if (internalBUID > 0 && !checkFirstDS) {
                stmt.setLong(i++, internalBUID);
            }
            if (invoiceBU_ID > 0)
                stmt.setLong(i++, invoiceBU_ID);
            if (calledFromTSPacking)
                 stmt.setString(i++, getSession().getWorkstationCode());

            rs = stmt.executeQuery();
            // A first pass with checkFirstDS reads at most one row, because of ROWNUM = 1, to find
            // its internal processing business unit. The method then calls itself with
            // checkFirstDS false and that unit as the filter. When no row or a null unit is found,
            // the given internalBUID is passed on unchanged.
            if (checkFirstDS) {
                // Get the first internal processing business unit that needs internal calculations
                if (rs.next()) {
                    long idBU = rs.getLong(17);

                    if (!rs.wasNull()) {
                        intBUID = idBU;
                    }
                }
                // Now with the first Internal Processing Business Unit, get all the delivery scans (lines) for this business unit
                return getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID,
                                                 plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount,
                                                 intBUID, invoiceBU_ID, false, calledFromTSPacking);
            }

            // When only counting, the result says whether any scan qualifies: a one-element list
            // when one does, null when none does.
            if (onlyCount) {
                if (rs.next()) {
                    ArrayList al = new ArrayList();
                    al.add((long)1);
                    return al;
                }
                else return null;
            }
            else
                return getDeliveryScansFromRS(trans, rs, businessUnitID, distributionPointID, deliveryPointID, 
                                              routeControlID, packingNoteID, plantDepartmentID, customerID, 
                                              weekNo, deliveryDate, intBUID);
        }
        catch (Exception e) {
            // Errors are passed to the handler and the method falls through to return null.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Groups delivery scans, already sorted by product, size and finishing method, into packing
     * note lines. Element 0 of the result is the packing note that collects every scan read; each
     * further element is one line per run of equal product, size and finishing method. The
     * counters hold the run in progress and are written out when the key changes or the rows end.
     */
    private ArrayList getDeliveryScansFromRS(Transaction trans, ResultSet rs, long businessUnitID, long distributionPointID, 
                                             long deliveryPointID, long routeControlID, long packingNoteID, 
                                             long plantDepartmentID, long customerID, int weekNo, Date deliveryDate, long internalBUID) throws SQLException, ServerArchipelException {
        ArrayList al = new ArrayList();
        long prevProductID = -1, prevFM = -1, prevSize = -1;
        long productID = -1, finMeth = -1, size = -1;
        int counter = 0;
        boolean loop = false;

        int packSeq = 0;
        boolean chargeWashing = false;
        boolean customerOwned = false;
        int counterWash = 0;
        int counterCog = 0;
        int counterWashCog = 0;
        int counterNoDelivery = 0;
        int counterNoDeliveryCOG = 0;
        int counterFreeCleanChange = 0;
        int counterChargeReturnFromCirc = 0;
        int counterChargeReturnFromCircCOG = 0;

        String prodCode = null;
        String prodDesc = null, prodLongDesc = null;
        String sizeCode = null;
        String sizeDesc = null;
        String fmCode = null;
        String fmDesc = null;

        boolean addAll = true, addCog = true;

        int outScanNoDelivery = 0;
        boolean isFreeCleanChange = false;
        long prevUniqueItemId = -1;

        PackingNote pn = new PackingNote();
        DeliveryScan ds = null;
        al.add(pn);

        // A failed module or database code lookup counts as the feature being off.
        boolean hasOutscanNoDelivery = false;
        try {
            hasOutscanNoDelivery = AppServer.getInstance().hasModule("OUTSCANNODELIVERY");
        } catch (Exception e) {
            hasOutscanNoDelivery = false;
        }

        boolean isCustomerEUT = false;
        try {
            String customerCode = AppServer.getInstance().getDatabaseCode();
            if((customerCode != null) && customerCode.equals("EUT")) {
               isCustomerEUT = true;
            }
        } catch (Exception e) {
            isCustomerEUT = false;
        }

        boolean isCustomerSMG = false;
        try {
            String customerCode = AppServer.getInstance().getDatabaseCode();
            if((customerCode != null) && customerCode.equals("SMG")) {
               isCustomerSMG = true;
            }
        } catch (Exception e) {
            isCustomerSMG = false;
        }

        boolean hasDeliveryScans = false;
        while (rs.next()) {
            productID = rs.getLong(1);
            finMeth = rs.getLong(3);
            size = rs.getLong(4);

            ds = new DeliveryScan();
            ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(15)));
            ds.setScanTimeStamp(rs.getTimestamp(16));
            ds.setBusinessUnit(new BusinessUnit(businessUnitID));
            ds.setProductLink(new ProductLink(productID));
            ds.setSizeDefinitionLink(new SizeDefinitionLink(size));
            ds.setFinishingMethod(new FinishingMethod(finMeth));
            ds.setChargeWashing(true); // Default value true
            if(internalBUID > 0) { ds.setInternalProcessingBU(new BusinessUnit(internalBUID)); }
            pn.addDeliveryScans(ds);

            outScanNoDelivery = rs.getInt(14); // Values other than 0 and 2 mean no delivery

            // Seeds the previous key from the first row, so that row does not count as a key
            // change and close an empty line.
            if(prevProductID == -1 && prevFM == -1 && prevSize == -1) {
                prevProductID = productID;
                prevFM = finMeth;
                prevSize = size;
            }

            // The key changed, so the counters describe the previous run and are turned into a
            // line. The product, size and finishing method codes and descriptions still hold the
            // previous row's values, because they are only read further down.
            if (prevProductID != productID ||
                prevFM != finMeth ||
                prevSize != size) 
            {
                PackingNoteLine pnl = new PackingNoteLine();
                addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM, weekNo);
                addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM);
                isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM);

                // Washes on customer-owned items only count apart when the product is charged for
                // COG only; otherwise they stay within the general free-wash count.
                if(!addCog) {
                    counterWashCog = 0;
                }

                Product product = new Product(prevProductID);
                SizeDefinition sizeDef = new SizeDefinition(prevSize);
                FinishingMethod fm = new FinishingMethod(prevFM);
                product.setCode(prodCode);
                product.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);

                DescriptionObject dobj = new DescriptionObject();
                dobj.setDescription(prodLongDesc);
                dobj.setLanguage(getSession().getCurrentLanguage());
                product.addLongDescription(dobj);

                sizeDef.setCode(sizeCode);
                sizeDef.setAllDescriptions(getSession().getCurrentLanguage(), sizeDesc);
                fm.setCode(fmCode);
                fm.setAllDescriptions(getSession().getCurrentLanguage(), fmDesc);

                pnl.setProduct(product);
                pnl.setSizeDefinition(sizeDef);
                pnl.setFinishingMethod(fm);

            // Show No Delivery Amount, if customer has the no delivery outscan module or is EUT
                pnl.setNoDeliveryAmount((hasOutscanNoDelivery || isCustomerEUT) ? counterNoDelivery : 0);
                pnl.setNoDeliveryAmountCOG(isCustomerEUT ? counterNoDeliveryCOG : 0);
                pnl.setChargeReturnFromCirc(isCustomerEUT ? counterChargeReturnFromCirc : 0);
                pnl.setChargeReturnFromCircCOG(isCustomerEUT ? counterChargeReturnFromCircCOG : 0);

                pnl.setDeliveredAmount(counter);
                // Free first issues are split so that the two fields add up to counterWash, e.g. 5
                // free washes, of which 2 are customer-owned, gives 3 here and 2 for COG.
                pnl.setNoChargeFirstIssue(counterWash-counterWashCog);
                pnl.setNoChargeFirstIssueCog(counterWashCog);
                if (!addAll) {
                    // Delivered items that are not already free first issues, e.g. 10 delivered
                    // with 3 free washes gives 7.
                    pnl.setNoChargeActiveSeason(counter - counterWash);
                }
                if(addCog) {
                    pnl.setDeliveredCogQty(counterCog);
                }
                pnl.setPackingSequence(packSeq);
                pnl.setOrigin(2);
                pnl.setPackingNote(new PackingNote(packingNoteID));
                pnl.setDbFlag('I');
                pnl.setSystemUserID(trans.getSysUserID());
                pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
                

                // Mark the scan as not charged when the line has free washings
                if(pnl.getNoChargeActiveSeason() > 0 || pnl.getNoChargeFirstIssue() > 0 || pnl.getNoChargeFirstIssueCog() > 0) {
                    // ds is the current row's scan, which already belongs to the next run, not to
                    // the line being closed.
                    ds.setChargeWashing(false);
                }

                pnl.setQtyFreeCleanChange(isFreeCleanChange ? counterFreeCleanChange : 0);

                al.add(pnl);
                counter = 0;
                counterWash = 0;
                counterWashCog = 0;
                counterCog = 0;
                counterNoDelivery = 0;
                counterChargeReturnFromCirc = 0;
                counterNoDeliveryCOG = 0;
                counterChargeReturnFromCircCOG = 0;
                counterFreeCleanChange = 0;
                // The counters were reset above, so the current row starts the new run in the
                // counting below.
                if (prevProductID != productID) { prevProductID = productID; }
                if (prevFM != finMeth) { prevFM = finMeth; }
                if (prevSize != size) { prevSize = size; }
            }
            // Marks that at least one row was read, so a final line is written after the loop; no
            // rows gives a list holding only the packing note.
            loop = true;

            // These values are kept for the line that will hold this row and are used when its run
            // is closed.
            packSeq = rs.getInt(2);
            prodCode = rs.getString(5);
            prodDesc = rs.getString(6);
            prodLongDesc = rs.getString(7);
            sizeCode = rs.getString(8);
            sizeDesc = rs.getString(9);
            fmCode = rs.getString(10);
            fmDesc = rs.getString(11);
            // CHARGEWASHING is read with equals on the returned string, so the column must not be
            // null.
            chargeWashing = rs.getString(12).equals("Y") ? true : false;
            String s = rs.getString(13);
            if (!rs.wasNull()) { customerOwned = s.equals("Y"); }
            else { customerOwned = false; }

            // Skip repeated scans of the same unique item
            if (isCustomerSMG) {
                if (prevUniqueItemId != rs.getLong(15)) {
                    prevUniqueItemId = rs.getLong(15);
                } else {
                    continue;
                }
            }

            // If to count this delivery scan or no delivery
            if (outScanNoDelivery != 0 && outScanNoDelivery != 2) {
                // For EUT, customer-owned no-deliveries are counted in the COG counter.
                // counterChargeReturnFromCirc below counts every value of 8, including COG ones.
                if(isCustomerEUT && customerOwned) {
                    counterNoDeliveryCOG++;
                    if(outScanNoDelivery == 8) {
                        counterChargeReturnFromCircCOG++;
                    }
                } else {
                    counterNoDelivery++;
                }
                if(outScanNoDelivery == 8) {
                    counterChargeReturnFromCirc++;
                }
            } else if (outScanNoDelivery == 0 || outScanNoDelivery == 2) {
                counter++;
                if (!chargeWashing) {
                    counterWash++;
                }
                if(customerOwned) {
                    counterCog++;
                }
                if(!chargeWashing && customerOwned) {
                    counterWashCog++;
                }
                // isFreeCleanChange holds the result for the previous run, because it is only
                // refreshed when a line is closed; for the first run it is still false.
                if(isFreeCleanChange) {
                    // A scan only counts as a free clean change when the delivery scan lookup
                    // finds none for this unique item and scan time.
                    hasDeliveryScans = pdDeliveryScan.existsDeliveryScanForFreeCleanChange(trans, ds.getUniqueItemLink().getID(), ds.getScanTimeStamp());
                    if(!hasDeliveryScans) {
                        counterFreeCleanChange++;
                    }
                }
            }
        }

        // Closes the last run. Here the current row's key equals the previous key, so both name
        // the same line.
        if (loop) {
            PackingNoteLine pnl = new PackingNoteLine();
            addAll = pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM, weekNo);
            addCog = pdProductListPerCustomer.isProductChargeWashOnlyForCog(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM);
            isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, deliveryDate, customerID, prevProductID, prevSize, prevFM);

            if (!addCog) {
                counterWashCog = 0;
            }

            Product product = new Product(productID);
            SizeDefinition sizeDef = new SizeDefinition(size);
            FinishingMethod fm = new FinishingMethod(finMeth);
            product.setCode(prodCode);
            product.setAllDescriptions(getSession().getCurrentLanguage(), prodDesc);

            DescriptionObject dobj = new DescriptionObject();
            dobj.setDescription(prodLongDesc);
            dobj.setLanguage(getSession().getCurrentLanguage());
            product.addLongDescription(dobj);

            sizeDef.setCode(sizeCode);
            sizeDef.setAllDescriptions(getSession().getCurrentLanguage(), sizeDesc);
            fm.setCode(fmCode);
            fm.setAllDescriptions(getSession().getCurrentLanguage(), fmDesc);

            pnl.setProduct(product);
            pnl.setSizeDefinition(sizeDef);
            pnl.setFinishingMethod(fm);

        // Show No Delivery Amount, if customer has the no delivery outscan module or is EUT
            pnl.setNoDeliveryAmount((hasOutscanNoDelivery || isCustomerEUT) ? counterNoDelivery : 0);
            pnl.setChargeReturnFromCirc(isCustomerEUT ? counterChargeReturnFromCirc : 0);
            // Unlike the line closed inside the loop, the COG no-delivery amount here is also
            // shown when the no-delivery outscan module is present.
            pnl.setNoDeliveryAmountCOG((hasOutscanNoDelivery || isCustomerEUT) ? counterNoDeliveryCOG : 0);
            pnl.setChargeReturnFromCircCOG(isCustomerEUT ? counterChargeReturnFromCircCOG : 0);

            pnl.setDeliveredAmount(counter);
            pnl.setNoChargeFirstIssue(counterWash-counterWashCog);
            pnl.setNoChargeFirstIssueCog(counterWashCog);
            if (!addAll) {
                pnl.setNoChargeActiveSeason(counter - counterWash);
            }
            if(addCog) {
                pnl.setDeliveredCogQty(counterCog);
            }
            pnl.setPackingSequence(packSeq);
            pnl.setOrigin(2);
            pnl.setPackingNote(new PackingNote(packingNoteID));
            pnl.setDbFlag('I');
            pnl.setSystemUserID(trans.getSysUserID());
            pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));

            // Mark the scan as not charged when the line has free washings
            if(pnl.getNoChargeActiveSeason() > 0 || pnl.getNoChargeFirstIssue() > 0 || pnl.getNoChargeFirstIssueCog() > 0) {
                ds.setChargeWashing(false);
            }

            pnl.setQtyFreeCleanChange(isFreeCleanChange ? counterFreeCleanChange : 0);

            al.add(pnl);
        }

        return al;
    }

    /**
     * Method to return if the packing note line has unique items or normal pool items, or both.
     * returns
     *          0: means this packingnote line has no unique items or normal pool items
     *          1: means this packingnote has normal pool items
     *          2: means this packingnote has only unique items
     *          3: means this packingnote has both unique items and normal pool items
     *
     * @param trans              Reference to the transaction object
     * @param packingNoteLineID  Identifier of the packingnote line
     * @return The result from the unique item, or 0 in case of an error
     * @throws ServerArchipelException In case of a database error
     */
    @Override
    public int hasPackingNoteLineUniqueItems(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int hasUI = 0;

        try {
            // Counts the scans of the line's packing note, grouped by pool item flag. The rows
            // come sorted by that flag, so a flag of 0 (unique item) is read before 1 (pool item).
            String sqlStatement = "select u.poolitem, count(1) "+
                                  " from deliveryscan d, packingnoteline pnl, packingnote pn, uniqueitem u "+
                                  "where pnl.packingnoteline_id = ? and "+
                                  "pn.packingnote_id = pnl.packingnote_id and "+
                                  "d.packingnote_id = pn.packingnote_id and "+
                                  "d.distributionpoint_link_id = pn.distributionpoint_id and "+
                                  "d.deliverypoint_link_id = pn.deliverypoint_id and "+
                                  "d.product_link_id = pnl.product_id and "+
                                  "d.sizedefinition_link_id = pnl.sizedefinition_id and "+
                                  "d.finishingmethod_id = pnl.finishingmethod_id and "+
                                  "d.uniqueitem_link_id = u.uniqueitem_id "+
                                  " group by u.poolitem "+
                                  " order by u.poolitem ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteLineID);
            rs = stmt.executeQuery();

            boolean bool = false;
            // The rows give 0 (none), 1 (pool items only), 2 (unique items only) or 3 (both). The
            // loop stops as soon as both kinds have been seen.
            while (rs.next()) {
                int pool = rs.getInt(1);
                bool = (pool == 1) ? true : false;  // 1 = poolitem OR 0 = uniqueitem
                // If poolItem exists first => 1
                if (bool && hasUI == 0) {
                    hasUI = 1;
                    continue;
                }
                // If uniqueItem exists first and poolItem after => 3
                else if (bool && hasUI == 2) {
                    hasUI = 3;
                    break;
                }
                // If uniqueItem exists first => 2
                else if (!bool && hasUI == 0) {
                    hasUI = 2;
                    continue;
                }
                // If poolItem exists first and uniqueItem after => 3
                else if (!bool && hasUI == 1) {
                    hasUI = 3;
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any error gives 0, which is the same value as finding no items.
            ExceptionHandlerServer.handle(e);
            return 0;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return hasUI;
    }

}
