/*
 * Edit form for one garment dispenser within a customer's dispenser setup, which is reached
 * through the parent object. mapObjectToScreen fills the fields and sets field rules from the
 * parent's interface code: number width, sign, interface-type buttons and the secondary-ID
 * checkbox. It also sets the pool checkbox from the parent's pool flags and from whether the
 * customer has dispensers yet. mapScreenToObject writes the fields back, always taking the
 * customer from the parent. load, store and create pass the object to the garment manager's
 * generic calls.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;

public class JCustomerGarmentDispenser extends JABSPresentationObject {

    /**
     * Loaded in initialize and read by nothing else in this class. It is null until initialize
     * runs.
     */
    ABSResourceBundle res;

    // code of the dispenser
    private JLabel lblCode;
    private JABSStringTextField txtCode;

    // dispenser's description
    private JLabel lblDescription;
    private JABSStringTextField txtDescription;

    // dispenser number
    private JLabel lblDispenserIDCode;
    private JABSNumberTextField txtDispenserNumber;

    // the first part of the sort address
    private JLabel lblSortAddress1;
    private JABSStringTextField txtSortAddress1;

    // the second part of the sort address
    private JLabel lblSortAddress2;
    private JABSStringTextField txtSortAddress2;

    // related customer
    private JLabel lblCustomer;
    private JABSRedisplayField txtCustomer;

    // delivery point related to this dispenser
    private JLabel lblDeliveryPoint;
    private DeliveryPointComboBox cmbDeliveryPoint;
    
    // used for pool or not
    private JABSCheckBox cbUsedForPool;

    // use secondary ID or not
    private JABSCheckBox cbUseSecondaryID;
    
    // btn group with interface types
    private ABSRBBtnGroup btnInterfaceTypes;
    

    public JCustomerGarmentDispenser () {
        this.setCurrentObject(new GarmentDispenser());
    }

    @Override
    protected void mapObjectToScreen(PersistentObject po) {
        // The early returns below leave every field untouched when there is no dispenser or no
        // parent.
        GarmentDispenser garmentdispenser = (GarmentDispenser) po;
        
        if (garmentdispenser == null) {
            return;
        }

        if (getParentObject() == null) {
            return;
        }

        Customer customer = garmentdispenser.getCustomer();
        if (customer == null) {
            // A new dispenser has no customer yet, so the parent's customer is shown instead.
            customer = ((CustomerGarmentDispenser) getParentObject()).getCustomer();
        }

        if (customer != null) {
            txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
        }

        CustomerGarmentDispenser cgd = (CustomerGarmentDispenser) getParentObject();
        // Interface codes 3 and 4 allow up to three positive digits and show the two
        // interface-type buttons. Any other code allows one digit and hides them, and
        // mapScreenToObject then leaves the stored interface type unchanged.
        if (cgd.getInterfaceI() == 3 || cgd.getInterfaceI() == 4) {
            this.txtDispenserNumber.setNoOfChars(3);
            this.txtDispenserNumber.setPositive(true);
            this.btnInterfaceTypes.getRBButton(0).setVisible(true);
            this.btnInterfaceTypes.getRBButton(1).setVisible(true);              
        }
        else {
            this.txtDispenserNumber.setNoOfChars(1);
            this.txtDispenserNumber.setPositive(false);
            this.btnInterfaceTypes.getRBButton(0).setVisible(false);
            this.btnInterfaceTypes.getRBButton(1).setVisible(false);              
        }

        this.txtCode.setText(garmentdispenser.getCode());
        this.txtDescription.setText(garmentdispenser.getDescription());
        this.txtDispenserNumber.setValue(garmentdispenser.getDispenserNumber());
        this.txtSortAddress1.setText(garmentdispenser.getSortAddress1());
        this.txtSortAddress2.setText(garmentdispenser.getSortAddress2());
        if(customer!=null){
            // The delivery-point list is reloaded for this customer only when one is known.
            // Selecting the stored point happens regardless.
            this.cmbDeliveryPoint.refresh(customer.getID());
        }
        this.cmbDeliveryPoint.setSelectedItem(garmentdispenser.getDeliveryPoint());
        
        // The code can be edited only in modes 1 and 4. Every other mode shows it read-only.
        if (this.getMode() == 1 || this.getMode() == 4) {
            this.txtCode.setEnabled(true);
        }
        else {
            this.txtCode.setEnabled(false);
        }

        if (this.btnInterfaceTypes.getRBButton(0).isVisible() == true) {
            // select the interface type
            if (garmentdispenser.getInterfaceType() == 0) {
                // No stored type: it is derived from the number just shown. For example, 100
                // selects button 0 and 150 selects button 1.
                if (this.txtDispenserNumber.getValue() <= 100) {
                    this.btnInterfaceTypes.setSelectedValue(0);
                }
                else {
                    this.btnInterfaceTypes.setSelectedValue(1);
                }
            }
            else if (garmentdispenser.getInterfaceType() <= 2 && garmentdispenser.getInterfaceType() > 0) {
                // Stored types 1 and 2 map to buttons 0 and 1. Any other value leaves the group's
                // selection as it was.
                this.btnInterfaceTypes.setSelectedValue(garmentdispenser.getInterfaceType() - 1);
            }
        }
        
        // Ticked only for a pool setup whose dispenser is already marked for pool use. Enabled
        // only for a pool setup where it is not yet marked, so an existing mark cannot be cleared
        // here.
        this.cbUsedForPool.setSelected((cgd.isCustomerRelatedPool() || cgd.isGeneralPool()) && garmentdispenser.isUsedForPool());
        this.cbUsedForPool.setEnabled((cgd.isCustomerRelatedPool() || cgd.isGeneralPool()) && !garmentdispenser.isUsedForPool());
        
        // look up the customer's existing dispensers
        try {
            ArrayList data = null;
            SelectionCriteria sc = new SelectionCriteria();
            // Condition on the parent's customer id. The codes 1 and 9 are passed through as
            // given.
            sc.addCondition("customer_id", 1, cgd.getCustomer().getID(), 9);
            data = (ArrayList) ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, GarmentDispenser.class);
            
            // no dispensers for this customer yet: preselect pool usage
            if (data == null || (data.size() == 0 && this.cbUsedForPool.isEnabled())) {
                this.cbUsedForPool.setSelected(true);
            }
           
        }
        catch (Exception e) {
            // A failed lookup is only logged, and the checkbox keeps the state set above.
            ExceptionHandler.addToLog("Err. on calling getAllGarmentDispensers(): " + e.getMessage());
        }
        
        if (cgd.getInterfaceI() == 5 || cgd.getInterfaceI() == 6){
            this.cbUseSecondaryID.setSelected(garmentdispenser.isUseSecondaryID());
            this.cbUseSecondaryID.setVisible(true);
        }
        else {
            // Hidden for codes other than 5 and 6 and forced off, so saving writes false for
            // secondary-ID use.
            this.cbUseSecondaryID.setSelected(false);
            this.cbUseSecondaryID.setVisible(false);
        }

    }

    @Override
    protected void mapScreenToObject(PersistentObject po) {
        GarmentDispenser garmentdispenser = (GarmentDispenser) po;

        // Overwrites any customer already on the dispenser with the parent's customer.
        Customer customer = ((CustomerGarmentDispenser) getParentObject()).getCustomer();
        garmentdispenser.setCustomer(customer);
        garmentdispenser.setCode(this.txtCode.getText());
        garmentdispenser.setDescription(this.txtDescription.getText());
        // The field value is cast to int before it is stored.
        garmentdispenser.setDispenserNumber((int) this.txtDispenserNumber.getValue());
        garmentdispenser.setSortAddress1(this.txtSortAddress1.getText());
        garmentdispenser.setSortAddress2(this.txtSortAddress2.getText());
        garmentdispenser.setDeliveryPoint((DeliveryPoint)cmbDeliveryPoint.getSelectedItem());
        if (this.btnInterfaceTypes.getRBButton(0).isVisible() == true) {
            // Stores the button index plus one, reversing the minus one applied when displaying.
            garmentdispenser.setInterfaceType(this.btnInterfaceTypes.getSelectedValue() + 1);
        }        
        garmentdispenser.setUsedForPool(cbUsedForPool.isSelected());
        garmentdispenser.setUseSecondaryID(cbUseSecondaryID.isSelected());
    }

    @Override
    public PersistentObject load(long id) throws Exception {
        return ProxyAppServer.getInstance().getGarmentMgr().genericLoad(id, GarmentDispenser.class);
    }

    @Override
    public void store() throws Exception {
        ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(this.getCurrentObject());
    }

    @Override
    public void create() throws Exception {
        PersistentObject po = this.getCurrentObject();
        // The server returns the new id, which is set on the current object so that later updates
        // address the created record.
        po.setID(ProxyAppServer.getInstance().getGarmentMgr().genericCreate(po));
    }

    @Override
    public void remove() throws Exception {
    }

    @Override
    protected void initialize() { //  create components
        res = ABSResourceBundle.getBundle("GarmentDispenser_Res");

        // dispensers code property
        lblCode = new JLabel();
        lblCode.setText(res.getString("lblCode_Text"));
        txtCode = new JABSStringTextField();
        txtCode.setNotNull(true);
        txtCode.setNoOfChars(6);
        txtCode.setUppercase(true);
        txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblCode.setLabelFor(txtCode);

        // dispensers description property
        lblDescription = new JLabel();
        lblDescription.setText(res.getString("lblDescription_Text"));
        txtDescription = new JABSStringTextField();
        txtDescription.setNotNull(true);
        txtDescription.setNoOfChars(30);
        txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblDescription.setLabelFor(txtDescription);
        
        // the dispensers number
        lblDispenserIDCode = new JLabel();
        lblDispenserIDCode.setText(res.getString("lblDispenserNumber_Text"));
        txtDispenserNumber = new JABSNumberTextField();
        // Starts at one digit. mapObjectToScreen widens this to three for interface codes 3 and 4.
        txtDispenserNumber.setNoOfChars(1);
        txtDispenserNumber.setNotNull(false);
        txtDispenserNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblDispenserIDCode.setLabelFor(txtDispenserNumber);

        // sortAddress1
        lblSortAddress1 = new JLabel();
        lblSortAddress1.setText(res.getString("lblSortAddress1_Text"));
        txtSortAddress1 = new JABSStringTextField();
        txtSortAddress1.setNoOfChars(20);
        txtSortAddress1.setNotNull(false);
        txtSortAddress1.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblSortAddress1.setLabelFor(txtSortAddress1);

        // sortAddress2
        lblSortAddress2 = new JLabel();
        lblSortAddress2.setText(res.getString("lblSortAddress2_Text"));
        txtSortAddress2 = new JABSStringTextField();
        txtSortAddress2.setNoOfChars(20);
        txtSortAddress2.setNotNull(false);
        txtSortAddress2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblSortAddress2.setLabelFor(txtSortAddress2);

        // used for pool or not
        cbUsedForPool = new JABSCheckBox();
        cbUsedForPool.setText(res.getString("cbUsedForPool"));
        
        // use secondary ID or not
        cbUseSecondaryID = new JABSCheckBox();
        cbUseSecondaryID.setText(res.getString("cbUseSecondaryID"));            
            
        // related Customer object property        
        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCustomer.setLabelFor(txtCustomer);

        // Delivery point
        lblDeliveryPoint = new JLabel();
        lblDeliveryPoint.setText(res.getString("lblDeliveryPoint_Text"));
        cmbDeliveryPoint = DeliveryPointComboBox.createComboBox();
        cmbDeliveryPoint.setNotNull(true);
        cmbDeliveryPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblDeliveryPoint.setLabelFor(cmbDeliveryPoint);
        
         // group button for interface types
         btnInterfaceTypes = (new InterfaceTypeRBBtnGroupModel(this)).createABSRBBtnGroup();

       
    }

    @Override
    protected void jbInit() {
        // Creates the components first, because the layout below adds them.
        this.initialize();

        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
        gridBagPanel.addComponent(lblCustomer, 1, 1);
        gridBagPanel.addComponent(txtCustomer, 1, 2, 3, 1);

        gridBagPanel.addComponent(lblCode, 2, 1);
        gridBagPanel.addComponent(txtCode, 2, 2, 1, 1);

        gridBagPanel.addComponent(lblDescription, 3, 1);
        gridBagPanel.addComponent(txtDescription, 3, 2, 3, 1);

        gridBagPanel.addComponent(lblDispenserIDCode, 4, 1);
        gridBagPanel.addComponent(txtDispenserNumber, 4, 2, 1, 1);
        // The two interface-type buttons share row 4 with the number they are derived from. Their
        // visibility is decided in mapObjectToScreen.
        gridBagPanel.addComponent(btnInterfaceTypes.getRBButton(0), 4, 3, 1, 1);        
        gridBagPanel.addComponent(btnInterfaceTypes.getRBButton(1), 4, 4, 1, 1);        

        gridBagPanel.addComponent(lblDeliveryPoint, 5, 1);
        gridBagPanel.addComponent(cmbDeliveryPoint, 5, 2, 3, 1);

        gridBagPanel.addComponent(lblSortAddress1, 6, 1);
        gridBagPanel.addComponent(txtSortAddress1, 6, 2, 1, 1);

        
        gridBagPanel.addComponent(lblSortAddress2, 7, 1);
        gridBagPanel.addComponent(txtSortAddress2, 7, 2, 1, 1);
        
        
        gridBagPanel.addComponent(cbUsedForPool, 8, 2, 1, 1);

        gridBagPanel.addComponent(cbUseSecondaryID, 9, 2, 1, 1);

        this.setLayout(new BorderLayout());
        // WEST keeps the grid at its preferred width on the left instead of stretching it.
        this.add(gridBagPanel, BorderLayout.WEST);
    }

}
