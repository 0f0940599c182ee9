/*
 * Swing form that edits one LTXSortingStation: initialize builds the widgets, and jbInit lays them
 * out as a header grid above a tabbed pane holding a locations table and an I/O details panel.
 * mapObjectToScreen and mapScreenToObject copy data between the station and those widgets.
 * Choosing a sorting device runs sortingDeviceItemSelectedChanged, which uses the device's I/O
 * type to enable the I/O tab and either the file path or the port spinner. load, store, create and
 * remove pass the current object to the PWB manager obtained from ProxyAppServer. getBusinessUnit
 * returns null here, so workstation filtering and the mode 1 business unit display only take
 * effect when a subclass overrides it.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.LTXSortingDevice;
import obvatia.bl.pwb.LTXSortingStation;
import obvatia.forms.applicationaccess.WorkstationComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A form for LTXSortingStation
 * 
 */
public class JSortingStation extends JABSPresentationObject {

  /**
   * These indices follow the order of the tabbedPane.add calls in jbInit, locations first and I/O
   * details second, so reordering those calls breaks them.
   */
  private final static int TAB_INDEX_LOCATIONS = 0;
  private final static int TAB_INDEX_IODETAILS = 1;

  /**
   * initialize fetches the bundle again, so the field is set even when this transient value was
   * not restored.
   */
  private transient ABSResourceBundle i18n = ABSResourceBundle.getBundle("SortingStation_Res");

  private JLabel lblBusinessUnit;
  private JABSRedisplayField txtBusinessUnit;
  private JLabel lblWorkstation;
  private WorkstationComboBox cmbWorkstation;
  private JLabel lblSortingDevice;
  private LTXSortingStationComboBox cmbSortingDevice;
  private JLabel lblMaxLocations;
  private JABSRedisplayField txtMaxLocations;
  private JTabbedPane tabbedPane;
  private SortingStationLocationTable locations;
  private JABSFaddingLabel lblIODetails;
  private JLabel lblPortNumber;
  private JABSSpinField spPortNumber;
  private ABSFileChooserButton btnFilePath;
  private JABSStringTextField txtFilePath;
  private JLabel lblFilePath;

  public JSortingStation() {
    super();
    // The form starts with an empty station as its current object.
    setCurrentObject(new LTXSortingStation());
  }

  protected void mapObjectToScreen(PersistentObject aPo) {
    LTXSortingStation co = (LTXSortingStation)aPo;
    // Refreshing first makes the device list current before co's device is selected below.
    cmbSortingDevice.refresh();
    if (co.getSortingDevice() != null) {
      txtMaxLocations.setText(String.valueOf(co.getSortingDevice().getMaxLocations()));
    } else {
      txtMaxLocations.setText(null);
    }

    // Workstation filtering needs a business unit and a parent dialog whose model has rows; the
    // cast requires the parent form to be a SortingStationDialog.
    if (getBusinessUnit() != null && getParentDataEntryForm() != null &&
        ((SortingStationDialog)getParentDataEntryForm()).getParentModel() != null &&
        ((SortingStationDialog)getParentDataEntryForm()).getParentModel().getDataArray() != null) {
      Iterator iTable = ((SortingStationDialog)getParentDataEntryForm()).getParentModel().
          getDataArray().iterator();
      ArrayList IDs = new ArrayList();
      // workstations already used by the other stations of the parent table
      while (iTable.hasNext()) {
        LTXSortingStation aModel = (LTXSortingStation)iTable.next();
        // The edited station is skipped so its own workstation stays selectable; with siblings on
        // workstations 10, 11 and 12 and this station on 11, IDs becomes [10, 12].
        if (aModel.getID() != co.getID()) {
          IDs.add(Long.valueOf(aModel.getWorkstation().getID()));
        }
      }
      // The workstation combo is refilled with the unit's workstations, and the collected IDs are
      // passed along with the unit's ID.
      cmbWorkstation.refreshForConnectedToBUOptimized(getBusinessUnit().getID(), IDs);
    }

    // In mode 1 the field shows getBusinessUnit(), the value mapScreenToObject will store; other
    // modes show the object's own unit.
    if (getMode() == 1) {
      if (getBusinessUnit() != null) {
        txtBusinessUnit.setText(getBusinessUnit().getCode(), getBusinessUnit().getDescription());
      }
    } else {
      if (co.getBusinessUnit() != null) {
        txtBusinessUnit.setText(co.getBusinessUnit().getCode(),
                                co.getBusinessUnit().getDescription());
      }
    }
    cmbWorkstation.setSelectedItem(co.getWorkstation());
    // In mode 4 the selection just made is cleared again, so a workstation has to be chosen anew.
    if (getMode() == 4) {
      cmbWorkstation.setSelectedNullItem();
    }
    cmbSortingDevice.setSelectedItem(co.getSortingDevice());
    // The chooser opens at the stored path, or at the file system root separator when there is
    // none.
    if (co.getFilePath() != null) {
      btnFilePath.setStartedLocation(co.getFilePath());
      txtFilePath.setText(co.getFilePath());
    } else {
      btnFilePath.setStartedLocation("" + File.separatorChar);
      txtFilePath.setText(null);
    }
    locations.populate(co.getAllSortingStationLocations());
  }

