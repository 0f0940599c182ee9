/*
 * Search field for packing notes by note number, whose results pass two stages. First the server
 * receives criteria built from the inherited filters plus business unit, plant department and
 * delivery-date conditions, with the allowed statuses from getPossibleStatuses and origins from
 * getPossibleOrigins. Then filterNotes drops notes that fail conditions spanning several columns,
 * and notes of inactive customers. Both the typed-code lookup and the search dialog go through
 * getNotes, so the same filters apply to each. The setters only change flags, which take effect on
 * the next search.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.callback.CallbackObject;
import obvatia.models.delivery.DeliveryNoteTableModelForSearch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for a delivery (packing) note by its number. The filters narrow the notes found:
 * statuses (packing "10", outstanding "20", printed "30"), origins (correction tickets 3, special
 * orders 6, sales orders 11 to 13), business units, the packing department and the history window
 * of the workstation. Simple conditions go to the server; the ones on several columns are applied
 * to the notes returned.
 */
@SuppressWarnings("serial")
public class JABSDeliveryNoteSearchField extends JABSExclusiveSearchField {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ABSDeliveryNoteSearchField_Res");

  /**
   * Origin codes used by the origin filters; MAX_ORIGIN is the highest code the origin list goes
   * up to, inclusive.
   */
  private static final int ORIGIN_CORRECTION_TICKET = 3;
  private static final int ORIGIN_SPECIAL_ORDER = 6;
  private static final int[] ORIGINS_SALES_ORDER = {11, 12, 13};
  private static final int MAX_ORIGIN = 14;

  // status filters
  private boolean filterForPackingNotes = true;
  private boolean filterForOutStandingNotes = true;
  private boolean filterForPrintedNotes = true;
  // origin filters
  private boolean filterForOriginCorrectionTicket = false;
  /**
   * Excludes correction tickets; when set, it also prevents the correction-tickets-only case in
   * getPossibleOrigins.
   */
  private boolean filterForOriginNOTCorrectionTicket = false;
  private boolean filterForOriginSalesOrder = false;
  /**
   * Overrides filterForOriginSalesOrder: when set, sales order origins are never searched.
   */
  private boolean filterForOriginNOTSalesOrder = false;
  private boolean filterForOriginSpecialOrder = false;
  // business unit and department filters
  private boolean filterForInternalProcessingBU = false;
  /**
   * -1 turns the filter off; otherwise a note passes when its processing or invoicing business
   * unit has this id.
   */
  private long filterForProcessingOrInvoiceingBU = -1;
  /**
   * Same rule as above, with the internal processing business unit as a third match.
   */
  private long filterForProcessingOrInvoiceingOrInternalBU = -1;
  private boolean filterForPackingDepartment = false;
  /**
   * With the department filter on, this moves the check from the server to filterNotes, so that
   * notes without a department pass.
   */
  private boolean allowNoPackingDepartment = false;
  private boolean filterForHistoryConsult = false;
  private boolean showInactiveCustomers = false;
  /**
   * Its notes are searched when the dialog's criteria name no customer.
   */
  private Customer defaultCustomer;

  public JABSDeliveryNoteSearchField() {
    super();
    setTitle(res.getString("Find_Delivery_Note"));
    setFaddingLabelText(getTitle());
    setInnerFaddingLabelText(res.getString("Found_Delivery_Notes"));
    setErrorMessageNotFound(res.getString("Delivery_note_not_found"));
    setDisplayOneColumn(true);
  }

  public PackingNote getSelectedNote() {
    return (PackingNote) po;
  }

  public void setDefaultCustomer(Customer defaultCustomer) {
    this.defaultCustomer = defaultCustomer;
  }

  public void setShowInactiveCustomers(boolean showInactiveCustomers) {
    this.showInactiveCustomers = showInactiveCustomers;
  }

  public void setFilterForPackingNotes(boolean b) {
    filterForPackingNotes = b;
  }

  public void setFilterForOutStandingNotes(boolean b) {
    filterForOutStandingNotes = b;
  }

  public void setFilterForPrintedNotes(boolean b) {
    filterForPrintedNotes = b;
  }

  public void setFilterForOriginCorrectionTicket(boolean b) {
    filterForOriginCorrectionTicket = b;
  }

  public void setFilterForOriginNOTCorrectionTicket(boolean b) {
    filterForOriginNOTCorrectionTicket = b;
  }

  public void setFilterForOriginSalesOrder(boolean b) {
    filterForOriginSalesOrder = b;
  }

  public void setFilterForOriginNOTSalesOrder(boolean b) {
    filterForOriginNOTSalesOrder = b;
  }

  public void setFilterForOriginSpecialOrder(boolean b) {
    filterForOriginSpecialOrder = b;
  }

  public void setFilterForInternalProcessingBU(boolean b) {
    filterForInternalProcessingBU = b;
  }

  public void setFilterForProcessingOrInvoiceingBU(long businessUnitID) {
    filterForProcessingOrInvoiceingBU = businessUnitID;
  }

  public void setFilterForProcessingOrInvoiceingOrInternalBU(long businessUnitID) {
    filterForProcessingOrInvoiceingOrInternalBU = businessUnitID;
  }

