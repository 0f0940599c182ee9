package obvatia.forms.scan;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueORPack;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class JReturnToStock extends JABSPresentationObject implements ABSProcessListener{
    
    private int returnToStockAvailable = 0;
    
    private transient ABSResourceBundle res;
    ReasonCodeComboBox cmbReason;
    ABSRBBtnGroup btnAction;
    ABSRBBtnGroup btnReturnToStock;
    
    JABSCheckBox cbRelatedToCustomer;
    QualityGradeComboBox cmbStockGrade;
    SizeDefinitionComboBox cmbSize;
    JABSComboBox cmbWaist;
    JABSComboBox cmbLength;
    JABSButton btnRagReason;
    RagReasonComboBox cmbRagReason;
    JABSCheckBox cbLinearDepreciation;
    JABSOKButton btnReturn;
    JABSButton btnClearModifications;
    RowLocationButton btnRowLocation;
    
    UniqueItem uniqueitem;
    ClearModificationsForm clearForm;
    
    boolean isRelatedCustomer;
    
    JABSCustomerSearchField srfCustomer;
    ProductComboBox cmbProduct;
    SizeDefinitionComboBox cmbSizeDefinition;
    
    ABSRBBtnGroup btnReturnToStockNU;
    JABSCheckBox cbRelatedToCustomerNU;
    QualityGradeComboBox cmbStockGradeNU;
    SizeDefinitionComboBox cmbSizeNU;
    JABSComboBox cmbWaistNU;
    JABSComboBox cmbLengthNU;
    JABSButton btnRagReasonNU;
    RagReasonComboBox cmbRagReasonNU;
    
    JABSOKButton btnReturnNU;
    
    WearerInventory wearerInventory;
    
    boolean modifications;
    
    private JDialog parentDialog;
    
    private ArrayList<StockRoomLocation> stockRoomLocations;
    
    RagReason prevRagReason;
    RagReason prevRagReasonNU;
    int iEditModifications;
    private ReasonCode defaultReasonCode = null;
    private JGenericScanPanel scanParentPanel;

    int prevPriority = -1;
    boolean prioPreserveAction;
    private boolean isVEN;
    
    private int confirmPickNoScan;
    private boolean prevLinearDepreciation;
    private boolean hasEasyCare;
    private boolean hasCustomerRagReason;
    
    private OOSRestriction oosRestriction;
    private boolean isOutOfService = false;
    
    public ArrayList<UniqueIdConfiguration> getUniqueIdConfigurations(){
        // geting the UniqueIdConfiguration by BusinessUnit(current)
        SelectionCriteria sc = new SelectionCriteria();
        // Matches package type 1 in the current business unit. The meaning of the numbers 1 and 9
        // passed in each condition is not shown here.
        sc.addCondition( "packageType", 1, Integer.valueOf(1), 9);
        sc.addCondition( "businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
        
        try{
            
            return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
        }catch (Exception e){ ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieve"));}
       
        // Returns null after the error dialog, so callers must handle null as well as an empty
        // list.
        return null;
        
    }
    
    public void processFinished() {
        // Ending a process closes the form the same way Cancel does.
        actionBtnCancel();
    }

    public void processStarted() {
       
    }

    public void setScanParentPanel(JGenericScanPanel scanParentPanel) {
        this.scanParentPanel = scanParentPanel;
    }

    public JGenericScanPanel getScanParentPanel() {
        return scanParentPanel;
    }

    public void setParentDialog(JDialog parentDialog) {
        this.parentDialog = parentDialog;
    }
    
    
    public static class ActionReturnToStockModel extends ABSRBBtnGroupModel {
        
        private ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res");
        
        public ActionReturnToStockModel() {
            this.optionValues = new int[2];
            this.optionText = new String[2];
            this.optionValues[0] = 1;
            this.optionText[0] = res.getString("lblReturn_To_Stock");
            this.optionValues[1] = 2;
            this.optionText[1] = res.getString("lblRecord_as_Rag");
        }
    }
    
    public static class ActionModel extends ABSRBBtnGroupModel {
        
        private ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res");
        
        public ActionModel() {
            this.optionValues = new int[3];
            this.optionText = new String[3];
            this.optionValues[0] = 1;
            this.optionText[0] = res.getString("lblNo_action");
            this.optionValues[1] = 2;
            this.optionText[1] = res.getString("lblDecrease_max");
            this.optionValues[2] = 3;
            this.optionText[2] = res.getString("lblGenerate_wo");
        }
    }
    
    private class ActionChangeListener implements PropertyChangeListener {
        
        /**
         * Both radio groups use this listener; only the return-to-stock and action groups are told
         * apart by source, so events from any other group are ignored.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if( evt.getSource() == btnReturnToStock ){
                switch( btnReturnToStock.getSelectedValue() ){
                    case 1: //Return To Stock
                        // Customer linking is offered only when the item has a customer and it is
                        // not already linked, or it is linked but has a lease of exactly zero
                        // weeks; a null lease counts as not zero here.
                        cbRelatedToCustomer.setEnabled( (!isRelatedCustomer || (uniqueitem.getLeaseWeeks() != null && uniqueitem.getLeaseWeeks().intValue() == 0)) && uniqueitem.getCustomer() != null);
                        // Grade and size stay locked for status "25", and for status "10" when
                        // pick confirmation without scanning is set to 1; the same condition also
                        // gates size and Clear Modifications below.
                        cmbStockGrade.setEnabled(!uniqueitem.getStatus().getCode().equals("25") && !(uniqueitem.getStatus().getCode().equals("10") && confirmPickNoScan == 1 ));
                        cmbWaist.setEnabled(true);
                        cmbLength.setEnabled(true);
                        cmbSize.setEnabled(!uniqueitem.getStatus().getCode().equals("25") && !(uniqueitem.getStatus().getCode().equals("10") && confirmPickNoScan == 1 ));
                        btnReturn.setText(res.getString("btnReturn_Text"));
                        cmbRagReason.setEnabled(false);
                        if( ABSSettings.getWorkstationSettings().isTouchScreenConnected() ){
                            btnRagReason.setEnabled(false);
                        }
                        if( isVEN ){
                            cbLinearDepreciation.setEnabled( false );
                            // Leaving rag mode drops linear depreciation, and the action runs
                            // again so that whatever it drives follows the unticked box.
                            if( cbLinearDepreciation.isSelected() ){
                                cbLinearDepreciation.setSelected(false);
                                actionLinearDepreciation();
                            }
                        }
                        btnClearModifications.setEnabled((modifications || iEditModifications == 1) && !uniqueitem.getStatus().getCode().equals("25") && !(uniqueitem.getStatus().getCode().equals("10") && confirmPickNoScan == 1 ));
                        // Each switch to return-to-stock chooses the default stock room location
                        // again, since the rag branch clears both the location list and the chosen
                        // location.
                        reselectDefaultLocation(true);
                        // This check can show a message and flip the group back to rag, which
                        // fires this listener again for case 2 before the rest of this pass runs.
                        checkActionAvailability(1);
                        checkOOS();
                        break;

                    case 2: //Add rag reason
                        // A rag is not put back on the shelf, so any out-of-service state or
                        // restriction from an earlier return-to-stock pass is dropped.
                        isOutOfService = false;
                        oosRestriction = null;
                        cbRelatedToCustomer.setEnabled(false);
                        cmbStockGrade.setEnabled(false);
                        cmbWaist.setEnabled(false);
                        cmbLength.setEnabled(false);
                        cmbSize.setEnabled(false);
                        btnReturn.setText(res.getString("btnReturn_Text1"));
                        UniqueORPack uniqueOR = null;
                        try {
                            // If this lookup fails the error is handled and the item is treated as
                            // not part of an OR pack, so the easy-care or default reasons are
                            // used.
                            uniqueOR = ProxyAppServer.getInstance().getOrsMgr().isORPackContents(uniqueitem.getID(),true);
                        } catch (Exception ex) {
                            ExceptionHandler.handle(ex);
                        }
                        // OR pack contents take priority over easy-care; when neither applies the
                        // reason list is left as it was.
                        if((uniqueOR != null )){
                            ((RagReasonComboBox)cmbRagReason).refreshForORPackContent(true,"ReturnToStock",  uniqueitem.getCustomer()!= null ? uniqueitem.getCustomer().getID() : -1L);
                        }else if(hasEasyCare){
                            ((RagReasonComboBox)cmbRagReason).refreshForEasyCare(true, uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(),uniqueitem.getFinishingMethod().getID(), "ReturnToStock",hasCustomerRagReason && uniqueitem.getCustomer()!= null ? uniqueitem.getCustomer().getID() : -1L);
                        }                       
                        cmbRagReason.setEnabled(true);
                        // Restores the reason chosen on the last visit to rag mode, so toggling
                        // between the two options does not lose it.
                        cmbRagReason.setSelectedItem(prevRagReason);
                        if( ABSSettings.getWorkstationSettings().isTouchScreenConnected() ){
                            btnRagReason.setEnabled(true);
                            // On a touch screen the reason is picked through the button, so the
                            // combo is shown but locked.
                            cmbRagReason.setEnabled(false);
                        }
                        if( isVEN ){
                            // Linear depreciation applies only to items without a lease that the
                            // customer does not own, under the same status lock as grade and size.
                            cbLinearDepreciation.setEnabled(uniqueitem.getLeaseWeeks() == null && !uniqueitem.isCustomerOwned() && !uniqueitem.getStatus().getCode().equals("25") && !(uniqueitem.getStatus().getCode().equals("10") &&  confirmPickNoScan == 1 ));
                            // restore last selected state.
                            if( cbLinearDepreciation.isEnabled() ){
                                // Restores the last chosen state and runs the action so that
                                // whatever it drives matches the box.
                                cbLinearDepreciation.setSelected(prevLinearDepreciation);
                                actionLinearDepreciation();
                            }
                        }
                        
                        btnClearModifications.setEnabled(false);
                        
                        stockRoomLocations = null;
                        btnRowLocation.selectLocation(null);
                        checkActionAvailability(2);
                        colorFieldsForNotOOSAndAllowSaving();
                        
                        break;
                }
                // Stock, price and reason are refreshed for both options, after the chosen branch
                // has set which fields are enabled.
                calculateAvailableStock();
                displayReplacementPrice();
                // With no default reason code, an enabled reason field is emptied whenever the
                // option changes.
                if( defaultReasonCode == null && cmbReason.isEnabled())
                        cmbReason.clearField();
                enableAction();
            }
            else if( evt.getSource() == btnAction ){
                // The chosen priority is kept only while preserving is on; -1 means nothing is
                // kept.
                prevPriority = prioPreserveAction ? btnAction.getSelectedValue() : -1;
            }
        }
    }
    
    /**
     * Only return-to-stock (1) is checked. A returnToStockAvailable of -2, -3 or -4 shows the
     * matching message and switches back to rag; any other value allows the return.
     */
    private void checkActionAvailability(int action) {
        String message = null;
        if (action == 1) { // Return to stock
            switch (returnToStockAvailable) {                
                case -4:
                    message = res.getString("msgNoReturnToStockNoRecordPassive"); break;
                case -3:
                    message = res.getString("msgNoReturnToStock"); break;
                case -2:
                    message = res.getString("allowReturnStockSizeMessage"); break;
                default: break;                        
            }
        }        
        
        if (message != null) {
            JOptionPane.showMessageDialog(this, message);
            // Switches to the other option: a blocked return-to-stock becomes rag (2).
            btnReturnToStock.setSelectedValue(action == 1 ? 2 : 1);    
        }
    }
    
    private class ActionChangeListenerNU implements PropertyChangeListener {
        
        public void propertyChange(PropertyChangeEvent evt) {
            if( evt.getSource() == btnReturnToStockNU ){
                switch( btnReturnToStockNU.getSelectedValue() ){
                    case 1: //Return To Stock
                        // Unlike the scanned form, this form does not look at lease weeks or
                        // customer; it only blocks linking when the item is already linked.
                        cbRelatedToCustomerNU.setEnabled( !isRelatedCustomer );
                        cmbStockGradeNU.setEnabled(true);
                        cmbWaistNU.setEnabled(true);
                        cmbLengthNU.setEnabled(true);
                        cmbSizeNU.setEnabled(true);
                        btnReturnNU.setText(res.getString("btnReturn_Text"));
                        cmbRagReasonNU.setEnabled(false);
                        if( ABSSettings.getWorkstationSettings().isTouchScreenConnected() ){
                            btnRagReasonNU.setEnabled(false);
                        }
                        checkOOSForNU();
                        break;
                        
                    case 2: //Add rag reason
                        cbRelatedToCustomerNU.setEnabled(false);
                        cmbStockGradeNU.setEnabled(false);
                        cmbWaistNU.setEnabled(false);
                        cmbLengthNU.setEnabled(false);
                        cmbSizeNU.setEnabled(false);
                        btnReturnNU.setText(res.getString("btnReturn_Text1"));
                        if(hasEasyCare){
                            ((RagReasonComboBox)cmbRagReasonNU).refreshForEasyCare(true, srfCustomer.getSelectedCustomer().getID(), ((Product)cmbProduct.getSelectedItem()).getID(), ((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getID(),wearerInventory.getFinishingMethod().getID());
                        }
                        cmbRagReasonNU.setEnabled(true);
                        cmbRagReasonNU.setSelectedItem(prevRagReasonNU);
                        
                        if( ABSSettings.getWorkstationSettings().isTouchScreenConnected() ){
                            btnRagReasonNU.setEnabled(true);
                            cmbRagReasonNU.setEnabled(false);
                        }
                        colorFieldsForNotOOSAndAllowSavingNU();
                        break;
                }
                displayReplacementPriceNU();
                calculateAvailableStockNU();
            }
        }
        
    }

    public class WaistLengthComboModel extends ABSPOTableModel {

        boolean waist;

        public WaistLengthComboModel(boolean waist) {
            super();
            this.waist = waist;
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0: return "";
            }
            return null;
        }

        public Class getColumnClass(int col) {
            switch (col) {
                case 0: return Integer.class;
                default: return String.class;
            }
        }

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int row, int col) {
            SizeDefinition size = (SizeDefinition) getObjectAt(row);
            switch (col) {
                case 0:
                    if (this.waist) {
                        return size.getWidth();
                    } else {
                        // When the list holds more than one size, the length column also shows the
                        // size code so that equal lengths can be told apart, for example "A | 32".
                        return (this.getDataArray().size() > 1) ? size.getCode() + " | " + size.getLength() : size.getLength();
                    }
            }
            return null;
        }

        /**
         * Waist models keep only the first size for each width and skip sizes with no width, so
         * each waist shows once; length models take the list as it is.
         */
        public void setDataArray(ArrayList dataArray) {
            if (dataArray != null && this.waist) {
                ArrayList<SizeDefinition> newData = new ArrayList();
                Iterator<SizeDefinition> it = dataArray.iterator();
                while (it.hasNext()) {
                    SizeDefinition size = it.next();
                    if (size.getWidth() != null && !containsWidth(size.getWidth(), newData))
                        newData.add(size);
                }
                super.setDataArray(newData);
            } else {
                super.setDataArray(dataArray);
            }
        }

        /**
         * Keeps the sizes whose width equals the given waist, so the length combo lists the
         * lengths for that waist; a null waist matches nothing.
         */
        public void refresh(String waist, ArrayList dataArray) {
            if (dataArray != null) {
                ArrayList<SizeDefinition> newData = new ArrayList();
                Iterator<SizeDefinition> it = dataArray.iterator();
                while (it.hasNext()) {
                    SizeDefinition size = it.next();
                    if (size.getWidth() != null && size.getWidth().equals(waist))
                        newData.add(size);
                }
                // Goes through setDataArray, so on a waist model the filtered list is also reduced
                // to one entry per width.
                this.setDataArray(newData);
            } else {
                this.setDataArray(null);
            }  
        }

        private boolean containsWidth(String width, ArrayList dataArray) {
            if (dataArray == null || dataArray.size() == 0)
                return false;
            Iterator<SizeDefinition> it = dataArray.iterator();
            SizeDefinition size = null;
            while (it.hasNext()) {
                size = it.next();
                // Entries reach this list only after a non-null width check, so getWidth cannot be
                // null here.
                if (size.getWidth().equals(width))
                    return true;
            }
            return false;
        }
    }
    
    
    /**
     * Refuses to close when the parent refuses; otherwise cancels any open Clear Modifications
     * form first.
     */
    public boolean canCloseChildDialogs() {
        boolean retValue = super.canCloseChildDialogs();
        if (!retValue) {
            return false;
        }
        if (clearForm != null) {
            clearForm.actionCancel();
        }
        return true;
    }
    /**
     * Kept empty so that changes on this form never mark it as changed.
     */
    public void setSomethingChanged(boolean somethingChanged) {
        // intentionally ignored
    }
    
    /**
     * Kept empty so that callers cannot enable or disable the whole panel; fields are switched one
     * by one in the listeners.
     */
    public void setEnabled(boolean b) {
        // intentionally ignored
    }
    
}
