/*
 * Lists the invoices of one route control in a status table. getCollection asks the billing
 * manager for the invoice headers of the route control set through setRouteControl, and the inner
 * model turns each header into seven columns. Opening an invoice uses a
 * MaintainInvoiceHeaderDialog that shares this table model, and refreshAmounts puts the changed
 * header back into its row. setRouteControl must come before the table is populated, because
 * without a route control the collection is null.
 */
package obvatia.forms.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.Collection;

/**
 * The invoices of a route control with their status and amounts; an invoice opens in a
 * MaintainInvoiceHeaderDialog, which shows its changed amounts here (refreshAmounts).
 */
public class InvoiceHeaderTableForStatus extends JABSTablePanel {

  /**
   * Used here only for the panel title; the inner model keeps a bundle of its own.
   */
  ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

  protected RouteControl routeControl;

  /**
   * currentConfig goes to the table panel unchanged; the customer invoices subclass passes button
   * flags through it.
   */
  public InvoiceHeaderTableForStatus(JABSPresentationObject parentDataEntryForm, int currentConfig) {
    super(false, currentConfig);
    setTitle(res.getString("titleInvoices"));
    setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
  }

  /** The route control whose invoices the table shows. */
  public void setRouteControl(RouteControl routeControl) {
    this.routeControl = routeControl;
  }

  public Collection getCollection(SelectionCriteria conditions) throws Exception {
    // Without a route control the table gets a null collection and no server call is made.
    if (routeControl == null) {
      return null;
    }
    if (conditions == null) {
      conditions = new SelectionCriteria();
    }
    // The route control filter goes into the caller's criteria, or into new ones when none are
    // given, so the server returns only this route control's invoices.
    conditions.addConditionWithDeletePrevious("routecontrol_id", 1, Long.valueOf(routeControl.getID()), 9);
    return ProxyAppServer.getInstance().getBillingMgr().getAllInvoiceHeaders(conditions, true);
  }

  /** Shows the amounts of the invoice as changed in its window. */
  public void refreshAmounts(InvoiceHeader invoiceHeader) {
    // The row is found by invoice ID, not by object identity, so the header edited in the dialog
    // replaces the one the table loaded; a negative index leaves the table unchanged.
    int row = tableModel.getIndexOf(invoiceHeader.getID());
    if (row >= 0) {
      tableModel.updateObject(row, invoiceHeader);
    }
  }

  protected IABSTableModel initTableModel() {
    return new InvoiceHeaderStatusModel();
  }

  protected DataEntryFormIC createDataEntryDialog() throws Exception {
    return new MaintainInvoiceHeaderDialog(getAccessLevel(), tableModel);
  }

  /** Number, date, customer, status and amounts of the invoices. */
  class InvoiceHeaderStatusModel extends ABSPOTableModel {

    /** the model is made while the panel is built, before the fields of the panel are set */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

    /**
     * The index into keys is the column number that getColumnClass and getValueAt switch on, so
     * adding or moving a key means changing both switches as well.
     */
    private final String[] keys = {"colInvoiceNumber", "colInvoiceDate", "colCustomerNumber", "colCustomerName", "colStatus",
        "colAmountExclVAT", "colPayThisAmount"};

    public int getColumnCount() {
      return keys.length;
    }

    public String getColumnName(int column) {
      return res.getString(keys[column]);
    }

    /**
     * Invoice and customer numbers report Long, the date Date and the two amounts Double, so the
     * table renders them by type; the customer name and the status fall to String.
     */
    public Class getColumnClass(int column) {
      switch (column) {
      case 0:
      case 2:
        return Long.class;
      case 1:
        return Date.class;
      case 5:
      case 6:
        return Double.class;
      default:
        return String.class;
      }
    }

    public Object getValueAt(int row, int column) {
      // A row without an object shows as empty instead of causing a cast or null error.
      InvoiceHeader ih = (InvoiceHeader) getObjectAt(row);
      if (ih == null) {
        return null;
      }
      switch (column) {
      case 0:
        return Long.valueOf(ih.getInvoiceNumber());
      case 1:
        return ih.getInvoiceDate();
      case 2:
        // An invoice without a customer leaves both customer columns empty.
        return ih.getCustomer() == null ? null : Long.valueOf(ih.getCustomer().getNumber());
      case 3:
        return ih.getCustomer() == null ? null : ih.getCustomer().getName();
      case 4:
        if (ih.getStatus() == null) {
          return null;
        }
        // the description in the user's language
        DescriptionObject d = ih.getStatus().getDescription(ABSSettings.getCurrentLanguage());
        // When the status has no description in the current language, its default description is
        // shown instead.
        return d == null ? ih.getStatus().getDescription() : d.getDescription();
      case 5:
        return Double.valueOf(ih.getTotalAmountExclVAT());
      case 6:
        return Double.valueOf(ih.getPayThisAmount());
      default:
        return null;
      }
    }
  }
}
