package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Customer queries. Every method borrows the connection from the given
 * Transaction and closes only its own statement and result set, never the connection. Exceptions
 * are passed to ExceptionHandlerServer, and the method then returns its fallback value (false, -1,
 * null, " " or the list built so far) unless the handler itself throws.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer>  implements IPDCustomer {
		
	private IPDAddress pdAddress;

	@Override
	public boolean existsPLPCForCustWithAutomaticSalesON(Transaction trans, long customerID) throws ServerArchipelException {
	    Connection con =  trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try{
	      String sqlStatement= "select COUNT(1) from productlistpercustomer plpc, product p "+
	      						" where plpc.customer_id = ? " +
	      						" and   plpc.automaticsales = 'Y'  " +
                				" and   p.product_id = plpc.product_id " +
                				" and   p.typeofmerchandise = 2 ";
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, customerID);
	      rs = stmt.executeQuery();
	      // True only for automatic-sales product lines whose product has typeofmerchandise 2. A
	      // query error also yields false, so the two cases cannot be told apart.
	      if(rs.next()){
	      	return (rs.getInt(1) > 0);
	      }
	      return false;
	    }catch(Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	      return false;
	    } finally {
	      try{
	        DbUtils.close(rs, stmt);
	      }catch(Exception ex) {
	        ExceptionHandlerServer.handle(ex);
	      }
	     }
	  }

	private String getPlantDeparment(Transaction trans, long id) throws ServerArchipelException {
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
	        Connection con =  trans.getConnection();
	        String sqlStatement = "select pd.description from plantdepartment pd "+
	                              "where pd.plantdepartment_id = ? ";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, id);
	        rs = stmt.executeQuery();
	        // A missing department and a failed query both return a single space rather than null.
	        // A NULL description is returned as null.
	        if (!rs.next()) {
	            return " ";
	        }else{
		        return rs.getString(1);
	        }
	    } catch(Exception e) {
	        ExceptionHandlerServer.handle(e);
	        return " ";
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	}

	/**
	 * Load collection of customers for the Indaut export
	 *
	 */
	public ArrayList getCustomersForExportToIndaut(Transaction trans, long plantId) throws ServerArchipelException {
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = new ArrayList();
	    Address madr = null;
	    Address vadr = null;
	    Address invadr = null;
	    MarketSegment mkseg = null;
	    Debtor debt = null;
	    CustomerBillingInfo cbi = null;
	    ServiceTeam st = null;
	    SalesArea sa = null;
	    String remark = null;

	    try {
	        Connection con =  trans.getConnection();
	          String sqlStatement = "select cu.customer_id, cu.customernumber, cu.searchname, cu.name, cu.mailaddress_id, mailadr.street, mailadr.zipcode, mailadr.city, \n" +
	                                "       cu.visitaddress_id, adr.street, adr.zipcode, adr.city, coalesce(invadr.address_id, debtadr.address_id), \n" +
	                                "       cu.phoneno, cu.faxno, debt.customernumber, mark.code, coalesce((select cbid.consolidatedinvoice\n" +
	                                "                                                                                               from customerbillinginfo cbid\n" +
	                                "                                                                                               where cbid.customer_id=debt.customer_id ),'N') consolidated,\n" +	                                
	                                "       cu.remark , cu.active, cu.dateactive ,cu.extraname1, \n" +
	                                "       serv.code, s.code, cu.dateinactive, (select r.code\n" +
	                                "                                            from reasoncode r, contractspercustomer cc\n" +
	                                "                                            where cc.customer_id=cu.customer_id\n" +
	                                "                                            and cc.lostreason_id=r.reasoncode_id\n" +
	                                "                                            and cc.dateactive >= (select max(cc2.dateactive)\n" +
	                                "                                                                  from contractspercustomer cc2\n" +
	                                "                                                                  where cc2.customer_id=cu.customer_id )) reasoncd,\n" +
	                                "       cu.legalname,cu.legacycustomernumber                                                                \n" +
	                                "from   customer cu left outer join address invadr on cu.invoiceaddress_id=invadr.address_id\n" +
	                                "       left outer join serviceteam serv on cu.serviceteam_id=serv.serviceteam_id\n" +
	                                "       , address mailadr, address adr, \n" +
	                                "        customer debt left outer join address debtadr on debt.invoiceaddress_id=debtadr.address_id,\n" +
	                                "       marketsegment mark, salesarea s, businessunit dbu \n" +
	                                "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n"+
	                                "(dbu.plant_id = ? \n"+
	                                "or exists (select 1\n"+
	                                "          from customeractivities cua , businessunit buproc\n"+
	                                "          where cua.processbusinessunit_id = buproc.businessunit_id\n"+
	                                "          and cua.customer_id=cu.customer_id\n"+
	                                "          and buproc.plant_id = ? )\n"+
	                                "or exists (select 1\n"+
	                                "          from customeractivities cua , businessunit buinv\n"+
	                                "          where cua.processbusinessunit_id = buinv.businessunit_id\n"+
	                                "          and cua.customer_id=cu.customer_id\n"+
	                                "          and buinv.plant_id = ? ))\n"+
	                                "and cu.mailaddress_id = mailadr.address_id\n" +
	                                "and cu.visitaddress_id = adr.address_id\n" +
	                                "and cu.debtor_id = debt.customer_id\n" +
	                                "and cu.marketsegment_id=mark.marketsegment_id\n" +
	                                "and cu.salesarea_id =s.salesarea_id" ;

	          stmt = con.prepareStatement(sqlStatement);
	          // All three placeholders take the same plant. A customer qualifies through its
	          // default business unit's plant or through a customer activity whose business unit
	          // belongs to that plant.
	          stmt.setLong(1, plantId);
	          stmt.setLong(2, plantId);
	          stmt.setLong(3, plantId);
	          Customer cu = null;
	          rs = stmt.executeQuery();
	          while(rs.next()) {
	        	  // Columns are read strictly by position, so every getter here must follow the
	        	  // select list's order. Adding, removing or moving a column shifts every later
	        	  // index.
	        	  int idx = 1;
	        	  cu = new Customer(rs.getLong(idx++));
	        	  cu.setNumber(rs.getLong(idx++));
	        	  cu.setSearchName(rs.getString(idx++));
	        	  cu.setName(rs.getString(idx++));
	        	  madr = new Address(rs.getLong(idx++));
	        	  madr.setStreet(rs.getString(idx++)); 
	        	  madr.setZipCodeNotNull(rs.getString(idx++));
	        	  madr.setCity(rs.getString(idx++));
	        	  cu.setMailAddress(madr);

		          vadr = new Address(rs.getLong(idx++));
		          vadr.setStreet(rs.getString(idx++)); 
		          vadr.setZipCodeNotNull(rs.getString(idx++));
		          vadr.setCity(rs.getString(idx++));
		          cu.setVisitAddress(vadr);

	          	  // The coalesce in the select uses the customer's own invoice address and falls
	          	  // back to the debtor's. If both are NULL, getLong yields 0, so an Address with
	          	  // id 0 is passed to loadInfo.
	          	  invadr = new Address(rs.getLong(idx++));
	          	  pdAddress.loadInfo(trans,invadr);
	          	  cu.setInvoiceAddress(invadr);
	        
		          cu.setPhoneNo(rs.getString(idx++));
		          cu.setFaxNo(rs.getString(idx++));
		          debt = new Debtor();
		          debt.setNumber(rs.getLong(idx++));
		          cu.setDebtor(debt);
		          mkseg = new MarketSegment();
		          mkseg.setCode(rs.getString(idx++));
		          cu.setMarketSegment(mkseg);
		          cbi = new CustomerBillingInfo();
		          // The select wraps this column in coalesce(..., 'N'), so it is never NULL here
		          // and a missing billing row reads as not consolidated.
		          cbi.setConsolidatedInvoice(rs.getString(idx++).equals("Y")? true:false);
		          cu.getDebtor().setCustomerBillingInfo(cbi);
		          remark = rs.getString(idx++);
		          // Semicolons and line breaks become spaces, so the exported remark contains
		          // neither. NULL and empty remarks are passed through unchanged.
		          if (remark!=null && !remark.equals("")) {
		        	  remark = remark.replace(';', ' ');
		        	  remark = remark.replace('\n', ' ');
		          }
		          cu.setRemark(remark);
		          cu.setActive(rs.getString(idx++).equals("Y")? true:false);
		          cu.setDateActive(rs.getDate(idx++));
		          cu.setExtraname1(rs.getString(idx++));
		          st = new ServiceTeam();
		          st.setCode(rs.getString(idx++));
		          cu.setServiceTeam(st);
		          sa = new SalesArea();
		          sa.setCode(rs.getString(idx++));
		          cu.setSalesArea(sa);
		          cu.setDateInactive(rs.getDate(idx++));
		          cu.setVatNumber(rs.getString(idx++));
		          cu.setLegalName(rs.getString(idx++));
		          cu.setLegacyCustomerNumber(rs.getString(idx++));

	        	  // If a row fails, the exception is handled below and the customers added so far
	        	  // are still returned.
	        	  al.add(cu);
	           }
	      } catch(Exception e) {
	        ExceptionHandlerServer.handle(e);
	      } finally {
	        DbUtils.close(rs, stmt);
	      }

	      return al;

	}

	/** get customer for distribution point */
	@Override
	public PersistentObject getCustomerForDistributionPoint(Transaction trans, long id) throws ServerArchipelException {

		Customer customer = null;
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder(
					"SELECT B.CUSTOMER_ID ")
					.append(" FROM DISTRIBUTIONPOINT A ")
					.append(" LEFT OUTER JOIN DELIVERYPOINT B ON A.DELIVERYPOINT_ID = B.DELIVERYPOINT_ID")
					.append(" where a.DISTRIBUTIONPOINT_ID = ? ").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// No row means the distribution point does not exist. Because of the left outer join,
			// a point without a delivery point still returns a row with a NULL customer id, which
			// getLong turns into a Customer with id 0.
			if (!rs.next()) {
				return null;
			}
			customer = new Customer(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customer;
	}

	/** get collection of customers with customerNumber in range */
	@Override
	public ArrayList<Customer> getCollectionByCustomerNumberRange(Transaction trans, long minNumber, long maxNumber) throws ServerArchipelException {

		ArrayList<Customer> list = new ArrayList<Customer>();
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {
			// Both bounds are inclusive. For example, 100 and 199 return customer numbers 100
			// through 199. If minNumber is greater than maxNumber, the list is empty.
			String sqlStatement = new StringBuilder(" select c.customer_id, c.customernumber ")
					.append(" from customer c ")
					.append("where c.customernumber >= ? ").append(" and c.customernumber <= ? ").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, minNumber);
			stmt.setLong(2, maxNumber);
			rs = stmt.executeQuery();
			while (rs.next()) {
				cust = new Customer(rs.getLong(1));
				cust.setNumber(rs.getLong(2));
				list.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** get the customer's default invoice frequency */
	@Override
	public InvoiceFrequency getCustomerDefaultFrequency(Transaction trans, long custID) throws ServerArchipelException {

		Customer customer = null;
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder()
					.append("SELECT CU.INVOICEFREQUENCY_ID,I.INVOICEFREQUENCYNUMBER, I.FACTORYDESCRIPTION, ")
					.append(getCFsDescriptionSubSelect("I.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY"))
					.append("FROM CUSTOMER CU, INVOICEFREQUENCY I\n")
					.append("WHERE CU.CUSTOMER_ID = ? \n")
					.append("AND I.INVOICEFREQUENCY_ID = CU.INVOICEFREQUENCY_ID").toString();

			stmt = con.prepareStatement(sqlStatement);
			// The language ID is bound to the first placeholder, which is expected in the
			// description sub-select appended before the WHERE clause. The customer ID follows as
			// the second. Reordering the appends shifts these indices. The description read below
			// is tagged with this same language.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, custID);

			rs = stmt.executeQuery();
			// The inner join means a customer without an invoice frequency gives no row, the same
			// as an unknown customer: both return null.
			if (!rs.next()) {
				return null;
			}
			InvoiceFrequency invf = new InvoiceFrequency(rs.getLong(1));//InvoiceFrequency id
			invf.setInvoiceFrequencyNumber(rs.getInt(2));
			invf.setFactoryDescription(rs.getString(3));
			DescriptionObject dobj = new DescriptionObject();
			dobj.setDescription(rs.getString(4));//description
			dobj.setLanguage(new Language(languageID));
			invf.addDescription(dobj);
			return invf;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** get default customer businessunit id */
	@Override
	public long getCustomerDefaultBusinessUnitID(Transaction trans, long custID) throws ServerArchipelException {

		Customer customer =null;
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder("SELECT CU.DEFAULTBUSINESSUNIT_ID FROM CUSTOMER CU WHERE CU.CUSTOMER_ID = ?").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			 
			rs = stmt.executeQuery();
			// -1 marks an unknown customer or a failed query. A NULL business unit column comes
			// back as 0, not -1.
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

    /** get plant_id by customer id */
    @Override
    public long getCustomerPlantID(Transaction trans, long custID) throws ServerArchipelException {
        Connection con =  trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PLANT_ID from CUSTOMER C, PLANTDEPARTMENT P where C.CUSTOMER_ID = ? and C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);

            rs = stmt.executeQuery();
            // The inner join with PLANTDEPARTMENT makes a customer without a plant department
            // return -1, like an unknown customer.
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

	public HashMap<Customer, ArrayList<Customer>> getDebtorsForFinanceChargeGenerationMap(Transaction trans, long businessUnitID, boolean onlyActive) throws ServerArchipelException {
		HashMap<Customer,ArrayList<Customer>> ret = new HashMap<Customer,ArrayList<Customer>>();
		ArrayList<Customer> list = null;
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder(" SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DEBTOR_ID, D.CUSTOMERNUMBER, D.NAME, CBI.FINANCECHARGEPUTON, CBI.STATEMENTPERCUSTOMER \n")
					.append(" FROM CUSTOMER C, CUSTOMER D, CUSTOMERBILLINGINFO CBI\n")
					.append(" WHERE C.DEBTOR_ID = D.CUSTOMER_ID\n")
					.append("       AND D.CUSTOMER_ID = CBI.CUSTOMER_ID\n")
					.append("       AND C.ACTIVE = ? \n")
					.append("       AND (C.DEFAULTBUSINESSUNIT_ID = ? \n")
					.append("             OR\n")
					.append("            C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n")
					.append("                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?)\n")
					.append("           ) order by c.debtor_id").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// With onlyActive false this binds 'N', so only inactive customers are returned, not
			// all of them. The inner join on CUSTOMERBILLINGINFO drops debtors that have no
			// billing row.
			stmt.setString(idx++, onlyActive ? "Y":"N");	// customer is active
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);
			Customer cust = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				Debtor debtor = new Debtor(rs.getLong(idx++));
				debtor.setNumber(rs.getLong(idx++)); // CUSTOMERNUMBER
				debtor.setName(rs.getString(idx++));
				CustomerBillingInfo cbi = new CustomerBillingInfo();
				cbi.setFinanceChargePutOn(rs.getInt(idx++));
				cbi.setStatementPerCustomer("Y".equalsIgnoreCase(rs.getString(idx++)));
				debtor.setCustomerBillingInfo(cbi);
				cust.setDebtor(debtor);
				
				// Each row creates a new Debtor object, so grouping depends on Debtor equality
				// letting rows of the same debtor find the same key. The first row for a debtor
				// creates its list. That row's customer is skipped only if it is the debtor
				// itself; later rows are always added.
				if(!ret.keySet().contains(debtor))
					ret.put(debtor, null);
				
				list = ret.get(debtor);
				if(list == null) {
					list = new ArrayList<Customer>();
					if(cust.getID() != debtor.getID())
						list.add(cust);
					ret.put(debtor, list);
				}	
				else list.add(cust);
				 
				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	public ArrayList getDebtorsForFinanceChargeGeneration(Transaction trans, long businessUnitID, boolean onlyActive) throws ServerArchipelException {
		ArrayList list = new ArrayList();
		Connection con =  trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder(" SELECT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME \n")
					.append(" FROM CUSTOMER \n")
					.append(" WHERE CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID \n")
					.append("       AND CUSTOMER.ACTIVE = ? \n")
					.append("       AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? \n")
					.append("             OR\n")
					.append("            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n")
					.append("                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?) \n")
					.append("           ) ").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Only customers that are their own debtor (CUSTOMER_ID = DEBTOR_ID) are selected. A
			// false onlyActive selects inactive ones only.
			stmt.setString(idx++, onlyActive ? "Y":"N");	// debtor is active
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);
			Customer cust = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				list.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

    /**
     * -1 as typeOfMerchandise means no merchandise filter.
     */
    public long isDeliveryDay(Transaction trans, long customerID, int dayNumber) throws ServerArchipelException{
    	return isDeliveryDay(trans, customerID, dayNumber, -1);
    }
    
    public long isDeliveryDay(Transaction trans, long customerID, int dayNumber, int typeOfMerchandise) throws ServerArchipelException {
    	Connection con =  trans.getConnection();
    	PreparedStatement stmtLoadAll = null;
      	ResultSet rs = null;
      	try {
        	// The extra placeholder exists only when typeOfMerchandise > 0. The binding below must
        	// use the same test, or index 3 is missing or unexpected. The result is the matching
        	// DAY_ID, or -1 when the customer has no delivery on that day.
        	stmtLoadAll = con.prepareStatement("select  c.DAY_ID from CUSTOMERDELIVERYDAY c, DAY d where CUSTOMER_ID = ? and d.DAYNUMBER = ? and c.DAY_ID = d.DAY_ID "+
        			(typeOfMerchandise > 0 ? " and c.TYPEOFMERCHADISE = ? " : ""));
		    stmtLoadAll.setLong(1,customerID);
		    stmtLoadAll.setInt(2,dayNumber);
			// merchandise types 3 and 4 are looked up as type 1
			if(typeOfMerchandise > 0)
				if(typeOfMerchandise != 3 && typeOfMerchandise != 4) 
					stmtLoadAll.setInt(3, typeOfMerchandise);
		    	else stmtLoadAll.setInt(3, 1);
		    rs = stmtLoadAll.executeQuery();
		    if(rs.next()) return rs.getLong(1);
		    return -1;
      	} catch(Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        	return -1;
      	}
      	finally {
       		try{
          		if(stmtLoadAll != null){
              		stmtLoadAll.close();
          		}
		  		DbUtils.close(rs);
        	} catch(Exception ex) {
        		ExceptionHandlerServer.handle(ex);
        	}
		}
    }
    
    public boolean existsCommonCustomer(Transaction trans, long customerID) throws ServerArchipelException{
    	SelectionCriteria sc = new SelectionCriteria();
    	// WHERE 1 = 1 gives the criteria conditions a clause to follow. toInt falls back to -1
    	// when the result cannot be read, which also yields false.
    	String sql = "SELECT COUNT(*) FROM CUSTOMER C WHERE 1 = 1 ";    	
    	sc.addCondition("C.COMMONCUSTOMER_ID", 1, Long.valueOf(customerID), 9);
    	int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql, sc), -1);
    	return count > 0;
    }

    /**
     * Checks whether the customer has standard delivery lines that are no longer active.
     */
    public boolean existsNonActiveSDLPerCustomer(Transaction trans, long customerID) throws ServerArchipelException{
    	SelectionCriteria sc = new SelectionCriteria();
    	// Rows whose DATEINACTIVE is NULL never satisfy the comparison with SYSDATE, so only lines
    	// with an inactive date in the past are counted.
    	String sql = "SELECT COUNT(*)   FROM CUSTOMERDELIVERYSCHEME  A," +
    	        "DELIVERYSCHEME B, DAY   ," +
    	        "STANDARDDELIVERYLINE C  , PRODUCTLISTPERCUSTOMER D  WHERE   A.DAY_ID = DAY.DAY_ID    " +
    	        "AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID    " +
    	        "AND C.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID " +
    	        "AND   C.PRODUCTLISTPERCUSTOMER_ID = D.PRODUCTLISTPERCUSTOMER_ID " +
    	        "AND   D.CUSTOMER_ID =A.CUSTOMER_ID    AND C.DATEINACTIVE < SYSDATE     ";    	
    	sc.addCondition("A.CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
    	int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql, sc), -1);
    	return count > 0;
    }
}
