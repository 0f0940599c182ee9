/*
 * Shows the delivery and sales notes of all customers or of one customer in two tabs, each with
 * its own criteria panel and its own pair of grids. The components are built in initialize and
 * laid out in jbInit; jbInit runs first through the superclass constructor, so the constructor can
 * already select a tab. The search button, the customer field and publicPopulate fill the grids of
 * a tab. Each grid gets this form and its grid number. The public criteria methods add the entered
 * values to a SelectionCriteria: dates, note number and statuses per tab, route or customer, and
 * the business unit set by buFilter.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.billing.RouteControl;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Packing and delivery notes to look at, print, process or cancel. The first tab selects the notes
 * of all customers (delivery dates, note number, route), the second those of one customer; each
 * shows the delivery notes (grids 1 and 2) and the sales notes (grids 3 and 4) that the criteria
 * select. Which statuses show is chosen per tab (open, printed, cancelled).
 */
public class JMaintainDeliveryNotes extends JABSPresentationObject {

  ABSResourceBundle res;

  /** index 0: the tab of all customers, 1: the tab of one customer */
  public JABSCheckBox[] cbOpen;
  public JABSCheckBox[] cbPrinted;
  public JABSCheckBox[] cbCancelled;
  private JABSDateField[] dfFromDate;
  private JABSDateField[] dfToDate;
  private JABSNumberTextField[] txtNoteNumber;

  /**
   * Route number filter; it appears only in the criteria panel of the all-customers tab.
   */
  private JABSNumberTextField txtRouteNumber;
  private JLabel lblRouteControl;
  /**
   * Shows the ID of the route control passed to setRouteControl; it is hidden while there is none.
   */
  private JABSRedisplayField txtRouteControl;
  /**
   * Picks the customer for the second tab; choosing one refills grids 2 and 4.
   */
  JABSCustomerSearchField srfCustomer;

  private JTabbedPane tabbedPane;
  /**
   * Indexes 0 and 1 hold the delivery grids of tabs 0 and 1, and indexes 2 and 3 hold their
   * sales-note grids. A tab index t therefore pairs with t and t + 2.
   */
  private PackingDeliveryNotesTable[] tables;

  /** the tab shown first: 1 all customers, 2 one customer */
  private int startTab;
  /** the customer must belong to the current business unit */
  private boolean checkBU;
  /** the business unit whose notes are shown (-1: all) */
  private long businessUnitID;
  /**
   * Stays null until setRouteControl is called; while null, no ROUTECONTROL_ID condition is added.
   */
  private RouteControl routeControl;

  public JMaintainDeliveryNotes() {
    this(1);
  }

  public JMaintainDeliveryNotes(int startTab) {
    super();
    this.startTab = startTab;
    // A startTab of 2 selects index 1. Any other value, including the default 1, selects the
    // all-customers tab.
    tabbedPane.setSelectedIndex(startTab == 2 ? 1 : 0);
  }

  /**
   * Only the notes processed in the current business unit are shown. Overridden where every
   * business unit is wanted.
   */
  protected void buFilter() {
    // Without a current business unit, businessUnitID keeps the -1 set in initialize, and the
    // criteria then carry no business-unit condition.
    if (ABSSettings.getCurrentBusinessUnit() != null) {
      businessUnitID = ABSSettings.getCurrentBusinessUnit().getID();
    }
  }

  public void setCheckBU(boolean checkBU) {
    this.checkBU = checkBU;
    // Keeps the customer search field's business-unit filtering in step with the flag.
    srfCustomer.setFilterForBusinessUnit(checkBU);
  }

  public boolean isCheckBU() {
    return checkBU;
  }

