/*
 * A Swing data-entry form for one UHF reader configuration record. mapObjectToScreen fills the
 * fields from the record, mapScreenToObject writes them back, validateObject checks the result,
 * and load, create and store go through the application server proxy. A private JIDCodeField opens
 * a connection to the reader to learn its brand, model, region, firmware, antennas and
 * frequencies. The add-mode discovery replaces the whole object, while the modify-mode refresh
 * merges antennas and frequencies into the existing rows. Across calls the form keeps the last
 * brand whose models were loaded, the id of the last displayed record, the debug level that turns
 * on connection logs, and a scan counter. jbInit calls initialize before any layout work, so all
 * laid-out fields exist first.
 */
package obvatia.forms.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.UhfAntennaConfiguration;
import obvatia.bl.uhf.UhfDeviceCapabilities;
import obvatia.bl.uhf.UhfReaderBrand;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.UhfReaderFrequency;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.comm.TagReportDataPool;
import obvatia.forms.plant.PlantComboBox;
import obvatia.models.uhf.UhfReaderConfigurationTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanRFIDListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSFolders;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements IScanRFIDListener to count scan events from its own reader connection, and
 * PropertyChangeListener to react to the single/multi and controlled-by radio groups.
 */
public class JUhfReaderConfiguration extends JABSPresentationObject implements IScanRFIDListener, PropertyChangeListener {

  /**
   * Loaded here and loaded again in initialize. Being transient, it is left out of default
   * serialization of the form.
   */
  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");

  private JLabel lblPlant;
  private PlantComboBox cmbPlant;

  private JLabel lblType;
  private ABSRBBtnGroup rbSingleMulti;
  private JLabel lblUsedBy;
  private JABSRedisplayField txtUsedBy;
  private JLabel lblAddress;
  private JABSStringTextField txtAddress;
  private JLabel lblPortNumber;
  private JABSSpinField sfPortNumber;
  private JLabel lblDescription;
  private JABSStringTextField txtDescription;

  private JABSFaddingLabel lblReaderConfig;
  private JABSButton btnDiscover;
  private JABSButton btnRefresh;
  private JABSButton btnTest;

  /**
   * The last test dialog opened; actionTestReaderConfig disposes it before opening a new one. It
   * stays null until the first test.
   */
  private TestReaderConnectionDialog testReaderConnectionDialog;

  private JTabbedPane        tabbedPane;

  private ABSGridBagPanel propertiesContainerPane;

  private JLabel lblBrand;
  private UhfReaderBrandComboBox cmbBrand;
  private JLabel lblModel;
  private UhfReaderModelComboBox cmbModel;
  private JLabel lblRegion;
  private UhfRegionComboBox cmbRegion;
  private JLabel lblFirmware;
  private JABSRedisplayField txtFirmware;
  private JLabel lblMaxPower;
  private JABSRealTextField txtMaxPower;
  private JLabel lblDbx;

  private JABSFaddingLabel lblConfigSettings;
  private JLabel lblFrequency;
  private JUhfReaderFrequencySelectionField txtFrequency;
  private JLabel lblReaderMode;
  private JABSOptionsComboBox cmbReaderMode;
  /**
   * The seven reader-mode option values that are all made visible when a record is shown in mode
   * 1. refreshAvailableReaderModes toggles the same values one by one.
   */
  private final int[] READER_MODES = {0, 1, 2, 3, 4, 1000, 1001};
  private JLabel lblSearchMode;
  private JABSOptionsComboBox cmbSearchMode;
  private JLabel lblSessionNumber;
  private JABSOptionsComboBox cmbSessionNumber;
  private JLabel lblCommunicationTimeout;
  private JABSSpinField sfCommunicationTimeout;
  private JLabel lblCommunicationTimeoutMS;
  private JABSCheckBox cbAntennaHub;

  private JABSFaddingLabel lblReaderStartStop;
  private JLabel lblControlledBy;
  private ABSRBBtnGroup rbControlledBy;
  private JLabel lblEmptyFieldTimeout;
  private JABSSpinField sfEmptyFieldTimeout;
  private JLabel lblEmptyFieldTimeoutMS;
  private JLabel lblFieldPingInterval;
  private JABSSpinField sfFieldPingInterval;
  private JLabel lblFieldPingIntervalMS;
  private JLabel lblConfiguration;
  private JABSOptionsComboBox cmbConfiguration;

  private UhfAntennaConfigurationTable antennaConfigurationTable;

  /**
   * The reader connection used by the load-time capability check, discovery, refresh and the
   * failover hook. It is built in the constructor, and closeUhfReaderConnection detaches this form
   * from it.
   */
  private JIDCodeField fakeTCPIDCodeField;
  /**
   * Number of scan events received since the last reset. It is set back to zero before each
   * discovery or refresh and whenever the connection is closed.
   */
  private int scannedRFID;

  /**
   * Id of the brand whose models are loaded in cmbModel. A value of -1 means none, so the first
   * refreshReaderModels call with a selected brand always reloads the model list.
   */
  private long prevBrandId = -1;
  /**
   * Id of the record last passed to mapObjectToScreen; resetReaderCapabilities writes it back onto
   * the current object before refreshing.
   */
  private long prevConfId;
  /**
   * Value of the DEBUG_LEVEL setting, or 0 when it cannot be read. Only level 6 makes createLog
   * open an XML log file per connection.
   */
  private int debugLevel;

  public JUhfReaderConfiguration() {
    this(null);
  }

