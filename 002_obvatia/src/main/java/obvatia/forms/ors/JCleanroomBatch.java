/*
 * Shows and edits one cleanroom batch: a header of batch, employee, cart, washing program, machine
 * compartment and remark fields, a table of batch contents, pieces and weight totals, and a row of
 * function-key buttons. Fields are filled from the batch in mapObjectToScreen and copied back in
 * mapScreenToObject. Storing goes through the app server's ORS manager. The scan, count, repair
 * and close buttons run only after the parent form or dialog saves successfully. While the scan
 * dialog is open, a shared window listener disables the panel, and when it closes the listener
 * re-enables the panel and refreshes it. The program, compartment and cart handlers remember the
 * previously seen IDs, so repeated events for the same selection do nothing, and only modify mode
 * runs the validation, weight and cart-change logic.
 */
package obvatia.forms.ors;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.WashingProcess;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.billing.SoilCountEntryPerConsPointForm;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.MachineCompartmentComboBox;
import obvatia.forms.product.WashingProcessComboBox;
import obvatia.forms.scan.CleanRoomBatchInscanDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextField;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel containing the contents of a Cleanroom Batch.
 */

public class JCleanroomBatch extends JABSPresentationObjectGeneric<CleanroomBatch> {
   /**
    * Loaded first in jbInit, because every label, button text and message below is read from this
    * bundle.
    */
   private ABSResourceBundle res;

   /**
    * Holds the batch being shown; getCleanroomBatch reads the batch from here rather than from
    * currentObject.
    */
   protected JABSCleanroomBatchSearchField srfBatch;
   protected JABSEmployeeSearchField srfEmployee;
   /**
    * Selecting a different cart in modify mode sets cartChanged, which store passes on to the
    * server.
    */
   protected CartComboBox cmbInternalCart;
   protected WashingProcessComboBox cmbWashingProgram;
   /**
    * The list is refilled by actionWashingProgramChanged for the chosen washing process, so it
    * only offers compartments of that process.
    */
   protected MachineCompartmentComboBox cmbMachineCompartment;
   protected JABSTextField txtRemark;
   /**
    * Both totals are filled by refreshPiecesAndWeight; the weight text is parsed back to a number
    * by the colour refresh and the weight check.
    */
   protected JABSRedisplayField txtPieces;
   protected JABSRedisplayField txtKilograms;

   private JScanButton btnScan;
   private JScanButton btnCount;
   private JScanButton btnMarkAsRepair;
   protected JScanButton btnNewBatch;
   private JScanButton btnClose;
   private JLabel lblBatchNumber;
   private JLabel lblEmployee;
   private JLabel lblInternalCart;
   private JLabel lblWashingProgram;
   private JLabel lblMachine;
   private JLabel lblRemark;
   private JLabel lblPieces;
   private JLabel lblKilograms;

   /**
    * Kept so actionDestroy can close the child windows that are still open.
    */
   private CleanRoomBatchInscanDialog inscanForm;
   private CloseCleanroomBatchDialog closeDialog;
   protected CleanroomBatchContentTable contentsTable;
   /**
    * True once the internal cart has been changed in modify mode; reset on every mapObjectToScreen
    * and sent with store.
    */
   private boolean cartChanged;

   /**
    * Last cart, washing process and compartment IDs handled by the change handlers; -1 means none
    * yet, which makes the next selection count as a change.
    */
   private long prevCartId;
   private long prevWashingProcessID;
   private long prevMachineCompartmentID;
   private JFrame soilCountEntryFrame;
   private SoilCountEntryPerConsPointForm soilCountEntryForm;
   /**
    * Unit text shown as the weight label and added to the tolerance warning; falls back to "Kg"
    * when the setting can't be read.
    */
   private String weightUnit;
   private boolean allowSecretEmployeeNumber;
   /**
    * Rule 1 asks for confirmation inside the tolerance band, and rule 2 blocks at the maximum
    * itself because its percentage is forced to 0. If reading the settings throws, both fields
    * keep the int default 0.
    */
   private int batchToleranceRule;
   private int batchTolerancePercentage;
   /**
    * Set by actionDestroy so that window callbacks arriving after teardown return without touching
    * the panel.
    */
   private boolean destroyed;
   /**
    * The pattern has no grouping separator and always shows three decimals, so 12.5 is shown as
    * 12.500.
    */
   private NumberFormat weightFormatter = new DecimalFormat("#0.000");

   /**
    * Builds the whole panel; fields and buttons must exist before the header and lower panels add
    * them.
    */
   protected void jbInit() {
      res = ABSResourceBundle.getBundle("CleanroomBatch_Res");

      // initialize the fields
      initializeFields();
      
      // initialize the table
      contentsTable = new CleanroomBatchContentTable();
      // Links the table back to this panel before it is added to the layout.
      contentsTable.setParentPresentationObject(this);
      
      // initialize the buttons
      initializeButtons();

      // Build the header panel
      JPanel headerPanel = buildHeaderPanel();
      
      // Create the bottom panel
      JPanel lowerPanel = buildLowerPanel();
      
      // build the entire form
      setLayout(new BorderLayout());
      add(headerPanel, BorderLayout.NORTH);      
      add(contentsTable, BorderLayout.CENTER);
      add(lowerPanel, BorderLayout.SOUTH);
   }

   /**
    * Lays out the five function buttons in one row; with a non-zero row count, GridLayout ignores
    * the column count and gives each of the five buttons an equal cell.
    */
   public JPanel buildLowerPanel() {
      JPanel toolBar = new JPanel();
      toolBar.setLayout(new GridLayout(1, 7, 3, 1));
      toolBar.add(btnScan);
      toolBar.add(btnCount);
      toolBar.add(btnMarkAsRepair);
      toolBar.add(btnNewBatch);
      toolBar.add(btnClose);
      return toolBar;
   }
   