  /**
   * @param filter only the notes of the current plant department
   * @param allowNoDepartment notes without a plant department are found as well
   */
  public void setFilterForPackingDepartment(boolean filter, boolean allowNoDepartment) {
    filterForPackingDepartment = filter;
    allowNoPackingDepartment = allowNoDepartment;
  }

  public void setFilterForHistoryConsult(boolean b) {
    filterForHistoryConsult = b;
  }

  /**
   * The statuses searched for; null when every status filter is on (any status).
   */
  private ArrayList getPossibleStatuses() {
    if (filterForPackingNotes && filterForOutStandingNotes && filterForPrintedNotes) {
      return null;
    }
    ArrayList statuses = new ArrayList();
    // For example, packing and printed on with outstanding off gives ["10","30"]; all three off
    // gives an empty list.
    if (filterForPackingNotes) statuses.add("10");
    if (filterForOutStandingNotes) statuses.add("20");
    if (filterForPrintedNotes) statuses.add("30");
    return statuses;
  }

  private ArrayList getPossibleOrigins() {
    ArrayList origins = new ArrayList();
    // Correction tickets only: when no other origin filter is on, the list is just [3].
    if (filterForOriginCorrectionTicket && !filterForOriginNOTCorrectionTicket && !filterForOriginSpecialOrder && !filterForOriginSalesOrder) {
      origins.add(Integer.valueOf(ORIGIN_CORRECTION_TICKET));
      return origins;
    }
    // Every code from 0 to 14 is checked. With all origin flags false the list is 0 to 14 without
    // 6, 11, 12 and 13; turning on filterForOriginSalesOrder adds 11 to 13 back.
    for (int origin = 0; origin <= MAX_ORIGIN; origin++) {
      if (origin == ORIGIN_CORRECTION_TICKET && filterForOriginNOTCorrectionTicket) continue;
      // Special orders are searched only when asked for.
      if (origin == ORIGIN_SPECIAL_ORDER && !filterForOriginSpecialOrder) continue;
      if (isSalesOrderOrigin(origin) && (!filterForOriginSalesOrder || filterForOriginNOTSalesOrder)) continue;
      origins.add(Integer.valueOf(origin));
    }
    return origins;
  }

  private static boolean isSalesOrderOrigin(int origin) {
    for (int o : ORIGINS_SALES_ORDER) {
      if (o == origin) return true;
    }
    return false;
  }

