package obvatia.dal.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for StandardDelivery, built on PersistenceDelegate, whose generic machinery
 * runs the statement strings set in the constructor and calls create, store and loadInfo with
 * statements prepared from them.
 */
@Repository
public class PDStandardDelivery extends PersistenceDelegate<StandardDelivery> implements IPDStandardDelivery {

    /**
     * Delegates for related tables that the detail loaders and collection queries call to fill
     * nested objects; no code shown here assigns them, so they must be set before any method that
     * uses them runs.
     */
    private IPDPlantDepartment pdPlantDepartment;
    private IPDTransportArticle pdTransportArticle;
    private IPDDistributionPoint pdDistributionPoint;
    /**
     * Despite its name, this delegate handles the StandardDeliveryLine rows of a delivery:
     * loadAll, storeAll, load and the week-stop existence check all go through it.
     */
    private IPDStandardDeliveryLine pdStandardDeliveryHistory;
    private IPDDepartment pdDepartment;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDWeighingCategory pdWeighingCategory;
    private IPDSizeDefinition pdSizeDefinition;

    /**
     * Only SQL text is prepared here; execution, id handling and locking are left to the inherited
     * PersistenceDelegate flow. Flags are stored as the strings Y and N throughout the table.
     */
    public PDStandardDelivery() {
        // Twenty-two columns with twenty-two placeholders from getParams(22); create binds them in
        // this exact order, so adding a column means changing this list, the count and the binding
        // sequence together.
        CREATE =
            "insert into STANDARDDELIVERY (standarddelivery_id, sequencenumber, deliversterile, plantdepartment_id, cleanreturn, transportarticle_id \t, generatezerolines, numberoftransportarticles, distributionpoint_id, lastpackingdate, correctshortages, correctoverdeliveries \t, truckloadposition, systemuser_id, timestamp, weighingcategory_id, allowrecalcplanneddata, recalculateMinStockQty, recalculateStdDeliveryQty, consumptionDays, combinedTransportationNr  , linenreduction) values (" +
            getParams(22) + ")";
        LOAD =
            "select standarddelivery_id, sequencenumber, deliversterile, plantdepartment_id, cleanreturn, transportarticle_id \t, generatezerolines, numberoftransportarticles, distributionpoint_id, lastpackingdate, correctshortages, correctoverdeliveries \t, truckloadposition, systemuser_id, timestamp, weighingcategory_id, allowrecalcplanneddata, recalculateMinStockQty, recalculateStdDeliveryQty, consumptionDays, combinedTransportationNr , linenreduction  from STANDARDDELIVERY where standarddelivery_id = ? ";
        // Twenty-two assignments plus the id in the WHERE clause, twenty-three placeholders in
        // all; store binds the primary key twice, first as the new value of standarddelivery_id
        // and last as the row selector.
        STORE =
            "update STANDARDDELIVERY set standarddelivery_id = ?, sequencenumber = ?, deliversterile = ?, plantdepartment_id = ?, cleanreturn = ?,  \ttransportarticle_id = ?, generatezerolines = ?, numberoftransportarticles = ?, distributionpoint_id = ?, lastpackingdate = ?, correctshortages = ?,  \tcorrectoverdeliveries = ?, truckloadposition = ?, systemuser_id = ?, timestamp = ? , weighingcategory_id = ?, allowrecalcplanneddata = ?,  recalculateMinStockQty = ?, recalculateStdDeliveryQty = ?, consumptionDays = ?, combinedTransportationNr = ?, linenreduction = ?   where standarddelivery_id = ? ";
        REMOVE = "delete from STANDARDDELIVERY where standarddelivery_id = ? ";
        // The row lock that reads the last user and timestamp differs by server: Oracle uses
        // SELECT ... FOR UPDATE, the other branch uses SQL Server table hints holdlock and
        // rowlock.
        if (isOracleServer()) {
            LOCK_AND_GET_UPD_INFO =
                "select systemuser_id, timestamp from STANDARDDELIVERY where standarddelivery_id = ? for update";
        } else {
            LOCK_AND_GET_UPD_INFO =
                "select systemuser_id, timestamp from STANDARDDELIVERY with (holdlock,rowlock) where standarddelivery_id = ? ";
        }
    }

