package obvatia.forms.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSConsumptionPointSearchField;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import javax.swing.JLabel;

public class JWorkOrder extends JABSPresentationObject
{
    protected JABSWorkOrderSearchField srfWorkOrder;

    protected JABSOptionsComboBox cmbWorkOrderType;
    protected JLabel lblCustomerReference;
    protected JABSStringTextField txtCustomerReference;
    protected JLabel lblCreditForSalesNote;
    protected JABSWorkOrderSearchField srfCreditForSalesNote;

    protected JLabel lblCustomer;
    protected JABSCustomerSearchField srfCustomer;

    protected JABSWearerEmploymentSearchField srfWearerEmployment;

    protected ReasonCodeComboBox cmbReasonCode;
    protected JABSTextArea txtRemark;

    protected JABSRedisplayField txtStatus;

    protected StockRoomComboBox cmbStockRoom;
    protected JABSDateField dfExpectedFullfillmentDate;

    protected ABSRBBtnGroup rbType;

    private JLabel lblOpportunity;
    private JABSStringTextField txtOpportunity;

    JABSCheckBox cbDirectInvoice;

    DepartmentComboBox cmbDepartment;
    DistributionPointComboBox cmbDistributionPoint;

    protected JABSConsumptionPointSearchField srfConsumptionPoint;
    protected JABSRedisplayField txtDeliveryPoint;
    protected JABSRedisplayField txtStreet;
    protected JABSRedisplayField txtZipCode;
    protected JABSRedisplayField txtCity;
    protected JLabel lblDeliveryPoint;
    protected JLabel lblStreet;
    protected JLabel lblZipCode;
    protected JLabel lblCity;


    protected WorkOrderLinesTable linesTable;

    Status statusNew;
    Status statusWaitApprove;

    Customer customer;

    boolean fixedSettingDeliveryFrom;

    boolean settingSalesNoteDirectInvoice;
    boolean fixedSalesNotDirectInvoice;

    int extConsumpPointSelection;

    boolean callFromWizz = false;
    boolean drSalesNoteDirectInvoice = false;
    boolean fixedDrSalesNoteDirectInvoice = false;
    boolean moSalesNoteDirectInvoice = false;
    boolean fixedMoSalesNoteDirectInvoice = false;

    int keep1SalesPersonSalesNote;  // Specifies what "Employee" field 1 on a sales note contains
    int keep2SalesPersonSalesNote;  // Specifies what "Employee" field 2 on a sales note contains

    protected JABSEmployeeSearchField srfSalesPerson1;
    protected JABSEmployeeSearchField srfSalesPerson2;
    JLabel lblSalesPerson1, lblSalesPerson2;

    boolean zipSalesEmployee;                               // tells if zipcode2 was used in selecting the sales employee. Blocks manual selection

    protected JABSCheckBox cbFixedStockroom;

    int salesNoteReservationSetting;    // cached sales note reservation setting

    private JLabel lblTotalNetAmount;
    private JABSRedisplayField txtCurrency;
    JABSRealTextField txtTotalNetAmount;

    private int ssOpportunityIDNullAllowed;

    private int prevWorkOrderType;

    private boolean hasMAG;
    private boolean hasSalesForce;

