package obvatia.forms.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.WeighingCategory;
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
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSWeightTextField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.sql.Date;
import javax.swing.JOptionPane;

public class JDeliveryNote extends JABSPresentationObject
    implements ActionListener,
               IScanListener,
               ABSProcessListener
{

  transient ABSResourceBundle res;

  public JABSDeliveryNoteSearchField srfNumber;
  public JABSCustomerSearchField srfCustomer;
  private RouteComboBox cmbRoute;
  private DepartmentComboBox cmbDepartment;
  private JABSRedisplayField txtOccupation;
  public DistributionPointComboBox cmbDistributionPoint;
  private DeliveryPointComboBox cmbDeliveryPoint;
  public TransportArticleComboBox cmbTransportArticle;
  public JABSDateFieldDelivery dfDeliveryDate;
  protected JABSStringTextField txtRemark;
  private JABSExternalField efRemark;
  protected JABSStringTextField txtPNRemark;
  private JABSExternalField efPNRemark;
  private WeighingCategoryComboBox cmbWeighingCategory;
  public ContainerTypeComboBox cmbContainerType;
  private JABSWeightTextField txtGross;
  private JABSRealTextField txtTare;
  private JABSEmployeeSearchField srfEmployee;
  private JABSStringTextField txtParcelNumber;

  protected DeliveryNoteLinesTable deliveryNoteLinesTable;
  protected DeliveryNoteOutstandingVariationsTable deliveryVarNoteLinesTable;
  private boolean statusLoaded = false;
  private Status status = null;
  private long employeeID = 0;
  private int noOfDecimals;
  private boolean recordWeight;
  private boolean recordEmployee;
  private boolean correction;
  private boolean tablePopulated;
  private Stop stop;
  private int stopNumber;
  private RouteControl routeControl;
  private BusinessUnit invBu = null;
  private boolean weighingScaleAttached;
  boolean bulkForm = false;
  boolean containerRecording;
  private Container container;
  public PackingNoteContainerTable weightsTable;
  private ReasonCodeComboBox cmbFreeOfChargeReason;
  int isExtendedRemark;
  private JABSCheckBox cbFinishedPacking;
  private JABSCheckBox cbSigned;
  boolean settingOrderedQtyEditable;
  private boolean canUpdateRoute;
  private boolean noDefault = false;
  private long numberOfColli;
  private boolean hasDirectInvoiceAllServices;
  private Date maxCutOffDate;
  private boolean isDirectInvoiceAllServices;
  private BusinessUnitComboBox cmbBusinessUnitInternal;
  private BusinessUnitComboBox cmbBusinessUnit;

  protected JABSStringTextField txtRemark2;
  private JABSExternalField efRemark2;
  protected JABSStringTextField txtPNRemark2;
  private JABSExternalField efPNRemark2;
  private JABSRedisplayField txtRoute;

  private long previousNoteID;


  private boolean isDirectInvoiceAllServices() {
    // This is true only for a customer with direct invoicing of all services and invoice frequency
    // ID 5, and only when the delivery date is later than maxCutOffDate.
    if (this.hasDirectInvoiceAllServices
        && this.srfCustomer.getSelectedCustomer() != null
        && this.srfCustomer.getSelectedCustomer().isDirectInvAllServices()
        && this.srfCustomer.getSelectedCustomer().getInvoiceFrequency() != null
        && this.srfCustomer.getSelectedCustomer().getInvoiceFrequency().
        getID() == 5
        && ABSUtil.compareSQLDates(this.dfDeliveryDate.getSQLDate(),this.maxCutOffDate) > 0) {
      return true;
    }
    return false;
  }

  private void populateOnShowDelVar(PackingNote pn) {
     if (pn == null || this.deliveryVarNoteLinesTable == null ){
            return;
     }
     if (!ABSSettings.getWorkstationSettings().isDelNoteAllowDeliveryVariations()) {
         return;
     }
    this.deliveryVarNoteLinesTable.setPackingNote(pn);
    // A note without a loaded status but with a database ID is fetched again. A failed fetch is
    // ignored and the note passed in is used.
    if (pn!=null && pn.getStatus()==null && pn.getID()>0){
        try {
            pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
        } catch (Exception ex) {
        }
     }
    // In mode 2 the lines stay editable unless the note has status 30 or 40
    if (pn!=null && pn.getStatus()!=null){
        if (getMode() == 2)
            this.deliveryVarNoteLinesTable.setEditable(!pn.getStatus().getCode().equals("30") && !pn.getStatus().getCode().equals("40"));

    }
    // A new unsaved note, with ID -1, always has editable lines, even in mode 2.
    if (pn == null || pn.getID() == -1 )
             this.deliveryVarNoteLinesTable.setEditable(true);
    if (pn != null && pn.getID() > 0 && getMode() == 3) {
              this.deliveryVarNoteLinesTable.setEditable(false);
    }
    // In modes 1 and 6 the note is given the date and distribution point from the screen before
    // populate, so the lines are selected with the current values.
    if (pn != null && (getMode() == 1 || getMode() == 6) ){
              pn.setDeliveryDate(this.dfDeliveryDate.getSQLDate());
              pn.setDistributionPoint(
                  (
                      (DistributionPoint) this.cmbDistributionPoint.
                                            getSelectedItem())
                                            );
    }
    deliveryVarNoteLinesTable.populate();
    // The mark button stays off for an empty table or for a saved note viewed in mode 3.
    if (this.deliveryVarNoteLinesTable.getTableModel().getDataArray().size() == 0) {
                this.deliveryVarNoteLinesTable.setEnableMarkBtn(false);
    }
    else {
        if (pn != null && pn.getID() > 0 && getMode() == 3)
                this.deliveryVarNoteLinesTable.setEnableMarkBtn(false);
        else
            this.deliveryVarNoteLinesTable.setEnableMarkBtn(true);
    }

  }

   protected void afterMapObjectToScreenIfCalledFormGrid(PackingNote pn) {
       if (pn==null) return;
       if (pn.getStatus() == null) return;
       this.tablePopulated = false;
       this.populateDeliveryNoteLinesTable();
       // Only status 10 or 20 can be modified. Origins 6, 7, 13 and 14 are always excluded, and
       // origins 11 and 12 only allow it at status 20.
       boolean enableToModify = (pn.getStatus().getCode().equals("10") ||
                                   pn.getStatus().getCode().equals("20")) &&
                                  pn.getOrigin() != 7 &&
                                  pn.getOrigin() != 14 &&
                                  pn.getOrigin() != 6 &&
                                  !(pn.getOrigin() == 11 &&
                                    !pn.getStatus().getCode().equals("20")) &&
                                  !(pn.getOrigin() == 12 &&
                                    !pn.getStatus().getCode().equals("20")) &&
                                  pn.getOrigin() != 13;
       // Origin 6 bulk notes are editable only when the ordered-quantity setting is on, and then
       // only through the weights and lines, as the checks below show.
       boolean enableToModifyForBulkNote = (pn.getStatus().getCode().equals("10") ||
                                             pn.getStatus().getCode().equals("20")) &&
                                            pn.getOrigin() == 6 &&
                                            this.settingOrderedQtyEditable;
       enableToModify = (enableToModify ||
                          enableToModifyForBulkNote);
       Workstation processingWorkstation = null;
       try{
     // This claims the note for this workstation and returns the workstation already processing
     // it, if any. The note claimed before is released afterwards, so one workstation holds at
     // most one note from this form.
     processingWorkstation = ProxyAppServer.getInstance().getDeliveryMgr().
         updateInProcessAtWorkstation(pn.getID(), ABSSettings.getWorkstationSettings().getID(),true);
      if (previousNoteID >0){
      ProxyAppServer.getInstance().getDeliveryMgr().
         updateInProcessAtWorkstation(previousNoteID, ABSSettings.getWorkstationSettings().getID(),false);
      }
         previousNoteID = pn.getID();

         // The form switches to modify mode only when the note is free or already claimed by this
         // workstation, and only for a parent form at access level 0.
         if (enableToModify && ((processingWorkstation == null) ||(ABSSettings.
         getWorkstationSettings().getID() == processingWorkstation.getID()))){
       if(getParentDataEntryForm().getAccessLevel() == 0){
         setMode(2);
             setAccessLevel(0);
         }
       }
       else {
         setMode(3);
             setAccessLevel(1);
         // When a note is editable but held by another workstation, only a message is shown.
         // processingWorkstation is not null here, because a null value would have taken the
         // branch above.
         if (enableToModify){
             String message =  res.getString("msgPackingDeliveryNote") +" "+ pn.getNoteNumber() + " "+res.getString("msgIsProcessedByWorkstation") + " "+ processingWorkstation.getCode() + " "+ processingWorkstation.getDescription() +". " +res.getString("msgModifyNotAllowed");
             JOptionPane.showMessageDialog(this,
                           message,
                           res.getString("msgError"),
                           JOptionPane.ERROR_MESSAGE);
         }
         else
            if (processingWorkstation != null){
               // For a note that may not be modified, this resets the in-process flag of the other
               // workstation that holds it.
               if (ABSSettings.getWorkstationSettings().getID() != processingWorkstation.getID()){
                   ProxyAppServer.getInstance().getDeliveryMgr().
                       updateInProcessAtWorkstation(pn.getID(), processingWorkstation.getID(), false);

               }
            }
      }
     }
     catch (Exception e) {
       ExceptionHandler.handle(e);
     }
     enableDisableButtons(pn);
     enableControlsAfterActionModify();
     // Mode and access level may have changed above, so the permission is worked out again before
     // the controls are enabled.
     enableToModify = (enableToModify &&
                        getAccessLevel() == 0
                        && getMode() != 3);

       srfNumber.setEnabled(false);
       //The route combo stays disabled for cleanroom notes

        cmbRoute.setEnabled(enableToModify && !enableToModifyForBulkNote && !isCleanroomPN(pn));

        if (this.isExtendedRemark == 0 ) {
              txtRemark.setEnabled(enableToModify && !enableToModifyForBulkNote);
              txtRemark2.setEnabled(enableToModify && !enableToModifyForBulkNote);
        } else {
          efRemark.setEnabled(enableToModify && !enableToModifyForBulkNote);
          efRemark2.setEnabled(enableToModify && !enableToModifyForBulkNote);
        }
        //if there are delivery lines we must disable/enable the components...
         boolean hasDNLines = hasDeliveryNoteLines();
         boolean hasWeighingLines = false;
         if (weightsTable!=null)
             hasWeighingLines = weightsTable.getTableModel().getRowCount()>0;
         if (enableToModifyForBulkNote && weightsTable != null){
             weightsTable.setAccessLevel(1);
         }
         // Any status other than 10 or 20 forces view mode and a read-only weights table, even
         // when the note could be modified.
         if (pn.getStatus() != null &&
             !pn.getStatus().getCode().equals("10") &&
             !pn.getStatus().getCode().equals("20")){
             setMode(3);
             if (weightsTable != null){
               weightsTable.setAccessLevel(1);
             }
         }
         dfDeliveryDate.setEnabled(enableToModify && !enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbTransportArticle.setEnabled(enableToModify && !enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbFreeOfChargeReason.setEnabled(enableToModify && !
                                          enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbDeliveryPoint.setEnabled(enableToModify && !hasDNLines &&
                                     !hasWeighingLines &&
                                     !enableToModifyForBulkNote && !isCleanroomPN(pn));
         srfCustomer.setEnabled(enableToModify && !hasDNLines &&
                                !hasWeighingLines &&
                                !enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbDepartment.setEnabled(enableToModify && !hasDNLines &&
                                  !hasWeighingLines &&
                                  !enableToModifyForBulkNote && !isCleanroomPN(pn));
         cmbDistributionPoint.setEnabled(enableToModify && !hasDNLines &&
                                         !hasWeighingLines && !enableToModifyForBulkNote && !isCleanroomPN(pn));
         if (recordEmployee &&
             srfEmployee.getSelectedEmployee() != null){
           srfEmployee.setEnabled(enableToModify &&
                                  !enableToModifyForBulkNote && !isCleanroomPN(pn));
         }

   }


  public void populateDeliveryNoteLinesTable() {
    // The tablePopulated flag guards against repeated loads. Callers reset it to force a reload,
    // and it stays false when the note has no customer.
    if (this.tablePopulated) {
    return;
    }
    PackingNote pn = (PackingNote) getCurrentObject();
    if (pn == null) {
      return;
    }
    if (pn.getCustomer()!=null){
       // The wait cursor is reset only when populate returns normally; an exception leaves it set.
       setCursor(new Cursor(Cursor.WAIT_CURSOR));
       SelectionCriteria sc = new SelectionCriteria();
       sc.addCondition("packingnote_id",
                    1,
                    Long.valueOf(pn.getID()),
                    9);
       sc.addCondition("loadPLPC", 1, null, 9);
       sc.addCondition("customerID",
                    1,
                    Long.valueOf(pn.getCustomer().getID()),
                    9);
       sc.addCondition("pnDate",
                    1,
                    pn.getDeliveryDate(),
                    9);
       this.deliveryNoteLinesTable.populate(sc);
       setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
       this.tablePopulated = true;
    }
    this.deliveryNoteLinesTable.setRedisplayFields(
          this.srfCustomer.getSelectedCustomer(),
             (Department)this.cmbDepartment.getSelectedItem(),
                pn.getInvoiceBU(),
                  this.correction);
    this.deliveryNoteLinesTable.startEditing();
  }

  public void populateWeightsTable() {
          // The containers are reloaded from the server by note ID. On failure the note keeps its
          // previous list, and the table shows that list.
          PackingNote packingNote = (PackingNote) getObject();
          if (packingNote == null) {
            return;
          }
                try {
                    packingNote.setAllPNContainers(
                    ProxyAppServer.getInstance().getDeliveryMgr().
                          getAllPackingNoteContainers(packingNote.getID())
                        );

                } catch (Exception exception) {
                    ExceptionHandler.handle(exception);
                }


                if (weightsTable != null){
            weightsTable.populate(packingNote.getAllPNContainers());
          }

  }

  /** Maps screen components to packing note */
  protected void mapScreenToObject(PersistentObject po) {
       if (po == null){
         return;
       }
       PackingNote pn = (PackingNote) po;
    pn.setNumberOfColli(numberOfColli);

    if(this.srfNumber.getSelectedNote() !=null){
        pn.setNoteNumber(this.srfNumber.getSelectedNote().getNoteNumber());
    }

    pn.setDistributionPoint(
            (DistributionPoint)this.cmbDistributionPoint.getSelectedItem()
            );
    if (pn.getDistributionPoint()!=null){
        pn.getDistributionPoint().setDepartment(
            (Department)this.cmbDepartment.getSelectedItem()
            );
        if (pn.getDistributionPoint().getDepartment()!=null){
            pn.getDistributionPoint().getDepartment().setCustomer(
                this.srfCustomer.getSelectedCustomer()
                );
        }
    }

    pn.setDeliveryDate(
        this.dfDeliveryDate.getSQLDate()
        );
    if (canUpdateRoute())
      pn.setDeliveryPoint(
          (DeliveryPoint)this.cmbDeliveryPoint.getSelectedItem());
    pn.setTransportArticle(
        (TransportArticle)this.cmbTransportArticle.getSelectedItem()
        );
    pn.setFreeOfChargeReason(
        (ReasonCode)this.cmbFreeOfChargeReason.getSelectedItem());



    // 1 = selected and enabled, 2 = selected but disabled, 0 = not selected
    pn.setFinishedPacking((this.cbFinishedPacking.isSelected() && this.cbFinishedPacking.isEnabled() ? 1 :
                          ((!this.cbFinishedPacking.isEnabled() && this.cbFinishedPacking.isSelected()) ? 2 : 0)));
    pn.setSigned(this.cbSigned.isSelected());

    pn.setStop(this.stop);
    pn.setStopNumber(this.stopNumber);

    pn.setRouteControl(this.routeControl);

    if (canUpdateRoute())
      pn.setRoute(
        (Route)this.cmbRoute.getSelectedItem()
        );
    pn.setSequenceNumber((byte)1);

    String occup = txtOccupation.getText();
    // Occupancy is only set when the text contains "%"; the part before the first "%" must parse
    // as a short, so "85%" gives 85, while "85 %" or an empty prefix throws NumberFormatException.
    if (occup.indexOf("%")>=0){
        occup = occup.substring(0,occup.indexOf("%"));
        pn.setOccupancy(Short.parseShort(occup));
    }


    if (!this.noDefault)  {
      // When both remark fields exist, the one holding focus wins, so text still being typed in
      // the second field is taken over the first one.
      if (isExtendedRemark==0) {
          if (this.txtRemark2.isFocusOwner()){
            pn.setRemark(this.txtRemark2.getText());
          }
          else {
              pn.setRemark(this.txtRemark.getText());
          }
          if (this.txtPNRemark2.isFocusOwner()){
            pn.setPnRemark(this.txtPNRemark2.getText());
          }
          else {
              pn.setPnRemark(this.txtPNRemark.getText());
          }
       } else {
             if (this.efRemark2.isFocusOwner()){
                pn.setRemark(this.efRemark2.getText());
             }
             else {
                pn.setRemark(this.efRemark.getText());
             }
             if (this.efPNRemark2.isFocusOwner()){
                pn.setPnRemark(this.efPNRemark2.getText());
             }
             else {
                   pn.setPnRemark(this.efPNRemark.getText());
             }
       }
    }

    if (bulkForm) {
      if (this.containerRecording || this.recordWeight){
        PackingNoteContainer pnc = new PackingNoteContainer();
        //check if there are packing note containers for the selected packing note
        if (pn.getAllPNContainers()!=null &&
            pn.getAllPNContainers().size()>0){
          pnc = (PackingNoteContainer)pn.getAllPNContainers().get(0);
          if (pnc.getID()>0){
            pnc.setDbFlag('U');
          }
        }
        else {
          pnc.setDbFlag('I');
        }
        if (this.containerRecording)
            pnc.setContainer(this.container);
        pnc.setContainerType(
          (ContainerType)this.cmbContainerType.getSelectedItem()
          );
          if (this.recordWeight) {
            pnc.setWeighingCategory(
              (WeighingCategory)this.cmbWeighingCategory.getSelectedItem()
              );
            if ( this.cmbWeighingCategory.getSelectedItem() !=null ){
              pnc.setTareWeight(
                this.txtTare.getValue());
              // The soil portion of the container is added to the entered gross weight, so a gross
              // of 12.5 with a soil portion of 0.5 is stored as 13.0.
              pnc.setGrossWeight(this.txtGross.getValue() +pnc.getSoilPortion());
              if (weighingScaleAttached){
                pnc.setWeightDecimals(this.noOfDecimals);
                pnc.setWeighingTimestamp(this.txtGross.getWeighingTimestamp());
                pnc.setWeighingSequencenr(this.txtGross.getWeighingSequenceNr());
              } else {
                pnc.setWeightDecimals(this.noOfDecimals);
              }
            }
          }
          // The new container is attached only when the note had none; an existing first container
          // was changed in place above.
          if(pn.getAllPNContainers()==null ||
            pn.getAllPNContainers().size()==0) {
            pn.addPackingNoteContainer(pnc);
          }
      }

    }
    else {
        // Outside the bulk form the containers come from the weights table, which replaces the
        // note's whole container list.
        if ( (this.containerRecording || this.recordWeight) && weightsTable != null){
          pn.setAllPNContainers(this.weightsTable.getTableModel().
                                				          getDataArray());
        }
    }

    if (recordEmployee) {
      	String srfEmployeeText = srfEmployee.getText();
        if(srfEmployee.getPersistentObject() == null &&
           srfEmployeeText != null &&
           !(srfEmployeeText.equals("")) &&
           !(srfEmployeeText.equals("?")))
        {
          PersistentObject emplPO = srfEmployee.getPersistentObjectForCode(srfEmployeeText);
          srfEmployee.setPersistentObject(emplPO);
        }
        if (this.srfEmployee.getPersistentObject() != null){
           this.employeeID = ( (Employee) this.srfEmployee.getPersistentObject()).
                	  getID();
        }

        // employeeID is a field and is never reset in this method, so an employee found on an
        // earlier call keeps this condition true; setEmployee may then receive null when the
        // search field is now empty.
        if (this.employeeID != 0){
        	pn.setEmployee((Employee) this.srfEmployee.getPersistentObject());
        }
    }

    // Once a status has been loaded it is applied unless the note already has status 30 or 40;
    // those two statuses are never overwritten here.
    if (this.statusLoaded){
      if (pn.getStatus()==null){
        pn.setStatus(this.status);
      } else {
        if (!pn.getStatus().getCode().equals("30") &&
          !pn.getStatus().getCode().equals("40")){
          pn.setStatus(this.status);
        }
      }
    }

    //here the packing note lines are mapped
    pn.setAllPackingNoteLines(deliveryNoteLinesTable.getTableModel().getDataArray());
    // Notes of origin 6 or 7 are always marked so that no e-mail may be sent.
    if ( pn.getOrigin() == 6 ||
       pn.getOrigin() == 7 )
       pn.setEmailMayBeSent(false);
   // An empty business unit combo keeps the value the note already has instead of clearing it.
   pn.setProcessBU((this.cmbBusinessUnit.getSelectedItem() != null)?(BusinessUnit)this.cmbBusinessUnit.getSelectedItem():pn.getProcessBU());
   pn.setInternalProcessingBU((this.cmbBusinessUnitInternal.getSelectedItem() != null)?(BusinessUnit)this.cmbBusinessUnitInternal.getSelectedItem():pn.getInternalProcessingBU());

           // The invoice business unit is looked up from the customer and the weighing category of
           // the first weights row. When that lookup is skipped, the invBu field from an earlier
           // call is still stored. A null selected customer throws inside the try and goes to the
           // exception handler.
           if (weightsTable != null) {
                 if (weightsTable.getTable() != null) {
                   if (weightsTable.getTableModel().getRowCount()>0) {
                         if (((PackingNoteContainer) weightsTable.getTableModel().getObjectAt(0)) != null) {
                             if (((PackingNoteContainer) weightsTable.getTableModel().getObjectAt(0)).getWeighingCategory() != null) {
                               try {
                                 long wcID = ((PackingNoteContainer) weightsTable.getTableModel().getObjectAt(0)).getWeighingCategory().getID();
                                 long bID = this.srfCustomer.getSelectedCustomer().getID();
                                 long inBUID = ProxyAppServer.getInstance().getCustomerMgr().getInvoiceBUForWeighingCategory(bID, wcID);
                                 invBu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitCodeAndDesc(inBUID);
                               }
                               catch (Exception e) {
                                 ExceptionHandler.handle(e);
                               }

                             }
                         }

                   }
                 }

               }
         pn.setInvoiceBU(invBu);
        pn.setParcelTraceCode(txtParcelNumber.getText());

  }

    private void redisplaySelectedRoute() {
        if (this.cmbRoute.getSelectedItem() != null) {
         this.txtRoute.setText(String.valueOf(((Route)this.cmbRoute.getSelectedItem()).getRouteNumber()) + " " + ((Route)this.cmbRoute.getSelectedItem()).getDescription());
        } else
            this.txtRoute.setText("");
    }




}
