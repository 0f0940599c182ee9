package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.customer.DTOPayByCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    private IPDBusinessUnit pdBusinessUnit;
    private IPDCurrency pdCurrency;
    private IPDDeliveryTerm pdDeliveryTerm;


    /**
     * Loads a customer by its number with the fields needed for the search field.
     *
     * @param trans
     * @param customerNumber
     * @param searchForNotExisting - means that if we didn't found an customer, we search inside the CUSTOMER_LINK
     */
    @Override
	public Customer loadCustForSearchField(Transaction trans, long customerNumber, boolean searchForNotExisting) throws ServerArchipelException {
		return loadCustForSearchField(trans, customerNumber, searchForNotExisting, null);
	}

	/**
	 * Loads a customer by number for the search field. Returns null when the number matches no
	 * customer and no link.
	 */
	public Customer loadCustForSearchField(Transaction trans, long customerNumber, boolean searchForNotExisting,
			ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
	        // A failing module lookup counts as the module being absent, and a failing setting
	        // read counts as 0.
	        boolean hasBDE = false;
	        try {
		        hasBDE = AppServer.getInstance().hasModule("BDE");
	        } catch (Exception ex) {
	            hasBDE = false;
	        }
	        boolean hasTrade = false;
	        try {
		        hasTrade = AppServer.getInstance().hasModule("TRADE");
	        } catch (Exception ex) {
	            hasTrade = false;
	        }
	        boolean hasCUSTOMERRAGREASON = false;
	        try {
		        hasCUSTOMERRAGREASON = AppServer.getInstance().hasModule("CUSTOMERRAGREASON");
		    } catch (Exception ex) {
	            hasCUSTOMERRAGREASON = false;
	        }
	        boolean hasMasterAccountManagement = false;
	        try {
	            hasMasterAccountManagement = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
	        } catch (Exception ex) {
	             hasMasterAccountManagement = false;
	        }
	        boolean hasCUSTOMERBONUS = false;
	        try {
	            hasCUSTOMERBONUS = AppServer.getInstance().hasModule("CUSTOMERBONUS");
	        } catch (Exception ex) {
	             hasCUSTOMERBONUS = false;
	        }
	        boolean hasDirectInvoiceAllServices = false;
	        try {
	            hasDirectInvoiceAllServices = AppServer.getInstance().hasModule("DIRECTINVOICEALLSERVICES");
	        } catch (Exception ex) {
	            hasDirectInvoiceAllServices = false;
	        }
	        int chainPerGeneralPriceListSystemSetting = 0;
	        try {
	            chainPerGeneralPriceListSystemSetting = AppServer.getIntSettingValue("CHAINPERGENERALPRICELIST");
	        } catch (Exception e) {
	            chainPerGeneralPriceListSystemSetting = 0;
	        }
	        int ssALLOWCUSTLOCKERSHARING = 0;
	        try {
	            ssALLOWCUSTLOCKERSHARING = AppServer.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
	        } catch (Exception e) {
	            ssALLOWCUSTLOCKERSHARING = 0;
	        }
	        // The price update data is loaded only when the setting is exactly 1.
	        boolean loadInformPriceUpdate = (chainPerGeneralPriceListSystemSetting == 1);

	        boolean hasWebPlannedData = false;
	        try {
	        	hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA");
	        } catch (Exception e) {
	        	// Unlike the other flags, a failure here goes to the exception handler. If that
	        	// returns, the flag stays false.
	        	ExceptionHandlerServer.handle(e);
	        }

            CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
            String sqlColumns = pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE,
            		hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
            		(ssALLOWCUSTLOCKERSHARING == 1), false, hasCUSTOMERBONUS, hasWebPlannedData);

            String sqlTables =
                    " from CUSTOMER " +
                    "   left outer join " +
                    "           ( CUSTOMERBILLINGINFO CBI " +
                    "           left outer join CUSTOMER C1 " +
                    "                          on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID ) " +
                    "            on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            // The column list is built with the same hasBDE flag, so it only references C2 when
            // this join exists.
            if (hasBDE)
                sqlTables += " left outer join CUSTOMER C2 on CUSTOMER.COMMONCUSTOMER_ID = C2.CUSTOMER_ID ";

            // These are inner joins. A customer without a visit address, debtor, master account or
            // default business unit is not found.
            sqlTables +=
                " , ADDRESS " +
                ", CUSTOMER A" +
                ", CUSTOMER B" +
                ", BUSINESSUNIT BU   " +
                " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID " +
                " AND CUSTOMER.DEBTOR_ID = A.CUSTOMER_ID " +
                " AND B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID " +
                " AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID AND " +
                " CUSTOMER.CUSTOMERNUMBER = ? ";

            String sqlStatement = sqlColumns + sqlTables;
            if (searchForNotExisting) {
	            // This second column list is appended to the first query without a bind parameter
	            // of its own, so the customer number bound at position 1 is the only parameter.
	            sqlStatement += pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE,
	            		hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
	            		(ssALLOWCUSTLOCKERSHARING == 1), true, hasCUSTOMERBONUS, hasWebPlannedData) +
	                " from CUSTOMER_LINK " +
	                " where nvl(CUSTOMER_LINK.CUSTOMER_ID, 0) = 0 and " +
	                " CUSTOMER_LINK.CUSTOMERNUMBER NOT IN (SELECT CUSTOMER.CUSTOMERNUMBER from CUSTOMER)";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                // A first column of 0 can only come from the CUSTOMER_LINK part, since that part
                // requires a null or 0 CUSTOMER_ID. The link is then looked up again by number,
                // and the returned Customer carries the CUSTOMER_LINK_ID as its ID with no other
                // fields set. If no link row matches, the method returns null.
                if (searchForNotExisting && id == 0) {
                    // Each old statement and result set is closed before its variable is
                    // reassigned, so the finally block only has to close the newest pair.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
                    stmt.setLong(1, customerNumber);
                    DbUtils.close(rs);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        cust = new Customer(rs.getLong(1));
	                    return cust;
                    }
                } else {
                    cust = pdCustomerHelper.fillCustomer_ForAllColumns(
                            rs, getSession(), pdBusinessUnit, pdCurrency, pdDeliveryTerm, trans, true,
                            hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices,
                            loadInformPriceUpdate, hasTrade, (ssALLOWCUSTLOCKERSHARING == 1),
                            hasCUSTOMERBONUS, hasWebPlannedData);

                    // Any matching row sets the flag. With no row, the flag keeps whatever
                    // fillCustomer_ForAllColumns gave it.
                    if (hasCUSTOMERRAGREASON) {
	                    String newSql = "select 1 from customerragreason cr\n" +
	                            "where cr.customer_id = ? ";
	                    PreparedStatement stmt2 = null;
	                    ResultSet rs2 = null;
	                    try {
	                        stmt2 = con.prepareStatement(newSql);
	                        stmt2.setLong(1, cust.getID());
	                        rs2 = stmt2.executeQuery();
	                        if (rs2.next()) {
		                        rs2.getLong(1);
		                        if (rs2.wasNull())
			                        cust.setHasRagReasons(false);
		                        else
			                        cust.setHasRagReasons(true);
	                        }
	                    } finally {
	                        if(rs2 != null)
	                            rs2.close();
	                        if(stmt2 != null)
	                            stmt2.close();
	                    }
                    }
                    return cust;
                }
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return  cust;
    }

	@Override
	public ArrayList getAllPayByCustomersForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = null;
		try {
			Customer cust = null;
			DTOPayByCustomer dtoCust = null;
			int idx = 1;

			Language lang = this.getSession().getCurrentLanguage();

			if(sc == null)
				sc = new SelectionCriteria();

			boolean sendPayByList = false;
			SelectionCriteria.ConditionObject co = null;
			// These keys steer the query and must be gone before getSQLWhere and doBindVariables
			// run. A value of the wrong type throws ClassCastException, which the catch below does
			// not handle.
			co = sc.getConditionForField("sendPayByList");
			if(co != null) {
				sendPayByList = true;

				// Not a table field, so remove it from the criteria
				sc.removeCondition(co);
				co = null;
			}

	        // exclude Customer
			long excludeCustomerID = -1;
			co = sc.getConditionForField("excludeCustomerID");
			if(co != null) {
				excludeCustomerID = (Long)co.value;
				// Not a table field, so remove it from the criteria
				sc.removeCondition(co);
				co = null;
			}

	        // return all data of the first record only
			boolean justFirstRecord = false;
			co = sc.getConditionForField("justFirstRecord");
			if(co != null) {
				justFirstRecord = (Boolean)co.value;
				// Not a table field, so remove it from the criteria
				sc.removeCondition(co);
				co = null;
			}

			String sqlStatement =
                "select CUSTOMER.customer_id, CUSTOMER.name, CUSTOMER.customernumber, CUSTOMER.SEARCHNAME, CUSTOMER.Phoneno, CUSTOMER.active, CUSTOMER.dateactive, CUSTOMER.dateinactive \n ";

            if (justFirstRecord) {
                sqlStatement +=
                       "       , CUSTOMER.invoiceaddress_id, CUSTOMER.extraname1, CUSTOMER.extraname2, CUSTOMER.edimethod, CBI.sendinvoiceby \n " +
	                   "       , CBI.paymentterms_id, pt.code \n " +
	                   "       , (select ptd.description from paymentterms_desc ptd where ptd.paymentterms_id = pt.paymentterms_id and ptd.language_id = ?)\n" +
	                   "       , ia.street, ia.zipcode, ia.city, ia.state, ia.county, ia.street2, ia.housenumber, ia.housenumberext, ia.systemuser_id, ia.timestamp \n ";
            }

            // In first-record mode payment terms are an inner join, so customers without payment
            // terms are left out.
            sqlStatement +=
                "from customer " +
                (justFirstRecord ? " left outer join address ia on ia.address_id = CUSTOMER.invoiceaddress_id " : " ") +
                "     , customerbillinginfo cbi" +
                (justFirstRecord ? " , paymentterms pt \n " : " ") +
                "where CUSTOMER.customer_id = CBI.customer_id and CBI.paybycustomer <> ? \n " +
                (justFirstRecord ? " and CBI.paymentterms_id = pt.paymentterms_id \n "  : " " );

			if(sendPayByList)
			{
				// These are the same pay-by values 1 or 2 and printinvoice 1 that the diagnosis
				// below checks.
				sqlStatement += " and CBI.paybycustomer in (1,2) \n ";
				sqlStatement += " and CBI.printinvoice = " + 1 + "\n ";
			}

			// exclude Customer
	        if(excludeCustomerID > 0)
				sqlStatement += " and CUSTOMER.customer_id <> ? ";

			String sqlWhere = getSQLWhere(sc);

			if(sqlWhere == null)
				sqlWhere = "";
			else
				sqlWhere = " AND " + sqlWhere;

			// Without an order by in first-record mode, the single row returned is whichever row
			// the database yields first.
			sqlStatement += sqlWhere + (justFirstRecord ? "" : " order by CUSTOMER.customernumber ");

			stmt = con.prepareStatement(sqlStatement);

			// Bind order follows placeholder order in the text: the language in the select list
			// first, then the pay-by value 0, then the excluded customer, then the criteria
			// values.
			idx = 1;
			if (justFirstRecord)
			    stmt.setLong(idx++, lang.getID());

			stmt.setInt(idx++, 0);

	        // exclude Customer
			if (excludeCustomerID > 0)
				stmt.setLong(idx++, excludeCustomerID);

			doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();

			lines = new ArrayList();
			while(rs.next())
			{
                idx = 1;
	            if (justFirstRecord) {
		            cust = new Customer(rs.getLong(idx++));
		            cust.setName(rs.getString(idx++));
	                cust.setNumber(rs.getLong(idx++));
	                cust.setSearchName(rs.getString(idx++));
	                cust.setPhoneNo(rs.getString(idx++));
	                cust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
	                cust.setDateActive(rs.getDate(idx++));
	                cust.setDateInactive(rs.getDate(idx++));

	                // getLong gives 0 for a null column, so wasNull decides whether there is an
	                // invoice address at all.
	                cust.setInvoiceAddress(new Address(rs.getLong(idx++)));
	                if (rs.wasNull())
	                	cust.setInvoiceAddress(null);
		            cust.setExtraname1(rs.getString(idx++));
		            cust.setExtraname2(rs.getString(idx++));
		            cust.setEdiMethod(rs.getInt(idx++));
	                cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
	                cust.getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(idx++));

	                cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
		            cust.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
		            cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
		            if (cust.getInvoiceAddress() != null) {
			            cust.getInvoiceAddress().setStreet(rs.getString(idx++));
			            cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
			            cust.getInvoiceAddress().setCity(rs.getString(idx++));
			            cust.getInvoiceAddress().setState(rs.getString(idx++));
			            cust.getInvoiceAddress().setCounty(rs.getString(idx++));
			            cust.getInvoiceAddress().setStreet2(rs.getString(idx++));
			            cust.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
			            cust.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
			            cust.getInvoiceAddress().setSystemUserID(rs.getLong(idx++));
			            cust.getInvoiceAddress().setTimestamp(rs.getTimestamp(idx++));
		            }
	                else
	                	idx+=10;
	                lines.add(cust);
	                // Only the first row is used; the finally block still closes the statement.
	                return lines;
	            } else {
					dtoCust = new DTOPayByCustomer(rs.getLong(idx++));
					dtoCust.setName(rs.getString(idx++));
					dtoCust.setNumber(rs.getLong(idx++));
					dtoCust.setSearchName(rs.getString(idx++));
					dtoCust.setPhoneNo(rs.getString(idx++));
					dtoCust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
					dtoCust.setDateActive(rs.getDate(idx++));
					dtoCust.setDateInactive(rs.getDate(idx++));
					lines.add(dtoCust);
	            }
			}

            boolean oneRecordFound = (lines != null && lines.size() > 0);
			// The diagnosis runs only when nothing was found and the criteria text contains
			// exactly "CUSTOMER.CUSTOMERNUMBER = ?". It re-reads the customer without the pay-by
			// filters to explain why it was rejected, and it always ends in a WarningException,
			// even when no reason is found.
			if(!oneRecordFound && (sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?") >= 0)) {
                String errorMsg = "";

				// Investigate if there is a record in CUSTOMER table
		        String newSql = "SELECT CUSTOMER.CUSTOMER_ID, CBI.CUSTOMER_ID, CBI.PAYBYCUSTOMER, CBI.printinvoice ";

		        // Create String builder
		        StringBuilder builder = new StringBuilder();

	            ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { newSql, });

	            int noOfCond = sc.getNoConditions();

		        // The customernumber condition is kept out of the select list and bound on its
		        // own. Every other condition adds one column, which keeps posToTakeObject in step
		        // below.
		        int saveIndexCustomerNumber = 0;
		        for(int i=0; i<noOfCond; i++)
		        {
                    if (sc.getField(i).equals("customernumber")) {
                        saveIndexCustomerNumber = i;
                        continue;
	                }
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {", ",
	                        getDBColumnByProperty(sc.getField(i)) });
		        }

	            // Set new SQL in SQL variable
	            newSql = builder.toString();

	            // The outer join still finds a customer without billing info. Its CBI columns then
	            // read as 0 through getInt, and it is reported as not a pay-by.
	            String newSqlTables = " FROM CUSTOMER left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

                String newSqlWhere =    " where " +
	                    getDBColumnByProperty("customernumber")+ " = ? ";

	            // Concatenate strings to new Sql
	            newSql += newSqlTables + newSqlWhere;

                DbUtils.close(stmt);

	            stmt = con.prepareStatement(newSql);

	            stmt.setObject(1, sc.getValue(saveIndexCustomerNumber));
	            rs = stmt.executeQuery();
	            if(rs.next())
	            {
	                int cbiPayByCustomer = rs.getInt(3);
	                int cbiPrintInvoice = rs.getInt(4);

                    // The first four columns are fixed, so criteria columns start at 5 in criteria
                    // order, skipping customernumber. Example: criteria [businessunit_id,
                    // customernumber, active_YN] put businessunit_id at 5 and active_YN at 6.
                    int posToTakeObject = 5;

                    if (cbiPayByCustomer == 0) {
                        errorMsg += "\n  - " + this.getResourceBundle().getString("msgis_not_a_pay_by");
	                }

                    if (sendPayByList) {
	                    if (!(cbiPayByCustomer == 1 || cbiPayByCustomer == 2) ||
	                        !(cbiPrintInvoice == 1))
                            errorMsg += "\n  - " + this.getResourceBundle().getString("msgis_not_set_to_receive_paybylist");
	                }

		            for(int i=0; i<noOfCond; i++) {
                        if (sc.getField(i).equals("customernumber"))
			                continue;
		                Object dbObj = rs.getObject(posToTakeObject);
		                Object wantedObg = sc.getValue(i);

                        if (sc.getField(i).equals("businessunit_id")) {
			               if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
                               errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer1");
                               errorMsg += "\n   " + this.getResourceBundle().getString("msgPDCustomer2");
				           }
                        } else if (sc.getField(i).equals("active_YN")) {
			               if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
                               if (wantedObg.equals("Y"))
                                   errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer9");
				               else
                                   errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer10");
				           }
                        } else if (sc.getField(i).equals("dateactive")) {
			               Date dbDate = rs.getDate(posToTakeObject);
			               if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
                               errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer18") + " " + dbDate;
				           }
                        } else if (sc.getField(i).equals("dateinactive")) {
			               Date dbDate = rs.getDate(posToTakeObject);
			               if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {

                               Date wantedDate = (Date)sc.getValue(i);
				               Date today = new Date(System.currentTimeMillis());
                               if (sc.getRelOperator(i) == 5 && dbDate.after(wantedDate) && wantedDate.compareTo(today) <= 0)
                                   errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer17_1");
				               else
                                   errorMsg += "\n - " + this.getResourceBundle().getString("msgPDCustomer17") + " " + dbDate;
				           }
		               } else if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
                           errorMsg += "\n -  " + this.getResourceBundle().getString("msgPDCustomer15") + " " +
	                                                      getDBColumnByPropertyName(sc.getField(i)) + ". " +
                               this.getResourceBundle().getString("msgPDCustomer37") + " " + dbObj + ", " +
                               this.getResourceBundle().getString("msgPDCustomer38") + " " +
	                                                      getMsgShouldBe(sc.getRelOperator(i)) + " ";
		                       // Booleans are shown as Y or N to match the column form.
		                       if (wantedObg instanceof Boolean)
		                           errorMsg += ((Boolean) wantedObg).booleanValue() ? "Y" : "N";
		                       else
		                           errorMsg += wantedObg;
		               }
		               posToTakeObject++;
		            }
		        }
	            else
                    errorMsg = "\n - " + this.getResourceBundle().getString("msgPDCustomer16");

                throw new WarningException(errorMsg , "");
			}
		} catch (IllegalArgumentException | WarningException | SQLException e) {
	        ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmt);
		}
        return lines;
	}

	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getDetailsCollection(trans, sc);
	}

    /**
     * Uses its own transaction, released even when loading throws.
     */
    @Override
    public ArrayList getDetailsCollection(SelectionCriteria sc) throws ServerArchipelException {
	    ArrayList array = null;
        Transaction trans = null;
        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        array = getDetailsCollection(trans, sc);
        } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
        }
        return array;
    }
}
