package obvatia.forms.customer;

import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.Product;
import obvatia.bl.product.WashingProcess;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.WashingProcessComboBox;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener
{
    transient ABSResourceBundle res;

    private Customer cust = null;
    private JABSRedisplayField txtCustomer;
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private JABSCheckBox cbBulkPutUp;
    private JABSOptionsComboBox cmbBulkPutUp;
    private JABSCheckBox cbWashingProcess;
    private WashingProcessComboBox cmbWashingProcess;
    private boolean hasUnderUse;
    private boolean cogEnabled;
    private boolean hasMULTIPLANTSETTING;
    private int useTreatmentCheck;
    private JABSCheckBox cbTreatmentCheckScheme;
    private TreatmentCheckComboBox cmbTreatmentCheckScheme;
    private RouteAssistantTransaction routeAssistantTrans;

    public class ConversionTable extends JABSTablePanel
    {
        public ConversionTable(JABSPresentationObject pParentPresentationObject)
        {
            super(true, 0);
            this.setParentPresentationObject((JABSPresentationObjectGeneric) pParentPresentationObject);
            this.setTitle(JProductListPerCustomer.this.res.getString("lblSize1"));
        }

        protected IABSTableModel initTableModel()
        {
            return new POCodeMLDescriptionTableModel();
        }

        protected TableColumnModel initTableColumnModel()
        {
            TableColumnModel tcm = new DefaultTableColumnModel();

            tcm.addColumn(new TableColumn(0, 100));
            tcm.addColumn(new TableColumn(1, 200));

            return tcm;
        }

        protected DataEntryFormIC createDataEntryDialog()
        {
            return null;
        }

        public Collection getCollection(SelectionCriteria conditions)
        {
            return null;
        }

        public void deleteRecord(long id)
        {
        }
    }

    /**
     * Replaces the current object with one built from the transaction; a null transaction gives a
     * new empty record.
     */
    public void setRouteAssistantTransaction(RouteAssistantTransaction rat)
    {
        this.routeAssistantTrans = rat;
        setCurrentObject(setDefaultValuesFromRouteAssistantTransaction());
    }

	/**
	 * Builds the record shown for a route assistant transaction, loading the customer, product and
	 * pricing settings from the application server.
	 */
	private ProductListPerCustomer setDefaultValuesFromRouteAssistantTransaction() {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		if (this.routeAssistantTrans != null) {

			// An existing record is loaded only for a positive ID; otherwise, or if the load
			// throws, a new empty record is filled in.
			if (routeAssistantTrans.getPlpc() != null && routeAssistantTrans.getPlpc().getID() > 0) {

				try {
					plpc = (ProductListPerCustomer) load(routeAssistantTrans.getPlpc().getID());
				} catch (Exception e) {
				}
			}

			Date currDate = new Date(System.currentTimeMillis());

			try {
				// The customer is reloaded in full, with delivery days for kinds 1 and 2 and its
				// currency, so pricing uses current data.
				this.cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(routeAssistantTrans.getCustomerLink().getID());

				plpc.setProduct((Product) ProxyAppServer.getInstance().getProductMgr().getProductInfo(routeAssistantTrans.getProduct().getID()));

				cust.setLinenDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 1));
				cust.setGarmentDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 2));

				// Both priority tables use today's date, not the record's date active.
				Hashtable pricePriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificPriceListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));
				Hashtable discountPriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificDiscountListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));

				Currency currency = (Currency) (Object) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
				cust.setCurrency(currency);

				setPriceSettings(cust.getGarmentRentSpecification(), currency, pricePriorities, discountPriorities);

			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			// If loading the customer failed, this sets whatever customer the previous call left
			// in the field, or null on the first call.
			plpc.setCustomer(cust);

			this.txtCustomer.setText(String.valueOf(routeAssistantTrans.getCustomerLink().getCustomerNumber()), routeAssistantTrans.getCustomerLink().getName());
			plpc.setFinishingMethod(routeAssistantTrans.getFinishingMethod());
			plpc.setSizeDefinition(routeAssistantTrans.getSizeDefinition());

			// A route assistant date replaces any loaded date, but is never earlier than the
			// customer's own date active; without one, a loaded date is kept and only an empty one
			// falls back to today.
			if (routeAssistantTrans.getDateActive() == null) {
				if (plpc.getDateActive() == null) {
					plpc.setDateActive(currDate);
				}
			} else {
				try
				{
					// If this throws, for example because the customer failed to load, the date
					// active stays as loaded or empty.
					plpc.setDateActive(ABSUtil.getMaxDate(routeAssistantTrans.getDateActive(), cust.getDateActive()));
				} catch (Exception e)
				{
				}
			}

			// The quit date is copied even when null, so it clears any inactive date on a loaded
			// record.
			plpc.setDateInactive(routeAssistantTrans.getQuitDate());

			if (routeAssistantTrans.getBillingMethod() > 0)
			{
				// A size definition coded "*" is passed as a flag, and an invalid billing method
				// is dropped without a message, leaving the record's own value.
				boolean validBM = validateBillingMethod(routeAssistantTrans.getBillingMethod(), routeAssistantTrans.getProduct().getTypeOfMerchandise(), routeAssistantTrans.getSizeDefinition().getCode().equals("*"));
				if (validBM)
				{
					plpc.setBillingMethod(routeAssistantTrans.getBillingMethod());
					((ProductListPerCustomer) getObject()).setBillingMethod(routeAssistantTrans.getBillingMethod());
				}
			}

			plpc.setMinimumTurnAround(routeAssistantTrans.getMinPercentage());
			
			// price type follows the type of merchandise and the billing method
			int type = 0;
			// Merchandise type 3 always gets price type 4, whatever the billing method; only then
			// does billing method 4 give type 1, and every other case gives type 2.
			if (routeAssistantTrans.getProduct().getTypeOfMerchandise() == 3) {
				type = 4;
			} else if (routeAssistantTrans.getBillingMethod() == 4) {
				type = 1;
			} else {
				type = 2;
			}

			PriceListPerCustomer priceList = null;
			try {
				// The price list is looked up with the date active chosen above, so the date rules
				// must run before this lookup; the -1L argument is passed as is.
				priceList = ProxyAppServer.getInstance().getContractMgr().getPriceListPerCustomer(cust.getID(), type, -1L, ABSUtil.fromDateToLong(((ProductListPerCustomer) plpc).getDateActive()));
			} catch (Exception f) {
				// The PriceListPerCustomer is not necessary.
				// A BM class failed or price list cannot be found
				ExceptionHandler.handleWithLogOnly(f, "Cannot load price list per customer when loading PLPC.");
				priceList = null;
			}

			// A price is created only when a price list exists for this type and date; it takes
			// that list's priority and is flagged 'I' with the current user and time.
			if (priceList != null) {

				GenericPrice price = JGenericPriceField.createPriceObject(plpc, type, ((ProductListPerCustomer) plpc).getDateActive(), hasUnderUse, cogEnabled, 1);
				price.setPriority(priceList.getPriority());
				price.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
				price.setTimestamp(new Timestamp(System.currentTimeMillis()));
				price.setDbFlag('I');
				price.setPrice(routeAssistantTrans.getPrice());
				plpc.setCurrentPrice(type, price);
				ArrayList allPrices = new ArrayList();
				allPrices.add(price);
				plpc.setAllPrices(type, allPrices);
			}
		}
		return plpc;

	}

    /**
     * Fills the combo tied to a checkbox with the product default: source 1 is bulk put-up, 2
     * washing process, 3 treatment check scheme; other values do nothing.
     */
    private void setDefaultValuesForMultiplantSetting(int source)
    {
        Product crtProd = null;
        // The product comes from the search field unless the customer has a master account
        // restriction, in which case it comes from the combo.
        if (!hasMasterAccountRestrictOnProduct(cust))
        {
            crtProd = (Product) srfProduct.getPersistentObject();
        } else
        {
            crtProd = (Product) cmbProduct.getSelectedItem();
        }
        if (source == 1)
        {
            if (!cbBulkPutUp.isSelected()) {
                cmbBulkPutUp.setSelectedItem(null);
            } else {
                long putUpType = -1;
                if (hasMULTIPLANTSETTING && crtProd != null)
                {
                    try {
                        putUpType = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PLANTPRODUCTSETTINGS", "PUTUPTYPE", "PLANT_ID", Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), "PRODUCT_ID", Long.valueOf(crtProd.getID()));
                    } catch (Exception e) {
                        ExceptionHandler.handleWithLogOnly(e, e.getMessage());
                    }
                }
                // The plant setting wins when positive; otherwise the product's own put-up type is
                // used, and 0 is selected when neither is positive.
                if (putUpType <= 0 && crtProd != null) {
                    putUpType = crtProd.getPutUpType();
                }
                cmbBulkPutUp.setSelectedOption(putUpType > 0 ? (int)putUpType : 0);
            }

        }
        else if (source == 3)
        {
            // Treatment check scheme defaults apply only when treatment check is in use; the combo
            // may be null.
            if (this.useTreatmentCheck != 0)
            {
                if (cbTreatmentCheckScheme != null && cbTreatmentCheckScheme.isSelected() && crtProd != null)
                {
                    long treatmentCheckSchemeID = -1;
                    TreatmentCheckScheme treatmentCheckScheme = crtProd.getTreatmentCheckScheme();
                    if (hasMULTIPLANTSETTING)
                    {
                        try
                        {
                            treatmentCheckSchemeID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PLANTPRODUCTSETTINGS", "TREATMENTCHECKSCHEME_ID", "PLANT_ID", Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), "PRODUCT_ID", Long.valueOf(crtProd.getID()));
                            // A plant ID of -1 means no plant setting, so the product's own scheme
                            // is kept; a failed lookup also keeps it.
                            if (treatmentCheckSchemeID != -1)
                            {
                                treatmentCheckScheme = new TreatmentCheckScheme(treatmentCheckSchemeID);
                            }
                        } catch (Exception e) {
                        }
                    }
                    cmbTreatmentCheckScheme.setSelectedItem(treatmentCheckScheme);
                } else if (cmbTreatmentCheckScheme != null) {
                    cmbTreatmentCheckScheme.setSelectedItem(null);
                }
            }
        }
        else if (source == 2)
        {
            if (cbWashingProcess.isSelected() && crtProd != null)
            {
                long washingProcessID = -1;
                WashingProcess washingProcess = crtProd.getWashingProcess();
                if (hasMULTIPLANTSETTING)
                {
                    try {
                        washingProcessID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PLANTPRODUCTSETTINGS", "WASHINGPROCESS_ID", "PLANT_ID", Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), "PRODUCT_ID", Long.valueOf(crtProd.getID()));
                        // Only a positive plant ID replaces the product's washing process; zero,
                        // negative or a failed lookup keep the product default.
                        if (washingProcessID > 0)
                        {
                            washingProcess = new WashingProcess(washingProcessID);
                        }
                    } catch (Exception e) {
                    }
                }
                cmbWashingProcess.setSelectedItem(washingProcess);
            } else
            {
                cmbWashingProcess.setSelectedItem(null);
            }
        }
    }
}