   /**
    * Builds three header rows, each with a label and field on the left and a label and field on
    * the right. The pieces and weight totals sit in their own sub-panel in column 5 of the first
    * row. Each row's last call uses line++, which moves the next components to the following row.
    */
   public JPanel buildHeaderPanel() {
      ABSGridBagPanel piecesPanel = new ABSGridBagPanel();
      int line = 1;
      piecesPanel.addComponent(lblPieces     , line  , 1);
      piecesPanel.addComponent(txtPieces     , line++, 2);
      piecesPanel.addComponent(lblKilograms  , line  , 1                                                         );
      piecesPanel.addComponent(txtKilograms  , line++, 2                                                         );
      ABSGridBagPanel headerPanel = new ABSGridBagPanel();
      line = 1;
      // Left inset of 10 separates the second label column from the fields before it.
      Insets insets = new Insets(2,10,2,2);
      headerPanel.addComponent(lblBatchNumber      , line  , 1                                                           );
      headerPanel.addComponent(srfBatch            , line  , 2                                                           );
      headerPanel.addComponent(lblWashingProgram   , line  , 3, 1, 1, GridBagConstraints.WEST,   GridBagConstraints.NONE, insets);
      headerPanel.addComponent(cmbWashingProgram   , line  , 4                                                           );
      headerPanel.addComponent(piecesPanel         , line++, 5, 1, 3, GridBagConstraints.NORTH,  GridBagConstraints.BOTH, insets);

      headerPanel.addComponent(lblEmployee         , line  , 1                                                            );
      headerPanel.addComponent(srfEmployee         , line  , 2                                                            );
      headerPanel.addComponent(lblMachine          , line  , 3, 1, 1, GridBagConstraints.WEST,    GridBagConstraints.NONE, insets);
      headerPanel.addComponent(cmbMachineCompartment, line++, 4                                                            );

      headerPanel.addComponent(lblInternalCart     , line  , 1                                                           );
      headerPanel.addComponent(cmbInternalCart     , line  , 2                                                           );
      headerPanel.addComponent(lblRemark           , line  , 3                                                           , 1, 1, GridBagConstraints.WEST,   GridBagConstraints.NONE, insets);
      headerPanel.addComponent(txtRemark           , line++, 4                                                           );
      JPanel outerPanel = new JPanel(new BorderLayout());
      outerPanel.add(headerPanel, BorderLayout.WEST);
      return outerPanel;
   }
   
   /**
    * Binds each action to a function key: F3 scan, F4 count, F6 repair toggle, F9 new batch, F10
    * close.
    */
   public void initializeButtons() {
      btnScan = new JScanButton(KeyEvent.VK_F3, res.getString("btnScan"), new ScanAction());
      btnScan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/inscan4.gif"));
      btnCount = new JScanButton(KeyEvent.VK_F4, res.getString("btnCount"), new CountAction());
      btnCount.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/soilcountentry.gif"));
      btnMarkAsRepair = new JScanButton(KeyEvent.VK_F6, res.getString("btnMarkAsRepair"), new RepairAction());
      btnMarkAsRepair.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/repairpointer.gif"));
      btnNewBatch = new JScanButton(KeyEvent.VK_F9, res.getString("btnNewBatch"), new NewBatchAction());
      btnNewBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/newbatch.gif"));
      btnClose = new JScanButton(KeyEvent.VK_F10, res.getString("btnClose"), new CloseBatchAction());
      btnClose.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
   }
   