  /**
   * Starts from an empty configuration object so getObject is never null before a record is
   * displayed. It then builds the reader connection field and reads the debug level.
   */
  public JUhfReaderConfiguration(JDataEntryDialog parentDataEntryForm) {
    super(parentDataEntryForm);

    setCurrentObject(new UhfReaderConfiguration());

    // The hook is called with the reader's fixed-frequency state. It reloads the current region by
    // name, stores that state on the reloaded region and saves it at once. Errors are only reported,
    // so the scan field's work continues.
    fakeTCPIDCodeField = new JIDCodeField(false,true){

        @Override
        public void addROSpecFailoverHook(boolean enabledFixedFrequencyMode) {
          try {
            UhfReaderConfiguration currentConfig = (UhfReaderConfiguration)JUhfReaderConfiguration.this.getObject();
            if (currentConfig != null && currentConfig.getUhfRegion()!=null){
              UhfRegion region = ProxyAppServer.getInstance().getApplicationAccessMgr().getUniqueUhfRegionByName(currentConfig.getUhfRegion(),true);
              currentConfig.setUhfRegion(region);
              currentConfig.getUhfRegion().setDisableFixedFreqMode(enabledFixedFrequencyMode);
              ProxyAppServer.getInstance().getApplicationAccessMgr().genericUpdate(currentConfig.getUhfRegion());
            }
          }
          catch (Exception e){
            ExceptionHandler.handle(e);
          }
        }
    };
    fakeTCPIDCodeField.setSkipFiltersScanAnyway(true);

    // A failed read is only logged, which leaves debugLevel at 0, so no connection logs are
    // written.
    try {
      debugLevel = ProxyAppServer.getInstance().getIntegerSettingValue("DEBUG_LEVEL");
    } catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e,"");
    }

  }

  /**
   * This form is detached as scan listener and the counter reset before the connection is closed.
   * Any error is logged and shown in a dialog, with the exception text on a second line when there
   * is one and nothing extra when the message is null.
   */
  public void closeUhfReaderConnection(){
    try {
      if (fakeTCPIDCodeField!=null){
        fakeTCPIDCodeField.removeScanRFIDListener(this);
      }
      resetConnectionScanned();
      if (fakeTCPIDCodeField!=null){
        fakeTCPIDCodeField.closeRFID();
      }
    }
    catch (Exception e){
      ExceptionHandler.handleWithLogOnly(e,res.getString("msgErrorClosingUhfReader"));
      String msg = e.getMessage();
      if (msg != null){
        msg = "\n" + msg;
      }
      else{
        msg = "";
      }
      JOptionPane.showMessageDialog(this,res.getString("msgErrorClosingUhfReader")+msg,res.getString("msgError"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * {@inheritDoc}
   */
  protected boolean isAllPlantsShownInParentTable(){
    // Returning true lets mapObjectToScreen enable the plant combo according to access level and
    // mode; returning false would always lock it.
    return true;
  }

  /**
   * Delegates to the antenna table. The table only exists after initialize has run, so calling
   * this earlier throws a NullPointerException.
   */
  public void setDoCountInAntennaTable(boolean b){
    antennaConfigurationTable.setDoCountTagsInTable(b);
  }

  /**
   * Compares brand number, model number and region name of two configurations. It returns null
   * when all three match, otherwise the text "brand/model/region" of config2. A null
   * configuration, model or brand counts as number 0, and a missing region or region name counts
   * as an empty string, so two configurations that lack the same parts still compare as equal.
   */
  private String isSameBrandModelRegion(UhfReaderConfiguration config1, UhfReaderConfiguration config2){
    long model1 = config1!=null && config1.getUhfreadermodel()!=null?config1.getUhfreadermodel().getModelNumber():0;
    long model2 = config2!=null && config2.getUhfreadermodel()!=null?config2.getUhfreadermodel().getModelNumber():0;
    long brand1 = config1!=null && config1.getUhfreadermodel()!=null && config1.getUhfreadermodel().getUhfBrand()!=null?config1.getUhfreadermodel().getUhfBrand().getBrandNumber():0;
    long brand2 = config2!=null && config2.getUhfreadermodel()!=null && config2.getUhfreadermodel().getUhfBrand()!=null?config2.getUhfreadermodel().getUhfBrand().getBrandNumber():0;
    String region1 = config1!=null && config1.getUhfRegion()!=null && config1.getUhfRegion().getName()!=null ?config1.getUhfRegion().getName():"";
    String region2 = config2!=null && config2.getUhfRegion()!=null && config2.getUhfRegion().getName()!=null ?config2.getUhfRegion().getName():"";
    // Example: config2 with brand number 3, model number 7 and region named R gives "3/7/R". If
    // config1 differs only by model 8, the method returns that text.
    String newBrandModelRegion = brand2+"/"+model2+"/"+region2;
    if (model1==model2 && brand1==brand2 && region1.equals(region2)){
      return null;
    }
    else{
      return newBrandModelRegion;
    }
  }

  /**
   * {@inheritDoc}
   */
  protected void mapObjectToScreen(PersistentObject po) {
    // A null record leaves the screen and prevConfId unchanged.
    if (po == null){
      return;
    }
    // Recorded so that resetReaderCapabilities can restore this id on the current object later.
    prevConfId = po.getID();

    // Modes 1 and 6 count as adding and mode 2 as modifying. Mode 3 disables most editable
    // controls further down. Access level 0 is treated as full access.
    int mode = getMode();
    boolean addMode  = mode == 1  || mode == 6;
    boolean modifyMode = mode == 2;
    boolean fullAccess = (getAccessLevel() == 0);


    UhfReaderConfiguration uhfreaderconfiguration =  (UhfReaderConfiguration)po;

    // In modify mode, a record with no stored capabilities or no firmware version is first checked
    // against the live reader. Its capabilities are copied onto the record, a mismatch in brand,
    // model or region is reported, and the record is saved at once, all before the fields are
    // filled.
    if ((uhfreaderconfiguration.getAdditionalDeviceCapabilities()==null ||
          (uhfreaderconfiguration.getAdditionalDeviceCapabilities()!=null &&
            (uhfreaderconfiguration.getAdditionalDeviceCapabilities().getReaderFirmwareVersion()==null||
             uhfreaderconfiguration.getAdditionalDeviceCapabilities().getReaderFirmwareVersion().isEmpty())))
        && mode == 2 && fakeTCPIDCodeField!=null){
      // Any earlier connection is closed so the discovery call below starts on a fresh connection.
      closeUhfReaderConnection();
      String ipAddress = uhfreaderconfiguration.getIpAddress();
      int portNumber = uhfreaderconfiguration.getPortNumber();
      int timeout = uhfreaderconfiguration.getTimeOutPeriod();

      UhfReaderConfiguration actualConfig = null;
      try {
        // No log writer is passed here, unlike the button-driven discovery, so this automatic
        // check never writes a log file.
        actualConfig = fakeTCPIDCodeField.discoverUhfReaderCapabilitiesAndConfiguration(ipAddress,portNumber,timeout,null);

        // Only the capabilities are taken over. Brand, model and region of the stored record stay
        // as they are, and the user just sees a message when they differ.
        uhfreaderconfiguration.setAdditionalDeviceCapabilities(actualConfig.getAdditionalDeviceCapabilities());

        String newBrandModelRegion = isSameBrandModelRegion(uhfreaderconfiguration,actualConfig);
        if (newBrandModelRegion != null){ // the reader reports another brand/model/region than the stored one
          String msg = res.getString("msgAnotherBrand1")+" "+newBrandModelRegion+" "+
                          res.getString("msgAnotherBrand2")+" "+ipAddress+":"+portNumber+"\n"+
                          res.getString("msgAnotherBrand3");
          JOptionPane.showMessageDialog(this,msg,res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        }
        // The connection opened for the check is closed again before the save, so the form holds
        // no reader connection afterwards.
        closeUhfReaderConnection();
        // Saves right away, outside the normal store path, so the firmware version is kept even if
        // the user cancels the form.
        ProxyAppServer.getInstance().getApplicationAccessMgr().genericUpdate(uhfreaderconfiguration);
      }
      catch (Exception e) {
        // Any failure, including a null result from discovery, ends up here. The record is then
        // neither updated nor saved, and the server text is translated by
        // decodeConnectionException when a message exists.
        String msg = e.getMessage();
        ExceptionHandler.handleWithLogOnly(e,msg);
        if (msg != null){
          msg = "\n" + decodeConnectionException(msg);
        }
        else{
          msg = "";
        }
        JOptionPane.showMessageDialog(this,res.getString("msgConnectingError")+msg,res.getString("msgError"),
                                      JOptionPane.ERROR_MESSAGE);
      }
    }

    // In add modes the plant of the current business unit replaces whatever plant the record
    // carries.
    cmbPlant.setSelectedItem(uhfreaderconfiguration.getPlant());
    if (addMode){
      cmbPlant.setSelectedItem(ABSSettings.getCurrentBusinessUnit().getPlant());
    }
    // Only "S" and "M" move the radio group, to value 0 and 1 respectively. Any other stored value
    // leaves the group on its previous selection.
    if ("S".equals(uhfreaderconfiguration.getSingleMulti()) ||
        "M".equals(uhfreaderconfiguration.getSingleMulti())){
      rbSingleMulti.setSelectedValue("S".equals(uhfreaderconfiguration.getSingleMulti())?0:1);
    }

    // A reader attached to a workstation cannot change between single and multi; otherwise the
    // type follows access level and mode.
    if (uhfreaderconfiguration.getAttachedWorkstation()==null){
      rbSingleMulti.setEnabled(fullAccess && mode != 3);
      txtUsedBy.setText("");
    }
    else {
      rbSingleMulti.setEnabled(false);
      txtUsedBy.setText(uhfreaderconfiguration.getAttachedWorkstation().getCode(),uhfreaderconfiguration.getAttachedWorkstation().getDescription());
    }

    txtAddress.setText(uhfreaderconfiguration.getIpAddress());
    sfPortNumber.setValue(uhfreaderconfiguration.getPortNumber());
    txtDescription.setText(uhfreaderconfiguration.getDescription());

    // The brand comes from the model, so a record without a model clears the brand combo.
    if (uhfreaderconfiguration.getUhfreadermodel()!=null) {
      cmbBrand.setSelectedItem(uhfreaderconfiguration.getUhfreadermodel().getUhfBrand());
    }
    else{
      cmbBrand.clearField();
    }

    // Reloads the model list for the selected brand before the model is selected, so the stored
    // model can be found among the loaded items.
    refreshReaderModels();
    cmbModel.setSelectedItem(uhfreaderconfiguration.getUhfreadermodel());
    cmbRegion.setSelectedItem(uhfreaderconfiguration.getUhfRegion());

    // Power is stored in hundredths and shown in whole units. Example: 3150 is rounded and divided
    // into 31.5. If the region allows at most 30, the field shows 30 instead.
    double max = ABSUtil.round(uhfreaderconfiguration.getMaxPower(),2)/100;

    if (uhfreaderconfiguration.getUhfRegion()!=null && max > uhfreaderconfiguration.getUhfRegion().getMaxPower()){
      max = uhfreaderconfiguration.getUhfRegion().getMaxPower();
    }
    txtMaxPower.setValue(max);


    if (uhfreaderconfiguration.getAdditionalDeviceCapabilities()!=null){
      txtFirmware.setText(uhfreaderconfiguration.getAdditionalDeviceCapabilities().getReaderFirmwareVersion());
    }
    else{
      txtFirmware.setText("");
    }

    // The stored frequencies serve both as the set offered and as the set selected, after any
    // earlier selection has been cleared.
    txtFrequency.clearSelection();
    txtFrequency.setInitialCollectionAvailable(uhfreaderconfiguration.getAllUhfReaderFrequency());
    txtFrequency.setSelectedFrequencies(uhfreaderconfiguration.getAllUhfReaderFrequency());
    txtFrequency.setFrquencyAutoSet(uhfreaderconfiguration.getFreqAutoset());

    // Called with no capabilities and no connection. In mode 2 that shows all seven reader modes
    // and in other modes hides them all, and the loop below then shows all of them again for mode
    // 1.
    refreshAvailableReaderModes(null,false);
    if (mode==1){
      for (int i=0;i<READER_MODES.length;i++){
        cmbReaderMode.setOptionVisible(READER_MODES[i],true);
      }
    }

    // Session number is set before search mode. searchModeChanged then runs last, so search mode 3
    // overrides the stored session with 1 and locks the combo.
    cmbReaderMode.setSelectedOption(uhfreaderconfiguration.getReaderMode());
    cmbReaderMode.setEnabled(fullAccess && mode != 3);
    sfCommunicationTimeout.setIntValue(uhfreaderconfiguration.getTimeOutPeriod());
    cmbSessionNumber.setSelectedOption(uhfreaderconfiguration.getSessionNumber());
    cmbSearchMode.setSelectedOption(uhfreaderconfiguration.getSearchMode());
    cbAntennaHub.setSelected(uhfreaderconfiguration.hasAntennaHub());
    searchModeChanged();


    // The plant can only be edited with full access outside mode 3, and only while
    // isAllPlantsShownInParentTable returns true.
    if (!isAllPlantsShownInParentTable()){
      cmbPlant.setEnabled(false);
    }
    else {
    	cmbPlant.setEnabled(fullAccess && mode != 3);
    }

    // The antenna table receives the same record and the form's access level, so its editing
    // rights follow the form's.
    antennaConfigurationTable.populate((UhfReaderConfiguration)po);
    antennaConfigurationTable.setAccessLevel(getAccessLevel());

    // Brand, model, region and maximum power are always read-only here; they change only through
    // discovery or refresh.
    cmbRegion.setEnabled(false);
    cmbModel.setEnabled(false);
    cmbBrand.setEnabled(false);
    txtMaxPower.setEnabled(false);

    // Discover and refresh share one grid cell, so in add mode only Discover is visible and in
    // mode 2 only Refresh. In any other mode neither is visible.
    btnDiscover.setEnabled(addMode && fullAccess);
    btnDiscover.setVisible(addMode);

    btnRefresh.setEnabled(modifyMode && fullAccess);
    btnRefresh.setVisible(modifyMode);

    btnTest.setEnabled(modifyMode && fullAccess);
    btnTest.setEnabled(modifyMode);

    // Packing the parent dialog lets it resize to the buttons and labels that may have been shown
    // or hidden above.
    if(getParentDataEntryForm()!=null){
      ((JDataEntryDialog)getParentDataEntryForm()).pack();
    }

    // Address and port stay editable in every mode as long as the user has full access.
    txtAddress.setEnabled(fullAccess);
    sfPortNumber.setEnabled(fullAccess);

    // Setting the controlled-by group fires propertyChange, which enables or resets the timeout,
    // ping and configuration fields to fit the selected value.
    rbControlledBy.setSelectedValue(uhfreaderconfiguration.getReaderStartStopControl());
    sfEmptyFieldTimeout.setValue(uhfreaderconfiguration.getLDCEmptyFieldTimeout());
    sfFieldPingInterval.setValue(uhfreaderconfiguration.getLDCFieldPingInterval());
    cmbConfiguration.setSelectedOption(uhfreaderconfiguration.getSensorConfiguration());

    // Tags already collected in the shared pool are cleared whenever a record is displayed.
    TagReportDataPool.getInstance().clearTagPool();
  }

  /**
   * Shows each of the seven reader modes when devCap lists it. In mode 2 without a working
   * connection every mode is shown, so a stored mode stays selectable. With devCap null the list
   * is empty, so outside mode 2 every mode is hidden. Example: devCap listing modes 1 and 1000 in
   * mode 1 shows only those two.
   */
  private void refreshAvailableReaderModes(UhfDeviceCapabilities devCap, boolean connectionOk){
    ArrayList<Integer> allModes = devCap==null?null:devCap.getAvailableReaderModes();
    if (allModes==null){
      allModes = new ArrayList<Integer>();
    }

    boolean visible = false;

    boolean overVisible = false;
    if (getMode() == 2){
      overVisible = !connectionOk;
    }
    visible = overVisible || allModes.indexOf(0)>=0;
    cmbReaderMode.setOptionVisible(0,visible);

    visible = overVisible || allModes.indexOf(1)>=0;
    cmbReaderMode.setOptionVisible(1,visible);

    visible = overVisible || allModes.indexOf(2)>=0;
    cmbReaderMode.setOptionVisible(2,visible);

    visible = overVisible || allModes.indexOf(3)>=0;
    cmbReaderMode.setOptionVisible(3,visible);

    visible = overVisible || allModes.indexOf(4)>=0;
    cmbReaderMode.setOptionVisible(4,visible);

    visible = overVisible || allModes.indexOf(1000)>=0;
    cmbReaderMode.setOptionVisible(1000,visible);

    visible = overVisible || allModes.indexOf(1001)>=0;
    cmbReaderMode.setOptionVisible(1001,visible);
  }

  /**
   * {@inheritDoc}
   */
  protected void mapScreenToObject(PersistentObject po) {
    // The inverse of mapObjectToScreen: copies each field onto the record and returns early on
    // null.
    UhfReaderConfiguration uhfreaderconfiguration  = (UhfReaderConfiguration)po;

    if (uhfreaderconfiguration == null){
      return;
    }

    uhfreaderconfiguration.setPlant((Plant)cmbPlant.getSelectedItem());
    // Radio value 0 becomes "S" and any other value becomes "M", matching the mapping applied when
    // loading.
    uhfreaderconfiguration.setSingleMulti(rbSingleMulti.getSelectedValue()==0?"S":"M");
    uhfreaderconfiguration.setIpAddress(txtAddress.getText());
    uhfreaderconfiguration.setPortNumber(sfPortNumber.getIntValue());
    uhfreaderconfiguration.setDescription(txtDescription.getText());
    // The brand is not written separately; it travels with the selected model.
    uhfreaderconfiguration.setUhfreadermodel((UhfReaderModel)cmbModel.getSelectedItem());

    uhfreaderconfiguration.setUhfRegion((UhfRegion)cmbRegion.getSelectedItem());
    uhfreaderconfiguration.setFreqAutoset(txtFrequency.getFrquencyAutoSet());

    uhfreaderconfiguration.setReaderMode(cmbReaderMode.getSelectedOption());
    uhfreaderconfiguration.setSearchMode(cmbSearchMode.getSelectedOption());
    uhfreaderconfiguration.setSessionNumber(cmbSessionNumber.getSelectedOption());
    uhfreaderconfiguration.setTimeOutPeriod(sfCommunicationTimeout.getIntValue());
    uhfreaderconfiguration.setAntennaHub(cbAntennaHub.isSelected());
    // This is the inverse of the scaling in mapObjectToScreen: 30.00 is stored as 3000. The value
    // is rounded to the nearest hundredth, so 12.34 is stored as 1234.
    uhfreaderconfiguration.setMaxPower((int)Math.round(100*txtMaxPower.getValue()));
    // The record takes over the current antenna table rows and frequency selection, so the
    // modify-mode loop below marks the objects that will be saved.
    uhfreaderconfiguration.setAllUhfReaderFrequency(txtFrequency.getSelectedFrequencies());

    uhfreaderconfiguration.setAllUhfAntennaConfiguration(antennaConfigurationTable.getTableModel().getDataArray());

    // In modify mode, antenna rows with a real id are flagged 'U' and rows still at id -1 are
    // flagged 'I'. Frequencies without an owner or with an unsaved owner are linked to this
    // record, so the save writes them under it.
    if (getMode() == 2){
      ArrayList<UhfAntennaConfiguration> data1 = uhfreaderconfiguration.getAllUhfAntennaConfiguration();
      if (data1!=null){
        Iterator<UhfAntennaConfiguration> it = data1.iterator();
        while (it.hasNext()){
          UhfAntennaConfiguration ac = it.next();
          if (ac.getID()!=-1){
            ac.setDbFlag('U');
          }
          else{
            ac.setDbFlag('I');
          }
        }
      }
      ArrayList<UhfReaderFrequency> data2 = uhfreaderconfiguration.getAllUhfReaderFrequency();
      if (data2!=null){
        Iterator<UhfReaderFrequency> it = data2.iterator();
        while (it.hasNext()){
          UhfReaderFrequency ac = it.next();
          if (ac.getUhfReaderConfiguration()==null || ac.getUhfReaderConfiguration().getID()==-1){
            ac.setUhfReaderConfiguration(uhfreaderconfiguration);
          }
        }
      }
    }

    // The two spin fields are read as Integer objects; their values were set with ints in
    // initialize and in mapObjectToScreen.
    uhfreaderconfiguration.setReaderStartStopControl(rbControlledBy.getSelectedValue());
    uhfreaderconfiguration.setLDCEmptyFieldTimeout(((Integer)sfEmptyFieldTimeout.getValue()).intValue());
    uhfreaderconfiguration.setLDCFieldPingInterval(((Integer)sfFieldPingInterval.getValue()).intValue());
    uhfreaderconfiguration.setSensorConfiguration(cmbConfiguration.getSelectedOption());

    repaint();
}

  /**
   * {@inheritDoc}
   */
  @Override
  public PersistentObject load(long oID) throws Exception {
    // Loads the record of type UhfReaderConfiguration with the given id through the generic server
    // call.
    return ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(oID, UhfReaderConfiguration.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store() throws Exception {
    // Sends the current object, already filled by mapScreenToObject, to the server as an update.
    PersistentObject po = getCurrentObject();

    ProxyAppServer.getInstance().getApplicationAccessMgr().genericUpdate(po);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void create() throws Exception {
    // The server returns the new id, which is written back so later stores update this same
    // record.
    PersistentObject po = getCurrentObject();
    long id = ProxyAppServer.getInstance().getApplicationAccessMgr().genericCreate(po);
    po.setID(id);
  }

  /**
   * refreshes the reader models of the selected brand
   */
  private void refreshReaderModels() {
    // Reloads cmbModel with the models of the selected brand, or empties it when no brand is
    // selected. The current model is reselected after a reload.
    if (cmbBrand.getSelectedItem()!=null){
      long brandId = ((UhfReaderBrand)cmbBrand.getSelectedItem()).getID();
      // Skips the reload when the brand has not changed, so repeated combo events keep the current
      // model list.
      if (brandId == prevBrandId){
        return;
      }
      Object obj = cmbModel.getSelectedItem();
      SelectionCriteria sc = new SelectionCriteria();
      // Restricts the model query to the selected brand id.
      sc.addCondition("BRAND_ID",1,Long.valueOf(brandId),9);
      cmbModel.refresh(sc);
      cmbModel.setSelectedItem(obj);
      prevBrandId = brandId;
    }
    else{
      // Resetting prevBrandId to -1 makes the next selected brand reload even if it matches the
      // last one.
      cmbModel.removeAllItemsInCombo();
      prevBrandId = -1;
    }
  }

  /**
   * Snaps the typed maximum power to the nearest step allowed by the current record. The record's
   * minimum, maximum and increment are in hundredths, and the field is in whole units.
   */
  private void maxPowerFocusLost(){
    double oldMaxPower = txtMaxPower.getValue();
    UhfReaderConfiguration obj = (UhfReaderConfiguration)getObject();
    long minPower = obj.getMinPower();
    long maxPower = obj.getMaxPower();
    int powerInc = obj.getIncrementPower();

    // An increment of 0 would keep the loop below on one value forever, so it is treated as 1.
    if (powerInc==0){
      powerInc = 1;
    }
    // Converts the typed value to hundredths. Values at or beyond either limit are clamped to that
    // limit and returned without searching.
    long maxPowerTxtValue = (long)ABSUtil.round(oldMaxPower*100,0);
    if (maxPowerTxtValue>=maxPower){
      txtMaxPower.setValue(ABSUtil.round(maxPower,2)/100);
      return;
    }
    if (maxPowerTxtValue<=minPower){
      txtMaxPower.setValue(ABSUtil.round(minPower,2)/100);
      return;
    }
    long closestPower = 0;
    long tmpPower;
    long closestDif = Long.MAX_VALUE;
    long dif;

    // Walks every step from minimum to maximum and keeps the step closest to the typed value.
    // Example: minimum 1000, maximum 3000, increment 25, typed 20.10 gives 2010. Step 2000 is 10
    // away and step 2025 is 15 away, so the field shows 20.00. Because of the strict comparison, a
    // tie keeps the lower step.
    for (long power = minPower; power <= maxPower; power += powerInc){
      tmpPower = power;
      dif = tmpPower - maxPowerTxtValue;
      if (dif<0){
        dif = -1 * dif;
      }
      if (dif < closestDif){
        closestDif = dif;
        closestPower = tmpPower;
      }
    }
    txtMaxPower.setValue(ABSUtil.round(closestPower,2)/100);
  }

  /**
   * Called when the address loses focus or the port changes.
   */
  private void refreshReaderConnectivityButtons(){
    refreshDiscoveryButton();
  }

  /**
   * Discover is enabled only for a non-blank address that differs from the field's getNotNullText
   * value, with an access level other than 1 and a mode other than 3.
   */
  private void refreshDiscoveryButton() {
    if (btnDiscover!=null && txtAddress!=null){
      String ip = txtAddress.getText();
      if (ip!=null && !"".equalsIgnoreCase(ip.trim()) && !ip.equals(txtAddress.getNotNullText())){
        btnDiscover.setEnabled(getAccessLevel()!= 1 && getMode() != 3 );
      }
      else{
        btnDiscover.setEnabled(false);
      }
    }
  }

  /**
   * Same rule as refreshDiscoveryButton, applied to the Test button.
   */
  private void refreshTestButton() {
    if (btnTest!=null && txtAddress!=null){
      String ip = txtAddress.getText();
      if (ip!=null && !"".equalsIgnoreCase(ip.trim()) && !ip.equals(txtAddress.getNotNullText())){
        btnTest.setEnabled(getAccessLevel()!= 1 && getMode() != 3);
      }
      else{
        btnTest.setEnabled(false);
      }
    }
  }

  /**
   * Search mode option 3 forces session 1 and locks the session combo. Any other option unlocks it
   * for full access outside mode 3, keeping the session chosen.
   */
  private void searchModeChanged(){
    int opt = cmbSearchMode.getSelectedOption();
    if (opt == 3){
      cmbSessionNumber.setSelectedOption(1);
      cmbSessionNumber.setEnabled(false);
    }
    else{
      cmbSessionNumber.setEnabled(getMode() != 3 && getAccessLevel()==0);
    }
  }

  /**
   * {@inheritDoc}
   */
  protected void initialize() {
    // Builds and configures all components but places none of them; jbInit calls this first and
    // then does the layout.
    res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");
    lblType = new JLabel(res.getString("lblType_Text"));
    rbSingleMulti = new UhfReaderConfigurationTableModel.SingleMultiRBBtnGroup().createABSRBBtnGroup();
    rbSingleMulti.addPropertyChangeListener(this);

    lblUsedBy = new JLabel(res.getString("lblUsedBy_Text"));
    txtUsedBy = new JABSRedisplayField();
    txtUsedBy.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    lblAddress = new JLabel();
    lblAddress.setText(res.getString("lblAddress_Text"));
    txtAddress = new JABSStringTextField(40);
    // Losing focus on the address, like any port change, re-evaluates whether Discover can be
    // pressed.
    txtAddress.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }
      public void focusLost(FocusEvent e) {
        refreshReaderConnectivityButtons();
      }
    });

    txtAddress.setNotNull(true);
    txtAddress.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblAddress.setLabelFor(txtAddress);

    lblPortNumber = new JLabel();
    lblPortNumber.setText(res.getString("lblPortNumber_Text"));
    sfPortNumber = new JABSSpinField();
    sfPortNumber.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        refreshReaderConnectivityButtons();
      }
    });

    // The port is limited to 1 through 9999 and is required.
    sfPortNumber.setMinMaxValues(1,9999);
    sfPortNumber.setNotNull(true);

    lblPortNumber.setLabelFor(sfPortNumber);


    lblDescription = new JLabel();
    lblDescription.setText(res.getString("lblDescription_Text"));
    txtDescription = new JABSStringTextField(40);
    txtDescription.setNotNull(true);
    txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDescription.setLabelFor(txtDescription);

    lblReaderConfig = new JABSFaddingLabel();
    lblReaderConfig.setText(res.getString("lblReaderConfig_Text"));


    lblPlant = new JLabel();
    lblPlant.setText(res.getString("lblPlant_Text"));
    cmbPlant = PlantComboBox.createEmptyComboBox();
    // Fills the plant list for the system user, passing -1 as the plant argument.
    cmbPlant.refreshForSystemUserExceptPlant(-1);
    cmbPlant.setNotNull(true);
    cmbPlant.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblPlant.setLabelFor(cmbPlant);


    btnDiscover = new JABSButton(false);
    btnDiscover.setText(res.getString("btnDiscover_Text"));
    btnDiscover.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/find.gif"));
    btnDiscover.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        discoverReaderCapabilities();
      }
    });

    btnRefresh = new JABSButton(false);
    btnRefresh.setText(res.getString("btnRefresh_Text"));
    btnRefresh.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/find.gif"));
    btnRefresh.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        resetReaderCapabilities();
      }
    });

    
    btnTest = new JABSButton(false);
    btnTest.setText(res.getString("btnTest_Text"));
    btnTest.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/testConnection.gif"));
    // Test always works on the current object shown in the form.
    btnTest.addActionListener(e -> actionTestReaderConfig((UhfReaderConfiguration)getObject()));

    tabbedPane = new JTabbedPane();

        propertiesContainerPane = new ABSGridBagPanel();

        lblBrand = new JLabel();
        lblBrand.setText(res.getString("lblBrand_Text"));
        cmbBrand = UhfReaderBrandComboBox.createEmptyComboBox();
        cmbBrand.refresh(null);
        // cmbModel is created after this listener is attached. The guard skips brand events that
        // arrive while cmbModel is still null.
        cmbBrand.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            if (cmbModel==null){
              return;
            }
            refreshReaderModels();
          }
        });
        cmbBrand.setNotNull(true);
        cmbBrand.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblBrand.setLabelFor(cmbBrand);

        lblModel = new JLabel();
        lblModel.setText(res.getString("lblModel_Text"));
        cmbModel = UhfReaderModelComboBox.createEmptyComboBox();
        cmbModel.setNotNull(true);
        cmbModel.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblModel.setLabelFor(cmbModel);


        lblRegion = new JLabel();
        lblRegion.setText(res.getString("lblRegion_Text"));
        cmbRegion = UhfRegionComboBox.createEmptyComboBox();
        cmbRegion.setNotNull(true);
        cmbRegion.refresh(null);
        cmbRegion.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblRegion.setLabelFor(cmbRegion);


        lblFirmware = new JLabel();
        lblFirmware.setText(res.getString("lblFirmware_Text"));
        txtFirmware = new JABSRedisplayField();
        txtFirmware.setHorizontalAlignment(SwingConstants.RIGHT);

        txtFirmware.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblFirmware.setLabelFor(txtFirmware);

        lblMaxPower = new JLabel();
        lblMaxPower.setText(res.getString("lblMaxPower_Text"));
        // A positive, required real field with the 6 and 2 size arguments; maxPowerFocusLost snaps
        // the typed value when the field loses focus.
        txtMaxPower = new JABSRealTextField(6,2);
        txtMaxPower.setPositive(true);
        txtMaxPower.setNotNull(true);
        txtMaxPower.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtMaxPower.addFocusListener(new FocusListener(){
          public void focusGained(FocusEvent e) {
          }
          public void focusLost(FocusEvent e) {
            maxPowerFocusLost();
          }

        });
        lblMaxPower.setLabelFor(txtMaxPower);

        lblDbx = new JLabel();
        lblDbx.setText(res.getString("dBx"));

        lblConfigSettings = new JABSFaddingLabel();
        lblConfigSettings.setText(res.getString("lblConfigSettings_Text"));

        lblReaderMode = new JLabel();
        lblReaderMode.setText(res.getString("lblReaderMode_Text"));
        cmbReaderMode = new UhfReaderConfigurationTableModel.ReaderModeRBBtnGroup().createComboBox();
        cmbReaderMode.setNotNull(true);
        cmbReaderMode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblReaderMode.setLabelFor(cmbReaderMode);

        lblSearchMode = new JLabel();
        lblSearchMode.setText(res.getString("lblSearchMode_Text"));
        cmbSearchMode = new UhfReaderConfigurationTableModel.SearchModeRBBtnGroup().createComboBox();
        cmbSearchMode.setNotNull(true);
        cmbSearchMode.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            searchModeChanged();
          }
        });
        cmbSearchMode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblSearchMode.setLabelFor(cmbSearchMode);

        lblSessionNumber = new JLabel();
        lblSessionNumber.setText(res.getString("lblSessionNumber_Text"));
        cmbSessionNumber = new UhfReaderConfigurationTableModel.SessionRBBtnGroup().createComboBox();

        String sessionToolTip1 = res.getString("tooltipSession1");
        String sessionToolTip2 = res.getString("tooltipSession2");
        String sessionToolTip3 = res.getString("tooltipSession3");
        String sessionToolTip4 = res.getString("tooltipSession4");

        // The session tooltip is an HTML table with one row for each of the four localized texts,
        // in the application's font at 10pt.
        String tooltip =
                "<HTML><head>" +
                "  <title>" +
                "  </title>" +
                "  <style type=\"text/css\">" +
                "    td {" +
                "       font-size : 10pt;" +
                "      font-family : "+ABSSettings.getABSFontName()+";"+
                "    }" +
                "  </style>" +
                "</head>" +
                "<body>   ";

        tooltip += "<table>";

        tooltip += "<tr><td>" + sessionToolTip1 + "</td></tr>";
        tooltip += "<tr><td>" + sessionToolTip2 + "</td></tr>";
        tooltip += "<tr><td>" + sessionToolTip3 + "</td></tr>";
        tooltip += "<tr><td>" + sessionToolTip4 + "</td></tr>";

        tooltip += "</table>";
        tooltip += "</body>" +
                   "</html>";
        cmbSessionNumber.setABSToolTipText(tooltip);

        cmbSessionNumber.setNotNull(true);
        cmbSessionNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblSessionNumber.setLabelFor(cmbSessionNumber);

        lblFrequency = new JLabel();
        lblFrequency.setText(res.getString("lblFrequency_Text"));
        txtFrequency = new JUhfReaderFrequencySelectionField(this);
        txtFrequency.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblFrequency.setLabelFor(txtFrequency);

        lblCommunicationTimeout = new JLabel();
        lblCommunicationTimeout.setText(res.getString("lblTimeout"));
        sfCommunicationTimeout = new JABSSpinField();
        // Communication timeout in milliseconds, 500 to 5000 with a default of 1000.
        sfCommunicationTimeout.setMinMaxValues(500,5000);
        sfCommunicationTimeout.setIntValue(1000);
        sfCommunicationTimeout.setNotNull(true);
        lblCommunicationTimeout.setLabelFor(sfCommunicationTimeout);

        lblCommunicationTimeoutMS = new JLabel(res.getString("lblMS"));

        cbAntennaHub = new JABSCheckBox(res.getString("lblAntennaHub"));

        lblReaderStartStop = new JABSFaddingLabel();
        lblReaderStartStop.setText(res.getString("lblReaderStartStop"));
        lblControlledBy = new JLabel(res.getString("lblControlledBy"));
        rbControlledBy = new UhfReaderConfigurationTableModel.ReaderStartStopControlRBBtnGroup().createABSRBBtnGroup();
        rbControlledBy.addPropertyChangeListener(this);

        lblEmptyFieldTimeout = new JLabel(res.getString("lblEmptyFieldTimeout"));
        sfEmptyFieldTimeout = new JABSSpinField();
        // Empty-field timeout and ping interval both range from 0 to 65000 ms. Their defaults of
        // 2000 and 250 are the same values propertyChange restores when the fields are disabled.
        sfEmptyFieldTimeout.setMinMaxValues(0,65000);
        sfEmptyFieldTimeout.setIntValue(2000);
        lblEmptyFieldTimeout.setLabelFor(sfEmptyFieldTimeout);
        lblEmptyFieldTimeoutMS = new JLabel(res.getString("lblMS"));

        lblFieldPingInterval = new JLabel(res.getString("lblFieldPingInterval"));
        sfFieldPingInterval = new JABSSpinField();
        sfFieldPingInterval.setMinMaxValues(0,65000);
        sfFieldPingInterval.setIntValue(250);
        lblFieldPingInterval.setLabelFor(sfFieldPingInterval);
        lblFieldPingIntervalMS = new JLabel(res.getString("lblMS"));

        lblConfiguration = new JLabel(res.getString("lblConfiguration"));
        // The sensor configuration combo starts with no selection; propertyChange enables it only
        // for controlled-by value 2.
        cmbConfiguration = new UhfReaderConfigurationTableModel.SensorConfigRBBtnGroup().createComboBox(false);
        cmbConfiguration.setSelectedNullItem();
        lblConfiguration.setLabelFor(cmbConfiguration);

    antennaConfigurationTable = new UhfAntennaConfigurationTable(this);
    antennaConfigurationTable.setPreferredSize(ABSGridBagPanel.HUGE_5_FIELD);
  }

  /**
   * {@inheritDoc}
   */
  protected void jbInit() {
    // initialize must run first because every component placed below is created there.
    initialize();
    int idx = 1;

    ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
    gridBagPanel.addComponent(lblPlant,idx,1);
    gridBagPanel.addFilledComponent(cmbPlant,idx,2,8,1,GridBagConstraints.HORIZONTAL);
    idx++;
    gridBagPanel.addComponent(lblType,idx,1,1,1);
    // The two single/multi radio buttons sit on separate rows in column 2; the used-by field fills
    // the rest of the first row.
    gridBagPanel.addComponent(rbSingleMulti.getRBButton(0),idx,2,1,1);
    gridBagPanel.addComponent(lblUsedBy,idx,6,1,1);
    gridBagPanel.addFilledComponent(txtUsedBy,idx,7,3,1,GridBagConstraints.HORIZONTAL);
    idx++;
    gridBagPanel.addComponent(rbSingleMulti.getRBButton(1),idx,2,1,1);
    idx++;
    gridBagPanel.addComponent(lblAddress,idx,1);
    gridBagPanel.addFilledComponent(txtAddress,idx,2,4,1,GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(lblPortNumber, idx,6);
    gridBagPanel.addComponent(sfPortNumber,idx,7,1,1);
    idx++;
    gridBagPanel.addComponent(lblDescription,idx,1);
    gridBagPanel.addFilledComponent(txtDescription,idx,2,2,1,GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(btnTest,idx,7,1,1);

    idx++;


    int idxProperties = 1;
    propertiesContainerPane.addFilledComponent(lblReaderConfig,idxProperties,1,9,1,GridBagConstraints.HORIZONTAL);
    idxProperties++;
    propertiesContainerPane.addComponent(lblBrand,idxProperties,1);
    propertiesContainerPane.addFilledComponent(cmbBrand,idxProperties,2,4,1,GridBagConstraints.HORIZONTAL);
    propertiesContainerPane.addComponent(lblFirmware,idxProperties,6);
    propertiesContainerPane.addFilledComponent(txtFirmware,idxProperties,7,2,1,GridBagConstraints.HORIZONTAL);
    idxProperties++;
    propertiesContainerPane.addComponent(lblModel,idxProperties,1);
    propertiesContainerPane.addFilledComponent(cmbModel,idxProperties,2,4,1,GridBagConstraints.HORIZONTAL);
    propertiesContainerPane.addComponent(lblMaxPower,idxProperties,6);
    propertiesContainerPane.addFilledComponent(txtMaxPower,idxProperties,7,2,1,GridBagConstraints.HORIZONTAL);
    propertiesContainerPane.addAnchoredComponent(lblDbx,idxProperties,9,1,1,GridBagConstraints.WEST);

    idxProperties++;
    propertiesContainerPane.addComponent(lblRegion,idxProperties,1);
    propertiesContainerPane.addFilledComponent(cmbRegion,idxProperties,2,4,1,GridBagConstraints.HORIZONTAL);
    // Discover and Refresh occupy the same cell. mapObjectToScreen makes at most one of them
    // visible, depending on the mode.
    propertiesContainerPane.addComponent(btnDiscover,idxProperties,7);
    propertiesContainerPane.addComponent(btnRefresh,idxProperties,7);

    idxProperties++;
    propertiesContainerPane.addFilledComponent(lblConfigSettings,idxProperties,1,9,1,GridBagConstraints.HORIZONTAL);
    idxProperties++;
    propertiesContainerPane.addComponent(lblReaderMode,idxProperties,1);
    propertiesContainerPane.addFilledComponent(cmbReaderMode,idxProperties,2,3,1,GridBagConstraints.HORIZONTAL);
    propertiesContainerPane.addComponent(lblSearchMode,idxProperties,5);
    propertiesContainerPane.addFilledComponent(cmbSearchMode,idxProperties,6,4,1,GridBagConstraints.HORIZONTAL);
    idxProperties++;
    propertiesContainerPane.addComponent(lblFrequency,idxProperties,1);
    propertiesContainerPane.addFilledComponent(txtFrequency,idxProperties,2,3,1,GridBagConstraints.HORIZONTAL);
    propertiesContainerPane.addComponent(lblSessionNumber,idxProperties,5);
    propertiesContainerPane.addFilledComponent(cmbSessionNumber,idxProperties,6,4,1,GridBagConstraints.HORIZONTAL);
    idxProperties++;
    propertiesContainerPane.addComponent(lblCommunicationTimeout,idxProperties,1,2,1);
    propertiesContainerPane.addAnchoredComponent(sfCommunicationTimeout,idxProperties,4,1,1,GridBagConstraints.EAST);
    propertiesContainerPane.addComponent(lblCommunicationTimeoutMS,idxProperties,5,1,1);
    propertiesContainerPane.addFilledComponent(cbAntennaHub,idxProperties,6,4,1,GridBagConstraints.HORIZONTAL);

    idxProperties++;
    propertiesContainerPane.addFilledComponent(lblReaderStartStop,idxProperties,1,9,1,GridBagConstraints.HORIZONTAL);
    idxProperties++;
    propertiesContainerPane.addComponent(lblControlledBy,idxProperties,1);
    // Each controlled-by option shares a row with the fields it governs. Option 1 sits by the
    // timeout and ping fields and option 2 by the configuration combo, matching what
    // propertyChange enables for each value.
    propertiesContainerPane.addComponent(rbControlledBy.getRBButton(0),idxProperties,2);
    idxProperties++;
    propertiesContainerPane.addComponent(rbControlledBy.getRBButton(1),idxProperties,2);
    propertiesContainerPane.addComponent(lblEmptyFieldTimeout,idxProperties,3);
    propertiesContainerPane.addComponent(sfEmptyFieldTimeout,idxProperties,4);
    propertiesContainerPane.addComponent(lblEmptyFieldTimeoutMS,idxProperties,5);

    idxProperties++;
    propertiesContainerPane.addComponent(lblFieldPingInterval,idxProperties,3);
    propertiesContainerPane.addComponent(sfFieldPingInterval,idxProperties,4);
    propertiesContainerPane.addComponent(lblFieldPingIntervalMS,idxProperties,5);

    idxProperties++;
    propertiesContainerPane.addComponent(rbControlledBy.getRBButton(2),idxProperties,2);
    propertiesContainerPane.addComponent(lblConfiguration,idxProperties,3);
    propertiesContainerPane.addComponent(cmbConfiguration,idxProperties,4,2,1);

    JPanel northWrapperPane = new JPanel(new BorderLayout());
    northWrapperPane.add(propertiesContainerPane,BorderLayout.NORTH);

    // The properties panel is wrapped at the north of a BorderLayout so it keeps its preferred
    // height inside the tab instead of stretching.
    tabbedPane.add(res.getString("tabProperties"), northWrapperPane);
    tabbedPane.add(res.getString("tabAntennas"),antennaConfigurationTable);

    // The tabbed pane fills the rest of the grid below the header rows.
    gridBagPanel.addFilledComponent(tabbedPane,idx,1,9,5,GridBagConstraints.BOTH);

    setLayout(new BorderLayout());
    add(gridBagPanel,BorderLayout.CENTER);
  }

  /**
   * Closes any open connection, then, when a configuration is given, stores the address and port
   * on it and opens a reader connection for it with filtering off, resetting scans and registering
   * this form as listener. With a null configuration it only closes the connection and returns
   * true. It returns false only when an exception occurs, after showing it in a dialog.
   */
  private boolean connectToTheReader(String ipAddress, int portNumber, UhfReaderConfiguration uhfreaderconfiguration) {
    closeUhfReaderConnection();
    boolean ok = false;
    try {
      if (uhfreaderconfiguration!=null){
        uhfreaderconfiguration.setIpAddress(ipAddress);
        uhfreaderconfiguration.setPortNumber(portNumber);

        WorkstationUHFReader wsReader = new WorkstationUHFReader();
        wsReader.setUseFilter(false);
        wsReader.setUhfReaderConfiguration(uhfreaderconfiguration);
        fakeTCPIDCodeField.openRFID(wsReader,null,false);
        fakeTCPIDCodeField.resetRFIDBarcodeScanned();
        fakeTCPIDCodeField.addScanRFIDListener(this);
      }
      ok = true;
    }
    catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e,"");
      String msg = e.getMessage();
      if (msg != null){
        msg = "\n" + msg;
      }
      else{
        msg = "";
      }
      JOptionPane.showMessageDialog(this,res.getString("msgReaderIsNotConnected")+msg,res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
    }
    return ok;
  }


  /**
   * Add-mode Discover: checks the address and port, closes the antenna and frequency dialogs, then
   * asks the reader for its capabilities and shows them as a new object on the form.
   */
  private void discoverReaderCapabilities(){
    String ipAddress = txtAddress.getText();
    int portNumber = sfPortNumber.getIntValue();
    int timeout = sfCommunicationTimeout.getIntValue();

    if (ipAddress==null || "".equals(ipAddress.trim())){
      JOptionPane.showMessageDialog(this,res.getString("msgIPAddress"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (portNumber<=0){
      JOptionPane.showMessageDialog(this,res.getString("msgPortNumber"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // If the antenna table's entry dialog refuses to close, discovery is abandoned so that pending
    // antenna edits are not overwritten.
    if (!antennaConfigurationTable.actionCloseDataEntryDialog()){
      return;
    }
    txtFrequency.closeDialog();
    resetConnectionScanned();

    FileWriter fw = null;
    try {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // The log writer is null unless debug level 6 is set; the finally block closes it on every
      // path.
      fw = createLog(ipAddress,portNumber);

      if (connectToTheReader(ipAddress,portNumber,null)){
        UhfReaderConfiguration actualConfig = null;
        try {
          // The timeout comes from the screen field rather than the record, so a changed value
          // takes effect without saving.
          actualConfig = fakeTCPIDCodeField.discoverUhfReaderCapabilitiesAndConfiguration(ipAddress,portNumber,timeout,fw);
          fakeTCPIDCodeField.removeScanRFIDListener(this);
          fakeTCPIDCodeField.addScanRFIDListener(this);

          // Stays -1 when the reader reports no model or brand. The lookup then runs only when
          // both numbers are positive, and otherwise the model is cleared.
          long brandNumber = -1;
          long modelNumber = -1;
          if (actualConfig.getUhfreadermodel()!=null){
            modelNumber = actualConfig.getUhfreadermodel().getModelNumber();
            if (actualConfig.getUhfreadermodel().getUhfBrand()!=null){
              brandNumber = actualConfig.getUhfreadermodel().getUhfBrand().getBrandNumber();
            }
          }
          UhfReaderModel model = null;

          if (brandNumber > 0 && modelNumber > 0){
            model = ProxyAppServer.getInstance().getApplicationAccessMgr().getUniqueUhfReaderModel(brandNumber,modelNumber,false);
          }
          actualConfig.setUhfreadermodel(model);

          String regionName = null;
          if (actualConfig.getUhfRegion()!=null){
            regionName = actualConfig.getUhfRegion().getName();
          }
          UhfRegion region = null;
          // A blank or missing region name leaves the region null. Otherwise the region is fetched
          // by name and the region combo is reloaded so it can show the result.
          if (regionName!=null && !"".equalsIgnoreCase(regionName.trim())){
            UhfRegion regionArgument = new UhfRegion();
            regionArgument.setName(regionName);
            region = ProxyAppServer.getInstance().getApplicationAccessMgr().getUniqueUhfRegionByName(regionArgument,true);
            cmbRegion.refresh(null);
          }

          actualConfig.setUhfRegion(region);
          actualConfig.setPlant((Plant)cmbPlant.getSelectedItem());
          actualConfig.setDescription(txtDescription.getText());
          // The discovered configuration replaces the form's object. Plant and description are
          // copied over from the screen so user input is kept; the screen shows it.
          displayObject(actualConfig);
        }
        catch (Exception e) {
          ExceptionHandler.handleWithLogOnly(e,res.getString("msgErrorUhfCapabillities"));
          String msg = e.getMessage();
          if (msg != null){
            msg = "\n" + msg;
          }
          else{
            msg = "";
          }
          JOptionPane.showMessageDialog(this,res.getString("msgErrorUhfCapabillities")+msg,res.getString("msgError"),
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    finally {
      // Runs even when connecting or discovery fails, so the wait cursor never stays.
      setCursor(Cursor.getDefaultCursor());
      closeLog(fw);
    }
  }

  /**
   * Modify-mode Refresh: like discovery, but updates the current record's fields, antennas and
   * frequencies in place instead of replacing the object.
   */
  private void resetReaderCapabilities(){
    String ipAddress = txtAddress.getText();
    int portNumber = sfPortNumber.getIntValue();
    int timeout = sfCommunicationTimeout.getIntValue();
   
    // The current object takes back the id of the last displayed record, so rows linked to it
    // below point at the stored record.
    getCurrentObject().setID(prevConfId);
    
    if (ipAddress==null || "".equals(ipAddress.trim())){
      JOptionPane.showMessageDialog(this,res.getString("msgIPAddress"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (portNumber<=0){
      JOptionPane.showMessageDialog(this,res.getString("msgPortNumber"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (!antennaConfigurationTable.actionCloseDataEntryDialog()){
      return;
    }
    txtFrequency.closeDialog();
    resetConnectionScanned();

    FileWriter fw = null;
    try {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      fw = createLog(ipAddress,portNumber);

      if (connectToTheReader(ipAddress,portNumber,null)){
        UhfReaderConfiguration actualConfig = null;
        try {
          actualConfig = fakeTCPIDCodeField.discoverUhfReaderCapabilitiesAndConfiguration(ipAddress,portNumber,timeout,fw);
          fakeTCPIDCodeField.removeScanRFIDListener(this);
          fakeTCPIDCodeField.addScanRFIDListener(this);

          long brandNumber = -1;
          long modelNumber = -1;
          if (actualConfig.getUhfreadermodel()!=null){
            modelNumber = actualConfig.getUhfreadermodel().getModelNumber();
            if (actualConfig.getUhfreadermodel().getUhfBrand()!=null){
              brandNumber = actualConfig.getUhfreadermodel().getUhfBrand().getBrandNumber();
            }
          }
          UhfReaderModel model = null;

          if (brandNumber > 0 && modelNumber > 0){
            model = ProxyAppServer.getInstance().getApplicationAccessMgr().getUniqueUhfReaderModel(brandNumber,modelNumber,false);
          }
          actualConfig.setUhfreadermodel(model);
          // The model and brand combos are reloaded and set only when a model was found, so an
          // unknown reader leaves them as they were.
          if (model != null){
              cmbModel.refresh(null);
              cmbModel.setSelectedItem(model);
          }
          if (actualConfig.getUhfreadermodel() != null && actualConfig.getUhfreadermodel().getUhfBrand() != null){
              cmbBrand.refresh(null);
              cmbBrand.setSelectedItem(actualConfig.getUhfreadermodel().getUhfBrand());
          }

          String regionName = null;
          if (actualConfig.getUhfRegion()!=null){
            regionName = actualConfig.getUhfRegion().getName();
          }
          UhfRegion region = null;
          if (regionName!=null && !"".equalsIgnoreCase(regionName.trim())){
            UhfRegion regionArgument = new UhfRegion();
            regionArgument.setName(regionName);
            region = ProxyAppServer.getInstance().getApplicationAccessMgr().getUniqueUhfRegionByName(regionArgument,true);
            cmbRegion.refresh(null);
            // The region combo is reselected only for a found name; a missing region leaves the
            // combo but clears the region on the discovered object.
            cmbRegion.setSelectedItem(region);
          }

          actualConfig.setUhfRegion(region);

          actualConfig.setPlant((Plant)cmbPlant.getSelectedItem());
          actualConfig.setDescription(txtDescription.getText());

          ArrayList<UhfAntennaConfiguration> antennas = antennaConfigurationTable.getTableModel().getDataArray();
          System.out.println("NO OF ANTENNAS BEFORE: " +antennas.size());
          ArrayList<UhfAntennaConfiguration> actualConfigAntennas = actualConfig.getAllUhfAntennaConfiguration();
          System.out.println("NO OF ANTENNAS AFTER: " +actualConfigAntennas.size());

          // first deactivate antennas the reader no longer reports
          ArrayList<UhfAntennaConfiguration> antennaSet = new ArrayList<UhfAntennaConfiguration>();
          boolean antennaExists;
          for (UhfAntennaConfiguration a1 : antennas){
            antennaExists = false;
            for (UhfAntennaConfiguration a2 : actualConfigAntennas){
              if (a1.getAntennaNumber()==a2.getAntennaNumber()){
                antennaExists = true;
              }
            }
            if (!antennaExists){
              a1.setActive(false);
            }
            antennaSet.add(a1);
          }

          // now add new antennas and update existing ones
          for (UhfAntennaConfiguration a1 : actualConfigAntennas){
            antennaExists = false;
            for (UhfAntennaConfiguration a2 : antennaSet){
              if (a1.getAntennaNumber()==a2.getAntennaNumber()){
                antennaExists = true;
                a2.setActive(true);
              }
            }
            if (!antennaExists){
              antennaSet.add(a1);
              a1.setDbFlag('I');
              a1.setUhfReaderConfiguration((UhfReaderConfiguration)getCurrentObject());
            }
          }

          // Example: table antennas 1, 2 and 3 with the reader reporting 2 and 4 give rows 1 and 3
          // inactive, 2 active and 4 added as a new row flagged 'I'. Antennas are matched by
          // number only, and no row is removed.
          actualConfig.setAllUhfAntennaConfiguration(antennaSet);
          antennaConfigurationTable.getTableModel().setDataArray(antennaSet);
          if (actualConfig.getAdditionalDeviceCapabilities()!=null){
            txtFirmware.setText(actualConfig.getAdditionalDeviceCapabilities().getReaderFirmwareVersion());
          }
          else{
            txtFirmware.setText("");
          }

          // Same scaling and region cap as in mapObjectToScreen, using the discovered values.
          double max = ABSUtil.round(actualConfig.getMaxPower(),2)/100;
          if (actualConfig.getUhfRegion()!=null && max > actualConfig.getUhfRegion().getMaxPower()){
            max = actualConfig.getUhfRegion().getMaxPower();
          }
          txtMaxPower.setValue(max);

          ArrayList<UhfReaderFrequency> uhfFrequencies = actualConfig.getAllUhfReaderFrequency();
          ArrayList<UhfReaderFrequency> latestFrequencies = txtFrequency.getSelectedFrequencies();
          // Every selected frequency that already has an id is deleted on the server at once. That
          // delete is not undone if the user later cancels the form.
          for (UhfReaderFrequency urf : latestFrequencies){
            if (urf.getID()>-1){
              ProxyAppServer.getInstance().getApplicationAccessMgr().genericDelete(urf.getID(), UhfReaderFrequency.class);
            }
          }

          // The reported frequencies become new rows of the current record, numbered from 1.
          // Example: three frequencies get channel indices 1, 2 and 3.
          int channel = 0;
          for (UhfReaderFrequency urf : uhfFrequencies){
            urf.setDbFlag('I');
            urf.setUhfReaderConfiguration((UhfReaderConfiguration)getCurrentObject());
            urf.setChannelIndex(++channel);
          }
          actualConfig.setAllUhfReaderFrequency(uhfFrequencies);
          txtFrequency.setSelectedFrequencies(uhfFrequencies);
          ((UhfReaderConfiguration)getCurrentObject()).setAllUhfReaderFrequency(uhfFrequencies);

          // After a successful refresh the antenna table is editable with full access level 0.
          // After a failure it is locked at level 1 with its modify button disabled.
          antennaConfigurationTable.enableModifyButton(true);
          antennaConfigurationTable.setAccessLevel(0);
        }
        catch (Exception e) {
          ExceptionHandler.handleWithLogOnly(e,res.getString("msgErrorUhfCapabillities"));
          antennaConfigurationTable.enableModifyButton(false);
          antennaConfigurationTable.setAccessLevel(1);
          String msg = e.getMessage();
          if (msg != null){
            msg = "\n" + msg;
          }
          else{
            msg = "";
          }
          JOptionPane.showMessageDialog(this,res.getString("msgErrorUhfCapabillities")+msg,res.getString("msgError"),
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    finally {
      setCursor(Cursor.getDefaultCursor());
      closeLog(fw);
    }
  }

  /**
   * Flushes and closes a log writer. A null writer is ignored and an IOException is only logged.
   */
  private void closeLog(FileWriter fw){
    if (fw!=null){
      try {
        fw.flush();
        fw.close();
      }
      catch (IOException e){
        ExceptionHandler.handleWithLogOnly(e,"");
      }
    }
  }

  /**
   * At debug level 6 opens a new file in the user log folder named
   * UHFReader_<address>_<port>_<yyyy-MM-dd_HHmmss>.xml. It returns null at any other level or when
   * the file cannot be opened, and both discovery methods accept that null.
   */
  private FileWriter createLog(String ipAddress, int portNumber){
    FileWriter fw = null;
    if (debugLevel == 6){
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
      String dateTime = dateFormat.format(new Date(System.currentTimeMillis()));
      String fileName = "UHFReader_"+ipAddress+"_"+portNumber+"_"+dateTime+".xml";
      File f = new File(ABSFolders.getInstance().getUserLogFolder(),fileName);
      try {
        fw = new FileWriter(f,false);
      }
      catch (IOException e) {
        ExceptionHandler.handleWithLogOnly(e,"");
      }
    }
    return fw;
  }

  private void resetConnectionScanned(){
    scannedRFID = 0;
  }

  /**
   * Counts each scan event from the reader connection this form is registered on.
   */
  @Override
  public void scanRFIDPerformed(ScanEvent event) {
    scannedRFID++;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean validateObject() {
    // Checks run in order and stop at the first failure, each showing its own message.
    if (!super.validateObject()){
      return false;
    }

    // Only active frequencies count. Frequency auto-set type 2 needs at least one of them.
    ArrayList<UhfReaderFrequency> freqs = txtFrequency.getSelectedFrequencies();
    int sizeActive = 0;
    if (freqs!=null){
      Iterator<UhfReaderFrequency> it = freqs.iterator();
      while (it.hasNext()){
        UhfReaderFrequency obj = it.next();
        if (obj.isActive()){
          sizeActive++;
        }
      }
    }

    int freqType = txtFrequency.getFrquencyAutoSet();
    if (freqType == 2 && sizeActive == 0){
      JOptionPane.showMessageDialog(this,res.getString("msgFrequencyNotSet"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    ArrayList antennas = antennaConfigurationTable.getTableModel().getDataArray();
    // At least one antenna row is required.
    if (antennas==null || antennas.size()==0){
      JOptionPane.showMessageDialog(this,res.getString("msgNoAntenna"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // Without a hub at most 4 rows are allowed, and with a hub at most 32.
    if (!cbAntennaHub.isSelected() && antennas.size()>4){
      JOptionPane.showMessageDialog(this,res.getString("msgNoAntennaHub1"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    if (cbAntennaHub.isSelected() && antennas.size()>32){
      JOptionPane.showMessageDialog(this,res.getString("msgNoAntennaHub2"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }

      UhfAntennaConfiguration a;
      // Every antenna needs a model. Without a hub each antenna number must also lie between 1 and
      // 4. Example: numbers 1, 2 and 5 without a hub fail on the third row.
      for (Iterator it = antennas.iterator(); it.hasNext(); ) {
          a = (UhfAntennaConfiguration)it.next();
          if (a.getUhfAntennaModel() == null){
          JOptionPane.showMessageDialog(this,res.getString("msgEmptyAntennaModel")+" "+a.getAntennaNumber()+"!",
                                        res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
          if (!cbAntennaHub.isSelected() && (a.getAntennaNumber()<=0 || a.getAntennaNumber()>4)){
            JOptionPane.showMessageDialog(this,res.getString("msgNoAntennaNoHub"),
                                          res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
          }
      }
    return true;

  }

  /**
   * updates the start/stop fields and the configuration options when the radio button groups change
   * @param evt PropertyChangeEvent
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // The base handling runs first; the two radio groups are then handled by comparing the event
    // source.
    super.propertyChange(evt);
    if (evt.getSource() == rbControlledBy){
      // Controlled-by value 1 enables the timeout and ping fields. Any other value disables them
      // and puts back the defaults 2000 and 250.
      sfEmptyFieldTimeout.setEnabled(rbControlledBy.getSelectedValue()==1);
      if (!sfEmptyFieldTimeout.isEnabled()){
        sfEmptyFieldTimeout.setValue(2000);
      }
      sfFieldPingInterval.setEnabled(rbControlledBy.getSelectedValue()==1);
      if (!sfFieldPingInterval.isEnabled()){
        sfFieldPingInterval.setValue(250);
      }
      // Only value 2 enables the sensor configuration; disabling it also clears the selection.
      cmbConfiguration.setEnabled(rbControlledBy.getSelectedValue()== 2);
      if (!cmbConfiguration.isEnabled()){
        cmbConfiguration.setSelectedNullItem();
      }
    }

    if (evt.getSource() == rbSingleMulti){
      // Single/multi value 1 offers configuration options 1 and 2, and any other value removes
      // them from the combo.
      if (rbSingleMulti.getSelectedValue()!=1) {
        UhfReaderConfigurationTableModel.removeOptionFromCombo(cmbConfiguration, 1);
        UhfReaderConfigurationTableModel.removeOptionFromCombo(cmbConfiguration, 2);
      }
      else{
        UhfReaderConfigurationTableModel.addOptionToCombo(cmbConfiguration,1);
        UhfReaderConfigurationTableModel.addOptionToCombo(cmbConfiguration,2);
      }
    }
  }

  /**
   * Replaces one known server message with its localized text and returns any other message
   * unchanged.
   */
  private String decodeConnectionException(String messageToDecode){
    if ("Failed_A_Client_Initiated_Connection_Already_Exists".equalsIgnoreCase(messageToDecode)){
      return res.getString("Failed_A_Client_Initiated_Connection_Already_Exists");
    }
    return messageToDecode;
  }
  
  /**
   * Disposes any earlier test dialog, closes the form's own reader connection and opens a new test
   * dialog for the current object.
   */
  private void actionTestReaderConfig (UhfReaderConfiguration uhfReaderConfiguration){
    if (testReaderConnectionDialog != null){
      testReaderConnectionDialog.dispose();
    }
    
    closeUhfReaderConnection();
    testReaderConnectionDialog = new TestReaderConnectionDialog(getParentFrame(), (UhfReaderConfiguration)getObject());
    testReaderConnectionDialog.setVisible(true);
  }
  
}
