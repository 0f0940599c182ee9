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

public class InvoiceManualMaintenance extends MethodObject
{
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

  private int minRange_SC = 0;
  private int maxRange_SC = 0;
  private int minRange_MA = 0;
  private int maxRange_MA = 0;
  private int minRange_TA = 0;
  private int maxRange_TA = 0;
  private Country taxableCountry;
  protected boolean useLegalNameBillTo = true; 
  protected boolean hasContractPO;
  protected boolean useLegalNameDelTo = true;
  private InvoiceLineType invoiceLineTypeSC = null;
  private InvoiceLineType invoiceLineTypeTAX = null;
  private InvoiceLineType invoiceLineTypeMIN = null;
  private Integer seqSpecialCharges = null;
  private boolean seqSpecialChargesRead = false;
  private Integer seqMinimumAmount = null;
  private boolean seqMinimumAmountRead = false;
  private Integer seqTaxes = null;
  private boolean seqTaxesRead = false; 
  private Country taxCountry = null;
  private boolean taxCountryRead = false;
  
  protected SpecialCharge spChargeAppliedToSpChargeInvLine = null;
  private ArrayList suppressPerTaxGroup;
  private Boolean isTaxDefUS = null;
  
  protected boolean zeroLines;

  private int roundTotalAmntInvoice;

  public static final String EMPTY_STRING = "";

  public InvoiceManualMaintenance(Session session) throws ServerArchipelException {
	  
  	super();
  	this.session = session;
  	pdPrices = new PricesPDHelper();
  	
  	try {
  		// These overwrite the field defaults of true. Without a current business unit, both stay
  		// false.
  		useLegalNameBillTo = false;
  		useLegalNameDelTo = false;
  		if (session.getCurrentBusinessUnit() != null) {
  			useLegalNameBillTo = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEBILLTO");
  			useLegalNameDelTo = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USELEGALNAMEDELTO");
  		}

		// Any setting value other than 3 turns zeroLines on.
		zeroLines = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ZEROAMOUNTINVOICELINES") != 3;
		roundTotalAmntInvoice = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUNDTOTALINVOICEAMNT");

		hasContractPO = false;
  		// A failed module lookup is only logged and is treated as the module being absent. The
  		// constructor carries on.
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
   * -1 selects the lookup that is not tied to a customer.
   */
  public void refreshTaxableCountry(Transaction trans) throws ServerArchipelException {
	  refreshTaxableCountry(trans, -1);
  }

  /**
   * Any negative cust_id means no customer, so the general taxable country is loaded. Outside the
   * US tax definition, taxableCountry is left unchanged.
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
  
  public boolean isSettlementActive() {
  	// Unlike the tax definition, this is looked up again on every call. Conversion sessions always
  	// report false.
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

  public boolean isTaxDefinitionUS() {
	  // The result is cached for the life of this object, including the false written after a
	  // failed lookup or for a conversion session.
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
   * -1 means no customer. In that case the customer-specific special charge filter and the
   * customer taxable country are skipped.
   */
  public void refreshDBInfoForManualIH(Transaction trans) throws ServerArchipelException {
	  refreshDBInfoForManualIH(trans, -1);
  }
  public void refreshDBInfoForManualIH(Transaction trans, long customer_id) throws ServerArchipelException {
    ArrayList invoiceLineTypeSpecialCharges;
    SpecialCharge specialCharge;
    int iSeqSC = -1;
    int iSeqMA = -1;
    Integer spTaxes, spCharges, spMinAmnt;

    // Ranges are reset on every call so that values from an earlier call never carry over. A
    // failure in the try block returns with all ranges still at zero.
    minRange_SC = 0;
    maxRange_SC = 0;
    minRange_MA = 0;
    maxRange_MA = 0;
    minRange_TA = 0;
    maxRange_TA = 0;

    try {
    	if (isTaxDefinitionUS()) {
    		// The else belongs to the US check, not to the customer check. Non-US setups always
    		// take getTaxCountry. US setups change taxableCountry only when a customer id is
    		// given.
    		if(customer_id > -1)
    		taxableCountry = pdCountry.getTaxableCountryOfCustomer(trans, customer_id);
    	}
    	else
    		taxableCountry = getTaxCountry(trans); 
    	  
    			
    	if ((session.getCurrentBusinessUnit() != null) && (session.getCurrentBusinessUnit().getPlant() != null)) {
    		pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
        }

      	// Loads the non-fixed-amount special charges linked to invoice line type 16, the same type
      	// that getNextLineNumber maps to the special charge range.
      	invoiceLineTypeSpecialCharges = pdSpecialCharge.loadRelatedChildren(trans,
          "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP "
        + "from INVOICELINETYPECHARGE, SPECIALCHARGE "
        + "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
        + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
        + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' "
        	, 16L, "obvatia.bl.billing.SpecialCharge");

		if ((invoiceLineTypeSpecialCharges != null) && (invoiceLineTypeSpecialCharges.size() > 0)) {
	  		// Only a charge this customer actually has is chosen. If none matches,
	  		// spChargeAppliedToSpChargeInvLine keeps whatever value it held before.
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
	  			// With no customer, the first row returned by the query is used as it stands.
	  			spChargeAppliedToSpChargeInvLine = (SpecialCharge) invoiceLineTypeSpecialCharges.get(0);
	  		}
	  	}
    }
    catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
		// Returning here skips the range setup, so getNextLineNumber then searches 0..0 for types
		// 16, 17 and 18.
		return;
    }

    // line number ranges: taxes last, special charges and minimum amount ordered by their sequence
    spTaxes = getSeqTaxes(trans);
    // Taxes always take the last block, 9500-9999, above both the special charge and minimum
    // amount blocks.
    if (spTaxes != null) {
      minRange_TA = 9500;
      maxRange_TA = 9999;
    }

    spCharges = getSeqSpecialCharges(trans);
    spMinAmnt = getSeqMinimumAmount(trans);
    // Both sequences must be present to place special charges and the minimum amount. If either is
    // null, both ranges stay at 0..0 from the reset above.
    if ((spCharges != null) && (spMinAmnt != null)) {
      iSeqSC = spCharges.intValue();
      iSeqMA = spMinAmnt.intValue();

      // The tie goes to special charges: when both sequences are equal, special charges take
      // 8000-8999 and the minimum amount takes 9000-9499.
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
   * Types 16, 17 and 18 use the ranges set by refreshDBInfoForManualIH, so that method must run
   * first. Every other type searches 0..8000, below all the reserved blocks.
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

  public void fillManualInvoiceHeaderInfo(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	  fillManualInvoiceHeaderInfo(trans, invoiceHeader, null);
  }
}
