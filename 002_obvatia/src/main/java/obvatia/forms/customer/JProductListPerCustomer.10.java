package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.JABSSupplierExternalField;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.forms.product.SubcontractorComboBox;
import obvatia.forms.product.TreatmentsPerSubcontractorComboBox;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JFlexComponent;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelListener;

/**
 * Form for one product list line of a customer; validateObject() runs the checks before a save and
 * may set flags on the edited object, such as the reactivate flag or the add-flag start date, as
 * side effects.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener{

    transient ABSResourceBundle res;

    private Customer cust = null;

    private int noOfConsPoints;

    private int noOfActiveConsPoints;

    private boolean deliveryDaysUS;

    private boolean wasAllowDepositStock;

    private boolean quitMat = false;

    private Date endDate;


    private JABSProductSearchField srfProduct;


    private ProductComboBox cmbProduct;


    private SizeDefinitionComboBox cmbSizeDefinition;


    private FinishingMethodComboBox cmbFinishingMethod;


    private JABSDateField dfStartDate;

    public JABSDateField dfEndDate;

    private JABSOptionsComboBox cmbBillingMethod;

    private JABSCheckBox cbMinResidualValueAmount;

    private JGenericPriceField minResValueAmountField;

    private JABSRentalQtysField dfCircInventory1;

    private JABSRentalQtysField dfCircInventory2;

    private JABSSpinField spMinTurnArround;

    private JABSRentalQtysField dfCircInventory3;

    private JABSCheckBox cbInvWashBasedOnSoil;

    private JABSRentalQtysField dfCircInventory4;

    transient private PricesContainer pricesContainer;

    private JABSRadioButton rbDelayedEvenExchange;

    private JABSOptionsComboBox cmbReturnMerchandise;

    private JProductDeliveryDays dfAllWeek;

    private JABSCheckBox cbSoilCounted;

    //Systematic Replacement Charge.
    private JABSCheckBox cbSRCChargeRent;

    /** Systematic replacement group. */
    transient private CBRBGroup cbrbSystematicReplacement;

    private JABSRealTextField dfPercOfSoilCount;

    private JABSRealTextField dfPercOfCircInv;

    private JABSNumberTextField dfFixedQtyInventory;

    private JABSOptionsComboBox cmbCalculateEvery;

    private JABSStringTextField txtLocation;

    private JABSCheckBox cbUniqueLocation;

    private JABSEmployeeSearchField srfSalesPerson;

    private JABSEmployeeSearchField srfSalesEmployee2;

    private int deliveryQtyMessage;

    private int settingDEFINEDEFAULTSUPPLIERPLPC;

    private JABSCheckBox cbDefaultSupplier;

    JABSSupplierExternalField srfDefaultSupplier;

    private JABSStringTextField dfEANNumber;

    private JABSNumberTextField txtNANNumber;

    private JABSCheckBox cbAllowDepositStock;

    private JABSRealTextField dfDepositStockChargePerc;

    /** Budget BI. */
    private ABSRBBtnGroup btnGroupBudgetUsage;

    private JABSExternalField srfCustomerBudgetDefinition;

    private JABSCheckBox cbConvert;

    private boolean hasEdiFakt;
    private boolean hasUnderUse;
    private boolean useMatStorage;
    private boolean hasCustomerProductConversion;
    private boolean hasSRCRent;
    private boolean hasBudgetBI;
    private boolean hasBM2Excess;

    private JProductListPerCustomer thisObj;

    private boolean updateUnderlyingSDLEndDate = false;
    private boolean answeredForUpdateUnderlyingSDLEndDate = false;

    private boolean isBDECustomer;
    private boolean packWarning;
    private java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

    private boolean garmentDeliveryDaysNotDefined = false;
    private boolean linenDeliveryDaysNotDefined = false;

    private int underUseMethod = 1;

     /** End date of the PLPC before it was changed on the form. */
     private Date prevPLPCEndDate;

     /** Whether an end date in the past is accepted. */
     private boolean allowPasteEndDate;

     private boolean invWashBasedOnSoilCount;

     /** When set, the stored 'Inv. Wash incl. Soil Count' value is kept while the checkbox is enabled. */
     private boolean invWashBasedOnSoilCountFixed;

     private boolean hasZipSalesEmployee;
     private boolean allowDuplicateSalesPersonSysSetting;

     private JABSSpinField spMinQtyToDeliver;
     private JABSSpinField spMaxQtyToDeliver;
     private int minMaxQtyToDeliverSetting;

     private boolean hasContractPo;
     private JABSCheckBox cbSpecificPurchaseOrderNumber;
     private ContractPurchaseOrderComboBox cmbPurchaseOrderNumber;

     JABSPriceField txtCustomerServiceCostsPrice;
     protected JABSRealTextField txtInternalCalcLOG;
     protected JABSRealTextField txtInternalCalcCOG;
     private boolean hasInternalCalc;
     private boolean hasMinResidualValueAmount;
     /** Other active PLPCs of the customer and product with a different excess charge. */
     private ArrayList forUpdateChargeExcess;

     /** Auto Soil. */
     private int autoSoilSystemSetting;
     private boolean isDefaultAutoSoilSystemSetting;
     private JABSCheckBox[] cbAutoSoilDay;
     private JABSNumberTextField[] txtAutoSoilQty;
     private boolean hasFlexFields;
     protected JFlexComponent jFlexComp;

     private boolean hasCleanroomBatches;
     private SubcontractorComboBox cmbSubcontractor;
     private TreatmentsPerSubcontractorComboBox cmbTreatmentsPerSubcontractor;

    /** Validates the custom object before it is saved.
     */
    @Override
    protected boolean validateObject() {

        // Turn off the service costs not null flag; it is checked further below.
        boolean customerServiceCostsNotNullCheck = txtCustomerServiceCostsPrice.isNotNull();
        txtCustomerServiceCostsPrice.setNotNull(false);

        // Flex fields are checked before the standard field checks, so their errors are reported
        // first.
        if (hasFlexFields) {
          boolean isValidateObject = jFlexComp.validateObject();
          if (!isValidateObject) {
            return false;
          }
        }

        if (!super.validateObject()) {
            return false;
        }


        // Internal calculation values above 999.9 are rejected; 999.9 itself is still accepted.
        if (hasInternalCalc && (txtInternalCalcCOG.getValue()>999.9 || txtInternalCalcLOG.getValue()>999.9)){
            JOptionPane.showMessageDialog(this,res.getString("msgInternalCalculation"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (hasSRCRent){
              if (cbSRCChargeRent.isSelected()){
                    // Only a warning: a missing replacement price (index 2) does not stop the
                    // save.
                    if (cbrbSystematicReplacement != null && !pricesContainer.isPriceDefined(2)){
                          JOptionPane.showMessageDialog(this, res.getString("replacementChargeMsg"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                    }
              }
        }

        // With a master account product restriction the product comes from the combo box,
        // otherwise from the search field.
        Product currentProduct = null;
        if (!hasMasterAccountRestrictOnProduct(cust)) {
            currentProduct = (Product) srfProduct.getPersistentObject();
        }
        else {
            currentProduct = (Product) cmbProduct.getSelectedItem();
        }


        SizeDefinition currentSizeDefinition = (SizeDefinition)cmbSizeDefinition.getSelectedItem();

        FinishingMethod currentFinishingMethod = (FinishingMethod)cmbFinishingMethod.getSelectedItem();

        // A failing uniqueness lookup is only handled and does not stop the save.
        try {
            if (hasEdiFakt){
                if (dfEANNumber.isFilled()) {
                    // The EAN text is parsed as a long, so a non-numeric value throws and ends up
                    // in the handler below.
                    if (!ProxyAppServer.getInstance().getContractMgr().isEANPNumberUnique(cust.getID(), currentObject.getID()
                        , Long.parseLong(dfEANNumber.getText()))) {

                        int option = JOptionPane.showConfirmDialog(this
                        , res.getString("msgEanExist")
                        , res.getString("msgWarning")
                        ,JOptionPane.YES_NO_OPTION
                        , JOptionPane.QUESTION_MESSAGE);

                        if (option != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Any exception here is only handled, and the checks after it still run.
        try {
            if ((hasMinResidualValueAmount && cbMinResidualValueAmount.isSelected() && minResValueAmountField.getGenericPrice() == null)){
                JOptionPane.showMessageDialog(this,res.getString("msgNoMinResValueAmount"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (hasEdiFakt){
                if ( (txtNANNumber.isFilled()) && (!ProxyAppServer.getInstance().getCustomerMgr().isNANNumberUnique(
                            ((ProductListPerCustomer) currentObject), txtNANNumber.getValue()))) {
                     int option = JOptionPane.showConfirmDialog(this
                     , res.getString("msgNANNumberAlreadyExists")
                     , res.getString("msgWarning")
                     , JOptionPane.YES_NO_OPTION
                     , JOptionPane.QUESTION_MESSAGE);
                     if (option != JOptionPane.YES_OPTION) {
                         txtNANNumber.requestFocus();
                         return false;
                    }
                }
           }
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }


        java.sql.Date date1 = dfStartDate.getSQLDate();
        java.sql.Date date2 = dfEndDate.getSQLDate();
        // The start date may equal the end date; only a start after the end is rejected.
        if (date1.compareTo(date2) > 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgEnd_Date_should_be"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (rbDelayedEvenExchange.isSelected() && cmbReturnMerchandise.getSelectedOption() < 1) {
            cmbReturnMerchandise.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("Return_Merchandise"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // deliveryQtyMessage selects the reaction to missing delivery quantities: 0 blocks the
        // save, 1 asks the user, and 2 or more skips the check. It only applies to a single active
        // consumption point and a size other than "*".
        if (deliveryQtyMessage < 2 && cmbReturnMerchandise.getSelectedOption() == 0
                && !((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getCode().equals("*") && noOfActiveConsPoints == 1
                    &&  !StandardDeliveryHistoryTableModel.getInstance().isDeliveredAmountDefined() ) {
            if (deliveryQtyMessage == 0) {
                JOptionPane.showMessageDialog(this, res.getString("You_should_define"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (deliveryQtyMessage == 1) {
                int option = JOptionPane.showConfirmDialog(this
                    , res.getString("msgNoDeliveryQuantities")
                    , res.getString("msgWarning")
                    , JOptionPane.YES_NO_OPTION
                    , JOptionPane.QUESTION_MESSAGE);
                if (option != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
        }
        if (cmbCalculateEvery.isEnabled() && cmbCalculateEvery.getSelectedOption() <= 0 ) {
            cmbCalculateEvery.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("Charge_must_be_filled"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Systematic replacement value 1 needs soil counting. cbrbSystematicReplacement is
        // dereferenced here without the null check used above.
        if (!cbSoilCounted.isSelected() && cbrbSystematicReplacement.getSelectedValue() == 1) {
            JOptionPane.showMessageDialog(this, res.getString("You_can_define"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Each percentage must lie in 0..100 inclusive.
        if (dfPercOfSoilCount.getValue() < 0 || dfPercOfSoilCount.getValue() > 100) {
            JOptionPane.showMessageDialog(this, res.getString("Percentage_of_Soil"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (dfPercOfCircInv.getValue() < 0 || dfPercOfCircInv.getValue() > 100) {
            JOptionPane.showMessageDialog(this, res.getString("Percentage_of"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (dfDepositStockChargePerc.getValue() < 0 || dfDepositStockChargePerc.getValue() > 100) {
            JOptionPane.showMessageDialog(this, res.getString("Percentage_of_DepositStock"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        /** Budget BI. */
        if (hasBudgetBI){
            if ((btnGroupBudgetUsage != null)
                && (btnGroupBudgetUsage.getSelectedValue() == 2)
                 && (!((ProductListPerCustomerBudgetsDlg) srfCustomerBudgetDefinition.getDialog()).canBeClosed())){

                      JOptionPane.showMessageDialog(this
                          , res.getString("lblCustomerBudget") + " " + res.getString("msgshould_be_filled_")
                        , res.getString("msgWarning"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Each delivery day must have type 'B', 'D' or 'P', and at least one must be 'B'. The loop
        // stops at the first 'B', so days after it are not type-checked.
        if (deliveryDaysUS) {
            dfAllWeek.validateValues(null);
            ArrayList allDeliveryDays = dfAllWeek.getDeliveryDays();

            if (allDeliveryDays == null || allDeliveryDays.size() == 0 ) {
                JOptionPane.showMessageDialog(this, res.getString("At_least_one_day"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            boolean day = false;
            DeliveryDay dd = null;
            for (Iterator it = allDeliveryDays.iterator(); it.hasNext() && day == false;) {
                dd = (DeliveryDay) it.next();
                day = (dd.getDeliveryType() == 'B');
                if (!(dd.getDeliveryType() == 'B' ||
                       dd.getDeliveryType() == 'D' ||
                         dd.getDeliveryType() == 'P')) {
                    // every day needs a valid delivery type
                    JOptionPane.showMessageDialog(this, res.getString("msgCompleteDelyveryDays"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            if (day == false) {
                JOptionPane.showMessageDialog(this, res.getString("At_least_one_day1"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // The answer is reset on each validation, so a save never reuses the choice from an
        // earlier attempt.
        updateUnderlyingSDLEndDate = false;
        answeredForUpdateUnderlyingSDLEndDate = false;
        if ( noOfConsPoints != 1) {
            ArrayList stdDelLines = null;
            try {
                stdDelLines = ProxyAppServer.getInstance().getContractMgr().getAllStandardDeliveryLinesForPLPCEndDate(getParentPLPC().getID(), getParentPLPC().getCustomerID());
            }
            catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
            }
            // Mode 4 skips the standard delivery line check. Only the first line ending after the
            // new end date prompts; the user's answer then applies to every line.
            if (stdDelLines != null && getMode() != 4) {
                for (Iterator it = stdDelLines.iterator(); it.hasNext() && answeredForUpdateUnderlyingSDLEndDate == false;) {
                    StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                    // A standard delivery line active before the new start date always blocks the
                    // save.
                    if (ABSUtil.compareSQLDates(sdl.getDateActive(), dfStartDate.getSQLDate()) < 0) {
                        JOptionPane.showMessageDialog(this, res.getString("There_are_Standard"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    } else if (ABSUtil.compareSQLDates(sdl.getDateInactive(), dfEndDate.getSQLDate()) > 0) {
                        // Yes sets the lines to be ended with this line, No keeps their end dates,
                        // and Cancel stops the save.
                        int r = JOptionPane.showConfirmDialog(this, res.getString("There_are_Standard") + "\n" + res.getString("msgEnd_SDL"), res.getString("msgError"), JOptionPane.YES_NO_CANCEL_OPTION);
                        if (r == JOptionPane.CANCEL_OPTION) {
                            return false;
                        } else if (r == JOptionPane.YES_OPTION) {
                            updateUnderlyingSDLEndDate = true;
                        } else
                        {
                            updateUnderlyingSDLEndDate = false;
                        }
                        answeredForUpdateUnderlyingSDLEndDate = true;
                    }
                }
            }
        }
        // rentalQty comes from the inventory field that belongs to the chosen billing method
        // (1..4); other options give 0, which turns off the fixed-quantity limit.
        int rentalQty = 0;

        switch (cmbBillingMethod.getSelectedOption()) {
            case 1:
                rentalQty = dfCircInventory1 != null ? dfCircInventory1.getRentalQuantity() : 0 ;
                break;
            case 2:
                rentalQty = dfCircInventory2 != null ? dfCircInventory2.getRentalQuantity() : 0 ;
                break;
            case 3:
                rentalQty = dfCircInventory3 != null ? dfCircInventory3.getRentalQuantity() : 0 ;
                break;
           case 4:
                rentalQty = dfCircInventory4 != null ? dfCircInventory4.getRentalQuantity() : 0 ;
                break;
            default:
                rentalQty =  0 ;
                break;
        }

        if (rentalQty > 0 && dfFixedQtyInventory.getValue() > rentalQty) {
            JOptionPane.showMessageDialog(this, res.getString("Fixed_Quantity_Inventory"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }


        try {
            // When editing (mode 2), deposit stock cannot be switched off while deposit stock
            // items still exist for this customer, product, size and finishing.
            if (getMode() == 2 && !cbAllowDepositStock.isSelected() && wasAllowDepositStock &&
                 ProxyAppServer.getInstance().getScanMgr().checkExistsUIDepositStock(cust.getID(),
                      currentProduct.getID(), currentSizeDefinition.getID(), currentFinishingMethod.getID())) {
                JOptionPane.showMessageDialog(this, res.getString("msgChangeDepositStock"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }


        try {
            // The mat question applies only when the end date was changed to a date other than the
            // maximum date and items are still flagged for it. quitMat records the user's answer.
            if (useMatStorage && getMode() != 1 && ProxyAppServer.getInstance().getAutoFlag(13,
                 (ABSSettings.getCurrentBusinessUnit() != null && ABSSettings.getCurrentBusinessUnit().getPlant() != null) ? ABSSettings.getCurrentBusinessUnit().getPlant().getID() : -1L) != null
                  && currentProduct.isStoreActiveStockLocation() && ABSUtil.compareSQLDates(endDate, dfEndDate.getSQLDate()) != 0
                   && ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), dfEndDate.getSQLDate()) != 0
                    && ProxyAppServer.getInstance().getScanMgr().countUniqueItemFlagForQuitMat(cust.getID(), ABSUtil.fromDateToLong(dfEndDate.getSQLDate())
                     , currentProduct.getID(), currentSizeDefinition.getID(), currentFinishingMethod.getID()) > 0) {
                quitMat = false;
                if (0 == JOptionPane.showConfirmDialog(this, res.getString("There_are_mat_items_in_circ")
                                                        , res.getString("titleQuestion"), JOptionPane.YES_NO_OPTION)) {
                    quitMat = true;
                }
            }
        }
        catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
        }
        // The line is reactivated when its old end date is in the past and the new end date is in
        // the future. The returned quantity is then reset to 0.
        if (ABSUtil.compareSQLDates(endDate, dfEndDate.getSQLDate()) < 0 && ABSUtil.compareSQLDates(endDate, currentDate) < 0 && ABSUtil.compareSQLDates(currentDate, dfEndDate.getSQLDate()) < 0) {
            ((ProductListPerCustomer) getObject()).setQuantityReturned(0);
            ((ProductListPerCustomer) getObject()).setReactivate(true);
        }
        /**  Check for all mandatory prices. */
        if (!getValidMandatoryPrices()) {
            return false;
        }
        if (linenDeliveryDaysNotDefined) {
            int resp = JOptionPane.showConfirmDialog( this
                                                    , res.getString("msgLinenDeliveryDaysMissing")
                                                    , res.getString("msgWarning")
                                                    , JOptionPane.YES_NO_OPTION
                                                    , JOptionPane.QUESTION_MESSAGE);
            // Only an explicit No stops the save; closing the dialog continues.
            if (resp == JOptionPane.NO_OPTION) {
                return false;
            }
        }
        if (garmentDeliveryDaysNotDefined) {
            int resp = JOptionPane.showConfirmDialog( this
                                                    , res.getString("msgGarmentDeliveryDaysMissing")
                                                    , res.getString("msgWarning")
                                                    , JOptionPane.YES_NO_OPTION
                                                    , JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.NO_OPTION) {
                return false;
            }
        }
        // Only a warning: a zero minimum turnaround with billing method 2 under-use method 2 does
        // not block the save.
        if (hasUnderUse && underUseMethod == 2
                && cmbBillingMethod.getSelectedOption()==2 && spMinTurnArround.getIntValue()==0) {
            JOptionPane.showMessageDialog(this, res.getString("msgUnderuse_perc_zero"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        }
        if (packWarning) {
            if (currentProduct.isPack()) {
                ArrayList allPackContents = null;
                try {
                    allPackContents = ProxyAppServer.getInstance().getProductMgr().
                        getPackContentsWithNoPLPC(currentProduct.getID(), cust.getID());
                } catch (Exception ex) {
                    ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
                }
                if (allPackContents != null) {
                   new JMissingPackContentsDialog(getParentFrame(), allPackContents);
                }
            }
        }
        if (isBDECustomer) {
            if (txtLocation.getText() != null) {
                checkLocation();
                java.sql.Date cDate = new java.sql.Date(System.currentTimeMillis());
                // Location uniqueness is checked when the unique flag is off, or when the end date
                // is empty or in the future.
                if (cbUniqueLocation.isSelected() == false
                        || // or has no end date, or it has in future
                        dfEndDate.getSQLDate() == null || ABSUtil.compareSQLDates(dfEndDate.getSQLDate(), cDate) > 0) {
                    boolean b = existsAnotherLocationDefined(txtLocation.getText(), true);
                    if (b) {
                        JOptionPane.showMessageDialog(this,
                                res.getString("msgUniqueLocation"),
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
        }
        // The price list check is skipped only in edit mode (mode 2).
        if (getMode() != 2) {
            if (!checkExistenceOfPriceList(currentProduct, currentSizeDefinition, currentFinishingMethod)) {
                return false;
            }
        }
        Date today = new java.sql.Date(System.currentTimeMillis());

        //IF with past end date
        if (ABSUtil.compareSQLDates(dfEndDate.getSQLDate(), today) < 0 && !allowPasteEndDate) {
            JOptionPane.showMessageDialog(
                thisObj,
                res.getString("msgEnd_Date_PastNotAllowed"),
                res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE
            );
            return false;
        }

        // Only when editing: the automatic flag start date is moved with the end date. With the
        // default, it is set 7 days before the new end date, e.g. end 2 Mar gives 23 Feb, before
        // getDateAddAutomaticFlag adjusts it.
        if (getMode() == 2) {
            //retrieve the flag ID linked to the automatic flag
            long getFlagID_LinkedToAutomaticFlag = -1;

            try {
                getFlagID_LinkedToAutomaticFlag =
                    ProxyAppServer.getInstance().getScanMgr().getFlagID_LinkedToAutomaticFlag(
                        17L
                    );
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }

            Date prevEndDate = prevPLPCEndDate;
            Date newEndDate = dfEndDate.getSQLDate();
            Date defaultDate = ABSUtil.getDatePlusDays(newEndDate, -7);

            //IF a valid flag id is retrieved AND the product's type of merchandise is 2
            if (getFlagID_LinkedToAutomaticFlag != -1 && currentProduct.getTypeOfMerchandise() == 2) {

               ArrayList al=null;
               ProductListPerCustomer plpc = ( ProductListPerCustomer) getCurrentObject();

                 //retrieve the scan items currently used for the PLPC
                 try {
                     al = ProxyAppServer.getInstance().getScanMgr().getUniqueGarmentsPerWePLPC(plpc.getCustomer().getID() , plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
                 } catch (Exception e) {
                  ExceptionHandler.handle(e);
                 }

                 // An end date set back to the maximum date removes the automatic flag by setting
                 // its start to the maximum date. An unchanged end date leaves the flag start
                 // untouched.
                 if ( al != null && al.size() > 0 ) {
                     //IF previous plpc end date is different than new one AND the new one is not future max date
                     if (ABSUtil.compareSQLDates(prevEndDate, newEndDate) != 0 && ABSUtil.compareSQLDates(newEndDate, ABSUtil.getABSMaxDate()) != 0) {
                       //Get and set the automatic flag start date
                       Date startDateAddFlag = getDateAddAutomaticFlag(
                           defaultDate);
                       plpc.setAddFlagStartDate(startDateAddFlag);
                   } else {
                   //IF previous plpc end date is different than new one AND the new plpc end date is future max date
                       if (ABSUtil.compareSQLDates(prevEndDate, newEndDate) != 0 &&
                             ABSUtil.compareSQLDates(newEndDate, ABSUtil.getABSMaxDate()) == 0)
                       {
                         //show dialog
                         JOptionPane.showMessageDialog(
                             this,
                             res.getString("msgRemoveAutomaticFlag"),
                             res.getString("msgWarning"),
                             JOptionPane.WARNING_MESSAGE
                         );
                         plpc.setAddFlagStartDate(ABSUtil.getABSMaxDate());
                       }
                   }
                 }
            }
        }

          // with a fixed setting the stored value is kept while the checkbox is enabled
          boolean invWashSoil = false;
          // invWashSoil is computed here but not used by the checks that follow.
          if (invWashBasedOnSoilCountFixed && cbInvWashBasedOnSoil.isEnabled()) {
            invWashSoil = invWashBasedOnSoilCount;
          } else {
            invWashSoil = cbInvWashBasedOnSoil.isSelected();
          }


        //both sales employees must differ unless duplicates are allowed
     if (hasZipSalesEmployee && !allowDuplicateSalesPersonSysSetting){
          Employee emp1 = srfSalesPerson.getSelectedEmployee();
           Employee emp2 = srfSalesEmployee2.getSelectedEmployee();
                // Employees are compared by ID, so two different instances of the same employee
                // also count as a duplicate.
                if ((emp1!= null) && (emp2!= null)&& (emp1.getID()) == (emp2.getID()) ) {
                    JOptionPane.showMessageDialog( this,
                                 res.getString("msgSameSalesEmployee") + "\n"+
                                  res.getString("msgPleaseSelectDifferentSalesEmployee"),
                                    res.getString("msgError"),
                                    JOptionPane.ERROR_MESSAGE );
                   return false;
                }
        }

        //conversion possible but not selected: ask twice before continuing
        if (hasCustomerProductConversion) {
            if (cbConvert.isEnabled()) {
                if (cbConvert.isSelected() == false) {
                    //IF user says to not continue
                    if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgConversionCancelled") + "\n" + res.getString("msgContinue")
                                                       , res.getString("msgWarning")
                                                       , JOptionPane.YES_NO_OPTION
                                                       , JOptionPane.QUESTION_MESSAGE))
                    {
                        return false;
                    }

                    //IF user says to not continue
                    if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgPleaseCheck")
                                                       , res.getString("msgWarning")
                                                       , JOptionPane.CANCEL_OPTION
                                                       , JOptionPane.QUESTION_MESSAGE))
                    {
                        return false;
                    }
                }
            }
        }

        // A setting of 1 reports delivery quantities, and any other positive value reports order
        // quantities.
        if ( minMaxQtyToDeliverSetting > 0
            && spMinQtyToDeliver.getIntValue() > spMaxQtyToDeliver.getIntValue() ) {
              JOptionPane.showMessageDialog(
                    this,
                    res.getString(minMaxQtyToDeliverSetting == 1 ? "msgMinMaxQtyToDeliver" : "msgMinMaxQtyToOrder" ),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
              return false;
        }

        //Error: No purchase order number selected
        if (hasContractPo &&
            ( cbSpecificPurchaseOrderNumber.isSelected() &&
                  cmbPurchaseOrderNumber.getSelectedItem() == null)
            )
        {
            JOptionPane.showMessageDialog(
                this,
                res.getString("msgPurchaseOrderNumberIsEmpty"),
                res.getString("msgError"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Only when the field was originally not-null: an empty price list stops the save here,
        // and the flag is restored before returning.
        if (customerServiceCostsNotNullCheck) {
          if (txtCustomerServiceCostsPrice.getAllPrices()== null || txtCustomerServiceCostsPrice.getAllPrices().size() == 0) {
              JOptionPane.showMessageDialog(
                this,
                res.getString("lblServiceCosts")+ " " + res.getString("lblPrice_text") + " " + res.getString("msgshould_be_filled_"),
                res.getString("msgWarning"),
                JOptionPane.WARNING_MESSAGE
              );
              // Puts service cost price not null flag back to its original value.
              txtCustomerServiceCostsPrice.setNotNull(customerServiceCostsNotNullCheck);
              return false;
            }
          }

         try {
            if (hasBM2Excess) {
                ProductListPerCustomer plpc = (ProductListPerCustomer) getCurrentObject();
                SelectionCriteria sc = new SelectionCriteria();
                // Looks for the customer's other PLPCs of this product that are still active today
                // but have a different excess charge. The list is kept in forUpdateChargeExcess
                // when the user agrees, and cleared on refusal.
                sc.addCondition("customerId", 1, Long.valueOf(cust.getID()), 9);
                sc.addCondition("product", 1, Long.valueOf(currentProduct.getID()), 9);
                sc.addCondition("dateInactive", 3, new java.sql.Date(System.currentTimeMillis()), 9);
                sc.addCondition("chargeExcess", 2, Integer.valueOf(plpc.getChargeExcess()), 9);
                forUpdateChargeExcess = ProxyAppServer.getInstance().getContractMgr().getAllOtherPLPCs(plpc.getID(), sc);
                if (forUpdateChargeExcess != null && forUpdateChargeExcess.size() > 0) {
                    int option = JOptionPane.showConfirmDialog(this
                        , res.getString("msgOtherExcessChargeAlreadyExists")
                        , res.getString("msgWarning")
                        , JOptionPane.YES_NO_OPTION
                        , JOptionPane.QUESTION_MESSAGE);
                    if (option != JOptionPane.YES_OPTION) {
                        forUpdateChargeExcess = null;
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        //auto soil per day: the quantity must not exceed the standard delivered amount of that day
        if (autoSoilSystemSetting != 0 || ( autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)){
              ProductListPerCustomer plpc = (ProductListPerCustomer) getCurrentObject();
             if (plpc.getAutoSoil() == 2) {
                for (int i = 0; i < 7; i++) {
                       // Index i stands for day i + 1 in the server call. A negative quantity is
                       // always rejected; the upper limit applies only when the day has a standard
                       // delivered amount above 0.
                       if (cbAutoSoilDay[i].isSelected()) {
                      txtAutoSoilQty[i].setEnabled(true);
                        int maxVal = 0;
                          try {
                               maxVal = ProxyAppServer.getInstance().getContractMgr().getSumOfStandardDelAmountForAutoSoil(cust.getID(), currentProduct.getID(), currentSizeDefinition.getID(), currentFinishingMethod.getID(), i + 1);
                           }
                      catch (Exception ex) {
                            ExceptionHandler.handle(ex);
                      }
                      if (maxVal > 0 && txtAutoSoilQty[i].getValue() > maxVal || txtAutoSoilQty[i].getValue() < 0 ) {
                            JOptionPane.showMessageDialog(this
                            , res.getString("AutoSoil")
                            + " " + res.getString("rbQuantity")
                            + " " +res.getString("msgShould_Be_Filled_Correctly")
                              , res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                            return false;
                            }
                        }
                    }
                }
            }

        //a default supplier must be chosen when its checkbox is selected
        if (settingDEFINEDEFAULTSUPPLIERPLPC == 1 && (getMode() == 1
                                                   || getMode() == 4
                                                   || getMode() == 2)
                                                   && cbDefaultSupplier.isSelected()
                                                   && srfDefaultSupplier.getSupplier() == null)
        {
          JOptionPane.showMessageDialog( this
                                       , res.getString("msgSupplierSelectError")
                                       , res.getString("msgError")
                                       , JOptionPane.ERROR_MESSAGE );
          return false;
        }

        // A subcontractor and its treatment must be chosen together or both left empty.
        if (hasCleanroomBatches) {
          if(cmbTreatmentsPerSubcontractor.getSelectedItem() != null && cmbSubcontractor.getSelectedItem()==null){
            JOptionPane.showMessageDialog( this
                                       , res.getString("msdSelectASubcontractor")
                                       , res.getString("msgError")
                                       , JOptionPane.ERROR_MESSAGE );
            return false;
          }
          if(cmbTreatmentsPerSubcontractor.getSelectedItem() == null && cmbSubcontractor.getSelectedItem()!=null){
            JOptionPane.showMessageDialog( this
                                       , res.getString("msdSelectATreatmentPerSubcontractor")
                                       , res.getString("msgError")
                                       , JOptionPane.ERROR_MESSAGE );
            return false;
          }
        }

        // The billing method check is last and decides the result once everything else has passed.
        return validateBillingMethod(cmbBillingMethod.getSelectedOption(), currentProduct.getTypeOfMerchandise(),((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getCode().equals("*"));
    }

}
