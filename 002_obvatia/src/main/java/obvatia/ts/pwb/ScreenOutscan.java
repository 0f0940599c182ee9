package obvatia.ts.pwb;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SorTexxDeviceConfig;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PWBException;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.comm.ABSSocketException;
import obvatia.comm.BarCodeReader;
import obvatia.comm.ISorTexxWaitForSensorListener;
import obvatia.comm.TCPCarbus;
import obvatia.comm.TCPSorTexx;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JSortInfo;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayField;
import obvatia.ts.ButtonTS;
import obvatia.ts.MainApplicationTS1;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.TSSettings;
import obvatia.ts.TextFieldTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Scan panel for Outscan and Outscan Sort screen.
 */
public class ScreenOutscan extends PWBGenericScanPanel implements IPopupListener, ISorTexxWaitForSensorListener, IPaterNosterUnloader{
  transient ABSResourceBundle res;
  
 // values for mode:
  public static final int MODE_OUTSCANSORT = 1;
  public static final int MODE_BULK = 2;  
  public static final int MODE_LATE = 3;
  
  private JABSFaddingLabel[] titleGroup;
  private TextFieldTS tsBatch;
  private JLabel lblRoute;
  private JABSRedisplayField txtRoute;
  private AbstractAction actionCount;
  private AbstractAction actionModify;
  private AbstractAction actionFlag;
  private AbstractAction actionReLabel;
  private AbstractAction actionNewLabel;  
  private AbstractAction actionCompletness;  
  private AbstractAction actionQuit;
  private ActionSpecialScans actionSpecialScans;
  private ButtonTS btnCount;
  private ButtonTS btnNewLabel;
  private ButtonTS btnCompletness;
  private ButtonTS btnModify;
  private ButtonTS btnQuit;
  private ButtonTS btnFlag;
  private ButtonTS btnReLabel;
  private ButtonTS btnSpecialScans;
  private URIScanInfo uriScanInfo;
  private SimpleDateFormat dateFormat;
  Color savBackground;
  Color savForeground;
  private PWBGenericScanPanel parentPanel;
  boolean hasInterfaceLCTSort;
  boolean isUseInterfaceLCTSort;
  String expDirLCTSort;
  private int mentionDelayAndLate;
  private long customer_id = -1;
  private boolean hasSpecialResidentialScans;
  private int boxNumberBackground;
  boolean emptyBoxAllowed;
  private boolean pwbOutscanConfCustChange; 
  private long lastCustomerIDScanned = -1; 
  private boolean reserveBoxForSpecialScan;
  boolean export;
  boolean validFile;
  boolean deleteFiles;
  String charset;
  boolean idValid;
  static boolean checkExportFiles = true;
  
  /**
   * Flags whether a paternoster is attached
   */
  private boolean hasPaterNoster;
  
  /**
   * Empty box button.
   * If this button is enabled depends on {@link #disableEmptyBox} field
   * @see #disableEmptyBox
   */
  private ButtonTS btnEmptyBox;
  
  /**
   * Action of the "EmptyBox" button.
   */
  private AbstractAction actionEmptyBox;
  
  /**
   * Local copy of box number used for construction of popup for actionEmptyBox
   */
  private int boxnumber;
  
  /**
   * If <code>true</code> disable "EmptyBox" button.
   */
  private boolean disableEmptyBox;
  
  /**
   * Informs if SorTexx is enabled or not
   */
  private boolean hasSorTexx;

  /**
   * Device configuration for SorTexx
   */
  private SorTexxDeviceConfig sorTexxDeviceConfig;
  
  /**
   * Comunicator class for SorTexx
   */
  private transient TCPSorTexx tcpSorTexx;

  /**
   * Action "SorTexx Sensor Pressed" 
   */
  private AbstractAction actionSorTexxSensorPressed;
  
  /**
   * If <code>true</code> disable "SorTexx Sensor Pressed" button.
   * @see #actionSorTexxSensorPressed
   */
  private boolean disableSorTexxSensorPressed;
  
  /**
   * Button "SorTexx Sensor Pressed" 
   */
  private ButtonTS btnSorTexxSensorPressed;

  /**
   * Button for controlling SorTexx mode
   */
  private JToggleButton btnSorTexxConfirmationMode;
  
  /**
   * Indicator that flags if communication with SorTexx was successful.
   */
  private boolean sorTexxCommunicationOk;
  
  /**
   * In case of this batch has presort batches attached which are closed - this flag indicates 
   * to reopen presort batches
   */
  private boolean reopenPresortBatch = false;
  
  /**
   * Communicator class for Carbus
   */
  private transient TCPCarbus tcpCarbus;
  
  /**
   * Indicator that flags if communication with Carbus was successful.
   */
  private boolean carbusCommunicationOk;

  //**************************************
  //  CONSTRUCTORS
  //************************************** 
  public ScreenOutscan(int mode, MainApplicationTS1 parentTS) throws Exception {
    // res is assigned in initControls but already read on the next line, so this constructor
    // relies on initControls running inside the superclass constructor. Fields with explicit
    // initializers (customer_id, lastCustomerIDScanned, reopenPresortBatch) are reset by Java only
    // after this call returns. Fields without one, such as hasPaterNoster, keep the value set
    // during it.
    super(20, parentTS, true, false);
    this.setTitle(res.getString("Outscan_Sort_Batches"));//"Uitscan Sorteren Batches");
    this.setMode(mode);
    parentPanel = this;
    // hasPaterNoster is already known here because it was set in initControls. The cabinet is
    // initialized before jbInit builds the layout.
    if (hasPaterNoster) PaterNosterInterface.getInstance().initializeCabinet();
    jbInit();
    IDCodeField.setUniqueIdConfigurations(PWBSettings.uiConfigurations);
    dateFormat = new SimpleDateFormat("'wk' ww EEE");
    try {
      hasInterfaceLCTSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
                                                                       "INTERFACELCTSORT");
      isUseInterfaceLCTSort = ProxyAppServer.getInstance().getBooleanSettingValue("USEINTERFACELCTSORT");
      expDirLCTSort = (String)ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "EXPDIRLCTSORT");