  public SelectionCriteria createSelectionCriteriaFromFilters() {
    SelectionCriteria sc = super.createSelectionCriteriaFromFilters();
    // Outside internal processing mode, the business unit check is a plain server condition on the
    // processing unit. In that mode it is checked in filterNotes instead, where either the
    // processing or the internal unit may match.
    if (isFilterForBusinessUnit() && !filterForInternalProcessingBU && ABSSettings.getCurrentBusinessUnit() != null) {
      sc.addCondition("PROCESSBUSINESSUNIT_ID", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
    }
    // When notes without a department are allowed, the condition cannot go to the server and is
    // checked in filterNotes instead.
    if (filterForPackingDepartment && !allowNoPackingDepartment && ABSSettings.getCurrentPlantDepartment() != null) {
      sc.addCondition("PLANTDEPARTMENT_ID", 1, Long.valueOf(ABSSettings.getCurrentPlantDepartment().getID()), 9);
    }
    if (filterForHistoryConsult) {
      // setting 1: from today on, 2: from a week back
      Date today = new Date(System.currentTimeMillis());
      // Any setting other than 1 goes seven days back.
      Date from = ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult() == 1 ? today : ABSUtil.getDatePlusDays(today, -7);
      sc.addCondition("DELIVERYDATE", 4, from, 9);
    }
    return sc;
  }

  /**
   * The notes that also pass the filters on several columns.
   */
  private ArrayList filterNotes(ArrayList notes) {
    ArrayList result = new ArrayList();
    if (notes == null) {
      return result;
    }
    // -1 stands for a missing unit or department, both for the workstation and for a note.
    long currentBU = ABSSettings.getCurrentBusinessUnit() == null ? -1 : ABSSettings.getCurrentBusinessUnit().getID();
    long currentPlantDep = ABSSettings.getCurrentPlantDepartment() == null ? -1 : ABSSettings.getCurrentPlantDepartment().getID();
    for (Object o : notes) {
      PackingNote pn = (PackingNote) o;
      long processBU = pn.getProcessBU() == null ? -1 : pn.getProcessBU().getID();
      long invoiceBU = pn.getInvoiceBU() == null ? -1 : pn.getInvoiceBU().getID();
      long internalBU = pn.getInternalProcessingBU() == null ? -1 : pn.getInternalProcessingBU().getID();
      // Example: with current unit 5, a note processed by 2 and internally by 5 is kept, while one
      // processed by 2 with no internal unit is dropped.
      if (isFilterForBusinessUnit() && filterForInternalProcessingBU && processBU != currentBU && internalBU != currentBU) continue;
      if (filterForProcessingOrInvoiceingBU != -1 && processBU != filterForProcessingOrInvoiceingBU && invoiceBU != filterForProcessingOrInvoiceingBU) continue;
      if (filterForProcessingOrInvoiceingOrInternalBU != -1 && processBU != filterForProcessingOrInvoiceingOrInternalBU
          && invoiceBU != filterForProcessingOrInvoiceingOrInternalBU && internalBU != filterForProcessingOrInvoiceingOrInternalBU) continue;
      // Notes without a plant department pass; notes of another department are dropped.
      if (filterForPackingDepartment && allowNoPackingDepartment && pn.getPlantDepartment() != null && pn.getPlantDepartment().getID() != currentPlantDep) continue;
      // Notes without a customer are kept.
      if (!showInactiveCustomers && pn.getCustomer() != null && !pn.getCustomer().isActive()) continue;
      result.add(pn);
    }
    return result;
  }

  private ArrayList getNotes(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // The server filters by criteria, statuses and origins first; the multi-column checks then run
    // here.
    return filterNotes(ProxyAppServer.getInstance().getDeliveryMgr().getAllPackingNotesForSearchField(pl, sc, getPossibleStatuses(), getPossibleOrigins()));
  }

  public PersistentObject getPersistentObjectForCode(String code) {
    if (code == null || code.trim().equals("")) {
      return null;
    }
    try {
      SelectionCriteria sc = createSelectionCriteriaFromFilters();
      // Long.valueOf throws NumberFormatException for text that is not a number, which leads to
      // the input error message below.
      sc.addCondition("NOTENUMBER", 1, Long.valueOf(code.trim()), 9);
      ArrayList notes = getNotes(null, sc);
      if (notes.size() > 0) {
        // When several notes share the number under the filters, only the first is returned.
        return (PackingNote) notes.get(0);
      }
    } catch (NumberFormatException ex) {
      JOptionPane.showMessageDialog(this, res.getString("msgErrorIncorrectInput") + " " + code.trim(),
                                    res.getString("Error"), JOptionPane.ERROR_MESSAGE);
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    return null;
  }

  public void setPersistentObject(PersistentObject object) {
    po = object;
    PackingNote pn = (PackingNote) object;
    if (pn == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    } else {
      setDisplayedCode(String.valueOf(pn.getNoteNumber()));
      // Without a customer, the description stays empty.
      setDisplayedDescription(pn.getCustomer() == null ? null : pn.getCustomer().getName());
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
  }

  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    // The indices follow the entries added in addRowsInListModel, so the two must stay in the same
    // order.
    switch (selectionCriteriaRow) {
      case 0:
        return "NOTENUMBER";
      case 1:
        return "customerNumber";
      case 2:
        return "distributionPointNumber";
      case 3:
        return "DELIVERYDATE";
      default:
        // An unknown index throws, with the index appended to the message.
        throw new IllegalArgumentException(res.getString("Delivery_note_search_field") + selectionCriteriaRow);
    }
  }

  public void addRowsInListModel() {
    columnSelectionModel.removeAllElements();
    columnSelectionModel.addElement(res.getString("Note_Number"));
    columnSelectionModel.addElement(res.getString("Customer_Number"));
    columnSelectionModel.addElement(res.getString("Distribution_Point"));
    columnSelectionModel.addElement(res.getString("Delivery_Date"));
  }

  public void initTableModel() {
    tblSearchResultsModel = new DeliveryNoteTableModelForSearch();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    // Eight default columns, one for each model column index from 0 to 7, with preferred widths.
    tcmDefault.addColumn(new TableColumn(0, 80));
    tcmDefault.addColumn(new TableColumn(1, 75));
    tcmDefault.addColumn(new TableColumn(2, 150));
    tcmDefault.addColumn(new TableColumn(3, 60));
    tcmDefault.addColumn(new TableColumn(4, 60));
    tcmDefault.addColumn(new TableColumn(5, 80));
    tcmDefault.addColumn(new TableColumn(6, 90));
    tcmDefault.addColumn(new TableColumn(7, 50));
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    tableColumnModel = getDefaultColumns();
    if (dialog != null && dialog.getGridInfo() != null) {
      try {
        // A saved layout that cannot be applied falls back to the defaults and is deleted.
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      } catch (Exception e) {
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  /**
   * Without a customer condition in the dialog's criteria, the default customer's notes are searched.
   */
  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // The field's own filters come first, and the dialog's conditions are appended to them.
    SelectionCriteria all = createSelectionCriteriaFromFilters();
    if (sc != null) {
      all.concatWithSC(sc);
    }
    // Example: with default customer 100 and a dialog search on note number only, customerNumber
    // 100 is added; a dialog condition on another customer number is left as it is.
    if (defaultCustomer != null && all.getConditionForField("customerNumber") == null) {
      all.addCondition("customerNumber", 1, Long.valueOf(defaultCustomer.getNumber()), 9);
    }
    // pl is passed on to the server call, whereas the code lookup passes null.
    setDataArrayNoRemoteDataContainer(getNotes(pl, all));
  }

  protected void destroyDataRemoteContainer() throws Exception {
  }
}
