package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCostCenterSpecialCharge;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Handles the creation of <code>InvoiceLine</code>s
 */
public class InvoiceManualMaintenance extends MethodObject {

//-----------------------------------  Persistents  ------------------------
	private IPDCustomer pdCustomer;
	private IPDTaxGroup pdTaxGroup;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDSpecialCharge pdSpecialCharge;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDWeighingCategory pdWeighingCategory;
	private IPDCustomerActivities  pdCustomerActivities;

	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDCostCenterSpecialCharge pdCostCenterSpecialCharge;
	
//-----------------------  Instance variables  -----------------------------	
	private Session session;
	private Country taxableCountry;
		
//-----------------------  PSFM  -----------------------------	
	public void fillManualPSFMInvoiceLineInfo(Transaction trans, InvoiceLineProduct invoiceLineProduct)
		throws ServerArchipelException
	{
		
		Customer customer = invoiceLineProduct.getInvoiceHeader().getCustomer();
		Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		long plantLanguageID = plantLanguage.getID();
		invoiceLineProduct.getInvoiceLineType().getType();
		ProductListPerCustomer plpc = invoiceLineProduct.getPLPC();
		
		// Reuses the line's PLPC when it has one and otherwise builds a fresh one from the line's
		// product, customer, size and finishing method. The fresh one is never attached to the
		// line, so later checks of getPLPC() == null still show that the line came without one.
		if (plpc == null) {
			plpc = new ProductListPerCustomer();
		}
		
		plpc.setProduct(invoiceLineProduct.getProduct());
		plpc.setCustomer(customer);
		plpc.setSizeDefinition(invoiceLineProduct.getSizeDefinition());
		plpc.setFinishingMethod(invoiceLineProduct.getFinishingMethod());
		// Loads the custom code, description, billing settings and product details into plpc using
		// the plant language. Everything read from plpc below depends on this load.
		pdProductListPerCustomer.loadAdditionalInfoForManualInvoice(trans, plpc, plantLanguageID);
		invoiceLineProduct.setCode(plpc.getCustomCode());
		invoiceLineProduct.setDescription(plpc.getCustomDescription());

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
		invoiceLineProduct.setSoilQuantity(0L);
		invoiceLineProduct.setAbusedQuantity(0L);		
		invoiceLineProduct.setProductGroup(plpc.getProduct().getProductGroup());
		// Tax is filtered by the product ID of the line, not by the PLPC.
		fillRelatedTaxGroup(trans, invoiceLineProduct,invoiceLineProduct.getProduct().getID());
		
		
		// Only headers whose invoice frequency has ID 200 get a processing business unit here.
		// With no frequency, or any other one, the line's processing business unit stays as it
		// was.
		if (invoiceLineProduct.getInvoiceHeader().getInvoiceFrequency() != null && invoiceLineProduct.getInvoiceHeader().getInvoiceFrequency().getID() == 200L) {
			
			// A PLPC with ID -1 counts as not stored, so the lookup falls back to customer plus
			// product instead of using the PLPC ID.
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
		Customer customer = invoiceLine.getInvoiceHeader().getCustomer();
		InvoiceLineType invoiceLineType = invoiceLine.getInvoiceLineType();
		// Cleared first so that every early return below leaves the line with no tax group. These
		// returns cover a non-taxable customer, no taxable country, a US tax type of 0, no group
		// found, and a failed US state check.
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

		// Each group of line types uses a different lookup kind (2, 3, 5 or 4). Only types 3 and 4
		// filter by the header end date. Types 15 and 17 get no first lookup and go straight to
		// the fallback below.
		int type = (int) invoiceLineType.getType();
		
		if (type == 2 ||
			type == 1 ||
			type == 11 ||
			type == 7 ||
			type == 9 ||
			type == 5 ||
			type == 26 ||
			type == 30) {
			
			// The tax type passed in comes from the line type and subtype. The other branches pass
			// 0.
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
			
			// The trailing true selects a first lookup variant keyed on the line type ID. If it
			// finds nothing, the subtype table and then the plain variant are tried.
			taxGroup = getApplicableTaxGroup(4,
				trans, invoiceLineType.getID(), taxableCountry.getID(), customer.getID(), 0, null, true);	
			
			if (taxGroup == null) {
				//check related invoicelinetype subtype
				Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, taxableCountry.getID());
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
					// Keys in the subtype table are "type*subtype", for example type 12 with
					// subtype 3 gives "12*3".
					String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
					taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);	
				}
				if (taxGroup == null) {
					taxGroup = getApplicableTaxGroup(4,
						trans, invoiceLineType.getID(), taxableCountry.getID(), customer.getID(), 0, null);
				}
			}
			
		}
		
		// The shared fallback for every branch that found nothing. It tries the subtype table
		// first and then the related tax group for the line type ID in the taxable country.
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
		Customer customer = invoiceLineProduct.getInvoiceHeader().getCustomer();
		Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		long plantLanguageID = plantLanguage.getID();
		long customerLanguageID = customer.getLanguage().getID();
		invoiceLineProduct.getInvoiceLineType().getType();
		WeighingCategory weighingCategory = invoiceLineProduct.getWeighingCategory();
		// Fills the code and description of the weighing category using both the plant and
		// customer languages before they are copied onto the line.
		pdWeighingCategory.loadAdditionalInfoForManualInvoice(trans, weighingCategory, plantLanguageID, customerLanguageID);
		invoiceLineProduct.setCode(weighingCategory.getCode());
		invoiceLineProduct.setDescription(weighingCategory.getStrDescription());

		invoiceLineProduct.setExtend(true);			
		invoiceLineProduct.setSubjectToMinimum(invoiceLineProduct.getInvoiceLineType().isIncludeInMinimumCalc());

		invoiceLineProduct.setAdjustmentPermitted(true);		
		
		fillRelatedTaxGroup(trans, invoiceLineProduct, weighingCategory.getID());			

		// Unlike the product path, weighing lines always get a processing business unit, whatever
		// the invoice frequency.
		invoiceLineProduct.setProcessingBusinessUnit(new BusinessUnit(pdCustomerActivities.getProcessBUForWeighingCategory(trans, 
										customer.getID(), weighingCategory.getID())));
	}

