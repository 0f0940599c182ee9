package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    private ArrayList getResultWOForDynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr) throws ServerArchipelException {
        ArrayList rsList = new ArrayList();
        try {
            if (sc != null) {
                ConditionObject co;
                co = sc.getConditionForField("retrieveDataOption");
                if (co != null) {
                    this.setRetrieveDataOption(((Byte) co.value).byteValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDate");
                if (co != null) {
                    this.setDateSelect(((Integer) co.value).intValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDateFrom");
                if (co != null) {
                    this.setDateFrom((Date) co.value);
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDateTo");
                if (co != null) {
                    this.setDateTo((Date) co.value);
                    sc.removeCondition(co);
                }
            }

            StringBuffer sqlStatement = new StringBuffer();

            sqlStatement.append(
                    " from workorder A "
                            + ((sc.getVisibleColumns().contains(71) || sc.getVisibleColumns().contains(72))
                                    ? "        left outer join EMPLOYEE E on A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID  "
                                    : " ")
                            + "        left outer join (stockroom sr join (businessunit bu3 join plant pl on bu3.plant_id = pl.plant_id) on sr.managedbybu_id = bu3.businessunit_id) on a.processingstockroom_id = sr.stockroom_id "
                            + ((sc.getVisibleColumns().contains(96) || sc.getVisibleColumns().contains(97))
                                    ? "        left outer join systemuser approvalu on a.approvaluser_id = approvalu.systemuser_id "
                                    : " ")
                            + "        left outer join systemuser sysu on a.creationuser_id = sysu.systemuser_id "
                            + "        left outer join weareremployment_link B \n"
                            + "                    on A.weareremployment_link_id = \n"
                            + "                       B.WEAREREMPLOYMENT_LINK_ID ");

            // OPR
            boolean priorityUsedAsSelectionCriteria = sc.getConditionForField("PRIORITY_CODE") != null || sc.getConditionForField("SEQUENCENUMBER") != null;
            if (priorityUsedAsSelectionCriteria 
                        || sc.getVisibleColumns().contains(58)
                        || sc.getVisibleColumns().contains(61)
                        || sc.getVisibleColumns().contains(59)
                        || sc.getVisibleColumns().contains(62)
                        || sc.getVisibleColumns().contains(60)
                        ) {
                sqlStatement.append(
                    " LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ");
            }
            
            // POHOP
            boolean poPriorityUsedAsSelectionCriteria = sc.getConditionForField("INTERNAL_PO_PRIORITY_CODE") != null 
                    || sc.getConditionForField("INTERNAL_PO_PRIORITY_NUMBER") != null;
            if (poPriorityUsedAsSelectionCriteria 
                        || sc.getVisibleColumns().contains(109)
                        || sc.getVisibleColumns().contains(110)
                        || sc.getVisibleColumns().contains(111)
                        || sc.getVisibleColumns().contains(112)
                        || sc.getVisibleColumns().contains(113)
                        ) {
                sqlStatement.append(" left join purchaseorderheader poh"
                    + " on A.Referencenumber = to_char(poh.purchaseordernumber) "
                    + " left join orderpriority pohop on poh.orderpriority_id = pohop.orderpriority_id ");
            }
            
            // R
            boolean routeUsedAsSelectionCriteria = sc.getConditionForField("ROUTENUMBER") != null || sc.getConditionForField("DRIVINGDAY") != null;
            if (routeUsedAsSelectionCriteria || sc.getVisibleColumns().contains(4)
                        || sc.getVisibleColumns().contains(5)
                        || sc.getVisibleColumns().contains(6)) {
                sqlStatement.append(" " + " left outer join route r on A.route_id = r.route_id ");
            }

            if (sc.getVisibleColumns().contains(8)
                        || sc.getVisibleColumns().contains(7)
                        || sc.getVisibleColumns().contains(20)
                        || sc.getVisibleColumns().contains(15)
                        || sc.getVisibleColumns().contains(33)
                        || sc.getVisibleColumns().contains(34)) {
                sqlStatement.append("   left outer join customer on A.customer_link_id = customer.customer_id "
                        + "        left outer join serviceteam stm on customer.serviceteam_id = stm.serviceteam_id ");
            }

            //If one of these fields This join will execute  
            if (sc.getVisibleColumns().contains(65)
                    || sc.getVisibleColumns().contains(115)
                    || sc.getVisibleColumns().contains(64)
                    || sc.getVisibleColumns().contains(66) || this.getTabNr() == 3) {
                sqlStatement.append("        left outer join " + "                ( weareremployment BB left outer join wearer C "
                        + "                                      on BB.wearer_id = C.wearer_id ) "
                        + "            on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ");
            }

            if (sc.getVisibleColumns().contains(26)
                        || sc.getVisibleColumns().contains(31)) {
                sqlStatement.append("        left outer join businessunit bu2 on a.invoicebusinessunit_id = bu2.businessunit_id ");
            }

            if (sc.getVisibleColumns().contains(39)
                        || sc.getVisibleColumns().contains(40)) {
                sqlStatement.append("        left outer join plantdepartment pld on a.plantdepartment_id = pld.plantdepartment_id ");
            }
            //If one of these fields This join will execute  
            if (sc.getVisibleColumns().contains(32)
                    || sc.getVisibleColumns().contains(9)
                    || sc.getVisibleColumns().contains(10)
                    || this.getTabNr() == 3) {
                sqlStatement.append("    left outer join (  " + "distributionpoint_link dpoint left outer join           " + "    ( distributionpoint p left outer join department dept2 "
                        + "                    on dept2.department_id = p.department_id ) " + "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) "
                        + "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ");
            }
            //If one of these fields This join will execute  
            if (sc.getVisibleColumns().contains(9)
                    || sc.getVisibleColumns().contains(10)
                    || sc.getVisibleColumns().contains(64)
                    || sc.getVisibleColumns().contains(65)
                    || sc.getVisibleColumns().contains(115)
                    || sc.getVisibleColumns().contains(66)) {
                sqlStatement.append("    left outer join      "
                        + "(weareremployment_link wel left outer join         (distributionpoint_link dp_link left outer join           "
                        + " ( distributionpoint dp1 left outer join department dept1 "
                        + "        on dept1.department_id = dp1.department_id )       "
                        + " on dp1.distributionpoint_id = dp_link.distributionpoint_id) "
                        + "       on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id)      "
                        + "on A.weareremployment_link_id = wel.weareremployment_link_id ");
            }

            if (sc.getVisibleColumns().contains(57)
                    || sc.getVisibleColumns().contains(56)
                    || sc.getVisibleColumns().contains(55)) {
                sqlStatement.append("left outer join(weareremployment_link movedWE\n"
                          + "  join distributionpoint dp\n"
                          + "    on dp.distributionpoint_id = movedWE.Distributionpoint_Link_Id\n"
                          + "  join department d\n"
                          + "    on d.department_id = dp.department_id\n"
                          + "  join customer movedCust\n"
                          + "    on movedCust.customer_id = d.customer_id) on movedWE.Weareremployment_Link_Id = A.movedweareremploymentlink_id");
            }

            sqlStatement.append("      , status s, reasoncode rc where A.status_id = s.status_id and "
                + " a.reasoncode_id = rc.reasoncode_id  ");

            sqlStatement.append(" and "
                    + ((this.getRetrieveDataOption() != 0) && (this.getRetrieveDataOption() != 2)
                    ? " A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)"
                            : "a.businessunit_id = ? "));

            //Dateselect:
            String selectDateFilter = "";
            
            switch (getDateSelect()) {
                case 2:
                    selectDateFilter = " and ? <= A.entryDate and A.entryDate <= ? ";
                    break;
                case 3:
                    selectDateFilter = " and ? <= A.neededDate and A.neededDate <= ? ";
                    break;
                case 4:
                    selectDateFilter = " and ? <= A.requestDate and A.requestDate <= ? ";
                    break;
                case 5:
                    selectDateFilter = " and ? <= A.internalShippingDate and A.internalShippingDate <= ? ";
                    break;
                case 6:
                    selectDateFilter = " and ? <= A.expectedCompleteDate and A.expectedCompleteDate <= ? ";
                    break;
            }
            sqlStatement.append(selectDateFilter);

            ArrayList statusIn = new ArrayList(); //String
            ArrayList statusNotIn = new ArrayList(); //String
            ArrayList originIn = new ArrayList();
            ArrayList originNotIn = new ArrayList();
            if (onlyApproved == true) {
                statusNotIn = addValueToArray(statusNotIn, "05", null);
                originNotIn = addValueToArray(originNotIn, 7, null);
            } else {
                if (tabNr == 7) {
                    statusIn = addValueToArray(statusIn, "05", statusNotIn);
                    sqlStatement.append(" and A.approvedbycustomer = 1");
                } else {
                    statusIn = addValueToArray(statusIn, "05", statusNotIn);
                    sqlStatement.append(" and A.approvedbycustomer != 1");
                }

                sqlStatement.append(" and exists (select d.businessunit_id from businessunitsperusergroup d ,systemuser e where  d.businessunit_id = a.businessunit_id and d.usergroup_id = e.usergroup_id and e.systemuser_id = ? )");
            }

            ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew", "10", true);
            ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress", "20", false);
            ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress", "15", true);
            ArrayList statusesWithPriority = getStatusStrFromCondition(sc, "statuswithpriority", "25", true);
            ArrayList statusesComplete = getStatusStrFromCondition(sc, "statuscomplete", "30", true);
            ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled", "40", true);
            if (statusesNew != null) {
                if (!statusesNew.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "10", null);
                }
                if (!statusesNew.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "10", statusNotIn);
                }
            }

            if (statusesInProgress != null) {
                if (!statusesInProgress.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "20", null);
                }
                if (!statusesInProgress.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "20", statusNotIn);
                }
            }

            if (statusesPicked != null) {
                if (!statusesPicked.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "15", null);
                }
                if (!statusesPicked.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "15", statusNotIn);
                }
            }

            if (statusesWithPriority != null) {
                if (!statusesWithPriority.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "25", null);
                }
                if (!statusesWithPriority.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "25", statusNotIn);
                }
            }

            if (statusesComplete != null) {
                if (!statusesComplete.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "30", null);
                }
                if (!statusesComplete.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "30", statusNotIn);
                }
            }

            if (statusesCancelled != null) {
                if (!statusesCancelled.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "40", null);
                }
                if (!statusesCancelled.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "40", statusNotIn);
                }
            }

            if ((statusNotIn != null) && (statusNotIn.size() > 0) && (statusIn != null) && (statusIn.size() > 0)) {
                for (int i = 0; i < statusNotIn.size(); i++) {
                    int index = statusIn.indexOf(statusNotIn.get(i));
                    if (index >= 0) {
                        statusIn.remove(index);
                    }
                }
            }
            if ((statusIn != null) && (statusIn.size() > 0)) {
                sqlStatement.append(" AND s.code in ( ");
                for (int i = 0; i < statusIn.size(); i++) {
                    sqlStatement.append("'" + statusIn.get(i) + "'" + ", ");
                }
                sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
            } else if ((statusNotIn != null) && (statusNotIn.size() > 0)) {
                sqlStatement.append(" AND s.code not in ( ");
                for (int i = 0; i < statusNotIn.size(); i++) {
                    sqlStatement.append("'" + statusNotIn.get(i) + "'" + ", ");
                }
                sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
            }

            ConditionObject codept = null;
            ConditionObject cosubst = null;
            this.setExistSubst(0);
            ConditionObject co;
            if (sc != null) {
                co = sc.getConditionForField("stockroomsel");
                if (co != null) {
                    long stockRoomID = ((Long) co.value).longValue();
                    sqlStatement.append(" and a.processingstockroom_id=" + stockRoomID + " ");
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("nostockdeliv");
                if (co != null) {
                    originNotIn = addValueToArray(originNotIn, 8, null);
                    originNotIn = addValueToArray(originNotIn, 9, null);
                    sc.removeCondition(co);
                }
                
                co = sc.getConditionForField("stockdeliv");
                if (co != null) {                   
                    sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0)");
                    originIn = addValueToArray(originIn, 8, originNotIn);
                    originIn = addValueToArray(originIn, 9, originNotIn);
                    sc.removeCondition(co);
                }
                
                co = sc.getConditionForField("allgarmsel");
                if (co != null) {
                    sqlStatement.append(" and( ( a.weareremployment_link_id is not null ) or (a.origin = 6 ))");
                    sc.removeCondition(co);
                }
                

                co = sc.getConditionForField("custsel");
                if (co != null) {
                    sqlStatement.append(" and( a.customer_link_id = ? or "
                            + " dept2.customer_id =  ? )");
                }

                co = sc.getConditionForField("poolselection");
                if (co != null) {
                    sqlStatement.append(" and   ( nvl(a.weareremployment_link_id, 0) = 0 and (a.origin not in ( 6 , 7 , 12))) ");
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("stockReplenishmentSelection");
                if (co != null) {
                    sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0 and a.origin = 12) ");
                    sc.removeCondition(co);
                }

                codept = sc.getConditionForField("wo_deptnumber");
                String stmp = "";
                if (codept != null) {
                    stmp = " AND ( " + getOneWhereClause("wo_deptnumber", "dept1.departmentnumber", codept.relOperator, codept.value.toString());
                    if ((codept.relOperator == 13) || (codept.relOperator == 14)) {
                        stmp += " AND ";
                    } else {
                        stmp += " OR ";
                    }
                    stmp += getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", codept.relOperator, codept.value.toString()) + " ) ";
                    sc.removeCondition(codept);
                    sqlStatement.append(stmp);
                }
                codept = sc.getConditionForField("wo_deptname");
                stmp = "";
                if (codept != null) {
                    // quotes inside the value are doubled so the SQL literal stays closed
                    String deptName = codept.value.toString().replace("'", "''");
                    stmp = " AND ( " + getOneWhereClause("wo_deptname", "dept1.description", codept.relOperator, "'" + deptName + "'");
                    if ((codept.relOperator == 13) || (codept.relOperator == 14)) {
                        stmp += " AND ";
                    } else {
                        stmp += " OR ";
                    }
                    stmp += getOneWhereClause("wo_deptname", "dept2.description", codept.relOperator, "'" + deptName + "'") + " ) ";
                    sc.removeCondition(codept);
                    sqlStatement.append(stmp);
                }
                cosubst = sc.getConditionForField("existSubstitutes");

                if (cosubst != null) {
                    if (cosubst.value.toString().equals("Y")) {
                        this.setExistSubst(1);
                    }
                    if (cosubst.value.toString().equals("N")) {
                        this.setExistSubst(2);
                    }
                    sc.removeCondition(cosubst);
                }
                
                co = sc.getConditionForField("DRIVINGDAY");                
                
                if(co != null) {
                    sqlStatement.append(" AND R.DRIVINGDAY_ID IN (SELECT DAY_ID FROM DAY_DESC WHERE UPPER(DESCRIPTION)  LIKE UPPER('" + co.value.toString().replace("'", "''")+"%')" + " AND LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " )") ;
                    sc.removeCondition(co);
                }
                 
                //
                // BEGIN ORIGIN, if IN and NOT IN
                //
                Iterator it = sc.getConditions().iterator();
                ArrayList toRemove = new ArrayList();
                while (it.hasNext()) {
                    co = (ConditionObject) it.next();
                    if ((co.field.equals("origin")) && (co.boolOperator == 9)) {
                        if (co.relOperator == 1) {
                            originIn = addValueToArray(originIn, co.value.toString(), null);
                            toRemove.add(co);
                        }
                        if (co.relOperator == 2) {
                            originNotIn = addValueToArray(originNotIn, co.value.toString(), originIn);
                            toRemove.add(co);
                        }
                    }
                }
                if ((toRemove != null) && (toRemove.size() > 0)) {
                    it = toRemove.iterator();
                    while (it.hasNext()) {
                        sc.removeCondition((ConditionObject) it.next());
                    }
                }
                if ((originNotIn != null) && (originNotIn.size() > 0) && (originIn != null) && (originIn.size() > 0)) {
                    for (int i = 0; i < originNotIn.size(); i++) {
                        int index = originIn.indexOf(originNotIn.get(i));
                        if (index >= 0) {
                            originIn.remove(index);
                        }
                    }
                }
                if ((originIn != null) && (originIn.size() > 0)) {
                    sqlStatement.append(" AND a.origin in ( ");
                    for (int i = 0; i < originIn.size(); i++) {
                        sqlStatement.append(originIn.get(i) + ", ");
                    }
                    sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
                } else if ((originNotIn != null) && (originNotIn.size() > 0)) {
                    sqlStatement.append(" AND a.origin not in ( ");
                    for (int i = 0; i < originNotIn.size(); i++) {
                        sqlStatement.append(originNotIn.get(i) + ", ");
                    }
                    sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
                }
                //
                // END ORIGIN, if IN and NOT IN
                //

                //
                // BEGIN PICKLISTNUMBER
                //
                co = sc.getConditionForField("pl.picklistnumber");
                if (co != null) {
                    sqlStatement.append(" AND 0 < (select count(1) "
                            + "          from workorderline      wol, "
                            + "               picklistlineorigin plo, "
                            + "               picklistline       pll, "
                            + "               picklist           pl "
                            + "         where PL.PICKLIST_ID = PLL.PICKLIST_ID "
                            + "           AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
                            + "           AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
                            + "           AND PLO.BASELINETYPE = A.ORIGIN "
                            + "           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                            + "           AND WOL.WORKORDER_ID = A.WORKORDER_ID ");
                    sqlStatement.append(" AND " + getOneWhereClause("pl.picklistnumber", "pl.picklistnumber", co.relOperator, co.value.toString()) + ")");
                    sc.removeCondition(co);
                }
                //
                // END PICKLISTNUMBER
                //

                //ITEM PICKING
                co = sc.getConditionForField("ADDEDTOITEMPICKINGPOOL");
                if (co != null) {
                    sqlStatement.append(" AND "
                            + getOneWhereClause("ADDEDTOITEMPICKINGPOOL", "A.ADDEDTOITEMPICKINGPOOL",
                            co.relOperator, co.value.toString().equals("Y") ? "1" : "0"));
                    sc.removeCondition(co);
                } 
            }
 
            SelectionCriteria copySC = null;
            Object osc = sc.makeCopy();
            if (osc instanceof SelectionCriteria) {
                copySC = (SelectionCriteria) osc;
            }
            if (copySC.getConditionForField("custsel") != null) {
                copySC.removeCondition(sc.getConditionForField("custsel"));
            }
            String sqlWhere = getSQLWhere(copySC);
            if (sqlWhere != null) {
                sqlStatement.append(" AND " + sqlWhere);
            }
            rsList.add(sqlStatement.toString());
            if (sqlWhere != null) {
                rsList.add(sqlStatement.toString());
            }
            return rsList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

}
