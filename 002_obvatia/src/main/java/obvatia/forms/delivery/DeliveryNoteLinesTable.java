/*
 * Shows and edits the product lines of one delivery (packing) note in a Swing grid, and reaches
 * the server through ProxyAppServer to load and delete lines, create counting lines and check
 * stock and on-site inventory. The panel reads server settings and plant modules once in its
 * constructor, and the inner table model reads more in its own constructor. Those flags then
 * decide which columns show, which cells can be edited and which toolbar buttons are active. Edits
 * pass through the cell editors' validators into DeliveryNoteLinesTableModel.setValueAt, which
 * recomputes the delivered, COG and to-be-delivered quantities on the PackingNoteLine and marks it
 * for update. The parent PackingNote from getParentObject is shared state: zero-line creation and
 * deletion write its timestamp, invoice business unit and note number back onto it.
 */
package obvatia.forms.delivery;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.exceptions.RecordChangedException;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.IGenericPriceColors;
import obvatia.forms.customer.NetPriceCellRenderer;
import obvatia.forms.garment.StockReservationPerGradeNUForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSValidator;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.NumberCellEditor;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table panel whose rows are the PackingNoteLine objects of the parent PackingNote. The grid, the
 * column model and the toolbar are built through superclass hooks (createJustGrid, initTableModel,
 * initTableColumnModel, getButtonsToolBarSpecial). The inner classes share this panel's fields, so
 * a setting read in one constructor is seen by all of them.
 */
public class DeliveryNoteLinesTable extends JABSTablePanel {
   /**
    * Only getButtonsToolBarSpecial assigns this, yet the constructor body and several dialogs read
    * it. DeliveryNoteDialog and the table model each load their own bundle under the same name.
    */
   private transient ABSResourceBundle res;
   /**
    * cust, dep, bu and negativeValues are set only by setRedisplayFields and are handed to each
    * new DeliveryNoteDialog. cust must be set before the zero-lines action or the on-site
    * inventory checks run, because both call cust.getID().
    */
   private Customer cust = null;
   private Department dep = null;
   private BusinessUnit bu = null;
   private boolean negativeValues = false;
   JABSButton btnZeroLines;
   JABSButton btnIssue;
   JABSButton btnDetails;
   /**
    * Static, so the panel that built its toolbar last decides the value for every instance.
    * getButtonsToolBarSpecial sets it from the workstation's add-for-counting option, and
    * refreshToolbar enables the zero-lines button only while it is true.
    */
   private static boolean addZeroLinesEnabled = false;
   /**
    * Static. Each constructor sets it to the inverse of the workstation's
    * add-from-delivery-standard option. It is sent to the server when zero lines are created, and
    * it picks which "no products found" message addZeroLines shows.
    */
   private static boolean fromContract = false;
   boolean readOnly;
   /**
    * Server setting flags, each read once in the constructor inside its own try. A failed read is
    * reported, and the flag keeps its default of false.
    */
   boolean settingCheckOnSiteInvLimit;
   boolean settingCheckOnSiteInvLimit3;
   boolean isALLOWCHANGEOUTSCANQTY = false;
   boolean isALLOWCHANGEOUTSCANPOOLQTY = false;
   boolean isUHFPOOLITEMSTARTUPPHASE = false;
   /**
    * settingOrderedQtyEditable holds the server value. orderedEditable is the working copy that
    * isCellEditable reads for the ordered column: every sort resets it from the setting, and
    * populateNoSort overwrites it with its own argument.
    */
   boolean settingOrderedQtyEditable;
   /**
    * Compared with 1 throughout. At 1, products of merchandise type 3 that record passive stock
    * have their delivered cell locked and coloured yellow, their ordered cell opened, and the
    * Issue button offered while they are short.
    */
   int settingForcePickingFromStock;
   boolean orderedEditable;
    /**
     * Set through setManualPackingNote. The delivered COG and counted COG cells are editable only
     * while it is true.
     */
    boolean manualPackingNote;
   /**
    * When true, setValueAt refuses a delivered-quantity edit on a line whose
    * getAllDeliverySchemesNonSee list holds more than one scheme.
    */
   boolean createPnlLinePerDelScheme;
   public static final int DELIVERED = 5;
   /**
    * Only stored and returned by its accessors. The table model has its own field of the same
    * name, read from the OUTSCANNODELIVERY module, and that field is the one that shows or hides
    * the no-delivery column.
    */
   boolean hasOutScanNoDelivery;
   private boolean isFromBulkFrom = false;
   private boolean hasRouteOpttcs = false;
   /**
    * Model row last passed through changeSelection. The per-row refresh runs only when the row
    * differs, and the starting -1 makes the first selection count as a change.
    */
   private int previousRow = -1;
   protected DataEntryFormIC dataEntryDialog1;
   /**
    * True only when the plant has the INTERNALCALC module and the database uses overall unique
    * garment IDs. It chooses which variant of the counting-lines server call actionAddZeroLines
    * makes.
    */
   private boolean hasInternalCalcAndOverallUniqueID;
   private StockReservationPerGradeNUForm nuForm = null;
   boolean isSalesOrder;
   /**
    * makeCopy snapshots of the lines as loaded or as saved, returned by getOriginalPNLines. It
    * stays null until a non-empty load or a save in dialog mode 1.
    */
   private ArrayList<PackingNoteLine> originalPNLines;
   /**
    * Note used by the zero-lines flow. The F9 action and the button listener set it from
    * getParentObject just before calling actionAddZeroLines, so it is null until the first such
    * call.
    */
   public PackingNote pn = null;
   private boolean isDvShowPriceInfo;
   private boolean settingSoilCountLoss;
   private boolean hasSoilCountLoss;
   private int settingDnProductGridSorting;
   /**
    * Set only while the delivered-quantity validator restarts the editor itself after a No to the
    * over-9999 question. This keeps the nested validation from asking the same question again.
    */
   private boolean isFromValidationCol5 = false;
    /*Setting to see if Delivered qty (column index 5) should be calculated
     * from (the sum of) the counted qty's (column index 38 and 39).
     * Value "1" (true) means that Delivered qty should be calculated.*/
   private int settingCalculatedDeliveredQty;
   /**
    * Set in the constructor from the database code reported by the server. It is true only when
    * that code equals "SMG".
    */
   private boolean isSMG;

   public DeliveryNoteLinesTable(JABSPresentationObject parentDataEntryForm) {
      this(parentDataEntryForm, false);
   }

   public DeliveryNoteLinesTable(JABSPresentationObject parentDataEntryForm, boolean readOnly) {
      this(parentDataEntryForm, readOnly, false);
   }

