package obvatia.forms.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.customer.TransportArticleComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;

/**
 * Presentation Form for Packing Note - JDeliveryNote
 *
 */
public class JDeliveryNote extends JABSPresentationObject
        implements ActionListener, IScanListener,  ABSProcessListener {

    /**
     * Resource Bundle for this class
     */
    transient ABSResourceBundle res;

    //DATA ENTRY FIELDS
    /** Search Field for PackingNote Number
     */
    public JABSDeliveryNoteSearchField srfNumber;

    /** Search Field for Customer 
     */
    public JABSCustomerSearchField srfCustomer;
    
    /** Combo Box for Route
     */
    private RouteComboBox cmbRoute;

    /** Combo Box for Department
     */
    private DepartmentComboBox cmbDepartment;
    
    /** Combo Box for Distribution Point
     */
    public DistributionPointComboBox cmbDistributionPoint;
    
    /** Combo Box for Delivery Point
     */
    private DeliveryPointComboBox cmbDeliveryPoint;
    
    /** Combo Box for Transport Article 
     */
    public TransportArticleComboBox cmbTransportArticle;

    /** Date Field for Delivery Date field. 
     */
    public JABSDateFieldDelivery dfDeliveryDate;
    
    /** Text Field for Remark
     */
    protected JABSStringTextField  txtRemark;

    /**
     * External field for edit Remark 1.
     */
    private JABSExternalField efRemark;
    

    /**
     * Combobox with weighing categories
     */
    private WeighingCategoryComboBox cmbWeighingCategory;

    /**
     * Combo Box for ContainerType
     */
    public ContainerTypeComboBox cmbContainerType;
    
    /** Real Text Field for Tare Weight
     */
    private JABSRealTextField txtTare;

    /**
     * Employee search field.
     */
    private JABSEmployeeSearchField srfEmployee;
    
    /** Next Screen Button */
    public JABSMoveOneButton btnNextScreen;

    /** Print Button */
    public JABSPrintInvoiceButton btnPrint;

    /** Next Note Button */
    public JABSButton btnNextNote;
    
    /** Add Scans Button */
    public JABSButton btnAddOutScans;
    /** Out Scan Pool Button */
    public JABSButton btnOutScanPool;

    /** Linked Notes Button */
    private JABSButton btnLinkedNotes;

    /** Redisplay field for Weight */
    private MyJABSRedisplayField txtWeight;

    /**
     * Text field for scanned IDCodes.
     */
    public JIDCodeField IDCodeField;

    /** Radiobutton for scan */
    private ABSRBBtnGroup rbScan;
    private boolean useUniqueBundles;
    private boolean useORPacks;
    
    /**
     * Delivery note lines table
     */
    protected DeliveryNoteLinesTable deliveryNoteLinesTable;

    private Status status=null;

    /** Number of decimals for displaying Weight */
    private int noOfDecimals;
    
    /** True if weight is recorded, false if not.*/
    private boolean recordWeight;
    
    /** True if employee is recorded, false if not */
    private boolean recordEmployee;
    
    boolean outscanPool;
    /** Customer of Packing Note */
    private Customer pnCustomer=null;
    
    private String prevIDCode;
    
    private Container container;
    
    /** Scanned Weights Table */
    public PackingNoteContainerTable weightsTable;
    
    private ReasonCodeComboBox cmbFreeOfChargeReason;
    
    private boolean calledFromGrid;
        
    JABSButton btnInvoices;
    boolean invoiced;  
    int isExtendedRemark;
    
    private JABSCheckBox cbSigned;
    
    private boolean  noDefault = false;
    private boolean allowSecretEmplyeeNumber;
    
    private boolean isDirectInvoiceAllServices;

    private BusinessUnitComboBox cmbBusinessUnitInternal;
    private BusinessUnitComboBox cmbBusinessUnit;
    
    protected JABSStringTextField txtRemark2;
    private JABSExternalField efRemark2;
    private JABSButton btnDeliveryNoteBox;
    private int lastRBScan;
    boolean hasCustomerPackingNote;
    private AcceptMessageDialog dialog;


    /**
     * Sets enabled and visible states of the buttons from the note's status, origin and invoice
     * state. Does nothing when there is no note or the note has no status.
     */
    public void enableDisableButtons(PackingNote pn){
        if (pn == null || pn.getStatus() == null){
            return;
        }
        boolean isInvoiced = pn.getInvoiceStatus() != 0;
        String status = pn.getStatus().getCode();
        // Origins 11, 12 and 13 are treated as sales orders; they never get the out scan buttons
        // or the invoices button enabled.
        boolean isSalesOrder = (pn.getOrigin() == 11 || pn.getOrigin() == 12 || pn.getOrigin() == 13); 

        // notes of origin 5 in status 10 or 20 count as not invoiced
        if (pn.getOrigin() == 5 && (status.equals("10") || status.equals("20"))){
            isInvoiced = false;
        }

        // Note in status 10 or 20 and not invoiced: still editable
        if((status.equals("10") || status.equals("20")) && !isInvoiced) {
            // Access level 1 is treated as read-only here: navigation is enabled and scan buttons
            // are disabled.
            if (getAccessLevel() == 1){
                btnNextNote.setEnabled(true);
                if (!calledFromGrid){
                    srfNumber.setEnabled(true);
                }
                btnAddOutScans.setEnabled(false);
                if (! isSalesOrder && ! isCleanroomPN(pn)){ 
                    btnPrint.setEnabled(false);
                }
                btnOutScanPool.setEnabled(false);
                if(btnDeliveryNoteBox!=null){
                    btnDeliveryNoteBox.setEnabled(false);
                }
                srfCustomer.getEditor().getEditorComponent().requestFocus();
            }else{
                btnNextNote.setEnabled(false);
                if (!calledFromGrid){
                    srfNumber.setEnabled(false);
                }
                if (!outscanPool){
                    btnAddOutScans.setEnabled(! isSalesOrder && !isCustomerPackingNote() && ! isCleanroomPN(pn) && areDeliveryScansAvailable());
                }
                btnOutScanPool.setEnabled(! isSalesOrder && !isCustomerPackingNote());
                // While the note is being edited, closing the search field must not re-enable it.
                srfNumber.setEnableFieldOnClose(false);
                // The delivery note box is offered only for linked notes in status 30 that are
                // neither customer packing notes nor cleanroom notes.
                if (btnDeliveryNoteBox!=null && !isCustomerPackingNote() && pn.isLinkedNote() && pn.getStatus().getCode().equals("30") && ! isCleanroomPN(pn)){
                    btnDeliveryNoteBox.setEnabled(true);
                }
                cmbTransportArticle.getEditor().getEditorComponent().requestFocus();
            }

            btnNextScreen.grabFocus();
            if (! outscanPool){
                // The lines table takes the parent form's access level when this form is embedded,
                // otherwise this form's own level.
                deliveryNoteLinesTable.setAccessLevel(getParentDataEntryForm()!=null ? getParentDataEntryForm().getAccessLevel():
                    getAccessLevel());
            }

            // display or hide the btnLinkedNotes
            if (btnLinkedNotes != null ) {
                if (!btnNextScreen.isVisible()  && !btnNextScreen.isEnabled() ){
                    btnLinkedNotes.setVisible(hasCustomerPackingNote);
                    btnLinkedNotes.setEnabled(pn.getOrigin() == 14 && (pn.isCustomerPNWithProcessedLinkedNotes() || pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")));
                }
            }
        } else{
            // Note no longer editable
            srfNumber.setEnableFieldOnClose(true);
            btnPrint.setEnabled(true);
            // Printing is not possible for notes in status 40 or 60.
            if ("40".equals(pn.getStatus().getCode())||"60".equals(pn.getStatus().getCode())){
                btnPrint.setEnabled(false);
            }
            
            // For customer packing notes, linked notes and cleanroom notes, printing depends only
            // on the combined rule below, overriding the status 40/60 rule above.
            if (hasCustomerPackingNote){
                boolean isPrintEnabledForCustomerPackingNote = (isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && pn.isCustomerPNWithProcessedLinkedNotes()) ||
                        (isCustomerPackingNote() && (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20"))) ||
                        (pn.isLinkedNote() &&  pn.getStatus().getCode().equals("30") );

                if (isCustomerPackingNote() || pn.isLinkedNote() || isCleanroomPN(pn)){                    
                    if (isPrintEnabledForCustomerPackingNote){
                        btnPrint.setEnabled(true);
                    }else {
                        btnPrint.setEnabled(false);
                    }
                }
            }
            btnNextNote.setEnabled(true);
            btnNextScreen.setEnabled(true);
            if (!calledFromGrid){
                srfNumber.setEnabled(true);
            }
            btnAddOutScans.setEnabled(false);
            btnOutScanPool.setEnabled(false);
            if(btnDeliveryNoteBox!=null){
                btnDeliveryNoteBox.setEnabled(false);      
            }
            // Level 1 and no editing make the lines table read-only for notes that can no longer
            // be changed.
            deliveryNoteLinesTable.setAccessLevel(1);
            
            deliveryNoteLinesTable.getTable().setEditingAllowed(false);
        }

        if (!btnNextScreen.isVisible() && !btnNextScreen.isEnabled()){
            enableBtnUndoOutScan(pn);
        }
        // The invoices button is shown only on the second screen, when all services are invoiced
        // directly, or when the customer invoices deliveries directly and no free-of-charge reason
        // is chosen.
        btnInvoices.setVisible((! isFirstScreenVisible() && isDirectInvoiceAllServices) || (! isFirstScreenVisible() && pnCustomer!=null && pnCustomer.isDirectInvDeliveries() && cmbFreeOfChargeReason.getSelectedItem() == null) );
        
        
        btnInvoices.setEnabled(!isSalesOrder && ! invoiced);
        // Customer packing notes, and linked notes not in status 30, can never be invoiced from
        // here.
        if(isCustomerPackingNote() || (pn.isLinkedNote() && ! pn.getStatus().getCode().equals("30"))){
            btnInvoices.setEnabled(false);
        }
        cbSigned.setEnabled(cbSigned.isVisible());
    }

    /**
     * Caches the last scanned code: a repeat scan of the same code reuses the previous lookup
     * result without asking the server again. Returns true only when a container was found and
     * passed every check; the container type and tare are then copied into the form.
     */
    public boolean determineContainer(ScanEvent se){
        // A code rejected earlier for date, business unit or customer still has a non-null
        // container, so a repeat scan of that code returns true without the checks.
        if (se.getIDCode().equals(prevIDCode) ){
            return (container != null);
        }
        // Cleared before the lookup so that a failed or empty lookup leaves no container from an
        // earlier scan.
        container = null;        
        prevIDCode = se.getIDCode();       
        try {
            container = ProxyAppServer.getInstance().getDeliveryMgr().getContainer(se.getIDCode());
        }catch (Exception e){
            ExceptionHandler.handleWithDialog(e,res.getString("msgFailedContainer"));            
        }    
        
        // Only one not-found dialog is kept open: the previous one is disposed before a new one is
        // shown.
        if (container == null){
            if(dialog!=null){
                dialog.dispose();
            }
            dialog = new AcceptMessageDialog(getParentFrame(),res.getString("msgError"),res.getString("msgContainerNotExist"));
            dialog.setVisible(true);
            return false;
        }

        // The container must already be active (active date not after today) and not yet inactive
        // (inactive date strictly after today); a container that goes inactive today is rejected.
        if (ABSUtil.compareSQLDates(container.getDateActive(), new Date(System.currentTimeMillis()))>0 ||
                ABSUtil.compareSQLDates(container.getDateInactive(),new Date(System.currentTimeMillis()))<=0) {
            
            JOptionPane.showMessageDialog(this,res.getString("msgContainerActive"));                    
            return false;
        }
        
        // A container owned by another business unit is accepted only when it is flagged as usable
        // by other business units.
        if (container.getOwnerBusinessUnit() != null && container.getOwnerBusinessUnit().getID() != ABSSettings.getCurrentBusinessUnit().getID() && ! container.isUsedByOtherBU()){
            JOptionPane.showMessageDialog(this,res.getString("msgContainerOtherBu"));                    
            return false;
        }


        // A container owned by a customer must belong to the note's customer,
        // compared according to the customer's owned container setting
        if ( container.getOwnerCustomer() != null){
            boolean check=true;
            // Setting 0 and 1 both compare with the customer itself, 2 with its debtor and 3 with
            // its master account. Any other value leaves the check passed.
            switch(pnCustomer.getOwnedContainer()){
            case 0:
                if (container.getOwnerCustomer().getID() != pnCustomer.getID()){
                    check=false;
                }
                break;                
            case 1: 
                if (container.getOwnerCustomer().getID() != pnCustomer.getID()){
                    check=false;
                }
                break;                
            case 2:
                if (container.getOwnerCustomer().getID() != pnCustomer.getDebtor().getID()){
                    check=false;
                }
                break;                
            case 3: 
                if (container.getOwnerCustomer().getID() != pnCustomer.getMasterAccount().getID()){
                    check=false;
                }
                break;                
            }
            if (!check){
                JOptionPane.showMessageDialog(this,res.getString("msgContainerOtherCustomer"));
                return false;
            }
        }

        // Reached only after all checks passed; marks the form as changed so the new container
        // type and tare are saved.
        cmbContainerType.setSelectedItem(container.getContainerType());
        txtTare.setValue(container.getTareWeight());
        
        setSomethingChanged(true);
        return true;
    }

    /**
     * Displays the total net weight (gross minus tare minus soil portion)
     * of the Scanned Weights Table, rounded to a given number of decimals.
     */
    private void displayWeight(){
        if (!recordWeight){
            return;
        }

        double netWeight = 0;
        if (weightsTable==null) return;
        ArrayList weights = weightsTable.getTableModel().getDataArray();
        if (weights != null){
            for (Iterator it = weights.iterator(); it.hasNext();){
                PackingNoteContainer pnc =
                    (PackingNoteContainer)it.next();
                // Net weight per container is gross minus tare minus soil portion; for example
                // 12.5 - 2.0 - 0.5 gives 10.0, and the lines are summed.
                netWeight += pnc.getGrossWeight() - pnc.getTareWeight() - pnc.getSoilPortion();
            }
        }
        // A total of zero or below is shown as "0", so a negative sum from tare or soil larger
        // than gross is never displayed.
        if (netWeight > 0){
            txtWeight.setText(ABSUtil.round(netWeight, noOfDecimals) + "");
        }else{
            txtWeight.setText("0");
        }
    }

    
    /**
     * If weight is recorded, no weighing category is selected yet and there is
     * only one possible weighing category, then this one is selected.
     */
    public void selectByDefaultWeighingCategory(){
       if (recordWeight && cmbWeighingCategory.getSelectedItem() == null
            && cmbWeighingCategory.getItemCount() == 1){
            cmbWeighingCategory.setSelectedIndex(0);
        }
    }

    /**
     * Attaches the automatic max washes flag to the scanned item, if that flag
     * exists, and refreshes the item's flags when it was attached.
     */
    public void attachMaxXXWashesFlag(UniqueItemScanInfo uniqueItemScanInfo){
        try {
            Flag flagMaxXXWashes = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(6);
            if (flagMaxXXWashes == null){
                return;
            }
            boolean maxXXWashesFlagAttached = ProxyAppServer.getInstance().getScanMgr()
                    .attachMaxXXWashesFlag(uniqueItemScanInfo.getId(), 11);
            if (maxXXWashesFlagAttached){
                uniqueItemScanInfo.setFlags(ProxyAppServer.getInstance().getScanMgr()
                        .getAndRefreshUniqueItemFlagsPerDialog(uniqueItemScanInfo.getId(), 15));
            }
        } catch (Exception e){
            ExceptionHandler.handleWithDialog(e, "");
        }
    }

    
    private class ScanRBBtnGroup extends ABSRBBtnGroupModel {
        ScanRBBtnGroup(){
            // Option values 1, 2 and 3 are the button numbers used by actionSelectRBScan and
            // propertyChange.
            optionValues = new int[3];
            optionText = new String[3];
            optionValues[0] = 1;
            optionText[0] = res.getString("rbBundles")+"(F5)";
            optionValues[1] = 2;
            optionText[1] = res.getString("rbPoolItems")+"(F6)";
            optionValues[2] = 3;
            optionText[2] = res.getString("rbORPacks")+"(F9)";
        }
    }
    
    /**
     * Selects the scan mode and loads the unique ID configurations for it: mode 3 loads
     * configuration type 6, mode 2 type 1, any other mode type 4. A failure only logs the
     * exception and leaves the previous configurations and lastRBScan.
     */
    private void actionSelectRBScan(int nr, boolean select){
        if (select) {
            rbScan.getRBButton(nr).setSelected(true);
        }
        try {
            if(nr==3){
                IDCodeField.setUniqueIdConfigurations(ProxyAppServer.getInstance()
                        .getConfigurationMgrHelper().getAllUniqueIdConfigurations( 
                                ABSSettings.getCurrentBusinessUnit().getID(),6));
            }else if(nr==2){
                IDCodeField.setUniqueIdConfigurations(ProxyAppServer.getInstance()
                        .getConfigurationMgrHelper().getAllUniqueIdConfigurations(              
                                ABSSettings.getCurrentBusinessUnit().getID(),1));
            }else{
                IDCodeField.setUniqueIdConfigurations(ProxyAppServer.getInstance()
                        .getConfigurationMgrHelper().getAllUniqueIdConfigurations(              
                                ABSSettings.getCurrentBusinessUnit().getID(),4));
            }
            IDCodeField.requestFocus();
            lastRBScan = nr;
            // The scan mode buttons can be changed only at access level 0 and when the mode is not
            // 3.
            rbScan.getRBButton(1).setEnabled(getAccessLevel()==0 && getMode() != 3);
            rbScan.getRBButton(2).setEnabled(getAccessLevel()==0 && getMode() != 3);
            rbScan.getRBButton(3).setEnabled(getAccessLevel()==0 && getMode() != 3);
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }
    }
    
    private class ScanChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // Passes false because the selection already comes from the radio button group.
            actionSelectRBScan(rbScan.getSelectedValue(), false);
        }
    }
    public void propertyChange(PropertyChangeEvent evt) {
        // When unique bundles or OR packs are used, property changes from the scan mode buttons
        // are not passed to the superclass.
        if ((useUniqueBundles || useORPacks) && (evt.getSource() == rbScan.getRBButton(1) || evt.getSource()  == rbScan.getRBButton(2) ||
                evt.getSource() == rbScan.getRBButton(3)) ){
            return;
        }
        
        super.propertyChange(evt);
    }

    public void setNoDefault(boolean noDefault) {
        this.noDefault = noDefault;
    }
    
    public void setCalledFromGrid(boolean calledFromGrid){
        this.calledFromGrid = calledFromGrid;
        if (calledFromGrid){
            // The next note button is hidden when opened from a grid, and srfNumber is left
            // untouched elsewhere in that case.
            btnNextNote.setVisible(false);
        }
    }
    
    /**
     * Enables or disables certain controls after action MODIFY.
     */
    public void enableControlsAfterActionModify(){
        PackingNote pn = (PackingNote)getObject();
        cmbBusinessUnit.setEnabled(getMode() == 1);
        cmbBusinessUnitInternal.setEnabled(getMode() == 1);
        // header fields are locked once the note has lines
        if (hasDeliveryNoteLines()){
            srfCustomer.setEnabled(false);
            cmbDepartment.setEnabled(false);
            cmbDistributionPoint.setEnabled(false);
            cmbDeliveryPoint.setEnabled(false);

            // Printing during modify needs a row selected for processing with parent access level
            // 0, or the note in status 40 is excluded below, status 30 is always allowed.
            btnPrint.setEnabled((getParentDataEntryForm() != null && 
                                 getParentDataEntryForm().getAccessLevel() == 
                                 0 && isRowSelectedForProcess())
                || pn.getStatus().getCode().equals("30"));
            if (srfNumber.getSelectedNote() != null && srfNumber.getSelectedNote().getStatus() != null && srfNumber.getSelectedNote().getStatus().getCode().equals("40")){
                btnPrint.setEnabled(false);
            }            


            boolean isPrintEnabledForCustomerPackingNote = pn!=null && pn.getStatus() != null &&
                                    ((isCustomerPackingNote() && 
                                        pn.getStatus().getCode().equals("40") &&
                                        pn.isCustomerPNWithProcessedLinkedNotes()) ||                                                 
                                     (isCustomerPackingNote() && 
                                        (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20"))   ) ||
                                     (pn.isLinkedNote() && 
                                        pn.getStatus().getCode().equals("30"))                                                
                                        );

            // For customer packing notes printing is always enabled here, whatever the combined
            // rule says; a status 60 note is still disabled afterwards.
            if (pn != null && (isCustomerPackingNote() || pn.isLinkedNote())){
                if (isPrintEnabledForCustomerPackingNote || isCustomerPackingNote()){
                    btnPrint.setEnabled(true);
                }else {
                    btnPrint.setEnabled(false);
                }
            }        
                        
            if (pn != null &&
                pn.getStatus() != null && 
                "60".equals(pn.getStatus().getCode())){
                btnPrint.setEnabled(false);
            }
        }else{
            // Without lines, the business unit handlers are run so that dependent fields match the
            // units currently chosen.
            if (srfCustomer.isEnabled() && ! cmbBusinessUnit.isEnabled()){ // it's possible, that lines are not created yet.
                processingBusinessUnitChanged();
                internalBusinessUnitChanged();
            }                           
        }
        
        if (! calledFromGrid){
            srfNumber.setEnabled(false);
        }
        btnNextScreen.setEnabled(true);        
        // Sales order notes keep their transport, date and route; in modify mode only the remarks
        // stay editable, and only in status 10 or 20.
        if (pn.getOrigin() == 11 
                || pn.getOrigin() == 12
                || pn.getOrigin()==13){
            cmbTransportArticle.setEnabled(false);
            dfDeliveryDate.setEnabled(false);
            cmbRoute.setEnabled(false);
            if (getMode() == 2){
                // isExtendedRemark 0 uses plain text fields, any other value uses the external
                // remark fields.
                if (isExtendedRemark == 0){
                    txtRemark.setEnabled(pn.getStatus().getCode().equals("10") 
                            || pn.getStatus().getCode().equals("20"));
                    txtRemark2.setEnabled(pn.getStatus().getCode().equals("10") 
                                || pn.getStatus().getCode().equals("20"));
                } else{
                    efRemark.setEnabled(pn.getStatus().getCode().equals("10") 
                                || pn.getStatus().getCode().equals("20"));
                    efRemark2.setEnabled(pn.getStatus().getCode().equals("10") 
                                || pn.getStatus().getCode().equals("20"));
                            
                }
            }
        }
        
        // Cleanroom notes lock all header fields, regardless of the rules above.
        if (isCleanroomPN(pn)){
            dfDeliveryDate.setEnabled(false);
            cmbTransportArticle.setEnabled(false);
            cmbFreeOfChargeReason.setEnabled(false);
            cmbDeliveryPoint.setEnabled(false);
            srfCustomer.setEnabled(false);
            cmbDepartment.setEnabled(false);
            cmbDistributionPoint.setEnabled(false);
            cmbRoute.setEnabled(false);
        }
        try {
            // The setting is read again each time, so a change takes effect on the next modify or
            // add. If reading fails, the previous value is kept.
            allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);            
        }
        if (recordEmployee){
            // With secret employee numbers, an asterisk may be typed and the search is turned off.
            if (allowSecretEmplyeeNumber){
                srfEmployee.setAllowAsterix(true);
                srfEmployee.setSearchable(false);
            }else{
                srfEmployee.setAllowAsterix(false);                        
                srfEmployee.setSearchable(true);                                        
            }
        }
    }



    /**
     * Enables or disables certain controls after action ADD.
     */
    public void enableControlsAfterActionAdd(){
        if (! calledFromGrid){
            srfNumber.setEnabled(false);
        }
        btnPrint.setEnabled(false);
        
        // A fresh note is set before moving back to the first screen so that screen shows empty
        // values.
        setCurrentObject(new PackingNote());
        btnNextNote.setEnabled(false);
        btnNextScreen.setEnabled(true);
        
        if (! isFirstScreenVisible()){
            actionGoToPreviousScreen(true);
        }
        
        srfCustomer.requestFocus();
        srfCustomer.getEditor().getEditorComponent().requestFocus();
        // Reset so that the first customer chosen for the new note counts as a change.
        srfCustomer.resetPreviousCustomer();
        
        try {
            allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
        } catch (Exception e) {
            ExceptionHandler.handle(e);            
        }
        if (recordEmployee){
            if (allowSecretEmplyeeNumber){
                srfEmployee.setAllowAsterix(true);
                srfEmployee.setSearchable(false);
            }else{
                srfEmployee.setAllowAsterix(false);                        
                srfEmployee.setSearchable(true);                                        
            }
        }
    }
    
    public void setFocusOnFirstField(){
        // In mode 1 the customer field gets focus first.
        if (getMode()  == 1) {
            srfCustomer.requestFocus();
            srfCustomer.getEditor().getEditorComponent().requestFocus();
        } else {
            super.setFocusOnFirstField();
        }
    }
    

}
