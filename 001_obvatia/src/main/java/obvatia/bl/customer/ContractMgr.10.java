package obvatia.bl.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDefResidualValueScheme;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralSpecialChargePrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {
  
  private transient IPDProductGroupPerCustomer pdProductGroupPerCustomer;
  private transient IPDStandardDelivery pdStandardDelivery;
  private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
  private transient IPDProductListPerCustomer pdProductListPerCustomer;
  private transient IPDCustomer pdCustomer;
  private transient IPDProduct pdProduct;
  private transient IPDFinishingMethod pdFinishingMethod;
  private transient IPDSizeDefinition pdSizeDefinition;
  private transient IPDBusinessUnit pdBusinessUnit;
  private transient IPDGeneralWashPrice pdGeneralWashPrice;
  private transient IPDGeneralRentPrice pdGeneralRentPrice;
  private transient IPDGeneralReplacementPrice pdGeneralReplacementPrice;
  private transient IPDGeneralSalesPrice pdGeneralSalesPrice;
  private transient IPDGeneralEmblemPrice pdGeneralEmblemPrice;
  private transient IPDGeneralWeightPrice pdGeneralWeightPrice;
  private transient IPDGeneralRepairPrice pdGeneralRepairPrice;
  private transient IPDGeneralInsurancePrice pdGeneralInsurancePrice;
  private transient IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
  private transient IPDDefResidualValueScheme pdDefResidualValueScheme;
  private transient IPDCustomerActivities pdCustomerActivities;
  private transient IPDBusinessUnitActivities pdBusinessUnitActivities;
  private transient IPDProductGroup pdProductGroup;
  private transient IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
  
  
  
  
  /**
   * Every method here takes a transaction from the session and releases it in finally, so the
   * transaction is returned even when the call throws.
   */
  public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(this.getSession());
      return this.contractService.getNextDeliveryDateWithRouteStopFromWearer(trans, ldate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID, useCustomerPlantWhenNoPlpc);
      
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  
  public   DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)throws ServerArchipelException{
    // Dates arrive as long values and are converted before they are passed to the service.
    Date startDate = ABSUtil.fromLongToDate(startDateL);
    Transaction trans = null;
    DTORouteDeliveryDateInfo dto = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(this.getSession());
      dto = this.contractService.getNextDeliveryDateAndRouteStop(trans, startDate, processingPlantID, customerID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
    return dto;
  }
  
  
  
  
  public boolean isProductChargeWashOnlyForCog(long ldeliveryDate, long customerID, long productID, long sizeID, long fmID)throws ServerArchipelException {
    java.sql.Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return this.pdProductListPerCustomer.isProductChargeWashOnlyForCog(trans, deliveryDate, customerID, productID, sizeID, fmID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  
  
  
  public void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      this.pdProductListPerCustomer.copyPLPCFromPriceList(trans, customerID, generalPriceListID, ABSUtil.fromLongToDate(startDate));
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  
  
  /**
   * Each price type reads from its own price table.
   */
  public ArrayList loadAllPriceLines(GeneralPriceList generalpricelist, SelectionCriteria sc) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // each price type has its own price table
      switch(generalpricelist.getPriceType()) {
        case 1:
          return this.pdGeneralWashPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 2:
          return this.pdGeneralRentPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 3:
          return this.pdGeneralReplacementPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 4:
          return this.pdGeneralSalesPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 5:
          return this.pdGeneralWeightPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 6:
          return this.pdGeneralRepairPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 7:
          return this.pdGeneralEmblemPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 9:
          return this.pdGeneralInsurancePrice.loadAll(trans, generalpricelist.getID(), sc);
        case 10:
          return this.pdGeneralSpecialChargePrice.loadAll(trans, generalpricelist.getID(), sc);
      }
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
    // Price type 8, and any type not listed in the switch, yields null instead of a list, so
    // callers must allow for null.
    return null;
  }
  
  public void inheritPriceListMA(CallbackObject pl, boolean add, boolean update, boolean delete, PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      new InheritPriceListFromMAInterface(getSession()).inheritPriceListMA(trans, add, update, delete, pl, plpcOld, plpc);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  
  /**
   * The create, store and load calls are made without a transaction from this class, so the
   * persistence layer manages their transactions.
   */
  public long addResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException {
    return pdResValSchemePerPLPCReasonCode.create(obj);
  }
  
  public void updateResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException {
    pdResValSchemePerPLPCReasonCode.store(obj);
  }
  
  public PersistentObject getResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
    // Only the ID is set here. The load call fills in the remaining fields of the same object.
    ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
    obj.setID(id);
    pdResValSchemePerPLPCReasonCode.load(obj);
    return obj;
  }
  
  public ArrayList loadAllResValSchemePerPLPCReasonCode(long plpcID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return pdResValSchemePerPLPCReasonCode.loadAll(trans, plpcID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  public void deleteResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // The removal is committed here. Without this commit, releasing the transaction would not
      // store the removal.
      pdResValSchemePerPLPCReasonCode.remove(trans, id);
      trans.commit();
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(trans, plpcID, reasonCodeID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  public boolean isWashCOGPriceDefined() throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return getPdPrices().isWashCOGPriceDefined(trans);
    } finally {
      // The release is skipped when no transaction was obtained.
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  
  
  
  
  public ArrayList getAllProductsWithCOGPrice() throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return getPdPrices().getAllProductsWithCOGPrice(trans);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  
  
  public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return getPdPrices().getAllSizesWithCOGPrice(trans, productID);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return getPdPrices().getAllFinMethodsWithCOGPrice(trans, productID, sizeDefID);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  
  
  
  public ArrayList getAllProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, long internalProcessingBUID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, boolean replaceSizeStartWithRealSizes, boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return pdProductListPerCustomer.getAllProductListPerCustomer(trans, customerID, businessUnitID, invoiceBusinessUnitID, internalProcessingBUID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts, replaceSizeStartWithRealSizes, loadProcessingBU, useCogAllowedOnlyPLPCExt);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  /**
   * Any failure while checking the module is logged and treated as the module being absent, so
   * contact creation is skipped rather than failing the caller.
   */
  private boolean hasModuleContactManager() {
    boolean useModuleContactManager = false;
    try {
      useModuleContactManager = AppServer.getInstance().hasModule("CONTACTMANAGER");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
    return useModuleContactManager;
  }
  
  
  
  /**
   * Creates a customer product line with fixed defaults, links its product group and activity to
   * the customer when they are not linked yet, and commits all of it in one transaction. Any
   * exception, including the missing business unit activity below, is handled, rolled back and
   * turned into a null return, so callers must check for null rather than expect an exception.
   */
  public ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
    // One timestamp serves as both the activation date of the line and the date of the soil count
    // contact, so the two always agree.
    Date date = new Date(System.currentTimeMillis());
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(this.getSession());
      Customer customer = new Customer(customerID);
      this.pdCustomer.loadInfo(trans, customer);
      Product product = new Product(productID);
      this.pdProduct.loadInfo(trans, product);
      // The product group is loaded here because its ID, its activity and the residual value
      // lookup below all depend on it.
      this.pdProductGroup.loadInfo(trans, product.getProductGroup());
      
      ProductListPerCustomer plpc = new ProductListPerCustomer();
      plpc.setCustomer(customer);
      plpc.setProduct(product);
      SizeDefinition sizeDefinition = new SizeDefinition(sizeDefinitionID);
      this.pdSizeDefinition.loadInfo(trans, sizeDefinition);
      plpc.setSizeDefinition(sizeDefinition);
      FinishingMethod finishingMethod = new FinishingMethod(finishingMethodID);
      this.pdFinishingMethod.loadInfo(trans, finishingMethod);
      plpc.setFinishingMethod(finishingMethod);
      plpc.setDateActive(date);
      // The line stays active until the system's maximum date, so it has no end date.
      plpc.setDateInactive(ABSUtil.getABSMaxDate());
      plpc.setCodeUniquely(true);
      plpc.setBillingMethod(4);
      plpc.setDelayedEvenExchange(customer.getReturnGarments());
      plpc.setCustomerRelated(customer.getCustomerRelated() != 0);
      // A result of zero or less means no default scheme exists for this market segment and
      // product group, and the line is then left without a residual value scheme.
      long rvsID = this.pdDefResidualValueScheme.getDefaultResidualValueID(trans, customer.getMarketSegment().getID(), product.getProductGroup().getID());
      if (rvsID > 0)
        plpc.setResidualValueScheme(new ResidualValueScheme(rvsID));
      plpc.setOnSiteInventoryCount(false);
      plpc.setPercentageAfterDepreciation(0);
      plpc.setSoilCountMethod(0);
      plpc.setInventoryBillingType(1);
      plpc.setReturnStockAllowed(false);
      plpc.setChargeWashesOnlyForCOG(3);
      // The line must exist before the group and activity links are added, because everything runs
      // in the same transaction and is committed only at the end.
      this.pdProductListPerCustomer.create(trans, plpc);
      
      // make sure the product group and the activity are linked to the customer
      ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
      pgpc.setCustomer(customer);
      pgpc.setProductGroup(product.getProductGroup());
      try {
        // NoDataFoundException is the signal that the link is missing. It is caught to create the
        // link, so an existing link is reused and never duplicated.
        this.pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);
      } catch (NoDataFoundException ndfe) {
        pgpc.setActive(true);
        this.pdProductGroupPerCustomer.create(trans, pgpc);
      }
      
      CustomerActivities ca = new CustomerActivities();
      ca.setCustomer(customer);
      ca.setActivity(product.getProductGroup().getActivity());
      ca.setProcessBusinessUnit(this.getSession().getCurrentBusinessUnit());
      try {
        // The activity is looked up for the session's current business unit, so the same customer
        // can hold separate activity rows per processing unit.
        this.pdCustomerActivities.loadInfo(trans, ca);
      } catch (NoDataFoundException ndfe) {
        BusinessUnitActivities bua = (BusinessUnitActivities) (Object) this.pdBusinessUnitActivities.loadBUA(trans, product.getProductGroup().getActivity().getID(), this.getSession().getCurrentBusinessUnit().getID());
        // Without a business unit activity there is no invoicing unit to record. The exception
        // thrown here reaches the outer catch, which rolls back the line created above.
        if (bua == null)
          throw new ServerArchipelException("Plpc not created, business unit activity not defined for activity ID " + product.getProductGroup().getActivity().getID());
        ca.setInvoiceBusinessUnit(bua.getInvoicedbyBussinesUnit());
        ca.setCutOffDate(null);
        ca.setFinalInvoiceCreated(false);
        this.pdCustomerActivities.create(trans, ca);
      }
      
      // The line is reloaded after creation so the returned object and the contact step below hold
      // the persisted values.
      this.pdProductListPerCustomer.load(trans, plpc);
      if (hasModuleContactManager()) {
        BusinessUnit businessUnit = new BusinessUnit(this.getSession().getCurrentBusinessUnit().getID());
        this.pdBusinessUnit.loadInfo(trans, businessUnit);
        // A soil count contact is made only when the contact manager module is present and the
        // unit's create-contact setting is 2 or 3.
        if (businessUnit.getCreateContactCOG() == 2 || businessUnit.getCreateContactCOG() == 3)
          this.billingService.createContactForSoilCount(trans, businessUnit, plpc.getCustomer(), date, plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getCode(), 1, 1);
      }
      // Commit comes last so that the line, its links and the contact are stored together or not
      // at all.
      trans.commit();
      return plpc;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      if (trans != null)
        trans.rollback();
    } finally {
      // The transaction is released in every case, after the commit or the rollback.
      TransactionManager.getInstance().releaseTransaction(trans);
    }
    return null;
  }
  
  
  public PersistentObject getStandardDeliveryMinInfoForWeb(long id, long languageID) throws ServerArchipelException {
    // The default form keeps all lines, whatever their ordering method.
    return getStandardDeliveryMinInfoForWeb(id, languageID, false);
  }
  
  /**
   * Loads a standard delivery with the lines that are current today. Product codes and
   * descriptions are replaced by the customer's own where they exist. When onlyForNormStock is
   * set, only lines with ordering method 1 are kept, and only one line per distribution point
   * product list. Any exception is handled and gives null.
   */
  public PersistentObject getStandardDeliveryMinInfoForWeb(long id, long languageID, boolean onlyForNormStock) throws ServerArchipelException {
    Transaction trans = null;
    try {
      try {
        trans = TransactionManager.getInstance().getTransaction(this.getSession());
        Date cDate = new Date(System.currentTimeMillis());
        StandardDelivery standardDelivery = (StandardDelivery) this.pdStandardDelivery.getStandardDeliveryMinInfoForWeb(trans, id);
        standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(trans, id, false, cDate, languageID, -1L, false, false, true));
        if (standardDelivery.getAllStandardDeliveryHistories() != null) {
          Iterator it = standardDelivery.getAllStandardDeliveryHistories().iterator();
          StandardDeliveryLine sdl = null;
          ProductListPerCustomer plpc = null;
          while (it.hasNext()) {
            sdl = (StandardDeliveryLine) it.next();
            // Lines are dropped through the iterator, because removing them from the list inside
            // the loop would throw ConcurrentModificationException.
            if (onlyForNormStock && sdl.getProductListPerDistrPoint().getOrderingMethod() != 1) {
              it.remove();
              continue;
            }
            
            // show the customer's own code and description where the customer has them
            if (sdl.getProductListPerCustomerID() > 0) {
              plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
              this.pdProductListPerCustomer.loadInfo(trans, plpc);
            } else {
              plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, cDate,
                  standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID(),
                  sdl.getProductListPerDistrPoint().getProduct().getID(),
                  sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                  sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
            }
            if (plpc != null) {
              if (plpc.getCustomCode() != null) {
                // This changes the code only on the product object loaded for this response, not
                // the stored product.
                sdl.getProductListPerDistrPoint().getProduct().setCode(plpc.getCustomCode());
              }
              if (plpc.getCustomDescription() != null) {
                // Existing descriptions are removed first so that only the customer's description,
                // in the requested language, is shown.
                sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
                sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', new Language(languageID), plpc.getCustomDescription()));
              }
            }
          }
          if (onlyForNormStock) {
            // keep one line per product list per distribution point
            ArrayList allLines = standardDelivery.getAllStandardDeliveryHistories();
            if (allLines == null)
              allLines = new ArrayList();
            ArrayList newLines = new ArrayList();
            it = allLines.iterator();
            while (it.hasNext()) {
              sdl = (StandardDeliveryLine) it.next();
              // IDs are compared with equals on their boxed values, so the first line met for each
              // distribution point product list is kept. For example, IDs 5, 7, 5 leave the lines
              // for 5 and 7.
              if (newLines.contains(sdl.getProductListPerDistrPoint().getID()))
                it.remove();
              else {
                newLines.add(sdl.getProductListPerDistrPoint().getID());
              }
            }
            // An emptied list is stored as null, matching the case where no lines were loaded at
            // all.
            if (allLines.size() == 0)
              allLines = null;
            standardDelivery.setAllStandardDeliveryHistories(allLines);
          }
        }
        return standardDelivery;
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
      // Reached only after a handled exception.
      return null;
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(this.getSession());
      return this.pdProductListPerCustomer.isPLPCUniqueCoded(trans, custID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
  public PersistentObject getDeliveryStandard(long distrPoint_ID, byte sequence) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return this.pdStandardDelivery.getDeliveryStandard(trans, distrPoint_ID, sequence);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }
  
}
