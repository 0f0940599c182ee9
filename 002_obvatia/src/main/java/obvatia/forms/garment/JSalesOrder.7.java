package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.customer.CommunicationMethodComboBox;
import obvatia.forms.customer.ContactPersonComboBox;
import obvatia.forms.customer.JABSContactPersonSearchFields;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.button.JABSUserInstructionButton;
import obvatia.util.ExceptionHandler;
import javax.swing.JLabel;

public class JSalesOrder extends JWorkOrder{

    private JABSUserInstructionButton btnInstructionsCustomer;
    private JABSUserInstructionButton btnInstructionsDebtor;
    // components displayed on the user interface:
    protected JABSCustomerSearchField srfDebtor;
    private JABSEmployeeSearchField srfResponsibleEmployee;
    private ContactPersonComboBox cmbContactPerson;
    private JABSContactPersonSearchFields srfContactPerson;
    private CommunicationMethodComboBox cmbCommunicationMethod;
    private JABSCheckBox cbCustomerRelatedStock;
    private JABSCheckBox cbOffer;
    private JABSCheckBox cbBlocked;
    private JABSCheckBox cbBlockedForInvoice;
    private JABSCheckBox cbPartialInvoicing;
    private JABSCheckBox cbEmblemPickList;
    private JABSCheckBox cbLabels;
    private ShipmentTypeComboBox cmbShipmentType;
    private DeliveryTermComboBox cmbDeliveryTerms;
    private JABSTextArea txtInternalRemark;
    private JABSTextArea txtExternalRemark;

    // Axapta:
    private JABSFaddingLabel titleAxapta;

    // Financial details:
    private JABSFaddingLabel titleFinancialDetails;
    private JLabel lblAccumulatedAllSales;
    private JABSRealRedisplayField txtAccumulatedAllSales;
    private JLabel lblAccumulatedDiscountAllSales;
    private JABSRealRedisplayField txtAccumulatedDiscountAllSales;
    private JLabel lblAccumulatedAllEmblems;
    private JABSRealRedisplayField txtAccumulatedAllEmblems;
    private JLabel lblAccumulatedDiscountAllEmblems;
    private JABSRealRedisplayField txtAccumulatedDiscountAllEmblems;
    private JLabel lblSubtotal1;
    private JABSRealRedisplayField txtSubtotal1;
    private JLabel lblGeneralOrderDiscount;
    private JABSRealRedisplayField txtGeneralOrderDiscount;
    private JLabel lblPercentage;
    private JLabel lblPercentageSign;
    private JABSRealTextField txtPercentage;
    private JLabel lblSubtotal2;
    private JABSRealRedisplayField txtSubtotal2;
    private JLabel lblTransportCost;
    private JABSRealTextField txtTransportCost;
    private JLabel lblWeight;
    private JABSRealTextField txtWeight;
    private JLabel lblNetOrderAmount;
    private JABSRealRedisplayField txtNetOrderAmount;
    private JLabel lblVAT;
    private JABSRealRedisplayField txtVAT;
    private JLabel lblGrossOrderAmount;
    private JABSRealRedisplayField txtGrossOrderAmount;
    private JABSRedisplayField txtSubtotal1Currency;
    private JABSRedisplayField txtSubtotal2Currency;
    private JABSRedisplayField txtAmountCurrency;
    private JABSRedisplayField txtGrossAmountCurrency;
    private int settingEmblemsOnSalesNote;
    private int calledFromTabNumber;

    private ABSGridBagPanel jbInitAxapta() {
        int line = 1;
        ABSGridBagPanel panelAxapta = new ABSGridBagPanel();
        // Line 1:
        panelAxapta.addFilledComponent(titleAxapta, line++, 1, 5, 1, 2);

        // Line 2:
        panelAxapta.addComponent(cbExported, line, 1);
        panelAxapta.addComponent(txtExportDate, line++, 2, 2, 1);

        // Line 3:
        panelAxapta.addComponent(lblVkoNumber, line, 1);
        panelAxapta.addComponent(txtVkoNumber, line++, 2, 2, 1);

        // Line 4:
        panelAxapta.addComponent(lblSlaDeliveryDate, line, 1);
        panelAxapta.addComponent(txtSlaDeliveryDate, line++, 2, 2, 1);

        return panelAxapta;
    }

