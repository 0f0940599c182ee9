/*
 * Collects a customer master account and a date range and starts an EDIFACT export for them on a
 * separate thread. initializeMainPanel reads four module flags for the current business unit's
 * plant, narrows the customer search by the combination of flags and builds the layout; the
 * constructor relies on it having run, because it reads res. actionOk checks that at least one
 * module is present, that a customer is chosen and meets the active module rules, and that both
 * dates are set and in order, then starts MyThread with the customer number, account id and dates.
 */
package obvatia.forms.billing;

import obvatia.bl.customer.Customer;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class EdiFaktExportForm extends ABSSelectionDialog
{
    /**
     * Assigned only in initializeMainPanel; the constructor reads it right after super(f), so that
     * method must already have run.
     */
    ABSResourceBundle res;
    
    private JLabel lblCustomer;
    private JABSCustomerSearchField srfCustomer;
    private JLabel lblFromDate;
    private JLabel lblToDate;
    private JABSDateField dfFromDate;
    private JABSDateField dfToDate;
    private JGenerationProgress progressDlg;
    
    /**
     * Module flags for the current plant: EDIFAKTLGR, EDIFAKTVOLVO, EDIFAKTSTD and EDIFAKT, in
     * this order; each is false when its check throws.
     */
    private boolean useModuleEditFakt;
    private boolean useModuleEditFaktVolvo;
    private boolean useModuleEditFaktStd;
    private boolean useModuleEdiFakt;

    /**
     * Creates new form EdiFaktExportForm
     */
    public EdiFaktExportForm(Frame f) throws Exception
    {
        super(f);
        setTitle(res.getString("titleEdiFaktExport"));
       
    }

    private void fillDefaults()
    {
       
    }
    
    public void initializeMainPanel() throws Exception {
        
        res = ABSResourceBundle.getBundle("EdiFaktExportForm_Res");
        useModuleEditFakt = false;
        // Each lookup is guarded on its own, so one failing check shows an error and leaves only
        // that flag false.
        try {
            useModuleEditFakt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTLGR");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            useModuleEditFakt = false;
        }
        
        useModuleEditFaktVolvo = false;
        try {
            useModuleEditFaktVolvo = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTVOLVO");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            useModuleEditFaktVolvo = false;
        }
        
        useModuleEditFaktStd = false;
        try {
            useModuleEditFaktStd = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTSTD");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            useModuleEditFaktStd = false;
        }
        
        useModuleEdiFakt = false;
        try {
            useModuleEdiFakt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKT");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            useModuleEdiFakt = false;
        }
        
        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        srfCustomer = new JABSCustomerSearchField();
        srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfCustomer.setFilterForInvoicedOrDefaultBU(true);
        
        SelectionCriteria sc = new SelectionCriteria();
        // With EDIFAKTLGR but not EDIFAKTVOLVO the search adds an EDIMETHOD condition against 0;
        // with EDIFAKTVOLVO and EDIFAKTSTD but not EDIFAKTLGR it adds a paymenttype condition
        // against 4. Other combinations leave the criteria empty, and actionOk checks the chosen
        // customer again.
        if(useModuleEditFakt && !useModuleEditFaktVolvo) 
        {
            sc.addCondition("EDIMETHOD", 2, Integer.valueOf(0), 9);
        }
        
        if(!useModuleEditFakt && useModuleEditFaktVolvo && useModuleEditFaktStd) 
        {
            sc.addCondition("paymenttype", 1, Integer.valueOf(4), 9);
        }
        
        srfCustomer.setAdditionalSelectionCriteria(sc);
        // Only master accounts can be found, and choosing one is mandatory.
        srfCustomer.setFilterForMasterAccount(true);
        srfCustomer.setNotNull(true);
        lblCustomer.setLabelFor(srfCustomer);

        //<editor-fold defaultstate="collapsed" desc="Interval dates">                        
        lblFromDate = new JLabel();
        lblFromDate.setText(res.getString("lblFromDate_Text"));
        dfFromDate = new JABSDateField();
        dfFromDate.setNotNull(true);
        dfFromDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        lblToDate = new JLabel();
        lblToDate.setText(res.getString("lblTo_Text"));
        dfToDate = new JABSDateField();
        dfToDate.setNotNull(true);
        dfToDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
       
       //</editor-fold>
        
           //<editor-fold defaultstate="collapsed" desc="Main Panel Layout">
       mainPanel = new ABSGridBagPanel();
       
       // The customer field spans several cells of the first row; both dates and their labels
       // share the second row.
       mainPanel.addComponent(lblCustomer, 1, 1);
       mainPanel.addComponent(srfCustomer, 1, 2, 3, 1);
      
       mainPanel.addComponent(lblFromDate, 2, 1);
       mainPanel.addComponent(dfFromDate, 2, 2, 1, 1);
       mainPanel.addComponent(lblToDate, 2, 3);
       mainPanel.addComponent(dfToDate, 2, 4, 1, 1);
       //</editor-fold>

       
        fillDefaults();        
    }
    
    public boolean actionOk()
    {
        // With none of the four modules no export is possible, so the dialog reports this and
        // stays open.
        if (!useModuleEditFakt && !useModuleEditFaktVolvo && !useModuleEditFaktStd && !useModuleEdiFakt ) {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgCannotExport"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // customer master account selected
        if (srfCustomer.getSelectedCustomer() == null) {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgCustomer"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        Customer cust = srfCustomer.getSelectedCustomer();
        
        // Reloads the customer's minimal data by id so that the checks below use the server's
        // values; if that fails, it is only logged and the search field's object is used.
        try { cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfo(cust.getID()); } catch (Exception e) {ExceptionHandler.handleWithLogOnly(e, "");}

        // Mirrors the search filter. With EDIFAKTVOLVO alone the search is not narrowed, yet a
        // customer whose payment type is not 4 is still rejected in the second branch. With both
        // EDIFAKTLGR and EDIFAKTVOLVO, a customer with ediMethod 0 and payment type 4 passes,
        // because the first two branches exclude that combination and the third needs both tests
        // to fail.
        if (useModuleEditFakt && !useModuleEditFaktVolvo && cust.getEdiMethod()==0) 
        {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgCustomerNotEdiFacktLgr"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } 
        else if(!useModuleEditFakt && useModuleEditFaktVolvo && 
                cust.getPaymentType()!= 4)
        {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgCustomerNotEdiFacktVolvo"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } 
        else if (useModuleEditFakt && useModuleEditFaktVolvo
                && (cust.getEdiMethod()==0 && cust.getPaymentType()!=4)) 
        {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgCustomerNotEdiFacktLgrAndVolvo"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
     
        // Number and id are taken from the reloaded customer when the reload succeeded.
        long customerNo = cust.getNumber();
        long masterAccntID = cust.getID();

        // check interval period
        if (dfFromDate.getDate() == null) 
        {
            JOptionPane.showMessageDialog(this,
                res.getString("msgMinDate"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (dfToDate.getDate() == null) 
        {
            JOptionPane.showMessageDialog(this,
                res.getString("msgMaxDate"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        java.sql.Date fromDate = dfFromDate.getSQLDate();
        java.sql.Date toDate = dfToDate.getSQLDate();        
        // Equal dates pass, so a one-day range is allowed; a from date one day after the to date
        // gives compareTo > 0 and is rejected.
        if (fromDate.compareTo(toDate) > 0)
        {
              JOptionPane.showMessageDialog(this,
                res.getString("msgMaxDate1"),
                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
     
        try 
        {
            // start() returns at once, so true means the export thread was started, not that the
            // export has finished.
            new MyThread(this, customerNo, masterAccntID, fromDate, toDate).start();
        
        } catch (Exception e) 
        {
            // Only a failure to create or start the thread ends up here.
            ExceptionHandler.handle(e);
            return false;
        }
        return true;
    }
}
