/*
 * Builds a panel for browsing a customer's clients: a customer search field with an instructions
 * button, a choice between all departments and one department, and two client tables stacked in a
 * CardLayout. Choosing a customer loads its full record and residential settings from the
 * application server. The residential table is shown when the settings report zero customer
 * clients, the private-person table otherwise, and the customer is handed to that table.
 * Department changes from the radio buttons or the combo go to whichever table isResidential
 * selects. The presentation-object hooks are empty.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.exceptions.NoDataFoundException;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.button.JABSUserInstructionButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JClients extends JABSPresentationObject{


  private transient ABSResourceBundle res;
  protected JLabel lblCustomer;
  protected JABSCustomerSearchField srfCustomer;

  private JABSUserInstructionButton btnCustomerInstructions;
  private JLabel lblShow;
  private JABSRadioButton rbAllDepartments;
  private JABSRadioButton rbOnlyDepartment;
  private DepartmentComboBox cmbDepartment;

  private ClientTable clientTableResidential;
  private PrivateClientTable clientTablePrivatPerson;
  private JPanel cardTablePanel;
  /**
   * Set in actionCustomerSelected and read by actionDepartmentSelected; it is false until a
   * customer is loaded, so early department events go to the private-person branch.
   */
  private boolean isResidential;
  private static final String RESIDENTIAL_TABLE = "ResidentialTable";
  private static final String PRIVATEPERSON_TABLE = "PrivatePersonTable";
  /**
   * True only when the server reports the INTERNALCALC module for the current business unit's
   * plant; a failed check leaves it false.
   */
  private boolean hasInternalCalc;

  /**
   * The fully loaded customer last shown. It is null when none is selected or loading failed,
   * which lets the same customer be chosen again and reloaded.
   */
  private Customer customer;
  //=============================================================================
  //PresentationObject support
  //=============================================================================

  protected void mapObjectToScreen(PersistentObject po) {
  }

  protected void mapScreenToObject(PersistentObject po) {
  }

  /**
   * Returns null and the other hooks do nothing; the panel only forwards selections to the client
   * tables.
   */
  public PersistentObject load(long oID) {
    return null;
  }
  public void store() {
  }
  public void create() {
  }
  public void remove() {
  }

  /**
* Sets the access level on this panel and on both client tables.
*/
 public void setAccessLevel(int accessLevel) {
   super.setAccessLevel(accessLevel);
   clientTableResidential.setAccessLevel(accessLevel);
   clientTablePrivatPerson.setAccessLevel(accessLevel);

 }


  /**
   * Builds the whole screen. The listeners are attached before rbAllDepartments is selected, so
   * that selection already runs the item listener while the tables do not yet exist.
   */
  protected void initialize() {
    res = ABSResourceBundle.getBundle("Client_Res");
    MyActionListener myActionListener = new MyActionListener();
    MyItemListener myItemListener = new MyItemListener();

    hasInternalCalc=false;
    try {
        // When the module is present, the business unit's ID is passed to
        // setFilterCustActivitiesInternalProcessBU below.
        hasInternalCalc = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
    }
    catch (Exception e) {
        ExceptionHandler.handle(e);
    }

    ABSGridBagPanel gbPanel = new ABSGridBagPanel();

    //customer
    lblCustomer = new JLabel();
    lblCustomer.setText(res.getString("Customer"));

    srfCustomer = new JABSCustomerSearchField();
    if (hasInternalCalc){
        srfCustomer.setFilterCustActivitiesInternalProcessBU(ABSSettings.getCurrentBusinessUnit().getID());
    }
    srfCustomer.setFilterForDefaultBU(true);
    srfCustomer.setNotNull(true);
    srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
    lblCustomer.setLabelFor(srfCustomer);
    srfCustomer.addActionListener(myActionListener);
    srfCustomer.setCalledFromMainFrame(true);
    srfCustomer.setRememberLastCustomer(true);
    srfCustomer.setFilterForPWB(true);
    srfCustomer.setShowInstructions(true,getParentFrame(),true,"Client");
    srfCustomer.setFilterForDefaultBU(false);
    srfCustomer.setFilterForBusinessUnit(true);
    //Customer should not be filtered for active.
    srfCustomer.setFilterForActive(false);
    srfCustomer.setChangeBackgroundColorOnInactive(true);
    srfCustomer.setShowInactiveWarnings(true);

    btnCustomerInstructions = new JABSUserInstructionButton(getParentFrame(), "Client");
    btnCustomerInstructions.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
    // The button either adds an instruction for the current customer or opens the existing one. It
    // then disables itself until actionCustomerSelected enables it again for a customer with
    // instructions.
    btnCustomerInstructions.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
          final Object action = btnCustomerInstructions.getAction();
          if (action == btnCustomerInstructions.INSTRUCTION_NONE_EXITING) {
              // Only a successful add updates the search field's instruction button text.
              if (btnCustomerInstructions.add(customer)) {
                  srfCustomer.setInstructionsButtonText(true);
              }
          }
          else if (action == btnCustomerInstructions.INSTRUCTION_EXITING) {
              btnCustomerInstructions.viewAndEdit(customer);
          }
          btnCustomerInstructions.setEnabled(false);
      }
    });
    // Stays disabled until a customer with a user instruction is selected.
    btnCustomerInstructions.setEnabled(false);

    lblShow = new JLabel();
    lblShow.setText(res.getString("lblShow_Text"));

    //departments

    cmbDepartment = DepartmentComboBox.createComboBox();
    cmbDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbDepartment.addItemListener(myItemListener);


    rbAllDepartments = new JABSRadioButton();
    rbAllDepartments.setText(res.getString("rbAllDepartments_Text"));
    rbAllDepartments.addItemListener(myItemListener);

    rbOnlyDepartment = new JABSRadioButton();
    rbOnlyDepartment.setText(res.getString("rbOnlyDepartment_Text"));
    rbOnlyDepartment.addItemListener(myItemListener);

    ButtonGroup bg = new ButtonGroup();
    bg.add(rbAllDepartments);
    bg.add(rbOnlyDepartment);

    // Selecting this fires the item listener, which refreshes the combo with -1 and sends a null
    // department; the null checks in actionDepartmentSelected cover the tables not yet created at
    // this point.
    rbAllDepartments.setSelected(true);


    // table panel
    clientTableResidential = new ClientTable(getParentFrame());
    clientTableResidential.setPreferredSize(new Dimension(300, 300));

    clientTablePrivatPerson = new PrivateClientTable(getParentFrame());
    clientTablePrivatPerson.setPreferredSize(new Dimension(300, 300));

    //add screen elements
    gbPanel.addComponent(lblCustomer, 1, 1);
    gbPanel.addComponent(srfCustomer, 1, 2, 2, 1);
    gbPanel.addComponent(btnCustomerInstructions, 1, 4, 1, 1);
    gbPanel.addFilledComponent(new JLabel(), 1,5,2,1,GridBagConstraints.HORIZONTAL);

    gbPanel.addComponent(lblShow, 2, 1);
    gbPanel.addComponent(rbAllDepartments, 2, 2);
    gbPanel.addComponent(rbOnlyDepartment, 3, 2);
    gbPanel.addComponent(cmbDepartment, 3, 3, 1, 1);




    // The card names are the keys actionCustomerSelected uses to switch between the two tables.
    cardTablePanel = new JPanel(new CardLayout());
    cardTablePanel.add(clientTableResidential, RESIDENTIAL_TABLE);
    cardTablePanel.add(clientTablePrivatPerson, PRIVATEPERSON_TABLE);



    //======================================================================================
    //The settings to add the layout to the window
    //======================================================================================


    setLayout(new BorderLayout());
    add(gbPanel, BorderLayout.NORTH);
    add(cardTablePanel, BorderLayout.CENTER);

    // the customer the field remembers from the last opening is shown with its clients
    if (srfCustomer.getSelectedCustomer() != null) {
      actionCustomerSelected(srfCustomer.getSelectedCustomer());
    }



  }



  protected void jbInit() {
    initialize();
  }


  /**
   * Returns -1 when no customer is selected in the search field.
   */
  public long getCustomerID() {
    if (srfCustomer.getSelectedCustomer() != null)
      return srfCustomer.getSelectedCustomer().getID();
    else
      return -1;
  }



  //=============================================================================================================
  //Action performed when the selected entity (customer/dept/client) changes
  //============================================================================================================

  private void actionCustomerSelected(Customer c) {
    try {
      // No customer clears the departments and both tables. The previous customer field is reset
      // as well, so picking that same customer again loads it anew.
      if(c==null){
          customer = null;
          cmbDepartment.refresh(-1);

          clientTableResidential.actionCustomerIsNull();
          clientTablePrivatPerson.actionCustomerIsNull();
          return;
      }
      //if this customer is already selected then we don't have to do this action
      if((customer !=null) && (customer.getID() == c.getID())){
        return;
      }

      // Assigned before the server calls; both catch blocks leave it null on failure.
      customer = c;

      //load the full customer info
      customer = ProxyAppServer.getInstance().
          getCustomerMgr().getCustomerInfo(c.getID());

      //get the customer residential settings
      customer.setCustomerResidentialSettings(
          ProxyAppServer.getInstance().
          getPWBMgr().
          getCustomerResidentialSettings(customer.getID()));

      // Zero customer clients means the residential table; any other value, for example 1, means
      // the private-person table.
      isResidential = customer.getCustomerResidentialSettings().getCustomerClients() == 0;



      //show the correct panel
      CardLayout cl = (CardLayout)(cardTablePanel.getLayout());


      // With a setting of 1 the focus moves to the department combo.
      if(customer.getCustomerResidentialSettings()
          .getCustomerClients()
          ==
          1){
          cmbDepartment.requestFocus();
      }

      if (isResidential) {
        cl.show(cardTablePanel, RESIDENTIAL_TABLE);
        clientTableResidential.actionCustomerSelected(customer);
      }
      else {
        cl.show(cardTablePanel, PRIVATEPERSON_TABLE);
        clientTablePrivatPerson.actionCustomerSelected(customer);
      }
      //refresh the list of the departments that are owned by the customer
      if (rbOnlyDepartment.isSelected()) {
        // The customer's departments are loaded only when the only-department button is chosen.
        cmbDepartment.refresh(customer.getID());
      }
      rbAllDepartments.setEnabled(true);
      // If the only-department button was chosen, this switch fires the item listener for both
      // buttons; the all-departments branch refreshes the combo with -1 and sends a null
      // department to the visible table.
      rbAllDepartments.setSelected(true);

      // The instructions button is enabled only for a customer that has a user instruction.
      btnCustomerInstructions.setEnabled(btnCustomerInstructions.hasUserInstruction(customer));

    }
    catch (NoDataFoundException ndfe) {
      // Missing residential settings: a dialog is shown, the search field is cleared, and a
      // recursive call with null empties the departments and both tables.
      ExceptionHandler.handleWithDialog(ndfe,res.getString("Residential_Settings"));
      srfCustomer.setPersistentObject(null);
      actionCustomerSelected(null);
    }
    catch (Throwable thr) {
      // Any other failure only clears customer and leaves the tables as they were, so reselecting
      // the same customer tries again.
      customer = null;
      ExceptionHandler.handleWithDialog(thr,res.getString("Error"));
    }

  }

  /**
   * The department goes to the table that matches isResidential, together with whether only that
   * department should be shown.
   */
  private void actionDepartmentSelected(Department dep) {
     if(isResidential) {
       if (clientTableResidential != null) {
           clientTableResidential.actionDepartmentSelected(dep,rbOnlyDepartment.isSelected());
       }
     }
     else {
       if (clientTablePrivatPerson != null) {
           clientTablePrivatPerson.actionDepartmentSelected(dep,rbOnlyDepartment.isSelected());
       }
     }
  }



  /**
   * Enables only the customer field.
   */
  public void enableCustomerFieldForReadOnly() {
     srfCustomer.setEnabled(true);
  }


  //=============================================================================
  //
  //      ACTION LISTENER
  //
  //=============================================================================

  private class MyActionListener
      implements ActionListener {

    /**
     * Only events from the customer field are handled; the currently selected customer, possibly
     * null, is passed on.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        if (e.getSource() == srfCustomer) {
          actionCustomerSelected(srfCustomer.getSelectedCustomer());
        }
      }
      catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
    }
  }


  //=============================================================================
//
//  ITEM LISTENER
//
//=============================================================================

  private class MyItemListener
      implements ItemListener {

    /**
     * Item events arrive on both select and deselect, and the state is not checked, so a radio
     * switch runs the branch for each button. With no customer the only-department branch does
     * nothing.
     */
    public void itemStateChanged(ItemEvent e) {
      try {
        if (e.getSource() == rbAllDepartments) {
          //This will give us full list of depts.
          cmbDepartment.refresh( -1);
          actionDepartmentSelected(null);
        }
        else if (e.getSource() == rbOnlyDepartment) {
          //this will show only department within selected customer.
          if (customer != null) {
            cmbDepartment.refresh(customer.getID());
            actionDepartmentSelected( (Department)cmbDepartment.getSelectedItem());
          }
        }else if (e.getSource() == cmbDepartment) {
         actionDepartmentSelected( (Department)cmbDepartment.getSelectedItem());
        }
      }
      catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
    }
  }
}
