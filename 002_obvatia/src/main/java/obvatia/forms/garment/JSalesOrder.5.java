package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.customer.CommunicationMethodComboBox;
import obvatia.forms.customer.ContactPersonComboBox;
import obvatia.forms.customer.JABSContactPersonSearchFields;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSUtil;

public class JSalesOrder extends JWorkOrder {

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

    private JABSRedisplayField txtCustomerCust;
    private JABSRedisplayField txtStreet1Customer;
    private JABSRedisplayField txtStreet2Customer;
    private JABSRedisplayField txtZipCodeCustomer;
    private JABSRedisplayField txtCityCustomer;
    private JABSRedisplayField txtCountryCustomer;

    private JABSRedisplayField txtRankingCustomer;
    private JABSRedisplayField txtMarketSegmentCustomer;
    private JABSRedisplayField txtSalesAreaCustomer;

    private JABSTextArea txtRemarkCustomer;



    private JABSRedisplayField txtCustomerDebtor;
    private JABSRedisplayField txtStreet1Debtor;
    private JABSRedisplayField txtStreet2Debtor;
    private JABSRedisplayField txtZipCodeDebtor;
    private JABSRedisplayField txtCityDebtor;
    private JABSRedisplayField txtCountryDebtor;

    private JABSRedisplayField txtRankingDebtor;
    private JABSRedisplayField txtMarketSegmentDebtor;
    private JABSRedisplayField txtSalesAreaDebtor;

    private JABSTextArea txtRemarkDebtor;

    private JABSRedisplayField txtPaymentTerms;
    private JABSRedisplayField txtBankInstitution;
    private JABSRedisplayField txtLaundryBankInstitution;

    //used for hookup people into contact person combo box
    private int settingExtContPersonSelection;

    boolean internalCustomer;
    
    private void mapObjectToScreenAdditionalInfo(PersistentObject po) {
        if (po == null) {
            return;
        }
        WorkOrder wo = (WorkOrder) po;
        // Mode 1 takes defaults from settings, the chosen type and the selected customer instead
        // of the stored order. The print flags start cleared.
        if (this.getMode() == 1) {
            cmbPriority.setSelectedItem(super.getDefaultPriority());
            setPriorityBgColor();
            cbLabels.setSelected(false);
            cbEmblemPickList.setSelected(false);
            cbPickListPrinted.setSelected(false);
            // Blocked-for-invoice is preselected only for work-order type 12.
            cbBlockedForInvoice.setSelected(cmbWorkOrderType.getSelectedOption() == 12);
            cbDirectInvoice.setSelected(settingSalesNoteDirectInvoice);

            // For an internal customer, phased delivery and partial invoicing follow the debtor's
            // settings. Otherwise they follow the customer's. Work-order type 5 never preselects
            // phased delivery.
            if (internalCustomer) {
                cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5 && srfDebtor.getSelectedCustomer() != null && srfDebtor.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);
                cbPartialInvoicing.setSelected(srfDebtor.getSelectedCustomer() != null && srfDebtor.getSelectedCustomer().isAllowPartialInvoicing());
            } else {
                cbAllowPhasedDelivery.setSelected(cmbWorkOrderType.getSelectedOption() != 5 && srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getPhasedDeliverySalesNotes() == 1);
                cbPartialInvoicing.setSelected(srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().isAllowPartialInvoicing());
            }
            rbType.setSelectedValue(settingDeliveryFrom);
        } else {
            if (wo.getOrderPriority() != null) {
                cmbPriority.setSelectedItem(wo.getOrderPriority());
                cmbPriority.setBackGroundColor(ABSUtil.getColorFromHexaValue(wo.getOrderPriority().getPriorityColor()));
            }
            // deliverFrom is narrowed to int because the radio group holds int values.
            rbType.setSelectedValue((int)wo.getDeliverFrom());
            cbOffer.setSelected(wo.isOffer());
            cbBlocked.setSelected(wo.isBlocked());
            cbAllowPhasedDelivery.setSelected(wo.isAllowPhasedDelivery());
            cbDirectInvoice.setSelected(wo.isDirectInvoice());
            cbBlockedForInvoice.setSelected(wo.isBlockedForInvoicing());
            cbPartialInvoicing.setSelected(wo.isAllowPartialInvoicing());
            cbPickListPrinted.setSelected(wo.isPickListPrinted());
            cbEmblemPickList.setSelected(wo.isEmblemPickListPrinted());
            cbLabels.setSelected(wo.isLabelsPrinted());
            cbCustomerRelatedStock.setSelected(wo.isBillToCustomerRelated());
        }

