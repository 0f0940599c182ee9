package obvatia.forms.customer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.forms.MainFrame;
import obvatia.forms.billing.InvoiceFrequencyComboBox;
import obvatia.forms.erp.Erp_I_CustomerTable;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.pwb.CustomerClientDelNoteRemarksDialog;
import obvatia.forms.pwb.LTXSortingMethodComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import java.awt.Frame;

public abstract class JCustomerBasic extends JCustomerInner {


    protected ABSRBBtnGroup rbFrequency;

    protected InvoiceFrequencyComboBox cmbInvoiceFrequency;
    protected ABSRBBtnGroup rbTax;

    protected JABSCheckBox cbPrintTaxOnAppendix;
    protected JABSCheckBox cbLockerManagement;
    protected JABSCheckBox cbCodeUniquely;

    boolean useExtendedCodeUniqueCog;

    protected JABSCheckBox cbCogAllowedOnlyPlpc;
    protected JABSOptionsComboBox cmbEmblemSpecification;
    protected JABSCheckBox cbChargeRepairs;
    protected JABSCheckBox cbChargeRepairsCOG;
    protected JABSCheckBox cbChargeVariableServices;

    protected JABSCheckBox cbAllowVariable;
    protected JABSCheckBox cbAllow;
    protected JABSCheckBox cbAllowCOG;
    protected JABSOptionsComboBox cmbRepairSpecifOnInvoice;

    protected JABSOptionsComboBox cmbRentSpecification;

    protected JABSOptionsComboBox cmbOutScanSort;

    protected QualityGradeComboBox cmbFirstIssueGrade;

    protected QualityGradeComboBox cmbQualityGrade;

    protected QualityGrade qualityGradePriority1;

    public Customer initialCustomer;
    protected int settingBillingTab;
    protected int settingRentSpecification;

    protected int settingEmblemSpecification;


    protected boolean setting1;
    protected boolean setting2;
    protected boolean setting3;
    protected boolean setting4;
    protected boolean setting5;
    protected boolean setting6;
    protected boolean setting7;

    protected JABSCheckBox cbChargeVat;

    protected ClusterComboBox cmbCluster;

    protected boolean settingClusterObligated;

    protected boolean isDefaultValue2;

    protected JABSCheckBox cbInscan;
    protected ABSRBBtnGroup rbInscan;
    protected JABSCheckBox cbNotRegisteredOut;

    protected JABSCheckBox cbAcceptItems;
    protected ABSRBBtnGroup rbReturn;
    protected JABSCheckBox cbAcceptItemsInactive;
    protected ABSRBBtnGroup rbReturnInactive;

    protected JABSOptionsComboBox cmbSortPer;
    protected JABSCheckBox cbPrintSticker;
    protected JABSCheckBox cbPrintWashList;
    protected JABSCheckBox cbPresortCustomer;
    protected JABSCheckBox cbOutscanBulk;
    protected JABSCheckBox cbShowQtyReceived;
    protected JABSOptionsComboBox cmbPrintClientDeliveryNote;

    protected CustomerClientDelNoteRemarksDialog custClientDelNoteRemarkDialog;

    protected JABSOptionsComboBox cmbOutScanSortForResidential;

    protected LTXSortingMethodComboBox cmbLtxSortingMethod;


    protected boolean useFakt;
    protected boolean useLAUNDRYTECHNIX;

    protected int settingInscanBulkAllowed;
    protected boolean fixedSettingInscanBulkAllowed;

    protected boolean fixedSettingAcceptOtherClient;

    protected boolean fixedSettingPresortAllowed;
    protected int settingSpecialClients;
    protected boolean fixedSettingCogAllowOnlyPlpcExt;

    protected boolean priceCogTableDefined;
    
    protected int clientInvoicedBasedOn;

    protected boolean hasCustomerCostSpec;
    
    protected boolean settlementActive;
    
    protected int settingOutRegistration;

    protected boolean hasVariableServices;


