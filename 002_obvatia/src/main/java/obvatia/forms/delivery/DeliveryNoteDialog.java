/*
 * Dialog that shows one correction ticket line in a JCorrectionTicketLine, using the given table
 * model and the lines table the line came from.
 */
package obvatia.forms.delivery;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The window of one line of a correction ticket (JCorrectionTicketLine), opened from the lines
 * table of the ticket.
 */
public class DeliveryNoteDialog extends JDataEntryDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CorrectionTicket_Res");

  public DeliveryNoteDialog(PackingNoteLinesTable linesTable, int accessLevel, IABSTableModel myModel) throws Exception {
    super(accessLevel, myModel, true);
    // the line reads the selected row of the table as soon as it loads
    this.tablePanel = linesTable;
    setTitleForm(res.getString("titleCorrectionTicketLine"));
  }

  protected JABSPresentationObject createPresentationObject() {
    // A new line screen is made each time the base class asks for one.
    return new JCorrectionTicketLine();
  }
}
