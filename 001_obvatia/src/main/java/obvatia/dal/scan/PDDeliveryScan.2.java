package obvatia.dal.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan {
    private IPDPackingNoteLine pdPackingNoteLine;

    /**
     * Stamps every unassigned delivery scan that matches a packing note line with that packing
     * note, the current time and the session user. Matching uses the business unit, distribution
     * point, delivery point, product, size and finishing method. Plant department, route control
     * and date narrow the match when given.
     */
    @Override
    public void setDeliveryScansToProcess(Transaction trans, long businessUnitID,
                                          long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID,
                                          long plantDepartmentID, Date date) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt1 = null, stmt2 = null;

        try {

            ArrayList pnl = pdPackingNoteLine.loadAll(trans, packingNoteID);
            PackingNoteLine pl = null;

            int idx;

            // With no packing note lines, nothing is prepared or updated.
            if (pnl != null && pnl.size() > 0) {

                String sqlStatement1 = "update /*+ index(deliveryscan, XSPDELIVERYSCAN) */ "
                        + "deliveryscan set packingnote_id = ?, "
                        + "timestamp = ?, "
                        + "SYSTEMUSER_ID = ? "
                        + "where "
                        + "businessunit_id = ? "
                        + "and nvl(packingnote_id, 0) = 0 "
                        + "and distributionpoint_link_id = ? "
                        + "and deliverypoint_link_id = ? "
                        + "and product_link_id = ? "
                        + "and sizedefinition_link_id = ? "
                        + "and finishingmethod_id = ? ";

                String sqlStatement2 = "update /*+ index(deliveryscan, XSPDELIVERYSCAN) */ "
                        + "deliveryscan set packingnote_id = ?, "
                        + "timestamp = ?, "
                        + "SYSTEMUSER_ID = ?, "
                        + "chargewashing = ? "
                        + "where "
                        + "businessunit_id = ? "
                        + "and nvl(packingnote_id, 0) = 0 "
                        + "and distributionpoint_link_id = ? "
                        + "and deliverypoint_link_id = ? "
                        + "and product_link_id = ? "
                        + "and sizedefinition_link_id = ? "
                        + "and finishingmethod_id = ? ";

                if (plantDepartmentID > 0) {
                    sqlStatement1 += "and plantdepartment_id = ? ";
                    sqlStatement2 += "and plantdepartment_id = ? ";
                }

                if (routeControlID > 0) {
                    sqlStatement1 += "and routecontrol_id = ? ";
                    sqlStatement2 += "and routecontrol_id = ? ";
                }

                // Route control -2 selects only scans with no route control. A value above zero
                // restricts to that one route control. Any other value, such as 0 or -1, adds no
                // route filter. The -2 case has no placeholder, so nothing is bound for it.
                if (routeControlID == -2) {
                    sqlStatement1 += "and nvl(routecontrol_id, 0) = 0 ";
                    sqlStatement2 += "and nvl(routecontrol_id, 0) = 0 ";
                }

                if (date != null) {
                    // With a date, scans whose unique item is planned for delivery after that date
                    // are left unassigned. Scans without a matching unique item row, or whose
                    // planned date is NULL, still match because "not exists" finds no row.
                    sqlStatement1 += " and not exists" + "(select 1 from uniqueitem ui"
                            + " where ui.uniqueitem_id = uniqueitem_link_id"
                            + " and ui.planneddeliverydate > ?) ";
                    sqlStatement2 += " and not exists" + "(select 1 from uniqueitem ui"
                            + " where ui.uniqueitem_id = uniqueitem_link_id"
                            + " and ui.planneddeliverydate > ?) ";
                }

                // Both statements are prepared once and rebound for every packing note line. Each
                // line runs exactly one of them.
                stmt1 = con.prepareStatement(sqlStatement1);
                stmt2 = con.prepareStatement(sqlStatement2);

                Iterator it = pnl.iterator();
                while (it.hasNext()) {
                    pl = (PackingNoteLine) it.next();

                    // A line with any positive no-charge count (active season, first issue or
                    // first issue COG) goes through the second statement, which also sets
                    // chargewashing to "N". All other lines leave chargewashing untouched.
                    if (pl.getNoChargeActiveSeason() <= 0
                            && pl.getNoChargeFirstIssue() <= 0
                            && pl.getNoChargeFirstIssueCog() <= 0) {
                        stmt1.setLong(1, packingNoteID);
                        stmt1.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                        stmt1.setLong(3, trans.getSysUserID());
                        stmt1.setLong(4, businessUnitID);
                        stmt1.setLong(5, distributionPointID);
                        stmt1.setLong(6, deliveryPointID);
                        stmt1.setLong(7, pl.getProduct().getID());
                        stmt1.setLong(8, pl.getSizeDefinition().getID());
                        stmt1.setLong(9, pl.getFinishingMethod().getID());

                        // The nine fixed parameters come first. The optional binds must follow the
                        // order their clauses were appended: plant department, route control, then
                        // date. Reordering either side shifts every later parameter.
                        idx = 10;
                        if (plantDepartmentID > 0)
                            stmt1.setLong(idx++, plantDepartmentID);
                        if (routeControlID > 0)
                            stmt1.setLong(idx++, routeControlID);
                        if (date != null) {
                            stmt1.setDate(idx++, date);
                        }

                        stmt1.executeUpdate();
                    } else {
                        stmt2.setLong(1, packingNoteID);
                        stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                        stmt2.setLong(3, trans.getSysUserID());
                        stmt2.setString(4, "N");
                        stmt2.setLong(5, businessUnitID);
                        stmt2.setLong(6, distributionPointID);
                        stmt2.setLong(7, deliveryPointID);
                        stmt2.setLong(8, pl.getProduct().getID());
                        stmt2.setLong(9, pl.getSizeDefinition().getID());
                        stmt2.setLong(10, pl.getFinishingMethod().getID());
                        // Statement two has one extra fixed parameter (chargewashing), so the
                        // optional binds start at 11 in the same plant department, route control,
                        // date order.
                        idx = 11;
                        if (plantDepartmentID > 0)
                            stmt2.setLong(idx++, plantDepartmentID);
                        if (routeControlID > 0)
                            stmt2.setLong(idx++, routeControlID);
                        if (date != null)
                            stmt2.setDate(idx++, date);

                        stmt2.executeUpdate();
                    }

                }
            }
        } catch (Exception e) {
            // Any failure, including one from the SQL calls, goes to the server exception handler.
            // The finally block still closes whichever statements were prepared.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt1 != null)
                    stmt1.close();
                if (stmt2 != null)
                    stmt2.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Builds the SQL fragments for grouping per product. Index 0 holds columns, 1 tables, 2 where,
     * 3 group by and 4 order by. All five are empty strings when perProduct is false. The where
     * placeholders appear in the order customer, route control, department, distribution point,
     * delivery point. The caller must bind them in that same order.
     */
    private String[] getProductSqlStrings(Language language, boolean perProduct,
                                          long routeControlId, long customerId, long departmentId,
                                          long distributionPointId, long deliveryPointId) {

        String sqlProductsColumns = "";
        String sqlProductsTables = "";
        String sqlProductsWhere = "";
        String sqlProductsGroupBy = "";
        String sqlProductsOrderBy = "";

        if (perProduct) {
            sqlProductsColumns = "       , d.product_link_id,  p.code, \n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("d.product_link_id", "PRODUCT", language.getID() + "")
                    + " proddesc \n ";
            // The distribution point link table is joined only for a department filter, because
            // the department is reached through that link.
            sqlProductsTables = " , product p "
                    + (departmentId > 0 ? ", DISTRIBUTIONPOINT_LINK dLink " : "") + "\n";
            sqlProductsWhere = "      and d.product_link_id = p.product_id \n";
            if (customerId > 0) {
                sqlProductsWhere += "      and d.customer_link_id = ? \n";
            }
            if (routeControlId > 0) {
                sqlProductsWhere += "      and d.routecontrol_id = ? \n";
            }

            // As in the update, -2 means scans with no route control, and no placeholder is added.
            if (routeControlId == -2) {
                sqlProductsWhere += "      and nvl(d.routecontrol_id, 0) = 0 \n";
            }

            if (departmentId > 0) {
                sqlProductsWhere += "      and d.DISTRIBUTIONPOINT_LINK_ID = dLink.DISTRIBUTIONPOINT_LINK_ID \n";
                sqlProductsWhere += "      and dLink.DEPARTMENT_LINK_ID = ? \n";
            }

            if (distributionPointId > 0) {
                sqlProductsWhere += "      and d.distributionpoint_link_id = ? \n";
            }

            if (deliveryPointId > 0) {
                sqlProductsWhere += "      and d.deliverypoint_link_id = ? \n";
            }
            sqlProductsGroupBy = "      , d.product_link_id, p.code \n";
            sqlProductsOrderBy = "      , d.product_link_id \n";

        }

        String[] str = new String[5];
        str[0] = sqlProductsColumns;
        str[1] = sqlProductsTables;
        str[2] = sqlProductsWhere;
        str[3] = sqlProductsGroupBy;
        str[4] = sqlProductsOrderBy;

        return str;

    }

    /**
     * Loads scans not yet on a packing note, grouped per customer, calculated delivery date,
     * distribution point and delivery point. Grouping also goes per route when scanByRoute is set,
     * and per product when perProduct is set. Each group comes back as one DeliveryScan carrying
     * the piece totals. The caller supplies the total, business unit and department SQL fragments,
     * and their placeholders are bound here.
     */
    private ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans_Tab_All(Transaction trans,
                                                                            boolean scanByRoute, boolean hasInternalCalc,
                                                                            String sqlTotalNumberOfPieces,
                                                                            String sqlTotalNotDelivered,
                                                                            String sqlNotDeliveredCOG,
                                                                            String sqlBusinessUnits,
                                                                            String sqlDepartments,
                                                                            Date date,
                                                                            long processingBusinessUnitID,
                                                                            long internalBusinessUnitID,
                                                                            long processingPlantID,
                                                                            long internalPlantID,
                                                                            long plantDepartmentID,
                                                                            int plantDepartmentSelection,
                                                                            boolean perProduct,
                                                                            long routeControlId,
                                                                            long customerId,
                                                                            long departmentId,
                                                                            long distributionPointId,
                                                                            long deliveryPointId) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<DeliveryScan> ret = new ArrayList<>();

        try {

            String sqlStatement = "";
            int idx;
            long id;

            Language language = getSession().getCurrentLanguage();

            String[] sqlProducts = getProductSqlStrings(language, perProduct,
                    routeControlId, customerId, departmentId,
                    distributionPointId, deliveryPointId);

            String sqlProductsColumns = sqlProducts[0];
            String sqlProductsTables = sqlProducts[1];
            String sqlProductsWhere = sqlProducts[2];
            String sqlProductsGroupBy = sqlProducts[3];

            sqlStatement = "select x.customer_link_id, c.customernumber, c.name, \n"
                    + "       x.calcdeldate, \n"
                    + "       x.distributionpoint_link_id, \n"
                    + "       dp.distributionpointnumber, \n"
                    + "       dp.description, \n"
                    + "       dep.department_id, \n"
                    + "       dep.departmentnumber, \n"
                    + "       dep.description,\n"
                    + "       x.deliverypoint_link_id, \n"
                    + "       dlp.code, \n"
                    + "       dlp.description \n";

            if (scanByRoute) {
                sqlStatement += "       , x.routecontrol_id \n"
                        + "       ,x.routenumber\n"
                        + "       ,x.rdescription \n";
            }

            sqlStatement += "       , x.TotalNumberOfPieces \n"
                    + "       , x.TotalNotDelivered \n"
                    + "       , x.TotalNotDeliveredCOG \n"
                    + (perProduct ? ", x.product_link_id, x.code, x.proddesc \n" : "");

            // The inner query aggregates the scans. The outer query only adds customer,
            // distribution point, department and delivery point details.
            sqlStatement += "from   (select d.customer_link_id, \n"
                    + "                coalesce(d.planneddeliverydate, rc.drivingdate) calcdeldate,\n"
                    + "                d.distributionpoint_link_id, d.deliverypoint_link_id "
                    + (scanByRoute ? ", d.routecontrol_id, r.routenumber, max(r.description) rdescription\n" : "")
                    + sqlTotalNumberOfPieces
                    + " TotalNumberOfPieces \n"
                    + sqlTotalNotDelivered
                    + " TotalNotDelivered \n"
                    + sqlNotDeliveredCOG
                    + " TotalNotDeliveredCOG \n"
                    + sqlProductsColumns
                    + "         from   deliveryscan d\n"
                    + "         left   outer join(routecontrol rc\n"
                    + "         join   route r\n"
                    + "         on     r.route_id = rc.route_id) on rc.routecontrol_id = d.routecontrol_id\n"
                    + sqlProductsTables
                    + " where nvl(d.packingnote_id, 0) = 0 \n"
                    + sqlBusinessUnits
                    + sqlDepartments;

            // if scan by route then an additional filter is needed to filter the delivery date
            if (scanByRoute && date != null) {
                // The coalesce falls back to the first bound value, the system minimum date. A
                // scan with neither a planned delivery date nor a route driving date therefore
                // always passes the "<= date" test. Without the fallback, its NULL comparison
                // would drop it.
                sqlStatement += "\n" + "     and  coalesce(d.planneddeliverydate, rc.drivingdate, ?) <= ? \n";
            }

            // The group by includes the planned delivery date and the route driving date, so
            // calcdeldate has a single value per group. It also includes the route number, so that
            // column is valid when scanByRoute selects it.
            sqlStatement += sqlProductsWhere
                    + "         group  by d.customer_link_id, d.distributionpoint_link_id, d.deliverypoint_link_id,\n"
                    + "                   d.routecontrol_id, r.routenumber, d.planneddeliverydate, rc.drivingdate\n"
                    + (perProduct ? sqlProductsGroupBy : "") + " ) x \n";

            sqlStatement += " join deliverypoint dlp on dlp.deliverypoint_id = x.deliverypoint_link_id\n"
                    + " join customer_link c on c.customer_link_id = x.customer_link_id\n"
                    + " join distributionpoint dp\n"
                    + "    on dp.distributionpoint_id = x.distributionpoint_link_id\n"
                    + " join department dep\n"
                    + "    on dep.department_id = dp.department_id\n"
                    + "order by c.customernumber, x.distributionpoint_link_id, x.deliverypoint_link_id \n"
                    + (perProduct ? ", x.code" : "");

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in text order. First come the business unit ids (the internal
            // one only with internal calculation), then the department filter, then the date pair,
            // then the product filters.
            idx = 1;
            stmt.setLong(idx++, processingBusinessUnitID);
            if (hasInternalCalc)
                stmt.setLong(idx++, internalBusinessUnitID);

            // A selection of -1 means no plant department filter, so no placeholders are bound for
            // it. Otherwise the helper returns the next free index.
            if (plantDepartmentSelection != -1) {
                idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, idx,
                        plantDepartmentSelection, hasInternalCalc, plantDepartmentID,
                        plantDepartmentID, processingPlantID, internalPlantID,
                        this.getSession().getCurrentBusinessUnit().getPlant().getID());
            }

            // if scan by route then an additional filter is needed to filter the delivery date
            if (scanByRoute && date != null) {
                // These two binds must stay in this order: the minimum-date fallback first, then
                // the cut-off date, matching the two placeholders in the coalesce filter.
                stmt.setDate(idx++, ABSUtil.getABSMinDate());
                stmt.setDate(idx++, date);
            }

            if (perProduct) {
                if (customerId > 0)
                    stmt.setLong(idx++, customerId);
                if (routeControlId > 0)
                    stmt.setLong(idx++, routeControlId);
                if (departmentId > 0)
                    stmt.setLong(idx++, departmentId);
                if (distributionPointId > 0)
                    stmt.setLong(idx++, distributionPointId);
                if (deliveryPointId > 0)
                    stmt.setLong(idx++, deliveryPointId);
            }

            DeliveryScan ds = null;
            DistributionPointLink dpl = null;
            DistributionPoint dp = null;
            Department d = null;
            DepartmentLink dl = null;
            DeliveryPoint dlp = null;

            // The for header adds each DeliveryScan to the result after its row has been read.
            for (rs = stmt.executeQuery(); rs.next(); ret.add(ds)) {

                id = -1;

                // Column indexes follow the select list. Route columns are present only with
                // scanByRoute, and product columns only with perProduct.
                idx = 1;
                ds = new DeliveryScan();
                ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
                ds.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
                ds.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
                ds.getCustomerLink().setName(rs.getString(idx++));
                // A unique item link with id -1 serves only as the carrier for the planned
                // delivery date.
                ds.setUniqueItemLink(new UniqueItemLink(-1));
                // the calculated delivery date column fills both the calculated and the planned date
                ds.setCalculatedPlannedDeliveryDate(rs.getDate(idx));
                ds.getUniqueItemLink().setPlannedDeliveryDate(rs.getDate(idx++));

                id = rs.getLong(idx++);
                dpl = new DistributionPointLink(id);
                ds.setDistributionPointLink(dpl);

                dp = new DistributionPoint(id);
                dp.setDistributionPointNumber(rs.getLong(idx++));
                dp.setDescription(rs.getString(idx++));

                dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
                dpl.setDescription(dp.getDescription());

                d = new Department(rs.getLong(idx++));
                d.setNumber(rs.getLong(idx++));
                d.setDescription(rs.getString(idx++));
                dp.setDepartment(d);

                dl = new DepartmentLink(d.getID());
                dl.setDepartmentNumber(d.getNumber());
                dl.setDescription(d.getDescription());

                dpl.setDepartmentLink(dl);
                ds.setDepartmentLink(dl);

                id = rs.getLong(idx++);
                ds.setDeliveryPointLink(new DeliveryPointLink(id));
                dlp = new DeliveryPoint(id);
                dlp.setCode(rs.getString(idx++));
                dlp.setDescription(rs.getString(idx++));
                ds.getDeliveryPointLink().setCode(dlp.getCode());
                ds.getDeliveryPointLink().setDescription(dlp.getDescription());

                if (scanByRoute) {
                    ds.setRouteControl(new RouteControl(rs.getLong(idx++)));
                    // The driving date is taken from the calculated delivery date, which is the
                    // planned date when present and otherwise the route's driving date.
                    ds.getRouteControl().setDrivingDate(ds.getUniqueItemLink().getPlannedDeliveryDate());
                    ds.getRouteControl().setRoute(new Route());
                    ds.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                    ds.getRouteControl().getRoute().setDescription(rs.getString(idx++));
                }

                ds.setTotalNumberOfPieces(rs.getInt(idx++));

                // The not-delivered totals are read only when their fragments are non-blank.
                if (sqlTotalNotDelivered != null && !"".equalsIgnoreCase(sqlTotalNotDelivered.trim())) {
                    ds.setTotalNotDelivered(rs.getInt(idx++));
                }

                if (sqlNotDeliveredCOG != null && !"".equalsIgnoreCase(sqlNotDeliveredCOG.trim())) {
                    ds.setTotalNotDeliveredCOG(rs.getInt(idx++));
                }

                if (perProduct) {
                    ProductLink prodLink = new ProductLink(rs.getLong(idx++));
                    prodLink.setCode(rs.getString(idx++));
                    prodLink.setAllDescriptions(language, rs.getString(idx++));
                    ds.setProductLink(prodLink);
                }
            }

        } catch (Exception e) {
            // On any failure the caller gets null rather than a partially filled list.
            ret = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

}