    /**
     * Updates the visibility, enabled state and mandatory flags of the form fields
     * after the work order type has changed.
     */
    public void actionWorkOrderTypeSelected()
    {
        int option = cmbWorkOrderType.getSelectedOption();
        // prevWorkOrderType above -1 means a type was already handled; reselecting the same option
        // exits before any field is reset, so user edits survive a repeated event.
        if (prevWorkOrderType > -1 && option == prevWorkOrderType)
        {
            return; // no change
        }
        else
        {
            prevWorkOrderType = option;
        }

        boolean addMode = getMode() == 1;
        boolean duplMode = getMode() == 4;

        // In add or duplicate mode crtWO is dereferenced below without a null check, so a current
        // object must exist in modes 1 and 4.
        WorkOrder crtWO = (WorkOrder) getCurrentObject();

        boolean isFixedStockRoom = crtWO != null ? crtWO.isFixedStockRoom() : false;

        boolean wasCmbStockRoomEnabled = cmbStockRoom.isEnabled();
        boolean enableForSales = linesTable != null ? linesTable.isEnableForSales() : true;
        int isEnableForSalesMode = linesTable != null ? linesTable.isEnableForSalesMode() : 0;


        if (addMode || duplMode)
        {
            // Wait-for-approval applies when the reservation setting is 1 or 2 and the origin is 6
            // or 7, or when the setting is 0 and the form was opened from the wizard.
            boolean waitAppr = ((salesNoteReservationSetting == 1
                    || salesNoteReservationSetting == 2)
                    && (crtWO.getOrigin() == 6
                        || crtWO.getOrigin() == 7));
            waitAppr = waitAppr || salesNoteReservationSetting == 0 && callFromWizz; // called from the wizard with setting 0, also wait for approval

            // The status is set on the object, not only shown, so changing the type in add mode
            // changes the stored status as well.
            crtWO.setStatus(waitAppr ? statusWaitApprove : statusNew);
            if (crtWO.getStatus() != null)
            {
                try
                {
                    // A missing language description is caught as a NullPointerException and the
                    // status code is shown instead.
                    txtStatus.setText(crtWO.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                }
                catch (NullPointerException e)
                {
                    // the description may be missing
                    txtStatus.setText(crtWO.getStatus().getCode());
                }
            }

            if (waitAppr) // If wait for approval, set it to max date
            {
                dfExpectedFullfillmentDate.setDate(ABSUtil.getABSMaxDate());
            }
        }

        // Every field that some type shows or makes mandatory is reset to a base state first, so
        // no visibility or not-null flag from the previous type carries over into the switch
        // below.
        lblCustomerReference.setVisible(true);
        txtCustomerReference.setVisible(true);
        lblCreditForSalesNote.setVisible(false);
        srfCreditForSalesNote.setVisible(false);
        srfCreditForSalesNote.setNotNull(false);
        // The delivery-from radio group can only be changed while adding, when the setting is not
        // fixed and hasMAG is set.
        rbType.setEnabled(addMode && !fixedSettingDeliveryFrom && hasMAG);

        txtRemark.setVisible(true);
        txtRemark.setEnabled(true);
        // Mode 3 never allows editing; otherwise editing needs sales lines enabled or a sales mode
        // of 4.
        txtRemark.setEditable(getMode() != 3 && (enableForSales || isEnableForSalesMode == 4));

        lblSalesPerson1.setVisible(false);
        srfSalesPerson1.setVisible(false);
        lblSalesPerson2.setVisible(false);
        srfSalesPerson2.setVisible(false);
        srfSalesPerson1.setNotNull(false);
        srfSalesPerson2.setNotNull(false);

        srfConsumptionPoint.setVisible(false);
        srfConsumptionPoint.setNotNull(false);

        if (hasSalesForce) // ready for SF
        {
            lblOpportunity.setVisible(false);
            txtOpportunity.setVisible(false);
            txtOpportunity.setNotNull(false);
        }

        setVisibleDeliveryPointInfo(false);

        // An empty criteria object clears any customer filter set earlier by types 7 and 91.
        SelectionCriteria s = new SelectionCriteria();
        srfCustomer.setAdditionalSelectionCriteria(s);

        switch (option)
        {
            case 1:
                srfCustomer.setNotNull(true);
                srfCustomer.setEnabled(addMode);
                srfWearerEmployment.setNotNull(true);

                cbDirectInvoice.setSelected(false);
                cbDirectInvoice.setEnabled(false);

                enableDistributionPointSelection(false, false, false);
                refreshReasonCodeAll();
                enableStartRent(true);

                // The fixed stockroom flag is selected for new orders, or kept when the stored
                // order already has it, and only with hasMAG.
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                if (hasSalesForce)// ready for SF
                {
                    lblOpportunity.setVisible(true);
                    txtOpportunity.setVisible(true);
                    txtOpportunity.setNotNull(ssOpportunityIDNullAllowed != 0);
                }

                break;
            // Type 2 has no customer: the customer, wearer, department and distribution point are
            // cleared and made optional.
            case 2:

                srfCustomer.setNotNull(false);
                srfCustomer.setEnabled(false);
                srfCustomer.setPersistentObject(null);
                customer = null;
                srfWearerEmployment.setNotNull(false);
                srfWearerEmployment.setPersistentObject(null);

                cbDirectInvoice.setSelected(false);
                cbDirectInvoice.setEnabled(false);

                cmbDepartment.setSelectedItem(null);
                cmbDepartment.setEnabled(false);
                cmbDepartment.setNotNull(false);
                cmbDistributionPoint.setSelectedItem(null);
                cmbDistributionPoint.setEnabled(false);
                cmbDistributionPoint.setNotNull(false);

                enableDistributionPointSelection(true, false, false);
                refreshReasonCodePool();

                enableStartRent(false);
                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && hasMAG);
                // Unlike the other types, a new type-2 order starts unselected; only a stored
                // fixed stockroom keeps it checked.
                cbFixedStockroom.setSelected(!addMode && isFixedStockRoom && hasMAG); // MUST BE GIVEN EXPLICITELY

                if (hasSalesForce)// ready for SF
                {
                    lblOpportunity.setVisible(true);
                    txtOpportunity.setVisible(true);
                    txtOpportunity.setNotNull(ssOpportunityIDNullAllowed != 0);
                }

                break;
            case 3:
                srfCustomer.setNotNull(true);
                srfCustomer.setEnabled(addMode);
                srfWearerEmployment.setNotNull(false);
                srfWearerEmployment.setPersistentObject(null);

                cbDirectInvoice.setSelected(false);
                cbDirectInvoice.setEnabled(false);

                cmbDepartment.setEnabled(addMode);
                cmbDistributionPoint.setEnabled(addMode);
                cmbDistributionPoint.setNotNull(addMode);

                enableDistributionPointSelection(true, false, false);
                refreshReasonCodePool();

                enableStartRent(false);
                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && hasMAG);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                if (hasSalesForce)// ready for SF
                {
                    lblOpportunity.setVisible(true);
                    txtOpportunity.setVisible(true);
                    txtOpportunity.setNotNull(ssOpportunityIDNullAllowed != 0);
                }

                break;
            case 4: // Sales
                srfCustomer.setNotNull(true);
                srfCustomer.setEnabled(addMode);
                srfWearerEmployment.setNotNull(false);
                srfWearerEmployment.setPersistentObject(null);

                cmbDepartment.setEnabled(getMode() != 3 && enableForSales);
                cmbDistributionPoint.setEnabled(getMode() != 3 && enableForSales);

                // extConsumpPointSelection picks the delivery target: 0 shows the distribution
                // point combo, 1 shows the consumption point search. Only the visible one is made
                // mandatory.
                cmbDistributionPoint.setVisible(extConsumpPointSelection == 0);
                cmbDistributionPoint.setNotNull(extConsumpPointSelection == 0);
                srfConsumptionPoint.setEnabled(getMode() != 3 && enableForSales);
                srfConsumptionPoint.setVisible(extConsumpPointSelection == 1);
                srfConsumptionPoint.setNotNull(extConsumpPointSelection == 1);

                setVisibleDeliveryPointInfo(true);

                // Both branches ask linesTable for the same enabled state; they differ only in
                // which setting picks the default selection for a new order.
                if (!callFromWizz)
                {
                    cbDirectInvoice.setEnabledSelected(linesTable.getDirectInvoiceCheckboxDefaultStatus(cmbWorkOrderType.getSelectedOption(),
                        fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, fixedDrSalesNoteDirectInvoice,
                        settingSalesNoteDirectInvoice, drSalesNoteDirectInvoice, moSalesNoteDirectInvoice, getMode()));
                    if (addMode)
                    {
                        cbDirectInvoice.setSelected(settingSalesNoteDirectInvoice);
                    }
                }
                else
                {
                    cbDirectInvoice.setEnabledSelected(linesTable.getDirectInvoiceCheckboxDefaultStatus(cmbWorkOrderType.getSelectedOption(),
                        fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, fixedDrSalesNoteDirectInvoice,
                        settingSalesNoteDirectInvoice, drSalesNoteDirectInvoice, moSalesNoteDirectInvoice, getMode()));
                    if (addMode)
                    {
                        cbDirectInvoice.setSelected(drSalesNoteDirectInvoice);
                    }
                }

                enableDistributionPointSelection(true, true, true);
                refreshReasonCodeSales();
                enableStartRent(false);

                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && enableForSales);

