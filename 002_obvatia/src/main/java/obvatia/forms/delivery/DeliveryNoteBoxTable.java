/*
 * Shows the quantity records of one box on a packing note in a grid and lets the user edit the
 * box's delivered quantity. Rows come from the delivery manager through getCollection, filtered by
 * the box number, the packing note ID and the "show outstanding" check box, and any change to
 * these three reloads the rows. The inner table model maps each record to twelve model columns,
 * although the column model only lays out columns 0 to 7. When the box label usage setting is 1,
 * an edit to the delivered quantity is checked against the line's remaining balance and also
 * updates it.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSValidator;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSGridSettingsNew;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.NumberCellEditor;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * <p>
 * Title: DeliveryNoteBoxTable
 * </p>
 * 
 * <p>
 * Description: Show the delivery note box
 * </p>
 * 
 */

public class DeliveryNoteBoxTable extends JABSTablePanel {

  /**
   * Reassigned here after the superclass constructor returns, which replaces any bundle loaded
   * early by createAddToolPanel.
   */
  private ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNoteBox_Res");

  // core component
  private PackingNote packingNote;

  // add toolbar panel
  private JABSCheckBox cbShowOutstanding;
  /**
   * Passed with the packing note ID on every load, so a change through setBoxNumber reloads the
   * grid.
   */
  private int boxNumber;
  /**
   * Reset at the start of each setValueAt and set only when an edit is rejected, so it reports the
   * most recent edit alone.
   */
  private boolean maxQtyExceed;

  /**
   * @param maxQtyExceed the maxQtyExceed to set
   */
  public void setMaxQtyExceed(boolean maxQtyExceed) {
    this.maxQtyExceed = maxQtyExceed;
  }

  /**
   * @return the maxQtyExceed
   */
  public boolean isMaxQtyExceed() {
    return maxQtyExceed;
  }

  public DeliveryNoteBoxTable(PackingNote packingNote, int boxNumber) {
    super(false, 96);
    this.packingNote = packingNote;
    this.boxNumber = boxNumber;
    // cbShowOutstanding is built in createAddToolPanel, which has already run by this point. It
    // has no field initializer, so the value set during the superclass constructor survives.
    // Ticking it here makes the first load show outstanding lines only.
    cbShowOutstanding.setSelected(true);
    setTitle(res.getString("lblProducts"));
    populate();
  }

  public void setPackingNote(PackingNote packingNote) {
    this.packingNote = packingNote;
    populate();
  }

  public void setBoxNumber(int boxNumber) {
    this.boxNumber = boxNumber;
    populate();
  }

  protected IABSTableModel initTableModel() {
    return new DeliveryNoteBoxTableModel();
  }

  @SuppressWarnings("unchecked")
  public Collection getCollection(SelectionCriteria conditions) {
    if (conditions == null)
      conditions = new SelectionCriteria();

    // Clears any conditions a caller passed in, so only the outstanding filter below can apply.
    conditions.resetConditions();

    if (cbShowOutstanding.isSelected())
      conditions.addCondition("showOnlyOutstanding", 1, Boolean.TRUE, 9);

    try {
      // The packing note must be set before loading, because its ID is read here.
      return ProxyAppServer.getInstance().getDeliveryMgr().loadAllDeliveryBoxesForDeliveryNote(packingNote.getID(), boxNumber, conditions);
    } catch (Exception e) {
      ExceptionHandler.handle(e);
      // A failed load is reported and yields an empty set, which leaves the grid empty rather than
      // throwing.
      return Collections.emptySet();
    }
  }

  protected TableColumnModel initTableColumnModel() {
    // Lays out model columns 0 to 7 only. Model columns 8 to 11 get no view column here.
    TableColumnModel tcm = new DefaultTableColumnModel();
    tcm.addColumn(new TableColumn(0, 120));
    tcm.addColumn(new TableColumn(1, 90));
    tcm.addColumn(new TableColumn(2, 230));
    tcm.addColumn(new TableColumn(3, 90));
    tcm.addColumn(new TableColumn(4, 80));
    tcm.addColumn(new TableColumn(5, 80));
    tcm.addColumn(new TableColumn(6, 80));
    tcm.addColumn(new TableColumn(7, 80));
    return tcm;
  }

  /**
   * Overrides method from JABSTablePanel.createActionsAndButtons to add user's own button actions.
   */
  protected void createActionsAndButtons() {
    super.createActionsAndButtons();
    // custom button actions
    if ((currentConfig & 0x20) != 0) {
      btnShowColumns.removeActionListener(actionShowColumns);
      actionShowColumns = new ShowColumnsAction();
      btnShowColumns.addActionListener(actionShowColumns);
    }
  }

  /**
   * The out of the ordinary "Show Columns" action for the table.
   */
  protected class ShowColumnsAction extends AbstractAction {

