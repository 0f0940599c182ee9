/*
 * A touch-screen dialog for picking stock for one work order. The user keys in an order number
 * with on-screen digit buttons or the keyboard. The order is looked up through the application
 * server, and its lines are shown six at a time so picked quantities can be raised or lowered with
 * plus and minus buttons. searchWorkOrder loads and checks the order, drops lines tied to a
 * purchase order, sorts the rest by product code and fills the rows; currentItem marks the first
 * shown line and moves with Up and Down. Picked values on screen are copied back into the lines
 * before scrolling or saving. actionOk then writes every line and the order with a status, pick
 * date and user, and resets the screen; isModified controls Save, Cancel and Quit and triggers a
 * save prompt on closing.
 */
package obvatia.forms.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSDownButton;
import obvatia.swing.button.JABSExitButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.button.JABSSaveButton;
import obvatia.swing.button.JABSUpButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Selection screen for Work Orders to pick up
 */
public class TSPickWorkOrderForm extends ABSSelectionDialog implements ActionListener {

  TSPickWorkOrderForm thisDlg = this;

  /**
   * Set to true by the plus and minus buttons and cleared on every reset. While it is true, Save
   * is enabled, Quit is disabled, and closing or cancelling asks whether to save.
   */
  boolean isModified;

  JLabel lblWorkOrder;
  /**
   * Created read-only; digits reach it only through the keypad buttons, which append to its
   * numeric value.
   */
  JABSWorkOrderTextField txtWorkOrder;

  //number buttons to fill in a work order number
  JABSTSNumberButton[] btnNumber;

  JLabel lblCustomer;
  /**
   * Filled with number and name through the two-argument setText; blanked when no order is shown.
   */
  JABSRedisplayField txtCustomer;

  JLabel lblWearer;
  JABSRedisplayField txtWearer;

  JLabel lblDate;
  JABSRedisplayField txtDate;
  /**
   * Never added to the panel: searchWorkOrder sets the needed date on it and copies its formatted
   * text into txtDate.
   */
  JABSDateField dfDate;

  JABSUpButton btnUp;
  JABSDownButton btnDown;

  JLabel lblProduct;
  JLabel lblSize;
  JLabel lblRequested;
  JLabel lblPicked;

  //the number of text fields for work order lines
  final static int rows = 6;

  /**
   * Parallel per-row arrays, each of length rows. Row index r shows work order line currentItem +
   * r.
   */
  JABSRedisplayField[] txtProductCode;
  JABSRedisplayField[] txtProductDesc;
  JABSRedisplayField[] txtSize;
  JABSRedisplayField[] txtRequested;
  /**
   * Enabled per row by enablePlusMinusButtons: plus while picked < requested, minus while picked >
   * 0.
   */
  JABSSpinButton[] btnPlus;
  JABSSpinButton[] btnMinus;
  JABSRedisplayField[] txtPicked;

  JLabel lblTotal;
  JABSRedisplayField txtTotalRequested;
  JABSRedisplayField txtTotalPicked;

  JABSSaveButton btnSave;
  JABSCancelButton btnCancel;
  JABSExitButton btnQuit;

  /**
   * The order loaded by searchWorkOrder, with purchase-order lines removed and the rest sorted by
   * product code. initializeWorkOrderLines sets it back to null, and the display methods test for
   * null before touching lines.
   */
  WorkOrder workOrder;
  //current line number of the current work order line, for keeping track of
  //what part (partial array) of the workorder's lines is displayed
  int currentItem;

  /**
   * Fetched in initializeMainPanel with type "WO" and code "15"; actionOk assigns it when
   * savePickedValuesToArray reports a stored non-negative quantity.
   */
  Status statusPicked;

  /**
   * Fetched with type "WO" and code "10"; actionOk assigns it on any save without on-screen
   * changes.
   */
  Status statusNew;

  /**
   * Guards against nested searches. Enter on the field, Enter or Tab on the dialog, and keys typed
   * on number buttons all call searchWorkOrder, and the modal dialogs it opens keep dispatching
   * events while it is still running.
   */
  boolean preventReenterFromSearchWorkOrder;

  //central stock module available for the current plant
  boolean hasCentralStock;

  //Constructor
  public TSPickWorkOrderForm(Frame frame) throws Exception {
    super(frame, false, false, "Pickup Quantities");
    try {
      // Checks once whether the current plant has the CENTRALSTOCK module. When it does,
      // searchWorkOrder drops the business-unit filter and checks the managing business unit of
      // the order's stockroom instead.
      hasCentralStock = ProxyAppServer.getInstance().hasModule(
        ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
    }
    catch (Exception e) {
      // A failed check is only logged; hasCentralStock then keeps its default false, so searches
      // stay restricted to the current business unit.
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }
  }


  //Initialize graphic components
  public void initializeMainPanel() throws Exception {

    // Touch-sized field dimensions, all 31 pixels high, used for the line rows and totals.
    final Dimension TINY_FIELD_TS = new Dimension(50, 31);
    final Dimension SHORT_FIELD_TS = new Dimension(100, 31);
    final Dimension SHORT_2_FIELD_TS = new Dimension(135, 31);
    final Dimension MEDIUM_3_FIELD_TS = new Dimension(225, 31);

    this.isModified = false;
    // Empties the inherited south panel; Save, Cancel and Quit are placed in the grid of mainPanel
    // instead.
    southPanel.removeAll();

    lblWorkOrder = new JLabel();
    lblWorkOrder.setFont(ABSScanSettings.OPTIONPANE_FONT);
    lblWorkOrder.setText("Work Order");

    txtWorkOrder = new JABSWorkOrderTextField();

    // Releasing Enter anywhere in the focused window starts the search. The action's class name
    // serves as its key in the action map.
    Action action = new WorkOrderFilledAction();
    String name = action.getClass().getName();
    (txtWorkOrder).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), name);
    (txtWorkOrder).getActionMap().put(name, action);