                // A sales person field is shown when its setting is above 0 or when
                // zipSalesEmployee is set. Setting 1 makes the field optional and any higher value
                // makes it mandatory. With zipSalesEmployee the field is optional and disabled,
                // since the employee comes from zipcode2.
                if (keep1SalesPersonSalesNote > 0 || zipSalesEmployee)
                {
                    lblSalesPerson1.setVisible(true);
                    srfSalesPerson1.setVisible(true);
                    if (!zipSalesEmployee)
                    {
                        if (keep1SalesPersonSalesNote == 1)
                        {
                            srfSalesPerson1.setNotNull(false);
                        }
                        else
                        {
                            // This inner check is always true here, because the outer branch
                            // already excludes zipSalesEmployee.
                            if (!zipSalesEmployee)
                            {
                                srfSalesPerson1.setNotNull(true);
                            }
                        }
                    }
                    else
                    {
                        srfSalesPerson1.setNotNull(false); // If zipcode2, set notnull off to block manual selection
                    }

                    // Sales persons can only be picked by hand when adding and not chosen by zip
                    // code.
                    if (addMode && !zipSalesEmployee)
                    {
                        srfSalesPerson1.setEnabled(enableForSales);
                    }
                    else
                    {
                        srfSalesPerson1.setEnabled(false);
                    }
                }
                if (keep2SalesPersonSalesNote > 0 || zipSalesEmployee)
                {
                    lblSalesPerson2.setVisible(true);
                    srfSalesPerson2.setVisible(true);
                    if (zipSalesEmployee) // zipcode2 is used to select employees
                    {
                        srfSalesPerson2.setNotNull(false);
                    }
                    else if (keep2SalesPersonSalesNote == 1)
                    {
                        srfSalesPerson2.setNotNull(false);
                    }
                    else
                    {
                        if (!zipSalesEmployee)
                        {
                            srfSalesPerson2.setNotNull(true);
                        }
                    }

                    if (addMode && !zipSalesEmployee)
                    {
                        srfSalesPerson2.setEnabled(enableForSales);
                    }
                    else
                    {
                        srfSalesPerson2.setEnabled(false);
                    }
                }

                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                if (hasSalesForce)// ready for SF
                {
                    lblOpportunity.setVisible(true);
                    txtOpportunity.setVisible(true);
                    txtOpportunity.setNotNull(ssOpportunityIDNullAllowed != 0);
                }

