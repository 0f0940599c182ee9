/*
 * Swing dialog that collects the criteria for a completeness report, either by route range or by
 * customer range, for one delivery date and a process and an internal business unit.
 * initializeMainPanel reads server settings, builds and lays out the widgets, selects route mode
 * and then calls fillDefaults, which reapplies the user's saved business-unit choices from a
 * per-user properties file. actionOk validates the input in a fixed order, saves the business-unit
 * choices and starts a daemon MyThread. MyThread stores a ReportParam row on the server, fills the
 * report parameters and opens a print preview. The thread reads the outer settingDepositStock and
 * settingDeliveryDayDetermination fields and writes the status and max-days fields, so runs share
 * that state with the form.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.ABSReportFormSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.RouteComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Selection dialog for the completeness report; the route/customer mode chosen in
 * btnGroupSelectionOn drives which range widgets are enabled, which checks actionOk runs and which
 * report file MyThread opens.
 */
public class ReportCompletnessForm extends ABSReportFormSelectionDialog
{
  /**
   * Assigned in initializeMainPanel; the constructor, every validation message and the layout
   * labels read it, so nothing may use it before that method has run.
   */
  ABSResourceBundle res;
  //ProcessBU
  private JLabel lblBusinessUnit;
  private JLabel lblProcessBU;
  private JLabel lblInternalBU;
  private BusinessUnitComboBox cmbProcessBU;
  private JABSCheckBox cbAllProcessBUs;
  private BusinessUnitComboBox cmbInternalBU;
  private JABSCheckBox cbAllInternalBUs;
  private JLabel lblSelectionOn;
  /**
   * Built from SelectionOnRBBtnGroup, so getSelectedValue() yields 1 for route mode and 2 for
   * customer mode; those two numbers are tested throughout the class.
   */
  private ABSRBBtnGroup btnGroupSelectionOn;
  JABSFaddingLabel lblMiscellaneousSelection;
  private JLabel lblDeliveryDate;
  private JABSDateField dfDeliveryDate;
 
  /**
   * Bound to dfDeliveryDate through setRedisplayFor and placed next to it on the same row.
   */
  private JABSRedisplayDate txtRedisplayDeliveryDate;
  private JLabel lblFromRoute;
  private JLabel lblToRoute;
  private RouteComboBox cmbFromRoute;
  private RouteComboBox cmbToRoute;
  private JABSCheckBox cbAllRoutes;
  private JLabel lblFromCustomer;
  private JLabel lblToCustomer;
  private JABSCustomerSearchField srfFromCustomer;
  private JABSCustomerSearchField srfToCustomer;
  private JABSCheckBox cbAllCustomers;
  private JABSCheckBox cbPagePerCustomer;
  
  private JABSCheckBox cbShowPerDepartment;
  private JABSCheckBox cbShowDetailed;
  //statuses
  long inCirculationStatus_id;
  /**
   * This and inCirculationStatus_id are filled by MyThread.run from STATUS codes 30 and 20 of type
   * UI right before the report is built; they stay 0 until the first run.
   */
  long assignedStatus_id;
  //max days for alerting completeness
  int maxCompletenessDays;
  /**
   * Set once in initializeMainPanel from the INTERNALCALC module check. It decides how
   * cmbProcessBU is filled, whether the internal BU row is laid out and which customer filter
   * actionProcessBU applies. If the check throws, it stays false and the form behaves as if the
   * module were absent.
   */
  private boolean hasINTERNALCALC;
  /**
   * Read from the DELIVERYDETERMINATION setting and passed as number4 of the ReportParam. If the
   * read fails, a dialog is shown and the value stays 0.
   */
  private int settingDeliveryDayDetermination;
  /**
   * Read from the DEPOSITSTOCKINCC setting and passed as number2 of the ReportParam. If the read
   * fails, a dialog is shown and the value stays 0.
   */
  private int settingDepositStock;
  //property names
  private static final String PROP_NAME_PROCESSBU = "cmbProcessBU";
  /**
   * Keys shared by saveSelections and loadSelections; renaming one makes previously saved values
   * unreachable, and loading then falls back to the current selection.
   */
  private static final String PROP_NAME_INTERALBU = "cmbInternalBU";
  private static final String PROP_NAME_CBALLPROCESSBUS = "cbAllProcessBUs";
  private static final String PROP_NAME_CBALLINTERNALBUS = "cbAllInternalBUs";
  
  /**
   * These keys hold the enabled state of the BU widgets as "Y" or "N", so the locked/unlocked
   * combination is restored as well as the selection.
   */
  private static final String PROP_NAME_PROCESSBU_ENABLED = "cmbProcessBU_enabled";
  private static final String PROP_NAME_INTERALBU_ENABLED = "cmbInternalBU_enabled";
  private static final String PROP_NAME_CBALLPROCESSBUS_ENABLED = "cbAllProcessBUs_enabled";
  private static final String PROP_NAME_CBALLINTERNALBUS_ENABLED = "cbAllInternalBUs_enabled";
  
  /**
   * Appended directly to the user config folder path in getSaveSelFileName.
   */
  private static final String REPORT_COMPLETNESS_FILE_NAME = "ReportCompletnessForm.properties";

  public ReportCompletnessForm(Frame f) throws Exception
  {
    super(f);
    // res is only assigned inside initializeMainPanel, so that method must already have run when
    // this line executes or the title lookup has no bundle.
    setTitle(res.getString("titleCompleteness_Check"));
  }

