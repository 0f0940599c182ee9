package obvatia.forms.product;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.bl.garment.Image;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductInfo;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.WashingProcess;
import obvatia.forms.billing.TaxGroupComboBox;
import obvatia.forms.garment.ImageComboBox;
import obvatia.forms.garment.JABSScrollablePicture;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.JFlexComponent;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 *
 * Form for ProductPO
 *
 */
public class JProduct extends JABSPresentationObject {

    transient ABSResourceBundle res;
    private JABSRedisplayField txtILNNumber;

    private JABSStringTextField dfEANNumber;

    protected JABSRedisplayField dfCheckDigit;
    private BusinessUnit bu;

    private ProductGroupComboBox cmbProductGroup;
    private JABSOptionsComboBox cmbMerchandiseType;
    private WashingProcessComboBox cmbWashingProcess;
    private EmblemSpecificationField txtEmblemSpecification;

    private TaxGroupComboBox cmbTaxGroup;
    private JABSNumberTextField txtFulfillmentGroup;
    private JABSCheckBox cbUniquePoolAllowed;
    private JABSCheckBox cbRecordPassiveStock;
    private JABSOptionsComboBox cmbPutUpType;
    private JABSCheckBox cbStoreInActiveStockLocation;

    private MRPCodeComboBox cmbMRPCode;
    private boolean selectedMRPCodeIsActive = true; // if an mrp code is assigned to the product but is not active, selectedMRPCodeIsActive -> false 
    
    private ProductFinishingMethodTable finishingMethodTable;
    private ProductWashingProcessTable washingProcessTable;
    private ProductSizeTable sizeTable;
    private JABSCheckBox cbPack;
    private ABSRBBtnGroup rbPackType;
    private JABSCheckBox cbLotNo;
    private JABSOptionsComboBox cmbAllow;
    private JABSCheckBox cbAllowORAsContents;
    private JABSCheckBox cbSterile;
    private JABSSpinField spMinimumActiveStock;
    private LabelLayoutComboBox cmbAssemblyLabelLayout;
    private PackContentsTable packTable;
    private ImageComboBox cmbImage;
    private JABSScrollablePicture lblPaintImage;
    private JABSRealTextField txtAmberWeight;
    private JABSRealTextField txtRedWeight;
    private JABSRealTextField txtOverWeight;
    private Product product;
    private ProductGroup oldPg = null;

    private int productCodeLength;

    private TaxGroup oldTaxGroup;
    boolean useApparelInterface;
    boolean useMatStorage;
    private boolean hasLOADOPTIMIZER;
    private boolean hasMicross;
    private boolean useTurnoverGroups;
    private boolean taxDefinitionEU;
    private JABSCheckBox cbMountingProduct;
    private JABSCheckBox cbShowOnMountingOrder;
    private boolean hasORS;
    private int orPackSterile;
    private boolean isORPACKSTERILE_UsedAsDefault;
    private boolean allowPacksAsContents;
    private boolean hasModuleMULTIPLANTSETTING;
    private int addProductPerPlantSetting;
    private JABSSpinField spMaxCartQty;
    private JABSSpinField spPackingGroup;
    private JABSStringTextField txtDocumentName;
    private ProductInfo productInfo;
    private String documentPath;
    private ABSFileChooserButton btnChooseDocument;
    private String oldValueDocumentName = "";
    private JABSOpenButton btnOpenDocument;
    private TreatmentCheckComboBox cmbTreatmentCheckScheme;
    private SelectActivePlants dataEntryDialog;

    private JABSSpinField spMinQtyToDeliver;
    private JABSSpinField spMaxQtyToDeliver;
    private int minMaxQtyToDeliverSetting;

    private boolean initializationReady = false;
    private int erpProductIntegration;
    private boolean hasFlexFields;
    protected JFlexComponent jFlexComp;
    private int dummyMode;

    private int svProductTransportArticles;



