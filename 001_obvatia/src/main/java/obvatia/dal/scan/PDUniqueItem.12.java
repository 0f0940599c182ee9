package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDModification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items. It resolves an identifier string to an item ID and loads
 * the modification history of an item.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private IPDModification pdModification;

    /**
     * Gets the UniqueItemID of the UniqueItem containing the supplied idCodeStr.
     * If none can be found "-1" will be returned.
     * The primary and secondary IDs are always checked, the temporary ID never.
     * 
     * @param trans The connection to the database.
     * @param idCodeStr The identifier string to search for.
     * @param checkBusinessUnit If true only the current Users BusinessUnit will be searched.
     * @param checkForTemporaryID Ignored.
     * @param checkForPrimaryID Ignored.
     * @param checkForSecondaryID Ignored.
     * @return A long represents the UniqueItemID which includes the supplied idCodeStr.
     * @throws ServerArchipelException If an error occurs while obtaining the UniqueItemID.
     */
    @Override
    public long getUniqueItemID(final Transaction trans, final String idCodeStr,
                    final boolean checkBusinessUnit, final boolean checkForTemporaryID,
                    final boolean checkForPrimaryID, final boolean checkForSecondaryID)
                    throws ServerArchipelException {
        // The three check flags are not used. Primary and secondary IDs are searched, temporary
        // and ragged IDs are not. A buId of -1 makes the primary query filter on the session's
        // current business unit when checkBusinessUnit is true.
        return getUniqueItemID(trans, idCodeStr, checkBusinessUnit, false, true, true, -1);
    }

    /**
     * Gets the UniqueItemID of the UniqueItem containing the supplied barcodeStr.
     * If none can be found "-1" will be returned.
     * 
     * @param trans The connection to the database.
     * @param barcodeStr The identifier string to search for.
     * @param buId ID(Long) of BusinessUnit to search in.
     * @return A long represents the UniqueItemID which includes the supplied barcodeStr.
     */
    @Override
    public long getUniqueItemID(final Transaction trans, final String barcodeStr, final long buId)
                    throws ServerArchipelException {
        // The business unit filter is always on here, and buId replaces the session's unit in the
        // primary-ID query only.
        return getUniqueItemID(trans, barcodeStr, true, false, true, true, buId);
    }


    /**
     * Gets the UniqueItemID of the UniqueItem containing the supplied idCodeStr.
     * If none can be found "-1" will be returned.
     * This searching is highly optimized and will avoid unnecessary loading queries if
     * [checkForPrimaryID, checkForSecondaryID and checkForTemporaryID are false].
     * 
     * @param trans The connection to the database.
     * @param idCodeStr The identifier string to search for.
     * @param checkBusinessUnit If true only the current Users BusinessUnit will be searched.
     * @param checkForTemporaryID Check for the temporary ID.
     * @param checkForPrimaryID If true primary ID will be checked.
     * @param checkForSecondaryID If true secondary ID will be checked.-
     * @param buId - BusinessUnit id.
     * @param orPackContents If true check if Package contents of current BusinessUnit contains the
     *        supplied idCodeStr.
     * @return A long represents the UniqueItemID which includes the supplied idCodeStr.
     * @throws ServerArchipelException If an error occurs while obtaining the UniqueItemID.
     */
    @Override
    public long getUniqueItemID(final Transaction trans, final String idCodeStr,
                    final boolean checkBusinessUnit, final boolean checkForTemporaryID,
                    final boolean checkForPrimaryID, final boolean checkForSecondaryID,
                    final long buId, final boolean orPackContents) throws ServerArchipelException {
        return getUniqueItemID(trans, idCodeStr, checkBusinessUnit, checkForTemporaryID,
                        checkForPrimaryID, checkForSecondaryID, buId, orPackContents, false);
    }

    /**
     * Gets the UniqueItemID of the UniqueItem containing the supplied idCodeStr.
     * If none can be found "-1" will be returned.
     * This searching is highly optimized and will avoid unnecessary loading queries if
     * [checkForPrimaryID, checkForSecondaryID and checkForTemporaryID are false].
     * 
     * @param trans The connection to the database.
     * @param idCodeStr The identifier string to search for.
     * @param checkBusinessUnit If true only the current Users BusinessUnit will be searched.
     * @param checkForTemporaryID Check for the temporary ID.
     * @param checkForPrimaryID If true primary ID will be checked.
     * @param checkForSecondaryID If true secondary ID will be checked.-
     * @param buId BusinessUnit Id to search for
     * @param orPackContents If true check if Package contents of current BusinessUnit contains the
     *        supplied idCodeStr.
     * @param internalBU If true records will be sorted by that those from current BU will
     *        be first
     * @return A long represents the UniqueItemID which includes the supplied idCodeStr.
     * @throws ServerArchipelException If an error occurs while obtaining the UniqueItemID.
     */
    @Override
    public long getUniqueItemID(final Transaction trans, final String idCodeStr,
                    final boolean checkBusinessUnit, final boolean checkForTemporaryID,
                    final boolean checkForPrimaryID, final boolean checkForSecondaryID,
                    final long buId, final boolean orPackContents, final boolean internalBU)
                    throws ServerArchipelException {
        return getUniqueItemID(trans, idCodeStr, checkBusinessUnit, checkForTemporaryID,
                        checkForPrimaryID, checkForSecondaryID, buId, orPackContents, internalBU,
                        false);
    }

    /**
     * Gets the UniqueItemID of the UniqueItem containing the supplied idCodeStr.
     * If none can be found "-1" will be returned.
     * This searching is highly optimized and will avoid unnecessary loading queries if
     * [checkForPrimaryID, checkForSecondaryID, checkForTemporaryID and checkForRaggedID are false].
     * 
     * @param trans The connection to the database.
     * @param idCodeStr The identifier string to search for.
     * @param checkBusinessUnit If true only the current Users BusinessUnit will be searched.
     * @param checkForTemporaryID Check for the temporary ID.
     * @param checkForPrimaryID If true primary ID will be checked.
     * @param checkForSecondaryID If true secondary ID will be checked.-
     * @param buId BusinessUnit Id to search for
     * @param orPackContents If true check if Package contents of current BusinessUnit contains the
     *        supplied idCodeStr.
     * @param internalBU If true records will be sorted by that those from current BU will
     *        be first
     * @param checkForRaggedID If true the ragged item IDs will be checked
     * @return A long represents the UniqueItemID which includes the supplied idCodeStr.
     * @throws ServerArchipelException If an error occurs while obtaining the UniqueItemID.
     */
    @Override
    public long getUniqueItemID(final Transaction trans, final String idCodeStr,
                    boolean checkBusinessUnit, final boolean checkForTemporaryID,
                    final boolean checkForPrimaryID, final boolean checkForSecondaryID,
                    final long buId, final boolean orPackContents, boolean internalBU,
                    boolean checkForRaggedID) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        long uId = -1;
        try {
            if (orPackContents) {
                // Pack-contents mode turns off the single-unit filter, so the else-if branches
                // below add the IN subquery over the delivery units instead.
                checkBusinessUnit = false; // the delivered business units are searched instead
            }
            if (checkForPrimaryID) {
                sqlStatement =
                                "SELECT UI.UNIQUEITEM_ID, UI.BUSINESSUNIT_ID ";
                // The DECODE placeholder comes before the ID placeholder in the SQL, so its value
                // must be bound first. The binding order below mirrors the order the SQL text is
                // built.
                if (internalBU) {
                    sqlStatement = sqlStatement +
                                    ",DECODE(UI.BUSINESSUNIT_ID, ?, 1, 2) curentBU ";
                }
                sqlStatement = sqlStatement +
                                " FROM UNIQUEITEM UI WHERE UI.PRIMARYID = ? ";

                // With internalBU, no unit filter is added. Rows from every unit are returned, and
                // ORDER BY puts the current unit's rows (1) before the others (2).
                if (checkBusinessUnit) {
                    if (!internalBU) {
                        sqlStatement = sqlStatement + " AND UI.BUSINESSUNIT_ID = ? ";
                    }
                } else if (orPackContents) {
                    sqlStatement = sqlStatement + " AND UI.BUSINESSUNIT_ID IN " +
                                    "(SELECT ORDBU.DELIVERTOBUSINESSUNIT_ID " +
                                    "  FROM ORDELIVERBUSINESSUNIT ORDBU " +
                                    "  WHERE ORDBU.ORBUSINESSUNIT_ID = ?) ";
                }
                if (internalBU) {
                    sqlStatement = sqlStatement + " ORDER BY curentBU";
                }
                // idx tracks the next placeholder, because the number of placeholders before and
                // after the ID depends on internalBU and the filter flags.
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                if (internalBU) {
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                }
                stmt.setString(idx++, idCodeStr);
                // This condition must match the ones that appended a unit placeholder above, or
                // the bound parameter count will not match the SQL.
                if ((checkBusinessUnit && !internalBU) || orPackContents) {
                    // A negative buId means the session's current business unit is used.
                    if (buId < 0) {
                        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    } else {
                        stmt.setLong(idx++, buId);
                    }
                }
                rs = stmt.executeQuery();
                // Only the first row is inspected. With internalBU ordering, that row belongs to
                // the current unit whenever such a row exists.
                if (rs.next()) {
                    // A match from another unit is kept as a fallback, and later lookups do not
                    // overwrite it.
                    uId = rs.getLong(1); // firstly got elt no matter is it own BU
                    // if this is our BU this is what we need -- otherwise it is kept if no
                    // better record is found
                    if (getSession().getCurrentBusinessUnit().getID() == rs.getLong(2)) {
                        return uId;
                    }
                }
                // The shared rs and stmt variables are closed before the next query reuses them.
                // An early return leaves them to the finally block.
                DbUtils.close(rs, stmt);
            }

            if (checkForSecondaryID) {
                sqlStatement =
                                "SELECT SI.UNIQUEITEM_ID, SI.BUSINESSUNIT_ID ";
                if (internalBU) {
                    sqlStatement = sqlStatement +
                                    ",DECODE(SI.BUSINESSUNIT_ID, ?, 1, 2) curentBU ";
                }
                sqlStatement = sqlStatement +
                                " FROM SECONDARYUNIQUEITEM SI WHERE SI.SECONDARYID = ? ";

                if (checkBusinessUnit) {
                    if (!internalBU) {
                        sqlStatement = sqlStatement + " AND SI.BUSINESSUNIT_ID = ? ";
                    }
                } else if (orPackContents) {
                    sqlStatement = sqlStatement +
                                    " AND SI.BUSINESSUNIT_ID IN " +
                                    "(SELECT ORDBU.DELIVERTOBUSINESSUNIT_ID " +
                                    "  FROM ORDELIVERBUSINESSUNIT ORDBU " +
                                    "  WHERE ORDBU.ORBUSINESSUNIT_ID = ?) ";
                }
                if (internalBU) {
                    sqlStatement = sqlStatement + " ORDER BY curentBU";
                }
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                if (internalBU) {
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                }
                stmt.setString(idx++, idCodeStr);
                if ((checkBusinessUnit && !internalBU) || orPackContents) {
                    // Unlike the primary-ID query, buId is not consulted here. The session's
                    // current unit is always bound.
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                }
                rs = stmt.executeQuery();
                if (rs.next()) {
                    if (getSession().getCurrentBusinessUnit().getID() == rs.getLong(2)) {
                        uId = rs.getLong(1);
                        return uId;
                    } else {
                        // A fallback found by the primary-ID lookup takes precedence over one
                        // found here.
                        if (uId == -1) {
                            uId = rs.getLong(1); // got element from another BU. kept if nothing
                                                 // better is found
                        }
                    }
                }
                DbUtils.close(rs, stmt);
            }
            if (checkForTemporaryID) {
                sqlStatement =
                                "SELECT A.UNIQUEITEM_ID, B.BUSINESSUNIT_ID FROM UNIQUEITEMFIXEDINFO A,UNIQUEITEM B"
                                                +
                                                " WHERE A.TEMPORARYID = ? AND B.UNIQUEITEM_ID = A.UNIQUEITEM_ID ";

                if (checkBusinessUnit) {
                    if (!internalBU) {
                        sqlStatement = sqlStatement + " AND B.BUSINESSUNIT_ID = ? ";
                    }
                } else if (orPackContents) {
                    sqlStatement = sqlStatement +
                                    " AND B.BUSINESSUNIT_ID IN " +
                                    "(SELECT ORDBU.DELIVERTOBUSINESSUNIT_ID " +
                                    "  FROM ORDELIVERBUSINESSUNIT ORDBU " +
                                    "  WHERE ORDBU.ORBUSINESSUNIT_ID = ?) ";
                }
                stmt = con.prepareStatement(sqlStatement);
                // Fixed indexes are used because this query has no DECODE placeholder. internalBU
                // only suppresses the unit filter here and adds no ordering.
                stmt.setString(1, idCodeStr);
                if ((checkBusinessUnit && !internalBU) || orPackContents) {
                    stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
                }
                rs = stmt.executeQuery();
                // Every row is scanned here, so any row from the current unit wins regardless of
                // its position.
                while (rs.next()) {
                    if (getSession().getCurrentBusinessUnit().getID() == rs.getLong(2)) {
                        uId = rs.getLong(1);
                        return uId;
                    } else {
                        if (uId == -1) {
                            uId = rs.getLong(1); // got element from another BU. kept if nothing
                                                 // better is found
                        }
                    }
                }
                DbUtils.close(rs, stmt);
            }
            // A ragged match is returned at once and replaces any fallback found by the earlier
            // lookups. The value returned is a RAGGEDITEM_ID.
            if (checkForRaggedID) {
                // searched without any business unit restriction
                sqlStatement =
                                " SELECT RI.RAGGEDITEM_ID FROM RAGGEDITEM RI" +
                                                " WHERE RI.PRIMARYID = ? OR RI.SECONDARYID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setString(1, idCodeStr);
                stmt.setString(2, idCodeStr);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            return uId;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            // Each close is retried for as long as it fails with the deadlock error code, with no
            // limit on attempts. Any other SQLException goes to the outer handler.
            try {
                if (rs != null) {
                    boolean failed = true;
                    while (failed) {
                        try {
                            rs.close();
                            failed = false;
                        } catch (SQLException e) {
                            if (e.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED) {
                                continue;
                            } else {
                                failed = false;
                                throw e;
                            }
                        }
                    }
                }
                if (stmt != null) {
                    boolean failed = true;
                    while (failed) {
                        try {
                            stmt.close();
                            failed = false;
                        } catch (SQLException e) {
                            if (e.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED) {
                                continue;
                            } else {
                                failed = false;
                                throw e;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                // stmt is passed to DbUtils.close again even when the loop above already closed
                // it.
                DbUtils.close(stmt);
            }
        }
    }


    /**
     * Loads all the modifications of this unique item.
     * 
     * @param trans the connection to the database.
     * @param uniqueItemID the ID of the unique item to load the modifications of.
     * @throws ServerArchipelException if an error occurs while obtaining the data.
     */
    @Override
    public ArrayList<UniqueItemModification> loadAllModifications(final Transaction trans,
                    final long uniqueItemID)
                    throws ServerArchipelException {
        // Returns the item's modifications in ascending SEQUENCENUMBER order. It returns null on
        // failure and an empty list when the item has none.
        final Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            try {
                // Column 1, UNIQUEITEM_ID, is selected but never read.
                stmtLoadAll =
                                con.prepareStatement(
                                                "select UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ? order by SEQUENCENUMBER");
                stmtLoadAll.setLong(1, uniqueItemID);
                rs = stmtLoadAll.executeQuery();
                final ArrayList<UniqueItemModification> uniqueItemModifications =
                                new ArrayList<>();
                while (rs.next()) {
                    final UniqueItemModification uim = new UniqueItemModification(rs.getLong(2));
                    try {
                        // If loading the modification details fails, the error is handled and the
                        // entry is still added, with only sequence, user and timestamp set.
                        pdModification.loadInfo(trans, uim);
                    } catch (ServerArchipelException sae) {
                        ExceptionHandlerServer.handle(sae);
                    }
                    // The sequence number is read as a short, so values outside the short range do
                    // not fit.
                    uim.setSequenceNumber(rs.getShort(3));
                    uim.setSystemUserID(rs.getLong(4));
                    uim.setTimestamp(rs.getTimestamp(5));
                    uniqueItemModifications.add(uim);
                }
                return uniqueItemModifications;
            } catch (final ExhaustedResultSetException erse) {
            } catch (final Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
                return null;
            }
        } finally {
            // This runs on every path, including the normal return of the list.
            DbUtils.close(rs, stmtLoadAll);
        }
        // Reached only after an ExhaustedResultSetException.
        return null;
    }
}
