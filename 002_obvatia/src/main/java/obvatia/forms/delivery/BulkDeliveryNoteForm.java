/*
 * A data entry panel that hosts a JBulkDeliveryNote presentation and forwards focus, key field
 * enabling and the opening and closing of the scales' ports to it. The presentation is created in
 * createPresentationObject. Until then the null checks make those calls do nothing, except
 * firstModifiableFieldGetFocus, which needs the presentation to exist.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * <p>Application form for bulk delivery notes (menu item BulkDeliveryNote).</p>
 * <p>The presentation (JBulkDeliveryNote) does the work with its own buttons: the customer is
 * chosen, then its bulk note, whose bins are weighed and whose delivery is completed there; the form
 * adds no buttons of its own.</p>
 */
public class BulkDeliveryNoteForm extends JDataEntryPanel {

  // UI object
  JBulkDeliveryNote presentation;

  public BulkDeliveryNoteForm(Frame f) {
    this(0, f);
  }

  public BulkDeliveryNoteForm(int accessType, Frame f) {
    super(accessType, f, "", false);
  }

  public void firstModifiableFieldGetFocus() {
    presentation.setFocusOnFirstField();
  }

  public PersistentObject getParentObject() {
    return null;
  }

  public void firstKeyFieldGetFocus() {
    // Only an enabled customer field takes its default value.
    if (presentation != null && presentation.srfCustomer != null && presentation.srfCustomer.isEnabled()) {
      presentation.srfCustomer.selectDefaultValue();
    }
  }

  public void enableKeyFields() {
    if (presentation != null && presentation.srfCustomer != null) {
      presentation.srfCustomer.setEnabled(true);
    }
  }

  public boolean actionOpen(int accessType, JABSTable table, PersistentObject po) {
    // Always false; no object is opened here.
    return false;
  }

  /** The scales of the bins table are released when the screen is left and taken again when it comes back. */
  public void closeComports() {
    if (presentation != null) {
      presentation.closeComports();
    }
  }

  public void openComports() throws Exception {
    if (presentation != null) {
      presentation.openComports();
    }
  }

  protected JABSPresentationObject createPresentationObject() {
    presentation = new JBulkDeliveryNote();
    // The presentation is linked back to this panel before it is returned.
    presentation.setParentPresentationObject(this);
    return presentation;
  }
}
