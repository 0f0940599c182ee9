/*
 * Lets the user pick a customer in a search field and lists that customer's invoices in a status
 * table below it. Every choice in the field repopulates the table, and the table's getCollection
 * reads the customer straight from the field, so the two cannot disagree. initialize runs from
 * jbInit before the table is built. It sets allBusinessUnits to true and then calls buFilter,
 * which sets it to false here; a subclass that overrides buFilter decides whether the server is
 * asked for every business unit. When the form is opened from the dashboard, the field stays
 * disabled whatever enableKeyFields is given.
 */
package obvatia.forms.billing;

import obvatia.swing.JABSTablePanel;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The invoices of a customer; an invoice opens in a MaintainInvoiceHeaderDialog. Opened from the
 * dashboard, the customer is the dashboard's and cannot be changed here.
 */
public class JMaintainInvoices extends JABSPresentationObject {

  ABSResourceBundle res;

  JABSCustomerSearchField srfCustomer;

  private InvoicesOfCustomerTable invoicesTable;

  /** the invoices of every business unit are shown, not only those of the current one */
  private boolean allBusinessUnits;

  /**
   * Set through setCallFromDashBoard. That call must come after jbInit, because it enables or
   * disables srfCustomer.
   */
  private boolean callFromDashBoard;

  public JMaintainInvoices() {
    super();
  }

  /**
   * Only the invoices of the current business unit are shown. Overridden where every business
   * unit is wanted.
   */
  protected void buFilter() {
    allBusinessUnits = false;
  }

  public void setCallFromDashBoard(boolean callFromDashBoard) {
    this.callFromDashBoard = callFromDashBoard;
    srfCustomer.setEnabled(!callFromDashBoard);
  }

  public boolean isCallFromDashBoard() {
    return callFromDashBoard;
  }

  /**
   * Shows the invoices of the customer; false when the field does not find it.
   */
  public boolean setCustomer(Customer customer) {
    // The customer is first looked up by its number through the search field, so a customer the
    // field cannot find leaves both the field and the table unchanged.
    if (customer == null || srfCustomer.getPersistentObjectForCode(String.valueOf(customer.getNumber())) == null) {
      return false;
    }
    srfCustomer.setPersistentObject(customer);
    // Null criteria let getCollection build its own, holding only the customer filter.
    invoicesTable.populate((SelectionCriteria) null);
    return true;
  }

  public void enableKeyFields(boolean enable) {
    srfCustomer.setEnabled(enable && !callFromDashBoard);
  }

  public void setFirstModifiableFieldFocus() {
  }

  protected void mapObjectToScreen(PersistentObject po) {
  }

  protected void mapScreenToObject(PersistentObject po) {
  }

  public void actionDestroy() {
    // The table exists only once jbInit has run, so it is checked for null; it is destroyed before
    // the form itself.
    if (invoicesTable != null) {
      invoicesTable.actionDestroy();
    }
    super.actionDestroy();
  }

  /** Initialization of components. */
  protected void initialize() {
    res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
    // Set to true first so that buFilter has the last word; the base buFilter makes it false.
    allBusinessUnits = true;
    srfCustomer = new JABSCustomerSearchField();
    srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    srfCustomer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The listener is created before invoicesTable exists, but it reads the table only when an
        // event fires, and by then jbInit has built it.
        invoicesTable.populate((SelectionCriteria) null);
      }
    });
    buFilter();
  }

  /** Initialization/position of components. */
  protected void jbInit() {
    initialize();
    invoicesTable = new InvoicesOfCustomerTable(this);
    ABSGridBagPanel criteriaPanel = new ABSGridBagPanel();
    criteriaPanel.addComponent(new JLabel(res.getString("lblCustomer_Text")), 1, 1);
    criteriaPanel.addComponent(srfCustomer, 1, 2, 3, 1);
    // The criteria panel sits in the west of a wrapper, so it keeps its preferred width instead of
    // stretching across the window.
    JPanel dummyPanel = new JPanel(new BorderLayout());
    dummyPanel.add(criteriaPanel, BorderLayout.WEST);
    setLayout(new BorderLayout());
    add(dummyPanel, BorderLayout.NORTH);
    add(invoicesTable, BorderLayout.CENTER);
  }

  /** The invoices of the customer chosen (none without one). */
  class InvoicesOfCustomerTable extends InvoiceHeaderTableForStatus {

    InvoicesOfCustomerTable(JABSPresentationObject parent) {
      // add, open the invoice chosen, and print it
      super(parent, JABSTablePanel.BTN_ADD | JABSTablePanel.BTN_MODIFY | JABSTablePanel.BTN_PRINT);
    }

    /** Prints the invoice chosen through the report server, with the reports of dialog MaintainInvoices. */
    public void actionPrint(boolean showPrintDialog) {
      // Nothing is printed when no invoice is selected.
      InvoiceHeader ih = (InvoiceHeader) getSelectedObject();
      if (ih == null) {
        return;
      }
      try {
        ArrayList invoices = new ArrayList();
        invoices.add(ih);
        // The selected invoice is wrapped in a one-element list and printed in the user's current
        // language; failures are reported, not thrown.
        new PrintInvoiceReportNew("MaintainInvoices", false).printInvoiceRpt(new ReportEngineNew(null), invoices,
            ABSSettings.getCurrentLanguage().getCode(), false, true);
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception {
      Customer customer = (Customer) srfCustomer.getPersistentObject();
      // Without a chosen customer the table stays empty and no server call is made.
      if (customer == null) {
        return null;
      }
      if (conditions == null) {
        conditions = new SelectionCriteria();
      }
      // The filter uses the customer's ID, not its number; allBusinessUnits is the value buFilter
      // left.
      conditions.addConditionWithDeletePrevious("customer", 1, Long.valueOf(customer.getID()), 9);
      return ProxyAppServer.getInstance().getBillingMgr().getAllInvoiceHeaders(conditions, allBusinessUnits);
    }
  }
}
