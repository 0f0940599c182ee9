/*
 * Swing form for viewing and editing one DeliveryPoint that belongs to the parent Customer. jbInit
 * first asks the server which modules the plant has, then builds and lays out the fields; the
 * route assistant and KNT flags decide whether the signature barcode, GPS tab and container-usage
 * checkbox exist at all. load fetches the point and keeps its opening hours in prevHours,
 * mapObjectToScreen fills the fields, and mapScreenToObject writes them back, handing prevHours to
 * the opening hours panel. The delivery address is either the customer's visit address (radio
 * value 1) or an own address held in ownAddress (value 2), and a property listener switches the
 * address panel between them. validateObject checks the contact person rules before the superclass
 * and opening-hours checks; store and create only call the server when the customer has an ID
 * above 0.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.forms.EmailHelper;
import obvatia.forms.GenericAddressMapPanel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTimeField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class JDeliveryPoint extends JABSPresentationObject {
  
   /**
    * Loaded at the start of jbInit; every label, tooltip and warning text on this form is read
    * from it.
    */
   private transient ABSResourceBundle res;
   JLabel lblCustomer;
   JABSRedisplayField txtCustomer;
   JLabel lblCode;
   JABSStringTextField txtCode;
   JLabel lblDescription;
   JABSStringTextField txtDescription;
   
   JLabel lblDeliveryAt;
   ABSRBBtnGroup btnGroupDeliveryAt;
   
   /**
    * One panel serves both address choices: it shows the loaded delivery address, and for radio
    * value 2 it is re-filled from ownAddress.
    */
   transient GenericAddressMapPanel deliveryAddressPanel;
   /**
    * The parent customer's visit address, refreshed on every mapObjectToScreen and null when there
    * is no parent customer; it becomes the delivery address when radio value 1 is chosen.
    */
   Address custAddress;
   /**
    * Set to a new Address(-2) when the point uses the customer address or has no address, so
    * choosing radio value 2 later starts the panel from that address instead of the customer's.
    */
   Address ownAddress; //gaat naar DeliveryAddress
   Address prevAddress;
     
   JLabel lblSortaddress;
   JABSStringTextField txtSortaddress;
   
   OpeningHoursPanel openingHoursPanel;
  
   JABSCheckBox cbActive;
   JABSFaddingLabel titleBU;
   
   /**
    * Opening hours as loaded by load; cleared in modes 1 and 4 and passed to
    * openingHoursPanel.mapScreenToObject when the screen is written back.
    */
   ArrayList prevHours;
   

   JABSCheckBox cbBreak;
   JABSTimeField txtBreakFrom;
   JABSTimeField txtBreakTo;
   /**
    * Time built from 0, shown in both break fields whenever the point has no break.
    */
   Time nullTime = ABSUtil.fromLongToTime(0);
   
   ArrayList timeFrom;
   ArrayList timeTo;
   
   private JTabbedPane tabbedPane;

   private JLabel lblGPSLatitude;
   private JLabel lblGPSLongitude;
   private JLabel lblGPSTime;
   private JABSFaddingLabel titleGPSInfo;
   private JABSRedisplayField txtGPSLatitude;
   private JABSRedisplayField txtGPSLongitude;
   private JABSRedisplayField txtGPSTime;
   
   private boolean hasRouteAssistantPDS;
   private boolean hasRouteAssistant;
   private boolean hoursPanelIsBeeingRefreshed;
   
   JLabel lblConsignmentContactPerson;
   ContactPersonComboBox cmbConsignmentContactPerson;
   JABSCheckBox cbConsignmentNoteToEmail;
   
   JLabel lblSignatureBarcode;
   JABSStringTextField txtSignatureBarcode;
   /**
    * Set in jbInit; cbSendContainerUsage is only created when this is true, so every use of that
    * checkbox is guarded by it.
    */
   private boolean hasKNT;
   private JABSCheckBox cbSendContainerUsage;
   private JABSButton btnLaunchEmailForContactPerson;
   
  /**
   * Starts with an empty DeliveryPoint as current object so the form has something to map before a
   * real one is loaded.
   */
  public JDeliveryPoint() {
    setCurrentObject(new DeliveryPoint());
    hoursPanelIsBeeingRefreshed = false;
  }

  /**
   * Fills every field from the given DeliveryPoint and its parent customer; relies on jbInit
   * having created the components.
   */
  protected void mapObjectToScreen(PersistentObject po) {
    // A null parent leaves custAddress null and skips the whole contact person section further
    // down.
    Customer customer = (Customer) getParentObject();
    if (customer != null) {
      txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
      custAddress = customer.getVisitAddress();
    } else {
      custAddress = null;
    }

    DeliveryPoint dp = (DeliveryPoint) po;

    txtCode.setText(dp.getCode());
    // With the ERP integration module, the code is editable in modes 1 and 6 only when the ERP
    // customer setting equals 1, and always locked in mode 2; other modes keep the current enabled
    // state.
    if(ErpSettings.getInstance().hasErpIntegrationModule()) {
      if(getMode() == 1 || getMode() == 6) {
        txtCode.setEnabled(ErpSettings.getInstance().getErpCustomerIntegrationSysSetting() == 1);
      }
      if (getMode() == 2) {
        txtCode.setEnabled(false);
      }
    }
    txtSortaddress.setText(dp.getSortAddress());
    txtDescription.setText(dp.getDescription());
    
    if (dp.getDeliveryAddress() != null) {
       
    // Matched by address ID: if the point delivers to the customer's visit address, radio value 1
    // is selected and ownAddress is reset to a new Address(-2).
    if (custAddress != null && dp.getDeliveryAddress().getID() == custAddress.getID()){ // AddressId is the address where to deliver, not where to order from.
            btnGroupDeliveryAt.setSelectedValue(1);
            ownAddress = new Address(-2);
            }

            else
            {
                
            // Otherwise the point's own address is used directly as ownAddress, so edits in the
            // panel go into the loaded address object.
            btnGroupDeliveryAt.setSelectedValue(2);
            ownAddress = dp.getDeliveryAddress();
            
            // In mode 4 the address is copied and given ID -2, so edits go into that copy instead
            // of the loaded address.
            if (getMode() == 4) {
                  ownAddress = (Address) dp.getDeliveryAddress().makeCopy();
                  ownAddress.setID(-2);
               }
            }
       // The panel shows the point's delivery address whichever radio value was chosen.
       deliveryAddressPanel.mapObjectToPanel((dp.getDeliveryAddress()));

    } else {ownAddress  = new Address(-2);}
    
  // Mode 1 lets displayAddress pick the default radio button and clears prevHours, so the opening
  // hours panel gets no previous hours.
  if (getMode() == 1) {
    displayAddress();
    prevHours = null;
  }

  if  (getMode() == 4) {
    prevHours = null;
  }

    openingHoursPanel.mapObjectToScreen(dp.getOpeningHours());
    // Focus goes to the code field only when the ERP rules above left it editable.
    if (txtCode.isEnabled()) { 
      txtCode.requestFocus();
    } else {
      requestFocus();
    }
    cbActive.setSelected(dp.isActive());
    
    txtBreakFrom.setTime(dp.getBreakStartTime());
    txtBreakTo.setTime(dp.getBreakEndTime());
    
    // The break checkbox follows the start time alone: start 12:00 with no end time still ticks
    // it.
    cbBreak.setSelected(dp.getBreakStartTime() != null );
    txtBreakFrom.setEnabled(cbBreak.isSelected());
    txtBreakTo.setEnabled(cbBreak.isSelected());
    // Without a break the fields are cleared and then set to nullTime, so they display that value
    // rather than being empty.
    if (!cbBreak.isSelected()){
      txtBreakFrom.setTime(null);
      txtBreakTo.setTime(null);
      txtBreakFrom.setTime(nullTime);
      txtBreakTo.setTime(nullTime);
    }
    
    // The GPS fields exist only when a route assistant module is present, because
    // initializeGPSInfo is only called then; modes 1 and 6 show empty values.
    if (hasRouteAssistantPDS || hasRouteAssistant) {
      if (dp != null && getMode() != 1 && getMode() != 6) {
        txtGPSTime.setText(dp.getGpsTimestamp() != null ? String.valueOf(ABSUtil.getABSDateFormatted(Locale.getDefault(),
                ABSUtil.getDateTimePattern(Locale.getDefault()), dp.getGpsTimestamp())) : "");
        txtGPSLongitude.setText(dp.getGpsLongitude());
        txtGPSLatitude.setText(dp.getGpsLatitude());
      } else {
        txtGPSTime.setText("");
        txtGPSLongitude.setText("");
        txtGPSLatitude.setText("");
      }
      // The address panel gets the same coordinates as the GPS tab, including empty strings.
      deliveryAddressPanel.setLatitude(txtGPSLatitude.getText());
      deliveryAddressPanel.setLongitude(txtGPSLongitude.getText());
    }
    
    if(customer != null) {
      ArrayList<ContactPerson> contactPersons = null;
      // Contact persons are fetched only for a saved customer (ID above 0); on failure the error
      // is handled and the list stays null.
      if(customer.getID() > 0) {
        try {
          contactPersons = ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(customer.getID(), true);
        } catch (Exception e) {
          ExceptionHandler.handle(e);
        }
      }
      cmbConsignmentContactPerson.refresh(contactPersons);
      // The combo is enabled only when the customer has at least one contact person and the access
      // level is 0.
      boolean activePerson = contactPersons != null && contactPersons.size() > 0;
      cmbConsignmentContactPerson.setEnabled(activePerson && getAccessLevel() == 0);
      if(dp.getContactPerson() != null) {
        cmbConsignmentContactPerson.setSelectedItem(dp.getContactPerson());
      } else {
        cmbConsignmentContactPerson.setSelectedItem(null);
      }
      // Mailing the consignment note is allowed only for consignment note level 3, a selected
      // person and access level 0, the same rule the combo's action listener applies.
      cbConsignmentNoteToEmail.setEnabled(customer.getConsignmentNoteLevel() == 3 && cmbConsignmentContactPerson.getSelectedItem() != null && 
          getAccessLevel() == 0);

      //If the person is no longer active we should visualize that
      if (dp.getContactPerson() != null && cmbConsignmentContactPerson.getSelectedItem() == null) {
        // setSelectedItem leaves nothing selected when the stored person is not in the fetched
        // list, so the person is added as an extra item and selected; an inactive person gets an
        // orange editor background.
        cmbConsignmentContactPerson.refreshExtraObjectAndSelect(dp.getContactPerson());
        if (!dp.getContactPerson().isActive()) {
          cmbConsignmentContactPerson.getEditor().getEditorComponent().setBackground(Color.ORANGE);
        }
      }

      cbConsignmentNoteToEmail.setSelected(dp.isConsignmentnoteToEmail());
    }

    //Signature barcode
    if (hasRouteAssistant) {
      // The barcode field is always created in jbInit but only filled and laid out with the route
      // assistant module.
      txtSignatureBarcode.setText(dp.getSignatureBarcode());
    }
 
    if (hasKNT){
        // Ticked only when both the delivery point and the customer have the flag set; enabling
        // follows the customer flag and is left unchanged without a customer.
        cbSendContainerUsage.setSelected(dp.iscNTUsageReportToEmail() && customer != null && customer.iscNTUsageReportToEmail());
        if (customer != null) {
            cbSendContainerUsage.setEnabled(customer.iscNTUsageReportToEmail());
        }
    }
   
  }
  
  /**
   * Chooses the default delivery-address radio button: value 1 when the customer has a visit
   * address, else value 1 is disabled and value 2 selected. Each selection fires
   * MyPropertyChangeListener, which enables or disables the address panel.
   */
  public void displayAddress() {
    if (custAddress != null) {

      btnGroupDeliveryAt.setSelectedValue(1);
      
    } 
    else{
        btnGroupDeliveryAt.getRBButton(1).setEnabled(false);
        btnGroupDeliveryAt.setSelectedValue(2);
    }
    
  }

  /**
   * Copies the field values back into the DeliveryPoint, the reverse of mapObjectToScreen.
   */
  protected void mapScreenToObject(PersistentObject po) {
    DeliveryPoint dp = (DeliveryPoint) po;
    Customer customer = (Customer) getParentObject();
    // The parent customer is attached here so store and create can check its ID.
    dp.setCustomer(customer); // not so neat
    
    dp.setCode(txtCode.getText());
    dp.setSortAddress(txtSortaddress.getText());
    dp.setDescription(txtDescription.getText());
    
    if ( getMode() == 1){
      // In mode 1 the object is flagged 'I' for its database action.
      dp.setDbFlag('I');
    }
    
   // With radio value 2, ownAddress becomes the delivery address and the panel is written into it,
   // so ownAddress itself is changed.
   if(btnGroupDeliveryAt.getSelectedValue() == 2 ){
      dp.setDeliveryAddress(ownAddress);
      deliveryAddressPanel.mapPanelToObject(dp.getDeliveryAddress());
      dp.setOwnAddress(true);
   }
   else{
       dp.setOwnAddress(false);
       // With radio value 1, the old delivery address is kept in prevAddress before the customer's
       // visit address replaces it.
       dp.setPrevAddress(dp.getDeliveryAddress());
       dp.setDeliveryAddress(custAddress);
   }
   
    // The panel builds the new opening hours list from its rows, given prevHours as the earlier
    // list.
    dp.setOpeningHours(openingHoursPanel.mapScreenToObject(prevHours));
    dp.setActive(cbActive.isSelected());
    
    // Break times are stored only when the checkbox is ticked; otherwise both become null, which
    // mapObjectToScreen reads back as no break.
    if ( cbBreak.isSelected()){
      dp.setBreakEndTime((Time)(txtBreakTo.getTime()));
      dp.setBreakStartTime((Time)(txtBreakFrom.getTime()));
    } 
    else {
      dp.setBreakEndTime(null);
      dp.setBreakStartTime(null);
    } 

    if(cmbConsignmentContactPerson.getSelectedItem() != null) {
      dp.setContactPerson((ContactPerson)cmbConsignmentContactPerson.getSelectedItem());
    } else {
      dp.setContactPerson(null);
    }
    dp.setConsignmentnoteToEmail(cbConsignmentNoteToEmail.isSelected());
    
    //Signature barcode
    if (hasRouteAssistant) {
      dp.setSignatureBarcode(txtSignatureBarcode.getText());
    }

     // Written only with the KNT module, because only then does the checkbox exist.
     if (hasKNT){
        dp.setcNTUsageReportToEmail(cbSendContainerUsage.isSelected());
    }

  }

  @Override
  public PersistentObject load(long oID) throws Exception {
    DeliveryPoint dp = (DeliveryPoint) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(oID, DeliveryPoint.class);
    prevHours = dp.getOpeningHours();
    Customer customer = (Customer) getParentObject();
    ProxyAppServer.getInstance().getDeliveryMgr().getMostRecentDelivSignature((dp != null) ? dp.getID(): -1, (customer != null) ? customer.getID() : -1);
    return dp;
  }

  @Override
  public void store() throws Exception {
    DeliveryPoint dp = (DeliveryPoint) getCurrentObject();
    if (dp.getCustomer().getID() > 0){
      ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(dp);
    }
  }

  @Override
  public void create() throws Exception {
    DeliveryPoint dp = (DeliveryPoint) getCurrentObject();
    if (dp.getCustomer().getID() > 0){
      dp.setID(ProxyAppServer.getInstance().getCustomerMgr().addDeliveryPoint(dp));      
    }
  }

  public void remove() throws Exception {
  }

  /**
   * Builds all components and the layout. The module flags are checked first because they decide
   * which components are created and placed; a failing check is only logged and leaves its flag
   * false.
   */
  protected void jbInit() {
     res = ABSResourceBundle.getBundle("DeliveryPoint_Res");
     
    hasRouteAssistantPDS = false;
    hasRouteAssistant = false;

    try {
      hasRouteAssistantPDS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTPDS");
    } catch(Exception e) {
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }

    try {
      // True when either the ROUTEASSISTANT or the ROUTEASSISTANTANDROID module is present.
      hasRouteAssistant = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") || ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");
    } catch(Exception e) {
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }
     
     try {
         hasKNT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"KNT");
       
    }
    catch (Exception e) {
         ExceptionHandler.handleWithLogOnly(e,e.getMessage());
      
    }
    
    lblCustomer = new JLabel();
    lblCustomer.setText(res.getString("lblCustomer_Text"));
    txtCustomer = new JABSRedisplayField();
    txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblCustomer.setLabelFor(txtCustomer);
    
    lblCode = new JLabel();
    lblCode.setText(res.getString("lblCode_Text"));
    txtCode = new JABSStringTextField();
    txtCode.setNotNull(true);
    // Code is required, at most 12 characters and uppercased; description allows 30, sort address
    // 6 and signature barcode 24 characters.
    txtCode.setNoOfChars(12);
    txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtCode.setUppercase(true);
    lblCode.setLabelFor(txtCode);
    
    lblDescription = new JLabel();
    lblDescription.setText(res.getString("lblDescription_Text"));
    txtDescription = new JABSStringTextField();
    txtDescription.setNotNull(true);
    txtDescription.setNoOfChars(30);
    txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDescription.setLabelFor(txtDescription);
    
    lblDeliveryAt = new JLabel();
    lblDeliveryAt.setText(res.getString("lblDeliveryAt"));
    // The listener keeps the address panel in step with the radio button choice.
    btnGroupDeliveryAt = new DeliveryAtRBGroup().createABSRBBtnGroup();
    btnGroupDeliveryAt.addPropertyChangeListener(new MyPropertyChangeListener());
    
    // The address panel is built for the country of the current business unit's plant.
    deliveryAddressPanel = new GenericAddressMapPanel(ABSSettings.getCurrentBusinessUnit().getPlant().getCountry());
    

    lblSortaddress = new JLabel();
    lblSortaddress.setText(res.getString("lblSortaddress"));
    txtSortaddress=new  JABSStringTextField();
    txtSortaddress.setNoOfChars(6);
    txtSortaddress.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblSortaddress.setLabelFor(txtSortaddress);
    
    cbActive = new JABSCheckBox();
    cbActive.setText(res.getString("cbActive_Text"));
    cbActive.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    cbActive.setNotNull(true);
    titleBU = new JABSFaddingLabel();
    titleBU.setText(res.getString("TitleBusinessUnit"));

    openingHoursPanel = new OpeningHoursPanel(this);
    cbBreak = new JABSCheckBox();
    cbBreak.setText(res.getString("cbBreak_Text"));
    txtBreakFrom = new JABSTimeField();
    txtBreakTo = new JABSTimeField();
    // Ticking or unticking the break checkbox enables or disables both time fields at once.
    cbBreak.addActionListener(e -> { txtBreakFrom.setEnabled(cbBreak.isSelected()); txtBreakTo.setEnabled(cbBreak.isSelected()); });

    lblConsignmentContactPerson = new JLabel();
    lblConsignmentContactPerson.setText(res.getString("lblConsignmentContactPerson"));
    cmbConsignmentContactPerson = ContactPersonComboBox.createComboBox();
    cmbConsignmentContactPerson.setOptimiseCombo(false);
    cmbConsignmentContactPerson.setHighlightUnavailableObject(true);

    btnLaunchEmailForContactPerson = new JABSButton();
    btnLaunchEmailForContactPerson.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
    btnLaunchEmailForContactPerson.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mail.png"));
    btnLaunchEmailForContactPerson.setToolTipText(res.getString("btnLaunchEmailApp"));
    btnLaunchEmailForContactPerson.addActionListener(ev -> actionOpenMailForContactPerson());
    // Starts disabled; enableOrDisableEmailBtn enables it once a person with an e-mail address is
    // selected.
    btnLaunchEmailForContactPerson.setEnabled(false);

    cmbConsignmentContactPerson.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The consignment note can only be mailed when a contact person is chosen
        Customer customer = (Customer) getParentObject();
        // Re-checked on every combo action; unlike mapObjectToScreen it also requires a non-null
        // parent customer.
        cbConsignmentNoteToEmail.setEnabled(customer != null && customer.getConsignmentNoteLevel() == 3
            && cmbConsignmentContactPerson.getSelectedItem() != null && getAccessLevel() == 0);
      }
    });
    cmbConsignmentContactPerson.addItemListener(ev -> enableOrDisableEmailBtn());
    lblConsignmentContactPerson.setLabelFor(cmbConsignmentContactPerson);

    cbConsignmentNoteToEmail = new JABSCheckBox();
    cbConsignmentNoteToEmail.setText(res.getString("cbConsignmentNoteToEmail"));
    
    lblSignatureBarcode = new JLabel();
    lblSignatureBarcode.setText(res.getString("lblSignatureBarcode"));
    txtSignatureBarcode = new JABSStringTextField();
    txtSignatureBarcode.setNoOfChars(24);
    txtSignatureBarcode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblSignatureBarcode.setLabelFor(txtSignatureBarcode);

      // The container-usage checkbox exists only with the KNT module, and each click writes its
      // state straight into the current object as well as later through mapScreenToObject.
      if (hasKNT) {
          cbSendContainerUsage = new JABSCheckBox();
          cbSendContainerUsage.setText(res.getString("cbSendContainerUsage"));

          cbSendContainerUsage.addActionListener(new java.awt.event.ActionListener() {
              public void actionPerformed(java.awt.event.ActionEvent evt) {
                  ((DeliveryPoint) currentObject).setcNTUsageReportToEmail(cbSendContainerUsage.isSelected());
              }
          });
      }
     
    // Rows 1 to 5 hold the main fields, row 6 the optional barcode and container checkbox, rows 7
    // and 8 the radio buttons, and the address panel starts at row 9.
    ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
    gridBagPanel.addComponent(lblCustomer, 1, 1);
    gridBagPanel.addFilledComponent(txtCustomer, 1, 2, 4, 1, GridBagConstraints.HORIZONTAL);
    
    gridBagPanel.addComponent(lblCode, 2, 1);
    gridBagPanel.addComponent(txtCode,2, 2);
    
    gridBagPanel.addAnchoredComponent(lblSortaddress,2, 4, GridBagConstraints.EAST);
    gridBagPanel.addAnchoredComponent(txtSortaddress,2, 5, GridBagConstraints.EAST);
    
    gridBagPanel.addComponent(lblDescription, 3, 1);
    gridBagPanel.addFilledComponent(txtDescription, 3, 2, 4, 1, GridBagConstraints.HORIZONTAL);
    
    gridBagPanel.addComponent(cbActive, 4, 2, 1, 1);
    
    gridBagPanel.addComponent(lblConsignmentContactPerson, 5, 1);

    ABSGridBagPanel panel = new ABSGridBagPanel();
    
    panel.addFilledComponent(cmbConsignmentContactPerson, 1, 1, 3, 1, GridBagConstraints.HORIZONTAL);
    panel.addComponent(btnLaunchEmailForContactPerson, 1, 4);
    
    gridBagPanel.addFilledComponent(panel, 5, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(cbConsignmentNoteToEmail,5, 5, 1, 1);

    if (hasRouteAssistant) {
      gridBagPanel.addComponent(lblSignatureBarcode, 6, 1);
      gridBagPanel.addFilledComponent(txtSignatureBarcode, 6, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    }

    if (hasKNT) {
        gridBagPanel.addComponent(cbSendContainerUsage, 6, 5, 1, 1);
    }
     
    gridBagPanel.addComponent(lblDeliveryAt, 7, 1);
    gridBagPanel.addComponent(btnGroupDeliveryAt.getRBButton(1), 7, 2,4,1);
    gridBagPanel.addComponent(btnGroupDeliveryAt.getRBButton(2), 8, 2, 4, 1);
    
    int index = 9;
    // setComponentsOnPanel returns the next free row, where the tabbed pane is placed.
    index = deliveryAddressPanel.setComponentsOnPanel(gridBagPanel, index, 1, 5);
    
    tabbedPane = new JTabbedPane();
    tabbedPane.addTab(res.getString("TitleBusinessUnit"), initializeBusinessHoursPanel());
    // The business hours tab is always shown, the GPS tab only with a route assistant module.
    if(hasRouteAssistantPDS || hasRouteAssistant) {
      tabbedPane.addTab(res.getString("TitleGPSInfo"), initializeGPSInfo());
    }
    
    gridBagPanel.addFilledComponent(tabbedPane, index++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
    
    setLayout(new BorderLayout());
    add(gridBagPanel, BorderLayout.CENTER);
  }

  /**
   * Title goes in row 1, the opening hours panel spans rows 2 to 4 (index is 2, height 3), and the
   * break checkbox and times sit in row 5 (index + 3).
   */
  private ABSGridBagPanel initializeBusinessHoursPanel() {
    
    ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();

    int index = 1;
    gridBagPanel.addFilledComponent(titleBU, index++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(openingHoursPanel, index, 1, 5, 3);
    gridBagPanel.addComponent(cbBreak, index + 3, 1);
    gridBagPanel.addComponent(txtBreakFrom, index + 3, 2);
    gridBagPanel.addComponent(txtBreakTo, index + 3, 3);

    return gridBagPanel;
  }

  /**
   * Creates the GPS fields and lays them out as a title row followed by three label/field rows (2
   * to 4); called only when a route assistant module is present.
   */
  private ABSGridBagPanel initializeGPSInfo() {

    titleGPSInfo = new JABSFaddingLabel();
    titleGPSInfo.setText(res.getString("TitleGPSInfo"));
    
    lblGPSLatitude = new JLabel();
    lblGPSLatitude.setText(res.getString("lblGPSLatitude_Text"));
    lblGPSLongitude = new JLabel();
    lblGPSLongitude.setText(res.getString("lblGPSLongitude_Text"));
    lblGPSTime = new JLabel();
    lblGPSTime.setText(res.getString("lblGPSTime_Text"));
    
    txtGPSLatitude = new JABSRedisplayField(); 
    txtGPSLatitude.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblGPSLatitude.setLabelFor(txtGPSLatitude);
  
    txtGPSLongitude = new JABSRedisplayField(); 
    txtGPSLongitude.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblGPSLongitude.setLabelFor(txtGPSLongitude);

    txtGPSTime = new JABSRedisplayField(); 
    txtGPSTime.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblGPSTime.setLabelFor(txtGPSTime);
    
    ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
      
    int index = 1;
    gridBagPanel.addFilledComponent(titleGPSInfo, index++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
    gridBagPanel.addComponent(lblGPSLatitude, index, 1);
    gridBagPanel.addComponent(txtGPSLatitude, index++, 2);
    gridBagPanel.addComponent(lblGPSLongitude, index, 1);
    gridBagPanel.addComponent(txtGPSLongitude, index++, 2);
    gridBagPanel.addComponent(lblGPSTime, index, 1);
    gridBagPanel.addComponent(txtGPSTime, index++, 2);

    return gridBagPanel;
  }

  /**
   * Reacts to radio button selection: value 1 only disables the address panel and leaves its
   * contents, any other value enables it and shows ownAddress.
   */
  private class MyPropertyChangeListener implements java.beans.PropertyChangeListener {
    public void propertyChange(java.beans.PropertyChangeEvent e) {
      if (e.getPropertyName() == ABSRBBtnGroup.BUTTON_SELECT) {
        // Radiobuttons changed
        if(btnGroupDeliveryAt.getSelectedValue() == 1) {
         deliveryAddressPanel.setEnabled(false);
        } else {   
          deliveryAddressPanel.setEnabled(true);
          deliveryAddressPanel.mapObjectToPanel(ownAddress);
        }
      }
    }
  }

  @Override
  protected boolean validateObject() {
    ContactPerson ccp = (ContactPerson) cmbConsignmentContactPerson.getSelectedItem();
    if(ccp != null && !ccp.isActive()) {
      JOptionPane.showMessageDialog(this, res.getString("msgConsignmentPersonInactive"), 
                              res.getString("msgWarning"),
                              JOptionPane.WARNING_MESSAGE);
      return false;
    }
    
    if(cbConsignmentNoteToEmail.isSelected() && (ccp == null || ccp.getEMail() == null)) {
      JOptionPane.showMessageDialog(this, res.getString("msgConsignmentPersonNoEmail"), 
                              res.getString("msgWarning"),
                              JOptionPane.WARNING_MESSAGE);
      return false;
    }

    if (hasKNT) {
      if (cbSendContainerUsage.isSelected() && (ccp == null || ccp.getEMail() == null)) {
        JOptionPane.showMessageDialog(this, res.getString("msgNoEmail"),
                res.getString("msgWarning"),
                JOptionPane.WARNING_MESSAGE);
        return false;
      }
    }
   
    boolean ret = super.validateObject();
    if(!ret) {
      return false;
    }
    
    //If everything OK so far, do validation on the openinghours panel
    return  openingHoursPanel.validateHours();

  }

  /**
   * Opens the default mail program for the selected person's address; the button is enabled only
   * when such a person is selected.
   */
  private void actionOpenMailForContactPerson() {
    ContactPerson currentContactPerson = (ContactPerson) cmbConsignmentContactPerson.getSelectedItem();
    EmailHelper.launchDefaultMail(currentContactPerson.getEMail());
  }

  /**
   * Run on every item change of the combo, so the mail button follows the currently selected
   * person.
   */
  private void enableOrDisableEmailBtn() {
    ContactPerson currentContactPerson = (ContactPerson) cmbConsignmentContactPerson.getSelectedItem();
    btnLaunchEmailForContactPerson.setEnabled(currentContactPerson != null && currentContactPerson.getEMail() != null);
  }
}