    protected void actionNotRegisteredOut() {
        // "Not registered out" rules out the printing, presort, bulk outscan and sort options:
        // they are cleared and locked, and the sort combos are put back to option 0.
        if (cbNotRegisteredOut.isSelected()) {
            cbPrintSticker.setSelected(false);
            cbPrintSticker.setEnabled(false);
            cbPrintWashList.setSelected(false);
            cbPrintWashList.setEnabled(false);
            cbPresortCustomer.setSelected(false);
            cbPresortCustomer.setEnabled(false);
            cbOutscanBulk.setSelected(false);
            cbOutscanBulk.setEnabled(false);
            // Under LAUNDRYTECHNIX the sort-per combo is left alone in both branches.
            if (!useLAUNDRYTECHNIX) {
                cmbSortPer.setSelectedOption(0);
                cmbSortPer.setEnabled(false);
            }
            cmbOutScanSortForResidential.setSelectedOption(0);
            cmbOutScanSortForResidential.setEnabled(false);
        } else {
            // When unticked, the controls are enabled again only at access level 0 and outside
            // mode 3; presort also stays locked while its setting is fixed.
            boolean fullAccess = this.getAccessLevel() == 0;
            boolean inquryMode = this.getMode() == 3;

            boolean enabled = !inquryMode && fullAccess;

            cbPrintSticker.setEnabled(enabled);
            cbPrintWashList.setEnabled(enabled);
            cbPresortCustomer.setEnabled(enabled && !fixedSettingPresortAllowed);
            cbOutscanBulk.setEnabled(enabled);
            if (!useLAUNDRYTECHNIX) {
                cmbSortPer.setEnabled(enabled);
            }
            cmbOutScanSortForResidential.setEnabled(enabled);
        }
        // The delivery note options depend on "not registered out", so they are rebuilt after
        // every change here.
        this.actionInscanRb();
    }

    protected void outscanBulk() {
        this.actionInscanRb();
    }

    protected void actionInscanRb() {
        // Stays 0 while inscan is unticked, so the radio group's value is ignored and only the
        // options not tied to bulk inscan can appear.
        int inscanBulkAllowed = 0;
        if (cbInscan.isSelected()) {
            inscanBulkAllowed = rbInscan.getSelectedValue();
        }
        boolean outscanBulk = cbOutscanBulk.isSelected();
        boolean notRegisteredOut = cbNotRegisteredOut.isSelected();

        int selOption = cmbPrintClientDeliveryNote.getSelectedOption();

        // Option visibility follows the inscan bulk value: 2 needs any bulk value other than 0, 3
        // needs value 2, 5 needs value 2 with neither outscan bulk nor "not registered out", 4
        // needs neither of those, and 1 is hidden only by "not registered out".
        cmbPrintClientDeliveryNote.setOptionVisible(2, inscanBulkAllowed!=0);
        cmbPrintClientDeliveryNote.setOptionVisible(3, inscanBulkAllowed==2);
        cmbPrintClientDeliveryNote.setOptionVisible(5, inscanBulkAllowed==2 && !outscanBulk && !notRegisteredOut);
        cmbPrintClientDeliveryNote.setOptionVisible(4, !outscanBulk && !notRegisteredOut);
        cmbPrintClientDeliveryNote.setOptionVisible(1, !notRegisteredOut);

        // The visible options change below, so the selection is read before and re-applied after;
        // otherwise hiding or showing entries could silently move the selection.
        cmbPrintClientDeliveryNote.setSelectedOption(selOption);
        // Setting the previous option again can fail when that option was just hidden, leaving
        // nothing selected; the first entry is then taken so the combo never stays empty.
        if (cmbPrintClientDeliveryNote.getSelectedIndex()<0) {
            cmbPrintClientDeliveryNote.setSelectedIndex(0);
        }
    }

    protected void actionInscan() {
        // The radio group is usable only while inscan is ticked, and then only if the checkbox
        // itself is enabled or bulk inscan is still open to change: invoicing based on 1, a bulk
        // setting above 0, and that setting not fixed.
        rbInscan.setEnabled((cbInscan.isEnabled()||
                (clientInvoicedBasedOn==1 && (settingInscanBulkAllowed>0) && !fixedSettingInscanBulkAllowed))
                && cbInscan.isSelected());
        // Without inscan the acceptance options are forced to fixed values (accept items and
        // accept inactive items ticked, return value 2) and locked; quantity received and "not
        // registered out" are cleared.
        if (!cbInscan.isSelected()) {
            cbAcceptItems.setSelected(true);
            cbAcceptItems.setEnabled(false);
            rbReturn.setSelectedValue(2);
            rbReturn.setEnabled(false);
            cbShowQtyReceived.setSelected(false);
            cbShowQtyReceived.setEnabled(false);
            cbNotRegisteredOut.setSelected(false);
            cbNotRegisteredOut.setEnabled(false);
            cbAcceptItemsInactive.setSelected(true);
            cbAcceptItemsInactive.setEnabled(false);
        } else {
            // mode 3 is the read-only (inquiry) mode
            cbAcceptItems.setEnabled(!fixedSettingAcceptOtherClient && getMode() != 3);
            cbShowQtyReceived.setEnabled(cbInscan.isEnabled());
            actionAcceptItems();
            // When inscan is turned on, "not registered out" starts from the out registration
            // setting, where value 1 means ticked.
            cbNotRegisteredOut.setSelected(settingOutRegistration==1);
            cbNotRegisteredOut.setEnabled(getMode()!= 3);
        }
        // This order matters: "not registered out" is set first and then its dependent controls
        // are updated; the delivery note options are rebuilt last because they read every flag set
        // above.
        this.actionNotRegisteredOut();
        this.actionCustomerClients();

        if (useLAUNDRYTECHNIX) {
            // The sorting method combo is refreshed with 0 when inscan is ticked and with -1 when
            // it is not.
            cmbLtxSortingMethod.refresh(cbInscan.isSelected()?0:-1);
        }

        actionInscanRb();
    }

