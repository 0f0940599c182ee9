/*
 * Form for the invoices of one customer. createPresentationObject builds the JMaintainInvoices
 * view, links it back to this form and keeps it in presentation, and setCustomer passes the
 * customer on to that view. The focus, key-field, parent and open hooks of JDataEntryPanel do
 * nothing or answer null or false, so all the work happens in the presentation object.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * <p>Application form for the invoices of a customer (see JMaintainInvoices); other screens open it
 * on a customer (setCustomer).</p>
 */
public class MaintainInvoicesForm extends JDataEntryPanel {

  ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

  // UI object
  protected JMaintainInvoices presentation;

  public MaintainInvoicesForm(Frame f) {
    // Without an access type, access type 0 is used.
    this(0, f);
  }

  public MaintainInvoicesForm(int accessType, Frame f) {
    super(accessType, f, "", false);
    setTitle(res.getString("titleInvoices"));
  }

  /**
   * Shows the invoices of the customer; false when the customer cannot be chosen here.
   */
  public boolean setCustomer(Customer customer) {
    // The customer goes to the presentation object, so this must only be called after
    // createPresentationObject has run.
    return ((JMaintainInvoices) getPresentationObject()).setCustomer(customer);
  }

  public void firstModifiableFieldGetFocus() {
  }

  public void firstKeyFieldGetFocus() {
  }

  public void enableKeyFields() {
  }

  public PersistentObject getParentObject() {
    return null;
  }

  public boolean actionOpen(int accessType, JABSTable table, PersistentObject po) {
    return false;
  }

  protected JABSPresentationObject createPresentationObject() {
    presentation = new JMaintainInvoices();
    presentation.setParentPresentationObject(this);
    return presentation;
  }

  public boolean actionDestroy() {
    // The view reference is dropped only when the base class agreed to close; a refused close
    // keeps the view.
    if (super.actionDestroy()) {
      presentation = null;
      return true;
    }
    return false;
  }
}
