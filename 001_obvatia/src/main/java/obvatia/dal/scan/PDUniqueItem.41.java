package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private IPDStatus pdStatus;
    private IPDUniqueORPack pdUniqueORPack;
    
    /**
     * Build the UniqueItemScanInfo for a scan in pack of a particular code,
     * after validating the item against the pack being scanned into.
     *
     * @param trans - the current Transaction
     * @param IDCode - the primary ID code of the scanned item
     * @param packageType - the package type for the scan
     * @param packContentsID - the packContentsID where the scanned items should
     * be added; used only if checkPackContents is true
     * @param allowPackContents - which pack contents are allowed
     * @param useForMultiScan - if true, the circulation and pack contents checks
     * are skipped
     * @param parentPackID - the ID of the parent pack (the package into which
     * items should be scanned)
     * @param packID - the ID of the pack; used only if checkPackContents is true
     * @param checkPackContents - should the item be checked against the pack
     * contents and their alternatives
     * @return - the UniqueItemScanInfo instance for the requested item, or null
     * if an error was handled
     * @throws ServerArchipelException
     */
    @Override
    public UniqueItemScanInfo getUniqueItemInfoForScanInPack(Transaction trans,
            String IDCode, int packageType, long packContentsID, byte allowPackContents,
            boolean useForMultiScan, long parentPackID, long packID, boolean checkPackContents)
            throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItemScanInfo result = null;
        long sysUserID = 0;
        boolean primary = true;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        long uniqueID = -1;
        long languageID = 1;
        languageID = this.getSession().getCurrentLanguage().getID();
        int ssPackLabelPrinting = 0;
        try {
            ssPackLabelPrinting = AppServer.getIntSettingValue("PACKLABELPRINTING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            ssPackLabelPrinting = 0;
        }
        try {
            conn = trans.getConnection();
            // The column positions in this SELECT are read by index further down. Adding, removing
            // or reordering columns, including the ones added only for packageType 6, shifts every
            // later index.
            String selectString = "SELECT A.UNIQUEITEM_ID ,A.BUSINESSUNIT_ID, A.STATUS_ID, A.STAY_ID , S.CODE, ST.STAYNR, \n         A.PREVSTAY_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID,\n         "
                    + "PRODUCT.CODE\n, "
                    + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + ", A.POOLITEM, B.CODE "
                    + ", "
                    + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID))
                    + ", A.EXPIRATIONDATE, A.FINISHINGMETHOD_ID,PRODUCT.ACTIVE "
                    + (packageType == 6 ? ", UOP.TREATMENTTYPE_ID, TT.CODE" : "")
                    + ", A.CUSTOMEROWNED "
                    + "  FROM UNIQUEITEM A, STATUS S, STAY ST, PRODUCT, BUSINESSUNIT B"
                    + (packageType == 6 ? ", UNIQUEORPACK UOP LEFT OUTER JOIN TREATMENTTYPE TT ON UOP.TREATMENTTYPE_ID=TT.TREATMENTTYPE_ID\n"
                            : "") + " WHERE A.STATUS_ID = S.STATUS_ID\n"
                    + "   AND A.STAY_ID = ST.STAY_ID\n"
                    + "   AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
                    + "   AND A.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\n"
                    + (packageType == 6 ? "   AND A.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID\n" : "")
                    + "   AND A.PRIMARYID = ? ";

            stmt = conn.prepareStatement(selectString);
            int index = 1;

            stmt.setString(index++, IDCode);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // check if item is in pool and if the transaction is allowed
                uniqueID = rs.getLong(1);

                UniqueItem ui = null;
                long wearerEmpl = 0;
                long distributionPoint = 0;
                // Column 12 is A.POOLITEM. Value 0 is rejected as still in stock. Values 1, 2 and
                // 3 are loaded as UniqueItemPool. Value 2 also reads wearer data from
                // UNIQUEITEMNONPOOL. Value 3 is the only value accepted for package type 6.
                int poolValue = rs.getInt(12);
                long stayID = -1;
                if (poolValue == 0) {
                    throw new ServerArchipelException(
                            getResourceBundle().getString("msgItemStillStock"),
                            getResourceBundle().getString("msgItemStillStock"));
                }
                // This runs before any pool-specific check, so an item inside a pack with a
                // disallowed status is rejected whatever its pool value is.
                if (!pdUniqueORPack.validateUIStatusIfUIIsPackContent(trans, uniqueID)) {
                    throw new ServerArchipelException(
                            getResourceBundle().getString("msgStatusOfPackOfUniqueItemIs"),
                            getResourceBundle().getString("msgStatusOfPackOfUniqueItemIs"));
                }
                // Pool 3 items skip the assembled-stay check. Every other pool value is rejected
                // when its current stay (column 4) equals the stay looked up with arguments 1 and
                // 35.
                if (poolValue != 3) {
                    stayID = AppServer.getInstance().getStayID(1, 35, this.getSession().getLocale());
                    if (rs.getLong(4) == stayID) {
                        throw new ServerArchipelException(
                                getResourceBundle().getString("msgItemAlreadyAssembled"),
                                getResourceBundle().getString("msgItemAlreadyAssembled"));
                    }
                }

                // Column 17 is PRODUCT.ACTIVE. Only an explicit "N" blocks the scan, so a null or
                // any other value counts as active.
                if ("N".equalsIgnoreCase(rs.getString(17))) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgProductIsInactive"),
                            getResourceBundle().getString("msgProductIsInactive"));
                }

                if ((poolValue == 1) || (poolValue == 3) || (poolValue == 2)) {
                    ui = new UniqueItemPool(uniqueID);
                    load(trans, ui);
                }

                // Because && binds tighter than ||, this reads as ui == null OR (pool 1 with a
                // related customer AND allowPackContents 0 or 2). When ui is null, the exception
                // is thrown whatever allowPackContents is.
                if ((ui == null)
                        || ((poolValue == 1) && (ui.getRelatedCustomer() != null))
                        && ((allowPackContents == 0) || (allowPackContents == 2))) {
                    throw new ServerArchipelException(
                            getResourceBundle().getString("msgPoolItemNptAllowed"),
                            getResourceBundle().getString("msgPoolItemNptAllowed"));
                }

                // If no wearer row is found, the item keeps the customer loaded by load(), and
                // wearerEmpl and distributionPoint stay 0. In that case the result reports wearer
                // and department IDs of 0.
                if (poolValue == 2) {
                    stmt2 = conn.prepareStatement("SELECT W.CUSTOMER_ID, UIN.WEAREREMPLOYMENT_ID, WE.DISTRIBUTIONPOINT_ID FROM UNIQUEITEMNONPOOL UIN, WEAREREMPLOYMENT WE, WEARER W "
                            + "WHERE UIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID "
                            + "AND WE.WEARER_ID = W.WEARER_ID "
                            + "AND UIN.UNIQUEITEM_ID = ?");
                    stmt2.setLong(1, uniqueID);

                    rs2 = stmt2.executeQuery();
                    if (rs2.next()) {
                        if ((allowPackContents != 2)
                                && (allowPackContents != 3)) {
                            throw new ServerArchipelException(
                                    getResourceBundle().getString("msgNotWearerRelated"),
                                    getResourceBundle().getString("msgNotWearerRelated"));
                        }

                        ui.setRelatedCustomer(new Customer(rs2.getLong(1)));
                        wearerEmpl = rs2.getLong(2);
                        distributionPoint = rs2.getLong(3);
                    }

                    // Closed here because stmt2 and rs2 are reused by the pack contents queries
                    // below. The finally block closes whatever the last pair is.
                    DbUtils.close(rs2, stmt2);
                }

                if (packageType == 6) {
                    if (poolValue != 3) {
                        throw new ServerArchipelException(
                                getResourceBundle().getString("msgNotAnORPack"),
                                getResourceBundle().getString("msgNotAnORPack"));
                    }

                    long uniqueItemBU = rs.getLong(2);

                    if (uniqueItemBU != this.getSession().getCurrentBusinessUnit().getID()) {
                        throw new ServerArchipelException(
                                getResourceBundle().getString("msgBelongsToBU") + " "
                                + rs.getString(13),
                                getResourceBundle().getString("msgBelongsToBU") + " "
                                + rs.getString(13));
                    }

                    long uiStatusID = rs.getLong(3);

                    Status statusAssembled = new Status();
                    statusAssembled.setStatusType("OR");
                    statusAssembled.setCode("20");
                    pdStatus.loadByUniqueIndex(trans, statusAssembled);

                    Status statusSterilized = new Status();
                    statusSterilized.setStatusType("OR");
                    statusSterilized.setCode("30");
                    pdStatus.loadByUniqueIndex(trans, statusSterilized);

                    // With setting PACKLABELPRINTING equal to 2, a pack that is already sterilized
                    // is refused. Otherwise both the "20" and the "30" OR statuses are accepted by
                    // the next check.
                    if ((ssPackLabelPrinting == 2) && uiStatusID == statusSterilized.getID()) {
                        throw new ServerArchipelException("ItemSterilizedAllreadyScanned");
                    }
                    if ((uiStatusID != statusAssembled.getID()) && (uiStatusID != statusSterilized.getID())) {
                        throw new ServerArchipelException(
                                getResourceBundle().getString("msgStatusOfPackIs") + " "
                                + rs.getString(14),
                                getResourceBundle().getString("msgStatusOfPackIs") + " "
                                + rs.getString(14));
                    }

                    // A pack whose expiration date is today or earlier is refused. This is a
                    // comparison on dates only, through java.sql.Date.
                    if (ABSUtil.compareSQLDates(rs.getDate(15), new Date(System.currentTimeMillis())) <= 0) {
                        throw new ServerArchipelException(
                                getResourceBundle().getString("msgPackExpired"),
                                getResourceBundle().getString("msgPackExpired"));
                    }

                    // PORP/PACK is the parent pack and SONPORP/SONPACK is the scanned item. No row
                    // is returned if either side has no PRODUCTORPACK entry, and then the
                    // sterility rules are skipped.
                    String sterileCompatibleSQL = "SELECT PORP.STERILE, SONPORP.STERILE, SONPACK.STATUS_ID "
                            + "FROM PRODUCTORPACK PORP, UNIQUEITEM PACK, PRODUCTORPACK SONPORP, UNIQUEITEM SONPACK "
                            + "WHERE PORP.PRODUCT_ID = PACK.PRODUCT_ID "
                            + "AND PACK.UNIQUEITEM_ID = ? "
                            + "AND "
                            + "SONPACK.PRODUCT_ID = SONPORP.PRODUCT_ID "
                            + "AND "
                            + "SONPACK.UNIQUEITEM_ID = ? ";

                    PreparedStatement sterileCompatibleSTMT = null;
                    ResultSet sterileCompatibleRS = null;
                    try {
                        sterileCompatibleSTMT = conn.prepareStatement(sterileCompatibleSQL);
                        // The first parameter is the parent pack and the second is the scanned
                        // item. Swapping them reverses the sterile-parent and sterile-son roles.
                        sterileCompatibleSTMT.setLong(1, parentPackID);
                        sterileCompatibleSTMT.setLong(2, uniqueID);

                        sterileCompatibleRS = sterileCompatibleSTMT.executeQuery();
                        if (sterileCompatibleRS.next()) {
                            int sterileParent = sterileCompatibleRS.getInt(1);
                            int sterileSonPack = sterileCompatibleRS.getInt(2);
                            long statusSterileSonPack = sterileCompatibleRS.getLong(3);
                            // if the sterileParent is false(0) and the sterileSonPack is true(1) the sonPack MUST be sterilized
                            if ((sterileParent == 0) && (sterileSonPack == 1) && statusSterileSonPack != statusSterilized.getID()) {
                                throw new ServerArchipelException(
                                        getResourceBundle().getString("msgPackNotSterilized"),
                                        null);
                            } // if both sterileParent and the sterileSonPack are true(1) the sonPack MUST NOT be sterilized
                            else if ((sterileParent == 1) && (sterileSonPack == 1) && statusSterileSonPack == statusSterilized.getID()) {
                                throw new ServerArchipelException(
                                        getResourceBundle().getString("msgPackAlreadytSterilized"),
                                        null);
                            }
                        }
                    } finally {
                        // Close failures are handled here and not rethrown, so they cannot replace
                        // a ServerArchipelException raised in the try block.
                        try {
                            if (sterileCompatibleRS != null) {
                                sterileCompatibleRS.close();
                            }
                            if (sterileCompatibleSTMT != null) {
                                sterileCompatibleSTMT.close();
                            }
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                }

                if (!useForMultiScan) {
                    // Column 5 is the status code. Any status other than "20" stops the scan. A
                    // null code would throw a NullPointerException here instead.
                    if (!rs.getString(5).equals("20")) {
                        throw new ServerArchipelException(
                                this.getResourceBundle().getString("msgItemNotInCirculation"),
                                null);
                    }

                    // Column 6 is the stay number. Stay 20 first gets an in-scan through
                    // ScanProcedures, so the pack scan goes ahead on the updated item.
                    if (rs.getInt(6) == 20) {
                        ScanProcedures scanProcedures = new ScanProcedures(this.getSession(), trans);
                        scanProcedures.processInScan(trans, ui, null, false, null, null, 0.0);
                    }

                    // The lookup order is exact row, then the same pack on another row, then an
                    // alternative on the exact row, then an alternative elsewhere in the pack.
                    // Only a match on the exact row or on its alternatives lets the scan continue.
                    // A match anywhere else in the pack gives the "different row" message.
                    if (checkPackContents) {
                        stmt2 = conn.prepareStatement("SELECT 1 FROM UNIQUEITEM UI "
                                + "INNER JOIN PACKCONTENTS PC "
                                + "ON UI.PRODUCT_ID = PC.PRODUCT_ID AND UI.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID "
                                + "WHERE UI.PRIMARYID = ? AND PC.PACKCONTENTS_ID = ? ");

                        stmt2.setString(1, IDCode);
                        stmt2.setLong(2, packContentsID);

                        rs2 = stmt2.executeQuery();

                        if (!rs2.next()) {
                            DbUtils.close(rs2, stmt2);

                            stmt2 = conn.prepareStatement("SELECT 1 FROM UNIQUEITEM UI "
                                    + "INNER JOIN PACKCONTENTS PC "
                                    + "ON UI.PRODUCT_ID = PC.PRODUCT_ID AND UI.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID "
                                    + "WHERE UI.PRIMARYID = ? AND PC.PACK_ID = ? ");

                            stmt2.setString(1, IDCode);
                            stmt2.setLong(2, packID);

                            rs2 = stmt2.executeQuery();

                            if (rs2.next()) {
                                throw new ServerArchipelException(
                                        getResourceBundle().getString("msgProductDefinedForDifferentRow"),
                                        null);
                            } else {
                                DbUtils.close(rs2, stmt2);
                                stmt2 = conn.prepareStatement("SELECT 1 FROM UNIQUEITEM UI ,PACKCONTENTS PC,PACKCONTENTSALTERNATIVE PCA WHERE "
                                        + "PCA.PACKCONTENTS_ID = PC.PACKCONTENTS_ID AND  "
                                        + "UI.PRODUCT_ID = PCA.PRODUCT_ID AND  "
                                        + "UI.SIZEDEFINITION_ID = PCA.SIZEDEFINITION_ID AND "
                                        + "UI.PRIMARYID = ? AND "
                                        + "PC.PACKCONTENTS_ID = ? ");

                                stmt2.setString(1, IDCode);
                                stmt2.setLong(2, packContentsID);

                                rs2 = stmt2.executeQuery();

                                if (!rs2.next()) {
                                    DbUtils.close(rs2, stmt2);

                                    stmt2 = conn.prepareStatement("SELECT 1 FROM UNIQUEITEM UI ,PACKCONTENTS PC,PACKCONTENTSALTERNATIVE PCA WHERE "
                                            + "PCA.PACKCONTENTS_ID = PC.PACKCONTENTS_ID AND  "
                                            + "UI.PRODUCT_ID = PCA.PRODUCT_ID AND  "
                                            + "UI.SIZEDEFINITION_ID = PCA.SIZEDEFINITION_ID AND "
                                            + "UI.PRIMARYID = ? AND "
                                            + "PC.PACK_ID = ? ");

                                    stmt2.setString(1, IDCode);
                                    stmt2.setLong(2, packID);

                                    rs2 = stmt2.executeQuery();
                                    if (rs2.next()) {
                                        throw new ServerArchipelException(
                                                getResourceBundle().getString("msgProductDefinedForDifferentRow"),
                                                null);
                                    } else {
                                        throw new ServerArchipelException(
                                                getResourceBundle().getString("msgProductNotContentsOrAlternatives"),
                                                null);
                                    }
                                }
                            }
                        }
                    }
                }

                result = new UniqueItemScanInfo();
                result.setId(uniqueID);
                result.setStatusID(rs.getLong(3));
                result.setStayID(rs.getLong(4));
                result.setPrevStayID(rs.getLong(7));
                result.setProductID(rs.getLong(8));
                result.setSizeID(rs.getLong(9));
                result.setProductCode(rs.getString(10));
                result.setProductDescription(rs.getString(11));
                result.setPrimaryID(IDCode);
                // wasNull must be checked right after getLong, because a null finishing method
                // reads as 0. The result marks "none" with -1.
                long finishingMethod = rs.getLong(16);
                if (rs.wasNull()) {
                    result.setFinishingMethodID(-1);
                } else {
                    result.setFinishingMethodID(finishingMethod);
                }

                ScanProcedures scanProcedures = new ScanProcedures(this.getSession(), trans);
                scanProcedures.addUI(ui);
                // The UniqueItem has to be added to scanProcedures before the flags are refreshed
                // for uniqueID.
                ArrayList flagList = scanProcedures.getAndRefreshUniqueItemFlagsPerDialog(uniqueID, 32);

                result.setFlags(flagList);

                // The SELECT list has 17 fixed columns, so A.CUSTOMEROWNED is column 18. For
                // package type 6 the two treatment type columns are inserted before it, moving it
                // to column 20. CUSTOMEROWNED is always read at lastIndex + 1.
                int lastIndex = 17;
                if (packageType == 6) {
                    result.setTreatmentTypeID(rs.getLong(18));
                    result.setTreatmentTypeCode(rs.getString(19));
                    lastIndex = 19;
                }

                result.setPoolItemValue(poolValue);
                // Only pool value 2 is treated as non-pool. Values 1 and 3 both count as pool
                // items.
                result.setPoolItem(poolValue != 2);
                if (ui.getRelatedCustomer() != null) {
                    result.setCustomerID(ui.getCustomer().getID());
                }
                if (poolValue == 2) {
                    result.setCustomerOwned("Y".equals(rs.getString(lastIndex + 1)));
                    result.setWearerConsID(wearerEmpl);
                    result.setDepartmentID(distributionPoint);
                }
            } else {
                // No item has this primary ID. The NO_DATA_FOUND code lets the shared handler
                // below report it as not found.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } catch (SQLException | ScanException ex) {
            ExceptionHandlerServer.handle(ex, true, getSession());
            result = null;
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }

        return result;
    }

    /**
     * Returns the stored wash total for the item. It returns 0 when no row exists or when a
     * handled exception occurs.
     */
    @Override
    public int getActualNumberOfWashes(Transaction trans, long uniqueItemID)
            throws ServerArchipelException {
        int noOfWashes = 0;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = null;

        try {
            conn = trans.getConnection();
            sqlString = "select ui.washestotal from uniqueitem ui where ui.uniqueitem_id = ?";
            stmt = conn.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                noOfWashes = rs.getInt(1);
            }
            DbUtils.close(rs, stmt);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Closing here and again in the finally block relies on DbUtils.close tolerating an
            // already closed result set and statement.
            DbUtils.close(rs, stmt);
        }
        return noOfWashes;
    }

    /**
     * True when the application server's database code is "BDE" or "LST". If reading the code
     * fails, that case counts as false.
     */
    public boolean hasDatabaseSettingsBDEorLST() {
        boolean isBDEDatabaseCode = false;
        try {
            isBDEDatabaseCode = "BDE".equals(AppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            isBDEDatabaseCode = false;
        }
        boolean isLSTDatabaseCode = false;
        try {
            isLSTDatabaseCode = "LST".equals(AppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            isLSTDatabaseCode = false;
        }
        return isBDEDatabaseCode || isLSTDatabaseCode;
    }

    /**
     * Get the distinct UniqueItem.ID after a check for its ID's of all types
     * (primary, secondary and temporary)
     */
    @Override
    public long getUniqueItemID(Transaction trans, String idCodeStr,
            boolean checkBusinessUnit, boolean checkForTemporaryID,
            boolean checkForPrimaryID, boolean checkForSecondaryID, long buId)
            throws ServerArchipelException {
        // Delegates with false as the extra trailing argument.
        return getUniqueItemID(trans, idCodeStr, checkBusinessUnit, checkForTemporaryID,
                checkForPrimaryID, checkForSecondaryID, buId, false);
    }

    /**
     * Counts items per product that have an undelivered outscan for the current business unit, and
     * passes the result to countNoOfProductsPerWantedStay. The incoming stmt is closed and
     * replaced. The caller's rs and stmt references are not updated.
     */
    public void getNoDeliveryCount(PreparedStatement stmt, Connection con, ResultSet rs,
            long departmentID, Hashtable expectedProducts, int numberOfWantedStays, String batchNumber, int crtStay, int outscanNoDelivery)
            throws SQLException, ServerArchipelException {
        stmt.close();
        String sqlColumns = "PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
                + "  (SELECT PRODUCT_DESC.DESCRIPTION "
                + "     FROM PRODUCT_DESC "
                + "    WHERE PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                + "      AND PRODUCT_DESC.LANGUAGE_ID = " + this.getSession().getCurrentLanguage().getID() + "  )"
                + " PRODUCT_DESC_DESCRIPTION, "
                + " COUNT(distinct UNIQUEITEM.UNIQUEITEM_ID) ";

        String sqlTables = "FROM PRODUCT , UNIQUEITEM, DELIVERYSCAN ";
        String sqlWhere = " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID "
                + "AND UNIQUEITEM.STATUS_ID = ? "
                + "AND "
                + (outscanNoDelivery == 4 ? " UNIQUEITEM.STAY_ID = ? " : " UNIQUEITEM.STAY_ID = UNIQUEITEM.PREVSTAY_ID ")
                + " AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID "
                + "AND "
                + "DELIVERYSCAN.BUSINESSUNIT_ID = ? "
                + "AND "
                + "NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) = 0 ";

        // With departmentID -1, sqlColumns has no SELECT keyword and this block never adds one, so
        // the statement that follows would begin with the column list.
        if (departmentID != -1) {
            sqlColumns = "SELECT --+index(deliveryscan XSP2DELIVERYSCAN) \n" + sqlColumns;
            sqlTables += ", UNIQUEITEMNONPOOL, WEAREREMPLOYMENT, DISTRIBUTIONPOINT ";
            sqlWhere += " AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID AND  "
                    + " UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID AND "
                    + " WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID AND "
                    + " DISTRIBUTIONPOINT.DEPARTMENT_ID = ? AND "
                    + " DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID AND "
                    + " DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
                    // only the latest outscan of each item counts
                    + "   AND DELIVERYSCAN.OUTSCANNODELIVERY = ? "
                    + "   AND DELIVERYSCAN.UNIQUEITEM_LINK_ID NOT IN"
                    + "       (SELECT D.UNIQUEITEM_LINK_ID"
                    + "          FROM DELIVERYSCAN D"
                    + "         WHERE D.TIMESTAMP > DELIVERYSCAN.TIMESTAMP"
                    + "           AND D.OUTSCANNODELIVERY <> ?"
                    + "           AND D.BUSINESSUNIT_ID = DELIVERYSCAN.BUSINESSUNIT_ID)";
        }

        String sqlStatement = sqlColumns + sqlTables + sqlWhere
                + " GROUP BY PRODUCT.PRODUCT_ID, PRODUCT.CODE ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int indexN = 1;
            // The parameter order must follow the placeholder order in the SQL: status, then the
            // optional late stay, then business unit, then department and the two
            // outscanNoDelivery values.
            stmt.setLong(indexN++, getStatusInCirculationID());
            if (outscanNoDelivery == 4) {
                stmt.setLong(indexN++, getStayLateID());
            }
            stmt.setLong(indexN++, this.getSession().getCurrentBusinessUnit().getID());

            if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
                stmt.setInt(indexN++, outscanNoDelivery);
                stmt.setInt(indexN++, outscanNoDelivery);
            }
            rs = stmt.executeQuery();

            countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