    public void actionPerformed(ActionEvent e) {
      // The settings dialog is built once, on the first click, and reused afterwards. Bit 0x10 of
      // currentConfig is passed to it as a flag.
      if (customizeTableDialog == null)
        customizeTableDialog = new JABSGridSettingsNew(DeliveryNoteBoxTable.this, getTitle(), DeliveryNoteBoxTable.this.getClass().getName(), (currentConfig & 0x10) != 0, getCurrentGridView());
      customizeTableDialog.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
      customizeTableDialog.setVisible(true);
    }
  }

  protected void createAddToolPanel() {
    addToolPanel = new JPanel();

    // If this runs during the superclass constructor, field initializers have not run yet, so res
    // is still null and is loaded here.
    if (res == null)
      res = ABSResourceBundle.getBundle("DeliveryNoteBox_Res");

    cbShowOutstanding = new JABSCheckBox(res.getString("cbShowOutstanding"));
    // Toggling the check box reloads the rows at once, through getCollection.
    cbShowOutstanding.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        populate();
      }
    });

    addToolPanel.add(cbShowOutstanding);
  }

  protected void configureTable() {
    // Change the type of number editing and validation
    NumberCellEditor nce = NumberCellEditor.createNumberCellEditor(7);
    nce.setValidator(new ABSValidator() {
      private boolean msg = false;

      public boolean validateObject(Object obj) {
        // A null entry counts as 0 and is accepted.
        int val = 0;
        if (obj != null)
          val = (Integer) obj;
        // A negative value is rejected. The flag flips on each rejection, so the error dialog
        // appears on the first rejection, is skipped on the second, and so on.
        if (val < 0) {
          if (!msg) {
            JOptionPane.showMessageDialog(getRootPane(), res.getString("You_may_not_enter"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            msg = true;
          } else {
            msg = false;
          }
          return false;
        } else {
          return true;
        }
      }
    });
    table.setCellEditor(5, nce);
  }

  protected void createJustGrid() {
    table = new JABSTable(tableModel, tableColumnModel) {

      public TableCellRenderer getCellRenderer(int row, int column) {

        // Only column 7 is recoloured, and every other column keeps the default renderer.
        JComponent tcr = (JComponent) super.getCellRenderer(row, column);
        if (column != 7)
          return (TableCellRenderer) tcr;

        // The view row is mapped to a model row, so the colour follows the record even when rows
        // are reordered.
        int modelRow = convertViewRowToModelRow(row);
        PackingNoteBoxQuantity box = (PackingNoteBoxQuantity) DeliveryNoteBoxTable.this.tableModel.getObjectAt(modelRow);

        if (box != null) {
          // The value in column 7 decides the colour: above 0 is red, exactly 0 is green. A
          // negative value leaves the background unchanged.
          if (box.getPackingNoteLine().getPrice() > 0)
            tcr.setBackground(ABSStyleProperties.NEW_RED_COLOR);
          else if (box.getPackingNoteLine().getPrice() == 0)
            tcr.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
        }
        return (TableCellRenderer) tcr;
      }
    };
  }

  public void deleteRecord(long id) {
  }

  protected DataEntryFormIC createDataEntryDialog() {
    return null;
  }

  /**
   * Gives each PackingNoteBoxQuantity record one row. Columns 4 to 7 are the amounts, and writes
   * are accepted only for column 5.
   */
  public class DeliveryNoteBoxTableModel extends ABSPOTableModel {

    private ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNoteBox_Res");

    public DeliveryNoteBoxTableModel() {
      super();
    }

    public int getColumnCount() {
      return 12;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      PackingNoteBoxQuantity box = (PackingNoteBoxQuantity) getObjectAt(rowIndex);
      switch (columnIndex) {
        case 0:
          // Each case reads through getPackingNoteLine(), so a record without a line cannot be
          // shown.
          return box.getPackingNoteLine().getProduct().getCode();
        case 1:
          return box.getPackingNoteLine().getSizeDefinition().getCode();
        case 2:
          return box.getPackingNoteLine().getProduct().getABCCode();
        case 3:
          return box.getPackingNoteLine().getFinishingMethod().getCode();
        case 4:
          return box.getPackingNoteLine().getAmount();
        case 5:
          return box.getDeliveredQuantity();
        case 6:
          return box.getPackingNoteLine().getDeliveredAmount();
        case 7:
          return box.getPackingNoteLine().getPrice();
        case 8:
          return box.getPackingNoteLine().getSizeDefinition().getLegacySizeCode();
        case 9:
          return box.getPackingNoteLine().getFinishingMethod().getCreditFoapalCode();
        case 10:
          // The user name is fetched from the application server each time this cell is read.
          return ProxyAppServer.getInstance().getSysUserName(box.getSystemUserID());
        case 11:
          return box.getTimestamp();
      }
      return null;
    }

    public boolean isCellEditable(int row, int col) {
      PackingNoteBoxQuantity box = (PackingNoteBoxQuantity) getObjectAt(row);
      // Only the delivered quantity column can be edited, and only when the product's pack type is
      // not 2.
      if (col == 5 && box.getPackingNoteLine().getProduct().getPackType() != 2)
        return true;
      return false;
    }

    public String getColumnName(int col) {
      switch (col) {
        case 0:
          return res.getString("colProduct");
        case 1:
          return res.getString("colSize");
        case 2:
          return res.getString("colDescription");
        case 3:
          return res.getString("colFinishing");
        case 4:
          return res.getString("colOrdered");
        case 5:
          return res.getString("colDeliveredBox");
        case 6:
          return res.getString("colDeliveredTotal");
        case 7:
          return res.getString("colBalance");
        case 8:
          return res.getString("colSizeDesc");
        case 9:
          return res.getString("colFinDesc");
        case 10:
          return res.getString("colSystemUser");
        case 11:
          return res.getString("colTimestamp");
        default:
          return "";
      }
    }

    public void setValueAt(Object aValue, int row, int column) {
      PackingNoteBoxQuantity box = (PackingNoteBoxQuantity) getObjectAt(row);
      // Reset on every call, so a caller sees the flag only for this edit.
      maxQtyExceed = false;
      int boxLabelUsage = getSSBoxLabelUsage();
      if (column == 5 && aValue != null) {
        long newValue = ((Integer) aValue).longValue();
        long prevValue = box.getDeliveredQuantity();
        double oldBalance = box.getPackingNoteLine().getPrice();
        // An unchanged value writes nothing and shows no message.
        if (prevValue != newValue) {
          // if setting is configured
          if (boxLabelUsage == 1) {
            // calculate balance in this
            double balance = box.getPackingNoteLine().getPrice() + prevValue - newValue;

            // if balance qty exceed max qty
            if (balance < 0) {
              maxQtyExceed = true;
              // show error message
              String productDescription = box.getPackingNoteLine().getProduct().getABCCode() == null ? "" : box.getPackingNoteLine().getProduct().getABCCode() + ",";
              String productString = box.getPackingNoteLine().getProduct().getCode() + ", " + productDescription;
              String sizeString = box.getPackingNoteLine().getSizeDefinition().getLegacySizeCode() == null ? box.getPackingNoteLine().getSizeDefinition().getCode() : box.getPackingNoteLine().getSizeDefinition()
                      .getLegacySizeCode()
                      + ",";

              String finMethString = box.getPackingNoteLine().getFinishingMethod().getCreditFoapalCode() == null ? box.getPackingNoteLine().getFinishingMethod().getCode() : box.getPackingNoteLine()
                      .getFinishingMethod().getCreditFoapalCode();
              String productInfoString = productString + " " + sizeString + " " + finMethString;

              // The maximum shown is the old balance plus the previous quantity, 13 in the example
              // above. On rejection nothing on the record changes.
              String errorMessage = MessageFormat.format(res.getString("msgErrorExceedMaxQty"), (oldBalance + prevValue), productInfoString);
              JOptionPane.showMessageDialog(getParent(), errorMessage, res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
            }
            // else if balance less than or equal max qty
            else {
              // The balance and the quantity are written together, then updateObject stores the
              // record in the model.
              box.getPackingNoteLine().setPrice(balance);
              box.setDeliveredQuantity(newValue);
              updateObject(row, box);
            }
          }
          // else just do modifies
          else {
            // With any setting value other than 1, the quantity is stored without a balance check
            // and the price is left unchanged.
            box.setDeliveredQuantity(newValue);
            updateObject(row, box);
          }
        }
      }
    }

    /**
     * Get system setting whether box label usage configured or not
     *
     * @return the box label usage setting, 0 if it could not be read
     */
    private int getSSBoxLabelUsage() {
      // Read afresh on every edit. If the setting cannot be read, the error is only logged and 0
      // is returned, which selects the unchecked path in setValueAt.
      int boxLabelUsage = 0;
      try {
        boxLabelUsage = ProxyAppServer.getInstance().getIntegerSettingValue("BOXLABELSUSAGE");
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "Error");
      }
      return boxLabelUsage;
    }

    public Class getColumnClass(int col) {
      switch (col) {
        case 4:
          return Double.class;
        case 5:
          // Integer here matches the Integer casts in setValueAt and in the column 5 validator.
          return Integer.class;
        case 6:
          return Integer.class;
        case 7:
          return Double.class;
        case 11:
          return Timestamp.class;
        default:
          return String.class;
      }
    }

    public boolean isColumnSuposeToShow(int column) {
      return true;
    }
  }
}
