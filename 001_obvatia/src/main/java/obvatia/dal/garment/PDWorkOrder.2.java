package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    @Override
    public ArrayList getCollectionForLeanliftExport(Transaction trans, long[] poWO) {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        WearerEmployment we = null;
        Wearer w = null;
        String sqlStatement = "";
        StringBuffer ids = new StringBuffer("");
        for (int i = 0; i < poWO.length; i++)
            ids.append(String.valueOf(poWO[i]) + ", ");
        // The trailing -1 absorbs the last ", " and keeps the IN list valid when poWO is empty, in
        // which case the query matches no work order unless one has id -1. For poWO = {5, 7} the
        // list reads "5, 7, -1".
        ids.append("-1"); //Last dummy id
        try {
            // The first branch covers work orders linked to a wearer employment. The second covers
            // those with no link (null or 0), reached through their own distribution point, and
            // reports wearer number 0 and an empty remark. Both branches must keep the same 11
            // columns in the same order.
            sqlStatement =
                "select coalesce(c.legacycustomernumber, to_char(c.customernumber)), \n          " +
                "      coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber)),\n          " +
                "      w.wearernumber, wo.workordernumber,\n          " +
                "      coalesce(p.legacyproductcode, p.code), \n           " +
                "     pd.description, \n           " +
                "     coalesce(s.legacysizecode, s.code),\n          " +
                "      (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), \n                  " +
                "coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))\n            " +
                "              from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl\n            " +
                "              where wolx.workorderline_id = wolrx.workorderline_id and\n            " +
                "                    wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and\n            " +
                "                    sq.stockroomlocation_id = srl.stockroomlocation_id and\n            " +
                "                    wolx.workorder_id = wo.workorder_id\n            " +
                "              group by wolx.workorder_id), rpad(' ', 24)),w.remark " +
                "  from workorder wo, weareremployment we, wearer w, customer c, distributionpoint dip, department dep,\n         " +
                " workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, \n                 " +
                " qualitygrade q, product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s\n          " +
                "where wo.weareremployment_link_id = we.weareremployment_id and\n        " +
                "      we.wearer_id = w.wearer_id and\n     " +
                "       w.customer_id = c.customer_id and\n  " +
                "      we.distributionpoint_id = dip.distributionpoint_id and\n     " +
                "   dip.department_id = dep.department_id and\n      " +
                "  wo.workorder_id = wol.workorder_id and\n      " +
                "  wol.workorderline_id = wolr.workorderline_id and\n            " +
                "wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and\n            " +
                "srpg.qualitygrade_id = q.qualitygrade_id and\n            " +
                "wol.product_link_id = p.product_id and\n            " +
                "wol.sizedefinition_link_id = s.sizedefinition_id and\n            " +
                "p.recordpassivestock = 'Y' and\n            " +
                "p.active = 'Y' and\n            " +
                "p.volumeunits > 0 and\n            " +
                "wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0 " +
                "AND wo.WorkOrder_ID IN (" + ids.toString() + ")\n " +
                "group by wo.workorder_id, \n" +
                "        c.legacycustomernumber, c.customernumber,\n" +
                "        dep.legacydepartmentcode, dep.departmentnumber, \n" +
                "        w.wearernumber, wo.workordernumber,\n" +
                "        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment, w.remark\n" +

                "union all\n" +

                "select coalesce(c.legacycustomernumber, to_char(c.customernumber)), \n" +
                "       coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber)), \n" +
                "       0, wo.workordernumber, \n" +
                "       coalesce(p.legacyproductcode, p.code), \n" +
                "       pd.description, \n" +
                "       coalesce(s.legacysizecode, s.code),\n" +
                "       (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), \n" +
                "       coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))\n" +
                "         from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl\n" +
                "         where wolx.workorderline_id = wolrx.workorderline_id and\n" +
                "               wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and\n" +
                "               sq.stockroomlocation_id = srl.stockroomlocation_id and\n" +
                "               wolx.workorder_id = wo.workorder_id\n" +
                "         group by wolx.workorder_id), rpad(' ', 24)),'' \n" +
                " from workorder wo, distributionpoint dip, department dep, customer c,\n" +
                "       workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, \n" +
                "       qualitygrade q,  product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s\n" +
                "where nvl(wo.weareremployment_link_id, 0) = 0 and\n" +
                "      wo.distributionpoint_link_id = dip.distributionpoint_id and\n" +
                "      dip.department_id = dep.department_id and\n" +
                "      dep.customer_id = c.customer_id and\n" +
                "      wo.workorder_id = wol.workorder_id and\n" +
                "      wol.workorderline_id = wolr.workorderline_id and\n" +
                "      wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and\n" +
                "      srpg.qualitygrade_id = q.qualitygrade_id and\n" +
                "      wol.product_link_id = p.product_id and\n" +
                "      wol.sizedefinition_link_id = s.sizedefinition_id and\n" +
                "      p.recordpassivestock = 'Y' and\n" +
                "      p.active = 'Y' and\n" +
                "      p.volumeunits > 0 and\n" +
                "      wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0  " +
                "AND wo.WorkOrder_ID IN (" + ids.toString() + ")\n " +
                "group by wo.workorder_id, \n" +
                "        c.legacycustomernumber, c.customernumber,\n" +
                "        dep.legacydepartmentcode, dep.departmentnumber, \n" +
                "        wo.workordernumber,\n" +
                "        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment\n" +

                "order by 1, 2, 3, 4, 5, 7\n" +
                "        \n" +
                "        ";
            // The ids are concatenated into the SQL text rather than bound, so each distinct id
            // set yields a different statement text.
            stmt = con.prepareStatement(sqlStatement);

            // The language id is bound twice because each union branch has its own product_desc
            // join with a placeholder. Adding a placeholder before these shifts both indexes.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            // Rows come sorted by customer, department, wearer number, work order number, product
            // and size code.
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column meanings are carried over into WorkOrder fields as they are. Product code
                // goes to line number, description to remark, size to web user name, summed
                // quantity to deliverFrom, and location to the customer legal name. Any consumer
                // of this list depends on that mapping.
                WorkOrder wo = new WorkOrder();
                wo.setCustomer(new Customer());
                wo.getCustomer().setLegacyCustomerNumber(rs.getString(1));
                wo.setDepartment(new Department());
                wo.getDepartment().setLegacyDepartmentCode(rs.getString(2));
                // Wearer number 0 here marks a row from the unlinked branch.
                we = new WearerEmployment(rs.getLong(3));
                wo.setWorkOrderNumber(rs.getLong(4));
                wo.setLineNumber(rs.getString(5));
                wo.setRemark(rs.getString(6));
                wo.setWebUserName(rs.getString(7));
                // Column 8 is always 'N' or 'G' from the CASE expression, so it is never null. 'N'
                // comes from a new-garment quality grade, which makes replacement true.
                wo.setReplacement(rs.getString(8).equals("N"));
                wo.setDeliverFrom(rs.getLong(9));
                wo.getCustomer().setLegalName(rs.getString(10));
                w = new Wearer();
                w.setRemark(rs.getString(11));
                we.setWearer(w);
                wo.setWearerEmployment(we);
                al.add(wo);
            }
        } catch (Exception e) {
            // Failures are only logged. The caller gets whatever rows were read before the error,
            // or an empty list, and cannot tell this from a genuine short result.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            try {
                // Closes the result set and statement, while the connection stays owned by the
                // transaction. A close failure is only logged.
                DbUtils.close(rs, stmt);
            } catch (Exception exx) {
                ExceptionHandlerServer.handleWithLogOnly(exx, "");
            }
        }
        return al;
    }

    private String getStatusSelectSQL(ArrayList statusArrays, int relOperator) {
        // joins the non-empty condition of each status array: operator 10 takes index 0 joined by OR,
        // any other operator takes index 1 joined by AND
        String sqlConditionStatuses = "";
        ArrayList statusArray = null;
        int idx = relOperator == 10 ? 0 : 1;
        String relOpStr = (relOperator == 10) ? " OR " : " AND ";

        // Null entries in the list are skipped. When every selected condition is empty, the result
        // is "", so a caller must not append it after a bare WHERE or AND.
        Iterator it = statusArrays.iterator();

        while (it.hasNext()) {

            statusArray = (ArrayList) it.next();

            if ((statusArray != null) && !statusArray.get(idx).equals("")) {
                if (!sqlConditionStatuses.equals("")) {
                    // The operator goes only between two non-empty conditions, never at the start
                    // or end. The conditions are not wrapped in parentheses here.
                    sqlConditionStatuses = sqlConditionStatuses.concat(relOpStr);
                }
                sqlConditionStatuses = sqlConditionStatuses.concat((String) statusArray.get(idx));
            }
        }
        return sqlConditionStatuses;
    }

}
