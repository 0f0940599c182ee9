package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.ExtendedWearerInventorySearch;
import obvatia.bl.garment.ExtendedWearerSearch;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer employments, with an extended search that joins employment, wearer,
 * customer, business unit and plant, and optionally each wearer inventory.
 */
@Repository
final public class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment
{
	private IPDWearerInventory pdWearerInventory;
	private IPDAddress pdAddress;
	private IPDWorkOrder pdWorkOrder;
	/**
	 * Method ArrayList getAllWearersForExtendedSearch(
	 *  Transaction trans, 
	 *  SelectionCriteria sc,
	 *  boolean checkBusinessUnitPerUserGroup, 
	 *  boolean loadInventories)
	 * 
	 * Receives all the data of Wearer, WearerEmployment into ExtendedWearerSearch;
	 * also the data of WearerInventory can be retrieved together with all searched WearerEmployment
	 *        
	 * @param trans the transaction to query in
	 * @param sc the selection criteria, may be null
	 * @param checkBusinessUnitPerUserGroup whether changes are allowed by the business units of the user group
	 * @param loadInventories whether the wearer inventories are loaded as well
	 * @return ExtendedWearerInventorySearch objects when loadInventories is set, otherwise ExtendedWearerSearch objects
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllWearersForExtendedSearch(
			Transaction trans, SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup, boolean loadInventories) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		ArrayList allWI = new ArrayList();
		int COL_START_WEARERiNVENTORY_COLUMNS;
		try
		{

			WearerEmployment we = null; 
			ExtendedWearerSearch ews = null;
			WearerInventory wearerInventory = null;
			ExtendedWearerInventorySearch ewsWI = null;
			SelectionCriteria.ConditionObject co = null;
			long id = -1L;
			long prevWearerID = -1L;
			long noOfWorkOrdersPerWearer = 0;
			Date currentDate = new Date(System.currentTimeMillis());
			
			String sqlStatement = "", sql1 = "";
			int idx = 1; 

			String sqlSelect = "" , sqlFrom = "" , sqlWhere = "", sqlOrderBy = "";
			String sqlSelectWI = "" , sqlFromWI = "" , sqlWhereWI = "", sqlOrderByWI = "";
			//start position of columns for wearerinventory
			COL_START_WEARERiNVENTORY_COLUMNS = 50 ; 
			
			sqlSelect = 
				  "select we.weareremployment_id, we.sequencenumber, \n"
				+ "       we.wearerfunction_id, wf.code, wf.description, \n"
				+ "       we.distributionpoint_id, dip.distributionpointnumber, dip.description, \n"
				+ "       dip.department_id, dep.departmentnumber, dep.description, \n"
				+ "       we.flag_id, wef.code, \n"
				+ "       (select flgd.description from flag_desc flgd where flgd.flag_id = wef.flag_id and flgd.language_id = ?), \n"
				+ "       we.locker_id, l.bank, l.locker, \n"
				+ "       we.garmentdispenser_id, gd.code, gd.description, \n"
				+ "       w.wearer_id, w.wearernumber, w.searchname, w.fullname, w.customeremployeenumber, \n"
				+ "       w.dateactive, w.dateinactive, w.dummyforpool, \n"
				+ "       w.flag_id, wflg.code, \n"
				+ "       (select flgd.description from flag_desc flgd where flgd.flag_id = wflg.flag_id and flgd.language_id = ?), \n"
				+ "       c.customer_id, c.customernumber, c.searchname, c.name, \n"
				+ "       c.visitaddress_id, c.active, c.dateactive, c.dateinactive, \n"
				+ "       c.phoneno, c.garmentrentspecification, \n"
				+ "       c.defaultbusinessunit_id, b.code, b.description, \n"
				+ "       p.plant_id, p.code, p.name, \n"
				+ "       we.systemuser_id, we.timestamp \n"
				;
			
			// This extra column sits after we.timestamp, at 50, which pushes the inventory columns
			// to 51. It yields a business unit id only when the user's group holds the customer's
			// default business unit, and null otherwise.
			if ( checkBusinessUnitPerUserGroup == true ) 
			{
				sqlSelect += " , (select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n"+
						    "    where bu.usergroup_id = sysu.usergroup_id \n"+
						    "          and sysu.systemuser_id = "+ trans.getSysUserID() +" \n"+
						    "          and bu.businessunit_id = c.defaultbusinessunit_id) " ;
				// Keeps the inventory start in step with the extra column.
				COL_START_WEARERiNVENTORY_COLUMNS++;
			}
		
			sqlFrom =  "from weareremployment we left outer join locker l on l.locker_id = we.locker_id \n"+
	                   "                         left outer join garmentdispenser gd on gd.garmentdispenser_id = we.garmentdispenser_id \n" + 
		               "                         left outer join flag wef on wef.flag_id = we.flag_id \n" +
		               "                         left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id \n" +
		               "     , distributionpoint dip, costcenter cc, department dep \n"+
		               "     , wearer w left outer join flag wflg on wflg.flag_id = w.flag_id \n"+
		               "     , customer c, businessunit b, plant p \n";

		  sqlWhere = "where we.distributionpoint_id = dip.distributionpoint_id \n"+
		               "      and dip.department_id = dep.department_id \n"+
		               "      and dip.costcenter_id = cc.costcenter_id \n"+
		               "      and we.wearer_id = w.wearer_id \n"+
		               "      and w.customer_id = c.customer_id \n"+
		               "      and c.defaultbusinessunit_id = b.businessunit_id \n"+
		               "      and b.plant_id = p.plant_id \n" ;
		 
		  // The sort keeps all rows of one wearer employment next to each other. The read loop
		  // depends on this, because it builds a new employment only when the id changes.
		  sqlOrderBy = " order by b.code, c.customernumber, w.wearernumber, we.sequencenumber " ;
    	  
   	  // Each inventory of an employment becomes its own row, so the employment columns repeat once
   	  // per inventory. An employment without inventories is dropped by the inner join on
   	  // wearerinventory.
   	  if ( loadInventories == true )
   	  {
   		  
	  // These five language placeholders come after the two in the base select and before every
	  // placeholder in the where clause. The bind order below must match this.
	  sqlSelectWI = "" + 
	  "       , wy.wearerinventory_id, wy.maxinventory, wy.maxfreeofcharge \n" +
	  "       , wy.freeofchargeqty, wy.circinventory, wy.changesperweek \n" +
	  "       , wy.product_id, prod.code \n" +
	  "       , (select prodd.description from product_desc prodd where prodd.product_id = prod.product_id and prodd.language_id = ?) \n" +
	  "       , wy.sizedefinition_id, sdf.code \n" +
	  "       , (select sdfd.description from sizedefinition_desc sdfd where sdfd.sizedefinition_id = sdf.sizedefinition_id and sdfd.language_id = ?) \n" +
	  "       , wy.finishingmethod_id, fm.code \n" +
	  "       , (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = fm.finishingmethod_id and fmd.language_id = ?) \n" +
	  "       , q.qualitygrade_id, q.code \n" +
	  "       , (select qd.description from qualitygrade_desc qd where qd.qualitygrade_id = q.qualitygrade_id and qd.language_id = ?) \n" +
	  "       , wy.emblemtemplate_id, ebt.code, ebt.description \n" +
	  "       , wy.dateactive, wy.dateinactive \n" +
	  "       , wy.swingsuitstatus \n" +
	  "       , wy.season_id, season.code \n" +
	  "       , (select sstd.description from seasontype_desc sstd where sstd.seasontype_id = season.seasontype_id and sstd.language_id = ?) \n" +
	  "       , wy.returnedqty \n" +
	  "        , wy.personalizedgarment, wy.remark, wy.dispensecredit \n" +
	  "       , wy.qtytobereturnedreplacement, wy.qtytobereturneddecreasemax \n" +
	  "       , wy.temporaryrentstopstartdate, wy.temporaryrentstopenddate \n" +
	  "       , wy.systemuser_id, wy.timestamp \n  \n " ;  
	  
		   sqlFromWI = "" +  
		   "       , wearerinventory wy \n" + 
	 	   "            left outer join qualitygrade q on wy.specialgrade_id = q.qualitygrade_id \n" +
	 	   "            left outer join emblemtemplate ebt on wy.emblemtemplate_id = ebt.emblemtemplate_id \n" +
	 	   "            left outer join season on wy.season_id = season.season_id \n" +
	 	   "       , product prod, sizedefinition sdf, finishingmethod fm \n " ;
					
		   sqlWhereWI = "" + 
	 	    "      and we.weareremployment_id = wy.weareremployment_id \n" +
	        "      and wy.product_id = prod.product_id \n" +
	        "       and wy.sizedefinition_id = sdf.sizedefinition_id \n" +
	        "      and wy.finishingmethod_id = fm.finishingmethod_id \n " ;
			
	  
	  // Appended to the base order, so inventories are sorted inside each employment and the
	  // employment rows stay grouped.
	  sqlOrderByWI = " , p.code, sdf.code, fm.code " ;
	  
   	  }
   	  
			/*
			 * filter search for business unit selection or not
			 */
			long buID = -1L;
			int buFunction = -1;
			// A null criteria is treated as an empty one, so the later lookups and removals can
			// run without checks.
			if ( sc == null ) sc = new SelectionCriteria();
			co = sc.getConditionForField( "EXTSRCH_BUSINESSUNIT" );
			if ( co != null )
			{
			    // The business unit value must be a Long. When it is present, an
			    // EXTSRCH_BUSINESSUNIT_FUNCTION condition holding an Integer is expected as well,
			    // because its value is read without a null check.
			    buID = ((Long)co.value).longValue();
			    // Each special condition is removed once it has been handled, so getSQLWhere only
			    // turns the remaining generic conditions into SQL.
			    sc.removeCondition( co );

			    co = sc.getConditionForField( "EXTSRCH_BUSINESSUNIT_FUNCTION" );
			    buFunction = ((Integer)co.value).intValue();
			    sc.removeCondition( co );
			}
			
