/*
 * Swing form that links one purchase order of a contract to a customer already attached to that
 * contract, with its own start and end date. The caller must pass the customer-contract link
 * through setContractCustomer before loading, showing, validating or saving, because those steps
 * read it. Showing an object fills the read-only contract, owner and customer fields and refills
 * the order combo for that customer. Picking an order proposes dates, and validateObject keeps
 * both dates inside the customer-contract period and the order period. create and store then send
 * the result to the customer manager on the application server.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPOCustomer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Schermata di associazione di un ordine d'acquisto del contratto a un cliente
 */
public class JPurchaseOrderToCustomer extends JABSPresentationObject {
  private ABSResourceBundle res;
  protected JPanel panelMain;

  protected JLabel lblContract;
  protected JABSRedisplayField txtContract;
  protected JLabel lblContractOwner;
  protected JABSRedisplayField txtContractOwner;
  protected JLabel lblCustomer;
  protected JABSRedisplayField txtCustomer;
  protected JLabel lblPONumber;
  protected ContractPurchaseOrderComboBox cmbContractPurchaseOrder;
  private JLabel lblStartDate;
  private JABSDateField dfStartDate;
  private JLabel lblEndDate;
  private JABSDateField dfEndDate;

  /**
   * Customer-contract link set from outside. load, store, the date defaults and validation all
   * read it, so it must be set first.
   */
  private ContractCustomer contractCustomer;
  /**
   * Object last shown by mapObjectToScreen, kept so the mode-dependent branches can reselect it in
   * the combo.
   */
  private ContractPOCustomer contractPOCustomer;

  /**
   * Costruttore
   */
  public JPurchaseOrderToCustomer() {
    // Seeds an empty link so the form has a current object to fill before anything is loaded.
    setCurrentObject(new ContractPOCustomer());
  }


