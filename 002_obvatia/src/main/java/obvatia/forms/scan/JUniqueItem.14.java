package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.IUniqueItemFixedInfo;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JRepairPointerDialog;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.DialogImageViewerAndRecorder;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {
    transient ABSResourceBundle res;
    public JIDCodeField txtPrimaryID;
    private SizeDefinitionComboBox cmbSize;
    private QualityGradeComboBox cmbGrade;
    private StockRoomComboBox cmbStockRoom;
    private JABSButton btnReturnToStock, btnModify, btnChangeIDCode, btnImage;

    private AbstractAction actionModify = null;

    // flags used to force redisplay of the data in the table tabs only when necessary
    private boolean detailsTabPopulated;
    private boolean addInfoTabPopulated;
    private boolean stockRoomTabPopulated;
    private boolean ORSTabPopulated;
    private boolean scanTabPopulated;
    private boolean emblemTabPopulated;

    private boolean calledFromGarmentsPerWearer = false; // opened from the garments per wearer form
    private boolean calledFromUniqueItemsInquiry = false; // opened from the unique items inquiry
    private transient IUniqueItem iUniqueItem;
    private transient IUniqueItemFixedInfo iUniqueItemFixedInfo;

    private LabelPrinter codeLabelPrinter;
    private GenerateWorkOrderForm dialogGenerateWorkOrder;
    private UniqueItemsUndoRagForm dialogUndoRag;
    private ChangeIDCode changeIDCodeForm;
    
    private AdjustmentReasonUniqueItemDialog adjustmentReasonUniqueItemDialog;
    private ReasonCode adjustmentReasonCode = null;
    
    private Product crtProduct;
    private ArrayList stockRoomLocations = new ArrayList();
    private ArrayList secondaryConfigurations;
    private ArrayList primaryConfigurations;
    private boolean hasBatchJob;
    private int sysSettingCheckWoReplacement;
    private IssueGarmentsWODirectForm nonPoolDirectIssueForm;
    private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
    private JDialog nonPoolDirectIssueDialog;
    private JDialog nonPoolStockIssueDialog;
    private boolean calledFromORPackDetails;
    private boolean refreshRowCodeLocation;
    private boolean allowFreeInventorySetting;
    private int allowReplaceFreeInventorySetting;
    private boolean isDefaultAllowReplaceFreeInventorySetting;
    private boolean hasImageViewer;
    private Color SAV_FG_DISABLED;
    private Color SAV_FG;
    private DialogImageViewerAndRecorder dlgImageViewerAndRecorder;
    private int restrictionChangeStockLocation = -1;
    
    /**
     * Additional validation prior to calling the server
     */
    @Override
    protected boolean validateObject() {
    	// check non-db rules
        if (!super.validateObject()){
            return false;
        }
        // validate product (for Ragged item is a required field)
        if (crtProduct == null){
            JOptionPane.showMessageDialog(this, res.getString("msgProduct"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // validate size.
        if (this.cmbSize.getSelectedItem() == null){
            JOptionPane.showMessageDialog(this, res.getString("msgSize"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // validate grade.
        if (this.cmbGrade.getSelectedItem() == null){
            JOptionPane.showMessageDialog(this, res.getString("msgGrade"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // force row, code, location - stock room
        if ( hasStockRoomModule() && iUniqueItem.getStatus().getCode().equals("10")){
            // Status "10" with the stock room module needs at least one non-null location and a
            // selected stock room. On failure, refreshRowCodeLocation is cleared before returning.
            if (stockRoomLocations==null || stockRoomLocations.size() <= 0 || stockRoomLocations.get(0) == null || cmbStockRoom.getSelectedItem() == null){
                JOptionPane.showMessageDialog(this, res.getString("msgStockRoomLoc"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE );
                refreshRowCodeLocation = false;
                return false;
            }
        }
        // force selecting a reason code
        if ( (adjustmentReasonCode = getAdjustmentReason()) == null ){
            return false;
        }
        if ( hasPSPOOSModule()){
            // Only the first stock room location is checked. The list is not tested for emptiness
            // here, so with the PSP OOS module but no stock room module an empty list would throw.
            StockRoomLocation srl = (StockRoomLocation) stockRoomLocations.get(0);
            try {
                srl = (StockRoomLocation) ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(srl.getID(), StockRoomLocation.class);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                ex.printStackTrace();
                // A failed reload returns true, so the block and pick restrictions are never
                // applied and the save goes ahead.
                return true;  // do not prevent form saving when the location cannot be loaded
            }

            // Location type id 11 is the only type accepted under restriction 3; restriction 4
            // also accepts any picking location. Any other restriction value skips both checks.
            if(restrictionChangeStockLocation == 3 // as BLOCK
                    && srl.getLocationType().getID() != 11L){
                JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlock"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE );
                return false;
            }
            if(restrictionChangeStockLocation == 4 // as PICK
                    && srl.getLocationType().getID() != 11L
                    && !srl.getLocationType().isPickingLocation() ){
                JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlockOrPicking"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE );
                return false;
            }
        }
        return true;
    }
    
    /**
     * Allows the user to select a reason code, when
     * information is changed on the form
     * @return The adjustment reason
     */
    protected ReasonCode getAdjustmentReason() {
        if (adjustmentReasonUniqueItemDialog != null)
            adjustmentReasonUniqueItemDialog.dispose();
        // Status "10" items and pool items get the plain reason dialog. Other items may also add a
        // flag to the item, so adding is left enabled only on this branch.
        if (iUniqueItem.getStatus().getCode().equals("10") || iUniqueItem.getPoolItem() == 1){
            adjustmentReasonUniqueItemDialog = new AdjustmentReasonUniqueItemDialog(getParentFrame());
            adjustmentReasonUniqueItemDialog.setObject(getCurrentObject());
            adjustmentReasonUniqueItemDialog.setDisableAddFlag(false);
            adjustmentReasonUniqueItemDialog.setVisible(true);
        } else {
            UniqueItem uinp;
            uinp = ((UniqueItem)   getObject());
            adjustmentReasonUniqueItemDialog = new AdjustmentReasonUniqueItemDialog(getParentFrame());
            // The flag list edited below belongs to getObject(), while the dialog receives
            // getCurrentObject().
            adjustmentReasonUniqueItemDialog.setObject(getCurrentObject());// not really OK to pass the current object because has not been modified on the screen yet
            adjustmentReasonUniqueItemDialog.setDisableAddFlag(true);
            adjustmentReasonUniqueItemDialog.setVisible(true);
            UniqueItemFlag uif = adjustmentReasonUniqueItemDialog.getUniqueItemFlag();
            ArrayList uniqueItemFlagList = uinp.getAllUniqueItemFlags();
            boolean bContains = false; // check if contains uif
            // A new flag is appended, and the list is created when the item has none. A flag the
            // list already contains (by equals) is only recorded in bContains and swapped out
            // after the list is stored back.
            if (  uif != null  ) {
                if (  uniqueItemFlagList != null  ) {
                    if (  !uniqueItemFlagList.contains(uif)  ) {
                        uniqueItemFlagList.add(uif);
                    } else bContains = true;
                } else {
                    uniqueItemFlagList = new ArrayList();
                    uniqueItemFlagList.add(uif);
                }

            }
            uinp.setAllUniqueItemFlags(uniqueItemFlagList);
            if (  bContains  ) {
                // replace the existing flag with the selected one, marked for update
                for (Iterator it = uniqueItemFlagList.iterator(); it.hasNext(); ) {
                    UniqueItemFlag uif1 =   (UniqueItemFlag)   it.next();
                    // Matching is by ID and unique item ID, not equals. The selected flag replaces
                    // the stored one and is marked 'U' for update. The break is required, because
                    // changing the list while iterating would fail on the next call to next().
                    if ((uif1.getID() == uif.getID()) && (uif1.getUniqueItemID() == uif.getUniqueItemID())) {
                        uniqueItemFlagList.remove(uif1);
                        uif.setDbFlag('U');
                        uniqueItemFlagList.add(uif);
                        break;
                    }
                }
            }
            return (adjustmentReasonUniqueItemDialog.getSelectedReasonCode());
        }
        return adjustmentReasonUniqueItemDialog.getSelectedReasonCode();
    }

    @Override
    public void repopulateCombos() {
        super.repopulateCombos();
        if ( cmbStockRoom != null){
            cmbStockRoom.refreshCurrentBU();
        }
    }

    public void setCalledFromORPackDetails(boolean calledFromORPackDetails) {
        this.calledFromORPackDetails = calledFromORPackDetails;
    }

    public boolean isCalledFromORPackDetails() {
        return calledFromORPackDetails;
    }

    /**
     * Colors the image button to show whether the current item has images
     */
    public void updateNumberOfImagesPerItem(int numberOfImages) {
        if ( !hasImageViewer ) return;

        btnImage.setForeground( numberOfImages > 0 ? Color.BLUE
                : (btnImage.isEnabled()? SAV_FG : SAV_FG_DISABLED) );
    }

    public void actionModify() {
        // A ragged item cannot be edited in place. Modify means undoing the rag, which is refused
        // when an active item with the same primary ID already exists in the current business
        // unit.
        if ( getCurrentObject() instanceof RaggedItem ){
            try  {
                RaggedItem ri = (RaggedItem) getObject();
                boolean existsUI = ProxyAppServer.getInstance().getScanMgr().uniqueItemExists(ri.getPrimaryID(), ABSSettings.getCurrentBusinessUnit().getID() );
                if (existsUI){
                    JOptionPane.showMessageDialog(this, res.getString("IDCodeAlreadyExists") + ABSSettings.getCurrentBusinessUnit().getCode() + "!", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (dialogUndoRag!=null) {
                    dialogUndoRag.dispose();
                }
                dialogUndoRag = new UniqueItemsUndoRagForm(getParentFrame(), ri);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            return;
        }

	    // Mode 2 is modify mode; openComports checks for it. All tab flags are cleared so every
	    // tab repopulates with the editable data.
	    getParentDataEntryForm().setMode(2);
        btnModify.setEnabled(false);
		detailsTabPopulated = false;
		addInfoTabPopulated = false;
		stockRoomTabPopulated = false;
		ORSTabPopulated = false;
		scanTabPopulated = false;
        emblemTabPopulated = false;
        // refresh size combo box
        if (enableEditing(true)){
            cmbSize.refresh(crtProduct.getID());
        }

        // let the parent form switch to modify mode
        if ( getParentDataEntryForm()  != null ){
            if ( getParentDataEntryForm() instanceof UniqueItemForm){
                ((UniqueItemForm) getParentDataEntryForm()).actionModify();
            } else if (getParentDataEntryForm() instanceof JDataEntryDialog){
                    // In a data entry dialog the object is reloaded before display. A failed load
                    // is swallowed, and a null object is then mapped to the screen.
                    setMode(2);
                    PersistentObject obj= null;
                    try {
                        obj = load( getObject().getID() );
                    } catch (Exception e) {
                    }
                    mapObjectToScreen(obj);
                    setEnabled(true);
                    setSomethingChanged(false);
            }
        }
        // This resets the changed flag after both parent paths, so the mode switch and remapping
        // do not count as user edits.
        setSomethingChanged(false);

        // force RAG color for these fields, when OOS
        if ( iUniqueItemFixedInfo != null && iUniqueItemFixedInfo instanceof UniqueItemFixedInfo ){
            if ( ((UniqueItemFixedInfo)iUniqueItemFixedInfo).isOutOfService() ){
                colorFieldsForOOSAndDenySaving();
            }
        }
    }
    
    /**
     * This asks for confirmation only when a batch job exists and the work order check setting is
     * 1; otherwise it always returns true.
     */
    private boolean bnlCheckBeforeReplace( UniqueItem uniqueItem ){
        boolean b = true;
        if( hasBatchJob && sysSettingCheckWoReplacement == 1 ){
            // if has outstanding Work Orders on this garment
            // give user the option to decide whether to process the action or not
            
            // create a pseudo DTO to pass to the server
			// this will only contain 1 item, selected on the row
			ArrayList data = new ArrayList(1);
			DTOWearerProduct d =
				GarmentPerWearerTable.createDtoWearerProduct(uniqueItem);
			data.add(d);


            try {
                // If the server call fails, b stays true, so the user is still asked to confirm as
                // if open work orders existed.
                b = ProxyAppServer.getInstance().getContractMgr().existsNotCompletedWorkOrders(data);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            
            if( b ){
                int ret = JOptionPane.showConfirmDialog(this,
                        res.getString("msgOutstandingWorkOrdersForUnique1") + "\n" + res.getString("msgOutstandingWorkOrders2"),
			            res.getString("msgWarning"), JOptionPane.YES_NO_OPTION );
                // Closing the confirmation counts as No and cancels the action.
                if ( ret == JOptionPane.NO_OPTION || ret == JOptionPane.CLOSED_OPTION )
                    return false;
            }
        }
        
        return true;
    }


     public void openImageDialog() {
           try {
               if ( dlgImageViewerAndRecorder != null ) {
                   dlgImageViewerAndRecorder.dispose();
                   dlgImageViewerAndRecorder = null;
               }

               PersistentObject po = getCurrentObject();
               if (po == null) return;

               // Only the standalone form, not opened from garments per wearer or the unique items
               // inquiry, may record images. Other callers get view only.
               boolean startedFromMenu = (!calledFromGarmentsPerWearer && !calledFromUniqueItemsInquiry );

               // the dialog is recreated on every use
               dlgImageViewerAndRecorder = new DialogImageViewerAndRecorder(getParentFrame(),
                       this,
                       startedFromMenu ? DialogImageViewerAndRecorder.Mode.VIEW_AND_RECORDER : DialogImageViewerAndRecorder.Mode.VIEW_ONLY,
                       DialogImageViewerAndRecorder.ScreenMode.NORMAL_CLIENT, DialogImageViewerAndRecorder.PackageType.GARMENT,
                           po.getID()
                       );

               Customer customer = null;
               Wearer wearer = null;
               boolean isPoolItem = false;
               DistributionPoint distributionPoint = null;
               Product product = null;
               SizeDefinition size = null;
               String primaryId = null;
               if (po instanceof UniqueItem) {
                   UniqueItem ui = (UniqueItem)po;
                   customer = ui.getCustomer();
                   product = ui.getProduct();
                   size = ui.getSizeDefinition();
                   primaryId = ui.getPrimaryID();
                   if (po instanceof UniqueItemPool) {
                       UniqueItemPool uip = (UniqueItemPool)po;
                       isPoolItem = true;
                       distributionPoint = uip.getDistributionPoint();
                   }
                   if (po instanceof UniqueItemNonPool) {
                       UniqueItemNonPool uinp = (UniqueItemNonPool)po;
                       // A non-pool item is assumed to always have a wearer employment; ragged
                       // items below are null-checked instead.
                       wearer = uinp.getWearerEmployment().getWearer();
                   }
               }
               if (po instanceof RaggedItem) {
                   RaggedItem ri = (RaggedItem)po;
                   customer = ri.getCustomer();
                   wearer = (ri.getWearerEmployment() == null) ? null : ri.getWearerEmployment().getWearer();
                   product = ri.getProduct();
                   size = ri.getSizeDefinition();
                   primaryId = ri.getPrimaryID();
               }


               dlgImageViewerAndRecorder.showDialog(primaryId,
                       customer, isPoolItem, distributionPoint, wearer, null, // no CWW record at the moment
                       product,
                       size );


           } catch (Exception ex) {
               ExceptionHandler.handle(ex);
           }
     }

    /**
     * Puts the cursor in the ID code field, if it is enabled
     */
    public void grabFocusOnIDCodeField() {
        if (txtPrimaryID.isEnabled()){
            txtPrimaryID.requestFocus();
        }
    }

    public void openComports() throws Exception {
        // Scanner ports are never opened when this form is embedded in another form. They also
        // stay closed in modify mode, so scans cannot replace the item being edited.
        if ( calledFromGarmentsPerWearer || calledFromUniqueItemsInquiry ) return;

        if ( getParentDataEntryForm() != null && getParentDataEntryForm().getMode() == 2 )
            return;

        txtPrimaryID.openComPorts();
        txtPrimaryID.setEditable(true);
        txtPrimaryID.setEnabled(true);
        grabFocusOnIDCodeField();
        txtPrimaryID.requestFocus();

    }

    public void closeComports() {
        // Failures when closing ports are ignored, so the field is still locked and the issue
        // dialogs are still released.
        try {
            txtPrimaryID.closeComPorts();
        } catch (Exception e) {
        }
        txtPrimaryID.setEditable(false);
        txtPrimaryID.setEnabled(false);

        if (nonPoolDirectIssueDialog != null) {
            nonPoolDirectIssueDialog.dispose();
        }
        if (nonPoolDirectIssueForm != null) {
            nonPoolDirectIssueForm.actionDestroy();
        }
        if (nonPoolStockIssueDialog != null) {
            nonPoolStockIssueDialog.dispose();
        }
        if (nonPoolStockIssueForm != null) {
            nonPoolStockIssueForm.actionDestroy();
        }
        // These references are cleared so that a later call does not dispose or destroy the same
        // dialogs again.
        nonPoolDirectIssueDialog = null;
        nonPoolDirectIssueForm = null;
        nonPoolStockIssueDialog = null;
        nonPoolStockIssueForm = null;
    }

    public void reenable() {
        try {
            openComports();
            refreshBottomToolBar(getCurrentObject());
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgComports_cannot_be"));
        }
    }



    public void markToReplaceAction() {

	    try {
            UniqueItem uniqueItem = ((UniqueItem)   getObject());
            Customer customer = uniqueItem.getCustomer();
            // This casts straight to UniqueItemNonPool. For a pool item it throws, and the
            // exception handler reports it.
            Wearer wearer = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer();
        
            ArrayList wearerInventories = new ArrayList();
            wearerInventories.add(((UniqueItemNonPool) uniqueItem).getWearerInventory());
            if (dialogGenerateWorkOrder != null){
                dialogGenerateWorkOrder.dispose();
            }

            boolean generateFreeInventory = false;
            boolean allowFreeInventory = false;
            // Free inventory is offered only when the setting allows it, the garment is a free
            // extra, and the replace setting is 1. The default setting decides whether the option
            // starts selected.
            if(allowFreeInventorySetting && ((UniqueItemNonPool) uniqueItem).isFreeExtraGarment() 
                    && allowReplaceFreeInventorySetting == 1 ){
                allowFreeInventory = true;
                if ( isDefaultAllowReplaceFreeInventorySetting )
                    generateFreeInventory = true;
                else
                    generateFreeInventory = false;
            }
        
            dialogGenerateWorkOrder = new GenerateWorkOrderForm(getParentFrame(), null, 
                null, true, generateFreeInventory, allowFreeInventory, false , false , null, wearerInventories, false, null, false, null, true, true,
                    true, true, allowFreeInventory ){
                @Override
                public void actionCancel(){
                    super.actionCancel();
                    // Both outcomes reopen the ports and refresh the toolbar. A confirmed
                    // replacement also disables return to stock.
                    JUniqueItem.this.reenable();
                }
                @Override
                public boolean actionOk(){
                    boolean ret = super.actionOk();
                    JUniqueItem.this.reenable();
                    JUniqueItem.this.btnReturnToStock.setEnabled(false);
                    return ret;
                }
            };


            dialogGenerateWorkOrder.setReplacementRenewal(this,customer, wearer);
            dialogGenerateWorkOrder.setAttributesForRequestedDate( ((UniqueItemNonPool) uniqueItem).getWearerEmployment() );

            // Issuing directly from this dialog is hidden when the form was opened from garments
            // per wearer.
            if ( calledFromGarmentsPerWearer){
                dialogGenerateWorkOrder.getBtnOkAndIssue().setVisible(false);
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }
    
    public void startReplace(String customerReference, Date orderedDate,
            Date requestedDate, ReasonCode reasonCode, int deliverFrom, 
            boolean customerOwned, boolean customerRelated, int activateFlag,
            boolean printWorkOrders, String remark, long stockroomID, 
            boolean isExpressOrder, long priorityID, long workOrderReferenceNumberID, 
            ReasonCode reasonCodeFreeOfCharge ){

        try {
            ArrayList selections = new ArrayList();
            UniqueItemNonPool uinp = ((UniqueItemNonPool)   getObject());
            ReplacementRenewal rr = new ReplacementRenewal();
            rr.setWearerEmployment(uinp.getWearerEmployment());
            rr.setEmploymentNr(uinp.getWearerEmployment().getSequenceNumber());
            rr.setProduct(uinp.getProduct());
            rr.setSize(uinp.getSizeDefinition());
            rr.setFinishingMethod(uinp.getFinishingMethod());
            rr.setStartDate(orderedDate);
            rr.addUniqueID(((UniqueItemNonPool)   getObject()).getID());
            // -1 stands for "no wearer inventory" when the item has none.
            rr.setWearerInventoryId ( uinp.getWearerInventory() != null? uinp.getWearerInventory().getID() : -1 );
                selections.add(rr);
            // The replacement request runs on its own thread, so this method returns before the
            // server work finishes.
            new ReplaceThread(selections, uinp.getCustomer().getID(),
                false, customerReference, orderedDate, requestedDate, reasonCode,
                deliverFrom, customerOwned, customerRelated, activateFlag,
                printWorkOrders, remark, stockroomID,
                isExpressOrder, priorityID, workOrderReferenceNumberID, uinp.getBusinessUnit(), reasonCodeFreeOfCharge).start();

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    public void repairPointerAction(){
        try {
		    UniqueItem uniqueItem = ((UniqueItem)   getObject());

            JRepairPointerDialog dlgg = new JRepairPointerDialog(getParentFrame(),
                    false,
                    (String)null,
				    txtPrimaryID!=null? txtPrimaryID.getText() : (String)null );

            dlgg.setLocationRelativeTo(getParentFrame());

    		// Ports are closed and the toolbar disabled so scans go only to the modal repair
    		// dialog. The finally block reopens the ports whatever the outcome.
    		closeComports();        	// close all ports connected with the CRT form
            setEnableBottomToolBar(false);// make all CRT buttons disabled while dlg is open

            dlgg.prepareToScan();
            dlgg.showRepairs(uniqueItem.getPrimaryID());
            dlgg.setVisible(true); //  modal dialog;
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex,res.getString("msgCannot_open_picture_"));
        } finally{
            try {
                openComports();
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex,res.getString("msgComports_cannot_be"));
            }
            refreshBottomToolBar(getObject());
        }
	}

    public void changeIDCode(){
        try {
            closeComports();

            // The button stays disabled until the toolbar refresh in the finally block
            // re-evaluates it.
            btnChangeIDCode.setEnabled(false);

            // Ports are reopened in finally as soon as this dialog is built, not when it closes.
            changeIDCodeForm = new ChangeIDCode(getParentFrame(),
                    this,
                    primaryConfigurations,
                    (UniqueItem)   getObject(),
                    codeLabelPrinter,
                    secondaryConfigurations ){
            protected boolean hasSingleReadSupport() {
                    return true;
            }
        };
            changeIDCodeForm.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        } catch (Exception ex) {
           ExceptionHandler.handleWithDialog(ex,res.getString("msgCannot_close_comports"));
        } finally{
            try {
                openComports();
                refreshBottomToolBar(getObject());
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex,res.getString("msgCannot_open_comports_"));
            }
            grabFocusOnIDCodeField();
        }
    }
}
