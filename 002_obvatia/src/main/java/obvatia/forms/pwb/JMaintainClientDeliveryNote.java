/*
 * Shows client delivery notes in a sortable grid and previews or prints the rows the user selects.
 * The notes come from one of two sources, a route control or a list of packing note IDs. Each
 * setter clears the other source, builds selection criteria from the remaining one and reloads
 * through the server's delivery note search. The grid, its model and the sorter are created in
 * jbInit and every load writes into that model, so loading depends on jbInit having run. The inner
 * table model turns each note into ten display columns.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The client delivery notes of a route control or of residential packing notes, in a grid; the
 * notes chosen can be previewed and printed.
 */
public class JMaintainClientDeliveryNote extends JABSPresentationObject {

  /**
   * Created in jbInit and also handed to the table model for its column titles.
   */
  ABSResourceBundle res;

  private JABSTable tblNotes;
  private ClientDeliveryNoteTableModel notesModel;
  private ABSTableSorter tableSorter;

  private RouteControl routeControl;
  /**
   * Each setter nulls the other source, so at most one of routeControl and packingNoteIDs is set.
   */
  private ArrayList<Long> packingNoteIDs;

  public JMaintainClientDeliveryNote() {
    super();
  }

  /** Shows the notes of the route control. */
  public void setRouteControl(RouteControl routeControl) {
    this.routeControl = routeControl;
    this.packingNoteIDs = null;
    // Load errors are reported inside load and not returned here, unlike
    // setResidentialPackingNoteIds.
    publicPopulate();
  }

  /** Shows the notes of the residential packing notes; false when they could not be loaded. */
  public boolean setResidentialPackingNoteIds(ArrayList<Long> packingNoteIDs) {
    this.routeControl = null;
    this.packingNoteIDs = packingNoteIDs;
    return load();
  }

  /** Loads the notes again. */
  public void publicPopulate() {
    load();
  }

  /** The criteria of the notes shown; null when nothing is chosen. */
  private SelectionCriteria getSelectionCriteria() {
    SelectionCriteria sc = new SelectionCriteria();
    // The route control is checked first; since the setters clear each other, it is then the only
    // source.
    if (routeControl != null) {
      sc.addCondition("routeControl", 1, Long.valueOf(routeControl.getID()), 9);
      return sc;
    }
    if (packingNoteIDs != null && !packingNoteIDs.isEmpty()) {
      // One packingNote condition is added per ID; the first gets 9 and every later one gets 10,
      // so IDs [5, 8] give (5, 9) and (8, 10).
      for (int i = 0; i < packingNoteIDs.size(); i++) {
        sc.addCondition("packingNote", 1, packingNoteIDs.get(i), i == 0 ? 9 : 10);
      }
      return sc;
    }
    // With neither source, load shows an empty grid and reports success.
    return null;
  }

  private boolean load() {
    SelectionCriteria sc = getSelectionCriteria();
    if (sc == null) {
      // An empty list clears the rows without asking the server.
      notesModel.setDataArray(new ArrayList());
      return true;
    }
    try {
      ArrayList notes = ProxyAppServer.getInstance().getPWBMgr().getAllClientsDelNoteForSearchField(null, sc);
      // A null result is treated as no notes.
      notesModel.setDataArray(notes == null ? new ArrayList() : notes);
      return true;
    } catch (Exception ex) {
      // On failure the grid is emptied rather than left showing notes of the previous source.
      notesModel.removeAllRows();
      ExceptionHandler.handle(ex);
      return false;
    }
  }

  /** The notes chosen in the grid. */
  private ArrayList getSelectedNotes() {
    ArrayList notes = new ArrayList();
    int[] rows = tblNotes.getSelectedRows();
    for (int i = 0; i < rows.length; i++) {
      // Selected rows are view indices of the sorted table, and getModelRow maps each one back to
      // the model; with the grid sorted, view row 0 can be model row 4.
      notes.add(notesModel.getObjectAt(tableSorter.getModelRow(rows[i])));
    }
    return notes;
  }