    protected void actionAcceptItems() {
        rbReturn.setEnabled(cbAcceptItems.isEnabled() && cbAcceptItems.isSelected());
    }

    protected void actionAcceptItemsInactive() {
        // The group is enabled only if its checkbox is visible, enabled and ticked.
        rbReturnInactive.setEnabled(cbAcceptItemsInactive.isVisible() && cbAcceptItemsInactive.isEnabled() && cbAcceptItemsInactive.isSelected());
        // Return option 2 for inactive items is offered only when special clients is 1, 2, 4 or 5,
        // and only while the group itself is enabled.
        rbReturnInactive.getRBButton(2).setEnabled(rbReturnInactive.isEnabled() &&
                (settingSpecialClients == 1 || settingSpecialClients == 2 || settingSpecialClients == 4 || settingSpecialClients == 5));
    }

    protected boolean isOpenedFromGrid() {
        if (this.getParentDataEntryForm()==null) {
            return false;
        } else {
            // "From the grid" means the parent form is exactly one of the two customer table
            // dialogs; subclasses of them do not count.
            return this.getParentDataEntryForm().getClass().equals(CustomerTable.CustomerDialog.class) || this.getParentDataEntryForm().getClass().equals(Erp_I_CustomerTable.CustomerDialog.class);
        }
    }

    protected void actionRemarksOnClientDeliveryNote() {
        // Any earlier remarks dialog is destroyed and disposed before a new one is made, so only
        // one stays open.
        if (custClientDelNoteRemarkDialog!=null) {
            custClientDelNoteRemarkDialog.actionDestroy();
            custClientDelNoteRemarkDialog.dispose();
        }

        if (isOpenedFromGrid()) {
            // From the grid, the parent dialog is used as owner, so it must be a Frame; otherwise
            // the main frame is the owner.
            custClientDelNoteRemarkDialog = new CustomerClientDelNoteRemarksDialog((Frame)this.getParentDataEntryForm(),(Customer)this.getCurrentObject(), this, clientDelNoteRemarks);
        } else {
            custClientDelNoteRemarkDialog = new CustomerClientDelNoteRemarksDialog(MainFrame.getInstance(),(Customer)this.getCurrentObject(), this, clientDelNoteRemarks);
        }

        custClientDelNoteRemarkDialog.setVisible(true);
        custClientDelNoteRemarkDialog.requestFocus();
    }

    protected void actionChargeRepairsSelected() {

        // Every control used is checked for null, because not every form layout creates them.
        if ((useFakt) && (cmbRepairSpecifOnInvoice!=null) && (cbChargeRepairs!=null) && (cbChargeRepairsCOG!=null) && (cbAllowVariable!=null)) {

            // The repair specification on the invoice can be chosen only if default value 2 is
            // set, some repair charging is ticked, and variable is not ticked.
            cmbRepairSpecifOnInvoice.setEnabled(isDefaultValue2 && (cbChargeRepairs.isSelected() || cbChargeRepairsCOG.isSelected()) && !cbAllowVariable.isSelected());

        }

    }
    protected void actionAllowSelected() {


        cbChargeRepairs.setEnabled(cbAllow.isSelected() && cbAllow.isEnabled());
        // When an allow box is unticked, its charge box is cleared as well as locked, so no charge
        // remains without the allowance.
        if (!cbAllow.isSelected()) {
            cbChargeRepairs.setSelected(false);
        }
        cbChargeRepairsCOG.setEnabled(cbAllowCOG.isSelected() && cbAllowCOG.isEnabled());
        if (!cbAllowCOG.isSelected()) {
            cbChargeRepairsCOG.setSelected(false);
        }

        if (hasVariableServices) {
            cbChargeVariableServices.setEnabled(cbAllowVariable.isSelected() && cbAllowVariable.isEnabled());
            if (!cbAllowVariable.isSelected()) {
                cbChargeVariableServices.setSelected(false);
            }
        }
        
        actionChargeRepairsSelected();

        // An empty first issue grade gets the priority 1 grade; qualityGradePriority1 must not be
        // null here.
        if (cmbFirstIssueGrade.getSelectedItem() == null) {
            cmbFirstIssueGrade.setSelectedItemByID(qualityGradePriority1.getID());
        }

        if (cmbQualityGrade.getSelectedItem() == null) {
            cmbQualityGrade.setDefaultQualityGrade();
        }
    }

