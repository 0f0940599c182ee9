package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

// Looks up customer prices for rent, washing, insurance and related price types.
public class PricesPDHelper extends MethodObject implements IPricesPDHelper{
     ABSResourceBundle resServer = null;
	
	private IPDSizeDefinition pdSizeDefinition;
	private Session session;
	private PlantProcess plantProcess;
	
	private boolean hasUnderUse;



    /**
     * finds the changes per week price from the general lists and customer lists
     * findBestFitPriceForGivenNoOfChanges true  => finds best fit price based on @noOfChanges
     */
    public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        // Only price lists of type 2 (rent) active on the given date are searched; an empty or
        // null result means no price, and the method returns null before reading any settings.
        ArrayList priceLists = getAllActivePriceLists(trans, customer, 2, date, true);

        if ((priceLists == null) || (priceLists.size() == 0)){
            return null;
        }
    	
    	Iterator it = priceLists.iterator();
    	PriceListPerCustomer priceListPerCustomer = null;
    	
    	GenericRentPrice price = null;
    	GenericRentPrice previousPrice = null;
    	// The per-change pricing rule applies only when the caller asks for it and the system
    	// setting is also on; either one false disables it for every lookup below.
    	useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && isSetPricePerChange();
    	
        int changesPerWeekPricing = 0;   
        try {
        	// A missing setting or any failure while reading it is treated as 0, which makes the
        	// retries below require an exact custom code match.
        	changesPerWeekPricing = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
        } catch (Exception e){
        	changesPerWeekPricing = 0;
        }
                
        
        // Price lists are visited in the order getAllActivePriceLists returns them, and each hit
        // is stamped with its list's priority, so that order decides which list wins.
        while (it.hasNext()){
        	priceListPerCustomer = (PriceListPerCustomer) it.next();
           	// Reset on every pass so a price from a previous list is never mistaken for a hit in
           	// this one.
           	price = null;

        	if (priceListPerCustomer.getGeneralPriceList() == null) {
        		// this is a customer specific price
        		price = findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, true, false, useSysSettingSetPricePerChange);
        		if (fromWearerInv){
        			// if price not found search again depending on the changes per week pricing setting
        			if (price == null && typeOfRent == 2){
        				// The retry runs only for rent type 2 and only when the first customer
        				// lookup missed; the last boolean becomes true only when
        				// CHANGESPERWEEKPRICING is 0.
        				price = findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, true, changesPerWeekPricing == 0, useSysSettingSetPricePerChange);        				
        			}
        		}
        		else { 
        			// if price not found for the * size definition search again
        			if (price == null && typeOfRent == 2 && (sizeDefinitionID == pdSizeDefinition.getSizeStarID(trans))){        				
        				// Outside the wearer inventory, the retry happens only when the requested
        				// size is the star size, so a miss for a concrete size is never retried
        				// here.
        				price = findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, true, changesPerWeekPricing == 0, useSysSettingSetPricePerChange);
        			}
        		}
        	} else{
        		price = findGeneralCWPrice(trans, typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID, finishingMethodID, date, true, changesPerWeekPricing == 0, useSysSettingSetPricePerChange, false);
        	}

        	// if should not find "best"/nearest price => return immediately if found
        	if (!findBestFitPriceForGivenNoOfChanges){
        		if (price != null){
        			price.setPriority(priceListPerCustomer.getPriority());
        			return price;
        		}
        	}
        	else{
        		// A changes-per-week of -1 is accepted as a match for any requested number of
        		// changes, just like an exact match.
        		if ((price != null) && ((price.getChangesPerWeek() == noOfChanges) || (price.getChangesPerWeek() == -1))){
        			// if price found and noOfChanges sufficient for given cpw return price
        			price.setPriority(priceListPerCustomer.getPriority());
        			return price;
        		}
        		else {
        			// no price found or price doesn't match noOfChanges
        			// keep the nearest price found so far
        			if (price !=null){ // price found
        				// Among prices that do not match, the one with the most changes per week
        				// is kept; on a tie the one found first is kept. For example, hits of 2, 5
        				// and 3 leave the 5 price.
        				if (previousPrice == null){
        					// this is the first price for changes per week found
        					previousPrice = price;
        				}
        				else {
        					// there is already a price here find which is the most nearest 
                			if (price.getChangesPerWeek() > previousPrice.getChangesPerWeek()){
                				// the found price is for more changes per week than the previously found => use it
                				previousPrice = price;    					
                			}
        				}
        			}
        		}
        			
        	}
        }

    	// Reaching this point in non-best-fit mode means no list produced a price.
    	if (!findBestFitPriceForGivenNoOfChanges){
    		price = null;
    		return price;
    	}
    	else{
    		// should find "best"/nearest price => return what ever found
    		return previousPrice; // null OR nearest price
    	}
    }
    
    /**
     * finds the general price or customer price w.r.t. date to be matched,
     * otherwise the price with the nearest validity to dateNext
     */
    public GenericRentPrice findChangesPerWeekFuturePrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date dateNext, ArrayList priceLists, Date date) throws ServerArchipelException{
    	
    	// priceLists is not checked for null here, unlike the other lookups, so the caller must
    	// pass a list.
    	Iterator it = priceLists.iterator();
    	PriceListPerCustomer priceListPerCustomer = null;
    	
    	GenericRentPrice price = null;
    	
    	// Without a start date, the dateNext lookups for general lists must match the start date
    	// exactly; with a date, the nearest validity is accepted.
    	boolean exactMatchStartDate = (date == null); 
    	
        int changesPerWeekPricing = 0;   
        try {
        	changesPerWeekPricing = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
        } catch (Exception e){
        	changesPerWeekPricing = 0;
        }
                
        
        while (it.hasNext()){
        	priceListPerCustomer = (PriceListPerCustomer) it.next();
           	price = null;

        	if (priceListPerCustomer.getGeneralPriceList() == null) {
        		// this is a customer specific price
        		if (date != null){
        			// First try a price that is valid on date; if that misses, or no date is
        			// given, fall back to the price nearest to dateNext.
        			price = findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, true, false, false, false);
        		}
        		// if no price found for date 
        		if (price == null){
        			// find nearest price for dateNext 
        			boolean matchExactCustomCode = (changesPerWeekPricing == 0);
        			price = findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, dateNext, true, true, false, matchExactCustomCode, false, false);
        		}
        	} 
        	else{
        		if (date != null){
        			price = findGeneralCWPrice(trans, typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID, finishingMethodID, date, true);
        		}
        		if (price == null){
        			// find nearest price for dateNext
        			price = findGeneralCWPrice(trans, typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID, finishingMethodID, dateNext, true, false, false, exactMatchStartDate);
        			// The second general lookup for dateNext swaps the two leading boolean flags,
        			// and it runs only when CHANGESPERWEEKPRICING is 0.
        			if ((price == null) && (changesPerWeekPricing == 0)){
        				price = findGeneralCWPrice(trans, typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID, finishingMethodID, dateNext, false, true, false, exactMatchStartDate);
        			} 
        		}
        	} 

        	// return the first price found
        	if (price != null){
	   			// The first list that yields any price wins; later lists are not consulted.
	   			price.setPriority(priceListPerCustomer.getPriority());
    			return price;        	
        	}
        }

		return null;
	}       
     
	public ArrayList findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, Date endDate) throws ServerArchipelException {
		// Same as the overload below with the per-change pricing rule switched off.
		return findChangesPerWeekPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID ,date , endDate, false);
	}
    
    /**
     * finds all the different changes per week prices for general list and customer lists
     */
    public ArrayList findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, Date endDate, boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        // Lists are selected by endDate, not date, so lists that become active during the period
        // are included.
        ArrayList priceLists = getAllActivePriceLists(trans, customer, 2, endDate, true);

        if ((priceLists == null) || (priceLists.size() == 0)){
            return null;
        }
    
    	PriceListPerCustomer priceListPerCustomer = null;
		ArrayList allPrices = new ArrayList();
	    ArrayList prices = null;
	    GenericRentPrice gp = null;

    	Iterator it = priceLists.iterator();
    	useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && isSetPricePerChange();

        while (it.hasNext()){
        	priceListPerCustomer = (PriceListPerCustomer) it.next();
        	
        	if (priceListPerCustomer.getGeneralPriceList() == null) {
        		// this is a customer specific price
        		prices = findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, endDate, priceListPerCustomer.getPriority(), false, useSysSettingSetPricePerChange);
        	}
        	else{
        		prices = findGeneralCWPrice(trans, typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID, finishingMethodID, date, endDate, priceListPerCustomer.getPriority(), useSysSettingSetPricePerChange);
        	}
                
        	if (prices != null && prices.size()>0){
	            Iterator itp = prices.iterator();
	            while (itp.hasNext()){
	            	gp = (GenericRentPrice) itp.next();
	            	// Duplicates across lists are dropped using GenericRentPrice equality, and the
	            	// first occurrence is kept, including its priority.
	            	if (!allPrices.contains(gp)){
	            		allPrices.add(gp);
	            	}
	            }
        	}
        }
        // Returns an empty list when lists exist but none of them holds a price, and null only
        // when there are no lists.
        return allPrices;
    }
                  	
	public ArrayList findChangesPerWeekPrices(Transaction trans, ArrayList priceLists, ProductListPerCustomer po, Date date) throws ServerArchipelException {
		return findChangesPerWeekPrices( trans, priceLists, po, date, false);
	}
	
    /**
     * Getting changes per week or frequency prices.
     */
	public ArrayList findChangesPerWeekPrices(Transaction trans, ArrayList priceLists, ProductListPerCustomer po, Date date, boolean checkFreq) throws ServerArchipelException {
        // Defaults to not requiring an exact customer frequency match.
        return findChangesPerWeekPrices( trans, priceLists,  po,  date,  checkFreq,  false );
	}
	
	public ArrayList findChangesPerWeekPrices(Transaction trans, ArrayList priceLists, ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException {

        if ((priceLists == null) || (priceLists.size() == 0)){
            return null;
        }
        
        if (!isPriceApplicable(2, po)){
        	return null;
        }
        
        // Only products priced by changes per week, by rent frequency or by
        // invoice-frequency-related rent get a result here.
        if (!po.isChangesPerWeek() && !po.isRentPriceFrequency() && !po.isInvoiceFreqRelatedRentPrice()){
        	return null;
        }
        
    	Iterator it = priceLists.iterator();
    	PriceListPerCustomer priceListPerCustomer = null;
    	GenericPrice price = null;
    	ArrayList result = new ArrayList();
        while (it.hasNext()){
        	priceListPerCustomer = (PriceListPerCustomer) it.next();
        	price = null;
        	// result is passed into each lookup and replaced by what comes back, so every list
        	// adds to the same collection in list order.
        	if (priceListPerCustomer.getGeneralPriceList() == null) {
        		// this is a customer specific price
        		result = findCustomerChangesPerWeekPrices(trans, po, date, priceListPerCustomer.getPriority(), result, checkFreq);
        	}
        	else{
        		// matchExactCustomerFrequency affects only the general price lists; checkFreq
        		// affects only the customer specific ones.
        		result = findGeneralChangesPerWeekPrices(trans, priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), result, matchExactCustomerFrequency);
        	}
        }
        return result;
        
    }

    /**
     * Getting wash price.
     */
	public GenericWashPrice findWashPrice(Transaction trans, int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, long plpcID) throws ServerArchipelException {
		// Defaults priceCOG to false.
		return findWashPrice(trans, priceType,  customerID,  productID,  sizeDefinitionID,  finishingMethodID,  date,  false,plpcID);
	}
	
    /**
     * Getting wash price.
     */
	public GenericWashPrice findWashPrice(Transaction trans, int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean priceCOG, long plpcID) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        // Wash prices are looked up in active price lists of type 1.
        ArrayList priceLists = getAllActivePriceLists(trans, customer, 1, date, true);

        if ((priceLists == null) || (priceLists.size() == 0)){
            return null;
        }
    	
    	Iterator it = priceLists.iterator();
    	PriceListPerCustomer priceListPerCustomer = null;
    	
    	GenericWashPrice price = null;
        while (it.hasNext()){
        	priceListPerCustomer = (PriceListPerCustomer) it.next();
        	price = null;
        	if (priceListPerCustomer.getGeneralPriceList() == null) {
        		// this is a customer specific price
        		price = findCustomerWashPrice(trans, priceType, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, priceCOG, plpcID);
        	}
        	else{
        		// General list lookups ignore priceCOG and plpcID; those values only reach the
        		// customer specific search.
        		price = findGeneralWashPrice(trans, priceType, priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID, finishingMethodID, date);
        	}
        	if (price != null){
        		price.setPriority(priceListPerCustomer.getPriority());
        		return price;
        	}
        }        
        return null;        
    }

    /**
     * Getting wash prices for a product.
     */
	public ArrayList findWashPrices(Transaction trans, ProductListPerCustomer po, Date date) throws ServerArchipelException {
    	
        // The applicability check runs before the database read for price lists; the overload
        // repeats it as well.
        if (!isPriceApplicable(1, po)){
            return null;
        }
    	Customer customer = new Customer(po.getCustomerID());
        ArrayList priceLists = getAllActivePriceLists(trans, customer, 1, date, true);
        
        return findWashPrices(trans, priceLists, po, date);
	}
	
    /**
     * Getting wash prices for a product.
     */
	public ArrayList findWashPrices(Transaction trans, ArrayList priceLists, ProductListPerCustomer po, Date date) throws ServerArchipelException {

        if ((priceLists == null) || (priceLists.size() == 0)){
            return null;
        }
        
        if (!isPriceApplicable(1, po)){
        	return null;
        }
	    
        // Products without COG enabled get no wash prices at all, even when price lists exist.
        if (!po.isCOGEnabled(hasSsCogEnabled())){
        	return null;
        }
    	
    	Iterator it = priceLists.iterator();
    	PriceListPerCustomer priceListPerCustomer = null;
    	ArrayList result = new ArrayList();
        while (it.hasNext()){
        	priceListPerCustomer = (PriceListPerCustomer) it.next();
        	
        	if (priceListPerCustomer.getGeneralPriceList() == null) {
        		// this is a customer specific price
        		result = findCustomerWashPrices(trans, po, date, priceListPerCustomer.getPriority(), result);
        	}
        	else{
        		result = findGeneralWashPrices(trans, priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), result);
        	}
        }
        return result;
        
	}

    /**
     * Getting insurance price for a customer, product, size definition and finishing method.
     */
	public GenericPrice findInsurancePrice(Transaction trans, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date date, boolean hasImageCare)
			throws ServerArchipelException {

        Customer customer = new Customer(customerID);
        // Insurance prices are looked up in active price lists of type 9.
        ArrayList priceLists = getAllActivePriceLists(trans, customer, 9, date, true);

        if ((priceLists == null) || (priceLists.size() == 0)){
            return null;
        }
		
		Iterator it = priceLists.iterator();
    	PriceListPerCustomer priceListPerCustomer = null;
		
    	GenericPrice price = null;
    	
		while (it.hasNext()){
        	priceListPerCustomer = (PriceListPerCustomer) it.next();
        	price = null;
			
			if (priceListPerCustomer.getGeneralPriceList() == null){
				// For customer specific lists, exactly one source is tried, in this order of
				// precedence: image care, then easy care, then customer insurance product; if none
				// applies, the price stays null.
				if (hasImageCare) {
					price = findImageCarePrice(trans, customerID, productID, sizeDefinitionID, date);
					if (price == null){
						// A miss for the concrete size is retried with the special star size.
						price = findImageCarePrice(trans, customerID, productID, getSpecialSizeStarID(), date);		
					}
				} else if(hasEasyCare()) {
					price = findEasyCarePrice(trans, customerID, productID, sizeDefinitionID, finishingMethodID, date);
					if (price == null){
						price = findEasyCarePrice(trans, customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);		
					}
				} else if(hasCustomerInsurancePriceProduct()) {
					 price = findPLPCInsurancePrice(trans, customerID, productID, sizeDefinitionID, finishingMethodID, date);
					if (price == null){
						price = findPLPCInsurancePrice(trans, customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);		
					}
				}
			} else {
				price = findGeneralInsurancePrice(trans, customerID, productID, sizeDefinitionID, finishingMethodID, date);
				if (price == null){
					price = findGeneralInsurancePrice(trans, customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);		
				}
			}
			
			if (price != null){
        		price.setPriority(priceListPerCustomer.getPriority());
        		return price;
			}
		}
		return null;
	}
	
    /**
     * checks if a price of the given type is applicable for the given object
     * @param po Weighing Category per customer, Product List per customer, emblem template (line),
     * customer product size finishing method, customer special charge or residential rent
     */
    private boolean isPriceApplicable(int priceType, PersistentObject po){
    	
    	// Check System Setting "CHARGEWASHCHG/WEEK"
    	boolean ssChargeWashChgWeek = false;
    	try {
			 // The plant comes from plantProcess when one is set, otherwise from the current
			 // business unit of the session.
			 Plant plant = (plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant());
			 ssChargeWashChgWeek = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCHG/WEEK");
	    } catch (Exception ex) {
	    	// A failure to read the setting is only logged, and the setting stays false.
	    	ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
	    }

        if (po instanceof WeighingCategoryPerCustomer){
            // Weighing categories only take price type 5.
            if (priceType != 5){
                return false;
            }
            WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) po;
            return wcpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        }
        else if (po instanceof ProductListPerCustomer){
        	ProductListPerCustomer plpc = (ProductListPerCustomer) po;
            // For product lists, the CHARGEWASHCHG/WEEK setting counts as if COG were enabled,
            // unlike every other branch.
            return plpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled() || ssChargeWashChgWeek);
        }
        else if (po instanceof EmblemTemplateLine){
        	EmblemTemplateLine etl = (EmblemTemplateLine) po;
            return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        }
        else if (po instanceof EmblemTemplate){
        	EmblemTemplate etl = (EmblemTemplate) po;
            return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        }
        else if (po instanceof CustomerProdSizeFM){
        	// The following types each accept exactly one price type: 9, 10 and 106. Any other
        	// object type never has an applicable price.
        	return priceType == 9;
        }
        else if (po instanceof CustomerSpecialCharge){
        	return priceType == 10;
        }
        else if (po instanceof ResidentialRent){
        	return priceType == 106;
        }
        else{
            return false;
        }
    }
	
	private ArrayList findCustomerPrice(Transaction trans, int priceType, PersistentObject po, Date date, Date endDate) throws ServerArchipelException{
		// searchAny defaults to true.
		return findCustomerPrice( trans,  priceType,  po,  date, true, endDate);
	}
    
	public ArrayList findCustomerPrice(Transaction trans, int priceType, PersistentObject po, Date date, boolean searchAny, Date endDate) throws ServerArchipelException{
		
		// Each price type expects a specific object type; passing a mismatched object causes a
		// ClassCastException. Type 6 and unknown types give null.
		switch (priceType){
		case 1:
			{
				ProductListPerCustomer plpc = (ProductListPerCustomer) po;
				int priceType1 = 1;
				// COG enabled without LOG uses the wash price type 2
				if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
					priceType1 = 2;
				}
				return findCustomerWashPriceDiscount(trans, plpc, date, true, true, searchAny, priceType1, endDate);
			}
		case 2:
			return findCustomerRentPriceDiscount(trans, (ProductListPerCustomer) po, date, true, true, searchAny, endDate);
		case 3:
			return findCustomerReplacementSalesPrice(trans, (ProductListPerCustomer) po, date, true, true, searchAny, endDate);
		case 4:
			// Types 3 and 4 share the same lookup and differ only in the first boolean flag.
			return findCustomerReplacementSalesPrice(trans, (ProductListPerCustomer) po, date, false, true, searchAny, endDate);
		case 5:
			return findCustomerWeightPriceDiscount(trans, (WeighingCategoryPerCustomer) po, date, true, endDate);
		case 7:
			return findCustomerEmblemPrice(trans, (EmblemTemplateLine) po, date, endDate);
		case 8:
			return findCustomerEmblemTemplatePrice(trans, (EmblemTemplate) po, date, endDate);
		case 9:
			return findCustomerImageCarePrice(trans, (ProductListPerCustomer) po, date, true, true, endDate);	
		default: return null;
		}		
	}
	
	public GenericPrice findCustomerPrice(Transaction trans, int priceType, PersistentObject po, Date date) throws ServerArchipelException{
		// Defaults to not requiring an exact match and not sorting by start date descending.
		return findCustomerPrice(trans, priceType,  po,  date, false, false);
	}
	
	public GenericPrice findCustomerPrice(Transaction trans, int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc) throws ServerArchipelException{
		return findCustomerPrice(trans, priceType,  po,  date,  exactMatchPLPC, orderStartDateDesc, false);
	}
	
}
