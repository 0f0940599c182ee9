package obvatia.forms.product;

import obvatia.forms.customer.ResidualValueSchemeComboBox;
import obvatia.forms.garment.ImageComboBox;
import obvatia.forms.garment.JABSScrollablePicture;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.ors.ExpirationCodeComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class JProduct extends JABSPresentationObject
{
    transient ABSResourceBundle res;
    protected JABSDescriptionsGrid descriptionsGrid;
    private JLabel lblVolumeUnits;
    private JABSSpinField spVolumeUnits;
    private JABSCheckBox cbPack;
    private JLabel lblPackType;
    private ABSRBBtnGroup rbPackType;
    private JABSCheckBox cbLotNo;
    private JLabel lblAllow;
    private JABSOptionsComboBox cmbAllow;
    private JABSCheckBox cbAllowORAsContents;
    private JABSFaddingLabel lblORPackInformation;
    private JABSCheckBox cbSterile;
    private JLabel lblSterilizationProcess;
    private TreatmentTypeComboBox cmbSterilizationProcess;
    private JLabel lblMinimumActiveStock;
    private JABSSpinField spMinimumActiveStock;
    private JLabel lblExpirationCode;
    private ExpirationCodeComboBox cmbExpirationCode;
    private JLabel lblAssemblyLabelLayout;
    private LabelLayoutComboBox cmbAssemblyLabelLayout;
    private JLabel lblTotalPackWeight;
    private JABSRealTextField txtTotalPackWeight;
    private JLabel lblPackVolumeUnits;
    private JABSRealTextField txtPackVolumeUnits;
    private PackContentsTable packTable;
    private JABSFaddingLabel lblImageTitle;
    private JLabel lblImage;
    private ImageComboBox cmbImage;
    private JABSScrollablePicture lblPaintImage;
    private JLabel lblLongDescriptionR;
    private JABSRedisplayField txtLongDescriptionR;
    private JABSDescriptionsGrid longDescriptionsGrid;
    private JLabel lblSortAddress;
    private JABSStringTextField txtSortAddress;
    private JLabel lblOptimaFactor;
    private JABSSpinField spOptimaFactor;
    private transient MyCBListener cbListener;
    private ABSGridBagPanel panelPack;
    private transient MyItemListener myItemListener;
    private transient MyActionListener myActionListener;
    private JABSFaddingLabel lblSpecialTitle;
    private JLabel lblMisProduct;
    private MISProductComboBox cmbMisProduct;
    private JLabel lblIntrastat;
    private IntrastatComboBox cmbIntrastat;
    private JLabel lblResidualValue;
    private ResidualValueSchemeComboBox cmbResidualValue;
    boolean hasMisInterface;
    private boolean hasINTRASTAT;
    private boolean hasLOADOPTIMIZER;
    boolean hasAMTSort;
    boolean hasBATCHJOB;
    boolean isCustomerBNL;
    private JABSCheckBox cbBenchmark;
    private boolean hasBudgetBenchmark;
    private boolean hasMicross;
    private JLabel lblABCCode;
    private JABSRedisplayField txtABCCode;
    private boolean hasModuleSortingSystem;
    private int productSortGroupSS;
    private JABSFaddingLabel lblOptimizedLoadPacking;
    private JLabel lblMaxCartQty;
    private JABSSpinField spMaxCartQty;
    private MaxLoadQtyPerTransportArticleExternalField efSpecificMaxCartQty;
    private JLabel lblPackingGroup;
    private JABSSpinField spPackingGroup;
    private JLabel lblPackingType;
    private JABSOptionsComboBox cmbPackingType;
    private JLabel lblMinQtyToDeliver;
    private JABSSpinField spMinQtyToDeliver;
    private JLabel lblMaxQtyToDeliver;
    private JABSSpinField spMaxQtyToDeliver;
    private int minMaxQtyToDeliverSetting;
    private int useResValuePerProd;
    private JLabel lblProductSortGroup;
    private ProductSortGroupComboBox cmbProductSortGroup;
    private boolean hasModuleBKLINTERNET;
    private JLabel lblMinApprovalQty;
    private JLabel lblMinApprovalQty1;

    private class PackTypeAllowComboModel extends ABSRBBtnGroupModel
    {
        public PackTypeAllowComboModel()
        {
            super();

            // Option value i pairs with the text at the same index, 0 to 3 for rb1Allow to
            // rb4Allow. Both arrays must keep the same length and order.
            this.optionValues = new int[4];
            this.optionText = new String[4];

            optionValues[0] = 0;
            optionText[0] = res.getString("rb1Allow");

            optionValues[1] = 1;
            optionText[1] = res.getString("rb2Allow");

            optionValues[2] = 2;
            optionText[2] = res.getString("rb3Allow");

            optionValues[3] = 3;
            optionText[3] = res.getString("rb4Allow");

        }
    }

    
    private class RBPackType extends ABSRBBtnGroupModel
    {

        public RBPackType()
        {
            super();

            // Same layout as the allow model: pack type values 0 to 3 pair with the texts rb1Pack
            // to rb4Pack.
            this.optionValues = new int[4];
            this.optionText = new String[4];

            optionValues[0] = 0;
            optionText[0] = res.getString("rb1Pack");

            optionValues[1] = 1;
            optionText[1] = res.getString("rb2Pack");

            optionValues[2] = 2;
            optionText[2] = res.getString("rb3Pack");

            optionValues[3] = 3;
            optionText[3] = res.getString("rb4Pack");
        }
    }

    /**
     * Builds the pack section's controls. It must run after res, myItemListener and cbListener are
     * assigned, because those are read here and handed to the new controls.
     */
    protected void initializePack() {

        panelPack = new ABSGridBagPanel();

        cbPack = new JABSCheckBox(res.getString("cbPack_Product"));
        cbPack.addItemListener(myItemListener);

        lblPackType = new JLabel(res.getString("lblPackType"));

        rbPackType = new RBPackType().createABSRBBtnGroup();
        rbPackType.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        });

        cbLotNo = new JABSCheckBox(res.getString("lblLotNo"));

        cbLotNo.addItemListener(cbListener);

        lblAllow = new JLabel(res.getString("lblAllow"));

        cmbAllow = new PackTypeAllowComboModel().createComboBox();

        cmbAllow.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        cbAllowORAsContents = new JABSCheckBox(res.getString("cbAllowORAsContents"));

        lblORPackInformation = new JABSFaddingLabel(res.getString("lblORPackInformation"),
                                                                   UIManager.getFont("FaddingLabel.font"));
        cbSterile = new JABSCheckBox(res.getString("lblSterile"));

        // This listener reads lblSterilizationProcess and cmbSterilizationProcess, which are only
        // created further down. cbSterile's selection must not change before line 218 has run.
        cbSterile.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Ticking Sterile shows the sterilization process and makes it mandatory.
                // Unticking hides it and drops the requirement, so a hidden empty combo does not
                // block validation.
                lblSterilizationProcess.setVisible(cbSterile.isSelected());
                cmbSterilizationProcess.setVisible(cbSterile.isSelected());
                cmbSterilizationProcess.setNotNull(cbSterile.isSelected());
            }

        });

        lblSterilizationProcess = new JLabel(res.getString("lblSterilizationProcess"));
        lblSterilizationProcess.setHorizontalAlignment(SwingConstants.LEFT);

        // Limits the sterilization combo to active treatment types whose treatmenttypetype is 1.
        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("active", 1, "Y", 9);
        sc.addCondition("treatmenttypetype", 1, Integer.valueOf(1), 9);

        cmbSterilizationProcess = TreatmentTypeComboBox.createComboBox(sc);
        cmbSterilizationProcess.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblSterilizationProcess.setLabelFor(cmbSterilizationProcess);

        lblMinimumActiveStock = new JLabel();
        lblMinimumActiveStock.setText(res.getString("lblMinimumActiveStock"));
        spMinimumActiveStock = new JABSSpinField();
        spMinimumActiveStock.setNotNull(true);
        // Minimum active stock is mandatory and kept between 0 and 9999.
        spMinimumActiveStock.setMinMaxValues(0, 9999);
        spVolumeUnits.setLabel(lblVolumeUnits.getName());
        lblMinimumActiveStock.setLabelFor(spMinimumActiveStock);

        lblExpirationCode = new JLabel(res.getString("lblExpirationCode"));
        lblExpirationCode.setHorizontalAlignment(SwingConstants.LEFT);

        cmbExpirationCode = ExpirationCodeComboBox.createComboBox();
        cmbExpirationCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblExpirationCode.setLabelFor(cmbExpirationCode);

        lblAssemblyLabelLayout = new JLabel(res.getString("lblAssemblyLabelLayout"));

        cmbAssemblyLabelLayout = LabelLayoutComboBox.createComboBox(4);
        cmbAssemblyLabelLayout.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblAssemblyLabelLayout.setLabelFor(cmbAssemblyLabelLayout);

        lblTotalPackWeight = new JLabel(res.getString("lblTotalPackWeight"));
        txtTotalPackWeight = new JABSRealTextField(14, 4);
        // Total pack weight is display only and cannot be edited here.
        txtTotalPackWeight.setEditable(false);

        lblPackVolumeUnits = new JLabel(res.getString("lblPackVolumeUnits"));
        txtPackVolumeUnits = new JABSRealTextField(9, 5);

        // The pack contents table receives this form as its owner.
        packTable = new PackContentsTable(this);
        packTable.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
        // Lets the form react whenever the pack contents rows change.
        packTable.getTableModel().addTableModelListener(new MyTableModelListener());

    }

    protected void initializePicture()
    {
        lblImageTitle = new JABSFaddingLabel(res.getString("titleImage"), UIManager.getFont("FaddingLabel.font"));
        lblImage = new JLabel(); lblImage.setText(res.getString("btnLoadImage"));
        cmbImage = ImageComboBox.createComboBox(1);
        cmbImage.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblImage.setLabelFor(cmbImage);
        cmbImage.addActionListener(myActionListener); 
        // Starts with no picture. An image is only shown once one is chosen in cmbImage, whose
        // actions go to myActionListener.
        lblPaintImage = new JABSScrollablePicture(null);
    }

    
    protected void initializeForeignDescriptions()
    {
        // Short descriptions are limited to 30 characters and long descriptions to 60.
        descriptionsGrid = new JABSDescriptionsGrid();

        descriptionsGrid.setDescriptionLength(30);

        lblLongDescriptionR = new JLabel();
        lblLongDescriptionR.setText(res.getString("lblLongDescription_Text"));
        txtLongDescriptionR = new JABSRedisplayField();
        txtLongDescriptionR.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblLongDescriptionR.setLabelFor(txtLongDescriptionR);

        longDescriptionsGrid = new JABSDescriptionsGrid();

        longDescriptionsGrid.setDescriptionLength(60);

        descriptionsGrid.setPreferredSize(ABSGridBagPanel.HUGE_FIELD);
        longDescriptionsGrid.setPreferredSize(ABSGridBagPanel.HUGE_FIELD);

        descriptionsGrid.getTable().getModel().addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
            }
        });
    }

    /**
     * Each optional block below creates its controls only when its module flag or setting is on.
     * When the flag is off, those fields stay null, so any code that lays out or reads them has to
     * check the same flag first.
     */
    protected void initializeSpecial()
    {
        lblSpecialTitle = new JABSFaddingLabel(res.getString("titleSpecial"),
                                                           UIManager.getFont("FaddingLabel.font"));

        if (hasMisInterface)
        {
            lblMisProduct = new JLabel();
            lblMisProduct.setText(res.getString("lblMisProduct"));
            cmbMisProduct = MISProductComboBox.createComboBox();
            cmbMisProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // A MIS product must be chosen whenever the MIS interface is active.
            cmbMisProduct.setNotNull(true);

            lblMisProduct.setLabelFor(cmbMisProduct);
        }

        if (hasINTRASTAT)
        {
            lblIntrastat = new JLabel();
            lblIntrastat.setText(res.getString("cmbIntrastat"));
            cmbIntrastat = IntrastatComboBox.createComboBox();
            cmbIntrastat.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbIntrastat.setNotNull(false);
            lblIntrastat.setLabelFor(cmbIntrastat);
        }

        if (hasBudgetBenchmark)
        {
            cbBenchmark = new JABSCheckBox(res.getString("cbBenchmarkRelevant"));
        }

        if (hasMicross)
        {
            initializeMicross();
        }

        if (hasLOADOPTIMIZER)
        {
            lblOptimizedLoadPacking = new JABSFaddingLabel(res.getString("lblOptimizedLoadPacking"),
                                                                       UIManager.getFont("FaddingLabel.font"));

            lblMaxCartQty = new JLabel(res.getString("spMaxCartQty"));
            
            // When svProductTransportArticles is 1, the maximum cart quantity is held per
            // transport article in the external field, and spMaxCartQty is not created. Any other
            // value uses one plain spinner.
            if (svProductTransportArticles == 1)
            {
                efSpecificMaxCartQty = new MaxLoadQtyPerTransportArticleExternalField(this);
            }
            else
            {
            	spMaxCartQty = new JABSSpinField() {

					// Setting the number from code also refreshes the transport article list in
					// efSpecificMaxCartQty. The null check is needed because this branch does not
					// create that field.
					@Override
					public void setNumber(String number) {
						super.setNumber(number);
						if(efSpecificMaxCartQty!=null)
							efSpecificMaxCartQty.setTransportArticlesList();
					}

					@Override
					public void setNumberValue(int numberValue) {
						super.setNumberValue(numberValue);
						if(efSpecificMaxCartQty!=null)
							efSpecificMaxCartQty.setTransportArticlesList();
					}
				};
                spMaxCartQty.setMinMaxValues(0, 9999);
                spMaxCartQty.setNotNull(true);
                // The label text is copied here, so lblMaxCartQty must be built before this line.
                spMaxCartQty.setLabel(lblMaxCartQty.getText());
            }


            lblPackingGroup = new JLabel(res.getString("lblPackingGroup"));

            spPackingGroup = new JABSSpinField()
            {
                // The empty override replaces whatever the base spin field does on focus loss. The
                // same pattern is used for every spinner below.
                public void lostFocusAction()
                {
                }

            };

            // Packing group is mandatory, from 0 to 999999.
            spPackingGroup.setMinMaxValues(0, 999999);
            spPackingGroup.setNotNull(true);
            spPackingGroup.setLabel(lblPackingGroup.getText());

            lblPackingType = new JLabel(res.getString("lblPackingType"));

            cmbPackingType = new PackingTypeRBBtnGroupModel().createComboBox();

            cmbPackingType.setNotNull(true);

            lblPackingType.setLabelFor(cmbPackingType);

            // Option 1 is preselected, so a packing type always has a value at start.
            cmbPackingType.setSelectedOption(1);

        }

        if (hasAMTSort)
        {
            lblSortAddress = new JLabel(res.getString("txtSortAddress"));
            txtSortAddress = new JABSStringTextField();
            txtSortAddress.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

            // The sort address takes at most 6 characters.
            txtSortAddress.setNoOfChars(6);
            lblSortAddress.setLabelFor(txtSortAddress);
        }

        if (hasBATCHJOB)
        {
            lblOptimaFactor = new JLabel(res.getString("spOptimaFactor"));
            lblOptimaFactor.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            spOptimaFactor = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }

            };

            spOptimaFactor.setMinMaxValues(0, 999999);
            spOptimaFactor.setNotNull(true);
            spOptimaFactor.setLabel(lblOptimaFactor.getText());
        }

        // useResValuePerProd 0 means no residual value scheme on the product. 1 shows it as
        // optional, and 2 makes it mandatory.
        if (useResValuePerProd > 0)
        {
            lblResidualValue = new JLabel(res.getString("cmbResidualValue"));
            cmbResidualValue = ResidualValueSchemeComboBox.createComboBox();

            if (useResValuePerProd == 2)
            {
                cmbResidualValue.setNotNull(true);
            }

            cmbResidualValue.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            lblResidualValue.setLabelFor(cmbResidualValue);

        }

        if (isCustomerBNL)
        {
            lblABCCode = new JLabel();

            lblABCCode.setText(res.getString("lblABCCode"));
            txtABCCode = new JABSRedisplayField();
            txtABCCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        }

        if (minMaxQtyToDeliverSetting > 0)
        {
            // A setting of 1 uses the deliver texts for both labels. Any other positive value uses
            // the order texts.
            lblMinQtyToDeliver = new JLabel(res.getString(minMaxQtyToDeliverSetting == 1 ? "spMinQtyToDeliver"
                                                                                         : "spMinQtyToOrder"));

            spMinQtyToDeliver = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }
            };

            // Minimum and maximum quantities are both mandatory, from 0 to 999999. No check here
            // keeps the minimum at or below the maximum.
            spMinQtyToDeliver.setMinMaxValues(0, 999999);
            spMinQtyToDeliver.setNotNull(true);
            spMinQtyToDeliver.setLabel(lblMinQtyToDeliver.getText());

            lblMaxQtyToDeliver = new JLabel(res.getString(minMaxQtyToDeliverSetting == 1 ? "spMaxQtyToDeliver"
                                                                                         : "spMaxQtyToOrder"));

            spMaxQtyToDeliver = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }

            };

            spMaxQtyToDeliver.setMinMaxValues(0, 999999);
            spMaxQtyToDeliver.setNotNull(true);
            spMaxQtyToDeliver.setLabel(lblMaxQtyToDeliver.getText());
        }

        // A product sort group is only offered when the sorting system module is present and
        // productSortGroupSS is nonzero. It is then mandatory.
        if (hasModuleSortingSystem && productSortGroupSS != 0)
        {
            lblProductSortGroup = new JLabel(res.getString("lblProductSortGroup"));
            cmbProductSortGroup = ProductSortGroupComboBox.createComboBox();

            lblProductSortGroup.setLabelFor(cmbProductSortGroup);
            cmbProductSortGroup.setNotNull(true);
        }

        if (hasModuleBKLINTERNET)
        {
            lblMinApprovalQty = new JLabel(res.getString("lblMinApprovalQty"));

            spMinApprovalQty = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }
            };

            lblMinApprovalQty1 = new JLabel(res.getString("lblMinApprovalQty1"));
        }

        if (hasExtraBags)
        {
            cbExtraBag = new JABSCheckBox(res.getString("cbExtraBag"));
        }

        if (hasCGPWorkspots)
        {
            cbExtraBag = new JABSCheckBox(res.getString("cbBag"));
        }

        // The bypass checkpoint controls exist only when noOfWashesNoCheckpoint is positive.
        if (noOfWashesNoCheckpoint > 0)
        {
            cbBypassCheckpoint = new JABSCheckBox();
            cbBypassCheckpoint.setText(res.getString("spNoOfWashesNoCheckPoint1"));
            // Ticking bypass enables the washes count and makes it mandatory. Unticking disables
            // it and drops the requirement.
            cbBypassCheckpoint.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    lblNoOfWashesNoCheckPoint2.setEnabled(cbBypassCheckpoint.isSelected());
                    spNoOfWashesNoCheckPoint.setEnabled(cbBypassCheckpoint.isSelected());
                    spNoOfWashesNoCheckPoint.setNotNull(cbBypassCheckpoint.isSelected());
                }

            });

            lblNoOfWashesNoCheckPoint2 = new JLabel();
            lblNoOfWashesNoCheckPoint2.setText(res.getString("spNoOfWashesNoCheckPoint2"));

            spNoOfWashesNoCheckPoint = new JABSSpinField()
            {
                public void lostFocusAction()
                {
                }
            };

            // Washes without a checkpoint range from 0 to 999. The field is not mandatory until
            // the bypass box has been ticked.
            spNoOfWashesNoCheckPoint.setMinMaxValues(0, 999);
        }

        // The sorting settings title is created when any of the sorting-related blocks above is
        // present: the sort group, the AMT sort address or the checkpoint bypass.
        if ((hasModuleSortingSystem && (productSortGroupSS != 0)) || hasAMTSort || noOfWashesNoCheckpoint > 0)
        {
            lblSortingSettings = new JABSFaddingLabel(
                    res.getString("lblSortingSettings"),
                    UIManager.getFont("FaddingLabel.font"));

        }
    }

    /**
     * Builds the Micross line and weight fields. It is only called when hasMicross is set, so
     * these fields stay null otherwise.
     */
    protected void initializeMicross()
    {
        lblStorageLine = new JLabel();
        lblStorageLine.setText(res.getString("spStorageLine"));
        spStorageLine = new JABSSpinField()
        {
            public void lostFocusAction()
            {
            }
        };
        // The storage, overflow, second overflow and clean line numbers are each mandatory, from 0
        // to 99.
        spStorageLine.setMinMaxValues(0, 99);
        spStorageLine.setNotNull(true);
        spStorageLine.setLabel(lblStorageLine.getText());

        lblOverFlowLine = new JLabel();
        lblOverFlowLine.setText(res.getString("spOverFlowLine"));
        spOverFlowLine = new JABSSpinField()
        {
            public void lostFocusAction()
            {
            }
        };
        spOverFlowLine.setMinMaxValues(0, 99);
        spOverFlowLine.setNotNull(true);
        spOverFlowLine.setLabel(lblOverFlowLine.getText());

        lblOverFlowLine2 = new JLabel();
        lblOverFlowLine2.setText(res.getString("spOverFlowLine2"));
        spOverFlowLine2 = new JABSSpinField()
        {
            public void lostFocusAction()
            {
            }
        };
        spOverFlowLine2.setMinMaxValues(0, 99);
        spOverFlowLine2.setNotNull(true);
        spOverFlowLine2.setLabel(lblOverFlowLine2.getText());

        lblCleanLine = new JLabel();
        lblCleanLine.setText(res.getString("spCleanLine"));
        spCleanLine = new JABSSpinField()
        {
            public void lostFocusAction()
            {
            }
        };
        spCleanLine.setMinMaxValues(0, 99);
        spCleanLine.setNotNull(true);
        spCleanLine.setLabel(lblCleanLine.getText());

        lblAmberWeight = new JLabel();
        lblAmberWeight.setText(res.getString("lblAmberWeight"));
        // The amber, red and over weights are mandatory real fields, built with the same (4, 1)
        // arguments.
        txtAmberWeight = new JABSRealTextField(4, 1);
        txtAmberWeight.setNotNull(true);
        txtAmberWeight.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblAmberWeight.setLabelFor(txtAmberWeight);

        lblRedWeight = new JLabel();
        lblRedWeight.setText(res.getString("lblRedWeight"));
        txtRedWeight = new JABSRealTextField(4, 1);
        txtRedWeight.setNotNull(true);
        txtRedWeight.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblRedWeight.setLabelFor(txtRedWeight);

        lblOverWeight = new JLabel();
        lblOverWeight.setText(res.getString("lblOverWeight"));
        txtOverWeight = new JABSRealTextField(4, 1);
        txtOverWeight.setNotNull(true);
        txtOverWeight.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblOverWeight.setLabelFor(txtOverWeight);

        lblDryProgram = new JLabel();
        lblDryProgram.setText(res.getString("lblDryProgram"));
        // The dry program is a mandatory number field built with the argument 4.
        txtDryProgram = new JABSNumberTextField(4);
        txtDryProgram.setNotNull(true);
        txtDryProgram.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

        lblDryProgram.setLabelFor(txtDryProgram);
    }
}
