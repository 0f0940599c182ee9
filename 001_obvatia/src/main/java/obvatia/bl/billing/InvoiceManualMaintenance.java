/*
 * Builds and maintains manual invoices. It fills an invoice header from customer, debtor, contract
 * and client data, fills product, weight, miscellaneous, special-charge and minimum-amount lines,
 * and writes them through the persistence helpers held in its pd fields. Derived lines live in
 * reserved line-number windows set by refreshDBInfoForManualIH, so that method should run before
 * getNextLineNumber numbers special-charge, minimum or tax lines. The update methods recompute
 * special-charge, minimum and tax lines in the database, while getVirtualInvoiceHeader recomputes
 * the same lines in memory and marks them with db flags instead of writing them. Plant settings,
 * the tax-definition flag, the three derived line types and their plant sequences are each read
 * once and cached in fields.
 */
package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCostCenterSpecialCharge;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.Calendar;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.TransactionManager;
import java.util.Hashtable;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericSpecialChargePrice;
import java.util.Collections;
import obvatia.bl.garment.ReasonCode;
import obvatia.util.SelectionCriteria;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerCode;

/**
 * Instances keep state across calls: the settings read in the constructor, the cached line types
 * and sequences, the taxable country, the chosen applied charge and the line-number windows. Each
 * cache is filled at most once per instance, so a value read for one plant stays for the life of
 * the object.
 */
public class InvoiceManualMaintenance extends MethodObject
{
  /**
   * Only pdPrices gets a value in this class's constructor; every method that calls one of the
   * other helpers relies on it having been set on the instance first.
   */
  private IPDCustomer pdCustomer;
  private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
  private IPDCustomerBillingInfo pdCustomerBillingInfo;
  private IPDTaxGroup pdTaxGroup;
  private IPDInvoiceLine pdInvoiceLine;
  private IPDInvoiceLineType pdInvoiceLineType;
  private IPDSpecialCharge pdSpecialCharge;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  private IPDProductFinishingMethod pdProductFinishingMethod;
  private IPDWeighingCategory pdWeighingCategory;
  private IPDContactPerson pdContactPerson;
  private IPDPlantInvoiceLineType pdPlantInvoiceLineType;
  private IPDContractsPerCustomer pdContractsPerCustomer;
  private IPDCountry pdCountry;
  private IPDPlant pdPlant;
  private IPricesPDHelper pdPrices;
  private IPDStates pdStates;
  protected IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
  protected IPDClientContactPerson pdClientContactPerson;
  protected IPDClient pdClient;
  protected IPDClientBillingInfo pdClientBillingInfo;
  protected IPDClientInvoiceCategory pdClientInvoiceCategory;
  protected IPDDeliveryPoint pdDeliveryPoint;
  private IPDAddress pdAddress;
  private IPDCustomerActivities pdCustomerActivities;

  protected IPDTaxDefinition pdTaxDefinition;
  protected IPDPaymentTerms pdPaymentTerms;
  protected IPDBusinessUnit pdBusinessUnit;
  protected IPDInvoiceHeader pdInvoiceHeader;
  protected IPDCityCounty pdCityCounty;
  protected IPDContractCustomer pdContractCustomer;
  protected IPDPurchaseOrderHeader pdPurchaseOrderHeader;
  protected IPDCostCenterSpecialCharge pdCostCenterSpecialCharge;
  private Session session;

  /**
   * Line-number windows for derived lines, written by refreshDBInfoForManualIH and read by
   * getNextLineNumber; each pair stays 0..0 until a refresh finds the matching plant sequences.
   */
  private int minRange_SC = 0;
  private int maxRange_SC = 0;
  private int minRange_MA = 0;
  private int maxRange_MA = 0;
  private int minRange_TA = 0;
  private int maxRange_TA = 0;
  /**
   * Country whose tax groups fillRelatedTaxGroup and updateTaxGroupLines look up; while it is null
   * both of them skip tax handling entirely.
   */
  private Country taxableCountry;
  /**
   * Plant setting read in the constructor; when true, fillManualInvoiceHeaderInfo copies the
   * debtor's legal name into the debtor's legal-name field, otherwise the debtor's ordinary name.
   */
  protected boolean useLegalNameBillTo = true; 
  /**
   * True only when the plant has the CONTRACTPO module; the special-charge, minimum-amount and
   * product line creations then call getPurchaseOrder on the line before storing it.
   */
  protected boolean hasContractPO;
  protected boolean useLegalNameDelTo = true;
  /**
   * Line types for types 16, 17 and 18, loaded on first use by getInvoiceLineTypeSC,
   * getInvoiceLineTypeMIN and getInvoiceLineTypeTAX and reused afterwards.
   */
  private InvoiceLineType invoiceLineTypeSC = null;
  private InvoiceLineType invoiceLineTypeTAX = null;
  private InvoiceLineType invoiceLineTypeMIN = null;
  /**
   * Plant sequences of the three derived line types, each with a read flag, so a null answer is
   * cached too and the lookup runs once; the is...DefinedForPlant methods read null as the line
   * type not being defined for the plant.
   */
  private Integer seqSpecialCharges = null;
  private boolean seqSpecialChargesRead = false;
  private Integer seqMinimumAmount = null;
  private boolean seqMinimumAmountRead = false;
  private Integer seqTaxes = null;
  private boolean seqTaxesRead = false; 
  /**
   * Cached non-US tax country with its own read flag, filled by getTaxCountry.
   */
  private Country taxCountry = null;
  private boolean taxCountryRead = false;
  
  /**
   * Non-fixed special charge linked to line type 16, chosen by refreshDBInfoForManualIH. The
   * update methods skip it when creating ordinary percentage or fixed-amount lines and maintain
   * its line separately in updateSpChargeAppliedToSpecialChargeInvLine.
   */
  protected SpecialCharge spChargeAppliedToSpChargeInvLine = null;
  /**
   * Tax groups whose state tax is suppressed, filled by loadStatesTaxGroup; while null or empty
   * nothing is suppressed.
   */
  private ArrayList suppressPerTaxGroup;
  /**
   * Cached answer of isTaxDefinitionUS; null means the setting has not been asked yet.
   */
  private Boolean isTaxDefUS = null;
  
  /**
   * True unless the ZEROAMOUNTINVOICELINES setting is 3; only the US state tax line creation reads
   * it, where it allows a state line whose taxable base is zero.
   */
  protected boolean zeroLines;

  /**
   * ROUNDTOTALINVOICEAMNT setting; the value 3 switches special-charge and tax amounts to
   * whole-unit rounding, any other value rounds to the currency's invoice decimals. It is also
   * passed on to the pdInvoiceLine update methods.
   */
  private int roundTotalAmntInvoice;

  public static final String EMPTY_STRING = "";

  /**
   * Reads the plant settings once per instance. Any exception while reading them goes to
   * ExceptionHandlerServer.handle, and fields not reached keep their defaults; a failing module
   * lookup alone is only logged and leaves hasContractPO false.
   */
  public InvoiceManualMaintenance(Session session) throws ServerArchipelException {
	  
  	super();
  	this.session = session;
  	pdPrices = new PricesPDHelper();
  	
  	try {
  		// Reset before the lookup so that without a current business unit both flags are false and
  		// plain names are used.
  		useLegalNameBillTo = false;
  		useLegalNameDelTo = false;
  		if (session.getCurrentBusinessUnit() != null) {
  			useLegalNameBillTo = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEBILLTO");
  			useLegalNameDelTo = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEDELTO");
  		}

		// Any value other than 3 allows zero-amount lines; for example a setting of 0 or 1 gives
		// true.
		zeroLines = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ZEROAMOUNTINVOICELINES") != 3;
		roundTotalAmntInvoice = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUNDTOTALINVOICEAMNT");

		hasContractPO = false;
  		// Kept in its own try so a failing module lookup doesn't discard the settings already read
  		// above.
  		try { 
  			hasContractPO = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
  		} 
  		catch (Exception e) {
  			hasContractPO = false; 
  			ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
  		}
  	}
  	catch (Exception ex) {
  		ExceptionHandlerServer.handle(ex);
  	}
  }

  /**
   * Overload without a customer: -1 makes the lookup fall back to the plant-wide taxable country.
   */
  public void refreshTaxableCountry(Transaction trans) throws ServerArchipelException {
	  refreshTaxableCountry(trans, -1);
  }

  /**
   * Only acts under the US tax definition; otherwise taxableCountry keeps its value. A customer id
   * above -1 loads that customer's taxable country, anything else the general one; exceptions go
   * to ExceptionHandlerServer.handle.
   */
  public void refreshTaxableCountry(Transaction trans, long cust_id) throws ServerArchipelException {
	  try {
		  if (isTaxDefinitionUS()) {
			  if(cust_id > -1)
				  taxableCountry = pdCountry.getTaxableCountryOfCustomer(trans, cust_id);
			  else
				  taxableCountry = pdCountry.getTaxableCountry(trans);
		  }
	  }
	  catch (Exception ex) {
		  ExceptionHandlerServer.handle(ex);
	  }
  }
  
  /**
   * Not cached, so every call asks AppServer again. Conversion sessions always get false, and a
   * failing lookup is logged and also yields false.
   */
  public boolean isSettlementActive() {
  	if (!session.isConversion()) {
  		try {
  			return AppServer.getInstance().isSettlementActive(session);
  		}
  		catch (Exception e) {
  			ExceptionHandlerServer.handleWithLogOnly(e, "System Setting SETTLEMENTACTIVE not found!");
  			return false;
  		}
  	}
  	else
  		return false;
  }

  /**
   * Asked once and cached in isTaxDefUS; conversion sessions and a failing lookup both cache
   * FALSE, so later calls never retry.
   */
  public boolean isTaxDefinitionUS() {
	  if (isTaxDefUS == null) {
		  if (!session.isConversion()) {
  			try {
				  isTaxDefUS = AppServer.getInstance().isTaxDefinitionUS(session);
  			}
  			catch (Exception e) {
  				ExceptionHandlerServer.handleWithLogOnly(e, "System Setting TAXDEFINITION not found!");
				  isTaxDefUS = Boolean.FALSE;
  			}
		  }
		  else
				isTaxDefUS = Boolean.FALSE;
	  }

	return isTaxDefUS;
} 

  /**
   * Overload without a customer; -1 leaves the US taxable country unchanged and picks the first
   * linked charge.
   */
  public void refreshDBInfoForManualIH(Transaction trans) throws ServerArchipelException {
	  refreshDBInfoForManualIH(trans, -1);
  }
  /**
   * Prepares per-invoice state before lines are numbered or charged: resets the six window bounds,
   * refreshes the taxable country, loads plant info, picks spChargeAppliedToSpChargeInvLine, then
   * derives windows from the plant sequences. An exception in the first part is handled and the
   * method returns with every window still 0..0.
   */
  public void refreshDBInfoForManualIH(Transaction trans, long customer_id) throws ServerArchipelException {
    ArrayList invoiceLineTypeSpecialCharges;
    SpecialCharge specialCharge;
    int iSeqSC = -1;
    int iSeqMA = -1;
    Integer spTaxes, spCharges, spMinAmnt;

    // Reset first so windows from an earlier invoice never survive when a sequence is now missing.
    minRange_SC = 0;
    maxRange_SC = 0;
    minRange_MA = 0;
    maxRange_MA = 0;
    minRange_TA = 0;
    maxRange_TA = 0;

    try {
    	// Under the US definition the country changes only when a customer id is given; otherwise
    	// the cached non-US country from getTaxCountry is used.
    	if (isTaxDefinitionUS()) {
    		if(customer_id > -1)
    		taxableCountry = pdCountry.getTaxableCountryOfCustomer(trans, customer_id);
    	}
    	else
    		taxableCountry = getTaxCountry(trans); 
    	  
    			
    	if ((session.getCurrentBusinessUnit() != null) && (session.getCurrentBusinessUnit().getPlant() != null)) {
    		pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
        }

      	// Loads the charges linked to line type 16 whose FIXEDAMOUNT flag is 'N'; the 16 bound to
      	// the placeholder is the same type number getInvoiceLineTypeSC loads.
      	invoiceLineTypeSpecialCharges = pdSpecialCharge.loadRelatedChildren(trans,
          "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP "
        + "from INVOICELINETYPECHARGE, SPECIALCHARGE "
        + "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
        + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
        + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' "
        	, 16L, "obvatia.bl.billing.SpecialCharge");

		// With an empty result, or when no linked charge applies to the customer,
		// spChargeAppliedToSpChargeInvLine keeps whatever value it had before.
		if ((invoiceLineTypeSpecialCharges != null) && (invoiceLineTypeSpecialCharges.size() > 0)) {
	  		if (customer_id > -1) {
	  			// first non-fixed special charge that applies to this customer
	  			Iterator it = invoiceLineTypeSpecialCharges.iterator();
	  			while (it.hasNext()) {
	  				specialCharge = (SpecialCharge) it.next();
	  				if (pdCustomerSpecialCharge.isCustomerSpecialCharge(trans, customer_id, specialCharge.getCode())) {
	  					spChargeAppliedToSpChargeInvLine = specialCharge;
	  					break;
	  				}
	  			}
	  		}
	  		else {
	  			// Without a customer the first linked charge is taken, in the order the query
	  			// returns them.
	  			spChargeAppliedToSpChargeInvLine = (SpecialCharge) invoiceLineTypeSpecialCharges.get(0);
	  		}
	  	}
    }
    catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
		return;
    }

    // line number ranges: taxes last, special charges and minimum amount ordered by their sequence
    spTaxes = getSeqTaxes(trans);
    if (spTaxes != null) {
      minRange_TA = 9500;
      maxRange_TA = 9999;
    }

