package obvatia.forms.garment;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.customer.CostCenterComboBox;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JWearer extends JABSPresentationObject implements ABSProcessListener
{
    ABSResourceBundle res;
    private JABSStringTextField txtFirstName;
    private JABSDateField dfFlagStartDate;
    private JABSCheckBox cbDummyForPool;
    private FlagComboBox cmbFlag;
	
    AbstractAction actionWebSettings;
	
    private int no = 1;
	
    private int currentSeq = 0;
    private int selectedSeq = 0;
	
    private ArrayList emplID;
    protected ArrayList employmentList;
    private HashMap inventoryList;
    private boolean allowPrice = false;
    private boolean changeTab = false;
	
    private boolean mapobjtoscreen = false;
	
    private boolean hasEMBROIDERY;
	
    WearerWorkOrdersDialog dialogShowWorkOrders;
	
    private String bankSelected;
    private String lockerSelected;
	
    ArrayList wearerInventories;
		
    /**
     * Indices into employmentList. A value of -1 is treated as the first employment, so the list
     * must hold at least one entry before this is called.
     */
    protected WearerEmployment getCurrentWearerEmployment()
    {
		
        // A sequence of -1 is reset to 0 here, so later reads of currentSeq also see the first
        // employment.
        if(currentSeq==-1)
            currentSeq = 0;
				
        return (WearerEmployment) employmentList.get(currentSeq);
    }
	
	
	/**
	 * Links the wearer inventories of every employment to that employment and
	 * fetches the server IDs of the inventories that are still new.
	 */
    public void refreshWearerInventoriesAfterCreate()
    {
		// inventoryList is keyed by the employment's index as a string ("0", "1", ...), not by its
		// ID. Reordering employmentList without rekeying the map would attach inventories to the
		// wrong employment.
		for (int j=0; j < employmentList.size(); j++) {
			WearerEmployment we = (WearerEmployment) employmentList.get(j);
			ArrayList wearerInventories = (ArrayList) inventoryList.get(Integer.toString(j));
			// Employments that have no inventory entry, or an empty one, are skipped.
			if (we != null && wearerInventories != null && wearerInventories.size() > 0) {
				for (int i=0; i < wearerInventories.size(); i++) {
					WearerInventory wi = (WearerInventory) wearerInventories.get(i);
					// Every inventory gets the employment's current ID, which may have changed
					// when the employment was created.
					wi.getWearerEmployment().setID(we.getID());
					// A negative ID marks an inventory not yet known to the server. Its ID is
					// looked up by employment, product and size.
					if (wi.getID() < 0) {
						try {
							wi.setID(ProxyAppServer.getInstance().getGarmentMgr().getWearerInventoryID(we.getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID()));
						} catch (Exception e) {
							// A failed lookup is only logged. The inventory keeps its negative ID
							// and the loop carries on with the rest.
							ExceptionHandler.handleWithLogOnly(e, e.getMessage());
						}
					}
				}
			}
		}
    }
		
    /**
     * Returns a new list holding only inventories whose product is set and defined. The input list
     * is left unchanged, and entries with a null product are dropped rather than failing.
     */
    private ArrayList<WearerInventory> filterWearerInventoriesByPlpcActive(ArrayList wearerInventories)
    {
		ArrayList<WearerInventory> wearerInventoriesPlpcActive = new ArrayList<WearerInventory>();
		
		for (WearerInventory wi : (ArrayList<WearerInventory>) wearerInventories) {
			if(wi.getProduct() != null && wi.getProduct().isProductDefined()) {
				wearerInventoriesPlpcActive.add(wi);
			} 
		}
		
		return wearerInventoriesPlpcActive;
    }
	
    public void actionDestroy()
    {
        // The work orders dialog is torn down before the form itself, and the field is cleared so
        // a second destroy does nothing.
        if(dialogShowWorkOrders != null) {
            dialogShowWorkOrders.actionDestroy();
            dialogShowWorkOrders.dispose();
            dialogShowWorkOrders = null;
        }
        super.actionDestroy();
    }
	
    private int getGarmentDispenserInterfaceTypeForCustomer(long customerID)
    {
        // Stays 0 when the server call fails, so callers receive 0 rather than an exception.
        int interfaceType = 0;
		
        try {
            interfaceType = ProxyAppServer.getInstance().getGarmentMgr().getGarmentDispenserInterfaceTypeForCustomer( customerID );
        } catch(Exception e) {
            ExceptionHandler.handle(e);
			
        }
		
        return interfaceType;
    }
	
    private class WearerWorkOrdersDialog extends WorkOrdersDialog
    {
		
        public WearerWorkOrdersDialog(Frame frame, JABSPresentationObject parentDataEntryForm, Wearer wearer) {
            super(frame, parentDataEntryForm, wearer);
        }
		
        public boolean actionsBeforeClosing (){
            try{
                // The form is reloaded from the server only when it holds no unsaved edits, so
                // user input is never overwritten. The changed flag is then set back to its value
                // before the reload, because mapping the object to the screen can mark the form as
                // changed.
                boolean flag = JWearer.this.isSomethingChanged ();
                if(!flag)
                    JWearer.this.mapObjectToScreen( JWearer.this.load( JWearer.this.getObject().getID() ) );
                JWearer.this.setSomethingChanged( flag );
            }catch( Exception e ){
                ExceptionHandler.handle( e );
            }
			
            return super.actionsBeforeClosing();
        }
		
		
		
    }
	/**
	 * Buy Out/Lease action.
	 */
    private class ActionBuyOutLease extends AbstractAction {
		
        public void actionPerformed(ActionEvent ev){
            actionBuyOutLease();
			
        }
    }
	
    private class ActionShowWorkOrders extends AbstractAction {
        public void actionPerformed(ActionEvent ev){
            actionShowWorkOrders();
        }
    }
    private class ActionGenerateWorkOrders extends AbstractAction {
        public void actionPerformed(ActionEvent ev){
            actionGenerateWorkOrders();
        }
    }
	
    private class ActionShowGarments extends AbstractAction {
        public void actionPerformed(ActionEvent ev){ actionShowGarments(); }
    }
	
    private class ActionShowAllGarments extends AbstractAction {
        public void actionPerformed(ActionEvent ev){ actionShowAllGarments(); }
    }
	
    private class ActionWebSettings extends AbstractAction {
		
        public void actionPerformed(ActionEvent ev){
            actionWebSettings();
        }
    }
	
	
    private class ActionBudgetInfo extends AbstractAction{
        public void actionPerformed(ActionEvent ae){
            actionBudgetInfo();
        }
    }
	
    private class BuyOutThread extends Thread{
        JGenerationProgress progressDlg;
        ArrayList wearerinventories;
        /**
         * The progress dialog is created and shown in the constructor, on the calling thread,
         * before run() starts. The callback object is named after this thread's hash code so that
         * progress reports reach this dialog. The thread is a daemon, so it does not keep the
         * application alive.
         */
        BuyOutThread(ArrayList wearerinventories) throws RemoteException{
            super();
            setDaemon(true);
            this.wearerinventories = wearerinventories;
            progressDlg =
                    new JGenerationProgress(res.getString("titleBuyOut"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            CallbackObject callbackObj = new CallbackObject(""+this.hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }
		
		
        public void run(){
            try{
                // The buy out runs on this background thread, and progress arrives through the
                // callback thread started in the constructor.
                ProxyAppServer.getInstance().getScanMgr().buyOut(progressDlg.getCallbackObject(), null, wearerinventories);
                progressDlg.setSize(610, 300);
            }catch(Exception ex){
                // On failure the progress dialog is closed before the error dialog is shown.
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex, res.getString("msgErrorBuyOut"));
            }
        }
    }
	
    private class WearerUsesComboModel extends ABSRBBtnGroupModel
    {
        ABSResourceBundle res =  ABSResourceBundle.getBundle("Wearer_Res");
		
        WearerUsesComboModel() {
            super();
            // The option values 1 to 4 are what is stored on the employment through setOption. The
            // text for each comes from the Wearer_Res bundle, and the array positions 0 to 3 set
            // the order in the combo box.
            optionValues = new int[4];
			
            optionText = new String[4];
            optionValues[0] = 1;
            optionText[0] = res.getString("Cupboard_Locker");
			
            optionValues[1] = 2;
            optionText[1] =  res.getString("Garment_Dispenser");
			
            optionValues[2] =  3;
            optionText[2] =  res.getString("Delivery_Point2");
			
            optionValues[3] =  4;
            optionText[3] =  res.getString("External_Cupboard_Locker");
        }
    }
	
	
	/**
	 * Employment tab
	 */
    protected class EmploymentPanel extends JPanel
    {
        public DepartmentComboBox cmbDepartment;
        public DistributionPointComboBox cmbDistributionPoint;
        public CostCenterComboBox cmbCostCenter;
        public WearerFunctionComboBox cmbWearerFunction;
        public FlagComboBox cmbFlagEmpl;
        private JABSDateField dfFlagStartDate;
        public JLabel lblCupboardLocker;
        public BankComboBox cmbBank;
        public LockerComboBox cmbLocker;
        public JLabel lblDispenserCredit;
        public GarmentDispenserComboBox cmbGarmentDispenser;
        public JABSSpinField txtDispenseCredit;
        public JLabel lblCardNumber;
        public JABSStringTextField txtCardNumber;
        public JLabel lblDeliveryPoint;
        public JLabel lblMainCustDeliveryPoint;
        public DeliveryPointComboBox cmbDeliveryPoint;
        public JABSOptionsComboBox cmbWearerUses;
        public DeliveryPointComboBox cmbMainCustDeliveryPoint;
        public JLabel lblPrice;
        public JABSWearerEmpPriceField txtPrice;
        public JEmbroideryLetteringButton btnEmbroideryLettering;
        private long initialDepID;
        private long initialDistributionPointID;
        private long initialCostCenterID;
        private long initialWearerFunctionID;
        private String initialBank;
        private String initialLocker;
        private long initialGarmentDispenserID;
        private int initialDispencerCredit;
        private String initialCardNumber;
        private long initialDeliveryPointID;
        private long initialWearerUses;
        private String initialEmbroideryLettering1;
        private String initialEmbroideryLettering2;
        private String initialEmbroideryLettering3;
        /**
         * Stays -1 until setNoOfTab is called, and the constructor builds the components before
         * that. The accessible names set in createEmploymentPanel therefore take the value of "no"
         * at construction time.
         */
        public int no = -1;
        private JABSPresentationObject wearerObj = null;
        private EmploymentPanel self;
        GarmentDispenser initialGarmentDispenser = null;
        private long prevDelPointId;
        private int prevWearerUsesOption;
		
        public EmploymentPanel(JABSPresentationObject obj){
            super();
            wearerObj = obj;
            self = this;
            createEmploymentPanel();
        }
        public void setNoOfTab(int number){
            no = number;
        }
		
        /**
         * Reads hasEMBROIDERY and allowPrice from the enclosing form when the panel is built. Both
         * must be set before the panel is constructed, because later changes do not add or remove
         * the embroidery button or the price field.
         */
        private void createEmploymentPanel(){
            ABSGridBagPanel panel = new ABSGridBagPanel();
			
            initialGarmentDispenser = null;
            //Department Panel
            JLabel lblDepartment = new JLabel();
            lblDepartment.setText(res.getString("lblDepartment_Text"));
            panel.addComponent(lblDepartment, 1, 1, 1, 1);
			
            cmbDepartment = DepartmentComboBox.createComboBox(true);
            cmbDepartment.setAutoSelectFirstRow(false);
            cmbDepartment.setNotNull(true);
            cmbDepartment.setHighlightUnavailableObject( true );
            cmbDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			
            cmbDepartment.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName") + no);
            cmbDepartment.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    somethingChanged();
                }
				
            });
            lblDepartment.setLabelFor( cmbDepartment );
            panel.addFilledComponent(cmbDepartment, 1, 2, 2, 1, GridBagConstraints.HORIZONTAL);
			
            JLabel lblDistributionPoint = new JLabel();
            lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));
            panel.addComponent(lblDistributionPoint, 2, 1, 1, 1);
			
            cmbDistributionPoint = DistributionPointComboBox.createComboBox(true);
            cmbDistributionPoint.setAutoSelectFirstRow(false);          
            cmbDistributionPoint.setNotNull(true);      
            cmbDistributionPoint.setHighlightUnavailableObject( true );
            cmbDistributionPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
				
            cmbDistributionPoint.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName1") + no);
            cmbDistributionPoint.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae )
                {
                    somethingChanged();
                }
            });
            lblDistributionPoint.setLabelFor( cmbDistributionPoint );
            panel.addFilledComponent(cmbDistributionPoint, 2, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            JLabel lblCostCenter = new JLabel();
            lblCostCenter.setText(res.getString("lblCostCenter"));
            panel.addComponent(lblCostCenter, 3, 1, 1, 1);
			
            cmbCostCenter = CostCenterComboBox.createComboBox();
            cmbCostCenter.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			
            // Cost center has no listener and is always disabled, so it is shown for display only.
            cmbCostCenter.setEnabled(false);
			
            panel.addFilledComponent(cmbCostCenter, 3, 2, 2, 1, GridBagConstraints.HORIZONTAL);
			
            //Function Panel
            JLabel lblFunction = new JLabel();
            lblFunction.setText(res.getString("lblFunction_Text"));
            panel.addComponent(lblFunction, 4, 1, 1, 1);
			
            cmbWearerFunction = WearerFunctionComboBox.createComboBox();
            cmbWearerFunction.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			
            cmbWearerFunction.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName2") + no);
            cmbWearerFunction.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    somethingChanged();
                }
            });
            lblFunction.setLabelFor(cmbWearerFunction);
            panel.addFilledComponent(cmbWearerFunction, 4, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            if (hasEMBROIDERY){
                btnEmbroideryLettering = new JEmbroideryLetteringButton(JWearer.this);
                btnEmbroideryLettering.setText(res.getString("embroideryLettering"));
                panel.addComponent(btnEmbroideryLettering, 5, 6);
            }
			
            //Flag Panel
            JLabel lblFlag = new JLabel();
            lblFlag.setText(res.getString("lblFlag_Text"));
            panel.addComponent(lblFlag, 5, 1, 1, 1);
			
            cmbFlagEmpl = FlagComboBox.createComboBox( );
            cmbFlagEmpl.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			
            cmbFlagEmpl.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName3") + no);
            cmbFlagEmpl.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    somethingChanged();
                }
            });
            lblFlag.setLabelFor(cmbFlagEmpl);
            panel.addComponent(cmbFlagEmpl, 5, 2, 1, 1);
			
            dfFlagStartDate = new JABSDateField();
            dfFlagStartDate.setDate(null);
			
            dfFlagStartDate.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName4") + no);
            panel.addFilledComponent(dfFlagStartDate, 5, 3, 1, 1, GridBagConstraints.HORIZONTAL);
            // Called only after dfFlagStartDate exists, because the flag controls include that
            // date field.
            disableFlag();
			
			
            //Wearer Uses
            JLabel lblWearerUses = new JLabel();
            lblWearerUses.setText(res.getString("lblWearerUses"));
			
            cmbWearerUses = (new WearerUsesComboModel()).createComboBox();
            cmbWearerUses.setNotNull( true );
            cmbWearerUses.setPreferredSize (ABSGridBagPanel.MEDIUM_2_FIELD);
			
            cmbWearerUses.addItemListener(new ItemListener(){
                synchronized public void itemStateChanged (ItemEvent evt){
                    // Uses the form's currentSeq, not this panel's "no", to choose the employment
                    // to update. The currently selected employment must therefore match this
                    // panel.
                    WearerEmployment emp =(WearerEmployment)employmentList.get(currentSeq);
                    // An index of -1 means nothing is selected. The employment's option is left as
                    // it was instead of being cleared.
                    if(emp!=null && cmbWearerUses.getSelectedIndex() != -1){
                        emp.setOption(cmbWearerUses.getCurrentOption());
                    }
                }
            });
            lblWearerUses.setLabelFor(cmbWearerUses);
			
            lblCupboardLocker = new JLabel();
            lblCupboardLocker.setText(res.getString("Cupboard_Locker2" ));
			
            cmbBank = BankComboBox.createComboBox();
            cmbBank.setPreferredSize (ABSGridBagPanel.SHORT_FIELD);
			
            cmbBank.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName5") + no);
            cmbBank.addItemListener(new ItemListener(){
                synchronized public void itemStateChanged( ItemEvent evt ){
                    WearerEmployment emp =(WearerEmployment)employmentList.get(currentSeq);
                    // Ignored while mapobjtoscreen is set, so loading an object into the screen
                    // does not write values back to the employment. It is also ignored while the
                    // combo box is disabled. The same rule applies to the locker combo box below.
                    if(!mapobjtoscreen && emp != null && cmbBank.isEnabled()) {
                        bankSelected = cmbBank.getSelectedCode();
                        emp.setBank(bankSelected);
                    }
                }
            });
			
            cmbLocker = LockerComboBox.createComboBox();
			
            cmbLocker.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName6") + no);
            cmbLocker.addItemListener(new ItemListener(){
                synchronized public void itemStateChanged( ItemEvent ev ){
                    WearerEmployment emp =(WearerEmployment)employmentList.get(currentSeq);
                    if(!mapobjtoscreen && emp != null && cmbLocker.isEnabled()) {
                        lockerSelected = cmbLocker.getSelectedCode();
                        emp.setLocker(lockerSelected);
                    }
                }
            });
			
			
            lblDispenserCredit = new JLabel();
            lblDispenserCredit.setText(res.getString("Dispenser_Credit" ));
			
			
            cmbGarmentDispenser = GarmentDispenserComboBox.createComboBox();
            cmbGarmentDispenser.setPreferredSize (ABSGridBagPanel.SHORT_FIELD);
			
            cmbGarmentDispenser.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName7") + no);
            cmbGarmentDispenser.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    GarmentDispenser dispenser = (GarmentDispenser)cmbGarmentDispenser.getSelectedObject();
                    // A null selection keeps the previous initialGarmentDispenserID.
                    if( dispenser != null ){
                        initialGarmentDispenserID = dispenser.getID();
                    }
                }
            });
			
			
			
            txtDispenseCredit = new JABSSpinField();
            // Dispense credit is limited to the range 0 to 99.
            txtDispenseCredit.setMinMaxValues( 0,99);
			
            txtDispenseCredit.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName8") + no);
			
            lblCardNumber = new JLabel();
            lblCardNumber.setText(res.getString("lblCardNumber" ));
			
            // 24 is the number of columns the field is created with.
            txtCardNumber = new JABSStringTextField(24);
            txtCardNumber.setPreferredSize (ABSGridBagPanel.SHORT_FIELD);
            lblCardNumber.setLabelFor(txtCardNumber);
			
            lblDeliveryPoint = new JLabel();
            lblDeliveryPoint.setText(res.getString("Delivery_Point") );
			
            cmbDeliveryPoint = DeliveryPointComboBox.createComboBox( true);
            cmbDeliveryPoint.setAutoSelectFirstRow( false);
            cmbDeliveryPoint.setHighlightUnavailableObject(true);
            cmbDeliveryPoint.setPreferredSize (ABSGridBagPanel.MEDIUM_2_FIELD);
			
			
			
            cmbDeliveryPoint.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName9") + no);
            cmbDeliveryPoint.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    somethingChanged();
                }
            });
			
            lblMainCustDeliveryPoint = new JLabel();
            lblMainCustDeliveryPoint.setText(res.getString("MainCustDelivery_Point") );
			
            cmbMainCustDeliveryPoint = DeliveryPointComboBox.createComboBox( true);
            cmbMainCustDeliveryPoint.setAutoSelectFirstRow( false);
            cmbMainCustDeliveryPoint.setPreferredSize (ABSGridBagPanel.MEDIUM_FIELD);
			
            lblPrice = new JLabel();
            lblPrice.setText( res.getString(")_Text" ) );
            lblPrice.setVisible(false);
			
			
            txtPrice = new JABSWearerEmpPriceField(wearerObj);
            txtPrice.setPriceType("WEAREREMPPRICE");
            txtPrice.setPreferredSize (ABSGridBagPanel.SHORT_FIELD);
            txtPrice.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName10") + no);
			
            // Price and its label are shown or hidden together, based on allowPrice at the time
            // the panel is built.
            if(allowPrice==true) {
                txtPrice.setVisible(true);
                lblPrice.setVisible(true);
            }else{
                txtPrice.setVisible(false);
                lblPrice.setVisible(false);
            }
			
			
            // Each row puts its label in column 4 and its field from column 5. idx only advances
            // with idx++, so rows come out as: delivery point 1, wearer uses 2, main customer
            // delivery point 3, cupboard locker and dispenser 4, card number 5, price 6. Bank,
            // locker and their label share row 4 with the dispenser, its label and the credit
            // field.
            int idx = 1;
			
            ABSGridBagPanel panel2 = new ABSGridBagPanel();
            panel2.addComponent(lblDeliveryPoint , idx, 4);
            panel2.addComponent (cmbDeliveryPoint, idx++, 5, 3, 1);
            panel2.addComponent (lblWearerUses, idx, 4);
            panel2.addComponent (cmbWearerUses, idx++, 5, 3, 1);
            panel2.addComponent (lblMainCustDeliveryPoint, idx, 4);
            panel2.addComponent (cmbMainCustDeliveryPoint, idx++, 5, 3, 1);
            panel2.addComponent (lblCupboardLocker, idx, 4);
            // No idx++ here, so the garment dispenser controls are placed in this same row.
            panel2.addComponent (cmbBank, idx, 5, 1, 1);
            panel2.addFilledComponent (cmbLocker, idx , 6, 1, 1, GridBagConstraints.HORIZONTAL);
            panel2.addComponent (lblDispenserCredit, idx, 4);
            panel2.addComponent (cmbGarmentDispenser, idx, 5 , 1, 1);
            panel2.addFilledComponent (txtDispenseCredit, idx++, 6, 1, 1, GridBagConstraints.HORIZONTAL);
            panel2.addComponent (lblCardNumber , idx, 4);
            panel2.addComponent (txtCardNumber, idx++, 5, 2, 1);
			
            panel2.addComponent (lblPrice, idx, 4, 1, 1);
            panel2.addFilledComponent (txtPrice, idx++, 5, 1, 1, GridBagConstraints.HORIZONTAL);
			
            // panel2 sits in column 4 of the outer grid, spans 6 rows and is anchored to the top.
            // The whole grid is then added to the west side so it does not stretch horizontally.
            panel.addAnchoredComponent(panel2, 1, 4, 1, 6, GridBagConstraints.NORTH);
			
			
            setLayout(new BorderLayout());
            add(panel, BorderLayout.WEST);
			
        }
		
    }
	
}
