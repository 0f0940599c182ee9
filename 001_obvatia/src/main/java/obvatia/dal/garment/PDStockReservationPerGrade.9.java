package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for stock reservations per grade and the related stock definitions per item.
 */
@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade {
    private IPDSupplier pdSupplier;
    private IPDProductSize pdProductSize;

    /**
     * Get the mixed StockReservationsPerGradePerLocation for this product and size. This includes the unfinished
     * length size when selected.
     *
     * @param stockRoomID StockRoomID
     * @param productID Product ID
     * @param sizeID Size ID
     * @param customerOwned Customer Owned
     * @param customerRelatedLaundryOwned whether customerRelatedLaundryOwned
     * @param customerID Customer ID
     * @param priorityGrade highest Quality Grade priority
     * @param unfinishedSizeID Unfinished Size ID
     * @param hasAlternativeSize whether alternative sizes and the standard size are included
     * @param workOrderLineID WorkOrderLineID-reserving references
     * @return ArrayList Mixed StockReservationPerGrade list with Quantities. - null on error
     * @throws ServerArchipelException Exception
     */
    @Override
    public ArrayList getMixedStockReservationsPerGradePerLocation(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned,
            boolean customerRelatedLaundryOwned, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        ArrayList result = new ArrayList();
        long standardSizeID = -1;
        try {

            // standardSizeID stays -1 when no standard size exists. It is still bound below, so
            // the "OR SDI.SIZEDEFINITION_ID = ?" clause then matches nothing.
            if (hasAlternativeSize) {
                ProductSize psz = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeID);
                if (psz != null)
                    standardSizeID = psz.getID();
            }

            // ABSSIZE: 1 = requested size, 2 = alternative size, 3 = unfinished size
            String sqlStatement = "select SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QUALITYGRADE_ID, QG.CODE, "
                    + "SRG.QTYNONUNIQUERESERVED, SRG.SYSTEMUSER_ID, SRG.TIMESTAMP, " + "SD.CODE, SD.UNFINISHEDLENGTH, SDI.CUSTOMEROWNED, SDI.CUSTOMER_ID "
                    + (workOrderLineID > -1
                            ? ", (select sum(WOR.QUANTITY) from WORKORDERLINERESERVATION WOR "
                                    + "where WOR.WORKORDERLINE_ID = ? and WOR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID AND "
                                    + "WOR.STOCKTYPE = 1) "
                            : ", 0 ") + " , CASE WHEN SDI.SIZEDEFINITION_ID = ? THEN 1 "
                    + "            WHEN ( SDI.SIZEDEFINITION_ID IN  " + "                (SELECT SD1.SIZEDEFINITION_ID "
                    + "                FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD1 " + "                WHERE ASD.SIZEDEFINITION_ID = ? "
                    + "                AND ASD.ALTERNATIVESIZEDEFINITION_ID = SD1.SIZEDEFINITION_ID ) " + " " + " ) THEN 2 "
                    + (unfinishedSizeID > -1 ? "            WHEN SDI.SIZEDEFINITION_ID = ? THEN 3 " : "") + "            END ABSSIZE "
                    + " , SDI.CUSTOMEROWNED || to_char(SDI.CUSTOMER_ID) custOwnedAndNr  " + ", SQ.QTYNONUNIQUE, SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, "
                    + "SRL.LOCATIONCODE, SRL.AREACODE, SRL.LOCATIONTYPE_ID, " + PersistenceDelegate.getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID", "QUALITYGRADE")
                    + ", " + PersistenceDelegate.getCFsDescriptionSubSelect("SRL.LOCATIONTYPE_ID", "LOCATIONTYPE")
                    + ", QG.NEWGARMENT, QG.DEFECTITEM ";

            // Add the priority value from "StandardLocationPerProduct" + "StandardLocationPerSize" if there are any for this product.
            sqlStatement += ", (select SLPP.priority "
                    + "          from StandardLocationPerProduct SLPP" + "         where "
                    + "           SLPP.Product_ID = SDI.Product_ID" + "           and SLPP.StockroomLocation_ID = SQ.StockroomLocation_ID"
                    + "           and SLPP.CustomerOwned = SDI.CustomerOwned" + "           and (SLPP.Customer_ID is null or SLPP.Customer_ID = SDI.Customer_ID)"
                    + "           and SLPP.Active = 'Y'" + "           and ((SLPP.DefinePerSize = 'N') or exists" + "                (select 1"
                    + "                   from StandardLocationPerSize SLPS"
                    + "                  where SLPS.StandardLocationPerProduct_ID =                         SLPP.StandardLocationPerProduct_ID"
                    + "                    and SLPS.SizeDefinition_ID = SDI.SizeDefinition_ID)))" + " PRIORITY ";

            // The standard-length column is always selected so that column positions stay fixed
            // for the reading loop.
            sqlStatement += (hasAlternativeSize
                    ? ", (select ps.standardlength from productsize ps where ps.product_id=sdi.product_id and ps.sizedefinition_id=SDI.sizedefinition_id ) "
                    : ", 'N' ");

            sqlStatement += "from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE QG, SIZEDEFINITION SD "
                    + ", STOCKROOMLOCATION SRL, LOCATIONTYPE LT " + ", STOCKQUANTITY SQ ";
            sqlStatement += "where SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and " + "SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and "
                    + "SDI.STOCKROOM_ID = ? and " + "SDI.PRODUCT_ID = ? and "
                    + "( SDI.SIZEDEFINITION_ID in ("
                    + "? " + (unfinishedSizeID > -1 ? " , ? " : "") // when we consider an unfinished size, we add it as second possibility
                    + ") "
                    + (hasAlternativeSize
                            ? " OR  "
                            + " ( SDI.SIZEDEFINITION_ID IN ( "
                            + " ( SELECT SD1.SIZEDEFINITION_ID "
                            + " FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD1"
                            + " WHERE ASD.SIZEDEFINITION_ID = ? "
                            + " AND ASD.ALTERNATIVESIZEDEFINITION_ID = SD1.SIZEDEFINITION_ID "
                            + "  ))"
                            + " OR SDI.SIZEDEFINITION_ID = ?) "
                            : "")
                    + ")"
                    + " and " + "SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and " + "QG.PRIORITY <= ? and (nvl(SDI.CUSTOMER_ID, 0) = 0 ";
            // Both flags set matches a customer row regardless of its owned flag. Exactly one flag
            // set also requires CUSTOMEROWNED to equal "Y" or "N" as bound below. Neither set
            // leaves only rows without a customer.
            if (customerOwned && customerRelatedLaundryOwned)
                sqlStatement += " OR SDI.CUSTOMER_ID = ? ";
            else if ((customerOwned && !customerRelatedLaundryOwned) || (!customerOwned && customerRelatedLaundryOwned)) {
                sqlStatement += " OR (SDI.CUSTOMER_ID = ? and SDI.CUSTOMEROWNED = ?) ";
            }
            sqlStatement += ") ";
            sqlStatement += "AND SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID AND LT.PICKINGLOCATION = 'Y' ";
            sqlStatement += "AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID ";
            // Rows with a customer id sort first, because custOwnedAndNr is compared descending
            // and a null customer id only leaves the owned flag. Within that, requested sizes sort
            // before alternative and unfinished sizes. Standard-location priority sorts ascending
            // with nulls last, and quality grade priority sorts descending.
            sqlStatement += "ORDER BY custOwnedAndNr desc, absSize, " + "PRIORITY asc, QG.PRIORITY desc, SQ.QTYNONUNIQUE ";

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in the order they appear in the SQL text. The select list
            // comes first: work order line, then size for ABSSIZE 1, size for the alternative
            // subselect, and unfinished size when used. Next come the two language ids of the
            // description subselects, and then the where clause. Any change to the query text must
            // be matched here in the same order.
            int index2 = 1;
            if (workOrderLineID > -1) {
                stmt.setLong(index2++, workOrderLineID);
            }

            stmt.setLong(index2++, sizeID);
            stmt.setLong(index2++, sizeID);
            if (unfinishedSizeID > -1)
                stmt.setLong(index2++, unfinishedSizeID);
            stmt.setLong(index2++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index2++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index2++, stockRoomID);
            stmt.setLong(index2++, productID);
            stmt.setLong(index2++, sizeID);
            if (unfinishedSizeID > -1)
                stmt.setLong(index2++, unfinishedSizeID);
            if (hasAlternativeSize) {
                stmt.setLong(index2++, sizeID);
                stmt.setLong(index2++, standardSizeID);
            }

            stmt.setInt(index2++, priorityGrade);

            // The customer id is bound exactly when one of the customer branches above added its
            // placeholder, which happens when either flag is true.
            if (customerOwned || customerRelatedLaundryOwned)
                stmt.setLong(index2++, customerID);

            // The owned flag is bound only for the exclusive-or branch. When both flags are true,
            // the query has no CUSTOMEROWNED placeholder.
            if (customerOwned && !customerRelatedLaundryOwned) {
                stmt.setString(index2++, "Y");
            } else if (!customerOwned && customerRelatedLaundryOwned) {
                stmt.setString(index2++, "N");
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(index++));
                srg.setQualityGrade(new QualityGrade(rs.getLong(index++)));
                srg.getQualityGrade().setCode(rs.getString(index++));
                srg.setQtyNonUniqueReserved(rs.getLong(index++));
                srg.setSystemUserID(rs.getLong(index++));
                srg.setTimestamp(rs.getTimestamp(index++));
                srg.setStockDefinitionPerItem(new StockDefinitionPerItem());
                srg.getStockDefinitionPerItem().setSizeDefinition(new SizeDefinition());
                srg.getStockDefinitionPerItem().getSizeDefinition().setCode(rs.getString(index++));
                // Assumes UNFINISHEDLENGTH and CUSTOMEROWNED are never null. A null throws and the
                // method returns null.
                srg.getStockDefinitionPerItem().getSizeDefinition().setUnfinishedLength(rs.getString(index++).equals("Y"));
                srg.getStockDefinitionPerItem().setCustomerOwned(rs.getString(index++).equals("Y"));
                long idCustomer = rs.getLong(index++);
                if (rs.wasNull())
                    srg.getStockDefinitionPerItem().setCustomer(null);
                else
                    srg.getStockDefinitionPerItem().setCustomer(new Customer(idCustomer));
                // The select list always has this column, either the work-order sum or the
                // constant 0, so the index must advance in both branches. The sum is SQL null when
                // there are no reservations, and getLong then returns 0.
                if (workOrderLineID > -1)
                    srg.getStockDefinitionPerItem().setSystemUserID(rs.getLong(index++)); // we put the quantities of product on workorder the
                // StockDefinitionPerItem_systemuser_id
                else {
                    srg.getStockDefinitionPerItem().setSystemUserID(0);
                    index++;
                }
                // ABSSIZE is 2 only for sizes found through ALTERNATIVESIZEDEFINITION. Requested
                // sizes (1) and unfinished sizes (3) are therefore not flagged as alternative.
                srg.setAlternativeSize(rs.getInt(index++) == 2);
                // Skips custOwnedAndNr, which is selected only for sorting.
                index++;
                StockRoomLocation firstLocation = null;
                srg.setQtyNonUnique(rs.getLong(index++));
                firstLocation = new StockRoomLocation(rs.getLong(index++));
                firstLocation.setRowCode(rs.getString(index++));
                firstLocation.setLocationCode(rs.getString(index++));
                firstLocation.setAreaCode(rs.getString(index++));
                firstLocation.setLocationType(new LocationType(rs.getLong(index++)));
                srg.setFirstLocation(firstLocation);
                DescriptionObject dobj1 = new DescriptionObject();
                dobj1.setDescription(rs.getString(index++));
                dobj1.setLanguage(getSession().getCurrentLanguage());
                srg.getQualityGrade().addDescription(dobj1);
                DescriptionObject dobj2 = new DescriptionObject();
                dobj2.setDescription(rs.getString(index++));
                dobj2.setLanguage(getSession().getCurrentLanguage());
                firstLocation.getLocationType().addDescription(dobj2);
                srg.getQualityGrade().setNewGarment("Y".equals(rs.getString(index++)));
                srg.getQualityGrade().setDefectItem("Y".equals(rs.getString(index++)));
                // A null priority means no active standard location matched this location. 1000
                // ranks such rows after real priorities.
                int priority = rs.getInt(index++);
                if (rs.wasNull()) {
                    priority = 1000;
                }
                srg.setPriority(priority);
                // Without alternative sizes the column is the constant 'N'. A null standardlength
                // from a missing productsize row also reads as false.
                srg.setStandardLength("Y".equals(rs.getString(index++)));
                result.add(srg);
            }

        } catch (Exception e) {
            // Any SQL or mapping failure returns null instead of a partial list. Callers must
            // therefore treat null as an error and an empty list as no stock.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            try {
                // rs2 and stmt2 are never assigned, so only rs and stmt are ever closed.
                DbUtils.close(rs, stmt);
                if (rs2 != null)
                    rs2.close();
                if (stmt2 != null)
                    stmt2.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    /**
     * Get the SizeDefinition for an StockReservationPerGrade
     *
     * @param trans Transaction
     * @param srgID Stock Reservation per Grade
     * @return SizeDefinition
     * @throws ServerArchipelException Exception
     */
    @Override
    public SizeDefinition getSRGSize(Transaction trans, long srgID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SizeDefinition sz = null;
        try {
            String sqlStatement = "SELECT SDI.SIZEDEFINITION_ID, SZ.UNFINISHEDLENGTH FROM STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, "
                    + "SIZEDEFINITION SZ WHERE SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID AND SDI.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID "
                    + "AND SRG.STOCKRESERVATIONPERGRADE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, srgID);

            rs = stmt.executeQuery();
            // The result of next() is ignored. If no row exists, getLong throws, the exception is
            // handled, and null is returned.
            rs.next();
            sz = new SizeDefinition(rs.getLong(1));
            // Assumes a non-null UNFINISHEDLENGTH. On null, the exception is handled and the
            // method returns null rather than sz.
            sz.setUnfinishedLength(rs.getString(2).equals("Y"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sz;
    }

    /**
     *
     * @param trans             Transaction
     * @param stockRoomID       stockroomID
     * @param productID         productID
     * @param sizeID            sizeID
     * @param customerOwned     customerOwned
     * @param customerID        customerID
     * @return                  StockDefinitionPerItem, when none found return empty StockDefinitionPerItem
     * @throws ServerArchipelException exception
     */
    public PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " SELECT sdi.stockdefinitionperitem_id,\n" +
                    "       sdi.stockroom_id,\n" +
                    "       sdi.product_id,\n" +
                    "       sdi.sizedefinition_id,\n" +
                    "       sdi.customer_id,\n" +
                    "       sdi.customerowned,\n" +
                    "       sdi.minqtynew,\n" +
                    "       sdi.minqtyused,\n" +
                    "       sdi.maxqtynew,\n" +
                    "       sdi.maxqtyused,\n" +
                    "       sdi.systemuser_id,\n" +
                    "       sdi.timestamp,\n" +
                    "       sdi.defaultsupplier_id,\n" +
                    "       SUP.SUPPLIERTYPE " +
                    "FROM STOCKDEFINITIONPERITEM SDI, SUPPLIER SUP " +
                    " WHERE SDI.STOCKROOM_ID = ? AND " +
                    " SDI.PRODUCT_ID = ? AND " +
                    " SDI.SIZEDEFINITION_ID = ? " +
                    " AND SDI.CUSTOMEROWNED = ? " +
                    " AND SDI.DEFAULTSUPPLIER_ID = SUP.SUPPLIER_ID";
            // Customer id 0 or below selects rows without a customer, where a null customer id
            // counts as 0. A positive id adds a fifth placeholder bound below.
            if (customerID > 0)
                sqlStatement = sqlStatement + " AND SDI.CUSTOMER_ID = ? ";
            else
                sqlStatement = sqlStatement + " AND NVL(SDI.CUSTOMER_ID, 0) = 0 ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            // The owned flag is stored as "Y" or "N".
            stmt.setString(4, (customerOwned ? "Y" : "N"));
            if (customerID > 0)
                stmt.setLong(5, customerID);

            rs = stmt.executeQuery();
            // Only the first matching row is used, and the query has no ORDER BY.
            if (rs.next()) {
                long idValue;
                int index = 1;
                StockDefinitionPerItem stockdefinitionperitem = new StockDefinitionPerItem(rs.getLong(index++));
                idValue = rs.getLong(index++);
                if (rs.wasNull())
                    stockdefinitionperitem.setStockRoom(null);
                else
                    stockdefinitionperitem.setStockRoom(new StockRoom(idValue));
                idValue = rs.getLong(index++);
                if (rs.wasNull())
                    stockdefinitionperitem.setProduct(null);
                else
                    stockdefinitionperitem.setProduct(new Product(idValue));
                idValue = rs.getLong(index++);
                if (rs.wasNull())
                    stockdefinitionperitem.setSizeDefinition(null);
                else
                    stockdefinitionperitem.setSizeDefinition(new SizeDefinition(idValue));
                idValue = rs.getLong(index++);
                if (rs.wasNull())
                    stockdefinitionperitem.setCustomer(null);
                else
                    stockdefinitionperitem.setCustomer(new Customer(idValue));
                stockdefinitionperitem.setCustomerOwned("Y".equals(rs.getString(index++)));

                stockdefinitionperitem.setMinQtyNew(rs.getLong(index++));
                stockdefinitionperitem.setMinQtyUsed(rs.getLong(index++));
                stockdefinitionperitem.setMaxQtyNew(rs.getLong(index++));
                stockdefinitionperitem.setMaxQtyUsed(rs.getLong(index++));
                stockdefinitionperitem.setSystemUserID(rs.getLong(index++));
                stockdefinitionperitem.setTimestamp(rs.getTimestamp(index++));

                // The supplier id is read without a null check; the join above requires one.
                stockdefinitionperitem.setDefaultSupplier(new Supplier(rs.getLong(index++)));
                stockdefinitionperitem.getDefaultSupplier().setSupplierType(rs.getInt(index++));
                // This runs a further lookup in the same transaction to fill in the supplier
                // details.
                pdSupplier.loadInfo(trans, stockdefinitionperitem.getDefaultSupplier());

                return stockdefinitionperitem;
            }
        } catch (Exception e) {
            // Errors fall through to the empty result, so a failure looks the same as not found.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        //return empty
        return new StockDefinitionPerItem(-1);
    }

}