//-----------------------  MIN  -----------------------------	
	public void fillManualMinimumInvoiceAmountInvoiceLineInfo(Transaction trans,
		InvoiceLine invoiceLine, BusinessUnit invoiceProcessingBU)
		throws ServerArchipelException
	{
		// Minimum lines always take the MIN line type, permit adjustment and are never counted
		// toward the minimum themselves.
		invoiceLine.setInvoiceLineType(getInvoiceLineTypeMIN(trans));
		invoiceLine.setAdjustmentPermitted(true);
		invoiceLine.setSubjectToMinimum(false);

		invoiceLine.setTurnoverGroup(null);

		// Passes 0 as the filter ID because a minimum line has no product or weighing category.
		fillRelatedTaxGroup(trans, invoiceLine, 0);			
		invoiceLine.setProcessingBusinessUnit(invoiceProcessingBU);
	}
	
//-----------------------  VAR  -----------------------------		
	public void fillManualMiscellaneousInvoiceLineInfo(Transaction trans, InvoiceLineVarious invoiceLineVarious,
		BusinessUnit invoiceProcessingBU)
		throws ServerArchipelException
	{

		// Code and description are set to a single space, not left empty.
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
		ArrayList customerSpecialCharges = null;
		ArrayList arrayList = null;
		
		//invoiceLine.getInvoiceHeader() may be null
		if (invoiceLine == null || invoiceLine.getInvoiceHeader() == null) return null;

        Customer customer = invoiceLine.getInvoiceHeader().getCustomer();
		java.sql.Date invoiceDate = invoiceLine.getInvoiceHeader().getInvoiceDate();
		
		// A header without a customer is reloaded. The customer is then loaded as well only when
		// it has no special charges for the invoice date.
		if (customer == null) {
			pdInvoiceHeader.load(trans, invoiceLine.getInvoiceHeader());
		
			if (invoiceLine.getInvoiceHeader().getCustomer() != null && 
				(invoiceLine.getInvoiceHeader().getCustomer().getAllSpecialChargesForManualIH(invoiceDate) == null ||
				invoiceLine.getInvoiceHeader().getCustomer().getAllSpecialChargesForManualIH(invoiceDate).size() <= 0)) {
				pdCustomer.load(invoiceLine.getInvoiceHeader().getCustomer());
			}
			customer = invoiceLine.getInvoiceHeader().getCustomer();

		}
		
		// Charges are taken as of the invoice date. The list may be null.
		customerSpecialCharges = (ArrayList) customer.getAllSpecialChargesForManualIH(invoiceDate);

		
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
		
		int invLineType = (int) invoiceLine.getInvoiceLineType().getType();

		ArrayList specGroup = null;
		
		if (invoiceLine instanceof InvoiceLineProduct){
			InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
			// Line types 1, 2 and 5 take charges from the product and finishing method pair. With
			// either one missing, they start from an empty list, so only line type charges can
			// apply.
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

			// Line types 3 and 4 take the charges linked to the line's weighing category.
			if (invLineType == 4
				|| invLineType == 3) {
				String sql = "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?";
				specGroup = (ArrayList) pdSpecialCharge.loadRelatedChildren(trans,
					sql,
					invoiceLineProduct.getWeighingCategory().getID(), 
					"obvatia.bl.billing.SpecialCharge");
			}
						
		}
		
		if (invoiceLine instanceof InvoiceLineVarious){
		}
		
		
			// Charges defined on the line type are merged in for every kind of line, including
			// various lines.
			if (invoiceLine.getInvoiceLineType().isDefineSpecialCharge()) {
				// add the special charges defined for the invoice line type
				arrayList = pdInvoiceLineType.getInvLineTypeSpecialCharges(trans, (int) invoiceLine.getInvoiceLineType().getID());
				specGroup = (ArrayList) PersistentObject.union(specGroup, arrayList);
			}
			
			if (specGroup == null || specGroup.size() == 0)
				return null;
			
			// Keeps only the customer charges that also appear in specGroup, using equals. The
			// list returned is the same list object that was filtered in place above.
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
		updatePercentageSpecialChargeLines(trans, invoiceLine.getInvoiceHeader(),
			invoiceLine.getAllSpecialCharges(), invoiceLine.getAmount(), alsoCreate, updateTaxLines, specialChargePriceLists);
	}
	
	/**
	 * Matches by code only, not by ID. A null spCharge or a customer without charges gives false.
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
	 * Same code match, but it returns the customer's own charge. The cast assumes every entry in
	 * getAllSpecialCharges() is a CustomerSpecialCharge.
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
	
	
}
