package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for work orders, reading the web overview list with its joined status,
 * route, wearer, invoice, distribution point and reason code data.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements obvatia.dal.garment.IPDWorkOrder
{

   /**
    * Builds one SQL statement from fixed joins, status filters, web search filters and the
    * remaining selection criteria, then binds placeholders in the order they appear. With
    * onlyCount the list holds a single Integer; otherwise it holds one WorkOrder per row. If an
    * exception is handed to ExceptionHandlerServer, the list may be null or partly filled.
    */
   @Override   
   public ArrayList getCollectionForWeb( Transaction trans,SelectionCriteria sc,Language language,boolean onlyCount) throws ServerArchipelException
   {

      Connection con = trans.getConnection();
      // A null language falls back to the session language, because the description subselects and
      // the reason code description need a language ID.
      if( language == null)
         language = getSession().getCurrentLanguage();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      PreparedStatement stmtCentral = null;
      ResultSet rsCentral = null;
      ArrayList alCentral = null;
      try
      {
         String sqlStatement = "";
         
         // The count query and the full query share the same FROM and WHERE, so both filter the
         // same rows.
         if( onlyCount )
            sqlStatement = "SELECT COUNT(1) ";
         else
            sqlStatement = "SELECT A.WORKORDER_ID,A.WORKORDERNUMBER,A.WEAREREMPLOYMENT_LINK_ID,A.STATUS_ID,A.BUSINESSUNIT_ID,A.ROUTE_ID,A.REQUESTDATE,A.ENTRYDATE,A.NEEDEDDATE,A.EXPECTEDCOMPLETEDATE,A.COMPLETIONDATE,A.REFERENCENUMBER, A.REMARK,A.CUSTOMEROWNED,A.BILLTOCUSTOMERRELATED,A.DELIVERFROM,A.ALLOWPHASEDELIVERY,A.LABELSPRINTED,A.EMBLEMPICKLISTPRINTED,A.PICKLISTPRINTED,A.CUSTOMER_LINK_ID,customer.name,A.SYSTEMUSER_ID,A.TIMESTAMP, S.CODE," +
               PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") +
               " AS STATUSDESC , " +
               "S.STATUSTYPE, S.FACTORYDESCRIPTION , " +
               "B.SEQUENCENUMBER, " +
               "R.ROUTENUMBER," +
               "R.DESCRIPTION," +
               "R.drivingday_id, " +
               PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") +
               ", " +
               "A.ORDERED," +
               "A.ORIGIN, " +
               "A.PICKDATE, " +
               "A.PICKUSER_ID, " +
               "C.WEARER_ID, " +
               "C.WEARERNUMBER, " +
               "C.FULLNAME, " +
               "C.SEARCHNAME, " +
               "C.CUSTOMEREMPLOYEENUMBER, " +
               "A.INVOICEHEADER_ID ," +
               "invoiceheader.invoicenumber, " +
               "BB.DISTRIBUTIONPOINT_ID, " +
               "dpoint.description, " +
               "dpoint.distributionpointnumber,  " +
               " p.department_id, " +
               "dept.departmentnumber, " +
               "dept.description, " +
               "A.DIRECTINVOICE,  " +
               "A.INVOICEBUSINESSUNIT_ID, " +
               "customer.Customernumber, " +
               "A.REASONCODE_ID, " +
               "RC.CODE, " +
               getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", language.getID() + "") +
               ",A.STARTRENTFROM, " +
               "A.STARTRENTDATE, " +
               "A.WORKORDERPICKED, " +
               "A.MOUNTINGORDER_ID, " +
               "(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)," +
               "A.MOUNTINGORDERSALES , " +
               "A.STOPNUMBER, " +
               "A.LASTPRINTED_DATE, " +
               "A.LASTPRINTEDSYSTEMUSER_ID, " +
               "A.AVAILABILITY, A.DRIVERSALES, " +
               "A.FIXEDSTOCKROOM, A.EXPRESSORDER ," +
               "A.AVAILABILITYTIMESTAMP, " +
               "A.APPROVEDBYCUSTOMER, A.WEBORDERAPPROVALDATE, A.WEBORDERAPPROVALUSER, A.WEBUSER, " +
               "RC.INVENTORYTRIGGER ";

         // STATUS and REASONCODE are inner joins through the WHERE clause, so a work order without
         // a matching status or reason code never appears. All other tables are outer joins and
         // can produce nulls, which the row reading below checks for.
         sqlStatement +=   " FROM WORKORDER A "+
            "    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID "+
            "    left outer join customer on A.customer_link_id = customer.customer_id "+
            " left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id "+ 
            "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID "+
            "    left outer join  "+
            "          ( weareremployment BB left outer join wearer C  "+
            "                           on BB.wearer_id = C.wearer_id ) "+
            "          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID "+
            "    left outer join (  distributionpoint_link dpoint left outer join "+
            "              ( distributionpoint p left outer join department dept  "+
            "                   on dept.department_id = p.department_id ) "+
            "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) "+ 
            "    on BB.distributionpoint_id = dpoint.distributionpoint_link_id "+
            ", STATUS S, REASONCODE RC "+
            "WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

         // The status checkboxes are collected into statusCode and joined with OR. The whole group
         // is added later inside one pair of parentheses, so it combines with the other conditions
         // by AND. Each status condition is removed from sc so that getSQLWhere does not translate
         // it into SQL a second time.
         boolean existStatusCond = false;
         String statusCode = "";
         if (sc != null && sc.getConditionForField("status_new") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
             sc.removeCondition(sc.getConditionForField("status_new"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                	// The first condition added sets existStatusCond, and every later one adds "
                	// OR" before its own text. For example, checking new and cancelled gives
                	// "S.CODE = '10' OR S.CODE = '40'".
                	statusCode += "  S.CODE = '10' ";
                	existStatusCond = true;
                 }
         }
         if (sc != null && sc.getConditionForField("status_inprogress") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
             sc.removeCondition(sc.getConditionForField("status_inprogress"));
	         if (co != null)
             if (((String) co.value).equals("Y"))
             {
                if( existStatusCond)
                	statusCode += " OR";
                else
                	existStatusCond = true;
		       	statusCode += " S.CODE = '15' OR S.CODE = '20' OR S.CODE = '25'";
             }
	     }
         Date completedDate = null;
         if (sc != null && sc.getConditionForField("status_completed") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
             sc.removeCondition(sc.getConditionForField("status_completed"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                	 // The completion date only limits completed orders. It is taken out of sc
                	 // whether it is used or not, and it adds one placeholder that is bound after
                	 // the web parameters.
                	 co = sc.getConditionForField( "completeddate");
                	 if( co != null)
                	 {
                		 completedDate = (Date)co.value;
                		 sc.removeCondition(co);
                	 }
                     if( existStatusCond)
                    	 statusCode += " OR";
                     else
                    	 existStatusCond = true;
                     statusCode += " (S.CODE = '30'"+(completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "")+")" ;
                 }
         }
         if (sc != null && sc.getConditionForField("status_cancelled") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
             sc.removeCondition(sc.getConditionForField("status_cancelled"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                     if( existStatusCond)
                    	 statusCode += " OR";
                     else
                    	 existStatusCond = true;
                     statusCode += " S.CODE = '40'";
                 }     	    
         }
         if (sc != null && sc.getConditionForField("status_waitForApprove") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
             sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                    if( existStatusCond)
                   	 statusCode += " OR";
                    else
                   	 existStatusCond = true;
                    // Code '05' with APPROVEDBYCUSTOMER other than 1 marks orders waiting for
                    // internal approval. The values 1 and 2 mark orders waiting for customer
                    // approval.
                    statusCode += " (S.CODE = '05' AND A.APPROVEDBYCUSTOMER != 1) ";
                 }     	    
         }   
         if (sc != null && sc.getConditionForField("status_waitForCustomerApprove") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForCustomerApprove");
             sc.removeCondition(sc.getConditionForField("status_waitForCustomerApprove"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                    if( existStatusCond)
                   	 statusCode += " OR";
                    else
                   	 existStatusCond = true;
                    statusCode += " (S.CODE = '05' AND A.APPROVEDBYCUSTOMER in (1,2))";
                 }     	    
         }   
         
         // values of the web search conditions, bound in the order of their placeholders
         ArrayList<Object> webParams = new ArrayList<>();
         SelectionCriteria.ConditionObject co = null;
         if (sc != null && sc.getConditionForField("webSearchProduct") != null)
         {    
        	co = sc.getConditionForField("webSearchProduct");
        	if( co != null)
        	{
                sqlStatement += " AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n" +
                "          FROM WORKORDERLINE WOL\n" + 
                "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n" +
                "          AND WOL.PRODUCT_LINK_ID = ?)"; 
                webParams.add(co.value);
        		sc.removeCondition(sc.getConditionForField("webSearchProduct"));
        	}
         }   
         if (sc != null && sc.getConditionForField("webSearchCustomer") != null)
         {
        	co = sc.getConditionForField("webSearchCustomer");
        	if( co != null)
        	{
                sqlStatement += " AND A.CUSTOMER_LINK_ID = ? "; 
                webParams.add(co.value);
        		sc.removeCondition(sc.getConditionForField("webSearchCustomer"));
        	}
         }   
         if (sc != null && sc.getConditionForField("webSearchCreatingWebUser") != null)
         {
        	co = sc.getConditionForField("webSearchCreatingWebUser");
        	if( co != null)
        	{
                sqlStatement += " AND A.WEBUSER = ? "; 
                webParams.add(String.valueOf(co.value));
        		sc.removeCondition(sc.getConditionForField("webSearchCreatingWebUser"));
        	}
         }   

         if (sc != null && sc.getConditionForField("webSupervisor") != null)
         {
        	 co = sc.getConditionForField("webSupervisor");
        	 if( co != null)
        	 {                 
                 // The login name is bound twice: once to match the web user and once to compare
                 // with A.WEBUSER. Approver level 2 sees every order of the customer, while level
                 // 1 sees only orders the supervisor created. This filter also adds the customer
                 // approval status to the OR group.
                 sqlStatement += " AND exists (select 1 from webusercustomer wuc, webuser wu where " +
                 		" wuc.customer_id = A.customer_link_id\r\n" +
                 		"   and wuc.webuser_id = wu.webuser_id\r\n" +
                 		"   and wu.loginname = ?"+
                 		"   and (wuc.workorderapprover = 2 or\r\n" +
                 		"       (wuc.workorderapprover = 1 and A.webuser = ?)))";                                 
                 webParams.add(String.valueOf(co.value));
                 webParams.add(String.valueOf(co.value));
                 if( existStatusCond)
                  	 statusCode += " OR";
                 else
                  	 existStatusCond = true;
                 statusCode += "  (S.CODE = '05' AND A.APPROVEDBYCUSTOMER in (1,2)) "; 
        		 sc.removeCondition(sc.getConditionForField("webSupervisor"));
        	 }
         }
         // Only conditions still left in sc become part of this generic WHERE text.
         String sqlWhere = getSQLWhere( sc);     
         if( sqlWhere != null)
            sqlStatement = sqlStatement.concat(" AND "+ sqlWhere);
   
         if( existStatusCond)
         	sqlStatement += " and (  "+  statusCode+ "  ) ";
           
         stmt = con.prepareStatement(sqlStatement );
         // The select list exists only when rows are read. Its two language placeholders, from the
         // status and day description subselects, come first and are skipped for the count query.
         int i = 1;
          if( !onlyCount)
             stmt.setLong(i++, language.getID());
          if( !onlyCount)
             stmt.setLong(i++, language.getID());
          for (Object webParam : webParams)
          {
             if( webParam == null)
                stmt.setNull(i++, Types.VARCHAR);
             else
                stmt.setObject(i++, webParam);
          }
          if( completedDate != null)
        	  stmt.setDate(i++, completedDate);
   
          if( sqlWhere != null)
          {
             // The generic criteria placeholders come last and start at the current index.
             doBindVariables(i++, stmt, sc);
          }
         rs = stmt.executeQuery();    
   
         al = new ArrayList(rs.getFetchSize());
         int idx = 1;
         
         while (rs.next())
         {
            idx = 1;
            // A count query returns one row, so the method returns after reading it.
            if( onlyCount)
            {
               int count = rs.getInt(idx);
               al.add(count);
               return al;
            }
            
            // Columns are read strictly by position, so idx must move past every column even when
            // a related object is absent. Each else branch skips exactly as many columns as its if
            // branch reads.
            long id = rs.getLong(idx++);
            WorkOrder workorder = new WorkOrder(id);
   
            workorder.setWorkOrderNumber(rs.getLong(idx++));
            long id3 = rs.getLong(idx++);
            if( rs.wasNull())
               workorder.setWearerEmployment(null);
            else
               workorder.setWearerEmployment(new WearerEmployment(id3));
            long id4 = rs.getLong(idx++);
            if( rs.wasNull())
               workorder.setStatus(null);
            else
               workorder.setStatus(new Status(id4));
            long id5 = rs.getLong(idx++);
            if( rs.wasNull())
               workorder.setBusinessUnit(null);
            else
               workorder.setBusinessUnit(new BusinessUnit(id5));
            long id6 = rs.getLong(idx++);
            if( rs.wasNull())
               workorder.setRoute(null);
            else
               workorder.setRoute(new Route(id6));
            workorder.setRequestDate(rs.getDate(idx++));
            workorder.setEntryDate(rs.getDate(idx++));
            workorder.setNeededDate(rs.getDate(idx++));
            workorder.setExpectedCompleteDate(rs.getDate(idx++));
            workorder.setCompletionDate(rs.getDate(idx++));
            workorder.setReferenceNumber(rs.getString(idx++));
            workorder.setRemark(rs.getString(idx++));
            // A null flag reads as false here. The flags below use equals on the column value and
            // so expect it to be non-null.
            workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
            workorder.setBillToCustomerRelated("Y".equals(rs.getString(idx++)));
            workorder.setDeliverFrom(rs.getLong(idx++));
            workorder.setAllowPhasedDelivery(rs.getString(idx++).equals( "Y"));
            workorder.setLabelsPrinted(rs.getString(idx++).equals( "Y"));
            workorder.setEmblemPickListPrinted(rs.getString(idx++).equals( "Y"));
            workorder.setPickListPrinted(rs.getString(idx++).equals( "Y"));
            
            long id21 = rs.getLong(idx++);
            if( !rs.wasNull())
            {
               Customer c = new Customer( id21);
               c.setName(rs.getString(idx++));
               workorder.setCustomer(c);
            }
            else
               idx++;
            workorder.setSystemUserID(rs.getLong(idx++));
            workorder.setTimestamp(rs.getTimestamp(idx++));
            // The status always exists for a returned row, because of the inner join on STATUS.
            workorder.getStatus().setCode(rs.getString(idx++));
            String statusDesc = rs.getString(idx++);
            workorder.getStatus().setStatusType(rs.getString(idx++));
            // The language-specific status description is used when present. Otherwise the factory
            // description is used, and when the first one is present that column is skipped.
            if( statusDesc == null)
               statusDesc = rs.getString(idx++);
            else
               idx++;
            workorder.getStatus().addDescription(new DescriptionObject( 'X',null,statusDesc));
            if( workorder.getWearerEmployment() != null)
               workorder.getWearerEmployment().setSequenceNumber( (short)rs.getShort(idx++));
            else
               idx++;
            // Route number, description, driving day ID and day description: four columns, which
            // is why four are skipped when there is no route.
            if( workorder.getRoute() != null)
            {
               workorder.getRoute().setRouteNumber(rs.getInt( idx++));
               workorder.getRoute().setDescription(rs.getString(idx++));
               Day d = new Day(rs.getLong(idx++));
               d.setAllDescriptions( language, rs.getString(idx++));
               workorder.getRoute().setDrivingDay( d);
            }
            else
            {
               idx++;
               idx++;
               idx++;
               idx++;
            }
            workorder.setOrdered( rs.getString(idx++).equals( "Y"));
            workorder.setOrigin( rs.getInt(idx++));
            workorder.setPickDate( rs.getDate(idx++));
            workorder.setPickUserID( rs.getLong(idx++));
            // Five wearer columns: ID, number, full name, search name and employee number.
            if( workorder.getWearerEmployment() != null)
            {
               if( !rs.wasNull())
               {
                  workorder.getWearerEmployment().setWearer( new Wearer( rs.getLong( idx++)));
                  workorder.getWearerEmployment().getWearer().setWearerNumber( rs.getLong( idx++));
                  workorder.getWearerEmployment().getWearer().setFullName( rs.getString( idx++));
                  workorder.getWearerEmployment().getWearer().setSearchName( rs.getString( idx++));
                  workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber( rs.getString( idx++));
               } 
               else
               {
                   workorder.getWearerEmployment().setWearer(null);
                   idx++;
                   idx++;
                   idx++;
                   idx++;
                   idx++;
               }
            }
            else
            {
               idx++;
               idx++;
               idx++;
               idx++;
               idx++;
            }
            long ihID =rs.getLong(idx++);
            if( !rs.wasNull())
            {  
               InvoiceHeader ih = new InvoiceHeader( ihID);
               ih.setInvoiceNumber( rs.getLong(idx++));
               workorder.setInvoiceHeader(ih);
            }
            else
               idx++;
            // The distribution point takes three columns and its department two more. With no
            // distribution point, only three columns are skipped here, and the department's two
            // columns follow after.
            long id41 = rs.getLong(idx++);
            if( !rs.wasNull())
            {
               workorder.setDistributionPoint( new DistributionPoint( id41));
               workorder.getDistributionPoint().setDescription( rs.getString(idx++));
               workorder.getDistributionPoint().setDistributionPointNumber( rs.getLong( idx++));
               long id44 = rs.getLong(idx++);
               if( !rs.wasNull())
               {
                  Department d = new Department( id44);
                  d.setNumber( rs.getLong( idx++));
                  d.setDescription( rs.getString( idx++));
                  workorder.getDistributionPoint().setDepartment(d);
               }
               else
               {
                  idx++;
                  idx++;
               }
            }
            else
            {
               workorder.setDistributionPoint(null);      
               idx++;
               idx++;
               idx++;
            }
            workorder.setDirectInvoice(rs.getString(idx++).equals( "Y"));
            
            // No column is read in the else case, so idx stays aligned whether or not this value
            // is null.
            long invoiceBusinessUnit = rs.getLong(idx++);
            if( !rs.wasNull()){
               workorder.setInvoiceBusinessUnit( new BusinessUnit( invoiceBusinessUnit));   
            } 
            // The customer number is set only when the customer join found a row. Otherwise the
            // column is skipped.
            if( workorder.getCustomer() != null)
               workorder.getCustomer().setNumber(rs.getLong(idx++));
            else
               idx++;
            
            // The reason code description is read from the subselect built with the given language
            // ID.
            workorder.setReasonCode( new ReasonCode( rs.getLong(idx++)));
            workorder.getReasonCode().setCode(rs.getString(idx++));
            workorder.getReasonCode().addDescription(new DescriptionObject( 'X',language,rs.getString(idx++)));
      
            workorder.setStartRentFrom(rs.getInt(idx++));         
            workorder.setStartRentDate(rs.getDate(idx++));            
            workorder.setWorkOrderPicked( "Y".equals(rs.getString(idx++)));
            
      
            long mountingOrder = rs.getLong(idx++);
            if( !rs.wasNull())
            {
               WorkOrder wo = new WorkOrder( mountingOrder);
               wo.setWorkOrderNumber( rs.getLong(idx++));
               workorder.setMountingOrder( wo);
            }
            else
               idx++;
               
            workorder.setMountingOrderSales( "Y".equals(rs.getString(idx++)));   
            // A null stop number stays null instead of becoming 0.
            int stopNr = rs.getInt(idx++);
            if( !rs.wasNull())
               workorder.setStopNumber( stopNr);
            else
               workorder.setStopNumber( null);
            workorder.setLastPrintedDate( rs.getDate(idx++));
            workorder.setLastPrintedSystemUserID( rs.getLong(idx++));
            workorder.setAvailability(rs.getInt( idx++));
            workorder.setDriverSales("Y".equalsIgnoreCase( rs.getString(idx++)));
            workorder.setFixedStockRoom("Y".equalsIgnoreCase( rs.getString(idx++)));
            workorder.setExpressOrder("Y".equalsIgnoreCase( rs.getString(idx++)));
            
            if( alCentral != null && alCentral.size() > 0)
            {
               int index = alCentral.indexOf( workorder);
               if( index > 0)
               {    
                  WorkOrder wo = (WorkOrder)alCentral.get( index);
                  workorder.setProcessingStockRoom( wo.getProcessingStockRoom());
                  alCentral.remove( index);
               }
            }
            
            workorder.setAvailabilityTimestamp( rs.getTimestamp(idx++));
            // The raw approval value is kept as it is. Only the value 2 counts as approved by the
            // customer.
            int iApprovedByCustomer = rs.getInt(idx++);
            workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
            workorder.setiApprovedByCustomer(iApprovedByCustomer);
            workorder.setWebOrderApprovalDate(rs.getDate(idx++));
            workorder.setWebOrderApprovalUser(rs.getString(idx++));
            workorder.setWebUserName(rs.getString(idx++));
            workorder.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
            
            
            al.add(workorder);
         }
       }
       catch (Exception e)
       {
          ExceptionHandlerServer.handle(e);
       }
       finally
       {
          // Closing errors go to the same handler, so they do not hide the list already built.
          try
          {
             DbUtils.close(rs, stmt);
             if( rsCentral != null) rsCentral.close();
             if( stmtCentral != null) stmtCentral.close();
          }
          catch (Exception e)
          {
             ExceptionHandlerServer.handle(e);
          }
       }
       return al;
   }

}