    spCharges = getSeqSpecialCharges(trans);
    spMinAmnt = getSeqMinimumAmount(trans);
    // Special-charge and minimum windows are set only when both sequences exist; if either is
    // missing both stay 0..0 while the tax window may still be set.
    if ((spCharges != null) && (spMinAmnt != null)) {
      iSeqSC = spCharges.intValue();
      iSeqMA = spMinAmnt.intValue();

      // Math.min returns iSeqSC when it's smaller or equal, so equal sequences put special charges
      // first. Example: sequences 3 and 5 give special charges 8000..8999 and minimum 9000..9499;
      // sequences 7 and 5 swap the two windows.
      if (iSeqSC == Math.min(iSeqSC, iSeqMA)) {
        // special charges come before the minimum amount
        minRange_SC = 8000;
        maxRange_SC = 8999;
        minRange_MA = 9000;
        maxRange_MA = 9499;
      }
      else {
 	    // minimum amount comes before the special charges
        minRange_MA = 8000;
        maxRange_MA = 8999;
        minRange_SC = 9000;
        maxRange_SC = 9499;
      }
    }
  }


  /**
   * Picks the search window by line type: 16 the special-charge window, 17 the minimum window, 18
   * the tax window, any other type 0..8000, and returns what pdInvoiceLine.getMaxLineNumber
   * reports for that window on this invoice. Windows come from the last refreshDBInfoForManualIH
   * call.
   */
  public int getNextLineNumber(Transaction trans, long invoiceHeaderID, int type) throws ServerArchipelException{
    if (type == 16) {
      return pdInvoiceLine.getMaxLineNumber(trans, invoiceHeaderID, minRange_SC, maxRange_SC);
    }
    else
    if (type == 17) {
      return pdInvoiceLine.getMaxLineNumber(trans, invoiceHeaderID, minRange_MA, maxRange_MA);
    }
    else
    if (type == 18) {
      return pdInvoiceLine.getMaxLineNumber(trans, invoiceHeaderID, minRange_TA, maxRange_TA);
    }
    else
      return pdInvoiceLine.getMaxLineNumber(trans, invoiceHeaderID, 0, 8000);
  }

  /**
   * Overload without an invoice business unit, so the BU is looked up from the debtor's customer
   * activities.
   */
  public void fillManualInvoiceHeaderInfo(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	  fillManualInvoiceHeaderInfo(trans, invoiceHeader, null);
  }

    /**
     * Completes a header for a manual invoice from its customer: refreshes debtor data, copies
     * billing, address, contract, payment-term and tax-authority details, then, when the header
     * carries a client, overrides address, payment terms, credit limit, contact and e-mail from
     * the client's billing setup. The customer, its debtor and the debtor's billing info with
     * payment terms must already be loaded, as they're dereferenced without checks.
     */
    public void fillManualInvoiceHeaderInfo(Transaction trans, InvoiceHeader invoiceHeader, BusinessUnit invoiceBU) throws ServerArchipelException {
        Customer customer = invoiceHeader.getCustomer();
        // Fresh minimal data of the debtor overwrites e-mail, number, name and payment type on the
        // debtor object the customer already holds, so the header and later steps see current
        // values.
        Customer debtor = pdCustomer.getCustomerMinimalInfo(trans, customer.getDebtor().getID());  //debtor mail
        customer.getDebtor().setEMail(debtor.getEMail());
        customer.getDebtor().setNumber(debtor.getNumber());
        customer.getDebtor().setLegalName(useLegalNameBillTo ? debtor.getLegalName() : debtor.getName());
        customer.getDebtor().setPaymentType(debtor.getPaymentType());


        CustomerBillingInfo cbi = null;
        // When the customer is its own debtor the debtor's billing-info object is loaded in place;
        // otherwise a new object keyed by the debtor id is loaded, leaving the debtor's own
        // billing info untouched.
        if (customer.getID() == customer.getDebtor().getID())
            cbi = customer.getDebtor().getCustomerBillingInfo();
        else
            cbi = new CustomerBillingInfo(customer.getDebtor().getID());

        pdCustomerBillingInfo.load(trans, cbi);

        // Today as java.sql.Date, used only for the billing-comment window check below.
        Date sqlToday = new Date(Calendar.getInstance().getTime().getTime());

        invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
        invoiceHeader.setExported(false);
        invoiceHeader.setEmailStatus(0);
        // Type 2 is the value updateMinimumInvoiceAmountLines and getVirtualInvoiceHeader compare
        // with when they decide whether a minimum line may be removed or created.
        invoiceHeader.setInvoiceType(2);

        // Without an explicit BU the debtor's invoice BU from customer activities is used; -1
        // means none is set and the debtor's default BU is loaded instead.
        if (invoiceBU == null) {
            long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(trans, customer.getDebtor().getID());
            if (invoiceBUID != -1)
                invoiceHeader.setInvoiceBusinessUnit(pdBusinessUnit.loadMinimalInfo(trans, invoiceBUID));
            else
                invoiceHeader.setInvoiceBusinessUnit(pdBusinessUnit.loadMinimalInfo(trans, customer.getDebtor().getDefaultBU().getID()));
        } else {
            invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
        }

        invoiceHeader.setDebtor(customer.getDebtor());

        // The customer's own invoice address wins and the debtor's is the fallback; this choice is
        // also reused for clients that send invoices to the customer.
        Address invAddress = customer.getInvoiceAddress();
        if (invAddress == null) invAddress = customer.getDebtor().getInvoiceAddress();

        int useBillToAddress = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "USBILLTOADDRESS");

        // With settlement active the USBILLTOADDRESS setting decides instead: 1 takes the
        // customer's visit address, any other value the debtor's invoice address.
        if (isSettlementActive()) {
            invoiceHeader.setAddress(useBillToAddress == 1 ? customer.getVisitAddress() : customer.getDebtor().getInvoiceAddress());
        } else invoiceHeader.setAddress(invAddress);

        // Frequency 200 is the value fillManualPSFMInvoiceLineInfo checks before it assigns a
        // processing business unit.
        invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(200L));

        // A non-blank comment already on the header is kept. Otherwise the customer's billing
        // comment is copied only when both dates are set and today lies strictly between them, so
        // on the start or end day it is not copied.
        if (invoiceHeader.getInvoiceComments() == null || invoiceHeader.getInvoiceComments().trim().equals("")) {
            CustomerBillingComment customerBillingComment = customer.getInvoiceComment();
            if (customerBillingComment != null) {
                if (customerBillingComment.getStartDate() != null && customerBillingComment.getEndDate() != null
                        && customerBillingComment.getStartDate().before(sqlToday) && sqlToday.before(customerBillingComment.getEndDate())) {
                    invoiceHeader.setInvoiceComments(customerBillingComment.getDescription());
                }
            }
        }

        long statusID = AppServer.getInstance().getStatusID("IN", "1", this.session.getLocale());
        invoiceHeader.setStatus(new Status(statusID));
        invoiceHeader.setCurrency(customer.getCurrency());

        // A positive credit-squeeze percentage takes precedence; zero or negative falls back to
        // the payment discount of the billing info's payment terms, e.g. squeeze 0 and discount 2
        // give 2.
        if (cbi.getCreditSqueezePerc() > 0.0)
            invoiceHeader.setCreditLimitPerc(cbi.getCreditSqueezePerc());
        else invoiceHeader.setCreditLimitPerc(cbi.getPaymentTerms().getPaymentDiscount());

        invoiceHeader.setConvertedFromLegacy(false);
        // In settlement mode the cluster is left empty.
        invoiceHeader.setCluster(isSettlementActive() ? null : customer.getInvoiceCluster());

        // Both contracts are looked up at the invoice date. Usage 1 takes purchase order, code and
        // start from the master-account contract, and the end date is the earlier of that
        // contract's end and the per-customer contract's inactive date, equal dates keeping the
        // master end; with no master contract all four fields are cleared. Other usages take all
        // four from the per-customer contract or clear them.
        ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(trans, customer.getID(), invoiceHeader.getInvoiceDate());
        ContractCustomer custContractMasterAcc = pdContractCustomer.getActiveContractCustomer(trans, customer.getID(), invoiceHeader.getInvoiceDate());
        if (customer.getContractUsage() == 1) {
            if (custContractMasterAcc != null) {
                invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
                invoiceHeader.setContractCode(custContractMasterAcc.getCode());
                invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
                if (custContract != null) {
                    invoiceHeader.setContractEndDate(ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(), custContract.getDateInactive()) <= 0 ? custContractMasterAcc.getEndDate() : custContract.getDateInactive());
                } else invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());
            } else {
                invoiceHeader.setPurchaseOrder(null);
                invoiceHeader.setContractCode(null);
                invoiceHeader.setContractStartDate(null);
                invoiceHeader.setContractEndDate(null);
            }
        } else //CONTRACT
        if (custContract != null) {
            invoiceHeader.setContractCode(custContract.getCode());
            invoiceHeader.setContractStartDate(custContract.getDateActive());
            invoiceHeader.setContractEndDate(custContract.getDateInactive());
            invoiceHeader.setPurchaseOrder(custContract.getPurchaseOrder());  //po nomer na dogovor
        } else {
            invoiceHeader.setPurchaseOrder(null);
            invoiceHeader.setContractCode(null);
            invoiceHeader.setContractStartDate(null);
            invoiceHeader.setContractEndDate(null);
        }

        // Extra names follow the address choice: without the customer's own invoice address they
        // come from the debtor.
        if (customer.getInvoiceAddress() == null) {
            invoiceHeader.setExtraName1(customer.getDebtor().getExtraname1());
            invoiceHeader.setExtraName2(customer.getDebtor().getExtraname2());
        } else {
            invoiceHeader.setExtraName1(customer.getExtraname1());
            invoiceHeader.setExtraName2(customer.getExtraname2());
        }

        // The parent id is set to -999, the same value written as invoice number at the end when
        // settlement is off.
        invoiceHeader.setParentInvoiceHeaderID(-999);
        // Payment-term fields come from the debtor's billing info on the customer object, not from
        // the cbi object loaded above.
        invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
        invoiceHeader.setDeliveryAddress(customer.getVisitAddress());  //delivery
        invoiceHeader.setPaymentType(customer.getDebtor().getPaymentType());
        invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());

        // The description is taken in the customer's language, else the session language, else
        // left empty, and changePaymentTermsDescValues fills its placeholders, so customer, debtor
        // and invoice date must already be set on the header.
        if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(customer.getLanguage()) != null) {
            invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(customer.getLanguage()).toString(), invoiceHeader));
        } else if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(this.session.getCurrentLanguage()) != null) {
            invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(this.session.getCurrentLanguage()).toString(), invoiceHeader));
        } else invoiceHeader.setPaymentTermsDescription("");

        invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
        invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());

        // Under the US definition the customer's state, city and county tax authorities go into an
        // InvoiceHeaderUS, which updateTaxGroupLines later reads for its state, city and county
        // lines.
        if (isTaxDefinitionUS()) {
            InvoiceHeaderUS ihUS = new InvoiceHeaderUS();
            ihUS.setTaxStates(customer.getStates());
            ihUS.setTaxCity(customer.getCityTaxAuthority());
            ihUS.setTaxCounty(customer.getCountyTaxAuthority());
            invoiceHeader.setInvoiceHeaderUS(ihUS);
        }

        // A header with a client gets document type 3, and its addressing, terms and e-mail come
        // from the client.
        if (invoiceHeader.getInvoiceHeaderClient() != null) {
            invoiceHeader.setDocumentType(3);
            Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
            Address address = null;

            pdClient.loadClientExtraInfoForInvoicing(trans, client);

            pdCustomer.loadCustomerResidentialSettings(trans, customer);

            ClientContactPerson clientContactPerson = null;

            clientContactPerson = pdClientContactPerson.getInvoiceContactPerson(trans, client.getID());

            // With residential setting 1, a private person without a delivery point gets a
            // placeholder address whose city and zip are '-'.
            if ((customer.getCustomerResidentialSettings().getCustomerClients() == 1) && client instanceof ClientPrivatePerson && ((ClientPrivatePerson) client).getDeliveryPoint() == null) {
                address = new Address();
                address.setCity("-");
                address.setZipCode("-");
            } else


                //send invoice to
                if (client.getBillingInfo().getSendInvoiceTo() == 0) {
                    // Send-to 0 uses the invoice address chosen above; send-to 1 with a contact
                    // person copies name, phone and fax and uses the contact's address, falling
                    // back to the invoice address; send-to 2, or 1 without a contact person, uses
                    // the delivery point address of the resident's room or of the private person.
                    address = invAddress;
                } else if ((client.getBillingInfo().getSendInvoiceTo() == 1) && clientContactPerson != null) {
                    invoiceHeader.setContactPerson(new ContactPerson());
                    invoiceHeader.getContactPerson().setName(clientContactPerson.getName());
                    invoiceHeader.getContactPerson().setPhone(clientContactPerson.getPhone());
                    invoiceHeader.getContactPerson().setFax(clientContactPerson.getFax());

                    address = clientContactPerson.getAddress();
                    if (address == null) address = invAddress;
                } else if (client.getBillingInfo().getSendInvoiceTo() == 2
                        || (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson == null)) {
                    // If neither client kind yields a delivery point, address stays null and the
                    // header's address is set to null.
                    DeliveryPoint deliveryPoint = null;
                    if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident) {
                        deliveryPoint = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
                    }

                    if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson) {
                        deliveryPoint = ((ClientPrivatePerson) client).getDeliveryPoint();
                    }
                    if (deliveryPoint != null) {
                        pdDeliveryPoint.load(trans, deliveryPoint);
                        pdAddress.loadInfo(trans, deliveryPoint.getDeliveryAddress());
                        address = deliveryPoint.getDeliveryAddress();
                    }
                }

            invoiceHeader.setAddress(address);

            // Billing info, invoice category and the category's payment terms are loaded before
            // the checks below read them.
            pdClientBillingInfo.loadInfo(trans, client.getBillingInfo());

            if (client.getBillingInfo().getInvoiceCategory() != null) {
                pdClientInvoiceCategory.loadInfo(trans, client.getBillingInfo().getInvoiceCategory());
                if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
                    pdPaymentTerms.loadInfo(trans, client.getBillingInfo().getInvoiceCategory().getPaymentTerms());
            }

            // First match wins: category credit squeeze above 0, debtor credit squeeze above 0,
            // category payment-term discount, debtor payment-term discount; if none applies, the
            // value set earlier stays.
            if (client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0.0)
                invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
            else if (customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0.0)
                invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
            else if (client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
                invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
            else if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null)
                invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());

            // Category payment terms override the debtor terms copied earlier, and here the
            // description uses only the session language; without category terms the debtor values
            // stay.
            if (client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null) {
                invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
                invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());

                if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(this.session.getCurrentLanguage()) != null) {
                    invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(this.session.getCurrentLanguage()).toString(), invoiceHeader));
                } else invoiceHeader.setPaymentTermsDescription("");

                invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
                invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2());
                invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
            }

            invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());

            invoiceHeader.getInvoiceHeaderClient().setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());

            if (client instanceof ClientResident) {
                invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
            }

            // Client type 0 for residents, 1 for private persons with a delivery point, 2 for
            // those without; other client kinds leave it unchanged.
            if (client instanceof ClientResident) {
                invoiceHeader.getInvoiceHeaderClient().setClientType(0);
            } else if (client instanceof ClientPrivatePerson) {
                if (((ClientPrivatePerson) client).getDeliveryPoint() != null) {
                    invoiceHeader.getInvoiceHeaderClient().setClientType(1);
                } else {
                    invoiceHeader.getInvoiceHeaderClient().setClientType(2);
                }
            }

            invoiceHeader.getInvoiceHeaderClient().getClient().setName(client.getName());

            // Determine E-mail addresses
            String eMail = null;

            // 1) Primary address - the person who is billed
            if (invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getSendInvoiceBy() == 1) {
                // The billed person's e-mail comes from a fresh load of the client, not from the
                // object held on the header.
                Client cl = pdClient.getClientByID(trans, invoiceHeader.getInvoiceHeaderClient().getClient().getID());

                eMail = cl.getEmail();
            }

            // 2) Secondary address - the Contact Person (if any)
            if ((clientContactPerson != null) && (clientContactPerson.getSendInvoiceBy() == 1)) {
                // Addresses are joined with ';': client address A and contact address B give
                // 'A;B', while an empty or missing client address gives only B.
                eMail = (eMail != null && !eMail.isEmpty()) ? eMail + ";" + clientContactPerson.getEmail() : clientContactPerson.getEmail();
            }

            // 3) Store in the invoice header
            invoiceHeader.setEmaiAddress(eMail);
            // A contact person set in the send-to branch gets the same combined address string.
            if (invoiceHeader.getContactPerson() != null)
                invoiceHeader.getContactPerson().setEMail(eMail);
        } else if (invoiceHeader.getCostCenter() != null && invoiceHeader.getCostCenter().getContactPerson() != null) {
            invoiceHeader.setContactPerson(invoiceHeader.getCostCenter().getContactPerson());
        } else {
            invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(trans, (customer.getSendInvoiceTo() == 1 ? customer.getDebtor().getID() : customer.getID())));
        }

        // Settlement off puts -999 as invoice number; a PayByCustomer is copied only when the
        // billing info has one.
        if (!this.isSettlementActive()) invoiceHeader.setInvoiceNumber(-999);
        if (cbi.getPayByCustomer() != null) invoiceHeader.setPayByCustomer(cbi.getPayByCustomer());
    }

		
//-----------------------  PSFM  -----------------------------	
	public void fillManualPSFMInvoiceLineInfo(Transaction trans, InvoiceLineProduct invoiceLineProduct)
		throws ServerArchipelException
	{
		
		// Fills a product line from the customer's product list: the line's PLPC, or a fresh one,
		// is keyed by product, customer, size and finishing method and loaded with plant-language
		// texts, then code, description, billing, soil settings, tax group and processing BU are
		// copied onto the line.
		Customer customer = invoiceLineProduct.getInvoiceHeader().getCustomer();
		Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		long plantLanguageID = plantLanguage.getID();
		invoiceLineProduct.getInvoiceLineType().getType();
		ProductListPerCustomer plpc = invoiceLineProduct.getPLPC();
		
		// A new PLPC stays local; the line's own PLPC remains null, which the billing-method and
		// BU choices below test.
		if (plpc == null) {
			plpc = new ProductListPerCustomer();
		}
		
		plpc.setProduct(invoiceLineProduct.getProduct());
		plpc.setCustomer(customer);
		plpc.setSizeDefinition(invoiceLineProduct.getSizeDefinition());
		plpc.setFinishingMethod(invoiceLineProduct.getFinishingMethod());
		pdProductListPerCustomer.loadAdditionalInfoForManualInvoice(trans, plpc, plantLanguageID);
		invoiceLineProduct.setCode(plpc.getCustomCode());
		invoiceLineProduct.setDescription(plpc.getCustomDescription());

		// Manual product lines are always extended, and count toward the minimum as their line
		// type says.
		invoiceLineProduct.setExtend(true);			
		invoiceLineProduct.setSubjectToMinimum(invoiceLineProduct.getInvoiceLineType().isIncludeInMinimumCalc());

		// without a PLPC, line type 1 with related product 2 gets billing method 9
		if (invoiceLineProduct.getPLPC() == null &&
			invoiceLineProduct.getInvoiceLineType().getType() == 1 &&
			invoiceLineProduct.getRelatedProduct() == 2)
			invoiceLineProduct.setBillingMethod(9);
		else 
			invoiceLineProduct.setBillingMethod(plpc.getBillingMethod());
			
		invoiceLineProduct.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
		invoiceLineProduct.setAdjustmentPermitted(plpc.getProduct().isPermitInvoiceAdjust());

		invoiceLineProduct.setSoilCountMethod(plpc.getSoilCountMethod());
		// Soil and abused quantities start at 0 for a manual line.
		invoiceLineProduct.setSoilQuantity(0L);
		invoiceLineProduct.setAbusedQuantity(0L);		
		invoiceLineProduct.setProductGroup(plpc.getProduct().getProductGroup());
		// The tax group is looked up with the product id as filter.
		fillRelatedTaxGroup(trans, invoiceLineProduct,invoiceLineProduct.getProduct().getID());
		
		
		// Only headers with frequency 200, as set by fillManualInvoiceHeaderInfo, get a processing
		// BU: a stored PLPC (id other than -1) resolves it by PLPC id, otherwise by customer and
		// product.
		if (invoiceLineProduct.getInvoiceHeader().getInvoiceFrequency() != null && invoiceLineProduct.getInvoiceHeader().getInvoiceFrequency().getID() == 200L) {
			
			if (invoiceLineProduct.getPLPC() != null && invoiceLineProduct.getPLPC().getID() != -1)
			   invoiceLineProduct.setProcessingBusinessUnit(
					          new BusinessUnit(pdCustomerActivities.getProcessBUForPLPC(trans, plpc.getID())));
			else
				invoiceLineProduct.
					setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), plpc.getProduct().getID())));
				
		}
			
	}

	
    /**
     * Determines a potential <code>TaxGroup</code> for an <code>InvoiceLine</code>
     *
     * @param	invoiceLine				InvoiceLine under construction
     * @param	idToFilterTaxGroups		Long
     */
	public void fillRelatedTaxGroup(InvoiceLine invoiceLine, long idToFilterTaxGroups)
		throws ServerArchipelException
	{
		// Opens its own transaction for the call and releases it in finally; an exception goes to
		// ExceptionHandlerServer.handle, leaving the line's tax group as the inner method last set
		// it.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			fillRelatedTaxGroup(trans, invoiceLine,idToFilterTaxGroups);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
    /**
     * Determines a potential <code>TaxGroup</code> for an <code>InvoiceLine</code>
     *
     * @param	invoiceLine				InvoiceLine under construction
     * @param	idToFilterTaxGroups		Long
     */
	public void fillRelatedTaxGroup(Transaction trans, InvoiceLine invoiceLine, long idToFilterTaxGroups)
		throws ServerArchipelException
	{
		// Clears the line's tax group first, so every early return leaves it null: a non-taxable
		// customer, no taxable country, or the US definition with tax type 0 on the line type.
		Customer customer = invoiceLine.getInvoiceHeader().getCustomer();
		InvoiceLineType invoiceLineType = invoiceLine.getInvoiceLineType();
		invoiceLine.setTaxGroup(null);
		
		if (!customer.isTaxable())
			return;

		if (taxableCountry == null)
			return;

		int taxType = invoiceLineType.getTaxType();
		    
		    // check if we have tax for this type
		if (isTaxDefinitionUS() && taxType == 0 )
			return;
		
		
		
		TaxGroup taxGroup = null;

		// Product-like types 1, 2, 5, 7, 9, 11, 26 and 30 look up lookup type 2 by the given id
		// with a customer-specific tax type; weight types 3 and 4 use lookup type 3 with the
		// header end date; 16 uses lookup type 5; 15 and 17 go straight to the fallback; any other
		// type looks up by line type id, first customer-only, then per subtype, then general.
		int type = invoiceLineType.getType();
		
		if (type == 2 ||
			type == 1 ||
			type == 11 ||
			type == 7 ||
			type == 9 ||
			type == 5 ||
			type == 26 ||
			type == 30) {
			
			taxGroup = getApplicableTaxGroup(2,
				trans, idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), AbstractInvoiceGenerator.getTaxTypeForCustomerSpecificTax(type, invoiceLine.getInvoiceLineSubType()), null);

		} else if (type == 3 || type == 4) { 
				taxGroup = getApplicableTaxGroup(3,
					 trans, idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), 0, invoiceLine.getInvoiceHeader().getEndDate());						

		} else if (type == 17 || type == 15) {
				// left to the fallback lookup below

		} else if (type == 16) { 
				taxGroup = getApplicableTaxGroup(5,
					 trans, idToFilterTaxGroups, taxableCountry.getID(), customer.getID(), 0, null);
					 
		} else {
			
			// The trailing true asks for the customer-specific group only, so null here means the
			// customer has none for this line type.
			taxGroup = getApplicableTaxGroup(4,
				trans, invoiceLineType.getID(), taxableCountry.getID(), customer.getID(), 0, null, true);	
			
			if (taxGroup == null) {
				//check related invoicelinetype subtype
				Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, taxableCountry.getID());
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
					// The key joins line type and subtype with '*', e.g. type 20 with subtype 3
					// gives '20*3'.
					String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
					taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);	
				}
				if (taxGroup == null) {
					taxGroup = getApplicableTaxGroup(4,
						trans, invoiceLineType.getID(), taxableCountry.getID(), customer.getID(), 0, null);
				}
			}
			
		}
		
		// Fallback for every branch that found nothing: the subtype table, then the general group
		// of lookup type 4 for the line type id.
		if (taxGroup == null) {
			//check related invoicelinetype subtype
			Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, taxableCountry.getID());
			if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
				String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
				taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);	
			}
			if (taxGroup == null) {
			    taxGroup = pdTaxGroup.getRelatedTaxGroup(4,
			         trans, invoiceLineType.getID(), taxableCountry.getID());						
			}
		}
		if (taxGroup == null) return;
				
		
		// look up the tax group with the same code for the country of the del to customer
		TaxGroup taxGroupForDelToCust = getTaxGroupForCode(trans, taxGroup.getCode(), customer.getCountry().getID());
		// if there is no tax group defined for the country of the del to customer, invoice cannot be created
		if (taxGroupForDelToCust.getID() <= 0)
			throw new ServerArchipelException(
				"\nInvoice cannot be created." ,
				"Tax group " + taxGroup.getCode() + " is not defined for the country of the del to customer "
				+ customer.getNumber());
			
		//different logic for the US
		if (isTaxDefinitionUS() && customer.getStates() != null) {
			//check related invoicelinetypes
			if (!pdTaxGroup.existsTaxGroupForStateAndInvLineType(trans, customer.getStates().getID(), invoiceLineType.getID(), taxGroupForDelToCust.getID()))
				return;
		}
				
		invoiceLine.setTaxGroup(taxGroupForDelToCust);
	}

	
//-----------------------  WEIGHT  -----------------------------	
	public void fillManualWEIGHTInvoiceLineInfo(Transaction trans, InvoiceLineProduct invoiceLineProduct)
		throws ServerArchipelException
	{
		// Fills a weight line from its weighing category, which must already be on the line: texts
		// in plant and customer languages, code and description, tax group filtered by the
		// category id, and processing BU from customer activities for that category.
		Customer customer = invoiceLineProduct.getInvoiceHeader().getCustomer();
		Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		long plantLanguageID = plantLanguage.getID();
		long customerLanguageID = customer.getLanguage().getID();
		invoiceLineProduct.getInvoiceLineType().getType();
		WeighingCategory weighingCategory = invoiceLineProduct.getWeighingCategory();
		pdWeighingCategory.loadAdditionalInfoForManualInvoice(trans, weighingCategory, plantLanguageID, customerLanguageID);
		invoiceLineProduct.setCode(weighingCategory.getCode());
		invoiceLineProduct.setDescription(weighingCategory.getStrDescription());

		invoiceLineProduct.setExtend(true);			
		invoiceLineProduct.setSubjectToMinimum(invoiceLineProduct.getInvoiceLineType().isIncludeInMinimumCalc());

		invoiceLineProduct.setAdjustmentPermitted(true);		
		
		fillRelatedTaxGroup(trans, invoiceLineProduct, weighingCategory.getID());			

		invoiceLineProduct.setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForWeighingCategory(trans, 
										customer.getID(), weighingCategory.getID())));
	}

