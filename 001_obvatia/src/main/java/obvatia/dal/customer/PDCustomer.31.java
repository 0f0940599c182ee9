package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * This class holds the customer queries. Every method works on the connection of the caller's
 * transaction and closes only the statements and result sets it opens.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	private HelperService helperService;

	/**
	 * This method returns the customers for a cluster.
	 * 
	 * @param proxyPL
	 * @param trans
	 * @param customersIDs
	 * @param clusterID
	 * @param invoiceDate
	 * @param currentBU_ID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getCustomerInACluster(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList customersIDs,
			long clusterID, Date invoiceDate, long currentBU_ID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ArrayList custnotInvoiced = null;
		
		ResultSet rs = null;
		try {
			int nr = 0;
			String sqlStatement = "select cu.customer_id, cu.customernumber, cu.name, bu.code\n" +
								  "  from customer cu, customerspercluster cc, businessunit bu, customeractivities cua \n" +
								  " where cu.customer_id = cc.customer_id \n" +
								  "   and cu.defaultbusinessunit_id = bu.businessunit_id\n" +
								  "   and cc.cluster_id = ? " + 
								  "   and cu.dateactive < ? " +
								  "   and bu.businessunit_id = ? " +
								  "   and cua.customer_id = cu.customer_id " + 
								  "   and cua.invoicebusinessunit_id = ? " + 
								  "and cua.cutoffdate <= ? " ;
			 
			if (customersIDs != null && customersIDs.size() > 0){
				String sqlStatement1 = null;
				// There are two iterators over the same list: itVar only counts placeholders, and
				// itValue later supplies the values to bind.
				Iterator itVar = customersIDs.iterator();
				Iterator itValue = customersIDs.iterator();
				sqlStatement1 = sqlStatement;
				
				StringBuilder builder = new StringBuilder();
				ABSUtil.concatenateStringsToStringBuilder(builder, sqlStatement1);
				
				// exclude the given customers in blocks of at most 900 ids
				int k = 0, j = 0;
				// Each pass writes one "not in" block of up to 900 placeholders, which keeps every
				// list under Oracle's limit of 1000 expressions per IN list. The blocks are joined
				// with AND, so a customer in any block is excluded. For example, 1900 ids give
				// passes k = 0..2 and blocks of 900, 900 and 100. When the size is an exact
				// multiple of 900, the last pass finds no next id and adds nothing.
				for(k = 0; k <= (customersIDs.size()/900); k++){
					if(itVar.hasNext()){
						itVar.next();
						ABSUtil.concatenateStringsToStringBuilder(builder, " and cu.customer_id not in (? ");
						for(j = 1; itVar.hasNext() && j < 900; j++){
							itVar.next();
							ABSUtil.concatenateStringsToStringBuilder(builder, ",? ");
						}
						ABSUtil.concatenateStringsToStringBuilder(builder, " ) ");
						if(logger.isDebugEnabled()){
							logger.debug("sqlStatement = " + builder.toString());
						}
					}
				}
				sqlStatement1 = builder.toString();
								
				stmt = con.prepareStatement(sqlStatement1);
				stmt.setLong(1, clusterID);
				stmt.setDate(2, invoiceDate);
				stmt.setLong(3, currentBU_ID);
				stmt.setLong(4, currentBU_ID);
				stmt.setDate(5, invoiceDate);
				
				int i = 6;
				long customerID = -1;
				// This must walk the ids in the same order and block sizes as the placeholder loop
				// above. Binding starts at 6, after the five fixed parameters, so 1900 ids fill
				// parameters 6 through 1905. Every element must be a Long, or the cast fails.
				for(k = 0; k <= (customersIDs.size()/900); k++){
					for(j = 0; itValue.hasNext() && j < 900; j++){
						customerID = (Long)itValue.next();
						if(logger.isDebugEnabled()){
							logger.debug("customerID = " + i+" " + customerID);
						}
						stmt.setLong(i, customerID);
						i++;
					}
				}
				
				//get the resultset
				rs = stmt.executeQuery();				
			}else{
				//get the prepared statement
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, clusterID);
				stmt.setDate(2, invoiceDate);
				stmt.setLong(3, currentBU_ID);
				stmt.setLong(4, currentBU_ID);
				stmt.setDate(5, invoiceDate);
				
				//get the resultset
				rs = stmt.executeQuery();
			}
						
			while (rs.next()) {
				long custId = rs.getLong(1);
				if (custnotInvoiced == null) {
					custnotInvoiced = new ArrayList();
				}
				
				String buCode = rs.getString(4);
				// Rows whose business unit code is reported from LST are dropped from both the
				// result and the count. The list stays null when every row is dropped or no row
				// matches.
				if (!AppServer.getInstance().isBUCodeFromLST(buCode)) {
					custnotInvoiced.add(custId);
				
					proxyPL.setMessage(ABSUtil.LeftPadAndTrim(String.valueOf(custId), 20, ' ')+ABSUtil.LeftPadAndTrim(String.valueOf(rs.getLong(2)),20, ' '));
					nr++;
				}
			}

			proxyPL.setMessage("Number of customers updated  "+ nr);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return custnotInvoiced;
	}

	/**
	 * This method returns the extraname1 of a customer.
	 * 
	 * @param trans
	 * @param customerId
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public String getExtraname1ByCustomerId( Transaction trans, long customerId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		String extraname1 = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer c = null;
		try {
			String sqlStatement = " select c.extraname1 from customer c where c.customer_id=?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			// This returns null when the customer does not exist.
			if (rs.next()) {
				extraname1=rs.getString(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return extraname1;
	}

	/**
	 * @param trans
	 * @param selectZIPCode
	 * @param zipCode
	 * @param selectReplace
	 * @param currentSalesPersonID
	 * @param currentPerson
	 * @param newSalesPersonID
	 * @param newPerson
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList updateSalesPerson(Transaction trans, int selectZIPCode, String zipCode,
						   			   int selectReplace, long currentSalesPersonID, String currentPerson,
						   			   long newSalesPersonID, String newPerson) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		
		String line = "";
		String plpcIDs = "";
		try {
			String sqlStatement = "SELECT CU.CUSTOMERNUMBER, CU.NAME, A.ZIPCODE, " +
							     "(SELECT AC.CODE FROM ACTIVITY AC WHERE AC.ACTIVITY_ID = CA.ACTIVITY_ID) \"ACTIVITY\", " +
							     "PG.CODE \"PRODUCTGROUP\"," +
							     "PR.CODE \"PRODUCT\", " +
							     "(SELECT SD.CODE FROM SIZEDEFINITION SD WHERE SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) \"SIZE\", " +
								 "(SELECT FM.CODE FROM FINISHINGMETHOD FM WHERE FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID) \"FM\", " + 
								 " PLPC.SALESEMPLOYEE_ID, PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
								 "(SELECT RPAD(TO_CHAR(E.EMPLOYEENUMBER),5,' ') || RPAD(E.SEARCHNAME,10,' ') FROM EMPLOYEE E " +
								 "WHERE E.EMPLOYEE_ID = PLPC.SALESEMPLOYEE_ID) \"OLDEMP\" " +
							     "FROM CUSTOMER CU, ADDRESS A, CUSTOMERACTIVITIES CA,  PRODUCTGROUPPERCUSTOMER PGC, PRODUCTGROUP PG, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT PR " +
							     "WHERE CU.VISITADDRESS_ID = A.ADDRESS_ID ";
			
			// A selectZIPCode of 1 means an exact match. Any other value means a prefix match, and
			// "%" is appended to the zip code when it is bound.
			if (selectZIPCode == 1)
				sqlStatement += "AND A.ZIPCODE = ? ";
			else
				sqlStatement += "AND A.ZIPCODE LIKE ? ";
				    sqlStatement = sqlStatement     +
						    	   "AND CA.CUSTOMER_ID = CU.CUSTOMER_ID "  + 
					               "AND (CU.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) " +
							       "AND PGC.CUSTOMER_ID = CU.CUSTOMER_ID " +
							       "AND PG.PRODUCTGROUP_ID = PGC.PRODUCTGROUP_ID " +
						           "AND PG.ACTIVITY_ID = CA.ACTIVITY_ID " +
						           "AND PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
							       "AND PLPC.CUSTOMER_ID = CU.CUSTOMER_ID " +
							       "AND PLPC.PRODUCT_ID = PR.PRODUCT_ID " +
							       "AND PLPC.DATEINACTIVE > SYSDATE ";
			// only the products of the current sales person
			if (selectReplace == 2)
				sqlStatement += " AND PLPC.SALESEMPLOYEE_ID = ? ";
			
							   sqlStatement = sqlStatement + " ORDER BY CU.CUSTOMERNUMBER," +
							   					"\"ACTIVITY\", PG.CODE, \"PRODUCT\", \"SIZE\",\"FM\" ";
			
			//get the prepared statement
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			if (selectZIPCode == 1)
				stmt.setString(index++, zipCode);
			else
				stmt.setString(index++, zipCode + "%");
			
			// This requires a current business unit in the session. The same id is bound twice,
			// once for the default unit and once for the process unit in the OR.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			
			if (selectReplace == 2)
				stmt.setLong(index++, currentSalesPersonID);
				
			//get the resultset
			rs = stmt.executeQuery();
			
			//prepare StringBuilder
			StringBuilder builder = new StringBuilder();
			ABSUtil.concatenateStringsToStringBuilder(builder, plpcIDs);
			
			while (rs.next()) {
				// The columns are padded to widths 9, 20, 15, 15, 8, 10, 15, 4 and 4, which add up
				// to 100. Column 11, the previous employee, is placed fourth, after the zip code.
				line = ABSUtil.rightPad(rs.getString(1), 9, ' ') +
				       ABSUtil.rightPad(rs.getString(2), 20, ' ') + 
					   ABSUtil.rightPad(rs.getString(3), 15, ' ') + 
					   ABSUtil.rightPad(rs.getString(11), 15, ' ') + 
					   ABSUtil.rightPad(rs.getString(4), 8, ' ') + 
					   ABSUtil.rightPad(rs.getString(5), 10, ' ') + 
					   ABSUtil.rightPad(rs.getString(6), 15, ' ') + 
					   ABSUtil.rightPad(rs.getString(7), 4, ' ') + 
					   ABSUtil.rightPad(rs.getString(8), 4, ' ');
				
				result.add(line);
				
				//concatenate keys
				ABSUtil.concatenateStringsToStringBuilder(builder, rs.getString(10), ", ");
			}
			
			//re-get plpc list and proceed with update
			plpcIDs = builder.toString();
			// An empty builder means no row matched, so no update runs. Otherwise the last two
			// characters, the trailing separator, are cut before the ids are wrapped. For example,
			// "11, 12, " becomes "( 11, 12 )".
			if (plpcIDs.length() > 2) {
				plpcIDs = "( " + plpcIDs.substring(0, plpcIDs.length() - 2) + " )";
				// Every row listed above is reassigned to the new sales person and stamped with
				// the current time. The returned lines therefore show the state before this
				// update.
				String sqlUpdate = "UPDATE PRODUCTLISTPERCUSTOMER PLPC SET PLPC.SALESEMPLOYEE_ID = ?, " +
				   				   "PLPC.TIMESTAMP = ? WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID IN " + plpcIDs;
				
				//close the previous statement first
				DbUtils.close(stmt);
				
				//get the prepared statement for update
				stmt = con.prepareStatement(sqlUpdate);
			
				//set the parameters
				stmt.setLong(1, newSalesPersonID);
				stmt.setTimestamp(2, new Timestamp (System.currentTimeMillis()));
				
				stmt.executeUpdate();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return result;
	}

	/**
	 * This method returns the customers in a hierarchy for product
	 * conversion.
	 * 
	 * @param trans
	 * @param customerID
	 * @param selectionType
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getCustomersForProductConversion(Transaction trans, long customerID, int selectionType) throws ServerArchipelException {		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		
		try {
			String sqlStatement = "SELECT c.customer_id, c.customernumber, c.name, c.contractusage \n" +
								  "FROM customer c \n" + 
								  "WHERE ";
			String sqlWhere = "";
			
			// Types 1 to 4 select the active customers that share the given debtor, master
			// account, common customer or other customer id. Any other value returns only the
			// customer itself, whether active or not.
			switch (selectionType) {
				case 1 : sqlWhere = " c.debtor_id = ? AND c.active = 'Y' "; break;
				case 2 : sqlWhere = " c.masteraccount_id = ? AND c.masteraccount in (?, ?) AND c.active = 'Y' "; break;
				case 3 : sqlWhere = " c.commoncustomer_id = ? AND c.active = 'Y' "; break;
				case 4 : sqlWhere = " c.othercustomer_id = ? AND c.active = 'Y' "; break;
				default : sqlWhere = " c.customer_id = ? "; break; 
			}
			
			sqlStatement = sqlStatement + sqlWhere + " ORDER BY c.customernumber ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Customer c = null;
			
			stmt.setLong(idx++, customerID);
			// Only type 2 has the two extra masteraccount parameters, so the binding order must
			// follow the where clause.
			if(selectionType == 2) {
				stmt.setInt(idx++, 2);
				stmt.setInt(idx++, 3);
			}
			
			rs = stmt.executeQuery();
			
			// The fetch size only sets the initial list capacity; the list grows as rows are
			// added.
			data = new ArrayList(rs.getFetchSize());
			
			while(rs.next()) {
				idx = 1;
				c = new Customer(rs.getLong(idx++), rs.getLong(idx++));
				c.setName(rs.getString(idx++));
				c.setContractUsage(rs.getInt(idx++));
				
				data.add(c);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return data;		
	}

	/**
	 * This method retrieves the countryID for a customerID.
	 * 
	 * @param customerID
	 * @param trans
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public long getCountryIDForCustomerID(long customerID, Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long countryID = 0;
		
		try {
			String sqlStatement = "SELECT COUNTRY_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			
			// This returns 0 both when the customer does not exist and when COUNTRY_ID is NULL.
			if(rs.next()) {
				countryID = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return countryID;
	}

	/**
	 * This method retrieves the delToCustomers for a debtor ID or
	 * PayBy Customer such as the selected Customer.
	 *  
	 * @param trans
	 * @param customerID
	 * @param allBu
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getDeltoCustomersForDebtorOrPayBy(Transaction trans,
													   long customerID, boolean allBu) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long businessUnitId = -1;
		
		if (getSession().getCurrentBusinessUnit() != null)
			businessUnitId = getSession().getCurrentBusinessUnit().getID();
		
		try {
			String sqlStatement = " select c.customer_id,\n" + 
								  "       c.customernumber,\n" +
								  "       c.name,\n" +
								  "       c.visitaddress_id," +
								  "       a.street, a.zipcode, a.city, \n" +
								  "       c.systemuser_id,\n" +
								  "       c.timestamp,\n" +
								  "       c.defaultbusinessunit_id,\n" +
								  "       bu.code, bu.description,\n" +
								  "       billTo.Customernumber, billTo.Name,\n" +
								  "       p.code, p.name\n" +
								  "  from customer c, businessunit bu, customerbillinginfo cbi, customer_link billTo, plant p," +
								  "       address a \n" +
								  " where c.customer_id <> ? \n" +
								  "   and c.defaultbusinessunit_id = bu.businessunit_id\n" +
								  "   and bu.plant_id = p.plant_id\n" +
								  "   and c.debtor_id = billTo.Customer_Link_Id\n" +
								  "   and cbi.customer_id = billTo.Customer_Link_Id\n" +
								  "   and (cbi.paybycustomer_link_id = ? OR cbi.customer_id = ?) " +
								  "   and a.address_id = c.visitaddress_id \n ";
			
			// The business unit filter applies only when allBu is false and the session has a
			// current unit. Its parameter is bound under the same condition below.
			sqlStatement += (!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ");
					
					sqlStatement += " order by c.customernumber ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Customer cust = null;
			
			// The same id is bound three times: to exclude the customer itself, as the pay-by
			// link, and as the billing customer.
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);

			if (!allBu && businessUnitId != -1)
				stmt.setLong(idx++, businessUnitId);
			
			rs = stmt.executeQuery();
			
			ArrayList a = new ArrayList(rs.getFetchSize());
			
			// The getters read the sixteen select columns in order, so any change to the select
			// list must be matched here.
			while(rs.next()) {
				idx = 1;
				cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				cust.setVisitAddress(new Address(rs.getLong(idx++)));
				cust.getVisitAddress().setStreet(rs.getString(idx++));
				cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
				cust.getVisitAddress().setCity(rs.getString(idx++));
				cust.setSystemUserID(rs.getLong(idx++));
				cust.setTimestamp(rs.getTimestamp(idx++));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				cust.getDefaultBU().setCode(rs.getString(idx++));
				cust.getDefaultBU().setDescription(rs.getString(idx++));
				cust.setDebtor(new Debtor());
				cust.getDebtor().setNumber(rs.getLong(idx++));
				cust.getDebtor().setName(rs.getString(idx++));
				cust.getDefaultBU().setPlant(new Plant());
				cust.getDefaultBU().getPlant().setCode(rs.getString(idx++));
				cust.getDefaultBU().getPlant().setName(rs.getString(idx++));
				
				a.add(cust);
			}
			
			return a;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * This method will retrieve the restrict on masteraccount products flag.
	 * 
	 * @param trans
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */

	@Override
	public boolean isRestrictOnMAProducts (Transaction trans, long customerID) throws ServerArchipelException {
		String colNames[] = new String[1];
		Object colValues[] = new Object[1];
		
		colNames[0] = "CUSTOMER_ID";
		colValues[0] = customerID;
		
		Object result = helperService.getObjectByCode(trans,"CUSTOMER", "RESTRICTONMAPRODUCTS", 1, colNames, colValues);
				
		// Only the value "Y" counts as restricted; any other stored value yields false.
		return result.toString().equals("Y");
	}

	/**
	 * This method returns the billTo customerID for a delTo customerID.
	 * 
	 * @param trans
	 * @param delToCustomerID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public long getBillToCustomerID(Transaction trans, long delToCustomerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long billToCustomerID = -1;
		
		try {
			String sqlStatement = "SELECT DEBTOR_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
				
			stmt.setLong(1, delToCustomerID);
			rs = stmt.executeQuery();
			
			// This returns -1 when the customer does not exist. A NULL DEBTOR_ID reads as 0,
			// because JDBC getLong maps SQL NULL to 0.
			if (rs.next()) {
				billToCustomerID = rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
				
		return billToCustomerID;
	}

	/**
	 * This method will return the address(visit address or shipping address).
	 * 
	 * @param trans
	 * @param customerID
	 * @param addressType
	 * @throws ServerArchipelException
	 */

	@Override
	public Address getAddressForCustomer(Transaction trans, long customerID, String addressType) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Address address = new Address();

		try {
			// the address type becomes part of a column name, so only identifier characters are allowed
			if (addressType != null && !addressType.matches("\\w*")) {
				throw new IllegalArgumentException("Invalid address type: " + addressType);
			}
			String sqlStatement =
				   "select a.street, a.zipcode, a.city\n" +
				   "  from customer c, address a\n" +
				   " where c." + addressType + "address_id = a.address_id\n"+
				   "   and c.customer_id = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			
			// When no row matches, the empty Address created above is returned rather than null.
			if (rs.next()) {
				address.setStreet(rs.getString(1));
				address.setZipCodeNotNull(rs.getString(2));
				address.setCity(rs.getString(3));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		
		}

		return address;
	}
}
