package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    @Override
    public ArrayList getUniqueItemsInGarmentDispenser(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // The caller's SelectionCriteria is changed here: each condition consumed below is removed
        // from it, so the caller must not expect it unchanged afterwards.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        long languageID = getSession().getCurrentLanguage().getID();
        String addSql = "";
        try {
            // Only items whose status is the in-circulation status are listed. The ID is written
            // into the SQL text rather than bound, so it adds no placeholder.
            long statusIDInCirc = getStatusInCirculationID();
            // The filters are appended in a fixed order: customer, then possible stays, then
            // dispenser. The binding further down follows the same order, so a new bound filter
            // must be added in both places at the matching position.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
            // -1 means "no customer filter". A condition whose value really is -1 would add the
            // SQL clause but bind nothing, leaving a placeholder unset.
            long customerID = -1;
            if (co!=null){
                addSql += " AND WEARER.CUSTOMER_ID = ? " ;
                // The condition value must be a Long; any other type fails this cast and goes to
                // the exception handler.
                customerID = ((Long)co.value).longValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("possibleStays");
            ArrayList possibleStays = null;
            if (co!=null){
                // No value is bound for this filter, so the generated stay clause has to carry its
                // values inside the SQL text itself.
                possibleStays = (ArrayList)co.value;
                addSql += " AND " + getEquivalentORStatement("STAY.STAYNR",possibleStays,false);
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("garmentdispenser_id");
            // -1 means "no dispenser filter", the same sentinel rule as for the customer.
            long garmentDispenserID = -1;
            if (co!=null){
                addSql += " AND GD.GARMENTDISPENSER_ID = ? " ;
                garmentDispenserID = ((Long)co.value).longValue();
                sc.removeCondition(co);
            }


            // The UNIQUEITEMNONPOOL join limits the result to items linked to a wearer employment.
            // The inner joins from there through wearer and dispenser drop items that lack any of
            // these rows. Only the secondary ID, the previous stay and the last employment link
            // are outer joins, so only those columns can be null. STAYTYPE 1 restricts the current
            // stay to that one type.
            String sqlStatement = "SELECT U.UNIQUEITEM_ID, SU.SECONDARYID, U.PRIMARYID, "
                    + "U.STAYCHANGEDATE, U.LASTINSCANDATE,U.LASTOUTSCANDATE, U.LASTSCANDATE, U.PREVSTAY_ID, U.STAY_ID, "
                    + "U.PRODUCT_ID,U.SIZEDEFINITION_ID, U.SYSTEMUSER_ID, U.TIMESTAMP, "
                    + "PRODUCT.CODE, " + getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID) ) + ", "
                    + "SIZEDEFINITION.CODE, " + getCFsDescriptionSubSelect( "SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID) ) + ", "
                    + "STAY.STAYNR, " + getCFsDescriptionSubSelect( "STAY.STAY_ID", "STAY", String.valueOf(languageID) ) + ", "
                    + "prevStay.STAYNR, " + getCFsDescriptionSubSelect( "prevStay.STAY_ID", "STAY", String.valueOf(languageID) ) + ", "
                    + "UN.WEAREREMPLOYMENT_ID, "
                    + "WEARER.WEARER_ID, WEARER.DUMMYFORPOOL, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.SEARCHNAME, "
                    + "U.LASTWEAREREMPLOYMENT_LINK_ID, WEAREREMPLOYMENT_LINK.WEARERNUMBER, "
                    + "WEAREREMPLOYMENT_LINK.WEARERNAME, WEAREREMPLOYMENT_LINK.WEARERSEARCHNAME, "
                    + "GD.GARMENTDISPENSER_ID, GD.DISPENSERNUMBER, GD.CODE, GD.DESCRIPTION "
                    + "from UNIQUEITEM U  "
                    + "    left outer join SECONDARYUNIQUEITEM SU on SU.UNIQUEITEM_ID = u.UNIQUEITEM_ID  "
                    + "    left outer join STAY prevStay on U.PREVSTAY_ID = prevStay.STAY_ID  "
                    + "    left outer join WEAREREMPLOYMENT_LINK on U.LASTWEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT_LINK.WEAREREMPLOYMENT_LINK_ID  "

                    + " , UNIQUEITEMNONPOOL UN  "

                    + ", PRODUCT, SIZEDEFINITION, "
                    + "WEAREREMPLOYMENT WE, STAY, WEARER, GARMENTDISPENSER GD  "
                    + "where u.UNIQUEITEM_ID = UN.UNIQUEITEM_ID AND "
                    + "UN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and "
                    + "WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID AND "
                    + "WE.WEARER_ID = WEARER.WEARER_ID AND "
                    + "U.STATUS_ID = " + String.valueOf(statusIDInCirc) + " AND "
                    + "U.STAY_ID = STAY.STAY_ID AND STAY.STAYTYPE = " + String.valueOf(1) + " AND "
                    + "U.PRODUCT_ID = PRODUCT.PRODUCT_ID AND   "
                    + "U.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";

            sqlStatement += addSql;

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are numbered in the order their clauses were appended. For example,
            // with only a dispenser filter the dispenser ID goes to position 1, and with both
            // filters it goes to position 2.
            int pos = 1;
            if (customerID != -1){
                stmt.setLong(pos++, customerID);
            }
            if (garmentDispenserID != -1){
                stmt.setLong(pos++, garmentDispenserID);
            }
            rs = stmt.executeQuery();

            // Columns are read by position, so the order listed below must match the select list
            // exactly. Each description sub-select counts as a single column.
            while (rs.next()) {
                /**
                 * U.UNIQUEITEM_ID, SU.SECONDARYID, U.PRIMARYID,
                 * U.STAYCHANGEDATE, U.LASTINSCANDATE,U.LASTOUTSCANDATE,
                 * U.LASTSCANDATE, U.PREVSTAY_ID, U.STAY_ID,
                 * U.PRODUCT_ID,U.SIZEDEFINITION_ID, U.SYSTEMUSER_ID,
                 * U.TIMESTAMP, PRODUCT.CODE, PRODUCT.DESCRIPTION, SIZEDEFINITION.CODE, SIZEDEFINITION.DESCRIPTION,
                 * STAY.STAYNR, STAY.DESCRIPTION, prevStay.STAYNR, prevStay.DESCRIPTION,
                 * UN.WEAREREMPLOYMENT_ID,
                 * WEARER.WEARER_ID, WEARER.DUMMYFORPOOL,
                 * WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.SEARCHNAME,
                 * U.LASTWEAREREMPLOYMENT_LINK_ID,
                 * WEAREREMPLOYMENT_LINK.WEARERNUMBER,
                 * WEAREREMPLOYMENT_LINK.WEARERNAME,
                 * WEAREREMPLOYMENT_LINK.WEARERSEARCHNAME,
                 * GD.GARMENTDISPENSER_ID, GD.DISPENSERNUMBER, GD.CODE, GD.DESCRIPTION
                 */
                UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(1));

                /**
                 * load uniqueItem data
                 */
                uniqueItemNonPool.setSecondaryID(rs.getString(2));
                // The secondary ID comes from an outer join, so it is null for items without a
                // secondary row.
                if (rs.wasNull()) {
                    uniqueItemNonPool.setSecondaryID(null);
                }
                uniqueItemNonPool.setPrimaryID(rs.getString(3));

                Timestamp dummyTime = rs.getTimestamp(4);
                if (rs.wasNull()) {
                    uniqueItemNonPool.setStayChangeDate(null);
                } else {
                    uniqueItemNonPool.setStayChangeDate(dummyTime);
                }

                dummyTime = rs.getTimestamp(5);
                if (rs.wasNull()) {
                    uniqueItemNonPool.setLastInScanDate(null);
                } else {
                    uniqueItemNonPool.setLastInScanDate(dummyTime);
                }

                dummyTime = rs.getTimestamp(6);
                if (rs.wasNull()) {
                    uniqueItemNonPool.setLastOutScanDate(null);
                } else {
                    uniqueItemNonPool.setLastOutScanDate(dummyTime);
                }

                dummyTime = rs.getTimestamp(7);
                if (rs.wasNull()) {
                    uniqueItemNonPool.setLastScanDate(null);
                } else {
                    uniqueItemNonPool.setLastScanDate(dummyTime);
                }

                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell "no previous
                // stay" from a stay with ID 0.
                long dummyID = rs.getLong(8);
                if (rs.wasNull()) {
                    uniqueItemNonPool.setPrevStay(null);
                } else {
                    uniqueItemNonPool.setPrevStay(new Stay(dummyID));
                }

                uniqueItemNonPool.setStay(new Stay(rs.getLong(9)));

                uniqueItemNonPool.setProduct(new Product(rs.getLong(10)));
                uniqueItemNonPool.setSizeDefinition(new SizeDefinition(rs.getLong(11)));

                uniqueItemNonPool.setSystemUserID(rs.getLong(12));
                uniqueItemNonPool.setTimestamp(rs.getTimestamp(13));
                uniqueItemNonPool.getProduct().setCode(rs.getString(14));
                uniqueItemNonPool.getProduct().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(15)));
                uniqueItemNonPool.getSizeDefinition().setCode(rs.getString(16));
                uniqueItemNonPool.getSizeDefinition().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(17)));
                uniqueItemNonPool.getStay().setStayNr(rs.getInt(18));
                uniqueItemNonPool.getStay().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(19)));

                // The previous-stay number and description are read only when a previous stay
                // exists. Otherwise columns 20 and 21 are null and are skipped.
                if (uniqueItemNonPool.getPrevStay() != null) {
                    uniqueItemNonPool.getPrevStay().setStayNr(rs.getInt(20));
                    uniqueItemNonPool.getPrevStay().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(21)));
                }
                /**
                 * load uniqueItemNonPool data
                 */
                uniqueItemNonPool.setWearerEmployment(new WearerEmployment(rs.getLong(22)));
                /**
                 * WEARER.WEARER_ID, WEARER.DUMMYFORPOOL,
                 * WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.SEARCHNAME,
                 * U.LASTWEAREREMPLOYMENT_LINK_ID,
                 * WEAREREMPLOYMENT_LINK.WEARERNUMBER,
                 * WEAREREMPLOYMENT_LINK.WEARERNAME,
                 * WEAREREMPLOYMENT_LINK.WEARERSEARCHNAME
                 */
                uniqueItemNonPool.getWearerEmployment().setWearer(new Wearer(rs.getLong(23)));
                // DUMMYFORPOOL must be non-null here. "Y" gives true and every other value gives
                // false.
                uniqueItemNonPool.getWearerEmployment().getWearer().setDummyForPool(rs.getString(24).equals("Y"));
                uniqueItemNonPool.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(25));
                uniqueItemNonPool.getWearerEmployment().getWearer().setFullName(rs.getString(26));
                uniqueItemNonPool.getWearerEmployment().getWearer().setSearchName(rs.getString(27));

                // The last-employment link comes from an outer join with no wasNull check. An item
                // without a link still gets a link object with ID 0, and its number defaults to 0.
                dummyID = rs.getLong(28);
                uniqueItemNonPool.setLastWearerEmploymentLink(new WearerEmploymentLink(dummyID));
                uniqueItemNonPool.getLastWearerEmploymentLink().setWearerNumber(rs.getLong(29));
                uniqueItemNonPool.getLastWearerEmploymentLink().setWearerName(rs.getString(30));
                uniqueItemNonPool.getLastWearerEmploymentLink().setWearerSearchName(rs.getString(31));

                uniqueItemNonPool.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(rs.getLong(32)));
                uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(33));
                uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(34));
                uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setDescription(rs.getString(35));

                al.add(uniqueItemNonPool);
            }
        } catch (Exception e) {
            // The handler decides whether to rethrow. If it returns, the caller receives the rows
            // collected up to the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns [true, custom bundle size] for the first matching customer product row whose put-up
     * type is bundle. Returns an empty list if no matching row is a bundle, and null if the
     * handler returns after an error.
     */
    private ArrayList getGarmentPutupType(Transaction trans, long customerID, long productID, long sizeID, long finMethID, Date originalDrivingDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList d = new ArrayList(2);
        try {
            boolean putUpTypeBundle = false;
            String sqlStatement = "select plpc.specificputuptype, p.putuptype, plpc.custombundlesize from productlistpercustomer plpc, product p "
                    + "where plpc.customer_id = ? "
                    + "      and plpc.product_id = ? "
                    + "      and plpc.sizedefinition_id = ? "
                    + "      and plpc.finishingmethod_id = ? "
                    + "      and plpc.dateactive <= ? "
                    + "      and plpc.dateinactive >= ? "
                    + "      and p.product_id = plpc.product_id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finMethID);
            // The driving date is bound twice so that it must fall inside the row's active window,
            // with both ends inclusive.
            stmt.setDate(5, originalDrivingDate);
            stmt.setDate(6, originalDrivingDate);
            rs = stmt.executeQuery();
            boolean atLeastOne = false;
            while (rs.next()) {
                atLeastOne = true;
                // 0 means: take the put-up type from the product; 3 is bundle
                long plpcPutUpType = rs.getInt(1);
                long productPutUpType = rs.getInt(2);
                int customBundle = rs.getInt(3);
                // A row-specific type of 0 defers to the product's own type. For example, a row
                // with specific type 0 and product type 3 counts as a bundle, while specific type
                // 2 and product type 3 does not.
                if (plpcPutUpType == 0L) {
                    putUpTypeBundle = (productPutUpType == 3L);
                } else {
                    putUpTypeBundle = (plpcPutUpType == 3L);
                }
                if (putUpTypeBundle) {
                    d.add(0, true);
                    d.add(1, customBundle);
                    return d;
                }
            }
            // The wildcard size "*" is tried only when no row matched the exact size at all. If
            // exact-size rows exist but none is a bundle, the wildcard rows are never consulted.
            if (!atLeastOne) {
                sqlStatement = "select plpc.specificputuptype, p.putuptype, plpc.custombundlesize from productlistpercustomer plpc, product p, sizedefinition s "
                        + "where plpc.customer_id = ? "
                        + "      and plpc.product_id = ? "
                        + "      and plpc.sizedefinition_id = s.sizedefinition_id and s.code ='*' "
                        + "      and plpc.finishingmethod_id = ? "
                        + "      and plpc.dateactive <= ? "
                        + "      and plpc.dateinactive >= ? "
                        + "      and p.product_id = plpc.product_id";

                // The first statement is closed before its variable is reused, so the finally
                // block only has to close the second one. The first result set belongs to that
                // first statement.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, finMethID);
                stmt.setDate(4, originalDrivingDate);
                stmt.setDate(5, originalDrivingDate);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    // 0 means: take the put-up type from the product; 3 is bundle
                    long plpcPutUpType = rs.getInt(1);
                    long productPutUpType = rs.getInt(2);
                    int customBundle = rs.getInt(3);
                    if (plpcPutUpType == 0L) {
                        putUpTypeBundle = (productPutUpType == 3L);
                    } else {
                        putUpTypeBundle = (plpcPutUpType == 3L);
                    }
                    if (putUpTypeBundle) {
                        d.add(0, true);
                        d.add(1, customBundle);
                        return d;
                    }
                }
            }
            return d;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the stop number from the first matching row for this route control and customer. It
     * returns 0 when nothing matches, and also when the handler returns after an error, so a
     * caller cannot tell the two cases apart.
     */
    private int getStopNumber(Transaction trans, long routeControlID, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            boolean putUpTypeBundle = false;
            String sqlStatement =
                    "select t.stopnumber from stop t, customer_link cl "
                    + "where t.routecontrol_id = ? "
                    + "   and t.customer_link_id = cl.customer_link_id "
                    + "   and cl.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getBundleGarmentsForRouteControls(Transaction trans, ArrayList routes) throws ServerArchipelException {
        ArrayList all = new ArrayList();
        RouteControl rc;
        Iterator it = routes.iterator();
        while (it.hasNext()) {
            rc = (RouteControl) it.next();
            // Routes whose garment bundle-tag setting is 0 contribute no garments.
            if (rc.getRoute().getBundleTagsGarm() != 0) {
                all.addAll(getBundleGarmentsForRouteControl(trans, rc));
            }
        }
        return all;
    }

    /**
     * Lists non-pool items planned out on this route up to the original driving date that are in
     * status "20" of status type "UI". Only items the customer's put-up type marks as bundle are
     * kept.
     */
    public ArrayList getBundleGarmentsForRouteControl(Transaction trans, RouteControl rc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, "
                    + "        ui.product_id, p.code, p.packingamount, p.finishingcode_id, "
                    + "       (select fc.finishingcode from finishingcode fc "
                    + "            where fc.finishingcode_id = p.finishingcode_id) finishingcode, "
                    + "       ui.sizedefinition_id, s.code, ps.packingamount, "
                    + "       ui.finishingmethod_id, fm.code, "
                    + "       uinp.weareremployment_id, we.sequencenumber, w.wearer_id, w.wearernumber, w.fullname, "
                    + "       c.customer_id, c.customernumber, c.paymentmethod, c.visitaddress_id, c.name, "
                    + "       uinp.wearerinventory_id, "
                    + getCFsDescriptionSubSelect( "ui.product_id", "PRODUCT" ) + " p_desc "
                    + "from uniqueitem ui, uniqueitemnonpool uinp, uniqueitemroute uir, status st,  "
                    + "     product p, sizedefinition s, productsize ps, finishingmethod fm, "
                    + "     weareremployment we, wearer w, customer c "
                    + "where  "
                    + "     ui.uniqueitem_id = uinp.uniqueitem_id and "
                    + "     ui.uniqueitem_id = uir.uniqueitem_id  "
                    + "     and uir.plannedoutroute_id = ? "
                    + "     and ui.planneddeliverydate <= ?  "
                    + "     and ui.status_id = st.status_id "
                    + "     and st.statustype = ? and st.code = ? "
                    + "     and ui.product_id = p.product_id "
                    + "     and ui.sizedefinition_id = s.sizedefinition_id "
                    + "     and ui.product_id = ps.product_id "
                    + "     and ui.sizedefinition_id = ps.sizedefinition_id "
                    + "     and ui.finishingmethod_id = fm.finishingmethod_id "
                    + "     and uinp.weareremployment_id = we.weareremployment_id "
                    + "     and w.wearer_id = we.wearer_id "
                    + "     and w.customer_id = c.customer_id";

            stmt = con.prepareStatement(sqlStatement);
            // The language ID is bound at position 1, ahead of the route. The first placeholder in
            // the statement text is therefore the one inside the product description sub-select,
            // which comes before the where clause.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, rc.getRoute().getID());
            stmt.setDate(3, rc.getOriginalDrivingDate());
            stmt.setString(4, "UI");
            stmt.setString(5, "20");
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                long id = rs.getLong(1);
                UniqueItemNonPool uinp = new UniqueItemNonPool(id);
                // Every item from this query is marked with pool value 2.
                uinp.setPoolItem(2);
                uinp.setPrimaryID(rs.getString(2));
                Product p = new Product(rs.getLong(3));
                p.setCode(rs.getString(4));
                p.setPackingAmount(rs.getShort(5));
                FinishingCode fc = new FinishingCode(rs.getLong(6));
                fc.setCode(rs.getString(7));
                p.setFinishingCode(fc);
                p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(24)));
                uinp.setProduct(p);
                SizeDefinition size = new SizeDefinition(rs.getLong(8));
                size.setCode(rs.getString(9));
                uinp.setSizeDefinition(size);
                // The repairs total starts as the packing amount of the product size. Line 459
                // replaces it when the customer defines a custom bundle size above 1.
                uinp.setRepairsTotal(rs.getInt(10));
                FinishingMethod fm = new FinishingMethod(rs.getLong(11));
                fm.setCode(rs.getString(12));
                uinp.setFinishingMethod(fm);
                UniqueItemRoute uir = new UniqueItemRoute(id);
                uir.setPlannedOutRoute(rc.getRoute());
                uir.setPlannedOutDate(rc.getOriginalDrivingDate());
                uinp.setUniqueItemRoute(uir);
                WearerEmployment we = new WearerEmployment(rs.getLong(13));
                we.setSequenceNumber(rs.getShort(14));
                Wearer w = new Wearer(rs.getLong(15));
                w.setWearerNumber(rs.getLong(16));
                w.setFullName(rs.getString(17));
                Customer c = new Customer(rs.getLong(18));
                c.setNumber(rs.getLong(19));
                c.setPaymentMethod(rs.getInt(20));
                c.setVisitAddress(new Address(rs.getLong(21)));
                c.setName(rs.getString(22));
                w.setCustomer(c);
                we.setWearer(w);
                uinp.setWearerEmployment(we);
                uinp.setWearerInventory(new WearerInventory(rs.getLong(23)));
                // This runs one stop-number query per row, and a second one or two put-up queries
                // follow. Result size therefore drives the number of round trips.
                uinp.setGarmentSequenceNumber(getStopNumber(trans, rc.getID(), c.getID()));
                // now check the putuptype for this unique item's product/size/finmeth, for
                // this customer. 
                ArrayList plpcInfo = getGarmentPutupType(trans, c.getID(), p.getID(), size.getID(), fm.getID(), rc.getOriginalDrivingDate());
                boolean isBundle = false;
                int packingAmount = 0;
                // A null or empty result counts as "not a bundle", so the item is left out rather
                // than failing the whole list.
                if (plpcInfo != null && plpcInfo.size() > 0) {
                    isBundle = (Boolean) plpcInfo.get(0);
                    packingAmount = (Integer) plpcInfo.get(1);
                }
                if (isBundle) {
                    // A custom bundle size of 0 or 1 keeps the packing amount of the product size.
                    // For example, a custom size of 5 sets the total to 5, while a custom size of
                    // 1 leaves the product-size value in place.
                    if (packingAmount > 1) {
                        uinp.setRepairsTotal(packingAmount);
                    }
                    al.add(uinp);
                }
            }

            return al;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
