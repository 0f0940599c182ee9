/*
 * Data entry panel for delivery notes. JDeliveryNote shows and edits the note, and this panel runs
 * it through the add, modify, save and cancel steps of JDataEntryPanel. Each step either gives the
 * screen this panel's access level back first, or resets the screen's controls afterwards. Enter
 * in the note number field runs actionEnterPressed, which loads the chosen note and its lines. A
 * printing flag, set from outside through setPrinting, stops a save made during printing from
 * resetting the screen.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * <p>Application form for delivery notes (<code>PackingNote.class</code>).</p>
 * <p>The note number field is the key: Enter (or a scanned bag tag) loads the note chosen there;
 * the presentation (JDeliveryNote) does the work of the note itself.</p>
 */
public class DeliveryNoteForm extends JDataEntryPanel {

  ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

  // UI object
  JDeliveryNote presentation;

  /** Refreshes the weighing categories of the customer of the note; enabled once a customer is chosen. */
  JABSButton btnShowWeighingCat;

  /** True while the note is being printed and processed (the save that printing makes). */
  private boolean printing = false;

  public DeliveryNoteForm(Frame f) {
    // Access type 0 is used when none is given.
    this(0, f);
  }

  public DeliveryNoteForm(int accessType, Frame f) {
    super(accessType, f, "", 15, "DeliveryNote");
    setTitle(res.getString("titleDelivery_Text"));

    btnShowWeighingCat = new JABSButton(res.getString("btnShowWeighingCat"));
    btnShowWeighingCat.setEnabled(false);
    btnShowWeighingCat.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionShowWeighingCategories();
      }
    });
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttonPanel.add(btnShowWeighingCat);
    // panel comes from the base class. The weighing button sits in its own left-aligned row added
    // to it.
    panel.add(buttonPanel);
  }

  public void setPrinting(boolean printing) {
    this.printing = printing;
  }

  public boolean isPrinting() {
    return printing;
  }

  private void actionShowWeighingCategories() {
    Customer customer = (Customer) presentation.srfCustomer.getPersistentObject();
    // Nothing happens while no customer is chosen.
    if (customer != null) {
      presentation.refresWeighingCategories(customer.getID());
    }
  }

  public void firstModifiableFieldGetFocus() {
    presentation.setFocusOnFirstField();
  }

  public PersistentObject getParentObject() {
    return null;
  }

  public void firstKeyFieldGetFocus() {
    if (presentation != null && presentation.srfNumber != null && presentation.srfNumber.isEnabled()) {
      presentation.srfNumber.selectDefaultValue();
    }
  }

  public boolean actionOpen(int accessType, JABSTable table, PersistentObject po) {
    return false;
  }

  public boolean actionAdd() {
    // a delivered note viewed left the screen read only (access level 1): the new note takes this form's level again
    presentation.setAccessLevel(getAccessLevel());
    if (!super.actionAdd()) {
      return false;
    }
    // The screen's controls are set up for adding only when the base add went through.
    presentation.enableControlsAfterActionAdd();
    return true;
  }

  public void actionModify() {
    // a save or cancel left the note read only (actionGoToPreviousScreen(true)): it takes this form's level again
    presentation.setAccessLevel(getAccessLevel());
    super.actionModify();
    presentation.enableControlsAfterActionModify();
  }

  public boolean actionSave() {
    // Child dialogs that cannot be closed stop the save before anything is stored.
    if (!presentation.canCloseChildDialogs()) {
      return false;
    }
    if (!super.actionSave()) {
      return false;
    }
    // the saved note shown again with its lines, as a note chosen in the note number field
    presentation.populateDeliveryNoteLinesTable();
    // The save made while printing keeps the note on screen: printing goes on with it.
    if (!printing) {
      presentation.enableControlsAfterSave();
      // as after Cancel: the note number box takes another note's number (showing the note locked it)
      enableKeyFields();
      firstKeyFieldGetFocus();
    }
    return true;
  }

  public void actionCancel() {
    super.actionCancel();
    presentation.enableControlsAfterCancel();
    // The weighing button is switched off again after a cancel, as it is for an empty note in
    // actionEnterPressed.
    btnShowWeighingCat.setEnabled(false);
  }

  /**
   * Loads the note chosen in the note number field; without one an empty note is shown.
   */
  protected void actionEnterPressed() {
    try {
      PackingNote pn = presentation.srfNumber.getSelectedNote();
      // No note chosen: an empty PackingNote with default values is shown. The buttons that change
      // a record stay off, and so does the weighing button.
      if (pn == null) {
        presentation.setCurrentObject(new PackingNote());
        presentation.fillDefaultValues();
        disableModifyingButtons();
        btnShowWeighingCat.setEnabled(false);
        return;
      }
      PersistentObject po = presentation.load(pn.getID());
      presentation.displayObject(po);
      // the note's lines, as a note opened from the delivery notes grid shows them
      presentation.populateDeliveryNoteLinesTable();
      // Cleared after the lines are filled, so loading a note leaves no unsaved change behind.
      presentation.setSomethingChanged(false);
      actionAfterLoad();
    } catch (Exception e) {
      ExceptionHandler.handle(e, res.getString("msgDeliveryNoteNotFound"), true);
      // A failed load resets the screen to default values.
      presentation.fillDefaultValues();
    }
  }

  public void enableKeyFields() {
    if (presentation != null && presentation.srfNumber != null) {
      presentation.srfNumber.setEnabled(true);
    }
  }

  protected JABSPresentationObject createPresentationObject() {
    presentation = new JDeliveryNote(true);
    presentation.setParentPresentationObject(this);
    // Enter in the note number field runs actionEnterPressed. The listener is added once, when the
    // screen is made.
    presentation.srfNumber.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionEnterPressed();
      }
    });
    return presentation;
  }

  public void openComports() throws Exception {
    // The screen opens and closes its comports itself; the form only passes the calls on.
    presentation.openComports();
  }

  public void closeComports() {
    presentation.closeComports();
  }
}