   /**
    * Reads plant settings from the app server, then creates and names every header field. Each
    * setting read has its own try block, so one failing setting does not stop the rest.
    */
   public void initializeFields() {
      try {
         weightUnit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");
      } catch (Exception e) {
         weightUnit = "Kg";
         ExceptionHandler.handle(e);
      }
      try {
          allowSecretEmployeeNumber = ProxyAppServer.getInstance().getBooleanSettingValue("SECRETEMPLOYEENUMBER");
      } catch (Exception e) {
          allowSecretEmployeeNumber = false;
          ExceptionHandler.handle(e);
      }
      try {
          batchToleranceRule = ProxyAppServer.getInstance().getIntegerSettingValue("BATCHTOLERANCERULE");
          // rule 2 blocks on the maximum weight without any tolerance
          if (batchToleranceRule==2) {
              batchTolerancePercentage= 0;
          }else{
              batchTolerancePercentage = ProxyAppServer.getInstance().getIntegerSettingValue("BATCHTOLERANCEPERCENTAGE");
          }
      } catch (Exception e) {
          ExceptionHandler.handle(e);
      }      
      Dimension dimension = ABSGridBagPanel.MEDIUM_2_FIELD;
      
      lblBatchNumber = new JLabel(res.getString("lblBatchNumber"));
      srfBatch       = new JABSCleanroomBatchSearchField();
      srfBatch.setPreferredSize(dimension);
      srfBatch.setName("srfBatch");
      // The batch, employee, cart, program and compartment fields are marked not-null; the remark
      // is optional.
      srfBatch.setNotNull(true);
      lblBatchNumber.setLabelFor(srfBatch);

      lblEmployee    = new JLabel(res.getString("lblEmployee"));
      srfEmployee    = new JABSEmployeeSearchField("CleanroomBatch");
      srfEmployee.setFilterForCurrentPlantOnly(true);
      srfEmployee.setPreferredSize(dimension);
      srfEmployee.setName("srfEmployee");
      srfEmployee.setNotNull(true);
      // When secret employee numbers are allowed, the field accepts an asterisk, and the listener
      // below stores the saved secret value again after every property change.
      srfEmployee.setAllowAsterix(allowSecretEmployeeNumber);
      srfEmployee.addPropertyChangeListener(new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
              setSavedSecretValueOnSrfEmployee();
          }
      });
      lblEmployee.setLabelFor(srfEmployee);

      lblInternalCart = new JLabel(res.getString("lblInternalCart"));
      cmbInternalCart = CartComboBox.createComboBox();   
      cmbInternalCart.setPreferredSize(dimension);
      cmbInternalCart.setName("cmbInternalCart");
      cmbInternalCart.setNotNull(true);
      // Lambda listener; the handler ignores events outside modify mode and events for an
      // unchanged cart.
      cmbInternalCart.addActionListener(ev ->
      actionInternalCartChanged());
      lblInternalCart.setLabelFor(cmbInternalCart);

      lblWashingProgram = new JLabel(res.getString("lblWashingProgram"));
      cmbWashingProgram = WashingProcessComboBox.createComboBox();
      cmbWashingProgram.setPreferredSize(dimension);
      cmbWashingProgram.setName("cmbWashingProgram");
      cmbWashingProgram.setNotNull(true);
      // A property change listener fires for any property of the combo box, so
      // actionWashingProgramChanged relies on prevWashingProcessID to ignore events for the
      // program already handled.
      cmbWashingProgram.addPropertyChangeListener(new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
              actionWashingProgramChanged();
          }
      });
      lblWashingProgram.setLabelFor(cmbWashingProgram);

      lblMachine     = new JLabel(res.getString("lblMachine"));
      cmbMachineCompartment = MachineCompartmentComboBox.createComboBox();                 
      cmbMachineCompartment.setPreferredSize(dimension);
      cmbMachineCompartment.setName("cmbMachineCompartment");
      cmbMachineCompartment.setNotNull(true);
      cmbMachineCompartment.addActionListener(ev ->
      actionMachineCompartmentChanged());
      lblMachine.setLabelFor(cmbMachineCompartment);

      lblRemark      = new JLabel(res.getString("lblRemark"));
      txtRemark      = new JABSTextField();
      // Remark is limited to 80 characters.
      txtRemark.setNoOfChars(80);
      txtRemark.setPreferredSize(dimension);
      txtRemark.setName("txtRemark");
      lblRemark.setLabelFor(txtRemark);

      lblPieces      = new JLabel(res.getString("lblPieces"));
      txtPieces      = new JABSRedisplayField();
      txtPieces.setPreferredSize(ABSGridBagPanel.HUGE_11_FIELD);
      txtPieces.setHorizontalAlignment(JABSRedisplayField.RIGHT);
      // Sets the right margin equal to the left margin so right-aligned numbers get the same
      // padding on both sides.
      txtPieces.getMargin().right = txtPieces.getMargin().left;                   
      txtPieces.setName("txtPieces");
      lblPieces.setLabelFor(txtPieces);
      
      // The label shows the configured weight unit instead of a fixed text.
      lblKilograms = new JLabel(weightUnit);
      txtKilograms = new JABSRedisplayField();
      txtKilograms.setPreferredSize(ABSGridBagPanel.HUGE_11_FIELD);
      txtKilograms.setHorizontalAlignment(JABSRedisplayField.RIGHT);
      txtKilograms.getMargin().right = txtKilograms.getMargin().left;                   
      txtKilograms.setName("txtKilograms");
      lblKilograms.setLabelFor(txtKilograms);
   }
   
   /**
    * Makes the batch the current one and shows it (its callers expect both).
    */
   @Override
   public void setCurrentObject(CleanroomBatch cleanroomBatch) {
      // The base class must store the object first; mapObjectToScreen later reads currentObject
      // for the pieces and weight totals.
      super.setCurrentObject(cleanroomBatch);
      mapObjectToScreen(cleanroomBatch);
   }

   // -----------------------------------------------------------------------------------
   // Maps the cleanroom batch to the screen
   // -----------------------------------------------------------------------------------
   @Override
   protected void mapObjectToScreen(CleanroomBatch cleanroomBatch) {
      // the form is accessed without any object - so return
      if (cleanroomBatch == null) {
         // A null batch leaves all fields as they are.
         return;
      }

      // mode 1 = add, mode 2 = modify
      boolean addMode = (getMode() == 1);
      boolean modifyMode = (getMode() == 2);
      
      // In add and modify mode the batch number can't be changed, so the search field is disabled
      // and put in mode 2.
      if (addMode || modifyMode) {
         srfBatch.setEnabled(false);
         srfBatch.setMode(2);
      }
      srfBatch.setPersistentObject(cleanroomBatch);

      // employee
      Employee employee = null;
      // A new batch is attributed to the logged-in user's employee, while an existing batch shows
      // its creator; only add mode restricts the search to active employees and lets the field be
      // edited.
      if (addMode) {
         employee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();   
      } else {
         employee = cleanroomBatch.getCreationEmployee();
      }

      srfEmployee.setFilterForActiveOnly(addMode);
      srfEmployee.setPersistentObject(employee);
      setSavedSecretValueOnSrfEmployee();
      srfEmployee.setEnabled(addMode);

      // Cart
      cmbInternalCart .refresh();
      // The batch's own cart is added as an extra entry if the refreshed list lacks it, and then
      // selected.
      cmbInternalCart .refreshExtraObjectAndSelect(cleanroomBatch.getInternalCart());
      cmbInternalCart.setAutoSelectFirstRow(true);
      cartChanged = false;
      // Records the starting cart so that only a real change in the combo counts as a cart change;
      // no cart gives -1.
      prevCartId = cleanroomBatch.getInternalCart() != null ? cleanroomBatch.getInternalCart().getID() : -1;

      // washing program
      cmbWashingProgram.refreshForActiveMachinesOfPlant(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
      // Resetting to -1 before selecting makes actionWashingProgramChanged treat the batch's
      // program as new, so the compartment list is reloaded for it.
      this.prevWashingProcessID = -1;
      // The program is selected before the compartment because the compartment list depends on the
      // chosen program.
      cmbWashingProgram.setSelectedItem(cleanroomBatch.getWashingProcess());
      actionWashingProgramChanged();
      
      // machine
      this.prevMachineCompartmentID = -1;
      cmbMachineCompartment.setSelectedItem(cleanroomBatch.getMachineCompartment());

      // remark
      txtRemark.setText(cleanroomBatch.getRemark());
      
      // pieces and kilograms
      refreshPiecesAndWeight(currentObject);
      
      // content table
      contentsTable.populate();
   }
   
   /** Maps the screen to the Cleanroom Batch */
   @Override
   protected void mapScreenToObject (CleanroomBatch cleanroomBatch){
      // Copies only the user-editable fields; status, dates, workstation and the other fields are
      // set by fillDefaultValues or by the server.
      if (cleanroomBatch==null) {
         return;
      }
      // set all fields in object that were set via a form
      // and ignore all fields that are managed by the system
      cleanroomBatch.setCreationEmployee((Employee)srfEmployee.getPersistentObject());
      cleanroomBatch.setInternalCart((Cart)cmbInternalCart.getSelectedItem());
      cleanroomBatch.setWashingProcess((WashingProcess)cmbWashingProgram.getSelectedItem());
      cleanroomBatch.setMachineCompartment((MachineCompartment)cmbMachineCompartment.getSelectedItem());
      cleanroomBatch.setRemark(txtRemark.getText());
   }

   @Override
   public void actionDestroy() {
      // Set before the child windows are closed, so their windowClosed callbacks already see the
      // panel as destroyed and skip the refresh.
      destroyed = true;
      if (inscanForm != null) {
          inscanForm.actionCloseThis();
      }
      if (soilCountEntryFrame != null) {
          soilCountEntryFrame.dispose();
      }
      if (soilCountEntryForm != null) {
          soilCountEntryForm.actionDestroy();
      }
      if (closeDialog != null) {
          closeDialog.dispose();
      }
      super.actionDestroy();
   }
   
   /** Add the specified Action Listener to the batch search field. */
   public void addActionListenerForBatchSearchField(ActionListener actionListener) {
      // A null listener is ignored rather than added.
      if (actionListener == null) {
         return;
      }
      srfBatch.addActionListener(actionListener);
   }   
   
   /** Returns the Cleanroom Batch */
   public CleanroomBatch getCleanroomBatch() {
      // Returns null when the search field doesn't exist yet or holds no batch.
      if ((srfBatch != null)&&(srfBatch.getPersistentObject() != null)) {
         return (CleanroomBatch)srfBatch.getPersistentObject();
      }
      return null;
   }
   
   /**
    * Opens the scan dialog only when the parent is a CleanroomBatchForm or CleanroomBatchDialog
    * and its save succeeds; any other parent, or a failed save, does nothing.
    */
   private void actionScan() {
      if (getParentDataEntryForm() instanceof CleanroomBatchForm && ((CleanroomBatchForm)getParentDataEntryForm()).saveBeforeActions()) {
         openInscanDialog();              
      }else if(getParentDataEntryForm() instanceof CleanroomBatchDialog && ((CleanroomBatchDialog)getParentDataEntryForm()).saveBeforeActions()) {
         openInscanDialog();
      }
   }
   
   private void openInscanDialog() {
      try {
          // The dialog gets the current batch; the window listener disables this panel while the
          // dialog is open and refreshes the table and totals once it closes.
          inscanForm = new CleanRoomBatchInscanDialog(getParentFrame(), currentObject);
          inscanForm.addWindowListener(new CleanroomBatchWindowListener());
          inscanForm.setVisible(true);
      } catch (Exception e) {
          ExceptionHandler.handle(e);
      }
   }

   /**
    * Same save-first rule as actionScan, then opens the soil count entry window.
    */
   private void actionCount() {
      if (getParentDataEntryForm() instanceof CleanroomBatchForm && ((CleanroomBatchForm)getParentDataEntryForm()).saveBeforeActions()) {
         openSoilCountDialog();
      }else if(getParentDataEntryForm() instanceof CleanroomBatchDialog && ((CleanroomBatchDialog)getParentDataEntryForm()).saveBeforeActions()) {
         openSoilCountDialog();
      }
   }

   /**
    * Opens soil count entry in a separate frame. When a content row is selected, that row's
    * customer, department and consumption point are preselected once the frame is visible. Without
    * a selection the form starts empty.
    */
   private void openSoilCountDialog() {
      soilCountEntryFrame = new JFrame(res.getString("titleSoilCountEntry"));
      soilCountEntryFrame.setIconImage(getParentFrame().getIconImage());      
      JPanel contentPane = (JPanel)soilCountEntryFrame.getContentPane();
      contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
      contentPane.setLayout(new BorderLayout());
      soilCountEntryForm = new SoilCountEntryPerConsPointForm(soilCountEntryFrame, true) {
      };
      Customer customer = null;
      Department department = null;
      DistributionPoint distributionPoint = null;
      Object selectedRow = contentsTable.getSelectedObject();
      if (selectedRow != null) {
         // Builds lightweight business objects from the row's IDs and customer number and name,
         // enough for the form to select them.
         DTOCleanroomBatchContent dto = (DTOCleanroomBatchContent)selectedRow;
         customer = new Customer(dto.getCustomerID());
         customer.setNumber(dto.getCustomerNumber());
         customer.setName(dto.getCustomerName());
         department = new Department(dto.getDepartmentID());
         distributionPoint = new DistributionPoint(dto.getConsPointID());
      }
      contentPane.add(soilCountEntryForm);
      soilCountEntryForm.setPreferredSize(new Dimension(780, 580));
      soilCountEntryFrame.pack();
      soilCountEntryFrame.setLocationRelativeTo(getParentFrame());
      soilCountEntryFrame.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
              soilCountEntryForm.actionDestroy();
          }
      });
      soilCountEntryFrame.setVisible(true);
      if (selectedRow != null) {
         soilCountEntryForm.setCustomer(customer);
         // Only the distribution point's ID is passed; the object was built from the row's
         // consumption point ID.
         soilCountEntryForm.setDepartment(department, distributionPoint.getID());
      }
   }
   
   /**
    * Same save-first rule as actionScan, then toggles the repair flag.
    */
   private void actionRepair() {
      if (getParentDataEntryForm() instanceof CleanroomBatchForm && ((CleanroomBatchForm)getParentDataEntryForm()).saveBeforeActions()) {
          doOrUndoRepair();          
      }else if(getParentDataEntryForm() instanceof CleanroomBatchDialog && ((CleanroomBatchDialog)getParentDataEntryForm()).saveBeforeActions()) {
          doOrUndoRepair();
      }
   }

   /**
    * Toggles the repair flag. Marking updates the server and then the local object. Unmarking
    * first checks that the batch items fit the washing process. The local flag changes only if the
    * server call returned without throwing, and the button text is then updated to offer the
    * opposite action.
    */
   private void doOrUndoRepair() {
      try {
          if (!currentObject.isRepairBatch()) {
              ProxyAppServer.getInstance().getOrsMgr().updateRepairBatch(currentObject.getID(), true);
              currentObject.setRepairBatch(true);
          }else{
              unmarkRepairBatch();
          }
          setMarkAsRepairBatchText();
      } catch (ServerArchipelException e) {
          // Server errors are only logged; the flag and button text stay unchanged.
          ExceptionHandler.handleWithLogOnly(e, "");
      }      
   }

   /**
    * If validation fails, the batch stays a repair batch and the user has already seen the error
    * message.
    */
   private void unmarkRepairBatch() throws ServerArchipelException {
      boolean valid = validateWashingProcessForBatchItems();
      if (valid) {
          ProxyAppServer.getInstance().getOrsMgr().updateRepairBatch(currentObject.getID(), false);
          currentObject.setRepairBatch(false);
      }
   }

   /**
    * Asks the server whether the batch items fit a washing process. In modify mode with a program
    * selected, the combo's program is checked, and otherwise -1 is sent. On failure an error
    * dialog is shown; the code it adds in parentheses comes from the batch's stored process, not
    * from the combo.
    */
   private boolean validateWashingProcessForBatchItems() throws ServerArchipelException {
      long washingProcessID = -1;
      // in modify mode: verify if there is a washing process selected 
      if (getMode() == 2 && cmbWashingProgram.getSelectedItem() != null) {
         washingProcessID = ((PersistentObject)cmbWashingProgram.getSelectedItem()).getID();
      }
      boolean validateBatchWashingProcess = ProxyAppServer.getInstance().getOrsMgr().validateWashingProcessForBatchItems(currentObject.getID(), washingProcessID);
      if (!validateBatchWashingProcess) {
         String message = res.getString("msgErrorUnmarkAsRepair") + (currentObject.getWashingProcess() == null 
               ? "" : " (" + currentObject.getWashingProcess().getCode() + ")");
         JOptionPane.showMessageDialog(getParent(), 
                                       message, 
                                       res.getString("msgError"), 
                                       JOptionPane.ERROR_MESSAGE);
      }
      return validateBatchWashingProcess;
   }

   /**
    * Adds a new Cleanroom Batch. 
    */
   protected void actionNewBatch() {
      // Stays -1 if the number request throws, so no new batch is started.
      long cleanroomBatchNumber = -1;
      // Get the next available cleanroom number
      try {
         cleanroomBatchNumber = ProxyAppServer.getInstance().getScanMgr().getNextCleanroomBatchNumber();
      } catch (ServerArchipelException e) {
         ExceptionHandler.handle(e, res.getString("msgCannotAddCleanroomBatch"));
      }

      // A new batch is started only for a positive number: the parent switches to add mode, the
      // number is set on the current object, the object is shown, and the form is marked as
      // changed so it will be saved.
      if (cleanroomBatchNumber > 0) {
          // Prepare parent form for an Add
          getParentDataEntryForm().actionAdd();
          // Store next available Cleanroom Batch nr. in current object
          currentObject.setCleanRoomBatchNumber(cleanroomBatchNumber);
          // Map this object to the visual component and set the field enabled status
          setCurrentObject(currentObject);
          setSomethingChanged(true);
      }
   }

   /**
    * Closes the selected Cleanroom Batch
    */
   private void actionCloseBatch() {
      if (getParentDataEntryForm() instanceof CleanroomBatchForm && ((CleanroomBatchForm)getParentDataEntryForm()).saveBeforeActions()) {
         openCloseDialog();              
      }else if(getParentDataEntryForm() instanceof CleanroomBatchDialog && ((CleanroomBatchDialog)getParentDataEntryForm()).saveBeforeActions()) {
         openCloseDialog();
      }
   }

   private void openCloseDialog() {
      // The dialog receives the batch ID and this panel.
      closeDialog = new CloseCleanroomBatchDialog(getParentFrame(), currentObject.getID(), this);
      closeDialog.addWindowListener(new CleanroomBatchWindowListener() {
          // Empty override: the dialog still disables this panel when it opens, but closing it
          // does not run the shared refresh.
          public void windowClosed(WindowEvent e) {
              // action is performed on listener windowClosed of parent
          }              
      });
   }

   /**
    * Fetches the piece count and weight of the batch for the selected compartment. The server
    * returns a DTODouble whose number is the piece count, number2 the weight and name an optional
    * colour in hex. Without a selected compartment both totals are cleared and the weight
    * background is reset.
    */
   public void refreshPiecesAndWeight(CleanroomBatch batch) {
       if (batch == null) { return; }
       try {
            if (cmbMachineCompartment.getSelectedItem() != null) {
                long machineCompartmentID = ((MachineCompartment)cmbMachineCompartment.getSelectedItem()).getID();
                DTODouble piecesAndWeight = ProxyAppServer.getInstance().getOrsMgr().getPiecesAndWeight(batch.getID(), machineCompartmentID);
                txtPieces.setText(String.valueOf(piecesAndWeight.getNumber()));
                // Creates the formatter again on every refresh.
                weightFormatter = new DecimalFormat("#0.000");
                // The formatter uses the default locale, so in a comma-decimal locale 12.5 becomes
                // "12,500"; replacing the comma gives "12.500", which Double.valueOf can parse in
                // the colour refresh and the weight check.
                txtKilograms.setText(String.valueOf(weightFormatter.format(piecesAndWeight.getNumber2()).replace(",",".")).replace(",","."));
                if (piecesAndWeight.getName() != null) {
                    // The weight background shows the server's colour, or copies the pieces
                    // field's background when no colour is given.
                    txtKilograms.setBackground(ABSUtil.getColorFromHexaValue(piecesAndWeight.getName()));
                }else{
                    txtKilograms.setBackground(txtPieces.getBackground());
                }
            }else{
                txtPieces   .clearField();
                txtKilograms.clearField();
                txtKilograms.setBackground(txtPieces.getBackground());
            }
       } catch (ServerArchipelException e) {
           ExceptionHandler.handle(e);
       }
   }
     
   /**
    * Colours the weight field by asking the server which colour the compartment's load limit gives
    * for the displayed weight; no compartment, an empty weight or a null colour restores the
    * normal background.
    */
   private void refreshColorForMachineCompartment() {
       if (currentObject == null) {return;}
       try {
           if (cmbMachineCompartment.getSelectedItem() != null && !ABSUtil.isEmpty(txtKilograms.getText())) {
              long machineCompartmentID = ((MachineCompartment)cmbMachineCompartment.getSelectedItem()).getID();
              String newColor = ProxyAppServer.getInstance().getOrsMgr().getColorFromMachineCompartmentLimit(machineCompartmentID, Double.valueOf(txtKilograms.getText()));
              if (newColor != null){
                  txtKilograms.setBackground(ABSUtil.getColorFromHexaValue(newColor));
              }else{
                  txtKilograms.setBackground(txtPieces.getBackground());
              }
           }else{
              txtKilograms.setBackground(txtPieces.getBackground());
           }
       } catch (ServerArchipelException | NumberFormatException e) {
           ExceptionHandler.handle(e);
       }
   }
   
   /**
    * Returns true if the weight is within the limit or the user accepts the tolerance warning,
    * false if the weight is blocked, the warning is declined or an exception occurs.
    */
   public boolean checkWeightForMachineCompartment(){
       // No batch, no compartment or no weight means there is nothing to check, so the check
       // passes.
       if (currentObject == null) {return true;}
       try {
           if (cmbMachineCompartment.getSelectedItem() == null || ABSUtil.isEmpty(txtKilograms.getText())) {
              return true;
           }
           long machineCompartmentID = ((MachineCompartment)cmbMachineCompartment.getSelectedItem()).getID();
           double newWeight = Double.valueOf(txtKilograms.getText());
           int maxWeight = ProxyAppServer.getInstance().getOrsMgr().getMaxLoadForMachineCompartment(machineCompartmentID);
           // Worked example: a maximum of 80 with 25 percent tolerance gives 80 * 1.25 = 100.
           // Under rule 2 the percentage is 0, so the limit equals the maximum.
           double maxWeightInclTolerance = maxWeight*(1+(double)batchTolerancePercentage/100);
           // Above the limit is always blocked, with a message that depends on the rule. For the
           // example, 105 gives false.
           if (newWeight > maxWeightInclTolerance) {
               ABSResourceBundle soilCountRes = ABSResourceBundle.getBundle("SoilCountEntry_Res");
               String message = batchToleranceRule == 2? soilCountRes.getString("msgMaximumWeightExceeded") : soilCountRes.getString("msgMaximumWeightExceededInclTolerance");
               JOptionPane.showMessageDialog(getParent(), message, soilCountRes.getString("msgError"), JOptionPane.ERROR_MESSAGE);
               return false;
           }else if (batchToleranceRule == 1 
                   && newWeight > maxWeight 
                   && newWeight < maxWeightInclTolerance) {
               ABSResourceBundle soilCountRes = ABSResourceBundle.getBundle("SoilCountEntry_Res");
               double remainingTolerance = maxWeightInclTolerance-newWeight;
               String message = soilCountRes.getString("msgMaximumWeightExceededRemainingTolerance") + " " + remainingTolerance + (weightUnit!=null? " " + weightUnit : "");
               int option = JOptionPane.showConfirmDialog(getParent(), message, soilCountRes.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
               // Only an explicit No rejects; closing the confirm dialog passes.
               if (option == JOptionPane.NO_OPTION) {
                   return false;
               }
           }
           return true;
       } catch (ServerArchipelException | NumberFormatException e) {
           ExceptionHandler.handle(e);
           // A server error or an unparsable weight counts as a failed check.
           return false;
       }
   }
   
   /**
    * Runs on every property change of the program combo. Clearing the program empties the
    * compartments. A new program reloads the compartments for it while keeping the current
    * compartment selected if it is still offered. In modify mode the program is first validated
    * against the batch items, and if validation fails the program and compartments are cleared.
    */
   protected void actionWashingProgramChanged() {
       try {
            WashingProcess washingProcess = (WashingProcess)cmbWashingProgram.getSelectedItem();
            if (washingProcess == null) {
                this.prevWashingProcessID = -1;
                cmbMachineCompartment.removeAllItems();
            }else if (prevWashingProcessID != washingProcess.getID()) {
                this.prevWashingProcessID = washingProcess.getID();
                // check if the selected washing process corresponds with washing program of batch items
                boolean valid = (getMode() == 2) && validateWashingProcessForBatchItems();
                if (getMode() == 1
                      || valid
                      || getMode() == 3) {
                   Object selectedMachineCompartment = cmbMachineCompartment.getSelectedItem();
                   cmbMachineCompartment.refresh(washingProcess.getID());
                   cmbMachineCompartment.setSelectedItem(selectedMachineCompartment);
                }else if ((getMode() == 2) && !valid) {
                   // Resetting to -1 makes the program chosen next count as a change again.
                   this.prevWashingProcessID = -1;
                   cmbWashingProgram.clearField();
                   cmbMachineCompartment.removeAllItems();
                }
            }
       } catch (ServerArchipelException e) {
           ExceptionHandler.handle(e);
       }
   }
   
   /**
    * Acts only in modify mode and only when the compartment actually changes. Before a new
    * compartment is accepted, the current weight is checked against its load limit. If the check
    * fails, the selection is cleared and the previous ID is reset, so the user must choose again.
    */
   protected void actionMachineCompartmentChanged() {
       if (getMode() == 2) {
           MachineCompartment machineCompartment = (MachineCompartment)cmbMachineCompartment.getSelectedItem();
           if (machineCompartment == null) {
               this.prevMachineCompartmentID = -1;
               // Without a compartment the colour refresh falls back to the normal background.
               refreshColorForMachineCompartment();
           }else if (prevMachineCompartmentID != machineCompartment.getID()) {
               if (checkWeightForMachineCompartment()) {
                   this.prevMachineCompartmentID = machineCompartment.getID();
                   refreshColorForMachineCompartment();
               }else{
                   this.prevMachineCompartmentID = -1;
                   cmbMachineCompartment.clearField();
               }
           }
       }
   }
   
   /** Fill default values in the specified Cleanroom Batch */
   @Override
   public void fillDefaultValues(){
      // Sets the fields the system owns for a new batch. Status 0 is the value openBatchAction
      // restores when it reopens a closed batch.
      super.fillDefaultValues();
      // auto determine the fields of the object
      currentObject.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
      currentObject.setBatchStatus(0);
      currentObject.setCreationDate(new Timestamp(System.currentTimeMillis()));
      currentObject.setCreationUser(ProxyAppServer.getInstance().getCurrentSysUserID());
      currentObject.setWorkstation(ABSSettings.getWorkstationSettings());
      currentObject.setPlantDepartment(ABSSettings.getCurrentPlantDepartment());
      // With no current plant department, the first department of the current plant is used, if
      // the plant has any.
      if (ABSSettings.getCurrentPlantDepartment() == null && !ABSUtil.isEmpty(ABSSettings.getCurrentBusinessUnit().getPlant().getAllPlantDepartments())) {
          currentObject.setPlantDepartment((PlantDepartment)ABSSettings.getCurrentBusinessUnit().getPlant().getAllPlantDepartments().get(0));
      }
   }
   
   @Override
   public void setEnabled(boolean enabled) {
      // Applies the enabled state only at access level 1. The function buttons are always disabled
      // here whatever the argument, and enableButtons or the window listener turn them on again.
      if (getAccessLevel() == 1) {
         super.setEnabled(enabled);
      }
      enableButtons(false, false);
   }

   /** Enable or disable the buttons */
   public void enableButtons(boolean enabled, boolean modifyContent) {
      btnScan      .setEnabled(enabled);
      btnCount     .setEnabled(enabled);
      // Refreshes the repair button text for the batch's current flag each time the buttons change
      // state.
      setMarkAsRepairBatchText();
      btnMarkAsRepair.setEnabled(enabled);
      btnClose.setEnabled(enabled);
      if (modifyContent) {
          contentsTable.enableModify(enabled);
      }
   }
   
   /**
    * The button text and tooltip offer unmarking for a repair batch and marking otherwise; with no
    * batch they offer marking.
    */
   private void setMarkAsRepairBatchText() {
       if (currentObject != null && currentObject.isRepairBatch()) {
           btnMarkAsRepair.setText("F6 " +res.getString("btnUnmarkAsRepair"));
           btnMarkAsRepair.setToolTipText(KeyEvent.getKeyText(KeyEvent.VK_F6) + " " + res.getString("btnUnmarkAsRepair"));
       }else{
           btnMarkAsRepair.setText("F6 " +res.getString("btnMarkAsRepair"));
           btnMarkAsRepair.setToolTipText(KeyEvent.getKeyText(KeyEvent.VK_F6) + " " + res.getString("btnMarkAsRepair"));
       }
   }
   
   /**
    * Stores the changes of the Cleanroom Batch to the database.
    * @throws java.lang.Exception
    */
   @Override
   public void store() throws Exception {
      // Sends the cart change flag so the server can tell whether the internal cart was changed.
      ProxyAppServer.getInstance().getOrsMgr().storeCleanroomBatch(getCurrentObject(), cartChanged);
   }
   
    /**
     * Adds the Cleanroom Batch to the database.
     * @throws java.lang.Exception
     */
    public void create() throws Exception {
       CleanroomBatch obj = getCurrentObject();
       // Copies the ID returned by the server onto the object, so later stores and lookups refer
       // to the new record.
       long id = ProxyAppServer.getInstance().getOrsMgr().addCleanroomBatch(obj);
       obj.setID(id); 
    }

   /**
    * Method to be invoked when internal cart has been changed from the combo box
    */   
   protected void actionInternalCartChanged() {
       // Counts as a change only in modify mode, with a cart selected whose ID differs from the
       // last one seen; the new ID then becomes the reference for the next event.
       if (getMode() == 2 && cmbInternalCart.getSelectedItem() != null && ((PersistentObject)cmbInternalCart.getSelectedItem()).getID() != prevCartId) {
           cartChanged = true;
           prevCartId = ((PersistentObject)cmbInternalCart.getSelectedItem()).getID();
       }
   }

    /**
     * Reloads the content table and the totals, then gives focus back to the batch field for the
     * next entry.
     */
    public void refreshTablePiecesWeight() {
        contentsTable.populate();
        refreshPiecesAndWeight(currentObject);
        srfBatch.requestFocus();
    }
   
   /**
    * Clears all the fields in the panel
    */
   @Override
   public void clearAllFields() {
      // Turns off automatic first-row selection so the cart combo stays empty after clearing, and
      // empties the compartment list, whose contents depend on the washing program.
      super.clearAllFields();
      cmbInternalCart.setAutoSelectFirstRow(false);
      this.cmbMachineCompartment.removeAllItems();
   }
 
   /**
    * Sets the saved secret value on srf employee if secret employee numbers are allowed, 
    * and this way avoid that a new search will be executed when the user hit the refresh-button.
    */
   protected void setSavedSecretValueOnSrfEmployee() {
      // Does nothing when secret numbers are off or no employee is chosen; otherwise the editor's
      // saved value becomes the employee number.
      if (allowSecretEmployeeNumber && srfEmployee.getPersistentObject() != null) {
          ((JABSStringTextField)srfEmployee.getEditor().getEditorComponent()).setSavedSecretValue(String.valueOf(((Employee)srfEmployee.getPersistentObject()).getEmployeeNumber()));
      }
   }
   
   /**
    * Actions to be performed on windowClosed event of child scan form.
    */
    public void enableFieldsAfterClosingChildDialog() {
       // Ignored after actionDestroy. Re-enables what CleanroomBatchWindowListener.windowOpened
       // disabled, apart from the content table, which windowClosed re-enables itself.
       if (destroyed) {return;} 
       if (getParentDataEntryForm() instanceof CleanroomBatchForm) {
          ((CleanroomBatchForm)getParentDataEntryForm()).enableModify(true);
       }
       srfBatch.setEnabled(true);
       enableButtons(true, false);
       btnNewBatch.setEnabled(true);
    }
    
    /**
     * Actions to be performed on closing child scan form.
     */
    public void clearFieldsAfterClosingChildDialog() {
        // Ignored after actionDestroy; clears the panel and lets a CleanroomBatchForm parent
        // unlock its key fields.
        if (destroyed) {return;} 
      clearAllFields();
      if (getParentDataEntryForm() instanceof CleanroomBatchForm) {
          ((CleanroomBatchForm)getParentDataEntryForm()).enableKeyFields();
      }
    }
    
    /**
     * Update timestamp and systemuser of cleanroom batch object.
     */
    public void refreshTimestampSystemUser() {
        // Copies the server's current timestamp and last user for this batch onto the in-memory
        // object, so it matches the server record after a server-side update such as a reopen. Any
        // failure is reported and leaves the object unchanged.
        try {
            POUpdateInfo poUpdateInfo = ProxyAppServer.getInstance().getConfigurationMgr().
                     getPOUpdateInfo("CLEANROOMBATCH",        getObject().getID());
            getObject().setTimestamp(poUpdateInfo.getTimestamp());
            getObject().setSystemUserID(poUpdateInfo.getSystemUserID());
        } catch (Exception e) {
           ExceptionHandler.handle(e);
        }
    }
        
    /**
     * Asks to reopen a closed batch; returns false if the user declines.
     */
    public boolean openBatchAction() {
        // Status 1 is treated as closed; any other status returns true without asking.
        if (currentObject.getBatchStatus() == 1) {
            // Open is option 0, which showOptionDialog returns as YES_OPTION; Cancel, or closing
            // the dialog, makes the method return false.
            Object[] options = {res.getString("btnOpen"), res.getString("btnCancel")};
            int seletedOption = JOptionPane.showOptionDialog(null, res.getString("msgBatchIsClose"), res.getString("msgConfirmation"),
                                                             JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (seletedOption == JOptionPane.YES_OPTION) {
                try {
                    // The server is updated first; the local status and update info are refreshed
                    // only if that call doesn't throw. A server error is reported and the method
                    // still returns true.
                    ProxyAppServer.getInstance().getOrsMgr().updateBatchWhenReopen(currentObject.getID());
                    currentObject.setBatchStatus(0);
                    refreshTimestampSystemUser();
                } catch (ServerArchipelException e) {
                    ExceptionHandler.handle(e);
                }                
            }else{
                return false;
            }
        }
        return true;
    }
    
    /**
     * Key-bound action for F3 that starts the save-then-scan flow.
     */
    private class ScanAction extends javax.swing.AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            actionScan();
        }
    }

    /**
     * Key-bound action for F4 that starts the save-then-count flow.
     */
    private class CountAction extends javax.swing.AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            actionCount();
        }
    }

    /**
     * Key-bound action for F6 that toggles the repair flag.
     */
    private class RepairAction extends javax.swing.AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            actionRepair();
        }
    }

    /**
     * Key-bound action for F9 that starts a new batch.
     */
    private class NewBatchAction extends javax.swing.AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            actionNewBatch();
        }
    }

    /**
     * Key-bound action for F10 that starts the close flow.
     */
    private class CloseBatchAction extends javax.swing.AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            actionCloseBatch();
        }
    }

    /**
     * Shared by child dialogs: while one is open the batch field, the function buttons, the new
     * batch button and the content table are disabled, together with the parent form's modify
     * state when the parent is a CleanroomBatchForm.
     */
    private class CleanroomBatchWindowListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            if (getParentDataEntryForm() instanceof CleanroomBatchForm) {
                ((CleanroomBatchForm)getParentDataEntryForm()).enableModify(false);
            }
           srfBatch.setEnabled(false);
            enableButtons(false, false);
            btnNewBatch.setEnabled(false);
            contentsTable.enableModify(false);
        }
        @Override
        public void windowClosed(WindowEvent e) {
            // After actionDestroy the panel is not refreshed, since its parts may already be
            // disposed.
            if (destroyed) {return;} 
            enableFieldsAfterClosingChildDialog();
            // The child dialog may have changed the batch contents, so the table and totals are
            // reloaded before editing is allowed again.
            refreshTablePiecesWeight();
            contentsTable.enableModify(true);
        }    
    }
}
