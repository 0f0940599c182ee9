package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.billing.IPDCustomerMinResValueAmount;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDEmblemTemplateLinePrice;
import obvatia.dal.garment.IPDEmblemTemplatePrice;
import obvatia.dal.garment.IPDWearerEmpPrice;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
	
	ABSResourceBundle resServer = null;
	ABSResourceBundle resPrice = null;
	
	private static final String PRICE = "PRICE";
	private static final String DISCOUNT = "DISCOUNT";
	
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDGeneralDiscountList pdGeneralDiscountList;
	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDCustomerRentPrice pdCustomerRentPrice;
	private IPDCustomerReplacementPrice pdCustomerReplacementPrice;
	private IPDCustomerSalesPrice pdCustomerSalesPrice;
	private IPDCustomerWeightPrice pdCustomerWeightPrice;
	private IPDCustomerWashDiscount pdCustomerWashDiscount;
	private IPDCustomerRentDiscount pdCustomerRentDiscount;
	private IPDCustomerWeightDiscount pdCustomerWeightDiscount;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;
	private IPDEmblemTemplatePrice pdEmblemTemplatePrice;
	private IPDCustomerImageCarePrice pdCustomerImageCarePrice;
	private IPDCustomerEasyCarePrice pdCustomerEasyCarePrice;
	private IPDPLPCInsurancePrice pdPLPCInsurancePrice;
	private IPDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;
	private IPDCustomerResidentialRentPrice pdCustomerResidentialRentPrice;
	private IPDContractsPerCustomer pdContractsPerCustomer;
	private IPDWearerEmpPrice pdWearerEmpPrice;
	private IPDWearerInvPrice pdWearerInvPrice;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDInvoiceFrequency pdInvoiceFrequency;
	
	private IPDSysUserProfile pdSysUserProfile;
	private IPDDefaultWearerPrice pdDefaultWearerPrice;
	private IPDFinishingMethod pdFinishingMethod;
	private Session session;
	private PlantProcess plantProcess;
	private IPDCustomerMinResValueAmount pdCustomerMinResValueAmount;

	private boolean hasUnderUse;
	private String previousPlantCode = null;
	
	private boolean ssCogEnabled;
	private boolean ssCogEnabledRead = false;
	private boolean washCOGPriceSeparate = false;
	private boolean washCOGPrice = false;

	private boolean ssSetPricePerChange;
	private boolean ssSetPricePerChangeRead = false;
	
	private boolean isVEN = false;
	
	private boolean hasPriceRatification;
	private String previousPlantCodeRatification = null;
	private IPDGeneralWashPrice pdGeneralWashPrice;
	private IPDGeneralRentPrice pdGeneralRentPrice;
	private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
	private IPDGeneralSalesPrice pdGeneralSalesPrice;
	private IPDGeneralInsurancePrice pdGeneralInsurancePrice;
	private IPDGeneralWashDiscount pdGeneralWashDiscount;
	private IPDGeneralRentDiscount pdGeneralRentDiscount;

	public PricesPDHelper(){
		this(null);
	}
	
	/**
	 * When a plant process is given, its plant is used instead of the plant
	 * of the session's current business unit.
	 * @param plantProcess
	 */
	public PricesPDHelper(PlantProcess plantProcess){
		session=AppServer.getCurrentSession();
		this.plantProcess = plantProcess;
		resServer = ABSResourceBundle.getBundle("ServerMessages_Res",session.getLocale());
		resPrice = ABSResourceBundle.getBundle("PriceUpdateMessages_Res",session.getLocale());
		try {
			// Any failure reading the company name leaves the instance treated as non-VEN instead
			// of failing construction.
			isVEN = CustomerCode.VEN.getCode().equalsIgnoreCase(
					AppServer.getInstance().getCompanyShortName());
		} catch(Exception e) {
			isVEN = false;
		}
		
	}
	
	/**
	 * Caches the UNDERUSE module check per plant code, so repeated calls for the same plant skip
	 * the server lookup. On failure the cached plant code is cleared so the next call retries, and
	 * false is returned.
	 */
	private boolean hasUnderUse() {
		
		String plantCode = null;
		if (plantProcess == null) {
			plantCode = session.getCurrentBusinessUnit().getPlant().getCode();
		} else {
			plantCode = this.plantProcess.getPlant().getCode();
		}
		// A null plant code never matches the cache, so it is looked up again on every call.
		if (plantCode != null) {
			if (plantCode.equals(previousPlantCode)) {
				return hasUnderUse;
			}
		}
		
		try {
			hasUnderUse = AppServer.getInstance().hasModule(plantCode, "UNDERUSE");
			previousPlantCode = plantCode;
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			hasUnderUse = false;
			previousPlantCode = null;
		}
		
		return hasUnderUse;
	}
	
	/**
	 * Both settings must hold: CHARGEWASHCOGCHG/WEEK is true and CHANGESWEEKRELATEDTOMAX equals 2.
	 * The result is read once per helper instance and kept even if the plant changes later.
	 */
	private boolean hasSsCogEnabled() {
		
		if (ssCogEnabledRead) {
			return ssCogEnabled;
		}
		
		try {
			Plant plant =null;
			if (plantProcess == null) {
				plant = session.getCurrentBusinessUnit().getPlant();
			} else {
				plant = this.plantProcess.getPlant();
			}
			
			try {
				boolean s1 = AppServer.getInstance().getBooleanSettingValue(
						plant, "CHARGEWASHCOGCHG/WEEK");
				boolean s2 = AppServer.getInstance().getIntSettingValue(
						plant, "CHANGESWEEKRELATEDTOMAX") == 2;
				
				ssCogEnabled = s1 && s2;
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			}
			ssCogEnabledRead = true;
		} catch(Exception ex) {
			ssCogEnabled = false;
			ssCogEnabledRead = false;
		}
		return ssCogEnabled;
	}
	
	protected String getSSCogPriceTableCode() {
		// Without a business unit or plant process there is no plant to read settings from, so the
		// empty code is the fallback, the same as on a settings failure.
		if (session.getCurrentBusinessUnit() == null && plantProcess == null) {
			return "";
		}
		Plant plant = null;
		if (plantProcess == null) {
			plant = session.getCurrentBusinessUnit().getPlant();
		} else {
			plant = this.plantProcess.getPlant();
		}
		try {
			return AppServer.getInstance().getStringSettingValue(
					plant, "COGPRICETABLECODE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(
					ex, resServer.getString("Prices") + " " + "COGPRICETABLECODE");
			return "";
		}
	}
	
	protected boolean getSSCogSelectSizeFM() {
		// Same fallback as for the price table code; false is also returned when the setting
		// cannot be read.
		if (session.getCurrentBusinessUnit() == null && plantProcess == null) {
			return false;
		}
		Plant plant = null;
		if (plantProcess == null) {
			plant = session.getCurrentBusinessUnit().getPlant();
		} else {
			plant = this.plantProcess.getPlant();
		}
		try {
			return AppServer.getInstance().getBooleanSettingValue(
					plant, "COGSELECTSIZEFM");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(
					ex, resServer.getString("Prices") + " " + "COGSELECTSIZEFM");
			return false;
		}
	}

	@Override
	public GenericPrice findPriceWithVolume(Transaction trans, int priceType, PersistentObject po, Date date, int qty) throws ServerArchipelException{
		// Volume-based lookup is only done for price type 4; every other type yields null here,
		// without a lookup.
		if (priceType != 4){
			return null;
		}

		Customer customer = new Customer (((ProductListPerCustomer)po).getCustomerID());
		ArrayList priceLists = getAllActivePriceLists(trans, customer, priceType, date, true);

		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		GenericPrice price = null;
		PriceListPerCustomer priceListPerCustomer;
		while(it.hasNext()){
			priceListPerCustomer = (PriceListPerCustomer)it.next();

			// A price list with no general price list stands for the customer's own prices, so the
			// customer price tables are searched; otherwise the linked general list is searched.
			if (priceListPerCustomer.getGeneralPriceList() == null){
				price = findCustomerSalesPriceWithVolume(trans, (ProductListPerCustomer)po, date, qty);
			} else {
				price = findGeneralSalesPriceWithVolume(trans, priceListPerCustomer.getGeneralPriceList(), (ProductListPerCustomer)po, date, qty);
			}

			// Price lists are tried in the order returned and the first hit wins; its priority is
			// copied from the list that produced it.
			if (price != null){
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}

		return null;

	}
	
	@Override
	public GenericPrice findPrice(Transaction trans, int priceType, PersistentObject po, Date date) throws ServerArchipelException{
		return findPrice(trans, priceType, po, date, false);
	}
	
	@Override
	public GenericPrice findPrice(Transaction trans, int priceType, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException{
		// Checked before any cast below, since each branch casts po to the class expected for that
		// price type.
		if (!isPriceApplicable(priceType,po)){
			return null;
		}
		
		Customer customer = null;
		// The customer is taken from a different object depending on the price type; an unknown
		// combination leaves it null and the lookup returns null.
		if (priceType == 5) {
			customer = ((WeighingCategoryPerCustomer)po).getCustomer();
		} else if(priceType==7){
			
			customer = ((EmblemTemplateLine)po).getEmblemTemplate().getCustomer();
			// An emblem line without a product is priced from the customer emblem prices directly,
			// not via the price lists.
			if (((EmblemTemplateLine)po).getProduct() == null){
				return (GenericPrice) findCustomerEmblemPrice(trans, (EmblemTemplateLine)po, date);
			}
		} else if(priceType == 8){
			
			customer = ((EmblemTemplate)po).getCustomer();
			// Emblem template prices (type 8) never go through the price lists.
			return (GenericPrice) findCustomerEmblemTemplatePrice(trans, (EmblemTemplate)po, date);
		} else if(priceType == 10){
			customer = ((CustomerSpecialCharge)po).getCustomer();
		} else if(priceType == 4 && po instanceof EmblemTemplateLine){
			customer = ((EmblemTemplateLine)po).getEmblemTemplate().getCustomer();
		} else if(priceType==106) {
			customer = ((ResidentialRent)po).getCustomer();
		} else if(po instanceof ProductListPerCustomer){
			customer = new Customer (((ProductListPerCustomer)po).getCustomerID());
		} else if(po instanceof CustomerProdSizeFM){
			customer =((CustomerProdSizeFM)po).getCustomer();
		}
		
		
		if(customer == null){
			return null;
		}
		
		/*
		 * Some price types are searched in the active price lists
		 * of another price type.
		 */
		 if(priceType == 104 && 
			po instanceof ProductListPerCustomer){
			 
			 // Type 104 uses the active lists of type 2, type 105 those of type 1, and type 106
			 // those of type 2, while still searching with its own price type.
			 ArrayList priceLists = getAllActivePriceLists(trans, customer, 2, date, true);
			return findPrice(trans, priceType, priceLists, po, date, exactMatchPLPC);

		} else if(priceType == 105 &&
				po instanceof ProductListPerCustomer){
			
			ArrayList priceLists = getAllActivePriceLists(trans, customer, 1, date, true);
			return findPrice(trans, priceType, priceLists, po, date, exactMatchPLPC);
			
		} else if(priceType==106 && po instanceof ResidentialRent) {
			ArrayList priceLists = getAllActivePriceLists(trans, customer, 2, date, true);
			return findPrice(trans, priceType, priceLists, po, date, exactMatchPLPC);

		} else if(priceType == 108){
			// Type 108 bypasses the price lists; the customer set here is not used afterwards.
			customer = ((ProductListPerCustomer)po).getCustomer();
			return findCustomerMinResValueAmount(trans, (ProductListPerCustomer)po, date, true);
		} else {

			ArrayList priceLists = getAllActivePriceLists(trans, customer, priceType, date, true);
			return findPrice(trans, priceType, priceLists, po, date, exactMatchPLPC);
		}
	}
	
	public ArrayList findPrice(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate) throws ServerArchipelException{
		return findAllPrices(trans, priceType, priceLists, po, date, endDate, false);
	}
	
	@Override
	public ArrayList findAllPrices(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate, boolean findAllOfThem) throws ServerArchipelException{
		
		// An empty or null list gives null even when findAllOfThem is true, not an empty list.
		if (priceLists == null || priceLists.size() == 0){
			return null;
		}

		if (!isPriceApplicable(priceType,po)){
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer;
		ArrayList price = null;
		GenericPrice p = null;
		ArrayList allPricesForAllPriceLists = null;
		while(it.hasNext()){
			priceListPerCustomer = (PriceListPerCustomer)it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null){
				price = findCustomerPrice(trans, priceType, po, date, endDate);
			} else {
				price = findGeneralPrice(trans, priceType, priceListPerCustomer.getGeneralPriceList(), po, date, endDate);

			}

			// The priority of the contributing list is set on every price found, so callers can
			// tell lists apart when all results are merged.
			if (price != null && price.size() > 0){
				if (allPricesForAllPriceLists == null) {
					allPricesForAllPriceLists = new ArrayList();
				}
				for (Iterator itp = price.iterator(); itp.hasNext();) {
					p = (GenericPrice) itp.next();
					p.setPriority(priceListPerCustomer.getPriority());
				}
				// When findAllOfThem is false the first list with any prices ends the search;
				// otherwise the results of all lists are joined in list order, and null is
				// returned if none had prices.
				if (findAllOfThem) {
					allPricesForAllPriceLists.addAll(price);					
				} else {
					return price;	
				}
			}
		}
		if (findAllOfThem) {
			return allPricesForAllPriceLists;		
		} else {
			return null;
		}

	}
	
	@Override
	public GenericPrice findPrice(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date date) throws ServerArchipelException{
		return findPrice(trans, priceType, priceLists, po, date, false);
	}
	
	@Override
	public GenericPrice findPrice(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException{
		
		if (priceLists == null || priceLists.size() == 0){
			return null;
		}

		if (!isPriceApplicable(priceType,po)){
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer;
		GenericPrice price = null;
		while(it.hasNext()){
			priceListPerCustomer = (PriceListPerCustomer)it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null){
				// The trailing true flags are passed the same way in both branches;
				// findFuturePrice passes different ones for its fallback search.
				price = findCustomerPrice(trans, priceType, po, date, exactMatchPLPC, true);
			} else {
				price = findGeneralPrice(trans, priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true, false);

			}

			if (price != null){
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}

		return null;

	}
	
	@Override
	public GenericPrice findFuturePrice(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date dateNext, boolean exactMatchPLPC, Date date) throws ServerArchipelException{
		// Without a current date, the future search on dateNext asks for an exact start-date
		// match.
		boolean exactMatchStartDate = date == null;
		
		if (priceLists == null || priceLists.size() == 0){
			return null;
		}

		if (!isPriceApplicable(priceType,po)){
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer;
		GenericPrice price = null;
		while(it.hasNext()){
			priceListPerCustomer = (PriceListPerCustomer)it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null){
				// With a current date, the price valid on that date is preferred; only if none is
				// found is a price searched from dateNext.
				if(date != null) {
					price = findCustomerPrice(trans, priceType, po, date, exactMatchPLPC,true,false);
				}
				
				if(price == null) {
					price = findCustomerPrice(trans, priceType, po, dateNext, exactMatchPLPC,false, exactMatchStartDate);
				}
			} else {
				
				if(date != null) {
					price = findGeneralPrice(trans, priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true, false);
				}
				
				if(price == null) {
					price = findGeneralPrice(trans, priceType, priceListPerCustomer.getGeneralPriceList(), po, dateNext, false, exactMatchStartDate);
				}

			}

			if (price != null){
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}

		return null;

	}

	@Override
	public GenericRepairPrice findRepairPrice(Transaction trans, ArrayList priceLists, RepairType repairType, Customer customer, Date date) throws ServerArchipelException{
		if (priceLists == null || priceLists.size() == 0){
			return null;
		}
		
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer;
		GenericRepairPrice price = null;
		while(it.hasNext()){
			priceListPerCustomer = (PriceListPerCustomer)it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null){
				price = findCustomerRepairPrice(trans, repairType, customer, date);
			} else {
				price = findGeneralRepairPrice(trans, priceListPerCustomer.getGeneralPriceList(), repairType, date);
			}

			if (price != null){
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}

		return null;
	}

	@Override
	public ArrayList findChangesPerWeekPrices(Transaction trans, ProductListPerCustomer po, Date date) throws ServerArchipelException{
		return findChangesPerWeekPrices(trans, po, date, false);
	}

	@Override
	public ArrayList findChangesPerWeekPrices(Transaction trans, ProductListPerCustomer po, Date date, boolean checkFreq) throws ServerArchipelException{
		return findChangesPerWeekPrices(trans, po, date, checkFreq, false);
	}
	
	@Override
	public ArrayList findChangesPerWeekPrices(Transaction trans, ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException{
		// Applicability and the active lists are both checked for price type 2, which
		// changes-per-week prices belong to.
		if (!isPriceApplicable(2,po)){
			return null;
		}

		Customer customer = new Customer (po.getCustomerID());
		ArrayList priceLists = getAllActivePriceLists(trans, customer, 2, date, true);

		return findChangesPerWeekPrices(trans, priceLists, po, date, checkFreq, matchExactCustomerFrequency);
	}
	
	
	@Override
	public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefID, long finMethodID, Date date, boolean useSysSettingSetPricePerChange) throws ServerArchipelException{
		// The wrapper overloads default findBestFitPriceForGivenNoOfChanges, the system-setting
		// flag and the final flag to false unless the caller passes them.
		return findChangesPerWeekPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefID, finMethodID, date, false, useSysSettingSetPricePerChange);
	}
	
	@Override
	public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefID, long finMethodID, Date date) throws ServerArchipelException{
		return findChangesPerWeekPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefID, finMethodID, date, false, false);
	}
	
	@Override
	public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefID, long finMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange) throws ServerArchipelException{
		return findChangesPerWeekPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefID, finMethodID, date, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false);
	}

}
