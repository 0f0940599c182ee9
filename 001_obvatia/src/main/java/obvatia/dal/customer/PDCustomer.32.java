package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Store customer data on database.
 * 
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements
		IPDCustomer {

	/**
	 * Select-list prefix for the customer columns. readDataIntoObject reads them starting at index
	 * 1 and returns the index after the last one.
	 */
	protected final String TABLE_FIELDS_INI;

	private IPDCustomerBillingInfo pdCustomerBillingInfo; 

	/* Checks whether the customer has an invoice BU that its debtor does not have */
	@Override
	public boolean existsInvBUForCustButNotDebtor(Transaction trans, long customerID, long debtorID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = " select count(1)  " 
				+ " from customer cu, customeractivities cca " 
				+ " where cu.customer_id = cca.customer_id " 
				+ " and cu.customer_id = ? " 
				+ " and 'Y' = (select cbi.consolidatedinvoice " 
				+ "            from customerbillinginfo cbi " 
				+ "            where cbi.customer_id = ?) " 

				// invoice BU that is assigned to customer but not to its debtor 
				+ " and cca.invoicebusinessunit_id not in (select dca.invoicebusinessunit_id " 
				+ "  from customer deb, customeractivities dca " 
				+ "  where deb.customer_id = dca.customer_id and deb.customer_id = ?) " 
				// and not the debtor's default BU 
				+ " and cca.invoicebusinessunit_id != (select deb.defaultbusinessunit_id " 
				+ "  from customer deb where deb.customer_id = ?) ";
		
	
		try{  
			stmt = con.prepareStatement(sqlStatement);
			// customerID is bound only to the first placeholder and the debtor's id to the other
			// three. The consolidated invoice flag checked is therefore the debtor's, not the
			// customer's.
			stmt.setLong(1, customerID);
			stmt.setLong(2, debtorID);
			stmt.setLong(3, debtorID);
			stmt.setLong(4, debtorID);
			rs = stmt.executeQuery();			
			if (rs.next()) {
				result = rs.getLong(1) > 0;
			}	
		}catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}  		
		// This is also false when no row comes back, or when an error is passed to the handler and
		// it returns.
		return result;    
	}

	/*
	 *  read main customer, customerbillinginfo and customercredithistory
	 */
	@Override
	public ArrayList getCustomerInfoForCFD(Transaction trans, long id) throws ServerArchipelException{

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList customerInfo = null;
		
		try{  
			String sqlStatement = " select c.customernumber, c.name, "
					+ "       c.defaultbusinessunit_id, "
					+ "       c.phoneno, "
					+ "       c.debtor_id, "
					+ "       cu.currency_id, cu.code, cu.description, cu.exchangerate, cu.decimals, cu.invoiceamountdecimals "
					+ "  from customer c, currency cu "
					+ " where c.customer_id = ? "
					+ "   and c.currency_id = cu.currency_id "
					;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();

			// Currency is an inner join, so a customer without a matching currency row is reported
			// as not found as well.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			customerInfo = new ArrayList();
			Customer cust = new Customer(id);
			

			// Column reads are positional, so idx must advance in the same order as the select
			// list.
			int idx = 1;
			cust.setNumber(rs.getLong(idx++));
			cust.setName(rs.getString(idx++));
			cust.setDefaultBU( new BusinessUnit( rs.getLong(idx++)));
			cust.setPhoneNo(rs.getString(idx++));
			long debtor_id = rs.getLong(idx++);
			//debtor and its customerbillinginfo
			cust.setDebtor(new Debtor(debtor_id)); 
			// The billing info is created with the debtor's id, so the billing info and credit
			// history read below belong to the debtor, not to this customer.
			cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(debtor_id));
			Currency curr = new Currency(rs.getLong(idx++));
			cust.setCurrency(curr);
			cust.getCurrency().setCode(rs.getString(idx++));
			cust.getCurrency().setDescription(rs.getString(idx++));
			cust.getCurrency().setExchangeRate(rs.getDouble(idx++));
			cust.getCurrency().setDecimals(rs.getInt(idx++));
			cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
			pdCustomerBillingInfo.load(cust.getDebtor().getCustomerBillingInfo());
			
			// The list holds the Customer at index 0 and the debtor's CustomerCreditHistory at
			// index 1.
			customerInfo.add( cust);
			CustomerCreditHistory custCreditHist = pdCustomerBillingInfo.getCustomerCreditHistory(trans, cust.getDebtor().getID());
			customerInfo.add(custCreditHist);

		}catch(SQLException | IllegalArgumentException | ServerArchipelException e){
			ExceptionHandlerServer.handle(e);
			// When a step fails and the handler returns, callers receive null rather than a
			// partial list.
			return null;

		}finally{
			DbUtils.close(rs,stmt);

		}  		
		return customerInfo;    
	}

	/*
	 * Counts the product list and weighing category entries of the customer using the cost specification
	 */
	@Override
	public int getCountCustomerCostSpecificationForPLPC(Transaction trans, long customerID, long customerCostSpecificationID) throws ServerArchipelException{
		// The ids are appended as long values, so only digits and a minus sign reach the SQL text.
		String sql = new StringBuilder()
		.append(" SELECT SUM(TC.OCCURRENCES) FROM ( ")
		.append(" SELECT COUNT(*) OCCURRENCES FROM PRODUCTLISTPERCUSTOMER PLPC ")
		.append(" WHERE PLPC.CUSTOMER_ID = ")
		.append(customerID)		
		.append(" AND PLPC.CUSTOMERCOSTSPECIFICATION_ID = ") 
		.append(customerCostSpecificationID) 
		.append(" UNION")
		.append(" SELECT COUNT(*) OCCURRENCES")
		.append(" FROM WEIGHINGCATEGPERCUSTOMER WCPC")
		.append(" WHERE WCPC.CUSTOMER_ID = ")
		.append(customerID) 
		.append(" AND WCPC.CUSTOMERCOSTSPECIFICATION_ID = ") 
		.append(customerCostSpecificationID) 
		.append(") TC ")
		.toString();

		int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql),0);
		
		return count;	   
	}


	/*
	 * Counts the other active cost specifications of the customer
	 */
	@Override
	public int getCountCustomerCostSpecificationForActive(Transaction trans, long customerID, long customerCostSpecificationID) throws ServerArchipelException{
		// customerID is matched against CUSTOMER_LINK_ID. The given specification is excluded, so
		// the count covers only the others.
		String sql = "SELECT COUNT(*) "
				+ "FROM CUSTOMERCOSTSPECIFICATION CCS "
				+ "WHERE CCS.ACTIVE = 'Y' "
				+ "AND CCS.CUSTOMER_LINK_ID = " + customerID
				+ " AND CCS.CUSTOMERCOSTSPECIFICATION_ID != " + customerCostSpecificationID;

		int count = ABSUtil.toInt(selectOneColumnGeneric(trans, sql),0);

		return count;	   
	}


	/*
	 * read the csv file separator for customerno
	 */
	@Override
	public String getCsvFileSeparatorByCustomerNo(long customernumber) throws ServerArchipelException {
		Transaction trans = null;
		String csvFileSeparator=null;
		Connection con ;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{  
			// Unlike the other methods, which use the caller's transaction, this one takes its own
			// transaction from the session and releases it in the finally block.
			trans  = TransactionManager.getInstance().getTransaction( getSession()); 
			con = trans.getConnection();
			// The lookup is by customer number, not customer_id. null comes back when no row
			// matches.
			String sqlStatement=" select c.csvFileSeparator from customer c where c.customernumber=?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customernumber);
			rs = stmt.executeQuery();
			if(rs.next()){
				csvFileSeparator=rs.getString(1);
			}
		}catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return csvFileSeparator ;

	}
	/**
	 * Is customer using delivery note csv export 
	 */
	@Override
	public boolean isExportDeliveryNotesToCSV(Transaction trans, long ID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			String sqlStatement = "select exportdelnoteinfo from customer c where c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			// Any other value, including null, means false; the comparison ignores case.
			return "Y".equalsIgnoreCase(rs.getString(1));
		}
		catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}


	/*
	 * Finds the customer by its search name
	 */
	public Customer getCustomerForLCTTransaction (Transaction trans, String customerName, ABSResourceBundle res) throws ServerArchipelException{
		// Uses the message keys without the "1" suffix.
		return getCustomerForLCTTransaction  (trans,customerName,res,false );
	}
	
	/* Finds the customer by its search name; exactly one match is expected */
	@Override
	public Customer getCustomerForLCTTransaction(Transaction trans, String customerName, ABSResourceBundle res,	boolean forIssueBagContents) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;	
		ResultSet rs = null;
		Customer cust = null;

		try{
			String sqlStatement =  
					"SELECT C.CUSTOMERNUMBER, C.NAME,C.PAYMENTTYPE,C.SEARCHNAME,C.LEGALNAME, C.GARMENTINSURANCE, C.EDIMETHOD, C.OWNEDCONTAINER,  "
					+ " C.INSCANBASEDFORECAST , C.MASTERACCOUNT_ID,  C.DEFAULTBUSINESSUNIT_ID, P.PLANTDEPARTMENT_ID,  P.CODE, P.DESCRIPTION,  "
					+ " C.USEWEARERGARMENTSBUDGET, C.ORDERINGSTOCKROOM_ID, C.DEBTOR_ID, C.COMMONCUSTOMER_ID, C.OTHERCUSTOMER_ID, C.CUSTOMERRELATED  , "
					+ " C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE , C.SERVICETEAM_ID ,(select cr.ranking from customerranking cr  "
					+ " where cr.customerranking_id = C.customerranking_id) , C.CURRENCY_ID, CC.DECIMALS, CC.CODE, C.CUSTOMER_ID  "
					+ "FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P ON C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID  "
					+ "JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID  "
					+ "WHERE searchname = ? ";


			stmt = con.prepareStatement(sqlStatement);				
			stmt.setString(1, customerName);
			int rows = 0;
			rs = stmt.executeQuery();

			// Rows are counted as they are read, so a second row for the same search name stops
			// before it overwrites the first customer.
			while(rs.next()){
				// forIssueBagContents only chooses between the two sets of message keys; the
				// search itself is the same.
				if (++rows > 1)	throw new ServerArchipelException(forIssueBagContents?res.getString("msgMultipleCustomers1"):res.getString("msgMultipleCustomers"));
				// Column 29 is the customer id. The indexes below are positional and must be
				// renumbered together if the select list changes.
				cust = new Customer(rs.getLong(29));
				cust.setNumber(rs.getLong(1));
				cust.setName(rs.getString(2));
				cust.setPaymentType(rs.getInt(3));
				cust.setSearchName(rs.getString(4));
				cust.setLegalName(rs.getString(5));
				cust.setGarmentInsurance(rs.getInt(6));
				cust.setEdiMethod(rs.getInt(7));
				cust.setOwnedContainer(rs.getInt(8));
				cust.setInscanBasedForecast((rs.getString(9)).equals("Y")); 
				cust.setMasterAccount(new MasterAccount(rs.getLong(10)));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(11)));
				long idPlantDepartment = rs.getLong(12);
				// wasNull refers to the most recently read column, so it has to follow the getLong
				// for that column directly.
				if (rs.wasNull()) {
					cust.setPlantDepartment(null);
				}
				else {
					cust.setPlantDepartment(new PlantDepartment(idPlantDepartment));
					cust.getPlantDepartment().setCode(rs.getString(13));
					cust.getPlantDepartment().setDescription(rs.getString(14));
				}
				cust.setWearerGarmentsBudget((rs.getString(15)).equals("Y"));
				long idStockroom = rs.getLong(16);
				boolean wasNotNull = !rs.wasNull();
				if (wasNotNull) {
					cust.setOrderingStockRoom(new StockRoom(idStockroom));
				} else {
					cust.setOrderingStockRoom(null);
				}
				long idDebtor=rs.getLong(17);
				if(!rs.wasNull()){
					cust.setDebtor(new Debtor(idDebtor));
				} 
				long idCommonCust=rs.getLong(18);
				if(!rs.wasNull()){
					cust.setCommonCustomer(new Customer(idCommonCust));
				}
				long idOtherCust=rs.getLong(19);
				if(!rs.wasNull()){
					cust.setOtherCustomer(new Customer(idOtherCust));
				}
				cust.setCustomerRelated(rs.getInt(20));
				cust.setActive(rs.getString(21).equalsIgnoreCase("Y"));
				
				cust.setDateActive(rs.getDate(22));
				cust.setDateInactive(rs.getDate(23));

				long idServiceTeam =rs.getLong(24);
				if(!rs.wasNull()){
					cust.setServiceTeam(new ServiceTeam(idServiceTeam)); 
				}

				// The ranking object is given id -1 and only the ranking text, because the
				// subquery selects no ranking id.
				CustomerRanking cr = new CustomerRanking(-1L);
				cr.setRanking(rs.getString(25));

				cust.setCustomerRanking( cr);
				cust.setCurrency(new Currency(rs.getLong(26)));
				cust.getCurrency().setDecimals(rs.getInt(27));
				cust.getCurrency().setCode(rs.getString(28));
			}
			// The not-found check comes after the loop, so zero rows and more than one row raise
			// separate messages.
			if(rows == 0) throw new ServerArchipelException(forIssueBagContents?res.getString("msgCustomerNotFound1"):res.getString("msgCustomerNotFound"));

		}catch(SQLException | IllegalArgumentException | ServerArchipelException e){
			ExceptionHandlerServer.handle(e);
			return null;

		}finally{
			DbUtils.close(rs,stmt);
		}  	
		return cust;
	}

	/* Check that no other customer has this crm customer number */
	private void checkCRMNumber(Transaction trans, long exceptThisID, String crmNo) throws ServerArchipelException {
		// exceptThisID excludes the customer being saved, so it may keep its own CRM number. The
		// message names the other customer that was found.
		DTONumber dto = getCustomerForCrmNumber(trans, exceptThisID, crmNo);
		if (dto != null)
			throw new ServerArchipelException( getResourceBundle().getString("CRMAlreadyExists")
					+ " " + dto.getNumber() + " "+ dto.getName());
	}

	/* Find another customer with this crm customer number */
	@Override
	public DTONumber getCustomerForCrmNumber (Transaction trans, long exceptThisID, String crmNo) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DTONumber dto = null;

		try{
			String sqlStatement = "select c.customer_id, c.customernumber, c.name   from customer c  where c.customer_id <> ? "
					+ "   and c.crmcustomernumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, exceptThisID);
			stmt.setString(2, crmNo);
			rs = stmt.executeQuery();

			// Only the first matching row is used.
			if (rs.next())
				dto = new DTONumber(rs.getLong(1), rs.getLong(2), rs.getString(3));
		}  catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return dto;
	}

	/* Select highest customernumber from InternalBU */
	@Override
	public long getHighstCustNoForInternalBU (Transaction trans, long internalBUID, long exceptCustNo) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			// nvl turns an empty set into -1, and exceptCustNo is left out. For example, numbers
			// 100 and 105 with exceptCustNo 105 give 100.
			String sqlStatement = "select nvl(max(c.customernumber), -1)   from customer c  where c.internalbusinessunit_id = ?    and c.customernumber <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, internalBUID);
			stmt.setLong(2, exceptCustNo);
			rs = stmt.executeQuery();

			if (!rs.next())
				return -1l;
			return rs.getLong(1);
		}  catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
			// -1 is also returned when an error is handled, the same value as for a unit without
			// customers.
			return -1l;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public PersistentObject getCustomerInfoForCostCenter(Transaction trans, long id) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;

		Customer customer = new Customer(id);
		ResultSet rs = null;

		try {
			conn = trans.getConnection();

			// The first columns come from TABLE_FIELDS_INI and are read by readDataIntoObject. The
			// nine invoice address columns must stay directly after them and in this order. The
			// address id and each address field are coalesced separately, so a customer address
			// with an empty field takes that field from the debtor's invoice address.
			String sqlString = new StringBuilder()
					.append(TABLE_FIELDS_INI)
					
					
					.append("      ,coalesce(c.invoiceaddress_id,d.invoiceaddress_id), ")
					.append("\t\t\t\tcoalesce(CIA.street, DIA.street), ")
					.append("       coalesce(CIA.street2, DIA.street2), ")
					.append("       coalesce(CIA.zipcode, DIA.zipcode), ")
					.append("       coalesce(CIA.city, DIA.city), ")
					.append("       coalesce(CIA.state, DIA.state), ")
					.append("       coalesce(CIA.county, DIA.county), ")
					.append("       coalesce(CIA.housenumber, DIA.housenumber), ")
					.append("       coalesce(CIA.housenumberext, dIA.housenumberext) ")
					.append("  from customer c ")
					.append("  left outer join address CIA on c.invoiceaddress_id = cia.address_id, ")
					.append(" customer d ")
					.append("  left outer join address DIA on d.invoiceaddress_id = dia.address_id, " )
					.append(" CUSTOMER ma ")
					.append(" where c.customer_id = ? ")
					.append("   and c.debtor_id = d.customer_id ")
					.append("   and c.masteraccount_id = ma.customer_id ")
					
					.toString();


			stmt = conn.prepareStatement(sqlString);

			int index = 1;
			stmt.setLong(index, customer.getID());

			rs = stmt.executeQuery();
			// The debtor and master account are inner joins. A customer whose debtor_id or
			// masteraccount_id has no matching customer row therefore also ends up here.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			int idx = readDataIntoObject (rs, customer, 1, true);

			// When the address id is null, none of the eight address fields are read, and idx is
			// moved past them so it still points after the last address column.
			long idInvoiceAddress = rs.getLong(idx++);
			if (!rs.wasNull()) {
				Address address = new Address(idInvoiceAddress);
				customer.setInvoiceAddress(address);
				customer.getInvoiceAddress().setStreet(rs.getString(idx++));
				customer.getInvoiceAddress().setStreet2(rs.getString(idx++));
				customer.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
				customer.getInvoiceAddress().setCity(rs.getString(idx++));
				customer.getInvoiceAddress().setState(rs.getString(idx++));
				customer.getInvoiceAddress().setCounty(rs.getString(idx++));
				customer.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
				customer.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
			}
			else
				idx += 8;
			
		} catch (IllegalArgumentException | SQLException ex) {
			ExceptionHandlerServer.handle(ex);

		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}

		}
		return customer;
	}
	/**
	 * Checks whether any unique item is related to the customer, its debtor or any of the given
	 * related customers. An id of zero or below is left out of the search.
	 */
	@Override
	public boolean existCOGItemsInCirculation (Transaction trans, long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Two placeholders are always bound, for the customer and the debtor. Each optional id
		// adds one only when it is positive; for example master account 7, common customer 0 and
		// other customer 9 give four. The setLong calls below must follow the same conditions and
		// order.
		int noParam = 2;		
		if (masterAccountID > 0) noParam++;
		if (commonCustomerID > 0) noParam++;
		if (otherCustomerID > 0) noParam++;
		
		try{
			String sqlStatement = " select 1 from uniqueitem ui "
					+ " where  ui.relatedcustomer_id in (" + getParams(noParam) + ")";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, debtorID);
			if (masterAccountID > 0) stmt.setLong(index++, masterAccountID);
			if (commonCustomerID > 0) stmt.setLong(index++, commonCustomerID);
			if (otherCustomerID > 0) stmt.setLong(index++,otherCustomerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch(java.lang.Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;

	}

}
