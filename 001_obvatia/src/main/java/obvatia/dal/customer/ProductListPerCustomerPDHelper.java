/*
 * Builds one large SQL query over product-list-per-customer rows, runs it, and turns each fetched
 * row into a ProductListPerCustomer and then into a table row through the supplied
 * ITableRowHelper. A comma-separated list of visible column ids sets the SHOW_* flags. Those
 * flags, together with plant settings and licensed modules, decide which joins, columns and
 * placeholders enter the query. The select-fragment helpers share the nrOfConditionDecrease
 * counter with getCollection, which uses it to number the bind parameters. Select order, bind
 * order and result-set reading order are all derived from the same flags, so the three must stay
 * aligned.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSupplier;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.product.DTOProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Class ProductListPerCustomerPDHelper.
 */
public class ProductListPerCustomerPDHelper extends MethodObject {

  /** The pd product conversion. */
  private IPDProductConversion pdProductConversion;
  
  /** The pd product conversion size. */
  private IPDProductConversionSize pdProductConversionSize;
  
  /** The pd rent qty adj. */
  private IPDRentalQuantityAdjustment pdRentQtyAdj;
  
  /** The pd supplier. */
  private IPDSupplier pdSupplier;
  
  /** The show product. */
  private boolean SHOW_PRODUCT;
  
  /** The show finmethod. */
  private boolean SHOW_FINMETHOD;
  
  /** The show sizedef. */
  private boolean SHOW_SIZEDEF;
  
  /** The show gainreason. */
  private boolean SHOW_GAINREASON;
  
  /** The show lostreason. */
  private boolean SHOW_LOSTREASON;
  
  /** The show lostto. */
  private boolean SHOW_LOSTTO;
  
  /** The show gainfrom. */
  private boolean SHOW_GAINFROM;
  
  /** The show rezvaluescheme. */
  private boolean SHOW_REZVALUESCHEME;
  
  /** The show emblemtemp. */
  private boolean SHOW_EMBLEMTEMP;
  
  /** The show washprocesses. */
  private boolean SHOW_WASHPROCESSES;
  
  /** The show sales. */
  private boolean SHOW_SALES;
  
  /** The show color. */
  private boolean SHOW_COLOR;
  
  /** The show loadfixqty. */
  private boolean SHOW_LOADFIXQTY;
  
  /** The show rentqty. */
  private boolean SHOW_RENTQTY;
  
  /** The show siteinv. */
  private boolean SHOW_SITEINV;
  
  /** The show customer. */
  private boolean SHOW_CUSTOMER;
  
  /** The show stockroom. */
  private boolean SHOW_STOCKROOM; 
  
  /** The show contract po. */
  private boolean SHOW_CONTRACT_PO;
  
  /** The show minturnaroundvalue. */
  private boolean SHOW_MINTURNAROUNDVALUE;
  
  /** The show weeklycharge. */
  private boolean SHOW_WEEKLYCHARGE;
  
  /** The show wearerbudget. */
  private boolean SHOW_WEARERBUDGET;
  
  /** The show textilecontrolling. */
  private boolean SHOW_TEXTILECONTROLLING;
  
  /** The show self payment. */
  private boolean SHOW_SELF_PAYMENT;
  
  /** The show seasonal rent. */
  private boolean SHOW_SEASONAL_RENT; 
	
	/** The number of reduced tables in the main query. */
	private int nrOfConditionDecrease = 0;
	    
  /**
   * Sets the visible columns.
   * 
   * @param visibleColumns the new visible columns
   */
  private void setVisibleColumns( String visibleColumns) {

    // Wraps the list in commas so each id can be matched as ",n,". A null or empty list becomes a
    // single comma, and isVisibleCol reads that as "show every group".
    if (visibleColumns == null || visibleColumns.equals("")) {
      visibleColumns = ",";
    } else {
      visibleColumns = "," + visibleColumns + ",";
    }

    // Customer columns start hidden for the normal screen. getCollection turns them on later when
    // prices are loaded or when a customer-level filter is present.
    SHOW_CUSTOMER = false;
    
    // Each flag is true if any of the first n ids in its array appear in the list, where n is the
    // last argument. Example: the list "2,64" becomes ",2,64,". SHOW_PRODUCT then matches ",2,"
    // and is true, while SHOW_SIZEDEF, which tests 3 and 4, is false.
    SHOW_PRODUCT = isVisibleCol(visibleColumns, new int[]{1, 2, 44, 45, 46}, 5);

    SHOW_FINMETHOD = isVisibleCol(visibleColumns, new int[] {5, 6}, 2);

    SHOW_SIZEDEF = isVisibleCol(visibleColumns, new int[] {3, 4}, 2);

    // Id 36 appears in both the gain-reason and the lost-reason arrays, so listing it turns on
    // both flags at once.
    SHOW_GAINREASON = isVisibleCol(visibleColumns, new int[] {34, 35, 36}, 3);
    
    SHOW_LOSTREASON = isVisibleCol(visibleColumns, new int[] {36, 37},2);
    
    SHOW_LOSTTO = isVisibleCol(visibleColumns, new int[] {38, 39},2);

    SHOW_GAINFROM = isVisibleCol(visibleColumns, new int[] {40, 41},2);
    
    SHOW_REZVALUESCHEME = isVisibleCol(visibleColumns, new int[] {42, 43},2);
    
    SHOW_EMBLEMTEMP = isVisibleCol(visibleColumns, new int[] {50, 51},2);
    
    SHOW_WASHPROCESSES = isVisibleCol(visibleColumns, new int[] {52, 53},2);
    
    SHOW_SALES = isVisibleCol(visibleColumns, new int[] {65, 66},2);
    
    SHOW_COLOR = isVisibleCol(visibleColumns, new int[] {63, 64},2);

    SHOW_LOADFIXQTY = isVisibleCol(visibleColumns, new int[] {69},1);

    // Id 60 drives both the rental-quantity flag and the on-site inventory flag. SHOW_SITEINV also
    // turns on for id 126 alone.
    SHOW_RENTQTY = isVisibleCol(visibleColumns, new int[] {60},1);

    SHOW_SITEINV = isVisibleCol(visibleColumns, new int[] {60, 126}, 2);
    
    // Any of the four stockroom ids adds the default-stockroom columns to the select and the
    // stockroom lookups to the row loop.
    SHOW_STOCKROOM = isVisibleCol(visibleColumns, new int[] {78, 79, 80, 81}, 4);
    
    SHOW_CONTRACT_PO = isVisibleCol(visibleColumns, new int[] {159, 160, 161}, 3);
    
    SHOW_MINTURNAROUNDVALUE = isVisibleCol(visibleColumns, new int[] {133},1);
    
    SHOW_WEEKLYCHARGE = isVisibleCol(visibleColumns, new int[] {134},1);
    		
    SHOW_WEARERBUDGET = isVisibleCol(visibleColumns, new int[] {137, 136},1);
    
    // All seven ids are tested here. Any one of them brings in the three CUSTOMERBUDGETDEFINITION
    // joins, provided one of the budget modules is also present.
    SHOW_TEXTILECONTROLLING = isVisibleCol(visibleColumns, new int[] {138, 139, 140, 167, 168, 169, 170},7);
    
    SHOW_SELF_PAYMENT = isVisibleCol(visibleColumns, new int[] {148},1);
    
    SHOW_SEASONAL_RENT = isVisibleCol(visibleColumns, new int[] {158},1);
  }

  /**
   * Sets the visible columns for the search that comes only from product in service screen.
   *
   * @param visibleColumns the new visible columns for 'Products in Service' screen
   */
  private void setVisibleColumnsProdInService( String visibleColumns ) {

  	// Uses the same comma wrapping as setVisibleColumns, so an empty list again makes every tested
  	// group visible.
  	if (visibleColumns == null || visibleColumns.equals("")) {
  		visibleColumns = ",";
  	} else {
  		visibleColumns = "," + visibleColumns + ",";
  	}

  	// This screen numbers its columns differently. Because it can show customer columns directly,
  	// SHOW_CUSTOMER is computed from ids here instead of starting false.
  	SHOW_PRODUCT = isVisibleCol(visibleColumns, new int[] {0, 1, 35, 36, 37}, 5);

  	SHOW_CUSTOMER = isVisibleCol(visibleColumns, new int[] {49, 50, 51, 52},4);

  	SHOW_FINMETHOD = isVisibleCol(visibleColumns, new int[] {4, 5},2);

  	SHOW_SIZEDEF = isVisibleCol(visibleColumns, new int[] {2, 3},2);

  	// Groups this screen never shows are forced off. That removes their joins and, through the
  	// select helpers, their language-bound description sub-selects.
  	SHOW_GAINREASON = false;
  	SHOW_LOSTREASON = false;

  	SHOW_LOSTTO = false;
  	SHOW_GAINFROM = false;

  	SHOW_REZVALUESCHEME = isVisibleCol(visibleColumns, new int[] {33, 34},2);
  	SHOW_EMBLEMTEMP = false;
  	SHOW_WASHPROCESSES = isVisibleCol(visibleColumns, new int[] {41, 42},2);

  	SHOW_SALES = false;
  	SHOW_COLOR = false;

  	SHOW_LOADFIXQTY = isVisibleCol(visibleColumns, new int[] {54},1);
  	// On this screen, id 53 alone drives both rental quantity and on-site inventory.
  	SHOW_RENTQTY = isVisibleCol(visibleColumns, new int[] {53},1);
  	SHOW_SITEINV = isVisibleCol(visibleColumns, new int[] {53},1);

  	SHOW_STOCKROOM = false;
  	SHOW_CONTRACT_PO = false;
  }

  /**
   * Checks if is visible col.
   * 
   * @param visibleColumns the visible columns
   * @param col1 the col1
   * @param colNr1 the col nr1
   * 
   * @return true, if is visible col
   */
  private boolean isVisibleCol( String visibleColumns, int[] col1, int colNr1 ) {

    
      // Returns at the first id found. The commas around each id keep "5" from matching inside
      // "15" or "52". A lone comma, meaning no list was given, returns true on the first pass.
      // colNr1 must not exceed the array length, or the array access throws.
      for (int i=0; i<colNr1; i++){

        String tmp = "," + String.valueOf(col1[i]) + ",";

        if (visibleColumns.equals(",") ||  visibleColumns.indexOf(tmp) >= 0) {
          return true;
        }
      }
      return false;
  }

  /**
   * Gets the rez value str.
   * 
   * @param pdProductListPerCustomer the pd product list per customer
   * 
   * @return the rez value str
   */
  private String getRezValueStr(PDProductListPerCustomer pdProductListPerCustomer) {

    // Both branches yield three select columns (id, code, description), so result positions 51 to
    // 53 and everything after them stay fixed. Only the full branch contains a description
    // sub-select that getCollection binds to the language id, so the short branch raises the
    // counter to tell getCollection one language placeholder is missing.
    if (!this.SHOW_REZVALUESCHEME ) {
			nrOfConditionDecrease++;
			return "PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID,'', '' , ";
		}
    // The code column comes from the RESIDUALVALUESCHEME join, which getCollection adds only when
    // this same flag is on.
    return "PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE, " +
           PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME") + ", ";
  }

  /**
   * Gets the gain lost str.
   * 
   * @param pdProductListPerCustomer the pd product list per customer
   * 
   * @return the gain lost str
   */
  private String getGainLostStr(PDProductListPerCustomer pdProductListPerCustomer) {

    // The short branch keeps the three lost-reason columns at positions 42 to 44 and counts the
    // dropped language placeholder. The full branch relies on the LR alias, which is joined only
    // under SHOW_LOSTREASON.
    if (!this.SHOW_LOSTREASON ) {
			nrOfConditionDecrease++;
			return "PRODUCTLISTPERCUSTOMER.LOSTREASON_ID, '', '' , ";
		}
    return "PRODUCTLISTPERCUSTOMER.LOSTREASON_ID, LR.CODE, "+
           PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.LOSTREASON_ID", "GAINLOSTREASON") + ", ";
    		  
  }

