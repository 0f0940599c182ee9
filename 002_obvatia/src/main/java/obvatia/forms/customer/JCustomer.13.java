package obvatia.forms.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.billing.CityCountyComboBox;
import obvatia.forms.billing.InvoiceFrequencyComboBox;
import obvatia.forms.billing.LossChargeTriggerComboBox;
import obvatia.forms.billing.LossGraceSchemeComboBox;
import obvatia.forms.billing.StatesComboBox;
import obvatia.forms.plant.FormLayoutComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.models.customer.CustomerDetailsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ExceptionHandler;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

    /**
     * Builds the US billing tab: reads module and setting flags first, then creates every field,
     * then lays them out on northPanel, the statement and periodical sub-tabs and billingTab2.
     * Fields created only under a flag (cbPrintTaxOnAppendix, the credit card and loss-for-pool
     * fields) stay unset when the flag is off, so later code must check the same flag before using
     * them.
     */
    protected void initializeTabBillingUS() {
        // Unlike the later setting reads, this one has no try/catch, so a failure here aborts the
        // whole tab build.
        int creditSqueezeType = ProxyAppServer.getInstance().getIntegerSettingValue("CREDITSQUEEZETYPE");

        // Defaults to false, so a failed module lookup hides the three fax checkboxes instead of
        // showing them.
        boolean hasFaxLicense = false;
        try {
            hasFaxLicense = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FAXMODULE");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        // Reset to false before the lookup, so a failure leaves cbPrintTaxOnAppendix uncreated and
        // off the layout.
        hasCustomerCostSpec = false;
        try {
            hasCustomerCostSpec = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERCOSTSPEC");
        } catch (Exception ex) {
            // Logged only, with no message to the user, unlike the fax and loss-for-pool module
            // checks.
            ExceptionHandler.handleWithLogOnly(ex, "");
        }

        // useLossForPool is not reset before this call. On failure it keeps whatever value it
        // already had, and that value decides whether the loss-for-pool widgets are built and laid
        // out.
        try {
            useLossForPool = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Every loss-for-pool setting below falls back to 0 or false on failure. A
        // lossForPoolMethod of 0 takes the non-2 branch later, so there is no day spinner.
        try {
            lossForPoolMethod = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLMETHOD");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            lossForPoolMethod = 0;
        }

        try {
            lossForPoolTrigger = ProxyAppServer.getInstance().getIntegerSettingValue("LOSSFORPOOLTRIGGER");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            lossForPoolTrigger = 0;
        }

        try {
            isLossForPoolTriggerDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("LOSSFORPOOLTRIGGER");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            isLossForPoolTriggerDefault = false;
        }

        // Becomes the spinner's start value when lossForPoolMethod is 2. The spinner's range
        // starts at 1, so the 0 fallback falls below its minimum.
        try {
            chargeLossUniquePoolDays = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSUNIQUEPOOLDAYS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            chargeLossUniquePoolDays = 0;
        }

        try {
            chargeLossForPoolItems = ProxyAppServer.getInstance().getIntegerSettingValue("CHARGELOSSFORPOOLITEMS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            chargeLossForPoolItems = 0;
        }

        try {
            isChargeLossForPoolItemsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSFORPOOLITEMS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            isChargeLossForPoolItemsDefault = false;
        }

        try {
            isChargeLossUniquePoolDaysDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSUNIQUEPOOLDAYS");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            isChargeLossUniquePoolDaysDefault = false;
        }

        //invoices

        titleInvoice = new JABSFaddingLabel();
        titleInvoice.setText(res.getString("titleInvoice_Text"));

        lblInvoiceFrequencyRB = new JLabel();
        lblInvoiceFrequencyRB.setText(res.getString("lblFrequency"));

        // The listener is attached right after creation, so the group's value must be set only
        // after this point for the change to reach the listener.
        rbFrequency = new JCustomerInner.FrequencyRBBtnGroup().createABSRBBtnGroup();
        rbFrequency.addPropertyChangeListener(new JCustomerBasic.FrequencyChangeListener());

        lblStatementContactPerson = new JLabel();
        lblStatementContactPerson.setText(res.getString("lblStatementContactPerson_Text"));

        // The email button starts disabled. The item listener enables or disables it to follow the
        // chosen contact person.
        cmbStatementContactPerson = ContactPersonComboBox.createComboBox(true);
        cmbStatementContactPerson.setOptimiseCombo(true);
        cmbStatementContactPerson.setHighlightUnavailableObject(true);
        cmbStatementContactPerson.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblStatementContactPerson.setLabelFor(cmbStatementContactPerson);

        btnLaunchEmailForContactPerson = new JABSButton();
        btnLaunchEmailForContactPerson.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
        btnLaunchEmailForContactPerson.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mail.png"));
        btnLaunchEmailForContactPerson.setToolTipText(res.getString("btnLaunchEmailApp"));
        btnLaunchEmailForContactPerson.addActionListener(ev -> actionOpenMailForContactPerson());
        btnLaunchEmailForContactPerson.setEnabled(false);
        cmbStatementContactPerson.addItemListener(ev -> enableOrDisableEmailBtn());

        // Slot 8 of comboFixedInfo holds a map of layout lists keyed by form type: "IN" feeds the
        // invoice layouts and "ST" the statement layouts. A null map leaves both combos without
        // model data.
        HashMap map = (HashMap) comboFixedInfo.get(8);

        lblInvoiceLayout = new JLabel();
        lblInvoiceLayout.setText(res.getString("lblInvoiceLayout_Text"));

        cmbInvoiceLayout = FormLayoutComboBox.createComboBox();
        cmbInvoiceLayout.setModelData(map == null ? null : (ArrayList) map.get("IN"));
        cmbInvoiceLayout.setPreferredSize(new Dimension(300, 19));
        cmbInvoiceLayout.setNotNull(true);
        lblInvoiceLayout.setLabelFor(cmbInvoiceLayout);

        lblInvoiceCopies = new JLabel();
        lblInvoiceCopies.setText(res.getString("lblInvoiceCopies_Text"));

        sfInvoiceCopies = new JABSSpinField();
        // Copies are limited to 0-9. The statement copies field uses the same range but is not
        // made mandatory.
        sfInvoiceCopies.setMinMaxValues(0, 9);
        sfInvoiceCopies.setNotNull(true);
        lblInvoiceCopies.setLabelFor(sfInvoiceCopies);

        lblMinInvoiceAmount = new JLabel();
        lblMinInvoiceAmount.setText(res.getString("lblMinInvoiceAmount_Text"));

        // Starts at 2 fraction digits and switches to the selected currency's invoice-amount
        // decimals. With no currency selected it keeps 2, so cmbCurrency must exist before this
        // method runs.
        txtMinInvoiceAmount = new JABSRealTextField(9, 2);
        txtMinInvoiceAmount.setFractionDigits(2);
        txtMinInvoiceAmount.setPositive(true);
        if (cmbCurrency.getSelectedItem() != null) {
            txtMinInvoiceAmount.setFractionDigits(((Currency) cmbCurrency.getSelectedItem()).getInvoiceAmountDecimals());
        }
        txtMinInvoiceAmount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtMinInvoiceAmount.setNotNull(true);
        txtMinInvoiceAmount.setName("txtMinInvoiceAmount");
        // Any edit to the minimum amount, including typing, deleting and attribute changes,
        // re-evaluates the per-split-group minimum checkbox. The split-invoice combo triggers the
        // same check.
        txtMinInvoiceAmount.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                enableDisableMinInvPerSplitGroup();
            }

            public void removeUpdate(DocumentEvent e) {
                enableDisableMinInvPerSplitGroup();
            }

            public void changedUpdate(DocumentEvent e) {
                enableDisableMinInvPerSplitGroup();
            }
        });

        lblMinInvoiceAmount.setLabelFor(txtMinInvoiceAmount);

        cbWeeklyMinInvAmount = new JABSCheckBox();
        cbWeeklyMinInvAmount.setText(res.getString("cbWeeklyMinInvAmount"));

        cbSendByEmailDir = new JABSCheckBox();
        cbSendByEmailDir.setText(res.getString("cbSendByEmail_Text"));

        cbSendByFaxDir = new JABSCheckBox();
        cbSendByFaxDir.setText(res.getString("cbSendByFax"));

        btnCommentOnInvoice = new JABSButton();
        btnCommentOnInvoice.setText(res.getString("btnCommentOnInvoice_Text"));
        btnCommentOnInvoice.addActionListener(e -> actionInvoiceComment(1));
        btnCommentOnInvoice.setName("btnCommentOnInvoice");

        btnSpecialCharges = new JABSButton();
        btnSpecialCharges.setText(res.getString("btnSpecialCharges_Text"));
        btnSpecialCharges.addActionListener(e -> actionSpecialCharge());

        titleTaxAuthorities = new JABSFaddingLabel();
        titleTaxAuthorities.setText(res.getString("titleTaxAuthorities_Text"));

        rbTax = new JCustomerInner.TaxRBBtnGroup().createABSRBBtnGroup();
        rbTax.addPropertyChangeListener(new JCustomerBasic.TaxChangeListener());

        // Created only with the CUSTOMERCOSTSPEC module. The layout adds it under the same flag,
        // and any other use must check hasCustomerCostSpec first.
        if (hasCustomerCostSpec) {
            cbPrintTaxOnAppendix = new JABSCheckBox();
            cbPrintTaxOnAppendix.setText(res.getString("lblPrintTaxOnAppendix"));
        }

        lblState = new JABSLabel();
        // Canadian plants using US tax definitions label this field as a province. The trailing
        // spaces pad the label.
        lblState.setText(res.getString(isInCanada && isTaxDefinitionUS ? "lblProvince_Text" : "lblState_Text1") + "       ");
        cmbStates = StatesComboBox.createEmptyComboBox();
        cmbStates.setModelData((ArrayList<States>) comboFixedInfo.get(13));
        cmbStates.setOptimizedCombo(true);
        cmbStates.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        // Changing the tax state reloads the county and city lists for that state. Each combo's
        // previous selection is captured first and restored afterwards, so it survives only if it
        // still appears in the new list.
        cmbStates.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (cmbStates.getSelectedItem() == null) {
                    return;
                }

                // fill an empty billing address state from the selected tax state
                if (billingAddress.txtState.isEnabled() &&
                        !billingAddress.txtState.isFilled()) {
                    billingAddress.txtState.setText(((States) cmbStates.getSelectedItem()).getName());
                }

                Object obj = cmbCountyTax.getSelectedItem();
                cmbCountyTax.refreshCounty(((States) cmbStates.getSelectedItem()).getID(), false);
                cmbCountyTax.setSelectedItem(obj);

                obj = cmbCityTax.getSelectedItem();
                cmbCityTax.refreshCity(((States) cmbStates.getSelectedItem()).getID(), false);
                cmbCityTax.setSelectedItem(obj);

            }
        });
        lblState.setLabelFor(cmbStates);

        cbCounty = new JABSCheckBox();
        cbCounty.setText(res.getString("cbCounty_Text"));
        // The county combo is enabled only when the box is both checked and enabled. It is
        // mandatory then, except for Canadian plants on US tax definitions. The selection is
        // cleared only when the box is unchecked; a checked but disabled box keeps its value.
        cbCounty.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (cbCounty.isSelected() && cbCounty.isEnabled()) {
                    cmbCountyTax.setEnabled(true);
                    // cmbCountyTax is created below, but that still happens before any click can
                    // fire this listener.
                    cmbCountyTax.setNotNull(!isInCanada || !isTaxDefinitionUS);
                } else {
                    cmbCountyTax.setEnabled(false);
                    cmbCountyTax.setNotNull(false);
                    if (!cbCounty.isSelected()) {
                        cmbCountyTax.setSelectedItem(null);
                    }
                }
            }
        });

        cmbCountyTax = CityCountyComboBox.createComboBox();
        cmbCountyTax.setOptimiseCombo(true);
        cmbCountyTax.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        JLabel lblCounty = new JLabel(res.getString("cbCounty_Text"));
        lblCounty.setLabelFor(cmbCountyTax);

        cbCity = new JABSCheckBox();
        cbCity.setText(res.getString("cbCity_Text"));
        // Same rules as the county checkbox, applied to the city combo.
        cbCity.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            if (cbCity.isSelected() && cbCity.isEnabled()) {
                    cmbCityTax.setEnabled(true);
                    cmbCityTax.setNotNull(!isInCanada || !isTaxDefinitionUS);
                } else {
                    cmbCityTax.setEnabled(false);
                    cmbCityTax.setNotNull(false);
                    if (!cbCity.isSelected()) {
                        cmbCityTax.setSelectedItem(null);
                    }
                }
            }
        });
        cmbCityTax = CityCountyComboBox.createComboBox();
        cmbCityTax.setOptimiseCombo(true);
        cmbCityTax.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cmbCityTax.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (cmbCityTax.getSelectedItem() == null) {
                    return;
                }
                // fill an empty billing address city from the selected tax city
                if (billingAddress.txtCity.isEnabled() &&
                        !billingAddress.txtCity.isFilled()) {
                    billingAddress.txtCity.setText(((CityCounty) cmbCityTax.getSelectedItem()).getName());
                }
            }
        });

        // With this combination the county and city fields are hidden completely. Their checkbox
        // listeners then also stop making the combos mandatory.
        if (isInCanada && isTaxDefinitionUS) {
            cbCounty.setVisible(false);
            cbCity.setVisible(false);
            cmbCountyTax.setVisible(false);
            cmbCityTax.setVisible(false);
        }

        JLabel lblCity = new JLabel(res.getString("cbCity_Text"));
        lblCity.setLabelFor(cmbCityTax);

        txtTaxExemptCode = new JABSStringTextField();
        // Limited to 18 characters and forced to upper case.
        txtTaxExemptCode.setNoOfChars(18);
        txtTaxExemptCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtTaxExemptCode.setUppercase(true);

        lblCertificate = new JABSLabel();
        lblCertificate.setText(res.getString("lblCertificate"));

        txtCertificate = new JABSStringTextField();
        txtCertificate.setEditable(true);
        txtCertificate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        btnOpen = new ABSFileChooserButton(true);
        btnOpen.setNoFilter();
        // The file chooser starts at the file-system root for the platform's separator, for
        // example "/" on Unix.
        btnOpen.setStartedLocation(File.separatorChar + "");
        btnOpen.setSyncronizeTextField(txtCertificate);
        btnOpen.setPreferredSize(new Dimension(19, 19));
        btnOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                openFile();
            }
        });

        // Opens the path held in txtCertificate, which the chooser above also writes into.
        btnGo = new JABSOpenButton(getBrowserPath());
        btnGo.setPreferredSize(new Dimension(19, 19));
        btnGo.setTextFieldForFile(txtCertificate);

        lblCertifRecDate = new JABSLabel();
        lblCertifRecDate.setText(res.getString("lblCertifRecDate"));

        dfCertifRecDate = new JABSDateField();
        dfCertifRecDate.setPreferredSize(new Dimension(150, 19));
        // Starts blank instead of showing a default date.
        dfCertifRecDate.clearField();

        //statement
        titleStatement = new JABSFaddingLabel();
        titleStatement.setText(res.getString("titleStatement_Text"));

        lblSendStatement = new JLabel();
        lblSendStatement.setText(res.getString("lblSendStatement_Text"));

        rbSendStatement = new JCustomerInner.SendStatementRBBtnGroup().createABSRBBtnGroup();
        rbSendStatement.addPropertyChangeListener(new JCustomerBasic.SendStatementChangeListener());

        JLabel lblFrequencyStatement = new JLabel(res.getString("lblStatement_frequency"));
        cmbFrequencyStatement = InvoiceFrequencyComboBox.createEmptyComboBox();
        cmbFrequencyStatement.setOptimiseCombo(true);
        cmbFrequencyStatement.setPreferredSize(new Dimension(125, 19));
        lblFrequencyStatement.setLabelFor(cmbFrequencyStatement);

        rbSendStatement.setName("rbSendStatement");
        cmbFrequencyStatement.setName("cmbFrequencyStatement");

        lblStatementLayout = new JLabel();
        lblStatementLayout.setText(res.getString("lblInvoiceLayout_Text"));

        cmbStatementLayout = FormLayoutComboBox.createComboBox();
        cmbStatementLayout.setModelData(map == null ? null : (ArrayList) map.get("ST"));
        cmbStatementLayout.setPreferredSize(new Dimension(300, 19));
        lblStatementLayout.setLabelFor(cmbStatementLayout);

        // Both address panels use the current plant's country for their format.
        billingAddress = new GenericAddressPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry(), true);
        billingAddress.addDocumentListener(new JCustomerBasic.MyDocumentListener());
        // The zip code is remembered when the field gains focus and passed to
        // fillDefaultPostalInfo when focus leaves it. The two address panels share
        // saveLastZipcode, which works because only one field holds focus at a time.
        billingAddress.txtZipCode.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                saveLastZipcode = billingAddress.txtZipCode.getText();
            }

            public void focusLost(java.awt.event.FocusEvent evt) {
                fillDefaultPostalInfo(billingAddress, saveLastZipcode);
            }
        });

        cbSendByEmailStat = new JABSCheckBox();
        cbSendByEmailStat.setText(res.getString("cbSendByEmail_Text"));
        cbSendByEmailStat.setName("cbSendByEmailStat");

        cbSendByFaxStat = new JABSCheckBox();
        cbSendByFaxStat.setText(res.getString("cbSendByFax"));
        cbSendByFaxStat.setName("cbSendByFaxStat");

        cbAttachInvoice = new JABSCheckBox();
        cbAttachInvoice.setText(res.getString("cbAttachInvoice_Text"));
        cbAttachInvoice.setName("cbAttachInvoice");

        cbStatementPerCustomer = new JABSCheckBox();
        cbStatementPerCustomer.setText(res.getString("cbStatementPerCustomer_Text"));
        cbStatementPerCustomer.setName("cbStatementPerCustomer");

        lblStatementCopies = new JLabel();
        lblStatementCopies.setText(res.getString("lblStatementCopies_Text"));

        sfStatementCopies = new JABSSpinField();
        sfStatementCopies.setMinMaxValues(0, 9);
        lblStatementCopies.setLabelFor(sfStatementCopies);

        btnCommentOnStatement = new JABSButton();
        btnCommentOnStatement.setText(res.getString("btnCommentOnStatement_Text"));
        btnCommentOnStatement.addActionListener(e -> actionStatementComment(2));
        btnCommentOnStatement.setName("btnCommentOnStatement");

        //periodical
        titlePeriodical = new JABSFaddingLabel();
        titlePeriodical.setText(res.getString("titlePeriodical_Text"));

        try {
            // isBDE and isAUS keep their earlier values if the database code lookup fails. isBDE
            // turns off combo optimisation for the invoice frequency combo.
            isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        lblInvoiceFrequency = new JLabel();
        lblInvoiceFrequency.setText(res.getString("lblFrequency"));

        cmbInvoiceFrequency = InvoiceFrequencyComboBox.createEmptyComboBox();
        if (!isBDE) {
            cmbInvoiceFrequency.setOptimiseCombo(true);
        } else {
            cmbInvoiceFrequency.setOptimiseCombo(false);
        }
        cmbInvoiceFrequency.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbInvoiceFrequency.setNotNull(true);
        cmbInvoiceFrequency.setName("cmbInvoiceFrequency");
        lblInvoiceFrequency.setLabelFor(cmbInvoiceFrequency);
        cmbInvoiceFrequency.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionInvoiceFrequencyUS();
            }
        });

        lblCluster = new JLabel();
        lblCluster.setText(res.getString("lblCluster_Text"));
        cmbCluster = ClusterComboBox.createComboBox(true);
        cmbCluster.setHighlightUnavailableObject(true);
        cmbCluster.setOptimizedCombo(true);
        cmbCluster.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // settingClusterObligated keeps its earlier value if the lookup fails, and that value
        // decides whether a cluster is mandatory.
        try {
            settingClusterObligated = ProxyAppServer.getInstance().getBooleanSettingValue("CLUSTEROBLIGATED");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        cmbCluster.setNotNull(settingClusterObligated);

        lblCluster.setLabelFor(cmbCluster);

        lblSplitInvoice = new JLabel();
        lblSplitInvoice.setText(res.getString("lblSplitInvoice_Text"));
        cmbSplitInvoice = new JCustomerInner.SplitInvoicesComboModel().createComboBox();
        cmbSplitInvoice.setNotNull(true);
        cmbSplitInvoice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // Changing the split option re-evaluates the per-split-group minimum checkbox, the same as
        // editing the minimum amount.
        cmbSplitInvoice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                enableDisableMinInvPerSplitGroup();
            }
        });

        lblSplitInvoice.setLabelFor(cmbSplitInvoice);

        cbMinInvoicePerCostCenter = new JABSCheckBox(res.getString("cbMinInvoicePerCostCenter"));

        lblSendInvoiceTo = new JLabel();
        lblSendInvoiceTo.setText(res.getString("lblSendInvoiceTo_text"));

        rbSendInvoiceTo = new JCustomerInner.SendInvoiceToRBBtnGroup().createABSRBBtnGroup();
        rbSendInvoiceTo.addPropertyChangeListener(new JCustomerBasic.SendInvoiceToChangeListener());

        lblExtraname1 = new JLabel();
        lblExtraname1.setText(res.getString("lblExtraname1"));

        txtExtraname1 = new JABSStringTextField();
        txtExtraname1.setNoOfChars(40);

        lblExtraname2 = new JLabel();
        lblExtraname2.setText(res.getString("lblExtraname2"));

        txtExtraname2 = new JABSStringTextField();
        txtExtraname2.setNoOfChars(40);

        // This second billing address is the one shown on the periodical tab. It has the same
        // document and zip-code handling as the statement address.
        billingAddress2 = new GenericAddressPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry(), true);
        billingAddress2.addDocumentListener(new JCustomerBasic.MyDocumentListener());
        billingAddress2.txtZipCode.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                saveLastZipcode = billingAddress2.txtZipCode.getText();
            }

            public void focusLost(java.awt.event.FocusEvent evt) {
                fillDefaultPostalInfo(billingAddress2, saveLastZipcode);
            }
        });

        cbSendByEmail = new JABSCheckBox();
        cbSendByEmail.setText(res.getString("cbSendByEmail_Text"));

        cbSendByFax = new JABSCheckBox();
        cbSendByFax.setText(res.getString("cbSendByFax"));

        cbConsolidatedReportInvoice = new JABSCheckBox();
        cbConsolidatedReportInvoice.setText(res.getString("cbConsolidatedReportInvoice_Text"));

        cbConsolidatedInvoices = new JABSCheckBox();
        cbConsolidatedInvoices.setText(res.getString("cbConsolidatedInvoice_Text"));
        cbConsolidatedInvoices.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Marks the checkbox as changed by the user before running the handler, so later
                // code can tell a user change from a programmatic one.
                isCbConsolidatedInvoicesChanged = true;
                actionConsolidatedInvoicesSelect();
            }
        });

        btnAppendixes = new JABSButton();
        btnAppendixes.setText(res.getString("btnAppendixes_Text"));
        btnAppendixes.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Passes true only when the first frequency radio button, value 1, is selected.
                actionInvoiceAppendix(rbFrequency.getSelectedValue() == 1);
            }
        });
        btnAppendixes.setPreferredSize(new Dimension(150, 23));

        cbUseCoverPage = new JABSCheckBox();
        cbUseCoverPage.setText(res.getString("cbUseCoverPage_Text"));
        cbUseCoverPage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionUseCoverPageSelect(true);
            }
        });

        btnCoverPageAddress = new JButton();
        btnCoverPageAddress.setText(res.getString("btnCoverPageAddress"));
        btnCoverPageAddress.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionCoverPageAddress();
            }
        });

        //payment

        titlePayment = new JABSFaddingLabel();
        titlePayment.setText(res.getString("titlePayment_Text"));

        lblPaymentMethod = new JABSLabel();
        lblPaymentMethod.setText(res.getString("lblPaymentMethod_Text"));

        rbPaymentMethod = new JCustomerInner.PaymentMethodRBBtnGroup().createABSRBBtnGroup();
        rbPaymentMethod.addPropertyChangeListener(new JCustomerBasic.PaymentMethodChangeListener());

        cmbPaymentType = new JCustomerInner.PaymentTypeComboModel().createComboBox();
        cmbPaymentType.setPreferredSize(new Dimension(200, 19));
        // On a payment type change, the EDI check runs before the US-specific handling.
        cmbPaymentType.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                actionCheckEdiFaktMethod();
                actionPaymentTypeUSSelected();
            }
        });
        lblPaymentMethod.setLabelFor(cmbPaymentType);

        lblPayByCustomer = new JABSLabel();
        lblPayByCustomer.setText(res.getString("lblPayByCustomer_Text"));

        srfPayByCustomer = new JABSPayByCustomerSearchField();
        srfPayByCustomer.setPreferredSize(new Dimension(200, 19));
        srfPayByCustomer.getAccessibleContext().setAccessibleName(res.getString("lblPayByCustomer_Text"));
        srfPayByCustomer.setChangeBackgroundColorOnInactive(true);

        cbPayByCustomer = new JABSCheckBox();
        cbPayByCustomer.setText(res.getString("cbPayByCustomer"));
        cbPayByCustomer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // This only does something in mode 2. Checking "pay by customer" forces payment
                // method 2 and locks the method radio group. Unchecking it unlocks the group but
                // does not restore the earlier method.
                if (getMode() == 2) {
                    if (cbPayByCustomer.isSelected()) {
                        rbPaymentMethod.setSelectedValue(2);
                    }
                    // Payment type option 7 is hidden while pay-by-customer is checked. This
                    // happens only when the debtor is the customer itself, or is another customer
                    // whose own payment method is 7. If there is no debtor, the option is left
                    // unchanged.
                    if (initialCustomer.getDebtor() != null) {
                        if (initialCustomer.getDebtor().getID() == initialCustomer.getID() ||
                                (initialCustomer.getDebtor().getID() != initialCustomer.getID() &&
                                        initialCustomer.getDebtor().getPaymentMethod() == 7)) {
                            cmbPaymentType.setOptionVisible(7, !cbPayByCustomer.isSelected());
                        }
                    }
                    rbPaymentMethod.setEnabled(!cbPayByCustomer.isSelected());
                }
            }
        });

        lblPaymentTerms = new JLabel();
        lblPaymentTerms.setText(res.getString("lblPaymentTerms_Text"));

        cmbPaymentTerms = PaymentTermsComboBox.createEmptyComboBox();
        cmbPaymentTerms.setModelData((ArrayList) comboFixedInfo.get(7));
        cmbPaymentTerms.setPreferredSize(new Dimension(200, 19));
        cmbPaymentTerms.setName("cmbPaymentTerms");
        lblPaymentTerms.setLabelFor(cmbPaymentTerms);

        lblCreditSqueeze = new JLabel();
        lblCreditSqueeze.setText(res.getString("lblCreditSqueeze_Text"));
        // Type 1 keeps the credit-squeeze label and type 2 relabels it as a payment discount. Any
        // other value keeps the default text.
        if (creditSqueezeType == 1) {
            lblCreditSqueeze.setText(res.getString("lblCreditSqueeze_Text"));
        } else if (creditSqueezeType == 2) {
            lblCreditSqueeze.setText(res.getString("lblPaymentDiscount"));
        }

        txtCreditSqueeze = new JABSRealTextField();
        txtCreditSqueeze.setNoOfChars(5);
        txtCreditSqueeze.setFractionDigits(2);
        txtCreditSqueeze.setPositive(true);
        lblCreditSqueeze.setLabelFor(txtCreditSqueeze);

        cbCreditSqueeze = new JABSCheckBox();
        // The checkbox text is built from the label text just chosen, so the label must be set
        // first.
        cbCreditSqueeze.setText(lblCreditSqueeze.getText() + " " + res.getString("lblSpecific"));
        cbCreditSqueeze.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                actionSpecificCreditSqueeze();
            }
        });

        titleFinancialCharge = new JABSFaddingLabel();
        titleFinancialCharge.setText(res.getString("titleFinancialCharge_Text"));

        cbFinancialCharge = new JABSCheckBox();
        cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text"));
        cbFinancialCharge.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cbFinancialCharge.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The days spinner can be edited only when financial charge is checked and
                // enabled, and the aging method is not 3. Method 3 always keeps it disabled.
                if (cbFinancialCharge.isSelected() && cbFinancialCharge.isEnabled()) {
                    // settingAragingMethod is assigned after this listener is created, but before
                    // any click can run it.
                    if (settingAragingMethod == 3) {
                        sfFinancialChargeDays.setEnabled(false);
                    } else {
                        sfFinancialChargeDays.setEnabled(true);
                    }
                } else {
                    sfFinancialChargeDays.setEnabled(false);
                }
            }
        });
        cbFinancialCharge.setName("cbFinancialCharge");

        // This read has no try/catch. Aging method 1 means days: range 0-999 in steps of 15. Other
        // methods use 0-99 in steps of 1, and the label shows months except for methods 1 and 3.
        settingAragingMethod = ProxyAppServer.getInstance().getIntegerSettingValue("ARAGINGMETHOD");
        sfFinancialChargeDays = new JABSSpinField();
        sfFinancialChargeDays.setMinMaxValues(0, settingAragingMethod == 1 ? 999 : 99);
        sfFinancialChargeDays.setSpinStep(settingAragingMethod == 1 ? 15 : 1);
        sfFinancialChargeDays.setName("sfFinancialChargeDays");

        lblFinancialChargeDays = new JLabel();
        lblFinancialChargeDays.setText(settingAragingMethod == 1 || settingAragingMethod == 3 ? res.getString("lblFinancialChargeDays_Text") : res.getString("lblFinancialChargeMonth_Text"));
        lblFinancialChargeDays.setLabelFor(sfFinancialChargeDays);

        lblPutOn = new JLabel();
        lblPutOn.setText(res.getString("lblPutOn_Text"));

        rbPutOn = new JCustomerInner.PutOnRBBtnGroup().createABSRBBtnGroup();

        // sepa payment type fields
        lblSEPAAuthorizationNumber = new JLabel();
        lblSEPAAuthorizationNumber.setText(res.getString("lblSEPAAuthorizationNumber"));

        txtSEPAAuthorizationNumber = new JABSTextField();
        txtSEPAAuthorizationNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtSEPAAuthorizationNumber.setNoOfChars(35);
        lblSEPAAuthorizationNumber.setLabelFor(txtSEPAAuthorizationNumber);

        lblSEPAEndDate = new JLabel();
        lblSEPAEndDate.setText(res.getString("lblSEPAEndDate"));

        dfSEPAEndDate = new JABSDateField();
        lblSEPAEndDate.setLabelFor(dfSEPAEndDate);

        titleCreditInformation = new JABSFaddingLabel();
        titleCreditInformation.setText(res.getString("titleCreditInformation_Text"));

        lblCreditLimit = new JLabel();
        lblCreditLimit.setText(res.getString("lblCreditLimit_Text"));

        txtCreditLimit = new JABSRealTextField(12, 2);
        txtCreditLimit.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblCreditLimit.setLabelFor(txtCreditLimit);

        lblDelinquentAfter = new JLabel();
        lblDelinquentAfter.setText(res.getString("lblDelinquentAfter_Text"));

        sfDelinquentAfter = new JABSSpinField();
        // Delinquency is counted in days from 0 to 999, stepping by 15 (15, 30, 45 and so on).
        sfDelinquentAfter.setMinMaxValues(0, 999);
        sfDelinquentAfter.setSpinStep(15);
        lblDelinquentAfter.setLabelFor(sfDelinquentAfter);

        lblCollectionResponsible = new JLabel();
        lblCollectionResponsible.setText(res.getString("lblCollectionResponsible_Text"));
        srfCollectionResponsible = new JABSEmployeeSearchField("Customer");
        srfCollectionResponsible.setFilterForActivePlantAndDialog(true);
        srfCollectionResponsible.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfCollectionResponsible.setChangeBackgroundColorOnInactive(true);
        srfCollectionResponsible.getAccessibleContext().setAccessibleName(res.getString("lblCollectionResponsible_Text"));

        try {
            hasCreditCardInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CREDITCARDINTERFACE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // This stays null without the credit card module. The layout adds it only under the same
        // flag.
        JScrollPane scrollPaneCreditCardInfo = null;
        if (hasCreditCardInterface) {
            titleCreditCardInfo = new JABSFaddingLabel();
            titleCreditCardInfo.setText(res.getString("titleCreditCardInterface_Text"));

            lblCreditCardPayment = new JLabel();
            lblCreditCardPayment.setText(res.getString("lblCreditCardPayment_Text"));

            rbCreditCardPayment = new CustomerDetailsTableModel.CreditCardGeneratePaymentRBBtnGroup().createABSRBBtnGroup();

            lblCreditCardProfileNumber = new JLabel();
            lblCreditCardProfileNumber.setText(res.getString("lblCreditCardProfileNumber_Text"));

            txtCreditCardProfileNumber = new JCustomerInner.MyStringTextField();
            txtCreditCardProfileNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtCreditCardProfileNumber.setNoOfChars(22);
            lblCreditCardProfileNumber.setLabelFor(txtCreditCardProfileNumber);

            lblCreditCardInternalInfo = new JLabel();
            lblCreditCardInternalInfo.setText(res.getString("lblCreditCardInternalInfo_Text"));

            txtCreditCardInternalInfo = new JABSTextArea();
            txtCreditCardInternalInfo.setNoOfChars(4000);
            txtCreditCardInternalInfo.setMaxCharsPerLine(4000);
            txtCreditCardInternalInfo.setWrapStyleWord(true);
            txtCreditCardInternalInfo.setCaretPosition(0);
            lblCreditCardInternalInfo.setLabelFor(txtCreditCardInternalInfo);
            scrollPaneCreditCardInfo = new JScrollPane(txtCreditCardInternalInfo);
            // These are the ScrollPaneConstants values: 30 means horizontal never and 20 means
            // vertical as needed, so long text wraps by word instead of scrolling sideways.
            scrollPaneCreditCardInfo.setHorizontalScrollBarPolicy(30);
            scrollPaneCreditCardInfo.setVerticalScrollBarPolicy(20);
            scrollPaneCreditCardInfo.setPreferredSize(ABSGridBagPanel.HUGE_10_FIELD);
        }

        if (useLossForPool) {
            cbChargeLossForPoolAfterXDays = new JABSCheckBox();
            cbChargeLossForPoolAfterXDays.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The day spinner exists only for method 2, so it is touched only in that
                    // case. It stays disabled when the unique-pool-days value is fixed.
                    if (lossForPoolMethod == 2) {
                        sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected() && !isFixedChargeLossUniquePoolDays);
                    }
                    // cmbLossChargeTrigger is created further down in this block, before any click
                    // can reach this listener.
                    cmbLossChargeTrigger.setEnabled(cbChargeLossForPoolAfterXDays.isSelected());
                }
            });

            if (lossForPoolMethod == 2) {
                sfChargeLossForPoolNoDays = new JABSSpinField();
                // The range starts at 1 while the fallback setting value is 0, so the start value
                // may fall below the minimum.
                sfChargeLossForPoolNoDays.setMinMaxValues(1, 999);
                sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);

                lblChargeLossForPoolNoDays = new JLabel();
                lblChargeLossForPoolNoDays.setText(res.getString("lblChargeLossForPoolDays"));
                cbChargeLossForPoolAfterXDays.setText(res.getString("cbChargeLossForPoolAfter_Text"));
            }else{
                cbChargeLossForPoolAfterXDays.setText(res.getString("cbChargeLossForPoolAfter_Text2"));
            }

            lblLossGraceScheme = new JLabel(res.getString("lblLossGraceScheme"));
            cmbLossGraceScheme = LossGraceSchemeComboBox.createComboBox();
            cmbLossGraceScheme.setPreferredSize(new Dimension(200, 17));

            cmbLossChargeTrigger = LossChargeTriggerComboBox.createComboBox();
            cmbLossChargeTrigger.setPreferredSize(new Dimension(200, 17));
            // Keeps the trigger options in their supplied order instead of sorting them.
            cmbLossChargeTrigger.setSortingAllowed(false);
        }

        ABSGridBagPanel northPanel = new ABSGridBagPanel();

        // Grid positions are given as row, column, then width and height. The invoice block uses
        // columns 1-4 and the tax block columns 5-11.
        northPanel.addFilledComponent(titleInvoice, 1,1,4,1, GridBagConstraints.HORIZONTAL);

        northPanel.addFilledComponent(titleTaxAuthorities, 1,5,7,1, GridBagConstraints.HORIZONTAL);

        northPanel.addComponent(lblInvoiceFrequencyRB, 2, 1);
        northPanel.addComponent(rbFrequency.getRBButton(1), 2, 2, 2, 1);
        northPanel.addAnchoredComponent(rbFrequency.getRBButton(2), 2, 4, GridBagConstraints.CENTER);

        northPanel.addComponent(lblStatementContactPerson, 3,1);
        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addFilledComponent(cmbStatementContactPerson, 1,1,3,1, GridBagConstraints.HORIZONTAL);
        panel.addComponent(btnLaunchEmailForContactPerson, 1,4);
        northPanel.addFilledComponent(panel, 3, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        northPanel.addComponent(lblInvoiceLayout, 4, 1);
        northPanel.addFilledComponent(cmbInvoiceLayout, 4, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        northPanel.addComponent(lblInvoiceCopies, 5, 1);
        northPanel.addComponent(sfInvoiceCopies, 5, 2);
        northPanel.addComponent(cbSendByEmailDir, 5, 3);

        northPanel.addComponent(lblMinInvoiceAmount, 6, 1);
        northPanel.addComponent(txtMinInvoiceAmount, 6, 2);
        // The fax checkboxes are created regardless of the license, but they are added to the
        // layout only when the fax module is present.
        if (hasFaxLicense) {
            northPanel.addComponent(cbSendByFaxDir, 6, 3);
        }

        northPanel.addFilledComponent(btnCommentOnInvoice, 5, 4, 1,1, GridBagConstraints.HORIZONTAL);
        northPanel.addFilledComponent(btnSpecialCharges, 6, 4, 1,1, GridBagConstraints.HORIZONTAL);


        northPanel.addComponent(rbTax.getRBButton(1), 2, 5, 1, 1);
        northPanel.addComponent(lblState, 2, 6, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0));
        northPanel.addComponent(cmbStates, 2, 7, 1, 1);
        if (hasCustomerCostSpec) {
            northPanel.addComponent(cbPrintTaxOnAppendix, 3, 5, 1, 1);
        }
        northPanel.addComponent(cbCounty, 3, 6, 1, 1);
        northPanel.addComponent(cmbCountyTax, 3, 7, 1, 1);
        northPanel.addComponent(cbCity, 4, 6, 1, 1);
        northPanel.addComponent(cmbCityTax, 4, 7, 1, 1);
        northPanel.addComponent(rbTax.getRBButton(2), 5, 5, 2, 1);
        northPanel.addComponent(txtTaxExemptCode, 5, 7, 1, 1);
        northPanel.addComponent(lblCertificate, 5, 8, 1, 1);
        northPanel.addComponent(txtCertificate, 5, 9, 1, 1);
        btnOpen.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/RptOpen.gif"));
        btnGo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif"));
        northPanel.addAnchoredComponent(btnOpen, 5, 10, 1, 1, GridBagConstraints.WEST);
        northPanel.addAnchoredComponent(btnGo, 5, 11, 1, 1, GridBagConstraints.WEST);
        northPanel.addComponent(cbConsolidatedReportInvoice, 6, 5, 2, 1);
        northPanel.addComponent(lblCertifRecDate, 6, 8, 1, 1);
        northPanel.addComponent(dfCertifRecDate, 6, 9, 1, 1);

        northPanel.addFilledComponent(btnAppendixes, 7, 4, 1, 1, GridBagConstraints.HORIZONTAL);
        // The checkbox, optional day spinner and label sit in a gap-free flow panel so they read
        // as one line inside a single grid cell.
        if (useLossForPool) {
            JPanel panelChargeForPool = new JPanel(new FlowLayout(FlowLayout.LEFT));
            ((FlowLayout)panelChargeForPool.getLayout()).setVgap(0);
            ((FlowLayout)panelChargeForPool.getLayout()).setHgap(0);
            panelChargeForPool.add(cbChargeLossForPoolAfterXDays);
            if (lossForPoolMethod == 2) {
                panelChargeForPool.add(sfChargeLossForPoolNoDays);
                panelChargeForPool.add(lblChargeLossForPoolNoDays);
            }
            northPanel.addComponent(panelChargeForPool, 7, 5, 5, 1);
            northPanel.addComponent(cmbLossChargeTrigger, 7, 8, 2, 1);
            northPanel.addComponent(lblLossGraceScheme, 8, 5, 1, 1);
            northPanel.addComponent(cmbLossGraceScheme, 8, 6, 3, 1);
        }

        tabbedPaneBilling = new JTabbedPane();
        ABSGridBagPanel statementTab = new ABSGridBagPanel();
        statementTab.addFilledComponent(titleStatement, 1, 1, 6, 1, GridBagConstraints.HORIZONTAL);

        statementTab.addComponent(lblSendStatement, 2,1);
        statementTab.addComponent(rbSendStatement.getRBButton(1), 2,2);
        statementTab.addFilledComponent(cmbFrequencyStatement, 2,3,2,1, GridBagConstraints.HORIZONTAL);
        statementTab.addComponent(rbSendStatement.getRBButton(2), 3,2);
        statementTab.addComponent(rbSendStatement.getRBButton(3), 4,2);

        statementTab.addComponent(lblStatementLayout, 5, 1);
        statementTab.addFilledComponent(cmbStatementLayout, 5, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        billingAddress.setComponentsOnPanel(statementTab, 6,1,4);

        statementTab.addComponent(cbSendByEmailStat, 2, 5, 2, 1);
        if (hasFaxLicense) {
            statementTab.addComponent(cbSendByFaxStat, 3, 5, 2, 1);
        }
        statementTab.addComponent(cbAttachInvoice, 4, 5, 2, 1);
        statementTab.addComponent(cbStatementPerCustomer, 5, 5, 2, 1);

        statementTab.addComponent(lblStatementCopies, 6, 5, 1, 1);
        statementTab.addComponent(sfStatementCopies, 6, 6, 1, 1);
        statementTab.addFilledComponent(btnCommentOnStatement, 7, 5, 1, 1, GridBagConstraints.HORIZONTAL);

        ABSGridBagPanel periodicalTab = new ABSGridBagPanel();
        periodicalTab.addFilledComponent(titlePeriodical, 1, 1, 6, 1, GridBagConstraints.HORIZONTAL);

        periodicalTab.addComponent(lblInvoiceFrequency, 2, 1);
        periodicalTab.addFilledComponent(cmbInvoiceFrequency, 2, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        periodicalTab.addComponent(lblCluster, 3, 1);
        periodicalTab.addFilledComponent(cmbCluster, 3, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        periodicalTab.addComponent(lblSplitInvoice, 4, 1);
        periodicalTab.addFilledComponent(cmbSplitInvoice, 4, 2, 3, 1, GridBagConstraints.HORIZONTAL);

        periodicalTab.addComponent(cbMinInvoicePerCostCenter, 4, 5, 2, 1);

        periodicalTab.addComponent(lblSendInvoiceTo, 5,1);
        periodicalTab.addComponent(rbSendInvoiceTo.getRBButton(1), 5, 2, 1, 1);
        periodicalTab.addAnchoredComponent(rbSendInvoiceTo.getRBButton(0), 5, 3, 2, 1, GridBagConstraints.CENTER);

        periodicalTab.addComponent(lblExtraname1, 6,1);
        periodicalTab.addFilledComponent(txtExtraname1, 6, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        periodicalTab.addComponent(lblExtraname2, 7,1);
        periodicalTab.addFilledComponent(txtExtraname2, 7, 2, 3, 1, GridBagConstraints.HORIZONTAL);
        billingAddress2.setComponentsOnPanel(periodicalTab, 8,1,4);

        periodicalTab.addComponent(cbSendByEmail, 5, 5, 2, 1);
        if (hasFaxLicense) {
            periodicalTab.addComponent(cbSendByFax, 6, 5, 2, 1);
        }
        periodicalTab.addComponent(cbConsolidatedInvoices, 7, 5, 2, 1);
        periodicalTab.addComponent(cbUseCoverPage, 8, 5, 1, 1);
        periodicalTab.addComponent(btnCoverPageAddress, 8, 6, 1, 1);

        tabbedPaneBilling.addTab(res.getString("tabStatement"), statementTab);
        tabbedPaneBilling.addTab(res.getString("titlePeriodical_Text"), periodicalTab);

        billingTabUS.add(northPanel, BorderLayout.WEST);
        billingTabUS.add(tabbedPaneBilling, BorderLayout.SOUTH);

        //payment part
        billingTab2.addFilledComponent(titlePayment, 1, 1, 5, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(lblPaymentMethod, 2, 1, 1, 1);
        billingTab2.addComponent(rbPaymentMethod.getRBButton(1), 2, 2, 2, 1);
        billingTab2.addFilledComponent(rbPaymentMethod.getRBButton(2), 2, 4, 2, 1,  GridBagConstraints.HORIZONTAL);
        billingTab2.addFilledComponent(cmbPaymentType, 3, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        // iddxx tracks the running row on the payment side. A post-increment on the last component
        // of a row moves to the next row, so inserting a row here shifts everything below it.
        int iddxx = 4;
        billingTab2.addFilledComponent(lblPayByCustomer, iddxx, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addFilledComponent(srfPayByCustomer, iddxx++, 3, 3, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(lblPaymentTerms, iddxx, 1, 1, 1);
        billingTab2.addFilledComponent(cmbPaymentTerms, iddxx++, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(cbCreditSqueeze, iddxx, 1, 1, 1);
        billingTab2.addFilledComponent(txtCreditSqueeze, iddxx, 2, 1, 1, GridBagConstraints.HORIZONTAL);
        JLabel lblPerc = new JLabel("%");
        billingTab2.addComponent(lblPerc, iddxx, 3, 1, 1);
        billingTab2.addFilledComponent(cbPayByCustomer, iddxx++, 4, 2, 1, GridBagConstraints.HORIZONTAL);

        // The credit card block uses fixed rows 1-6 in columns 6 and up, beside the payment rows,
        // so it does not move iddxx.
        if (hasCreditCardInterface) {
            billingTab2.addFilledComponent(titleCreditCardInfo, 1, 6, 6, 1, GridBagConstraints.HORIZONTAL);
            billingTab2.addComponent(lblCreditCardPayment, 2, 6, 1, 1);
            billingTab2.addComponent(rbCreditCardPayment.getRBButton(0), 2, 7, 5, 1);
            billingTab2.addComponent(rbCreditCardPayment.getRBButton(1), 3, 7, 5, 1);
            billingTab2.addComponent(lblCreditCardProfileNumber, 4, 6, 1, 1);
            billingTab2.addFilledComponent(txtCreditCardProfileNumber, 4, 7, 5, 1, GridBagConstraints.HORIZONTAL);
            billingTab2.addComponent(lblCreditCardInternalInfo, 5, 6, 1, 1);
            // The final 1 is the fill argument, which equals GridBagConstraints.BOTH.
            billingTab2.addFilledComponent(scrollPaneCreditCardInfo, 5, 7, 6, 2, 1);
        }
        //financial charge part
        billingTab2.addFilledComponent(titleFinancialCharge, iddxx++, 1, 11, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(cbFinancialCharge, iddxx, 1, 1, 1);
        billingTab2.addComponent(sfFinancialChargeDays, iddxx, 2, 1, 1);
        billingTab2.addComponent(lblFinancialChargeDays, iddxx++, 3, 1, 1);
        billingTab2.addComponent(lblPutOn, iddxx, 1);
        billingTab2.addComponent(rbPutOn.getRBButton(1), iddxx++, 2, 2, 1);
        billingTab2.addComponent(rbPutOn.getRBButton(2), iddxx++, 2, 2, 1);

        billingTab2.addFilledComponent(titleCreditInformation, iddxx++, 1, 11, 1, GridBagConstraints.HORIZONTAL);
        billingTab2.addComponent(lblCreditLimit, iddxx, 1);
        billingTab2.addComponent(txtCreditLimit, iddxx++, 2, 2, 1);
        billingTab2.addComponent(lblDelinquentAfter, iddxx, 1);
        billingTab2.addComponent(sfDelinquentAfter, iddxx, 2, 1, 1);
        JLabel lblDaysMark = new JLabel();
        lblDaysMark.setText(res.getString("lblFinancialChargeDays_Text"));
        billingTab2.addComponent(lblDaysMark, iddxx++, 3,1,1);
        billingTab2.addComponent(lblCollectionResponsible, iddxx, 1);
        billingTab2.addComponent(srfCollectionResponsible, iddxx, 2, 3,1);
    }

}