			if ( buID > 0 )
			{
			    sql1 = "";
			    // A function value other than 1, 2 or 3 leaves sql1 empty, so no business unit
			    // filter is added.
			    switch ( buFunction )
			    {
					// process or invoice business unit
					case 1: 
					    sql1 = " and exists"+
					    "(select ca.activity_id "+
					    "     from customeractivities ca where ca.customer_id = c.customer_id and "+
					    "     (ca.processbusinessunit_id = "+ buID +" or ca.invoicebusinessunit_id = "+ buID +")) ";
					    break;
					// process business unit
					case 2: 
					    sql1 = " and exists"+
					    "(select ca.activity_id "+
					    "     from customeractivities ca where ca.customer_id = c.customer_id and "+
					    "     ca.processbusinessunit_id = "+ buID +") ";
					    break;
					// invoice business unit
					case 3: 
					    sql1 = " and exists"+
					    "(select ca.activity_id "+
					    "     from customeractivities ca where ca.customer_id = c.customer_id and "+
					    "     ca.invoicebusinessunit_id = "+ buID +") ";
					    break;
			    }
			    if ( sql1 != null ) sqlWhere += sql1;
			}
			
			
			/*
			 * extra where condition on customer, debtor, master account, common customer or other customer
			 */
			 long customerID = -1L;
			int customerFunction = -1;
			co = sc.getConditionForField( "EXTSRCH_CUSTOMER" );
			if ( co != null )
			{
			    // The customer value must be a Long, and EXTSRCH_CUSTOMER_FUNCTION (an Integer) is
			    // expected next to it.
			    customerID = ((Long)co.value).longValue();
			    sc.removeCondition( co );	
			    
			    co = sc.getConditionForField( "EXTSRCH_CUSTOMER_FUNCTION" );
			    customerFunction = ((Integer)co.value).intValue();
			    sc.removeCondition( co );
			}
			
