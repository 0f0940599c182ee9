package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	private IPDStockRoom pdStockRoom;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDPlant pdPlant;
  
   /**
	* Searches for instances of type WorkOrder
	* @param pl                Listener that needs to be notified of the progress
	*                          of the retrieval of data. If null, the caller does not need to 
	*                          be notified of any progress.
	* @param trans             The Transaction in which the search needs to take 
   *                          place.
   * @param sc                The search criteria.
   * @param possibleStatuses  String objects: the possible status codes.
   * @param possibleOrigins   Integer objects: the possible origins.
   * @param typeOfGarments    0: all garments
   *                          1: stock/product garments
   *                          2: rental garments
   * @return                  An ArrayList with the results that were retrieved.
   */
  
	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc,
			ArrayList possibleStatuses, ArrayList possibleOrigins, int typeOfGarments) throws ServerArchipelException {
    
	    Connection con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    boolean oneRecordFound = false;
	    
	    // -1 means the filter was not requested. Any other value, including 0, adds a subquery
	    // comparison against the stockroom's managing business unit.
	    long filterForStockroomManagedByBU = -1; //We did not filter on that field
	    long filterForBUorStockroomManagedByBU = -1; //We did not filter on that field
	    boolean filterForOnlySalesAndCreditNotes = false;
	    boolean filterForNotSalesAndCreditNotes = false;
	    boolean filterForSalesOnly = false;
	    boolean filterForNotStockDeliveryAndInternalPO = false;
	    ProxyCallbackProgressListener proxyPL = null;
	    
	    try {
	    	
	    	if (pl!=null) {
	    		proxyPL = new ProxyCallbackProgressListener(pl);
	    		proxyPL.setNoOfUnitsBar(100);
	    		proxyPL.startProcess();
	    		proxyPL.setMessage("");
	    	}
    
		    con = trans.getConnection();
		    
		    String sqlStatus = getEquivalentORStatement("S.CODE",possibleStatuses,false);
		    String sqlOrigin = getEquivalentORStatement("A.ORIGIN",possibleOrigins,false);
	      
		    String sqlColumns = "SELECT A.WORKORDER_ID, A.WORKORDERNUMBER workNumber, A.STATUS_ID, S.CODE, " 
		        + PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS") 
		        + ", "
		        + "A.REQUESTDATE requestDate, A.ENTRYDATE entryDate, A.NEEDEDDATE neededDate, "
		        + "A.EXPECTEDCOMPLETEDATE expDate, A.COMPLETIONDATE complDate, "
		        + "A.REFERENCENUMBER refNumber, DELIVERFROM, "
		        + "C.NAME, WE.WEARERNAME, C.CUSTOMERNUMBER, " 
		        + "A.DISTRIBUTIONPOINT_LINK_ID,DEP.DEPARTMENT_LINK_ID,A.ROUTE_ID,A.CUSTOMER_LINK_ID, " 
		        + "A.INVOICEBUSINESSUNIT_ID, A.ORIGIN, A.PROCESSINGSTOCKROOM_ID, A.BUSINESSUNIT_ID," + 
		        "A.WOREFERENCENUMBER_ID, WREF.REFERENCENUMBER, WREF.DESCRIPTION, " +
        		"A.ALLOWPHASEDELIVERY, A.ALLOWPARTIALINVOICING, A.DISCOUNTPERCENTAGE ";

		    String sqlTables = " FROM WORKORDER A left outer join CUSTOMER_LINK C on A.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID  " +
		        "left outer join WEAREREMPLOYMENT_LINK WE on A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID  "+
		        "left outer join (DISTRIBUTIONPOINT_LINK DP left outer join DEPARTMENT_LINK DEP on "+
		            "DP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID) on "+
		            "DP.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID " +
		        " left outer join WOREFERENCENUMBER WREF on WREF.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID" +
		        ",  STATUS S ";
		    
		    String sqlWhereStatement = " WHERE S.STATUS_ID = A.STATUS_ID " ;
		    
		    // 1 keeps work orders without a wearer employment (null or 0). 2 keeps only those with
		    // one. Any other value adds no garment filter.
		    switch (typeOfGarments) {
		    	case 1:
		    		sqlWhereStatement += " AND nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
		    	break;
		    	case 2:
		    		sqlWhereStatement += " AND A.WEAREREMPLOYMENT_LINK_ID is not null ";
		    	break;
		    }
		    
		    if (sqlStatus != null) {
		      sqlWhereStatement += " AND " + sqlStatus;
		    }
			
		    if (sqlOrigin != null) {
			      sqlWhereStatement += " AND " + sqlOrigin;
		    }
		    
		    if (sc != null) {
			    // The pseudo-fields below are pulled out of the criteria and removed before
			    // getSQLWhere runs. If they stayed in, getSQLWhere would treat them as ordinary
			    // columns and the bind count would be off.
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForStockroomManagedByBU");
			    if (co != null) {
			    	filterForStockroomManagedByBU = ((Long) co.value).longValue();
			    	sc.removeCondition(co);
			    }
		    }
		    
		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForBUorStockroomManagedByBU");
			    if (co != null) {
			    	filterForBUorStockroomManagedByBU = ((Long) co.value).longValue();
			    	sc.removeCondition(co);
			    }
		    }

		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForOnlySalesAndCreditNotes");
			    if (co != null) {
			    	filterForOnlySalesAndCreditNotes = ((String) co.value).equals("Y") ;
			    	sc.removeCondition(co);
			    }
			}

		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotSalesAndCreditNotes");
			    if (co != null) {
			    	filterForNotSalesAndCreditNotes = ((String) co.value).equals("Y") ;
			    	sc.removeCondition(co);
			    }
			}
		    
		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForSalesOnly");
			    if (co != null) {
			    	filterForSalesOnly = ((String) co.value).equals("Y") ;
			    	sc.removeCondition(co);
			    }
			}
		    
		    long receivePOID = 0;
		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForReceivePurchaseOrder");
			    if (co != null) {
			    	receivePOID = ((Long) co.value).longValue();
			    	sc.removeCondition(co);
			    }
			}
		    
		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotStockDeliveryAndInternalPO");
			    if (co != null) {
			    	filterForNotStockDeliveryAndInternalPO = ((String) co.value).equals("Y") ;
			    	sc.removeCondition(co);
			    }
			}

		    // Get the string for search on attributes (SelectionCriteria)
		    String sqlWhere = getSQLWhere(sc);
		    
		    if (sqlWhere!=null) {
		      sqlWhereStatement = sqlWhereStatement.concat(" AND " + sqlWhere);
		    }

		    if (filterForStockroomManagedByBU != -1) {
		      sqlWhereStatement = sqlWhereStatement.concat(" AND " + 
		    		  "       (SELECT MANAGEDBYBU_ID " + 
		             "           FROM STOCKROOM " +
		             "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ? ");
		    }

		    if (filterForBUorStockroomManagedByBU != -1) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND (A.BUSINESSUNIT_ID = ? OR " + 
			    		  "       (SELECT MANAGEDBYBU_ID " + 
			    		  "           FROM STOCKROOM " +
			    		  "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ?) ");
			}

		    if (filterForOnlySalesAndCreditNotes) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN = ? OR A.ORIGIN = ?) ");
			}

		    if (filterForNotSalesAndCreditNotes) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
			}

		    if (filterForNotStockDeliveryAndInternalPO) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
			}

		    // Only a positive purchase order header id adds the filter. It keeps work orders with
		    // a line that is still open on both the work order side and the purchase order side.
		    // The line can be linked directly or through WORKORDERLINEPURCHORDLINE. The header id
		    // is bound twice, once per EXISTS.
		    if (receivePOID > 0) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND (" +
		    		  "EXISTS (SELECT 1 FROM WORKORDERLINE WOL, PURCHASEORDERLINE POL " +
		    		  " WHERE A.WORKORDER_ID = WOL.WORKORDER_ID AND WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID " +
		    		  " AND POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0   " +
		    		  " AND WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > 0   " +
		    		  " AND POL.PURCHASEORDERHEADER_ID = ?) " +
		    		  " OR EXISTS (SELECT 1   FROM WORKORDERLINEPURCHORDLINE WOLPOL, " +
		    		  "      WORKORDERLINE             WOL, " +       
		    		  "       PURCHASEORDERLINE         POL " +
		    		  " WHERE WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID " + 
		    		  "   AND WOL.WORKORDER_ID = A.WORKORDER_ID " +
		    		  "   AND POL.PURCHASEORDERLINE_ID = WOLPOL.PURCHASEORDERLINE_ID " +
		    		  "   AND POL.PURCHASEORDERHEADER_ID = ? " +
		    		  "   AND POL.QUANTITYORDERED - POL.QUANTITYRECEIVED - POL.QUANTITYCANCELLED > 0 " +
		    		  "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED > 0)) ");
			}

		    String sqlStatement = sqlColumns + sqlTables + sqlWhereStatement;
	      
		    String orderByColumn = "workNumber";

		    // The date checks run after the reference-number check. A ">=" range on a date
		    // therefore overrides ordering by reference number. Without any range the results are
		    // sorted by work order number.
		    if (sqlWhere.indexOf("A.REFERENCENUMBER >=") >= 0) {
		      orderByColumn = "refNumber";
		    } 
		    
		    if (sqlWhere.indexOf("A.REQUESTDATE >=") >= 0) {
		      orderByColumn = "requestDate";
		    } else if (sqlWhere.indexOf("A.ENTRYDATE >=") >= 0) {
		      orderByColumn = "entryDate";
		    } else if (sqlWhere.indexOf("A.NEEDEDDATE >=") >= 0) {
		      orderByColumn = "neededDate";
		    } else if (sqlWhere.indexOf("A.EXPECTEDCOMPLETEDATE >=") >= 0) {
		      orderByColumn = "expDate";
		    } else if (sqlWhere.indexOf("A.COMPLETIONDATE >=") >= 0) {
		      orderByColumn = "complDate";
		    }

			sqlStatement = sqlStatement.concat(" ORDER BY " + orderByColumn);
			
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			// Placeholders are bound in the order they appear in the SQL text. The first is the
			// language id used by the description sub-select in the column list. Next come the
			// SelectionCriteria values, then the extra filters in the same order as their WHERE
			// clauses were appended. Any new clause must be bound at the matching position here.
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Set the values obtained from the collection of conditions
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			
			// The index is advanced by the number of remaining conditions, not by what
			// doBindVariables bound. This only lines up if each remaining condition produces
			// exactly one placeholder. The filter conditions were removed from sc above so they
			// are not counted.
			if (sc != null)
				index = index + sc.getNoConditions();
			
		    if (filterForStockroomManagedByBU != -1) {
		    	stmt.setLong(index++, filterForStockroomManagedByBU);
		    }
		    
		    if (filterForBUorStockroomManagedByBU != -1) {
		    	stmt.setLong(index++, filterForBUorStockroomManagedByBU);
		    	stmt.setLong(index++, filterForBUorStockroomManagedByBU);
		    }

		    if (filterForOnlySalesAndCreditNotes) {
		    	stmt.setInt(index++, 6);
		    	stmt.setInt(index++, 7);
		    }

		    if (filterForNotSalesAndCreditNotes) {
		    	stmt.setInt(index++, 6);
		    	stmt.setInt(index++, 7);
		    }

		    if (filterForNotStockDeliveryAndInternalPO) {
		    	stmt.setInt(index++, 8);
		    	stmt.setInt(index++, 9);
		    }

		    if (receivePOID > 0) {
		    	stmt.setLong(index++, receivePOID);
		    	stmt.setLong(index++, receivePOID);
		    }
		      
		    rs = stmt.executeQuery();
		    // getFetchSize is only a driver hint used as the initial capacity. It says nothing
		    // about how many rows the query returns.
		    al = new ArrayList(rs.getFetchSize());
		    WorkOrder workOrder = null;
		    Status status = null;
		    Department deptLink = null;
		    Customer customerLink = null;
		    WearerEmployment weLink= null;
		    Wearer wearer = null;
		    // Size the progress bar from the number of rows
		    if (proxyPL != null && rs.last()) {
		      int unitsBar = rs.getRow();
		      if (unitsBar > 0) proxyPL.setNoOfUnitsBar(unitsBar);
		      rs.beforeFirst(); // Go before first row - nessesary for using "next"
		    }
		    
		    while (rs.next()) {
		    	oneRecordFound = true;
		    	workOrder = new WorkOrder(rs.getLong(1));
		    	workOrder.setWorkOrderNumber(rs.getLong(2));
		        status = new Status(rs.getLong(3));
		        status.setCode(rs.getString(4));
		        status.addDescription(new DescriptionObject(
		            'X', 
		            getSession().getCurrentLanguage(), 
		            rs.getString(5) ) );
		        workOrder.setStatus(status);
		        
		        // A customer (and an empty department pointing to it) is only attached when the
		        // joined customer name is not null. The customer-dependent lookup further down
		        // relies on this.
		        String customerName = rs.getString(13);
		        if (!rs.wasNull()) {
		        	customerLink = new Customer();
		        	customerLink.setName(customerName);
		        	customerLink.setNumber(rs.getLong(15));
		          
		        	deptLink = new Department();
		        	deptLink.setCustomer(customerLink);
		        	workOrder.setDepartment(deptLink);
		        	workOrder.setCustomer(customerLink);
		        }
		        
		        String wearerName = rs.getString(14);
		        if (!rs.wasNull()) {
		        	wearer = new Wearer();
		        	wearer.setFullName(wearerName);
		        
		        	weLink =new WearerEmployment();
		        	weLink.setWearer(wearer);
		        	workOrder.setWearerEmployment(weLink);
		        }
		        
		        workOrder.setRequestDate(rs.getDate(6));
		        workOrder.setEntryDate(rs.getDate(7));
		        workOrder.setNeededDate(rs.getDate(8));
		        workOrder.setExpectedCompleteDate(rs.getDate(9));
		        workOrder.setCompletionDate(rs.getDate(10));
		        workOrder.setReferenceNumber(rs.getString(11));
		        workOrder.setDeliverFrom(rs.getInt(12));
		        
		        long id16 = rs.getLong(16);
		        if (!rs.wasNull()) { // DistributionPoint
		        	workOrder.setDistributionPoint(new DistributionPoint(id16));
		        	workOrder.getDistributionPoint().setDepartment(new Department(rs.getLong(17)));
		        } else {
		        	workOrder.setDistributionPoint(null);
		        }
		        
		        long id18 = rs.getLong(18);
		        if (!rs.wasNull()) { // route
		        	workOrder.setRoute(new Route(id18));
		        } else {
		        	workOrder.setRoute(null);
		        }
		        
		        // Column 19 fills in the customer id only for rows that got a customer from column
		        // 13. Each such row costs an extra stockroom lookup.
		        if (workOrder.getCustomer() != null) { // Ordering stockroom
		        	workOrder.getCustomer().setID(rs.getLong(19));
		        	
		        	StockRoom sr = pdStockRoom.getOrderingStockRoomForCustomer(trans, workOrder.getCustomer().getID());
		        	if (sr!=null) workOrder.getCustomer().setOrderingStockRoom(sr);
		        }
		        
		        long id20 = rs.getLong(20); 
		        if (!rs.wasNull()) { // Invoice BU
		        	workOrder.setInvoiceBusinessUnit(new BusinessUnit(id20));
		        }
		        
		        workOrder.setOrigin(rs.getInt(21));
		        
		        long id22 = rs.getLong(22);
		        if (!rs.wasNull()) { // Processor stockroom
		        	workOrder.setProcessingStockRoom(new StockRoom(id22));
		        }
		        
		        long id = rs.getLong(23);
		        if (!rs.wasNull()) { // Business Unit
		        	workOrder.setBusinessUnit(new BusinessUnit(id));
		        }
		        
		        long id24 = rs.getLong(24);
		        if (!rs.wasNull()) { // Work order reference number
		        	workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id24));
		        	workOrder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(25));
		        	workOrder.getWorkOrderReferenceNumber().setDescription(rs.getString(26));
		        }
		        
	            // These columns are read without a null check. A null value in either would throw
	            // here and abort the whole search.
	            workOrder.setAllowPhasedDelivery(rs.getString(27).equals("Y")? true: false);
	        	workOrder.setAllowPartialInvoicing(rs.getString(28).equals("Y")? true: false);
	        	workOrder.setDiscountPercentage(rs.getDouble(29));
		        
		        // Load all the needed infos
		        pdBusinessUnit.loadInfo(trans, workOrder.getBusinessUnit());
		        if (workOrder.getProcessingStockRoom() != null) {
		        	pdStockRoom.loadInfo(trans, workOrder.getProcessingStockRoom());
		        	pdBusinessUnit.loadInfo(trans, workOrder.getProcessingStockRoom().getManagedByBU());
		        	pdPlant.loadInfo(trans, workOrder.getProcessingStockRoom().getManagedByBU().getPlant());
		        }
		        
		        al.add(workOrder);

		        if (proxyPL != null) {
		          proxyPL.incrementBar();
		          proxyPL.setMessage("");
		        }
	    	}
	    	
		    // Nothing found for a given work order number: find out why and report it
		    if (!oneRecordFound && sqlWhere.indexOf("A.WORKORDERNUMBER = ?")>=0 ) {
		    	String errorMsg = "";

		    	try {
	
		    	    StringBuffer newSql = new StringBuffer();
		    	    newSql.append("SELECT distinct A.WEAREREMPLOYMENT_LINK_ID, S.CODE, " 
		    	        + PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS") 
		    	        + ", "
		    	        + "A.ORIGIN");
		    	    // The diagnostic query selects one column per condition other than the work
		    	    // order number, in condition order. The columns start at position 5, after the
		    	    // employment link, status code, status description and origin. The loop below
		    	    // reads them back using the same order and the same skip.
		    	    // saveIndexWorkOrderNumber stays 0 if no condition is named workOrderNumber.
		    	    int noOfCond = sc.getNoConditions();
		    	    int saveIndexWorkOrderNumber = 0;
		    	    for (int i=0; i<noOfCond; i++) {
                        if (sc.getField(i).equals("workOrderNumber")) {
                            saveIndexWorkOrderNumber = i;
                        } else {
                            newSql.append(", " + getDBColumnByProperty(sc.getField(i)));
                        }
                    }
	
		    	    if (filterForStockroomManagedByBU != -1) {
		    	    	newSql.append(", (SELECT MANAGEDBYBU_ID " + 
		                     "   FROM STOCKROOM " +
		                     "  WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
		    	    }

		    	    if (filterForBUorStockroomManagedByBU != -1) {
		    	    	newSql.append(", A.BUSINESSUNIT_ID, " + 
				                 " (SELECT MANAGEDBYBU_ID " + 
				                 "   FROM STOCKROOM " +
				                 "  WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
		    	    }

		    	    String newSqlTables = " FROM WORKORDER A, STATUS S ";
		    	    String newSqlWhere = " WHERE S.STATUS_ID = A.STATUS_ID and " + getDBColumnByProperty("workOrderNumber") + " = ? ";
		    	    newSql.append(newSqlTables + newSqlWhere);
		    	    // The first statement is closed before its variable is reused. Only the last
		    	    // statement and result set are closed in finally.
		    	    DbUtils.close(stmt); // close first the old statement
		    	    
		    	    stmt = con.prepareStatement(newSql.toString());
	
		    	    // Position 1 is again the language id for the status description sub-select.
		    	    // Position 2 is the work order number taken from the original condition.
		    	    stmt.setLong(1, getSession().getCurrentLanguage().getID());
		    	    stmt.setObject(2, sc.getValue(saveIndexWorkOrderNumber) ); 
		    	      
	    	        rs = stmt.executeQuery();
	    	        if (rs.next()) {
		    	    	
	    	        	// A null employment link is turned into -1, so the checks below can tell
	    	        	// stock/product work orders (-1) from rental ones.
	    	        	long wearerEmploymentLinkID = rs.getLong(1);
			    		if (rs.wasNull()) {
	    	        		wearerEmploymentLinkID = -1;
			    		}
	    	        	
	    	        	int originFound = rs.getInt(4);
			    		String strOriginFound = WorkOrder.fromIntOriginToStringOrigin(originFound);

			    		if (typeOfGarments == 2 && wearerEmploymentLinkID == -1) { //they want rental garments
				    		// we got product (stock) garments??
	    	        		if (originFound == 6 || originFound == 7 || 
	    	        				originFound == 8 || originFound == 9 
	    	        		) {
	    	        			
	    	        			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", " + 
	    	        					getResourceBundle().getString("msgWorkOrder20");
	    	        			
	    	        		} else {
	    	        			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder1");
	    	        		}
	    	        		
	    	        	} else if (typeOfGarments == 1 && wearerEmploymentLinkID != -1) { //they want stock/product garments

	    	        		// we got rental garments??
	    	                errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder2"); 

	    	        	}
		    			
	    	        	String statusCode = rs.getString(2);
	    	        	String statusDescr = rs.getString(3);
		    			
	    	        	if (possibleStatuses != null && !possibleStatuses.contains(statusCode)) {
	    	        		errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder13") + " " + statusDescr;
		    			}
		    			
		    			if (possibleOrigins != null && !possibleOrigins.contains(originFound)) {
	    	        		errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound;
		    			}
	
		    			if (filterForNotStockDeliveryAndInternalPO && (originFound == 9 || originFound == 8)) {
	    	        		errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", " + 
    	        					getResourceBundle().getString("msgWorkOrder20");
		    			}

		    			// Additional fields

	    	        	int posToTakeObject = 5;
	    	        	
	    	        	for (int i=0; i<noOfCond; i++) {
	    	                if (i == saveIndexWorkOrderNumber) continue;
	    	                
	    	                if (sc.getField(i).equals("deliverFrom")) {
	    	                	int wantedDeliverFrom = ((Long) sc.getValue(i)).intValue();
	    	                	int realDeliverFrom = rs.getInt(posToTakeObject);
	    	                	// Relational operator 1 is treated as equality and 2 as
	    	                	// inequality. A condition fails when the values differ under 1 or
	    	                	// are equal under 2.
	    	                	if ((wantedDeliverFrom != realDeliverFrom && sc.getRelOperator(i) == 1) ||
	    	                		(wantedDeliverFrom == realDeliverFrom && sc.getRelOperator(i) == 2)) {
	    	                		if ((wantedDeliverFrom == 2 && 
	    	                				sc.getRelOperator(i) == 1) ||
	    	                			(wantedDeliverFrom == 1 &&
	    	                					sc.getRelOperator(i) == 2)) {
	    	                			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder3");
	    	                		} else {
	    	                			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder4");
	    	                		}
	
	    	                	}
	    	                } else if (sc.getField(i).equals("code")) {
	    	                	String realStatusCode = rs.getString(posToTakeObject);
	    	                	
	    	                	if (!realValueMatchWantedValue(sc.getRelOperator(i),sc.getValue(i),realStatusCode)) {
			    					if (realStatusCode.equals("40")) {
		    	        				errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder14");
			    					} else if (realStatusCode.equals("05")) {
		    	        				errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder15");
			    					} else {
		    	        				errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder13") + " " + statusDescr;
			    					}
			    				}
	    	            	
	    	                } else if (sc.getField(i).equals("businessUnit")) {
	    	                	int wantedBU_ID = ((Long) sc.getValue(i)).intValue();
	    	                	long realBU_ID = rs.getLong(posToTakeObject);
	    	                	if ((wantedBU_ID != realBU_ID && sc.getRelOperator(i) == 1) || 
	    	                			(wantedBU_ID == realBU_ID && sc.getRelOperator(i) == 2)) {
	    	                		errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder16");
	    	                	}
	    	                } else if (sc.getField(i).equals("origin")) {
	    	                	// The origin column is read through getObject and cast to
	    	                	// BigDecimal. This depends on the driver returning numeric columns
	    	                	// as BigDecimal.
	    	                	int origin = ((BigDecimal)rs.getObject(posToTakeObject)).intValue();
	    	                	int originSearch = ABSUtil.toInt(sc.getValue(i), -1);
			    				
			    				if (origin == originSearch && origin == 10) {
			    					errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13")+
		    				    			" " + getDBColumnByProperty(sc.getField(i)) + ":"+10
		    				    			 + " " + getResourceBundle().getString("Status_type_")+
		    	    				    			getServerResourceBundle().getString("msgMountingOrder");
			    				} else if (origin == originSearch && origin == 11) {
			    					errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13")+
		    				    			" " + getDBColumnByProperty(sc.getField(i)) + ":"+11
		    				    			 + " " + getResourceBundle().getString("Status_type_")+
		    	    				    			getServerResourceBundle().getString("msgMountingOrder");
			    				} else if (origin == 6 || origin == 7) {
		    	    				// This assignment replaces any messages collected so far
		    	    				// instead of appending to them.
		    	    				errorMsg = getServerResourceBundle().getString("msgCannotOpenOriginSales"); 
			    				} else if (origin != originSearch && originSearch == 10) {
			    					errorMsg += "\n -  " + getServerResourceBundle().getString("msgThisIsWorkOrder");
			    				} 
	    	                	
	    	                } else {
			    				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") +
		    				    	" " + getDBColumnByProperty(sc.getField(i)) + ":"+rs.getObject(posToTakeObject); 
	    	                }
	    	                
	    	                posToTakeObject ++;
	    	            }
		    			
	    	        	// Mandatory fields that need to be checked
	    	        	if (filterForStockroomManagedByBU != -1) {
	    	        		long managedByBuId = rs.getLong(posToTakeObject++);
	    	        		if (managedByBuId != filterForStockroomManagedByBU) {
				    			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder17");
	    	        		}
	    	        	}
	    	        	
	    	        	if (filterForBUorStockroomManagedByBU != -1) {
	    	        		long buId = rs.getLong(posToTakeObject++);
	    	        		long managedByBuId = rs.getLong(posToTakeObject++);
	    	        		if (buId != filterForBUorStockroomManagedByBU && 
	    	        				managedByBuId != filterForBUorStockroomManagedByBU) {
				    			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder18");
	    	        		}
	    	        	}
	    	        	
	    	        	if (filterForOnlySalesAndCreditNotes) {
			    			if (!(originFound == 6 || originFound == 7)) {
				    			errorMsg += "\n -  " + getResourceBundle().getString("msgCreditSales");
			    			}
			    		}
	    	        	
	    	        	if (filterForSalesOnly) {
			    			if (!(originFound == 6)) {
				    			errorMsg += "\n -  " + getResourceBundle().getString("msgNotSales");
			    			}
			    		}
	
	    	        } else {
					    // A missing work order replaces the message outright; no other check
					    // applies.
					    errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
		    	    }
		    	    
		    	} catch (Exception exx) {
		    	    ExceptionHandlerServer.handle(exx);
		    	}
		    	
		    	// Throwing here means an exact work order number search never returns an empty
		    	// list. The WarningException is caught by the outer handler, which sets the result
		    	// to null.
		    	throw new WarningException(errorMsg, ""); 
		    }
	      
	    }
	    catch (ProcessCancelledException pce) {
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	// Any other failure is handed to the handler and the method returns null instead of a
	    	// partial list.
	    	al = null;
	    }
	    finally {
			try {
		    	DbUtils.close(rs, stmt);
		    	// The progress process is ended even on failure or cancellation, but only when a
		    	// listener was passed in.
		    	if (proxyPL !=null) proxyPL.endProcess(getSession());
			} catch (Exception e) {
		    	ExceptionHandlerServer.handle(e);
			}
	    }
	    return al;
	 }

}