  /**
   * Refills both route combos with the routes for the weekday of the delivery date, then selects
   * the first entry in From and the last in To, so the default range spans the whole refreshed
   * list. It is called after a date change, a process BU change, an "all process BUs" toggle, and
   * when route mode is entered.
   */
  public void repopulateRoutes()
  {
    // Without a date there is no weekday to filter on, so the current route lists are left
    // untouched.
    if (dfDeliveryDate.getDate() == null)
    {
      return;
    }
    int dayNr = ABSUtil.getABSDayOfWeek(dfDeliveryDate.getDate());
    //populate routes
    if (cmbProcessBU.getSelectedItem() == null)
    {
      // With no process BU selected (for example after "all process BUs" is checked), routes of
      // every plant for that day are loaded.
      cmbFromRoute.refreshAllPlants(new Day(dayNr));
      cmbFromRoute.setSelectedIndex(0);
      cmbToRoute.refreshAllPlants(new Day(dayNr));
      cmbToRoute.setSelectedIndex(cmbToRoute.getModel().getSize() - 1);
    }
    else
    {
      // With a process BU, only the routes of that BU's plant for that day are listed.
      cmbFromRoute.refreshOnDayPlant(new Day(dayNr),
                                ((BusinessUnit) cmbProcessBU.getSelectedItem()).getPlant().getID());
      cmbFromRoute.setSelectedIndex(0);
      cmbToRoute.refreshOnDayPlant(new Day(dayNr),
                              ((BusinessUnit) cmbProcessBU.getSelectedItem()).getPlant().getID());
      cmbToRoute.setSelectedIndex(cmbToRoute.getModel().getSize() - 1);
    }
  }
  /**
   * property change listener on the selection on radiobuttons
   **/
  private class MyRBChangeListener implements PropertyChangeListener
  {
    public void propertyChange(java.beans.PropertyChangeEvent evt)
    {
      // Only events coming from the selection group are handled; a value other than 1 or 2 matches
      // no case and changes nothing.
      if (evt.getSource() == btnGroupSelectionOn)
      {
        switch (btnGroupSelectionOn.getSelectedValue())
        {
          // Customer mode: route combos are emptied, made optional and disabled, and "all routes"
          // is forced on and locked. The customer fields become required and are emptied, so the
          // user must pick customers or check "all customers" before actionOk accepts the form.
          case 2: //customer
          {
            cmbFromRoute.setEnabled(false);
            cmbFromRoute.setNotNull(false);
            cmbFromRoute.setSelectedItem(null);
            cmbToRoute.setEnabled(false);
            cmbToRoute.setNotNull(false);
            cmbToRoute.setSelectedItem(null);
            cbAllRoutes.setSelected(true);
            cbAllRoutes.setEnabled(false);
            srfFromCustomer.setEnabled(true);
            srfFromCustomer.setNotNull(true);
            srfFromCustomer.setPersistentObject(null);
            srfToCustomer.setEnabled(true);
            srfToCustomer.setNotNull(true);
            srfToCustomer.setPersistentObject(null);
            cbAllCustomers.setSelected(false);
            cbAllCustomers.setEnabled(true);
            cbShowPerDepartment.setEnabled(true);
            cbPagePerCustomer.setSelected(false);
            cbPagePerCustomer.setEnabled(true);
    
            break;
          }
          // Route mode: the route combos become required and editable, and repopulateRoutes
          // refills them, because customer mode had cleared their selection.
          case 1: //route
          {
            cmbFromRoute.setEnabled(true);
            cmbToRoute.setEnabled(true);
            cmbFromRoute.setNotNull(true);
            cmbToRoute.setNotNull(true);
            cbAllRoutes.setSelected(false);
            cbAllRoutes.setEnabled(true);
            repopulateRoutes();
            // Each customer field closes its search dialog before being made optional and cleared,
            // and is then disabled with "all customers" forced on.
            srfFromCustomer.closeDialog();
            srfFromCustomer.setNotNull(false);
            srfFromCustomer.clearField();
            srfFromCustomer.setEnabled(false);
            srfToCustomer.closeDialog();
            srfToCustomer.setNotNull(false);
            srfToCustomer.clearField();
            srfToCustomer.setEnabled(false);
            cbAllCustomers.setSelected(true);
            cbAllCustomers.setEnabled(false);
            // Per-department output is offered only in customer mode; actionOk also forces it to
            // false for route mode.
            cbShowPerDepartment.setSelected(false);
            cbShowPerDepartment.setEnabled(false);
            break;
          }
        }
      }
    }
  }
  
  
  /**
   * Applies the same enabling rules as MyRBChangeListener for whichever mode is selected, without
   * relying on the property change event. It then resets the detail and BU boxes, and calls
   * loadSelections last so saved BU choices override these defaults.
   */
  private void fillDefaults()
  {
    if (btnGroupSelectionOn.getSelectedValue() == 1) //route
    {
      cmbFromRoute.setEnabled(true);
      cmbFromRoute.setNotNull(true);
      cmbToRoute.setEnabled(true);
      cmbToRoute.setNotNull(true);
      repopulateRoutes();
      srfFromCustomer.closeDialog();
      srfFromCustomer.setNotNull(false);
      srfFromCustomer.clearField();
      srfFromCustomer.setEnabled(false);
      srfToCustomer.closeDialog();
      srfToCustomer.setNotNull(false);
      srfToCustomer.clearField();
      srfToCustomer.setEnabled(false);
      cbShowPerDepartment.setSelected(false);
      cbShowPerDepartment.setEnabled(false);
      // Page-per-customer is cleared in route mode but stays enabled, and actionOk still passes
      // its value for route reports.
      cbPagePerCustomer.setSelected(false);
     
    } else {
      cmbFromRoute.setNotNull(false);
      cmbFromRoute.setSelectedItem(null);
      cmbFromRoute.setEnabled(false);
      cmbToRoute.setNotNull(false);
      cmbToRoute.setSelectedItem(null);
      cmbToRoute.setEnabled(false);
      srfFromCustomer.setEnabled(true);
      srfFromCustomer.setNotNull(true);
      srfToCustomer.setEnabled(true);
      srfToCustomer.setNotNull(true);
      cbShowPerDepartment.setEnabled(true);
      cbShowPerDepartment.setSelected(false);
      cbPagePerCustomer.setSelected(false);
      cbPagePerCustomer.setEnabled(true);
    }
    // Defaults for both modes: summary report, a single process BU, and all internal BUs with the
    // internal combo cleared and disabled.
    cbShowDetailed.setSelected(false);
    cbAllProcessBUs.setSelected(false);
    // Locking "all process BUs" here mirrors actionCheckAllInternalBU: while "all internal BUs" is
    // checked, the process "all" box stays disabled.
    cbAllProcessBUs.setEnabled(false);
    cbAllInternalBUs.setSelected(true);
    cmbInternalBU.clearField();
    cmbInternalBU.setEnabled(false);
    
    // Returns false when no saved file exists or it cannot be read; the defaults set above then
    // stand.
    this.loadSelections();
  }
  
