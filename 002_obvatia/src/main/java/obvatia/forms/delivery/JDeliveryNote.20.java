package obvatia.forms.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.scan.MultiReadScanDialog;
import obvatia.forms.scan.PrintCustomerAddressStickerForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.swing.button.JABSRemoveOneButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import javax.swing.JOptionPane;

public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener {

  transient ABSResourceBundle res;

  public JABSDeliveryNoteSearchField srfNumber;

  public JABSCustomerSearchField srfCustomer;
  private RouteComboBox cmbRoute;
  private DepartmentComboBox cmbDepartment;
  public DistributionPointComboBox cmbDistributionPoint;
  private DeliveryPointComboBox cmbDeliveryPoint;
  public JABSDateFieldDelivery dfDeliveryDate;
  private MyJABSRedisplayField txtScannedIn;
  private MyJABSRedisplayField txtScannedOut;
  private MyJABSRedisplayField txtDifference;

  private JABSEmployeeSearchField srfEmployee;

  public JABSRemoveOneButton btnPrevScreen;
  public JABSPrintInvoiceButton btnPrint;
  public JABSButton btnShowContainers;
  public JABSButton btnAddOutScans;
  public JABSButton btnOutScanPool;
  public JABSButton btnPrintAddressStickers;
  private JABSButton btnPrintContainerStickers;
  private JABSButton btnCopyDeliveryNote;
  private JABSButton btnUndoOutScan;
  private JABSButton btnLinkedNotes;


  private MyJABSRedisplayField txtNoteNumber;

  protected DeliveryNoteLinesTable deliveryNoteLinesTable;

  private boolean recordEmployee;

  private Workstation workStation;

  private Customer customer;
  private Customer pnCustomer = null; //saved customer.
  private Stop stop;
  private int stopNumber;
  private RouteControl routeControl;
  private PackingNoteLine pnl = null;
  private BusinessUnit invBu = null;

  boolean containerRecording;
  public PackingNoteContainerTable weightsTable;
  private Status inProgressStatus;
  boolean hasCustomerRouteStops;
  JABSButton btnInvoices;

  boolean containerCompletnessModule;

  CompletnessContainer dialog1;

  private ArrayList<Long> delVarAdded;
  private MultiReadScanDialog multiReadScanDialog;

  private boolean allowSecretEmplyeeNumber;
  private Employee systemUserEmployee;

  private boolean hasInternalCalc;

  private JABSRedisplayField txtCurrentBU1;
  private JABSRedisplayField txtProcessingBU1;
  private JABSRedisplayField txtCurrentBU2;
  private JABSRedisplayField txtProcessingBU2;

  private BusinessUnitComboBox cmbBusinessUnitInternal;
  private BusinessUnitComboBox cmbBusinessUnit;
  private boolean signed;

  private Route prevRoute = null;
  private boolean isSettlementActive = false;

  private JABSButton btnDeliveryNoteBox;

  private boolean dialogOpenedIndividually = false;

  private InvoiceHeader invoiceHeaderShortCut = null;

  protected void makePrintAdressStickerAction() {
    Customer cust = srfCustomer.getSelectedCustomer();
    java.util.HashSet deliveryPoints = new java.util.HashSet();
    deliveryPoints.add(cmbDeliveryPoint.getSelectedItem());

    if (getParentDataEntryForm() instanceof JDataEntryPanel)
      new PrintCustomerAddressStickerForm(((JDataEntryPanel) getParentDataEntryForm()).getParentFrame(),
                                          ((JDataEntryPanel) getParentDataEntryForm()).getParentFrame().getTitle(),
                                          cust, deliveryPoints);

    if (getParentDataEntryForm() instanceof JDataEntryDialog)
      new PrintCustomerAddressStickerForm( (JDataEntryDialog) getParentDataEntryForm(),
                                          ( (JDataEntryDialog) getParentDataEntryForm()).getTitleForm(),
                                          cust, deliveryPoints);
  }


  public void setInvoiceHeaderShortCut(ArrayList<InvoiceHeader> invoices) {

    try {

      // The shortcut is first set to a placeholder header with ID 0, so it is non-null even when
      // there is no current note or the list is empty; processFinished then takes its "clear"
      // branch rather than querying the server.
      invoiceHeaderShortCut = new InvoiceHeader(0L);
      PackingNote pn = (PackingNote) getCurrentObject();
      if (pn == null) {
        return;
      }

      // Only the first invoice in the list is kept as the shortcut; the button is re-enabled when
      // none are found.
      if (invoices != null && invoices.size() > 0) {
        invoiceHeaderShortCut = (InvoiceHeader) invoices.get(0);
        pn.setInvoiceHeaderShortCut(invoiceHeaderShortCut);
        btnInvoices.setEnabled(false);
      }
      else {
        btnInvoices.setEnabled(true);
      }
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }

  }




   /**
    * Runs when the invoice process ends. If no shortcut was set earlier, the invoices for this
    * note are fetched and the first one becomes the shortcut, disabling the invoices button; if a
    * shortcut was already set it is cleared instead, so the next finish fetches again.
    */
   public void processFinished() {

    try {

     if (invoiceHeaderShortCut == null) {
       PackingNote pn = (PackingNote) getCurrentObject();
       if (pn == null) {
         return;
       }
       ArrayList notes = new ArrayList();
       notes.add(pn);
       ArrayList invoices = ProxyAppServer.getInstance().getBillingMgr().getInvoicesToPrintForDeliveryNotes(notes);
       if (invoices != null && invoices.size() > 0) {
         invoiceHeaderShortCut = (InvoiceHeader) invoices.get(0);
         pn.setInvoiceHeaderShortCut(invoiceHeaderShortCut);
         btnInvoices.setEnabled(false);
       }
       else {
         btnInvoices.setEnabled(true);
       }
     }
     else {
       invoiceHeaderShortCut = null;
     }
   }
   catch (Exception e) {
     ExceptionHandler.handle(e);
   }
  }


  /**
   * The invoices button stays disabled while the process runs and is re-enabled only by
   * processFinished when no invoice is found.
   */
  public void processStarted() {
    btnInvoices.setEnabled(false);

  }

  public boolean areDeliveryScansAvailable() {

    PackingNote pn = (PackingNote) getCurrentObject();

    if (pn == null) {
      return false;
    }

    // -1 is passed when the note has no route control, while a missing stop is passed as 0; the
    // two defaults differ and each must stay as the server call expects it.
    long routeControlID = -1;
    if (pn.getRouteControl() != null) {
      routeControlID = pn.getRouteControl().getID();
    }

    long stopID = 0;
    if (pn.getStop() != null) {
      stopID = pn.getStop().getID();
    }

    try {
    // A NullPointerException from any missing header reference (process BU, customer, distribution
    // point, delivery point, workstation department) is treated as "no scans available" rather
    // than reported; only other exceptions reach the handler.
    boolean ret = ProxyAppServer.getInstance().getDeliveryMgr().
                      areDeliveryScansAvailable(pn.getID(),   //lPackingNoteID
                                            pn.getProcessBU().getID(),
                                            pn.getCustomer().getID(),//iCustomerID
                                            pn.getDistributionPoint().getID(), //iDistributionPointID
                                            pn.getDeliveryPoint().getID(), //iDeliveryPointID
                                            routeControlID,
                                            stopID,
                                            workStation.getAddOutscans() == 2 ? -1 : workStation.getPlantDepartment().getID(),
                                            ABSUtil.fromDateToLong(pn.getDeliveryDate()),
                                            !pn.isEmptyPackingNote() && invBu != null ? invBu.getID() : -1
                                            );
        return ret;

  } catch (NullPointerException npe) {
    return false;
  } catch (Exception e) {
    ExceptionHandler.handle(e);
  }

  return false;
  }


  @Override
  public void clearAllFields() {
    // The business unit selections are read before the superclass clear and set back afterwards,
    // so clearing the form does not lose them.
    BusinessUnit buproc = (BusinessUnit)cmbBusinessUnit.getSelectedItem();
    BusinessUnit buinternal = (BusinessUnit)cmbBusinessUnitInternal.getSelectedItem();

    super.clearAllFields();

    pnCustomer = null;

    cmbDepartment.removeAllItems();
    cmbDistributionPoint.removeAllItems();
    cmbDeliveryPoint.removeAllItems();
    cmbRoute.removeAllItems();
    // Refreshes the route display after the route list is emptied so no stale route stays shown.
    redisplaySelectedRoute();

    // keep the business unit selections across the clear
    cmbBusinessUnit.setSelectedItem(buproc);
    cmbBusinessUnitInternal.setSelectedItem(buinternal);
  }


  @Override
  public void reinitialize() {
    super.reinitialize();

    srfCustomer.resetPreviousCustomer();
    dfDeliveryDate.initializeDeliveryCalendarCache();
    dfDeliveryDate.resetCustomerDepartmentAndDistributionPoint();

    if (recordEmployee) {
        try {
          allowSecretEmplyeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
        }
        catch (Exception e) {
          ExceptionHandler.handle(e);
        }
        if (allowSecretEmplyeeNumber) {
          srfEmployee.setAllowAsterix(true);
          srfEmployee.setSearchable(false);
        }
        else {
          srfEmployee.setAllowAsterix(false);
          srfEmployee.setSearchable(true);
        }

        try {
          systemUserEmployee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
        }
        catch (Exception e) {
          ExceptionHandler.handle(e);
        }
        if (getMode() == 1 && systemUserEmployee != null) {
        }
    }

  }

  protected void actionShowContainers() {
    if(dialog1 != null)
    dialog1.dispose();
   dialog1 = new CompletnessContainer(getParentFrame(), this, srfCustomer.getSelectedCustomer().getID());
   dialog1.setVisible(true);
   dialog1.requestFocus();

}

/**
 * Updates the container counters only when both container recording and the completeness module
 * are on. Example: 5 containers on the note with server differences 2 and 3 show out 5, difference
 * 5 and in 10; the containers button is enabled only when the second difference is above 0.
 */
public void fillContainerScanInformation() {

  if (!containerRecording || !containerCompletnessModule) {
    return;
  }
  //check if customer has entry in CUSTOMER table and that he has to check containers
  Customer customer = srfCustomer.getSelectedCustomer();
  if (customer == null) {
    txtScannedIn.setText("");
    txtScannedOut.setText("");
    txtDifference.setText("");
    btnShowContainers.setEnabled(false);
    return;
  }
  // The lookup result is ignored; only whether it throws matters. A customer without a row flagged
  // COMPLETNESSCHECKCONTAINER = Y makes it throw, which blanks the counters and disables the
  // button.
  try {
    ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
        "CUSTOMER",
        "CUSTOMER_ID",
        "CUSTOMER_ID",
        Long.valueOf(customer.getID()),
        "COMPLETNESSCHECKCONTAINER",
        "Y");
  }
  catch (Exception e) {
    txtScannedIn.setText("");
    txtScannedOut.setText("");
    txtDifference.setText("");
    btnShowContainers.setEnabled(false);
    return;
  }

  int scannedOut = 0;
  int difference1 = 0;
  int difference2 = 0;
  ArrayList containers = weightsTable != null?weightsTable.getTableModel().getDataArray():null;
  ArrayList excludeContainers = null;
  if (containers != null) {
    scannedOut = containers.size();
    // In mode 1 the containers already in the table are sent as exclusions so the server does not
    // count them again; otherwise the exclusion list stays null.
    if (getMode() == 1) {
      for (Iterator it = containers.iterator(); it.hasNext(); ) {
        if (excludeContainers == null) {
          excludeContainers = new ArrayList();
        }
        excludeContainers.add(((PackingNoteContainer) it.next()).getContainer().getPrimaryID());
      }
    }
  }
  try {
    ArrayList differences = ProxyAppServer.getInstance().getDeliveryMgr().
        getContainersDifferenceForDeliveryNote(
            customer.getID(),
            excludeContainers);
    // The server list is read as two Integers at positions 0 and 1; if it is null both differences
    // stay 0.
    if (differences != null) {
      difference1 = ( (Integer) differences.get(0)).intValue();
      difference2 = ( (Integer) differences.get(1)).intValue();
    }
  }
  catch (Exception e) {
    ExceptionHandler.handle(e);
  }
  txtScannedOut.setText(scannedOut + "");
  txtDifference.setText(difference1 + difference2 + "");
  txtScannedIn.setText(scannedOut + difference1 + difference2 + "");
  btnShowContainers.setEnabled(difference2 > 0);
}