    @Override
    protected boolean validateObject() {
        if (!super.validateObject()) {
            return false;
        }

        try {
            // The uniqueness check is only a warning: the user may confirm and keep a duplicate
            // EAN. If the lookup throws, the error is reported and validation carries on as if the
            // EAN were unique.
            if (dfEANNumber.isFilled()) {
                if (!ProxyAppServer.getInstance().getProductMgr()
                        .isEANPNumberUnique(currentObject.getID(), Long.parseLong(dfEANNumber.getText()))) {
                    int option = JOptionPane.showConfirmDialog(
                            JProduct.this,
                            res.getString("msgEanExist"),
                            res.getString("msgWarning1"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (option != JOptionPane.YES_OPTION) {
                        return false;
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        // check if at least one ProductSize was added
        if (sizeTable.getTableModel().getRowCount() == 0) {
            sizeTable.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("msgAt_least_one_possible"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // check if another ProductSize besides "*" was added, if not only "*" was inserted
        boolean starFound = false;
        boolean oneNotStarFound = false;
        // Only the presence of a non-star size matters, so the loop stops at the first one it
        // finds. Rows flagged 'D' are ignored because they are marked for deletion.
        for (Iterator it = sizeTable.getTableModel().getDataArray().iterator();
                it.hasNext() && oneNotStarFound == false;) {
            ProductSize ps = (ProductSize) it.next();
            if (ps.getDbFlag() != 'D') {
                if (ps.getCode().equals("*")) {
                    starFound = true;
                } else {
                    oneNotStarFound = true;
                }
            }
        }
        // A size list made only of "*" entries is rejected. A list with no live rows at all gets
        // past this check.
        if (!oneNotStarFound && starFound) {
            sizeTable.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("msgAt_least_one_not_star"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // check if a size like "*" was added for a type of merchandise that does not allow it

        if (starFound && product.getTypeOfMerchandise() != 2 &&
                product.getTypeOfMerchandise() != 5) {
            JOptionPane.showMessageDialog(this, res.getString("msgSizeStartNotA"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // check if finishing method was added
        if (cmbMerchandiseType.getSelectedOption() != 4
                && finishingMethodTable.getTableModel().getRowCount() == 0) {
            finishingMethodTable.requestFocus();
            JOptionPane.showMessageDialog(this, res.getString("msgAl_least_one"),
                    res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (cmbMerchandiseType.getSelectedOption() == 5) {
            // check if washingprocess was added 
            if (washingProcessTable.getTableModel().getRowCount() == 0) {
                washingProcessTable.requestFocus();
                JOptionPane.showMessageDialog(this, res.getString("msgAl_least_onewp"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // When exactly one washing process is listed, the chosen default must be that same
            // process, compared by ID.
            if (washingProcessTable.getTableModel().getRowCount() == 1
                    && cmbWashingProcess.getSelectedItem() != null
                    && ((WashingProcess) washingProcessTable.getTableModel().getObjectAt(0)).getID() != (
                    (WashingProcess) cmbWashingProcess.getSelectedItem()).getID()) {
                washingProcessTable.requestFocus();
                JOptionPane.showMessageDialog(this, res.getString("msgDefaultProcess"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // With one process and no default chosen, the single process becomes the default
            // automatically and the user is told. Validation does not stop here.
            if (washingProcessTable.getTableModel().getRowCount() == 1
                    && cmbWashingProcess.getSelectedItem() == null) {
                cmbWashingProcess.setSelectedItem(washingProcessTable.getTableModel().getObjectAt(0));
                JOptionPane.showMessageDialog(this, res.getString("msgSetDefWashProcess"),
                        res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
            }
        }

        ProductGroup newPg = (ProductGroup) cmbProductGroup.getSelectedItem();
        // In mode 2, changing the product group needs explicit confirmation. Both "No" and
        // "Cancel" abort the save.
        if (getMode() == 2 && oldPg != null && !oldPg.equals(newPg)) {
            if (JOptionPane.showConfirmDialog(this,
                    (res.getString("msgChanged1") + "\n" + res.getString("msgChanged2") + "\n" + res
                            .getString("msgChanged3")),
                    res.getString("msgWarning"), JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
                return false;
            }
        }

        if (useApparelInterface
                && txtFulfillmentGroup.isEnabled()) {
            // Only the fulfillment group values 1, 3 and 4 are accepted.
            if (txtFulfillmentGroup.getValue() != 1L
                    && txtFulfillmentGroup.getValue() != 3L
                    && txtFulfillmentGroup.getValue() != 4L) {
                txtFulfillmentGroup.requestFocus();
                JOptionPane.showMessageDialog(this, res.getString("msgFulfillmentGroup"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        if (useMatStorage) {
            if (cbStoreInActiveStockLocation.isSelected() && cmbPutUpType.getSelectedOption() == 4) {
                JOptionPane.showMessageDialog(this, res.getString("msgStoreOnActiveLoc"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // if TaxGroup is modified then check if at least one customer has no special tax for the new tax-group selected,
        // if this exists then the modification is not allowed
        if (oldTaxGroup != null && !oldTaxGroup.equals(cmbTaxGroup.getSelectedItem())) {
            try {
                if (useTurnoverGroups && taxDefinitionEU) {
                    long noOfCustomersWithNoSpTaxDefined =
                            ProxyAppServer.getInstance().getBillingMgr()
                                    .getNoOfCustGDefTaxChangedForProduct(product.getID(),
                                            ((TaxGroup) cmbTaxGroup.getSelectedItem()).getID());
                    if (noOfCustomersWithNoSpTaxDefined > 0) {
                        JOptionPane.showMessageDialog(this, res.getString("lblSaveNotA") + ".\n\r" + res
                                .getString("lblTaxGroupsCannotCh") + " " + noOfCustomersWithNoSpTaxDefined + " " + res
                                .getString("lblcustomers"),
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }

                if (ProxyAppServer.getInstance().getPWBMgr()
                        .existsInventoryCategoryForProduct(product.getID())) {
                    JOptionPane.showMessageDialog(this, res
                                    .getString("msgTaxGroupCannotBeChanged"),
                            res.getString("msgError"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } catch (Exception e) {
                ExceptionHandler.handleWithDialog(e, "");
            }
        }

        if (hasMicross) {
            // The weights must rise in order: amber, then red, then over weight. Equal values
            // pass.
            if (txtAmberWeight.getValue() > txtRedWeight.getValue()) {
                JOptionPane.showMessageDialog(this, res.getString("msgAmberWeightBiggerThanR"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (txtRedWeight.getValue() > txtOverWeight.getValue()) {
                JOptionPane.showMessageDialog(this, res.getString("msgRedWeightBiggerThanO"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        if (hasLOADOPTIMIZER) {
            // With setting 1, the stored product value for the maximum cart quantity is checked
            // instead of the spin field. In both cases a positive maximum needs a packing group
            // above zero.
            if (svProductTransportArticles == 1) {
                if (product.getMaxCartQty() > 0 && spPackingGroup.getIntValue() <= 0) {
                    JOptionPane.showMessageDialog(this, res.getString("msgMaxCartQtyNotZero2"),
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } else {
                if (spMaxCartQty.getIntValue() > 0 && spPackingGroup.getIntValue() <= 0) {
                    JOptionPane.showMessageDialog(this, res.getString("msgMaxCartQtyNotZero2"),
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        if (cmbMerchandiseType.getSelectedOption() == 4) {
            if (txtEmblemSpecification.cmbFont.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgEmblemFont"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (txtEmblemSpecification.btnEmblemType.getSelectedValue() == 0) {
                JOptionPane.showMessageDialog(this, res.getString("msgEmblemType"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // For new objects (modes 1 and 4) under plant setting 3, the first save attempt opens the
        // plant selection dialog and returns false. The save only goes through once that dialog
        // reports it was selected and saved.
        if (hasModuleMULTIPLANTSETTING && addProductPerPlantSetting == 3 && (getMode() == 1
                || getMode() == 4)) {

            boolean furtherProcessingNeeded = true;
            if (dataEntryDialog != null && dataEntryDialog.isSelectedAndSaved()) {
                // the plants were already selected and saved in the dialog
                releaseDataEntryPlantDialog();
                furtherProcessingNeeded = false;
            }

            if (furtherProcessingNeeded) {

                // Any dialog that was opened earlier but never saved is released first, so that a
                // fresh one replaces it.
                releaseDataEntryPlantDialog(); // for the case that the DataEntryDialog was open but has not saved yet

                JABSTablePanel tablePanel = null;
                if (getParentDataEntryForm() instanceof JDataEntryDialog) {
                    tablePanel = ((JDataEntryDialog) getParentDataEntryForm()).getTablePanel();
                }
                dataEntryDialog = new SelectActivePlants(getAccessLevel(), tablePanel, getCurrentObject());
                if (tablePanel == null) { // not called within a JDataEntryDialog
                    // Outside a JDataEntryDialog, the parent form is cast to ProductForm, so this
                    // path assumes the parent is one.
                    dataEntryDialog.setParentDataEntryForm((JDataEntryPanel) (ProductForm) this.getParentDataEntryForm());
                }
                dataEntryDialog.setParentPresentationObject(this);

                dataEntryDialog.actionOpen(this.getMode(), tablePanel);

                // Plants that were already preselected mark the dialog as changed, so they get
                // saved even if the user makes no edit.
                if (dataEntryDialog.getTableModelSelected().getDataArray() != null
                        && dataEntryDialog.getTableModelSelected().getDataArray().size() > 0) {
                    dataEntryDialog.setSomethingChanged(true);
                }
                return false;
            }
        }

        if (this.showSpecialTab() && this.minMaxQtyToDeliverSetting > 0) {
            // The minimum must not exceed the maximum. The message text depends on the setting: 1
            // refers to delivery, any other positive value refers to ordering.
            if (spMinQtyToDeliver.getIntValue() > spMaxQtyToDeliver.getIntValue()) {
                JOptionPane.showMessageDialog(this, res
                        .getString(
                                this.minMaxQtyToDeliverSetting == 1 ? "msgMinMaxQtyToDeliver" : "msgMinMaxQtyToOrder"),
                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        
        if (cmbMRPCode.isEnabled()) {
            if (cmbMRPCode.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgMRPCodeMandatory"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // A product may still hold an MRP code that has since been made inactive. In that case
            // saving is blocked until a different code is chosen.
            if (!selectedMRPCodeIsActive) {
                JOptionPane.showMessageDialog(this, res.getString("msgMRPCodeIsInactive"), res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } 
        
        if (hasFlexFields) {
            boolean isValidateObject = jFlexComp.validateObject();
            if (!isValidateObject) {
                return false;
            }
        }

        // Validation fails when any modification group appears more than once, compared by ID.
        if (!validateModifications()) {
            JOptionPane.showMessageDialog(this, res.getString("msgDuplicateModifications"), res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }


        return true;
    }

    private boolean validateModifications() {
        ArrayList<ProductModificationGroup> modifications = getModificationGroupsList();
        if (modifications == null || modifications.isEmpty()) {
            return true;
        }

        // Duplicates are found by comparing the count of distinct IDs with the list size. For
        // example, IDs 3, 5, 3 give 2 distinct against a size of 3, so the check fails.
        long numberOfUniqueModifications = modifications.stream()
                .map(pmg -> pmg.getID())
                .distinct()
                .count();

        if (numberOfUniqueModifications < modifications.size()) {
            return false;
        }

        return true;
    }

    private void paintImage() {
        if (cmbImage.getSelectedItem() != null) {
            Image image = (Image) cmbImage.getSelectedItem();
            // If reloading the full image fails, the combo box entry is used as it is. Its image
            // data might then be incomplete.
            try {
                image = (Image) ProxyAppServer.getInstance().getGarmentMgr()
                        .genericLoad(image.getID(), Image.class);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            ImageIcon imageIcon = new ImageIcon(image.getImageData());
            lblPaintImage.setIcon(imageIcon);
        } else {
            lblPaintImage.setIcon(null);
        }
    }

    @Override
    public void clearAllFields() {
        super.clearAllFields();
        lblPaintImage.setIcon(null);
    }

    private void setEANValue(long eanNumber) {
        if (bu.getILNNumber() == 0) {
            txtILNNumber.setText("");
            dfEANNumber.setText("");
        } else {
            // The ILN is divided by 1,000,000 and shown as a fixed length of 7 digits, so only its
            // leading part is displayed. For example, an ILN of 1234567000000 shows as 1234567.
            txtILNNumber.setText(ABSUtil.getFixLengthLong(bu.getILNNumber() / 1000000, 7, true));
        }

        // Both 0 and -999 mean no EAN is stored, and the field is left empty. Any other value is
        // written either as the 5-digit variable part or as the full number, depending on
        // erpProductIntegration.
        if (eanNumber == 0 || eanNumber == -999L) {
            dfEANNumber.setText("");
        } else if (erpProductIntegration == 0) {
            // remove the ILN, only write the variable part
            dfEANNumber.setText(ABSUtil.getFixLengthLong(eanNumber, 5, true));
        } else {
            dfEANNumber.setText(String.valueOf(eanNumber));
        }
    }

    /**
     * Update the calculated check digit
     */
    private void updateCheckDigit() {
        // No check digit can be formed without both an entered variable part and a non-zero ILN,
        // so in that case the field is cleared.
        if (this.dfEANNumber.isFilled() && this.bu.getILNNumber() != 0) {
            // The EAN body is built as the first seven ILN digits followed by the five variable
            // digits entered by the user. For example, ILN 1234567000000 with entry 89 gives
            // 1234567 * 100000 + 89 = 123456700089, and the check digit is calculated from that.
            long number = this.bu.getILNNumber() / 1000000;
            number = number * 100000;
            number = number + Long.parseLong(this.dfEANNumber.getText());
            dfCheckDigit.setText(
                    "" + EDIFactNumber.calculateCheckDigit(number));
        } else {
            dfCheckDigit.setText("");
        }
    }

    public boolean isHasORS() {
        return hasORS;
    }

    public JABSSpinField getSpPackingGroup() {
        return spPackingGroup;
    }

    public void setRbPackType(ABSRBBtnGroup rbPackType) {
        this.rbPackType = rbPackType;
    }

    public ABSRBBtnGroup getRbPackType() {
        return rbPackType;
    }

    private void saveString() {
    }

    private void checkORPackInformationEnabled() {
        // Mode 3 leaves the pack controls untouched.
        if (getMode() == 3) {
            return;
        }

        // Pack type 0 is a plain product: the lot number option is only available for passive
        // stock without a unique pool, and outside inquiry mode.
        if (rbPackType.getSelectedValue() == 0) {
            cbLotNo.setEnabled(cbRecordPassiveStock.isSelected() && !cbUniquePoolAllowed.isSelected()
                    && !this.isInquiryMode());
            cmbAllow.setEnabled(true);
            cmbAllow.setSelectedOption(0);
            rbPackType.setEnabled(true);
        } else {
            cbLotNo.setSelected(false);
            cbLotNo.setEnabled(false);
            cmbAllow.setEnabled(false);
            // For pack types other than 0, the allow option is both disabled and cleared, so the
            // assignment further down has no visible effect.
            cmbAllow.setSelectedNullItem();
            if (!allowPacksAsContents) {
                cmbAllow.setEnabled(false);
                cmbAllow.setSelectedOption(0);
            }
        }
        if (this.hasORS) {
            // With ORS, pack types 1 and 2 always tick the pack box, and every other type clears
            // it.
            if (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 1) {
                cbPack.setSelected(true);
            } else {
                cbPack.setSelected(false);
            }
        }

        cbSterile.setEnabled(
                (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3)
                        && isORPACKSTERILE_UsedAsDefault);
        cbAllowORAsContents.setEnabled(
                (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3)
                        && allowPacksAsContents);
        packTable.setEnabledORS(rbPackType.getSelectedValue() == 2);
        // In mode 2 the stored sterile flag is kept as it is. In other modes it is defaulted from
        // the pack type and orPackSterile.
        if (getMode() != 2) {
            cbSterile.setSelected((rbPackType.getSelectedValue() == 2 || rbPackType
                    .getSelectedValue() == 3)
                    && orPackSterile == 1);
        }
        cmbAssemblyLabelLayout.setNotNull(
                rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3);
        cmbAssemblyLabelLayout
                .setEnabled(rbPackType.getSelectedValue() == 2 || rbPackType
                        .getSelectedValue() == 3);
        cmbTreatmentCheckScheme
                .setEnabled(rbPackType.getSelectedValue() == 2 || rbPackType
                        .getSelectedValue() == 3);
        spMinimumActiveStock.setEnabled(rbPackType.getSelectedValue() == 2);

        // Pack types 2 and 3 force a unique pool, but switching back does not clear it again.
        if (rbPackType.getSelectedValue() == 2 || rbPackType.getSelectedValue() == 3) {
            cbUniquePoolAllowed.setSelected(true);
        }
    }

    public void setInitializationReady(boolean initializationReady) {
        this.initializationReady = initializationReady;
    }

    private boolean findDocument() {
        return findDocument(false);
    }

    private boolean findDocument(boolean forceExit) {
        // The values "?", an empty text and the not-null placeholder all count as no document
        // name.
        if (txtDocumentName != null && !txtDocumentName.getText().equals("?") && !txtDocumentName.getText()
                .equals("") && !txtDocumentName.getText()
                .equals(UIManager.getString("ABSDataEntryField.notNullText"))) {
            // With forceExit set, a named document leaves the change flag alone. In every other
            // case the form is marked as changed.
            if (forceExit) {
                // do not change anything , return true
            } else {
                setSomethingChanged(true);
            }
            return true;
        } else {
            // no document name given: drop the document data
            productInfo = null;
            setSomethingChanged(true);
            return true;
        }
    }

    private void loadDocument(File thisFile) {
        // The name must be read before the file is loaded, because it is stored as the document's
        // file name.
        oldValueDocumentName = txtDocumentName.getText();
        documentPath = thisFile.getAbsolutePath();
        try {
            productInfo = new ProductInfo();
            productInfo.setFileName(oldValueDocumentName);
            productInfo.buidDocumentFromFile(thisFile);
            btnOpenDocument.setEnabled(true);
        } catch (java.io.FileNotFoundException ex) {
            resetDocument();
            JOptionPane.showMessageDialog(this, res.getString("msgDocument_file_not_found_"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        } catch (java.io.IOException ex) {
            resetDocument();
            JOptionPane.showMessageDialog(this, res.getString("msgDocument_file_not_found_"),
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            resetDocument();
            ExceptionHandler.handle(ex);
        }
        // This line runs even after a failed load, so the file chooser reopens at the last path
        // that was tried.
        btnChooseDocument.setStartedLocation(documentPath);
    }

    private void resetDocument() {
        txtDocumentName.setText("");
        // Setting "x" makes the old name differ from the now empty field, so a later comparison
        // treats it as changed.
        oldValueDocumentName = "x";
        productInfo = null;
        btnOpenDocument.setEnabled(false);
    }

    private void initializeFlexFields() {
        // The flex component exists only when flex fields are enabled. Code in validateObject
        // relies on the same flag before it uses the component.
        if(hasFlexFields) {
            jFlexComp = new JFlexComponent("Product",this);
        }
    }

    public void setDummyMode(int dummyMode) {
        this.dummyMode = dummyMode;
    }

    public int getDummyMode() {
        return dummyMode;
    }

}