  protected void mapScreenToObject(PersistentObject aPo) {
    LTXSortingStation co = (LTXSortingStation)aPo;
    // With no object there is nothing to fill, so the method returns before touching any field.
    if (co == null) {
      return;
    }

    // The unit comes from getBusinessUnit(), not from the displayed field; in this class that is
    // null.
    co.setBusinessUnit(getBusinessUnit());
    co.setWorkstation((Workstation)cmbWorkstation.getSelectedItem());
    co.setSortingDevice((LTXSortingDevice)cmbSortingDevice.getSelectedItem());
    co.setFilePath(txtFilePath.getText());
    // The spinner is enabled only for I/O types 2, 3 and 6, so other devices store port 0.
    if (spPortNumber.isEnabled())
      co.setPortNumber( ( (Integer) spPortNumber.getValue()).intValue());
    else
      co.setPortNumber(0);
    // The station's locations are replaced by whatever rows the table model holds.
    co.setAllSortingStationLocations(locations.getTableModel().getDataArray());
  }

  @Override
  protected boolean validateObject() {
    // A path is required only while the field is enabled (I/O types 0 and 1); null or empty text
    // shows an error and stops before the base class checks.
    if (txtFilePath.isEnabled() && (txtFilePath.getText() == null ||
                                    txtFilePath.getText().equals(""))) {
      JOptionPane.showMessageDialog(this, i18n.getString("FilePathShouldBeFilled"),
                                    i18n.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    return super.validateObject();
  }

  @Override
  public PersistentObject load(long aOID) throws Exception {
    return ProxyAppServer.getInstance().getPWBMgr().
        genericLoad(aOID, LTXSortingStation.class);
  }

  @Override
  public void store() throws Exception {
    ProxyAppServer.getInstance().getPWBMgr().genericUpdate(getCurrentObject());
  }

  @Override
  public void create() throws Exception {
    PersistentObject po = getCurrentObject();
    // The ID returned by the server is put on the object so later store and remove calls address
    // the new row.
    po.setID(ProxyAppServer.getInstance().getPWBMgr().genericCreate(po));
  }

  public void remove() {
    try {
      // Unlike load, store and create, failures here go to ExceptionHandler and are not passed to
      // the caller.
      ProxyAppServer.getInstance().getPWBMgr().
          genericDelete(getCurrentObject().getID(), LTXSortingStation.class);
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }


  /**
   *  initialisiert alle layoutrelevanten GUI-Elemente
   */
  protected void initialize() {
    i18n = ABSResourceBundle.getBundle("SortingStation_Res");
    lblBusinessUnit = new JLabel(i18n.getString("lblBusinessUnit"));
    txtBusinessUnit = new JABSRedisplayField();
    txtBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblWorkstation = new JLabel(i18n.getString("lblWorkstation"));
    cmbWorkstation = WorkstationComboBox.
        createComboBox();
    cmbWorkstation.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbWorkstation.getAccessibleContext().setAccessibleName(i18n.getString("lblWorkstation"));
    cmbWorkstation.setNotNull(true);
    lblSortingDevice = new JLabel(i18n.getString("lblSortingDevice"));
    cmbSortingDevice = LTXSortingStationComboBox.
        createComboBox();
    cmbSortingDevice.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbSortingDevice.setNotNull(true);
    // The listener runs on every item state change, deselection included; the handler ignores a
    // null selection.
    cmbSortingDevice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        sortingDeviceItemSelectedChanged();
      }
    });
    lblMaxLocations = new JLabel(i18n.getString("lblMaxLocations"));
    txtMaxLocations = new JABSRedisplayField();
    txtMaxLocations.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    tabbedPane = new JTabbedPane();
    locations = new SortingStationLocationTable();
    locations.setParentPresentationObject(this);
    lblIODetails = new JABSFaddingLabel();
    lblIODetails.setText(i18n.getString("titleIODetails"));
    lblPortNumber = new JLabel(i18n.getString("lblPortNumber"));
    spPortNumber = new JABSSpinField();
    // The port spinner accepts values from 1 to 4.
    spPortNumber.setMinMaxValues(1, 4);
    lblFilePath = new JLabel(i18n.getString("lblFilePath"));
    txtFilePath = new JABSStringTextField();
    txtFilePath.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblFilePath.setLabelFor(txtFilePath);
    // The chooser writes the chosen path into txtFilePath through the synchronized text field.
    btnFilePath = new ABSFileChooserButton(true);
    btnFilePath.setNoFilter();
    btnFilePath.setStartedLocation("" + File.separatorChar);
    btnFilePath.setSyncronizeTextField(txtFilePath);
  }

