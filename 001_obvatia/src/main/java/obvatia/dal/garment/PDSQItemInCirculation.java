/*
 * Maps rows of the SQITEMINCIRCULATION table to SQItemInCirculation objects and back, and runs the
 * reporting queries that invoicing and inventory code read from that table. The constructor fills
 * the four SQL strings used by the inherited PersistenceDelegate; loadInfo, create and store then
 * bind or read the same 56 columns by position, so the column order in CREATE, STORE, LOAD and the
 * row mappers must stay identical. Each query method takes its connection from a Transaction,
 * builds its SQL with optional filters, binds values in the order the markers appear and closes
 * its result set and statement in a finally block. Several queries are limited to the session's
 * current business unit, and getCurrentOrPreviousRecord keeps its results in a cache held by the
 * SQProcessHelper passed in.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean that persists SQItemInCirculation rows. Besides the generic create, load,
 * store and remove SQL, it offers invoicing and inventory queries that join status quo headers,
 * distribution points, emblem templates and product lists.
 */
@Repository
public final class PDSQItemInCirculation extends PersistenceDelegate<SQItemInCirculation> implements IPDSQItemInCirculation {

    /**
     * Supplies the special size id that several queries treat as a catch-all size. It is called
     * directly in getLinesToInvoiceForCustomer when textile controlling is on, and in both PLPC
     * quantity queries, so it must be set before those run.
     */
    private IPDSizeDefinition pdSizeDefinition;

    /**
     * The four statements share one column list. CREATE and LOAD name the 56 columns in the same
     * order, STORE sets them in that order and adds the id as a 57th marker, and REMOVE deletes by
     * id. Adding a column means extending every string and also createOrStore, loadInfo and
     * getCollection at the same position.
     */
    public PDSQItemInCirculation() {
        super();
        // The 56 passed to getParams equals the number of columns listed and must change together
        // with that list.
        CREATE = "insert into SQITEMINCIRCULATION (sqitemincirculation_id, statusquoheader_id, customer_link_id, " + "department_link_id, distributionpoint_link_id, weareremployment_link_id "
                + "\t, product_link_id, sizedefinition_link_id, finishingmethod_id, maxinv, totalcircinv, changesperweek "
                + "\t, maxfreeinv, qtyrentedperpiece, qtyrentedother, freeissuedcircinv, cogcircinv, freeseasoncircinv "
                + "\t, beyondlifetimecirc, variationmaxinv, variationtotalcircinv, variationchangesperweek, variationmaxfreeinv, variationrentedperpiece "
                + "\t, variationrentedother, variationfreeissuedcircinv, variationcogcircinv, variationfreeseasoncircinv, variationbeyondlifetimecirc, systemuser_id "
                + "\t, timestamp, qtycustomerrentstop, variationqtycustomerrentstop, qtyrentstop, variationqtyrentstop, emblemtemplate_id "
                + "\t, qtyrentemblem, variationqtyrentemblem, qtyreplacement, variationqtyreplacement, qtyassigned, variationqtyassigned "
                + " , qtyRentedDepositStock, variationRentedDepositStock, qtySubstitute, variationQtySubstitute, chargeAfterDepreciation, yearweek, qtyrentedperpiecepool, variationrentedperpiecepool "
                + " , qtyrentedreturnrent, variationqtyrentedreturnrent, qtyrentedminrent, variationqtyrentedminrent"
                + " , qtyfullyamortized, variationqtyfullyamortized"
                + "\t   ) values (" + getParams(56) + ")";
        // The where marker follows the 56 set markers, which is why createOrStore binds the id a
        // second time, at position 57, for updates.
        STORE = "update SQITEMINCIRCULATION set sqitemincirculation_id = ?, statusquoheader_id = ?, customer_link_id = ?, " + "department_link_id = ?, distributionpoint_link_id = ?, "
                + " \tweareremployment_link_id = ?, product_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?, maxinv = ?, totalcircinv = ?, "
                + " \tchangesperweek = ?, maxfreeinv = ?, qtyrentedperpiece = ?, qtyrentedother = ?, freeissuedcircinv = ?, cogcircinv = ?, "
                + " \tfreeseasoncircinv = ?, beyondlifetimecirc = ?, variationmaxinv = ?, variationtotalcircinv = ?, variationchangesperweek = ?, variationmaxfreeinv = ?, "
                + " \tvariationrentedperpiece = ?, variationrentedother = ?, variationfreeissuedcircinv = ?, variationcogcircinv = ?, variationfreeseasoncircinv = ?, variationbeyondlifetimecirc = ?, "
                + " \tsystemuser_id = ?, timestamp = ?, qtycustomerrentstop = ?, variationqtycustomerrentstop = ?, qtyrentstop = ?, variationqtyrentstop = ?, "
                + " \temblemtemplate_id = ?, qtyrentemblem = ?, variationqtyrentemblem = ?, qtyreplacement = ?, variationqtyreplacement = ?, " + " qtyassigned = ?, variationqtyassigned = ?, qtyRentedDepositStock = ?, variationRentedDepositStock = ?, "
                + " qtySubstitute = ?, variationQtySubstitute = ?, chargeAfterDepreciation = ?, yearweek = ?, qtyrentedperpiecepool = ?, variationrentedperpiecepool = ?, "
                + " qtyrentedreturnrent = ?, variationqtyrentedreturnrent = ?, qtyrentedminrent = ?, variationqtyrentedminrent = ?, " + " qtyfullyamortized = ?, variationqtyfullyamortized = ? "
                + " where sqitemincirculation_id = ?";
        // loadInfo reads this result by position, starting at column 2 because column 1 is the id
        // the object already holds.
        LOAD = "select sqitemincirculation_id, statusquoheader_id, customer_link_id, " + "department_link_id, distributionpoint_link_id, weareremployment_link_id "
                + "\t, product_link_id, sizedefinition_link_id, finishingmethod_id, maxinv, totalcircinv, changesperweek "
                + "\t, maxfreeinv, qtyrentedperpiece, qtyrentedother, freeissuedcircinv, cogcircinv, freeseasoncircinv "
                + "\t, beyondlifetimecirc, variationmaxinv, variationtotalcircinv, variationchangesperweek, variationmaxfreeinv, variationrentedperpiece "
                + "\t, variationrentedother, variationfreeissuedcircinv, variationcogcircinv, variationfreeseasoncircinv, variationbeyondlifetimecirc, systemuser_id "
                + "\t, timestamp, qtycustomerrentstop, variationqtycustomerrentstop, qtyrentstop, variationqtyrentstop, emblemtemplate_id "
                + "\t, qtyrentemblem, variationqtyrentemblem, qtyreplacement, variationqtyreplacement, qtyassigned, variationqtyassigned "
                + " , qtyRentedDepositStock, variationRentedDepositStock, qtySubstitute, variationQtySubstitute, chargeAfterDepreciation, yearweek, qtyrentedperpiecepool, variationrentedperpiecepool "
                + " , qtyrentedreturnrent, variationqtyrentedreturnrent, qtyrentedminrent, variationqtyrentedminrent"
                + ", qtyfullyamortized, variationqtyfullyamortized"
                + " from SQITEMINCIRCULATION where sqitemincirculation_id = ? ";
        REMOVE = "delete from SQITEMINCIRCULATION where sqitemincirculation_id = ?";
    }

