/*
 * Swing data-entry panel for one line of a packing note. It covers product, size, finishing
 * method, delivered and COG quantities, an optional ordered quantity, a free-of-charge reason and
 * optional price and amount read-outs. Server and workstation settings read in the constructor and
 * in jbInit decide which widgets exist, so later methods branch on the same flags.
 * mapObjectToScreen fills the widgets from the line and its parent PackingNote, and
 * actionPerformed reloads the dependent lists when product or size changes. validateObject runs
 * server and dialog checks, then mapScreenToObject with create or store writes the values back and
 * persists them. calculatePlpc caches the product-list entry that governs the COG split, and
 * updateInvBu may move the note to another invoice business unit after a save.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Data entry form for the lines of a delivery note.
 */
public class JDeliveryNoteLines extends JABSPresentationObject implements ActionListener {

    /** All labels shown on the Dataentryform are retrieved
     * from this bundle
     */
    ABSResourceBundle res;

    /**
     * Read-only display fields: setCustomer fills the customer as number plus name, setDepartment
     * the department, and mapObjectToScreen the distribution point.
     */
    JABSRedisplayField txtCustomer;
    JABSRedisplayField txtDepartment;
    JABSRedisplayField txtDistributionPoint;
    /**
     * jbInit builds only one of srfProduct and cmbProduct: the search field when allowAllProducts
     * is 1, otherwise the combo box. The other stays null, so every access checks allowAllProducts
     * first.
     */
    JABSProductSearchField srfProduct;
    ProductComboBox cmbProduct;
    SizeDefinitionComboBox cmbSize;
    FinishingMethodComboBox cmbFinishingMethod;
    /**
     * Shows the delivered amount minus the COG quantity, not the total; mapScreenToObject normally
     * adds the stored COG quantity back before saving.
     */
    JABSNumberTextField txtQuantity;

    JLabel lblFreeOfChargeReason;
    ReasonCodeComboBox cmbFreeOfChargeReason;


    /**
     * The ordered-quantity label and field are created only when ORDEREDQTYEDITABLE is true or
     * FORCEPICKINGFROMSTOCK equals 1, so they are null otherwise and the mapping code null-checks
     * them.
     */
    JLabel lblOrderedQty;
    JABSNumberTextField txtOrderedQty;
    JLabel lblDeliveredCog;
    JABSNumberTextField txtDeliveredCog;

    JLabel lblPrice, lblAmount;

    /**
     * These four price and amount fields exist only when DVSHOWPRICEINFO is true; each use is
     * guarded by isDvShowPriceInfo, directly or through showAmount.
     */
    JABSRealRedisplayField txtPrice;
    JABSRealRedisplayField txtPriceCOG;
    JABSRealRedisplayField txtAmount;
    JABSRealRedisplayField txtAmountCOG;


    /**
     * -1 means no customer; setCustomer sets it. It filters products, sizes and finishing methods,
     * and the size and method lists are not reloaded while it is -1.
     */
    private long customerID = -1;
    /**
     * Invoice business-unit ID used to filter the product search; -1 means none. setInvoiceBU sets
     * it, mapObjectToScreen resets it for an empty note under internal calculation, and
     * updateInvBu overwrites it after a save.
     */
    private long buID = -1;
    /**
     * Static, so it is shared by every instance of this form; jbInit reloads it from the
     * workstation setting. Value 1 selects the search field; value 2 is passed to the product
     * combo refresh and makes size changes call refreshCheckSize with checkClean true.
     */
    private static int allowAllProducts = 0;
    /**
     * When true the quantity field also accepts negative values; it is applied on each
     * mapObjectToScreen call.
     */
    private boolean negativeValues = false;
    /**
     * Screen quantity captured in mapObjectToScreen. validateObject compares the edited quantity
     * with it to decide whether a change, or a decrease, is allowed. It is static and therefore
     * shared across instances.
     */
    private static int oldQty = 0;
    private boolean settingCheckOnSiteInvLimit; //Check the on-site inventory limit
    private boolean settingCheckOnSiteInvLimit3; //Check the on-site inventory limit for circ inventory
    boolean allowFreeOfCharge;
    boolean isALLOWCHANGEOUTSCANQTY;
    boolean isUHFPOOLITEMSTARTUPPHASE;

    boolean settingOrderedQtyEditable;
    int settingForcePickingFromStock;
    /**
     * Cached product-list-per-customer entry for the current customer, product, size, finishing
     * method and delivery date; null when none is found or the lookup fails. Its
     * getChargeWashesOnlyForCOG value (0 to 3) selects how the COG quantity is derived in
     * mapScreenToObject, create and store.
     */
    ProductListPerCustomer plpc;
    /**
     * Parent packing note captured in mapObjectToScreen. mapScreenToObject writes nothing while it
     * is null, and actionPerformed and calculatePlpc dereference it.
     */
    PackingNote pn;
    int oldQtyCog;
    boolean createPnlLinePerDelScheme;
    private int settingMinMaxQtyToDeliver;
    /**
     * Quantity above which validateObject asks for confirmation; 0 turns the check off and is also
     * the value kept when the lookup fails.
     */
    private long settingDelNoteWarningLevel;
    /**
     * Set by calculatePlpc from isWashPriceType when the charge type is 1. It decides whether the
     * COG field is editable, and whether a typed COG quantity is kept or replaced by the delivered
     * amount.
     */
    private boolean existsLogPrice;
    private boolean isDvShowPriceInfo;
    private Currency currency = null;
    /**
     * Merchandise types 1 to 4, passed to refreshForActiveProducts to limit the product combo.
     */
    private ArrayList allowedTypesOfMerchandize = new ArrayList();
    /**
     * True only when the INTERNALCALC module is present and the overall unique garment ID database
     * setting is on. It enables business-unit filtering of the product search and the
     * business-unit check in validateObject, and it disables updateInvBu.
     */
    private boolean hasInternalCalcAndOverallUniqueID;
    private boolean hasCustomerPackingNote;
    private boolean isALLOWCHANGEOUTSCANPOOLQTY;

    /**
    * Constructor
    */
    public JDeliveryNoteLines() {

        // Starts with an empty line so the current object is not null before the first mapping.
        setCurrentObject(new PackingNoteLine());

        allowedTypesOfMerchandize.add(Integer.valueOf(1));
        allowedTypesOfMerchandize.add(Integer.valueOf(2));
        allowedTypesOfMerchandize.add(Integer.valueOf(3));
        allowedTypesOfMerchandize.add(Integer.valueOf(4));

        // Each setting is read in its own try block, so one failing lookup leaves only that flag
        // at its default (false or 0) while the others still load.
        try {
            settingCheckOnSiteInvLimit = ProxyAppServer.getInstance().getBooleanSettingValue("CHECKONSITEINVLIMIT");
        } catch (Exception e) {
           ExceptionHandler.handle(e);
        }

         try {
            isALLOWCHANGEOUTSCANPOOLQTY= ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWCHANGEOUTSCANPOOLQTY");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            settingCheckOnSiteInvLimit3 = ProxyAppServer.getInstance().getBooleanSettingValue("CHECKONSITEINVLIMIT3");
        } catch (Exception e) {
           ExceptionHandler.handle(e);
        }

        try{
            this.isALLOWCHANGEOUTSCANQTY = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWCHANGEOUTSCANQTY");
        }catch (Exception ex){
           ExceptionHandler.handle(ex);
        }

        try {
            isUHFPOOLITEMSTARTUPPHASE = ProxyAppServer.getInstance().getBooleanSettingValue("UHFPOOLITEMSTARTUPPHASE");
        } catch (Exception e) {
           ExceptionHandler.handle(e);
        }

        // This is a workstation setting, not a server one. Together with a reason on the parent
        // note, it decides whether the free-of-charge reason row is shown.
        allowFreeOfCharge = ABSSettings.getWorkstationSettings().isAllowFreeOfChargeDeliv();

        try {
            createPnlLinePerDelScheme = ProxyAppServer.getInstance().getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "can not create CREATEPNLLINEPERDELSCHEME");
        }