                break;
            case 5: // Sales (Return)
                // This is re-read from linesTable, which gives the same value as at the top of the
                // method.
                enableForSales = linesTable != null ? linesTable.isEnableForSales() : true;

                lblCustomerReference.setVisible(false);
                txtCustomerReference.setVisible(false);
                // A return is tied to the sales note it credits, so that reference replaces the
                // customer reference and is mandatory. The customer is mandatory but cannot be
                // edited.
                lblCreditForSalesNote.setVisible(true);
                srfCreditForSalesNote.setVisible(true);
                srfCreditForSalesNote.setNotNull(true);

                srfCustomer.setNotNull(true);
                srfCustomer.setEnabled(false);
                srfWearerEmployment.setNotNull(false);
                srfWearerEmployment.setPersistentObject(null);

                cbDirectInvoice.setEnabledSelected(linesTable.getDirectInvoiceCheckboxDefaultStatus(cmbWorkOrderType.getSelectedOption(),
                    fixedSalesNotDirectInvoice, fixedMoSalesNoteDirectInvoice, fixedDrSalesNoteDirectInvoice,
                    settingSalesNoteDirectInvoice, drSalesNoteDirectInvoice, moSalesNoteDirectInvoice, getMode()));

                enableDistributionPointSelection(true, true, true);

                cmbDepartment.setEnabled(false);
                cmbDistributionPoint.setVisible(true);
                cmbDistributionPoint.setNotNull(true);
                cmbDistributionPoint.setEnabled(false);

                rbType.setEnabled(false);
                // Returns force radio value 1 and lock the group, overriding the general rule set
                // above.
                rbType.setSelectedValue(1);

                refreshReasonCodeCreditNote();

