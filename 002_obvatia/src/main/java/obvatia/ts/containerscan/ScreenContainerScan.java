/*
 * Runs the container shipping scan on the touch screen. The operator scans a container, then one
 * or more packing notes, which collect in a table. A weight is then read from a scale or typed in,
 * and processing sends the container, its notes, a delivery date and the real and calculated
 * weights to the application server's scan manager. stateChanged routes change events from the
 * container field, the packing-note field and the weight field to one handler each. Button states
 * follow the packing-note table's selection and the gross weight. initialize must build the table
 * before createToolBar runs, because the remove button takes its action from the table.
 */
package obvatia.ts.containerscan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.ContainerScanInfo;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayField;
import obvatia.ts.ActionTS;
import obvatia.ts.ButtonTS;
import obvatia.ts.MainApplicationTS1;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.ScreenEntityFieldsTS;
import obvatia.ts.TSSettings;
import obvatia.ts.counting.DialogSelectDate;
import obvatia.ts.fields.DateRedisplayTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * A screen with three input fields: container ID, packing note and weight. The other components
 * only display values or react to them.
 */
public class ScreenContainerScan extends ScreenEntityFieldsTS {

    /**
     * Static, so every instance reads labels, captions and messages from the same bundle.
     */
    private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSAppContainerShippingScan_Res");

    private ButtonTS btnProcess;
    private ButtonTS btnStopAndExit;
    private ButtonTS btnCaptureWeight;
    private ButtonTS btnDetails;
    private ButtonTS btnRemove;

    private ButtonTS noteUp;
    private ButtonTS noteDown;

    private JABSFaddingLabel previousScan1Label;
    private JABSFaddingLabel previousScan2Label;
    /**
     * Labels holding only blanks; jbInit uses one as a spacer row between the table and the weight
     * rows.
     */
    private JABSFaddingLabel dummyLabel;
    private JABSFaddingLabel dummyLabel2;
    private JABSFaddingLabel lblPackingNotesTable;

    /**
     * Shares the container field's message area (set in initialize), so messages from either
     * scanner show in the single area placed at the bottom of the grid.
     */
    private PackingNoteIDCodeTS packingNoteIDCode;
    private ContainerIDCodeTS containerIDCode;
    private JLabel lblCartID;
    private JLabel lblCartType;
    private JLabel lblCustomer;
    private JLabel lblDepartment;
    private JLabel lblDeliveryDate;
    private JLabel lblCalculatedWeight;
    private JLabel lblRealWeight;
    private JLabel packingNoteLabel;
    private JLabel lblWeightUnit;
    private JLabel lblTareWeight;

    private JABSRedisplayField txtCustomer;
    private JABSRedisplayField txtDepartment;
    private JABSRedisplayField txtCartType;
    private JABSRealRedisplayField txtCalculatedWeight;
    private JABSRealRedisplayField txtTareWeight;

    /**
     * Holds the tare weight taken from the scanned container and the gross and real weight. It
     * also decides whether a weight deviation needs a user's confirmation before processing.
     */
    private ContainerWeightTS tsWeight;

    private DateRedisplayTS tsDeliveryDate;

    private ActionDetails actionDetails;
    private ActionCaptureWeight actionCaptureWeight;
    private ActionProcess actionProcess;
    private ActionStop actionStop;
    private ActionMoveUp actionMoveNoteUp;
    private ActionMoveDown actionMoveNoteDown;

    /**
     * Collects the scanned packing notes and writes their total calculated weight into
     * txtCalculatedWeight. Its selected-row state drives the remove, details, move, process and
     * stop logic.
     */
    private PakingNoteTable packingNotesTable;

    /**
     * The delivery date sent with processing. It starts as the table's latest delivery date, the
     * date dialog's callback can replace it, and a null value stops processing.
     */
    private Date selectedDate;

    /**
     * Only stores the parent; all components are created in initialize.
     */
    public ScreenContainerScan(MainApplicationTS1 parentTS) {
        setTSParent(parentTS);
    }