    private ABSGridBagPanel jbInitFinancial() {
        int line = 1;
        ABSGridBagPanel panelFinancial = new ABSGridBagPanel();
        // Line 1:
        panelFinancial.addFilledComponent(titleFinancialDetails, line++, 1, 8, 1, 2);

        // Accumulated totals
        JLabel lbldummy = new JLabel();
        // This empty label sized like a short field reserves the width of column 6, which no other
        // row fills.
        lbldummy.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        // Line 2:
        panelFinancial.addComponent(lblAccumulatedAllSales, line, 1, 2, 1);
        panelFinancial.addComponent(lbldummy, line, 6, 1, 1);
        panelFinancial.addComponent(txtAccumulatedAllSales, line++, 8, 1, 1);

        // Line 3:
        panelFinancial.addComponent(lblAccumulatedDiscountAllSales, line, 1, 2, 1);
        panelFinancial.addComponent(txtAccumulatedDiscountAllSales, line++, 8, 1, 1);

        // Line 4:
        panelFinancial.addComponent(lblAccumulatedAllEmblems, line, 1, 2, 1);
        panelFinancial.addComponent(txtAccumulatedAllEmblems, line++, 8, 1, 1);

        // The discount-on-emblems row is added only when the setting is 1. Because the row counter
        // is incremented only inside this block, every later row moves up by one when it is
        // skipped.
        if (settingEmblemsOnSalesNote == 1) {
            // Line 5:
            panelFinancial.addComponent(lblAccumulatedDiscountAllEmblems, line, 1, 2, 1);
            panelFinancial.addComponent(txtAccumulatedDiscountAllEmblems, line++, 8, 1, 1);
        }

        // Line 6:
        panelFinancial.addComponent(lblSubtotal1, line, 1, 1, 1);
        panelFinancial.addComponent(txtSubtotal1Currency, line, 7, 1, 1);
        panelFinancial.addComponent(txtSubtotal1, line++, 8, 1, 1);

        // Line 7:
        panelFinancial.addComponent(lblGeneralOrderDiscount, line, 1, 1, 1);
        panelFinancial.addComponent(lblPercentage, line, 3, 1, 1);
        panelFinancial.addComponent(txtPercentage, line, 4, 1, 1);
        panelFinancial.addComponent(lblPercentageSign, line, 5, 2, 1);
        panelFinancial.addComponent(txtGeneralOrderDiscount, line++, 8, 1, 1);

        // Line 8
        panelFinancial.addComponent(lblSubtotal2, line, 1, 1, 1);
        panelFinancial.addComponent(txtSubtotal2Currency, line, 7, 1, 1);
        panelFinancial.addComponent(txtSubtotal2, line++, 8, 1, 1);

        // Line 9:
        panelFinancial.addComponent(lblTransportCost, line, 1, 1, 1);
        panelFinancial.addComponent(lblWeight, line, 3, 1, 1);
        panelFinancial.addComponent(txtWeight, line, 4, 1, 1);

        panelFinancial.addComponent(txtTransportCost, line++, 8, 1, 1);

        // Line 10:
        panelFinancial.addComponent(lblNetOrderAmount, line, 1, 1, 1);
        panelFinancial.addComponent(txtAmountCurrency, line, 7, 1, 1);
        panelFinancial.addComponent(txtNetOrderAmount, line++, 8, 1, 1);

        // Line 11:
        panelFinancial.addComponent(lblVAT, line, 1, 1, 1);
        panelFinancial.addComponent(txtVAT, line++, 8, 1, 1);

        // Line 12:
        panelFinancial.addComponent(lblGrossOrderAmount, line, 1, 1, 1);
        panelFinancial.addComponent(txtGrossAmountCurrency, line, 7, 1, 1);
        panelFinancial.addComponent(txtGrossOrderAmount, line++, 8, 1, 1);

        return panelFinancial;
    }


