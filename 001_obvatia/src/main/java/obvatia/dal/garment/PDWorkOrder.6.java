package obvatia.dal.garment;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate < WorkOrder > implements IPDWorkOrder
{
   private final String selectForLineNumber = getSelectForLineNumberStatement();    
    
   /* builds the work order selection statement from the selection criteria and returns it in a list */
   private ArrayList getResultWO(SelectionCriteria sc, boolean onlyApproved, VisibleColumns visibleColumns, boolean hasAxapta) throws ServerArchipelException
   {
      ArrayList rsList = new ArrayList();
      if (getSession().getCurrentBusinessUnit() != null) {            
          try {
            hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
          } catch (Exception ex) {
            hasAxapta = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
          }
      }

      try
      {
         String sqlActPickListNumberSubSelect = "";
         String sqlHistPickListNumberSubSelect = "";
         SelectionCriteria.ConditionObject co;
         String stmp;

         if (sc != null)
         {
            co = sc.getConditionForField("retrieveDataOption");
            if (co != null)
            {
               setRetrieveDataOption(((Byte)co.value).byteValue());
               sc.removeCondition(co);
            }
            co = sc.getConditionForField("selectDate");
            if (co != null)
            {
               setDateSelect(((Integer)co.value).intValue());
               sc.removeCondition(co);
            }
            co = sc.getConditionForField("selectDateFrom");
            if (co != null)
            {
               setDateFrom((Date)co.value);
               sc.removeCondition(co);
            }
            co = sc.getConditionForField("selectDateTo");
            if (co != null)
            {
               setDateTo((Date)co.value);
               sc.removeCondition(co);
            }
         }         

         // correlated subquery for getting the Actual PickList Numbers for each row
         if(visibleColumns.SHOWCOLUMNPICKLISTACT) // only in case column is displayed
            sqlActPickListNumberSubSelect = " ,( SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber " +
                                            "  FROM " +
                                            "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " +
                                            " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S " +
                                            " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID" +
                                            " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID" +
                                            " AND UPPER(PLO.BASELINETABLE)='"+ "WORKORDERLINE" +"'"+
                                            " AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '"+"PL"+"' AND S.CODE <> '"+"40"+"' AND S.CODE <> '"+"60"+"'" +
                                            " AND PLO.BASELINETYPE=B.ORIGIN" + 
                                            " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID" +
                                            " AND WOL.WORKORDER_ID=B.WORKORDER_ID " +
                                            (isOracle112Compatible() ? "" : "order by picklistnumber")
                                            +") x " + 
											// filter on origin and work order of the outer row
											"  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" +
                                            " group by A.WORKORDER_ID) "; 

         // correlated subquery for getting the Historic PickList Numbers for each row
         if(visibleColumns.SHOWCOLUMNPICKLISTHIST) // only in case column is displayed
            sqlHistPickListNumberSubSelect = " ,( SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber " +
                                             "  FROM " +
                                             "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " +
                                             " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S " +
                                             " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID" +
                                             " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID" +
                                             " AND UPPER(PLO.BASELINETABLE)='"+ "WORKORDERLINE" +"'"+
                                             " AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '"+"PL"+"' AND S.CODE = '"+"60"+"'" +
                                             " AND PLO.BASELINETYPE=B.ORIGIN" + 
                                             " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID" +
                                             " AND WOL.WORKORDER_ID=B.WORKORDER_ID " +
                                             (isOracle112Compatible() ? "" : "order by picklistnumber")
                                             +") x " +
											 // filter on origin and work order of the outer row
                                             "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" +
                                             " group by A.WORKORDER_ID) "; 
                                            
         StringBuffer sqlStatement = new StringBuffer();

         
         sqlStatement.append("select A.workorder_id , A.workordernumber, A.neededdate , A.expectedcompletedate , A.status_id, " +
                             getCFsDescriptionSubSelect("A.status_id", "status") + ", " +
                             "r.route_id, " +
                             "r.routenumber, " +
                             "r.description, " +
                             "r.drivingday_id, " +
                             getCFsDescriptionSubSelect("r.drivingday_id", "day") +", " +
                             "customer.customer_id, " +
                             "customer.customernumber, " +
                             "customer.name," +
                             "C.wearer_id, " +
                             "B.WEARERNUMBER, " +
                             "B.WEARERNAME, " +
                             "A.SYSTEMUSER_ID,A.TIMESTAMP, " +
                             "B.WEAREREMPLOYMENT_LINK_ID ," +
                             "A.labelsprinted , " +
                             "A.picklistprinted , " +
                             "A.ALLOWPHASEDELIVERY, " +
                             "A.emblempicklistprinted , " +
                             "A.deliverfrom, " +
                             "s.code, " +
                             "A.businessunit_id, " +
                             "a.ordered, " +
                             "a.referencenumber, a.origin, " +
                             "(select count(wol.workorderline_id) from workorderline wol where wol.workorder_id = a.workorder_id and" +
                             " wol.purchaseorderline_id is not null), " +
                             "(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id), " +
                             "a.requestdate,a.entrydate,a.completiondate,a.pickdate,a.allowphasedelivery,A.REMARK,  " +
                             "a.billtocustomerrelated, a.customerowned, C.remark, a.availability, " +
                             "(select sum(wol.QUANTITYSUBSTITUTE) from workorderline wol where wol.workorder_id = a.workorder_id) " +
                             ",a.directinvoice, a.invoicebusinessunit_id , bu2.code, " +
                             "a.distributionpoint_link_id, dpoint.description, " +
                             " stm.serviceteam_id, stm.code, stm.description, " +
                             " A.AXAPTAVKONR, A.EXPORTED, A.EXPORTDATE, A.SLADELIVERYDATE, " +
                             "A.REASONCODE_ID, RC.CODE, RC.inventorytrigger, " +
                             getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID()+"")+","+
                             "A.STARTRENTFROM, A.STARTRENTDATE " +
                             (hasAxapta ? " , " + selectForLineNumber : "") +
                             ", a.plantdepartment_id, pld.code, pld.description, a.creationuser_id, a.webuser, a.replacement , a.workorderprinted, " +
                             "  dp1.distributionpoint_id, dept1.department_id,dept1.departmentnumber,dept1.description ," + 
                             "  dpoint.distributionpoint_id, dept2.department_id,dept2.departmentnumber,dept2.description ")
                             .append(" , c.dateinactive ")
                             .append(" , a.processingstockroom_id ")
                             .append(" , SR.REGISTERPICKINGFORWORKORDER ")
                             .append(" , SR.REGISTERPICKINGFORSALESNOTE ")
                             .append(" , SR.REGISTERPICKINGFORGENERALPOOL ")
                             .append(" , SR.REGISTERPICKINGFORCUSTOMERPOOL ")
							 .append(" , SR.REGISTERPICKINGFORSTOCKDELIVER  ")
                             .append(", A.DRIVERSALES, A.DRIVEREMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, A.TRUCK_ID, T.CODE, T.DESCRIPTION  ")
                             .append(", SR.CODE, SR.NAME ")
                             .append(", A.STOPNUMBER ")
                             .append(sqlActPickListNumberSubSelect)
                             .append(sqlHistPickListNumberSubSelect) 
                             .append(" , A.WORKORDERPICKED, A.RESERVATIONTIMESTAMP ")
                             .append(" , A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID ")
                            	.append(",(select cr.ranking from customerranking cr  where cr.customerranking_id = customer.customerranking_id)"+
                             ", a.fixedstockroom, a.expressorder, bu3.businessunit_id, bu3.code, pl.plant_id, pl.code ")
                             .append(", A.AVAILABILITYTIMESTAMP, A.MOVEDWEAREREMPLOYMENTLINK_ID ")
                             // wearer number, wearer name and customer number of the moved wearer employment link
                             .append(", (select movedWE.Wearernumber || '&'|| movedWE.Wearername || '&'|| c.customernumber\n")
                             .append("from weareremployment_link movedWE ,\n")
                             .append("distributionpoint dp,department d, customer c \n")
                             .append("where dp.distributionpoint_id = movedWE.Distributionpoint_Link_Id\n")
                             .append("and d.department_id = dp.department_id\n")
                             .append("and c.customer_id = d.customer_id\n")
                             .append("and movedWE.Weareremployment_Link_Id = A.movedweareremploymentlink_id) \n")
                             .append(", A.ORDERPRIORITY_ID ")
                             .append(visibleColumns.SHOWCOLUMNORDERPRIORITY ? ", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , "
                            		 + getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + getSession().getCurrentLanguage().getID()) : " ")
                             // ****************************************  FROM  **************************************************************
                             .append("from workorder A ")
                             .append("        left outer join EMPLOYEE E on A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID  ")
                             .append("        left outer join TRUCK T on A.TRUCK_ID = T.TRUCK_ID ")
                             .append(visibleColumns.SHOWCOLUMNORDERPRIORITY ? " LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id " : " ")
                             // processing stockroom with its managing business unit and plant
                             .append("        left outer join (stockroom sr join (businessunit bu3 join plant pl on bu3.plant_id = pl.plant_id) on sr.managedbybu_id = bu3.businessunit_id) on a.processingstockroom_id = sr.stockroom_id ")
                             .append("        left outer join route r on A.route_id = r.route_id ")
                             .append("        left outer join customer on A.customer_link_id = customer.customer_id ")
                             .append("        left outer join serviceteam stm on customer.serviceteam_id = stm.serviceteam_id ")
                             .append("        left outer join systemuser sysu on a.creationuser_id = sysu.systemuser_id ")
                             .append("        left outer join weareremployment_link B ")
                             .append("            on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID ")
                             .append("        left outer join  ") 
                             .append("              ( weareremployment BB left outer join wearer C  ")
                             .append("                                          on BB.wearer_id = C.wearer_id ) ")
                             .append("            on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ")
                             .append("        left outer join businessunit bu2 on a.invoicebusinessunit_id = bu2.businessunit_id ")
                             .append("        left outer join plantdepartment pld on a.plantdepartment_id = pld.plantdepartment_id ")
                             .append("    left outer join (  distributionpoint_link dpoint left outer join ")
                             .append("              ( distributionpoint p left outer join department dept2  ")
                             .append("                   on dept2.department_id = p.department_id ) ")
                             .append("                  on dpoint.distributionpoint_id = p.distributionpoint_id ) ")
                             .append("    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ")
                             // distribution point and department of the wearer employment link
                             .append("    left outer join ")
                             .append("     (weareremployment_link wel left outer join    ")
                             .append("     (distributionpoint_link dp_link left outer join      ")
                             .append("      ( distributionpoint dp1 left outer join department dept1  ")
                             .append("       on dept1.department_id = dp1.department_id )  ")
                             .append("      on dp1.distributionpoint_id = dp_link.distributionpoint_id)")
                             .append("        on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id)")
                             .append("      on A.weareremployment_link_id = wel.weareremployment_link_id ") 
                             // *****************************************  WHERE  *****************************************************
                             .append("      , status s, reasoncode rc ").append("where A.status_id = s.status_id and ")
                             .append(getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2 ? 
                                     " A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)"
                                     :"a.businessunit_id = ? ")
                             .append(" and a.reasoncode_id = rc.reasoncode_id  ");
                             // *****************************************  WHERE - Date(s)  *****************************************************
         
         String selectDateFilter = "";
         switch (getDateSelect())
         {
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
         
         // ***************************  WHERE - Selected options	  *****************************************
         ArrayList statusIn = new ArrayList();
         ArrayList statusNotIn = new ArrayList();
         ArrayList originIn = new ArrayList();
         ArrayList originNotIn = new ArrayList();
         if(onlyApproved) 
         {
        	statusNotIn = addValueToArray(statusNotIn, "05", null);        	
            
         	originNotIn = addValueToArray(originNotIn, 7, null);
         }
         else 
         {
            statusIn = addValueToArray(statusIn, "05", statusNotIn);
 	        sqlStatement.append(" and exists (select d.businessunit_id from businessunitsperusergroup d ,systemuser e where ")
 	        .append(" d.businessunit_id = a.businessunit_id and d.usergroup_id = e.usergroup_id and e.systemuser_id = ? )");   
         }
        
         ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew", "10", true);
         ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress", "20", false);
         ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress", "15", true);
         ArrayList statusesWithPriority = getStatusStrFromCondition(sc, "statuswithpriority", "25", true);
         ArrayList statusesComplete = getStatusStrFromCondition(sc, "statuscomplete", "30", true);
         ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled", "40", true);
         
         if(statusesNew != null)
         {
            if (!statusesNew.get(1).equals(""))
               statusNotIn = addValueToArray(statusNotIn, "10", null);
            if (!statusesNew.get(0).equals(""))
               statusIn = addValueToArray(statusIn, "10", statusNotIn);
         }
         if(statusesInProgress != null)
         {      
            if (!statusesInProgress.get(1).equals("")) 
               statusNotIn = addValueToArray(statusNotIn, "20", null);
            if (!statusesInProgress.get(0).equals("")) 
               statusIn = addValueToArray(statusIn, "20", statusNotIn);
         }
         if(statusesPicked != null)
         {
            if (!statusesPicked.get(1).equals(""))
               statusNotIn = addValueToArray(statusNotIn, "15", null);
            if (!statusesPicked.get(0).equals(""))
               statusIn = addValueToArray(statusIn, "15", statusNotIn);
         }    
         if(statusesWithPriority != null)
         {
            if (!statusesWithPriority.get(1).equals("")) 
               statusNotIn = addValueToArray(statusNotIn, "25", null);
            if (!statusesWithPriority.get(0).equals("")) 
               statusIn = addValueToArray(statusIn, "25", statusNotIn);
         }
         if(statusesComplete != null)
         {
            if (!statusesComplete.get(1).equals("")) 
               statusNotIn = addValueToArray(statusNotIn, "30", null);
            if (!statusesComplete.get(0).equals("")) 
               statusIn = addValueToArray(statusIn, "30", statusNotIn);
         }
         if(statusesCancelled != null)
         {
            if (!statusesCancelled.get(1).equals("")) 
               statusNotIn = addValueToArray(statusNotIn, "40", null);
            if (!statusesCancelled.get(0).equals("")) 
               statusIn = addValueToArray(statusIn, "40", statusNotIn);
         }
         
         //remove from the "in" list the elements present in the "notIn" list
         if (statusNotIn != null && statusNotIn.size()>0 && statusIn != null && statusIn.size()>0) 
         {
         	for (int i = 0; i < statusNotIn.size(); i++) 
         	{
         		int index = statusIn.indexOf(statusNotIn.get(i));
         		if(index>=0)
         			statusIn.remove(index);
         	}
         }

         //strings creation
         if(statusIn != null && statusIn.size()>0)
         {
  				sqlStatement.append(" AND s.code in ( ");
  				for (int i = 0; i < statusIn.size(); i++) {
  	        sqlStatement.append("'"+statusIn.get(i)+"'" +  ", ");
         }
          	sqlStatement.delete(sqlStatement.length()-2, sqlStatement.length()).append(") ");
         }
         else if(statusNotIn != null && statusNotIn.size()>0)
         {
       sqlStatement.append(" AND s.code not in ( ");
            for (int i = 0; i < statusNotIn.size(); i++) {
  	       sqlStatement.append("'"+statusNotIn.get(i)+"'" + ", ");
            }
            sqlStatement = sqlStatement.delete(sqlStatement.length()-2, sqlStatement.length()).append(") ");
         }

         SelectionCriteria.ConditionObject codept = null, cosubst = null;
         setExistSubst(0);
         if (sc != null)
         {
        	 //specific stockroom selection
        	 co = sc.getConditionForField("stockroomsel");
        	 if(co!=null)
        	 {
        		 long stockRoomID = ((Long)co.value).longValue();
        		 sqlStatement.append(" and a.processingstockroom_id="+stockRoomID+" ");
                 sc.removeCondition(co);	 
        	 }  
        	 
            co = sc.getConditionForField("nostockdeliv");
            if (co != null)
            {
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
            if (co != null)
            {
             sqlStatement.append(" and( ( a.weareremployment_link_id is not null ) or (a.origin = 6 ))");
             sc.removeCondition(co);
            }
            co = sc.getConditionForField("custsel");
            if (co != null)
            {
              setCustomerSelID(((Long) (co.value)).longValue());
              sqlStatement.append(" and( a.customer_link_id = ? or dept2.customer_id = ? )");
              sc.removeCondition(co);
            }
            co = sc.getConditionForField("poolselection");
            if (co != null)
            {
            	// Select all order items without recipient
               sqlStatement.append(" and   ( nvl(a.weareremployment_link_id, 0) = 0 and (a.origin not in ( 6 , 7))) ");
               sc.removeCondition(co);
            }
            co = sc.getConditionForField("stockReplenishmentSelection");
            if (co != null)
            {
            	// Select stock replenishment order items without recipient
               sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0 and a.origin = 12) ");
               sc.removeCondition(co);
            }
			codept = sc.getConditionForField("wo_deptnumber");
			stmp = "";
			if (codept != null) {
				stmp = " AND ( " + getOneWhereClause("wo_deptnumber",
						"dept1.departmentnumber", codept.relOperator,
						codept.value.toString());
				if (codept.relOperator != 13
						&& codept.relOperator != 14)
					stmp += " OR ";
				else
					stmp += " AND ";
				stmp += getOneWhereClause("wo_deptnumber",
						"dept2.departmentnumber", codept.relOperator,
						codept.value.toString())
						+ " ) ";
				sc.removeCondition(codept);
				sqlStatement.append(stmp);
			}
			codept = sc.getConditionForField("wo_deptname");
			stmp = "";
			if (codept != null) {
				stmp = " AND ( " + getOneWhereClause("wo_deptname",
						"dept1.description", codept.relOperator,
						"'" + codept.value.toString().replace("'", "''") + "'");
				if (codept.relOperator != 13
						&& codept.relOperator != 14)
					stmp += " OR ";
				else
					stmp += " AND ";
				stmp += getOneWhereClause("wo_deptname",
						"dept2.description", codept.relOperator,
						"'" + codept.value.toString().replace("'", "''") + "'")
						+ " ) ";
				sc.removeCondition(codept);
				sqlStatement.append(stmp);
			}
            cosubst = sc.getConditionForField("existSubstitutes");
            if (cosubst != null)
            {
              if(cosubst.value.toString().equals("Y")){setExistSubst(1);}
              if(cosubst.value.toString().equals("N")){setExistSubst(2);}
              sc.removeCondition(cosubst);
            }
            co = sc.getConditionForField("DRIVINGDAY");
            if (co != null)
            {
                // single quotes are doubled so the value stays inside the SQL literal
                sqlStatement.append(" AND R.DRIVINGDAY_ID IN (SELECT DAY_ID FROM DAY_DESC WHERE UPPER(DESCRIPTION)  LIKE UPPER('" + co.value.toString().replace("'", "''") + "%') AND LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " )");
                sc.removeCondition(co);
            }
            Iterator it = sc.getConditions().iterator();
    		ArrayList toRemove = new ArrayList();
    		while(it.hasNext()){
    			co = (SelectionCriteria.ConditionObject)it.next();
    			if(co.field.equals("origin") && co.boolOperator==9){
    				if(co.relOperator==1) {
    					originIn = addValueToArray(originIn, co.value.toString(), null);
                       	toRemove.add(co);
    				}
    				if(co.relOperator==2) {
                       	originNotIn = addValueToArray(originNotIn, co.value.toString(), originIn);
    					toRemove.add(co);
    				}
    			}
    		}
    		if(toRemove != null && toRemove.size() > 0) {
            	it = toRemove.iterator();
                while (it.hasNext()) 
                   sc.removeCondition((SelectionCriteria.ConditionObject)it.next());
			}
    		 //remove from the "in" list the elements present in the "notIn" list
    		if (originNotIn != null && originNotIn.size()>0 && originIn != null && originIn.size()>0) 
    		{
    	        for (int i = 0; i < originNotIn.size(); i++) 
    	        {
    	        	int index = originIn.indexOf(originNotIn.get(i));
    				if(index>=0)
    					originIn.remove(index);
    			}
    		}
            //strings creation
    		if(originIn != null && originIn.size()>0)
    		{
   				 sqlStatement.append(" AND a.origin in ( ");
   				 for (int i = 0; i < originIn.size(); i++) {
   		           sqlStatement.append(originIn.get(i)+ ", ");
   				 }
   		         sqlStatement = sqlStatement.delete(sqlStatement.length()-2, sqlStatement.length()).append(") ");
    		}
    		else if(originNotIn != null && originNotIn.size()>0)
    		{
      		         sqlStatement.append(" AND a.origin not in ( ");
      		         for (int i = 0; i < originNotIn.size(); i++) {
      		           sqlStatement.append(originNotIn.get(i)+ ", ");
      		       }
      		       sqlStatement = sqlStatement.delete(sqlStatement.length()-2, sqlStatement.length()).append(") ");
    		}
    		 
         }
         String sqlWhere = getSQLWhere(sc);
         if(sqlWhere != null)            
            sqlStatement.append(" AND " + sqlWhere);         

            rsList.add(sqlStatement.toString());            
            
         if(sqlWhere != null)
            rsList.add(sqlStatement.toString());
         return rsList;
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      return (null);
   }
   
   private ArrayList addValueToArray(ArrayList dest, Object value, ArrayList notIn)
   {
     if(dest !=null && 
        !dest.contains(value) &&
        (notIn == null || notIn.size()==0 || !notIn.contains(value))) 
        dest.add(value);
     return dest;
   }
   
   @Override
   public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
   {
      return getCollection(trans, sc, getSession().getCurrentLanguage());
   }

   @Override
   public ArrayList getCollection(Transaction trans, SelectionCriteria sc, Language language) throws ServerArchipelException
   {
      return getCollection(trans, sc, language, false);
   }
   
   private static class VisibleColumns
   {
      public boolean SHOWCOLUMNROUTE = false;     
      public boolean SHOWCOLUMNPLANTDEPT = false;  
      public boolean SHOWCOLUMNINVBU = false;     
      public boolean SHOWCOLUMNSEVTEAM = false;    
      public boolean SHOWCOLUMNTRUCK = false;     
      public boolean SHOWCOLUMNREASONCODE = false; 
      
      public boolean SHOWCOLUMNSTOCKROOM = false;  
      public boolean SHOWCOLUMNPICKLISTACT = false; 
      public boolean SHOWCOLUMNDRIVEREMPL = false;  
      public boolean SHOWCOLUMNORDERPRIORITY = false; 
      public boolean SHOWCOLUMNPICKLISTHIST = false;
   }
}