  /**
   * Gets the gain reason str.
   * 
   * @param pdProductListPerCustomer the pd product list per customer
   * 
   * @return the gain reason str
   */
  private String getGainReasonStr(PDProductListPerCustomer pdProductListPerCustomer) {

    // The short branch keeps the gain-reason columns at positions 39 to 41 and counts the dropped
    // placeholder. The full branch uses the GR alias, which is joined only under SHOW_GAINREASON.
    if (!this.SHOW_GAINREASON ) {
			nrOfConditionDecrease++;
			return "PRODUCTLISTPERCUSTOMER.GAINREASON_ID, '', '' , ";
		}
    return "PRODUCTLISTPERCUSTOMER.GAINREASON_ID, GR.CODE, "+
           PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.GAINREASON_ID", "GAINLOSTREASON") + ", ";
  }

  /**
   * Gets the emblem str.
   * 
   * @return the emblem str
   */
  private String getEmblemStr() {

    // Neither branch uses a description sub-select, so no placeholder is involved and the counter
    // is left alone. Positions 59 to 61 stay fixed either way.
    if (!this.SHOW_EMBLEMTEMP ) {
			return "PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID , '', '', ";
		}
    return "PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID, EMBLEMTEMPLATE.CODE, EMBLEMTEMPLATE.DESCRIPTION, ";
  }

  /**
   * Gets the color str.
   * 
   * @param pdProductListPerCustomer the pd product list per customer
   * 
   * @return the color str
   */
  private String getColorStr(PDProductListPerCustomer pdProductListPerCustomer) {

    // When colour is hidden, three empty literals replace even the id, keeping positions 82 to 84.
    // The full branch needs COLOR in the FROM list and the PRODUCT.COLOR_ID join in the WHERE
    // clause. getCollection adds both only under SHOW_COLOR.
    if (!this.SHOW_COLOR ) {
			nrOfConditionDecrease++;
			return "'' , '', '', ";
		}
    return "COLOR.COLOR_ID, COLOR.CODE, "+
           PersistenceDelegate.getCFsDescriptionSubSelect("COLOR.COLOR_ID", "COLOR") + ", ";

  }

  /**
   * Gets the sales str.
   * 
   * @return the sales str
   */
  private String getSalesStr() {

    // The hidden branch returns 0 in place of the employee number. Neither branch has a
    // sub-select, so the counter is unchanged. The three columns land at positions 85 to 87.
    if (!this.SHOW_SALES ) {
			return " PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID, 0, '' ,";
		}
    return  "PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME, ";
  }

  /**
   * Gets the wash str.
   * 
   * @param pdProductListPerCustomer the pd product list per customer
   * 
   * @return the wash str
   */
  private String getWashStr(PDProductListPerCustomer pdProductListPerCustomer) {

    // The washing-process columns sit at positions 65 to 67. The short branch counts the language
    // placeholder it leaves out.
    if (!this.SHOW_WASHPROCESSES ) {
			nrOfConditionDecrease++;
			return " PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID, '', '' ,";
		}
    return  "PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID, WASHINGPROCESS.CODE, "+
            PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID", "WASHINGPROCESS") + ", ";
  }
  
  /**
   * Maps the relational operator constant (see SelectionCriteria) to either
   * '=' or 'LIKE'; other operators give null.
   * 
   * @param index - index of the Search Condition
   * 
   * @return the relational operator
   */
  protected  String getRelationalOperator(int index) {
    // Codes 1, 11 and 12 are the only ones mapped. Any other code leaves the result null.
    String result = null;
    switch (index) {
      case 1  : result = "="; break;
      case 11  : result = "LIKE"; break;// string like
      case 12  : result = "LIKE"; break;// string like
    }
    return result; 
  }


  /**
   * Creates a binding of the value to be set in the where-clause of a query.
   * 
   * @param value - the value to bind
   * @param relOperator - the relational operator of the condition
   * 
   * @return the binding 
   */
  protected  String getBinding(Object value, int relOperator) {
    // Example: the value "AB" gives "AB%" with code 11, "%AB%" with code 12, and plain "AB" with
    // code 1 or any other code, because the default branch uses toString unchanged.
    String result = null;
    switch (relOperator) {
    
      case 11 : result = value.toString() + "%"; break; 
      // assuming that the condition uses LIKE clause, the last % sign is
      // included with the value, instead of in the where clause of the query
      // in Oracle, given an index on a field, a query with LIKE '...%' will
      // result in a search using the given index; the user interface is
      // responsible for bringing this 'restriction' to the user's attention 
      case 12 : result = "%" + value.toString() + "%"; break; 
      
			default : result = value.toString(); break; 
    }
   
    return result;    	
  }
  
  /**
   * Gets the collection.
   * 
   * @param session the session
   * @param trans the trans
   * @param sc the sc
   * @param customerID the customer id
   * @param onlyActive the only active
   * @param loadPrices the load prices
   * @param loadRentalQuantity the load rental quantity
   * @param loadFixedQuantity the load fixed quantity
   * @param currentDateParam the current date param
   * @param checkFixedQuantityForDate the check fixed quantity for date
   * @param visibleColumn the visible column
   * @param pdProductListPerCustomer the pd product list per customer
   * @param tableRowHelper the table row helper
   * 
   * @return the collection
   * 
   * @throws ServerArchipelException the server archipel exception
   */
	public ArrayList getCollection(Session session, Transaction trans, SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, Date currentDateParam, boolean checkFixedQuantityForDate, String visibleColumn, PDProductListPerCustomer pdProductListPerCustomer, ITableRowHelper tableRowHelper) throws ServerArchipelException {

    // A null criteria object is replaced by an empty one. This lets the many getConditionForField
    // calls below run without null checks.
    if(sc == null){
      sc = new SelectionCriteria();
    }

    // This lookup and those below all use the current business unit's plant. Each optional select
    // block built later has a matching read block in the row loop, gated by the same values.
    boolean recordOnSiteInventory = (
      AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                                                     "RECORDONSITEINVENTORY")
    );

