/*
 * Dialog window for one invoice header of an invoice header table. The base dialog receives the
 * access level and the table model, and createPresentationObject supplies JMaintainInvoiceHeader,
 * built with this dialog as its owner.
 */
package obvatia.forms.billing;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The window of one invoice header (JMaintainInvoiceHeader) of an invoice header table.
 */
public class MaintainInvoiceHeaderDialog extends JDataEntryDialog {

  /**
   * The bundle field is transient, so it is not part of the dialog's serialized state.
   */
  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

  public MaintainInvoiceHeaderDialog(int accessLevel, IABSTableModel myModel) throws Exception {
    super(accessLevel, myModel, true);
    setTitleForm(res.getString("titleInvoice"));
  }

  protected JABSPresentationObjectGeneric createPresentationObject() {
    return new JMaintainInvoiceHeader(this);
  }
}