  /**
   *  ordnet die GUI-Elemente im Panel an
   */
  protected void jbInit() {
    // initialize must run first because every component placed below is created there.
    initialize();
    ABSGridBagPanel mainPanel = new ABSGridBagPanel();
    // Post-incrementing line in the last call of each row advances rows: business unit on 1,
    // workstation on 2, device and max locations on 3, then the tabbed pane on 4 spanning four
    // columns.
    int line = 1;
    mainPanel.addComponent(lblBusinessUnit, line, 1);
    mainPanel.addComponent(txtBusinessUnit, line++, 2);
    mainPanel.addComponent(lblWorkstation, line, 1);
    mainPanel.addComponent(cmbWorkstation, line++, 2);
    mainPanel.addComponent(lblSortingDevice, line, 1);
    mainPanel.addComponent(cmbSortingDevice, line, 2);
    mainPanel.addComponent(lblMaxLocations, line, 3);
    mainPanel.addComponent(txtMaxLocations, line++, 4);

    ABSGridBagPanel IODetailsPanel = new ABSGridBagPanel();
    // Placing the grid at NORTH of a BorderLayout keeps the I/O fields at the top of the tab
    // instead of centred.
    JPanel wrapperIODetails = new JPanel(new BorderLayout());
    wrapperIODetails.add(IODetailsPanel, BorderLayout.NORTH);
    int lineDetails = 1;
    IODetailsPanel.addFilledComponent(lblIODetails, lineDetails++, 1, 3, 1, 1);
    IODetailsPanel.addComponent(lblPortNumber, lineDetails, 1);
    IODetailsPanel.addComponent(spPortNumber, lineDetails++, 2);
    IODetailsPanel.addComponent(lblFilePath, lineDetails, 1);
    IODetailsPanel.addComponent(txtFilePath, lineDetails, 2);
    IODetailsPanel.addComponent(btnFilePath, lineDetails++, 3);

    tabbedPane.add(i18n.getString("titleLocations"), locations);
    tabbedPane.add(i18n.getString("titleIODetails"), wrapperIODetails);
    mainPanel.addFilledComponent(tabbedPane, line, 1, 4, 1, 1);
    setLayout(new BorderLayout());
    add(mainPanel, BorderLayout.NORTH);
    // a single device is selected as the box is filled: its listener sets the fields and tabs above
    cmbSortingDevice.refresh();
  }

  /**
   * Subclasses override this hook to supply the unit that filters workstations and is stored on
   * save.
   */
  protected BusinessUnit getBusinessUnit() {
    return null;
  }

  private void sortingDeviceItemSelectedChanged() {
    if (cmbSortingDevice.getSelectedItem() != null) {
      LTXSortingDevice sd = (LTXSortingDevice)cmbSortingDevice.getSelectedItem();
      // The listener can fire before txtMaxLocations exists, since it is attached in initialize
      // ahead of that field's creation.
      if (txtMaxLocations != null) {
        txtMaxLocations.setText(String.valueOf(sd.getMaxLocations()));
      }

      // I/O details tab is only available for the file based and port based I/O types
      if (sd.getIOType() == 0 ||
          sd.getIOType() == 1 ||
          sd.getIOType() == 2 ||
          sd.getIOType() == 3 ||
          sd.getIOType() == 6) {
        tabbedPane.setEnabledAt(TAB_INDEX_IODETAILS, true);
      } else {
        tabbedPane.setEnabledAt(TAB_INDEX_IODETAILS, false);
        spPortNumber.setEnabled(false);
        tabbedPane.setSelectedIndex(TAB_INDEX_LOCATIONS);
      }

      // Only types 0 and 1 use a file path, which also makes validateObject require it.
      if ( (sd.getIOType() == 0) ||
          (sd.getIOType() == 1)) {
        txtFilePath.setEnabled(true);
        btnFilePath.setEnabled(true);
      } else {
        txtFilePath.setEnabled(false);
        btnFilePath.setEnabled(false);
      }

      // Types 2, 3 and 6 use a port: the spinner is reloaded from the current object's stored
      // port, and the label names the port kind.
      if ( (sd.getIOType() == 2) ||
          (sd.getIOType() == 3) ||
          (sd.getIOType() == 6)) {
        spPortNumber.setEnabled(true);
        spPortNumber.setValue(
            new Integer( ( (LTXSortingStation) getObject()).getPortNumber()));
        switch (sd.getIOType()) {
          case 2:
            lblPortNumber.setText(i18n.getString("IOType_LPT"));
            break;
          case 3:
            lblPortNumber.setText(i18n.getString("IOType_COM"));
            break;
          case 6:
            lblPortNumber.setText(i18n.getString("IOType_USB"));
            break;
          // The outer condition admits only 2, 3 and 6, so this branch is not reached.
          default:
            lblPortNumber.setText(i18n.getString("IOType_NoPort"));
        }

      } else {
        // Without a port the spinner is disabled and reset, so mapScreenToObject stores 0.
        spPortNumber.setEnabled(false);
        spPortNumber.setValue(0);
        lblPortNumber.setText(i18n.getString("IOType_NoPort"));
      }

    }
  }
}