                enableStartRent(false);
                // For returns the sales person fields are shown only when zipSalesEmployee is set,
                // and always read-only.
                if (zipSalesEmployee)
                {
                    lblSalesPerson1.setVisible(true);
                    srfSalesPerson1.setVisible(true);
                    srfSalesPerson1.setEnabled(false);
                }
                if (zipSalesEmployee)
                {
                    lblSalesPerson2.setVisible(true);
                    srfSalesPerson2.setVisible(true);
                    srfSalesPerson2.setEnabled(false);
                }

                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && hasMAG);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                break;
            case 6:
                srfCustomer.setEnabled(false);
                txtCustomerReference.setEnabled(false);

                enableStockDelivery(crtWO);

                cmbReasonCode.setEnabled(false);

                // Type 6 does not require a stockroom, but it does require a reason code, even
                // though the combo is disabled.
                cmbStockRoom.setNotNull(false);

                cmbReasonCode.setNotNull(true);
                srfCustomer.setNotNull(false);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                break;
            case 7:
            case 91:
                srfCustomer.setEnabled(true);
                srfCustomer.setNotNull(true);
                // Types 7 and 91 restrict the customer search to customertype 1.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customertype", 1, Integer.valueOf(1), 9);
                srfCustomer.setAdditionalSelectionCriteria(sc);

                cmbStockRoom.setEnabled((addMode || wasCmbStockRoomEnabled) && hasMAG);
                // This overrides the enable set just above, so the customer is editable only when
                // adding.
                srfCustomer.setEnabled(addMode);
                enableStockDelivery(crtWO);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);

                break;
            case 121:
                lblCustomer.setVisible(false);
                srfCustomer.setVisible(false);
                srfCustomer.setNotNull(false);
                enableStockDelivery(crtWO);
                cmbStockRoom.setEnabled(false);
                cbFixedStockroom.setSelected((addMode || isFixedStockRoom) && hasMAG);
                cmbReasonCode.setEnabled(false);

                break;
            case 0: default:
                break;
        }

        // The net amount and currency are shown only for sales, type 4.
        lblTotalNetAmount.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
        txtCurrency.setVisible(cmbWorkOrderType.getSelectedOption() == 4);
        txtTotalNetAmount.setVisible(cmbWorkOrderType.getSelectedOption() == 4);

        // When Work Order Type is changed
        if (getParentDataEntryForm() != null) // internal forms have no parent
        {
            // The check compares exact classes, so a subclass of WorkOrderForm or WorkOrderDialog
            // gets no split button update.
            if (getParentDataEntryForm().getClass() == WorkOrderForm.class)
            {
                ((WorkOrderForm) getParentDataEntryForm()).setSplitButtonVisible(cmbWorkOrderType.getSelectedOption() == 4);
            }
            else if (getParentDataEntryForm().getClass() == WorkOrderDialog.class
                    || getParentDataEntryForm().getClass() == WorkOrdersPerPurchaseRequestTable.PurchaseRequestWorkOrderDialog.class)
            {
                ((WorkOrderDialog) getParentDataEntryForm()).setSplitButtonVisible(cmbWorkOrderType.getSelectedOption() == 4);
            }
        }

        // Phased Delivery
        enablePhasedDelivery();

        // These use the bound object and the origin mapped from the type, and they run after the
        // switch so they see the final field states.
        checkWOReferenceNumberEnabled((WorkOrder) getObject());
        checkWOReferenceNumberVisible(fromWOTypeToWOOrigin(cmbWorkOrderType.getSelectedOption()));

        // This runs last, so for origin 6 its result replaces the fixed stockroom selection made
        // in the switch.
        if (hasMAG)
        {
            checkFixedSalesStockroom(true);
        }

    }

    /**
     * Checks if current combination of stockroom and reason code makes current sales note
     * Fixed Stockroom.
     * @param actionOnWOType if true, and the origin is not 6, the fixed stockroom is selected in new or duplicate mode
     */
    protected void checkFixedSalesStockroom(boolean actionOnWOType)
    {
        // For origin 6 the flag is derived from the data and starts unselected. It becomes
        // selected when the stockroom registers picking for sales notes, or when the reason code
        // has this stockroom as its default for the business unit and marks it fixed.
        if (fromWOTypeToWOOrigin(cmbWorkOrderType.getSelectedOption()) == 6)
        {
            StockRoom selectedStockRoom = (StockRoom) cmbStockRoom.getSelectedItem();
            ReasonCode selectedReasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();

            cbFixedStockroom.setSelected(false);

            try
            {
                BusinessUnit workOrderBU;

                // The business unit comes from the selected work order, or from the session when
                // none is selected.
                if ((WorkOrder) srfWorkOrder.getPersistentObject() != null)
                {
                    workOrderBU = ((WorkOrder) srfWorkOrder.getPersistentObject()).getBusinessUnit();
                }
                else
                {
                    workOrderBU = ABSSettings.getCurrentBusinessUnit();
                }

                if (selectedStockRoom != null && selectedReasonCode != null && (selectedStockRoom.isRegisterPickingForSalesNote() || (selectedReasonCode.getDefaultStockroom(workOrderBU) != null
                        && selectedReasonCode.getDefaultStockroom(workOrderBU).getID() == selectedStockRoom.getID() && selectedReasonCode.isFixedStockRoom(workOrderBU))))
                {
                    cbFixedStockroom.setSelected(true);
                }
            }
            catch (Exception e)
            {
                // Any failure while looking up the default stockroom is passed to the handler and
                // leaves the flag unselected.
                ExceptionHandler.handle(e);
            }
        }
        else if (actionOnWOType && (getMode() == 1 || getMode() == 4)) // only set fixed stockroom on new or dup
        {
            cbFixedStockroom.setSelected(true);
        }
    }

    /**
     * Shows or hides the delivery point, street, zip code and city labels and fields together.
     */
    private void setVisibleDeliveryPointInfo(boolean show)
    {
        lblDeliveryPoint.setVisible(show);
        lblStreet.setVisible(show);
        lblZipCode.setVisible(show);
        lblCity.setVisible(show);
        txtDeliveryPoint.setVisible(show);
        txtStreet.setVisible(show);
        txtZipCode.setVisible(show);
        txtCity.setVisible(show);
    }

}