    @Override
    protected void initialize() {
        // The weight field gets the short size as both preferred and minimum, so the grid cannot
        // shrink it below that width.
        tsWeight = new ContainerWeightTS();
        tsWeight.getTextField().setPreferredSize(TSSettings.TEXT_FIELD_SIZE_SHORT);
        tsWeight.getTextField().setMinimumSize(TSSettings.TEXT_FIELD_SIZE_SHORT);
        tsWeight.getTextField().setFont(TSSettings.TEXT_FIELD_FONT);
        tsWeight.setParent(this);

        dummyLabel = new JABSFaddingLabel();
        dummyLabel.setText("     ");
        dummyLabel2 = new JABSFaddingLabel();
        dummyLabel2.setText("     ");

        lblCartID = new JLabel();
        lblCartID.setText(res.getString("screen.cartid"));
        lblCartID.setFont(TSSettings.BUTTON_DIGIT_FONT);

        // The same four codes are passed to the packing-note field below.
        containerIDCode = new ContainerIDCodeTS(1, new String[]{"BAR", "CHP", "MAT", "PRN"});
        containerIDCode.setParent(this);

        previousScan1Label = new JABSFaddingLabel();
        previousScan1Label.setText(res.getString("screen.previousscan"));

        lblCartType = new JLabel();
        lblCartType.setText(res.getString("screen.carttype"));
        lblCartType.setFont(TSSettings.BUTTON_FONT);
        txtCartType = new JABSRedisplayField();
        txtCartType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        packingNoteLabel = new JLabel();
        packingNoteLabel.setText(res.getString("screen.packingNote"));
        packingNoteLabel.setFont(TSSettings.BUTTON_DIGIT_FONT);
        packingNoteIDCode = new PackingNoteIDCodeTS(new String[]{"BAR", "CHP", "MAT", "PRN"});
        packingNoteIDCode.setParent(this);
        // Both ID fields now write to one message area, which jbInit adds once to the grid.
        packingNoteIDCode.setMessageArea(containerIDCode.getMessageArea());

        previousScan2Label = new JABSFaddingLabel();
        previousScan2Label.setText(res.getString("screen.previousscan"));

        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("screen.lblcustomer"));
        lblCustomer.setFont(TSSettings.BUTTON_FONT);
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);

        lblDeliveryDate = new JLabel();
        lblDeliveryDate.setText(res.getString("screen.lbldeliverydate"));
        lblDeliveryDate.setFont(TSSettings.TEXT_FIELD_FONT);

        lblDepartment = new JLabel();
        lblDepartment.setText(res.getString("screen.lbldepartment"));
        lblDepartment.setFont(TSSettings.BUTTON_FONT);
        txtDepartment = new JABSRedisplayField();
        txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);

        lblPackingNotesTable = new JABSFaddingLabel();
        lblPackingNotesTable.setText(res.getString("screen.lblpacknotes"));

        lblCalculatedWeight = new JLabel();
        // The trailing space keeps the label text apart from the field next to it.
        lblCalculatedWeight.setText(res.getString("screen.lblCalculatedW") + " ");
        lblCalculatedWeight.setFont(TSSettings.TEXT_FIELD_FONT);
        // Always two decimals, unlike the tare field. It is read-only with a white background, so
        // it looks like a value display and not a disabled field.
        txtCalculatedWeight = new JABSRealRedisplayField(10, 2);
        txtCalculatedWeight.setPreferredSize(TSSettings.TEXT_FIELD_SIZE_SHORT);
        txtCalculatedWeight.setFont(TSSettings.TEXT_FIELD_FONT);
        txtCalculatedWeight.setEditable(false);
        txtCalculatedWeight.setBackground(Color.WHITE);

        lblRealWeight = new JLabel();
        lblRealWeight.setText(res.getString("screen.lblRealWeight") + " ");
        lblRealWeight.setFont(TSSettings.TEXT_FIELD_FONT);
        lblTareWeight = new JLabel();
        lblTareWeight.setText(res.getString("screen.lblTareWeight") + " ");
        lblTareWeight.setFont(TSSettings.TEXT_FIELD_FONT);
        
        // The tare field's decimals come from a server setting. If reading it fails, the error is
        // only logged and the field falls back to 2 decimals, so the screen still opens.
        int decimals = 2;
        try {
            decimals = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHTDECIMALSMANUALINPUT");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            decimals = 2;
        }
        txtTareWeight = new JABSRealRedisplayField(10, decimals);
        txtTareWeight.setPreferredSize(TSSettings.TEXT_FIELD_SIZE_SHORT);
        txtTareWeight.setFont(TSSettings.TEXT_FIELD_FONT);
        txtTareWeight.setMinimumSize(TSSettings.TEXT_FIELD_SIZE_SHORT);
        // Display only; actionContainerScanned fills it from the scanned container's tare.
        txtTareWeight.setEnabled(false);
        
        
        tsDeliveryDate = new DateRedisplayTS();
        tsDeliveryDate.setPreferredSize(TSSettings.MIN_TEXT_FIELD_SIZE_2);
        tsDeliveryDate.setFont(TSSettings.BUTTON_FONT);
        noteUp = new ButtonTS();
        noteDown = new ButtonTS();
        // Square 40×40 buttons that sit side by side in one cell beside the table.
        noteUp.setPreferredSize(new Dimension(40, 40));
        noteDown.setPreferredSize(new Dimension(40, 40));

        // The descriptions are empty; icons and the Page Up/Page Down keys are set in the action
        // constructors at the end of the class.
        actionMoveNoteUp = new ActionMoveUp("");
        actionMoveNoteDown = new ActionMoveDown("");
        noteUp.setAction(actionMoveNoteUp);
        noteDown.setAction(actionMoveNoteDown);
        // Both stay disabled until updateButtons finds a selected row that can move in that
        // direction.
        noteUp.setEnabled(false);
        noteDown.setEnabled(false);

        // If the setting cannot be read, the error is handled and the label shows only the leading
        // space.
        String weightUnit = "";
        try {
            weightUnit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        lblWeightUnit = new JLabel();
        lblWeightUnit.setFont(TSSettings.TEXT_FIELD_FONT);
        lblWeightUnit.setText(" " + weightUnit);

        // stateChanged tells events apart by comparing the source with these same three objects.
        addEntityField(containerIDCode);
        addEntityField(packingNoteIDCode);
        addEntityField(tsWeight);

        // The table gets this screen and the calculated-weight field it keeps up to date;
        // getTotalCalculatedWeight and processing read the total back from that field.
        packingNotesTable = new PakingNoteTable(this);
        packingNotesTable.setTxtCalculatedWeight(txtCalculatedWeight);
    }

    @Override
    protected void jbInit() {
        // An inherited field, created empty here and placed at the top right, spanning 16 rows in
        // column 5.
        panelKeypad = new JPanel();

        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();

        //row 1
        int rowIndex = 1;

        // displayWithLabel returns the next free row, so the cart type label and field go two rows
        // and one row above it in column 4. For example, starting at row 1, a return value of 3
        // puts the label in row 1 and the field in row 2.
        rowIndex = containerIDCode.displayWithLabel(rowIndex, 1, 3, 2, gridBagPanel, lblCartID);

        JPanel panelType = new JPanel(new FlowLayout());
        panelType.add(lblCartType);
        panelType.add(txtCartType);
        gridBagPanel.addComponent(lblCartType, rowIndex - 2, 4, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 0.0, 0.0, new Insets(11, 0, 0, 0));
        gridBagPanel.addComponent(txtCartType, rowIndex - 1, 4, 1, 1);

        // Spans the four field columns below the container rows; the post-increment moves the next
        // content down one row.
        gridBagPanel.addFilledComponent(previousScan1Label, rowIndex++, 1, 4, 1, GridBagConstraints.HORIZONTAL);

        // The packing-note field starts on the row after the container's previous-scan label,
        // spans 4 columns and again returns the next free row.
        rowIndex = packingNoteIDCode.displayWithLabel(rowIndex, 1, 4, 2, gridBagPanel, packingNoteLabel);

        gridBagPanel.addFilledComponent(previousScan2Label, rowIndex++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        gridBagPanel.addComponent(lblCustomer, rowIndex, 1, 1, 1);
        gridBagPanel.addComponent(txtCustomer, rowIndex, 2, 1, 1);
        gridBagPanel.addAnchoredComponent(lblDeliveryDate, rowIndex, 3, 1, 1, GridBagConstraints.EAST);
        // Customer and delivery date share one row; the increment then starts the department row.
        gridBagPanel.addComponent(tsDeliveryDate, rowIndex++, 4, 1, 1);
        gridBagPanel.addComponent(lblDepartment, rowIndex, 1, 1, 1);
        gridBagPanel.addComponent(txtDepartment, rowIndex, 2, 2, 1);

        JPanel panel = new JPanel(new GridLayout(1, 2, 5, 0)); //horizontal gap 5 pixels

        panel.add(noteDown);
        panel.add(noteUp);

        // The move buttons sit on the department row, anchored right in column 4, and rowIndex
        // then advances to the table caption.
        gridBagPanel.addAnchoredComponent(panel, rowIndex++, 4, 1, 1, GridBagConstraints.EAST);

        gridBagPanel.addFilledComponent(lblPackingNotesTable, rowIndex++, 1, 4, 1, GridBagConstraints.HORIZONTAL);

        // Fixed preferred size of 850×180 pixels for the note table.
        packingNotesTable.setPreferredSize(new Dimension(850, 180));

        gridBagPanel.addComponent(packingNotesTable, rowIndex++, 1, 4, 1);
        gridBagPanel.addFilledComponent(dummyLabel, rowIndex++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
        gridBagPanel.addComponent(lblCalculatedWeight, rowIndex, 1, 1, 1);

        Box box1 = Box.createHorizontalBox();
        box1.add(txtCalculatedWeight);
        box1.add(lblWeightUnit);

        gridBagPanel.addComponent(box1, rowIndex, 2, 1, 1);

        gridBagPanel.addAnchoredComponent(lblRealWeight, rowIndex, 3, 1, 1, GridBagConstraints.EAST);
        // The real-weight label and field share a row with the calculated weight. The increment
        // after display moves the tare weight to the row below.
        rowIndex = tsWeight.display(rowIndex, 4, gridBagPanel);
        rowIndex++;

        gridBagPanel.addComponent(lblTareWeight, rowIndex, 1, 1, 1);

        Box box2 = Box.createHorizontalBox();
        box2.add(txtTareWeight);
        box2.add(lblWeightUnit);

        gridBagPanel.addComponent(box2, rowIndex, 2, 1, 1);
        rowIndex ++;
        // Spans 5 columns and 4 rows and has weights of 1.0 in both directions, so this area takes
        // up whatever space the window has left.
        gridBagPanel.addComponent(containerIDCode.getMessageArea(), rowIndex++, 1, 5, 4, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, 1.0, 1.0, new Insets(0, 0, 0, 0));
        // Placed in row 1 with a height of 16 rows, so the keypad runs down the right edge beside
        // every field row.
        gridBagPanel.addAnchoredComponent(panelKeypad, 1, 5, 1, 16, GridBagConstraints.NORTHEAST);
        add(gridBagPanel, BorderLayout.CENTER);
    }

    @Override
    protected Box createToolBar() {
        // Captions come from the bundle. The keys are set in the action classes: F2 for details,
        // F7 for capture weight, F10 for process and Escape for stop.
        actionDetails = new ActionDetails(res.getString("button.details"));
        actionCaptureWeight = new ActionCaptureWeight(res.getString("button.captureweight"));
        actionProcess = new ActionProcess(res.getString("button.process"));
        actionStop = new ActionStop(res.getString("button.stop"));

        Box toolBarPanel = Box.createHorizontalBox();

        btnProcess = new ButtonTS();
        btnProcess.setAction(actionProcess);
        btnStopAndExit = new ButtonTS();
        btnStopAndExit.setAction(actionStop);
        btnCaptureWeight = new ButtonTS();
        btnCaptureWeight.setAction(actionCaptureWeight);
        btnDetails = new ButtonTS();
        btnDetails.setAction(actionDetails);
        // Details and remove stay disabled until updateButtons sees a selected row in the table.
        btnDetails.setEnabled(false);
        btnRemove = new ButtonTS();
        // Uses the table's own remove action, which is why the table must already exist from
        // initialize.
        btnRemove.setAction(packingNotesTable.getRemoveAction());
        btnRemove.setEnabled(false);
        
        JPanel panel = new JPanel();
        // One row of four buttons with 4-pixel horizontal gaps. The glue added below pushes the
        // stop button to the far right of the toolbar.
        panel.setLayout(new GridLayout(1, 4, 4, 1));
        
        panel.add(btnDetails);
        panel.add(btnRemove);
        panel.add(btnCaptureWeight);
        panel.add(btnProcess);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalGlue());
        toolBarPanel.add(btnStopAndExit);

        return toolBarPanel;
    }

    @Override
    public void setInitialMode() {
        // Clears both ID fields and focuses the container field, so a container is scanned first.
        packingNoteIDCode.clear();
        containerIDCode.clear();
        setFocusedField(containerIDCode);
        containerIDCode.setFocused(true);
        // The COM device panels of both scan fields sit side by side and are handed to the parent
        // application.
        JPanel comPanel = new JPanel(new GridLayout(1, 2));
        comPanel.setOpaque(false);
        comPanel.add(containerIDCode.getCOMDevicesPanel());
        comPanel.add(packingNoteIDCode.getCOMDevicesPanel());
        getTSParent().setCOMPanel(comPanel);

        // With a scale attached, capture weight is available at once. Without one, it is enabled
        // only after a packing note is scanned (see actionPackingNoteScanned). Process stays off
        // until a weight and a selected row exist.
        btnCaptureWeight.setEnabled(tsWeight.isWeighingScaleAttached());
        btnProcess.setEnabled(false);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Sources are compared by identity; events from any other source are ignored.
        if (e.getSource() == containerIDCode) {
            actionContainerScanned(containerIDCode.getContainerScanInfo());
        } else if (e.getSource() == packingNoteIDCode) {
            actionPackingNoteScanned(packingNoteIDCode.getPackingNote());
        } else if (e.getSource() == tsWeight) {
            actionWeightCaptured();
        }
    }

    private void actionContainerScanned(ContainerScanInfo scanInfo) {
        // The check reads the field again rather than the argument; stateChanged passes that same
        // value, so both branches see the same container.
        if (containerIDCode.getContainerScanInfo() != null) {
            txtCartType.setText(scanInfo.getContainerTypeCode() + " | " + scanInfo.getContainerTypeDescr());
            packingNoteIDCode.setFocused(true);
            setFocusedField(packingNoteIDCode);
            previousScan1Label.setText(res.getString("screen.previousscan") + "    " + scanInfo.getContainerIDCode());
            
            // The container's tare goes into the weight field for its weight calculation and is
            // shown using the default locale. For example, a tare of 12.5 shows as "12,5" in a
            // locale whose decimal separator is a comma.
            tsWeight.setTareWeight(containerIDCode.getContainerScanInfo().getTareWeight());
            txtTareWeight.setText(NumberFormat.getInstance(Locale.getDefault()).format(scanInfo.getTareWeight()) + "");
            
            //load associated packing notes
            ArrayList<PackingNote> packingNotes = null;
            // Loads the notes already scanned for this container and writes each note number into
            // the packing-note field in turn. A server error is handled and leaves the list null,
            // so nothing is loaded. A failure on one note is only logged, so the remaining notes
            // are still tried.
            try {
                packingNotes = ProxyAppServer.getInstance().getScanMgr().getScannedPackingNoteForContainer(scanInfo.getContainerID());
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            if (packingNotes != null && packingNotes.size() > 0) {
                for (PackingNote pn : packingNotes) {
                    try {
                        packingNoteIDCode.setText(String.valueOf(pn.getNoteNumber()));
                    } catch (Exception ex) {
                        ExceptionHandler.handleWithLogOnly(ex, "");
                    }
                }
            }
        } else {
            // No container info: clear the cart type and label and reset the tare to 0. The tare
            // display field is not cleared here.
            txtCartType.setText("");
            previousScan1Label.setText(res.getString("screen.previousscan"));
            tsWeight.setTareWeight(0);
        }
    }

    private void actionPackingNoteScanned(PackingNote pn) {
        if (pn != null) {
            // Fills the customer, delivery date and department from the scanned note, then adds
            // the note to the table.
            txtCustomer.setText(pn.getCustomer().getNumber() + " | " + pn.getCustomer().getName());
            tsDeliveryDate.setDate(pn.getDeliveryDate());
            txtDepartment.setText(pn.getDepartment().getNumber() + " | " + pn.getDepartment().getDescription());
            packingNotesTable.addPackingNote(pn);
            previousScan2Label.setText(res.getString("screen.previousscan") + "     " + pn.getNoteNumber());
            // Locks the container field once a note has been accepted, so the container cannot
            // change while notes belong to it.
            containerIDCode.setEnabled(false);
            // Without a scale, a weight can be typed only once at least one note has been scanned.
            if (!tsWeight.isWeighingScaleAttached()) {
                btnCaptureWeight.setEnabled(true);
            }
            // Keeps focus on the packing-note field so the next note can be scanned right away.
            packingNoteIDCode.setFocused(true);
            packingNoteIDCode.getTextField().requestFocus();
        } else {
            // A null note clears the header fields. The container field is unlocked again only
            // when the table has no selected row.
            txtCustomer.setText("");
            tsDeliveryDate.setDate(null);
            txtDepartment.setText("");
            previousScan2Label.setText(res.getString("screen.previousscan"));
            if (!packingNotesTable.hasSelectedRow()) {
                containerIDCode.setEnabled(true);
            }
            if (!tsWeight.isWeighingScaleAttached()) {
                btnCaptureWeight.setEnabled(false);
            }
        }
    }

    private void actionWeightCaptured() {
        // Process is enabled only for a gross weight above zero together with a selected row in
        // the table.
        btnProcess.setEnabled(tsWeight.getGrossWeight() > 0 && packingNotesTable.hasSelectedRow());
        // A typed weight sends focus back to the packing-note field and recomputes the deviation
        // against the calculated total.
        if (!tsWeight.isWeighingScaleAttached()) {
            packingNoteIDCode.setFocused(true);
            setFocusedField(packingNoteIDCode);
            updateDeviation();
        }
        // When the weight came from a scanned barcode, processing starts immediately under the
        // same weight and row conditions, without the Process button.
        if (tsWeight.getGrossWeight() > 0 && packingNotesTable.hasSelectedRow() && packingNoteIDCode.isBarcodeWeightScanned()) {
            actionProcessContainer();
        }
    }

    @Override
    public void close() {
        containerIDCode.closeComPorts();
        packingNoteIDCode.closeComPorts();
    }

    public ContainerScanInfo getContainerScanInfo() {
        // Returns null if the field was never created.
        if (containerIDCode != null) {
            return containerIDCode.getContainerScanInfo();
        } else {
            return null;
        }
    }

    public long getCustomerOfPackingNotes() {
        return packingNotesTable.getPackingNoteCustomerID();
    }

    public boolean isPackingNoteAlreadyScanned(String note) {
        return packingNotesTable.containsNote(note);
    }

    /**
     * Recomputes button states from the table. A selected row enables remove and details, and each
     * move button is enabled if the table allows moving in that direction (true means up). With no
     * selected row, all four are disabled.
     */
    public void updateButtons() {
        if (packingNotesTable.hasSelectedRow()) {
            btnRemove.setEnabled(true);
            btnDetails.setEnabled(true);
            if (packingNotesTable.canNavigateUpDown(true)) {
                noteUp.setEnabled(true);
            } else {
                noteUp.setEnabled(false);
            }
            if (packingNotesTable.canNavigateUpDown(false)) {
                noteDown.setEnabled(true);
            } else {
                noteDown.setEnabled(false);
            }
        } else {
            btnRemove.setEnabled(false);
            btnDetails.setEnabled(false);
            noteUp.setEnabled(false);
            noteDown.setEnabled(false);
        }
        // The same process rule as in actionWeightCaptured, so both paths agree.
        btnProcess.setEnabled(tsWeight.getGrossWeight() > 0 && packingNotesTable.hasSelectedRow());
    }

    /**
     * Public so other classes can send focus back to the packing-note field.
     */
    public void putFocusBackOnPackingNote() {
        packingNoteIDCode.setFocused(true);
        setFocusedField(packingNoteIDCode);
    }

    public void updateDeviation() {
        tsWeight.calculateDeviation();
    }

    /**
     * Reads the total that the table writes into the calculated-weight field.
     */
    public double getTotalCalculatedWeight() {
        return txtCalculatedWeight.getValue();
    }

    /**
     * Processing runs in a fixed order: weighing-category check, deviation confirmation, delivery
     * date, server call, printing, then reset. Each early return leaves the screen as it was so
     * the operator can correct it. Any other error is shown in a dialog and the screen is not
     * reset.
     */
    private void actionProcessContainer() {
        try {
            ArrayList<Long> pkids = packingNotesTable.getListWithpackingNoteIds();

            //the deliveryline/delivery category should not have weighing category()
            ArrayList<String> pCodesForProductsWithWeighingCategory = null;
            // Asks the server which products on these notes' lines have a weighing category; any
            // result blocks processing.
            pCodesForProductsWithWeighingCategory = ProxyAppServer.getInstance().getDeliveryMgr().existsWeighingCategoryForPackingNoteLines(pkids);
            if (pCodesForProductsWithWeighingCategory != null && pCodesForProductsWithWeighingCategory.size() > 0) {
                StringBuilder message = new StringBuilder("");
                // Builds a singular or plural message with the codes comma-separated in between.
                // For example, P1 and P2 give "products1 text P1, P2 products2 text".
                if (pCodesForProductsWithWeighingCategory.size() == 1) {
                    message.append(res.getString("error.weighingCategory.product1") + " ");
                } else {
                    message.append(res.getString("error.weighingCategory.products1") + " ");
                }
                for (int i = 0; i < pCodesForProductsWithWeighingCategory.size(); i++) {
                    message.append(pCodesForProductsWithWeighingCategory.get(i));
                    if (i < pCodesForProductsWithWeighingCategory.size() - 1) {
                        message.append(", ");
                    }
                }
                if (pCodesForProductsWithWeighingCategory.size() == 1) {
                    message.append(" " + res.getString("error.weighingCategory.product2"));
                } else {
                    message.append(" " + res.getString("error.weighingCategory.products2"));
                }
                OptionPaneTS.showMessageDialog(getParent(), message.toString(), res.getString("error"), JOptionPane.ERROR_MESSAGE);

                return;
            }

            //check the deviations
            long weightOverrideSystemUser_ID = -1L;

            // The override user ID stays -1 when no confirmation is needed. Long.MIN_VALUE from
            // the verification means the user cancelled, so processing stops.
            if (tsWeight.shouldBeConfirmedByUser()) {
                weightOverrideSystemUser_ID = tsWeight.verifyWeightDeviation();
                if (weightOverrideSystemUser_ID == Long.MIN_VALUE) {
                    return;
                }
            }

            //check different delivery dates
            selectedDate = packingNotesTable.getMaxDeliveryDate();
            // Notes with different delivery dates need a single date chosen. The customer's
            // delivery schemes are loaded first so the dialog can offer dates for that customer.
            if (packingNotesTable.differentDeliveryDates()) {
                Customer cust = packingNotesTable.getPackingNoteCustomer();
                ArrayList schemes = ProxyAppServer.getInstance().getCustomerMgr().getCustomerDeliverySchemes(cust.getID());
                cust.setAllDeliverySchemes(schemes);

                // The anonymous subclass routes the date chosen in the dialog into this screen's
                // selectedDate.
                DialogSelectDate selectDate = new DialogSelectDate((Frame) getTSParent(), cust, null, null, 1) {
                    protected void setSelectedDeliveryDateNew(Date date) {
                        ScreenContainerScan.this.setSelectedDate(date);
                    }
                };
                selectDate.setCurrentDeliveryDate(selectedDate);
                // The null check below sees the user's choice only if setVisible blocks until the
                // dialog closes; a null date stops processing.
                selectDate.setVisible(true);
                if (selectedDate == null) {
                    return;
                }
            }

            // The date is sent as a long, together with the real weight from the weight field and
            // the calculated total from the display field.
            ProxyAppServer.getInstance().getScanMgr().processContainerForContainerShippingScan(containerIDCode.getContainerScanInfo(),
                    packingNotesTable.getPackingNotes(),
                    ABSUtil.fromDateToLong(selectedDate),
                    tsWeight.getRealWeight(), txtCalculatedWeight.getValue(),
                    weightOverrideSystemUser_ID);

            try {
                String languageCode = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getCode();
                // Workstation setting 1 prints delivery notes and 3 prints packing notes; any
                // other value prints nothing. A print failure is only logged, because the
                // container has already been processed and the screen must still reset.
                if (ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 1) {
                    printReportDeliveryNote(packingNotesTable.getListWithpackingNoteNumbers(), languageCode, false);
                } else if (ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 3) {
                    printReportPackingNote(packingNotesTable.getListWithpackingNoteNumbers(), languageCode, false);
                }
            } catch (Throwable th) {
                ExceptionHandler.handleWithLogOnly(th, th.getMessage());
            }

            updateScreenAfterProcessing();
        } catch (Throwable th) {
            ExceptionHandler.handleWithDialog(th, th.getMessage());
        }
    }

    private void updateScreenAfterProcessing() {
        // Returns the screen to its starting state for the next container; capture weight follows
        // the same scale rule as setInitialMode.
        btnProcess.setEnabled(false);
        resetFields();
        packingNoteIDCode.clear();
        containerIDCode.setEnabled(true);
        containerIDCode.setFocused(true);
        setFocusedField(containerIDCode);
        btnCaptureWeight.setEnabled(tsWeight.isWeighingScaleAttached());

    }

    private void resetFields() {
        // Clears the table, header fields, weights and tare. previousScan1Label is not reset, so
        // it keeps showing the last container.
        packingNotesTable.clearTable();
        txtCustomer.setText("");
        txtDepartment.setText("");
        tsDeliveryDate.setDate(null);
        tsWeight.clearField();
        tsWeight.setTareWeight(0);
        txtCalculatedWeight.setValue(0);
        txtCartType.setText("");
        previousScan2Label.setText(res.getString("screen.previousscan"));
        txtTareWeight.clearField();
    }

    /**
     * Public; clears the header fields and recomputes the deviation with the current values.
     */
    public void updateAfterPackingNoteTableCleared() {
        txtCustomer.setText("");
        tsDeliveryDate.setDate(null);
        txtDepartment.setText("");
        updateDeviation();
    }

    /**
     * Private; only the date dialog's callback in actionProcessContainer sets it.
     */
    private void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
    }

    public Date getSelectedDate() {
        return this.selectedDate;
    }

    private void actionCaptureWeight() {
        // With a scale, the weight field starts sending events and sends the scale its init
        // string; readings then reach actionWeightCaptured through stateChanged. Without a scale,
        // focus moves to the weight text field for manual entry.
        if (tsWeight.isWeighingScaleAttached()) {
            tsWeight.startSendingEvents();
            tsWeight.sendInitStringWScale();
        } else {
            setFocusedField(tsWeight);
            tsWeight.setFocused(true);
            tsWeight.getTextField().requestFocus();
        }
    }

    private void printReportDeliveryNote(long[] packingNoteNumbers, String languageCode, boolean filterOnLanguage) throws Exception {
        // No note numbers means nothing to print.
        if (packingNoteNumbers == null || packingNoteNumbers.length == 0) {
            return;
        }

        ReportEngineNew ren = new ReportEngineNew("DeliveryNote.rpt");

        ArrayList parameters = new ArrayList();
        for (int i = 0; i < packingNoteNumbers.length; i++) {
            // One parameter row per note, holding the note number, 1 and the language code. The
            // server stores all rows under one report run ID, which is the report's only link to
            // the notes. For example, two notes give two rows and one run ID.
            ReportParam rp = new ReportParam(packingNoteNumbers[i], 1, languageCode);
            parameters.add(rp);
        }
        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

        // All report parameters are passed as strings, including the booleans.
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

        ren.setParameter("{?REPRINT}", String.valueOf(false));

        ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnLanguage));
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

        PrintingEngineManager.getInstance().print(ren);
    }

    private void printReportPackingNote(long[] packingNoteNumbers, String languageCode, boolean filterOnLanguage) throws Exception {
        if (packingNoteNumbers == null || packingNoteNumbers.length == 0) {
            return;
        }
        // The returned value is not used.
        ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
        String reportName = "Packingnote.rpt";

        ReportEngineNew ren = new ReportEngineNew(reportName);

        ArrayList parameters = new ArrayList();
        for (int i = 0; i < packingNoteNumbers.length; i++) {
            // Unlike delivery notes, packing-note parameter rows carry only the note number.
            ReportParam rp = new ReportParam(packingNoteNumbers[i]);
            parameters.add(rp);
        }
        long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

        ren.setParameter("{?REPRINT}", String.valueOf(false));

        ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnLanguage));
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
        // Also passes an exclude-bulk-put-up parameter of "false".
        ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "false");

        PrintingEngineManager.getInstance().print(ren);
    }

    /**
     * Public entry that behaves exactly like pressing capture weight.
     */
    public void processAfterBARCODE_WEIGHT() {
        actionCaptureWeight();
    }

    /**
     * Page Down moves the table selection down.
     */
    private class ActionMoveDown extends ActionTS {

        ActionMoveDown(String description) {
            super(description, KeyEvent.VK_PAGE_DOWN, "/obvatia/ts/icons/MoveDown.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            packingNotesTable.navigateUpDown(false);
        }
    }

    /**
     * Page Up moves the table selection up.
     */
    private class ActionMoveUp extends ActionTS {

        ActionMoveUp(String description) {
            super(description, KeyEvent.VK_PAGE_UP, "/obvatia/ts/icons/MoveUp.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            packingNotesTable.navigateUpDown(true);
        }
    }

    /**
     * Escape ends the screen. With a selected row the user must confirm, and choosing No keeps the
     * screen open. Otherwise the ports are closed, the table is destroyed and the parent
     * application shuts down.
     */
    private class ActionStop extends ActionTS {

        ActionStop(String description) {
            super(description, KeyEvent.VK_ESCAPE, "/obvatia/ts/icons/Cancel.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (packingNotesTable.hasSelectedRow()) {
                int option = JOptionPane.showConfirmDialog(ScreenContainerScan.this, res.getString("endProcessQuestion"),
                        res.getString("msgWarning"),
                        JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.NO_OPTION) {
                    return;
                }
            }
            ScreenContainerScan.this.close();
            packingNotesTable.destroy();
            getTSParent().shoutDown();
        }
    }

    /**
     * F10 runs the same processing as the automatic barcode-weight path.
     */
    private class ActionProcess extends ActionTS {

        ActionProcess(String description) {
            super(description, KeyEvent.VK_F10, "/obvatia/ts/icons/Process.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            actionProcessContainer();
        }
    }

    /**
     * F7 starts weight capture, reading the scale or focusing manual entry.
     */
    private class ActionCaptureWeight extends ActionTS {

        ActionCaptureWeight(String description) {
            super(description, KeyEvent.VK_F7, "/obvatia/ts/icons/container.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ScreenContainerScan.this.actionCaptureWeight();
        }
    }

    /**
     * F2 opens the details dialog for the selected note; any error is shown in a dialog.
     */
    private class ActionDetails extends ActionTS {

        ActionDetails(String description) {
            super(description, KeyEvent.VK_F2, "/obvatia/ts/icons/Find.gif");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                packingNotesTable.openDialogFromSelectedRow();
            } catch (Exception ex) {
                ExceptionHandler.handleWithDialog(ex, "Error " + ex.getMessage());
            }
        }
    }
}