  /**
   * Shows the tab of one customer with the customer chosen; false when the field does not find it.
   */
  public boolean setCustomer(Customer customer) {
    // The tab switches before the check, so the customer tab is shown even when false is returned.
    tabbedPane.setSelectedIndex(1);
    // Checks whether the search field can resolve the customer's number as a code, for example
    // "1042". If it cannot, the field keeps its previous customer.
    if (customer == null || srfCustomer.getPersistentObjectForCode(String.valueOf(customer.getNumber())) == null) {
      return false;
    }
    srfCustomer.setPersistentObject(customer);
    return true;
  }

  /**
   * Shows the tab of all customers with the notes of the route control.
   */
  public void setRouteControl(RouteControl routeControl) {
    this.routeControl = routeControl;
    tabbedPane.setSelectedIndex(0);
    // The form keeps the object for later criteria; the field only displays its ID. The grids are
    // not refilled here.
    txtRouteControl.setText(routeControl == null ? "" : String.valueOf(routeControl.getID()));
    lblRouteControl.setVisible(routeControl != null);
    txtRouteControl.setVisible(routeControl != null);
  }

  /**
   * Fills the grids of the tab shown.
   */
  public void publicPopulate() {
    // The selected index, 0 or 1, is also the index of the tab's delivery grid; its sales grid
    // sits two places further.
    int tab = tabbedPane.getSelectedIndex();
    tables[tab].populate((SelectionCriteria) null);
    tables[tab + 2].populate((SelectionCriteria) null);
  }