//-----------------------  MIN  -----------------------------	
	public void fillManualMinimumInvoiceAmountInvoiceLineInfo(Transaction trans,
		InvoiceLine invoiceLine, BusinessUnit invoiceProcessingBU)
		throws ServerArchipelException
	{
		// Minimum line: the type 17 line type, always adjustable, never itself counted toward the
		// minimum, no turnover group; the tax group lookup uses filter id 0 and the BU passed in
		// becomes the processing BU.
		invoiceLine.setInvoiceLineType(getInvoiceLineTypeMIN(trans));
		invoiceLine.setAdjustmentPermitted(true);
		invoiceLine.setSubjectToMinimum(false);

		invoiceLine.setTurnoverGroup(null);

		fillRelatedTaxGroup(trans, invoiceLine, 0);			
		invoiceLine.setProcessingBusinessUnit(invoiceProcessingBU);
	}

	
//-----------------------  VAR  -----------------------------		
	public void fillManualMiscellaneousInvoiceLineInfo(Transaction trans, InvoiceLineVarious invoiceLineVarious,
		BusinessUnit invoiceProcessingBU)
		throws ServerArchipelException
	{

		// Code and description are a single space each; the tax group lookup uses filter id 0.
		invoiceLineVarious.setCode(" ");
		invoiceLineVarious.setDescription(" ");
		invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.getInvoiceLineType().isIncludeInMinimumCalc());
		fillRelatedTaxGroup(trans, invoiceLineVarious, 0);
		invoiceLineVarious.setProcessingBusinessUnit(invoiceProcessingBU);
		
	}

	
	/**
     * Gets all <code>SpecialCharge</code>s relevant to an invoice line
     *
     * @param	invoiceLine			InvoiceLine under construction
     * @return ArrayList
     */
    public ArrayList getSpecialChargeCollection(Transaction trans, InvoiceLine invoiceLine)
    	throws ServerArchipelException
    {
		// Returns the customer's special charges valid at the invoice date that also belong to the
		// line's charge group, or null when the line or header is missing or any stage yields
		// nothing.
		ArrayList customerSpecialCharges = null;
		ArrayList arrayList = null;
		
		//invoiceLine.getInvoiceHeader() may be null
		if (invoiceLine == null || invoiceLine.getInvoiceHeader() == null) return null;

        Customer customer = invoiceLine.getInvoiceHeader().getCustomer();
		java.sql.Date invoiceDate = invoiceLine.getInvoiceHeader().getInvoiceDate();
		
		// A header without a customer object is reloaded, and the customer is loaded in full only
		// when it then has no special charges for the date.
		if (customer == null) {
			pdInvoiceHeader.load(trans, invoiceLine.getInvoiceHeader());
		
			if (invoiceLine.getInvoiceHeader().getCustomer() != null && 
				(invoiceLine.getInvoiceHeader().getCustomer().getAllSpecialChargesForManualIH(invoiceDate) == null ||
				invoiceLine.getInvoiceHeader().getCustomer().getAllSpecialChargesForManualIH(invoiceDate).size() <= 0)) {
				pdCustomer.load(invoiceLine.getInvoiceHeader().getCustomer());
			}
			customer = invoiceLine.getInvoiceHeader().getCustomer();

		}
		
		customerSpecialCharges = customer.getAllSpecialChargesForManualIH(invoiceDate);

		
		// For a cost center with specific charges, charges the cost center doesn't list are
		// removed from the returned list in place.
		if (customerSpecialCharges != null && invoiceLine.getInvoiceHeader().getCostCenter() != null && invoiceLine.getInvoiceHeader().getCostCenter().isSpecificSpecialCharge()) {
			//get rid of special charges that are not available for this costcenter
			for (Iterator it = customerSpecialCharges.iterator(); it.hasNext();) {
				CustomerSpecialCharge customerSpecialCharge = (CustomerSpecialCharge) it.next();
				if (!pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(trans, invoiceLine.getInvoiceHeader().getCostCenter().getID(), 
							customerSpecialCharge.getID())) {
					it.remove();		//get rid of
				}
			}	
		}
	
		// the customer has no specialcharges 
		// do not proceed
		if (customerSpecialCharges == null || customerSpecialCharges.size() == 0) return null;
		
		int invLineType = invoiceLine.getInvoiceLineType().getType();

		ArrayList specGroup = null;
		
		// The charge group depends on the line: product types 1, 2 and 5 use the product and
		// finishing-method charges (an empty list if either is missing); weight types 3 and 4 use
		// the weighing category's charges; other lines start with null.
		if (invoiceLine instanceof InvoiceLineProduct){
			InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
			if (invLineType == 1
				|| invLineType == 2
				|| invLineType == 5) {

				if (invoiceLineProduct.getProduct() != null && invoiceLineProduct.getFinishingMethod() != null)
					specGroup = pdProductFinishingMethod.loadRelatedSpecialCharges(trans, 
					invoiceLineProduct.getProduct().getID(),
					invoiceLineProduct.getFinishingMethod().getID(), 0);
				else 
					specGroup = new ArrayList();

			}

			if (invLineType == 4
				|| invLineType == 3) {
				String sql = "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?";
				specGroup = pdSpecialCharge.loadRelatedChildren(trans,
					sql,
					invoiceLineProduct.getWeighingCategory().getID(), 
					"obvatia.bl.billing.SpecialCharge");
			}
						
		}
		
		if (invoiceLine instanceof InvoiceLineVarious){
		}
		
		
			// Line types flagged to define special charges add their own charges through
			// PersistentObject.union.
			if (invoiceLine.getInvoiceLineType().isDefineSpecialCharge()) {
				// add the special charges defined for the invoice line type
				arrayList = pdInvoiceLineType.getInvLineTypeSpecialCharges(trans, (int) invoiceLine.getInvoiceLineType().getID());
				specGroup = PersistentObject.union(specGroup, arrayList);
			}
			
			if (specGroup == null || specGroup.size() == 0)
				return null;
			
			// retainAll keeps the customer charges equal to an element of the group, in the
			// customer's order.
			customerSpecialCharges.retainAll(specGroup);
			
			return customerSpecialCharges;
	}

	/**
 	* Updates the percentage special charge lines for the <code>SpecialCharge</code>s of an <code>InvoiceLine</code>
 	*
 	* @param		trans			Transaction
 	* @param		invoiceLine		<code>InvoiceLine</code> under construction
 	* @param		alsoCreate		Boolean
 	* @param		updateTaxLines	Boolean
 	* @throws ServerArchipelException
 	*/
	public void updateSpecialChargesForInvoiceLine(Transaction trans, InvoiceLine invoiceLine, boolean alsoCreate, boolean updateTaxLines)
	throws ServerArchipelException {
		// Overload without price lists, so catalog percentages and bounds are used.
		updateSpecialChargesForInvoiceLine(trans, invoiceLine, alsoCreate, updateTaxLines, null);
	}

	
	/**
 	* Updates the percentage special charge lines for the <code>SpecialCharge</code>s of an <code>InvoiceLine</code>
 	*
 	* @param		trans			Transaction
 	* @param		invoiceLine		<code>InvoiceLine</code> under construction
 	* @param		alsoCreate		Boolean
 	* @param		updateTaxLines	Boolean
 	* @param		specialChargePriceLists ArrayList
 	* @throws ServerArchipelException
 	*/
	public void updateSpecialChargesForInvoiceLine(Transaction trans, InvoiceLine invoiceLine, boolean alsoCreate, boolean updateTaxLines, ArrayList specialChargePriceLists)
		throws ServerArchipelException
	{
		// Uses the line's own charges and amount against the line's header.
		updatePercentageSpecialChargeLines(trans, invoiceLine.getInvoiceHeader(),
			invoiceLine.getAllSpecialCharges(), invoiceLine.getAmount(), alsoCreate, updateTaxLines, specialChargePriceLists);
	}

	
	/**
	 * Matches by code only; a null charge, or a customer without charges, gives false.
	 */
	public boolean isSpecialChargeDefinedPerCustomer(Customer cust, SpecialCharge spCharge) {
		if (cust.getAllSpecialCharges() != null && cust.getAllSpecialCharges().size() > 0 && spCharge != null) {
			for(Iterator it = cust.getAllSpecialCharges().iterator(); it.hasNext();) {
				SpecialCharge custSpCh = (SpecialCharge) it.next();
				if (custSpCh.getCode().equals(spCharge.getCode())) return true;
			}	
		}
		return false;
	}

	
	/**
	 * Returns the customer's own object for the first charge with the same code, each element cast
	 * to CustomerSpecialCharge, or null.
	 */
	public CustomerSpecialCharge getCustomerSpecificSpecialCharge(Customer cust, SpecialCharge spCharge) {
		if (cust.getAllSpecialCharges() != null && cust.getAllSpecialCharges().size() > 0 && spCharge != null) {
			for(Iterator it = cust.getAllSpecialCharges().iterator(); it.hasNext();) {
				CustomerSpecialCharge custSpCh = (CustomerSpecialCharge) it.next();
				if (custSpCh.getCode().equals(spCharge.getCode())) return custSpCh;
			}	
		}
		return null;
	}

	
	/**
	 * Updates or creates the percentage charge lines of one source line. The applied charge is
	 * skipped, a null amount skips everything, an existing line is recalculated in the database,
	 * and a new one is stored only with a non-zero amount; tax lines follow when requested.
	 */
	private void updatePercentageSpecialChargeLines(Transaction trans,
			InvoiceHeader invoiceHeader, ArrayList specialCharges,
			Double invoiceLineAmount, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
			return;

		// The applied charge is looked up among the customer's own charges; without a match no
		// charge is skipped as the applied one.
		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(
				invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);
		boolean updateSpChargePerSpChargeLine = (custSpChargeAppliedToSpChargeInvLine != null);

		// when the invoice is generated for a cost center that has specific
		// special charges (extra charges) we are going to have to make sure
		// that the
		// special charge "SpechargeInvoiceLine" is updated only if the cost
		// center has this sp charge against which the applied charges have to
		// be charged
		if (invoiceHeader.getCostCenter() != null
				&& invoiceHeader.getCostCenter().isSpecificSpecialCharge()
				&& updateSpChargePerSpChargeLine)
			updateSpChargePerSpChargeLine = this.pdCostCenterSpecialCharge
					.existsCostCenterSpecialCharges(trans, invoiceHeader
							.getCostCenter().getID(),
							custSpChargeAppliedToSpChargeInvLine.getID());

		if (specialCharges != null && specialCharges.size() > 0) {
			for (Iterator it = specialCharges.iterator(); it.hasNext();) {
				SpecialCharge specialCharge = (SpecialCharge) it.next();
				GenericSpecialChargePrice currentPrice;

				if (updateSpChargePerSpChargeLine
						&& specialCharge.getCode().equals(
								custSpChargeAppliedToSpChargeInvLine.getCode()))
					continue;

				// A null amount skips every charge, leaving existing charge lines and tax lines
				// unchanged.
				if (invoiceLineAmount == null)
					continue;

				// get the special charge line from the DB
				InvoiceLineVarious invoiceLineSpecialCharge = this.pdInvoiceLine
						.getSpecialChargeInvoiceLine(trans, specialCharge
								.getCode(), invoiceHeader.getID());
				// An existing line's amount is recalculated by
				// pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine with the current price and
				// the rounding setting.
				if (invoiceLineSpecialCharge != null) {
					invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
					currentPrice = this.pdPrices.findSpecialChargePrice(trans,
							specialChargePriceLists, specialCharge,
							invoiceHeader.getCustomer(), invoiceHeader
									.getEndDate());
					this.pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(
							trans, invoiceLineSpecialCharge, specialCharge,
							roundTotalAmntInvoice, currentPrice);

				} else if (alsoCreate) {
					// A new line is computed from the passed amount by
					// fillManualSpecialChargeInvoiceLineInfo, which also numbers it in the
					// special-charge window.
					invoiceLineSpecialCharge = new InvoiceLineVarious();
					currentPrice = this.pdPrices.findSpecialChargePrice(trans,
							specialChargePriceLists, specialCharge,
							invoiceHeader.getCustomer(), invoiceHeader
									.getEndDate());
					fillManualSpecialChargeInvoiceLineInfo(trans,
							invoiceLineSpecialCharge, specialCharge,
							invoiceHeader, invoiceLineAmount, currentPrice);

					// if the "SpechargeInvoiceLine" gets "applied" to the
					// specific sp charge for the customer, that sp charge is
					// attached to the new line
					if (updateSpChargePerSpChargeLine) {
						invoiceLineSpecialCharge
								.setAllSpecialCharges(new ArrayList<CustomerSpecialCharge>());
						invoiceLineSpecialCharge.getAllSpecialCharges().add(
								custSpChargeAppliedToSpChargeInvLine);
					}

					if (invoiceLineSpecialCharge.getAmount() != 0.0) {
						if (this.hasContractPO)
							getPurchaseOrder(trans, invoiceLineSpecialCharge);

						this.pdInvoiceLine.createInfo(trans,
								invoiceLineSpecialCharge);
					}
				}

				// Tax lines follow only for a line with a non-zero amount, whether it already
				// existed or was just created.
				if (updateTaxLines && invoiceLineSpecialCharge != null
						&& invoiceLineSpecialCharge.getAmount() != 0.0)
					updateTaxGroupLines(trans, invoiceLineSpecialCharge);
			}
		}

	}

	/**
	 * Overload that leaves out charges of frequency 6.
	 */
	public void updateFixedAmountSpecialChargeLines(Transaction trans,
			InvoiceHeader invoiceHeader, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		updateFixedAmountSpecialChargeLines(trans, invoiceHeader, alsoCreate,
				updateTaxLines, specialChargePriceLists, false);
	}

	/**
	 * Creates fixed-amount charge lines for the customer's charges that don't depend on the
	 * invoice amount. Existing lines are never updated here, so with alsoCreate false nothing
	 * changes.
	 */
	public void updateFixedAmountSpecialChargeLines(Transaction trans,
			InvoiceHeader invoiceHeader, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists,
			boolean alsoEveryDeliveryNote) throws ServerArchipelException {
		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
			return;

		ArrayList specialCharges = invoiceHeader.getCustomer()
				.getAllFANotDepOnInvAmtSpecialCharges(
						invoiceHeader.getInvoiceDate());

		if (specialCharges != null && invoiceHeader.getCostCenter() != null
				&& invoiceHeader.getCostCenter().isSpecificSpecialCharge()) {
			// A null list skips this loop and is left to the null check further down.
			for (Iterator it = specialCharges.iterator(); it.hasNext();) {
				CustomerSpecialCharge customerSpecialCharge = (CustomerSpecialCharge) it
						.next();
				if (!this.pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(trans, invoiceHeader.getCostCenter().getID(), customerSpecialCharge.getID())) {
					it.remove();
				}
			}
		}
		
		// The applied-charge and cost-center checks match those in
		// updatePercentageSpecialChargeLines.
		if (specialCharges != null && specialCharges.size() > 0) {

			CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(
					invoiceHeader.getCustomer(),
					spChargeAppliedToSpChargeInvLine);
			boolean updateSpChargePerSpChargeLine = (custSpChargeAppliedToSpChargeInvLine != null);

			if (invoiceHeader.getCostCenter() != null
					&& invoiceHeader.getCostCenter().isSpecificSpecialCharge()
					&& updateSpChargePerSpChargeLine) {
				updateSpChargePerSpChargeLine = this.pdCostCenterSpecialCharge
						.existsCostCenterSpecialCharges(trans, invoiceHeader
								.getCostCenter().getID(),
								custSpChargeAppliedToSpChargeInvLine.getID());
			}

			for (Iterator it = specialCharges.iterator(); it.hasNext();) {
				SpecialCharge specialCharge = (SpecialCharge) it.next();
				GenericSpecialChargePrice currentPrice;

				if (updateSpChargePerSpChargeLine
						&& specialCharge.getCode().equals(
								custSpChargeAppliedToSpChargeInvLine.getCode()))
					continue;

				// Charges depending on the invoice amount and frequency 9 are always skipped;
				// frequency 6 only unless alsoEveryDeliveryNote.
				if (specialCharge.dependsOnInvoiceAmount()
						|| specialCharge.getFrequency() == 9)
					continue;

				if (!alsoEveryDeliveryNote
						&& specialCharge.getFrequency() == 6)
					continue;

				if (!alsoCreate)
					continue;

				InvoiceLineVarious invoiceLineSpecialChargeFA = new InvoiceLineVarious();
				currentPrice = this.pdPrices.findSpecialChargePrice(trans,
						specialChargePriceLists, specialCharge, invoiceHeader
								.getCustomer(), invoiceHeader.getEndDate());

				// A null base amount means a non-fixed charge comes out as 0; fixed charges take
				// the price-list price or the active amount.
				fillManualSpecialChargeInvoiceLineInfo(trans,
						invoiceLineSpecialChargeFA, specialCharge,
						invoiceHeader, null, currentPrice);
				
				if (updateSpChargePerSpChargeLine) {
					invoiceLineSpecialChargeFA
							.setAllSpecialCharges(new ArrayList<CustomerSpecialCharge>());
					invoiceLineSpecialChargeFA.getAllSpecialCharges().add(custSpChargeAppliedToSpChargeInvLine);
				}

				if (invoiceLineSpecialChargeFA.getAmount() != 0.0) {

					if (this.hasContractPO)
						getPurchaseOrder(trans, invoiceLineSpecialChargeFA);

					this.pdInvoiceLine.createInfo(trans,
							invoiceLineSpecialChargeFA);
				}

				if (updateTaxLines)
					updateTaxGroupLines(trans, invoiceLineSpecialChargeFA);
			}
		}
	}

	
	/**
	 * Creates one line per charge of the client's invoice category, tagged with subtype 37; the
	 * header must carry a client with billing info and an invoice category. Zero amounts are
	 * neither stored nor taxed.
	 */
	public void updateFixedAmountClientSpecialChargeLines(
			Transaction trans, 
			InvoiceHeader invoiceHeader,
			boolean updateTaxLines, 
			ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
			return;

		Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
		ArrayList spChargesPerInvCategory = this.pdClientInvoiceCategoryCharge
				.getLinesToInvoice(trans, client.getBillingInfo()
						.getInvoiceCategory().getID());

		if (spChargesPerInvCategory != null && spChargesPerInvCategory.size() > 0) {
			for (Iterator it = spChargesPerInvCategory.iterator(); it.hasNext();) {
				SpecialCharge specialCharge = (SpecialCharge) it.next();
				GenericSpecialChargePrice currentPrice = this.pdPrices
						.findSpecialChargePrice(trans,
								specialChargePriceLists, specialCharge,
								invoiceHeader.getCustomer(), invoiceHeader
										.getEndDate());

				InvoiceLineVarious invoiceLineSpecialChargeFA = new InvoiceLineVarious();

				fillManualSpecialChargeInvoiceLineInfo(trans,
						invoiceLineSpecialChargeFA, specialCharge,
						invoiceHeader, null, currentPrice);
				invoiceLineSpecialChargeFA.setInvoiceLineSubType(37L);

				if (invoiceLineSpecialChargeFA.getAmount() != 0.0) {

					if (this.hasContractPO)
						getPurchaseOrder(trans, invoiceLineSpecialChargeFA);

					this.pdInvoiceLine.createInfo(trans,
							invoiceLineSpecialChargeFA);
					
					if (updateTaxLines)
						updateTaxGroupLines(trans, invoiceLineSpecialChargeFA);  
				}
			}
		}
	}

	
	
	/**
	 * Maintains the single line of spChargeAppliedToSpChargeInvLine. It returns early when the
	 * plant has no special-charge sequence, no applied charge was chosen, the customer lacks it,
	 * or a specific-charge cost center doesn't list it. A missing line is built from
	 * pdInvoiceLine's over amount and stored; new or existing, its amount is then recalculated
	 * with the current price.
	 */
	public void updateSpChargeAppliedToSpecialChargeInvLine(Transaction trans,
			InvoiceHeader invoiceHeader, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
			return;

		// special charge dependent on invoice amount against which we will be
		// charging when the special charge invoice lines of the type
		// SpecialChargeInvoiceLine are to be generated
		if (this.spChargeAppliedToSpChargeInvLine == null)
			return;

		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(
				invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);

		// when the invoice is generated for a cost center that has specific
		// special charges (extra charges) we are going to have to make sure
		// that the
		// special charge "SpechargeInvoiceLine" is updated only if the cost
		// center has this sp charge against which the applied charges have to
		// be charged
		if (invoiceHeader.getCostCenter() != null
				&& invoiceHeader.getCostCenter().isSpecificSpecialCharge()
				&& custSpChargeAppliedToSpChargeInvLine != null
				&& !this.pdCostCenterSpecialCharge
						.existsCostCenterSpecialCharges(trans, invoiceHeader
								.getCostCenter().getID(),
								custSpChargeAppliedToSpChargeInvLine.getID()))
			custSpChargeAppliedToSpChargeInvLine = null;

		if (custSpChargeAppliedToSpChargeInvLine == null)
			return;

		InvoiceLineVarious invoiceLineSpChargeAppliedSpecialCharge = this.pdInvoiceLine
				.getSpecialChargeInvoiceLine(trans,
						custSpChargeAppliedToSpChargeInvLine.getCode(),
						invoiceHeader.getID());
		if (invoiceLineSpChargeAppliedSpecialCharge != null)
			invoiceLineSpChargeAppliedSpecialCharge
					.setInvoiceHeader(invoiceHeader);
		else if (alsoCreate) {
			invoiceLineSpChargeAppliedSpecialCharge = new InvoiceLineVarious();

			// the first time the invoice line is created we set its cost
			// center from the invoice header
			invoiceLineSpChargeAppliedSpecialCharge.setCostCenter(invoiceHeader
					.getCostCenter());

			GenericSpecialChargePrice currentPrice = this.pdPrices
					.findSpecialChargePrice(trans, specialChargePriceLists,
							custSpChargeAppliedToSpChargeInvLine, invoiceHeader
									.getCustomer(), invoiceHeader.getEndDate());

			double overAmount = this.pdInvoiceLine
					.getOverAmountForInvAmtDependentSpecialCharge(trans,
							invoiceHeader.getID(),
							invoiceLineSpChargeAppliedSpecialCharge.getCode());
			fillManualSpecialChargeInvoiceLineInfo(trans,
					invoiceLineSpChargeAppliedSpecialCharge,
					custSpChargeAppliedToSpChargeInvLine, invoiceHeader,
					overAmount, currentPrice);

			if (this.hasContractPO)
				getPurchaseOrder(trans,
						invoiceLineSpChargeAppliedSpecialCharge);
			this.pdInvoiceLine.createInfo(trans,
					invoiceLineSpChargeAppliedSpecialCharge);
		}

		GenericSpecialChargePrice currentPrice = this.pdPrices
				.findSpecialChargePrice(trans, specialChargePriceLists,
						custSpChargeAppliedToSpChargeInvLine, invoiceHeader
								.getCustomer(), invoiceHeader.getEndDate());

		this.pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(trans,
				invoiceLineSpChargeAppliedSpecialCharge,
				custSpChargeAppliedToSpChargeInvLine, roundTotalAmntInvoice,
				currentPrice);

		// Cost-center records and tax lines only follow a positive amount.
		if (invoiceLineSpChargeAppliedSpecialCharge != null
				&& invoiceLineSpChargeAppliedSpecialCharge.getAmount() > 0.0) {

			if (invoiceLineSpChargeAppliedSpecialCharge.getCostCenter() != null)
				createCostCenterRecords(trans,
						invoiceLineSpChargeAppliedSpecialCharge);

			if (updateTaxLines)
				updateTaxGroupLines(trans,
						invoiceLineSpChargeAppliedSpecialCharge);
		}
	}

	/**
	 * For each fixed-amount charge that depends on the invoice amount, decides from its over
	 * amount whether its line should exist, creates a missing one when allowed, and removes one
	 * that no longer qualifies. The customer's list is sorted with MySpecialChargeComparator,
	 * given the applied charge, before processing.
	 */
	public void updateSpecialChargeInvoiceLineInvAmtDependent(
			Transaction trans, InvoiceHeader invoiceHeader, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		ArrayList allSpecialCharges = invoiceHeader.getCustomer()
				.getAllFADepOnInvAmtSpecialCharges();

		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans)
				|| allSpecialCharges == null || allSpecialCharges.size() <= 0)
			return;

		Collections.sort(allSpecialCharges,
				new AbstractInvoiceGenerator.MySpecialChargeComparator(
						spChargeAppliedToSpChargeInvLine));

		for (Iterator it = allSpecialCharges.iterator(); it.hasNext();) {
			SpecialCharge specialCharge = (SpecialCharge) it.next();
			double overAmount = this.pdInvoiceLine
					.getOverAmountForInvAmtDependentSpecialCharge(trans,
							invoiceHeader.getID(), specialCharge.getCode());

			boolean spChargeInvLineShouldExist = true;
			// A bound of -999.0 is ignored. The line exists only when the over amount is above the
			// minimum and below the maximum: with minimum 500 and maximum 2000, both 500 and 2000
			// drop the line, while 501 and 1999 keep it.
			if (specialCharge.getMinInvoiceAmount() != -999.0
					&& overAmount <= specialCharge.getMinInvoiceAmount())
				spChargeInvLineShouldExist = false;

			if (specialCharge.getMaxInvoiceAmount() != -999.0
					&& specialCharge.getMaxInvoiceAmount() <= overAmount)
				spChargeInvLineShouldExist = false;

			InvoiceLineVarious invoiceLineSpChargeInvAmtDependent = this.pdInvoiceLine
					.getSpecialChargeInvoiceLine(trans,
							specialCharge.getCode(), invoiceHeader.getID());

			if (spChargeInvLineShouldExist && alsoCreate
					&& invoiceLineSpChargeInvAmtDependent == null) {
				invoiceLineSpChargeInvAmtDependent = new InvoiceLineVarious();

				GenericSpecialChargePrice currentPrice = this.pdPrices
						.findSpecialChargePrice(trans, specialChargePriceLists,
								specialCharge, invoiceHeader.getCustomer(),
								invoiceHeader.getEndDate());

				fillManualSpecialChargeInvoiceLineInfo(trans,
						invoiceLineSpChargeInvAmtDependent, specialCharge,
						invoiceHeader, overAmount, currentPrice);
				// The charge reference is cleared after filling; the line stays identified by its
				// code.
				invoiceLineSpChargeInvAmtDependent.setSpecialCharge(null);

				if (this.hasContractPO)
					getPurchaseOrder(trans, invoiceLineSpChargeInvAmtDependent);

				// The id from createInfo is kept on the line for the tax update that follows.
				invoiceLineSpChargeInvAmtDependent.setID(this.pdInvoiceLine
						.createInfo(trans, invoiceLineSpChargeInvAmtDependent));

				if (updateTaxLines && invoiceLineSpChargeInvAmtDependent != null) {
					updateTaxGroupLines(trans, invoiceLineSpChargeInvAmtDependent);
				}
			}

			if (!spChargeInvLineShouldExist
					&& invoiceLineSpChargeInvAmtDependent != null) {
				// the old cost center is read BEFORE removing the invoice line
				// so that the tax lines of that cost center can be updated
				// afterwards
				CostCenter oldCostCenter = this.pdInvoiceLine.getCostCenter(
						trans, invoiceLineSpChargeInvAmtDependent.getID());
				this.pdInvoiceLine.remove(trans,
						invoiceLineSpChargeInvAmtDependent.getID());

				// Tax lines are recalculated for the removed line only when it had a tax group and
				// the old cost center is known; updating depends on the header not being converted
				// from legacy.
				if (updateTaxLines && invoiceLineSpChargeInvAmtDependent.getTaxGroup() != null
						&& oldCostCenter != null) {
					invoiceLineSpChargeInvAmtDependent
							.setCostCenter(oldCostCenter);
					invoiceLineSpChargeInvAmtDependent
							.setInvoiceHeader(invoiceHeader);
					updateTaxGroupLines(trans,
							invoiceLineSpChargeInvAmtDependent, true,
							!invoiceHeader.isConvertedFromLegacy(),
							oldCostCenter);
				}

			}

		}
	}

	/**
	 * Overload without a price-list entry, so the charge's own percentage, amount and bounds
	 * apply.
	 */
	public void fillManualSpecialChargeInvoiceLineInfo(Transaction trans,
			InvoiceLineVarious invoiceLineSpecialCharge,
			SpecialCharge specialCharge, InvoiceHeader invoiceHeader,
			Double amountFromInvoiceLine) throws ServerArchipelException {
		fillManualSpecialChargeInvoiceLineInfo(trans, 
				invoiceLineSpecialCharge, 
				specialCharge, 
				invoiceHeader,
				amountFromInvoiceLine, 
				null);
	}

	/**
	 * Fills through the full overload without adjustment, then numbers the line in the
	 * special-charge window, looks up its tax group filtered by the charge id, and sets the
	 * header's invoice BU.
	 */
	public void fillManualSpecialChargeInvoiceLineInfo(Transaction trans,
			InvoiceLineVarious invoiceLineSpecialCharge,
			SpecialCharge specialCharge, InvoiceHeader invoiceHeader,
			Double amountFromInvoiceLine,
			GenericSpecialChargePrice genericSpecialChargePrice)
			throws ServerArchipelException {
		
		fillManualSpecialChargeInvoiceLineInfo(trans, 
				invoiceLineSpecialCharge, 
				specialCharge, 
				invoiceHeader,
				amountFromInvoiceLine,
				null,
				null,
				genericSpecialChargePrice);
		
		int invoiceLineNumber = getNextLineNumber(trans, invoiceHeader.getID(),
				16);
		invoiceLineSpecialCharge.setLineNumber(invoiceLineNumber);

		fillRelatedTaxGroup(trans, invoiceLineSpecialCharge,
				specialCharge.getID());
		
		invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
	}

    /**
     * Fill special charge invoice line.
     *
     * @throws ServerArchipelException
     */
    public void fillManualSpecialChargeInvoiceLineInfo(Transaction trans, InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, InvoiceHeader invoiceHeader, Double amountFromInvoiceLine, Double adjAmountFromInvoiceLine,
                                                       ReasonCode adjReasonCode, GenericSpecialChargePrice generalSpecialChargePrice) throws ServerArchipelException {
        // Description comes from the customer's language, else the plant's, else stays null.
        Customer customer = invoiceHeader.getCustomer();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        String description = null;
        Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();

        if (specialCharge.getDescription(customer.getLanguage()) != null) {
            description = specialCharge.getDescription(customer.getLanguage()).getDescription();
        } else if (specialCharge.getDescription(plantLanguage) != null) {
            description = specialCharge.getDescription(plantLanguage).getDescription();
        }

        double percentage = 0;
        double amountForSpecialChargeLine = 0;
        double adjAmountForSpecialChargeLine = 0;
        double overAmount = 0;

        if (!specialCharge.isFixedAmount()) {

            // A price-list entry overrides the charge's own percentage, minimum and maximum; -999
            // marks a bound that doesn't apply.
            percentage = generalSpecialChargePrice != null ? generalSpecialChargePrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());

            double spcMinAmount = generalSpecialChargePrice != null && generalSpecialChargePrice.getMinimumAmount() != -999 ? generalSpecialChargePrice.getMinimumAmount() :
                    specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999;

            double spcMaxAmount = generalSpecialChargePrice != null && generalSpecialChargePrice.getMaximumAmount() != -999 ? generalSpecialChargePrice.getMaximumAmount() :
                    specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999;

            // Example with 2 decimals: base 250 at 4% gives 10.00; a minimum of 15 lifts it to 15;
            // a maximum of 12 over a minimum of 5 caps 20 at 12. Bounds apply only to a positive
            // base, and the maximum only when above the minimum.
            if (amountFromInvoiceLine != null && amountFromInvoiceLine != 0) {
                overAmount = amountFromInvoiceLine;
                amountForSpecialChargeLine = roundTotalAmntInvoice == 3 ? ABSUtil.round((overAmount * percentage) / 100, 0) : ABSUtil.round((overAmount * percentage) / 100, decimals);
                if (amountForSpecialChargeLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999)
                    amountForSpecialChargeLine = spcMinAmount;
                if (amountForSpecialChargeLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999)
                    amountForSpecialChargeLine = spcMaxAmount;
                // With setting 3 the result, even after a minimum or maximum replaced it, goes
                // through ABSUtil.round5 and is rounded to 0 decimals again.
                if (roundTotalAmntInvoice == 3) amountForSpecialChargeLine = ABSUtil.round5(amountForSpecialChargeLine);
                if (roundTotalAmntInvoice == 3) amountForSpecialChargeLine = ABSUtil.round(amountForSpecialChargeLine, 0);
            }

            // The adjusted amount always rounds to currency decimals, even with setting 3, and
            // overAmount ends up as the adjusted base when both bases are given.
            if (adjReasonCode != null && adjAmountFromInvoiceLine != null && adjAmountFromInvoiceLine != 0) {
                overAmount = adjAmountFromInvoiceLine;
                adjAmountForSpecialChargeLine = ABSUtil.round((adjAmountFromInvoiceLine * percentage) / 100, decimals);
                if (adjAmountForSpecialChargeLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999)
                    adjAmountForSpecialChargeLine = spcMinAmount;
                if (adjAmountForSpecialChargeLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999)
                    adjAmountForSpecialChargeLine = spcMaxAmount;
            }

        } else {
            // Fixed charges ignore both bases: the price-list price if given, else the amount
            // active on the invoice date, rounded to currency decimals, with percentage and over
            // amount 0.
            overAmount = 0;
            percentage = 0;
            amountForSpecialChargeLine = generalSpecialChargePrice == null ? specialCharge.getActiveAmount(invoiceHeader.getInvoiceDate()) : generalSpecialChargePrice.getPrice();
            amountForSpecialChargeLine = ABSUtil.round(amountForSpecialChargeLine, decimals);
        }
        // The values set after this call win over any defaults it sets.
        invoiceLineSpecialCharge.fillDefaultValuesSpecialCharges();
        invoiceLineSpecialCharge.setInvoiceLineType(getInvoiceLineTypeSC(trans));
        invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
        invoiceLineSpecialCharge.setCode(specialCharge.getCode());
        invoiceLineSpecialCharge.setDescription(description);
        invoiceLineSpecialCharge.setAmount(amountForSpecialChargeLine);
        invoiceLineSpecialCharge.setOverAmount(overAmount);

        // Adjustment fields are written whenever a reason and an adjusted base are passed, so a
        // zero base still writes adjustment 0 with the reason.
        if (adjReasonCode != null && adjAmountFromInvoiceLine != null) {
            invoiceLineSpecialCharge.setAdjustmentAmount(adjAmountForSpecialChargeLine);
            invoiceLineSpecialCharge.setAdjustmentReason(adjReasonCode);
        }
        // The line counts toward the minimum only when both the type 16 line type and the charge
        // allow it.
        invoiceLineSpecialCharge.setSubjectToMinimum(getInvoiceLineTypeSC(trans).isIncludeInMinimumCalc() && specialCharge.isIncludeInInvoiceMinimum());
        invoiceLineSpecialCharge.setTurnoverGroup(null);
        invoiceLineSpecialCharge.setPercentage(percentage);

        invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
    }

    /**
     * see updateMinimumInvoiceAmountLines( Transaction trans,  InvoiceHeader invoiceHeader,
     * boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate )
     *
     * @throws ServerArchipelException
     */
    public void updateMinimumInvoiceAmountLines(Transaction trans, InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines) throws ServerArchipelException {
        // Overload for calls that aren't PDA-only.
        updateMinimumInvoiceAmountLines(trans, invoiceHeader, alsoCreate, updateTaxLines, false);
    }

    /**
     * see updateMinimumInvoiceAmountLines( Transaction trans,  InvoiceHeader invoiceHeader,
     * boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate, boolean newManualInvoice )
     *
     * @throws ServerArchipelException
     */
    public void updateMinimumInvoiceAmountLines(Transaction trans, InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate) throws ServerArchipelException {
        // Overload for an invoice that isn't a new manual one.
        updateMinimumInvoiceAmountLines(trans, invoiceHeader, alsoCreate, updateTaxLines, calledFromPDAonlyTOCreate, false);
    }

    /**
     * Update or create if needed the minimum amount line.
     *
     * @throws ServerArchipelException
     */
    public void updateMinimumInvoiceAmountLines(Transaction trans, InvoiceHeader invoiceHeader, boolean alsoCreate, boolean updateTaxLines, boolean calledFromPDAonlyTOCreate, boolean newManualInvoice) throws ServerArchipelException {

        // Keeps the stored type 17 line in line with the shortfall between the minimum and the
        // stored amounts that count toward it: updates or removes an existing line, or creates one
        // when allowed. The minimum comes from the customer, or from the client's invoice category
        // when the header has a client; 0 returns at once.
        InvoiceLine invoiceLine = null;
        long invoiceHeaderID = invoiceHeader.getID();
        double minInvoiceAmountPerCustomer = 0;

        if (invoiceHeader.getInvoiceHeaderClient() == null) {
            minInvoiceAmountPerCustomer = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
        } else {
            Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
            minInvoiceAmountPerCustomer = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
        }

        if (minInvoiceAmountPerCustomer == 0) return;

        double invoiceAmountsSubjectToMinimum = 0;

        // Sums amounts or adjustments, per getSumOfAmountsOrAdjustments, of this header's lines
        // that are subject to minimum and extended, with three further conditions on line types
        // 14, 18 and 13.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
        sc.addCondition("subjectToMinimum", 1, "Y", 9);
        sc.addCondition("extend", 1, "Y", 9);
        sc.addCondition("invoiceLineType_id", 2, 14, 9);
        sc.addCondition("invoiceLineType_id", 2, 18, 9);
        sc.addCondition("invoiceLineType_id", 2, 13, 9);
        invoiceAmountsSubjectToMinimum = pdInvoiceLine.getSumOfAmountsOrAdjustments(trans, sc);

        sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
        sc.addCondition("invoiceLineType", 1, 17, 9);
        ArrayList oneInvoiceLineVarious = pdInvoiceLine.getCollection(trans, sc);

        // Shortfall rounded to currency decimals and floored at 0: minimum 100 with sum 80 gives
        // 20, with sum 120 gives 0.
        double roundedAmt = ABSUtil.round(minInvoiceAmountPerCustomer - invoiceAmountsSubjectToMinimum, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
        if (roundedAmt < 0) roundedAmt = 0.0;

        //exist already a min. invoice amount line
        if ((oneInvoiceLineVarious != null && !oneInvoiceLineVarious.isEmpty()) || (invoiceHeader.getInvoiceType() == 2 && !newManualInvoice)) {

            // This branch is also entered for an invoice of type 2 that is not a new manual
            // invoice, even when the lookup found no type-17 line; nothing is changed then.
            if (oneInvoiceLineVarious == null || oneInvoiceLineVarious.isEmpty()) return;
            invoiceLine = (InvoiceLine) oneInvoiceLineVarious.get(0);
            invoiceLine.setInvoiceHeader(invoiceHeader);

            // Nothing changes when the stored line plus the counted sum equals the minimum
            // exactly, e.g. a line of 20 with a sum of 80 against 100.
            if (invoiceLine.getAmount() + invoiceAmountsSubjectToMinimum != minInvoiceAmountPerCustomer) {
                if (invoiceLine.isSubjectToMinimum() && invoiceAmountsSubjectToMinimum - minInvoiceAmountPerCustomer < invoiceLine.getAmount()) {
                    // Adds the shortfall to the stored amount, and the copy held in the header's
                    // line list gets the same amount. Example: stored 10, subject sum 80, minimum
                    // 100 gives 30 in the database and in memory.
                    invoiceLine.setAmount(invoiceLine.getAmount() + roundedAmt);
                    pdInvoiceLine.updateAmount(trans, invoiceLine.getID(), invoiceLine.getAmount());

                    if (invoiceHeader.getInvoiceLines().contains(invoiceLine))
                        ((InvoiceLine) invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().indexOf(invoiceLine))).setAmount(invoiceLine.getAmount());
                } else {
                    // Otherwise the line is removed when the sum reaches the minimum or is 0, but
                    // never for type 2 invoices or PDA-only calls; in all other cases it's set to
                    // the shortfall, e.g. sum 70 against 100 gives 30.
                    if ((invoiceAmountsSubjectToMinimum >= minInvoiceAmountPerCustomer || invoiceAmountsSubjectToMinimum == 0) && (invoiceHeader.getInvoiceType() != 2) && (!calledFromPDAonlyTOCreate)) {
                        pdInvoiceLine.remove(trans, invoiceLine.getID());
                        invoiceLine = null;
                    } else {
                        invoiceLine.setAmount(roundedAmt);
                        pdInvoiceLine.updateAmount(trans, invoiceLine.getID(), invoiceLine.getAmount());

                        if (invoiceHeader.getInvoiceLines().contains(invoiceLine))
                            ((InvoiceLine) invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().indexOf(invoiceLine))).setAmount(roundedAmt);
                    }
                }
                //else there is no need to modify anything in this case
            }

        } else if ((invoiceAmountsSubjectToMinimum < minInvoiceAmountPerCustomer || newManualInvoice) && alsoCreate) {

            // Created only when allowed and either the sum falls short or the invoice is new
            // manual; a new manual invoice with sum 120 against 100 gets a line of 0.
            invoiceLine = new InvoiceLineVarious();
            invoiceLine.fillDefaultValuesMinInvoiceAmount();
            invoiceLine.setCode("Min");

            int nextInvoiceLineNumber = getNextLineNumber(trans, invoiceHeader.getID(), 17);
            invoiceLine.setLineNumber(nextInvoiceLineNumber);
            invoiceLine.setInvoiceHeader(invoiceHeader);
            invoiceLine.setAmount(roundedAmt);
            fillManualMinimumInvoiceAmountInvoiceLineInfo(trans, invoiceLine, invoiceHeader.getInvoiceBusinessUnit());
            // The last header line that carries an adjustment reason gives that reason to the new
            // line.
            Iterator it = invoiceHeader.getInvoiceLines().iterator();
            ReasonCode reasonCode = null;
            while (it.hasNext()) {
                InvoiceLine il = (InvoiceLine) it.next();
                if (il.getAdjustmentReason() != null)
                    reasonCode = il.getAdjustmentReason();
            }
            invoiceLine.setAdjustmentReason(reasonCode);

            if (hasContractPO)
                getPurchaseOrder(trans, invoiceLine);
            long id = pdInvoiceLine.createInfo(trans, invoiceLine);
            invoiceLine.setID(id);
            // Only PDA-only calls add the new line to the header's in-memory list.
            if (calledFromPDAonlyTOCreate) {
                invoiceHeader.getInvoiceLines().add(invoiceLine);
            }
        }

        // After a removal invoiceLine is null, so no tax work follows; an unchanged line still
        // gets its tax lines refreshed.
        if (updateTaxLines && invoiceLine != null && !calledFromPDAonlyTOCreate) {
            updateTaxGroupLines(trans, invoiceLine, alsoCreate, true);
        }
    }

    /**
     * Passes 0 instead of the instance's rounding setting.
     */
    private long updateTaxInvoiceLine(Transaction trans, InvoiceLineVarious taxInvoiceLine, String taxGroupCode, int taxType) throws ServerArchipelException {
        return updateTaxInvoiceLine(trans, taxInvoiceLine, taxGroupCode, taxType, 0);
    }

    private long updateTaxInvoiceLine(Transaction trans, InvoiceLineVarious taxInvoiceLine, String taxGroupCode, int taxType, int roundTotalAmntInvoice) throws ServerArchipelException {
        return pdInvoiceLine.updateAmountForTaxInvoiceLine(trans, taxInvoiceLine, taxType, taxGroupCode, roundTotalAmntInvoice);
    }

    /**
     * Finds the first stored type 18 line on the header with the given code; under the US
     * definition it must also have the tax type. Returns null when there is none.
     */
    private InvoiceLineVarious getTaxInvoiceLine(Transaction trans, String taxGroupCode, int taxType, long invoiceHeaderID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
        sc.addCondition("invoiceLineType", 1, 18, 9);

        if (isTaxDefinitionUS()) {
            sc.addCondition("taxType", 1, taxType, 9);
        }

        sc.addCondition("code", 1, taxGroupCode, 9);

        ArrayList oneInvoiceLineVarious = pdInvoiceLine.getCollection(trans, sc);
        if (oneInvoiceLineVarious == null || oneInvoiceLineVarious.size() == 0) return null;

        return (InvoiceLineVarious) oneInvoiceLineVarious.get(0);
    }

    /**
     * Returns ' Tax' for every tax type, so callers joining with a space produce two spaces, e.g.
     * code X gives 'X  Tax'.
     */
    private String getUSTaxLineDescription(int taxType) {
        return " Tax";
    }

    /**
     * see updateTaxGroupLines( Transaction trans, InvoiceLine invoiceLine,
     * boolean alsoCreate, boolean alsoUpdate )
     *
     * @throws ServerArchipelException
     */
    public void updateTaxGroupLines(Transaction trans, InvoiceLine invoiceLine) throws ServerArchipelException {
        // Overload that both creates and updates tax lines.
        updateTaxGroupLines(trans, invoiceLine, true, true);
    }

    /**
     * Maintains one city or county tax line keyed by the authority's code or name and the tax
     * type. An existing line keeps its own number and is recalculated when alsoUpdate; a new one
     * is made only when alsoCreate and both the authority's rate on the invoice date and the base
     * are non-zero.
     */
    protected void updateCityCountyInvoiceLine(Transaction trans, CityCounty cityCounty, Customer customer, int taxType, TaxGroup taxGroup, InvoiceHeader invoiceHeader, boolean alsoUpdate, boolean alsoCreate, boolean splitOnInvoice, int lineNumber, double invoiceLineAmount, CostCenter costCenter, CostCenter oldCostCenter) throws ServerArchipelException {
        if (cityCounty == null) return;

        InvoiceLineVarious taxGroupInvoiceLineLocal = getTaxInvoiceLine(trans, cityCounty.getTaxAuthorityCodeOrName(), taxType, invoiceHeader.getID());

        if (taxGroupInvoiceLineLocal != null) {
            taxGroupInvoiceLineLocal.setInvoiceHeader(invoiceHeader);
            lineNumber = taxGroupInvoiceLineLocal.getLineNumber();

            if (alsoUpdate) {
                long updatedTaxInvLineID = updateTaxInvoiceLine(trans, taxGroupInvoiceLineLocal, taxGroup.getCode(), taxType);

                if (!isSettlementActive() && costCenter != null && updatedTaxInvLineID != -1)
                    createOrUpdateCostCenterInfoForTaxLines(trans, costCenter, taxGroupInvoiceLineLocal, false, oldCostCenter);
            }

        } else if (alsoCreate) {
            // A placeholder group with id -1 is resolved by code in the customer's country.
            if (taxGroup.getID() == -1) {
                taxGroup = getTaxGroupForCode(trans, taxGroup.getCode(), customer.getCountry().getID());
            }

            /// get the active percentage for the taxType and the Active Date !
            double localPercentage = cityCounty.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
            if (localPercentage == 0 || invoiceLineAmount == 0) { // skip this tax group ! it has nothing todo !
                return;
            }
            InvoiceLineVarious invoiceLineCityCountyTaxGroup = new InvoiceLineVarious();
            invoiceLineCityCountyTaxGroup.fillDefaultValuesTaxGroup();
            invoiceLineCityCountyTaxGroup.setInvoiceHeader(invoiceHeader);
            invoiceLineCityCountyTaxGroup.setInvoiceLineType(getInvoiceLineTypeTAX(trans));
            invoiceLineCityCountyTaxGroup.setCode(cityCounty.getTaxAuthorityCodeOrName());
            invoiceLineCityCountyTaxGroup.setDescription(cityCounty.getName() + " " + getUSTaxLineDescription(taxType));

            // Example with 2 decimals: base 200 at 2.5% gives 5.00; this line always rounds to
            // currency decimals.
            double notRoundedAmt = (invoiceLineAmount * localPercentage) / 100;
            invoiceLineCityCountyTaxGroup.setAmount(ABSUtil.round(notRoundedAmt, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            invoiceLineCityCountyTaxGroup.setTurnoverGroup(null);
            invoiceLineCityCountyTaxGroup.setPercentage(localPercentage);

            // With split tax a fresh number in the tax window is taken, otherwise the number
            // passed in, the state line's, is shared.
            if (splitOnInvoice) {
                lineNumber = getNextLineNumber(trans, invoiceHeader.getID(), 18);
            }
            invoiceLineCityCountyTaxGroup.setLineNumber(lineNumber);
            invoiceLineCityCountyTaxGroup.setTaxType(taxType);
            invoiceLineCityCountyTaxGroup.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
            invoiceLineCityCountyTaxGroup.setOverAmount(invoiceLineAmount);
            pdInvoiceLine.createInfo(trans, invoiceLineCityCountyTaxGroup);

            if (!isSettlementActive() && costCenter != null)
                createOrUpdateCostCenterInfoForTaxLines(trans, costCenter, invoiceLineCityCountyTaxGroup, true, oldCostCenter);
        }
    }

    /**
     * Writes one invoice-line cost-center row and one weekly report row for a tax line. The first
     * value of each sum list is the taxed base for this cost center; the amount is that base times
     * the line's percentage and the quantity is the base itself, e.g. base 300 at 8% gives 24.00
     * and quantity 300.
     */
    protected void createCostCenterRecordsForTaxLines(Transaction trans, CostCenter costCenter, InvoiceLineVarious taxInvoiceLine) throws ServerArchipelException {
        ArrayList sumAmtAndQty = pdInvoiceLine.getSumAmountAndQtyForTaxAndCostCenter(trans, taxInvoiceLine.getInvoiceHeader().getID(), taxInvoiceLine.getCode(), costCenter.getID());
        if (sumAmtAndQty != null) {

            CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();

            double amount = ABSUtil.round(((Double) sumAmtAndQty.get(0)) * taxInvoiceLine.getPercentage() / 100, taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
            ccil.setAmount(amount);
            ccil.setQuantity(((Double) sumAmtAndQty.get(0)));
            ccil.setCostCenter(costCenter);

            ArrayList allCCILines = new ArrayList();
            allCCILines.add(ccil);

            pdInvoiceLine.createCostCenterInvoiceLines(trans, taxInvoiceLine.getID(), allCCILines);
        }

        // fill the report as well

        java.sql.Date endDate = taxInvoiceLine.getInvoiceHeader().getEndDate();
        // The week comes from the header end date, or the invoice date when there is none.
        if (endDate == null) {
            endDate = taxInvoiceLine.getInvoiceHeader().getInvoiceDate();
        }

        ArrayList sumAmtAndQtyPerWeek = pdInvoiceLine.getSumAmountAndQtyForTaxAndCostCenter(trans, taxInvoiceLine.getInvoiceHeader().getID(), taxInvoiceLine.getCode(), costCenter.getID(), ABSUtil.getYearNumberOfWeek(endDate), ABSUtil.getWeekNumber(endDate));
        if (sumAmtAndQtyPerWeek != null) {
            CostCenterReport ccr = new CostCenterReport();
            double amount = ABSUtil.round(((Double) sumAmtAndQtyPerWeek.get(0)) * taxInvoiceLine.getPercentage() / 100, taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
            ccr.setAmount(amount);
            ccr.setQuantity(((Double) sumAmtAndQtyPerWeek.get(0)));
            ccr.setCostCenter(costCenter);
            ccr.setYear(ABSUtil.getYearNumberOfWeek(endDate));
            ccr.setWeek(ABSUtil.getWeekNumber(endDate));

            ArrayList allCCRLines = new ArrayList();
            allCCRLines.add(ccr);
            pdInvoiceLine.createCostCenterReport(trans, taxInvoiceLine.getID(), allCCRLines);
        }
    }

    
    /**
     * A just-created tax line gets fresh records for the new cost center, with its amount and
     * billed quantity, after all its rows are deleted. An existing line has the old cost center's
     * rows rebuilt, then the new cost center's rows deleted if present and rebuilt.
     */
    protected void createOrUpdateCostCenterInfoForTaxLines(Transaction trans, CostCenter newCostCenter, InvoiceLineVarious taxInvoiceLine, boolean justCreated, CostCenter oldCostCenter) throws ServerArchipelException {
		if( justCreated ) {
			createCostCenterRecords(trans, taxInvoiceLine, true, newCostCenter, taxInvoiceLine.getAmount(), taxInvoiceLine.getBilledQty());
		}else{
			//the tax line already existed, replace its cost center records
			if( oldCostCenter != null ) {
				pdInvoiceLine.deleteCostCenterInfo(trans, taxInvoiceLine.getID(), oldCostCenter.getID());
				createCostCenterRecordsForTaxLines(trans, oldCostCenter, taxInvoiceLine);
			}
			CostCenterInvoiceLine costCenterInvoiceLine = pdInvoiceLine.getCostCenterInvoiceLine(trans, taxInvoiceLine.getID(), newCostCenter.getID());
			if( costCenterInvoiceLine != null ){
				pdInvoiceLine.deleteCostCenterInfo(trans, taxInvoiceLine.getID(), newCostCenter.getID());
			}
			createCostCenterRecordsForTaxLines(trans, newCostCenter, taxInvoiceLine);
		}
    }

    /**
     * Overload without an old cost center.
     */
    public void updateTaxGroupLines(Transaction trans, InvoiceLine invoiceLine, boolean alsoCreate, boolean alsoUpdate) throws ServerArchipelException {
		updateTaxGroupLines(trans,  invoiceLine, alsoCreate, alsoUpdate, null);
    }

    /**
     * Recalculates stored tax lines for the tax group of one line. Nothing happens unless the
     * plant has a tax sequence, the customer is taxable, the line has a tax group and is extended,
     * and a taxable country is known. The US definition keeps a line per state and tax type plus
     * city and county lines; otherwise one line per tax group code.
     */
    public void updateTaxGroupLines(Transaction trans, InvoiceLine invoiceLine, boolean alsoCreate, boolean alsoUpdate, CostCenter oldCostCenter) throws ServerArchipelException {
		if( !isTaxInvoiceLineTypeDefinedForPlant(trans) ) return;
	
		// Refreshes the plant-wide country; only the US definition changes it.
		refreshTaxableCountry(trans);
	
		if( invoiceLine.getInvoiceHeader().getCustomer().isTaxable() && invoiceLine.getTaxGroup() != null && taxableCountry != null && invoiceLine.isExtend() ) {
			InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
			Customer customer = invoiceHeader.getCustomer();
			int lineNumber = 0;
		
			String taxGroupCode = null;
			if( invoiceLine.getTaxGroup() != null ) taxGroupCode = invoiceLine.getTaxGroup().getCode();
			// The line's group is re-read by code in the customer's country; null when that
			// country has none.
			TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, customer.getCountry().getID());
		
			int taxType = invoiceLine.getTaxType();
			// Base over the header for this tax type and code; US city and county lines use it as
			// their base.
			double overAmount = pdInvoiceLine.getAmountForTax(trans, invoiceHeader.getID(), taxType, taxGroupCode);
		
			boolean justCreated = false;
			if( isTaxDefinitionUS() ) {
				// Without tax states on the US part of the header nothing is done; that part must
				// exist, as fillManualInvoiceHeaderInfo creates it under the US definition.
				States states = invoiceHeader.getInvoiceHeaderUS().getTaxStates();
				if( states == null ) return;
				pdStates.loadInfo(trans, states);
			
				double overAmountForStates = 0.0;
				if( taxGroup != null ) {
					overAmountForStates = pdInvoiceLine.getAmountForStatesForTaxUS(trans, invoiceHeader.getID(), taxType, taxGroup.getID(), states.getID());
				}

				boolean splitOnInvoice = states.isSplitTaxOnInvoice();
			
				// Suppression applies only when loadStatesTaxGroup has listed this group.
				boolean isSuppressStateTax = false;
				if( taxGroup != null && suppressPerTaxGroup != null && suppressPerTaxGroup.size() > 0)
					isSuppressStateTax = suppressPerTaxGroup.contains(taxGroup);
			
				InvoiceLineVarious taxGroupInvoiceLineStates = getTaxInvoiceLine(trans, states.getCode(), taxType, invoiceHeader.getID());
			
				// When the tax line for the state already exists, its line number
				// is reused for the city and county lines

				lineNumber = getNextLineNumber(trans, invoiceHeader.getID(), 18);				

				if( taxGroupInvoiceLineStates != null ) {
					taxGroupInvoiceLineStates.setInvoiceHeader( invoiceHeader );

					lineNumber = taxGroupInvoiceLineStates.getLineNumber();

					// When updating, a -1 result drops the state line so no cost-center work
					// follows; without update a suppressed group's state line is removed.
					if( alsoUpdate ) {
						long updatedTaxInvLineID = pdInvoiceLine.updateAmountForStatesTaxInvoiceLine(trans, taxGroupInvoiceLineStates, overAmountForStates, roundTotalAmntInvoice);
						if( updatedTaxInvLineID == -1 )
							taxGroupInvoiceLineStates = null;
					}else if( isSuppressStateTax ){
						pdInvoiceLine.remove(trans,taxGroupInvoiceLineStates.getID());
						taxGroupInvoiceLineStates = null;
					}

				}else if( alsoCreate ) {

					double percentage = states.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate() );
					// A state line with a zero base is created only when zeroLines is set;
					// suppression keeps the line but with 0 percent and amount 0. Example: base
					// 400 at 6% gives 24.00, or 24 with setting 3.
					if( overAmountForStates != 0 || zeroLines ) {

						taxGroupInvoiceLineStates = new InvoiceLineVarious();
						taxGroupInvoiceLineStates.fillDefaultValuesTaxGroup();
						taxGroupInvoiceLineStates.setInvoiceHeader(invoiceHeader);
						taxGroupInvoiceLineStates.setInvoiceLineType(getInvoiceLineTypeTAX(trans));
						taxGroupInvoiceLineStates.setCode(states.getCode());
						taxGroupInvoiceLineStates.setDescription(states.getCode() + " " + getUSTaxLineDescription(taxType));
						taxGroupInvoiceLineStates.setPercentage((isSuppressStateTax ? 0 : percentage));
						double notRoundedAmt = overAmountForStates * (isSuppressStateTax ? 0 : percentage/100);
						taxGroupInvoiceLineStates.setAmount( roundTotalAmntInvoice == 3 ? ABSUtil.round(notRoundedAmt, 0) : ABSUtil.round(notRoundedAmt, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) );
						taxGroupInvoiceLineStates.setTurnoverGroup(null);
						taxGroupInvoiceLineStates.setLineNumber(lineNumber);
						taxGroupInvoiceLineStates.setTaxType(taxType);
						taxGroupInvoiceLineStates.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
						taxGroupInvoiceLineStates.setOverAmount(overAmountForStates);
						pdInvoiceLine.createInfo(trans, taxGroupInvoiceLineStates);
						justCreated = true;
					}

				}
			
				// Cost-center records are kept only for InvoiceLineVarious lines with a cost
				// center while settlement is off.
				CostCenter costCenter = null;
				if( !isSettlementActive() && invoiceLine instanceof InvoiceLineVarious && ((InvoiceLineVarious)invoiceLine).getCostCenter() != null ) {
					costCenter = ((InvoiceLineVarious)invoiceLine).getCostCenter();
				}
			
				if( taxGroupInvoiceLineStates != null && (costCenter != null || oldCostCenter != null) ) {
					createOrUpdateCostCenterInfoForTaxLines(trans, costCenter, taxGroupInvoiceLineStates, justCreated, oldCostCenter);
				}
			
				if( invoiceHeader.getInvoiceHeaderUS() != null ) {
					if( invoiceHeader.getInvoiceHeaderUS().getTaxCity() != null ) {
						pdCityCounty.loadInfo(trans,invoiceHeader.getInvoiceHeaderUS().getTaxCity());
					}

					// City and county lines use the full base overAmount, not the state base, and
					// a missing group is passed as a TaxGroup with id -1.
					updateCityCountyInvoiceLine(trans, invoiceHeader.getInvoiceHeaderUS().getTaxCity(), customer, taxType, (taxGroup != null ? taxGroup : new TaxGroup(-1)), invoiceHeader, alsoUpdate, alsoCreate, splitOnInvoice, lineNumber, overAmount, costCenter, oldCostCenter);
				}
			
				if( invoiceHeader.getInvoiceHeaderUS() != null ) {
					if( invoiceHeader.getInvoiceHeaderUS().getTaxCounty() != null ) {
						pdCityCounty.loadInfo(trans,invoiceHeader.getInvoiceHeaderUS().getTaxCounty());
					}

					updateCityCountyInvoiceLine(trans, invoiceHeader.getInvoiceHeaderUS().getTaxCounty(), customer, taxType, (taxGroup != null ? taxGroup : new TaxGroup(-1)), invoiceHeader, alsoUpdate, alsoCreate, splitOnInvoice, lineNumber, overAmount, costCenter, oldCostCenter);
				}
			}else{
			
				// Outside the US definition the base is the EU amount for this group code, and the
				// existing line is looked up with tax type 0.
				double overAmountForStates = 0.0;
				if( taxGroup != null ) {
					overAmountForStates = pdInvoiceLine.getAmountForStatesForTaxEU(trans, invoiceHeader.getID(), taxGroup.getCode());
				}
				// For Belgian debtors the taxable amount is reduced by the credit limit percentage
                if( invoiceHeader.getDebtor() != null && invoiceHeader.getDebtor().getCountry() != null ) {
                    String countryCode = invoiceHeader.getDebtor().getCountry().getCode();
                    if( "BE".equals(countryCode) ) {
                        if( invoiceHeader.getCreditLimitPerc() != 0 ) {
                            // Example: base 1000 with credit limit percentage 2 becomes 980, and
                            // 980 is added to the header's total excluding VAT.
                            overAmountForStates = overAmountForStates - invoiceHeader.getCreditLimitPerc()*overAmountForStates/100;
                            invoiceHeader.setTotalAmountExclVAT( (invoiceHeader.getTotalAmountExclVAT() + overAmountForStates) );
                        }
                    }
                }
                InvoiceLineVarious taxGroupInvoiceLine = null;

                taxGroupInvoiceLine = ( taxGroup != null ? getTaxInvoiceLine(trans, taxGroup.getCode(), 0, invoiceHeader.getID()) : null);
                if( taxGroupInvoiceLine != null ) {
                    taxGroupInvoiceLine.setInvoiceHeader(invoiceHeader);
                    if( alsoUpdate ) {
                        long updatedTaxInvLineID = updateTaxInvoiceLine(trans, taxGroupInvoiceLine, taxGroup.getCode(), taxType, roundTotalAmntInvoice);
                        if( updatedTaxInvLineID == -1 )
                            taxGroupInvoiceLine = null;
                    }
                }else{
                    if( alsoCreate ) {
                        // A credit note takes the rate valid on the credited invoice's date,
                        // loading that header's minimal data first when its date is missing.
                        if( invoiceHeader.getCreditedInvoiceHeader() != null && invoiceHeader.getCreditedInvoiceHeader().getInvoiceDate() == null ) {
                            pdInvoiceHeader.loadMinInfo(trans, invoiceHeader.getCreditedInvoiceHeader());
                        }
                        double percentage = ( taxGroup != null ? taxGroup.getActiveTaxRate(invoiceHeader.getCreditedInvoiceHeader() != null ? invoiceHeader.getCreditedInvoiceHeader().getInvoiceDate() : invoiceHeader.getInvoiceDate()) : 0.0 );
                        // Created only for a non-zero rate and base, e.g. base 500 at 21% gives
                        // 105.00.
                        if( percentage != 0 && overAmountForStates != 0 ) {
                            taxGroupInvoiceLine = new InvoiceLineVarious();
                            taxGroupInvoiceLine.fillDefaultValuesTaxGroup();
                            taxGroupInvoiceLine.setInvoiceHeader(invoiceHeader);
                            taxGroupInvoiceLine.setInvoiceLineType(getInvoiceLineTypeTAX(trans));
                            taxGroupInvoiceLine.setCode(taxGroup.getCode());
                            taxGroupInvoiceLine.setDescription(taxGroup.getDescription());
                            double notRoundedAmt = overAmountForStates * percentage/100;
                            taxGroupInvoiceLine.setOverAmount(overAmountForStates);
                            taxGroupInvoiceLine.setAmount(roundTotalAmntInvoice == 3 ? ABSUtil.round(notRoundedAmt, 0) : ABSUtil.round(notRoundedAmt, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                            taxGroupInvoiceLine.setTurnoverGroup(null);
                            taxGroupInvoiceLine.setPercentage(percentage);
                            lineNumber = getNextLineNumber(trans, invoiceHeader.getID(), 18);
                            taxGroupInvoiceLine.setLineNumber(lineNumber);
                            taxGroupInvoiceLine.setTaxType(taxType);

                            // Unlike the other derived lines, the processing BU here is the
                            // session's current one.
                            taxGroupInvoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
                            pdInvoiceLine.createInfo(trans, taxGroupInvoiceLine);
                            justCreated = true;
                        }
                    }
                }
            
                // Cost-center records follow only for lines of type 15 or 16 with a cost center
                // while settlement is off.
                if( taxGroupInvoiceLine != null  && !isSettlementActive() && (invoiceLine.getInvoiceLineType().getType() == 15 || invoiceLine.getInvoiceLineType().getType() == 16) && ((InvoiceLineVarious)invoiceLine).getCostCenter() != null ) {
                    createOrUpdateCostCenterInfoForTaxLines(trans, ((InvoiceLineVarious)invoiceLine).getCostCenter(), taxGroupInvoiceLine, justCreated, oldCostCenter);
                }
            }
        }
    }

    /**
     * Numbers a product line in the window of its type, fills it by type, stores it, then adds
     * cost-center records and tax lines as needed. Types without a fill branch, other than 19, are
     * stored as they come.
     */
    public InvoiceLineProduct addManualInvoiceLineProduct(Transaction trans, InvoiceLineProduct invoiceLineProduct, boolean updateForMinimumInvoiceAmount, boolean updateTaxLines) throws Exception {
        int type = invoiceLineProduct.getInvoiceLineType().getType();

        int invoiceLineNumber = getNextLineNumber(trans, invoiceLineProduct.getInvoiceHeader().getID(), type );
        invoiceLineProduct.setLineNumber(invoiceLineNumber);

        if( type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11 || type == 26 || type == 30 ) {
            fillManualPSFMInvoiceLineInfo(trans, invoiceLineProduct);
        }else if( type == 3 || type == 4 ) {
            fillManualWEIGHTInvoiceLineInfo(trans, invoiceLineProduct);
        }else if( type == 19 ) {
            fillRelatedTaxGroup(trans, invoiceLineProduct, -1);
        }

        // The purchase-order lookup is skipped for line type ids 18 and 14; these compare the line
        // type's id, not its type number.
        if( hasContractPO && invoiceLineProduct.getInvoiceLineType().getID() != 18 && invoiceLineProduct.getInvoiceLineType().getID() != 14 ) {
            getPurchaseOrder(trans, invoiceLineProduct);
        }

        long id = pdInvoiceLine.create(trans, invoiceLineProduct);
        invoiceLineProduct.setID(id);

        if( !isSettlementActive() && invoiceLineProduct.getCostCenter() != null ) {
            createCostCenterRecords(trans, invoiceLineProduct);
        }

        if( updateTaxLines ) {
            // alsoUpdate is passed as updateTaxLines, which is true at this point.
            updateTaxGroupLines(trans, invoiceLineProduct, true, updateTaxLines);
        }

        return invoiceLineProduct;
    }

    /**
     * Numbers and stores a miscellaneous line: code a single space, extended, adjustable, counted
     * toward the minimum as its line type says; no purchase-order lookup happens here.
     */
    public InvoiceLineVarious addManualInvoiceLineVarious(Transaction trans, InvoiceLineVarious invoiceLineVarious, boolean updateForMinimumInvoiceAmount, boolean updateTaxLines) throws Exception {
        int type = invoiceLineVarious.getInvoiceLineType().getType();

        int invoiceLineNumber = getNextLineNumber(trans, invoiceLineVarious.getInvoiceHeader().getID(), type );
        invoiceLineVarious.setLineNumber(invoiceLineNumber);
        invoiceLineVarious.setCode(" ");
        invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.getInvoiceLineType().isIncludeInMinimumCalc() );
        invoiceLineVarious.setExtend(true);
        invoiceLineVarious.setAdjustmentPermitted(true);

        Customer customer = invoiceLineVarious.getInvoiceHeader().getCustomer();
        // Under the US definition a type 15 line keeps its tax group only when the customer's
        // state lists it for this line type.
        if( type == 15 && isTaxDefinitionUS() && customer.getStates() != null ) {
            ArrayList statesTaxGroups = pdTaxGroup.loadStatesTaxGroups(trans, customer.getStates().getID(), invoiceLineVarious.getInvoiceLineType().getID());
            if( !statesTaxGroups.contains(invoiceLineVarious.getTaxGroup()) ) {
                invoiceLineVarious.setTaxGroup(null);
            }
        }

        long id = pdInvoiceLine.create(trans, invoiceLineVarious);
        invoiceLineVarious.setID(id);

        if( !isSettlementActive() && invoiceLineVarious.getCostCenter() != null ) {
            createCostCenterRecords(trans, invoiceLineVarious);
        }

        if( updateTaxLines ) {
            updateTaxGroupLines(trans, invoiceLineVarious, true, updateTaxLines);
        }

        return invoiceLineVarious;
    }

    /**
     * Deletes the line's cost-center rows first and uses the line's own cost center, amount and
     * billed quantity.
     */
    public void createCostCenterRecords(Transaction trans, InvoiceLine invoiceLine) throws ServerArchipelException {
        createCostCenterRecords(trans, invoiceLine, true, invoiceLine.getCostCenter(), invoiceLine.getAmount(), invoiceLine.getBilledQty());
    }

    public void createCostCenterRecords(Transaction trans, InvoiceLine invoiceLine, boolean deleteRecordsFirst) throws ServerArchipelException {
        createCostCenterRecords(trans, invoiceLine, deleteRecordsFirst, invoiceLine.getCostCenter(), invoiceLine.getAmount(), invoiceLine.getBilledQty());
    }

    /**
     * Writes one weekly report row and one invoice-line row, both with the given cost center,
     * amount and quantity, after deleting all existing rows when deleteRecordsFirst.
     */
    public void createCostCenterRecords(Transaction trans, InvoiceLine invoiceLine, boolean deleteRecordsFirst, CostCenter costCenter, double amount, double quantity) throws ServerArchipelException {
        if( deleteRecordsFirst ) {
            pdInvoiceLine.deleteCostCenterInfo(trans, invoiceLine.getID());
        }

        Date endDate = invoiceLine.getInvoiceHeader().getEndDate();
        if( endDate == null ) {
            endDate = invoiceLine.getInvoiceHeader().getInvoiceDate();
        }

        CostCenterReport ccr = new CostCenterReport();
        ccr.setAmount(amount);
        ccr.setQuantity(quantity);
        ccr.setCostCenter(costCenter);
        ccr.setYear(ABSUtil.getYearNumberOfWeek(endDate));
        ccr.setWeek(ABSUtil.getWeekNumber(endDate));

        ArrayList allCCRLines = new ArrayList();
        allCCRLines.add(ccr);
        pdInvoiceLine.createCostCenterReport(trans, invoiceLine.getID(), allCCRLines);

        CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
        ccil.setAmount(amount);
        ccil.setQuantity(quantity);
        ccil.setCostCenter(costCenter);

        ArrayList allCCILines = new ArrayList();
        allCCILines.add(ccil);
        pdInvoiceLine.createCostCenterInvoiceLines(trans, invoiceLine.getID(), allCCILines);
    }

    /**
     * A null plant sequence means the plant has no special-charge line type, and the update
     * methods then skip those lines.
     */
    public boolean isSpecialChargeInvoiceLineTypeDefinedForPlant(Transaction trans) throws ServerArchipelException {
        Integer spCHarges = getSeqSpecialCharges(trans);
        return (spCHarges != null);
    }

    /**
     * A null plant sequence means no tax line type, and updateTaxGroupLines then returns at once.
     */
    public boolean isTaxInvoiceLineTypeDefinedForPlant(Transaction trans) throws ServerArchipelException {
        Integer spTaxes = getSeqTaxes(trans);
        return (spTaxes != null);
    }

    public boolean isMinInvAmountInvoiceLineTypeDefinedForPlant(Transaction trans) throws ServerArchipelException {
        Integer spMinAmnt = getSeqMinimumAmount(trans);
        return (spMinAmnt != null);
    }

    /**
     * A failing customer-language lookup is only logged, and -1 is passed as customer language.
     */
    public ArrayList getInvoiceLineCodeAndDescription(Transaction trans, int type, long itemID, long plpcID, long customerID) throws ServerArchipelException {
        Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
        long plantLanguageID = plantLanguage.getID();
        long customerLanguageID = -1;
        try {
            customerLanguageID = HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "LANGUAGE_ID", Long.valueOf(customerID));
        }catch (Exception ex) {
           ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return pdInvoiceLine.getInvoiceLineCodeAndDescription(trans, type, itemID, plpcID, customerLanguageID, plantLanguageID);
    }

    /**
     * Returns the group stored for the code and country, or a new TaxGroup with just that code
     * set; fillRelatedTaxGroup tells the two apart by a non-positive id.
     */
    protected TaxGroup getTaxGroupForCode(Transaction trans, String taxGroupCode, long countryID) throws ServerArchipelException {
        TaxGroup taxGroup = new TaxGroup();
        taxGroup.setCode(taxGroupCode);

        TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, countryID);
        if( foundTaxGroup != null )
            return foundTaxGroup;

        return taxGroup;
    }

    /**
     * Same lookup in its own transaction; after an exception the handler runs and the code-only
     * group is returned.
     */
    protected TaxGroup getTaxGroupForCode(String taxGroupCode, long countryID) throws ServerArchipelException {
        Transaction trans = null;

        TaxGroup taxGroup = new TaxGroup();
        taxGroup.setCode(taxGroupCode);

        try {
            trans = TransactionManager.getInstance().getTransaction(session);

            TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, countryID);
            if( foundTaxGroup != null )
                return foundTaxGroup;

            return taxGroup;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }

        return taxGroup;
    }

	/**
	 * Refreshes the invoice of the changed line and updates its virtual lines:
	 * 1. the special charge lines
	 * 2. the minimum invoice amount line
	 * 3. the tax lines (per state, city and county and per tax type for US
	 * tax definitions, per tax group otherwise)
	 */
	public InvoiceHeader getVirtualInvoiceHeader(Transaction trans,
			InvoiceLine changedInvoiceLine, boolean newLine)
			throws ServerArchipelException {

		/*********************************************************************
		 * Obtain Invoice Header
		 *********************************************************************/
		InvoiceHeader invoiceHeader = changedInvoiceLine
				.getInvoiceHeader();
		// States, city and county authorities with an empty code are treated as not yet loaded and
		// are loaded here, so their codes and rates are usable below.
		if ((invoiceHeader.getCustomer().getStates() != null)
				&& ("".equals(invoiceHeader.getCustomer().getStates().getCode()))) {
			pdStates.load(trans, invoiceHeader.getCustomer()
					.getStates());
		}
		if ((invoiceHeader.getCustomer().getCityTaxAuthority() != null)
				&& ("".equals(invoiceHeader.getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))) {
			pdCityCounty.load(trans, invoiceHeader.getCustomer()
					.getCityTaxAuthority());
		}
		if ((invoiceHeader.getCustomer().getCountyTaxAuthority() != null)
				&& ("".equals(invoiceHeader.getCustomer()
						.getCountyTaxAuthority().getTaxAuthorityCode()))) {
			pdCityCounty.load(trans, invoiceHeader.getCustomer()
					.getCountyTaxAuthority());
		}
		/***********************************************************************************
		 * Special charges - the case when they are changed and/or we are adding
		 * a new one
		 ***********************************************************************************/
		invoiceHeader.getCurrency()
				.getInvoiceAmountDecimals();
		// Works on the header's own list: derived lines are replaced at their index or appended
		// and carry db flags instead of being written. A new line is put at index 0 so the sums
		// include it.
		ArrayList allInvoiceLines = invoiceHeader.getInvoiceLines();
		if (newLine) {
			allInvoiceLines.add(0, changedInvoiceLine);
		}
		InvLineAndIndex invLineAndIndex = null;
		Integer spCharges = getSeqSpecialCharges(trans);
		if (spCharges != null) {
			InvoiceLineVarious invoiceLineSpecialCharge = null;
			// Only the changed line's special charges are refreshed, and only when it has some;
			// price lists of kind 10 active at the header end date are loaded once for all of
			// them.
			if ((changedInvoiceLine.getAllSpecialCharges()) != null) {
				CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(
						invoiceHeader.getCustomer(),
						spChargeAppliedToSpChargeInvLine);
				boolean updateSpChargePerSpChargeLine = (custSpChargeAppliedToSpChargeInvLine != null);

				Iterator itSpecialCharge = changedInvoiceLine
						.getAllSpecialCharges().iterator();
				ArrayList specialChargePriceLists = pdPrices
						.getAllActivePriceLists(trans,
								invoiceHeader.getCustomer(),
								10,
								invoiceHeader.getEndDate(), true);
				while (itSpecialCharge.hasNext()) {
					CustomerSpecialCharge specialCharge = (CustomerSpecialCharge) itSpecialCharge
							.next();
					if (specialCharge.isFixedAmount()) {
						continue; // fixed amount charges are skipped
					}
					// Matches by line type and charge code; tax type 0 accepts any tax type.
					invLineAndIndex = getInvoiceLineOfTypeAndCode(
							allInvoiceLines,
							getInvoiceLineTypeSC(trans),
							specialCharge.getCode(),
							0);
					GenericSpecialChargePrice currentPrice = pdPrices
							.findSpecialChargePrice(trans,
									specialChargePriceLists, specialCharge,
									invoiceHeader.getCustomer(),
									invoiceHeader.getEndDate());
					if (invLineAndIndex != null) { // update with current value
						invoiceLineSpecialCharge = invLineAndIndex
								.getInvLineVarious();
						invoiceLineSpecialCharge
								.setInvoiceHeader(invoiceHeader);
						updateVirtualSpecialChargeInvoiceLine(
								invoiceLineSpecialCharge, specialCharge,
								currentPrice);
						// A line created in memory (flag 'I') that ends with no amount, no
						// adjustment and no reason is flagged 'X' instead.
						if ((invoiceLineSpecialCharge.getAmount() == 0)
								&& (invoiceLineSpecialCharge
										.getAdjustmentAmount() == 0)
								&& (invoiceLineSpecialCharge
										.getAdjustmentReason() == null)
								&& (invoiceLineSpecialCharge.getDbFlag() == 'I')) {
							invoiceLineSpecialCharge
									.setDbFlag('X');
						}
						allInvoiceLines.remove(invLineAndIndex.getIndexOf());
						allInvoiceLines.add(invLineAndIndex.getIndexOf(),
								invoiceLineSpecialCharge);
					} else {
						// A missing line is created with amount 0 and appended; it isn't
						// recalculated here, unlike the applied-charge line below.
						invoiceLineSpecialCharge = createVirtualSpecialChargeInvoiceLine(
								trans, invoiceHeader, specialCharge,
								changedInvoiceLine, currentPrice);
						allInvoiceLines.add(invoiceLineSpecialCharge);
					}
				} // end while itSpecialCharge

				/* block for updating special charge per special charge line */
				if (updateSpChargePerSpChargeLine) {
					// The applied charge's line is handled the same way whenever the changed line
					// has any special charges, whether or not it carries that charge.
					invLineAndIndex = getInvoiceLineOfTypeAndCode(
							allInvoiceLines,
							getInvoiceLineTypeSC(trans),
							custSpChargeAppliedToSpChargeInvLine.getCode(),
							0);
					GenericSpecialChargePrice currentPrice = pdPrices
							.findSpecialChargePrice(trans,
									specialChargePriceLists,
									custSpChargeAppliedToSpChargeInvLine,
									invoiceHeader.getCustomer(),
									invoiceHeader.getEndDate());
					if (invLineAndIndex != null) { // update with current value
						invoiceLineSpecialCharge = invLineAndIndex
								.getInvLineVarious();
						invoiceLineSpecialCharge
								.setInvoiceHeader(invoiceHeader);
						updateVirtualSpecialChargeInvoiceLine(
								invoiceLineSpecialCharge,
								custSpChargeAppliedToSpChargeInvLine,
								currentPrice);
						if ((invoiceLineSpecialCharge.getAmount() == 0)
								&& (invoiceLineSpecialCharge
										.getAdjustmentAmount() == 0)
								&& (invoiceLineSpecialCharge
										.getAdjustmentReason() == null)
								&& (invoiceLineSpecialCharge.getDbFlag() == 'I')) {
							invoiceLineSpecialCharge
									.setDbFlag('X');
						}
						allInvoiceLines.remove(invLineAndIndex.getIndexOf());
						allInvoiceLines.add(invLineAndIndex.getIndexOf(),
								invoiceLineSpecialCharge);
					} else {
						invoiceLineSpecialCharge = createVirtualSpecialChargeInvoiceLine(
								trans, invoiceHeader,
								custSpChargeAppliedToSpChargeInvLine,
								changedInvoiceLine, currentPrice);
						// A new line for the applied charge is recalculated at once from all lines
						// carrying that charge.
						updateVirtualSpecialChargeInvoiceLine(
								invoiceLineSpecialCharge,
								custSpChargeAppliedToSpChargeInvLine,
								currentPrice);

						allInvoiceLines.add(invoiceLineSpecialCharge);
					}
				}
			} // end special charges
		} // end spCharges permission

		/*************************************************************************************
		 * Minimum invoice amount - the case when is it changed down/up:
		 *************************************************************************************/
		// the minimum invoice amount of the customer
		double minInvoiceAmountPerCustomer = invoiceHeader.getCustomer()
				.getMinimumInvoiceAmount(invoiceHeader);
		// Only with a minimum sequence and a positive customer minimum.
		Integer spMinAmnt = getSeqMinimumAmount(trans);
		if (spMinAmnt != null) {
			if (minInvoiceAmountPerCustomer > 0) {
				double invoiceAmpuntsSubjectToMinimum = 0;
				double invoiceAmpuntsAndAdjSubjectToMinimum = 0;
				ReasonCode adjReason = null;
				boolean deleteMinInvAmountLine = false;
				InvoiceLineVarious invoiceLineSubjectToMinimum = null;
				Iterator it = allInvoiceLines.iterator();
				int indexOfInvLineSubjectToMin = -1;
				int crtLine = -1;
				while (it.hasNext()) {
					InvoiceLine invLine = (InvoiceLine) it.next();
					crtLine++;
					if ((invLine.getInvoiceLineType().getType() == 17)) {
						invoiceLineSubjectToMinimum = (InvoiceLineVarious) invLine;
						indexOfInvLineSubjectToMin = crtLine;
						if (invLine.getLineNumber() == 0) {
							// a minimum amount line without line number is dropped
							deleteMinInvAmountLine = true;
						}
					}
					if (invLine.isIncludeInMinimumInvoiceAmountCalculation()) {
						invoiceAmpuntsSubjectToMinimum += invLine.getAmount();
						if (invLine.getAdjustmentReason() != null) {
							// an adjusted line counts with its adjustment amount
							invoiceAmpuntsAndAdjSubjectToMinimum += invLine
									.getAdjustmentAmount();
							adjReason = invLine.getAdjustmentReason(); // the last found reason is kept
						} else { // consider just original amount
							invoiceAmpuntsAndAdjSubjectToMinimum += invLine
									.getAmount();
						}
					}
				}// end while loop for the calculation
				// the case when there is no min amnt invoice line for
				// this invoice and now there should be one added based on the
				// calculated min amount
				if (invoiceLineSubjectToMinimum == null) {
					// A missing minimum line is only added for invoices not of type 2, when a
					// counted line has an adjustment reason and the adjusted sum lies from 0 up to
					// below the minimum; e.g. minimum 100 and adjusted sum 60 give a line with
					// adjustment 40.
					if ((invoiceHeader.getInvoiceType() != 2)
							&& (adjReason != null)
							&& (invoiceAmpuntsAndAdjSubjectToMinimum >= 0)
							&& (invoiceAmpuntsAndAdjSubjectToMinimum < minInvoiceAmountPerCustomer)
							&& ((invoiceHeader.getInvoiceType() != 2)
									|| !(invoiceAmpuntsSubjectToMinimum < minInvoiceAmountPerCustomer))) {
						invoiceLineSubjectToMinimum = createVirtualMinAmountInvoiceLine(
								trans, invoiceHeader,
								minInvoiceAmountPerCustomer,
								invoiceAmpuntsAndAdjSubjectToMinimum,
								adjReason);
						fillManualMinimumInvoiceAmountInvoiceLineInfo(trans,
								invoiceLineSubjectToMinimum,
								invoiceHeader.getInvoiceBusinessUnit());
						allInvoiceLines.add(invoiceLineSubjectToMinimum);
					}
				}
				// the case when there is an invoice line for minimum amount
				else {
					// The existing line's adjustment is recomputed, and a line created in memory
					// that has nothing left to count is flagged 'X'.
					if (!deleteMinInvAmountLine) {
						invoiceLineSubjectToMinimum
								.setInvoiceHeader(invoiceHeader);
						updateVirtualMinAmountInvoiceLine(
								invoiceLineSubjectToMinimum,
								minInvoiceAmountPerCustomer,
								invoiceAmpuntsSubjectToMinimum,
								invoiceAmpuntsAndAdjSubjectToMinimum,
								adjReason);

						if ((invoiceAmpuntsSubjectToMinimum == 0)
								&& (invoiceAmpuntsAndAdjSubjectToMinimum == 0)
								&& (adjReason == null)
								&& (invoiceLineSubjectToMinimum.getDbFlag() == 'I')) {
							invoiceLineSubjectToMinimum
									.setDbFlag('X');
						}
						// no more amount & adj amount => delete min
						if ((
						// without adjustment
						((invoiceAmpuntsSubjectToMinimum <= 0) && (adjReason == null)) ||
						// with adjustment
								((invoiceAmpuntsAndAdjSubjectToMinimum <= 0) && (adjReason != null))) &&
								// new added
								(invoiceLineSubjectToMinimum.getDbFlag() == 'I')) {
							invoiceLineSubjectToMinimum
									.setDbFlag('X');
						}
						allInvoiceLines.remove(indexOfInvLineSubjectToMin);
						allInvoiceLines.add(indexOfInvLineSubjectToMin,
								invoiceLineSubjectToMinimum);
					} 
					// the case when should be deleted
					else {
						// A minimum line numbered 0 is taken out of the list and, when an adjusted
						// sum still falls short, a fresh virtual line is appended in its place.
						allInvoiceLines.remove(indexOfInvLineSubjectToMin);

						if ((adjReason != null) && (invoiceAmpuntsAndAdjSubjectToMinimum >= 0) && (invoiceAmpuntsAndAdjSubjectToMinimum < minInvoiceAmountPerCustomer)) {
							invoiceLineSubjectToMinimum = createVirtualMinAmountInvoiceLine(
									trans, invoiceHeader,
									minInvoiceAmountPerCustomer,
									invoiceAmpuntsAndAdjSubjectToMinimum,
									adjReason);
							fillManualMinimumInvoiceAmountInvoiceLineInfo(
									trans, invoiceLineSubjectToMinimum,
									invoiceHeader.getInvoiceBusinessUnit());
							allInvoiceLines.add(invoiceLineSubjectToMinimum);
						}
					}
				}
			}
		}
		/*************************************************************************************
		 * Taxes of various - the case when they are changed and/or we are
		 * adding a new one:
		 *************************************************************************************/

		Integer spTaxes = getSeqTaxes(trans);
		// Tax lines are refreshed only with a tax sequence, a debtor without consolidated
		// invoicing, customer states and a taxable country; the states are required outside the US
		// definition too.
		if (spTaxes != null)
			// no tax lines on consolidated invoices
			if (!invoiceHeader.getDebtor().getCustomerBillingInfo()
					.isConsolidatedInvoice()) {
				// Compares the company short name with CustomerCode.AMM, ignoring case; it gates
				// the tax-type rule below.
				boolean isAMM = CustomerCode.AMM.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
				States states = invoiceHeader.getCustomer()
						.getStates();
				InvoiceLineVarious taxInvoiceLine = null;

				// Refreshes the US taxable country for this customer before the check below.
				refreshTaxableCountry(trans,invoiceHeader.getCustomer().getID());				
				if (seqTaxes != null && states != null && taxableCountry != null) {
					// Finds the last type 18 line; if its number is 0 it is removed at the end,
					// unless the non-US branch finds a matching tax line.
					Iterator itInv = allInvoiceLines.iterator();
					int crtLine = -1;
					int indexOfInvLineTax = -1;
					boolean deleteTaxInvLine = false;
					while (itInv.hasNext()) {
						InvoiceLine invoiceLine = (InvoiceLine) itInv.next();
						crtLine++;
						if ((invoiceLine.getInvoiceLineType().getType() == 18)) {
							indexOfInvLineTax = crtLine;
							if (invoiceLine.getLineNumber() == 0) {
								// a tax line without line number is dropped
								deleteTaxInvLine = true;
							}
						}
					}

					// Start on US tax calcs
					if (isTaxDefinitionUS()) {
						// Totals are indexed by tax type, so tax types must lie in 0..3; index 0
						// is summed but no line is made for it. amount and adjamount cover all
						// taxed lines and feed city and county lines; the per-state arrays leave
						// out suppressed groups and feed the state lines.
						double amount[] = new double[4];
						double amountPerState[] = new double[4];
						double adjamount[] = new double[4];
						double adjAmountPerState[] = new double[4];
						ReasonCode[] adjReasonCode = new ReasonCode[4];
						boolean[] existsTaxGroupNotSuppressed = new boolean[4];
						for (int i = 0; i < 4; i++) {
							amount[i] = 0;
							adjamount[i] = 0;
							adjReasonCode[i] = null;
							amountPerState[i] = 0;
							adjAmountPerState[i] = 0;
							existsTaxGroupNotSuppressed[i]=false;
						}
						Iterator it = allInvoiceLines.iterator();
						while (it.hasNext()) {
							InvoiceLine invoiceLine = (InvoiceLine) it.next();
							if ( invoiceLine
									.isExtend()
									&& (invoiceLine.getTaxGroup() != null)
							) {
								// Each taxed line takes its line type's tax type, except under the
								// rule below, which sets 3.
								invoiceLine.setTaxType(invoiceLine
										.getInvoiceLineType().getTaxType());

								// AMM, states with code starting "AL": lines of type 1 with
								// tax group 05, 09 or 11 and sub type 0..5 get tax type 3
								if (isAMM && (states.getCode().startsWith("AL"))
										&& (invoiceLine.getTaxGroup() != null)
										&& ((invoiceLine.getTaxGroup().getCode().equals("05")) ||
												(invoiceLine.getTaxGroup().getCode().equals("09")) ||
												(invoiceLine.getTaxGroup().getCode().equals("11")))
									&& (invoiceLine.getInvoiceLineType().getID() == 1L)
									&& ((invoiceLine.getInvoiceLineSubType() == 0L) || (invoiceLine
											.getInvoiceLineSubType() == 1L)
											|| (invoiceLine
													.getInvoiceLineSubType() == 2L)
											|| (invoiceLine
													.getInvoiceLineSubType() == 3L)
											|| (invoiceLine
													.getInvoiceLineSubType() == 4L) || (invoiceLine
											.getInvoiceLineSubType() == 5L))
									) {
									invoiceLine
											.setTaxType(3);
								}

								amount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								TaxGroup taxGroup = invoiceLine.getTaxGroup();
								// The group is re-read by code in the customer's country before
								// the suppression check, so suppression compares country-specific
								// groups.
								taxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroup.getCode(), changedInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID());
								boolean isSuppressPerTaxGroup=false;
								isSuppressPerTaxGroup = (suppressPerTaxGroup != null && taxGroup!=null)?suppressPerTaxGroup.contains(taxGroup):false;
								if(!isSuppressPerTaxGroup) {
									amountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
									existsTaxGroupNotSuppressed[invoiceLine.getTaxType()]=true;
								}								
								if (invoiceLine.getAdjustmentReason() != null) {
									adjamount[invoiceLine.getTaxType()] += invoiceLine.getAdjustmentAmount();
									if(!isSuppressPerTaxGroup)
										adjAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAdjustmentAmount();
									adjReasonCode[invoiceLine.getTaxType()] = invoiceLine.getAdjustmentReason(); // the last found reason is kept
								} else { // consider just original amount
									adjamount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
									if(!isSuppressPerTaxGroup)
										adjAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								}
							}
						}

						// For tax types 1 to 3, a missing state line is created when either
						// per-state sum is non-zero, and an existing one is updated; a tax type
						// whose groups are all suppressed gets rate 0 and no reason.
						for (int taxType = 1; taxType <= 3; taxType++) {
							invLineAndIndex = getInvoiceLineOfTypeAndCode(
									allInvoiceLines, getInvoiceLineTypeTAX(trans),
									states.getCode(), taxType);
							if (invLineAndIndex == null) {
								if ((amountPerState[taxType] != 0) || (adjAmountPerState[taxType] != 0)) {
									taxInvoiceLine = createVirtualTaxInvoiceLine(
											trans, invoiceHeader,
											states.getCode(),
											states.getCode() + " Tax",
											amountPerState[taxType],
											adjAmountPerState[taxType],
											adjReasonCode[taxType],
											states.getActiveTaxRateValue(
													taxType,
													invoiceHeader.getInvoiceDate()),
											taxType);
									allInvoiceLines.add(taxInvoiceLine);
								}
							} else { // we are in the case when such line
										// already exists and we need to adjust it
								taxInvoiceLine = invLineAndIndex
										.getInvLineVarious();
								taxInvoiceLine.setInvoiceHeader(invoiceHeader);
								updateVirtualTaxInvoiceLine(
										taxInvoiceLine,
										amountPerState[taxType],
										adjAmountPerState[taxType],
										(!existsTaxGroupNotSuppressed[taxType])?null:adjReasonCode[taxType],
										(!existsTaxGroupNotSuppressed[taxType])?0:states.getActiveTaxRateValue(
												taxType,
												invoiceHeader.getInvoiceDate()));
								if ((amountPerState[taxType] == 0) && (adjamount[taxType] == 0)
										&& (adjReasonCode[taxType] == null)
										&& (taxInvoiceLine.getDbFlag() == 'I')) {
									taxInvoiceLine
											.setDbFlag('X');
								}
								allInvoiceLines.remove(invLineAndIndex
										.getIndexOf());
								allInvoiceLines.add(invLineAndIndex
										.getIndexOf(), taxInvoiceLine);
							}
							// *************************************************************************************
							// check for Taxable City/Taxable County
							// *************************************************************************************
							CityCounty city = invoiceHeader
									.getCustomer().getCityTaxAuthority();
	
							// City and county lines exist only where the authority's rate on the
							// invoice date is non-zero; a new one also needs an amount or an
							// adjustment reason for that tax type.
							if (city != null) {
								double localPerc = city
										.getActiveTaxRateValue(taxType,
												invoiceHeader.getInvoiceDate());
				
								if (localPerc != 0) {
									invLineAndIndex = getInvoiceLineOfTypeAndCode(
											allInvoiceLines,
											getInvoiceLineTypeTAX(trans),
											city.getTaxAuthorityCodeOrName(),
											taxType);
									if (invLineAndIndex == null) {
										if ((amount[taxType] != 0)
												|| (adjReasonCode[taxType] != null)) {
											taxInvoiceLine = createVirtualTaxInvoiceLine(
													trans,
													invoiceHeader,
													city.getTaxAuthorityCodeOrName(),
													city.getName() + " Tax",
													amount[taxType],
													adjamount[taxType],
													adjReasonCode[taxType],
													localPerc, taxType);
											allInvoiceLines.add(taxInvoiceLine);
										}
									} else { // we are in the case when such
												// line already exists and we
												// need to adjust it
										taxInvoiceLine = invLineAndIndex
												.getInvLineVarious();
										taxInvoiceLine
												.setInvoiceHeader(invoiceHeader);
										updateVirtualTaxInvoiceLine(
												taxInvoiceLine,
												amount[taxType],
												adjamount[taxType],
												adjReasonCode[taxType],
												localPerc);
										if ((amount[taxType] == 0)
												&& (adjamount[taxType] == 0)
												&& (adjReasonCode[taxType] == null)
												&& (taxInvoiceLine.getDbFlag() == 'I')) {
											taxInvoiceLine
													.setDbFlag('X');
										}
										allInvoiceLines
												.remove(invLineAndIndex
														.getIndexOf());
										allInvoiceLines
												.add(
														invLineAndIndex.getIndexOf(),
														taxInvoiceLine);
									}
								}
							}
	
							// Same rules as the city line, using the county authority.
							CityCounty county = invoiceHeader
									.getCustomer().getCountyTaxAuthority();
							if (county != null) {
								double localPerc = county.getActiveTaxRateValue(
										taxType, invoiceHeader.getInvoiceDate());
								if (localPerc != 0) {
									invLineAndIndex = getInvoiceLineOfTypeAndCode(
											allInvoiceLines,
											getInvoiceLineTypeTAX(trans),
											county.getTaxAuthorityCodeOrName(),
											taxType);
									if (invLineAndIndex == null) {
										if ((amount[taxType] != 0)
												|| (adjReasonCode[taxType] != null)) {
											taxInvoiceLine = createVirtualTaxInvoiceLine(
													trans,
													invoiceHeader,
													county.getTaxAuthorityCodeOrName(),
													county.getName() + " Tax",
													amount[taxType],
													adjamount[taxType],
													adjReasonCode[taxType],
													localPerc, taxType);
											allInvoiceLines.add(taxInvoiceLine);
										}
									} else { // we are in the case when such
												// line already exists and we
												// need to adjust it
										taxInvoiceLine = invLineAndIndex
												.getInvLineVarious();
										taxInvoiceLine
												.setInvoiceHeader(invoiceHeader);
										updateVirtualTaxInvoiceLine(
												taxInvoiceLine,
												amount[taxType],
												adjamount[taxType],
												adjReasonCode[taxType],
												localPerc);
										if ((amount[taxType] == 0)
												&& (adjamount[taxType] == 0)
												&& (adjReasonCode[taxType] == null)
												&& (taxInvoiceLine.getDbFlag() == 'I')) {
											taxInvoiceLine
													.setDbFlag('X');
										}
										allInvoiceLines
												.remove(invLineAndIndex
														.getIndexOf());
										allInvoiceLines
												.add(
														invLineAndIndex.getIndexOf(),
														taxInvoiceLine);
									}
								}
							}
						}
					} else { // End US tax calcs
						// Only the changed line's group is refreshed: lines with the same group
						// code are summed, and the group is re-read by code in the customer's
						// country for its rate, description and suppression.
						TaxGroup taxGroup = changedInvoiceLine
								.getTaxGroup();
						if (taxGroup != null) {
							taxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroup.getCode(), changedInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID());
						}	
						
						int taxType = 0;
						invLineAndIndex = getInvoiceLineOfTypeAndCode(
								allInvoiceLines, getInvoiceLineTypeTAX(trans),
								taxGroup!=null?taxGroup.getCode():null, taxType);
						double amount = 0;
						double amountPerState = 0;
						double adjamount = 0;
						double adjAmountPerState = 0;
						ReasonCode adjReasonCode = null;
						boolean existsTaxGroupNotSuppressed = false;
						Iterator it = allInvoiceLines.iterator();
						while (it.hasNext()) {
							InvoiceLine invoiceLine = (InvoiceLine) it.next();
							if ((invoiceLine.isExtend())
									&& (invoiceLine.getTaxGroup() != null)
									&& (invoiceLine.getTaxGroup().getCode() != null)
									&& (changedInvoiceLine.getTaxGroup() != null)
									&& (invoiceLine.getTaxGroup().getCode()
											.equals(changedInvoiceLine
													.getTaxGroup().getCode()))) {
								amount += invoiceLine.getAmount();
								
								boolean isSuppressPerTaxGroup=false;
								isSuppressPerTaxGroup = (suppressPerTaxGroup != null && taxGroup!=null)?suppressPerTaxGroup.contains(taxGroup):false;
								if(!isSuppressPerTaxGroup) {
									amountPerState += invoiceLine.getAmount();
									existsTaxGroupNotSuppressed=true;
								}

									if (invoiceLine.getAdjustmentReason() != null) {
										adjamount += invoiceLine.getAdjustmentAmount();
										if(!isSuppressPerTaxGroup)
											adjAmountPerState +=invoiceLine.getAdjustmentAmount();
										adjReasonCode = invoiceLine.getAdjustmentReason(); // the last found reason is kept
									} else { // consider just original amount
										adjamount += invoiceLine.getAmount();
										if (!isSuppressPerTaxGroup)
											adjAmountPerState += invoiceLine.getAmount();
									}
							}
						}
						
						if (invLineAndIndex == null) {
							if (amountPerState != 0 || adjAmountPerState != 0) {
								taxInvoiceLine = createVirtualTaxInvoiceLine(
										trans, invoiceHeader,
										taxGroup!=null?taxGroup.getCode():null,
										taxGroup!=null?taxGroup.getDescription():null,
										amountPerState, adjAmountPerState,
										adjReasonCode, taxGroup!=null?taxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()):null,
										taxType);
								allInvoiceLines.add(taxInvoiceLine);
							}
						} else { // we are in the case when such line already
									// exists and we need to adjust it
							taxInvoiceLine = invLineAndIndex
									.getInvLineVarious();
							taxInvoiceLine.setInvoiceHeader(invoiceHeader);
							// The update gets the per-state amount but the adjusted sum including
							// suppressed lines.
							updateVirtualTaxInvoiceLine(
									taxInvoiceLine,
									amountPerState,
									adjamount,
									(!existsTaxGroupNotSuppressed)?null:adjReasonCode,
									(!existsTaxGroupNotSuppressed)?0:(taxGroup!=null?taxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()):null));

							if ((amountPerState == 0) && (adjamount == 0)
									&& (adjReasonCode == null)
									&& (taxInvoiceLine.getDbFlag() == 'I')) {
								// this is marked for insert
								taxInvoiceLine
										.setDbFlag('X');
							}
							allInvoiceLines.remove(invLineAndIndex
									.getIndexOf());
							allInvoiceLines.add(invLineAndIndex.getIndexOf(),
									taxInvoiceLine);
							deleteTaxInvLine = false; // the tax line is kept
						}
					}// End Not US tax calcs
			
					// the case when should be deleted
					if (deleteTaxInvLine) {
						// Drops the last tax line found when it carried line number 0.
						allInvoiceLines.remove(indexOfInvLineTax);
					}
				}
			}

		// Removes index 0 again, so the header keeps its existing and derived lines but not the
		// changed line added at the start.
		if (newLine) {
			allInvoiceLines.remove(0);
		}
		invoiceHeader.setInvoiceLines(allInvoiceLines);
		return invoiceHeader;
	}

	
	/**
	 * Returns the first line matching the type (by equals) and code, and for a positive tax type
	 * that tax type as well, together with its index; null when none matches.
	 */
	protected InvLineAndIndex getInvoiceLineOfTypeAndCode(ArrayList invoiceLines, InvoiceLineType invoiceLineType, String invoiceLineCode, int taxType)
	{
		Iterator it = invoiceLines.iterator();
		InvoiceLine crtInvoiceLine;
		int indexOfLine = 0;
		while(it.hasNext())
		{
			crtInvoiceLine = (InvoiceLine) it.next();;
			if(crtInvoiceLine.getInvoiceLineType().equals(invoiceLineType) &&
			   crtInvoiceLine.getCode().equals(invoiceLineCode) &&
			   (taxType <= 0 || taxType == crtInvoiceLine.getTaxType()))
			{
				return new InvLineAndIndex(this, crtInvoiceLine, indexOfLine);
			}
			indexOfLine++;
		}
		return null;
	}

	
	protected void updateVirtualSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, GenericSpecialChargePrice currentPrice)
	{
		InvoiceHeader invoiceHeader = invoiceLineSpecialCharge.getInvoiceHeader();
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		double overAmount = 0;
		double overAdjustmentAmount = 0;
		ReasonCode lastAdjReasonCode = null;
		
		InvoiceLine invLine;
		SpecialCharge crtSpecialCharge;
		Iterator itSpecialChargeCodes, itAllInvoiceLines = invoiceHeader.getInvoiceLines().iterator();
		while(itAllInvoiceLines.hasNext())
		{
			invLine = (InvoiceLine) itAllInvoiceLines.next();
			ArrayList allSpecialChargesOfInvLine = invLine.getAllSpecialCharges();

			if(invLine.isExtend() && allSpecialChargesOfInvLine != null && allSpecialChargesOfInvLine.size() > 0)
			{
				boolean foundCode = false;
				itSpecialChargeCodes = allSpecialChargesOfInvLine.iterator();
				while (!foundCode && itSpecialChargeCodes.hasNext())
				{
					crtSpecialCharge = (SpecialCharge)itSpecialChargeCodes.next();
					if (crtSpecialCharge.getCode().equals(specialCharge.getCode()))
					{
						foundCode = true;
					}
				}
				
				if(foundCode)
				{
					overAmount += invLine.getAmount();
					if(invLine.getAdjustmentReason() != null)
					{
						lastAdjReasonCode = invLine.getAdjustmentReason();
						overAdjustmentAmount += invLine.getAdjustmentAmount();
					}
					else
					{
						overAdjustmentAmount += invLine.getAmount();
					}
				}
			}
		}

		double percentage = currentPrice != null ? currentPrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
		double amountOfSCLine = ABSUtil.round(overAmount * percentage / 100, decimals);
		double amountAndAdjOfSCLine = ABSUtil.round(overAdjustmentAmount * percentage / 100, decimals);

		invoiceLineSpecialCharge.setOverAmount(overAdjustmentAmount);
		
		// -999.0 marks a minimum or maximum that does not apply
		if(amountOfSCLine != 0)
		{
			// Bounds apply only to a non-zero amount with a positive base, and the maximum only
			// when above the minimum; at 10% of 150 with minimum 20 the amount becomes 20.
			double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount() != -999.0 ? currentPrice.getMinimumAmount() : ((specialCharge.isHasMinim()) ? specialCharge.getMinimumAmount() : -999.0);
			double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount() != -999.0 ? currentPrice.getMaximumAmount() : ((specialCharge.isHasMaxim()) ? specialCharge.getMaximumAmount() : -999.0);
			
			if( (amountOfSCLine) < spcMinAmount && overAmount > 0 && spcMinAmount != -999.0)
			{
				amountOfSCLine = spcMinAmount;
			}
			if( (amountOfSCLine) > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999.0)
			{
				amountOfSCLine = spcMaxAmount;
			}
			invoiceLineSpecialCharge.setAmount(ABSUtil.round(amountOfSCLine, decimals));
		}
		else
		{
			invoiceLineSpecialCharge.setAmount(0);
		}

		// Adjustment fields are set only when some counted line has a reason; otherwise they're
		// cleared.
		if(lastAdjReasonCode != null)  // created as adjustment
		{
			double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount() != -999.0 ? currentPrice.getMinimumAmount() : ((specialCharge.isHasMinim()) ? specialCharge.getMinimumAmount() : -999.0);
			double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount() != -999.0 ? currentPrice.getMaximumAmount() : ((specialCharge.isHasMaxim()) ? specialCharge.getMaximumAmount() : -999.0);
			
			if( amountAndAdjOfSCLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999.0)
			{
				amountAndAdjOfSCLine = spcMinAmount;
			}
			if( amountAndAdjOfSCLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999.0)
			{
				amountAndAdjOfSCLine = spcMaxAmount;
			}
			invoiceLineSpecialCharge.setAdjustmentAmount( ABSUtil.round(amountAndAdjOfSCLine, decimals) );
			invoiceLineSpecialCharge.setAdjustmentReason(lastAdjReasonCode);
		}
		else
		{
			invoiceLineSpecialCharge.setAdjustmentAmount( 0 );
			invoiceLineSpecialCharge.setAdjustmentReason(null);
		}
		
		// A line flagged 'I' keeps that flag, so lines created in memory stay inserts after
		// recalculation.
		if(invoiceLineSpecialCharge.getDbFlag() != 'I')
		{
			invoiceLineSpecialCharge.setDbFlag('U');
		}
	}

	
	/**
	 * Builds a new 'I' line from the changed line's amount and adjustment, then zeroes the amount;
	 * its tax group is looked up in a transaction of its own through the overload without one.
	 */
	protected InvoiceLineVarious createVirtualSpecialChargeInvoiceLine(Transaction trans, InvoiceHeader invoiceHeader, SpecialCharge specialCharge, InvoiceLine changedInvoiceLine, GenericSpecialChargePrice currentPrice) throws ServerArchipelException
	{
		InvoiceLineVarious invoiceLineSpecialCharge = new InvoiceLineVarious();

		fillManualSpecialChargeInvoiceLineInfo(trans, invoiceLineSpecialCharge, specialCharge, invoiceHeader, Double.valueOf(changedInvoiceLine.getAmount()), Double.valueOf(changedInvoiceLine.getAdjustmentAmount()), changedInvoiceLine.getAdjustmentReason(), currentPrice);
		invoiceLineSpecialCharge.setAmount(0);
		fillRelatedTaxGroup(invoiceLineSpecialCharge, specialCharge.getID());
		invoiceLineSpecialCharge.setDbFlag('I');
		
		return invoiceLineSpecialCharge;
	}

	
	/**
	 * Creates an 'I' tax line with amount 0; only with a reason is the adjusted amount computed,
	 * e.g. adjusted base 200 at 7% gives 14.00, and the over amount becomes the adjusted base.
	 */
	public InvoiceLineVarious createVirtualTaxInvoiceLine(Transaction trans, InvoiceHeader invoiceHeader, String code, String description, double overAmount, double overAdjustmentAmount, ReasonCode adjReasonCode, double percentage, int taxType) throws ServerArchipelException
	{
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		InvoiceLineVarious invoiceLineTax = new InvoiceLineVarious();
		invoiceLineTax.fillDefaultValuesTaxGroup();
		invoiceLineTax.setInvoiceHeader(invoiceHeader);
		invoiceLineTax.setInvoiceLineType(getInvoiceLineTypeTAX(trans));
		invoiceLineTax.setCode(code);
		invoiceLineTax.setDescription(description);
		invoiceLineTax.setOverAmount(overAmount);
		invoiceLineTax.setAmount(0);
		if(adjReasonCode != null)
		{
			invoiceLineTax.setOverAmount(overAdjustmentAmount);
			invoiceLineTax.setAdjustmentAmount(ABSUtil.round(overAdjustmentAmount * percentage / 100, decimals));
			invoiceLineTax.setAdjustmentReason(adjReasonCode);
		}
		invoiceLineTax.setTurnoverGroup(null);
		invoiceLineTax.setPercentage(percentage);
		invoiceLineTax.setTaxType(taxType);
		invoiceLineTax.setDbFlag('I');
		invoiceLineTax.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		
		return invoiceLineTax;
	}

	
	/**
	 * Amount is base times rate rounded to currency decimals, e.g. 300 at 6.5% gives 19.50; with a
	 * reason the adjustment uses the adjusted base, otherwise adjustment and reason are cleared.
	 */
	protected void updateVirtualTaxInvoiceLine(InvoiceLineVarious invoiceLineTax, double overAmount, double overAdjustmentAmount, ReasonCode adjReasonCode, double percentage)
	{
		int decimals = invoiceLineTax.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		invoiceLineTax.setAmount(ABSUtil.round(overAmount * percentage / 100, decimals));
		invoiceLineTax.setPercentage(percentage);
		if(adjReasonCode != null)
		{
			invoiceLineTax.setOverAmount(overAdjustmentAmount);
			invoiceLineTax.setAdjustmentAmount(ABSUtil.round(overAdjustmentAmount * percentage / 100, decimals));
			invoiceLineTax.setAdjustmentReason(adjReasonCode);
		}
		else
		{
			invoiceLineTax.setOverAmount(overAmount);
			invoiceLineTax.setAdjustmentAmount(0);
			invoiceLineTax.setAdjustmentReason(null);
		}
		
		if(invoiceLineTax.getDbFlag() != 'I')
		{
			invoiceLineTax.setDbFlag('U');
		}
	}

	
	/**
	 * Minimum line with amount 0; with a reason its adjustment is the shortfall floored at 0, e.g.
	 * minimum 100 and adjusted sum 60 give 40.
	 */
	private InvoiceLineVarious createVirtualMinAmountInvoiceLine(Transaction trans, InvoiceHeader invoiceHeader, double minInvoiceAmountPerCustomer, double invoiceAmountsAndAdjSubjectToMinimum, ReasonCode adjReason) throws ServerArchipelException
	{
		InvoiceLineVarious invoiceLineSubjectToMinimum = new InvoiceLineVarious();
		invoiceLineSubjectToMinimum.fillDefaultValuesMinInvoiceAmount();
		invoiceLineSubjectToMinimum.setInvoiceHeader(invoiceHeader);
		invoiceLineSubjectToMinimum.setAmount(0);
		if(adjReason != null)
		{
			invoiceLineSubjectToMinimum.setAdjustmentReason(adjReason);
			invoiceLineSubjectToMinimum.setAdjustmentAmount(Math.max(minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum, 0));	
		}
		invoiceLineSubjectToMinimum.setInvoiceLineType(getInvoiceLineTypeMIN(trans));
		invoiceLineSubjectToMinimum.setDbFlag('I');
		
		return invoiceLineSubjectToMinimum;
	}

	
	/**
	 * Leaves the line alone when shortfall, adjustment and amount are all 0. Otherwise only the
	 * adjustment changes, to the shortfall when a reason exists, else to 0; the amount stays as it
	 * was.
	 */
	private void updateVirtualMinAmountInvoiceLine(InvoiceLineVarious invoiceLineSubjectToMinimum, double minInvoiceAmountPerCustomer, double invoiceAmountsSubjectToMinimum, double invoiceAmountsAndAdjSubjectToMinimum, ReasonCode adjReason)
	{
		double difference = minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum;
		if(difference < 0)
		{
			difference = 0;
		}
		
		if(difference != 0f || invoiceLineSubjectToMinimum.getAdjustmentAmount() != 0f || invoiceLineSubjectToMinimum.getAmount() != 0f)
		{
			if(adjReason != null)
			{
				invoiceLineSubjectToMinimum.setAdjustmentReason(adjReason);
				invoiceLineSubjectToMinimum.setAdjustmentAmount(Math.max(minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum, 0));
			}
			else
			{
				invoiceLineSubjectToMinimum.setAdjustmentReason(null);
				invoiceLineSubjectToMinimum.setAdjustmentAmount(0);
			}
			
			if(invoiceLineSubjectToMinimum.getDbFlag() != 'I')
			{
				invoiceLineSubjectToMinimum.setDbFlag('U');
			}
		}
	}

	
    /**
     * Runs the lookup in its own transaction; after an exception the handler runs and null is
     * returned.
     */
    public ArrayList getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException
    {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            return getSpecialChargeCollection(trans, invoiceLine);
        }
        catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        
        return null;
    }

    
    /**
     * Runs the fill in its own transaction; after an exception the handler runs and the line is
     * returned as it stood.
     */
    public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invLine) throws ServerArchipelException
    {
        Transaction trans = null;
        
        try{
            trans = TransactionManager.getInstance().getTransaction(session);
            
            return fillVirtualInvoiceLineManual(trans, invLine);
        }
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
        }
    	finally 
    	{
    		if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
    	}
    	
		return invLine;
    }

	
	/**
	 * Fills a line before it's stored: product lines of types 1, 2, 5, 7, 9, 11 or 3, 4 get
	 * product or weight data; other lines are set up as miscellaneous lines not counted toward the
	 * minimum, processed by the invoice BU or else the session BU. Every line then gets its
	 * applicable special charges.
	 */
	public InvoiceLine fillVirtualInvoiceLineManual(Transaction trans, InvoiceLine invLine) throws ServerArchipelException
	{
		int type = invLine.getInvoiceLineType().getType();
		if(invLine instanceof InvoiceLineProduct)
		{
			if(type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11)
			{
				fillManualPSFMInvoiceLineInfo(trans, (InvoiceLineProduct) invLine);
			}
			else if(type == 3 || type == 4)
			{
				fillManualWEIGHTInvoiceLineInfo(trans, (InvoiceLineProduct) invLine);
			}
		}
		else
		{
			((InvoiceLineVarious)invLine).setCode(" ");
			((InvoiceLineVarious)invLine).setSubjectToMinimum(false);
			((InvoiceLineVarious)invLine).setExtend(true);
			((InvoiceLineVarious)invLine).setAdjustmentPermitted(true);
            if(invLine.getInvoiceHeader() != null && invLine.getInvoiceHeader().getInvoiceBusinessUnit() != null)
            {
                invLine.setProcessingBusinessUnit(invLine.getInvoiceHeader().getInvoiceBusinessUnit());
            }
            else
            {
                invLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
            }
		}
		invLine.setAllSpecialCharges(getSpecialChargeCollection(trans, invLine));

		return invLine;
	}

	/**
	 * Overload that falls back to the general group when the customer has none.
	 */
	protected TaxGroup getApplicableTaxGroup(int type, Transaction trans, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate) throws ServerArchipelException
	{
		return getApplicableTaxGroup(type, trans, parentID, taxableCountryID, customerID, taxType, endDate, false);
	}

	
	/**
	 * Outside the US definition and for a customer id above 0, the customer-specific group wins,
	 * and with onlyCustomerTax its result, even null, is final. Otherwise the general group for
	 * the id and taxable country is returned.
	 */
	protected TaxGroup getApplicableTaxGroup(int type, Transaction trans, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate, boolean onlyCustomerTax) throws ServerArchipelException
	{
		if (!isTaxDefinitionUS() && customerID > 0)
		{
			TaxGroup custTaxGroup = pdTaxGroup.getRelatedTaxGroupPerCustomer(type, trans, parentID, customerID, taxType, endDate);
			if (custTaxGroup != null || onlyCustomerTax)
			{
				return custTaxGroup;
			}
		}
		return pdTaxGroup.getRelatedTaxGroup(type, trans, parentID, taxableCountryID);
	}

	/**
	 * Fills the suppression list that the state tax lines and the virtual tax sums consult.
	 */
	public void loadStatesTaxGroup(Transaction trans, States states) throws ServerArchipelException
	{
	    suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(trans, states);
	}

	
	public int getPurchaseOrder(Transaction trans, InvoiceLine il) throws ServerArchipelException
	{
		return pdPurchaseOrderHeader.getPurchaseOrder(trans, il);
	}

	
	/**
	 * Replaces placeholders in a fixed order. With invoice date D, '[INVOICEDATE+30]' survives the
	 * plain '[INVOICEDATE]' replacement and becomes the date 30 days after D followed by ' (D +
	 * 30)'. Then every ']' is removed, '[INVOICENR' becomes '[n]' for a positive number or
	 * '[INV-NO]', and any 'null' text becomes '-'.
	 */
	public String changePaymentTermsDescValues(String paymentTermsDescription, InvoiceHeader ih)
	{
		paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]", String.valueOf(ih.getCustomer().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]", String.valueOf(ih.getDebtor().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]", String.valueOf(ih.getInvoiceDate()));
		
		String noOfDays = "";
		int differenceOfDays = 0;
		
		if (paymentTermsDescription.contains("INVOICEDATE+"))
		{
			// The offset is read right after "INVOICEDATE+", so a "+" earlier in the text is not
			// used. A non-numeric offset makes parseInt throw NumberFormatException.
			noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf("INVOICEDATE+") + "INVOICEDATE+".length());
			// The offset ends at the next ']', e.g. '[INVOICEDATE+14]' gives '14'.
			noOfDays = noOfDays.substring(0, noOfDays.indexOf("]"));

			differenceOfDays = Integer.parseInt(noOfDays);
			
			paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+" + noOfDays + "]", String.valueOf(ABSUtil.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays)+ " (" + ih.getInvoiceDate()+ " + " + noOfDays + ")"));
		}
		
		paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]", String.valueOf(ih.getPaymentTermsDueDate()));
		// Closing brackets are dropped here, so '[INVOICENR]' matches the '[INVOICENR' pattern
		// below, and any other unreplaced placeholder keeps only its '['.
		paymentTermsDescription = paymentTermsDescription.replace("]", "");	
		
		if(ih.getInvoiceNumber() > 0)
		{
    		paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[" + ih.getInvoiceNumber() + "]"));
		}
		else
		{
    		paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[INV-NO]"));
		}

		// This also turns 'null' inside ordinary text into '-', as well as a missing date or due
		// date.
		paymentTermsDescription = paymentTermsDescription.replace("null", "-");
		
		return paymentTermsDescription;
	}

	
	/**
	 * Loaded once; a null result isn't cached, so the lookup repeats until it finds the type.
	 */
	public InvoiceLineType getInvoiceLineTypeSC(Transaction trans) throws ServerArchipelException
	{
		if (invoiceLineTypeSC == null)
		{
			invoiceLineTypeSC = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 16);
		}

		return invoiceLineTypeSC; 
	}

	public InvoiceLineType getInvoiceLineTypeTAX(Transaction trans) throws ServerArchipelException
	{
		if (invoiceLineTypeTAX == null)
		{
			invoiceLineTypeTAX = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 18);	 		
		}
		
		return invoiceLineTypeTAX; 
	}

	
	public InvoiceLineType getInvoiceLineTypeMIN(Transaction trans) throws ServerArchipelException
	{
		if (invoiceLineTypeMIN == null)
		{
			invoiceLineTypeMIN = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 17);
		}

		return invoiceLineTypeMIN; 
	}

	
	/**
	 * Read once per instance thanks to the flag, even when the plant has no sequence and null is
	 * cached.
	 */
	public Integer getSeqSpecialCharges(Transaction trans) throws ServerArchipelException
	{
		if (!seqSpecialChargesRead)
		{
			seqSpecialCharges = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(trans, 16);			
			seqSpecialChargesRead = true;
		}

		return seqSpecialCharges;
	}

	public Integer getSeqMinimumAmount(Transaction trans) throws ServerArchipelException
	{
		if (!seqMinimumAmountRead)
		{
			seqMinimumAmount = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(trans, 17);			
			seqMinimumAmountRead = true;
		}

		return seqMinimumAmount;
	}

	public Integer getSeqTaxes(Transaction trans) throws ServerArchipelException
	{
		if (!seqTaxesRead)
		{
			seqTaxes = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(trans, 18);			
			seqTaxesRead = true;
		}

		return seqTaxes;
	}

	
	/**
	 * Under the US definition nothing is loaded and null is cached, because the read flag is set
	 * either way.
	 */
	public Country getTaxCountry(Transaction trans) throws ServerArchipelException
	{
		if (!taxCountryRead)
		{
		    if(!isTaxDefinitionUS())
		    {
	            taxCountry = pdCountry.getTaxableCountry(trans);
		    }

		    taxCountryRead = true;
		}

		return taxCountry;
	}
}
