package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.IUniqueItemFixedInfo;
import obvatia.bl.scan.IUniqueItemNonPool;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemBufferInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.forms.product.ModificationComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {
    
    transient ABSResourceBundle res;  //avoid serialization of the ABSResourceBundle class
    
    private JLabel lblPreviousBuffer;
    private JABSRedisplayField txtPreviousBuffer;
    private JLabel lblLastReasonAdditional;
    private JABSRedisplayField txtLastReasonAdditional;
        
    private  JABSRedisplayDate dfFirstIssue;
    private  JABSRedisplayDate dfLastIssue;
    private  JABSRedisplayDate dfLastScan;
    private  JABSRedisplayField txtPreviousStatus;
    private  JABSRedisplayField txtPreviousStay;           
    
    private  JABSRedisplayDate dfLastOutScan;
    private  JABSRedisplayField txtNoOfIssues;
    private  JABSRedisplayField txtSortAdress;
  
    private JABSRedisplayField txtThisIssueWeeks;
    private JABSRedisplayField txtTotalWeeks;
  
  
    private  JABSRedisplayField txtThisIssueWashes;
    private  JABSRedisplayField txtThisIssueRewashes;
    private  JABSRedisplayField      txtThisIssueRepairs;
    private  JABSRedisplayField       txtTotalIssueWashes;
    private  JABSRedisplayField      txtTotalIssueRewashes;
    private  JABSRedisplayField      txtTotalIssueRepairs;
  
    private  JABSStringTextField txtFixedInfoRemark;
    
    private  JABSRedisplayField  txtWashProcess;
    private  JABSRedisplayField  txtResidualValuePercentage;
    private  JABSRealRedisplayField   txtResidualValue;
    private  JABSRedisplayField  txtResidualValueCurrency;
    private  JABSButton        btnDetails;
    private  JABSRedisplayField  txtLastWorkOrder;
    
    private  JLabel lblRagReason;
    private  JABSRedisplayField  txtRagReason;
    private  JABSRedisplayField  txtLastDeliveryNote;
    private boolean scanByRoute;
    private boolean hasPrintCrStickerLicense;
    private  JABSRedisplayDate  dfDeliveryDate;
    private  JABSRedisplayField  txtLastCustomer;
    private  JABSRedisplayField  txtLastDepartment;
    private JLabel lblLastWearer;
    private  JABSRedisplayField  txtLastWearer;
    private  JABSRedisplayField txtLastConsumptionPoint;
    
    private JLabel lblLastBundle;
    private  JABSRedisplayField txtLastBundle;
    private JLabel lblBundleDate;
    private  JABSRedisplayDate dfBundleDate;
    
    private  JABSFaddingLabel lblModifications;
    private  JABSFaddingLabel lblModification1;
    private  JABSFaddingLabel lblModification2;
    private  JABSFaddingLabel lblModification3;
    private ModificationComboBox[] cmbModifications;
    private boolean addInfoTabPopulated;
 
    
    private transient IUniqueItem iUniqueItem;
    private transient IUniqueItemFixedInfo iUniqueItemFixedInfo;
    private transient IUniqueItemNonPool iUniqueItemNonPool;
    private UniqueItemRoute uniqueItemRoute;
    private Date today;
    private Modification[] innitialModification;
    
    Currency customerCurrency = null;
    
    int settingMarkLastScanDate;
    private int weeksInCirculationTotal;
    private boolean hasModuleSORTINGSYSTEM;
    private boolean          hasModuleUHFBUFFER;
    
    private JABSButton btnRepairHistory;
    
    protected void mapObjectToScreenAdditionalInfo(PersistentObject po) {
        
        // The tab is filled only once per loaded object. The flag is set at the very end, so the
        // early return for a stock non-pool item leaves it false and a later call tries again.
        if (po != null && !addInfoTabPopulated) {
            
            //when stock nonpool item, iUniqueItemNonpool is null => nothing to display
            if((iUniqueItem.getPoolItem() == 2) && (iUniqueItemNonPool == null) )
            {
                return;
            }
            
            // When editing is not allowed, the remark field and all three modification boxes are
            // locked before any values are filled in.
            if (enableEditing(false)) { 
                txtFixedInfoRemark.setEnabled(true);
            }
            else {
                txtFixedInfoRemark.setEnabled(false);
                for (int j = 0; j < 3; j++) {
                    cmbModifications[j].setEnabled(false);
                }
            }
            
            UniqueItemModification uim;
            
            if (po instanceof UniqueItem) {
                if (((UniqueItem)po).getAllUniqueItemModifications() != null) {
                    Iterator it = ((UniqueItem)po).getAllUniqueItemModifications().iterator();
                    
                    while(it.hasNext()) {
                        uim = (UniqueItemModification)it.next();
                        // Only sequence numbers 1 to 3 map onto the three combo boxes, at index
                        // sequence minus one (sequence 2 goes to index 1). Other numbers are
                        // skipped. If two modifications share a number, the later one wins, both
                        // in the combo box and in innitialModification.
                        if (uim != null && (uim.getSequenceNumber() > 0) && (uim.getSequenceNumber() <= 3)) {
                            innitialModification[uim.getSequenceNumber()-1] = uim;
                            cmbModifications[uim.getSequenceNumber() - 1].refreshExtraObject(uim);
                            cmbModifications[uim.getSequenceNumber() - 1].setSelectedItem(uim);
                        }
                    }
                }
            } else {
                if (po instanceof RaggedItem) {
                    if (((RaggedItem)po).getAllUniqueItemModifications() != null) {
                        Iterator it = ((RaggedItem)po).getAllUniqueItemModifications().iterator();
                        
                        while(it.hasNext()) {
                            uim = (UniqueItemModification)it.next();
                            if (uim != null && (uim.getSequenceNumber() > 0) && (uim.getSequenceNumber() <= 3)) {
                                innitialModification[uim.getSequenceNumber()-1] = uim;
                                cmbModifications[uim.getSequenceNumber() - 1].refreshExtraObject(uim);
                                cmbModifications[uim.getSequenceNumber() - 1].setSelectedItem(uim);
                            }
                        }
                    }
                }
            }
            
            ArrayList productModificationGroups = new ArrayList();
            
            // If the lookup fails, the list stays empty and all three labels get the plain caption
            // through case 0.
            try {
                if (po instanceof UniqueItem) {
                    productModificationGroups = ProxyAppServer.getInstance().getProductMgr().getAllModificationGroupsForProduct(((UniqueItem)po).getProduct().getID(), true);
                } else if (po instanceof RaggedItem) {
                    productModificationGroups = ProxyAppServer.getInstance().getProductMgr().getAllModificationGroupsForProduct(((RaggedItem)po).getProduct().getID(), true);
                }
                
            } catch(Exception e) {
                ExceptionHandler.handle(e);
            }
            
            // The label suffixes follow the product's modification group order: group 0 goes to
            // the first box, and so on. With more than three groups, no case matches and the
            // labels keep whatever text they had before.
            switch (productModificationGroups.size()) {
                case 0:
                    lblModification1.setText(lblModifications.getText());
                    lblModification2.setText(lblModifications.getText());
                    lblModification3.setText(lblModifications.getText());
                    break;
                case 1:
                    lblModification1.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(0)).getCode());
                    lblModification2.setText(lblModifications.getText());
                    lblModification3.setText(lblModifications.getText());
                    break;
                case 2:
                    lblModification1.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(0)).getCode());
                    lblModification2.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(1)).getCode());
                    lblModification3.setText(lblModifications.getText());
                    break;
                case 3:
                    lblModification1.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(0)).getCode());
                    lblModification2.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(1)).getCode());
                    lblModification3.setText(lblModifications.getText() + " " + ((ModificationGroup)productModificationGroups.get(2)).getCode());
                    break;
            }//end switch
            
            
            
            
            dfFirstIssue.setDate(iUniqueItemFixedInfo.getFirstIssueDate());
            dfLastIssue.setDate(iUniqueItemFixedInfo.getLastIssueDate());
            
            if (iUniqueItemFixedInfo.getIssuedByWorkOrder() != null) {
                txtLastWorkOrder.setText(String.valueOf(iUniqueItemFixedInfo.getIssuedByWorkOrder().getWorkOrderNumber()));
            }
            else {
                txtLastWorkOrder.setText("");
            }
            
            dfLastScan.setDate(iUniqueItem.getLastScanDate());
            
            // Only unique items have an out-scan date. For other items the field is cleared so an
            // earlier value does not remain.
            if (po instanceof UniqueItem) {
                dfLastOutScan.setDate(((UniqueItem)po).getLastOutScanDate());
            }
            //else - no last out-scan date to show
            else {
                dfLastOutScan.setDate(null);
            }
            
            // The day count is worked out only when the marking setting is positive and a last
            // scan exists. A setting of 0 or less turns marking off.
            int noDays = 0;
            if( (settingMarkLastScanDate > 0) && (iUniqueItem.getLastScanDate() != null) ){
                noDays = ABSUtil.getNoDaysInBetween(new Date(iUniqueItem.getLastScanDate().getTime()), today);
            }

            // With the setting at 30, a last scan exactly 30 days before today is already shown in
            // red. Otherwise the field takes the normal colour of the last issue field.
            if(((settingMarkLastScanDate > 0) ) &&
                (noDays >= settingMarkLastScanDate))
            {
                dfLastScan.setDisabledTextColor(ABSStyleProperties.NEW_RED_COLOR);
            }
            else {
                dfLastScan.setDisabledTextColor(dfLastIssue.getForeground());
            }
            
            
            // The previous stay, previous status and reason fields fall back to blank when no
            // description exists in the current language.
            if (iUniqueItem.getPrevStay() != null && iUniqueItem.getPrevStay().getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtPreviousStay.setText(iUniqueItem.getPrevStay().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
            } else {
                txtPreviousStay.setText("");
            }
            
            // The previous buffer text is written only when buffer info and a previous buffer
            // exist. In any other case the field keeps its earlier text.
            if ((iUniqueItem.getUniqueItemBufferInfo() != null) ) {
                UniqueItemBufferInfo uniqueItemBufferInfo = iUniqueItem.getUniqueItemBufferInfo();
                
                if (uniqueItemBufferInfo.getPrevProductionProcessBuffer() != null) {
                    txtPreviousBuffer.setText(uniqueItemBufferInfo.getPrevProductionProcessBuffer().getDescription());
                }
            }
            // The buffer and additional-reason fields appear only with the UHF buffer module, and
            // even then never for ragged items.
            if (hasModuleUHFBUFFER && iUniqueItem instanceof RaggedItem) {
                lblPreviousBuffer.setVisible(false); 
                txtPreviousBuffer.setVisible(false);
                lblLastReasonAdditional.setVisible(false); 
                txtLastReasonAdditional.setVisible(false);
            }
            else if (hasModuleUHFBUFFER) {
                lblPreviousBuffer.setVisible(true);
                txtPreviousBuffer.setVisible(true);
                lblLastReasonAdditional.setVisible(true); 
                txtLastReasonAdditional.setVisible(true);                
            } else {
                lblPreviousBuffer.setVisible(false);
                txtPreviousBuffer.setVisible(false);
                lblLastReasonAdditional.setVisible(false);
                txtLastReasonAdditional.setVisible(false);
            }
            
            
            if (iUniqueItemFixedInfo.getReasonCode() == null) {
                txtLastReasonAdditional.setText("");
            } else {
                // If the reason code has no description in the current language, only the code is
                // shown.
                if (iUniqueItemFixedInfo.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()) != null) {
                    txtLastReasonAdditional.setText(iUniqueItemFixedInfo.getReasonCode().getCode(), iUniqueItemFixedInfo.getReasonCode().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                } else {
                    txtLastReasonAdditional.setText(iUniqueItemFixedInfo.getReasonCode().getCode());
                }
            }
            
            if (iUniqueItem.getPrevStatus() != null && iUniqueItem.getPrevStatus().getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtPreviousStatus.setText(iUniqueItem.getPrevStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
            } else {
                txtPreviousStatus.setText("");
            }
            
            int daysInCirculationThisIssue = 0;
            txtNoOfIssues.setText(String.valueOf(iUniqueItemFixedInfo.getNumberOfIssues()) );
            
            if(hasModuleSORTINGSYSTEM){
                String sortAdress =""; 
              // If the sort address lookup fails, the error is swallowed and an empty address is
              // shown.
              try{
                 sortAdress = ProxyAppServer.getInstance().getScanMgr().getSortAdressForUniqueItem(po.getID());
              }catch(Exception ex){}
               txtSortAdress.setText(sortAdress);
            } 
            
          /**
           * If the item was not already issued, we can't say that it has been in circulation.
           */
            if( (!(po instanceof RaggedItem)) && (iUniqueItem.getStatus().getCode().equals("20") || iUniqueItem.getStatus().getCode().equals("30")) ){
                
            // the last issue date is not in the future
                if((iUniqueItemFixedInfo.getLastIssueDate() != null) && 
                    (ABSUtil.compareSQLDates(iUniqueItemFixedInfo.getLastIssueDate(), today) <= 0)){

                    daysInCirculationThisIssue = ABSUtil.getNoDaysInBetween(iUniqueItemFixedInfo.getLastIssueDate(), today);
                }

                else if(iUniqueItemFixedInfo.getLastIssueDate() == null && iUniqueItemFixedInfo.getFirstIssueDate() != null){

                    daysInCirculationThisIssue = ABSUtil.getNoDaysInBetween(today,iUniqueItemFixedInfo.getFirstIssueDate());
                }
            }
            
            // Days round up to whole weeks: 0 days gives 0, 7 gives 1, 8 gives 2.
            txtThisIssueWeeks.setText(String.valueOf((int)Math.ceil(daysInCirculationThisIssue / 7.0)));
            
            // The total adds the days stored from earlier issues. For example, 10 days now plus 25
            // before is 35 days, which is 5 weeks. The result is kept in a field as well as shown.
            int daysInCirculationTotal = daysInCirculationThisIssue + iUniqueItemFixedInfo.getDaysInCircPrevIssue();
            weeksInCirculationTotal = (int)Math.ceil(daysInCirculationTotal / 7.0);
            
            txtTotalWeeks.setText(String.valueOf(weeksInCirculationTotal));
            
            // If non-pool item, set Washes This Issue .. otherwise set ""
            if (po instanceof UniqueItemNonPool) {
                txtThisIssueWashes.setText(String.valueOf(((UniqueItemNonPool) po).getWashesThisIssue()));
                txtThisIssueRewashes.setText(String.valueOf(((UniqueItemNonPool) po).getRewashThisIssue()));
                txtThisIssueRepairs.setText(String.valueOf(((UniqueItemNonPool) po).getRepairsThisIssue()));
            } else {
                txtThisIssueWashes.setText("");
                txtThisIssueRewashes.setText("");
                txtThisIssueRepairs.setText("");
            }
            
            txtTotalIssueWashes.setText(String.valueOf(iUniqueItem.getWashesTotal()));
            txtTotalIssueRewashes.setText(String.valueOf(iUniqueItem.getRewashTotal()));
            txtTotalIssueRepairs.setText(String.valueOf(iUniqueItem.getRepairsTotal()));
            
            // Repair history can be opened only when at least one repair is recorded.
            btnRepairHistory.setEnabled(iUniqueItem.getRepairsTotal() > 0);
            
            WashingProcess wp = null;
            
            // Any object that is not a RaggedItem is cast to UniqueItem here, so po must be one of
            // those two types.
            if (po instanceof RaggedItem) {
            } else {
                wp = ((UniqueItem)po).getWashingProcess();
            }
            
            
            if (wp == null) {
                txtWashProcess.setText("");
            } else {
                if (wp.getDescription(ABSSettings.getCurrentLanguage()) == null) {
                    txtWashProcess.setText(wp.getCode());
                } else {
                    txtWashProcess.setText(wp.getCode(), wp.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                }
            }
            
            RagReason rr = null;
            
            // A rag reason is read only from ragged items. Every other item goes to the route
            // branch below.
            if (po instanceof RaggedItem) {
                rr = ((RaggedItem)po).getRagReason();
                if (rr != null) {
                    lblRagReason.setText(res.getString("lblRagReason_Text"));
                }
            }
            
            if (rr == null)  {
                txtRagReason.setText("");
                // When scanning by route and there is no rag reason, the field is reused for the
                // return route. It shows the route number, then the planned out date and driving
                // day joined by " | ", or just the day if there is no date.
                if(scanByRoute){
                    
                    lblRagReason.setText(res.getString("lblReturnRoute_Text"));
                    try{
                        // The route is fetched again and stored in uniqueItemRoute on every fill,
                        // and getUniqueItemRoute returns that stored value.
                        initializeUniqueItemRoute(po);
                        
                        Route r = uniqueItemRoute.getPlannedOutRoute();
                        
                        if(r != null){
                            String sDay = ""; 
                            // A missing driving day or description leaves the day text empty
                            // instead of stopping the route display.
                            try{
                               sDay = r.getDrivingDay().getDescription(ABSSettings.getCurrentLanguage()).getDescription();
                            }catch(Exception ex){}
                             
                            if(uniqueItemRoute.getPlannedOutDate() != null){
                                txtRagReason.setText(String.valueOf(r.getRouteNumber()), String.valueOf(uniqueItemRoute.getPlannedOutDate()) + " | " + sDay);
                            }else{
                                txtRagReason.setText(String.valueOf(r.getRouteNumber()), sDay);
                            }
                        }
                    }catch(Exception ex){
                        ExceptionHandler.handle(ex);
                    }
                }
            }
            else {
                if (rr.getDescription(ABSSettings.getCurrentLanguage()) == null) {
                    txtRagReason.setText(rr.getCode());
                } else {
                    txtRagReason.setText(rr.getCode(), rr.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                }
            }
            
            
            // The delivery note fields are set only for unique items that have a last out-scan
            // date. Otherwise they keep their previous contents.
            if ((po instanceof UniqueItem) &&
                (((UniqueItem) po).getLastOutScanDate()) != null) {
                long noteNumber = ((UniqueItem) po).getLastDeliveryNoteNumber();
                
                // A positive note number is shown with its delivery date. A number of 0 shows the
                // delivery-note message, and a negative number shows blank. In both of those cases
                // the date is cleared.
                if (noteNumber > 0L) {
                    txtLastDeliveryNote.setText(String.valueOf(noteNumber));
                    dfDeliveryDate.setDate(((UniqueItem) po).getDeliveryDate());
                } else {
                    if (noteNumber == 0L) {
                        txtLastDeliveryNote.setText(res.getString("msgDeliveryNote"));
                    } else {
                        txtLastDeliveryNote.setText("");
                    }
                    
                    dfDeliveryDate.setDate(null);
                }
            }
            
            displayLastUserInfo(iUniqueItem, txtLastCustomer, txtLastDepartment, txtLastConsumptionPoint, lblLastWearer, txtLastWearer);
           
            // The bundle fields are cleared first, so an item with neither a bundle nor the
            // sticker licence shows blanks and not the values of the previous item.
            txtLastBundle.setText("");
            dfBundleDate.setText("");
            UniqueBundle uniqueBundle = null;        
            
            if (iUniqueItem instanceof UniqueItem) {
              uniqueBundle = ((UniqueItem)iUniqueItem).getUniqueBundle();
            }
            
            // Bundle details take priority. Batch number and expiration date are used only when
            // there is no bundle and the crate sticker licence is present.
            if(uniqueBundle != null){
              lblLastBundle.setText(res.getString("lblLastBundle"));
              lblBundleDate.setText(res.getString("lblBundleDate"));
            
              //fill in fields with Bundle details
              txtLastBundle.setText(uniqueBundle.getPrimaryID());
              dfBundleDate.setDate(uniqueBundle.getCreationDate());
            }else if(hasPrintCrStickerLicense){

                lblLastBundle.setText(res.getString("lblCrSticker_Batch"));
                lblBundleDate.setText(res.getString("lblCrSticker_ExpirationDate"));

              //fill in fields with Batch info
               if(po instanceof UniqueItem){
                 txtLastBundle.setText(((UniqueItem)po).getBatchNumber());
                 dfBundleDate.setDate(((UniqueItem)po).getExpirationDate());
               }else{
                  txtLastBundle.setText("");
                  dfBundleDate.setText("");
               }   
            }            
            
            //Display residual value information
            
            txtResidualValue.setText("");
            txtResidualValuePercentage.setText("");
            txtResidualValueCurrency.setText("");
            btnDetails.setEnabled(false);
            
            // Items with lease weeks show the lease value. All others, including ragged items, go
            // to displayResidualValue.
            if ( ( ( iUniqueItem instanceof UniqueItem ) && ( ( (UniqueItem) iUniqueItem ).getLeaseWeeks() != null ) ) ) {
                displayLeaseValue( (UniqueItem) iUniqueItem );
            }
            else {
                displayResidualValue(iUniqueItem);
            }
            
            // The flag is set only after every field has been filled.
            addInfoTabPopulated = true;
        }
    }
    
 
/**
 * Method which initializes the uniqueItem route information  
 */    
    
 public void initializeUniqueItemRoute(PersistentObject po) throws Exception{

    // The result is cast to UniqueItemRoute and replaces the stored route. Any exception from the
    // server call goes up to the caller.
    uniqueItemRoute = (UniqueItemRoute)ProxyAppServer.getInstance().getScanMgr().getRouteItemInformation(po.getID());
  } 

 public UniqueItemRoute getUniqueItemRoute(){

    return  uniqueItemRoute;
 }

 public IUniqueItemNonPool getIUniqueItemNonPool(){
  
    return  iUniqueItemNonPool;
 }
 
/**
 * Fills in the Lease Value of the currently edited unique item (on Add Info tab)
 */
    
protected void displayLeaseValue(UniqueItem uniqueItem) {
    
    // The currency from the fixed info is the fallback. It is replaced by the customer's currency
    // when the item has a customer, and it stays in place if that lookup fails.
    customerCurrency = iUniqueItemFixedInfo.getCurrency();
    if ( (iUniqueItem.getCustomer()) != null) {
        
        try {
            customerCurrency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(iUniqueItem.getCustomer().getID());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }
    
    // Details are available only when a lease value is shown.
    btnDetails.setEnabled(true);
    // The percentage always has three decimals, so 12.5 becomes "12.500%". String.format uses the
    // default locale, so the decimal separator can differ from one machine to another.
    txtResidualValuePercentage.setText(String.format("%.3f", uniqueItem.getResidualValue()) + "%");
    // The amount shows as many fraction digits as the currency defines, so a currency with 2
    // decimals shows 2.
    txtResidualValue.setFractionDigits(customerCurrency.getDecimals());
    txtResidualValue.setValue(uniqueItem.getResidualValueAmount());
    txtResidualValueCurrency.setText(customerCurrency.getCode());
}
}
