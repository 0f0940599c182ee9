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
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralWeightDiscount;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerFunction;
import java.util.Calendar;
import obvatia.dal.PersistenceDelegate;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import obvatia.bl.HelperService;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.garment.Wearer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.CustomerResidentialRentPrice;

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
        		prices = findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, endDate, priceListPerCustomer.getPriority(), true, useSysSettingSetPricePerChange);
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

	/**
	 * Finds the price from the customer's own price list for the given price type
	 * and object on the given date.
	 * @param po the object priced, depending on priceType
	 * @param priceDate the date the price has to be valid on
	 * @return the matching GenericPrice, or null
	 */
	public GenericPrice findCustomerPrice(Transaction trans, int priceType, PersistentObject po, Date priceDate, boolean exactMatchPLPC,
		boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
		switch (priceType) {
			case 1:
				ProductListPerCustomer plpc = (ProductListPerCustomer)po;
				int priceType1 = 1;
				// For a COG-enabled item that is not also LOG-enabled, the first lookup is for
				// price kind 2 instead of 1.
				if (plpc.isCOGEnabled(hasSsCogEnabled()) && ! plpc.isLOGEnabled()) {
					priceType1 = 2;
				}
				GenericPrice gp = (GenericPrice)findCustomerWashPriceDiscount(
					trans, plpc,
					priceDate, true, true, true, priceType1, exactMatchPLPC);
				// When nothing is found, the lookup is repeated with the kind set only by COG, so
				// an item that is both COG- and LOG-enabled searches kind 2 again, and an item
				// with neither searches kind 1.
				if (gp != null) {
					return gp;
				} else {
					priceType1 = 1;
					if (plpc.isCOGEnabled(hasSsCogEnabled())) {
						priceType1 = 2;
					}
					return (GenericPrice)findCustomerWashPriceDiscount(
						trans, plpc,
						priceDate, true, true, true, priceType1, exactMatchPLPC);
				}
			case 2:
				return (GenericPrice)findCustomerRentPriceDiscount(
					trans, (ProductListPerCustomer)po,
					priceDate, true, true, true, exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
			case 3:
				return findCustomerReplacementSalesPrice(
					trans, (ProductListPerCustomer)po,
					priceDate, true);
			case 4:
				// Price type 4 accepts either a ProductListPerCustomer or an EmblemTemplateLine;
				// any other object type fails on the cast below.
				if (po instanceof ProductListPerCustomer) {
					return findCustomerReplacementSalesPrice(
						trans, (ProductListPerCustomer)po,
						priceDate, false);
				} else if (((EmblemTemplateLine)po).getProduct() != null &&
						   ((EmblemTemplateLine)po).getSizeDefinition() != null) {
					return (GenericPrice)findCustomerEmblemSalesPrice(
						trans, (EmblemTemplateLine)po, priceDate);
				} else {
					return null;
				}
			case 5:
				return (GenericPrice)findCustomerWeightPriceDiscount(
					trans, (WeighingCategoryPerCustomer)po,
					priceDate, true);
			case 10:
				return findCustomerSpecialChargePrice(trans, (CustomerSpecialCharge)po, ((CustomerSpecialCharge)po).getCustomer(), priceDate);
			case 7:
				return (GenericPrice)findCustomerEmblemPrice(
					trans, (EmblemTemplateLine)po,
					priceDate);
			case 8:
				return (GenericPrice)findCustomerEmblemTemplatePrice(
					trans,
					(EmblemTemplate)po,
					priceDate);
			case 9:
				// Image care comes first and needs a ProductListPerCustomer; when image care is
				// off, easy care is tried, then the insurance price per product. Any other object
				// goes on to the CustomerProdSizeFM branch below.
				if (hasImageCare() && po instanceof ProductListPerCustomer) {
					return findCustomerImageCarePrice(
						trans, (ProductListPerCustomer)po, priceDate,
						true, true);
				} else if (po instanceof ProductListPerCustomer) {
					// A missing customer, product, size definition or finishing method is passed
					// on as the ID -1.
					long customerID = ((ProductListPerCustomer)po).getCustomer() != null ?
						((ProductListPerCustomer)po).getCustomer().getID() : -1L;
					long productID = ((ProductListPerCustomer)po).getProduct() != null ?
						((ProductListPerCustomer)po).getProduct().getID() : -1L;
					long sizeDefinitionID = ((ProductListPerCustomer)po).getSizeDefinition() != null ?
						((ProductListPerCustomer)po).getSizeDefinition().getID() : -1L;
					long finishingMethodID = ((ProductListPerCustomer)po).getFinishingMethod() != null ?
						((ProductListPerCustomer)po).getFinishingMethod().getID() : -1L;
					if (hasEasyCare()) {
						return findEasyCarePrice(trans, customerID, productID, sizeDefinitionID, finishingMethodID, priceDate);
					} else if (hasCustomerInsurancePriceProduct()) {
						return findPLPCInsurancePrice(trans, customerID, productID, sizeDefinitionID, finishingMethodID, priceDate);
					}
				}
				// A CustomerProdSizeFM is priced only through the insurance price, and all four of
				// its references must be set, or the ID lookups throw.
				if (po instanceof CustomerProdSizeFM) {
					if (hasCustomerInsurancePriceProduct()) {
						CustomerProdSizeFM customerProdSizeFM = (CustomerProdSizeFM)po;
						return findPLPCInsurancePrice(trans,
													  customerProdSizeFM.getCustomer().getID(),
													  customerProdSizeFM.getProduct().getID(),
													  customerProdSizeFM.getSizeDefinition().getID(),
													  customerProdSizeFM.getFinishingMethod().getID(),
													  priceDate);
					}
				}
				// No image care, easy care or insurance pricing applies, so there is no price.
				return null;
			// Price types 100, 105 and 1000 look up wash prices of kinds 2, 5 and 3 directly,
			// skipping the COG and LOG fallback used for type 1.
			case 100:
				return (GenericPrice)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate,
					true, true, true, 2, exactMatchPLPC);
			case 105:
				return (GenericPrice)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate,
					true, true, true, 5, exactMatchPLPC);
			case 1000:
				return (GenericPrice)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate,
					true, true, true, 3, exactMatchPLPC);
			case 104:
				return findCustomerLoanPrice(trans, (ProductListPerCustomer)po, priceDate);
			case 106:
				return findCustomerResidentialRentPrice(trans, (ResidentialRent)po, priceDate);
			case 108:
				return findCustomerMinResValueAmount(trans, (ProductListPerCustomer)po, priceDate, true);
		}
		return null;
	}

	/**
	 * Finds the discount from the customer's own discount list for the given
	 * price type (wash, rent or weight) on the given date.
	 */
	public GenericDiscount findCustomerDiscount(Transaction trans, int priceType, PersistentObject po, Date priceDate) throws ServerArchipelException {
		// Only the wash, rent and weight types (1, 2 and 5) have discounts; every other type gives
		// null.
		switch (priceType) {
			case 1:
				return (GenericDiscount)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate, false, 0);
			case 2:
				return (GenericDiscount)findCustomerRentPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate, false);
			case 5:
				return (GenericDiscount)findCustomerWeightPriceDiscount(
					trans, (WeighingCategoryPerCustomer)po, priceDate, false);
		}
		return null;
	}

	public ArrayList findGeneralPrice(Transaction trans, int priceType, GeneralPriceList priceList, PersistentObject po, Date startDate, Date endDate) throws ServerArchipelException {
		return findGeneralPrice(trans, priceType, priceList, po, startDate, endDate, true);
	}

	/**
	 * Finds the prices in a general price list for the given price type that are
	 * valid between startDate and endDate.
	 *
	 * @param po
	 *            the object priced, depending on priceType
	 * @param startDate
	 *            the startDate
	 * @param endDate
	 *            the endDate
	 * @param price
	 *            true for prices, false for discounts where the price type has both
	 */
	@Override
	public ArrayList findGeneralPrice(Transaction trans, int priceType, PersistentObject priceList, PersistentObject po, Date startDate, Date endDate, boolean price) throws ServerArchipelException {
		// Type 4 always searches for a non-replacement sales price and ignores the price flag
		// passed in.
		switch (priceType) {
			case 1:
				return findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po, startDate, price, endDate);
			case 2:
				return findGeneralRentPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po,
					startDate, price, endDate);
			case 3:
				return findGeneralReplacementSalesPrice(
					trans, (GeneralPriceList)priceList, (ProductListPerCustomer)po,
					startDate, price, endDate);
			case 4:
				return findGeneralReplacementSalesPrice(
					trans, (GeneralPriceList)priceList,
					(ProductListPerCustomer)po,
					startDate, false, endDate);
			case 5:
				return findGeneralWeightPriceDiscount(
					trans, priceList, (WeighingCategoryPerCustomer)po,
					startDate, price, endDate);
			case 7:
				return findGeneralEmblemPrice(trans,
											  (GeneralPriceList)priceList,
											  (EmblemTemplateLine)po,
											  startDate, endDate);
			case 9:
				// A ProductListPerCustomer is wrapped in a CustomerProdSizeFM, with its customer,
				// product, size and finishing method and 0 as the last argument, so both object
				// types use the same insurance lookup.
				if (po instanceof ProductListPerCustomer) {
					CustomerProdSizeFM custProdFM =
						new CustomerProdSizeFM(((ProductListPerCustomer)po).getCustomer(),
											   ((ProductListPerCustomer)po).getProduct(),
											   ((ProductListPerCustomer)po).getSizeDefinition(),
											   ((ProductListPerCustomer)po).getFinishingMethod(),
											   0);
					return findGeneralInsurancePrice(trans,
													 (GeneralPriceList)priceList,
													 custProdFM, startDate, endDate);
				} else if (po instanceof CustomerProdSizeFM) {
					return findGeneralInsurancePrice(trans,
													 (GeneralPriceList)priceList,
													 (CustomerProdSizeFM)po, startDate, endDate);
				}
		}
		return null;
	}

	/**
	 * Finds the price in a general price list for the given price type on the given date.
	 * For separately priced COG wash prices, washCOGPrice is set only while the wash price is looked up.
	 */
	@Override
	public GenericPrice findGeneralPrice(Transaction trans, int priceType, GeneralPriceList priceList, PersistentObject po, Date startDate, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
		switch (priceType) {
			case 1:
				ProductListPerCustomer plpc = (ProductListPerCustomer)po;
				int priceType1 = 1;
				// washCOGPrice is a field, not a parameter, so the wash lookup called below sees
				// it only while it is set here. The same condition is tested again afterwards to
				// reset it.
				if (plpc.isCOGEnabled(hasSsCogEnabled()) && ! plpc.isLOGEnabled() && washCOGPriceSeparate ) {
					washCOGPrice = true;
				}
				GenericPrice gp2 = (GenericPrice)findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po, startDate, true);
				// This must match the condition above exactly, so the flag is reset only when it
				// was set.
				if (plpc.isCOGEnabled(hasSsCogEnabled()) && ! plpc.isLOGEnabled() && washCOGPriceSeparate ) {
					washCOGPrice = false;
				}
				return gp2;
			case 2:
				return (GenericPrice)findGeneralRentPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po,
					startDate, true, orderStartDateDesc, exactMatchStartDate);
			case 3:
				return findGeneralReplacementSalesPrice(
					trans, priceList, (ProductListPerCustomer)po,
					startDate, true);
			case 4:
				if (po instanceof ProductListPerCustomer) {
					return findGeneralReplacementSalesPrice(
						trans, priceList,
						(ProductListPerCustomer)po,
						startDate, false);
				} else if (((EmblemTemplateLine)po).getProduct() != null &&
					((EmblemTemplateLine)po).getSizeDefinition() != null) {
					return findGeneralEmblemSalesPrice(
						trans, priceList,
						(EmblemTemplateLine)po, startDate);
				} else {
					return null;
				}
			case 5:
				return (GenericPrice)findGeneralWeightPriceDiscount(
					trans, priceList, (WeighingCategoryPerCustomer)po,
					startDate, true);
			case 10:
				return findGeneralSpecialChargePrice(trans, priceList, (CustomerSpecialCharge)po, startDate);
			case 7:
				return findGeneralEmblemPrice(
					trans, priceList,
					(EmblemTemplateLine)po, startDate);
			case 9:
				if (po instanceof ProductListPerCustomer) {
					CustomerProdSizeFM custProdFM =
						new CustomerProdSizeFM(((ProductListPerCustomer)po).getCustomer(),
											   ((ProductListPerCustomer)po).getProduct(),
											   ((ProductListPerCustomer)po).getSizeDefinition(),
											   ((ProductListPerCustomer)po).getFinishingMethod(),
											   0);
					return findGeneralInsurancePrice(trans, priceList, custProdFM, startDate);
				} else if (po instanceof CustomerProdSizeFM) {
					return findGeneralInsurancePrice(trans, priceList, (CustomerProdSizeFM)po, startDate);
				}
				// Any other object is cast to CustomerSpecialCharge, so type 9 falls back to a
				// special charge price.
				return findGeneralSpecialChargePrice(trans, priceList, (CustomerSpecialCharge)po, startDate);
			case 100:
				// Type 100 sets washCOGPrice whenever COG prices are kept separate, whatever the
				// item's COG or LOG settings.
				if (washCOGPriceSeparate) {
					washCOGPrice = true;
				}
				GenericPrice gp = (GenericPrice)findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po, startDate, true);
				if (washCOGPriceSeparate) {
					washCOGPrice = false;
				}
				return gp;
			case 105:
				return (GenericPrice)findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po, startDate, true, 5);
			case 104:
				return findGeneralLoanRentPrice(trans, priceList, (ProductListPerCustomer)po, startDate);
			case 106:
				return findGeneralResidentialRentPrice(trans, priceList, (ResidentialRent)po, startDate);
		}
		return null;
	}

	@Override
	public GenericDiscount findGeneralDiscount(Transaction trans, int priceType, GeneralDiscountList priceList, PersistentObject po, Date priceDate) throws ServerArchipelException {
		switch (priceType) {
			case 1:
				return (GenericDiscount)findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po,
					priceDate, false);
			case 2:
				return (GenericDiscount)findGeneralRentPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po,
					priceDate, false, true, false);
			case 5:
				return (GenericDiscount)findGeneralWeightPriceDiscount(
					trans, priceList, (WeighingCategoryPerCustomer)po,
					priceDate, false);
		}
		return null;
	}

	/**
	 * Finds the discount for a customer from the customer's active discount lists.
	 *
	 * @param po
	 *            the object priced, depending on priceType
	 * @param priceDate
	 *            the date the discount has to be valid on
	 */
	@Override
	public GenericDiscount findDiscount(Transaction trans, int priceType, PersistentObject po, Date priceDate) throws ServerArchipelException {
		if (! isPriceApplicable(priceType, po)) {
			return null;
		}
		Customer customer = null;
		// Weight discounts belong to a WeighingCategoryPerCustomer. Every other type expects a
		// ProductListPerCustomer and builds a Customer from its ID alone.
		if (priceType == 5) {
			customer = ((WeighingCategoryPerCustomer)po).getCustomer();
		} else {
			customer = new Customer(((ProductListPerCustomer)po).getCustomerID());
		}
		if (customer == null) {
			return null;
		}
		// The final false asks for discount lists instead of price lists.
		ArrayList discountLists = getAllActivePriceLists(trans, customer, priceType, priceDate, false);
		return findDiscount(trans, priceType, discountLists, po, priceDate);
	}

	@Override
	public GenericDiscount findDiscount(Transaction trans, int priceType, ArrayList discountLists, PersistentObject po, Date priceDate) throws ServerArchipelException {
		return findDiscount(trans, priceType, discountLists, po, priceDate, true);
	}

	/**
	 * Returns the first discount found in the given discount lists, in list order.
	 * A list without a general discount list stands for the customer's own discounts.
	 * The discount found gets the priority of its list.
	 *
	 * @param po
	 *            the object priced, depending on priceType
	 * @param priceDate
	 *            the date the discount has to be valid on
	 */
	@Override
	public GenericDiscount findDiscount(Transaction trans, int priceType, ArrayList discountLists, PersistentObject po, Date priceDate, boolean checkPriceApplicable) throws ServerArchipelException {
		// The applicability check can be skipped when the caller has already done it.
		if (checkPriceApplicable && ! isPriceApplicable(priceType, po)) {
			return null;
		}
		if (discountLists == null || discountLists.size() == 0) {
			return null;
		}

		GenericDiscount dis;
		Iterator it = discountLists.iterator();
		// The first list that gives a discount wins, so the order of discountLists sets
		// precedence.
		while (it.hasNext()) {
			DiscountListPerCustomer dlpc = (DiscountListPerCustomer)it.next();
			GeneralDiscountList discountList = dlpc.getGeneralDiscountList();
			dis = null;
			// A list entry without a general discount list stands for the customer's own
			// discounts.
			if (discountList == null) {
				dis = findCustomerDiscount(trans, priceType, po, priceDate);
			} else {
				dis = findGeneralDiscount(trans, priceType, discountList, po, priceDate);
			}
			if (dis != null) {
				// The discount found takes the priority of the list it came from.
				dis.setPriority(dlpc.getPriority());
				return dis;
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Links each price to its parent and creates, stores or removes it according to its db flag.
	 * </p>
	 *
	 * @param parent
	 *            the owner of the prices
	 * @param prices
	 *            ArrayList (of GenericPrice) to be stored
	 */
	@Override
	public void saveAllCustomerPrices(Transaction trans, int priceType, PersistentObject parent, ArrayList prices) throws ServerArchipelException {
		if (prices == null || prices.size() == 0) {
			return;
		}
		// The delegate depends only on the price type, so one delegate handles every price in the
		// list.
		IPersistenceDelegate pd = getPricePDForType(priceType);
		Iterator it = prices.iterator();
		while (it.hasNext()) {
			GenericPrice gp = (GenericPrice)it.next();
			// Each price is linked to the parent before it is written, and the parent must have
			// the type that the price class expects, or the cast throws.
			if (gp instanceof CustomerRentPrice) {
				((CustomerRentPrice)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			if (gp instanceof CustomerWashPrice) {
				((CustomerWashPrice)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			// The casts through Object let these checks compile even though the declared type is
			// GenericPrice.
			if ((Object)gp instanceof EmblemTemplateLinePrice) {
				((EmblemTemplateLinePrice)(Object)gp).setEmblemTemplateLine((EmblemTemplateLine)parent);
			}
			if ((Object)gp instanceof EmblemTemplatePrice) {
				((EmblemTemplatePrice)(Object)gp).setEmblemTemplate((EmblemTemplate)parent);
			}
			if (gp instanceof CustomerMinResValueAmount) {
				((CustomerMinResValueAmount)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			// Without a delegate for this price type, the prices are linked but nothing is
			// written.
			if (pd != null) {
				switch (gp.getDbFlag()) {
					case 'D':
						pd.remove(trans, gp.getID());
						break;
					case 'I':
						pd.create(trans, gp);
						break;
					case 'U':
						pd.store(trans, gp);
						break;
				}
			}
		}
	}

	/**
	 * <p>
	 * Links each discount to its parent and creates, stores or removes it according to its db flag.
	 * </p>
	 *
	 * @param parent
	 *            the owner of the discounts
	 * @param discounts
	 *            ArrayList (of GenericDiscount) to be stored
	 */
	@Override
	public void saveAllCustomerDiscounts(Transaction trans, int priceType, PersistentObject parent, ArrayList discounts) throws ServerArchipelException {
		if (discounts == null || discounts.size() == 0) {
			return;
		}
		IPersistenceDelegate pd = getDiscountPDForType(priceType);
		Iterator it = discounts.iterator();
		while (it.hasNext()) {
			GenericDiscount gp = (GenericDiscount)it.next();
			if ((Object)gp instanceof CustomerRentDiscount) {
				((CustomerRentDiscount)(Object)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			if ((Object)gp instanceof CustomerWashDiscount) {
				((CustomerWashDiscount)(Object)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			// Unlike the price save, this has no null check, so a price type without a discount
			// delegate throws here once any discount is present.
			switch (gp.getDbFlag()) {
				case 'D':
					pd.remove(trans, gp.getID());
					break;
				case 'I':
					pd.create(trans, gp);
					break;
				case 'U':
					pd.store(trans, gp);
					break;
			}
		}
	}

	/**
	 * <p>
	 * Returns all customer prices of the given price type for the parent,
	 * or null when the price type does not apply.
	 * </p>
	 *
	 * @param priceType
	 *            the PricingType
	 * @param parent
	 *            the owner of the prices
	 */
	@Override
	public ArrayList getAllCustomerPrices(Transaction trans, int priceType, PersistentObject parent) throws ServerArchipelException {
		if (! isPriceApplicable(priceType, parent)) {
			return null;
		}
		switch (priceType) {
			case 1:
				return getAllCustomerWashPriceDiscounts(trans, (ProductListPerCustomer)parent, true);
			case 2:
				ProductListPerCustomer plpc = (ProductListPerCustomer)parent;
				// The rent type decides where prices are read from: types 2 and 4 use changes per
				// week, type 8 uses invoice frequency, and all other types use ordinary rent
				// prices.
				if (plpc.getRentType(hasUnderUse()) == 2 ||
					plpc.getRentType(hasUnderUse()) == 4 ) {
					return getAllCustomerChangesPerWeekPrices(trans, (ProductListPerCustomer)parent);
				} else if (plpc.getRentType(hasUnderUse()) == 8) {
					return getAllCustomerInvoiceFrequencyPrices(trans, (ProductListPerCustomer)parent);
				} else {
					return getAllCustomerRentPriceDiscounts(trans, (ProductListPerCustomer)parent, true);
				}
			case 3:
				return getAllCustomerReplacementSalesPrice(
					trans, (ProductListPerCustomer)parent,
					true);
			case 4:
				// For price type 4, an emblem template line gives its sales prices, and any other
				// parent is read as a non-replacement sales price.
				if (parent instanceof EmblemTemplateLine) {
					return getAllCustomerSalesPrice(
						trans, (EmblemTemplateLine)parent);
				} else {
					return getAllCustomerReplacementSalesPrice(
						trans, (ProductListPerCustomer)parent, false);
				}
			case 5:
				return getAllCustomerWeighPriceDiscounts(
					trans, (WeighingCategoryPerCustomer)parent, true);
			case 10:
				return getAllCustomerSpecialChargePrices(trans, (CustomerSpecialCharge)parent);
			case 7:
				return getAllCustomerEmblemPrices(trans, (EmblemTemplateLine)parent, true);
			case 8:
				return getAllCustomerEmblemTemplatePrices(trans, (EmblemTemplate)parent, true);
			case 9:
				return getAllInsurancePrices(trans, parent);
			case 1000:
				return getAllCustomerWashPricesType(
					trans, (ProductListPerCustomer)parent, 3);
			case 104:
				return getAllCustomerLoanPrices(trans, (ProductListPerCustomer)parent);
			case 105:
				return getAllCustomerWashPricesType(
					trans, (ProductListPerCustomer)parent, 5);
			case 106:
				return getAllCustomerResidentialRentPrices(trans, (ResidentialRent)parent);
			case 108:
				return getAllCustomerMinResValueAmounts(trans, (ProductListPerCustomer)parent);
		}
		return null;
	}

	private ArrayList getAllInsurancePrices(Transaction trans, PersistentObject parent) throws ServerArchipelException {
		// This follows the same precedence as the type 9 price lookup: image care first, then easy
		// care, then insurance price per product. If none applies, the result is null.
		if (hasImageCare() && parent instanceof ProductListPerCustomer) {
			// The image care and easy care branches cast the parent to ProductListPerCustomer, so
			// a CustomerProdSizeFM parent reaches only the insurance branch.
			return pdCustomerImageCarePrice.getAllCustomerImageCarePrices(trans, (ProductListPerCustomer)parent);
		} else if (hasEasyCare() && parent instanceof ProductListPerCustomer) {
			return pdCustomerEasyCarePrice.getAllCustomerEasyCarePrices(trans, (ProductListPerCustomer)parent);
		} else if (hasCustomerInsurancePriceProduct() && parent instanceof CustomerProdSizeFM) {
			CustomerProdSizeFM customerProdSizeFM = (CustomerProdSizeFM)parent;
			return pdPLPCInsurancePrice.getAllPLPCInsurancePrices(trans, customerProdSizeFM.getCustomer().getID(),
					customerProdSizeFM.getProduct().getID(), customerProdSizeFM.getSizeDefinition().getID(),
					customerProdSizeFM.getFinishingMethod().getID());
		} else if (hasCustomerInsurancePriceProduct()) {
			return pdPLPCInsurancePrice.getAllPLPCInsurancePrices(trans,  (ProductListPerCustomer)parent);
		}
		return null;
	}

	/**
	 * <p>
	 * Returns all customer discounts of the given price type for the parent,
	 * or null when the price type does not apply.
	 * </p>
	 *
	 * @param priceType
	 *            the PricingType
	 * @param parent
	 *            the owner of the discounts
	 */
	@Override
	public ArrayList getAllCustomerDiscounts(Transaction trans, int priceType, PersistentObject parent) throws ServerArchipelException {
		if (! isPriceApplicable(priceType, parent)) {
			return null;
		}
		switch (priceType) {
			case 1:
				return getAllCustomerWashPriceDiscounts(trans, (ProductListPerCustomer)parent, false);
			case 2:
				return getAllCustomerRentPriceDiscounts(trans, (ProductListPerCustomer)parent, false);
			case 5:
				return getAllCustomerWeighPriceDiscounts(
					trans, (WeighingCategoryPerCustomer)parent, false);
		}
		return null;
	}

	/**
	 * <p>
	 * Method to delete a customer price.
	 * </p>
	 *
	 * @param trans
	 * @param priceType
	 *            the pricetype
	 * @param price
	 *            the price to delete
	 */
	@Override
	public void deleteCustomerPrice(Transaction trans, int priceType, GenericPrice price) throws ServerArchipelException {
		IPersistenceDelegate pd = getPricePDForType(priceType);
		// Without a delegate for the price type, nothing is deleted and no error is raised.
		if (pd != null) {
			pd.remove(trans, price.getID());
		}
	}

	
	
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPricesPDHelper#deleteCustomerDiscount(obvatia.dal.Transaction, int, obvatia.bl.customer.GenericDiscount)
	 */
	@Override
	public void deleteCustomerDiscount(Transaction trans, int priceType, GenericDiscount discount) throws ServerArchipelException {
		// Only types 1, 2 and 5 have a discount delegate. Any other type gives a null delegate
		// here.
		IPersistenceDelegate pd = getDiscountPDForType (priceType);
		pd.remove (trans, discount.getID());
	}

	
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPricesPDHelper#getSpecificPriceListPriorities (obvatia.dal.Transaction, long, java.sql.Date)
	 */
	@Override
	public Hashtable getSpecificPriceListPriorities (Transaction trans, long customerID, Date date) throws ServerArchipelException {
		return getSpecificListPriorities (trans, customerID, date, true);
	}

	
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPricesPDHelper#getSpecificDiscountListPriorities (obvatia.dal.Transaction, long, java.sql.Date)
	 */
	@Override
	public Hashtable getSpecificDiscountListPriorities (Transaction trans, long customerID, Date date) throws ServerArchipelException {
		return getSpecificListPriorities (trans, customerID, date, false);
	}

	
	/**
	 * Searches for ProductListPerCustomer object in order to find first relative price for the given product and customer.<br>
	 * If no finishing method is found (meaning that the given customer-product pair is not defined) or no price is found (meaning not defined), -999 returned.
	 * @param trans
	 * @param customerID
	 * @param productID
	 * @param date
	 * @return Price for the given customer, product and current date
	 * @throws ServerArchipelException
	 */
	@Override
	public double findCustomerProductPrice (Transaction trans, long customerID, long productID, Date date) throws ServerArchipelException {
		// Returns -1 when the customer has no finishing method for the product on that date. That
		// case maps to the -999 result.
		long finishingMethodID = pdProductListPerCustomer.getFirstFinishingMethodForProduct (trans, customerID, productID, date, 3, true);
		if (finishingMethodID==-1) return -999;
		
		ProductListPerCustomer plpc = new ProductListPerCustomer ();
		plpc.setCustomer (new Customer (customerID));
		plpc.setProduct (new Product (productID));
		plpc.setSizeDefinition (new SizeDefinition (getSpecialSizeStarID())); // get the privileged ID of special SizeDefinition "STAR"
		plpc.setFinishingMethod (new FinishingMethod (finishingMethodID));
		plpc.setBillingMethod (1);
		plpc.setChangesPerWeek (false);
		// Looks up a rent price (type 2) for the star size, billing method 1 and no weekly
		// changes. A missing price also gives -999, so callers cannot tell the two misses apart.
		GenericPrice gp = findPrice (trans, 2, plpc, date);
		if (gp==null) return -999;
		
		return gp.getPrice();
	}

	
	
	/**
	 * Extracting PriceLists' and DiscountLists' priorities currently active for a Customer, based on flag parameter.<br>
	 * Priorities are retreived as a Hashtable, which is keyed with PriceType and whose values are the priorities of lists for that type.<br>
	 * null value returned in case of an exception
	 * @param trans
	 * @param customerID
	 * @param date
	 * @param price true for price lists, false for discount lists
	 * @return priorities of existing lists
	 * @throws ServerArchipelException
	 */
	private Hashtable getSpecificListPriorities (Transaction trans, long customerID, Date date, boolean price) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable hashtable = null;
		String text = price ? "PRICE" : "DISCOUNT";
		try {
			String sqlStatement = "select distinct PRICETYPE, PRIORITY from " + text + "LISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and " +
				"nvl(GENERAL" + text + "LIST_ID, 0) = 0 and " +
				"DATEACTIVE <= ? and " +
				"DATEINACTIVE >= ? " ;
			stmt = con.prepareStatement (sqlStatement);
			stmt.setLong (1, customerID);
			stmt.setDate (2, date);
			stmt.setDate (3, date);
			rs = stmt.executeQuery ();
			hashtable = new Hashtable();
			while (rs.next ()) {
				// Keys are price types. If a type has several distinct priorities, the row read
				// last overwrites the earlier ones.
				hashtable.put (rs.getInt (1), rs.getInt (2));
			}
		}
		catch (Exception ex) {
			// If the handler returns instead of throwing, the result is null when the failure
			// happened before the table was created, or a partly filled table otherwise.
			ExceptionHandlerServer.handle (ex); 
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		return hashtable;
	}

	
	
	
	/**
	 * Chooses the delegate responsible for the prices of the given price type.<br>
	 * null returned for an unknown price type.
	 */
	private IPersistenceDelegate getPricePDForType (int priceType) {
		IPersistenceDelegate pd = null;
		
		switch (priceType) {
			case 1 :
			case 100 :
			// Types 1, 100 and 105 share the wash price delegate.
			case 105 : pd = (IPersistenceDelegate) pdCustomerWashPrice; break;
			case 2 :
			// Types 2 and 104 share the rent price delegate.
			case 104 : pd = (IPersistenceDelegate) pdCustomerRentPrice; break;
			case 3 : pd = (IPersistenceDelegate) pdCustomerReplacementPrice; break;
			case 4 : pd = (IPersistenceDelegate) pdCustomerSalesPrice; break;
			case 5 : pd = (IPersistenceDelegate) pdCustomerWeightPrice; break;
			case 7 : pd = (IPersistenceDelegate) pdEmblemTemplateLinePrice; break;
			case 8 : pd = (IPersistenceDelegate) pdEmblemTemplatePrice; break;
			case 9 : 
				
				// The order is image care, then easy care, then insurance. The first variant that
				// applies wins, and if none applies, the case falls through to type 10.
				if (hasImageCare())
					return (IPersistenceDelegate) pdCustomerImageCarePrice; 
				else
					if (hasEasyCare())
						return (IPersistenceDelegate) pdCustomerEasyCarePrice;
					else
						if (hasCustomerInsurancePriceProduct ())
							return (IPersistenceDelegate) pdPLPCInsurancePrice;
				// none of the insurance variants applies: falls through to the special charge delegate
			case 10 : return (IPersistenceDelegate) pdCustomerSpecialChargePrice; 
			case 106 :
				return (IPersistenceDelegate) pdCustomerResidentialRentPrice;
			case 108 : return (IPersistenceDelegate) pdCustomerMinResValueAmount;
		}
		// Unknown types leave pd null.
		return pd;
	}

	/**
	 * Chooses the delegate responsible for the discounts of the given price type.<br>
	 * null returned for a price type without discounts.
	 */
	private IPersistenceDelegate getDiscountPDForType (int priceType) {
		IPersistenceDelegate pd = null;
		
		switch (priceType) {
			// Type 100 is not mapped here, unlike in the price switch.
			case 1 : pd = (IPersistenceDelegate) pdCustomerWashDiscount; break;
			case 2 : pd = (IPersistenceDelegate) pdCustomerRentDiscount; break;
			case 5 : pd = (IPersistenceDelegate) pdCustomerWeightDiscount; break;
		}
		return pd;
	}

	/**
	 * Implementation for IPricesPDHelper.getAllActivePriceLists(Transaction, Customer, int, Date, boolean).
	 */
	@Override
	public ArrayList getAllActivePriceLists (Transaction trans, Customer customer, int priceType, Date date,
		boolean price) throws ServerArchipelException {
		if (customer==null) return null;
		// Price type 100 shares the list rows of type 1.
		if (priceType==100) priceType = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList alist = null;
		String sqlStatement = null;
		String text = price ? "PRICE" : "DISCOUNT";
		try {
			sqlStatement = "select " + text + "LISTPERCUSTOMER_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, GENERAL" + 
				text + "LIST_ID " +
				"from " + text + "LISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and " +
				"PRICETYPE = ? and " +
				"DATEACTIVE <= ? and " +
				"DATEINACTIVE >= ? " +
				"order by PRIORITY asc";
			stmt = con.prepareStatement (sqlStatement);
			stmt.setLong (1, customer.getID());
			stmt.setInt (2, priceType);
			stmt.setDate (3, date);
			stmt.setDate (4, date);
			rs = stmt.executeQuery ();
			// The fetch size only sets the initial capacity and does not limit how many rows are
			// read.
			alist = new ArrayList (rs.getFetchSize());
			while (rs.next ()) {
				if (price) {
					PriceListPerCustomer priceList = new PriceListPerCustomer (rs.getLong(1), (short)priceType,
						rs.getShort (2), rs.getDate (3), rs.getDate (4), customer);
					long generalListID = rs.getLong (5);
					// A linked general price list counts only when its id is greater than zero.
					// Such a list is kept only if it is active; lists with no link are always
					// kept.
					if (!rs.wasNull() && generalListID>0) {
						priceList.setGeneralPriceList (new GeneralPriceList (generalListID));
						pdGeneralPriceList.loadInfo (trans, priceList.getGeneralPriceList());
						if (priceList.getGeneralPriceList().isActive())
							alist.add (priceList);
					}
					else alist.add (priceList);
				}
				else {
					DiscountListPerCustomer discountList = new DiscountListPerCustomer (rs.getLong(1), (short)priceType,
						rs.getShort (2), rs.getDate (3), rs.getDate (4), customer);
					long generalListID = rs.getLong (5);
					// For discounts any non-null general list id counts as a link, including zero.
					// The list is kept only if that general list is active.
					if (!rs.wasNull()) {
						discountList.setGeneralDiscountList (new GeneralDiscountList (generalListID));
						pdGeneralDiscountList.loadInfo (trans, discountList.getGeneralDiscountList());
						if (discountList.getGeneralDiscountList().isActive())
							alist.add (discountList);
					}
					else alist.add (discountList);
				}
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		return alist;
	}

	
	
	/**
	 * find the customer's weight prices/discounts covering the date range given
	 * @param trans
	 * @param weighCategPerCustomer
	 * @param date
	 * @param price 
	 * @param endDate 
	 * @return 
	 * @throws ServerArchipelException
	 */
	private ArrayList findCustomerWeightPriceDiscount (Transaction trans,
		WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, Date endDate) throws ServerArchipelException {
		// Restricts to rows starting on or before endDate.
		return findCustomerWeightPriceDiscount (trans, weighCategPerCustomer, date, price, true, endDate);
	}

	
	
	/**
	 * get the latest weight price/discount <u>prior</u> to the date given
	 * @param trans
	 * @param weighCategPerCustomer
	 * @param date
	 * @param price 
	 * @return 
	 * @throws ServerArchipelException
	 */
	private PersistentObject findCustomerWeightPriceDiscount (Transaction trans,
		WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price) throws ServerArchipelException {
		// Always searches prior to date, so only the newest row not after date is returned.
		return findCustomerWeightPriceDiscount (trans, weighCategPerCustomer, date, price, true);
	}

	
	
	private PreparedStatement selectCustomerWeightPriceDiscount (Transaction trans,
		WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, boolean soil)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		String text = price ? "PRICE" : "DISCOUNT";
		try {
			String sqlStatement = "select CUSTOMERWEIGHT" + text + "_ID, " + text + ", " +
				"STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				" , CREATIONUSER_ID " + "\n" +
				" , CREATIONTIMESTAMP " + "\n" +
				((hasPriceRatification())?" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP ":"") +
				"from CUSTOMERWEIGHT" + text + " " +
				"where WEIGHINGCATEGPERCUSTOMER_ID = ? ";
			// Without this filter the newest row is returned regardless of date.
			if (searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			sqlStatement += "and SOIL = ? ";
			// Newest start date first, so the first row is the latest version.
			sqlStatement += "order by STARTDATE desc ";
			stmt = con.prepareStatement (sqlStatement);
			// The parameter order must follow the placeholders: category id, then the optional
			// date, then the soil flag.
			int i=1;
			stmt.setLong (i++, weighCategPerCustomer.getID());
			if (searchPriorTo)
				stmt.setDate (i++, date);
			// SOIL is stored as 'Y' or 'N'.
			stmt.setString (i++, soil ? "Y" : "N");
			return stmt;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		// Returns null when the statement could not be prepared.
		return null;
	}

	public PersistentObject findCustomerWeightPriceDiscount (Transaction trans, WeighingCategoryPerCustomer weighCategPerCustomer,
		Date date, boolean price, boolean searchPriorTo) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Only invoice methods 2 and 4 read the soil rows. Every other method reads the rows with
		// SOIL = 'N'.
		boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 ||
			weighCategPerCustomer.getInvoiceMethod() == 4;
		try {
			stmt = selectCustomerWeightPriceDiscount (trans, weighCategPerCustomer, date, price, searchPriorTo, soil);
			// Column indexes below follow the select list. Columns 6 and 7 are the creation
			// fields, and 8 to 10 exist only with ratification.
			rs = stmt.executeQuery ();
			// No matching row gives null, not an empty object.
			if (!rs.next ())
				return null;
			PersistentObject po = null;
			if (price) {
				if (hasPriceRatification())
					po = new CustomerWeightPrice (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
						weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7), 
						rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));
				else
					po = new CustomerWeightPrice (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
							weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7));
			} else {
				if (hasPriceRatification())
					po = new CustomerWeightDiscount (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
						weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7), 
						rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)); else				
				po = new CustomerWeightDiscount (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
					weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7));
			}
			// Columns 4 and 5 are the last editor and timestamp, which are set separately from the
			// constructor.
			po.setSystemUserID (rs.getLong (4));
			po.setTimestamp (rs.getTimestamp (5));
			return po;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		// Reached only when the exception handler returns without throwing.
		return null;
	}

	
	
	public ArrayList findCustomerWeightPriceDiscount (Transaction trans, WeighingCategoryPerCustomer weighCategPerCustomer,
		Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 ||
			weighCategPerCustomer.getInvoiceMethod() == 4;
		try {
			// The upper bound of the query is endDate, not date. Date is used only as the stop
			// condition in the loop below.
			stmt = selectCustomerWeightPriceDiscount (trans, weighCategPerCustomer, endDate, price, searchPriorTo, soil);
			rs = stmt.executeQuery ();
			PersistentObject po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;
			// Rows arrive newest first. Discounts keep only the first row. Prices keep collecting
			// until the first row whose start date is strictly before date, so that row is the
			// price already in force when the range begins. For example, with rows starting 1 Mar,
			// 1 Feb and 1 Jan and a date of 15 Feb, the result is the 1 Mar and 1 Feb rows.
			while (rs.next() && !found) {
				dt = rs.getDate (3);
				if (price) {
					if (hasPriceRatification())
						po = new CustomerWeightPrice (rs.getLong (1), rs.getDouble (2), dt,
							weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7), 
							rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));
					else							
					po = new CustomerWeightPrice (rs.getLong (1), rs.getDouble (2), dt,
						weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7));
					// A start date equal to date does not stop the loop, so the row before it is
					// also collected.
					if (ABSUtil.compareSQLDates (dt, date) < 0)
						found = true;
				} else {
					found = true;
					if (hasPriceRatification())
						po = new CustomerWeightDiscount (rs.getLong (1), rs.getDouble (2), dt,
								weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7), 
								rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)); else					
					po = new CustomerWeightDiscount (rs.getLong (1), rs.getDouble (2), dt,
						weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7));
				}
				po.setSystemUserID (rs.getLong (4));
				po.setTimestamp (rs.getTimestamp (5));
				result.add (po);
			}
			// An empty list means no row matched. Null is returned only after a handled failure.
			return result;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		return null;
	}

	/**
	 * get the latest general weight price/discount <u>prior</u> to the date given
	 * @param trans
	 * @param priceDiscountList
	 * @param weighCategPerCust
	 * @param date
	 * @param price
	 * @return the weight price or discount if found, otherwise null
	 * @throws ServerArchipelException
	 */
	private PersistentObject findGeneralWeightPriceDiscount (Transaction trans, PersistentObject priceDiscountList,
		WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price) throws ServerArchipelException {
		// Searches prior to date and returns only the newest matching row.
		return findGeneralWeightPriceDiscount (trans, priceDiscountList, weighCategPerCust, date, price, true); 
	}

	
	
	/**
	 * find the general weight prices/discounts for the date range given, without restricting to dates prior to it
	 * @param trans
	 * @param priceDiscountList
	 * @param weighCategPerCust
	 * @param date
	 * @param price
	 * @param endDate
	 * @return the weight prices or discounts found
	 * @throws ServerArchipelException
	 */
	private ArrayList findGeneralWeightPriceDiscount (Transaction trans, PersistentObject priceDiscountList,
		WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, Date endDate) throws ServerArchipelException {
		// Searches without the prior-to filter.
		return findGeneralWeightPriceDiscount (trans, priceDiscountList, weighCategPerCust, date, price, false, endDate); 
	}

	
	
	private PreparedStatement selectGeneralWeightPriceDiscount (Transaction trans, PersistentObject priceDiscountList,
		WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo, boolean soil)
		throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = price ? "PRICE" : "DISCOUNT";
		try {
			String sqlStatement = "select GENERALWEIGHT" + text + "_ID, " + text + ", " +
				"STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				"from GENERALWEIGHT" + text + " " +
				"where GENERAL" + text + "LIST_ID = ? and " +
				"WEIGHINGCATEGORY_ID = ? and " +
				"SOIL = ? ";
			if (searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			sqlStatement += "order by STARTDATE desc";
			stmt = con.prepareStatement (sqlStatement);
			// This statement puts the soil flag before the optional date, which is the reverse of
			// the customer query, to match its own placeholder order.
			int index = 1;
			stmt.setLong (index++, priceDiscountList.getID());
			// The general table is keyed by the weighing category itself, not by the customer's
			// category row.
			stmt.setLong (index++, weighCategPerCust.getWeighingCategory().getID());
			stmt.setString (index++, soil ? "Y" : "N");
			if (searchPriorTo)
				stmt.setDate (index++, date);
			return stmt;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex); //catchers will return null
		}
		return null;
	}

	public PersistentObject findGeneralWeightPriceDiscount (Transaction trans, PersistentObject priceDiscountList,
		WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo)
		throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCust.getInvoiceMethod() == 2 ||
			weighCategPerCust.getInvoiceMethod() == 4;
		try {
			stmt = selectGeneralWeightPriceDiscount (trans, priceDiscountList, weighCategPerCust,
				date, price, searchPriorTo, soil);
			rs = stmt.executeQuery ();
			if (!rs.next ())
				return null;
			PersistentObject po = null;
			if (price) {
				// The list is cast by price flag, so priceDiscountList must be a general price
				// list when price is true and a general discount list otherwise.
				po = new GeneralWeightPrice (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
					weighCategPerCust.getWeighingCategory(), soil, (GeneralPriceList)priceDiscountList);
			}
			else {
				po = new GeneralWeightDiscount (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
					weighCategPerCust.getWeighingCategory(), soil, (GeneralDiscountList)priceDiscountList);
			}
			po.setSystemUserID (rs.getLong (4));
			po.setTimestamp (rs.getTimestamp (5));
			return po;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		// Reached only when the exception handler returns without throwing.
		return null;
	}

    public ArrayList findGeneralWeightPriceDiscount(Transaction trans, PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Invoice methods 2 and 4 select the SOIL = 'Y' rows. The same flag is stored on each
        // built object.
        boolean soil = (weighCategPerCust.getInvoiceMethod() == 2 || weighCategPerCust.getInvoiceMethod() == 4);
        try {
            // The query is bounded by endDate, not date. Date only decides where collection stops
            // below.
            stmt = selectGeneralWeightPriceDiscount(trans, priceDiscountList, weighCategPerCust, endDate, price, searchPriorTo, soil);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;
            // Rows are read until one starts strictly before date. For prices this yields every
            // row from endDate back to date, plus the first earlier one, which is still in force
            // at date. For a discount only the first row is returned. A row starting exactly on
            // date does not stop the loop.
            while (rs.next() && !found) {
                dt = rs.getDate(3);
                if (price) {
                    po = new GeneralWeightPrice(rs.getLong(1), rs.getDouble(2), dt, weighCategPerCust.getWeighingCategory(), soil, (GeneralPriceList) priceDiscountList);
                    if (ABSUtil.compareSQLDates(dt, date) < 0)
                        found = true;
                } else {
                    found = true;
                    po = new GeneralWeightDiscount(rs.getLong(1), rs.getDouble(2), dt, weighCategPerCust.getWeighingCategory(), soil, (GeneralDiscountList) priceDiscountList);
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Null signals a handled failure, while an empty list means no rows matched.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Loads every weight price or discount of one weighing category per customer for the current
     * soil flag. It returns null if the failure happens before the list is created.
     */
    private ArrayList getAllCustomerWeighPriceDiscounts(Transaction trans, WeighingCategoryPerCustomer wCatPerCust, boolean price) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String text = ((price) ? "PRICE" : "DISCOUNT");
        boolean soil = (wCatPerCust.getInvoiceMethod() == 2
                || wCatPerCust.getInvoiceMethod() == 4);
        try {
            String sqlStatement = "select CUSTOMERWEIGHT" + text + "_ID, "
                    + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n"
                    + " , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERWEIGHT" + text + " "
                    + "where WEIGHINGCATEGPERCUSTOMER_ID = ? and "
                    + "SOIL = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wCatPerCust.getID());
            stmt.setString(2, soil ? "Y" : "N");
            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity. Every row is still added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                PersistentObject po = null;
                if (price) {
                    if (hasPriceRatification()) {
                        po = new CustomerWeightPrice(
                                rs.getLong(1), rs.getDouble(2), rs.getDate(3), wCatPerCust, soil,
                                rs.getLong(6), rs.getTimestamp(7),
                                rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)
                        );
                    } else {
                        po = new CustomerWeightPrice(
                                rs.getLong(1), rs.getDouble(2), rs.getDate(3), wCatPerCust, soil,
                                rs.getLong(6), rs.getTimestamp(7)
                        );
                    }
                } else {
                    if (hasPriceRatification()) {
                        po = new CustomerWeightDiscount(
                                rs.getLong(1), rs.getDouble(2), rs.getDate(3), wCatPerCust, soil,
                                rs.getLong(6), rs.getTimestamp(7),
                                rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)
                        );
                    } else {
                        po = new CustomerWeightDiscount(
                                rs.getLong(1), rs.getDouble(2), rs.getDate(3), wCatPerCust, soil,
                                rs.getLong(6), rs.getTimestamp(7)
                        );
                    }
                }
                // Columns 4 and 5 are the last editor. Creation user and time (6, 7) go through
                // the constructor.
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Single result with both fallback searches and the date cutoff enabled.
     */
    private PersistentObject findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, int priceType) throws ServerArchipelException {
        return findCustomerWashPriceDiscount(trans, plpc, date, price, true, true, priceType);
    }

    /**
     * List variant with both fallback searches and the date cutoff enabled.
     */
    public ArrayList findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, int priceType, Date endDate) throws ServerArchipelException {
        return findCustomerWashPriceDiscount(trans, plpc, date, price, true, true, priceType, endDate);
    }

    /**
     * Builds a query for wash prices or discounts; price selects the PRICE or DISCOUNT table and
     * columns. Returns null after handling an exception, and the caller must close the statement.
     */
    private PreparedStatement selectCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date,
                                                              boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = trans.getConnection();
        String text = ((price) ? "PRICE" : "DISCOUNT");
        try {
            String sqlStatement = "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, "
                    + "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, "
                    + 1 + "  "
                    + ", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " + 1 + " and plc.generalpricelist_id is null) prio "
                    + "from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC "
                    + "where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
                    + "PLPC.CUSTOMER_ID = ? and "
                    + "PLPC.PRODUCT_ID = ? and "
                    + "PLPC.SIZEDEFINITION_ID = ? and "
                    + "PLPC.FINISHINGMETHOD_ID = ? "
                    + (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " "
            );
            if (searchPriorTo) {
                sqlStatement += "and CWP.STARTDATE <= ? ";
            }
            if (price)
                sqlStatement += "and CWP.PRICETYPE = ? ";

            // fallbacks ranked after the exact match: special size, special finishing method, both special
            if (searchAny) {
                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, "
                        + "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, "
                        + 2 + "  "
                        + ", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " + 1 + " and plc.generalpricelist_id is null) prio "
                        + "from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC "
                        + "where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
                        + "PLPC.CUSTOMER_ID = ? and "
                        + "PLPC.PRODUCT_ID = ? and "
                        + "PLPC.SIZEDEFINITION_ID = ? and "
                        + "PLPC.FINISHINGMETHOD_ID = ? "
                        + (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " "
                );
                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }
                if (price)
                    sqlStatement += "and CWP.PRICETYPE = ? ";

                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, "
                        + "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, "
                        + 3 + "  "
                        + ", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " + 1 + " and plc.generalpricelist_id is null) prio "
                        + "from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC "
                        + "where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
                        + "PLPC.CUSTOMER_ID = ? and "
                        + "PLPC.PRODUCT_ID = ? and "
                        + "PLPC.SIZEDEFINITION_ID = ? and "
                        + "PLPC.FINISHINGMETHOD_ID = ? "
                        + (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " "
                );
                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }
                if (price)
                    sqlStatement += "and CWP.PRICETYPE = ? ";

                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, "
                        + "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, "
                        + 4 + "  "
                        + ", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " + 1 + " and plc.generalpricelist_id is null) prio "
                        + "from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC "
                        + "where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
                        + "PLPC.CUSTOMER_ID = ? and "
                        + "PLPC.PRODUCT_ID = ? and "
                        + "PLPC.SIZEDEFINITION_ID = ? and "
                        + "PLPC.FINISHINGMETHOD_ID = ? "
                        + (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " "
                );
                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }
                if (price)
                    sqlStatement += "and CWP.PRICETYPE = ? ";
                // Column 8 is the literal rank 1 to 4, so the exact match sorts before the
                // fallbacks, and within a rank the newest start date comes first.
                sqlStatement += " order by 8 asc, 3 desc";
            } else
                sqlStatement += " order by CWP.STARTDATE desc";

            // The binding order must match the placeholder order of the SQL built above. In each
            // block that is customer ID twice (subquery first, then PLPC.CUSTOMER_ID), product,
            // size, finishing method, then the optional product-line ID, date and price type, in
            // that order. Adding a condition to one block without binding it here shifts every
            // later value.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (plpc.getID() > 0)
                stmt.setLong(index++, plpc.getID());
            if (searchPriorTo)
                stmt.setDate(index++, date);
            if (price)
                stmt.setInt(index++, priceType);
            if (searchAny) {
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                // Second block: the special size ID replaces the real size.
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
                if (plpc.getID() > 0)
                    stmt.setLong(index++, plpc.getID());
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (price)
                    stmt.setInt(index++, priceType);
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
                // Third block: the special finishing method ID replaces the real one.
                stmt.setLong(index++, getSpecialFinishingMethodID());
                if (plpc.getID() > 0)
                    stmt.setLong(index++, plpc.getID());
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (price)
                    stmt.setInt(index++, priceType);
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                // Fourth block: both special IDs.
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, getSpecialFinishingMethodID());
                if (plpc.getID() > 0)
                    stmt.setLong(index++, plpc.getID());
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (price)
                    stmt.setInt(index++, priceType);
            }
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    @Override
    public PersistentObject findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException {
        return findCustomerWashPriceDiscount(trans, plpc, date, price, searchPriorTo, searchAny, priceType, false);
    }

    public PersistentObject findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, boolean exactMatchPLPC) throws ServerArchipelException {
        // No price is looked up when every condition here holds: the price type is not 5, COG
        // prices are not kept separate, a price is requested, the customer line charges washes
        // only for COG, and the billing method is not 1.
        if (priceType != 5
                && !washCOGPriceSeparate
                && price && plpc.getChargeWashesOnlyForCOG() == 1 && plpc.getBillingMethod() != 1)
            return null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectCustomerWashPriceDiscount(trans, plpc, date, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            // Only the first row is used. Rows come sorted, so with searchAny that is the
            // best-ranked match and within a rank the latest start date. The result is null when
            // nothing matches.
            while (rs.next()) {
                long plpcID = rs.getLong(6);
                // With exactMatchPLPC, rows from the size or finishing fallbacks that belong to
                // another product line are skipped, not returned.
                if (exactMatchPLPC && plpcID != plpc.getID())
                    continue;
                if (price) {
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3),
                            (plpcID == plpc.getID() ?
                                    plpc :
                                    new ProductListPerCustomer(plpcID)));
                    ((CustomerWashPrice) po).setPriceType(priceType);
                    ((CustomerWashPrice) po).setPriority(rs.getInt(9));
                } else {
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3),
                            (plpcID == plpc.getID() ?
                                    plpc :
                                    new ProductListPerCustomer(plpcID)));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                break;
            }
            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, Date endDate) throws ServerArchipelException {
        // COG-enabled product lines without billing method 1 get no price list here, and the
        // result is null, not empty.
        if (price && plpc.isCOGEnabled(hasSsCogEnabled())
                && plpc.getBillingMethod() != 1)
            return null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // endDate bounds the query. Date is only the stop point in the loop.
            stmt = selectCustomerWashPriceDiscount(trans, plpc, endDate, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            long plpcID = 0;
            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;
            Date inactivateDateOfThePlpc = null;
            // As with weight prices: collect rows newest first until one starts strictly before
            // date. Discounts return only the first row.
            while (rs.next() && !found) {
                plpcID = rs.getLong(6);
                dt = rs.getDate(3);
                inactivateDateOfThePlpc = rs.getDate(7);
                if (price) {
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), dt,
                            (plpcID == plpc.getID() ?
                                    plpc :
                                    new ProductListPerCustomer(plpcID)));
                    ((CustomerWashPrice) po).setPriceType(priceType);
                    if (ABSUtil.compareSQLDates(dt, date) < 0) {
                        found = true;
                    }
                    ((CustomerWashPrice) po).setEndDate(inactivateDateOfThePlpc);
                } else {
                    found = true;
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), dt,
                            (plpcID == plpc.getID() ?
                                    plpc :
                                    new ProductListPerCustomer(plpcID)));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Builds the statement for general wash prices/discounts. The four
	 * unions cover exact size/finishing, any size, any finishing and both
	 * any, in that order of precedence.
	 */
	private PreparedStatement selectGeneralWashPriceDiscount(Transaction trans, PersistentObject priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean price, int priceType) throws ServerArchipelException {
		// The statement is handed back open, so the caller must close it. On any failure the
		// handler is called and null is returned, so the caller's executeQuery would then fail
		// inside its own try.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = price ? "PRICE" : "DISCOUNT";
		// PRICETYPE is appended as a literal rather than bound. Only prices filter on it, because
		// the discount table query gets a blank instead.
		String addWhere = price ? " and PRICETYPE = " + priceType : " ";
		try {
			// Column 8 is a constant rank per union branch: 1 for exact size and finishing, 2 for
			// any size, 3 for any finishing, 4 for both any. Ordering by 8 and then by 3 desc puts
			// the most specific, most recent row first.
			String sqlStatement = "select GENERALWASH" + text + "_ID, " + text + ", "
					+ "STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1 "
					+ "from GENERALWASH" + text + " " + "where GENERAL" + text + "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and "
					+ "STARTDATE <= ? " + addWhere + " UNION ALL " + "select GENERALWASH" + text + "_ID, "
					+ text + ", " + "STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2 "
					+ "from GENERALWASH" + text + " " + "where GENERAL" + text + "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and "
					+ "STARTDATE <= ? " + addWhere + " UNION ALL " + "select GENERALWASH" + text + "_ID, "
					+ text + ", " + "STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3 "
					+ "from GENERALWASH" + text + " " + "where GENERAL" + text + "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and "
					+ "STARTDATE <= ? " + addWhere + " UNION ALL " + "select GENERALWASH" + text + "_ID, "
					+ text + ", " + "STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4 "
					+ "from GENERALWASH" + text + " " + "where GENERAL" + text + "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and "
					+ "STARTDATE <= ? " + addWhere + " order by 8 asc, 3 desc";

			stmt = con.prepareStatement(sqlStatement);
			// The bind order must follow the twenty placeholders exactly, five per branch: list,
			// product, size, finishing, date. Reordering the union branches without reordering
			// these binds silently mixes the wildcards.
			int index = 1;
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			// The second branch swaps in the wildcard size id and keeps the real finishing method.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			// The third branch keeps the real size and swaps in the wildcard finishing method.
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			// The fourth branch uses both wildcards.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Looks for general wash price/discount which start date is not later
	 * than the given date
	 * 
	 * @param trans
	 *            transaction
	 * @param priceDiscountList
	 *            GeneralPriceList for prices, GeneralDiscountList for
	 *            discounts
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param price
	 *            specifies who looks for a price or a discount
	 * @return GeneralWashPrice or GeneralWashDiscount or null if not found
	 */
	@SuppressWarnings("resource")
	private PersistentObject findGeneralWashPriceDiscount(Transaction trans, PersistentObject priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean price) throws ServerArchipelException {
		// A priceType of -1 means the type is derived from plpc settings in the full overload.
		return findGeneralWashPriceDiscount(trans, priceDiscountList, plpc, date, price, -1);
	}

	/**
	 *
	 * Looks for general wash price or discount which start date is not later
	 * than the given date
	 *
	 * @param trans
	 *            transaction
	 * @param priceDiscountList
	 *            GeneralPriceList for general prices, GeneralDiscountList for
	 *            general discounts
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param price
	 *            specifies who looks for a price or a discount
	 * @param priceType
	 *            the type of the price; a negative value derives it from plpc
	 * @return GeneralWashPrice or GeneralWashDiscount or null if not found
	 */
	private PersistentObject findGeneralWashPriceDiscount(Transaction trans, PersistentObject priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean price, int priceType) throws ServerArchipelException {

		// return null if COG is enabled and there is not any COG price for the
		// customer
		// COG enabled is calculated in respect with hasSsCogEnabled &
		// getBillingMethod
		if (!washCOGPriceSeparate
				&& price
				&& plpc.isCOGEnabled(hasSsCogEnabled())
				&& plpc.getBillingMethod() != 1
				&& (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1)) {
			// Only price lookups short-circuit here, and only when separate COG pricing is off.
			// Discounts always go on to the query.
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;

		// Any negative priceType is replaced. A caller passing 0 or more gets that exact type.
		if (priceType < 0) {
			// derive the price type from the product list settings
			priceType = 1;

			// The wash-price flag forces type 2 even when separate COG pricing is on.
			if (((!washCOGPriceSeparate) && (plpc.getChargeWashesOnlyForCOG() == 3)) || washCOGPrice) {
				priceType = 2;
			}
			// This check runs last, so price usage 1 overrides both earlier choices and yields 4.
			if (plpc.getPriceUsage() == 1) {
				priceType = 4;
			}
		}

		// The derived priceType is part of the key, so lookups for different types never share an
		// entry.
		try {
			// check the cache
			Object cacheKey = "#GeneralWashPriceDiscount#" + priceDiscountList.getID() + "#" + plpc.getID() + "#"
					+ date.toString() + "#" + price + "#" + priceType;
			// Entries are read and written only for a plpc with a positive id.
			if (plpc.getID() > 0) {
				try {
					if (trans.isCaching()
							&& trans.getCacheManager().getCache(4).isCached(cacheKey)) {
						return (PersistentObject) trans.getCacheManager().getCache(4).get(cacheKey);
					}
				} catch (Exception ex) {
					// A cache read failure is only logged, and the lookup falls through to the
					// database.
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}
			}

			// Create prepared statement
			stmt = selectGeneralWashPriceDiscount(trans, priceDiscountList, plpc, date, price, priceType);
			rs = stmt.executeQuery();

			// With no row at all the result is null, and nothing is cached. Misses are therefore
			// queried again every time.
			if (!rs.next()) {
				return null;
			}

			// The statement can return more than one record, ordered by
			// accuracy and then by start date, so only the first one is used
			PersistentObject po = null;
			// The price keeps the size and finishing of the matched row, which may be a wildcard.
			// The discount instead takes them from plpc.
			if (price == true) {
				po = new GeneralWashPrice(rs.getLong(1), // id
						rs.getDouble(2), // price
						rs.getDate(3), // start date
						plpc.getProduct(), //
						new SizeDefinition(rs.getLong(6)), // size definition
						new FinishingMethod(rs.getLong(7)), // finishing method
						(GeneralPriceList) priceDiscountList);
			} else {
				po = new GeneralWashDiscount(rs.getLong(1), // id
						rs.getDouble(2), // percentage
						rs.getDate(3), // start date
						plpc.getProduct(), //
						plpc.getSizeDefinition(), // size Definition
						plpc.getFinishingMethod(), // Finishing Method
						(GeneralDiscountList) priceDiscountList);
			}

			// set common fields
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			// cache results; caching failures are only logged
			try {
				// Only a found object is stored, never null.
				if (trans.isCaching() && plpc.getID() > 0) {
					trans.getCacheManager().getCache(4).addToCache(cacheKey, po);
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(ex.toString());
			}

			// return the result
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// This runs for every return, including the cache hit and the no-row path.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks for general wash prices/discounts up to the end date, until one
	 * starting before the given date is found
	 * 
	 * @param trans
	 *            transaction
	 * @param priceDiscountList
	 *            GeneralPriceList for prices, GeneralDiscountList for
	 *            discounts
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param price
	 *            specifies who looks for a price or a discount
	 * @param endDate
	 *            latest start date to search
	 * @return list of GeneralWashPrice or GeneralWashDiscount, or null
	 */
	@SuppressWarnings("resource")
	private ArrayList findGeneralWashPriceDiscount(Transaction trans, PersistentObject priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean price, Date endDate) throws ServerArchipelException {

		// return null if COG is enabled and there is not any COG price for the
		// customer
		// COG enabled is calculated in respect with hasSsCogEnabled &
		// getBillingMethod
		if (price
				&& plpc.isCOGEnabled(hasSsCogEnabled())
				&& plpc.getBillingMethod() != 1
				&& (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1)) {
			// Unlike the single-result overload, this check ignores washCOGPriceSeparate.
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;

		// derive the price type from the product list settings
		int priceType = 1;

		// Here type 2 is chosen when getChargeWashesOnlyForCOG is 1, while the other overload
		// tests for 3. The COG flags are not consulted.
		if (plpc.getChargeWashesOnlyForCOG() == 1) {
			priceType = 2;
		}

		// Price usage 1 again overrides to 4 because it is checked last.
		if (plpc.getPriceUsage() == 1) {
			priceType = 4;
		}

		try {
			// Create prepared statement
			stmt = selectGeneralWashPriceDiscount(trans, priceDiscountList, plpc, endDate, price, priceType);
			rs = stmt.executeQuery();

			// The statement can return more than one record, ordered by
			// accuracy and then by start date; we must check for date
			PersistentObject po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;

			// The loop test reads the next row before checking found. So after the stopping row,
			// one more row is advanced but never used.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				if (price == true) {
					po = new GeneralWashPrice(rs.getLong(1), // id
							rs.getDouble(2), // price
							dt, // start date
							plpc.getProduct(), //
							new SizeDefinition(rs.getLong(6)), // size
							// definition
							new FinishingMethod(rs.getLong(7)), // finishing
							// method
							(GeneralPriceList) priceDiscountList);
					// The stop needs a start date strictly before the order date. A price starting
					// on the order date is added and the scan continues. Example: with order date
					// the 10th and rows dated the 12th, the 10th and the 8th, all three are
					// returned.
					if (ABSUtil.compareSQLDates(dt, date) < 0) {
						found = true;
					}
				} else {
					// A discount stops the scan at once, so the list always holds at most one
					// discount.
					found = true;
					po = new GeneralWashDiscount(rs.getLong(1), // id
							rs.getDouble(2), // percentage
							dt, // start date
							plpc.getProduct(), //
							plpc.getSizeDefinition(), // size Definition
							plpc.getFinishingMethod(), // finishing method
							(GeneralDiscountList) priceDiscountList);
				}

				// set common fields
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				result.add(po);
			}

			// An empty list means no row matched. Null means the query failed.
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns all the wash prices/discounts for the specified product list per
	 * customer
	 * 
	 * @param trans
	 *            transaction
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param price
	 *            specifies if should select prices or discounts
	 * @return ArrayList of wash prices or discounts
	 */
	@SuppressWarnings("resource")
	private ArrayList getAllCustomerWashPriceDiscounts(Transaction trans, ProductListPerCustomer plpc, boolean price)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = price ? "PRICE" : "DISCOUNT";
		// PRICETYPE is selected only for prices. Every later column index is therefore one higher
		// for prices than for discounts, as the getters below show.
		String textPriceType = price ? ", PRICETYPE " : "";

		try {
			// Build SQL statement
			String sqlStatement = "select CUSTOMERWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
					+ textPriceType + " , CREATIONUSER_ID \n" + " , CREATIONTIMESTAMP \n"
					+ (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
							: "") + "from CUSTOMERWASH" + text + " "
					+ "where PRODUCTLISTPERCUSTOMER_ID = ? ";

			// COG without LOG restricts to type 2. Otherwise type 1 is used unless
			// getChargeWashesOnlyForCOG is 1, in which case no type filter is added.
			int priceType = 0;
			if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
				priceType = 2;
			} else if (plpc.getChargeWashesOnlyForCOG() != 1) {
				priceType = 1;
			}

			// Discounts are never filtered by type, whatever priceType was derived.
			if (priceType != 0 && price) {
				sqlStatement += " and PRICETYPE = " + priceType;
			}

			// Create statement
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());

			// Execute query
			rs = stmt.executeQuery();

			// Allocate
			al = new ArrayList(rs.getFetchSize());

			// Build one object per record
			PersistentObject po = null;
			while (rs.next()) {
				if (price == true) {
					// The ratification columns exist in the result only when
					// hasPriceRatification() is true. Both branches must agree with the select
					// built above.
					if (hasPriceRatification()) {
						po = new CustomerWashPrice(rs.getLong(1), // id
								rs.getDouble(2), // price
								rs.getDate(3), // start date
								plpc, // ProductListPerCustomer
								rs.getLong(7), // Creation User
								rs.getTimestamp(8), // Creation Timestamp
								rs.getDate(9), // Ratification start date
								rs.getLong(10), // Ratification user ID
								rs.getTimestamp(11)); // Ratification timestamp

					} else {
						po = new CustomerWashPrice(rs.getLong(1), // id
								rs.getDouble(2), // price
								rs.getDate(3), // start date
								plpc, // ProductListPerCustomer
								rs.getLong(7), // Creation User
								rs.getTimestamp(8)); // Creation Timestamp
					}

					((CustomerWashPrice) po).setPriceType(rs.getInt(6));
				} else {

					if (hasPriceRatification()) {
						po = new CustomerWashDiscount(rs.getLong(1), // id
								rs.getDouble(2), // percentage
								rs.getDate(3), // start date
								plpc, // ProductListPerCustomer
								rs.getLong(6), // Creation User
								rs.getTimestamp(7), // Creation Timestamp
								rs.getDate(8), // Ratification date
								rs.getLong(9), // Ratification user ID
								rs.getTimestamp(10)); // Ratification timestamp

					} else {
						po = new CustomerWashDiscount(rs.getLong(1), // id
								rs.getDouble(2), // percentage
								rs.getDate(3), // start date
								plpc, // ProductListPerCustomer
								rs.getLong(6), // Creation User
								rs.getTimestamp(7)); // Creation Timestamp
					}

				}
				// set common fields
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the failure happens before the list is allocated, null is returned instead of an
		// empty list.
		return al;
	}

	/**
	 * Looks for customer replacement/sales price.<br>
	 * 
	 * @param trans
	 *            transaction
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param replacement
	 *            specifies if should search replacement or sales price
	 * @return CustomerReplacementPrice or CustomerSalesPrice or null if not
	 *         found
	 */
	private GenericPrice findCustomerReplacementSalesPrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean replacement) throws ServerArchipelException {
		// The defaults apply both the start date limit and the any-size fallback.
		return findCustomerReplacementSalesPrice(trans, plpc, date, replacement, true, true);
	}

	/**
	 * Looks for customer image care prices up to the end date and collects
	 * them until one starting before the given date is found.
	 * 
	 * @param trans
	 *            transaction
	 * @param plpc
	 *            ProductListPerCustomer
	 * @param date
	 *            order date
	 * @param searchPriorTo
	 *            specifies if should apply condition: date of price prior than
	 *            order date
	 * @param searchAny
	 *            specifies if should search for any size price (<any size>) in
	 *            case exact size was not found
	 * @param endDate
	 *            latest start date to search
	 * @return list of CustomerImageCarePrice, or null
	 */
	@SuppressWarnings({"resource", "unused"})
	private ArrayList findCustomerImageCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean searchPriorTo, boolean searchAny, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// Create prepared statement
			stmt = selectCustomerImageCarePrice(trans, plpc, endDate, searchPriorTo, searchAny);
			rs = stmt.executeQuery();

			// The statement can return more than one record, ordered by
			// accuracy and then by start date
			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;

			// As in the wash list, the row that meets the stop condition is still added, and its
			// start date must be strictly before the order date.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				CustomerImageCarePrice cip = new CustomerImageCarePrice(rs.getLong(1));
				cip.setPrice(rs.getDouble(2));
				cip.setStartDate(dt);
				cip.setCustomer(plpc.getCustomer());
				cip.setProduct(plpc.getProduct());
				cip.setSizeDefinition(new SizeDefinition(rs.getLong(6))); // size
				// definition

				po = cip;

				// set common fields
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				result.add(po);

				// The stop is checked after adding, so the first price older than the order date
				// is included.
				if (ABSUtil.compareSQLDates(dt, date) < 0) {
					found = true;
				}
			}

			// return the result
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Builds the statement for customer image care prices
	 */
	@SuppressWarnings("resource")
	private PreparedStatement selectCustomerImageCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = "IMAGECARE";

		try {
			// Build SQL statement
			String sqlStatement = "select CUSTOMER" + text + "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1  "
					+ "from CUSTOMER" + text + "PRICE " + "where CUSTOMER_ID = ? and " + "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? ";

			// The date placeholder is optional, so the bind sequence below must test the same
			// flags in the same order.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}

			// Only with the fallback is there a rank column to order by. Exact-size rows rank 1,
			// ahead of the wildcard size rows, which rank 2.
			if (searchAny) {
				sqlStatement += " UNION ALL " + "select CUSTOMER" + text
						+ "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2  "
						+ "from CUSTOMER" + text + "PRICE " + "where CUSTOMER_ID = ? and " + "PRODUCT_ID = ? and "
						+ "SIZEDEFINITION_ID = ? ";

				if (searchPriorTo) {
					sqlStatement += "and STARTDATE <= ? ";
				}

				sqlStatement += "order by 7 asc, 3 desc";
			} else {
				// Without the fallback, only the newest exact-size row comes first.
				sqlStatement += "order by STARTDATE desc";
			}

			// Create statement
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}

			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// The wildcard size id is bound in the second branch, keeping customer and
				// product.
				stmt.setLong(index++, getSpecialSizeStarID());

				if (searchPriorTo) {
					stmt.setDate(index++, date);
				}
			}

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Looks for the most accurate and latest customer image care price.
	 * 
	 * @return CustomerImageCarePrice or null if not found
	 */
	public GenericPrice findCustomerImageCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			stmt = selectCustomerImageCarePrice(trans, plpc, date, searchPriorTo, searchAny);

			// Create statement and execute
			rs = stmt.executeQuery();

			// With no row the result is null. Otherwise only the first, most precise and newest,
			// row is used.
			if (!rs.next()) {
				return null;
			}
			//
			// The first record returns

			GenericPrice po = null;

			CustomerImageCarePrice cicp = new CustomerImageCarePrice(rs.getLong(1));
			cicp.setPrice(rs.getDouble(2));
			cicp.setStartDate(rs.getDate(3)); // start date
			cicp.setCustomer(plpc.getCustomer());
			cicp.setProduct(plpc.getProduct());
			// The size comes from the row and may be the wildcard size.
			cicp.setSizeDefinition(new SizeDefinition(rs.getLong(6))); // size
			po = cicp;

			// set common fields
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			// return the result
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Builds the statement for customer replacement/sales prices
	 */
	@SuppressWarnings("resource")
	private PreparedStatement selectCustomerReplacementSalesPrice(Transaction trans, ProductListPerCustomer plpc, Date date,
			boolean replacement, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = replacement ? "REPLACEMENT" : "SALES";

		try {
			// Build SQL statement
			String sqlStatement = "select CUSTOMER" + text + "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 "
					+ "from CUSTOMER" + text + "PRICE " + "where CUSTOMER_ID = ? and " + "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? ";

			// Binds below must mirror these optional clauses: customer, product, size, then the
			// date only if searchPriorTo is set, repeated for the fallback branch.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}

			if (searchAny) {
				sqlStatement += " UNION ALL " + "select CUSTOMER" + text
						+ "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 "
						+ "from CUSTOMER" + text + "PRICE " + "where CUSTOMER_ID = ? and " + "PRODUCT_ID = ? and "
						+ "SIZEDEFINITION_ID = ? ";

				if (searchPriorTo) {
					sqlStatement += "and STARTDATE <= ? ";
				}

				// Rank 1 is the exact size and rank 2 the wildcard. Within each rank the newest
				// start date comes first.
				sqlStatement += "order by 7 asc, 3 desc";
			} else {
				sqlStatement += "order by STARTDATE desc";
			}

			// Create statement
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}

			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// The second branch looks up the same customer and product under the wildcard size
				// id.
				stmt.setLong(index++, getSpecialSizeStarID());

				if (searchPriorTo) {
					stmt.setDate(index++, date);
				}
			}

			// The statement is returned open, and the caller owns closing it.
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Finds a replacement or sales price for a Product List Line per 
	 * Customer at a given point date.
	 * <p>
	 * Prices are returned as CustomerReplacementPrice or CustomerSalesPrice 
	 * objects depending on the set boolean flag. Special Size DEFAULT index 
	 * product prices are being taken into consideration, if no "normal" prices
	 * are found.<br>
	 * Therefor the following search algorithm is invoked:<br>
	 * <ol>
	 *		<li>Check for a valid price that is to be found for Customer and Product/Size
	 *          (e.g. PROD_1 | NORMALICE) <br>
	 *			insert C<Customer>, P<Product>, S<SizeDefinition> <br>
	 *			= P<Product>.TYPE & "|" & S<SizeDefinition>.CODE</li>
	 *		<li>Check if a Size DEFAULT index price is defined for Customer and 
	 *          Product <br>
	 *			insert C<Customer>, P<Product> <br>
	 *			= P<Product>.TYPE & "|" & {*}</li>
	 *		<li>Returns null if no price is found!</li>
	 * </ol>
	 * </p>
	 * 
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) is searched.
	 * @param searchPriorTo If enabled, the lookup may search before the given
	 * 	date if it is not found directly.
	 * @param searchAny If enabled, the lookup may search for a price of the 
	 * 	last possibility.
	 * @return Requested "normal" or Size DEFAULT price, null if none is found.
	 * @throws ServerArchipelException
	 */
	public GenericPrice findCustomerReplacementSalesPrice(Transaction trans,
		ProductListPerCustomer plpc, java.sql.Date date, boolean replacement,
		boolean searchPriorTo, boolean searchAny) throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// The statement builder is not shown, and the flags are passed straight through. The
			// first row it yields is the chosen price.
			stmt = this.selectCustomerReplacementSalesPrice(trans, plpc, date, 
				replacement, searchPriorTo, searchAny);
			rs = stmt.executeQuery();
			if (rs.next()) {
				GenericPrice po = null;
				if (replacement) {
					CustomerReplacementPrice crp = 
						new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					// The size is taken from the row, because it may be the star size rather than
					// the line's own size.
					crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = crp;
				} else {
					CustomerSalesPrice csp = 
						new CustomerSalesPrice(rs.getLong(1));
					csp.setPrice(rs.getDouble(2));
					csp.setStartDate(rs.getDate(3));
					csp.setCustomerID(plpc.getCustomerID());
					csp.setProduct(plpc.getProduct());
					csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = csp;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				return po;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Finds a customer sales price with amount filter.
	 *
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param qty Volume quantity filter to get price for.
	 * @return CustomerSalesPrice, null if none is found.
	 * @throws ServerArchipelException
	 */
	public GenericPrice findCustomerSalesPriceWithVolume(Transaction trans,
			ProductListPerCustomer plpc, java.sql.Date date, int qty) 
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();

		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlStatement = "";

		try {
			// Within one branch, rows are ordered by VOLUMEPRICE descending and then by STARTDATE
			// descending. The first row is therefore the highest volume threshold not above qty,
			// and among those the newest start on or before date. Example: with thresholds 0, 10
			// and 50 and qty 25, the row with threshold 10 wins.
			sqlStatement = "select CUSTOMERSALESPRICE_ID,\n" +
				"       PRICE,\n" +
				"       STARTDATE,\n" +
				"       SYSTEMUSER_ID,\n" +
				"       TIMESTAMP,\n" +
				"       SIZEDEFINITION_ID,\n" +
				"       VOLUMEPRICE,\n" +
				"       1\n" +
				"  from CUSTOMERSALESPRICE\n" +
				" where CUSTOMER_ID = ?\n" +
				"   and PRODUCT_ID = ?\n" +
				"   and SIZEDEFINITION_ID = ?\n" +
				"   and STARTDATE <= ?\n" +
				"   and VOLUMEPRICE <= ?\n" +
				"UNION ALL\n" +
				"select CUSTOMERSALESPRICE_ID,\n" +
				"       PRICE,\n" +
				"       STARTDATE,\n" +
				"       SYSTEMUSER_ID,\n" +
				"       TIMESTAMP,\n" +
				"       SIZEDEFINITION_ID,\n" +
				"       VOLUMEPRICE,\n" +
				"       2\n" +
				"  from CUSTOMERSALESPRICE\n" +
				" where CUSTOMER_ID = ?\n" +
				"   and PRODUCT_ID = ?\n" +
				"   and SIZEDEFINITION_ID = ?\n" + 
				"   and STARTDATE <= ?\n" +
				"   and VOLUMEPRICE <= ?\n" +
				" order by 8 asc, VOLUMEPRICE desc, 3 desc";
			// Both branches of the UNION use the same customer, product, date and quantity bounds;
			// branch 1 matches the line's own size and branch 2 the special star size. Ordering by
			// the constant column 8 first puts every exact-size row ahead of any star-size row, so
			// the star price is used only when no exact-size price qualifies.
			stmt = con.prepareStatement(sqlStatement);

			// The parameters must be bound in the exact order of the ten placeholders. The first
			// five belong to the exact-size branch and the last five to the star-size branch, and
			// only the size id differs between them.
			int idx = 1;
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, this.getSpecialSizeStarID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}
			
			// The columns are read by position, so the select list order is a contract here.
			// Column 8, the branch marker, is only used for ordering and is never read back.
			idx = 1;
			CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(idx++));
			csp.setPrice(rs.getDouble(idx++));
			csp.setStartDate(rs.getDate(idx++));
			csp.setCustomerID(plpc.getCustomerID());
			csp.setProduct(plpc.getProduct()); 
			csp.setSystemUserID(rs.getLong(idx++));
			csp.setTimestamp(rs.getTimestamp(idx++));
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			csp.setVolume(rs.getInt(idx++));
			return csp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Finds replacement or sales prices for a Product List Line per 
	 * Customer at a given date interval.
	 * <p>
	 * Prices are returned as PersistentObjects depending on the set boolean flag.
	 * Special Size DEFAULT index product prices are being taken into 
	 * consideration, if no "normal" prices are found.<br>
	 * Therefor the following search algorithm is invoked:
	 * <ol>
	 *		<li>Check for a valid price that is to be found for Customer and Product/Size
	 *          (e.g. PROD_1 | NORMALICE) <br>
	 *			insert C<Customer>, P<Product>, S<SizeDefinition>, <br>
	 *			= P<Product>.TYPE & "|" & S<SizeDefinition>.CODE</li>
	 *		<li>Check if a Size DEFAULT index price is defined for Customer and 
	 *          Product <br>
	 *			insert C<Customer>, P<Product>, <br>
	 *			= P<Product>.TYPE & "|" & {*}</li>
	 *		<li>Returns an empty ArrayList if no price is found!</li>
	 * </ol>
	 * </p>
	 * 
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) is searched.
	 * @param searchPriorTo If enabled, the lookup may search before the given
	 * 	date if it is not found directly.
	 * @param searchAny If enabled, the lookup may search for a price of the 
	 * 	last possibility.
	 * @param endDate End date of the interval.
	 * @return Requested ArrayList with "normal" or Size DEFAULT PersistentObjects, empty 
	 * 	list if none is found.
	 * @throws ServerArchipelException
	 */
	public ArrayList findCustomerReplacementSalesPrice(Transaction trans,
		ProductListPerCustomer plpc, java.sql.Date date,	boolean replacement,
		boolean searchPriorTo, boolean searchAny,
		java.sql.Date endDate) throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// The query runs up to endDate, not date, and rows come newest first within each size
			// branch. Rows are collected until the first one that starts before date. That row is
			// the price already in force when the interval begins.
			stmt = this.selectCustomerReplacementSalesPrice(trans, plpc, endDate, 
				replacement, searchPriorTo, searchAny);
			rs = stmt.executeQuery();
			
			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;

			// The loop stops after adding the first price that starts strictly before date.
			// Example: for the interval Mar 1 to Mar 31 with starts Mar 20, Mar 1 and Feb 10, all
			// three are returned, because Mar 1 is not before Mar 1. Since the exact-size rows
			// precede the star rows, exact prices with no earlier start let the loop continue into
			// the star-size rows.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				
				if (replacement) {
					CustomerReplacementPrice crp = 
						new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(dt);
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct()); 
					crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = crp;
				} else {
					CustomerSalesPrice csp = 
						new CustomerSalesPrice(rs.getLong(1));
					csp.setPrice(rs.getDouble(2));
					csp.setStartDate(dt);
					csp.setCustomerID(plpc.getCustomerID());
					csp.setProduct(plpc.getProduct());
					csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = csp;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
				
				// Stop after the first price starting before date.
				if (ABSUtil.compareSQLDates(dt, date) < 0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Prepare sql command for general replacement prices
	 * @param trans
	 * @param generalPriceList
	 * @param plpc
	 * @param date
	 * @param replacement
	 * @return Prepared statement with all parameters set, null on error.
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralReplacementSalesPrice(Transaction trans,
			GeneralPriceList generalPriceList,
			ProductListPerCustomer plpc, java.sql.Date date, boolean replacement) 
	throws ServerArchipelException {

		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		// The table and id column names are built from this text, so only the two fixed values
		// ever reach the SQL. Parameters still carry every caller-supplied value.
		String text = (replacement ? "REPLACEMENT" : "SALES");

		try {
			String sqlStatement =
			"select GENERAL" + text + "PRICE_ID, PRICE, " +
				"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 " +
			"from GENERAL" + text + "PRICE " +
			"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"STARTDATE <= ? " +
			" UNION ALL " +
			"select GENERAL" + text + "PRICE_ID, PRICE, " +
				"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 " +
			"from GENERAL" + text + "PRICE " +
			"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"STARTDATE <= ? " +
			"order by 7 asc, 3 desc";
			
			// The two branches differ only in the size id. Ordering by the constant column 7 lets
			// the exact-size row win over the star-size row, and within a branch the latest
			// STARTDATE on or before date comes first.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setDate(index++, date);
			
			return stmt;
			
		} catch (Exception e) {
			// The error is routed to ExceptionHandlerServer and null is returned. Callers then
			// call executeQuery on the result inside their own try block.
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Finds a general sales price with amount filter.
	 *
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param qty Volume quantity filter to get price for.
	 * @return GenericPrice, null if none is found.
	 * @throws ServerArchipelException
	 */
	private GenericPrice findGeneralSalesPriceWithVolume(Transaction trans,
			GeneralPriceList generalPriceList,
			ProductListPerCustomer plpc, java.sql.Date date, int qty) 
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();

		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlStatement = "";

		try {
			sqlStatement = "select GENERALSALESPRICE_ID,\n" +
				"       PRICE,\n" +
				"       STARTDATE,\n" +
				"       SYSTEMUSER_ID,\n" +
				"       TIMESTAMP,\n" +
				"       SIZEDEFINITION_ID,\n" +
				"       VOLUMEPRICE,\n" +
				"       1\n" +
				"  from GENERALSALESPRICE\n" + 
				" where GENERALPRICELIST_ID = ?\n" +
				"   and PRODUCT_ID = ?\n" +
				"   and SIZEDEFINITION_ID = ?\n" +
				"   and STARTDATE <= ?\n" +
				"   AND VOLUMEPRICE <= ?\n" +
				"UNION ALL\n" +
				"select GENERALSALESPRICE_ID,\n" +
				"       PRICE,\n" +
				"       STARTDATE,\n" +
				"       SYSTEMUSER_ID,\n" +
				"       TIMESTAMP,\n" +
				"       SIZEDEFINITION_ID,\n" +
				"       VOLUMEPRICE,\n" +
				"       2\n" +
				"  from GENERALSALESPRICE\n" + 
				" where GENERALPRICELIST_ID = ?\n" +
				"   and PRODUCT_ID = ?\n" +
				"   and SIZEDEFINITION_ID = ?\n" + 
				"   and STARTDATE <= ?\n" +
				"   AND VOLUMEPRICE <= ?\n" +
				" order by 8 asc, VOLUMEPRICE desc, 3 desc";
			// This query has the same shape as the customer volume query, but it is keyed by price
			// list instead of customer. The exact size is preferred over the star size, then the
			// highest volume threshold not above qty, then the newest start date.
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, generalPriceList.getID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, generalPriceList.getID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, this.getSpecialSizeStarID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}
			
			idx = 1;
			GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(idx++));
			gsp.setPrice(rs.getDouble(idx++));
			gsp.setStartDate(rs.getDate(idx++));
			gsp.setGeneralPriceList(generalPriceList);
			gsp.setProduct(plpc.getProduct()); 
			gsp.setSystemUserID(rs.getLong(idx++));
			gsp.setTimestamp(rs.getTimestamp(idx++));
			gsp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			gsp.setVolume(rs.getInt(idx++));
			return gsp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Finds a general replacement or sales price for a Product List Line per 
	 * Customer at a given point date.
	 * 
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) is searched.
	 * @return Requested "normal" or Size DEFAULT GenericPrice, null if none is found.
	 * @throws ServerArchipelException
	 */
	private GenericPrice findGeneralReplacementSalesPrice(Transaction trans,
			GeneralPriceList generalPriceList,
			ProductListPerCustomer plpc, java.sql.Date date, 
			boolean replacement) 
		throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		// Caching
		Object cacheKey = "#" + GenericPrice.class + "#" + generalPriceList.getID() + 
			"#" + plpc.getID() + "#" +	date.toString() + "#" + replacement + "#";
		// Only lines with a positive id are looked up or stored. An unsaved line has an id of 0 or
		// less, and it could collide with other unsaved lines under the same key.
		if (plpc.getID() > 0) { 
			try {
				// A cache failure is only logged, and the lookup then falls through to the
				// database. A broken cache never fails the price lookup.
				if (trans.isCaching() &&
					trans.getCacheManager().getCache(5).isCached(cacheKey)) 
				{
					return (GenericPrice) trans.getCacheManager()
						.getCache(5).get(cacheKey);
				}				
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(ex.toString());
			}
		}

		try {
			stmt = this.selectGeneralReplacementSalesPrice(trans, generalPriceList,
				plpc, date, replacement);
			rs = stmt.executeQuery();
			if (rs.next()) {
				GenericPrice po = null;
				if (replacement) {
					GeneralReplacementPrice grp = 
						new GeneralReplacementPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setGeneralPriceList(generalPriceList);
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = grp;
				} else {
					GeneralSalesPrice gsp = 
						new GeneralSalesPrice(rs.getLong(1));
					gsp.setPrice(rs.getDouble(2));
					gsp.setStartDate(rs.getDate(3));
					gsp.setGeneralPriceList(generalPriceList);
					gsp.setProduct(plpc.getProduct());
					gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = gsp;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				// Caching
				try {
					if (trans.isCaching()) {
						// Real id given?
						if (plpc.getID() > 0) {
							trans.getCacheManager()
								.getCache(5)
								.addToCache(cacheKey, po);
						}
					}
				} catch (Exception ex) {
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}

				return po;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds general replacement or sales prices for a Product List Line per 
	 * Customer at a given date interval.
	 * <p>
	 * Prices are returned as GenericPrice depending on the set boolean flag.
	 * Special Size DEFAULT index product prices are being taken into 
	 * consideration, if no "normal" prices are found.<br>
	 * Therefor the following search algorithm is invoked:
	 * <ol>
	 *		<li>Check for a valid price that is to be found for the price list and Product/Size
	 *          (e.g. PROD_1 | NORMALICE) <br>
	 *			= P<Product>.TYPE & "|" & S<SizeDefinition>.CODE</li>
	 *		<li>Check if a Size DEFAULT index price is defined for the price list and 
	 *          Product <br>
	 *			= P<Product>.TYPE & "|" & {*}</li>
	 *		<li>Returns an empty ArrayList if no price is found!</li>
	 * </ol>
	 * </p>
	 * 
	 * @param plpc ProductListPerCustomer to get price for.
	 * @param date Date to get price for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) is searched.
	 * @param endDate End date of the interval.
	 * @return Requested ArrayList with "normal" or Size DEFAULT GenericPrices, empty 
	 * 	list if none is found.
	 * @throws ServerArchipelException
	 */
	private ArrayList findGeneralReplacementSalesPrice(Transaction trans,
		GeneralPriceList generalPriceList, ProductListPerCustomer plpc,
		java.sql.Date date,	boolean replacement,
		java.sql.Date endDate) throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// The interval variant passes endDate as the upper STARTDATE bound, so every price
			// starting inside the interval is included.
			stmt = this.selectGeneralReplacementSalesPrice(trans, generalPriceList,
				plpc, endDate, replacement);
			rs = stmt.executeQuery();
			
			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;

			// This is the same cut-off rule as the customer interval lookup. Collection ends with
			// the first start date strictly before date, and the list may be empty.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				
				if (replacement) {
					GeneralReplacementPrice grp = 
						new GeneralReplacementPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(dt);
					grp.setGeneralPriceList(generalPriceList);
					grp.setProduct(plpc.getProduct()); 
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = grp;
				} else {
					GeneralSalesPrice gsp = 
						new GeneralSalesPrice(rs.getLong(1));
					gsp.setPrice(rs.getDouble(2));
					gsp.setStartDate(dt);
					gsp.setGeneralPriceList(generalPriceList);
					gsp.setProduct(plpc.getProduct());
					gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = gsp;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);

				// Stop after the first price starting before date.
				if (ABSUtil.compareSQLDates(dt, date) < 0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns all prices for a CustomerID and Product/SizeDefinition.
	 * <p>The return type is an CustomerReplacementPrices/CustomerSalesPrices
	 * ArrayList.</p>
	 * <p>
	 * In case of a replacement price request it is important to remark that 
	 * these prices are the prices used for invoices and may differ from the 
	 * POS prices!
	 * </p>
	 * 
	 * @param trans Transaction to be used in search.
	 * @param plpc ProductListPerCustomer to get prices for.
	 * @param replacement If an replacement (true) or a sales price 
	 * 	(false) are searched.
	 * @return Requested CustomerReplacementPrices/CustomerSalesPrices, empty 
	 * list if none is found.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllCustomerReplacementSalesPrice(Transaction trans,
			ProductListPerCustomer plpc, boolean replacement) 
		throws ServerArchipelException 
	{
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = (replacement ? "REPLACEMENT" : "SALES");

		// Without a product or size there is nothing to bind, so an empty list is returned rather
		// than null.
		if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) {
			return new ArrayList();
		}
		
		try {
			String sqlStatement = 
				"select CUSTOMER" + text + "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ";
			// The column positions shift by one when VOLUMEPRICE is present. Sales rows read
			// creation data from 7 and 8, and ratification data from 9 to 11. Replacement rows
			// read these one position earlier.
			if (!replacement) { 
				sqlStatement += " , VOLUMEPRICE "; 
			}
			// The ratification columns are selected only when hasPriceRatification() is true. The
			// reads further down are guarded by the same check, so the positions stay consistent.
			sqlStatement += (" , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n" + 
				(this.hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "") + 
				"from CUSTOMER" + text + "PRICE " +
				"where CUSTOMER_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? ");
				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint for the list. It does not limit the number of
			// rows read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				if (replacement) {
					CustomerReplacementPrice crp = 
						new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					// The size is taken from the product list line, because this query filters on
					// that exact size and returns no star-size rows.
					crp.setSizeDefinition(plpc.getSizeDefinition());
					crp.setCreationUserID(rs.getLong(6));
					crp.setCreationTimestamp(rs.getTimestamp(7));
					if (this.hasPriceRatification()) {
						crp.setRatificationStartDate(rs.getDate(8));
						crp.setRatificationUserID(rs.getLong(9));
						crp.setRatificationTimestamp(rs.getTimestamp(10));
					}
					
					po = crp;
				} else {
					CustomerSalesPrice csp =
						new CustomerSalesPrice(rs.getLong(1));
					csp.setPrice(rs.getDouble(2));
					csp.setStartDate(rs.getDate(3));
					csp.setCustomerID(plpc.getCustomerID());
					csp.setProduct(plpc.getProduct());
					csp.setSizeDefinition(plpc.getSizeDefinition());
					csp.setVolume(rs.getInt(6));
					csp.setCreationUserID(rs.getLong(7));
					csp.setCreationTimestamp(rs.getTimestamp(8));
					if (this.hasPriceRatification()) {
						csp.setRatificationStartDate(rs.getDate(9));
						csp.setRatificationUserID(rs.getLong(10));
						csp.setRatificationTimestamp(rs.getTimestamp(11));
					}
					
					po = csp;
				}
						
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
		} catch (Exception e) {
			// On error the exception is handled, and whatever was collected so far is returned.
			// The result is null if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	
	/**
	 * Finds a CustomerRepairPrice for a RepairType and a Customer at a 
	 * given date, only considering prices starting on or before the date.
	 * 
	 * @param repairType RepairType to find the CustomerRepairPrice for.
	 * @param customer Customer to find the CustomerRepairPrice for.
	 * @param date Date to find the CustomerRepairPrice for.
	 * @return CustomerRepairPrice for dependent Objects with StartDate 
	 *  the closest date before the given date
	 * @throws ServerArchipelException
	 */
	private GenericRepairPrice findCustomerRepairPrice(Transaction trans,
			RepairType repairType, Customer customer, java.sql.Date date) 
		throws ServerArchipelException 
	{
		// Delegates with searchPriorTo set to true, so only prices starting on or before date are
		// considered.
		return this.findCustomerRepairPrice(trans, repairType, customer, date, true);	
	}

	
	/**
	 * Finds a CustomerRepairPrice for a RepairType and a Customer at a 
	 * given date.
	 * 
	 * @param repairType RepairType to find the CustomerRepairPrice for.
	 * @param customer Customer to find the CustomerRepairPrice for.
	 * @param date Date to find the CustomerRepairPrice for.
	 * @param searchPriorTo Searching only prior to given date or full range?
	 * @return CustomerRepairPrice for dependent Objects with StartDate 
	 *  the closest date before the given date
	 * @throws ServerArchipelException
	 */
	public GenericRepairPrice findCustomerRepairPrice(Transaction trans,
		RepairType repairType, Customer customer, java.sql.Date date, boolean searchPriorTo) 
	throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			Connection con = trans.getConnection();
			String sqlStatement = 
				"select CUSTOMERREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, " +
					"STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				" from CUSTOMERREPAIRPRICE " +
				"where CUSTOMER_ID = ? and " +
					"REPAIRTYPE_ID = ? ";
			// When searchPriorTo is false, the date is neither bound nor used. The newest price
			// overall is returned, even one that starts after date.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}
			sqlStatement += "order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, repairType.getID());
			// Placeholder 3 exists only when the date clause was appended. Binding it otherwise
			// would fail against a statement with just two parameters.
			if (searchPriorTo) {
				stmt.setDate(3, date);
			}			
			rs = stmt.executeQuery();
			if (rs.next()) {
				CustomerRepairPrice crp = new CustomerRepairPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setPricePerMinute(rs.getDouble(3));
				crp.setStartDate(rs.getDate(4));
				crp.setCustomer(customer);
				crp.setRepairType(repairType);
				crp.setSystemUserID(rs.getLong(5));
				crp.setTimestamp(rs.getTimestamp(6));

				return crp;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the single repair price with the latest start date on or before the given date, or
	 * null when none has started yet or the query fails.
	 */
	private GenericRepairPrice findGeneralRepairPrice(Transaction trans, GeneralPriceList generalPriceList, RepairType repairType, java.sql.Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select GENERALREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from GENERALREPAIRPRICE where GENERALPRICELIST_ID = ? and REPAIRTYPE_ID = ? and STARTDATE <= ? order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, generalPriceList.getID());
			stmt.setLong(2, repairType.getID());
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			// Only the first row is read. The descending STARTDATE order makes it the price
			// currently in force.
			if (rs.next()) {
				GeneralRepairPrice grp = new GeneralRepairPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPricePerMinute(rs.getDouble(3));
				grp.setStartDate(rs.getDate(4));
				grp.setGeneralPriceList(generalPriceList);
				grp.setRepairType(repairType);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				return grp;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Adds the customer's rent prices valid on the date to the caller's list and returns that same
	 * list. Returns null, not an empty list, when the billing settings do not use changes-per-week
	 * or frequency prices, or when the query fails.
	 */
	private ArrayList findCustomerChangesPerWeekPrices(Transaction trans, ProductListPerCustomer plpc, java.sql.Date date, int priority, ArrayList result, boolean checkFreq) throws ServerArchipelException {
		// Billing method 1 needs changes-per-week or a rent price frequency, and method 3 needs an
		// invoice-frequency related rent price. Any other combination has no prices here.
		if (((plpc.getBillingMethod() == 1) && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) || ((plpc.getBillingMethod() == 3) && plpc.isInvoiceFreqRelatedRentPrice())) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Connection con = trans.getConnection();
				String sqlStatement =
					"select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER, CONTRACTCOEFFICIENT from CUSTOMERRENTPRICE " + "where PRODUCTLISTPERCUSTOMER_ID = ? and TYPEOFRENT = ? and STARTDATE <= ? "
					// the price per change (-1) is only included when price per change is set
					+ ((isSetPricePerChange() && (plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek()) ? "" : " and CHANGESPERWEEK <> -1 ") +
					// order by puts the priorities
					"order by STARTDATE desc ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpc.getID());
				// The same rent type is bound here and set on each row below, so the returned
				// prices match the filter that was used.
				stmt.setInt(2, plpc.getRentType(hasUnderUse()));
				stmt.setDate(3, date);
				rs = stmt.executeQuery();
				// Rows arrive newest first, so when isChangesPerWeekPriceFound rejects a later row
				// with the same key, the most recent start date is the one kept.
				while (rs.next()) {
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setChangesPerWeek(rs.getInt(2));
					crp.setPrice(rs.getDouble(3));
					crp.setStartDate(rs.getDate(4));
					crp.setProductListPerCustomer(plpc);
					crp.setTypeOfRent(plpc.getRentType(hasUnderUse()));
					crp.setSystemUserID(rs.getLong(5));
					crp.setTimestamp(rs.getTimestamp(6));
					crp.setInvoiceFrequencyNumber(rs.getInt(7));
					crp.setCoefficient(rs.getDouble(8));
					if (!isChangesPerWeekPriceFound(crp, result, checkFreq)) {
						// The priority tells these entries apart from ones added to the same list
						// by other lookups.
						crp.setPriority(priority);
						result.add(crp);
					}
				}
				return result;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}
		} else {
			return null;
		}
	}

	/**
	 * Adds general-list rent prices to the caller's list, trying four matches from most specific
	 * to least: exact size and finishing method, any size, any finishing method, then both
	 * wildcards. It stops at the first step that leaves the list non-empty.
	 */
	private ArrayList findGeneralChangesPerWeekPrices(Transaction trans, PersistentObject priceDiscountList, ProductListPerCustomer plpc, java.sql.Date date, int priority, ArrayList result, boolean matchExactCustomerFrequency) throws ServerArchipelException {
		if (((plpc.getBillingMethod() == 1) && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) || ((plpc.getBillingMethod() == 3) && plpc.isInvoiceFreqRelatedRentPrice())) {
			// checks customer's invoiceFrequency
			int customerInvoiceFreq = pdInvoiceFrequency.getInvoiceFrequencyForPLPC(trans, plpc.getCustomerID(), plpc.getProduct().getID());
			// The exact invoice frequency filter is kept only if a price with that frequency
			// exists. Otherwise it is dropped so rows with any frequency can still be found.
			if (matchExactCustomerFrequency) {
				matchExactCustomerFrequency = matchExactCustomerFrequency && existsExactCustomerFrequency(trans, priceDiscountList, plpc, date, matchExactCustomerFrequency, customerInvoiceFreq);
			}

			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				String sqlStatement =
					"select GENERALRENTPRICE_ID, PRICE, CHANGESPERWEEK, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? and STARTDATE <= ?" +
					// checks the invoiceFrequency
					(matchExactCustomerFrequency ? "  and INVOICEFREQUENCYNUMBER = ? " : " ") +
					// the price per change (-1) is only included when price per change is set
					((isSetPricePerChange() && (plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek()) ? "" : " and CHANGESPERWEEK <> -1 ") +
					// order by puts the priorities
					"order by STARTDATE desc";
				// One prepared statement is reused for all four steps, and only the size and
				// finishing method parameters change. Closing rs before each re-execution releases
				// the previous cursor.
				stmt = con.prepareStatement(sqlStatement);
				// 1. searches explicity product, size, finishing_method
				stmt.setLong(1, priceDiscountList.getID());
				stmt.setLong(2, plpc.getProduct().getID());
				stmt.setLong(3, plpc.getSizeDefinition().getID());
				stmt.setLong(4, plpc.getFinishingMethod().getID());
				stmt.setLong(5, plpc.getRentType(hasUnderUse()));
				stmt.setDate(6, date);
				// checks the invoiceFrequency
				if (matchExactCustomerFrequency) {
					stmt.setInt(7, customerInvoiceFreq);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setChangesPerWeek(rs.getInt(3));
					grp.setStartDate(rs.getDate(4));
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(plpc.getSizeDefinition());
					grp.setFinishingMethod(plpc.getFinishingMethod());
					grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
					grp.setSystemUserID(rs.getLong(5));
					grp.setTimestamp(rs.getTimestamp(6));
					grp.setInvoiceFrequencyNumber(rs.getInt(7));
					// This overload takes no frequency flag, unlike the customer lookup.
					if (!isChangesPerWeekPriceFound(grp, result)) {
						grp.setPriority(priority);
						result.add(grp);
					}
				}
				// The list comes from the caller. If it already held entries, this returns after
				// step 1 even when step 1 added nothing.
				if (result != null && result.size() > 0) {
					return result;
				} else {
					rs.close();
					// 2. searches explicity product, finishing method (size *)
					stmt.setLong(1, priceDiscountList.getID());
					stmt.setLong(2, plpc.getProduct().getID());
					stmt.setLong(3, getSpecialSizeStarID());
					stmt.setLong(4, plpc.getFinishingMethod().getID());
					stmt.setLong(5, plpc.getRentType(hasUnderUse()));
					stmt.setDate(6, date);
					// checks the invoiceFrequency
					if (matchExactCustomerFrequency) {
						stmt.setInt(7, customerInvoiceFreq);
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
						grp.setPrice(rs.getDouble(2));
						grp.setChangesPerWeek(rs.getInt(3));
						grp.setStartDate(rs.getDate(4));
						grp.setProduct(plpc.getProduct());
						grp.setSizeDefinition(plpc.getSizeDefinition());
						grp.setFinishingMethod(plpc.getFinishingMethod());
						grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
						grp.setSystemUserID(rs.getLong(5));
						grp.setTimestamp(rs.getTimestamp(6));
						grp.setInvoiceFrequencyNumber(rs.getInt(7));
						if (!isChangesPerWeekPriceFound(grp, result)) {
							grp.setPriority(priority);
							result.add(grp);
						}
					}
					if (result != null && result.size() > 0) {
						return result;
					} else {
						rs.close();
						// 3. searches explicity product, size (finishing method *)
						stmt.setLong(1, priceDiscountList.getID());
						stmt.setLong(2, plpc.getProduct().getID());
						stmt.setLong(3, plpc.getSizeDefinition().getID());
						stmt.setLong(4, getSpecialFinishingMethodID());
						stmt.setLong(5, plpc.getRentType(hasUnderUse()));
						stmt.setDate(6, date);
						// checks the invoiceFrequency
						if (matchExactCustomerFrequency) {
							stmt.setInt(7, customerInvoiceFreq);
						}
						rs = stmt.executeQuery();
						while (rs.next()) {
							GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
							grp.setPrice(rs.getDouble(2));
							grp.setChangesPerWeek(rs.getInt(3));
							grp.setStartDate(rs.getDate(4));
							grp.setProduct(plpc.getProduct());
							grp.setSizeDefinition(plpc.getSizeDefinition());
							grp.setFinishingMethod(plpc.getFinishingMethod());
							grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
							grp.setSystemUserID(rs.getLong(5));
							grp.setTimestamp(rs.getTimestamp(6));
							grp.setInvoiceFrequencyNumber(rs.getInt(7));
							if (!isChangesPerWeekPriceFound(grp, result)) {
								grp.setPriority(priority);
								result.add(grp);
							}
						}
						if (result != null && result.size() > 0) {
							return result;
						} else {
							rs.close();
							// 4. searches explicity product (size *, finishing method *)
							stmt.setLong(1, priceDiscountList.getID());
							stmt.setLong(2, plpc.getProduct().getID());
							stmt.setLong(3, getSpecialSizeStarID());
							stmt.setLong(4, getSpecialFinishingMethodID());
							stmt.setLong(5, plpc.getRentType(hasUnderUse()));
							stmt.setDate(6, date);
							// checks the invoiceFrequency
							if (matchExactCustomerFrequency) {
								stmt.setInt(7, customerInvoiceFreq);
							}
							rs = stmt.executeQuery();
							while (rs.next()) {
								GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
								grp.setPrice(rs.getDouble(2));
								grp.setChangesPerWeek(rs.getInt(3));
								grp.setStartDate(rs.getDate(4));
								grp.setProduct(plpc.getProduct());
								grp.setSizeDefinition(plpc.getSizeDefinition());
								grp.setFinishingMethod(plpc.getFinishingMethod());
								grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
								grp.setSystemUserID(rs.getLong(5));
								grp.setTimestamp(rs.getTimestamp(6));
								grp.setInvoiceFrequencyNumber(rs.getInt(7));
								if (!isChangesPerWeekPriceFound(grp, result)) {
									grp.setPriority(priority);
									result.add(grp);
								}
							}
							// After the last fallback the list is returned even if it is empty.
							return result;
						}
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}
		} else {
			return null;
		}
	}

	/**
	 * Builds a prepared statement for customer changes-per-week prices but does not execute it.
	 * The caller must execute and close it. Returns null if building fails.
	 */
	private PreparedStatement selectCustomerCWPrice(
		Transaction trans,
		int typeOfRent,
		int noOfChanges,
		long customerID,
		long productID,
		long sizeDefinitionID,
		long finishingMethodID,
		java.sql.Date date,
		boolean searchPriorTo,
		boolean searchAny,
		boolean orderStartDateDesc,
		boolean findBestFitPriceForGivenNoOfChanges,
		boolean useSysSettingSetPricePerChange,
		boolean exactMatchStartDate)
		throws ServerArchipelException {
		// Up to four SELECTs are joined with UNION ALL: the exact size part, its price-per-change
		// part, the any-size part, and that part's price-per-change part. Each one tags its rows
		// with a constant in column 9.
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try {

			// ninth column numbers each union part, used for ordering
			int idx = 1;

			String sqlStatement =
				"select CRP.CUSTOMERRENTPRICE_ID, " + "CRP.PRICE, " + "CRP.STARTDATE, " + "CRP.SYSTEMUSER_ID, " + "CRP.TIMESTAMP, " + "PLPC.PRODUCTLISTPERCUSTOMER_ID, " + "CRP.CHANGESPERWEEK, " + "CRP.CONTRACTCOEFFICIENT, " + idx + " " + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " + " where PLPC.CUSTOMER_ID = ? and " + "PLPC.PRODUCT_ID = ? and " + "PLPC.SIZEDEFINITION_ID = ? and " +
					"PLPC.FINISHINGMETHOD_ID = ? and ";

			if (date != null) {
				sqlStatement = sqlStatement + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
			}

			sqlStatement = sqlStatement + "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " + "CRP.TYPEOFRENT = ? " +
			// CW specific
				" ";

			// CW specific
			if (findBestFitPriceForGivenNoOfChanges) {
				// A best-fit search accepts any tier up to the requested count. Descending
				// CHANGESPERWEEK then puts the closest lower tier first, so a request for 3
				// changes can return the tier for 2.
				sqlStatement = sqlStatement + " and CRP.CHANGESPERWEEK <= ? ";
			} else
				sqlStatement = sqlStatement + " and CRP.CHANGESPERWEEK = ? ";

			if (searchPriorTo)
				sqlStatement = sqlStatement + "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";

			if (useSysSettingSetPricePerChange) {
				idx++;
				sqlStatement = sqlStatement + "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " + "CRP.PRICE, " + "CRP.STARTDATE, " + "CRP.SYSTEMUSER_ID, " + "CRP.TIMESTAMP, " + "PLPC.PRODUCTLISTPERCUSTOMER_ID, " + "CRP.CHANGESPERWEEK, " + "CRP.CONTRACTCOEFFICIENT, " + idx + " " + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " + "where PLPC.CUSTOMER_ID = ? and " + "PLPC.PRODUCT_ID = ? and " + "PLPC.SIZEDEFINITION_ID = ? and " + "PLPC.FINISHINGMETHOD_ID = ? and ";

				if (date != null) {
					sqlStatement = sqlStatement + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
				}

				// The price-per-change rows are matched by literal values and bind no rent type or
				// change count. Their parameter block below is therefore shorter than the main
				// part's.
				sqlStatement = sqlStatement + "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " + "CRP.TYPEOFRENT = 2 and " + "CRP.CHANGESPERWEEK = -1 ";

				if (searchPriorTo)
					sqlStatement = sqlStatement + "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
			}

			if (searchAny) {
				idx++;
				sqlStatement = sqlStatement + "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " + "CRP.PRICE, " + "CRP.STARTDATE, " + "CRP.SYSTEMUSER_ID, " + "CRP.TIMESTAMP, " + "PLPC.PRODUCTLISTPERCUSTOMER_ID, " + "CRP.CHANGESPERWEEK, " + "CRP.CONTRACTCOEFFICIENT, " + idx + " " + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " + "where PLPC.CUSTOMER_ID = ? and " + "PLPC.PRODUCT_ID = ? and " + "PLPC.SIZEDEFINITION_ID = ? and " + "PLPC.FINISHINGMETHOD_ID = ? and ";

				if (date != null) {
					sqlStatement = sqlStatement + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
				}

				sqlStatement = sqlStatement + "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " + "CRP.TYPEOFRENT = ? ";
				// CW specific
				if (findBestFitPriceForGivenNoOfChanges) {
					sqlStatement = sqlStatement + " and CRP.CHANGESPERWEEK <= ? ";
				} else
					sqlStatement = sqlStatement + " and CRP.CHANGESPERWEEK = ? ";

				if (searchPriorTo)
					sqlStatement = sqlStatement + "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";

				if (useSysSettingSetPricePerChange) {
					idx++;
					sqlStatement = sqlStatement + "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " + "CRP.PRICE, " + "CRP.STARTDATE, " + "CRP.SYSTEMUSER_ID, " + "CRP.TIMESTAMP, " + "PLPC.PRODUCTLISTPERCUSTOMER_ID, " + "CRP.CHANGESPERWEEK, " + "CRP.CONTRACTCOEFFICIENT, " + idx + " " + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " + "where PLPC.CUSTOMER_ID = ? and " + "PLPC.PRODUCT_ID = ? and " + "PLPC.SIZEDEFINITION_ID = ? and " + "PLPC.FINISHINGMETHOD_ID = ? and ";

					if (date != null) {
						sqlStatement = sqlStatement + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
					}

					sqlStatement = sqlStatement + "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " + "CRP.TYPEOFRENT = 2 and " + "CRP.CHANGESPERWEEK = -1 ";

					if (searchPriorTo)
						sqlStatement = sqlStatement + "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
				}

				// A UNION needs ordering by column position. Column 9 is the part number, 7 is
				// CHANGESPERWEEK, and 3 is STARTDATE.
				if (findBestFitPriceForGivenNoOfChanges) {
					// CW specific
					sqlStatement = sqlStatement + "order by 9 asc, 7 desc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
				} else {
					sqlStatement = sqlStatement + "order by 9 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
				}
			} else {
				// Without searchAny the columns can still be named, because in that case only one
				// or two parts share the same aliases.
				if (findBestFitPriceForGivenNoOfChanges) {
					sqlStatement = sqlStatement + "order by CRP.CHANGESPERWEEK desc, CRP.STARTDATE " + (orderStartDateDesc ? "desc " : "asc ");
				} else
					sqlStatement = sqlStatement + "order by CRP.STARTDATE " + (orderStartDateDesc ? "desc " : "asc ");
			}

			// Parameters are bound in exactly the order the placeholders were appended. Any change
			// to the SQL branches above must be mirrored here, flag for flag.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// The same date fills both the DATEACTIVE and DATEINACTIVE bounds, so the product list
			// entry must be active on that day.
			if (date != null) {
				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, typeOfRent);
			stmt.setInt(index++, noOfChanges);
			if (searchPriorTo)
				stmt.setDate(index++, date);

			if (useSysSettingSetPricePerChange) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
				stmt.setLong(index++, finishingMethodID);
				if (date != null) {
					stmt.setDate(index++, date);
					stmt.setDate(index++, date);
				}
				if (searchPriorTo)
					stmt.setDate(index++, date);
			}

			if (searchAny) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				// any size
				stmt.setLong(index++, getSpecialSizeStarID());
				stmt.setLong(index++, finishingMethodID);
				if (date != null) {
					stmt.setDate(index++, date);
					stmt.setDate(index++, date);
				}
				stmt.setInt(index++, typeOfRent);
				stmt.setInt(index++, noOfChanges);
				if (searchPriorTo)
					stmt.setDate(index++, date);

				if (useSysSettingSetPricePerChange) {
					stmt.setLong(index++, customerID);
					stmt.setLong(index++, productID);
					// any size
					stmt.setLong(index++, getSpecialSizeStarID());
					stmt.setLong(index++, finishingMethodID);
					if (date != null) {
						stmt.setDate(index++, date);
						stmt.setDate(index++, date);
					}
					if (searchPriorTo)
						stmt.setDate(index++, date);
				}
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public GenericRentPrice findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny,
			boolean orderStartDateDesc) throws ServerArchipelException {
		// Overloads chain down to the full variant, defaulting extra flags to false.
		return findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID,
				productID, sizeDefinitionID, finishingMethodID, date,
				searchPriorTo, searchAny, orderStartDateDesc, false);
	}

	public GenericRentPrice findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny,
			boolean orderStartDateDesc,
			boolean findBestFitPriceForGivenNoOfChanges)
			throws ServerArchipelException {
		// findBestFitPriceForGivenNoOfChanges is not passed on here; false is passed in its place.
		return findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID,
				productID, sizeDefinitionID, finishingMethodID, date,
				searchPriorTo, searchAny, orderStartDateDesc, false, false);
	}

	
	public GenericRentPrice findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny,
			boolean orderStartDateDesc,
			boolean findBestFitPriceForGivenNoOfChanges,
			boolean useSysSettingSetPricePerChange)
			throws ServerArchipelException {
		return findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID,
				productID, sizeDefinitionID, finishingMethodID, date,
				searchPriorTo, searchAny, orderStartDateDesc, 
				findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange,
				false);
	}

	/**
	 * Returns the first row of the price query, or null when there is no row or an error occurs;
	 * column order follows selectCustomerCWPrice.
	 */
	public GenericRentPrice findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny,
			boolean orderStartDateDesc,
			boolean findBestFitPriceForGivenNoOfChanges,
			boolean useSysSettingSetPricePerChange,
			boolean exactMatchStartDate) throws ServerArchipelException {
		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement stmt = null;
		try {
			stmt = this.selectCustomerCWPrice(trans, typeOfRent, noOfChanges,
					customerID, productID, sizeDefinitionID, finishingMethodID,
					date, searchPriorTo, searchAny, orderStartDateDesc,
					findBestFitPriceForGivenNoOfChanges,useSysSettingSetPricePerChange,
					exactMatchStartDate);
			rs = stmt.executeQuery();
			// Only the first row is used, so the ordering chosen by orderStartDateDesc decides
			// which price wins.
			if (!rs.next())
				return null;
			CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
			crp.setPrice(rs.getDouble(2));
			crp.setStartDate(rs.getDate(3));
			crp.setTypeOfRent(typeOfRent);
			crp.setSystemUserID(rs.getLong(4));
			crp.setTimestamp(rs.getTimestamp(5));
			crp.setProductListPerCustomer(new ProductListPerCustomer(rs
					.getLong(6)));
			crp.setChangesPerWeek(rs.getInt(7));
			// Column 8 is read as the coefficient, so the price query must return at least eight
			// columns.
			crp.setCoefficient(rs.getDouble(8));
			return crp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * findCustomerCWPrice - finds all CustomerCWPrice's and provides a list of such prices.
	 * The list is collected up to and including the first price whose startDate is prior
	 * to the date provided in parameters; each price gets the given priority.
	 * @param trans Transaction
	 * @param typeOfRent int
	 * @param noOfChanges int
	 * @param customerID long
	 * @param productID long
	 * @param sizeDefinitionID long
	 * @param finishingMethodID long
	 * @param date Date
	 * @param searchPriorTo boolean
	 * @param searchAny boolean
	 * @param endDate Date
	 * @param priority int
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny, java.sql.Date endDate,
			int priority) throws ServerArchipelException {
		// Defaults to ordering by start date descending.
		return findCustomerCWPrice(trans,typeOfRent,noOfChanges,customerID,productID,
			sizeDefinitionID,finishingMethodID,date,searchPriorTo,searchAny,endDate,
			priority,true);
	}

	public ArrayList findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny, java.sql.Date endDate,
			int priority, boolean orderStartDateDesc) throws ServerArchipelException {
		return findCustomerCWPrice(trans,typeOfRent,noOfChanges,customerID,productID,
				sizeDefinitionID,finishingMethodID,date,searchPriorTo,searchAny,endDate,
				priority,orderStartDateDesc,false) ;
	}

		
	/**
	 * Collects prices starting on or before endDate, stopping after the first one that starts
	 * before date, so the list covers the range plus the price already in force at its start.
	 */
	public ArrayList findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny, java.sql.Date endDate,
			int priority, boolean orderStartDateDesc,
			boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement stmt = null;
		try {
			// search up to the end date
			stmt = this.selectCustomerCWPrice(trans, typeOfRent,
											  noOfChanges, customerID, productID,
											  sizeDefinitionID, finishingMethodID,
											  endDate, searchPriorTo, searchAny, 
											  orderStartDateDesc,false,useSysSettingSetPricePerChange,
											  false );
			rs = stmt.executeQuery();

			ArrayList result = new ArrayList();
			CustomerRentPrice crp = null;

			boolean found = false;
			// The found check runs after rs.next(), so once found is set one more row is advanced
			// but not added.
			while (rs.next() && !found) {
				crp = new CustomerRentPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setStartDate(rs.getDate(3));
				crp.setTypeOfRent(typeOfRent);
				crp.setSystemUserID(rs.getLong(4));
				crp.setTimestamp(rs.getTimestamp(5));
				crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
				// Unlike the single-price variant, changes per week (column 7) is not set here;
				// each price carries the caller's priority instead.
				crp.setPriority(priority);
				crp.setCoefficient(rs.getDouble(8));
				// add price/date to the resulting list
				result.add(crp);
				// stop once a price starts before the given date
				if (ABSUtil.compareSQLDates(crp.getStartDate(), date) < 0)
					found = true;
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Null rather than an empty list signals an error; an empty list means no matching
			// price.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private PersistentObject findCustomerRentPriceDiscount(
			Transaction trans, ProductListPerCustomer plpc, java.sql.Date date,
			boolean price) throws ServerArchipelException {
		// Searches on or before date and includes the fallback branches.
		return findCustomerRentPriceDiscount(trans, plpc, date, price, true,
				true);
	}

	private PreparedStatement selectCustomerRentPriceDiscount(
			Transaction trans, ProductListPerCustomer plpc, java.sql.Date date,
			boolean price, boolean searchPriorTo, boolean searchAny,
			int typeOfRent, boolean orderStartDateDesc)
			throws ServerArchipelException {
		// -999: no invoice frequency filter
		return selectCustomerRentPriceDiscount(trans, plpc, date, price,
				searchPriorTo, searchAny, typeOfRent, orderStartDateDesc,
				-999, false );
	}

	/**
	 * Builds the rent-price or rent-discount lookup; bind order below must mirror, branch for
	 * branch, the order in which placeholders are appended to the SQL text, or values land on the
	 * wrong columns.
	 */
	private PreparedStatement selectCustomerRentPriceDiscount(
			Transaction trans, ProductListPerCustomer plpc, java.sql.Date date,
			boolean price, boolean searchPriorTo, boolean searchAny,
			int typeOfRent, boolean orderStartDateDesc,
			int invoiceFrequencyNumber,
			boolean exactMatchStartDate )
			throws ServerArchipelException {

		java.sql.PreparedStatement stmt = null;
		java.sql.Connection con = trans.getConnection();

		String text = price ? "PRICE" : "DISCOUNT";
		// For discounts with rent type 7 or 1 the filter covers both types at once and no type
		// parameter is bound, which is why every later typeOfRent bind checks specialDiscount.
		boolean specialDiscount = !price
				&& (typeOfRent == 7 || typeOfRent == 1);
		try {
			String sqlStatement = "select CRP.CUSTOMERRENT"
					+ text
					+ "_ID, CRP."
					+ text
					+ ", CRP.STARTDATE, "
					+"CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 1 "
					+ (price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")
					+ "from CUSTOMERRENT" + text + " CRP, PRODUCTLISTPERCUSTOMER PLPC "
					+ "where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
					+ "PLPC.CUSTOMER_ID = ? and "
					+ "PLPC.PRODUCT_ID = ? and "
					+ "PLPC.SIZEDEFINITION_ID = ? and "
					+ ((plpc.getFinishingMethod() == null && plpc
							.getDTOFinMethod() == null) ? ""
							: "PLPC.FINISHINGMETHOD_ID = ? and ")
					+ (specialDiscount?" CRP.TYPEOFRENT in ( 7, 1) ":" CRP.TYPEOFRENT = ? ")
					+ ((price && invoiceFrequencyNumber != -999)?" and CRP.INVOICEFREQUENCYNUMBER = ? ": " ");
			if (searchPriorTo)
				sqlStatement += "and CRP.STARTDATE "+(exactMatchStartDate?"=":"<=")+" ? ";
			// A plpc id of 0 or below adds no id filter, so every product list entry of the
			// customer, product and size matches.
			if( plpc.getID() > 0 )sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
			if (searchAny) {
				sqlStatement += " UNION ALL "
						+ "select CRP.CUSTOMERRENT"+ text + "_ID, CRP." +text+", CRP.STARTDATE, "
						+"CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 2  "
						+ (price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")
						+ "from CUSTOMERRENT"+ text + " CRP, PRODUCTLISTPERCUSTOMER PLPC "
						+ "where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
						+ "PLPC.CUSTOMER_ID = ? and "
						+ "PLPC.PRODUCT_ID = ? and "
						+ "PLPC.SIZEDEFINITION_ID = ? and "
						+ ((plpc.getFinishingMethod() == null && plpc
								.getDTOFinMethod() == null) ? ""
								: "PLPC.FINISHINGMETHOD_ID = ? and ")
						+ (specialDiscount?" CRP.TYPEOFRENT in ( 7, 1) ":" CRP.TYPEOFRENT = ? ")
						+ ((price && invoiceFrequencyNumber != -999)?" and CRP.INVOICEFREQUENCYNUMBER = ? ":" ");
				if (searchPriorTo)
					sqlStatement += "and CRP.STARTDATE "+(exactMatchStartDate?"=":"<=")+" ? ";
				if( plpc.getID() > 0 )sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

				if (plpc.getFinishingMethod() != null 
						|| plpc.getDTOFinMethod() != null) {
					sqlStatement += " UNION ALL "
							+ "select CRP.CUSTOMERRENT"+ text + "_ID, CRP." +text+", CRP.STARTDATE, "
							+"CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 3  "
							+ (price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")
							+ "from CUSTOMERRENT"+ text + " CRP, PRODUCTLISTPERCUSTOMER PLPC "
							+ "where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
							+ "PLPC.CUSTOMER_ID = ? and "
							+ "PLPC.PRODUCT_ID = ? and "
							+ "PLPC.SIZEDEFINITION_ID = ? and "
							+ ((plpc.getFinishingMethod() == null && plpc
									.getDTOFinMethod() == null) ? ""
									: "PLPC.FINISHINGMETHOD_ID = ? and ")
							+ (specialDiscount?" CRP.TYPEOFRENT in ( 7, 1) ":" CRP.TYPEOFRENT = ? ")
							+ ((price && invoiceFrequencyNumber != -999)?" and CRP.INVOICEFREQUENCYNUMBER = ? ":" ");
					if (searchPriorTo)
						sqlStatement += "and CRP.STARTDATE "+(exactMatchStartDate?"=":"<=")+" ? ";
					if( plpc.getID() > 0 )sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

					sqlStatement += " UNION ALL "
							+ "select CRP.CUSTOMERRENT"+ text + "_ID, CRP." +text+", CRP.STARTDATE, "
							+"CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 4 "
							+ (price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")
							+ "from CUSTOMERRENT"+ text + " CRP, PRODUCTLISTPERCUSTOMER PLPC "
							+ "where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
							+ "PLPC.CUSTOMER_ID = ? and "
							+ "PLPC.PRODUCT_ID = ? and "
							+ "PLPC.SIZEDEFINITION_ID = ? and "
							+ ((plpc.getFinishingMethod() == null && plpc
									.getDTOFinMethod() == null) ? ""
									: "PLPC.FINISHINGMETHOD_ID = ? and ")
							+ (specialDiscount?" CRP.TYPEOFRENT in ( 7, 1) ":" CRP.TYPEOFRENT = ? ")
							+ ((price && invoiceFrequencyNumber != -999)?" and CRP.INVOICEFREQUENCYNUMBER = ? ":" ");
					if (searchPriorTo)
						sqlStatement += "and CRP.STARTDATE "+(exactMatchStartDate?"=":"<=")+" ? ";
					if( plpc.getID() > 0 )sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
				}
				// Column 7 is the literal branch number (1 exact, 2 special size, 3 special
				// finishing method, 4 both special), so exact matches sort first and start date
				// breaks ties within a branch.
				sqlStatement += "order by 7 asc, 3 "
						+ (orderStartDateDesc ? "desc " : "asc ");
			} else
				sqlStatement += "order by CRP.STARTDATE "
						+ (orderStartDateDesc ? "desc " : "asc ");
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct()
					.getID() : plpc.getDTOProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition() != null ? plpc
					.getSizeDefinition().getID() : plpc.getDTOSizeDefinition()
					.getID());
			// Finishing method is bound only when the SQL added its clause, i.e. when either the
			// domain or the DTO finishing method is non-null; the same null test guards both
			// places.
			if (plpc.getFinishingMethod() != null) {
				stmt.setLong(index++, plpc.getFinishingMethod().getID());
			} else if (plpc.getDTOFinMethod() != null) {
				stmt.setLong(index++, plpc.getDTOFinMethod().getID());
			}
			if (!specialDiscount)
				stmt.setInt(index++, typeOfRent);
			if( price && invoiceFrequencyNumber != -999 )
				stmt.setInt(index++,
					InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
			if (searchPriorTo)
				stmt.setDate(index++, date);
			if( plpc.getID() > 0 )stmt.setLong(index++, plpc.getID());
			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct() != null ? plpc
						.getProduct().getID() : plpc.getDTOProduct().getID());
				// Branch 2 binds the special "star" size id in place of the real size definition,
				// so the second SELECT picks up the generic-size row of the same product.
				stmt.setLong(index++, getSpecialSizeStarID());
				if (plpc.getFinishingMethod() != null) {
					stmt
							.setLong(index++, plpc.getFinishingMethod()
									.getID());
				} else if (plpc.getDTOFinMethod() != null) {
					stmt.setLong(index++, plpc.getDTOFinMethod().getID());
				}
				if (!specialDiscount)
					stmt.setInt(index++, typeOfRent);
				if( price && invoiceFrequencyNumber != -999 )
					stmt.setInt(index++,
					InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
				if (searchPriorTo)
					stmt.setDate(index++, date);
				if( plpc.getID() > 0 )stmt.setLong(index++, plpc.getID());

				// Branches 3 and 4 exist only when a finishing method is present, matching the SQL
				// built above; without this guard the placeholder count would differ from the
				// statement.
				if (plpc.getFinishingMethod() != null
						|| plpc.getDTOFinMethod() != null) {
					stmt.setLong(index++, plpc.getCustomerID());
					stmt.setLong(index++, plpc.getProduct() != null ? plpc
							.getProduct().getID() : plpc.getDTOProduct()
							.getID());
					stmt
							.setLong(index++,
									plpc.getSizeDefinition() != null ? plpc
											.getSizeDefinition().getID() : plpc
											.getDTOSizeDefinition().getID());
					// Branch 3 keeps the real size but binds the special finishing method id;
					// branch 4 below uses both special ids, making it the most generic fallback.
					stmt.setLong(index++, getSpecialFinishingMethodID());
					if (!specialDiscount)
						stmt.setInt(index++, typeOfRent);
					if( price && invoiceFrequencyNumber != -999 )
						stmt.setInt(index++,
								InvoiceFrequency
										.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
					if (searchPriorTo)
						stmt.setDate(index++, date);
					if( plpc.getID() > 0 )stmt.setLong(index++, plpc.getID());

					stmt.setLong(index++, plpc.getCustomerID());
					stmt.setLong(index++, plpc.getProduct() != null ? plpc
							.getProduct().getID() : plpc.getDTOProduct()
							.getID());
					stmt.setLong(index++, getSpecialSizeStarID());
					stmt.setLong(index++, getSpecialFinishingMethodID());
					if (!specialDiscount)
						stmt.setInt(index++, typeOfRent);
					if( price && invoiceFrequencyNumber != -999 )
						stmt.setInt(index++,
								InvoiceFrequency
										.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
					if (searchPriorTo)
						stmt.setDate(index++, date);
					if( plpc.getID() > 0 )stmt.setLong(index++, plpc.getID());

				}
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the exception is passed to the handler and null is returned, so callers
			// must cope with a null statement.
			return null;
		}
	}

	public PersistentObject findCustomerRentPriceDiscount(
			Transaction trans, ProductListPerCustomer plpc, java.sql.Date date,
			boolean price, boolean searchPriorTo, boolean searchAny)
			throws ServerArchipelException {
		// Passes fixed values for the remaining flags of the full variant.
		return findCustomerRentPriceDiscount(trans, plpc, date, price,
				searchPriorTo, searchAny, false, true, false);
	}

	/**
	 * Finds a rental price or discount (flavor), for a given product list and date.
	 * Returns the first object found
	 * @see CustomerRentPrice
	 * @see CustomerRentDiscount
	 * @param trans Transaction
	 * @param plpc ProductListPerCustomer
	 * @param date Date
	 * @param price boolean
	 * @param searchPriorTo boolean
	 * @param searchAny boolean
	 * @param exactMatchPLPC boolean
	 * @param orderStartDateDesc boolean
	 * @param exactMatchStartDate boolean
	 * @return PersistentObject
	 * @throws ServerArchipelException
	 */
	public PersistentObject findCustomerRentPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate)
	throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		// The rent type depends on the under-use flag of this helper, so the flag must be set
		// before the search runs.
		int typeOfRent = plpc.getRentType(this.hasUnderUse());
		try {
			// The value -999 is passed through unchanged to the select for the remaining
			// criterion.
			stmt = this.selectCustomerRentPriceDiscount(trans, plpc, date, price, searchPriorTo, searchAny, typeOfRent, orderStartDateDesc, -999, exactMatchStartDate);
			rs = stmt.executeQuery();

			PersistentObject po = null;

			while(rs.next())
			{
				// when an exact product list match is required, skip records of other product lists
				long plpcID = rs.getLong(6);
				// This filter is needed because the query can return rows of other product lists,
				// whose ID is in column 6.
				if(exactMatchPLPC && plpcID != plpc.getID()) continue;

				if(price)
				{
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));

					// keep the given product list, unless the record belongs to another one
					if(plpcID != plpc.getID())
					{
						crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
					}
					else
					{
						crp.setProductListPerCustomer(plpc);
					}
					crp.setTypeOfRent((byte)typeOfRent);
					crp.setInvoiceFrequencyNumber(rs.getInt(8));
					crp.setCoefficient(rs.getDouble(9));
					po = crp;
				}
				else
				{
					CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
					crd.setDiscount(rs.getDouble(2));
					crd.setStartDate(rs.getDate(3));

					// keep the given product list, unless the record belongs to another one
					if(plpcID != plpc.getID())
					{
						crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
					}
					else
					{
						crd.setProductListPerCustomer(plpc);
					}
					crd.setTypeOfRent((byte)typeOfRent);
					po = crd;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				// Only the first qualifying row in query order is returned, so the select's
				// ordering decides which price or discount wins.
				return po;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally
		{
			DbUtils.close(rs, stmt);
		}
		// Null means that either no row qualified or an exception was handled.
		return null;
	}

	/**
	 * Finds rental prices or discounts (flavor), for a given product list and period.
	 * Returns a list of the objects with start dates up to the end date, down to the first one prior to the given date
	 * @see CustomerRentPrice
	 * @see CustomerRentDiscount
	 * @param trans Transaction
	 * @param plpc ProductListPerCustomer
	 * @param date Date
	 * @param price boolean
	 * @param searchPriorTo boolean
	 * @param searchAny boolean
	 * @param endDate Date
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList findCustomerRentPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, Date endDate)
	throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		int typeOfRent = plpc.getRentType(this.hasUnderUse());
		try {
			try {
				// The query runs against the end date in descending start-date order, so
				// collection starts with the latest record in the period.
				stmt = this.selectCustomerRentPriceDiscount(trans, plpc, endDate, price, searchPriorTo, searchAny, typeOfRent, true);
				rs = stmt.executeQuery();

				PersistentObject po = null;
				ArrayList result = new ArrayList();
				boolean found = false;

				while(rs.next() && !found)
				{
					if(price)
					{
						CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
						crp.setPrice(rs.getDouble(2));
						crp.setStartDate(rs.getDate(3));
						long plpcID = rs.getLong(6);
						if(plpcID != plpc.getID())
						{
							crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
						}
						else
						{
							crp.setProductListPerCustomer(plpc);
						}
						crp.setTypeOfRent((byte)typeOfRent);
						crp.setInvoiceFrequencyNumber(rs.getInt(8));
						crp.setCoefficient(rs.getDouble(9));
						// we are using the && condition here, because we want to capture the first priceRecord that has a starting date prior to the date of the transaction
						if(ABSUtil.compareSQLDates(crp.getStartDate(), date) < 0) found = true;
						po = crp;
					}
					else
					{
						// For discounts only the newest row is taken, unlike prices, which cover
						// the whole period.
						found = true;
						CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
						crd.setDiscount(rs.getDouble(2));
						crd.setStartDate(rs.getDate(3));
						long plpcID = rs.getLong(6);
						if(plpcID != plpc.getID())
						{
							crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
						}
						else
						{
							crd.setProductListPerCustomer(plpc);
						}

						crd.setTypeOfRent((byte)typeOfRent);
						po = crd;
					}

					po.setSystemUserID(rs.getLong(4));
					po.setTimestamp(rs.getTimestamp(5));

					result.add(po);
				}
				return result;
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		} finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only after a handled exception; an empty list means no records were found.
		return null;
	}

	private PreparedStatement selectGeneralCWPrice(Transaction trans, int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;

		try {
		// search for generalPrice with productID, sizeDefinition1, FinishingMethod1
		String sqlStatement = "select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 1" +
		" from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? "+
		(orderStartDateDesc ? " and STARTDATE <= ? " : (exactMatchStartDate ? " and STARTDATE = ? " : " "))+
		(!findBestFitPriceForGivenNoOfChanges ? (useSysSettingSetPricePerChange ? "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) " : "   and CHANGESPERWEEK = ? ") : "   and CHANGESPERWEEK <= ? ") +
		// search for generalPrice with productID, sizeDefinition2, FinishingMethod1
		" UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 2" +
		" from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? "+
		(orderStartDateDesc ? " and STARTDATE <= ? " : (exactMatchStartDate ? " and STARTDATE = ? " : " "))+
		(!findBestFitPriceForGivenNoOfChanges ? (useSysSettingSetPricePerChange ? "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) " : "   and CHANGESPERWEEK = ? ") : "   and CHANGESPERWEEK <= ? ") +
		// search for generalPrice with productID, sizeDefinition1, FinishingMethod2
		" UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 3" +
		" from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? "+
		(orderStartDateDesc ? " and STARTDATE <= ? " : (exactMatchStartDate ? " and STARTDATE = ? " : " "))+
		(!findBestFitPriceForGivenNoOfChanges ? (useSysSettingSetPricePerChange ? "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) " : "   and CHANGESPERWEEK = ? ") : "   and CHANGESPERWEEK <= ? ") +
		// search for generalPrice with productID, sizeDefinition2, FinishingMethod2
		" UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 4" +
		" from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? "+
		(orderStartDateDesc ? " and STARTDATE <= ? " : (exactMatchStartDate ? " and STARTDATE = ? " : " "))+
		(!findBestFitPriceForGivenNoOfChanges ? (useSysSettingSetPricePerChange ? "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) " : "   and CHANGESPERWEEK = ? ") : "");
			if(!findBestFitPriceForGivenNoOfChanges)
			{
				// Each branch of the union is tagged 1 to 4 in column 7, so sorting on column 7
				// first puts the exact size and finishing combination ahead of the special size,
				// then the special finishing, then both special; start date only breaks ties
				// within one branch.
				sqlStatement += " order by 7 asc, 3 "+(orderStartDateDesc ? "desc " : "asc ")+(useSysSettingSetPricePerChange ? ", 6 desc" : "");
			}
			else
			{
				// there will be records that fullfill more than the giver noOfChanges -> e.g. size 1 and finishing 1 will fullfil if the price is for 3 changes, BUT same would be true for size 2 - finishing 1
				// so we need the best fitting price first and THEN the startDate
				sqlStatement += "   and CHANGESPERWEEK <= ? order by 7 asc, 6 desc,  3 "+(orderStartDateDesc ? "desc " : "asc ");
			}

			stmt = con.prepareStatement(sqlStatement);

			// Parameters must be bound in the same order as the placeholders of the four union
			// branches: price list, product, size, finishing, rent type, an optional date, then
			// changes per week. Adding a condition to one branch means adding a bind in every set.
			int index = 1;
			//first set, search for productID, sizeDefinition1, finishingmethod1 and noOfChanges
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++,  typeOfRent);
			// The date placeholder only exists when the query filters on start date, either up to
			// the date or exactly on it; binding it in any other case would shift every later
			// index.
			if(orderStartDateDesc || exactMatchStartDate)
			{
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, noOfChanges);

			//second set, search for productID, sizeDefinition2, finishingMethod1 and noOfChanges
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++,  typeOfRent);
			if(orderStartDateDesc || exactMatchStartDate)
			{
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, noOfChanges);

			//third set, search for productID, sizeDefinition1, finishingMethod2 and noOfChanges
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setInt(index++,  typeOfRent);
			if(orderStartDateDesc || exactMatchStartDate)
			{
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, noOfChanges);

			//fourth set, search for productID, sizeDefinition2, finishingMethod2 and noOfChanges
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setInt(index++,  typeOfRent);
			if(orderStartDateDesc || exactMatchStartDate)
			{
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, noOfChanges);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returning null here makes the caller fail on executeQuery, so that failure goes
			// through the caller's own exception handling as well.
			return null;
		}

		return stmt;
	}

	/**
	 * Finds the general price for a product, based on the changes per week
	 * @param trans Transaction
	 * @param noOfChanges int
	 * @param priceList GeneralPriceList
	 * @param productID long
	 * @param sizeDefinitionID long
	 * @param finishingMethodID long
	 * @param date Date
	 * @param orderStartDateDesc boolean
	 * @return GeneralRentPrice
	 * @throws ServerArchipelException
	 */
	private GeneralRentPrice findGeneralCWPrice(Transaction trans, int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean orderStartDateDesc)
	throws ServerArchipelException
	{

		return findGeneralCWPrice( trans,  typeOfRent,  noOfChanges,  priceList,  productID,  sizeDefinitionID,  finishingMethodID,  date,  orderStartDateDesc, false, false, false);
	}

	/**
	 * Finds the general price for a product, based on the changes per week
	 * @param trans Transaction
	 * @param noOfChanges int
	 * @param priceList GeneralPriceList
	 * @param productID long
	 * @param sizeDefinitionID long
	 * @param finishingMethodID long
	 * @param date Date
	 * @param orderStartDateDesc boolean
	 * @param findBestFitPriceForGivenNoOfChanges boolean
	 * @param useSysSettingSetPricePerChange boolean
	 * @param exactMatchStartDate boolean
	 * @return GeneralRentPrice
	 * @throws ServerArchipelException
	 */
	private GeneralRentPrice findGeneralCWPrice(Transaction trans, int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate)
	throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		GeneralRentPrice price = null;
		GeneralRentPrice firstFound = null;
		try {
			stmt = this.selectGeneralCWPrice(trans, typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, date, orderStartDateDesc, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, exactMatchStartDate);

			rs = stmt.executeQuery();

			// make sure a price is returned whenever a record is found, even when no record matches the changes per week exactly
			// the firstFound is the first record in query order, used in case of not finding anything else
			while(rs.next())
			{
				GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setStartDate(rs.getDate(3));
				grp.setProduct(new Product(productID));
				grp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				grp.setFinishingMethod(new FinishingMethod(finishingMethodID));
				grp.setGeneralPriceList(priceList);
				grp.setSystemUserID(rs.getLong(4));
				grp.setTimestamp(rs.getTimestamp(5));
				grp.setChangesPerWeek(rs.getInt(6));

				// remember the first found item
				if(firstFound == null)
				{
					firstFound = grp;
					// With the system setting and an exact match required, the sort already puts
					// rows of the requested count or of -1 highest first, so the first row is
					// taken without checking further.
					if(!findBestFitPriceForGivenNoOfChanges && useSysSettingSetPricePerChange)
					{
						//exit out, as the first price will be the one we are looking for
						break;
					}
				}
				// in case, we have changesPerWeek exactly matching the noOfChanges, or changesPerWeek == -1, take that discription
				if(noOfChanges == grp.getChangesPerWeek() || grp.getChangesPerWeek() == -1)
				{
					price = grp;
					break;
				}
			}
			// If nothing matched exactly, fall back to the first row in query order, which in
			// best-fit mode is the highest count not above the request. Null is returned only when
			// the query gives no rows.
			if(price == null)
			{
				price = firstFound;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally
		{
			DbUtils.close(rs, stmt);
		}
		return price;
	}

	/**
	 * Finds the general prices for a product, based on the changes per week and a period
	 * @param trans Transaction
	 * @param noOfChanges int
	 * @param priceList GeneralPriceList
	 * @param productID long
	 * @param sizeDefinitionID long
	 * @param finishingMethodID long
	 * @param date Date
	 * @param endDate Date
	 * @param priority int
	 * @param useSysSettingSetPricePerChange boolean
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	private ArrayList findGeneralCWPrice(Transaction trans, int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, Date endDate, int priority, boolean useSysSettingSetPricePerChange)
	throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			try {
				// The date passed to the query is the end date, and orderStartDateDesc is true, so
				// the query keeps start dates up to the end of the period in descending order; the
				// period start is only used when reading the rows.
				stmt = this.selectGeneralCWPrice(trans, typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, endDate, true, false, useSysSettingSetPricePerChange, false);

				rs = stmt.executeQuery();
				GeneralRentPrice grp = null;
				ArrayList result = new ArrayList();

				boolean found = false;
				// Rows arrive newest start date first, limited to start dates up to the end date.
				// Collection stops after the first row that starts before the period start,
				// because that row is the one still in force on the first day. For example, with a
				// period of March to June and prices starting in May, February and January, the
				// May and February rows are returned and January is not.
				while(rs.next() && !found)
				{
					grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));

					grp.setProduct(new Product(productID));
					grp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
					grp.setFinishingMethod(new FinishingMethod(finishingMethodID));
					grp.setGeneralPriceList(priceList);
					grp.setSystemUserID(rs.getLong(4));
					grp.setTimestamp(rs.getTimestamp(5));
					// Every row in the list gets the same given priority, so the caller can rank
					// lists that come from different product, size or finishing combinations.
					grp.setPriority(priority);

					result.add(grp);

					// we are using the && condition here, because we want to capture the first priceRecord that has a starting date prior to the date of the transaction
					if(ABSUtil.compareSQLDates(grp.getStartDate(), date) < 0) found = true;
				}
				return result;
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only after a handled exception; an empty list means no price record was found.
		return null;
	}

	private PreparedStatement selectGeneralRentPriceDiscount(Transaction trans, PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, int typeOfRent, boolean orderStartDateDesc ) throws ServerArchipelException
	{
		// The value -999 and false are passed unchanged for the remaining criteria of the full
		// select.
		return selectGeneralRentPriceDiscount(trans,  priceDiscountList,  plpc, date,  price,  typeOfRent,  orderStartDateDesc,  -999, false);
	}

	/**
	 * Build basis (i.e without the INSERT, UPDATE modifiers) prepare statement
	 * for price or discount.
	 * 
	 * @param trans
	 * @param priceDiscountList
	 * @param plpc
	 * @param date
	 * @param price
	 *            - if true we building price prepareStatement otherwise discount
	 * @param typeOfRent
	 * @param orderStartDateDesc
	 * @param invoiceFrequencyNumber
	 *            - -999 if no invoice frequency filter is applied
	 * @param exactMatchStartDate
	 * @return
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralRentPriceDiscount(Transaction trans,
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, int typeOfRent,
			boolean orderStartDateDesc, int invoiceFrequencyNumber,
			boolean exactMatchStartDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = price ? "PRICE" : "DISCOUNT";

		try {
			// The query is a UNION ALL of up to four branches that share one column list. Column 6
			// holds a constant (1 to 4) that tags which branch a row came from. Callers depend on
			// these column positions: 1 id, 2 value, 3 start date, 4 user, 5 timestamp, 7 size, 8
			// finishing.
			String sqlStatement = "select GENERALRENT"
					+ text
					+ "_ID, "
					+ // 1
					text
					+ ", "
					+ // 2
					"STARTDATE, "
					+ // 3
					"SYSTEMUSER_ID, "
					+ // 4
					"TIMESTAMP, "
					+ // 5
					"1, "
					+ // 6
					"SIZEDEFINITION_ID, " // 7
					+ "FINISHINGMETHOD_ID " // 8
					+ "from GENERALRENT"
					+ text
					+ " "
					+ "where GENERAL"
					+ text
					+ "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? and "
					+ (plpc.getFinishingMethod() == null
							&& plpc.getDTOFinMethod() == null ? ""
							: "FINISHINGMETHOD_ID = ? and ")
					+ "TYPEOFRENT = ? "
					+ ((price && (invoiceFrequencyNumber != -999)) ? " and INVOICEFREQUENCYNUMBER = ? "
							: " ") + " and STARTDATE "
					+ (exactMatchStartDate ? "=" : "<=") + " ? "
					+ " UNION ALL "
					// 1. search for price/discount for the specified list id,
					// prod id, finish, size and specific size->max(startDate)
					// 2. search for price/discount for the specified list id,
					// prod id, finish (if any), size and max(startDate) for
					// specific size = *
					+ "select GENERALRENT"
					+ text
					+ "_ID, "
					+ // 1
					text
					+ ", "
					+ // 2
					"STARTDATE, "
					+ // 3
					"SYSTEMUSER_ID, "
					+ // 4
					"TIMESTAMP, "
					+ // 5
					"2, "
					+ // 6
					"SIZEDEFINITION_ID, " // 7
					+ "FINISHINGMETHOD_ID " // 8
					+ "from GENERALRENT"
					+ text
					+ " "
					+ "where GENERAL"
					+ text
					+ "LIST_ID = ? and "
					+ "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? and "
					+ (
							// specific finishing, if any
							plpc.getFinishingMethod() == null
									&& plpc.getDTOFinMethod() == null ? ""
									: "FINISHINGMETHOD_ID = ? and ")
					+ "TYPEOFRENT = ? "
					+ ((price && (invoiceFrequencyNumber != -999)) ? " and INVOICEFREQUENCYNUMBER = ? "
							: " ") + " and STARTDATE "
					+ (exactMatchStartDate ? "=" : "<=") + " ? "
					+
					// finishing
					(plpc.getFinishingMethod() == null
							&& plpc.getDTOFinMethod() == null ? " "
							: // UNION if finishing method defined
							" UNION ALL "
									+
									// 3. search for price/discount for the
									// specified list id, prod id, size and
									// specific finishing->max(startDate)
									"select GENERALRENT"
									+ text
									+ "_ID, "
									+ // 1
									text
									+ ", "
									+ // 2
									"STARTDATE, "
									+ // 3
									"SYSTEMUSER_ID, "
									+ // 4
									"TIMESTAMP, "
									+ // 5
									"3, "
									+ // 6
									"SIZEDEFINITION_ID, " // 7
									+ "FINISHINGMETHOD_ID " // 8
									+ "from GENERALRENT"
									+ text
									+ " "
									+ "where GENERAL"
									+ text
									+ "LIST_ID = ? and "
									+ "PRODUCT_ID = ? and "
									+ "SIZEDEFINITION_ID = ? and " // specific size for price and discount
									+ (
											// specific finishing, if any
											plpc.getFinishingMethod() == null
													&& plpc.getDTOFinMethod() == null ? ""
													: "FINISHINGMETHOD_ID = ? and ")
									+ "TYPEOFRENT = ? "
									+ ((price && (invoiceFrequencyNumber != -999)) ? " and INVOICEFREQUENCYNUMBER = ? "
											: " ") + " and STARTDATE "
									+ (exactMatchStartDate ? "=" : "<=")
									+ " ? "
									+
									// 4. search for price/discount for the specified list id,
									// prod id, finishing method = * and sized size and max(start
									// date)
									" UNION ALL "
									+ "select GENERALRENT"
									+ text
									+ "_ID, "
									+ // 1
									text
									+ ", "
									+ // 2
									"STARTDATE, "
									+ // 3
									"SYSTEMUSER_ID, "
									+ // 4
									"TIMESTAMP, "
									+ // 5
									"4, "
									+ // 6
									"SIZEDEFINITION_ID, " // 7
									+ "FINISHINGMETHOD_ID " // 8
									+ "from GENERALRENT"
									+ text
									+ " "
									+ "where GENERAL"
									+ text
									+ "LIST_ID = ? and "
									+ "PRODUCT_ID = ? and "
									+ "SIZEDEFINITION_ID = ? and "
									+ (
											// specific finishing, if any
											plpc.getFinishingMethod() == null
													&& plpc.getDTOFinMethod() == null ? ""
													: "FINISHINGMETHOD_ID = ? and ")
									+ "TYPEOFRENT = ? "
									+ ((price && (invoiceFrequencyNumber != -999)) ? " and INVOICEFREQUENCYNUMBER = ? "
											: " ") + " and STARTDATE  "
									+ (exactMatchStartDate ? "=" : "<=") + " ? ");

			// Enforce 1,2,3,4 order. This order is used to detect the type of
			// entry.
			// Order by startDate
			sqlStatement = sqlStatement
					+ (
					// will use for retrieving the whole price history of
					// customer
					"order by 6 asc, " + "3 "
							+ (orderStartDateDesc ? "desc " : "asc "));

			// The parameters must be bound in the same order as the placeholders appear in the
			// SQL. For each branch that order is: list id, product id, size id, finishing id (if
			// any), rent type, invoice frequency (if filtered), date. With finishing and a
			// frequency filter that is 7 per branch, 28 in total. With neither it is 5 per branch,
			// 10 in total.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// 1. search for price/discount for the specified list id, prod id,
			// finishing and specific size and max(startDate)
			stmt.setLong(index++, priceDiscountList.getID());
			stmt
					.setLong(
							index++,
							plpc.getProduct() != null ? plpc.getProduct()
									.getID() : plpc.getDTOProduct().getID());
			// specific size
			stmt
					.setLong(
							index++,
							plpc.getSizeDefinition() != null ? plpc
									.getSizeDefinition().getID() : plpc
									.getDTOSizeDefinition().getID());

			// specific finishing, if any
			if (plpc.getFinishingMethod() != null
					|| plpc.getDTOFinMethod() != null) {
				// The domain object takes precedence over the DTO. The same rule is applied to
				// product and size in every branch.
				stmt.setLong(index++,
						plpc.getFinishingMethod() != null ? plpc
								.getFinishingMethod().getID() : plpc
								.getDTOFinMethod().getID());
			}
			stmt.setInt(index++, typeOfRent);
			// specific rentprice type, i.e weekly/monthly
			if (price && (invoiceFrequencyNumber != -999)) {
				// The raw frequency number is converted before binding. The same conversion is
				// repeated in every branch.
				stmt.setInt(index++, InvoiceFrequency
						.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
			}
			// With exactMatchStartDate this date must equal STARTDATE. Otherwise it is an upper
			// bound, so any entry starting on or before the date matches.
			stmt.setDate(index++, date);

			// 2. search for price/discount for the specified list id, prod id,
			// finishing (if any) and max(startDate) for all sizes
			stmt.setLong(index++, priceDiscountList.getID());
			stmt
					.setLong(
							index++,
							plpc.getProduct() != null ? plpc.getProduct()
									.getID() : plpc.getDTOProduct().getID());
			// specific size is any size
			stmt.setLong(index++, getSpecialSizeStarID());

			// specific finishing, if any
			if (plpc.getFinishingMethod() != null
					|| plpc.getDTOFinMethod() != null) {
				stmt.setLong(index++,
						plpc.getFinishingMethod() != null ? plpc
								.getFinishingMethod().getID() : plpc
								.getDTOFinMethod().getID());
			}
			stmt.setInt(index++, typeOfRent);
			// specific rentprice type, i.e weekly/monthly
			if (price && (invoiceFrequencyNumber != -999)) {
				stmt.setInt(index++, InvoiceFrequency
						.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
			}
			stmt.setDate(index++, date);

			// This condition must stay the same as the one used to build the SQL. If they differ,
			// the number of bound values will not match the number of placeholders.
			if (plpc.getFinishingMethod() != null
					|| plpc.getDTOFinMethod() != null) {
				// 3. search for price/discount for the specified list id, prod
				// id, size and specific finishing->max(startDate)
				stmt.setLong(index++, priceDiscountList.getID());
				stmt
						.setLong(
								index++,
								plpc.getProduct() != null ? plpc.getProduct()
										.getID() : plpc.getDTOProduct().getID());
				// specific size for price and discount
				stmt
						.setLong(
								index++,
								plpc.getSizeDefinition() != null ? plpc
										.getSizeDefinition().getID() : plpc
										.getDTOSizeDefinition().getID());

				// finishing is any finishing
				stmt.setLong(index++, getSpecialFinishingMethodID());
				stmt.setInt(index++, typeOfRent);
				// specific rentprice type, i.e weekly/monthly
				if (price && (invoiceFrequencyNumber != -999)) {
					stmt
							.setInt(
									index++,
									InvoiceFrequency
											.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
				}
				stmt.setDate(index++, date);

				// 4. search for price/discount for the specified list id, prod
				// id, finishing method = * and sized size and max(start date)
				stmt.setLong(index++, priceDiscountList.getID());
				stmt
						.setLong(
								index++,
								plpc.getProduct() != null ? plpc.getProduct()
										.getID() : plpc.getDTOProduct().getID());
				// size is any size
				stmt.setLong(index++, getSpecialSizeStarID());

				// finishing is any finishing
				stmt.setLong(index++, getSpecialFinishingMethodID());
				stmt.setInt(index++, typeOfRent);
				// specific rentprice type, i.e weekly/monthly
				if (price && (invoiceFrequencyNumber != -999)) {
					stmt
							.setInt(
									index++,
									InvoiceFrequency
											.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
				}
				stmt.setDate(index++, date);
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Reached only when the exception handler returns without throwing. The caller then
		// receives null instead of a statement.
		return null;
	}

	/**
	 * Find price or discount which matches the following pairs of attributes
	 * (if specified): finishing, size, rent type, rent price type, date.
	 * 
	 * @param trans -
	 *            Database transaction.
	 * @param priceDiscountList -
	 *            pricelist (or discountlist) which contains prices (or
	 *            discounts).
	 * @param plpc -
	 *            Product, size, finishing method and rent type for which we
	 *            search price or discount.
	 * @param date -
	 *            Date for which to search price or discount.
	 * @param price -
	 *            flag indicating whether we want to find price (true) or
	 *            discount (false).
	 * @param orderStartDateDesc -
	 *            for retrieval of price history for the customer.
	 * @param exactMatchStartDate -
	 *            whether entries with start dates different from the given date
	 *            are valid.
	 * @return Matching price or discount. null, if none.
	 * @throws ServerArchipelException
	 */
	private PersistentObject findGeneralRentPriceDiscount(Transaction trans,
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, boolean orderStartDateDesc,
			boolean exactMatchStartDate) throws ServerArchipelException {
		// Prices are never looked up for rent types 2 and 4, so those types get null. Discounts
		// are not filtered here.
		if (price) {
			if ((plpc.getRentType(hasUnderUse()) == 2)
					|| (plpc.getRentType(hasUnderUse()) == 4)) {
				return null;
			}
		}
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Discounts are always searched with rent type 1. Prices use the customer's rent type,
		// which depends on hasUnderUse.
		int typeOfRent = plpc.getRentType(hasUnderUse());
		// discounts always use rent type 1
		if (!price)
			typeOfRent = 1;
		try {
			stmt = selectGeneralRentPriceDiscount(trans, priceDiscountList,
					plpc, date, price, typeOfRent, orderStartDateDesc,
					-999, exactMatchStartDate);

			rs = stmt.executeQuery();
			// Only the first row is used. Because of "order by 6 asc", the most specific branch
			// that has a match wins, and within it the start date ordering decides. For example,
			// with orderStartDateDesc true, a size-specific price from 2 Mar wins over a
			// size-specific price from 1 Jan. Both win over any "any size" row.
			if (!rs.next())
				return null;
			PersistentObject po = null;
			if (price) {
				GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setStartDate(rs.getDate(3));
				// The product is set from the plpc domain object, not from the row. Size and
				// finishing are new objects that carry only the id read from the row.
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
				grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
				grp
						.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setTypeOfRent(typeOfRent);

				po = grp;
			} else {
				GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
				grd.setDiscount(rs.getDouble(2));
				grd.setStartDate(rs.getDate(3));
				grd.setProduct(plpc.getProduct());
				grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
				grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
				grd
						.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
				// The discount stores the rent type as a byte. The price setter takes it as an
				// int.
				grd.setTypeOfRent((byte) typeOfRent);

				po = grd;
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Find price or discount which matches the following pairs of attributes
	 * (if specified): finishing, size, rent type, rent price type, date. And
	 * differ from the price or discount for the start date that are passed in
	 * parameter date
	 * 
	 * @param trans -
	 *            Database transaction.
	 * @param priceDiscountList -
	 *            pricelist (or discountlist) which contains prices (or
	 *            discounts).
	 * @param plpc -
	 *            Product, size, finishing method and rent type for which we
	 *            search price or discount.
	 * @param date -
	 *            Date for which to search price or discount.
	 * @param price -
	 *            flag indicating whether we want to find price (true) or
	 *            discount (false).
	 * @param endDate
	 * @return Matching prices or discounts; null for excluded rent types or on
	 *         error.
	 * @throws ServerArchipelException
	 */
	private ArrayList findGeneralRentPriceDiscount(Transaction trans,
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, Date endDate)
			throws ServerArchipelException {
		if (price) {
			if ((plpc.getRentType(hasUnderUse()) == 2)
					|| (plpc.getRentType(hasUnderUse()) == 4)) {
				return null;
			}
		}
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int typeOfRent = plpc.getRentType(hasUnderUse());
		// discounts always use rent type 1
		if (!price)
			typeOfRent = 1;
		try {
			stmt = selectGeneralRentPriceDiscount(trans, priceDiscountList,
					plpc, endDate, price, typeOfRent, true);

			rs = stmt.executeQuery();
			PersistentObject po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			// Rows are collected in query order until the first price whose start date is before
			// "date". That row is still added, and then the loop stops. A discount ends the loop
			// after its first row. On an empty result the list is empty, not null.
			while ((rs.next()) && (!found)) {
				if (price) {
					GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
					grp.setTypeOfRent(typeOfRent);
					// A price starting exactly on "date" does not stop the loop. Only a strictly
					// earlier start date does.
					if (ABSUtil.compareSQLDates(grp.getStartDate(), date) < 0)
						found = true;
					po = grp;
				} else {
					found = true;// Discount are unique
					GeneralRentDiscount grd = new GeneralRentDiscount(rs
							.getLong(1));
					grd.setDiscount(rs.getDouble(2));
					grd.setStartDate(rs.getDate(3));
					grd.setProduct(plpc.getProduct());
					grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
					grd.setTypeOfRent((byte) typeOfRent);
					po = grd;
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see obvatia.dal.customer.IPricesPDHelper#getAllCustomerChangesPerWeekPrices(obvatia.dal.Transaction,
	 *      obvatia.bl.customer.ProductListPerCustomer)
	 */
	public ArrayList getAllCustomerChangesPerWeekPrices(Transaction trans,
			ProductListPerCustomer plpc) throws ServerArchipelException {

		// Returns null, not an empty list, for a product list that is neither changes-per-week nor
		// frequency-related.
		if (!plpc.isChangesPerWeek() && !plpc.isRentPriceFrequency()
				&& !plpc.isInvoiceFreqRelatedRentPrice()) {
			// restrict to ChangesPerWeek or billing frequency dependent customer
			// rent prices
			return null;
		}
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select CUSTOMERRENTPRICE_ID, "
					+ "PRICE, "
					+ // 2
					"STARTDATE, "
					+ // 3
					"CHANGESPERWEEK, "
					+ // 4
					"SYSTEMUSER_ID, "
					+ // 5
					"TIMESTAMP, "
					+ // 6
					"INVOICEFREQUENCYNUMBER, " // 7
					+ "CONTRACTCOEFFICIENT " // 8
					+ " , CREATIONUSER_ID " // 9
					+ "\n , CREATIONTIMESTAMP " // 10
					+ "\n"
					+ (hasPriceRatification() ? ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
							: "")
					+ "from CUSTOMERRENTPRICE "
					+ "where PRODUCTLISTPERCUSTOMER_ID = ? and "
					+ "TYPEOFRENT = ?"
					+ (!isSetPricePerChange() ? " and CHANGESPERWEEK <> -1 "
							: "");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			stmt.setInt(2, plpc.getRentType(hasUnderUse()));

			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity. The list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// The index walks the select list in order. If the columns are reordered, or a
				// conditional column is added, this sequence must change to match.
				byte index = 1;
				CustomerRentPrice crp = new CustomerRentPrice(rs
						.getLong(index++));
				crp.setPrice(rs.getDouble(index++));
				crp.setStartDate(rs.getDate(index++));
				crp.setProductListPerCustomer(plpc);
				crp.setChangesPerWeek(rs.getShort(index++));
				crp.setTypeOfRent((byte) plpc.getRentType(hasUnderUse()));
				crp.setSystemUserID(rs.getLong(index++));
				crp.setTimestamp(rs.getTimestamp(index++));
				crp.setInvoiceFrequencyNumber(rs.getInt(index++));
				crp.setCoefficient(rs.getDouble(index++));

				crp.setCreationUserID(rs.getLong(index++));// creationuser_id
				crp.setCreationTimestamp(rs.getTimestamp(index++));
				// The three ratification columns exist in the result only when
				// hasPriceRatification is true. They must be read only under the same flag.
				if (hasPriceRatification()) {
					crp.setRatificationStartDate(rs.getDate(index++));
					crp.setRatificationUserID(rs.getLong(index++));
					crp.setRatificationTimestamp(rs.getTimestamp(index++));
				}

				al.add(crp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * GENERAL Get all prices or discounts for the customer. Retrieves all
	 * prices or discounts connected to the product list of the customer.
	 * 
	 * @param trans -
	 *            Database transaction.
	 * @param plpc -
	 *            Productlist of the customer for which we want to retrieve
	 *            prices or discounts.
	 * @param price -
	 *            planner object type indicator: true if we want to search
	 *            CustomerRentPrice. false if CustomerRentDiscount.
	 * @return Array of CustomerRentPrice or CustomerRentDiscount objects (
	 *         depends on the value of price-parameter ).
	 * @throws ServerArchipelException
	 */
	private ArrayList getAllCustomerRentPriceDiscounts(Transaction trans,
			ProductListPerCustomer plpc, boolean price)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = price ? "PRICE" : "DISCOUNT";// in naming of tables
		// prices and discounts differ only in this word
		int typeOfRent = plpc.getRentType(hasUnderUse());
		// For discounts with rent type 7 or 1, rows of both types are returned. In that case the
		// rent type parameter is not bound.
		boolean specialDiscount = (!price)
				&& ((typeOfRent == 7) || (typeOfRent == 1));
		try {
			String sqlStatement = "select CUSTOMERRENT"
					+ text
					+ "_ID, "
					+ // 1
					text
					+ ", "
					+ // 2
					"STARTDATE, "
					+ // 3
					"SYSTEMUSER_ID, "
					+ // 4
					"TIMESTAMP " // 5

					+ " , CREATIONUSER_ID \n" // 6
					+ " , CREATIONTIMESTAMP \n" // 7
					+ (price ? " , CONTRACTCOEFFICIENT \n" : "") // 8
					+ (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
							: "")
					+ "from CUSTOMERRENT"
					+ text
					+ " "
					+ "where PRODUCTLISTPERCUSTOMER_ID = ? and "
					+ (specialDiscount ? " TYPEOFRENT in (7, 1) " : " TYPEOFRENT = ? ");

			if (price) {
				// Only prices with zero changes per week are read here. Per-week prices come from
				// getAllCustomerChangesPerWeekPrices.
				sqlStatement += " and CHANGESPERWEEK = " + 0;
			}
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, plpc.getID());
			// There is one parameter fewer when specialDiscount holds. The binding order must
			// follow the SQL.
			if (!specialDiscount) {
				stmt.setInt(idx++, typeOfRent);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				if (price) {
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setProductListPerCustomer(plpc);
					// Every object gets the customer's rent type, even a discount row read from
					// type 7 or 1 with the other value.
					crp.setTypeOfRent((byte) typeOfRent);
					crp.setCreationUserID(rs.getLong(6));
					crp.setCreationTimestamp(rs.getTimestamp(7));
					// Column 8 is the contract coefficient, which is selected only for prices. For
					// this reason the ratification columns are 9 to 11 for prices and 8 to 10 for
					// discounts.
					crp.setCoefficient(rs.getDouble(8));
					if (hasPriceRatification()) {
						crp.setRatificationStartDate(rs.getDate(9));
						crp.setRatificationUserID(rs.getLong(10));
						crp.setRatificationTimestamp(rs.getTimestamp(11));
					}
					po = crp;
				} else {
					CustomerRentDiscount crd = new CustomerRentDiscount(rs
							.getLong(1));
					crd.setDiscount(rs.getDouble(2));
					crd.setStartDate(rs.getDate(3));
					crd.setProductListPerCustomer(plpc);
					crd.setTypeOfRent((byte) typeOfRent);
					crd.setCreationUserID(rs.getLong(6));// creationuser_id
					crd.setCreationTimestamp(rs.getTimestamp(7));
					if (hasPriceRatification()) {
						crd.setRatificationStartDate(rs.getDate(8));
						crd.setRatificationUserID(rs.getLong(9));
						crd.setRatificationTimestamp(rs.getTimestamp(10));
					}
					po = crd;
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private boolean isChangesPerWeekPriceFound(GenericRentPrice grp,
			ArrayList result) {
		// This overload ignores invoice frequency and compares changes per week only.
		return isChangesPerWeekPriceFound(grp, result, false);
	}

	/**
	 * @param grp
	 * @param result
	 * @param checkFreq -
	 *            if invoice frequency has to be checked for TYPE because
	 *            matching ARRAY has InvoiceFrequencyRelatedPrices enabled
	 * @return
	 */
	private boolean isChangesPerWeekPriceFound(GenericRentPrice grp,
			ArrayList result, boolean checkFreq) {
		// On an empty list this returns false. The first match ends the search.
		Iterator it = result.iterator();
		GenericRentPrice grp1 = null;
		while (it.hasNext()) {
			grp1 = (GenericRentPrice) it.next();
			// Two prices match when their changes per week are equal. The invoice frequency must
			// also be equal only when checkFreq is set and the listed price has rent type 8.
			if ((grp1.getChangesPerWeek() == grp.getChangesPerWeek())
					&&
					// frequency compared only if CUSTOMERRENTPRICE type is
					// InvoiceFrequencyRelatedPrices
					((!checkFreq)
							|| (grp1.getTypeOfRent() != 8) || (grp1
							.getInvoiceFrequencyNumber() == grp
							.getInvoiceFrequencyNumber()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Build basis (i.e without the INSERT, UPDATE modifiers ) prepared
	 * statement for generalemblemprice
	 * 
	 * @param trans
	 * @param generalPriceList
	 * @param emblem
	 * @param date
	 * @return
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralEmblemPrice(Transaction trans,
			GeneralPriceList generalPriceList, EmblemTemplateLine emblem,
			Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Ordering by start date descending puts the latest price starting on or before "date"
			// in the first row.
			String sqlStatement = "select GENERALEMBLEMPRICE_ID, "
					+ "PRICE, "
					+ // 2
					"STARTDATE, "
					+ // 3
					"SYSTEMUSER_ID, " + // 4
					"TIMESTAMP " + // 5
					"from GENERALEMBLEMPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? and " + "STARTDATE <= ? " + "order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, generalPriceList.getID());
			// The emblem's product and size are both read without a null check, so the emblem line
			// must carry both.
			stmt.setLong(index++, emblem.getProduct().getID());
			stmt.setLong(index++, emblem.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Finds the general price of the given emblem line that is valid at the given date.
	 */
	private GenericPrice findGeneralEmblemPrice(Transaction trans, GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date) throws ServerArchipelException {
		// An emblem line without a product returns null before any query runs.
		if (emblem.getProduct() == null) {
			// Only emblem lines containing a product can have a general price.
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectGeneralEmblemPrice(trans,generalPriceList, emblem, date);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			GenericPrice po = null;
			GeneralEmblemPrice gep = new GeneralEmblemPrice(rs.getLong(1));
			gep.setPrice(rs.getDouble(2));
			gep.setStartDate(rs.getDate(3));
			gep.setGeneralPriceList(generalPriceList);
			gep.setProduct(emblem.getProduct());
			gep.setSizeDefinition(emblem.getSizeDefinition());
			po = gep;

			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Collects the general prices of the given emblem line starting up to endDate, newest first,
	 * stopping after the first one that starts before the given date.
	 */
	private ArrayList findGeneralEmblemPrice(Transaction trans, GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date, Date endDate) throws ServerArchipelException {
		if (emblem.getProduct() == null) {
			// Only emblem lines containing a product can have a general price.
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// The query filters by endDate, not date, so prices starting later in the range are
			// also returned.
			stmt = selectGeneralEmblemPrice(trans, generalPriceList, emblem, endDate);
			rs = stmt.executeQuery();

			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			// Rows arrive newest first and only up to endDate; the loop keeps every price starting
			// within the range plus the first one starting before date, which was still in force
			// at date. Example: starts on the 20th, 10th, 1st and the previous month's 15th, with
			// date the 5th, give the first three rows, since the 1st is the first start before the
			// 5th.
			while (rs.next() && !found) {
				GeneralEmblemPrice gep = new GeneralEmblemPrice(rs.getLong(1));
				gep.setPrice(rs.getDouble(2));
				gep.setStartDate(rs.getDate(3));
				gep.setGeneralPriceList(generalPriceList);
				gep.setProduct(emblem.getProduct());
				gep.setSizeDefinition(emblem.getSizeDefinition());
				po = gep;

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
				
				// A price that starts exactly on date does not end the loop; only one starting
				// strictly before date does, because older prices were already replaced at date.
				if (ABSUtil.compareSQLDates(gep.getStartDate(), date)<0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	private PersistentObject findCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date) throws ServerArchipelException {
		return findCustomerEmblemTemplatePrice(trans, et, date, true);
	}

	private ArrayList findCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date, Date endDate) throws ServerArchipelException {
		return findCustomerEmblemTemplatePrice(trans, et, date, true, endDate);
	}

	/**
	 * Creates {@link PreparedStatement} for finding Customer's Emblem Template prices.
	 * 
	 * @param trans The transaction object
	 * @param et The <code>EmblemTemplate</code>
	 * @param date The timeline date
	 * @param searchPriorTo Indicates whether to use the timeline date filter or not.
	 * @return The {@link PreparedStatement}
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date, boolean searchPriorTo) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try {
			String sqlStatement = "select " +
								  "EMBLEMTEMPLATEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
			                      "from EMBLEMTEMPLATEPRICE " +
			                      "where EMBLEMTEMPLATE_ID = ? ";
			
			// Without the date filter every price is returned, newest first, so the first row is
			// the latest price regardless of date.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}
			
			// Callers read the first row as the current price, so the descending order must stay.
			sqlStatement += "order by STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, et.getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	
	/**
	 * Finds the customer's price (<code>EmblemTemplatePrice</code> object) of
	 * the given emblem template that is valid at the given date.
	 * 
	 * @param trans The transaction object
	 * @param et The <code>EmblemTemplate</code>
	 * @param date The timeline date
	 * @param searchPriorTo Indicates whether to find the price which was valid at the given date (searchPriorTo == true), or the latest price regardless of the date (searchPriorTo == false)
	 * @return The customer's emblem template price that is valid at the given date, or null if no emblem template price has been defined.
	 * @throws ServerArchipelException
	 */
	public PersistentObject findCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date, boolean searchPriorTo) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerEmblemTemplatePrice(trans, et, date, searchPriorTo);
			rs = stmt.executeQuery();

			// No row means no price has been defined up to the date.
			if (!rs.next())
				return null;

			PersistentObject po = null;
			EmblemTemplatePrice etp = new EmblemTemplatePrice(rs.getLong(1));
			etp.setPrice(rs.getDouble(2));
			etp.setStartDate(rs.getDate(3));
			po = etp;

			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Finds the customer's prices (<code>ArrayList</code> of <code>EmblemTemplatePrice</code> objects) of
	 * the given emblem template that were valid at any time in the (date,endDate) timeline.
	 * 
	 * @param trans The transaction object
	 * @param et The <code>EmblemTemplate</code>
	 * @param date The start of the timeline
	 * @param searchPriorTo Indicates whether to filter the prices by the end date
	 * @param endDate The end of the timeline
	 * @return The customer's emblem template prices, newest first, or null on error.
	 * @throws ServerArchipelException
	 */
	public ArrayList findCustomerEmblemTemplatePrice(Transaction trans, EmblemTemplate et, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// endDate is passed as the filter date; date is used only to stop the loop below.
			stmt = selectCustomerEmblemTemplatePrice(trans, et, endDate, searchPriorTo);
			rs = stmt.executeQuery();
			EmblemTemplatePrice etp = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			// Same stop rule as the general emblem range search: keep rows until the first one
			// starting before date, including that row.
			while (rs.next() && !found) {
			    etp = new EmblemTemplatePrice(rs.getLong(1));
			    etp.setPrice(rs.getDouble(2));
			    etp.setStartDate(rs.getDate(3));
			    etp.setSystemUserID(rs.getLong(4));
			    etp.setTimestamp(rs.getTimestamp(5));
				result.add(etp);
				
				// A start date equal to date keeps the loop going, since that price only covers
				// date itself and older ones may also matter.
				if (ABSUtil.compareSQLDates(etp.getStartDate(), date)<0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * This method gets all the customer's prices for a specific emblem template.
	 */
	private ArrayList getAllCustomerEmblemTemplatePrices(Transaction trans, EmblemTemplate et, boolean prices) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select " +
								  "EMBLEMTEMPLATEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
								  "from EMBLEMTEMPLATEPRICE " +
								  "where EMBLEMTEMPLATE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, et.getID());
			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity; rows are not ordered, since there is
			// no order by.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				EmblemTemplatePrice tep = new EmblemTemplatePrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setEmblemTemplate(et);
				po = tep;

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		// The prices flag is not read in this method.
		return al;
	}

	private PersistentObject findCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		return findCustomerEmblemPrice(trans, etl, date, true);
	}

	private ArrayList findCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date, Date endDate) throws ServerArchipelException {
		return findCustomerEmblemPrice(trans, etl, date, true, endDate);
	}

	/**
	 * Creates {@link PreparedStatement} for finding Customer's Emblem Prices.
	 * 
	 * @param trans The transaction object
	 * @param etl The <code>EmblemTemplateLine</code>
	 * @param date The timeline date
	 * @param searchPriorTo Indicates whether to use the timeline date filter or not.
	 * @return The {@link PreparedStatement}
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date, boolean searchPriorTo) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try {
			String sqlStatement = "select " +
								  "EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
			                      "from EMBLEMTEMPLATELINEPRICE " +
			                      "where EMBLEMTEMPLATELINE_ID = ? ";

			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}
			
			// The descending order lets callers treat the first row as the valid or latest price.
			sqlStatement += "order by STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, etl.getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	
	/**
	 * Finds the customer's price (<code>EmblemTemplateLinePrice</code> object) of
	 * the given emblem template line that is valid at the given date.
	 * 
	 * @param trans The transaction object
	 * @param etl The <code>EmblemTemplateLine</code>
	 * @param date The timeline date
	 * @param searchPriorTo Indicates whether to find the price which was valid at the given date (searchPriorTo == true), or the latest price regardless of the date (searchPriorTo == false)
	 * @return The customer's emblem template line price that is valid at the given date, or null if no emblem template line price has been defined.
	 * @throws ServerArchipelException
	 */
	public PersistentObject findCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date, boolean searchPriorTo) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerEmblemPrice(trans, etl, date, searchPriorTo);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			PersistentObject po = null;
			EmblemTemplateLinePrice etp = new EmblemTemplateLinePrice(rs.getLong(1));
			etp.setPrice(rs.getDouble(2));
			etp.setStartDate(rs.getDate(3));
			po = etp;

			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	
	/**
	 * Finds the customer's prices (<code>ArrayList</code> of <code>EmblemTemplateLinePrice</code> objects) of
	 * the given emblem template line that were valid at any time in the (date,endDate) timeline.
	 * 
	 * @param trans The transaction object
	 * @param etl The <code>EmblemTemplateLine</code>
	 * @param date The start of the timeline
	 * @param searchPriorTo Indicates whether to filter the prices by the end date
	 * @param endDate The end of the timeline
	 * @return The customer's emblem template line prices, newest first, or null on error.
	 * @throws ServerArchipelException
	 */
	public ArrayList findCustomerEmblemPrice(Transaction trans, EmblemTemplateLine etl, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// endDate bounds the query; date only ends the loop.
			stmt = selectCustomerEmblemPrice(trans, etl, endDate, searchPriorTo);
			rs = stmt.executeQuery();
			EmblemTemplateLinePrice etp = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			while (rs.next() && !found) {
			    etp = new EmblemTemplateLinePrice(rs.getLong(1));
			    etp.setPrice(rs.getDouble(2));
			    etp.setStartDate(rs.getDate(3));
			    etp.setSystemUserID(rs.getLong(4));
			    etp.setTimestamp(rs.getTimestamp(5));
				result.add(etp);
				
				// The row that starts before date is added before the loop stops, because it was
				// the price in force at the start of the range.
				if (ABSUtil.compareSQLDates(etp.getStartDate(), date)<0) {
					found = true;
				}
			}

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * This method gets all the customer's prices for a specific emblem template line.
	 */
	private ArrayList getAllCustomerEmblemPrices(Transaction trans, EmblemTemplateLine etl, boolean prices) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select " +
								  "EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
								  "from EMBLEMTEMPLATELINEPRICE " +
								  "where EMBLEMTEMPLATELINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, etl.getID());
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				EmblemTemplateLinePrice tep = new EmblemTemplateLinePrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setEmblemTemplateLine(etl);
				po = tep;

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public int getSpecificPriceListPriority(Transaction trans, long customerID, int priceType, Date date) throws ServerArchipelException {
		String text = "PRICE";
		
		return getSpecificPriceListPriority(trans, customerID, priceType, date, text);
	}

	
	/**
	 * Helper method for {@link #getSpecificPriceListPriority(Transaction, long, int, Date)}.
	 * <code>text</code> is the prefix of the price list table names.
	 * Returns -1 if no priority is found.
	 */
	public int getSpecificPriceListPriority(Transaction trans, long customerID, int priceType, Date date, String text) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// text is spliced into both the table name and the general list column; with "PRICE"
			// this gives PRICELISTPERCUSTOMER and GENERALPRICELIST_ID. Only customer-specific
			// lists are matched, where the general list ID is null or 0.
			String sqlStatement = "select PRIORITY from "+ text + "LISTPERCUSTOMER " +
								   "where CUSTOMER_ID = ? and "+
								   "nvl(GENERAL"+text+"LIST_ID, 0) = 0 and "+
								   "DATEACTIVE <= ? and "+
								   "DATEINACTIVE >= ? and "+
								   "PRICETYPE = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// The same date is bound twice, so it must lie in the active-to-inactive interval,
			// both ends included.
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			stmt.setInt(4, priceType);

			rs = stmt.executeQuery();

			// Only the first matching row's priority is used; with no matching list the result is
			// -1, and -1 is also returned after an error.
			if (!rs.next())
				return -1;

			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return -1;
	}

	/**
	 * Finds the price of exactly one of the given wearer employment or wearer inventory.
	 */
	public PersistentObject findWearerPrice(Transaction trans, WearerEmployment we,
										  WearerInventory wi, Date date,
										  boolean searchPriorTo ) throws ServerArchipelException {

		// Exactly one of we and wi must be given, as the query and the result type are chosen from
		// it.
		if (we == null && wi == null) {
			throw new IllegalArgumentException("Wearer employment and wearer inventory must not be both null.");	
		}
		
		if (we != null && wi != null) {
			throw new IllegalArgumentException("Wearer employment and wearer inventory must not be both NOT null.");	
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PersistentObject po = null;
		String sqlStatement = "";
		long id = 0;
		try {			
			if(we != null){
				sqlStatement = "select wearerempprice_id, startdate, price from wearerempprice p " +
							   "\twhere p.weareremployment_id = ? ";		
				id = we.getID();
				po = new WearerEmpPrice();
				((WearerEmpPrice)po).setWearerEmployment(we);
			}
						
			if(wi != null){
				sqlStatement = "select wearerinvprice_id, startdate, price from wearerinvprice p " +
							   "\twhere p.wearerinventory_id = ? ";	
				id = wi.getID();
				po =  new WearerInvPrice();
				((WearerInvPrice)po).setWearerInventory(wi);
			}

			// The date filter adds the second parameter, so it is only bound when searchPriorTo is
			// true.
			if(searchPriorTo)
				sqlStatement += "and p.startdate <= ? ";

			sqlStatement += "order by p.startdate desc ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			if(searchPriorTo)
				stmt.setDate(2,date);

			rs = stmt.executeQuery();

			if (!rs.next()){
				return null;
			}

			// Only the first row is read; with the descending order it is the price valid at date,
			// or the latest price when no date filter is used.
			po.setID(rs.getLong(1));
						
			if(we != null){
				((WearerEmpPrice)po).setStartDate(rs.getDate(2));
				((WearerEmpPrice)po).setPrice(rs.getDouble(3));
			}
			
			if(wi != null){
				((WearerInvPrice)po).setStartDate(rs.getDate(2));
				((WearerInvPrice)po).setPrice(rs.getDouble(3));
			}							

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
		
		return po;
	}

	

	/**
	 * @param trans the ObvaTia database connection
	 * @param generalPriceList the General Price List
	 * @param prodSizeFM the product size and finishing method to find the general insurance price of
	 * @param date the date to find the price for
	 * 
	 * @return the <code>PreparedStatement</code> that finds the general insurance price for the given prodSizeFM 
	 * 
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralInsurancePrice(
														  Transaction trans,
														  GeneralPriceList generalPriceList,
														  CustomerProdSizeFM prodSizeFM,
														  Date date
														) throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// The four UNION ALL branches carry a rank in column 8 (1 exact size and finishing
			// method, 2 special size with exact method, 3 exact size with special method, 4 both
			// special); ordering by rank ascending, then start date descending, puts the most
			// specific match first, and within it the newest price starting on or before the date.
			String sqlStatement =
				"select " +
				"GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1 " +
				"from GENERALINSURANCEPRICE " +
				"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"FINISHINGMETHOD_ID = ? and " +
				"STARTDATE <= ? " +
				" UNION ALL " +
				"select " +
				"GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2 " +
				"from GENERALINSURANCEPRICE " +
				"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"FINISHINGMETHOD_ID = ? and " +
				"STARTDATE <= ? " +
				" UNION ALL " +
				"select " +
				"GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3 " +
				"from GENERALINSURANCEPRICE " +
				"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"FINISHINGMETHOD_ID = ? and " +
				"STARTDATE <= ? " +
				" UNION ALL " +
				"select " +
				"GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4 " +
				"from GENERALINSURANCEPRICE " +
				"where GENERALPRICELIST_ID = ? and " +
				"PRODUCT_ID = ? and " +
				"SIZEDEFINITION_ID = ? and " +
				"FINISHINGMETHOD_ID = ? and " +
				"STARTDATE <= ? " +
				"order by 8 asc, 3 desc";
			

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, generalPriceList.getID());			
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, generalPriceList.getID());			
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			// Branch 2 swaps the size for the special size ID, so an entry for all sizes is found
			// when no exact size entry exists.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());			
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			// Branch 3 swaps the finishing method for the special finishing method ID.
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());			
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			// Branch 4 uses both special IDs, so it is the last fallback for the product.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	
	/**
	 * Finds the general insurance price for the given prodSizeFM
	 * The following "steps" are followed:
	 * 1. Search for specific entry for specific size/fm
	 * 2. Search for entry for ALL sizes and specific fm
	 * 3. Search for entry for specific size and ALL fm
	 * 4. Search for entry for product and ALL size and ALL fm
	 * 
	 * In cases where the given prodSizeFM is a special one (i.e Extra Costs entry),
	 * the search simply follows the starting point. e.g if prodSizeFm is ALL, ALL, 
	 * the search is done only for product/ALL/ALL etc.
	 * 
	 * @param trans the ObvaTia database connection
	 * @param generalPriceList the General Price List
	 * @param prodSizeFM the product size and finishing method to find the general insurance price of
	 * @param date the date to find the price for
	 * 
	 * @return the general insurance price for the given prodSizeFM
	 * 
	 * @throws ServerArchipelException
	 */
	private GenericPrice findGeneralInsurancePrice(Transaction trans,
													 GeneralPriceList generalPriceList,
													 CustomerProdSizeFM prodSizeFM,
													 Date date
													 ) throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		// The price object is pre-filled from prodSizeFM, but it is only returned when a row is
		// found; otherwise the result is null.
		GeneralInsurancePrice gip = new GeneralInsurancePrice();
		gip.setGeneralPriceList(generalPriceList);
		gip.setProduct(prodSizeFM.getProduct());		
		gip.setSizeDefinition(prodSizeFM.getSizeDefinition());
		gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
		
		try {
			stmt = selectGeneralInsurancePrice(trans, generalPriceList, prodSizeFM, date);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			gip.setID(rs.getLong(1));
			gip.setPrice(rs.getDouble(2));
			gip.setStartDate(rs.getDate(3));
			// The size and finishing method are overwritten from the matched row, because a
			// fallback branch may have matched the special IDs rather than the ones from
			// prodSizeFM set above.
			gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
			po = gip;
			
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

  private ArrayList findGeneralInsurancePrice(Transaction trans,
                                              GeneralPriceList generalPriceList,
                                              CustomerProdSizeFM prodSizeFM,
                                              Date date, Date endDate) throws ServerArchipelException {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    GenericPrice po = null;
    GeneralInsurancePrice gip = null;
    try {
      stmt = selectGeneralInsurancePrice(trans, generalPriceList, prodSizeFM, endDate);

      rs = stmt.executeQuery();

      ArrayList result = new ArrayList();
      boolean found = false;
      // The loop stops once it has added the first row whose start date is before the given date,
      // so the result holds every later-starting price plus the one that was in force on that
      // date; if no row qualifies, all rows are returned.
      while (rs.next() && !found) {
        gip = new GeneralInsurancePrice();
        gip.setGeneralPriceList(generalPriceList);
        gip.setProduct(prodSizeFM.getProduct());
        gip.setSizeDefinition(prodSizeFM.getSizeDefinition());
        gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
        gip.setID(rs.getLong(1));
        gip.setPrice(rs.getDouble(2));
        gip.setStartDate(rs.getDate(3));
        // This overwrites the size and finishing method set from prodSizeFM above with the ids
        // read from the row, so the row values are the ones that end up on the price.
        gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
        gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
        po = gip;
        po.setSystemUserID(rs.getLong(4));
        po.setTimestamp(rs.getTimestamp(5));
        result.add(po);

        // stop after the first price that started before the given date
        if (ABSUtil.compareSQLDates(gip.getStartDate(), date) < 0) {
          found = true;
        }
      }
      return result;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Any failure is passed to the exception handler and the caller receives null instead of a
      // list, so callers must handle both null and an empty list.
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }

  }

  /**
   * Runs the anniversary price update for one plant: customers whose result row has return code 2
   * get all their price lists raised and the contract's next anniversary date moved forward one
   * year; other customers within the signal window are only listed in the signal log. Each
   * customer is committed on its own, so a failure for one customer does not undo the ones
   * committed before it.
   */
  public void priceUpdateAtAnniversaryDate(Transaction trans, PersistentObject obj) throws ServerArchipelException {
    PlantProcess plantprocess = (PlantProcess) obj;
    Connection conn = null;
    PreparedStatement stmtCust = null;
    PreparedStatement stmtWash = null;
    PreparedStatement stmtRent = null;
    PreparedStatement stmtImageCare = null;
    PreparedStatement stmtRepl = null;
    PreparedStatement stmtSales = null;
    PreparedStatement stmtWeight = null;
    PreparedStatement stmtWearerEmp = null;
    PreparedStatement stmtWearerInv = null;
    PreparedStatement stmtRoute = null;
    PreparedStatement stmtEasyCare = null;
    ResultSet rsCust = null;
    ResultSet rsRoute = null;

    ScheduledProcessLogFile logUpd = null;
    ScheduledProcessLogFile logSign = null;

    long plantID = 0;
    double cpiPerc = 0;
    boolean isWearerInvPrice = false;
    boolean groupByRoute = false;
    int daysInAdvance = 0;
    Date checkDate = null;
    long routeNumber = -1;
    long routeNumberOld = -1;
    long routeNumberOldAutomaticUpdate = -1;
    long routeNumberOldSignalOnly = -1;
    String routeDescription = null;
    String routeNumberStr = null;
    boolean hasImageCare = false;
    boolean hasEasyCare = false;
    int settingLogDestination = -1;
    long absLogProcessJobID = -1;

    try {
      boolean success = true;
      conn = trans.getConnection();
      if (plantprocess.getAbsLogProcessJob() != null) {
        absLogProcessJobID = plantprocess.getAbsLogProcessJob().getID();
      }
      plantID = plantprocess.getPlant().getID();
      cpiPerc = AppServer.getInstance().getFloatSettingValue(plantprocess.getPlant(), "CPI_INCREASEPERCENTAGE").floatValue();
      //round to 6 places after comma
      cpiPerc = ABSUtil.round(cpiPerc, 6);
      isWearerInvPrice = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "WEARERINVENTPRICE");
      //find out for how many more days in advance the job should run
      daysInAdvance = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DAYSINADVANCEANNIVUPD");

      // checkDate is today plus the number of days from the setting DAYSINADVANCEANNIVUPD, e.g. a
      // run on 1 March with 14 days gives 15 March, so anniversaries up to that date are picked up
      // in this run.
      checkDate = ABSUtil.getDatePlusDays(new Date(Calendar.getInstance().getTime().getTime()), daysInAdvance);
      hasImageCare = AppServer.getInstance().hasModule(plantprocess.getPlant().getCode(), "IMAGECARE");
      hasEasyCare = AppServer.getInstance().hasModule(plantprocess.getPlant().getCode(), "EASYCARE");
      groupByRoute = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "GROUPBYROUTEANNIVUPD");

      settingLogDestination = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "LOGDESTINATION");
      logUpd = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "s", ABSUtil.getTimestampToString(plantprocess.getLastRun()),
                                           absLogProcessJobID, settingLogDestination);
      logUpd.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_13") + " " +
                                       checkDate + " (" + resPrice.getString("msgUpdPriceAnniversaryDate_today") + " + " + daysInAdvance + " " + resPrice.getString("msgUpdPriceAnniversaryDate_days") + ")");
      logUpd.addMessageLine("");
      logSign = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "SignalList", ABSUtil.getTimestampToString(plantprocess.getLastRun()),
                                            absLogProcessJobID, settingLogDestination);
      logSign.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_13") + " " +
                                        checkDate + " (" + resPrice.getString("msgUpdPriceAnniversaryDate_today") + " + " + daysInAdvance + " " + resPrice.getString("msgUpdPriceAnniversaryDate_days") + ")");
      logSign.addMessageLine("");
      logSign.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_2"));
      logSign.addMessageLine("");
      // With route grouping the signal-log column header is written under each route heading
      // instead of once at the top.
      if (!groupByRoute) {
        writeHeaderLogSign(logSign);
      }

      ContractsPerCustomer cpc = new ContractsPerCustomer();
      ProductListPerCustomer plpc = new ProductListPerCustomer();
      Product product = new Product();
      SizeDefinition size = new SizeDefinition();
      WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer();
      WearerEmployment wearerEmp = new WearerEmployment();
      WearerInventory wearerInv = new WearerInventory();

      CustomerWashPrice cwp = new CustomerWashPrice();
      CustomerRentPrice crp = new CustomerRentPrice();
      CustomerReplacementPrice crep = new CustomerReplacementPrice();
      CustomerSalesPrice csp = new CustomerSalesPrice();
      CustomerWeightPrice cwep = new CustomerWeightPrice();
      CustomerImageCarePrice cicp = new CustomerImageCarePrice();
      CustomerEasyCarePrice cecp = new CustomerEasyCarePrice();
      WearerEmpPrice wep = new WearerEmpPrice();
      WearerInvPrice wip = new WearerInvPrice();
      DefaultWearerPrice dwp = new DefaultWearerPrice();

      WearerFunction wearerFunction = new WearerFunction();
      PreparedStatement stmtDefaultWearer = null;

      stmtCust = this.preparePriceUpdateAtAnniversaryDateCustomer(conn, groupByRoute);
      stmtWash = this.preparePriceUpdateAtAnniversaryDateWash(conn);
      stmtRent = this.preparePriceUpdateAtAnniversaryDateRent(conn);
      stmtSales = this.preparePriceUpdateAtAnniversaryDateSales(conn);
      stmtRepl = this.preparePriceUpdateAtAnniversaryDateRepl(conn);
      stmtWeight = this.preparePriceUpdateAtAnniversaryDateWeight(conn);
      stmtWearerEmp = this.preparePriceUpdateAtAnniversaryWearerEmp(conn);
      stmtWearerInv = this.preparePriceUpdateAtAnniversaryWearerInv(conn);
      stmtDefaultWearer = this.preparePriceUpdateAtAnniversaryDateWearerFunction(conn);
      if (groupByRoute) {
        stmtRoute = this.preparePriceUpdateAtAnniversaryDateRoute(conn);
      }
      if (hasImageCare) {
        stmtImageCare = this.preparePriceUpdateAtAnniversaryDateImageCare(conn);
      }
      if (hasEasyCare) {
        stmtEasyCare = this.preparePriceUpdateAtAnniversaryDateEasyCare(conn);
      }
      long customerID;
      int returnCode;
      String customerNumber;
      String customerName;
      long contractID;

      stmtCust.setLong(1, plantID);
      stmtCust.setDate(2, checkDate);
      stmtCust.setDate(3, checkDate);
      stmtCust.setDate(4, checkDate);
      stmtCust.setDate(5, checkDate);
      rsCust = stmtCust.executeQuery();

      int rsCustIdx;
      while (rsCust.next()) {
        rsCustIdx = 1;
        customerID = rsCust.getLong(rsCustIdx++);
        returnCode = rsCust.getInt(rsCustIdx++);
        Date nextDate = rsCust.getDate(rsCustIdx++);
        // New prices start no earlier than today: a next date already in the past is replaced by
        // the current date.
        Date startDateMax = ABSUtil.getMaxDate(new Date(Calendar.getInstance().getTime().getTime()), nextDate);
        int signWeeks = rsCust.getInt(rsCustIdx++);
        // When the contract is CPI based, every percentage below is replaced by the plant-wide CPI
        // percentage and the per-contract column is skipped. The index is still advanced either
        // way, so the column positions stay aligned.
        boolean cpiBased = (rsCust.getString(rsCustIdx++).equals("Y"));
        int decimals = rsCust.getInt(rsCustIdx++);
        double rentPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double washPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double weightPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double replPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double salesPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double imageCarePerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        // EasyCare has no column of its own and reuses the ImageCare percentage.
        double easyCarePerc = imageCarePerc;
        customerNumber = String.valueOf(rsCust.getLong(rsCustIdx++));
        customerName = rsCust.getString(rsCustIdx++);
        contractID = rsCust.getLong(rsCustIdx++);
        // invoice type of the contract
        boolean allowWearerTotalPrice = (rsCust.getInt(rsCustIdx) == 3 ||
                                         rsCust.getInt(rsCustIdx) == 5);
        boolean allowDefaultWearerPrice = (rsCust.getInt(rsCustIdx) == 7);
        rsCustIdx++;
        if (groupByRoute) {
          // The route column is read only when the customer query was prepared with grouping,
          // because only then does the query return it.
          routeNumber = rsCust.getLong(rsCustIdx++);
          routeDescription = null;
          if (rsCust.wasNull()) {
            // A null route is mapped to -999, which skips the route description lookup, and the
            // heading is printed with a null route number.
            routeNumber = -999;
            routeNumberStr = null;
          }
          else {
            routeNumberStr = String.valueOf(routeNumber);
          }
          if (routeNumber != -999) {
            // The description is looked up whenever the route differs from the last route written
            // in either log, which is true for almost every row, since the two logs track
            // different customers.
            if (routeNumber != routeNumberOldAutomaticUpdate ||
                routeNumber != routeNumberOldSignalOnly) {
              stmtRoute.setLong(1, routeNumber);
              stmtRoute.setLong(2, plantID);
              rsRoute = stmtRoute.executeQuery();
              // The description is read without checking that a row was found, so a route number
              // missing from the route table makes getString fail and ends the whole run.
              rsRoute.next();
              routeDescription = rsRoute.getString(1);
            }
          }

        }
        // automatic price increase
        if (returnCode == 2) {
          try {
            //write route heading in log
            if (groupByRoute) {
              if (routeNumber != routeNumberOldAutomaticUpdate) {
                logUpd.addMessageLine("");
                logUpd.addMessageLine("");
                logUpd.addMessageLine("");
                logUpd.addMessageLine("");
                logUpd.addMessageLine("");
                logUpd.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_14") + ": " + routeNumberStr + " " + routeDescription);
              }
            }
            // The route is recorded even when grouping is off, where it stays -1, so the heading
            // check stays consistent.
            routeNumberOldAutomaticUpdate = routeNumber;
            logUpd.addLinePrice(customerNumber, customerName, "", "");
            //wash
            createPriceUpdateAtAnniversaryDate(trans, stmtWash, cwp, plpc, wcpc, product, size, customerID, washPerc, decimals, startDateMax, logUpd);
            // rent
            createPriceUpdateAtAnniversaryDate(trans, stmtRent, crp, plpc, wcpc, product, size, customerID, rentPerc, decimals, startDateMax, logUpd);
            //sales
            createPriceUpdateAtAnniversaryDate(trans, stmtSales, csp, plpc, wcpc, product, size, customerID, salesPerc, decimals, startDateMax, logUpd);
            // replacement
            createPriceUpdateAtAnniversaryDate(trans, stmtRepl, crep, plpc, wcpc, product, size, customerID, replPerc, decimals, startDateMax, logUpd);
            //weight
            createPriceUpdateAtAnniversaryDate(trans, stmtWeight, cwep, plpc, wcpc, product, size, customerID, weightPerc, decimals, startDateMax, logUpd);
            //DefaultWearerPrice
            if (allowDefaultWearerPrice) {
              createWearerFunctionPriceUpdateAtAnniversaryDate(trans, stmtDefaultWearer, dwp, wearerFunction, customerID, rentPerc, decimals, startDateMax, logUpd);
            }
            //if the configuration has ImageCare, update the pricelist for ImageCare
            if (hasImageCare) {
              createPriceUpdateAtAnniversaryDate(trans, stmtImageCare, cicp, plpc, wcpc, product, size, customerID, imageCarePerc, decimals, startDateMax, logUpd);
            }
            //if the configuration has EasyCare, update the pricelist for EasyCare
            if (hasEasyCare) {
              createPriceUpdateAtAnniversaryDate(trans, stmtEasyCare, cecp, plpc, wcpc, product, size, customerID, easyCarePerc, decimals, startDateMax, logUpd);
            }
            // wearer employments with total price
            if (allowWearerTotalPrice) {
              createWearerEmpPriceUpdateAtAnniversaryDate(trans, stmtWearerEmp, wep, wearerEmp, customerID, rentPerc, decimals, startDateMax, logUpd);
            }
            // wearer employments with inventory price
            else {
              if (isWearerInvPrice) {
                createWearerInvPriceUpdateAtAnniversaryDate(trans, stmtWearerInv, wip, wearerInv, customerID, rentPerc, decimals, startDateMax, logUpd);
              }
            }
            cpc.setID(contractID);
            pdContractsPerCustomer.loadInfo(trans, cpc);
            logUpd.addMessageLinePlusNewLine(resPrice.getString("msgIncreasedNextAnniversaryDate") + " " +
                                             cpc.getNextAnniversaryDate().toString() + " " +
                                             resPrice.getString("msgwithOneYear")
                );

            // The next anniversary is moved forward 12 months from the stored date, not from
            // today, so a contract that is several years behind advances by only one year per run.
            cpc.setNextAnniversaryDate(ABSUtil.getDatePlusMonths(cpc.getNextAnniversaryDate(), 12));

            pdContractsPerCustomer.store(trans, cpc);
          }
          catch (ServerArchipelException ae) {
            // Only the current customer is rolled back, because earlier customers were already
            // committed. The run then carries on with the next customer and is reported as failed
            // at the end.
            trans.rollback();
            logUpd.addMessageLinePlusNewLine(resPrice.getString("msgRollbackForCustomer") + " " + customerNumber + " " + customerName);
            success = false;
            // continue skips the commit at the bottom of the loop, so nothing is committed for the
            // failed customer.
            continue;
          }
        }
        else //  adjustment information as signal
          if (ABSUtil.getDatePlusWeeks(nextDate, -signWeeks).compareTo(checkDate) <= 0 &&
              ABSUtil.getDatePlusWeeks(nextDate, signWeeks).compareTo(checkDate) >= 0) {
            //write route heading in log
            if (groupByRoute) {
              if (routeNumber != routeNumberOldSignalOnly) {
                logSign.addMessageLine("");
                logSign.addMessageLine("");
                logSign.addMessageLine("");
                logSign.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_14") + ": " + routeNumberStr + " " + routeDescription);
                writeHeaderLogSign(logSign);
              }
            }
            routeNumberOldSignalOnly = routeNumber;
            // The signal line always carries every percentage, which with CPI-based contracts are
            // all equal to the CPI percentage.
            writeLineLogSign(logSign, customerNumber, customerName, nextDate, getAverageTurnoverOverLast26Weeks(trans, customerID),
                             cpiBased, rentPerc, washPerc, replPerc, salesPerc, weightPerc);

          }
        routeNumberOld = routeNumber;
        // Committing per customer keeps each completed customer's changes even if a later one
        // fails.
        trans.commit();
      }

      if (!success) {
        // This exception is caught by the outer handler below, which rolls back only uncommitted
        // work; customers already committed stay updated.
        throw new ServerArchipelException("Process Anniversary price update failed.");
      }
    }
    catch (Exception e) {
      trans.rollback();
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // Statements are closed in one try, so an exception while closing one leaves the ones after
      // it open. The default wearer statement is not in this list.
      try {
        if (rsCust != null) {
          rsCust.close();
        }
        if (stmtCust != null) {
          stmtCust.close();
        }
        if (stmtWash != null) {
          stmtWash.close();
        }
        if (stmtRent != null) {
          stmtRent.close();
        }
        if (stmtRepl != null) {
          stmtRepl.close();
        }
        if (stmtSales != null) {
          stmtSales.close();
        }
        if (stmtWeight != null) {
          stmtWeight.close();
        }
        if (stmtWearerEmp != null) {
          stmtWearerEmp.close();
        }
        if (stmtWearerInv != null) {
          stmtWearerInv.close();
        }
        if (rsRoute != null) {
          rsRoute.close();
        }
        if (stmtRoute != null) {
          stmtRoute.close();
        }
        if (stmtImageCare != null) {
          stmtImageCare.close();
        }
        if (stmtEasyCare != null) {
          stmtEasyCare.close();
        }
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
      // The logs are closed in their own try so that a failure closing statements still lets the
      // logs be written out.
      try {
        if (logUpd != null) {
          logUpd.end();
        }
        if (logSign != null) {
          logSign.end();
        }
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

	/**
	 * Header widths must match the field widths in writeLineLogSign so the columns line up. Both
	 * dashed rules are 132 characters wide.
	 */
	private void writeHeaderLogSign(ScheduledProcessLogFile log) throws ServerArchipelException {

		log.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 132, '-'));
		// The first title line leaves 35 + 1 blanks, which is the width of the number and name
		// columns (9 + 1 + 24 + 1) in the second title line. The three labels after that sit above
		// the date, weeks and CPI columns.
		log.addMessageLinePlusNewLine(
				ABSUtil.rightPad(" ", 35, ' ') + " " + 
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_22"), 12, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_24"), 15, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_26"), 5, ' ') + "  " +
				ABSUtil.rightPad(" ", 57, ' '));

		// Each "%" column is left padded (right aligned), the same way the values are in
		// writeLineLogSign.
		log.addMessageLinePlusNewLine(
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_20"), 9, ' ') + " " + 
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_21"), 24, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_23"), 12, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_25"), 15, ' ') + "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_27"), 5, ' ') + "  " +
				
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_4") + "%", 7, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_5") + "%", 7, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_30") + "%", 12, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_7") + "%", 7, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_8") + "%", 7, ' ') + "  " +
				ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_31") + "%", 7, ' ') + "  ");

		log.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 132, '-'));

	}

	/**
	 * Writes one row per customer under the header. The percentage columns are blank when cpiBased
	 * is true or when the percentage is zero, so only fixed, non-zero adjustments are printed.
	 */
	private void writeLineLogSign(ScheduledProcessLogFile log, String customerNumber, String customerName, Date dt,
			long weeks, boolean cpiBased, double rent, double wash, double repl, double sales, double weight) 
			throws ServerArchipelException {
				
		// A new formatter is made on each call because SimpleDateFormat keeps state and is not
		// thread safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		log.addMessageLinePlusNewLine(
				ABSUtil.rightPad(customerNumber, 9, ' ') + " " + 
				ABSUtil.rightPadAndTrim(customerName, 24, ' ') + "  " +
				ABSUtil.rightPad(df.format(dt), 12, ' ') + "  " +
				ABSUtil.LeftPad("" + weeks, 15, ' ') + "  " +
				ABSUtil.rightPad(cpiBased ? resPrice.getString("msgUpdPriceAnniversaryDate_28") : resPrice.getString("msgUpdPriceAnniversaryDate_29"), 5, ' ') + "  " +
				
				ABSUtil.LeftPad((cpiBased==false && rent!=0) ? (formatPercentage(rent)  + "%"): " ", 7, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && wash!=0) ? (formatPercentage(wash)  + "%"): " ", 7, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && repl!=0) ? (formatPercentage(repl)  + "%"): " ", 12, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && sales!=0) ? (formatPercentage(sales) + "%"): " ", 7, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && weight!=0) ? (formatPercentage(weight)+ "%"): " ", 7, ' ') + "  " +
				ABSUtil.LeftPad((cpiBased==false && rent!=0) ? (formatPercentage(rent) + "%") : " ", 7, ' ') + "  ");

	}

	

	/**
	 * Formats a percentage as exactly two decimals, with no grouping, left padded to 5 characters.
	 * For example, 5.5 gives " 5.50" and 12.345 gives "12.35" when the decimal separator is ".".
	 * NumberFormat.getInstance uses the default locale, so the separator can be "," instead.
	 * setMaximumIntegerDigits(2) drops the high digits of larger values, so 123.4 prints as
	 * "23.40".
	 */
	private String formatPercentage(double val){
		
		NumberFormat nf = NumberFormat.getInstance();
		
		nf.setMaximumFractionDigits(2); 
		nf.setMinimumFractionDigits(2); 
		nf.setMaximumIntegerDigits(2);
		nf.setGroupingUsed(false);
		
		return ABSUtil.LeftPad(nf.format(val),5,' ');
	}

	
		
	/**
	 * This method returns a prepared statement for customers' updates and checks.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateCustomer(Connection conn, boolean groupByRoute) throws SQLException {

		// Both queries bind the same five parameters in the same order: plant, the date active
		// limit, the next anniversary date limit, and the inactive date twice.
		String sql = "";
		
		// Each customer is placed by the lowest route number among its route stops in the
		// customer's own plant. A customer with no route stop gets a null routeNumber, and where
		// nulls sort depends on the database.
		if(groupByRoute) { // order by route, then by customerNumber

			// Only the latest contract row per customer is kept. That row must be active by the
			// given date, must have anniversarypriceadj other than 1, and must have its
			// anniversary already due. The row must also still be active, or be inactive with
			// continueservice = 'Y'.
			sql = "select c.customer_id, cpc.anniversarypriceadj, cpc.nextanniversarydate, " +
					" \t\t\t\tcpc.signalingweeks, cpc.cpibased, cc.decimals, " +
					" \t\t\t\tcpc.fixedrentperc, cpc.fixedwashperc, cpc.fixedweightperc, " +
					"        cpc.fixedreplaceperc, cpc.fixedsalesperc, cpc.fixedimagecareperc, " +
					"        c.customernumber, c.name, cpc.contractspercustomer_id, " +
					"        c.garmentrentspecification, " +
					" \t\t\t\t(select min(r.routenumber) from route r, routestop rs " +
					"\t\t\t\t\twhere c.customer_id = rs.customer_id and rs.route_id = r.route_id and r.plant_id = b.plant_id) routeNumber " +
					"\tfrom contractspercustomer cpc, " +
					" \t\t\t\tcustomer c,  " +
					" \t\t\t\tcurrency cc, businessunit b   " +
					"\twhere cpc.customer_id = c.customer_id and " +
					" \t\t\t\tc.currency_id = cc.currency_id and " +
					" \t\t\t\tc.defaultbusinessunit_id = b.businessunit_id and " +
					" \t\t\t\tb.plant_id = ? and " +
					" \t\t\t\tcpc.dateactive = (select max(y.dateactive) from contractspercustomer y   " +
											"\t\t\t\t\t\t\t\t\t\t\t\twhere y.dateactive <= ? and   " +
											"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.anniversarypriceadj != 1 and   " +
											"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.nextanniversarydate <= ? and  " +
											"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.customer_id = cpc.customer_id) and  " +
					"\t\t\t\t( cpc.dateinactive >= ? OR ( cpc.dateinactive <= ? and cpc.continueservice = 'Y' ) )    " +
				"order by routeNumber, c.customernumber ";
			
		} else { //normal order by Customer Number only !
			
			sql = "select cpc.customer_id, cpc.anniversarypriceadj, cpc.nextanniversarydate, " +
					"\t\t\t\tcpc.signalingweeks, cpc.cpibased, cc.decimals, " +
					"\t\t\t\tcpc.fixedrentperc, cpc.fixedwashperc, cpc.fixedweightperc, " +
					"       cpc.fixedreplaceperc, cpc.fixedsalesperc, cpc.fixedimagecareperc, " +
					"       c.customernumber, c.name, cpc.contractspercustomer_id, " +
					"       c.garmentrentspecification " +
					"\tfrom contractspercustomer cpc, customer c,  " +
					"currency cc, businessunit b  " +
					"\twhere cpc.customer_id = c.customer_id and " +
					"\t\t\t\tc.currency_id = cc.currency_id and " +
					"\t\t\t\tc.defaultbusinessunit_id = b.businessunit_id and " +
					"\t\t\t\tb.plant_id = ? and " +
					"\t\t\t\tcpc.dateactive = (select max(y.dateactive) from contractspercustomer y  " +
	 										"\t\t\t\t\t\t\t\t\t\t\t\twhere y.dateactive <= ? and  " +
	 										"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.anniversarypriceadj != 1 and  " +
	 										"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.nextanniversarydate <= ? and " +
	 										"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.customer_id = cpc.customer_id) and " +
					"\t\t\t\t( cpc.dateinactive >= ? OR ( cpc.dateinactive <= ? and cpc.continueservice = 'Y' ) )   " +
				"order by c.customernumber ";
			
		}
		
		return conn.prepareStatement(sql);
	}

	
		
	/**
	 * This is the preparation for the query on washes.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWash(Connection conn) throws SQLException {

		// Returns the wash price in effect just before the given date for each product line of one
		// customer. A product line that already has a price starting on or after that date is left
		// out, so it is not repriced twice. The product line itself must be active on that date.
		// There are six parameters: date, date, date, date active, date inactive, customer id.
		String sql = "select a.productlistpercustomer_id, null, a.price, " + 
				"\t\t\t\tC.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, E.CODE, " +
				"\t\t\t\ta.pricetype " +
				"\tfrom customerwashprice a, productlistpercustomer b, product c, sizedefinition d, finishingmethod e " +
				"\twhere a.productlistpercustomer_id = b.productlistpercustomer_id and " +
				"\t\t\t\tb.product_id = c.product_id and " +
				"\t\t\t\tb.sizedefinition_id = d.sizedefinition_id and " +
				"\t\t\t\tb.finishingmethod_id = e.finishingmethod_id and " +
				"\t\t\t\ta.startdate < ? and " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from customerwashprice y  " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.productlistpercustomer_id = a.productlistpercustomer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ? ) and  " +
				"\t\t\t\tnot exists (select x.customerwashprice_id from customerwashprice x  " +
				"\t\t\t\t\t\t\t\t\t\twhere x.productlistpercustomer_id = a.productlistpercustomer_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\texists (select z.productlistpercustomer_id from productlistpercustomer z " +
				"\t\t\t\t\t\t\t\t\t\twhere a.productlistpercustomer_id = z.productlistpercustomer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tz.dateactive <= ? and ? <= z.dateinactive) and " +
				"\t\t\t\tb.customer_id = ?";
										

		return conn.prepareStatement(sql);
	}

	
	/**
	 * This is the preparation for the query on image care.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateImageCare(Connection conn) throws SQLException {
			
		// The current price is found per customer, product and size. Products that already have a
		// price on or after the date are skipped. There are four parameters: date, date, date,
		// customer id. The finishing code column is an empty string because this table has no
		// finishing method.
		String sql = "select c.product_id, d.sizedefinition_id, a.price, " +
		"    C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, '' " +
		" from CUSTOMERIMAGECAREPRICE a, product c, sizedefinition d " +
		" where a.product_id = c.product_id and " +
		"       a.sizedefinition_id = d.sizedefinition_id and " +
		"       a.startdate < ? and " +
		"       a.startdate = (select max(y.startdate) from CUSTOMERIMAGECAREPRICE y " +
		"                       where y.customer_id = a.customer_id and " +
		"                             y.product_id = a.product_id and " +
		"                             y.sizedefinition_id = a.sizedefinition_id and " +
		"                             y.startdate < ?) and " +
		"       not exists (select x.CUSTOMERIMAGECAREPRICE_id from CUSTOMERIMAGECAREPRICE x " +
		"                   where x.customer_id = a.customer_id and " +
		"                         x.product_id = a.product_id and " +
		"                         x.sizedefinition_id = a.sizedefinition_id and " +
		"                         x.startdate >= ?) and " +
		"       a.customer_id = ?";
		
		return conn.prepareStatement(sql);
	}

	
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWearerFunction(Connection conn) throws SQLException {
		// There are four parameters, in this order: customer id, the date limit for the latest
		// start, the date again, and the date for the "already has a new price" check. The result
		// is ordered by function code.
		String sql = "select distinct f.wearerfunction_id, d.price, f.code, f.description \n"
					+"from  wearerfunction f, defaultwearerprice d \n"
					+"where d.wearerfunction_id = f.wearerfunction_id\n"
					+"and f.customer_id = ?\n"
					+"and d.startdate = (select max(dd.startdate) from defaultwearerprice dd where dd.wearerfunction_id = f.wearerfunction_id and dd.startdate < ?)\n"
					+"and d.startdate < ?\n"
					+"and not exists (select dd.defaultwearerprice_id from defaultwearerprice dd where dd.wearerfunction_id = f.wearerfunction_id and dd.startdate >= ?)\n"
					+"order by f.code";
		
		return conn.prepareStatement(sql);
	}

		

	/**
	 * This is the preparation for the query on rent.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRent(Connection conn) throws SQLException {
					
		// The latest price is chosen separately for each combination of changesperweek, typeofrent
		// and invoicefrequencynumber, so one product line can give several rows. Those three
		// values are returned as extra columns after the common layout. There are six parameters:
		// date, date, date, date active, date inactive, customer id.
		String sql = "select a.productlistpercustomer_id, null, a.price, " +
				"       C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, E.CODE, " +
				"       a.changesperweek, a.typeofrent, a.invoicefrequencynumber " +
	 			" from customerrentprice a, productlistpercustomer b, product c, sizedefinition d, finishingmethod e " +
		 		" where a.productlistpercustomer_id = b.productlistpercustomer_id and " +
		 		"       b.product_id = c.product_id and " +
		 		"       b.sizedefinition_id = d.sizedefinition_id and " +
		 		"       b.finishingmethod_id = e.finishingmethod_id and " +
		 		"       a.startdate < ? and " +
		 		"       a.startdate = (select max(y.startdate) from customerrentprice y  " +
		 		"                       where y.productlistpercustomer_id = a.productlistpercustomer_id and " +
		 		"                             y.startdate < ? and y.changesperweek = a.changesperweek and y.typeofrent = a.typeofrent and " +
		 		"                             y.invoicefrequencynumber = a.invoicefrequencynumber) and  " +
		 		"       not exists (select x.customerrentprice_id from customerrentprice x  " +
		 		"                   where x.productlistpercustomer_id = a.productlistpercustomer_id and  " +
		 		"                         x.startdate >= ? and x.changesperweek = a.changesperweek and x.typeofrent = a.typeofrent and " +
		 		"                         x.invoicefrequencynumber = a.invoicefrequencynumber) and " +
		 		"       exists (select z.productlistpercustomer_id from productlistpercustomer z " +
		 		"                   where a.productlistpercustomer_id = z.productlistpercustomer_id and " +
		 		"                         z.dateactive <= ? and ? <= z.dateinactive) and " +
		 		"       b.customer_id = ?";

		return conn.prepareStatement(sql);
	}

	

	
	/**
	 * This is the preparation for the query on replacements.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRepl(Connection conn) throws SQLException {
		// The current replacement price is found per customer, product and size. Entries that
		// already have a price on or after the date are skipped. There are four parameters: date,
		// date, date, customer id.
		String sql = "select c.product_id, d.sizedefinition_id, a.price, " +
				"    C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, ''  " +
				"\tfrom customerreplacementprice a, product c, sizedefinition d " +
				"\twhere a.product_id = c.product_id and " +
				"\t\t\t\ta.sizedefinition_id = d.sizedefinition_id and " +
				"\t\t\t\ta.startdate < ? and " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from customerreplacementprice y " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.customer_id = a.customer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.product_id = a.product_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.sizedefinition_id = a.sizedefinition_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and " +
				"\t\t\t\tnot exists (select x.customerreplacementprice_id from customerreplacementprice x " +
				"\t\t\t\t\t\t\t\t\t\twhere x.customer_id = a.customer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.product_id = a.product_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_id = a.sizedefinition_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\ta.customer_id = ?";

		return conn.prepareStatement(sql);

	}

	
	
	/**
	 * This is the preparation for the query on sales.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateSales(Connection conn) throws SQLException {
		
		// The same rule applies to sales prices, keyed by customer, product and size, with four
		// parameters: date, date, date, customer id.
		String sql = "select c.product_id, d.sizedefinition_id, a.price, " +
				"    C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, '' " +
				"\tfrom customersalesprice a, product c, sizedefinition d " +
				"\twhere a.product_id = c.product_id and " +
				"\t\t\t\ta.sizedefinition_id = d.sizedefinition_id and " +
				"\t\t\t\ta.startdate < ? and " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from customersalesprice y " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.customer_id = a.customer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.product_id = a.product_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.sizedefinition_id = a.sizedefinition_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and " +
				"\t\t\t\tnot exists (select x.customersalesprice_id from customersalesprice x " +
				"\t\t\t\t\t\t\t\t\t\twhere x.customer_id = a.customer_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.product_id = a.product_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.sizedefinition_id = a.sizedefinition_id and " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\ta.customer_id = ?";

		return conn.prepareStatement(sql);
	}

	private PreparedStatement preparePriceUpdateAtAnniversaryDateWeight(Connection conn) throws SQLException {

		// Prices are kept apart per soil value, and the soil is returned as the last column. The
		// size and finishing code columns are empty strings because weighing categories have none.
		// The weighing category must be active on the date. There are six parameters: date, date,
		// date, date active, date inactive, customer id.
		String sql = "select a.weighingcategpercustomer_id, null, a.price, " + 
				" \t\t\t\tC.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY") + ", '', '', A.SOIL " +
				"\tfrom customerweightprice a, weighingcategpercustomer b, weighingcategory c " +
				"\twhere a.weighingcategpercustomer_id = b.weighingcategpercustomer_id and  " +
				"\t\t\t\tb.weighingcategory_id = c.weighingcategory_id and  " +
				"\t\t\t\ta.startdate < ? and  " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from customerweightprice y  " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.weighingcategpercustomer_id = a.weighingcategpercustomer_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.soil = a.soil and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and  " +
				"\t\t\t\tnot exists (select x.customerweightprice_id from customerweightprice x  " +
				"\t\t\t\t\t\t\t\t\t\twhere x.weighingcategpercustomer_id = a.weighingcategpercustomer_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.soil = a.soil and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\texists (select z.weighingcategpercustomer_id from weighingcategpercustomer z " +
				"\t\t\t\t\t\t\t\twhere a.weighingcategpercustomer_id = z.weighingcategpercustomer_id and " +
				"\t\t\t\t\t\t\t\tz.dateactive <= ? and ? <= z.dateinactive) and " +
				"\t\t\t\tb.customer_id = ?";
			
		return conn.prepareStatement(sql);
	}

	
	private PreparedStatement preparePriceUpdateAtAnniversaryWearerEmp(Connection conn) throws SQLException {
		
		// Returns the price per wearer employment. A price is kept only while the wearer is active
		// on the date, and is left out when a newer price already starts on or after the date.
		// There are six parameters: date, date, date, date active, date inactive, customer id.
		String sql = "select b.weareremployment_id, a.price, c.wearernumber, c.fullname, b.sequencenumber " +
				"\tfrom wearerempprice a, weareremployment b, wearer c " +
				"\twhere a.weareremployment_id = b.weareremployment_id and " +
				"\t\t\t\tb.wearer_id = c.wearer_id and  " +
				"\t\t\t\ta.startdate < ? and  " +
				"\t\t\t\ta.startdate = (select max(y.startdate) from wearerempprice y  " +
				"\t\t\t\t\t\t\t\t\t\t\t\twhere y.weareremployment_id = a.weareremployment_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and  " +
				"\t\t\t\tnot exists (select x.wearerempprice_id from wearerempprice x  " +
				"\t\t\t\t\t\t\t\t\t\twhere x.weareremployment_id = a.weareremployment_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and " +
				"\t\t\t\texists (select z.wearer_id from wearer z " +
				"\t\t\t\t\t\t\t\twhere c.wearer_id = z.wearer_id and " +
				"\t\t\t\t\t\t\t\tz.dateactive <= ? and ? <= z.dateinactive) and " +
				"\t\t\t\tc.customer_id = ?";
				
		return conn.prepareStatement(sql);
		
	}

    
    /**
	 * Create sql statement for queries on an anniversary date
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryWearerInv(Connection conn)
			throws SQLException {
		// Selects, per wearer inventory of one customer, the latest price that started before the
		// check date, and only when no price exists on or after that date. The inventory and the
		// wearer must both be active on that date. Bind the check date at all seven date
		// placeholders, then the customer id at the last one. Result columns: inventory id, price,
		// wearer number, full name, product code, product description, size code, finishing method
		// code.
		PreparedStatement stmt = conn.prepareStatement("select b.wearerinventory_id, a.price, "
				+ "d.wearernumber, d.fullname, "
				+ "\t\t\t\tP.CODE, " + 
						PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", S.CODE, F.CODE "
				+ "\tfrom wearerinvprice a, wearerinventory b, weareremployment c, wearer d, "
				+ "\t\t\t\tproduct p, sizedefinition s, finishingmethod f "
				+ "\twhere a.wearerinventory_id = b.wearerinventory_id and "
				+ "\t\t\t\tb.weareremployment_id = c.weareremployment_id and  "
				+ "\t\t\t\tc.wearer_id = d.wearer_id and  "
				+ "\t\t\t\tb.product_id = p.product_id and "
				+ "\t\t\t\tb.sizedefinition_id = s.sizedefinition_id and "
				+ "\t\t\t\tb.finishingmethod_id = f.finishingmethod_id and "
				+ "\t\t\t\ta.startdate < ? and  "
				+ "\t\t\t\ta.startdate = (select max(y.startdate) from wearerinvprice y  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\twhere y.wearerinventory_id = a.wearerinventory_id and  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ty.startdate < ?) and  "
				+ "\t\t\t\tnot exists (select x.wearerinvprice_id from wearerinvprice x  "
				+ "\t\t\t\t\t\t\t\t\t\twhere x.wearerinventory_id = a.wearerinventory_id and "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\tx.startdate >= ?) and "
				+ "\t\t\t\texists (select wi.wearerinventory_id from wearerinventory wi "
				+ "\t\t\t\t\t\t\t\twhere b.wearerinventory_id = wi.wearerinventory_id and "
				+ "\t\t\t\t\t\t\t\twi.dateactive <= ? and ? <= wi.dateinactive) and "
				+ "\t\t\t\texists (select w.wearer_id from wearer w "
				+ "\t\t\t\t\t\t\t\twhere d.wearer_id = w.wearer_id and "
				+ "\t\t\t\t\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive) and "
				+ "\t\t\t\td.customer_id = ? ");
		return stmt;
	}

	
	/**
	 * Create sql statement for queries on an anniversary date
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRoute(Connection conn)
			throws SQLException {
		// Takes the route number first and the plant id second. Rows come back in driving day
		// order.
		return conn.prepareStatement("select description from route where routenumber = ? and plant_id = ? order by drivingday_id");
	}

    
	/**
	 * Create the new price at an anniversary date
	 */
	private void createPriceUpdateAtAnniversaryDate(Transaction trans, PreparedStatement stmt, GenericPrice price,
			ProductListPerCustomer plpc, WeighingCategoryPerCustomer wcpc, Product product, SizeDefinition size,
			long customerID, double perc, int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException {
		ResultSet rs = null;
		String msg = "";
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
		String msgDuplicatePriceFound = resPrice.getString("msgDuplicatePriceFound");
		
		// When more than one type matches, the last matching check decides the log heading. The
		// heading stays empty when no type matches.
		if(price instanceof CustomerRentPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_4");
		}
		if(price instanceof CustomerWashPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_5");
		}
		if(price instanceof CustomerReplacementPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_6");
		}
		if(price instanceof CustomerSalesPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_7");
		}
		if(price instanceof CustomerWeightPrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_8");
		}
		if(price instanceof CustomerImageCarePrice){
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_15");
		}
        if(price instanceof CustomerEasyCarePrice){
            msg = resPrice.getString("msgUpdPriceAnniversaryDate_16");
        }

		// A blank line separates this block from earlier blocks in the log. It is followed by the
		// heading and the percentage applied.
		log.addMessageLine("");
		log.addMessageLinePlusNewLine(msg + " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": "
				+ perc + "%");
		try {
			long firstID, secondID;
			int i = 1;
			// The binding order must match the statement the caller prepared for this price type.
			// The session language id comes first, then three check dates. Rent, wash, weight and
			// easy care statements take two more dates. The customer id always comes last.
			stmt.setLong(i++, session.getCurrentLanguage().getID());

			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			if(price instanceof CustomerRentPrice || price instanceof CustomerWashPrice
				|| price instanceof CustomerWeightPrice || price instanceof CustomerEasyCarePrice){
				stmt.setDate(i++, checkDate);
				stmt.setDate(i++, checkDate);
			}
			stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();

			int cnt = 0;
			while (rs.next()) {
				// Every statement must share this column layout: columns 1 and 2 are the owner
				// ids, 3 is the current price, and 4 to 7 are the log texts. Columns from 8 on are
				// read only by the price type that needs them.
				firstID = rs.getLong(1);
				secondID = rs.getLong(2);
				double priceOld = rs.getDouble(3);
				String productCode = rs.getString(4);
				// A null code or description is logged as an empty string, so the price line is
				// still written.
				if(rs.wasNull()){
					productCode = "";
				}
				String productDesc = rs.getString(5);
				if(rs.wasNull()){
					productDesc = "";
				}
				String sizeCode = rs.getString(6);
				if(rs.wasNull()){
					sizeCode = "";
				}
				String finMethCode = rs.getString(7);
				if(rs.wasNull()){
					finMethCode = "";
				}
				// The percentage applies to the current price, then the result is rounded to the
				// given decimals. For example, 10.00 at 2.5 percent with 2 decimals gives 10.25. A
				// negative percentage lowers the price.
				double priceNew = ABSUtil.round(priceOld + (priceOld * perc / 100), decimals);
				// When rounding leaves the price unchanged, no row is inserted and the line is
				// logged as not updated.
				if(priceOld != priceNew){
					// The same price object and its owner objects are reused for every row. Each
					// row overwrites the fields that the insert reads, so every branch must set
					// all of its key fields before calling create.
					price.setPrice(priceNew);
					price.setStartDate(checkDate);

					if(price instanceof CustomerWashPrice){
						plpc.setID(firstID);
						((CustomerWashPrice) price).setProductListPerCustomer(plpc);
						((CustomerWashPrice) price).setPriceType(rs.getInt(8));
						try{
							pdCustomerWashPrice.create(trans, (CustomerWashPrice) price);
						} catch (Exception ex){
							// These field names and values must match the unique key of the table,
							// or the lookup will not find the conflicting row.
							String[] fields = { "Productlistpercustomer_Id", "Startdate", "Pricetype" };
							Object[] values = { firstID, checkDate, ((CustomerWashPrice) price).getPriceType() };
							long ID = HelperService.getIDByCode(trans,
									"CustomerWashPrice",
									"CustomerWashPrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerWashPrice.loadInfo(trans, (CustomerWashPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerRentPrice) {
						plpc.setID(firstID);
						((CustomerRentPrice) price).setProductListPerCustomer(plpc);
						
						((CustomerRentPrice) price).setChangesPerWeek(rs.getInt(8));
						((CustomerRentPrice) price).setTypeOfRent(rs.getInt(9));
						((CustomerRentPrice) price).setInvoiceFrequencyNumber(rs.getInt(10));
						try{
							pdCustomerRentPrice.create(trans, (CustomerRentPrice) price);
						} catch (Exception ex){
							String[] fields = { "Productlistpercustomer_Id", "Startdate", "Changesperweek", "Typeofrent", "Invoicefrequencynumber" };
							Object[] values = { firstID, checkDate,
									((CustomerRentPrice) price).getChangesPerWeek(),
									((CustomerRentPrice) price).getTypeOfRent(),
									((CustomerRentPrice) price).getInvoiceFrequencyNumber() };
							long ID = HelperService.getIDByCode(trans,
									"CustomerRentPrice",
									"CustomerRentPrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerRentPrice.loadInfo(trans, (CustomerRentPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					// Sales, replacement and image care prices are keyed by product and size. For
					// these, column 2 holds the size definition id.
					if (price instanceof CustomerSalesPrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerSalesPrice) price).setProduct(product);
						((CustomerSalesPrice) price).setSizeDefinition(size);
						((CustomerSalesPrice) price).setCustomerID(customerID);
						try{
							pdCustomerSalesPrice.create(trans, (CustomerSalesPrice) price);
						} catch (Exception ex){
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID,
									secondID,
									checkDate };
							long ID = HelperService.getIDByCode(trans,
									"CustomerSalesPrice",
									"CustomerSalesPrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerSalesPrice.loadInfo(trans, (CustomerSalesPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerReplacementPrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerReplacementPrice) price).setProduct(product);
						((CustomerReplacementPrice) price).setSizeDefinition(size);
						((CustomerReplacementPrice) price).setCustomerID(customerID);
						try{
							pdCustomerReplacementPrice.create(trans, (CustomerReplacementPrice) price);
						} catch (Exception ex){
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID,
									secondID, 
									checkDate };
							long ID = HelperService.getIDByCode(trans,
									"CustomerReplacementPrice",
									"CustomerReplacementPrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerReplacementPrice.loadInfo(trans, (CustomerReplacementPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					// The soil flag is true only when column 8 holds exactly "Y".
					if (price instanceof CustomerWeightPrice) {
						wcpc.setID(firstID);
						((CustomerWeightPrice) price).setWeighingCategPercustomer(wcpc);
						((CustomerWeightPrice) price).setSoil(rs.getString(8).equals("Y"));
						try{
							pdCustomerWeightPrice.create(trans, (CustomerWeightPrice) price);
						} catch (Exception ex){
							String[] fields = { "weighingcategpercustomer_id", "soil", "startdate" };
							Object[] values = { firstID, 
									((CustomerWeightPrice) price).isSoil(), 
									checkDate };
							long ID = HelperService.getIDByCode(trans,
									"CustomerWeightPrice",
									"CustomerWeightPrice_id",
									fields.length, fields,values);
							price.setID(ID);
							pdCustomerWeightPrice.loadInfo(trans, (CustomerWeightPrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerImageCarePrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerImageCarePrice) price).setProduct(product);
						((CustomerImageCarePrice) price).setSizeDefinition(size);
						((CustomerImageCarePrice) price).setCustomer(new Customer(customerID));
						try{
							pdCustomerImageCarePrice.create(trans, (CustomerImageCarePrice) price);
						} catch (Exception ex){
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID,
									secondID, 
									checkDate };
							long ID = HelperService.getIDByCode(trans,
									"CustomerImageCarePrice",
									"CustomerImageCarePrice_id",
									fields.length, fields, values);
							price.setID(ID);
							pdCustomerImageCarePrice.loadInfo(trans, (CustomerImageCarePrice) price);
							String message = msgDuplicatePriceFound + " " 
									+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
									+ " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
                    // Easy care prices are keyed only by the product list entry and the start
                    // date. No type-specific columns are read for them.
                    if(price instanceof CustomerEasyCarePrice){
                        plpc.setID(firstID);
                        ((CustomerEasyCarePrice) price).setProductListPerCustomer(plpc);
                        try{
                            pdCustomerEasyCarePrice.create(trans, (CustomerEasyCarePrice) price);
                        } catch (Exception ex){
                            String[] fields = { "Productlistpercustomer_Id", "startdate"};
                            Object[] values = { firstID, checkDate };
                            long ID = HelperService.getIDByCode(trans,
                                    "CustomerEasyCarePrice",
                                    "CustomerEasyCarePrice_id",
                                    fields.length, fields, values);
                            price.setID(ID);
                            pdCustomerEasyCarePrice.loadInfo(trans, (CustomerEasyCarePrice) price);
                            String message = msgDuplicatePriceFound + " " 
                                    + pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
                                    + " - " + price.getTimestamp();
                            log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
                            throw new ServerArchipelException(ex.getMessage());
                        }
                    }
					
					// The new price is logged only after a successful insert.
					log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, priceNew);
				} else {
					log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, msgNotUpd);
				}
				cnt++;
			}

			// No prices found
			if (cnt == 0) {
				log.addMessageLinePlusNewLine(resPrice.getString("msgNoPricesFound"));
				log.addMessageLinePlusNewLine(" ");
			}

		} catch (java.sql.SQLException ex) {
			// SQL errors go to the server exception handler. Exceptions of the type this method
			// declares are not caught here and reach the caller.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only the result set is closed here. The statement belongs to the caller, which may
			// reuse it for further calls.
			try{
				DbUtils.close(rs);
			} catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	
	/**
	 * Create the new wearer employment price at an anniversary date
	 */
	private void createWearerEmpPriceUpdateAtAnniversaryDate(Transaction trans, PreparedStatement stmt, 
			WearerEmpPrice price, WearerEmployment wearerEmp, long customerID, double perc, 
			int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException {
		ResultSet rs = null;
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
		
		log.addMessageLine("");
		log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_11") + " " 
				+ resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": " + perc + "%");
		try {
			int i = 1;
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();

			// Unlike the customer price variant, an empty result writes no no-prices line, so only
			// the heading appears in the log.
			while (rs.next()) {
				// The single employment object is re-pointed at each row's id before it is
				// attached to the reused price object.
				wearerEmp.setID(rs.getLong(1));
				double priceOld = rs.getDouble(2);
				long wearerNumber = rs.getLong(3);
				String wearerName = rs.getString(4);
				int sequence = rs.getInt(5);
				
				// Same rounding rule as for customer prices. For example, 20.00 at 3 percent with
				// 2 decimals gives 20.60.
				double priceNew = ABSUtil.round(priceOld + (priceOld * perc / 100), decimals);
				if(priceOld != priceNew){
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					price.setWearerEmployment(wearerEmp);
					try{
						pdWearerEmpPrice.create(trans, price);
					} catch (Exception ex){
						String[] fields = { "weareremployment_id", "startdate"};
						Object[] values = { price.getWearerEmployment().getID(), checkDate };
						long ID = HelperService.getIDByCode(trans,
								"WearerEmpPrice",
								"WearerEmpPrice_id",
								fields.length, fields, values);
						price.setID(ID);
						pdWearerEmpPrice.loadInfo(trans, price);
						String message = resPrice.getString("msgDuplicatePriceFound") + " " 
								+ pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID())
								+ " - " + price.getTimestamp();
						// The wearer number, name and sequence fill the product, description and
						// size columns of the log. The remaining text columns are left empty.
						log.addLinePrice(String.valueOf(wearerNumber), wearerName, String.valueOf(sequence), 
								"", "", "", "", priceOld, message);
						throw new ServerArchipelException(ex.getMessage());
					}
					log.addLinePrice(String.valueOf(wearerNumber), wearerName, String.valueOf(sequence), 
							"", "", "", "", priceOld, priceNew);
				} else {
					log.addLinePrice(String.valueOf(wearerNumber), wearerName, String.valueOf(sequence), 
							"", "", "", "", priceOld, msgNotUpd);
				}

			}

		} catch (java.sql.SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try{
				DbUtils.close(rs);
			} catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Creates new default wearer prices for the wearer functions of a customer, raised by the specified percent, starting at the given date.
	 */
	
	private void createWearerFunctionPriceUpdateAtAnniversaryDate(Transaction trans, PreparedStatement stmt, DefaultWearerPrice price, WearerFunction wearerFunction, long customerID, double perc, int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException 
	{
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");

		log.addMessageLine("");
		log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_11") +  " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") +": " + perc + "%");

		ResultSet rs = null;
		try {
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				wearerFunction.setID(rs.getLong(1));				
				double priceOld =  rs.getDouble(2);
				wearerFunction.setCode(rs.getString(3));
				wearerFunction.setDescription(rs.getString(4));
				
				// Worked example: priceOld 12.50, perc 3, decimals 2 gives 12.50 + 0.375 = 12.875,
				// rounded by ABSUtil.round to 2 places. A negative perc lowers the price; perc 0
				// always leaves it unchanged.
				double priceNew = ABSUtil.round(priceOld + priceOld * perc/100, decimals);
				
				// Rows whose rounded price equals the old one get no new record, so a tiny percent
				// on a small price is logged as not updated instead of inserted.
				if (priceOld != priceNew) {
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					price.setWearerFunction(wearerFunction);
	
					try  {
						// The same price and wearerFunction objects are reused for every row; only
						// price, start date and function are set here, so any other field left on
						// them carries into each insert.
						pdDefaultWearerPrice.create(trans, price);
						
					} catch (Exception ex) {
						// look up the price that already exists with the same start date,
						// log who created it and abort with the error
						
						String fields[] ={"wearerfunction_id", "startdate"};
						Object values[] = {price.getWearerFunction().getID(), checkDate};

						// Any failure of create is treated as a clash on (wearerfunction_id,
						// startdate); the existing row is looked up by those two columns so its
						// creator can be logged.
						long ID = HelperService.getIDByCode(trans, "defaultwearerprice", "defaultwearerprice_id", fields.length, fields, values);
						price.setID(ID);

						pdDefaultWearerPrice.loadInfo(trans, price);
						String message = resPrice.getString("msgDuplicatePriceFound") +" " + pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID()) + " - " + price.getTimestamp();
						
						 log.addLinePrice("","","", "",
								priceOld, message);
						 
						// The first failed insert ends the whole run with the original message;
						// rows after it are neither priced nor logged.
						throw new ServerArchipelException(ex.getMessage());
					}			
						
					log.addLinePrice("","","", "","",
							"",
							"",
							priceOld, priceNew);
				} else {
					log.addLinePrice("","","", "","",
							"",
							"",
							priceOld, msgNotUpd);
				}
			}
		} catch (SQLException ex) {
			// SQL errors from binding, the query or the cursor go to the server handler instead of
			// being thrown, so this method can return normally after a partial run.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The result set is closed here, but the statement is not; it belongs to the caller
			// and may be reused.
			try { DbUtils.close(rs);} catch (Exception ex) {ExceptionHandlerServer.handle(ex); };	
		}
	}

	/**
	 * Same anniversary update as for wearer functions, applied to the prices of each wearer
	 * inventory item of the customer.
	 */
	private void createWearerInvPriceUpdateAtAnniversaryDate(Transaction trans, PreparedStatement stmt, WearerInvPrice price, WearerInventory wearerInv, long customerID, double perc, int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException 
	{

		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");

		log.addMessageLine("");
		log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_12") +  " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") +": " + perc + "%");

		ResultSet rs = null;
		try {
			int i = 1;
			// Parameter order must match the caller's query: language first, then seven dates,
			// then the customer, unlike the wearer function query, which takes the customer first.
			stmt.setLong(i++, session.getCurrentLanguage().getID());
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setLong(i++, customerID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				wearerInv.setID(rs.getLong(1));				
				double priceOld =  rs.getDouble(2);
				long wearerNumber = rs.getLong(3);
				String wearerName = rs.getString(4);
				// Missing product, size or finishing method values become empty strings so the log
				// columns stay aligned.
				String productCode = rs.getString(5);	if (rs.wasNull()) productCode="";
				String productDesc = rs.getString(6);	if (rs.wasNull()) productDesc="";
				String sizeCode = rs.getString(7);		if (rs.wasNull()) sizeCode="";
				String finMethCode = rs.getString(8);	if (rs.wasNull()) finMethCode="";
				
				double priceNew = ABSUtil.round(priceOld + priceOld * perc/100, decimals);
				
				if (priceOld != priceNew) {
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					price.setWearerInventory(wearerInv);
	
					try  {
						pdWearerInvPrice.create(trans, price);
					} catch (Exception ex) {
						// look up the price that already exists with the same start date,
						// log who created it and abort with the error
						String fields[] ={"wearerinventory_id", "startdate"};
						Object values[] = {price.getWearerInventory().getID(), checkDate};

						// Both table and column names are passed to a lookup by the pair
						// (wearerinventory_id, startdate), the same key that blocks a second price
						// on one start date.
						long ID = HelperService.getIDByCode(trans, "WearerInvPrice", "WearerInvPrice_id", fields.length, fields, values);
						price.setID(ID);

						pdWearerInvPrice.loadInfo(trans, price);
						String message = resPrice.getString("msgDuplicatePriceFound") +" " + pdSysUserProfile.getUserNameByID(trans, price.getSystemUserID()) + " - " + price.getTimestamp();
						
						log.addLinePrice(String.valueOf(wearerNumber), 
								wearerName, 
								"", 
								productCode, 
								productDesc, 
								sizeCode, 
								finMethCode,
								priceOld, message);
						throw new ServerArchipelException(ex.getMessage());
					}					

					log.addLinePrice(String.valueOf(wearerNumber), 
							wearerName, 
							"", 
							productCode, 
							productDesc, 
							sizeCode, 
							finMethCode,
							priceOld, priceNew);
				} else {
						log.addLinePrice(String.valueOf(wearerNumber), 
								wearerName, 
								"", 
								productCode, 
								productDesc, 
								sizeCode, 
								finMethCode,
								priceOld, msgNotUpd);
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try { DbUtils.close(rs);} catch (Exception ex) {ExceptionHandlerServer.handle(ex); };	
		}
	}

  /**
   * Loads the general price list entries that take part in an automatic
   * price update, filtered by the given ranges.
   */
  public ArrayList getProductsForPriceUpdateGPL(Transaction trans,
      int priceTypeID, int priceUpdateListType, boolean allPriceIndexCodes,
      String fromPriceIndexCode, String toPriceIndexCode,
      boolean allPriceList, String fromPriceCode, String toPriceCode,
      boolean allProductGroups, boolean allProducts, boolean allSizes,
      boolean allFinishingMethods, boolean allWeighingCategories,
      boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges,
      String fromProductGroupCode, String toProductGroupCode,
      String fromProductCode, String toProductCode, String fromSizeCode,
      String toSizeCode, String fromFinishingMethodCode,
      String toFinishingMethodCode, String fromWeighingCategoryCode,
      String toWeighingCategoryCode, long fromChanges, long toChanges,
      long fromFrequency, long toFrequency, String fromRepairTypeCode,
      String toRepairTypeCode, String fromSpecialChargeCode,
      String toSpecialChargeCode, boolean applyCurrency, long currencyID,
      long chainID, Date startDate, Date undoPriceUpdateDate) throws ServerArchipelException {
    ArrayList al = null;
    String sqlStatement = "";
    String priceTypeName = "err";
    String orderby2 = "";
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The session must be set before this call. Its current language chooses the description
    // sub-select and is attached to every product description built below.
    long languageID = session.getCurrentLanguage().getID();
    con = trans.getConnection();
    switch (priceTypeID) {
    case 1:
      priceTypeName = "WASH";
      // The table name is built from priceTypeName, so "WASH" reads GENERALWASHPRICE. Only lists
      // that are active, have AUTOPRICEUPDATE set and match the bound price type take part.
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE"
          + " ,x.SIZEDEFINITION_ID, s.CODE"
          + " ,x.FINISHINGMETHOD_ID, f.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID)) + " from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p, PRODUCTGROUP g, SIZEDEFINITION s "
              + ", FINISHINGMETHOD f "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE, f.CODE";
      break;
    case 2:
      priceTypeName = "RENT";
      // Rent rows also select CHANGESPERWEEK and the invoice frequency number. The rent branch of
      // the row builder reads these two columns between the finishing method code and the
      // description.
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE"
          + " ,x.SIZEDEFINITION_ID, s.CODE"
          + " ,x.FINISHINGMETHOD_ID, f.CODE"
          + " ,x.CHANGESPERWEEK, x.invoicefrequencynumber, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID))
              + "from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p, PRODUCTGROUP g, SIZEDEFINITION s "
              + ", FINISHINGMETHOD f "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE, f.CODE ";
      break;
    case 3:
      priceTypeName = "REPLACEMENT";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE"
          + " ,x.SIZEDEFINITION_ID, s.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID))
              + " from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p"
              + ", PRODUCTGROUP g"
              + ", SIZEDEFINITION s "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 4:
      priceTypeName = "SALES";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE"
          + " ,x.SIZEDEFINITION_ID, s.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID))
              + " from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p"
              + ", PRODUCTGROUP g"
              + ", SIZEDEFINITION s "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 5:
      priceTypeName = "WEIGHT";
      // List type 5 selects soiled weight prices and any other list type selects non-soiled ones.
      // The literal is placed directly into the SQL, so it takes no parameter slot. setSoil below
      // uses the same test.
      String soil = priceUpdateListType == 5 ? "'Y'" : "'N'";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.WEIGHINGCATEGORY_ID, w.CODE from GENERAL"
          + priceTypeName + "PRICE x "
          + ", GENERALPRICELIST l " + ", WEIGHINGCATEGORY w "
          + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
          + "and x.WEIGHINGCATEGORY_ID = w.WEIGHINGCATEGORY_ID "
          + "and w.ACTIVE='Y' " + "and x.SOIL=" + soil + " "
          + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
          + "and l.PRICETYPE=? ";
      orderby2 = ",w.CODE ";
      break;
    case 6:
      priceTypeName = "REPAIR";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.REPAIRTYPE_ID, t.CODE from GENERAL"
          + priceTypeName + "PRICE x " + ", GENERALPRICELIST l "
          + ", REPAIRTYPE t "
          + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
          + "and x.REPAIRTYPE_ID = t.REPAIRTYPE_ID " + "and t.ACTIVE='Y' "
          + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
          + "and l.PRICETYPE=? ";
      orderby2 = ",t.CODE ";
      break;
    case 7:
      priceTypeName = "EMBLEM";
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE, "
          + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
              "PRODUCT", String.valueOf(languageID))
              + "from GENERAL"
              + priceTypeName
              + "PRICE x "
              + ", GENERALPRICELIST l "
              + ", PRODUCT p"
              + ", PRODUCTGROUP g"
              + ", SIZEDEFINITION s "
              + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
              + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
              + "and x.PRODUCT_ID=p.PRODUCT_ID "
              + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
              + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
              + "and l.PRICETYPE=? ";
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 10:
      priceTypeName = "SPECIALCHARGE";
      // Only special charges with a fixed amount are selected.
      sqlStatement = "select distinct x.GENERALPRICELIST_ID, l.CODE"
          + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE"
          + " ,x.Specialcharge_Id, s.CODE from GENERAL"
          + priceTypeName + "PRICE x "
          + ", GENERALPRICELIST l "
          + ", SPECIALCHARGE s "
          + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
          + " and x.Specialcharge_Id = s.Specialcharge_Id"
          + " and s.fixedamount = 'Y' "
          + " and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
          + " and l.PRICETYPE=? ";

      orderby2 = ",s.CODE ";
      break;
    case 9:
      priceTypeName = "INSURANCE";
      sqlStatement =
          "select distinct "
              + "       x.GENERALPRICELIST_ID, l.CODE"
              + ", l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE "
              + "       , x.PRODUCT_ID, p.CODE "
              + "       , x.SIZEDEFINITION_ID, s.CODE "
              + "       , x.FINISHINGMETHOD_ID, f.CODE "
              + "       , "
              + PersistenceDelegate
                  .getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT",
                      String.valueOf(languageID)) + " from GENERAL"
                      + priceTypeName + "PRICE x " + "      , GENERALPRICELIST l "
                      + "      , PRODUCT p, PRODUCTGROUP g, SIZEDEFINITION s, FINISHINGMETHOD f "
                      + "where x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                      + "and p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                      + "and x.PRODUCT_ID = p.PRODUCT_ID "
                      + "and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID "
                      + "and x.FINISHINGMETHOD_ID = f.FINISHINGMETHOD_ID "
                      + "and l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 "
                      + "and l.PRICETYPE = ? ";
      orderby2 = ",p.CODE, s.CODE, f.CODE ";
      break;
    }
    // A chain id of zero or less means no chain filter and no parameter.
    if (chainID > 0) {
      sqlStatement += " and l.CHAIN_ID=? ";
    }
    // When a date is given, only prices starting on that date are returned, which lets an earlier
    // price update be undone.
    if (undoPriceUpdateDate != null) {
      sqlStatement += " and x.STARTDATE=? ";
    }

    // When both price index bounds are null, only lists without a price index code are selected
    // and no parameter is added. Otherwise a closed range is used, and lists with a null code are
    // excluded.
    if (!allPriceIndexCodes) {
      sqlStatement +=
          (fromPriceIndexCode == null && toPriceIndexCode == null ? " and l.PRICEINDEXCODE is NULL " : " and l.priceindexcode>=? and l.priceindexcode<=? and l.PRICEINDEXCODE is NOT NULL ");
    }

    // The currency filter applies only when it is requested and a positive currency id is
    // supplied; otherwise lists of every currency are returned.
    if (applyCurrency && currencyID > 0) {
      sqlStatement += " and l.CURRENCY_ID=? ";
    }
    if (!allPriceList) {
      sqlStatement += "and l.CODE>=? and l.CODE<=? ";
    }
    if (!allProductGroups) {
      sqlStatement += "and g.CODE>=? and g.CODE<=? ";
    }
    if (!allProducts) {
      sqlStatement += "and p.CODE>=? and p.CODE<=? ";
    }
    if (!allSizes) {
      sqlStatement += "and s.CODE>=? and s.CODE<=? ";
    }
    if (!allFinishingMethods) {
      sqlStatement += "and f.CODE>=? and f.CODE<=? ";
    }
    if (!allWeighingCategories) {
      sqlStatement += "and w.CODE>=? and w.CODE<=? ";
    }
    if (!allSpecialCharges) {
      sqlStatement += "and s.CODE>=? and s.CODE<=? ";
    }
    // Wash list types map to a price type on the row: 1 to 1, 13 to 2, 15 to 4 and 24 to 5. The
    // same mapping is applied again to the built GeneralWashPrice.
    if (priceUpdateListType == 1) {
      sqlStatement += "and x.PRICETYPE = 1 ";
    }
    if (priceUpdateListType == 13) {
      sqlStatement += "and x.PRICETYPE = 2 ";
    }
    if (priceUpdateListType == 15) {
      sqlStatement += "and x.PRICETYPE = 4 ";
    }
    if (priceUpdateListType == 24) {
      sqlStatement += "and x.PRICETYPE = 5 ";
    }

    // The list type is translated into a TYPEOFRENT value; for example, list type 17 selects rent
    // type 5 and 14 selects 6. The row builder below repeats the same mapping for setTypeOfRent,
    // so any change here must be made in both places.
    if (priceTypeID == 2) {
      sqlStatement += "and x.TYPEOFRENT = ";
      switch (priceUpdateListType) {
      case 2:
        sqlStatement += "1 ";
        break;
      case 3:
        if (allChanges) {
          sqlStatement += "2 ";
        } else {
          // The changes-per-week range is added only for list type 3 with allChanges false; list
          // type 4 always adds one. Both cases consume two long parameters in the binding section.
          sqlStatement += "2 and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        }
        break;
      case 4:
        sqlStatement += "4 and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        break;
      case 14:
        sqlStatement += "6 ";
        break;
      case 16:
        sqlStatement += "7 ";
        break;
      case 17:
        sqlStatement += "5 ";
        break;
      case 21:
        sqlStatement += "8 ";
        break;
      case 22:
        sqlStatement += "9 ";
        break;
      case 23:
        sqlStatement += "10 ";
        break;
      }
    }
    if (priceTypeID == 6 && !allRepairTypes) {
      sqlStatement += "and t.CODE>=? and t.CODE<=? ";
    }
    // The ORDER BY is appended last because every filter fragment has to come before it in the
    // statement. Results always sort by price list code first, then by the item codes chosen for
    // the price type.
    String orderby = " order by l.CODE" + orderby2;
    sqlStatement += orderby;

    try {
      stmt = con.prepareStatement(sqlStatement);

      // The bind sequence below must follow exactly the order in which the filter fragments were
      // appended above. Each "?" is numbered by position, so inserting or reordering one fragment
      // without the matching setter shifts every later parameter.
      int param = 1;
      // The price type is always the first parameter, matching the l.PRICETYPE placeholder that
      // ends every base query.
      stmt.setLong(param++, priceTypeID);
      if (chainID > 0) {
        stmt.setLong(param++, chainID);
      }
      if (undoPriceUpdateDate != null) {
        stmt.setDate(param++, undoPriceUpdateDate);
      }
      // The range parameters are bound only when both bounds are given. This mirrors the null/null
      // case above, which adds no placeholder.
      if (!allPriceIndexCodes && fromPriceIndexCode != null
          && toPriceIndexCode != null) {
        stmt.setString(param++, fromPriceIndexCode);
        stmt.setString(param++, toPriceIndexCode);
      }
      if (applyCurrency && currencyID > 0) {
        stmt.setLong(param++, currencyID);
      }
      if (!allPriceList) {
        stmt.setString(param++, fromPriceCode);
        stmt.setString(param++, toPriceCode);
      }
      if (!allProductGroups) {
        stmt.setString(param++, fromProductGroupCode);
        stmt.setString(param++, toProductGroupCode);
      }
      if (!allProducts) {
        stmt.setString(param++, fromProductCode);
        stmt.setString(param++, toProductCode);
      }
      if (!allSizes) {
        stmt.setString(param++, fromSizeCode);
        stmt.setString(param++, toSizeCode);
      }
      if (!allFinishingMethods) {
        stmt.setString(param++, fromFinishingMethodCode);
        stmt.setString(param++, toFinishingMethodCode);
      }
      if (!allWeighingCategories) {
        stmt.setString(param++, fromWeighingCategoryCode);
        stmt.setString(param++, toWeighingCategoryCode);
      }

      if (!allSpecialCharges) {
        stmt.setString(param++, fromSpecialChargeCode);
        stmt.setString(param++, toSpecialChargeCode);
      }
      if (priceUpdateListType == 3
          && !allChanges) {
        stmt.setLong(param++, fromChanges);
        stmt.setLong(param++, toChanges);
      }
      if (priceUpdateListType == 4) {
        stmt.setLong(param++, fromFrequency);
        stmt.setLong(param++, toFrequency);
      }
      if (priceTypeID == 6 && !allRepairTypes) {
        stmt.setString(param++, fromRepairTypeCode);
        stmt.setString(param++, toRepairTypeCode);
      }

      rs = stmt.executeQuery();
      // The fetch size is only a driver hint and may be 0; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        // Column reading restarts at 1 for each row and walks the select list in the exact order
        // used by the matching query. The first six columns are the same in every query: list id,
        // code, description, price index code, currency id and lock date.
        param = 1;
        GeneralPriceList generalPriceList =
            new GeneralPriceList(rs.getLong(param++));
        generalPriceList.setCode(rs.getString(param++));
        generalPriceList.setDescription(rs.getString(param++));
        generalPriceList.setPriceIndexCode(rs.getString(param++));
        generalPriceList.setCurrency(new Currency(rs.getLong(param++)));
        generalPriceList.setPriceUpdateLockDate(rs.getDate(param++));

        // the kind of price built from the row depends on the price update list type
        switch (priceUpdateListType) {
        case 2:
        case 3:
        case 4:
        case 14:
        case 16:
        case 17:
        case 21:
        case 22:
        case 23: {
          GeneralRentPrice gp = new GeneralRentPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          gp.setFinishingMethod(new FinishingMethod(rs.getLong(param++)));
          gp.getFinishingMethod().setCode(rs.getString(param++));
          // This mirrors the TYPEOFRENT filter above, so each object carries the rent type it was
          // selected by.
          int rentType = 0;
          if (priceUpdateListType == 2) {
            rentType = 1;
          } else if (priceUpdateListType == 3) {
            rentType = 2;
          } else if (priceUpdateListType == 4) {
            rentType = 4;
          } else if (priceUpdateListType == 17) {
            rentType = 5;
          } else if (priceUpdateListType == 14) {
            rentType = 6;
          } else if (priceUpdateListType == 16) {
            rentType = 7;
          } else if (priceUpdateListType == 21) {
            rentType = 8;
          } else if (priceUpdateListType == 22) {
            rentType = 9;
          } else if (priceUpdateListType == 23) {
            rentType = 10;
          }
          
          gp.setTypeOfRent(rentType);
          // These two columns exist only in the rent select, so this branch depends on that query
          // having been run.
          gp.setChangesPerWeek(rs.getInt(param++));
          gp.setInvoiceFrequencyNumber(rs.getInt(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));

          al.add(gp);
        }
          break;

        case 5:
        case 6: {
          GeneralWeightPrice wp = new GeneralWeightPrice();
          wp.setGeneralPriceList(generalPriceList);
          wp.setWeighingCategory(new WeighingCategory(rs.getLong(param++)));
          wp.getWeighingCategory().setCode(rs.getString(param++));
          // This matches the SOIL literal chosen when the weight query was built.
          wp.setSoil(priceUpdateListType == 5);

          al.add(wp);
        }
          break;
        case 7: {
          GeneralSalesPrice gp = new GeneralSalesPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));

          al.add(gp);
        }
          break;
        case 8: {
          GeneralReplacementPrice gp = new GeneralReplacementPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));
          al.add(gp);
        }
          break;
        case 9: {
          GeneralRepairPrice gp = new GeneralRepairPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setRepairType(new RepairType(rs.getLong(param++)));
          gp.getRepairType().setCode(rs.getString(param++));
          al.add(gp);
        }
          break;
        case 10: {
          GeneralEmblemPrice gp = new GeneralEmblemPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));
          al.add(gp);
        }
          break;
        case 20: {
          GeneralSpecialChargePrice wp = new GeneralSpecialChargePrice();
          wp.setGeneralPriceList(generalPriceList);
          wp.setSpecialCharge(new SpecialCharge(rs.getLong(param++)));
          wp.getSpecialCharge().setCode(rs.getString(param++));
          al.add(wp);
        }
          break;
        case 1:
        case 13:
        case 15:
        case 24: {
          GeneralWashPrice gp = new GeneralWashPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          gp.setFinishingMethod(new FinishingMethod(rs.getLong(param++)));
          gp.getFinishingMethod().setCode(rs.getString(param++));
          String desc = rs.getString(param++);
          gp
              .getProduct()
              .addDescription(
                  new DescriptionObject('X',
                      session.getCurrentLanguage(), desc));
          // This must stay in step with the x.PRICETYPE filters added for list types 1, 13, 15 and
          // 24.
          if (priceUpdateListType == 1) {
            gp.setPriceType(1);
          } else if (priceUpdateListType == 13) {
            gp.setPriceType(2);
          } else if (priceUpdateListType == 15) {
            gp.setPriceType(4);
          } else if (priceUpdateListType == 24) {
            gp.setPriceType(5);
          }
          al.add(gp);
        }
          break;
        case 18:
        case 19:
        case 26:
        case 27:
          // This block has no braces, so gp is scoped to the whole switch. That is why the other
          // branches declare their variables inside their own blocks.
          GeneralInsurancePrice gp = new GeneralInsurancePrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(param++)));
          gp.getProduct().setCode(rs.getString(param++));
          gp.setSizeDefinition(new SizeDefinition(rs.getLong(param++)));
          gp.getSizeDefinition().setCode(rs.getString(param++));
          gp.setFinishingMethod(new FinishingMethod(rs.getLong(param++)));
          gp.getFinishingMethod().setCode(rs.getString(param++));
          gp.getProduct().addDescription(
              new DescriptionObject('X',
                  session.getCurrentLanguage(), rs.getString(param++)));
          al.add(gp);
          break;

        default:
          break;
        }
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      // Only the result set and statement are closed here. The connection belongs to the
      // transaction and stays open.
      DbUtils.close(rs, stmt);
    }
    return al;
  }

	/**
	 * Reads the latest general price matching the given keys into genericPrice.
	 * Returns 2 when a price was found, 1 otherwise.
	 */
	public int getLastPriceForUpdateGPL(Transaction trans, long gplID,
			long productID, long sizeID, long finishingMethodID,
			boolean bPriorTo, GenericPrice genericPrice, int priceType,
			int priceUpdateListType, boolean applyCurrency, long currencyID,
			Date startDate) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rsPrice = null;
		String sqlStatement = "";
		String sqlStatement2 = "";
		int iRet = 1;
		String priorTo = null;
		String priceTypeName = "err";

		/*
		 * retrieving last price for gplID and the keys of the given price type
		 */
		switch (priceType) {
		case 1:
			priceTypeName = "WASH";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append(", FINISHINGMETHOD f ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").append("and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ").toString();
			if (priceUpdateListType == 1) {
				sqlStatement += "and x.PRICETYPE = 1 ";
			}
			if (priceUpdateListType == 13) {
				sqlStatement += "and x.PRICETYPE = 2 ";
			}
			if (priceUpdateListType == 15) {
				sqlStatement += "and x.PRICETYPE = 4 ";
			}
			if (priceUpdateListType == 24) {
				sqlStatement += "and x.PRICETYPE = 5 ";
			}

			// Opens the subquery that picks the newest STARTDATE for the same keys; its PRICETYPE
			// filter mirrors the outer one so the maximum is taken only among rows of that price
			// type.
			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? " + "and FINISHINGMETHOD_ID=? ";
			if (priceUpdateListType == 1) {
				sqlStatement2 += "and PRICETYPE = 1 ";
			}
			if (priceUpdateListType == 13) {
				sqlStatement2 += "and PRICETYPE = 2 ";
			}
			if (priceUpdateListType == 15) {
				sqlStatement2 += "and PRICETYPE = 4 ";
			}
			if (priceUpdateListType == 24) {
				sqlStatement2 += "and PRICETYPE = 5 ";
			}
			break;
		case 2:
			priceTypeName = "RENT";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append(", FINISHINGMETHOD f ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").append("and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ").append("and x.TYPEOFRENT=? ").toString();

			// CHANGESPERWEEK is only a key for update list types 3 and 4; the same test must guard
			// the bind below, or the placeholder count and the bound values drift apart.
			if (priceUpdateListType == 3 || priceUpdateListType == 4) {
				sqlStatement += "and x.CHANGESPERWEEK=? ";
			}

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? " + "and FINISHINGMETHOD_ID=? " + "and TYPEOFRENT=? ";
			if (priceUpdateListType == 3 || priceUpdateListType == 4) {
				sqlStatement2 += "and CHANGESPERWEEK=? ";
			}
			break;
		case 3:
			priceTypeName = "REPLACEMENT";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? ";
			break;
		case 4:
			priceTypeName = "SALES";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? ";
			break;
		case 6:
			priceTypeName = "REPAIR";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID, x.PRICEPERMINUTE from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l ").append(", REPAIRTYPE t ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.REPAIRTYPE_ID=? ").append("and t.REPAIRTYPE_ID=x.REPAIRTYPE_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and REPAIRTYPE_ID=? ";
			break;
		case 7:
			priceTypeName = "EMBLEM";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append(", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("and x.GENERALPRICELIST_ID=? ").append("and x.PRODUCT_ID=? ").append("and x.PRODUCT_ID=p.PRODUCT_ID ").append("and x.SIZEDEFINITION_ID=? ").append("and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "where GENERALPRICELIST_ID=? " + "and PRODUCT_ID=? " + "and SIZEDEFINITION_ID=? ";
			break;
		case 9:
			priceTypeName = "INSURANCE";
			sqlStatement = new StringBuilder().append("select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL").append(priceTypeName).append("PRICE x ").append("     , GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s, FINISHINGMETHOD f ").append("where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ").append("      and x.GENERALPRICELIST_ID = ? ").append("      and x.PRODUCT_ID = ? ").append("      and x.PRODUCT_ID = p.PRODUCT_ID ").append("      and x.SIZEDEFINITION_ID = ? ").append("      and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID ").append("      and x.FINISHINGMETHOD_ID = ? and x.FINISHINGMETHOD_ID = f.FINISHINGMETHOD_ID ").toString();

			sqlStatement2 += "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " + "                   where GENERALPRICELIST_ID = ? " + "                   and PRODUCT_ID = ? " + "                   and SIZEDEFINITION_ID = ? " + "                   and FINISHINGMETHOD_ID = ? ";
			break;
		default:
			break;
		}
		// apply currency
		if (applyCurrency && currencyID > 0) {
			sqlStatement += " and l.CURRENCY_ID=? ";
		}
		// The inner "max(STARTDATE)" subquery is appended last and closed by one ")" below, so
		// every filter on the outer row, including currency, must be added before this line.
		sqlStatement += sqlStatement2;
		priorTo = " and STARTDATE <= ?";
		try {
			if (bPriorTo) {
				sqlStatement += priorTo + ")";
			} else {
				sqlStatement += ")";
			}

			con = trans.getConnection();
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in exactly the order the placeholders were appended: outer
			// keys, outer currency, then the same keys again for the subquery, then the optional
			// start date. Example for a rent price with list type 3, currency and bPriorTo set:
			// gpl, product, size, finishing, typeOfRent, changesPerWeek, currency, then the six
			// keys again and the date, 14 in all.
			int next = 1;
			stmt.setLong(next++, gplID);
			if (priceType == 1
					|| priceType == 2
					|| priceType == 4
					|| priceType == 3
					|| priceType == 7
					|| priceType == 9) {
				stmt.setLong(next++, productID);
				stmt.setLong(next++, sizeID);
			}
			if (priceType == 1
					|| priceType == 2
					|| priceType == 9) {
				stmt.setLong(next++, finishingMethodID);
			}
			// The typeOfRent placeholder is always added for price type 2, so a rent call needs a
			// GeneralRentPrice here; otherwise the statement has unbound parameters and the
			// failure ends in the catch, returning 1.
			if (priceType == 2 && genericPrice instanceof GeneralRentPrice) { //for
																	   // rent
																	   // price
																	   // add
																	   // more
																	   // params
				GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
				stmt.setLong(next++, grp.getTypeOfRent());
				if (priceUpdateListType == 3 || priceUpdateListType == 4) {
					stmt.setLong(next++, grp.getChangesPerWeek());
				}
			}

			// For repair prices productID is bound to REPAIRTYPE_ID, since that query has no
			// product or size keys.
			if (priceType == 6) {
				stmt.setLong(next++, productID);
			}

			// Currency is bound only in the outer part; the subquery has no currency filter, so
			// the newest date is chosen across all currencies of the list.
			if (applyCurrency && currencyID > 0) {
				stmt.setLong(next++, currencyID);
			}

			stmt.setLong(next++, gplID);
			if (priceType == 1
					|| priceType == 2
					|| priceType == 4
					|| priceType == 3
					|| priceType == 7
					|| priceType == 9) {
				stmt.setLong(next++, productID);
				stmt.setLong(next++, sizeID);
			}
			if (priceType == 1
					|| priceType == 2
					|| priceType == 9) {
				stmt.setLong(next++, finishingMethodID);
			}
			if (priceType == 2 && genericPrice instanceof GeneralRentPrice) { //for
																	   // rent
																	   // price
																	   // add
																	   // more
																	   // params
				GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
				stmt.setLong(next++, grp.getTypeOfRent());
				if (priceUpdateListType == 3 || priceUpdateListType == 4) {
					stmt.setLong(next++, grp.getChangesPerWeek());
				}
			}
			if (priceType == 6) {
				stmt.setLong(next++, productID);
			}

			// The start date bounds only the subquery, giving the newest price valid on or before
			// that date rather than the newest overall.
			if (bPriorTo) {
				stmt.setDate(next++, startDate);
			}

			rsPrice = stmt.executeQuery();

			// No row means no price for these keys (or an unknown priceType), and genericPrice is
			// left untouched.
			if (!rsPrice.next()) {
				return 1;
			}

			// Column positions follow the select list; the fourth column PRICEPERMINUTE exists
			// only in the repair query.
			next = 1;
			genericPrice.setPrice(rsPrice.getDouble(next++));
			genericPrice.setStartDate(rsPrice.getDate(next++));
			genericPrice.getGeneralPriceList()
					.setCurrency(new Currency(rsPrice.getLong(next++)));
			if (priceType == 6
					&& genericPrice instanceof GeneralRepairPrice) {
				GeneralRepairPrice grp = (GeneralRepairPrice) genericPrice;
				grp.setPricePerMinute(rsPrice.getDouble(next++));
			}

			iRet = 2;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			iRet = 1;
		} finally {
			// The connection belongs to the transaction and is not closed here; only the result
			// set and statement are.
			try {
				if (rsPrice != null) {
					rsPrice.close();
				}
				rsPrice = null;
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return iRet;
	}

	/**
	 * Returns the active customers of a business unit that match the given
	 * filters, or null when the query could not be prepared.
	 */
	public ArrayList getCustomersForPriceUpdate(Transaction trans,
			long businessUnitID, boolean allMarketSegments,
			String fromMarketSegmentCode, String toMarketSegmentCode,
			boolean allChains, String fromChainCode, String toChainCode,
			boolean allCustomers, long minCustomerNumber,
			long maxCustomerNumber, boolean applyCurrency, long currencyID,
			Date startDate, boolean updateMoreCustomerPriceListType,
			boolean allPriceIndexCodes, String priceIndexCode, int priceType)
			throws ServerArchipelException {
		ArrayList al = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		Customer customer = null;

		con = trans.getConnection();
		// With updateMoreCustomerPriceListType the customers are joined to their per-customer
		// price lists, one row per matching price list, instead of to market segments, and the
		// date-active check is left out.
		sqlStatement = new StringBuilder().append("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, c.CURRENCY_ID ").append(updateMoreCustomerPriceListType ? ", plc.PRICEUPDATELOCKDATE, plc.PRICELISTPERCUSTOMER_ID, plc.PRICETYPE, plc.PRICEINDEXCODE, plc.GENERALPRICELIST_ID " : "").append(" from CUSTOMER c left outer join CHAIN ch on c.chain_id = ch.chain_id, ").append(" V_CUSTOMERSPERBUSINESSUNITDI cb, ").append(updateMoreCustomerPriceListType ? "PRICELISTPERCUSTOMER plc " : "MARKETSEGMENT m ").append("where c.CUSTOMER_ID=cb.CUSTOMER_ID and c.ACTIVE='Y' ").append(!updateMoreCustomerPriceListType ? " and c.DATEACTIVE <= ? and c.DATEINACTIVE >= ? " : "").append("and cb.BUSINESSUNIT_ID = ? ").append(updateMoreCustomerPriceListType ? " and plc.CUSTOMER_ID=c.CUSTOMER_ID and plc.PRICETYPE=? " + (priceIndexCode != null ?
				  " and plc.PRICEINDEXCODE=? " :
				  !allPriceIndexCodes ? " and plc.PRICEINDEXCODE is null " : "") : " and c.MARKETSEGMENT_ID=m.MARKETSEGMENT_ID ").toString();

		// Market segment bounds apply only when MARKETSEGMENT is joined, that is, when not
		// updating per-customer price lists.
		if (!allMarketSegments && !updateMoreCustomerPriceListType) {
			sqlStatement += "and m.CODE>=? and m.CODE<=? ";
		}
		if (applyCurrency && currencyID > 0) {
			sqlStatement += "and c.CURRENCY_ID = ? ";
		}
		if (!allCustomers) {
			sqlStatement += "and c.CUSTOMERNUMBER>=? and c.CUSTOMERNUMBER<=? ";
		}
		if (!allChains) {
			// Chain is an outer join, so customers without a chain drop out only when a chain
			// range is given.
			sqlStatement += " and ch.CODE>=? and ch.CODE<=? ";
		}
		String orderby = " order by c.CUSTOMERNUMBER, c.NAME ";
		sqlStatement += orderby;
		try {
			stmt = con.prepareStatement(sqlStatement);
			int next = 1;
			// Both active-date placeholders take the same startDate: the customer must be active
			// on that day.
			if (!updateMoreCustomerPriceListType) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}
			stmt.setLong(next++, businessUnitID);

			// A non-null priceIndexCode filters on that code; a null code with allPriceIndexCodes
			// false selects lists without a code, and with it true applies no filter.
			if (updateMoreCustomerPriceListType) {
				stmt.setInt(next++, priceType);
				if (priceIndexCode != null) {
					stmt.setString(next++, priceIndexCode);
				}
			}
			if (!allMarketSegments && !updateMoreCustomerPriceListType) {
				stmt.setString(next++, fromMarketSegmentCode);
				stmt.setString(next++, toMarketSegmentCode);

			}
			if (applyCurrency && currencyID > 0) {
				stmt.setLong(next++, currencyID);

			}
			if (!allCustomers) {
				stmt.setLong(next++, minCustomerNumber);
				stmt.setLong(next++, maxCustomerNumber);
			}
			if (!allChains) {
				stmt.setString(next++, fromChainCode);
				stmt.setString(next++, toChainCode);
			}

			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list still grows to hold every
			// row.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				customer = new Customer();
				customer.setID(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				customer.setName(rs.getString(3));
				customer.setCurrency(new Currency(rs.getLong(4)));
				// price list per customer data is carried in spare customer fields
				if (updateMoreCustomerPriceListType) {
					customer.setLostDate(rs.getDate(5));
					customer.setTransferId(rs.getLong(6));
					customer.setAssociationType(rs.getInt(7));
					customer.setLoadingProgram(rs.getString(8));
					customer.setSicCodeId(rs.getLong(9));
				}
				al.add(customer);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    //================================================================================
    // Builds the query for the given price update list type, runs it for the customer
    // and maps each row to the matching domain object.
    //================================================================================
    public ArrayList getProductsForPriceUpdatePLPC( Transaction trans,
                                                    long customerID,
                                                    int priceType,
                                                    int priceUpdateListType,
                                                    boolean allProductGroups,
                                                    boolean allProducts,
                                                    boolean allSizes,
                                                    boolean allFinishingMethods,
                                                    boolean allWeighingCategories,
                                                    boolean allRepairTypes,
                                                    boolean allSpecialCharges,
                                                    boolean allWearerFunction,
                                                    String fromProductGroupCode,
                                                    String toProductGroupCode,
                                                    String fromProductCode,
                                                    String toProductCode,
                                                    String fromSizeCode,
                                                    String toSizeCode,
                                                    String fromFinishingMethodCode,
                                                    String toFinishingMethodCode,
                                                    String fromWeighingCategoryCode,
                                                    String toWeighingCategoryCode,
                                                    long fromChanges,
                                                    long toChanges,
                                                    long fromFrequency,
                                                    long toFrequency,
                                                    String fromRepairTypeCode,
                                                    String toRepairTypeCode,
                                                    String fromSpecialChargeCode,
                                                    String toSpecialChargeCode,
                                                    String fromWearerFunctionCode,
                                                    String toWearerFunctionCode,
                                                    java.sql.Date startDate,
                                                    boolean includeInactive,
                                                    java.sql.Date undoPriceUpdateDate )
        throws ServerArchipelException
    {
        ArrayList al = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        String orderby = "";
        String orderby2 = "";
        String priceTypeName = "";

        long languageID = session.getCurrentLanguage().getID();

        switch( priceUpdateListType ) {
            case 1:
            case 13:
            case 15:
            case 24:
                sqlStatement =
                    "select distinct "
                    + "  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) ) + ", "
                    + "x.PRODUCTLISTPERCUSTOMER_ID "
                    + " from PRODUCTLISTPERCUSTOMER x "
                    + ", PRODUCT p "
                    + ", PRODUCTGROUP g "
                    + ", SIZEDEFINITION s "
                    + ", FINISHINGMETHOD f "
                    + "where "
                    + ( ( includeInactive ) ? "" : "x.DATEACTIVE <= ? and x.DATEINACTIVE >= ? and " )
                    + "x.CUSTOMER_ID=? "
                    + "and x.PRODUCT_ID=p.PRODUCT_ID "
                    + "and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "
                    + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                    + "and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
                    + ( ( undoPriceUpdateDate != null )
                        ? "and exists (select 1 \n"
                          + "  from customerwashprice cwp \n"
                          + " where cwp.productlistpercustomer_id = x.productlistpercustomer_id\n"
                          + "   and cwp.startdate = ?) "
                        : "" );
                orderby2 = "p.CODE, s.CODE, f.CODE";
                break;
            case 2:
            case 3:
            case 4:
            case 14:
            case 16:
            case 17:
            case 21:
            case 22:
            case 23:
                sqlStatement =
                    "select distinct "
                    + "  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE , "
                    + "x.CHANGESPERWEEK , x.invoicefrequencynumber, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) ) + ", "
                    + "plpc.PRODUCTLISTPERCUSTOMER_ID "
                    + " from PRODUCTLISTPERCUSTOMER plpc "
                    + ", CUSTOMERRENTPRICE x "
                    + ", PRODUCT p "
                    + ", PRODUCTGROUP g "
                    + ", SIZEDEFINITION s "
                    + ", FINISHINGMETHOD f "
                    + "where plpc.PRODUCTLISTPERCUSTOMER_ID = x.PRODUCTLISTPERCUSTOMER_ID "
                    + ( ( includeInactive ) ? "" : " and plpc.DATEACTIVE <= ? and plpc.DATEINACTIVE >= ? " )
                    + "and plpc.CUSTOMER_ID=? "
                    + "and plpc.PRODUCT_ID=p.PRODUCT_ID "
                    + "and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "
                    + "and plpc.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                    + "and plpc.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
                    + "and x.TYPEOFRENT=? ";
                orderby2 = "p.CODE, s.CODE, f.CODE, x.CHANGESPERWEEK";
                break;
            case 5:
            case 6:
                priceTypeName = "WEIGHT";
                sqlStatement =
                    "select distinct t.WEIGHINGCATEGPERCUSTOMER_ID, w.CODE from CUSTOMER" + priceTypeName + "PRICE x "
                    + ", WEIGHINGCATEGPERCUSTOMER t "
                    + ", WEIGHINGCATEGORY w "
                    + "where t.CUSTOMER_ID=? "
                    + "and x.WEIGHINGCATEGPERCUSTOMER_ID = t.WEIGHINGCATEGPERCUSTOMER_ID "
                    + "and t.WEIGHINGCATEGORY_ID=w.WEIGHINGCATEGORY_ID "
                    + "and w.ACTIVE='Y' "
                    + "and x.SOIL=" + ( ( priceUpdateListType == 6 )
                                        ? "'N'" : "'Y'" ) + " ";
                orderby2 = "w.CODE ";
                break;
            case 7:
            case 8:
            case 18:
                switch( priceUpdateListType ) {
                    case 7:
                        priceTypeName = "SALES";
                        break;
                    case 8:
                        priceTypeName = "REPLACEMENT";
                        break;
                    case 18:
                        priceTypeName = "IMAGECARE";
                        break;
                }
                sqlStatement =
                    "select distinct   p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) )
                    + "from CUSTOMER" + priceTypeName + "PRICE x "
                    + ", PRODUCT p "
                    + ", PRODUCTGROUP g "
                    + ", SIZEDEFINITION s "
                    + "where x.CUSTOMER_ID=? "
                    + "and x.PRODUCT_ID=p.PRODUCT_ID "
                    + "and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "
                    + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                    + " and exists (select 1 from productlistpercustomer plpc \n"
                    + "                  where plpc.customer_id = x.customer_id \n"
                    + "                        and plpc.product_id = x.product_id \n"
                    + "                        and plpc.sizedefinition_id = x.sizedefinition_id \n"
                    + ( ( includeInactive ) ? "" : " and plpc.dateactive <= ? and plpc.dateinactive >= ? \n" )
                    + "                 )";
                orderby2 = "p.CODE, s.CODE";
                break;
            case 9:
                priceTypeName = "REPAIR";
                sqlStatement =
                    "select distinct x.REPAIRTYPE_ID, t.CODE from CUSTOMER" + priceTypeName + "PRICE x "
                    + ", REPAIRTYPE t "
                    + "where x.CUSTOMER_ID=? "
                    + "and x.REPAIRTYPE_ID = t.REPAIRTYPE_ID "
                    + "and t.ACTIVE='Y' ";
                orderby2 = "t.CODE ";
                break;

            case 10:
                sqlStatement =
                    "select distinct x.EMBLEMTEMPLATELINE_ID , p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) )
                    + " from EMBLEMTEMPLATELINE x "
                    + ", EMBLEMTEMPLATE t "
                    + ", PRODUCT p "
                    + ", PRODUCTGROUP g "
                    + ", SIZEDEFINITION s "
                    + "where t.CUSTOMER_ID=? "
                    + "and x.EMBLEMTEMPLATE_ID=t.EMBLEMTEMPLATE_ID "
                    + "and x.PRODUCT_ID=p.PRODUCT_ID "
                    + "and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "
                    + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                    + ( ( undoPriceUpdateDate != null )
                        ? "and exists (select 1 \n"
                          + "  from emblemtemplatelineprice etlp \n"
                          + " where etlp.emblemtemplateline_id = x.emblemtemplateline_id\n"
                          + "   and etlp.startdate = ?) "
                        : "" );

                orderby2 = "p.CODE, s.CODE";
                break;

            case 11:
                sqlStatement =
                    "select distinct we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, we.sequencenumber "
                    + "\tfrom customer c, wearer w, weareremployment we, wearerempprice x "
                    + "\twhere c.customer_id = w.customer_id and "
                    + "\t\t\t\tw.wearer_id = we.wearer_id and "
                    + "\t\t\t\twe.weareremployment_id = x.weareremployment_id and "
                    + "\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and "
                    + "\t\t\t\tc.customer_id = ? and "
                    + "\t\t\t\t(c.garmentrentspecification = 3 or c.garmentrentspecification = 5)";
                orderby2 = "w.wearernumber, we.sequencenumber";
                break;

            case 12:
                sqlStatement =
                    "select distinct wi.wearerinventory_id, we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, "
                    + "\t\t\t\tp.product_id, p.code, s.sizedefinition_id, s.code, f.finishingmethod_id, f.code, "
                    + PersistenceDelegate.getCFsDescriptionSubSelect( "p.PRODUCT_ID",
                                                                      "PRODUCT",
                                                                      String.valueOf( languageID ) )
                    + "\tfrom customer c, wearer w, weareremployment we, wearerinventory wi, wearerinvprice x, "
                    + "\t\t\t\tproduct p, sizedefinition s, finishingmethod f "
                    + "\twhere c.customer_id = w.customer_id and "
                    + "\t\t\t\tw.wearer_id = we.wearer_id and "
                    + "\t\t\t\twe.weareremployment_id = wi.weareremployment_id and "
                    + "\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and "
                    + "\t\t\t\twi.product_id = p.product_id and "
                    + "\t\t\t\twi.sizedefinition_id = s.sizedefinition_id and "
                    + "\t\t\t\twi.finishingmethod_id = f.finishingmethod_id and "
                    + "\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and "
                    + "\t\t\t\twi.dateactive <= ? and ? <= wi.dateinactive and "
                    + "\t\t\t\tc.customer_id = ? and "
                    + "\t\t\t\t(c.garmentrentspecification != 3 and c.garmentrentspecification != 5)";
                orderby2 = "w.wearernumber, p.CODE, s.CODE, f.CODE";
                break;

            case 20:
                priceTypeName = "SPECIALCHARGE";
                sqlStatement =
                    "select distinct x.SPECIALCHARGE_ID, t.CODE from CUSTOMER" + priceTypeName + "PRICE x "
                    + ", SPECIALCHARGE t "
                    + "where x.CUSTOMER_ID= ? "
                    + "and x.SPECIALCHARGE_ID = t.SPECIALCHARGE_ID and t.fixedamount = 'Y' ";
                orderby2 = "t.CODE ";
                break;

            case 25:
                sqlStatement =
                    "select distinct t.wearerfunction_id, t.code\n"
                    + "from defaultwearerprice x, wearerfunction t\n"
                    + "where x.wearerfunction_id = t.wearerfunction_id\n"
                    + "and t.customer_id = ? \n";
                orderby2 = "t.CODE ";
                break;

            case 26:
                sqlStatement =
                    "select distinct pro.product_id,\n"
                    + "                pro.code,\n"
                    + "                sd.sizedefinition_id,\n"
                    + "                sd.code,\n"
                    + "                fm.finishingmethod_id,\n"
                    + "                fm.code, \n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect( " pro.product_id",
                                                                      "product",
                                                                      String.valueOf( languageID ) )
                    + "  from productlistpercustomer plpc,\n"
                    + "       customereasycareprice  x,\n"
                    + "       product                pro,\n"
                    + "       sizedefinition         sd,\n"
                    + "       finishingmethod        fm\n"
                    + " where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n"
                    + "   and plpc.customer_id = ?\n"
                    + "   and plpc.product_id = pro.product_id\n"
                    + "   and plpc.sizedefinition_id = sd.sizedefinition_id\n"
                    + "   and plpc.finishingmethod_id = fm.finishingmethod_id"
                    + ( includeInactive ? "" : " and plpc.dateactive <= ? and plpc.dateinactive >= ? " );
                orderby2 = "pro.code, sd.code, fm.code";
                break;

            case 19:
            // The insurance query is built only when an insurance price product exists. Otherwise
            // no query is built for lists 19 and 27.
            case 27:
                if( hasCustomerInsurancePriceProduct() ) {
                    sqlStatement =
                        "select distinct pro.product_id,\n"
                        + "                pro.code,\n"
                        + "                sd.sizedefinition_id,\n"
                        + "                sd.code,\n"
                        + "                fm.finishingmethod_id,\n"
                        + "                fm.code, \n"
                        + PersistenceDelegate.getCFsDescriptionSubSelect( " pro.product_id",
                                                                          "product",
                                                                          String.valueOf( languageID ) )
                        + "  from productlistpercustomer plpc,\n"
                        + "       plpcinsuranceprice  x,\n"
                        + "       product                pro,\n"
                        + "       sizedefinition         sd,\n"
                        + "       finishingmethod        fm\n"
                        + " where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n"
                        + "   and plpc.customer_id = ?\n"
                        + "   and plpc.product_id = pro.product_id\n"
                        + "   and plpc.sizedefinition_id = sd.sizedefinition_id\n"
                        + "   and plpc.finishingmethod_id = fm.finishingmethod_id"
                        + ( includeInactive ? "" : " and plpc.dateactive <= ? and plpc.dateinactive >= ? " );
                    orderby2 = "pro.code, sd.code, fm.code";
                }
                break;
        }

        // The wash and emblem lists already filter on the start date in their exists clause
        if( ( undoPriceUpdateDate != null )
            && priceUpdateListType != 1
            && priceUpdateListType != 13
            && priceUpdateListType != 24
            && priceUpdateListType != 15
            && priceUpdateListType != 10 ) {
            sqlStatement += "and x.STARTDATE = ? ";
        }

        // Each range filter names an alias, g, p, s, f, t or w, that only some of the queries
        // define. The caller has to set the "all" flag for every dimension its list has no alias
        // for, or the statement fails. The bounds are inclusive and compare as strings.
        if( allProductGroups == false ) {
            sqlStatement +=  "and g.CODE>=? and g.CODE<=? ";
        }

        if( allProducts == false ) {
            sqlStatement += "and p.CODE>=? and p.CODE<=? ";
        }
        if( allSizes == false ) {
            sqlStatement += "and s.CODE>=? and s.CODE<=? ";
        }
        if( allFinishingMethods == false ) {
            sqlStatement += "and f.CODE>=? and f.CODE<=? ";
        }

        // Lists 3 and 4 filter the same CHANGESPERWEEK column. List 3 binds the changes bounds and
        // list 4 binds the frequency bounds.
        if( priceUpdateListType == 3 ) {
            sqlStatement += "and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        }

        if( priceUpdateListType == 4 ) {
            sqlStatement += "and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        }

        // The repair, special charge and wearer function ranges all test t.CODE. Leaving more than
        // one of these flags false adds the same condition again, each copy with its own pair of
        // bound values.
        if( allRepairTypes == false ) {
            sqlStatement += "and t.CODE>=? and t.CODE<=? ";
        }

        if( allWeighingCategories == false ) {
            sqlStatement += "and w.CODE>=? and w.CODE<=? ";
        }

        if( allSpecialCharges == false ) {
            sqlStatement += "and t.CODE>= ? and t.CODE<= ? ";
        }

        if( allWearerFunction == false ) {
            sqlStatement += "and t.CODE>= ? and t.CODE<= ? ";
        }

        // Every query text ends without an order by, so this one is valid only when a case above
        // set orderby2. An unknown list type, or list 19 or 27 without an insurance product,
        // leaves the statement empty apart from its filters.
        orderby = " order by " + orderby2;
        sqlStatement += orderby;

        try {
            con = trans.getConnection();
            stmt = con.prepareStatement( sqlStatement );
            // Placeholders are bound in the order they appear in the SQL, so this sequence must
            // follow the text built above: active dates of the plain lists, wearer dates,
            // customer, sales and easy-care dates, rent type, undo date, then the code ranges.
            // Moving one group without moving its SQL shifts every index after it.
            int next = 1;
            // The active-date placeholders of the wash and rent lists come before CUSTOMER_ID in
            // their where clause, so they are bound before the customer. This set has to match the
            // case labels that put "x.DATEACTIVE <= ?" ahead of the customer filter.
            if( !includeInactive && ( priceUpdateListType == 1
                || priceUpdateListType == 2
                || priceUpdateListType == 3
                || priceUpdateListType == 4
                || priceUpdateListType == 21
                || priceUpdateListType == 16
                || priceUpdateListType == 13
                || priceUpdateListType == 14
                || priceUpdateListType == 17
                || priceUpdateListType == 22
                || priceUpdateListType == 23
                || priceUpdateListType == 24
                || priceUpdateListType == 15 ) ) {
                stmt.setDate( next++, startDate );
                stmt.setDate( next++, startDate );
            }
            // The wearer lists compare w.dateactive and w.dateinactive against the start date
            // ahead of the customer filter, and they do so even when includeInactive is set.
            if( ( priceUpdateListType == 11 )
                || ( priceUpdateListType == 12 ) ) {
                stmt.setDate( next++, startDate );
                stmt.setDate( next++, startDate );
            }

            // The inventory list adds a second date window on wi, so it binds the start date two
            // more times, four in all, before the customer.
            if( ( priceUpdateListType == 12 ) ) {
                stmt.setDate( next++, startDate );
                stmt.setDate( next++, startDate );
            }

            stmt.setLong( next++, customerID );
            // The sales, replacement, image care, easy-care and insurance lists put their date
            // window after CUSTOMER_ID, inside the exists clause or at the end of the where
            // clause. For that reason they are bound after the customer. List 19 only counts when
            // the insurance query was built.
            if( !includeInactive && ( priceUpdateListType == 7
                || priceUpdateListType == 8
                || priceUpdateListType == 18
                || priceUpdateListType == 26
                || priceUpdateListType == 27
                || priceUpdateListType == 19 && hasCustomerInsurancePriceProduct() ) ) {
                stmt.setDate( next++, startDate );
                stmt.setDate( next++, startDate );
            }

            // Each rent list selects one TYPEOFRENT value. For example, list 3 binds 2 and list 16
            // binds 7. Lists 1, 13, 15 and 24 read a single table, with no rent type, and stay at
            // 0, so no placeholder is bound. The same value is copied into every CustomerRentPrice
            // the query returns.
            int rentType = 0;
            if( priceUpdateListType == 2 ) {
                rentType = 1;
            }
            else if( priceUpdateListType == 3 ) {
                rentType = 2;
            }
            else if( priceUpdateListType == 4 ) {
                rentType = 4;
            }
            else if( priceUpdateListType == 16 ) {
                rentType = 7;
            }
            else if( priceUpdateListType == 21 ) {
                rentType = 8;
            }
            else if( priceUpdateListType == 17 ) {
                rentType = 5;
            }
            else if( priceUpdateListType == 14 ) {
                rentType = 6;
            }
            else if( priceUpdateListType == 22 ) {
                rentType = 9;
            }
            else if( priceUpdateListType == 23 ) {
                rentType = 10;
            }
            if( rentType > 0 ) {
                stmt.setLong( next++, rentType );
            }

            // The undo date fills the exists clause of lists 1, 13, 15, 24 and 10, or the appended
            // "x.STARTDATE = ?" of the other lists. Either way it holds exactly one slot, right
            // after the rent type.
            if( undoPriceUpdateDate != null ) {
                stmt.setDate( next++, undoPriceUpdateDate );
            }

            if( allProductGroups == false ) {
                stmt.setString( next++, fromProductGroupCode );
                stmt.setString( next++, toProductGroupCode );
            }
            if( allProducts == false ) {
                stmt.setString( next++, fromProductCode );
                stmt.setString( next++, toProductCode );
            }
            if( allSizes == false ) {
                stmt.setString( next++, fromSizeCode );
                stmt.setString( next++, toSizeCode );
            }
            if( allFinishingMethods == false ) {
                stmt.setString( next++, fromFinishingMethodCode );
                stmt.setString( next++, toFinishingMethodCode );
            }

            if( priceUpdateListType == 3 ) {
                stmt.setLong( next++, fromChanges );
                stmt.setLong( next++, toChanges );
            }
            if( priceUpdateListType == 4 ) {
                stmt.setLong( next++, fromFrequency );
                stmt.setLong( next++, toFrequency );
            }

            if( allRepairTypes == false ) {
                stmt.setString( next++, fromRepairTypeCode );
                stmt.setString( next++, toRepairTypeCode );
            }

            if( allWeighingCategories == false ) {
                stmt.setString( next++, fromWeighingCategoryCode );
                stmt.setString( next++, toWeighingCategoryCode );
            }
            if( allSpecialCharges == false ) {
                stmt.setString( next++, fromSpecialChargeCode );
                stmt.setString( next++, toSpecialChargeCode );
            }
            if( allWearerFunction == false ) {
                stmt.setString( next++, fromWearerFunctionCode );
                stmt.setString( next++, toWearerFunctionCode );
            }
            rs = stmt.executeQuery();

            // The fetch size is only a starting capacity. The list grows as rows are added.
            al = new ArrayList( rs.getFetchSize() );

            // The column index restarts for every row, so each branch reads its own select list
            // from the first column.
            while( rs.next() ) {
                next = 1;
                // These lists return product, size and optional finishing method in their first
                // columns, so each row becomes a ProductListPerCustomer.
                if( priceUpdateListType == 1
                    || priceUpdateListType == 7
                    || priceUpdateListType == 8
                    || priceUpdateListType == 13
                    || priceUpdateListType == 18
                    || priceUpdateListType == 24
                    || priceUpdateListType == 15
                    || priceUpdateListType == 26
                    || priceUpdateListType == 27
                    || priceUpdateListType == 19 && hasCustomerInsurancePriceProduct() ) {
                    ProductListPerCustomer plpc = new ProductListPerCustomer();
                    plpc.setProduct( new Product( rs.getLong( next++ ) ) );
                    plpc.getProduct().setCode( rs.getString( next++ ) );
                    plpc.setSizeDefinition( new SizeDefinition( rs.getLong( next++ ) ) );
                    plpc.getSizeDefinition().setCode( rs.getString( next++ ) );
                    // Only the wash-type queries select finishing method columns. The sales,
                    // replacement, image care, easy-care and insurance queries skip them, so their
                    // description sits in column 5 and not in column 7.
                    if( priceUpdateListType == 1
                        || priceUpdateListType == 13
                        || priceUpdateListType == 24
                        || priceUpdateListType == 15 ) {
                        plpc.setFinishingMethod( new FinishingMethod( rs.getLong( next++ ) ) );
                        plpc.getFinishingMethod().setCode( rs.getString( next++ ) );
                    }
                    String desc = rs.getString( next++ );
                    plpc.getProduct().addDescription( new DescriptionObject( 'X',
                                                                             session.getCurrentLanguage(),
                                                                             desc ) );
                    // Only these lists select PRODUCTLISTPERCUSTOMER_ID after the description.
                    // List 13 shares the query but leaves its ID unset.
                    if( priceUpdateListType == 1
                        || priceUpdateListType == 24
                        || priceUpdateListType == 15 ) {
                        plpc.setID( rs.getLong( next++ ) );
                    }
                    al.add( plpc );
                }
                else if( priceUpdateListType == 2
                         || priceUpdateListType == 3
                         || priceUpdateListType == 4
                         || priceUpdateListType == 21
                         || priceUpdateListType == 16
                         || priceUpdateListType == 14
                         || priceUpdateListType == 17
                         || priceUpdateListType == 22
                         || priceUpdateListType == 23 ) {
                    CustomerRentPrice rentPrice = new CustomerRentPrice();
                    ProductListPerCustomer plpc = new ProductListPerCustomer();
                    plpc.setProduct( new Product( rs.getLong( next++ ) ) );
                    plpc.getProduct().setCode( rs.getString( next++ ) );
                    plpc.setSizeDefinition( new SizeDefinition( rs.getLong( next++ ) ) );
                    plpc.getSizeDefinition().setCode( rs.getString( next++ ) );
                    plpc.setFinishingMethod( new FinishingMethod( rs.getLong( next++ ) ) );
                    plpc.getFinishingMethod().setCode( rs.getString( next++ ) );
                    rentPrice.setTypeOfRent( rentType );
                    rentPrice.setChangesPerWeek( rs.getInt( next++ ) );
                    rentPrice.setInvoiceFrequencyNumber( rs.getInt( next++ ) );
                    String desc = rs.getString( next++ );
                    plpc.getProduct().addDescription( new DescriptionObject( 'X',
                                                                             session.getCurrentLanguage(),
                                                                             desc ) );
                    plpc.setID( rs.getLong( next++ ) );
                    rentPrice.setProductListPerCustomer( plpc );
                    al.add( rentPrice );
                }
                else if( priceUpdateListType == 9 ) {
                    RepairType repairType = new RepairType();
                    repairType.setID( rs.getLong( next++ ) );
                    repairType.setCode( rs.getString( next++ ) );
                    al.add( repairType );
                }
                else if( priceUpdateListType == 10 ) {
                    EmblemTemplateLine emblem = new EmblemTemplateLine();
                    emblem.setID( rs.getLong( next++ ) );
                    emblem.setProduct( new Product( rs.getLong( next++ ) ) );
                    emblem.getProduct().setCode( rs.getString( next++ ) );
                    emblem.setSizeDefinition( new SizeDefinition( rs.getLong( next++ ) ) );
                    emblem.getSizeDefinition().setCode( rs.getString( next++ ) );
                    String desc = rs.getString( next++ );
                    emblem.getProduct().addDescription( new DescriptionObject( 'X',
                                                                               session.getCurrentLanguage(),
                                                                               desc ) );
                    al.add( emblem );
                }
                else if( priceUpdateListType == 5
                         || priceUpdateListType == 6 ) {
                    // This query does not select a weighing category ID, so the category is
                    // created with 0 and carries only its code.
                    WeighingCategoryPerCustomer w = new WeighingCategoryPerCustomer( rs.getLong( next++ ) );
                    w.setWeighingCategory( new WeighingCategory( 0L ) );
                    w.getWeighingCategory().setCode( rs.getString( next++ ) );
                    // List 5 reads the soiled prices (SOIL='Y') and gets invoice method 2. List 6
                    // reads the clean prices and gets invoice method 3.
                    w.setInvoiceMethod( ( priceUpdateListType == 5 )
                                        ? 2
                                        : 3 );
                    al.add( w );
                }
                else if( priceUpdateListType == 11 ) {
                    // The wearer lists use fixed column numbers, because their select lists have a
                    // fixed shape apart from the description in list 12.
                    WearerEmployment we = new WearerEmployment( rs.getLong( 1 ) );
                    Wearer w = new Wearer( rs.getLong( 2 ) );
                    we.setWearer( w );
                    w.setWearerNumber( rs.getLong( 3 ) );
                    w.setFullName( rs.getString( 4 ) );
                    we.setSequenceNumber( rs.getShort( 5 ) );

                    al.add( we );
                }
                else if( priceUpdateListType == 12 ) {
                    WearerInventory wi = new WearerInventory( rs.getLong( 1 ) );
                    WearerEmployment we = new WearerEmployment( rs.getLong( 2 ) );
                    Wearer w = new Wearer( rs.getLong( 3 ) );
                    wi.setWearerEmployment( we );
                    we.setWearer( w );
                    w.setWearerNumber( rs.getLong( 4 ) );
                    w.setFullName( rs.getString( 5 ) );
                    Product p = new Product( rs.getLong( 6 ) );
                    p.setCode( rs.getString( 7 ) );
                    SizeDefinition s = new SizeDefinition( rs.getLong( 8 ) );
                    s.setCode( rs.getString( 9 ) );
                    FinishingMethod f = new FinishingMethod( rs.getLong( 10 ) );
                    f.setCode( rs.getString( 11 ) );
                    wi.setProduct( p );
                    wi.setSizeDefinition( s );
                    wi.setFinishingMethod( f );
                    // the description sub select follows the eleven fixed columns
                    String desc = rs.getString( 12 );
                    p.addDescription( new DescriptionObject( 'X',
                                                             session.getCurrentLanguage(),
                                                             desc ) );

                    al.add( wi );
                }
                else if( priceUpdateListType == 20 ) {
                    SpecialCharge specialCharge = new SpecialCharge( rs.getLong( 1 ) );
                    specialCharge.setCode( rs.getString( 2 ) );
                    al.add( specialCharge );
                }
                else if( priceUpdateListType == 25 ) {
                    WearerFunction wearerFunction = new WearerFunction( rs.getLong( 1 ) );
                    wearerFunction.setCode( rs.getString( 2 ) );
                    al.add( wearerFunction );
                }
            }
        }
        catch( Exception ex ) {
            ExceptionHandlerServer.handle( ex );
        }
        finally {
            // The statement and result set are closed here. The connection belongs to the
            // transaction and is left open.
            DbUtils.close( rs, stmt );
        }

        return al;
    }

	private ArrayList findCustomerWashPrices(obvatia.dal.Transaction trans, 
		obvatia.bl.customer.ProductListPerCustomer plpc, java.sql.Date date, int priority, ArrayList result)
		throws obvatia.exceptions.ServerArchipelException {
		
		// Returns null, not an empty list, when COG is off for this entry or billing method is 1.
		// Callers must treat null as "no customer prices".
		if(!(plpc.isCOGEnabled(this.hasSsCogEnabled())) || plpc.getBillingMethod() == 1)
			return null;
		PreparedStatement stmt =null;
		ResultSet rs = null;
		try {
			Connection con = trans.getConnection();
			String sqlStatement = 
				"select CUSTOMERWASHPRICE_ID, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? "
				+ "order by STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
				
			stmt.setLong(1, plpc.getID());
			stmt.setDate(2, date);
				
			rs = stmt.executeQuery();
			
			// The incoming list is kept, as in findGeneralWashPrices: a price type already found in
			// an earlier, higher-priority list blocks the customer price of that type.
			if(result == null) {
				result = new java.util.ArrayList();
			}
			
			while(rs.next()) {
				CustomerWashPrice crp = new CustomerWashPrice(rs.getLong(1));
				crp.setPriceType(rs.getInt(2));
				crp.setPrice(rs.getDouble(3));
				crp.setStartDate(rs.getDate(4));
				crp.setProductListPerCustomer(plpc);
				crp.setSystemUserID(rs.getLong(5));
				crp.setTimestamp(rs.getTimestamp(6));
				
				// Rows come newest first, so per price type only the latest price on or before the
				// date is kept. Later, older rows of a type already in the list are skipped.
				if(!this.isWashPriceFound(crp, result)) {
					crp.setPriority(priority);
					result.add(crp);
				}
			}
			
			return result;
		} catch (Exception e) {						
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}		
	}

	/*
	Workings: the same query is run for the exact size and finishing method, then with the
	special size, the special finishing method and both; per price type the first price found is kept
	*/
	private ArrayList findGeneralWashPrices(obvatia.dal.Transaction trans, 
		obvatia.bl.PersistentObject priceDiscountList, obvatia.bl.customer.ProductListPerCustomer plpc,
		java.sql.Date date, int priority, ArrayList result) 
		throws obvatia.exceptions.ServerArchipelException {
			
		if(!(plpc.isCOGEnabled(this.hasSsCogEnabled())))
			return null;
		
		// plantProcess, when set, takes precedence over the session's business unit. A null
		// plantProcess requires a session with a current business unit.
		obvatia.bl.plant.Plant plant = plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
		int bill3PriceType = 0;	
		try {
			bill3PriceType = obvatia.bl.session.AppServer.getInstance().getIntSettingValue(plant, "BILL3PRICETYPE");
		} catch (Exception ex) {
			// If the setting cannot be read, bill3PriceType stays 0, so findSplitPrice is false
			// and type 4 prices are excluded.
			obvatia.exceptions.ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		boolean findSplitPrice = (bill3PriceType != 0 && plpc.getPriceUsage() == 1);
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Unlike findCustomerWashPrices, this keeps the caller's list. A price type already
		// present, perhaps from a higher-priority source, blocks general prices of that type.
		if(result == null) {
			result = new ArrayList();
		}
		
		try {				
			String sqlStatement = "select GENERALWASHPRICE_ID, PRICE, PRICETYPE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "and FINISHINGMETHOD_ID = ? and STARTDATE <= ? and PRICETYPE "
				+ (findSplitPrice ? "=" : " != ") + " ? " 
				+ "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setDate(5, date);
			// Parameter 6 is bound only here and keeps the value 4 for all four runs, because
			// setters are not repeated below. Depending on findSplitPrice the clause either
			// matches type 4 only or excludes it.
			stmt.setInt(6, 4);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {			
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				
				// A price type found by an earlier, more specific search is never replaced by a
				// later one. With two types present, both may come from different searches.
				if(!this.isWashPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
				
			// The same statement is reused; only parameters 3 and 4 change between runs, while 1,
			// 2, 5 and 6 are rebound or kept as set.
			rs.close();
			
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, this.getSpecialSizeStarID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setDate(5, date);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {			
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				
				if(!this.isWashPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}			

			rs.close();

			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, this.getSpecialFinishingMethodID());
			stmt.setDate(5, date);
					
			rs = stmt.executeQuery();
			
			while(rs.next()) {			
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				
				if(!this.isWashPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}

			rs.close();
			
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, this.getSpecialSizeStarID());
			stmt.setLong(4, this.getSpecialFinishingMethodID());
			stmt.setDate(5, date);
			
			rs = stmt.executeQuery();
											
			while(rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				
				if(!this.isWashPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}			
			return result;
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
	}

	/**
	 * A match means the same price type only; the price, date and source are not compared. A null
	 * list counts as empty.
	 */
	private boolean isWashPriceFound(GenericWashPrice gwp, ArrayList result) {
		if(result == null)
			return false;
		java.util.Iterator it = result.iterator();
		while(it.hasNext()) {
			GenericWashPrice gwp1 = (GenericWashPrice)it.next();
			if(gwp1.getPriceType() == gwp.getPriceType())
				return true;
		}
		return false;
	}

	/**
	 * Try to find a customerwashprice
	 * @param obvatia.dal.Transaction trans the database connection to use
	 * @param int priceType the type of price to search for
	 * @param long customerID the ID of the customer for whom to find the price
	 * @param long productID the ID of the product for which to find the price
	 * @param long sizeDefinitionID the ID of the size definition for which to find the price
	 * @param long finishingMethodID the ID of the finishing method for which to find the price
	 * @param java.sql.Date date the date as of which the price is to apply
	 * @param boolean searchPriorTo if true the price has to have a startdate <= date, if false the startdate
	 * 								is not restricted
	 * @param boolean searchAny if true and no price is found for the given size, try to find a price for SSTAR size
	 * @param boolean priceCOG selects the price type to search for when priceType is 4
	 * @param long plpcID if > -1, only this product list entry is searched
	 * @return the CustomerWashPrice found, or null if none is found
	 * @throws ServerArchipelException
	 */
	public GenericWashPrice findCustomerWashPrice(Transaction trans,
		int priceType,
		long customerID, 
		long productID, 
		long sizeDefinitionID, 
		long finishingMethodID,
		Date date,
		boolean searchPriorTo,
		boolean searchAny,
		boolean priceCOG,
		long plpcID)
		throws ServerArchipelException {
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Price type 4 is resolved before binding: priceCOG true searches type 2, false type
			// 1. The returned price carries this resolved type, never 4.
			if(priceType == 4)
				priceType = priceCOG ? 2 : 1;
				
			Connection con = trans.getConnection();
				
			String sqlStatement =
				"select CWP.CUSTOMERWASHPRICE_ID, CWP.PRICE, CWP.STARTDATE, CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID " +
				"from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERWASHPRICE CWP " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? " +
					"and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
					"and PLPC.PRODUCTLISTPERCUSTOMER_ID = CWP.PRODUCTLISTPERCUSTOMER_ID " +
					"and " + (plpcID > -1 ? "PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and " : " \n") +
					"CWP.PRICETYPE = ? ";
			
			if(searchPriorTo)
				sqlStatement += "and CWP.STARTDATE <= ? ";
			
			sqlStatement += "order by CWP.STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// With plpcID -1 or lower no placeholder exists, so skipping the bind keeps later
			// indexes correct.
			if(plpcID > -1)
				stmt.setLong(index++, plpcID);
			stmt.setInt(index++, priceType);
			if(searchPriorTo)
				stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			// Only the first row is used, which is the newest price because of the descending
			// order. With searchPriorTo false this can be a price starting after date.
			if(!rs.next()) {
				rs.close();
				if(!searchAny)
					return null;
				
				// The fallback swaps only the size for the SSTAR id; every other bind is repeated
				// in the same order so placeholders match.
				stmt.clearParameters();
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, this.getSpecialSizeStarID());
				stmt.setLong(index++, finishingMethodID);
				if(plpcID > -1)
					stmt.setLong(index++, plpcID);
				stmt.setInt(index++, priceType);
				if(searchPriorTo)
					stmt.setDate(index++, date);
				
				rs = stmt.executeQuery();
				
				if(!rs.next()) {
					return null;
				}	
			}
								
			CustomerWashPrice cwp = new CustomerWashPrice(rs.getLong(1));
			cwp.setPrice(rs.getDouble(2));
			cwp.setStartDate(rs.getDate(3));
			cwp.setPriceType(priceType);
			cwp.setSystemUserID(rs.getLong(4));
			cwp.setTimestamp(rs.getTimestamp(5));
			cwp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
			
			return cwp;		
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}	
	}

	
	/*
	Workings: search the given size and finishing method first, then the SSTAR size,
	then the special finishing method, then both; the first price found is returned
	*/
	private GeneralWashPrice findGeneralWashPrice(obvatia.dal.Transaction trans, int priceType,
		obvatia.bl.customer.GeneralPriceList priceList, long productID, long sizeDefinitionID,
		long finishingMethodID, java.sql.Date date)
		throws obvatia.exceptions.ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {				
			// The fifth column tags each branch 1 to 4; ordering by it first and by STARTDATE
			// second makes the first row the newest price from the most specific branch that has
			// one. Only that first row is read, so moving a branch changes which price wins.
			String sqlStatement = "select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 1 " +
				"from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
				" UNION ALL select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 2 " +
				"from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
				" UNION ALL select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 3 " +
				"from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
				" UNION ALL select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 4 " +
				"from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
				"order by 6 asc, 3 desc";
				
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
			
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
			
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, this.getSpecialFinishingMethodID());
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setLong(index++, this.getSpecialFinishingMethodID());
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
				
			rs = stmt.executeQuery();
				
			// No row in any of the four branches gives null; callers cannot distinguish this from
			// a handled exception, which also returns null.
			if(!rs.next()) {				
				return null;
			}
				
			GeneralWashPrice gwp = new GeneralWashPrice(rs.getLong(1));
			gwp.setPrice(rs.getDouble(2));
			gwp.setStartDate(rs.getDate(3));
			gwp.setProduct(new obvatia.bl.product.Product(productID));
			gwp.setSizeDefinition(new obvatia.bl.product.SizeDefinition(sizeDefinitionID));
			gwp.setFinishingMethod(new obvatia.bl.product.FinishingMethod(finishingMethodID));
			gwp.setGeneralPriceList(priceList);
			// The price type is taken from the argument, not the row, and product, size and
			// finishing method are the requested ids even when a wildcard row matched.
			gwp.setPriceType(priceType);
			gwp.setSystemUserID(rs.getLong(4));
			gwp.setTimestamp(rs.getTimestamp(5));
			
			return gwp;		
		} catch (Exception e) {					
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
	}

	public GenericPrice findImageCarePrice(Transaction trans, long customerID, long productID,
			long sizeDefinitionID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {			
			Connection con = trans.getConnection();
			String sqlStatement =
				"select  CP.PRICE \n"+
				"from CUSTOMERIMAGECAREPRICE CP\n"+
				"where CP.CUSTOMER_ID = ?\n"+
				"AND CP.PRODUCT_ID = ?\n"+
				"AND CP.SIZEDEFINITION_ID = ?\n"+
				"AND CP.STARTDATE <= ? \n"+
				"ORDER BY CP.STARTDATE DESC";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if(!rs.next()) {				
				return null;
			}	
			
			// The id -1 marks a price not tied to a stored row; only the price is filled.
			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			return cp;
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}		
	}

	/**
	 * Finds the general insurance price as of a certain date for a combination of customer - product - size definition - finishing method
	 * 
	 * @param trans Transaction
	 * @param customerID Customer ID
	 * @param productID Product ID
	 * @param sizeDefinitionID Size definition ID
	 * @param finishingMethodID Finishing method ID
	 * @param date Date
	 * @return GenericPrice using GeneralPriceList object or null if no price found
	 * @throws ServerArchipelException
	 */
	private GenericPrice findGeneralInsurancePrice(Transaction trans, 
			long customerID, long productID, long sizeDefinitionID, 
			long finishingMethodID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {			
			Connection con = trans.getConnection();
			String sqlStatement =
				"SELECT GIP.PRICE, GIP.GENERALPRICELIST_ID \n" +
				"    FROM GENERALINSURANCEPRICE GIP, GENERALPRICELIST GPL\n" + 
				"    JOIN PRICELISTPERCUSTOMER PRLPC ON PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
				"    WHERE GPL.PRICETYPE = ? \n" + 
				"    AND GIP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
				"    AND PRLPC.CUSTOMER_ID = ? \n" +
				"    AND GIP.PRODUCT_ID = ? \n" +
				"    AND GIP.SIZEDEFINITION_ID = ? \n" +
				"    AND GIP.FINISHINGMETHOD_ID = ? \n" +
				"    AND GIP.STARTDATE <= ? " +
				"    order by GIP.STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The price list type is bound as a long constant 9; this filters which customer price
			// lists are searched.
			stmt.setLong(index++, 9L);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if(!rs.next()) {				
				return null;
			}	
			
			// Only the newest matching row is read. If the customer has several lists of this
			// type, the newest start date across them wins.
			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));
			return cp;
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}		
	}

	public int getNoOfPricesOutsidePLPCLifespan(obvatia.dal.Transaction trans, obvatia.bl.customer.ProductListPerCustomer plpc,
		boolean rent) throws obvatia.exceptions.ServerArchipelException {
			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = trans.getConnection();
			String sqlStatement = 
				"select count(*) from CUSTOMER" + (rent ? "RENT" : "WASH") + "PRICE CWP "
				+ "where CWP.PRODUCTLISTPERCUSTOMER_ID = ? and "
				+ "(CWP.STARTDATE < ? or CWP.STARTDATE > ?) ";
			stmt = con.prepareStatement(sqlStatement);		
			
			int index = 1;
			stmt.setLong(index++, plpc.getID());
			// The count covers prices starting before the active date or after the inactive date.
			// If either date is null, comparison with it is never true in SQL, so that side adds
			// nothing.
			stmt.setDate(index++, plpc.getDateActive());
			stmt.setDate(index++, plpc.getDateInactive());
				
			rs = stmt.executeQuery();
				
			// count(*) always returns exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {						
			ExceptionHandlerServer.handle(e);
			// Errors report 0, the same value as "no prices outside the lifespan".
			return 0;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}		
	}

	public long getAverageTurnoverOverLast26Weeks(obvatia.dal.Transaction trans, long customerID)
	throws obvatia.exceptions.ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt =null;
		ResultSet rs = null;
		try {
			con = trans.getConnection();
			// Invoices with status type "IN" and code "2" delivered to the customer and dated
			// within the last 26 weeks up to today are summed.
			String sqlStatement = 
				"select sum(a.totalamountexclvat) from invoiceheader a, status s where a.status_id = s.status_id and s.statustype = ? and s.code = ? "
				+ "and a.invoicedate >= ? and a.invoicedate <= ? and a.deltocustomer_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setString(1, "IN");
			stmt.setString(2, "2");
			// The window is computed from the server clock at call time, and both ends are
			// inclusive.
			stmt.setDate(3, ABSUtil.getDatePlusWeeks(new Date(System.currentTimeMillis()), -26));
			stmt.setDate(4, new Date(System.currentTimeMillis()));
			stmt.setLong(5, customerID);
			rs = stmt.executeQuery();
			
			if(!rs.next())
				return 0;
			// The sum is averaged per week over a fixed 26, even for newer customers. For example,
			// 13000.0 gives 500. No invoices give a SQL null sum, read as 0.0, so the result is 0.
			return Math.round(rs.getDouble(1)/26.0);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

  /**
   * Elenxos oti exoun oristi times COG gia plines
   * @param trans Transaction
   * @return boolean
   * @throws ServerArchipelException
   */
  @Override
  public boolean isWashCOGPriceDefined(Transaction trans) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      Connection con = trans.getConnection();

      String sqlStatement = "" +
                            " select count(*)" +
                            " from  GENERALPRICELIST GPL " +
                            " WHERE GPL.CODE = ? AND GPL.PRICETYPE = ? ";

      // PRICETYPE 1 is the value used for the COG price list in every query of this class. Any row
      // with the configured code counts.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);

      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getInt(1) > 0;
      }
      else {
        return false;
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false; // just to compile it
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Epistrefei ola ta proiontta pou exoun oristi timi COG
   * @param trans Transaction
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getAllProductsWithCOGPrice(Transaction trans) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    final long languageID = this.session.getCurrentLanguage().getID();

    try {
      sqlStatement= "select distinct P.PRODUCT_ID , P.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID","PRODUCT",String.valueOf(languageID))+
                                                " from PRODUCT P, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  "+
                                                "where  P.TYPEOFMERCHANDISE = " +String.valueOf(2)+
                                                " and GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "+
                                                " and GWP.PRODUCT_ID = P.PRODUCT_ID "+
                                                " and GPL.CODE = ? "+		// USE RATHER THAN HARDCODE
                                                " and GPL.PRICETYPE = ? ";
      // The extra filter and its parameter are added under the same isVEN condition, which keeps
      // the placeholders and the bindings in step.
      if (isVEN) {
        sqlStatement += " and P.RECORDPASSIVESTOCK = ? ";
      }
      sqlStatement += " order by P.CODE ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      if (isVEN) {
        stmt.setString(index++, "N");//NO.αν είναι VEN βάλε Ν σαν query parameter
      }

      rs = stmt.executeQuery();

      // getFetchSize is only a capacity hint. A driver returning 0 just produces an empty initial
      // capacity, and the list still grows normally.
      resultArrayList = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        Product product = new Product(rs.getLong(1));
        product.setCode(rs.getString(2));

        product.addDescription(new DescriptionObject('X',
            this.session.getCurrentLanguage(),
            rs.getString(3)));

        resultArrayList.add(product);
      }

      return resultArrayList;
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // ExceptionHandlerServer.handle is expected to throw, so this return is reached only if it
      // does not. Callers then receive null rather than an empty list.
      return null; // just to compile it
    }
    finally {
            DbUtils.close(rs, stmt);
    }
  }

  /**
   *
   * @param trans Transaction
   * @param productID long
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getAllSizesWithCOGPrice(Transaction trans,
                                           long productID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = new ArrayList();
    String sqlStatement = null;
    final long languageID = this.session.getCurrentLanguage().getID();
    SizeDefinition sizeStar = null;

    try {
      sqlStatement= "select distinct SD.SIZEDEFINITION_ID, SD.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID","SIZEDEFINITION",String.valueOf(languageID))+
                                                      " from SIZEDEFINITION SD, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  "+
                                                      "where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "+
                                                      " and GWP.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID "+
                                                      " and GPL.CODE = ? "+
                                                      " and GPL.PRICETYPE = ? ";

      // Looks first for a row priced on the special "star" size, so that a price defined for any
      // size can be detected before the per-size lists.
      stmt = con.prepareStatement(sqlStatement + " AND SD.SIZEDEFINITION_ID = ? order by SD.CODE ");
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      stmt.setLong(index++, getSpecialSizeStarID());

      rs = stmt.executeQuery();
      if (rs.next()) {
        sizeStar = new SizeDefinition(rs.getLong(1));
        sizeStar.setCode(rs.getString(2));
        sizeStar.addDescription(new DescriptionObject('X',
            this.session.getCurrentLanguage(),
            rs.getString(3)));
      }
      // Closed by hand because stmt is reassigned below, and the finally block only closes the
      // last statement and result set.
      stmt.close();

      // In single-choice mode the result has at most one size. The star size wins if it is priced,
      // otherwise the first priced size by code is used, and null is returned when none is priced.
      if (getSSCogSelectSizeFM() == false) {
        if (sizeStar != null) {
          resultArrayList.add(sizeStar);
          return resultArrayList;
        }
        else {
          stmt = con.prepareStatement(sqlStatement + " order by SD.CODE ");
          index = 1;
          stmt.setLong(index++, productID);
          stmt.setString(index++, getSSCogPriceTableCode());
          stmt.setLong(index++, 1L);

          rs = stmt.executeQuery();
          if (rs.next()) {
            SizeDefinition sd = new SizeDefinition(rs.getLong(1));
            sd.setCode(rs.getString(2));
            sd.addDescription(new DescriptionObject('X',
                this.session.getCurrentLanguage(),
                rs.getString(3)));

            resultArrayList.add(sd);
            return resultArrayList;
          }
          else {
            // Null, not an empty list, signals that the product has no COG-priced size in
            // single-choice mode.
            return null;
          }
        }
      }

      stmt = con.prepareStatement(sqlStatement + " order by SD.CODE ");

      index = 1;
      stmt.setLong(index++, productID);
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        SizeDefinition sd = new SizeDefinition(rs.getLong(1));
        sd.setCode(rs.getString(2));
        sd.addDescription(new DescriptionObject('X',
            this.session.getCurrentLanguage(),
            rs.getString(3)));

        resultArrayList.add(sd);
      }

      // A priced star size makes every size linked to the product through PRODUCTSIZE eligible.
      // This list replaces the priced-size list built above instead of extending it.
      if (sizeStar != null) {
        stmt.close();
        sqlStatement= "select distinct PS.SIZEDEFINITION_ID, SD.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID","SIZEDEFINITION",String.valueOf(languageID))+
                                                    " from PRODUCTSIZE PS, SIZEDEFINITION SD "+
                                                    "where  PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID order by SD.CODE ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, productID);

        rs = stmt.executeQuery();
        resultArrayList = new ArrayList(rs.getFetchSize());

        while (rs.next()) {
          SizeDefinition sd = new SizeDefinition(rs.getLong(1));
          sd.setCode(rs.getString(2));
          sd.addDescription(new DescriptionObject('X',
              this.session.getCurrentLanguage(),
              rs.getString(3)));

          // The contains check relies on SizeDefinition equality. Rows already differ through
          // select distinct, so only an equality that ignores the description would drop anything
          // here.
          if (!resultArrayList.contains(sd)) {
            resultArrayList.add(sd);
          }
        }
      }
      return resultArrayList;
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null; // Just to compile it
    }
    finally {
            DbUtils.close(rs, stmt);
    }
  }

  /**
   * Apo wash item epistrefei finishing methods
   * @param trans Transaction
   * @param productID long
   * @param sizeDefinitionID long
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getAllFinMethodsWithCOGPrice(Transaction trans,
                                                long productID,
                                                long sizeDefinitionID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = new ArrayList();
    String sqlStatement = null;
    final long languageID = this.session.getCurrentLanguage().getID();
    FinishingMethod finMethStar = null;

    try {
      sqlStatement= "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID))+
                                                        " from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  "+
                                                        " where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "+
                                                        " and GWP.PRODUCT_ID = ?  "+
                                                        " and (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?) "+
                                                        " and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID "+
                                                        " and GPL.CODE = ? "+
                                                        " and GPL.PRICETYPE = ? ";

      // First check for declared * as finishing method
      stmt = con.prepareStatement(sqlStatement + " AND FM.FINISHINGMETHOD_ID = ? order by FM.CODE ");
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefinitionID);
      stmt.setLong(index++, getSpecialSizeStarID());
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      stmt.setLong(index++, getSpecialFinishingMethodID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        finMethStar = new FinishingMethod(rs.getLong(1));
        finMethStar.setCode(rs.getString(2));
        finMethStar.addDescription(new DescriptionObject('X', this.session.getCurrentLanguage(),
            rs.getString(3)));
      }
      stmt.close();


      // Lists priced finishing methods that are also linked to the product in
      // PRODUCTFINISHINGMETHOD. The star method is excluded, because it is handled separately
      // through finMethStar.
      sqlStatement= "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID))+
                                                      " from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL, PRODUCTFINISHINGMETHOD PFM  "+
                                                      "where GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID "+
                                                      " and GWP.PRODUCT_ID = ? and "+
                                                      " (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?) "+
                                                     " and PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "+
                                                      " and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID "+
                                                      " and GPL.CODE = ? and GPL.PRICETYPE = ? and FM.FINISHINGMETHOD_ID <> ? "+
                                                      " order by FM.CODE ";

      stmt = con.prepareStatement(sqlStatement);

      index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefinitionID);
      stmt.setLong(index++, getSpecialSizeStarID());
      stmt.setLong(index++, productID);
      stmt.setString(index++, getSSCogPriceTableCode());
      stmt.setLong(index++, 1L);
      stmt.setLong(index++, getSpecialFinishingMethodID());
      rs = stmt.executeQuery();
      // In single-choice mode the first explicitly priced method by code is returned. If none
      // exists but the star method is priced, the first method linked to the product is returned
      // instead. Otherwise the result is null.
      if (getSSCogSelectSizeFM() == false) {
        if (rs.next()) {
          FinishingMethod fm = new FinishingMethod(rs.getLong(1));
          fm.setCode(rs.getString(2));
          fm.addDescription(new DescriptionObject('X',
              this.session.getCurrentLanguage(),
              rs.getString(3)));

          resultArrayList.add(fm);
          return resultArrayList;
        }
        else {
          if (finMethStar != null) {
            stmt.close();
            sqlStatement =
                "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID))+
                                                        " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM  "+
                                                        " where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "+
                                                        " order by FM.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, productID);
            rs = stmt.executeQuery();
            if (rs.next()) {
              FinishingMethod fm = new FinishingMethod(rs.getLong(1));
              fm.setCode(rs.getString(2));
              fm.addDescription(new DescriptionObject('X',
                  this.session.getCurrentLanguage(), rs.getString(3)));

              resultArrayList.add(fm);
              return resultArrayList;
            }
          }
          return null;
        }
      }
      else {
        resultArrayList = new ArrayList(rs.getFetchSize());

        while (rs.next()) {
          FinishingMethod fm = new FinishingMethod(rs.getLong(1));
          fm.setCode(rs.getString(2));
          fm.addDescription(new DescriptionObject('X',
              this.session.getCurrentLanguage(), rs.getString(3)));

          resultArrayList.add(fm);
        }

        // A priced star method makes every method linked to the product eligible. This list
        // replaces the explicit list, as in getAllSizesWithCOGPrice.
        if (finMethStar != null) {
          stmt.close();
          sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "+PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID))+
    			                                          " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM  "+
                         " where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "+
                         " order by FM.CODE ";

          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, productID);
          rs = stmt.executeQuery();
          resultArrayList = new ArrayList(rs.getFetchSize());

          while (rs.next()) {
            FinishingMethod fm = new FinishingMethod(rs.getLong(1));
            fm.setCode(rs.getString(2));
            fm.addDescription(new DescriptionObject('X',
                this.session.getCurrentLanguage(), rs.getString(3)));

            resultArrayList.add(fm);
          }
        }

        return resultArrayList;
      }
    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
      return null; // Just to compile
    }
    finally {
            DbUtils.close(rs, stmt);
    }
  }

  /**
   * Sets whether the wash COG price is kept separate.
   *
   * @param b boolean
   */
  @Override
  public void setWashCOGPriceSeparate(boolean b) {
    washCOGPriceSeparate = b;
  }

  /**
   * Epistrefei tis times enoikiashs tou pelath pou sxetizontai me th syxnothta timologhshs.
   *
   * @param trans Transaction
   * @param plpc ProductListPerCustomer
   * @return ArrayList
   * @throws ServerArchipelException
   */
  public ArrayList getAllCustomerInvoiceFrequencyPrices(Transaction trans,
      ProductListPerCustomer plpc) throws ServerArchipelException {
    // Null means the rent price does not depend on invoice frequency, which is distinct from an
    // empty list meaning no rows were found.
    if (plpc.isInvoiceFreqRelatedRentPrice() == false) {
      return null;
    }

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      // The three ratification columns are selected only when hasPriceRatification() is true. The
      // reading loop tests the same flag, so the column positions stay aligned.
      String sqlStatement = "select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, INVOICEFREQUENCYNUMBER, SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n "+
                          			       ", CREATIONTIMESTAMP \n"+
                          			       (hasPriceRatification() ?	" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")+
                    "from CUSTOMERRENTPRICE "+
                    "where PRODUCTLISTPERCUSTOMER_ID = ? and "+
                    "TYPEOFRENT = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpc.getID());
      // The rent type depends on the hasUnderUse flag. The same value is written into every
      // CustomerRentPrice below, so the rows and the objects always agree.
      stmt.setInt(2, plpc.getRentType(hasUnderUse()));
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        // A byte index is enough because at most 11 columns are read.
        byte index = 1;
        CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(index++));
        crp.setPrice(rs.getDouble(index++));
        crp.setStartDate(rs.getDate(index++));
        crp.setProductListPerCustomer(plpc);
        crp.setInvoiceFrequencyNumber(rs.getInt(index++));
        crp.setTypeOfRent( (byte) plpc.getRentType(hasUnderUse()));
        crp.setSystemUserID(rs.getLong(index++));
        crp.setTimestamp(rs.getTimestamp(index++));
        crp.setCreationUserID(rs.getLong(index++));
        crp.setCreationTimestamp(rs.getTimestamp(index++));
 	      if (hasPriceRatification()) {
	        crp.setRatificationStartDate(rs.getDate(index++));
	        crp.setRatificationUserID(rs.getLong(index++));
	        crp.setRatificationTimestamp(rs.getTimestamp(index++));
	      }
        al.add(crp);
      }
    }
    catch (Exception ex) {
      // When the handler returns, al may be null or may hold only the rows read before the
      // failure.
      ExceptionHandlerServer.handle(ex);
    }
    finally {
            DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Epistrefei oles tis meres stis opoies ginetai allagh sthn dosmenh pelatiakh timh/ekptosh
   * @param trans Transaction
   * @param customer Customer
   * @param startDate Date
   * @param endDate Date
   * @param price boolean
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getAllChangingDaysForPriceLists(Transaction trans,
                                                   Customer customer,
                                                   Date startDate,
                                                   Date endDate, boolean price) throws
      ServerArchipelException {

	if(customer==null)
		return null;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    // The boolean picks the table: PRICELISTPERCUSTOMER when true, DISCOUNTLISTPERCUSTOMER when
    // false. Only these two fixed strings are ever concatenated into the SQL.
    String text = price ? "PRICE" : "DISCOUNT";
    try {
      // Both bounds are strict, so a change falling exactly on startDate or endDate is not
      // returned. The union removes duplicates, so a day that is both an activation and a
      // deactivation appears once, and results are sorted by date ascending.
      sqlStatement = "select DATEACTIVE changingDay from "+text+"LISTPERCUSTOMER "+
                     "where CUSTOMER_ID = ? and "+
                     "PRICETYPE = ? and "+
                     "DATEACTIVE > ? and "+
                     "DATEACTIVE < ? "+
                     "union "+
                     "select DATEINACTIVE changingDay "+
                     "from "+text+"LISTPERCUSTOMER "+
                     "where CUSTOMER_ID = ? and "+
                     "PRICETYPE = ? and "+
                     "DATEINACTIVE > ? and "+
                     "DATEINACTIVE < ? "+
                     "order by 1 asc";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customer.getID());
      // PRICETYPE 2 is bound to both halves of the union. The parameters are bound by fixed
      // position, so any edit to the SQL must keep the eight placeholders in this order.
      stmt.setInt(2, 2);
      stmt.setDate(3, startDate);
      stmt.setDate(4, endDate);

      stmt.setLong(5, customer.getID());
      stmt.setInt(6, 2);
      stmt.setDate(7, startDate);
      stmt.setDate(8, endDate);

      rs = stmt.executeQuery();

      resultArrayList = new ArrayList(rs.getFetchSize());

      while (rs.next()) {
        resultArrayList.add(rs.getDate(1));
      }
      return resultArrayList;
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      // On a handled failure this returns null, or the partly filled list if reading had started.
      return resultArrayList;
    }
    finally {
            DbUtils.close(rs, stmt);
    }
  }

    public ArrayList findCustomerInvFreqRelatedPrice(Transaction trans, ProductListPerCustomer plpc, Date date,
            Date endDate, boolean price, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc,
            int invoiceFrequencyNumber, boolean correction, boolean inAdvance, Date startDate) throws ServerArchipelException{
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        try{
            // The constant 8 and the final false are passed straight to the shared query builder;
            // the column positions read below (1 to 6) depend on the statement it produces.
            stmt = selectCustomerRentPriceDiscount(trans, plpc, date, price,
                    searchPriorTo, searchAny, 8, orderStartDateDesc, invoiceFrequencyNumber, false);
            rs = stmt.executeQuery();

            ArrayList result = new ArrayList();
            boolean startDateInInvoicePeriod = false;
            // A do-while with an explicit break on an exhausted result set, so an empty query
            // yields an empty list and the loop condition is evaluated only after at least one row
            // has been added.
            do{
                if (!rs.next()) {
                    break;
                }
                PersistentObject po = null;
                if (price) {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(rs.getDate(3));
                    crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                    po = crp;
                    // True only when the row's start date falls inside the inclusive range
                    // startDate..date; a null startDate makes it false, so without correction or
                    // ascending order the loop stops after one row.
                    startDateInInvoicePeriod = (startDate != null && obvatia.util.ABSUtil.compareSQLDates(startDate, crp.getStartDate()) <= 0 &&
                            obvatia.util.ABSUtil.compareSQLDates(crp.getStartDate(), date) <= 0);
                }
                else {
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    crd.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                    po = crd;
                    startDateInInvoicePeriod = (startDate != null && obvatia.util.ABSUtil.compareSQLDates(startDate, crd.getStartDate()) <= 0 &&
                            obvatia.util.ABSUtil.compareSQLDates(crd.getStartDate(), date) <= 0);
                }
                po.setSystemUserID(rs.getLong(4));
                    po.setTimestamp(rs.getTimestamp(5));

                result.add(po);
            }while(correction || (!orderStartDateDesc && !date.equals(endDate)) || startDateInInvoicePeriod);
            return result;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when an exception was handled, so callers must treat null as "lookup
        // failed", distinct from an empty list.
        return null;
    }

    /**
    * Κανω Override και εφαρμοζω το search criteria που με ενδιαφερει.
    * */
    @Override
    public ArrayList findInvFreqRelatedPrice(Transaction trans,  ArrayList priceLists, ProductListPerCustomer plpc, Date date,
            Date endDate, int invoiceFrequencyNumber, boolean orderStartDateDesc, boolean price, boolean correction, boolean inAdvance, Date startDate) throws ServerArchipelException {
        // A null or empty list of price lists yields null, not an empty list.
        if (priceLists == null || priceLists.size() == 0){
            return null;
        }

        Iterator it = priceLists.iterator();
        ArrayList result = new ArrayList();
        // The price flag decides the element type of priceLists: PriceListPerCustomer when true,
        // DiscountListPerCustomer when false; a mismatched list fails with a ClassCastException.
        if (price) {
            while (it.hasNext()) {
                PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
                // A list without a general price list stands for the customer's own prices, so the
                // customer tables are searched; otherwise the general list is searched.
                if (priceListPerCustomer.getGeneralPriceList() == null) {
                    ArrayList invFreqRelatedPrices = findCustomerInvFreqRelatedPrice(trans, plpc, date, endDate,
                            price, true, true, orderStartDateDesc, invoiceFrequencyNumber, correction, inAdvance, startDate);
                    // The first list, in iteration order, that yields any rows wins; later lists
                    // are not consulted.
                    if( invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0 ){
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                }
                else {
                    ArrayList invFreqRelatedPrices = findGeneralInvFreqRelatedPrice(trans, priceListPerCustomer
                            .getGeneralPriceList(), plpc, invoiceFrequencyNumber, date, endDate, price, orderStartDateDesc, correction, startDate);

                    if( invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0 ){
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                }
            }
        }
        else {
            while (it.hasNext()) {
                DiscountListPerCustomer discountList = (DiscountListPerCustomer) it.next();

                if (discountList.getGeneralDiscountList() == null) {
                    ArrayList invFreqRelatedPrices = findCustomerInvFreqRelatedPrice(trans, plpc, date, endDate,
                            price, true, true, orderStartDateDesc, invoiceFrequencyNumber, correction, inAdvance, startDate);

                    if( invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0 ){
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                }
                else {
                    ArrayList invFreqRelatedPrices = findGeneralInvFreqRelatedPrice(trans, discountList
                        .getGeneralDiscountList(), plpc, invoiceFrequencyNumber, date, endDate, price, orderStartDateDesc, correction, startDate);

                    if( invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0 ){
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                }
            }
        }
        // Empty when no list produced rows.
        return result;
    }

    private ArrayList findGeneralInvFreqRelatedPrice(Transaction trans, PersistentObject priceDiscountList, ProductListPerCustomer plpc,
                int invoiceFrequencyNumber , Date date, Date endDate, boolean price, boolean orderStartDateDesc, boolean correction, Date startDate) throws ServerArchipelException{
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        try{
            // Prices use the constant 8 and discounts 1; the chosen value is handed unchanged to
            // the query builder.
            stmt = selectGeneralRentPriceDiscount(trans, priceDiscountList, plpc, date, price, price ? 8 : 1, orderStartDateDesc, invoiceFrequencyNumber, false);

            rs = stmt.executeQuery();

            ArrayList result = new ArrayList();
            boolean startDateInInvoicePeriod = false;
            do{
                if (!rs.next()) {
                    break;
                }
                PersistentObject po = null;
                if (price) {
                    GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setStartDate(rs.getDate(3));
                    // Product comes from the customer's product line rather than the row, while
                    // size and finishing method come from columns 7 and 8 of the query.
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                    grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                    // The cast assumes a GeneralPriceList is passed when price is true and a
                    // GeneralDiscountList otherwise.
                    grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
                    po = grp;
                    startDateInInvoicePeriod = (startDate != null && obvatia.util.ABSUtil.compareSQLDates(startDate, grp.getStartDate()) <= 0 &&
                            obvatia.util.ABSUtil.compareSQLDates(grp.getStartDate(), date) <= 0);
                }
                else {
                    GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
                    grd.setDiscount(rs.getDouble(2));
                    grd.setStartDate(rs.getDate(3));
                    grd.setProduct(plpc.getProduct());
                    grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                    grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                    grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
                    po = grd;
                    startDateInInvoicePeriod = (startDate != null && obvatia.util.ABSUtil.compareSQLDates(startDate, grd.getStartDate()) <= 0 &&
                            obvatia.util.ABSUtil.compareSQLDates(grd.getStartDate(), date) <= 0);
                }
                po.setSystemUserID(rs.getLong(4));
                    po.setTimestamp(rs.getTimestamp(5));

                result.add(po);
            }while(correction || (!orderStartDateDesc && !date.equals(endDate)) || startDateInInvoicePeriod);
            return result;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

     @Override
     public CustomerRentPrice findCustomerChangesPerWeekFrequency(Transaction trans, ProductListPerCustomer plpc, Date date) throws ServerArchipelException{
        // Only billing method 1 with changes-per-week or rent-price frequency enabled has such a
        // price; any other setup returns null without touching the database.
        if(plpc.getBillingMethod() != 1 || (!plpc.isChangesPerWeek() && !plpc.isRentPriceFrequency())){
            return null;
        }
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        CustomerRentPrice crp = null;
        try{
            Connection con = trans.getConnection();

            String sqlStatement = "select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, PRICE, STARTDATE, SYSTEMUSER_ID," +
                                  " TIMESTAMP, INVOICEFREQUENCYNUMBER from CUSTOMERRENTPRICE " +
                                  "where PRODUCTLISTPERCUSTOMER_ID = ? and TYPEOFRENT = ? and STARTDATE <= ? " +
                                  "order by CHANGESPERWEEK asc , STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // The query filters by the rent type computed with false, while the returned object is
            // tagged with the type computed from hasUnderUse(); the two can differ.
            stmt.setInt(2, plpc.getRentType(false));
            stmt.setDate(3, date);


            rs = stmt.executeQuery();
            // Only the first row is used; no matching row returns null.
            if(rs.next()){
                crp = new CustomerRentPrice(rs.getLong(1));
                crp.setChangesPerWeek(rs.getInt(2));
                crp.setPrice(rs.getDouble(3));
                crp.setStartDate(rs.getDate(4));
                crp.setProductListPerCustomer(plpc);
                crp.setTypeOfRent(plpc.getRentType(this.hasUnderUse()));
                crp.setSystemUserID(rs.getLong(5));
                    crp.setTimestamp(rs.getTimestamp(6));
                crp.setInvoiceFrequencyNumber(rs.getInt(7));
            }
            return crp;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Επιστρέφει αληθή/false εαν υπάρχει ενεργη γενικη τιμή-εκπτώση με ακριβώς την ίδια συχνοτητα που είναι
     * ρυθμισμενη η φόρμουλα.
     */
    private boolean existsExactCustomerFrequency(Transaction trans, PersistentObject priceDiscountList,
             ProductListPerCustomer plpc, Date date, boolean matchExactCustomerFrequency, int customerInvoiceFreq) throws ServerArchipelException {
        // When exact matching is not requested this returns false without querying.
        if( ! matchExactCustomerFrequency)
            return matchExactCustomerFrequency;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select GENERALRENTPRICE_ID from GENERALRENTPRICE" +
                    " where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and " +
                    "SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? and STARTDATE <= ? AND INVOICEFREQUENCYNUMBER = ? "+
                    " order by STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, priceDiscountList.getID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
            stmt.setLong(5, plpc.getRentType(this.hasUnderUse()));
            stmt.setDate(6, date);
            stmt.setInt(7, customerInvoiceFreq);
            rs = stmt.executeQuery();

            // Any active general rent price with the same invoice frequency, started on or before
            // date, is enough for true.
            if( !rs.next())
                return false;
            else
                return true;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    protected boolean isSetPricePerChange(){
        // The setting is cached after the first successful read, so later changes to the plant
        // setting are not seen by this helper instance.
        if (ssSetPricePerChangeRead) {
            return ssSetPricePerChange;
        }
        try{
            // With no plant process the plant of the session's current business unit is used.
            Plant plant = plantProcess == null ? session.getCurrentBusinessUnit().getPlant(): plantProcess.getPlant();

            try {
                ssSetPricePerChange = AppServer.getInstance().getBooleanSettingValue(plant, "SETPRICEPERCHANGE");
            }
            catch (Exception ex) {
                // A failure reading the setting is logged only and leaves the previous value,
                // false by default, while still marking it read.
                ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder().append(resServer.getString("Prices")).append(" ").append("SETPRICEPERCHANGE").toString());

            }
            ssSetPricePerChangeRead = true;
        }
        catch (Exception ex) {
            // A failure obtaining the plant leaves the flag unread so the next call tries again.
            ssSetPricePerChange = false;
            ssSetPricePerChangeRead = false;
        }
        return ssSetPricePerChange;
    }

    @Override
    public GenericPrice findSalesPrice(Transaction trans, long customerID, ProductListPerCustomer po, Date date, Date endDate) throws ServerArchipelException{
        Customer customer = new Customer(customerID);
        // Price list lookups use the constant 4 and true; the lists come back in the order this
        // loop should honour.
        ArrayList priceLists = getAllActivePriceLists(trans, customer,
                4, date, true);

        if (priceLists == null || priceLists.size() == 0) {
            return null;
        }

        Iterator it = priceLists.iterator();
        while (it.hasNext()) {
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it
                    .next();
            GenericPrice price = null;
            if (priceListPerCustomer.getGeneralPriceList() == null) {
                price = findCustomerReplacementSalesPrice(trans,po,
                    date,false,true,true);
            }
            else {
                price = findGeneralReplacementSalesPrice(trans,priceListPerCustomer
                    .getGeneralPriceList(),po,date,false);

            }
            // The first list that yields a price wins and the price carries that list's priority.
            if(price!=null){
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }
        return null;
    }

    @Override
    public ArrayList findAllSalesPrices(Transaction trans, ProductListPerCustomer plpc, Date date) throws
            ServerArchipelException {
        Customer customer = new Customer(plpc.getCustomerID());
        // Null when the customer has no active price lists, unlike the empty list returned when
        // lists exist but hold no prices.
        ArrayList priceLists = getAllActivePriceLists(trans, customer, 4, date, true);

        if (priceLists == null || priceLists.size() == 0) {
            return null;
        }

        Iterator it = priceLists.iterator();
        ArrayList prices = new ArrayList();
        while (it.hasNext()) {
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
            if (priceListPerCustomer.getGeneralPriceList() == null) {
                prices = findCustomerSalesPrices(trans, plpc, priceListPerCustomer.getPriority());
            }
            else {
                prices = findAllGeneralSalesPrices(trans,priceListPerCustomer.getGeneralPriceList(), plpc, date, priceListPerCustomer.getPriority());
            }
            // Returns the prices of the first list that has any; this relies on both finders
            // returning a non-null list.
            if(prices.size() > 0) {
                return prices;
            }

        }
        return prices;
    }

    private ArrayList findCustomerSalesPrices(Transaction trans, ProductListPerCustomer plpc, int priority)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Without product or size definition there is nothing to match, so an empty list is
        // returned.
        if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) {
            return new ArrayList();
        }
        try {
            String sqlStatement =
                    " select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE,  VOLUMEPRICE, SYSTEMUSER_ID," +
                    " TIMESTAMP  , CREATIONUSER_ID \n" +
                    " , CREATIONTIMESTAMP \n"  +
                    (hasPriceRatification() ? 
                   " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " :"")+
                    " from CUSTOMERSALESPRICE " +
                    " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
                    " order by STARTDATE desc, VOLUMEPRICE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getCustomerID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int i = 1;
                CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(i++));
                csp.setPrice(rs.getDouble(i++));
                csp.setStartDate(rs.getDate(i++));
                csp.setCustomerID(plpc.getCustomerID());
                csp.setProduct(plpc.getProduct());
                csp.setSizeDefinition(plpc.getSizeDefinition());
                csp.setVolume(rs.getInt(i++));
                csp.setSystemUserID(rs.getLong(i++));
                csp.setTimestamp(rs.getTimestamp(i++));
                csp.setPriority(priority);
                csp.setCreationUserID(rs.getLong(i++));
                csp.setCreationTimestamp(rs.getTimestamp(i++));
                if (hasPriceRatification()) {
                 csp.setRatificationStartDate(rs.getDate(i++));
                 csp.setRatificationUserID(rs.getLong(i++));
                 csp.setRatificationTimestamp(rs.getTimestamp(i++));
                }
                al.add(csp);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Null if the query failed after the list was first assigned null; an empty list when
        // nothing matched.
        return al;
    }

    /**
     * Επιστρέφει όλες τι γενικές τιμές πώλησης για το προιόν.
     * @param trans
     * @param gpl
     * @param plpc
     * @param date
     * @param priority
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
     private ArrayList<GeneralSalesPrice> findAllGeneralSalesPrices(Transaction trans, GeneralPriceList gpl, ProductListPerCustomer plpc, Date date, int priority)
             throws ServerArchipelException {
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList<GeneralSalesPrice> al = new ArrayList<GeneralSalesPrice>();
        try {
            Connection con = trans.getConnection();
            String sqlStatement =
                    "SELECT gsp.generalsalesprice_id, gsp.startdate, gsp.price, gsp.volumeprice, gsp.systemuser_id, gsp.timestamp,"+
                    " gsp.creationuser_id, gsp.creationtimestamp " + ( hasPriceRatification() ? 
                    ", gsp.ratificationstartdate, gsp.ratificationuser_id, gsp.ratificationtimestamp ":"")+
                    "FROM generalsalesprice gsp WHERE "+
                    "gsp.generalpricelist_id = ? AND gsp.product_id = ? AND gsp.sizedefinition_id = ?"+
                    " and trunc(gsp.startdate) <= trunc(?) "+
                    "ORDER BY gsp.startdate desc, gsp.volumeprice desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, gpl.getID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setDate(4, date);
            rs = stmt.executeQuery();

            while (rs.next()) {
                GeneralSalesPrice gsp = new GeneralSalesPrice();
                gsp.setID(rs.getLong(1));
                gsp.setStartDate(rs.getDate(2));
                gsp.setPrice(rs.getDouble(3));
                gsp.setVolume(rs.getInt(4));
                gsp.setSystemUserID(rs.getLong(5));
                    gsp.setTimestamp(rs.getTimestamp(6));
                gsp.setCreationUserID(rs.getLong(7));
                gsp.setCreationTimestamp(rs.getTimestamp(8));
                 if (hasPriceRatification()) {
                 // Ratification columns follow the eight fixed columns, starting at index 9.
                 int i = 9;
                 gsp.setRatificationStartDate(rs.getDate(i++));
                 gsp.setRatificationUserID(rs.getLong(i++));
                 gsp.setRatificationTimestamp(rs.getTimestamp(i++));
                }

                gsp.setPriority(priority);
                gsp.setGeneralPriceList(gpl);

                al.add(gsp);
            }
            return al;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Null only after a handled exception.
        return null;
    }

    @Override
    public GenericSpecialChargePrice findSpecialChargePrice(Transaction trans, ArrayList priceLists, SpecialCharge specialCharge,
            Customer customer, Date date) throws ServerArchipelException {
        if (priceLists == null || priceLists.size() == 0) {
            return null;
        }

        Iterator it = priceLists.iterator();
        while (it.hasNext()) {
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it
                    .next();
            GenericSpecialChargePrice price = null;
            // Customer-specific charge prices ignore the list and look up by customer; general
            // lists look up by the list itself.
            if (priceListPerCustomer.getGeneralPriceList() == null) {
                price = findCustomerSpecialChargePrice(trans,specialCharge, customer, date);

            } else {
                price = findGeneralSpecialChargePrice(trans, priceListPerCustomer
                    .getGeneralPriceList(), specialCharge, date);

            }
            // The first list in order that yields a price decides, and the price records that
            // list's priority.
            if (price != null) {
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }
        return null;
    }

    private GenericSpecialChargePrice findCustomerSpecialChargePrice(Transaction trans, SpecialCharge specialCharge,
            Customer customer, Date date) throws ServerArchipelException {
        // Delegates with the final flag set to true.
        return findCustomerSpecialChargePrice(trans, specialCharge, customer, date, true);
    }

	/**
	 * Finds the price for the CustomerSpecialCharge and date given.
	 */
	public GenericSpecialChargePrice findCustomerSpecialChargePrice(Transaction trans, SpecialCharge specialCharge,
			Customer customer,	Date date, boolean searchPriorTo) throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			Connection con = trans.getConnection();
			
			String sqlStatement = 
				"select 	CUSTOMERSPECIALCHARGEPRICE_ID, " +
				"		PRICE, " +
				"		STARTDATE, " +
				"		PERCENTAGE, " +
				"		MINIMUMAMOUNT, " +
				"		MAXIMUMAMOUNT, " +
				"		SYSTEMUSER_ID, " +
				"		TIMESTAMP  " +
				"	from CUSTOMERSPECIALCHARGEPRICE " +
				"	where CUSTOMER_ID = ? " +
				"		and SPECIALCHARGE_ID = ? " ;
			// With searchPriorTo false, every start date matches, so the newest price is returned
			// even if it starts after the given date. The date parameter is then ignored.
			if(searchPriorTo)
			{
				sqlStatement += "and STARTDATE <= ? " ;
			}
			sqlStatement += "order by STARTDATE desc" ;
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, specialCharge.getID());
			// Parameter 3 exists only when the STARTDATE clause was appended above. Binding it in
			// any other case would fail.
			if(searchPriorTo)
			{
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			// Rows are sorted newest first, so only the first row is read: the latest price that
			// qualifies. If no row matches, the result is null.
			if(!rs.next())
			{
			    return null;
			}
			
			CustomerSpecialChargePrice cscp = new CustomerSpecialChargePrice(rs.getLong(1));
			cscp.setPrice(rs.getDouble(2));
			cscp.setStartDate(rs.getDate(3));
			cscp.setPercentage(rs.getDouble(4));
			// getDouble returns 0 for a SQL NULL, so wasNull() is what tells an unset bound apart
			// from a real zero. A NULL is stored as -999.0.
			double minimumAmount = rs.getDouble(5);
			if(!rs.wasNull())
			{
			    cscp.setMinimumAmount(minimumAmount);
			}
			else
			{
			    cscp.setMinimumAmount(-999.0);
			}
			double maximumAmount = rs.getDouble(6);
			if(!rs.wasNull())
			{
			    cscp.setMaximumAmount(maximumAmount);
			}
			else
			{
			    cscp.setMaximumAmount(-999.0);
			}
			cscp.setCustomer(customer);
			cscp.setSpecialCharge(specialCharge);
			cscp.setSystemUserID(rs.getLong(7));
			cscp.setTimestamp(rs.getTimestamp(8));
			return cscp;
		} catch (Exception e) 
		{
			// Any failure, including a null argument, goes to the exception handler, and the
			// method then returns null. A null therefore means "no price" or "error".
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
		    DbUtils.close(rs,stmt);
		}
	}

	
	/**
	 * Just looks for  the general price for the SpecialCharge and date given.
	 */
	public GenericSpecialChargePrice findGeneralSpecialChargePrice( Transaction trans,
					GeneralPriceList generalPriceList, 
					SpecialCharge specialCharge,
					Date date)
			throws ServerArchipelException
		{
			Connection con = trans.getConnection();
			
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try {
				String sqlStatement = 
					"select GENERALSPECIALCHARGEPRICE_ID, " +
					"		PRICE, " +
					"		STARTDATE, " +
					"		PERCENTAGE, " + 
					"		MINIMUMAMOUNT, " +
					"		MAXIMUMAMOUNT, " +
					"		SYSTEMUSER_ID, " +
					"		TIMESTAMP " +
					"from GENERALSPECIALCHARGEPRICE " +
					"where GENERALPRICELIST_ID = ? " +
					"	and SPECIALCHARGE_ID = ? " +
					"	and STARTDATE <= ? " +
					"order by STARTDATE desc";
		
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, generalPriceList.getID());
				stmt.setLong(2, specialCharge.getID());
				stmt.setDate(3, date);
				rs = stmt.executeQuery();
				
				if(!rs.next())
				{
					// We return null.
				    return null;
				}
				GeneralSpecialChargePrice gscp = new GeneralSpecialChargePrice(rs.getLong(1));
				gscp.setPrice(rs.getDouble(2));
				gscp.setStartDate(rs.getDate(3));
				gscp.setPercentage(rs.getDouble(4));
				// A NULL bound is stored as -999.0, and a zero in the column stays zero. wasNull()
				// must be checked right after the getDouble it refers to.
				double minAmount = rs.getDouble(5);
				if(rs.wasNull())
				{
				    gscp.setMinimumAmount(-999.0);
				}
				else
				{
			    	gscp.setMinimumAmount(minAmount);
				}
				double maxAmount = rs.getDouble(6);
				if(rs.wasNull())
				{
				    gscp.setMaximumAmount(-999.0);
				}
				else
				{
			    	gscp.setMaximumAmount(maxAmount);
				}
				gscp.setSystemUserID(rs.getLong(7));
				gscp.setTimestamp(rs.getTimestamp(8));
				gscp.setGeneralPriceList(generalPriceList);
				gscp.setSpecialCharge(specialCharge);
				return gscp;
			} catch (Exception e) 
			{
				ExceptionHandlerServer.handle(e);
				return null;
			} finally 
			{
			    DbUtils.close(rs,stmt);
			}
	}

	
	/**
	 * Returns an ArrayList with all the CustomerSpecialChargePrices for 
	 * the CustomerSpecialCharge.
	 */
	public ArrayList getAllCustomerSpecialChargePrices(Transaction trans, CustomerSpecialCharge csc) 
			throws ServerArchipelException 
		{
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList al = null; 
			int index;
	
			try 
			{
				String sqlStatement = 
					"select CUSTOMERSPECIALCHARGEPRICE_ID, " +
					"		STARTDATE, " +
					"		PRICE, " +
					"		PERCENTAGE, " +
					"		MINIMUMAMOUNT, " +
					"		MAXIMUMAMOUNT, " +
					"		SYSTEMUSER_ID, " +
					"		TIMESTAMP  " +
					"from CUSTOMERSPECIALCHARGEPRICE " +
					"where CUSTOMER_ID = ? " +
			        "	and SPECIALCHARGE_ID = ? " ;		
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, csc.getCustomer().getID());
				stmt.setLong(2, csc.getID());
	
				rs = stmt.executeQuery();
				// The fetch size only sets the list's starting capacity, not how many rows it
				// holds. If the query throws, al stays null and null is returned.
				al = new ArrayList(rs.getFetchSize());
				long id;
				
				while (rs.next())
				{
					// Columns are read by position, so the order of the getters must follow the
					// select list exactly.
					index = 1;
	
					id = rs.getLong(index++);
					CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(id);
					// Fresh objects carrying only the ids are attached, not the caller's
					// instances.
					customerspecialchargeprice.setCustomer(new Customer(csc.getCustomer().getID()));
					customerspecialchargeprice.setSpecialCharge(new SpecialCharge(csc.getID()));
					customerspecialchargeprice.setStartDate(rs.getDate(index++));
					customerspecialchargeprice.setPrice(rs.getDouble(index++));	
					customerspecialchargeprice.setPercentage(rs.getDouble(index++));
				    // NULL bounds become -999.0, the same as in the single-price finders, so
				    // callers see one convention for both.
				    double minimumAmount = rs.getDouble(index++);
					if(!rs.wasNull())
					{
					    customerspecialchargeprice.setMinimumAmount(minimumAmount);
					}
					else
					{
					    customerspecialchargeprice.setMinimumAmount(-999.0);
					}
				    double maximumAmount = rs.getDouble(index++);
					if(!rs.wasNull())
					{
					    customerspecialchargeprice.setMaximumAmount(maximumAmount);
					}
					else
					{
					    customerspecialchargeprice.setMaximumAmount(-999.0);
					}
		        	customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
		        	customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));
					al.add(customerspecialchargeprice);
				}
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
	        {
	            DbUtils.close(rs,stmt);
	        }
			return al;
	   }

	
	/**
	 * Returns an open, bound statement, or null if preparing it failed. The caller owns it and
	 * must close it.
	 */
	private PreparedStatement selectCustomerEmblemSalesPrice(Transaction trans, EmblemTemplateLine etl, Date date) 
			throws ServerArchipelException	
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try 
		{
			String sqlStatement = 
			"select CUSTOMERSALESPRICE_ID, " +
			"		PRICE, " +
			"		STARTDATE, " +
			"		SYSTEMUSER_ID, " +
			"		TIMESTAMP, " +
			"		SIZEDEFINITION_ID " +
			"from CUSTOMERSALESPRICE " +
			"where CUSTOMER_ID = ? " +
			"	and PRODUCT_ID = ? " +
			"	and SIZEDEFINITION_ID = ? "+
			"	and STARTDATE <= ? " +
			"order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, etl.getCustomerID());
			stmt.setLong(index++, etl.getProduct().getID());
			stmt.setLong(index++, etl.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			return stmt;
		} catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} 
	}

	
	public PersistentObject findCustomerEmblemSalesPrice(Transaction trans,EmblemTemplateLine etl, Date date)
		throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try 
		{
			// If preparing the statement failed, stmt is null and executeQuery throws. That
			// exception is caught below, so the method returns null.
			stmt = selectCustomerEmblemSalesPrice(trans,etl, date);
			rs = stmt.executeQuery();
			
			GenericPrice po = null;
			if(!rs.next())
			{
				// We return null.
				return null;
			}
			// The column numbers follow the select list in selectCustomerEmblemSalesPrice: 4 and 5
			// are the user and timestamp, 6 is the size definition.
			CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
			csp.setPrice(rs.getDouble(2));
			csp.setStartDate(rs.getDate(3));
			// The customer id here comes from the emblem template, while the query was bound with
			// etl.getCustomerID().
			csp.setCustomerID(etl.getEmblemTemplate().getCustomer().getID());
			csp.setProduct(etl.getProduct());
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			csp.setSystemUserID(rs.getLong(4));
			csp.setTimestamp(rs.getTimestamp(5));
			po = csp;
			return po;
		} catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally 
		{
	        DbUtils.close(rs,stmt);
		}

	}

	private ArrayList getAllCustomerSalesPrice(Transaction trans, EmblemTemplateLine etl) 
			throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null; 
		int index;
		long id;
		
		// Without a product or size definition there is nothing to bind, so an empty list is
		// returned instead of querying.
		if(etl.getProduct() == null || etl.getSizeDefinition() == null) return new ArrayList();

		try 
		{
			String sqlStatement = 
				"select CUSTOMERSALESPRICE_ID, " +
				"		PRICE, " +
				"		STARTDATE, " +
				"		SYSTEMUSER_ID, " +
				"       TIMESTAMP " +
				" , CREATIONUSER_ID \n" + 
				" , CREATIONTIMESTAMP \n"+
				(hasPriceRatification() ?
				", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : ""		)+
				"from CUSTOMERSALESPRICE " +
				"where CUSTOMER_ID = ? and " +
				"		PRODUCT_ID = ? and " +
				"		SIZEDEFINITION_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, etl.getCustomerID());
			stmt.setLong(2, etl.getProduct().getID());
			stmt.setLong(3, etl.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			
			// Unlike the early return above, a query failure leaves al null, so callers can get
			// either an empty list or null.
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next())
			{
				index = 1;
				id = rs.getLong(index++);
				CustomerSalesPrice csp = new CustomerSalesPrice(id);
				csp.setPrice(rs.getDouble(index++));		
				csp.setStartDate(rs.getDate(index++));
				csp.setCustomerID(etl.getCustomerID());
				csp.setProduct(etl.getProduct());
				csp.setSizeDefinition(etl.getSizeDefinition());
				csp.setSystemUserID(rs.getLong(index++));
				csp.setTimestamp(rs.getTimestamp(index++));
				csp.setCreationUserID(rs.getLong(index++));
				csp.setCreationTimestamp(rs.getTimestamp(index++));	
				// This check must give the same answer as the one used to build the query. If it
				// flips, the loop reads columns that were never selected.
				if(hasPriceRatification())
				{
					csp.setRatificationStartDate(rs.getDate(index++));
					csp.setRatificationUserID(rs.getLong(index++));
					csp.setRatificationTimestamp(rs.getTimestamp(index++));
				}
				al.add(csp);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
        {
            DbUtils.close(rs,stmt);
        }
		return al;
		}

	
	/**
	 * Returns the newest general sales price that starts on or before the date, or null if there
	 * is none or the query fails.
	 */
	private GenericPrice findGeneralEmblemSalesPrice( Transaction trans,
			GeneralPriceList generalPriceList, 
	    	EmblemTemplateLine etl,
	        Date date)
		throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try 
		{
			stmt = selectGeneralEmblemSalesPrice(trans, generalPriceList, etl, date);
			rs = stmt.executeQuery();
			if(!rs.next())
			{
				 return null;
			}
			GenericPrice po = null;
			GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
			gsp.setPrice(rs.getDouble(2));
			gsp.setStartDate(rs.getDate(3));
			gsp.setGeneralPriceList(generalPriceList);
			gsp.setProduct(etl.getProduct());
			// The column numbers follow the select list in selectGeneralEmblemSalesPrice.
			gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			gsp.setSystemUserID(rs.getLong(4));
			gsp.setTimestamp(rs.getTimestamp(5));
			po = gsp;
			return po;
			} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null; 
		} 
		finally
		{
		    DbUtils.close(rs,stmt);
		}

	}

	
	/**
	 * Returns an open, bound statement, or null if preparing it failed. Closing it is left to the
	 * caller.
	 */
	private PreparedStatement selectGeneralEmblemSalesPrice(Transaction trans, GeneralPriceList generalPriceList, 
			EmblemTemplateLine etl, Date date) 
		 throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try 
		{
			String sqlStatement = 
			"select GENERALSALESPRICE_ID, " +
			"		PRICE, " +
			"		STARTDATE, " +
			"		SYSTEMUSER_ID, " +
			"		TIMESTAMP, " +
			"		SIZEDEFINITION_ID " +
			"from GENERALSALESPRICE "  +
			"where GENERALPRICELIST_ID = ? " +
			"	and PRODUCT_ID = ? " +
			"	and SIZEDEFINITION_ID = ? " +
			"	and STARTDATE <= ? " +
			"order by STARTDATE desc";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, etl.getProduct().getID());
			stmt.setLong(index++, etl.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			return stmt;
			} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} 
	}

	
	/**
		 * Returns an ArrayList with all the CustomerRentPrice of the loan type for 
		 * the ProductListPerCustomer.
		 */
		public ArrayList getAllCustomerLoanPrices(Transaction trans, ProductListPerCustomer plpc) 
				throws ServerArchipelException 
			{
				Connection con = trans.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				ArrayList al = null; 
				int index;
		
				try 
				{
					String sqlStatement = 
						"select CUSTOMERRENTPRICE_ID, " +
						"		PRICE, " +
						"		STARTDATE, " +
						"		SYSTEMUSER_ID, " +
						"       TIMESTAMP " + 
						" , CREATIONUSER_ID \n" + 
						" , CREATIONTIMESTAMP \n"+
						(hasPriceRatification() ?
						" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : ""		)+
						"from CUSTOMERRENTPRICE " +
						"where PRODUCTLISTPERCUSTOMER_ID = ? and " +
				         "TYPEOFRENT = ?";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, plpc.getID());
					// 10 is the loan type of rent
					stmt.setInt(2, 10);
					rs = stmt.executeQuery();
					al = new ArrayList(rs.getFetchSize());
					long id;
					while (rs.next())
					{
						index = 1;
						id = rs.getLong(index++);
						CustomerRentPrice crp = new CustomerRentPrice(id);
						crp.setPrice(rs.getDouble(index++));		
						crp.setStartDate(rs.getDate(index++));
						crp.setProductListPerCustomer(plpc);
						crp.setTypeOfRent(10);
						crp.setSystemUserID(rs.getLong(index++));
						crp.setTimestamp(rs.getTimestamp(index++));
						crp.setCreationUserID(rs.getLong(index++));
						crp.setCreationTimestamp(rs.getTimestamp(index++));		
						// This must match the condition used when building the select list.
						// Otherwise getDate/getLong would be called on columns that are not in the
						// result.
						if(hasPriceRatification())
						{
							crp.setRatificationStartDate(rs.getDate(index++));
							crp.setRatificationUserID(rs.getLong(index++));
							crp.setRatificationTimestamp(rs.getTimestamp(index++));
						}
						al.add(crp);
					}
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
				finally
		        {
		            DbUtils.close(rs,stmt);
		        }
		        return al;
		    }

		
		
		/**
		 * Returns an ArrayList with all the CustomerWashPrice for 
		 * the ProductListPerCustomer and the given price type.
		 */
		public ArrayList getAllCustomerWashPricesType(Transaction trans, ProductListPerCustomer plpc, int washType) 
				throws ServerArchipelException 
		{
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList al = null; 
			int index;
			
			
			try 
			{
				String sqlStatement = 
					"select CUSTOMERWASHPRICE_ID, " +
					"		PRICE, " +
					"		STARTDATE, " +
					"		SYSTEMUSER_ID, " +
					"       TIMESTAMP " +
					" , CREATIONUSER_ID \n" + 
					" , CREATIONTIMESTAMP \n"+					
					(hasPriceRatification() ?
					" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : ""		)+
					"from CUSTOMERWASHPRICE " +
					"where PRODUCTLISTPERCUSTOMER_ID = ? and " +
					"PRICETYPE = ?";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpc.getID());
				// washType is used both as the filter and as the price type set on every returned
				// object, so all of them carry the requested type.
				stmt.setInt(2, washType);

				rs = stmt.executeQuery();
				al = new ArrayList(rs.getFetchSize());
				long id;
				
				while (rs.next())
				{
					index = 1;
					id = rs.getLong(index++);
					CustomerWashPrice crp = new CustomerWashPrice(id);
					crp.setPrice(rs.getDouble(index++));		
					crp.setStartDate(rs.getDate(index++));
					crp.setProductListPerCustomer(plpc);
					crp.setPriceType(washType);
					crp.setSystemUserID(rs.getLong(index++));
					crp.setTimestamp(rs.getTimestamp(index++));
					crp.setCreationUserID(rs.getLong(index++));
					crp.setCreationTimestamp(rs.getTimestamp(index++));	
					// This must match the condition used when building the select list, for the
					// same reason as in the loan prices loop.
					if(hasPriceRatification())
					{
						crp.setRatificationStartDate(rs.getDate(index++));
						crp.setRatificationUserID(rs.getLong(index++));
						crp.setRatificationTimestamp(rs.getTimestamp(index++));
					}
					al.add(crp);
				}
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
	        {
	            DbUtils.close(rs,stmt);
	        }
			
			return al;
		}

		
		/**
		 * Finds the latest loan price for the ProductListPerCustomer starting on or before the date given.
		 */
		private GenericPrice findCustomerLoanPrice(Transaction trans, ProductListPerCustomer plpc, Date startDate) 
				throws ServerArchipelException 
			{
				Connection con = trans.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				GenericPrice po = null;
		
				try 
				{
					String sqlStatement = 
						"select CUSTOMERRENTPRICE_ID, " +
						"		PRICE, " +
						"		STARTDATE, " +
						"		SYSTEMUSER_ID, " +
						"		TIMESTAMP " +
						"from CUSTOMERRENTPRICE " +
						"where PRODUCTLISTPERCUSTOMER_ID = ? " +
						"	and STARTDATE <= ? " +
						"	and TYPEOFRENT = ? " +
						"order by STARTDATE desc";
			
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, plpc.getID());
					stmt.setDate(2, startDate);
					// The same rent-type value as in getAllCustomerLoanPrices. Both methods must
					// change together.
					stmt.setInt(3, 10);
					rs = stmt.executeQuery();
					
					if(!rs.next())
					{
						// We return null.
					    return null;
					}
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setProductListPerCustomer(plpc);
					crp.setTypeOfRent(10);
					crp.setSystemUserID(rs.getLong(4));
					crp.setTimestamp(rs.getTimestamp(5));
					po = crp;
				} catch (Exception e) 
				{
					ExceptionHandlerServer.handle(e);
					return po;
				} finally 
				{
		            DbUtils.close(rs,stmt);
				}
				return po;
			}

    private GenericPrice findGeneralLoanRentPrice(Transaction trans, GeneralPriceList generalPriceList,
                                                  ProductListPerCustomer plpc, Date date) throws ServerArchipelException {

        Connection con = trans.getConnection();
        GenericPrice po;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // Rows are sorted newest first and limited to a start date on or before the given
            // date, so the first row is the price in force on that date.
            String sqlStatement = "select GENERALRENTPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE " +
                                  "from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID =? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
                                  "and TYPEOFRENT = ? order by STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceList.getID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
            stmt.setDate(5, date);
            // Type of rent 10 selects loan rent prices. The residential lookup binds 9 against the
            // same table.
            stmt.setInt(6, 10);


            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
            grp.setGeneralPriceList(generalPriceList);
            grp.setProduct(plpc.getProduct());
            grp.setSizeDefinition(plpc.getSizeDefinition());
            grp.setFinishingMethod(plpc.getFinishingMethod());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            grp.setTypeOfRent(10);
            po = grp;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A handled exception gives the same null result as "no price found".
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    /**
     * Returns all CustomerResidentialRentPrice objects for the customer, product, size definition and
     * finishing method of the given ResidentialRent.
     *
     * @param trans       Transaction
     * @param rentParent  ResidentialRent
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList<CustomerResidentialRentPrice> getAllCustomerResidentialRentPrices(Transaction trans, ResidentialRent rentParent) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerResidentialRentPrice> al = null;
        try {
            // The three ratification columns are selected only when price ratification is on. The
            // reading loop below checks the same flag, so both places must stay in step, or the
            // later columns shift.
            String sqlStatement = new StringBuilder().append("select CUSTOMERRESIDENTALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                    " , CREATIONUSER_ID \n" +
                    " , CREATIONTIMESTAMP \n" ).append(
                    hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "").append(
                    "from CUSTOMERRESIDENTIALRENTPRICE ").
                    append("where CUSTOMER_ID = ? ").
                    append("AND PRODUCT_ID = ? ").
                    append("AND SIZEDEFINITION_ID = ? ").
                    append("AND FINISHINGMETHOD_ID = ? ").toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());

            rs = stmt.executeQuery();

            // The fetch size is only a driver hint, so it serves here purely as the initial list
            // capacity and says nothing about the row count.
            al = new ArrayList<CustomerResidentialRentPrice>(rs.getFetchSize());

            while (rs.next()) {
                // The column counter advances in the order of the select list: id, price, start
                // date, system user, timestamp, creation user, creation timestamp, and then, when
                // enabled, the three ratification columns. A byte is wide enough for at most ten
                // columns.
                byte column = 1;
                byte idColumn = column;
                column++;
                CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(idColumn));

                byte priceColumn = column;
                column++;
                crp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = column;
                column++;
                crp.setStartDate(rs.getDate(startDateColumn));

                // Type 9 marks a residential rent price. The same code is used as TYPEOFRENT for
                // general residential prices below.
                crp.setTypeOfRent(9);

                byte systemUserColumn = column;
                column++;
                crp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = column;
                column++;
                crp.setTimestamp(rs.getTimestamp(timestampColumn));

                crp.setProduct(rentParent.getProduct());
                crp.setSizeDefinition(rentParent.getSizedefinition());
                crp.setFinishingMethod(rentParent.getFinishingMethod());
                crp.setCustomer(rentParent.getCustomer());

                byte creationUserColumn = column;
                column++;
                crp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = column;
                column++;
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if( hasPriceRatification()) {
                    byte ratStartDateColumn = column;
                    column++;
                    crp.setRatificationStartDate(rs.getDate( ratStartDateColumn));

                    byte ratUserColumn = column;
                    column++;
                    crp.setRatificationUserID(rs.getLong(ratUserColumn));

                    byte ratTimestampColumn = column;
                    column++;
                    crp.setRatificationTimestamp(rs.getTimestamp(ratTimestampColumn));
                }

                al.add(crp);
            }

        } catch (Exception e) {
            // After a handled exception the partly filled list is returned, or null if the failure
            // came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * @param trans         Transaction
     * @param rentParent    ResidentialRent
     * @param startDate     Date
     * @return CustomerResidentialRentPrice
     * @throws ServerArchipelException
     */

    public GenericPrice findCustomerResidentialRentPrice(Transaction trans, ResidentialRent rentParent, Date startDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomerResidentialRentPrice price = null;
        try {
            String sqlStatement = "select CUSTOMERRESIDENTALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                                  "from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? " +
                                  "AND FINISHINGMETHOD_ID = ? and STARTDATE <= ? order by STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, startDate);

            rs = stmt.executeQuery();

            // No row means no customer price starts on or before the date. null is returned so the
            // caller can fall back to another price source.
            if (!rs.next()) {
                return null;
            }

            CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(1));
            crp.setPrice(rs.getDouble(2));
            crp.setStartDate(rs.getDate(3));
            crp.setSystemUserID(rs.getLong(4));
            crp.setTimestamp(rs.getTimestamp(5));
            crp.setProduct(rentParent.getProduct());
            crp.setSizeDefinition(rentParent.getSizedefinition());
            crp.setFinishingMethod(rentParent.getFinishingMethod());
            crp.setCustomer(rentParent.getCustomer());
            return crp;
        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This point is reached only after a handled exception, and price is still null then.
        return price;
    }

    private GenericPrice findGeneralResidentialRentPrice(Transaction trans, GeneralPriceList generalPriceList, ResidentialRent rentParent, Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        GenericPrice po;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select GENERALRENTPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE " +
                                  "from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID =? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
                                  "and TYPEOFRENT = ? order by STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceList.getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, date);
            stmt.setInt(6, 9);


            rs = stmt.executeQuery();

            if (!rs.next())
                return null;

            GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
            grp.setGeneralPriceList(generalPriceList);
            grp.setProduct(rentParent.getProduct());
            grp.setSizeDefinition(rentParent.getSizedefinition());
            grp.setFinishingMethod(rentParent.getFinishingMethod());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            grp.setTypeOfRent(9);


            po = grp;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }


        return po;
    }

    /**
     * @param trans
     * @param contractID
     * @param pricetype
     * @param custID
     * @param date
     * @return
     * @throws ServerArchipelException
     */

    public ArrayList loadBothPricelists(Transaction trans, long contractID, int pricetype, long custID,
                                        java.sql.Date date) throws ServerArchipelException {


        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        GeneralPriceList gpl = null;
        try {
            String sqlStatement = "select cpl.generalpricelist_id,\n" +
                    "       gpl.pricetype,\n" +
                    "       gpl.code,\n" +
                    "       gpl.description,\n" +
                    "       gpl.active,\n" +
                    "       gpl.autopriceupdate,\n" +
                    "       gpl.priceindexcode,\n" +
                    "       gpl.currency_id,\n" +
                    "       gpl.systemuser_id,\n" +
                    "       gpl.timestamp,\n" +
                    "       gpl.USAGE,\n" +
                    "       gpl.USERGROUP_ID,\n" +
                    "       gpl.AUTHORISED_ID,\n" +
                    "       gpl.AUTHORISEDTIMESTAMP \n" +
                    "  from contractpricelist cpl, GENERALPRICELIST gpl, pricelistpercustomer pricelpc\n" +
                    " where cpl.contract_id = ?\n" +
                    "   and gpl.generalpricelist_id = cpl.generalpricelist_id\n" +
                    "   and pricelpc.generalpricelist_id = gpl.generalpricelist_id\n" +
                    "   and pricelpc.customer_id = ?\n" +
                    "   and cpl.startdate <= ?   and cpl.enddate >= ?" +
                    (pricetype > -1 ? " and gpl.pricetype = ? " : "") +
                    "   order by pricelpc.priority asc, cpl.startdate desc";


            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setLong(idx++, custID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            if (pricetype > -1) {
                stmt.setInt(idx++, pricetype);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                gpl = new GeneralPriceList(rs.getLong(idx++), false);
                gpl.setPriceType(rs.getShort(idx++));
                gpl.setCode(rs.getString(idx++));
                gpl.setDescription(rs.getString(idx++));
                // ACTIVE and AUTOPRICEUPDATE are read as Y/N flags. Any other value counts as
                // false, and a null value throws here.
                gpl.setActive(rs.getString(idx++).equals("Y"));
                gpl.setAutoPriceUpdate(rs.getString(idx++).equals("Y"));
                gpl.setPriceIndexCode(rs.getString(idx++));
                gpl.setCurrency(new Currency(rs.getLong(idx++)));
                gpl.setSystemUserID(rs.getLong(idx++));
                gpl.setTimestamp(rs.getTimestamp(idx++));
                gpl.setUsage(rs.getInt(idx++));
                // USERGROUP_ID and AUTHORISED_ID may be null. getLong gives 0 for null, so wasNull
                // decides whether a reference object is set at all.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setUserGroup(new UserGroup(id));
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setAuthorisedUser(new SysUserProfile(id));
                }
                gpl.setAuthorisedTimestamp(rs.getTimestamp(idx++));


                // The 'X' flag keeps these loaded lists out of update saving.
                gpl.setDbFlag('X'); //Do not save for update
                all.add(gpl);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * @param trans        Transaction
     * @param plpc         ProductListPerCustomer
     * @param date         Date
     * @param searchPriorTo boolean
     * @param searchAny       boolean
     * @return PreparedStatement
     * @throws ServerArchipelException
     */

    private PreparedStatement selectCustomerEasyCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
                                                          boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement;


            sqlStatement =
                    "SELECT cecp.customereasycareprice_id,\n" +
                            "       cecp.productlistpercustomer_id,\n" +
                            "       cecp.price,\n" +
                            "       cecp.startdate,\n" +
                            "       cecp.systemuser_id,\n" +
                            "       cecp.timestamp, 1\n" +
                            "  FROM customereasycareprice cecp, productlistpercustomer plpc\n" +
                            " where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                            "   and plpc.customer_id = ?\n" +
                            "   and plpc.product_id = ?\n" +
                            "   and plpc.sizedefinition_id = ? ";

            if (searchPriorTo) {
                // No whitespace precedes the appended text, so the size filter and this condition
                // read as "? and". The earlier filter ends in a space, which keeps the two apart.
                sqlStatement += "and cecp.startdate <= ? ";
            }
            if(searchAny){

                // second part matches the special star size; exact size rows sort first
                sqlStatement +=" UNION ALL SELECT cecp.customereasycareprice_id,\n" +
                        "       cecp.productlistpercustomer_id,\n" +
                        "       cecp.price,\n" +
                        "       cecp.startdate,\n" +
                        "       cecp.systemuser_id,\n" +
                        "       cecp.timestamp, 2\n" +
                        "  FROM customereasycareprice cecp, productlistpercustomer plpc\n" +
                        " where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                        "   and plpc.customer_id = ?\n" +
                        "   and plpc.product_id = ?\n" +
                        "   and plpc.sizedefinition_id = ?" ;

                // The star-size half repeats the date filter so that, with searchPriorTo, both
                // halves are limited to the same date.
                if (searchPriorTo) {
                    sqlStatement += "and cecp.startdate <= ? ";
                }
                // Column 7 is the literal 1 or 2 that tags each half of the UNION, so exact-size
                // rows sort before star-size rows and the newest start date comes first within
                // each group. Positional ordering is used because a UNION cannot be ordered by a
                // table-qualified name.
                sqlStatement += "order by 7 asc, 4 desc";

            } else   {
                sqlStatement += "order by cecp.startdate desc";
            }

            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound in the order the SQL text was built: customer, product, size,
            // then the optional date for the first half, then the same set again for the star-size
            // half. Adding or moving a condition means changing both places.
            int index =1;
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            if (searchPriorTo) {
                stmt.setDate(index++, date);
            }
            if(searchAny){
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                // The second half of the UNION matches the same customer and product under the
                // special star size instead of the exact size, so a star-size row can stand in
                // when no exact-size row exists.
                stmt.setLong(index++, getSpecialSizeStarID());
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
            }

            return stmt;

        } catch (Exception e) {

            // On failure the exception is passed to the handler and null is returned, so callers
            // must be ready for a null statement.
            ExceptionHandlerServer.handle(e);
        }
        return null;

    }

    public GenericPrice findCustomerEasyCarePrice(Transaction trans, ProductListPerCustomer plpc, Date date,
                                                  boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {

            // This helper can return null after handling an exception. executeQuery then throws,
            // and the catch below turns that into a null result.
            stmt = selectCustomerEasyCarePrice(trans, plpc, date, searchPriorTo, searchAny);
            rs = stmt.executeQuery();

            // Only the first row is read. Its order is set by the query: exact size before star
            // size, then newest start date.
            if (!rs.next())
                return null;

            GenericPrice po = null;
            CustomerEasyCarePrice cecp = new CustomerEasyCarePrice(rs.getLong(1));
            cecp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(2)));
            cecp.setPrice(rs.getDouble(3));
            cecp.setStartDate(rs.getDate(4));
            po = cecp;
            po.setSystemUserID(rs.getLong(5));
            po.setTimestamp(rs.getTimestamp(6));



            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     *
     * @param conn
     * @return PreparedStatement
     * @throws SQLException
     */
    private PreparedStatement preparePriceUpdateAtAnniversaryDateEasyCare(Connection conn) throws SQLException {
        return conn.prepareStatement(
                "select plpc.productlistpercustomer_id, sd.sizedefinition_id,cecp.price, \n" +
                        "       pro.code, \n" +
                        PersistenceDelegate.getCFsDescriptionSubSelect("pro.PRODUCT_ID", "PRODUCT") + "      , sd.code, fm.code \n" +
                        "  from customereasycareprice  cecp,\n" +
                        "       productlistpercustomer plpc,\n" +
                        "       product                pro,\n" +
                        "       sizedefinition         sd, \n" +
                        "       finishingmethod        fm \n" +
                        " where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                        "   and plpc.product_id = pro.product_id\n" +
                        "   and plpc.sizedefinition_id = sd.sizedefinition_id\n" +
                        "   and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
                        "   and cecp.startdate < ?\n" +
                        "   and cecp.startdate =\n" +
                        "       (select max(y.startdate) --//      this is the maximum start date less than today\n" +
                        "          from customereasycareprice y\n" +
                        "         where y.productlistpercustomer_id = cecp.productlistpercustomer_id\n" +
                        "           and y.startdate < ?)\n" +
                        "   and not exists\n" +
                        " (select x.customereasycareprice_id -- //   // there is no other price in the future\n" +
                        "          from customereasycareprice x\n" +
                        "         where x.productlistpercustomer_id = cecp.productlistpercustomer_id\n" +
                        "           and x.startdate >= ?)\n" +
                        "   and exists\n" +
                        " (select z.productlistpercustomer_id --/ // plpc is active\n" +
                        "          from productlistpercustomer z\n" +
                        "         where cecp.productlistpercustomer_id = z.productlistpercustomer_id\n" +
                        "           and z.dateactive <= ?\n" +
                        "           and ? <= z.dateinactive)\n" +
                        "   and plpc.customer_id = ?" );
    }

    /**
     *
     * @param trans
     * @param customerID long
     * @param productID long
     * @param sizeDefinitionID long
     * @param finishingMethodID long
     * @param date java.sql.Date
     * @return GenericPrice
     * @throws ServerArchipelException
     */
    public GenericPrice findEasyCarePrice(Transaction trans, long customerID, long productID, long sizeDefinitionID,
                                  long finishingMethodID, java.sql.Date date) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {


            Connection con = trans.getConnection();


            // The subquery must find at most one active product line for the key and date. If more
            // than one row matches, the database raises an error, which is handled and turns into
            // null.
            String sqlStatement = "  select price\n" +
                    "  from customereasycareprice\n" +
                    "  where productlistpercustomer_id =\n" +
                    "                   (select plpc.productlistpercustomer_id\n" +
                    "                    from productlistpercustomer plpc \n" +
                    "                    where plpc.customer_id = ? and " +
                    "                          plpc.product_id = ? and \n" +
                    "                          plpc.sizedefinition_id = ? and \n" +
                    "                          plpc.finishingmethod_id = ? and \n" +
                    "                          ? >= plpc.dateactive and \n" +
                    "                          ? < plpc.dateinactive)\n" +
                    "  and startdate <= ?\n" +
                    "  order by startdate desc\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // The id -1 marks a price built only to carry the amount. No other field is filled.
            GenericPrice cp = new GenericPrice(-1L);
            cp.setPrice(rs.getDouble(1));
            return cp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * @param trans  The transaction in which this is executed
     * @param customerID The id of the customer
     * @param productID  The id of the product
     * @param sizeDefinitionID The id of the sizedefinition
     * @param finishingMethodID The id of the finishingmethod
     * @param date Date at which validity we search
     * @return GenericPrice
     * @throws ServerArchipelException
     */
    public GenericPrice findPLPCInsurancePrice(Transaction trans,long customerID,long productID,long sizeDefinitionID,
                                      long finishingMethodID,java.sql.Date date) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {


            Connection con = trans.getConnection();


            // This is the same lookup as for easy care, but it reads the product line insurance
            // price table.
            String sqlStatement = "  select price\n" +
                    "  from plpcinsuranceprice\n" +
                    "  where productlistpercustomer_id =\n" +
                    "                   (select plpc.productlistpercustomer_id\n" +
                    "                    from productlistpercustomer plpc \n" +
                    "                    where plpc.customer_id = ? and " +
                    "                          plpc.product_id = ? and \n" +
                    "                          plpc.sizedefinition_id = ? and \n" +
                    "                          plpc.finishingmethod_id = ? and \n" +
                    "                          ? >= plpc.dateactive and \n" +
                    "                          ? < plpc.dateinactive)\n" +
                    "  and startdate <= ?\n" +
                    "  order by startdate desc\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            GenericPrice cp = new GenericPrice(-1L);
            cp.setPrice(rs.getDouble(1));
            return cp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public GenericPrice findPLPCInsurancePriceForInvoiceLines(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException {
        // The work is delegated to the insurance price component. That component must be set
        // before this is called, or a NullPointerException results.
        return pdPLPCInsurancePrice.findPLPCInsurancePriceForInvoiceLines(trans, customerID, productID, sizeDefinitionID, finishingMethodID, date);
    }

	protected boolean hasImageCare() {
		//Check system setting
		boolean hasImageCare = false;
		// A plant process takes precedence over the session's business unit, and with neither
		// present the module counts as absent.
		if(this.session.getCurrentBusinessUnit() != null || this.plantProcess != null) {
			Plant plant = (this.plantProcess == null ?
					this.session.getCurrentBusinessUnit().getPlant() :
					this.plantProcess.getPlant());
			// A lookup failure is only logged and read as the module being absent, so pricing
			// carries on without it.
			try {					
				hasImageCare = AppServer.getInstance().hasModule(plant.getCode(), "IMAGECARE");
			} catch (Exception e) {
				hasImageCare = false;
				ExceptionHandlerServer.handleWithLogOnly(e, this.resServer.getString("Prices"));
			}
		}
		return hasImageCare;
	}

	protected boolean hasEasyCare() {
		//Check system setting
		boolean hasEasyCare = false;
		// Same plant choice and fallback as the image care check, for the easy care module.
		if(this.session.getCurrentBusinessUnit() != null || this.plantProcess != null) {
			Plant plant = (this.plantProcess == null ?
					this.session.getCurrentBusinessUnit().getPlant() :
					this.plantProcess.getPlant());
			try {
				hasEasyCare = AppServer.getInstance().hasModule(plant.getCode(), "EASYCARE");

			} catch (Exception e) {
				hasEasyCare = false;
				ExceptionHandlerServer.handleWithLogOnly(e, this.resServer.getString("Prices"));	
			}
		}

		return hasEasyCare;
	}

	//Check for Customer Insurance Price Product Setting
	protected boolean hasCustomerInsurancePriceProduct() {
		boolean hasCustomerInsurancePriceProduct = false;
		// Same plant choice and fallback as the image care check, for the customer insurance price
		// product module.
		if(this.session.getCurrentBusinessUnit() != null || this.plantProcess != null) {
			Plant plant = (this.plantProcess == null ?
					this.session.getCurrentBusinessUnit().getPlant() :
					this.plantProcess.getPlant());
			try {				
				hasCustomerInsurancePriceProduct = AppServer.getInstance().hasModule(plant.getCode(), "CUSTOMERINSURANCEPRICEPRODUCT");
			} catch (Exception e) {
				hasCustomerInsurancePriceProduct = false;
				ExceptionHandlerServer.handleWithLogOnly(e, this.resServer.getString("Prices"));	
			}
		}
		return hasCustomerInsurancePriceProduct;
	}

    private long getSpecialSizeStarID() throws ServerArchipelException {
        // -1 is returned when the size star ID lookup fails, since the error is only logged.
        long specialSizeID = -1;
		try {
            specialSizeID = this.pdSizeDefinition.getSizeStarID();
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.resServer.getString("Prices"));
		}
        return specialSizeID;
    }

	private long getSpecialFinishingMethodID() throws ServerArchipelException {
	    // -1 is returned when the finishing method star ID lookup fails, since the error is only
	    // logged.
	    long specialFinMethodID = -1;
		try {
	        specialFinMethodID = this.pdFinishingMethod.getFinishingMethodStarID();
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.resServer.getString("Prices"));
		}
	    return specialFinMethodID;
	}

	public GenericPrice findCustomerMinResValueAmount(
			Transaction trans, ProductListPerCustomer plpc, Date date, boolean searchPriorTo) throws ServerArchipelException {
    	ResultSet rs = null;
    	PreparedStatement stmt = null;

        try {
        	stmt = selectCustomerMinResValueAmount(trans, plpc, date, searchPriorTo);

        	rs = stmt.executeQuery();
        	// With no matching row this returns null, which callers cannot tell apart from a
        	// failure handled by the catch below.
        	if(!rs.next()) {
        		return null;
        	}
        	CustomerMinResValueAmount po = new CustomerMinResValueAmount(rs.getLong(1));
			po.setProductListPerCustomer(plpc);
			po.setPrice(rs.getDouble(2));

			po.setStartDate(rs.getDate(3));

			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
        	return po;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
	}

    private PreparedStatement selectCustomerMinResValueAmount(
		Transaction trans, ProductListPerCustomer plpc, Date date, boolean searchPriorTo) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id, " +
				"      cmrva.amount, " +
				"      cmrva.startdate, " +
				"      cmrva.systemuser_id, " +
				"      cmrva.timestamp, 1 ";

			sqlStatement += " FROM customerminresvalueamount cmrva where cmrva.productlistpercustomer_id = ? ";
			
			//Optionally restrict to amounts starting on or before the given date
			if (searchPriorTo) {
				sqlStatement += "and cmrva.startdate <= ? ";
			}
			// Newest start date comes first, so the caller reads only row one as the amount in
			// force, for example 2024-03-01 ahead of 2023-01-01.
			sqlStatement += "order by cmrva.startdate desc";

            stmt = con.prepareStatement(sqlStatement);
						
            int index = 1;
            stmt.setLong(index++, plpc.getID());

            // Bind order must follow the SQL text: the list ID is parameter 1, and the date is
            // parameter 2 only when the extra clause was appended.
            if (searchPriorTo) {
            	stmt.setDate(index++, date);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }

        return stmt;
    }

    
	public ArrayList getAllCustomerMinResValueAmounts(
			Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException {
		Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	ArrayList al = null;
    	
		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id, " +
					"      cmrva.amount, " +
					"      cmrva.startdate, " +
					"      cmrva.systemuser_id, " +
					"      cmrva.timestamp " +
			" FROM customerminresvalueamount cmrva where cmrva.productlistpercustomer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
						
            stmt.setLong(1, plpc.getID());

            rs = stmt.executeQuery();
            
            // The fetch size is only a hint and may be 0, so it serves as the initial capacity and
            // the list still grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            CustomerMinResValueAmount cmrva;
            // Rows come back in no stated order, because this query has no ORDER BY.
            while (rs.next()){
            	cmrva = new CustomerMinResValueAmount(rs.getLong(1));
            	cmrva.setPrice(rs.getDouble(2));
            	cmrva.setStartDate(rs.getDate(3));
            	cmrva.setSystemUserID(rs.getLong(4));
            	cmrva.setTimestamp(rs.getTimestamp(5));
            	cmrva.setProductListPerCustomer(plpc);
            	al.add(cmrva);	
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            // After a failure the caller may get null or a partly filled list, depending on where
            // the error was raised.
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return al;
	}

    
    private boolean hasPriceRatification() {
    	
    	// The plant of the plant process wins over the session's business unit, and unlike the
    	// module checks above there is no null guard here.
    	String plantCode = (this.plantProcess == null ?
				this.session.getCurrentBusinessUnit().getPlant().getCode() :
					this.plantProcess.getPlant().getCode());	

    	//check if previous plant code == current plant code
    	if(plantCode != null && plantCode.equals(previousPlantCodeRatification)) {
    		return this.hasPriceRatification;
    	} else {
        	try {
        		this.hasPriceRatification = AppServer.getInstance().hasModule(plantCode, "PRICERATIFICATION");

        		//Keep plant code reference
        		this.previousPlantCodeRatification = plantCode;
        	} catch (Exception ex) {
        		ExceptionHandlerServer.handleWithLogOnly(ex, this.resServer.getString("Prices"));
        		this.hasPriceRatification = false;
        		// Clearing the cached code after a failure makes the next call ask the server
        		// again instead of reusing the false result.
        		this.previousPlantCodeRatification = null;
        	}
        	return this.hasPriceRatification;
    	}
    }

           
	/*
	 * Deletes a general price or, when price is false, a general discount.
	 */
	@Override
	public void deleteGeneralPriceDiscount(Transaction trans, int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException {
		// Price type codes 1 to 4 and 9 have general price delegates, while only codes 1 and 2
		// have discount delegates.
		IPersistenceDelegate pd = this.getGeneralPricePDForType(priceType);
		if (!price) {
			pd = this.getGeneralDiscountPDForType(priceType);
		}
		
		// Any other type code maps to no delegate, and the delete is then skipped silently.
		if (pd != null) {
			pd.remove(trans, genericPriceDiscount.getID());
		}
	}

	/**
	 * Maps type codes to delegates: 1 wash, 2 rent, 3 replacement, 4 sales, 9 insurance, and null
	 * for anything else.
	 */
	private IPersistenceDelegate getGeneralPricePDForType(int priceType) {
		switch (priceType) {
			case 1 :
				return (IPersistenceDelegate)this.pdGeneralWashPrice;
			case 2 :
				return (IPersistenceDelegate)this.pdGeneralRentPrice;
			case 3 :
				return (IPersistenceDelegate)this.pdGeneralReplacementPrice;
			case 4 :
				return (IPersistenceDelegate)this.pdGeneralSalesPrice;
			case 9 :
				return (IPersistenceDelegate)this.pdGeneralInsurancePrice;
			default :
				return null;
		}
	}

	/**
	 * Only wash (1) and rent (2) have discount delegates, and null is returned for anything else.
	 */
	private IPersistenceDelegate getGeneralDiscountPDForType(int priceType) {
		switch (priceType) {
			case 1 :
				return (IPersistenceDelegate)this.pdGeneralWashDiscount;
			case 2 :
				return (IPersistenceDelegate)this.pdGeneralRentDiscount;				
			default :
				return null;
		}
	}
}