        // The default is assigned first so that a failed lookup keeps the min/max quantity check
        // off.
        settingMinMaxQtyToDeliver = 0;
        try {
            settingMinMaxQtyToDeliver = ProxyAppServer.getInstance().getIntegerSettingValue("MINMAXQTYTODELIVER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        settingDelNoteWarningLevel = 0;
        try {
            // The setting comes back as an Object and is cast to Long; if the lookup or cast
            // fails, the 0 assigned just before remains.
            settingDelNoteWarningLevel = (Long) ProxyAppServer.getInstance().getSettingValue("DELNOTEWARNINGLEVEL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Module check for the plant of the current business unit. When true, mapObjectToScreen
        // locks the quantity in mode 2 for linked notes and notes of origin 14.
        hasCustomerPackingNote=false;
        try {
            hasCustomerPackingNote = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERPACKINGNOTE");
        } catch (Exception ex) {
           ExceptionHandler.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Fills the widgets from the line and its parent note, and returns untouched when no parent
     * note is set. It also sets product filters and enabled and visible states by mode and
     * settings, records oldQty for validation, and re-resolves the plpc that controls the COG
     * fields.
     */
    protected void mapObjectToScreen(obvatia.bl.PersistentObject po) {
        pn = (PackingNote) getParentObject();
        if (pn == null) {
            return;
        }

        //packingNote
        if (pn.getDistributionPoint() != null) {
            // The distribution point is shown as its number plus its description.
            txtDistributionPoint.setText(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), pn.getDistributionPoint().getDescription());
        } else {
            txtDistributionPoint.setText("");
        }

        PackingNoteLine pnl = (PackingNoteLine) po;

        //product
        if (allowAllProducts == 1) {
            srfProduct.setPersistentObject(pnl.getProduct());

            // With internal calculation, the invoice business-unit filter is dropped (buID -1)
            // when the note's line table has no rows and the weights table is absent or empty. The
            // first line of such a note can then be any product; otherwise the filter stays on the
            // unit set earlier.
            if (hasInternalCalcAndOverallUniqueID
                && ((JDeliveryNote) getParentPresObj()).deliveryNoteLinesTable.getTableModel().getRowCount()==0 && ((((JDeliveryNote) getParentPresObj()).weightsTable!=null
                &&((JDeliveryNote) getParentPresObj()).weightsTable.getTableModel().getRowCount()==0) || (((JDeliveryNote) getParentPresObj()).weightsTable==null))) {
                buID = -1;
            }
            // Filters are reapplied on each mapping because customerID and buID can change between
            // lines.
            srfProduct.setFilterForInvoicedBUperCustomer(buID, customerID);
            srfProduct.setFilterForActive(true);

            if (hasInternalCalcAndOverallUniqueID) {
                if ((pn.getInternalProcessingBU() != null) && (pn.getProcessBU() != null)) {
                    srfProduct.setFilterForInternalANDProcessingBU(pn.getInternalProcessingBU().getID(), pn.getProcessBU().getID());
                }
                if (customerID > 0) {
                    srfProduct.setFilterForCustomer(customerID);
                }
            }

            if (srfProduct.isEnabled()) {
                srfProduct.requestFocus();
            }
        } else {
            // Rebuilds the combo with active products of the allowed types for this customer and
            // delivery date, passing whether allowAllProducts is 2.
            cmbProduct.refreshForActiveProducts(customerID, allowedTypesOfMerchandize, hasInternalCalcAndOverallUniqueID,
                true, allowAllProducts == 2,pn.getDeliveryDate());

            cmbProduct.setSelectedItem(pnl.getProduct());
            // A null selection means the line's product is not in the rebuilt list.
            // refreshExtraObject adds it so existing lines still display their product before it
            // is selected again.
            if (cmbProduct.getSelectedItem() == null) {
// pnl.getProduct() is not in cmbProduct, because it is inactive
                cmbProduct.refreshExtraObject(pnl.getProduct());
                cmbProduct.setSelectedItem(pnl.getProduct());
            }
        }
        cmbSize.setSelectedItem(0);
        cmbFinishingMethod.setSelectedItem(0);
        // Sizes are loaded for customer and product; if that yields none, refreshWithoutStar loads
        // them by product alone. Finishing methods are filtered by customer only in combo mode.
        if (pnl.getProduct() != null && customerID != -1) {
            cmbSize.refresh(customerID, pnl.getProduct().getID(), true);
            if (cmbSize.getItemCount() == 0) {
                cmbSize.refreshWithoutStar(pnl.getProduct().getID());
            }

            if (allowAllProducts == 1) //finishing methods are not filtered by customer here
            {cmbFinishingMethod.refresh(pnl.getProduct().getID(),false);}
            else
            {cmbFinishingMethod.refresh(customerID, pnl.getProduct().getID(), false);}

            cmbSize.setSelectedItem(pnl.getSizeDefinition());
            cmbFinishingMethod.setSelectedItem(pnl.getFinishingMethod());
        } else {
            cmbSize.setSelectedItem(0);
            cmbFinishingMethod.setSelectedItem(0);
        }

        if (negativeValues) {
            txtQuantity.setPositive(false); // =negative, accepts pos and neg values
        } else {
            txtQuantity.setPositive(true);
        }
        // Example: a delivered amount of 10 including 3 COG shows 7 here. oldQty gets the same 7,
        // and on save the else branch of mapScreenToObject turns 7 plus 3 back into 10.
        txtQuantity.setValue(pnl.getDeliveredAmount() - pnl.getDeliveredCogQty());
        if (txtQuantity.hasFocus()) {
            txtQuantity.selectAll();
        }

        oldQty = pnl.getDeliveredAmount() - pnl.getDeliveredCogQty();

        // The reason row appears only when the workstation allows free-of-charge and the parent
        // note carries a reason; the combo is required exactly when it is visible.
        lblFreeOfChargeReason.setVisible(allowFreeOfCharge && pn.getFreeOfChargeReason() != null);
        cmbFreeOfChargeReason.setVisible(allowFreeOfCharge && pn.getFreeOfChargeReason() != null);
        cmbFreeOfChargeReason.setNotNull(cmbFreeOfChargeReason.isVisible());
        cmbFreeOfChargeReason.removeAllItems();
        cmbFreeOfChargeReason.setSelectedItem(pnl.getFreeOfChargeReason());

        // In mode 1 the note's reason replaces the line's reason, and the quantity field is always
        // disabled.
        if (getMode() == 1) {
            cmbFreeOfChargeReason.setSelectedItem(pn.getFreeOfChargeReason());

            //ordered qty is not editable for notes of origin 11 or 12
            if (txtOrderedQty != null) {
                if ((pn.getOrigin() == 11) || (pn.getOrigin() == 12)) {
                    txtOrderedQty.setEnabled(false);
                } else {
                    txtOrderedQty.setEnabled(true);
                }
            }

            if (txtQuantity != null) {
                txtQuantity.setEnabled(false);
            }
        }

        // In mode 2 the reason list is rebuilt with an inventoryTrigger condition. It adds
        // garmentReason for merchandise type 2 or linenReason for type 1; other types get only the
        // trigger condition.
        if (getMode() == 2) {
            Product product;
            if (allowAllProducts != 1) {
                product = (Product) cmbProduct.getSelectedItem();
            } else {
                product = srfProduct.getSelectedProduct();
            }

            if (product != null) {
                SelectionCriteria sc2 = new SelectionCriteria();
                sc2.addCondition("inventoryTrigger", 1, Integer.valueOf(5), 9);

                if (product.getTypeOfMerchandise() == 2) {
                    sc2.addCondition("garmentReason", 1, "Y", 9);
                } else if (product.getTypeOfMerchandise() == 1) {
                    sc2.addCondition("linenReason", 1, "Y", 9);
                }

                cmbFreeOfChargeReason.refresh(sc2);

                cmbFreeOfChargeReason.setSelectedItem(pnl.getFreeOfChargeReason());

                //quantity is locked for pack type 2 and for passive stock when picking from stock is forced
                txtQuantity.setEnabled((product.getPackType() != 2)
                        && ((product.getTypeOfMerchandise() != 3)
                        || (settingForcePickingFromStock != 1) || !product.isRecordPassiveStock() ));
            }

            // When the ordered quantity is not generally editable, it stays editable only for
            // type-3 products that record passive stock.
            if (txtOrderedQty != null) {
                if (settingOrderedQtyEditable) {
                    txtOrderedQty.setEnabled(true);
                } else {
                    txtOrderedQty.setEnabled((product.getTypeOfMerchandise() == 3) && product.isRecordPassiveStock());
                }
            }
        }

        // Same condition as in mapScreenToObject. When true the ordered row is shown, required and
        // filled with standard plus variation, for example 20 + 5 = 25, and the frame is packed to
        // fit the extra row.
        if ((settingForcePickingFromStock == 1) || (settingOrderedQtyEditable && (getParentPresObj() instanceof JDeliveryNote) && ((JDeliveryNote) getParentPresObj()).isCalledFromGrid())) {
            if (lblOrderedQty != null) {
                lblOrderedQty.setVisible(true);
            }
            if (txtOrderedQty != null) {
                txtOrderedQty.setVisible(true);
                txtOrderedQty.setNotNull(true);
                txtOrderedQty.setValue(pnl.getStandardAmount() + pnl.getVariationAmount());
            }
            ((JFrame) getParentDataEntryForm()).pack();
        } else {
            // The row is hidden only when it was built for ORDEREDQTYEDITABLE; when forced picking
            // built it, this branch is not reached.
            if (settingOrderedQtyEditable) {
                if (lblOrderedQty != null) {
                    lblOrderedQty.setVisible(false);
                }
                if (txtOrderedQty != null) {
                    txtOrderedQty.setVisible(false);
                    txtOrderedQty.setNotNull(false);
                }
            }
        }

        // The COG quantity is written even while its row is hidden; calculatePlpc below decides
        // its visibility.
        txtDeliveredCog.setValue(pnl.getDeliveredCogQty());

        // Null or non-positive prices are blanked, and positive prices are set and their amount
        // recomputed. showAmount does nothing without price info, so the block only changes values
        // when DVSHOWPRICEINFO is true.
        if ((isDvShowPriceInfo) || (getMode() != 1)) {
            if (((pnl.getPrice() == null) || (pnl.getPrice() <= 0d)) && (isDvShowPriceInfo)) {
                this.txtPrice.setText("");
                this.txtAmount.setText("");
            }
            if (((pnl.getPriceCOG() == null) || (pnl.getPriceCOG() <= 0d)) && (isDvShowPriceInfo)) {
                this.txtPriceCOG.setText("");
                this.txtAmountCOG.setText("");
            }

            if ((pnl.getPrice() != null) && (pnl.getPrice() > 0d) && (isDvShowPriceInfo)) {
                this.txtPrice.setValue(pnl.getPrice());
            }

            if ((pnl.getPriceCOG() != null) && (pnl.getPriceCOG() > 0d) && (isDvShowPriceInfo)) {
                this.txtPriceCOG.setValue(pnl.getPriceCOG());
            }

            if ((pnl.getPrice() != null) && (pnl.getPrice() > 0d)) {
                showAmount(false);
            }

            if ((pnl.getPriceCOG() != null) && (pnl.getPriceCOG() > 0d)) {
                showAmount(true);
            }
        }

        // plpc is re-resolved for origin-1 notes, mode 1 or modify mode; actionPerformed repeats
        // the same condition after each selection change.
        if ((pn.getOrigin() == 1) || (getMode() == 1) || (isModifyMode())) {
            calculatePlpc();
        }

        // Runs last so it overrides any quantity enabling done earlier in mode 2.
        if ((getMode() == 2) && hasCustomerPackingNote &&
            ((pn.getOrigin() == 14) || (pn.isLinkedNote()))) {
            txtQuantity.setEnabled(false); //qty of linked lines or lines of origin 14 is not editable
        }
    }

    /**
     * Copies the widgets into the line. The order matters: the COG quantity is set before the
     * delivered amount because the delivered amount formula reads it back.
     */
    protected void mapScreenToObject(PersistentObject po) {
        PackingNoteLine pnl = (PackingNoteLine) po;

        // pn is captured by mapObjectToScreen; without a mapped parent note nothing is written.
        if (pn == null) {
            return;
        }

        pnl.setPackingNote(pn);

        if (allowAllProducts == 1) {
            pnl.setProduct(srfProduct.getSelectedProduct());
        } else {
            pnl.setProduct((Product) cmbProduct.getSelectedItem());
        }
        pnl.setSizeDefinition((SizeDefinition) cmbSize.getSelectedItem());

        pnl.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());

        // Only lines created through this form get origin 1; edited lines keep the origin they
        // already have.
        if (!isModifyMode()) {
            pnl.setOrigin(1);
        }

        if (pnl.getProduct() != null) {
            // A failed packing-sequence lookup is ignored, and the line keeps its previous
            // sequence.
            try {
                pnl.setPackingSequence(ProxyAppServer.getInstance().getProductMgr().getPackingSequence(pnl.getProduct().getID()));
            } catch (Exception e) {
                //No handling needed if this fails.
            }
        }

        // A hidden reason combo is not read, so the line keeps whatever reason it already has.
        if (cmbFreeOfChargeReason.isVisible()) {
            pnl.setFreeOfChargeReason((ReasonCode) cmbFreeOfChargeReason.getSelectedItem());
        }

        if ((settingForcePickingFromStock == 1) || (settingOrderedQtyEditable && (getParentPresObj() instanceof JDeliveryNote) && ((JDeliveryNote) getParentPresObj()).isCalledFromGrid())) {
            // The variation is the typed ordered quantity minus the standard amount. For example,
            // standard 20 and ordered 25 give variation 5 and a to-be-delivered amount of 25.
            pnl.setVariationAmount(
              ((Number) txtOrderedQty.getValue()).intValue() -
                pnl.getStandardAmount());

            pnl.setToBeDeliveredAmount(pnl.getStandardAmount() + pnl.getVariationAmount());
        }

        // A typed COG quantity is taken only for charge type 1; the other types derive it below or
        // in create and store.
        if ((plpc != null) && (plpc.getChargeWashesOnlyForCOG() == 1)) {
            pnl.setDeliveredCogQty(((Number) txtDeliveredCog.getValue()).intValue());
        }

        // pnlIdForPACK carries the existsLogPrice flag as 1 or 0.
        pnl.setPnlIdForPACK((existsLogPrice) ? 1L : 0L);
        // For a new line (ID -1) with charge type 3, or type 1 without a log price, the whole
        // quantity counts as COG: quantity 8 gives delivered 8 and COG 8. Otherwise delivered is
        // quantity plus stored COG, for example 7 + 3 = 10, and type 3 clears the field.
        if ((plpc != null) &&
            ((plpc.getChargeWashesOnlyForCOG() == 3) ||
                ((plpc.getChargeWashesOnlyForCOG() == 1) && (!existsLogPrice))) &&
            (pnl.getID() == -1)) {
            pnl.setDeliveredAmount(((Number) txtQuantity.getValue()).intValue());
            pnl.setDeliveredCogQty(((Number) txtQuantity.getValue()).intValue());
        } else {

            pnl.setDeliveredAmount(((Number) txtQuantity.getValue()).intValue() + pnl.getDeliveredCogQty());
            if ((plpc != null) && (plpc.getChargeWashesOnlyForCOG() == 3)) {
                txtQuantity.setValue(Long.valueOf(0l));
            }
        }

        pnl.setProductListPerCustomer(plpc);
        // For saved lines, price, COG price and the product-list entry are replaced by the
        // server's additional-info values, overriding the plpc set just above.
        if ((isDvShowPriceInfo) && (pnl.getID() > 0)) {
            try {
                PackingNoteLine additionalInfoPNL = ProxyAppServer.getInstance().getDeliveryMgr().loadAdditionalInfoPackingNoteLine(pnl.getID());
                if (additionalInfoPNL != null) {
                    pnl.setPrice(additionalInfoPNL.getPrice());
                    pnl.setPriceCOG(additionalInfoPNL.getPriceCOG());
                    pnl.setProductListPerCustomer(additionalInfoPNL.getProductListPerCustomer());
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Reloads the line from the server and compares its timestamp with the row selected in the
     * parent dialog's table. Only when they match, meaning no other user changed it, are the
     * table's delivered amount, ordered quantity and COG quantity copied over, so edits made in
     * the grid survive. On a mismatch the server values win.
     */
    @Override
    public PersistentObject load(long oID) throws Exception {
        PackingNoteLine pnl = (PackingNoteLine) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(oID, PackingNoteLine.class);
        // Set all attributes that are edited in the Datatable in the returned object

        PackingNoteLine tableObject = (PackingNoteLine) ((JDataEntryDialog) getParentDataEntryForm()).getTableModel().getObjectAt(((JDataEntryDialog) getParentDataEntryForm()).getCurrentRowInModel());

        // If the object is not changed by another user, we can use the value of the table
        if ((pnl.getTimestamp().equals(tableObject.getTimestamp()))) {
            if (pnl.getDeliveredAmount() != tableObject.getDeliveredAmount()) {
                pnl.setDeliveredAmount(tableObject.getDeliveredAmount());
            }
        }

        if (settingOrderedQtyEditable && (pnl.getTimestamp().equals(tableObject.getTimestamp()))) {
            // Totals are compared and the table's variation is copied, then the to-be-delivered
            // amount is recomputed. For example, server 20+0 and table 20+4 give variation 4 and
            // to-be-delivered 24.
            if (pnl.getStandardAmount() + pnl.getVariationAmount() != tableObject.getStandardAmount() + tableObject.getVariationAmount()) {
                pnl.setVariationAmount(tableObject.getVariationAmount());
                pnl.setToBeDeliveredAmount(pnl.getStandardAmount() + pnl.getVariationAmount());
            }
        }

        if ((pnl.getTimestamp().equals(tableObject.getTimestamp()))) {
            if (pnl.getDeliveredCogQty() != tableObject.getDeliveredCogQty()) {
                pnl.setDeliveredCogQty(tableObject.getDeliveredCogQty());
            }
        }

        // Price details come from a separate server call and are loaded only when price info is
        // shown and the line has a positive ID.
        if ((isDvShowPriceInfo) && (pnl.getID() > 0)) {
            try {
                PackingNoteLine additionalInfoPNL = ProxyAppServer.getInstance().getDeliveryMgr().loadAdditionalInfoPackingNoteLine(pnl.getID());

                if (additionalInfoPNL != null) {
                    pnl.setPrice(additionalInfoPNL.getPrice());
                    pnl.setPriceCOG(additionalInfoPNL.getPriceCOG());
                    pnl.setProductListPerCustomer(additionalInfoPNL.getProductListPerCustomer());
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }

        return pnl;
    }

    /**
     * Before updating, the COG quantity is normalised by charge type. Type 3, or type 1 without a
     * log price, sets COG equal to delivered; types 2 and 0 clear it; type 1 with a log price
     * keeps the typed COG. The server update is followed by updateInvBu.
     */
    @Override
    public void store() throws Exception {
        PackingNoteLine pnl = (PackingNoteLine) getCurrentObject();

        if (plpc != null) {
            if ((plpc.getChargeWashesOnlyForCOG() == 3) ||
                ((plpc.getChargeWashesOnlyForCOG() == 1) && !existsLogPrice)) {
                pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
                txtDeliveredCog.setValue(Long.valueOf(pnl.getDeliveredAmount()));
                // COG was just set equal to the delivered amount, so this writes 0 to the quantity
                // field.
                txtQuantity.setValue(Long.valueOf(pnl.getDeliveredAmount() - pnl.getDeliveredCogQty()));
            } else if ((plpc.getChargeWashesOnlyForCOG() == 2) || (plpc.getChargeWashesOnlyForCOG() == 0)) {
                pnl.setDeliveredCogQty(0);
                txtDeliveredCog.setValue(Long.valueOf(0l));
            }
        }

        ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNoteLine(pnl);
        updateInvBu(pnl);
    }

    /**
     * Same COG normalisation as store, but the quantity field is reset to 0 directly. The server
     * returns the new ID, which is stored on the line before updateInvBu compares it with the
     * other lines' IDs.
     */
    @Override
    public void create() throws Exception {
        PackingNoteLine pnl = (PackingNoteLine) getCurrentObject();

        if (plpc != null) {
            if ((plpc.getChargeWashesOnlyForCOG() == 3) ||
                ((plpc.getChargeWashesOnlyForCOG() == 1) && !existsLogPrice)) {
                pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
                txtDeliveredCog.setValue(Long.valueOf(pnl.getDeliveredAmount()));
                txtQuantity.setValue(Long.valueOf(0l));
            } else if ((plpc.getChargeWashesOnlyForCOG() == 2) || (plpc.getChargeWashesOnlyForCOG() == 0)) {
                pnl.setDeliveredCogQty(0);
                txtDeliveredCog.setValue(Long.valueOf(0l));
            }
        }

        pnl.setID(ProxyAppServer.getInstance().getDeliveryMgr().addPackingNoteLine(pnl));
        updateInvBu(pnl);
    }

    /**
     * Deletes the current line on the server; unlike create and store, it does not call
     * updateInvBu.
     */
    public void remove() throws Exception {
        ProxyAppServer.getInstance().getDeliveryMgr().deletePackingNoteLine(getCurrentObject());
    }

    /**
     * Shows the customer, records its ID for filtering and loads its currency so the price and
     * amount fields use its decimals. A failed lookup, or a null customer, leaves the currency
     * from the previous call in place.
     */
    public void setCustomer(Customer cust) {
        if (cust != null) {
            txtCustomer.setText(Long.valueOf(cust.getNumber()).toString(), cust.getName());
            customerID = cust.getID();
            try {
                currency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(customerID);
            } catch (Exception e) {
                //No currency loaded
            }
            if ((currency != null) && isDvShowPriceInfo) {
                //show prices and amounts with the decimals of the customer's currency
                txtPrice.setFractionDigits(currency.getDecimals());
                txtAmount.setFractionDigits(currency.getInvoiceAmountDecimals());
                txtPriceCOG.setFractionDigits(currency.getDecimals());
                txtAmountCOG.setFractionDigits(currency.getInvoiceAmountDecimals());
            }
        } else {
            txtCustomer.setText("");
            customerID = -1;
        }
    }

    /**
     * Display only; the department is not used by any other method here.
     */
    public void setDepartment(Department dep) {
        if (dep != null) {
            txtDepartment.setText(String.valueOf(dep.getNumber()), dep.getDescription());
        } else {
            txtDepartment.setText("");
        }
    }

    /**
     * A null unit resets the filter value to -1.
     */
    public void setInvoiceBU(BusinessUnit bu) {
        if (bu != null) {
            buID = bu.getID();
        } else {
            buID = -1;
        }
    }

    public void setNegativeValues(boolean negativeValues) {
        this.negativeValues = negativeValues;
    }

    /**
     * Initialize the UI components.
     */
    protected void jbInit() {
        res = ABSResourceBundle.getBundle("DeliveryNote_Res");
        // Read on each build; the value decides which product widget is created and is shared by
        // all instances through the static field.
        allowAllProducts = ABSSettings.getWorkstationSettings().getDelNoteAllowAddProducts();
        hasInternalCalcAndOverallUniqueID = false;
        try {

            // Both conditions must hold, and a failure in either lookup leaves the flag false.
            hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") &&
                ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }


        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
        // Row counter for the grid: labels go in column 1, inputs in column 2, price in column 3
        // and amount in column 4. A row advances only after the component that ends it.
        int panelLine = 1;

        JLabel lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        gridBagPanel.addComponent(lblCustomer, panelLine, 1);
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCustomer.setLabelFor(txtCustomer);
        gridBagPanel.addFilledComponent(txtCustomer, panelLine++, 2, 4, 1, 2);

        JLabel lblDepartment = new JLabel();
        lblDepartment.setText(res.getString("lblDepartment_Text"));
        gridBagPanel.addComponent(lblDepartment, panelLine, 1);
        txtDepartment = new JABSRedisplayField();
        txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblDepartment.setLabelFor(txtDepartment);
        gridBagPanel.addFilledComponent(txtDepartment, panelLine++, 2, 4, 1, 2);

        JLabel lblDistributionPoint = new JLabel();
        lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));
        gridBagPanel.addComponent(lblDistributionPoint, panelLine, 1);
        txtDistributionPoint = new JABSRedisplayField();
        txtDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblDistributionPoint.setLabelFor(txtDistributionPoint);
        gridBagPanel.addFilledComponent(txtDistributionPoint, panelLine++, 2, 4, 1, 2);

        JLabel lblProduct = new JLabel();
        lblProduct.setText(res.getString("lblProduct_Text"));
        gridBagPanel.addComponent(lblProduct, panelLine, 1);

        // Only one product widget is built, and both notify this form through actionPerformed.
        if (allowAllProducts == 1)
        {
            srfProduct = new JABSProductSearchField();
            srfProduct.setDisplayOneColumn(false);
            srfProduct.setFilterForMultiPlantSetting();
            srfProduct.setFilterForActive(true);
            srfProduct.setNoOfChars(40);
            srfProduct.setNotNull(true);
            srfProduct.setFilterForBusinessUnit(true);
            srfProduct.setType('B');
            srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            srfProduct.setUppercase(true);
            srfProduct.addActionListener(this);
            srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
            lblProduct.setLabelFor(srfProduct);
            gridBagPanel.addFilledComponent(srfProduct, panelLine++, 2, 4, 1, 2);
        } else {
            cmbProduct = ProductComboBox.createComboBox();
            cmbProduct.setNotNull(true);
            cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbProduct.addActionListener(this);
            cmbProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
            lblProduct.setLabelFor(cmbProduct);
            gridBagPanel.addFilledComponent(cmbProduct, panelLine++, 2, 4, 1, 2);
        }

        JLabel lblSize = new JLabel();
        lblSize.setText(res.getString("lblSize_Text"));
        gridBagPanel.addComponent(lblSize, panelLine, 1);
        cmbSize = SizeDefinitionComboBox.createComboBox();
        cmbSize.setNotNull(true);
        cmbSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbSize.getAccessibleContext().setAccessibleName(res.getString("lblSize_Text"));
        cmbSize.setOptimiseCombo(false); //Avoids scrolling to top when component and model change are performed together
        cmbSize.addActionListener(this);
        lblSize.setLabelFor(cmbSize);
        gridBagPanel.addFilledComponent(cmbSize, panelLine++, 2, 4, 1, 2);

        JLabel lblFinishingMethod = new JLabel();
        lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));
        gridBagPanel.addComponent(lblFinishingMethod, panelLine, 1);
        cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
        cmbFinishingMethod.setNotNull(true);
        cmbFinishingMethod.setOptimiseCombo(true);
        cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        cmbFinishingMethod.getAccessibleContext().setAccessibleName(res.getString("lblFinishingMethod_Text"));
        cmbFinishingMethod.addActionListener(this);
        gridBagPanel.addFilledComponent(cmbFinishingMethod, panelLine++, 2, 4, 1, 2);

        lblFreeOfChargeReason = new JLabel();
        lblFreeOfChargeReason.setText(res.getString("FreeOfChargeReason"));
        cmbFreeOfChargeReason = ReasonCodeComboBox.createComboBox(true, "DeliveryNote");
        cmbFreeOfChargeReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblFreeOfChargeReason.setLabelFor(cmbFreeOfChargeReason);
        gridBagPanel.addComponent(lblFreeOfChargeReason, panelLine, 1);
        gridBagPanel.addComponent(cmbFreeOfChargeReason, panelLine++, 2, 2, 1);

        try {
            isDvShowPriceInfo = ProxyAppServer.getInstance().getBooleanSettingValue("DVSHOWPRICEINFO");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // The price and amount headers take their own row above the quantity row when price info
        // is shown.
        if (isDvShowPriceInfo) {
            lblPrice = new JLabel(res.getString("lblPrice"));
            lblAmount = new JLabel(res.getString("lblAmount"));

            gridBagPanel.addComponent(lblPrice, panelLine, 3);
            gridBagPanel.addComponent(lblAmount, panelLine++, 4);
        }

        JLabel lblQuantity = new JLabel();
        lblQuantity.setText(res.getString("lblQuantity_Text"));
        gridBagPanel.addComponent(lblQuantity, panelLine, 1);
        txtQuantity = new JABSNumberTextField();
        txtQuantity.setNotNull(true);
        txtQuantity.setNoOfChars(7);
        txtQuantity.getAccessibleContext().setAccessibleName(res.getString("lblQuantity_Text"));
        lblQuantity.setLabelFor(txtQuantity);
        txtQuantity.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // The amount is recomputed when Enter is pressed or focus leaves the quantity field.
        txtQuantity.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                showAmount(false);
            }
        });
        txtQuantity.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent fe) {
            }

            public void focusLost(FocusEvent fe) {
                showAmount(false);
            }
        });

        gridBagPanel.addComponent(txtQuantity, panelLine, 2);

        if (isDvShowPriceInfo) {
            txtPrice = new JABSRealRedisplayField(8, 4);
            txtPrice.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtPrice.setEditable(false);

            txtAmount = new JABSRealRedisplayField(12, 4);
            txtAmount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtAmount.setEditable(false);

            gridBagPanel.addComponent(txtPrice, panelLine, 3);
            gridBagPanel.addComponent(txtAmount, panelLine, 4);
        }
        // The row advances once after the optional price fields so that quantity, price and amount
        // share one row.
        panelLine++;

        // ordered qty is not editable by default
        settingOrderedQtyEditable = false;

        try {
            settingOrderedQtyEditable = ProxyAppServer.getInstance().getBooleanSettingValue("ORDEREDQTYEDITABLE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            settingForcePickingFromStock = ProxyAppServer.getInstance().getIntegerSettingValue("FORCEPICKINGFROMSTOCK");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // The ordered row is built only for either setting. In forced-picking mode,
        // actionPerformed relies on it existing.
        if (settingOrderedQtyEditable || settingForcePickingFromStock == 1) {
            lblOrderedQty = new JLabel();
            lblOrderedQty.setText(res.getString("lblOrdered"));



            txtOrderedQty = new JABSNumberTextField();
            txtOrderedQty.setPositive(true);
            txtOrderedQty.setNoOfChars(5);
            txtOrderedQty.setNotNull(true);
            txtOrderedQty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtOrderedQty.getAccessibleContext().setAccessibleName(res.getString("lblOrdered"));
            txtOrderedQty.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Enter in the ordered field re-resolves plpc only for notes of origin 1.
                    if (pn.getOrigin() == 1) {
                        calculatePlpc();
                    }
                }
            });

            lblOrderedQty.setLabelFor(txtOrderedQty);
            gridBagPanel.addComponent(lblOrderedQty, panelLine, 1);
            gridBagPanel.addComponent(txtOrderedQty, panelLine++, 2);

        }