    protected void actionAllowSelectedVariable() {
        if (hasVariableServices) {
            cbChargeVariableServices.setEnabled(cbAllowVariable.isSelected() && cbAllowVariable.isEnabled());
            if (!cbAllowVariable.isSelected()) {
                cbChargeVariableServices.setSelected(false);
            }
        }
        if (useFakt) {
            actionChargeRepairsSelected();
            // Ticking variable resets the repair specification to its first entry; otherwise the
            // current index is kept.
            cmbRepairSpecifOnInvoice.setSelectedIndex(cbAllowVariable.isSelected()?0:cmbRepairSpecifOnInvoice.getSelectedIndex());
        }
    }

    protected void actionCodeUniquely() {
        if (!useExtendedCodeUniqueCog) {
            return;
        }

        // Only COG on PLPC can be ticked only when locker management is enabled, codes are unique,
        // the extended setting is not fixed, and a COG price table exists.
        cbCogAllowedOnlyPlpc.setEnabled(cbLockerManagement.isEnabled() && cbCodeUniquely.isSelected() && !fixedSettingCogAllowOnlyPlpcExt && priceCogTableDefined);
        if (!cbCodeUniquely.isSelected()) {
            cbCogAllowedOnlyPlpc.setSelected(false);
        }
    }

    protected boolean getPrintTaxOnAppendixDefaultValue() {

        boolean defaultPrintTaxValue = false;
        boolean settingPrintTaxOnAppendix, settingPrintTaxOnAppendixFixed;
        // Without a customer cost specification, the default is the original customer's tax flag,
        // so initialCustomer must not be null on that path.
        if (!hasCustomerCostSpec) {
            defaultPrintTaxValue = this.initialCustomer.isTaxable();
        } else {
            // Billing tab 1 shows taxability as the VAT checkbox; the other layout shows it as tax
            // radio value 1.
            boolean taxable = settingBillingTab == 1 ? cbChargeVat.isSelected() : rbTax.getSelectedValue() == 1;
            if (!taxable) {
                defaultPrintTaxValue = false;
                cbPrintTaxOnAppendix.setEnabled(false);
            } else {
                settingPrintTaxOnAppendix = ProxyAppServer.getInstance().getBooleanSettingValue("PRINTTAXONAPPENDIX");
                // The setting counts as fixed when it is not used as a default, and then the
                // checkbox is locked.
                settingPrintTaxOnAppendixFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("PRINTTAXONAPPENDIX");
                cbPrintTaxOnAppendix.setEnabled((settingBillingTab == 1 ? cbChargeVat.isEnabled() : rbTax.isEnabled()) && !settingPrintTaxOnAppendixFixed);
                defaultPrintTaxValue = settingPrintTaxOnAppendix;
            }
        }
        return defaultPrintTaxValue;
    }




