package obvatia.forms.product;

import obvatia.forms.customer.ResidualValueSchemeComboBox;
import obvatia.forms.garment.ImageComboBox;
import obvatia.forms.garment.JABSScrollablePicture;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.ors.ExpirationCodeComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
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

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JProduct extends JABSPresentationObject
{
    protected JABSDescriptionsGrid descriptionsGrid;

    private JLabel lblFulfillmentGroup;
    private JABSNumberTextField txtFulfillmentGroup;

    private JLabel lblPackAmount;
    private JABSSpinField spPackAmount;
    private JLabel lblTheoreticalWeight;
    private JABSRealTextField txtTheoreticalWeight;

    private JABSFaddingLabel lblSizeTitle;
    private JLabel lblSizeType;
    private SizeTypeComboBox cmbSizeType;
    private JABSCheckBox cbAllowSpecialSize;
    private JABSCheckBox cbAllowAlternativeSizeReservation;

    private JLabel[] lblModificationGroup;
    private ModificationGroupComboBox[] cmbModificationGroup;

    private ProductSizeTable sizeTable;

    private JLabel lblDefaultProvisionGroup;
    private ProvisionGroupComboBox cmbDefaultProvisionGroup;

    private JLabel lblSquareMeters;
    private JABSRealTextField txtSquareMeters;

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

    private JLabel lblImage;
    private ImageComboBox cmbImage;
    private JABSScrollablePicture lblPaintImage;

    private JLabel lblLongDescriptionR;
    private JABSRedisplayField txtLongDescriptionR;
    private JABSDescriptionsGrid longDescriptionsGrid;

    private JLabel lblStorageLine;
    private JABSSpinField spStorageLine;
    private JLabel lblOverFlowLine;
    private JABSSpinField spOverFlowLine;
    private JLabel lblOverFlowLine2;
    private JABSSpinField spOverFlowLine2;
    private JLabel lblCleanLine;
    private JABSSpinField spCleanLine;

    private JLabel lblAmberWeight;
    private JABSRealTextField txtAmberWeight;
    private JLabel lblRedWeight;
    private JABSRealTextField txtRedWeight;
    private JLabel lblOverWeight;
    private JABSRealTextField txtOverWeight;

    private JLabel lblDryProgram;
    private JABSNumberTextField txtDryProgram;

    private JLabel lblSortAddress;
    private JABSStringTextField txtSortAddress;

    private JLabel lblOptimaFactor;
    private JABSSpinField spOptimaFactor;

    private ABSGridBagPanel panelSizes, panelPack, panelDescriptions;
    private JPanel panelImage, panelPackComplete;
    boolean useApparelInterface;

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
    boolean hasBDE;

    private JABSCheckBox cbBenchmark;
    private boolean hasBudgetBenchmark;
    private boolean hasMicross;
    private JPanel specialPanel;
    private JLabel lblABCCode;
    private JABSRedisplayField txtABCCode;
    boolean isLST;
    private boolean hasORS;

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

    private int useResValuePerProd;
    private int packWeightCalculation;

    private int ssVolumeUnitPack;

    protected void jbInitSizes()
    {
        panelSizes = new ABSGridBagPanel();

        panelSizes.addFilledComponent(lblSizeTitle, 1, 1, 8, 1, 2);

        panelSizes.addComponent(lblSizeType, 2, 1);
        panelSizes.addComponent(cmbSizeType, 2, 2, 4, 1);
        panelSizes.addComponent(cbAllowSpecialSize, 3, 2, 1, 1);
        panelSizes.addComponent(cbAllowAlternativeSizeReservation, 4, 2, 1, 1);

        panelSizes.addComponent(lblPackAmount, 5, 1);
        panelSizes.addComponent(spPackAmount, 5, 2);
        panelSizes.addComponent(lblTheoreticalWeight, 5, 3);
        panelSizes.addComponent(txtTheoreticalWeight, 5, 4);

        // The provision group row 6 is used only with BDE; without it row 6 stays empty and the
        // size table still starts at row 7.
        if (hasBDE)
        {
            panelSizes.addComponent(lblDefaultProvisionGroup, 6, 1);
            panelSizes.addComponent(cmbDefaultProvisionGroup, 6, 2, 4, 1);
        }

        // The three modification group selectors sit in columns 5-6 on rows 2 to 4, beside the
        // size type rows; the array must hold at least three labels and combo boxes or this
        // throws.
        panelSizes.addComponent(lblModificationGroup[0], 2, 5);
        panelSizes.addFilledComponent(cmbModificationGroup[0], 2, 6, 1, 1, GridBagConstraints.HORIZONTAL);
        panelSizes.addComponent(lblModificationGroup[1], 3, 5);
        panelSizes.addFilledComponent(cmbModificationGroup[1], 3, 6, 1, 1, GridBagConstraints.HORIZONTAL);
        panelSizes.addComponent(lblModificationGroup[2], 4, 5);
        panelSizes.addFilledComponent(cmbModificationGroup[2], 4, 6, 1, 1, GridBagConstraints.HORIZONTAL);

        // The square meters field fills row 3, columns 3-4, next to the allow special size check
        // box, and only for LST.
        if (isLST)
        {
            panelSizes.addFilledComponent(lblSquareMeters, 3, 3, 1, 1, GridBagConstraints.HORIZONTAL);
            panelSizes.addComponent(txtSquareMeters, 3, 4);
        }

        // The size table starts at row 7 and spans 6 columns and 2 rows, filling both ways, so it
        // takes whatever space the rows above leave.
        panelSizes.addFilledComponent(sizeTable, 7, 1, 6, 2, GridBagConstraints.BOTH);

    }

    protected void jbInitPack()
    {
        // idx counts rows of panelPack and must only grow, so the optional blocks stack without
        // gaps; idx1 and idx2 count rows inside the nested panels and restart at 1 for each one.
        int idx = 1, idx1, idx2 = 1;

        // Without the ORS module only the pack check box and the weight and volume fields are
        // shown; with it the OR pack type, sterilization and label options take their place.
        if (!hasORS)
        {
            panelPack.addComponent(cbPack, idx++, 2);

            idx1 = 1;

            ABSGridBagPanel panelPack1 = new ABSGridBagPanel();
            // The total pack weight field appears only when packWeightCalculation is exactly 1;
            // any other value leaves it out of the layout.
            if(packWeightCalculation == 1)
            {
                panelPack1.addComponent(lblTotalPackWeight, idx1, 1);
                panelPack1.addComponent(txtTotalPackWeight, idx1, 2);
            }

            // Weight and volume share row idx1 in columns 1-2 and 3-4, so idx1 is not advanced
            // here; either field can be shown alone without shifting the other.
            if (ssVolumeUnitPack == 1)
            {
                panelPack1.addComponent(lblPackVolumeUnits, idx1, 3);
                panelPack1.addComponent(txtPackVolumeUnits, idx1, 4);
            }
            // The nested panel spans 7 columns so it lines up with packTable below, which uses the
            // same width.
            panelPack.addFilledComponent(panelPack1, idx++, 1, 7, 1, 1);
        }
        else
        {
            idx1 = 1;

            ABSGridBagPanel panelPack1 = new ABSGridBagPanel();
            // The pack type radio buttons are spread over three rows: button 0 next to the lot
            // number box on the first row, buttons 1 to 3 side by side on the third, with the
            // allow option between them.
            panelPack1.addComponent(lblPackType, idx1, 1);
            panelPack1.addComponent(rbPackType.getRBButton(0), idx1, 3);
            // idx1++ is on the last component of a row, so every later row starts one line lower;
            // moving it to an earlier call would split the row.
            panelPack1.addComponent(cbLotNo, idx1++, 4);

            panelPack1.addComponent(lblAllow, idx1, 3);
            panelPack1.addComponent(cmbAllow, idx1++, 4);

            panelPack1.addComponent(rbPackType.getRBButton(1), idx1, 3);
            panelPack1.addComponent(rbPackType.getRBButton(2), idx1, 4);
            panelPack1.addComponent(rbPackType.getRBButton(3), idx1++, 5);

            panelPack1.addComponent(cbSterile, idx1++, 4);
            panelPack1.addComponent(cbAllowORAsContents, idx1++, 4);

            // Anchored west rather than filled, so the check boxes stay at their natural width on
            // the left instead of stretching across 7 columns.
            panelPack.addAnchoredComponent(panelPack1, idx++, 1, 7, 1, GridBagConstraints.WEST);

            idx2 = 1;

            ABSGridBagPanel panelPack2 = new ABSGridBagPanel();
            panelPack2.addFilledComponent(lblORPackInformation, idx2++, 1, 7, 1, 2);

            panelPack2.addComponent(lblSterilizationProcess, idx2, 1);
            panelPack2.addAnchoredComponent(cmbSterilizationProcess, idx2, 2, 2, 1, GridBagConstraints.WEST);

            panelPack2.addComponent(lblMinimumActiveStock, idx2, 4);
            panelPack2.addComponent(spMinimumActiveStock, idx2++, 5);

            panelPack2.addComponent(lblExpirationCode, idx2, 1);
            panelPack2.addAnchoredComponent(cmbExpirationCode, idx2, 2, 2, 1, GridBagConstraints.WEST);

            panelPack2.addComponent(lblAssemblyLabelLayout, idx2, 4);
            panelPack2.addAnchoredComponent(cmbAssemblyLabelLayout, idx2++, 5, 2, 1, GridBagConstraints.WEST);

            // The weight row does not advance idx2; only the volume call does. If the volume field
            // is off, the row is still used but idx2 stays the same, and since nothing else is
            // added to panelPack2 afterwards this has no effect.
            if(packWeightCalculation == 1)
            {
                panelPack2.addComponent(lblTotalPackWeight, idx2, 1);
                panelPack2.addAnchoredComponent(txtTotalPackWeight, idx2, 2, 2, 1, GridBagConstraints.WEST);
            }

            if (ssVolumeUnitPack == 1)
            {
                panelPack2.addComponent(lblPackVolumeUnits, idx2, 4);
                panelPack2.addAnchoredComponent(txtPackVolumeUnits, idx2++, 5, 2, 1, GridBagConstraints.WEST);
            }

            panelPack.addFilledComponent(panelPack2, idx++, 1, 7, 1, 1);
        }

        // packTable always goes last, on the row after whichever block was built, and spans 2 rows
        // so it gets the remaining height.
        panelPack.addFilledComponent(packTable, idx++, 1, 7, 2, 1);

        // panelPack is wrapped in a BorderLayout centre so the wrapper can be placed anywhere and
        // still hand all its space to the grid.
        panelPackComplete = new JPanel(new BorderLayout());
        panelPackComplete.add(panelPack, BorderLayout.CENTER);
    }

    protected void jbInitPicture()
    {
        panelImage = new JPanel(new BorderLayout());

        JPanel northPanelImage = new JPanel(new FlowLayout(FlowLayout.LEFT));

        northPanelImage.add(lblImage);
        northPanelImage.add(cmbImage);

        // The picture is in a scroll pane so a large image can be scrolled instead of growing the
        // panel.
        JScrollPane scrollPane = new JScrollPane(lblPaintImage);

        panelImage.add(northPanelImage, BorderLayout.NORTH);
        panelImage.add(scrollPane, BorderLayout.CENTER);

    }

    protected void jbInitForeignDescription()
    {
        panelDescriptions = new ABSGridBagPanel();

        panelDescriptions.addFilledComponent(descriptionsGrid, 1, 1, 2, 2, 1);
        panelDescriptions.addFilledComponent(lblLongDescriptionR, 3, 1, 1, 1, 0);
        panelDescriptions.addFilledComponent(txtLongDescriptionR, 3, 2, 1, 1, 2);
        panelDescriptions.addFilledComponent(longDescriptionsGrid, 4, 1, 2, 2, 1);

    }

    protected void jbInitSpecial()
    {
        ABSGridBagPanel panel = new ABSGridBagPanel();

        // line counts the rows of the left-hand columns 1-4; every optional block must advance it
        // after its last component, or the next block lands on top of it.
        int line = 1;

        panel.addFilledComponent(lblSpecialTitle, line++, 1, 4, 1, 2);

        if (hasMisInterface)
        {
            panel.addComponent(lblMisProduct, line, 1);
            panel.addComponent(cmbMisProduct, line, 2, 3, 1);
            line++;
        }

        if (hasINTRASTAT)
        {
            panel.addComponent(lblIntrastat, line, 1, 4, 1);
            panel.addComponent(cmbIntrastat, line, 2, 3, 1);

            line++;
        }

        if (hasBudgetBenchmark)
        {
            panel.addComponent(cbBenchmark, line, 2, 3, 1);
            line++;
        }

        if (hasMicross)
        {
            panel.addComponent(lblStorageLine, line, 1);
            panel.addComponent(spStorageLine, line, 2);
            panel.addComponent(lblAmberWeight, line, 3);
            panel.addComponent(txtAmberWeight, line, 4);
            line++;

            panel.addComponent(lblOverFlowLine, line, 1);
            panel.addComponent(spOverFlowLine, line, 2);
            panel.addComponent(lblRedWeight, line, 3);
            panel.addComponent(txtRedWeight, line, 4);
            line++;

            panel.addComponent(lblOverFlowLine2, line, 1);
            panel.addComponent(spOverFlowLine2, line, 2);
            panel.addComponent(lblOverWeight, line, 3);
            panel.addComponent(txtOverWeight, line, 4);
            line++;

            panel.addComponent(lblCleanLine, line, 1);
            panel.addComponent(spCleanLine, line, 2);
            panel.addComponent(lblDryProgram, line, 3);
            panel.addComponent(txtDryProgram, line, 4);
            line++;
        }

        if (hasBATCHJOB)
        {
            panel.addComponent(lblOptimaFactor, line, 1);
            panel.addComponent(spOptimaFactor, line, 2);
            line++;
        }

        // The residual value row needs both showSpecialTab() and a positive useResValuePerProd;
        // zero or negative hides it even when the tab is shown.
        if (showSpecialTab() && useResValuePerProd > 0)
        {
            panel.addComponent(lblResidualValue, line, 1);
            panel.addComponent(cmbResidualValue, line, 2, 3, 1);
            line++;
        }

        if (isCustomerBNL)
        {
            panel.addComponent(lblABCCode, line, 1);
            panel.addComponent(txtABCCode, line, 2);
            line++;
        }

        if (useApparelInterface)
        {
            panel.addComponent(lblFulfillmentGroup, line, 1);
            panel.addComponent(txtFulfillmentGroup, line, 2);
            line++;
        }

        if (minMaxQtyToDeliverSetting > 0)
        {
            panel.addComponent(lblMinQtyToDeliver, line, 1);
            panel.addComponent(spMinQtyToDeliver, line, 2);
            panel.addComponent(lblMaxQtyToDeliver, line, 3);
            panel.addComponent(spMaxQtyToDeliver, line, 4);
            line++;
        }

        // The second approval label in column 3 sits right after the spinner in column 2 and reads
        // with it on the same row.
        if (hasModuleBKLINTERNET)
        {
            panel.addComponent(lblMinApprovalQty, line, 1);
            panel.addComponent(spMinApprovalQty, line, 2);
            panel.addComponent(lblMinApprovalQty1, line, 3);
            line++;
        }

        if (hasExtraBags || hasCGPWorkspots)
        {
            panel.addComponent(cbExtraBag, line, 2, 3, 1);
            line++;
        }

        if (hasSoilCountSizeSplit)
        {
            panel.addComponent(cbSizeSplit, line, 2, 3, 1);
            line++;
        }

        ABSGridBagPanel internalPane;

        // rows of the right-hand column (column 5)
        int line2 = 1;

        // The right-hand column 5 is laid out on its own, independent of line, so the two columns
        // can have different heights.
        if (hasLOADOPTIMIZER)
        {
            internalPane = new ABSGridBagPanel();

            // The load optimizer title is on row 1 and its inner panel on rows 2-3 (height 2),
            // which is why sorting starts at row 4.
            panel.addFilledComponent(lblOptimizedLoadPacking, 1, 5, 4, 1, GridBagConstraints.HORIZONTAL);

            internalPane.addComponent(lblMaxCartQty, 1, 1);
            // With svProductTransportArticles equal to 1 the external per-article field replaces
            // the plain spinner in the same cell; only one of the two is ever added.
            if(svProductTransportArticles == 1)
                internalPane.addComponent(efSpecificMaxCartQty, 1, 2);
            else
                internalPane.addComponent(spMaxCartQty, 1, 2);

            internalPane.addComponent(lblPackingGroup, 1, 3);
            internalPane.addComponent(spPackingGroup, 1, 4);

            internalPane.addComponent(lblPackingType, 2, 1);
            internalPane.addFilledComponent(cmbPackingType, 2, 2, 3, 1, GridBagConstraints.HORIZONTAL);

            panel.addComponent(internalPane, 2, 5, 1, 2);

            // sorting settings go below the load optimizer block
            line2 = 4;
        }

        // The sorting group is shown if at least one of its three parts applies; the checkpoint
        // row is added after the inner panel, so the inner panel can be empty when only the wash
        // count is set.
        if ((hasModuleSortingSystem && productSortGroupSS != 0) || hasAMTSort  || noOfWashesNoCheckpoint > 0)
        {

            // A new inner panel is made for each block, because a Swing component can only have
            // one parent, so an earlier inner panel cannot be reused.
            internalPane = new ABSGridBagPanel();

            panel.addFilledComponent(lblSortingSettings, line2++, 5, 4, 1, GridBagConstraints.HORIZONTAL);

            int idx = 1;

            if (hasModuleSortingSystem && productSortGroupSS != 0)
            {
                internalPane.addComponent(lblProductSortGroup, idx, 1);
                internalPane.addComponent(cmbProductSortGroup, idx++, 2);
            }

            if (hasAMTSort)
            {
                internalPane.addComponent(lblSortAddress, idx, 1);
                internalPane.addComponent(txtSortAddress, idx++, 2);
            }

            panel.addComponent(internalPane, line2++, 5);

            if (noOfWashesNoCheckpoint > 0)
            {
                internalPane = new ABSGridBagPanel();

                internalPane.addComponent(cbBypassCheckpoint, 1, 1);
                internalPane.addComponent(spNoOfWashesNoCheckPoint, 1, 2);
                internalPane.addComponent(lblNoOfWashesNoCheckPoint2, 1, 3);

                panel.addComponent(internalPane, line2++, 5);
            }
        }

        // Placing the grid in NORTH twice keeps it at its preferred height at the top instead of
        // spreading its rows over the whole tab.
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(panel, BorderLayout.NORTH);

        specialPanel = new JPanel(new BorderLayout());
        specialPanel.add(panel2, BorderLayout.NORTH);
    }

    private void jbInitRemark()
    {
        JPanel panelNord = new JPanel(new BorderLayout());
        panelNord.add(lblRemark);

        JScrollPane scrollPane = new JScrollPane(txtRemark);

        // The preferred size gives the remark area about 275 by 80 pixels instead of sizing it to
        // the text; the CENTER slot still stretches it with the panel.
        scrollPane.setPreferredSize(new Dimension(275, 80));

        ABSGridBagPanel panelSouth = new ABSGridBagPanel();

        panelSouth.addFilledComponent(lblAdditionalInfo, 1, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        panelSouth.addComponent(cbDocument, 2, 1);
        panelSouth.addComponent(txtDocumentName, 2, 2);
        panelSouth.addComponent(btnChooseDocument, 2, 3);
        panelSouth.addComponent(btnOpenDocument, 2, 4);

        remarkPanel = new JPanel(new BorderLayout());
        remarkPanel.add(panelNord, BorderLayout.NORTH);
        remarkPanel.add(scrollPane, BorderLayout.CENTER);
        remarkPanel.add(panelSouth, BorderLayout.SOUTH);
    }

    private void jbInitRemarkForWeb()
    {
        JPanel panelNord = new JPanel(new BorderLayout());
        panelNord.add(lblRemarkForWeb);

        JScrollPane scrollPane = new JScrollPane(txtRemarkForWeb);

        // Same preferred size as the plain remark area so both tabs look alike.
        scrollPane.setPreferredSize(new Dimension(275, 80));

        remarkForWebPanel = new JPanel(new BorderLayout());
        remarkForWebPanel.add(panelNord, BorderLayout.NORTH);
        remarkForWebPanel.add(scrollPane, BorderLayout.CENTER);
    }
}