   /**
    * Passes the superclass a number that depends on readOnly first and addPrintOption second, then
    * reads server settings and plant modules one at a time. Each read has its own try so that one
    * failure does not skip the rest, and the field then keeps its default. The selection listener
    * added here keeps modify and delete in step with the table selection.
    */
   public DeliveryNoteLinesTable(JABSPresentationObject parentDataEntryForm,
         boolean readOnly, boolean addPrintOption) {
      super(false, readOnly ? 96 :
         addPrintOption ? 103 :
         39);

      this.readOnly = readOnly;

      // res, btnZeroLines and btnIssue are used from here on, although only
      // getButtonsToolBarSpecial assigns them.
      setTitle(res.getString("titleProducts"));
      if (parentDataEntryForm != null) {
         setAccessLevel(parentDataEntryForm.getAccessLevel());
      }
      setDelFromDatabase(true);
      setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
      // Written on every construction, so it overwrites the static value that other instances see.
      fromContract = !ABSSettings.getWorkstationSettings(). isDelNoteAddFromDelStd();
      setDisplayCounterInStatusBar(false);
      if (readOnly) {
         btnZeroLines.setVisible(false);
      }
      // Issue starts disabled; refreshToolbar enables it for a selected line that qualifies.
      btnIssue.setEnabled(false);
      try {
         settingCheckOnSiteInvLimit = ProxyAppServer.getInstance().
               getBooleanSettingValue("CHECKONSITEINVLIMIT");
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
         settingCheckOnSiteInvLimit3 = ProxyAppServer.getInstance().
               getBooleanSettingValue("CHECKONSITEINVLIMIT3");
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
               isALLOWCHANGEOUTSCANQTY = ProxyAppServer.getInstance().
                     getBooleanSettingValue("ALLOWCHANGEOUTSCANQTY");
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
         isALLOWCHANGEOUTSCANPOOLQTY= ProxyAppServer.getInstance().
               getBooleanSettingValue("ALLOWCHANGEOUTSCANPOOLQTY");
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
         isUHFPOOLITEMSTARTUPPHASE= ProxyAppServer.getInstance().
               getBooleanSettingValue("UHFPOOLITEMSTARTUPPHASE");
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
       // Set false first so that ordered quantities stay read-only if the server read fails.
       // orderedEditable is copied only after a successful read.
       settingOrderedQtyEditable = false;
      try {
         settingOrderedQtyEditable= ProxyAppServer.getInstance().
               getBooleanSettingValue("ORDEREDQTYEDITABLE");
         orderedEditable = settingOrderedQtyEditable;
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
         settingForcePickingFromStock= ProxyAppServer.getInstance().
               getIntegerSettingValue("FORCEPICKINGFROMSTOCK");
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
         settingCalculatedDeliveredQty= ProxyAppServer.getInstance().
               getIntegerSettingValue("CALCULATEDDELIVEREDQTY");
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
         // Hides Issue unless FORCEPICKINGFROMSTOCK is 1 and the current plant has the MAG module.
         // If the check itself throws, the button stays visible.
         if (settingForcePickingFromStock!= 1 
               || !ProxyAppServer.getInstance().hasModule(
               ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG"))   {
            btnIssue.setVisible(false);
         }
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
          createPnlLinePerDelScheme=ProxyAppServer.getInstance().getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
      } catch (Exception e) {
          ExceptionHandler.handleWithLogOnly(e,"can not create CREATEPNLLINEPERDELSCHEME");
      }
      // Each standard button is touched only when its bit is set in currentConfig: 2 for modify, 4
      // for delete and 0x20 for show columns. In modal use, modify is enabled whatever index the
      // event carries.
      getTable().getSelectionModel().addListSelectionListener(
         new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            if ((currentConfig & 2) != 0) {
               if (getModal()) {
                  btnModify.setEnabled(true);
               } else {
                  btnModify.setEnabled(e.getFirstIndex() >= 0);
               }
            }
            if ((currentConfig & 4) != 0) {
               btnDelete.setEnabled(e.getFirstIndex() >= 0);
            }
            if ((currentConfig & 0x20) != 0) {
               btnShowColumns.setEnabled(true);
            }
         }});
      // Starts false so that a failed module or database-setting lookup below leaves the
      // internal-calculation path off.
      hasInternalCalcAndOverallUniqueID =
            false;
      try {
         hasInternalCalcAndOverallUniqueID =
               ProxyAppServer.getInstance().hasModule(
               ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
               "INTERNALCALC") &&
               ProxyAppServer.getInstance().getAppServerMgr().
                  isDatabaseSettingsOverAllUniqueGarmentID();
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      }
      try {
         settingSoilCountLoss = ProxyAppServer.getInstance().
                           getBooleanSettingValue("SOILCOUNTLOSS");
      } catch (Exception e) {
         settingSoilCountLoss = false;
         ExceptionHandler.handle(e);
      }
      try {
         hasSoilCountLoss = ProxyAppServer.getInstance().hasModule(
                        ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SOILCOUNTLOSS");
      } catch (Exception e) {
         hasSoilCountLoss = false;
         ExceptionHandler.handle(e);
      }

    // A failed read falls back to 0, and 0 makes sortTableForDnProductGridSorting apply the fixed
    // sort and turn off user sorting.
    try {
        settingDnProductGridSorting = ProxyAppServer.getInstance().getIntegerSettingValue("DNPRODUCTGRIDSORTING");
    }catch (Exception e) {
        settingDnProductGridSorting = 0;
        ExceptionHandler.handleWithLogOnly(e,e.getMessage());
    }
       isSMG = false;

        try
        {
            String customerCode = ProxyAppServer.getInstance().getDatabaseCode();
            if (customerCode != null && customerCode.equals("SMG"))
                isSMG = true;
        }
        catch (Exception ex)
        {
            ExceptionHandler.handle(ex);
        }

   }

   /**
    * Disables each configured standard action, using the same currentConfig bits as the selection
    * listener plus 1 for add, 8 for duplicate and 0x80 for delete all. It also disables the
    * zero-lines and issue buttons. Show columns is the exception: it is enabled, not disabled.
    */
   public void disableToolbarButtons(){
      if ((currentConfig & 1) != 0) {
         btnAdd.setEnabled(false);
      }
      if ((currentConfig & 2) != 0) {
         btnModify.setEnabled(false);
      }
      if ((currentConfig & 4) != 0) {
         btnDelete.setEnabled(false);
      }

      if ((currentConfig & 8) != 0) {
         btnDuplicate.setEnabled(false);
      }
      if ((currentConfig & 0x20) != 0) {
         btnShowColumns.setEnabled(true);
      }
      if ((currentConfig & 0x80) != 0) {
         btnDeleteAll.setEnabled(false);
      }
      btnZeroLines.setEnabled(false);
      btnIssue.setEnabled(false);
   }

   /**
    * Builds the grid with two overrides. One colours cells per line; the other reloads a line's
    * update info when the selected model row changes.
    */
   protected  void createJustGrid () {
      table = new JABSTable(tableModel, tableColumnModel) {
         // Adjusts the component that the superclass renderer returns, so the colour applies to
         // whichever renderer the column uses. Example: a type 1 product on a customer product
         // list whose COG charge value is 3 gets the carrot background in every column of its row.
         public TableCellRenderer getCellRenderer(int row, int column) {
             JComponent tcr = (JComponent)super.getCellRenderer(row, column);
             int modelRow = convertViewRowToModelRow(row);
             PackingNoteLine pnl =
                   (PackingNoteLine)tableModel.getObjectAt(modelRow);
            // Rows without a line object keep the renderer unchanged.
            if (pnl != null) {
                ProductListPerCustomer plpc = pnl.getProductListPerCustomer();
                boolean colorCarrotOrange = plpc != null && 
                      (pnl.getProduct().getTypeOfMerchandise() == 1
                       || pnl.getProduct().getTypeOfMerchandise() == 2) &&
                      plpc.getChargeWashesOnlyForCOG() == 3;
                if (colorCarrotOrange) {
                    tcr.setBackground(ABSStyleProperties.NEW_CARROT_COLOR);
                }
                else
                    tcr.setForeground(Color.BLACK);
                // column is the index passed to getCellRenderer. With FORCEPICKINGFROMSTOCK at 1,
                // a type 3 product recording passive stock gets a yellow background here, and the
                // same condition makes isCellEditable refuse the delivered column.
                if (column == 5 && 
                            pnl.getProduct().getTypeOfMerchandise() == 3
                         && settingForcePickingFromStock == 1
                         && pnl.getProduct().isRecordPassiveStock())
                        tcr.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
            }
            return (TableCellRenderer) tcr;
         }
         // The superclass moves the selection first. The row-change hook runs after it, and
         // previousRow is updated last, so repeated clicks on the same row do not reload.
         public void changeSelection(int rowIndex, int columnIndex,
               boolean toggle, boolean extend) {
            super.changeSelection(rowIndex, columnIndex, toggle, extend);
            int row = convertViewRowToModelRow(rowIndex);
            Object obj = tableModel.getObjectAt(row);
            if (previousRow != row) {
               actionRowChanged(obj);
            }
            previousRow = row;
         }

         // Copies the server's current timestamp and user ID onto the line, so later server calls
         // carry the version stored now. A failed lookup is reported and the line keeps its old
         // values. A null row returns before anything else.
         private void actionRowChanged(Object obj) {
            PackingNoteLine pnl = (PackingNoteLine) obj;
            if (pnl == null) return;
            try {
               POUpdateInfo poUpdateInfo =
                     ProxyAppServer.getInstance().getConfigurationMgr().
                        getPOUpdateInfo("PACKINGNOTELINE", pnl.getID());
               pnl.setTimestamp(poUpdateInfo.getTimestamp());
               pnl.setSystemUserID(poUpdateInfo.getSystemUserID());
            } catch (Exception ex) {
               ExceptionHandler.handle(ex);
            }
            // btnDetails exists only with the ROUTEOPTTCS module, so the null check covers plants
            // without it. The button is enabled only for lines that have details.
            if (btnDetails != null) {
               if (pnl.hasPackingNoteLineDetails()) {
                  btnDetails.setEnabled(true);
               } else {
                  btnDetails.setEnabled(false);
               }
            }
         }
      };
   }

   /**
    * Dialog for the line editor. It receives the customer, department, business unit and
    * negative-values flag as they are when the dialog is created.
    */
   protected DataEntryFormIC createDataEntryDialog() throws Exception {
      DeliveryNoteDialog dlgDelNote = new DeliveryNoteDialog(getAccessLevel(),
            tableModel);
      dlgDelNote.setRedisplayFields(cust, dep, bu, negativeValues);
      return dlgDelNote;
   }
   /**
    * Details dialog opened by the Details button. It fills itself from the selected line in its
    * own setRedisplayFields.
    */
   protected DataEntryFormIC createDataEntryDialog1() throws Exception {
      PackingNoteLineDetailsDialog dlgDelNote =
            new PackingNoteLineDetailsDialog(getAccessLevel(),    
                  tableModel, this);
      dlgDelNote.setRedisplayFields(cust, dep);
      return dlgDelNote;
   }

   /**
    * Asks the server how many unique items the line has for the delivery note. Any count above 0
    * shows an error and returns false, which stops the deletion; 0 lets it go on.
    */
   protected boolean actionsBeforeDelete(Object obj) throws Exception {
      PackingNoteLine pnl = (PackingNoteLine)obj;
      int n = ProxyAppServer.getInstance().getDeliveryMgr().
                     hasPackingNoteLineUniqueItemsForDeliveryNote(pnl.getID());
      if (n>0) {
         javax.swing.JOptionPane.showMessageDialog(this,
           res.getString("msgYou_cannot_delete"),
           res.getString("msgError"),
         javax.swing.JOptionPane.ERROR_MESSAGE);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Deletes the line on the server. If the note still lists more than one line, it checks whether
    * the deleted line had the lowest ID. Only then is a replacement line picked and the invoice
    * business unit recomputed for that line's product and the note's customer; a different unit is
    * stored on the server. An ID of 0 does nothing.
    */
   public void deleteRecord(long id) throws Exception {
      if (id != 0) {
         PackingNoteLine pnl = new PackingNoteLine(id);
         PackingNote currentPN = (PackingNote)getParentObject();
         pnl.setPackingNote(currentPN);
         ProxyAppServer.getInstance().getDeliveryMgr().deletePackingNoteLine(pnl);
         if (currentPN.getAllPackingNoteLines() != null && currentPN.getAllPackingNoteLines().size() > 1) {
            Iterator it = currentPN.getAllPackingNoteLines().iterator();
            // First pass: finds the line with the lowest ID in the note's list.
            PackingNoteLine pnlMin = currentPN.getAllPackingNoteLines().get(0);
            while (it.hasNext()) {
               PackingNoteLine pnline = (PackingNoteLine)it.next();
               if (pnlMin.getID()>pnline.getID()) {pnlMin = pnline;}
            }
            if (pnlMin.getID() == pnl.getID()) {
               it = currentPN.getAllPackingNoteLines().iterator();
               while (it.hasNext()) {
                  PackingNoteLine pnline = (PackingNoteLine)it.next();
                  if (pnlMin.getID()>pnline.getID()|| pnlMin.getID() == pnl.getID())
                     {pnlMin = pnline;}
               }
               BusinessUnit invBu = (BusinessUnit)ProxyAppServer.getInstance().
                     getProductMgr().getInvoiceBusinessUnitForProduct(currentPN.getCustomer().getID(),
                           pnlMin.getProduct().getID());
               if (currentPN.getInvoiceBU().getID() != invBu.getID()) {
                  currentPN.setInvoiceBU(invBu);//field is updated in database by using updateInvoiceBUForPackingNote
                  PackingNote pnUpdated = (PackingNote)ProxyAppServer.getInstance().getDeliveryMgr().updateInvoiceBUForPackingNote(currentPN.getID(),
                                                                                                     invBu.getID());
                  if (pnUpdated.getSystemUserID() == currentPN.getSystemUserID()) {//no one else has intervened and changed the packingnote in database
                     currentPN.setTimestamp(pnUpdated.getTimestamp());
                  }
                  pnl.setPackingNote(currentPN);
               }
            }
         }
      }
   }

   /**
    * Loads the grid's lines. It adds the wash-price-type condition unless the caller already set
    * one; null criteria are passed on unchanged. A non-empty result rebuilds the snapshot, and an
    * empty one leaves the previous snapshot in place. Any failure is reported and null is
    * returned.
    */
   public Collection getCollection(SelectionCriteria conditions) {
      try {
            if (conditions != null && conditions.getConditionForField("loadWashPriceTypeInfo") == null) {
               conditions.addCondition("loadWashPriceTypeInfo", 1, Boolean.TRUE, 9);
            }
         ArrayList<PackingNoteLine> list = ProxyAppServer.getInstance().getDeliveryMgr().
                        genericGetAll(conditions, PackingNoteLine.class);
         if (list != null && !list.isEmpty()) {
            originalPNLines = new ArrayList<PackingNoteLine>(list.size());
            for (int i = 0; i < list.size(); i++)
               originalPNLines.add((PackingNoteLine)list.get(i).makeCopy());
         }
         return list;
      } catch (Exception ex) {
         ExceptionHandler.handle(ex);
         return null;
      }
   }
    // Method used to update the original packing note list
   public void updateOriginalPNLines(){
       if(originalPNLines != null)
           originalPNLines.clear();
       if(tableModel.getDataArray() != null && tableModel.getDataArray().size() > 0){
            originalPNLines = new ArrayList<PackingNoteLine>(tableModel.getDataArray().size());
            for (int i = 0; i < tableModel.getDataArray().size(); i++)
                originalPNLines.add((PackingNoteLine)((PackingNoteLine)tableModel.getDataArray().get(i)).makeCopy());
       }
   }

   protected IABSTableModel initTableModel() {
      return new DeliveryNoteLinesTableModel();
   }

   /**
    * Places only these 13 of the model's 41 columns at first, in this order. Each TableColumn is
    * bound to a model index through the constants in DeliveryNoteLinesTableModel.
    */
   protected TableColumnModel initTableColumnModel() {
      TableColumnModel tcm = new DefaultTableColumnModel();
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_PRODUCTCODE,
                                    DeliveryNoteLinesTableModel.COL_PRODUCTCODE_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_SIZECODE,
                                    DeliveryNoteLinesTableModel.COL_SIZECODE_WIDTH));
      // The description column is 20 wider when the workstation records weight on delivery notes.
      if (ABSSettings.getWorkstationSettings().isDelNoteRecordWeight()) {
         tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_PRODUCTDESCRIPTION,
                                       DeliveryNoteLinesTableModel.COL_PRODUCTDESCRIPTION_WIDTH + 20));
      }
      else {
         tcm.addColumn(new TableColumn(
            DeliveryNoteLinesTableModel.COL_PRODUCTDESCRIPTION,
            DeliveryNoteLinesTableModel.COL_PRODUCTDESCRIPTION_WIDTH));
      }
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_FINISHINGMETHOD,
                                    DeliveryNoteLinesTableModel.COL_FINISHINGMETHOD_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT,
                                    DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT,
                                    DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_BALANCE,
                                    DeliveryNoteLinesTableModel.COL_BALANCE_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_PACKINGSEQUENCE,
                                    DeliveryNoteLinesTableModel.COL_PACKINGSEQUENCE_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_PROD_SIZE_SEQUENCE,
                                    DeliveryNoteLinesTableModel.COL_SIZESEQUENCE_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_LOCATION,
                                    DeliveryNoteLinesTableModel.COL_LOCATION_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_PACKINGINSTRUCTIONS,
                                    DeliveryNoteLinesTableModel.COL_PACKINGINSTRUCTIONS_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_SYSTEMUSER,
                                    DeliveryNoteLinesTableModel.COL_SYSTEMUSER_WIDTH));
      tcm.addColumn(new TableColumn(DeliveryNoteLinesTableModel.COL_TIMESTAMP,
                                    DeliveryNoteLinesTableModel.COL_TIMESTAMP_WIDTH));
      return tcm;
   }

   /**
    * Adds qty to the delivered amount of the selected row's line and attaches the parent note.
    * Example: delivered 4 and qty 2 give 6. Returns null when no row is selected.
    */
   public PackingNoteLine getSelectedPackingNoteLine(int qty) {
      int vrow = table.getSelectedRow();
      if (vrow >= 0) {
         int row = table.convertViewRowToModelRow(vrow);
         // The new object is replaced at once by the model's line for that row.
         PackingNoteLine pnl = new PackingNoteLine();
         pnl = (PackingNoteLine)tableModel.getObjectAt(row);
         pnl.setDeliveredAmount(pnl.getDeliveredAmount() + qty);
         pnl.setPackingNote((PackingNote)getParentObject());//required by busines in case the user intervened and modified the timestamp
         return pnl;
      } else
         return null;
   }

   /**
    * Returns the selected row's line with the parent note attached. Returns null when nothing is
    * selected or the row has no line.
    */
   public PackingNoteLine getSelectedPackingNoteLine() {
      int vrow = table.getSelectedRow();
      if (vrow >= 0) {
         int row = table.convertViewRowToModelRow(vrow);
         PackingNoteLine pnl = new PackingNoteLine();
         pnl = (PackingNoteLine)tableModel.getObjectAt(row);
      if (pnl == null) return null;
         pnl.setPackingNote((PackingNote)getParentObject());//required by busines in case the user intervened and modified the timestamp
         return pnl;
      } else
         return null;
   }
   /**
    * Counterpart of getSelectedPackingNoteLine(int): subtracts qty from the delivered amount.
    * Example: delivered 6 and qty 2 give 4.
    */
   public PackingNoteLine reverseSelectedPackingNoteLine(int qty) {
      int vrow = table.getSelectedRow();
      if (vrow >= 0) {
         int row = table.convertViewRowToModelRow(vrow);
         PackingNoteLine pnl = new PackingNoteLine();
         pnl = (PackingNoteLine)tableModel.getObjectAt(row);
         pnl.setDeliveredAmount(pnl.getDeliveredAmount() - qty);
         pnl.setPackingNote((PackingNote)getParentObject());//required by busines in case the user intervened and modified the timestamp
         return pnl;
      } else
         return null;
   }

    /**
     * Stores the account context for later dialogs and forwards it to a dialog that is already
     * open. With a customer, it sets up the price and amount renderers with the currency's price
     * decimals and invoice-amount decimals.
     */
    public void setRedisplayFields(
          Customer cust, Department dep, BusinessUnit bu, boolean negativeValues) {
      this.cust = cust;//is necessary in case the account is deselected and then it is selected another
      this.dep = dep;//is necessary in case the department is deselected and then it is selected another
      this.bu = bu;
      this.negativeValues = negativeValues;
         if (dataEntryDialog != null) {
      ((DeliveryNoteDialog)dataEntryDialog).
            setRedisplayFields(cust, dep, bu, negativeValues);
            }
      if (cust != null) {
         NetPriceCellRenderer priceNPCellRenderer = new NetPriceCellRenderer();
         NetPriceCellRenderer amountNPCellRenderer = new NetPriceCellRenderer();
         // If the currency lookup fails, both renderers keep their default decimals.
         try { // failure ok
            Currency currency = ProxyAppServer.getInstance().getCustomerMgr().
                getCustomerCurrency(cust.getID());
            priceNPCellRenderer.setNoOfDecimals(currency.getDecimals());
            amountNPCellRenderer.setNoOfDecimals(currency.getInvoiceAmountDecimals());
         } catch (Exception ex) {}
         // The price renderers are installed only when DVSHOWPRICEINFO is on, which the table
         // model reads into isDvShowPriceInfo.
         if (isDvShowPriceInfo) {
            table.setCellRenderer(DeliveryNoteLinesTableModel.COL_PRICE, priceNPCellRenderer);
            table.setCellRenderer(DeliveryNoteLinesTableModel.COL_AMOUNT, amountNPCellRenderer);
         }
      }
   }

   /**
    * Disposes any form opened earlier, so this panel keeps one at a time. It then opens the stock
    * reservation form for the selected line with the quantity still missing: to-be-delivered 10
    * and delivered 6 give 4. A row must be selected.
    */
   public void actionIssue() {
      if (nuForm != null) {
         nuForm.dispose();
         nuForm = null;
      }
      nuForm = new StockReservationPerGradeNUForm(getParentFrame(), 1, this);
      PackingNoteLine pnl = getSelectedPackingNoteLine();
      nuForm.show(pnl.getProduct(), pnl.getSizeDefinition(),
                  pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount(),pnl);
   }

   /**
    * Adds the lines the server created to the model, selects a row for entry, then saves the note
    * on the server and refreshes the parent form. An empty list only shows a warning. The cursor
    * is reset in finally, whatever happens.
    */
   public void addZeroLines(ArrayList returnData, BusinessUnit procBU, BusinessUnit internalBU) {
      try {
         // Stops a running cell edit first so that its value is committed before rows are added.
         if (table.isEditing()) {
            table.editingStopped(new ChangeEvent(this));
         }
         int nrRows = 0;
         for (Iterator it = returnData.iterator(); it.hasNext(); ) {
            PackingNoteLine pnl = (PackingNoteLine) it.next();
            tableModel.addObject(pnl);
            ListSelectionModel selectionModel = table.getSelectionModel();
            selectionModel.clearSelection();
            table.setRowSelectionInterval(0, 0);
         }
         if (returnData.size() > 0) {
            sortTableForDnProductGridSorting();
            nrRows = tableModel.getRowCount();
            int row = 0;
            // Looks for the first row whose ordered, delivered and balance columns all show "0",
            // using view column indexes. A NullPointerException while reading a row also selects
            // that row. Without a match, row 0 stays selected.
            for (int i = 0; i < nrRows; i++) {
               try{
                  if (table.getValueAt(
                      i, table.convertColumnIndexToView(DeliveryNoteLinesTableModel.
                                                        COL_STANDARDAMOUNT)).toString().equals(
                                                              "0") &&
                   table.getValueAt(i,
                                    table.convertColumnIndexToView(
                                          DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT)).
                   toString().equals("0") &&
                   table.getValueAt(i , table.convertColumnIndexToView(
                                    DeliveryNoteLinesTableModel.COL_BALANCE)).toString().
                                    equals("0")
                   ) {
                     row = i;
                    break;
                  }
               } catch (NullPointerException e){
                  row = i;
                  break;
               }
            }
            table.setRowSelectionInterval(row, row);
            startEditing();
            MainFrame.getInstance().statusBarPanel.displayCounterLines(tableModel.getRowCount());
            if (procBU != null) {
               pn.setProcessBU(procBU);
            }
            if (internalBU != null) {
               pn.setInternalProcessingBU(internalBU);
            }
            // updatePackingNote returns the note number, which is stored on the local note.
            long noteNumber = ProxyAppServer.getInstance().getDeliveryMgr().
                               updatePackingNote(pn, true);//returns the noteNumber;
            pn.setNoteNumber(noteNumber);
            pn.setAllPNContainers(ProxyAppServer.getInstance().getDeliveryMgr().
                  getAllPackingNoteContainerForPN(pn.getID()));
             ( (JDeliveryNote) getParentPresentationObject()).setPackingNote(pn);
            PackingNote pnUpdated = ProxyAppServer.getInstance().
                               getDeliveryMgr().getPackingNote(pn.getID());
             ( (JDeliveryNote) getParentPresentationObject()).setStopAndRouteControl(
                              pnUpdated);
            // Reads the note's timestamp and user back from the server, so the local note carries
            // the version just written.
            POUpdateInfo poi = ProxyAppServer.getInstance().
                               getConfigurationMgr().getPOUpdateInfo(
                  "PACKINGNOTE", pn.getID());
            pn.setTimestamp(poi.getTimestamp());
            pn.setSystemUserID(poi.getSystemUserID());
            if (procBU != null && internalBU != null) {
                ((JDeliveryNote)getParentPresentationObject()).setBusinessUnits(
                   procBU, internalBU, pn.getInvoiceBU());
            }
            ((JDeliveryNote)getParentPresentationObject()).setPackingNote(pn);
            POUpdateInfo pnlI = null;
            PackingNoteLine pnl = null;
            // Each line flagged 'U' gets its server timestamp and is written back into the model
            // with updateObject.
            for (int i = 0; i < getTableModel().getRowCount(); i++) {
               pnl = (PackingNoteLine)tableModel.getObjectAt(i);
               if (pnl.getDbFlag() == 'U') {
                  pnlI = ProxyAppServer.getInstance().getConfigurationMgr().
                     getPOUpdateInfo("PACKINGNOTELINE", pnl.getID());
                  pnl.setTimestamp(pnlI.getTimestamp());
                  tableModel.updateObject(i, pnl);
               }
            }
         } else {
            // fromContract picks between the two warning texts.
            if (fromContract) {
               javax.swing.JOptionPane.showMessageDialog(this,
             res.getString("msgNo_products_found"),
             res.getString("msgWarning"),
            javax.swing.JOptionPane.ERROR_MESSAGE);
            } else {
               javax.swing.JOptionPane.showMessageDialog(this,
             res.getString("msgNo_products_found1"),
             res.getString("msgWarning"),
            javax.swing.JOptionPane.ERROR_MESSAGE);
            }

         }
      } catch (Exception e) {
         ExceptionHandler.handle(e);
      } finally {
       this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
   }

   /**
    * Asks the server to create counting lines on the current note, then passes them to
    * addZeroLines. pn and cust must already be set. The wait cursor set here is reset by the
    * finally in either method.
    */
   public void actionAddZeroLines() {
      this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      ArrayList returnData = new ArrayList();
      try {
         // With internal calculation, the invoice business unit ID is sent only for a non-empty
         // note, and the process and internal processing unit IDs are sent (-1 when there is no
         // internal unit). Both units go on to addZeroLines, which stores them on the note.
         // Otherwise the invoice unit ID is sent only when the model has more than one line, and
         // both unit IDs are -1.
         if (pn != null && hasInternalCalcAndOverallUniqueID) {
            returnData = ProxyAppServer.getInstance().getDeliveryMgr().
                  addDeliveryNoteLinesForCounting(pn.getID(), cust.getID(),
                                                  pn.getDistributionPoint().
                                                  getID(),
                                                  pn.getSequenceNumber(),
                                                  !pn.isEmptyPackingNote() ?
                                                  pn.getInvoiceBU().getID() : -1,
                                                  fromContract, pn.getTimestamp(),
                                                  ABSUtil.fromDateToLong(pn.
               getDeliveryDate()), 1, pn.getProcessBU().getID(),
               pn.getInternalProcessingBU() == null ? -1 :pn.getInternalProcessingBU().getID(),
               false,
               (getParentPresentationObject() instanceof JDeliveryNote));
            addZeroLines(returnData, pn.getProcessBU(), pn.getInternalProcessingBU());
         } else {
         returnData = ProxyAppServer.getInstance().getDeliveryMgr().
                  addDeliveryNoteLinesForCounting(pn.getID(), cust.getID(),
                                                  pn.getDistributionPoint().
                                                  getID(),
                                                  pn.getSequenceNumber(),
                     tableModel.getDataArray().size() > 1 ? pn.getInvoiceBU().getID() : -1,
                                                  fromContract, pn.getTimestamp(),
                                                  ABSUtil.fromDateToLong(pn.
               getDeliveryDate()), 1, -1, -1,false,
               (getParentPresentationObject() instanceof JDeliveryNote));
         addZeroLines(returnData, null, null);
         }
      } catch (RecordChangedException rce){
            ExceptionHandler.handle(rce, res.getString("msgNo_records_created_")
                                    + "\n" +
               res.getString(
               "msgRecord_changed_by") + ProxyAppServer.getInstance().
                  getSysUserName(rce.getPOUpdateInfo().getSystemUserID()) +
            res.getString("msgat") + rce.getPOUpdateInfo().getTimestamp(), true);

         } catch (Exception e) {
            ExceptionHandler.handle(e);
         } finally {
          this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }
      }

   /**
    * Focuses the grid and selects the first row and the delivered column. The delivered and COG
    * editors then start on a single click, and setNextRowWhenStopEdit(true) is set on the table.
    * Both editors are expected to be the NumberCellEditor instances installed by configureTable.
    */
   public void startEditing() {
      table.requestFocus();
      table.setRowSelectionInterval(0, 0);
      int selectedRow = table.getSelectedRow();
      int column = table.convertColumnIndexToView(DeliveryNoteLinesTableModel.
                                                  COL_DELIVEREDAMOUNT);
      // Runs only when the delivered column sits at a view index above 0, because column - 1 is
      // selected first.
      if (column > 0) {
         table.setColumnSelectionInterval(column - 1, column - 1);
         table.setColumnSelectionInterval(column, column);
         NumberCellEditor rce = (NumberCellEditor)table.getCellEditor(
                                         selectedRow, column);
            rce.setClickCountToStart(1);
            table.setNextRowWhenStopEdit(true);
      }
      int columnCOG = table.convertColumnIndexToView(DeliveryNoteLinesTableModel.
                                                     COL_DELIVEREDCOGQTY);
      if (columnCOG > 0) {
         NumberCellEditor rce = (NumberCellEditor)table.getCellEditor(selectedRow, columnCOG);
         rce.setClickCountToStart(1);
     }

   }

   /**
    * Installs the cell editors and renderers. The delivered-quantity validator checks in this
    * order: negative values, scanned or unique-item lines, quantities above 9999, and the warning
    * level. Any check can reject the value.
    */
   protected void configureTable() {
      NumberCellEditor nce = NumberCellEditor.
            createNumberCellEditor(7);
      nce.setValidator(new ABSValidator() {
         // Flips on each rejection that uses it, so an error dialog appears on every other
         // rejected call.
         private boolean msg = false;

         public boolean validateObject(Object obj) {
            int val = 0;
            // A null value counts as 0.
            if (obj != null) {
               val = ((Integer) obj).intValue();
            }
            // Negative entries are accepted only when setRedisplayFields passed negativeValues
            // true.
            if (!negativeValues && val < 0) {
               if (!msg) {
                  JOptionPane.showMessageDialog(getRootPane(),
                        res.getString("You_may_not_enter"),
                        res.getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
                  msg = true;
               } else {
                  msg = false;
               }
               return false;
            }
            int row = table.convertViewRowToModelRow(table.getEditingRow());
            PackingNoteLine line = (PackingNoteLine) tableModel.getObjectAt(row);
            try {
               // existsDS is true when the server has delivery scans for this product, size and
               // finishing method on this note. The lookup is skipped when any of the four is
               // missing.
               boolean existsDS = false;
               if (line.getProduct() != null &&
                     line.getSizeDefinition() != null &&
                     line.getFinishingMethod() != null &&
                     line.getPackingNote() != null) {
                  existsDS = ProxyAppServer.getInstance().getDeliveryMgr().
                        existsDeliveryScansForProdSizeFmPN(
                        line.getProduct().getID(),
                        line.getSizeDefinition().getID(),
                        line.getFinishingMethod().getID(),
                        line.getPackingNote().getID());
               }
               // The server count n chooses the path. For 1 or 3, a changed value is refused when
               // scans exist and ALLOWCHANGEOUTSCANPOOLQTY is off, and a lowered value is refused
               // unless UHFPOOLITEMSTARTUPPHASE is on. For 2 with scans and ALLOWCHANGEOUTSCANQTY
               // off, only lowering is refused. Example: shown 8, n 2 and scans present: entry 6
               // is refused, entry 10 passes.
               int n = ProxyAppServer.getInstance().getDeliveryMgr().
                     hasPackingNoteLineUniqueItemsForDeliveryNote(line.getID());
               if (n == 1 || n == 3) {
                  if (Integer.parseInt(tableModel.getValueAt(row,
                        DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT).
                                       toString()) != val) {
                     if (existsDS && !isALLOWCHANGEOUTSCANPOOLQTY) {
                        if (!msg) {
                           JOptionPane.showMessageDialog(getRootPane(),
                                 res.getString("msgYou_cannot_change"),
                                 res.getString("msgError"),
                                 JOptionPane.ERROR_MESSAGE);
                           msg = true;
                           return false;
                        } else {
                           msg = false;
                           return false;
                        }
                     } else if (Integer.parseInt(tableModel.getValueAt(row,
                           DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT).
                              toString()) >
                           val) {
                        if (!isUHFPOOLITEMSTARTUPPHASE) {
                           if (!msg) {
                              JOptionPane.showMessageDialog(getRootPane(),
                                    res.getString(
                                          "msgYou_can_only_increase_pool_items"),
                                    res.getString("msgError"),
                                    JOptionPane.ERROR_MESSAGE);
                              msg = true;
                              return false;
                           } else {
                              msg = false;
                              return false;
                           }
                        }
                     }
                  }
               } else if ( existsDS && n == 2 &&
                          !isALLOWCHANGEOUTSCANQTY  &&
                          Integer.parseInt(tableModel.getValueAt(row,
                          DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT).
                        toString()) >
                           val) {
                  if (!msg) {
                     JOptionPane.showMessageDialog(getRootPane(),
                           res.getString("msgYou_can_only_increase"),
                           res.getString("msgError"),
                           JOptionPane.ERROR_MESSAGE);
                     msg = true;
                  } else {
                     msg = false;
                  }
                  return false;
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            int n = Integer.parseInt(tableModel.getValueAt(row,
                  DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT).toString());
            if (n > 0) {
               n -= val;
            } else {
               n = 0;
            }
            tableModel.setValueAt(Integer.valueOf(Integer.toString(n)), row,
                                  DeliveryNoteLinesTableModel.COL_BALANCE);

            // Read again on every validation. A value of 1 skips the over-9999 question here;
            // setValueAt then applies the min/max checks.
            int settingMinMaxQtyToDeliver = 0;
            try {
               settingMinMaxQtyToDeliver = ProxyAppServer.getInstance().
                     getIntegerSettingValue("MINMAXQTYTODELIVER");//"1" means ask msg
            } catch (Exception e) {
               ExceptionHandler.handle(e);
            }
            // Parses the shown delivered value (delivered minus COG) and the to-be-delivered
            // value. Text that is not a number rejects the entry.
            String ns5 = tableModel.getValueAt(row,DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT).toString();
            String toBeDelivered = tableModel.getValueAt(row,DeliveryNoteLinesTableModel.COL_TODELIVEREDAMOUNT).toString();
            int n5 = 0;
            int nToBeDelivered = 0;
            try{
               n5 = Integer.parseInt(ns5);
               nToBeDelivered = Integer.parseInt(toBeDelivered);
            } catch (NumberFormatException nfe){
               return false;
            }
            // Example: to-be-delivered 50, shown 20, entry 12000 asks for confirmation. No
            // (JOptionPane.NO_OPTION, value 1) reselects the cell, restarts editing with
            // isFromValidationCol5 set so the nested validation skips this question, and rejects.
            if (settingMinMaxQtyToDeliver != 1  && !isFromValidationCol5 &&
                  n5 != val && val > 9999 && nToBeDelivered<val) {
               if ( 1 == JOptionPane.showConfirmDialog(MainFrame.getInstance(),
                   res.getString("msgPLPCQtyGT9999"), res.getString("msgWarning"),
                   JOptionPane.YES_NO_OPTION) ) {
                     table.setRowSelectionInterval(row,row);
                     table.setColumnSelectionInterval(DeliveryNoteLinesTableModel.
                                                    COL_DELIVEREDAMOUNT, DeliveryNoteLinesTableModel.
                                                    COL_DELIVEREDAMOUNT);
                     isFromValidationCol5 = true;
                     table.startEditing(DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT);
                     isFromValidationCol5 = false;
                     return false;
               }
            }
            // DELNOTEWARNINGLEVEL is read as a Long, and 0 or a failed read turns the check off.
            // Example: level 500 and entry 600 ask for confirmation, and No rejects. An unchanged
            // value is not asked about.
            long settingDelNoteWarningLevel = 0;
            try {
               settingDelNoteWarningLevel = ((Long)ProxyAppServer.getInstance().
                     getSettingValue("DELNOTEWARNINGLEVEL")).longValue();
            } catch (Exception e) {
               ExceptionHandler.handle(e);
            }
            if (settingDelNoteWarningLevel != 0 && val > settingDelNoteWarningLevel &&
                  n5 != val) {
               if ( 1 == JOptionPane.showConfirmDialog(MainFrame.getInstance(),
                   res.getString("msgDelNoteWarningLevel1") + " " + settingDelNoteWarningLevel +
                   ", " + res.getString("msgDelNoteWarningLevel2"), res.getString("msgWarning"),
                   JOptionPane.YES_NO_OPTION) ) {
                     return false;
               }
            }
            return true;
         }
      });
      table.setCellEditor(DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT, nce);

      NumberCellEditor nce2 = NumberCellEditor.
            createNumberCellEditor(7);
      // For passive-stock disposables under forced picking, an ordered value below the current
      // delivered quantity is refused. The same editor serves the actual delivery column, where it
      // compares with the delivered quantity in the same way.
      nce2.setValidator(new ABSValidator() {
         public boolean validateObject(Object obj) {
            int val = 0;
            if (obj != null) {
               val = ((Integer) obj).intValue();
            }
            int row = table.convertViewRowToModelRow(table.getEditingRow());
            PackingNoteLine line = (PackingNoteLine) tableModel.getObjectAt(row);
            if (settingForcePickingFromStock == 1 &&
                line.getProduct().getTypeOfMerchandise() == 3 &&
                line.getProduct().isRecordPassiveStock() &&
                val < Integer.parseInt(tableModel.getValueAt(row,DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT).toString())) {
                     JOptionPane.showMessageDialog(getRootPane(),
                        res.getString("msgOrderDeliv"),
                        res.getString("msgError"),
                        JOptionPane.ERROR_MESSAGE);
                  return false;
            }
            return true;
         }
      });
      table.setCellEditor(DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT, nce2);
      // The COG column gets its own editor without a validator; setValueAt applies its rule.
      NumberCellEditor nceCOG = NumberCellEditor.
          createNumberCellEditor(5);
      table.setCellEditor(DeliveryNoteLinesTableModel.COL_DELIVEREDCOGQTY, nceCOG);
      table.setCellEditor(DeliveryNoteLinesTableModel.COL_ACTUALDELIVERY,nce2);

      // One renderer instance serves both the delivered and the to-be-delivered columns, so both
      // show the same colour state for a line.
      TableCellRenderer tcr = new DeliveryColouredCellRenderer();
      table.setCellRenderer(DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT, tcr);
      table.setCellRenderer(DeliveryNoteLinesTableModel.COL_TODELIVEREDAMOUNT, tcr);

      // The two counted columns get separate editors built with the same arguments.
      NumberCellEditor nce38 = NumberCellEditor.createNumberCellEditor(
                  6,
                  false, null, Long.valueOf(99999), false);
      NumberCellEditor nce39 = NumberCellEditor.createNumberCellEditor(
              6,
              false, null, Long.valueOf(99999), false);
      table.setCellEditor(DeliveryNoteLinesTableModel.COL_COUNTED, nce38);
      table.setCellEditor(DeliveryNoteLinesTableModel.COL_COUNTEDCOG, nce39);
   }

   /**
    * Refuses rows not saved yet (ID 0). On a cleanroom batch, origin 1 lines open with mode 2 and
    * other lines open read-only with 3; other notes use the requested mode.
    */
   protected void openDialogFromExistingRow(int mode) throws Exception {
      int row = table.getSelectedRow();
      if (row >= 0 && tableModel.getRowID(table.convertViewRowToModelRow(row)) == 0) {
         JOptionPane.showMessageDialog(this,
               res.getString("msgYou_must_save_first_"),
               res.getString("msgError"),
               JOptionPane.ERROR_MESSAGE);
         return;
      }
      PackingNote pn = (PackingNote)getParentObject();
      PackingNoteLine pnl = getSelectedPackingNoteLine();
      if (pn.isCleanroomBatch() && pnl.getOrigin() == 1) {
         super.openDialogFromExistingRow(2);
      } else if (pn.isCleanroomBatch()) {
         super.openDialogReadOnly(false, 3);
      } else {
         super.openDialogFromExistingRow(mode);
      }
   }

   /**
    * Colours the delivered and to-be-delivered cells by comparing the two amounts of the row's
    * line. Only Integer values in a JABSTable are coloured; other cells are drawn by the default
    * renderer.
    */
   protected class DeliveryColouredCellRenderer
         extends DefaultTableCellRenderer {
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
         // Starts false and is passed on in every case, so these cells drop the selection
         // highlight except the to-be-delivered cell of a line with nothing to deliver.
         boolean newIsSelected = false;
         if (value != null &&
             value instanceof Integer &&
             table instanceof JABSTable) {
            PackingNoteLine pnl = (PackingNoteLine) tableModel.getObjectAt(((
                  JABSTable) table).convertViewRowToModelRow(row));
            int modelColumn = table.convertColumnIndexToModel(column);
            // Example with to-be-delivered 10: delivered 6 gives red, 10 gives green, and 12 gives
            // green on to-be-delivered with yellow on delivered. With nothing to deliver and
            // delivered 0 or more, delivered shows green.
            if (pnl.getToBeDeliveredAmount() > 0) {
               if (pnl.getDeliveredAmount() >= 0 &&
                   pnl.getToBeDeliveredAmount() > pnl.getDeliveredAmount()) {
                  this.setBackground(ABSStyleProperties.NEW_RED_COLOR);
               } else if (pnl.getDeliveredAmount() > 0) {
                  if (pnl.getToBeDeliveredAmount() ==
                      pnl.getDeliveredAmount()) {
                     this.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
                  }else if(pnl.getToBeDeliveredAmount() <
                           pnl.getDeliveredAmount()){
                     if(modelColumn == DeliveryNoteLinesTableModel.COL_TODELIVEREDAMOUNT)
                        this.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
                     else if (modelColumn == DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT)
                        this.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
                  }
               }
            } else {
               if(pnl.getDeliveredAmount()>=0) {
                  if(modelColumn == DeliveryNoteLinesTableModel.COL_TODELIVEREDAMOUNT)
                     newIsSelected = isSelected;
                  else if (modelColumn == DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT)
                     this.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
               }
            }
            // Text is white on red and green backgrounds and black on any other.
            if (!ABSStyleProperties.NEW_RED_COLOR.equals(this.getBackground()) &&
                !ABSStyleProperties.NEW_GREEN_COLOR.equals(this.getBackground())) {
               this.setForeground(Color.BLACK);
            } else {
               this.setForeground(Color.WHITE);
            }
            this.setHorizontalAlignment(SwingConstants.RIGHT);
         }

         return super.getTableCellRendererComponent(table, value, newIsSelected,
               hasFocus, row, column);
      }
   }

   /**
    * Entry dialog for one line through a JDeliveryNoteLines form. It reloads the saved line and
    * updates the panel's snapshot and sort.
    */
   public class DeliveryNoteDialog extends JDataEntryDialog {
      ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

      public DeliveryNoteDialog(int accessLevel, IABSTableModel myModel) throws
                                Exception {
         super(accessLevel, myModel,
               true
               );
         setTitleForm(res.getString("Products_on_Delivery"));
      }

      /**
       * Forwards the account context to the form; absPresentationObject must be the
       * JDeliveryNoteLines created by createPresentationObject.
       */
      public void setRedisplayFields(Customer cust, Department dep,
                                     BusinessUnit bu, boolean negativeValues) {
         ((JDeliveryNoteLines)absPresentationObject).setCustomer(cust);
         ((JDeliveryNoteLines)absPresentationObject).setDepartment(dep);
         ((JDeliveryNoteLines)absPresentationObject).setInvoiceBU(bu);
         ((JDeliveryNoteLines)absPresentationObject).setNegativeValues(negativeValues);
      }

      /**
       * Re-sorts after saving so that a new or changed line moves to its place when the fixed sort
       * is on.
       */
      public boolean actionSave() {
          boolean result= super.actionSave();
          sortTableForDnProductGridSorting();
          return result;
      }
      /**
       * After a successful base save, mode 2 marks the model as edited, an existing line is
       * reloaded, and mode 1 adds a copy of the line to the snapshot. Errors here are only logged,
       * and the result of the base save is returned.
       */
      public boolean saveCurrentRecord() {
         boolean bOk = super.saveCurrentRecord();
         if (!bOk)
            return false;
          try {
              if (getMode() == 2) {
                 ((DeliveryNoteLinesTableModel)getTableModel()).setIsAnythingEdited(true);
               }
              PersistentObject po = absPresentationObject.
                  getObject();
              // The saved line is reloaded to pick up server-set timestamp, user and rental
              // quantity data; a line of a new note is not stored yet (it is stored with the note).
              if (po.getID() > 0) {
                 SelectionCriteria sc = new SelectionCriteria();
                 sc.addCondition("fromDeliveryNote", -1, null, -1);
                 PackingNoteLine poNew = ProxyAppServer.getInstance().
                     getDeliveryMgr().getPackingNoteLine(po.getID(), sc);
                 po.setSystemUserID(poNew.getSystemUserID());
                 po.setTimestamp(poNew.getTimestamp());
                 ( (PackingNoteLine) po).setDtoRQA(poNew.getDtoRQA());
                 if (poNew.getPackingNote().getNoteNumber() < 0) {
                 }
              }
              if(getMode() == 1){
                  if(originalPNLines == null)
                      originalPNLines = new ArrayList<PackingNoteLine>();
                  originalPNLines.add((PackingNoteLine)(po.makeCopy()));
              }
           } catch (Exception ex) {
              ExceptionHandler.handleWithLogOnly(ex, "Error");
           }
         return bOk;
      }

      protected JABSPresentationObject createPresentationObject() {
         return new JDeliveryNoteLines();
      }
   }

   /**
    * Maps PackingNoteLine fields to 41 model columns, 0 to 40. The width constants size the 13
    * columns placed at start. Editing a quantity changes several fields of the line at once.
    */
   public class DeliveryNoteLinesTableModel extends ABSPOTableModel {
      transient ABSResourceBundle res = ABSResourceBundle.getBundle(
            "DeliveryNote_Res");
      private int settingMinMaxQtyToDeliver = 0;
      public static final int COL_PRODUCTCODE = 0;
      public static final int COL_SIZECODE = 1;
      public static final int COL_PRODUCTDESCRIPTION = 2;
      public static final int COL_FINISHINGMETHOD = 3;
      public static final int COL_STANDARDAMOUNT = 4;
      public static final int COL_DELIVEREDAMOUNT = 5;
      public static final int COL_BALANCE = 6;
      public static final int COL_PACKINGSEQUENCE = 7;
      public static final int COL_LOCATION = 8;
      public static final int COL_PACKINGINSTRUCTIONS = 9;
      public static final int COL_SYSTEMUSER = 10;
      public static final int COL_TIMESTAMP = 11;
      public static final int COL_ORIGIN = 12;
      public static final int COL_TODELIVEREDAMOUNT = 13;
      public static final int COL_STILLTODELIVERED = 14;
      public static final int COL_FREEOFCHARGEREASON = 15;
      public static final int COL_NOCHARGEFIRSTISSUE = 16;
      public static final int COL_NOCHARGEACTIVESEASON = 17;
      public static final int COL_DELIVEREDCOGQTY = 18;
      public static final int COL_NOCHARGEFIRSTISSUECOG = 19;
      public static final int COL_SIZEDESCRIPTION = 20;
      public static final int COL_SCANNEDBUNDLES = 21;
      public static final int COL_PROD_SIZE_SEQUENCE = 22;
      public static final int COL_FINISHINGMETHOD_DESC = 23;
      public static final int COL_INVOICENUMBER = 24;
      public static final int COL_CREATIONTIMESTAMP = 25;
      public static final int COL_CREATIONSYSTEMUSER = 26;
      public static final int COL_NODELIVERY = 27;
      public static final int COL_PRICE = 28;
      public static final int COL_AMOUNT = 29;
      public static final int COL_DELIVEREDEXCLEXCESSQTY = 30;
      public static final int COL_HEAVYSOILQTY = 31;
      public static final int COL_QTYSOLD = 32;
      public static final int COL_REPLACEMENTLOSSQTY = 33;
      public static final int COL_PRODUCTGROUPCODE = 34;
      public static final int COL_RENTAL_QUANTITY = 35;
      public static final int COL_QTYFREECLEANCHANGE = 36;
      public static final int COL_ACTUALDELIVERY = 37;
      public static final int COL_COUNTED = 38;
      public static final int COL_COUNTEDCOG = 39;
      public static final int COL_NODELIVERYCOG = 40;

      public static final int COL_PRODUCTCODE_WIDTH = 105;
      public static final int COL_SIZECODE_WIDTH = 45;
      public static final int COL_PRODUCTDESCRIPTION_WIDTH = 180;
      public static final int COL_FINISHINGMETHOD_WIDTH = 80;
      public static final int COL_STANDARDAMOUNT_WIDTH = 75;
      public static final int COL_DELIVEREDAMOUNT_WIDTH = 75;
      public static final int COL_BALANCE_WIDTH = 75;
      public static final int COL_PACKINGSEQUENCE_WIDTH = 100;
      public static final int COL_SIZESEQUENCE_WIDTH = 100;
      public static final int COL_LOCATION_WIDTH = 150;
      public static final int COL_PACKINGINSTRUCTIONS_WIDTH = 250;
      public static final int COL_SYSTEMUSER_WIDTH = 75;
      public static final int COL_TIMESTAMP_WIDTH = 150;
      private boolean hasOutScanNoDelivery;
      private boolean hasBM2Excess;
      private boolean hasHeavySoil;
      private boolean hasFreeCleanChange;
      private boolean hasCustomerPackingNote;
      private boolean isCustomerEUT;

      /**
       * Reads module flags for column visibility. It also writes the panel's isDvShowPriceInfo and
       * settingCalculatedDeliveredQty, which the panel and its renderers read too. Each failed
       * read leaves its flag false or 0.
       */
      public DeliveryNoteLinesTableModel() {
          try {
              hasOutScanNoDelivery = ProxyAppServer.getInstance().
                            hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "OUTSCANNODELIVERY");
          } catch (Exception e) {     hasOutScanNoDelivery = false;       }
          try {
              isDvShowPriceInfo = ProxyAppServer.getInstance().
                                    getBooleanSettingValue("DVSHOWPRICEINFO");
          } catch (Exception e) {          ExceptionHandler.handle(e);        }
         try {
            settingMinMaxQtyToDeliver = ProxyAppServer.getInstance().getIntegerSettingValue("MINMAXQTYTODELIVER");//"1" means ask msg
         } catch (Exception e) {
            ExceptionHandler.handle(e);
         }
         hasBM2Excess = false;
         try { 
             hasBM2Excess = ProxyAppServer.getInstance().
                     hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                     "BM2EXCESS");
         } catch(Exception ex) { ExceptionHandler.handleWithLogOnly(ex,""); }
         try { 
             hasHeavySoil = ProxyAppServer.getInstance().
                     hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                     "HEAVYSOIL");
         } catch(Exception e) {  hasHeavySoil = false;  }
          
          try{
             hasFreeCleanChange = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit()
                    .getPlant().getCode(),"FREECLEANCHANGE");
          }catch(Exception e){
             ExceptionHandler.handleWithLogOnly(e,"");
          }

          try{
             isCustomerEUT=CustomerCode.EUT.getCode().equalsIgnoreCase((ProxyAppServer.getInstance().
                 getDatabaseCode()));
          }catch (Exception e) {
              isCustomerEUT = false;
          }
          hasCustomerPackingNote = false;
           try{
                hasCustomerPackingNote=ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit()
                       .getPlant().getCode(),"CUSTOMERPACKINGNOTE");
            }catch(Exception ex){
                ExceptionHandler.handleWithLogOnly(ex,"");
            }
            try {
             settingCalculatedDeliveredQty= ProxyAppServer.getInstance().
                   getIntegerSettingValue("CALCULATEDDELIVEREDQTY");
            } catch (Exception e) {
               ExceptionHandler.handle(e);
            }
      }

    /**
     * Most columns read one field of the line, but ordered, delivered, balance, still-to-deliver,
     * price and amount are derived. A null line or a missing product, size or finishing method
     * fails here.
     */
    public Object getValueAt(int row, int col) {
       PackingNoteLine pnl = (PackingNoteLine) getObjectAt(row);
       switch (col) {
         case COL_PRODUCTCODE:
             return pnl.getProduct().getCode();
         case COL_SIZECODE:
               return pnl.getSizeDefinition().getCode();
         case COL_PRODUCTDESCRIPTION:
               return pnl.getProduct().getDescription(ABSSettings.getCurrentLanguage());
         case COL_FINISHINGMETHOD:
               return pnl.getFinishingMethod().getCode();
         case COL_STANDARDAMOUNT:
            // Ordered is standard plus variation: 10 and 2 show 12.
            return pnl.getStandardAmount() + pnl.getVariationAmount();
         case COL_DELIVEREDAMOUNT:
               // The delivered column hides the COG part: delivered 12 with COG 4 shows 8.
               // setValueAt compares new entries against this same difference.
               return pnl.getDeliveredAmount() - pnl.getDeliveredCogQty();
         case COL_BALANCE:
               // Origin 1 lines show a balance only with a nonzero ordered quantity and a product
               // of pack type 2; others show 0. Other origins show ordered minus delivered: 10
               // plus 2 ordered and 9 delivered give 3.
               if (pnl.getOrigin() != 1){
               return pnl.getStandardAmount() +pnl.getVariationAmount() -
                  pnl.getDeliveredAmount();
               }
               else if (pnl.getOrigin() == 1 &&
                        (pnl.getStandardAmount() + pnl.getVariationAmount()) != 0) {
                    if (pnl.getProduct() != null &&
                        pnl.getProduct().getPackType() == 2)
                        return pnl.getStandardAmount() +pnl.getVariationAmount() - pnl.getDeliveredAmount();
                    else return 0;
               }
               else {
               return 0;
               }
         case COL_PACKINGSEQUENCE:
               return pnl.getPackingSequence();
         case COL_LOCATION:
               return (pnl.getLocation() != null) ? pnl.getLocation() : "";
         case COL_PACKINGINSTRUCTIONS:
               return (pnl.getRemarkForPackingInstructions() != null) ? pnl.
                  getRemarkForPackingInstructions() :
                  "";
         // User names come from the server on each call.
         case COL_SYSTEMUSER:
               return ProxyAppServer.getInstance().getSysUserName(pnl.
                  getSystemUserID());
         case COL_TIMESTAMP:
               return pnl.getTimestamp();
         case COL_ORIGIN:
               return pnl.getOrigin();
         case COL_TODELIVEREDAMOUNT:
               return pnl.getToBeDeliveredAmount();
         case COL_STILLTODELIVERED:
               // To-be-delivered 10 with delivered 6 shows 4; overdelivery shows 0, not a negative
               // number.
               if(pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount() > 0)
               return pnl.getToBeDeliveredAmount()-pnl.getDeliveredAmount();
               else
               return 0;
         case COL_FREEOFCHARGEREASON:
             if(pnl.getFreeOfChargeReason() != null)
                return pnl.getFreeOfChargeReason().getCode();
             else
               return "";
         case COL_NOCHARGEFIRSTISSUE:
               return pnl.getNoChargeFirstIssue();
         case COL_NOCHARGEACTIVESEASON:
               return pnl.getNoChargeActiveSeason();
         case COL_DELIVEREDCOGQTY:
               return pnl.getDeliveredCogQty();
         case COL_NOCHARGEFIRSTISSUECOG:
               return pnl.getNoChargeFirstIssueCog();
         case COL_SIZEDESCRIPTION:
               return pnl.getSizeDefinition().
                  getDescription(ABSSettings.getCurrentLanguage());
         case COL_SCANNEDBUNDLES:
               return pnl.getScannedBundles();
         case COL_PROD_SIZE_SEQUENCE:
                // If the product has no sizes, or its first size has another nonzero ID than the
                // line's size, the sequence is loaded through fillProdSizeSeq. A filled list
                // matches on later calls, so the server is asked once per product and size.
                // Without sizes the value is 0.
                if (pnl.getProduct().getAllProductSizes() == null || pnl.getProduct().getAllProductSizes().size() == 0 ||
                   (pnl.getProduct().getAllProductSizes() != null && pnl.getProduct().getAllProductSizes().size() > 0 &&
                    ((ProductSize)pnl.getProduct().getAllProductSizes().get(0)).getID() != 0 &&
                    ((ProductSize)pnl.getProduct().getAllProductSizes().get(0)).getID() != pnl.getSizeDefinition().getID()))
                     pnl = this.fillProdSizeSeq(pnl);
               if (pnl.getProduct().getAllProductSizes() != null && pnl.getProduct().getAllProductSizes().size() >0)
                   return ((ProductSize)pnl.getProduct().getAllProductSizes().get(0)).getSequenceNumber();
               else
                   return Short.valueOf("0");
         case COL_FINISHINGMETHOD_DESC:
               return pnl.getFinishingMethod().
                  getDescription(ABSSettings.getCurrentLanguage());
         case COL_INVOICENUMBER:
               // An uninvoiced line shows an empty string, although getColumnClass declares Long
               // for this column.
               return (pnl.getInvoiceHeader() != null)? Long.valueOf(pnl.getInvoiceHeader().getInvoiceNumber()) :"";
         case COL_CREATIONTIMESTAMP:
               return pnl.getCreationTimestamp();
         case COL_CREATIONSYSTEMUSER:
               return ProxyAppServer.getInstance().getSysUserName(pnl.getCreationSystemUserId());
         case COL_NODELIVERY:
               return pnl.getNoDeliveryAmount();
         case COL_NODELIVERYCOG:
               return pnl.getNoDeliveryAmountCOG();
         case COL_PRICE:{
             // COG charge value 1 shows the MULTIPLE_PRICE marker when both prices are positive,
             // else whichever is positive. Value 3 shows the COG price. Other values show a
             // positive price or nothing. Without a customer product list the cell is null.
             Object priceToShow = null;
             if (pnl.getProductListPerCustomer() != null) {
                if (pnl.getProductListPerCustomer().getChargeWashesOnlyForCOG() == 1) {
                   if (pnl.getPriceCOG() != null && pnl.getPriceCOG()>0.0
                         && pnl.getPrice() != null && pnl.getPrice()>0.0)
                      priceToShow = IGenericPriceColors.MULTIPLE_PRICE;
                   else
                      priceToShow = (pnl.getPrice() != null && pnl.getPrice()>0.0)? pnl.getPrice() :
                                                    pnl.getPriceCOG();
                }
                else if (pnl.getProductListPerCustomer().getChargeWashesOnlyForCOG() == 3)
                   priceToShow = pnl.getPriceCOG();
                else priceToShow = (pnl.getPrice() != null && pnl.getPrice()>0.0)? pnl.getPrice() : null;

             }
             return priceToShow;
         }
         case COL_AMOUNT:
            // Value 1 prices COG pieces at the COG price and the rest at the normal price, with
            // non-positive prices counted as 0. Example: delivered 10, COG 4, price 2.0 and COG
            // price 3.0 give 4×3.0 + 6×2.0 = 24.0. Value 3 uses only COG pieces; other values use
            // all delivered pieces at the normal price.
            if (pnl.getProductListPerCustomer() != null) {
               if (pnl.getProductListPerCustomer().getChargeWashesOnlyForCOG() == 1) {
                  if (pnl.getPriceCOG() == null && pnl.getPrice() == null)
                     return null;
                  else {
                     double price = (pnl.getPrice() != null && pnl.getPrice()>0.0)? pnl.getPrice() :
                                                    0.0;
                     double priceCog = (pnl.getPriceCOG() != null && pnl.getPriceCOG()>0.0)? pnl.getPriceCOG() :
                                                    0.0;
                     return (pnl.getDeliveredCogQty() * priceCog +
                                  (pnl.getDeliveredAmount() - pnl.getDeliveredCogQty()) * price);
                  }
               }
               else if (pnl.getProductListPerCustomer().getChargeWashesOnlyForCOG() == 3) {
                     if (pnl.getPriceCOG() != null && pnl.getPriceCOG()>0)
                        return pnl.getDeliveredCogQty() * pnl.getPriceCOG();
               }
               else if (pnl.getPrice() != null && pnl.getPrice()>0)
                   return pnl.getDeliveredAmount() * pnl.getPrice();
            }
            return null;
         case COL_DELIVEREDEXCLEXCESSQTY:
            return pnl.getDeliveredExclExcessQty();
         case COL_HEAVYSOILQTY:
            return pnl.getHeavySoilQty();
         case COL_QTYSOLD:
            return pnl.getQtySold();
         case COL_REPLACEMENTLOSSQTY:
            return pnl.getReplacementLossQty();
         case COL_PRODUCTGROUPCODE:
               return (pnl.getProduct().getProductGroup() != null) ? pnl.getProduct().getProductGroup().getCode() : null;
         case COL_RENTAL_QUANTITY:
            return pnl.getDtoRQA() != null? Long.valueOf(pnl.getDtoRQA().getNumber()): null;
         case COL_QTYFREECLEANCHANGE:
            return pnl.getQtyFreeCleanChange();      
         case COL_ACTUALDELIVERY:
               // A negative actual delivery is shown as 0.
               return pnl.getActualDelivery()>0?pnl.getActualDelivery():0;
         case COL_COUNTED:
               return pnl.getCountedQty();
         case COL_COUNTEDCOG:
            return pnl.getCountedCOG();
         default:
            return null;
      }
   }

      /**
       * Replaces the product's size list with one ProductSize holding the server's sequence, the
       * product and the line's size ID, and nothing else. setValueAt reads the packing amount of
       * that first size and falls back to the product's own packing amount when the value is 1 or
       * less. Failures are only logged.
       */
      private PackingNoteLine fillProdSizeSeq(PackingNoteLine pnl) {
          try {
              short seq = ProxyAppServer.getInstance().getProductMgr().getSequenceOfProductSize(pnl.getProduct().getID(),
                                                               pnl.getSizeDefinition().getID());
              ArrayList psa = new ArrayList();
              ProductSize ps = new ProductSize();
              ps.setSequenceNumber(seq);
              ps.setProduct(pnl.getProduct());
              ps.setID(pnl.getSizeDefinition().getID());
              psa.add(ps);
              pnl.getProduct().setAllProductSizes(psa);
          } catch (Exception ex) {
              ExceptionHandler.handleWithLogOnly(ex, "Error");
          }
          return pnl;
      }
      /**
       * Access level 1 and sales orders lock every cell. Each editable column has its own chain of
       * settings, note state and scan checks, and any other column returns false.
       */
      public boolean isCellEditable(int row, int col) {
         if (getAccessLevel() == 1) {
            return false;
         }
         if (isSalesOrder) {
            return false;
         }
         PackingNoteLine pnl = (PackingNoteLine) getObjectAt(row);
         if (col == COL_DELIVEREDCOGQTY) {
              if (settingCalculatedDeliveredQty == 1)
                  return false;
            if (!manualPackingNote)
               return false;
            // Blocks COG entry on bulk or linked notes, or on origin 14 notes when the customer
            // packing-note module is present. Beyond that, only type 1 or 2 products with COG
            // charge value 1 are editable.
            if (hasCustomerPackingNote && ((PackingNote)getParentObject()).getOrigin() == 14 ||
                  ((PackingNote)getParentObject()).getBulkPackingNoteID() > 0 ||
                  ((PackingNote)getParentObject()).isLinkedNote())
               return false;
            ProductListPerCustomer plpc = pnl.getProductListPerCustomer();
            return plpc != null && (pnl.getProduct().getTypeOfMerchandise() == 1 || pnl.getProduct().getTypeOfMerchandise() == 2) &&
                        plpc.getChargeWashesOnlyForCOG() == 1;
         } else if (col == COL_DELIVEREDAMOUNT) {
              // Calculated delivered quantity (setting 1) hands entry to the counted columns
              // instead.
              if (settingCalculatedDeliveredQty == 1)
                  return false;
            if (hasCustomerPackingNote && (((PackingNote)getParentObject()).getOrigin() == 14 ||
                  ((PackingNote)getParentObject()).getBulkPackingNoteID() > 0 ||
                  ((PackingNote)getParentObject()).isLinkedNote()))
               return false;
            // On a cleanroom batch only origin 1 lines take delivered entries.
            if (((PackingNote)getParentObject()).isCleanroomBatch()) {
               if (pnl.getOrigin() != 1)
                 return false;
            }

            // A note whose status code is set and is neither "10" nor "20" locks the cell. A
            // missing status or code does not.
            if (pnl.getPackingNote() != null && pnl.getPackingNote().getStatus() != null &&
                   pnl.getPackingNote().getStatus().getCode() != null &&
                   !"10".equals(pnl.getPackingNote().getStatus().getCode()) &&
                   !"20".equals(pnl.getPackingNote().getStatus().
                   getCode()))
                return false;

            boolean existsDS = false;
            if (pnl.getProduct() != null &&
                pnl.getSizeDefinition() != null &&
                pnl.getFinishingMethod() != null &&
                pnl.getPackingNote() != null) {
               try {
                  existsDS = ProxyAppServer.getInstance().getDeliveryMgr().
                        existsDeliveryScansForProdSizeFmPN(
                        pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                        pnl.getFinishingMethod().getID(),
                        pnl.getPackingNote().getID());
               } catch ( Exception e) { ExceptionHandler.handle(e); }
            }
            boolean isDisposableFromStock = pnl.getProduct().getTypeOfMerchandise()== 3
                                            && settingForcePickingFromStock == 1
                                            && pnl.getProduct().isRecordPassiveStock();

            // Editable when there are no scans, the line is not a forced-picking disposable, and
            // the pack type is not 2. With scans it is editable only if one of the two
            // ALLOWCHANGEOUTSCAN settings is on, under the same pack and disposable conditions.
            return (!existsDS && !isDisposableFromStock && pnl.getProduct().getPackType()!= 2) ||
                   (existsDS && (isALLOWCHANGEOUTSCANPOOLQTY || isALLOWCHANGEOUTSCANQTY) &&
                    pnl.getProduct().getPackType() != 2 && !isDisposableFromStock);
         } else if (col == COL_STANDARDAMOUNT) {
            // Ordered is editable when orderedEditable is on, or for disposables picked from
            // stock, whatever orderedEditable says.
            return orderedEditable ||
             (pnl.getProduct().getTypeOfMerchandise()== 3
               && settingForcePickingFromStock == 1
                && pnl.getProduct().isRecordPassiveStock());
         }else if(col == COL_ACTUALDELIVERY){
            // Needs the customer packing-note module. Origin 14 notes also need the same bundle
            // quantity on all linked notes; other notes need a bulk packing note ID above 0.
            return hasCustomerPackingNote && ((((PackingNote)getParentObject()).getOrigin()
                                                            == 14 &&
                                                            pnl.isSameBundleQtyOnAllLinkedNotes()) ||
                                                            (((PackingNote)getParentObject()).getOrigin()
                                                                != 14 &&
                                                             ((PackingNote)getParentObject()).getBulkPackingNoteID() > 0));
         }else if(col==DeliveryNoteLinesTableModel.COL_COUNTED) {
             // The counted column applies the delivered column's status, scan and disposable
             // rules, but only while CALCULATEDDELIVEREDQTY is above 0, the reverse of the
             // delivered column.
             if (settingCalculatedDeliveredQty <= 0)
                 return false;
             if (hasCustomerPackingNote && (((PackingNote)getParentObject()).getOrigin() == 14 ||
                           ((PackingNote)getParentObject()).getBulkPackingNoteID() > 0 ||
                           ((PackingNote)getParentObject()).isLinkedNote()))
                 return false;

             if (pnl.getPackingNote() != null && pnl.getPackingNote().getStatus() != null &&
                pnl.getPackingNote().getStatus().getCode() != null &&
                !"10".equals(pnl.getPackingNote().getStatus().getCode()) &&
                !"20".equals(pnl.getPackingNote().
                getStatus().getCode()))
                 return false;

             boolean existsDS = false;
             if (pnl.getProduct() != null &&
                 pnl.getSizeDefinition() != null &&
                 pnl.getFinishingMethod() != null &&
                 pnl.getPackingNote() != null) {
                try {
                   existsDS = ProxyAppServer.getInstance().getDeliveryMgr().
                         existsDeliveryScansForProdSizeFmPN(
                         pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                         pnl.getFinishingMethod().getID(),
                         pnl.getPackingNote().getID());
                } catch ( Exception e) { ExceptionHandler.handle(e); }
             }
            boolean isDisposableFromStock = pnl.getProduct().getTypeOfMerchandise()== 3
                                            && settingForcePickingFromStock == 1
                                            && pnl.getProduct().isRecordPassiveStock();

             return (!existsDS && !isDisposableFromStock && pnl.getProduct().getPackType()!= 2) ||
                    (existsDS && (isALLOWCHANGEOUTSCANPOOLQTY || isALLOWCHANGEOUTSCANQTY) &&
                     pnl.getProduct().getPackType() != 2 && !isDisposableFromStock);


         } else if (col == DeliveryNoteLinesTableModel.COL_COUNTEDCOG) {
             // The counted COG column applies the COG column's rules, but only while
             // CALCULATEDDELIVEREDQTY is above 0.
             if (settingCalculatedDeliveredQty <= 0)
                 return false;
             if (!manualPackingNote)
               return false;
            if (hasCustomerPackingNote && ((PackingNote)getParentObject()).getOrigin() == 14 ||
                  ((PackingNote)getParentObject()).getBulkPackingNoteID() > 0 ||
                  ((PackingNote)getParentObject()).isLinkedNote())
               return false;
            ProductListPerCustomer plpc = pnl.getProductListPerCustomer();
            return plpc != null && (pnl.getProduct().getTypeOfMerchandise() == 1 || pnl.getProduct().getTypeOfMerchandise() == 2) &&
               plpc.getChargeWashesOnlyForCOG() == 1;
         }


         return false;
      }


    /**
     * Handles edits to the delivered, ordered, COG, actual delivery and both counted columns;
     * other columns are ignored. The line is flagged 'U' when its flag is 'X', and for most
     * columns the model row is updated and isAnythingEdited set.
     */
    public void setValueAt(Object aValue, int row, int column) {
       PackingNoteLine pnl = (PackingNoteLine) getObjectAt(row);
       if (column == COL_DELIVEREDAMOUNT) {
          int enteredValue = 0;
          if (aValue != null)
          {
            enteredValue = ((Integer)aValue).intValue();
          }

          // The 'U' flag is set by comparing against the full delivered amount, COG included,
          // before the no-change return below compares against the shown value.
          if (pnl.getDbFlag() == 'X'
              && enteredValue != pnl.getDeliveredAmount())
          {
            pnl.setDbFlag('U');
          }

          if (enteredValue == (pnl.getDeliveredAmount() - pnl.getDeliveredCogQty())) return;
           // Either on-site inventory check can refuse the value after showing its message, and
           // the line then stays as it was.
           if (!checkOnSiteInventory(pnl, enteredValue))
                   return;
           if (!checkOnSiteInventory3(pnl, enteredValue))
                   return;
          boolean hasDeliverySchemes = pnl.getAllDeliverySchemes() != null && pnl.getAllDeliverySchemes().size()>0;
          // Lines with delivery schemes accept only their ordered quantity: ordered 12 accepts 12
          // and refuses 10 with a message.
          if (hasDeliverySchemes &&
              ((Integer)aValue).intValue() != pnl.getStandardAmount()+pnl.getVariationAmount() ) {
                 JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgNoAllowedChangeDeliveredQuantity"));
                 return;
          }

          ProductListPerCustomer plpc = pnl.getProductListPerCustomer();
          if(createPnlLinePerDelScheme){
              ArrayList pnlDS=pnl.getAllDeliverySchemesNonSee();
              if (pnlDS != null && pnlDS.size()>1){
                  JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgNoAllowedChangePNL"));
                  return;
              }
          }
          // Only with MINMAXQTYTODELIVER at 1. The customer product list's limits apply when
          // either is above 0; otherwise the product's own limits apply. Answering No to the
          // confirmation drops the edit. Example: min 5, max 20 and entry 25 ask.
          if (plpc != null &&
             settingMinMaxQtyToDeliver == 1) {
            Product prod = pnl.getProduct();
            if ( (plpc.getMinQtyToDeliver() > 0 || plpc.getMaxQtyToDeliver() > 0) &&
                (enteredValue < plpc.getMinQtyToDeliver() ||  enteredValue >
                 plpc.getMaxQtyToDeliver())) {
               if ( 1 == JOptionPane.showConfirmDialog(MainFrame.getInstance(),
                     res.getString("msgPLPCMinMaxQty"),
                                  res.getString("msgWarning"),
                                  JOptionPane.YES_NO_OPTION) ) {
                  return;
               }
            }
            else if ( plpc.getMinQtyToDeliver() <= 0 && plpc.getMaxQtyToDeliver() <= 0
                  && (prod.getMinQtyToDeliver() >0 || prod.getMaxQtyToDeliver() >0)
                  && (enteredValue < prod.getMinQtyToDeliver() ||
                      enteredValue > prod.getMaxQtyToDeliver())) {
               if ( 1 == JOptionPane.showConfirmDialog(MainFrame.getInstance(),
                           res.getString("msgProductMinMaxQty"),
                           res.getString("msgWarning"),
                           JOptionPane.YES_NO_OPTION) ) {
                  return;
               }
            }
         }
         // COG charge values 0 and 2 reset COG to 0 for type 1 and 2 products before the delivered
         // amount is set.
         if (plpc != null && (pnl.getProduct().getTypeOfMerchandise() == 1 ||
               pnl.getProduct().getTypeOfMerchandise() == 2) &&
             (plpc.getChargeWashesOnlyForCOG() == 0 ||
              plpc.getChargeWashesOnlyForCOG() == 2)) {
              pnl.setDeliveredCogQty(0);
         }
         // Charge value 3, or value 1 on a line whose PnlIdForPACK is 0, counts every delivered
         // piece as COG. Other lines keep their COG and add it back: COG 4 and entry 8 give
         // delivered 12.
         if ( plpc != null && (pnl.getProduct().getTypeOfMerchandise() == 1 ||
               pnl.getProduct().getTypeOfMerchandise() == 2) &&
              (plpc.getChargeWashesOnlyForCOG() == 3
            || (plpc.getChargeWashesOnlyForCOG() ==  1 &&
                                                      pnl.getPnlIdForPACK()==0)
              ) ) {
                  pnl.setDeliveredCogQty(enteredValue);
                  pnl.setDeliveredAmount(enteredValue);
         } else  {
                  pnl.setDeliveredAmount(enteredValue + pnl.getDeliveredCogQty());
         }
          updateObject(row, pnl);
          isAnythingEdited = true;
       }
       if (column == COL_STANDARDAMOUNT) {
          if (pnl.getDbFlag() == 'X')
          {
            pnl.setDbFlag('U');
          }

          int enteredValue = 0;
          if (aValue != null)
             enteredValue = ( (Integer) aValue).intValue();
           // oldValue is the ordered quantity shown before the edit.
           int oldValue = pnl.getVariationAmount() + pnl.getStandardAmount();

          // In the bulk form, a lower entry first takes the variation down to 0 and then the
          // standard amount; a higher entry goes wholly into the variation.
          if (isFromBulkFrom()) {
             int dif = oldValue-enteredValue;
             if (dif > 0) {
                // Example: entry 12 gives dif 8, which exceeds variation 5, so standard is set to
                // 15 - (8 - 5) = 12 and variation to 0.
                if (dif > pnl.getVariationAmount()) {
                   pnl.setStandardAmount(pnl.getStandardAmount() - (dif - pnl.getVariationAmount()));
                   pnl.setVariationAmount(0);
                } else {
                   pnl.setVariationAmount(pnl.getVariationAmount() - dif);
                }
             } else {
                pnl.setVariationAmount(enteredValue - pnl.getStandardAmount());
             }
            // The to-be-delivered amount is rounded up to whole packs using the first size's
            // packing amount, or the product's when that is 1 or less. Example: pack 6 and entry
            // 14 give 14 + (6 - 2) = 18; entry 12 stays 12.
            int packAmount = 1;
            ArrayList sizes = pnl.getProduct().getAllProductSizes();
            if (sizes != null && sizes.size()>0) {
               ProductSize p = (ProductSize)sizes.get(0);
               packAmount = p.getPackingAmount();
            }
            if (packAmount <= 1)
               packAmount = pnl.getProduct().getPackingAmount();
            if (packAmount > 1) {
               int rem = enteredValue % packAmount;
               if (rem == 0) {
                  pnl.setToBeDeliveredAmount(enteredValue);
               } else {
                  pnl.setToBeDeliveredAmount(enteredValue + (packAmount - rem));
               }
            } else {
               pnl.setToBeDeliveredAmount(pnl.getStandardAmount() +
                                          pnl.getVariationAmount());
            }
          } else {
                // Outside the bulk form the entry sets the variation against the standard amount,
                // and to-be-delivered becomes the entry itself.
                pnl.setVariationAmount(enteredValue - pnl.getStandardAmount());
                pnl.setToBeDeliveredAmount(pnl.getStandardAmount() +
                                          pnl.getVariationAmount());
          }
          updateObject(row, pnl);
          isAnythingEdited = true;
       }

      // The delivered amount moves by the COG difference: COG 2 changed to 5 with delivered 10
      // gives 13. No row update or edited flag is set in this branch.
      if(column ==COL_DELIVEREDCOGQTY) {
        PackingNote pn = (PackingNote)getParentObject();
        int prevQty = pnl.getDeliveredCogQty();
        int qty = 0;
        if (aValue != null)
          qty = ((Integer)aValue).intValue();
        if(qty == prevQty) {
          return;
        }
        if (pnl.getDbFlag() == 'X')
          pnl.setDbFlag('U');
          pnl.setDeliveredCogQty(qty);
          pnl.setDeliveredAmount(pnl.getDeliveredAmount() + qty - prevQty);

      }
      // The actual delivery before the first change is kept as the previous value. A value above
      // the to-be-delivered amount is ignored when that amount is above 0.
      if(column == COL_ACTUALDELIVERY){
          int qty = 0;
          if(pnl.getDbFlag() == 'X')
             pnl.setPrevActualDelivery(pnl.getActualDelivery());
          if(aValue != null)
             qty = ((Integer)aValue).intValue();
          if(qty > pnl.getToBeDeliveredAmount() && pnl.getToBeDeliveredAmount()>0)
             return;
          if (pnl.getDbFlag() == 'X')
             pnl.setDbFlag('U');
         pnl.setActualDelivery(qty);
          updateObject(row, pnl);
          isAnythingEdited = true;
      }
      // The counted entry is added to the delivered amount (and to COG on lines that count all as
      // COG), and the counted field goes back to 0. Example: delivered 10 and count 3 give 13;
      // count -12 is refused because 10 - 12 is below 0.
      if (column == DeliveryNoteLinesTableModel.COL_COUNTED) {
          int totalCountAmount = (int)aValue;
          if (pnl.getDeliveredAmount() + totalCountAmount < 0) {
              JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgCannotDeliverNagative"), res.getString("Error"),
                                            JOptionPane.ERROR_MESSAGE);
              return;
          }

          ProductListPerCustomer plpc = pnl.getProductListPerCustomer();
          if (plpc != null && (pnl.getProduct().getTypeOfMerchandise() == 1 ||
                                pnl.getProduct().getTypeOfMerchandise() == 2) &&
              (plpc.getChargeWashesOnlyForCOG() == 3
               || (plpc.getChargeWashesOnlyForCOG() ==  1 &&
                    pnl.getPnlIdForPACK()==0)
              ) ) {
            pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + totalCountAmount);
            pnl.setDeliveredAmount(pnl.getDeliveredAmount() + totalCountAmount);
          } else {
              pnl.setDeliveredAmount(pnl.getDeliveredAmount() + totalCountAmount);
           }

          pnl.setCountedQty(0);
          if(pnl.getDbFlag() == 'X')
            pnl.setDbFlag('U');
          updateObject(row, pnl,true);
          isAnythingEdited = true;
      }else if (column == DeliveryNoteLinesTableModel.COL_COUNTEDCOG) {

          // Adds to both COG and delivered. Refused when COG plus the count, or delivered plus COG
          // plus the count, would fall below 0.
          int totalCountAmount = (int)aValue;
          if (pnl.getDeliveredCogQty() + totalCountAmount < 0 ||
            pnl.getDeliveredAmount() + pnl.getDeliveredCogQty() + totalCountAmount < 0) {
              JOptionPane.showMessageDialog(getParentFrame(), res.getString("msgCannotDeliverNagative"), res.getString("Error"),
                                            JOptionPane.ERROR_MESSAGE);
              return;
          }
          pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + totalCountAmount);
          pnl.setDeliveredAmount(pnl.getDeliveredAmount() + totalCountAmount);

          pnl.setCountedCOG(0);
          if (pnl.getDbFlag() == 'X')
              pnl.setDbFlag('U');
          updateObject(row, pnl, true);

          isAnythingEdited = true;
      }

    }

    /**
     * 41 matches the constants COL_PRODUCTCODE (0) through COL_NODELIVERYCOG (40).
     */
    public int getColumnCount() { return 41; }
    public String getColumnName(int col) {
      switch (col) {
         case COL_PRODUCTCODE:
            return res.getString("lblProduct");
         case COL_SIZECODE:
            return res.getString("lblSize");
         case COL_PRODUCTDESCRIPTION:
            return res.getString("lblDescription");
         case COL_FINISHINGMETHOD:
            return res.getString("lblFinishing_Method");
         case COL_STANDARDAMOUNT:
            return res.getString("lblOrdered");
         case COL_DELIVEREDAMOUNT:
            return res.getString("lblDelivered");
         case COL_BALANCE:
            return res.getString("lblBalance");
         case COL_PACKINGSEQUENCE:
            return res.getString("lblPacking_Sequence");
         case COL_LOCATION:
            return res.getString("lblLocation");
         case COL_PACKINGINSTRUCTIONS:
            return res.getString("lblPacking_Instructions");
         case COL_SYSTEMUSER:
            return res.getString("lblSystem_User");
         case COL_TIMESTAMP:
            return res.getString("lblTimestamp");
         case COL_ORIGIN:
               return res.getString("lblOrigin");
         case COL_TODELIVEREDAMOUNT:
            return res.getString("lblToDelivered");
         case COL_STILLTODELIVERED:
               return res.getString("lblStillToDelivered");
         case COL_FREEOFCHARGEREASON:
             return res.getString("FreeOfChargeReason");
         case COL_NOCHARGEFIRSTISSUE:
             return res.getString("NoChargeFirstIssue");
         case COL_NOCHARGEACTIVESEASON:
             return res.getString("NoChargeActiveSeason");
         case COL_DELIVEREDCOGQTY:
             return res.getString("DeliveredCogQty");
         case COL_NOCHARGEFIRSTISSUECOG:
             return res.getString("NoChargeFirstIssueCog");
         case COL_SIZEDESCRIPTION:
            return res.getString("SizeDescription");
         case COL_SCANNEDBUNDLES:
            return res.getString("ScannedBundles");
         case COL_PROD_SIZE_SEQUENCE:
            return res.getString("SizeSequence");
         case COL_FINISHINGMETHOD_DESC:
            return res.getString("lblFinishingMethodDesc_Text");
         case COL_INVOICENUMBER:
            return res.getString("colInvoiceNumber");
         case COL_CREATIONTIMESTAMP:
            return res.getString("lblCreationTimestamp");
         case COL_CREATIONSYSTEMUSER:
            return res.getString("lblCreationSystemUser");
         case COL_NODELIVERY:
            return res.getString("lblNoDeliveryAmount");
         case COL_NODELIVERYCOG:
            return res.getString("lblNoDeliveryAmountCOG");
         case COL_PRICE:
             return res.getString("lblPrice");
         case COL_AMOUNT:
             return res.getString("lblAmount");
         case COL_DELIVEREDEXCLEXCESSQTY:
            return res.getString("lblDeliveredExclExcessQty");
         case COL_HEAVYSOILQTY:
            return res.getString("lblHeavySoilQty");
         case COL_QTYSOLD:
            return res.getString("lblQtySold");
         case COL_REPLACEMENTLOSSQTY:
            return res.getString("lblReplacementLossQty");
         case COL_PRODUCTGROUPCODE:
            return res.getString("lblProductGroupCode");
          case COL_RENTAL_QUANTITY:
            return res.getString("lblCirculationInventory");
         case COL_QTYFREECLEANCHANGE:
            return res.getString("lblFreeCleanChange");
         case COL_ACTUALDELIVERY:
            return res.getString("colActualDelivery");
         case COL_COUNTED:
            return res.getString("colCounted");
         case COL_COUNTEDCOG:
               return res.getString("colCountedCOG");
         default:
            return "";
      }
   }
   /**
    * Numeric columns report Integer, Long or Short so that the table sorts and edits them as
    * numbers; price and amount are Object because they can hold a marker, a number or null.
    */
   public Class getColumnClass(int col) {
      switch (col) {
         case COL_STANDARDAMOUNT:
            return Integer.class;
         case COL_DELIVEREDAMOUNT:
            return Integer.class;
         case COL_BALANCE:
            return Integer.class;
         case COL_PACKINGSEQUENCE:
            return Integer.class;
         case COL_TIMESTAMP:
            return Timestamp.class;
         case COL_ORIGIN:
           return Integer.class;
         case COL_TODELIVEREDAMOUNT:
           return Integer.class;
         case COL_STILLTODELIVERED:
               return Integer.class;
         case COL_NOCHARGEFIRSTISSUE:
             return Integer.class;
         case COL_NOCHARGEACTIVESEASON:
             return Integer.class;
         case COL_DELIVEREDCOGQTY:
             return Integer.class;
         case COL_NOCHARGEFIRSTISSUECOG:
             return Integer.class;
         case COL_SCANNEDBUNDLES:
          return Long.class;
         case COL_PROD_SIZE_SEQUENCE:
            return Short.class;
         case COL_INVOICENUMBER:
            return Long.class;
         case COL_CREATIONTIMESTAMP:
            return Timestamp.class;
         case COL_NODELIVERY:
            return Integer.class;
         case COL_PRICE:
            return Object.class;
         case COL_AMOUNT:
             return Object.class;
         case COL_DELIVEREDEXCLEXCESSQTY:
            return Integer.class;
         case COL_HEAVYSOILQTY:
            return Integer.class;
         case COL_QTYSOLD:
            return Integer.class;
         case COL_REPLACEMENTLOSSQTY:
            return Integer.class;
         case COL_PRODUCTGROUPCODE:
            return String.class;
         case COL_RENTAL_QUANTITY:
            return Long.class;
         case COL_QTYFREECLEANCHANGE:
            return Integer.class;
         case COL_ACTUALDELIVERY:
            return Integer.class;
         case COL_NODELIVERYCOG:
            return Integer.class;
         case COL_COUNTED:
            return Integer.class;
         case COL_COUNTEDCOG:
            return Integer.class;
         default:
            return String.class;
      }
   }


      /**
       * Hides module-bound columns when their module or setting is off: price and amount need
       * DVSHOWPRICEINFO, replacement loss needs both the SOILCOUNTLOSS module and setting, and the
       * counted columns need CALCULATEDDELIVEREDQTY other than 0. The remaining columns defer to
       * the superclass.
       */
      public boolean isColumnSuposeToShow(int column) {
      if (column == COL_NODELIVERY) {
          if(hasOutScanNoDelivery || isCustomerEUT)
              return super.isColumnSuposeToShow(column);
          else
              return false;
      }

      if ((column == COL_PRICE || column == COL_AMOUNT) && !isDvShowPriceInfo)
            return false;
      if (column == COL_DELIVEREDEXCLEXCESSQTY && !hasBM2Excess)
          return false;
      if (column == COL_HEAVYSOILQTY && !hasHeavySoil)
          return false;
      if (column == COL_REPLACEMENTLOSSQTY && (!hasSoilCountLoss || !settingSoilCountLoss))
          return false;
      if (column == COL_QTYFREECLEANCHANGE && !hasFreeCleanChange)
          return false;
      if (column==COL_ACTUALDELIVERY && !hasCustomerPackingNote)
         return false;
      if (column == COL_COUNTED && settingCalculatedDeliveredQty == 0)
        return false;
      if (column == COL_COUNTEDCOG && settingCalculatedDeliveredQty == 0)
       return false;
      if (column == COL_NODELIVERYCOG && !isCustomerEUT)
         return false;
      return super.isColumnSuposeToShow(column);
      }


      public void updateObject(int row, Object obj, boolean fire) {
          super.updateObject(row, obj, fire);                      
      }
      
      public void setIsAnythingEdited(boolean isAnythingEdited) {
        this.isAnythingEdited = isAnythingEdited;
     }
   }
   /**
    * Checks the on-site inventory limit for the product, size and finishing
    * method of the line on the current account.
    * @param pnl PackingNoteLine
    * @param delAm delivered amount
    * @return boolean true OK, the delivery can be added, else false
    */
   public boolean checkOnSiteInventory(PackingNoteLine pnl, int delAm) {
      if (isSalesOrder ) {
         return true;
      }
      // The limit test is in checkOnSiteInventoryForMultiScan, which returns the message text, so
      // callers can choose between a dialog and their own handling.
      String message = checkOnSiteInventoryForMultiScan(pnl, delAm);
      if (message != null) {
         JOptionPane.showMessageDialog(getParentFrame(), message);
         return false;
      }
      return true;
   }

  /**
   * Returns null when the delivery may be added, otherwise the message to show. Only with
   * CHECKONSITEINVLIMIT on does it ask the server; the server signals a refusal by throwing.
   */
  public String checkOnSiteInventoryForMultiScan(PackingNoteLine pnl, int delAm) {
         if (isSalesOrder ) {
             return null;
          }
         if (settingCheckOnSiteInvLimit) {
              try {
                  PackingNote pn = (PackingNote) getParentObject();
                  ProxyAppServer.getInstance().getDeliveryMgr().
                      checkOnSiteInvLimit(cust.getID(),
                                          pnl.getProduct().getID(),
                                          pnl.getSizeDefinition().getID(),
                                          pnl.getFinishingMethod().getID(),
                                          delAm, ABSUtil.fromDateToLong(pn.getDeliveryDate()));
              } catch (Exception e) {
                  // The server reports the number of pieces still allowed as the exception
                  // message. A message that is not a number is logged and gives the general
                  // message.
                  int qty = 0;
                  try {
                      qty = Integer.parseInt(e.getMessage());
                  } catch (NumberFormatException nfe) {
                      ExceptionHandler.handleWithLogOnly(e, "Error");
                  }
                  if (qty > 0) {
                      return  res.getString("msgExceedOnSiteInv2") + " " + qty +" " + res.getString("msgPiecesPossible");
                  } else {
                      return res.getString("msgExceedOnSiteInv");
                  }
              }
          }
          return null;
      }
  /**
   * Checks the on-site inventory limit against the circulation inventory
   * of the current account.
   * @param pnl PackingNoteLine
   * @param delAm delivered amount
   * @return null when the delivery can be added, else the message to show
   */
  public String checkOnSiteInventory3ForMultiScan(PackingNoteLine pnl, int delAm) {
       // Same pattern as the on-site limit check, but against the account's circulation inventory
       // and only with CHECKONSITEINVLIMIT3 on. Any exception inside the try, not only a refusal,
       // ends here.
       if (isSalesOrder ) {
          return null;
       }
       if (settingCheckOnSiteInvLimit3) {
           try {
               PackingNote pn = (PackingNote) getParentObject();
              ProxyAppServer.getInstance().getDeliveryMgr().
                  checkOnSiteInvLimitCircInventory(cust.getID(),
                                                   pnl.getProduct().getID(),
                                                   pnl.getSizeDefinition().getID(),
                                                   pnl.getFinishingMethod().getID(),
                                                   delAm, ABSUtil.fromDateToLong(pn.getDeliveryDate()));
           } catch (Exception e) {
               int qty = 0;
               try {
                   qty = Integer.parseInt(e.getMessage());
               } catch (NumberFormatException nfe) {
                   ExceptionHandler.handleWithLogOnly(e, "Error");
               }
               // Example: a message "4" gives the circulation text followed by 4 and the
               // pieces-possible text. A message of 0 or one that is not a number gives the
               // general circulation text.
               if (qty > 0) {
                   return res.getString(
                      "msgExceedOnSiteInvCircInv2") + " " + qty + " " + res.getString("msgPiecesPossible");
               } else {
                   return res.getString("msgExceedOnSiteInvCircInv");
               }
           }
       }
       return null;
  }


  public boolean checkOnSiteInventory3(PackingNoteLine pnl, int delAm) {
       if (isSalesOrder ) {
          return true;
       }
       // Runs after checkOnSiteInventory in setValueAt, so a value must pass both checks.
       String message = checkOnSiteInventory3ForMultiScan(pnl, delAm);
       if (message != null) {
          JOptionPane.showMessageDialog(getParentFrame(), message);
          return false;
       }
       return true;
  }
   public void setManualPackingNote(boolean b) {
      manualPackingNote = b;
   }

    /**
     * Loads res and builds the zero-lines and Issue buttons, plus Details when the plant has
     * ROUTEOPTTCS. res and these buttons are first assigned here, and the constructor and
     * refreshToolbar use them afterwards.
     */
    protected ArrayList getButtonsToolBarSpecial() {
      res = ABSResourceBundle.getBundle("DeliveryNote_Res");
      try {
           hasRouteOpttcs = ProxyAppServer.getInstance().
                            hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEOPTTCS");
       } catch (Exception e) {     ExceptionHandler.handle(e);      }
      ArrayList listToolBar = new ArrayList();
      btnZeroLines = new JABSButton(true);
      btnZeroLines.setText("F9 " + res.getString("btnZeroLines_Text"));
      btnZeroLines.setToolTipText(res.getString("btnZeroLines_ToolTipText"));
      btnZeroLines.setTABTraverseable(false);
      btnZeroLines.setIcon(ABSIconProvider.getInstance().
                           getImageIcon("/obvatia/icons/AddZero.gif"));
      AbstractAction zeroLinesAction = new AbstractAction("zeroLines") {
         public void actionPerformed(ActionEvent e) {
            // Reads the parent note just before the action so that its current timestamp is sent
            // to the server.
            pn = (PackingNote)getParentObject();//required by busines in case the user intervened and modified the timestamp
             actionAddZeroLines();
         }
      };
     // F9 fires zeroLines on key release anywhere in the focused window, through the input and
     // action maps.
     btnZeroLines.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F9,
                                   0, true),
            "zeroLines");
      btnZeroLines.getActionMap().put(zeroLinesAction.getValue(Action.NAME),
                                      zeroLinesAction);

      btnZeroLines.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent e) {
             pn = (PackingNote)getParentObject();//required by busines in case the user intervened and modified the timestamp
             actionAddZeroLines();
         }
      });
      btnIssue = new JABSButton(true);
      btnIssue.setText("Ctrl-F6 " + res.getString("btnIssue_Text"));
      btnIssue.setToolTipText(res.getString("btnIssue_ToolTipText"));
      btnIssue.setTABTraverseable(false);
      btnIssue.setIcon(ABSIconProvider.getInstance().
                           getImageIcon("/obvatia/icons/issuesalesitems4.gif"));
      AbstractAction issueAction = new AbstractAction("issue") {
         public void actionPerformed(ActionEvent e) {
             actionIssue();
         }
      };
      // Ctrl+F6 fires Issue on key release in the focused window.
      btnIssue.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F6,
                                   InputEvent.CTRL_DOWN_MASK, true),
            "issue");
      btnIssue.getActionMap().put(issueAction.getValue(Action.NAME),
                                      issueAction);

      btnIssue.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent e) {
            actionIssue();
         }
      });
      if (hasRouteOpttcs) {
         btnDetails = new JABSButton(true);
         btnDetails.setText(res.getString("btnDetails"));
         btnDetails.setToolTipText(res.getString("btnDetails"));
         btnDetails.setTABTraverseable(false);
         btnDetails.setIcon(ABSIconProvider.getInstance().
                              getImageIcon("/obvatia/icons/details.gif"));
         btnDetails.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
               try {
                  // Builds a new details dialog on each click with the panel's parent note and
                  // access level.
                  dataEntryDialog1 = createDataEntryDialog1();
                  dataEntryDialog1.setParentObject(getParentObject());
                  dataEntryDialog1.setAccessLevel(getAccessLevel());
                  ( (PackingNoteLineDetailsDialog) dataEntryDialog1).actionOpen();
               } catch (Exception f) {
                  ExceptionHandler.handleWithLogOnly(f, "Error");
               }
            }
         });
         btnDetails.setVisible(true);
         btnDetails.setEnabled(false);
      }

      // Sets the static addZeroLinesEnabled for every instance; without the add-for-counting
      // option the button starts disabled.
      if (ABSSettings.getWorkstationSettings().isDelNoteAddForCounting()) {
         addZeroLinesEnabled = true;
      } else {
         addZeroLinesEnabled = false;
         btnZeroLines.setEnabled(false);
      }
      listToolBar.add(btnZeroLines);
      listToolBar.add(btnIssue);
      if (hasRouteOpttcs) {
         listToolBar.add(btnDetails);
      }
      return listToolBar;
   }
      /**
       * refreshToolbar
       */
      protected void refreshToolbar() {
         super.refreshToolbar();
         if (getAccessLevel() == 0) {
            if (addZeroLinesEnabled) {
               btnZeroLines.setEnabled(true);
            }
            PackingNoteLine pnl = getSelectedPackingNoteLine();
            if (pnl == null) return;
            // For a disposable under forced picking, Issue is enabled while delivered is below
            // ordered and the note status is "10" or "20": ordered 10 and delivered 6 enable it.
            // Delete is then allowed only with delivered 0. Other lines keep Delete on and Issue
            // off.
            if (pnl.getProduct().getTypeOfMerchandise()== 3
                  && settingForcePickingFromStock == 1
                  && pnl.getProduct().isRecordPassiveStock()) {
               if ( pnl.getDeliveredAmount() <
                        pnl.getStandardAmount() + pnl.getVariationAmount() &&
                    (pnl.getPackingNote().getStatus().getCode().equals("10")
                     || pnl.getPackingNote().getStatus().getCode().equals("20")) ) {
                  btnIssue.setEnabled(true);
               } else {
                  btnIssue.setEnabled(false);
               }
               btnDelete.setEnabled(pnl.getDeliveredAmount() == 0);
            } else {
                 btnDelete.setEnabled(true);
                 btnIssue.setEnabled(false);
            }
            
            PackingNote pn = (PackingNote)getParentObject();
            // A cleanroom batch overrides the above: origin 1 lines allow delete and modify, other
            // lines allow neither, and zero lines are disabled either way.
            if (pn.isCleanroomBatch()) {
             if (pnl.getOrigin() == 1) {
               btnDelete.setEnabled(true);
               btnModify.setEnabled(true);
                 if (addZeroLinesEnabled) {
                     btnZeroLines.setEnabled(false);
                 }
             } else {
               btnDelete.setEnabled(false);
               btnModify.setEnabled(false);
                 if (addZeroLinesEnabled) {
                     btnZeroLines.setEnabled(false);
                 }
             }
            }
         } else {
            btnZeroLines.setEnabled(false);
            btnIssue.setEnabled(false);
         }
      }

   /**
    * The bulk-form flag picks the ordered-quantity path in setValueAt that takes the variation
    * down before the standard amount and rounds to whole packs.
    */
   public void setFromBulkFrom(boolean isFromBulkFrom){
       this.isFromBulkFrom = isFromBulkFrom;
   }
   public boolean isFromBulkFrom(){
       return this.isFromBulkFrom;
   }

    public ArrayList getOriginalPNLines() {
        return originalPNLines;
    }

    public void setHasOutScanNoDelivery(boolean hasOutScanNoDelivery) {
        this.hasOutScanNoDelivery = hasOutScanNoDelivery;
    }

    public boolean isHasOutScanNoDelivery() {
        return hasOutScanNoDelivery;
    }
   public void setIsSalesOrder(boolean isSalesOrder) {
      this.isSalesOrder = isSalesOrder;
   }

   public boolean isIsSalesOrder() {
      return isSalesOrder;
   }
   /**
    * Sorts the PN lines in the grid on packing sequence, product code and
    * size sequence when the DNPRODUCTGRIDSORTING setting is 0; otherwise
    * the user may sort the grid.
    */
   public void sortTableForDnProductGridSorting() {
        // With the setting at 0, sort criteria are set on packing sequence, product code and size
        // sequence for columns present in the view. The grid is sorted at once and user sorting is
        // turned off. Any other value leaves sorting to the user.
        if (settingDnProductGridSorting == 0){
             int column = table.convertColumnIndexToView(DeliveryNoteLinesTableModel.COL_PACKINGSEQUENCE);
             if (column >=0)
                table.updateSortCriterias(column, false);
             column = table.convertColumnIndexToView(
                     DeliveryNoteLinesTableModel.COL_PRODUCTCODE);
             if (column >=0)
                table.updateSortCriterias(column, true);
             column = table.convertColumnIndexToView(DeliveryNoteLinesTableModel.COL_PROD_SIZE_SEQUENCE);
             if (column >=0)
                table.updateSortCriterias(column, true);
                table.sort();//do the sort now
                table.setSortingAllowed(false);
                // Restores orderedEditable from the setting and, when editable, puts a new ordered
                // editor in place with the delivered editor's font.
                orderedEditable = settingOrderedQtyEditable;
                if (orderedEditable && column >=  DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT) {
                NumberCellEditor nce = NumberCellEditor.createNumberCellEditor(
                        5, true);
                table.setCellEditor(DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT, nce);
                table.getCellEditor(0, DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT)
                  .getTableCellEditorComponent(table, "1", true, 0,
                                           DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT).setFont(
                          table.getCellEditor(0, DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT)
                                  .getTableCellEditorComponent(table, "1", true, 0,
                                                           DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT).
                                  getFont());
             }
        }else {
           orderedEditable = settingOrderedQtyEditable;
           table.setSortingAllowed(true);
           table.sort();//do the sort now
        }
    }
    
    /**
     * Adds the details and delivery-note conditions when the caller has not set them, allows
     * sorting so that super.populate can load, then applies the fixed sort. The Details button
     * follows the first view row, and the toolbar is refreshed last.
     */
    public void populate(SelectionCriteria sc) {
        if (sc == null) {
            sc = new SelectionCriteria();        
        }
        
        if (sc.getConditionForField("hasPackingNoteLineDetails") == null) {
            //to not populate records which contains any details for PNL
            sc.addCondition("hasPackingNoteLineDetails", 1, null, 9);
        }
        if ((getParentPresentationObject() instanceof JDeliveryNote)
                && sc.getConditionForField("fromDeliveryNote") == null) {
            sc.addCondition("fromDeliveryNote", -1, null, -1);
        }
        table.setSortingAllowed(true);
        super.populate(sc);
        sortTableForDnProductGridSorting();  
        PackingNoteLine pnl = (PackingNoteLine) getTableModel().getObjectAt(table.convertViewRowToModelRow(0));
        if (btnDetails != null && pnl != null) {
            if (pnl.hasPackingNoteLineDetails()) {
                btnDetails.setEnabled(true);
            } else {
                btnDetails.setEnabled(false);
            }
        }
        refreshToolbar();
    }
    /**
     * Loads without the fixed sort or condition defaults. editable replaces orderedEditable; when
     * true, the ordered column gets a single-click editor with the delivered editor's font and
     * setNextRowWhenStopEdit(false).
     */
    public void populateNoSort(SelectionCriteria sc, boolean editable) {
        super.populate(sc);
        orderedEditable = editable;
        if (editable) {
            NumberCellEditor nce = NumberCellEditor.createNumberCellEditor(
                    5, true, null, null, true);
            table.setCellEditor(DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT, nce);
            nce.getTableCellEditorComponent(table, "1", true, 0,
                                                         DeliveryNoteLinesTableModel.COL_STANDARDAMOUNT).setFont(
                    table.getCellEditor(0, DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT).getTableCellEditorComponent(table, "1", true, 0,
                                                             DeliveryNoteLinesTableModel.COL_DELIVEREDAMOUNT).getFont());

            nce.setClickCountToStart(1);
            table.setNextRowWhenStopEdit(false);

        }
    }

    /**
     * One print header row: the note number and delivery date of the parent note.
     */
    public ArrayList getHeaderForPrint() {
      ArrayList header = new ArrayList();
      PackingNote pn = (PackingNote)getParentObject();
      header.add(new ABSPrintGridHeaderRow(
         res.getString("lblNoteNumber_Text1"), Long.valueOf(pn.getNoteNumber()),
         pn.getDeliveryDate()));
      return header;
   }

   /**
    * Re-sorts after a delete so that remaining lines keep the fixed order. Showing columns reuses
    * it, since a new view layout changes the view indexes the sort uses.
    */
   protected void actionsAfterDelete(){
       sortTableForDnProductGridSorting();
   }

    public void actionsAfterShowColumns() {
        actionsAfterDelete();
    }
    /**
     * Sets the parent JDeliveryNote as modified (somethingChanged) while its
     * status is "10" or "20".
     */
    public void displayParentSomethingChanged() {
        // Other parent forms and other statuses are left untouched.
        if  (getParentPresentationObject() instanceof JDeliveryNote && 
                (JDeliveryNote)getParentPresentationObject() != null &&  
                ("10".equals(((JDeliveryNote)getParentPresentationObject()).getCurrentStatus()) ||
                "20".equals(((JDeliveryNote)getParentPresentationObject()).getCurrentStatus()))) {
            ((JDeliveryNote)getParentPresentationObject()).setSomethingChanged(true);
        }
    }
       /**
        * Read view of the details of the selected line, filled from that line and its note, with
        * the quantity taken from the server.
        */
       public class PackingNoteLineDetailsDialog extends JDataEntryDialog {

      JABSPresentationObject packingNoteDetails;
      JABSTablePanel parentPanel;

      public PackingNoteLineDetailsDialog(int accessLevel, IABSTableModel myModel, JABSTablePanel parentPanel) throws Exception {
         super(accessLevel, myModel);

         setTitleForm(  res.getString("titlePackingNoteLineDetails"));
         setTextLabel(  res.getString("titlePackingNoteLineDetails"));
         setVisible(true);
         setTitle( res.getString("titlePackingNoteLineDetails"));
         this.parentPanel = parentPanel;
      }

      /**
       * Needs a selected line whose packing note is set. A failed quantity lookup is reported and
       * shows 0.
       */
      public void setRedisplayFields(Customer cust, Department dep) {
           ((JPackingNoteLineDetails)absPresentationObject).setCustomer(cust);
           ((JPackingNoteLineDetails)absPresentationObject).setDepartment(dep);
           PackingNoteLine pnl = getSelectedPackingNoteLine();
           PackingNote pn = (PackingNote)getParentObject();
           ((JPackingNoteLineDetails)absPresentationObject).setPackingNoteNumber(pnl.getPackingNote().getNoteNumber());
           ((JPackingNoteLineDetails)absPresentationObject).setDistributionPoint(pnl.getPackingNote().getDistributionPoint());
           ((JPackingNoteLineDetails)absPresentationObject).setProduct(pnl.getProduct());
           ((JPackingNoteLineDetails)absPresentationObject).setSizeDefinition(pnl.getSizeDefinition());
           ((JPackingNoteLineDetails)absPresentationObject).setFinishingMethod(pnl.getFinishingMethod());
           ((JPackingNoteLineDetails)absPresentationObject).setDay(pnl.getPackingNote().getDayNumber());
           ((JPackingNoteLineDetails)absPresentationObject).setPackingNoteLineID(pnl.getID());              
           int qty = 0;
           try {
                qty = ProxyAppServer.getInstance().getDeliveryMgr().getQuantity(pnl.getID());
           } catch (Exception ex) {
                ExceptionHandler.handle(ex);                
           }
           ((JPackingNoteLineDetails)absPresentationObject).setQuantity(qty);
       }

      /**
       * Only closing is handled: it hides and disposes the dialog. Other window events are not
       * passed to the superclass.
       */
      protected void processWindowEvent(WindowEvent e) {
         if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            setVisible(false);
            dispose();
         }
      }

      protected JABSPresentationObject createPresentationObject() {
         packingNoteDetails = new JPackingNoteLineDetails();
         return packingNoteDetails;
      }

      /**
       * Opens in mode 2 on the parent panel, using the presentation object that
       * createPresentationObject kept.
       */
      public void actionOpen() {
         super.actionOpen(2, parentPanel,
                          (JABSPresentationObjectGeneric) packingNoteDetails);
      }

   }
}
