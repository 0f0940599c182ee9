package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.GenericAddressPanel;
import obvatia.forms.billing.InvoiceFrequencyComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSScrollableToolBar;
import obvatia.swing.JABSSpinField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class JCustomerBasic extends JCustomerInner {

   //Bundle
  protected transient ABSResourceBundle res;

  //Components
  protected JTabbedPane mainPanel;
  protected JABSDateField dfDateActive;
  protected ABSRBBtnGroup rbFrequency;
  protected InvoiceFrequencyComboBox cmbInvoiceFrequency;
  protected GenericAddressPanel billingAddress;
  protected GenericAddressPanel billingAddress2;
  protected JABSCheckBox cbLockerManagement;
  protected JABSCheckBox cbChargeRent;
  protected ABSRBBtnGroup rbChargeRent;
  protected JABSSpinField sfNrBankLockers;
  protected JABSOptionsComboBox cmbSplitInvoice;
  protected ClusterComboBox cmbCluster;
  protected boolean settingClusterObligated;
  protected ABSRBBtnGroup rbSendInvoiceTo;

  protected JTabbedPane tabbedPaneBilling;
  protected ABSRBBtnGroup rbClients;

  //Contract period
  protected int contractPeriod;
  protected int prolongationPeriod;
  protected int cancelAdvancePeriod;
  protected Date serviceStartDate;
  protected JGenerationProgress progressDlg;


  protected class ServicePeriodDialog extends ABSSimpleDialog {

    protected JLabel lblCustomer;
    protected JLabel lblContractPeriod;
    protected JLabel lblProlongation;
    protected JLabel lblCancelInAdvance;
    protected JLabel lblDays1;
    protected JLabel lblDays2;
    protected JLabel lblDays3;

    protected JABSNumberTextField txtContractPeriod;
    protected JABSNumberTextField txtProlongation;
    protected JABSNumberTextField txtCancelInAdvance;
    
    protected JABSCustomerSearchField srfCustomer; 

    private Customer cust;
    
    private JABSButton btnOk;

   //reference to the parent form , which can be an instance of a customer dataentryform
    private JABSPresentationObject parentDataEntryForm = null;    

    // Bundle
    transient ABSResourceBundle res;


    /**
     * Shows the contract, prolongation and cancel-in-advance periods of the enclosing form for one
     * customer; the dialog is modal.
     */
    public ServicePeriodDialog(Frame frame,Customer cust, JABSPresentationObject pres) throws Exception {
      super(frame);
      this.cust=cust;
      
      //Set reference to parent form
      parentDataEntryForm=pres;
      
      res = ABSResourceBundle.getBundle("Customer_Res");
      try {
        // A failing jbInit is only printed, so the dialog still opens with whatever components
        // were built.
        jbInit();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      setTitleDialog(res.getString("ServicePeriods_Text"));
      pack();
      centerDialog();
      // Runs after jbInit so the text fields it fills already exist.
      mapObjectToScreen();
      setModal(true);
    }
    
    protected boolean actionsBeforeClosing(){
      // Hands focus back to the customer name field when the parent is a customer form; closing is
      // never blocked.
      if((parentDataEntryForm!=null) && (parentDataEntryForm instanceof JCustomer)){
        ((JCustomer)parentDataEntryForm).restoreFocusOnCustomerName();
      }

      return true;
    }
    

    /**
     * The OK button closes the dialog only when actionOk accepts the input; Exit is relabelled
     * Cancel.
     */
    protected JABSScrollableToolBar buildToolBar() {
      btnExit.setText(res.getString("btnCancel"));
      JABSScrollableToolBar listToolBar = super.buildToolBar();
      ArrayList btnList = new ArrayList();

      btnOk = new JABSOKButton(true);
      btnOk.setTABTraverseable(false);
      btnOk.addActionListener(new ActionListener() {
                             public void actionPerformed(ActionEvent e) {
                               if (actionOk()) {
                                 actionClose();
                               }
                             }
                           });

      btnList.add(btnOk);
      listToolBar.addButtonsToolBar(btnList, true);
      return listToolBar;
    }


    public void jbInit() throws Exception {
      super.jbInit();
      lblCustomer = new JLabel();
      lblCustomer.setText(res.getString("lblCustomer"));
      srfCustomer = new JABSCustomerSearchField();
      srfCustomer.setNotNull(true);
      srfCustomer.setFilterForBusinessUnit(true);
      srfCustomer.setFilterForActive(false);
      srfCustomer.setNoOfChars(12);
      srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      srfCustomer.setEnabled(false);
      
      lblContractPeriod = new JLabel();
      lblContractPeriod.setText(res.getString("lblContractPeriod_Text"));
      lblProlongation= new JLabel();
      lblProlongation.setText(res.getString("lblProlongation_Text"));
      lblCancelInAdvance= new JLabel();
      lblCancelInAdvance.setText(res.getString("lblCancelInAdvance_Text"));

      txtContractPeriod = new JABSNumberTextField();
      txtContractPeriod.setNoOfChars(4);
      txtContractPeriod.setPositive(true);
      txtContractPeriod.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

      txtProlongation = new JABSNumberTextField();
      txtProlongation.setNoOfChars(4);
      txtProlongation.setPositive(true);
      txtProlongation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

      txtCancelInAdvance= new JABSNumberTextField();
      txtCancelInAdvance.setNoOfChars(4);
      txtCancelInAdvance.setPositive(true);
      txtCancelInAdvance.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

      lblDays1=new JLabel();
      lblDays1.setText(res.getString("lblFinancialChargeDays_Text"));

      lblDays2=new JLabel();
      lblDays2.setText(res.getString("lblFinancialChargeDays_Text"));

      lblDays3=new JLabel();
      lblDays3.setText(res.getString("lblFinancialChargeDays_Text"));

      int idx = 1;
      ABSGridBagPanel mainPanel = new ABSGridBagPanel();
      mainPanel.addComponent(lblCustomer, idx, 1);
      mainPanel.addFilledComponent(srfCustomer, idx++, 2, 2, 1, 2);
      
      mainPanel.addComponent(lblContractPeriod, idx, 1);
      mainPanel.addComponent(txtContractPeriod, idx, 2);      
      mainPanel.addComponent(lblDays1, idx++, 3);

      mainPanel.addComponent(lblProlongation, idx, 1);
      mainPanel.addComponent(txtProlongation, idx, 2);      
      mainPanel.addComponent(lblDays2, idx++, 3);
      
      mainPanel.addComponent(lblCancelInAdvance, idx, 1);
      mainPanel.addComponent(txtCancelInAdvance, idx, 2);      
      mainPanel.addComponent(lblDays3, idx++, 3);
      
      getContentPane().add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Map Object to Screen
     */
    public void mapObjectToScreen() {
        srfCustomer.setPersistentObject(cust);
        txtContractPeriod.setValue(contractPeriod);
        txtProlongation.setValue(prolongationPeriod);
        txtCancelInAdvance.setValue(cancelAdvancePeriod);
    }

    
    /**
     * In read-only mode OK is hidden and Cancel becomes Exit, so the periods cannot be changed.
     */
    public void setEditable(boolean isEditable){
      txtContractPeriod.setEnabled(isEditable);
      txtProlongation.setEnabled(isEditable);
      txtCancelInAdvance.setEnabled(isEditable);

      if (isEditable) {
        btnExit.setText(res.getString("btnCancel"));
        btnExit.setABSText();
        btnOk.setVisible(true);
      } else {
        btnExit.setText(res.getString("btnExit"));
        btnExit.setABSText();
        btnOk.setVisible(false);
      }
    }
    
    public boolean isPeriodValid(){
      // The cancel-in-advance notice must be strictly shorter than the contract period; a period
      // of 0 skips the check, so 0 days cancel with a 0 contract passes, while 30 days cancel with
      // a 30 day contract fails.
      if (txtContractPeriod.getValue()>0 && txtCancelInAdvance.getValue()>= txtContractPeriod.getValue()) {
        JOptionPane.showMessageDialog(this,
          res.getString("msgGreaterContractPeriod"),
          res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      else if( txtProlongation.getValue()>0 && txtCancelInAdvance.getValue()>= txtProlongation.getValue()){
        JOptionPane.showMessageDialog(this,
          res.getString("msgGreaterProlongationPeriod"),
          res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      return true;
    }

    /**
     * Writes the periods back to the enclosing form fields only after validation, so a rejected
     * entry leaves the stored values untouched.
     */
    public boolean actionOk() {
      if (!isPeriodValid())
        return false;

      contractPeriod=(int)txtContractPeriod.getValue();
      prolongationPeriod=(int)txtProlongation.getValue();
      cancelAdvancePeriod=(int)txtCancelInAdvance.getValue();
      // Marks the outer form dirty so the new periods get saved with the customer.
      JCustomerBasic.this.setSomethingChanged(true);
      return true;
    }
    
  }

 /**
  * External field showing the clusters assigned to the customer
  */
 protected class ClustersPerCustomerExternalField extends JABSExternalField {

   //Bundle
   transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

   private Customer customer;
   private JABSPresentationObject parentPresentation;

   CustomersPerClusterDialog theDialog;

   public ClustersPerCustomerExternalField(JABSPresentationObject parentPresentation) {
     this.parentPresentation = parentPresentation;
   }

   /**
    * Destroys and disposes any previous dialog so only one cluster dialog exists per field.
    */
   private void destroyDialog(){
     //If the dialog exists, destroys it
     if (theDialog!=null){
       theDialog.actionDestroy();
       theDialog.dispose();
     }

   }

   public void actionDestroy(){
     actionDestroy(false);
   }

   /**
    * Releases the cluster dialog before the field itself is destroyed.
    */
   public void actionDestroy(boolean jpoPool){
     destroyDialog();
     super.actionDestroy(jpoPool);
   }


   protected void actionClusters() {
       //Destroy the dialog if it already exist
       destroyDialog();

       Frame frame= getParentFrame();

       // On close, the table rows are copied back into the customer and the field text is
       // recomputed.
       theDialog=new CustomersPerClusterDialog(frame, parentPresentation) {
         public boolean actionsBeforeClosing() {
           // When closing transfers the customerPerCluster arraylist to the customer object
           ClustersPerCustomerExternalField.this.customer.setAllCustomersPerCluster(customersPerClusterTable.getTableModel().
               getDataArray());

           ClustersPerCustomerExternalField.this.calculateText();
           return super.actionsBeforeClosing();
         }
       };
       theDialog.setVisible(true);
       // Populated after setVisible, using the customer's current cluster list; customer must be
       // set beforehand.
       theDialog.populate(customer.getAllCustomersPerCluster());

       theDialog.requestFocus();
   }

   public void openDialog() {
     actionClusters();
   }

   public void setCustomer(Customer c) {
     this.customer = c;
       calculateText();
   }

   public void calculateText() {
      if (customer==null){
         // "?" marks the cluster as required but not yet filled; otherwise the field is left
         // blank.
         setText(settingClusterObligated?"?":"");//No customer yet
         return;
      }

     ArrayList ar = customer.getAllCustomersPerCluster();
     if (ar == null || ar.size() == 0) {
        setText(settingClusterObligated?"?":"");
       return;
     }

     Iterator it = ar.iterator();
     CustomersPerCluster foundCPC = null;
     while (it.hasNext()) {
        CustomersPerCluster cpc = (CustomersPerCluster) it.next();
        // Records flagged 'D' are marked for deletion but still in the list, so they are ignored
        // here.
        if (cpc.getDbFlag() != 'D') {
          // A second record not flagged 'D' means more than one live cluster, so the generic
          // multiple text is shown instead of a single code.
          if (foundCPC != null) { // if at least two alive (non-deleted) records exist
             setText(res.getString("multiple_text"));
           return;
        }
          foundCPC = cpc;
       }
     }
      // Every record was flagged deleted, which is treated the same as an empty list.
      if (foundCPC == null) {
         setText(settingClusterObligated?"?":"");
      } else {
         setText(foundCPC.getCluster().getCode() + " | " +
               foundCPC.getCluster().getDescription());
      }
    }
 }

 protected class AddCustomerToRouteDialog extends ABSSelectionDialog {
    protected JLabel lblNewDate;
    protected JABSDateField dfNewDate;
    JABSCheckBox cbAddCustomer;
      //Today's Date
      Date currentDate;


      public AddCustomerToRouteDialog(Frame frame) {
        super(frame, false, false, "");
      setTitle(JCustomerBasic.this.res.getString("msgAddCustomerToFutureRoutes"));
      btnCancel.setVisible(false);
      setModal(true);
      setVisible(true);
   }

   /**
    * Returns the selected date, or null if the customer is not to be added
    */
   public java.sql.Date getDate() {
      // Null means the customer is not added to future routes.
      return cbAddCustomer.isSelected() ? dfNewDate.getSQLDate() : null;
   }

   public void initializeMainPanel() throws Exception {

        // Get Today's Date
        currentDate = new java.sql.Date(System.currentTimeMillis());


      lblNewDate = new JLabel();
      lblNewDate.setText(JCustomerBasic.this.res.getString("dfStartOfServiceDate"));
      //Date Field
      dfNewDate = new JABSDateField();
        // Defaults to the later of the active date and today, since earlier dates are rejected in
        // actionOk.
        dfNewDate.setDate(ABSUtil.getMaxDate(JCustomerBasic.this.dfDateActive.getSQLDate(), currentDate));

      cbAddCustomer = new JABSCheckBox();
      cbAddCustomer.setText(JCustomerBasic.this.res.getString("msgAddCustomerToFutureRoutes"));

      cbAddCustomer.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dfNewDate.setEnabled(cbAddCustomer.isSelected());
            // Re-ticking resets the date to that same default.
            if (cbAddCustomer.isSelected()) {
                try {
                    dfNewDate.setDate(ABSUtil.getMaxDate(JCustomerBasic.this.dfDateActive.getSQLDate(), currentDate));
         } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }
            }
          }
        });

      mainPanel = new ABSGridBagPanel();
      ((ABSGridBagPanel) mainPanel).addComponent(cbAddCustomer, 1, 1);

      ((ABSGridBagPanel) mainPanel).addComponent(lblNewDate, 2, 1);
      ((ABSGridBagPanel) mainPanel).addComponent(dfNewDate, 2, 2);
      cbAddCustomer.setSelected(true);

   }

   public boolean actionOk() {
        // The date must be on or after both the active date and today.
        if (ABSUtil.compareSQLDates(dfNewDate.getSQLDate(), JCustomerBasic.this.dfDateActive.getSQLDate()) >= 0
      && ABSUtil.compareSQLDates(dfNewDate.getSQLDate(), currentDate) >= 0) {
         return true;
      }
      JOptionPane.showMessageDialog(this,JCustomerBasic.this.res.getString("msgEnteredDate"),JCustomerBasic.this.res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
      return false;
   }

   public void actionCancel() {
      super.actionCancel();
      // Clears the date so a cancelled dialog reads as no date chosen.
      dfNewDate.setDate(null);
   }

 }
 
 protected class MyDocumentListener implements DocumentListener{

   boolean billingAddressWasModified=false;
   
  public void insertUpdate(DocumentEvent e) {
    synchronizeAddress();
  }
  
  public void removeUpdate(DocumentEvent e) {
    synchronizeAddress();
  }  
  
  public void changedUpdate(DocumentEvent e) {
    synchronizeAddress();
  }

  /**
   * Coalesces a burst of document events into one deferred sync; the flag stays set until the
   * queued task runs, so further edits before then queue nothing more.
   */
  private void synchronizeAddress() {
    if (!billingAddressWasModified){
      billingAddressWasModified=true;
      Runnable synchronize = new Runnable() {
        public void run() {
          // Addresses are mirrored only when send-invoice-to has value 1; the panel on the
          // selected tab is the source and the other one is overwritten.
          if (rbSendInvoiceTo.getSelectedValue() == 1) {
            if (tabbedPaneBilling.getSelectedIndex() == 0) {
              billingAddress2.synchronizeWithAddress(billingAddress);
            } else {
              billingAddress.synchronizeWithAddress(billingAddress2);
            }
          }
          // Cleared only after the sync, so document events fired by synchronizeWithAddress itself
          // see the flag set and do not queue another sync, which would loop between the two
          // address panels.
          billingAddressWasModified=false;
        }
      };        
      // Deferred to the event thread because a Swing document must not be modified from inside its
      // own DocumentListener callback.
      SwingUtilities.invokeLater(synchronize);
    }
  }
}

 /**
  * Adds the customer on the app server in a background thread while a progress dialog with a
  * callback thread reports progress.
  */
 protected class MyThread extends Thread implements ABSProcessListener {

   Customer po;
   ArrayList deliveryPoints;
   ArrayList contactPersons;
   ArrayList contracts;
   ArrayList clientDelNoteRemarks; // Del Note Remarks
   ArrayList invoiceAppendixes;
   ArrayList surveyTypes;
   ArrayList specialCharges;
   
   CustomerCoverPageInfo coverPageInfo;
   CustomerEDIInfo customerEDIInfo;

   Date serviceStartDate;

   MyThread(Customer po,
            ArrayList deliveryPoints, ArrayList contactPersons,
            ArrayList contracts, ArrayList invoiceAppendixes,
            CustomerCoverPageInfo coverPageInfo, ArrayList surveyTypes,
            ArrayList clientDelNoteRemarks, // Del Note Remarks
            CustomerEDIInfo customerEDIInfo, Date serviceStartDate, 
            ArrayList specialCharges) throws
      RemoteException {

     this.po = po;
     this.deliveryPoints = deliveryPoints;
     this.contactPersons = contactPersons;
     this.invoiceAppendixes = invoiceAppendixes;
     this.coverPageInfo = coverPageInfo;
     this.surveyTypes = surveyTypes;
     this.clientDelNoteRemarks = clientDelNoteRemarks;
     this.customerEDIInfo = customerEDIInfo;
     this.serviceStartDate = serviceStartDate;
     this.contracts = contracts;
     this.specialCharges = specialCharges;

     progressDlg = new JGenerationProgress(res.getString(
         "msgAddCustomerToFutureRoutes"));
     progressDlg.setSize(600, 300);
     progressDlg.setVisible(true);
     progressDlg.addABSProcessListener(this);
     // The callback object is keyed by this instance's hash code.
     CallbackObject callbackObj = new CallbackObject(hashCode() + "");
     progressDlg.setCallbackObject(callbackObj);
     CallbackThread callbackThread = new CallbackThread(progressDlg,
         callbackObj);
     callbackThread.start();
   }

   public void processStarted() {
   }

   public void processFinished() {}

   public void run() {
     try {
       long lServiceStartDate = ABSUtil.fromDateToLong(serviceStartDate);
       
       // The server returns the new ID, which is stored in the customer object.
       po.setID(ProxyAppServer.getInstance().getCustomerMgr().addCustomer(
           progressDlg.getCallbackObject(),
           po, deliveryPoints,
           contactPersons, contracts, invoiceAppendixes,  coverPageInfo,
           surveyTypes, clientDelNoteRemarks, customerEDIInfo, lServiceStartDate, specialCharges));
     }
     catch (ProcessCancelledException e) {
     }
     catch (Exception ex) {
       // A user cancellation is silent; any other failure closes the progress dialog and reports
       // the error.
       progressDlg.dispose();
       ExceptionHandler.handleWithDialog(ex,
                                         res.getString("msgError"));
     }
   }
 }

  /**
   * Opens the same progress dialog and callback thread as MyThread, without starting any server
   * call.
   */
  protected class MyProcessListener implements ABSProcessListener {
    MyProcessListener() throws RemoteException {
      progressDlg = new JGenerationProgress(res.getString("msgAddCustomerToFutureRoutes"));
      progressDlg.setSize(600, 300);
      progressDlg.setVisible(true);
      progressDlg.addABSProcessListener(this);
      CallbackObject callbackObj = new CallbackObject(hashCode() + "");
      progressDlg.setCallbackObject(callbackObj);
      CallbackThread callbackThread=new CallbackThread(progressDlg, callbackObj);
      callbackThread.start();
  }
  public void processStarted(){}
  public void processFinished(){}

  }

  protected class ChargeRentListener implements PropertyChangeListener{
    public void propertyChange(PropertyChangeEvent evt){
      if(evt.getSource() == rbChargeRent){
        // Lockers can be edited only when charge rent option 1 is chosen, rent charging is ticked,
        // locker management is on and access level is 0.
        if(rbChargeRent.getSelectedValue()==1){
          sfNrBankLockers.setEnabled(cbChargeRent.isSelected() && getAccessLevel()==0 &&
              cbLockerManagement.isSelected());
        }
        else{
          // Any other option disables the field and resets the locker count to 0.
          sfNrBankLockers.setEnabled(false);
          sfNrBankLockers.setIntValue(0);
        }
      }
    }
  }

  protected class CustomerClientChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {
          if (evt.getSource() == rbClients) {
             actionCustomerClients();
          }
    }
  }

  protected class FrequencyChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {
         if (evt.getSource() == rbFrequency) {
            // Only frequency option 2 enables the second billing tab and makes its invoice
            // frequency, split invoice and address required; the cluster is required only when
            // clusters are obligatory.
            boolean enabled = rbFrequency.getSelectedValue() == 2;
            tabbedPaneBilling.setEnabledAt(1, enabled);
            // Leaving option 2 moves back to the first tab so a disabled tab is never left
            // selected.
            if (!enabled)
               tabbedPaneBilling.setSelectedIndex(0);
            cmbInvoiceFrequency.setNotNull(enabled);
            cmbCluster.setNotNull(enabled && settingClusterObligated);
            cmbSplitInvoice.setNotNull(enabled);
            billingAddress2.setNotNull(enabled);
            actionInvoiceFrequencyUS();
         }
      }
  }

   protected class SendInvoiceToChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {
         if (evt.getSource() == rbSendInvoiceTo) {
            changeAddress();
            refreshInformPriceUpdate();
         }
      }
   }
}