/**
 * True only when the note's status is the in-progress status and at least one line has delivered
 * an amount greater than or equal to what was to be delivered. A note without status gives false.
 */
private boolean verifyFinishedPacking() {
   ArrayList ar = deliveryNoteLinesTable.getTableModel().getDataArray();
        Iterator it = ar.iterator();
        boolean hasDelivMoreThanOrdered = false;
        while (it.hasNext()) {
          PackingNoteLine pnl = (PackingNoteLine) it.next();

          if (pnl.getDeliveredAmount() >= pnl.getToBeDeliveredAmount()) {
            hasDelivMoreThanOrdered = true;
          }
        }
        try {
          if (((PackingNote) getObject()).getStatus() == null) {
            return false;
          }
          return ( ( (PackingNote) getObject()).getStatus().getID() == inProgressStatus.getID() &&
                  hasDelivMoreThanOrdered);
        }
        catch (Exception ex) {
          ExceptionHandler.handle(ex);
        }
      return false;

  }

  /**
   * Adds the given IDs to the kept list, skipping any already present, so the list never holds
   * duplicates. The list is created on first use.
   */
  public void storeDelVarAdded(ArrayList delvar) {
    Iterator it = delvar.iterator();
    if (delVarAdded == null)
      delVarAdded = new ArrayList();
    while (it.hasNext()) {
      Long delID = (Long)it.next();
      if (delVarAdded.contains(delID) == false)
        delVarAdded.add(delID);
    }

  }

  /**
   * Replaces the list with a new empty one, so getDelVarAdded returns an empty list, not null,
   * after this call.
   */
  public void restoreDelVarAdded() {
    delVarAdded = null;
    delVarAdded =new ArrayList();
  }

  public ArrayList getDelVarAdded() {
    return delVarAdded;
  }


  /**
   * Pending edits are ended and the note is validated and stored before the scan dialog opens; a
   * failed validation stops here so the dialog never opens on an invalid note. A store failure is
   * only reported and the dialog still opens.
   */
  public void actionMultiReadScan() {
    if (isSomethingChanged()) {
      deliveryNoteLinesTable.cancelEditing();
      if (!validateObject(true)) {
        return;
      }
      try {
        store();
      }
      catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
    }


    // Any earlier scan dialog is disposed first so only one stays open.
    if (multiReadScanDialog != null)
      multiReadScanDialog.dispose();
    multiReadScanDialog = new MultiReadScanForDeliveryNoteDialog(getParentFrame(), this, srfCustomer.getSelectedCustomer());

    PackingNote pn = (PackingNote) getCurrentObject();
    try {
      updatePoInfo(pn);
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

  /**
   * Sets the current object directly, bypassing any field mapping the normal setter would do.
   */
  public void setCurrentObjectNoMapping(PersistentObject currentObject) {
    this.currentObject = currentObject;
  }

  public DeliveryNoteLinesTable getDeliveryNoteLinesTable() {
    return deliveryNoteLinesTable;
  }


  /**
   * With no parent form the table takes this form's access level; with a parent at access level 0
   * the table is set to 0 as well. Every action button is then disabled, each null-checked because
   * not every button is always created.
   */
  public void enableDeliveryLinesTableDisableForm() {

    if (getParentDataEntryForm() == null) {
      getDeliveryNoteLinesTable().setAccessLevel( getAccessLevel());
    } else if (getParentDataEntryForm().getAccessLevel() == 0) {
       getDeliveryNoteLinesTable().setAccessLevel(0);
    }

    btnPrevScreen.setVisible(false);

    if (btnPrint != null) {
      btnPrint.setEnabled(false);
    }

    if (btnShowContainers != null) {
      btnShowContainers.setEnabled(false);;
    }
    if (btnOutScanPool != null) {
      btnOutScanPool.setEnabled(false);
    }
    if (btnAddOutScans != null) {
      btnAddOutScans.setEnabled(false);
    }
    if (btnPrintAddressStickers != null) {
      btnPrintAddressStickers.setEnabled(false);
    }
    if (btnCopyDeliveryNote != null) {
      btnCopyDeliveryNote.setEnabled(false);
    }
    if (btnInvoices != null) {
      btnInvoices.setEnabled(false);
    }

    if (btnPrintContainerStickers != null) {
      btnPrintContainerStickers.setEnabled(false);
    }

    if (btnLinkedNotes != null) {
      btnLinkedNotes.setEnabled(false);
    }

    if (btnDeliveryNoteBox != null) {
      btnDeliveryNoteBox.setEnabled(false);
    }

    if (btnUndoOutScan != null) {
      btnUndoOutScan.setEnabled(false);
    }

  }

  public void afterSelectingCustomer(Customer customer) {
    if (customer != null) {
    cmbBusinessUnit.setEnabled(false);
    cmbBusinessUnitInternal.setEnabled(false);
    }
  }


  /**
   * An invoice business unit that carries only an ID has its code and description loaded from the
   * server before being kept; if that load fails the bare unit is kept. The route is refreshed
   * last, after the units are set.
   */
  public void setBusinessUnits(BusinessUnit processBu, BusinessUnit internalBu, BusinessUnit invoiceBu) {
    try {
      if (invoiceBu != null && invoiceBu.getCode() == null) {
        invoiceBu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitCodeAndDesc(invoiceBu.getID());
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    invBu = invoiceBu;

    if (txtProcessingBU1 != null && processBu != null) {
      txtProcessingBU1.setText(processBu.getCode() + " / " + processBu.getDescription());
      txtProcessingBU2.setText(processBu.getCode() + " / " + processBu.getDescription());
    }
    if (txtCurrentBU1 != null && internalBu != null) {
      txtCurrentBU1.setText(internalBu.getCode() + " / " + internalBu.getDescription());
      txtCurrentBU2.setText(internalBu.getCode() + " / " + internalBu.getDescription());
    }
    setRoute();
  }

  /**
   * The note must not be null; its number is read directly.
   */
  public void setPackingNote(PackingNote pn) {

    srfNumber.setPersistentObject(pn);
    txtNoteNumber.setText(Long.toString(pn.getNoteNumber()));
  }

  /**
   * Returns -1 when no note is loaded.
   */
  public long getPackingNoteNumber() {
    return (PackingNote) getObject() != null ? ( (PackingNote) getObject()).
        getNoteNumber() : -1;
  }

  // Sets stop and routeControl of this packing note.
  public void setStopAndRouteControl(PackingNote pn) {

    stop = pn.getStop();
    stopNumber = pn.getStopNumber();
    routeControl = pn.getRouteControl();
  }

  /**
   * Does nothing unless settlement is active. prevRoute keeps the same route from being handled
   * twice; it is reset to null whenever the selection is cleared, so picking that route again asks
   * once more.
   */
  public void actionRouteSelected() {

    if (!isSettlementActive) {
      return;
    }

    if (srfCustomer.getSelectedCustomer() == null) {
      cmbRoute.removeAllItems();
      redisplaySelectedRoute();
      return;
    }

    if (!hasCustomerRouteStops) {
      cmbRoute.removeAllItems();
      cmbRoute.setSelectedItem(null);
      redisplaySelectedRoute();
      prevRoute = null;
      return;
    }
    
    if (cmbRoute.getSelectedItem() == null) {
      return;
    }

    Route route = (Route) cmbRoute.getSelectedItem();

    if (route.equals(prevRoute)) {
      return;
    }

    prevRoute = route;

    try {

      Stop stop = ProxyAppServer.getInstance().getDeliveryMgr().getStopForCustomerForRoute(
          srfCustomer.getSelectedCustomer().getID(),
          route.getID(),
          ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));

      // A stop whose services value is 1 asks for confirmation; answering No clears the route
      // selection.
      if (stop != null && stop.getServices() == 1) {
        int opt = JOptionPane.showConfirmDialog(this,
                                                        res.getString("msgExcludeRegular1") + " " +
                                                        res.getString("msgExcludeRegular2") + " " +
                                                        stop.getStopNumber() + " " +
                                                        res.getString("msgExcludeRegular4"),
                                                        res.getString("msgQuestion"),
                                                        JOptionPane.YES_NO_OPTION);

        if (opt == JOptionPane.NO_OPTION) {
          cmbRoute.setSelectedNullItem();
          redisplaySelectedRoute();
          prevRoute = null;

        }
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

private class PrintConsNotesThread extends Thread {
  String languageCode;
  ArrayList consNotes;
  PrintConsNotesThread(String languageCode, ArrayList consNotes) {
    super();
    this.languageCode = languageCode;
    this.consNotes = consNotes;
  }
  public void run() {
    PrintDeliveryNoteThread.printConsignmentNoteReport(languageCode, consNotes);
  }
}


public void initSignedField() {
 setSignedAction(false);
 signed = false;
}


/**
 * Fills the business unit lists only once; a non-empty processing list means they are already
 * filled. Without internal calculation the current unit is added as an extra item and selected.
 */
protected void headerControlDefaults() {
  if (cmbBusinessUnit.getItemCount() > 0) {
    return;
  }

  if (hasInternalCalc) {
  cmbBusinessUnit.refresh();
  cmbBusinessUnit.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
  }
  else {
    cmbBusinessUnit.refreshExtraObjectAndSelect(ABSSettings.getCurrentBusinessUnit());
  }

  cmbBusinessUnitInternal.refresh();
}

/**
 * With internal calculation, saved selections are loaded first and the internal unit is cleared
 * only when nothing was saved; its change handler runs before the processing one.
 */
public void restoreDefaultSelections() {

  if (hasInternalCalc) {
    boolean alreadySaved = loadSelections();
    if(!alreadySaved) {
      cmbBusinessUnitInternal.setSelectedNullItem();
    }
    internalBusinessUnitChanged();
  }
  processingBusinessUnitChanged();

  dialogOpenedIndividually = true;
}




}