    /**
     * Returns whether the form may save changes. As a side effect it sets the header and line edit
     * flags, so it must run before anything that reads those flags. A null work order or status
     * gives false and leaves both flags untouched.
     */
    private boolean isModifyAllowed(WorkOrder wo) {
        if (wo == null) {
            return false;
        }
        if (wo.getStatus() == null) {
            return false;
        }

        // Status is read before this check, so a printed pick list from a stock room that does not
        // register picking keeps header and lines editable whatever the status code is.
        if (wo.isPickListPrinted() && wo.getProcessingStockRoom() != null && !wo.getProcessingStockRoom().isRegisterPickingForSalesNote()) {
            linesTable.setModifySalesLineAllow(true);
            setModifyHeaderAllow(true);
            // Every branch that grants editing still returns false in mode 3 or when the access
            // level is not 0. Only the edit flags differ between branches.
            return (getMode() != 3 && getAccessLevel() == 0);
        }
        // Status "05" without a printed pick list stays fully editable. This check comes after the
        // stock-room branch above, so a printed pick list never reaches it.
        if (wo.getStatus().getCode().equals("05")
                && !wo.isPickListPrinted()) {
            linesTable.setModifySalesLineAllow(true);
            setModifyHeaderAllow(true);
            return (getMode() != 3 && getAccessLevel() == 0);
        }
        // Status "40" locks header and lines and returns false even in an editable mode.
        if (wo.getStatus().getCode().equals("40")) {
            setModifyHeaderAllow(false);
            linesTable.setModifySalesLineAllow(false);
            return false;
        }
        // These are the statuses other than 05, 40, 10, 15, 20, 25 and 30, and they are editable
        // only after picking has been registered or an external print exists.
        if (!wo.getStatus().getCode().equals("10")
                && !wo.getStatus().getCode().equals("20")
                && !wo.getStatus().getCode().equals("25")
                && !wo.getStatus().getCode().equals("15")
                && !wo.getStatus().getCode().equals("30")) {

            // With no processing stock room, the business unit's highest-priority stock room
            // decides whether picking is registered. If that lookup fails, the exception is
            // reported, the stock room is treated as absent, and the method falls through to the
            // external-print test.
            StockRoom stockRoom = wo.getProcessingStockRoom();
            if (stockRoom == null) {
                try {
                    stockRoom = ProxyAppServer.getInstance().getStockRoomMgr().
                            getStockRoomWithHighestPriorityForBusinessUnit(wo.getBusinessUnit().getID());
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                    stockRoom = null;
                }
            }
            if (!((wo.isPickListPrinted() && stockRoom != null && stockRoom.isRegisterPickingForSalesNote())
                    || wo.getExternalPrintTimestamp() != null)) {
                // No registered picking and no external print means the form is read-only, and the
                // edit flags keep their previous values.
                return false;
            } else {
                linesTable.setModifySalesLineAllow(false);
                // Lines are locked and the table is switched to mode 3, while header save rights
                // still follow the form mode and access level.
                linesTable.setMode(3);
                setModifyHeaderAllow(false);
                return (getMode() != 3 && getAccessLevel() == 0);
            }


        } else {
            // With reservation settings 0 or 2, statuses 10, 15, 20, 25 and 30 remain fully
            // editable. Any other setting locks the lines.
            if (salesNoteReservationSetting == 0 || salesNoteReservationSetting == 2) {
                linesTable.setModifySalesLineAllow(true);
                setModifyHeaderAllow(true);
                return (getMode() != 3 && getAccessLevel() == 0);
            } else {
                // Origin 7 keeps the line table in its current mode and locks the header too.
                // Other origins force line mode 3 but leave the header editable.
                if (wo.getOrigin() == 7) {
                    linesTable.setModifySalesLineAllow(false);
                    setModifyHeaderAllow(false);
                    return (getMode() != 3 && getAccessLevel() == 0);
                } else {
                    linesTable.setModifySalesLineAllow(false);
                    linesTable.setMode(3);
                    setModifyHeaderAllow(true);
                    return (getMode() != 3 && getAccessLevel() == 0);
                }
            }
        }
    }