  /**
    * Create: crea un nuovo oggetto
    * @throws Exception
    */
   public void create() throws Exception {
     // The server assigns the new ID, and writing it back onto the current object lets later store
     // and load calls address the same record.
     PersistentObject po = this.getCurrentObject();
     po.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(po));
   }


   /**
    * Load: Loads the object with the specified ID
    * @param id long
    */
   public PersistentObject load(long id) throws Exception {
     // The lookup is keyed by both the given ID and the customer-contract link ID, so a
     // NullPointerException follows if setContractCustomer was not called first.
     return ProxyAppServer.getInstance().getCustomerMgr().
             loadContractPOCustomer(id, contractCustomer.
                                    getID());
   }

   /**
    * Remove: non esegue alcuna operazione
    */
   public void remove() throws Exception {
   }


   /**
    * Store: salva le modifiche dell'oggetto corrente
    */
   public void store() throws Exception {
     // Only two IDs reach the server in this call: the current object's ID and the
     // customer-contract link ID.
     ProxyAppServer.getInstance().getCustomerMgr().updateContractPOCustomer(this.
         getCurrentObject().getID(), contractCustomer.getID());
   }

   /**
    * Mappa i campi della schermata sull'oggetto PersistentObject
    * @param po oggetto da completare
    */
   protected void mapScreenToObject(PersistentObject po) {
     // The link takes the selected purchase order's own ID and copies its start date, number,
     // expiration date and invoiced amount. It then adds the customer link and the two dates
     // entered on the form.
     ContractPOCustomer cpoc = (ContractPOCustomer) po;
     cpoc.setID(((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getID());
     cpoc.setStartDate(((ContractPurchaseOrder) cmbContractPurchaseOrder.
                        getSelectedItem()).getStartDate());
     cpoc.setPurchaseOrderNumber(((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getPurchaseOrderNumber());
     cpoc.setExpirationDate(((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getExpirationDate());
     cpoc.setInvoicedAmount(((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getInvoicedAmount());

     cpoc.setContractCustomer(contractCustomer);
     cpoc.setStartDateContractPOCustomer(dfStartDate.getSQLDate());
     cpoc.setEndDateContractPOCustomer(dfEndDate.getSQLDate());
   }

   /**
    * Mappa i campi dell'oggetto PersistentObject sulla schermata
    * @param po oggetto da riportare sulla struttura
    */
   protected void mapObjectToScreen(PersistentObject po) {
     // A null object means there is nothing to show, and the screen keeps its previous content.
     if (po == null)
       return;
     contractPOCustomer = (ContractPOCustomer) po;

     // The owner field falls back in order: master agreement, then a plain owner value, then the
     // contract's customer. If all three are null, the owner field is left as it was.
     if (contractCustomer != null) {
       Contract contract = contractCustomer.getContract();
       txtContract.setText(contract.getCode(), contract.getDescription(), true);
       if (contract.getMasterAgreement() != null)
        txtContractOwner.setText(contract.getMasterAgreement().getCode(), contract.getMasterAgreement().getDescription(), true);
       else if (contract.getOwner() != null)
         txtContractOwner.setText(contract.getOwner(), true);
       else if (contract.getCustomer() != null)
         txtContractOwner.setText(contract.getCustomer().getNumber() + "", contract.getCustomer().getName(), true);
       txtCustomer.setText(contractCustomer.getCustomer().getNumber() + "", contractCustomer.getCustomer().getName(), true);
     }

     // The combo is refilled before any selection so that it only offers orders for this customer
     // link.
     cmbContractPurchaseOrder.refreshComboForContractCustomer(contractCustomer);
     // In mode 2 the stored order is shown and both the combo and the start date are locked, so
     // only the end date stays editable.
     if (getMode() == 2) {
       cmbContractPurchaseOrder.setSelectedItem(contractPOCustomer);
       cmbContractPurchaseOrder.setEnabled(false);
       dfStartDate.setEnabled(false);
     } else {
       cmbContractPurchaseOrder.setEnabled(true);
       // When the model holds a single entry, the combo is locked so the user cannot move away
       // from it.
       if (cmbContractPurchaseOrder.getModel().getSize() == 1) {
         cmbContractPurchaseOrder.setEnabled(false);
         cmbContractPurchaseOrder.setSelectedIndex(1);
       }
       dfStartDate.setEnabled(true);
       // Mode 4 preselects the stored order but leaves the combo and the start date editable.
       if (getMode() == 4)
         cmbContractPurchaseOrder.setSelectedItem(contractPOCustomer);

     }
     // Selecting an item fires the combo listeners, which overwrite both dates with defaults.
     // Setting the stored dates last restores the saved period.
     dfStartDate.setDate(contractPOCustomer.getStartDateContractPOCustomer());
     dfEndDate.setDate(contractPOCustomer.getEndDateContractPOCustomer());

   }


   /**
    * Must run before the form loads or shows an object, because load, store,
    * updateDefaultStartAndEndDate and validateObject all dereference this link.
    */
   public void setContractCustomer(ContractCustomer cc) {
     this.contractCustomer = cc;
   }

   /**
    * Inizializza il form mettendo a disposizione i componenti
    */
   protected void initialize() {
     res = ABSResourceBundle.getBundle("PurchaseOrderToCustomer_Res");
     lblContract = new JLabel();
     lblContract.setText(res.getString("lblContract"));
     txtContract = new JABSRedisplayField();
     txtContract.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
     lblContract.setLabelFor(txtContract);
     lblContractOwner = new JLabel();
     lblContractOwner.setText(res.getString("lblContractOwner"));
     txtContractOwner = new JABSRedisplayField();
     txtContractOwner.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
     lblContractOwner.setLabelFor(txtContractOwner);
     lblCustomer = new JLabel();
     lblCustomer.setText(res.getString("lblCustomer"));
     txtCustomer = new JABSRedisplayField();
     txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
     lblCustomer.setLabelFor(txtCustomer);
     lblPONumber = new JLabel();
     lblPONumber.setText(res.getString("lblPONumber"));
     cmbContractPurchaseOrder = ContractPurchaseOrderComboBox.
         createEmptyComboBox(false);
     cmbContractPurchaseOrder.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
     // Both listeners recompute the default dates from the selected order. A single selection
     // change can fire both, which gives the same result because the inputs are the same, but any
     // dates the user typed are replaced.
     cmbContractPurchaseOrder.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
         updateDefaultStartAndEndDate( (ContractPurchaseOrder)
                                      cmbContractPurchaseOrder.getSelectedItem());
       }
     });

     cmbContractPurchaseOrder.addItemListener(new ItemListener() {

       public void itemStateChanged(ItemEvent e) {
          updateDefaultStartAndEndDate( (ContractPurchaseOrder)
                                        cmbContractPurchaseOrder.getSelectedItem());
       }
     });

     // The combo and both date fields are marked as required.
     cmbContractPurchaseOrder.setNotNull(true);
     lblPONumber.setLabelFor(cmbContractPurchaseOrder);
     lblStartDate = new JLabel();
     lblStartDate.setText(res.getString("lblStartDate"));
     dfStartDate = new JABSDateField();
     dfStartDate.setNotNull(true);
     lblStartDate.setLabelFor(dfStartDate);
     lblEndDate = new JLabel();
     lblEndDate.setText(res.getString("lblEndDate"));
     dfEndDate = new JABSDateField();
     dfEndDate.setNotNull(true);
     lblEndDate.setLabelFor(dfEndDate);
   }


   /**
    * Inizializza il form dal punto di vista grafico (posiziona i componenti nel
    * form)
    */
   protected void jbInit() {
     initialize();
     ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
     // Row counter: each label goes on the current row and its field's call post-increments the
     // counter. The pair therefore shares a row, and the next pair starts one row down.
     int index = 1;
     gridBagPanel.addComponent(lblContract, index, 1);
     gridBagPanel.addFilledComponent(txtContract, index++, 2, 2, 1, 2);
     gridBagPanel.addComponent(lblContractOwner, index, 1);
     gridBagPanel.addFilledComponent(txtContractOwner, index++, 2, 2, 1, 2);
     gridBagPanel.addComponent(lblCustomer, index, 1);
     gridBagPanel.addFilledComponent(txtCustomer, index++, 2, 2, 1, 2);
     gridBagPanel.addComponent(lblPONumber, index, 1);
     gridBagPanel.addFilledComponent(cmbContractPurchaseOrder, index++, 2, 2, 1,
                                     2);
     gridBagPanel.addComponent(lblStartDate, index, 1);
     gridBagPanel.addComponent(dfStartDate, index++, 2);
     gridBagPanel.addComponent(lblEndDate, index, 1);
     gridBagPanel.addComponent(dfEndDate, index++, 2);
     setLayout(new BorderLayout());
     add(gridBagPanel, BorderLayout.CENTER);
   }

   /**
    * Runs the inherited checks first, then tests the dates in a fixed order and stops at the first
    * failure with an error dialog naming the violated bound. Start and end must each lie within
    * the customer-contract period and within the order's start-to-expiration period, and end must
    * not precede start. Example: with a link of 1 Jan–31 Dec, an order of 1 Mar–30 Jun and a start
    * of 15 Feb, the first check passes and the second fails against the order start of 1 Mar.
    */
   protected boolean validateObject() {
     if (super.validateObject() == true) {
       if (ABSUtil.compareSQLDates(dfStartDate.getDate(), contractCustomer.getStartDateCustomerContract()) < 0) {
         JOptionPane.showMessageDialog(this,
                                       MessageFormat.format(res.getString("msgStartDateCustomerContractStartDate"),
         new Object[] {contractCustomer.getStartDateCustomerContract()}),
                                       res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }
       if (ABSUtil.compareSQLDates(dfStartDate.getDate(), ((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getStartDate()) < 0) {
         JOptionPane.showMessageDialog(this,
                                       MessageFormat.format(res.getString("msgStartDateContractPurchaseOrderStartDate"),
         new Object[] {((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getStartDate()}),
                                       res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }
       if (ABSUtil.compareSQLDates(dfStartDate.getDate(), contractCustomer.getEndDateCustomerContract()) > 0) {
         JOptionPane.showMessageDialog(this,
                                       MessageFormat.format(res.getString("msgStartDateCustomerContractEndDate"),
         new Object[] {contractCustomer.getEndDateCustomerContract()}),
                                       res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }
       if (ABSUtil.compareSQLDates(dfStartDate.getDate(), ((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getExpirationDate()) > 0) {
         JOptionPane.showMessageDialog(this,
                                       MessageFormat.format(res.getString("msgStartDateContractPurchaseOrderExpirationDate"),
         new Object[] {((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getExpirationDate()}),
                                       res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }

       // Equal start and end dates pass, since only a negative comparison is rejected.
       if (ABSUtil.compareSQLDates(dfEndDate.getDate(), dfStartDate.getDate()) < 0) {
         JOptionPane.showMessageDialog(this,
                                       res.getString("msgEndDateStartDate"),
             res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }
       if (ABSUtil.compareSQLDates(dfEndDate.getDate(), contractCustomer.getStartDateCustomerContract()) < 0) {
         JOptionPane.showMessageDialog(this,
                                       MessageFormat.format(res.getString("msgEndDateCustomerContractStartDate"),
         new Object[] {contractCustomer.getStartDateCustomerContract()}),
                                       res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }
       if (ABSUtil.compareSQLDates(dfEndDate.getDate(), ((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getStartDate()) < 0) {
         JOptionPane.showMessageDialog(this,
                                       MessageFormat.format(res.getString("msgEndDateContractPurchaseOrderStartDate"),
         new Object[] {((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getStartDate()}),
                                       res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }
       if (ABSUtil.compareSQLDates(dfEndDate.getDate(), contractCustomer.getEndDateCustomerContract()) > 0) {
         JOptionPane.showMessageDialog(this,
                                       MessageFormat.format(res.getString("msgEndDateCustomerContractEndDate"),
         new Object[] {contractCustomer.getEndDateCustomerContract()}),
                                       res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }
       if (ABSUtil.compareSQLDates(dfEndDate.getDate(), ((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getExpirationDate()) > 0) {
         JOptionPane.showMessageDialog(this,
                                       MessageFormat.format(res.getString("msgEndDateContractPurchaseOrderExpirationDate"),
         new Object[] {((ContractPurchaseOrder) cmbContractPurchaseOrder.getSelectedItem()).getExpirationDate()}),
                                       res.getString("msgError"),
                                       JOptionPane.ERROR_MESSAGE);
         return false;
       }
       return true;
     } else {
       return false;
     }
   }

   /**
    * Proposes the earlier of the two start dates and the earlier of the two end dates. Example: a
    * link of 1 Jan–31 Dec and an order of 1 Mar–30 Jun give 1 Jan and 30 Jun. On a tie the link's
    * date is taken, and a null order leaves both fields unchanged.
    */
   public void updateDefaultStartAndEndDate(ContractPurchaseOrder cpo) {
     if (cpo != null) {
       dfStartDate.setDate(ABSUtil.compareSQLDates(contractCustomer.
           getStartDateCustomerContract(), cpo.getStartDate()) <= 0 ?
                           contractCustomer.getStartDateCustomerContract() : cpo.getStartDate());
       dfEndDate.setDate( (ABSUtil.compareSQLDates(contractCustomer.
           getEndDateCustomerContract(), cpo.getExpirationDate()) <= 0 ?
                         contractCustomer.getEndDateCustomerContract() :
                         cpo.getExpirationDate()));
     }
   }
 }