			if ( customerID > 0 )
			{
			    sql1 = "";
			    switch ( customerFunction )
			    {
				// Only the plain customer function (1) applies the department and delivery point
				// conditions. With the other functions those conditions stay in sc and reach
				// getSQLWhere.
				case 1: 
				    sql1 = sql1 +" and c.customer_id = "+ customerID +" \n" ;
				    
				    
				    co = sc.getConditionForField( "EXTSRCH_DEPARTMENT" );
				    if ( co != null )
				    {
				    	long departmentID = ((Long)co.value).longValue();
				    	sql1 = sql1 +" and dep.department_id = "+ departmentID +" \n" ;
				    	sc.removeCondition( co );	
				    }
	
				    co = sc.getConditionForField( "EXTSRCH_DELIVERYPOINT" );
				    if ( co != null )
				    {
					long deliveryPointID = ((Long)co.value).longValue();
					// A delivery point matches when it is on the employment, its locker or its
					// garment dispenser. The locker and dispenser are outer-joined, so a missing
					// locker or dispenser simply makes that alternative false.
					sql1 = sql1 +" and (we.deliverypoint_id = "+ deliveryPointID +" "+
						" or l.deliverypoint_id = "+ deliveryPointID +" "+
						" or gd.deliverypoint_id = "+ deliveryPointID +") \n" ;
					sc.removeCondition( co );				
				    }
				    
				    break;
				case 2:
				    sql1 = " and c.debtor_id = "+ customerID +" \n";
				    break;
				case 3:
				    sql1 = " and c.masteraccount_id = "+ customerID +" \n" ;
				    break;
				case 4:
				    sql1 = " and c.commoncustomer_id = "+ customerID +" \n" ;
				    break;
				case 5:
				    sql1 = " and c.othercustomer_id = "+ customerID +" \n" ;
				    break;
			    }
			    if ( sql1 != null ) sqlWhere += sql1;
			}
			
			
			boolean filterForActiveWearers = false;
			/*
			 * For routines that need only Wearers that are active today:
			 * DateActive <= today < DateInactive
			 * 
			 * if this SELECTIONCRITERIA field is in the clause, then 
			 * only those wearers are loaded that are active 
			 * (which date is between the datefrom and dateto)
			 */
			co = sc.getConditionForField( "EXTSRCH_ACTIVEWEARERS" );
			if ( co != null )
			{
			    // Active means dateactive <= today < dateinactive. A wearer whose inactive date is
			    // today is already excluded.
			    sql1 = " and w.dateactive <= ? and w.dateinactive > ? \n";			    
			    filterForActiveWearers = true;
			    
			    if ( sql1 != null ) sqlWhere += sql1;
			    sc.removeCondition( co );
			}			
	
