package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    /**
     * Builds the in-scan count query in one of two shapes. The per-customer form binds the
     * customer id first and groups the count by distribution point, department and delivery point.
     * The other form is a bare count that references STOP, so it has to be embedded in a query
     * that joins a STOP row.
     */
    private String getSqlScansIn(boolean countPerCustomer, boolean hasInternalCalc, boolean onlyClosedSkipDepDestroyed
                                , long deliveryPointId, boolean checkOnCustomerDeliverySchemes) {  

        String sql = "";   
        
        if (countPerCustomer) {         
            sql = " SELECT WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n"+
                  "       , DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \n"+    
                  "       , dpy.deliverypoint_id, dpy.code, dpy.description \n"+                                              
                  "       , COUNT(distinct UINP.UNIQUEITEM_ID) \n"+
                  "  FROM UNIQUEITEMNONPOOL UINP\n"+
                  "       , WEARER, WEAREREMPLOYMENT WEMP, deliverypoint dpy \n"+
                  "       , distributionpoint dip, department dep \n"+
                  " WHERE UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n"+
                  "   AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
                  "   AND dip.department_id = dep.department_id \n"+
                  "   AND WEMP.WEARER_ID = WEARER.WEARER_ID\n"+
                  "   AND WEARER.CUSTOMER_ID = ?\n"+
                  "   AND EXISTS (SELECT --+index(ui XPKUNIQUEITEM) \n"+
                                 "                   1\n"+
                                 "               FROM UNIQUEITEM UI, STAY\n"+
                                 "               WHERE UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n";
        
            // The internal calculation branch needs two bind variables here, processing and
            // internal business unit, where the other branch needs one, so the bind order in the
            // caller depends on this flag.
            if (hasInternalCalc) {
                sql = sql +  "       AND EXISTS (SELECT ca.processbusinessunit_id \n"+
                             "                   FROM customeractivities ca, productgroup pg, product p \n"+
                             "                   WHERE ca.customer_id = WEARER.customer_id \n"+
                             "                         AND ca.activity_id = pg.activity_id \n"+        
                             "                         AND pg.productgroup_id = p.productgroup_id \n"+        
                             "                         AND p.product_id = UI.PRODUCT_ID \n"+        
                             "                         AND ca.processbusinessunit_id = ? \n"+        
                             "                         AND ca.internalprocessingbu_id = ?) \n";
            } else {
                sql = sql +  "                     AND UI.BUSINESSUNIT_ID = ? \n";
            }        
        
            sql = sql + 
                        "                     AND UI.STAY_ID = STAY.STAY_ID \n"+
                        "                     AND STAY.STAYTYPE = ? \n"+
                        "                     AND UI.STATUS_ID IN (?, ?) \n"+
                        "                     AND (UI.STAY_ID = ? \n"+
                        "                         OR \n"+
                        "                         (UI.PLANNEDDELIVERYDATE <= ? AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 \n"+
                        ( onlyClosedSkipDepDestroyed ? "                          AND STAY.STAYNR <> 37 \n" : "" )+
                        "                          AND STAY.STAYNR <> 36)\n"+
                        "                         )\n"+
                        "                     AND (UI.LASTINSCANDATE >= ? OR NVL(UI.LASTINSCANDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy'))\n"+
                        "               )\n"+
                        (checkOnCustomerDeliverySchemes ? "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = ?\n"+
                                                          "               AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n"
                                                         : "" )+
                        "\n"+
                        "   AND NOT EXISTS (SELECT /*+index(z XIF1UNIQUEITEMFLAG)*/ \n"+
                        "         Z.UNIQUEITEM_ID\n"+
                        "          FROM UNIQUEITEMFLAG Z, FLAG FL\n"+
                        "         WHERE Z.FLAG_ID = FL.FLAG_ID\n"+                                          
                        "           AND FL.INCLUDEINCOMPLETNESSCHECK = 'N'\n"+
                        "           AND Z.STARTDATE <= ?\n"+
                        "           AND Z.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID)\n"+                 
                        "   AND (NVL(WEARER.FLAGSTARTDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') OR WEARER.FLAGSTARTDATE > ?)\n"+
                        "   AND (NVL(WEMP.FLAGSTARTDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') OR WEMP.FLAGSTARTDATE > ?)\n"+
                        "   AND COALESCE( COALESCE( (SELECT LOCKER.DELIVERYPOINT_ID FROM LOCKER WHERE LOCKER.LOCKER_ID = WEMP.LOCKER_ID), \n"+
                        "                           (SELECT GARMENTDISPENSER.DELIVERYPOINT_ID FROM GARMENTDISPENSER WHERE  GARMENTDISPENSER.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID) )\n"+
                        "                 , WEMP.DELIVERYPOINT_ID) = dpy.deliverypoint_id \n "+ 
                          (deliveryPointId > 0 ? "   and dpy.deliverypoint_id = ? \n" : "")+
                        " GROUP BY WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n"+                 
                        "          , DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \n"+
                        "          , dpy.deliverypoint_id, dpy.code, dpy.description ";
           
        } else {
            // Stops with no delivery point count only when no other stop on the same route and
            // customer has the item's delivery point. The second not-exists keeps only the lowest
            // stop id among stops with the same delivery point, null included, so each item is
            // counted once per route.
            sql = " select /*+index(WEMP XIF683WEAREREMPLOYMENT) index(UINP XIF2UNIQUEITEMNONPOOL) index(UI XPKUNIQUEITEM)*/ \n"+
                  "   COUNT(UINP.UNIQUEITEM_ID) \n"+
                  " from uniqueitemnonpool uinp\n"+
                  "       join uniqueitem ui on ui.uniqueitem_id = uinp.uniqueitem_id \n"+
                  "       join weareremployment wemp on wemp.weareremployment_id = uinp.weareremployment_id \n"+
                  "       left outer join locker on locker.locker_id = wemp.locker_id\n"+
                  "       left outer join GARMENTDISPENSER on GARMENTDISPENSER.GARMENTDISPENSER_ID = wemp.GARMENTDISPENSER_ID \n"+
                  "       join wearer on wemp.wearer_id = wearer.wearer_id \n"+
                  "       , stay \n"+
                  " where wearer.customer_id = stop.customer_link_id\n"+
                  "       AND ui.stay_id = stay.stay_id\n"+
                  "        AND STAY.STAYTYPE = ? \n"+
                  "       AND UI.STATUS_ID in (?, ?) \n"+
                  "       AND (UI.STAY_ID = ? OR (UI.PLANNEDDELIVERYDATE <= ? \n"+
                  "                               AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 \n"+
                  ( onlyClosedSkipDepDestroyed ? "                               AND STAY.STAYNR <> 37 \n" : "")+
                  "                               AND STAY.STAYNR <> 36) \n"+
                  "           ) \n"+
                  "       AND STOP.STATUS IN ("+ 0 +", "+ 3 +") \n"+
                  "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n" +
                  "                AND \n"+
                  "              NOT EXISTS (SELECT 1 FROM STOP s2, routestop rs2 \n" +
                  "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n"+
                  "                                AND s2.customer_link_id = stop.Customer_Link_Id \n"+
                  "                                AND s2.routestop_id = rs2.routestop_id \n"+
                  "                                AND s2.deliverypoint_id = NVL( NVL(locker.DELIVERYPOINT_ID, GARMENTDISPENSER.DELIVERYPOINT_ID), wemp.DELIVERYPOINT_ID)) \n" +
                  "             ) \n"+
                  "            OR \n" +
                  "        NVL( NVL(locker.DELIVERYPOINT_ID, GARMENTDISPENSER.DELIVERYPOINT_ID), wemp.DELIVERYPOINT_ID) = STOP.DELIVERYPOINT_ID \n "+
                  "      ) \n"+
                  "       and not exists (select 1 FROM STOP s2 \n" +
                  "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n"+
                  "                                AND s2.customer_link_id = stop.Customer_Link_Id \n"+
                  "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n" +
                  "                                       or \n" +
                  "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n" +
                  "                                    ) \n"+
                  "                                AND s2.stop_id < stop.stop_id \n" +
                  "                       )"+
                  "       AND ( nvl(UI.LASTINSCANDATE, ?) >= ? ) \n"+        
                  "       and not exists (SELECT --+index(z XIF1UNIQUEITEMFLAG) \n "+
                  "                         Z.UNIQUEITEM_ID \n"+
                  "                       FROM UNIQUEITEMFLAG Z, flag fl \n"+
                  "                       WHERE z.flag_id = fl.flag_id \n"+
                  "                             and fl.includeincompletnesscheck = 'N' \n"+
                  "                             and Z.STARTDATE <= ? \n"+
                  "                             and z.uniqueitem_id = ui.uniqueitem_id) \n"+        
                  (checkOnCustomerDeliverySchemes ? "        and exists (select /*+index(cdd XPKCUSTOMERDELIVERYDAY)*/\n"+
                                                                       "              1\n"+
                                                                       "               from customerdeliveryday cdd\n"+
                                                                       "              where cdd.customer_id = stop.customer_link_id\n"+
                                                                       "                and cdd.deliverytype <> 'P'\n"+
                                                                       "                and cdd.typeofmerchadise = 2\n"+
                                                                       "                and cdd.day_id = ?)\n"
                                                                       : "" )+
                  "       and ( nvl( WEARER.FLAGSTARTDATE, ? ) >= ? ) \n"+ 
                  "       and ( nvl( WEMP.FLAGSTARTDATE, ? ) >= ? ) \n";
            
            // In this form the business unit filter comes last, after the flag date binds, unlike
            // the per-customer form where it sits inside the first exists; the binding code has to
            // follow each form's own order.
            if (hasInternalCalc) {
                sql = sql +  "       AND EXISTS (SELECT ca.processbusinessunit_id \n"+
                             "                   FROM customeractivities ca, productgroup pg, product p \n"+
                             "                         where ca.customer_id = stop.customer_link_id\n \n"+
                             "                         AND ca.activity_id = pg.activity_id \n"+        
                             "                         AND pg.productgroup_id = p.productgroup_id \n"+        
                             "                         AND p.product_id = UI.PRODUCT_ID \n"+        
                             "                         AND ca.processbusinessunit_id = ? \n"+        
                             "                         AND ca.internalprocessingbu_id = ?) \n";
            } else {
                sql = sql +  "       AND UI.BUSINESSUNIT_ID = ? \n";
            }  
  
        }        
        
        return sql;
    }
    
    /**
     * Binds the plant department filter to the prepared statement and returns the new
     * bind variable index.
     */
    public static final int bindVariablesForPlantDepartmentFilter(final PreparedStatement stmt
                                                                , int index              
        , final int plantDepartmentSelection
        , final boolean hasInternalCalc    
        , final long internalPlantDepartmentID
        , final long processingPlantDepartmentID
        , final long processingPlantID
        , final long internalPlantID 
        , final long currentPlantId
    ) throws SQLException {
        
        // Binds exactly the placeholders that getSqlForPlantDepartmentFilter writes for the same
        // arguments, so the two switches have to stay in step. Returns the next free index, so
        // when nothing is bound it returns index unchanged.
        int indexN = index;
        
        if (hasInternalCalc) {

            // A positive department id takes precedence over plantDepartmentSelection and binds a
            // single value.
            if (internalPlantDepartmentID > 0) {
                stmt.setLong(indexN++, internalPlantDepartmentID);
            } else {

                switch(plantDepartmentSelection) {
                    case 0:
                        stmt.setLong(indexN++, processingPlantID); 
                        stmt.setLong(indexN++, internalPlantID);                                 
                        break;
                        
                    case 1:
                        stmt.setLong(indexN++, processingPlantID); 
                        stmt.setLong(indexN++, internalPlantID);                                 
                        break;
                        
                    case 2:
                        stmt.setLong(indexN++, processingPlantID); 
                        stmt.setLong(indexN++, internalPlantID); 
                        break;    

                    // Selection 3 writes an empty filter, so nothing is bound.
                    case 3:
                        // No bind variables needed
                        break; 

                    case 4:
                        stmt.setLong(indexN++, internalPlantID);
                        break;
                        
                    case 5:
                        stmt.setLong(indexN++, processingPlantID);
                        break;

                    // Selections 6 and 7 compare the plant against the current plant.
                    case 6:
                        stmt.setLong(indexN++, currentPlantId);
                        break;

                    case 7:
                        stmt.setLong(indexN++, currentPlantId);
                        break;

                    default:
                      assert false; /* This shouldn't occur! */
                }
            }
              
        } else {

            // Without internal calculation exactly one value is bound: the department id when
            // positive, otherwise the processing plant id.
            if (processingPlantDepartmentID > 0) {
                stmt.setLong(indexN++, processingPlantDepartmentID); 
            } else {
                stmt.setLong(indexN++, processingPlantID); 
            }            
        }
        
        return indexN;
    }
    
    /**
     * Builds the sql that is required to retrieve a filter on the plant department 
     */
    public static final String getSqlForPlantDepartmentFilter(String plantDepartmentColumnName
            , final boolean hasInternalCalc
            , final long internalPlantDepartmentID
            , final long processingPlantDepartmentID
            , final int plantDepartmentSelection
    ) {
        
        String sql = "";
        
        if (hasInternalCalc) {

            if (internalPlantDepartmentID > 0) {
                sql = "\n       and ( "+ plantDepartmentColumnName +" = ?) \n"
                     +"           ";
            } else {
                
                // Selections 0 to 2 need two placeholders for processing and internal plant; 0 and
                // 1 keep those plants and 2 leaves them out.
                switch(plantDepartmentSelection) {
                    case 0:
                        sql =   "\n       and ( \n"
                               +"         (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "+ plantDepartmentColumnName +") IN (  "+ getParams(2) +"  )"
                               +"           ) ";
                        break;
                    case 1:
                        sql =   "\n       and ( \n"
                               +"         (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "+ plantDepartmentColumnName +") IN (  "+ getParams(2) +"  )"
                               +"           ) ";
                        break;
                    case 2:
                        sql =   "\n       and ( \n"
                               +"         (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "+ plantDepartmentColumnName +") NOT IN (  "+ getParams(2) +"  )"
                               +"           ) ";
                        break;
                    case 3:
                        sql = " ";
                        break;
                    case 4:
                    case 5:
                    case 6:                                           
                        // Selections 4, 5 and 6 share one equality test and differ only in which
                        // plant id the binder supplies.
                        sql =   "\n       and (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "+ plantDepartmentColumnName +"))";
                        break;
                    case 7:
                        sql =   "\n       and (? != (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "+ plantDepartmentColumnName +"))";
                        break; 
                    default:
                      assert false; /* This shouldn't occur! */
                }
            }
        
        } else {                       

            if (processingPlantDepartmentID > 0) {
                sql = "\n       AND "+ plantDepartmentColumnName +" = ? ";
            } else {
                // Without internal calculation only selection 7 gives an inequality; every other
                // value, including out-of-range ones, gives equality with one placeholder.
                switch(plantDepartmentSelection) {
                    case 7:
                        sql = "\n       and (? != (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "+ plantDepartmentColumnName +"))";
                        break;
                    default:
                        sql =   "\n       and (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "+ plantDepartmentColumnName +"))";  
                }
            }            
        }
        
        return sql;
    }    

    private String getSqlScansOut(boolean countPerCustomer, boolean hasInternalCalc, boolean scanByRoute
            , long processingPlantDepartmentID
            , long internalPlantDepartmentID, int plantDepartmentSelection, boolean onlyScansOutAndIn) {

        StringBuilder sql = new StringBuilder("");
        StringBuilder sql2 = new StringBuilder("");

            if (countPerCustomer) {
                sql.append("select count(distinct DS3.UNIQUEITEM_LINK_ID) \n")
                   .append("    from (select * \n")
                   .append("            from DELIVERYSCAN DS1 \n")
                   .append("           where nvl(DS1.PACKINGNOTE_ID, 0) = 0 \n")
                   .append("          union all \n")
                   .append("          select * \n")
                   .append("            from DELIVERYSCAN DS2 \n")
                   .append("           where nvl(DS2.PACKINGNOTE_ID, 0) in (select PN2.PACKINGNOTE_ID \n")
                   .append("                                                  from PACKINGNOTE PN2 \n")                
                   .append("                                                 where PN2.ORIGIN = 2 \n")
                   .append("                                                   and PN2.STATUS_ID = ? \n")
                   .append("                                                   and PN2.DELIVERYDATE = ?)) DS3 \n");
                   
            } else {            
                sql.append("select count(distinct DS3.UNIQUEITEM_LINK_ID) \n")
                   .append("   from DELIVERYSCAN DS3 \n")
                   .append("   join ROUTECONTROL RC on RC.ROUTECONTROL_ID = DS3.ROUTECONTROL_ID \n");
            }
            
            // The unique item and stay joins come before the packing note join and the where
            // clause, so that they end up in both halves when not counting per customer.
            if (onlyScansOutAndIn) {
                /* only items whose previous stay number is 30 or higher */
                sql.append("    join UNIQUEITEM ui on UI.UNIQUEITEM_ID = DS3.UNIQUEITEM_LINK_ID \n")       
                   .append("    join STAY STY on STY.STAY_ID = UI.PREVSTAY_ID and STY.STAYNR >= 30 \n");
            }           

            if (!countPerCustomer) {
                // sql2 is copied before the packing note join is appended, so it holds only the
                // select, the route control join and the optional stay join; the two halves then
                // differ only in how the packing note is matched.
                sql2.append(sql.toString());
                sql.append("    join PACKINGNOTE PN2 on PN2.PACKINGNOTE_ID = nvl(DS3.PACKINGNOTE_ID, 0) \n")
                   .append("   where PN2.ORIGIN = 2 AND PN2.STATUS_ID = ? AND PN2.STOP_ID = STOP.STOP_ID \n");

                // sql2 opens its own where clause here, which is why every line of the
                // non-customer sqlWhere starts with "and" and depends on one of these two where
                // clauses coming first.
                sql2.append("   where nvl(DS3.PACKINGNOTE_ID, 0) = 0 \n");       
            }
     
        StringBuilder sqlWhere = new StringBuilder("");
        
        if (countPerCustomer) {
            // In the per-customer form the where clause starts here, so the DS3 union in the from
            // clause must not carry a where of its own at the outer level; DELP and DIP come from
            // the enclosing query.
            sqlWhere.append("  where DS3.DELIVERYPOINT_LINK_ID = DELP.DELIVERYPOINT_ID \n")
                    .append("    and DS3.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID \n")
                    .append("    and nvl(DS3.PLANNEDDELIVERYDATE, ?) <= ? \n");
        } else {
            // These lines reference STOP and CUSTOMER from the enclosing query, so this form only
            // works as a correlated subquery inside a query that joins both.
            sqlWhere.append("     and RC.DRIVINGDATE <= ? \n")
                    .append("     and DS3.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n")
                    .append("     and STOP.STATUS in (0, 3) \n")
                    .append("     and ((nvl(STOP.DELIVERYPOINT_ID, 0) = 0  \n")
                    .append("           and not exists \n")
                    .append("              (select 1 \n")
                    .append("                  from STOP S2, ROUTESTOP RS2 \n")
                    .append("                 where S2.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n")
                    .append("                   and S2.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID \n")
                    .append("                   and S2.ROUTESTOP_ID = RS2.ROUTESTOP_ID \n")
                    .append("                   and S2.DELIVERYPOINT_ID = DS3.DELIVERYPOINT_LINK_ID))  \n")
                    .append("          or DS3.DELIVERYPOINT_LINK_ID = STOP.DELIVERYPOINT_ID) \n") 
                    .append("     and not exists (select 1 \n")
                    .append("            from STOP S2 \n") 
                    .append("           where S2.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n") 
                    .append("             and S2.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID \n") 
                    .append("             and ((STOP.DELIVERYPOINT_ID is null and S2.DELIVERYPOINT_ID is null) or \n")
                    .append("                 (STOP.DELIVERYPOINT_ID = S2.DELIVERYPOINT_ID)) \n") 
                    .append("             and S2.STOP_ID < STOP.STOP_ID) \n");
        }
        
        if (!onlyScansOutAndIn) {
            sqlWhere.append("    and (DS3.OUTSCANNODELIVERY = 0 or DS3.OUTSCANNODELIVERY = 2) ");
        }
        
        // The filter fragment may add zero, one or two bind variables depending on the flags and
        // the selection; bindVariablesForPlantDepartmentFilter must be called with the same
        // arguments at this point in the binding order so the indexes stay aligned.
        sqlWhere.append( getSqlForPlantDepartmentFilter("DS3.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection)+"\n" );
        sqlWhere.append("    and DS3.BUSINESSUNIT_ID = ? \n");

        // The extra internal processing business unit bind exists only when hasInternalCalc is
        // true, so the binder has to skip it otherwise.
        if (hasInternalCalc) {
            sqlWhere.append("    and DS3.INTERNALPROCESSINGBU_ID = ? \n");
        }
        
        sql.append(sqlWhere);
        
        if (!countPerCustomer) {
            sql2.append(sqlWhere);

            /* sum of the counts with and without packing note */
            sql.insert(0, "(").append(") + (" + sql2 + ")");
        }

        return sql.toString();
    }
}
