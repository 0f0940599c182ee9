package obvatia.forms.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.SwingUtils;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

/**
 * Allows the user to edit a deliverynote.
 *
 */
public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener{

    transient ABSResourceBundle res;
    public JABSCustomerSearchField srfCustomer;    
    protected javax.swing.JTextPane txtMessageArea;
    private MyJABSRedisplayField txtToDo;
    protected DeliveryNoteLinesTable deliveryNoteLinesTable;
  
    private Date currentDate = null;
    private Customer customer;
    private String sizeDescription = null;
    private Color savToDoColor;
    private PackingNoteLine pnl = null;
    private static boolean newLine = false;
    private boolean addAll = true;
    public obvatia.forms.delivery.PackingNoteContainerTable weightsTable;
    UniqueItemScanInfo uisi;
    private boolean hasInternalCalc;
    private BusinessUnitComboBox cmbBusinessUnitInternal;
    private BusinessUnitComboBox cmbBusinessUnit;
    private int ssAllowChangeFMForPool;
    private int ssPNScanNewProductSize;
    
    /**
     * Builds a new, unsaved line ('I', id 0) for one delivered piece. Its product is assembled
     * from the scan data, while the size and finishing method are loaded from the server. Both
     * timestamps use the current time, and the user is the current system user.
     */
    public PackingNoteLine createPnl(PackingNote packingNote, UniqueItemScanInfo uniqueitemScan, boolean addAll,boolean addCog) throws Exception {
        PackingNoteLine pnLine = new PackingNoteLine(0L);
        pnLine.setDbFlag('I');
        pnLine.setDeliveredAmount(1);
        // A piece that is not charged is counted as a no-charge piece of the active season.
        if (!addAll) {
            pnLine.setNoChargeActiveSeason(1);
        }
        if (addCog){
            pnLine.setDeliveredCogQty(1);
        }
        Product product = new Product(uniqueitemScan.getProductID());
        product.setCode(uniqueitemScan.getProductCode());
        product.addDescription(new DescriptionObject('X', ABSSettings.getCurrentLanguage(),uniqueitemScan.getProductDescription()));
        pnLine.setProduct(product);
        SizeDefinition size = (SizeDefinition) ProxyAppServer.getInstance().getProductMgr().genericLoad(uniqueitemScan.getSizeID(), SizeDefinition.class);
        pnLine.setSizeDefinition(size);
        FinishingMethod fm = (FinishingMethod) ProxyAppServer.getInstance().getProductMgr().genericLoad(uniqueitemScan.getFinishingMethodID(), FinishingMethod.class);
        pnLine.setFinishingMethod(fm);
        pnLine.setPackingNote(packingNote);
        pnLine.setOrigin(1);
        pnLine.setToBeDeliveredAmount(0);
        pnLine.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
        pnLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
        pnLine.setPackingSequence(1);
        pnLine.setFreeOfChargeReason(packingNote.getFreeOfChargeReason());
        pnLine.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
        pnLine.setCreationSystemUserId(ProxyAppServer.getInstance().getCurrentSysUserID());
        return pnLine;
    }

    /**
     * Returns true only when the item was accepted.
     */
    private boolean validateUniqueItem(String idCode) throws Exception {
        if (validateUniqueItem(idCode,txtMessageArea, this.getParentFrame(),txtToDo, this) == null)
            return false;
        return true;
    }
    
    /**
     * Returns the scan info when the item is accepted, or null when it is rejected or the user
     * declines. Messages go to txtMessageArea or to dialogs. A server warning is rethrown as a
     * plain Exception carrying the same message.
     */
    public UniqueItemScanInfo validateUniqueItem(String idCode,JTextPane txtMessageArea, Frame parentFrame, JABSRedisplayField txtToDo,  Component window) throws Exception{
        boolean isScansLoggingEnabled=ClientDiagnostics.isScansLoggingEnabled();
        java.text.SimpleDateFormat dateFormat=new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

        ProductListPerCustomer plpc;    
        PackingNote pn = (PackingNote) getCurrentObject();
        if(isScansLoggingEnabled){
            ExceptionHandler.addToLog(" BEFORE validateDeliveryNote_UniqueItem: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

        }
        try{
         uisi = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote_UniqueItem(idCode, customer, pn,11);
        }
        catch(WarningException we){
            throw new Exception(we.getMessage());
        }

        if(isScansLoggingEnabled){
            ExceptionHandler.addToLog(" AFTER validateDeliveryNote_UniqueItem: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

        }

        // While the note is still empty and unnumbered, the invoice unit is taken from the first
        // scanned item, so later scans are checked against it by the condition below.
        if(this.hasInternalCalc && uisi!=null && weightsTable!=null && weightsTable.getTableModel().getRowCount()==0 && deliveryNoteLinesTable.getTableModel().getRowCount()==0){
            BusinessUnit invoiceBU =ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitCodeAndDesc(uisi.getInvoiceBUID());
            pn.setInvoiceBU(invoiceBU) ;
        }
        if(this.hasInternalCalc && (deliveryNoteLinesTable.getTableModel().getRowCount()>0 || (weightsTable!=null && weightsTable.getTableModel().getRowCount()>0) || pn.getNoteNumber()>0) &&
        (uisi.getBusinessUnitID()!=((BusinessUnit) this.cmbBusinessUnit.getSelectedItem()).getID() || uisi.getInternalBUID()!=((BusinessUnit) this.cmbBusinessUnitInternal.getSelectedItem()).getID() ||
        uisi.getInvoiceBUID()!=pn.getInvoiceBU().getID())){
            // A scan that would mix business units is refused once the note already has lines,
            // weights or a number; the note's process, internal and invoice units are shown so the
            // user can see which ones it is bound to.
            JOptionPane.showMessageDialog(window, res.getString("msgWrongBusinessUnit1") + " "+ pn.getProcessBU().getCode()+
                                          "  "+res.getString("msgWrongBusinessUnit2") + " "+ pn.getInternalProcessingBU().getCode()+
                                          " "+res.getString("msgWrongBusinessUnit3") + " "+ pn.getInvoiceBU().getCode()+ " "+
                                         res.getString("msgWrongBusinessUnit4"), res.getString("msgError"), JOptionPane.OK_OPTION);

            return null;
        }
        if (uisi != null && uisi.getFlags() != null) {
            Iterator<UniqueItemFlag> flagIterator = uisi.getFlags().iterator();
            while(flagIterator.hasNext()){
                Flag fl = flagIterator.next();
                // One flag that prohibits delivery rejects the whole item, even when other flags
                // allow it.
                if(fl.isProhibitDelivery()){
                     txtMessageArea.setText(res.getString("msgRejectProhibitDelivery"));
                     txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                     return null;
                }
            }
        }
                
        // A treatment check value of 2 blocks the item; any other non-zero value only shows the
        // item's flags. Negative values skip both.
        if(uisi.getTreatmentCheckNeeded()>=0){
                 if(uisi.getTreatmentCheckNeeded() == 2){
                     txtMessageArea.setText(res.getString("msgTreatmentCheckNeeded"));
                     txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                     return null;
                 }else if(uisi.getTreatmentCheckNeeded() != 0 && uisi.getFlags() != null && uisi.getFlags().size() != 0){
                     showFlags(uisi.getFlags(), parentFrame);
                 }
            }
        boolean existItem = existsItemAndSelect(uisi);
        sizeDescription = null;
        if (!existItem) {
            //check product code, size code and fin method only if new unique item
            ProductListPerCustomer plpc1;

            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" BEFORE getProductListPerCustomerSmallInfo: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            // For a new item the contract is first looked up without a finishing method (-1) to
            // check product and size alone. It is then looked up again with the item's method, so
            // the two kinds of mismatch can be reported separately.
            plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(srfCustomer.getSelectedCustomer().getID(),
                    uisi.getProductID(), uisi.getSizeID(), -1L, ABSUtil.fromDateToLong(currentDate));
            if((pn.getOrigin()==1 || pn.getOrigin()==2 || pn.getOrigin()==0)){
                if (plpc == null) {
                    txtMessageArea.setText(res.getString("msgScan_not_accepted1"));
                    txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    return null;
                }
                if (pn.getOrigin() == 0) {
                    if (ssPNScanNewProductSize == 1) {
                        int result = JOptionPane.showConfirmDialog(window, res.getString("msgAcceptProductAndSize"),
                                 res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                            // With YES_NO_OPTION a result of 1 means No, so the scan is dropped.
                            if (result == 1) {
                                return null;
                            }
                    } else if (ssPNScanNewProductSize == 2) {
                        JOptionPane.showMessageDialog(window, res.getString("msgNotOrderedViaThisPN"), res.getString("msgError"), JOptionPane.OK_OPTION);
                        return null;
                    }
                }
                plpc1 = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(srfCustomer.getSelectedCustomer().getID(),
                        uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), ABSUtil.fromDateToLong(currentDate));
                if (plpc1 == null) {
                     // When the finishing method differs, the setting decides what happens. With 0
                     // the scan is refused, with 1 the user is asked, and any other value silently
                     // applies the contract's method to the item.
                     if (ssAllowChangeFMForPool==0) {
                            JOptionPane.showMessageDialog(window, res.getString("msgDifferentFinMeth"), res.getString("msgError"), JOptionPane.OK_OPTION);
                            return null;
                        } else if (ssAllowChangeFMForPool==1) {
                            int result = JOptionPane.showConfirmDialog(window, res.getString("msgChangeFinMethod"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                            if (result == 1) {
                                return null;
                            }
                            uisi.setFinishingMethodID(plpc.getFinishingMethod().getID());
                        }else{
                             uisi.setFinishingMethodID(plpc.getFinishingMethod().getID());
                        }

                }
                  if(isScansLoggingEnabled){
                      ExceptionHandler.addToLog(" AFTER getProductListPerCustomerSmallInfo: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                  }
            }
            boolean addCog=false;
            try {
                if(isScansLoggingEnabled){
                    ExceptionHandler.addToLog(" BEFORE validateDeliveryNote: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

                }
                ArrayList boolList = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote(uisi, srfCustomer.getSelectedCustomer(), pn, false);
                if(isScansLoggingEnabled){
                    ExceptionHandler.addToLog(" AFTER validateDeliveryNote: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                }
                // The server returns two flags. The first tells whether the piece is charged; when
                // false it is counted as no-charge in the active season. The second tells whether
                // it adds to the cog quantity. If validation fails, the values from the previous
                // scan are kept, because the failure is only logged.
                addAll = ((Boolean)boolList.get(0)).booleanValue();
                addCog = ((Boolean)boolList.get(1)).booleanValue();
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            DTONumber rqa = null;
            // The previously built line is backed up before being replaced. Its RQA value carries
            // over to the new line.
            backupPNL(null);
            if(pnl!=null)
               rqa = pnl.getDtoRQA();
            pnl = createPnl(pn, uisi, addAll,addCog);
            pnl.setDtoRQA(rqa);
            SizeDefinition size = pnl.getSizeDefinition();
            if (size != null && size.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                sizeDescription = size.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
            }


            newLine = true;
            txtToDo.setBackground(savToDoColor);

            // Both on-site inventory checks must pass for one piece. Otherwise the new line is
            // dropped before it reaches the table.
            if(!deliveryNoteLinesTable.checkOnSiteInventory(pnl,1))
                return null;
        
            if(!deliveryNoteLinesTable.checkOnSiteInventory3(pnl,1))
                return null;        
        
        }
        else {
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" BEFORE getProductListPerCustomerSmallInfo: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(srfCustomer.getSelectedCustomer().getID(),
                        uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), ABSUtil.fromDateToLong(currentDate));
            if (plpc == null) {
                if (ssAllowChangeFMForPool== 0) {
                    JOptionPane.showMessageDialog(window, res.getString("msgDifferentFinMeth"), res.getString("msgError"), JOptionPane.OK_OPTION);
                    return null;
                } else if (ssAllowChangeFMForPool== 1){
                    int result = JOptionPane.showConfirmDialog(window, res.getString("msgChangeFinMethod"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                    if (result == 1) {
                        return null;
                    }
                   // For an item already on the note, the finishing method is taken from the
                   // selected row instead of the contract.
                   this.setFinishingMethogToUniqueItem();

                } else {
                    this.setFinishingMethogToUniqueItem();
                }
            }
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" AFTER getProductListPerCustomerSmallInfo: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            pnl = deliveryNoteLinesTable.getSelectedPackingNoteLine(1);
            DTONumber rqa = null;
            if(pnl!=null)
               rqa = pnl.getDtoRQA();
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" BEFORE genericLoad Packingnoteline: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            // The selected row is reloaded from the server and backed up. Its RQA value is kept
            // from the table row, because the reload would otherwise lose it.
            pnl = loadPNLAndBackup(pnl.getID());
            if(isScansLoggingEnabled){
                ExceptionHandler.addToLog(" AFTER genericLoad Packingnoteline: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
            }
            pnl.setDtoRQA(rqa);
            // If an inventory check fails, the row selection made by existsItemAndSelect is
            // reverted so the table stays unchanged.
            if(!deliveryNoteLinesTable.checkOnSiteInventory(pnl,pnl.getDeliveredAmount())){
               deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
               return null;
            }

            if(!deliveryNoteLinesTable.checkOnSiteInventory3(pnl,pnl.getDeliveredAmount())){
               deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
               return null;
            }
            boolean addCog=false;
            try {
                if(isScansLoggingEnabled){
                    ExceptionHandler.addToLog(" BEFORE validateDeliveryNote: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));

                }
                ArrayList boolList = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote(uisi, srfCustomer.getSelectedCustomer(), pn, true);
                if(isScansLoggingEnabled){
                    ExceptionHandler.addToLog(" AFTER validateDeliveryNote: "+idCode+" TIME: "+dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
                }
                addAll = ((Boolean)boolList.get(0)).booleanValue();
                addCog = ((Boolean)boolList.get(1)).booleanValue();
            } catch (Exception e) {
                    ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            newLine = false;
            int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
            if (vrow >= 0) {
                int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                int oldVal = ((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 5)).intValue() +
                        ((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 18)).intValue();
                // Each row holds at most 9998 pieces, counted as column 5 plus column 18. At 9999
                // the scan is refused and the row selection is reverted.
                if (oldVal - 9999 >= 0) {
                    JOptionPane.showMessageDialog(window, res.getString("msgMaximum_number"), res.getString("msgError"), JOptionPane.OK_OPTION);
                    deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                    return null;
                }
                deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);

                sizeDescription = (String) deliveryNoteLinesTable.getTableModel().getValueAt(row, 1);

                // The line keeps the count that was in the table row, read before this scan, while
                // the actual delivery is raised by one. The extra charge and cog counters only go
                // up when the server validation asked for them.
                pnl.setDeliveredAmount(oldVal);
                if (!addAll) {
                    pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + 1);
                }
                if(addCog){
                    pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);
                }
                pnl.setActualDelivery(pnl.getActualDelivery() + 1);
                // A linked note compares against the ordered amount in column 37, other notes
                // against column 4. With 10 ordered and 7 already delivered, the to-do field shows
                // 3 in the error colour.
                int ordered =  (pn.isLinkedNote())?((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 37)).intValue():((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 4)).intValue();
                int currentVal = ordered - oldVal;
                if (currentVal > 0) {
                    txtToDo.setBackground(ABSScanSettings.COLOR_ERROR);
                    txtToDo.setText(String.valueOf(currentVal));
                } else if (currentVal < 0) {
                    // An over-delivery needs confirmation only when something was ordered. Rows
                    // with zero ordered accept extra pieces silently.
                    if( ordered > 0){
                         int ret = SwingUtils.showYesNoOptionDialogWithNoDefaultSelection(parentFrame,
                                                    res.getString("msgOrderedExceeds"),
                                                    res.getString("msgWarning"));
                         if (ret != 0) {
                             deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                             return null;
                         }
                    }
                    txtToDo.setBackground(savToDoColor);
                    txtToDo.setText(null);
                } else {
                    txtToDo.setBackground(ABSScanSettings.COLOR_OK);
                    txtToDo.setText(res.getString("lblEnough"));
                }
                deliveryNoteLinesTable.getTableModel().updateObject(row, pnl);
            }
        }
        return uisi;
    }
    
    private void setFinishingMethogToUniqueItem() {
        pnl = deliveryNoteLinesTable.getSelectedPackingNoteLine();
        uisi.setFinishingMethodID(pnl.getFinishingMethod().getID());
    }

    /**
     * Returns null if the server cannot load the line. The backup is still taken with that null.
     */
    private PackingNoteLine loadPNLAndBackup(long id){
      PackingNoteLine pnl;
      try{
           pnl = (PackingNoteLine) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(id, PackingNoteLine.class);
      }catch(ServerArchipelException e){
          pnl = null ;
      }
      backupPNL(pnl);
      return pnl;
   }

    /**
     * Returns true only when the pack was accepted.
     */
    private boolean validateORPack(String idCode) throws Exception {
        if (validateORPack(idCode,txtMessageArea,txtToDo,this) == null) {
            return false;
        }
        return true;
    }

}
