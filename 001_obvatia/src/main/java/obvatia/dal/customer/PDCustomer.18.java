package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * A Persistent Delegator that can save and load a Customer to DB
 *
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer{

	
	/**
	 * Each address prefix is stripped and the remainder is resolved through PDAddress, so
	 * "deliveryaddress.street" is looked up as "street". All three prefixes use the same address
	 * mapping, so the returned column does not say which address it came from. Properties without
	 * a prefix resolve against the customer's own columns.
	 */
	public String getDBColumnByProperty(String property){
		if (property.startsWith("deliveryaddress.")) {
			return PDAddress.getDBColumnByPropertyName(property.substring("deliveryaddress.".length()));
		}
		if (property.startsWith("invoiceaddress.")) {
			return PDAddress.getDBColumnByPropertyName(property.substring("invoiceaddress.".length()));
		}
		if (property.startsWith("mailaddress.")) {
			return PDAddress.getDBColumnByPropertyName(property.substring("mailaddress.".length()));
		}
		return getDBColumnByPropertyName(property);		
	}

	@Override
	public void loadInfoLink(Transaction trans, PersistentObject po)throws ServerArchipelException{
		CustomerLink customerLink = (CustomerLink)po;
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadLink = null;
		ResultSet rs = null;
		try {
			// LEGACYCUSTOMERNUMBER stays in the select list, so the read positions below must step
			// over column 3.
			String sqlStatement = "select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER,SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK where CUSTOMER_LINK_ID = ?";			
			stmtLoadLink = con.prepareStatement(sqlStatement);
			int idx = 0;
			stmtLoadLink.setLong(++idx, customerLink.getID());
			rs = stmtLoadLink.executeQuery();
			if (!rs.next()) {
				// A missing link row is raised as NO_DATA_FOUND and handed to the same handler as
				// real SQL errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}		
			idx = 0;
			customerLink.setCustomerNumber(rs.getLong(++idx));
			customerLink.setName(rs.getString(++idx));
			// LEGACYCUSTOMERNUMBER is skipped
			++idx;
			// This reads column 4 because the legacy number was skipped.
			customerLink.setSystemUserID(rs.getLong(++idx));
			customerLink.setTimestamp(rs.getTimestamp(++idx));
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadLink != null) stmtLoadLink.close();
			} catch (Exception ex2) {
				ExceptionHandlerServer.handle(ex2);
			}
		}		
		
	}
	
	
	@Override
	public void loadCustomerShortInfo(Transaction trans, PersistentObject po)throws ServerArchipelException{
		Customer customerLink = (Customer)po;
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadLink = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select c.customernumber, c.name, c.defaultbusinessunit_id,\n"
								 +"       c.systemuser_id, c.timestamp, c.active, c.dateInactive\n" 
								 +"  from customer c where c.customer_id = ? ";
			stmtLoadLink = con.prepareStatement(sqlStatement);
			int idx = 0;
			stmtLoadLink.setLong(++idx, customerLink.getID());
			rs = stmtLoadLink.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}		
			idx = 0;
			customerLink.setNumber(rs.getLong(++idx));
			customerLink.setName(rs.getString(++idx));
			customerLink.setDefaultBU(new BusinessUnit(rs.getLong(++idx)));
			customerLink.setSystemUserID(rs.getLong(++idx));
			customerLink.setTimestamp(rs.getTimestamp(++idx));
			// Only the exact value "Y" counts as active. Null, lowercase or any other value gives
			// false.
			customerLink.setActive("Y".equals(rs.getString(++idx)));
			customerLink.setDateInactive(rs.getDate(++idx));
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadLink != null) stmtLoadLink.close();
			} catch (Exception ex2) {
				ExceptionHandlerServer.handle(ex2);
			}
		}		
		
	}
	
	@Override
	public void loadInfoForPrintQueue(Transaction trans, Customer customer)throws ServerArchipelException{
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
	        // Every join is an inner join. A customer with no debtor row, default business unit or
	        // plant returns no row and ends in ExhaustedResultSetException. Column 8 is the
	        // customer's number and column 13 is the debtor's number.
	        String sqlStatement = "select BU.PLANT_ID, PLANT.CODE, PLANT.NAME, PLANT.LANGUAGE_ID," +
	        		              " CUST.DEFAULTBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, CUST.CUSTOMERNUMBER, CUST.SEARCHNAME, " +
	                              "CUST.NAME, CUST.CUSTOMERMARKINGGARMENT, " +
	                              "CUST.DEBTOR_ID, DEBT.CUSTOMERNUMBER " +
	                              "from CUSTOMER CUST, CUSTOMER DEBT, BUSINESSUNIT BU, PLANT " +
	                              "where CUST.CUSTOMER_ID = ? " +
	                              "and CUST.DEBTOR_ID = DEBT.CUSTOMER_ID " +
	                              "and CUST.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
	                              "and BU.PLANT_ID = PLANT.PLANT_ID ";
	        stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			if(!rs.next())
			   throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
	        // The default business unit must be set first, because the next lines reach the plant
	        // through getDefaultBU().
	        customer.setDefaultBU(new BusinessUnit(rs.getLong(5)));
	        customer.getDefaultBU().setPlant(new Plant(rs.getLong(1)));
	        customer.getDefaultBU().getPlant().setCode(rs.getString(2));
	        customer.getDefaultBU().getPlant().setName(rs.getString(3));
	        customer.getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(4)));
	        customer.getDefaultBU().setCode(rs.getString(6));
	        customer.getDefaultBU().setDescription(rs.getString(7));
	        customer.setNumber(rs.getLong(8));
	        customer.setSearchName(rs.getString(9));
	        customer.setName(rs.getString(10));
	        customer.setMarkingGarment(rs.getString(11));
	        customer.setDebtor(new Debtor(rs.getLong(12)));
	        customer.getDebtor().setNumber(rs.getLong(13));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	    finally {
	        DbUtils.close(rs, stmt);
	        
	    }
	}
	
	 
	@Override
	public PersistentObject getInfoCustomerForWorkOrder(Transaction trans, Customer customer) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The left outer joins keep the customer row when a related customer is absent; its id
			// and number then both come back null.
			String sqlStatement = "select a.customerrelated,\r\n" + 
								  "       b.customer_id,\r\n" + 
								  "       b.customernumber,\r\n" + 
								  "       c.customer_id,\r\n" + 
								  "       c.customernumber,\r\n" + 
								  "       d.customer_id,\r\n" + 
								  "       d.customernumber,\r\n" + 
								  "       e.customer_id,\r\n" + 
								  "       e.customernumber,\r\n" + 
								  "       a.orderingstockroom_id,\r\n" + 
								  "       a.phaseddeliverywo,\r\n" +   
								  "       a.phaseddeliverysalesnote,\r\n" +   
								  "       a.directinvsalesnotes\r\n" +
								  "  from customer a\r\n" + 
								  "  left outer join customer b\r\n" + 
								  "    on a.debtor_id = b.customer_id\r\n" + 
								  "  left outer join customer c\r\n" + 
								  "    on a.masteraccount_id = c.customer_id\r\n" + 
								  "  left outer join customer d\r\n" + 
								  "    on a.commoncustomer_id = d.customer_id\r\n" + 
								  "  left outer join customer e\r\n" + 
								  "    on a.othercustomer_id = e.customer_id\r\n" + 
								  " where a.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 0;
			stmt.setLong(++index, customer.getID());
			rs = stmt.executeQuery();
			// With no row the customer is returned unchanged and no exception is raised.
			if(rs.next()){
				index = 1;
				customer.setCustomerRelated(rs.getInt(index++));
				long rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setDebtor(new Debtor(rslong));
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					// This dereference relies on the join: a null debtor id always gives a null
					// number too, so a number is only applied after the Debtor was created. The
					// same holds for the three pairs below.
					customer.getDebtor().setNumber(rslong);
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setMasterAccount(new MasterAccount(rslong));
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.getMasterAccount().setNumber(rslong);
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setCommonCustomer(new Customer(rslong));
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.getCommonCustomer().setNumber(rslong);
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setOtherCustomer(new Customer(rslong));
				}
				rslong = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.getOtherCustomer().setNumber(rslong);
				}
				long orderingStockRoomId = rs.getLong(index++);
				if(!rs.wasNull()){
					customer.setOrderingStockRoom(new StockRoom(orderingStockRoomId));
				} else {
					// Clears any stock room set earlier, so a null column always wins.
					customer.setOrderingStockRoom(null);
				}
				customer.setPhasedDeliveryWO(rs.getInt(index++));
				customer.setPhasedDeliverySalesNotes(rs.getInt(index++));
				customer.setDirectInvSalesNotes("Y".equals(rs.getString(index++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}	
		return customer;	
	}
	
	@Override
	public Customer getCustomerRelatedInfo(Transaction trans, long id)throws ServerArchipelException{
		return getCustomerRelatedInfo(trans, id, true);
	}

	@Override
	public Customer getCustomerRelatedInfo(Transaction trans, long id, boolean loadMinimalInfo) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CUSTOMERRELATED, DEBTOR_ID, MASTERACCOUNT_ID, COMMONCUSTOMER_ID, OTHERCUSTOMER_ID from CUSTOMER where CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			if(rs.next()){
				int customerRelated = rs.getInt(1);
				// CUSTOMERRELATED selects whose data stands for this customer: 0 none, 1 itself, 2
				// DEBTOR_ID, 3 MASTERACCOUNT_ID, 4 COMMONCUSTOMER_ID, 5 OTHERCUSTOMER_ID. Any
				// other code leaves cust null and null is returned.
				if(customerRelated == 0){
					return null;
				} else {
					Customer cust = null;
					if(customerRelated == 1){
						cust = new Customer(id);
					}
					if(customerRelated == 2){
						cust = new Customer(rs.getLong(2));
					}
					if(customerRelated == 3){
						cust = new Customer(rs.getLong(3));
					}
					boolean allowCommonCustomer = false;
					// Code 4 is honoured only with the BDE or BUSINESSINTELLIGENCE module, or
					// database code "AMM". Otherwise cust stays null and the method returns null.
					allowCommonCustomer = AppServer.getInstance().hasModule("BDE") 
							|| AppServer.getInstance().hasModule("BUSINESSINTELLIGENCE")
							||AppServer.getInstance().getDatabaseCode().equals("AMM");
					if(customerRelated == 4 && allowCommonCustomer ){
						long customerID = rs.getLong(4);
						if(rs.wasNull()){
							return null;
						} else {
							cust = new Customer(customerID );
						}
					}
					if(customerRelated == 5){
						long customerID = rs.getLong(5);
						if(rs.wasNull()){
							return null;
						} else {
							cust = new Customer(customerID );							
						}
					}
					if(cust != null) {
						if(loadMinimalInfo) {
							// The reloaded customer carries its own CUSTOMERRELATED value, not the
							// code read here. The code is only copied onto cust when the minimal
							// load is skipped.
							cust = getCustomerMinimalInfo( trans, cust.getID());
						}
						else
						{
							cust.setCustomerRelated(customerRelated);
						}
					}
					return cust;
				}
			} else {
				// When the handler does not rethrow, control falls through to the final return
				// null.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}	
		return null;
	}
	
	@Override
	public Customer getCustomerMinimalInfo(Transaction trans, long id)throws ServerArchipelException{
		// For id 42 the key is "#class obvatia.dal.customer.PDCustomer#42#". The class name keeps
		// it apart from other delegates that use cache 4.
		Object cacheKey = "#" + PDCustomer.class + "#" + id + "#";
		try {
			if (trans.isCaching() && trans.getCacheManager().getCache(4).isCached(cacheKey)) {
				return (Customer) trans.getCacheManager().getCache(4).get(cacheKey);
			}
		} catch (Exception ex) {
			// A failing cache lookup is only logged and the row is read from the database instead.
			ExceptionHandlerServer.addToLogOnly(ex.toString());
		}
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// CURRENCY is inner-joined, so a customer without a currency row gives no result and
			// ends in ExhaustedResultSetException. PLANTDEPARTMENT is outer-joined and may be
			// null.
			String sqlStatement = "SELECT C.CUSTOMERNUMBER, C.NAME,C.PAYMENTTYPE,C.SEARCHNAME,C.LEGALNAME, C.GARMENTINSURANCE, C.EDIMETHOD, C.OWNEDCONTAINER,  C.INSCANBASEDFORECAST , C.MASTERACCOUNT_ID,  C.DEFAULTBUSINESSUNIT_ID, P.PLANTDEPARTMENT_ID,  P.CODE, P.DESCRIPTION,  C.USEWEARERGARMENTSBUDGET, C.ORDERINGSTOCKROOM_ID, C.DEBTOR_ID, C.COMMONCUSTOMER_ID, C.OTHERCUSTOMER_ID, C.CUSTOMERRELATED  , C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE , C.SERVICETEAM_ID "
					+ ",(select cr.ranking from customerranking cr  where cr.customerranking_id = C.customerranking_id) "
					+", C.CURRENCY_ID, CC.DECIMALS, CC.CODE, C.INOUTSCANCONFIRMDEPTCHANGE, C.INVOICEFREQUENCY_ID, C.EMAIL, C.INFORMPRICEUPDATE, C.SORTCUSTOMER_ID, C.BONUS, C.BONUSINTERVAL, C.BONUSPAYABLE, C.RETURNSAMECONTAINER "
					+" FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P ON C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID  JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID "
					+" WHERE CUSTOMER_ID = ? ";					
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Customer cust = new Customer(id);
				index = 1;
				cust.setNumber(rs.getLong(index++));
				cust.setName(rs.getString(index++));
				cust.setPaymentType(rs.getInt(index++));
				cust.setSearchName(rs.getString(index++));
				cust.setLegalName(rs.getString(index++));
				cust.setGarmentInsurance(rs.getInt(index++));
				cust.setEdiMethod(rs.getInt(index++));
				cust.setOwnedContainer(rs.getInt(index++));
				cust.  setInscanBasedForecast((rs.getString(index++)).equals ("Y")? true: false);
				cust.setMasterAccount(new MasterAccount(rs.getLong(index++)));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				long id101 = rs.getLong(index++);
				if(rs.wasNull()){
					cust.setPlantDepartment(null);
					// Skips the department code and description so the later columns stay aligned.
					index +=2;
				} else {
					cust.setPlantDepartment(new PlantDepartment(id101));
					cust.getPlantDepartment().setCode(rs.getString(index++));
					cust.getPlantDepartment().setDescription(rs.getString(index++));
				}

				cust.setWearerGarmentsBudget("Y".equals(rs.getString(index++)));
				long idStockroom = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setOrderingStockRoom(new StockRoom(idStockroom));
				} else {
					cust.setOrderingStockRoom(null);
				}
				long idDebtor = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setDebtor(new Debtor(idDebtor));
				}
				long idCommonCust = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setCommonCustomer(new Customer(idCommonCust));
				}
				long idOtherCust = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setOtherCustomer(new Customer(idOtherCust));
				}
				cust.setCustomerRelated(rs.getInt(index++));
				cust.setActive(rs.getString(index++).equalsIgnoreCase("Y"));
				cust.setDateActive(rs.getDate (index++));  
				cust.setDateInactive(rs.getDate(index++));
				long idServiceTeam = rs.getLong(index++);
				if (!rs.wasNull()) {
					cust.setServiceTeam(new ServiceTeam(idServiceTeam));
				}
				// This object carries only the ranking text from the scalar subquery, which is
				// null when the customer has no ranking.
				CustomerRanking cr = new CustomerRanking(-1L);
				cr.setRanking(rs.getString(index++));
				cust.setCustomerRanking(cr);
				
				cust.setCurrency(new Currency(rs.getLong(index++)));
				cust.getCurrency().setDecimals(rs.getInt(index++));
				cust.getCurrency().setCode(rs.getString(index++));
				
				cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(index++)));
				cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				cust.setEMail(rs.getString(index++));
				cust.setInformPriceUpdate("Y".equalsIgnoreCase(rs.getString(index++)));
			    // The parameter id is reused for the sort customer. This is only harmless because
			    // cacheKey and cust were already built from the original id.
			    id = rs.getLong(index++);
			    if (!rs.wasNull()) {
			        cust.setSortCustomer(new Customer(id));
			    }
			    cust.setBonus(rs.getDouble(index++));
			    cust.setBonusInterval(rs.getInt(index++));
			    cust.setBonusPayable("Y".equals(rs.getString(index++)));
			    cust.setReturnSameContainer("Y".equals(rs.getString(index++)));
				// The customer is cached only after every field is filled. A cache failure is
				// logged and the loaded customer is still returned.
				try {
					if (trans.isCaching()) {
						trans.getCacheManager().getCache(4).addToCache(cacheKey, cust);
					}
				} catch(Exception ex) {
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}
			    return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			
		} catch (ExhaustedResultSetException | SQLException |IllegalArgumentException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Get the customerVariableServices
	 */
	public Customer getCustomerVariableServices(Transaction trans, long id)throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT  C.VARIABLESERVICES  FROM CUSTOMER C  WHERE CUSTOMER_ID = ? ";			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			if(rs.next()){
				Customer cust = new Customer(id);
				// The returned Customer holds only the id and VARIABLESERVICES.
				cust.setVariableServices(rs.getInt(1));
				return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));	
			}					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}	
		return null;
	}

	@Override
	public Customer getCustomerMinimalInfoForPDA(Transaction trans, long id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join on CURRENCY means a customer without a currency row is reported as no
			// data found. The result carries only the id, currency, decimals and minimum invoice
			// amount.
			String sqlStatement = " SELECT C.CURRENCY_ID , C.MINIMUMINVOICEAMOUNT, CC.DECIMALS " 
					+ " 	FROM CUSTOMER C, CURRENCY CC WHERE C.CURRENCY_ID = CC.CURRENCY_ID  AND C.CUSTOMER_ID = ? ";					
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Customer cust = new Customer(id);
				cust.setCurrency(new Currency(rs.getLong(1)));
				cust.setMinimumInvoiceAmount(rs.getDouble(2));
				cust.getCurrency().setDecimals(rs.getInt(3));
				return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}


}