    txtWorkOrder.addFocusListener(
      new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        if (!(txtWorkOrder.isEnabled() && txtWorkOrder.isEditable())) {
          return;
        }
        if (btnQuit.isFocusOwner() || btnQuit.isFocusPainted()) {
          return;
        }
      }
    });
    // Eleven keypad buttons. Index 0 is the clear button 'C', indices 1 to 9 carry '1' to '9', and
    // index 10 carries '0', which actionPerformed maps back to digit 0.
    btnNumber = new JABSTSNumberButton[11];
    for (int b = 0; b < 11; b++) {
      int ch = 32; //space
      if (b == 0) {
        ch = 67; //C
      }
      else if (b == 10) {
        ch = 48;
      }
      else {
        // Example: b = 3 gives '0' + 3, the character '3'.
        ch = '0' + (char) b;
      }
      btnNumber[b] = new JABSTSNumberButton( (char) ch);
      btnNumber[b].addActionListener(this);
    }

    lblCustomer = new JLabel();
    lblCustomer.setText("Customer");

    txtCustomer = new JABSRedisplayField();
    txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

    lblWearer = new JLabel();
    lblWearer.setText("Wearer");

    txtWearer = new JABSRedisplayField();
    txtWearer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);

    lblDate = new JLabel();
    lblDate.setText("Date");

    txtDate = new JABSRedisplayField();
    txtDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

    dfDate = new JABSDateField();

    btnUp = new JABSUpButton();
    btnUp.setHorizontalTextPosition(SwingConstants.CENTER);
    btnUp.setVerticalTextPosition(SwingConstants.BOTTOM);
    btnUp.setText("Up");
    btnUp.setFont(ABSScanSettings.BUTTON_FONT);
    btnUp.setEnabled(true);
    btnUp.setToolTipText("Up");

    Action actionPrevious = new PreviousAction();
    // Links PreviousAction to btnUp along with the up-arrow release keystroke; the Down button
    // gets NextAction and the down arrow the same way below.
    JABSTablePanel.linkActionToButton(actionPrevious, btnUp, KeyStroke.getKeyStroke(
      KeyEvent.VK_UP, 0, true));

    btnDown = new JABSDownButton();
    btnDown.setHorizontalTextPosition(SwingConstants.CENTER);
    btnDown.setVerticalTextPosition(SwingConstants.BOTTOM);
    btnDown.setText("Down");
    btnDown.setFont(ABSScanSettings.BUTTON_FONT);
    btnDown.setEnabled(true);
    btnDown.setToolTipText("Down");

    Action actionNext = new NextAction();
    JABSTablePanel.linkActionToButton(actionNext, btnDown, KeyStroke.getKeyStroke(
      KeyEvent.VK_DOWN, 0, true));

    lblProduct = new JLabel();
    lblProduct.setFont(ABSScanSettings.IDCODE_FONT);
    lblProduct.setText("Product");

    lblSize = new JLabel();
    lblSize.setFont(ABSScanSettings.IDCODE_FONT);
    lblSize.setText("Size");

    lblRequested = new JLabel();
    lblRequested.setFont(ABSScanSettings.IDCODE_FONT);
    lblRequested.setText("Requested");

    lblPicked = new JLabel();
    lblPicked.setFont(ABSScanSettings.IDCODE_FONT);
    lblPicked.setText("Picked");

    txtProductCode = new JABSRedisplayField[rows];
    txtProductDesc = new JABSRedisplayField[rows];
    txtSize = new JABSRedisplayField[rows];
    txtRequested = new JABSRedisplayField[rows];
    btnPlus = new JABSSpinButton[rows];
    btnMinus = new JABSSpinButton[rows];
    txtPicked = new JABSRedisplayField[rows];

    // Product, size and requested fields are made read-only here. Each picked field is left as
    // created, and setEnabledWorkOrderLines sets its editability per row later.
    for (int i = 0; i < rows; i++) {

      txtProductCode[i] = new JABSRedisplayField();
      txtProductCode[i].setFont(ABSScanSettings.IDCODE_FONT);
      txtProductCode[i].setPreferredSize(SHORT_FIELD_TS);
      txtProductCode[i].setText("");
      txtProductCode[i].setEditable(false);

      txtProductDesc[i] = new JABSRedisplayField();
      txtProductDesc[i].setFont(ABSScanSettings.IDCODE_FONT);
      txtProductDesc[i].setPreferredSize(MEDIUM_3_FIELD_TS);
      txtProductDesc[i].setText("");
      txtProductDesc[i].setEditable(false);

      txtSize[i] = new JABSRedisplayField();
      txtSize[i].setFont(ABSScanSettings.IDCODE_FONT);
      txtSize[i].setPreferredSize(SHORT_2_FIELD_TS);
      txtSize[i].setText("");
      txtSize[i].setEditable(false);

      txtRequested[i] = new JABSRedisplayField();
      txtRequested[i].setFont(ABSScanSettings.IDCODE_FONT);
      txtRequested[i].setText("");
      txtRequested[i].setPreferredSize(TINY_FIELD_TS);
      txtRequested[i].setEditable(false);

      // true builds a plus button and false a minus button. Both report to this form's
      // actionPerformed, which finds the row by comparing the event source.
      btnPlus[i] = new JABSSpinButton(true);
      btnPlus[i].addActionListener(this);

      btnMinus[i] = new JABSSpinButton(false);
      btnMinus[i].addActionListener(this);

      txtPicked[i] = new JABSRedisplayField();
      txtPicked[i].setFont(ABSScanSettings.IDCODE_FONT);
      txtPicked[i].setText("");
      txtPicked[i].setPreferredSize(TINY_FIELD_TS);
      txtPicked[i].setAlignmentX(JTextField.RIGHT_ALIGNMENT);

    }

    lblTotal = new JLabel();
    lblTotal.setText("Total");
    lblTotal.setFont(ABSScanSettings.IDCODE_FONT);

    txtTotalRequested = new JABSRedisplayField();
    txtTotalRequested.setText("");
    txtTotalRequested.setFont(ABSScanSettings.IDCODE_FONT);
    txtTotalRequested.setPreferredSize(TINY_FIELD_TS);

    txtTotalPicked = new JABSRedisplayField();
    txtTotalPicked.setText("");
    txtTotalPicked.setFont(ABSScanSettings.IDCODE_FONT);
    txtTotalPicked.setPreferredSize(TINY_FIELD_TS);

    btnSave = new JABSSaveButton(false);
    btnSave.setHorizontalTextPosition(SwingConstants.CENTER);
    btnSave.setVerticalTextPosition(SwingConstants.BOTTOM);
    btnSave.addActionListener(this);
    btnSave.setFont(ABSScanSettings.BUTTON_FONT);

    btnCancel = new JABSCancelButton(false);
    btnCancel.setHorizontalTextPosition(SwingConstants.CENTER);
    btnCancel.setVerticalTextPosition(SwingConstants.BOTTOM);
    btnCancel.addActionListener(this);
    btnCancel.setFont(ABSScanSettings.BUTTON_FONT);

    btnQuit = new JABSExitButton(false);
    btnQuit.setText("Quit");
    btnQuit.setHorizontalTextPosition(SwingConstants.CENTER);
    btnQuit.setVerticalTextPosition(SwingConstants.BOTTOM);
    btnQuit.addActionListener(this);
    btnQuit.setFont(ABSScanSettings.BUTTON_FONT);

    //add all the above graphic components to the main panel
    mainPanel = new ABSGridBagPanel();

    // The first two numbers give grid row and column, and the optional next two give the span. For
    // example, product code spans columns 1-2 and description starts at column 3 with width 6,
    // ending just before size at column 9.
    mainPanel.addComponent(lblWorkOrder, 1, 1);
    mainPanel.addComponent(txtWorkOrder, 1, 2, 3, 1);

    mainPanel.addComponent(btnNumber[0], 1, 5);
    // Digits 1 to 9 and then 0 occupy columns 7 to 16, since b = 1 lands on column 7 and b = 10 on
    // column 16.
    for (int b = 1; b < 11; b++) {
      mainPanel.addComponent(btnNumber[b], 1, 6 + b, 1, 1);
    }

    mainPanel.addComponent(lblCustomer, 4, 1);
    mainPanel.addComponent(txtCustomer, 4, 2, 10, 1);
    mainPanel.addComponent(btnUp, 4, 15, 3, 2);

    mainPanel.addComponent(lblWearer, 5, 1);
    mainPanel.addComponent(txtWearer, 5, 2, 10, 1);

    mainPanel.addComponent(lblDate, 5, 12);
    mainPanel.addComponent(txtDate, 5, 13, 2, 1);

    mainPanel.addComponent(lblProduct, 6, 1, 2, 1);
    mainPanel.addComponent(lblSize, 6, 9, 2, 1);
    mainPanel.addComponent(lblRequested, 6, 12, 3, 1);
    mainPanel.addComponent(lblPicked, 6, 15, 2, 1);

    // Line rows start at grid row 7, so visible row i lands on grid row 7 + i. Minus, picked and
    // plus sit side by side in columns 14 to 16.
    for (int i = 0; i < rows; i++) {
      mainPanel.addComponent(txtProductCode[i], 7 + i, 1, 2, 1);
      mainPanel.addComponent(txtProductDesc[i], 7 + i, 3, 6, 1);
      mainPanel.addComponent(txtSize[i], 7 + i, 9, 3, 1);
      mainPanel.addComponent(txtRequested[i], 7 + i, 12, 2, 1);
      mainPanel.addComponent(btnMinus[i], 7 + i, 14, 1, 1);
      mainPanel.addComponent(txtPicked[i], 7 + i, 15, 2, 1);
      mainPanel.addComponent(btnPlus[i], 7 + i, 16, 1, 1);
    }

    mainPanel.addComponent(lblTotal, 14, 11);
    mainPanel.addComponent(txtTotalRequested, 14, 12);
    mainPanel.addComponent(txtTotalPicked, 14, 15);

    mainPanel.addComponent(btnSave, 16, 1, 3, 1);
    mainPanel.addComponent(btnCancel, 16, 4, 3, 1);
    mainPanel.addComponent(btnQuit, 16, 7, 3, 1);
    mainPanel.addComponent(btnDown, 16, 15, 3, 1);

    // Dialog-level handling of released keys: Enter or Tab searches, 'C' and digit keys click the
    // keypad through checkKeys, and Escape closes.
    addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        e.consume();
        if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
          TSPickWorkOrderForm.this.searchWorkOrder();
          return;
        }
        if (checkKeys(e.getKeyCode())) {
          return;
        }
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          actionClose();
          return;
        }
      }
    });

    // Both statuses are loaded once here and reused by every later actionOk.
    statusPicked = (Status) (Object) ProxyAppServer.getInstance().getDeliveryMgr().
        getStatus("WO", "15");
    statusNew = (Status) (Object) ProxyAppServer.getInstance().getDeliveryMgr().
        getStatus("WO", "10");

    // Starts empty: no order, first row, keypad enabled and line rows disabled.
    initializeWorkOrderLines();

    setVisible(true);
    // Focus starts on the 'C' button of the keypad.
    btnNumber[0].grabFocus();
    preventReenterFromSearchWorkOrder = false;
  }

  /**
   * process enter and tab in order to not rely on default button when pressing
   * enter anywhere but the panel
   *
   * @param e
   * KeyEvent
   */
  protected void processKeyEvent(KeyEvent e) {
    // Enter and Tab are taken before normal dispatch, so neither a default button nor focus
    // traversal sees them; both start the search instead.
    if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
      searchWorkOrder();
      e.consume();
      return;
    }
    super.processKeyEvent(e);
  }

  /*
  * Maps the key 'C' and the digit keys to the corresponding number buttons.
  */
  private boolean checkKeys(int keyCode) {
    // Key code 0 is KeyEvent.VK_UNDEFINED and is never treated as a keypad key.
    if (keyCode == 0) {
      return false;
    }
    // 'C' clicks the clear button no matter how many digits are entered.
    if (keyCode == KeyEvent.VK_C) {
      btnNumber[0].doClick();
      return true;
    }
    // Example: VK_3 or VK_NUMPAD3 equals VK_0 + 3 or VK_NUMPAD0 + 3 and clicks btnNumber[3]. Zero
    // is tested at b = 10 because its button sits at index 10. When ten digits are already
    // entered, checkWorkOrderLength beeps and the key is still reported as handled, so it goes no
    // further.
    for (int b = 1; b < 11; b++) {
      if (b == 10 && (keyCode == KeyEvent.VK_NUMPAD0 || keyCode == KeyEvent.VK_0)){
        if (!checkWorkOrderLength()) {
          return true;
        }
        btnNumber[10].doClick();
        return true;
      }
      if (keyCode == KeyEvent.VK_NUMPAD0 + b || keyCode == KeyEvent.VK_0 + b) {
        if (!checkWorkOrderLength()) {
          return true;
        }
        btnNumber[b].doClick();
        return true;
      }
    }
    return false;
  }

  /**
   * When the screen was changed, the visible picked values are copied into the lines first, and
   * their result chooses statusPicked over statusNew. A save with no on-screen change therefore
   * always gets statusNew. Every line is then updated on the server, followed by the order with
   * pick date and current user. The form is reset afterward, and false is returned.
   */
  public boolean actionOk() {
    boolean changeStatusToPicked = false;

    if (isModified) {
      changeStatusToPicked = savePickedValuesToArray();
    }

    try {
      // An exception at any server call stops the remaining updates and is reported in a dialog;
      // the reset below still runs.
      for (int i = 0; i < workOrder.getAllWorkOrderLines().size(); i++) {
        WorkOrderLine line = (WorkOrderLine) workOrder.getAllWorkOrderLines().get(i);
        ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrderLine(line);
      }
      if (changeStatusToPicked) {
        workOrder.setStatus(statusPicked);
      }
      else {
        workOrder.setStatus(statusNew);
      }
      workOrder.setPickDate(new Date(System.currentTimeMillis()));
      workOrder.setPickUserID(ProxyAppServer.getInstance().getCurrentSysUserID());

      ProxyAppServer.getInstance().getGarmentMgr().updateWorkOrder(workOrder);
    }
    catch (Exception ex) {
      ExceptionHandler.handleWithDialog(ex, "Cannot save Work Order " +
                                        workOrder.getWorkOrderNumber() + "!");
    }

    initializeWorkOrderLines();

    return false;
  }

  private void initializeWorkOrderLines() {
    // Order matters here. workOrder must be null before setWorkOrderLines so that it takes the
    // clearing branch. setEnables runs last because it overrides the Cancel and Quit states that
    // setModified derived from the keypad's previous enabled state.
    setModified(false);
    currentItem = 0;
    workOrder = null;
    setWorkOrderLines();
    setEnables(true);

  }

  /**
   * Returns true when the dialog is already hidden or has been disposed. It returns false and
   * stays open when actionsBeforeClosing finds pending changes, whatever the user answers, or when
   * an exception occurs.
   */
  public boolean actionClose() {
    try {
      if (!isVisible()) {
        return true;
      }
      if (actionsBeforeClosing() == false) { //do not exit while changes are pending
        return false;
      }
      dispose();
      return true;
    }
    catch (Exception e) {
      ExceptionHandler.handle(e); //do not throw exception but log error when exit is failing
      return false;
    }
  }

  public boolean actionsBeforeClosing() {
    // With changes pending, a Yes/No/Cancel prompt appears. Yes saves and resets, No discards and
    // resets, and Cancel keeps everything. All three return false, so the dialog stays open.
    // Without changes it calls actionCancel and returns true.
    if (isModified) { //ask for confirmation.
      int option = new JErrorMessage( (Frame) getParent(),
                                     "You made some changes. Do you want to save them?",
                                     "ABSSolute",
                                     JOptionPane.YES_NO_CANCEL_OPTION).getOptionSelected();
      // The prompt is modal, so this runs only after the user has answered.
      btnNumber[0].requestFocus();
      if (JOptionPane.YES_OPTION == option) {
        actionOkPressed();
        initializeWorkOrderLines();
        txtWorkOrder.setText("");
        btnNumber[0].requestFocus();
        return false;
      }
      else if (JOptionPane.NO_OPTION == option) {
        initializeWorkOrderLines();
        txtWorkOrder.setText("");
        btnNumber[0].requestFocus();
        return false;
      }
      else {
        return false;
      }
    }
    else {
      actionCancel();
    }
    return true;
  }

  protected void processWindowEvent(WindowEvent e) {
    // The window close box goes through actionClose so the unsaved-changes prompt applies. The
    // event still reaches the superclass afterward.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) { // redirect the close action to
      actionClose(); //actionClose
    }
    super.processWindowEvent(e);
  }

  /**
   * Centers dlg over the main frame rather than the screen, first limiting the size used for the
   * calculation to the frame size. Example: frame 1000x800 at (100,50) and dialog 700x250 give
   * (100+150, 50+275) = (250,325).
   */
  protected void centerDialog(javax.swing.JDialog dlg) {
    Dimension screenSize = MainFrame.getInstance().getSize();
    Point p = MainFrame.getInstance().getLocation();
    Dimension frameSize = dlg.getSize();
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    dlg.setLocation( ( (int) p.getX()) + (screenSize.width - frameSize.width) / 2, ( (int)
      p.getY()) + (screenSize.height - frameSize.height) / 2);
  }

  /**
   * Scrolls up by one line, not one page. Visible picked values are stored first so edits survive
   * the redisplay. At the top both arrows are disabled; with no order currentItem is reset to 0.
   */
  protected void actionPrevious() {
    if (workOrder == null || workOrder.getAllWorkOrderLines() == null) {
      currentItem = 0;
      return;
    }
    if (currentItem == 0) {
      enableUpDownButtons(false);
      return;
    }
    if (isModified) {
      savePickedValuesToArray();
    }
    currentItem--;
    enableUpDownButtons(true);
    setWorkOrderLines();
  }

  protected void actionNext() {
    if (workOrder == null || workOrder.getAllWorkOrderLines() == null) {
      currentItem = 0;
      return;
    }
    // Stops only when currentItem + rows equals the line count exactly; enableUpDownButtons
    // enables Down only while currentItem + rows is below that count.
    if (currentItem + rows == workOrder.getAllWorkOrderLines().size()) {
      enableUpDownButtons(false);
      return;
    }
    if (isModified) {
      savePickedValuesToArray();
    }
    currentItem++;
    enableUpDownButtons(true);
    setWorkOrderLines();
  }

  /*
  * Returns true if the length of the work order number is not too long.
  */
  private boolean checkWorkOrderLength() {
    // When the field is not filled its text counts as empty, length 0. The limit is ten
    // characters: at exactly 10 it beeps and returns false, so the caller ignores the digit.
    String sValue = "" + txtWorkOrder.getValue();
    if (!txtWorkOrder.isFilled()) {
      sValue = "";
    }
    if (sValue.length() == 10) {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
    return true;
  }

  //event called by jbutton
  public void actionPerformed(ActionEvent e) {
    //for button 'C', clear the workorder text field
    if (e.getSource() == btnNumber[0]) {
      // 'C' resets the number to 0.
      txtWorkOrder.setValue(0L);
      return;
    }
    int i = 0;
    int button = -1;
    //position of the triggered digit button
    for (i = 1; i < btnNumber.length; i++) {
      if (e.getSource() == btnNumber[i]) {
        button = i;
        if (button == 10) {
          button = 0;
        }
        break;
      }
    }
    if (button >= 0) { //if a digit button was hit
      if (!checkWorkOrderLength()) {
        return;
      }

      // Appends the digit as text and parses the result back. Example: value 123 and button 4 give
      // "1234", stored as 1234. On an empty field, pressing 0 gives "0", stored as 0.
      String sValue = "" + txtWorkOrder.getValue();
      if (!txtWorkOrder.isFilled()) {
        sValue = "";
      }

      sValue = sValue + "" + (button);
      txtWorkOrder.setValue(Long.parseLong(sValue));

      return;
    }

    //for plus and minus buttons, increase or decrease the appropriate picked quantity
    for (i = 0; i < rows; i++) {
      // Minus and plus change the row's picked text by one and adjust the picked total by the same
      // step. They mark the form modified and then recheck which of the row's buttons stay
      // enabled. Text that does not parse counts as 0. Example: picked 2 of requested 3, plus
      // gives 3 and disables plus.
      if (e.getSource() == btnMinus[i]) {
        //decrease picked quantity
        int value = 0;
        try {
          value = Integer.parseInt(txtPicked[i].getText());
        }
        catch (Exception e1) {}
        value--;
        txtPicked[i].setText("" + value);
        setTotals( -1);
        setModified(true);
        enablePlusMinusButtons(i);
        return;
      }
      else if (e.getSource() == btnPlus[i]) {
        //increase picked quantity
        int value = 0;
        try {
          value = Integer.parseInt(txtPicked[i].getText());
        }
        catch (Exception e1) {}
        value++;
        txtPicked[i].setText("" + value);
        setTotals(1);
        setModified(true);
        enablePlusMinusButtons(i);
        return;
      }
    }

    // Save goes through the inherited actionOkPressed, then clears the number and returns focus to
    // the keypad.
    if (e.getSource() == btnSave) {
      actionOkPressed();
      txtWorkOrder.setText("");
      btnNumber[0].requestFocus();
      return;
    }
    // Cancel with changes goes to actionClose, whose prompt resets the form rather than closing
    // it. Without changes it simply resets.
    if (e.getSource() == btnCancel) {
      if (isModified) {
        actionClose();
      }
      else {
        initializeWorkOrderLines();
        txtWorkOrder.setText("");
        btnNumber[0].requestFocus();
      }
      return;
    }

    if (e.getSource() == btnQuit) {
      actionClose();
      return;
    }

  }

  private boolean actionBeforeCancel() {
    if (isModified) {
      return true;
    }
    return false;
  }

  /**
   * Cancel is available while something changed or while an order is loaded, that is while the
   * number field is disabled. Quit is available only with no changes and an active number field.
   * Example: after a plus click, Save and Cancel are on and Quit is off.
   */
  private void setModified(boolean modified) {
    isModified = modified;
    btnSave.setEnabled(modified);
    btnCancel.setEnabled(modified || !txtWorkOrder.isEnabled());
    btnQuit.setEnabled(!modified && txtWorkOrder.isEnabled());
  }

  //search for the given workorder
  //According to the result of this search, the workorder lines are filled in,
  //the processing is continued, or an error popup is shown
  public void searchWorkOrder() {

    // Returns at once while a search is running. The finally block clears the flag on every exit
    // path, including the early returns below.
    if (preventReenterFromSearchWorkOrder == true) {
      return;
    }

    preventReenterFromSearchWorkOrder = true;

    ArrayList al = null;
    long workOrderNumber = 0L;
    try {
      workOrderNumber = txtWorkOrder.getValue();

      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("workOrderNumber", 1, Long.valueOf(workOrderNumber), 9);

      //restrict search for current business unit
      // (not if in central stock environment)
      if (!hasCentralStock) {
        // Without central stock the query is limited to the current business unit. With it, an
        // order from any unit is found and then checked against its stockroom below.
        sc.addCondition("businessUnit", 1,
                Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
      }
      al = ProxyAppServer.getInstance().getGarmentMgr().
          getAllWorkOrdersForStatusControl(sc, true, "");

      // Only the first match is used. It is reloaded by ID from the server, replacing the object
      // returned by the search.
      if (al.size() > 0) {
        workOrder = (WorkOrder) al.get(0);
        workOrder = (WorkOrder)ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(workOrder.getID());

        //check processingStockRoom
        if (hasCentralStock) {
          // The managing business unit is the one managing the processing stockroom, or the
          // order's own unit when no stockroom is set. It must equal the current unit.
          BusinessUnit managedByBU = null;
          if (workOrder.getProcessingStockRoom() != null) {
            managedByBU = workOrder.getProcessingStockRoom().getManagedByBU();
          }
          else {
            managedByBU = workOrder.getBusinessUnit();
          }
          if (managedByBU.getID() != ABSSettings.getCurrentBusinessUnit().getID()) {
            new JErrorMessage( (Frame) super.getParent(),
              "Work order does not exist or is not processed in this stockroom.",
                              "ABSSolute",
                              JOptionPane.DEFAULT_OPTION);
            txtWorkOrder.setText("");
            btnNumber[0].requestFocus();
            return;
          }
        }
        //purchase order lines are not processed here
        ArrayList wolFiltered = new ArrayList();
        // Keeps lines with no purchase order line, or one whose ID is 0 or below. The order's list
        // is replaced, so dropped lines also stay out of actionOk's updates and the totals.
        for (int i = 0; i < workOrder.getAllWorkOrderLines().size(); i++) {
          WorkOrderLine line = (WorkOrderLine) workOrder.getAllWorkOrderLines().get(i);
          if (line.getPurchaseOrderLine() == null || line.getPurchaseOrderLine().getID() <= 0) {
            wolFiltered.add(line);
          }
        }
        workOrder.setAllWorkOrderLines(wolFiltered);

        String sStatusDescription;
        // Accepted statuses are code "10" of type "WO", or code "15" of any type. Anything else
        // shows the status description, or empty text when none exists for the current language,
        // and aborts.
        if ( (! (workOrder.getStatus().getCode().equals("10") && workOrder.getStatus().
                 getStatusType().equals("WO"))) && ! (workOrder.getStatus().getCode().equals("15"))) {
          sStatusDescription = (workOrder.getStatus().getDescription(ABSSettings.
              getCurrentLanguage()) == null) ? "" : (workOrder.getStatus().
              getDescription(ABSSettings.getCurrentLanguage())).getDescription();
          new JErrorMessage( (Frame) super.getParent(), "Work order has status " +
                            sStatusDescription + ".", "ABSSolute");
          txtWorkOrder.setText("");
          btnNumber[0].requestFocus();
          return;
        }
        if (workOrder.getDeliverFrom() != 2L) {
          //wo is not from stock
          new JErrorMessage( (Frame) super.getParent(),
                            "Work order is not picked from stock.",
                            "ABSSolute",
                            JOptionPane.DEFAULT_OPTION);
          txtWorkOrder.setText("");
          btnNumber[0].requestFocus();
          return;
        }
        // An order that is already ordered needs a Yes to continue. No returns without clearing
        // the entered number.
        if (workOrder.isOrdered()) {
          int optionOrdered = (new JErrorMessage( (Frame) getParent(),
              "Work order is already ordered.\n" +
              "Are you sure you want to pick this order ?", "ABSSolute",
              JOptionPane.YES_NO_OPTION)).getOptionSelected();
          if (JOptionPane.NO_OPTION == optionOrdered) {
            btnNumber[0].requestFocus();
            return;
          }
        }

        // works okay, let's set the fields, etc.

        String customerNumber = (workOrder.getCustomer() == null) ? "" :
            workOrder.getCustomer().getNumber() + "";
        String customerName = (workOrder.getCustomer() == null) ? "" :
            workOrder.getCustomer().getName();

        // Customer and wearer fall back to empty text when the reference is missing.
        String wearerNumber = "";
        String wearerName = "";
        if (workOrder.getWearerEmployment() != null && workOrder.getWearerEmployment().getWearer() != null) {
          wearerNumber = workOrder.getWearerEmployment().getWearer().getWearerNumber() + "";
          wearerName = workOrder.getWearerEmployment().getWearer().getFullName();
        }

        txtCustomer.setText(customerNumber, customerName);
        txtWearer.setText(wearerNumber, wearerName);

        //set dfDate
        Calendar cal = Calendar.getInstance();
        // The needed date passes through dfDate so txtDate shows it in that field's date format.
        cal.setTimeInMillis(workOrder.getNeededDate().getTime());
        dfDate.setValue(cal);
        txtDate.setText(dfDate.getText());

        // Display starts at the first line. Sorting must come before setWorkOrderLines because
        // rows map to list positions.
        currentItem = 0;

        //now sort the lines according to productcode
        Collections.sort(workOrder.getAllWorkOrderLines(), new WorkOrderLinesComparator());

        setWorkOrderLines();

        // 0 tells setTotals to recompute both totals from all lines instead of adjusting the
        // picked total.
        setTotals(0);

        // Locks the keypad and unlocks the line rows; Cancel becomes available and Quit is
        // disabled.
        setEnables(false);

      }
      else { //no work order found
        // Example text: "Work Order  1234 does not exist (for this business unit)!".
        new JErrorMessage( (Frame) super.getParent(),
                          "Work Order  " + workOrderNumber + " " +
                          "does not exist (for this business unit)" + "!",
                          "ABSSolute");
        txtWorkOrder.setText("");
        btnNumber[0].requestFocus();
      }
    }
    catch (Exception ex) {
      // Exceptions from the server calls are reported through the general handler. The number
      // field is left as it was in that case.
      ExceptionHandler.handle(ex);
    }
    finally {
      preventReenterFromSearchWorkOrder = false;
    }
  }

  public boolean savePickedValuesToArray() { //transfers the picked values in the text fields to the array
    //returns true if a non-negative picked quantity was stored (status will be changed to 15)
    boolean woStatusPicked = false;
    // Copies only the visible window, from currentItem to currentItem + 5 within the list size, so
    // it must run before currentItem changes. Text that does not parse is reported and stored as
    // 0. It returns true when any copied quantity is 0 or more.
    for (int i = currentItem; i < currentItem + rows && i < workOrder.getAllWorkOrderLines().size(); i++) {
      WorkOrderLine line = (WorkOrderLine) workOrder.getAllWorkOrderLines().get(i);
      int qty = 0;
      try {
        qty = Integer.parseInt(txtPicked[i - currentItem].getText());
      }
      catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
      line.setQuantityPicked(qty);
      if (qty >= 0) {
        woStatusPicked = true;
      }
    }
    return woStatusPicked;
  }

  public void setWorkOrderLines() { //set number of requested and picked field
    // With no order every field is blanked. Plus and minus are rechecked against empty text, which
    // disables both, because 0 > 0 and 0 < 0 are false.
    if (workOrder == null || workOrder.getAllWorkOrderLines() == null) {
      txtCustomer.setText("", "");
      txtWearer.setText("", "");
      txtDate.setText("");
      enableUpDownButtons(false);
      for (int row = 0; row < rows; row++) {
        txtProductCode[row].setText("");
        txtProductDesc[row].setText("");
        txtSize[row].setText("");
        txtRequested[row].setText("");
        txtPicked[row].setText("");
        enablePlusMinusButtons(row);
      }
      txtTotalRequested.setText("");
      txtTotalPicked.setText("");
      return;
    }
    // Fills rows from currentItem onward; rows past the end of the list keep whatever text they
    // had.
    for (int i = currentItem;
         i < currentItem + rows && i < workOrder.getAllWorkOrderLines().size(); i++) {
      WorkOrderLine workOrderLine = (WorkOrderLine) workOrder.getAllWorkOrderLines().
          get(i);
      int row = i - currentItem;
      txtProductCode[row].setText(workOrderLine.getProduct().getCode());
      String productDesc = (workOrderLine.getProduct().getDescription(ABSSettings.
          getCurrentLanguage()) == null) ? "" : (workOrderLine.getProduct().
          getDescription(ABSSettings.getCurrentLanguage())).getDescription();
      txtProductDesc[row].setText(productDesc);
      txtSize[row].setText(workOrderLine.getSizeDefinition().getCode());
      // Requested is the open quantity: ordered minus filled minus cancelled. Example: 10 ordered,
      // 3 filled and 1 cancelled give 6.
      int requested = workOrderLine.getQuantityOrdered() -
          workOrderLine.getQuantityFilled() - workOrderLine.getQuantityCancelled();
      txtRequested[row].setText(requested + "");
      txtPicked[row].setText("" + workOrderLine.getQuantityPicked());
      enablePlusMinusButtons(row);
    }
  }

  /**
   * With 0, both totals are recomputed over every line from the stored quantities, not from the
   * screen. Otherwise qtyPic (+1 or -1) is added to the shown picked total, with text that does
   * not parse counting as 0. Example: total 5 and a minus click give 4.
   */
  private void setTotals(int qtyPic) {
    int qtyPicked = 0;
    if (qtyPic == 0) {
      int qtyRequested = 0;
      qtyPicked = qtyPic;
      for (int i = 0; i < workOrder.getAllWorkOrderLines().size(); i++) { //add qty requested for all lines
        WorkOrderLine line = (WorkOrderLine) workOrder.getAllWorkOrderLines().get(i);
        qtyRequested += line.getQuantityOrdered() - line.getQuantityFilled() -
            line.getQuantityCancelled();
        qtyPicked += line.getQuantityPicked();
      }
      txtTotalRequested.setText("" + qtyRequested);
    }
    else {
      try {
        qtyPicked = Integer.parseInt(txtTotalPicked.getText());
      }
      catch (Exception e) {
      // do nothing
      }
      qtyPicked += qtyPic; //add qtyPic to existing qty picked
    }
    txtTotalPicked.setText("" + qtyPicked);
  }

  /**
   * true is idle mode, with keypad active, line rows inactive and focus on the number field. false
   * means an order is loaded and only the rows respond.
   */
  private void setEnables(boolean enable) {
    setEnabledWorkOrder(enable);
    setEnabledWorkOrderLines(!enable);
    if (enable) {
      txtWorkOrder.requestFocus();
    }
    btnCancel.setEnabled(!enable);
    btnQuit.setEnabled(enable);
  }

  public void setEnabledWorkOrder(boolean enable) {
    //enables the work order field and all number buttons
    txtWorkOrder.setEnabled(enable);
    int i = 0;
    for (i = 0; i < 11; i++) {
      btnNumber[i].setEnabled(enable);
    }
  }

  /**
   * A row is enabled only when enable is true and its index is below the list size. Picked fields
   * stay enabled, and only their editability follows the row.
   */
  public void setEnabledWorkOrderLines(boolean enable) {
    //enables the field showing the details of the work order lines
    enableUpDownButtons(enable);
    int listSize = (workOrder != null && workOrder.getAllWorkOrderLines() != null) ?
      workOrder.getAllWorkOrderLines().size() : 0;
    for (int i = 0; i < rows; i++) {
      boolean hasItemAssigned = (i < listSize) ? enable : false;
      txtProductCode[i].setEnabled(hasItemAssigned);
      txtProductDesc[i].setEnabled(hasItemAssigned);
      txtSize[i].setEnabled(hasItemAssigned);
      txtRequested[i].setEnabled(hasItemAssigned);
      btnMinus[i].setEnabled(hasItemAssigned);
      txtPicked[i].setEnabled(true);
      txtPicked[i].setEditable(hasItemAssigned);
      btnPlus[i].setEnabled(hasItemAssigned);
      // Rechecks the limits so plus and minus match the row's current numbers after the general
      // enable above.
      if (hasItemAssigned) {
        enablePlusMinusButtons(i);
      }
    }

  }

  /**
   * Up is on only past the first line, and Down only while lines remain below the window. Example:
   * 8 lines and currentItem 2 give Up on and Down off, since 2 + 6 = 8.
   */
  private void enableUpDownButtons(boolean enable) {
    //enable or disable the up and down buttons according to their semantical capabilities
    if (enable) {
      btnUp.setEnabled(currentItem > 0);
    }
    else {
      btnUp.setEnabled(false);
    }
    int listSize = (workOrder != null && workOrder.getAllWorkOrderLines() != null) ?
        workOrder.getAllWorkOrderLines().size() : 0;
    if (enable) {
      btnDown.setEnabled(currentItem + rows < listSize);
    }
    else {
      btnDown.setEnabled(false);
    }
  }

  /**
   * Minus needs picked > 0 and plus needs picked < requested; empty or non-numeric text counts as
   * 0. Example: requested 4 and picked 4 give minus on and plus off.
   */
  private void enablePlusMinusButtons(int indexOfButton) {
    int qtyPicked = 0;
    try {
      qtyPicked = Integer.parseInt(txtPicked[indexOfButton].getText());
    }
    catch (Exception e) {}
    btnMinus[indexOfButton].setEnabled(qtyPicked > 0);
    int qtyRequest = 0;
    try {
      qtyRequest = Integer.parseInt(txtRequested[indexOfButton].getText());
    }
    catch (Exception e) {}
    btnPlus[indexOfButton].setEnabled(qtyPicked < qtyRequest);
  }

  /**
   * Adapter that lets the Up button and its keystroke call actionPrevious.
   */
  protected class PreviousAction
      extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      actionPrevious();
    }
  }

  /**
   * Adapter that lets the Down button and its keystroke call actionNext.
   */
  protected class NextAction
      extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      actionNext();
    }
  }

  /**
   * Bound to Enter release in the window of the number field; runs the search.
   */
  protected class WorkOrderFilledAction
      extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      searchWorkOrder();
    }
  }

  /**
   * Read-only number field for the work order. Keys pressed while it has focus go through
   * checkKeys to the keypad buttons. It remembers its starting background so that enabling it
   * again restores that color.
   */
  class JABSWorkOrderTextField
      extends JABSNumberTextField {
    //text field to fill in a work order number
    private Color bgColor = getBackground();
    public JABSWorkOrderTextField() {
      super();
      setFont(ABSScanSettings.IDCODE_FONT);
      setPreferredSize(new Dimension(99, 35)); //these dimensions partially make the gui height-depending
      setEditable(false);
      setMargin(new Insets(0, 3, 0, 0));

      addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          if (checkKeys(e.getKeyCode())) {
            return;
          }
        }
      });
    }

    /**
     * Disabled state uses the disabled color from the settings; enabling restores the background
     * captured at construction.
     */
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      if (!enabled) {
        setBackground(ABSSettings.getDisabledColor());
      }
      else {
        setBackground(bgColor);
      }
    }

  }

  /**
   * Touch-sized icon button without focus painting; isPlus picks the increase or the decrease
   * icon.
   */
  class JABSSpinButton
      extends JABSButton {
    public JABSSpinButton(boolean isPlus) {
      super();
      setText("");
      setABSText();
      if (isPlus) {
        setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/increase.gif"));
      }
      else {
        setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/decrease.gif"));
      }
      setFocusPainted(false);
      setPreferredSize(ABSGridBagPanel.TOUCH_FIELD);

    }
  }

  /**
   * Orders lines by product code with String.compareTo, so "A10" sorts before "A9". Lines with
   * equal codes compare equal, and Collections.sort keeps their relative order.
   */
  class WorkOrderLinesComparator
      implements Comparator {
    public WorkOrderLinesComparator() {}

    public int compare(Object o1, Object o2) {
      WorkOrderLine line1 = (WorkOrderLine) o1;
      WorkOrderLine line2 = (WorkOrderLine) o2;

      int comp = line1.getProduct().getCode().compareTo(line2.getProduct().getCode());
      if (comp != 0) {
        return comp;
      }
      return comp;
    }
  }

  /**
   * Modal message dialog with an OK, a Yes/No or a Yes/No/Cancel button set. The constructor
   * blocks in setVisible until a button is pressed, so getOptionSelected is read afterward. The
   * window close box does nothing.
   */
  class JErrorMessage
      extends JDialog
      implements ActionListener {
    JPanel innerPanel;
    JLabel lblErrorMessage;
    /**
     * A JOptionPane option-type constant. It chooses the button set and how clicks map to answers.
     */
    int options;
    /**
     * Stays 0 until a button is pressed; 0 equals both JOptionPane.YES_OPTION and OK_OPTION.
     */
    int optionSelected;
    JABSOKButton btnOK;
    JABSOKButton btnNo;
    JABSCancelButton btnCancel;
    JPanel panelButtons;
    String errMsg;
    String title;

    public JErrorMessage(Frame f, String errMsg, String title) {
      this(f, errMsg, title, JOptionPane.DEFAULT_OPTION);
    }

    /**
     * Because the dialog is modal, setVisible(true) returns only after actionPerformed hides it.
     */
    public JErrorMessage(Frame f, String errMsg, String title, int options) {
      super(f);
      this.errMsg = errMsg;
      this.title = title;
      this.options = options;
      initialize();
      pack();
      centerDialog(this);
      this.setVisible(true);
    }

    private void initialize() {
      this.setModal(true);
      this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      lblErrorMessage = new JLabel();
      lblErrorMessage.setFont(ABSScanSettings.IDCODE_FONT);
      lblErrorMessage.setText(errMsg);

      btnOK = new JABSOKButton(false);
      btnOK.setFont(ABSScanSettings.BUTTON_FONT);
      btnOK.addActionListener(this);
      btnOK.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
            e.consume();
            // Enter or Tab on the first button acts like clicking it. The event carries the first
            // button as its source.
            actionPerformed(new ActionEvent(btnOK, ActionEvent.ACTION_PERFORMED, null));
            // After the simulated click, the event is rewritten to Escape and consumed, so no
            // later handler treats it as Enter or Tab.
            e.setKeyCode(KeyEvent.VK_ESCAPE);
          }
        }
      });

      panelButtons = new JPanel();
      panelButtons.add(btnOK);
      this.setTitle(title);

      // Both Yes/No and Yes/No/Cancel relabel the first button as Yes and add No; only
      // Yes/No/Cancel also adds Cancel.
      if (options == JOptionPane.YES_NO_CANCEL_OPTION) {
        btnOK.setText("Yes");
        btnNo = new JABSOKButton(false);
        btnNo.setText("No");
        btnNo.setFont(ABSScanSettings.BUTTON_FONT);
        btnNo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/No.gif"));
        btnNo.addActionListener(this);
        panelButtons.add(btnNo);

        btnCancel = new JABSCancelButton(false);
        btnCancel.setText("Cancel");
        btnCancel.setFont(ABSScanSettings.BUTTON_FONT);
        btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
        btnCancel.addActionListener(this);
        panelButtons.add(btnCancel);
      }
      else if (options == JOptionPane.YES_NO_OPTION) {
        btnOK.setText("Yes");
        btnNo = new JABSOKButton(false);
        btnNo.setText("No");
        btnNo.setFont(ABSScanSettings.BUTTON_FONT);
        btnNo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/No.gif"));
        btnNo.addActionListener(this);
        panelButtons.add(btnNo);
      }

      innerPanel = new JPanel();
      innerPanel.setLayout(new BorderLayout());
      innerPanel.add(lblErrorMessage, BorderLayout.CENTER);
      this.getContentPane().add(innerPanel, BorderLayout.CENTER);
      this.getContentPane().add(panelButtons, BorderLayout.SOUTH);

      // pack() in the constructor runs after this and resizes the dialog to its preferred size.
      this.setSize(700, 250);
    }

    /**
     * Hiding first ends the modal wait in the constructor, and then the event source sets the
     * answer. Example: in Yes/No, a click on btnNo gives NO_OPTION. In Yes/No/Cancel, any source
     * other than Yes or No counts as Cancel.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
      setVisible(false);

      if (options == JOptionPane.YES_NO_CANCEL_OPTION) {
        if (e.getSource() == btnOK) {
          optionSelected = JOptionPane.YES_OPTION;
        }
        else if (e.getSource() == btnNo) {
          optionSelected = JOptionPane.NO_OPTION;
        }
        else { //cancel button
          optionSelected = JOptionPane.CANCEL_OPTION;
        }
      }
      else if (options == JOptionPane.YES_NO_OPTION) {
        if (e.getSource() == btnOK) {
          optionSelected = JOptionPane.YES_OPTION;
        }
        else {
          optionSelected = JOptionPane.NO_OPTION;
        }
      }
      else {
        optionSelected = JOptionPane.OK_OPTION;
      }
    }

    /**
     * do not let enter and tab be delegated across all buttons
     *
     * @param e
     * KeyEvent
     */
    protected void processKeyEvent(KeyEvent e) {
      // Enter and Tab are dropped at dialog level; the first button handles them through its own
      // key listener.
      if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
        e.consume();
        return;
      }
      super.processKeyEvent(e);
    }

    /**
     * Disposes the dialog before returning, so call it once after the constructor has returned;
     * the stored answer is still returned.
     */
    public int getOptionSelected() {
      dispose();
      return optionSelected;
    }
  }

  //class JABSTSNumberButton - Button to fill in a work order number
  class JABSTSNumberButton
      extends JABSButton {
    private char ch;
    /**
     * Binds the button's character, and for letters both cases, in the window and ancestor input
     * maps to an action that clicks the button. Typing that character anywhere in the dialog
     * presses it; for example the 'C' button also reacts to 'c'.
     */
    public JABSTSNumberButton(char ch) {
      super(false);
      this.ch = ch;
      setText(ch + ""); //make sure it is a real string
      setFocusPainted(false);
      setPreferredSize(new Dimension(42, 30));
      setFont(ABSScanSettings.BUTTON_FONT);
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
          put(KeyStroke.getKeyStroke(Character.valueOf(ch), 0), "char");
      getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
          put(KeyStroke.getKeyStroke(Character.valueOf(ch), 0), "char");
      if (Character.isLetter(ch)) { //register both cases for letter buttons
        char ch1 = Character.isLowerCase(ch) ? Character.toUpperCase(ch) :
            Character.toLowerCase(ch);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
            put(KeyStroke.getKeyStroke(Character.valueOf(ch1), 0), "char");
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
            put(KeyStroke.getKeyStroke(Character.valueOf(ch1), 0), "char");
      }
      getActionMap().put("char", new MyAction());
      //ENTER and TAB do not act on this button but start the work order search
      addKeyListener(new KeyAdapter() {
        // Enter and Tab presses are swallowed here; the search runs on the typed event below
        // instead.
        public void keyPressed(KeyEvent e) {
          if (e.getKeyChar() == '\n' || e.getKeyChar() == '\t') {
            e.consume();
            return;
          }
        }

        public void keyTyped(KeyEvent e) {
          if (e.getKeyChar() == '\n' || e.getKeyChar() == '\t') {
            e.consume();
            searchWorkOrder();
            return;
          }
        }
      });
    }

    public char getChar() {
      return ch;
    }

    /**
     * Shared by every bound key. doClick fires the button's listeners, which here means the form's
     * actionPerformed.
     */
    private class MyAction
        extends AbstractAction {
      public void actionPerformed(ActionEvent e) {
        doClick();
      }
    }
  }

}