  /** The criteria of the tab of all customers added to sc (a new one when null). */
  public SelectionCriteria getExtendedSelectionCriteriaPerAll(SelectionCriteria sc) {
    sc = getCommonSelectionCriteria(sc, 0);
    // A blank route field is skipped before getValue is read. With 12 typed in, a routeNumber
    // condition on 12 is added.
    if (txtRouteNumber.getText() != null && txtRouteNumber.getText().trim().length() > 0) {
      sc.addCondition("routeNumber", 1, Long.valueOf(txtRouteNumber.getValue()), 9);
    }
    if (routeControl != null) {
      sc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControl.getID()), 9);
    }
    return sc;
  }

  /** The criteria of the tab of one customer added to sc; null without a customer (nothing to show). */
  public SelectionCriteria getExtendedSelectionCriteriaPerCustomer(SelectionCriteria sc) {
    // Without a customer the method returns null, and that null passes through
    // getSelectionCriteriaForSalesNote unchanged.
    Customer customer = (Customer) srfCustomer.getPersistentObject();
    if (customer == null) {
      return null;
    }
    sc = getCommonSelectionCriteria(sc, 1);
    sc.addCondition("customerNumber", 1, Long.valueOf(customer.getNumber()), 9);
    return sc;
  }

  /**
   * Only the notes of sales notes (salesNotes) or only the others; a null sc stays null.
   */
  public SelectionCriteria getSelectionCriteriaForSalesNote(SelectionCriteria sc, boolean salesNotes) {
    if (sc == null) {
      return null;
    }
    // Both grid kinds use the same base criteria and differ only in the condition code (14 or 13)
    // on SALESNOTE_ID.
    sc.addCondition("SALESNOTE_ID", salesNotes ? 14 : 13, null, 9);
    return sc;
  }

  private SelectionCriteria getCommonSelectionCriteria(SelectionCriteria sc, int tab) {
    if (sc == null) {
      sc = new SelectionCriteria();
    }
    // Each date end is optional on its own. Filling only the from date adds a single DELIVERYDATE
    // condition, with code 4.
    if (dfFromDate[tab].isFilled()) {
      sc.addCondition("DELIVERYDATE", 4, dfFromDate[tab].getSQLDate(), 9);
    }
    if (dfToDate[tab].isFilled()) {
      sc.addCondition("DELIVERYDATE", 5, dfToDate[tab].getSQLDate(), 9);
    }
    // A blank note number adds no condition, as with the route number.
    if (txtNoteNumber[tab].getText() != null && txtNoteNumber[tab].getText().trim().length() > 0) {
      sc.addCondition("NOTENUMBER", 1, Long.valueOf(txtNoteNumber[tab].getValue()), 9);
    }
    // A cleared checkbox adds statusCode conditions: "10" and "20" for open, "30" for printed,
    // "40" for cancelled. With the defaults from initialize (open and printed checked, cancelled
    // not), only the "40" condition is added.
    if (!cbOpen[tab].isSelected()) {
      sc.addCondition("statusCode", 2, "10", 9);
      sc.addCondition("statusCode", 2, "20", 9);
    }
    if (!cbPrinted[tab].isSelected()) {
      sc.addCondition("statusCode", 2, "30", 9);
    }
    if (!cbCancelled[tab].isSelected()) {
      sc.addCondition("statusCode", 2, "40", 9);
    }
    // -1 is the value initialize sets; buFilter replaces it when a current business unit exists.
    if (businessUnitID != -1) {
      sc.addCondition("PROCESSBUSINESSUNIT_ID", 1, Long.valueOf(businessUnitID), 9);
    }
    return sc;
  }

  public void enableKeyFields(boolean enable) {
    // Only the customer field counts as a key field here.
    srfCustomer.setEnabled(enable);
  }

  public void setFirstModifiableFieldFocus() {
  }

  protected void mapObjectToScreen(PersistentObject po) {
  }

  protected void mapScreenToObject(PersistentObject po) {
  }

  public void actionDestroy() {
    // Each grid is destroyed before the panel itself. The null check skips grids that were never
    // built.
    for (int i = 0; i < tables.length; i++) {
      if (tables[i] != null) {
        tables[i].actionDestroy();
      }
    }
    super.actionDestroy();
  }

  /** Initialization of components. */
  protected void initialize() {
    // All criteria components are created here, because the layout code in jbInit and
    // createCriteriaPanel adds them right after.
    res = ABSResourceBundle.getBundle("MaintainDeliveryNotes_Res");
    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    // built here: jbInit runs in the constructor of the superclass, before field initializers
    cbOpen = new JABSCheckBox[2];
    cbPrinted = new JABSCheckBox[2];
    cbCancelled = new JABSCheckBox[2];
    dfFromDate = new JABSDateField[2];
    dfToDate = new JABSDateField[2];
    txtNoteNumber = new JABSNumberTextField[2];
    tables = new PackingDeliveryNotesTable[4];
    businessUnitID = -1;
    // Each tab gets its own date, note-number and status components, so changing one tab's
    // criteria leaves the other's as it is.
    for (int tab = 0; tab < 2; tab++) {
      cbOpen[tab] = new JABSCheckBox(res.getString("cbOpen"));
      // Open and printed start checked and cancelled unchecked.
      cbOpen[tab].setSelected(true);
      cbPrinted[tab] = new JABSCheckBox(res.getString("cbPrinted"));
      cbPrinted[tab].setSelected(true);
      cbCancelled[tab] = new JABSCheckBox(res.getString("cbCancelled"));
      dfFromDate[tab] = new JABSDateField();
      dfFromDate[tab].setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      dfToDate[tab] = new JABSDateField();
      dfToDate[tab].setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      txtNoteNumber[tab] = new JABSNumberTextField();
      txtNoteNumber[tab].setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
      txtNoteNumber[tab].setText("");
    }
    // the notes of all customers start from today's
    dfFromDate[0].setDate(today);
    txtRouteNumber = new JABSNumberTextField();
    txtRouteNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtRouteNumber.setText("");
    lblRouteControl = new JLabel(res.getString("lblRouteControl"));
    txtRouteControl = new JABSRedisplayField();
    txtRouteControl.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    // The route-control label and field stay hidden until setRouteControl gets a non-null value.
    lblRouteControl.setVisible(false);
    txtRouteControl.setVisible(false);
    srfCustomer = new JABSCustomerSearchField();
    srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    // Picking a customer refreshes grids 2 and 4 (indexes 1 and 3) at once, without pressing
    // search.
    srfCustomer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tables[1].populate((SelectionCriteria) null);
        tables[3].populate((SelectionCriteria) null);
      }
    });
    // This runs last, after the -1 reset, so an override of buFilter decides the final business
    // unit.
    buFilter();
  }

  /**
   * The customer tab puts its customer row first and pushes the other rows down. Tab 0 uses rows
   * 1–3 (dates, note number with route, checkboxes); tab 1 uses rows 1–4. Only tab 0 gets the
   * route fields.
   */
  private JPanel createCriteriaPanel(final int tab) {
    ABSGridBagPanel myPanel = new ABSGridBagPanel();
    int row = 1;
    if (tab == 1) {
      myPanel.addComponent(new JLabel(res.getString("lblCustomer")), row, 1);
      myPanel.addComponent(srfCustomer, row, 2, 3, 1);
      row++;
    }
    myPanel.addComponent(new JLabel(res.getString("lblFromDate")), row, 1);
    myPanel.addComponent(dfFromDate[tab], row, 2);
    myPanel.addComponent(new JLabel(res.getString("lblToDate")), row, 3);
    myPanel.addComponent(dfToDate[tab], row, 4);
    row++;
    myPanel.addComponent(new JLabel(res.getString("lblNoteNumber")), row, 1);
    myPanel.addComponent(txtNoteNumber[tab], row, 2);
    if (tab == 0) {
      myPanel.addComponent(new JLabel(res.getString("lblRouteNumber")), row, 3);
      myPanel.addComponent(txtRouteNumber, row, 4);
      myPanel.addComponent(lblRouteControl, row, 5);
      myPanel.addComponent(txtRouteControl, row, 6);
    }
    row++;
    myPanel.addComponent(cbOpen[tab], row, 2);
    myPanel.addComponent(cbPrinted[tab], row, 3);
    myPanel.addComponent(cbCancelled[tab], row, 4);
    JABSButton btnSearch = new JABSButton(res.getString("btnSearch"));
    // tab is final so the listener can capture it; search fills the tab's grids t and t + 2.
    btnSearch.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tables[tab].populate((SelectionCriteria) null);
        tables[tab + 2].populate((SelectionCriteria) null);
      }
    });
    myPanel.addComponent(btnSearch, row, 5);
    JPanel dummyPanel = new JPanel(new BorderLayout());
    // The criteria panel is placed in the WEST of a BorderLayout, so it keeps its preferred width
    // at the left.
    dummyPanel.add(myPanel, BorderLayout.WEST);
    return dummyPanel;
  }

  /** Initialization/position of components. */
  protected void jbInit() {
    // initialize must come first, because the loop below uses res, the criteria components and the
    // tables array.
    initialize();
    tabbedPane = new JTabbedPane();
    for (int tab = 0; tab < 2; tab++) {
      // Grid numbers run from 1 to 4: tab 0 gets grids 1 and 3, tab 1 gets grids 2 and 4. This
      // matches the index pairs used by publicPopulate.
      tables[tab] = new PackingDeliveryNotesTable(this, tab + 1);
      tables[tab + 2] = new PackingDeliveryNotesTable(this, tab + 3);
      JTabbedPane notesPane = new JTabbedPane();
      notesPane.addTab(res.getString("deliverynotes"), tables[tab]);
      notesPane.addTab(res.getString("tabSalesNotes"), tables[tab + 2]);
      JPanel tabPanel = new JPanel(new BorderLayout());
      tabPanel.add(createCriteriaPanel(tab), BorderLayout.NORTH);
      tabPanel.add(notesPane, BorderLayout.CENTER);
      // Tabs are added in loop order, so tab index 0 is all customers and index 1 is one customer,
      // as publicPopulate and setCustomer expect.
      tabbedPane.addTab(res.getString(tab == 0 ? "tabAllCustomers" : "tabPerCustomer"), tabPanel);
    }
    setLayout(new BorderLayout());
    add(tabbedPane, BorderLayout.CENTER);
  }
}