        srfContactPerson.setPersistentObject(wo.getContactPerson());
        txtCustomerReference.setText(wo.getReferenceNumber());
        cmbCommunicationMethod.setSelectedItem(wo.getCommunicationMethod());
        srfResponsibleEmployee.setPersistentObject(wo.getRespLaundryEmployee());

        // Whether priority is mandatory depends on the current mode, so it is reset on every
        // mapping.
        cmbPriority.setNotNull(isEnablePriority(getMode()));

        //hook up people in contact person combo box..
        if (settingExtContPersonSelection == 0) {
            if ((wo.getCustomer() != null) && (wo.getDebtor() != null)) {
                // The combo is refreshed only when both customer and debtor are set. It lists the
                // debtor's contacts for internal customers and the customer's otherwise.
                cmbContactPerson.refresh(internalCustomer ? wo.getDebtor().getID():wo.getCustomer().getID(), true);
            }
            if (wo.getContactPerson() != null) {
                cmbContactPerson.setSelectedItem(wo.getContactPerson());
            }
        }
    }

    @Override
    protected void calculateRoute() {
        // Routes are only recalculated for work-order type 4. For any other type the route combo
        // is left exactly as it is.
        if (cmbWorkOrderType.getSelectedOption() != 4) {
            return;
        }

        if (((WorkOrder)getObject()).getRoute() != null) {
        }

        customer = srfCustomer.getSelectedCustomer();

        DeliveryPoint delPoint = null;
        try {
            try {
                // The delivery point comes from the external consumption-point search field only
                // when the type is 4 and extConsumpPointSelection is 1. Otherwise it comes from
                // the distribution-point combo.
                if (cmbWorkOrderType.getSelectedOption() == 4 && extConsumpPointSelection == 1) {
                    delPoint = ((DistributionPoint)srfConsumptionPoint.getPersistentObject()).getDeliveryPoint();
                } else {
                    delPoint = ((DistributionPoint)cmbDistributionPoint.getSelectedItem()).getDeliveryPoint();
                }
            } catch (NullPointerException e) {}
            
            long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate()); //ID is the same as week day

            // The previous selection is captured before refresh and restored afterwards, because
            // refreshing replaces the combo's items. If the old route is not among the new items,
            // the combo is left to decide what to show.
            Object prevObj = cmbRoute.getSelectedItem();
            // Work-order type 4 with a wash room lists every route for the weekday. Otherwise
            // routes are filtered by customer, day, delivery point and delivery date.
            if (hasWashRoom && cmbWorkOrderType.getSelectedOption() == 4) {
                cmbRoute.refresh(new Day(dayID));
            } else {
                cmbRoute.refreshForDeliveryNote(customer.getID(), dayID, delPoint == null ? -1 : delPoint.getID(), false, dfDeliveryDate.getSQLDate());
            }
            cmbRoute.setSelectedItem(prevObj);
        } catch (Exception e) {
            cmbRoute.setSelectedItem(null);
        }
    }

    public void displayAdditionalInfo() {
        Customer cust = srfCustomer.getSelectedCustomer();
        if (cust != null) {
            try {
                    // If loading the minimal info fails, cust keeps the object from the search
                    // field and display continues with whatever data that object carries.
                    cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfoForWO(cust.getID());
            } catch (Exception ex) {
                //do nothing
            }
            // Fields are only set when the matching value is non-null, so a field whose value is
            // now null keeps its previous text. mapObjectToScreenDetails clears them explicitly.
            txtCustomerCust.setText(String.valueOf(cust.getNumber()), cust.getName());
            if (cust.getVisitAddress() != null) {
                txtStreet1Customer.setText(cust.getVisitAddress().getStreet());
                txtStreet2Customer.setText(cust.getVisitAddress().getStreet2());
                txtZipCodeCustomer.setText(cust.getVisitAddress().getZipCode());
                txtCityCustomer.setText(cust.getVisitAddress().getCity());
            }
            if (cust.getCountry() != null) {
                txtCountryCustomer.setText(cust.getCountry().getCode() + " | " + cust.getCountry().getDescription());
            }
            if (cust.getCustomerRanking() != null) {
                txtRankingCustomer.setText(cust.getCustomerRanking().getRanking());
            }
            if (cust.getMarketSegment() != null) {
                txtMarketSegmentCustomer.setText(cust.getMarketSegment().getCode() + " | " + cust.getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
            }
            if (cust.getSalesArea() != null) {
                txtSalesAreaCustomer.setText(cust.getSalesArea().getCode() + " | " + cust.getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
            }
            txtRemarkCustomer.setText(cust.getRemark());
        }

        Customer debtor = srfDebtor.getSelectedCustomer();
        if (debtor != null) {
            try {
                // Same fallback as for the customer: on failure the search-field object is
                // displayed as is.
                debtor = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfoForWO(debtor.getID()); //Minimal Info
            } catch (Exception ex) {}
            txtCustomerDebtor.setText(String.valueOf(debtor.getNumber()), debtor.getName());
            if (debtor.getVisitAddress() != null) {
                txtStreet1Debtor.setText(debtor.getVisitAddress().getStreet());
                txtStreet2Debtor.setText(debtor.getVisitAddress().getStreet2());
                txtZipCodeDebtor.setText(debtor.getVisitAddress().getZipCode());
                txtCityDebtor.setText(debtor.getVisitAddress().getCity());
            }
            if (debtor.getCountry() != null) {
                txtCountryDebtor.setText(debtor.getCountry().getCode() + " | " + debtor.getCountry().getDescription());
            }
            if (debtor.getCustomerRanking() != null) {
                txtRankingDebtor.setText(debtor.getCustomerRanking().getRanking());
            }
            if (debtor.getMarketSegment() != null) {
                txtMarketSegmentDebtor.setText(debtor.getMarketSegment().getCode() + " | " + debtor.getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
            }
            if (debtor.getSalesArea() != null) {
                txtSalesAreaDebtor.setText(debtor.getSalesArea().getCode() + " | " + debtor.getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
            }
            txtRemarkDebtor.setText(debtor.getRemark());
            // Payment terms and bank fields are filled only for the debtor, because billing info
            // belongs to the party that is invoiced.
            if(debtor.getCustomerBillingInfo() != null ) {
                if(debtor.getCustomerBillingInfo().getPaymentTerms() != null) {
                    txtPaymentTerms.setText(debtor.getCustomerBillingInfo().getPaymentTerms().getCode() + " | " + debtor.getCustomerBillingInfo().getPaymentTerms().getDescription(ABSSettings.getCurrentLanguage()));
                }
                if(debtor.getCustomerBillingInfo().getBankInstitution() != null ) {
                    txtBankInstitution.setText(debtor.getCustomerBillingInfo().getBankInstitution().getIdCode(), debtor.getCustomerBillingInfo().getBankInstitution().getDescription());
                }
                if(debtor.getCustomerBillingInfo().getLaundryBankInstitution() != null ) {
                    txtLaundryBankInstitution.setText(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getIdCode(), debtor.getCustomerBillingInfo().getLaundryBankInstitution().getDescription());
                }
            }
        }
    }

    private void mapObjectToScreenDebtorDetails(Customer debtor) {
        if (debtor == null) {
            txtCustomerDebtor.setText("");
            txtStreet1Debtor.setText("");
            txtStreet2Debtor.setText("");
            txtZipCodeDebtor.setText("");
            txtCityDebtor.setText("");
            txtCountryDebtor.setText("");
            txtRankingDebtor.setText("");
            txtMarketSegmentDebtor.setText("");
            txtSalesAreaDebtor.setText("");
            txtRemarkDebtor.setText("");
        } else {
        txtCustomerDebtor.setText(String.valueOf(debtor.getNumber()), debtor.getName());
        // Unlike the customer panel, country, ranking, market segment, sales area and remark are
        // only filled when a visit address exists.
        if (debtor.getVisitAddress() != null) {
            txtStreet1Debtor.setText(debtor.getVisitAddress().getStreet());
            txtStreet2Debtor.setText(debtor.getVisitAddress().getStreet2());
            txtZipCodeDebtor.setText(debtor.getVisitAddress().getZipCode());
            txtCityDebtor.setText(debtor.getVisitAddress().getCity());
            if (debtor.getCountry() != null) {
                txtCountryDebtor.setText(debtor.getCountry().getCode() + " | " + debtor.getCountry().getDescription());
            }
            if (debtor.getCustomerRanking() != null) {
                txtRankingDebtor.setText(debtor.getCustomerRanking().getRanking());
            }
            if (debtor.getMarketSegment() != null) {
                txtMarketSegmentDebtor.setText(debtor.getMarketSegment().getCode() + " | " + debtor.getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
            }
            if (debtor.getSalesArea() != null) {
                txtSalesAreaDebtor.setText(debtor.getSalesArea().getCode() + " | " + debtor.getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
            }
            txtRemarkDebtor.setText(debtor.getRemark());
        }
        }
    }

   
    private void mapObjectToScreenDetails(PersistentObject po) {
        if (po == null) {
            return;
        }
        //in case displayed from reference, only the objective type label and order number should be displayed
        //the others will not be filled
        WorkOrder wo = (WorkOrder) po;
        // startedFrom 2 in mode 1 means the form was opened from a reference in new mode. The
        // customer and debtor panels are deliberately left unfilled.
        if (startedFrom == 2 && getMode() == 1) {
            return;
        }
        // With no customer, both the customer and debtor panels are blanked. This keeps values
        // from a previously shown order from lingering.
        if (wo.getCustomer() == null) {
            txtCustomerCust.setText("");
            txtStreet1Customer.setText("");
            txtStreet2Customer.setText("");
            txtZipCodeCustomer.setText("");
            txtCityCustomer.setText("");
            txtCountryCustomer.setText("");
            txtRankingCustomer.setText("");
            txtMarketSegmentCustomer.setText("");
            txtSalesAreaCustomer.setText("");
            txtRemarkCustomer.setText("");
            txtCustomerDebtor.setText("");
            txtStreet1Debtor.setText("");
            txtStreet2Debtor.setText("");
            txtZipCodeDebtor.setText("");
            txtCityDebtor.setText("");
            txtCountryDebtor.setText("");
            txtRankingDebtor.setText("");
            txtMarketSegmentDebtor.setText("");
            txtSalesAreaDebtor.setText("");
            txtRemarkDebtor.setText("");
            return;
        }
        txtCustomerCust.setText(String.valueOf(wo.getCustomer().getNumber()), wo.getCustomer().getName());
        if (wo.getCustomer().getVisitAddress() != null) {
            txtStreet1Customer.setText(wo.getCustomer().getVisitAddress().getStreet());
            txtStreet2Customer.setText(wo.getCustomer().getVisitAddress().getStreet2());
            txtZipCodeCustomer.setText(wo.getCustomer().getVisitAddress().getZipCode());
            txtCityCustomer.setText(wo.getCustomer().getVisitAddress().getCity());
        }
        if (wo.getCustomer().getCountry() != null) {
            txtCountryCustomer.setText(wo.getCustomer().getCountry().getCode() + " | " + wo.getCustomer().getCountry().getDescription());
        }
        if (wo.getCustomer().getCustomerRanking() != null) {
            txtRankingCustomer.setText(wo.getCustomer().getCustomerRanking().getRanking());
        }
        if (wo.getCustomer().getMarketSegment() != null) {
            txtMarketSegmentCustomer.setText(wo.getCustomer().getMarketSegment().getCode() + " | " + wo.getCustomer().getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
        }
        if (wo.getCustomer().getSalesArea() != null) {
            txtSalesAreaCustomer.setText(wo.getCustomer().getSalesArea().getCode() + " | " + wo.getCustomer().getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
        }
        txtRemarkCustomer.setText(wo.getCustomer().getRemark());

        // A missing debtor returns early and leaves the debtor fields untouched, so they may still
        // show an earlier order's debtor.
        if (wo.getDebtor() == null) {
            return;
        }

        txtCustomerDebtor.setText(String.valueOf(wo.getDebtor().getNumber()), wo.getDebtor().getName());
        if (wo.getDebtor().getVisitAddress() != null) {
            txtStreet1Debtor.setText(wo.getDebtor().getVisitAddress().getStreet());
            txtStreet2Debtor.setText(wo.getDebtor().getVisitAddress().getStreet2());
            txtZipCodeDebtor.setText(wo.getDebtor().getVisitAddress().getZipCode());
            txtCityDebtor.setText(wo.getDebtor().getVisitAddress().getCity());
        }
        if (wo.getDebtor().getCountry() != null) {
            txtCountryDebtor.setText(wo.getDebtor().getCountry().getCode() + " | " + wo.getDebtor().getCountry().getDescription());
        }
        if (wo.getDebtor().getCustomerRanking() != null) {
            txtRankingDebtor.setText(wo.getDebtor().getCustomerRanking().getRanking());
        }
        if (wo.getDebtor().getMarketSegment() != null) {
            txtMarketSegmentDebtor.setText(wo.getDebtor().getMarketSegment().getCode() + " | " + wo.getDebtor().getMarketSegment().getDescription(ABSSettings.getCurrentLanguage()));
        }
        if (wo.getDebtor().getSalesArea() != null) {
            txtSalesAreaDebtor.setText(wo.getDebtor().getSalesArea().getCode() + " | " + wo.getDebtor().getSalesArea().getDescription(ABSSettings.getCurrentLanguage()));
        }
        txtRemarkDebtor.setText(wo.getDebtor().getRemark());
    }

    private void mapObjectToScreenAxapta(PersistentObject po) {

        if (po == null) {
            return;
        }
        WorkOrder wo = (WorkOrder) po;

        cbExported.setSelected(wo.isExported());
        txtExportDate.setDate(wo.getExportDate());
        // The stored value "-999" is shown as an empty field, and so is a null value. Without the
        // later null check, concatenation would display the text "null".
        if (wo.getAxaptaVKONr() != null && wo.getAxaptaVKONr().equals("-999")) {
            txtVkoNumber.setText("");
        } else {
            txtVkoNumber.setText(wo.getAxaptaVKONr() + "");
        }
        if (wo.getAxaptaVKONr() == null) {
            txtVkoNumber.setText("");
        }

        txtSlaDeliveryDate.setDate(wo.getSLADeliveryDate());
    }

    /**
     * Maps screen data to WorkOrder object.
     *
     * @param po PersistentObject to fill with the screen data
     */
    @Override
    protected void mapScreenToObject(PersistentObject po) {
        if (po == null) {
            return;
        }
        WorkOrder wo = (WorkOrder) po;
        // Work-order type 12 and type 4 both get origin 6 but different sub-types (2 and 0). Every
        // other type gets origin 7. Keep these pairs together when adding a type.
        if (cmbWorkOrderType.getSelectedOption() == 12) {
            wo.setOrigin(6);
            wo.setSubType(2);
        } else if(cmbWorkOrderType.getSelectedOption() == 4) {
			wo.setOrigin(6);
            wo.setSubType(0);
		} else {
            wo.setOrigin(7);
            //go to parent and copy business unit
            if (srfCreditForSalesNote.getPersistentObject() != null) {
                // For orders other than types 12 and 4, the invoice business unit is copied from
                // the credited sales note when one is linked.
                wo.setInvoiceBusinessUnit((((WorkOrder) srfCreditForSalesNote.getPersistentObject()).getInvoiceBusinessUnit()));
            }

        }
        wo.setWorkOrderType(cmbWorkOrderType.getSelectedOption());
        wo.setCreditWorkOrder((WorkOrder) srfCreditForSalesNote.getPersistentObject());

        //If new assignment of customer...
        if ((wo.getCustomer() != null && srfCustomer.getSelectedCustomer() != null && wo.getCustomer().getID() != srfCustomer.getSelectedCustomer().getID()) || (wo.getCustomer() == null && srfCustomer.getSelectedCustomer() != null)) {
            wo.setCustomer(srfCustomer.getSelectedCustomer());
        }

        wo.setDebtor(srfDebtor.getSelectedCustomer());

        if (extConsumpPointSelection == 1) {
            wo.setDistributionPoint((DistributionPoint)srfConsumptionPoint.getPersistentObject());
        } else {
            wo.setDistributionPoint((DistributionPoint) cmbDistributionPoint.getSelectedItem());
        }
        
        if(wo.getDistributionPoint() != null) {
            // This writes the selected department onto the shared distribution-point object, not
            // just onto this order.
            wo.getDistributionPoint().setDepartment((Department)cmbDepartment.getSelectedItem());
        }

        wo.setRoute((Route) cmbRoute.getSelectedItem());
        // A route without a driving day gets the weekday of the delivery date. If the day cannot
        // be loaded from the server, a Day built only from its ID is used instead.
        if (wo.getRoute() != null && wo.getRoute().getDrivingDay() == null) {
            long dayID = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getSQLDate()); //ID is the same as week day
            Day day = null;
            try {
                day = (Day)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(dayID, Day.class);
            } catch (Exception ex) {
                day = new Day(dayID);
            }
            wo.getRoute().setDrivingDay(day);
        }

        wo.setReasonCode((ReasonCode) cmbReasonCode.getSelectedItem());
        wo.setProcessingStockRoom((StockRoom) cmbStockRoom.getSelectedItem());
        wo.setFixedStockRoom(cbFixedStockroom.isSelected());
        mapScreenToObjectAdditionalInfo(wo);
        mapScreenToObjectTerms(wo);
        mapScreenToObjectRepresentaives(wo);
        mapScreenToObjectRemark(wo);
        mapScreenToObjectFinancial(wo);
        // Export fields are written back only when the Axapta integration is enabled.
        if (hasAxapta) {
            mapScreenToObjectAxapta(wo);
        }
    }
    
}
