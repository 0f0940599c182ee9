package obvatia.forms.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Cursor;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;

public class JReturnToStock extends JABSPresentationObject implements ABSProcessListener {

    private transient ABSResourceBundle res;

    // ################ UNIQUE RELATED #####################
    QualityGradeComboBox cmbStockGrade;
    JLabel lblStockGrade;

    RowLocationButton btnRowLocation;
    // data
    UniqueItem uniqueitem;
    // current row location fields, cast in this RowLocationFieldsDTO bean
    RowLocationFieldsDTO currentRowLocationFieldsDTO;

    // ################ NON UNIQUE RELATED #####################
    JABSCustomerSearchField srfCustomer;
    JABSWearerEmploymentSearchField srfWearer;
    ProductComboBox cmbProduct;
    SizeDefinitionComboBox cmbSizeDefinition;
    JABSRedisplayField txtModificationNU1;
    JABSRedisplayField txtModificationNU2;
    JABSRedisplayField txtModificationNU3;
    NonUniqueItemsTable garmentsTable;
    JABSButton btnReasonNU;
    ReasonCodeComboBox cmbReasonNU;
    JABSRealTextField txtResidualValueNU;
    JABSRealTextField txtCalculatedValueNU;
    ABSRBBtnGroup btnActionNU;
    ABSRBBtnGroup btnReturnToStockNU;
    JABSCheckBox cbRelatedToCustomerNU;
    QualityGradeComboBox cmbStockGradeNU;
    SizeDefinitionComboBox cmbSizeNU;
    JABSComboBox cmbWaistNU;
    JABSComboBox cmbLengthNU;
    JABSButton btnRagReasonNU;
    RagReasonComboBox cmbRagReasonNU;
    JLabel lblStockGradeNU;
    // data
    Customer customer;
    WearerEmployment wearerEmployment;
    JABSOKButton btnReturnNU;
    WearerInventory wearerInventory;
    // id of the last wearer inventory shown in the table
    long prevWI = -1;
    int ageInWeeksNU;
    JABSDateField txtDateInactive;
    private SizeDefinition previousSizeDefinitionNU = null;
    ReasonCode prevReasonCodeNU;
    QualityGrade prevQualityGrade;
    int prevActionNU = 1;
    private ReasonCode defaultReasonCodeNU = null;
    // 0: preselect the theoretical return grade, 1: preselect no grade
    private int SHOWDEFAULTRETURNGRADE;
    private boolean isLST;
    JABSRedisplayField txtQtyOrdered;
    JABSRedisplayField txtQtyOrderedNU;
    long stockAvailable;
    long stockAvailableNU;
    private boolean hasEasyCare;
    private JLabel lblEasyCareResidualValueNU;

    public boolean warningsForHUE() {
        return true;
    }

    // ########### NON UNIQUE HANDLERS ##################
    // when a new customer is selected, reset everything and enable the wearer selection
    public void customerSelected() {
        // The wearer employment is cleared first so that selecting the same wearer again under the
        // new customer is not short-circuited in wearerSelected.
        this.wearerEmployment = null;
        if (srfCustomer.getSelectedCustomer() != null) {
            this.customer = srfCustomer.getSelectedCustomer();
            srfWearer.setPersistentObject(null);
            srfWearer.setCustomerToFilterFor(srfCustomer.getSelectedCustomer());
            srfWearer.setEnabled(true);
            garmentsTable.getTableModel().removeAllRows();
            srfWearer.requestFocus();
            garmentsTable.setCurrentSelectionCriteria(null);
            // Rag reason lists are refreshed only for customers that use rag reasons; otherwise
            // the combos keep their previous contents.
            if (customer.isHasRagReasons()) {
                cmbRagReasonNU.refresh(true, "ReturnToStock", customer.getID());
                cmbReasonNU.refreshForRagBatch(true, customer.getID());
            }
        } else {
            customer = null;
            srfWearer.setEnabled(false);
            garmentsTable.getTableModel().removeAllRows();
        }
    }