      mentionDelayAndLate = ProxyAppServer.getInstance().getIntegerSettingValue("MENTIONDELAYANDLATE_OUT");
      hasSpecialResidentialScans = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
                                                                          "SPECIALRESIDENTIALSCANS");      
      boxNumberBackground = ProxyAppServer.getInstance().getIntegerSettingValue("BOXNUMBERBACKGROUND");
      // emptyBoxAllowed was already read in initControls to decide whether the EmptyBox button
      // exists. This second read only changes the flag, not whether the button was created.
      emptyBoxAllowed = ProxyAppServer.getInstance().getBooleanSettingValue("EMPTYBOXALLOWED");
      pwbOutscanConfCustChange = ProxyAppServer.getInstance().getBooleanSettingValue("PWBOUTSCANCONFCUSTCHANGE");
      reserveBoxForSpecialScan = ProxyAppServer.getInstance().getBooleanSettingValue("RESERVEBOXFORSPECIALSCAN");
    } catch (Exception e) {
      // A failed settings lookup shows a dialog but still builds the screen. Settings not yet read
      // keep their Java defaults (false/0).
      ExceptionHandler.handleWithDialog(e, e.getMessage());
    }
    setCountScans(true);
  }

  public void close(){
    // The paternoster is closed before SorTexx and Carbus, and the superclass close runs last.
    PaterNosterInterface.getInstance().close();
    sorTexxClose();
    carbusClose();    
    super.close();
  }
  
  /**
   * Do unload action from paternoster. <br>
   * Implements {@link obvatia.ts.pwb.IPaterNosterUnloader#unload} interface method.
   * @param batchId - batch to unload
   */
  public void unload(long batchId, boolean printDeliveryNotes, boolean printCustomerStickers, boolean bInscan){
    PaterNosterInterface.getInstance().unload(this, batchId, printDeliveryNotes, printCustomerStickers, bInscan);
  }
  
  /* (non-Javadoc)
   * see obvatia.ts.pwb.PWBGenericScanPanel.shouldAddScanListenerToReader
   */
  protected boolean shouldAddScanListenerToReader(BarCodeReader reader){
    if (reader != null && reader.getSerialDevice() != null){
      // if we have paternoster - we don't mind if we have SRT 
      // if we don't have SRT reader we need this reader to be activated
      if(hasPaterNoster) return PaterNosterInterface.getInstance().shouldAddScanListenerToReader(reader);
    }
    return super.shouldAddScanListenerToReader(reader);
  }
  
  /**
   * Closes TCP/IP connection to SorTexx reader
   */
  private void sorTexxClose(){
    // The flag is true only if sorTexxOpen got through without an exception, so a failed open is
    // never closed here.
    if(!sorTexxCommunicationOk) return;
    if(tcpSorTexx != null){
      try {
        tcpSorTexx.close();
      } catch (ABSSocketException e) {
        ExceptionHandler.handleWithLogOnly(e, "");
      }
    }
    
  }
  
  /**
   * Opens TCP/IP connection to SorTexx reader
   */
  private void sorTexxOpen(){
    if(sorTexxDeviceConfig == null) return;
    // The flag is set before the attempt and cleared in the catch block. Other methods read it to
    // decide whether tcpSorTexx can be used.
    sorTexxCommunicationOk = true;
    TCPSorTexx.FileLogger logger = null;
    try{
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd_HH-mm-ss");
      String logFileName = "SorTexxCommunication_"+dateFormat.format(new Timestamp(System.currentTimeMillis()));
      tcpSorTexx = new TCPSorTexx();
      tcpSorTexx.configure(sorTexxDeviceConfig, ABSSettings.getWorkstationSettings());
      logger = new TCPSorTexx.FileLogger(logFileName);
      ExceptionHandler.addToLog("SorTexx log file created: " + logger.getCurrentFileName());
      tcpSorTexx.openReader(sorTexxDeviceConfig.getIpNumber(), sorTexxDeviceConfig.getPort(), logger);
      tcpSorTexx.addWaitForSensorsListener(this);
      tcpSorTexx.startPollingSensors(sorTexxDeviceConfig.getSensorPollInterval());
    } catch(Exception e){
      // On failure the half-opened communicator is dropped and the log file is closed, so no file
      // handle is left open.
      tcpSorTexx = null;
      if(logger != null) logger.close();
      sorTexxCommunicationOk = false;
      ExceptionHandler.handleWithLogOnly(e, "");
    }
  }
  
  /**
   * Processes ({@link obvatia.comm.TCPSorTexx#processBoxNumber(int)} 
   * in tcpSorTexx communication class box number 
   * @param boxNumber  - to process
   */
  private void sorTexxProcessBoxNumber(int boxNumber){
    // Without working communication nothing is sent. A socket error while sending is only logged
    // and does not stop the scan.
    if(!sorTexxCommunicationOk) return;
    try {
      tcpSorTexx.processBoxNumber(boxNumber);
    } catch (ABSSocketException e) {
      ExceptionHandler.handleWithLogOnly(e, "");
    }
  }
  
  //**************************************
  //  PANEL PUBLIC METHODS
  //**************************************
  
  protected URIScanInfo getURI(String IDCode) throws Exception{
    long batchID=0;
    if (PWBSettings.batch!=null) batchID=PWBSettings.batch.getID();
    
    // we want to get info about uri even if it's invalid
    idValid = false;
    URIScanInfo uisi = ProxyAppServer.getInstance().getPWBMgr().getURIforOUTSCAN(IDCode, batchID, getMode()==MODE_BULK, getMode()==MODE_LATE, PWBSettings.presortNumber, true);
    
    // if we're here uri was valid
    idValid = true;
    uriScanInfo = uisi;
    
    if (uisi.getRouteNumber()>=0) {
      // Route 0 shows no route number but still shows the description. A negative route clears the
      // field.
      txtRoute.setText(uisi.getRouteNumber() > 0 ?""+uisi.getRouteNumber() : null, uisi.getRouteDescription());
    } else {
      txtRoute.setText(null);
    }
    return uisi;
  }

    /**
     * Displays the sorting info and sets the title of the sorting info field,
     * then sets the background of the field to the given color. <br>
     * @param sortingType  sorting type of the scanned item
     * @param sortingInfo1 first sorting info text
     * @param sortingInfo2 second sorting info text
     * @param boxnumber box number of the item
     * @param color hexadecimal background color
     * @see #setSortingInfoTitle
     */
  private void displaySortingInfo(int sortingType, String sortingInfo1, String sortingInfo2, int boxnumber, String color){
      displaySortingInfo(sortingType, sortingInfo1, sortingInfo2, boxnumber);
      txtWashingProcess.setBackgroundColor(ABSUtil.getColorFromHexaValue(color));
  }

  /**
   * Displays the sorting info and sets the title of the sorting info field. <br>
   * The idea is that the application displays a message on the touch scan
   * like: 
   * box nr. 1: sorting 80° (sorting type 1) <br>
   * box nr. 2: cleanable normal oxygen (sorting type 2) ...<br>
   * @param sortingType  sorting type of the scanned item
   * @param sortingInfo1 first sorting info text
   * @param sortingInfo2 second sorting info text
   * @param boxnumber box number of the item
   * @see #setSortingInfoTitle
   */
  private void displaySortingInfo(int sortingType, String sortingInfo1, String sortingInfo2, int boxnumber){
      // While a rejected item has not been rescanned, the sorting field keeps its current content.
      if(rejectedUniqueItemScanInfo != null && !rejectedUniqueItemScanInfo.isRescanned()) return;
      setSortingInfoTitle(sortingType);
      switch(sortingType){
      case 2 :
      case 1 :
      case 5 :
      case 6 :
      case 4 :
        txtWashingProcess.setText(sortingInfo1);
        break;
      case 3 : 
          // Box numbers of 0 or less show as an empty field, not as "0".
          txtWashingProcess.setText(boxnumber > 0 ? "" + boxnumber : "");
        break;
     case 7 :
        txtWashingProcess.setText(boxnumber > 0 ? "" + boxnumber : "", sortingInfo2);
        break;
      default: //for any other sorting type
        txtWashingProcess.setText("");
        break;
      }
      
      // set the color of the txtWashingProcess to the color of the batch
      if (PWBSettings.batch != null){
          // The batch colour overrides any colour set before this point. The five-argument
          // overload sets its hex colour afterwards through setBackgroundColor.
          txtWashingProcess.setBackground(
                ABSUtil.getColorFromHexaValue(PWBSettings.batch.getBatchColor().getScreenColor()));        
      }
  }
  
  /**
   * Displays correct title for the txtWashingProcess field
   * @param sortingType sorting type of the scanned item
   */
  private void setSortingInfoTitle(int sortingType){
    String hlp = "";
    switch(sortingType){
      case 1 :      
        hlp = res.getString("titleOutscanSortType1"); //1: sorting info
        break;
      case 2 :      
        hlp = res.getString("titleOutscanSortType2"); //2: seperator info
        break;
      case 3 :      
        hlp = res.getString("titleOutscanSortType3");//3: Systeemnummer
        break;
      case 4 : 
        hlp = res.getString("titleOutscanSortType4");//4: Label was nog niet geprint
        break;
      case 5 : 
        hlp = res.getString("titleOutscanSortType5");//5: FILM
        break;
      case 6 : 
        hlp = res.getString("titleOutscanSortType6");//6: Bijzondere verwerking
        break;
      case 7 : 
        hlp = res.getString("titleOutscanSortType7");//7: SystNr + text
        break;
      default :
        hlp = res.getString("titleOutscanSortType0"); //0:kleur van die instructie
        break;
    }
    titleGroup[0].setText(hlp);
  } 
  /**
   * Implementation of abstract method used for input validation.<br>
   * In case we're here it means that uri scanned is valid.
   * Checks the batch state, asks whether a closed presort batch should be reopened, 
   * warns about different batches and customers and assigns the item to the batch if needed.
   * @see #getURI
   */
  protected boolean validateURI(URIScanInfo uri) throws Exception{
    // This is cleared on every validation so that a reopen answer never carries over to the next
    // item.
    reopenPresortBatch = false;
    // A batch closed by another user stops validation. Screen 6 is the batch selection in the
    // outscan sort application, and 1 is used otherwise.
    if(PWBSettings.batch != null && PWBSettings.isBatchClosed(PWBSettings.batch.getID())){
      // batch is closed by other user
      OptionPaneTS.showMessageDialog(this, res.getString("msgBatchClosedByOtherUser"), res.getString("Error"), 
                                   JOptionPane.WARNING_MESSAGE);
      // depending from which screen we are - return to menu or to batch selection 
      if(mainAppTS instanceof TSAppOutscanSort){
         mainAppTS.showScreen(TSAppOutscanSort.SCREEN_SELECT_BATCH);
      } else {
         mainAppTS.showScreen(1);
      }
      return false;
    }
    if (uri.getWarning()!=null){
      boolean differentBatch = false;
      // A trailing "xxx" marks that the item belongs to a different batch. It is stripped before
      // the warning is compared or shown, so "1xxx" still counts as the presort code "1".
      if (uri.getWarning().endsWith("xxx")){
         uri.setWarning(uri.getWarning().replaceFirst("xxx", ""));
         differentBatch = true;
      }
      //check if presort batch and ask for reopening it
      if(uri.getWarning().equals(String.valueOf(1))){
        int opt = OptionPaneTS.showConfirmDialog((Frame)mainAppTS, res.getString("msgPresortBatchIsClosed_Reopen"), res.getString("Question"), 
                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if(opt != JOptionPane.YES_OPTION) {
          //depending by which screen we are - return to menu or to batch selection 
          if(mainAppTS instanceof TSAppOutscanSort){
            mainAppTS.showScreen(TSAppOutscanSort.SCREEN_SELECT_BATCH);
          } else {
            mainAppTS.showScreen(1);
          }
          return false;
        } else {
          reopenPresortBatch = true;
        }
      }
      //diplay warning message
      if (!uri.getWarning().equals("") && !uri.getWarning().equals("null")){// a warning "null" means no warning
        // The literal text "null" is treated as no warning, the same as an empty string.
        OptionPaneTS.showMessageDialog((Frame)mainAppTS, uri.getWarning(), res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
      }
      if (differentBatch){ 
        int opt = OptionPaneTS.showConfirmDialog((Frame)mainAppTS, res.getString("custDifferentBatch"), res.getString("Question"), 
                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (opt!=JOptionPane.YES_OPTION) return false;
      }
    }

    // check if we need to ask user about doing grouping outside batch by customer
    if(PWBSettings.batch != null && PWBSettings.batch.getCustomer() == null && uri.getCustomerID() != -1){
      try{
        CustomerResidentialSettings crs =
                   ProxyAppServer.getInstance().getPWBMgr().getCustomerResidentialSettings(uri.getCustomerID());
        if(crs != null && !crs.isOutscanBulk() && pwbOutscanConfCustChange){ //if is not BULK
          // lastCustomerIDScanned is -1 until the first customer is recorded, so the first scan
          // never asks for confirmation. A failed lookup is only logged and does not block the
          // scan.
          if(uri != null && lastCustomerIDScanned != -1 && lastCustomerIDScanned != uri.getCustomerID()){
              int opt = OptionPaneTS.showConfirmDialog((Frame)mainAppTS, res.getString("msgDifferentCustomer"), res.getString("Question"), 
                                  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
              if (opt!=JOptionPane.YES_OPTION) return false;
          }
          lastCustomerIDScanned = uri.getCustomerID();
        }
      }catch(Exception e){
          ExceptionHandler.handleWithLogOnly(e, "Error");
      }
    }
    
    // The customer selected on the screen takes precedence over the item's own customer. -1 means
    // no customer.
    long currentCustomerId = (PWBSettings.customer != null ? PWBSettings.customer.getID() : 
                                 (uri != null ? uri.getCustomerID() : -1)); 
    // customer_id holds the last customer warned about, so each customer is checked only once
    // until it changes. setInitialMode resets it to -1.
    if (mentionDelayAndLate>0 && customer_id!=currentCustomerId
        && currentCustomerId!=-1 && !hasSpecialResidentialScans){
      int nrURI = 0;
      try{
        nrURI = ProxyAppServer.getInstance().getPWBMgr().existsURIForCustomerScreenOutscan(currentCustomerId, mentionDelayAndLate);
        if (nrURI>0){
          String warningMessage = res.getString("UriStayWraning1") + " " + nrURI + " ";
          // mentionDelayAndLate values 1 and 2 pick the message tail. Any other positive value
          // shows only the count.
          if (mentionDelayAndLate==1)
            warningMessage += res.getString("UriStayWraning2");
          else if (mentionDelayAndLate==2)
            warningMessage += res.getString("UriStayWraning3");
          OptionPaneTS.showMessageDialog((Frame)mainAppTS, warningMessage, res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
        }
        // This is reached only if the lookup did not throw, so a failed lookup is retried on the
        // next scan.
        customer_id = currentCustomerId;
      }catch(Exception e){
        ExceptionHandler.handle(e);
      }
    }
    
    // now if uri is not already assigned to batch, we have to check if it will fit in it
    if (!uri.isAssigned())
      if(!assignItem(uri)) return false;
    // if we're here potentially there will be need to exceed quotas, if so user will be asked
    return true;
  } 
  

  /**
   * At this point we don't allow to replace current sorting info with new one from customer: 
   * the sorting info of the uri is restored after assigning.
   */
  public boolean assignItem(URIScanInfo uri) {
    // The superclass assignment may overwrite the sorting info with the customer's. The three
    // values are saved and written back, so the item's own sorting info is always kept whatever
    // the result.
    int savInt = uri.getSortingInfo();
    String savStr1 = uri.getSortingInfo1();
    String savStr2 = uri.getSortingInfo2();
    boolean b = super.assignItem(uri);
    uri.setSortingInfo(savInt);
    uri.setSortingInfo1(savStr1);
    uri.setSortingInfo2(savStr2);
    return b;
  }
  
  /**
   * Implementation of abstract method used for scan and updateCaptureText <br>
   * Processes the scanned uri and displays number of box in which the unique id code is put 
   */
    protected void processURI(URIScanInfo uri, boolean accepted, ArrayList flags, boolean updateLabel) throws Exception{
  
    if (PWBSettings.batch!=null && PWBSettings.isBatchClosed(PWBSettings.batch.getID())){
      // batch is closed by other user
      OptionPaneTS.showMessageDialog(this, res.getString("msgBatchClosedByOtherUser"), res.getString("Error"), 
                                   JOptionPane.WARNING_MESSAGE);
      // depending from which screen we are - return to menu or to batch selection 
      if (mainAppTS instanceof TSAppOutscanSort) {
          mainAppTS.showScreen(TSAppOutscanSort.SCREEN_SELECT_BATCH);
      } else {
          mainAppTS.showScreen(1);
      }
      return;
    }
    long batchID = 0;
    if (PWBSettings.batch != null) {
        batchID = PWBSettings.batch.getID();
    }
    
    /**
     * Uri is moved and original client was not delivered
     */
    long clientToMoveID = -1;
    try {
        Client clientToMove = ProxyAppServer.getInstance().getPWBMgr().getClientToMove(uri.getId(), getMode() == MODE_LATE);
        if (clientToMove != null && clientToMove.getID() != -1) {
            String message = res.getString("msgOriginalClientIsNotServiced") + clientToMove.getClientNumber() + " " + clientToMove.getName() + ".";
            OptionPaneTS.showMessageDialog((Frame) mainAppTS, message, res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
            clientToMoveID = clientToMove.getID();
        } else {
            /**
             * Outscan sort batch was frozen and client is not services for scanned uri
             */
            if (clientToMove != null){
                // Only an explicit "No" stops processing. Closing the dialog continues with
                // clientToMoveID still at -1.
                int opt = OptionPaneTS.showConfirmDialog((Frame) mainAppTS, res.getString("msgClientIsNotServiced"), res.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (opt==JOptionPane.NO_OPTION){
                  return;
                }
            }
        }
    } catch (Exception e) {
        // A failure while looking up the client to move is reported, but the item is still
        // processed.
        ExceptionHandler.handle(e);
    }
    
    ClientDeliveryNote cdn = ProxyAppServer.getInstance().getPWBMgr().processURIForOUTSCAN(uri.getId(), batchID, accepted, flags, 
                                                                                        getMode()==MODE_LATE, updateLabel, reopenPresortBatch, clientToMoveID);
    // Without a delivery note the box number is 0. It is still forwarded to the paternoster and
    // Carbus below.
    boxnumber = cdn != null? cdn.getBoxNumber() : 0;
    if (cdn!=null && cdn.getRoute()!=null && cdn.getRoute().getRouteNumber()>0)
      txtRoute.setText(""+cdn.getRoute().getRouteNumber());
    
    // Only sorting types 3 and 7 show the box number, so only these are refreshed after the server
    // assigns the box.
    if(uri.getSortingInfo() == 3 || uri.getSortingInfo() == 7) {
      String color = null;
      try {
          color = ProxyAppServer.getInstance().getPWBMgr().getFMColor(uri.getFinishingMethodID());
      } catch (Exception e) {
          ExceptionHandler.handle(e);
      }
      // The finishing-method colour is used only when BOXNUMBERBACKGROUND is 1. Otherwise the
      // batch colour applies.
      if(color != null && boxNumberBackground == 1) {
        displaySortingInfo(uri.getSortingInfo(), uri.getSortingInfo1(), uri.getSortingInfo2(), boxnumber, color);                            
      }else{
        displaySortingInfo(uri.getSortingInfo(), uri.getSortingInfo1(), uri.getSortingInfo2(), boxnumber);
      }
      this.revalidate(); 
      this.repaint();
    }           

    String sortingInfo = getSortingInfoToDisplay(uri, boxnumber);
    PaterNosterInterface.getInstance().deliverTrayPosition(boxnumber, sortingInfo);
    // Items whose sticker is printed at outscan are not sent to SorTexx.
    if(!uri.isFinishingMethodPrintStickerAtOutscan()) sorTexxProcessBoxNumber(boxnumber);
    carbusProcessBoxNumber(boxnumber);
  }
  
  /**
   * Return string representing sorting info for this uri
   * @see #displaySortingInfo(int, String, String, int)
   * @param uri scan info
   * @param boxnumber box number of the item
   */
  protected String getSortingInfoToDisplay(URIScanInfo uri, int boxnumber){
    String ret = "";
    switch (uri.getSortingInfo()){
      case 1:
        ret = uri.getSortingInfo1();
        break;
      case 2:
        ret = uri.getSortingInfo1();
        break;
      case 5:
        ret = uri.getSortingInfo1();
        break;
      case 6:
        ret = uri.getSortingInfo1();
        break;
      case 3:
        ret = (boxnumber > 0 ? "" + boxnumber : "");
        break;
      case 4:
        ret = uri.getSortingInfo1();
        break;
      case 7:
        // The box number and the second text are joined without a separator. For example, box 12
        // with "A" gives "12A", and box 0 gives just "A".
        ret = (boxnumber > 0 ? "" + boxnumber : "") + uri.getSortingInfo2();
        break;
      default :
        ret = "";
        break;
    }
    return ret;
  } 
  
  /**
   * Displays the sorting info of the scanned uri.
   * @param uri - scanneduri
  */   
  protected void actionIDCodeScanned(URIScanInfo uri){
    super.actionIDCodeScanned(uri);
    // clear message field
    txtWashingProcess.setText("");
    // Add background color to the value in the SortingInfo field
    // get the finishingMethodID and from that the color for the box number
    String color = null;
    try{
        color = ProxyAppServer.getInstance().getPWBMgr().getFMColor(uri.getFinishingMethodID());
    }catch(Exception e){
        ExceptionHandler.handle(e);
    }
    if(color != null && boxNumberBackground == 1) {
      displaySortingInfo(uri.getSortingInfo(), uri.getSortingInfo1(), uri.getSortingInfo2(), uri.getBoxNumber(), color);                            
    }else{
      displaySortingInfo(uri.getSortingInfo(), uri.getSortingInfo1(), uri.getSortingInfo2(), uri.getBoxNumber());
    }

    // if there has been rescan we need fo process it also (usual send it to box)
    if(rejectedUniqueItemScanInfo != null && rejectedUniqueItemScanInfo.isRescanned()){
      String sortingInfo = getSortingInfoToDisplay(uri, uri.getBoxNumber());
      PaterNosterInterface.getInstance().deliverTrayPosition(uri.getBoxNumber(), sortingInfo, false, true);
      if(!uri.isFinishingMethodPrintStickerAtOutscan()){
        sorTexxProcessBoxNumber(uri.getBoxNumber());
      }
      carbusProcessBoxNumber(uri.getBoxNumber());
    }
    
    txtBatchTotal.setText(String.valueOf(countInfo.getBatchTotal()));
    txtDayTotal.setText(String.valueOf(countInfo.getDayTotal()));
  }

  /**
   * Disables the toolbar actions while a scan is processed.
   */
  protected void scanStart(){
     actionCompletness.setEnabled(false);
     actionCount.setEnabled(false);
     actionFlag.setEnabled(false);
     actionModify.setEnabled(false);
     actionNewLabel.setEnabled(false);  
     actionReLabel.setEnabled(false);
     // disableEmptyBox is cleared at each scan start. Only disableBottomToolBar sets it again
     // before scanEnd runs.
     if(hasPaterNoster || emptyBoxAllowed){
       actionEmptyBox.setEnabled(false);
       disableEmptyBox=false;
     }
     // SorTexx sensor button should be disabled during scanning process 
     if(actionSorTexxSensorPressed != null){
       actionSorTexxSensorPressed.setEnabled(false);
       disableSorTexxSensorPressed=false;    
       actionQuit.setEnabled(false);       
     }
  } 
  
  protected void scanEnd(){
    // to avoid concurrency issue if we are waiting for sorTexx sensors (processing == true)
    // we shouldn't do anything here because scanEnd() can be called from new scan thread 
    // and we don't want to enable buttons in between  
     
    if(tcpSorTexx != null && processing) return;
    
     actionCompletness.setEnabled(true);
     actionCount.setEnabled(true);
     // Relabel and Modify need a scanned item, and relabel also needs a label printer attached.
     actionReLabel.setEnabled(PWBSettings.isLabelPrinterAttached && uniqueItemScanInfo != null);
     actionModify.setEnabled(uniqueItemScanInfo != null);
     actionFlag.setEnabled(uniqueItemScanInfo != null && selectableFlags != null && selectableFlags.size()>0);    
     actionNewLabel.setEnabled(true);
     if(hasPaterNoster || emptyBoxAllowed){ 
       if(disableEmptyBox){    // afer exception scanEnd is not called so we have to disable this button there
         actionEmptyBox.setEnabled(false);
       } else {
         actionEmptyBox.setEnabled(true);
       }
     }
     actionQuit.setEnabled(true);     
     // The special-scans button is only ever switched on here. Once it is enabled, the server is
     // not asked again until setInitialMode.
     if(btnSpecialScans != null && !btnSpecialScans.isEnabled() && PWBSettings.batch!=null){
        boolean b = false;
        try {
          b = ProxyAppServer.getInstance().getPWBMgr().existsResidentialSpecialScansForBatch(PWBSettings.batch.getID());
        } catch (Exception e) {
          ExceptionHandler.handleWithDialog(e, e.getMessage());
        }
        btnSpecialScans.setEnabled(b);
      }
  }
    
    
  public void setInitialMode(){ 
    if (getMode()!=MODE_LATE)
    	checkExportPathForLCTSort(expDirLCTSort);
    super.setEditable(true);
    super.setInitialMode();
    // The listener is removed before it is added, so entering this screen again does not register
    // it twice.
    super.removeScanListener();
    super.addScanListener();
    
    // The devices are opened each time the screen starts. close() releases them.
    PaterNosterInterface.getInstance().open();
    sorTexxOpen();
    carbusOpen();    
    
    // Modify is shown only for ALLOWMODIFYITEMPROPERTIES values 3 and 4.
    btnModify.setVisible(PWBSettings.ALLOWMODIFYITEMPROPERTIES == 3 || PWBSettings.ALLOWMODIFYITEMPROPERTIES == 4);
    // show batchID at top right
    if (PWBSettings.batch!=null){
      tsBatch.setText(PWBSettings.batch.getBatchProductionCode(PWBSettings.BATCH_USAGE) + ", " + dateFormat.format(PWBSettings.batch.getBatchDate()));
      tsBatch.setBackground(ABSUtil.getColorFromHexaValue(PWBSettings.batch.getBatchColor().getScreenColor()));
    }
    else
    {
      tsBatch.setText("");
      tsBatch.setBackground(savBackground);
    }
    txtWashingProcess.setText("");
    txtWashingProcess.setBackground(savBackground);
    txtWashingProcess.setForeground(savForeground);
    titleGroup[0].setText(res.getString("titleOutscanSortType0"));// "Nog geen info");
    
    // In case we have mode != bulk and batch is not null, set tweewasserij info color atomatically to the batch color.
    if ((getMode() != MODE_BULK) && PWBSettings.batch != null){
        txtWashingProcess.setBackground(
              ABSUtil.getColorFromHexaValue(PWBSettings.batch.getBatchColor().getScreenColor()));        
    }

    if (getMode()==MODE_LATE){
      ((MainApplicationTS1)getTSParent()).setTitle(res.getString("Late_Scan"));
      txtWashingProcess.setText(res.getString(" txtWashingProcess_Text"));
      txtWashingProcess.setForeground(Color.red);
      btnCount.setVisible(false);
      btnNewLabel.setVisible(false);      
      btnCompletness.setVisible(false);
      if(hasPaterNoster || emptyBoxAllowed)btnEmptyBox.setVisible(false);
    }
    else
    { 
      ((MainApplicationTS1)getTSParent()).setTitle(res.getString("Outscan_Sort_Batches"));
      btnCount.setVisible(true);
      btnNewLabel.setVisible(true);
      btnCompletness.setVisible(true);
      if(hasPaterNoster || emptyBoxAllowed){ 
        // Bulk mode never shows the EmptyBox button, even when a paternoster is attached.
        if(getMode() == MODE_BULK){
          btnEmptyBox.setVisible(false);
        } else {
          btnEmptyBox.setVisible(true);          
        }
      }
    }
    // clearAllFields is overridden below to refill the two counters after clearing.
    clearAllFields(this);
    txtMessageArea.setText("");
    actionModify.setEnabled(false);
    actionFlag.setEnabled(false);
    actionReLabel.setEnabled(false); 
    if(hasPaterNoster || emptyBoxAllowed)actionEmptyBox.setEnabled(false);
    if(actionSorTexxSensorPressed != null) actionSorTexxSensorPressed.setEnabled(false);
    // Resetting to -1 makes the first customer scanned in this session trigger the delay/late
    // check again.
    customer_id=-1;
    txtBatchTotal.setText(String.valueOf(countInfo.getBatchTotal()));
    txtDayTotal.setText(String.valueOf(countInfo.getDayTotal()));
    if(btnSpecialScans!=null && PWBSettings.batch!=null){
      boolean b = false;
      try {
        b = ProxyAppServer.getInstance().getPWBMgr().existsResidentialSpecialScansForBatch(PWBSettings.batch.getID());
      } catch (Exception e) {
        ExceptionHandler.handleWithDialog(e, e.getMessage());
      }
      btnSpecialScans.setEnabled(b);
    }
  }
  
  
  /**
   * Creates the controls of this screen.
   */
  protected void initControls(){
    super.initControls();
    res = ABSResourceBundle.getBundle("TSPWB_Res");
    
    ArrayList comportConfigurations = ABSSettings.getWorkstationSettings().getComportConfigurations();
    Iterator it = comportConfigurations.iterator();
    hasPaterNoster = false;
    while(it.hasNext()){
      ComportConfiguration cc = (ComportConfiguration) it.next();
      // A paternoster is assumed only for a serial device of type "SRT" with brand "PNTechnico".
      // The comparison is exact and case-sensitive.
      if(cc.getSerialDevice().getDevicetype().equals("SRT")){
        if(cc.getSerialDevice().getBrandtype().equals("PNTechnico")){
          hasPaterNoster = true;
        }
      }
    }

   hasSorTexx = false;
   try {
     hasSorTexx = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
                                                                     "SORTEXX"); 
     if(hasSorTexx) {
       sorTexxDeviceConfig = ProxyAppServer.getInstance().getApplicationAccessMgr().getSorTexxDeviceConfigForWorkstation(-1, 
                                                                  ABSSettings.getWorkstationSettings().getID(), true);
     }
   } catch (Exception e) {
     ExceptionHandler.handle(e);
   }
   // When the user may switch SorTexx modes, the paternoster is turned off even if one is
   // configured.
   if(sorTexxDeviceConfig != null && sorTexxDeviceConfig.isUserMayChangeMode()){
     hasPaterNoster = false;
   }
   
   hasCarbus = false;
   try {
     hasCarbus = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
                                                                     "CARBUS"); 
   } catch (Exception e) {
     ExceptionHandler.handle(e);
   }
   // This must be read here, before jbInit and createToolBar decide whether the EmptyBox button
   // exists.
   emptyBoxAllowed = ProxyAppServer.getInstance().getBooleanSettingValue("EMPTYBOXALLOWED");
    
    
    titleGroup = new JABSFaddingLabel[2];
    for (int i=0; i<2; i++)
      titleGroup[i] = new JABSFaddingLabel();
    titleGroup[0].setText(res.getString("titleOutscanSortType0"));
    titleGroup[1].setText(res.getString("]_Text5"));
    
    JLabel lblBatch = new JLabel();
    lblBatch.setText(res.getString("lblBatch_Text"));// "Batch");
    lblBatch.setFont(ABSScanSettings.IDCODE_FONT);
    tsBatch = new TextFieldTS();
    tsBatch.setPreferredSize(TSSettings.MAX_TEXT_FIELD_SIZE);
    tsBatch.setEnabled(false);
    innerPanel.add(lblBatch);
    innerPanel.add(tsBatch);

    txtWashingProcess = new JSortInfo();
    savBackground=txtWashingProcess.getBackground();
    savForeground=txtWashingProcess.getForeground();
    lblRoute = new JLabel();
    lblRoute.setText(res.getString("lblRoute_Text"));
    txtRoute = new JABSRedisplayField();
    
    // actionEmptyBox and btnEmptyBox exist only under this condition. Every later use is guarded
    // by the same test.
    if (hasPaterNoster || emptyBoxAllowed){
      actionEmptyBox = new ActionEmptyBox(this);
      btnEmptyBox = new ButtonTS();
      btnEmptyBox.setAction(actionEmptyBox);
      btnEmptyBox.setPreferredSize(new Dimension(105, 55));
      actionEmptyBox.setEnabled(false);
    }
    // Init sorTexx objects if it is activated for this workst.
    if (sorTexxDeviceConfig != null && (sorTexxDeviceConfig.isConfirmModeDefOn() || sorTexxDeviceConfig.isUserMayChangeMode()) ){
      actionSorTexxSensorPressed = new ActionSorTexxSensor(this);
      btnSorTexxSensorPressed = new ButtonTS();
      btnSorTexxSensorPressed.setAction(actionSorTexxSensorPressed);
      btnSorTexxSensorPressed.setPreferredSize(new Dimension(105, 55));
      // if the user is allowed to change modes, add a corresponding button
      if(sorTexxDeviceConfig.isUserMayChangeMode()){
        btnSorTexxConfirmationMode = new JToggleButton();
        btnSorTexxConfirmationMode.setHorizontalTextPosition(JToggleButton.CENTER);
        btnSorTexxConfirmationMode.setVerticalTextPosition(JToggleButton.BOTTOM);
        btnSorTexxConfirmationMode.setFont(TSSettings.BUTTON_FONT);
        btnSorTexxConfirmationMode.setFocusPainted(false);
        btnSorTexxConfirmationMode.setPreferredSize(new Dimension(90, 70));
        btnSorTexxConfirmationMode.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e) {
            String noConfirmationMode = res.getString("manualSortMode");
            String confirmationMode = res.getString("sorTexxMode");
            // In SorTexx mode the manual sensor button is off and the ID code action is on. Manual
            // mode reverses both and returns focus to the input field.
            if(btnSorTexxConfirmationMode.isSelected()){
              btnSorTexxConfirmationMode.setIcon(new ImageIcon(ABSSettings.getImagesDir() + TSSettings.ICON_SORTEXX_CONFIRM));
              btnSorTexxConfirmationMode.setText(confirmationMode);//"SorTexx");
              btnSorTexxSensorPressed.setEnabled(false);
              actionIDCode.setEnabled(true);
            } else {
              btnSorTexxConfirmationMode.setIcon(new ImageIcon(ABSSettings.getImagesDir() + TSSettings.ICON_SORTEXX_NO_CONFIRM));
              btnSorTexxConfirmationMode.setText(noConfirmationMode);//"Man");
              btnSorTexxSensorPressed.setEnabled(true);
              actionIDCode.setEnabled(false);
              inputField.requestFocusInWindow();
            }
          }
        });
        // The button is preselected to the opposite state because doClick toggles it and runs the
        // listener. For example, with confirm mode on by default it starts deselected, and the
        // click selects it and applies SorTexx mode.
        btnSorTexxConfirmationMode.setSelected(!sorTexxDeviceConfig.isConfirmModeDefOn());
        btnSorTexxConfirmationMode.doClick();
      }
    }
  }

  

  //**************************************
  //  PRIVATE METHODS
  //**************************************
  private void jbInit(){
    // The paternoster is opened only to initialize it while the screen is built. It is opened
    // again in setInitialMode.
    PaterNosterInterface.getInstance().open();
    PaterNosterInterface.getInstance().init();
    PaterNosterInterface.getInstance().close();
    ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
    
    // we put empty box button to the top right corner - below batches number so 
    // we have to shring up title
    boolean hasExtraBtn = hasPaterNoster || sorTexxDeviceConfig != null;
    int lineNo = 1;
    
    // Line 1
    gridBagPanel.addFilledComponent(titlePreviousScan,lineNo, 1, 4, 1, GridBagConstraints.HORIZONTAL);
    gridBagPanel.addFilledComponent(titleGroup[0],lineNo, 5, hasExtraBtn ? 3 : 2, 1, GridBagConstraints.HORIZONTAL);
    
    // Line 2
    lineNo++;
    gridBagPanel.addComponent(lblCustomer, lineNo, 1);
    txtCustomer2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    gridBagPanel.addFilledComponent(txtCustomer2, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(btnInstructions, lineNo, 4);
    // For example, with SorTexx the extra column goes to the sensor button at 5+rows instead of
    // widening the sorting field: 3-1 gives 2, so the button sits at 7.
    int rows = hasExtraBtn ? 3 : 2;
    if(sorTexxDeviceConfig != null) rows --;
    gridBagPanel.addFilledComponent(txtWashingProcess, lineNo, 5, rows, 3, GridBagConstraints.BOTH);
    if(btnSorTexxSensorPressed != null) gridBagPanel.addFilledComponent(btnSorTexxSensorPressed, lineNo, 5+rows, 1, 3, GridBagConstraints.BOTH);
    // Line 3
    lineNo++;
    gridBagPanel.addComponent(lblClient, lineNo, 1);
    txtClient.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    gridBagPanel.addFilledComponent(txtClient, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    // Line 4
    lineNo++;
    if (PWBSettings.SCAN_BY_ROUTE){
      gridBagPanel.addComponent(lblRoute, lineNo, 1);
      txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      gridBagPanel.addFilledComponent(txtRoute, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    } else {
      gridBagPanel.addComponent(new JLabel(" "), lineNo, 1); // put empty line here
    } 
    
    // Line 5
    lineNo++;
    gridBagPanel.addFilledComponent(titleGroup[1],lineNo, 1, hasExtraBtn ? 7 : 6, 1, GridBagConstraints.HORIZONTAL);
    
    // Line 6
    lineNo++;
    gridBagPanel.addComponent(lblProduct, lineNo, 1);
    txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(lblStatus, lineNo, 5);
    txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    gridBagPanel.addComponent(txtStatus, lineNo, 6);
    // The EmptyBox button and the SorTexx mode button use the same cell. If both exist, both are
    // placed there.
    if (hasPaterNoster || emptyBoxAllowed) gridBagPanel.addComponent(btnEmptyBox, lineNo,7, 1,3);
    if(btnSorTexxConfirmationMode != null) gridBagPanel.addFilledComponent(btnSorTexxConfirmationMode, lineNo, 7, 1, 3, GridBagConstraints.BOTH);
   
    // Line 7
    lineNo++;
    gridBagPanel.addComponent(lblSize, lineNo, 1);
    txtSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    gridBagPanel.addFilledComponent(txtSize, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(lblLastStay, lineNo, 5);
    txtLastStay.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    gridBagPanel.addComponent(txtLastStay, lineNo, 6);
    // Line 8
    lineNo++;
    gridBagPanel.addComponent(lblFinishingMethod, lineNo, 1);
    txtFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    gridBagPanel.addFilledComponent(txtFinishingMethod, lineNo, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(lblSince, lineNo, 5);
    txtSince.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    gridBagPanel.addComponent(txtSince, lineNo, 6);
    lineNo++;
    gridBagPanel.addComponent(lblBatchTotal, lineNo, 5);
    txtBatchTotal.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    gridBagPanel.addComponent(txtBatchTotal, lineNo, 6);
    gridBagPanel.addComponent(btnResetCounters, lineNo, 7);
    lineNo++;
    gridBagPanel.addComponent(lblDayTotal, lineNo, 5);
    txtDayTotal.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    gridBagPanel.addComponent(txtDayTotal, lineNo, 6);
    
    contentPanel.setLayout(new BorderLayout());
    // This local panel hides the innerPanel field used in initControls, so it is a separate panel.
    JPanel innerPanel = new JPanel();
    innerPanel.setLayout(new BorderLayout());
    innerPanel.add(gridBagPanel, BorderLayout.CENTER);
    contentPanel.add(innerPanel, BorderLayout.NORTH);
  }

  
  //**********************************************
  //  IMPLEMENTED ABSTRACT METHODS
  //**********************************************
  
  protected Box createToolBar(){
    actionCount = new ActionCount(this, res.getString("Count1"));// "Tel"
    actionModify = new PWBGenericScanPanel.ActionModify(this, res.getString("Modify"));// "Wijzig"
    ((PWBGenericScanPanel.ActionModify)actionModify).setOutscan(true);
    actionFlag = new PWBGenericScanPanel.ActionPutFlag(this, res.getString("Flag"));// "Flag"
    actionReLabel = new PWBGenericScanPanel.ActionReLabel(this, res.getString("Re_Label"));// "Heetiket"
    actionNewLabel = new PWBGenericScanPanel.ActionNewLabel(this, res.getString("New_Label1")); // "Nieuw Label"
    ((PWBGenericScanPanel.ActionNewLabel)actionNewLabel).setShouldSelectClient(true);
    actionCompletness = new ActionCompletness(this);
    actionQuit = new ActionQuit(this, res.getString("btnEndBatch"));
    Box toolBarPanel = Box.createHorizontalBox();
    btnCount = new ButtonTS();
    btnCount.setMargin(new Insets(5, 3, 5, 3));
    btnCount.setAction(actionCount);
    btnModify = new ButtonTS();
    btnModify.setAction(actionModify);
    btnModify.setMargin(new Insets(5, 3, 5, 3));
    btnFlag = new ButtonTS();
    btnFlag.setAction(actionFlag);
    btnFlag.setMargin(new Insets(5, 3, 5, 3));
    btnReLabel = new ButtonTS();
    btnReLabel.setAction(actionReLabel);
    btnReLabel.setMargin(new Insets(5, 3, 5, 3));
    btnNewLabel = new ButtonTS(); 
    btnNewLabel.setAction(actionNewLabel);
    btnNewLabel.setMargin(new Insets(5, 3, 5, 3));
    btnCompletness = new ButtonTS(); 
    btnCompletness.setAction(actionCompletness);
    btnCompletness.setMargin(new Insets(5, 3, 5, 3));
    
    // The special-scans button exists only when both settings are on. Code that uses
    // btnSpecialScans checks it for null.
    if (hasSpecialResidentialScans && reserveBoxForSpecialScan) {
      actionSpecialScans = new ActionSpecialScans(this, res.getString("btnSpecialScans"));
      btnSpecialScans = new ButtonTS();
      btnSpecialScans.setText("btnSpecialScans");
      btnSpecialScans.setAction(actionSpecialScans);
      btnSpecialScans.setMargin(new Insets(5, 3, 5, 3));
      btnSpecialScans.setEnabled(false);
    }

    btnQuit = new ButtonTS();
    btnQuit.setAction(actionQuit);
    btnQuit.setMargin(new Insets(5, 3, 5, 3));
    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(1, 7, 2, 1));
    panel.add(btnCount);
    panel.add(btnModify);
    panel.add(btnFlag);
    panel.add(btnReLabel);
    panel.add(btnNewLabel);
    panel.add(btnCompletness);

    if (hasSpecialResidentialScans && reserveBoxForSpecialScan)
    {
       panel.add(btnSpecialScans);
    }
    panel.add(btnQuit);
    toolBarPanel.add(panel);
    return toolBarPanel;
  }
  
  /**
   * Also marks the "EmptyBox" and "SorTexx Sensor Pressed" buttons to be disabled
   * when there is a paternoster or SorTexx.
   */
  protected void disableBottomToolBar(){
    super.disableBottomToolBar();
    // disableEmptyBox is set only with a paternoster. scanEnd reads it to keep the EmptyBox button
    // off after a failed scan.
    if(hasPaterNoster) disableEmptyBox = true;
    if(actionSorTexxSensorPressed != null) disableSorTexxSensorPressed = true;
  }
  
  /**
   * Close popup <code>EmptyBoxPopup</code><br>
   * Implements <code>obvatia.ts.pwb.IPopupListener</code> interface 
   */
  public void popupClosedOk(){
    // After the popup closes the button is switched off, and it stays off until the next scanEnd.
    if(hasPaterNoster || emptyBoxAllowed) btnEmptyBox.setEnabled(false);
  }


  protected boolean processException(Throwable thr, ScanEvent se) {
    if (thr instanceof PWBException) {
      PWBException ex = (PWBException) thr;
      // A PWB error whose item already has a box keeps the box number on screen. Other errors
      // clear the sorting field.
      if (ex.getURIScanInfo().getBoxNumber() <= 0) {
        txtWashingProcess.setBackground(savBackground);
        txtWashingProcess.setText("");
      }
    }
    else {
      txtWashingProcess.setBackground(savBackground);
      txtWashingProcess.setText("");
    }
    return super.processException(thr, se);
  }

  public void enableAllButtons(boolean b) {
    actionCount.setEnabled(b);
    actionModify.setEnabled(b);
    actionNewLabel.setEnabled(b);
    actionCompletness.setEnabled(b);
    actionFlag.setEnabled(b);
    actionReLabel.setEnabled(b);
    actionQuit.setEnabled(b);
    if (hasPaterNoster || emptyBoxAllowed)
      actionEmptyBox.setEnabled(b);
    if (actionSorTexxSensorPressed != null)
      actionSorTexxSensorPressed.setEnabled(b);
  }
  
  public boolean hasFiles(File parent) {
    // listFiles() returns null when the path is not a readable directory
    File[] files = parent.listFiles();
    if (files != null && files.length > 0) {
      return true;
    }
    else {
      return false;
    }
  }
  
  public void deleteFiles(File parent) {
    try {
      ProxyAppServer.getInstance().getPWBMgr().deleteOldLCTFiles(parent);
    } catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, e.getMessage());
    }
  }
  
  public void checkExportPathForLCTSort(String file) {
    if (hasInterfaceLCTSort && isUseInterfaceLCTSort) {
      // The setting is cast straight to Integer, so EXPORTCHARSET is expected to be set for the
      // plant.
      int chset = (Integer)ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET"); 
      charset = ABSUtil.getCharsetForSystemSetting(chset);
      // The value stays 0 if the server check throws, which is then treated as an invalid path.
      byte fileInfo = 0b00;
      try {
        fileInfo = ProxyAppServer.getInstance().getPWBMgr().checkExportPathForLCTSort(expDirLCTSort);
      } catch (Exception e) {
        ExceptionHandler.handleWithDialog(e, e.getMessage());
        e.printStackTrace();
      }
      
      // bit 0: valid export path, bit 1: path already contains files
      if ((fileInfo&0b01) != 1) {
        JOptionPane.showMessageDialog(this, res.getString("noValidPathForExport"), res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
        export = false;
      }
      else
      {
        validFile = true;
        export = true;
        // checkExportFiles is static, so the delete question is asked at most once per JVM, across
        // all screens, whatever the answer.
        if (checkExportFiles && (fileInfo&0b10) == 2) {
          int answer = JOptionPane.showOptionDialog(this, res.getString("pathContainFiles"), 
                        res.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
          deleteFiles = (answer == JOptionPane.YES_OPTION)?true:false;
          if (deleteFiles)
            deleteFiles(new File(expDirLCTSort));
          checkExportFiles = false;
        }
      }
    }
  }

  public void scanPerformed(ScanEvent se) {
    super.scanPerformed(se);
    // If the scan is not valid, error is already handled or there is no selected flags and no printing is needed - exit from this method 
    if (!se.isScanOk() || !idValid && !itemAlreadyScannedOut) {
      scanNotProcessed = true;
    }
    if (scanNotProcessed){
      // A dropped scan sends box 0 to the paternoster and, if one is configured, the sorting error
      // box to Carbus.
      PaterNosterInterface.getInstance().deliverTrayPosition(0, "", false, false);
      if(ABSSettings.getWorkstationSettings().getRsSortingErrorBoxNumber() != null){
        carbusProcessBoxNumber(ABSSettings.getWorkstationSettings().getRsSortingErrorBoxNumber());
      }
      return;
    }
    try {
      // Export uses the last URI from getURI and runs only for processed scans outside late mode
      // when the path check succeeded.
      if (uriScanInfo!=null && getMode() != MODE_LATE && export) {
          ProxyAppServer.getInstance().getPWBMgr().exportLCTSort(uriScanInfo, expDirLCTSort, charset);
      }
    } catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, e.getMessage());
    }
  }
  
  protected void clearIDCode(){
    // keep the scan field while SorTexx is waiting for its sensors
    if(tcpSorTexx != null && tcpSorTexx.isWaitingForSensors()) return;
    super.clearIDCode();
  }

  /**
   * Enables the "SorTexx Sensor Pressed" button and disables the confirmation mode 
   * button and {@link #actionQuit} while the machine waits for the sensor status.
   * @see ISorTexxWaitForSensorListener#startWaitingForSensors()
   */
  public void startWaitingForSensors() {
    // btnSorTexxSensorPressed is used without a null check, so this callback relies on the sensor
    // button existing. SorTexx can start waiting only after sorTexxOpen succeeded and registered
    // this listener.
    btnSorTexxSensorPressed.setEnabled(true);
    if(btnSorTexxConfirmationMode != null) btnSorTexxConfirmationMode.setEnabled(false);
    actionQuit.setEnabled(false);

  }
/**
 * Disables the "SorTexx Sensor Pressed" button, enables the confirmation mode button 
 * and {@link #actionQuit} again and clears the scan field.  
 * @see ISorTexxWaitForSensorListener#stopWaitingForSensors()
 */
  public void stopWaitingForSensors() {
    btnSorTexxSensorPressed.setEnabled(false);
    if(btnSorTexxConfirmationMode != null) btnSorTexxConfirmationMode.setEnabled(true);
    actionQuit.setEnabled(true);    
    // Waiting has ended by now, so clearIDCode is no longer skipped.
    clearIDCode();

  }
  
  /**
   * Prints the reports in a separate thread.
   */
  public void printReport(ArrayList<ClientDeliveryNote> cdns, boolean printDeliveryNotes, boolean printCustomerStickers) {
    // Printing runs on its own thread so that the scan screen stays responsive.
    new PrintThread(this, cdns, printDeliveryNotes, printCustomerStickers).start();
  }

  /**
   * Open communication with Carbus rs485 card
   */
  private void carbusOpen() {
    if(!hasCarbus) return;
    // Carbus is opened only when the IP address, port and rack number are all configured.
    if(ABSSettings.getWorkstationSettings().getRsSortingIPAddress() == null || 
       ABSSettings.getWorkstationSettings().getRsSortingPortNumber() == null || 
       ABSSettings.getWorkstationSettings().getRsSortingRackNumber() == null) return;
    // As with SorTexx, the flag is set before the attempt and cleared on failure.
    // carbusProcessBoxNumber checks it before every send.
    carbusCommunicationOk = true;
    try {
      tcpCarbus = new TCPCarbus();
      tcpCarbus.openReader(ABSSettings.getWorkstationSettings().getRsSortingIPAddress(), ABSSettings.getWorkstationSettings().getRsSortingPortNumber());
    } catch (ABSSocketException ase) {
      tcpCarbus = null;
      carbusCommunicationOk = false;
      ExceptionHandler.handleWithLogOnly(ase, ase.getMessage());
    }
  }
  
  /**
   * Close communication with Carbus rs485 card
   */
  private void carbusClose() {
    if(!carbusCommunicationOk) return;
    if(tcpCarbus != null){
      try {
        tcpCarbus.closeReader();
      } catch (ABSSocketException ase) {
        ExceptionHandler.handleWithLogOnly(ase, ase.getMessage());
      }
    }
  }

  private void carbusProcessBoxNumber(int boxNumber) {
    if(!carbusCommunicationOk) return;
      try {
        tcpCarbus.sendMessageToReader(ABSSettings.getWorkstationSettings().getRsSortingRackNumber(), boxNumber);
      } catch (ABSSocketException ase) {
        ExceptionHandler.handleWithLogOnly(ase, ase.getMessage());
      }
  }

  /**
   * Calls the super method and sets the count fields.
   * @param panel panel whose fields are cleared
   */
  protected void clearAllFields(JPanel panel){
    super.clearAllFields(panel);
    txtBatchTotal.setText(String.valueOf(countInfo.getBatchTotal()));
    txtDayTotal.setText(String.valueOf(countInfo.getDayTotal()));
  }

}
