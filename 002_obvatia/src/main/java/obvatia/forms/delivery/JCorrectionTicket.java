/*
 * Swing form that creates, edits and cancels a correction packing note, which can point back to an
 * earlier delivery note that it corrects. jbInit builds the widgets once. mapObjectToScreen fills
 * them from a PackingNote, mapScreenToObject writes them back, and create, store, load and remove
 * pass the note to the delivery manager on the app server. Picking the corrected note, customer,
 * department or distribution point runs action methods that refill the dependent combos, copy
 * business units and lock or unlock fields, and rows in the products or weights table lock the
 * header fields. Module flags and settings read in jbInit decide which widgets exist, how they are
 * laid out and which date and confirmation checks validateObject applies.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SystemSettingValue;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.TableModelEvent;

/**
 * Presentation object whose current object is cast to PackingNote throughout; the constructor
 * installs an empty one.
 */
public class JCorrectionTicket extends JABSPresentationObject
{
  //fields
  private static final long serialVersionUID = 1L;
  /**
   * Loaded at the start of jbInit; every label, title and message text on the form comes from this
   * bundle.
   */
  private transient ABSResourceBundle res;
  //objects contained in the presentation object
  JLabel lblNumber;
  /**
   * Search field for opening an existing correction ticket by number; jbInit sets its filters, and
   * the constructor's listener runs actionDeliveryNoteSelected when it fires.
   */
  JABSDeliveryNoteSearchField srfNumber;
  JLabel lblCorrectionDate;
  JABSDateField txtCorrectionDate;
  JLabel lblStatus;
  JABSRedisplayField txtStatus;
  JLabel lblCorrectionReasonCode;
  ReasonCodeComboBox cmbCorrectionReasonCode;
  JLabel lblCustomer;
  JABSCustomerSearchField srfCustomer;
  JLabel lblDepartment;
  DepartmentComboBox cmbDepartment;
  JLabel lblDistributionPoint;
  DistributionPointComboBox cmbDistributionPoint;
  JLabel lblRemark;
  JABSStringTextField txtRemark;
  JLabel lblCorrectionFor;
  /**
   * The note being corrected. When it fires, the constructor's listener runs checkCorrectedNote,
   * actionDeliveryNoteSelected and actionCorrectedNoteSelected in that order, and most enable
   * rules below depend on whether it holds a note.
   */
  JABSDeliveryNoteSearchField srfCorrectionNumber;
  JLabel lblDeliveryDate;
  /**
   * Shows the corrected note's delivery date; mapObjectToScreen disables it, and create and store
   * copy it into the note only when changeDate is set.
   */
  JABSDateField dfDeliveryDate;
  PackingNoteLinesTable productsTable;
  /**
   * Cleared by mapObjectToScreen and set by setPrintPressed; while it is false, validateObject
   * asks for confirmation on notes with status code 10 or 20.
   */
  boolean printPressed;
  //containers
  boolean containerRecording, recordWeight;
  /**
   * Passed to weightsTable as its number of decimals; defaults to 2 when the setting cannot be
   * read.
   */
  private int noOfDecimals;
  private boolean processed;//status | processed > don't allow editing
  PackingNoteContainerTable weightsTable;
  /**
   * prevDistribPointID is the distribution point whose remark was last copied into txtRemark, so
   * refreshRemarkFromDPoint replaces the remark only when a different point is picked.
   */
  long createdObjectID = -1, prevDistribPointID = -1;
  /**
   * Cleared at the start of each validateObject and set only when the user accepts the delivery
   * date change; create and store read it afterwards.
   */
  boolean changeDate;
  /**
   * defaultAccessLevel is captured in the constructor and given back to the toolbars by
   * adjustButtonsAndAccessLevel. settingDelNoteHistoryConsult defaults to 1: value 1 rejects
   * correction dates before today, 2 rejects dates more than seven days back, and 3 only widens
   * the delivery date prompt in validateObject.
   */
  private int defaultAccessLevel, settingDelNoteHistoryConsult;

  /**
   * True only when the plant has the INTERNALCALC module and the database setting for an overall
   * unique garment id is on; when false the business unit combos and labels are never created.
   */
  private boolean hasInternalCalcAndOverallUniqueID;
  /**
   * Set from the CORRECTIONDELIVERYHISTORY module; it makes the reason code combo mandatory and is
   * the only case in which jbInit adds that combo to the layout.
   */
  private boolean hasCorrectionDeliveryHistory;

  // Internal BU components
  private JLabel lblInternalBU;
  /**
   * The business unit labels and combos below exist only when hasInternalCalcAndOverallUniqueID is
   * true.
   */
  private JLabel lblProcessingBU;
  private BusinessUnitComboBox cmbProcessingBU;
  private BusinessUnitComboBox cmbInternalBU;
  /**
   * internalBu, processBu and invoiceBu mirror the chosen business units;
   * actionProcessingBUSelected and actionInternalBUSelected compare them with the combo selection
   * and return early when nothing changed.
   */
  private BusinessUnit internalBu = null;
  private BusinessUnit processBu = null;
  private BusinessUnit invoiceBu = null;
  /**
   * True while mapObjectToScreen runs, so that actionCustomerSelected keeps the business units
   * loaded with the note instead of working them out again from customer activities.
   */
  private boolean fromMapObjectToScreen = false;
  /**
   * The last correction/corrected id pair that checkCorrectedNote sent to the server; -1 means no
   * pair. Load, create and store reset both fields, so the next selection is checked again.
   */
  private long prevCorrectionNoteId = -1;
  private long prevCorrectedNoteId = -1;
  /**
   * Only the value 1 has an effect here: it turns on the server check in checkCorrectedNote and
   * the date lock in enableDisableDeliveryDate.
   */
  @SystemSettingValue(settingCode = "CORRECTIONTICKETRESTRICT")
  private int correctionTicketRestricSysSetting;
  // exclude from consignment note checkbox
  private JABSCheckBox cbExcludeFromConsignmentNote;

