package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.AccessControllerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.util.HashMap;
import java.util.Locale;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

    private JTabbedPane mainPanel;

    private ABSGridBagPanel gTab;
    private ABSGridBagPanel pwbTab;

    protected HashMap<String, Integer> formControls;

    /**
     * Loads the access rights of the signed-in user for the "Customer" form and applies them to
     * each control. The rights map is keyed by component name, so every setName call must run
     * before the lookup that uses getName(). A control with no entry receives a null right.
     */
    protected void initializeAccessLevels() {
        formControls = new HashMap<String, Integer>();
        try {
            // The empty map assigned above is replaced here; on failure the field is set to null,
            // so callers may see either a map or null afterwards.
            formControls = ProxyAppServer.getInstance().getApplicationAccessMgr().getFormControls(
                    ProxyAppServer.getInstance().getCurrentSysUserID(),
                    "Customer");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            ex.printStackTrace();
            formControls = null;
        }
        // When loading the access map fails, every control keeps the names and rights it had
        // before, and the route stops tab is neither added nor removed.
        if (formControls == null)
            return;

        lblName.setName("lblName");
        lblName.setAccessRights(formControls.get(lblName.getName()));
        lblName.setVisible(true);

        txtName.setName("txtName");
        txtName.setAccessRights(formControls.get(txtName.getName()));
        txtName.setVisible(true);

        lblLegacyCode.setName("lblLegacyCode");
        lblLegacyCode.setAccessRights(formControls.get(lblLegacyCode.getName()));
        lblLegacyCode.setVisible(true);

        txtLegacyCode.setName("txtLegacyCode");
        txtLegacyCode.setAccessRights(formControls.get(txtLegacyCode.getName()));
        txtLegacyCode.setVisible(true);

        lblLegalName.setName("lblLegalName");
        lblLegalName.setAccessRights(formControls.get(lblLegalName.getName()));
        lblLegalName.setVisible(true);

        txtLegalName.setName("txtLegalName");
        txtLegalName.setAccessRights(formControls.get(txtLegalName.getName()));
        txtLegalName.setVisible(true);

        lblAccountReceivable.setName("lblAccountReceivable");
        lblAccountReceivable.setAccessRights(formControls.get(lblAccountReceivable.getName()));
        lblAccountReceivable.setVisible(true);

        srfAccountReceivable.setName("srfAccountReceivable");
        srfAccountReceivable.setAccessRights(formControls.get(srfAccountReceivable.getName()));
        srfAccountReceivable.setVisible(true);

        lblCocNumber.setName("lblCocNumber");
        lblCocNumber.setAccessRights(formControls.get(lblCocNumber.getName()));
        lblCocNumber.setVisible(true);

        txtPnNumber.setName("txtPnNumber");
        txtPnNumber.setAccessRights(formControls.get(txtPnNumber.getName()));
        txtPnNumber.setVisible(true);

        txtCocNumber.setName("txtCocNumber");
        txtCocNumber.setAccessRights(formControls.get(txtCocNumber.getName()));
        txtCocNumber.setVisible(true);

        lblNationalAccount.setName("lblNationalAccount");
        lblNationalAccount.setAccessRights(formControls.get(lblNationalAccount.getName()));
        lblNationalAccount.setVisible(true);

        cmbNationalAccount.setName("cmbNationalAccount");
        cmbNationalAccount.setAccessRights(formControls.get(cmbNationalAccount.getName()));
        cmbNationalAccount.setVisible(true);

        lblMasterAccount.setName("lblMasterAccount");
        lblMasterAccount.setAccessRights(formControls.get(lblMasterAccount.getName()));
        lblMasterAccount.setVisible(true);

        txtMasterAccount.setName("txtMasterAccount");
        txtMasterAccount.setAccessRights(formControls.get(txtMasterAccount.getName()));
        txtMasterAccount.setVisible(true);

        // The tax option buttons at index 1 and 2 receive the same right as the group itself, so
        // they cannot be granted separately.
        if (rbTax != null) {
            rbTax.setName("rbTax");
            rbTax.setAccessRights(formControls.get(rbTax.getName()));
            rbTax.setVisible(true);
            rbTax.getRBButton(1).setAccessRight(formControls.get(rbTax.getName()));
            rbTax.getRBButton(2).setAccessRight(formControls.get(rbTax.getName()));
        }

        // The US billing controls are named with a "US" suffix, so their rights are stored under
        // keys that differ from the field names; the map must use these suffixed keys.
        if (lblState != null) {
            lblState.setName("lblStateUS");
            lblState.setAccessRights(formControls.get(lblState.getName()));
            lblState.setVisible(true);
        }

        if (cmbStates != null) {
            cmbStates.setName("cmbStatesUS");
            cmbStates.setAccessRights(formControls.get(cmbStates.getName()));
            cmbStates.setVisible(true);
        }

        // Checkboxes, buttons and date fields use setAccessRight, while labels, text fields and
        // combos use setAccessRights.
        if (cbCounty != null) {
            cbCounty.setName("cbCountyUS");
            cbCounty.setAccessRight(formControls.get(cbCounty.getName()));
            cbCounty.setVisible(true);
        }

        if (cmbCountyTax != null) {
            cmbCountyTax.setName("cmbCountyUS");
            cmbCountyTax.setAccessRights(formControls.get(cmbCountyTax.getName()));
            cmbCountyTax.setVisible(true);
        }

        if (cbCity != null) {
            cbCity.setName("cbCityUS");
            cbCity.setAccessRight(formControls.get(cbCity.getName()));
            cbCity.setVisible(true);
        }

        if (txtTaxExemptCode != null) {
            txtTaxExemptCode.setName("txtTaxExemptCodeUS");
            txtTaxExemptCode.setAccessRights(formControls.get(txtTaxExemptCode.getName()));
            txtTaxExemptCode.setVisible(true);
        }

        if (cmbCityTax != null) {
            cmbCityTax.setName("cmbCityUS");
            cmbCityTax.setAccessRights(formControls.get(cmbCityTax.getName()));
            cmbCityTax.setVisible(true);
        }

        if (lblCertificate != null) {
            lblCertificate.setName("lblCertificateUS");
            lblCertificate.setAccessRights(formControls.get(lblCertificate.getName()));
            lblCertificate.setVisible(true);
        }

        if (txtCertificate != null) {
            txtCertificate.setName("txtCertificateUS");
            txtCertificate.setAccessRights(formControls.get(txtCertificate.getName()));
            txtCertificate.setVisible(true);
        }

        if (btnOpen != null) {
            btnOpen.setName("btnOpenUS");
            btnOpen.setAccessRight(formControls.get(btnOpen.getName()));
            btnOpen.setVisible(true);
        }

        if (btnGo != null) {
            btnGo.setName("btnGoUS");
            btnGo.setAccessRight(formControls.get(btnGo.getName()));
            btnGo.setVisible(true);
            btnGo.setEnabled(btnGo.isEnabled());
        }

        if (lblCertifRecDate != null) {
            lblCertifRecDate.setName("lblCertifRecDateUS");
            lblCertifRecDate.setAccessRights(formControls.get(lblCertifRecDate.getName()));
            lblCertifRecDate.setVisible(true);
        }

        if (dfCertifRecDate != null) {
            dfCertifRecDate.setName("dfCertifRecDateUS");
            dfCertifRecDate.setAccessRight(formControls.get(dfCertifRecDate.getName()));
            dfCertifRecDate.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtAddress1 != null) {
            billingAddress.txtAddress1.setName("txtAddress1US");
            billingAddress.txtAddress1.setAccessRights(formControls.get(billingAddress.txtAddress1.getName()));
            billingAddress.txtAddress1.setVisible(true);
        }

        if (billingAddress != null && billingAddress.lblAddress1 != null) {
            billingAddress.lblAddress1.setName("lblAddress1US");
            billingAddress.lblAddress1.setAccessRights(formControls.get(billingAddress.lblAddress1.getName()));
            billingAddress.lblAddress1.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtAddress2 != null) {
            billingAddress.txtAddress2.setName("txtAddress2US");
            billingAddress.txtAddress2.setAccessRights(formControls.get(billingAddress.txtAddress2.getName()));
            billingAddress.txtAddress2.setVisible(true);
        }

        if (billingAddress != null && billingAddress.lblAddress2 != null) {
            billingAddress.lblAddress2.setName("lblAddress2US");
            billingAddress.lblAddress2.setAccessRights(formControls.get(billingAddress.lblAddress2.getName()));
            billingAddress.lblAddress2.setVisible(true);
        }

        if (billingAddress != null && billingAddress.lblStreetHouse != null) {
            billingAddress.lblStreetHouse.setName("lblStreetHouseUS");
            billingAddress.lblStreetHouse.setAccessRights(formControls.get(billingAddress.lblStreetHouse.getName()));
            billingAddress.lblStreetHouse.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtHouse != null) {
            billingAddress.txtHouse.setName("txtHouseUS");
            billingAddress.txtHouse.setAccessRights(formControls.get(billingAddress.txtHouse.getName()));
            billingAddress.txtHouse.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtHouseNrExt != null) {
            billingAddress.txtHouseNrExt.setName("txtHouseNrExtUS");
            billingAddress.txtHouseNrExt.setAccessRights(formControls.get(billingAddress.txtHouseNrExt.getName()));
            billingAddress.txtHouseNrExt.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtZipCode != null) {
            billingAddress.txtZipCode.setName("txtZipCodeUS");
            billingAddress.txtZipCode.setAccessRights(formControls.get(billingAddress.txtZipCode.getName()));
            billingAddress.txtZipCode.setVisible(true);
        }

        if (billingAddress != null && billingAddress.lblCity_State_ZipCode != null) {
            billingAddress.lblCity_State_ZipCode.setName("lblCity_State_ZipCodeUS");
            billingAddress.lblCity_State_ZipCode.setAccessRights(formControls.get(billingAddress.lblCity_State_ZipCode.getName()));
            billingAddress.lblCity_State_ZipCode.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtCity != null) {
            billingAddress.txtCity.setName("txtCityUS");
            billingAddress.txtCity.setAccessRights(formControls.get(billingAddress.txtCity.getName()));
            billingAddress.txtCity.setVisible(true);
        }

        if (billingAddress != null && billingAddress.txtCounty != null) {
            billingAddress.txtCounty.setName("txtCountyUS");
            billingAddress.txtCounty.setAccessRights(formControls.get(billingAddress.txtCounty.getName()));
            billingAddress.txtCounty.setVisible(true);
        }

        // Unlike the other billing address fields, this one has no null check, so billingAddress
        // and its txtState must exist whenever the access map loads; otherwise this line throws
        // NullPointerException.
        billingAddress.txtState.setName("txtStateUS");
        billingAddress.txtState.setAccessRights(formControls.get(billingAddress.txtState.getName()));
        billingAddress.txtState.setVisible(true);

        // This button is always enabled here, whatever right it received.
        if (btnCommentOnStatement != null) {
            btnCommentOnStatement.setName("btnCommentOnStatement");
            btnCommentOnStatement.setAccessRight(formControls.get(btnCommentOnStatement.getName()));
            btnCommentOnStatement.setVisible(true);
            btnCommentOnStatement.setEnabled(true);
        }

        if (lblPaymentMethod != null) {
            lblPaymentMethod.setName("lblPaymentMethod");
            lblPaymentMethod.setAccessRights(formControls.get(lblPaymentMethod.getName()));
            lblPaymentMethod.setVisible(true);
        }

        if (rbPaymentMethod != null) {
            rbPaymentMethod.setName("rbPaymentMethod");
            rbPaymentMethod.setAccessRights(formControls.get(rbPaymentMethod.getName()));
            rbPaymentMethod.setVisible(true);
        }

        if (cmbPaymentType != null) {
            cmbPaymentType.setName("cmbPaymentType");
            cmbPaymentType.setAccessRights(formControls.get(cmbPaymentType.getName()));
            cmbPaymentType.setVisible(true);
        }

        if (lblPayByCustomer != null) {
            lblPayByCustomer.setName("lblPayByCustomer");
            lblPayByCustomer.setAccessRights(formControls.get(lblPayByCustomer.getName()));
            lblPayByCustomer.setVisible(true);
        }

        if (srfPayByCustomer != null) {
            srfPayByCustomer.setName("srfPayByCustomer");
            srfPayByCustomer.setAccessRights(formControls.get(srfPayByCustomer.getName()));
            srfPayByCustomer.setVisible(true);
        }

        // Both checks are needed: the table may be absent, and a missing key would throw
        // NullPointerException when the null Integer is unboxed to int on the next line.
        if (deliverySchemesPerStopTable != null && formControls.get("deliverySchemesPerStopTable") != null) {
            int accessLevel = formControls.get("deliverySchemesPerStopTable");
            // access level 2 hides the route stops tab
            if (accessLevel != 2) {
                deliverySchemesPerStopTable.setAccessLevel(accessLevel);
                // The tab is only added while the pane holds fewer than two tabs, so running this
                // method again after an earlier grant does not add the route stops tab a second
                // time.
                if (tabPaneDelScheme.getTabCount() < 2)
                    tabPaneDelScheme.addTab(res.getString("titleRouteStops"), deliverySchemesPerStopTable);
            } else {
                // Removing a component that is not in the pane does nothing, so this is harmless
                // when the tab was never added.
                tabPaneDelScheme.remove(deliverySchemesPerStopTable);
            }
        }
    }

    /**
     * Builds the whole customer screen. The order matters: the resource bundle and system settings
     * must be loaded before any tab is built, because the tab choices and labels below read them.
     */
    protected void jbInit() {
        Locale.getDefault();
        res = ABSResourceBundle.getBundle("Customer_Res");
        acc = new AccessControllerCustomer();

        retrieveSystemSettings();

        // If the combo data fails to load, the error is handled and building goes on, leaving
        // comboFixedInfo as it was before.
        try {
            comboFixedInfo = ProxyAppServer.getInstance().getCustomerMgr().getFixedInfoForCombosInCustomerScreen();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Defaults to false, so a failed company lookup is only logged and the screen is built as
        // for any other company.
        isSMG = false;
        try {
            isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }


        initializeTabGeneral();

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());

        ABSGridBagPanel nPanel = new ABSGridBagPanel();
        nPanel.addComponent(lblNumber, 1, 1);
        nPanel.addComponent(srfCustomer, 1, 2, 1, 1);
        nPanel.addComponent(lblName, 1, 3);
        nPanel.addComponent(txtName, 1, 4, 2, 1);
        nPanel.addComponent(lblLegacyCode, 1, 6);
        nPanel.addComponent(txtLegacyCode, 1, 7);
        northPanel.add(nPanel, BorderLayout.WEST);

        // The current business unit is read before the general tab is built, since buildTabGeneral
        // may depend on it.
        currentBU = ABSSettings.getCurrentBusinessUnit();
        generalTab = buildTabGeneral();

        initializeTabOrdering();
        orderingTab = buildTabOrdering();

        initializeWebPortalTab();
        ABSGridBagPanel webPortalTab = buildTabWebPortal();

        initializeTabDelivery();
        deliveryTab = buildTabDelivery();

        // settingBillingTab selects the billing layout: 0 shows no billing or payment tab, 1 the
        // EU layout and 2 the US layout. The payment panel billingTab2 is created for either
        // layout. Any other positive value creates billingTab2 but neither billing panel, and the
        // billing tab added further down then holds a null panel.
        if (settingBillingTab > 0) {
            billingTab2 = new ABSGridBagPanel();
            if (settingBillingTab == 2) {
                billingTabUS = new JPanel(new BorderLayout());
                initializeTabBillingUS();
            }
            if (settingBillingTab == 1) {
                billingTab = new ABSGridBagPanel();
                initializeTabBillingEU();
            }
            // Runs only after the selected billing tab has been initialized, and only when billing
            // is enabled.
            setRentAndEmblemSpecificationValuesFromSystemSettings();
        }

        initializeTabGarments();

        // Each tab is placed in the NORTH area of a BorderLayout panel so it keeps its preferred
        // height and does not stretch to fill the pane.
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(buildTabGarments(), BorderLayout.NORTH);
        gTab = new ABSGridBagPanel();
        gTab.addFilledComponent(p2, 1, 1, 9, 9, GridBagConstraints.BOTH);
        garmentChargesTab = buildTabGarmentCharges();

        setLayout(new BorderLayout());
        add(northPanel, BorderLayout.NORTH);

        JPanel p = new JPanel(new BorderLayout());
        p.add(orderingTab, BorderLayout.NORTH);

        JPanel p1 = new JPanel(new BorderLayout());
        p1.add(generalTab, BorderLayout.NORTH);

        JPanel p6 = new JPanel(new BorderLayout());
        p6.add(garmentChargesTab, BorderLayout.NORTH);

        JPanel p7 = new JPanel(new BorderLayout());
        p7.add(webPortalTab, BorderLayout.NORTH);

        // The order in which tabs are added sets their order on screen: general, ordering,
        // delivery, garments and garment charges come first, then the optional residential, web
        // portal, billing/payment, special and flex field tabs.
        mainPanel = new JTabbedPane();
        mainPanel.addTab(res.getString("tabGeneral"), p1);
        mainPanel.addTab(res.getString("tabOrdering"), p);
        mainPanel.addTab(res.getString("tabDelivery"), deliveryTab);
        JPanel panelG = new JPanel(new BorderLayout());
        panelG.add(garmentsTab, BorderLayout.NORTH);
        mainPanel.addTab(res.getString("cbGarments_Text"), panelG);

        mainPanel.addTab(res.getString("titleGarmentCharges_Text"), p6);

        pwbTab = new ABSGridBagPanel();
        // initializeTabPWB runs even when usePWB is false; only adding the tabs depends on the
        // flag.
        initializeTabPWB();
        if (usePWB) {
            pwbTab.addFilledComponent(pwbPanel, 1, 1, 9, 9, GridBagConstraints.BOTH);
            mainPanel.addTab(res.getString("tabResidentialServices"), pwbTab);
            mainPanel.addTab(res.getString("tabResidentialLayouts"), pwbLayoutsPanel);
        }
        // The web portal tab is built every time, but it is shown only if at least one of the
        // internet features is switched on.
        if (useLvmInternet || useBklInternet || usePwbInternet) {
            mainPanel.addTab(res.getString("tabWebPortal"), p7);
        }
        if (settingBillingTab > 0) {
            JPanel p4 = new JPanel(new BorderLayout());
            p4.add((settingBillingTab == 1 ? billingTab : billingTabUS), BorderLayout.NORTH);
            mainPanel.addTab(res.getString("tabBilling"), p4);

            JPanel p5 = new JPanel(new BorderLayout());
            p5.add(billingTab2, BorderLayout.NORTH);
            mainPanel.addTab(res.getString("tabPayment"), p5);
        }


        initializeTabSpecial();

        // The special tab is shown when any one of these features is switched on; a new feature
        // that puts controls on specialPanel must also be added to this condition, or its tab will
        // not appear.
        if (useMisInterface || useMicross || useLoadOptimizer || useBatchJob ||
                hasBde || hasEnvServices || useFinPos || useWearerGarmentsBudget || useProteus || isMAL || hasPrintTransportLabelsInAdv ||
                useCRMCustomerNumber || hasExportDelNoteInfo || settingInternalBU || useExportToCSV || useLossForPool || hasInternalCalc || hasRelatedLoanBilling
                || isAMM || hasCGPWorkspots || hasEdiFaktUS || hasCleanroomBatches) {
            mainPanel.addTab(res.getString("tabSpecial"), specialPanel);
        }

        initializeTabFlexFields();
        if (hasFlexFields) {
            JPanel panelFlexComp = jFlexComp.initialize();
            // initialize() may return null, and then no flex fields tab is added.
            if (panelFlexComp != null) {
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(panelFlexComp, BorderLayout.NORTH);
                mainPanel.addTab(res.getString("titleFlexFields"), panel);
            }
        }

        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Returns prevCustomer, the customer as it was before any edits on this screen.
     */
    public Customer getOriginalCustomer() {
        return prevCustomer;
    }

}