        // The COG row is always built; calculatePlpc toggles its visibility by charge type.
        lblDeliveredCog = new JLabel();
        lblDeliveredCog.setText(res.getString("lblDeliveredCog"));

        txtDeliveredCog = new JABSNumberTextField();
        txtDeliveredCog.setPositive(true);
        txtDeliveredCog.setNoOfChars(4);
        txtDeliveredCog.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtDeliveredCog.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                showAmount(true);
            }
        });
        txtDeliveredCog.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent fe) {
            }

            public void focusLost(FocusEvent fe) {
                showAmount(true);
            }
        });

        gridBagPanel.addComponent(lblDeliveredCog, panelLine, 1);
        gridBagPanel.addComponent(txtDeliveredCog, panelLine, 2);

        if (isDvShowPriceInfo) {
            txtPriceCOG = new JABSRealRedisplayField(8, 4);
            txtPriceCOG.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtPriceCOG.setEditable(false);

            txtAmountCOG = new JABSRealRedisplayField(12, 4);
            txtAmountCOG.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtAmountCOG.setEditable(false);

            gridBagPanel.addComponent(txtPriceCOG, panelLine, 3);
            gridBagPanel.addComponent(txtAmountCOG, panelLine, 4);
        }

        setLayout(new BorderLayout());
        add(gridBagPanel, BorderLayout.CENTER);
    }

    /**
     * Event listener for the product, size and finishing method fields
     *
     * @param e Actionevent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Handles changes of product, size and finishing method, showing a wait cursor meanwhile.
        // The size popup is closed during the list reloads and reopened afterwards if it was open.
        // Every event, whatever its source, ends by re-resolving plpc under the same condition as
        // mapObjectToScreen.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        boolean b = cmbSize.isPopupVisible();

        if (cmbSize.isPopupVisible()) {
            cmbSize.hidePopup();
        }
        SelectionCriteria sc2;

        if (e.getSource() == srfProduct) {
            Product product = srfProduct.getSelectedProduct();
            // Sizes are reloaded for customer and product with the product-only fallback, then the
            // previous size and finishing method are selected again. Finishing methods in this
            // branch are loaded by product only.
            if (product != null && customerID != -1) {
                SizeDefinition selectedSize = (SizeDefinition) cmbSize.getSelectedItem();
                cmbSize.refresh(customerID, product.getID(), true);
                if (cmbSize.getItemCount() == 0) {
                    cmbSize.refreshWithoutStar(product.getID());
                }
                cmbSize.setSelectedItem(selectedSize);
                FinishingMethod fm = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
                cmbFinishingMethod.refresh(product.getID(), false);
                cmbFinishingMethod.setSelectedItem(fm);

                txtQuantity.setVisible(true);
                txtQuantity.setEnabled(
                    (product.getPackType() != 2) &&
                    (product.getTypeOfMerchandise() != 3 ||
                        settingForcePickingFromStock != 1 || !product.isRecordPassiveStock()));

                // txtOrderedQty always exists here because jbInit builds it whenever forced
                // picking equals 1.
                if (settingForcePickingFromStock == 1) {

                    txtOrderedQty.setEnabled(product.getTypeOfMerchandise() == 3 &&
                        settingForcePickingFromStock == 1 &&
                        product.isRecordPassiveStock());
                }

                //free of charge reasons depend on the product type
                sc2 = new SelectionCriteria();
                sc2.addCondition("inventoryTrigger", 1, Integer.valueOf(5), 9);

                if (product.getTypeOfMerchandise() == 2) {
                    sc2.addCondition("garmentReason", 1, "Y", 9);
                } else if (product.getTypeOfMerchandise() == 1) {
                    sc2.addCondition("linenReason", 1, "Y", 9);
                }

                cmbFreeOfChargeReason.refresh(sc2);
                if (pn != null) {
                    cmbFreeOfChargeReason.setSelectedItem(pn.getFreeOfChargeReason());
                }

                //select the first reason if none is selected
                if ((cmbFreeOfChargeReason.getSelectedItem() == null) && (cmbFreeOfChargeReason.getModel().getSize() > 0)) {
                    cmbFreeOfChargeReason.setSelectedIndex(0);
                }

            } else {

                // Without a product or a known customer, both dependent lists are refreshed with
                // ID 0.
                cmbSize.refresh(0l);
                cmbFinishingMethod.refresh(0l);
            }

        } else if (e.getSource() == cmbProduct) {

            Product product = (Product) cmbProduct.getSelectedItem();

            if (product != null && customerID != -1) {
                SizeDefinition selectedSize = (SizeDefinition) cmbSize.getSelectedItem();

                cmbSize.refresh(customerID, product.getID(), true);
                if (cmbSize.getItemCount() == 0) {
                    cmbSize.refreshWithoutStar(product.getID());
                }
                cmbSize.setSelectedItem(selectedSize);

                txtQuantity.setVisible(true);
                txtQuantity.setEnabled(
                    (product.getPackType() != 2) &&
                    (product.getTypeOfMerchandise() != 3 ||
                        settingForcePickingFromStock != 1 || !product.isRecordPassiveStock()));

                if (settingForcePickingFromStock == 1) {
                    txtOrderedQty.setEnabled(product.getTypeOfMerchandise() == 3 &&
                        settingForcePickingFromStock == 1 &&
                        product.isRecordPassiveStock());
                }

                //free of charge reasons depend on the product type
                sc2 = new SelectionCriteria();
                sc2.addCondition("inventoryTrigger", 1, Integer.valueOf(5), 9);

                if (product.getTypeOfMerchandise() == 2) {
                    sc2.addCondition("garmentReason", 1, "Y", 9);
                } else if (product.getTypeOfMerchandise() == 1) {
                    sc2.addCondition("linenReason", 1, "Y", 9);
                }

                cmbFreeOfChargeReason.refresh(sc2);
                if (pn != null) {
                    cmbFreeOfChargeReason.setSelectedItem(pn.getFreeOfChargeReason());
                }
                //select the first reason if none is selected
                if ((cmbFreeOfChargeReason.getSelectedItem() == null) && (cmbFreeOfChargeReason.getModel().getSize() > 0)) {
                    cmbFreeOfChargeReason.setSelectedIndex(0);
                }
            } else {

                cmbSize.refresh(0l);
                cmbFinishingMethod.refresh(0l);
            }
        } else if ((e.getSource() == cmbSize) && allowAllProducts != 1) {
            Product product = (Product) cmbProduct.getSelectedItem();
            SizeDefinition selectedSize = (SizeDefinition) cmbSize.getSelectedItem();

            if (selectedSize != null && product != null) {
                boolean checkClean = false;
                if (allowAllProducts == 2) {
                    checkClean=true;
                }
                cmbFinishingMethod.refreshCheckSize(customerID, product.getID(), selectedSize.getID(), checkClean);
            }
        }

        if (b) {
            cmbSize.showPopup();
        }

        if ((pn.getOrigin() == 1) || (getMode() == 1) || (isModifyMode())) {
            calculatePlpc();
        }
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Runs the checks in order and stops at the first rejection: scan and pool quantity rules,
     * delivery-scheme locks, both on-site inventory limits, min/max quantity, business-unit match
     * and the warning level. Min/max and the warning level ask Yes/No, and only No rejects. A note
     * with status code 10 also marks the parent form as changed without blocking the save.
     */
    @Override
    protected boolean validateObject() {
        if (!super.validateObject()) {
            return false;
        }

        long pnlID = ((PackingNoteLine) getObject()).getID();
        try {
            long productID = 0;
            if (allowAllProducts == 1)
            {
                productID = srfProduct.getPersistentObject().getID();
            } else {
                productID = ((Product) cmbProduct.getSelectedItem()).getID();
            }

            PackingNote pn = (PackingNote) getParentObject();
            boolean existsDS = false;
            if (pn != null) {
                // existsDS is true when delivery scans already exist in this note for the selected
                // product, size and finishing method.
                existsDS = ProxyAppServer.getInstance().getDeliveryMgr().existsDeliveryScansForProdSizeFmPN(productID,
                    ((SizeDefinition) cmbSize.getSelectedItem()).getID(),
                    ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID(),
                    pn.getID());
            }

            // The server classifies the line's unique items into n. For n 1 or 3 with a changed
            // quantity, existing scans block any change unless ALLOWCHANGEOUTSCANPOOLQTY is on,
            // and a decrease is blocked outside the UHF startup phase.
            int n = ProxyAppServer.getInstance().getDeliveryMgr().hasPackingNoteLineUniqueItemsForDeliveryNote(pnlID);
            if ((n == 1 || n == 3) && ((Number) txtQuantity.getValue()).intValue() != oldQty) //n=1 means pool items  n= 3 means both UHF items and non-UHF items
            {
                if (existsDS && ! isALLOWCHANGEOUTSCANPOOLQTY)
                {
                    JOptionPane.showMessageDialog(this,
                      res.getString("msgYou_cannot_change"),
                      res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                else if (((Number) txtQuantity.getValue()).intValue() < oldQty) {
                    if (!isUHFPOOLITEMSTARTUPPHASE) {

                        JOptionPane.showMessageDialog(this,
                          res.getString("msgYou_can_only_increase_pool_items"),
                          res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }

            else if (existsDS && n == 2 && (! isALLOWCHANGEOUTSCANQTY)) {
                if (((Number) txtQuantity.getValue()).intValue() < oldQty) {  // increase allowed
                    JOptionPane.showMessageDialog(this,
                      res.getString("msgYou_can_only_increase"),
                      res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        catch (Exception e) {
            // Any exception in these lookups, including one caused by an empty selection, shows an
            // error and rejects the line.
            ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
            return false;
        }

        // Delivery schemes lock the quantity in mode 2, except when there is exactly one scheme
        // and oldQty was 0. For example, one scheme with oldQty 0 allows a change, while one
        // scheme with oldQty 5 does not.
        boolean hasDelSchemes = ((PackingNoteLine) getObject()).getAllDeliverySchemes() != null && ((PackingNoteLine) getObject()).getAllDeliverySchemes().size() > 0;
        hasDelSchemes = hasDelSchemes && (((PackingNoteLine) getObject()).getAllDeliverySchemes().size() != 1 || (oldQty != 0));

        if (hasDelSchemes && ((Number) txtQuantity.getValue()).intValue() != oldQty && getMode() == 2) {
            JOptionPane.showMessageDialog(this,
              res.getString("msgNoAllowedChangeDeliveredQuantity"),
              res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // When a line is created per delivery scheme, a line with more than one entry from
        // getAllDeliverySchemesNonSee cannot be changed.
        if (createPnlLinePerDelScheme) {
            ArrayList pnlDS = ((PackingNoteLine) getObject()).getAllDeliverySchemesNonSee();
            if (pnlDS != null && pnlDS.size() > 1) {
                JOptionPane.showMessageDialog(getParentFrame(),
                  res.getString("msgNoAllowedChangePNL"));
                return false;
            }
        }

//Begin check if limit amount is exceeded
        int step = 0;
        // The server reports an exceeded limit by throwing. A message that parses as a positive
        // integer is shown as the number of pieces still possible, for example 4; any other
        // message shows the generic text, and either way the line is rejected.
        if (settingCheckOnSiteInvLimit) {
            try {
                long productID = 0;
                if (allowAllProducts == 1) {
                    productID = srfProduct.getPersistentObject().getID();
                }
                else
                {
                    productID = ((Product) cmbProduct.getSelectedItem()).getID();
                }

                PackingNote pn = (PackingNote) getParentObject();
                ProxyAppServer.getInstance().getDeliveryMgr().checkOnSiteInvLimit(customerID,
                    productID,
                    ((SizeDefinition) cmbSize.getSelectedItem()).getID(),
                    ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID(),
                    ((Number) txtQuantity.getValue()).intValue(),
                    ABSUtil.fromDateToLong(pn.getDeliveryDate()));

            } catch (Exception e) {
                int qty = 0;
                try {
                    qty = Integer.parseInt(e.getMessage());
                } catch (NumberFormatException nfe) {
                    ExceptionHandler.handleWithLogOnly(e, "Error");
                }
                if (qty > 0) {
                    JOptionPane.showMessageDialog(this, res.getString("msgExceedOnSiteInv2") + " " + qty + " " + res.getString("msgPiecesPossible"));
                } else {
                    JOptionPane.showMessageDialog(this, res.getString("msgExceedOnSiteInv"));
                }
                return false;
            }
        }
//end check if limit amount is exceeded
//Begin check if limit amount is exceeded (circInv)

        if (settingCheckOnSiteInvLimit3) {

            try {
                long productID = 0;
                if (allowAllProducts == 1)
                {
                    productID = srfProduct.getPersistentObject().getID();
                } else {
                    productID = ((Product) cmbProduct.getSelectedItem()).getID();
                }

                PackingNote pn = (PackingNote) getParentObject();
                ProxyAppServer.getInstance().getDeliveryMgr().checkOnSiteInvLimitCircInventory(customerID,
                    productID,
                    ((SizeDefinition) cmbSize.getSelectedItem()).getID(),
                    ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID(),
                    ((Number) txtQuantity.getValue()).intValue(),
                    ABSUtil.fromDateToLong(pn.getDeliveryDate()));


            } catch (Exception e) {
                int qty = 0;
                try {
                    qty = Integer.parseInt(e.getMessage());
                } catch (NumberFormatException nfe) {
                    ExceptionHandler.handleWithLogOnly(e, "Error");
                }
                if (qty > 0) {
                    JOptionPane.showMessageDialog(this, res.getString("msgExceedOnSiteInvCircInv2") + " " + qty + " " + res.getString("msgPiecesPossible"));
                } else {
                     JOptionPane.showMessageDialog(this, res.getString("msgExceedOnSiteInvCircInv"));
                }
                return false;
            }

        }
//end check if limit amount is exceeded

        //packing note with status 10: mark the delivery note as changed

        if (((PackingNote) getParentObject()).getStatus() != null &&
          ((PackingNote) getParentObject()).getStatus().getCode() != null && ((PackingNote) getParentObject()).getStatus().getCode().equals("10")) {

            ((JDeliveryNote) getParentPresObj()).setSomethingChanged(true);
        }

//Begin Check Min Max Qty
//only if setting is active
//and if the qty min/max are sets in the PLPC
// or if not set in the PLPC then with the values from the product
//when both values set to zero, then dont check
        if (plpc != null && settingMinMaxQtyToDeliver == 1) {
            // Runs only with a plpc and MINMAXQTYTODELIVER equal to 1. Limits from plpc win when
            // either of them is positive; otherwise the product's limits apply. For example, min
            // 5, max 50 and quantity 60 asks for confirmation.
            Product prod;
            if (allowAllProducts == 1) {
                prod = (Product) srfProduct.getPersistentObject();
            }
            else {
                prod = (Product) cmbProduct.getSelectedItem();
            }
            if (plpc.getMinQtyToDeliver() > 0 || plpc.getMaxQtyToDeliver() > 0) {
                if (((Number) txtQuantity.getValue()).intValue() < plpc.getMinQtyToDeliver() ||
                  ((Number) txtQuantity.getValue()).intValue() > plpc.getMaxQtyToDeliver()) {
                    if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgPLPCMinMaxQty"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION)) {
                        return false;
                    }
                }
            } else if (plpc.getMinQtyToDeliver() <= 0 && plpc.getMaxQtyToDeliver() <= 0) {
                if (prod.getMinQtyToDeliver() > 0 || prod.getMaxQtyToDeliver() > 0)

                  if (((Number) txtQuantity.getValue()).intValue() < prod.getMinQtyToDeliver() ||
                    ((Number) txtQuantity.getValue()).intValue() > prod.getMaxQtyToDeliver()) {
                      if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgProductMinMaxQty"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION)) {
                          return false;
                      }
                  }
            }
//delivered qty may not exceed the ordered qty for passive stock

            Product product;
            // Inside the min/max block, this check runs only when a plpc exists and the setting is
            // 1.
            if (allowAllProducts != 1) {
                product = (Product) cmbProduct.getSelectedItem();
            } else {
                product = srfProduct.getSelectedProduct();
            }
            if (settingForcePickingFromStock == 1 && product.getTypeOfMerchandise() == 3 && product.isRecordPassiveStock() && txtOrderedQty.getValue() <
              txtQuantity.getValue()) {
                JOptionPane.showMessageDialog(this,
                  res.getString("msgOrderDeliv"),
                  res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
// <-- END Check Min Max Qty

//the business units in the product group code must match those of the packing note
        if (hasInternalCalcAndOverallUniqueID) {
            // The product group's legacy code holds up to three business-unit IDs separated by
            // asterisks: process, internal processing and invoice. Each ID that is present must
            // match the note.
            Product product;
            if (allowAllProducts != 1) {
                product = (Product) cmbProduct.getSelectedItem();
            } else {
                product = srfProduct.getSelectedProduct();
            }

            if (product.getProductGroup() == null || product.getProductGroup().getLegacyProductGroupCode() == null) {
                JOptionPane.showMessageDialog(this,
                  res.getString("msgWrongBusinessUnit1") + " " + this.pn.getProcessBU().getCode() + "  " + res.getString("msgWrongBusinessUnit2") +
                  " " + this.pn.getInternalProcessingBU().getCode() + " " + res.getString("msgWrongBusinessUnit3") + " " + this.pn.getInvoiceBU().getCode() + " " +
                  res.getString("msgWrongBusinessUnit4"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Example: "5*7*9" gives process 5, internal 7 and invoice 9. "5**9" leaves internal
            // empty. "5" with no asterisk gives process 5, empty internal, and the current
            // business unit as invoice.
            int posStar1 = product.getProductGroup().getLegacyProductGroupCode().indexOf("*");
            int posStar2 = product.getProductGroup().getLegacyProductGroupCode().indexOf("*", posStar1 + 1);
            String strProcessBUID = product.getProductGroup().getLegacyProductGroupCode();
            if (posStar1 >= 0) {
                strProcessBUID = product.getProductGroup().getLegacyProductGroupCode().substring(0, posStar1);
            }
            String strInternalBUID = "";
            if (posStar1 < posStar2 - 1) {
                strInternalBUID = product.getProductGroup().getLegacyProductGroupCode().substring(posStar1 + 1, posStar2);
            }

            String strInvoiceBUID = String.valueOf(ABSSettings.getCurrentBusinessUnit().getID());
            if (posStar2 > 0) {
                strInvoiceBUID = product.getProductGroup().getLegacyProductGroupCode().substring(posStar2 + 1);
            }

            PackingNote pn = (PackingNote) getParentObject();
            // Empty segments are skipped, and the internal and invoice IDs are compared only when
            // the note has those business units.
            if ((!strProcessBUID.equals("") && Long.parseLong(strProcessBUID) != pn.getProcessBU().getID()) ||
              (!strInternalBUID.equals("") && pn.getInternalProcessingBU() != null && Long.parseLong(strInternalBUID) !=
                pn.getInternalProcessingBU().getID()) ||
              (!strInvoiceBUID.equals("") && pn.getInvoiceBU() != null && Long.parseLong(strInvoiceBUID) != pn.getInvoiceBU().getID())) {
                JOptionPane.showMessageDialog(this,
                  res.getString("msgWrongBusinessUnit1") + " " + pn.getProcessBU().getCode() + "  " + res.getString("msgWrongBusinessUnit2") + " " + (pn.getInternalProcessingBU() != null ? pn.getInternalProcessingBU().getCode() : "") + " " + res.getString("msgWrongBusinessUnit3") + " " + pn.getInvoiceBU().getCode() + " " + res.getString("msgWrongBusinessUnit4"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
//-->Check warning qty
        if (settingDelNoteWarningLevel != 0 && txtQuantity.getValue() > settingDelNoteWarningLevel) {
            if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgDelNoteWarningLevel1") + " " + settingDelNoteWarningLevel + ", " + res.getString("msgDelNoteWarningLevel2"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Resolves the plpc for the note's customer and date and the selected product, size and
     * finishing method. It then shows or hides the COG fields and decides whether the COG quantity
     * is editable.
     */
    private void calculatePlpc() {
        ArrayList prices = null;
        try {
            long customerID = pn.getCustomer().getID();
            Date date = pn.getDeliveryDate();
            long productID =
              (allowAllProducts == 1) ? srfProduct.getSelectedProduct().getID() :
              ((Product) cmbProduct.getSelectedItem()).getID();
            long sizeID = ((SizeDefinition) cmbSize.getSelectedItem()).getID();
            long fmID = ((FinishingMethod) cmbFinishingMethod.getSelectedItem()).getID();

            // The cached entry is reused when customer, product, size and finishing method match
            // and the delivery date lies between its active and inactive dates.
            if (plpc == null || plpc.getCustomer().getID() != customerID ||
              plpc.getProduct().getID() != productID ||
              plpc.getSizeDefinition().getID() != sizeID ||
              plpc.getFinishingMethod().getID() != fmID ||
              ABSUtil.compareSQLDates(plpc.getDateActive(),
              date) > 0 ||
              ABSUtil.compareSQLDates(plpc.getDateInactive(),
              date) < 0) {

                plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customerID, productID, sizeID, fmID, ABSUtil.fromDateToLong(date));
                // Prices are fetched only in mode 1. Index 0 holds the COG price and index 1 the
                // normal price, and a non-positive value is shown blank.
                if (plpc != null && getMode() == 1) {

                    prices = ProxyAppServer.getInstance().getDeliveryMgr().getPrices(plpc.getID(), productID, sizeID, fmID, ABSUtil.fromDateToLong(date));
                    if (prices != null && isDvShowPriceInfo) {
                        if ((Double) prices.get(0) > 0) {
                            txtPriceCOG.setValue((Double) prices.get(0));
                        } else {
                            txtPriceCOG.setText("");
                        }
                        if ((Double) prices.get(1) > 0) {
                            txtPrice.setValue((Double) prices.get(1));
                        } else {
                            txtPrice.setText("");
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            // A NullPointerException, for example while no product or size is selected yet, clears
            // plpc silently; other failures also clear it but are reported.
            plpc = null;
        } catch (Exception e) {
            plpc = null;
            ExceptionHandler.handle(e);
        }

        // The COG row is shown only for charge types 1 and 3.
        if (plpc != null && (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3)) {
            lblDeliveredCog.setVisible(true);
            txtDeliveredCog.setVisible(true);

            if (isDvShowPriceInfo) {
                txtPriceCOG.setVisible(true);
                txtAmountCOG.setVisible(true);
            }
            if (plpc.getChargeWashesOnlyForCOG() == 1) {
                try {

                    existsLogPrice = ProxyAppServer.getInstance().getDeliveryMgr().isWashPriceType(plpc.getID(), 1, plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
                } catch (Exception e) {
                    existsLogPrice = false;
                    ExceptionHandler.handle(e);
                }
            }

            // The COG field is editable only for type 1 with a log price; type 3 never allows it.
            // existsLogPrice is refreshed only when the type is 1.
            txtDeliveredCog.setEnabled(plpc.getChargeWashesOnlyForCOG() != 3 && existsLogPrice);

        } else {
            lblDeliveredCog.setVisible(false);
            txtDeliveredCog.setVisible(false);

            if (isDvShowPriceInfo) {
                txtPriceCOG.setVisible(false);
                txtAmountCOG.setVisible(false);
            }
        }
    }

    /**
     * Only without internal calculation, and only for the line with the lowest ID on the note,
     * asks the server which invoice business unit the customer and product belong to. If it
     * differs, it updates the note on the server, relinks the line and the parent form, and stores
     * the unit in buID for later product filtering.
     */
    public void updateInvBu(PackingNoteLine pnl) throws Exception {
        if (!hasInternalCalcAndOverallUniqueID)
        {
            PackingNote currentPN = (PackingNote) this.getParentPresObj().getCurrentObject();
            if (currentPN.getAllPackingNoteLines() != null) {
                if (currentPN.getAllPackingNoteLines().size() > 0) {
                    for (Iterator it = currentPN.getAllPackingNoteLines().iterator(); it.hasNext();) {
                        if (pnl.getID() > ((PackingNoteLine) it.next()).getID()) //there was already another PNL with a lower ID, so no need to run this.
                        {
                            return;
                        }
                    }
                }

                BusinessUnit invBu = (BusinessUnit) ProxyAppServer.getInstance().getProductMgr().getInvoiceBusinessUnitForProduct(
                  currentPN.getCustomer().getID(), pnl.getProduct().getID(),false,Boolean.TRUE);
                // A server update runs only when the unit differs, and the returned note then
                // replaces the parent's current object without remapping the screen.
                if (pnl.getPackingNote().getInvoiceBU().getID() != invBu.getID()) {

                    currentPN.setInvoiceBU(invBu);
                    currentPN = (PackingNote) ProxyAppServer.getInstance().getDeliveryMgr().updateInvoiceBUForPackingNote(currentPN.getID(), invBu.getID());
                    pnl.setPackingNote(currentPN);
                    setCurrentObject(pnl);
                    if (getParentPresObj() instanceof JDeliveryNote) {
                        ((JDeliveryNote) getParentPresObj()).setCurrentObjectNoMapping(currentPN);
                    }
                }

                buID = invBu.getID();
            }
        }
    }

    /**
     * The amount is the price times the quantity, for example 1.25 × 8 = 10.00. The COG variant
     * uses the COG price and the COG quantity, and nothing happens without price info.
     */
    private void showAmount(boolean isCOG) {
        if (isDvShowPriceInfo) {
            if (isCOG) {
                txtAmountCOG.setValue(txtPriceCOG.getValue() * ((Number) txtDeliveredCog.getValue()).intValue());
            } else {
                txtAmount.setValue(txtPrice.getValue() * ((Number) txtQuantity.getValue()).longValue());
            }
        }
    }
}
