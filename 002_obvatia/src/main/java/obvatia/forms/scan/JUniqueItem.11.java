package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.applicationaccess.PrintLabelButton;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * Is used to handle unique item objects.
 *
 */
public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {

    transient ABSResourceBundle res;

    private boolean hasUniqueBundleLicense;
    private JPanel historyPanel;

    // buttons
    private JABSButton btnReturnToStock, btnModify, btnChangeIDCode, btnMaintainFlags, btnImage,
                           btnMarkToReplace, btnRepairPointer;
    private PrintLabelButton btnPrintCodeLabel, btnPrintNameLabel;
    private JABSButton btnAddSecondaryID;
    private JABSButton btnWearer;

    protected class ReturnToStockAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            try {
                // Closes the ports and disables the toolbar before the action starts, so no second
                // command can begin while it runs. Any failure is passed to the exception handler.
                grabFocusOnIDCodeField();
                closeComports();
                setEnableBottomToolBar(false);
                returnToStockAction();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    private AbstractAction actionReturnToStock = null;
    private AbstractAction actionModify = null;

    protected class ModifyAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            actionModify();
        }
    }

    private AbstractAction actionChangeIDCode = null;

    protected class ChangeIDCodeAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            // Focus is taken again afterwards so the next scan goes to the ID code field.
            changeIDCode();
            grabFocusOnIDCodeField();
        }
    }

    private AbstractAction actionMaintainFlags = null;

    protected class AddSecondaryIDAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            addSecondaryID();
        }
    }
    private AbstractAction actionAddSecondaryID = null;

    protected class MaintainFlagsAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            try {
                grabFocusOnIDCodeField();
                closeComports();
                setEnableBottomToolBar(false);
                maintainFlags();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    protected void initializeBottomToolBar() {
        btnModify = new JABSButton();
        btnModify.setText("F2 " + res.getString("btnModify_Text"));
        btnModify.setMargin(new Insets(0, 0, 0, 0));
        actionModify = new ModifyAction();
        // Released keystrokes (the true flag) trigger the actions, so holding a key down does not
        // repeat them.
        JABSTablePanel.linkActionToButton(actionModify, btnModify, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true));

        btnMaintainFlags = new JABSButton();
        btnMaintainFlags.setMargin(null);
        btnMaintainFlags.setText("F3 " + res.getString("btnMaintainFlags_Text"));
        actionMaintainFlags = new MaintainFlagsAction();
        JABSTablePanel.linkActionToButton(actionMaintainFlags, btnMaintainFlags, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true));

        hasImageViewer = false;
        try {
            // The image button exists only when the IMAGEVIEWER module is present. Later code must
            // allow btnImage to be null.
            hasImageViewer = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "IMAGEVIEWER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        if (hasImageViewer) {
            btnImage = new JABSButton();
            btnImage.setText("Ctrl+F3 " + res.getString("btnImage") );
            btnImage.setOpaque(true);
            btnImage.setMargin(null);
            actionImage = new ImageAction();
            JABSTablePanel.linkActionToButton(actionImage, btnImage, KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.CTRL_DOWN_MASK, true));
            // remember the enabled and disabled foreground colors of the image button
            btnImage.setEnabled(true);
            SAV_FG = btnImage.getForeground();
            btnImage.setEnabled(false);
            SAV_FG_DISABLED = btnImage.getForeground();
        }

        btnMarkToReplace = new JABSButton();
        btnMarkToReplace.setText("F4 " + res.getString("btnMarkToReplace_Text"));
        btnMarkToReplace.setMargin(new Insets(0, 0, 0, 0));
        actionMarkToReplace = new MarkToReplaceAction();
        JABSTablePanel.linkActionToButton(actionMarkToReplace, btnMarkToReplace, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true));

        btnRepairPointer = new JABSButton();
        btnRepairPointer.setText("F11 " + res.getString("btnRepairPointer_Text"));
        btnRepairPointer.setMargin(new Insets(0, 0, 0, 0));
        actionRepairPointer = new RepairPointerAction();
        JABSTablePanel.linkActionToButton(actionRepairPointer, btnRepairPointer, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true));

        btnPrintCodeLabel = new PrintLabelButton(1);
        btnPrintCodeLabel.setText("F6 " + res.getString("btnPrintCodeLabel_Text"));
        actionPrintCodeLabel = new PrintCodeLabelAction();
        JABSTablePanel.linkActionToButton(actionPrintCodeLabel, btnPrintCodeLabel, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true));

        btnPrintNameLabel = new PrintLabelButton(2);
        btnPrintNameLabel.setText("F7 " + res.getString("btnPrintNameLabel_Text"));
        actionPrintNameLabel = new PrintNameLabelAction();
        JABSTablePanel.linkActionToButton(actionPrintNameLabel, btnPrintNameLabel, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true));

        btnChangeIDCode = new JABSButton();
        // The zero bounds make no difference once a layout manager places the button.
        btnChangeIDCode.setBounds(0, 0, 0, 0);
        btnChangeIDCode.setText("F8 " + res.getString("btnChangeIDCode_Text"));
        actionChangeIDCode = new ChangeIDCodeAction();
        JABSTablePanel.linkActionToButton(actionChangeIDCode, btnChangeIDCode, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true));

        btnAddSecondaryID = new JABSButton();
        btnAddSecondaryID.setText("F9 " + res.getString("btnAddSecondaryID_Text"));
        actionAddSecondaryID = new AddSecondaryIDAction();
        JABSTablePanel.linkActionToButton(actionAddSecondaryID, btnAddSecondaryID, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true));

        btnReturnToStock = new JABSButton();
        btnReturnToStock.setText("F12 " + res.getString("btnReturnToStock_Text"));
        btnReturnToStock.setMargin(new Insets(0, 0, 0, 0));
        actionReturnToStock = new ReturnToStockAction();
        JABSTablePanel.linkActionToButton(actionReturnToStock, btnReturnToStock, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true));

        // put the 'Wearer' button in bottom tool bar
        btnWearer = new JABSButton();
        btnWearer.setText("Crtl-W  " + res.getString("btnWearer_Text"));
        btnWearer.setMargin(new Insets(0, 0, 0, 0));
        actionWearerForm = new WearerFormAction();
        // The Ctrl-W key combination for the wearer action.
        JABSTablePanel.linkActionToButton(actionWearerForm, btnWearer, KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_MASK, true));

        // Sets the toolbar state for the current object right after the buttons are created.
        refreshBottomToolBar(getObject());
    }
    private AbstractAction actionMarkToReplace = null;
    protected class RepairPointerAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            repairPointerAction();
        }
    }
    private AbstractAction actionRepairPointer = null;
    private AbstractAction actionPrintCodeLabel = null;
    private AbstractAction actionPrintNameLabel = null;
    protected class PrintCodeLabelAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            // Both label actions pass 1 as the second argument.
            btnPrintCodeLabel.openDialog((UniqueItem)getObject(), 1);
        }
    }
    protected class PrintNameLabelAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            grabFocusOnIDCodeField();
            btnPrintNameLabel.openDialog((UniqueItem)getObject(), 1);
        }
    }
    private AbstractAction actionImage = null;
    protected class ImageAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            try {
                openImageDialog();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    protected class WearerFormAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            try {
                grabFocusOnIDCodeField();
                closeComports();
                setEnableBottomToolBar(false);
                wearerFormAction();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    private AbstractAction actionWearerForm = null;

    private JTabbedPane tabbedPane;

    public ABSGridBagPanel topPanel;

    private ABSGridBagPanel detailsPanel,
                                  additionalInfoPanel,
                                  stockRoomPanel,
                                  ORSPanel;
    private JPanel  scanPanel,
                    emblemPanel;

    private boolean hasImageViewer;

    private Color SAV_FG_DISABLED;
    private Color SAV_FG;

    /**
     checks if Stockroom module is installed for this plant
    */
    protected static boolean hasStockRoomModule() {
        // Asks the server whether the current plant's module list contains "MAG". If it cannot be
        // determined, a dialog is shown and false is returned, which hides the stock room
        // features.
        try {
            boolean hasStock = ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");

            return hasStock;
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if stockroom module is installed");
            return false;
        }
    }

    /**
     checks if ORS module is installed for this plant
    */
    protected static boolean hasORSModule() {
        try {
            boolean hasORS = ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS");

            return hasORS;
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if ORS module is installed");
            return false;
        }
    }

    /**
     * Returns whether the current plant has the PRINTCRSTICKER module. If it cannot be determined,
     * a dialog is shown and false is returned.
     */
    protected static boolean hasPrintCrSticker() {
        try {
            return ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTCRSTICKER");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if the plant has license for printing Cleanroom Sticker!");
            return false;
        }
    }

    /**
     checks if the module: Unique bundles license is installed for this plant
    */
    protected static boolean hasUniqueBundleLicense() {
        try {
            return ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UNIQUEBUNDLES");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if the plant has license for unique bundles!");
            return false;
        }
    }

    /**
   * checks if the depositstock module is installed for this plant
   */
    protected static boolean hasDepositStockModule() {
        try {
            return ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DEPOSITSTOCK");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if deposit stock module is installed");
            return false;
        }
    }

    /**
     checks if the ADVANCEDPICKING module is installed for this plant
    */
    protected static boolean hasAdvancedPickingModule() {
        try {
            boolean hasAdvPicking = ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPICKING");
            return hasAdvPicking;
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if ADVANCEDPICKING module is installed");
            return false;
        }
    }

    /**
     checks if the PSPOOS module is installed for this plant
    */
    protected static boolean hasPSPOOSModule() {
        try {
            boolean hasPSPOOS = ProxyAppServer.getInstance().hasModule
            (ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PSPOOS");
            return hasPSPOOS;
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot determine if PSPOOS module is installed");
            return false;
        }
    }

    /**
     * Maps the object onto only the tab at tabIndex. The index follows the fixed tab order, so
     * index 2 means stock room only when that tab exists. Mapping counts as an edit, so the
     * changed flag is saved first and put back afterwards.
     */
    protected void mapObjectToSelectedTab(int tabIndex, PersistentObject po) {
        // The flag is kept only in mode 2; in any other mode mapping leaves it false, even if
        // something was changed before.
        boolean saveSomethingChanged =  isSomethingChanged() && getMode() == 2;
        switch (tabIndex) {
            case 0:  /* details */             mapObjectToScreenDetails(po);
                                               break;
            case 1:  /* additional info */     mapObjectToScreenAdditionalInfo(po);
                                               break;
            // The stock room fields are built only when the module is licensed. Without this check
            // they would be mapped before they exist.
            case 2:  /* stock room */          if (hasStockRoomModule()) mapObjectToScreenStockRoom(po);
                                               break;
            case 3:  /* scan history */        mapObjectToScreenScan(po);
                                               break;
            case 4:  /* emblems */             mapObjectToScreenEmblem(po);
                                               break;
            case 5:  /* ORS */                 mapObjectToScreenORS(po);
                                               break;
            default:
                                               break;
        }
        // Undoes the changed state that the mapping set, so switching tabs alone never marks the
        // form as modified.
        setSomethingChanged(saveSomethingChanged);
    }

    /**
     * Builds the whole form. The module and setting flags are read first because the init steps
     * and the tab list depend on them. If a lookup fails, that feature is treated as absent or
     * given a default value, and the form still opens.
     */
    protected void jbInit() {

        try {
            isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
        } catch (Exception ex) {
            isBNL = false;
            ExceptionHandler.handle(ex);
        }

        hasModuleSORTINGSYSTEM = false;
        try {
            // Sorting is on only if the plant has the SORTINGSYSTEM module and the
            // SORTBATCHINTERFACE setting is exactly 1. Any other value, or a failed lookup, leaves
            // it off.
            hasModuleSORTINGSYSTEM = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM")
              && ProxyAppServer.getInstance().getIntegerSettingValue("SORTBATCHINTERFACE") == 1;
        } catch (Exception e) {
            // The failure is not reported; the sorting features are just left off.
            hasModuleSORTINGSYSTEM = false;
        }
        hasModuleUHFBUFFER = false;
        try {
            hasModuleUHFBUFFER = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UHFBUFFER");
        } catch (Exception e) {
            hasModuleUHFBUFFER = false;
        }
        try {
            // Unlike the neighbouring flags, this one is not reset on failure, so it keeps its
            // earlier value.
            hasVariableServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasBatchJob = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            sysSettingCheckWoReplacement = ProxyAppServer.getInstance().getIntegerSettingValue("CHECKWOREPLACEMENT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        settingSUPPLDELNOENTRYRECEIVEPO =0;
        try {
            settingSUPPLDELNOENTRYRECEIVEPO = ProxyAppServer.getInstance().getIntegerSettingValue("SUPPLDELNOENTRYRECEIVEPO");
        } catch (Exception e) {
        	// A missing setting is only logged, and the value stays at the 0 set above.
        	ExceptionHandler.handleWithLogOnly(e,"");
        }

        try {
            // The cast expects a Boolean. A wrong type or a failed lookup throws, and the feature
            // then falls back to not allowed.
            allowFreeInventorySetting=(Boolean) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWFREEINVENTORY");
        } catch (Exception ex) {
            allowFreeInventorySetting=false;
        }

        try {
            allowReplaceFreeInventorySetting = (Integer) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWREPLACEFREEINVENTORY");
            // This is read together with the value, so if either call fails both fall back: the
            // value to 0 and the flag to default.
            isDefaultAllowReplaceFreeInventorySetting =ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWREPLACEFREEINVENTORY");
        } catch (Exception ex) {
            allowReplaceFreeInventorySetting =0;
            isDefaultAllowReplaceFreeInventorySetting= true;
        }



        initialize();
        jbInitIDCodes();
        jbInitDetails();
        jbInitAdditionalInfo();
        // initialize Stock room only if stock room module is licensed for this plant
        if (hasStockRoomModule())
            jbInitStockRoom();
        jbInitScanHistory();
        jbInitEmblems();
        // initialize ORS only if ORS module is licensed for this plant
        if (hasORSModule())
            jbInitORS();

        // The toolbar must exist before it is added to the south of the whole panel.
        jbInitBottomToolBar();

        // Each panel is wrapped at the north of a BorderLayout so it keeps its preferred height
        // instead of stretching over the whole tab.
        JPanel dummyPanel1 = new JPanel(new BorderLayout());
        dummyPanel1.add(detailsPanel, BorderLayout.NORTH);
        JPanel dummyPanel2 = new JPanel(new BorderLayout());
        dummyPanel2.add(additionalInfoPanel, BorderLayout.NORTH);
        // The tabs are added in the order that mapObjectToSelectedTab expects by index.
        // Conditional tabs shift the later indexes.
        tabbedPane = new JTabbedPane();
        tabbedPane.add(dummyPanel1, res.getString("tabDetails"));
        tabbedPane.add(dummyPanel2, res.getString("tabAdditional_Info"));
        if (hasStockRoomModule()) {
            JPanel dummyPanel3 = new JPanel(new BorderLayout());
            dummyPanel3.add(stockRoomPanel, BorderLayout.NORTH);
            tabbedPane.add(dummyPanel3, res.getString("tabStockRoom"));
        }
        tabbedPane.add(scanPanel, res.getString("tabScan_History"));
        tabbedPane.add(emblemPanel, res.getString("titleEmblems"));
        if (hasORSModule()) {
            JPanel dummyPanel4 = new JPanel(new BorderLayout());
            dummyPanel4.add(ORSPanel, BorderLayout.NORTH);
            dummyPanel4.add(historyPanel, BorderLayout.CENTER);
            tabbedPane.add(dummyPanel4, res.getString("tabORS") );
        }

        // add Variable services tab if module VARIABLESERVICES is present
        if (hasVariableServices) {
            servHistoryTable = new VariableServicesHistoryTable(this){
                protected void openDialog(int option) throws Exception {
                    try {
                        // Reloads the item from the server so the product and the dialog work on
                        // current data.
                        UniqueItem uniqueItem = (UniqueItem) ProxyAppServer.getInstance().getScanMgr().getUniqueItem( iUniqueItem.getPrimaryID(), false);
                        Product product = uniqueItem.getProduct();
                        WearerEmployment wearerEmployment = null;
                        // Pool item value 2 means the item has a wearer. Only then is a wearer
                        // employment passed, and the distribution point is taken from it rather
                        // than from the item's last distribution point.
                        if (iUniqueItem.getPoolItem() == 2) {
                            wearerEmployment = iUniqueItemNonPool.getWearerEmployment();
                        }

                        //dispose before recreating...
                        if (dlgServiceCharge != null) dlgServiceCharge.dispose();

                        //distinction between non pooled items and uniqueitems
                        if(iUniqueItem.getPoolItem() == 2)  dlgServiceCharge= new TSAppServiceChargeRegistrationDialog(null
                                        , (iUniqueItem.getCustomer()!=null) ? iUniqueItem.getCustomer().getID():-1L
                                        , (iUniqueItem.getDepartment()!=null)?iUniqueItem.getDepartment().getID():-1L
                                        , (iUniqueItemNonPool.getWearerEmployment().getDistributionPoint()!=null)?iUniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID():-1L,
                                        null,
                                        iUniqueItem.isCustomerOwned(),
                                        wearerEmployment, product, uniqueItem);
                        else dlgServiceCharge = new TSAppServiceChargeRegistrationDialog(null
                                        , (iUniqueItem.getCustomer()!=null)?iUniqueItem.getCustomer().getID():-1L
                                        , (iUniqueItem.getDepartment()!=null)?iUniqueItem.getDepartment().getID():-1L
                                        , (iUniqueItem.getLastDistributionPoint() !=null)?iUniqueItem.getLastDistributionPoint().getID():-1L
                                        , null
                                        , iUniqueItem.isCustomerOwned()
                                        , wearerEmployment, product, uniqueItem);
                        // Refreshes the history table after the dialog closes.
                        populate();
                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex, "");
                    }
                }
            };
            servHistoryTable.setTitle(res.getString("VarServicesHistory"));
            tabbedPane.add(servHistoryTable, res.getString("tabVarServices"));
        }

        JPanel wholePanel = new JPanel(new BorderLayout());
        wholePanel.add(topPanel, BorderLayout.NORTH);
        wholePanel.add(tabbedPane, BorderLayout.CENTER);
        wholePanel.add(bottomToolBar, BorderLayout.SOUTH);

        this.setLayout(new BorderLayout());
        add(wholePanel);
    }
}
