/*
 * Edit form for an inventory category that belongs to the customer held as the parent object.
 * initialize builds the fields, a products tab, a client-categories tab, and a five-option
 * use-for-invoicing radio group, which it creates only when at least one of three plant modules is
 * present. mapObjectToScreen and mapScreenToObject move values between the InventoryCategory and
 * the widgets, choosing which radio options show from the module flags and the customer's
 * residential settings. create and store copy the products table rows onto the category before
 * calling the PWB manager, while load and remove go straight to it.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.models.pwb.InventoryCategoriesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class JInventoryCategory extends JABSPresentationObject {
    ABSResourceBundle res;
    private JLabel lblCustomer;
    private JABSRedisplayField txtCustomer;
    private JLabel lblCategoryCode;
    private JABSStringTextField txtCategoryCode;
    private JLabel lblDescription;
    private JABSStringTextField txtDescription;
    private JLabel lblUseForInvoicing;
    /**
     * Stays null unless one of the three module flags is true, so every use below sits behind a
     * check on those flags.
     */
    private ABSRBBtnGroup btnUseForInvoicing;
    private JTabbedPane tabbedPane;
    private ProductsPerInventoryCategoryTable productsPerInventoryCategoryTable;
    
    private ClientCategoriesPerInventoryCategoryTable clientCategoriesPerInventoryCategoryTable;
    
  /**
   * Module flags for the current plant, set once in initialize; each stays false if its lookup
   * throws.
   */
  boolean hasCappedClientInvoices;
  boolean hasResidentialFlatRate;
  boolean hasPwbRent;



    
    public JInventoryCategory() {
        // Starts with an empty category as the current object.
        setCurrentObject(new InventoryCategory());
    }
    
    /**
     * Translates data from the object to the screen.
     * @param po object that is being edited.
     */
    
    protected void mapObjectToScreen(PersistentObject po) {
        Customer customer = (Customer)getParentObject();
        // Without a parent customer nothing is mapped, and the widgets keep whatever they showed
        // before.
        if (customer == null) return;
        // True whenever the flat-rate module is present, whatever the customer's setting;
        // otherwise it needs the capped-invoice module and a setting of 1. With only the capped
        // module and a setting of 0, the result is false.
        boolean cappedClient= (hasResidentialFlatRate || ( hasCappedClientInvoices && customer.getCustomerResidentialSettings().getCappedClientInvoice() == 1));
        boolean rentForClients= (hasPwbRent && customer.getCustomerResidentialSettings().getRentForClients() == 1);
        InventoryCategory ic = (InventoryCategory)po;
        
        txtCustomer.setText(String.valueOf(customer.getNumber()),customer.getName());
        txtCategoryCode.setText(ic.getCategoryCode());
        txtDescription.setText(ic.getDescription());
        // In every mode except 4 both tables are filled from the category; in mode 4 they are
        // emptied instead.
        if (getMode() != 4) {
            clientCategoriesPerInventoryCategoryTable.populate(ic);
            productsPerInventoryCategoryTable.populate(ic.getAllProducts());
        } else {
            productsPerInventoryCategoryTable.clearTable();
            clientCategoriesPerInventoryCategoryTable.clearTable();
        }
        // The client-categories table shows amounts with the customer's invoice currency decimals,
        // reapplied on each mapping.
        clientCategoriesPerInventoryCategoryTable.setAmountFractionDigits(customer.getCurrency().getInvoiceAmountDecimals());
        // Starts from a state where only option 0 can show; options 1 to 4 are hidden here and
        // some are shown again further down.
        if (hasCappedClientInvoices || hasPwbRent|| hasResidentialFlatRate) {
            lblUseForInvoicing.setVisible(cappedClient || rentForClients);
            btnUseForInvoicing.getRBButton(0).setVisible(cappedClient || rentForClients);
            for (int i=1;i<=4;i++) {
                btnUseForInvoicing.getRBButton(i).setVisible(false);
            }
        }
        // When neither capped invoicing nor rent applies to this customer, the category's own
        // value is not shown; in mode 1 option 0 is preselected as a default.
        if ( !cappedClient && !rentForClients) {
            if (getMode() == 1 && (hasCappedClientInvoices || hasPwbRent|| hasResidentialFlatRate)) //show inv cat. default cappedClient
                btnUseForInvoicing.setSelectedValue(0);
        } else {
            // In mode 4 the category's value is reset to 0 before it is selected, so the radio
            // group and the object agree.
            if (getMode() == 4) {
                /** unbound items extra radio buttons so ic has to be up to date **/
                ic.setUseForInvoicing(0);
                                                   
            }
            btnUseForInvoicing.setSelectedValue(ic.getUseForInvoicing());
            // The products table button is enabled only for option 0 or 1, the same rule the
            // listener applies when the selection changes.
            productsPerInventoryCategoryTable.setEnabledButton(btnUseForInvoicing.getSelectedValue() == 0 ||
                    btnUseForInvoicing.getSelectedValue() == 1);
            if (getMode() == 1 || getMode() == 4) {
                try {
                    // In modes 1 and 4, fetches for this customer which options are already in
                    // use, passing -1 as the first argument. If the call fails, the error is
                    // handled and the previous array is kept.
                    ic.usedForOptionSelected = ProxyAppServer.getInstance().getPWBMgr().getAllUsedForOptionSelected(-1L,customer.getID());
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
            }
            // Each of options 2 to 4 is enabled unless the in-use array has an entry at its index.
            // For example, a non-null entry at index 3 greys out option 3. A non-null array
            // therefore needs at least five slots.
            for (int i=2;i<=4;i++) {    // options 2 to 4 are only shown for capped clients
                btnUseForInvoicing.getRBButton(i).setVisible(cappedClient);
                btnUseForInvoicing.getRBButton(i).setEnabled(i==0 || ic.usedForOptionSelected==null || ic.usedForOptionSelected[i]==null);
            }
            // Option 1 shows only when rent applies to this customer.
            btnUseForInvoicing.getRBButton(1).setVisible(rentForClients);
            
        }
    }
    
    /**
     * Translates data from the screen to the object.
     * @param po object that is being edited.
     */
    
    protected void mapScreenToObject(PersistentObject po) {
        Customer customer = (Customer)getParentObject();
        // Without a parent customer the object is left unchanged.
        if (customer == null) return;
        InventoryCategory ic = (InventoryCategory)po;
        ic.setCustomer(customer);
        ic.setCategoryCode(txtCategoryCode.getText());
        ic.setDescription(txtDescription.getText());
        boolean cappedClient= (hasResidentialFlatRate || ( hasCappedClientInvoices && customer.getCustomerResidentialSettings().getCappedClientInvoice() == 1));
        boolean rentForClients= (hasPwbRent && customer.getCustomerResidentialSettings().getRentForClients() == 1);

        // The radio value is written only when the group exists and applies to this customer;
        // otherwise the category keeps its stored value.
        if ((hasCappedClientInvoices || hasPwbRent|| hasResidentialFlatRate) && (cappedClient || rentForClients))
            ic.setUseForInvoicing(btnUseForInvoicing.getSelectedValue());
    }
    
    /**
     * Creates the object using the application server.
     * @throws Exception when any error occurs.
     */
    @Override
    public void create() throws Exception {
        InventoryCategory ic = (InventoryCategory)getCurrentObject();
        // The products table rows are copied onto the category here, because mapScreenToObject
        // does not carry them.
        ic.setAllProducts(productsPerInventoryCategoryTable.getTableModel().getDataArray());
        try {
            // The id returned by the server becomes the category's id.
            ic.setID(ProxyAppServer.getInstance().getPWBMgr().genericCreate(ic));
        } catch (UniqueConstrainedException ex) {
            // A unique-key violation whose message mentions the category's alternate key becomes a
            // localized duplicate-code message; any other violation is rethrown unchanged.
            if (ex.getOriginalMessage() != null && ex.getOriginalMessage().indexOf("XAK1INVENTORYCATEGORY") > 0)
                throw new Exception(res.getString("msgCodeAlreadyExists"));
            else
                throw ex;
        }
    }
    
    /**
     * Loads the object using the application server.
     * @throws Exception when any error occurs.
     */
    @Override
    public PersistentObject load(long id) throws Exception {
        // Loads by id through the generic manager call, typed to InventoryCategory.
        return ProxyAppServer.getInstance().getPWBMgr().genericLoad(id,InventoryCategory.class);
    }
    
    /**
     * Removes the object using the application server.
     * @throws Exception when any error occurs.
     */
    public void remove() throws Exception {
        // Deletes using the id of the current object.
        ProxyAppServer.getInstance().getPWBMgr().genericDelete(getCurrentObject().getID(),InventoryCategory.class);
    }
    
    /**
     * Stores the object using the application server.
     * @throws Exception when any error occurs.
     */
    @Override
    public void store() throws Exception {
        InventoryCategory ic = (InventoryCategory)getCurrentObject();
        // As in create, the products rows are attached before the update is sent.
        ic.setAllProducts(productsPerInventoryCategoryTable.getTableModel().getDataArray());
        ProxyAppServer.getInstance().getPWBMgr().genericUpdate(ic);
    }
    
    /**
     * Performs initialization of the user object when created.
     */
    
    protected void initialize() {
        // Each module is checked on its own, so one failing lookup does not stop the other two.
        try {
            hasCappedClientInvoices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"CAPPEDCLIENTINVOICES");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
                try {
            hasResidentialFlatRate = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"CLIENTCEILINGAMOUNT");
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        try {
            hasPwbRent = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"PWBRENT");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            
        }
        
        res = ABSResourceBundle.getBundle("ClientCategories_Res");
        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblCustomer.setLabelFor(txtCustomer);
        
        lblCategoryCode = new JLabel();
        lblCategoryCode.setText(res.getString("lblCategoryCode"));
        txtCategoryCode = new JABSStringTextField();
        // The code is required, uppercased, and limited to 6 characters; the description below
        // gets 30.
        txtCategoryCode.setNotNull(true);
        txtCategoryCode.setUppercase(true);
        txtCategoryCode.setNoOfChars(6);
        txtCategoryCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblCategoryCode.setLabelFor(txtCategoryCode);
        
        lblDescription = new JLabel();
        lblDescription.setText(res.getString("lblDescription"));
        txtDescription = new JABSDescriptionField();
        txtDescription.setNoOfChars(30);
        txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblDescription.setLabelFor(txtDescription);
        
        productsPerInventoryCategoryTable = new ProductsPerInventoryCategoryTable(this);
        productsPerInventoryCategoryTable.setPreferredSize(new Dimension(200,200));
        
        clientCategoriesPerInventoryCategoryTable = new ClientCategoriesPerInventoryCategoryTable(this);
        clientCategoriesPerInventoryCategoryTable.setPreferredSize(new Dimension(200,200));
        
        // The radio group is built only when some module needs it, and its listener keeps the
        // products button in step with the selection.
        if (hasCappedClientInvoices || hasPwbRent || hasResidentialFlatRate) {
            lblUseForInvoicing = new JLabel();
            lblUseForInvoicing.setText(res.getString("lblUseForInvoicing"));
            btnUseForInvoicing = new InventoryCategoriesTableModel.UseForInvoicingRBBtnGroupModel().createABSRBBtnGroup();
            btnUseForInvoicing.addPropertyChangeListener(new MyRBChangeListener());
            lblUseForInvoicing.setLabelFor(btnUseForInvoicing);
        }
        
        tabbedPane = new JTabbedPane();
        
        ABSGridBagPanel mainPanel = new ABSGridBagPanel();
        mainPanel.addComponent(lblCustomer,1,1);
        mainPanel.addComponent(txtCustomer,1,2);
        mainPanel.addComponent(lblCategoryCode,2,1);
        mainPanel.addComponent(txtCategoryCode,2,2);
        mainPanel.addComponent(lblDescription,3,1);
        mainPanel.addComponent(txtDescription,3,2);
        
        if (hasCappedClientInvoices || hasPwbRent || hasResidentialFlatRate) {
            mainPanel.addComponent(lblUseForInvoicing,4,1);
            // The label and option 0 share row 4, and options 1 to 4 each take the next row, down
            // to row 8. All five are added even if mapObjectToScreen later hides some.
            int idx=4;
            mainPanel.addComponent(btnUseForInvoicing.getRBButton(0),idx++,2);
            mainPanel.addComponent(btnUseForInvoicing.getRBButton(1),idx++,2);
            mainPanel.addComponent(btnUseForInvoicing.getRBButton(2),idx++,2);
            mainPanel.addComponent(btnUseForInvoicing.getRBButton(3),idx++,2);
            mainPanel.addComponent(btnUseForInvoicing.getRBButton(4),idx++,2);
        }
        
        ABSGridBagPanel panelProducts = new ABSGridBagPanel();
        // Each table fills its own tab panel in both directions.
        panelProducts.addFilledComponent(productsPerInventoryCategoryTable,1,1,6,5,GridBagConstraints.BOTH);
        
        ABSGridBagPanel panelClientCategories = new ABSGridBagPanel();
        panelClientCategories.addFilledComponent(clientCategoriesPerInventoryCategoryTable,1,1,6,5,GridBagConstraints.BOTH);
        
        tabbedPane.add(panelProducts,res.getString("titleProducts"));
        tabbedPane.add(panelClientCategories,res.getString("titleClientCategories"));
        
        // Header fields sit at the top, and the tabs take the remaining space.
        setLayout(new BorderLayout());
        add(mainPanel,BorderLayout.NORTH);
        add(tabbedPane,BorderLayout.CENTER);
    }
    
    /**
     * Calls initialize.
     */
    
    protected void jbInit() {
        
        // All setup is done in initialize.
        initialize();
    }
    
    /**
     * Listens for changes of values in the rb buttons.
     * Needed to reflect in the screen if inventory category is used or not for invoicing
     */
    
    private class MyRBChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only events from the use-for-invoicing group matter. The products button is enabled
            // when the selection is 0 or 1, for example 2 disables it.
            if (evt.getSource() == btnUseForInvoicing) {
                productsPerInventoryCategoryTable.setEnabledButton(btnUseForInvoicing.getSelectedValue() ==
                        0 ||
                        btnUseForInvoicing.getSelectedValue() == 1);
            }
        }
    }
}