  private void printSelected(int operation) {
    ArrayList notes = getSelectedNotes();
    // With nothing selected, no report is made and no message is shown.
    if (notes.isEmpty()) {
      return;
    }
    try {
      // Failures are reported through ExceptionHandler, not thrown back to the button.
      new PrintClientDeliveryNoteReport(operation).printClientDeliveryNoteWithoutThread(notes, getParentFrame());
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

  /**
   * The panel has no key or editable fields, so this hook and the focus and mapping methods do
   * nothing.
   */
  public void enableKeyFields(boolean enable) {
  }

  public void setFirstModifiableFieldFocus() {
  }

  protected void mapObjectToScreen(PersistentObject po) {
  }

  protected void mapScreenToObject(PersistentObject po) {
  }

  /** Initialization/position of components. */
  protected void jbInit() {
    res = ABSResourceBundle.getBundle("MaintainClientDeliveryNote_Res");
    notesModel = new ClientDeliveryNoteTableModel(res);
    tblNotes = new JABSTable(notesModel);
    // The table's model is an ABSTableSorter over notesModel, kept so selected view rows can be
    // mapped back to model rows.
    tableSorter = (ABSTableSorter) tblNotes.getModel();

    JABSButton btnPreview = new JABSButton(res.getString("btnPreview"));
    btnPreview.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        printSelected(PrintClientDeliveryNoteReport.PREVIEW);
      }
    });
    JABSButton btnPrint = new JABSButton(res.getString("btnPrint"));
    btnPrint.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        printSelected(PrintClientDeliveryNoteReport.PRINT);
      }
    });
    JABSButton btnRefresh = new JABSButton(res.getString("btnRefresh"));
    btnRefresh.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        publicPopulate();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(btnRefresh);
    buttons.add(btnPreview);
    buttons.add(btnPrint);

    setLayout(new BorderLayout());
    add(new JScrollPane(tblNotes), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
  }

  /**
   * Rows of the grid: note number, batch, customer, client number and name, name on the note,
   * creation, closing and delivery date, presort number.
   */
  static class ClientDeliveryNoteTableModel extends ABSPOTableModel {

    private static final String[] COLUMNS = {"colNoteNumber", "colBatch", "colCustomer", "colClientNumber", "colClientName",
        "colName", "colCreationDate", "colClosingDate", "colDeliveryDate", "colPresortNumber"};

    private transient ABSResourceBundle res;

    ClientDeliveryNoteTableModel(ABSResourceBundle res) {
      this.res = res;
    }

    public int getColumnCount() {
      return COLUMNS.length;
    }

    public String getColumnName(int column) {
      return res.getString(COLUMNS[column]);
    }

    /**
     * The classes match getValueAt: note and client numbers are Long, the three dates are Date,
     * and the presort number is Integer.
     */
    public Class getColumnClass(int column) {
      switch (column) {
        case 0:
        case 3:
          return Long.class;
        case 6:
        case 7:
        case 8:
          return java.util.Date.class;
        case 9:
          return Integer.class;
        default:
          return String.class;
      }
    }

    public Object getValueAt(int row, int column) {
      ClientDeliveryNote cdn = (ClientDeliveryNote) getObjectAt(row);
      if (cdn == null) {
        return null;
      }
      switch (column) {
        case 0: return Long.valueOf(cdn.getNoteNumber());
        // Year, week and batch number are joined by slashes, e.g. week 7 and batch 3 give the year
        // followed by "/7/3"; null when the note has no batch.
        case 1: return cdn.getBatch() == null ? null : cdn.getBatch().getYear() + "/" + cdn.getBatch().getWeek() + "/" + cdn.getBatch().getBatchNumber();
        case 2: return cdn.getCustomer() == null ? null : cdn.getCustomer().getName();
        case 3: return cdn.getClient() == null ? null : Long.valueOf(cdn.getClient().getClientNumber());
        case 4: return cdn.getClient() == null ? null : cdn.getClient().getName();
        case 5: return cdn.getName();
        case 6: return cdn.getCreationDate();
        case 7: return cdn.getClosingDate();
        case 8: return cdn.getDeliveryDate();
        // Column 9, and any higher index, returns the presort number.
        default: return cdn.getPresortNumber();
      }
    }
  }
}