    boolean hasRelatedLoanBilling = (
                                    AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                                                                      "RELATEDLOANBILLING"));
    // Used only for the weekly charge when prices were not preloaded.
    IPricesPDHelper pdPrices = new PricesPDHelper();

    // Reused for every row. It is cleared before holding the single product conversion of the
    // current row.
    HashMap allProdConversions = new HashMap();
    int minMaxQtyToDeliverSetting = 0;
    // A failed lookup is logged and falls back to 0. That leaves the min/max delivery columns out
    // of both the select and the read.
    try {
      minMaxQtyToDeliverSetting = AppServer.getInstance().getIntSettingValue(
          session.getCurrentBusinessUnit().getPlant(),
          "MINMAXQTYTODELIVER");
    } catch (Exception e) {  
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      minMaxQtyToDeliverSetting = 0; 
    }
    boolean hasEdiFakt = false;
    try {
      hasEdiFakt = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKT");
    } catch (Exception e) { 
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      hasEdiFakt = false; 
    }
    // From here on, a failed module lookup falls back to false, in some cases without logging. A
    // lookup error therefore hides the related columns instead of stopping the search.
    boolean hasInternalCalc = false;
    try {
      hasInternalCalc = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
    } catch (Exception e) { hasInternalCalc = false; }

    boolean hasBM2Excess = false;
    try {
      hasBM2Excess = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS");
    } catch (Exception e) { hasBM2Excess = false; }

    boolean hasWearerGarmentsBudget = false;
    try {
      hasWearerGarmentsBudget = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
    } catch (Exception e) { hasWearerGarmentsBudget = false; }

    boolean hasTextileControlling = false;
    try {
      hasTextileControlling = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "TEXTILECONTROLLING");
    } catch (Exception e) { hasTextileControlling = false; }
    
    boolean hasBudgetMGMInvoiceing = false;
    try {
      hasBudgetMGMInvoiceing = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETMGMTINVOICING");
    } catch (Exception ex) { hasBudgetMGMInvoiceing = false; }
    
    boolean hasWebPortalBI = false;
    try {
      hasWebPortalBI = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEBPORTALBI");
    } catch (Exception ex) { hasWebPortalBI = false; }
    
    boolean hasBudgetControl = false;
    try {
      hasBudgetControl = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETCONTROL");
    } catch (Exception ex) { hasBudgetControl = false; }
    
    // Budget BI counts as present only when both budget control and the web-portal BI module are
    // licensed. It is one of three ways to enable the textile-controlling columns.
    boolean hasBudgetBI = (hasBudgetControl && hasWebPortalBI);

    boolean hasSelfPayingClients = false;
    try {
      hasSelfPayingClients = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "SELFPAYINGCLIENTS");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      hasSelfPayingClients = false;
    }

    boolean hasCommission = false;
    try {
      hasCommission = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "COMMISSION");
    } catch (Exception e) { 
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
      hasCommission = false; 
    }

		// Each of these integer settings adds its optional column only when equal to 1. A value of
		// 0, any other value, or a failed lookup leaves the column out.
		int settingDEFINEDEFAULTSUPPLIERPLPC = 0;
		try {
		  settingDEFINEDEFAULTSUPPLIERPLPC = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFINEDEFAULTSUPPLIERPLPC");
		} catch (Exception e) { 
			settingDEFINEDEFAULTSUPPLIERPLPC = 0;
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		//The default value of setting is 0. When value=1, Reset Residual Value upon Reissue is available
		int settingPLPCRESETRVONREISSUE = 0;
		try {		  
		  settingPLPCRESETRVONREISSUE = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PLPCRESETRVONREISSUE");
		} catch (Exception e) {		  
		  ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}	

		//The default value of setting is 0. When value=1, End Rent Date is available
		int settingPLPCDETERMINEENDRENTDATE = 0;
		try {		  
		  settingPLPCDETERMINEENDRENTDATE = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PLPCDETERMINEENDRENTDATE");
		} catch (Exception e) {		  
		  ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}	
		
    boolean hasMinResidualValueAmount = false;
    try {
      hasMinResidualValueAmount = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MINRESIDUALVALUEAMOUNT");
    } catch (Exception ex) { hasMinResidualValueAmount = false; }

    // The connection belongs to the transaction and is not closed here. Only the statement and the
    // result set are closed, in the finally block.
    Connection con = trans.getConnection();
  
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ABSArrayList resultArrayList = null;
    String sqlStatement = null;
		// Reset on every call. The select helpers add to it while the query string is built, and
		// the bind loop subtracts it afterwards.
		nrOfConditionDecrease = 0;

    // Bound into every two-argument description sub-select and written as text into the
    // three-argument ones and the sales-area filter.
    long languageID = session.getCurrentLanguage().getID();
    boolean testInvoicePeriodClosed = false;
    boolean prodInService = false;
    
    // This pseudo-condition only switches on the invoice-period CASE column. It is removed so
    // getSQLWhere never turns it into SQL.
    if(sc.getConditionForField("testInvoicePeriodClosed") != null){
      testInvoicePeriodClosed = true;
      sc.removeCondition(
              sc.getConditionForField("testInvoicePeriodClosed"));
    }

    // Remark: search that comes from "Products in Service" screen
    // (other columns should be visible for this kind of search)
    while (sc.getConditionForField("prodInService") != null) {
      // The surrounding loop is a while rather than an if, so every copy of the marker condition
      // is removed before getSQLWhere runs.
      prodInService = true;
      sc.removeCondition(
      sc.getConditionForField("prodInService"));
    }
    
    try {
      
      // The flags must be set before any select helper runs, because the helpers read them and
      // update nrOfConditionDecrease.
      if( prodInService ){
      	// visibility of the columns that come from 'Product in Service' screen
        setVisibleColumnsProdInService(visibleColumn);
      }else{
        setVisibleColumns(visibleColumn);
      }

      // Scans all conditions for the first sales-employee field. A match forces SHOW_SALES, which
      // adds the EMPLOYEE join and selects its real columns instead of placeholders.
      boolean hasEmployee1InSc=false;
      if(sc.getConditions() !=null){
        Iterator it = sc.getConditions().iterator();
      
        while(it.hasNext()){
          SelectionCriteria.ConditionObject co = null;
          co = (SelectionCriteria.ConditionObject) it.next();
        
          if (co != null && co.field.equals("PLPC_SALESEMPLOYEE1_NAME")){
            hasEmployee1InSc=true;
          }
        }
      }
      
      if(hasEmployee1InSc){
        // visibility of the column sales employee must be forced
        SHOW_SALES=true;
      }
    
      // visibility of the column customerNumber must be forced
      boolean connectedCustomerTable = (
          (sc.getConditionForField("PostalZipCode") != null)                ||
          (sc.getConditionForField("DeliveryZipCode") != null)              ||
          (sc.getConditionForField("InvoicingZipCode") != null)             ||
          (sc.getConditionForField("City") != null)                         ||
          (sc.getConditionForField("BillToCustomerNumber") != null)         ||
          (sc.getConditionForField("MasterAccountNumber") != null)          ||
          (sc.getConditionForField("Chain") != null)                        ||
          (sc.getConditionForField("NationalAccount") != null)              ||
          (sc.getConditionForField("Ranking") != null)                      ||
          (sc.getConditionForField("SalesArea") != null)                    ||
          (sc.getConditionForField("searchName") != null)                   ||
          (sc.getConditionForField("customerNumber") != null)               ||
          (sc.getConditionForField("INV_BU") != null)                       ||
          (sc.getConditionForField("PROC_BU") != null)                      ||
          (sc.getConditionForField("customerDefaultBusinessUnitID") != null) ||
          (sc.getConditionForField("onlyactivecustomers") != null)
      );
      
      // The customer filters below refer to the CUSTOMER table, and price loading reads customer
      // data. Either need puts CUSTOMER and CURRENCY into the FROM list and adds the customer join
      // to the WHERE clause.
      if(loadPrices || connectedCustomerTable){
        SHOW_CUSTOMER=true;
      }
    
      // Captured once and used for the price and discount lists and the weekly-charge price
      // lookup. The binds use a separate currentDate taken later.
      Date currDate = new Date(System.currentTimeMillis());
      Customer cust = null;
    
      HashMap allPricelists = null;
      HashMap allDiscountlists = null;
      long prevCustomerID=0;
    

      // With a fixed customer, the price and discount lists are loaded once up front.
      // prevCustomerID is primed so the row loop does not load them again for that same customer.
      if(customerID > 0 && loadPrices){
        cust = new Customer(customerID);
        allPricelists = pdProductListPerCustomer.getAllPricelists(trans, cust, currDate);
        allDiscountlists = pdProductListPerCustomer.getAllDiscountlists(trans, cust, currDate);
        prevCustomerID=customerID;
      }

      // The first 115 result positions are fixed, because helpers that hide a group still emit the
      // same number of columns. getCollection reads those positions by number. Each two-argument
      // getCFsDescriptionSubSelect adds one language placeholder, at most nine in total: product,
      // finishing method, size, gain reason, lost reason, residual scheme, washing process, season
      // type and colour. The product-conversion status placeholder at the end follows them.
      sqlStatement = " select distinct PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERCUSTOMER.DATEACTIVE, PRODUCTLISTPERCUSTOMER.DATEINACTIVE, "+
    		             "PRODUCTLISTPERCUSTOMER.CODEUNIQUELY, PRODUCTLISTPERCUSTOMER.SOILWEIGHT, "+
								     "PRODUCTLISTPERCUSTOMER.ONSITEINVENTORYCOUNT, PRODUCTLISTPERCUSTOMER.RENTPRICEPERFREQUENCY, "+
								     "PRODUCTLISTPERCUSTOMER.CHANGESPERWEEK, PRODUCTLISTPERCUSTOMER.PERCENTAGEAFTERDEPRECIATION, PRODUCTLISTPERCUSTOMER.BILLINGMETHOD, "+
    		             "PRODUCTLISTPERCUSTOMER.SOILCOUNTMETHOD, PRODUCTLISTPERCUSTOMER.SRCMETHOD, PRODUCTLISTPERCUSTOMER.CLEANCOUNT, PRODUCTLISTPERCUSTOMER.SRCPERCENTAGESOILCOUNT, PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEINVENTORY, "+
								     "PRODUCTLISTPERCUSTOMER.SRCQUANTITY, PRODUCTLISTPERCUSTOMER.SRCFREQUENCY, PRODUCTLISTPERCUSTOMER.CHARGEOVERUSE, PRODUCTLISTPERCUSTOMER.CHARGESTOCKROOMINVENTORY, "+
    		             "PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND, PRODUCTLISTPERCUSTOMER.MINIMUMQUANTITY, PRODUCTLISTPERCUSTOMER.QTYFREEOFCHARGE, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, "+
								     "PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION, PRODUCTLISTPERCUSTOMER.CUSTOMBUNDLESIZE, PRODUCTLISTPERCUSTOMER.DELAYEDEVENEXCHANGE, PRODUCTLISTPERCUSTOMER.SYSTEMUSER_ID, "+
                 " PRODUCTLISTPERCUSTOMER.TIMESTAMP, "+
                 "PRODUCTLISTPERCUSTOMER.PRODUCT_ID, PRODUCT.CODE, " + 
                 PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT") + ", " +
                 "PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, " +
                 PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID", "FINISHINGMETHOD")+", FINISHINGMETHOD.COLOR, "+
                 "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +
                 PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                 getGainReasonStr(pdProductListPerCustomer) +
                 getGainLostStr(pdProductListPerCustomer) +
                 "PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID, GC.CODE, GC.NAME, " +
                 "PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID, LC.CODE, LC.NAME, " +
                 getRezValueStr(pdProductListPerCustomer) +
                 "PRODUCT.TYPEOFMERCHANDISE, PRODUCT.PACK, PRODUCT.MODEL, " +
								 "0, " + //Costs per use not mandatory
								 "PRODUCTLISTPERCUSTOMER.INVENTORYBILLINGTYPE,  " +  
                 getEmblemStr()+ 
								 "PRODUCTLISTPERCUSTOMER.AUTOMATICSALES, " +
								 "PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED, " + 
								 "PRODUCTLISTPERCUSTOMER.AUTOREPLAFTERLIFETIME, "+
								 getWashStr(pdProductListPerCustomer) +
  			         "PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID, SEASONTYPE.CODE, " +
                 PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID", "SEASONTYPE") + ", " +

			           "PRODUCTLISTPERCUSTOMER.SPECIFICPUTUPTYPE, PRODUCTLISTPERCUSTOMER.CUSTOMER_ID, " +


                 (!SHOW_CUSTOMER ? " 0,'', " : " CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME,") +

                 (!SHOW_CUSTOMER ? " 0,'',0, " : "CURRENCY.CURRENCY_ID, CURRENCY.CODE, CURRENCY.DECIMALS," ) +

                 " PRODUCTLISTPERCUSTOMER.STRAIGHTEVENEXCHANGE, PRODUCTLISTPERCUSTOMER.EANNUMBER, "+
                 " PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID, FINISHINGCODE.FINISHINGCODE, "+

                 getColorStr(pdProductListPerCustomer)+
                 getSalesStr()+

			           "PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG, PRODUCTLISTPERCUSTOMER.RETURNSTOCKALLOWED, PRODUCTLISTPERCUSTOMER.MAXWASHES, PRODUCTLISTPERCUSTOMER.NUMBERWASHESSPECIALTREATMENT, "+

			           "PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKALLOWED, PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKLOCATION, PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKCHARGEPERCENTAGE," +

                 (!SHOW_CUSTOMER ? " '',  " : "CUSTOMER.DEPOSITSTOCKALLOWED, ") +

			           "PRODUCTLISTPERCUSTOMER.ALLOWTOREPLACE, PRODUCTLISTPERCUSTOMER.REMARK"+
                 ", PRODUCTLISTPERCUSTOMER.WEARERGARMENTSBUDGETVALUE"+
                 ", PRODUCTLISTPERCUSTOMER.LOCATION, "+
                 "PRODUCTLISTPERCUSTOMER.CHARGERESVALUENEWONLY, PRODUCTLISTPERCUSTOMER.UNIQUELOCATION, "+
                 "PRODUCTLISTPERCUSTOMER.AUTOREPLACEMENTDIFFERENCE, PRODUCTLISTPERCUSTOMER.PRICEUSAGE, "+
                 "PRODUCTLISTPERCUSTOMER.SRCCHARGERENT, PRODUCTLISTPERCUSTOMER.SPECIFICFILLPERCENTAGE, "+
                 " PRODUCTLISTPERCUSTOMER.IMAGECARE, PRODUCTLISTPERCUSTOMER.CHARGERENTNORETURNPOOLAFTERWKS, "+
                 " TCS.TREATMENTCHECKSCHEME_ID, TCS.CODE, TCS.DESCRIPTION, PRODUCTLISTPERCUSTOMER.BUDGETRELEVANT, "+
                 " LL.LABELLAYOUT_ID, LL.CODE, LL.DESCRIPTION, "+
                 " ( " +
				 		         "  select min(pcl.productconversion_id) "+
								     "    from productconversionline pcl, productconversion pc "+
								     "   where pcl.sourceplpc_id = productlistpercustomer.productlistpercustomer_id "+
								     "     and pc.productconversion_id = pcl.productconversion_id "+
								     "     and pc.status = ? " +
								     ")";

			// The fixed rent quantity is computed only for billing method 1 with CHANGESPERWEEK
			// 'N'. Other rows get null, which is read later as -999. The sum covers delivery lines
			// active on the bound date that either have no season or have a season containing the
			// bound week. Lines with a year-week stop or a week-only stop covering now are
			// skipped.
			if (loadFixedQuantity && SHOW_LOADFIXQTY) {
        sqlStatement +=
						", case when PRODUCTLISTPERCUSTOMER.Billingmethod = 1 and PRODUCTLISTPERCUSTOMER.Changesperweek = 'N' then " +
			              " ( select coalesce(sum(SDL1.FIXEDRENTQUANTITY), 0) " +
								    "     from STANDARDDELIVERYLINE SDL1 "+
								    "     where SDL1.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID and" +
								    "           ? between SDL1.DATEACTIVE and SDL1.DATEINACTIVE and " +
                    "           (nvl(SDL1.SEASON_ID, 0) = 0 or  " +
                    "             exists (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL1.SEASON_ID and SW.WEEKNUMBER = ?)) and " +
                    "not exists (select 1 from temporarydeliverystop yws "+
                    "            where yws.standarddeliveryline_id = sdl1.standarddeliveryline_id and "+
                    "                  yws.tempstoprentforyearweek = 'Y' and yws.temporarystopstartyear != 0 and " +
                    "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and " +
                    "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear)) and "+
                    "not exists (select 1 from temporarydeliverystop ws "+
                    "            where ws.standarddeliveryline_id = sdl1.standarddeliveryline_id and "+
                    "                  ws.tempstoprentforweek = 'Y' and ws.temporarystopstartweek != 0 and "+
 				            "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and " +
                    "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or " +
                    "                  (ws.temporarystopstartweek > ws.temporarystopendweek and " +
                    "                   (? >= ws.temporarystopstartweek or ? <= ws.temporarystopendweek)))) ";

        // Adds a third exclusion for stops defined by a date range. It brings two more date
        // placeholders, which are bound after the eleven of the block above.
        if (checkFixedQuantityForDate){
          sqlStatement += 
                    "and not exists (select 1 from temporarydeliverystop ws " +
                    "            where ws.standarddeliveryline_id = sdl1.standarddeliveryline_id " +
                    "              and ws.tempstoprentfordate = 'Y' " +
                    "              and ws.startdate <= ? " +
                    "              and ws.enddate >= ? ) ";
        }

			  // Closes the sum sub-select and the CASE. The CASE yields null for rows outside
			  // billing method 1 with 'N'.
			  sqlStatement += " ) " +
			        "else null end ";
      }

      // Related-loan billing uses a different database function. Both functions take the row id
      // and one date placeholder, so binding is the same either way.
      if (loadRentalQuantity && SHOW_RENTQTY) sqlStatement +=
			          (hasRelatedLoanBilling ?
			           ", f_get_rqa_forRelLoanBilling(PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, ?) " :
                 ", f_get_rqa(PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, ?) ");

      if (recordOnSiteInventory && SHOW_SITEINV )  sqlStatement +=
			 ", f_get_OSIA(PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, ?) ";
      
      // The CASE yields 'N' when this customer has a cutoff date for the product group's activity
      // that lies before the row's DATEINACTIVE, and 'Y' otherwise. Without the marker condition,
      // a constant 'Y' keeps the column present, so the read of this position is unconditional.
      if(testInvoicePeriodClosed){
        sqlStatement += 
                ",CASE WHEN EXISTS " +
                "    (SELECT CA.CUTOFFDATE " +
                "           FROM CUSTOMERACTIVITIES CA " +
                "          WHERE ACTIVITY.ACTIVITY_ID = CA.ACTIVITY_ID " +
                "            AND CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID " +
               "            AND CA.CUTOFFDATE IS NOT NULL " +
                "            AND PRODUCTLISTPERCUSTOMER.DATEINACTIVE > CA.CUTOFFDATE) THEN " +
                "    'N' " +
                "   ELSE " +
                "    'Y' " +
                " END ";
      }else {
        sqlStatement += ", 'Y' ";
      }
    
      // These columns are always present and are read in this order right after the invoice-period
      // flag.
      sqlStatement += ",PRODUCTLISTPERCUSTOMER.INVOICEFREQRELATEDRENTPRICE, PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATION, PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATIONCHARGED, PRODUCT.ACTIVE, FINISHINGMETHOD.ACTIVE ";
      sqlStatement += ", PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID, EMPLOYEE2.NAME, PRODUCTLISTPERCUSTOMER.ALLOWRETURNTOSTOCK ";
      // Adds two columns whose nulls are later read as -1.
      if(minMaxQtyToDeliverSetting == 1){
        sqlStatement += " , PRODUCTLISTPERCUSTOMER.MINQTYTODELIVER, PRODUCTLISTPERCUSTOMER.MAXQTYTODELIVER ";
      }
      // Adds five columns in this order: order id, order number, expiration date, line id, line
      // number. The row loop skips the dependent ones when an id is null.
      if(SHOW_CONTRACT_PO){
        sqlStatement += " , PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, CONTRACTPURCHASEORDER.EXPIRATIONDATE ";
        sqlStatement += " , PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDERLINE.LINENUMBER ";
      }
      
      if(SHOW_STOCKROOM){
        sqlStatement += " , PRODUCTLISTPERCUSTOMER.DEFAULTSTOCKROOM_ID, PRODUCTLISTPERCUSTOMER.FIXEDSTOCKROOM ";
      }
    
      // The cost-specification, weighing-category and product-weight columns are always selected.
      // The weighing-category, product-group and activity descriptions take the language id as
      // literal text, so they add no placeholder.
      sqlStatement += " , CCS.CODE, CCS.DESCRIPTION, PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTS, PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTSFOR, "+
                      "PRODUCTLISTPERCUSTOMER.CHARGEWASHESPACK ";
      sqlStatement += " , PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID, "+
                      "PRODUCTLISTPERCUSTOMER.COSTPRICEINCLWASHSALESPRICE, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLRENTPRICE, "+
                      "PRODUCTLISTPERCUSTOMER.COSTPRICEINCLWEIGHTPRICE, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLCOSTREPORTPRICE, "+
                      PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID", "weighingcategory", String.valueOf(languageID)) + "," +
                      "(select wcl.code from weighingcategory_link wcl where wcl.weighingcategory_link_id=PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID)," +
                      "(select p.theoreticalweight from product p where p.product_id = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)," +
                      "(select p.weighingcategory_id from product p where p.product_id=PRODUCTLISTPERCUSTOMER.PRODUCT_ID) ";
      if (hasEdiFakt){
        sqlStatement += ", PRODUCTLISTPERCUSTOMER.NANNUMBER ";
      }
      sqlStatement += ", PRODUCTLISTPERCUSTOMER.BM4ALLOWSALES ";
      if (hasInternalCalc) {
        sqlStatement += ", PRODUCTLISTPERCUSTOMER.INTERNALCALCPERCENTAGELOG, PRODUCTLISTPERCUSTOMER.INTERNALCALCPERCENTAGECOG ";
      }
      sqlStatement += ", PRODUCTGROUP.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, "+
                      PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTGROUP.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID));
      sqlStatement += ", ACTIVITY.ACTIVITY_ID, ACTIVITY.CODE, "+
                      PersistenceDelegate.getCFsDescriptionSubSelect("ACTIVITY.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID));
      sqlStatement +=    ", PRODUCTLISTPERCUSTOMER.RENTBUSINESSUNIT_ID,\n"+
						"\t\t\t            BU.CODE,\n"+
						"\t\t\t            BU.DESCRIPTION ";    

      // actual_chargeable_circ_inv sums the rental quantity adjustments up to today for the
      // distribution point, excluding origin 2 and sample items. No matching rows gives 0. The
      // expression refers to the PLPD alias, which the FROM clause joins under this same
      // condition.
      if ((SHOW_MINTURNAROUNDVALUE || SHOW_WEEKLYCHARGE) && hasBM2Excess) sqlStatement +=
                      " , nvl((select sum(rqa.quantity)\n" +
                      "  from rentalqtyadjustment rqa\n" +
                      " where rqa.adjustmentDate <= trunc(sysdate)\n" +
                      "   and rqa.origin <> 2 /*not Loan*/\n" +
                      "   and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n" +
                      "   and rqa.sampleitem = 'N'\n" +
                      "),0) actual_chargeable_circ_inv ";


      if (SHOW_WEARERBUDGET && hasWearerGarmentsBudget) sqlStatement +=
          ", PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORSALES, PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORRENT";

      // Adds sixteen columns: the budget usage, then three groups of id, code, description, start
      // date and end date for the main, rent and sales budget definitions.
      if (SHOW_TEXTILECONTROLLING && (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI))
      {
        sqlStatement += ", PRODUCTLISTPERCUSTOMER.BUDGETUSAGE, PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID, CUSTOMERBUDGETDEFINITION.CODE, CUSTOMERBUDGETDEFINITION.DESCRIPTION";
        sqlStatement += ", CUSTOMERBUDGETDEFINITION.STARTDATE, CUSTOMERBUDGETDEFINITION.ENDDATE";
        sqlStatement += ", PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID,  CUSTOMERBUDGETDEFINITIONRENT.CODE, CUSTOMERBUDGETDEFINITIONRENT.DESCRIPTION,  ";
        sqlStatement += "CUSTOMERBUDGETDEFINITIONRENT.STARTDATE, CUSTOMERBUDGETDEFINITIONRENT.ENDDATE ";
        sqlStatement += ", PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID,  CUSTOMERBUDGETDEFINITIONSALES.CODE, CUSTOMERBUDGETDEFINITIONSALES.DESCRIPTION,  ";
        sqlStatement += "CUSTOMERBUDGETDEFINITIONSALES.STARTDATE, CUSTOMERBUDGETDEFINITIONSALES.ENDDATE ";
      }

      if (SHOW_SELF_PAYMENT && hasSelfPayingClients) sqlStatement += ", PRODUCTLISTPERCUSTOMER.SELFPAYMENT ";
      if (hasCommission) {
        sqlStatement += ", PRODUCTLISTPERCUSTOMER.COMMISSIONPAYABLE, PRODUCTLISTPERCUSTOMER.COMMISSIONENDDATE ";
      }

      // Only SRCPERCENTAGEBILLEDQTY is unconditional among these. The loan column depends on the
      // same module test as the loan lookup in the row loop.
      if (hasRelatedLoanBilling)
          sqlStatement += ", PRODUCTLISTPERCUSTOMER.NOTCHARGEOUTSTANDINGLOANS ";    
			sqlStatement += ", PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEBILLEDQTY ";

      // These settings and flags each add one column, and the row loop reads them in the same
      // order.
      if(settingDEFINEDEFAULTSUPPLIERPLPC == 1)	sqlStatement += ", PRODUCTLISTPERCUSTOMER.DEFAULTSUPPLIER_ID ";
      if(settingPLPCRESETRVONREISSUE == 1)	sqlStatement += ", PRODUCTLISTPERCUSTOMER.RESETRVUPONREISSUE ";
      if(settingPLPCDETERMINEENDRENTDATE == 1) sqlStatement += ", PRODUCTLISTPERCUSTOMER.ENDRENTDATEMETHOD ";
      if(SHOW_SEASONAL_RENT)	sqlStatement += ", PRODUCTLISTPERCUSTOMER.SEASONALRENT ";
      sqlStatement += ", PRODUCTLISTPERCUSTOMER.SHOWFOCRENTONINVOICE,  PRODUCTLISTPERCUSTOMER.ALLOWPREWASH, PRODUCTLISTPERCUSTOMER.GDIMPORTRELEVANT ";

      if (hasMinResidualValueAmount)
        sqlStatement += ", PRODUCTLISTPERCUSTOMER.MINRESIDUALVALUEAMOUNT ";

      //It will be needed to calculate rest value (minimum residual value)
      sqlStatement += ", (SELECT CC.CONTRACTCOEFFICIENT FROM CUSTOMER CC WHERE CC.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID) COEFF ";

      // The optional joins mirror the flags used by the select fragments, so an alias such as GR,
      // LR or EMPLOYEE appears in the select only when its join is present. PRODUCT,
      // FINISHINGMETHOD, SIZEDEFINITION, PRODUCTGROUP, ACTIVITY and, when needed, CUSTOMER,
      // CURRENCY and COLOR are comma-listed after the ANSI joins. They are joined by conditions in
      // sqlWhere.
      sqlStatement += " from PRODUCTLISTPERCUSTOMER " +
                      " left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PRODUCTLISTPERCUSTOMER.RENTBUSINESSUNIT_ID " +
                      " left outer join TREATMENTCHECKSCHEME TCS on TCS.TREATMENTCHECKSCHEME_ID = PRODUCTLISTPERCUSTOMER.TREATMENTCHECKSCHEME_ID " +
                      " left outer join LABELLAYOUT LL on LL.LABELLAYOUT_ID = PRODUCTLISTPERCUSTOMER.DELIVERYLABELLAYOUT_ID " +
                      ( !SHOW_GAINREASON ? "" : "  left outer join GAINLOSTREASON GR on PRODUCTLISTPERCUSTOMER.GAINREASON_ID = GR.GAINLOSTREASON_ID " ) +
                      ( !SHOW_LOSTREASON ? "" : "  left outer join GAINLOSTREASON LR on PRODUCTLISTPERCUSTOMER.LOSTREASON_ID = LR.GAINLOSTREASON_ID " ) +
                      "                     left outer join COMPETITOR GC on PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID = GC.COMPETITOR_ID " +
                      "                     left outer join COMPETITOR LC on PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID = LC.COMPETITOR_ID " +
                      ( !SHOW_EMBLEMTEMP ? "" : "  left outer join EMBLEMTEMPLATE on PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID = EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID " ) +
                      ( !SHOW_WASHPROCESSES ? "" : "  left outer join WASHINGPROCESS on PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID " ) +
                      ( !SHOW_TEXTILECONTROLLING ? "" : " left outer join CUSTOMERBUDGETDEFINITION on PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITION.CUSTOMERBUDGETDEFINITION_ID   " +
                        "left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONRENT on PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONRENT.CUSTOMERBUDGETDEFINITION_ID  " +
                        "left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONSALES on PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONSALES.CUSTOMERBUDGETDEFINITION_ID ") +
                      "                     left outer join SEASONTYPE on PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID " +
                      "                     left outer join FINISHINGCODE on PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID " +
                      "                     left outer join EMPLOYEE EMPLOYEE2 on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID = EMPLOYEE2.EMPLOYEE_ID " +
                      ( !SHOW_SALES ? "" : "    left outer join EMPLOYEE on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID " ) +
                      ( !SHOW_REZVALUESCHEME ? "" : " left outer join RESIDUALVALUESCHEME on PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID  " ) +
                      " LEFT OUTER JOIN CUSTOMERCOSTSPECIFICATION CCS ON CCS.CUSTOMERCOSTSPECIFICATION_ID = PRODUCTLISTPERCUSTOMER.CUSTOMERCOSTSPECIFICATION_ID  " +
                      ( (SHOW_CONTRACT_PO) ? " left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID  " +
                                              "left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID " : "" ) +
                      ( (loadRentalQuantity && SHOW_RENTQTY)||
                        (recordOnSiteInventory && SHOW_SITEINV)||
                        (loadFixedQuantity && SHOW_LOADFIXQTY) ||
                        ((SHOW_MINTURNAROUNDVALUE || SHOW_WEEKLYCHARGE) && hasBM2Excess) ? " left outer join STANDARDDELIVERYLINE SDL on SDL.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID\n"+
						 													                     " left outer join PRODUCTLISTPERDISTRIBPOINT PLPD\n" +
                                                               "    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID" : "" ) +
                      ", PRODUCT, FINISHINGMETHOD, SIZEDEFINITION  " +
                      ( SHOW_CUSTOMER ?  " , CUSTOMER, CURRENCY " : "") +
                      ( !SHOW_COLOR ? "" : ", COLOR " ) +
                      ", PRODUCTGROUP, ACTIVITY";

      // The customer placeholder comes first in sqlWhere. Because sqlWhere is appended after the
      // generic criteria text, its value is bound after the criteria values.
      String sqlWhere = customerID > 0 ? " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " : " " ;
    
      sqlWhere += ( SHOW_CUSTOMER ? 
                    "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CURRENCY_ID = CURRENCY.CURRENCY_ID and " : "" ) + 
                  "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "+
                  "PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID and "+
                  "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID   " +
                   ( !SHOW_COLOR ? "" : " AND PRODUCT.COLOR_ID = COLOR.COLOR_ID " );
	
    	//Selection criteria for productGroupMIN productGroupMAX comes from product group search screen.  
      String minProductGroupCode = null;
      String maxProductGroupCode = null;
      boolean hasProductGroupRange = false;
			// The range filter applies only when both bounds are present. A lone productGroupMIN
			// or productGroupMAX stays in the criteria and goes to getSQLWhere.
			if (sc.getConditionForField("productGroupMIN") != null && sc.getConditionForField("productGroupMAX") != null) {
			  minProductGroupCode = (String)sc.getConditionForField("productGroupMIN").value;
			  maxProductGroupCode = (String)sc.getConditionForField("productGroupMAX").value;
			  hasProductGroupRange = true;
			  
			  sqlWhere = sqlWhere.concat(" and exists(select pg.code from productgroup pg "+
			                             " where pg.productgroup_id = PRODUCT.productgroup_id "+
			                             " and pg.code >= ? and pg.code <= ?)");
			  // Handled conditions are removed so getSQLWhere does not turn them into SQL again
			  // and the later count of criteria placeholders does not include them.
			  sc.removeCondition(sc.getConditionForField("productGroupMIN"));
			  sc.removeCondition(sc.getConditionForField("productGroupMAX"));
			}
			
      //Selection criteria for productGroupCode comes from product group search screen.
      String productGroupCode = null;
      boolean hasProductGroupCode = false;
			// The exact product-group code filter adds one string placeholder, bound right after
			// the range bounds.
			if (sc.getConditionForField("productGroupCode") != null)  {
			  productGroupCode = (String)sc.getConditionForField("productGroupCode").value;
			  hasProductGroupCode = true;
			  
			  sqlWhere = sqlWhere.concat(" and exists(select pg.code from productgroup pg "+
			                             " where pg.productgroup_id = PRODUCT.productgroup_id "+
			                             " and pg.code = ? )");
			  sc.removeCondition(sc.getConditionForField("productGroupCode"));
			}

      //Selection criteria for the default business unit of the customer
			if (sc.getConditionForField("customerDefaultBusinessUnitID") != null) {
				// The id is written into the SQL as a number instead of a placeholder, so this
				// filter adds nothing to the bind sequence. A null value adds no filter but is
				// still removed.
				Long buID = (Long)sc.getConditionForField("customerDefaultBusinessUnitID").value;
			  
			  if( buID != null ) {
			  	sqlWhere = sqlWhere.concat(" AND CUSTOMER.DEFAULTBUSINESSUNIT_ID = "+buID.longValue() + " ");	
			  }
			  sc.removeCondition(sc.getConditionForField("customerDefaultBusinessUnitID"));
			}
	   
      //-------------------CUSTOMER ACTIVITIES CONDITIONS ----------------------------------//
      long invBUID = -1;
      long procBUID = -1;
      // Both business-unit conditions are read as Long values and removed. -1 marks "not given".
      SelectionCriteria.ConditionObject cond = sc.getConditionForField("INV_BU");
      if (cond != null) 
      {
        invBUID = ((Long)cond.value).longValue();
        sc.removeCondition(cond);
      }
      cond = sc.getConditionForField("PROC_BU");
      if (cond != null) 
      {
        procBUID = ((Long)cond.value).longValue();
        sc.removeCondition(cond);
      }
      
      // Example: with both units set, the text reads CA.INVOICEBUSINESSUNIT_ID = ? OR
      // CA.PROCESSBUSINESSUNIT_ID = ?, which matches customers having either. With only one set,
      // only that test remains.
      if (invBUID != -1 || procBUID != -1) 
      {
        sqlWhere = sqlWhere.concat(" AND CUSTOMER.CUSTOMER_ID IN(SELECT CA.CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE ");
        if (invBUID != -1)
          sqlWhere = sqlWhere.concat( "CA.INVOICEBUSINESSUNIT_ID = ?"+ (procBUID != -1 ? " OR " : ""));
        if (procBUID != -1) 
          sqlWhere = sqlWhere.concat( "CA.PROCESSBUSINESSUNIT_ID = ?");
        sqlWhere = sqlWhere.concat(" )");
      }
      //------------------------------------------------------------------------------------//

      ArrayList customerStrs = new ArrayList();
      cond = sc.getConditionForField("searchName");
      if (cond != null) 
      {
        // All the customer-level filters below add their value to the same list, and the values
        // are bound at the end in the order in which the conditions were added.
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        // The value passes through getBinding first, so a LIKE code gets its percent signs before
        // binding.
        sqlWhere = sqlWhere.concat(" AND UPPER(CUSTOMER.SEARCHNAME) " + getRelationalOperator(cond.relOperator) + " ? ");
        sc.removeCondition(cond);
      }  
    
      cond = sc.getConditionForField("customerNumber");
      if (cond != null) 
      {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        sqlWhere = sqlWhere.concat(" AND UPPER(CUSTOMER.CUSTOMERNUMBER) " + getRelationalOperator(cond.relOperator) + " ? ");
        sc.removeCondition(cond);
      }  

      cond = sc.getConditionForField("PostalZipCode");
      if (cond != null)
      {
        customerStrs.add(getBinding(cond.value,cond.relOperator));
        // The three zip-code filters differ only in which customer address id they test: the mail,
        // visit or invoice address.
        sqlWhere = sqlWhere.concat(" AND CUSTOMER.MAILADDRESS_ID IN (SELECT A.ADDRESS_ID FROM ADDRESS A WHERE UPPER(A.ZIPCODE) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }

      cond = sc.getConditionForField("DeliveryZipCode");
      if (cond != null)
      {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        sqlWhere = sqlWhere.concat(" AND CUSTOMER.VISITADDRESS_ID IN (SELECT A.ADDRESS_ID FROM ADDRESS A WHERE UPPER(A.ZIPCODE) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }  

      cond = sc.getConditionForField("InvoicingZipCode");
      if (cond != null) 
      {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        sqlWhere = sqlWhere.concat(" AND CUSTOMER.INVOICEADDRESS_ID IN (SELECT A.ADDRESS_ID FROM ADDRESS A WHERE UPPER(A.ZIPCODE) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }

      cond = sc.getConditionForField("City");
      if (cond != null)
      {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        sqlWhere = sqlWhere.concat( " AND CUSTOMER.VISITADDRESS_ID IN (SELECT A.ADDRESS_ID FROM ADDRESS A WHERE UPPER(A.CITY) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }
    
      cond = sc.getConditionForField("BillToCustomerNumber");
      if (cond != null)
      {
        customerStrs.add(getBinding(cond.value,cond.relOperator));
        // Both customer-number filters look up the referenced customer through a second CUSTOMER
        // alias. Bill-to matches on DEBTOR_ID, master account on MASTERACCOUNT_ID.
        sqlWhere = sqlWhere.concat(" AND CUSTOMER.DEBTOR_ID IN (SELECT CCCC.CUSTOMER_ID from CUSTOMER CCCC where UPPER(CCCC.CUSTOMERNUMBER) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }

      cond = sc.getConditionForField("MasterAccountNumber");
      if (cond != null)  {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        sqlWhere = sqlWhere.concat(" AND CUSTOMER.MASTERACCOUNT_ID IN (SELECT CCCC.CUSTOMER_ID from CUSTOMER CCCC where UPPER(CCCC.CUSTOMERNUMBER) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }

      cond = sc.getConditionForField("Chain");
      if (cond != null) {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        sqlWhere = sqlWhere.concat( " AND CUSTOMER.CHAIN_ID IN (SELECT CCCC.CHAIN_ID from CHAIN CCCC where UPPER(CCCC.CODE) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }

      cond = sc.getConditionForField("NationalAccount");
      if (cond != null)  
      {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        sqlWhere = sqlWhere.concat( " AND CUSTOMER.NATIONALACCOUNT_ID IN (SELECT NA.NATIONALACCOUNT_ID from NATIONALACCOUNT NA where UPPER(NA.NAME) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }

      cond = sc.getConditionForField("Ranking");
      if (cond != null) 
      {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        sqlWhere = sqlWhere.concat(" AND CUSTOMER.CUSTOMERRANKING_ID IN (SELECT CR.CUSTOMERRANKING_ID from CUSTOMERRANKING CR where UPPER(CR.RANKING) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond);
      }

      cond = sc.getConditionForField("SalesArea");
      if (cond != null)
      {
        customerStrs.add(getBinding(cond.value, cond.relOperator));
        // The language id is written into the text, so only the description value uses a
        // placeholder.
        sqlWhere = sqlWhere.concat(" AND CUSTOMER.SALESAREA_ID IN (SELECT SAD.SALESAREA_ID FROM SALESAREA_DESC SAD " +
          "\t WHERE SAD.LANGUAGE_ID = " + session.getCurrentLanguage().getID() + "\t\t AND UPPER(SAD.DESCRIPTION) " + getRelationalOperator(cond.relOperator) + " ? )");
        sc.removeCondition(cond); 
      }
      //--------------------------------------------------------------------------------
        
      if (onlyActive) {
        // This date placeholder is the last one in sqlWhere and is bound last, from
        // currentDateParam rather than from today's date.
        sqlWhere = sqlWhere.concat (" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
      }
		
		  // Adds a literal condition with no placeholder. CUSTOMER is in the FROM list because
		  // this marker also forces SHOW_CUSTOMER.
		  if(sc.getConditionForField("onlyactivecustomers") != null){
		    sqlWhere = sqlWhere+" and CUSTOMER.ACTIVE = 'Y' ";
		    sc.removeCondition(sc.getConditionForField("onlyactivecustomers"));
      }
    
      // Product group and activity are always joined, so rows whose product lacks a group or whose
      // group lacks an activity are excluded.
      sqlWhere = sqlWhere + 
        "AND PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID " +
        "AND PRODUCTGROUP.ACTIVITY_ID = ACTIVITY.ACTIVITY_ID ";
    
      // getSQLWhere turns the conditions still left in the criteria into SQL. Removing the handled
      // ones above keeps them out. Its text comes before sqlWhere, so its values are bound before
      // the customer id and the other placeholders of sqlWhere.
      String whereClause = pdProductListPerCustomer.getSQLWhere(sc);

      if (whereClause != null) {
        sqlStatement += " where "+whereClause+" and "+sqlWhere;
      } else {
        sqlStatement += " where "+sqlWhere;
      }

      // Ordering by customer id when no customer is fixed keeps each customer's rows together. The
      // row loop then reloads the price and discount lists once per customer.
      if(customerID <=0){
        sqlStatement += " order by PRODUCTLISTPERCUSTOMER.CUSTOMER_ID ";
      }else{
        sqlStatement += " order by PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ";
      }

      stmt = con.prepareStatement(sqlStatement);
      // Example: with gain reason, lost reason and colour hidden, the helpers raised
      // nrOfConditionDecrease to 3. Positions 1 to 6 then get the language id, and position 7 gets
      // the product-conversion status 1.
      int numberOfConditions = 9;

			//subtract number of conditions that are related to reduced tables
			numberOfConditions -= nrOfConditionDecrease;

      for(int i=1; i<=numberOfConditions; i++) {
        stmt.setLong(i, languageID);
      }
      numberOfConditions++;
      // Status 1 restricts the product-conversion sub-select to conversions with that status. The
      // lowest matching id is read at position 115.
      stmt.setInt(numberOfConditions, 1); //status of productconversion

      // Today's date feeds the fixed-quantity, rental-quantity and on-site inventory placeholders.
      // Only the active-date filter uses currentDateParam.
      Date currentDate = new Date(System.currentTimeMillis());

	
      // Eleven binds follow, in the order the placeholders appear: the date, the season week, then
      // year, week, year for the stop start, then year, week, year for the stop end, then the week
      // three times for the week-only stop.
      if (loadFixedQuantity && SHOW_LOADFIXQTY) {
        int currentYear = ABSUtil.getYearNumberOfWeek(currentDate);
        int currentWeek = ABSUtil.getWeekNumber(currentDate);

        numberOfConditions++;
        stmt.setDate(numberOfConditions, currentDate);

	      numberOfConditions++;
        stmt.setInt(numberOfConditions, currentWeek);

        numberOfConditions++;
	      stmt.setInt(numberOfConditions, currentYear);

        numberOfConditions++;
	      stmt.setInt(numberOfConditions, currentWeek);

	      numberOfConditions++;
	      stmt.setInt(numberOfConditions, currentYear);

        numberOfConditions++;
	      stmt.setInt(numberOfConditions, currentYear);

	      numberOfConditions++;
	      stmt.setInt(numberOfConditions, currentWeek);

	      numberOfConditions++;
        stmt.setInt(numberOfConditions, currentYear);

        numberOfConditions++;
	      stmt.setInt(numberOfConditions, currentWeek);

        numberOfConditions++;
	      stmt.setInt(numberOfConditions, currentWeek);

	      numberOfConditions++;
	      stmt.setInt(numberOfConditions, currentWeek);

	      if (checkFixedQuantityForDate) {
	        numberOfConditions++;
          stmt.setDate(numberOfConditions, currentDate);
          numberOfConditions++;
	        stmt.setDate(numberOfConditions, currentDate);
	      }
	    }

    // The rental-quantity date comes before the on-site inventory date, matching their order in
    // the select list.
    if (loadRentalQuantity && SHOW_RENTQTY) {
        numberOfConditions++;
        stmt.setDate(numberOfConditions, currentDate);
    }

    if (SHOW_SITEINV && recordOnSiteInventory) {
        numberOfConditions++;
        stmt.setDate(numberOfConditions, currentDate);
    }

    //calculate the number of conditions in the select statement of the system; 
    //it will avoid to include in here the 'order by' and 'group by' statements
    int noOfConditions = 0;
    
    // Criteria with codes 13 and 14 are left out of the count. The count is used only to move the
    // index past the values that doBindVariables binds.
    if(sc.getConditions() !=null){
      Iterator it = sc.getConditions().iterator();
      while(it.hasNext()){
        SelectionCriteria.ConditionObject co = null;
        co = (SelectionCriteria.ConditionObject) it.next();
        if (co.relOperator != 13 && co.relOperator != 14){
          noOfConditions++;
        }
      }
    }
    
    if(whereClause != null) {
      //change 'Y' to 1 and anything else to 0 for Allow Sales
      SelectionCriteria.ConditionObject co = null;
      
      // The Y/N value is converted to 1 or 0 before binding. Any value other than exactly "Y"
      // becomes 0.
      co = sc.getConditionForField("ALLOWSALES");
      if(co != null){
        if(((String) co.value).equals("Y")){
          co.value = Integer.valueOf("1");
        }else{
          co.value = Integer.valueOf("0");
        }
      }

      // binding the selection criteria values
      pdProductListPerCustomer.doBindVariables(numberOfConditions+1, stmt, sc);
      //increase the index by the number of conditions that are in the sc
      numberOfConditions += noOfConditions;
    }
    // The placeholders of sqlWhere are bound in the order they were appended: customer id,
    // product-group range, product-group code, invoice and process business units, the customer
    // text filters, and the active date.
    if(customerID > 0) {
      numberOfConditions++;
      stmt.setLong(numberOfConditions, customerID);
    }

    if (hasProductGroupRange)
    {
      numberOfConditions++;
      stmt.setString(numberOfConditions, minProductGroupCode);
      numberOfConditions++;
      stmt.setString(numberOfConditions, maxProductGroupCode);
    }
    if (hasProductGroupCode)
    {
      numberOfConditions++;
      stmt.setString(numberOfConditions, productGroupCode);
    }

    // same order as in the customer activities condition: invoice first, then process
    if (invBUID != -1)
    {
      numberOfConditions++;
      stmt.setLong(numberOfConditions, invBUID);
    }  
    if (procBUID != -1)    
    {
      numberOfConditions++;
      stmt.setLong(numberOfConditions, procBUID);
    }  
    // The customer text filters are bound in the order they were added to customerStrs, which is
    // the order of their placeholders in sqlWhere.
    for (int i = 0; i < customerStrs.size(); i++)
    {
      numberOfConditions++;
      stmt.setString(numberOfConditions, (String) customerStrs.get(i));
    }  
    if (onlyActive) {
      numberOfConditions++;
      stmt.setDate(numberOfConditions, currentDateParam); 
    }
    rs = stmt.executeQuery();

    // The list is sized from the result set's fetch size and takes the server error log.
    resultArrayList = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());
    
    Product prod = null;
    SizeDefinition sizeDef = null;
    FinishingMethod finMethod = null;
    
    // With prices, one Product, one SizeDefinition and one FinishingMethod are created here and
    // passed to every row, with their ids reset before each fillPrices call.
    if(loadPrices){
      prod = new Product();
      sizeDef = new SizeDefinition();
      finMethod = new FinishingMethod();
    }

    // When no customer was fixed, an empty Customer is created. Its id is set from each row's
    // customer column.
    if(loadPrices && cust==null) { 
      cust = new Customer();
    }

    ProductListPerCustomer plpc = null;
    do {
      // The loop ends when rows run out or when the result list refuses a row.
      if (!rs.next()) {
        break;
      }
      long cust_id = 0;

      // Reads the fixed positions 1 to 28, the flags at 62 to 64, position 71 and positions 88 to
      // 104. The customer id passed in is the method argument, not column 72. Y/N columns become
      // booleans by comparison with "Y".
      plpc = new ProductListPerCustomer(rs.getLong(1), customerID, rs.getDate(2), rs.getDate(3), rs.getString(4).equals("Y"), rs.getDouble(5), rs.getString(6).equals("Y"), rs.getString(7).equals("Y"), rs.getString(8).equals("Y"), rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getInt(12), rs.getString(13).equals("Y"), rs.getFloat(14), rs.getFloat(15), rs.getInt(16), rs.getInt(17), rs.getString(18).equals("Y"), rs.getString(19).equals("Y"), rs.getDouble(20), rs.getInt(21), rs.getInt(22), rs.getString(23), rs.getString(24), rs.getInt(25), rs.getInt(26), rs.getString(62).equals("Y"), rs.getString(63).equals("Y"), rs.getString(64).equals("Y"), rs.getInt(71), rs.getInt(88), rs.getString(89).equals("Y"), rs.getInt(90), rs.getInt(91), rs.getString(92).equals("Y"), rs.getString(93), rs.getDouble(94), rs.getString(96).equals("Y"), rs.getString(97), rs.getInt(98), rs.getString(99), rs.getString(100).equals("Y"), rs.getString(101).equals("Y"), rs.getString(102).equals("Y"), rs.getInt(103), rs.getInt(104), rs.getLong(27), rs.getTimestamp(28));
      // Product, finishing method and size columns are always selected with real values. They are
      // read when shown, or when prices need their ids.
      if(SHOW_PRODUCT || loadPrices){
        plpc.setDTOProduct( new DTOProduct(rs.getLong(29), rs.getString(30), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(31)), rs.getInt(54), rs.getString(55).equals("Y"), rs.getString(56).equals("Y") ));
      }
      if(SHOW_FINMETHOD || loadPrices){
        plpc.setDTOFinMethod(new DTOFinishingMethodCodeDesc(rs.getLong(32), rs.getString(33), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(34)), rs.getString(35) ));
      }
      if(SHOW_SIZEDEF || loadPrices){
        plpc.setDTOSizeDefinition(new DTOCodeDesc(rs.getLong(36),rs.getString(37),new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(38))));
      }
      // Nullable foreign keys are checked with wasNull after getLong, because getLong returns 0
      // for SQL null. A null id leaves the reference null.
      if( SHOW_GAINREASON ) {
        long id = rs.getLong(39);
        if (rs.wasNull() ) {
          plpc.setGainReason(null);
        } else {
          plpc.setGainReason(new GainLostReason(id ,rs.getString(40),new DescriptionObject('X', session.getCurrentLanguage(),rs.getString(41))));
        }
      }
      if( SHOW_LOSTREASON ) {
        long id = rs.getLong(42);
        if (rs.wasNull() ) {
          plpc.setLostReason(null);
        } else {  
          plpc.setLostReason(new GainLostReason(id, rs.getString(43), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(44))));
        }  
      }
      // The competitor columns are always joined and selected. Only the flags decide whether they
      // are read.
      if( SHOW_GAINFROM ) {
        long id = rs.getLong(45);
        if (rs.wasNull()) {
          plpc.setGainedFrom(null);
        } else {
          plpc.setGainedFrom( new Competitor(id, rs.getString(46), rs.getString(47)) );
        }
      }
      if( SHOW_LOSTTO ) {
        long id = rs.getLong(48);
        if (rs.wasNull() ) {
          plpc.setLostTo(null);
        } else {
          plpc.setLostTo( new Competitor(id, rs.getString(49), rs.getString(50)) );
        }
      }
      if( SHOW_REZVALUESCHEME ) {
        long id = rs.getLong(51);
        if (rs.wasNull() ) {
          plpc.setDTOResidualValueScheme(null);
        } else {
          plpc.setDTOResidualValueScheme(new DTOCodeDesc(id, rs.getString(52), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(53))));
        }
      }
      plpc.setInventoryBillingType(rs.getInt(58));
      if( SHOW_EMBLEMTEMP ) {
        long id = rs.getLong(59);
        if (rs.wasNull() ) {
          plpc.setDTOEmblemTemplate(null);
        } else {
          plpc.setDTOEmblemTemplate( new DTOCodeDesc(id, rs.getString(60), rs.getString(61)) );
        }
      }
      if( SHOW_WASHPROCESSES ) {
        long id = rs.getLong(65);
        if (rs.wasNull() ) {
          plpc.setWashProcess(null);
        } else {
          plpc.setWashProcess(new WashingProcess(id, rs.getString(66), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(67))));
        }
      }
      // Season type is always joined and selected, so it is read regardless of the flags.
      long id = rs.getLong(68);
      if (rs.wasNull() ) {
        plpc.setSeasonType(null);
      } else {
        plpc.setSeasonType(new SeasonType(id, rs.getString(69), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(70))));
      }
      // The row's own customer is used for price reloading, the customer DTO and the loan lookup.
      cust_id = rs.getLong(72);
    
      //Load prices again only when the customer changes
      if( prevCustomerID!=cust_id && loadPrices ) {
        // Runs once per customer because rows are ordered by customer when none is fixed. With a
        // fixed customer, prevCustomerID already equals the id.
        cust.setID(cust_id);
        allPricelists = pdProductListPerCustomer.getAllPricelists(trans, cust, currDate);
        allDiscountlists = pdProductListPerCustomer.getAllDiscountlists(trans, cust, currDate);
        prevCustomerID=cust_id;
      }
		
      if( SHOW_CUSTOMER ) {
        // Column 95 is the customer's deposit-stock flag. The currency is built from positions 75
        // to 77, with 0 as its third argument.
        plpc.setDTOCustomer(new DTOCustomer(cust_id, rs.getLong(73), rs.getString(74), new Currency(rs.getLong(75), rs.getString(76), 0, rs.getInt(77)), rs.getString(95).equals("Y")));
      }
		
      plpc.setStraightEvenExchange("Y".equals(rs.getString(78)));
		
      // A null EAN number is stored as -999.
      plpc.setEANNumber(rs.getLong(79));
      if( rs.wasNull() ) {
        plpc.setEANNumber(-999L);
      }

      long id79 = rs.getLong(80);
      if( rs.wasNull() ) {
        plpc.setFinishingCode(null);
      } else {
        plpc.setFinishingCode( new FinishingCode(id79, rs.getString(81)));
      }

      // Colour is attached to the product DTO, so it needs the product columns as well as the
      // colour ones.
      if( SHOW_PRODUCT && SHOW_COLOR ) {
        plpc.getDTOProduct().setDTOColor( new DTOCodeDesc(rs.getLong(82), rs.getString(83), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(84)) ) );
      }
      if( SHOW_SALES ) {
        long id84 = rs.getLong(85);
        if (rs.wasNull()  ) {
          plpc.setDTOSalesPerson( null);
        } else {
          plpc.setDTOSalesPerson( new DTONumber(id84, rs.getLong(86), rs.getString(87)));
        }  
      }	

      // A null fill percentage is stored as null rather than 0.
      int specificFillPercentage = rs.getInt(105); 
      if(rs.wasNull()){ 
        plpc.setSpecificFillPercentage(null); 
      } else { 
       plpc.setSpecificFillPercentage(specificFillPercentage); 
      } 
      plpc.setImageCare(rs.getInt(106));
			plpc.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(107));

      // From here on, positions depend on the flags, so a running index is used. It starts at 107,
      // the last column before the treatment-check scheme. Every optional read below must match
      // its select condition, including the index skips on null ids.
      int index = 107;
      long theID = rs.getLong(++index);
      if(rs.wasNull()){
        plpc.setTreatmentCheckScheme(null);
        // A null scheme skips its code and description, so the budget-relevant flag is read at
        // position 111.
        index += 2;
      } else {
        TreatmentCheckScheme tcs = new TreatmentCheckScheme(theID);
        tcs.setCode(rs.getString(++index));
        tcs.setDescription(rs.getString(++index));
        plpc.setTreatmentCheckScheme(tcs);
      }
			
      plpc.setBudgetRelevant("Y".equals(rs.getString(++index)));

      theID = rs.getLong(++index);
      if(rs.wasNull()){
        plpc.setDeliveryLabelLayout(null);
        index += 2;
      } else {
        LabelLayout ll = new LabelLayout(theID);
        ll.setCode(rs.getString(++index));
        ll.setDescription(rs.getString(++index));
        plpc.setDeliveryLabelLayout(ll);
      }
    
      // Position 115 holds the lowest id among status-1 product conversions whose lines take this
      // row as source. When present, its info is loaded through the map, which holds only this
      // row's conversion.
      theID = rs.getLong(++index);
      if(!rs.wasNull()){
        ProductConversion pc = new ProductConversion(theID);
        plpc.setProductConversion(pc);
        allProdConversions.clear();
        allProdConversions.put(pc.getID(), pc);
        if (allProdConversions.size() != 0) {
          pdProductConversion.loadInfoForAllProdConversions(trans, allProdConversions);
          pdProductConversionSize.loadInfoForAllProdConversionSizes(trans, allProdConversions);	
        }
      }

      // A null from the CASE, meaning the billing conditions are not met, is stored as -999.
      if (loadFixedQuantity && SHOW_LOADFIXQTY) {
        int val = rs.getInt(++index);
        if(rs.wasNull()){
          plpc.setFixedQuantity(-999);
        } else {
          plpc.setFixedQuantity(val);
        }
      }
      if (loadRentalQuantity && SHOW_RENTQTY) plpc.setInventoryInCirc(rs.getInt(++index));
      if (recordOnSiteInventory && SHOW_SITEINV ) plpc.setOnSiteInventory(rs.getInt(++index));
      //InvoicePeriodClosed / INV_PRD_CL
      plpc.setInvoicePeriodClosed(rs.getString(++index).equalsIgnoreCase("Y"));  

      // These four columns and the finishing-method active flag are always selected, directly
      // after the invoice-period flag.
      plpc.setInvoiceFreqRelatedRentPrice(rs.getString(++index).equalsIgnoreCase("Y"));
      plpc.setTotalInCirculation(rs.getInt(++index));
      plpc.setTotalInCirculationCharged(rs.getInt(++index));
      plpc.setProductActive(rs.getString(++index).equalsIgnoreCase("Y"));
      plpc.setFinishingMethodActive(rs.getString(++index).equalsIgnoreCase("Y"));

      // When the second sales employee id is null, its name column is skipped and no DTO is set.
      long emplId = rs.getLong(++index);
      if(rs.wasNull()){
        index++;
      } else {
        plpc.setDTOSalesEmployee2(new DTONumber(emplId, 0L, rs.getString(++index)));
      }

      plpc.setAllowReturnToStock(rs.getInt(++index));

      // Null minimum or maximum quantities are stored as -1.
      if(minMaxQtyToDeliverSetting == 1){
        int res = rs.getInt(++index);
        if(rs.wasNull()){
          plpc.setMinQtyToDeliver(-1);
        } else{
          plpc.setMinQtyToDeliver(res);
        }

        res = rs.getInt(++index);
        if(rs.wasNull()){
          plpc.setMaxQtyToDeliver(-1);
        } else {
          plpc.setMaxQtyToDeliver(res);
        }
      }

      if(SHOW_CONTRACT_PO){
        // A null order id skips its number and expiration date, so the line id is still read at
        // the right position.
        long idContractPo = rs.getLong(++index);
        //if purchase order has been set...
        if(!rs.wasNull()){
          plpc.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPo));
          plpc.getContractPurchaseOrder().setPurchaseOrderNumber(rs.getString(++index));
          plpc.getContractPurchaseOrder().setExpirationDate(rs.getDate(++index));
        }else{
          plpc.setContractPurchaseOrder(null);
          index++; 
          index++;
        }

        long idContractPol = rs.getLong(++index);
        if(!rs.wasNull()){
          plpc.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPol));
          plpc.getContractPurchaseOrderLine().setLineNumber(rs.getInt(++index));
        }else{
          plpc.setContractPurchaseOrderLine(null);
          index++;
        }
      }

      if(SHOW_STOCKROOM){
        // The stockroom id is read before the fixed flag. Both are consumed whenever the flag is
        // on, whether or not the id is null.
        long idStock = rs.getLong(++index);
        //if default stockroom has been set...
        if(rs.wasNull()){
          plpc.setDefaultStockroom(null); 
        }else{
          plpc.setDefaultStockroom(new StockRoom(idStock));
        }
        plpc.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(++index)));
      }
    	
      // The null check follows the description read, so a cost specification is created only when
      // the description is not null. Its id is -1 because the id is not selected.
      String ccsCode =rs.getString(++index);
      String ccsDescription = rs.getString(++index);
      if(rs.wasNull()){
        plpc.setCustomerCostSpecification(null);
      }else{
    	CustomerCostSpecification ccs = new CustomerCostSpecification(-1L);
    	plpc.setCustomerCostSpecification(ccs);
    	plpc.getCustomerCostSpecification().setCode(ccsCode);
    	plpc.getCustomerCostSpecification().setDescription(ccsDescription);
      }
    	  
      plpc.setChargeServiceCosts(rs.getInt(++index));
      plpc.setChargeServiceCostsFor(rs.getInt(++index));
      plpc.setChargeWashesPack(rs.getInt(++index));

      long specificWCateg = rs.getLong(++index);
      if(rs.wasNull()){
        plpc.setSpecificWeighingCategory( null);
      }else{
    	plpc.setSpecificWeighingCategory(new WeighingCategory(specificWCateg));
      }

      plpc.setCostPriceInclWashSalesPrice(rs.getInt(++index));
      plpc.setCostPriceInclRentPrice(rs.getInt(++index));
      plpc.setCostPriceInclWeightPrice(rs.getInt(++index));
      plpc.setCostPriceInclCostReportPrice(rs.getInt(++index));

      // The weighing-category description and code are consumed only when an id was found.
      // Otherwise both positions are skipped.
      if(plpc.getSpecificWeighingCategory() != null){
        plpc.getSpecificWeighingCategory().addDescription( new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index)));
        plpc.getSpecificWeighingCategory().setCode(rs.getString(++index));
      }else{
    	index ++;
        index ++;
      }

      // prod exists only when prices are loaded. The theoretical weight and the product's weighing
      // category feed the shared Product used by fillPrices.
      if (prod!=null) {
    	prod.setTheoreticalWeight(rs.getDouble(++index));
        prod.setWeighingCategory(new WeighingCategory(rs.getLong(++index)));
      } else {
    	index ++;
    	index ++;
      }

      if (hasEdiFakt) plpc.setNANNumber(rs.getLong(++index));
      // BM4ALLOWSALES is always selected as an integer. This is the column the ALLOWSALES
      // criterion was converted to 1 or 0 for.
      plpc.setAllowSales(rs.getInt(++index));

      // Null internal calculation percentages are stored as -999.0.
      if (hasInternalCalc) {
        double intCalc = rs.getDouble(++index);
        if (rs.wasNull()) {
          plpc.setInternalCalcPercentageLog(-999.0);
        } else {
          plpc.setInternalCalcPercentageLog(intCalc);
        }
        intCalc = rs.getDouble(++index);
        if (rs.wasNull()) {
          plpc.setInternalCalcPercentageCog(-999.0);
        } else {
          plpc.setInternalCalcPercentageCog(intCalc);
        }
      }
      // Product group and activity are always read. A placeholder DTOProduct with id -1 is created
      // when the product DTO was not filled earlier.
      id = rs.getLong(++index);
      if(rs.wasNull()){
    	if (plpc.getDTOProduct() == null) plpc.setDTOProduct(new DTOProduct(-1L));
    	plpc.getDTOProduct().setDTOProductGroup(null);
    	index += 2;
      }else{
    	if (plpc.getDTOProduct() == null) plpc.setDTOProduct(new DTOProduct(-1L));
    	plpc.getDTOProduct().setDTOProductGroup(new DTOCodeDesc(id, rs.getString(++index), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index))));
      }

      id = rs.getLong(++index);
      if(rs.wasNull()){
        if (plpc.getDTOProduct() == null) plpc.setDTOProduct(new DTOProduct(-1L));
        plpc.getDTOProduct().setDTOActivity(null);
        index += 2;
      }else{
        if (plpc.getDTOProduct() == null) plpc.setDTOProduct(new DTOProduct(-1L));
        plpc.getDTOProduct().setDTOActivity(new DTOCodeDesc(id, rs.getString(++index), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index))));
      }

      // A BusinessUnit is always set, even when the rent business unit is null. In that case
      // getLong returns 0.
      long buID = rs.getLong(++index);
      plpc.setRentBusinessUnit(new BusinessUnit(buID));
      plpc.getRentBusinessUnit().setCode(rs.getString(++index));
      plpc.getRentBusinessUnit().setDescription(rs.getString(++index));
    	
      if ((SHOW_MINTURNAROUNDVALUE || SHOW_WEEKLYCHARGE) && hasBM2Excess){
        // Example: a minimum turnaround of 80 with 250 chargeable items gives round(80*250/100) =
        // 200. With no turnaround but a minimum quantity of 150, the value is 150 and the column
        // is skipped. Otherwise the column is skipped and the value is left unchanged.
        if (plpc.getMinimumTurnAround() != 0) {
          double minimumTurnAround = plpc.getMinimumTurnAround();
          plpc.setMinimumTurnAroundValue(Math.round(minimumTurnAround*rs.getLong(++index)/100));
        } else if(plpc.getMinimumQuantity()!=0){
          plpc.setMinimumTurnAroundValue(plpc.getMinimumQuantity());
          index++;
        } else {
          index++;
        }
      }

      // The two modification flags are read as Y/N strings in the order they were selected: sales
      // first, then rent.
      if (SHOW_WEARERBUDGET && hasWearerGarmentsBudget) {
        plpc.setAllowModificationsForSales("Y".equalsIgnoreCase(rs.getString(++index)));
        plpc.setAllowModificationsForRent("Y".equalsIgnoreCase(rs.getString(++index)));
      }

      if (SHOW_TEXTILECONTROLLING && (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI) ){
        // Each of the three budget definitions takes an id and four columns, and a null id skips
        // the four. Only the main definition is set to null explicitly.
        plpc.setBudgetUsage(rs.getInt(++index));
      
        id = rs.getLong(++index);
        if(rs.wasNull()) {
          plpc.setCustomerBudegetDef(null);
          index += 4;
        } else {
          plpc.setCustomerBudegetDef(new CustomerBudgetDefinition(id));
          plpc.getCustomerBudegetDef().setCode(rs.getString(++index));
          plpc.getCustomerBudegetDef().setDescription(rs.getString(++index));
          plpc.getCustomerBudegetDef().setStartDate(rs.getDate(++index));
          plpc.getCustomerBudegetDef().setEndDate(rs.getDate(++index));         
        }

        id = rs.getLong(++index);
        if(rs.wasNull()) {
          index += 4;
        } else {
          plpc.setRentCustBudgetDefinition(new CustomerBudgetDefinition(id));
          plpc.getRentCustBudgetDefinition().setCode(rs.getString(++index));
          plpc.getRentCustBudgetDefinition().setDescription(rs.getString(++index));
          plpc.getRentCustBudgetDefinition().setStartDate(rs.getDate(++index));
          plpc.getRentCustBudgetDefinition().setEndDate(rs.getDate(++index));         
        }

        id = rs.getLong(++index);
        if(rs.wasNull()) {
          index += 4;
        } else {
          plpc.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(id));
          plpc.getSalesCustBudgetDefinition().setCode(rs.getString(++index));
          plpc.getSalesCustBudgetDefinition().setDescription(rs.getString(++index));
          plpc.getSalesCustBudgetDefinition().setStartDate(rs.getDate(++index));
          plpc.getSalesCustBudgetDefinition().setEndDate(rs.getDate(++index));         
        }
      }

      if (SHOW_SELF_PAYMENT && hasSelfPayingClients) {
        plpc.setSelfPayment(rs.getInt(++index));
      }

      if (hasCommission) {
        plpc.setCommissionPayable("Y".equals(rs.getString(++index)));
        plpc.setCommissionEndDate(rs.getDate(++index));
      }

      if (hasRelatedLoanBilling) {
        plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(++index)));
      }

      // Always selected, so it is read unconditionally after the optional loan column.
      plpc.setSrcPercentageBilledQty(rs.getFloat(++index));

      if(settingDEFINEDEFAULTSUPPLIERPLPC == 1)	{
        // A non-null supplier id is loaded through pdSupplier, which issues one load per row that
        // has a supplier.
        long supplierId = rs.getLong(++index);
        if(rs.wasNull())  {
          plpc.setDefaultSupplier(null);
        } else {
          Supplier supplier = new Supplier(supplierId);
          pdSupplier.load(trans, supplier);
          plpc.setDefaultSupplier(supplier);
        }
      }

      if(settingPLPCRESETRVONREISSUE == 1)  {
        plpc.setResetRvUponReissue(rs.getInt(++index));
      }

      if(settingPLPCDETERMINEENDRENTDATE == 1)
        plpc.setEndRentDateMethod(rs.getInt(++index));

      if(SHOW_SEASONAL_RENT)  plpc.setSeasonalRent(rs.getInt(++index));

      // These three columns are always selected, and the minimum residual value flag follows them
      // when its module is present.
      plpc.setShowFOCRentOnInvoice("Y".equals(rs.getString(++index)));
      plpc.setAllowPreWash(rs.getInt(++index));
      plpc.setGdImportRelevant("Y".equals(rs.getString(++index)));
      if (hasMinResidualValueAmount) {
        plpc.setMinResidualValueAmount("Y".equals(rs.getString(++index)));
      }

      //--- adjust the prices if need be ---
      if(loadPrices){
        // The shared Customer receives this row's customer id before being attached. COEFF is read
        // at the same position in both branches.
        cust.setID(cust_id);
        plpc.setCustomer(cust);
        if(plpc.getCustomer() != null && plpc.getCustomer().getNumber() > 0){
          plpc.getCustomer().setContractCoefficient(rs.getDouble(++index));
        }else{
          index++;
          cust.setContractCoefficient(rs.getDouble(index));
          plpc.setCustomer(cust);
        }

        //set data needed for price filling as product, product type, finishing method, size def
        prod.setID(plpc.getDTOProduct().getID());
        prod.setTypeOfMerchandise(plpc.getDTOProduct().getTypeOfMerchandise());
        plpc.setProduct(prod);
        finMethod.setID(plpc.getDTOFinMethod().getID());
        plpc.setFinishingMethod(finMethod);
        sizeDef.setID(plpc.getDTOSizeDefinition().getID());
        plpc.setSizeDefinition(sizeDef);

        // fillPrices receives the current customer's price and discount lists, loaded above, and
        // the date captured at the start of the call.
        pdProductListPerCustomer.fillPrices(trans,plpc, allPricelists, allDiscountlists, currDate, false, 0, true);
      } 
    
      if(SHOW_STOCKROOM){
        // Without a stored default, one is derived from the method's customerID and the row's
        // product (29), size (36) and finishing method (32). With a stored default, its code and
        // name are loaded and it is marked as fixed or not, defined at level 10, and belonging to
        // this row.
        if(plpc.getDefaultStockroom() == null) {
          plpc.setDefaultStockroom(pdProductListPerCustomer.getDefaultStockroomForPLPC(trans, customerID, rs.getLong(29), rs.getLong(36), rs.getLong(32), -1L, false));
        }else {//DefaultStockroom is already fetched, but still additional stockroom info (code/name) is necessary to display
          plpc.setDefaultStockroom(pdProductListPerCustomer.getDefaultStockroomCodeAndName(trans, plpc.getDefaultStockroom().getID()));
          plpc.getDefaultStockroom().setFixedStockroom(plpc.isFixedStockRoom());
          plpc.getDefaultStockroom().setStockroomDefinedAtLevel(10);
          plpc.getDefaultStockroom().setStockroomIsNotOfPLPC(false);
        }          
      }

      // The outstanding loan is looked up with the row's customer (72), product (29), size (36)
      // and finishing method (32) and today's date.
      if(hasRelatedLoanBilling) {
                plpc.setOutstandingLoan(
                    pdRentQtyAdj.getOustandingLoanPerPLPCustomerForPLPC(trans, rs.getLong(72), rs.getLong(29),
                                                                        rs.getLong(36), rs.getLong(32),
                                                                        new java.sql.Date(System.
                    currentTimeMillis()), -1L));

      }

      // Price type 2 comes from the preloaded lists when loadPrices is set, and otherwise from a
      // direct lookup. Example: a value of 200 and a price of 1.5 give a weekly charge of 300. No
      // price leaves the charge unset.
      if (SHOW_WEEKLYCHARGE && hasBM2Excess){
        GenericPrice gp = null;
        if(loadPrices) {
          gp = plpc.getCurrentPrice(2);
        } else {
          gp = pdPrices.findPrice(trans, 2, plpc, currDate, true);      
        }
        if(gp != null) plpc.setWeeklyCharge(plpc.getMinimumTurnAroundValue()*gp.getPrice());
      }


      // The row is mapped before setToNull clears the object, so mapObjectToRow has to read
      // everything it needs at this point.
      ArrayList row = tableRowHelper.mapObjectToRow(plpc);

      plpc.setToNull();
      plpc = null;

      // A refused row ends the loop. Rows read so far are kept in the returned list.
      if (! resultArrayList.add(row)) {
          break;
      }
    }
    while(true);
    // Drops the shared Customer reference once all rows are read.
    cust = null;
    } catch (SQLException se) {
      // An SQL failure is handled and returns null instead of a partial list. Other exceptions
      // propagate after the finally block closes the result set and the statement.
      ExceptionHandlerServer.handle(se);
      resultArrayList = null;
    } finally {
      DbUtils.close( rs, stmt);
    }
    return resultArrayList;
  }
}
