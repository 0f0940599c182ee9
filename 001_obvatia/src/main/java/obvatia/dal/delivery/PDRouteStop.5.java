package obvatia.dal.delivery;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Loads RouteStop rows for invoicing. Each customer on the stop is filled from one wide joined
 * query, and the stop is kept only if that customer is delivered on the stop's reference date.
 */
@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {	
	private IPDAddress pdAddress;
	
	  /**
	   * Haal de RouteStops op die gefactureerd moeten worden op een bepaalde Route. De
	   * klanten moeten dan: actief zijn, op de referentiedatum beleverd worden, een bepaalde
	   * factuurfrequentie hebben en een bepaalde factuurbedrijfseenheid hebben.
	   * De lijst wordt gesorteerd op stopnummer en daarna op klantnummer,
	   * oplopend of aflopend volgens sortAsc.
	   */
	  @Override
	  public ArrayList getRouteStopsAtCustomersToInvoice(Transaction trans, RouteControl routeControl, Date invoiceDate
		  , BusinessUnit invoiceBU, InvoiceFrequency invoiceFrequency, boolean sortAsc
		  ) throws ServerArchipelException { 
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCDD = null;
		PreparedStatement stmtSTOP = null;
		ResultSet rs = null;
		ResultSet rsCDD = null;
		ResultSet rsSTOP = null;
		try
		{
			RouteStop route;
			ArrayList routeStops;
			
	    String sqlStatement ="select STOP.STATUS, STOP.CUSTOMER_LINK_ID, STOP.STOP_ID, "
				+ "STOP.ROUTESTOP_ID, STOP.STOPNUMBER, "
				+ " CUST.CUSTOMERNUMBER, CUST.NAME, CUST.GARMENTRENTSPECIFICATION, "
				+ " CUST.TAXABLE, CUST.CURRENCY_ID, CUST.PAYMENTMETHOD, CUST.INVOICECOPIES, "
				+ " CUST.MINIMUMINVOICEAMOUNT, CUST.VISITADDRESS_ID, ADDRESS.STREET, ADDRESS.STREET2, "
				+ " ADDRESS.ZIPCODE, ADDRESS.CITY, ADDRESS.STATE, ADDRESS.COUNTY, CUST.DEBTOR_ID, "
				+ " DEBTOR.CUSTOMERNUMBER, DEBTOR.NAME, "
				+ " CUST.STATES_ID, CUST.CITYTAXAUTHORITY_ID, CUST.COUNTYTAXAUTHORITY_ID, "
				+ " CUST.LANGUAGE_ID, CUST.COUNTRY_ID, CURRENCY.CODE, CURRENCY.INVOICEAMOUNTDECIMALS, "
				+ " ROUTESTOP.STOPTYPE, CUST.CHARGERESIDUALVALUE, CUST.GARMENTINSURANCE, "
				+ " CUST.EMBLEMSPECIFICATION, CUST.DAYSNOPREPCHARGE, CUST.DATEACTIVE, CUST.DATEINACTIVE, "
				+ " CUST.LEGALNAME, DEBTOR.LEGALNAME, "
				+ " CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS, CBI.STATEMENTFREQUENCY_ID, "
				+ " CBI.STATEMENTCUTOFFDATE, CBI.SENDSTATEMENT, PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, "
				+ " PT.DISCOUNTDAYS, CUST.VISITADDRESS_ID, CBI.CREDITSQUEEZEPERC, "
				+ " CUST.INSURANCEPRICETYPE, CUST.CHARGEREPAIRS, CUST.DIRECTINVSALESNOTES, CUST.chargelosscharge, "
				+ " CUST.SPLITINVOICES, DEBTOR.INVOICEADDRESS_ID, ADDRESS1.STREET, ADDRESS1.STREET2, "
				+ " ADDRESS1.ZIPCODE, ADDRESS1.CITY, ADDRESS1.STATE, ADDRESS1.COUNTY, "
				+ " CURRENCY.DECIMALS, CUST.INVOICEFREQUENCY_ID, CUST.LANGUAGE_ID, "
				+ " CUST.CONTRACTUSAGE, CUST.CHARGEREPAIRCOG, CUST.VARIABLESERVICES,"
				+ "CUST.DEFAULTBUSINESSUNIT_ID, DEBTOR.EMAIL,CUST.INSURANCESTARTDATE,\n"
				+ " CUST.INVWEARERBREAKDOWN, CUST.DEPRECIATIONLOSSCHARGE "
				+ "from STOP left outer join ROUTESTOP on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, "
				+ "CUSTOMER DEBTOR, "
				+ "ADDRESS, ADDRESS ADDRESS1, "
				+ "CURRENCY, CUSTOMERBILLINGINFO CBI, "
				+ "PAYMENTTERMS PT, CUSTOMER CUST left outer join STATES on CUST.STATES_ID = STATES.STATES_ID "
				+ "left outer join CITYCOUNTY CITYTAX on CUST.CITYTAXAUTHORITY_ID = CITYTAX.CITYCOUNTY_ID "
				+ "left outer join CITYCOUNTY COUNTYTAX on CUST.COUNTYTAXAUTHORITY_ID = COUNTYTAX.CITYCOUNTY_ID "

				+ "where STOP.ROUTECONTROL_ID = ? "
				+ "and STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID "
				+ "and CUST.INVOICEFREQUENCY_ID = ? "
				+ "and CUST.VISITADDRESS_ID = ADDRESS.ADDRESS_ID "
				+ "and CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID "
				+ "and CUST.DEBTOR_ID = CBI.CUSTOMER_ID "
				+ "and DEBTOR.INVOICEADDRESS_ID = ADDRESS1.ADDRESS_ID "
				+ "and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID "
				+ "and CUST.ACTIVE = 'Y' "
				+ "and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID "
				+ "and exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID "
				+ "and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?) "

				+ "order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

			// The direction word attaches only to the last order column. Customer number follows
			// sortAsc while stop number always stays ascending.
			sqlStatement += (sortAsc ? "ASC" : "DESC");

			stmtCDD = con.prepareStatement("select count(*) from CUSTOMERDELIVERYDAY, DAY where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ? "
				+ "and CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID "
				+"and DAY.DAYNUMBER = ? " );
			stmtSTOP = con.prepareStatement("select ORIGINALDRIVINGDATE from STOP, ROUTECONTROL where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND MOVEDTOSTOP_ID = ? ");
						
			// The three placeholders are, in order, route control, invoice frequency and the
			// invoice business unit inside the exists clause. The setLong calls below must keep
			// that order.
			stmt = con.prepareStatement(sqlStatement);
		  	stmt.setLong(1,routeControl.getID());
		  	stmt.setLong(2,invoiceFrequency.getID());
		  	stmt.setLong(3,invoiceBU.getID());
             
			rs = stmt.executeQuery(); 
			Date stopRefDate = invoiceDate; 
			// The fetch size is only a capacity hint. The list grows as stops are added.
			routeStops = new ArrayList(rs.getFetchSize());
		    
		    // Column position in the main result set. Every read below uses idx++, so the setter
		    // order must follow the select list exactly.
		    int idx=2; // resultset.column
			while (rs.next())
			{
			  // Reset for every row, so a moved stop's original date does not carry over to the
			  // next stop.
			  stopRefDate = invoiceDate; 
			  long stopStatus = rs.getLong(1);
			  long customerID = rs.getLong(2);
			  long stopID = rs.getLong(3);
			  // Verplaatste stop: gebruik de oorspronkelijke rijdatum als refdatum
  			  if(stopStatus == 3L){
			    stmtSTOP.clearParameters();
			    stmtSTOP.setLong(1, stopID);
			    rsSTOP = stmtSTOP.executeQuery();
                if(rsSTOP.next()){
                	stopRefDate = rsSTOP.getDate(1);
                }  
		      }
			  // Check of bij klant geleverd moet worden op de refdatum
			  stmtCDD.clearParameters();
		  	  stmtCDD.setLong(1,customerID);
		  	  stmtCDD.setLong(2,ABSUtil.getABSDayOfWeek(stopRefDate));
		  	  rsCDD = stmtCDD.executeQuery();
			  // A customer with no delivery-day row for the reference weekday is left out of the
			  // result, as is one whose count is zero or null.
			  if (!rsCDD.next() ||  rsCDD.getLong(1) <= 0 || rsCDD.wasNull()){
				continue; 
			  }
			  // Columns 1 to 3 (status, customer link, stop id) were read by fixed index above, so
			  // reading restarts at ROUTESTOP_ID in column 4.
			  idx=4;
			  route = new RouteStop(rs.getLong(idx++));
			  route.setSystemUserID(stopID);
			  // Vul routegegevens in
			  route.setRoute(routeControl.getRoute());
			  route.setStopNumber(rs.getInt(idx++));
			  route.setCustomer(new Customer(customerID));
	          // Vul klantgegevens in
	          route.getCustomer().setNumber(rs.getLong(idx++));
	          route.getCustomer().setName(rs.getString(idx++));
	          route.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
	          // equals on the fetched string throws if the column is null. The catch below then
	          // turns that into a null result for the whole call. The same applies to the other
	          // equals("Y") reads. Line 239 uses "Y".equals, so a null there counts as false.
	          route.getCustomer().setTaxable(rs.getString(idx++).equals("Y"));
	          route.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
	          route.getCustomer().setPaymentMethod(rs.getInt(idx++));
	          route.getCustomer().setInvoiceCopies(rs.getInt(idx++));
	          route.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));

	          // Vul klant relatiepart.leveradres in                  
	          route.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
	          route.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setStreet2(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setState(rs.getString(idx++));
	          route.getCustomer().getVisitAddress().setCounty(rs.getString(idx++));
	          // Vul klant relatiepart.bedrf. in
	          route.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
	          route.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
	          route.getCustomer().getDebtor().setName(rs.getString(idx++));
	          // The billing info is keyed by the debtor id, which matches the join CUST.DEBTOR_ID
	          // = CBI.CUSTOMER_ID.
	          route.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(route.getCustomer().getDebtor().getID()));
	          // For this column and the two tax-authority ids, getLong returns 0 for SQL null.
	          // wasNull tells an absent link apart from id 0 and leaves the reference null.
	          long statesID= rs.getLong(idx++);
	          if (rs.wasNull()){route.getCustomer().setStates(null);}
	          else{route.getCustomer().setStates(new States(statesID));}
	          long cityTaxID= rs.getLong(idx++); 
	          if (rs.wasNull()){route.getCustomer().setCityTaxAuthority(null);}
	          else{route.getCustomer().setCityTaxAuthority(new CityCounty(cityTaxID));}
	          long countyTaxID= rs.getLong(idx++); 
	          if (rs.wasNull()){route.getCustomer().setCountyTaxAuthority(null);}
	          else{route.getCustomer().setCountyTaxAuthority(new CityCounty(countyTaxID));}
	          route.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
	          route.getCustomer().setCountry(new Country(rs.getLong(idx++)));
	          route.getCustomer().getCurrency().setCode(rs.getString(idx++));
	          route.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
	          route.setStopType(rs.getInt(idx++));
	          route.getCustomer().setChargeResidualValue(rs.getString(idx++).equals("Y"));
	          route.getCustomer().setGarmentInsurance(rs.getInt(idx++));
	          route.getCustomer().setEmblemSpecification(rs.getInt(idx++));
	          route.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
	          route.getCustomer().setDateActive(rs.getDate(idx++));
	          route.getCustomer().setDateInactive(rs.getDate(idx++));
	          route.getCustomer().setLegalName(rs.getString(idx++));
	          route.getCustomer().getDebtor().setLegalName(rs.getString(idx++));

	          route.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setSendStatement(rs.getInt(idx++));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
	          route.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));          
	          route.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));          
          	  // This is the second read of CUST.VISITADDRESS_ID. It replaces the visit address
          	  // built from the ADDRESS columns above with one loaded through pdAddress, or with
          	  // null when the id is null.
          	  long id = rs.getLong(idx++);
          	  if (rs.wasNull())
          	  {
          	  	route.getCustomer().setVisitAddress(null);
          	  }else{
				route.getCustomer().setVisitAddress(new Address(id));          		
				pdAddress.loadInfo(trans,route.getCustomer().getVisitAddress());
          	  }
	          route.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
	          route.getCustomer().setInsurancePriceType(rs.getInt(idx++));
	          route.getCustomer().setChargeRepairs(rs.getInt(idx++));
	          route.getCustomer().setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));
			  route.getCustomer().setChargeLossCharge(rs.getString(idx++).equals("Y"));
	          route.getCustomer().setSplitInvoices(rs.getInt(idx++));

	          // Vul klant rel.partn. invoiceaddress in                  
	          route.getCustomer().getDebtor().setInvoiceAddress(new Address(rs.getLong(idx++)));
	          route.getCustomer().getDebtor().getInvoiceAddress().setStreet(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setStreet2(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setCity(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setState(rs.getString(idx++));
	          route.getCustomer().getDebtor().getInvoiceAddress().setCounty(rs.getString(idx++));    

	          route.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
	          route.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
	          // LANGUAGE_ID is selected twice, so this sets the same language again as the earlier
	          // read.
	          route.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
	          route.getCustomer().setContractUsage(rs.getInt(idx++));
	          route.getCustomer().setChargeRepairCog(rs.getInt(idx++));
	          route.getCustomer().setVariableServices(rs.getInt(idx++));
			  route.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
			  route.getCustomer().getDebtor().setEMail(rs.getString(idx++));
			  route.getCustomer().setInsuranceStartDate(rs.getDate(idx++));
			  route.getCustomer().setInvWearerBreakdown(rs.getInt(idx++));
			  // The last selected column. Adding a column to the select list means adding its read
			  // here in the same position.
			  route.getCustomer().setDepreciationLossCharge("Y".equals(rs.getString(idx++)));
			  
	          routeStops.add(route);
			}
			
			return routeStops;			
		}
		catch (Exception ex)
		{
			// Exception in de database ( bijv. conversie)
			ExceptionHandlerServer.handle(ex);
			// Any failure, including a conversion error or null column, is passed to the handler,
			// and callers receive null instead of a list.
			return null;
		}
		finally
		{
			 // Only the last delivery-day and moved-stop result sets are still referenced here.
			 // Each statement is closed once, after the loop.
			 try
			 {
				 DbUtils.close(rs,stmt);
				 if (rsCDD != null) rsCDD.close(); 
				 if (stmtCDD != null) stmtCDD.close();
				 if (rsSTOP != null) rsSTOP.close(); 
				 if (stmtSTOP != null) stmtSTOP.close();
			 }
			 catch (Exception sqle)
			 {
				 ExceptionHandlerServer.handle(sqle);
			 }
		} 
	}
}
