/*
 * Provides a scan screen for receiving bags: the operator picks an optional pickup route and a
 * pickup date, then scans bag tag codes. Each scan goes to scanPerformed, which asks the server
 * for the bag's data for that code, date and route. The screen shows the customer, department,
 * consolidation point, route, day and priority, and may send the priority to a digital output
 * card. It then plays a good or error sound and, on success, reports the receive scan back to the
 * server. The hidden date field holds the pickup date used in every server call.
 * changeAlreadyAccepted decides whether a date change must be confirmed first.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.delivery.JABSRouteSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JScanButton;
import obvatia.scan.JSortInfo;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSConveyerBelt;
import obvatia.util.ABSFolders;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ReceiveBagsForm extends JGenericScanPanel {

  /**
   * initControls loads this bundle again for itself before it reads any text, so the controls do
   * not depend on this initializer.
   */
  private ABSResourceBundle res = ABSResourceBundle.getBundle("BagTag_Res");

  private JLabel lblPickUpRoute;
  private JLabel lblPickUpDate;
  protected JABSRouteSearchField srfPickUpRoute;
  /**
   * Shows the date held in dfHiddenDate. Every read and write of the pickup date goes through the
   * hidden field.
   */
  private JABSRedisplayDate dfPickUpDate;
  private JABSDateField dfHiddenDate;
  private JScanButton btnEarlier;
  private JScanButton btnLater;

  private JABSFaddingLabel titleBagTag;
  private ABSGridBagPanel gridBagPanel;
  private JLabel lblRoute;
  private JABSRedisplayField txtRoute;
  private JLabel lblCustomer;
  private JABSRedisplayCustomer txtCustomer;
  private JABSButton btnInfo;
  private JLabel lblDepartment;
  private JABSRedisplayField txtDepartment;
  private JLabel lblConsPoint;
  private JABSRedisplayField txtConsPoint;
  private JLabel lblDay;
  private JABSRedisplayField txtDay;
  private JLabel lblTotalBags;
  private JABSRedisplayField txtTotalBags;
  private JABSFaddingLabel titlePriority;
  private JSortInfo txtPriorityAndDay;


  private JScanButton btnChangeRoute;
  private JScanButton btnPrintBagTag;
  private JScanButton btnQuit;

  /**
   * True while the layout is in its no-info-button arrangement. addInfoBtn compares against it to
   * skip relayouts that would change nothing.
   */
  private boolean saveInfo;

  private Date currentDate;

  private Customer customer;

  private JDialog printBagTagDialog;
  /**
   * Set once the operator has confirmed a pickup date change, so later steps skip the dialog. Scan
   * start, a successful quit, printing and clearing the route reset it.
   */
  private boolean changeAlreadyAccepted;

  /**
   * Static, so every instance shares it. It is only set in the constructor when the workstation
   * has a digital output card number above zero, the same condition actionJensenOutput checks.
   */
  private static ABSConveyerBelt absConveyerBelt;
  Workstation workstation;

  /**
   * Priority of the last accepted scan, used as the conveyor output value. Zero or below means no
   * output is sent.
   */
  private int prioNum;
  private int settingConveyerBeltDelay;

  public ReceiveBagsForm(Frame f) throws Exception {
    super(f,KeyEvent.VK_END);
    // jbInit places controls such as txtCustomer and txtPriorityAndDay that initControls creates,
    // so those must already exist at this point.
    jbInit();

    addToToolBar(btnPrintBagTag);
    addToToolBar(Box.createHorizontalGlue());
    addToToolBar(btnQuit);
    addToToolBar(btnChangeRoute);

    ArrayList uniqueIdConfigurations = ProxyAppServer.getInstance().getConfigurationMgrHelper().
      getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 8);

    IDCodeField.setUniqueIdConfigurations(uniqueIdConfigurations);
    setCountScans(true);

    //JensenCard
    workstation=ABSSettings.getWorkstationSettings();
    // Conveyor setup happens only for a positive card number. If the delay setting cannot be read,
    // the delay falls back to 0 and the error is reported, but construction goes on.
    if (workstation.getDigitalOutputCardNumber() > 0) {
      absConveyerBelt=ABSConveyerBelt.getInstance(ABSFolders.getInstance().getBinFolder());
      try {
        settingConveyerBeltDelay=ProxyAppServer.getInstance().getIntegerSettingValue("CONVEYERBELTDELAY");
      }
      catch (Exception e) {
        settingConveyerBeltDelay=0;
        ExceptionHandler.handle(e);
      }
    }
  }

  /**
   * scanPerformed holds its result in a BagTagScanInfo variable, so Java picks the BagTagScanInfo
   * overload below and this one is not reached from there.
   */
  protected void actionIDCodeScanned(UniqueItemScanInfo bagTagScanInfo) throws Exception {
  }

  protected void actionIDCodeScanned(BagTagScanInfo bagTagScanInfo) throws Exception {
    if(bagTagScanInfo == null)
      return;

    customer = null;
    // A customer is only built when the scan carries a positive customer number. Otherwise null is
    // passed on, which empties the customer display.
    if(bagTagScanInfo.getCustomerNumber() > 0) {
      customer = new Customer(bagTagScanInfo.getCustomerID());
      customer.setNumber(bagTagScanInfo.getCustomerNumber());
      customer.setName(bagTagScanInfo.getCustomerName());
    }

    txtCustomer.setCustomer(customer);

    // The info button is shown only when the customer field shows the user-info colour and a
    // customer exists. Row 3 matches the customer row that jbInit builds: title on 1, priority on
    // 2, customer on 3.
    if(txtCustomer.getBackground() == ABSSettings.COLOR_USERINFO && customer != null) {
      addInfoBtn(true, 3);
    }
    else {
      addInfoBtn(false, 3);
    }

    // A department number of 0 or less leaves the department field blank rather than showing "0".
    if(bagTagScanInfo.getDepartmentNumber() > 0) {
      txtDepartment.setText(String.valueOf(bagTagScanInfo.getDepartmentNumber()), bagTagScanInfo.getDepartmentDescription());
    }
    else
      txtDepartment.setText("");


    txtConsPoint.setText(String.valueOf(bagTagScanInfo.getDipNr()), bagTagScanInfo.getDipDescription());
    txtDay.setText(bagTagScanInfo.getDay());
    txtPriorityAndDay.setBackground(bagTagScanInfo.getRouteColor());
    // A route text colour code of 0 gives black text, and any other value gives white.
    txtPriorityAndDay.setForeground(bagTagScanInfo.getRouteTextColor() == 0 ? Color.BLACK : Color.WHITE);


    txtRoute.setText(String.valueOf(bagTagScanInfo.getRouteNumber()), bagTagScanInfo.getRouteDesc());
    // The priority box shows the priority, the day and the packing deadline. A null day or
    // deadline is shown as an empty string.
    txtPriorityAndDay.setText(String.valueOf(bagTagScanInfo.getPriority()),
      (bagTagScanInfo.getDay()!= null? bagTagScanInfo.getDay():""),
      (bagTagScanInfo.getRoutePackingDeadLine()!= null ? String.valueOf(bagTagScanInfo.getRoutePackingDeadLine()): "") );

    prioNum=bagTagScanInfo.getPriority();
    // Runs last, after the display is filled. A conveyor failure thrown here reaches the inner
    // catch in scanPerformed, which marks the scan as failed even though the fields were already
    // set.
    actionJensenOutput();
  }

  protected void scanStart() {
    // Clears the result fields before each new scan, so a failed lookup never leaves the previous
    // bag's data on screen.
    clearAllFields(contentPanel);
    changeAlreadyAccepted = false;
  }

  protected void scanEnd() {
  }

  protected boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception {
    return true;
  }

  /**
   * Always accepts, so in scanPerformed only a null server result rejects a scan at this step.
   */
  protected boolean validateUniqueItem(BagTagScanInfo newBagTagScanInfo) throws Exception {
    return true;
  }

  protected void initControls() {
    super.initControls();

    res = ABSResourceBundle.getBundle("BagTag_Res");

    lblPickUpRoute = new JLabel();
    lblPickUpRoute.setText(res.getString("lblPickUpRoute_Text"));


    srfPickUpRoute = new JABSRouteSearchField();
    srfPickUpRoute.setFilterForActive(true);
    srfPickUpRoute.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        actionRouteSelected();
      }
    });

    lblPickUpDate = new JLabel();
    lblPickUpDate.setText(res.getString("lblPickUpDate_Text"));

    dfPickUpDate = new JABSRedisplayDate(4);
    dfHiddenDate = new JABSDateField();
    dfPickUpDate.setRedisplayFor(dfHiddenDate);
    // The hidden date starts at today. Later starts disabled below because the date can never move
    // past today.
    currentDate = new Date(System.currentTimeMillis());
    dfHiddenDate.setDate(currentDate);

    lblPickUpDate.setLabelFor(dfPickUpDate);


    // Earlier steps the date back by one day and Later forward by one. Both go through
    // SelectDateAction with steps of -1 and +1.
    btnEarlier = new JScanButton(KeyEvent.VK_LEFT,res.getString("Earlier"), new SelectDateAction(-1));
    btnEarlier.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/prior.gif"));
    btnEarlier.setText(res.getString("Earlier"));


    btnLater = new JScanButton(KeyEvent.VK_RIGHT,res.getString("Later"), new SelectDateAction(1));
    btnLater.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif"));
    btnLater.setText(res.getString("Later"));
    btnLater.setEnabled(false);

    titleBagTag = new JABSFaddingLabel();
    titleBagTag.setText(res.getString("titleBagTag_Text"));

    titlePriority = new JABSFaddingLabel();
    titlePriority.setText(res.getString("titlePriority_Text"));

    txtPriorityAndDay = new JSortInfo();

    lblCustomer = new JLabel();
    lblCustomer.setText(res.getString("lblCustomer_Text"));

    txtCustomer = new JABSRedisplayCustomer(parentFrame, "ReceiveBags");

    btnInfo = new JABSButton(true);
    btnInfo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/info.gif"));
    btnInfo.setPreferredSize(ABSGridBagPanel.TOUCH_FIELD);
    btnInfo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        txtCustomer.showManualInfo(customer);
      }
    });

    lblDepartment = new JLabel();
    lblDepartment.setText(res.getString("lblDepartment_Text"));

    txtDepartment = new JABSRedisplayField();

    lblConsPoint = new JLabel();
    lblConsPoint.setText(res.getString("lblConsPoint_Text"));

    txtConsPoint = new JABSRedisplayField();

    lblRoute = new JLabel();
    lblRoute.setText(res.getString("lblRoute_Text"));

    txtRoute = new JABSRedisplayField();

    lblDay = new JLabel();
    lblDay.setText(res.getString("lblDay_Text"));

    txtDay = new JABSRedisplayField();

    lblTotalBags = new JLabel();
    lblTotalBags.setText(res.getString("lblTotalBags_Text"));

    txtTotalBags = new JABSRedisplayField();

    btnPrintBagTag = new JScanButton(KeyEvent.VK_F2, res.getString("btnPrintBagTag"),
      new PrintBagTagAction());
    btnPrintBagTag.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printgrid.gif"));
    btnPrintBagTag.setEnabled(true);

    btnQuit = new JScanButton(KeyEvent.VK_F9, res.getString("btnQuit"),
      new QuitAction());
    btnQuit.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
    btnQuit.setEnabled(true);

    btnChangeRoute = new JScanButton(KeyEvent.VK_F10, res.getString("btnChangeRoute"),
      new ChangeRouteAction());
    btnChangeRoute.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
    btnChangeRoute.setEnabled(true);

  }

  protected JPanel getHeaderPanel() {
    JPanel hPanel = new JPanel();
    hPanel.setLayout(new BorderLayout());
    hPanel.add(titleLabel, BorderLayout.NORTH);
    ABSGridBagPanel gridBagPanelHeader = new ABSGridBagPanel();

    // Layout: row 1 holds the route label and a field spanning 4 columns. Row 2 holds Earlier at
    // column 2, the date at columns 3 to 6 and Later at column 7. The post-increment on the title
    // line puts the title on row 3 and the ID code panel on row 4.
    int lineNo = 1;
    gridBagPanelHeader.addComponent(lblPickUpRoute,lineNo, 1,1,1);
    gridBagPanelHeader.addComponent(srfPickUpRoute, lineNo, 2, 4, 1);
    lineNo++;

    gridBagPanelHeader.addComponent(lblPickUpDate,lineNo, 1, 1, 1);
    gridBagPanelHeader.addComponent(btnEarlier,lineNo, 2, 1, 1);
    gridBagPanelHeader.addComponent(dfPickUpDate,lineNo, 3, 4, 1);
    gridBagPanelHeader.addComponent(btnLater,lineNo, 7, 1, 1);
    lineNo++;


    gridBagPanelHeader.addFilledComponent(titleBagTag,lineNo++, 1, 7, 1, 2);
    gridBagPanelHeader.addFilledComponent(IDCodePanel, lineNo, 1, 7, 1, 2);
    hPanel.add(gridBagPanelHeader, BorderLayout.PAGE_END);

    // The component beside the ID code is optional. With null, the east side of the header stays
    // empty.
    Component rigthComponent = getComponentNextToIdCode();
    if(rigthComponent != null)
      hPanel.add(rigthComponent, BorderLayout.EAST);

    return hPanel;
  }

  private void jbInit() {

    gridBagPanel = new ABSGridBagPanel();
    int lineNo = 1;
    gridBagPanel.addFilledComponent(titlePreviousScan, lineNo, 1, 4, 1, 2);
    gridBagPanel.addFilledComponent(titlePriority, lineNo, 5, 2, 1, 2);

    lineNo++;
    gridBagPanel.addFilledComponent(txtPriorityAndDay, lineNo, 5, 2, 5, 1);

    lineNo++;
    gridBagPanel.addComponent(lblCustomer, lineNo, 1);

    // Setting this to true first makes the following addInfoBtn(false, ...) call do its work, so
    // the customer field gets LONG_FIELD and its 3-column span on row 3.
    saveInfo = true;
    addInfoBtn(false, lineNo);
    // Adds txtCustomer on the same row and span as addInfoBtn just did. Swing drops a component
    // from its container before adding it again, so it appears only once.
    gridBagPanel.addFilledComponent(txtCustomer, lineNo, 2, 3, 1, 2);

    lineNo++;
    gridBagPanel.addComponent(lblDepartment, lineNo, 1);

    txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    gridBagPanel.addFilledComponent(txtDepartment, lineNo, 2, 3, 1, 2);

    lineNo++;
    gridBagPanel.addComponent(lblConsPoint, lineNo, 1);

    txtConsPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    gridBagPanel.addFilledComponent(txtConsPoint, lineNo, 2, 3, 1, 2);

    lineNo++;
    gridBagPanel.addComponent(lblRoute, lineNo, 1);

    txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    gridBagPanel.addFilledComponent(txtRoute, lineNo, 2, 3, 1, 2);

    lineNo++;
    gridBagPanel.addComponent(lblDay, lineNo, 1);

    txtDay.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

    gridBagPanel.addComponent(txtDay, lineNo, 2);
    gridBagPanel.addComponent(lblTotalBags, lineNo, 3);

    gridBagPanel.addFilledComponent(txtTotalBags, lineNo, 4, 1, 1, 2);

    lineNo++;

    contentPanel.setLayout(new BorderLayout());

    JPanel innerPanel = new JPanel();
    innerPanel.setLayout(new BorderLayout());
    innerPanel.add(gridBagPanel, BorderLayout.CENTER);

    contentPanel.add(innerPanel, BorderLayout.NORTH);
  }

  private class QuitAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      actionQuit();
    }
  }

  private class PrintBagTagAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      actionPrintBagTag();
    }
  }

  /**
   * Runs the quit dialog, then moves focus to the route field so the operator can pick a new
   * route.
   */
  private class ChangeRouteAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      actionQuit();
      srfPickUpRoute.grabFocus();

    }
  }

  protected void actionJensenOutput() throws Exception {
    // Sends nothing without an output card or without a positive priority. A return value of 1
    // from setJensenOutput is turned into an exception for the caller.
    if (workstation.getDigitalOutputCardNumber()>0 && prioNum > 0) {
      absConveyerBelt.setParameter(
              workstation.getDigitalOutputNumberOfCards(),
              workstation.getDigitalOutputCardNumber(),
              workstation.getDigitalOutputPortNumber(),
              prioNum,
              settingConveyerBeltDelay);
      int i=absConveyerBelt.setJensenOutput();
      if (i==1)
        throw new Exception("ConveyerBelt error!");
    }
  }

  protected void actionQuit() {
    // showConfirmDialog returns 0 for the Yes option, so any other answer, including closing the
    // dialog, cancels.
    boolean ok = 0 == JOptionPane.showConfirmDialog(getParentFrame(),
            res.getString("msgQuit"), res.getString("msgQuestion"),
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if(!ok)
      return;

    try {
      // Tells the server the bag tag scan session is over for the current pickup date and this
      // workstation. The confirmation flag is reset only when the call succeeds.
      ProxyAppServer.getInstance().getScanMgr().quitScanBagTag(ABSUtil.fromDateToLong(dfHiddenDate.getSQLDate()),
          ABSSettings.getWorkstationSettings().getID());

      changeAlreadyAccepted = false;
    }
    catch(Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

  protected void actionPrintBagTag() {
    // Disposes any earlier dialog first, so this form keeps at most one print dialog open.
    if(printBagTagDialog != null)
      printBagTagDialog.dispose();
    try {
      printBagTagDialog = new PrintBagTagDialog(getParentFrame());
    }
    catch(Exception ex) {
      ExceptionHandler.handle(ex);
    }

    changeAlreadyAccepted = false;
  }

  protected void actionChangeRoute() {

  }

  /**
   * No-op when the requested arrangement is already in place. With the button, the customer field
   * spans 2 columns and the button sits in column 4. Without it, the field spans 3 columns and the
   * button is removed.
   */
  private void addInfoBtn(boolean addInfo, int lineNo) {
    if (addInfo == saveInfo)
      return;

    saveInfo = addInfo;

    gridBagPanel.remove(txtCustomer);
    gridBagPanel.remove(btnInfo);
    if(addInfo) {
      txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
      gridBagPanel.addFilledComponent(txtCustomer, lineNo, 2, 2, 1, 2);
      gridBagPanel.addAnchoredComponent(btnInfo, lineNo, 4, 13);
    }
    else {
      gridBagPanel.addFilledComponent(txtCustomer, lineNo, 2, 3, 1, 2);
      txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    }
    repaint();
  }

  /**
   * Synchronized, so scans are handled one at a time. processing stays true for the whole
   * handling, and the finally block always restarts the timer and clears processing, even after an
   * exception.
   */
  public synchronized void scanPerformed(ScanEvent se) {
    try {
      txtMessageArea.setText("");
      processing = true;
      scanStart();
      IDCodeField.setEditable(false);
      messageFlagPane.setVisible(false);
      // A scan the scanner itself rejected skips the server lookup and goes straight to the error
      // branch.
      boolean scanOk = se.isScanOk();
      BagTagScanInfo uisi = null;
      if(scanOk) {
        try {
          uisi = ProxyAppServer.getInstance().getScanMgr().getBagTagInfoForReceiveScan(se.getIDCode(),
            ABSUtil.fromDateToLong(dfHiddenDate.getSQLDate()), (Route) srfPickUpRoute.getPersistentObject());
          if(uisi == null || !validateUniqueItem(uisi)) {
            scanOk = false;
          }
          else {
            actionIDCodeScanned(uisi);
          }
        }
        catch(Exception ex) {
          processException(ex);
          scanOk = false;
        }
      }  // end of if(scanOk) {

      if(scanOk) {
          SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());
          IDCodePanel.setBackground(ABSScanSettings.COLOR_OK);
          txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
          prevIDCode = se.getIDCode();
          titlePreviousScan.setText(res.getString("titlePreviousScan_Text")+" "+prevIDCode);

          // A bag with no pickup route is still accepted, but a warning is shown in the message
          // area.
          if(uisi.getPickUpRouteID() <= 0) {
            txtMessageArea.setText(res.getString("msgUnexpectedCustomer"));
          }

          // The server's count does not include this bag, so it is shown plus one. For example, 4
          // earlier bags display as 5.
          txtTotalBags.setText(String.valueOf(uisi.getTotalBags() + 1));

          // MyThread.start is an ordinary method here, so the receive call runs in the current
          // thread before scanPerformed returns.
          new MyThread(uisi).start();
      } // end of if(scanOk)
      else {
          clearAllFields(contentPanel);
          SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound());
          IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
          txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
          // The scanner's error text is shown only when the scan event itself failed. Server
          // rejections leave whatever processException wrote, or an empty area.
          if(!se.isScanOk()) {
            txtMessageArea.setText(se.getErrorMessage());
          }
      } // end of else
    }
    catch(Exception ex) {
        processException(ex);
        SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound());
        IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
        txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
    }
    finally {
        timer.start();
        processing = false;
    }
  }

  private void actionRouteSelected() {
    // With a route chosen, the date is tied to the route's driving day. Without one, the date goes
    // back to today and manual stepping is allowed again.
    Route pickUpRoute = (Route)srfPickUpRoute.getPersistentObject();

    if(pickUpRoute != null) {

      int routeDay = pickUpRoute.getDrivingDay().getDayNumber();

      int todayDay = ABSUtil.getABSDayOfWeek(new Date(System.currentTimeMillis()));
      int diff = todayDay - routeDay;
      // diff is today minus the route's driving day, wrapped into 0..6 and negated, so the date
      // never moves forward past today. Example: today day 5, route day 2 gives diff 3 and a date
      // 3 days back; today day 2, route day 5 gives diff -3, which wraps to 4 days back.
      Date pickUpDate = ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), (-1) * ((diff + 7) % 7));

      // Both step buttons are disabled, so the route-derived date cannot be changed by hand until
      // the route is cleared.
      btnEarlier.setEnabled(false);
      btnLater.setEnabled(false);
      dfHiddenDate.setDate(pickUpDate);
    }
    else {
      dfHiddenDate.setDate(new Date(System.currentTimeMillis()));
      btnEarlier.setEnabled(true);
      btnLater.setEnabled(false);
      changeAlreadyAccepted = false;
    }
  }

  /**
   * Disposes and forgets the print dialog before the base class tears the form down.
   */
  public boolean actionDestroy() {
    if(printBagTagDialog != null) {
      printBagTagDialog.dispose();
      printBagTagDialog = null;
    }
    return super.actionDestroy();
  }

  protected class SelectDateAction extends AbstractAction {
    /**
     * Number of days added per press. It is negative for Earlier and positive for Later.
     */
    private int dayStep;

    private SelectDateAction(int dayStep) {
      this.dayStep = dayStep;
    }

    public void actionPerformed(ActionEvent e) {
      // Only the first date change asks for confirmation. Once accepted, further steps go through
      // silently until something resets the flag.
      if(!changeAlreadyAccepted) {
        boolean ok;
        ok = 0 == JOptionPane.showConfirmDialog(getParentFrame(),
          res.getString("msgChangePickupDate"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if(!ok) {
          return;
        }
        changeAlreadyAccepted = true;
      }


      currentDate = dfHiddenDate.getSQLDate();
      dfHiddenDate.setDate(ABSUtil.getDatePlusDays(dfHiddenDate.getSQLDate(), dayStep));
      // Keeps the date within today minus 6 through today. For example, starting from today, six
      // presses of Earlier reach today minus 6. At that point the date is no longer after today
      // minus 6, so Earlier turns off, while Later stays on because the date is before today.
      btnLater.setEnabled(ABSUtil.compareSQLDates(dfHiddenDate.getSQLDate(), new Date(System.currentTimeMillis())) < 0);
      btnEarlier.setEnabled(ABSUtil.compareSQLDates(dfHiddenDate.getSQLDate(), ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -6)) > 0);
    }
  }
  /**
   * Holds the accepted scan's info until start sends it to the server. Errors are reported with
   * their message instead of being thrown back to the scan handling.
   */
  private class MyThread {
      BagTagScanInfo uisi;
      MyThread(BagTagScanInfo uisi) {
          this.uisi = uisi;
      }

      public void start() {
          try {
              ProxyAppServer.getInstance().getScanMgr().processBagTagReceiveScan(uisi);
          }
          catch(Exception ex) {
              ExceptionHandler.handle(ex, ex.getMessage());
          }
      }
  }

}