			boolean filterForWearerFlag = false;
			/*
			 * flag selection: the flag of the wearer or of the wearer employment,
			 * started on or before today
			 */
			co = sc.getConditionForField( "EXTSRCH_WEARERFLAG" );
			if ( co != null )
			{
			    long flagID = ((Long)co.value).longValue();
				// The flag id is built into the text, while the start dates are bound later as the
				// two flag placeholders.
				sql1 = " and ((w.flag_id = "+ flagID +" and w.flagstartdate <= ?) "+
					     "      or (we.flag_id = "+ flagID +" and we.flagstartdate <= ?)) \n";
				filterForWearerFlag = true;
			    if ( sql1 != null ) sqlWhere += sql1;
			    sc.removeCondition( co );	
			}
			
			/*
			 * only wearer employments that have outstanding workorders
			 * if clause omitted then no outstanding workorder check is done
			 */
			co = sc.getConditionForField( "EXTSRCH_OUTSTANDING_WORKORDERS" );
			if ( co != null )
			{
			    // Employments count as having outstanding work orders when at least one linked
			    // work order has a status code other than 05, 30 or 40.
			    sql1 = " and exists (select wo.workorder_id from workorder wo, status st \n"+
		         "            where wo.status_id = st.status_id \n"+
		         "                  and wo.weareremployment_link_id = we.weareremployment_id \n"+
		         "                  and st.code <> '05' "+
		         "                  and st.code <> '30' "+
		         "                  and st.code <> '40') \n";
				
			    if ( sql1 != null ) sqlWhere += sql1;
			    sc.removeCondition( co );	
			}
			 
		// A null result means no generic conditions remain, and then no AND is added.
		String sqlWhereSc =	getSQLWhere( sc ); 
		
	    if(sqlWhereSc != null) 	sqlWhere = sqlWhere.concat(" AND "+sqlWhereSc); 
	    
