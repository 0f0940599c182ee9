package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.plant.IPDFormLayout;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer 
{

	private IPDMarketSegment pdMarketSegment;
	private IPDAddress pdAddress;
	private IPDFormLayout pdFormLayout;
	private IPDCustomerInternetOptions pdCustomerInternetOptions;
	private IPDCustomerEnvInfo pdCustomerEnvInfo;
	private IPDCostCenter pdCostCenter;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDCustomerBillingComment pdCustomerBillingComment;
	private IPDCustomerPrepCharge pdCustomerPrepCharge;
	private IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice; 
	private IPDCustomerInsurancePrice pdCustomerInsurancePrice;
	private IPDCustomerRouteInfo pdCustomerRouteInfo;
	private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;
	private IPDCustomerLockerManagement pdCustomerLockerManagement;
	private IPDCustomerStockChargePrice pdCustomerStockChargePrice;
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private IPDCustomerInterface pdCustomerInterface;
	private IPDVisitingMonth pdVisitingMonth;
	private IPDCustomersPerCluster pdCustomersPerCluster;
	private IPDCustomerServiceCostsPrice pdCustomerServiceCostsPrice;
	private IPDCustomerTransportArticle pdCustomerTransportArticle;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDDialogFlexFields pdDialogFlexFields;
	private IPDCustomerContainerType pdCustomerContainerType;

	
	/**
	 *  after create
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Customer obj) throws ServerArchipelException 
	{
		Customer customer = obj;
		// An own debtor whose debtor has no ID yet takes the customer's ID. That keeps customer_id
		// equal to debtor_id, which is the test isCustDebtor relies on.
		if (customer.isOwnDebtor() && customer.getDebtor().getID() <= 0) 					
		{
		    customer.getDebtor().setID(customer.getID());
		}
			
		CustomerInternetOptions cio = (CustomerInternetOptions) obj.getCustomerInternetOptions();
		if(cio != null)
		{
			cio.setID(customer.getID());
			pdCustomerInternetOptions.create(trans, cio);
		}
		
		CustomerEnvInfo cei = (CustomerEnvInfo) obj.getCustomerEnvInfo();
		if(cei != null)
		{
			cei.setID(customer.getID());
			pdCustomerEnvInfo.create(trans, cei);			
		}
	
		this.storeDeliveryDays(trans, customer.getID(), 1, customer.getLinenDeliveryDays());
		this.storeDeliveryDays(trans, customer.getID(), 2, customer.getGarmentDeliveryDays());
		this.storeDeliveryDays(trans, customer.getID(), 5, customer.getPwbDeliveryDays());
		
		// Billing info and the statement comment are created only for an own debtor. A comment
		// with a null or empty description is skipped.
		if(customer.isOwnDebtor())
		{
			if(customer.getCustomerBillingInfo() != null)
			{
				customer.getCustomerBillingInfo().setID(customer.getID());
				pdCustomerBillingInfo.create(trans, customer.getCustomerBillingInfo());
				if(customer.getStatementComment() != null
						&& customer.getStatementComment().getDescription() != null
						&& !customer.getStatementComment().getDescription().equals(""))
				{
					customer.getStatementComment().setID(customer.getID());
					pdCustomerBillingComment.create(trans, customer.getStatementComment());
				}
			}
		}
		
		// The invoice comment does not depend on debtor status. Empty descriptions are skipped.
		if(customer.getInvoiceComment() != null
				&& customer.getInvoiceComment().getDescription() != null
				&& !customer.getInvoiceComment().getDescription().equals(""))
		{
			customer.getInvoiceComment().setID(customer.getID());
			pdCustomerBillingComment.create(trans, customer.getInvoiceComment());
		}
		
		pdCustomerSpecialCharge.storeAll(trans, customer.getID(), customer.getAllSpecialCharges());
		pdCustomerPrepCharge.storeAll(trans, customer.getID(), customer.getAllPrepChargePrices());
		pdCustomerLabelLayoutPrice.storeAll(trans, customer.getID(), customer.getAllCodeLabelLayoutPrices());
		pdCustomerLabelLayoutPrice.storeAll(trans, customer.getID(), customer.getAllNameLabelLayoutPrices());
		pdCustomerInsurancePrice.storeAll(trans, customer.getID(), customer.getAllInsurancePrices());
		pdCustomerRestockingFeePrice.storeAll(trans, customer.getID(), customer.getAllRestockingFeePrices());
		pdCustomerStockChargePrice.storeAll(trans, customer.getID(), customer.getAllStockChargePrices());

		pdCustomersPerCluster.storeAll(trans, customer.getID(), customer.getAllCustomersPerCluster());
		pdCustomerTransportArticle.storeAll(trans, customer.getID(),customer.getTransportArticles());
		// A null container type list is passed on as an empty list, so storeAll always gets a
		// list.
		pdCustomerContainerType.storeAll(trans, customer.getID(), 
				customer.getCustomerContainerTypes()==null?new ArrayList<>():
						customer.getCustomerContainerTypes().stream()
						.collect(Collectors.toCollection(ArrayList::new)));
		
		if(customer.getCustomerRouteInfo() != null)
		{
			customer.getCustomerRouteInfo().setID(customer.getID());
			pdCustomerRouteInfo.create(trans, customer.getCustomerRouteInfo());			
		}

		if(customer.getCustomerLockerManagement() != null)
		{
			customer.getCustomerLockerManagement().setID(customer.getID());
			pdCustomerLockerManagement.create(trans, customer.getCustomerLockerManagement());			
		}	
		
		if(hasPWBBASSIS() && customer.getCustomerResidentialSettings() != null)
		{
			customer.getCustomerResidentialSettings().setID(customer.getID());
			pdCustomerResidentialSettings.create(trans, customer.getCustomerResidentialSettings());			
		}
		
		if(hasCRM() && customer.getCustInterfaceID() > 0)
		{
			CustomerInterface ciNew = new CustomerInterface(customer.getCustInterfaceID());
			ciNew.setAbsDelToCustNr(customer.getABSDelToCustomer());																							
			ciNew.setPlantNumber(getSession().getCurrentBusinessUnit().getPlant().getCode());
			ciNew.setRecNum(customer.getCustInterfaceRecNum());
			// The export only runs for a CRM interface ID above 0. Its failures are passed to the
			// handler and are not rethrown here.
			try
			{
				pdCustomerInterface.loadInfoOnRecNum(trans,ciNew);
				ciNew.setAbsBillToCustNr(customer.getDebtor().getNumber());
				ciNew.setAbsDelToCustNr(String.valueOf(customer.getNumber()));
				ciNew.setInsertStatus(1);
				// A failure storing the interface row is handled on its own, so the market segment
				// load and the export are still attempted if the handler returns.
				try
				{
					pdCustomerInterface.storeOnUniqueIndex(trans, ciNew);
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
				// The export needs the market segment code, so it is loaded only when missing.
				if(customer.getMarketSegment().getCode() == null)
				    pdMarketSegment.loadInfo(trans, customer.getMarketSegment());
				pdCustomerInterface.exportCustomerInterface(trans, getSession().getCurrentBusinessUnit().getPlant(), customer, null, "N"); 	
			} 
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}

		if(hasBDE())
			pdVisitingMonth.storeAll(trans, customer.getID(), customer.getAllVisitingMonths());		
			
		if(customer.addCogPrice())
			createCogPriceListPerCustomer(trans, customer.getID());
		
		pdCustomerServiceCostsPrice.storeAll(trans, customer.getID(), customer.getAllCustomerServiceCostsPrices());
		export_AxaptaDK(trans, customer, null);
		
		if(hasFlexFields()) {
			// Flex fields are replaced in full: every existing row for this customer and dialog is
			// removed, then all current ones are inserted with flag 'I'. An empty list leaves no
			// rows.
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "Customer");
	    	pdDialogFlexFields.removeAll(trans, obj.getID(), dialogID);
			if(obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
				Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
				while(it.hasNext()) {
					DialogFlexFields dff = (DialogFlexFields) it.next();
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(obj.getID());
					dff.setDbFlag('I');
				}
				pdDialogFlexFields.storeAll(trans, obj.getID(), obj.getAllDialogFlexFields());
			}
		}
	}
	
	private boolean hasCRM() throws ServerArchipelException
	{
		try
		{
			// A failure while checking the module is handled and treated as "module not present".
			return AppServer.getInstance().hasModule("CRMINTERFACE");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}
	
	/**
	 * check if the customer with the given id is debtor
	 */
	@Override
	public boolean isCustDebtor(Transaction trans, long cust_id) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean customerIsDebtor = false;

		try
		{
			// A customer counts as its own debtor exactly when its stored row has debtor_id equal
			// to customer_id.
			sqlStatement = " select 1 from customer c " + 
			" where c.customer_id = c.debtor_id and c.customer_id = ? " ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust_id);
			rs = stmt.executeQuery();
			
			// An unknown customer ID gives no row and so false. An error also leaves the result
			// false.
			if(!rs.next())
				customerIsDebtor = false;
			else
				customerIsDebtor = true;
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return customerIsDebtor;	
	}
	
	/**
	 *  before store
	 */
	@Override
	protected void actionsBeforeStorePO(Transaction trans, Customer obj) throws ServerArchipelException 
	{
		Customer customer = obj;
		
		checkCRMNumber(trans, obj.getID(), customer.getCrmCustomerNumber());
		
		boolean isNewCustDebtor = false;
		
		// Decides from the in-memory debtor whether the customer will be its own debtor, to be
		// compared with the stored state read next.
		if(customer.getID() == customer.getDebtor().getID()) 
			isNewCustDebtor  = true;
		else
			isNewCustDebtor  = false;

		//store changes if any to the billing info record of the specified customer.
		
		//check whether the given customer id is currently stored as its own debtor
		boolean isCustDebtor = isCustDebtor(trans, customer.getID());
		
		CustomerBillingInfo cbi = (CustomerBillingInfo)customer.getCustomerBillingInfo();
		if(cbi != null)
		{
			cbi.setID(customer.getID());
			
			// Billing info is created, stored or removed by comparing the stored debtor state with
			// the new one. This runs before the customer row is written, so isCustDebtor still
			// sees the old debtor_id. A customer that was not a debtor and still isn't gets
			// nothing.
			if(!isCustDebtor && isNewCustDebtor)
			{	//customer is new debtor
				//create billinginfo record in the CUSTOMERBILLINFO table 
				pdCustomerBillingInfo.create(trans, cbi);
			}
			else if(isCustDebtor && isNewCustDebtor)
			{	//customer is already debtor and stays a debtor 
				// Flag 'I' marks billing info that has no row yet, though the customer was already
				// a debtor.
				if(cbi.getDbFlag() == 'I')
				{	//is new billinginfo
					pdCustomerBillingInfo.create(trans, cbi);
				}
				else
				{
					pdCustomerBillingInfo.store(trans, cbi);
				}
			}
			else if(isCustDebtor && !isNewCustDebtor)
			{	//customer is no longer debtor 
				//customer should remove his billinginfo in the CUSTOMERBILLINFO table 
				pdCustomerBillingInfo.remove(trans, cbi.getID());
			}
		}	
			
		pdAddress.store(trans, customer.getMailAddress());
		pdAddress.store(trans, customer.getVisitAddress());

		if(customer.getInvoiceAddress() != null) 
		{
			try 
			{
				// If no invoice address row exists, it is created instead. The customer's cost
				// centers are pointed at the new address ID, and with split invoices 4 also the
				// cost center groups.
				pdAddress.store(trans, customer.getInvoiceAddress(), true, false); 
			}
			catch (NoDataFoundException e) 
			{
				pdAddress.create(trans, customer.getInvoiceAddress());
				pdCostCenter.updateCostCenterInvoiceAddressForCustomer(trans, customer.getInvoiceAddress().getID(), customer.getID());
				if(customer.getSplitInvoices() == 4)
					pdCostCenter.updateCostCenterGroupInvoiceAddressForCustomer(trans, customer.getInvoiceAddress().getID(), customer.getID());
			}
		}
		
		//if invoicelayout is null then we simply set it to default layout.
		if(customer.getInvoiceLayout() == null)
		{
			// default invoice layout instead of delivery note layout
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("type", 1, "IN", 9);
			sc.addCondition("defaultlayout", 1, "Y", 9);
			
			ArrayList layouts = null;
			
			try
			{
				// Lookup errors are ignored. With no match the delivery note layout is used,
				// otherwise the first default layout found.
				layouts = pdFormLayout.getCollection(trans, sc);
			}
			catch (Exception e) {}
			
			if(layouts == null || layouts.size() == 0)
				customer.setInvoiceLayout(customer.getDeliveryNoteLayout());
			else
			{
				FormLayout fl = (FormLayout)layouts.get(0);
				customer.setInvoiceLayout(fl);
			}
		}
		
		//customer no longer gets direct invoice deliveries: move the cut-off date
		if(AppServer.getInstance().hasModule("BDE"))
		{
			// DIRECTINVDELIVERIES is read from the stored row before the store overwrites it. The
			// cut-off date is moved only on the change from "Y" to not direct.
			if(!customer.isDirectInvDeliveries() && customerWasDirectInvDeliveries(trans, customer.getID()))
				updateCutOffDate(trans, customer.getID());
		}

		if(AppServer.getInstance().hasModule("RELATEDLOANBILLING"))
		{
			if(customer.isNotChargeOutstandingLoans())
			{
				String [] colNames = {"CUSTOMER_ID"};
				Object [] colValues = {customer.getID()};
		    	Object result = HelperService.getObjectByCode(trans, "CUSTOMER", "NOTCHARGEOUTSTANDINGLOANS", 1, colNames, colValues);
		    	
		    	// Product lists are updated only when the stored flag is still "N", that is, when
		    	// the option has just been switched on.
		    	if(result.toString().equals("N"))
		    		updatePLPCNotChargeOutstandingLoans(trans, customer.getID());
			}
		}

		boolean isPrewashForGarmentsDefault = true;
		try
		{
			// Defaults to true when the setting cannot be read, so the prewash check still runs.
			isPrewashForGarmentsDefault = AppServer.getInstance().isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PREWASHFORGARMENTS");
		}
		
		if(isPrewashForGarmentsDefault)
		{
			String [] colNames = {"CUSTOMER_ID"};
			Object [] colValues = {customer.getID()};
	    	Object result = HelperService.getObjectByCode(trans, "CUSTOMER", "PREWASHFORGARMENTS", 1, colNames, colValues);
		
	    	// Pushes prewash to the product lists only on the change from stored 0 to new 1.
	    	if(Integer.parseInt(result.toString()) == 0 && customer.getPreWashForGarments() == 1)
	    		pdProductListPerCustomer.updatePLPCPreWashFromCustomer(trans, customer.getID(), customer.getPreWashForGarments());
		}
		
		if(customer.getSplitInvoices() == 4)
			pdCostCenter.connectUnlinkedCostCentersToCostCenterGroup(trans, customer.getID());
	}
	
	private void updateCutOffDate(Transaction trans, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			//get max invoice date of this customer's invoices having lines of the given type
			sqlStatement = "SELECT MAX(IH.INVOICEDATE) " +
			"FROM INVOICEHEADER IH " +
			"WHERE IH.DELTOCUSTOMER_LINK_ID = ? " +
			"AND IH.INVOICEFREQUENCY_ID = ? " +
			"AND EXISTS " +
			"(SELECT IL.INVOICELINE_ID FROM INVOICELINE IL " +
			"WHERE IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
			"AND IL.INVOICELINETYPE_ID = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Only invoices with frequency ID 0 that have at least one line of type 1 count.
			stmt.setLong(2, 0L);
			stmt.setInt(3, 1);
			rs = stmt.executeQuery();
			
			if (rs.next())
			{
				Date lastInvoiceDate = rs.getDate(1);
				
				// MAX over no matching invoices still returns one row, holding NULL, so the NULL
				// check is what skips the update.
				if (!rs.wasNull() && lastInvoiceDate != null)
				{
					stmt.close();
					//move older cut-off dates to the last day of the week of the last invoice
					
					Date lastSunday = ABSUtil.getDateLastDayOfWeek(lastInvoiceDate);
					
					// Only cut-off dates earlier than the last invoice date are moved, to the last
					// day of that invoice's week.
					stmt = con.prepareStatement(" UPDATE CUSTOMERACTIVITIES " +
								" SET CUTOFFDATE = ?, " +
									"SYSTEMUSER_ID = ?, " +
									"TIMESTAMP = ? " +
								" WHERE CUSTOMER_ID = ? AND CUTOFFDATE < ?");
					
					stmt.setDate(1, lastSunday);
					stmt.setLong(2, trans.getSysUserID());
					stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(4, customerID);
					stmt.setDate(5, lastInvoiceDate);
					
					stmt.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	//check if this customer is currently stored with direct invoice deliveries
	private boolean customerWasDirectInvDeliveries(Transaction trans, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = "SELECT DIRECTINVDELIVERIES FROM CUSTOMER WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			
			if (!rs.next())
				return false;
			
			return rs.getString(1).equals("Y");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
