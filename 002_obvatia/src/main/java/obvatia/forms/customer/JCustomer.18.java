package obvatia.forms.customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.product.MISTurnoverSegmentComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.ChangeColorAdapter;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSColorChooserButton;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

    // Checks which optional modules the plant has and builds the matching
    // labels, fields and panels of the special tab.
    protected void initializeTabSpecial() {
        // Each module check has its own try block, so a failed lookup hides only its own feature
        // and the checks after it still run.
        try {
            useMisInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "MISINTERFACE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useMicross = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "MICROSS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            showCRMCustomerNumber = ProxyAppServer.getInstance().getIntegerSettingValue("SHOWCRMCUSTOMERNO");
            boolean hasSalesForce = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().
                    getPlant().
                    getCode(), "SALESFORCE");
            // The CRM number field is only shown when the SALESFORCE module is present and the
            // setting is 1 or 2. Value 2 also makes the field mandatory, as set where the field is
            // created. If the lookup throws, useCRMCustomerNumber keeps whatever value it had
            // before.
            useCRMCustomerNumber = hasSalesForce && (showCRMCustomerNumber == 1 || showCRMCustomerNumber == 2);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useLoadOptimizer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "LOADOPTIMIZER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasCleanroomBatches = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                            "CLEANROOMBATCHES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useBatchJob = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "BATCHJOB");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useFinPos = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "FININTERFACEPOS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useProteus = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "EXPORTPROTEUS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // The flag is reset before the lookup so that a failed call leaves it false instead of
        // keeping an older value.
        isMAL = false;
        try {
            // The comparison ignores case. The check for AMM further down uses equals, which is
            // case-sensitive.
            isMAL = CustomerCode.MAL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasExportDelNoteInfo = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().
                    getPlant().getCode(), "EXPORTDELNOTEINFO");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        useExportToCSV = false;
        try {
            useExportToCSV = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
                    getCode(), "EXPORTTOCSV");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            useLossForPool = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasInternalCalc = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        hasBKLINTERMAINORDERS = false;
        try {
            hasBKLINTERMAINORDERS = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNETMAINORDERS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Zero is the fallback when the setting cannot be read. Only the value 1, together with
        // the module, turns on the main-order fields.
        ssACTIVATEMAINORDER = 0;
        try {
            ssACTIVATEMAINORDER = ProxyAppServer.getInstance().getIntegerSettingValue("ACTIVATEMAINORDER");
        } catch (Exception e) {

            // A missing setting is only logged here, while every other lookup in this method is
            // passed to ExceptionHandler.handle.
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
        hasRelatedLoanBilling = false;
        try {
            hasRelatedLoanBilling = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        isAMM = false;
        try {
            // This comparison is case-sensitive, unlike the MAL check above. If getDatabaseCode()
            // returns null, the call throws and isAMM stays false.
            isAMM = ProxyAppServer.getInstance().getDatabaseCode().equals("AMM");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasEdiFaktUS = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTUS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasContractPO = ProxyAppServer.getInstance().
                    hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // The tab is only built when at least one module or setting below is active. Otherwise the
        // method returns before titleSpecial, panelSp and specialPanel are created, so they stay
        // unset and callers must allow for that. Any new condition added to the tab has to be
        // added to this check as well, or its fields will never appear on a plant that has only
        // that feature.
        if (!useMisInterface
                && !useMicross
                && !useLoadOptimizer
                && !useBatchJob
                && !hasBde
                && !hasEnvServices
                && !useFinPos
                && !useWearerGarmentsBudget
                && !useProteus
                && !isMAL
                && !hasExportDelNoteInfo
                && !useCRMCustomerNumber
                && !settingInternalBU
                && !useExportToCSV
                && !hasPrintTransportLabelsInAdv
                && !useLossForPool
                && !hasInternalCalc
                && !isAMM
                && !hasRelatedLoanBilling
                && !hasCGPWorkspots
                && !hasEdiFaktUS
                && !hasCleanroomBatches) {
            return;
        }
        titleSpecial = new JABSFaddingLabel();
        titleSpecial.setText(res.getString("titleSpecial_Text"));
        if (useMisInterface) {
            lblMisTurnoverSegment = new JLabel();
            lblMisTurnoverSegment.setText(res.getString("lblMisTurnoverSegment"));
            cmbMisTurnoverSegment = MISTurnoverSegmentComboBox.createEmptyComboBox();
            // Index 12 of comboFixedInfo is read here as the list of MIS turnover segments. Index
            // 18 is used for municipalities and index 17 for waste sites, so this order must match
            // the way comboFixedInfo is filled.
            cmbMisTurnoverSegment.setModelData((ArrayList) comboFixedInfo.get(12));
            cmbMisTurnoverSegment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cmbMisTurnoverSegment.setNotNull(true);
            lblMisTurnoverSegment.setLabelFor(cmbMisTurnoverSegment);
        }
        if (useMicross) {
            lblLoadingProgram = new JLabel();
            lblLoadingProgram.setText(res.getString("lblLoadingProgram"));
            txtLoadingProgram = new JABSStringTextField();
            txtLoadingProgram.setNoOfChars(32);
            txtLoadingProgram.setNotNull(true);
            txtLoadingProgram.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblLoadingProgram.setLabelFor(txtLoadingProgram);
        }
        // CRM customernumber
        if (useCRMCustomerNumber) {
            lblCRMCustomerNumber = new JLabel();
            lblCRMCustomerNumber.setText(res.getString("lblCRMCustomerNumber"));
            txtCRMCustomerNumber = new JABSStringTextField();
            txtCRMCustomerNumber.setNoOfChars(18);
            // The field is mandatory only when the setting is 2. With the setting at 1 the number
            // is shown but may be left empty.
            txtCRMCustomerNumber.setNotNull(showCRMCustomerNumber == 2);
            txtCRMCustomerNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblCRMCustomerNumber.setLabelFor(txtCRMCustomerNumber);
        }
        // LoadOptimizer
        if (useLoadOptimizer) {
            cbAutoLoadPacking = new JABSCheckBox();
            cbAutoLoadPacking.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionOptimizeLoadPacking();
                }
            });
            cbAutoLoadPacking.setText(res.getString("lblOptimizedLoadPacking"));
            cbAutoLoadPackingDocument = new JABSCheckBox();
            cbAutoLoadPackingDocument.setText(res.getString("lblOptimizedLoadPackingDocument"));
            lblAllowedTransportArticles = new JLabel();
            lblAllowedTransportArticles.setText(res.getString("lblAllowedTransportArticles"));
            srfAllowedTransportArticles = new CustomerTransportArticleExternalField(this);
            srfAllowedTransportArticles.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        }

        if (hasCleanroomBatches) {
            lblAllowedContainerTypes = new JLabel();
            lblAllowedContainerTypes.setText(res.getString("lblAllowedContainerTypes"));
            srfAllowedContainerTypes = new AllowedContainerTypesExternalField(this);
            srfAllowedContainerTypes.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        }
        if (hasRelatedLoanBilling) {
            cbNotChargeOutstandingLoans = new JABSCheckBox();
            cbNotChargeOutstandingLoans.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionCBNotChargeOutstandingLoans();
                }
            });
            cbNotChargeOutstandingLoans.setText(res.getString("cbNotChargeOutstandingLoans"));
        }
        if (useBatchJob) {
            lblLine = new JLabel();
            lblLine.setText(res.getString("lblLine"));
            cmbPlantDepartment = PlantDepartmentComboBox.createComboBox();
            cmbPlantDepartment.setNotNull(true);
            cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cmbPlantDepartment.setOptimiseCombo(true);
            cmbPlantDepartment.setHighlightUnavailableObject(true);
            lblLine.setLabelFor(cmbPlantDepartment);
        }
        if (hasBde) {
            lblTdcCode = new JLabel();
            lblTdcCode.setText(res.getString("lblTdcCode"));
            txtTdcCode = new JABSNumberTextField();
            txtTdcCode.setNoOfChars(9);
            txtTdcCode.setPositive(true);
            txtTdcCode.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
            lblVisitingMonths = new JLabel();
            lblVisitingMonths.setText(res.getString("lblVisitingMonths"));
            srfVisitingMonths = new VisitingMonthsField(this);
            srfVisitingMonths.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cbBonusAgreement = new JABSCheckBox();
            cbBonusAgreement.setText(res.getString("lblBonusAgreement"));
        }
        if (useWearerGarmentsBudget) {
            cbUseWearerGarmentsBudget = new JABSCheckBox();
            cbUseWearerGarmentsBudget.setText(res.getString("lblUseWearerGarmentsBudget"));
            cbUseWearerGarmentsBudget.setVisible(true);
        }
        if (hasCleanroomBatches) {
            cbReturnSameContainer = new JABSCheckBox();
            cbReturnSameContainer.setText(res.getString("lblReturnSameContainer"));
            cbReturnSameContainer.setVisible(true);

            cbOwnBatch = new JABSCheckBox();
            cbOwnBatch.setText(res.getString("lblOwnBatch"));
            cbOwnBatch.setVisible(true);
        }
        if (hasEnvServices) {
            lblEnvironmentalServices = new JABSFaddingLabel();
            lblEnvironmentalServices.setText(res.getString("lblEnvironmentalServices"));
            lblWastePerYear = new JLabel();
            lblWastePerYear.setText(res.getString("lblWastePerYear"));
            txtWastePerYear = new JABSNumberTextField(7);
            txtWastePerYear.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtWastePerYear.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {
                    super.focusLost(e);
                    checkEnvInfo();
                }
            });
            lblWeighingUnit = new JLabel();
            String weighingUnit = null;
            try {
                weighingUnit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");
            } catch (Exception e) {
                // If the unit cannot be read, the error is shown in a dialog and the unit label is
                // left empty instead of showing null.
                ExceptionHandler.handleWithDialog(e, res.getString("msgErrorSystemSettings"));
            }
            if (weighingUnit != null) {
                lblWeighingUnit.setText(weighingUnit);
            } else {
                lblWeighingUnit.setText("");
            }
            lblPowerOfAtt = new JLabel();
            lblPowerOfAtt.setText(res.getString("lblPowerOfAtt"));
            lblPowerStartDate = new JLabel();
            lblPowerStartDate.setText(res.getString("lblPowerStartDate"));
            dfPowerStartDate = new JABSDateField();
            dfPowerStartDate.clearField();
            lblPowerEndDate = new JLabel();
            lblPowerEndDate.setText(res.getString("lblPowerEndDate"));
            dfPowerEndDate = new JABSDateField();
            dfPowerEndDate.clearField();
            lblMunicipality = new JLabel();
            lblMunicipality.setText(res.getString("lblMunicipality"));
            cmbMunicipality = MunicipalityComboBox.createEmptyComboBox();
            cmbMunicipality.setModelData((ArrayList) comboFixedInfo.get(18));
            cmbMunicipality.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblWasteSite = new JLabel();
            lblWasteSite.setText(res.getString("lblWasteSite"));
            cmbWasteSite = WasteSiteComboBox.createEmptyComboBox();
            cmbWasteSite.setModelData((ArrayList) comboFixedInfo.get(17));
            cmbWasteSite.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        }
        if (hasScrutiny) {
            lblScrutiny = new JABSFaddingLabel();
            lblScrutiny.setText(res.getString("lblScrutiny"));
            lblExcludeCheck = new JLabel();
            lblExcludeCheck.setText(res.getString("lblExcludeCheck"));
            cbExcludeBags = new JABSCheckBox();
            cbExcludeBags.setText(res.getString("cbExcludeBags"));
            cbExcludeDeliveryVariations = new JABSCheckBox();
            cbExcludeDeliveryVariations.setText(res.getString("cbExcludeDeliveryVariations"));
        }
        // settingInternalBU
        if (settingInternalBU) {
            lblInternalBU = new JLabel(res.getString("lblInternalBU"));
            cmbInternalBU = new BusinessUnitComboBox();
            cmbInternalBU.refresh(new SelectionCriteria());
            cmbInternalBU.setNotNull(true);
            cmbInternalBU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            lblInternalBU.setLabelFor(cmbInternalBU);
        }
        if (isAMM) {
            cbTargetAccount = new JABSCheckBox();
            cbTargetAccount.setText(res.getString("cbTargetAccount_Text"));
        }

        if (useFinPos || useProteus || useExportToCSV || hasExportDelNoteInfo) {
            titleExport = new JABSFaddingLabel();
            titleExport.setText(res.getString("titleExport_Text"));
            if (useFinPos) {
                lblDistrict = new JLabel();
                lblDistrict.setText(res.getString("lblDistrict"));
                sfDistrict = new JABSSpinField();
                // The district is limited to a single digit, from 0 to 9.
                sfDistrict.setMinMaxValues(0, 9);

                lblStatementFlagCode = new JLabel();
                lblStatementFlagCode.setText(res.getString("lblStatementFlagCode"));
                cmbStatementFlagCode = new JCustomerInner.StatementFlagCodeComboModel().createComboBox();
                cmbStatementFlagCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

                lblLastExportDate = new JLabel();
                lblLastExportDate.setText(res.getString("lblLastExportDate"));
                txtLastExportDate = new JABSRedisplayDate(3);
                txtLastExportDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
                btnResetLastExportDate = new JABSButton();
                btnResetLastExportDate.setText(res.getString("btnResetLastExportDate"));
                btnResetLastExportDate.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
                btnResetLastExportDate.addActionListener(new java.awt.event.ActionListener() {

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        actionResetLastExportDate();
                    }
                });
            }
            if (useProteus) {
                lblPriceConcernCode = new JLabel();
                lblPriceConcernCode.setText(res.getString("lblPriceConcernCode"));

                txtPriceConcernCode = new JABSStringTextField();
                txtPriceConcernCode.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
                txtPriceConcernCode.setNoOfChars(8);
                txtPriceConcernCode.setNotNull(false);
                txtPriceConcernCode.getAccessibleContext().setAccessibleName(res.getString("lblPriceConcernCode"));

                lblInvoiceCouplingCode = new JLabel();
                lblInvoiceCouplingCode.setText(res.getString("lblInvoiceCouplingCode"));

                txtInvoiceCouplingCode = new JABSStringTextField();
                txtInvoiceCouplingCode.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
                txtInvoiceCouplingCode.setNoOfChars(8);
                txtInvoiceCouplingCode.setNotNull(false);
                txtInvoiceCouplingCode.getAccessibleContext().setAccessibleName(res.getString("lblInvoiceCouplingCode"));
            }
            if (useExportToCSV) {
                lblCSVFileSeparator = new JLabel();
                lblCSVFileSeparator.setText(res.getString("lblCSVFileSeparator"));
                cmbCSVFileSeparator = new JCustomerInner.CSVFileSeparatorRBBtnGroup().createComboBox();
                cmbCSVFileSeparator.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);
                cmbCSVFileSeparator.setNotNull(true);
                lblCSVFileSeparator.setLabelFor(cmbCSVFileSeparator);
            }
            if (hasExportDelNoteInfo) {
                cbExportDelNoteInfo = new JABSCheckBox();
                cbExportDelNoteInfo.setText(res.getString("ExportDelNoteInfo"));
            }
        }
        if (isMAL) {
            lblSoldToCustomer = new JLabel();
            lblSoldToCustomer.setText(res.getString("lblSoldToCustomer"));

            txtSoldToCustomer = new JABSStringTextField();
            txtSoldToCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            // This accessible name reuses the label text for the invoice coupling code, and so
            // does the bill-to field below.
            txtSoldToCustomer.getAccessibleContext().setAccessibleName(res.getString("lblInvoiceCouplingCode"));

            lblBillToCustomer = new JABSLabel();
            lblBillToCustomer.setText(res.getString("lblBillToCustomer"));

            txtBillToCustomer = new JABSStringTextField();
            txtBillToCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtBillToCustomer.getAccessibleContext().setAccessibleName(res.getString("lblInvoiceCouplingCode"));
        }
        if (hasPrintTransportLabelsInAdv) {
            int width;
            int heigth;
            // The colour button gets the width that SHORT_FIELD has left over after SHORT_2_FIELD,
            // minus 2 pixels. For example, widths of 100 and 60 give a 38-pixel button.
            width = (int) (ABSGridBagPanel.SHORT_FIELD.getWidth() - ABSGridBagPanel.SHORT_2_FIELD.getWidth() - 2.0);
            heigth = (int) ABSGridBagPanel.SHORT_FIELD.getHeight();
            lblTransportLabelColor = new JLabel();
            lblTransportLabelColor.setText(res.getString("lblTransportLabelColor"));
            txtTransportLabelColor = new JABSStringTextField();
            txtTransportLabelColor.setNoOfChars(6);
            txtTransportLabelColor.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtTransportLabelColor.setText("");
            lblTransportLabelColor.setLabelFor(txtTransportLabelColor);
            btnTransportLabelColorChooser = new JABSColorChooserButton(false, this);
            // The chooser button starts disabled. Whatever enables it is outside this method.
            btnTransportLabelColorChooser.setEnabled(false);
            btnTransportLabelColorChooser.setPreferredSize(new Dimension(width, heigth));
            btnTransportLabelColorChooser.addChangeColorListener(new ChangeColorAdapter() {

                @Override
                public void colorChanged() {
                    // A colour change marks the record as changed and shows the colour as the
                    // background of the text field. The field's text is not changed here.
                    setSomethingChanged(true);
                    txtTransportLabelColor.setBackground(btnTransportLabelColorChooser.getColor());
                }
            });
        }
        if (hasInternalCalc) {
            lblInternalCalculation = new JABSFaddingLabel();
            lblInternalCalculation.setText(res.getString("lblInternalCalculation"));
            cbCalcLOG = new JABSCheckBox(res.getString("cbCalcLOG"));
            txtInternalCalcLOG = new JABSRealTextField(5, 1);
            txtInternalCalcLOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
            txtInternalCalcLOG.setPositive(true);
            cbCalcLOG.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Ticking the box makes the value mandatory and editable. Unticking it
                    // disables the field and clears it, so a stale value is not saved.
                    txtInternalCalcLOG.setNotNull(cbCalcLOG.isSelected());
                    txtInternalCalcLOG.setEnabled(cbCalcLOG.isSelected());
                    if (!cbCalcLOG.isSelected()) {
                        txtInternalCalcLOG.clearField();
                    }

                }
            });
            lblInternalCalcLOG = new JLabel();
            lblInternalCalcLOG.setText(res.getString("cbCalcLOG"));
            lblInternalCalcLOG.setLabelFor(txtInternalCalcLOG);

            cbCalcCOG = new JABSCheckBox(res.getString("cbCalcCOG"));
            txtInternalCalcCOG = new JABSRealTextField(5, 1);
            txtInternalCalcCOG.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
            txtInternalCalcCOG.setPositive(true);
            cbCalcCOG.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    txtInternalCalcCOG.setNotNull(cbCalcCOG.isSelected());
                    txtInternalCalcCOG.setEnabled(cbCalcCOG.isSelected());
                    if (!cbCalcCOG.isSelected()) {
                        txtInternalCalcCOG.clearField();
                    }

                }
            });
            lblInternalCalcCOG = new JLabel();
            lblInternalCalcCOG.setText(res.getString("cbCalcCOG"));
            lblInternalCalcCOG.setLabelFor(txtInternalCalcCOG);
            // Both internal-calculation values start out mandatory, whatever state their check
            // boxes are in. Clicking a box then overrides this.
            txtInternalCalcLOG.setNotNull(true);
            txtInternalCalcCOG.setNotNull(true);
        }
        if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) {
            lblMainOrders = new JABSFaddingLabel();
            lblMainOrders.setText(res.getString("titleMainOrder"));
            lbMainOrderCutOffDate = new JLabel(res.getString("lbMainOrderCutOffDate"));
            lbMainOrderExpectedDeliveryDate = new JLabel(res.getString("lbMainorderExpectedDeliveryDate"));
            mainOrderCutOffDate = new JABSDateField();
            mainOrderExpectedDeliveryDate = new JABSDateField();
            lbMainOrderCutOffDate.setLabelFor(mainOrderCutOffDate);
            lbMainOrderExpectedDeliveryDate.setLabelFor(mainOrderExpectedDeliveryDate);
        }
        if (hasCGPWorkspots) {
            lblCGPSortingDefinition = new JLabel();
            lblCGPSortingDefinition.setText(res.getString("lblCGPSortingDefinition"));
            cmbCGPSortingDefinition = new JCustomerInner.CGPSortingDefinitionComboModel().createComboBox(false);
            cmbCGPSortingDefinition.setNotNull(true);
            cmbCGPSortingDefinition.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblCGPSortingDefinition.setLabelFor(cmbCGPSortingDefinition);
            cbCGPSealCustomer = new JABSCheckBox();
            cbCGPSealCustomer.setText(res.getString("cbCGPSealCustomer"));
            cbCGPContainerCustomer = new JABSCheckBox();
            cbCGPContainerCustomer.setText(res.getString("cbCGPContainerCustomer"));
        }
        if (hasCUSTOMERBONUS) {
            titleBonus = new JABSFaddingLabel();
            titleBonus.setText(res.getString("titleBonus_text"));
            lblBonusPaidTo = new JLabel();
            lblBonusPaidTo.setText(res.getString("lblBonusPaidTo"));
            rbBonusPaidTo = new JCustomerInner.BonusPaidToRBBtnGroup().createABSRBBtnGroup();
            // This listener refers to srfCustomerBonus, cbBonusPayable, txtBonus and
            // txtBonusInterval, which are only created further down. It must not fire before those
            // fields exist.
            rbBonusPaidTo.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    // Value 1 lets the user edit the bonus fields directly and clears and disables
                    // the customer search field.
                    if (rbBonusPaidTo.getSelectedValue() == 1) {
                        cbBonusPayable.setEnabled(true);
                        txtBonus.setEnabled(true);
                        txtBonus.setEditable(true);
                        srfCustomerBonus.setFilterBonusPaidTo(0);
                        srfCustomerBonus.setPersistentObject(null);
                        srfCustomerBonus.setEnabled(false);
                        srfCustomerBonus.setNotNull(false);
                        txtBonusInterval.setEditable(true);
                        txtBonusInterval.setEnabled(true);

                    } else if (rbBonusPaidTo.getSelectedValue() == 2) {
                        txtBonus.setEnabled(false);
                        txtBonus.setEditable(false);
                        cbBonusPayable.setEnabled(false);
                        txtBonusInterval.setEditable(false);
                        txtBonusInterval.setEnabled(false);

                        if (srfAccountReceivable.getSelectedCustomer() != null) {
                            txtBonus.setValue(srfAccountReceivable.getSelectedCustomer().getBonus());
                            txtBonusInterval.setValue(srfAccountReceivable.getSelectedCustomer().getBonusInterval());
                            cbBonusPayable.setSelected(srfAccountReceivable.getSelectedCustomer().isBonusPayable());
                        }
                        srfCustomerBonus.setFilterBonusPaidTo(0);
                        srfCustomerBonus.setPersistentObject(null);
                        srfCustomerBonus.setEnabled(false);
                        srfCustomerBonus.setNotNull(false);
                    } else if (rbBonusPaidTo.getSelectedValue() == 3) {

                        txtBonus.setEnabled(false);
                        txtBonus.setEditable(false);
                        cbBonusPayable.setEnabled(false);
                        txtBonusInterval.setEditable(false);
                        txtBonusInterval.setEnabled(false);
                        if (txtMasterAccount.getMasterAccount() != null) {
                            txtBonus.setValue(txtMasterAccount.getMasterAccount().getBonus());
                            txtBonusInterval.setValue(txtMasterAccount.getMasterAccount().getBonusInterval());
                            cbBonusPayable.setSelected(txtMasterAccount.getMasterAccount().isBonusPayable());
                        }
                        srfCustomerBonus.setFilterBonusPaidTo(0);
                        srfCustomerBonus.setPersistentObject(null);
                        srfCustomerBonus.setEnabled(false);
                        srfCustomerBonus.setNotNull(false);
                    } else if (rbBonusPaidTo.getSelectedValue() == 4) {
                        if (rbBonusPaidTo.isEnabled()) {
                            srfCustomerBonus.setNotNull(true);
                            srfCustomerBonus.setEnabled(true);
                            srfCustomerBonus.setFilterBonusPaidTo(1);
                            cbBonusPayable.setEnabled(false);
                            cbBonusPayable.setSelected(false);
                            txtBonus.setValue(0.0);
                            txtBonus.setEditable(false);
                            txtBonusInterval.setEditable(false);
                            txtBonusInterval.setEnabled(false);
                        }
                    }
                }
            });
            srfCustomerBonus = new JABSCustomerSearchField();
            srfCustomerBonus.setNotNull(false);
            srfCustomerBonus.setFilterForBusinessUnit(true);
            srfCustomerBonus.setFilterForActive(false);
            srfCustomerBonus.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            srfCustomerBonus.setEnabled(false);
            // don't remember last customer
            srfCustomerBonus.setRememberLastCustomer(false);
            // If the field loses the focus, remember the last selected customer.
            srfCustomerBonus.getEditor().getEditorComponent().
                    addFocusListener(new FocusAdapter() {

                        @Override
                        public void focusLost(FocusEvent e) {
                            // If lastSelectedCustomerBonus is null, this comparison throws.
                            if (!lastSelectedCustomerBonus.equals(srfCustomerBonus.getDisplayedCode())) {
                                lastSelectedCustomerBonus = srfCustomerBonus.getDisplayedCode();
                            }
                        }
                    });
            srfCustomerBonus.getAccessibleContext().setAccessibleName(res.getString("lblCustomerBonus_Text"));
            srfCustomerBonus.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    if (srfCustomerBonus.getSelectedCustomer() != null) {
                        txtBonus.setValue(srfCustomerBonus.getSelectedCustomer().getBonus());
                        cbBonusPayable.setSelected(srfCustomerBonus.getSelectedCustomer().isBonusPayable());
                        txtBonusInterval.setValue(srfCustomerBonus.getSelectedCustomer().getBonusInterval());
                    } else {
                        txtBonus.setValue(0.0);
                        cbBonusPayable.setSelected(false);
                        txtBonusInterval.setValue(0L);
                    }
                }
            });
            cbBonusPayable = new JABSCheckBox();
            cbBonusPayable.setText(res.getString("cbBonusPayable"));
            lblBonus = new JLabel();
            lblBonus.setText(res.getString("lblBonusNo"));
            txtBonus = new JABSRealTextField();
            txtBonus.setNoOfChars(6);
            txtBonus.setFractionDigits(2);
            txtBonus.setMinValue(0.0);
            // The upper limit is set just above 100, so that a bonus of exactly 100.00 passes the
            // check despite floating-point rounding.
            txtBonus.setMaxValue(100.001d);
            lblBonusInterval = new JLabel();
            lblBonusInterval.setText(res.getString("lblBonusInterval"));
            txtBonusInterval = new JABSNumberTextField();
            txtBonusInterval.setNoOfChars(2);
            txtBonusInterval.setMinValue(0L);
            // The interval allows 0 to 12 months, with at most two digits.
            txtBonusInterval.setMaxValue(12L);
            txtBonusInterval.setPositive(true);
            // The interval field takes its width from the bonus field, so it must be sized after
            // txtBonus has been configured.
            txtBonusInterval.setPreferredSize(txtBonus.getPreferredSize());
            lblMonths = new JLabel();
            lblMonths.setText(res.getString("lblMonths"));
            lblMonths.setBorder(new EmptyBorder(0, 15, 0, 0));
            panelBonusInterval = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            panelBonusInterval.add(txtBonusInterval);
            panelBonusInterval.add(lblMonths);
            panelBonusInterval.setBorder(null);
            lblBonusRemark = new JLabel();
            lblBonusRemark.setText(res.getString("lblBonusRemark"));
            txtBonusRemark = new JABSRemarkExternalField(this) {

                @Override
                public void actionOk() {
                    // Accepting the remark dialog marks the record as changed, so the remark is
                    // included when saving.
                    super.actionOk();
                    setSomethingChanged(true);
                }
            };
            txtBonusRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtBonusRemark.setNoOfCharsMax(300);
            lblBonusRemark.setLabelFor(txtBonusRemark);
        }

        if (hasEdiFaktUS) {
            titleEDI = new JABSFaddingLabel();
            titleEDI.setText(res.getString("lblEDI"));

            cbEdiInfo = new JABSCheckBox(res.getString("cbEDIInfo"));
            cbEdiInfo.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Unticking the box clears the EDI selection and hides the identifier and
                    // value rows. The combo is mandatory only while the box is ticked.
                    cmbEDIInfo.setEnabled(cbEdiInfo.isSelected());
                    if (!cbEdiInfo.isSelected()) {
                        cmbEDIInfo.clearField();
                        setVisibilityEdiInfoFields(false);

                    }
                    cmbEDIInfo.setNotNull(cbEdiInfo.isSelected());
                }
            });
            cbEdiInfo.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            cmbEDIInfo = EDIInfoComboBox.createComboBox();
            cmbEDIInfo.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            // The action listener and the item listener both call actionComboValueChanged, so one
            // change of the combo may run it twice. That method must be able to run twice in a
            // row.
            cmbEDIInfo.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionComboValueChanged();
                }
            });

            cmbEDIInfo.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    actionComboValueChanged();
                }
            });
            JLabel lblEDIInfo = new JLabel();
            lblEDIInfo.setText(res.getString("cbEDIInfo"));
            lblEDIInfo.setLabelFor(cmbEDIInfo);

            txtIdentifier1 = new JABSDescriptionField();
            txtIdentifier1.setNotNull(false);
            txtIdentifier1.setNoOfChars(100);
            txtIdentifier1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // The identifier fields are read-only labels for the EDI values. Only the value fields
            // next to them can be edited.
            txtIdentifier1.setEditable(false);
            txtIdentifier2 = new JABSDescriptionField();
            txtIdentifier2.setNotNull(false);
            txtIdentifier2.setNoOfChars(100);
            txtIdentifier2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtIdentifier2.setEditable(false);
            txtIdentifier3 = new JABSDescriptionField();
            txtIdentifier3.setNotNull(false);
            txtIdentifier3.setNoOfChars(100);
            txtIdentifier3.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtIdentifier3.setEditable(false);
            txtIdentifier4 = new JABSDescriptionField();
            txtIdentifier4.setNotNull(false);
            txtIdentifier4.setNoOfChars(100);
            txtIdentifier4.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            txtIdentifier4.setEditable(false);

            txtEdivalue1 = new JABSDescriptionField();
            txtEdivalue1.setNotNull(false);
            txtEdivalue1.setNoOfChars(100);
            txtEdivalue1.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            txtEdivalue2 = new JABSDescriptionField();
            txtEdivalue2.setNotNull(false);
            txtEdivalue2.setNoOfChars(100);
            txtEdivalue2.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            txtEdivalue3 = new JABSDescriptionField();
            txtEdivalue3.setNotNull(false);
            txtEdivalue3.setNoOfChars(100);
            txtEdivalue3.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            txtEdivalue4 = new JABSDescriptionField();
            txtEdivalue4.setNotNull(false);
            txtEdivalue4.setNoOfChars(100);
            txtEdivalue4.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        }

        ABSGridBagPanel leftPanel = new ABSGridBagPanel();
        // Rows are numbered from 1, and the title always takes the first row. Each block below
        // starts on the current line and leaves line pointing to the next free row.
        int line = 1;
        leftPanel.addFilledComponent(titleSpecial, line, 1, 3, 1, GridBagConstraints.HORIZONTAL);
        line++;

        if (hasRelatedLoanBilling) {
            leftPanel.addComponent(cbNotChargeOutstandingLoans, line++, 2, 2, 1);
        }
        if (useMisInterface) {
            leftPanel.addComponent(lblMisTurnoverSegment, line, 1);
            leftPanel.addFilledComponent(cmbMisTurnoverSegment, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (useMicross) {
            leftPanel.addComponent(lblLoadingProgram, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtLoadingProgram, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (useCRMCustomerNumber) {
            leftPanel.addComponent(lblCRMCustomerNumber, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtCRMCustomerNumber, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (useLoadOptimizer) {
            leftPanel.addComponent(cbAutoLoadPacking, line++, 2, 2, 1);
            leftPanel.addComponent(cbAutoLoadPackingDocument, line++, 2, 2, 1);
            leftPanel.addComponent(lblAllowedTransportArticles, line, 1, 1, 1);
            leftPanel.addFilledComponent(srfAllowedTransportArticles, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }

        if (hasCleanroomBatches) {
            leftPanel.addComponent(lblAllowedContainerTypes, line, 1, 1, 1);
            leftPanel.addFilledComponent(srfAllowedContainerTypes, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }

        if (useBatchJob) {
            leftPanel.addComponent(lblLine, line, 1);
            leftPanel.addFilledComponent(cmbPlantDepartment, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        } // end Batch-JOB
        if (hasBde) {
            leftPanel.addComponent(lblTdcCode, line, 1);
            leftPanel.addFilledComponent(txtTdcCode, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
            leftPanel.addComponent(lblVisitingMonths, line, 1);
            leftPanel.addFilledComponent(srfVisitingMonths, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
            leftPanel.addComponent(cbBonusAgreement, line, 2, 2, 1);
            line++;
        }
        if (useWearerGarmentsBudget) {
            leftPanel.addComponent(cbUseWearerGarmentsBudget, line++, 2, 1, 1);
        }
        if (hasCleanroomBatches) {
            leftPanel.addComponent(cbReturnSameContainer, line++, 2, 1, 1);
            leftPanel.addComponent(cbOwnBatch, line++, 2, 1, 1);
        }
        if (isMAL) {
            leftPanel.addComponent(lblSoldToCustomer, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtSoldToCustomer, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addComponent(lblBillToCustomer, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtBillToCustomer, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        if (hasPrintTransportLabelsInAdv) {
            leftPanel.addComponent(lblTransportLabelColor, line, 1, 1, 1);
            // The text field and the button share one row, with the extra width split 0.9 to 0.1,
            // so most of it goes to the text field.
            leftPanel.addComponent(txtTransportLabelColor, line, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.9, 1.0);
            leftPanel.addComponent(btnTransportLabelColorChooser, line++, 3, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.1, 1.0);
        }
        if (settingInternalBU) {
            leftPanel.addComponent(lblInternalBU, line, 1, 1, 1);
            leftPanel.addFilledComponent(cmbInternalBU, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (isAMM) {
            leftPanel.addFilledComponent(cbTargetAccount, line, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (hasCGPWorkspots) {
            leftPanel.addComponent(lblCGPSortingDefinition, line, 1, 1, 1);
            leftPanel.addFilledComponent(cmbCGPSortingDefinition, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addFilledComponent(cbCGPSealCustomer, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addFilledComponent(cbCGPContainerCustomer, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        if (hasCUSTOMERBONUS) {
            leftPanel.addFilledComponent(titleBonus, line++, 1, 3, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addComponent(lblBonusPaidTo, line, 1, 1, 1);
            leftPanel.addComponent(rbBonusPaidTo.getRBButton(1), line++, 2, 1, 1);
            leftPanel.addComponent(rbBonusPaidTo.getRBButton(2), line++, 2, 1, 1);
            leftPanel.addComponent(rbBonusPaidTo.getRBButton(3), line++, 2, 1, 1);
            // The fourth option and the customer search field share one row, so line is only
            // advanced after the search field has been placed.
            leftPanel.addComponent(rbBonusPaidTo.getRBButton(4), line, 2, 1, 1);
            leftPanel.addAnchoredComponent(srfCustomerBonus, line++, 3, 1, 1, GridBagConstraints.LINE_START);
            leftPanel.addComponent(cbBonusPayable, line++, 2, 1, 1);
            leftPanel.addComponent(lblBonus, line, 1, 1, 1);
            leftPanel.addComponent(txtBonus, line++, 2, 1, 1);
            leftPanel.addComponent(lblBonusInterval, line, 1, 1, 1);
            leftPanel.addComponent(panelBonusInterval, line++, 2, 1, 1);
            leftPanel.addComponent(lblBonusRemark, line, 1, 1, 1);
            leftPanel.addFilledComponent(txtBonusRemark, line++, 2, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) {
            leftPanel.addFilledComponent(lblMainOrders, line++, 1, 3, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addComponent(lbMainOrderCutOffDate, line, 1, 1, 1);
            leftPanel.addComponent(mainOrderCutOffDate, line++, 2, 2, 1);
            leftPanel.addComponent(lbMainOrderExpectedDeliveryDate, line, 1, 1, 1);
            leftPanel.addComponent(mainOrderExpectedDeliveryDate, line++, 2, 2, 1);

        }
        if (hasEdiFaktUS) {
            leftPanel.addFilledComponent(titleEDI, line++, 1, 3, 1, GridBagConstraints.HORIZONTAL);
            leftPanel.addComponent(cbEdiInfo, line, 1);
            leftPanel.addComponent(cmbEDIInfo, line++, 2, 2, 1);
            leftPanel.addComponent(txtIdentifier1, line, 1);
            leftPanel.addComponent(txtEdivalue1, line++, 2, 2, 1);
            leftPanel.addComponent(txtIdentifier2, line, 1);
            leftPanel.addComponent(txtEdivalue2, line++, 2, 2, 1);
            leftPanel.addComponent(txtIdentifier3, line, 1);
            leftPanel.addComponent(txtEdivalue3, line++, 2, 2, 1);
            leftPanel.addComponent(txtIdentifier4, line, 1);
            leftPanel.addComponent(txtEdivalue4, line++, 2, 2, 1);
        }
        // line has already been advanced past the last row, so this is one more than the number of
        // rows used. With only the title row, line is 2 here, and that becomes the gridheight of
        // the left half.
        final int COLS_LEFT = line;

        ABSGridBagPanel rightPanel = new ABSGridBagPanel();
        line = 1;
        if (useFinPos || useProteus || useExportToCSV || hasExportDelNoteInfo) {
            // The right panel uses five columns, so section titles span all 5.
            rightPanel.addFilledComponent(titleExport, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
            if (useFinPos) {
                rightPanel.addComponent(lblDistrict, line, 1);
                rightPanel.addComponent(sfDistrict, line, 2, 1, 1);
                line++;
                rightPanel.addComponent(lblStatementFlagCode, line, 1);
                rightPanel.addFilledComponent(cmbStatementFlagCode, line, 2, 4, 1, GridBagConstraints.HORIZONTAL);
                line++;
                rightPanel.addComponent(lblLastExportDate, line, 1);
                // The date field and the reset button share one row, with the extra width split
                // 0.6 to 0.4 across columns 2 to 5.
                rightPanel.addComponent(txtLastExportDate, line, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.6, 1.0);
                rightPanel.addComponent(btnResetLastExportDate, line, 5, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.4, 1.0);
                line++;
            }
            if (useProteus) {
                rightPanel.addComponent(lblPriceConcernCode, line, 1);
                rightPanel.addComponent(txtPriceConcernCode, line, 2, 2, 1);
                line++;
                rightPanel.addComponent(lblInvoiceCouplingCode, line, 1);
                rightPanel.addComponent(txtInvoiceCouplingCode, line, 2, 2, 1);
                line++;
            }
            if (useExportToCSV) {
                rightPanel.addComponent(lblCSVFileSeparator, line, 1);
                rightPanel.addComponent(cmbCSVFileSeparator, line, 2, 2, 1);
                line++;
            }
            if (hasExportDelNoteInfo) {
                rightPanel.addComponent(cbExportDelNoteInfo, line, 1, 5, 1);
                line++;
            }
        } // end of Export
        if (hasEnvServices) {
            rightPanel.addFilledComponent(lblEnvironmentalServices, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
            rightPanel.addComponent(lblWastePerYear, line, 1);
            rightPanel.addFilledComponent(txtWastePerYear, line, 2, 1, 1, GridBagConstraints.HORIZONTAL);
            rightPanel.addComponent(lblWeighingUnit, line, 3, 1, 1);
            line++;
            rightPanel.addComponent(lblPowerOfAtt, line, 1);
            rightPanel.addComponent(lblPowerStartDate, line, 2, 1, 1);
            rightPanel.addComponent(dfPowerStartDate, line, 3, 3, 1);
            line++;
            rightPanel.addComponent(lblPowerEndDate, line, 2, 1, 1);
            rightPanel.addComponent(dfPowerEndDate, line, 3, 1, 1);
            line++;
            rightPanel.addComponent(lblMunicipality, line, 1);
            rightPanel.addFilledComponent(cmbMunicipality, line, 2, 4, 1, GridBagConstraints.HORIZONTAL);
            line++;
            rightPanel.addComponent(lblWasteSite, line, 1);
            rightPanel.addFilledComponent(cmbWasteSite, line, 2, 4, 1, GridBagConstraints.HORIZONTAL);
            line++;
        }
        if (hasScrutiny) {
            rightPanel.addFilledComponent(lblScrutiny, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
            rightPanel.addComponent(lblExcludeCheck, line, 1);
            rightPanel.addComponent(cbExcludeBags, line++, 2);
            rightPanel.addComponent(cbExcludeDeliveryVariations, line++, 2);
        }
        if (hasInternalCalc) {
            rightPanel.addFilledComponent(lblInternalCalculation, line++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
            rightPanel.addComponent(cbCalcLOG, line, 1, 3, 1);
            rightPanel.addComponent(txtInternalCalcLOG, line, 4);
            line++;
            rightPanel.addComponent(cbCalcCOG, line, 1, 3, 1);
            rightPanel.addComponent(txtInternalCalcCOG, line, 4);
            line++;
        }
        // This is the same row count as COLS_LEFT, taken for the right column. It is 1 when no
        // export, environmental, scrutiny or internal-calculation block was added.
        final int COLS_RIGHT = line;

        JPanel specialPanelL = new JPanel(new BorderLayout());
        specialPanelL.add(leftPanel, BorderLayout.NORTH);
        JPanel specialPanelR = new JPanel(new BorderLayout());
        specialPanelR.add(rightPanel, BorderLayout.NORTH);
        panelSp = new ABSGridBagPanel();
        // Both halves share row 1 of panelSp: the left one starts at column 1 and the right one at
        // column 6, each spanning 5 columns. Their height is the number of rows that half actually
        // used, so a tab showing only the export block still lines up both halves at the top.
        panelSp.addFilledComponent(specialPanelL, 1, 1, 5, COLS_LEFT, GridBagConstraints.BOTH);
        panelSp.addFilledComponent(specialPanelR, 1, 6, 5, COLS_RIGHT, GridBagConstraints.BOTH);
        specialPanel = new JPanel(new BorderLayout());
        specialPanel.add(panelSp, BorderLayout.NORTH);
    }

}
