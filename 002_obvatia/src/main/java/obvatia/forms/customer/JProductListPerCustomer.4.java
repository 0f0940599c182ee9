package obvatia.forms.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.product.DTOProduct;
import obvatia.forms.garment.JABSPriceField;
import obvatia.models.customer.RentalQtysTableModel;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject
        implements TableModelListener {

    transient ABSResourceBundle res;

    private Customer cust = null;
    private int noOfConsPoints;
    private boolean quitMat = false;

    private JABSOptionsComboBox cmbBillingMethod;
    private JABSPriceField txtCustomerReissuePrice;
    private JABSRadioButton rbChangesPerWeek;
    private ABSRBBtnGroup btnGroupInvBillingType;

    private JABSFaddingLabel titlePrices;
    transient private PricesContainer pricesContainer;

    //For custom logo materials
    private JButton btnCustomLogoMatDetails;
    private MatOrderingInfoDialog dialogMatOrderingInfo;
    private BusinessUnit bu;

    private boolean hasEdiFakt;
    private boolean hasCustomerProductConversion;
    private boolean hasBudgetMGMInvoiceing;
    private boolean hasBudgetBI;
    private boolean hasBM2Excess;
    private boolean updateUnderlyingSDLEndDate = false;
    private String prevLoc;
    private Date prevPLPCEndDate;
    private RentalQtysTableModel rentalQtysTableModel;
    JABSPriceField txtCustomerServiceCostsPrice;

    private RouteAssistantTransaction routeAssistantTrans;

    private ArrayList forUpdateChargeExcess;
    private boolean hasTextileControlling;
    private boolean existsCustomerBudgetDef;

    /**
     * Copies the product, finishing method, size definition, emblem template, sales persons and
     * residual value scheme of the given entry into their DTO fields, using the current language
     * for descriptions. Each part is filled only when its business object is present; absent parts
     * leave the DTO field as it was. The same object is returned.
     */
    private ProductListPerCustomer setDTO(ProductListPerCustomer plpc) {
        if (plpc.getProduct() != null) {
            plpc.setDTOProduct(new DTOProduct(plpc.getProduct().getID(),
                    plpc.getProduct().getCode(), plpc.getProduct().getDescription(ABSSettings.getCurrentLanguage()),
                    plpc.getProduct().getTypeOfMerchandise(), plpc.getProduct().isPack(), plpc.getProduct().isModel()));

            if (plpc.getProduct().getColor() != null) {
                // A color without a code is reloaded through the product manager before the DTO is
                // built; if that load throws, the exception is dropped and the DTO is built from
                // the color as it stands.
                if (plpc.getProduct().getColor().getCode() == null
                        || plpc.getProduct().getColor().getCode().equals("")) {
                    try {
                        plpc.getProduct().setColor((obvatia.bl.product.Color) ProxyAppServer.getInstance().getProductMgr().
                                genericLoad(plpc.getProduct().getColor().getID(), obvatia.bl.product.Color.class));
                    } catch (Exception ex) {
                        ex.toString();
                    }
                }

                plpc.getDTOProduct().setDTOColor(new DTOCodeDesc(plpc.getProduct().getColor().getID(),
                        plpc.getProduct().getColor().getCode(),
                        plpc.getProduct().getColor().getDescription(ABSSettings.getCurrentLanguage())));

                // The activity is resolved only once: a DTO that already has one skips the extra
                // contract and product loads. The reload also copies the product group and default
                // stockroom onto the given entry, so they come from the stored entry rather than
                // the edited one.
                if (plpc.getDTOProduct().getDTOActivity() == null) {
                    try {
                        ProductListPerCustomer plc = (ProductListPerCustomer) ProxyAppServer.getInstance().
                                getContractMgr().genericLoad(plpc.getID(), ProductListPerCustomer.class);
                        plpc.getProduct().setProductGroup(plc.getProduct().getProductGroup());
                        plpc.setDefaultStockroom(plc.getDefaultStockroom());

                        Activity ac = (Activity) ProxyAppServer.getInstance().getProductMgr().
                                genericLoad(plpc.getProduct().getProductGroup().getActivity().getID(),
                                        Activity.class);
                        // Any failure here goes to the exception handler and leaves the activity
                        // DTO unset, so a later call tries again.
                        plpc.getDTOProduct().setDTOActivity(new DTOCodeDesc(ac.getID(), ac.getCode(),
                                ac.getDescription(ABSSettings.getCurrentLanguage())));
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                }
            }
        }

        if (plpc.getFinishingMethod() != null) {
            // A finishing method without its own color is shown with "FFFFFF".
            plpc.setDTOFinMethod(new DTOFinishingMethodCodeDesc(plpc.getFinishingMethod().getID(),
                    plpc.getFinishingMethod().getCode(),
                    plpc.getFinishingMethod().getDescription(ABSSettings.getCurrentLanguage()),
                    (plpc.getFinishingMethod().getColor() != null ? plpc.getFinishingMethod().getColor() : "FFFFFF")));
        }

        if (plpc.getSizeDefinition() != null) {
            plpc.setDTOSizeDefinition(new DTOCodeDesc(plpc.getSizeDefinition().getID(),
                    plpc.getSizeDefinition().getCode(),
                    plpc.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage())));
        }

        if (plpc.getEmblemTemplate() != null) {
            plpc.setDTOEmblemTemplate(new DTOCodeDesc(plpc.getEmblemTemplate().getID(),
                    plpc.getEmblemTemplate().getCode(),
                    plpc.getEmblemTemplate().getDescription()));
        }

        if (plpc.getSalesPerson() != null) {
            plpc.setDTOSalesPerson(new DTONumber(plpc.getSalesPerson().getID(),
                    plpc.getSalesPerson().getEmployeeNumber(),
                    plpc.getSalesPerson().getName()));
        }

        if (plpc.getSalesEmployee2() != null) {
            plpc.setDTOSalesEmployee2(new DTONumber(plpc.getSalesEmployee2().getID(),
                    plpc.getSalesEmployee2().getEmployeeNumber(),
                    plpc.getSalesEmployee2().getName()));
        }

        if (plpc.getResidualValueScheme() != null) {
            plpc.setDTOResidualValueScheme(new DTOCodeDesc(plpc.getResidualValueScheme().getID(),
                    plpc.getResidualValueScheme().getCode(),
                    plpc.getResidualValueScheme().getDescription(ABSSettings.getCurrentLanguage())));
        }
        return plpc;
    }

    @Override
    public PersistentObject load(long id) throws Exception {
        ProductListPerCustomer plc = (ProductListPerCustomer) ProxyAppServer.getInstance().getContractMgr().
                genericLoad(id, ProductListPerCustomer.class);

        // A missing product or finishing method counts as inactive.
        plc.setProductActive(plc.getProduct() != null ? plc.getProduct().isActive() : false);
        plc.setFinishingMethodActive(plc.getFinishingMethod() != null ? plc.getFinishingMethod().isActive() : false);

        if ((plc.getFinishingMethod() != null) && (plc.getProduct() != null)) {
            plc.getFinishingMethod().setProductFinishingMethodDefined(
                    ProxyAppServer.getInstance().getProductMgr().existsProductFinishingMethod(
                    plc.getProduct().getID(), plc.getFinishingMethod().getID()));
        }

        if ((plc.getSizeDefinition() != null) && (plc.getProduct() != null)) {
            plc.getSizeDefinition().setProductSizeDefined(
                    ProxyAppServer.getInstance().getProductMgr().existsProductSize(
                    plc.getProduct().getID(), plc.getSizeDefinition().getID()));
        }

        if (plc.getProductConversion() != null) {
            // Accesses the product conversion; the returned value is not used
            plc.getProductConversion().getStartDate();
        }

        // Remember the previous location and end date
        prevLoc = plc.getLocation();

        // The previous end date is a copy, and an open-ended entry is treated as ending on the
        // system's maximum date, so it can later be compared with an edited end date without a
        // null check.
        prevPLPCEndDate = (plc.getDateInactive() != null ? new Date(plc.getDateInactive().getTime()) : ABSUtil.getABSMaxDate());

        // The budget definition lookup only runs when one of these features is on; otherwise the
        // flag keeps its earlier value.
        if (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI) {
            existsCustomerBudgetDef = ProxyAppServer.getInstance().getCustomerMgr().
                    existsCustomerBudgetDefForCust(plc.getCustomer().getID(),
                    ABSUtil.fromDateToLong(plc.getDateActive()), ABSUtil.fromDateToLong(plc.getDateInactive()));
        }

        plc = setDTO(plc);
        return plc;
    }

    @Override
    public void store() throws Exception {
        if (hasEdiFakt && bu.getILNNumber() == 0l) {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgILNOfBussinesUnit"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        }

        ProductListPerCustomer plc = (ProductListPerCustomer) getCurrentObject();
        // DTOs are rebuilt only in modes 1 and 2.
        if ((getMode() == 1) || (getMode() == 2)) {
            plc = setDTO(plc);
        }

        // A rent business unit without an ID is treated as none
        if (plc.getRentBusinessUnit() != null && plc.getRentBusinessUnit().getID() == 0l) {
            plc.setRentBusinessUnit(null);
            ((ProductListPerCustomer) getCurrentObject()).setRentBusinessUnit(null);
        }

        // The update is sent with the form's current object, not the local reference; both point
        // to the same entry unless setDTO returned a different one.
        ProxyAppServer.getInstance().getContractMgr().updateProductListPerCustomer(
                (ProductListPerCustomer) getCurrentObject(), updateUnderlyingSDLEndDate, quitMat);

        // Refreshed after the update so the cost report price reflects today's date and the stored
        // prices.
        plc.setActualCostReportPrice((CustomerCostReportPrice) ProxyAppServer.getInstance().getContractMgr().getActualPriceForPLPC(plc.getID(),
                ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));
        if (hasCustomerProductConversion) //remove productconversion if hasCustomerProductConversion is true
        {
            plc.setProductConversion(null);
        }

        // Charge excess changes are sent only after the entry itself is saved, and the pending
        // list is cleared so the same changes are not sent twice.
        if (hasBM2Excess && forUpdateChargeExcess != null && forUpdateChargeExcess.size() > 0) {
            ProxyAppServer.getInstance().getContractMgr().updateChargeExcess(plc.getChargeExcess(),
                    forUpdateChargeExcess);
            forUpdateChargeExcess = null;
        }
    }

    @Override
    public void create() throws Exception {
        ProductListPerCustomer plpc1 = (ProductListPerCustomer) getCurrentObject();
        ProductListPerCustomer plc = (ProductListPerCustomer) pricesContainer.getParentPO();
        plpc1.setAllPrices(2, plc.getAllPrices(2));
        plpc1.setAllPrices(1, plc.getAllPrices(1));
        plpc1.setAllPrices(3, plc.getAllPrices(3));
        plpc1.setAllPrices(4, plc.getAllPrices(4));
        plpc1.setAllDiscounts(2, plc.getAllDiscounts(2));
        plpc1.setAllDiscounts(1, plc.getAllDiscounts(1));
        plpc1.setCurrentPrice(2,
                plc.getCurrentPrice(2));
        plpc1.setCurrentPrice(1,
                plc.getCurrentPrice(1));
        plpc1.setCurrentPrice(3,
                plc.getCurrentPrice(3));
        plpc1.setCurrentPrice(4,
                plc.getCurrentPrice(4));
        plpc1.setCurrentPrice(9,
                plc.getCurrentPrice(9));
        plpc1.setAllPrices(104, plc.getAllPrices(104));
        plpc1.setCurrentPrice(104, plc.getCurrentPrice(104));

        plpc1.setAllPrices(105, plc.getAllPrices(105));
        plpc1.setCurrentPrice(105, plc.getCurrentPrice(105));

        plpc1.setAllChangePerWeekCurrentPrices(plc.getAllChangePerWeekCurrentPrices());

        plpc1.setCurrentDiscount(2,
                plc.getCurrentDiscount(2));
        plpc1.setCurrentDiscount(1,
                plc.getCurrentDiscount(1));

        // Additional costs
        plpc1.setAllPrices(101, txtCustomerServiceCostsPrice.getAllPrices());
        plpc1.setAllPrices(107, txtCustomerReissuePrice.getAllPrices());

        plpc1.setAllPrices(108, plc.getAllPrices(108));
        plpc1.setCurrentPrice(108, plc.getCurrentPrice(108));

        // Standard delivery lines from the UI
        ArrayList sdLines = StandardDeliveryHistoryTableModel.getInstance().getDataArray();
        /*
         * Only used when there is a single distribution point.
         */
        if ((getMode() != 2) && (noOfConsPoints == 1)) {
            //Retrieving possible PLPDP DistributionPoint;
            if (StandardDeliveryHistoryTableModel.getInstance().getRowCount() == 0) {
                // When no delivery line was entered, the customer's first standard delivery is
                // used; a customer without any is refused with this exception and nothing is
                // stored.
                List<StandardDelivery> bl = ProxyAppServer.getInstance().getContractMgr().
                        getAllStandardDeliverysPerCustomer(cust.getID(), false);
                if (bl == null || bl.isEmpty()) {
                    throw new NullPointerException(res.getString("There_are_no_Standard"));
                }
                ProductListPerDistributionPoint plpdp = null;
                if (rentalQtysTableModel != null) {
                    plpdp = (ProductListPerDistributionPoint) rentalQtysTableModel.getObjectAt(0);
                }
                // A line is added only when there are rental quantity adjustments; otherwise the
                // entry is created without a delivery line.
                if (plpdp != null && plpdp.getAllRentalQuantitiesAdjustment() != null
                        && plpdp.getAllRentalQuantitiesAdjustment().size() != 0) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine();
                    sdl.setProductListPerDistrPoint(plpdp);
                    sdl.setDateActive(plpc1.getDateActive());
                    sdl.setDateInactive(plpc1.getDateInactive());
                    sdl.setStandardDelivery(bl.get(0));
                    if (sdLines == null) {
                        sdLines = new ArrayList();
                    }
                    sdLines.add(sdl);
                }
            } else {
                ProductListPerDistributionPoint plpdp = null;
                if (rentalQtysTableModel != null) {
                    plpdp = (ProductListPerDistributionPoint) rentalQtysTableModel.getObjectAt(0);
                }
                if (plpdp != null && sdLines != null && sdLines.size() != 0
                        && plpdp.getAllRentalQuantitiesAdjustment() != null
                        && plpdp.getAllRentalQuantitiesAdjustment().size() != 0) {
                    // When lines already exist, only the first one gets the adjustments from the
                    // rental quantities table.
                    StandardDeliveryLine sdl = (StandardDeliveryLine) sdLines.get(0);
                    sdl.getProductListPerDistrPoint().setAllRentalQuantitiesAdjustment(plpdp.getAllRentalQuantitiesAdjustment());
                }
            }
        }

        //For MatOrderingInfo (custom logo materials)
        MatOrderingInfo matinfo = null;
        if (dialogMatOrderingInfo != null) {
            matinfo = dialogMatOrderingInfo.getMatInfo();
            // Material ordering info goes with the entry only when the custom logo button is shown
            // and the mode is not 2; in every other case null is sent.
            if ((matinfo != null)
                    && (getMode() != 2) && (btnCustomLogoMatDetails.isVisible())) {
                matinfo.setProductListPerCustomer(plpc1);
            } else {
                matinfo = null;
            }
        }

        // Product and finishing method must both be set here; a null one throws before anything is
        // stored.
        plpc1.setProductActive(plpc1.getProduct().isActive());
        plpc1.setFinishingMethodActive(plpc1.getFinishingMethod().isActive());

        // Entry, delivery lines and material info are added in one call; -1 is passed when there
        // is no route assistant transaction.
        plpc1.setID(ProxyAppServer.getInstance().getContractMgr().addProductListPerCustomerAndSDL(
                plpc1, sdLines, matinfo, (routeAssistantTrans != null ? routeAssistantTrans.getID() : -1)));

        plpc1.setActualCostReportPrice(((CustomerCostReportPrice) ProxyAppServer.getInstance().getContractMgr().getActualPriceForPLPC(plpc1.getID(),
                ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())))));

        // The charge excess is read from the prices container's parent, not from the new entry.
        if (hasBM2Excess && forUpdateChargeExcess != null && forUpdateChargeExcess.size() > 0) {
            ProxyAppServer.getInstance().getContractMgr().updateChargeExcess(plc.getChargeExcess(),
                    forUpdateChargeExcess);
            forUpdateChargeExcess = null;
        }

        plpc1 = setDTO(plpc1);
    }

    public void setPLPCID(long plpcID) {
    }

    public void remove() throws Exception {
        ProxyAppServer.getInstance().getContractMgr().deleteProductListPerCustomer(
                getCurrentObject().getID());
    }

    /**
     * The prices are shown with the currency's number of decimals. Price groups 1, 2 and 4 use one
     * label for changes per week, all other groups the second label.
     */
    public void setPriceSettings(int grSpec, Currency currency,
            Hashtable pricePriorities, Hashtable discountPriorities) {
        pricesContainer.setSettings(grSpec, currency.getDecimals(), pricePriorities, discountPriorities);
        titlePrices.setText(res.getString("titlePrices_Text")
                + currency.getCode() + res.getString("titlePrices_Text1"));
        if ((grSpec == 1)
                || (grSpec == 2)
                || (grSpec == 4)) {
            rbChangesPerWeek.setText(res.getString("trbChangesPerWeek_Text"));
        } else {
            rbChangesPerWeek.setText(res.getString("trbChangesPerWeek_Text1"));
        }
    }

    //If there is just one billing method, it is selected
    //and set on the object
    private void setBillingMethodDefault(ProductListPerCustomer plc) {
        // Runs only in mode 1, and only when a billing method is already selected and the combo
        // holds exactly one option, so a user choice among several is never overwritten.
        if (getMode() == 1
                && cmbBillingMethod.getSelectedItem() != null
                && ((IABSTableModel) cmbBillingMethod.getModel()).getDataArray().size() == 1) {
            cmbBillingMethod.setSelectedIndex(0);
            plc.setBillingMethod(cmbBillingMethod.getSelectedOption());
            ((ProductListPerCustomer) getObject()).setBillingMethod(cmbBillingMethod.getSelectedOption());
        }
        // Billing method option 3 enables the first invoice billing type option; this method never
        // disables it again.
        if (getMode() == 1 && cmbBillingMethod.getSelectedOption() == 3) {
            btnGroupInvBillingType.setOptionEnabled(0, true);
        }
    }
}
