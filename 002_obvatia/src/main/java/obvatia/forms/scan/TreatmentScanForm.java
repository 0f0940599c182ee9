/*
 * Lets an operator scan a unique item, see where it belongs, register one or more treatments on it
 * and print a treatment certificate. A scan runs through the inherited scan handling, which this
 * class hooks into. `scanStart` disables the buttons. `processScan` may ask for confirmation.
 * `actionIDCodeScanned` fills the read-only fields. `scanPerformed` turns a successful scan into
 * the `waitingForAction` state. `scanEnd` then sets the buttons, loads the item's treatment types
 * and, if there are any, opens the registration dialog by itself. `actionRegisterTreatment` joins
 * the type IDs, runs `RegisterTreatmentScanDialog`, sends the registered treatments to the scan
 * manager and shows the last one. Its `finally` resets the form through `actionDialogClosed`.
 * Printing runs the certificate report on a background thread, using the last registered
 * treatment.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JScanButton;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSelectDateField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Scan panel whose shared flags (`waitingForAction`, `scanOk`, `autoReopen`, `lastTreatment`)
 * carry state between the scan callbacks, the button actions and the registration dialog.
 */
public final class TreatmentScanForm extends JGenericScanPanel
{
    /**
     * True from a successful scan until register, cancel or dialog close. `scanEnd` uses it to
     * choose which buttons are enabled, and `clearIDCode` uses it to decide where focus goes.
     */
    private boolean waitingForAction = false;
    /**
     * Per-scan result flag. It is cleared before the inherited scan handling runs and read right
     * after, so it stays true only if `actionIDCodeScanned` set it and `processScan` did not clear
     * it.
     */
    private boolean scanOk;
    /**
     * Last treatment returned by the registration dialog. Print is enabled only when this is
     * non-null and no scan is waiting, and its ID goes into the report parameters.
     */
    private TreatmentType lastTreatment = null;
    private ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentScan_Res");
    /**
     * Report file opened by `MyThread` for the certificate.
     */
    private String reportName = "TreatmentCertification.rpt";

    private JABSFaddingLabel[] titleGroup;

    private JLabel lblCustomer;
    private JABSRedisplayCustomer txtCustomer;
    private JLabel lblDepartment;
    private JABSRedisplayField txtDepartment;
    private JLabel lblWearer;
    private JABSRedisplayField txtWearer;
    private JLabel lblRouteDate;
    private JABSRedisplayField txtRoute;
    private JABSRedisplayDate txtRouteDate;

    private JLabel lblBatchNumber;
    private JABSStringTextField txtBatchNumber;
    private JLabel lblTreatmentDate;
    private JABSSelectDateField dfTreatmentDate;
    private JLabel lblLastTreatment;
    private JABSRedisplayField txtLastTreatment;

    private JLabel lblProduct;
    private JABSRedisplayField txtProduct;
    private JLabel lblSize;
    private JABSRedisplayField txtSize;
    private JLabel lblWashProcess;
    private JABSRedisplayField txtWashProcess;
    private JLabel lblLastStay;
    private JABSRedisplayField txtLastStay;


    private JScanButton btnRegisterTreatment;
    private JScanButton btnCancelScan;
    private JScanButton btnPrint;
    /**
     * Read once from the `SCANBYROUTE` setting. It stays false if that read fails.
     */
    private boolean scanByRoute = false;
    private Color defaultBkColor;

    private RegisterTreatmentScanDialog dialogRegisterTreatment;

    /**
     * Treatment types of the current item, reloaded in each `scanEnd`. A non-empty list triggers
     * the automatic opening of the registration dialog.
     */
    ArrayList uniqueItemTreatmentTypes = null;

    /**
     * Guards against reopening the dialog in a loop. `scanStart` sets it, and
     * `actionRegisterTreatment` clears it before its `finally` calls `actionDialogClosed`, which
     * calls `clearIDCode` and then `scanEnd`. With the flag false, that `scanEnd` does not open
     * the dialog again.
     */
    boolean autoReopen = true;
    /**
     * Handed to every new `RegisterTreatmentScanDialog` at construction. It is null unless
     * `setKeptValues` was called.
     */
    private HashMap<String, HashMap<String, Object>> keptValues = null;

