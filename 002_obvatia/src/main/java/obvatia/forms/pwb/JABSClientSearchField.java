/*
 * Provides a client lookup field: a typed client number is resolved through the PWB manager into a
 * single Client, while the search dialog fills a result table from a remote data container. Both
 * paths build their query in createSelectionCriteriaFromFilters, which merges the additional
 * criteria, the fixed customer, the dialog's filter choices, the active-date filters, the
 * residents flag and the two business-unit filters. Setting a client through setPersistentObject
 * updates the shown number and name. When changeColorWhenInactive is on, it also gives the editor
 * COLOR_INACTIVECLIENT for a client no longer active at dateForClientActiveness. The list entries
 * added in addRowsInListModel and the indexes mapped in getPropertyNameForListIndex must stay in
 * the same order.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.models.pwb.ClientTableModelForSearch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchDialog;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTextField;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class JABSClientSearchField extends JABSExclusiveSearchField {
  private transient ABSResourceBundle res;

  //filters
  private Customer customerToFilterFor = null;
  /**
   * Captured once when the field is built; every active-date condition in
   * createSelectionCriteriaFromFilters compares against this date, not the date of the search.
   */
  private Date today = new Date(System.currentTimeMillis());
  /**
   * When true, the criteria get a residentsWithNoStops condition with the value Y; it is set
   * through setNoResidentsWithStopsFilter.
   */
  private boolean residentsFilter = false;
  //when client if not active anymore use this color as the background
  private Color COLOR_INACTIVECLIENT = ABSStyleProperties.NEW_RED_COLOR;
  //should we used the color if the client is not active.
  private boolean changeColorWhenInactive = false;
  //date against which the activeness of the client is checked
  private Date dateForClientActiveness;
  //the last client that was selected.
  private Client prevClient;
  /**Filter for clients that are already active, while still allowing inactive ones.
   */
  private boolean filterForActiveAllowInactive;
  /**
   * Filter for clients who belong to this custBU through the dept and dept BU
   */
   private long filterForProcessingOrInvoiceingOrInternalBU = -1;

  /**
    * Filter for clients who belong to this custBU through the dept and dept BU
    */

   private long filterForProcessingOrInvoiceingBU = -1;
   
  /**
   * A boolean flag to indicate if the reason for a warning from system
   * should be shown as a message box
   */
  private boolean showWarningReasonMessage = true;
  /**
   * Loads texts from the Client_Res bundle and turns on the inherited business-unit and active
   * filters by default.
   */
  public JABSClientSearchField() {
    super();
    res = ABSResourceBundle.getBundle("Client_Res");
    setErrorMessageNotFound(res.getString("Client_not_found_"));
    setTitle(res.getString("Find_Client"));
    setFaddingLabelText(getTitle());
    setFilterForBusinessUnit(true);
    setFilterForActive(true);
  }



  /**
   * Read only by the colouring in setEnabled and setPersistentObject; while it is null every
   * client counts as active and the default colour is kept.
   */
  public void setDateForClientActiveness(Date dateForClientActiveness) {
    this.dateForClientActiveness = dateForClientActiveness;
  }

  public void setChangeColorWhenInactive(boolean changeColorWhenInactive) {
    this.changeColorWhenInactive = changeColorWhenInactive;
  }

  public void setCustomerToFilterFor(Customer customerToFilterFor) {
    this.customerToFilterFor = customerToFilterFor;
  }

  public Customer getCustomerToFilterFor() {
    return customerToFilterFor;
  }

  public void setNoResidentsWithStopsFilter(boolean residentsfilter) {
    this.residentsFilter = residentsfilter;
  }

  /**
   * Resolves a typed client number to one Client. Blank input returns null without a server call.
   * Non-numeric input, such as 12a, ends in NumberFormatException and an error dialog naming the
   * input. The query uses the same filter criteria as the dialog, plus a clientNumber condition
   * and, if set, a customer condition.
   */
  public PersistentObject getPersistentObjectForCode(String clientNumber) {


    if (clientNumber.trim().equals("")) {
      return null;
    }

    ArrayList collection = null;
    try {

      SelectionCriteria sc = this.searchField.createSelectionCriteriaFromFilters();
      // The number is trimmed before parsing, so " 42 " is looked up as 42.
      sc.addCondition("clientNumber", 1, Long.valueOf(clientNumber.trim()), 9);

      if (this.customerToFilterFor != null) {
        sc.addCondition("customer", 1, Long.valueOf(this.customerToFilterFor.getID()), 9);
      }

      collection = ProxyAppServer.getInstance().getPWBMgr().getAllClientsForSearchField(null, sc);

    }
    catch (ServerArchipelException sae) {
      // Warning exceptions get a not-found dialog, with the server's reason appended only while
      // showWarningReasonMessage is true; other server errors go to the common handler. Either way
      // focus returns to the editor so the user can correct the number.
      if (sae instanceof WarningException) {
        JOptionPane.showMessageDialog(this, res.getString("Client_not_found_1") + (showWarningReasonMessage ?sae.getMessage(): ""),
            res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      }
      else {
        ExceptionHandler.handle(sae);
      }
      ((JABSTextField) getEditor().getEditorComponent()).grabFocus();
      return null;
    }
    catch (NumberFormatException ex) {
      JOptionPane.showMessageDialog(this, res.getString("msgErrorIncorrectInput") + " " + clientNumber.trim(),
                                    res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return null;
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      return null;
    }

    // Only the first result is used. A client whose inactive date compares before the current
    // moment is still returned and remembered in prevClient; the user only sees a warning showing
    // that date.
    if (collection != null && collection.size() != 0) {
            if(ABSUtil.compareSQLDates(((Client) collection.get(0)).getDateInactive(), new java.util.Date(System.currentTimeMillis()))<0)
            {
              JOptionPane.showMessageDialog(this,
                    res.getString("Client_not_found_1")+
                    "\n - "+res.getString("msgClientInactive")+" "+((Client) collection.get(0)).getDateInactive(), res.getString("Warning"),
                    JOptionPane.WARNING_MESSAGE);
            }
      prevClient = (Client) collection.get(0);
      return (Client) collection.get(0);
    }
    else {
      return null;
    }

  }
  public void setShowWarningReasonMessage(boolean showWarningReasonMessage) {
    this.showWarningReasonMessage = showWarningReasonMessage;
  }

  /**
   * The inactive colour replaces whatever setDefaultColor chose, including the disabled colour.
   */
  protected void setColorUponActive(boolean stillActive) {
   // an active client gets the default color, which depends on whether the search field is enabled
   if (stillActive) {
     setDefaultColor(searchField.isEnabled());
   }
   else {
     setEditorBackgroundColor(COLOR_INACTIVECLIENT);
   }

  }

  public void setDefaultColor(boolean b) {
   if (!b) {
     setEditorBackgroundColor(bgColorDisabled);
   }
   else {
     setEditorBackgroundColor(bgColor);
   }
  }

 /**
  * The default colour is set first, then the inactive check may replace it. Example: with a check
  * date set and a held client whose isStillActive returns false, the editor ends in
  * COLOR_INACTIVECLIENT even while disabled.
  */
 public void setEnabled(boolean b) {
   super.setEnabled(b);
   setDefaultColor(b);
   if (changeColorWhenInactive) {
       Client c = (Client) po;
       setColorUponActive((
           dateForClientActiveness == null ||
           c == null ||
           ((Client) po).isStillActive(dateForClientActiveness))
           );
   }
  }
  /**
   * To be overriden as need be.
   */
  public void setPersistentObject(PersistentObject po) {
     // The object is stored before the display updates, so the colour check below sees the new
     // client; a null object clears both code and description.
     this.po = po;
     Client c = (Client) po;
     if(po==null){
        setDisplayedCode(null);
        setDisplayedDescription(null);
     }
     else {
       setDisplayedCode(String.valueOf(c.getClientNumber()));
       setDisplayedDescription(c.getName());
     }
     ((JABSSearchField.ABSSearchControlEditor)editor).setItemFocusLost();

   if (changeColorWhenInactive) {
     setColorUponActive((
         dateForClientActiveness == null ||
         c == null ||
         ((Client) po).isStillActive(dateForClientActiveness))

         );
    }
  }



  /**
   * The property returned is the one by which the entity is sorted in the search dialog.
   * @param selectionCriteriaRow the selection criteria row selected by user.
   */
  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    // Each index is a row of the list filled in addRowsInListModel, in the same order: 0 search
    // name, 1 full name, 2 number, 3 admin number, 4 room. An index outside 0 to 4 throws
    // IllegalArgumentException.
    switch (selectionCriteriaRow) {
      case 0:
          return ("searchName");
      case 1:
         return ("name");
     case 2:
         return ("clientNumber");
      case 3:
         return ("adminNumber");
      case 4:
         return ("departmentRoom");
      default:
           throw new IllegalArgumentException(res.getString("Client_search_field")+selectionCriteriaRow);
    }
  }

  public void initTableModel() {
   tblSearchResultsModel = new ClientTableModelForSearch();
  }

  public JABSSearchDialog createDialog() {
   return new JABSClientSearchDialog(this, createDummyFrame());
  }

 /**
  * Fallback column layout: model column 6 is shown first, then columns 0 to 5 in order, each with
  * its preferred width.
  */
 private TableColumnModel getDefaultColumns(){
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();

    tcmDefault.addColumn(new TableColumn(6, 75));
    tcmDefault.addColumn(new TableColumn(0, 75));
    tcmDefault.addColumn(new TableColumn(1, 90));
    tcmDefault.addColumn(new TableColumn(2, 150));
    tcmDefault.addColumn(new TableColumn(3, 50));
    tcmDefault.addColumn(new TableColumn(4, 60));
    tcmDefault.addColumn(new TableColumn(5, 75));
    return tcmDefault;
 }

 /**
  * Saved grid settings are used when the dialog has them. If building a column model from them
  * throws, the default layout is used and the saved settings are deleted, so the next opening
  * starts from the defaults.
  */
 public void installDefaultforDialog () {
  if(tblSearchResultsModel != null){
    tblSearchResults.setModel(tblSearchResultsModel);
    tableSorter = (ABSTableSorter)tblSearchResults.getModel();
    if(dialog.getGridInfo()==null){
      tableColumnModel = getDefaultColumns();
      tblSearchResults.setColumnModel(tableColumnModel);
    }
    else {
      try {
          tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
          tblSearchResults.setColumnModel(tableColumnModel);
       }
       catch(Exception e){
        tableColumnModel = getDefaultColumns();
        tblSearchResults.setColumnModel(tableColumnModel);
        dialog.deleteSavedGridInfo();
       }
    }
  }
  // The table is built again from the model and the chosen column model, and the sorter is read
  // from it; the cast throws ClassCastException unless the table's model is an ABSTableSorter.
  tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
  tableSorter = (ABSTableSorter) tblSearchResults.getModel();
 }

/**
   * adds all the rows to the tableModel that correspond to the condition.
   * Warning: You have to destroy the dataContainer on appServer too.
   * @param pl CallbackObject
   * @param sc SelectionCriteria
   * @throws Exception
   */
  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // The container obtained from the server is handed to the inherited setter; its server-side
    // counterpart is released through destroyDataRemoteContainer.
    setRemoteDataContainer(
          ProxyAppServer.getInstance().getPWBMgr().getClientSRCDataContainer(pl, sc)
    );
  }


  /**
   * The list is cleared first, so repeated calls do not add the entries twice.
   */
  public void addRowsInListModel() {
    try {
      columnSelectionModel.removeAllElements();
      columnSelectionModel.addElement(res.getString("Search_Name"));
      columnSelectionModel.addElement(res.getString("Full_Name"));
      columnSelectionModel.addElement(res.getString("Number"));
      columnSelectionModel.addElement(res.getString("Admin_Number"));
      columnSelectionModel.addElement(res.getString("Room_Number"));
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }


  /**
   * Builds the query shared by code lookup and dialog search. Example: with fixed customer 7 and a
   * visible dialog whose customer filter is checked with customer 7 and whose active box is
   * ticked, the result holds a customer condition for 7 and the two date conditions against today.
   */
  public SelectionCriteria createSelectionCriteriaFromFilters() {

    //add both the selectionCriterias
    SelectionCriteria sc;

    if(getAdditionalSelectionCriteria()==null){
      sc= new SelectionCriteria();
    }
    else {
      // Starts from the caller's extra conditions, if any, so they are combined with the filters
      // added below.
      sc = (SelectionCriteria)getAdditionalSelectionCriteria().makeCopy();
    }

    Customer customer =  this.customerToFilterFor;
    boolean applyCustomerFilter = (customer != null);
    boolean activeFilter =  isFilterForActive();
    boolean activeClientAllowInactiveFilter = isFilterForActiveAllowInactive();

      // With a dialog, its checkbox decides whether the customer filter applies. A fixed customer
      // is replaced by the dialog's customer only when both have the same ID, otherwise the fixed
      // one stays. Without a fixed customer the dialog's choice is used, which may be null.
      if (dialog != null) {
          JABSClientSearchDialog dlg = (JABSClientSearchDialog) dialog;
          applyCustomerFilter = dlg.isFilterForCustomer();
          if (this.customerToFilterFor != null){
              if(dlg.getCustomerFilter() != null && dlg.getCustomerFilter().getID()==customerToFilterFor.getID()){
                 customer = dlg.getCustomerFilter();
                }
          }
          else {
            customer = dlg.getCustomerFilter();
          }

          // The dialog's active checkbox counts only while the dialog is shown; a hidden dialog
          // leaves the field's own setting in force.
          if (dialog.isVisible()) {
              activeFilter = dlg.isFilterForActive();
          }
       }

    if (applyCustomerFilter && customer != null) {
            // Skipped if the customer filter is enabled in the dialog but no
            // customer is chosen.
            sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
     }

    // Existing dateActive and dateInactive conditions are removed first, so the criteria never
    // hold two conditions on the same date field.
    if(activeFilter){
      if (sc != null &&
          sc.getConditionForField("dateActive") != null) {
        sc.removeCondition(sc.getConditionForField("dateActive"));
      }
      //add the filter to show only active values.
      if (sc != null &&
          sc.getConditionForField("dateInactive") != null) {
        sc.removeCondition(sc.getConditionForField("dateInactive"));


      }

     sc.addCondition("dateActive", 5, today , 9);
     sc.addCondition("dateInactive", 4, today , 9);
   }

   // Runs after the active block, so with both flags set the dateInactive condition added above is
   // removed again and only the dateActive condition remains.
   if(activeClientAllowInactiveFilter) {

      if (sc != null &&
          sc.getConditionForField("dateActive") != null) {
        sc.removeCondition(sc.getConditionForField("dateActive"));
      }

      if (sc != null &&
          sc.getConditionForField("dateInactive") != null) {
        sc.removeCondition(sc.getConditionForField("dateInactive"));
      }
      sc.addCondition("dateActive", 5, today , 9);
   }
   if (residentsFilter) {
      sc.addCondition("residentsWithNoStops", 1 ,"Y", 9);
   }

   // Both business-unit filters stay off at their default of -1; only positive IDs add a
   // condition.
   if (filterForProcessingOrInvoiceingBU>0) {
      sc.addCondition("FILTERFORPROCESSINGORINVOICEINGBU", 2 ,filterForProcessingOrInvoiceingBU, 9);
   }
   if (filterForProcessingOrInvoiceingOrInternalBU>0) {
     sc.addCondition("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU", 2 ,filterForProcessingOrInvoiceingOrInternalBU, 9);
  }


    return sc;
  }


  protected void destroyDataRemoteContainer() throws Exception {
   ProxyAppServer.getInstance().getPWBMgr().destroyClientSRCDataContainer();
  }

  public void setFilterForActiveAllowInactive(boolean filterForActiveAllowInactive) {
    this.filterForActiveAllowInactive = filterForActiveAllowInactive;
  }

  public boolean isFilterForActiveAllowInactive() {
    return filterForActiveAllowInactive;
  }

  public void setFilterForProcessingOrInvoiceingOrInternalBU(long filterForProcessingOrInvoiceingOrInternalBU) {
    this.filterForProcessingOrInvoiceingOrInternalBU = filterForProcessingOrInvoiceingOrInternalBU;
  }

  public long getFilterForProcessingOrInvoiceingOrInternalBU() {
    return filterForProcessingOrInvoiceingOrInternalBU;
  }

  public void setFilterForProcessingOrInvoiceingBU(long filterForProcessingOrInvoiceingBU) {
    this.filterForProcessingOrInvoiceingBU = filterForProcessingOrInvoiceingBU;
  }

  public long getFilterForProcessingOrInvoiceingBU() {
    return filterForProcessingOrInvoiceingBU;
  }

}
