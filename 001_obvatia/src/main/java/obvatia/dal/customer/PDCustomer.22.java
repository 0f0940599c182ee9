package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Customer read and update queries. Every method uses the transaction's connection and closes only
 * its own statement and result set. Any exception is passed to ExceptionHandlerServer, and the
 * fallback return after the catch is reached only if that handler returns normally.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Used to load the full currency in getCustomerCurrency.
	 */
	private IPDCurrency pdCurrency;

	/**
	 * Used to load the customer's language in loadCustomerInfoForInvoice.
	 */
	private IPDLanguage pdLanguage;

	/**
	 * Used to load the invoice and visit addresses in loadCustomerInfoForInvoice.
	 */
	private IPDAddress pdAddress;


    /**
     * This procedure fills the customer with the data needed for
     * invoicing etc.
     * It also fills the debtor the customer belongs to, with the data needed for invoicing.
     *
     * @param trans
     * 			the transaction
     * @param cust
     * 			the customer which should be filled
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    @Override
    public void loadCustomerInfoForInvoice (Transaction trans, Customer cust) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
	    // Columns 1 to 3 are constant padding, so the first real column, PAYMENTMETHOD, sits at
	    // index 4 and the numbered notes match the getter indexes below. CBI, DEBT, CURRENCY and
	    // BU are inner joins, so a customer without a billing info row for its debtor, or without
	    // a default business unit, returns no row and stays unfilled. The contact person and
	    // cluster outer joins can produce several rows; rownum = 1 keeps one of them, with no
	    // ordering.
	    String sqlStatement =
		    "select 1, 1, 1,  " +
		    "CUST.PAYMENTMETHOD, " +			//4
		    "CUST.DATEACTIVE, " +				//5	
		    "CUST.DATEINACTIVE, " +			//6
		    "CUST.INVOICEFREQUENCY_ID, " +		//7
		    "CUST.CURRENCY_ID, " +				//8
		    "CURRENCY.INVOICEAMOUNTDECIMALS, " + //9
		    "CUST.DEBTOR_ID, " +				//10
		    "DEBT.CUSTOMERNUMBER, " +			//11
		    "DEBT.NAME, " +					//12
		    "CBI.CUSTOMER_ID, " +				//13
		    "CBI.CREDITLIMIT, " +				//14
		    "DEBT.INVOICEADDRESS_ID, " +		//15
		    "CUST.STATES_ID, " +				//16
		    "CUST.CITYTAXAUTHORITY_ID, " +		//17	
		    "CUST.COUNTYTAXAUTHORITY_ID, " +	//18
		    "CUST.LANGUAGE_ID, " +				//19
		    "CUST.MINIMUMINVOICEAMOUNT, " +    //20
		    "CUST.TAXABLE, " +				   //21	
		    "CUST.COUNTRY_ID, " +			   //22
		    "CUST.VISITADDRESS_ID, " +		   //23
		    "CUST.paymentmethod, " +		   //24
		    "CURRENCY.DECIMALS, " +		  		//25
		    "CUST.LEGALNAME, " +
		    "DEBT.LEGALNAME, " +
		    "CUST.INVOICEADDRESS_ID, " +
		    "CUST.EXTRANAME1, " +
		    "CUST.EXTRANAME2, " +
		    "DEBT.EXTRANAME1, " +
		    "DEBT.EXTRANAME2, " +
		    "CBI.CONSOLIDATEDINVOICE, " +
		    "CBI.CREDITSQUEEZEPERC, " +
		    "CBI.PAYMENTTERMS_ID, " +		//35
		    "CUST.PASSERBYCUSTOMER, " +		//36
		    "CUST.INVOICECOPIES, " +		//37
		    "CUST.ACTIVE, " +			   	//38
		    "cc.cluster_id," +			   //39
		    "CUST.WEEKLYMININVAMOUNT, " +   //40
		    "CUST.GARMENTINSURANCE, " +     //41
		    "CUST.rentperiod, " +			//42
		    "CUST.PAYMENTTYPE, " + 			//43
		    "CUST.DEFAULTBUSINESSUNIT_ID, " +	//44
		    "CUST.remark , " +			//45
		    " BU.CODE, BU.DESCRIPTION, " + //46, 47
		    "ST.SERVICETEAM_ID, " +  //48
		    " ST.CODE , ST.DESCRIPTION,  " + //49, 50
		    " CUST.SPLITINVOICES, " +  //51
		    "DEBT.COUNTRY_ID , " +   //52
		    "(select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID), " + //53
		    "DEBT.CURRENCY_ID, " +		//54, payment..
		    "CBI.paybycustomer_link_id, " +  //55
		    "CUST.CHARGELOSSCHARGE, " +    //56
		    "cbi.paymentterms_id, " + 		//57, payment..
		    "cbi.statementcutoffdate, " + 		//58, payment..
		    "cbi.statementfrequency_id  " + //59, payment..
		    " , (select pt.netpaymentdays from paymentterms pt where cbi.paymentterms_id = pt.paymentterms_id), " +		//60
		    "DEBT.paymentmethod, " +
		    "DEBT.paymenttype, " +
		    "CBI.generatepayment, " +
		    "CBI.profilenumber " +
		    ",(select min(ccom.description) from customerbillingcomment ccom where  ccom.customer_id =\n" +
		                "                                                 CUST.CUSTOMER_ID and ccom.type = ?),\n" +
		     "contpers.customer_id, contpers.name, contpers.email, contpers.phone , DEBT.EMAIL, " +
			 "CBI.SENDDIRECTINVOICEBYEMAIL, CBI.SENDDIRECTINVOICEBYFAX, " +
			 " DEBT.Contractusage, CUST.POREQUIRED, CUST.SUBCONTRACTOR " +
		    " from CUSTOMER CUST " +
            " left outer join contactperson contpers on contpers.customer_id = CUST.CUSTOMER_ID and contpers.invoicecontactperson = 'Y' \n" +
            " left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = CUST.customer_id" +
            " left outer join  SERVICETEAM ST  on ST.SERVICETEAM_ID = CUST.SERVICETEAM_ID " +
		    "  , CUSTOMERBILLINGINFO CBI, CUSTOMER DEBT, CURRENCY ,  BUSINESSUNIT BU " +
		    "where CUST.DEBTOR_ID = DEBT.CUSTOMER_ID " +
		    "and CUST.DEBTOR_ID = CBI.CUSTOMER_ID " + //question who sends the invoice to the debitor
		    "and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
		    "and CUST.CUSTOMER_ID = ?  " +
		    "and rownum = 1 "+
			" AND BU.BUSINESSUNIT_ID = CUST.DEFAULTBUSINESSUNIT_ID "
		    ;

	    stmt = con.prepareStatement(sqlStatement);
	    // type of the billing comment used as statement comment
	    stmt.setInt(1, 2);
	    // The customer id binds to the second placeholder because the billing comment subquery in
	    // the select list comes earlier in the statement text than the where clause.
	    stmt.setLong(2, cust.getID());
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		cust.setPaymentMethod(rs.getInt(4));
		cust.setDateActive(rs.getDate(5));
		cust.setDateInactive(rs.getDate(6));
		cust.setInvoiceFrequency(new InvoiceFrequency(rs. getLong(7)));
		// The invoice frequency number is taken as the frequency id narrowed to int.
		cust.getInvoiceFrequency().setInvoiceFrequencyNumber((int)cust.getInvoiceFrequency().getID());

		cust.setCurrency(new Currency (rs.getLong(8)));
		cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));
		cust.getCurrency().setDecimals(rs.getInt(25));
		cust.setDebtor(new Debtor (rs.getLong(10)));
		cust.getDebtor().setNumber(rs.getLong(11));
		cust.getDebtor().setName(rs.getString(12));

		long cbiID = rs.getLong(13);
		if (!rs.wasNull()) {
		    cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(cbiID));
		    cust.getDebtor().getCustomerBillingInfo().setCreditLimit(rs.getDouble(14));
		    cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(rs.getString(33).equals("Y"));
		    cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(34));
		}else {
		    cust.getDebtor().setCustomerBillingInfo(null);
		}


		// getLong returns 0 for SQL NULL, so wasNull must be checked right after the read to tell
		// a missing id from id 0.
		long id = rs.getLong(15);
		if (rs.wasNull()) {
		    cust.getDebtor().setInvoiceAddress(null);
		} else {
		    cust.getDebtor().setInvoiceAddress(new Address (id));
		}

		id = rs.getLong(16);
		if (rs.wasNull()) {
		    cust.setStates(null);
		} else {
		    cust.setStates(new States (id));
		}

		id = rs.getLong(17);
		if (rs.wasNull()) {
		    cust.setCityTaxAuthority(null);
		} else {
		    cust.setCityTaxAuthority(new CityCounty (id));
		}

		id = rs.getLong(18);
		if (rs.wasNull()) {
		    cust.setCountyTaxAuthority(null);
		} else {
		    cust.setCountyTaxAuthority(new CityCounty	(id));
		}

		// The language is fully loaded here, not just referenced by id.
		Language lang = new Language(rs.getLong(19));
		pdLanguage.load(lang);
		cust.setLanguage(lang);
		cust.setMinimumInvoiceAmount(rs.getDouble(20));
		// The TAXABLE, PASSERBYCUSTOMER, ACTIVE, WEEKLYMININVAMOUNT, CHARGELOSSCHARGE and
		// CONSOLIDATEDINVOICE flags are compared with equals on the column value. A NULL in any of
		// them raises NullPointerException, which goes to ExceptionHandlerServer.
		cust.setTaxable(rs.getString(21).equals("Y"));
		cust.setCountry(new Country(rs.getLong(22)));
		// VISITADDRESS_ID is read without a null check, so a NULL becomes an Address with id 0,
		// and that address is still loaded further down.
		cust.setVisitAddress(new Address(rs.getLong(23)));
		cust.setPaymentMethod(rs.getInt(24));
		// The billing info shares the debtor's invoice Address instance, so loading that address
		// later fills both.
		if(cust.getDebtor().getCustomerBillingInfo() != null)
			cust.getDebtor().getCustomerBillingInfo().setInvoiceAddress(cust.getDebtor().getInvoiceAddress());
		
		cust.setLegalName(rs.getString(26));
		cust.getDebtor().setLegalName(rs.getString(27));
		
		id = rs.getLong(28);
		if(rs.wasNull())
			cust.setInvoiceAddress(null);
		else
			cust.setInvoiceAddress(new Address(id));
		if(cust.getInvoiceAddress() != null)
			pdAddress.loadInfo(trans, cust.getInvoiceAddress());
		
		cust.setExtraname1(rs.getString(29));
		cust.setExtraname2(rs.getString(30));
		cust.getDebtor().setExtraname1(rs.getString(31));
		cust.getDebtor().setExtraname2(rs.getString(32));

		pdAddress.loadInfo(trans, cust.getVisitAddress());

		if(cust.getDebtor().getInvoiceAddress() != null) 
		    pdAddress.loadInfo(trans, cust.getDebtor().getInvoiceAddress());

		if(cust.getInvoiceAddress() != null) 
		    pdAddress.loadInfo(trans, cust.getInvoiceAddress());

		if (cust.getDebtor().getCustomerBillingInfo() != null)
		    cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(35)));

		cust.setPasserByCustomer(rs.getString(36).equals("Y"));
		cust.setInvoiceCopies(rs.getInt(37));
		cust.setActive(rs.getString(38).equals("Y"));

		// The cluster is left unset, not cleared, when the customer belongs to no cluster.
		long clusterID = rs.getLong(39);
		if (!rs.wasNull())
		    cust.setInvoiceCluster(new Cluster(clusterID));

		cust.setWeeklyMinInvAmount(rs.getString(40).equals("Y"));
		cust.setGarmentInsurance(rs.getInt(41));
		cust.setRentPeriod(rs.getInt(42));
		cust.setPaymentType(rs.getInt(43));

		cust.setDefaultBU(new BusinessUnit(rs.getLong(44)));
		cust.setRemark(rs.getString(45));
		cust.getDefaultBU().setCode(rs.getString(46));
		cust.getDefaultBU().setDescription(rs.getString(47));
		
		long servTeamID = rs.getLong(48);
		if(!rs.wasNull())
		{
			cust.setServiceTeam(new ServiceTeam(servTeamID));
			cust.getServiceTeam().setCode(rs.getString(49));
			cust.getServiceTeam().setDescription(rs.getString(50));
		}
		
		cust.setSplitInvoices(rs.getInt(51));
		cust.getDebtor().setCountry(new Country(rs.getLong(52)));
		cust.getDebtor().getCountry().setCode(rs.getString(53));
		cust.getDebtor().setCurrency(new Currency(rs.getLong(54)));
		
		// wasNull reflects only the most recent getter, so it is captured before column 56 is
		// read.
		long payByCust_id = rs.getLong(55);
		boolean payByCustIsNull = rs.wasNull();
		cust.setChargeLossCharge(rs.getString(56).equals("Y"));
		if (!payByCustIsNull && cust.getDebtor().getCustomerBillingInfo() != null)
		    cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(payByCust_id));

		// payment..
		int idx = 57;
		// From here columns are read by a running index that starts at 57 (cbi.paymentterms_id).
		// Every branch that reads nothing must still advance idx by as many columns as it skips;
		// here 4 columns are skipped (57 to 60), which leaves idx at 61, DEBT.paymentmethod.
		if(cust.getDebtor().getCustomerBillingInfo() != null)
		{
			// Columns 35 and 57 hold the same cbi.paymentterms_id. This replaces the PaymentTerms
			// set earlier, and the net payment days (column 60) are set only on this new object.
			cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
			cust.getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
			cust.getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
			cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
		}
		else
			idx += 4;

		cust.getDebtor().setPaymentMethod(rs.getInt(idx++));
		cust.getDebtor().setPaymentType(rs.getInt(idx++));
		
		if(cust.getDebtor().getCustomerBillingInfo() != null)
        {
			cust.getDebtor().getCustomerBillingInfo().setGeneratePayment(rs.getInt(idx++));
			// The profile number is stored encrypted and is decrypted before it is placed on the
			// billing info.
			cust.getDebtor().getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
        }

		// min(description) picks one comment when the customer has several of the bound type. When
		// there is none the column is NULL and no statement comment is set.
		String comm = rs.getString(idx++);
		if(!rs.wasNull())
        {
			CustomerBillingComment comments = new CustomerBillingComment();
			comments.setDescription(comm);
			cust.getDebtor().setStatementComment(comments);
        }
		
		id = rs.getLong(idx++);
		if(!rs.wasNull())
        {
			ContactPerson cp = new ContactPerson(id);
			cp.setName(rs.getString(idx++));
			cp.setEMail(rs.getString(idx++));
			cp.setPhone(rs.getString(idx++));
			cust.getDebtor().getCustomerBillingInfo().setContactPerson(cp);
        }
		else {
			// Name, email and phone are skipped so that idx lands on DEBT.EMAIL.
			idx++;
			idx++;
			idx++;
		}
		
		cust.getDebtor().setEMail(rs.getString(idx++));
		
		if(cust.getDebtor().getCustomerBillingInfo() != null)
        {
			cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByEmail("Y".equalsIgnoreCase(rs.getString(idx++)));
			cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByFax("Y".equalsIgnoreCase(rs.getString(idx++)));
        } else {
			// The two send-by flags are skipped so that idx lands on DEBT.Contractusage.
			idx++;
			idx++;
		}
		
		cust.getDebtor().setContractUsage(rs.getInt(idx++));
		cust.setPoRequired(rs.getInt(idx++));
		cust.setSubcontractor(rs.getInt(idx++));
	    }
	}catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	}finally {
	    DbUtils.close(rs, stmt);
	}
    }



    /**
     * This procedure fills the debtor with the data needed for
     * invoicing etc.
     *
     * @param trans
     * 			the transaction
     * @param debtor
     * 			the debtor which should be filled
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    @Override
    public void loadDebtorInfoForInvoice(Transaction trans, Debtor debtor) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
	    String sqlStatement = "select CBI.CONSOLIDATEDINVOICE " +
	    "from CUSTOMERBILLINGINFO CBI " +
	    "where CBI.CUSTOMER_ID = ? "
	    ;

	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, debtor.getID());
	    rs = stmt.executeQuery();
	    // The billing info id is the debtor id. When there is no row, the debtor's existing
	    // billing info is left as it was.
	    if (rs.next()) {
		debtor.setCustomerBillingInfo(new CustomerBillingInfo (debtor.getID()));
		debtor.getCustomerBillingInfo().setConsolidatedInvoice(rs.getString(1).equals("Y"));
	    }
	}catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	}finally {
	    DbUtils.close(rs, stmt);
	}
    }

    /**
     * This procedure fills the customer with the data needed for
     * capped invoicing etc.
     *
     * @param trans
     * 			the transaction
     * @param cust
     * 			the customer which should be filled
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    public void loadCustomerInfoForCappedInvoice (Transaction trans, Customer cust) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
	    String sqlStatement = "select cust.taxable, cust.country_id\n" +
	    "from customer cust\n" +
	    "where cust.customer_id = ?";

	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, cust.getID());
	    rs = stmt.executeQuery();
	    // When no row exists the customer is left unchanged. Unlike the invoice query, a NULL
	    // taxable flag here reads as false.
	    if (rs.next()) {
		cust.setTaxable("Y".equals(rs.getString(1)));
		cust.setCountry(new Country(rs.getLong(2)));
	    }
	}catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	}finally {
	    DbUtils.close(rs, stmt);
	}
    }

    /**
     * This procedure gets the customerCurrency object for a specific customer.
     * @param trans
     * 			the transaction
     * @param customer_id
     * 			the id of the customer
     * @return 	the currency object
     * @throws ServerArchipelException thrown by the ExceptionHandler in case of an error
     */
    @Override
    public Currency getCustomerCurrency (Transaction trans, long customer_id) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = "select CURRENCY_ID " +
            "from CUSTOMER " +
            "where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Currency currency = new Currency(rs.getLong(1));
                pdCurrency.loadInfo(trans, currency);
                return currency;
            }

            // Thrown inside the try, so a missing customer also goes through the handler, and null
            // is returned only if the handler does not throw.
            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    
    
    /**
     * Checks whether the business unit is in the list of the internal processing business unit of 
     * the customer. 
     * @param trans
     * 			the <code>Transaction</code>
     * @param customer_id
     * 			the customer id
     * @param bu_id
     * 			the business unit id
     * @return	true if id is in the list, false otherwise
     * @throws ServerArchipelException
     * 			thrown in case of an error
     */
    @Override
    public boolean isCurrentBUAnInternalProcessingBUForCustomer(Transaction trans, long customer_id, long bu_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlStatement = null;

        try {
        	 sqlStatement = "select 1 "+
             "from customeractivities ca "+
             "where ca.customer_id = ? and "+ 
             " ca.internalprocessingbu_id = ? ";

        	 stmt = con.prepareStatement(sqlStatement);
        	 stmt.setLong(1, customer_id);
        	 stmt.setLong(2, bu_id);
        	 
        	 rs = stmt.executeQuery();
        	 // Any single matching row is enough; the constant select avoids fetching data.
        	 if (rs.next()) 
        		 return true;
        	 else
        		 return false;
        	 
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        }finally {
        	DbUtils.close(rs, stmt);
        }
        return false; 
    }
    
    /**
     * This procedure gets Boolean whether a debtor has customers
     * @param trans
     * 			the Transaction
     * @param debtor_id
     * 			the id of the debtor
     * @param onlyActiveDeliveryCust
     * 			boolean whether only active delivery address should be searched for
     * @param dateInactive
     *          Inactive Date of customer 
     * @return
     * 			true if such a customer exists, false otherwise
     * */
    @Override
    public boolean existsCustomersForDebtor(Transaction trans,long debtor_id,boolean onlyActiveDeliveryCust,Date dateInactive) 
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        
        try {
                // Debtor rows have CUSTOMER_ID equal to DEBTOR_ID, so this excludes the debtor
                // itself and counts only its other customers.
                sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> DEBTOR_ID AND DEBTOR_ID = ? ";
                if(onlyActiveDeliveryCust)
                {
                    // With a date given, rows whose DATEINACTIVE is NULL do not match, because a
                    // comparison with NULL is never true.
                    if(dateInactive != null)
                        sqlStatement += " AND ( (ACTIVE = 'Y') AND (DATEINACTIVE > ?)) ";
                    else
               	         sqlStatement += " AND (ACTIVE = 'Y') ";
                }
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, debtor_id);
                // The date placeholder exists only when the date clause was appended, so it is
                // bound under the same condition.
                if(onlyActiveDeliveryCust && dateInactive != null)
                    stmt.setDate(2,dateInactive);
                
                rs = stmt.executeQuery();                
                if (rs.next()) 
                    return true;
                else
                    return false;
                
        }catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        }finally {
                DbUtils.close(rs, stmt);
        }
        return false; 
    } // end of existsCustomersForDebtor
    
    
    /**
     * changes the customerRelatedField for a customer
     * @param trans
     * 			the transaction
     * @param customer_id
     * 			the id of the customer
     * @param value
     * 			the new Customer related value
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    @Override
    public void updateCustomerRelated(Transaction trans, long customer_id, int value) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	String sqlStatement = null;
	try {
	    sqlStatement = "update customer set customerrelated = ? where customer_id = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setInt(1, value);
	    stmt.setLong(2, customer_id);
	    // An unknown customer id updates no row and raises no error.
	    stmt.execute();
	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	}
	finally
	{
	    DbUtils.close(stmt);
	}
    }


    /**
     * gets the customerRelatedField from a customer
     * @param trans
     * 			the transaction
     * @param id
     * 			the id of the record
     * @return
     * 			the Customer related value
     * @throws ServerArchipelException
     * 			thrown by the ExceptionHandler in case of an error
     */
    @Override
    public int getCustomerRelatedValue(Transaction trans, long id) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
	    String sqlStatement = "select CUSTOMERRELATED " +
	    "from CUSTOMER " +
	    "where CUSTOMER_ID = ? ";

	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, id);
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		// A NULL CUSTOMERRELATED is returned as 0, the same value returned when the handler
		// swallows a missing-row error.
		return rs.getInt(1);
	    }

	    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
	}catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	}finally {
	    DbUtils.close(rs, stmt);
	}
	return 0;
    }

    /**
     * Find out the contracttype of the debtor customer.
     * @param trans
     *			Transaction
     * @param id
     *			long
     * @return
     *			int
     * @throws ServerArchipelException
     *			thrown by the ExceptionHandler in case of an error
     * */
    @Override
    public int getCustomerContractType(Transaction trans, long id) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select c.contractusage " +
            "from customer c " +
            "where c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A NULL contractusage is returned as 0.
                return rs.getInt(1);
            }

            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        }catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        }finally {
                DbUtils.close(rs, stmt);
        }
        return  0;
    }

    /**
     * This procedure gets a list of Debtors(customer)
     * @param trans
     * 			the transaction
     * @return 	an ArrayList of Debtors
     * @throws ServerArchipelException thrown by the ExceptionHandler in case of an error
     */
    @Override
    public ArrayList getAllDebtors (Transaction trans) throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	String sqlStatement = null;
	try {            
            ArrayList result = new ArrayList();
            // A debtor is a customer row that is its own debtor. Only ids are filled, in customer
            // number order. When there are no debtors the list is empty, not null.
            sqlStatement = "select CUSTOMER_ID " +
            "from CUSTOMER " +
            "where CUSTOMER_ID = DEBTOR_ID " + 
            "order by CUSTOMERNUMBER";
    		
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Debtor debt = new Debtor(rs.getLong(1));
                result.add(debt);
    		}
            return result;
        }
	    catch (Exception e)
	    {
	        ExceptionHandlerServer.handle(e);
	    }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
