/*
 * Shows route controls for bag transfer status in a table panel, loaded from the delivery manager
 * over a window from about a month back to five days ahead. A Swing timer, sized by the
 * ROUTECONTROLREFRESH setting in minutes, re-runs the last search. The timer is stopped in
 * removeNotify and restarted in addNotify, so it runs only while the panel is displayed. Row
 * details open in a dialog that shares the panel's table model.
 */
package obvatia.forms.delivery;

import obvatia.models.delivery.BagTransferStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSColourIntegerCellRenderer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Collection;

import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BagTransferStatusControlTable extends JABSTablePanel {

  protected ABSResourceBundle res;

  private int settingRouteControlRefresh;
  private ActionListener timerActionListener;
  private boolean refreshAll = false;
  private Timer timer;
  private int linesToRefresh = 0;

  private DataEntryFormIC bagTransferStatusControl = null;

  /**
   * Evaluated once at class load as the number of days in the month current at that moment, e.g.
   * 28 if loaded in a non-leap February or 31 in March; it does not change later in the session.
   */
  private static final int DAYS_BEFORE = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
  private static final int DAYS_AFTER = 5;

  public BagTransferStatusControlTable(Frame f) {
    super(true, 114);
    res = ABSResourceBundle.getBundle("BagTransferStatusControl_Res");
    setTitle("RouteControls");
    populate();
    addFooter();
    settingRouteControlRefresh = 0;

    // If the setting cannot be read, the value stays 0, so no timer is created and the table
    // refreshes only on demand.
    try {
      settingRouteControlRefresh = ProxyAppServer.getInstance().getIntegerSettingValue("ROUTECONTROLREFRESH");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }

    timerActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refreshAll();
      }
    };

    if (settingRouteControlRefresh > 0) {
      // The setting is in minutes, e.g. 5 gives 300000 ms; a Swing Timer repeats by default and
      // fires on the event dispatch thread, so refreshAll can touch the table directly.
      timer = new Timer(settingRouteControlRefresh * 60000, timerActionListener);
      timer.start();
    }

    // The modify button is relabelled as a details button, which opens the dialog built in
    // createDataEntryDialog.
    btnModify.setText(res.getString("btnDetails"));
    btnModify.setToolTipText(res.getString("btnDetails"));
    btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/find.gif"));
    btnModify.setABSText();
  }

  public Collection getCollection(SelectionCriteria conditions) throws Exception {
    return ProxyAppServer.getInstance().getDeliveryMgr().getRouteControlForBagTransferStatusControl(conditions, DAYS_BEFORE, DAYS_AFTER);
  }


  public void deleteRecord(long id) throws Exception {
  }

  protected DataEntryFormIC createDataEntryDialog() throws Exception {
    // The dialog shares tableModel, so it reads the same rows the panel shows.
    return new BagTagStatusControlDialog(getAccessLevel(), tableModel);
  }

  protected IABSTableModel initTableModel() {
    return new BagTransferStatusControlTableModel();
  }

  protected TableColumnModel initTableColumnModel() {
    TableColumnModel tcm = new DefaultTableColumnModel();
    // Seven columns for model indices 0 to 6, all 100 pixels wide except index 2 at 150.
    tcm.addColumn(new TableColumn(0, 100));
    tcm.addColumn(new TableColumn(1, 100));
    tcm.addColumn(new TableColumn(2, 150));
    tcm.addColumn(new TableColumn(3, 100));
    tcm.addColumn(new TableColumn(4, 100));
    tcm.addColumn(new TableColumn(5, 100));
    tcm.addColumn(new TableColumn(6, 100));

    return tcm;
  }

  public void refreshAll() {
      // The row count from before the reload and the refreshAll flag are recorded around the
      // repopulation, which reuses the last selection criteria; the flag is true only while that
      // call runs.
      linesToRefresh = tableModel.getRowCount();
      refreshAll = true;
      populateLastSelectionCriteria();
      refreshAll = false;

      // An open details dialog gets a fresh iterator over the table's model indices, since the
      // reload replaces the rows it was walking.
      if (dataEntryDialog != null)
        dataEntryDialog.updateIterator(getTable().getModelIndexIterator());
    }



  public void addNotify() {
    super.addNotify();
    // A timer exists only when the refresh setting was positive, so panels without one never start
    // refreshing here.
    if (timer != null && !timer.isRunning()) {
      timer.start();
    }
  }

  public void removeNotify() {
    if (timer != null) {
      // Stopping here keeps a panel that is no longer shown from reloading data in the background.
      timer.stop();
    }
    super.removeNotify();
  }

  protected void configureTable() {
    // Column 4 is coloured by sign: negative values in the scan issue colour, zero in black,
    // positive in blue.
    table.setCellRenderer(4, new MyColourIntegerCellRenderer(ABSScanSettings.COLOR_ISSUE_0,Color.black,Color.blue, Color.black));
  }

  class MyColourIntegerCellRenderer extends ABSColourIntegerCellRenderer {
    Color defaultColor;

    public MyColourIntegerCellRenderer(Color negativeColor, Color zeroColor,
                                     Color positiveColor, Color newDefaultColor) {
       super(negativeColor,zeroColor,positiveColor);
       defaultColor=newDefaultColor;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
       Component comp = super.getTableCellRendererComponent(table,value, isSelected, hasFocus,row,col);
       // This is a reference comparison: the text is forced to black only when the base renderer
       // set exactly this colour object as the background.
       if (getBackground() == ABSStyleProperties.NEW_GREEN_COLOR) {
         setForeground(Color.black);
       }
       return comp;
    }
  }

}
