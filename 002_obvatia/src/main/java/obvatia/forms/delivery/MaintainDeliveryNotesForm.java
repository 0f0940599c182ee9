/*
 * Hosts the packing and delivery note screen as a data-entry panel whose real work sits in its
 * JMaintainDeliveryNotes presentation object, and this form only forwards calls to it.
 * createPresentationObject builds the presentation. populateGrids fills it, by default straight
 * from the constructor, and setCustomerTab and setRoute point it at a customer or route control.
 * The reference is dropped when the form is destroyed.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.billing.RouteControl;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * <p>Application form for the packing and delivery notes (see JMaintainDeliveryNotes). The grids
 * are filled when the form opens unless populateOnOpen says otherwise; other screens open it on a
 * customer (setCustomerTab) or on a route control (setRoute).</p>
 */
public class MaintainDeliveryNotesForm extends JDataEntryPanel {

  ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainDeliveryNotes_Res");

  // UI object
  protected JMaintainDeliveryNotes presentation;

  public MaintainDeliveryNotesForm(Frame f) {
    this(0, f);
  }

  public MaintainDeliveryNotesForm(int accessType, Frame f) {
    super(accessType, f, "", false);
    setTitle(res.getString("titleMaintainDeliveryNotes"));
    // populateOnOpen runs inside the constructor, so an override is called before the subclass's
    // own fields are initialized and must not depend on them.
    if (populateOnOpen()) {
      populateGrids();
    }
  }

  /**
   * Whether the grids are filled as soon as the form is made.
   */
  protected boolean populateOnOpen() {
    return true;
  }

  public void populateGrids() {
    ((JMaintainDeliveryNotes) getPresentationObject()).publicPopulate();
  }

  /**
   * Shows the notes of the customer; false when the customer cannot be chosen here.
   */
  public boolean setCustomerTab(Customer customer) {
    return ((JMaintainDeliveryNotes) getPresentationObject()).setCustomer(customer);
  }

  public void setRoute(RouteControl routeControl) {
    ((JMaintainDeliveryNotes) getPresentationObject()).setRouteControl(routeControl);
  }

  /**
   * The focus and key-field hooks do nothing on this form.
   */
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

  /**
   * The presentation is also kept in a field so that actionDestroy can release it.
   */
  protected JABSPresentationObject createPresentationObject() {
    presentation = new JMaintainDeliveryNotes();
    presentation.setParentPresentationObject(this);
    return presentation;
  }

  public boolean actionDestroy() {
    // The reference is cleared only when the parent agrees to destroy; a refused destroy leaves
    // the form and its presentation usable.
    if (super.actionDestroy()) {
      presentation = null;
      return true;
    }
    return false;
  }
}
