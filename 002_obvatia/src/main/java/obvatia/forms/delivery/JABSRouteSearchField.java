/*
 * Looks up delivery routes by their number for a search field and fills the field's search dialog.
 * A typed code is parsed as an integer and added to the filter criteria: any additional criteria,
 * the plant of the current business unit, and the active flag when that filter is on. The combined
 * criteria go to the delivery manager, and the first route returned becomes the field's object,
 * shown as its number and description. The dialog uses the same filter criteria and lists the
 * routes through RouteSearchTableModel. Its column layout comes from saved grid info when that can
 * be read, and from fixed defaults otherwise.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Route;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for the routes of the plant of the current business unit, found by route number;
 * with the active filter only active routes.
 */
public class JABSRouteSearchField extends JABSExclusiveSearchField {

  /**
   * Has no initializer, so it is set only in the constructor and then shared by the lookup, the
   * list labels and the messages.
   */
  private transient ABSResourceBundle res;

  public JABSRouteSearchField() {
    super();
    res = ABSResourceBundle.getBundle("Route_Res");
    setErrorMessageNotFound(res.getString("msgRoute_not_found"));
    setTitle(res.getString("titleRoutes"));
    setFaddingLabelText(getTitle());
  }

  public PersistentObject getPersistentObjectForCode(String code) {
    // Blank or null input gives null at once, with no message and no server call.
    if (code == null || code.trim().equals("")) {
      return null;
    }
    int number;
    try {
      number = Integer.parseInt(code.trim());
    }
    catch (NumberFormatException ex) {
      // A code that is not an integer, such as "12a", shows the not-found message with " 12a"
      // appended and gives null. A code such as " 12 " is trimmed and searched as 12.
      JOptionPane.showMessageDialog(this, res.getString("msgRoute_not_found") + " " + code.trim(),
          res.getString("titleRoutes"), JOptionPane.ERROR_MESSAGE);
      return null;
    }
    try {
      SelectionCriteria sc = createSelectionCriteriaFromFilters();
      // The route number is added on top of the plant and active conditions, so a number outside
      // the current plant is not found.
      sc.addCondition("ROUTENUMBER", 1, Integer.valueOf(number), 9);
      ArrayList list = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, Route.class);
      // When several routes match, the first one in the list is taken.
      return (list == null || list.isEmpty()) ? null : (Route) list.get(0);
    }
    catch (Exception ex) {
      // Any failure of the lookup is passed to ExceptionHandler and treated as no route found.
      ExceptionHandler.handle(ex);
      return null;
    }
  }

  public void setPersistentObject(PersistentObject po) {
    this.po = po;
    Route route = (Route) po;
    // A null route clears both the code and the description.
    if (route == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      setDisplayedCode(String.valueOf(route.getRouteNumber()));
      setDisplayedDescription(route.getDescription());
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
  }

  public SelectionCriteria createSelectionCriteriaFromFilters() {
    SelectionCriteria sc;
    if (getAdditionalSelectionCriteria() == null) {
      sc = new SelectionCriteria();
    }
    else {
      // The conditions below are added to the result of makeCopy, not to the object that
      // getAdditionalSelectionCriteria returns.
      sc = (SelectionCriteria) getAdditionalSelectionCriteria().makeCopy();
    }
    // The plant condition is always added. The active condition is added only when the active
    // filter is on.
    sc.addCondition("PLANT", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), 9);
    if (isFilterForActive()) {
      sc.addCondition("ACTIVE", 1, "Y", 9);
    }
    return sc;
  }

  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    // Row order matches the labels added in addRowsInListModel.
    switch (selectionCriteriaRow) {
      case 0:
        return "ROUTENUMBER";
      case 1:
        return "DESCRIPTION";
      default:
        throw new IllegalArgumentException(String.valueOf(selectionCriteriaRow));
    }
  }

  public void addRowsInListModel() {
    try {
      // Clearing first means that repeated calls leave exactly two labels instead of adding
      // duplicates.
      columnSelectionModel.removeAllElements();
      columnSelectionModel.addElement(res.getString("colRouteNumber"));
      columnSelectionModel.addElement(res.getString("colDescription"));
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  public void initTableModel() {
    tblSearchResultsModel = new RouteSearchTableModel();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    // TableColumn(modelIndex, width) gives model columns 0, 1 and 2 widths of 75, 200 and 100:
    // number, description and day, matching the model's column count of 3.
    tcmDefault.addColumn(new TableColumn(0, 75));
    tcmDefault.addColumn(new TableColumn(1, 200));
    tcmDefault.addColumn(new TableColumn(2, 100));
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    tableColumnModel = getDefaultColumns();
    if (dialog != null && dialog.getGridInfo() != null) {
      try {
        // The saved layout is requested for the model's column count, which is 3.
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      }
      catch (Exception e) {
        // If the saved layout cannot be built, the defaults are used and the saved info is
        // deleted, so it is not read again next time.
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    // The cast assumes that JABSTable wraps the given model in an ABSTableSorter.
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    if (sc == null) {
      // Without criteria, the dialog searches with the same filters as a typed code.
      sc = createSelectionCriteriaFromFilters();
    }
    ArrayList list = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, Route.class);
    // A null result becomes an empty list, so the table is shown empty.
    setDataArrayNoRemoteDataContainer(list == null ? new ArrayList() : list);
  }

  protected void destroyDataRemoteContainer() throws Exception {
  }

  /** Rows of the search dialog: number, description and driving day. */
  static class RouteSearchTableModel extends ABSPOTableModel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Route_Res");

    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int col) {
      switch (col) {
        case 0: return res.getString("colRouteNumber");
        case 1: return res.getString("colDescription");
        // Column 2, and any higher index, gets the day label.
        default: return res.getString("lblDay_Text");
      }
    }

    public String getColumnProperty(int col) {
      switch (col) {
        case 0: return "ROUTENUMBER";
        case 1: return "DESCRIPTION";
        default: return "DRIVINGDAY_ID";
      }
    }

    public Object getValueAt(int row, int col) {
      Route route = (Route) getObjectAt(row);
      if (route == null) {
        // A row with no object shows empty cells.
        return null;
      }
      switch (col) {
        case 0: return Integer.valueOf(route.getRouteNumber());
        case 1: return route.getDescription();
        // A route without a driving day shows an empty day cell.
        default: return route.getDrivingDay() == null ? null : route.getDrivingDay().getDescription();
      }
    }
  }
}
