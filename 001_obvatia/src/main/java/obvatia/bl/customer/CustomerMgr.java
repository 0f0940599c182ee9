/*
 * Most methods are thin wrappers that run one delegate call in the session's transaction and
 * return its answer unchanged, while a smaller group builds its answer from several reads or
 * writes several rows before a single commit. Because commit is the last statement before return,
 * an exception thrown by any delegate step skips it. The min and max customer lookups, the garment
 * dispenser count and the details grid call the delegate without opening a transaction here. Dates
 * cross this interface as long numbers that ABSUtil turns into Date values and back.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.customer.IPDAcquisitionCode;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerEDIInfo;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.customer.IPDCostCenterGroup;
import obvatia.dal.customer.IPDCostCenterSpecialCharge;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.dal.customer.IPDProductConvWrInventory;
import obvatia.dal.customer.IPDChain;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomerTransportArticle;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBudgetDefInvoiceLineType;
import obvatia.dal.customer.IPDCustomerBudgetDefinition;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerEfficiencyCheck;
import obvatia.dal.customer.IPDCustomerInternetOptions;
import obvatia.dal.customer.IPDCustomerRanking;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.customer.IPDNationalAccount;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDSalesArea;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDFormLayout;
import obvatia.dto.DTONumber;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.bl.pwb.CustomerClientDelNoteRemark;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerSurveyType;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.pwb.IPDCustomerClientDelNoteRemark;
import obvatia.util.ProxyCallbackProgressListener;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The customer manager of the server: each call opens a transaction of the session, runs the
 * persistence delegates and commits what it changes; the transaction is released in any case.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CustomerMgr extends GenericManager implements ICustomerMgr
{
	/**
	 * Every method dereferences its delegate field directly, so each field must hold a delegate
	 * before the first call that uses it, or that call fails with a NullPointerException.
	 */
	private transient IPDAcquisitionCode pdAcquisitionCode;
	private transient IPDChain pdChain;
	private transient IPDCommunicationMethod pdCommunicationMethod;
	private transient IPDContactPerson pdContactPerson;
	private transient IPDCustomerTransportArticle pdCustomerTransportArticle;
	private transient IPDContractPurchaseOrder pdContractPurchaseOrder;
	private transient IPDContractCustomer pdContractCustomer;
	private transient IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
	private transient IPDCustomerEDIInfo pdCustomerEDIInfo;
	private transient obvatia.dal.customer.IPDCustomerCoverPageInfo pdCustomerCoverPageInfo;
	private transient IPDCostCenterSpecialCharge pdCostCenterSpecialCharge;
	private transient IPDCostCenter pdCostCenter;
	private transient IPDCostCenterGroup pdCostCenterGroup;
	private transient IPDWearer pdWearer;
	private transient IPDContractsPerCustomer pdContractsPerCustomer;
	private transient IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
	private transient IPDCountry pdCountry;
	private transient IPDCurrency pdCurrency;
	private transient IPDCustomer pdCustomer;
	private transient IPDCustomerBillingInfo pdCustomerBillingInfo;
	private transient IPDProductConvWrInventory pdProductConvWrInventory;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDCustomerBudgetDefInvoiceLineType pdCustomerBudgetDefInvoiceLineType;
	private transient IPDCustomerBudgetDefinition pdCustomerBudgetDefinition;
	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private transient IPDCustomerInternetOptions pdCustomerInternetOptions;
	private transient IPDCustomerEfficiencyCheck pdCustomerEfficiencyCheck;
	private transient obvatia.dal.customer.IPDContract pdContract;
	private transient obvatia.dal.customer.IPDContractComponentBilling pdContractComponentBilling;
	private transient obvatia.dal.customer.IPDContractCompliancy pdContractCompliancy;
	private transient obvatia.dal.customer.IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDCustomerRanking pdCustomerRanking;
	private transient IPDCustomerRentPrice pdCustomerRentPrice;
	private transient IPDDeliveryPoint pdDeliveryPoint;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDDepartment pdDepartment;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDInvoiceFrequency pdInvoiceFrequency;
	private transient IPDLanguage pdLanguage;
	private transient IPDMarketSegment pdMarketSegment;
	private transient IPDNationalAccount pdNationalAccount;
	private transient IPDPaymentTerms pdPaymentTerms;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDSalesArea pdSalesArea;
	private transient IPDCustomerSurveyType pdCustomerSurveyType;
	private transient IPDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;
	private transient IPDStop pdStop;
	private transient IPDStandardDelivery pdStandardDelivery;

	/**
	 * Only runs the GenericManager constructor; it sets none of the delegate fields.
	 */
	public CustomerMgr()
	{
		super();
	}

	/**
	 * trans starts as null outside the try so the finally block can reach it; if getTransaction
	 * throws, releaseTransaction is handed null. Every method below that opens a transaction
	 * follows this shape.
	 */
	public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The five keys go to the delegate unchanged; this method checks none of them and only
			// reads, so there is no commit.
			return pdCustomer.existCOGItemsInCirculation(trans, customerID, debtorID, masterAccountID, commonCustomerID, otherCustomerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsCustomersForLockerMainCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.existsCustomersForLockerMainCustomer(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns the delegate's ArrayList rather than a boolean, although the name reads as a yes/no
	 * check; the list is passed back as the delegate built it.
	 */
	public ArrayList existsCustomersForMasterAccount(long cID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.existsCustomersForMasterAccount(trans, cID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.existsInvBUForCustButNotDebtor(trans, customerID, debtorID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsPLPCForAllowPreWashCustomer(long customerId, boolean useForDate, boolean useProductRFL) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This check goes through pdProductListPerCustomer and forwards both flags as given,
			// while the automatic sales check below goes through pdCustomer.
			return pdProductListPerCustomer.existsPLPCForAllowPreWashCustomer(trans, customerId, useForDate, useProductRFL);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsPLPCForCustWithAutomaticSalesON(long id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Asks pdCustomer with the customer key alone, without the flags the similar check
			// above passes.
			return pdCustomer.existsPLPCForCustWithAutomaticSalesON(trans, id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The main and sub customer route checks both return the delegate's lists rather than
			// booleans, and both only read.
			return pdCustomer.existsRoutesForLockerMainCustomer(trans, mainCustomerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.existsRoutesForLockerSubCustomer(trans, subCustomerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Address getAddressForCustomer(long customerID, String str) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The string goes to the delegate with the key unchanged; what it selects, and what
			// comes back when nothing matches, is decided by the delegate.
			return pdCustomer.getAddressForCustomer(trans, customerID, str);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getBulkDeliveryDepartment(long initialCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The initial customer key is forwarded as is, and the delegate's long answer is
			// returned without conversion.
			return pdCustomer.getBulkDeliveryDepartment(trans, initialCustomerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getCountryIDForCustomerID(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The delegate takes the customer key before the transaction here, unlike its
			// neighbours, so the argument order must be kept when this call is changed.
			return pdCustomer.getCountryIDForCustomerID(customerID, trans);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// type goes to the delegate as given and the int result comes back unconverted.
			return pdCustomer.getCustForEDIFAKTOIO(trans, id, type);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Currency getCustomerCurrency(long custID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getCustomerCurrency(trans, custID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getCustomerDefaultBusinessUnitID(long billToID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Called with a bill-to key; the business unit key comes back from the delegate as a
			// long.
			return pdCustomer.getCustomerDefaultBusinessUnitID(trans, billToID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public InvoiceFrequency getCustomerDefaultFrequency(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getCustomerDefaultFrequency(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Both exceptThisID and crmNo are forwarded unchanged, and the delegate's DTONumber is
			// returned without being looked at.
			return pdCustomer.getCustomerForCrmNumber(trans, exceptThisID, crmNo);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The customer special charges that the cost center bills.
	 */
	public ArrayList getCostCenterSpecialCharges(long costCenterID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The second argument to loadAll is null and the cost center key comes third; the
			// transaction only reads here, so nothing is committed.
			return pdCostCenterSpecialCharge.loadAll(trans, null, costCenterID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The cost centers of the customer's departments and distribution points.
	 */
	public ArrayList getAllCostCentersPerCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The same delegate call feeds getAllCostCenterGroupsPerCustomer below, which takes
			// each cost center's group from this list.
			return pdCostCenter.getAllCostCentersPerCustomer(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The main customer's delivery point that the delivery point is connected to.
	 */
	public ArrayList getMainCustomerDeliveryPoints(long deliveryPointID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryPoint.getMainCustomerDeliveryPoints(trans, deliveryPointID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The (first) wearer of the customer with the number whose admin number (customer employee
	 * number) is given; null when none has it.
	 */
	public Wearer getWearerByAdminNumber(long customerNumber, String adminNumber) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns the delegate's Wearer as it is, so the null case described above comes from
			// the delegate.
			return pdWearer.getWearerByNumberGD(trans, customerNumber, adminNumber, 1);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The phone and fax masks defined for the country.
	 */
	public ArrayList getDefaultPhoneFaxDefinition(long countryID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCountry.getDefaultPhoneFaxDefinition(trans, countryID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The SIC codes (industry classification) a customer can have.
	 */
	public ArrayList getAllSicCodes() throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Takes nothing but the transaction; the list is read afresh on every call, since
			// nothing here keeps it.
			return pdCustomer.getAllSicCodes(trans);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The cost center groups of the customer's cost centers, each once.
	 */
	public ArrayList getAllCostCenterGroupsPerCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// result keeps the groups in the order their first cost center appears, and seen holds
			// only the group keys already taken, so a group shared by several cost centers is
			// loaded and added once.
			ArrayList result = new ArrayList();
			ArrayList seen = new ArrayList();
			ArrayList costCenters = pdCostCenter.getAllCostCentersPerCustomer(trans, customerID);
			for (int i = 0; i < costCenters.size(); i++)
			{
				CostCenterGroup group = ((CostCenter) costCenters.get(i)).getCostCenterGroup();
				// Cost centers without a group are skipped. Example: cost centers A and B in group
				// 5 and C in none give one loaded group 5, taken from A; B is skipped by seen and
				// C by the null test.
				if (group == null || seen.contains(Long.valueOf(group.getID())))
					continue;
				seen.add(Long.valueOf(group.getID()));
				// loadInfo fills, in place, the group object taken from the first cost center, so
				// the returned group is that same instance with its details added.
				pdCostCenterGroup.loadInfo(trans, group);
				result.add(group);
			}
			return result;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The EDI settings of the customer; without stored settings an unsaved object (no timestamp)
	 * without contact person.
	 */
	public CustomerEDIInfo getCustomerEDIInfo(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The object starts keyed by the customer, which is also how addCustomer keys the EDI
			// settings it creates.
			CustomerEDIInfo ediInfo = new CustomerEDIInfo(customerID);
			try
			{
				pdCustomerEDIInfo.loadInfo(trans, ediInfo, false);
			}
			catch (NoDataFoundException e)
			{
				// On NoDataFoundException the object the failed load may have partly filled is
				// dropped and a fresh one holding only the key is returned, so the caller always
				// gets an object, never null.
				ediInfo = new CustomerEDIInfo(customerID);
			}
			return ediInfo;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The customer's full info, as the screens show it (number, name, its settings); null when there is
	 * no such customer (a screen's remembered customer of -1).
	 */
	public Customer getCustomerInfo(long firstCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Customer customer = new Customer(firstCustomerID);
			// NoDataFoundException from loadInfo is caught by the outer catch and turned into
			// null; any other ServerArchipelException still reaches the caller, and the finally
			// releases the transaction in both cases.
			pdCustomer.loadInfo(trans, customer, false);
			return customer;
		}
		catch (NoDataFoundException e)
		{
			return null;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCustomerInfoForCFD(long debtorID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getCustomerInfoForCFD(trans, debtorID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer getCustomerMinimalInfo(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This and getCustomerMinimalInfoForWO differ only in the delegate method they call;
			// getCustomerAndDeliverySchemesForDateField below reuses the same minimal read.
			return pdCustomer.getCustomerMinimalInfo(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer getCustomerMinimalInfoForWO(long custID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getCustomerMinimalInfoForWO(trans, custID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer getCustomerOfDistributionPoint(long id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(trans, id);
			// Only the key is filled in the returned Customer; a delegate answer of 0 or below
			// means no customer. Example: 42 gives new Customer(42), while 0 or -1 gives null.
			return customerID > 0 ? new Customer(customerID) : null;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer getCustomerRelatedInfo(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getCustomerRelatedInfo(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getCustomerRelatedValue(long debtor_id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getCustomerRelatedValue(trans, debtor_id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCustomersToPrintOrderForm(RouteControl orderRouteControl) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getCustomersToPrintOrderForm(trans, orderRouteControl);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void printASCIIOrderForm(ArrayList routeControls) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// PrintOrderForms gets both the session and the open transaction; this method calls no
			// commit, so nothing written through this transaction is committed by it.
			new PrintOrderForms(getSession()).printASCII(trans, routeControls);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void printXMLOrderForm(ArrayList routeControls, String printerLocation) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Same as the ASCII variant with the printer location passed on; again no commit
			// follows.
			new PrintOrderForms(getSession()).printXML(trans, routeControls, printerLocation);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsInvoiceCoverPageInfo(long invoiceHeaderID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.existsInvoiceCoverPageInfo(trans, invoiceHeaderID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer getDebtorForCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getDebtorForCustomer(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DistributionPoint getDistributionPointForProofOfVisitBarcode(String idCode, boolean flag) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The barcode string and the flag go unchanged to the distribution point delegate, not
			// to pdCustomer.
			return pdDistributionPoint.getDistributionPointForProofOfVisitBarcode(trans, idCode, flag);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getHighstCustNoForInternalBU(long internalBUID, long exceptCustNo) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getHighstCustNoForInternalBU(trans, internalBUID, exceptCustNo);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getInfoCustomerForWorkOrder(Customer customer) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns a PersistentObject rather than a Customer, as the delegate types it.
			return pdCustomer.getInfoCustomerForWorkOrder(trans, customer);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ContactPerson getInvoiceContactPerson(long initialCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContactPerson.getInvoiceContactPerson(trans, initialCustomerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Stores the invoice line types of the budget definition by their flags (new ones inserted,
	 * removed ones deleted).
	 */
	public void createInvoiceLinesTypesForCustomerBudget(long customerBudgetDefinitionID, ArrayList customerBudgetLineTypes) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (customerBudgetLineTypes != null)
			{
				// Every line type is pointed at a new CustomerBudgetDefinition holding only the
				// given key before the delegate stores them; a null list skips this loop and is
				// handed on as null.
				for (Object o : customerBudgetLineTypes)
					((CustomerBudgetInvLineType) o).setCustomerBudgetDefinition(new CustomerBudgetDefinition(customerBudgetDefinitionID));
			}
			pdCustomerBudgetDefInvoiceLineType.updateInvoiceLineTypesForCustomerBudget(trans, customerBudgetLineTypes);
			// One commit after the delegate call covers every insert and delete it made, so an
			// exception inside the delegate leaves none of them committed by this method.
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void deleteInvoiceLinesTypesForCustomerBudget(long customerBudgetInvLineTypeID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Removes one line type by its own key, not by the key of its budget definition.
			pdCustomerBudgetDefInvoiceLineType.remove(trans, customerBudgetInvLineTypeID);
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Removes an invoice appendix from the customer (the link is keyed by both).
	 */
	public void deleteCustomerInvoiceAppendix(long customerID, long invoiceAppendixID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdCustomerInvoiceAppendix.remove(trans, customerID, invoiceAppendixID);
			// The removal is committed at once in its own transaction.
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether a budget definition of the customer overlaps the period (dates as longs).
	 */
	public boolean existsCustomerBudgetDefForCust(long customerID, long startDate, long endDate) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Both longs pass through ABSUtil.fromLongToDate before the delegate sees them, so the
			// delegate works with Date values only.
			return pdCustomerBudgetDefinition.existsCustomerBudgetDefForCust(trans, customerID, ABSUtil.fromLongToDate(startDate), ABSUtil.fromLongToDate(endDate));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The budget definitions of the customer that overlap the period (0 for a date: open).
	 */
	public ArrayList getCustomerBudgetDefsForCust(long customerID, long startDate, long endDate) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The same long-to-Date conversion as existsCustomerBudgetDefForCust, here returning
			// the matching definitions instead of a yes/no answer.
			return pdCustomerBudgetDefinition.getCustomerBudgetDefsForCust(trans, customerID, ABSUtil.fromLongToDate(startDate), ABSUtil.fromLongToDate(endDate));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getInvoiceLinesTypesForCustomerBudget(long poID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerBudgetDefInvoiceLineType.getInvoiceLinesTypesForCustomerBudget(trans, poID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Language getLanguageForCustomer(long pnCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLanguage.getLanguageForCustomer(trans, pnCustomerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Long getMaxCutOffDate(long id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// as a yyyymmdd number, the way dates go to the client; null when there is none
			java.util.Date maxCutOffDate = pdCustomerActivities.getMaxCutOffDate(trans, id);
			return maxCutOffDate == null ? null : Long.valueOf(ABSUtil.fromDateToLong(maxCutOffDate));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The two filter flags go to the delegate unchanged; getMinInvConsolidatedCustomer
			// below makes the matching call for the other end.
			return pdCustomer.getMaxInvConsolidatedCustomer(trans, invBusinessUnitID, invoiceFrequencyID, filterForNullCluster, filterInvBUOrNotCA);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getMinInvConsolidatedCustomer(trans, invBusinessUnitID, invoiceFrequencyID, filterForNullCluster, filterInvBUOrNotCA);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getNoDistrPointsPerCustomer(long custID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This overload calls the delegate's one-argument form, while the one below forwards
			// its flag; no default flag is chosen here.
			return pdDistributionPoint.getNoDistrPointsPerCustomer(trans, custID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getNoDistrPointsPerCustomer(long custID, boolean flag) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDistributionPoint.getNoDistrPointsPerCustomer(trans, custID, flag);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getNumberOfCustomersConnectedToPayBy(long debtorId) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.getNumberOfCustomersConnectedToPayBy(trans, debtorId);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<obvatia.bl.product.FinishingMethod> getPLPCFinishingMethods(long id, long id2, long id3, boolean flag) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The three keys and the flag go through unchanged, and the list comes back typed as
			// FinishingMethod.
			return pdProductListPerCustomer.getPLPCFinishingMethods(trans, id, id2, id3, flag);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getProcessBUForProduct(long customerID, long id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Reads through pdCustomerActivities rather than pdCustomer; the business unit key
			// comes back as a long.
			return pdCustomerActivities.getProcessBUForProduct(trans, customerID, id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isCurrentBUAnInternalProcessingBUForCustomer(long customer_id, long bu_id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isCurrentBUAnInternalProcessingBUForCustomer(trans, customer_id, bu_id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isCustomerAccesibleForUserGroup(long custID, long id, boolean flag, boolean flag2) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isCustomerAccesibleForUserGroup(trans, custID, id, flag, flag2);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isCustomerCommMethodOrder(ArrayList customers) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The list of customers is handed over as it is, without its elements being checked
			// here.
			return pdCustomer.isCustomerCommMethodOrder(trans, customers);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isCustomerDeliveredOnDate(long customerID, java.sql.Date date) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This overload takes a java.sql.Date and asks pdCustomer; the overload taking a long
			// further down asks customerService instead.
			return pdCustomer.isCustomerDeliveredOnDate(trans, customerID, date);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isCustomerProcessedByBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isCustomerProcessedByBusinessUnit(trans, customerID, businessUnitID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isCustomerProcessedOrInvoicedByBUPerUserGroup(long currentCustID, long buId) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isCustomerProcessedOrInvoicedByBUPerUserGroup(trans, currentCustID, buId);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isCustomerSuppressPrintDelNote(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isCustomerSuppressPrintDelNote(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isGarmentCust(long custID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isGarmentCust(trans, custID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isNANNumberUnique(ProductListPerCustomer originalPLPCfromDB, long nanId) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The product list line from the database is passed with the key, and uniqueness is
			// decided entirely by the delegate.
			return pdProductListPerCustomer.isNANNumberUnique(trans, originalPLPCfromDB, nanId);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isPayByCustomerForOthers(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isRelatedCommonCustomer(long id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isRelatedCommonCustomer(trans, id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isRestrictOnMAProducts(long id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isRestrictOnMAProducts(trans, id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isReturnSameContainer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.isReturnSameContainer(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer loadCustForSearchField(long id, boolean flag) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.loadCustForSearchField(trans, id, flag);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer customer) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.loadCustomerGarmentDispenserAndLockerManagement(trans, customer);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean overlapCustomerBudgetInvLineType(long customerBudgetDefinitionId, long newStartDate, long newEndDate) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The new dates arrive as longs and are converted with ABSUtil before the overlap
			// check.
			return pdCustomerBudgetDefInvoiceLineType.overlapCustomerBudgetInvLineType(trans, customerBudgetDefinitionId,
					ABSUtil.fromLongToDate(newStartDate), ABSUtil.fromLongToDate(newEndDate));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateCustomerRelated(long currentID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This overload updates through the product list delegate and commits; the
			// two-argument one below updates through pdCustomer.
			pdProductListPerCustomer.updateCustomerRelated(trans, currentID);
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateCustomerRelated(long debtor_id, int value) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The int goes to pdCustomer unchanged for the debtor, and the change is committed at
			// once.
			pdCustomer.updateCustomerRelated(trans, debtor_id, value);
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * These delegates serve getFixedInfoForCombosInCustomerScreen and, like the others, are
	 * transient.
	 */
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDFormLayout pdFormLayout;
	private transient IPDBankInstitution pdBankInstitution;
	private transient IPDLabelLayout pdLabelLayout;
	private transient IPDStates pdStates;
	private transient IPDQualityGrade pdQualityGrade;

	/**
	 * Removes the customer with its billing information (a debtor's row, if any), its contact
	 * persons, delivery points, activities and departments (each with its delivery days; the
	 * database takes the distribution points and standard deliveries below them along), its
	 * product list lines (each with its rent and wash prices), then the
	 * customer through the delegate's own remove (links detached, visit address removed).
	 */
	public void deleteCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The dependent rows go first and the customer row last, all in one transaction with a
			// single commit at the end, so an exception in any step skips the commit.
			pdCustomerBillingInfo.removeRecords(trans, "CUSTOMERBILLINGINFO", "CUSTOMER_ID", customerID);
			// removeRecords gets the table and column names as string literals together with the
			// key, so a renamed table or column means changing these literals.
			pdContactPerson.removeRecords(trans, "CONTACTPERSON", "CUSTOMER_ID", customerID);
			pdDeliveryPoint.removeRecords(trans, "DELIVERYPOINT", "CUSTOMER_ID", customerID);
			pdCustomerActivities.removeRecords(trans, "CUSTOMERACTIVITIES", "CUSTOMER_ID", customerID);
			// Departments are loaded and removed one at a time through the delegate's remove, not
			// through removeRecords, so the per-department removal, delivery days included, runs
			// for each.
			for (Department department : pdDepartment.getInfoCollection(trans, customerID, false))
				pdDepartment.remove(trans, department.getID());
			SelectionCriteria productList = new SelectionCriteria();
			// The product list lines are selected by CUSTOMER_ID with the condition form used
			// elsewhere in this class, then removed by key one by one so each line's prices go
			// with it.
			productList.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
			for (Object line : pdProductListPerCustomer.getCollection(trans, productList))
				pdProductListPerCustomer.remove(trans, ((PersistentObject) line).getID());
			pdCustomer.remove(trans, customerID);
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Stores the customer; a changed invoice frequency is copied to the customer's activities,
	 * and with updatePLPDforPlannedData (planned data no longer recalculated for the customer)
	 * its standard deliveries stop recalculating it too. The other flags tell what the screen
	 * changed beside the customer row.
	 */
	public void updateCustomer(Customer customer, boolean invFreqChanged, boolean deleteGDTransactions, boolean updateARTransactions,
			boolean paymentTermChanged, String dialogName, boolean contactPersonChanged, boolean updatePLPDforPlannedData)
			throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The customer row is stored first; the activity and standard delivery updates run
			// only when their flags are true, and one commit covers every step.
			pdCustomer.store(trans, customer);
			// customerService receives the same transaction, so its changes to the activities fall
			// under the commit below.
			if (invFreqChanged)
				customerService.updateInvoiceFrequencyInCustomerActivities(trans, customer);
			if (updatePLPDforPlannedData)
				pdStandardDelivery.updateSDForPlannedData(trans, customer.getID());
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Creates the customer and, in the same transaction, its delivery points, contact persons,
	 * contracts, invoice appendixes, invoice cover page, survey types, client delivery note remarks,
	 * special charges and EDI settings; with a service start date (yyyyMMdd, 0 for none) the customer is added to
	 * the route controls from that date on, reporting through the callback (when given).
	 * Returns the key of the new customer.
	 */
	public long addCustomer(CallbackObject callback, Customer customer, ArrayList deliveryPoints, ArrayList contactPersons,
			ArrayList contracts, ArrayList invoiceAppendixes, CustomerCoverPageInfo coverPageInfo, ArrayList surveyTypes,
			ArrayList clientDelNoteRemarks, CustomerEDIInfo customerEDIInfo, long serviceStartDate, ArrayList specialCharges)
			throws ServerArchipelException
	{
		Transaction trans = null;
		// proxyPL exists only when a callback was given; every use below checks it for null, so a
		// call without a callback reports no progress.
		ProxyCallbackProgressListener proxyPL = null;
		if (callback != null)
		{
			proxyPL = new ProxyCallbackProgressListener(callback);
		}
		try
		{
			if (proxyPL != null)
			{
				// The progress process starts before the transaction is taken, and endProcess runs
				// in the finally after the release, so the callback sees the whole call, failures
				// included.
				proxyPL.startProcess();
			}
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the special charges of the screen's dialog are the customer's, stored with it (a
			// duplicated customer's copied charges among them)
			if (specialCharges != null)
			{
				customer.setAllSpecialCharges(specialCharges);
			}
			// create returns the new key, which is then set on the appendixes, EDI settings, cover
			// page and remarks, while delivery points, contact persons, contracts and survey types
			// get the Customer object itself.
			long id = pdCustomer.create(trans, customer);
			// Each list is optional and null skips its loop; items are cast to their expected
			// type, so a list holding anything else fails with a ClassCastException before the
			// commit.
			if (deliveryPoints != null)
			{
				for (Object o : deliveryPoints)
				{
					DeliveryPoint dp = (DeliveryPoint) o;
					dp.setCustomer(customer);
					pdDeliveryPoint.create(trans, dp);
				}
			}
			if (contactPersons != null)
			{
				for (Object o : contactPersons)
				{
					ContactPerson cp = (ContactPerson) o;
					cp.setCustomer(customer);
					pdContactPerson.create(trans, cp);
				}
			}
			if (contracts != null)
			{
				for (Object o : contracts)
				{
					ContractsPerCustomer cpc = (ContractsPerCustomer) o;
					cpc.setCustomer(customer);
					pdContractsPerCustomer.create(trans, cpc);
				}
			}
			if (invoiceAppendixes != null)
			{
				for (Object o : invoiceAppendixes)
				{
					CustomerInvoiceAppendix cia = (CustomerInvoiceAppendix) o;
					cia.setCustomerID(id);
					pdCustomerInvoiceAppendix.create(trans, cia);
				}
			}
			if (customerEDIInfo != null)
			{
				// the EDI settings are keyed by the customer
				customerEDIInfo.setID(id);
				pdCustomerEDIInfo.create(trans, customerEDIInfo);
			}
			if (coverPageInfo != null)
			{
				// the cover page of the invoices is keyed by the customer too
				coverPageInfo.setID(id);
				pdCustomerCoverPageInfo.create(trans, coverPageInfo);
			}
			if (surveyTypes != null)
			{
				for (Object o : surveyTypes)
				{
					CustomerSurveyType cst = (CustomerSurveyType) o;
					cst.setCustomer(customer);
					pdCustomerSurveyType.create(trans, cst);
				}
			}
			if (clientDelNoteRemarks != null)
			{
				for (Object o : clientDelNoteRemarks)
				{
					CustomerClientDelNoteRemark remark = (CustomerClientDelNoteRemark) o;
					remark.setCustomerID(id);
					pdCustomerClientDelNoteRemark.create(trans, remark);
				}
			}
			// A serviceStartDate of 0 or below skips the route step; the raw callback, not
			// proxyPL, goes to createStopForCustomer and may be null there.
			if (serviceStartDate > 0)
			{
				pdStop.createStopForCustomer(callback, trans, id, ABSUtil.fromLongToDate(serviceStartDate), customer.getNumber());
			}
			// The commit is the last step before the key is returned, so an exception from any
			// create above returns nothing and commits nothing through this call.
			trans.commit();
			return id;
		}
		catch (ServerArchipelException e)
		{
			// Only ServerArchipelException is caught, to report its message to the progress
			// listener, and it is rethrown unchanged; runtime exceptions skip the message but
			// still pass through the finally.
			if (proxyPL != null)
			{
				proxyPL.setErrorMessage(e.getMessage());
			}
			throw e;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null)
			{
				proxyPL.endProcess(getSession());
			}
		}
	}

	public long addDeliveryPoint(DeliveryPoint deliveryPoint) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The delivery point is created as given; unlike addCustomer, this method sets no
			// customer on it before create.
			long id = pdDeliveryPoint.create(trans, deliveryPoint);
			trans.commit();
			return id;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getMinCustomer(boolean processedBusinessUnit, boolean invoicedBusinessUnit, long businessUnitID, boolean defaultBU,
			SelectionCriteria sc) throws ServerArchipelException
	{
		// Calls the delegate without taking a transaction, unlike the methods around it; the four
		// min/max overloads and getNoCustomersUsingGarmentDispenser all work this way.
		return pdCustomer.getMinCustomer(processedBusinessUnit, invoicedBusinessUnit, businessUnitID, defaultBU, sc);
	}

	public PersistentObject getMaxCustomer(boolean processedBusinessUnit, boolean invoicedBusinessUnit, long businessUnitID, boolean defaultBU,
			SelectionCriteria sc) throws ServerArchipelException
	{
		return pdCustomer.getMaxCustomer(processedBusinessUnit, invoicedBusinessUnit, businessUnitID, defaultBU, sc);
	}

	public PersistentObject getMinCustomer(boolean processedBusinessUnit, boolean invoicedBusinessUnit, long businessUnitID, boolean defaultBU,
			boolean onlyActive) throws ServerArchipelException
	{
		// This pair takes onlyActive instead of SelectionCriteria, and the type of the last
		// argument picks the delegate overload.
		return pdCustomer.getMinCustomer(processedBusinessUnit, invoicedBusinessUnit, businessUnitID, defaultBU, onlyActive);
	}

	public PersistentObject getMaxCustomer(boolean processedBusinessUnit, boolean invoicedBusinessUnit, long businessUnitID, boolean defaultBU,
			boolean onlyActive) throws ServerArchipelException
	{
		return pdCustomer.getMaxCustomer(processedBusinessUnit, invoicedBusinessUnit, businessUnitID, defaultBU, onlyActive);
	}

	public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException
	{
		return pdCustomer.getNoCustomersUsingGarmentDispenser();
	}

	public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// null is passed as the date, where the overload below passes the converted
			// dateInactive.
			return pdCustomer.existsCustomersForDebtor(trans, debtorID, onlyActiveDeliveryCust, null);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The date (as long) after which the debtor's customers count: customers inactive before it
	 * are left out.
	 */
	public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust, long dateInactive) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomer.existsCustomersForDebtor(trans, debtorID, onlyActiveDeliveryCust, ABSUtil.fromLongToDate(dateInactive));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The delivery days of the customer for one type of merchandise.
	 */
	public ArrayList getDeliveryDaysPerCustomer(long customerID, int typeOfMerchandise) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Delegated to pdCustomer.getAllDeliveryDays under a different name, with
			// typeOfMerchandise forwarded unchanged.
			return pdCustomer.getAllDeliveryDays(trans, customerID, typeOfMerchandise);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The active invoice activities of the customer invoiced by the business unit.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invBusinessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Beside the two keys the delegate receives fixed arguments (null, -1, -1, false) that
			// this method never varies.
			return pdCustomerActivities.getAllActivitiesInvoicedByBU(trans, customerID, invBusinessUnitID, null, -1L, -1L, false);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isCustomerDeliveredOnDate(long customerID, long date) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This long-date overload goes through customerService, not pdCustomer, and leaves the
			// date as a long instead of converting it here.
			return customerService.isCustomerDeliveredOnDate(trans, customerID, date);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The customers that the search field's criteria select (short info), optionally only
	 * debtors, optionally also customers that do not exist yet.
	 */
	public ArrayList getAllCustomersForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting)
			throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The last argument is a fixed string; getCustomerSRCData below calls the same
			// delegate method with the same arguments.
			return pdCustomer.getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, "");
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The contact persons of the customer, all or only the active ones.
	 */
	public ArrayList getAllContactPersonsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList<ContactPerson> result = new ArrayList<ContactPerson>();
			// The filter runs here rather than in the delegate: with onlyActive false every
			// contact person is kept, with true only those whose isActive is true. Example: three
			// persons, one of them inactive, give three or two.
			for (ContactPerson cp : pdContactPerson.getContactPersons(trans, customerID))
			{
				if (!onlyActive || cp.isActive())
					result.add(cp);
			}
			return result;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The customer's own data (without the lists that hang on it).
	 */
	public Customer getCustomerInfoWithRestrict(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Customer customer = new Customer(customerID);
			// Uses loadInfo without the boolean that getCustomerInfo passes and does not catch
			// NoDataFoundException, so a missing customer reaches the caller as that exception
			// instead of null.
			pdCustomer.loadInfo(trans, customer);
			return customer;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The active distribution points of the active departments of the customer, each with its
	 * department.
	 */
	public ArrayList getAllDistributionPointsPerCustomer(long customerID) throws ServerArchipelException
	{
		// Defaults onlyActive to true.
		return getAllDistributionPointsPerCustomer(customerID, true);
	}

	/**
	 * The distribution points of the departments of the customer, each with its department; the
	 * inactive ones too unless onlyActive.
	 */
	public ArrayList getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The last argument, 0, is a constant forwarded unchanged to customerService.
			return customerService.getAllDistributionPointsPerCustomer(trans, customerID, onlyActive, 0);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The lists the combo boxes of the customer screen show, by position: 0 business units of the
	 * user, 1 countries, 2 languages, 3 market segments, 4 sales areas, 5 chains, 6 communication
	 * methods, 7 payment terms, 8 form layouts by kind ("DN" delivery notes, "CN" consignment
	 * notes), 9 currencies, 10 bank institutions, 11 label layouts by label type, 12 MIS turnover
	 * segments, 13 states, 14 quality grades, 15 acquisition codes, 16 national accounts, 17 waste
	 * sites, 18 municipalities, 19 customer rankings.
	 */
	public ArrayList getFixedInfoForCombosInCustomerScreen() throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The position of each entry is what the client reads by, so a list added, removed or
			// reordered here shifts every later index the screen uses.
			ArrayList result = new ArrayList();
			// Business units come filtered by the current system user, unlike the other lists,
			// which are read with a newly created SelectionCriteria.
			result.add(pdBusinessUnit.getCollectionPerSystemUser(trans));
			result.add(pdCountry.getCollection(trans, new SelectionCriteria()));
			result.add(pdLanguage.getCollection(trans, new SelectionCriteria()));
			result.add(pdMarketSegment.getCollection(trans, new SelectionCriteria()));
			result.add(pdSalesArea.getCollection(trans, new SelectionCriteria()));
			result.add(pdChain.getCollection(trans, new SelectionCriteria()));
			result.add(pdCommunicationMethod.getCollection(trans, new SelectionCriteria()));
			result.add(pdPaymentTerms.getCollection(trans, new SelectionCriteria()));
			// the form layouts per type (FORMLAYOUT.TYPE): delivery and consignment notes, invoices,
			// statements and consolidated invoices
			HashMap<String, ArrayList> formLayoutMap = new HashMap<String, ArrayList>();
			String[] layoutTypes = { "DN", "CN", "IN", "ST", "CI" };
			// One query per type, each with an equality condition on TYPE; every key is put into
			// the map whatever the delegate returns for it.
			for (int i = 0; i < layoutTypes.length; i++)
			{
				SelectionCriteria layoutSC = new SelectionCriteria();
				layoutSC.addEqualCondition("TYPE", layoutTypes[i]);
				formLayoutMap.put(layoutTypes[i], pdFormLayout.getCollection(trans, layoutSC));
			}
			result.add(formLayoutMap);
			result.add(pdCurrency.getCollection(trans, new SelectionCriteria()));
			result.add(pdBankInstitution.getCollection(trans, new SelectionCriteria()));
			HashMap<Integer, ArrayList> labelLayoutMap = new HashMap<Integer, ArrayList>();
			// Label layouts are grouped by getLabelType in one pass, and a list is created the
			// first time a type appears. Example: layouts a and b of type 1 and c of type 2 give
			// {1=[a, b], 2=[c]}, each list in read order.
			for (Object o : pdLabelLayout.getCollection(trans, new SelectionCriteria()))
			{
				LabelLayout ll = (LabelLayout) o;
				ArrayList list = labelLayoutMap.get(Integer.valueOf(ll.getLabelType()));
				if (list == null)
				{
					list = new ArrayList();
					labelLayoutMap.put(Integer.valueOf(ll.getLabelType()), list);
				}
				list.add(ll);
			}
			result.add(labelLayoutMap);
			// MIS turnover segments, kept by the product part, have no delegate yet
			result.add(new ArrayList());
			result.add(pdStates.getCollection(trans, new SelectionCriteria()));
			result.add(pdQualityGrade.getCollection(trans, new SelectionCriteria()));
			result.add(pdAcquisitionCode.getCollection(trans, new SelectionCriteria()));
			result.add(pdNationalAccount.getCollection(trans, new SelectionCriteria()));
			// waste sites and municipalities have no delegate yet
			result.add(new ArrayList());
			result.add(new ArrayList());
			// Customer rankings close the list at the last position.
			result.add(pdCustomerRanking.getCollection(trans, new SelectionCriteria()));
			return result;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The delivery schemes of the customer, once each, with the days each delivers on.
	 */
	public ArrayList getAllCustomerDeliverySchemes(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerDeliveryScheme.loadAllInfo(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The scheme rows (scheme and day) of the customer, as the customer holds them.
	 */
	public ArrayList getCustomerDeliverySchemes(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerDeliveryScheme.loadAll(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The billing or all-inclusive contract of the customer active today; null when it has none.
	 */
	public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Today is taken from the server clock as a java.sql.Date, so the answer depends on
			// when the call runs.
			long contractID = pdContractComponentBilling.getActiveBillingOrAllInclusiveContractID(trans, customerID,
					new Date(System.currentTimeMillis()));
			// A contract key of 0 or below means none and returns null without a second read;
			// otherwise the contract is loaded in the same transaction.
			if (contractID <= 0)
				return null;
			Contract contract = new Contract(contractID);
			pdContract.loadInfo(trans, contract);
			return contract;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The compliance rules of the contract by the name of the screen component they govern.
	 */
	public HashMap<String, Integer> getComplianceRulesForContractAttribute(long contractID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContractCompliancy.getComplianceRulesForContractAttribute(trans, contractID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether another product of the customer is kept at the location (product list lines and
	 * their standard delivery lines); with checkUnique only those valid between the dates
	 * (yyyymmdd numbers).
	 */
	public boolean existsPlpcOrCplLocation(long plpcID, long customerID, long productID, String location, boolean checkUnique, long fromDate, long toDate) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Both dates are converted from longs before the delegate sees them; plpcID goes along
			// with the customer, product and location.
			return pdStandardDeliveryLine.existsPlpcOrCplLocation(trans, plpcID, customerID, productID, location, checkUnique,
					ABSUtil.fromLongToDate(fromDate), ABSUtil.fromLongToDate(toDate));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The delivery efficiency check of the customer; null when it has none.
	 */
	public CustomerEfficiencyCheck getCustomerEfficiencyCheck(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The existence check comes before loadInfo, so a missing row returns null before any
			// load is tried; both reads share the transaction.
			if (!pdCustomerEfficiencyCheck.existsEfficiencyCheckForCustomer(trans, customerID))
				return null;
			CustomerEfficiencyCheck cec = new CustomerEfficiencyCheck(customerID);
			pdCustomerEfficiencyCheck.loadInfo(trans, cec);
			return cec;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The internet options of the customer; null when it has none.
	 */
	public CustomerInternetOptions getCustomerInternetOptionsForCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Same pattern as the efficiency check: existence first, then a load into an object
			// keyed by the customer.
			if (!pdCustomerInternetOptions.existsInternetOptionsForCustomer(trans, customerID))
				return null;
			CustomerInternetOptions cio = new CustomerInternetOptions(customerID);
			pdCustomerInternetOptions.loadInfo(trans, cio);
			return cio;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The rows of the customer grid that the criteria select, with the columns the plant's
	 * modules and settings show.
	 */
	public ArrayList getCustomerDetailsDataContainer(SelectionCriteria sc) throws ServerArchipelException
	{
		// No transaction is opened here; the settings are read from AppServer and the delegate is
		// called directly.
		AppServer appServer = AppServer.getInstance();
		// The module and setting checks use the plant of the session's current business unit, so
		// sessions on different plants can get different columns for the same criteria.
		String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
		boolean hasInvoicePerActivity = appServer.hasModule(plantCode, "INVOICEPERACTIVITY");
		// isMAL compares the database code and isAMM the company short name against CustomerCode
		// constants, both ignoring case.
		boolean isMAL = CustomerCode.MAL.getCode().equalsIgnoreCase(appServer.getDatabaseCode());
		boolean hasMinInvoiceAmntToBeReached = appServer.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "MININVOICEAMNTTOBEREACHED");
		boolean hasZipSalesEmpl = appServer.hasModule(plantCode, "ZIPSALESEMPLOYEE");
		boolean hasExportDelNoteInfo = appServer.hasModule(plantCode, "EXPORTDELNOTEINFO");
		boolean hasPrintTransportLabelsInAdv = appServer.hasModule(plantCode, "PRINTTRANSPORTLABELSINADV");
		boolean hasInternalCalc = appServer.hasModule(plantCode, "INTERNALCALC");
		boolean hasTRADE = appServer.hasModule(plantCode, "TRADE");
		boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(appServer.getCompanyShortName());
		boolean hasEDIFaktUS = appServer.hasModule(plantCode, "EDIFAKTUS");
		boolean hasContractPO = appServer.hasModule(plantCode, "CONTRACTPO");
		// the dashboard asks for its rows by a flag of the criteria, which is no column
		SelectionCriteria.ConditionObject dashboard = sc.getConditionForField("RowHelperForDashBoard");
		// The dashboard condition is removed from the caller's SelectionCriteria object itself, so
		// the caller finds it gone after the call.
		if (dashboard != null)
			sc.removeCondition(dashboard);
		// Only a Boolean TRUE value turns the dashboard mode on; a missing condition, FALSE or a
		// value of another type leaves it off.
		boolean forDashboard = dashboard != null && Boolean.TRUE.equals(dashboard.value);
		return pdCustomer.getDetailsCollectionForTable(new CustomerDetailsTableRowHelper(forDashboard), sc, hasInvoicePerActivity, isMAL,
				hasMinInvoiceAmntToBeReached, hasZipSalesEmpl, hasExportDelNoteInfo, hasPrintTransportLabelsInAdv, hasInternalCalc, hasTRADE, isAMM,
				hasEDIFaktUS, hasContractPO);
	}

	/**
	 * The rent prices of the customer's product list take the new contract coefficient.
	 */
	public void updateCustomerRentPriceCoefficient(long customerID, double coefficient) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// One delegate call updates all of the customer's rent prices, and one commit makes
			// them permanent together.
			pdCustomerRentPrice.updateContractCoefficientForCustomer(trans, customerID, coefficient);
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The customers the account receivable search field offers (debtors when onlyDebtors);
	 * the customer being entered (not stored yet, or not a debtor yet) comes first, so it can be
	 * its own account receivable.
	 */
	public ArrayList getCustomerSRCData(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, Customer customer)
			throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList result = pdCustomer.getCollectionForSearchField(pl, trans, sc, onlyDebtors, alsoNotExisting, "");
			// contains relies on Customer's equals; when the customer is not found it is put at
			// index 0, shifting the delegate's rows down by one, and a null customer adds nothing.
			if (customer != null && !result.contains(customer))
				result.add(0, customer);
			return result;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The invoice frequency number that applies to the customer's product.
	 */
	public int getInvoiceFrequencyForPLPC(long customerID, long productID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The only use of pdInvoiceFrequency in this class; the int frequency number is
			// returned as the delegate gives it.
			return pdInvoiceFrequency.getInvoiceFrequencyForPLPC(trans, customerID, productID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The customer with its delivery schemes, for a date field that shows its delivery days.
	 */
	public Customer getCustomerAndDeliverySchemesForDateField(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// When the minimal read returns null, no scheme read is made and null is returned.
			Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
			if (customer != null)
				customer.setAllDeliverySchemes(pdCustomerDeliveryScheme.loadAll(trans, customerID));
			return customer;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The activities of the customer with their business units (code and description).
	 */
	public ArrayList getAllCustomerActivitiesExtraInfo(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The single-argument form passes activityID -1 and loadBusinessUnits true, the same
			// call the overload below makes with those values.
			return pdCustomerActivities.getAllCustomerActivities(trans, customerID, -1L, true);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The activities of the customer (of the activity, when given, > 0), with their business units when asked.
	 */
	public ArrayList getAllCustomerActivitiesExtraInfo(long customerID, long activityID, boolean loadBusinessUnits) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.getAllCustomerActivities(trans, customerID, activityID, loadBusinessUnits);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The business unit that invoices the weighing category of the customer; -1 when there is none.
	 */
	public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.getInvoiceBUForWeighingCategory(trans, customerID, weighingCategoryID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The business unit that invoices the weighing categories of the customer; null when there is none.
	 */
	public BusinessUnit getInvoiceBusinessUnitForWeighingCategory(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.getInvoiceBusinessUnitForWeighingCategory(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the customer has a weighing category processed by the business units.
	 */
	public boolean isAnyWeighingCategoryDefinedForCustomer(long customerID, long processBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This and the next check forward both business unit keys unchanged to
			// pdCustomerActivities and only read.
			return pdCustomerActivities.isAnyWeighingCategoryDefinedForCustomer(trans, customerID, processBusinessUnitID, internalBusinessUnitID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the customer has an activity processed by the one business unit and internally by the other.
	 */
	public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.hasCustomerActivitiesProcessedAndInternal(trans, customerID, processBusinessUnitID, internalBusinessUnitID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the customer has billing information (is a debtor).
	 */
	public boolean existsCBIForCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try
			{
				// Only the row's presence matters: the loaded object is discarded,
				// NoDataFoundException becomes false, and other exceptions pass to the caller.
				pdCustomerBillingInfo.loadMinimalInfo(trans, new CustomerBillingInfo(customerID));
				return true;
			}
			catch (NoDataFoundException e)
			{
				return false;
			}
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * How the invoices of the customer are sent (its billing information); -1 when it has none.
	 */
	public int getSendInvoiceByFromCustomerID(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CustomerBillingInfo cbi = new CustomerBillingInfo(customerID);
			try
			{
				pdCustomerBillingInfo.loadMinimalInfo(trans, cbi);
				// The value is read from the minimally loaded billing info; -1 is returned only
				// for NoDataFoundException.
				return cbi.getSendInvoiceBy();
			}
			catch (NoDataFoundException e)
			{
				return -1;
			}
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether an activity of the customer is invoiced by another business unit than the given one.
	 */
	public boolean isInvoicedByDifferentBU(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.isInvoicedByDifferentBU(trans, customerID, invoiceBusinessUnitID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the wearer inventories of the product conversion have changes for its phase in products.
	 */
	public boolean existsWearerInventoryChanesForPhaseInProductsForProductConversion(long productConversionID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductConvWrInventory.existsWearerInventoryChanesForPhaseInProducts(trans, productConversionID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The transport articles the customer uses (ordered by code).
	 */
	public ArrayList getTransportArticlesForCustomer(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerTransportArticle.loadAll(trans, customerID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The purchase orders of the contract of the contract customer (by start date).
	 */
	public ArrayList getContractPurchaseOrdersForContractCustomerID(long contractCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The contract customer is loaded first only to learn its contract key, which then
			// selects the purchase orders.
			ContractCustomer cc = new ContractCustomer(contractCustomerID);
			pdContractCustomer.load(trans, cc);
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("contract", 1, Long.valueOf(cc.getContractID()), 9);
			// The false flag goes to getCollection the same way as in the period helper below.
			return pdContractPurchaseOrder.getCollection(trans, sc, false);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The purchase orders of the contracts the customer takes part in that are valid in the period
	 * (0 for a date: open). The lines of a purchase order hold no product, so the product, size,
	 * finishing method and consumption point do not narrow the choice.
	 */
	public ArrayList getContractPurchaseOrdersForCustomer(long customerID, long productID, long startDate, long endDate, long distributionPointID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		return getContractPurchaseOrdersInPeriod(customerID, ABSUtil.fromLongToDate(startDate), ABSUtil.fromLongToDate(endDate));
	}

	/**
	 * The purchase orders of the contracts the customer takes part in that are valid on the invoice
	 * date.
	 */
	public ArrayList getContractPurchaseOrdersForInvoice(long customerID, long productID, long invoiceDate, int invoiceLineType) throws ServerArchipelException
	{
		// The invoice date is used as both ends of the period, so a purchase order qualifies when
		// its start is not after that date and its expiration is not before it.
		Date date = ABSUtil.fromLongToDate(invoiceDate);
		return getContractPurchaseOrdersInPeriod(customerID, date, date);
	}

	// the purchase orders of the customer's contracts valid in the period, read in a transaction of the session
	private ArrayList getContractPurchaseOrdersInPeriod(long customerID, Date startDate, Date endDate) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Orders from all of the customer's contracts are gathered into one list, in the order
			// the contract customers and their orders are read.
			ArrayList result = new ArrayList();
			// contracts records each contract key already handled, so a contract the customer
			// joins through several contract customer rows is searched once and its orders are not
			// listed twice.
			ArrayList<Long> contracts = new ArrayList<Long>();
			for (Object o : pdContractCustomer.loadAll(trans, customerID, false))
			{
				ContractCustomer cc = (ContractCustomer) o;
				if (contracts.contains(Long.valueOf(cc.getContractID())))
					continue;
				contracts.add(Long.valueOf(cc.getContractID()));
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("contract", 1, Long.valueOf(cc.getContractID()), 9);
				for (Object p : pdContractPurchaseOrder.getCollection(trans, sc, false))
				{
					ContractPurchaseOrder cpo = (ContractPurchaseOrder) p;
					// A purchase order is taken when it starts no later than the period's end and
					// expires no earlier than its start, with a null on either side counting as
					// open. Example: for a period from day 10 to day 20, an order from day 15 to
					// day 30 passes, one starting on day 21 fails started, and one ending on day 9
					// fails notExpired.
					boolean started = endDate == null || cpo.getStartDate() == null || !cpo.getStartDate().after(endDate);
					boolean notExpired = startDate == null || cpo.getExpirationDate() == null || !cpo.getExpirationDate().before(startDate);
					if (started && notExpired)
						result.add(cpo);
				}
			}
			return result;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The purchase order as the purchase order of the contract customer: its number, dates and
	 * invoiced amount, with the dates the contract customer uses it.
	 */
	public PersistentObject loadContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The purchase order and the contract customer are loaded in one transaction and
			// combined into a new ContractPOCustomer keyed by the purchase order's key; nothing is
			// stored, so there is no commit.
			ContractPurchaseOrder cpo = new ContractPurchaseOrder(contractPurchaseOrderID);
			pdContractPurchaseOrder.load(trans, cpo);
			ContractCustomer cc = new ContractCustomer(contractCustomerID);
			pdContractCustomer.load(trans, cc);
			ContractPOCustomer cpoc = new ContractPOCustomer(cpo.getID());
			cpoc.setContractCustomer(cc);
			cpoc.setStartDate(cpo.getStartDate());
			cpoc.setPurchaseOrderNumber(cpo.getPurchaseOrderNumber());
			cpoc.setExpirationDate(cpo.getExpirationDate());
			cpoc.setInvoicedAmount(cpo.getInvoicedAmount());
			// The dates of use come from the contract customer, not from the purchase order.
			cpoc.setStartDateContractPOCustomer(cc.getPOStartDate());
			cpoc.setEndDateContractPOCustomer(cc.getEndDateCustomerContract());
			return cpoc;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Makes the purchase order the purchase order of the contract customer (its number, value and
	 * start date).
	 */
	public void updateContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ContractPurchaseOrder cpo = new ContractPurchaseOrder(contractPurchaseOrderID);
			pdContractPurchaseOrder.load(trans, cpo);
			ContractCustomer cc = new ContractCustomer(contractCustomerID);
			pdContractCustomer.load(trans, cc);
			// Three values are copied from the loaded order onto the contract customer and written
			// by updatePO; the order itself is not changed.
			cc.setPurchaseOrderNumber(cpo.getPurchaseOrderNumber());
			cc.setPOValue(cpo.getValue());
			cc.setPOStartDate(cpo.getStartDate());
			pdContractCustomer.updatePO(trans, cc);
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The purchase order is no longer the purchase order of the contract customer.
	 */
	public void deleteContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ContractPurchaseOrder cpo = new ContractPurchaseOrder(contractPurchaseOrderID);
			pdContractPurchaseOrder.load(trans, cpo);
			ContractCustomer cc = new ContractCustomer(contractCustomerID);
			pdContractCustomer.load(trans, cc);
			// The contract customer's purchase order fields are cleared only when its number
			// equals the order's; an order without a number, or one the contract customer does not
			// hold, leaves it unchanged, and the commit runs either way.
			if (cpo.getPurchaseOrderNumber() != null && cpo.getPurchaseOrderNumber().equals(cc.getPurchaseOrderNumber()))
			{
				cc.setPurchaseOrderNumber(null);
				cc.setPOValue(0);
				cc.setPOStartDate(null);
				pdContractCustomer.updatePO(trans, cc);
			}
			trans.commit();
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The residual value schemes of the product list line per reason code.
	 */
	public ArrayList getAllResValSchemesPerPLPCReasonCode(long plpcID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdResValSchemePerPLPCReasonCode.loadAll(trans, plpcID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
