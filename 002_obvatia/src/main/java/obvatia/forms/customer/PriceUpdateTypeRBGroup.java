/*
 * Builds the parallel option-value and label arrays for the price update type radio group. The
 * constructor first reads a price-type setting, a settlement flag and several per-plant module
 * flags from the application server. It then sizes both arrays from those values and fills them in
 * display order. Each lookup is wrapped on its own, so one failure is passed to ExceptionHandler
 * and leaves only that value at its default.
 */
package obvatia.forms.customer;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

public class PriceUpdateTypeRBGroup extends ABSRBBtnGroupModel{

	/**
	 * Supplies every option label; each key read below must exist in this bundle.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle("PriceUpdateForm_Res");
	/**
	 * Each module flag starts false and stays false if its lookup throws, which hides the matching
	 * option.
	 */
	boolean hasUnderuse = false;
	boolean hasImageCare = false;
	boolean hasEasyCare = false;
	boolean hasCustomerInsurancePriceProduct = false;
	boolean hasPWBRent = false;
	boolean hasRelatedLoansBilling = false;
	boolean hasHeavySoil = false;
	/**
	 * A failed read leaves this false, and the negated test below then adds option 25.
	 */
	boolean settlementActive = false;
	
	public PriceUpdateTypeRBGroup() {
		super();

		// Any nonzero value adds the three split-price options; zero, also kept when the read
		// fails, adds none.
		int bill3PriceType = 0; 
		try{
			bill3PriceType = ProxyAppServer.getInstance().getIntegerSettingValue
								("BILL3PRICETYPE");
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}
		
		try {
			// Module checks use the plant code of the current business unit, so the option set can
			// differ from plant to plant.
			hasUnderuse = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UNDERUSE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			hasImageCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "IMAGECARE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			hasEasyCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			hasCustomerInsurancePriceProduct = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERINSURANCEPRICEPRODUCT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			hasPWBRent = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBRENT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			hasRelatedLoansBilling = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			hasHeavySoil = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "HEAVYSOIL");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			settlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	
		// The 16 base slots are the 14 fixed options, one care or insurance option, and special
		// charge. Each increment must match exactly one conditional append below, or the fill
		// overruns the arrays or leaves trailing nulls. For example, bill3PriceType 2 with
		// underuse present and settlement active gives 16 + 3 + 1 = 20.
		int noOfOptions = 16;
		if (bill3PriceType != 0)
			noOfOptions = noOfOptions + 3;
		
		if (hasUnderuse)
			noOfOptions = noOfOptions + 1;
		
		if (hasPWBRent)
			noOfOptions = noOfOptions + 1;
		
		if (hasRelatedLoansBilling)
			noOfOptions = noOfOptions + 1;
		
		if (hasHeavySoil)
			noOfOptions = noOfOptions + 1;
		
		if (!settlementActive)
			noOfOptions = noOfOptions + 1;
		
		
		// The two arrays are parallel: slot i pairs a stored type code with its label.
		this.optionValues = new int[noOfOptions];
		this.optionText = new String[noOfOptions];
	
		// Only the label assignment advances index, so each code and its label land in the same
		// slot.
		int index = 0;
		optionValues[index] = 1;
		optionText[index++] = res.getString("rbDeliveryWash");
		optionValues[index] = 2;
		optionText[index++] = res.getString("rbRentPiece");
		optionValues[index] = 3;
		optionText[index++] = res.getString("rbRentChangesWeek");
		optionValues[index] = 4;
		optionText[index++] = res.getString("rbRentFrequency");
		optionValues[index] = 5;
		optionText[index++] = res.getString("rbSoilWeighing");
		optionValues[index] = 6;
		optionText[index++] = res.getString("rbCleanWeighing");
		optionValues[index] = 7;
		optionText[index++] = res.getString("rbSales");
		optionValues[index] = 8;
		optionText[index++] = res.getString("rbReplacement");
		optionValues[index] = 9;
		optionText[index++] = res.getString("rbRepair");
		optionValues[index] = 10;
		optionText[index++] = res.getString("rbEmblems");
		optionValues[index] = 11;
		optionText[index++] = res.getString("rbWearerTotal");
		optionValues[index] = 12;
		optionText[index++] = res.getString("rbWearerInventory");
		optionValues[index] = 13;
		optionText[index++] = res.getString("rbWashCog");
		optionValues[index] = 14;
		optionText[index++] = res.getString("rbLease");
		
		// Exactly one of these three options is added; image care takes precedence over easy care.
		if (hasImageCare)
		{
			optionValues[index] = 18;
			optionText[index++] = res.getString("rbImageCare");
		}else if (hasEasyCare)
		{
			optionValues[index] = 26;
			optionText[index++] = res.getString("rbEasyCare");
		} else
		{
			optionValues[index] = 19;
			optionText[index++] = res.getString("rbGarmentInsurance");
		}
		
		optionValues[index] = 20;
		optionText[index++] = res.getString("rbSpecialCharge");
		
		if (bill3PriceType != 0)
		{
			// Codes are not in display order; for example, 15 and 16 appear after 20.
			optionValues[index] = 15;
			optionText[index++] = res.getString("rbWashSplitPrice");
			optionValues[index] = 16;
			optionText[index++] = res.getString("rbRentSplitPrice");
			optionValues[index] = 21;
			optionText[index++] = res.getString("rbRentInvFreq");
		}

		if (hasUnderuse) {
			optionValues[index] = 17;
			optionText[index++] = res.getString("rbRentUnderuse");
		}

		if (hasPWBRent) {
			optionValues[index] = 22;
			optionText[index++] = res.getString("rbRentResidential");
		}

		if (hasRelatedLoansBilling) {
			optionValues[index] = 23;
			optionText[index++] = res.getString("rbLoan");
		}

		if (hasHeavySoil) {
			optionValues[index] = 24;
			optionText[index++] = res.getString("rbHeavySoil");
		}

		// The test is inverted, so option 25 is offered only when settlement is not active.
		if (!settlementActive) {
			optionValues[index] = 25;
			optionText[index++] = res.getString("rbWearerFunctionSpecial");
		}

	}

}