    /**
     * Loads the SQItemInCirculation objects matching the selection criteria from the database
     *
     * @param trans Transaction
     * @param sc selection criteria
     * @return ArrayList of SQItemInCirculation objects
     * @throws ServerArchipelException Archipel Exception
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to the transaction; only the statement and result set opened here
        // are closed in the finally block.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The always-true WHERE 0=0 lets criteria be appended with a leading AND without
            // checking whether a WHERE clause already exists.
            String sqlStatement = "SELECT  SQITEMINCIRCULATION_ID,STATUSQUOHEADER_ID,CUSTOMER_LINK_ID,DEPARTMENT_LINK_ID,DISTRIBUTIONPOINT_LINK_ID,WEAREREMPLOYMENT_LINK_ID,PRODUCT_LINK_ID,SIZEDEFINITION_LINK_ID,FINISHINGMETHOD_ID,MAXINV,TOTALCIRCINV,CHANGESPERWEEK,MAXFREEINV,QTYRENTEDPERPIECE, QTYRENTEDOTHER,FREEISSUEDCIRCINV,COGCIRCINV,FREESEASONCIRCINV,BEYONDLIFETIMECIRC,VARIATIONMAXINV,VARIATIONTOTALCIRCINV,VARIATIONCHANGESPERWEEK,VARIATIONMAXFREEINV,VARIATIONRENTEDPERPIECE,VARIATIONRENTEDOTHER,VARIATIONFREEISSUEDCIRCINV,VARIATIONCOGCIRCINV,VARIATIONFREESEASONCIRCINV,VARIATIONBEYONDLIFETIMECIRC,SYSTEMUSER_ID,TIMESTAMP, QTYCUSTOMERRENTSTOP, VARIATIONQTYCUSTOMERRENTSTOP, QTYRENTSTOP, VARIATIONQTYRENTSTOP, EMBLEMTEMPLATE_ID, QTYRENTEMBLEM, VARIATIONQTYRENTEMBLEM, QTYREPLACEMENT, variationqtyreplacement, qtyassigned, variationqtyassigned, qtyRentedDepositStock, variationRentedDepositStock, qtySubstitute, variationQtySubstitute, chargeAfterDepreciation, yearweek, qtyrentedperpiecepool, variationrentedperpiecepool, qtyrentedreturnrent, variationqtyrentedreturnrent, qtyrentedminrent, variationqtyrentedminrent, qtyfullyamortized, variationqtyfullyamortized FROM SQITEMINCIRCULATION WHERE 0=0 ";
            // When getSQLWhere gives null, the statement runs unfiltered and no variables are
            // bound, because the statement then has no markers.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity; the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read by position in the order of the select list above, which
                // matches LOAD, so this mapping and the one in loadInfo must change together.
                long id = rs.getLong(1);
                SQItemInCirculation sqitemincirculation = new SQItemInCirculation(id);
                // getLong returns 0 for SQL NULL, so for each nullable foreign key wasNull is
                // checked right after the read to store a null reference instead of an object with
                // id 0.
                long statusQuoHeaderId = rs.getLong(2);
                if (rs.wasNull()) {
                    sqitemincirculation.setStatusQuoHeader(null);
                } else {
                    sqitemincirculation.setStatusQuoHeader(new StatusQuoHeader(statusQuoHeaderId));
                }
                long customerId = rs.getLong(3);
                if (rs.wasNull()) {
                    sqitemincirculation.setCustomer(null);
                } else {
                    sqitemincirculation.setCustomer(new Customer(customerId));
                }
                long departmentId = rs.getLong(4);
                if (rs.wasNull()) {
                    sqitemincirculation.setDepartment(null);
                } else {
                    sqitemincirculation.setDepartment(new Department(departmentId));
                }
                long distributionPointId = rs.getLong(5);
                if (rs.wasNull()) {
                    sqitemincirculation.setDistributionPoint(null);
                } else {
                    sqitemincirculation.setDistributionPoint(new DistributionPoint(distributionPointId));
                }
                long wearerEmploymentId = rs.getLong(6);
                if (rs.wasNull()) {
                    sqitemincirculation.setWearerEmployment(null);
                } else {
                    sqitemincirculation.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
                }
                long productId = rs.getLong(7);
                if (rs.wasNull()) {
                    sqitemincirculation.setProduct(null);
                } else {
                    sqitemincirculation.setProduct(new Product(productId));
                }
                // The size definition is wrapped without a wasNull check, so a NULL column yields
                // a SizeDefinition with id 0 rather than null.
                sqitemincirculation.setSizeDefinition(new SizeDefinition(rs.getLong(8)));
                long finishingMethodId = rs.getLong(9);
                if (rs.wasNull()) {
                    sqitemincirculation.setFinishingMethod(null);
                } else {
                    sqitemincirculation.setFinishingMethod(new FinishingMethod(finishingMethodId));
                }
                sqitemincirculation.setMaxInv(rs.getLong(10));
                sqitemincirculation.setTotalCircInv(rs.getLong(11));
                sqitemincirculation.setChangesPerWeek(rs.getLong(12));
                sqitemincirculation.setMaxFreeInv(rs.getLong(13));
                sqitemincirculation.setQtyRentedPerPiece(rs.getLong(14));
                sqitemincirculation.setQtyRentedOther(rs.getLong(15));
                sqitemincirculation.setFreeIssuedCircInv(rs.getLong(16));
                sqitemincirculation.setCogCircInv(rs.getLong(17));
                sqitemincirculation.setFreeSeasonCircInv(rs.getLong(18));
                sqitemincirculation.setBeyondLifeTimeCirc(rs.getLong(19));
                sqitemincirculation.setVariationMaxInv(rs.getLong(20));
                sqitemincirculation.setVariationTotalCircInv(rs.getLong(21));
                sqitemincirculation.setVariationChangesPerWeek(rs.getLong(22));
                sqitemincirculation.setVariationMaxFreeInv(rs.getLong(23));
                sqitemincirculation.setVariationRentedPerPiece(rs.getLong(24));
                sqitemincirculation.setVariationRentedOther(rs.getLong(25));
                sqitemincirculation.setVariationFreeIssuedCircInv(rs.getLong(26));
                sqitemincirculation.setVariationCogCircInv(rs.getLong(27));
                sqitemincirculation.setVariationFreeSeasonCircInv(rs.getLong(28));
                sqitemincirculation.setVariationBeyondLifeTimeCirc(rs.getLong(29));
                // The system user and timestamp read here are replaced on every create or store,
                // which binds the caller's user id and the current time.
                sqitemincirculation.setSystemUserID(rs.getLong(30));
                sqitemincirculation.setTimestamp(rs.getTimestamp(31));
                sqitemincirculation.setQtyCustomerRentStop(rs.getLong(32));
                sqitemincirculation.setVariationQtyCustomerRentStop(rs.getLong(33));
                sqitemincirculation.setQtyRentStop(rs.getLong(34));
                sqitemincirculation.setVariationQtyRentStop(rs.getLong(35));
                long emblemTemplateId = rs.getLong(36);
                if (rs.wasNull()) {
                    sqitemincirculation.setEmblemTemplate(null);
                } else {
                    sqitemincirculation.setEmblemTemplate(new EmblemTemplate(emblemTemplateId));
                }
                sqitemincirculation.setQtyRentEmblem(rs.getLong(37));
                sqitemincirculation.setVariationQtyRentEmblem(rs.getLong(38));
                sqitemincirculation.setQtyReplacement(rs.getLong(39));
                sqitemincirculation.setVariationQtyReplacement(rs.getLong(40));
                sqitemincirculation.setQtyAssigned(rs.getLong(41));
                sqitemincirculation.setVariationQtyAssigned(rs.getLong(42));
                sqitemincirculation.setQtyRentedDepositStock(rs.getLong(43));
                sqitemincirculation.setVariationRentedDepositStock(rs.getLong(44));
                sqitemincirculation.setQtySubstitute(rs.getLong(45));
                sqitemincirculation.setVariationQtySubstitute(rs.getLong(46));
                // A stored "Y" maps to true; any other stored value maps to false.
                sqitemincirculation.setChargeAfterDepreciation((rs.getString(47).equals("Y") ? true : false));
                sqitemincirculation.setYearWeek(rs.getInt(48));
                sqitemincirculation.setQtyRentedPerPiecePool(rs.getLong(49));
                sqitemincirculation.setVariationRentedPerPiecePool(rs.getLong(50));
                sqitemincirculation.setQtyRentedReturnRent(rs.getLong(51));
                sqitemincirculation.setVariationQtyRentedReturnRent(rs.getLong(52));
                sqitemincirculation.setQtyRentedMinRent(rs.getLong(53));
                sqitemincirculation.setVariationQtyRentedMinRent(rs.getLong(54));
                sqitemincirculation.setQtyFullyAmortized(rs.getLong(55));
                sqitemincirculation.setVariationQtyFullyAmortized(rs.getLong(56));
                al.add(sqitemincirculation);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the rows mapped before
            // the failure, or null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills an existing object from the LOAD statement the caller prepared, matching on the
     * object's id. The id itself is not read back, and the prepared statement stays owned by the
     * caller.
     */
    @Override
    public void loadInfo(Connection con, PreparedStatement stmt, SQItemInCirculation po) throws Exception {
        SQItemInCirculation sqitemincirculation = po;
        stmt.setLong(1, sqitemincirculation.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // An unknown id raises NoDataFoundException before any setter runs, so the object is
            // left unchanged.
            if (!rs.next()) {
                throw new NoDataFoundException("", "");
            }
            // Same null handling as getCollection: each nullable key is tested with wasNull right
            // after getLong.
            long statusQuoHeaderId = rs.getLong(2);
            if (rs.wasNull()) {
                sqitemincirculation.setStatusQuoHeader(null);
            } else {
                sqitemincirculation.setStatusQuoHeader(new StatusQuoHeader(statusQuoHeaderId));
            }
            long customerId = rs.getLong(3);
            if (rs.wasNull()) {
                sqitemincirculation.setCustomer(null);
            } else {
                sqitemincirculation.setCustomer(new Customer(customerId));
            }
            long departmentId = rs.getLong(4);
            if (rs.wasNull()) {
                sqitemincirculation.setDepartment(null);
            } else {
                sqitemincirculation.setDepartment(new Department(departmentId));
            }
            long distributionPointId = rs.getLong(5);
            if (rs.wasNull()) {
                sqitemincirculation.setDistributionPoint(null);
            } else {
                sqitemincirculation.setDistributionPoint(new DistributionPoint(distributionPointId));
            }
            long wearerEmploymentId = rs.getLong(6);
            if (rs.wasNull()) {
                sqitemincirculation.setWearerEmployment(null);
            } else {
                sqitemincirculation.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
            }
            long productId = rs.getLong(7);
            if (rs.wasNull()) {
                sqitemincirculation.setProduct(null);
            } else {
                sqitemincirculation.setProduct(new Product(productId));
            }
            // No wasNull check here, so a NULL size column becomes a SizeDefinition with id 0.
            sqitemincirculation.setSizeDefinition(new SizeDefinition(rs.getLong(8)));
            long finishingMethodId = rs.getLong(9);
            if (rs.wasNull()) {
                sqitemincirculation.setFinishingMethod(null);
            } else {
                sqitemincirculation.setFinishingMethod(new FinishingMethod(finishingMethodId));
            }
            sqitemincirculation.setMaxInv(rs.getLong(10));
            sqitemincirculation.setTotalCircInv(rs.getLong(11));
            sqitemincirculation.setChangesPerWeek(rs.getLong(12));
            sqitemincirculation.setMaxFreeInv(rs.getLong(13));
            sqitemincirculation.setQtyRentedPerPiece(rs.getLong(14));
            sqitemincirculation.setQtyRentedOther(rs.getLong(15));
            sqitemincirculation.setFreeIssuedCircInv(rs.getLong(16));
            sqitemincirculation.setCogCircInv(rs.getLong(17));
            sqitemincirculation.setFreeSeasonCircInv(rs.getLong(18));
            sqitemincirculation.setBeyondLifeTimeCirc(rs.getLong(19));
            sqitemincirculation.setVariationMaxInv(rs.getLong(20));
            sqitemincirculation.setVariationTotalCircInv(rs.getLong(21));
            sqitemincirculation.setVariationChangesPerWeek(rs.getLong(22));
            sqitemincirculation.setVariationMaxFreeInv(rs.getLong(23));
            sqitemincirculation.setVariationRentedPerPiece(rs.getLong(24));
            sqitemincirculation.setVariationRentedOther(rs.getLong(25));
            sqitemincirculation.setVariationFreeIssuedCircInv(rs.getLong(26));
            sqitemincirculation.setVariationCogCircInv(rs.getLong(27));
            sqitemincirculation.setVariationFreeSeasonCircInv(rs.getLong(28));
            sqitemincirculation.setVariationBeyondLifeTimeCirc(rs.getLong(29));
            sqitemincirculation.setSystemUserID(rs.getLong(30));
            sqitemincirculation.setTimestamp(rs.getTimestamp(31));
            sqitemincirculation.setQtyCustomerRentStop(rs.getLong(32));
            sqitemincirculation.setVariationQtyCustomerRentStop(rs.getLong(33));
            sqitemincirculation.setQtyRentStop(rs.getLong(34));
            sqitemincirculation.setVariationQtyRentStop(rs.getLong(35));
            long emblemTemplateId = rs.getLong(36);
            if (rs.wasNull()) {
                sqitemincirculation.setEmblemTemplate(null);
            } else {
                sqitemincirculation.setEmblemTemplate(new EmblemTemplate(emblemTemplateId));
            }
            sqitemincirculation.setQtyRentEmblem(rs.getLong(37));
            sqitemincirculation.setVariationQtyRentEmblem(rs.getLong(38));
            sqitemincirculation.setQtyReplacement(rs.getLong(39));
            sqitemincirculation.setVariationQtyReplacement(rs.getLong(40));
            sqitemincirculation.setQtyAssigned(rs.getLong(41));
            sqitemincirculation.setVariationQtyAssigned(rs.getLong(42));
            sqitemincirculation.setQtyRentedDepositStock(rs.getLong(43));
            sqitemincirculation.setVariationRentedDepositStock(rs.getLong(44));
            sqitemincirculation.setQtySubstitute(rs.getLong(45));
            sqitemincirculation.setVariationQtySubstitute(rs.getLong(46));
            // "Y" becomes true and anything else false; createOrStore writes only "Y" or "N" to
            // this column.
            sqitemincirculation.setChargeAfterDepreciation((rs.getString(47).equals("Y") ? true : false));
            sqitemincirculation.setYearWeek(rs.getInt(48));
            sqitemincirculation.setQtyRentedPerPiecePool(rs.getLong(49));
            sqitemincirculation.setVariationRentedPerPiecePool(rs.getLong(50));
            sqitemincirculation.setQtyRentedReturnRent(rs.getLong(51));
            sqitemincirculation.setVariationQtyRentedReturnRent(rs.getLong(52));
            sqitemincirculation.setQtyRentedMinRent(rs.getLong(53));
            sqitemincirculation.setVariationQtyRentedMinRent(rs.getLong(54));
            sqitemincirculation.setQtyFullyAmortized(rs.getLong(55));
            sqitemincirculation.setVariationQtyFullyAmortized(rs.getLong(56));

        } finally {
            // Only the result set is closed here; the statement is closed by the caller that
            // passed it in.
            DbUtils.close(rs);
        }
    }