    public TreatmentScanForm(Frame f) throws Exception
    {
        super(f, 25);
        // `initialize` must run first: `jbInit` lays out the components it creates, and the
        // toolbar calls below add its buttons.
        initialize();
        jbInit();

        addToToolBar(btnRegisterTreatment);
        addToToolBar(btnCancelScan);

        // The glue takes the free toolbar width, which pushes the print button to the far end.
        addToToolBar(Box.createHorizontalGlue());

        addToToolBar(btnPrint);

        try
        {
            scanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
        }
        catch(Exception ex)
        {
            // The message area names the setting that could not be read, and the error is only
            // logged, so the form still opens with route display off.
            txtMessageArea.setText(res.getString("txtMessageArea_Text")+" "+
                    "SCANBYROUTE"+" "+res.getString("txtMessageArea_Text1"));
            ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
        }

        // Nothing can be registered, cancelled or printed before the first scan.
        btnRegisterTreatment.setEnabled(false);
        btnCancelScan.setEnabled(false);
        btnPrint.setEnabled(false);
        
        try{
        	//Reinitialize the configuration
            ArrayList config = ProxyAppServer.getInstance().getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 1);
            // ID configurations of kinds 1 and 6 are merged into one list for the ID field. If any
            // call here throws, `setUniqueIdConfigurations` is skipped and the exception is
            // dropped.
            config.addAll(ProxyAppServer.getInstance().getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 6));
            IDCodeField.setUniqueIdConfigurations(config);
        }
        catch(Exception e){
        }
    }

    protected void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo) throws Exception
    {
        scanOk = true;

        // The route text is shown only in scan-by-route mode and only when the item has a planned
        // out-route number other than -1. Otherwise the standard message is shown.
        if(scanByRoute && uniqueItemScanInfo.getPlannedOutRouteNumber() != -1)
        {
            txtMessageArea.setText(res.getString("txtMessageArea_Text3")+uniqueItemScanInfo.getPlannedOutRouteNumber()+" "+
                    uniqueItemScanInfo.getPlannedOutRouteDescription()+" "+
                    uniqueItemScanInfo.getPlannedOutDayOfWeek());
        }
        else
        {
            txtMessageArea.setText(res.getString("txtMessageArea_Text2"));
        }

        // The three fields are cleared first, so an item without a customer, department or wearer
        // does not keep the previous item's values. For example, a department ID of -1 leaves the
        // department field empty.
        txtCustomer.setText("");
        txtDepartment.setText("");
        txtWearer.setText("");

        Customer customer = null;
        // A customer is built only for a positive customer number. Otherwise null is passed, which
        // leaves the customer field without a customer.
        if(uniqueItemScanInfo.getCustomerNumber() > 0)
        {
            customer = new Customer(uniqueItemScanInfo.getCustomerID());
            customer.setNumber(uniqueItemScanInfo.getCustomerNumber());
            customer.setName(uniqueItemScanInfo.getCustomerName());
        }
        txtCustomer.setCustomer(customer);

        if(uniqueItemScanInfo.getDepartmentID() != -1)
        {
            txtDepartment.setText(uniqueItemScanInfo.getDepartmentNumber()+"",
                uniqueItemScanInfo.getDepartmentDescription());
        }

        // Pool items, and items whose wearer number is -1, show no wearer.
        if(uniqueItemScanInfo.isPoolItem() || uniqueItemScanInfo.getWearerConsNumber() == -1)
        {
            txtWearer.setText(null);
        }
        else
        {
            txtWearer.setText(uniqueItemScanInfo.getWearerConsNumber()+"",
                    uniqueItemScanInfo.getWearerConsDescription());
        }

        // The route and its date are filled only for a positive planned out-route ID. Otherwise
        // both are cleared.
        if(uniqueItemScanInfo.getPlannedOutRouteID() > 0)
        {
            txtRoute.setText(uniqueItemScanInfo.getPlannedOutRouteNumber()+"");
            txtRouteDate.setDate(uniqueItemScanInfo.getOutRouteDate());
        }
        else
        {
            txtRoute.setText(null);
            txtRouteDate.setDate(null);
        }

        txtProduct.setText(uniqueItemScanInfo.getProductCode(), uniqueItemScanInfo.getProductDescription());

        txtSize.setText(uniqueItemScanInfo.getSizeCodeCrSticker(), uniqueItemScanInfo.getSizeDescription());

        // The wash process is blanked only when both sorting infos are null. If just one is null,
        // both are still passed to the two-part display.
        if(uniqueItemScanInfo.getSortingInfo1() == null && uniqueItemScanInfo.getSortingInfo2() == null)
        {
            txtWashProcess.setText(null);
        }
        else
        {
            txtWashProcess.setText(uniqueItemScanInfo.getSortingInfo1(), uniqueItemScanInfo.getSortingInfo2());
        }

        txtLastStay.setText(uniqueItemScanInfo.getStayDescription());
    }

    protected boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception
    {
        // Every scanned item is accepted here, so any rejection must come from the inherited
        // checks.
        return true;
    }

    /**
     * Synchronized so that the reset of `scanOk`, the scan and the check of `scanOk` run as one
     * step per instance.
     */
    public synchronized void scanPerformed(ScanEvent se)
    {
        scanOk = false;
        super.scanPerformed(se);
        if(scanOk)
        {
            waitingForAction = true;
        }
    }

    protected void scanStart()
    {
        btnRegisterTreatment.setEnabled(false);
        btnCancelScan.setEnabled(false);
        btnPrint.setEnabled(false);
        // Each new scan re-arms the automatic opening of the registration dialog.
        autoReopen = true;
    }

    protected void scanEnd()
    {
        // Nothing is updated while no item has been scanned.
        if( uniqueItemScanInfo != null){
            btnRegisterTreatment.setEnabled(waitingForAction);
            btnCancelScan.setEnabled(waitingForAction);
            // Example: just after a scan, `waitingForAction` is true, so register and cancel are
            // on and print is off. After the dialog closes it is false, so only print is on, and
            // only if a treatment was registered.
            btnPrint.setEnabled(!waitingForAction && lastTreatment != null);

            try{
                 uniqueItemTreatmentTypes = ProxyAppServer.getInstance().getScanMgr().getAllTreatmentTypesForUniqueItem(uniqueItemScanInfo.getId());
            }
            catch(Exception e){
                ExceptionHandler.handle(e);
            }
            // The dialog opens by itself only for an item that has at least one treatment type,
            // and only if `autoReopen` has not been cleared since `scanStart`.
            if( uniqueItemTreatmentTypes != null && !uniqueItemTreatmentTypes.isEmpty() && autoReopen)
                    actionRegisterTreatment();
        }
    }

    protected void processScan() throws Exception{
        // Stay 38: the item has already been treated, ask before processing it again
        if(uniqueItemScanInfo.getStayNr()== 38) {
            // A refusal skips the inherited processing and clears `scanOk`, so `scanPerformed`
            // does not enter the waiting state.
            if(showConfirmDialog(res.getString("msgAlreadyTreatment"), res.getString("titleWarning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)){
                super.processScan();
            }
            else scanOk = false;
        }
        else super.processScan();
    }

    private void initialize()
    {
        this.titleGroup = new JABSFaddingLabel[4];
        for (int i = 0; i < 3; i++)
        {
            this.titleGroup[i] = new JABSFaddingLabel();
        }

        // These two titles head the destination/treatment group and the item group in `jbInit`.
        titleGroup[0].setText(res.getString("title0"));
        titleGroup[1].setText(res.getString("title1"));

        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        // The customer field is given a dialog code derived from this panel's `dialogType`.
        txtCustomer = new JABSRedisplayCustomer(parentFrame, UniqueItem.getDialogCodeForScanType(dialogType));
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblDepartment = new JLabel();
        lblDepartment.setText(res.getString("lblDepartment_Text"));
        txtDepartment = new JABSRedisplayField();
        txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblWearer = new JLabel();
        lblWearer.setText(res.getString("lblWearerConsPoint_Text"));
        txtWearer = new JABSRedisplayField();
        txtWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        lblRouteDate = new JLabel();
        lblRouteDate.setText(res.getString("lblRouteDate_Text"));
        txtRoute = new JABSRedisplayField();
        txtRoute.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtRouteDate = new JABSRedisplayDate();
        txtRouteDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblBatchNumber = new JLabel();
        lblBatchNumber.setText(res.getString("lblBatchNumber_Text"));
        txtBatchNumber = new JABSStringTextField(15);
        txtBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblTreatmentDate = new JLabel();
        lblTreatmentDate.setText(res.getString("lblTreatmentDate_Text"));
        // Defaults to the date the form was built. It is not reset on later scans, so an
        // operator-chosen date stays for the following items.
        dfTreatmentDate = new JABSSelectDateField(new Date(System.currentTimeMillis()));
        dfTreatmentDate.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        lblLastTreatment = new JLabel();
        lblLastTreatment.setText(res.getString("lblLastTreatment_Text"));
        txtLastTreatment = new JABSRedisplayField();
        txtLastTreatment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblProduct = new JLabel();
        lblProduct.setText(res.getString("lblProduct_Text"));
        txtProduct = new JABSRedisplayField();
        txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblSize = new JLabel();
        lblSize.setText(res.getString("lblSize_Text"));
        txtSize = new JABSRedisplayField();
        txtSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblWashProcess = new JLabel();
        lblWashProcess.setText(res.getString("lblWashProcess_Text"));
        txtWashProcess = new JABSRedisplayField();
        txtWashProcess.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblLastStay = new JLabel();
        lblLastStay.setText(res.getString("lblLastStay_Text"));
        txtLastStay = new JABSRedisplayField();
        txtLastStay.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        // The F2, Escape and F9 keys trigger the same inner actions as the buttons.
        btnRegisterTreatment = new JScanButton(KeyEvent.VK_F2, res.getString("btnRegisterTreatment"), new RegisterTreatmentAction());
        btnRegisterTreatment.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/MoveRight.gif"));
        btnCancelScan = new JScanButton(KeyEvent.VK_ESCAPE, res.getString("btnCancelScan"), new CancelScanAction());
        btnCancelScan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
        btnPrint = new JScanButton(KeyEvent.VK_F9, res.getString("btnPrint"), new PrintAction());
        btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
    }

    private void jbInit()
    {
        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();

        int idx = 1;
        // Rows advance through `idx`. Columns 1 to 4 hold the item's destination on the left, and
        // columns 5 to 7 hold the batch, treatment date and last treatment on the right.
        gridBagPanel.addFilledComponent(titlePreviousScan, idx, 1, 4, 1, 2);
        gridBagPanel.addFilledComponent(titleGroup[0], idx, 5, 3, 1, 2);

        idx++;
        gridBagPanel.addComponent(lblCustomer, idx, 1, 1, 1);
        gridBagPanel.addFilledComponent(txtCustomer, idx, 2, 3, 1, 2);

        gridBagPanel.addFilledComponent(lblBatchNumber, idx, 5, 1, 1, 1);
        gridBagPanel.addFilledComponent(txtBatchNumber, idx, 6, 2, 1, 1);
        idx++;

        gridBagPanel.addComponent(lblDepartment, idx, 1, 1, 1);
        gridBagPanel.addFilledComponent(txtDepartment, idx, 2, 3, 1, 2);

        gridBagPanel.addFilledComponent(lblTreatmentDate, idx, 5, 1, 1, 1);
        gridBagPanel.addFilledComponent(dfTreatmentDate, idx, 6, 2, 1, 1);
        idx++;
        gridBagPanel.addComponent(lblWearer, idx, 1, 1, 1);
        gridBagPanel.addFilledComponent(txtWearer, idx, 2, 3, 1, 2);
        gridBagPanel.addFilledComponent(lblLastTreatment, idx, 5, 1, 1, 1);
        gridBagPanel.addFilledComponent(txtLastTreatment, idx, 6, 2, 1, 1);

        idx++;
        gridBagPanel.addComponent(lblRouteDate, idx, 1, 1, 1);
        gridBagPanel.addFilledComponent(txtRoute, idx, 2, 1, 1, 2);
        gridBagPanel.addFilledComponent(txtRouteDate, idx, 3, 2, 1, 2);
        idx++;

        gridBagPanel.addFilledComponent(titleGroup[1], idx, 1, 7, 1, 2);
        idx++;
        gridBagPanel.addComponent(lblProduct, idx, 1);
        gridBagPanel.addComponent(txtProduct, idx, 2, 3, 1, 17, 2, 0.5, 1.0);
        idx++;
        gridBagPanel.addComponent(lblSize, idx, 1, 1, 1);
        gridBagPanel.addComponent(txtSize, idx, 2, 3, 1, 17, 2, 0.5, 1.0);
        idx++;
        gridBagPanel.addComponent(lblWashProcess, idx, 1, 1, 1);
        gridBagPanel.addComponent(txtWashProcess, idx, 2, 3, 1, 17, 2, 0.5, 1.0);
        idx++;
        gridBagPanel.addComponent(lblLastStay, idx, 1);
        gridBagPanel.addComponent(txtLastStay, idx, 2, 3, 1, 17, 2, 0.5, 1.0);
        idx++;

        this.contentPanel.setLayout(new BorderLayout());
        // In `NORTH` the grid keeps its preferred height at the top instead of stretching over the
        // whole content area.
        this.contentPanel.add(gridBagPanel, BorderLayout.NORTH);
    }

    public boolean actionDestroy()
    {
        // The COM ports are closed and any registration dialog is disposed before the inherited
        // teardown runs.
        closeComports();

        if (dialogRegisterTreatment != null)
        {
            dialogRegisterTreatment.dispose();
        }
        txtCustomer.disposeInstructionsScreen();

        return super.actionDestroy();
    }

    private void actionRegisterTreatment()
    {
        try
        {
            // Cleared before anything can fail, so that the `scanEnd` reached through the
            // `finally` block never reopens the dialog.
            autoReopen = false;
            // The scanner ports are closed while the registration dialog is in use.
            IDCodeField.closeComPorts();
            btnRegisterTreatment.setEnabled(false);
            UniqueItem uniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(uniqueItemScanInfo.getId());

            StringBuffer str = null;
            // The treatment type IDs are joined with commas. For example, types with IDs 4, 7 and
            // 9 give "4,7,9". A null or empty list leaves `str` null, and the dialog then gets
            // null.
            if(uniqueItemTreatmentTypes != null){
                if(!uniqueItemTreatmentTypes.isEmpty()){
                    str = new StringBuffer();
                    {
                        int j = uniqueItemTreatmentTypes.size();                                           
                        for (int i = 0; i < j; i++)
                        {
                          str.append(((TreatmentType)uniqueItemTreatmentTypes.get(i)).getID());

                          if (i < j - 1)
                          {
                            str.append(",");
                          }
                        }
                      }
                }
            }

	    try{
                dialogRegisterTreatment = new RegisterTreatmentScanDialog(getParentFrame(), str!= null?str.toString():null ,null, null, keptValues, this);

                String b = null;
                // The batch number is passed only when the field is filled, otherwise null. The
                // server call below uses the same rule.
                if (txtBatchNumber.isFilled()) {
                    b = txtBatchNumber.getText();
                }
                dialogRegisterTreatment.setParameters(b, uniqueItemScanInfo.getPrimaryID(), dfTreatmentDate.getDate());
                // The treatments read back from the dialog here are what the server records for
                // this item.
                ArrayList registeredTreatments = dialogRegisterTreatment.getRegisteredTreatmentScans();

                autoReopen = false;
            {

                // The item ID, the confirmation state and flags, the registered treatments, the
                // optional batch and the treatment date (converted to a long) are sent in one
                // call. The returned code selects the warning below.
                int ret = ProxyAppServer.getInstance().getScanMgr().processTreatmentScan(uniqueItemScanInfo.getId(),
                         confirmFlagPane.isAccepted(),
                         confirmFlagPane.getScanFlags(),
                         registeredTreatments,
                         txtBatchNumber.isFilled() ? txtBatchNumber.getText() : null,
                         ABSUtil.fromDateToLong(dfTreatmentDate.getDate()));

                // 2: the item is on a packing note after the scan
                if (ret == 2)
                {
                    JOptionPane.showMessageDialog(this, res.getString("msgOutscanItemOnPackingNote"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                }
            }

                lastTreatment = dialogRegisterTreatment.getLastRegisteredTreatment();
                // With no treatment registered, the last-treatment display is cleared. Otherwise
                // it shows the code plus the description in the current language, if one exists.
                if (lastTreatment == null)
                {
                    txtLastTreatment.setText(null);
                }
                else
                {

                    String strDesc = null;
                    if (lastTreatment.getDescription(ABSSettings.getCurrentLanguage()) != null)
                    {
                        strDesc = lastTreatment.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
                    }
                    txtLastTreatment.setText(lastTreatment.getCode(), strDesc);
                    // Red is the default background. A treatment that defines a hex colour
                    // replaces it with that colour.
                    txtLastTreatment.setBackground(ABSStyleProperties.NEW_RED_COLOR);
                    if (lastTreatment.getColor() != null)
                    {
                        txtLastTreatment.setBackground(ABSUtil.getColorFromHexaValue(lastTreatment.getColor()));
                    }
                }
            }
            catch (Exception e)
            {
                 // Failures in the dialog or the server call get an error dialog. The outer catch
                 // handles failures that occur before the dialog is built, such as fetching the
                 // unique item.
                 ExceptionHandler.handleWithDialog(e, res.getString("msgError_creating_scan"));
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
        finally
        {
            // Runs even after an error, so the form always leaves the waiting state and gets the
            // ID field back.
            actionDialogClosed();
        }
    }

    protected void clearIDCode()
    {
        // While a scan waits for register or cancel, the ID field is disabled so no second scan
        // can start.
        if (waitingForAction)
        {
            IDCodeField.setEnabled(false);
        }
        IDCodeField.setEditable(true);
        IDCodePanel.setBackground(savColor);
        txtMessageArea.setBackground(savColor);
        // `scanEnd` resets the buttons for the new state and, if `autoReopen` is still set, can
        // open the registration dialog.
        scanEnd();
        parentFrame.requestFocus();

        // Focus goes to the register button while waiting, otherwise back to the ID field for the
        // next scan.
        if (waitingForAction)
        {
            btnRegisterTreatment.requestFocus();
        }
        else
        {
            IDCodeField.requestFocus();
        }
    }

    private void actionCancelScan()
    {
        // Leaving the waiting state and re-enabling the ID field before `clearIDCode` makes
        // `scanEnd` enable print instead of register and cancel.
        waitingForAction = false;
        IDCodeField.setEnabled(true);
        clearIDCode();
        IDCodeField.setText("");
    }

    private void actionDialogClosed()
    {
        waitingForAction = false;
        IDCodeField.setEnabled(true);
        clearIDCode();
        IDCodeField.setText("");
    }

    private void actionPrint()
    {
        // Printing needs a scanned item for its customer ID.
        if (uniqueItemScanInfo == null)
        {
            return;
        }

        try
        {
                    // The values are captured at click time, so later edits to the date or batch
                    // fields do not change a print already started.
                    new MyThread(
                        uniqueItemScanInfo.getCustomerID(),
                        lastTreatment,
                        this.dfTreatmentDate.getDate(),
                        this.txtBatchNumber.getText()
                         ).start();
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Builds and prints the certificate report off the event thread.
     */
    private class MyThread extends Thread
    {
        private long customerID;
        private TreatmentType lastTreatment;
        private Date treatmentDate;
        private String batchNumber;

        MyThread(final long customerID,
                   final TreatmentType lastTreatment,
                   final Date treatmentDate,
                   final String batchNumber)
         throws RemoteException
        {
            // As a daemon thread, a print still running does not keep the JVM alive on exit.
            setDaemon(true);

            this.customerID = customerID;
            this.lastTreatment = lastTreatment;
            this.treatmentDate = treatmentDate;
            this.batchNumber = batchNumber;
        }

        public void run()
        {
            try
            {
                ReportEngineNew ren = new ReportEngineNew(reportName);

                String languageCode = ABSSettings.getCurrentLanguage().getCode();

                ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

                // One parameter row carries the treatment date, the customer ID, the batch and,
                // when present, the last treatment ID. It is stored on the server, and the report
                // receives only the returned run ID.
                ReportParam rp = new ReportParam();
                rp.setDateValue1(treatmentDate);

                rp.setNumber1Value(customerID);

                if (lastTreatment != null)
                {
                    // With no registered treatment, the second number is not set.
                    rp.setNumber2Value(lastTreatment.getID());
                }
                rp.setStringValue(batchNumber);

                ArrayList<ReportParam> params = new ArrayList<ReportParam>();
                params.add(rp);
                
                // The report reads its parameters back by this run ID, so this call must succeed
                // before printing.
                long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(params);

                ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
  
                PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                        0, "TreatmentScan", true, 0, ABSSettings.getWorkstationSettings());
            }
            catch (Exception e)
            {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Bridges the F2 register button to `actionRegisterTreatment`. `scanEnd` also reaches that
     * method directly.
     */
    public class RegisterTreatmentAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            actionRegisterTreatment();
        }
    }

    /**
     * Bridges the Escape cancel button to `actionCancelScan`.
     */
    public class CancelScanAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            actionCancelScan();
        }
    }

    /**
     * Bridges the F9 print button to `actionPrint`.
     */
    public class PrintAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            actionPrint();
        }
    }

    /**
     * Takes effect only for dialogs created after the call, since the map is handed to each
     * `RegisterTreatmentScanDialog` when it is built.
     */
    public void setKeptValues(HashMap<String, HashMap<String, Object>> keptValues) {
        this.keptValues = keptValues;
    }
}