    /**
     * Inserts one row from the StandardDelivery and returns its new id. The transport article and
     * distribution point are dereferenced without a null check, so both must be set or a
     * NullPointerException stops the insert.
     */
    @Override
    public long create(Connection con, PreparedStatement stmt, StandardDelivery obj,
                       long sysUserID) throws Exception {
          StandardDelivery standardDelivery = obj;
        long id = 0;

        // A fresh key is taken from the table's id generator before any binding, so the id is
        // known even before the insert runs.
        id = getTableNextID(con, "STANDARDDELIVERY");

        int idx = 1;
        stmt.setLong(idx++, id);
        // The id is written back onto the object straight away, so the returned value and later
        // actions such as storing the lines see the new key.
        obj.setID(id);
        stmt.setByte(idx++, standardDelivery.getSequenceNumber());
        // Boolean properties are stored as the strings Y or N; loadInfo turns them back by
        // comparing with Y.
        stmt.setString(idx++,
                       (standardDelivery.isDeliverSterile() ? "Y" : "N"));
        // A missing plant department is stored as NUMERIC NULL rather than 0, and loadInfo
        // restores it to null by checking wasNull.
        if (standardDelivery.getPlantDepartment() != null) {
            stmt.setLong(idx++, standardDelivery.getPlantDepartment().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++,
                       (standardDelivery.isCleanReturn() ? "Y" : "N"));
        stmt.setLong(idx++, standardDelivery.getTransportArticle().getID());
        stmt.setString(idx++,
                       (standardDelivery.isGeneratingZeroLines() ? "Y" :
                        "N"));
        stmt.setByte(idx++, standardDelivery.getNumberOfTransportArticles());
        stmt.setLong(idx++, standardDelivery.getDistributionPoint().getID());
        stmt.setDate(idx++, standardDelivery.getLastPackingDate());
        stmt.setString(idx++,
                       (standardDelivery.isCorrectShortages() ? "Y" : "N"));
        stmt.setString(idx++,
                       (standardDelivery.isCorrectOverDeliveries() ?
                        "Y" : "N"));

        stmt.setString(idx++, standardDelivery.getTruckLoadPosition());
        stmt.setLong(idx++, sysUserID);
        // The audit columns get the caller's system user id and the current server time, ignoring
        // any values already on the object.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        if (standardDelivery.getWeighingCategory() != null) {
            stmt.setLong(idx++, standardDelivery.getWeighingCategory().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        // Bound as an int rather than a Y/N flag; other queries here compare this column with 0
        // and 1.
        stmt.setInt(idx++, standardDelivery.getAllowRecalcPlannedData());

        stmt.setString(idx++,
                       (standardDelivery.isRecalculateMinStockQty() ? "Y" : "N"));
        stmt.setString(idx++,
                       (standardDelivery.isRecalculateStdDeliveryQty() ?
                        "Y" : "N"));
        stmt.setInt(idx++, standardDelivery.getConsumptionDays());

        // -999 marks an unset combined transportation number
        if (standardDelivery.getCombinedTransportationNr() != -999) {
            stmt.setLong(idx++, standardDelivery.getCombinedTransportationNr());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        // The linen reduction is bound as a long from the object's getter and is the last
        // placeholder; its position must stay aligned with the last column of CREATE.
        stmt.setLong(idx++, standardDelivery.getLinenReduction());
        // execute is used instead of executeUpdate, so the row count is not checked here; the id
        // returned below comes from the object, which now holds the generated key.
        stmt.execute();

        return standardDelivery.getID();
    }

    /**
     * Creating a delivery runs the same follow-up as storing one, so lines attached before the
     * first save are also persisted with the new parent id.
     */
    @Override
    protected void actionsAfterCreatePO(Transaction trans,
                                        StandardDelivery obj) throws ServerArchipelException {
        actionsAfterStorePO(trans, obj);
    }

    /**
     * Updates the row with the object's id; the binding order mirrors create except that the id
     * goes first and is repeated as the final WHERE parameter.
     */
    @Override
    public void store(Connection con, PreparedStatement stmt,
                      StandardDelivery obj, long sysUserID) throws Exception {
          StandardDelivery standardDelivery = obj;
        int idx = 1;
        stmt.setLong(idx++, standardDelivery.getID());
        stmt.setByte(idx++, standardDelivery.getSequenceNumber());
        stmt.setString(idx++,
                       (standardDelivery.isDeliverSterile() ? "Y" : "N"));
        if (standardDelivery.getPlantDepartment() != null) {
            stmt.setLong(idx++, standardDelivery.getPlantDepartment().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++,
                       (standardDelivery.isCleanReturn() ? "Y" : "N"));
        stmt.setLong(idx++, standardDelivery.getTransportArticle().getID());
        stmt.setString(idx++,
                       (standardDelivery.isGeneratingZeroLines() ? "Y" :
                        "N"));
        stmt.setByte(idx++, standardDelivery.getNumberOfTransportArticles());
        stmt.setLong(idx++, standardDelivery.getDistributionPoint().getID());
        stmt.setDate(idx++, standardDelivery.getLastPackingDate());
        stmt.setString(idx++,
                       (standardDelivery.isCorrectShortages() ? "Y" : "N"));
        stmt.setString(idx++,
                       (standardDelivery.isCorrectOverDeliveries() ?
                        "Y" : "N"));
        stmt.setString(idx++, standardDelivery.getTruckLoadPosition());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        if (standardDelivery.getWeighingCategory() != null) {
            stmt.setLong(idx++, standardDelivery.getWeighingCategory().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setInt(idx++, standardDelivery.getAllowRecalcPlannedData());

        stmt.setString(idx++,
                       (standardDelivery.isRecalculateMinStockQty() ? "Y" : "N"));
        stmt.setString(idx++,
                       (standardDelivery.isRecalculateStdDeliveryQty() ? "Y" : "N"));
        stmt.setInt(idx++, standardDelivery.getConsumptionDays());

        // -999 marks an unset combined transportation number
        if (standardDelivery.getCombinedTransportationNr() != -999) {
            stmt.setLong(idx++, standardDelivery.getCombinedTransportationNr());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setLong(idx++, standardDelivery.getLinenReduction());
        // Twenty-third placeholder: the WHERE standarddelivery_id, bound to the same id as the
        // first column.
        stmt.setLong(idx++, obj.getID());

        // An update that touches no row means the delivery was removed in the meantime; it is
        // reported as SQLException with the NO_DATA_FOUND vendor code so the handler can treat it
        // like any missing record.
        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * After each store the full line list held on the object is passed to the line delegate
     * together with the parent id, so the lines in memory are what storeAll persists for this
     * delivery.
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans,
                                       StandardDelivery obj) throws ServerArchipelException {
          StandardDelivery standardDelivery = obj;
        pdStandardDeliveryHistory.storeAll(trans, standardDelivery.getID(),
                                           standardDelivery.getAllStandardDeliveryHistories());
    }

    /**
     * Reads one row of the LOAD statement into the existing object; the statement belongs to the
     * caller, only the result set is closed here. Related objects are created with just their id
     * and are not loaded.
     */
    @Override
    public void loadInfo(Connection con, PreparedStatement stmt,
                         StandardDelivery obj) throws Exception {
          StandardDelivery standardDelivery = obj;
        ResultSet rs = null;

        try {

            stmt.setLong(1, standardDelivery.getID());

            rs = stmt.executeQuery();
            // No row for the id raises SQLException with NO_DATA_FOUND, the same signal store
            // uses.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Column 1 is the id, which the object already has, so reading starts at column 2 and
            // follows the LOAD column list one by one.
            int idx = 2;
            standardDelivery.setSequenceNumber(rs.getByte(idx++));
            // These flags are read with equals on the returned string, so a NULL in one of them
            // would throw a NullPointerException; the two recalculation flags further down use
            // Y.equalsIgnoreCase, which yields false for NULL and accepts a lower-case y.
            standardDelivery.setDeliverSterile(rs.getString(idx++).equals("Y"));
            // getLong returns 0 for SQL NULL, so wasNull decides between a null plant department
            // and a PlantDepartment carrying only the id.
            long id = rs.getLong(idx++);
            if (rs.wasNull()) {
                standardDelivery.setPlantDepartment(null);
            } else {
                standardDelivery.setPlantDepartment(new PlantDepartment(id));
            }
            standardDelivery.setCleanReturn(rs.getString(idx++).equals("Y"));
            standardDelivery.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
            standardDelivery.setGeneratingZeroLines(rs.getString(idx++).equals("Y"));
            standardDelivery.setNumberOfTransportArticles(rs.getByte(idx++));
            standardDelivery.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
            standardDelivery.setLastPackingDate(rs.getDate(idx++));
            standardDelivery.setCorrectShortages(rs.getString(idx++).equals("Y"));
            standardDelivery.setCorrectOverDeliveries(rs.getString(idx++).equals("Y"));

            standardDelivery.setTruckLoadPosition(rs.getString(idx++));
            standardDelivery.setSystemUserID(rs.getLong(idx++));
            standardDelivery.setTimestamp(rs.getTimestamp(idx++));
            id = rs.getLong(idx++);
            if (rs.wasNull()) {
                standardDelivery.setWeighingCategory(null);
            } else {
                standardDelivery.setWeighingCategory(new WeighingCategory(id));
            }
            standardDelivery.setAllowRecalcPlannedData(rs.getInt(idx++));

            standardDelivery.setRecalculateMinStockQty("Y".equalsIgnoreCase(rs.getString(idx++)));
            standardDelivery.setRecalculateStdDeliveryQty("Y".equalsIgnoreCase(rs.getString(idx++)));
            standardDelivery.setConsumptionDays(rs.getInt(idx++));

            // A NULL combined transportation number is turned back into -999, the same value
            // create and store write as NULL.
            int nr = rs.getInt(idx++);
            if (rs.wasNull()) {
                standardDelivery.setCombinedTransportationNr(-999);
            } else {
                standardDelivery.setCombinedTransportationNr(nr);
            }
            standardDelivery.setLinenReduction(rs.getInt(idx++));
        } finally {
            try {
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * Passes customer id -1; outside the BDE branch that id becomes part of the scheme cache key
     * and is what the scheme delegate is asked for.
     */
    @Override
    public void loadDetailsForConsumptionPoint(Transaction trans, PersistentObject obj) throws ServerArchipelException {
        loadDetailsForConsumptionPoint(trans, obj, -1);
    }

    /**
     * Loads a delivery with its distribution point, department, customer, delivery point, address,
     * cost center and lines in one joined query, then loads lines and extras through delegates.
     * SQL and delegate errors are handed to ExceptionHandlerServer rather than propagated
     * directly.
     */
    @Override
    public void loadDetailsForConsumptionPoint(Transaction trans, PersistentObject obj, long customerID) throws ServerArchipelException {
          StandardDelivery standardDelivery = (StandardDelivery)obj;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // One DeliverySchemeProcedures instance serves every line's next-delivery-date calculation
        // in the BDE branch below.
        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

        try {
            // Inner joins require the distribution point to have a delivery point with an address,
            // a department with a customer and a cost center; a missing one yields no row and thus
            // NO_DATA_FOUND. Plant department and cost center group are outer joins and may be
            // NULL. The reading code depends on this exact column order.
            sqlStatement =
                    "select sd.deliversterile,\n" + "       sd.plantdepartment_id,\n" +
                    "       sd.cleanreturn,\n" + "       sd.transportarticle_id,\n" +
                    "       sd.generatezerolines,\n" +
                    "       sd.numberoftransportarticles,\n" +
                    "       sd.distributionpoint_id,\n" +
                    "       sd.lastpackingdate,\n" +
                    "       sd.correctshortages,\n" +
                    "       sd.correctoverdeliveries,\n" +
                    "       sd.truckloadposition,\n" +
                    "       sd.systemuser_id,\n" + "       sd.timestamp,\n" +
                    "       sd.weighingcategory_id,\n" +
                    "       dist.distributionpointnumber,\n" +
                    "       dist.description,\n" +
                    "       dist.department_id,\n" +
                    "       dist.deliverypoint_id,\n" +
                    "       dist.active,\n" +
                    "       dep.departmentnumber,\n" +
                    "       dep.description,\n" + "       dep.active,\n" +
                    "       dep.bulkdeliveriesdept,\n" +
                    "       dep.excludefrombulkdelivery,\n" +
                    "       dep.customer_id,\n" +
                    "       cu.customernumber,\n" +
                    "       pldep.plantdepartment_id,\n" +
                    "       pldep.code,\n" +
                    "       pldep.description,\n" + "       dp.code,\n" +
                    "       dp.description,\n" + "       dp.active,\n" +
                    "       dp.deliveryaddress_id,\n" +
                    "       adr.street,\n" + "       adr.zipcode,\n" +
                    "       adr.city, \n" +
                    "       sd.allowrecalcplanneddata, \n" +
                    "       sd.recalculateMinStockQty, \n" +
                    "       sd.recalculateStdDeliveryQty, \n" +
                    "       sd.consumptionDays, \n" +
                    "       sd.combinedtransportationnr," +
                    "       DIST.COSTCENTER_ID, \n" +
                    "       CC.CODE,\n" + "       CC.DESCRIPTION,\n" +
                    "       CCG.COSTCENTERGROUP_ID,\n" +
                    "       CCG.CODE,\n" + "       CCG.DESCRIPTION,"
                        + " sd.linenreduction  " +
                    " from STANDARDDELIVERY sd\n" +
                    "  join DISTRIBUTIONPOINT dist on sd.distributionpoint_id =\n" +
                    "                                 dist.distributionpoint_id\n" +
                    "  join DELIVERYPOINT dp on dist.deliverypoint_id = dp.deliverypoint_id\n" +
                    "  join ADDRESS adr on dp.deliveryaddress_id = adr.address_id\n" +
                    "  join DEPARTMENT dep on dist.department_id = dep.department_id\n" +
                    "  join CUSTOMER cu on dep.customer_id = cu.customer_id\n" +
                    "  left outer join PLANTDEPARTMENT pldep on dep.plantdepartment_id =\n" +
                    "                                           pldep.plantdepartment_id\n" +
                    "  join COSTCENTER CC on DIST.COSTCENTER_ID = CC.COSTCENTER_ID \n" +
                    "  left outer join COSTCENTERGROUP CCG on CCG.COSTCENTERGROUP_ID = CC.COSTCENTERGROUP_ID \n" + " where standarddelivery_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, standardDelivery.getID());

            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Unlike loadInfo, this select has no id column, so reading starts at column 1.
            int idx = 1;
            standardDelivery.setDeliverSterile(rs.getString(idx++).equals("Y"));
            long id = rs.getLong(idx++);
            if (rs.wasNull()) {
                standardDelivery.setPlantDepartment(null);
            } else {
                PlantDepartment pd = new PlantDepartment(id);
                // Here the plant department is fully loaded through its delegate, not just given
                // an id as in loadInfo.
                pdPlantDepartment.load(trans, pd);
                standardDelivery.setPlantDepartment(pd);
            }
            standardDelivery.setCleanReturn(rs.getString(idx++).equals("Y"));
            standardDelivery.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
            // The transport article and, below, the weighing category are completed through their
            // delegates using the id just read.
            pdTransportArticle.loadInfo(trans, standardDelivery.getTransportArticle());
            standardDelivery.setGeneratingZeroLines(rs.getString(idx++).equals("Y"));
            standardDelivery.setNumberOfTransportArticles(rs.getByte(idx++));
            standardDelivery.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
            standardDelivery.setLastPackingDate(rs.getDate(idx++));
            standardDelivery.setCorrectShortages(rs.getString(idx++).equals("Y"));
            standardDelivery.setCorrectOverDeliveries(rs.getString(idx++).equals("Y"));
            standardDelivery.setTruckLoadPosition(rs.getString(idx++));
            standardDelivery.setSystemUserID(rs.getLong(idx++));
            standardDelivery.setTimestamp(rs.getTimestamp(idx++));
            id = rs.getLong(idx++);
            if (rs.wasNull()) {
                standardDelivery.setWeighingCategory(null);
            } else {
                standardDelivery.setWeighingCategory(new WeighingCategory(id));
                pdWeighingCategory.loadInfo(trans, standardDelivery.getWeighingCategory());
            }

            // Columns 15 onward come from the joined DISTRIBUTIONPOINT, DEPARTMENT, CUSTOMER,
            // PLANTDEPARTMENT, DELIVERYPOINT and ADDRESS rows and fill nested objects created on
            // the spot, each holding only the fields selected.
            standardDelivery.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
            standardDelivery.getDistributionPoint().setDescription(rs.getString(idx++));
            standardDelivery.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
            standardDelivery.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
            standardDelivery.getDistributionPoint().setActive("Y".equals(rs.getString(idx++)));

            standardDelivery.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
            standardDelivery.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
            standardDelivery.getDistributionPoint().getDepartment().
                    setActive("Y".equals(rs.getString(idx++)));
            standardDelivery.getDistributionPoint().getDepartment().
                    setBulkDeliveries("Y".equals(rs.getString(idx++)));
            standardDelivery.getDistributionPoint().getDepartment().
                    setExcludeFromBulkDelivery("Y".equals(rs.getString(idx++)));
            standardDelivery.getDistributionPoint().getDepartment().
                    setCustomer(new Customer(rs.getLong(idx++)));
            standardDelivery.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
            // The department's plant department comes from the outer join and is not checked with
            // wasNull; when the department has none, getLong returns 0 and a PlantDepartment with
            // id 0 and null code and description is set.
            standardDelivery.getDistributionPoint().getDepartment().
                    setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
            standardDelivery.getDistributionPoint().getDepartment().getPlantDepartment().
                    setCode(rs.getString(idx++));
            standardDelivery.getDistributionPoint().getDepartment().getPlantDepartment().
                    setDescription(rs.getString(idx++));

            standardDelivery.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
            standardDelivery.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(idx++));
            standardDelivery.getDistributionPoint().getDeliveryPoint().
                    setActive("Y".equals(rs.getString(idx++)));
            standardDelivery.getDistributionPoint().getDeliveryPoint().
                    setDeliveryAddress(new Address(rs.getLong(idx++)));
            standardDelivery.getDistributionPoint().getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
            standardDelivery.getDistributionPoint().getDeliveryPoint().
                    getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
            standardDelivery.getDistributionPoint().getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));

            standardDelivery.setAllowRecalcPlannedData(rs.getInt(idx++));
            standardDelivery.setRecalculateMinStockQty("Y".equals(rs.getString(idx++)));
            standardDelivery.setRecalculateStdDeliveryQty("Y".equals(rs.getString(idx++)));
            standardDelivery.setConsumptionDays(rs.getInt(idx++));

            int nr = rs.getInt(idx++);
            if (rs.wasNull()) {
                standardDelivery.setCombinedTransportationNr(-999);
            } else {
                standardDelivery.setCombinedTransportationNr(nr);
            }

            //costcenter
            standardDelivery.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
            // The cost center is an inner join and always present; its group comes from an outer
            // join and may be absent.
            standardDelivery.getDistributionPoint().getCostCenter().setCode(rs.getString(idx++));
            standardDelivery.getDistributionPoint().getCostCenter().setDescription(rs.getString(idx++));
            long costCenterGroupId = rs.getLong(idx++);
            if (rs.wasNull()) {
                standardDelivery.getDistributionPoint().getCostCenter().setCostCenterGroup(null);
                // With no group, the two unread group columns, code and description, are skipped
                // by advancing the index twice, so the linen reduction is still read from the
                // right column.
                idx++;
                idx++;
            } else {
                standardDelivery.getDistributionPoint().getCostCenter().setCostCenterGroup(new CostCenterGroup(costCenterGroupId));
                standardDelivery.getDistributionPoint().getCostCenter().getCostCenterGroup().setCode(rs.getString(idx++));
                standardDelivery.getDistributionPoint().getCostCenter().getCostCenterGroup().setDescription(rs.getString(idx++));
            }
            //linen reduction
            standardDelivery.setLinenReduction(rs.getInt(idx++));

            // All lines of the delivery are loaded through the line delegate; the arguments after
            // the id are passed as given and the result replaces any lines already on the object.
            standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryHistory.loadAll(trans, standardDelivery.getID(), false, null, -1, true));
            // The department's delivery days are loaded separately by department id and attached
            // to the nested department.
            standardDelivery.getDistributionPoint().getDepartment().setAllDeliveryDays(pdDepartment.loadDeliveryDays(trans, standardDelivery.getDistributionPoint().getDepartment().getID()));

            // the UOM for the weighingcategory
            if (ServerMgr.getInstance().getDatabaseCode().equals("SHL") && standardDelivery.getWeighingCategory() != null) {
                pdWeighingCategory.loadInfo(trans, standardDelivery.getWeighingCategory());
            }

            // Today's date and the first day of its year are computed once and reused for every
            // line; month index 0 equals Calendar.JANUARY, which loadDetails uses for the same
            // date.
            Date currentDate = new Date(System.currentTimeMillis());
            int year = ABSUtil.getYearNumber(currentDate);
            Date firstJanuary = ABSUtil.getDateFromYearMonthDay(year, 0, 1);

            if (standardDelivery.getAllStandardDeliveryHistories() != null && standardDelivery.getAllStandardDeliveryHistories().size() > 0) {

                StandardDeliveryLine sdl = null;
                long prevPLPC_ID = -1l;
                ProductListPerCustomer plpc = null;
                // Per-call cache from (customer id, scheme id) to the loaded per-week scheme, so
                // lines sharing a scheme cost one delegate call instead of one each.
                Map<Pair<Long, Long>, CustomerDeliverySchemePerWeek> cdswCache = new HashMap<>();

                // Each line is handled in one of two ways, chosen per iteration by the database
                // code.
                for (Iterator it = standardDelivery.getAllStandardDeliveryHistories().iterator(); it.hasNext(); ) {

                    sdl = (StandardDeliveryLine)it.next();
                    if (ServerMgr.getInstance().getDatabaseCode().equals("BDE")) {
                        // Only lines linked to a customer product list (id above 0) whose inactive
                        // date is today or later are enriched; all other lines are left as loaded.
                        if (sdl.getProductListPerCustomerID() > 0 && ABSUtil.compareSQLDates(sdl.getDateInactive(), currentDate) >= 0) {
                            // Lines come in list order; when a line has the same product list id
                            // as the one just handled, the loaded product list is reused instead
                            // of queried again.
                            if (prevPLPC_ID != -1 && prevPLPC_ID == sdl.getProductListPerCustomerID()) {
                                // A product list with rent price frequency is reloaded even when
                                // it is the same id, because fillProductListPerCustomerBDE passes
                                // the line's own scheme frequency to the price lookup, so two
                                // lines may get different prices.
                                if (plpc.isRentPriceFrequency()) {
                                    plpc = fillProductListPerCustomerBDE(trans, sdl, currentDate);
                                    sdl.setProductListPerCustomer(plpc);
                                } else {
                                    sdl.setProductListPerCustomer(plpc);
                                }
                            } else {
                                plpc = fillProductListPerCustomerBDE(trans, sdl, currentDate);
                                sdl.setProductListPerCustomer(plpc);
                                prevPLPC_ID = sdl.getProductListPerCustomerID();
                            }
                            // The line's plain delivery scheme is replaced with the per-week
                            // scheme for the customer; this call reads the customer from the
                            // product list set just above, so the product list must be filled
                            // first.
                            if (sdl.getDeliveryScheme() != null) {
                                sdl.setDeliveryScheme(fillCustomerDeliverySchemePerWeekBDE(trans, sdl, standardDelivery.getDistributionPoint().getDeliveryPoint().getID()));
                            }
                            // Checked again because the scheme now in place is the one returned by
                            // the delegate, not the one the line was loaded with.
                            if (sdl.getDeliveryScheme() != null) {
                                // The next delivery date is searched from the later of today and
                                // the line's active date, so a line starting in the future is not
                                // given a date before it begins.
                                Date dateCons = currentDate.after(sdl.getDateActive()) ? currentDate : sdl.getDateActive();
                                sdl.setNextDeliveryDate(deliverySchemeProcedures.getNextDeliveryDate(trans, dateCons, sdl.getDeliveryScheme(), sdl, true, plpc.getCustomer().getID(), true, true));
                            }

                            //set visitscheme
                            sdl.setNoShifts(calculateVisitScheme(sdl, standardDelivery.getDistributionPoint(), firstJanuary));
                            // The total is set to the same count of visits just computed for the
                            // line.
                            sdl.setTotalNoShifts(sdl.getNoShifts());
                        }
                    } else {
                        // cache the delivery scheme per customer and scheme
                        if (sdl.getDeliveryScheme()!=null) {
                            // The customer id here is whatever the caller passed, -1 for the short
                            // overload, so deliveries loaded that way share cache entries keyed
                            // with -1.
                            Pair<Long, Long> cdswCacheKey = new Pair<>(customerID, sdl.getDeliveryScheme().getID());
                            if (cdswCache.containsKey(cdswCacheKey)) {
                                sdl.setDeliveryScheme(cdswCache.get(cdswCacheKey));
                            } else {
                                // On a miss the scheme is loaded once and stored, so later lines
                                // with the same customer and scheme get the same object instance.
                                CustomerDeliverySchemePerWeek cdswCacheValue = pdCustomerDeliveryScheme
                                        .getCustomerDeliverySchemePerWeek(trans, customerID, sdl.getDeliveryScheme().getID(), true);
                                cdswCache.put(cdswCacheKey, cdswCacheValue);

                                sdl.setDeliveryScheme(cdswCacheValue);
                            }
                        }
                    }
                }
            }
        } catch (ServerArchipelException |SQLException e) {
            // SQL and application exceptions go to the central handler; other runtime exceptions,
            // such as a NullPointerException from a missing flag value, leave the method
            // unhandled.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Immutable two-value key used by the scheme cache; equality and hash consider both values and
     * accept nulls.
     */
    private class Pair<L,R>{
        private final L left;
        private final R right;
        Pair (L left, R right) {
            this.left = left;
            this.right = right;
        }
        L getLeft () {
            return left;
        }
        R getRight () {
            return right;
        }
        @Override
        public int hashCode(){
            // Combines both hashes with XOR; a swapped pair hashes the same, and equals still
            // tells the two apart. For example Pair(-1, 42) compares equal to another Pair(-1,
            // 42), so a map lookup finds it.
            return (left == null ? 0 : left.hashCode()) ^ (right == null ? 0 : right.hashCode());
        }
        @Override
        public boolean equals (Object o) {
            // Any Pair instance with equal parts matches, whatever its declared type arguments,
            // since generics are erased at run time.
            if (!(o instanceof Pair)) return false;
            Pair<?, ?> p = (Pair<?, ?>) o;
            return Objects.equals(p.getLeft(), left) && Objects.equals(p.getRight(), right);
        }
    }

    /**
     * Completes an object already filled by loadInfo: the related records given only by id are
     * loaded through their delegates, then the lines. The transport article and distribution point
     * are used without null checks and must be present.
     */
    @Override
    public void loadDetails(Transaction trans, StandardDelivery obj)
            throws ServerArchipelException {
          StandardDelivery standardDelivery = obj;
        if (standardDelivery.getPlantDepartment() != null) {
            // The plant department is optional, so it is loaded only when loadInfo found an id for
            // it.
            pdPlantDepartment.loadInfo(trans, standardDelivery.getPlantDepartment());
        }
        pdTransportArticle.loadInfo(trans, standardDelivery.getTransportArticle());
        pdDistributionPoint.loadInfo(trans, standardDelivery.getDistributionPoint());
        pdDepartment.loadInfo(trans,
                              standardDelivery.getDistributionPoint().getDepartment());

        // The department gets both its basic info and its details loaded; the department object is
        // the one held by the distribution point, so it must have been set by the distribution
        // point load above.
        pdDepartment.loadDetails(trans,
                                 standardDelivery.getDistributionPoint().getDepartment());
        // Line loading is the same call with the same arguments as in
        // loadDetailsForConsumptionPoint.
        standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryHistory.loadAll(trans,
            standardDelivery.getID(), false, null, -1, true));
        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

        // the UOM for the weighingcategory
        if (ServerMgr.getInstance().getDatabaseCode().equals("SHL") && standardDelivery.getWeighingCategory() != null) {
            pdWeighingCategory.loadInfo(trans, standardDelivery.getWeighingCategory());
        }

        // The BDE enrichment mirrors the one in loadDetailsForConsumptionPoint, with the delivery
        // point loaded first because the per-week scheme filter compares route stops with its id.
        if (ServerMgr.getInstance().getDatabaseCode().equals("BDE")) {
            Date currentDate = new Date(System.currentTimeMillis());
            pdDeliveryPoint.load(trans, standardDelivery.getDistributionPoint().getDeliveryPoint());

            int year = ABSUtil.getYearNumber(currentDate);
            // First of January of the current year is the reference date from which
            // calculateVisitScheme takes the year to count.
            Date firstJanuary = ABSUtil.getDateFromYearMonthDay(year, Calendar.JANUARY, 1);

            if (standardDelivery.getAllStandardDeliveryHistories() != null && standardDelivery.getAllStandardDeliveryHistories().size() > 0) {
                StandardDeliveryLine sdl = null;
                long prevPLPC_ID = -1l;
                ProductListPerCustomer plpc = null;

                for (Iterator it = standardDelivery.getAllStandardDeliveryHistories().iterator(); it.hasNext(); ) {

                    sdl = (StandardDeliveryLine)it.next();
                    // Only lines with a product list id above 0 and an inactive date of today or
                    // later are enriched; the reuse and rent-frequency reload rule is the same as
                    // in the consumption-point loader.
                    if (sdl.getProductListPerCustomerID() > 0 && ABSUtil.compareSQLDates(sdl.getDateInactive(), currentDate) >= 0) {
                        if (prevPLPC_ID != -1 && prevPLPC_ID == sdl.getProductListPerCustomerID()) {
                            if (plpc.isRentPriceFrequency()) {
                                plpc = fillProductListPerCustomerBDE(trans, sdl, currentDate);
                                sdl.setProductListPerCustomer(plpc);
                            } else {
                                sdl.setProductListPerCustomer(plpc);
                            }
                        } else {
                            plpc = fillProductListPerCustomerBDE(trans, sdl, currentDate);
                            sdl.setProductListPerCustomer(plpc);
                            prevPLPC_ID = sdl.getProductListPerCustomerID();
                        }

                        if (sdl.getDeliveryScheme()!=null) {
                            sdl.setDeliveryScheme(fillCustomerDeliverySchemePerWeekBDE(trans, sdl, standardDelivery.getDistributionPoint().getDeliveryPoint().getID()));
                        }

                        if (sdl.getDeliveryScheme() != null) {
                            Date dateCons = currentDate.after(sdl.getDateActive()) ? currentDate : sdl.getDateActive();
                            sdl.setNextDeliveryDate(deliverySchemeProcedures.getNextDeliveryDate(trans, dateCons, sdl.getDeliveryScheme(), sdl, true, plpc.getCustomer().getID(), true, true));
                        }
                        //set visitscheme
                        sdl.setNoShifts(calculateVisitScheme(sdl, standardDelivery.getDistributionPoint(), firstJanuary));
                        sdl.setTotalNoShifts(sdl.getNoShifts());
                    }
                }
            }
        }
    }

    /**
     * Builds a product list per customer from the line's id, loads its info and then replaces it
     * with the result of the price lookup for today and the line's scheme frequency.
     */
    private ProductListPerCustomer fillProductListPerCustomerBDE(Transaction trans, StandardDeliveryLine sdl, Date currentDate) throws
            ServerArchipelException {
        ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
        pdProductListPerCustomer.loadInfo(trans, plpc);
        // A line without a delivery scheme asks for prices with frequency -1.
        plpc = pdProductListPerCustomer.getAllPricesForPlpc(trans, plpc, currentDate, sdl.getDeliveryScheme() == null ? -1 : sdl.getDeliveryScheme().getFrequency());
        return plpc;
    }

    /**
     * Loads the customer's per-week scheme for the line's scheme and prunes its route stops in
     * place before returning it. The line must already carry a product list with a customer, since
     * that customer id drives the lookup.
     */
    private CustomerDeliverySchemePerWeek fillCustomerDeliverySchemePerWeekBDE(Transaction trans, StandardDeliveryLine sdl, long delPointID) throws
            ServerArchipelException {
        CustomerDeliverySchemePerWeek cdspw = pdCustomerDeliveryScheme.getCustomerDeliverySchemePerWeek(trans, sdl.getProductListPerCustomer().getCustomer().getID(),
                                                                                                        sdl.getDeliveryScheme().getID());
        //remove routestops of other delpointIDs + if routestop does not exists (temporary stop) => remove from array to prevent problems by calculating amounts on FormPlanPrint
        if (cdspw.getAllRoutes() != null && cdspw.getAllRoutes().size() > 0) {
            // The loop removes through the iterator, the only way to drop elements from the list
            // while walking it without a ConcurrentModificationException.
            RouteStop rs = null;
            for(Iterator itr = cdspw.getAllRoutes().iterator(); itr.hasNext(); ) {
                rs = (RouteStop)itr.next();
                // A stop with no delivery point is not removed here; it still goes through the
                // driving-day check below.
                if (rs.getDeliveryPoint() != null && rs.getDeliveryPoint().getID() != delPointID) {
                    itr.remove();
                } else {
                    // A stop is kept only if the line delegate confirms a standard delivery exists
                    // for this line on the stop route's driving day.
                    if (!pdStandardDeliveryHistory.existsStandardDeliveryForStandardDeliveryLine(trans, rs.getRoute().getDrivingDay().getID(), sdl.getID())) {
                        itr.remove();
                    }
                }
            }
        }
        return cdspw;
    }

    /**
     * Counts how many weekday slots of one year receive at least one visit for this line. A
     * 54-by-7 grid is filled from the scheme's delivery weeks, the line's daily amounts, its
     * season and its week stops, then the slots set to 1 are counted for weeks 1 to 53.
     */
    private int calculateVisitScheme(StandardDeliveryLine stdl, DistributionPoint dip, Date currentDate) throws ServerArchipelException {
        // Keys are week numbers 1 to 54, where 54 stands for week 1 of the following year; each
        // value is a list of seven counters, index 0 for day 1 up to index 6 for day 7.
        HashMap hm = new HashMap();

        // create data structure and fill it with zero values
        // the first key is the number weeknumber
        for (int j = 1; j <= 54; j++) {
            // the hashmap contains an arraylist with 7 values (each day of the week)
            ArrayList days = new ArrayList();
            for (int i = 1; i <= 7; i++) {
                days.add(Integer.valueOf(0));
            }
            hm.put(j, days);
        }

        // The grid is built before this check, but a distribution point without department or
        // customer returns 0 visits immediately.
        if (dip == null || dip.getDepartment() == null || dip.getDepartment().getCustomer() == null) {
            return 0;
        }

        // Only the year of the passed date is used, so any date in the year gives the same count.
        int year = ABSUtil.getYearNumber(currentDate);

        DeliveryScheme ds = stdl.getDeliveryScheme();
        if (ds == null) {
            return 0;
        }

        ArrayList deliveryweeks = null;

        // now fill the hashmap with valid delivery dates
        Season season = stdl.getSeason();
        // The scheme's frequency and offset week decide which week numbers of the year get
        // deliveries; for frequency 2 and a 52-week year that could be weeks 1, 3, ..., 51,
        // depending on the offset.
        deliveryweeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(AppServer.getInstance(), year, ds.getFrequency(), ds.getOffsetWeek());

        // add week 54 (first week of next year) when the next delivery falls into it
        if (((Integer)deliveryweeks.get(deliveryweeks.size() - 1)).intValue() + ds.getFrequency() ==
            ABSUtil.getWeeksInYear(year) + 1 &&
            ABSUtil.getMonthNumber(ABSUtil.getDateFromYearWeekDay(year + 1, 1, 1)) == 12) {
            // Week 54 is added when the next delivery after the last listed week falls exactly one
            // past the year's final week and week 1 of next year starts in December. For example,
            // in a 52-week year with frequency 2 and last week 51, 51 + 2 = 53 = 52 + 1, so week
            // 54 is added when that week begins in December.
            deliveryweeks.add(Integer.valueOf(54));
        }

        // set one to each day which has been ordered
        // however we have to be in a valid week and we cannot be on a weekstop
        if (deliveryweeks != null && stdl.getAllAmounts() != null) {

            // Each AmountPerDay marks one weekday; its amount size beyond the sign does not
            // matter.
            AmountPerDay apd = null;
            for (Iterator it2 = stdl.getAllAmounts().iterator(); it2.hasNext();) {
                apd = (AmountPerDay)it2.next();

                // Negative amounts are ignored, while an amount of 0 still marks the day as a
                // visit.
                if (apd.getAmount() < 0) {
                    continue; // no sign
                }

                // The day number is used both for the calendar and as a 1-based index into the
                // seven-slot list, so it must lie between 1 and 7.
                int day = apd.getDayNumber();

                for (Iterator it3 = deliveryweeks.iterator(); it3.hasNext();) {
                    int week = ((Integer)it3.next()).intValue();
                    // When the line has a season, weeks outside it produce no visit; without a
                    // season every delivery week counts.
                    if (season != null && !season.containsWeek(week)) {
                        continue; // skip weeks which not in season
                    }
                    // The calendar date for the day and week is built from the current instant
                    // with day, week and year overwritten; week 54 is mapped to week 1 of the
                    // following year so week stops are checked against the real date.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(day));
                    if (week == 54) {
                        cal.set(Calendar.WEEK_OF_YEAR, 1);
                        cal.set(Calendar.YEAR, year + 1);
                    } else {
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        cal.set(Calendar.YEAR, year);
                    }
                    Date date = new Date(cal.getTime().getTime());

                    // A week stop on that exact date removes the visit for this day and week.
                    boolean check = !(stdl.hasWeekStop(date));

                    // now update in the datastructure in the following way
                    // 1 - set visit
                    // 2 - overwrite visit to two visit scheme
                    //
                    if (check) {
                        if (((Integer)((ArrayList)hm.get(Integer.valueOf(week))).get(day - 1)).intValue() ==
                            3) {
                            ArrayList days = (ArrayList)hm.get(week);
                            days.remove(day - 1);
                            days.add(day - 1, Integer.valueOf(2)); // 2:Two visits scheme
                            hm.put(week, days);
                        }

                        // A slot moves from 0 to 1 only once, so two amounts on the same weekday
                        // or the same week listed twice still count as one visit.
                        if (((Integer)((ArrayList)hm.get(Integer.valueOf(week))).get(day - 1)).intValue() ==
                            0) {
                            ArrayList days = (ArrayList)hm.get(week);
                            days.remove(day - 1);
                            days.add(day - 1, Integer.valueOf(1)); // 1 Visit scheme
                            hm.put(week, days);
                        }
                    }
                }
            }
        }

        // Total of single-visit slots in the present year, returned as the line's number of
        // shifts.
        int counter = 0;
        int weeks = ABSUtil.getWeeksInYear(year);

        // now count all weeks and days in present year
        for (int i = 1; i <= 54; i++) {
            // Every weekday of every grid week is inspected, but only the stored counter value
            // decides whether it is counted.
            for (int j = 1; j <= 7; j++) {

                // Skip week 53 if it is not an actual week of this year
                if (i == 53 && weeks < 53) {
                    // Week 53 is skipped in years with fewer than 53 weeks, since no such week
                    // exists there.
                    continue;
                }

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(j));

                if (i == 54) {
                    cal.set(Calendar.WEEK_OF_YEAR, 1);
                    cal.set(Calendar.YEAR, year + 1);
                } else {
                    cal.set(Calendar.WEEK_OF_YEAR, i);
                    cal.set(Calendar.YEAR, year);
                }
                // only count single visits, week 54 belongs to the next year
                switch (((Integer)((ArrayList)hm.get(Integer.valueOf(i))).get(j - 1)).intValue()) {
                case 1:
                    // Week 54 belongs to next year, so its slots never add to this year's count.
                    if (i == 54) {
                        continue;
                    }
                    counter++;
                    break;
                default:
                    break;
                }
            }
        }

        // Example: delivery weeks 1, 3, ..., 51 in a 52-week year, one amount on day 2 and no
        // season or stops gives 26 slots of 1, so 26 is returned; adding an amount on day 5 makes
        // 52.
        return counter;
    }

    /**
     * Enriches a single line the way the BDE loaders do, but only on a BDE database and only when
     * the line's delivery, distribution point, department, customer and delivery point are all
     * set; otherwise the line is returned unchanged.
     */
    @Override
    public StandardDeliveryLine loadInfoBDE(Transaction trans, StandardDeliveryLine sdl) throws ServerArchipelException {
        if (ServerMgr.getInstance().getDatabaseCode().equals("BDE")) {
            if (sdl.getStandardDelivery() == null || sdl.getStandardDelivery().getDistributionPoint() == null || sdl.getStandardDelivery().getDistributionPoint().getDepartment() == null ||
                sdl.getStandardDelivery().getDistributionPoint().getDepartment().getCustomer() == null || sdl.getStandardDelivery().getDistributionPoint().getDeliveryPoint() == null) {
                return sdl;
            }
            Date currentDate = new Date(System.currentTimeMillis());

            int year = ABSUtil.getYearNumber(currentDate);
            // First of January of this year serves as the reference date for the visit count, as
            // in the other BDE loaders.
            Date firstJanuary = ABSUtil.getDateFromYearMonthDay(year, Calendar.JANUARY, 1);

            ProductListPerCustomer plpc = null;

            //load productlistpercustomer and delivery scheme
            if (sdl.getProductListPerCustomerID() > 0 && ABSUtil.compareSQLDates(sdl.getDateInactive(), currentDate) >= 0) {
                // The product list must be set before the scheme is filled, because the scheme
                // lookup reads the customer from it.
                plpc = fillProductListPerCustomerBDE(trans, sdl, currentDate);
                sdl.setProductListPerCustomer(plpc);

                if (sdl.getDeliveryScheme() != null) {
                    sdl.setDeliveryScheme(fillCustomerDeliverySchemePerWeekBDE(trans, sdl,
                            sdl.getStandardDelivery().getDistributionPoint().getDeliveryPoint().getID()));
                }

                //calculate next delivery date
                sdl.setNextDeliveryDate(new DeliverySchemeProcedures().getNextDeliveryDate(trans, currentDate, sdl.getDeliveryScheme(), sdl, true, plpc.getCustomer().getID(),
                                                                                           true));

                //set visitscheme
                sdl.setNoShifts(calculateVisitScheme(sdl, sdl.getStandardDelivery().getDistributionPoint(), firstJanuary));
                // Total shifts equal the visit count for this single line.
                sdl.setTotalNoShifts(sdl.getNoShifts());
            }
        }

        return sdl;
    }

    /**
     * Returns deliveries matching the SelectionCriteria; the base class turns the criteria into a
     * WHERE fragment and binds its values. For each row the plant department, transport article,
     * distribution point and its department are then loaded by separate delegate calls.
     */
    @Override
    public ArrayList getCollection(Transaction trans,
                                   SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    "SELECT STANDARDDELIVERY.STANDARDDELIVERY_ID, STANDARDDELIVERY.SEQUENCENUMBER, STANDARDDELIVERY.PLANTDEPARTMENT_ID, STANDARDDELIVERY.TRANSPORTARTICLE_ID, " +
                    "STANDARDDELIVERY.DISTRIBUTIONPOINT_ID, STANDARDDELIVERY.DELIVERSTERILE, STANDARDDELIVERY.CLEANRETURN, STANDARDDELIVERY.GENERATEZEROLINES, STANDARDDELIVERY.NUMBEROFTRANSPORTARTICLES, " +
                    "STANDARDDELIVERY.LASTPACKINGDATE, STANDARDDELIVERY.CORRECTSHORTAGES, STANDARDDELIVERY.CORRECTOVERDELIVERIES, STANDARDDELIVERY.TRUCKLOADPOSITION, STANDARDDELIVERY.SYSTEMUSER_ID, " +
                    "STANDARDDELIVERY.TIMESTAMP, WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE " +
                    "FROM STANDARDDELIVERY left outer join  PLANTDEPARTMENT on STANDARDDELIVERY.PLANTDEPARTMENT_ID = PLANTDEPARTMENT.PLANTDEPARTMENT_ID " +
                    "\t  left outer join  WEIGHINGCATEGORY on STANDARDDELIVERY.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID " +
                    ", DISTRIBUTIONPOINT, TRANSPORTARTICLE " +
                    "WHERE STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                    "AND  STANDARDDELIVERY.TRANSPORTARTICLE_ID = TRANSPORTARTICLE.TRANSPORTARTICLE_ID";

            // A null fragment means no extra filter, and then no values are bound either.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement += " AND " + sqlWhere;
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // getFetchSize only sizes the list's initial capacity; every row is still added.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                StandardDelivery sd = new StandardDelivery(rs.getLong(1));
                sd.setSequenceNumber(rs.getByte(2));
                long id = rs.getLong(3);
                if (rs.wasNull()) {
                    sd.setPlantDepartment(null);
                } else {
                    sd.setPlantDepartment(new PlantDepartment(id));
                }

                sd.setTransportArticle(new TransportArticle(rs.getLong(4)));
                sd.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
                sd.setDeliverSterile(rs.getString(6).equals("Y"));
                sd.setCleanReturn(rs.getString(7).equals("Y"));
                sd.setGeneratingZeroLines(rs.getString(8).equals("Y"));
                sd.setNumberOfTransportArticles(rs.getByte(9));
                sd.setLastPackingDate(rs.getDate(10));
                sd.setCorrectShortages(rs.getString(11).equals("Y"));
                sd.setCorrectOverDeliveries(rs.getString(12).equals("Y"));
                sd.setTruckLoadPosition(rs.getString(13));
                sd.setSystemUserID(rs.getLong(14));
                sd.setTimestamp(rs.getTimestamp(15));
                // The weighing category comes from an outer join, so wasNull decides whether one
                // is set; its code is read from the same row.
                long id1 = rs.getLong(16);
                if (rs.wasNull()) {
                    sd.setWeighingCategory(null);
                } else {
                    sd.setWeighingCategory(new WeighingCategory(id1));
                    sd.getWeighingCategory().setCode(rs.getString(17));
                }

                // now load all sub objects
                if (sd.getPlantDepartment() != null) {
                   // Loading happens inside the row loop, so each row costs further queries for
                   // its plant department, transport article, distribution point and department.
                   pdPlantDepartment.loadInfo(trans,
                                                  sd.getPlantDepartment());
                }
                pdTransportArticle.loadInfo(trans, sd.getTransportArticle());
                pdDistributionPoint.loadInfo(trans, sd.getDistributionPoint());
                pdDepartment.loadInfo(trans,
                                      sd.getDistributionPoint().getDepartment());

                resultArrayList.add(sd);
            }

        }
        catch (SQLException e) {
            // On an SQL error the handler runs and the method returns whatever list was built so
            // far, or null if the query never ran.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * Convenience entry that takes its own transaction from the TransactionManager for the current
     * session and releases it in finally, even on error.
     */
    @Override
    public List<StandardDelivery> getCollection(final long customerID,
                                                final boolean onlyActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans =
                    TransactionManager.getInstance().getTransaction(getSession());
            return getCollection(trans, customerID, onlyActive);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Defaults: no active-department filter, no web user restriction (-1) and fromWeb 0.
     */
    public List<StandardDelivery> getCollection(Transaction trans,
                                                long customerID,
                                                boolean onlyActive) throws ServerArchipelException {
        return getCollection(trans, customerID, onlyActive, false, -1);
    }

    /**
     * Passes fromWeb -1, which selects none of the extra EXISTS filters.
     */
    @Override
    public List<StandardDelivery> getCollection(Transaction trans,
                                                long customerID,
                                                boolean onlyActive,
                                                boolean activeDeps,
                                                long webUserID) throws ServerArchipelException {
        return getCollection(trans, customerID, onlyActive, activeDeps, webUserID, -1);
    }

    /**
     * @param trans the Transaction
     * @param customerID the customer ID
     * @param onlyActive
     * @param activeDeps
     * @param webUserID
     * @param fromWeb 0 - default, 1 - if standarddelivery have products with stocktypes buffer stock, 2 - if standarddelivery have products with stocktypes inventory management, 3 - only sequence 1 with recalculation of planned data allowed
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<StandardDelivery> getCollection(Transaction trans,
                                                long customerID,
                                                boolean onlyActive,
                                                boolean activeDeps,
                                                long webUserID,
                                                int fromWeb) throws ServerArchipelException {
        // Loads every delivery of one customer with plant department, transport article, weighing
        // category, distribution point, department and cost centers from one joined query, sorted
        // by department number and distribution point number. Filters are appended for active
        // state, web user rights and the fromWeb variants.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<StandardDelivery> resultArrayList = null;
        String sqlStatement = null;

        try {
            // The transport article description comes from a sub-select built by
            // getCFsDescriptionSubSelect, and the language id is bound as parameter 1, before the
            // customer id; the distribution point's cost center is an inner join, so deliveries
            // whose distribution point has none are not returned.
            sqlStatement = "SELECT STANDARDDELIVERY.STANDARDDELIVERY_ID, STANDARDDELIVERY.SEQUENCENUMBER, " +
                           "STANDARDDELIVERY.DELIVERSTERILE, STANDARDDELIVERY.CLEANRETURN, STANDARDDELIVERY.GENERATEZEROLINES, " +
                           "STANDARDDELIVERY.NUMBEROFTRANSPORTARTICLES, STANDARDDELIVERY.LASTPACKINGDATE, " +
                           "STANDARDDELIVERY.CORRECTSHORTAGES, STANDARDDELIVERY.CORRECTOVERDELIVERIES, " +
                           "STANDARDDELIVERY.TRUCKLOADPOSITION, STANDARDDELIVERY.SYSTEMUSER_ID, " +
                           "STANDARDDELIVERY.TIMESTAMP, " +
                           "STANDARDDELIVERY.PLANTDEPARTMENT_ID, PLANTDEPARTMENT.CODE, PLANTDEPARTMENT.DESCRIPTION, " +
                           "STANDARDDELIVERY.TRANSPORTARTICLE_ID, TRANSPORTARTICLE.CODE, " +
                           getCFsDescriptionSubSelect("STANDARDDELIVERY.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE") + ", " +
                           "STANDARDDELIVERY.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DESCRIPTION," +
                           "DISTRIBUTIONPOINT.DEPARTMENT_ID , WEIGHINGCATEGORY.WEIGHINGCATEGORY_id, WEIGHINGCATEGORY.CODE, " +
                           "DISTRIBUTIONPOINT.ACTIVE, " +
                           "DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, DEPARTMENT.COSTCENTER_ID, " +
                           "DEPARTMENT.CONTACTPERSON_ID, DEPARTMENT.OCCUPANCY," +
                           "DEPARTMENT.STANDARDPACKAMOUNT, DEPARTMENT.ACTIVE, DEPARTMENT.DELNOTETOEMAIL, " +
                           "DEPARTMENT.LEGACYDEPARTMENTCODE, DEPARTMENT.BULKDELIVERIESDEPT, " +
                           "DEPARTMENT.EXCLUDEFROMBULKDELIVERY, DEPARTMENT.PLANTDEPARTMENT_ID, " +
                           "DEPARTMENT.SORTADDRESS, DEPARTMENT.EXPORTDATE, STANDARDDELIVERY.ALLOWRECALCPLANNEDDATA, " +
                           "STANDARDDELIVERY.COMBINEDTRANSPORTATIONNR, " +
                           "DISTRIBUTIONPOINT.COSTCENTER_ID," +
                           "COSTCENTER.CODE, \n" +
                           "COSTCENTER.DESCRIPTION, \n" +
                           "COSTCENTER.BUDGETRELEVANT, \n" +
                           "COSTCENTERGROUP.COSTCENTERGROUP_ID, \n" +
                           "COSTCENTERGROUP.CODE, \n" +
                           "COSTCENTERGROUP.DESCRIPTION " +
                           "FROM STANDARDDELIVERY left outer join PLANTDEPARTMENT on STANDARDDELIVERY.PLANTDEPARTMENT_ID = PLANTDEPARTMENT.PLANTDEPARTMENT_ID " +
                           "    left outer join  WEIGHINGCATEGORY on STANDARDDELIVERY.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID " +
                           ", DISTRIBUTIONPOINT, DEPARTMENT, TRANSPORTARTICLE " +
                           "      , COSTCENTER \n" +
                           "    left outer join COSTCENTERGROUP ON COSTCENTERGROUP.COSTCENTERGROUP_ID = COSTCENTER.COSTCENTERGROUP_ID " + 
                           "WHERE STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                           "AND STANDARDDELIVERY.TRANSPORTARTICLE_ID = TRANSPORTARTICLE.TRANSPORTARTICLE_ID " +
                           "AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                           "AND DISTRIBUTIONPOINT.COSTCENTER_ID = COSTCENTER.COSTCENTER_ID " +
                           "AND DEPARTMENT.CUSTOMER_ID = ? ";

            // onlyActive keeps only active distribution points in active departments; activeDeps
            // below adds the department condition on its own.
            if (onlyActive) {
                sqlStatement += ("AND DISTRIBUTIONPOINT.ACTIVE = 'Y' AND DEPARTMENT.ACTIVE = 'Y' ");
            }
            if (activeDeps) {
                sqlStatement += (" AND DEPARTMENT.ACTIVE = 'Y' ");
            }

            // Load standarddelivery by webuser
            if (webUserID > 0) {
                // A web user sees only departments linked to it through WEBUSERDEPARTMENT and
                // WEBUSERCUSTOMER for this customer; the web user id becomes parameter 3.
                sqlStatement = sqlStatement +
                               " and exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST " +
                               "where WDEP.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
                               "WCUST.WEBUSER_ID = ? and " +
                               "WCUST.CUSTOMER_ID = DEPARTMENT.CUSTOMER_ID and " +
                               "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
            }
            // Load only standarddeliveries which have buffer stock products
            if (fromWeb == 1) {
                // fromWeb 1 keeps deliveries having a line that is active today by the database's
                // SYSDATE, has daily amounts and refers to an active product.
                sqlStatement = sqlStatement +
                               "\n   AND EXISTS (SELECT 1 FROM STANDARDDELIVERYLINE SDL, STANDARDDELIVERYAMOUNT SDA, PRODUCTLISTPERDISTRIBPOINT PLPD, PRODUCT P \n" +
                               "\t\t\t       WHERE SDL.STANDARDDELIVERY_ID = STANDARDDELIVERY.STANDARDDELIVERY_ID\n" +
                               "\t\t\t       AND SDL.DATEACTIVE <= SYSDATE AND SDL.DATEINACTIVE >= SYSDATE\n" +
                               "\t\t\t       AND SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID\n" +
                               "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                               "   AND PLPD.PRODUCT_ID = P.PRODUCT_ID\n" +
                               "   AND P.ACTIVE = 'Y' )\n";
            }
            // Load only standarddeliveries which have inventory management products
            else if (fromWeb == 2) {
                // fromWeb 2 instead requires a norm stock amount for the line's product list entry
                // and an ordering method of 1 on that entry.
                sqlStatement = sqlStatement +
                               "\n   AND EXISTS (SELECT 1 FROM STANDARDDELIVERYLINE SDL, NORMSTOCKAMOUNT NA, PRODUCTLISTPERDISTRIBPOINT PLPD, PRODUCT P \n" +
                               "     WHERE SDL.STANDARDDELIVERY_ID = STANDARDDELIVERY.STANDARDDELIVERY_ID\n" +
                               "     AND SDL.DATEACTIVE <= SYSDATE AND SDL.DATEINACTIVE >= SYSDATE\n" +
                               "     AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = NA.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                               "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                               "   AND PLPD.PRODUCT_ID = P.PRODUCT_ID\n" +
                               "   AND P.ACTIVE = 'Y'\n" +
                               "   AND PLPD.ORDERINGMETHOD = " + 1 + " ) \n";
            }
            else if (fromWeb == 3) {
                // fromWeb 3 keeps only sequence 1 deliveries whose allowrecalcplanneddata equals
                // 1.
                sqlStatement = sqlStatement +
                               "\n   AND STANDARDDELIVERY.SEQUENCENUMBER = 1\n" +
                               "   AND STANDARDDELIVERY.ALLOWRECALCPLANNEDDATA = 1";                              
            }

            // Sorting by department number makes each department's rows adjacent, which the
            // delivery-day reuse in the loop depends on.
            sqlStatement =
                    sqlStatement + " ORDER BY DEPARTMENT.DEPARTMENTNUMBER, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, customerID);
            // Parameters added by the fromWeb filters are literals, so only the web user id may
            // need a third bind.
            if (webUserID > 0) {
                stmt.setLong(3, webUserID);
            }
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            long depNr = -1;
            ArrayList depDeliveryDays = null;
            while (rs.next()) {
                StandardDelivery sd = new StandardDelivery(rs.getLong(1));
                sd.setSequenceNumber(rs.getByte(2));
                sd.setDeliverSterile(rs.getString(3).equals("Y"));
                sd.setCleanReturn(rs.getString(4).equals("Y"));
                sd.setGeneratingZeroLines(rs.getString(5).equals("Y"));
                sd.setNumberOfTransportArticles(rs.getByte(6));
                sd.setLastPackingDate(rs.getDate(7));
                sd.setCorrectShortages(rs.getString(8).equals("Y"));
                sd.setCorrectOverDeliveries(rs.getString(9).equals("Y"));
                sd.setTruckLoadPosition(rs.getString(10));
                sd.setSystemUserID(rs.getLong(11));
                sd.setTimestamp(rs.getTimestamp(12));

                // The plant department comes from an outer join; it is set only when present,
                // along with its code and description.
                long id = rs.getLong(13);
                if (rs.wasNull()) {
                    sd.setPlantDepartment(null);
                } else {
                    sd.setPlantDepartment(new PlantDepartment(id));
                    sd.getPlantDepartment().setCode(rs.getString(14));
                    sd.getPlantDepartment().setDescription(rs.getString(15));
                }

                sd.setTransportArticle(new TransportArticle(rs.getLong(16)));
                sd.getTransportArticle().setCode(rs.getString(17));
                // The sub-select's description is attached for the session's current language, the
                // same language bound as parameter 1.
                sd.getTransportArticle().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(18)));

                sd.setDistributionPoint(new DistributionPoint(rs.getLong(19)));
                sd.getDistributionPoint().setDistributionPointNumber(rs.getLong(20));
                sd.getDistributionPoint().setDescription(rs.getString(21));
                sd.getDistributionPoint().setDepartment(new Department(rs.getLong(22)));
                // Column 25, the distribution point's active flag, is read before columns 23 and
                // 24 because the select lists it after the weighing category.
                sd.getDistributionPoint().setActive(rs.getString(25).equalsIgnoreCase("Y"));

                id = rs.getLong(23);
                if (rs.wasNull()) {
                    sd.setWeighingCategory(null);
                } else {
                    sd.setWeighingCategory(new WeighingCategory(id));
                    sd.getWeighingCategory().setCode(rs.getString(24));
                }

                // Department columns begin at 26 and are read sequentially from here on; the order
                // must match the select list.
                int idx = 26;
                sd.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                sd.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                // The department cost center is created from its id alone; the distribution
                // point's own cost center further down carries code and description.
                sd.getDistributionPoint().getDepartment().setCostCenter(new CostCenter( rs.getLong(idx++) ) );
                long cpID = rs.getLong(idx++);
                // The contact person is optional and stays null when its column is NULL.
                sd.getDistributionPoint().getDepartment().setContactPerson(rs.wasNull() ? null : new ContactPerson(cpID) );
                sd.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(idx++));
                sd.getDistributionPoint().getDepartment().setStandardPackAmount(rs.getString(idx++).equals("Y"));
                // The previous standard pack amount is set equal to the loaded value, so both hold
                // the database state right after loading.
                sd.getDistributionPoint().getDepartment().setPreviousStandardPackAmount(sd.getDistributionPoint().getDepartment().isStandardPackAmount());

                sd.getDistributionPoint().getDepartment().setActive(rs.getString(idx++).equals("Y"));
                // The customer is set from the method argument, not read from the row; the WHERE
                // clause guarantees both are the same.
                sd.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));

                sd.getDistributionPoint().getDepartment().setDelNoteToEmail(rs.getString(idx++).equals("Y"));
                sd.getDistributionPoint().getDepartment().setLegacyDepartmentCode(rs.getString(idx++));
                sd.getDistributionPoint().getDepartment().setBulkDeliveries(rs.getString(idx++).equals("Y"));
                sd.getDistributionPoint().getDepartment().setExcludeFromBulkDelivery(rs.getString(idx++).equals("Y"));
                long idPD = rs.getLong(idx++);
                if (rs.wasNull()) {
                  sd.getDistributionPoint().getDepartment().setPlantDepartment(null);
                }
                else {
                  sd.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(idPD));
                }
                sd.getDistributionPoint().getDepartment().setSortAddress(rs.getString(idx++));
                sd.getDistributionPoint().getDepartment().setExportDate(rs.getDate(idx++));

                // Relies on the ORDER BY: rows of one department are adjacent, so its delivery
                // days are fetched once and given to every row of that department.
                if (depNr != sd.getDistributionPoint().getDepartment().getNumber()) {
                    // depNr starts at -1, so the first row always loads delivery days; later rows
                    // of the same department number share that list instance.
                    depNr = sd.getDistributionPoint().getDepartment().getNumber();
                    depDeliveryDays = pdDepartment.loadDeliveryDays(trans, sd.getDistributionPoint().getDepartment().getID());
                }
                sd.getDistributionPoint().getDepartment().setAllDeliveryDays(depDeliveryDays);

                sd.setAllowRecalcPlannedData(rs.getInt(idx++));
                // NULL is mapped to -999, matching how create and store handle the value.
                int nr = rs.getInt(idx++);
                if (rs.wasNull()) {
                    sd.setCombinedTransportationNr(-999);
                } else {
                    sd.setCombinedTransportationNr(nr);
                }

                //costcenter
                sd.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                sd.getDistributionPoint().getCostCenter().setCode(rs.getString(idx++));
                sd.getDistributionPoint().getCostCenter().setDescription(rs.getString(idx++));
                sd.getDistributionPoint().getCostCenter().setBudgetRelevant(rs.getString(idx++).equals("Y"));
                // When the cost center has no group, its code and description columns are skipped
                // by advancing the index twice.
                long costCenterGroupId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    sd.getDistributionPoint().getCostCenter().setCostCenterGroup(null);
                    idx++;
                    idx++;
                } else {
                    sd.getDistributionPoint().getCostCenter().setCostCenterGroup(new CostCenterGroup(costCenterGroupId));
                    sd.getDistributionPoint().getCostCenter().getCostCenterGroup().setCode(rs.getString(idx++));
                    sd.getDistributionPoint().getCostCenter().getCostCenterGroup().setDescription(rs.getString(idx++));
                }

                resultArrayList.add(sd);
            }
        }
        catch (Exception e) {
            // Every exception, not just SQLException, goes to the handler; the partly filled list,
            // or null, is returned when the handler does not throw.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * Shortest overload; it adds excludeTM3 false and continues down the chain of overloads.
     */
    @Override
    public ArrayList getAllDeliveryStandardsFor(Transaction trans,
                                                long distributionpoint_id,
                                                int sequence, Date date,
                                                long businessunit_id) throws ServerArchipelException {
        return getAllDeliveryStandardsFor(trans, distributionpoint_id, sequence, date, businessunit_id, false);
    }

    @Override
    public ArrayList getAllDeliveryStandardsFor(Transaction trans,
                                                long distributionpoint_id,
                                                int sequence, Date date,
                                                long businessunit_id,
                                                boolean excludeTM3) throws ServerArchipelException {
        // Continues with plpcToBeSkipped 0 and no reason code; with a null reason code the
        // merchandise-type filter is never appended, so the exclude flag has no effect on the
        // query.
        return getAllDeliveryStandardsFor(trans, distributionpoint_id, sequence, date, businessunit_id, false, 0, null);
    }

    @Override
    public ArrayList getAllDeliveryStandardsFor(Transaction trans,
                                                long distributionpoint_id,
                                                int sequence, Date date,
                                                long businessunit_id,
                                                boolean excludeTM3,
                                                int plpcToBeSkipped,
                                                ReasonCode reasonCode) throws ServerArchipelException {
        // Adds addRQA false, so the rental quantity column is neither selected nor bound.
        return getAllDeliveryStandardsFor(trans, distributionpoint_id, sequence, date, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, false);
    }

    /**
     * Returns deliveries of one distribution point, each filled with its lines, whose product is a
     * product the customer has activities for in the given business unit and for which a matching
     * customer product list is valid on the date. Lines with an unprocessed delivery variation of
     * origin 3 without packing note on that date are left out.
     */
    @Override
    public ArrayList getAllDeliveryStandardsFor(Transaction trans,
                                                long distributionpoint_id,
                                                int sequence, Date date,
                                                long businessunit_id,
                                                boolean excludeTM3,
                                                int plpcToBeSkipped,
                                                ReasonCode reasonCode,
                                                boolean addRQA) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;

        //check if average quantity calc is needed
        long id = 0;
        boolean calculateAvgQty = false;

        try {
            // Whether to compute the average delivered quantity comes from the SHOWAVGDELQTY
            // setting; if reading it fails, the error is only logged and the average is skipped.
            calculateAvgQty = AppServer.getBooleanSettingValue(
                    "SHOWAVGDELQTY");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        try {
            // The first columns are the delivery id, the line id and the product size's sequence
            // number for the line's product and size; optional columns follow in the same order
            // they are bound and read.
            sqlStatement = "SELECT A.STANDARDDELIVERY_ID," +
                           "B.STANDARDDELIVERYLINE_ID, " +
                           "(select ps.sequencenumber " +
                           "          from productsize ps " +
                           "         where ps.product_id = plpdp.product_id " +
                           "           and ps.sizedefinition_id = plpdp.sizedefinition_id) sequencenumber ";

            if (calculateAvgQty) {
                // Both sub-selects cover the 24 weeks up to the date: the sum of delivered amounts
                // for this product, size and finishing method, and the number of distinct delivery
                // dates at the distribution point. They take the date four times.
                sqlStatement +=
                        ",(select /*+ index(a XSPEEDDELIVERYHISTORY) */ sum(a.amountdelivered) " +
                        "          from deliveryhistory a " +
                        "         where a.distributionpoint_link_id = PLPDP.DISTRIBUTIONPOINT_ID " +
                        "           and a.deliverydate >= ? - 24 * 7 " +
                        "           and a.deliverydate <= ? " +
                        "           and a.product_link_id = PLPDP.Product_Id " +
                        "           and a.sizedefinition_link_id = PLPDP.Sizedefinition_Id " +
                        "           and a.finishingmethod_id = PLPDP.Finishingmethod_Id) delQty, " +
                        "       (select count(distinct b.deliverydate) " +
                        "          from deliveryhistory b " +
                        "         where b.distributionpoint_link_id = plpdp.DISTRIBUTIONPOINT_ID " +
                        "           and b.deliverydate >= ? - 24 * 7 " +
                        "           and b.deliverydate <= ?) noDeliveries ";
            }

            if (addRQA) {
                // The rental quantity adjustment sum for this product list entry up to the date;
                // coalesce turns no adjustments into 0.
                sqlStatement += (", (SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n" +
                                 "                          WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID    \n" +
                                 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t AND PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = R.PRODUCTLISTPERDISTRIBPOINT_ID \n" +
                                 "                                AND PLPD.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID\n" +
                                 "                                AND PLPD.PRODUCT_ID = PLPDP.PRODUCT_ID AND PLPD.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID AND PLPD.FINISHINGMETHOD_ID = PLPDP.FINISHINGMETHOD_ID  \n" +
                                 "                                AND R.ADJUSTMENTDATE <= ?) CircInventory ");
            }

            // The plant-specific packing sequence is always selected, using the plant of the
            // session's current business unit; it is NULL when the plant has no setting.
            sqlStatement +=
                    " ,(SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS WHERE PPS.PRODUCT_ID = PLPDP.PRODUCT_ID AND PPS.PLANT_ID = ?) PACKINGPRODUCTSEQUENCE ";

            sqlStatement +=
                    " FROM STANDARDDELIVERY A," +
                    "STANDARDDELIVERYLINE B, DISTRIBUTIONPOINT E, " +
                    "PRODUCTLISTPERDISTRIBPOINT PLPDP, DEPARTMENT D, PRODUCTLISTPERCUSTOMER     PLPC ";
            sqlStatement +=
                    " WHERE A.DISTRIBUTIONPOINT_ID = ? " + "and A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID " +
                    "AND E.DEPARTMENT_ID = D.DEPARTMENT_ID ";
            // The line join, the variation exclusion and the customer-activity check are kept in a
            // separate string so that the sequence filter lands before them and the merchandise
            // filter after them.
            String aditWhere =
                " and A.STANDARDDELIVERY_ID = B.STANDARDDELIVERY_ID " +
                " and B.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
                "and NOT EXISTS (SELECT DELIVERYVARIATIONS_ID FROM DELIVERYVARIATIONS F WHERE F.DISTRIBUTIONPOINT_ID = A.DISTRIBUTIONPOINT_ID " +
                "and F.PRODUCT_ID = PLPDP.PRODUCT_ID and F.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID " +
                "and F.FINISHINGMETHOD_ID = PLPDP.FINISHINGMETHOD_ID and nvl(F.PACKINGNOTE_ID, 0) = 0 and F.ORIGIN = " +
                3 + " AND F.PROCESSED = 'N' and F.DELIVERYDATE = ? ) "
                +
                "and exists(select 1           from product            p,                productgroup       pg,                customeractivities ca          where p.product_id = plpdp.product_id            and p.productgroup_id = pg.productgroup_id            and ca.customer_id = d.customer_id            and e.department_id = d.department_id            and ca.processbusinessunit_id = ?            and p.productgroup_id = pg.productgroup_id            and ca.activity_id = pg.activity_id) ";

            // The sequence filter sits before aditWhere, so when used its value is bound before
            // the delivery date of the variation check.
            if (sequence != 0) {
                sqlStatement += " AND A.SEQUENCENUMBER = ? ";
            }

            // With a reason code the product's merchandise type must differ from, or equal, the
            // bound value depending on excludeTM3.
            if (reasonCode != null) {
                if (excludeTM3) {
                    aditWhere += " AND (SELECT P.TYPEOFMERCHANDISE FROM PRODUCT P WHERE P.PRODUCT_ID = PLPDP.PRODUCT_ID) <> ? ";
                } else {
                    aditWhere += " AND (SELECT P.TYPEOFMERCHANDISE FROM PRODUCT P WHERE P.PRODUCT_ID = PLPDP.PRODUCT_ID) = ? ";
                }
            }
            sqlStatement += aditWhere;

            // The customer product list matches either the exact size or the size bound first, the
            // latter only when no list entry for the exact size is valid on the date. Both the
            // entry and the fallback must be valid on the date and share the finishing method.
            sqlStatement +=
                    "   and PLPC.Customer_Id = D.CUSTOMER_ID " + "   and PLPC.Product_Id = PLPDP.Product_Id " +
                    "   and (PLPC.Sizedefinition_Id = PLPDP.Sizedefinition_Id \n" + "         OR \n" +
                    "        (PLPC.Sizedefinition_Id = ? AND NOT EXISTS (SELECT 1 FROM productlistpercustomer plpc2 WHERE plpc2.customer_id = d.customer_id \n" +
                    "                                                    AND plpc2.product_id = PLPDP.product_id AND plpc2.sizedefinition_id = plpdp.sizedefinition_id \n" +
                    "                                                    AND plpc2.finishingmethod_id = PLPDP.Finishingmethod_Id \n" +
                    "                                                    AND PLPC2.Dateactive <= ? AND PLPC2.Dateinactive >= ? \n" +
                    (plpcToBeSkipped != -1 ?
                     "                                                    AND PLPC.Bm4allowsales " +
                     (plpcToBeSkipped == 0 ? " <> " : " = ") + " ? \n" : "") +
                    "                                                    ) \n" + "        ) \n" +
                    "      ) \n" + "   and PLPC.FINISHINGMETHOD_ID = PLPDP.Finishingmethod_Id " +
                    "   AND PLPC.Dateactive <= ? " + "   and PLPC.Dateinactive >= ?";
            // plpcToBeSkipped -1 adds no condition; 0 requires Bm4allowsales to differ from the
            // bound value and any other value requires equality, both here and inside the fallback
            // sub-query.
            if (plpcToBeSkipped != -1) {
                if (plpcToBeSkipped == 0) {

                    sqlStatement += "   and PLPC.Bm4allowsales <> ?";
                } else {
                    sqlStatement += "   and PLPC.Bm4allowsales = ?";
                }
            }

            stmt = con.prepareStatement(sqlStatement);
            // Binding follows the text order: average-quantity dates, rental date, plant id,
            // distribution point, optional sequence, variation date, business unit, optional
            // merchandise value, fallback size id, two validity dates, optional sales value, two
            // validity dates, optional sales value.
            int idx = 1;
            if (calculateAvgQty) {
                stmt.setDate(idx++, date);
                stmt.setDate(idx++, date);
                stmt.setDate(idx++, date);
                stmt.setDate(idx++, date);
            }
            if (addRQA) {
                stmt.setDate(idx++, date);
            }

            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(idx++, distributionpoint_id);
            // Both branches bind the variation date; only the sequence in front of it is optional.
            if (sequence != 0) {
                stmt.setInt(idx++, sequence);
                stmt.setDate(idx++, date);
            } else {
                stmt.setDate(idx++, date);
            }
            stmt.setLong(idx++, businessunit_id);
            // The merchandise type is compared with the fixed value 3.
            if (reasonCode != null) {
                stmt.setInt(idx++, 3);
            }
            // The fallback size id comes from the size definition delegate.
            stmt.setLong(idx++, pdSizeDefinition.getSizeStarID(trans));
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            if (plpcToBeSkipped != -1) {
                stmt.setInt(idx++, 1);
            }
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            if (plpcToBeSkipped != -1) {
                stmt.setInt(idx++, 1);
            }

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList();
            // An empty StandardDelivery placeholder is replaced as soon as the first row arrives,
            // since no stored id equals the starting id 0.
            StandardDelivery sd = new StandardDelivery();
            while (rs.next()) {
                idx = 1;
                // A new delivery object starts whenever the id differs from the previous row's.
                // The query has no ORDER BY, so rows of one delivery that are not adjacent produce
                // a second object with the same id in the list.
                if (rs.getLong(idx) != id) {
                    id = rs.getLong(idx++);
                    StandardDelivery sd1 = new StandardDelivery(id);

                    sd = sd1;
                    resultArrayList.add(sd);
                } else {
                    idx++;
                }

                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx++));
                // Each line is loaded in full by its own delegate call, then its size definition
                // is loaded too, so the cost grows with the number of lines.
                pdStandardDeliveryHistory.load(trans, sdl);
                pdSizeDefinition.loadInfo(trans, sdl.getProductListPerDistrPoint().getSizeDefinition());

                // The product size sequence number selected as column 3 is stored in the line's
                // date-active week.
                sdl.setDateActiveWeek(rs.getInt(idx++));

                // calculate totalCirculation
                if (calculateAvgQty) {
                    // The average is an integer division of delivered quantity by delivery days,
                    // e.g. 125 pieces over 8 deliveries gives 15; with no deliveries the value is
                    // left untouched.
                    int delQty = rs.getInt(idx++);
                    int nrDeliv = rs.getInt(idx++);
                    if (nrDeliv > 0) {
                        sdl.setNoShifts(delQty / nrDeliv);
                    }
                }

                if (addRQA) {
                    sdl.setRqaDTO(rs.getInt(idx++));
                }

                sd.addStandardDeliveryLine(sdl);

                // The packing sequence overrides the product's only when the plant has a setting;
                // a NULL leaves it as loaded.
                int plantSpecificProductSequence = rs.getInt(idx++);
                boolean existsPlantSpecificProductSequence = !rs.wasNull();
                if (existsPlantSpecificProductSequence) {
                    sdl.getProductListPerDistrPoint().getProduct().setPackingSequence(plantSpecificProductSequence);        
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * Lists the sequence numbers of all deliveries of one distribution point as Byte values in
     * database order; on an SQL error the handler runs and null may be returned.
     */
    @Override
    public ArrayList getAllSequences(Transaction trans,
                                     long distributionpoint_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList sequences = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    "SELECT SEQUENCENUMBER FROM STANDARDDELIVERY " + "WHERE DISTRIBUTIONPOINT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionpoint_id);

            rs = stmt.executeQuery();
            sequences = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                byte seq = rs.getByte(1);
                sequences.add(Byte.valueOf(seq));
            }
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return sequences;
    }

    /**
     * Selects the deliveries to pack for one customer and date: active distribution points in
     * active departments, matching the clean-return flag, in the plant department code range and
     * in departments with no DELIVERYDAY entry for the date's weekday. Optional ranges and a
     * delivery point narrow it further; the sort puts rows of the same delivery point and
     * transport number together.
     */
    @Override
    public ArrayList getStandardDeliveries(Transaction trans,
                                           long customerID,
                                           Date deliveryDate,
                                           boolean cleanReturn,
                                           String minPackingDepartmentCode, String maxPackingDepartmentCode, long minDepartmentNo, long maxDepartmentNo, long minDipNo, long maxDipNo, boolean truckLoadSort, long deliveryPointID, boolean considerAllocationMethod, int allowNonBulkDepDelVar) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        boolean isAllocationMethod = false;
        // The allocation method value is read from the customer's allocationmethod column and
        // counts when above 0; a failure goes to the handler and leaves the method off.
        if (considerAllocationMethod) {
            try {
                isAllocationMethod = ((BigDecimal) HelperService.getObjectByCode(trans, "customer", "allocationmethod", 1,
                        new String[]{"customer_id"}, new Object[]{customerID})).intValue() > 0;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        try {
            sqlStatement =
                    "select DIP.DEPARTMENT_ID, SDL.DISTRIBUTIONPOINT_ID, SDL.STANDARDDELIVERY_ID, SDL.SEQUENCENUMBER, SDL.PLANTDEPARTMENT_ID, SDL.TRANSPORTARTICLE_ID, SDL.DELIVERSTERILE, SDL.GENERATEZEROLINES, SDL.NUMBEROFTRANSPORTARTICLES, SDL.LASTPACKINGDATE, SDL.CORRECTSHORTAGES, SDL.CORRECTOVERDELIVERIES, SDL.TRUCKLOADPOSITION, SDL.WEIGHINGCATEGORY_ID, SDL.COMBINEDTRANSPORTATIONNR, SDL.LINENREDUCTION, SDL.CONSUMPTIONDAYS, SDL.recalculateminstockqty, SDL.recalculatestddeliveryqty, SDL.allowrecalcplanneddata ";

            // With the load optimiser module, the transport article's max fill percentage and
            // volume factor are added as columns 21 and 22, shifting the following field blocks by
            // two.
            if (hasLoadOptimiser()) {
                sqlStatement += " , (SELECT TR.MAXFILLPERCENTAGE FROM TRANSPORTARTICLE TR WHERE TR.TRANSPORTARTICLE_ID = SDL.TRANSPORTARTICLE_ID), " +
                        " (SELECT TR.VOLUMEFACTOR FROM TRANSPORTARTICLE TR WHERE TR.TRANSPORTARTICLE_ID = SDL.TRANSPORTARTICLE_ID) ";
            }

            // After the delivery columns come the distribution point's fields and then the
            // department's, as defined by their delegates; readDataIntoObject reads these blocks
            // by start position.
            sqlStatement += ", " + pdDistributionPoint.getTableFields("DIP") + ", " + pdDepartment.getTableFields("DEP");

            // nvl keeps deliveries without a plant department, or one with a blank code,
            // regardless of the code range.
            sqlStatement += "from STANDARDDELIVERY SDL left outer join PLANTDEPARTMENT PD on SDL.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
                    ", DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, DELIVERYPOINT DP  " +
                    "where SDL.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                    "DIP.ACTIVE = 'Y' and " +
                    "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                    "DEP.ACTIVE = 'Y' and " +
                    "DIP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID and " +
                    "DEP.CUSTOMER_ID = ? and " +
                    "SDL.CLEANRETURN = ? and " +
                    "(nvl(PD.CODE, ' ') = ' ' or ( " +
                    "PD.CODE >= ? and " +
                    "PD.CODE <= ?)) and " +
                    "not exists (select DELIVERYDAY.DAY_ID " +
                    "from DELIVERYDAY, DAY " +
                    "where DELIVERYDAY.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                    "DELIVERYDAY.DAY_ID = DAY.DAY_ID and " +
                    "DAY.DAYNUMBER = ?) ";
            // The distribution point number range is applied only together with a department
            // number range; -1 disables either range.
            if (minDepartmentNo != -1L) {
                sqlStatement += " and DEP.DEPARTMENTNUMBER >= ? and DEP.DEPARTMENTNUMBER <= ? ";
                if (minDipNo != -1L) {
                    sqlStatement += " and DIP.DISTRIBUTIONPOINTNUMBER >= ? and DIP.DISTRIBUTIONPOINTNUMBER <= ? ";
                }
            }
            if (deliveryPointID != -1L) {
                sqlStatement += " and DIP.DELIVERYPOINT_ID = ? ";
            }
            // When the allocation method is on and allowNonBulkDepDelVar is 0, only bulk-delivery
            // departments or those excluded from bulk delivery remain.
            if (isAllocationMethod) {
                sqlStatement += allowNonBulkDepDelVar == 0 ? "and (DEP.BULKDELIVERIESDEPT = 'Y' or DEP.EXCLUDEFROMBULKDELIVERY = 'Y')" : "";
            }
            if (truckLoadSort) {
                sqlStatement += " order by SDL.TRUCKLOADPOSITION, DP.CODE, SDL.COMBINEDTRANSPORTATIONNR, DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, SDL.SEQUENCENUMBER ";
            } else {
                sqlStatement += " order by DP.CODE, SDL.COMBINEDTRANSPORTATIONNR, DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, SDL.SEQUENCENUMBER ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, cleanReturn ? "Y" : "N");
            stmt.setString(3, minPackingDepartmentCode);
            stmt.setString(4, maxPackingDepartmentCode);
            // The weekday of the delivery date is bound in the application's day numbering, the
            // same numbering as DAY.DAYNUMBER.
            stmt.setInt(5, ABSUtil.getABSDayOfWeek(deliveryDate));

            // Parameters after the fifth are optional, so their positions are counted in the same
            // order the clauses were appended.
            int nextBind = 6;
            if ( minDepartmentNo != -1L ) {
                stmt.setLong(nextBind, minDepartmentNo);
                nextBind++;
                stmt.setLong(nextBind, maxDepartmentNo);
                nextBind++;
                if ( minDipNo != -1L ) {
                    stmt.setLong(nextBind, minDipNo);
                    nextBind++;
                    stmt.setLong(nextBind, maxDipNo);
                    nextBind++;
                }
            }
            if (deliveryPointID != -1L) {
                stmt.setLong(nextBind, deliveryPointID);
                nextBind++;
            }
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());

            // Id -1 sentinels make the first row always read a fresh department and distribution
            // point.
            Department dep = new Department(-1L);
            DistributionPoint dip = new DistributionPoint(-1L);
            while (rs.next()) {
                long depID = rs.getLong(1);
                // The distribution point block starts at 21, or 23 with the load optimiser; the
                // department block follows after the distribution point's field count.
                int index = hasLoadOptimiser() ? 23 : 21;
                if (dep.getID() != depID) {
                    dep = new Department(depID);
                    // A new department object and its delivery days are loaded only when the
                    // department id changes from the previous row, so adjacent rows of one
                    // department share the same object.
                    pdDepartment.readDataIntoObject(rs, dep, index + pdDistributionPoint.getTableFieldsCount());
                    dep.setAllDeliveryDays(pdDepartment.loadDeliveryDays(trans, depID));
                }

                long dipID = rs.getLong(2);
                if (dip.getID() != dipID) {
                    dip = new DistributionPoint(dipID);
                    // Consecutive rows of the same distribution point share one object, which
                    // points at the current department.
                    pdDistributionPoint.readDataIntoObject(rs, dip, index);
                    dip.setDepartment(dep);
                }
                StandardDelivery sd = new StandardDelivery(rs.getLong(3));
                sd.setSequenceNumber(rs.getByte(4));

                // Unlike loadInfo, a NULL plant department, weighing category, transportation
                // number or consumption days is not set at all, so those fields keep the values a
                // new StandardDelivery starts with.
                long id = rs.getLong(5);
                if (!rs.wasNull()) {
                    sd.setPlantDepartment(new PlantDepartment(id));
                }
                sd.setTransportArticle(new TransportArticle(rs.getLong(6)));
                sd.setDeliverSterile(rs.getString(7).equals("Y"));
                // The clean-return flag is taken from the argument, which the WHERE clause already
                // matched.
                sd.setCleanReturn(cleanReturn);
                sd.setGeneratingZeroLines(rs.getString(8).equals("Y"));
                sd.setNumberOfTransportArticles(rs.getByte(9));
                sd.setLastPackingDate(rs.getDate(10));
                sd.setCorrectShortages(rs.getString(11).equals("Y"));
                sd.setCorrectOverDeliveries(rs.getString(12).equals("Y"));
                sd.setTruckLoadPosition(rs.getString(13));
                long wighingCategoryId = rs.getLong(14);
                if (!rs.wasNull()) {
                    sd.setWeighingCategory(new WeighingCategory(wighingCategoryId));
                }
                int nr = rs.getInt(15);
                if (!rs.wasNull()) {
                    sd.setCombinedTransportationNr(nr);
                }
                sd.setDistributionPoint(dip);
                sd.setLinenReduction(rs.getInt(16));
                int day = rs.getInt(17);
                if (!rs.wasNull()) {
                    sd.setConsumptionDays(day);
                }
                sd.setRecalculateMinStockQty(rs.getString(18).equals("Y"));
                sd.setRecalculateStdDeliveryQty(rs.getString(19).equals("Y"));
                sd.setAllowRecalcPlannedData(rs.getInt(20));
                // The transport article is a fresh object per row, so the two optimiser values are
                // set on each delivery separately.
                if (hasLoadOptimiser()) {
                    sd.getTransportArticle().setMaxFillPercentage(rs.getInt(21));
                    sd.getTransportArticle().setVolumeFactor(rs.getDouble(22));
                }
                resultArrayList.add(sd);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * Returns the id of the first delivery found for any distribution point of the customer, with
     * no ordering; -1 means none or an SQL error.
     */
    @Override
    public long getDeliveryStandardForCustomer(Transaction trans,
                                               long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    "SELECT STANDARDDELIVERY_ID from STANDARDDELIVERY, DISTRIBUTIONPOINT, DEPARTMENT " +
                    "where STANDARDDELIVERY.distributionpoint_id = DISTRIBUTIONPOINT.distributionpoint_id " +
                    "and DISTRIBUTIONPOINT.department_id = DEPARTMENT.department_id " +
                    "and DEPARTMENT.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
  }

  /**
   * Finds deliveries of one distribution point and sequence whose last packing date equals the
   * given date exactly, then loads each by id with a separate loadInfo call.
   */
  @Override
  public ArrayList getDeliveryStandardsForPackingNote(Transaction trans,
                                                      long distributionpoint_id,
                                                      int sequence,
                                                      Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        long id = 0;
        try {
            sqlStatement =
                    "SELECT STANDARDDELIVERY_ID FROM STANDARDDELIVERY " +
                    "WHERE DISTRIBUTIONPOINT_ID = ? AND SEQUENCENUMBER = ? AND LASTPACKINGDATE = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionpoint_id);
            stmt.setInt(2, sequence);
            stmt.setDate(3, date);
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList();
            while (rs.next()) {
                StandardDelivery sd = new StandardDelivery(rs.getLong(1));
                loadInfo(trans, sd);
                resultArrayList.add(sd);
            }
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
  }

  @Override
  public PersistentObject getDeliveryStandard(Transaction trans, long distributionpoint_id, byte sequence) throws ServerArchipelException {
        return getDeliveryStandard(trans, distributionpoint_id, sequence, false);
  }

  /**
   * Returns the delivery of one distribution point and sequence with its weighing category and,
   * optionally, plant department read from joined columns, or null when there is none.
   */
  @Override
  public PersistentObject getDeliveryStandard(Transaction trans, long distributionpoint_id, byte sequence, boolean loadPlantDept) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StandardDelivery sd = null;
        String sqlStatement = null;
        long id = 0;
        try {
            // Column 1 is the id, column 2 the weighing category id, the W fields start at 3, and
            // the PD fields, when requested, start right after the W fields.
            sqlStatement = "SELECT SD.STANDARDDELIVERY_ID, SD.WEIGHINGCATEGORY_ID,  " +
                    pdWeighingCategory.getTableFields("W") +
                  (loadPlantDept ? "," + pdPlantDepartment.getTableFields("PD") : "") + " FROM STANDARDDELIVERY SD" +
                    " left outer join WEIGHINGCATEGORY W ON W.WEIGHINGCATEGORY_ID = SD.WEIGHINGCATEGORY_ID" +
                    (loadPlantDept ? " left outer join PLANTDEPARTMENT PD ON PD.PLANTDEPARTMENT_ID = SD.PLANTDEPARTMENT_ID" : "") +
                    " WHERE SD.DISTRIBUTIONPOINT_ID = ? AND SD.SEQUENCENUMBER = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionpoint_id);
            stmt.setInt(2, sequence);
            rs = stmt.executeQuery();
            if (rs.next()) {
              sd = new StandardDelivery(rs.getLong(1));
              long weighingCategoryID = rs.getLong(2);

              // loadInfo fills the delivery's columns first; the joined weighing category and
              // plant department then replace the id-only objects loadInfo created.
              loadInfo(trans, sd);
              // wasNull still refers to column 2 of this result set, read before loadInfo ran its
              // own query, so it tells whether a weighing category is set.
              if (!rs.wasNull()) {
                sd.setWeighingCategory(new WeighingCategory(weighingCategoryID));
                pdWeighingCategory.readDataIntoObject(rs, sd.getWeighingCategory(), 3);
              }
              if (loadPlantDept) {
                // The plant department's first field is its id, read at the start of the PD block
                // to check for NULL before the block is read into the object.
                long plantDeptID = rs.getLong(3 + pdWeighingCategory.getTableFieldsCount());
                  if (!rs.wasNull()) {
                    sd.setPlantDepartment(new PlantDepartment(plantDeptID));
                    pdPlantDepartment.readDataIntoObject(rs, sd.getPlantDepartment(), 3 + pdWeighingCategory.getTableFieldsCount());
                  }
              }
              // The transport article from loadInfo carries only its id and is completed here.
              if (sd.getTransportArticle() != null) {
                pdTransportArticle.loadInfo(trans, sd.getTransportArticle());
              }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sd;
  }

  /**
   * Returns the id of a product on a line of the delivery with this distribution point and
   * sequence; with no ORDER BY the database decides which row comes first, and -1 means no line.
   */
  @Override
  public long getFirstProductOfDeliveryStandard(Transaction trans, long distributionPointID, byte sequenceNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    "select p.product_id " + " from productlistperdistribpoint p, standarddelivery s, standarddeliveryline l " +
                        "where s.distributionpoint_id = ? and s.sequencenumber = ? and " +
                        " s.standarddelivery_id = l.standarddelivery_id and " +
                        " l.productlistperdistribpoint_id = p.productlistperdistribpoint_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            stmt.setByte(2, sequenceNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
  }

  /**
   * Returns the id of the first delivery found for the distribution point, whatever its sequence,
   * or -1.
   */
  @Override
  public long getDeliveryStandardForDistributionPoint(Transaction trans,
                                                      long distributionpointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    "SELECT STANDARDDELIVERY_ID from STANDARDDELIVERY " +
                    "where STANDARDDELIVERY.distributionpoint_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionpointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
  }

  /**
   * Translates the two supported property names into qualified column names; any other name throws
   * IllegalArgumentException.
   */
  public String getDBColumnByProperty(String property) {
    if (property.equals("distributionpoint_id")) {
      return "STANDARDDELIVERY.DISTRIBUTIONPOINT_ID";
    } else
    if (property.equals("sequencenumber")) {
      return "STANDARDDELIVERY.SEQUENCENUMBER";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  /**
   * Loads a minimal delivery for web use: the delivery id, its distribution point number and
   * description, and its department with number, description and customer id; returns null when
   * the id is unknown.
   */
  @Override
  public PersistentObject getStandardDeliveryMinInfoForWeb(Transaction trans, long id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StandardDelivery stdDeliv = null;
        String sqlStatement = null;

        try {
          sqlStatement =
          "select sd.standarddelivery_id, sd.distributionpoint_id, dp.distributionpointnumber, dp.description,"+
          "         dp.department_id, d.departmentnumber, d.description, d.customer_id"+
          "   from standarddelivery sd, distributionpoint dp, department d"+
          "   where sd.distributionpoint_id = dp.distributionpoint_id"+
          "         and dp.department_id = d.department_id"+
          "         and sd.standarddelivery_id = ? ";

          stmt = con.prepareStatement(sqlStatement);

          int idx = 1;
          stmt.setLong(idx++, id);

          rs = stmt.executeQuery();
          if (rs.next()) {
            idx = 1;
            stdDeliv = new StandardDelivery(rs.getLong(idx++));
            stdDeliv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
            stdDeliv.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
            stdDeliv.getDistributionPoint().setDescription(rs.getString(idx++));
            stdDeliv.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
            stdDeliv.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
            stdDeliv.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
            stdDeliv.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
            // The department read from the row is then completed through the department delegate.
            pdDepartment.loadInfo(trans, stdDeliv.getDistributionPoint().getDepartment());
          }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stdDeliv;
  }

  /**
   * Returns the transport article code for the product, size and finishing method at a
   * distribution point; ordering by sequence number makes the lowest sequence win when several
   * deliveries have such a line. Null means no match.
   */
  @Override
  public String getTransportArticleForLuumakiExport(Transaction trans, long distributionPointID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String ret = null;

        try {

          String sqlStatement =
              "select ta.code "+
              " from standarddeliveryline sdl, productlistperdistribpoint plpd, standarddelivery sd, transportarticle ta "+
              " where sdl.standarddelivery_id = sd.standarddelivery_id "+
              "       and sd.transportarticle_id = ta.transportarticle_id "+
              "       and sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id "+
              "       and plpd.product_id = ? "+
              "       and plpd.sizedefinition_id = ? "+
              "       and plpd.finishingmethod_id = ? "+
              "       and sd.distributionpoint_id = ? "+
              " order by sd.sequencenumber ";

          stmt = con.prepareStatement(sqlStatement);

          int idx = 1;
          stmt.setLong(idx++, productID);
          stmt.setLong(idx++, sizeID);
          stmt.setLong(idx++, finMethID);
          stmt.setLong(idx++, distributionPointID);

          rs = stmt.executeQuery();
          if (rs.next()) {
            ret = rs.getString(1);
          }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
  }

  /**
   * Finds the transport article of the delivery whose distribution point holds the wearer
   * employment of a non-pool unique item; only code and description are filled.
   */
  @Override
  public TransportArticle getTransportArticleForOutscanScreen(Transaction trans, long uniqueItemID) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      TransportArticle transpArticle = null;
      try {
        String sqlStatement =
            " select ta.code, "+
            getCFsDescriptionSubSelect("ta.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE") +" " +
            " from standarddelivery  sd, "+
            "      transportarticle  ta,  "+
            "      distributionpoint dp, "+
            "      weareremployment  we, "+
            "      uniqueitemnonpool uin "+
            " where sd.transportarticle_id = ta.transportarticle_id "+
             "       and dp.distributionpoint_id = sd.distributionpoint_id "+
             "       and we.distributionpoint_id = dp.distributionpoint_id "+
             "       and uin.weareremployment_id = we.weareremployment_id "+
             "       and uin.uniqueitem_id = ? ";

                 stmt = con.prepareStatement(sqlStatement);

                 int idx = 1;
                 // The language id is bound first because the description sub-select comes before
                 // the WHERE clause in the text.
                 stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                 stmt.setLong(idx++, uniqueItemID);

                 rs = stmt.executeQuery();
                 if (rs.next()) {
                   transpArticle = new TransportArticle();
                   transpArticle.setCode(rs.getString(1));
                   transpArticle.addDescription(new DescriptionObject('X',
                                                     getSession().getCurrentLanguage(), rs.getString(2)));

                 }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(rs, stmt);
      }
      return transpArticle;
  }

  /**
   * Returns the transport article count of the first delivery row found for the distribution
   * point, or 0 when there is none.
   */
  @Override
  public int getNoOfTransportArticlesForPrintingStickers(Transaction trans, long distributionPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int noOfTransportArticles = 0;

        try {

          String sqlStatement =
              " select sd.numberoftransportarticles "+
              " from standarddelivery  sd "+
              " where sd.distributionpoint_id = ? ";

          stmt = con.prepareStatement(sqlStatement);

          int idx = 1;
          stmt.setLong(idx++, distributionPointID);

          rs = stmt.executeQuery();
          if (rs.next()) {
            noOfTransportArticles = rs.getInt(1);
          }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return noOfTransportArticles;
  }

  /**
   * Sums the standard amounts for the weekday of the date over lines active on the date, leaving
   * out products already on a packing note for that date and lines stopped by week range, by year
   * and week, or by date range. Customer, department and route filters are exclusive, in that
   * priority.
   */
  @Override
  public int getStandardDelProductAmountSum(Transaction trans,
                                            long customer_id,
                                            long department_id,
                                            long route_id,
                                            long product_id,
                                            Date date) throws ServerArchipelException {
        String sqlSelect = "select SVA.AMOUNT ";
        String fromSql =
          "from standarddeliveryamount SVA, standarddeliveryline SVL, standarddelivery SV, PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT ";
        // The first week-stop test handles ranges that wrap around year end: with start week 50
        // and end week 3, weeks 52 and 2 are both stopped, while week 10 is not.
        String sqlWhere =
          "where SVA.STANDARDDELIVERYLINE_ID = SVL.STANDARDDELIVERYLINE_ID and "+
          "SVL.STANDARDDELIVERY_ID = SV.STANDARDDELIVERY_ID and "+
          "SV.distributionpoint_id = DISTRIBUTIONPOINT.distributionpoint_id and "+
          "SVL.Productlistperdistribpoint_Id = PD.PRODUCTLISTPERDISTRIBPOINT_ID and "+
          "PD.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.distributionpoint_id and "+
          "SVA.Day_Id = ? "+
          "AND not exists (select /*+index(PN XIE13PACKINGNOTE)*/ PN.Packingnote_Id from packingnote PN "+
          "                 where exists " +
          "                             (select /*+index(PNL XAK2PACKINGNOTELINE)*/ PNL.PACKINGNOTELINE_ID from Packingnoteline PNL " +
          "                              where PNL.Product_Id = PD.PRODUCT_ID " +
          "                                   AND (PNL.STANDARDAMOUNT > 0 OR PNL.VARIATIONAMOUNT > 0)" +
          "                             AND PNL.Sizedefinition_Id = PD.Sizedefinition_Id " +
          "                             AND PNL.FINISHINGMETHOD_ID = PD.FINISHINGMETHOD_ID " +
          "                             AND PNL.Packingnote_Id = PN.Packingnote_Id " +
          "                             ) " +
          "                AND PN.Deliverydate = ? "+
          "                 AND PN.Distributionpoint_Id = SV.Distributionpoint_Id "+
          "                ) " +
          "   and not exists " +
          "       (select 1 " +
          "          from temporarydeliverystop ws " +
          "         where ws.standarddeliveryline_id = svl.standarddeliveryline_id " +
          "           and ((ws.temporarystopstartweek <= ws.temporarystopendweek " +
          "                     and ? between ws.temporarystopstartweek and ws.temporarystopendweek) " +
          "               or " +
          "               (ws.temporarystopstartweek > ws.temporarystopendweek " +
          "                     and (? >= ws.temporarystopstartweek or ? <= ws.temporarystopendweek)))) " +
          "   and not exists " +
          "       (select 1 " +
          "          from temporarydeliverystop yws " +
          "         where yws.standarddeliveryline_id = svl.standarddeliveryline_id " +
          "           and ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) " +
          "                   or ? > yws.temporarystopstartyear) " +
          "           and ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) " +
          "                   or ? < yws.temporarystopendyear)) " +
          "   and not exists " +
          "       (select 1 " +
          "          from temporarydeliverystop ws " +
          "         where ws.standarddeliveryline_id = svl.standarddeliveryline_id " +
          "           and ws.startdate <= ? " +
          "           and ws.enddate >= ?) " +
          "   and SVL.DATEACTIVE <=  ? \n" +
          "   and SVL.Dateinactive >  ? ";

        // The product filter comes before the customer, department or route filter, so it is bound
        // first.
        if (product_id > 0) {
            sqlWhere += "and PD.PRODUCT_ID = ? ";
        }
        // Only the first of customer, department and route that is not -1 is applied; the others
        // are ignored even if set.
        if (customer_id != -1) {
          fromSql += ",DEPARTMENT ";
          sqlWhere += "and\tDISTRIBUTIONPOINT.department_id = DEPARTMENT.department_id " +
            " and"+
            "\tDEPARTMENT.customer_id = ? ";
        }else
        if (department_id != -1) {
          sqlWhere += "and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? ";
        } else
        if (route_id != -1) {
          fromSql += ", DEPARTMENT ";
          sqlWhere += " AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "+
            " "+
            " AND DEPARTMENT.CUSTOMER_ID IN (SELECT ROUTESTOP.CUSTOMER_ID FROM ROUTESTOP WHERE ROUTESTOP.ROUTE_ID = ? ) ";
        }

        sqlSelect +=
          fromSql +
          sqlWhere;

        // Get the day of the week of the date
        int day_id = ABSUtil.getABSDayOfWeek(date);

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int amount = 0;

        try {
          stmt = con.prepareStatement(sqlSelect);
          int index = 1;
          // The first fifteen parameters are fixed: day, packing note date, three week numbers,
          // then year and week values for the year-based stop, then four dates.
          stmt.setInt(index++, day_id);
          stmt.setDate(index++, date);
          stmt.setInt(index++, ABSUtil.getWeekNumber(date));
          stmt.setInt(index++, ABSUtil.getWeekNumber(date));
          stmt.setInt(index++, ABSUtil.getWeekNumber(date));
          // Year-based stops compare the year of the week the date belongs to, which may differ
          // from the calendar year near the new year.
          stmt.setInt(index++, ABSUtil.getYearNumberOfWeek(date));
          stmt.setInt(index++, ABSUtil.getWeekNumber(date));
          stmt.setInt(index++, ABSUtil.getYearNumberOfWeek(date));
          stmt.setInt(index++, ABSUtil.getYearNumberOfWeek(date));
          stmt.setInt(index++, ABSUtil.getWeekNumber(date));
          stmt.setInt(index++, ABSUtil.getYearNumberOfWeek(date));
          // Four dates: start and end of a date-range stop, the line's active date (on or before)
          // and its inactive date (strictly after).
          stmt.setDate(index++, date);
          stmt.setDate(index++, date);
          stmt.setDate(index++, date);
          stmt.setDate(index++, date);

          if (product_id > 0) {
              stmt.setLong(index++, product_id);
          }
          if (customer_id != -1) {
            stmt.setLong(index++, customer_id);
          } else
          if (department_id != -1) {
            stmt.setLong(index++, department_id);
          } else
          if (route_id != -1) {
            stmt.setLong(index++, route_id);
        }

          rs = stmt.executeQuery();
          // Each matching amount row is added up in Java; with no rows the result is 0.
          while (rs.next()) {
            amount += rs.getInt(1);
          }
        } catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
        } finally {
          try {
            DbUtils.close(rs, stmt);
          } catch (Exception ex1) {
            ExceptionHandlerServer.handle(ex1);
          }
        }
        return amount;
    }

    /**
     * Builds DeliveryScan objects for standard amounts of the date's weekday whose product was not
     * on a packing note with a standard amount in the year up to the date and has no delivery scan
     * without packing note for the business unit. Each scan carries links to customer,
     * distribution point, department and product plus fixed flag values.
     */
    @Override
    public ArrayList getAllStandardDeliveryScansForOutscanSort(Transaction trans,
                                                               Date date, long customerID,
                                                               long departmentID, long plantDepartmentID, long businessUnitID) throws ServerArchipelException {
      // Thirteen columns are read in this order; the reading loop must stay aligned with this
      // list.
      String sqlStatement =
          "select  d1.customer_id,"+
          "SV.distributionpoint_id,"+
          "b1.deliverypoint_id,"+
          "PD.PRODUCT_ID,"+
          "PD.Sizedefinition_Id, PD.FINISHINGMETHOD_ID,"+
          "dpy.code,"+
          "p1.packingsequence, "+
          "b1.distributionpointnumber,"+
          "b1.remarkondeliverynote, "+
          "b1.remarkonpackingnote, "+
          "c1.departmentnumber, "+
          "d1.customernumber "+
          "from standarddeliveryamount SVA, standarddeliveryline SVL, standarddelivery SV, DISTRIBUTIONPOINT b1, DEPARTMENT c1 , PRODUCTLISTPERDISTRIBPOINT pd , customer d1, product p1 , deliverypoint dpy "+
          "where SV.distributionpoint_id = b1.distributionpoint_id    and dpy.deliverypoint_id = b1.deliverypoint_id "+
          "and b1.department_id = c1.department_id   and c1.customer_id = d1.customer_id  and PD.product_id = p1.product_id "+
          "and SVA.Day_Id = ? ";

      // Customer and department filters are each added only for ids above 0, and their binds
      // follow the same condition.
      if (customerID > 0) {
        sqlStatement += "and d1.customer_id = ? ";
      }
      if (departmentID > 0) {
        sqlStatement += "and c1.department_id = ? ";
      }
      sqlStatement +=
    "and svl.Productlistperdistribpoint_Id = PD.PRODUCTLISTPERDISTRIBPOINT_ID and "+
    "PD.DISTRIBUTIONPOINT_ID = b1.distributionpoint_id   "+
    "                    and SVA.STANDARDDELIVERYLINE_ID = SVL.STANDARDDELIVERYLINE_ID and SVL.STANDARDDELIVERY_ID = SV.STANDARDDELIVERY_ID and "+
    "not exists (select /*+ index(PN XIE13PACKINGNOTE) index(PNL XAK2PACKINGNOTELINE) */ 1 from packingnote PN,Packingnoteline PNL "+
    "                 where "+
    "                  PNL.Product_Id = PD.PRODUCT_ID   "+
    "                    and PNL.STANDARDAMOUNT > 0 "+
    "                and PNL.Sizedefinition_Id = pd.Sizedefinition_Id "+
    "                and PNL.FINISHINGMETHOD_ID = PD.FINISHINGMETHOD_ID "+
    "                and PNL.Packingnote_Id = PN.Packingnote_Id "+
    "                and PN.Deliverydate between ? and ? "+
    "                and PN.Distributionpoint_Id = SV.Distributionpoint_Id "+
    "                ) and not exists (select /*+ index(DS XSP4DELIVERYSCAN) */ 1 from deliveryscan ds, uniqueitem ui "+
    "                    where ds.distributionpoint_link_id = SV.distributionpoint_id "+
    "                   and nvl(ds.packingnote_id, 0) = 0 ";
    // The plant department filter inside the scan sub-query is optional and bound between the
    // packing note dates and the business unit.
    if (plantDepartmentID > 0) {
      sqlStatement += "   and ds.plantdepartment_id = ? ";
    }
    sqlStatement +=
    "                 and ds.businessunit_id = ?  "+
    "                 and ds.uniqueitem_link_id = ui.uniqueitem_id  "+
    "                 and ui.product_id = PD.product_id "+
    "                 and ui.sizedefinition_id = PD.sizedefinition_id "+
    "                 and ui.finishingmethod_id = PD.finishingmethod_id) ";


      // Get the day of the week of the date
      int day_id = ABSUtil.getABSDayOfWeek(date);

      ArrayList list = null;
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        stmt.setInt(index++, day_id);
        if (customerID > 0) {
          stmt.setLong(index++, customerID);
        }
        if (departmentID > 0) {
          stmt.setLong(index++, departmentID);
        }
        // The packing note window runs from one year before the date up to the date itself.
        stmt.setDate(index++, ABSUtil.getDatePlusYears(date, -1));
        stmt.setDate(index++, date);

        if (plantDepartmentID > 0) {
          stmt.setLong(index++, plantDepartmentID);
        }

        stmt.setLong(index++, businessUnitID);

        rs = stmt.executeQuery();
        // The list is created only when getFetchSize returns a positive value; otherwise no rows
        // are read and null is returned.
        if (rs.getFetchSize() > 0) {
            list = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

            index = 1;


            DeliveryScan ds = new DeliveryScan();

                       CustomerLink cl= new CustomerLink(rs.getLong(index++));
                          ds.setCustomerLink(cl);

                          DistributionPointLink dpl =new DistributionPointLink(rs.getLong(index++));

                          ds.setUniqueItemLink(new UniqueItemLink(0)); // must be here
                          ds.setScanTimeStamp(new Timestamp(System.currentTimeMillis())); // must be here

                          // A NULL delivery point leaves the link null, and the delivery point
                          // code read next is then discarded.
                          long id = rs.getLong(index++);
                          if (rs.wasNull()) {
                              ds.setDeliveryPointLink(null);
                          } else {
                              ds.setDeliveryPointLink(new DeliveryPointLink(id));
                          }

                          ds.setProductLink(new ProductLink(rs.getLong(index++)));
                          ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
                          ds.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                          String code = rs.getString(index++);
                          if (ds.getDeliveryPointLink() != null) {
                              ds.getDeliveryPointLink().setCode(code);
                          }
                          ds.setTotalNumberOfPieces(rs.getInt(index++));
                          dpl.setDistributionPointNumber(rs.getLong(index++));
                          dpl.setDescription(rs.getString(index++));
                          dpl.setLegacyDistributionPointNumber(rs.getString(index++));

                  // The department link has id -1; only its number and the customer link are set.
                  DepartmentLink dl = new DepartmentLink(-1);
                  dl.setDepartmentNumber(rs.getLong(index++));
                             cl.setCustomerNumber(rs.getLong(index++));
                      dl.setCustomerLink(cl);
                      dpl.setDepartmentLink(dl);

                      ds.setDistributionPointLink(dpl);

                          // Every scan gets the same fixed values for washing charge, stock,
                          // ownership, adjustment, no-delivery flag and origin, with origin 1.
                          ds.setChargeWashing(true);
                          ds.setFromStock(false);
                          ds.getUniqueItemLink().setCustomerOwned(false);

                             ds.setDelNotAdjustment(-1);
              ds.setOutScanNoDelivery(0);
              ds.setOrigin(1);

                   ds.setBusinessUnit(new BusinessUnit(businessUnitID));

            list.add(ds);

            }
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      } finally {
        try {
          DbUtils.close(rs, stmt);
        } catch (Exception ex1) {
          ExceptionHandlerServer.handle(ex1);
        }
      }
      return list;
    }

    /**
     * Sums the standard amount for one product, size and finishing method at a distribution point
     * on the date's weekday, unless that product was on a packing note with a standard amount in
     * the year up to the date.
     */
    @Override
    public int getAmountStandardDelivery(Transaction trans, long distributionPointID, Date date, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int amount = 0;

        // Get the day of the week of the date
        int day_id = ABSUtil.getABSDayOfWeek(date);

        String sqlStatement =
          "select  sum(SVA.Amount) "+
          "from standarddeliveryamount SVA, standarddeliveryline SVL, standarddelivery SV,PRODUCTLISTPERDISTRIBPOINT pd "+
          "where SV.distributionpoint_id = ? "+
          "  and SVA.Day_Id = ? "+
          "AND PD.DISTRIBUTIONPOINT_ID = SV.distributionpoint_id "+
          "and svl.Productlistperdistribpoint_Id = PD.PRODUCTLISTPERDISTRIBPOINT_ID and "+
          "SVA.STANDARDDELIVERYLINE_ID = SVL.STANDARDDELIVERYLINE_ID and "+
          "SVL.STANDARDDELIVERY_ID = SV.STANDARDDELIVERY_ID and "+
          "PD.PRODUCT_ID =? and "+
          "pd.Sizedefinition_Id =? and "+
          "PD.FINISHINGMETHOD_ID =? and "+
          "not exists (select /*+ index(PN XIE13PACKINGNOTE) index(PNL XAK2PACKINGNOTELINE) */ 1 from packingnote PN,Packingnoteline PNL " +
          "                 where PNL.Product_Id = PD.PRODUCT_ID " +
          "                 and PNL.STANDARDAMOUNT > 0 " +
          "                AND pnl.Sizedefinition_Id = pd.Sizedefinition_Id " +
          "                AND PNL.FINISHINGMETHOD_ID = PD.FINISHINGMETHOD_ID " +
          "                and PNL.Packingnote_Id = PN.Packingnote_Id " +
          "                and PN.Deliverydate between ? and ? " +
          "                and PN.Distributionpoint_Id = SV.Distributionpoint_Id" +
          "                ) ";

        try {

        stmt = con.prepareStatement(sqlStatement);

        int index = 1;
        stmt.setLong(index++, distributionPointID);
        stmt.setInt(index++, day_id);
        stmt.setLong(index++, productID);
        stmt.setLong(index++, sizeID);
        stmt.setLong(index++, finishingMethodID);
        // The packing note window is the year up to and including the date.
        stmt.setDate(index++, ABSUtil.getDatePlusYears(date, -1));
        stmt.setDate(index++, date);

        rs = stmt.executeQuery();
          // SUM over no rows returns NULL, which getInt reads as 0, so both returns here yield 0
          // when nothing matches.
          if ( !rs.next() ) return amount;

          amount = rs.getInt(1);
          if (amount == 0) return amount;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return amount;
    }

    /**
     * Sets the plant department, user and timestamp on every delivery of every distribution point
     * of the customer; -1 writes NULL.
     */
    @Override
    public void updateStandardDeliveryPlantDepartmentForCustomer(Transaction trans, long custID, long plantDepartmentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement =
                " update STANDARDDELIVERY  " +
                " set plantDepartment_ID = ? , " +
                " systemUser_ID = ? , " +
                " timestamp = ?  where STANDARDDELIVERY_ID in " +
                " (SELECT distinct STANDARDDELIVERY_ID " +
                " from STANDARDDELIVERY, DISTRIBUTIONPOINT, DEPARTMENT " +
                " where STANDARDDELIVERY.distributionpoint_id = " +
                " DISTRIBUTIONPOINT.distributionpoint_id " +
                " and DISTRIBUTIONPOINT.department_id = DEPARTMENT.department_id " +
                " and DEPARTMENT.customer_id = ?) ";

        int index = 1;

        try {

            stmt = con.prepareStatement(sqlStatement);

            // The index is advanced after the if/else so both the value and the NULL branch use
            // position 1.
            if (plantDepartmentID != -1) {
                stmt.setLong(index, plantDepartmentID);
            } else {
                stmt.setNull(index, Types.INTEGER);
            }
            index++; // plantDepartment_ID
            stmt.setLong(index++, trans.getSysUserID()); //systemUser_ID
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis())); //timestamp
            stmt.setLong(index++, custID); // customer_ID
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Returns a two-element list of department number and distribution point number for logging,
     * or null when the delivery is not found.
     */
    @Override
    public ArrayList getInfoForLog(Transaction trans, long stdDeliveryID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        String sqlStatement =
                "SELECT dep.departmentnumber, dp.distributionpointnumber\n" +
                "  FROM standarddelivery sd, distributionpoint dp, department dep\n" +
                " WHERE sd.distributionpoint_id = dp.distributionpoint_id\n" +
                "   AND dp.department_id = dep.department_id\n" +
                "   AND sd.standarddelivery_id = ?";

        int index = 1;

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, stdDeliveryID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                al = new ArrayList();
                al.add(rs.getLong(index++));
                al.add(rs.getLong(index++));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return al;
    }

    /**
     * Reports whether the LOADOPTIMIZER module is enabled; any failure is only logged and treated
     * as not enabled.
     */
    private boolean hasLoadOptimiser() {
        boolean hasLoadOptimiser = false;
        try {
            hasLoadOptimiser = AppServer.getInstance().hasModule("LOADOPTIMIZER");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot create DeliverySchemeProcedures");
        }
        return hasLoadOptimiser;
    }

    /**
     * Returns the first delivery having a line for this product list entry, filled only with its
     * id and the two correction flags, or null.
     */
    @Override
    public PersistentObject getDeliveryStandardforPLPD(Transaction trans, long plpd_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StandardDelivery sd = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT SD.STANDARDDELIVERY_ID, SD.CORRECTOVERDELIVERIES, SD.CORRECTSHORTAGES " +
                    " FROM STANDARDDELIVERY SD, STANDARDDELIVERYLINE SDL " +
                    " WHERE SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID " +
                    " AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpd_id);
            rs = stmt.executeQuery();
            int i = 1;
            if (rs.next()) {
                sd = new StandardDelivery(rs.getLong(i++));
                sd.setCorrectOverDeliveries(rs.getString(i++).equals("Y"));
                sd.setCorrectShortages(rs.getString(i++).equals("Y"));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sd;
    }

  /**
   * Resets allowrecalcplanneddata to 0 on the customer's deliveries, with user and timestamp, but
   * only when the customer's own flag is 0 and only for rows that are not already 0.
   */
  @Override
  public void updateSDForPlannedData(Transaction trans, long customerID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {

      String sqlStatement =
          "update standarddelivery sd\n" +
          "   set sd.allowrecalcplanneddata = 0,\n" +
          "       sd.systemuser_id          = ?,\n" +
          "       sd.timestamp              = ?\n" +
          " where sd.allowrecalcplanneddata <> 0\n" +
          "   and sd.distributionpoint_id in\n" +
          "       (select dp.distributionpoint_id\n" +
          "          from distributionpoint dp, \n" +
          "               department dep, \n" +
          "               customer c\n" +
          "         where dp.department_id = dep.department_id\n" +
          "           and dep.customer_id = c.customer_id\n" +
          "           and c.customer_id = ?\n" +
          "           and c.allowrecalcplanneddata = 0)";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, trans.getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, customerID);
      stmt.executeUpdate();

    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Like getAllDeliveryStandardsFor but without sequence or variation filters, and fills each line
   * from the joined product, size and finishing method rows in one query, with descriptions in the
   * session language, instead of loading lines separately.
   */
  @Override
  public ArrayList<StandardDelivery> retrieveAllDeliveryStandards(Transaction trans, long distributionpoint_id,
                                                                  Date date, long businessunit_id,
                                                                  boolean excludeTM3, int plpcToBeSkipped,
                                                                  ReasonCode reasonCode, boolean addRQA) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<StandardDelivery> result = null;
    String sqlStatement = null;

    long id = 0;
    // The session language id is read once and bound four times: for size and finishing method
    // descriptions, the product description and the description objects.
    long languageID = getSession().getCurrentLanguage().getID();

    //check if average quantity calc is needed
    boolean calculateAvgQty = false;
    try {
      calculateAvgQty = AppServer.getBooleanSettingValue(
          "SHOWAVGDELQTY");
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }

    try {

      // Columns 1 to 5: delivery id, line id, line active and inactive dates, and the product size
      // sequence number; optional columns follow, then the product list and product columns.
      sqlStatement =
        "select A.STANDARDDELIVERY_ID,\r\n" +
        "B.STANDARDDELIVERYLINE_ID,\r\n" +
        "B.DATEACTIVE,\r\n" +
        "B.DATEINACTIVE,\r\n" +
        "PS.SEQUENCENUMBER,\r\n";

      // Same 24-week average sub-selects as in getAllDeliveryStandardsFor, binding the date four
      // times.
      if (calculateAvgQty) {
        //calculate average delivered qty over the last 24 weeks before the order date
        sqlStatement +=
          " (select /*+ index(a XSPEEDDELIVERYHISTORY) */ sum(a.amountdelivered) " +
          "          from deliveryhistory a " +
          "         where a.distributionpoint_link_id = PLPDP.DISTRIBUTIONPOINT_ID " +
          "           and a.deliverydate >= ? - 24 * 7 " +
          "           and a.deliverydate <= ? " +
          "           and a.product_link_id = PLPDP.Product_Id " +
          "           and a.sizedefinition_link_id = PLPDP.Sizedefinition_Id " +
          "           and a.finishingmethod_id = PLPDP.Finishingmethod_Id) delQty, " +
          "       (select count(distinct b.deliverydate) " +
          "          from deliveryhistory b " +
          "         where b.distributionpoint_link_id = plpdp.DISTRIBUTIONPOINT_ID " +
          "           and b.deliverydate >= ? - 24 * 7 " +
          "           and b.deliverydate <= ?) noDeliveries, ";
      }

      if (addRQA) {
        // The rental quantity comes from a database function given the line's customer product
        // list id and the date.
        sqlStatement +=
            "f_get_rqa_forRelLoanBilling(b.productlistpercustomer_id, ?) CIRCINVENTORY,";
      }

      // Columns after the optional ones: customer product list id, distribution point entry,
      // product, plant packing sequence, size and finishing method with their codes and
      // descriptions, and the count sequence.
      sqlStatement +=
        "       B.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
        "       PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID,\r\n" +
        "       PLPDP.PRODUCT_ID,\r\n" +
        "       P.CODE,\r\n" +
        "       PD.Description as PRODDESC,\r\n" +
        "       (select PPS.PACKINGSEQUENCE\r\n" +
        "          from PLANTPRODUCTSETTINGS PPS\r\n" +
        "          where PPS.PRODUCT_ID = P.PRODUCT_ID\r\n" +
        "          and PPS.PLANT_ID = ?) PACKINGPRODUCTSEQUENCE,\r\n" +
        "       SD.SIZEDEFINITION_ID,\r\n" +
        "         sd.code SIZECODE,\r\n" +
        "       (select DESCRIPTION\r\n" +
        "          from SIZEDEFINITION_DESC\r\n" +
        "          where SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
        "          and LANGUAGE_ID = ?) as SIZEDESC,\r\n" +
        "       FM.FINISHINGMETHOD_ID,\r\n" +
        "       FM.CODE FINISHMETHCODE,\r\n" +
        "       (select DESCRIPTION\r\n" +
        "          from FINISHINGMETHOD_DESC\r\n" +
        "          where FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" +
        "          and LANGUAGE_ID = ?) as FINISHMETHDESC,\r\n" +
        "       PLPDP.COUNTSEQUENCE\r\n" +
        "from STANDARDDELIVERY           A,\r\n" +
        "     STANDARDDELIVERYLINE       B,\r\n" +
        "     DISTRIBUTIONPOINT          E,\r\n" +
        "     PRODUCTLISTPERDISTRIBPOINT PLPDP,\r\n" +
        "     DEPARTMENT                 D,\r\n" +
        "     PRODUCTLISTPERCUSTOMER     PLPC,\r\n" +
        "     PRODUCT                    P,\r\n" +
        "     SIZEDEFINITION SD,\r\n" +
        "     FINISHINGMETHOD FM,\r\n" +
        "     PRODUCTSIZE PS,\r\n" +
        "     PRODUCT_DESC PD\r\n" +
        "where A.DISTRIBUTIONPOINT_ID = ?\r\n" +
        "   and E.Distributionpoint_Id = ?\r\n" +
            "   and plpdp.distributionpoint_id = ? \r\n" + // force using index
        "   and E.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" +
        "   and A.STANDARDDELIVERY_ID = B.STANDARDDELIVERY_ID\r\n" +
        "   and B.PRODUCTLISTPERDISTRIBPOINT_ID =  PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
        "   and P.PRODUCT_ID = PLPDP.PRODUCT_ID\r\n" +
        "   and PLPC.PRODUCT_ID = PLPDP.PRODUCT_ID\r\n" + //to improve performance
        "   and PS.PRODUCT_ID = P.PRODUCT_ID\r\n" +
        "   and PD.PRODUCT_ID = P.PRODUCT_ID\r\n" +
        "   and PLPC.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
        "   and PLPC.FINISHINGMETHOD_ID = PLPDP.FINISHINGMETHOD_ID\r\n" + //to improve performance
        "   and PLPDP.Finishingmethod_Id=FM.FINISHINGMETHOD_ID\r\n" +
        "   and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
        "   and PLPDP.Sizedefinition_Id=sd.sizedefinition_id\r\n" +
        "   and (PD.LANGUAGE_ID = ?)\r\n" +
        "   and exists\r\n" +
        "   (select 1\r\n" +
        "          from  PRODUCTGROUP PG, CUSTOMERACTIVITIES CA\r\n" +
        "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +
        "          and CA.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
        "          and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" +
        "          and CA.ACTIVITY_ID = PG.ACTIVITY_ID)";
      // With a reason code the product's merchandise type must differ from or equal the bound
      // value, depending on excludeTM3.
      if (reasonCode != null) {
        if (excludeTM3) {
          sqlStatement += " AND P.TYPEOFMERCHANDISE <> ?";
        }
        else {
          sqlStatement += " AND P.TYPEOFMERCHANDISE = ? ";
        }
      }
      // The customer product list matches the exact size, or the fallback size bound here; unlike
      // getAllDeliveryStandardsFor the fallback does not check whether an exact-size entry exists.
      sqlStatement +=
        "   and (PLPC.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID or\r\n" +
        //get spare set if no normal productlist
        "       (PLPC.SIZEDEFINITION_ID = ? ";
        if (plpcToBeSkipped != -1) {
          sqlStatement += " AND PLPC.Bm4allowsales " +
              (plpcToBeSkipped == 0 ? " <> " : " = ") + " ? \n";
        }
      sqlStatement +=
        ")) \r\n" +
        "   AND PLPC.Dateactive <= ? \r\n" +
        "   and PLPC.Dateinactive >= ? \r\n";
      if (plpcToBeSkipped != -1) {
        if (plpcToBeSkipped == 0) {
          sqlStatement += " and PLPC.Bm4allowsales <> ? \r\n";
        }
        else {
          sqlStatement += " and PLPC.Bm4allowsales = ? \r\n";
        }
      }

        // Binding order: average dates, rental date, plant, two description languages,
        // distribution point three times, product language, business unit, optional merchandise
        // value, fallback size, optional sales value, two validity dates, optional sales value.
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        if (calculateAvgQty) {
          stmt.setDate(idx++, date);
          stmt.setDate(idx++, date);
          stmt.setDate(idx++, date);
          stmt.setDate(idx++, date);
        }
      if (addRQA) {
        stmt.setDate(idx++, date);
      }
        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
      stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, distributionpoint_id);
        stmt.setLong(idx++, distributionpoint_id);
        stmt.setLong(idx++, distributionpoint_id);
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, businessunit_id);
        if (reasonCode != null) {
          stmt.setInt(idx++, 3);
        }
        // The fallback size id is taken from the size definition delegate without the transaction.
        stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
        if (plpcToBeSkipped != -1) {
            stmt.setInt(idx++, 1);
          }
        stmt.setDate(idx++, date);
        stmt.setDate(idx++, date);
        if (plpcToBeSkipped != -1) {
            stmt.setInt(idx++, 1);
        }

        rs = stmt.executeQuery();
        result = new ArrayList<StandardDelivery>();
        StandardDelivery sd = new StandardDelivery();
        while (rs.next()) {
          idx = 1;
        // Rows are grouped into deliveries by comparing with the previous row's id, starting from
        // 0; without an ORDER BY a delivery whose rows are not adjacent appears more than once.
        if (rs.getLong(idx) != id) {
            id = rs.getLong(idx++);
          StandardDelivery sd1 = new StandardDelivery(id);
          sd = sd1;
            result.add(sd);
        } else {
          idx++;
        }

          StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx++));
          sdl.setDateActive(rs.getDate(idx++));
          sdl.setDateInactive(rs.getDate(idx++));
          // As in getAllDeliveryStandardsFor, the product size sequence number is stored in the
          // line's date-active week.
          sdl.setDateActiveWeek(rs.getInt(idx++));

          // calculate totalCirculation
          if (calculateAvgQty) {
            int delQty = rs.getInt(idx++);
            int nrDeliv = rs.getInt(idx++);
            if (nrDeliv > 0) {
              sdl.setNoShifts(delQty / nrDeliv);
            }
          }

          if (addRQA) {
            sdl.setRqaDTO(rs.getInt(idx++));
          }

          // Each line gets a fresh distribution point entry, product, size definition and
          // finishing method object, even when several lines share them.
          sdl.setProductListPerCustomerID(rs.getLong(idx++));
          ProductListPerDistributionPoint plpd =
              new ProductListPerDistributionPoint(rs.getLong(idx++));
          Product prod = new Product(rs.getLong(idx++));
          prod.setCode(rs.getString(idx++));
          prod.setAllDescriptions(new Language(languageID), rs.getString(idx++));
          int plantSpecificProductSequence = rs.getInt(idx++);
          boolean existsPlantSpecificProductSequence = !rs.wasNull();
          if (existsPlantSpecificProductSequence){
            prod.setPackingSequence(plantSpecificProductSequence);
          }
          plpd.setProduct(prod);
          SizeDefinition sizeDef = new SizeDefinition(rs.getLong(idx++));
          sizeDef.setCode(rs.getString(idx++));
          sizeDef.setAllDescriptions(new Language(languageID),
                                     rs.getString(idx++));
          plpd.setSizeDefinition(sizeDef);
          FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
          fm.setCode(rs.getString(idx++));
          fm.setAllDescriptions(new Language(languageID), rs.getString(idx++));
          plpd.setFinishingMethod(fm);
          plpd.setCountSequence(rs.getShort(idx++));
          sdl.setProductListPerDistrPoint(plpd);

          sd.addStandardDeliveryLine(sdl);
        }
      } catch (SQLException e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return result;
    }

  /**
   * Counts the customer's other deliveries with the same combined transportation number on active
   * distribution points, excluding the given delivery; 0 when none or on error.
   */
  @Override
  public int noOfCPSameCombinedTransportationNr(Transaction trans, long custID,
                                                int combinedTransportationNr, long standarddeliveryID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select count(*) from standarddelivery sd, distributionpoint dp, department dep " +
          "where sd.distributionpoint_id = dp.distributionpoint_id and dp.department_id=dep.department_id " +
          "and dep.customer_id = ? " +
          "and sd.combinedtransportationnr = ? " +
          "and dp.active = 'Y' " +
          "and sd.standarddelivery_id <> ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, custID);
      stmt.setInt(2, combinedTransportationNr);
      stmt.setLong(3, standarddeliveryID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getInt(1);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Returns the linen reduction of the delivery with this distribution point and sequence, or 0
   * when none exists.
   */
  @Override
  public int getLinenReduction(Transaction trans, long distributionPointID, int sequenceNumber) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
        String sqlStatement =
                "SELECT SD.LINENREDUCTION " +
                " FROM STANDARDDELIVERY SD " +
                "WHERE SD.DISTRIBUTIONPOINT_ID = ? AND SD.SEQUENCENUMBER = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, distributionPointID);
        stmt.setInt(2, sequenceNumber);

        rs = stmt.executeQuery();
        if (rs.next()) {
          return rs.getInt(1);
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
      finally {
        DbUtils.close(rs, stmt);
      }
      return 0;
    }
}