  /**
   * Radio model with exactly two options. The option values (1 route, 2 customer) are the numbers
   * getSelectedValue returns, and the texts come from this class's own bundle instance.
   */
  private class SelectionOnRBBtnGroup extends ABSRBBtnGroupModel
  {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ReportCompletness_Res");
    SelectionOnRBBtnGroup()
    {
      //setting how many value does this radiobutton has
      optionValues = new int[2];
      //setting the name of the radiobuttons
      optionText = new String[2];
      optionValues[0] = 1;
      optionText[0] = res.getString("rbRoute");
      optionValues[1] = 2;
      optionText[1] = res.getString("rbCustomer");
    }
  }
  
  /**
   * Builds the whole panel. Server checks come first because hasINTERNALCALC decides how the
   * process BU combo is filled and how many BU rows are laid out. The method ends by selecting
   * route mode and calling fillDefaults.
   */
  public void initializeMainPanel() throws Exception
  {
    // First assignment of res; every getString below depends on it.
    res = ABSResourceBundle.getBundle("ReportCompletness_Res");
    try
    {
      // The module is checked for the plant code of the current business unit. A failure is only
      // logged, leaving hasINTERNALCALC false.
      hasINTERNALCALC = ProxyAppServer.getInstance()
          .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleWithLogOnly(ex,
                                         "Cannot check module " +
                                         "INTERNALCALC");
    }
    //check system settings
    try
    {
      // Missing settings are reported in a dialog but do not stop the form; the field keeps 0 and
      // that value reaches the report.
      settingDeliveryDayDetermination = ProxyAppServer.getInstance().getIntegerSettingValue(
          "DELIVERYDETERMINATION");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleWithDialog(ex,
                                        res.getString("System_setting") + " " +
                                        "DELIVERYDETERMINATION" + " " +
                                        res.getString("does_not_exist"));
    }
    try
    {
      settingDepositStock =  ProxyAppServer.getInstance().getIntegerSettingValue(
          "DEPOSITSTOCKINCC");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleWithDialog(ex,
                                        res.getString("System_setting") + " " +
                                        "DEPOSITSTOCKINCC" + " " +
                                        res.getString("does_not_exist"));
    }
    //ProcessBU
    lblBusinessUnit = new JLabel();
    lblBusinessUnit.setText(res.getString("lblBusinessUnit_Text"));
    //the process BU
    lblProcessBU = new JLabel();
    lblProcessBU.setText(res.getString("lblProcessBU"));
    cmbProcessBU = new BusinessUnitComboBox();
    cmbProcessBU.setNotNull(true);
    cmbProcessBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    // With INTERNALCALC every business unit is listed; otherwise only those returned for the
    // system user.
    if (hasINTERNALCALC)
    {
      cmbProcessBU.refresh(null);
    }
    else
    {
      cmbProcessBU.populateWithBusinessUnitsPerSystemUser();
    }
    // The user's current business unit is preselected before the listener is attached, so this
    // initial selection does not trigger actionProcessBU.
    cmbProcessBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
    // Every later process BU change refilters both customer search fields and reloads the route
    // lists through actionProcessBU.
    cmbProcessBU.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        actionProcessBU();
      }
    });
    cbAllProcessBUs = new JABSCheckBox();
    cbAllProcessBUs.setText(res.getString("lblAll"));
    cbAllProcessBUs.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        actionCheckAllProcessBU();
      }
    });
    //the internal BU
    lblInternalBU = new JLabel();
    lblInternalBU.setText(res.getString("lblInternalBU"));
    // The internal BU combo always lists all business units, whatever the module state.
    cmbInternalBU = new BusinessUnitComboBox();
    cmbInternalBU.setNotNull(true);
    cmbInternalBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbInternalBU.refresh(null);
    cmbInternalBU.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        actionInternalBU();
      }
    });
    cbAllInternalBUs = new JABSCheckBox();
    cbAllInternalBUs.setText(res.getString("lblAll"));
    cbAllInternalBUs.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        actionCheckAllInternalBU();
      }
    });
    //Selection On
    lblSelectionOn = new JLabel();
    lblSelectionOn.setText(res.getString("lblSelectionOn_Text"));
    btnGroupSelectionOn = (new SelectionOnRBBtnGroup()).createABSRBBtnGroup();
    // The listener is attached before setSelectedValue(1) at the end of this method; fillDefaults
    // then applies the route-mode state directly in any case.
    btnGroupSelectionOn.addPropertyChangeListener(new MyRBChangeListener());
    //Delivery Date
    lblDeliveryDate = new JLabel();
    lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
    dfDeliveryDate = new JABSDateField();
    // Routes depend on the weekday of the date, so each date change reloads both route combos.
    dfDeliveryDate.addDateChangeListener(new DateChangeListener()
    {
      public void dateChanged(DateChangeEvent e)
      {
        repopulateRoutes();
      }
    });
    lblDeliveryDate.setLabelFor(dfDeliveryDate);
    txtRedisplayDeliveryDate = new JABSRedisplayDate();
    txtRedisplayDeliveryDate.setRedisplayFor(dfDeliveryDate);
    //Route
    lblFromRoute = new JLabel();
    lblFromRoute.setText(res.getString("lblRoute"));
    cmbFromRoute = RouteComboBox.createComboBox();
    cmbFromRoute.setNotNull(true);
    cmbFromRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblToRoute = new JLabel();
    lblToRoute.setText(res.getString("lblTo"));
    cmbToRoute = RouteComboBox.createComboBox();
    cmbToRoute.setNotNull(true);
    cmbToRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    linkFromToField(cmbFromRoute, cmbToRoute);
    cbAllRoutes = new JABSCheckBox();
    cbAllRoutes.setText(res.getString("lblAll"));
    // Toggling "all routes" clears both route combos in either direction. After unchecking, the
    // combos are editable but empty and are not refilled here, so actionOk rejects the form until
    // both routes are chosen.
    cbAllRoutes.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        if (!cbAllRoutes.isSelected())
        {
          cmbFromRoute.setEnabled(true);
          cmbToRoute.setEnabled(true);
        }
        else
        {
          cmbFromRoute.setEnabled(false);
          cmbToRoute.setEnabled(false);
        }
        cmbFromRoute.clearField();
        cmbToRoute.clearField();
      }
    });
    //Customer
    lblFromCustomer = new JLabel();
    lblFromCustomer.setText(res.getString("lblCustomer"));
    srfFromCustomer = new JABSCustomerSearchField();
    srfFromCustomer.setFilterForActive(true);
    srfFromCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    srfFromCustomer.setNotNull(true);
    lblToCustomer = new JLabel();
    lblToCustomer.setText(res.getString("lblTo"));
    srfToCustomer = new JABSCustomerSearchField();
    srfToCustomer.setFilterForActive(true);
    srfToCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    srfToCustomer.setNotNull(true);
    linkFromToField(srfFromCustomer, srfToCustomer);
    cbAllCustomers = new JABSCheckBox();
    cbAllCustomers.setText(res.getString("lblAll"));
    // Same pattern as the route box: toggling clears both customer fields, and enables them only
    // when "all customers" is unchecked.
    cbAllCustomers.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        if (!cbAllCustomers.isSelected())
        {
          srfFromCustomer.setEnabled(true);
          srfToCustomer.setEnabled(true);
        }
        else
        {
          srfFromCustomer.setEnabled(false);
          srfToCustomer.setEnabled(false);
        }
        srfFromCustomer.clearField();
        srfToCustomer.clearField();
      }
    });
    //Miscellaneous
    lblMiscellaneousSelection = new JABSFaddingLabel();
    lblMiscellaneousSelection.setText(res.getString("lblMiscellaneous"));
    //cbShowPerDepartment
    cbShowPerDepartment = new JABSCheckBox();
    cbShowPerDepartment.setText(res.getString("cbShowPerDepartment_Text"));
    // cbShowDetailed
    cbShowDetailed = new JABSCheckBox();
    cbShowDetailed.setText(res.getString("cbShowDetailed_Text"));
     
    cbPagePerCustomer = new JABSCheckBox();
    cbPagePerCustomer.setText(res.getString("cbPagePerCustomer_Text"));

    mainPanel = new ABSGridBagPanel();
    int line = 1;
    if (hasINTERNALCALC)
    {
      mainPanel.addComponent(lblBusinessUnit, line, 1);
      mainPanel.addComponent(lblProcessBU, line, 2);
      mainPanel.addComponent(cmbProcessBU, line, 3, 3, 1);
      mainPanel.addComponent(cbAllProcessBUs, line++, 6, 1, 1);
      mainPanel.addComponent(lblInternalBU, line, 2);
      mainPanel.addComponent(cmbInternalBU, line, 3, 3, 1);
      mainPanel.addComponent(cbAllInternalBUs, line++, 6, 1, 1);
    } else {
      mainPanel.addComponent(lblBusinessUnit, line, 1);
      mainPanel.addComponent(cmbProcessBU, line++, 2, 2, 1);
    }
    mainPanel.addComponent(lblSelectionOn, line, 1);
    // Each radio button gets its own row, so the route option sits on the "selection on" label row
    // and the customer option on the row below.
    mainPanel.addComponent(btnGroupSelectionOn.getRBButton(1), line++, 2, 1, 1);
    mainPanel.addComponent(btnGroupSelectionOn.getRBButton(2), line++, 2, 1, 1);
    mainPanel.addComponent(lblDeliveryDate, line, 1);
    mainPanel.addComponent(dfDeliveryDate, line, 2, 1, 1);
    mainPanel.addFilledComponent(txtRedisplayDeliveryDate, line++, 3, 1, 1, 2);
    //route
    mainPanel.addComponent(lblFromRoute, line, 1);
    mainPanel.addComponent(cmbFromRoute, line, 2, 2, 1);
    mainPanel.addComponent(lblToRoute, line, 4);
    mainPanel.addComponent(cmbToRoute, line, 5, 3, 1);
    mainPanel.addComponent(cbAllRoutes, line++, 8, 1, 1);
    //customer
    mainPanel.addComponent(lblFromCustomer, line, 1);
    mainPanel.addComponent(srfFromCustomer, line, 2, 2, 1);
    mainPanel.addComponent(lblToCustomer, line, 4);
    mainPanel.addComponent(srfToCustomer, line, 5, 3, 1);
    mainPanel.addComponent(cbAllCustomers, line++, 8, 1, 1);
    //Miscellaneous
    mainPanel.addFilledComponent(lblMiscellaneousSelection, line++, 1, 8, 1, 2);
    //cbShowPerDepartment
    mainPanel.addComponent(cbShowPerDepartment, line++, 2, 2, 1);
    //cbShowDetailed
    mainPanel.addComponent(cbShowDetailed, line++, 2, 2, 1);
  
    mainPanel.addComponent(cbPagePerCustomer,line++, 2, 2, 1);
    // Route mode is the starting mode; fillDefaults must follow so the widgets match it and the
    // saved BU selections get applied.
    btnGroupSelectionOn.setSelectedValue(1);
    fillDefaults();
  }

  /**
   * Validates in a fixed order (process BU, internal BU, date, then the range of the chosen mode)
   * and returns false with an error dialog on the first failure. On success it saves selections,
   * starts MyThread and returns true at once, before the report is built. Returning false means
   * nothing was started.
   */
  public boolean actionOk()
  {
    boolean selectionOnRoute;
    if (btnGroupSelectionOn.getSelectedValue() == 1)
    {
      selectionOnRoute = true;
    }
    else
    {
      selectionOnRoute = false;
    }
    
    //get BusinessUnit data
    long processBU;
    long internalBU;
    // -1 is the "all business units" marker passed to the report for either BU.
    if (!cbAllProcessBUs.isSelected())
    {
      if (cmbProcessBU.getSelectedItem() == null)
      {
        JOptionPane.showMessageDialog(this, res.getString("msgProcess_should_be"),
                                      res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      processBU = ((BusinessUnit) cmbProcessBU.getSelectedItem()).getID();
    }
    else //all
    {
      processBU = -1;
    }
    
    if (!cbAllInternalBUs.isSelected())
    {
      if (cmbInternalBU.getSelectedItem() == null)
      {
        JOptionPane.showMessageDialog(this, res.getString("msgInternal_should_be"),
                                      res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      internalBU = ((BusinessUnit) cmbInternalBU.getSelectedItem()).getID();
    }
    else //all
    {
      internalBU = -1;
    }
    
    //get date
    if (dfDeliveryDate.getDate() == null)
    {
      JOptionPane.showMessageDialog(this, res.getString("msgDelivery_date_should"),
                                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // The SQL date is what MyThread stores in the ReportParam and formats as the delivery date
    // parameter.
    java.sql.Date deliveryDate = dfDeliveryDate.getSQLDate();
    long minRouteNo;
    long maxRouteNo;
    long minCustomerNo;
    long maxCustomerNo;
    boolean showPerDepartment;
    boolean showDetailed;
    boolean pagePerCustomer;
    
    // Route mode: the customer bounds become -1, meaning unused, and per-department output is
    // always off.
    if (selectionOnRoute)
    {
      //get route data
      if (!cbAllRoutes.isSelected())
      {
        if (cmbFromRoute.getSelectedItem() == null)
        {
          JOptionPane.showMessageDialog(this, res.getString("msgMinRoute_should_be"),
                                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
        minRouteNo = ((Route) cmbFromRoute.getSelectedItem()).getRouteNumber();
        if (cmbToRoute.getSelectedItem() == null)
        {
          JOptionPane.showMessageDialog(this, res.getString("msgMaxRoute_should_be"),
                                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
        maxRouteNo = ((Route) cmbToRoute.getSelectedItem()).getRouteNumber();
        // An inverted range such as from route 12 to route 7 is rejected; equal bounds such as 7
        // to 7 select a single route.
        if (maxRouteNo < minRouteNo)
        {
          JOptionPane.showMessageDialog(this, res.getString("msgMaxRoute_should_be1"),
                                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
      } 
      else
      {
        // "All routes" is sent as the fixed range 0 to 999999.
        minRouteNo = 0;
        maxRouteNo = 999999;
      }
      minCustomerNo = -1;
      maxCustomerNo = -1 ;
      showPerDepartment = false;
      pagePerCustomer = cbPagePerCustomer.isSelected();
    }
    else //report on customer 
    {
    
      //Get customer data
      if (!cbAllCustomers.isSelected())
      {
        if (srfFromCustomer.getSelectedCustomer() == null)
        {
          JOptionPane.showMessageDialog(this, res.getString("msgMinCustomer_should_be"),
                                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
        minCustomerNo = srfFromCustomer.getSelectedCustomer().getNumber();
        if (srfToCustomer.getSelectedCustomer() == null)
        {
          JOptionPane.showMessageDialog(this, res.getString("msgMaxCustomer_should_be"),
                                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
        maxCustomerNo = srfToCustomer.getSelectedCustomer().getNumber();
        // Customer ranges follow the same rule: to-number below from-number is rejected, and equal
        // numbers mean a single customer.
        if (maxCustomerNo < minCustomerNo)
        {
          JOptionPane.showMessageDialog(this, res.getString("msgMaxCustomer_should_be1"),
                                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
        
        //if same customer check if delivery exists on given date
        if (maxCustomerNo == minCustomerNo)
        {
          try
           {
              boolean deliveryDayOK =
                  ProxyAppServer.getInstance().getDeliveryMgr().existsDeliveryDayForMovedInRoute(
                     srfFromCustomer.getSelectedCustomer().getID(), ABSUtil.fromDateToLong(deliveryDate), false);
               if (!deliveryDayOK)
               {
                 
                 JOptionPane.showMessageDialog(this, res.getString("msgCustomer_not_visited"),
                                               res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                 return false;
               }
           } catch(Exception e)
           {
              ExceptionHandler.handleWithLogOnly(e,"Error on ReportCompletnessForm.actionOK()... "+e.getMessage());
           }
        }
      }
      else //all selected
      {
        minCustomerNo = 0;
        // "All customers" is the range 0 to 999999999999; the L suffix is required because the
        // upper bound exceeds the int range.
        maxCustomerNo = 999999999999L;
      }
      // Customer mode: the route bounds become -1, meaning unused.
      minRouteNo = -1;
      maxRouteNo = -1;
      showPerDepartment = cbShowPerDepartment.isSelected();
      pagePerCustomer = cbPagePerCustomer.isSelected();
    }
    //show Detailed
    showDetailed = cbShowDetailed.isSelected();
    
    // Selections are saved before the thread starts. saveSelections prints its own I/O errors and
    // does not throw them, so a failed save does not block the report.
    try
    {
      //save selections
      this.saveSelections();
      // The validated values are copied into the thread, so editing the form afterwards does not
      // change a report that is already running.
      Thread t = new MyThread(selectionOnRoute, deliveryDate, minRouteNo, maxRouteNo, minCustomerNo,
                              maxCustomerNo, processBU, internalBU,  showPerDepartment,
                              showDetailed ,pagePerCustomer);
      t.start();
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
      return false;
    }
    return true;
  }
  
  /**
   * Background job that looks up status IDs and a setting, records the parameter row on the server
   * and opens the print preview. All failures are handled inside run.
   */
  private class MyThread extends Thread
  {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ReportCompletness_Res");
    boolean selectionOnRoute;
    java.sql.Date deliveryDate;
    long minRouteNo;
    long maxRouteNo;
    long minCustomerNo;
    long maxCustomerNo;
    long processBU;
    long internalBU;
    boolean showPerDepartment;
    boolean showDetailed;
    boolean pagePerCustomer;
 
    MyThread(boolean selectionOnRoute, java.sql.Date deliveryDate, 
             long minRouteNo, long maxRouteNo, long minCustomerNo,
             long maxCustomerNo, long processBU, long internalBU, boolean showPerDepartment,
             boolean showDetailed ,boolean pagePerCustomer) throws RemoteException
    {
      // As a daemon thread it does not keep the JVM alive if the application exits while the
      // report is still being prepared.
      setDaemon(true);
      this.selectionOnRoute = selectionOnRoute;
      this.deliveryDate = deliveryDate;
      this.minRouteNo = minRouteNo;
      this.maxRouteNo = maxRouteNo;
      this.minCustomerNo = minCustomerNo;
      this.maxCustomerNo = maxCustomerNo;
      this.showPerDepartment = showPerDepartment;
      this.showDetailed = showDetailed;
      this.pagePerCustomer = pagePerCustomer;
      this.processBU = processBU;
      this.internalBU = internalBU;
    }
    public void run()
    {
      try
      {
        // The detail flag and the mode select one of four report files, for example detailed and
        // customer mode give DetailedCompletenessReportCust.rpt.
        ReportEngineNew ren = null;
        if (showDetailed)
        {
          if (selectionOnRoute)
          {
            ren = new ReportEngineNew("DetailedCompletenessReportRoute.rpt");
          }
          else
          {
            ren = new ReportEngineNew("DetailedCompletenessReportCust.rpt");
          }
        }
        else //normal report
        {
          if (selectionOnRoute)
          {
            ren = new ReportEngineNew("CompletenessReportRoute.rpt");
          }
          else
          {
            ren = new ReportEngineNew("CompletenessReportCust.rpt");
          }
        }
  
        //before trying print statusses should be properly initialized
        try
        {
          inCirculationStatus_id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE", "UI",
              "CODE", "20");
        }
        catch (Exception e)
        {
          ExceptionHandler.handleWithDialog(e, res.getString("msgStatus")+"20"+res.getString("msgwith_type")+"UI"+
                                            res.getString("msgdoes_not_exists_"));
          return;
        }
        try
        {
           assignedStatus_id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode(
              "STATUS", "STATUS_ID", "STATUSTYPE", "UI", "CODE", "30");
        }
        catch (Exception e)
        {
          ExceptionHandler.handleWithDialog(e, res.getString("msgStatus")+"30"+res.getString("msgwith_type")+"UI"+
                                            res.getString("msgdoes_not_exists_"));
          return;
        }
        try
        {
           // Unlike the status lookups, a missing MAXCOMPLETENESSDAYS setting only shows a dialog.
           // The run continues with the field's previous value, which is 0 before any successful
           // read.
           maxCompletenessDays = ProxyAppServer.getInstance().getIntegerSettingValue("MAXCOMPLETENESSDAYS");
        }
        catch (Exception ex)
        {
          ExceptionHandler.handleWithDialog(ex,res.getString("msgSystem_setting") +"MAXCOMPLETENESSDAYS"+
                                            res.getString("msgdoes_not_exists_"));
        }

        //first put report parameters into db
        ArrayList parameters = new ArrayList();
        // Both branches build an identical ReportParam: number1 is the weekday, number2 the
        // deposit-stock setting, number4 the delivery-determination setting, dateValue1 the date
        // and numbers 5 to 7 are -1.0. Only number8/number9 differ, carrying the route range here
        // and the customer range in the other branch.
        if (selectionOnRoute)
        {
          //first put parameters to db
          minCustomerNo = -1; //no customer
          maxCustomerNo = -1;
          ReportParam rp = new ReportParam(minRouteNo);
          rp.setNumber1Value(ABSUtil.getABSDayOfWeek(deliveryDate));
          rp.setNumber2Value(settingDepositStock);          
          rp.setNumber4Value(settingDeliveryDayDetermination);
          rp.setDateValue1(deliveryDate);
          rp.setNumber5Value(-1.0);
          rp.setNumber6Value(-1.0);
          rp.setNumber7Value(-1.0);
          rp.setNumber8Value(minRouteNo);
          rp.setNumber9Value(maxRouteNo);
          parameters.add(rp);
          // If storing the parameters fails, the error is handled and the report still receives -1
          // as the parameter row ID.
          long reportRunID = -1;
          try
          {
            reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
          }
          catch (Exception e)
          {
            ExceptionHandler.handle(e);
          }
          ren.setParameter("{?PARAM_REPORTPARAM_ID}", String.valueOf(reportRunID));
        }
        else
        {
          //first put parameters to db
          minRouteNo = -1; //no route
          maxRouteNo = -1;
          // minRouteNo was just set to -1, so in customer mode the ReportParam is constructed with
          // -1.
          ReportParam rp = new ReportParam(minRouteNo);
          rp.setNumber1Value(ABSUtil.getABSDayOfWeek(deliveryDate));
          rp.setNumber2Value(settingDepositStock);  
          rp.setNumber4Value(settingDeliveryDayDetermination);
          rp.setDateValue1(deliveryDate);
          rp.setNumber5Value(-1.0);
          rp.setNumber6Value(-1.0);
          rp.setNumber7Value(-1.0);
          rp.setNumber8Value(minCustomerNo);
          rp.setNumber9Value(maxCustomerNo);
          parameters.add(rp);
          long reportRunID = -1;
          try
          {
            reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
          }
          catch (Exception e)
          {
            ExceptionHandler.handle(e);
          }
          ren.setParameter("{?PARAM_REPORTPARAM_ID}", String.valueOf(reportRunID));
        }
        
        //setting parameters
        ren.setParameter("{?PARAM_MIN_CUSTOMER}", String.valueOf(minCustomerNo));
        ren.setParameter("{?PARAM_MAX_CUSTOMER}", String.valueOf(maxCustomerNo));
        ren.setParameter("{?PARAM_MIN_ROUTE}", String.valueOf(minRouteNo));
        ren.setParameter("{?PARAM_MAX_ROUTE}", String.valueOf(maxRouteNo));
        ren.setParameter("{?PARAM_SHOW_ROUTE}", String.valueOf(selectionOnRoute));
        ren.setParameter("{?PARAM_DELIVERY_DATE}", String.valueOf(deliveryDate));
        ren.setParameter("{?PARAM_SHOW_PER_DEPARTMENT}", String.valueOf(showPerDepartment));
        ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
        //get plant language
        Language language = null;
        // The user's language is used when it translates descriptions; otherwise the plant's
        // default language is used. Either one is then reloaded by its ID through the customer
        // manager, and that object's code is what the report gets.
        if (ABSSettings.getCurrentLanguage().isTranslateDescription())
        {
          language = ABSSettings.getCurrentLanguage();
        }
        else //use default language of plant
        {
          language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
        }
        language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language
            .getID(), Language.class);
        //set language parameter for crystal
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        //set status for incirculation
        ren.setParameter("{?PARAM_INCIRCULATIONSTATUS_ID}", String.valueOf(inCirculationStatus_id));
        //set the assigned status
        ren.setParameter("{?PARAM_ASSIGNEDSTATUS_ID}", String.valueOf(assignedStatus_id));
        //set the maximum days to alert completeness
        ren.setParameter("{?PARAM_MAXCOMPLETENESSDAYS}", String.valueOf(maxCompletenessDays));
        //set the week day of the delivery date
        ren.setParameter("{?PARAM_WEEK_DAY}", String.valueOf(ABSUtil.getABSDayOfWeek(deliveryDate)));
        //set the parameter pagePerCustomer
        ren.setParameter("{?PARAM_PAGE_PER_CUSTOMER}",String.valueOf(pagePerCustomer));
        //set BusinessUnit parameters
        ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(processBU));
        // The BU check option is always 1 here; the comment on this line labels it as selecting
        // processing customers.
        ren.setParameter("{?PARAM_CHECKBUOPTION}", String.valueOf(1));//get processing customers

        ren.setParameter("{?PARAM_INTERNALBU_ID}", String.valueOf(internalBU));

            //print report
            PrintingEngineManager.getInstance().printPreview(ren);
      }
      catch (Exception e)
      {
        // Any other failure, including one during report setup, ends up here and ends the run
        // without a preview.
        ExceptionHandler.handle(e);
      }
    }
  }
  
  /**
   * The folder string is concatenated without a separator, so getUserConfigFolder must already end
   * with one for the file to land inside that folder.
   */
  private String getSaveSelFileName()
  {
    return MainFrame.getFolders().getUserConfigFolder() + REPORT_COMPLETNESS_FILE_NAME;
  }
  /**
   * Restores the saved BU selections and widget states, and returns false without changing
   * anything if the file is missing or cannot be read. Each combo selection is followed by its
   * action method, so the customer filters and route lists match the restored BU before the
   * checkbox and enabled flags are applied.
   */
  private boolean loadSelections()
  {
    File f = new File(getSaveSelFileName());
    // Both a missing path and a path that is a directory count as no saved selections.
    boolean exists = f.isFile() && f.exists();
    if (!exists)
    {
      return false;
    }
    Properties props = new Properties();
    FileInputStream fio = null;
    try
    {
      fio = new FileInputStream(getSaveSelFileName());
      props.load(fio);
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        if (fio != null)
        {
          fio.close();
        }
        fio = null;
      }
      catch (IOException e)
      {}
    }
    
    // A missing key falls back to the currently selected ID, or to -1 when nothing is selected.
    // For example, with no saved process BU key and the current BU ID 12 selected, the combo is
    // set to a BusinessUnit built from 12.
    long id = -1;
    //process
    id = (cmbProcessBU.getSelectedItem() != null) ? ((BusinessUnit) cmbProcessBU.getSelectedItem()).getID() : -1;
    cmbProcessBU.setSelectedItem(new BusinessUnit(ABSUtil.readLongProperty(props, PROP_NAME_PROCESSBU,
                                                                        id)));
    this.actionProcessBU();
    //internal
    id = (cmbInternalBU.getSelectedItem() != null) ? ((BusinessUnit) cmbInternalBU.getSelectedItem()).getID() : -1;
    cmbInternalBU.setSelectedItem(new BusinessUnit(ABSUtil.readLongProperty(props, PROP_NAME_INTERALBU,
                                                                         id)));
    this.actionInternalBU();
    String cbAllProcess = props.getProperty(PROP_NAME_CBALLPROCESSBUS);
    String cbAllInternal = props.getProperty(PROP_NAME_CBALLINTERNALBUS);
    // Only an exact "Y" counts as true, so a missing or malformed key unchecks the box.
    cbAllProcessBUs.setSelected("Y".equals(cbAllProcess));
    cbAllInternalBUs.setSelected("Y".equals(cbAllInternal));
    // The enabled flags follow the same rule, so an older file without these keys restores every
    // BU widget as disabled.
    cmbProcessBU.setEnabled("Y".equals(props.getProperty(PROP_NAME_PROCESSBU_ENABLED)));
    cmbInternalBU.setEnabled("Y".equals(props.getProperty(PROP_NAME_INTERALBU_ENABLED)));
    cbAllProcessBUs.setEnabled("Y".equals(props.getProperty(PROP_NAME_CBALLPROCESSBUS_ENABLED)));
    cbAllInternalBUs.setEnabled("Y".equals(props.getProperty(PROP_NAME_CBALLINTERNALBUS_ENABLED)));
    return true;
  }
  
  
  /**
   * Overwrites the selections file with the BU IDs (-1 when none is selected), the "all" checkbox
   * states and the enabled flags as "Y"/"N". A timestamp is written as the header comment. Write
   * errors are printed and not rethrown.
   */
  private void saveSelections()
  {
    Properties props = new Properties();
    long id = -1; 
    //process BU
    id = (cmbProcessBU.getSelectedItem() == null) ? -1 : ((BusinessUnit) cmbProcessBU.getSelectedItem()).getID();
    props.setProperty(PROP_NAME_PROCESSBU, String.valueOf(id));
    //internal BU
    id = (cmbInternalBU.getSelectedItem() == null) ? -1 : ((BusinessUnit) cmbInternalBU.getSelectedItem()).getID();
    props.setProperty(PROP_NAME_INTERALBU, String.valueOf(id));
    props.setProperty(PROP_NAME_CBALLPROCESSBUS, (cbAllProcessBUs.isSelected() ? "Y" : "N"));
    props.setProperty(PROP_NAME_CBALLINTERNALBUS, (cbAllInternalBUs.isSelected() ? "Y" : "N"));
    props.setProperty(PROP_NAME_PROCESSBU_ENABLED, (cmbProcessBU.isEnabled() ? "Y" : "N"));
    props.setProperty(PROP_NAME_INTERALBU_ENABLED, (cmbInternalBU.isEnabled() ? "Y" : "N"));
    props.setProperty(PROP_NAME_CBALLPROCESSBUS_ENABLED, (cbAllProcessBUs.isEnabled() ? "Y" : "N"));
    props.setProperty(PROP_NAME_CBALLINTERNALBUS_ENABLED, (cbAllInternalBUs.isEnabled() ? "Y" : "N"));
    //save to file
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(getSaveSelFileName());
      props.store(fos, ""+new java.sql.Timestamp(System.currentTimeMillis()));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (fos != null)
        {
          fos.close();
        }
        fos = null;
      }
      catch (IOException e)
      {}
    }
  }
  

  /**
   * Updates both customer search fields to match the selected process BU, then reloads the routes.
   * With INTERNALCALC customers are filtered by processing BU; without it, by default BU or
   * processing BU. When no BU is selected, the processed-or-default filter is switched off.
   */
  public void actionProcessBU()
  {
    if (cmbProcessBU.getSelectedItem() == null)
    {
      srfFromCustomer.setFilterForProcessedOrDefaultBU(false);
      srfToCustomer.setFilterForProcessedOrDefaultBU(false);
    } 
    else
    {
      if (hasINTERNALCALC)
      {
        //customers whose processing BU is given
        srfFromCustomer.setFilterCustActivitiesProcessingBU(((BusinessUnit) cmbProcessBU.
            getSelectedItem()).getID());
        srfToCustomer.setFilterCustActivitiesProcessingBU(((BusinessUnit) cmbProcessBU.
            getSelectedItem()).
            getID());
      }
      else
      {
        //customers whose default BU is given
        srfFromCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(((BusinessUnit) cmbProcessBU
            .getSelectedItem()).
            getID());
        srfToCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(((BusinessUnit) cmbProcessBU
            .getSelectedItem()).
            getID());
      }
    }
    //repopulate routes
    repopulateRoutes();
  }
  
  /**
   * Unchecking re-enables the combo, reselects the user's current BU and unlocks "all internal
   * BUs". Checking clears and disables the combo and locks the internal "all" box. Both branches
   * reload the routes, so "all" lists the routes of every plant.
   */
  public void actionCheckAllProcessBU()
  {
    if (!cbAllProcessBUs.isSelected())
    {
      cmbProcessBU.setEnabled(true);
      cmbProcessBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
      srfFromCustomer.setFilterForProcessedOrDefaultBU(true);
      srfToCustomer.setFilterForProcessedOrDefaultBU(true);
      cbAllInternalBUs.setEnabled(true);
      repopulateRoutes();
    }
    else //all selected
    {
      cmbProcessBU.setEnabled(false);
      cmbProcessBU.setSelectedItem(null);
      srfFromCustomer.setFilterForProcessedOrDefaultBU(false);
      srfToCustomer.setFilterForProcessedOrDefaultBU(false);
      cbAllInternalBUs.setEnabled(false);
      repopulateRoutes();
    }
  }
  
  /**
   * -1 removes the internal-BU restriction on both customer search fields; otherwise they are
   * limited to the selected internal BU's ID.
   */
  public void actionInternalBU()
  {
    if (cmbInternalBU.getSelectedItem() == null)
    {
      srfFromCustomer.setFilterCustActivitiesInternalProcessBU( -1);
      srfToCustomer.setFilterCustActivitiesInternalProcessBU( -1);
    }
    else
    {
      srfFromCustomer.setFilterCustActivitiesInternalProcessBU(((BusinessUnit) cmbInternalBU.
          getSelectedItem()).
          getID());
      srfToCustomer.setFilterCustActivitiesInternalProcessBU(((BusinessUnit) cmbInternalBU.
          getSelectedItem()).
          getID());
    }
  }
  
  /**
   * Mirror of actionCheckAllProcessBU for the internal BU. Unchecking selects the user's current
   * BU and filters customers by its ID. Checking clears the filter with -1 and locks the process
   * "all" box, so the two "all" boxes cannot both be toggled freely.
   */
  public void actionCheckAllInternalBU()
  {
    if (!cbAllInternalBUs.isSelected())
    {
      cmbInternalBU.setEnabled(true);
      cmbInternalBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
      srfFromCustomer.setFilterCustActivitiesInternalProcessBU(((BusinessUnit) cmbInternalBU.
          getSelectedItem()).getID());
      srfToCustomer.setFilterCustActivitiesInternalProcessBU(((BusinessUnit) cmbInternalBU.
          getSelectedItem()).getID());
      cbAllProcessBUs.setEnabled(true);
    }
    else //all selected
    {
      cmbInternalBU.setEnabled(false);
      cmbInternalBU.setSelectedItem(null);
      srfFromCustomer.setFilterCustActivitiesInternalProcessBU( -1);
      srfToCustomer.setFilterCustActivitiesInternalProcessBU( -1);
      cbAllProcessBUs.setEnabled(false);
    }
  }

}