    protected void refreshByRentSpecification(int nr) {
        int prevOption = cmbEmblemSpecification.getSelectedOption();
        // Option 0 means nothing chosen, so the stored customer's emblem value is used instead of
        // it.
        if (prevOption==0 && initialCustomer!=null) {
            prevOption = initialCustomer.getEmblemSpecification();
        }
        cmbEmblemSpecification.setOptionVisible(1, false);
        cmbEmblemSpecification.setOptionVisible(2, false);
        cmbEmblemSpecification.setOptionVisible(3, false);
        cmbEmblemSpecification.setOptionVisible(4, false);
        // Rent specifications 1 to 3 show emblem options 1 and 2; specifications 4 to 7 show
        // options 3 and 4. Any other value leaves all four hidden.
        if (nr==1 || nr==2 || nr==3) {
            cmbEmblemSpecification.setOptionVisible(1, true);
            cmbEmblemSpecification.setOptionVisible(2, true);
            cmbEmblemSpecification.setSelectedOption(1);
        } else if (nr==4 || nr==5 || nr==6 || nr==7) {
            cmbEmblemSpecification.setOptionVisible(3, true);
            cmbEmblemSpecification.setOptionVisible(4, true);
            cmbEmblemSpecification.setSelectedOption(3);
        }

        // An earlier choice wins over the default of its group if it is still visible; after that
        // come the system setting and then the first entry.
        if (prevOption>0) {
            cmbEmblemSpecification.setSelectedOption(prevOption);
        }

        if (cmbEmblemSpecification.getSelectedItem()==null) {
            cmbEmblemSpecification.setSelectedOption(settingEmblemSpecification);
            if (cmbEmblemSpecification.getSelectedItem()==null) {
                cmbEmblemSpecification.setSelectedIndex(0);
            }
        }
    }

    protected void setRentAndEmblemSpecificationValuesFromSystemSettings() {
        // Defaults are applied only in modes 1 and 4; in other modes the stored values stay
        // untouched.
        if (this.getMode() != 1 && this.getMode() != 4) {
            return;
        }

        boolean noDirectFrequency = false;
        if (settingBillingTab == 1) {
            if (cmbInvoiceFrequency.getSelectedItem()==null) {
                cmbInvoiceFrequency.setDefaultFrequency();
            }

            // A frequency with ID 0 counts as direct; when no frequency can be chosen the result
            // is treated as direct too.
            noDirectFrequency = cmbInvoiceFrequency.getSelectedItem() != null ? ((InvoiceFrequency) cmbInvoiceFrequency.getSelectedItem()).getID()!=0L : false;
        } else if (settingBillingTab == 2) {
            noDirectFrequency = rbFrequency.getSelectedValue() != 1;
        }

        // Any frequency that is not direct forces rent specification 4, both as the selection and
        // as the default.
        if (noDirectFrequency) {
            cmbRentSpecification.setSelectedOption(4);
            cmbRentSpecification.setDefaultOptionValue(4);
        } else {
            cmbRentSpecification.setSelectedOption(settingRentSpecification);
            cmbRentSpecification.setDefaultOptionValue(settingRentSpecification);
        }

        if (cmbRentSpecification.getSelectedItem()==null) {
            cmbRentSpecification.setSelectedIndex(0);
        }

        if (cmbRentSpecification.getSelectedItem()!=null) {
            refreshByRentSpecification(cmbRentSpecification.getSelectedOption());
        } else {
            refreshByRentSpecification(0);
        }

        // The emblem setting replaces what refreshByRentSpecification chose. If it is hidden,
        // option 2 is tried, then the first entry.
        cmbEmblemSpecification.setSelectedOption(settingEmblemSpecification);
        cmbEmblemSpecification.setDefaultOptionValue(settingEmblemSpecification);

        if (cmbEmblemSpecification.getSelectedItem()==null) {
            cmbEmblemSpecification.setSelectedOption(2);
            if (cmbEmblemSpecification.getSelectedItem()==null) {
                cmbEmblemSpecification.setSelectedIndex(0);
            }
        }
    }