		// The inventory parts go after each base part. The base where clause already starts with
		// "where", so sqlWhereWI continues it with "and". The generic conditions end up before the
		// inventory joins, which do not change the placeholder order because those joins have no
		// placeholders.
		sqlStatement = sqlSelect + " \n "+ ((loadInventories==true)?sqlSelectWI:"") +
		sqlFrom  + " \n " +	((loadInventories==true)?sqlFromWI:"") +
		sqlWhere + " \n " +	((loadInventories==true)?sqlWhereWI:"") +
		sqlOrderBy + " \n " +	((loadInventories==true)?sqlOrderByWI:"")
		;
		
			stmt = con.prepareStatement( sqlStatement );
	     	// Binding must follow the placeholder order in the text: 2 base language ids, then 5
	     	// inventory language ids, then active wearer dates, then flag dates, then the generic
	     	// criteria. The business unit, customer and work order filters add no placeholders.
	     	idx = 1;
	     	//language 
		stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );		
	    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
	    if ( loadInventories == true )
	    {
	    	stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
		    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
		    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
		    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
		    stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );	
	    }

	    // Both placeholders of a filter get the same date, which is taken once before the query is
	    // built.
	    if ( filterForActiveWearers ) 
	    {
	    	stmt.setDate( idx++, currentDate );
	    	stmt.setDate( idx++, currentDate );
	    }

	    if ( filterForWearerFlag ) 
	    {
	    	stmt.setDate( idx++, currentDate );
	    	stmt.setDate( idx++, currentDate );
	    }

	    
		//where variables  
					    
	    if ( sqlWhereSc != null ) doBindVariables( idx, stmt, sc );
						
			rs = stmt.executeQuery();
			long prevEmployment = -1L;
			while ( rs.next() )
			{
				/*
				 * put the same/one wearer employment data into the same wearer employment current object
				 * every outerjoined data is being loaded as well here
				 */
				idx = 1;	
				// Column 1 is read on every row to detect where a new employment starts. The
				// employment columns after it are read only on the first row of each employment.
				id = rs.getLong(idx++);
				// the wearer employment data is only read once for all its rows
				if ( id != prevEmployment )
				{
					prevEmployment = id;
					we = new WearerEmployment( id ); 
					we.setSequenceNumber(rs.getShort(idx++));
					/* wearer function data */
					id = rs.getLong( idx++ );
					{
						// An outer-joined reference is checked through its id. When the id is
						// null, its two following columns are skipped with idx so that later reads
						// stay aligned.
						if ( rs.wasNull() == false ) 
						{
							we.setWearerFunction( new WearerFunction( id ) );
							we.getWearerFunction().setCode(rs.getString(idx++));
							we.getWearerFunction().setDescription(rs.getString(idx++));
						}
						else
						{
							we.setWearerFunction( null );
							idx++;idx++;
						}
					}
					we.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					we.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
					we.getDistributionPoint().setDescription(rs.getString(idx++));

					we.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
					we.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
					we.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
					
					/* wearer employment flag */
					
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.setFlag( new Flag( id ) );
							we.getFlag().setCode(rs.getString(idx++));
							we.getFlag().addDescription( new DescriptionObject('X',
									getSession().getCurrentLanguage(), rs.getString(idx++)));
						}
						else
						{
							we.setFlag( null );
							idx++;idx++;
						}
					}

					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.setLocker( new Locker( id ) );
							we.getLocker().setBank(rs.getString(idx++));
							we.getLocker().setLocker(rs.getString(idx++));
						}
						else
						{
							we.setLocker( null );
							idx++;idx++;
						}
					}

					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.setGarmentDispenser( new GarmentDispenser( id ) );
							we.getGarmentDispenser().setCode(rs.getString(idx++));
							we.getGarmentDispenser().setDescription(rs.getString(idx++));
						}
						else
						{
							we.setGarmentDispenser( null );
							idx++;idx++;
						}
					}

					
					/* wearer data */
					we.setWearer(new Wearer(rs.getLong(idx++)));
					we.getWearer().setWearerNumber(rs.getLong(idx++));
					we.getWearer().setSearchName(rs.getString(idx++));
					we.getWearer().setFullName(rs.getString(idx++));
					we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
					we.getWearer().setDateActive(rs.getDate(idx++));
					we.getWearer().setDateInactive(rs.getDate(idx++));
					// Only the exact string "Y" counts as true; null or any other value gives
					// false.
					we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++))); 
					/* wearer flag */
					
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							we.getWearer().setFlag( new Flag( id ) );
							we.getWearer().getFlag().setCode(rs.getString(idx++));
							we.getWearer().getFlag().addDescription( new DescriptionObject('X',
									getSession().getCurrentLanguage(), rs.getString(idx++)));
						}
						else
						{
							we.getWearer().setFlag( null );
							idx++;idx++;
						}
					}

					/* customer data */
					we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
					we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
					we.getWearer().getCustomer().setSearchName(rs.getString(idx++));
					we.getWearer().getCustomer().setName(rs.getString(idx++));
					
					/* customer - visit address data */
					id = rs.getLong( idx++ ); 
					{
						// The visit address is a single column, so no column is skipped here. A
						// missing address becomes an Address with id -1 rather than null, and an
						// existing one is loaded with a separate call per employment.
						if ( rs.wasNull() == false ) { 
							we.getWearer().getCustomer().setVisitAddress( new Address(id) );
							pdAddress.loadInfo( trans, we.getWearer().getCustomer().getVisitAddress() );
						}
						else
						{
							we.getWearer().getCustomer().setVisitAddress( new Address(-1L) );
						}
					}
					
					we.getWearer().getCustomer().setActive("Y".equals(rs.getString(idx++)));
					we.getWearer().getCustomer().setDateActive(rs.getDate(idx++));
					we.getWearer().getCustomer().setDateInactive(rs.getDate(idx++));
					we.getWearer().getCustomer().setPhoneNo(rs.getString(idx++));
					we.getWearer().getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
										
					we.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					we.getWearer().getCustomer().getDefaultBU().setCode(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().setDescription(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().setPlant(new Plant( rs.getLong(idx++) ));
					we.getWearer().getCustomer().getDefaultBU().getPlant().setCode(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++));
					
					we.setSystemUserID(rs.getLong(idx++));
					we.setTimestamp(rs.getTimestamp(idx++));
					
					ews = new ExtendedWearerSearch();
					// ews is filled from the finished employment, so this must run after all
					// employment columns have been read.
					ews.fillFromWearerEmployment( we, getSession().getCurrentLanguage() );
					
					if (checkBusinessUnitPerUserGroup==true)
					{
						// Read only when the extra business unit column was selected. Here idx is
						// 50, the position of that column.
						id = rs.getLong(idx++);
						if ( id <= 0 || rs.wasNull() == true ) 
							ews.setChangeAllowed( false );
						else
							ews.setChangeAllowed( true );
					}
					else
						ews.setChangeAllowed( false );
					// The work order count comes from a separate query. The result is kept in
					// noOfWorkOrdersPerWearer and carried into later rows when no new count is
					// taken.
					if (prevWearerID != ews.getWearerID()) 
						noOfWorkOrdersPerWearer = pdWorkOrder.countWorkOrdersOnWearer(trans,ews.getWearerID());
					else
						prevWearerID = ews.getWearerID();
					ews.setNoOfWorkOrdersPerWearer(noOfWorkOrdersPerWearer);
					// Without inventories, each employment is added once, on its first row.
					if (loadInventories == false)
						all.add( ews);
				}
				// and based on the number of different inventories the same wearer data is added to allWI		
				if (loadInventories == true)
				{
					// Jumps straight to the fixed inventory start, because idx may still point
					// inside the employment columns or stay at 2 on a repeated employment row.
					idx = COL_START_WEARERiNVENTORY_COLUMNS;
					wearerInventory = new WearerInventory( rs.getLong(idx++) );
					wearerInventory.setMaxInventory(rs.getInt(idx++));
					wearerInventory.setMaxFreeOfCharge(rs.getInt(idx++));
					wearerInventory.setFreeOfChargerQty(rs.getInt(idx++));
					wearerInventory.setCircInventory(rs.getInt(idx++));
					wearerInventory.setChangesPerWeek(rs.getInt(idx++));
					
					wearerInventory.setProduct(new Product(rs.getLong(idx++)));
					wearerInventory.getProduct().setCode(rs.getString(idx++));
					wearerInventory.getProduct().addDescription( new DescriptionObject('X',
							getSession().getCurrentLanguage(), rs.getString(idx++)));
	
					wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
					wearerInventory.getSizeDefinition().addDescription( new DescriptionObject('X',
							getSession().getCurrentLanguage(), rs.getString(idx++)));
	
					wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
					wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
					wearerInventory.getFinishingMethod().addDescription( new DescriptionObject('X',
							getSession().getCurrentLanguage(), rs.getString(idx++)));
					
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							wearerInventory.setSpecialGrade( new QualityGrade( id ) );
							wearerInventory.getSpecialGrade().setCode( rs.getString(idx++) );
							wearerInventory.getSpecialGrade().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
						}
						else
						{
							wearerInventory.setSpecialGrade( null );
							idx++;
							idx++;
						}
					}
					
					id = rs.getLong( idx++ );
					{
						if ( rs.wasNull() == false ) 
						{
							wearerInventory.setEmblemTemplate( new EmblemTemplate( id ) );
							wearerInventory.getEmblemTemplate().setCode( rs.getString(idx++) );
							wearerInventory.getEmblemTemplate().setDescription( rs.getString(idx++) );
						}
						else
						{
							wearerInventory.setEmblemTemplate( null );
							idx++;
							idx++;
						}
					}
	
					wearerInventory.setDateActive(rs.getDate(idx++));
					wearerInventory.setDateInActive(rs.getDate(idx++));
					wearerInventory.setSwingSuitStatus( rs.getShort(idx++) );
					
					id = rs.getLong( idx++);
					{
						if ( rs.wasNull() == false ) 
						{
							wearerInventory.setSeason( new Season( id ) );
							wearerInventory.getSeason().setCode(rs.getString(idx++));
							wearerInventory.getSeason().setSeasonType(new SeasonType());
							// Only the season type description is filled; the SeasonType itself is
							// created without an id.
							wearerInventory.getSeason().getSeasonType().addDescription( new DescriptionObject('X',
									getSession().getCurrentLanguage(), rs.getString(idx++)));
						}
						else
						{
							wearerInventory.setSeason( null );
							idx++;
							idx++;
						}
					}
					wearerInventory.setReturnedQty( rs.getInt(idx++) );
	
					wearerInventory.setPersonalizedGarment( "Y".equals(rs.getString(idx++)) );
					wearerInventory.setRemark(rs.getString(idx++));
					wearerInventory.setDispenseCredit(rs.getInt(idx++));
					wearerInventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
					wearerInventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
					wearerInventory.setTemporaryRentStopStartDate( rs.getDate(idx++) );
					wearerInventory.setTemporaryRentStopEndDate( rs.getDate(idx++) );
					
					wearerInventory.setSystemUserID(rs.getLong(idx++));
					wearerInventory.setTimestamp(rs.getTimestamp(idx++));
					
					// A further query runs for each inventory row, on top of the address and work
					// order queries run per employment.
					wearerInventory.setAllModifications(pdWearerInventory.loadAllModifications(trans, wearerInventory.getID()));
					
					// All inventories of one employment share the same we and ews objects from the
					// first row of that employment.
					wearerInventory.setWearerEmployment( we );
					
					ewsWI = new ExtendedWearerInventorySearch();
					ewsWI.fillFromWearerInventory( wearerInventory, getSession().getCurrentLanguage(), false );
					ewsWI.setExtendedWearerSearch( ews );
					allWI.add( ewsWI);
				}
			}
			
		}
		catch (SQLException e)
		{
		    // SQLExceptions go to the server exception handler. Whether the method then returns
		    // depends on that handler.
		    ExceptionHandlerServer.handle( e );
		}
		finally
		{
		    // The result set and statement are closed on every path. The connection belongs to the
		    // transaction and is not closed here.
		    DbUtils.close( rs, stmt );
		}

		// Only one list is filled in each mode, and the element type depends on loadInventories.
		return (loadInventories == true ? allWI : all);
	}
    
}
