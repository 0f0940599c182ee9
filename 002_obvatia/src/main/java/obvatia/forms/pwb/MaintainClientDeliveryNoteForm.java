/*
 * Hosts a JMaintainClientDeliveryNote panel as a data entry form and passes route control or
 * packing note choices on to it. The constructor sets the title and, when populateOnOpen returns
 * true, loads the notes at once. The setters then load again from the chosen source. The form has
 * no record of its own, so the focus, key field, parent and open hooks do nothing.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * <p>Application form for the client delivery notes (see JMaintainClientDeliveryNote) of a route
 * control (setRouteControl) or of residential packing notes (setResidentialPackingNoteId). The
 * notes are loaded when the form opens unless populateOnOpen says otherwise.</p>
 */
public class MaintainClientDeliveryNoteForm extends JDataEntryPanel {

  ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainClientDeliveryNote_Res");

  // UI object
  protected JMaintainClientDeliveryNote presentation;

  public MaintainClientDeliveryNoteForm(Frame f) {
    // Access type 0 is used when none is given.
    this(0, f);
  }

  public MaintainClientDeliveryNoteForm(int accessType, Frame f) {
    super(accessType, f, "", false);
    setTitle(res.getString("titleMaintainClientDeliveryNotes"));
    // populateOnOpen is called from the constructor, so an override runs before the subclass's own
    // fields are set; with no source chosen yet, this load finds no criteria and shows an empty
    // grid.
    if (populateOnOpen()) {
      ((JMaintainClientDeliveryNote) getPresentationObject()).publicPopulate();
    }
  }

  /**
   * Whether the notes are loaded as soon as the form is made.
   */
  protected boolean populateOnOpen() {
    return true;
  }

  /** Shows the client delivery notes of the route control. */
  public void setRouteControl(RouteControl routeControl) {
    ((JMaintainClientDeliveryNote) getPresentationObject()).setRouteControl(routeControl);
  }

  /**
   * Shows the client delivery notes of the residential packing notes; false when they could not
   * be loaded.
   */
  public boolean setResidentialPackingNoteId(ArrayList<Long> packingNoteIDs) {
    // Returns the panel's load result: false after a server error, with the grid emptied.
    return ((JMaintainClientDeliveryNote) getPresentationObject()).setResidentialPackingNoteIds(packingNoteIDs);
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
    // Always false, because this form never opens a record from a table.
    return false;
  }

  protected JABSPresentationObject createPresentationObject() {
    // Kept in presentation as well as returned, and linked back to this form as its parent.
    presentation = new JMaintainClientDeliveryNote();
    presentation.setParentPresentationObject(this);
    return presentation;
  }

  public boolean actionDestroy() {
    // The reference is dropped only when the base destroy succeeds; otherwise the form keeps its
    // panel.
    if (super.actionDestroy()) {
      presentation = null;
      return true;
    }
    return false;
  }
}
