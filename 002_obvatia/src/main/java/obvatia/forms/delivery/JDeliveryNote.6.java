package obvatia.forms.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.customer.TransportArticleComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSSearchDialog;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSWeightTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class JDeliveryNote extends JABSPresentationObject
   implements ActionListener, IScanListener, ABSProcessListener {

  //------------------------------------ General
  transient ABSResourceBundle res;

  private static final Dimension FIRSTTAB_MEDIUM=new Dimension(265,19);
  
  private static final Dimension FIRSTTAB_MEDIUM_2=new Dimension(165,19);
  
  private static final Dimension FIRSTTAB_MEDIUM_3=new Dimension(143,19);

  //------------------------------------ Screen 1
  private JABSRedisplayField txtStatus;

  JPanel        noteNrPanel;
  private JLabel lblNoteNumber;
  /** Holds value of property: number. */
  public JABSDeliveryNoteSearchField srfNumber;

  public JABSCustomerSearchField srfCustomer;
  JLabel lblRoute;
  private RouteComboBox cmbRoute;

  private JLabel lblDepartment;
  private DepartmentComboBox cmbDepartment;
  private JLabel lblOccupation;
  private JABSRedisplayField txtOccupation;
  private JLabel lblDistributionPoint;
  public DistributionPointComboBox cmbDistributionPoint;
  private JLabel lblDeliveryPoint;
  private DeliveryPointComboBox cmbDeliveryPoint;
  public TransportArticleComboBox cmbTransportArticle;
  JLabel lblDeliveryDate;
  /** Holds value of property: deliveryDate. */
  public JABSDateFieldDelivery dfDeliveryDate;
  private Date prevDeliveryDate;
  private JABSRedisplayDate txtRedisplayDate;

  JPanel  datePanel;

  JLabel lblRemark;
  /** Holds value of property: remark. */
  protected JABSStringTextField txtRemark;
  private JABSExternalField efRemark;
  JLabel lblPNRemark;
  /** Holds value of property: pnRemark. */
  protected JABSStringTextField txtPNRemark;
  private JABSExternalField efPNRemark;
  private JLabel lblWeightCategory;
  private WeighingCategoryComboBox cmbWeighingCategory;
  private JLabel lblContainerType;
  public ContainerTypeComboBox cmbContainerType;
  private JLabel lblGross;
  private JLabel lblTare;
  private JLabel lblNeto;
  private JLabel lblWeightUnit;
  private JABSWeightTextField txtGross;
  private JABSRealTextField txtTare;
  private JABSRealTextField txtNeto;
  JABSFaddingLabel titleContainerCompl;
  private JLabel lblScannedIn;
  private JLabel lblScannedOut;
  private JLabel lblDifference;
  private MyJABSRedisplayField txtScannedIn;
  private MyJABSRedisplayField txtScannedOut;
  private MyJABSRedisplayField txtDifference;
  JLabel lblEmployee;
  private JABSEmployeeSearchField srfEmployee;
  public JABSMoveOneButton btnNextScreen;
  public JABSButton btnNextNote;
  public JABSButton btnShowContainers;
  private MyJABSRedisplayField txtDeliveryDate2;
  JABSFaddingLabel titleShipTo;
  private JLabel lblCustomer;
  private JLabel lblParcelNumber;
  private JABSStringTextField txtParcelNumber;
  protected JTextPane txtMessageArea;
  protected DeliveryNoteLinesTable deliveryNoteLinesTable;
  protected DeliveryNoteOutstandingVariationsTable deliveryVarNoteLinesTable;
  private Date currentDate = null; 
  private int noOfDecimals;
  private boolean recordWeight;
  private boolean recordEmployee;

  private Customer customer;
  private String weightUnit;

  private JIDCodeLabel lblContainer;
  protected JIDCodeField txtContainer;
  
  private String prevIDCode;

  boolean containerRecording; 
      
  public PackingNoteContainerTable weightsTable;
  
  private JLabel lblFreeOfChargeReason;
  private ReasonCodeComboBox cmbFreeOfChargeReason;

  boolean containerCompletnessModule;

  int   isExtendedRemark; // extended remark option

  //-----EU ROUTE ASSISTENT
  private JABSCheckBox cbFinishedPacking;
  JPanel signedPanel;
  private JABSCheckBox cbSigned;
  boolean isBDE;
  //-------end EU ROUTE ASSISTENT

  private boolean showDelVar;
  boolean hasRouteAssistent;
  boolean hasRouteAssistentEU;
  private boolean canUpdateRoute;
  private boolean allowSecretEmplyeeNumber;

  //---- current business unit
  private boolean hasInternalCalc;

  private JLabel lblCurrentBU1;
  private JLabel lblProcessingBU1;
  private JABSRedisplayField txtCurrentBU1;
  private JABSRedisplayField txtProcessingBU1;

  JABSFaddingLabel titleDelivery;
  JLabel lblDeliveryIn;
  protected JABSFaddingLabel lblBUSelection;
  protected JABSFaddingLabel lblNote;
  private JLabel lblInternal;
  private BusinessUnitComboBox cmbBusinessUnitInternal;
  private JLabel lblProcessing;
  private BusinessUnitComboBox cmbBusinessUnit;

   private boolean donotInitializeFirstScreen;

	private boolean hasTradeModule;

	  /** Holds value of property: remark. */
	  protected JABSStringTextField txtRemark2;
	  private JABSExternalField efRemark2;
	  /** Holds value of property: pnRemark. */
	  protected JABSStringTextField txtPNRemark2;
	  private JABSExternalField efPNRemark2;
	  boolean hasBagTags; // scan field for bag tag ID codes
	  public JIDCodeField IDCodeFieldBagTag;

	  boolean containerModule = false;
	  boolean containerRecordingActive = false;

  
  private void initializeFirstScreen() {
	  
	  ABSSettings.setDeliveryNoteFont();
	  
    // remember the previous business unit when the selection is cleared while the combo has focus
    ItemListener buCmbFillItItemListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          MyBusinessUnitComboBox buCmbSource = (MyBusinessUnitComboBox) e.getSource();
          // All four focus checks are needed: without a parent frame or focus owner the combo is
          // being cleared by code, not by the user, and nothing is remembered.
          if (buCmbSource.getSelectedItem() == null && e.getItem() != null
              && getParentFrame() != null
              && getParentFrame().getFocusOwner() != null
              && getParentFrame().getFocusOwner().getParent() == buCmbSource) {
            buCmbSource.previousValue = (BusinessUnit) e.getItem();
            buCmbSource.toFillIt = true;
          }
        }
      }
    };

    lblBUSelection = new JABSFaddingLabel();
    lblBUSelection.setText(res.getString("msgBUSelection"));
    
    lblProcessing = new JLabel();
    lblProcessing.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblProcessing.setText(res.getString("lblProcessingBU_Text"));
    cmbBusinessUnit = new MyBusinessUnitComboBox();
    cmbBusinessUnit.setNotNull(true);
    cmbBusinessUnit.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbBusinessUnit.setSplitPercentage(6);
    cmbBusinessUnit.addItemListener(buCmbFillItItemListener);
    cmbBusinessUnit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The fill-it handling runs before the change handler, so the change handler sees the
        // restored unit and not the transient null.
        buCmbFillItActionListener(e);
        // Runs on every action event of the processing combo, including ones fired while the form
        // fills it.
        processingBusinessUnitChanged();
       }
   });

    lblInternal = new JLabel();
    lblInternal.setText(res.getString("lblCurrentBU_Text"));

    lblNote = new JABSFaddingLabel();
    lblNote.setText(res.getString("lblNote"));
    
    cmbBusinessUnitInternal = new MyBusinessUnitComboBox();
    cmbBusinessUnitInternal.setNotNull(true);
    lblInternal.setLabelFor(cmbBusinessUnitInternal);
    
    cmbBusinessUnitInternal.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbBusinessUnitInternal.setSplitPercentage(6);
    cmbBusinessUnitInternal.addItemListener(buCmbFillItItemListener);
    
    cmbBusinessUnitInternal.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            buCmbFillItActionListener(e);
            // Runs on every action event of the current combo, including ones fired while the form
            // fills it.
            internalBusinessUnitChanged();
          }
      });

    lblNoteNumber = new JLabel();
    lblNoteNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblNoteNumber.setText(res.getString("lblNoteNumber_Text"));
    srfNumber = new JABSDeliveryNoteSearchField();
    srfNumber.setShowInactiveCustomers(true);
    srfNumber.setPreferredSize(FIRSTTAB_MEDIUM_3);
    // Restricts note lookup to the packing department, to special-order origins and, below, to the
    // current business unit. Each optional filter is switched on only when its module or setting
    // applies.
    srfNumber.setFilterForPackingDepartment(true, true);
    srfNumber.setFilterForOriginSpecialOrder(true);
    
    srfNumber.setFilterForBusinessUnit(true);
    
    if(hasInternalCalc)
    	srfNumber.setFilterForInternalProcessingBU(true);
    
  	if (hasTradeModule)
  		srfNumber.setFilterForOriginSalesOrder(true);

    // Workstations with a history consult level below 3 may only look up notes within the history
    // window. Level 3 or higher sees all notes.
    if(ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult() < 3)
  		srfNumber.setFilterForHistoryConsult(true);

    srfNumber.setNotNull(false);
    srfNumber.addActionListener(this);
    // The number field stays disabled after its search dialog closes, so focus can move on to the
    // next field.
    srfNumber.setEnableFieldOnClose(false);
    // Adds two extra conditions on origin (values 6 and 7) to every note search, on top of the
    // filters set above.
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("origin", 2, Integer.valueOf(6), 9);
    sc.addCondition("origin", 2, Integer.valueOf(7), 9);
    srfNumber.setAdditionalSelectionCriteria(sc);
    lblNoteNumber.setLabelFor(srfNumber);
    srfNumber.getAccessibleContext().setAccessibleName(res.getString("lblNoteNumber_Text"));

    txtStatus = new JABSRedisplayField();
    txtStatus.setEnabled(false);
    txtStatus.setRequestFocusEnabled(false);

    txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);

    noteNrPanel = new JPanel();
    noteNrPanel.setLayout(new java.awt.BorderLayout(1, 0));
    noteNrPanel.add(srfNumber, java.awt.BorderLayout.WEST);
    noteNrPanel.add(txtStatus, java.awt.BorderLayout.CENTER);

    btnNextNote = new JABSButton();
    btnNextNote.setText(res.getString("btnNextNote_Text"));
    btnNextNote.setIcon(ABSIconProvider.getInstance().
                      getImageIcon("/obvatia/icons/NextOne.gif"));
    btnNextNote.setToolTipText(res.getString("btnNextNote_ToolTipText"));

    titleShipTo = new JABSFaddingLabel();
    titleShipTo.setText(res.getString("titleShipTo_Text"));
    
    lblCustomer = new JLabel();
    lblCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblCustomer.setText(res.getString("lblCustomer_Text"));
    // Customer field with local rules. In add mode with internal calculation, a customer can only
    // be chosen after the current business unit is set.
    srfCustomer    = new JABSCustomerSearchField() {
    	public void setPersistentObject(PersistentObject po){
    	if (JDeliveryNote.this.isAddMode() && po != null && JDeliveryNote.this.hasInternalCalc
    	    && JDeliveryNote.this.cmbBusinessUnitInternal.getSelectedItem() == null) {
          // The field is cleared before the dialog is shown, so a rejected customer never stays in
          // the field.
          super.setPersistentObject(null); 
          JOptionPane.showMessageDialog(JDeliveryNote.this.getParentFrame(), 
          JDeliveryNote.this.res.getString("lblCurrentBU_Text") + " " + JDeliveryNote.this.res.getString("msgMandatory"), 
          JDeliveryNote.this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
    	}
    	else {
    		super.setPersistentObject(po);
    	}
    	}
    	
        // Customer codes typed here are cut off at 7 characters.
        public int getMaximumNoOfChars(){return 7;}

        public JABSSearchDialog createDialog(){
          // Focus moves to the next-screen button before the dialog opens, so closing the dialog
          // does not leave focus in a half-typed field.
          JDeliveryNote.this.btnNextScreen.requestFocus();
          return super.createDialog();	
      	  }
    	 	  
  	 	  // Always true, so the search dialog never offers inactive customers.
  	 	  public boolean isFilterForActive()
   	 	  {
   	 	    return true;
   	 	  }
  	 	  
  	 	  public void actionsAfterCreatingDlg(){
  	 		super.actionsAfterCreatingDlg();
  	 		// The active filter is set again after the dialog is built, in case building the
  	 		// dialog reset it.
  	 		JDeliveryNote.this.srfCustomer.setFilterForActive(true);
  	 	  }
    };
    srfCustomer.setFilterForActive(true);
    srfCustomer.setDisplayOneColumn(false);
    srfCustomer.setNotNull(true);
    // The form and the anonymous listener both receive customer events. The form's own handler is
    // added first, so it runs before afterSelectingCustomer.
    srfCustomer.addActionListener(this);
    lblCustomer.setLabelFor(srfCustomer);
    srfCustomer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Customer customer = (Customer) srfCustomer.getSelectedCustomer();
        // The selection may be null when the field is cleared, and that null is passed on
        // unchanged.
        afterSelectingCustomer(customer);
      }
    }
    );
    srfCustomer.getAccessibleContext().setAccessibleName(res.getString("lblCustomer_Text"));
    
    lblDeliveryPoint = new JLabel();
    lblDeliveryPoint.setText(res.getString("lblDeliveryPoint_Text"));
    cmbDeliveryPoint = DeliveryPointComboBox.createComboBox();
    cmbDeliveryPoint.setNotNull(true);
    cmbDeliveryPoint.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbDeliveryPoint.setSplitPercentage(6);
    cmbDeliveryPoint.addActionListener(this);
    lblDeliveryPoint.setLabelFor(cmbDeliveryPoint);
    
    lblDepartment = new JLabel();
    lblDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDepartment.setText(res.getString("lblDepartment_Text"));
    cmbDepartment = DepartmentComboBox.createComboBox();
    cmbDepartment.setNotNull(true);
    cmbDepartment.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbDepartment.setSplitPercentage(6);
    cmbDepartment.addActionListener(this);
    lblDepartment.setLabelFor(cmbDepartment);
    
    lblOccupation = new JLabel();
    lblOccupation.setText(res.getString("lblOccupation_Text"));
    txtOccupation = new JABSRedisplayField();
    txtOccupation.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    txtOccupation.setEnabled(false);
    txtOccupation.setRequestFocusEnabled(false);
    lblOccupation.setLabelFor(txtOccupation);
    
    lblDistributionPoint = new JLabel();
    lblDistributionPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));
    cmbDistributionPoint = DistributionPointComboBox.createComboBox();
    cmbDistributionPoint.setNotNull(true);
    cmbDistributionPoint.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbDistributionPoint.setSplitPercentage(6);
    cmbDistributionPoint.addActionListener(this);
    lblDistributionPoint.setLabelFor(cmbDistributionPoint);
    
    lblFreeOfChargeReason = new JLabel();
    lblFreeOfChargeReason.setText(res.getString("FreeOfChargeReason"));
    // The reason list is the one for the "DeliveryNote" context. The first argument is passed
    // through as given.
    cmbFreeOfChargeReason =        ReasonCodeComboBox.createComboBox(true, "DeliveryNote");
    cmbFreeOfChargeReason.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbFreeOfChargeReason.setSplitPercentage(6);
    lblFreeOfChargeReason.setLabelFor(cmbFreeOfChargeReason);
    
   //CURRENT BUSINESS UNIT
    if(hasInternalCalc)
    {
    	 lblCurrentBU1 = new JLabel();
	     lblCurrentBU1.setText(res.getString("lblCurrentBU_Text"));
	     lblProcessingBU1 = new JLabel();
	     lblProcessingBU1.setText(res.getString("lblProcessingBU_Text"));
	     txtCurrentBU1 = new JABSRedisplayField();
	     txtCurrentBU1.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	     lblCurrentBU1.setLabelFor(txtCurrentBU1);
	     txtProcessingBU1 = new JABSRedisplayField();
	     txtProcessingBU1.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	     lblProcessingBU1.setLabelFor(txtProcessingBU1);
	     
	     // Filled once, from the business unit of the session, as "code / description".
	     txtCurrentBU1.setText(ABSSettings.getCurrentBusinessUnit().getCode() + " / " + ABSSettings.getCurrentBusinessUnit().getDescription());
    }

    //delivery in
    titleDelivery = new JABSFaddingLabel();
    titleDelivery.setText(res.getString("titleDelivery_Text"));

    lblDeliveryIn = new JLabel();
    lblDeliveryIn.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDeliveryIn.setText(res.getString("lblDeliveryIn_Text"));
    cmbTransportArticle = TransportArticleComboBox.createComboBox();
    cmbTransportArticle.setNotNull(true);
    cmbTransportArticle.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbTransportArticle.setSplitPercentage(6);
    lblDeliveryIn.setLabelFor(cmbTransportArticle);
    
    // Finished for packing
    JLabel lblFinishedPacking = new JLabel();
    lblFinishedPacking.setText(res.getString("lblFinishedPacking_Text"));
    cbFinishedPacking = new JABSCheckBox();
    lblFinishedPacking.setLabelFor(cbFinishedPacking);
    lblFinishedPacking.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    cbFinishedPacking.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
    
    //---------EU Route Assistant
    JLabel lblSigned = new JLabel();
    lblSigned.setText(res.getString("lblSigned_Text")); 
    cbSigned = new JABSCheckBox();
    cbSigned.setText(res.getString("lblSigned_Text"));
    cbSigned.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
    cbSigned.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
    	actionSigned();
      }
    });
    signedPanel = new JPanel();
    signedPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    signedPanel.add(cbSigned);
    signedPanel.add(lblSigned);
    
    // Finished-packing is shown only for BDE. It is still added to the signed panel either way, so
    // the panel layout does not change.
    cbFinishedPacking.setVisible(isBDE);
    lblFinishedPacking.setVisible(isBDE);
    
    signedPanel.add(cbFinishedPacking);
    signedPanel.add(lblFinishedPacking);

    
    // The signed box is hidden unless one of the route assistant modules is present. The panel
    // itself stays in the layout.
    if(!hasRouteAssistent && !hasRouteAssistentEU)
    {
    	cbSigned.setVisible(false);
    	lblSigned.setVisible(false);
    }

    lblDeliveryDate = new JLabel();
    lblDeliveryDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
    dfDeliveryDate = new JABSDateFieldDelivery() {
      // Leaving the date field runs the date-change logic. The date listener below ignores changes
      // while the field has focus, so edits made by typing are handled only here.
      public void focusLost(FocusEvent e){
    	JDeliveryNote.this.actionDeliveryDateChanged();
      }
    };
    dfDeliveryDate.setNotNull(true);
    dfDeliveryDate.addActionListener(this);
    
    // New notes default to today. prevDeliveryDate starts equal to it, so the first real change
    // can be detected against it.
    currentDate = new Date(System.currentTimeMillis());
    dfDeliveryDate.setDate(currentDate);
    prevDeliveryDate = currentDate;
    
	// Refill the routes based on the selected date
	dfDeliveryDate.setOnlyDepartmentDays(true);
    dfDeliveryDate.addDateChangeListener (new DateChangeListener()
	{
	      public void dateChanged(DateChangeEvent e) {
	    	  // Skipped while the user is typing in the field, so the route is not refilled on
	    	  // every keystroke. The focus-lost handler covers that case.
	    	  if (dfDeliveryDate.isFocusOwner()) return;
	    	  // txtDeliveryDate2 is assumed to exist before any date change fires from outside the
	    	  // field.
	    	  txtDeliveryDate2.setText(dfDeliveryDate.getSQLDate().toString());
	    	if (canUpdateRoute())
	    		setRoute();
	      }
	    }
	);
    
    lblDeliveryDate.setLabelFor(dfDeliveryDate);

    txtRedisplayDate = new JABSRedisplayDate();
    txtRedisplayDate.setRedisplayFor(dfDeliveryDate);
    txtRedisplayDate.setEnabled(false);
	txtRedisplayDate.setPreferredSize(FIRSTTAB_MEDIUM_2);

    datePanel = new JPanel();
    datePanel.setLayout(new java.awt.BorderLayout(1, 0));
    datePanel.add(dfDeliveryDate, java.awt.BorderLayout.WEST);
    datePanel.add(txtRedisplayDate, java.awt.BorderLayout.CENTER);

    lblRoute = new JLabel();
    lblRoute.setText(res.getString("lblRoute_Text"));
    cmbRoute = RouteComboBox.createComboBox(); 
    cmbRoute.setPreferredSize(FIRSTTAB_MEDIUM);
    cmbRoute.setSplitPercentage(6);
    // No route is picked automatically. Route selection stays with setRoute or the user.
    cmbRoute.setAutoSelectFirstRow(false);
    
    cmbRoute.addActionListener(
	    new ActionListener()
	    {
	       public void actionPerformed(ActionEvent e)
	       {
	    	 // The selected route is handled before it is redisplayed, so the redisplay shows the
	    	 // final state.
	    	 actionRouteSelected();
	         redisplaySelectedRoute();
	       }
	     });
    lblRoute.setLabelFor(cmbRoute);
    
    lblParcelNumber = new JLabel();
    lblParcelNumber.setText(res.getString("lblParcelNumber"));
    txtParcelNumber = new JABSStringTextField();
    txtParcelNumber.setPreferredSize(FIRSTTAB_MEDIUM);
    txtParcelNumber.setNoOfChars(30);
    txtParcelNumber.setUppercase(true);
    // Parcel changes are handled both on Enter and on focus loss. actionParcelModified can
    // therefore run twice for one edit and must tolerate that.
    txtParcelNumber.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
            	   actionParcelModified();
               }
             });                                                                        
    txtParcelNumber.addFocusListener(
            new FocusListener() {
              public void focusGained(FocusEvent e){}
              public void focusLost(FocusEvent e){
            	  actionParcelModified();
            	}
            });
    lblParcelNumber.setLabelFor(txtParcelNumber);

    lblRemark = new JLabel();
    lblRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblRemark.setText(res.getString("lblRemark_Text"));
    // With value 0 the remarks are plain text fields, otherwise dialog-based external fields. Only
    // one of each pair is created, and the other stays null.
    if ( isExtendedRemark == 0){ // plain remark field
	    txtRemark = new JABSStringTextField();
	    // The note remark allows 80 characters. The packing note remark below allows 1000.
	    txtRemark.setNoOfChars(80);
	    txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	    // copy the remark to the second remark field
	    txtRemark.addFocusListener(
	            new FocusListener() {
	              public void focusGained(FocusEvent e){}
	              public void focusLost(FocusEvent e){
	            	  // Each remark is copied into its second-screen twin when focus leaves, so
	            	  // both screens show the same text. txtRemark2 must already exist at that
	            	  // point.
	            	  if (txtRemark == null || txtRemark.getText()== null) return;
	            	  txtRemark2.setText(txtRemark.getText());
	            	}
	            });
	    lblRemark.setLabelFor(txtRemark);
    }else{ // extended remark option: dialog based remark field
    	efRemark = new JABSRemarkExternalField(this){
    		public void actionOk(){
    			super.actionOk();
    			// Confirming the dialog marks the form changed, because the external field does
    			// not fire the usual edit events.
    			JDeliveryNote.this.setSomethingChanged(true);
    			if (JDeliveryNote.this.efRemark == null || JDeliveryNote.this.efRemark.getText()== null) return;
    			JDeliveryNote.this.efRemark2.setText(JDeliveryNote.this.efRemark.getText());
    		}
    	};
    	efRemark.setNotNull(false);
    	efRemark.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
    	AbstractAction remark = new AbstractAction("remark") {
  		public void actionPerformed(ActionEvent e){
  		  efRemark.openDialog();
  		}
  	  };
  	  // Ctrl+R (on key release) opens the remark dialog from anywhere in the window.
  	  efRemark.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
  	      put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK, true), "remark");
    	efRemark.getActionMap().put(remark.getValue(AbstractAction.NAME), remark);
    	
    	lblRemark.setLabelFor(efRemark);
    }    

    lblPNRemark = new JLabel();
    lblPNRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblPNRemark.setText(res.getString("lblPNRemark_Text"));
    if( isExtendedRemark == 0){ // plain remark field
	    txtPNRemark = new JABSStringTextField();
	    txtPNRemark.setNoOfChars(1000);
	    txtPNRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	    // copy the remark to the second remark field
	    txtPNRemark.addFocusListener(
	            new FocusListener() {
	              public void focusGained(FocusEvent e){}
	              public void focusLost(FocusEvent e){
	            	  if (txtPNRemark == null || txtPNRemark.getText()== null) return;
	            	  txtPNRemark2.setText(txtPNRemark.getText());
	            	}
	            });
	    // The packing note remark is read-only on this screen in both variants.
	    txtPNRemark.setEnabled(false);
	    lblPNRemark.setLabelFor(txtPNRemark);
    }else{ // extended remark option: dialog based remark field
    	efPNRemark = new JABSRemarkExternalField(this){
    		public void actionOk(){
    			super.actionOk();
    			JDeliveryNote.this.setSomethingChanged(true);
    			if (JDeliveryNote.this.efPNRemark == null || JDeliveryNote.this.efPNRemark.getText()== null) return;
    			JDeliveryNote.this.efPNRemark2.setText(JDeliveryNote.this.efPNRemark.getText());
    		}
    	};
    	efPNRemark.setNotNull(false);
    	efPNRemark.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
    	AbstractAction pnremark = new AbstractAction("pnremark") {
  		public void actionPerformed(ActionEvent e){
  		  efPNRemark.openDialog();
  		}
  	  };
  	  // This binds the same Ctrl+R keystroke as the note remark, in the same window map. Which
  	  // dialog opens depends on which binding the window resolves.
  	  efPNRemark.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
  	      put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK, true), "pnremark");
    	efPNRemark.getActionMap().put(pnremark.getValue(AbstractAction.NAME), pnremark);
    	efPNRemark.setEnabled(false);
    	lblPNRemark.setLabelFor(efPNRemark);
    }//end else

    showDelVar = ABSSettings.getWorkstationSettings().isDelNoteAllowDeliveryVariations();
    
    // Container scanning needs the module, the active recording flag and the workstation
    // permission all together.
    containerRecording = containerModule && containerRecordingActive && ABSSettings.getWorkstationSettings().isAllowScanContainers(); 

    // The scan field is skipped when the first screen is not to be initialized, and then
    // txtContainer stays null.
    if (containerRecording && !donotInitializeFirstScreen) {
        //specify container IDCode field       
        lblContainer = new JIDCodeLabel();
        
        txtContainer = new JIDCodeField() {
        	// The field manages its own focus, so Tab reaches the key listener below instead of
        	// moving focus away.
        	public boolean isManagingFocus() {return true;}
        };
        txtContainer.setContainerType();
        txtContainer.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION_1);
        try{
          // An error while loading the ID configurations is reported, and the field is still
          // created without them.
          txtContainer.setUniqueIdConfigurations(ProxyAppServer.getInstance().
                                                   getConfigurationMgrHelper().
                                                   getAllUniqueIdConfigurations(-1L, 3));
        } catch (Exception e) {ExceptionHandler.handle(e);}
        txtContainer.addScanListener(new IScanListener() {
          public void scanPerformed(ScanEvent event) {
            // prevIDCode is reset only when the scan is valid and a container was found. Any other
            // outcome clears the field for the next scan.
            if (event.isScanOk() && determineContainer(event)){
              prevIDCode = "";
            } else {
              if(!event.isScanOk()) {
                txtContainer.setText("");
                // Focus is taken both before and after the error message is shown, so focus stays
                // in the field after the message area is updated.
                txtContainer.grabFocus();
                txtMessageArea.setText(event.getErrorMessage());
                txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                txtContainer.grabFocus();
              }
              txtContainer.setText("");
            }
          }
        });
        txtContainer.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        	}
        	public void focusGained(FocusEvent e){
        		// Each time the field gains focus the previous ID code is forgotten, so the same
        		// code can be scanned again.
        		prevIDCode = "";
        	}
        	});
        txtContainer.addKeyListener(new KeyAdapter()
        {
          public void keyPressed(KeyEvent e)
          {
            if (e.getKeyCode() == KeyEvent.VK_TAB)
            {
            	// Tab first submits what was typed, then moves on: to the weighing category when
            	// it is enabled, otherwise to the note lines. cmbWeighingCategory always exists
            	// here, because container recording also creates the weight fields.
            	txtContainer.actionPerformed(null);
            		if (cmbWeighingCategory.isEnabled())
          		  cmbWeighingCategory.
          		  getEditor().
          		  getEditorComponent().
          		  requestFocus();
          	  else
          		deliveryNoteLinesTable.requestFocus();
            }
          }
        });
         
    }
    
    // The weight fields exist only with weight or container recording. Otherwise they stay null.
    if (recordWeight || containerRecording){
      lblWeightCategory = new JLabel();
      lblWeightCategory.setText(res.getString(" lblWeightCategory_Text"));
      cmbWeighingCategory = WeighingCategoryComboBox.createComboBox();
      cmbWeighingCategory.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      lblWeightCategory.setLabelFor(cmbWeighingCategory);
      lblGross = new JLabel();

      lblGross.setText(res.getString(" lblGross_Text"));
      lblGross.setAlignmentY(1);
      txtGross = new JABSWeightTextField();
      txtGross.setNoOfChars(9);
      // Gross, tare and net all show the same fixed number of decimals, noOfDecimals.
      txtGross.setFractionDigits(noOfDecimals);
      txtGross.useFixedFractionDigits(true);
      txtGross.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
      txtGross.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          // Enter and Tab recompute the weight at once. The focus listener covers leaving by
          // mouse, so the recompute may run twice.
          if ((e.getKeyCode() == KeyEvent.VK_ENTER)  ||
            (e.getKeyCode() == KeyEvent.VK_TAB))
          {
            actionGrossSelected();
          }
         }
     });
      txtGross.addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent e)
        {
        	actionGrossSelected();
        }
      });
      lblGross.setLabelFor(txtGross);

      lblNeto = new JLabel();
      lblNeto.setText(res.getString(" lblNeto_Text"));
      txtNeto = new JABSRealTextField();
      txtNeto.setNoOfChars(6);
      txtNeto.setFractionDigits(noOfDecimals);
      txtNeto.useFixedFractionDigits(true);
      txtNeto.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
      // Net is only displayed, as the result of the weight calculation.
      txtNeto.setEnabled(false);
      txtNeto.setRequestFocusEnabled(false);
      lblNeto.setLabelFor(txtNeto);
      
      lblWeightUnit = new JLabel();
      lblWeightUnit.setText(weightUnit);

      lblContainerType = new JLabel();
      lblContainerType.setText(res.getString(" lblContainerType_Text"));
      cmbContainerType = ContainerTypeComboBox.createComboBox();
      cmbContainerType.refreshForActive();
      cmbContainerType.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
      cmbContainerType.addActionListener(this);
      lblContainerType.setLabelFor(cmbContainerType);
      lblTare = new JLabel();
      lblTare.setText("P.T.");
      txtTare = new JABSRealTextField();
      txtTare.setNoOfChars(6);
      txtTare.setFractionDigits(noOfDecimals);
      txtTare.useFixedFractionDigits(true);
      txtTare.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
      txtTare.setEnabled(false);
      // Tare is disabled but still recomputes the weight if it ever loses focus.
      txtTare.addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent e)
        {
        	actionGrossSelected();
        }
      });
      txtTare.setRequestFocusEnabled(false);
      lblTare.setLabelFor(txtTare);
    }
    if (recordEmployee) {
      lblEmployee = new JLabel();
      lblEmployee.setText(res.getString(" lblEmployee_Text"));
      srfEmployee = new JABSEmployeeSearchField("DeliveryNote");
      // With secret employee numbers an asterisk is accepted and searching is turned off, so
      // numbers cannot be looked up from a list.
      if(allowSecretEmplyeeNumber){
    	  srfEmployee.setAllowAsterix(true);
    	  srfEmployee.setSearchable(false);
      }
      else {
          srfEmployee.setAllowAsterix(false);
          srfEmployee.setSearchable(true);
      }
      srfEmployee.setNotNull(true);
      srfEmployee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfEmployee.getAccessibleContext().setAccessibleName(res.getString(" lblEmployee_Text"));
      srfEmployee.setFilterForActivePlantAndDialog(true);
      lblEmployee.setLabelFor(srfEmployee);
    }

    btnNextScreen = new JABSMoveOneButton();
    btnNextScreen.setText("PgDn "+res.getString("btnNextScreen_Text"));
    btnNextScreen.addActionListener(this);
    btnNextScreen.setToolTipText(res.getString("btnNextScreen_ToolTipText"));
    AbstractAction nextScreenAction = new AbstractAction("nextScreenAction") {
		public void actionPerformed(ActionEvent e){
		  actionGoToNextScreen();
		}
	  };
	  // PgDn triggers the next screen from anywhere in the window, on key release.
	  btnNextScreen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
	      put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0, true), "nextScreenAction");
	  btnNextScreen.getActionMap().put(nextScreenAction.getValue(AbstractAction.NAME), nextScreenAction);

    // Outstanding delivery variations and the weights table are exclusive. With variations shown,
    // weightsTable stays null.
    if (showDelVar)
    	{
    	  deliveryVarNoteLinesTable = new DeliveryNoteOutstandingVariationsTable(this){
    	    //Disable the toolbar buttons if the customer note is already linked.
    	    protected void refreshToolbar(){
    	      super.refreshToolbar();
    	      PackingNote note = (PackingNote)JDeliveryNote.this.getObject();
    	      // Toolbar buttons are disabled on a customer packing note that is already linked.
    	      if (note != null && JDeliveryNote.this.isCustomerPackingNote() && note.isLinkedNote())
    	      {
    	        disableToolbarButtons();
    	      }
    	    }
    	  	};
    	  	
    	  // the table is smaller when the container fields are visible
    	  if (containerCompletnessModule && containerRecording)
    		  deliveryVarNoteLinesTable.setPreferredSize(new Dimension(400, 115));
  	    else if (recordEmployee && containerRecording)
  	    	deliveryVarNoteLinesTable.setPreferredSize(new Dimension(400, 165));
  	    else
  	    	deliveryVarNoteLinesTable.setPreferredSize(new Dimension(400, 190));
    	  deliveryVarNoteLinesTable.setEnableMarkBtn(false);
    	}
      else if (!showDelVar && (containerRecording || recordWeight) && !donotInitializeFirstScreen) {
      	weightsTable = new PackingNoteContainerTable(this, containerRecording, recordWeight){
    	    protected void refreshToolbar(){
    	      super.refreshToolbar();
    	      PackingNote note = (PackingNote)JDeliveryNote.this.getObject();
    	      // Editing is disabled for customer packing notes, and for linked notes with status
    	      // code 30 or 40.
    	      if (note != null && (JDeliveryNote.this.isCustomerPackingNote() || note.isLinkedNote() && 
    	    		  (note.getStatus().getCode().equals("30") || note.getStatus().getCode().equals("40"))))
    	      {
    	        disableToolbarButtons();
    	      }

    	      // disable scanning empty containers for processed customer packing notes without
    	      // processed linked notes and for processed linked notes
    	      if ((note != null) && (((JDeliveryNote.this.isCustomerPackingNote()  &&
    	    		  note.getStatus().getCode().equals("40") && 
    	    		  !note.isCustomerPNWithProcessedLinkedNotes()) ||
    	          note.isLinkedNote() && note.getStatus().getCode().equals("40"))))
    	      {
    	    	  enableScanEmptyContainer(false);
    	      } 
    	      else
    	      {
    	    	  // Outside the two cases above, scanning empty containers is allowed unless the
    	    	  // status code is 60. It is also allowed when there is no note or no status.
    	    	  enableScanEmptyContainer(note == null || note.getStatus() == null || 
    	    			  !"60".equals(note.getStatus().getCode()));
    	      }
    	    }
    	    
    	    // Left empty, so the weights table shows no footer.
    	    protected void createFooterPanel() { }
    	    
    	  	};
    	  	
    	  	weightsTable.setNoDecimals(noOfDecimals);
    	  	weightsTable.setPreferredSize(new Dimension(400, 150));

	    // Every change to the weights rows refreshes the totals and the scan counts. It also locks
	    // the customer, delivery point, department and distribution point once any row exists on
	    // either table.
	    weightsTable.getTableModel().addTableModelListener(new TableModelListener() { 
	       public void tableChanged(TableModelEvent e) {
	          displayWeight();
	          fillContainerScanInformation();
	          
	          boolean hasDNLines = false;
	          if (deliveryNoteLinesTable != null)
	        	  hasDNLines = deliveryNoteLinesTable.getTableModel().getRowCount() > 0;
	          boolean hasWeighingLines = weightsTable.getTableModel().getRowCount() > 0;
	          
	          // These fields are also disabled with access level 1 or in mode 3, whatever the
	          // rows.
	          cmbDeliveryPoint.setEnabled(!(hasDNLines || hasWeighingLines) && getAccessLevel() != 1 && getMode() != 3);
	          srfCustomer.setEnabled(!(hasDNLines || hasWeighingLines) && getAccessLevel() != 1 && getMode() != 3);
	          cmbDepartment.setEnabled(!(hasDNLines || hasWeighingLines) && getAccessLevel() != 1 && getMode() != 3);
	          cmbDistributionPoint.setEnabled(!(hasDNLines || hasWeighingLines) && getAccessLevel() != 1 && getMode() != 3);
	       }
	     });
      } 
      // container completeness check
	  if (containerCompletnessModule && containerRecording)
	  {
		  titleContainerCompl = new JABSFaddingLabel();
		  titleContainerCompl.setText(res.getString("titleContainerCompletnessCheckInfo"));
	 
		  lblScannedIn = new JLabel();
		  lblScannedIn.setText(res.getString("lblScannedIn"));
	      txtScannedIn = new MyJABSRedisplayField();
	      txtScannedIn.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	      lblScannedIn.setLabelFor(txtScannedIn);
	
	      lblScannedOut = new JLabel();
	      lblScannedOut.setText(res.getString("lblScannedOut"));
	      txtScannedOut = new MyJABSRedisplayField();
	      txtScannedOut.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	      lblScannedOut.setLabelFor(txtScannedOut);
	      
	      lblDifference = new JLabel();
	      lblDifference.setText(res.getString("Difference"));
	      txtDifference = new MyJABSRedisplayField();
	      txtDifference.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
	      lblDifference.setLabelFor(txtDifference);
	      
	      btnShowContainers = new JABSButton();
	      btnShowContainers.setText(res.getString("lblContainers"));
	      btnShowContainers.addActionListener(new ActionListener() {
	    	    public void actionPerformed(ActionEvent e) {
	    	    	actionShowContainers();
	    	    }
	      });
	} //endif containerCompletnessModule && containerRecording
    

	  //------ scan field for bag tag ID codes: opens the matching delivery note
      if(hasBagTags && !containerRecording && weightsTable == null)
      { 
    	  IDCodeFieldBagTag = new JIDCodeField();
    	  try
          {
    		 // Bag tag ID configurations are those of the current business unit, type 8.
    		 IDCodeFieldBagTag.setUniqueIdConfigurations(ProxyAppServer.
    			 getInstance().
                 getConfigurationMgrHelper().
                 getAllUniqueIdConfigurations(ABSSettings.
                         getCurrentBusinessUnit().
                         getID(), 
                         8));
              IDCodeFieldBagTag.setShowErrorMsg(false);
              IDCodeFieldBagTag.addScanListener(new IScanListener() {
                public void scanPerformed(ScanEvent event) {
                  if (event.isScanOk()){
                	  // A valid tag loads the note with that code and acts as if Enter was pressed
                	  // on the form. The parent form must be a DeliveryNoteForm.
                	  srfNumber.setPersistentObject(srfNumber.getPersistentObjectForCode(event.getIDCode()));
	   	              ((DeliveryNoteForm)getParentDataEntryForm()).actionEnterPressed();
                  } else {
                	  JOptionPane.showMessageDialog(getParentFrame(), event.getErrorMessage(),
                                                    res.getString("msgError"),
                                                    JOptionPane.ERROR_MESSAGE);
                	  // An invalid tag shows the error and clears the whole form.
                	  clearAllFields();
                  }    
                }
              });
	        }
	      catch (Exception e){
	          // A setup failure is only logged. The bag tag field then exists without its scan
	          // listener.
	          ExceptionHandler.handleWithLogOnly(e, res.getString("msgError"));
	      }
      }
    // Defaults are applied last, after every optional field has been created or left null.
    headerControlDefaults();
  }
  

}