    protected void refreshRentSpecificationComboModel(int mode, boolean noDirectFrequency) {

        int prevOp = cmbRentSpecification.getSelectedOption();

        if (!noDirectFrequency) {
            // Mode 3 shows all seven options, so a stored value is always visible when only
            // viewing.
            if (mode == 3) {
                cmbRentSpecification.setOptionVisible(1, true);
                cmbRentSpecification.setOptionVisible(2, true);
                cmbRentSpecification.setOptionVisible(3, true);
                cmbRentSpecification.setOptionVisible(4, true);
                cmbRentSpecification.setOptionVisible(5, true);
                cmbRentSpecification.setOptionVisible(6, true);
                cmbRentSpecification.setOptionVisible(7, true);
            } else {
                cmbRentSpecification.setOptionVisible(1, false);
                cmbRentSpecification.setOptionVisible(2, false);
                cmbRentSpecification.setOptionVisible(3, false);
                cmbRentSpecification.setOptionVisible(4, false);
                cmbRentSpecification.setOptionVisible(5, false);
                cmbRentSpecification.setOptionVisible(6, false);
                cmbRentSpecification.setOptionVisible(7, false);

                if (setting1) {
                    cmbRentSpecification.setOptionVisible(1, true);
                }
                if (setting2) {
                    cmbRentSpecification.setOptionVisible(2, true);
                }
                if (setting3) {
                    cmbRentSpecification.setOptionVisible(3, true);
                }
                if (setting4) {
                    cmbRentSpecification.setOptionVisible(4, true);
                }
                if (setting5) {
                    cmbRentSpecification.setOptionVisible(5, true);
                }
                if (setting6) {
                    cmbRentSpecification.setOptionVisible(6, true);
                }
                // Option 7 needs its setting and no active settlement.
                if (setting7) {
                    cmbRentSpecification.setOptionVisible(7, !settlementActive);
                }
            }

            if (mode == 1) {
                // In mode 1 with no rent option enabled, option 1 is shown so the combo is not
                // empty.
                if (!setting1 && !setting2 && !setting3 && !setting4 && !setting5 && !setting6 && !setting7) {
                    cmbRentSpecification.setOptionVisible(1, true);
                }
            }
        } else {
            cmbRentSpecification.setOptionVisible(1, setting1 || mode == 3);
            cmbRentSpecification.setOptionVisible(2, false);
            cmbRentSpecification.setOptionVisible(3, false);
            cmbRentSpecification.setOptionVisible(4, true);
            cmbRentSpecification.setOptionVisible(5, false);
            cmbRentSpecification.setOptionVisible(6, setting6 || mode == 3);
            cmbRentSpecification.setOptionVisible(7, setting7 && !settlementActive || mode== 3);
        }

        if (!noDirectFrequency) {
            // Option 4 is always visible, whatever the frequency or settings.
            cmbRentSpecification.setOptionVisible(4, true);
        }

        cmbRentSpecification.setSelectedOption(prevOp);
        // The earlier option is shown again so the current record keeps its value, except that
        // option 7 stays hidden during an active settlement.
        cmbRentSpecification.setOptionVisible(prevOp, prevOp !=7 ? true : !settlementActive);

        setRentAndEmblemSpecificationValuesFromSystemSettings();

    }

    protected void actionInvoiceFrequencyUS() {

        Object prevCluster = null;
        if (cmbCluster != null) {
            prevCluster = cmbCluster.getSelectedItem();
        }

        // -1 means not yet known; radio value 1 means direct, which is ID 0, and otherwise the ID
        // is taken from the combo. If the combo is empty, -1 stays and counts as not direct.
        long id = -1;
        if (rbFrequency.getSelectedValue() == 1) {
            id = 0;
        }
        if ((id == -1) && (cmbInvoiceFrequency.getSelectedItem()!=null)) {
            id = ((InvoiceFrequency) cmbInvoiceFrequency.getSelectedItem()).getID();
        }

        if (id != 0) {

            // A frequency that is not direct limits the clusters to that frequency; a cluster is
            // required only if the setting says so.
            if (cmbCluster != null) {
                cmbCluster.refresh(id);
            }

            cmbRentSpecification.setEnabled(cmbOutScanSort.isEnabled());
            refreshRentSpecificationComboModel(this.getMode(), true);

            if (cmbRentSpecification.getSelectedItem() == null) {
                cmbRentSpecification.setSelectedOption(4);
            }
            if (cmbCluster != null) {
                cmbCluster.setNotNull(settingClusterObligated);
            }

        } else {
            // The refresh can change both selections, so they are saved here and put back
            // afterwards.
            int op2 = cmbEmblemSpecification.getSelectedOption();
            int op = cmbRentSpecification.getSelectedOption();

            cmbRentSpecification.setEnabled(cmbOutScanSort.isEnabled());
            refreshRentSpecificationComboModel(this.getMode(), false);

            cmbRentSpecification.setSelectedOption(op);
            cmbEmblemSpecification.setSelectedOption(op2);
            if (cmbEmblemSpecification.getSelectedItem()==null) {
                cmbEmblemSpecification.setSelectedIndex(0);
            }

            if (cmbCluster != null) {
                cmbCluster.setNotNull(false);
            }
        }

        setRentAndEmblemSpecificationValuesFromSystemSettings();

        // The cluster chosen before is selected again after the refresh, as far as it still
        // exists.
        if (cmbCluster != null) {
            cmbCluster.refreshExtraObjectAndSelect(prevCluster);
        }
    }

    protected void refreshInvoiceFreqComboBox() {
        refreshInvoiceFreqComboBox(null);
    }
}
