/*
 * Loads reason codes from the application server's garment manager into a combo box, with one
 * factory or refresh method per screen filter. Each load builds a SelectionCriteria, may add a
 * dialog filter through addFilterForDialog, fetches the matching ReasonCode list and hands it to
 * the ReasonCodeComboModel the box was built with. Static factories create and fill the model and
 * then wrap it, while instance methods reload that same model later, and most of them empty it
 * when loading fails. Delivery-variation reloads can be skipped by comparing cached filter values
 * and a static module flag that createComboBox sets. ReasonCodeForCombo wraps codes so they can be
 * shown and sorted by code and description.
 */
package obvatia.forms.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.models.garment.ReasonCodeComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class ReasonCodeComboBox extends JABSComboBox {

    /**
     * The model passed to the superclass, kept here so the refresh methods can replace its rows
     * directly.
     */
    private ReasonCodeComboModel cmbModel;
    /**
     * Raw list loaded by populateForIssue or populateGarmentORLinen, which refreshForIssue filters
     * from. Other load methods use a local variable of the same name, so they leave this field
     * unchanged.
     */
    private ArrayList dataArray;

    /**
     * Dialog code read by refresh, refreshForEasyCare(long...), refreshORPack, the rag batch,
     * delivery-variation and service truck reloads. Factories that use the one-argument
     * constructor leave it null, so those reloads add no dialog filter unless setDialogCode is
     * called first.
     */
    private String dialogCode;
    /**
     * Static, so the value is shared by every instance. It is written only by createComboBox for
     * the delivery-variations dialog code, and it changes both the cache check and the filters in
     * refreshForDeliveryVariationsRC.
     */
    private static boolean hasRELATEDLOANBILLING;

    /**
     * This field, previousTypeOfMerch and previousPLPCID hold the arguments of the last successful
     * delivery-variation load. They start at false, -1 and -1, which resetCaching restores.
     */
    boolean previousValueForAllProducts = false;
    int previousTypeOfMerch = -1;
    long previousPLPCID = -1;
    /**
     * When true, setSelectedItem may call refreshExtraObjectAndSelect for a phase-in/out reason
     * code that is not in the loaded list.
     */
    private boolean autoAddPhaseInOutOnSelect;

    /** Private constructor. */
    private ReasonCodeComboBox(ReasonCodeComboModel cmbModel) {

        // The model must reach the superclass constructor before the field is set, because Java
        // requires the super call to come first.
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /**
     * Keeps the dialog code so later argument-free reloads can filter by dialog.
     */
    private ReasonCodeComboBox(ReasonCodeComboModel cmbModel, String dialogCode) {

        super(cmbModel);
        this.cmbModel = cmbModel;
        this.dialogCode = dialogCode;
    }

    private ReasonCodeComboBox(ReasonCodeComboModel cmbModel, String dialogCode, boolean autoAddPhaseInOutOnSelect) {
        // Delegates so the model and dialog code are stored the same way as in the two-argument
        // constructor.
        this(cmbModel, dialogCode);
        this.autoAddPhaseInOutOnSelect = autoAddPhaseInOutOnSelect;
    }

    /**
     * Restores the delivery-variation cache to its initial values so the next
     * refreshForDeliveryVariationsRC call cannot reuse the current rows through the cache check.
     */
    public void resetCaching() {
        previousValueForAllProducts = false;
        previousTypeOfMerch = -1;
        previousPLPCID = -1;
    }

    /** Creates and returns a ReasonCodeComboBox objet. */
    public static ReasonCodeComboBox createComboBox() {
        // Loads every reason code with no dialog filter, because the criteria are empty and the
        // dialog code is null.
        return createComboBox(true, null);
    }

    /**
     * Leaves phase-in/out auto-adding switched off.
     */
    public static ReasonCodeComboBox createComboBox(boolean withPopulate, String dialogCode) {
        return createComboBox(withPopulate, dialogCode, false);
    }

    public static ReasonCodeComboBox createComboBox(boolean withPopulate, String dialogCode, boolean autoAddPhaseInOutOnSelect) {
        // A fresh criteria object, so only the dialog filter, if any, restricts the query.
        SelectionCriteria sc = new SelectionCriteria();
        return createComboBox(withPopulate, dialogCode, autoAddPhaseInOutOnSelect, sc);
    }

    /**
     * The caller's criteria are changed in place: the dialog filter is added to the same object
     * that the caller still holds.
     */
    public static ReasonCodeComboBox createComboBox(boolean withPopulate, String dialogCode, boolean autoAddPhaseInOutOnSelect, SelectionCriteria sc) {
        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        // With withPopulate false the model stays empty, but the module check below still runs for
        // the delivery-variations dialog.
        if (withPopulate) {
            try {
                if (dialogCode != null) {
                    addFilterForDialog(sc, dialogCode);
                }
                ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                        .genericGetAll(sc, ReasonCode.class);

                cmbModel.setDataArray(dataArray);
            } catch (Exception ex) {
                // The error is passed to the handler and the combo is still returned, with
                // whatever rows the model already had, which here means none.
                ExceptionHandler.handle(ex);
            }
        }

        // Only this dialog code updates the static flag; boxes built for other dialogs keep
        // whatever value an earlier call left.
        if ("DLG_CODE_DELIVERYVARIATIONS".equals(dialogCode)) {
            try {
                // Asks whether the plant of the current business unit has the RELATEDLOANBILLING
                // module, and stores the answer for all instances.
                hasRELATEDLOANBILLING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
            } catch (Exception e) {
                // A failed check counts as module absent, so delivery-variation reloads fall back
                // to the normal filters.
                hasRELATEDLOANBILLING = false;
                ExceptionHandler.handle(e);
            }
        }

        // The dialog code is stored on the instance, so later argument-free reloads apply the same
        // dialog filter.
        return new ReasonCodeComboBox(cmbModel, dialogCode, autoAddPhaseInOutOnSelect);
    }

    /** Creates and returns a ReasonCodeComboBox objet. **/
    public static ReasonCodeComboBox createComboBoxEmpty(String dialogCode) {
        // Builds an empty box; rows appear only after one of the refresh methods is called.
        return createComboBoxEmpty(dialogCode, false);
    }

    public static ReasonCodeComboBox createComboBoxEmpty(String dialogCode, boolean autoAddPhaseInOutOnSelect) {

        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();
        // No server call is made here, so this factory cannot fail on loading.
        return new ReasonCodeComboBox(cmbModel, dialogCode, autoAddPhaseInOutOnSelect);
    }

    /** Creates and returns a ReasonCodeComboBox objet. */
    public static ReasonCodeComboBox createComboBoxForLinen(String dialogCode) {

        // Filters on linenReason, plus the dialog filter when given. The dialog code is not stored
        // on the box, so later reloads that read the field add no dialog filter.
        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("linenReason", 1, "Y", 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        // Uses the constructor without a dialog code, so getDialogCode returns null on this box.
        return new ReasonCodeComboBox(cmbModel);
    }

    /** Creates and returns a ReasonCodeComboBox objet. */
    public static ReasonCodeComboBox createComboBoxForLinenOrGarment() {

        // Delegates with no dialog filter.
        return createComboBoxForLinenOrGarment(null);
    }

    public static ReasonCodeComboBox createComboBoxForLinenOrGarment(String dialogCode) {

        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Both the linenReason and garmentReason conditions go into one query, and they differ
            // only in their last argument.
            sc.addCondition("linenReason", 1, "Y", 9);
            sc.addCondition("garmentReason", 1, "Y", 10);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return new ReasonCodeComboBox(cmbModel);
    }

    /**
     * Builds the box first, so its dialog code is stored and refreshGarmentReason can clear the
     * rows when loading fails.
     */
    public static ReasonCodeComboBox createComboBoxGarmentReason(String dialogCode) {

        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        ReasonCodeComboBox cmb = new ReasonCodeComboBox(cmbModel, dialogCode);
        cmb.refreshGarmentReason(dialogCode);
        return cmb;
    }

    /** Creates and returns a ReasonCodeComboBox objet. */
    public static ReasonCodeComboBox createComboBoxForGarment() {

        // Delegates with no dialog filter.
        return createComboBoxForGarment(null);
    }

    public static ReasonCodeComboBox createComboBoxForGarment(String dialogCode) {

        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Garment-only counterpart of createComboBoxForLinen; the dialog code is used for this
            // query but not stored on the box.
            sc.addCondition("garmentReason", 1, "Y", 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return new ReasonCodeComboBox(cmbModel);
    }

    /** Creates and returns a ReasonCodeComboBox objet. */
    public static ReasonCodeComboBox createComboBoxForInvoiceHeader() {

        // Filters on invoiceAdjustment with value 1; the line-adjustment factory below uses 2 with
        // otherwise identical code.
        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("invoiceAdjustment", 1, Integer.valueOf(1), 9);
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return new ReasonCodeComboBox(cmbModel);
    }

    /** Creates and returns a ReasonCodeComboBox objet. */
    public static ReasonCodeComboBox createComboBoxForInvoiceLineAdjustment() {

        // Same query as the invoice header factory except for the invoiceAdjustment value.
        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("invoiceAdjustment", 1, Integer.valueOf(2), 9);
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return new ReasonCodeComboBox(cmbModel);
    }

    /** Creates and returns a ReasonCodeComboBox objet. */
    public static ReasonCodeComboBox createComboBoxForEU() {

        // Uses Boolean values for garmentReason and linenReason where most other methods pass "Y",
        // and adds no dialog filter.
        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentReason", 1, Boolean.valueOf(true), 9);
            sc.addCondition("linenReason", 1, Boolean.valueOf(true), 10);
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return new ReasonCodeComboBox(cmbModel);
    }

    public static ReasonCodeComboBox createComboBoxForIssue() {

        // Delegates with no dialog filter.
        return createComboBoxForIssue(null);
    }

    public static ReasonCodeComboBox createComboBoxForIssue(String dialogCode) {

        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();
        // The one-argument constructor leaves the dialog code field null, even though
        // populateForIssue applies the given code to this first load.
        ReasonCodeComboBox cmb = new ReasonCodeComboBox(cmbModel);
        // Loads garment codes only; the loaded list is kept in dataArray so refreshForIssue can
        // filter it later.
        cmb.populateForIssue(dialogCode, true, false);
        return cmb;
    }

    public void populateForIssue() {

        // Garment codes only, with no dialog filter.
        populateForIssue(null, true, false);
    }

    /**
     * With both flags false, only the invoiceAdjustment condition and any dialog filter restrict
     * the query; with both true, the garment and linen conditions are both added.
     */
    public void populateForIssue(String dialogCode, boolean forGarment, boolean forLinen) {

        try {
            SelectionCriteria sc = new SelectionCriteria();
            if (forGarment) {
                sc.addCondition("garmentReason", 1, "Y", 9);
            }
            if (forLinen) {
                sc.addCondition("linenReason", 1, "Y", 9);
            }
            sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            // Assigns the field rather than a local, which is what gives refreshForIssue a list to
            // filter.
            dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            // Unlike the refresh methods, the model is not emptied here, so rows from an earlier
            // load stay visible after a failure.
            ExceptionHandler.handle(ex);
        }

    }

    public void populateGarmentORLinen() {

        // Delegates with no dialog filter.
        populateGarmentORLinen(null);
    }

    public void populateGarmentORLinen(
            String dialogCode) {

        try {

            SelectionCriteria sc = new SelectionCriteria();
            // The garmentORlinen condition carries a null value.
            sc.addCondition("garmentORlinen", 1, null, 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            // The result goes only to the dataArray field and not to the model, so the shown rows
            // change only after refreshForIssue copies a filtered list into the model.
            dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

    }

    public void refreshLinenReason() {
        // Delegates with no dialog filter.
        refreshLinenReason(null);
    }

    public void refreshLinenReason(String dialogCode) {
        try {

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("linenReason", 1, "Y", 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            // Empties the model so a failed reload does not leave the previous rows visible.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Combines the linenReason condition with customer, product, size definition and finishing
     * method IDs, passed as Long values.
     */
    public void refreshLinenReasonEasyCare(String dialogCode, long customer_id, long product_id, long sizedefinition_id, long finishingmethod_id) {

        try {

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("linenReason", 1, "Y", 9);
            sc.addCondition("customer_id", 1, Long.valueOf(customer_id), 9);
            sc.addCondition("product_id", 1, Long.valueOf(product_id), 9);
            sc.addCondition("sizedefinition_id", 1, Long.valueOf(sizedefinition_id), 9);
            sc.addCondition("finishingmethod_id", 1, Long.valueOf(finishingmethod_id), 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * The criteria are built outside the try block, so an exception from addCondition or
     * addFilterForDialog reaches the caller instead of clearing the rows.
     */
    public void refreshForEasyCare(boolean onlyActive, long customer_id, long product_id, long sizedefinition_id, long finishingmethod_id, String dialogCode) {

        SelectionCriteria sc = null;
        sc = new SelectionCriteria();
        if (onlyActive) {
            // With onlyActive false, no active condition is added and no linen or garment
            // condition is added either, so only the four IDs and the dialog filter restrict the
            // query.
            sc.addCondition("active", 1, "Y", 9);
        }

        sc.addCondition("customer_id", 1, Long.valueOf(customer_id), 9);
        sc.addCondition("product_id", 1, Long.valueOf(product_id), 9);
        sc.addCondition("sizedefinition_id", 1, Long.valueOf(sizedefinition_id), 9);
        sc.addCondition("finishingmethod_id", 1, Long.valueOf(finishingmethod_id), 9);
        if (dialogCode != null) {
            addFilterForDialog(sc, dialogCode);
        }
        try {
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    public void refreshGarmentReason() {
        // Delegates with no dialog filter.
        refreshGarmentReason(null);
    }

    public void refreshGarmentReason(String dialogCode) {
        // A fresh criteria object keeps repeated refreshes from building on earlier conditions.
        SelectionCriteria sc = new SelectionCriteria();
        refreshGarmentReason(dialogCode, sc);
    }

    /**
     * Adds garmentReason to the caller's criteria in place, so reusing one object for several
     * calls makes addCondition run on it again each time. A null sc throws inside the try block,
     * which clears the rows.
     */
    public void refreshGarmentReason(String dialogCode, SelectionCriteria sc) {
        try {

            sc.addCondition("garmentReason", 1, "Y", 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Garment counterpart of refreshLinenReasonEasyCare, with the same four ID conditions.
     */
    public void refreshGarmentReasonEasyCare(String dialogCode, long customer_id, long product_id, long sizedefinition_id, long finishingmethod_id) {

        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentReason", 1, "Y", 9);
            sc.addCondition("customer_id", 1, Long.valueOf(customer_id), 9);
            sc.addCondition("product_id", 1, Long.valueOf(product_id), 9);
            sc.addCondition("sizedefinition_id", 1, Long.valueOf(sizedefinition_id), 9);
            sc.addCondition("finishingmethod_id", 1, Long.valueOf(finishingmethod_id), 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    public void refreshForPLPC() {

        try {

            // Uses a dedicated manager query instead of criteria, so the dialog code has no effect
            // here.
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .getAllReasonCodesForPLPCPerReasonCode();
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Reads the stored dialog code, not a parameter. A null sc is replaced by empty criteria,
     * which loads every code the dialog filter allows.
     */
    public void refresh(SelectionCriteria sc) {

        try {
            if (sc == null) {
                sc = new SelectionCriteria();
            }

            // Adds the filter to the caller's own criteria object, so passing the same object
            // again makes addFilterForDialog run on it again.
            if (this.dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }

            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * The dialog filter comes from the field, unlike the six-argument refreshForEasyCare, which
     * takes it as a parameter.
     */
    public void refreshForEasyCare(long customer_id, long product_id, long sizedefinition_id, long finishingmethod_id) {

        try {

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentReason", 1, "Y", 9);
            sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
            // Three inventoryTrigger conditions with the values 4, 7 and 8 are added, all with the
            // same second argument as the invoiceAdjustment condition.
            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(4), 9);
            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(7), 9);
            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(8), 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            sc.addCondition("customer_id", 1, Long.valueOf(customer_id), 9);
            sc.addCondition("product_id", 1, Long.valueOf(product_id), 9);
            sc.addCondition("sizedefinition_id", 1, Long.valueOf(sizedefinition_id), 9);
            sc.addCondition("finishingmethod_id", 1, Long.valueOf(finishingmethod_id), 9);
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Filters on orpackreason and uses the stored dialog code.
     */
    public void refreshORPack() {
        try {

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("orpackreason", 1, "Y", 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }

    }

    /**
     * Filters the list kept by populateForIssue or populateGarmentORLinen on the client, without a
     * server call. When neither has stored a list yet, it returns and leaves the model unchanged.
     */
    public void refreshForIssue(boolean freeOfCharge) {

        if (dataArray == null) {
            return;
        }
        // For loaded triggers 0, 4, 5 and 7, freeOfCharge true keeps only the 5, and false keeps 0
        // and 7.
        ArrayList result = new ArrayList(dataArray.size());
        Iterator it = dataArray.iterator();
        while (it.hasNext()) {
            ReasonCode reasonCode = (ReasonCode) it.next();
            if (freeOfCharge) {
                if (reasonCode.getInventoryTrigger() == 5) {
                    result.add(reasonCode);
                }
            } else {
                if (reasonCode.getInventoryTrigger() != 4
                        && reasonCode.getInventoryTrigger() != 5) {
                    result.add(reasonCode);
                }
            }

        }
        ((IABSTableModel) getModel()).setDataArray(result);

    }

    /**
     * The garmentORlinen flag swaps the garmentReason condition for the garmentORlinen one. The
     * same invoiceAdjustment and inventoryTrigger conditions are added either way.
     */
    public static ReasonCodeComboBox createComboBoxForRagBatch(String dialogCode, boolean garmentORlinen) {

        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            if (!garmentORlinen) {
                sc.addCondition("garmentReason", 1, "Y", 9);
            } else {
                sc.addCondition("garmentORlinen", 1, null, 9);
            }
            sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(4), 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            // The result goes straight into the model without being kept in a variable.
            cmbModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class));

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        // The dialog code is not stored, so refreshForRagBatch on this box adds no dialog filter
        // until setDialogCode is called.
        return new ReasonCodeComboBox(cmbModel);
    }

    public void refreshForRagBatch(boolean garmentORlinen) {
        // -1 fails the positive check in the overload, so no customer filter is added.
        refreshForRagBatch(garmentORlinen, -1);

    }

    /** Loads the rag batch reason codes, optionally only those available for the given customer. */
    public void refreshForRagBatch(boolean garmentORlinen, long filterForCustomerIDReasonCode) {

        try {

            SelectionCriteria sc = new SelectionCriteria();

            // Only positive IDs add the customer filter, so both 0 and the default -1 skip it.
            if (filterForCustomerIDReasonCode > 0) {
                sc.addCondition("filterForCustomerReasonCode", 1, Long.valueOf(filterForCustomerIDReasonCode), 9);
            }

            if (!garmentORlinen) {
                sc.addCondition("garmentReason", 1, "Y", 9);
            } else {
                sc.addCondition("garmentORlinen", 1, null, 9);
            }
            sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(4), 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            cmbModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class));

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * With excludeTemporaryInventoryTrigger true, one more inventoryTrigger condition with value 3
     * is added on top of the linen, customerundelivered and invoiceAdjustment conditions.
     */
    public void refreshLinenReasonForDeliveryVar(boolean excludeTemporaryInventoryTrigger) {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("linenReason", 1, "Y", 9);
            sc.addCondition("customerundelivered", 1, "N", 9);
            sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
            if (excludeTemporaryInventoryTrigger) {
                sc.addCondition("inventoryTrigger", 2, Integer.valueOf(3), 9);
            }
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Garment counterpart of refreshLinenReasonForDeliveryVar with the same conditions otherwise.
     */
    public void refreshGarmentReasonForDeliveryVar(boolean excludeTemporaryInventoryTrigger) {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentReason", 1, "Y", 9);
            sc.addCondition("customerundelivered", 1, "N", 9);
            sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
            if (excludeTemporaryInventoryTrigger) {
                sc.addCondition("inventoryTrigger", 2, Integer.valueOf(3), 9);
            }
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Creates and returns a ReasonCodeComboBox objet with the rendering for code and description
    of the reason code */
    public static ReasonCodeComboBox createComboBoxForGeneralPrepCharge() {

        // An anonymous model that shows the code in column 0 and the description in column 1. Its
        // rows must be ReasonCodeForCombo objects, which is why the loaded list is transformed
        // below before setDataArray.
        ReasonCodeComboModel cmbModel = new ReasonCodeComboModel() {

            @Override
            public Object getValueAt(int row, int col) {
                // The model's nullValue row shows empty cells instead of being cast; any column
                // other than 0 or 1 also gives null.
                if (getObjectAt(row).equals(nullValue)) {
                    return null; }
                switch (col) {
                    case 0 :
                        return ((ReasonCodeForCombo) getObjectAt(row)).getCode();
                    case 1 :
                        return ((ReasonCodeForCombo) getObjectAt(row)).getDescription();
                }
                return null;
            }
        };
        // The bundle supplies the text for the extra no-reason row.
        ABSResourceBundle res = ABSResourceBundle.getBundle("ReasonCode_Res");

        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Only codes that allow prep charges are loaded, and no dialog filter is applied.
            sc.addCondition("allowPrepCharges", 1, Boolean.valueOf(true), 9);

            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);

            //to add a row representing no reason code
            ReasonCode reasoncode = new ReasonCode(-1);
            // The extra row has ID -1, a single-space code and the resource text in the current
            // language, and it is appended after the loaded codes.
            reasoncode.setCode(" ");
            reasoncode.addDescription(new DescriptionObject('X', ABSSettings.getCurrentLanguage(), res.getString("Reason_independent")));
            dataArray.add(reasoncode);

            // The list passed here includes the added row, so it becomes a ReasonCodeForCombo like
            // the others.
            cmbModel.setDataArray(transformReasonCodeObjects(dataArray));

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        return new ReasonCodeComboBox(cmbModel);
    }

    public void refreshForServiceTruck(boolean serviceTruck) {

        try {

            SelectionCriteria sc = new SelectionCriteria();
            // serviceTruck true filters on "Y" and false on "N", so each call loads one of the two
            // groups, never both.
            sc.addCondition("serviceTruck", 1, serviceTruck ? "Y" : "N", 9);
            if (dialogCode != null) {
                addFilterForDialog(sc, dialogCode);
            }

            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr()
                    .genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);

        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    public void refreshForDeliveryVariationsRC(int typeOfMerchandise, boolean allProducts) {
        // Passes -1 for all four IDs, so the product-list-per-customer filters are never added.
        // Under the module flag with a type other than 3, the lookup also runs with -1 IDs.
        refreshForDeliveryVariationsRC(typeOfMerchandise, allProducts, false, -1, -1, -1, -1);
    }

    /**
     * The cached previous values let repeated calls with unchanged filters keep the current rows.
     * The cache is updated only after a successful load, so a failed load does not block the next
     * attempt.
     */
    public void refreshForDeliveryVariationsRC(int typeOfMerchandise, boolean allProducts, boolean excludeTemporaryInventoryTrigger, long customerID, long productID, long sizeID, long fmID) {
        try {
            // keep the loaded list when the filter has not changed
            if (previousValueForAllProducts == allProducts && previousTypeOfMerch == typeOfMerchandise
                    && !hasRELATEDLOANBILLING) {
                // Starting from the initial cache, a first call with allProducts false and type -1
                // matches, so only this empty-list check lets the load go ahead.
                ArrayList dataArray = ((IABSTableModel) getModel()).getDataArray();
                if (dataArray != null && !dataArray.isEmpty()) {
                    return;
                }
            }

            SelectionCriteria sc = new SelectionCriteria();

            if (dialogCode != null) {
                ReasonCodeComboBox.addFilterForDialog(sc, dialogCode);
            }

            // Added for every load, so the invoiceAdjustment condition with value 1 is in all
            // delivery-variation queries.
            sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);

            ProductListPerCustomer plpc = null;
            if (hasRELATEDLOANBILLING) {
                //Refresh for relatedloanbilling
                if (typeOfMerchandise == 3) {
                    // Type 3 gets one inventoryTrigger condition with value 9, using the same
                    // second argument as the other filters in this method.
                    sc.addCondition("inventoryTrigger", 1, Integer.valueOf(9), 9);
                } else {
                    //RelatedLoanBilling Module
                    plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customerID, productID, sizeID, fmID, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
                    if (plpc != null) {
                        // Under the module flag, this second check also needs an unchanged
                        // product-list ID, so it reuses the rows when none of the three cached
                        // values differ and the model has a list.
                        if (previousValueForAllProducts == allProducts && previousTypeOfMerch == typeOfMerchandise && plpc.getID() == previousPLPCID && ((IABSTableModel) getModel()).getDataArray() != null) {
                            return;
                        }

                        // allowSales 0 adds one condition on trigger value 9, 1 adds conditions on
                        // values 1, 2 and 3, and any other value adds no trigger condition.
                        if (plpc.getAllowSales() == 0) {
                            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(9), 9);
                        } else if (plpc.getAllowSales() == 1) {
                            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(1), 9);
                            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(2), 9);
                            sc.addCondition("inventoryTrigger", 2, Integer.valueOf(3), 9);
                        }
                        // Stored before the query runs, so it changes even if the load below
                        // fails, while the other two cached values do not.
                        previousPLPCID = plpc.getID();
                    }
                }
            } else {
                //Normal Module
                if (typeOfMerchandise == 1) {
                    sc.addCondition("linenReason", 1, Boolean.valueOf(true), 9);
                }
                if (typeOfMerchandise == 2) {
                    sc.addCondition("garmentReason", 1, Boolean.valueOf(true), 9);
                }
                if (typeOfMerchandise == 3) {
                    sc.addCondition("inventoryTrigger", 2, Integer.valueOf(1), 9);
                    sc.addCondition("inventoryTrigger", 2, Integer.valueOf(2), 9);
                    sc.addCondition("inventoryTrigger", 2, Integer.valueOf(3), 9);
                }
            }
            // Checked after both branches, so it applies with or without the module flag.
            if (typeOfMerchandise == -1 && !allProducts) {
                sc.addCondition("garmentORlinen", 1, Boolean.valueOf(true), 9);
            }
            if (excludeTemporaryInventoryTrigger) {
                sc.addCondition("inventoryTrigger", 2, Integer.valueOf(3), 9);
            }

            // The four product-list filters are added only when allProducts is false and no ID is
            // -1; with customerID 12, productID 5, sizeID -1 and fmID 3, none are added.
            if (!allProducts && customerID != -1 && productID != -1
                    && sizeID != -1 && fmID != -1) {
                sc.addCondition("filterForPLPCCustomer", 1, Long.valueOf(customerID), 9);
                sc.addCondition("filterForPLPCProduct", 1, Long.valueOf(productID), 9);
                sc.addCondition("filterForPLPCSize", 1, Long.valueOf(sizeID), 9);
                sc.addCondition("filterForPLPCFinishingMethod", 1, Long.valueOf(fmID), 9);
            }

            // Uses the delivery-variations query rather than genericGetAll.
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr().getAllReasonCodesDeliveryVariations(sc);
            cmbModel.setDataArray(dataArray);
            previousValueForAllProducts = allProducts;
            previousTypeOfMerch = typeOfMerchandise;
        } catch (Exception e) {
            // Clears the rows and leaves the cached values as they were, so the early return
            // cannot keep a failed result.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(e);
        }
    }

    /** Transform the ReasonCode objects into ReasonCodeForCombo objects.
     *  @param dataArray An array containing ReasonCode objects
     *  @return An array containing ReasonCodeForCombo objects
     */
    public static ArrayList transformReasonCodeObjects(ArrayList dataArray) {

        // One wrapper per element, in the same order; an empty list gives an empty list, and a
        // null argument throws a NullPointerException.
        ArrayList list = new ArrayList(dataArray.size());
        for (int i = 0; i < dataArray.size(); i++) {
            ReasonCode rs = (ReasonCode) dataArray.get(i);
            list.add(new ReasonCodeForCombo(rs));
        }
        return list;
    }

    /**
     * Returns the code used by the reloads that read the field, which is null for boxes built
     * without one.
     */
    public String getDialogCode() {
        return dialogCode;
    }

    /**
     * Changes the filter only for later reloads that read the field; rows already loaded stay as
     * they are.
     */
    public void setDialogCode(String dialogCode) {
        this.dialogCode = dialogCode;
    }

    public ArrayList getDataArray() {
        // Returns the model's current rows, which can differ from the dataArray field that
        // refreshForIssue filters.
        return cmbModel.getDataArray();
    }

    /** Class that represents a reason-code for combo boxes. */
    public final static class ReasonCodeForCombo implements Comparable {

        /** The <code>ReasonCode</code> object. */
        ReasonCode reasonObject = null;

        /** Constructs a new <code>ReasonCodeForCombo</code> object.
         *  @param rs The <code>ReasonCode</code> object
         */
        public ReasonCodeForCombo(ReasonCode rs) {

            // Holds the given reason code as it is, with no copy or null check.
            reasonObject = rs;
        }

        //-----------------------------------------------------
        // Methods of the Comparable interface
        //-----------------------------------------------------
        /** Compares this object with the specified object for order.
         *  It is needed to be sorted by code and description.
         */
        @Override
        public int compareTo(Object o) {
            // Any other object sorts after this one, because -1 is returned.
            if (!(o instanceof ReasonCodeForCombo)) {
                return -1;
            }
            ReasonCodeForCombo obj = (ReasonCodeForCombo) o;

            // For codes both "A1" with descriptions "Torn" and "Lost", the strings "A1 | Torn" and
            // "A1 | Lost" order Lost first. A null code takes part as the text "null".
            String one = getCode() + " | " + getDescription();
            String two = obj.getCode() + " | " + obj.getDescription();
            return one.compareTo(two);
        }

        /** Returns the ID. */
        public long getId() {

            // Reads from the wrapped code, so a wrapper built with null throws here.
            return reasonObject.getID();
        }

        /** Returns the code. */
        public String getCode() {

            // Returns the wrapped code's value unchanged, so the single-space code of the
            // no-reason row in the prep charge combo comes back as " ".
            return reasonObject.getCode();
        }

        /** Returns the description. */
        public String getDescription() {

            // The description is looked up in the current language at call time, so changing the
            // language changes both the display and the sort order.
            Object desc = reasonObject.getDescription(ABSSettings.getCurrentLanguage());
            if (desc == null) {
                // A missing translation shows as an empty string instead of null.
                return "";
            }
            return desc.toString();
        }

        /**
         * Gives callers the underlying ReasonCode behind the wrapper.
         */
        public ReasonCode getReasonObject() {

            return reasonObject;
        }
    }

    public static void addFilterForDialog(SelectionCriteria sc, String dialogCode) {

        // Adds a filterForDialog condition whose value is the dialog code, using the same numeric
        // arguments as most conditions in this class.
        sc.addCondition("filterForDialog", 1, dialogCode, 9);
    }

    /**
     *  Loads the linen reason codes without inventory trigger for the return-to-stock dialog.
     */
    public void refreshForORSBusinesUnit() {

        // The dialog filter is fixed to "ReturnToStock", so any dialog code stored on this box is
        // ignored here.
        try {

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("linenReason", 1, "Y", 9);
            // Asks for inventoryTrigger value 0 together with the linenReason condition.
            sc.addCondition("inventoryTrigger", 1, Integer.valueOf(0), 9);

            addFilterForDialog(sc, "ReturnToStock");
            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // All four tests must hold; otherwise selection goes straight to the superclass.
        if (autoAddPhaseInOutOnSelect
                && anObject != null
                && anObject instanceof ReasonCode
                && ((ReasonCode) anObject).isPhaseInOutProducts()) {
            ArrayList allData = ((IABSTableModel) getModel()).getDataArray();
            // A code already in the loaded list is selected normally; refreshExtraObjectAndSelect
            // is called only when it is missing or the model has no list.
            if (allData == null || !allData.contains(anObject)) {
                refreshExtraObjectAndSelect(anObject);
            }
        }
        // Runs in both cases, so the superclass still handles the selection after any extra
        // refresh.
        super.setSelectedItem(anObject);
    }

    public void refreshForNotInventoryTriggerAndNotInvoiceAdjustment(String dialogCode) {
        try {

            SelectionCriteria sc = new SelectionCriteria();
            // Combines the garmentORlinen condition with inventoryTrigger and invoiceAdjustment
            // both set to 0.
            sc.addCondition("garmentORlinen", 1, null, 9);
            sc.addCondition("inventoryTrigger", 1, Integer.valueOf(0), 9);
            sc.addCondition("invoiceAdjustment", 1, Integer.valueOf(0), 9);
            // Uses the dialog code passed in, not the one stored on the box.
            if (dialogCode != null) {
                ReasonCodeComboBox.addFilterForDialog(sc, dialogCode);
            }

            ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, ReasonCode.class);
            cmbModel.setDataArray(dataArray);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }
}
