package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items. Each query reads only its first matching row, and
 * statements are closed in finally whether the query succeeds or fails.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem>
        implements IPDUniqueItem {
    private IPDProductORPack pdProductORPack;

    /**
     * Looks up the planned outbound route and the stop number for this customer. Returns null when
     * no row matches. Only id and route fields are set on the new object, and the input object is
     * left unchanged.
     */
    @Override
    public UniqueItemScanInfo getRouteInfo(Transaction trans, UniqueItemScanInfo uisi) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItemScanInfo uisi2 = null;
        try {
            String sqlStatement = "\tselect r.routenumber, r.description, rs.stopnumber, r.route_id from route r, uniqueitemroute uir, uniqueitem ui, routestop rs\n"
                    + "\twhere ui.uniqueitem_id = ?\n"
                    + "\tand uir.uniqueitem_id = ui.uniqueitem_id\n"
                    + "\tand uir.plannedoutroute_id = r.route_id\n"
                    + "\tand rs.route_id = r.route_id\n"
                    + "\tand ui.planneddeliverydate >= rs.dateactive and ui.planneddeliverydate <=rs.dateinactive\n"
                    + "\tand rs.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uisi.getId());
            stmt.setLong(2, uisi.getCustomerID());
            rs = stmt.executeQuery();
            // If several route stops match, only the first row returned is used.
            if (rs.next()) {
                uisi2 = new UniqueItemScanInfo();
                uisi2.setId(uisi.getId());
                uisi2.setOutRouteNumber(rs.getInt(1));
                uisi2.setOutRouteDescription(rs.getString(2));
                uisi2.setOutRouteStopNr(rs.getInt(3));
                uisi2.setOutRouteID(rs.getLong(4));
            }
        } catch (Exception e) {
            // The handler receives every exception, so a failure here leaves uisi2 null unless the
            // handler throws.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uisi2;
    }

    /**
     * Validates a scanned OR label and returns a list in fixed order: stock expiration date or
     * null, treatment type code, color, description, then treatment type id or null. Callers read
     * it by position. Any failed check throws a message-bundle error instead.
     */
    @Override
    public ArrayList getUniqueItemInfoORSForScan(Transaction trans,
                                                 String primaryID,
                                                 int scanType) throws ServerArchipelException {
        ArrayList uisi = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;
        long currentLanguageID = this.getSession().getCurrentLanguage().getID();
        try {
            // Result columns by index: 1 id, 2 poolitem, 5 status code, 6 treatment type id, 7 and
            // 8 expiration dates, 9 to 11 treatment type code, color and description, 12 status
            // description, 13 cart primary id for the session plant, 14 cart number, 15 product
            // active flag.
            sqlString = "SELECT ui.uniqueitem_id, ui.poolitem, ui.businessunit_id, ui.status_id, s.code, uop.treatmenttype_id, ui.expirationdate, uop.stockexpirationdate, tt.code, tt.color, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("tt.treatmenttype_id", "treatmenttype")
                    + "," + PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID", "status") + ""
                    + ", (select cuid.primaryid from cartuniqueid cuid, uniqueorpackcart uopc where uopc.cart_id=cuid.cart_id and uopc.uniqueitem_id = ui.uniqueitem_id and cuid.plant_id = ?),(select c.cartnumber from cart c, uniqueorpackcart uopc where uopc.cart_id=c.cart_id and uopc.uniqueitem_id = ui.uniqueitem_id ), p.active"
                    + "  FROM uniqueitem ui, "
                    + "  \t\t\tuniqueorpack uop left outer join treatmenttype tt on uop.treatmenttype_id = tt.treatmenttype_id\n"
                    + "  \t\t\t, status s, product p "
                    + "\tWHERE ui.primaryid = ? "
                    + "  \tand ui.uniqueitem_id = uop.uniqueitem_id "
                    + "\t\tand ui.status_id = s.status_id ";
            sqlString = sqlString + " and ui.product_id = p.product_id";
            stmt = con.prepareStatement(sqlString);
            // Parameters 1 and 2 are bound to the language id because the two description
            // subselects come first in the text. Parameter 3 is the plant filter in the cart
            // subselect and parameter 4 is the scanned primary id. Reordering the select list
            // means renumbering these.
            stmt.setLong(1, currentLanguageID);
            stmt.setLong(2, currentLanguageID);
            stmt.setLong(3, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setString(4, primaryID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // An inactive product is rejected before any label checks. Only "N", in any case,
                // counts as inactive; null passes.
                if ("N".equalsIgnoreCase(rs.getString(15))) {
                    throw new ServerArchipelException(this.getResourceBundle().getString("msgProductIsInactive"),
                            this.getResourceBundle().getString("msgProductIsInactive"));
                } else if (pdProductORPack.isORPackContents(trans, rs.getLong(1)) != null) {
                    throw new ServerArchipelException(this.getResourceBundle().getString("msgPackIsContents"),
                            this.getResourceBundle().getString("msgPackIsContents"));
                } else {
                    uisi = new ArrayList();
                    // poolitem 3 marks an OR label
                    if (rs.getInt(2) == 3) {
                        String statusCode = rs.getString(5);
                        // For scan type 29 the status code must be "20". For codes "25" and "30",
                        // a cart link is reported with its cart id first, and the generic status
                        // message comes second.
                        if (scanType == 29 && !"20".equalsIgnoreCase(statusCode)) {
                            if ("25".equalsIgnoreCase(statusCode)
                                    || "30".equalsIgnoreCase(statusCode)) { //Check if pack is in a cart
                                String cartIDCode = rs.getString(13);
                                if (!rs.wasNull()) {
                                    throw new ServerArchipelException(this.getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartIDCode,
                                            this.getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartIDCode);
                                }
                            }
                            String statusDesc = rs.getString(12);
                            // The status error is thrown only when a status description was found.
                            // With no description the scan continues despite the wrong status.
                            if (!rs.wasNull()) {
                                throw new ServerArchipelException(this.getResourceBundle().getString("msgStatusOfPackIs") + " " + statusDesc,
                                        this.getResourceBundle().getString("msgStatusOfPackIs") + " " + statusDesc);
                            }
                        }
                        // Scan types 28 and 30 require status code "10". Only "25" gets the cart
                        // check here.
                        if ((scanType == 28 || scanType == 30) && !"10".equalsIgnoreCase(statusCode)) {
                            if ("25".equalsIgnoreCase(statusCode)) { //Check if pack is in a cart
                                String cartIDCode = rs.getString(13);
                                if (!rs.wasNull()) {
                                    throw new ServerArchipelException(this.getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartIDCode,
                                            this.getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartIDCode);
                                }
                            }
                            String statusDesc = rs.getString(12);
                            if (!rs.wasNull()) {
                                throw new ServerArchipelException(this.getResourceBundle().getString("msgStatusOfPackIs") + " " + statusDesc,
                                        this.getResourceBundle().getString("msgStatusOfPackIs") + " " + statusDesc);
                            }
                        }
                        // Check pack expiration date.
                        Date packExpirationDate = rs.getDate(7);
                        // A null pack expiration date never blocks the scan. A date that
                        // compareSQLDates orders on or before today rejects the pack, so a pack
                        // expiring today is already refused.
                        if (!rs.wasNull() && ABSUtil.compareSQLDates(packExpirationDate, new Date(System.currentTimeMillis())) <= 0) {
                            throw new ServerArchipelException(this.getResourceBundle().getString("msgPackExpired"),
                                    this.getResourceBundle().getString("msgPackExpired"));
                        }
                        // A null is still added so that later list positions stay fixed.
                        Date stockExpirationDate = rs.getDate(8);
                        if (!rs.wasNull()) {
                            uisi.add(stockExpirationDate);
                        } else {
                            uisi.add(null);
                        }
                        uisi.add(rs.getString(9));
                        uisi.add(rs.getString(10));
                        uisi.add(rs.getString(11));
                        long ttID = rs.getLong(6);
                        if (rs.wasNull()) {
                            // A pack with no treatment type is refused only for scan type 29.
                            // Other scan types add null in its place.
                            if (scanType == 29) {
                                throw new ServerArchipelException(this.getResourceBundle().getString("msgNonSterilePack"),
                                        this.getResourceBundle().getString("msgNonSterilePack"));
                            }
                            uisi.add(null);
                        } else {
                            uisi.add(ttID);
                        }
                    } else {
                        throw new ServerArchipelException(this.getResourceBundle().getString("msgNotORLabel"),
                                this.getResourceBundle().getString("msgNotORLabel"));
                    }
                }
            } else {
                throw new ServerArchipelException(this.getResourceBundle().getString("msgNotAnORPack"),
                        this.getResourceBundle().getString("msgNotAnORPack"));
            }
        } catch (Exception e) {
            // ServerArchipelExceptions thrown above are also caught here and passed to the
            // handler. The method returns null unless the handler rethrows.
            ExceptionHandlerServer.handle(e
            );
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uisi;
    }

    /**
     * Checks a later pack in a quick assemble run against the first scanned pack. It must have the
     * same product, size and treatment type, and a primary id not smaller than the first one. It
     * returns the same fixed-position list layout as the scan method.
     */
    @Override
    public ArrayList getUniqueItemInfoORSForQuickAssembleScan(Transaction trans,
                                                              String primaryID,
                                                              UniqueItemScanInfo uisiFirst) throws ServerArchipelException {
        ArrayList uisi = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;
        long currentLanguageID = this.getSession().getCurrentLanguage().getID();
        try {
            // The language id is written into the SQL text, so the only bind parameter is the
            // primary id. Columns 15, 16 and 18 are product id, size definition id and primary id,
            // and they are used in the comparison with the first pack.
            sqlString = "SELECT UI.UNIQUEITEM_ID, UI.POOLITEM, UI.BUSINESSUNIT_ID, UI.STATUS_ID, S.CODE, UOP.TREATMENTTYPE_ID, UI.EXPIRATIONDATE, UOP.STOCKEXPIRATIONDATE, TT.CODE, TT.COLOR, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect("TT.TREATMENTTYPE_ID", "TREATMENTTYPE", currentLanguageID + "") + ","
                    + PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS", currentLanguageID + "") + ""
                    + ",(SELECT C.CARTNUMBER FROM CART C, UNIQUEORPACKCART UOPC WHERE UOPC.CART_ID=C.CART_ID AND UOPC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ),(SELECT C.CARTNUMBER FROM CART C, UNIQUEORPACKCART UOPC WHERE UOPC.CART_ID=C.CART_ID AND UOPC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID )"
                    + ", UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, UI.PRIMARYID "
                    + " FROM UNIQUEITEM UI, UNIQUEORPACK UOP"
                    + " LEFT OUTER JOIN TREATMENTTYPE TT ON UOP.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID, "
                    + " STATUS S "
                    + " WHERE UI.PRIMARYID = ? "
                    + " AND UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID "
                    + " AND UI.STATUS_ID = S.STATUS_ID ";
            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, primaryID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                if (pdProductORPack.isORPackContents(trans, rs.getLong(1)) != null) {
                    throw new ServerArchipelException(this.getResourceBundle().getString("msgPackIsContents"),
                            this.getResourceBundle().getString("msgPackIsContents"));
                } else {
                    uisi = new ArrayList();
                    // poolitem 3 marks an OR label
                    if (rs.getInt(2) == 3) {
                        String statusCode = rs.getString(5);
                        // Only status code "10" passes without further checks. A "25" pack that is
                        // already in a cart is refused with its cart number.
                        if (!"10".equalsIgnoreCase(statusCode)) {
                            if ("25".equalsIgnoreCase(statusCode)) { //Check if pack is in a cart
                                int cartNumber = rs.getInt(13);
                                if (!rs.wasNull()) {
                                    throw new ServerArchipelException(this.getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartNumber,
                                            this.getResourceBundle().getString("msgPackAlreadyLoaded") + " " + cartNumber);
                                }
                            }
                            rs.getString(12);
                        }

                        Date packExpirationDate = rs.getDate(7);
                        if (!rs.wasNull() && ABSUtil.compareSQLDates(packExpirationDate, new Date(System.currentTimeMillis())) <= 0) {
                            throw new ServerArchipelException(this.getResourceBundle().getString("msgPackExpired"),
                                    this.getResourceBundle().getString("msgPackExpired"));
                        }

                        Date stockExpirationDate = rs.getDate(8);
                        if (!rs.wasNull()) {
                            uisi.add(stockExpirationDate);
                        } else {
                            uisi.add(null);
                        }

                        long ttID = rs.getLong(6);
                        if (rs.wasNull()) {
                            // A missing treatment type is stored as -1, and -1 is also what goes
                            // into the returned list.
                            ttID = -1;
                        }
                        if (rs.getLong(15) != uisiFirst.getProductID()
                                || rs.getLong(16) != uisiFirst.getSizeID()
                                || (ttID != 0 ? ttID : -1) != uisiFirst.getTreatmentTypeID()) {
                            throw new ServerArchipelException(this.getResourceBundle().getString("msgProductSizeSterilizationNotsame"),
                                    this.getResourceBundle().getString("msgProductSizeSterilizationNotsame"));
                        }
                        uisi.add(rs.getString(9));
                        uisi.add(rs.getString(10));
                        uisi.add(rs.getString(11));
                        uisi.add(ttID);
                        // A primary id that sorts before the first pack's id is refused. An equal
                        // id is accepted.
                        if (ABSUtil.compareStrings(rs.getString(18), uisiFirst.getPrimaryID()) < 0) {
                            throw new ServerArchipelException(this.getResourceBundle().getString("msgLastIDCodeBigger"),
                                    this.getResourceBundle().getString("msgLastIDCodeBigger"));
                        }
                    } else {
                        throw new ServerArchipelException(this.getResourceBundle().getString("msgNotORLabel"),
                                this.getResourceBundle().getString("msgNotORLabel"));
                    }
                }
            } else {
                throw new ServerArchipelException(this.getResourceBundle().getString("msgNotAnORPack"),
                        this.getResourceBundle().getString("msgNotAnORPack"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e
            );
        } finally {
            DbUtils.close(rs, stmt);
        }

        return uisi;
    }

    @Override
    public UniqueItemScanInfo getUniqueItemInfoForScanInPack(Transaction trans,
                                                             String IDCode,
                                                             int packageType,
                                                             long packContentsID,
                                                             byte allowPackContents,
                                                             boolean useForMultiScan,
                                                             long parentPackID,
                                                             long packID) throws ServerArchipelException {
        // Delegates to the overload with the extra flag set to true.
        return this.getUniqueItemInfoForScanInPack(trans,
                IDCode,
                packageType,
                packContentsID,
                allowPackContents,
                useForMultiScan,
                parentPackID,
                packID,
                true);
    }

}
