package obvatia.forms.customer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerServiceCostsPrice;
import obvatia.bl.customer.Day;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.garment.JABSPriceTable;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.PricePrepChargeTable;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RepairSpecifOnInvoiceComboModel;
import obvatia.forms.plant.ServiceTeamComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSDeleteButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Customer edit form. This part builds the garments tab. Controls that depend on a module or
 * setting are created only when that flag is on. Later code must treat them as possibly null.
 */
public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

    /**
     * Method to initialize garments tab components.
     *
     */
    protected void initializeTabGarments() {
        // Creates every garments-tab control, wires its listeners and sets its captions from res.
        // It runs once per form build. Fields read here, such as settingDeliveryDays, days,
        // comboFixedInfo and the module flags, must already be filled, because the conditional
        // controls are decided from them now.
        lblVisitOnGarments = new JLabel();
        lblVisitOnGarments.setText(res.getString("lblVisitOn_Text"));
        // There is one input field per weekday, indexes 0..6. The same index selects the day label
        // and the entry in days. The loop variable k is never read.
        garmentDeliveryDaysInputFields = new JCustomerBasic.DeliveryDayInputField[7];
        Component[] v = new Component[7];
        for (int i = 0; i < 7; i++) {
            int k = i;
            garmentDeliveryDaysInputFields[i] = new DeliveryDayInputFieldGarments(this,
                    settingDeliveryDays, i);
            v[i] = garmentDeliveryDaysInputFields[i].getComponent();
        }
        // Day captions exist only when delivery days are set per customer. Without that setting,
        // lblDeliveryDay is never created.
        if (settingDeliveryDays) {
            lblDeliveryDay = new JLabel[7];

            for (int i = 0; i < 7; i++) {
                lblDeliveryDay[i] = new JLabel();
                lblDeliveryDay[i].setPreferredSize(new Dimension(20, 19));
            }

            for (int i = 0; i < 7; i++) {
                try {
                    // A missing Day, a missing code for the current language or a null description
                    // throws NullPointerException. The caption then falls back to the bundle key
                    // lblDay1..lblDay7. For example, i = 2 gives "lblDay3".
                    lblDeliveryDay[i].setText(((Day) days.get(i)).getCode(ABSSettings.getCurrentLanguage()).getDescription());
                } catch (NullPointerException e) {
                    lblDeliveryDay[i].setText(res.getString("lblDay" + (i + 1)));
                }
            }
        }
        // The seven day components become a group so they can be handled as one set. The array v
        // must be fully filled before this call.
        groupDeliveryDayGarments = new JCustomerInner.GroupComponents(this, v);

        titleServices = new JABSFaddingLabel();
        titleServices.setText(res.getString("titleServices_Text"));

        lblDistributionDelivery = new JLabel();
        lblDistributionDelivery.setText(res.getString("lblDistributionDelivery_Text"));

        cbLockerManagement = new JABSCheckBox();
        cbLockerManagement.setText(res.getString("cbLockerManagement_Text"));
        cbLockerManagement.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cbLockerManagement.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionLockerManagement();
                }
            });

        cbUseGarmentDispenser = new JABSCheckBox();
        cbUseGarmentDispenser.setText(res.getString("cbUseGarmentDispenser_Text"));
        cbUseGarmentDispenser.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        cbCodeUniquely = new JABSCheckBox();
        cbCodeUniquely.setText(res.getString("cbCodeUniquely_Text"));
        cbCodeUniquely.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionCodeUniquely();
                }
            });

        // Reset first, so that a failed module lookup leaves the flag false. The form still
        // builds; the exception is only reported.
        useExtendedCodeUniqueCog = false;
        try {
            useExtendedCodeUniqueCog = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTENDEDCODEUNIQUECOG");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // This checkbox exists only when the plant has the extended code-unique module. Everywhere
        // else cbCogAllowedOnlyPlpc stays null.
        if (useExtendedCodeUniqueCog) {
            cbCogAllowedOnlyPlpc = new JABSCheckBox();
            cbCogAllowedOnlyPlpc.setText(res.getString("cbCogAllowedOnlyPlpc"));
        }


        cbPreWashForGarments = new JABSCheckBox();
        cbPreWashForGarments.setText(res.getString("cbAllowPreWash"));
        cbPreWashForGarments.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionPrewashForGarments();
                }
            });

        cbSwingSuitDelivery = new JABSCheckBox();
        cbSwingSuitDelivery.setText(res.getString("cbSwingSuitDelivery_Text"));
        cbSwingSuitDelivery.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblServiceTeam = new JLabel();
        lblServiceTeam.setText(res.getString("lblServiceTeam_Text"));

        cmbServiceTeam = ServiceTeamComboBox.createComboBox(false);
        cmbServiceTeam.setName(res.getString("lblServiceTeam_Text"));
        cmbServiceTeam.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblServiceTeam.setLabelFor(cmbServiceTeam);

        lblReturnGarments = new JLabel();
        lblReturnGarments.setText(res.getString("lblReturnGarments_Text"));
        cmbReturnGarments = new JCustomerInner.ReturnLinenRBBtnGroup().createComboBox();
        cmbReturnGarments.setName(res.getString("lblReturnGarments_Text"));
        cmbReturnGarments.setNotNull(true);
        cmbReturnGarments.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblReturnGarments.setLabelFor(cmbReturnGarments);

        lblOutScanSort = new JLabel();
        lblOutScanSort.setText(res.getString("lblOutScanSort_Text"));
        cmbOutScanSort = new JCustomerInner.OutScanSortComboModel().createComboBox();
        cmbOutScanSort.setNotNull(true);
        cmbOutScanSort.setName(res.getString("lblOutScanSort_Text"));
        cmbOutScanSort.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbOutScanSort.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionOutScanSortSelected();
                }
            });
        lblOutScanSort.setLabelFor(cmbOutScanSort);

        lblPhasedDeliveryWO = new JLabel(res.getString("lblPhasedDeliveryWO"));
        cmbPhasedDeliveryWO = new PhasedDeliveryWOComboBoxModel().createComboBox();
        cmbPhasedDeliveryWO.setName(res.getString("lblPhasedDeliveryWO"));
        lblPhasedDeliveryWO.setLabelFor(cmbPhasedDeliveryWO);

        titleDeliveryNoteSettings = new JABSFaddingLabel();
        titleDeliveryNoteSettings.setText(res.getString("titleDeliveryNoteSettings_Text"));

        lblQuantitiesPer = new JLabel();
        lblQuantitiesPer.setText(res.getString("lblQuantitiesPer"));
        rbQuantitiesPer = new JCustomerInner.ShowQuantitiesOnDeliveryNoteRBBtnGroup().createABSRBBtnGroup();

        lblShowIDCodes = new JLabel();
        lblShowIDCodes.setText(res.getString("lblShowIDCodes"));
        cbOutscannedItems = new JABSCheckBox();
        cbOutscannedItems.setText(res.getString("cbOutscannedItems_Text"));
        cbItemsDeliveredFromStock = new JABSCheckBox();
        cbItemsDeliveredFromStock.setText(res.getString("cbItemsDeliveredFromStock_Text"));
        cbItemsReturnedToStock = new JABSCheckBox();
        cbItemsReturnedToStock.setText(res.getString("cbItemsReturnedToStock_Text"));
        lblDeliveryNotePrinting = new JLabel();
        lblDeliveryNotePrinting.setText(res.getString("lblDeliveryNotePrinting_Text"));
        cbSuppressPrintingDelNotesBatch = new JABSCheckBox();
        cbSuppressPrintingDelNotesBatch.setText(res.getString("cbSuppressPrintingDelNotesBatch_Text"));

        // The locker main customer fields are built only when locker sharing is switched on, that
        // is, when the setting equals 1. For any other value they stay null.
        if (ssALLOWCUSTLOCKERSHARING == 1) {
            titleLockerMainCustomer = new JABSFaddingLabel();
            titleLockerMainCustomer.setText(res.getString("titleLockerMain"));

            lblLockerMainCustomer = new JLabel();
            lblLockerMainCustomer.setText(res.getString("lblLockerCustomerType"));

            txtLockerMainCustomer = new LockerMainCustomerField(this);
            txtLockerMainCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblLockerMainCustomer.setLabelFor(txtLockerMainCustomer);
        }
        cbAllowAutomaticSales = new JABSCheckBox();
        cbAllowAutomaticSales.setText(res.getString("cbAllowAutomaticSales_Text"));

        cbChargeWashFirstIssue = new JABSCheckBox();
        cbChargeWashFirstIssue.setText(res.getString("cbChargeWashFirstIssue_Text2"));
        cbChargeResidualValue = new JABSCheckBox();
        cbChargeResidualValue.setText(res.getString("cbCharge_Residual_Value"));

        titleLabelsEmblems = new JABSFaddingLabel();
        titleLabelsEmblems.setText(res.getString("titleLabelsEmblems_Text"));

        lblCustNameOnLabel = new JLabel();
        lblCustNameOnLabel.setText(res.getString("lblCustNameOnLabel_Text"));
        txtCustNameOnLabel = new JABSStringTextField();
        txtCustNameOnLabel.setNoOfChars(30);
        txtCustNameOnLabel.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCustNameOnLabel.setLabelFor(txtCustNameOnLabel);

        // Every kind of edit to the label name, including insert, remove and attribute change,
        // calls the same handler with true. This keeps the dependent state in step while the user
        // types.
        txtCustNameOnLabel.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent e) {
                    corelateCustomerNameOnLabel(true);
                }

                public void removeUpdate(DocumentEvent e) {
                    corelateCustomerNameOnLabel(true);
                }

                public void changedUpdate(DocumentEvent e) {
                    corelateCustomerNameOnLabel(true);
                }
            });

        // Entry 11 of the fixed combo info is a map of layout lists. Key 1 feeds the code label
        // combo and key 2 feeds the name label combo. If the map is missing, both combos get null
        // model data instead of failing.
        HashMap labelLayoutMap = (HashMap) comboFixedInfo.get(11);

        lblCodeLabelLayout = new JLabel();
        lblCodeLabelLayout.setText(res.getString("lblCodeTapeLayout_Text"));
        cmbCodeLabelLayout = LabelLayoutComboBox.createComboBox();

        cmbCodeLabelLayout.setModelData(labelLayoutMap == null ? null :
                (ArrayList) labelLayoutMap.get(Integer.valueOf(1)));
        lblCodeLabelLayout.setLabelFor(cmbCodeLabelLayout);
        cmbCodeLabelLayout.setNotNull(true);
        cmbCodeLabelLayout.setName(res.getString("lblCodeTapeLayout_Text"));
        cmbCodeLabelLayout.setPreferredSize(new Dimension(220, 19));
        cmbCodeLabelLayout.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Changing the code layout reloads its price for the selected layout and
                    // currency. txtCodeLabelLayoutPrice is created further down, but this listener
                    // only runs later, so that is fine.
                    txtCodeLabelLayoutPrice.refreshSpecificCustomer((LabelLayout) cmbCodeLabelLayout.getSelectedItem(),
                            (Currency) cmbCurrency.getSelectedItem());
                }
            });

        // The name tape is optional. Ticking it enables the layout combo and price field, but only
        // as far as the checkbox itself is enabled. It also picks the default layout when none is
        // chosen, before the price is fetched. Unticking clears the layout and disables both
        // controls.
        cbNameTapeLayout = new JABSCheckBox();
        cbNameTapeLayout.setText(res.getString("cbNameTapeLayout_Text"));
        cbNameTapeLayout.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (cbNameTapeLayout.isSelected()) {
                        cmbNameLabelLayout.setEnabled(cbNameTapeLayout.isEnabled());
                        txtNameLabelLayoutPrice.setEnabled(cbNameTapeLayout.isEnabled());
                        if (cmbNameLabelLayout.getSelectedItem() == null) {
                            cmbNameLabelLayout.setDefaultLabelLayout();
                        }
                        txtNameLabelLayoutPrice.refreshSpecificCustomer((LabelLayout) cmbNameLabelLayout.getSelectedItem(),
                                (Currency) cmbCurrency.getSelectedItem());
                    } else {
                        cmbNameLabelLayout.setEnabled(false);
                        cmbNameLabelLayout.setSelectedItem(null);
                        txtNameLabelLayoutPrice.setEnabled(false);
                    }
                }
            });

        // This repeats the caption set a few lines above and has no effect.
        cbNameTapeLayout.setText(res.getString("cbNameTapeLayout_Text"));

        cmbNameLabelLayout = LabelLayoutComboBox.createComboBox();
        cmbNameLabelLayout.setModelData(labelLayoutMap == null ? null :
                (ArrayList) labelLayoutMap.get(Integer.valueOf(2)));

        cmbNameLabelLayout.setPreferredSize(new Dimension(220, 19));
        cmbNameLabelLayout.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    txtNameLabelLayoutPrice.refreshSpecificCustomer((LabelLayout) cmbNameLabelLayout.getSelectedItem(),
                            (Currency) cmbCurrency.getSelectedItem());
                }
            });

        lblDefaultLayouts = new JLabel();
        lblDefaultLayouts.setText(res.getString("lblDefault_Layouts"));
        cmbNameLabelLayout.setName(res.getString("lblDefault_Layouts"));

        lblPrice = new JLabel();
        lblPrice.setText(res.getString("lblPrice"));

        lblCodeLabelPrice = new JLabel();
        lblCodeLabelPrice.setText(res.getString("lblCodeLabelPrice"));
        // The code label, name label, restocking, stock charge and locker price fields all open a
        // price table with no key binding on the delete button. The prep charge field differs: it
        // binds Delete.
        txtCodeLabelLayoutPrice = new JABSPriceField(this) {
                @Override
                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }
            };
        txtCodeLabelLayoutPrice.setOptimizePriceField(true);
        txtCodeLabelLayoutPrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtCodeLabelLayoutPrice.setPriceType("CUSTOMERCODELABELLAYOUTPRICE");

        lblNameLabelPrice = new JLabel();
        lblNameLabelPrice.setText(res.getString("lblNameLabelPrice"));
        txtNameLabelLayoutPrice = new JABSPriceField(this) {
                @Override
                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }
            };
        txtNameLabelLayoutPrice.setOptimizePriceField(true);
        txtNameLabelLayoutPrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtNameLabelLayoutPrice.setPriceType("CUSTOMERNAMELABELLAYOUTPRICE");

        cbGeneralPrepCharge = new JABSCheckBox();
        cbGeneralPrepCharge.setText(res.getString("lblGeneral_Prep_Charge"));
        cbGeneralPrepCharge.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionPrepStockCharges();
                }
            });

        txtPrepChargePrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    // This builds the prep charge price table in a separate frame of 620x180. Its
                    // delete action is bound to the Delete key on release, which the plain price
                    // dialogs do not do.
                    myFrame = createDummyFrame();
                    dialog = new PricePrepChargeTable(parentDataEntryForm, this) {
                            @Override
                            protected void createActionsAndButtons() {
                                super.createActionsAndButtons();
                                actionDelete = new JABSTablePanel.DeleteAction(this);
                                btnDelete = new JABSDeleteButton(true);
                                linkActionToButton(actionDelete, btnDelete,
                                        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
                            }
                        };
                    JPanel panel = new JPanel(new BorderLayout());
                    panel.add(dialog, BorderLayout.CENTER);
                    myFrame.getContentPane().add(panel);

                    panel.setPreferredSize(new Dimension(620, 180));
                    myFrame.pack();
                    centerDialog(myFrame);
                    myFrame.setVisible(true);
                    myFrame = myFrame;

                    dialog.setVisible(true);

                    // When the search button loses focus, focus goes back to the dialog so
                    // keyboard use stays inside the table. The null check covers a dialog that has
                    // since been discarded.
                    btnStartSearch.addFocusListener(new FocusAdapter() {
                            @Override
							public void focusLost(FocusEvent e) {
                                if (dialog != null) {
                                    dialog.requestFocus();
                                }
                            }
                        });
                    return dialog;
                }

                @Override
				protected ArrayList getAllDefinedPrices() {
                    // Prices are loaded only for a customer that is saved and has an ID of 1 or
                    // more. A new customer, or one with no parent form, gets null, meaning no
                    // defined prices.
                    if (parentDataEntryForm != null && getParentPO() != null && getParentPO().getID() >= 1) {
                        return super.getAllDefinedPrices();
                    }
                    return null;
                }

                // Both parameters are ignored except for currentPrice. The full list is always
                // reloaded through getAllDefinedPrices, so the saved-customer rule above applies
                // here too.
                public void refresh(IPOPrice currentPrice, ArrayList prices) {
                    setPersistentObject(currentPrice);
                    setAllPrices(getAllDefinedPrices());
                }
            };
        txtPrepChargePrice.setOptimizePriceField(true);
        txtPrepChargePrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtPrepChargePrice.setPriceType("CUSTOMERPREPCHARGE");
        txtPrepChargePrice.getAccessibleContext().setAccessibleName(cbGeneralPrepCharge.getText());
        txtPrepChargePrice.setName("txtPrepChargePrice");

        btnTemporaryRentStop = new JABSButton();
        btnTemporaryRentStop.setText(res.getString("btnTemporaryRentStop"));
        btnTemporaryRentStop.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionTemporaryRentStop();
                }
            });

        lblEmblemSpecification = new JLabel();
        lblEmblemSpecification.setText(res.getString("lblEmblemSpecification"));

        cmbEmblemSpecification = new JCustomerInner.EmblemSpecificationComboModel().createComboBox();
        cmbEmblemSpecification.setName(lblEmblemSpecification.getText());
        cmbEmblemSpecification.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbEmblemSpecification.setNotNull(true);
        lblEmblemSpecification.setLabelFor(cmbEmblemSpecification);

        btnEmblemTemplates = new JABSButton();

        btnEmblemTemplates.setText(res.getString("btnEmblem"));
        btnEmblemTemplates.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        btnEmblemTemplates.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionEmblemTemplates();
                }
            });

        titlePrepCharges = new JABSFaddingLabel();
        titlePrepCharges.setText(res.getString("titlePrepChargesEmblems"));

        titleCharges = new JABSFaddingLabel();
        titleCharges.setText(res.getString("titleGarmentCharges_Text"));

        cbChargeRepairs = new JABSCheckBox();
        cbChargeRepairs.setText(res.getString("lblCharge"));
        cbChargeRepairs.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionChargeRepairsSelected();
                }
            });

        // Repairs on rented garments and on customer-owned garments share one handler. That
        // handler must read both checkboxes. The same holds for cbAllow and cbAllowCOG.
        cbChargeRepairsCOG = new JABSCheckBox();
        cbChargeRepairsCOG.setText(res.getString("lblCharge"));
        cbChargeRepairsCOG.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionChargeRepairsSelected();
                }
            });

        cbAllow = new JABSCheckBox();
        cbAllow.setText(res.getString("lblAllow"));
        cbAllow.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionAllowSelected();
                }
            });

        cbAllowCOG = new JABSCheckBox();
        cbAllowCOG.setText(res.getString("lblAllow"));
        cbAllowCOG.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionAllowSelected();
                }
            });

        lblChargeRepairs = new JLabel();
        lblChargeRepairs.setText(res.getString("lblRepairRented"));

        lblChargeRepairsCOG = new JLabel();
        lblChargeRepairsCOG.setText(res.getString("lblRepairCOG"));

        lblChargeRepairs.setLabelFor(cbChargeRepairs);

        // The variable services controls exist only with that module. Only the allow box has a
        // listener; the charge box has none.
        if (hasVariableServices) {
            cbChargeVariableServices = new JABSCheckBox();
            cbChargeVariableServices.setText(res.getString("lblCharge"));
            cbAllowVariable = new JABSCheckBox();
            cbAllowVariable.setText(res.getString("lblAllow"));
            cbAllowVariable.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        actionAllowSelectedVariable();
                    }
                });
            lblVariableServices = new JLabel();
            lblVariableServices.setText(res.getString("lblVariableServices"));

            lblVariableServices.setLabelFor(cbChargeVariableServices);
        }

        // The repair specification shown on invoices is offered only when useFakt is on.
        if (useFakt) {
            lblRepairSpecifOnInvoice = new JLabel();
            lblRepairSpecifOnInvoice.setText(res.getString("lblRepairSpecifOnInvoice"));
            cmbRepairSpecifOnInvoice = new RepairSpecifOnInvoiceComboModel().createComboBox();
            cmbRepairSpecifOnInvoice.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
            lblRepairSpecifOnInvoice.setLabelFor(cmbRepairSpecifOnInvoice);
        }

        lblRentSpecification = new JLabel();
        lblRentSpecification.setText(res.getString("lblRentSpecification_Text"));
        cmbRentSpecification = new JCustomerInner.RentSpecificationComboModel().createComboBox();
        cmbRentSpecification.setName(lblRentSpecification.getText());
        cmbRentSpecification.setSortingAllowed(false);
        cmbRentSpecification.setNotNull(true);
        cmbRentSpecification.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblRentSpecification.setLabelFor(cmbRentSpecification);
        // A cleared selection is passed on as option 0. The refresh therefore always gets a
        // number, never a null.
        cmbRentSpecification.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (cmbRentSpecification.getSelectedItem() != null) {
                        refreshByRentSpecification(cmbRentSpecification.getSelectedOption());
                    } else {
                        refreshByRentSpecification(0);
                    }
                }
            });

        lblNoPrepChargesFor = new JLabel();
        lblNoPrepChargesFor.setText(res.getString("lblNoPrepChargesFor_Text"));
        sfNoPrepChargesFor = new JABSSpinField();
        sfNoPrepChargesFor.setName(lblNoPrepChargesFor.getText());
        // Days without a prep charge are limited to 0..999. The field starts from the plant
        // setting.
        sfNoPrepChargesFor.setMinMaxValues(0, 999);
        sfNoPrepChargesFor.setDefaultIntValue(settingDaysNoPrepCharge);
        lblNoPrepChargesFor.setLabelFor(sfNoPrepChargesFor);
        lblDays = new JLabel();
        lblDays.setText(res.getString("lblDays_Text"));

        titleMinimumGrade = new JABSFaddingLabel();
        titleMinimumGrade.setText(res.getString("titleMinimumGrade_Text"));

        lblFirst = new JLabel();
        lblFirst.setText(res.getString("lblFirst_Text"));
        sfFirst = new JABSSpinField();
        sfFirst.setName(res.getString("lblFirst_Text"));
        // The listener reads the value from the event source, so it sees the spinner's new value.
        // The local variable shadows the field of the same name.
        sfFirst.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent param1) {
                    JABSSpinField sfFirst = (JABSSpinField) param1.getSource();
                    sfFirstValueChanged(sfFirst.getIntValue());
                }
            });
        sfFirst.setMinMaxValues(0, 999);
        lblFirst.setLabelFor(sfFirst);

        lblDays1 = new JLabel();
        lblDays1.setText(res.getString("lblDays1_Text"));

        JLabel helperLabel = new JLabel(res.getString("lblFirst_day_grade"));
        cmbFirstDayGrade = QualityGradeComboBox.createComboBox(true, false);
        cmbFirstDayGrade.setName(res.getString("lblFirst_day_grade"));
        // Entry 14 of the fixed combo info is the quality grade list. The three grade combos share
        // it: first day, first issue and afterwards. Only the first issue grade is required.
        cmbFirstDayGrade.setModelData((ArrayList) comboFixedInfo.get(14));
        cmbFirstDayGrade.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        helperLabel.setLabelFor(cmbFirstDayGrade);

        lblFirstIssue = new JLabel();
        lblFirstIssue.setText(res.getString("lblFirstIssue_Text"));
        cmbFirstIssueGrade = QualityGradeComboBox.createComboBox(true, false);
        cmbFirstIssueGrade.setName(lblFirstIssue.getText());
        cmbFirstIssueGrade.setModelData((ArrayList) comboFixedInfo.get(14));
        cmbFirstIssueGrade.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        cmbFirstIssueGrade.setNotNull(true);
        lblFirstIssue.setLabelFor(cmbFirstIssueGrade);

        lblAfterwards = new JLabel();
        lblAfterwards.setText(res.getString("lblAfterwards_Text"));
        cmbQualityGrade = QualityGradeComboBox.createComboBox(true, false);
        cmbQualityGrade.setName(lblAfterwards.getText());
        cmbQualityGrade.setModelData((ArrayList) comboFixedInfo.get(14));
        cmbQualityGrade.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        cmbQualityGrade.setNotNull(false);
        lblAfterwards.setLabelFor(cmbQualityGrade);

        // Garment insurance is hidden when image care is on. With easy care the caption changes,
        // but the field name always uses the insurance key.
        if (!hasImageCare) {
            lblGarmentInsurance = new JLabel();
            if (!hasEasyCare) {
                lblGarmentInsurance.setText(res.getString("lblInsurance_Text"));
            } else {
                lblGarmentInsurance.setText(res.getString("lblEasyCare_Text"));
            }
            cmbGarmentInsurance = (new CustomerInsuranceField(this));
            cmbGarmentInsurance.setNotNull(true);
            cmbGarmentInsurance.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbGarmentInsurance.setName(res.getString("lblInsurance_Text"));
            lblGarmentInsurance.setLabelFor(cmbGarmentInsurance);
        }

        // The prep charge, restocking, stock charge and service cost checkboxes all call one
        // handler. It must update every one of their price fields together.
        cbRestockingPrice = new JABSCheckBox();
        cbRestockingPrice.setText(res.getString("lblRestocking_Fee"));
        cbRestockingPrice.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionPrepStockCharges();
                }
            });

        txtRestockingPrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }
            };
        txtRestockingPrice.setOptimizePriceField(true);
        txtRestockingPrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtRestockingPrice.setPriceType("CUSTOMERRESTOCKINGFEEPRICE");
        txtRestockingPrice.getAccessibleContext().setAccessibleName(cbRestockingPrice.getText());

        cbStockChargePrice = new JABSCheckBox();
        cbStockChargePrice.setText(res.getString("lblStockCharge"));
        cbStockChargePrice.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionPrepStockCharges();
                }
            });

        txtStockChargePrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }
            };
        txtStockChargePrice.setOptimizePriceField(true);
        txtStockChargePrice.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        txtStockChargePrice.setPriceType("CUSTOMERSTOCKCHARGEPRICE");
        txtStockChargePrice.getAccessibleContext().setAccessibleName(cbStockChargePrice.getText());

        if (hasServiceCosts) {
            cbChargeServiceCosts = new JABSCheckBox();
            cbChargeServiceCosts.setText(res.getString("lblServiceCosts"));
            cbChargeServiceCosts.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        actionPrepStockCharges();
                    }
                });

            // When service cost prices are defined, the tooltip becomes an HTML table with one row
            // per price. An X marks a customer-owned (COG) price, price type 1. Type 0 is listed
            // as LOG.
            txtCustomerServiceCostsPrice = new JABSPriceField(this) {
                    @Override
                    public JABSPriceTable createDialog() {
                        return super.createDialogWithNoLinkActionToButtonDelete(0);
                    }

                    @Override
                    public void refresh() {
                        super.refresh();
                        // With no prices at all, the tooltip is cleared and the text refreshed by
                        // super.refresh() is kept.
                        if (getAllPrices() == null) {
                            setToolTipText("");
                            return;
                        }
                        ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");
                        String priceList = res.getString("Price_List");
                        String cogOnly = res.getString("colCOGOnly");
                        String price = res.getString("Price1");
                        String priceListDesc = "";
                        String tooltipText = "<HTML><head><title></title>"
                                + "<style type=\"text/css\"><!-- td { font-size : 10pt;font-family : Arial;}//--></style>"
                                + "</head><body>   <table border=\"0\" width=\"100%\"><tr> <td>" +
                                priceList + "</td><td align=\"center\">" + cogOnly + "</td><td align=\"right\">" + price +
                                "</td></tr>";
                        Iterator it = getAllPrices().iterator();
                        String type = "";
                        // isMultiple turns true once both types appear. For example, types 1, 1, 0
                        // give "COG" first and then a mismatch on 0. Only in that case does the
                        // field show the "multiple" caption with the table as tooltip. Otherwise
                        // the single formatted value is shown and the tooltip is cleared.
                        boolean isMultiple = false;
                        StringBuilder builder = new StringBuilder("");
                        while (it.hasNext()) {
                            CustomerServiceCostsPrice poPrice = (CustomerServiceCostsPrice) it.next();
                            if (type.isEmpty()) {
                                type = poPrice.getPriceType() == 1 ? "COG" : "LOG";
                            }
                            if ((poPrice.getPriceType() == 1 && type.equals("LOG")) ||
                                    (poPrice.getPriceType() == 0 && type.equals("COG"))) {
                                isMultiple = true;
                            }
                            priceListDesc = res.getString("Customer_specific");
                            String strCOG = " ";
                            if (poPrice.getPriceType() == 1) {
                                strCOG = "X";
                            }
                            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{"<tr> <td>",
                                    priceListDesc, "</td><td align=\"center\">",
                                    strCOG, "</td><td align=\"right\">",
                                    priceField.getFormatter().format(poPrice.getPrice()),
                                    "</td></tr>"});
                        }
                        tooltipText += (String) builder.toString() +
                                "</table></body></html>";
                        if (isMultiple) {
                            this.setToolTipText(tooltipText);
                            this.setText(res.getString("_multiple_1"));
                        } else {
                            this.setToolTipText("");
                            this.setText(priceField.getFormatter().format(priceField.getValue()));
                        }
                    }
                };
            txtCustomerServiceCostsPrice.setOptimizePriceField(true);
            // Service costs always show exactly 2 decimals. The other price fields keep the
            // formatter's default.
            txtCustomerServiceCostsPrice.setFractionDigits(2);
            txtCustomerServiceCostsPrice.setPreferredSize(new Dimension(100, 19));
            txtCustomerServiceCostsPrice.setPriceType("CUSTOMERSERVICECOSTSPRICE");
            txtCustomerServiceCostsPrice.getAccessibleContext().setAccessibleName(cbChargeServiceCosts.getText());
            txtCustomerServiceCostsPrice.setTitle(res.getString("titleServiceCosts"));
        }

        cbSeasonAutoflagAllowed = new JABSCheckBox();
        cbSeasonAutoflagAllowed.setText(res.getString("cbSeasonAutoflagAllowed"));

        // Reset first, as with the code-unique module, so that a failed lookup means the
        // rent-on-stock module is absent. Only the checkbox caption depends on this flag. The
        // action handler is the same in both cases.
        useRentOnStock = false;
        try {
            useRentOnStock = ProxyAppServer.getInstance().hasModule
                    (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RENTONSTOCK");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        cbDepositStockAllowed = new JABSCheckBox();
        if (useRentOnStock) {
            cbDepositStockAllowed.setText(res.getString("cbChargeRentOnStockAllowed"));
        } else {
            cbDepositStockAllowed.setText(res.getString("cbDepositStockAllowed"));
        }

        cbDepositStockAllowed.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionDepositStock();
                }
            });
        cbOutscanConfirmWearerChange = new JABSCheckBox();
        cbOutscanConfirmWearerChange.setText(res.getString("lblWearerChangeMessageOutscan"));


        cbShowReasonCodeOutscan = new JABSCheckBox();
        cbShowReasonCodeOutscan.setText(res.getString("lblShowReasonCodeOutscanStock"));

        cbInOutscanConfirmDept = new JABSCheckBox();
        cbInOutscanConfirmDept.setText(res.getString("lblInScanConfirmDept"));

        cbFlatRatedTypeCharge = new JABSCheckBox();
        cbFlatRatedTypeCharge.setText(res.getString("lblFlagRatedTypeCharge"));

        cbUseLockerObligated = new JABSCheckBox();
        cbUseLockerObligated.setText(res.getString("cbUseLockerObligated"));

        titleLockerServiceCharges = new JABSFaddingLabel();
        titleLockerServiceCharges.setText(res.getString("titleLockerServiceCharges"));

        cbChargeRent = new JABSCheckBox();
        cbChargeRent.setText(res.getString("cbChargeRent"));
        cbChargeRent.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionChargeRent();
                }
            });

        lblRentPrice = new JLabel();
        lblRentPrice.setText(res.getString("lblRentPrice"));

        txtRentPrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }

                @Override
				public int getMode() {
                    return getLockerServicePriceMode();
                }
            };
        txtRentPrice.setOptimizePriceField(true);
        txtRentPrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtRentPrice.setPriceType("CUSTOMERLOCKERRENTPRICE");

        rbChargeRent = new JCustomerInner.ChargeRentRBBtnGroup().createABSRBBtnGroup();
        // A property change on the rent charge group is handled by the shared listener. The
        // service group has no such listener.
        rbChargeRent.addPropertyChangeListener(new JCustomerBasic.ChargeRentListener());

        sfNrBankLockers = new JABSSpinField();
        // The number of bank lockers is limited to 0..9999.
        sfNrBankLockers.setMinMaxValues(0, 9999);
        sfNrBankLockers.setName("sfNrBankLockers");

        cbChargeService = new JABSCheckBox();
        cbChargeService.setText(res.getString("cbChargeService"));
        cbChargeService.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    actionChargeService();
                }
            });

        txtServicePrice = new JABSPriceField(this) {
                @Override

                public JABSPriceTable createDialog() {
                    return super.createDialogWithNoLinkActionToButtonDelete();
                }

                @Override
				public int getMode() {
                    return getLockerServicePriceMode();
                }
            };
        txtServicePrice.setOptimizePriceField(true);
        txtServicePrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtServicePrice.setPriceType("CUSTOMERLOCKERSERVICEPRICE");

        rbChargeService = new JCustomerInner.ChargeServiceRBBtnGroup().createABSRBBtnGroup();

        cbShowLockerOnRouteList = new JABSCheckBox();
        cbShowLockerOnRouteList.setText(res.getString("cbShowLockerOnRouteList"));

        cbChargeLossCharge = new JABSCheckBox();
        cbChargeLossCharge.setText(res.getString("cbChargeLossCharge"));
        cbDepreciationLossCharge = new JABSCheckBox();
        cbDepreciationLossCharge.setText(res.getString("cbDepreciationLossCharge"));
        // The department confirmation on scanning is hidden when department change confirmation is
        // set to 1 by default.
        cbInOutscanConfirmDept.setVisible(defConfirmDeptChangeScan != 1);

        if (hasGarmentBatchSort) {
            titleGarmentBatchSorting = new JABSFaddingLabel();
            titleGarmentBatchSorting.setText(res.getString("lblGarmentBatchSorting"));

            lblGarmentBatchSorting = new JLabel();
            lblGarmentBatchSorting.setText(res.getString("lblGarmentBatchSorting"));
            // The box delivery document option depends on the batch sorting choice. Each selection
            // calls checkBoxDeliveryDocument, so the checkbox must exist before the first event
            // fires.
            cmbGarmentBatchSorting = new JCustomerInner.GarmentBatchSortingComboModel().createComboBox(false);
            cmbGarmentBatchSorting.setNotNull(true);
            cmbGarmentBatchSorting.setName(res.getString("lblGarmentBatchSorting"));
            cmbGarmentBatchSorting.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbGarmentBatchSorting.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        checkBoxDeliveryDocument();
                    }
                });
            lblGarmentBatchSorting.setLabelFor(cmbGarmentBatchSorting);

            cbBoxDeliveryDocument = new JABSCheckBox();
            cbBoxDeliveryDocument.setText(res.getString("lblBoxDeliveryDocument"));
        }

        // Rent based on return weeks is offered only while settlement is off. Each checkbox
        // enables its week spinner, limited to 0..999. Nothing disables the spinners at creation,
        // so the code that loads the customer data must set the starting state.
        if (hasRentBasedOnReturnWeeks && !settlementActive) {
            cbReturnRent = new JABSCheckBox();
            cbReturnRent.setText(res.getString("cbReturnRent"));
            cbReturnRent.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (cbReturnRent.isSelected()) {
                            sfReturnRentWeeks.setEnabled(true);
                        } else {
                            sfReturnRentWeeks.setEnabled(false);
                        }
                    }
                });

            sfReturnRentWeeks = new JABSSpinField();
            sfReturnRentWeeks.setMinMaxValues(0, 999);

            cbMinRent = new JABSCheckBox();
            cbMinRent.setText(res.getString("cbMinRent"));
            cbMinRent.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (cbMinRent.isSelected()) {
                            sfMinRentWeeks.setEnabled(true);
                        } else {
                            sfMinRentWeeks.setEnabled(false);
                        }
                    }
                });

            sfMinRentWeeks = new JABSSpinField();
            sfMinRentWeeks.setMinMaxValues(0, 999);
            sfMinRentWeeks.setName("sfMinRentWeeks");
        }

        if (hasResidualValueHistory) {
            cbChargeAmortizedUniqueItems = new JABSCheckBox();
            cbChargeAmortizedUniqueItems.setText(res.getString("cbChargeAmortizedUniqueItems"));
        }
    }
}