  /**
   * Nothing in this constructor creates srfNumber or srfCorrectionNumber, so they must already be
   * non-null when the listeners are attached.
   */
  public JCorrectionTicket()
  {
    PackingNote pn = new PackingNote();
    setCurrentObject(pn);
    srfNumber.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionDeliveryNoteSelected();
      }
    });
    // checkCorrectedNote runs first because it may clear the field, and the two calls after it
    // must then see the cleared state.
    srfCorrectionNumber.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        checkCorrectedNote();
        actionDeliveryNoteSelected();
        actionCorrectedNoteSelected();
      }
    });
    // Taken after setCurrentObject, so it records the access level the form has at construction;
    // adjustButtonsAndAccessLevel falls back to this value.
    defaultAccessLevel = getAccessLevel();
  }

  public void actionDestroy()
  {
    super.actionDestroy();
  }

  /**
   * The server call returns the new id, which is written back to the note and kept in
   * createdObjectID. The verification cache is then cleared.
   */
  public void create() throws Exception
  {
    PackingNote po = (PackingNote) getCurrentObject();
    // The corrected note's delivery date replaces the note's date only when the user accepted the
    // change during validateObject.
    if(changeDate)
    {
      po.setDeliveryDate(dfDeliveryDate.getSQLDate());
    }
    if(containerRecording || recordWeight)
    {
      po.setAllPNContainers(weightsTable.getTableModel().getDataArray());
    }
    // hasInternalCalcAndOverallUniqueID is passed through so the server call receives the same
    // module state the form used.
    po.setID(ProxyAppServer.getInstance().getDeliveryMgr().addCorrectionPackingNote(po, hasInternalCalcAndOverallUniqueID));
    createdObjectID = po.getID();
    prevCorrectionNoteId = -1;
    prevCorrectedNoteId = -1;
  }

  /**
   * Clears the verification cache before fetching the note, with true as the second argument, so a
   * freshly loaded note is checked again when its corrected note is picked.
   */
  public PersistentObject load(long id) throws Exception
  {
    prevCorrectionNoteId = -1;
    prevCorrectedNoteId = -1;
    return ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(id, true);
  }

  /**
   * Passes the current note to cancelCorrectionTicket.
   */
  public void remove() throws Exception
  {
    ProxyAppServer.getInstance().getDeliveryMgr().cancelCorrectionTicket((PackingNote) getCurrentObject());
  }

  /**
   * Same steps as create, except that the note is sent to updatePackingNote with true.
   */
  public void store() throws Exception
  {
    PersistentObject po = getCurrentObject();
    if(containerRecording || recordWeight)
    {
      ((PackingNote) po).setAllPNContainers(weightsTable.getTableModel().getDataArray());
    }
    if(changeDate)
    {
      ((PackingNote) po).setDeliveryDate(dfDeliveryDate.getSQLDate());
    }
    ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNote(po, true);
    prevCorrectionNoteId = -1;
    prevCorrectedNoteId = -1;
  }

  /**
   * Copies the header, corrected note, reason code, lines and containers into the note. Returns at
   * once for a null note.
   */
  protected void mapScreenToObject(PersistentObject po)
  {
    PackingNote pn = (PackingNote) po;
    if(pn == null)
      return;
    pn.setDeliveryDate(txtCorrectionDate.getSQLDate());
    //add customer/department/distribution point
    DistributionPoint dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();
    // With no distribution point only the date has been written; remark, corrected note, reason
    // code, lines and containers are left as they were.
    if(dp == null)
    {
      return;
    }
    // The selected DistributionPoint object itself is changed: its department becomes the combo's
    // department, and that department's customer becomes the searched customer, so the note gets a
    // matching customer, department and point.
    dp.setDepartment((Department) cmbDepartment.getSelectedItem());
    if(dp.getDepartment() != null)//if no department, client could have created distrib point map for full customer
    {
      dp.getDepartment().setCustomer((Customer) srfCustomer.getPersistentObject());
    }
    pn.setDistributionPoint(dp);

    pn.setRemark(txtRemark.getText());

    // With a corrected note, its number, free-of-charge reason and id are copied. Without one,
    // number and id become 0 and the free-of-charge reason is left untouched.
    if(srfCorrectionNumber.getPersistentObject() != null)
    {
      pn.setCorrectedNoteNumber(((PackingNote) srfCorrectionNumber.getPersistentObject()).getNoteNumber());
      pn.setFreeOfChargeReason(((PackingNote) srfCorrectionNumber.getPersistentObject()).getFreeOfChargeReason());      
      pn.setCorrectionForNoteID(srfCorrectionNumber.getPersistentObject().getID());
    }
    else
    {
      pn.setCorrectedNoteNumber(0);
      pn.setCorrectionForNoteID(0);
    }
    pn.setCorrectionReasonCode((ReasonCode) cmbCorrectionReasonCode.getSelectedItem());
    pn.setCorrectConsignmentNote(cbExcludeFromConsignmentNote.isSelected());
    // Modes 1 and 6 count as add mode for the line flag rule below.
    boolean addMode = (getMode() == 1 || getMode() == 6);
    //add lines
    pn.setAllPackingNoteLines(productsTable.getTableModel().getDataArray());
    if(pn.getAllPackingNoteLines() != null)
    {
      Iterator it = pn.getAllPackingNoteLines().iterator();
      PackingNoteLine pnl = null;
      while(it.hasNext())
      {
        pnl = (PackingNoteLine) it.next();
        pnl.setPackingNote(pn);
        if(!addMode&&pnl.getDbFlag()=='I')
        {
          // outside add mode, inserted lines are flagged as updates
          pnl.setDbFlag('X');
        }
      }
    }
    // Containers are tagged with the note's id. In mode 1 mapObjectToScreen set that id to 0, so
    // at this point they carry 0.
    if(containerRecording || recordWeight)
    {
      pn.setAllPNContainers(weightsTable.getTableModel().getDataArray());
      if(pn.getAllPNContainers() != null)
      {
        Iterator itp = pn.getAllPNContainers().iterator();
        PackingNoteContainer pnc = null;
        while(itp.hasNext())
        {
          pnc = (PackingNoteContainer) itp.next();
          pnc.setPackingNoteID(pn.getID());
        }
      }
    }
  }

  /**
   * Fills every widget from the note and brings the dependent combos, tables, enable states and
   * business units in line with it. The fromMapObjectToScreen flag is set for the whole run.
   */
  protected void mapObjectToScreen(PersistentObject po)
  {
    fromMapObjectToScreen = true;
    printPressed = false;
    processed = false;
    PackingNote pn = (PackingNote) po;
    // A null note only clears the customer and lets actionCustomerSelected empty the dependent
    // combos.
    if(pn == null)
    {
      srfCustomer.setPersistentObject(null);
      actionCustomerSelected();
      return;
    }
    // In mode 1 the note is set up as a fresh ticket: today's date, sequence 1, status code 20
    // with a localized factory description, id 0, and a cleared, disabled number field.
    if(getMode() == 1)
    {
      pn.setDeliveryDate(new java.sql.Date(System.currentTimeMillis()));
      pn.setSequenceNumber((byte) 1);
      Status status = new Status();
      status.setCode("20");
      status.setFactoryDescription(res.getString("status_FactoryDescription"));
      pn.setStatus(status);
      srfNumber.setEnabled(false);
      srfNumber.clearField();
      pn.setID(0);
    }
    txtRemark.setText(pn.getRemark());
    cmbCorrectionReasonCode.setSelectedItem(pn.getCorrectionReasonCode());
    txtCorrectionDate.setDate(pn.getDeliveryDate());
    if(pn.getStatus() != null)
    {
      // A missing description for the current language raises NullPointerException, which falls
      // back to the status's factory description.
      try
      {
        txtStatus.setText(pn.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      }
      catch(NullPointerException e)
      {
        txtStatus.setText(pn.getStatus().getFactoryDescription());
      }
    }
    PersistentObject obj = null;
    // The corrected note is looked up by number only when the number is positive; otherwise the
    // field is cleared by passing null.
    if(pn.getCorrectedNoteNumber() > 0)
    {
      obj = srfCorrectionNumber.getPersistentObjectForCode(pn.getCorrectedNoteNumber() + "");
    }
    srfCorrectionNumber.setPersistentObject(obj);
    // Date field, wizard buttons and customer lock follow the corrected note before the customer
    // cascade below runs.
    actionDeliveryNoteSelected();
    enableDisableDeliveryDate();
    enableDisableExcludeFromConsignmentNote();
    // In mode 1, when the checkbox was enabled, it starts ticked only if the note has no
    // consignment note id (0 or less); otherwise it shows the stored flag.
    if (getMode() == 1 && cbExcludeFromConsignmentNote.isEnabled())
    {
        cbExcludeFromConsignmentNote.setSelected(pn.getConsignmentNoteID() <= 0);
    }
    else
    {
        cbExcludeFromConsignmentNote.setSelected(pn.isCorrectConsignmentNote());
    }        
    dfDeliveryDate.setEnabled(false);
    if(containerRecording || recordWeight)
    {
      weightsTable.populate(pn.getAllPNContainers());
      // The weights table takes the form's access level only while the note has no invoice header
      // shortcut and has status code 10 or 20; otherwise it is set to level 1.
      if(pn.getStatus() != null && pn.getInvoiceHeaderShortCut() == null && (pn.getStatus().getCode().equals("10") ||
                                                                             pn.getStatus().getCode().equals("20")))
      {
        weightsTable.setAccessLevel(getAccessLevel());
      }
      else
      {
        weightsTable.setAccessLevel(1);
      }
      // The title names weighing, containers or both, depending on which recording modes are on.
      if(containerRecording && recordWeight)
      {
        weightsTable.setTitle(res.getString("titleWeighingContainers"));
      }
      else if(recordWeight)
      {
        weightsTable.setTitle(res.getString("titleWeighing"));
      }
      else
      {
        weightsTable.setTitle(res.getString("titleContainers"));
      }
    }
    // Customer, department and point are set in cascade order, because each action call refills
    // the next combo before its selection is set.
    srfCustomer.setPersistentObject(pn.getCustomer());
    actionCustomerSelected();
    cmbDepartment.setSelectedItem(pn.getDepartment());
    actionDepartmentSelected();
    cmbDistributionPoint.setSelectedItem(pn.getDistributionPoint());
    if(pn.getDistributionPoint() == null)
    {
      prevDistribPointID = -1;
    }
    else
    {
      prevDistribPointID = pn.getDistributionPoint().getID();
    }
    // Lines are loaded except for id -1 or a new mode 1 note with id 0; for example a mode 1 note
    // with id 0 leaves the products table empty.
    if(pn.getID() != -1 && !(pn.getID() == 0 && getMode() == 1))
    {
      productsTable.populate(pn);
    }
    else
      productsTable.getTableModel().setDataArray(null);
    productsTable.refreshPrintButton();
    productsTableChanged();
    // The note counts as processed once it has an invoice header shortcut or status code 30; the
    // weights table uses this later.
    processed = pn.getInvoiceHeaderShortCut() != null || (pn.getStatus() != null && pn.getStatus().getCode().equals("30"));
    adjustButtonsAndAccessLevel();
    // re-set bu's
    setBusinessUnits(pn.getProcessBU(), pn.getInternalProcessingBU(), pn.getInvoiceBU());
    if(hasInternalCalcAndOverallUniqueID)
    {
      cmbProcessingBU.setEnabled(false);
      cmbInternalBU.setEnabled(false);
    }
    fromMapObjectToScreen = false;
  }

  /**
   * Same as productsTableChanged(false), so cell editing is started on the selected row.
   */
  public void productsTableChanged()
  {
    productsTableChanged(false);
  }

  /**
   * Reacts to the combined row count of both tables. With rows, the corrected note and business
   * units are locked and the cell in model column 6 of the selected row is selected and, unless
   * cancelEditing, put into editing.
   */
  public void productsTableChanged(boolean cancelEditing)
  {
    int rec = productsTable.getTableModel().getRowCount();
    productsTable.getTable().setNextRowOnEnter(false);
    if(containerRecording || recordWeight)
    {
      rec += weightsTable.getTableModel().getRowCount();
    }
    if(rec > 0)
    {
      srfCorrectionNumber.setEnabled(false);
      productsTable.getTable().setNextRowWhenStopEdit(false);
      int row = productsTable.getTable().getSelectedRow();
      // Model column 6 is converted to its view index, so the same column is reached even if the
      // user moved columns.
      int column = productsTable.getTable().convertColumnIndexToView(6);
      productsTable.getTable().setColumnSelectionInterval(column, column);
      productsTable.getTable().setRowSelectionInterval(row, row);
      if(!cancelEditing)
      {
        productsTable.getTable().editCellAt(row, column);
      }
      if(hasInternalCalcAndOverallUniqueID)
      {
        cmbProcessingBU.setEnabled(false);
        cmbInternalBU.setEnabled(false);
      }
    }
    else
    {
      // With no rows left, the corrected note can be changed again unless the mode is 3 or the
      // access level is not 0.
      srfCorrectionNumber.setEnabled(getMode() != 3 && getAccessLevel() == 0);
      if(hasInternalCalcAndOverallUniqueID)
      {
        // The business unit combos open only at access level 0, in mode 1, with a customer, and
        // only when there is more than one entry. For example, a customer with a single processing
        // unit leaves that combo disabled.
        boolean enableCmbBUs = (getAccessLevel() == 0 && 
                                getMode() == 1 &&
                                srfCustomer.getPersistentObject() != null);
        cmbProcessingBU.setEnabled(enableCmbBUs && cmbProcessingBU.getDataArray() != null && cmbProcessingBU.getDataArray().size() > 1);
        cmbInternalBU.setEnabled(enableCmbBUs && cmbInternalBU.getDataArray() != null && cmbInternalBU.getDataArray().size() > 1);
      }
    }
  }

  /**
   * Builds the form once. Module flags and settings are read first, because the search filters,
   * the optional widgets and the layout depend on them.
   */
  protected void jbInit()
  {
    res = ABSResourceBundle.getBundle("CorrectionTicket_Res"); //NOI18N
    hasInternalCalcAndOverallUniqueID = false;
    try
    {
      // Both the module and the database setting are required. If either lookup throws, the error
      // is reported and the flag stays false.
      hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") &&
              ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }
    hasCorrectionDeliveryHistory = false;
    try
    {
      hasCorrectionDeliveryHistory = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CORRECTIONDELIVERYHISTORY");
    }
    catch(Exception e)
    {
      // A failure here is only logged, and the correction history features stay off.
      ExceptionHandler.handleWithLogOnly(e, e.getMessage()); //only log
    }
    lblNumber = new JLabel();
    lblNumber.setText(res.getString("lblNumber_Text"));
    srfNumber = new JABSDeliveryNoteSearchField();
    srfNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    srfNumber.setFilterForOriginCorrectionTicket(true);
    srfNumber.setFilterForOriginNOTCorrectionTicket(false);
    srfNumber.setFilterForPackingNotes(false);
    srfNumber.setTitle(res.getString("srfNumber_Title") + " ");
    srfNumber.setFilterForBusinessUnit(true);
    // Both branches turn off the plain business unit filter. With internal calc, notes whose
    // internal processing unit is the current one are also matched.
    if(hasInternalCalcAndOverallUniqueID)
    {
      srfNumber.setFilterForBusinessUnit(false);
      srfNumber.setFilterForProcessingOrInvoiceingOrInternalBU(ABSSettings.getCurrentBusinessUnit().getID());
    }
    else
    {
      srfNumber.setFilterForBusinessUnit(false);
      srfNumber.setFilterForProcessingOrInvoiceingBU(ABSSettings.getCurrentBusinessUnit().getID());
    }
    srfNumber.setNotNull(false);
    srfNumber.setShowInactiveCustomers(true);
    lblNumber.setLabelFor(srfNumber);
    lblCorrectionDate = new JLabel();
    lblCorrectionDate.setText(res.getString("lblCorrectionDate_Text"));
    txtCorrectionDate = new JABSDateField();
    // Checks the correction date against the history setting whenever it changes, and enables or
    // disables the table buttons to match.
    txtCorrectionDate.addDateChangeListener(new DateChangeListener()
    {
      public void dateChanged(DateChangeEvent evt)
      {
        Date today = new Date(System.currentTimeMillis());
        Date dateWeekBack = ABSUtil.getDatePlusDays(today, -7);

        // The error dialog appears only while the date field is enabled. Example with setting 2 on
        // day 15: day 7 is before day 8, one week back, so the error shows; day 8 passes.
        if(txtCorrectionDate.isEnabled() && settingDelNoteHistoryConsult == 1 &&
           ABSUtil.compareSQLDates(txtCorrectionDate.getSQLDate(), today) < 0)
        {
          JOptionPane.showMessageDialog(getParent(), res.getString("msgDeliveryDate"), res.getString("msgError"),
                                        JOptionPane.ERROR_MESSAGE);
        }
        else if(txtCorrectionDate.isEnabled() && settingDelNoteHistoryConsult == 2 &&
                ABSUtil.compareSQLDates(txtCorrectionDate.getSQLDate(), dateWeekBack) < 0)
        {
          JOptionPane.showMessageDialog(getParent(), res.getString("msgDeliveryDateGreaterThen") + " " + dateWeekBack, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        }

        // Button enabling follows the same date rule, but it is applied even when the date field
        // is disabled.
        if(txtCorrectionDate != null && productsTable != null && evt.getSource() == txtCorrectionDate)
        {
          if((settingDelNoteHistoryConsult == 1 && ABSUtil.compareSQLDates(txtCorrectionDate.getSQLDate(), today) <
             0) ||
             (settingDelNoteHistoryConsult == 2 && ABSUtil.compareSQLDates(txtCorrectionDate.getSQLDate(), dateWeekBack) <
              0))
          {
            productsTable.enableButtons(false);
            if(weightsTable != null)
            {
              weightsTable.enableDisableButton(false);
            }
          }
          else
          {
            productsTable.enableButtons(true);
            if(weightsTable != null)
            {
              weightsTable.enableDisableButton(true);
            }
          }
        }
      }
    });
    lblCorrectionDate.setLabelFor(txtCorrectionDate);
    lblStatus = new JLabel();
    lblStatus.setText(res.getString("lblStatus_Text"));
    txtStatus = new JABSRedisplayField();
    txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblStatus.setLabelFor(txtStatus);
    lblCustomer = new JLabel();
    lblCustomer.setText(res.getString("lblCustomer_Text"));
    srfCustomer = new JABSCustomerSearchField();
    // With internal calc, customers are matched on their default, processing, invoicing or
    // internal business unit instead of the plain business unit filter.
    if(hasInternalCalcAndOverallUniqueID)
    {
      srfCustomer.setFilterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId(ABSSettings.getCurrentBusinessUnit().getID());
    }
    else
    {
      srfCustomer.setFilterForBusinessUnit(true);
    }
    srfCustomer.setNotNull(true);
    srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    srfCustomer.getAccessibleContext().setAccessibleName(lblCustomer.getText());
    lblCustomer.setLabelFor(srfCustomer);
    srfCustomer.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionCustomerSelected();
      }
    });
    srfCustomer.setFilterForActive(true);
    srfCustomer.setColorInactiveIfDisabled(true);
    srfCustomer.setRememberLastCustomer(true);
    srfCustomer.setChangeBackgroundColorOnInactive(true);
    srfCustomer.setShowInactiveWarnings(true);
    srfCustomer.setShowInstructions(true, getParentFrame(), false, "CorrectionTicket"); //NOI18N
    lblDepartment = new JLabel();
    lblDepartment.setText(res.getString("lblDepartment_Text"));
    cmbDepartment = DepartmentComboBox.createComboBox();
    cmbDepartment.setNotNull(true);
    cmbDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDepartment.setLabelFor(cmbDepartment);
    cmbDepartment.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionDepartmentSelected();
      }
    });
    lblDistributionPoint = new JLabel();
    lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));
    cmbDistributionPoint = DistributionPointComboBox.createComboBox();
    cmbDistributionPoint.setNotNull(true);
    cmbDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDistributionPoint.setLabelFor(cmbDistributionPoint);
    cmbDistributionPoint.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionDistributionPointSelected();
      }
    });
    lblRemark = new JLabel();
    lblRemark.setText(res.getString("lblRemark_Text"));
    txtRemark = new JABSStringTextField();
    // The remark holds at most 80 characters.
    txtRemark.setNoOfChars(80);
    txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblRemark.setLabelFor(txtRemark);
    lblCorrectionFor = new JLabel();
    lblCorrectionFor.setText(res.getString("lblCorrectionFor_Text"));
    srfCorrectionNumber = new JABSDeliveryNoteSearchField();
    srfCorrectionNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    // The corrected note's filters use printed notes and origins other than sales orders, and the
    // same business unit split as srfNumber.
    srfCorrectionNumber.setFilterForOutStandingNotes(false);
    srfCorrectionNumber.setFilterForPackingNotes(false);
    srfCorrectionNumber.setFilterForPrintedNotes(true);
    srfCorrectionNumber.setFilterForOriginNOTSalesOrder(true);
    if(hasInternalCalcAndOverallUniqueID)
    {
      srfCorrectionNumber.setFilterForBusinessUnit(false);
      srfCorrectionNumber.setFilterForProcessingOrInvoiceingOrInternalBU(ABSSettings.getCurrentBusinessUnit().getID());
    }
    else
    {
      srfCorrectionNumber.setFilterForBusinessUnit(false);
      srfCorrectionNumber.setFilterForProcessingOrInvoiceingBU(ABSSettings.getCurrentBusinessUnit().getID());
    }
    srfCorrectionNumber.setNotNull(false);
    srfCorrectionNumber.setShowInactiveCustomers(true);
    lblCorrectionFor.setLabelFor(srfCorrectionNumber);

    lblDeliveryDate = new JLabel();
    lblDeliveryDate.setText(res.getString("lblDeliveryDate"));
    dfDeliveryDate = new JABSDateField();
    lblDeliveryDate.setLabelFor(dfDeliveryDate);

    lblCorrectionReasonCode = new JLabel();
    lblCorrectionReasonCode.setText(res.getString("lblCorrectionReasonCode_Text"));
    cmbCorrectionReasonCode = ReasonCodeComboBox.createComboBox(true, "CorrectionTicket"); //NOI18N
    cmbCorrectionReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblCorrectionReasonCode.setLabelFor(cmbCorrectionReasonCode);
    // The reason code is mandatory only with the correction history module, which is also the only
    // case in which it is laid out.
    cmbCorrectionReasonCode.setNotNull(hasCorrectionDeliveryHistory);

    // Any row in the products table locks customer, department, distribution point and business
    // units. An empty table unlocks them again only for a note whose status code is not 30 while
    // the parent is in mode 1 or 2.
    productsTable = new PackingNoteLinesTable(this)
    {
      public void tableChanged(TableModelEvent e)
      {
        super.tableChanged(e);
        if(tableModel.getRowCount() > 0)
        {
          srfCustomer.setEnabled(false);
          cmbDepartment.setEnabled(false);
          cmbDistributionPoint.setEnabled(false);
          if(hasInternalCalcAndOverallUniqueID)
          {
            cmbProcessingBU.setEnabled(false);
            cmbInternalBU.setEnabled(false);
          }
        }
        else
        {
          PackingNote pn = (PackingNote) JCorrectionTicket.this.getObject();
          if(pn != null && pn.getStatus() != null && !pn.getStatus().getCode().equals("30") && (getParentPresentationObject().getMode() == 2 || getParentPresentationObject().getMode() == 1))
          {
            srfCustomer.setEnabled(true);
            cmbDepartment.setEnabled(true);
            cmbDistributionPoint.setEnabled(true);
            if(hasInternalCalcAndOverallUniqueID)
            {
              boolean enableCmbBUs = (getAccessLevel() == 0 && 
                                      getMode() == 1 &&
                                      srfCustomer.getPersistentObject() != null);
              cmbProcessingBU.setEnabled(enableCmbBUs && cmbProcessingBU.getDataArray() != null && cmbProcessingBU.getDataArray().size() > 1);
              cmbInternalBU.setEnabled(enableCmbBUs && cmbInternalBU.getDataArray() != null && cmbInternalBU.getDataArray().size() > 1);
            }
          }
        }
      }

      // Gives the table the form's internal calc flag.
      protected boolean hasInternalCalcAndOverallUniqueID()
      {
        return hasInternalCalcAndOverallUniqueID;
      }
    };
    productsTable.setPreferredSize(new Dimension(400, 250));

    // Both default to false. Each lookup has its own try, so one failure does not skip the other.
    boolean containerModule = false, containerRecordingActive = false;
    try
    {
      containerModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT"); //NOI18N
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }
    try
    {
      containerRecordingActive = ProxyAppServer.getInstance().getBooleanSettingValue("CONTAINERRECORDINGACTIVE"); //NOI18N
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }
    noOfDecimals = 2;
    try
    {
      // The manual weight input setting overrides the default of 2 decimals.
      noOfDecimals = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHTDECIMALSMANUALINPUT"); //NOI18N
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex, res.getString("msgError_getting")); //NOI18N
    }
    settingDelNoteHistoryConsult = 1;
    try
    {
      settingDelNoteHistoryConsult = ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult();
    }
    catch(Exception ex)
    {
      ExceptionHandler.handle(ex, res.getString("msgError_getting")); //NOI18N
    }
    // Container recording needs the KNT module, the CONTAINERRECORDINGACTIVE setting and
    // workstation permission to scan containers. Weight recording depends only on a workstation
    // setting.
    containerRecording = containerModule && containerRecordingActive && ABSSettings.getWorkstationSettings().isAllowScanContainers();
    recordWeight = ABSSettings.getWorkstationSettings().isDelNoteRecordWeight();
    if(containerRecording || recordWeight)
    {
      // Same lock and unlock rules as the products table, plus the corrected note field, which is
      // reopened only when the mode is not 3 and the access level is 0.
      weightsTable = new PackingNoteContainerTable(this, containerRecording, recordWeight)
      {
        public void tableChanged(TableModelEvent e)
        {
          super.tableChanged(e);
          if(tableModel.getRowCount() > 0)
          {
            srfCustomer.setEnabled(false);
            cmbDepartment.setEnabled(false);
            cmbDistributionPoint.setEnabled(false);
            srfCorrectionNumber.setEnabled(false);
            if(hasInternalCalcAndOverallUniqueID)
            {
              cmbProcessingBU.setEnabled(false);
              cmbInternalBU.setEnabled(false);
            }
          }
          else
          {
            PackingNote pn = (PackingNote) JCorrectionTicket.this.getObject();
            if(pn != null && pn.getStatus() != null && !pn.getStatus().getCode().equals("30") && (getParentPresentationObject().getMode() == 2 || getParentPresentationObject().getMode() == 1))
            {
              srfCustomer.setEnabled(true);
              cmbDepartment.setEnabled(true);
              cmbDistributionPoint.setEnabled(true);
              srfCorrectionNumber.setEnabled((getParentPresentationObject().getMode() != 3 && getAccessLevel() == 0));
              if(hasInternalCalcAndOverallUniqueID)
              {
                boolean enableCmbBUs = (getAccessLevel() == 0 && 
                                        getMode() == 1 &&
                                        srfCustomer.getPersistentObject() != null);
                cmbProcessingBU.setEnabled(enableCmbBUs && cmbProcessingBU.getDataArray() != null && cmbProcessingBU.getDataArray().size() > 1);
                cmbInternalBU.setEnabled(enableCmbBUs && cmbInternalBU.getDataArray() != null && cmbInternalBU.getDataArray().size() > 1);
              }
            }
          }
        }

        // Reports true, so the container table behaves as a correction table.
        public boolean isUsedForCorrection()
        {
          return true;
        }
      };
      weightsTable.setNoDecimals(noOfDecimals);
      weightsTable.setPreferredSize(new Dimension(400, 115));
    }
    // exclude from consignment note checkbox
    cbExcludeFromConsignmentNote = new JABSCheckBox(res.getString("cbExcludeFromCNLabel2"));
    cbExcludeFromConsignmentNote.setEnabled(false);    
    cbExcludeFromConsignmentNote.addActionListener(ev -> actionExcludeFromConsignmentNote());

    // The print button must exist before the layout below fetches it as toolbar option 64.
    productsTable.createPrintButton();
    if(hasInternalCalcAndOverallUniqueID)
    {
      lblInternalBU = new JLabel();
      lblInternalBU.setText(res.getString("lblCurrentBU_Text"));
      lblProcessingBU = new JLabel();
      lblProcessingBU.setText(res.getString("lblProcessingBU_Text"));

      cmbInternalBU = new BusinessUnitComboBox();
      cmbInternalBU.setNotNull(true);
      cmbInternalBU.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      cmbInternalBU.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          actionInternalBUSelected();
        }
      });
      lblInternalBU.setLabelFor(cmbInternalBU);

      cmbProcessingBU = new BusinessUnitComboBox();
      cmbProcessingBU.setNotNull(true);
      cmbProcessingBU.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      cmbProcessingBU.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          actionProcessingBUSelected();
        }
      });
      lblProcessingBU.setLabelFor(cmbProcessingBU);
    }

    // Grid placement follows ABSGridBagPanel's arguments. The reason code row and the business
    // unit row are added only when their modules are present.
    ABSGridBagPanel panel = new ABSGridBagPanel();
    panel.addComponent(lblNumber, 1, 1);
    panel.addComponent(srfNumber, 1, 2, 1, 1);
    panel.addComponent(lblCorrectionDate, 1, 3, 1, 1);
    panel.addComponent(txtCorrectionDate, 1, 4, 1, 1);
    panel.addComponent(lblStatus, 1, 5, 1, 1);
    panel.addComponent(txtStatus, 1, 6, 1, 1);
    panel.addComponent(lblCustomer, 2, 1);
    panel.addFilledComponent(srfCustomer, 2, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    if(hasCorrectionDeliveryHistory)
    {
      panel.addComponent(lblCorrectionReasonCode, 2, 5);
      panel.addComponent(cmbCorrectionReasonCode, 2,6, 2, 1);
    }
    panel.addComponent(lblDepartment, 3, 1);
    panel.addFilledComponent(cmbDepartment, 3, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    panel.addComponent(lblDistributionPoint, 4, 1);
    panel.addFilledComponent(cmbDistributionPoint, 4, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    panel.addComponent(lblCorrectionFor, 4, 5);
    panel.addComponent(srfCorrectionNumber, 4, 6, 1, 1);
    panel.addComponent(lblDeliveryDate, 3, 7);
    panel.addComponent(dfDeliveryDate, 4, 7);
    panel.addComponent(lblRemark, 5, 1);
    panel.addFilledComponent(txtRemark, 5, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    panel.addComponent(cbExcludeFromConsignmentNote, 5, 6, 2, 1);    
    if(hasInternalCalcAndOverallUniqueID)
    {
      panel.addComponent(lblProcessingBU, 6, 1);
      panel.addComponent(cmbProcessingBU, 6, 2);
      panel.addComponent(lblInternalBU, 6, 3);
      panel.addComponent(cmbInternalBU, 6, 4);
    }

    // Header panel on top, the products table in the centre (or tabbed with the weights table when
    // either recording mode is on), and the print button right-aligned at the bottom.
    setLayout(new BorderLayout());
    JPanel panel2 = new JPanel(new BorderLayout());
    panel2.add(panel, BorderLayout.WEST);
    add(panel2, BorderLayout.NORTH);
    JPanel panel3 = new JPanel(new BorderLayout());
    panel3.add(productsTable, BorderLayout.CENTER);
    if((!containerRecording) && (!recordWeight))
    {
      add(panel3, BorderLayout.CENTER);
    }
    else
    {
      JTabbedPane tab = new JTabbedPane();
      tab.addTab(res.getString("Products"), panel3);
      JPanel panel4 = new JPanel(new BorderLayout());
      panel4.add(weightsTable, BorderLayout.CENTER);
      tab.addTab(res.getString("titleWeighing"), panel4);
      add(tab, BorderLayout.CENTER);
    }
 
    JPanel panelPrint = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panelPrint.setPreferredSize(new Dimension(400, 80));
    panelPrint.add(productsTable.getButtonForOption(64));//to right
    add(panelPrint, BorderLayout.SOUTH);
  } //jbInit

  /**
   * Reads srfCorrectionNumber, not srfNumber, even when srfNumber's listener calls it. Sets the
   * delivery date and the wizard buttons from the corrected note. In mode 1 it also copies and
   * locks that note's customer, department and point, or unlocks them when no note is picked.
   */
  public void actionDeliveryNoteSelected()
  {
    PackingNote obj = (PackingNote) srfCorrectionNumber.getPersistentObject();
    if(obj != null)
    {
      dfDeliveryDate.setDate(obj.getDeliveryDate());
      // The wizard is offered only at access level 0 of each table, and for the weights table also
      // only outside mode 3.
      productsTable.btnCorrectionWizard.setEnabled(productsTable.getAccessLevel() == 0);
      if(containerRecording || recordWeight)
      {
        weightsTable.btnCorrectionWizard.setEnabled(weightsTable.getAccessLevel() == 0 && getMode() != 3);
      }
    }
    else
    {
      dfDeliveryDate.setDate(null);
      productsTable.btnCorrectionWizard.setEnabled(false);
      if(containerRecording || recordWeight)
      {
        weightsTable.btnCorrectionWizard.setEnabled(false);
      }
    }

    if(getMode() == 1 && obj != null)
    {
      // The customer is replaced only when none is set or its id differs, so an already matching
      // customer is not set again.
      if(srfCustomer.getPersistentObject() == null ||
         (srfCustomer.getPersistentObject() != null && obj.getCustomer().getID() != srfCustomer.getPersistentObject().getID()))
      {
        srfCustomer.setPersistentObject(obj.getCustomer(), true);
      }
      srfCustomer.setEnabled(false);
      // actionCustomerSelected and actionDepartmentSelected must run before each selection is set,
      // because they refill the combo that the next line selects from.
      actionCustomerSelected();
      cmbDepartment.setSelectedItem(obj.getDepartment());
      cmbDepartment.setEnabled(false);
      actionDepartmentSelected();
      cmbDistributionPoint.setSelectedItem(obj.getDistributionPoint());
      cmbDistributionPoint.setEnabled(false);
    }
    if(getMode() == 1 && obj == null)
    {
      srfCustomer.setEnabled(true);
      cmbDepartment.setEnabled(true);
      cmbDistributionPoint.setEnabled(true);
    }
    productsTable.refreshAddButton();
  }

  /**
   * Copies the corrected note's business units onto a new ticket. Does nothing once either table
   * has rows, so units cannot change under existing lines.
   */
  private void actionCorrectedNoteSelected()
  {
    if(productsTable.getTableModel().getRowCount() > 0)
    {
      return;
    }
    if((containerRecording || recordWeight) && weightsTable.getTableModel().getRowCount() > 0)
    {
      return;
    }
    PackingNote obj = (PackingNote) srfCorrectionNumber.getPersistentObject();
    if(getMode() == 1)
    {
      PackingNote pn = (PackingNote) getCurrentObject();

      if(obj != null)
      {
        pn.setInvoiceBU(obj.getInvoiceBU());
        // When the corrected note has no internal processing unit, the current business unit is
        // used instead.
        pn.setInternalProcessingBU(obj.getInternalProcessingBU() != null ? obj.getInternalProcessingBU() : ABSSettings.getCurrentBusinessUnit());
        pn.setProcessBU(obj.getProcessBU());
        // re-set bu's
        setBusinessUnits(pn.getProcessBU(), pn.getInternalProcessingBU(), pn.getInvoiceBU());      
      }
    }
    // The business unit combos are locked after any change of the corrected note, whatever the
    // mode.
    if(hasInternalCalcAndOverallUniqueID)
    {
      cmbProcessingBU.setEnabled(false);
      cmbInternalBU.setEnabled(false);
    }    
    enableDisableDeliveryDate();
    enableDisableExcludeFromConsignmentNote();
  }

  /**
   * The checkbox is usable only when a corrected note is picked and the customer's consignment
   * note level is above 0. In every other case it is disabled and unticked; for example, level 0
   * unticks it.
   */
  private void enableDisableExcludeFromConsignmentNote()
  {
      PackingNote correctedNote = srfCorrectionNumber.getSelectedNote();
      // enable the checkbox only if the customer has a consignment note level
      if (correctedNote != null)
      {
            if (srfCustomer.getSelectedCustomer() != null && srfCustomer.getSelectedCustomer().getConsignmentNoteLevel() > 0)
            {
                cbExcludeFromConsignmentNote.setEnabled(true);
            }
            else
            {
                cbExcludeFromConsignmentNote.setEnabled(false);
                cbExcludeFromConsignmentNote.setSelected(false);                     
            }
      }
      else
      {
        cbExcludeFromConsignmentNote.setEnabled(false);
        cbExcludeFromConsignmentNote.setSelected(false);          
      }
  }

  /**
   * Ticking is refused when the corrected note already has a consignment note id above 0. The
   * message is formatted with the note number and the consignment note number, and the box is
   * unticked again.
   */
  private void actionExcludeFromConsignmentNote()
  {
    if(cbExcludeFromConsignmentNote.isSelected() && srfCorrectionNumber.getSelectedNote() != null && srfCorrectionNumber.getSelectedNote().getConsignmentNoteID() > 0)
    {
      String message = MessageFormat.format(res.getString("msgDeliveryNoteLinkedToConsNote") + "\n" + res.getString("msgDeliveryNoteLinkedToConsNote2"), String.valueOf(srfCorrectionNumber.getSelectedNote().getNoteNumber()), String.valueOf(srfCorrectionNumber.getSelectedNote().getConsignmentNoteNr()));
      JOptionPane.showMessageDialog(this, message, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      cbExcludeFromConsignmentNote.setSelected(false);
    }
  }

  
  /**
   * Acts only when the restrict setting is 1; other values leave the date field alone. A corrected
   * note locks the date to that note's delivery date; without one the field opens outside mode 3
   * at access level 0.
   */
  private void enableDisableDeliveryDate()
  {
    if (correctionTicketRestricSysSetting != 1)
    {
        return;
    }
    PackingNote correctedNote = srfCorrectionNumber.getSelectedNote(); 
    if (correctedNote != null)
    {
        txtCorrectionDate.setEnabled(false);
        txtCorrectionDate.setDate(correctedNote.getDeliveryDate());
    }
    else
    {
        txtCorrectionDate.setEnabled(getMode() != 3 && getAccessLevel() == 0);
    }
  }

  /**
   * With a customer, it becomes the default for the corrected note search and its departments are
   * loaded. Without one, the department, point and business unit combos are emptied.
   */
  public void actionCustomerSelected()
  {
    if(srfCustomer.getPersistentObject() != null)
    {
      srfCorrectionNumber.setDefaultCustomer((Customer) srfCustomer.getPersistentObject());
      cmbDepartment.refresh(((Customer) srfCustomer.getPersistentObject()).getID(), false);
    }
    else
    {
      cmbDepartment.removeAllItems();
      cmbDepartment.setSelectedItem(null);
      actionDepartmentSelected();
      if(hasInternalCalcAndOverallUniqueID)
      {
        cmbProcessingBU.removeAllItems();
        cmbInternalBU.removeAllItems();
        setBusinessUnits(null, null, null);
      }
    }
    Customer customer = srfCustomer.getSelectedCustomer();
    // Business units are worked out from customer activities only with internal calc and a
    // customer, when no corrected note is picked and mapObjectToScreen is not running.
    if(hasInternalCalcAndOverallUniqueID && customer != null && srfCorrectionNumber.getSelectedNote() == null && !fromMapObjectToScreen)
    {
      // The current business unit is the fallback for both the process and the internal unit when
      // no activity matches.
      processBu = ABSSettings.getCurrentBusinessUnit();
      internalBu = ABSSettings.getCurrentBusinessUnit();
      ArrayList<CustomerActivities> custActivities = null;
      try
      {
        custActivities = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomerActivitiesExtraInfo(customer.getID(), -1, true);
      }
      catch(Exception e)
      {
        ExceptionHandler.handle(e);
        custActivities = new ArrayList<CustomerActivities>();
      }
      // custActivities is empty here if the lookup above threw.
      for(Object activity : custActivities)
      {
        CustomerActivities ca = (CustomerActivities) activity;
        if(ca.getProcessBusinessUnit().getID() == ABSSettings.getCurrentBusinessUnit().getID() ||
           ca.getInvoiceBusinessUnit().getID() == ABSSettings.getCurrentBusinessUnit().getID() ||
           (ca.getInternalProcessingBU() != null && ca.getInternalProcessingBU().getID() == ABSSettings.getCurrentBusinessUnit().getID()))
        {
          processBu = ((CustomerActivities) activity).getProcessBusinessUnit();
          if(ca.getInternalProcessingBU() != null)
          {
            internalBu = ca.getInternalProcessingBU();
          }
          invoiceBu = ca.getInvoiceBusinessUnit();
          break;
        }
      }
      PackingNote pn = (PackingNote) getCurrentObject();
      pn.setInternalProcessingBU(internalBu);
      pn.setProcessBU(processBu);
      pn.setInvoiceBU(invoiceBu);
      // restrict bus combos
      if(custActivities.size() > 1)
      {
        cmbProcessingBU.setEnabled(true);
        cmbProcessingBU.refreshProcessingBUsFromCustomerActivities(customer.getID(), -1, true);
        if(cmbProcessingBU.getDataArray() == null || cmbProcessingBU.getDataArray().size() <= 1)
        {
          cmbProcessingBU.setEnabled(false);
        }
        cmbInternalBU.setEnabled(true);
        cmbInternalBU.refreshInternalBUsFromCustomerActivities(customer.getID(), processBu.getID(), true);
        if(cmbInternalBU.getDataArray() == null || cmbInternalBU.getDataArray().size() <= 1)
        {
          cmbInternalBU.setEnabled(false);
        }
      }
      else
      {
        cmbProcessingBU.setEnabled(false);
        cmbInternalBU.setEnabled(false);
      }
      // re-set bu's
      setBusinessUnits(processBu, internalBu, invoiceBu);
      productsTable.refreshToolbar();
    }
  }

  /**
   * An inactive customer puts both toolbars at access level 1 with the inactive flag. Otherwise
   * they get the access level captured in the constructor.
   */
  private void adjustButtonsAndAccessLevel()
  {
    Customer cust = (Customer) srfCustomer.getPersistentObject();
    if(cust != null && cust.isDisplayInactive())
    {
      productsTable.adjustToolbarButtons(true, 1);
      if(containerRecording || recordWeight)
      {
        weightsTable.adjustToolbarButtons(true, 1);
      }
    }
    else
    {
      productsTable.adjustToolbarButtons(false, defaultAccessLevel);
      if(containerRecording || recordWeight)
      {
        weightsTable.adjustToolbarButtons(false, defaultAccessLevel);
      }
    }
  }

  /**
   * A department reloads its distribution points; no department empties that combo. In both cases
   * the remark is refreshed afterwards.
   */
  public void actionDepartmentSelected()
  {
    if(cmbDepartment.getSelectedItem() != null)
    {
      cmbDistributionPoint.refresh(((Department) cmbDepartment.getSelectedItem()).getID(), false);
    }
    else
    {
      cmbDistributionPoint.removeAllItems();
      cmbDistributionPoint.setSelectedItem(null);
    }
    refreshRemarkFromDPoint();
  }

  /**
   * Only in mode 1, and only when the point's id differs from prevDistribPointID. Example: with
   * prev 5, picking 7 copies its packing note remark and sets prev to 7; picking 7 again keeps any
   * edits to the remark.
   */
  public void refreshRemarkFromDPoint()
  {
    DistributionPoint distPoint = (DistributionPoint) cmbDistributionPoint.getSelectedItem();
    if(getMode() == 1 && distPoint != null && distPoint.getID() != prevDistribPointID)
    {
      prevDistribPointID = distPoint.getID();
      txtRemark.setText(distPoint.getRemarkOnPackingNote());
    }
  }

  /**
   * A processed note keeps the weights table at level 1, and the add button is off when the note
   * is processed or the mode is 3.
   */
  public void actionDistributionPointSelected()
  {
    if(containerRecording || recordWeight)
    {
      weightsTable.setAccessLevel((processed ? 1 : getAccessLevel()));
      weightsTable.enableDisableAddButton(!processed && getMode() != 3);
    }
    productsTable.refreshToolbar();
    refreshRemarkFromDPoint();
  }

  /**
   * Forwards to the superclass only at access level 1; at any other level the call has no effect.
   */
  public void setEnabled(boolean enabled)
  {
    if(getAccessLevel() == 1)
    {
      super.setEnabled(enabled);
    }
  }

  /**
   * Id of the selected corrected note, or 0 when none is picked.
   */
  public long getCorrectedNoteNumberID()
  {
    if(srfCorrectionNumber.getPersistentObject() != null)
    {
      return srfCorrectionNumber.getPersistentObject().getID();
    }
    else
    {
      return 0;
    }
  }

  public void setPrintPressed()
  {
    printPressed = true;
  }

  /**
   * Runs the superclass checks, then the delivery date prompt, the history date limits, the
   * not-printed confirmation and the empty note check, in that order. The first failure returns
   * false.
   */
  protected boolean validateObject()
  {
    changeDate = false;
    boolean ret = super.validateObject();
    if(!ret)
    {
      return false;
    }
    PackingNote pn = (PackingNote) getCurrentObject();
    Date today = new Date(System.currentTimeMillis());
    Date dateWeekBack = ABSUtil.getDatePlusDays(today, -7);
    // Prompts when a corrected note is picked, its date differs from the correction date, and the
    // correction date is inside the setting's window (setting 3 always is). Answering Yes sets
    // changeDate; answering No does not stop the save.
    if(srfCorrectionNumber.getSelectedNote() != null &&
       ABSUtil.compareSQLDates(dfDeliveryDate.getSQLDate(), pn.getDeliveryDate()) != 0 &&
       ((settingDelNoteHistoryConsult == 1 && ABSUtil.compareSQLDates(pn.getDeliveryDate(), today) >= 0) || (settingDelNoteHistoryConsult == 2 && ABSUtil.compareSQLDates(pn.getDeliveryDate(), dateWeekBack) >= 0) ||
        settingDelNoteHistoryConsult == 3))
    {
      int op = JOptionPane.showConfirmDialog(this, res.getString("msgDelDateChanged"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
      if(op == 0)
      {
        changeDate = true;
      }
    }

    // The same limits as the date listener, but here they block saving. Example with setting 2: a
    // correction date eight days back is before the week-back date, so false is returned.
    if(settingDelNoteHistoryConsult == 1 && ABSUtil.compareSQLDates(pn.getDeliveryDate(), today) < 0)
    {
      JOptionPane.showMessageDialog(this, res.getString("msgDeliveryDate"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else
    {
      if(settingDelNoteHistoryConsult == 2 && ABSUtil.compareSQLDates(pn.getDeliveryDate(), dateWeekBack) < 0)
      {
        JOptionPane.showMessageDialog(this, res.getString("msgDeliveryDateGreaterThen") + " " + dateWeekBack, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    // Only status codes 10 and 20 ask about printing, and any answer other than Yes stops the
    // save.
    if(!printPressed && pn != null && pn.getStatus() != null && (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")))
    {
      int op = JOptionPane.showConfirmDialog(this, res.getString("msgNotPrinted"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
      if(op != 0)
      {
        return false;
      }
    }
    // check for delivery note being empty
    if(hasInternalCalcAndOverallUniqueID && weightsTable != null && weightsTable.getTableModel().getRowCount() == 0 && productsTable.getTableModel().getRowCount() == 0)
    {
      JOptionPane.showMessageDialog(this, "Empty delivery note", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * Acts only when the weights table exists, and then sets the wizard button of both tables.
   */
  public void enableWizardButton(boolean b)
  {
    if(containerRecording || recordWeight)
    {
      productsTable.btnCorrectionWizard.setEnabled(b);
      weightsTable.btnCorrectionWizard.setEnabled(b);
    }
  }

  /**
   * Runs only outside mode 3 with the restrict setting at 1, and only when both notes exist and
   * the id pair differs from the one last checked.
   */
  private void checkCorrectedNote() 
  {
    if((getMode() != 3)&&(correctionTicketRestricSysSetting == 1)) 
    {
      PackingNote correctedNote = srfCorrectionNumber.getSelectedNote();  
      if (correctedNote == null)
            return;
      PackingNote correctionNote = (PackingNote) getObject();
      if (correctionNote == null)
        return;
      long correctionNoteId = correctionNote.getID();
      long correctedNoteId = correctedNote.getID();
      // skip when this combination has already been verified
      if ((correctionNoteId == prevCorrectionNoteId) && (correctedNoteId == prevCorrectedNoteId))
          return;
      // The pair is cached before the server call, so a failing call is not repeated for the same
      // pair.
      prevCorrectionNoteId = correctionNoteId;
      prevCorrectedNoteId = correctedNoteId;
      boolean clearCorrectedNoteNumber = false;
      try
      {
        int result = ProxyAppServer.getInstance().getDeliveryMgr().verifyCorrectedNote(correctionNoteId, correctedNoteId);
        // -1 clears the selection after an error message, and -2 clears it unless the user answers
        // Yes. Any other result, or an exception, keeps the selection.
        switch (result)
        {
            case 0: //correct
                break;
            case -1://invoiced
                JOptionPane.showMessageDialog(this, res.getString("msgCOrrectedDelNoteAlreadyInvoiced"), res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
                clearCorrectedNoteNumber = true;
                break;
            case -2:
                int op = JOptionPane.showConfirmDialog(this, res.getString("msgCorrectedDelNote1") + "\n" + res.getString("msgCorrectedDelNote2"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                if (op != 0)
                    clearCorrectedNoteNumber = true;                
                break;
        }
      }
      catch(Exception e)
      {
        ExceptionHandler.handle(e);
      }
      if (clearCorrectedNoteNumber)
      {
        // Clearing also resets the cache, so picking the same note again runs a new check.
        srfCorrectionNumber.clearField();
        prevCorrectionNoteId = -1;
        prevCorrectedNoteId = -1;
      }      
    }
  }

  /**
   * The fields are stored before the combos are set. The follow-up handlers therefore return early
   * whenever the combo shows the same unit, so they neither refill the internal combo nor write to
   * the note.
   */
  public void setBusinessUnits(BusinessUnit processBu, BusinessUnit internalBu, BusinessUnit invoiceBu)
  {
    this.processBu = processBu;
    this.internalBu = internalBu;
    this.invoiceBu = invoiceBu;
    if(hasInternalCalcAndOverallUniqueID)
    {
      if(cmbProcessingBU != null)
      {
        if(processBu == null)
        {
          cmbProcessingBU.setSelectedNullItem();
        }
        else
        {
          cmbProcessingBU.refreshExtraObjectAndSelect(processBu);
        }
        actionProcessingBUSelected();
      }
      if(cmbInternalBU != null)
      {
        if(internalBu == null)
        {
          cmbInternalBU.setSelectedNullItem();
        }
        else
        {
          cmbInternalBU.refreshExtraObjectAndSelect(internalBu);
        }
        actionInternalBUSelected();
      }
    }
  }

  /**
   * These accessors only read or set the fields; they touch neither the combos nor the note.
   */
  public void setInternalBu(BusinessUnit internalBu)
  {
    this.internalBu = internalBu;
  }

  public BusinessUnit getInternalBu()
  {
    return internalBu;
  }

  public void setProcessBu(BusinessUnit processBu)
  {
    this.processBu = processBu;
  }

  public BusinessUnit getProcessBu()
  {
    return processBu;
  }

  /**
   * Returns when the selection equals processBu, or when both are null. Otherwise it stores the
   * new unit in the field and the note, and sets the weights table to level 1 while the note is
   * processed or has no unit.
   */
  private void actionProcessingBUSelected()
  {
    if((processBu != null && cmbProcessingBU.getSelectedItem() != null && processBu.equals(cmbProcessingBU.getSelectedItem())) ||
       (processBu == null && cmbProcessingBU.getSelectedItem() == null))
    {
      return;
    }
    processBu = (BusinessUnit) cmbProcessingBU.getSelectedItem();
    if(getObject() != null)
    {
      ((PackingNote) getObject()).setProcessBU(processBu);
    }
    if(containerRecording || recordWeight)
    {
      weightsTable.setAccessLevel((processed || processBu == null ? 1 : getAccessLevel()));
      weightsTable.enableDisableAddButton(!processed && getMode() != 3 && processBu != null);
    }
    productsTable.refreshToolbar();
    // With a customer and a processing unit, the internal combo is refilled for that unit, its
    // first entry is selected and handled, and the combo opens only with more than one entry.
    if(srfCustomer.getPersistentObject() != null && cmbProcessingBU.getSelectedItem() != null)
    {
      cmbInternalBU.refreshInternalBUsFromCustomerActivities(srfCustomer.getPersistentObject().getID(), ((BusinessUnit) cmbProcessingBU.getSelectedItem()).getID(), true);
      cmbInternalBU.setSelectedIndex(0);
      actionInternalBUSelected();
      if(cmbInternalBU.getDataArray() != null && cmbInternalBU.getDataArray().size() > 1)
      {
        cmbInternalBU.setEnabled(true);
      }
      else
      {
        cmbInternalBU.setEnabled(false);
      }
    }
  }

  /**
   * Same early return as the processing handler, comparing with internalBu. A change is written to
   * the field and the note, and without an internal unit the weights table is set to level 1 and
   * its add button turned off.
   */
  private void actionInternalBUSelected()
  {
    if((internalBu != null && cmbInternalBU.getSelectedItem() != null && internalBu.equals(cmbInternalBU.getSelectedItem())) ||
       (internalBu == null && cmbInternalBU.getSelectedItem() == null))
    {
      return;
    }
    internalBu = (BusinessUnit) cmbInternalBU.getSelectedItem();
    if(getObject() != null)
    {
      ((PackingNote) getObject()).setInternalProcessingBU((BusinessUnit) cmbInternalBU.getSelectedItem());
    }
    if(containerRecording || recordWeight)
    {
      weightsTable.setAccessLevel((processed || internalBu == null ? 1 : getAccessLevel()));
      weightsTable.enableDisableAddButton(!processed && getMode() != 3 && internalBu != null);
    }
    productsTable.refreshToolbar();
  }
}
