/*
 * Opens a single invoice line in a JInvoiceLine form for the invoice lines table that created the
 * dialog, and links the line to that table's invoice window.
 */
package obvatia.forms.billing;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The window of one invoice line of the invoice lines table (JInvoiceLine).
 */
public class InvoiceLineDialog extends JDataEntryDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

  public InvoiceLineDialog(int accessLevel, IABSTableModel myModel, InvoiceLineTable invoiceLineTable) throws Exception {
    super(accessLevel, myModel, true);
    // the table is known before the window opens, so the line can reach it (getTablePanel) at once
    this.tablePanel = invoiceLineTable;
    setTitleForm(res.getString("titleInvoice_Line"));
  }

  /** The line's window knows the invoice window of the table (JMaintainInvoiceHeader), which it refreshes when a line is saved. */
  public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
    // With no table panel the third argument is null, so the line has no invoice window to
    // refresh.
    return actionOpen(recordMode, tablePanel, tablePanel == null ? null : tablePanel.getParentPresentationObjectGeneric());
  }

  protected JABSPresentationObject createPresentationObject() {
    return new JInvoiceLine();
  }
}
