package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; both builders below return only SQL fragments and run no query
 * themselves.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    /**
     * Builds a correlated subquery summing positive delivery-variation amounts. The outer
     * statement must supply aliases DIP (withDeliveryPoint), STOP and CUSTOMER (otherwise), plus
     * the table named by customerTable when internalCalculation is set. Bind order follows the
     * placeholders: status, delivery date (withDeliveryPoint only), delivery date bound, two
     * origins, then the business-unit pair (internal only), then one plant value.
     */
    private String getSqlCountsIn(boolean withDeliveryPoint, boolean internalCalculation,
                                    long plantDepartmentIn, long internalPlantDepartmentID, String customerTable) 
    {   
        // Every path overwrites this, so the empty start value is never returned.
        String sql = "";
        // IN over a list seeded with 0 keeps rows whose packing note is null, because nvl maps
        // null to 0 and that matches.
        if (withDeliveryPoint) {            
            sql = " SELECT SUM(DV.AMOUNT) \n" +
                    " FROM DELIVERYVARIATIONS DV " +
                    " WHERE ( nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                    "         (select 0 from dual \n" +
                    "           UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                    "          WHERE PN2.STATUS_ID = ? \n" +
                    "                AND PN2.ORIGIN = 2 \n" +
                    "                AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                    "                AND PN2.DELIVERYDATE = ?) \n" +
                    "       )\n" +
                    "       AND DV.DELIVERYDATE <= ? \n" +
                    "       AND (DV.ORIGIN = ? OR DV.ORIGIN = ?) \n" +
                    "       AND dv.distributionpoint_id = dip.distributionpoint_id \n" +
                    "       AND DV.AMOUNT > 0 \n"; 
        }
        else {
            // This branch joins its own DIP and DEP, so the outer query must not depend on them
            // here, but it still correlates on STOP and CUSTOMER.
            sql = "  select /*+index(dv XSP3DELVAR)*/\n" +
                    "   \n" +
                    "    SUM(DV.AMOUNT) \n" +
                    " FROM DELIVERYVARIATIONS DV " +
                    "       JOIN DISTRIBUTIONPOINT DIP\n" +
                    "         ON DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
                    "       JOIN DEPARTMENT DEP\n" +
                    "         ON DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n" +
                    " WHERE ( nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                    "         (select 0 from dual \n" +
                    "           UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                    "          WHERE PN2.STATUS_ID = ? \n" +
                    "                AND PN2.ORIGIN = 2 \n" +
                    "                AND PN2.STOP_ID = STOP.STOP_ID) \n" +
                    "       ) \n" +
                    "       AND DV.DELIVERYDATE <= ? \n" +
                    "       AND (DV.ORIGIN = ? OR DV.ORIGIN = ?) \n" +
                    "       AND DV.AMOUNT > 0 \n" +
                    "       AND DEP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n" +
                    "       AND STOP.STATUS IN (0, 3) \n" +
                    "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n" +
                    "              AND \n" +
                    "              NOT EXISTS (SELECT 1 FROM STOP s2, routestop rs2 \n" +
                    "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
                    "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
                    "                                AND s2.routestop_id = rs2.routestop_id \n" +
                    "                                AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID) \n" +
                    "             ) \n" +
                    "            OR \n" +
                    "           DIP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n" +
                    "       and not exists (select 1 FROM STOP s2  \n" +
                    "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
                    "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
                    "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n" +
                    "                                       or \n" +
                    "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n" +
                    "                                    ) \n" +
                    "                                AND s2.stop_id < stop.stop_id \n" +
                    "                       )"; 
        }        
        // customerTable is concatenated into the text, so it must be a table alias used by the
        // outer query, never user input.
        if (internalCalculation) {
            sql = sql  +  " \n" +
                    "AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                    "                   FROM customeractivities ca, productgroup pg, product p \n" +
                    "                   WHERE ca.customer_id = " + customerTable + ".customer_id \n" +
                    "                         AND ca.activity_id = pg.activity_id \n" +
                    "                         AND pg.productgroup_id = p.productgroup_id \n" +
                    "                         AND p.product_id = dv.product_id \n" +
                    "                         AND ca.processbusinessunit_id = ? \n" +
                    "                         AND ca.internalprocessingbu_id = ?) \n";
            
        }
        // Exactly one plant filter is appended in every case, so the statement always ends with
        // one more placeholder after any earlier ones.
        if (!internalCalculation) {
            // A positive id filters on that department; zero or negative switches the placeholder
            // meaning to a plant id, so the caller must bind the value matching this choice.
            if(plantDepartmentIn > 0){
                sql = sql + " \n" +
                        "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) ";
            }
            else{
                    // The subquery compares the plant of each variation's department; rows without
                    // a department still pass through the NVL test.
                    sql = sql + " \n" + 
                            " AND ( \n" +
                            "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
                            "    OR \n" +
                            "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
                            "     )" ; 
            }               
        } else {
            // Unlike the non-internal case, rows with no plant department are excluded here.
            if(internalPlantDepartmentID > 0){
                sql = sql + " \n" + "       AND DV.PLANTDEPARTMENT_ID = ? ";
            }
            else{
                // A null PLANTDEPARTMENT_ID makes the subquery empty, so such rows never match.
                sql = sql + " \n" +
                        " AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" ;
            }  
        }
        
        return sql;
    }

    /**
     * Counterpart of getSqlCountsIn for clean-count deliveries. The sum is QUANTITY plus
     * QUANTITYCOG; if either column is null in every row, its SUM is null and so is the total.
     * Bind order: status, delivery date, date bound, process business unit, then internal unit
     * only when internalCalculation is set.
     */
    private String getSqlCountsOut(boolean withDeliveryPoint, boolean internalCalculation, String customerTable) {
        String sql = "";
        if (withDeliveryPoint) {            
            // The delivery-date placeholder is present in both branches here, unlike
            // getSqlCountsIn where only the delivery-point branch has it.
            sql = " SELECT SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) FROM CLEANCOUNTDELIVERY CCD " +
                    " WHERE ( nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
                    "         (select 0 from dual \n" +
                    "          UNION ALL \n" +
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                    "          WHERE PN2.STATUS_ID = ? \n" +
                    "               AND PN2.ORIGIN = 2 \n" +
                    "               AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                    "               AND PN2.DELIVERYDATE = ?) \n" +
                    "       )\n" +
                    "       AND CCD.DELIVERYDATE <= ? " +
                    "\t\t\t\tAND CCD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " + 
                    " \n"; 
        }
        else {
            // When STOP has no delivery point, packing notes for any delivery point match;
            // otherwise only those of the stop's point.
            sql = 
        " SELECT /*+index(ccd XSPCLEANCOUNTDELIVERY)*/ \n" +
        "        SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n" +
        " FROM CLEANCOUNTDELIVERY CCD \n" + 
        "        join distributionpoint dip\n" +
        "         on dip.distributionpoint_id = ccd.distributionpoint_id\n" +           
        "       join department dep\n" +
        "         on dep.department_id = dip.department_id\n" +
        " WHERE ( nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
        "          WHERE PN2.STATUS_ID = ? \n" +
        "               AND PN2.ORIGIN = 2 \n" +
        "               AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
        "               AND (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 OR PN2.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n" +
        "               AND PN2.DELIVERYDATE = ?) \n" +
        "       )\n" +
        "       AND CCD.DELIVERYDATE <= ? \n" +
        "       AND DEP.CUSTOMER_ID = " + customerTable + ".CUSTOMER_ID \n" +
        "       AND STOP.STATUS IN (0, 3) \n"+ 
        "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n" +
        "              AND \n" +
        "              NOT EXISTS(SELECT 1 FROM STOP s2, routestop rs2\n" +
        "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
        "                                AND s2.customer_link_id = stop.Customer_Link_Id\n" +
        "                                AND s2.routestop_id = rs2.routestop_id\n" +
        "                                AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)" +
        "             ) \n" +
        "            OR \n" +
        "            DIP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n" +
        "       and not exists (select 1 FROM STOP s2  \n" +
        "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
        "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
        "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n" +
        "                                       or \n" +
        "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n" +
        "                                    ) \n" +
        "                                AND s2.stop_id < stop.stop_id \n" +
        "                       )"; 
        }               

        // The EXISTS is opened here and left unclosed so the optional internal condition can be
        // added before the closing parenthesis.
        sql = sql + 
                " \n" +
                "AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                "                   FROM customeractivities ca, productgroup pg, product p \n" +
                "                   WHERE ca.customer_id = " + customerTable + ".customer_id \n" +
                "                         AND ca.activity_id = pg.activity_id \n" +
                "                         AND pg.productgroup_id = p.productgroup_id \n" +
                "                         AND p.product_id = ccd.product_id \n" +
                "                         AND ca.processbusinessunit_id = ? ";
        
        if (internalCalculation) {
            sql = sql + "\n" +
                    "                         AND ca.internalprocessingbu_id = ? ";
            
        }
        
        // Closes the EXISTS opened above; it must stay last or the fragment will not parse.
        sql = sql + ") " ; 
        
        return sql;
    }
    
}
