/*
 * Data entry panel for correction tickets, which are stored as PackingNote records.
 * JCorrectionTicket shows and edits the ticket, and this panel drives it through the modes of
 * JDataEntryPanel. createPresentationObject wires the number field's action to actionEnterPressed,
 * which loads the chosen ticket. actionSave wraps the base save: before a change it brings in the
 * server's update stamp, and after an add it reads the new ticket back.
 */
package obvatia.forms.delivery;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>Application form for correction tickets (quantities corrected on a delivery note), see
 * JCorrectionTicket.</p>
 * <p>The correction ticket number is the key: Enter loads the ticket chosen there.</p>
 */
public class CorrectionTicketQuantityForm extends JDataEntryPanel {

  ABSResourceBundle res = ABSResourceBundle.getBundle("CorrectionTicket_Res");

  // UI object
  JCorrectionTicket presentation;

  public CorrectionTicketQuantityForm(Frame f) {
    // Access type 0 is used when none is given.
    this(0, f);
  }

  public CorrectionTicketQuantityForm(int accessType, Frame f) {
    super(accessType, f, "", 15, "CorrectionTicket");
    setTitle(res.getString("titleCorrectionTicket"));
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

  /**
   * Loads the ticket chosen in the number field; without one an empty ticket is shown.
   */
  protected void actionEnterPressed() {
    try {
      PackingNote pn = presentation.srfNumber.getSelectedNote();
      // No ticket chosen: a new empty PackingNote with default values is shown. The buttons that
      // change a record stay off, because nothing stored is on screen to change.
      if (pn == null) {
        presentation.setCurrentObject(new PackingNote());
        presentation.fillDefaultValues();
        disableModifyingButtons();
        return;
      }
      PersistentObject po = presentation.load(pn.getID());
      presentation.displayObject(po);
      presentation.setSomethingChanged(false);
      actionAfterLoad();
    } catch (Exception e) {
      ExceptionHandler.handle(e, res.getString("msgCorrectionTicketNotFound"), true);
      // After a failed load the screen is reset to default values rather than keeping a half-shown
      // ticket.
      presentation.fillDefaultValues();
    }
  }

  /**
   * Saves the ticket; a new one is read back as the server stored it (origin, status, transport
   * article), so that a later change sends those values and not the screen's empty ones. A changed
   * ticket first takes the time stamp its lines gave it (each line stored marks the ticket as
   * changed by this user), as the delivery note screen does.
   */
  public boolean actionSave() {
    // Modes 1, 4 and 6 all count as adding a record; any other mode is a change to an existing
    // one.
    boolean added = getMode() == 1 || getMode() == 4 || getMode() == 6;
    PersistentObject current = presentation.getCurrentObject();
    if (!added && current != null && current.getID() > 0) {
      try {
        POUpdateInfo poi = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("PACKINGNOTE", current.getID());
        current.setTimestamp(poi.getTimestamp());
        current.setSystemUserID(poi.getSystemUserID());
      } catch (Exception e) {
        ExceptionHandler.handle(e);
        // If the stamp cannot be read, the save is cancelled (false) before anything is sent, so
        // the base save never runs with an old time stamp.
        return false;
      }
    }
    if (!super.actionSave()) {
      return false;
    }
    PersistentObject po = presentation.getCurrentObject();
    // A new ticket counts as stored only when it now has an ID above zero.
    if (added && po != null && po.getID() > 0) {
      try {
        presentation.setCurrentObject(presentation.load(po.getID()));
        // the number the server gave the new ticket, in its number field (JCorrectionTicket clears it for a new one)
        presentation.srfNumber.setPersistentObject(presentation.getCurrentObject());
        enableKeyFields();
      } catch (Exception e) {
        // A failed read-back is reported, but the save itself already went through, so the method
        // still returns true.
        ExceptionHandler.handle(e);
      }
    }
    return true;
  }

  public void enableKeyFields() {
    if (presentation != null && presentation.srfNumber != null) {
      presentation.srfNumber.setEnabled(true);
    }
  }

  protected JABSPresentationObject createPresentationObject() {
    // Enter in the number field (its action event) runs actionEnterPressed. The listener is added
    // once, when the presentation is made.
    presentation = new JCorrectionTicket();
    presentation.setParentPresentationObject(this);
    presentation.srfNumber.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionEnterPressed();
      }
    });
    return presentation;
  }
}