    /**
     * Binds every column of CREATE or STORE at the same positions, so one body serves both
     * statements. On create, a new id comes from getTableNextID, is bound at position 1, is set on
     * the object before the insert runs and is returned. On store, the existing id is bound at
     * position 1 and again at 57 for the where clause, and the method returns 0.
     */
    public long createOrStore(Connection con, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        SQItemInCirculation sqitemincirculation = (SQItemInCirculation) po;
        if (createOperation) {
            // The id is written into the object before execute, so if the insert then fails the
            // object still carries the new id.
            id = getTableNextID(con, "SQITEMINCIRCULATION");
            stmt.setLong(1, id);
            po.setID(id);
        } else {
            stmt.setLong(1, sqitemincirculation.getID());
        }
        // Each absent reference is written as NUMERIC NULL, so the row stores NULL rather than 0
        // and the readers' wasNull checks map it back to null.
        if (sqitemincirculation.getStatusQuoHeader() == null) {
            stmt.setNull(2, Types.NUMERIC);
        } else {
            stmt.setLong(2, sqitemincirculation.getStatusQuoHeader().getID());
        }
        if (sqitemincirculation.getCustomer() == null) {
            stmt.setNull(3, Types.NUMERIC);
        } else {
            stmt.setLong(3, sqitemincirculation.getCustomer().getID());
        }
        if (sqitemincirculation.getDepartment() == null) {
            stmt.setNull(4, Types.NUMERIC);
        } else {
            stmt.setLong(4, sqitemincirculation.getDepartment().getID());
        }
        if (sqitemincirculation.getDistributionPoint() == null) {
            stmt.setNull(5, Types.NUMERIC);
        } else {
            stmt.setLong(5, sqitemincirculation.getDistributionPoint().getID());
        }
        if (sqitemincirculation.getWearerEmployment() == null) {
            stmt.setNull(6, Types.NUMERIC);
        } else {
            stmt.setLong(6, sqitemincirculation.getWearerEmployment().getID());
        }
        if (sqitemincirculation.getProduct() == null) {
            stmt.setNull(7, Types.NUMERIC);
        } else {
            stmt.setLong(7, sqitemincirculation.getProduct().getID());
        }
        // The size definition has no null branch, so it must be set before create or store.
        stmt.setLong(8, sqitemincirculation.getSizeDefinition().getID());
        if (sqitemincirculation.getFinishingMethod() == null) {
            stmt.setNull(9, Types.NUMERIC);
        } else {
            stmt.setLong(9, sqitemincirculation.getFinishingMethod().getID());
        }
        stmt.setLong(10, sqitemincirculation.getMaxInv());
        stmt.setLong(11, sqitemincirculation.getTotalCircInv());
        stmt.setLong(12, sqitemincirculation.getChangesPerWeek());
        stmt.setLong(13, sqitemincirculation.getMaxFreeInv());
        stmt.setLong(14, sqitemincirculation.getQtyRentedPerPiece());
        stmt.setLong(15, sqitemincirculation.getQtyRentedOther());
        stmt.setLong(16, sqitemincirculation.getFreeIssuedCircInv());
        stmt.setLong(17, sqitemincirculation.getCogCircInv());
        stmt.setLong(18, sqitemincirculation.getFreeSeasonCircInv());
        stmt.setLong(19, sqitemincirculation.getBeyondLifeTimeCirc());
        stmt.setLong(20, sqitemincirculation.getVariationMaxInv());
        stmt.setLong(21, sqitemincirculation.getVariationTotalCircInv());
        stmt.setLong(22, sqitemincirculation.getVariationChangesPerWeek());
        stmt.setLong(23, sqitemincirculation.getVariationMaxFreeInv());
        stmt.setLong(24, sqitemincirculation.getVariationRentedPerPiece());
        stmt.setLong(25, sqitemincirculation.getVariationRentedOther());
        stmt.setLong(26, sqitemincirculation.getVariationFreeIssuedCircInv());
        stmt.setLong(27, sqitemincirculation.getVariationCogCircInv());
        stmt.setLong(28, sqitemincirculation.getVariationFreeSeasonCircInv());
        stmt.setLong(29, sqitemincirculation.getVariationBeyondLifeTimeCirc());
        // The audit columns come from the arguments and the clock, not from the object: sysUserID
        // and the current time replace whatever the object holds.
        stmt.setLong(30, sysUserID);
        stmt.setTimestamp(31, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(32, sqitemincirculation.getQtyCustomerRentStop());
        stmt.setLong(33, sqitemincirculation.getVariationQtyCustomerRentStop());
        stmt.setLong(34, sqitemincirculation.getQtyRentStop());
        stmt.setLong(35, sqitemincirculation.getVariationQtyRentStop());
        if (sqitemincirculation.getEmblemTemplate() == null) {
            stmt.setNull(36, Types.NUMERIC);
        } else {
            stmt.setLong(36, sqitemincirculation.getEmblemTemplate().getID());
        }
        stmt.setLong(37, sqitemincirculation.getQtyRentEmblem());
        stmt.setLong(38, sqitemincirculation.getVariationQtyRentEmblem());
        stmt.setLong(39, sqitemincirculation.getQtyReplacement());
        stmt.setLong(40, sqitemincirculation.getVariationQtyReplacement());
        stmt.setLong(41, sqitemincirculation.getQtyAssigned());
        stmt.setLong(42, sqitemincirculation.getVariationQtyAssigned());
        stmt.setLong(43, sqitemincirculation.getQtyRentedDepositStock());
        stmt.setLong(44, sqitemincirculation.getVariationRentedDepositStock());
        stmt.setLong(45, sqitemincirculation.getQtySubstitute());
        stmt.setLong(46, sqitemincirculation.getVariationQtySubstitute());
        // Stored as a Y/N flag, which is the form the readers interpret at column 47.
        stmt.setString(47, (sqitemincirculation.isChargeAfterDepreciation() ? "Y" : "N"));
        stmt.setInt(48, sqitemincirculation.getYearWeek());
        stmt.setLong(49, sqitemincirculation.getQtyRentedPerPiecePool());
        stmt.setLong(50, sqitemincirculation.getVariationRentedPerPiecePool());
        stmt.setLong(51, sqitemincirculation.getQtyRentedReturnRent());
        stmt.setLong(52, sqitemincirculation.getVariationQtyRentedReturnRent());
        stmt.setLong(53, sqitemincirculation.getQtyRentedMinRent());
        stmt.setLong(54, sqitemincirculation.getVariationQtyRentedMinRent());
        stmt.setLong(55, sqitemincirculation.getQtyFullyAmortized());
        stmt.setLong(56, sqitemincirculation.getVariationQtyFullyAmortized());

        // Only STORE has a 57th marker, the id in its where clause; CREATE has exactly 56.
        if (!createOperation) {
            stmt.setLong(57, po.getID());
        }
        stmt.execute();
        return id;
    }

    /**
     * Inserts a new row and returns the id it was given.
     */
    @Override
    public long create(Connection con, PreparedStatement stmt, SQItemInCirculation po, long sysUserID) throws Exception {
        return createOrStore(con, stmt, po, sysUserID, true);
    }

    /**
     * Updates the row whose id the object carries; the returned 0 is discarded.
     */
    @Override
    public void store(Connection con, PreparedStatement stmt, SQItemInCirculation po, long sysUserID) throws Exception {
        createOrStore(con, stmt, po, sysUserID, false);
    }

    /**
     * Only statusQuoHeader is mapped to a column; any other property name throws
     * IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("statusQuoHeader")) {
            return "STATUSQUOHEADER_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }//end if-else
    }

    /**
     * Delegates to the full overload with no activity list, so lines of every activity are
     * returned.
     */
    @Override
    public ArrayList getLinesToInvoiceForCustomer(Transaction trans, long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate, int forYear, int forWeek, ArrayList subTypes) throws ServerArchipelException {
        return getLinesToInvoiceForCustomer(trans, customerID, invoiceBusinessUnitID, fromDate, toDate, forYear, forWeek, subTypes, null);
    }

    /**
     * Returns one partly filled SQItemInCirculation for each item row of status quo type 1 for the
     * customer. The rows fall either in the fromDate to toDate range or, when fromDate is null, in
     * the given year and week. Optional filters narrow the result by invoice business unit (when
     * the id is above -1), header subtypes and product-group activities. Rows are ordered by
     * distribution point, invoice business unit, product, size, finishing method, wearer
     * employment and status quo date. If an error reaches the handler and it returns, null is
     * returned.
     */
    @Override
    public ArrayList getLinesToInvoiceForCustomer(Transaction trans, long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate, int forYear, int forWeek, ArrayList subTypes, ArrayList customerActivities) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null or empty activity list means no activity filter, and the PRODUCT and PRODUCTGROUP
        // tables are then left out of the join.
        boolean isInvoicedPerActivity = customerActivities != null && customerActivities.size() > 0;

        try {
            // With textile controlling, the first marker sits inside the select list: the
            // correlated count binds the special size id. Without it, the constant 0 takes the
            // count's place. The count tells whether the row's department has a no-budget entry
            // for a product list line with the same product, customer and finishing method, whose
            // size is either the row's size or the special size. toDate is used only when fromDate
            // is given.
            String sqlStatement = " select --+index(SQH XIE4STATUSQUOHEADER) index(SQIC XIF1SQITEMINCIRCULATION) \n" + "SQIC.SQITEMINCIRCULATION_ID, SQIC.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, SQIC.PRODUCT_LINK_ID, SQIC.SIZEDEFINITION_LINK_ID, SQIC.FINISHINGMETHOD_ID, SQIC.QTYRENTEDPERPIECE, SQIC.BEYONDLIFETIMECIRC, SQH.STATUSQUOHEADER_ID, SQH.YEAR, SQH.WEEK, SQH.STATUSQUODATE, SQIC.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, SQIC.QTYRENTEMBLEM, ET.RENTEMBLEM, SQIC.WEAREREMPLOYMENT_LINK_ID, SQIC.TOTALCIRCINV, SQIC.VARIATIONMAXINV, SQIC.VARIATIONTOTALCIRCINV,  SQIC.VARIATIONCHANGESPERWEEK, SQIC.VARIATIONMAXFREEINV,  SQIC.VARIATIONRENTEDPERPIECE, SQIC.VARIATIONFREEISSUEDCIRCINV,  SQIC.VARIATIONCOGCIRCINV, SQIC.VARIATIONFREESEASONCIRCINV, SQIC.VARIATIONBEYONDLIFETIMECIRC, SQIC.VARIATIONRENTEDOTHER, SQIC.VARIATIONQTYCUSTOMERRENTSTOP, SQIC.VARIATIONQTYRENTSTOP, SQIC.VARIATIONQTYRENTEMBLEM, SQIC.VARIATIONQTYREPLACEMENT, SQIC.VARIATIONQTYASSIGNED, SQIC.MAXINV, SQIC.MAXFREEINV, SQIC.QTYRENTEDDEPOSITSTOCK, SQIC.COGCIRCINV, SQH.PROCESSBUSINESSUNIT_ID " + ", SQIC.QTYRENTEDPERPIECEPOOL, SQIC.VARIATIONRENTEDPERPIECEPOOL " + (hasTextileControlling() ? " ,(select count(1) from nobudgetdepartment nb, productlistpercustomer plpc \n" + "                                     where nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id\n" + "                                      and plpc.product_id = SQIC.Product_Link_Id\n" + "                                      and plpc.customer_id = SQIC.Customer_Link_Id\n" + "                                      and plpc.finishingmethod_id = SQIC.Finishingmethod_Id\n" + "                                      and (plpc.sizedefinition_id = SQIC.Sizedefinition_Link_Id or plpc.sizedefinition_id = ?)\n" + "                                                                 and nb.department_id = SQIC.DEPARTMENT_LINK_ID) " : ", 0 ") + ", SQIC.FREEISSUEDCIRCINV, SQIC.FREESEASONCIRCINV, SQIC.QTYCUSTOMERRENTSTOP, SQIC.QTYRENTSTOP " + "from SQITEMINCIRCULATION SQIC left outer join EMBLEMTEMPLATE ET on SQIC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID, " + "STATUSQUOHEADER SQH, DISTRIBUTIONPOINT DIP "
                    + (isInvoicedPerActivity ? " ,PRODUCT P ,PRODUCTGROUP PG " : " ") + " where SQIC.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID  and " + (fromDate != null ? "SQH.STATUSQUODATE >= ? and SQH.STATUSQUODATE <= ? and " : "SQH.YEAR = ? and SQH.WEEK = ? and ") + "SQIC.CUSTOMER_LINK_ID = ? and " + "SQH.STATUSQUOTYPE = 1 and " + (invoiceBusinessUnitID > -1 ? "SQH.INVOICEBUSINESSUNIT_ID = ? and " : "") + "SQIC.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID ";
            // For three subtypes the loop adds two more markers, giving "in ( ? , ? , ? )"; the
            // bind loop below supplies one integer per entry.
            if (subTypes != null && subTypes.size() > 0) {
                sqlStatement += " and SQH.subtype in ( ? ";
                StringBuilder sb = new StringBuilder(sqlStatement);
                for (int i = 1; i <= subTypes.size() - 1; i++) {
                    sb.append(", ? ");
                }
                sqlStatement = sb.toString() + " ) ";
            }
            // The bind loop below sets one activity id for each element of customerActivities, so
            // the marker list built for this IN clause must have the same length.
            sqlStatement += (isInvoicedPerActivity ? " and SQIC.PRODUCT_LINK_ID  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n PG.ACTIVITY_ID in " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) : " ");
            
            sqlStatement += " order by SQIC.DISTRIBUTIONPOINT_LINK_ID, SQH.INVOICEBUSINESSUNIT_ID, " + "SQIC.PRODUCT_LINK_ID, SQIC.SIZEDEFINITION_LINK_ID, " + "SQIC.FINISHINGMETHOD_ID, SQIC.WEAREREMPLOYMENT_LINK_ID, SQH.STATUSQUODATE ";
            stmt = con.prepareStatement(sqlStatement);
            
            // Markers are bound in the order they appear in the text: the special size id when
            // textile controlling is on, then the two dates or the year and week, the customer,
            // the optional invoice business unit, each subtype and each activity.
            ArrayList result = new ArrayList();
            int index = 1;
            
            // This check must give the same answer as the one made while building the statement,
            // since it decides whether the first marker exists.
            if (hasTextileControlling()) {
                stmt.setLong(index++, pdSizeDefinition.getSpecialSizeID(trans));
            }
            
            if (fromDate != null) {
                stmt.setDate(index++, fromDate);
                stmt.setDate(index++, toDate);
            } else {
                stmt.setInt(index++, forYear);
                stmt.setInt(index++, forWeek);
            }
            stmt.setLong(index++, customerID);
            if (invoiceBusinessUnitID > -1) {
                stmt.setLong(index++, invoiceBusinessUnitID);
            }
            if (subTypes != null && subTypes.size() > 0) {
                for (int i = 0; i <= subTypes.size() - 1; i++) {
                    // Each subtype element is cast to Integer, so the list must hold Integer
                    // objects.
                    stmt.setInt(index++, (Integer) subTypes.get(i));
                }
            }
            if (isInvoicedPerActivity) {
                Iterator activityIterator = customerActivities.iterator();
                while (activityIterator.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) activityIterator.next()).getActivity().getID());
                }
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Only the selected columns are filled; customer, department and several
                // quantities stay at their defaults on these objects.
                SQItemInCirculation sqic = new SQItemInCirculation(rs.getLong(1));
                sqic.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
                // The cost center comes from the joined distribution point row and is attached to
                // it, so callers need no extra lookup.
                sqic.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(3)));
                sqic.setProduct(new Product(rs.getLong(4)));
                sqic.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                sqic.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
                sqic.setQtyRentedPerPiece(rs.getLong(7));
                sqic.setBeyondLifeTimeCirc(rs.getLong(8));
                sqic.setStatusQuoHeader(new StatusQuoHeader(rs.getLong(9)));
                sqic.getStatusQuoHeader().setYear(rs.getInt(10));
                sqic.getStatusQuoHeader().setWeek(rs.getInt(11));
                sqic.getStatusQuoHeader().setStatusQuoDate(rs.getDate(12));
                // Because of the left outer join, a missing template gives NULL here; the emblem
                // fields and the emblem rental quantity are then left unset.
                long etID = rs.getLong(13);
                if (!rs.wasNull()) {
                    sqic.setEmblemTemplate(new EmblemTemplate(etID));
                    sqic.getEmblemTemplate().setCode(rs.getString(14));
                    sqic.getEmblemTemplate().setDescription(rs.getString(15));
                    sqic.setQtyRentEmblem(rs.getLong(16));
                    // RENTEMBLEM is a Y/N flag; only "Y" counts as true, and "Y".equals also
                    // treats NULL as false.
                    sqic.getEmblemTemplate().setRentEmblem("Y".equals(rs.getString(17)));
                }
                // A NULL wearer employment leaves the reference null, marking a line that is not
                // tied to a wearer.
                long wempID = rs.getLong(18);
                if (!rs.wasNull()) {
                    sqic.setWearerEmployment(new WearerEmployment(wempID));
                }
                sqic.setTotalCircInv(rs.getLong(19));
                sqic.setVariationMaxInv(rs.getLong(20));
                sqic.setVariationTotalCircInv(rs.getLong(21));
                sqic.setVariationChangesPerWeek(rs.getLong(22));
                sqic.setVariationMaxFreeInv(rs.getLong(23));
                sqic.setVariationRentedPerPiece(rs.getLong(24));
                sqic.setVariationFreeIssuedCircInv(rs.getLong(25));
                sqic.setVariationCogCircInv(rs.getLong(26));
                sqic.setVariationFreeSeasonCircInv(rs.getLong(27));
                sqic.setVariationBeyondLifeTimeCirc(rs.getLong(28));
                sqic.setVariationRentedOther(rs.getLong(29));
                sqic.setVariationQtyCustomerRentStop(rs.getLong(30));
                sqic.setVariationQtyRentStop(rs.getLong(31));
                sqic.setVariationQtyRentEmblem(rs.getLong(32));
                sqic.setVariationQtyReplacement(rs.getLong(33));
                sqic.setVariationQtyAssigned(rs.getLong(34));
                sqic.setMaxInv(rs.getLong(35));
                sqic.setMaxFreeInv(rs.getLong(36));
                sqic.setQtyRentedDepositStock(rs.getLong(37));
                sqic.setCogCircInv(rs.getLong(38));
                sqic.getStatusQuoHeader().setProcessBusinessUnit(new BusinessUnit(rs.getLong(39)));
                sqic.setQtyRentedPerPiecePool(rs.getLong(40));
                sqic.setVariationRentedPerPiecePool(rs.getLong(41));
                // Column 42 is either the no-budget count or the constant 0, so the flag is true
                // only when textile controlling is on and at least one matching no-budget
                // department exists.
                sqic.setNoDepartmentBudget(rs.getInt(42) > 0);
                sqic.setFreeIssuedCircInv(rs.getInt(43));
                sqic.setFreeSeasonCircInv(rs.getInt(44));
                sqic.setQtyCustomerRentStop(rs.getInt(45));
                sqic.setQtyRentStop(rs.getInt(46));
                result.add(sqic);
            }
            return result;
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method ends with null rather than a
            // partial list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Column 4 of the inventory query: maximum inventory minus COG inventory, taken at the latest
     * header on or before the date.
     */
    @Override
    public int getMaxInventoryForCustomer(Transaction trans, long customerID, Date date) throws ServerArchipelException {
        return getInfoFromInventoryForCustomer(trans, customerID, date, 4);
    }

    /**
     * Column 3 of the inventory query: total circulating inventory minus COG inventory, taken at
     * the latest header on or before the date.
     */
    @Override
    public int getInCircInventoryForCustomer(Transaction trans, long customerID, Date date) throws ServerArchipelException {
        return getInfoFromInventoryForCustomer(trans, customerID, date, 3);
    }

    /**
     * Sums the customer's item rows per status quo header up to the given date, newest header
     * first, and returns the chosen column of the first row only; columnNo is meant to be 3 or 4.
     * With no header on or before the date the result is 0. For example, totals of 120 circulating
     * and 20 COG give 100 from column 3.
     */
    protected int getInfoFromInventoryForCustomer(Transaction trans, long customerID, Date date, int columnNo) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Sorting by column 2 descending puts the latest STATUSQUODATE first, so only that
            // header's sums are read. No business-unit filter applies here, unlike the per-product
            // queries below.
            String sqlStatement = "select SQH.STATUSQUOHEADER_ID, SQH.STATUSQUODATE, sum(SQIC.TOTALCIRCINV) - sum(SQIC.COGCIRCINV), sum(SQIC.MAXINV) - sum(SQIC.COGCIRCINV) " + "from SQITEMINCIRCULATION SQIC, STATUSQUOHEADER SQH where SQIC.CUSTOMER_LINK_ID = ? and " + "SQIC.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID and SQH.STATUSQUODATE <= ? " + "group by SQH.STATUSQUOHEADER_ID, SQH.STATUSQUODATE order by 2 desc ";
            stmt = con.prepareStatement(sqlStatement);
            ArrayList result = new ArrayList();
            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(columnNo);
            } else {
                return 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Quantity per product, size and finishing method, taken from total circulating inventory.
     */
    @Override
    public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM(Transaction trans, long customerID, Date date) throws ServerArchipelException {
        return getLinesToInvoiceForCustomerPerPSFMForColumn(trans, customerID, date, 1);
    }

    /**
     * Same grouping, but summing maximum inventory.
     */
    @Override
    public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM_MaxQty(Transaction trans, long customerID, Date date) throws ServerArchipelException {
        return getLinesToInvoiceForCustomerPerPSFMForColumn(trans, customerID, date, 2);
    }

    /**
     * A columnNo of 1 sums TOTALCIRCINV and any other value sums MAXINV. Only rows at the latest
     * status quo date on or before the given date are included; the subquery finds that date for
     * the same customer and the session's current business unit, so headers of other invoice
     * business units are ignored. Each group becomes a CustomerProdSizeFM whose quantity is the
     * sum.
     */
    private ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFMForColumn(Transaction trans, long customerID, Date date, int columnNo) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList arrayList = new ArrayList();
        try {
            String sqlStatement = "select SQIC.PRODUCT_LINK_ID, SQIC.SIZEDEFINITION_LINK_ID, SQIC.FINISHINGMETHOD_ID, " + (columnNo == 1 ? "sum(SQIC.TOTALCIRCINV) " : "sum(SQIC.MAXINV) ") + "from SQITEMINCIRCULATION SQIC, STATUSQUOHEADER SQH " + "where SQIC.CUSTOMER_LINK_ID = ? and " + "SQIC.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID and " + "SQH.INVOICEBUSINESSUNIT_ID = ? and " + "SQH.STATUSQUODATE = " + "(select max(SQH1.STATUSQUODATE)   " + " from SQITEMINCIRCULATION SQIC1, STATUSQUOHEADER SQH1 " + " where SQIC1.CUSTOMER_LINK_ID = ? and " + "SQIC1.STATUSQUOHEADER_ID = SQH1.STATUSQUOHEADER_ID and " + "SQH1.INVOICEBUSINESSUNIT_ID = ? and " + "SQH1.STATUSQUODATE <= ?) " + "group by SQIC.PRODUCT_LINK_ID, SQIC.SIZEDEFINITION_LINK_ID, SQIC.FINISHINGMETHOD_ID ";
            stmt = con.prepareStatement(sqlStatement);
            ArrayList result = new ArrayList();
            // Markers 1 and 2 belong to the outer query and markers 3 to 5 to the subquery, so the
            // customer and business unit are each bound twice.
            stmt.setLong(1, customerID);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, customerID);
            stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(5, date);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(new Customer(customerID), new Product(rs.getLong(1)), new SizeDefinition(rs.getLong(2)), new FinishingMethod(rs.getLong(3)), rs.getInt(4));
                arrayList.add(custProdSizeFM);
            }
            // No matching header gives an empty list, not null; the same list is also returned
            // after a handled failure.
            return arrayList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arrayList;
    }

    /**
     * Returns the summed rented-per-piece, total circulating and beyond-lifetime quantities for
     * one distribution point, product, finishing method and wearer employment, over the headers
     * the helper selects. Null is returned when the invoice period holds no week end. When the
     * helper supplies a ready item instead of a clause, that item is returned as is. Query results
     * are cached in the helper by key, so repeated calls with the same filters skip the database.
     */
    @Override
    public SQItemInCirculation getCurrentOrPreviousRecord(Transaction trans, SQProcessHelper sqProcessHelper, int year, int week, WearerEmployment wearerEmployment, long wearerEmplID, long dipID, long productID, long sizeDefID, long finMethID, boolean alsoCurrent, long invoiceBusinessUnitID, ArrayList sizesAlreadyInvoiced, boolean firstWeekMonthlyInvoice, boolean useReference, Date invoiceStartDate, Date invoiceEndDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // This zeroed object is passed to the helper and is also the result when the query returns
        // no row.
        SQItemInCirculation sqItemInCirculation = new SQItemInCirculation();
        sqItemInCirculation.setQtyRentedPerPiece(0L);
        sqItemInCirculation.setBeyondLifeTimeCirc(0L);
        sqItemInCirculation.setTotalCircInv(0L);

        try {
            // The helper returns either a finished SQItemInCirculation or a where-clause fragment
            // over status quo headers; the invoice start date is passed only when current data is
            // included. The helper is called before the week check, so it runs even when the
            // method then returns null.
            Object sqHeaderInClauseOrSQItemInCirculation = sqProcessHelper.getSQHeaderInClause(sqItemInCirculation, trans, alsoCurrent, invoiceBusinessUnitID, year, week, firstWeekMonthlyInvoice, useReference, (alsoCurrent ? invoiceStartDate : null));
            if (ABSUtil.getNoWeeksEndsInBetween(invoiceStartDate, invoiceEndDate) <= 0) {
                return null; // NO weeks inbetween
            }
            // A ready item from the helper bypasses both the cache and the query.
            if (sqHeaderInClauseOrSQItemInCirculation instanceof SQItemInCirculation) {
                return (SQItemInCirculation) sqHeaderInClauseOrSQItemInCirculation;
            }
            // The fragment is placed directly before DISTRIBUTIONPOINT_LINK_ID, so it must end
            // with a connective such as "and ".
            String sqHeaderInClause = (String) sqHeaderInClauseOrSQItemInCirculation;
            // The cache key joins the header clause and every bound id with "*". Any new filter
            // added to the query must also be added to the key, or two different queries would
            // share one cached result. For example, clause "X and ", dip 5, product 7, size -1,
            // method 2, no wearer employment and no invoiced sizes give "X and *5*7*-1*2*-1*".
            String key = sqHeaderInClause + "*" + dipID + "*" + productID + "*" + sizeDefID + "*" + finMethID + "*" + wearerEmplID + "*" + getSizeIdsKey(sizesAlreadyInvoiced);
            // A cache hit returns the very object stored earlier, so a caller that changes it also
            // changes what later hits return.
            if (sqProcessHelper.sqItemIncirculationCurrentOrnextRecordCache.containsKey(key)) {
                return (SQItemInCirculation) sqProcessHelper.sqItemIncirculationCurrentOrnextRecordCache.get(key);
            }
            // The size filter has three cases. A sizeDefID other than -1 matches that size. A
            // sizeDefID of -1 with invoiced sizes uses the fragment from getEquivalentINStatement
            // over those sizes. A sizeDefID of -1 with no invoiced sizes drops the size filter. A
            // wearerEmplID of -1 selects only rows that have no wearer employment.
            String sqlStatement = "select --+ index(sqitemincirculation XAK1SQITEMINCIRCULATION) \n " + " sum(QTYRENTEDPERPIECE), sum(TOTALCIRCINV), sum(BEYONDLIFETIMECIRC) from SQITEMINCIRCULATION where " + sqHeaderInClause + "DISTRIBUTIONPOINT_LINK_ID = ? and " + "PRODUCT_LINK_ID = ? and " + ((sizeDefID != -1) ? "SIZEDEFINITION_LINK_ID = ? and " : (sizesAlreadyInvoiced != null && sizesAlreadyInvoiced.size() > 0) ? getEquivalentINStatement("SIZEDEFINITION_LINK_ID", sizesAlreadyInvoiced, true, false) + " AND " : " ") + "FINISHINGMETHOD_ID = ? and " + ((wearerEmplID != -1) ? "WEAREREMPLOYMENT_LINK_ID = ?" : "WEAREREMPLOYMENT_LINK_ID is null");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, dipID);
            stmt.setLong(index++, productID);
            if (sizeDefID != -1) {
                stmt.setLong(index++, sizeDefID);
            } else if (sizesAlreadyInvoiced != null && sizesAlreadyInvoiced.size() > 0) {
                // One marker is bound per invoiced size, in list order, as the fragment above
                // expects.
                for (int i = 0; i < sizesAlreadyInvoiced.size(); i++) {
                    stmt.setLong(index++, ((SizeDefinition) sizesAlreadyInvoiced.get(i)).getID());
                }
            }
            stmt.setLong(index++, finMethID);
            if (wearerEmplID != -1) {
                stmt.setLong(index++, wearerEmplID);
            }
            rs = stmt.executeQuery();
            // An aggregate without group by returns one row even when nothing matches; its sums
            // are then NULL, which getLong reads as 0.
            if (rs.next()) {
                sqItemInCirculation.setQtyRentedPerPiece(rs.getLong(1));
                sqItemInCirculation.setTotalCircInv(rs.getLong(2));
                sqItemInCirculation.setBeyondLifeTimeCirc(rs.getLong(3));
            }
            // The result is stored even when every sum is 0, so an empty match is also served from
            // the cache next time.
            sqProcessHelper.sqItemIncirculationCurrentOrnextRecordCache.put(key, sqItemInCirculation);
            return sqItemInCirculation;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Finds the latest status quo date strictly before the item's own header date for the same
     * distribution point, product, size and finishing method in the session's current business
     * unit, or null if there is none. The item must have its header (with a date), distribution
     * point, product, size definition and finishing method set.
     */
    public Date getMaxStatusQuoDate(Transaction trans, SQItemInCirculation sqItemInCirculation) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Sorting by date descending and reading only the first row gives the maximum without
            // an aggregate.
            String sqlStatement = "select SQH.STATUSQUODATE from SQITEMINCIRCULATION SQIC, STATUSQUOHEADER SQH where SQIC.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID and SQH.STATUSQUODATE < ? and SQH.INVOICEBUSINESSUNIT_ID = ? and SQIC.DISTRIBUTIONPOINT_LINK_ID = ? and SQIC.PRODUCT_LINK_ID = ? and SQIC.SIZEDEFINITION_LINK_ID = ? and SQIC.FINISHINGMETHOD_ID = ? order by SQH.STATUSQUODATE desc";
            stmt = con.prepareStatement(sqlStatement);
            ArrayList result = new ArrayList();
            stmt.setDate(1, sqItemInCirculation.getStatusQuoHeader().getStatusQuoDate());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, sqItemInCirculation.getDistributionPoint().getID());
            stmt.setLong(4, sqItemInCirculation.getProduct().getID());
            stmt.setLong(5, sqItemInCirculation.getSizeDefinition().getID());
            stmt.setLong(6, sqItemInCirculation.getFinishingMethod().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDate(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Asks a database function whether any status quo data exists at wearer level. The start and
     * the end are passed as year-week numbers, for example year 2 and week 7 give 207.
     */
    @Override
    public boolean existInfoOnWearerLevel(Transaction trans, long customerID, int startYear, int startWeek, int endYear, int endWeek) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Packing year and week as year*100+week lets later weeks compare higher as plain ints.
        int startYearWeek = startYear * 100 + startWeek;
        int endYearWeek = endYear * 100 + endWeek;

        try {
            // The check runs in a database function selected from DUAL; a result of 1 means yes,
            // and any other value or no row means false.
            stmt = con.prepareStatement("select ExistsSQItemInfoOnWearerLevel(?, ?, ?) from dual");
            stmt.setLong(1, customerID);
            stmt.setInt(2, startYearWeek);
            stmt.setInt(3, endYearWeek);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) == 1;
            } else {
                return false;
            }

        } catch (Exception e) {
            // If the handler returns instead of throwing, false is reported.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Lists, per product, the summed rented-per-piece quantity at the customer's latest status quo
     * date on or before the date, in the session's current business unit. Rows with a zero
     * quantity are skipped before summing, and the results are ordered by product code. Each
     * result item carries only the product id, its code and the quantity.
     */
    @Override
    public ArrayList getLinesToRecordLostCustomer(Transaction trans, long customerID, Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList arrayList = new ArrayList();
        try {
            String sqlStatement = "select SQIC.PRODUCT_LINK_ID, P.CODE, sum(SQIC.QTYRENTEDPERPIECE) from SQITEMINCIRCULATION SQIC, STATUSQUOHEADER SQH, PRODUCT P " + "where SQIC.CUSTOMER_LINK_ID = ? and SQIC.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID and " + "SQH.INVOICEBUSINESSUNIT_ID = ? and SQIC.PRODUCT_LINK_ID = P.PRODUCT_ID AND SQIC.QTYRENTEDPERPIECE != 0 " + "and SQH.STATUSQUODATE = (select max(SQH1.STATUSQUODATE)    from SQITEMINCIRCULATION SQIC1, STATUSQUOHEADER SQH1  where SQIC1.CUSTOMER_LINK_ID = ? and SQIC1.STATUSQUOHEADER_ID = SQH1.STATUSQUOHEADER_ID and SQH1.INVOICEBUSINESSUNIT_ID = ? and SQH1.STATUSQUODATE <= ?) " + "group by SQIC.PRODUCT_LINK_ID, P.CODE order by P.CODE";
            stmt = con.prepareStatement(sqlStatement);
            ArrayList result = new ArrayList();
            // Same marker layout as the per-product invoicing query: markers 1 and 2 for the outer
            // query and 3 to 5 for the subquery.
            stmt.setLong(1, customerID);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, customerID);
            stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(5, date);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SQItemInCirculation sqItemInCirculation = new SQItemInCirculation();
                sqItemInCirculation.setProduct(new Product(rs.getLong(1)));
                sqItemInCirculation.getProduct().setCode(rs.getString(2));
                sqItemInCirculation.setQtyRentedPerPiece(rs.getInt(3));
                arrayList.add(sqItemInCirculation);
            }
            return arrayList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arrayList;
    }

    /**
     * Returns a two-element list: element 0 is a Long with the quantity for the newest year-week
     * found, and element 1 is the list of matching item rows with distribution point, department,
     * wearer and size code for display. Rows match the product list entry's customer, product and
     * finishing method, one distribution point when the id is above 0, the entry's size or the
     * special-size rule, and optionally a status quo date range. An error handled before the
     * result is built gives null.
     */
    @Override
    public ArrayList getAllRealQtyInCirculationPerPLPC(Transaction trans, ProductListPerCustomer plpc, Date showFrom, Date showTo, long distributionPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        ArrayList currentQtyAndAllRealQtyInCirculationPerPLPC = null;
        try {

            // When the entry's size is the special size, the size test is inverted: it counts rows
            // whose size is not listed in the customer's product list for that product and
            // finishing method on the reference date, so the special size collects every unlisted
            // size.
            long sizeStarId = pdSizeDefinition.getSpecialSizeID(trans);
            String sqlStatementSize = " and sq.sizedefinition_link_id = ?";
            if (sizeStarId == plpc.getSizeDefinition().getID()) {
                sqlStatementSize = " and sq.sizedefinition_link_id not in (select plpc.sizedefinition_id from productlistpercustomer plpc where plpc.customer_id = ? and plpc.product_id = ? and plpc.finishingmethod_id = ? and plpc.dateactive <= ? and plpc.dateinactive >= ?)";
            }

            // The header table is joined only when showFrom is given, and showTo adds an upper
            // bound only together with showFrom.
            String sqlStatement = "select sq.sqitemincirculation_id, sq.statusquoheader_id, sq.department_link_id, sq.distributionpoint_link_id, " + "      sq.weareremployment_link_id, sq.qtyrentedperpiece, sq.beyondlifetimecirc, sq.yearweek, dip.distributionpointnumber, d.departmentnumber, " + "      wel.wearername, wel.wearernumber, sd.code from sqitemincirculation sq left outer join weareremployment_link wel on sq.weareremployment_link_id = wel.weareremployment_link_id,  " + "distributionpoint_link dip, department_link d, sizedefinition_link sd" + (showFrom != null ? ", statusquoheader sqh" : "") + " where sq.distributionpoint_link_id = dip.distributionpoint_link_id and sq.department_link_id = d.department_link_id and " + " sq.sizedefinition_link_id = sd.sizedefinition_link_id and " + " sq.customer_link_id = ? and sq.product_link_id = ? and sq.finishingmethod_id = ?" + (distributionPointID > 0 ? " and sq.distributionpoint_link_id = ? " : " ") + sqlStatementSize;
            if (showFrom != null) {
                sqlStatement += " and sqh.statusquoheader_id = sq.statusquoheader_id and sqh.statusquodate >= ?" + (showTo != null ? " and sqh.statusquodate <= ?" : "");
            }
            // Newest year-week first; the quantity loop below relies on this order to take the
            // latest week from the first row.
            sqlStatement += " order by yearweek desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plpc.getCustomer().getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (distributionPointID > 0) {
                stmt.setLong(index++, distributionPointID);
            }
            // Markers follow the text: customer, product and finishing method, the optional
            // distribution point, then either the single size id or the subquery's customer,
            // product, finishing method and two reference dates, and last the date range.
            if (sizeStarId != plpc.getSizeDefinition().getID()) {
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
            } else {
                stmt.setLong(index++, plpc.getCustomer().getID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
                // With showTo null, the current date is the reference for both bounds of the
                // product list activity test.
                stmt.setDate(index++, (showTo == null ? new Date(System.currentTimeMillis()) : showFrom));
                stmt.setDate(index++, (showTo == null ? new Date(System.currentTimeMillis()) : showFrom));
            }

            if (showFrom != null) {
                stmt.setDate(index++, showFrom);
                if (showTo != null) {
                    stmt.setDate(index++, showTo);
                }
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            int yearweek = 0;
            long qty = 0;
            while (rs.next()) {
                long id = rs.getLong(1);
                SQItemInCirculation sqitemincirculation = new SQItemInCirculation(id);
                sqitemincirculation.setStatusQuoHeader(new StatusQuoHeader(rs.getLong(2)));
                sqitemincirculation.setDepartment(new Department(rs.getLong(3)));
                sqitemincirculation.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                long wearerEmploymentId = rs.getLong(5);
                if (rs.wasNull()) {
                    sqitemincirculation.setWearerEmployment(null);
                } else {
                    sqitemincirculation.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
                    // The wearer name and number come from the outer-joined WEAREREMPLOYMENT_LINK
                    // row and are read only when an employment exists.
                    sqitemincirculation.getWearerEmployment().setWearer(new Wearer());
                    sqitemincirculation.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(12));
                    sqitemincirculation.getWearerEmployment().getWearer().setFullName(rs.getString(11));
                }
                sqitemincirculation.setQtyRentedPerPiece(rs.getLong(6));
                sqitemincirculation.setBeyondLifeTimeCirc(rs.getLong(7));
                sqitemincirculation.setYearWeek(rs.getInt(8));
                sqitemincirculation.getDistributionPoint().setDistributionPointNumber(rs.getLong(9));
                sqitemincirculation.getDepartment().setNumber(rs.getLong(10));
                // The size is created without an id; only its code from SIZEDEFINITION_LINK is
                // kept.
                sqitemincirculation.setSizeDefinition(new SizeDefinition());
                sqitemincirculation.getSizeDefinition().setCode(rs.getString(13));
                // The first row fixes the year-week to total. For example, rows of year-week 207
                // with 3+1 and 2+0 and a row of 206 with 5+0 give 6; older weeks stay in the list
                // but are not added.
                if (yearweek == 0) {
                    yearweek = sqitemincirculation.getYearWeek();
                }
                if (yearweek == sqitemincirculation.getYearWeek()) {
                    qty = qty + sqitemincirculation.getQtyRentedPerPiece() + sqitemincirculation.getBeyondLifeTimeCirc();
                }
                al.add(sqitemincirculation);
            }
            currentQtyAndAllRealQtyInCirculationPerPLPC = new ArrayList();
            // qty is autoboxed to a Long; callers read it from index 0 and the rows from index 1.
            currentQtyAndAllRealQtyInCirculationPerPLPC.add(0, qty);
            currentQtyAndAllRealQtyInCirculationPerPLPC.add(1, al);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return currentQtyAndAllRealQtyInCirculationPerPLPC;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return currentQtyAndAllRealQtyInCirculationPerPLPC;
    }

    /**
     * Returns the summed rented-per-piece plus beyond-lifetime quantities for a product list
     * entry, using the same customer, product, finishing method, distribution point and
     * special-size rules as getAllRealQtyInCirculationPerPLPC. The date range applies only when
     * both date and endDate are given. No matching row gives 0, since getInt reads the NULL sums
     * as 0.
     */
    @Override
    public int getRealQtyInCirculationPerPLPC(Transaction trans, ProductListPerCustomer plpc, Date date, Date endDate, long distributionPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            long sizeStarId = pdSizeDefinition.getSpecialSizeID(trans);
            String sqlStatementSize = " and sq.sizedefinition_link_id = ?";
            if (sizeStarId == plpc.getSizeDefinition().getID()) {
                sqlStatementSize = " and sq.sizedefinition_link_id not in (select plpc.sizedefinition_id from productlistpercustomer plpc where plpc.customer_id = ? and plpc.product_id = ? and plpc.finishingmethod_id = ? and plpc.dateactive <= ? and plpc.dateinactive >= ?)";
            }

            // The header table is joined only when both dates are present; if either is null, no
            // date filter applies.
            String sqlStatement = "select sum(qtyrentedperpiece), sum(beyondlifetimecirc)  from sqitemincirculation sq" + (date != null && endDate != null ? ", statusquoheader sqh" : "") + " where sq.customer_link_id = ? and sq.product_link_id = ? and sq.finishingmethod_id = ?" + (distributionPointID > 0 ? " and sq.distributionpoint_link_id = ? " : " ") + sqlStatementSize;
            if (date != null && endDate != null) {
                sqlStatement += " and sqh.statusquoheader_id = sq.statusquoheader_id and sqh.statusquodate >= ? and sqh.statusquodate <= ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plpc.getCustomer().getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (distributionPointID > 0) {
                stmt.setLong(index++, distributionPointID);
            }
            // For the special size, the product list activity test uses endDate for both bounds.
            if (sizeStarId != plpc.getSizeDefinition().getID()) {
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
            } else {
                stmt.setLong(index++, plpc.getCustomer().getID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
                stmt.setDate(index++, endDate);
                stmt.setDate(index++, endDate);
            }

            if (date != null && endDate != null) {
                stmt.setDate(index++, date);
                stmt.setDate(index++, endDate);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Each sum is read as an int and the two are added; for example, sums of 12 and 3
                // give 15.
                return rs.getInt(1) + rs.getInt(2);
            } else {
                return -999;
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, 0 is reported.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * True when either the TEXTILECONTROLLING or the BUDGETMGMTINVOICING module is present; a
     * failure while asking about a module is logged and counts as not present. The answer is
     * fetched again on each call, so getLinesToInvoiceForCustomer relies on its two calls
     * agreeing.
     */
    private boolean hasTextileControlling() {
        boolean hasTextileControlling = false;
        try {
            hasTextileControlling = AppServer.getInstance().hasModule("TEXTILECONTROLLING");

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        // budget management invoicing also needs the size * logic
        boolean hasBUDGETMGMTINVOICING = false;
        try {
            hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule("BUDGETMGMTINVOICING");

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        hasTextileControlling = (hasTextileControlling || hasBUDGETMGMTINVOICING);

        return hasTextileControlling;
    }

    /**
     * Appends each size id followed by a comma, so ids 3 and 9 give "3,9,"; null and empty lists
     * both give an empty string.
     */
    private static String getSizeIdsKey(ArrayList sizes) {
        StringBuilder sb = new StringBuilder();
        if (sizes != null) {
            for (int i = 0; i < sizes.size(); i++) {
                sb.append(((SizeDefinition) sizes.get(i)).getID()).append(',');
            }
        }
        return sb.toString();
    }

}
