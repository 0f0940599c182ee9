/*
 * Opens a non-modal, read-only window that lists the delivery notes linked to one packing note.
 * The constructor builds the table, asks the delivery manager for the links by the note's ID,
 * fills the model and shows the window, so creating the object is all a caller has to do.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.forms.ABSSimpleDialog;
import obvatia.models.delivery.DeliveryNoteTableModelForSearch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSScrollTablePane;
import obvatia.swing.JABSTable;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

/**
 * Shows the delivery notes linked to a customer packing note (number, customer, department,
 * distribution point, delivery date, status, origin). It only shows them.
 */
public class LinkedNotesDialog extends ABSSimpleDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

  private DeliveryNoteTableModelForSearch tableModel = new DeliveryNoteTableModelForSearch();
  private JABSTable table;

  public LinkedNotesDialog(JDeliveryNote deliveryNote, PackingNote packingNote) {
    super(deliveryNote.getParentFrame());
    setModal(false);
    setTitleDialog(res.getString("btnLinkedNotes_Text") + " " + packingNote.getNoteNumber());
    table = new JABSTable(tableModel);
    JABSScrollTablePane scrollPane = new JABSScrollTablePane(table);
    scrollPane.setPreferredSize(new Dimension(700, 250));
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    // If the lookup fails, the error is handled and the window still opens with an empty table.
    try {
      ArrayList<PackingNote> linkedNotes = ProxyAppServer.getInstance().getDeliveryMgr().getAllLinkedNotes(packingNote.getID());
      // A null answer becomes an empty list; otherwise the rows are copied into a new list that
      // the model owns.
      tableModel.setDataArray(linkedNotes == null ? new ArrayList() : new ArrayList(linkedNotes));
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    pack();
    centerDialog();
    setVisible(true);
  }
}
