package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDFormLayout;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.scan.IPDLossGraceScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository that persists Customer and, in loadDetails, resolves each referenced entity
 * through its own delegate.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	private IPDBusinessUnit pdBusinessUnit;
	private IPDMarketSegment pdMarketSegment;

	private IPDSalesArea pdSalesArea;
	private IPDCurrency pdCurrency;
	private IPDChain pdChain;
	private IPDCountry pdCountry;
	private IPDLanguage pdLanguage;
	private IPDAddress pdAddress;
	private IPDCommunicationMethod pdCommunicationMethod;

	private IPDFormLayout pdFormLayout;
	private IPDCustomerInternetOptions pdCustomerInternetOptions;
	private IPDCustomerEnvInfo pdCustomerEnvInfo;
	private IPDContactPerson pdContactPerson;
	private IPDServiceTeam pdServiceTeam;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDCustomerBillingComment pdCustomerBillingComment;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDCustomerRouteInfo pdCustomerRouteInfo;
	private IPDCustomerLockerManagement pdCustomerLockerManagement;
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private IPDCustomerRanking pdCustomerRanking;
	private IPDVisitingMonth pdVisitingMonth;
	private IPDEmployee pdEmployee;
	private IPDStockRoom pdOrderingStockRoom;
	private IPDCustomersPerCluster pdCustomersPerCluster;
	private IPDNationalAccount pdNationalAccount;
	private IPDLabelLayout pdLabelLayout;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDAcquisitionCode pdAcquisitionCode;
	private IPDClientBillingInfo pdClientBillingInfo;
	private IPDCustomerTransportArticle pdCustomerTransportArticle;
	private IPDDeliveryTerm pdDeliveryTerm;
	private IPDInvoiceFrequency pdInvoiceFrequency;
	private IPDLossGraceScheme pdLossGraceScheme;

	private IPDEDIInfo pdEDIInfo;
	private IPDCompetitor pdCompetitor;
	private IPDDialogFlexFields pdDialogFlexFields;
	private IPDCustomerDownPayment pdCustomerDownPayment;

	private IPDCustomerContainerType pdCustomerContainerType;

	

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Customer obj) throws Exception {
		ResultSet rs = null;
		try {
			hasCappedClientInvoices();
			hasResidentialFlatRate();
			Customer customer = obj;
			int index = 1;
			stmt.setLong(index, customer.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The index of the last bound parameter (1) is passed on to the row reader.
				readDataIntoObject(rs, customer, index, true);
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Load all details of the Customer including its delivery schemes.<br>
	 * 
	 * @param trans
	 * @param obj
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDetails(Transaction trans, Customer obj) throws ServerArchipelException {
		// A plain detail load always includes the delivery schemes.
		loadDetails(trans, obj, true);
	}

	/**
	 * Retrieves the info from the database related to the customer for web.<br>
	 * 
	 * @param trans
	 * @param c
	 * @throws ServerArchipelException
	 */
	public void loadDetailForWeb(Transaction trans, Customer c) throws ServerArchipelException {
		if (c.isInternetOrdering()) {
			CustomerInternetOptions cio = new CustomerInternetOptions();
			cio.setID(c.getID());
			c.setCustomerInternetOptions(cio);
			try {
				pdCustomerInternetOptions.loadInfo(trans, c.getCustomerInternetOptions(), false);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		
	}

	/**
	 * Load all details of the Customer<br>
	 * This includes Customer setup details and, if requested, delivery schemes<br>
	 * 
	 * @param trans
	 * @param obj
	 * @param withDeliverySchemes
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDetails(Transaction trans, PersistentObject obj, boolean withDeliverySchemes) throws ServerArchipelException {
		hasEDIFaktUS();
		Customer c = (Customer) obj;
		// A customer that is its own debtor already holds the debtor's data, so those fields are
		// copied from the customer itself instead of being queried again.
		if (c.getID() == c.getDebtor().getID()) {
			// debtor
			// debtor could be a subset of customer info, but as we know it we copy it inside the debtor customer
			// related to itself
			c.getDebtor().setNumber(c.getNumber());
			c.getDebtor().setName(c.getName());
			c.getDebtor().setActive(c.isActive());
			c.getDebtor().setDateActive(c.getDateActive());
			c.getDebtor().setDateInactive(c.getDateInactive());
			c.getDebtor().setInformPriceUpdate(c.isInformPriceUpdate());
			c.getDebtor().setBonus(c.getBonus());
			c.getDebtor().setBonusInterval(c.getBonusInterval());
			c.getDebtor().setBonusPayable(c.isBonusPayable());
		} else {
			// When the debtor is another customer, it is read through a minimal-info query, and
			// only the fields copied below are filled in.
			Customer debtor = this.getCustomerMinimalInfo(trans, c.getDebtor().getID());
			c.getDebtor().setNumber(debtor.getNumber());
			c.getDebtor().setName(debtor.getName());
			c.getDebtor().setPaymentType(debtor.getPaymentType());
			c.getDebtor().setOwnedContainer(debtor.getOwnedContainer());
			c.getDebtor().setEdiMethod(debtor.getEdiMethod());
			c.getDebtor().setActive(debtor.isActive());
			c.getDebtor().setDateInactive(debtor.getDateInactive());
			c.getDebtor().setInformPriceUpdate(debtor.isInformPriceUpdate());
			// load the billing info of the debtor as well
			CustomerBillingInfo cbi = new CustomerBillingInfo();
			cbi.setID(debtor.getID());
			cbi.setCustomer(c);
			try {
				pdCustomerBillingInfo.load(trans, cbi);
				// The 'U' flag is set only when a billing row exists. Without one, the debtor gets
				// an unflagged billing object that has only its ID and customer set.
				cbi.setDbFlag('U');
			} catch(NoDataFoundException e) {
				
			}
			c.getDebtor().setCustomerBillingInfo(cbi);
			c.getDebtor().setBonus(debtor.getBonus());
			c.getDebtor().setBonusInterval(debtor.getBonusInterval());
			c.getDebtor().setBonusPayable(debtor.isBonusPayable());
		}
		pdBusinessUnit.loadInfo(trans, c.getDefaultBU());
		if (c.getID() == c.getMasterAccount().getID()) {
			// master account is the customer itself
			c.getMasterAccount().setNumber(c.getNumber());
			c.getMasterAccount().setName(c.getName());
			c.getMasterAccount().setBonus(c.getBonus());
			c.getMasterAccount().setBonusInterval(c.getBonusInterval());
			c.getMasterAccount().setBonusPayable(c.isBonusPayable());
		} else {
			// master account
			Customer macc = this.getCustomerMinimalInfo(trans, c.getMasterAccount().getID());
			c.getMasterAccount().setNumber(macc.getNumber());
			c.getMasterAccount().setName(macc.getName());
			c.getMasterAccount().setEdiMethod(macc.getEdiMethod());
			c.getMasterAccount().setOwnedContainer(macc.getOwnedContainer());
			c.getMasterAccount().setActive(macc.isActive());
			c.getMasterAccount().setDateInactive(macc.getDateInactive());
			c.getMasterAccount().setBonus(macc.getBonus());
			c.getMasterAccount().setBonusInterval(macc.getBonusInterval());
			c.getMasterAccount().setBonusPayable(macc.isBonusPayable());
		}
		pdMarketSegment.loadInfo(trans, c.getMarketSegment());
		pdSalesArea.loadInfo(trans, c.getSalesArea());
		pdCurrency.loadInfo(trans, c.getCurrency());
		if (c.getChain() != null) {
			pdChain.loadInfo(trans, c.getChain());
		}
		pdCountry.loadInfo(trans, c.getCountry());
		pdLanguage.loadInfo(trans, c.getLanguage());

		if (c.getInvoiceAddress() != null) {
			pdAddress.loadInfo(trans, c.getInvoiceAddress());
		}
		// The visit and mail addresses are loaded unconditionally, while the invoice address is
		// optional.
		pdAddress.loadInfo(trans, c.getVisitAddress());
		pdAddress.loadInfo(trans, c.getMailAddress());
		pdCommunicationMethod.loadInfo(trans, c.getCommunicationMethod());

		// The delivery note layout is loaded with no null check, so every customer must have one.
		// The invoice layout gets only its info, not a full load.
		pdFormLayout.load(trans, c.getDeliveryNoteLayout());
		if (c.getConsignmentNoteLayout() != null) {
			pdFormLayout.load(trans, c.getConsignmentNoteLayout());
		}
		if (c.getInvoiceLayout() != null) {
			pdFormLayout.loadInfo(trans, c.getInvoiceLayout());
		}

		if (c.isInternetOrdering()) {
			CustomerInternetOptions cio = new CustomerInternetOptions();
			cio.setID(c.getID());
			c.setCustomerInternetOptions(cio);
			try {
				// A missing options row is ignored. The customer keeps an options object that
				// carries only its ID.
				pdCustomerInternetOptions.loadInfo(trans, c.getCustomerInternetOptions(), false);
			} catch (NoDataFoundException e) {
			}
		}

		try {
			CustomerEnvInfo cei = new CustomerEnvInfo();
			cei.setID(c.getID());
			pdCustomerEnvInfo.loadInfo(trans, cei, false);
			c.setCustomerEnvInfo(cei);
		} catch (NoDataFoundException nfe) {
			// A missing environment row resets the env info to null, while a missing route row
			// below leaves the previous route info in place.
			c.setCustomerEnvInfo(null);
		}

		//we load delivery days (linen, garment, pwb)
		c.setLinenDeliveryDays(loadDeliveryDays(trans, c.getID(), 1)); 
		c.setGarmentDeliveryDays(loadDeliveryDays(trans, c.getID(), 2)); 
		c.setPwbDeliveryDays(loadDeliveryDays(trans, c.getID(), 5)); 

		// Billing info and the statement comment are loaded only for a customer that is its own
		// debtor. A missing row is only logged, which leaves both values as they were.
		if (c.getID() == c.getDebtor().getID()) {
			CustomerBillingInfo debtor = new CustomerBillingInfo();
			debtor.setID(c.getID());
			try {
				pdCustomerBillingInfo.load(trans, debtor);
				debtor.setDbFlag('U');
				c.setCustomerBillingInfo(debtor);
				c.setStatementComment(pdCustomerBillingComment.loadStatementComment(trans, c.getID()));
			} catch (NoDataFoundException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		c.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, c.getID(), false, false, false, true));

		c.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(trans, c.getID()));

		// Delivery schemes are skipped when the caller does not need them.
		if (withDeliverySchemes) {
			c.setAllDeliverySchemes(pdCustomerDeliveryScheme.loadAll(trans, c.getID()));
		}
		c.setAllCustomersPerCluster(pdCustomersPerCluster.loadAll(trans, c.getID()));
		c.setTransportArticles(pdCustomerTransportArticle.loadAll(trans, c.getID()));
		c.setCustomerContainerTypes(pdCustomerContainerType.loadAll(trans, c.getID()));

		try {
			CustomerRouteInfo routeInfo = new CustomerRouteInfo(c.getID());
			pdCustomerRouteInfo.loadInfo(trans, routeInfo, false);
			c.setCustomerRouteInfo(routeInfo);
		} catch (NoDataFoundException nfe) {
		}
		// The number of active departments is recomputed on every detail load.
		c.setNrActiveDepartments(this.getNrActiveDepartments(trans, c.getID()));

		if (c.isLockerManagement()) {
			try {
				CustomerLockerManagement clm = new CustomerLockerManagement(c.getID());
				pdCustomerLockerManagement.loadInfo(trans, clm, false);
				c.setCustomerLockerManagement(clm);
			} catch (NoDataFoundException e) {

			}
		}
		if (this.hasPWBBASSIS()) {
			loadCustomerResidentialSettings(trans, c);
		}
		// The insurance company flag is read only when capped client invoices or residential flat
		// rate is enabled, and otherwise keeps its current value.
		if (this.hasCappedClientInvoices() || this.hasResidentialFlatRate()) {
			c.setInsuranceCompany(pdClientBillingInfo.isInsuranceCompany(trans, c.getID()));//set info if this client is insurance company or not
		}
		//load short info for BDE common customer
		if (hasBDE() && c.getCommonCustomer() != null) {
			Customer commonCustomer = this.getCustomerMinimalInfo(trans, c.getCommonCustomer().getID());
			c.getCommonCustomer().setNumber(commonCustomer.getNumber());
			c.getCommonCustomer().setName(commonCustomer.getName());
			c.getCommonCustomer().setActive(commonCustomer.isActive());
			c.getCommonCustomer().setDateInactive(commonCustomer.getDateInactive());
		}
		if (c.getCustomerRanking() != null) {
			pdCustomerRanking.loadInfo(trans, c.getCustomerRanking());
		}
		if (hasBDE()) {
			c.setAllVisitingMonths(pdVisitingMonth.loadAll(trans, c.getID()));
		}
		if (c.getServiceEmployee() != null) {
			pdEmployee.load(trans, c.getServiceEmployee());
		}
		if (c.getServiceTeam() != null) {
			pdServiceTeam.load(trans, c.getServiceTeam());
		}

		try {
			if (c.getOrderingStockRoom() != null) {
				pdOrderingStockRoom.loadInfo(trans, c.getOrderingStockRoom(), false);
			}
		} catch (NoDataFoundException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		if (c.getCommonCustomer() != null) {
			loadCustomerShortInfo(trans, c.getCommonCustomer());
		}
		if (c.getSalesEmployee1() != null) {
			pdEmployee.load(trans, c.getSalesEmployee1());
		}
		if (c.getSalesEmployee2() != null) {
			pdEmployee.load(trans, c.getSalesEmployee2());
		}
		if (c.getNationalAccount() != null) {
			pdNationalAccount.loadInfo(trans, c.getNationalAccount());
		}
		if (c.getCodeLabelLayout() != null) {
			pdLabelLayout.loadInfo(trans, c.getCodeLabelLayout());
		}
		if (c.getPlantDepartment() != null) {
			pdPlantDepartment.loadInfo(trans, c.getPlantDepartment());
		}
		if (c.getInternalBU() != null) {
			pdBusinessUnit.loadInfo(trans, c.getInternalBU());
		}
		if (c.getAcquisitionCode() != null) {
			pdAcquisitionCode.loadInfo(trans, c.getAcquisitionCode());
		}

		if (c.getDeliveryTerm() != null) {
			pdDeliveryTerm.loadInfo(trans, c.getDeliveryTerm());
		}
		if (c.getInvoiceFrequency() != null) {
			pdInvoiceFrequency.loadInfo(trans, c.getInvoiceFrequency());
			// Stores the description in the session's current language, or null when there is
			// none.
			c.getInvoiceFrequency().setCustLanguageDescription((c.getInvoiceFrequency().getDescription(this.getSession().getCurrentLanguage()) != null) ? c.getInvoiceFrequency().getDescription(this.getSession().getCurrentLanguage()).getDescription() : null); 
		}
		// Only a scheme with a positive ID is loaded, so a placeholder with ID 0 or less is
		// skipped.
		if (c.getLossGraceScheme() != null && c.getLossGraceScheme().getID() > 0) {
			pdLossGraceScheme.loadInfo(trans, c.getLossGraceScheme());
			// Without a description in the session language, this falls back to an empty string,
			// whereas the invoice frequency above falls back to null.
			c.setLossGraceSchemeCurrentLanguageDesc(c.getLossGraceScheme().getDescription(this.getSession().getCurrentLanguage()) != null ? c.getLossGraceScheme().getDescription(this.getSession().getCurrentLanguage()).getDescription() : "");
		}
		if (c.getSortCustomer() != null) {
			this.loadInfo(trans, c.getSortCustomer());
		}
		// Any ServerArchipelException while resolving the bonus customer drops the reference
		// instead of failing the whole load. After the minimal fields are copied, the bonus
		// customer is also loaded through loadInfo.
		if (c.getBonusCustomer() != null) {
			try {
				Customer bonusCustomer = this.getCustomerMinimalInfo(trans, c.getBonusCustomer().getID());
				c.getBonusCustomer().setNumber(bonusCustomer.getNumber());
				c.getBonusCustomer().setName(bonusCustomer.getName());
				c.getBonusCustomer().setPaymentType(bonusCustomer.getPaymentType());
				c.getBonusCustomer().setOwnedContainer(bonusCustomer.getOwnedContainer());
				c.getBonusCustomer().setEdiMethod(bonusCustomer.getEdiMethod());
				c.getBonusCustomer().setActive(bonusCustomer.isActive());
				c.getBonusCustomer().setDateInactive(bonusCustomer.getDateInactive());
				this.loadInfo(trans, c.getBonusCustomer());
			} catch (ServerArchipelException e) {
				c.setBonusCustomer(null);
			}
		}
		// This works like the bonus customer but without the extra loadInfo. On any
		// ServerArchipelException the reference is cleared.
		if (c.getOtherCustomer() != null) {
			try {
				Customer otherCustomer = this.getCustomerMinimalInfo(trans, c.getOtherCustomer().getID());
				c.getOtherCustomer().setNumber(otherCustomer.getNumber());
				c.getOtherCustomer().setName(otherCustomer.getName());
				c.getOtherCustomer().setPaymentType(otherCustomer.getPaymentType());
				c.getOtherCustomer().setOwnedContainer(otherCustomer.getOwnedContainer());
				c.getOtherCustomer().setEdiMethod(otherCustomer.getEdiMethod());
				c.getOtherCustomer().setActive(otherCustomer.isActive());
				c.getOtherCustomer().setDateInactive(otherCustomer.getDateInactive());
			} catch (ServerArchipelException e) {
				c.setOtherCustomer(null);
			}
		}
		//second language
		if (c.getSecondLanguage() != null && this.hasORS()) {
			pdLanguage.loadInfo(trans, c.getSecondLanguage());
		}
		// EDI info is loaded only when the EDIFaktUS option is enabled and the reference has a
		// positive ID.
		if (hasEDIFaktUS() && c.getEdiInfo() != null && c.getEdiInfo().getID() > 0 ) {
			pdEDIInfo.loadInfo(trans, c.getEdiInfo());
		}
		// The subcontract partner is loaded only with contract PO enabled and a positive partner
		// ID.
		if (this.hasContractPO() && c.getSubcontractPartner() != null && c.getSubcontractPartner().getID() > 0) {
			pdCompetitor.loadInfo(trans, c.getSubcontractPartner());
		}
		if(c.getcNTUsageReportContactPerson() != null) {
			pdContactPerson.loadInfo(trans, c.getcNTUsageReportContactPerson());
		}
		loadEncryptedIds(trans, c);
		if (hasFlexFields()) {
			c.setAllDialogFlexFields(pdDialogFlexFields.loadAll(trans, c.getID(), "Customer"));
		}
		if (hasDownPayments()) {
			c.setAllCustomerDownPayments(pdCustomerDownPayment.loadAll(trans, c.getID()));
		}
		

	}

	
    /**
     * Load the residential settings of the customer with their details<br>
	 * 
	 * @param trans
	 * @param customer
	 * @throws ServerArchipelException
	 */
    	@Override
		public void loadCustomerResidentialSettings(Transaction trans, Customer customer) throws ServerArchipelException {
    		// Missing residential settings clear the customer's settings to null. Details are
    		// loaded only after the base row was found.
    		CustomerResidentialSettings crs = new CustomerResidentialSettings(customer.getID());
			try {
				pdCustomerResidentialSettings.loadInfo(trans, crs, false);
				pdCustomerResidentialSettings.loadDetails(trans, crs);
				customer.setCustomerResidentialSettings(crs);
			} catch (NoDataFoundException e) {
				customer.setCustomerResidentialSettings(null);
			}
		}
		
		/**
	 * Load deliveryNoteLayout details
	 * 
	 * @param trans
	 * @param customer
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDeliveryNoteLayout(Transaction trans, Customer customer) throws ServerArchipelException {
		pdFormLayout.load(trans, customer.getDeliveryNoteLayout());
	}

	/**
	 * Read out all short customer info and create an array of objects<br>
	 * 
	 * @param pl
	 * @param trans
	 * @param sc
	 * @return array of objects.
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// Defaults: every customer, whether debtor or not, and only existing ones.
		return getCollectionForSearchField(pl, trans, sc, false, false);
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean alsoNotExisting) throws ServerArchipelException {
		return getCollectionForSearchField(pl, trans, sc, false, alsoNotExisting);
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting) throws ServerArchipelException {
		// No visible-column restriction and no garment insurance filter.
		return getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, "");
	}

	/**
	 * Read out all short customer info and create an array of objects<br>
	 * Filter out just debtors customers if onlyDebtors is true<br>
	 * 
	 * @param pl
	 * @param trans
	 * @param sc
	 * @param onlyDebtors
	 * @return array of objects.
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns) throws ServerArchipelException {
		return getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, null);
	}

	/**
	 * Read out all short customer info and create an array of objects<br>
	 * Filter out just debtors customers if onlyDebtors is true<br>
	 * 
	 * @param pl
	 * @param trans
	 * @param sc
	 * @param onlyDebtors
	 * @param allowedGarmentInsurances
	 * @return array of objects.
	 * @throws ServerArchipelException
	 */
	
	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns,
			ArrayList allowedGarmentInsurances) throws ServerArchipelException {
		// Both extra flags default to false in the full overload.
		return getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, allowedGarmentInsurances);
	}

	/**
	 * Do all important subsidiary binding actions for specific customer field.<br>
	 * 
	 * @param startBindingFrom
	 * @param stmt
	 * @param sc
	 * @throws SQLException
	 */
	@Override
	public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
		super.doBindVariables(startBindingFrom, stmt, sc);
	}

	/**
	 * Return the String statement for one conditional criteria.<br>
	 * Use buildValue parameter to activate start with, contains etc.<br>
	 * 
	 * @param fieldName
	 * @param propertyName
	 * @param relOperator
	 * @param value
	 * @param buildValue
	 *            if true then value will be argument for start with, contains etc. else it will be bind variable
	 * @return the String statement
	 */
	@Override
	public String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value, boolean buildValue) {
		return super.getOneWhereClause(fieldName, propertyName, relOperator, value, buildValue);
	}

	/**
	 * Return the SQL WHERE string, including the subcontractor condition
	 * 
	 * @param sc
	 * @return the SQL WHERE string
	 * @see obvatia.dal.PersistenceDelegate#getSQLWhere(obvatia.util.SelectionCriteria)
	 */
	@Override
	public String getSQLWhere(SelectionCriteria sc) {
		String whereClause = "";
		if ((sc != null) && (sc.getConditionForField("subcontractor") != null)) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("subcontractor");
			// A value of "Y" gives " AND CUSTOMER.subcontractor = 1". Any other value, including
			// null, compares with 0.
			whereClause += " AND CUSTOMER.subcontractor"
					+ " = " + ("Y".equals((String) co.value) ? "1" : "0");
			// The subcontractor condition is removed from the criteria so the base WHERE builder
			// does not also render it. This changes the caller's SelectionCriteria, and a second
			// call on the same object no longer sees that condition.
			sc.removeCondition(co); // remove this criteria object
		}

		if (whereClause.equals("")) {
			return super.getSQLWhere(sc);
		} else {
			// The base clause is built after the removal, so both calls see the same reduced
			// criteria. When the base returns null, only the subcontractor clause is returned.
			return (super.getSQLWhere(sc) == null) ? whereClause : super.getSQLWhere(sc) + whereClause;
		}
	}
	
	

}