    private void enableRepresentaivesTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }

        // Visibility:
        srfSalesPerson1.setVisible(zipSalesEmployee || (keep1SalesPersonSalesNote > 0 && wo.getOrigin() == 6
                && !zipSalesEmployee));
        lblSalesPerson1.setVisible(zipSalesEmployee || (keep1SalesPersonSalesNote > 0 && wo.getOrigin() == 6
                && !zipSalesEmployee));
        // Manual choice is possible only in the origin-6 case. In new mode (1) the field keeps
        // whatever the user picks. Otherwise it reloads the stored employee, and it is locked once
        // an invoice header exists.
        if (keep1SalesPersonSalesNote > 0 && wo.getOrigin() == 6 && !zipSalesEmployee) {
            if (getMode() == 1) {
                srfSalesPerson1.setEnabled(enabled);
            } else {
                srfSalesPerson1.setPersistentObject(wo.getSalesEmployee1());
                srfSalesPerson1.setEnabled(enabled && wo.getInvoiceHeader() == null);
            }
            // Keep setting 2 makes the sales person mandatory, while setting 1 only shows it.
            srfSalesPerson1.setNotNull(keep1SalesPersonSalesNote == 2);
        } else {
            srfSalesPerson1.setEnabled(false);
        }
        // For ZIP sales outside new mode, the displayed employee is recomputed from the work order
        // and overwrites any value set above.
        if (zipSalesEmployee && getMode() != 1) {
            srfSalesPerson1.setPersistentObject(redisplayEmployeeForZIPSales(wo, 1));
        }
        srfSalesPerson2.setVisible(zipSalesEmployee || (keep2SalesPersonSalesNote > 0 && wo.getOrigin() == 6
                && !zipSalesEmployee));
        lblSalesPerson2.setVisible(zipSalesEmployee || (keep2SalesPersonSalesNote > 0 && wo.getOrigin() == 6
                && !zipSalesEmployee));
        if (keep2SalesPersonSalesNote > 0 && wo.getOrigin() == 6 && !zipSalesEmployee) {
            if (getMode() == 1) {
                srfSalesPerson2.setEnabled(enabled);
            } else {
                srfSalesPerson2.setPersistentObject(wo.getSalesEmployee2());
                srfSalesPerson2.setEnabled(enabled && wo.getInvoiceHeader() == null);
            }
            srfSalesPerson2.setNotNull(keep2SalesPersonSalesNote == 2);
        } else {
            srfSalesPerson2.setEnabled(false);
        }
        if (zipSalesEmployee && getMode() != 1) {
            srfSalesPerson2.setPersistentObject(redisplayEmployeeForZIPSales(wo, 2));
        }

    }

    private void enableTermsTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }
        dfEntryDate.setEnabled(false);
        dfOrderedByCustomer.setEnabled(enabled);
        // Driver sales cannot set delivery, shipment type or delivery terms while the order is
        // being created (mode 1), but they can in later modes.
        dfDeliveryDate.setEnabled(enabled && (!wo.isDriverSales() || getMode() != 1));
        dfExpectedFullfillmentDate.setEnabled(false);
        dfFullfillmentDate.setEnabled(false);
        // Work order type 5 disables shipment type and delivery terms.
        cmbShipmentType.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5
                && (!wo.isDriverSales() || getMode() != 1));
        cmbDeliveryTerms.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5
                && (!wo.isDriverSales() || getMode() != 1));
    }

    private void enableAxaptaTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        cbExported.setEnabled(enabled);
        txtExportDate.setEnabled(false);
        txtVkoNumber.setEnabled(false);
        txtSlaDeliveryDate.setEnabled(false);
    }

    private void enableRemarkTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }

        txtInternalRemark.setEnabled(enabled);
        txtExternalRemark.setEnabled(enabled);
    }

    private void enableAdditionalTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }
        txtCustomerReference.setEnabled(enabled);

        cmbPriority.setEnabled(isEnablePriority(getMode()));
        setPriorityBgColor();

        srfResponsibleEmployee.setEnabled(enabled);
        cmbContactPerson.setEnabled(enabled);
        srfContactPerson.setEnabled(enabled);
        cmbCommunicationMethod.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
        if (getMode() == 1) {
            // In new mode a fixed delivery-from setting locks both radio buttons. In other modes,
            // mode 3 or a non-zero access level also locks them, and otherwise
            // canChangeDeliveryFrom decides.
            if (fixedSettingDeliveryFrom) {
                rbType.getRBButton(1).setEnabled(false);
                rbType.getRBButton(2).setEnabled(false);
            } else {
                rbType.getRBButton(1).setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
                rbType.getRBButton(2).setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
            }
        } else {
            rbType.getRBButton(1).setEnabled(getMode() != 3 && getAccessLevel() == 0 && canChangeDeliveryFrom(wo));
            rbType.getRBButton(2).setEnabled(getMode() != 3 && getAccessLevel() == 0 && canChangeDeliveryFrom(wo));
        }
        // Customer-related stock is offered only for type 4 with delivery-from option 2 and a
        // customer whose customer-related value is above 0. It can be changed while new, or in
        // mode 2 only at status "05".
        if (cmbWorkOrderType.getSelectedOption() == 4) {
            if (rbType.getSelectedValue() == 2 && srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCustomerRelated() > 0) {
                cbCustomerRelatedStock.setEnabled((getMode() == 1) || (getMode() == 2 && wo.getStatus().getCode().equals("05")));
            } else {
                cbCustomerRelatedStock.setEnabled(false);
            }
        } else {
            cbCustomerRelatedStock.setEnabled(false);
        }
        cbOffer.setEnabled(enabled && !wo.isDriverSales() && cmbWorkOrderType.getSelectedOption() != 5
                && ((getMode() == 1) || (getMode() == 2 && wo.getStatus().getCode().equals("05"))));
        // Blocking is allowed in new mode, in mode 2 at status "05", and in any mode at statuses
        // 10, 15, 20 and 25.
        cbBlocked.setEnabled(enabled && !wo.isDriverSales() && cmbWorkOrderType.getSelectedOption() != 5
                && ((getMode() == 1) || (getMode() == 2 && wo.getStatus().getCode().equals("05")) || (wo.getStatus().getCode().equals("10")) || (wo.getStatus().getCode().equals("20")) || (wo.getStatus().getCode().equals("25")) || (wo.getStatus().getCode().equals("15"))));
        // Mounting-order sales and ordinary sales notes each have their own fixed setting for
        // direct invoice.
        cbDirectInvoice.setEnabled(enabled && (wo.isMountingOrderSales() ? !fixedMoSalesNoteDirectInvoice : !fixedSalesNotDirectInvoice));
        // The phased-delivery option needs a selected customer whose phased-delivery setting is
        // not 2.
        cbAllowPhasedDelivery.setEnabled(enabled && !wo.isDriverSales() && cmbWorkOrderType.getSelectedOption() != 5 && srfCustomer.getSelectedCustomer() != null
                && srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() != 2);
        cbPartialInvoicing.setEnabled(enabled && ((getMode() == 1) || (getMode() == 2 && !wo.getStatus().getCode().equals("40"))));
        cbBlockedForInvoice.setEnabled(enabled && ((getMode() == 1) || (getMode() == 2 && !wo.getStatus().getCode().equals("40"))));

        cbLabels.setEnabled(false);
        cbEmblemPickList.setEnabled(false);
        cbPickListPrinted.setEnabled(false);
    }

    private void enableHeader(boolean enabled, WorkOrder wo) {

        // The instruction buttons are disabled before the null checks, so they stay off when there
        // is no work order or status.
        btnInstructionsCustomer.setEnabled(false);
        btnInstructionsDebtor.setEnabled(false);
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }
        cmbWorkOrderType.setEnabled(enabled && (getMode() == 1));
        txtStatus.setEnabled(false);
        srfWorkOrder.setEnabled(getMode() != 1);
        srfCreditForSalesNote.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() == 5);
        // When startedFrom is 2 and the form was called from tab 1, the customer cannot be
        // changed.
        srfCustomer.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5 && (startedFrom != 2 || calledFromTabNumber != 1));
        btnInstructionsCustomer.setEnabled(btnInstructionsCustomer.hasUserInstruction((Customer) srfCustomer.getPersistentObject()));
        // A debtor can be chosen only while creating the order, and only for a customer of
        // customer type 1.
        srfDebtor.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5 && (getMode() == 1) && srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getCustomerType() == 1);
        btnInstructionsDebtor.setEnabled(btnInstructionsDebtor.hasUserInstruction((Customer) srfDebtor.getPersistentObject()));
        cmbDepartment.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
        srfConsumptionPoint.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);
        cmbDistributionPoint.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);

        txtDeliveryPoint.setEnabled(false);
        txtStreet.setEnabled(false);
        txtZipCode.setEnabled(false);
        txtCity.setEnabled(false);
        cmbReasonCode.setEnabled(enabled && (getMode() == 1));
        cbFixedStockroom.setEnabled(false);
        cmbRoute.setEnabled(enabled && cmbWorkOrderType.getSelectedOption() != 5);


        // This runs last so the stock room state is based on the work-order type already set
        // above. enableStockRoom does not take the enabled flag, so it ignores it.
        enableStockRoom(wo);

    }

    /**
     * In modes other than 1 and 2, the stock room combo keeps its previous enabled state.
     */
    protected void enableStockRoom(WorkOrder wo) {
        if (getMode() == 1) {
            cmbStockRoom.setEnabled(cmbWorkOrderType.getSelectedOption() == 4);
        }
        if (getMode() == 2 && wo.getStatus() != null) {
            cmbStockRoom.setEnabled(false);

            // The pick-list lookup runs only with central stock. If it fails, the failure is
            // logged and the work order is treated as having no pick list, which can leave the
            // stock room editable.
            boolean isConnectedToAPicklist = false;
            if (hasCentralStock) {
                try {
                    isConnectedToAPicklist = ProxyAppServer.getInstance().getGarmentMgr().pickListCreatedForWorkOrder(wo.getID());
                } catch (Exception e) {
                    ExceptionHandler.addToLog("JWorkOrder.mapObjToScreen. Error when retrieving pickListCreatedForWorkOrder..." + e.getMessage());
                }
            }
            // Because of how && and || bind, status "05" qualifies on its own. Statuses 10, 20 and
            // 25 qualify only with central stock. Both groups then also need an origin other than
            // 7, no fixed stock room, no pick list, and either the change right or no central
            // stock. The !"15" test is always true at that point.
            if (!wo.isDriverSales() && ((wo.getStatus().getCode().equals("05"))
                    || ((wo.getStatus().getCode().equals("10"))
                    || (wo.getStatus().getCode().equals("20")) || (wo.getStatus().getCode().equals("25"))) && hasCentralStock && !wo.getStatus().getCode().equals("15"))
                    && wo.getOrigin() != 7 && !wo.isFixedStockRoom() && !isConnectedToAPicklist && (userMayChangeStockroomWO || !hasCentralStock)) {
                cmbStockRoom.setEnabled(true);
            }
            // A missing processing stock room at statuses 10, 15, 20 or 25 always re-enables the
            // combo, overriding every condition above.
            if (wo.getProcessingStockRoom() == null &&
                    (wo.getStatus().getCode().equals("10")
                            || wo.getStatus().getCode().equals("15")
                            || wo.getStatus().getCode().equals("20")
                            || wo.getStatus().getCode().equals("25")))
            {
                cmbStockRoom.setEnabled(true);
            }


        }

    }

    private void enableFinancialTab(boolean enabled, WorkOrder wo) {
        if (wo == null) {
            return;
        }
        if (wo.getStatus() == null) {
            return;
        }
        // The discount percentage can be edited only in mode 2, for an origin other than 7 and a
        // non-driver sale, and never at status "40".
        txtPercentage.setEnabled(enabled && wo.getOrigin() != 7
                && !wo.isDriverSales() && getMode() == 2 && !wo.getStatus().getCode().equals("40"));
        txtWeight.setEnabled(enabled && getMode() == 2);
        txtTransportCost.setEnabled(enabled && getMode() == 2);
    }


}