    // loads the selected wearer employment and the products that can be returned
    protected void wearerSelected() {
        if (srfWearer.getPersistentObject() != null && customer != null) {
            cmbProduct.setEnabled(true);
            // Reselecting the same wearer employment keeps the loaded data and table; only the
            // product combo is re-enabled.
            if (wearerEmployment != null && wearerEmployment.getID() == srfWearer.getPersistentObject().getID()) {
                return;
            }
            garmentsTable.setCurrentSelectionCriteria(null);
            wearerEmployment = (WearerEmployment) srfWearer.getPersistentObject();
            getRootPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                // we need the full wearer employment later about inventory and modifications
                wearerEmployment = (WearerEmployment) ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment(wearerEmployment.getID());
                cmbProduct.refreshForWorkOrderNonPool(customer.getID(), wearerEmployment);
                cmbProduct.setEnabled(true);
                Wearer wearer = ((WearerEmployment) srfWearer.getPersistentObject()).getWearer();
                wearer = (Wearer) ProxyAppServer.getInstance().getGarmentMgr().getWearerInfo(wearer.getID());
                txtDateInactive.setDate(wearer.getDateInactive());
                txtDateInactive.setEnabled(false);
                // Highlights the inactive date in red when today is later than the wearer's
                // inactive date.
                if (ABSUtil.compareSQLDates(new java.sql.Date(System.currentTimeMillis()), wearer.getDateInactive()) > 0) {
                    txtDateInactive.setBackground(ABSStyleProperties.NEW_RED_COLOR);
                }
                if (cmbProduct.getSelectedItem() == null) {
                    garmentsTable.getTableModel().removeAllRows();
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            // The cursor is reset outside the try block, so it returns to normal even after a
            // failed server call.
            getRootPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else {
            garmentsTable.getTableModel().removeAllRows();
            cmbProduct.setEnabled(false);
            lblEasyCareResidualValueNU.setText("");

        }
    }

    // select the first wearerInventory for that product and size
    private void actionWearerInventorySelected() {
        Product product = (Product) cmbProduct.getSelectedItem();
        SizeDefinition size = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        if (size == null) {
            return;
        }
        wearerInventory = null;
        if (wearerEmployment.getWearerInventories() != null) {
            for (Iterator it = wearerEmployment.getWearerInventories().iterator(); it.hasNext();) {
                WearerInventory wi = (WearerInventory) it.next();
                // A null product skips every inventory, leaving wearerInventory null; only the
                // first inventory matching both product ID and size ID is used, any later
                // duplicate is ignored.
                if (product == null || wi.getProduct().getID() != product.getID() || wi.getSizeDefinition().getID() != size.getID()) {
                    continue;
                }
                wearerInventory = wi;
                break;
            }
        }
        // This runs before the null check below, so with easy care enabled and no matching
        // inventory the finishing method lookup throws and is routed to the exception handler.
        if (hasEasyCare) {
            try {
                boolean b = ProxyAppServer.getInstance().getProductMgr().isEasyCareFromPLPC(product.getID(), size.getID(), wearerInventory.getFinishingMethod().getID(), srfCustomer.getSelectedCustomer().getID());
                lblEasyCareResidualValueNU.setText((b ? res.getString("lblEasyCareYes") : res.getString("lblEasyCareNo")));
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        if (wearerInventory == null) {

            return;
        }
        // repopulate only for a different inventory
        if (wearerInventory.getID() == prevWI) {
            return;
        }
        garmentsTable.getTableModel().removeAllRows();
        // first wearer inventory modification
        if (wearerInventory.getAllModifications() != null && wearerInventory.getAllModifications().size() > 0) {
            WearerInventoryModification modif = (WearerInventoryModification) wearerInventory.getAllModifications().get(0);
            if (modif.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtModificationNU1.setText(modif.getCode(), modif.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
            } else {
                txtModificationNU1.setText(modif.getCode());
            }
            // second wearer inventory modification
            if (wearerInventory.getAllModifications().size() > 1) {
                modif = (WearerInventoryModification) wearerInventory.getAllModifications().get(1);
                if (modif.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                    txtModificationNU2.setText(modif.getCode(), modif.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                } else {
                    txtModificationNU2.setText(modif.getCode());
                }
            }
            // third wearer inventory modification
            if (wearerInventory.getAllModifications().size() > 2) {
                modif = (WearerInventoryModification) wearerInventory.getAllModifications().get(2);
                if (modif.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                    txtModificationNU3.setText(modif.getCode(), modif.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                } else {
                    txtModificationNU3.setText(modif.getCode());
                }
            }
        } else {
            txtModificationNU1.setText("");
            txtModificationNU2.setText("");
            txtModificationNU3.setText("");
        }
        // fill the table with the items of the inventory
        garmentsTable.populate(wearerInventory);
        prevWI = wearerInventory.getID();
        // The table is put at access level 0 after each population.
        garmentsTable.setAccessLevel(0);
    }

    // returns a data containing the existance of a selection (boolean) and the issueDate (of the first selected item)
    private ArrayList getIssueDateNU() {
        boolean somethingSelected = false;
        Date issueDate = null;
        ArrayList dataArray = garmentsTable.getTableModel().getDataArray();
        if (dataArray != null) {
            for (Iterator it = dataArray.iterator(); it.hasNext();) {
                NonUniqueItem obj = (NonUniqueItem) it.next();
                if (obj.isSelected()) {
                    somethingSelected = true;
                    issueDate = obj.getIssueDate();
                    break;
                }
            }
        }
        ArrayList retValues = new ArrayList(2);
        retValues.add(Boolean.valueOf(somethingSelected));
        retValues.add(issueDate);
        return retValues;
    }

    // updates the txtNrItemsSelected
    private void calculateNrItemsSelected() {
        int nrItemsSelected = 0;
        ArrayList<NonUniqueItem> dataArray = garmentsTable.getTableModel().getDataArray();
        if (dataArray != null) {
            Iterator<NonUniqueItem> it = dataArray.iterator();
            while (it.hasNext()) {
                NonUniqueItem obj = it.next();
                if (obj.isSelected()) {
                    nrItemsSelected++;
                }
            }
        }
        if (garmentsTable.getTxtNrItemsSelected() != null) {
            garmentsTable.getTxtNrItemsSelected().setText("" + nrItemsSelected);
        }
    }

    // updates the return fields for the current selection of non unique items
    private void actionSelectNonUnique() {
        // quantity of non unique items selected
        calculateNrItemsSelected();
        // Only the first selected item's issue date is used for the residual value, even when
        // several rows with different dates are selected.
        ArrayList al = getIssueDateNU();
        boolean somethingSelected = (Boolean) al.get(0);
        Date issueDate = (Date) al.get(1);
        ReasonCode rc = getDefaultReasonCodeForNonUnique();
        boolean prevDefault = false;
        // True when the previous selection had a default reason code but the current one has none;
        // in that case the previously defaulted reason is cleared so it is not carried over as a
        // user choice.
        prevDefault = defaultReasonCodeNU != null && rc == null;
        if (somethingSelected) {
            // Only reached with at least one row selected, which requires a populated table and
            // therefore a non-null wearerInventory.
            cmbSizeNU.refresh(wearerInventory.getProduct().getID(), false);
            // only when the size differs from the previous one
            if (previousSizeDefinitionNU == null || previousSizeDefinitionNU.getID() != ((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getID()) {
                actionSizeNUSelected((SizeDefinition) cmbSizeDefinition.getSelectedItem());
            }
            txtResidualValueNU.setEnabled(true);
            // first set the residualValue then the calculatedValue,
            // the residual value will become the default for the new calculated value
            txtResidualValueNU.setValue(determineResidualValueNU(issueDate));
            txtCalculatedValueNU.setEnabled(false);
            txtCalculatedValueNU.setValue(txtResidualValueNU.getValue());
            btnReturnToStockNU.setEnabled(true);
            btnReturnToStockNU.setSelectedValue(prevActionNU);
            // refresh the grades for the selected product
            Product product = (Product) cmbProduct.getSelectedItem();


            if (product != null && product.isUseGradeCategoryDefect() == false) {
                cmbStockGradeNU.refreshOnlyForNewAndUsed();
            } else {
                cmbStockGradeNU.refresh();
            }
            if (ABSSettings.getWorkstationSettings().isTouchScreenConnected()) {
                btnReasonNU.setEnabled(true);
                cmbReasonNU.setEnabled(false);
            } else {
                cmbReasonNU.setEnabled(true);
            }
            if (hasEasyCare) {
                cmbReasonNU.refreshForEasyCare(product.getID(), ((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getID(), wearerInventory.getFinishingMethod().getID(), srfCustomer.getSelectedCustomer().getID());
            }
            this.defaultReasonCodeNU = rc;
            // A default reason code wins; otherwise the last reason chosen by the user is
            // restored, unless that reason came from a now-vanished default.
            if (rc != null) {
                cmbReasonNU.setSelectedItem(rc);
            } else {
                cmbReasonNU.setSelectedItem(prevReasonCodeNU);
                if (prevDefault) {
                    cmbReasonNU.clearField();
                }
            }
            // The residual value is recomputed once a reason is selected because the reason may
            // change the result of determineResidualValueNU.
            if (cmbReasonNU.getSelectedItem() != null) {
                // calculate the new residual value
                double resVal = determineResidualValueNU(issueDate);
                txtResidualValueNU.setValue(resVal);
                txtCalculatedValueNU.setValue(txtResidualValueNU.getValue());
            }
            // set the default value for the stock grade from settings
            if (SHOWDEFAULTRETURNGRADE == 0) {
                cmbStockGradeNU.setSelectedItem(determineTheoreticalGradeForAgeInWeeksNU(this.ageInWeeksNU));

                if (product != null && product.getDefaultQualityGrade() != null) {
                    cmbStockGradeNU.setSelectedItem(product.getDefaultQualityGrade());
                }else if(cmbStockGradeNU.getSelectedItem() == null){
                    cmbStockGradeNU.setSelectedItem(prevQualityGrade);
                }
            } else if (SHOWDEFAULTRETURNGRADE == 1) {
                cmbStockGradeNU.setSelectedItem(null);
            }
            actionStockGradeNUSelected();
            btnReturnNU.setEnabled(false);
            displayReplacementPriceNU();
            reselectDefaultLocation(false);
            this.revalidate();
            enableActionNU();

        } else {
            cmbReasonNU.setEnabled(false);
            if (ABSSettings.getWorkstationSettings().isTouchScreenConnected()) {
                btnReasonNU.setEnabled(false);
            }
            if (prevDefault) {
                cmbReasonNU.clearField();
            }

            txtResidualValueNU.setEnabled(false);
            txtCalculatedValueNU.setEnabled(false);
            btnReturnToStockNU.setEnabled(false);
            cbRelatedToCustomerNU.setEnabled(false);
            cmbStockGradeNU.setEnabled(false);
            cmbSizeNU.setEnabled(false);
            cmbWaistNU.setEnabled(false);
            cmbLengthNU.setEnabled(false);
            cmbRagReasonNU.setEnabled(false);
            if (ABSSettings.getWorkstationSettings().isTouchScreenConnected()) {
                btnRagReasonNU.setEnabled(false);
            }
            btnReturnNU.setEnabled(false);
            displayReplacementPriceNU();
            btnActionNU.setSelectedValueNone();
            btnActionNU.setEnabled(false);
            if (isLST) {
                txtQtyOrderedNU.setText("");
            }
        }
    }

    public void actionStockGradeSelected() {
        lblStockGrade.setText("");
        // Without a selected grade the label stays empty and no stock recalculation or
        // out-of-stock check runs.
        if (cmbStockGrade.getSelectedItem() == null) {
            return;
        }
        QualityGrade qg = (QualityGrade) cmbStockGrade.getSelectedItem();
        if (qg.isDefectItem()) {
            lblStockGrade.setText(res.getString("lblStockGradeDefect_Text"));
        } else if (qg.isNewGarment()) {
            lblStockGrade.setText(res.getString("lblStockGrade_Text"));
        } else {
            lblStockGrade.setText(res.getString("lblStockGrade_Text1"));
        }
        // true is passed for the unique-item path, false for the non-unique path.
        reselectDefaultLocation(true);

        calculateAvailableStock();
        // The ordered quantity is looked up only for LST setups with a stock room chosen; it is
        // highlighted yellow when it exceeds the available stock.
        if (isLST && btnRowLocation.getStockRoom() != null) {
            long qtyOrdered = determineOrderedQtyByReservation(uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), btnRowLocation.getStockRoom().getID(), qg.getPriority(), uniqueitem.getID());
            txtQtyOrdered.setText(qtyOrdered + "");
            if (qtyOrdered > stockAvailable) {
                txtQtyOrdered.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
            }
        }

        checkOOS();
    }

    public void actionStockGradeNUSelected() {
        lblStockGradeNU.setText("");
        long qtyOrdered = 0;
        // Without a selected grade the label stays empty and no stock or out-of-stock check runs.
        if (cmbStockGradeNU.getSelectedItem() != null) {
            QualityGrade qg = (QualityGrade) cmbStockGradeNU.getSelectedItem();
            if (qg.isDefectItem()) {
                lblStockGradeNU.setText(res.getString("lblStockGradeDefect_Text"));
            } else if (qg.isNewGarment()) {
                lblStockGradeNU.setText(res.getString("lblStockGrade_Text"));
            } else {
                lblStockGradeNU.setText(res.getString("lblStockGrade_Text1"));
            }
            reselectDefaultLocation(false);
            calculateAvailableStockNU();
            if (isLST) {
                // A visible, selected length that differs from the inventory size replaces the
                // size used for the reservation lookup.
                long sizeID = wearerInventory.getSizeDefinition().getID();
                if (cmbLengthNU.isVisible() && cmbLengthNU.getSelectedItem() != null && ((SizeDefinition) cmbLengthNU.getSelectedItem()).getID() != sizeID) {
                    sizeID = ((SizeDefinition) cmbLengthNU.getSelectedItem()).getID();
                }

                // For non-unique items the current business unit stands in for the stock room, and
                // -1 is passed as the item ID.
                qtyOrdered = determineOrderedQtyByReservation(wearerInventory.getProduct().getID(), sizeID, ABSSettings.getCurrentBusinessUnit().getID(), qg.getPriority(), -1);
                txtQtyOrderedNU.setText(qtyOrdered + "");
                // The yellow highlight is never reset here, so it stays until the field is reset
                // elsewhere.
                if (qtyOrdered > stockAvailableNU) {
                    txtQtyOrderedNU.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
                }
            }
            checkOOSForNU();
        }
    }

    // compares the given fields with the current row location fields; qtyRequired is not compared
    protected boolean isSameRowLocationFieldsDTO(Product product, SizeDefinition sizeDefinition, Customer customerRelated, boolean customerOwned, QualityGrade qualityGrade, int qtyRequired) {
        // Any exception while comparing, for example a null product, size or grade on either side,
        // is logged and treated as "not the same", so callers rebuild the row location instead of
        // failing.
        try {
            if (currentRowLocationFieldsDTO == null) {
                return false;
            }
            // Returns true only when product, size, customer-owned flag and quality grade IDs all
            // match; a null related customer on either side counts as a match for that field, so
            // only two non-null customers with different IDs break equality.
            return (currentRowLocationFieldsDTO.getProduct().getID() == product.getID()
                    && currentRowLocationFieldsDTO.getSizeDefinition().getID() == sizeDefinition.getID()
                    && (currentRowLocationFieldsDTO.getCustomerRelated() == null || customerRelated == null
                    || currentRowLocationFieldsDTO.getCustomerRelated().getID() == customerRelated.getID())
                    && currentRowLocationFieldsDTO.isCustomerOwned() == customerOwned
                    && currentRowLocationFieldsDTO.getQualityGrade().getID() == qualityGrade.getID());
        } catch (Exception e) {
            ExceptionHandler.addToLog("Error on isSameRowLocationFieldsDTO:" + e.getMessage());
        }
        return false;
    }
}
