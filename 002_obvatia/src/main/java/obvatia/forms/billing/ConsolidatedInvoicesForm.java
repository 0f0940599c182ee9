package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSReportFormSelectionDialog;
import obvatia.forms.customer.ClusterComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.newprintingengine.AbstractPrintBatch;
import obvatia.newprintingengine.OnePrintJobBatch;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Listens only to its own controls: property changes from both radio groups and the exclude check
 * box, actions from the frequency combo and the from-customer field, item changes from the cluster
 * combo and the test-date box, and typed keys in the from invoice number field.
 */
public class ConsolidatedInvoicesForm extends ABSReportFormSelectionDialog implements PropertyChangeListener, ActionListener, KeyListener, ItemListener
{
	/**
	 * Assigned only in initializeMainPanel, so the constructor and every listener depend on that
	 * method having run first.
	 */
	private ABSResourceBundle res;

	public static final String TAB = "\t";

	public static final String SPACE = " ";

	/**
	 * Progress dialog for the printing stage only. It is created inside printConsolidatedInvoices
	 * and set back to null in its finally block, and it is separate from the generation dialog
	 * owned by MyThread.
	 */
	private JGenerationProgress progressDlg2;

	private JLabel lblInvoiceBU;

	private JABSRedisplayField txtBusinessUnit;

	private JLabel lblAction;

	/**
	 * Value 1 is a generate/print/finalize run and value 2 is a reprint; most of the enabling
	 * rules in propertyChange and the arguments in MyThread test this value.
	 */
	private ABSRBBtnGroup btnGroupAction;

	private JABSCheckBox cbUseInvoiceCopies;
        /**
         * Created only when the week-statistics module is present, so every read of it is guarded
         * by hasWeekStatistics.
         */
        private JABSCheckBox cbFillWeekStatistics;
        /**
         * Options 1 and 2. The buttons are laid out only when hasDownPayments is true, but
         * MyThread always sends whether option 2 is selected, and fillDefaults sets option 1.
         */
        private ABSRBBtnGroup btnGroupDownPayments;

	private JABSFaddingLabel lblInvoiceSelection;

	private JABSFaddingLabel lblMiscellaneousSelection;

	private JLabel lblSelectInvoicesBy;

	/**
	 * Selection mode 1 is by cluster, 2 by frequency and customer range, 3 by invoice number and
	 * date; propertyChange offers option 3 only on reprint.
	 */
	private ABSRBBtnGroup btnGroupSelectInvoicesBy;
	
	/**
	 * Usable only in selection mode 2. When it is ticked during action 1, the customer search gets
	 * an extra cluster_id condition and the min/max lookups get true as their exclude flag.
	 */
	private JABSCheckBox cbExcludeCustInACluster;

	private JLabel lblConsolidatedInvoiceDate;

	/**
	 * Enabled and set to today only for action 1. MyThread sends its date as the consolidation
	 * date except on reprint.
	 */
	private JABSDateField dfConsolidatedInvoiceDate;

	private JLabel lblCluster;

	private ClusterComboBox cmbCluster;

	private JLabel lblForFrequency;

	private InvoiceFrequencyComboBox cmbFrequency;

	private JLabel lblFromCustomer;

	private JABSCustomerSearchField srfFromCustomer;

	private JLabel lblToCustomer;

	private JABSCustomerSearchField srfToCustomer;

	private JLabel lblFromInvoiceNumber;

	private JABSNumberTextField dfFromInvoiceNumber;

	private JLabel lblToInvoiceNumber;

	private JABSNumberTextField dfToInvoiceNumber;

	private JLabel lblFromInvoiceDate;

	private JABSDateField dfFromInvoiceDate;

	/**
	 * Display paired with dfFromInvoiceDate through setRedisplayFor; on reprint MyThread takes the
	 * consolidation date from this field.
	 */
	private JABSRedisplayDate txtFromInvoiceDate;

	private JLabel lblToInvoiceDate;

	private JABSDateField dfToInvoiceDate;

	private JABSRedisplayDate txtToInvoiceDate;

	private JABSCheckBox cbPrintAppendixes;

	private JABSCheckBox cbAppendixCopies;

        private JABSCheckBox cbTestDate;

	private JABSDateField dfTestInvoiceDate;

	private JABSCheckBox cbPrintSeparator;

	private JABSCheckBox cbPrintInvoices;

	private JABSCheckBox cbIncludeExternalInvoices;

	private JABSCheckBox cbIncludePayByCustomerInvoices;

	/**
	 * Lowest customer loaded by refreshCustomerSearchFields. actionPerformed compares the from
	 * customer with it by ID before copying into the to field.
	 */
	private Customer minCustomer;

	/**
	 * Value of the PRINTSEPARATORSHEET setting; it preselects the separator box whenever print
	 * invoices is selected.
	 */
	boolean printSeparatorSheet;
	
	/**
	 * True when PRINTSEPARATORSHEET is not used as a default; the separator box then stays
	 * disabled in checkPrintInvoices.
	 */
	boolean printSeparatorSheetIsFixed;
	
	/**
	 * From FINALIZEZEROAMTINVOICES; when true, list entries whose pay-this amount is 0 are removed
	 * before printing.
	 */
	boolean bFinalizeZeroAmount;

	/**
	 * Passed negated as the last argument of both min/max customer lookups.
	 */
	boolean checkInvoiceBU;

	/**
	 * Set from the EXPORTTOCSV module check during each printing run. Together with a session
	 * number other than -1 it triggers the CSV export after the loop.
	 */
	boolean useExportToCSV;
        
        /**
         * Decides whether cbFillWeekStatistics exists and is laid out.
         */
        boolean hasWeekStatistics;
        
        /**
         * Week statistics are offered only for action 1 and only when this setting is true.
         */
        boolean useTurnoverGroup;

	/**
	 * res and the search fields are assigned nowhere but initializeMainPanel, so they must be set
	 * by the time super(f) returns. The customer filters start empty, and fillDefaults sets the
	 * first visible state.
	 */
	public ConsolidatedInvoicesForm(Frame f) throws Exception
	{
            super(f);
            setTitle(res.getString("Consolidated_Invoices"));
            srfFromCustomer.setAdditionalSelectionCriteria(null);
            srfToCustomer.setAdditionalSelectionCriteria(null);
            fillDefaults();
	}

	/**
	 * Runs two independent checks: first a change of the action group, then either a change of the
	 * selection mode or of the exclude box. Each branch re-derives enabled states and clears the
	 * values of controls that become disabled, so MyThread does not send stale input from them.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
            // Every action change clears the invoice-copies box and recomputes dates, the customer
            // range, the print state and week statistics.
            if (evt.getSource() == btnGroupAction)
            {
                // Clear the use-invoice-copies check box
                cbUseInvoiceCopies.setSelected(false);
                
                // Invoice number and date selection (option 3) can be chosen only on reprint.
                btnGroupSelectInvoicesBy.setOptionEnabled(3, btnGroupAction.getSelectedValue() == 2);
                dfConsolidatedInvoiceDate.setEnabled(btnGroupAction.getSelectedValue() == 1);
                // A finalize run forces selection by cluster.
                if (btnGroupAction.getSelectedValue() == 1)
                {
                    btnGroupSelectInvoicesBy.setSelectedValue(1);
                }
                // The consolidated date follows its enabled state: today for action 1 and null for
                // a reprint.
                if (dfConsolidatedInvoiceDate.isEnabled())
                {
                	dfConsolidatedInvoiceDate.setDate(new java.sql.Date(System.currentTimeMillis()));
                } else
                {
                	dfConsolidatedInvoiceDate.setDate(null);
                }
                
                // On reprint the from invoice date becomes editable, because MyThread uses it as
                // the consolidation date there.
                dfFromInvoiceDate.setEnabled(btnGroupAction.getSelectedValue() == 2);
                
                // The cluster condition in the customer search depends on the action, so the range
                // is reloaded after each action change.
                refreshCustomerSearchFields();

                if (btnGroupAction.getSelectedValue() == 1)
                {
                	//By that case "finalize" allow printing or not, show set
                	cbPrintInvoices.setEnabled(true);
                	cbPrintInvoices.setSelected(true);
                	
                	// Check if the print of invoice should be enabled.
                	if (srfFromCustomer.getSelectedCustomer()!=null && srfToCustomer.getSelectedCustomer()!=null && 
                			srfFromCustomer.getSelectedCustomer().equals(srfToCustomer.getSelectedCustomer()) )
                	{
                		// Only applies when the range holds one customer (from equals to). If the
                		// billing info is not already on the customer it is loaded from the
                		// server; a failed load is reported and leaves cbi null, which keeps the
                		// box enabled.
                		Customer c= srfFromCustomer.getSelectedCustomer();
                		CustomerBillingInfo cbi = c.getCustomerBillingInfo();
                		if (cbi==null)
                		{
                			try{
                				cbi = (CustomerBillingInfo) (Object) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(c.getID(), CustomerBillingInfo.class);
                			} catch (Exception ex){ExceptionHandler.handle(ex);}
                		}
                		// Only the enabled state changes, and the box stays ticked from the line
                		// above; any value other than 1 disables it.
                		if (cbi != null && cbi.getPrintInvoice()!=1)
                		{
                			// When valid info found and print invoice equals No, disable
                			cbPrintInvoices.setEnabled(false);
                		}
                	}
                }else
                {
                	//if process isn't "finalize" then it is set, allow "not printing" invoice
                	cbPrintInvoices.setEnabled(false);
                	cbPrintInvoices.setSelected(true);  //forced, for below validation
                }
            
                // Week Statistics
                if (this.hasWeekStatistics)
                {
                    // Offered and preselected only for a finalize run with the turnover group
                    // setting; for example, switching to action 2 clears and disables it.
                    cbFillWeekStatistics.setEnabled(btnGroupAction.getSelectedValue() == 1 && this.useTurnoverGroup);
                    cbFillWeekStatistics.setSelected(btnGroupAction.getSelectedValue() == 1 && this.useTurnoverGroup);
                }
                // Reapplies the appendix, separator and external-invoice rules for the print state
                // forced above.
                checkPrintInvoices(cbPrintInvoices.isSelected());
            }
            if (evt.getSource() == btnGroupSelectInvoicesBy)
            {
                // Mode 1 uses only the cluster, modes 2 and 3 use the customer range, and mode 3
                // adds invoice numbers and a date range.
                cmbCluster.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue() == 1);
                cmbFrequency.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue() == 2);
                srfFromCustomer.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue() != 1);
                srfToCustomer.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue() != 1);
                dfFromInvoiceNumber.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue() == 3);
                dfToInvoiceNumber.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue() == 3);
                
                // The from date is also needed on reprint in any mode, since it supplies the
                // consolidation date; the to date is needed only in mode 3.
                boolean bEnabled = btnGroupSelectInvoicesBy.getSelectedValue() == 3 || btnGroupAction.getSelectedValue() == 2;
                
                dfFromInvoiceDate.setEnabled (bEnabled);
                
                dfToInvoiceDate.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue() == 3);
                // From here on, the values of controls that were just disabled are cleared so
                // their old input is not passed to MyThread.
                if (!cmbCluster.isEnabled())
            	{
            		cmbCluster.setSelectedItem (null);
            	}
                if (!cmbFrequency.isEnabled())
                {
                	// Leaving frequency mode also drops the frequency filter from both customer
                	// fields.
                	cmbFrequency.setSelectedItem (null);
                    // If we are not selecting by Frequency, then we shouldn't have any filter on Customers
                    srfFromCustomer.setAdditionalSelectionCriteria(null);
                    srfToCustomer.setAdditionalSelectionCriteria(null);
                }
                if (!srfFromCustomer.isEnabled())
            	{
                	// In mode 1 the customer fields are disabled and emptied, so MyThread sends -1
                	// for both customer numbers.
                	srfFromCustomer.setPersistentObject(null);
                	srfToCustomer.setPersistentObject(null);
            	}
                if (!dfFromInvoiceNumber.isEnabled())
            	{
                	dfFromInvoiceNumber.setText("");
                	dfToInvoiceNumber.setText("");
            	}
                if (!dfFromInvoiceDate.isEnabled())
            	{
                	dfFromInvoiceDate.setDate((java.sql.Date)null);
                	txtFromInvoiceDate.setText(null);
                	dfToInvoiceDate.setDate((java.sql.Date)null);
                	txtToInvoiceDate.setText(null);
            	}
                else
                {
                	// Enabled date fields are reset to today on every mode change, and earlier
                	// input is overwritten.
                	java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
                	
                	dfFromInvoiceDate.setDate(date);
                	dfToInvoiceDate.setDate(date);
                }

				//enable checkbox for selection if Frequency is choosen
				cbExcludeCustInACluster.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue()==2);
				// The exclude flag is cleared whenever the mode is anything other than 2.
				if (btnGroupSelectInvoicesBy.getSelectedValue()!=2) cbExcludeCustInACluster.setSelected(false);               	
            }
            //if checkbox degrupation is set then enable/disable frequency|customer locks
            //and if we rollback than select only consolidated invoices for that/those customer in frequency
            else if (evt.getSource()==cbExcludeCustInACluster)
            {
               	// Re-evaluates the frequency combo for the current mode. Outside mode 2 the
               	// frequency and the customer filters are cleared before the range is reloaded.
               	cmbFrequency.setEnabled(btnGroupSelectInvoicesBy.getSelectedValue() == 2);
                if (!cmbFrequency.isEnabled())
                {
                	cmbFrequency.setSelectedItem(null);
                   	srfFromCustomer.setAdditionalSelectionCriteria(null);
                    srfToCustomer.setAdditionalSelectionCriteria(null);
                }
                // Reloads the range with or without the cluster condition, following the new state
                // of the box.
                refreshCustomerSearchFields();
            }
	}

	/**
	 * Rebuilds the customer filter from the selected frequency and reloads the range bounds from
	 * the server. With no frequency, both filters are removed and the customers already shown
	 * stay. Otherwise one criteria object is shared by both fields, and the from and to fields
	 * receive the lowest and highest matching customer for the current business unit.
	 */
	protected void refreshCustomerSearchFields()
	{
            InvoiceFrequency invoiceFrequency = (InvoiceFrequency) cmbFrequency.getSelectedItem();
            if (invoiceFrequency == null)
            {
                srfFromCustomer.setAdditionalSelectionCriteria(null);
        		srfToCustomer.setAdditionalSelectionCriteria(null);
                return;
            }
            // exclude customers included in clusters
            boolean excludeCustomersInACluster =  cbExcludeCustInACluster.isSelected();
        	SelectionCriteria sc = new SelectionCriteria();
        	// Restricts both search fields to customers with the selected invoice frequency.
        	sc.addCondition("invoicefrequency", 1, invoiceFrequency.getID(), 9);
            // Applicable only when showing all customers (not just the ones within clusters)
        	if (excludeCustomersInACluster && this.btnGroupAction.getSelectedValue() == 1) {
                    // Added only for a finalize run with the exclude box ticked; the same two-part
                    // test is repeated in both server lookups below.
                    sc.addCondition("cluster_id", 13, null, 9);
                }

                srfFromCustomer.setAdditionalSelectionCriteria(sc);
        	srfToCustomer.setAdditionalSelectionCriteria(sc);
        	//setMinMax
        	try
        	{
                    // If the max lookup throws after the min lookup succeeded, the from field and
                    // minCustomer are already updated while the to field keeps its previous
                    // customer; the error is only reported.
                    srfFromCustomer.setPersistentObject(ProxyAppServer.getInstance().getCustomerMgr().getMinInvConsolidatedCustomer(
                            ABSSettings.getCurrentBusinessUnit().getID(), invoiceFrequency.getID(), excludeCustomersInACluster && this.btnGroupAction.getSelectedValue() == 1, !checkInvoiceBU));
                    // While the from field holds this customer, actionPerformed leaves the to
                    // field unchanged.
                    minCustomer = srfFromCustomer.getSelectedCustomer();   //keep min
                    srfToCustomer.setPersistentObject(ProxyAppServer.getInstance().getCustomerMgr().getMaxInvConsolidatedCustomer(
                            ABSSettings.getCurrentBusinessUnit().getID(), invoiceFrequency.getID(), excludeCustomersInACluster && this.btnGroupAction.getSelectedValue() == 1, !checkInvoiceBU));
        	}catch (Exception ex)
        	{
                    ExceptionHandler.handle(ex); 
        	}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
        // Base handling runs first for every event; then only frequency and from-customer events
        // are handled here.
        super.actionPerformed(e);
        if (e.getSource() == cmbFrequency)
        {
            // A cleared frequency empties both customer fields and their filters; a chosen one
            // reloads the filters and the range through refreshCustomerSearchFields.
            InvoiceFrequency invoiceFrequency = (InvoiceFrequency) cmbFrequency.getSelectedItem();
            if (invoiceFrequency == null)
            {
                //no frequency selected, reset all customer values
                srfFromCustomer.setPersistentObject (null);
                srfToCustomer.setPersistentObject (null);
                srfFromCustomer.setAdditionalSelectionCriteria(null);
                srfToCustomer.setAdditionalSelectionCriteria(null);
            }
            else
            {
                refreshCustomerSearchFields();
            } 
        }
        
        //a changed from-customer is copied to the to-customer
        if (e.getSource() == srfFromCustomer)
        {
        	Customer selCustomer = srfFromCustomer.getSelectedCustomer();
        	// Copies the from customer into the to field unless it has the ID of the minimum
        	// loaded earlier. Example: the range loads as A to Z and the user picks C as from, so
        	// to becomes C; picking A again leaves Z. When no minimum has been loaded yet, nothing
        	// is copied.
        	if (selCustomer!=null && minCustomer!=null && minCustomer.getID()!=selCustomer.getID()) srfToCustomer.setPersistentObject(selCustomer);
        }
       
    }


	/**
	 * Mirrors the from invoice number into the to field while typing by appending the typed
	 * character to the from text. For example, if from holds 12 and 3 is typed, to becomes 123.
	 * Any edit made to the to field is overwritten by the next key typed in the from field.
	 */
	public void keyTyped(KeyEvent e)
    {
        //synchronize
        if(e.getSource()==dfFromInvoiceNumber)
        {
            dfToInvoiceNumber.setText(dfFromInvoiceNumber.getText() + e.getKeyChar());
        }
    }

	public void keyPressed(KeyEvent e)
    {
    }

	public void keyReleased(KeyEvent e)
    {
    }
	
	 /**
	  * Selecting a cluster sets the frequency combo to that cluster's frequency, and clearing the
	  * cluster clears the frequency as well.
	  */
	 public void itemStateChanged(ItemEvent e)
     {
         if(e.getSource() == cmbCluster)
         {
            Cluster cluster = (Cluster)cmbCluster.getSelectedItem();
            if(cluster==null)
            {
                cmbFrequency.setSelectedItem(null);
            }else
            {
                cmbFrequency.setSelectedItem(cluster.getInvoiceFrequency());
            }
         }
         if (e.getSource() == cbTestDate)
         {
        	 // Ticking the test-date box enables its date field, and unticking it empties the
        	 // field; MyThread always passes this field's date, ticked or not.
        	 dfTestInvoiceDate.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        	 if (e.getStateChange() == ItemEvent.DESELECTED)
        	 {
        		 dfTestInvoiceDate.setDate(null);
        	 }
         }

     }
	 
	 /**
	  * Derives the printing-related boxes from whether invoices are printed. The appendix box is
	  * always cleared and is enabled only when printing. The separator is preselected from
	  * PRINTSEPARATORSHEET when printing and is editable only if that setting is not fixed.
	  * Example: printing on, setting true and not fixed gives a ticked and enabled separator;
	  * printing off clears and disables both boxes.
	  */
	 private void checkPrintInvoices(boolean isSelected)
	 {
		 cbPrintAppendixes.setEnabled(isSelected);
		 cbPrintAppendixes.setSelected(false);
		 // The appendix box was just cleared, so this always clears and disables the
		 // appendix-copies box.
		 checkAppendixCopies();
		 cbPrintSeparator.setSelected((isSelected && printSeparatorSheet));

		 if (!printSeparatorSheetIsFixed && isSelected) cbPrintSeparator.setEnabled(true);
		 else cbPrintSeparator.setEnabled(false); 

		 // Only the hasExtInvoicesStralfors and hasExportInvoicesItella checks reset the external
		 // boxes here, and each check is a server call. The external box is enabled whatever the
		 // print state, while the pay-by-customer box is enabled only when printing.
		 if (hasExtInvoicesStralfors() || hasExportInvoicesItella())
		 {	  
                cbIncludeExternalInvoices.setEnabled(true);
                cbIncludeExternalInvoices.setSelected(false);
                cbIncludePayByCustomerInvoices.setEnabled(isSelected);
                cbIncludePayByCustomerInvoices.setSelected(false);
		 }
	 }

	/**
	 * Always clears the copies box. It becomes editable only while both the appendix box and the
	 * invoice-copies box are ticked. Both of those boxes call this from their listeners.
	 */
	private void checkAppendixCopies()
	{
            cbAppendixCopies.setSelected(false);
            if (cbPrintAppendixes.isSelected() && cbUseInvoiceCopies.isSelected())
            {
                cbAppendixCopies.setEnabled(true);
            } else
            {
                cbAppendixCopies.setEnabled(false);
            }
	}

	private void fillDefaults()
	{

            getDialogName();
            txtBusinessUnit.setText(ABSSettings.getCurrentBusinessUnit().getCode(), ABSSettings.getCurrentBusinessUnit().getDescription());
            // Initial state: business unit shown, action 1, down-payment option 1 and selection by
            // cluster, with no frequency chosen and so an empty customer range.
            btnGroupAction.setSelectedValue(1);
            cbUseInvoiceCopies.setSelected(false);
            btnGroupDownPayments.setSelectedValue(1);
            btnGroupSelectInvoicesBy.setSelectedValue(1);
            cmbCluster.refresh();
            cmbFrequency.refresh(ABSSettings.getCurrentBusinessUnit(), 1, false, true);
            cmbFrequency.setSelectedItem(null);
            // Runs before checkPrintInvoices, which clears the appendix box again and recomputes
            // the appendix-copies, separator and external boxes from the print-invoices state.
            cbPrintAppendixes.setSelected(true);
            checkAppendixCopies();

            // The test date starts empty and disabled, matching the unticked test-date box.
            dfTestInvoiceDate.setDate(null);
            dfTestInvoiceDate.setEnabled(false);
            checkPrintInvoices(cbPrintInvoices.isSelected());
            // The external boxes are cleared last, after checkPrintInvoices may have changed them.
            cbIncludeExternalInvoices.setSelected(false);
            cbIncludePayByCustomerInvoices.setSelected(false);
	}
        
	/**
	 * Returns false on a validation error or when a finalize run is not confirmed. Otherwise the
	 * work is handed to a MyThread, and true is returned even when its constructor throws; that
	 * failure only shows an error dialog.
	 */
	public boolean actionOk()
	{
            if (!validateSelections())
            {
                return false;
            }
            if (btnGroupAction.getSelectedValue() == 1)
            {
                // 0 is JOptionPane.YES_OPTION, so any other answer cancels, including closing the
                // question dialog.
                if (0 != JOptionPane.showConfirmDialog(this, res.getString("Are_you_sure_you_want"), res.getString("Question"), JOptionPane.YES_NO_OPTION))
                    return false;
            }

            try
            {
                //start process
                new MyThread().start();
            } catch (Exception ex)
            {
                ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_start_process_"));
            }
            return true;
	}
	
	// Compares two printer names for equality, accounting for null values.
	private boolean isSamePrinter(String printer1, String printer2)
	{
		// Compares case-insensitively, so "HP1" and "hp1" match. null matches only null, so a
		// report with no configured printer pairs only with other reports that have none.
		return (printer1 == null && printer2 == null) || 
			 (printer1 != null && printer1.equalsIgnoreCase(printer2));
	}
	
	/**
	 * Consumes the list in place. Each pass takes the head as a header, prints or exports it with
	 * its appendixes, then handles and removes the waiting entries whose parent ID equals that
	 * header's ID. exportWhilePrinting is true for a finalize run, and it or a reprint makes each
	 * header's export info load. A cancellation ends the run with a warning; other exceptions are
	 * reported and close the dialog; the finally block always ends the batch and the progress
	 * process.
	 */
	private void printConsolidatedInvoices(ArrayList invoices, boolean exportWhilePrinting,
		boolean separatorSheet, boolean printInvoices, boolean printAppendixes)
	{
		// Holds either the shared multi-printer batch or, in single-job mode, the batch of the
		// current header; the finally block ends whichever it holds last.
		AbstractPrintBatch batch = null;
		ReportEngineNew ren = null;
		try
		{
			// See if all report printouts will be sent to the same printer; this will influence the way we
			// are going to print.
			boolean useOnePrinterJob = false;
			String printerForOnePrinterJob = null;

			LinkedHashSet<String> printers = new LinkedHashSet<String>();
			String printer1;
			printer1 = PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices", "Invoice.rpt", ABSSettings.getWorkstationSettings());
			
			// Starts true and is narrowed by comparing the printer of each further report with the
			// invoice printer.
			useOnePrinterJob = true;

            // Appendix printers are compared only when appendixes are printed, the separator
            // printer only when separator sheets are, and the cover page always. Example:
            // Invoice.rpt on P1 and Separator.rpt on P2 with separatorSheet true turns single-job
            // mode off; with separatorSheet false it stays on.
            if (useOnePrinterJob && printAppendixes)
            {
                String printer2 = PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices","AppendixAcceptGiro_CH.rpt", ABSSettings.getWorkstationSettings());

                useOnePrinterJob = useOnePrinterJob && isSamePrinter(printer1, printer2);
				
				String printer3 = PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices","Appendixes.rpt", ABSSettings.getWorkstationSettings());
				
				useOnePrinterJob = useOnePrinterJob && isSamePrinter(printer1, printer3);
				if (!useOnePrinterJob)
				{
					logger.debug("One single printer job cannot be used since different printer configurations exists: \n" + ((printer1 != null) ? "Invoice printer: " + printer1 + "\n" : "") + ((printer2 != null) ? "AppendixAcceptGiro printer: " + printer2 + "\n" : "") + ((printer3 != null) ? "Appendixes.rpt printer: " + printer3 + "\n" : ""));
				}
			}
			if (useOnePrinterJob && separatorSheet)
			{
				String printer4 = PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices", "Separator.rpt", ABSSettings.getWorkstationSettings());
				
				useOnePrinterJob = useOnePrinterJob && isSamePrinter(printer1, printer4);
				if (!useOnePrinterJob)
				{
					logger.debug("One single printer job cannot be used since different printer configurations exists: \n" + ((printer1 != null) ? "Invoice printer: " + printer1 + "\n" : "") + ((printer4 != null) ? "Separator printer: " + printer4 + "\n" : ""));
				}
			}

			if(useOnePrinterJob){
				String printer5 = PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices","InvoiceCoverPage.rpt", ABSSettings.getWorkstationSettings());
				useOnePrinterJob = useOnePrinterJob && isSamePrinter(printer1, printer5);
				if (!useOnePrinterJob)
				{
					logger.debug("One single printer job cannot be used since different printer configurations exists: \n" + ((printer1 != null) ? "Invoice printer: " + printer1 + "\n" : "") + ((printer5 != null) ? "CoverPage printer: " + printer5 + "\n" : ""));
				}
			}
			
			if (useOnePrinterJob)
			{
				logger.debug("One single printer job will be used" + ((printer1 != null) ? " for printer " + printer1 : ""));
			}

			// In single-job mode every header's batch targets the invoice printer.
			printerForOnePrinterJob = printer1;
			
			// A null list returns before any dialog or batch exists; the finally block still runs.
			if (invoices == null)
			{
				return;
			}

			progressDlg2 = new JGenerationProgress(res.getString("titlePrintingInvocies"), false, true, true);
			progressDlg2.setSize(600, 300);
			// Sized to the number of list entries at this point, headers and children together.
			progressDlg2.setNoOfUnitsBar(invoices.size());
			progressDlg2.setVisible(true);
			progressDlg2.startProcess();

			// When the printouts don't go to one printer job, one batch covers the printers of all reports.
			if (!useOnePrinterJob)
			{
				// The set keeps insertion order and drops duplicate names, so a printer shared by
				// several reports joins the batch once; the workstation's default printer is added
				// too.
				printers.add(PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices", "Invoice.rpt", ABSSettings.getWorkstationSettings()));
				printers.add(PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices","AppendixAcceptGiro_CH.rpt", ABSSettings.getWorkstationSettings()));
				printers.add(PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices","Appendixes.rpt", ABSSettings.getWorkstationSettings()));
				printers.add(PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices","Separator.rpt", ABSSettings.getWorkstationSettings()));
			
				printers.add(PrintingEngineManager.getPrinterNameForReport("ConsolidatedInvoices","InvoiceCoverPage.rpt", ABSSettings.getWorkstationSettings()));
				printers.add(PrintingEngineManager.getInstance().getDefaultPrinterName());

				batch = PrintingEngineManager.getInstance().startBatch(printers);
			}
			
			//zero pay amount invoices are not printed
			if (bFinalizeZeroAmount)
			{
				Iterator itIH = invoices.iterator();
				while (itIH.hasNext())
				{
					InvoiceHeader ih = (InvoiceHeader)itIH.next();
					// Removal goes through the iterator, which is the only way to remove entries
					// while iterating without a ConcurrentModificationException.
					if (ih.getPayThisAmount()==0) itIH.remove();
				}
			}
			
                        // Only go deeper if needed at all
                        if ((!printInvoices) && (!exportWhilePrinting)) return;
                        
			//check for the CSV export module
			try
			{
			    // Checked on every run; if the check throws, useExportToCSV keeps its value from
			    // the previous run.
			    useExportToCSV = ((Boolean)ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTTOCSV")).booleanValue();
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}

			// -1 means no CSV session. It stays -1 when the module is off or the call fails, and
			// then the CSV export after the loop is skipped.
			long csvExportSessionNo = -1;
			if (useExportToCSV)
			{
				try
				{
						csvExportSessionNo = ProxyAppServer.getInstance().getBillingMgr().getCsvExportSessionNo();
				}catch (Exception ex){ExceptionHandler.handle(ex);}
			}

			// Each pass removes at least the head, so the loop ends; children matched under a
			// header are removed within the same pass.
			while(invoices.size() > 0) {               //till all are printed

				// One report engine per header. In shared mode it is bound to the batch created
				// above; in single-job mode it is rebound just below.
				ren = new ReportEngineNew("ConsolidatedInvoices");

				ren.setPrintBatch(batch);

				if (useOnePrinterJob)
				{
					// Use one single printer job so all printouts for this customer will be on a single sequence.
					// The printout will be paused till the processing has been finished and then send to printer.
					batch = PrintingEngineManager.getInstance().startOnePrintJobBatch(printerForOnePrinterJob, "ConsolidatedInvoices");
					ren.setPrintBatch(batch);
				}
				
				InvoiceHeader ih = (InvoiceHeader)invoices.get(0);      //get first to print
				invoices.remove(0);                                     //remove for not printing again

                                
                                boolean exportToPDF = false;
                                boolean sendInvoiceByEmail = false;
                                boolean sendInvoiceByFax = false;
                                
                                // on reprint the export info is loaded as well
                                boolean actionIsReprint = (btnGroupAction.getSelectedValue() == 2);
                                
                                if (exportWhilePrinting || actionIsReprint)
                                {
                        	            // The header is replaced by the server's export view, and
                        	            // all later checks use this object. exportToPDF and the
                        	            // email and fax flags stay false unless this load happens.
                        	            ih = ((InvoiceHeader)ProxyAppServer.getInstance().getBillingMgr().getInvoiceInfoForExport (ih));
                		                exportToPDF = ih.allowableFor().contains(InvoiceHeader.ALLOWABLE_FOR.exportToPdf);
                		                sendInvoiceByEmail = ih.getDebtor().getCustomerBillingInfo().isSendInvoiceByEmail();
                		                sendInvoiceByFax = ih.getDebtor().getCustomerBillingInfo().isSendInvoiceByFax();
                                }
		               
                                // Marks a header that may not be printed; it can still be
                                // exported.
                                boolean skipInvoice = !ih.allowableFor().contains(InvoiceHeader.ALLOWABLE_FOR.printInvoices);
                                // Reduces to: no PDF export, and either print invoices unticked or
                                // printing not allowed for this header. Example: print ticked,
                                // header not printable, PDF allowed leads to export, not a skip. A
                                // skipped header's children stay in the list and are later taken
                                // as heads themselves.
                                if (!(cbPrintInvoices.isSelected() || exportToPDF) || (cbPrintInvoices.isSelected() && skipInvoice && !exportToPDF))
                                {
                                    progressDlg2.setMessage(res.getString("msgInvoiceSkippedForPrintAndExport"));
                                    if(progressDlg2.isProcessCancelled()) throw new ProcessCancelledException();
                                    continue;
                                }
                                
                                // No output for this header: only the progress moves, and its
                                // children remain in the list.
                                if (!printInvoices && !exportToPDF) {
                                    progressDlg2.incrementBar();    //update progress bar
                                    if(progressDlg2.isProcessCancelled()) throw new ProcessCancelledException();
                                } else {
                                    // The message says printing only when the header is actually
                                    // printed; an export-only header shows the export text.
                                    progressDlg2.setMessage((printInvoices && (!skipInvoice) ? res.getString("msgPrintingInvoice") : res.getString("msgExportingInvoice")) + " " + ih.getInvoiceNumber());

                                    progressDlg2.incrementBar();    //update progress bar
                                    if(progressDlg2.isProcessCancelled()) throw new ProcessCancelledException();

                                    String languageCode = null;

                                    //get language and copies that are needed for the report
                                    Customer cust = (Customer)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(ih.getCustomer().getID(),Customer.class);
                                    if(cust.getLanguage()!=null){
                                            Language lang = (Language)(Object)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getLanguage().getID(), Language.class);
                                            languageCode   = lang.getCode();
                                    }else{
                                            languageCode   = ABSSettings.getCurrentLanguage().getCode();
                                    }
                                                                     
                                    // Example: with copies on and the customer set to 3, the count
                                    // is 3; 0 or a negative value gives 1. The count reaches only
                                    // the child appendix calls, while the header report gets the
                                    // copies flag.
                                    int copies = 1;                         //invoice copy
                                    if(cbUseInvoiceCopies.isSelected()){    //include copy number?
                                            copies = ih.getCustomer().getInvoiceCopies();
                                            if(copies <= 0) copies = 1;
                                    }

                                    ArrayList consAppendixes = null;

                                    // Check if he needs to print appendixes
                                    // Invoices with zero amount are included
                                    if ((printAppendixes || exportToPDF) && ih.getPayThisAmount() >= 0)
                                    {
                                        // consolidated appendixes
                                        consAppendixes = ProxyAppServer.getInstance().getBillingMgr().getAppendixesToPrintForInvoice(ih.getID(), 18, (btnGroupAction.getSelectedValue() == 2), false);

                                        // A second appendix list, filtered by report type, is
                                        // appended only when both lists are non-null; if the first
                                        // call returns null, the second list is dropped too. Both
                                        // are loaded only for a pay amount of 0 or more and only
                                        // when printing appendixes or exporting PDF.
                                        SelectionCriteria sc = new SelectionCriteria();
                                        sc.addCondition("reporttype", 1, Integer.valueOf(2), 9);
                                        ArrayList consAppendixesCSV = ProxyAppServer.getInstance().getBillingMgr().getAppendixesToPrintForInvoiceWithSC(ih.getID(),sc,(btnGroupAction.getSelectedValue() == 2), false, false);
                                        
                                        if(consAppendixes!=null && consAppendixesCSV!=null){ 
                                            consAppendixes.addAll(consAppendixesCSV);
                                        }
                                    }

                                    //print separator rpt
                                    if(separatorSheet) {
                                        // The separator is queued in the same engine ahead of the
                                        // header, so in single-job mode it comes first in the
                                        // output.
                                        new PrintInvoiceReportNew("ConsolidatedInvoices", false).printSeparatorSheet(ren);
                                    }

                                    //print con invoice
                                    new PrintInvoiceReportNew("ConsolidatedInvoices", printInvoices && !skipInvoice ? PrintInvoiceReportNew.PRINT : PrintInvoiceReportNew.EXPORT).printConsolidatedInvoiceRpt(ren, ih, languageCode, cbUseInvoiceCopies.isSelected(), consAppendixes, cbAppendixCopies.isSelected(), exportToPDF, csvExportSessionNo,printAppendixes);

                                    // After a PDF export, the header's email and fax status
                                    // columns are updated when the debtor's billing info asks for
                                    // sending by that channel.
                                    if (exportToPDF)
                                    {
                            	            if (sendInvoiceByEmail) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), 1, 4);
                			            if (sendInvoiceByFax) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(), 1, 4);                                    	
                                    }

                                    // With appendixes printed, the appendixes of each child go
                                    // into the same engine. With PDF they use the header's print
                                    // or export mode and update the child's email and fax status;
                                    // without PDF they are printed with false as the mode
                                    // argument. Each child is then removed and counted.
                                    if (printAppendixes) 
                                    {
                                        //print the appendixes of the invoices belonging to this consolidated invoice
                                        Iterator it = invoices.iterator();
                                        InvoiceHeader ci;
                                        ArrayList appendixes = null;
                                        while(it.hasNext()){                                //check all invoices
                                            ci = (InvoiceHeader)it.next();                  //next invoice
                                            // Children are matched by parent ID only among entries
                                            // still waiting, so the list order returned by the
                                            // server decides what is treated as a child here.
                                            if(ci.getParentInvoiceHeaderID() == ih.getID()){//check if belongs to current invoice
                                                //get appendixes for that invoice
                                                appendixes = ProxyAppServer.getInstance().getBillingMgr().getAppendixesToPrintForInvoice(ci.getID(), -18, (btnGroupAction.getSelectedValue() == 2), false);

                                                if(exportToPDF) 
                                                {
                                                    new PrintInvoiceReportNew("ConsolidatedInvoices", printInvoices && !skipInvoice ? PrintInvoiceReportNew.PRINT : PrintInvoiceReportNew.EXPORT).printConsolidatedAppendix(ren, ci, languageCode, copies, appendixes, cbAppendixCopies.isSelected(), exportToPDF, csvExportSessionNo);
                                                    if (sendInvoiceByEmail) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ci.getID(), 1, 4);                                        	
                                		            if (sendInvoiceByFax) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ci.getID(), 1, 4);                                        	
                                                }
                                                else
                                                {
                                                    new PrintInvoiceReportNew("ConsolidatedInvoices", false).printConsolidatedAppendix(ren, ci, languageCode, copies, appendixes, cbAppendixCopies.isSelected(), exportToPDF, csvExportSessionNo);
                                                }

                                                it.remove();                //remove invoice not to print

                                                progressDlg2.incrementBar();                     //update progress bar 
                                                if(progressDlg2.isProcessCancelled()) throw new ProcessCancelledException();
                                            }
                                        }
                                    }
                                    else  //child(appendix) (for pdf only) and parent(invoice header) to separate files  
                                    {                                 
                                        Iterator it = invoices.iterator();
                                        InvoiceHeader ci;
                                        ArrayList appendixes = null;
                                        while(it.hasNext()){                                //check all invoices
                                            ci = (InvoiceHeader)it.next();                  //next invoice
                                            if(ci.getParentInvoiceHeaderID() == ih.getID()){//check if belongs to current invoice
                                                		if(progressDlg2.isProcessCancelled()) throw new ProcessCancelledException();
                                                //print only appendixes to separate file
                                                if (!useOnePrinterJob && exportToPDF)
                                                {
                                                    // A separate export of the child's appendixes
                                                    // happens only with several printers and PDF. With
                                                    // several printers and no PDF, the child is just
                                                    // removed and counted.
                                                    appendixes = ProxyAppServer.getInstance().getBillingMgr().getAppendixesToPrintForInvoice(ci.getID(), -18, (btnGroupAction.getSelectedValue() == 2), false);
                                                    new PrintInvoiceReportNew("ConsolidatedInvoices", PrintInvoiceReportNew.EXPORT).printConsolidatedAppendix(ren, ci, languageCode, copies, appendixes, cbAppendixCopies.isSelected(), exportToPDF, csvExportSessionNo);
                                                    if (sendInvoiceByEmail) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ci.getID(), 1, 4);                                        	
                        				            if (sendInvoiceByFax) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ci.getID(), 1, 4);                                        	
                                                }

                                                //one entry per appendix invoice in the single print job
                                                if(useOnePrinterJob){
                                                	// In single-job mode the child's report is queued
                                                	// with a null appendix list before the job is sent
                                                	// below.
                                                	new PrintInvoiceReportNew("ConsolidatedInvoices", printInvoices && !skipInvoice ? PrintInvoiceReportNew.PRINT : PrintInvoiceReportNew.EXPORT).printConsolidatedAppendix(ren, ci, languageCode, copies, null, cbAppendixCopies.isSelected(), exportToPDF, csvExportSessionNo);
                                                	if (sendInvoiceByEmail) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ci.getID(), 1, 4);                                        	
                            			            if (sendInvoiceByFax) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ci.getID(), 1, 4);                                        	
                                                }

                                                it.remove();                //remove invoice not to print
                                                progressDlg2.incrementBar();                     //update progress bar        
                                                if(progressDlg2.isProcessCancelled()) throw new ProcessCancelledException();
                                            }
                                        }
                                    }
                                }
                                //send the single print job to the printer
                                if(useOnePrinterJob){
                                    // Sends everything queued for this header as one job and then
                                    // ends that batch; the next pass starts a new one.
                                    PrintingEngineManager.getInstance().printReportsInOnePrintJob((OnePrintJobBatch) batch);
                                    PrintingEngineManager.getInstance().endBatch(batch);
                                    
                					// After the job is sent, child invoices of this header still
                					// waiting in the list get their email and fax status, but only
                					// when this header was exported to PDF.
                					Iterator it = invoices.iterator();
                					InvoiceHeader ci;
                					while(it.hasNext())
                					{
	                                    ci = (InvoiceHeader)it.next();                  //next invoice
	                                    if (exportToPDF && ci.getParentInvoiceHeaderID() == ih.getID())
	                                    {
	                                        if (sendInvoiceByEmail) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ci.getID(), 1, 4);                                        	
                			            if (sendInvoiceByFax) ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ci.getID(), 1, 4);                                        	
                		            }
                					}
                                }
                
				}


				// After all entries are handled, one CSV file is generated for the whole session;
				// a failure is reported without skipping the cleanup.
				if (useExportToCSV && csvExportSessionNo != -1)
				{
					//generate CSV export file.
					try
					{
						ProxyAppServer.getInstance().getBillingMgr().exportToCSV(csvExportSessionNo);
					}catch (Exception ex){ExceptionHandler.handle(ex);}
				}
			
			}
			
                catch(ProcessCancelledException pce)
		{
				// The warning appears only when the dialog itself records the cancellation.
				if(progressDlg2 != null)
				{
					if (progressDlg2.isProcessCancelled())
					{
						progressDlg2.setWarningMessage(res.getString("msgProcessCancelledByUser"));
					}
				}
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
			// Any other failure is reported and the printing dialog is closed, and the remaining
			// entries are left unhandled.
			if (progressDlg2!=null) progressDlg2.dispose();
		}
		finally
		{
			// Runs on every exit path, including both early returns and failures, so the last
			// batch held is always ended.
			PrintingEngineManager.getInstance().endBatch(batch);
			if(progressDlg2 != null)
			{ 
				progressDlg2.endProcess();
			}
			// Cleared so that the next run builds a new printing dialog.
			progressDlg2 = null;
		}
	}

	/**
	 * Stops at the first failed check and reports it in an error dialog. Mode 1 needs a cluster;
	 * mode 2 needs a frequency and both customers; an enabled from date must be filled; mode 3
	 * needs non-zero from and to numbers and a to date; a ticked test-date box needs a date.
	 */
	private boolean validateSelections()
	{
            if(btnGroupSelectInvoicesBy.getSelectedValue() == 1 && cmbCluster.getSelectedItem() == null)
            {
                JOptionPane.showMessageDialog(this, res.getString("Cluster_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if(btnGroupSelectInvoicesBy.getSelectedValue() == 2)
            {
                if(cmbFrequency.getSelectedItem() == null)
                {
                    JOptionPane.showMessageDialog(this, res.getString("Invoice_Frequency"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if(srfFromCustomer.getSelectedCustomer() == null)
                {
                    JOptionPane.showMessageDialog(this, res.getString("From_Customer_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if(srfToCustomer.getSelectedCustomer() == null)
                {
                    JOptionPane.showMessageDialog(this, res.getString("To_Customer_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            // The from date is enabled on reprint and in mode 3, so this check covers both cases.
            if (dfFromInvoiceDate.isEnabled() && dfFromInvoiceDate.getDate() == null)
            {
                JOptionPane.showMessageDialog(this, res.getString("From_Date_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if(btnGroupSelectInvoicesBy.getSelectedValue() == 3)
            {
                // A value of 0 counts as not filled, for the to number as well.
                if(dfFromInvoiceNumber.getValue() == 0)
                {
                    JOptionPane.showMessageDialog(this, res.getString("From_Invoice_should"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if(dfToInvoiceNumber.getValue() == 0)
                {
                    JOptionPane.showMessageDialog(this, res.getString("To_Invoice_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if(dfToInvoiceDate.getDate() == null)
                {
                    JOptionPane.showMessageDialog(this, res.getString("To_Date_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            if (cbTestDate.isSelected() && !dfTestInvoiceDate.isFilled())
            {
                JOptionPane.showMessageDialog(this, res.getString("Test_Date_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            return true;
	}

	/**
	 * Reads plant settings and module flags first, because control creation and layout below
	 * depend on them. It then creates each control, wires its listener and places it on a grid
	 * panel of eight columns, moving down with the row counter.
	 */
	public void initializeMainPanel() throws Exception
	{
            res = ABSResourceBundle.getBundle("ConsolidatedInvoices_Res");

            printSeparatorSheet = ProxyAppServer.getInstance().getBooleanSettingValue("PRINTSEPARATORSHEET");
            // Fixed means the setting is not used as a default; checkPrintInvoices then keeps the
            // separator box disabled.
            printSeparatorSheetIsFixed = !(ProxyAppServer.getInstance().isSettingUsedAsDefault("PRINTSEPARATORSHEET"));

            bFinalizeZeroAmount = ProxyAppServer.getInstance().getBooleanSettingValue("FINALIZEZEROAMTINVOICES");

            checkInvoiceBU = ProxyAppServer.getInstance().getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");
            // Decides whether cbFillWeekStatistics is created at all; later reads of the box are
            // guarded by this flag.
            this.hasWeekStatistics = ProxyAppServer.getInstance().hasModule( ABSSettings.getCurrentBusinessUnit().getPlant().getCode() , "WEEKSTATISTICS" );
            this.useTurnoverGroup = ProxyAppServer.getInstance().getBooleanSettingValue("USETURNOVERGROUP");

            lblInvoiceSelection = new JABSFaddingLabel();
            lblInvoiceSelection.setText(res.getString("lblInvoiceSelection_Text"));
            lblMiscellaneousSelection = new JABSFaddingLabel();
            lblMiscellaneousSelection.setText(res.getString("lblMiscellaneous"));
            lblInvoiceBU = new JLabel();
            lblInvoiceBU.setText(res.getString("lblInvoiceBU_Text"));
            txtBusinessUnit = new JABSRedisplayField();
            txtBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

            lblAction = new JLabel();
            lblAction.setText(res.getString("lblAction_Text"));
            // This listener is the route by which action changes reach propertyChange.
            btnGroupAction = new ActionRBBtnGroup().createABSRBBtnGroup();
            btnGroupAction.addPropertyChangeListener(this);

            cbUseInvoiceCopies = new JABSCheckBox();
            cbUseInvoiceCopies.setText(res.getString("cbUseInvoiceCopies_Text"));
            // Any change to invoice copies re-evaluates the appendix-copies box.
            cbUseInvoiceCopies.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    checkAppendixCopies();
                }
            });


            if (this.hasWeekStatistics)
            {
                cbFillWeekStatistics = new JABSCheckBox();
                cbFillWeekStatistics.setText(res.getString("lbFillWeekStatistics"));
            }


            cbPrintAppendixes = new JABSCheckBox();
            cbPrintAppendixes.setText(res.getString("cbPrintAppendixes_Text"));
            cbPrintAppendixes.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    checkAppendixCopies();
                }
            });

            cbAppendixCopies = new JABSCheckBox();
            cbAppendixCopies.setText(res.getString("cbAppendixCopies_Text"));

            lblSelectInvoicesBy = new JLabel();
            lblSelectInvoicesBy.setText(res.getString("lblSelectInvoicesBy_Text"));
            btnGroupSelectInvoicesBy = new SelectInvoicesByRBBtnGroup().createABSRBBtnGroup();
            btnGroupSelectInvoicesBy.addPropertyChangeListener(this);
            
            cbExcludeCustInACluster = new JABSCheckBox();
            cbExcludeCustInACluster.setText(res.getString("cbExcludeCustInACluster"));
            // Registered as a property change listener, the same route the radio groups use, so
            // propertyChange handles it in its last branch.
            cbExcludeCustInACluster.addPropertyChangeListener(this);

            lblConsolidatedInvoiceDate = new JLabel();
            lblConsolidatedInvoiceDate.setText(res.getString("lblConsolidatedInvoiceDate_Text"));
            dfConsolidatedInvoiceDate = new JABSDateField();

            lblCluster = new JLabel();
            lblCluster.setText(res.getString("Cluster"));
            cmbCluster = ClusterComboBox.createComboBox();
            cmbCluster.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Item events set the frequency combo from the chosen cluster.
            cmbCluster.addItemListener(this);

            lblForFrequency = new JLabel();
            lblForFrequency.setText(res.getString(" _Text"));
            cmbFrequency = InvoiceFrequencyComboBox.createComboBox();
            cmbFrequency.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Action events from the frequency combo reload the customer filter and range.
            cmbFrequency.addActionListener(this);

            lblFromCustomer = new JLabel();
            lblFromCustomer.setText(res.getString("lblFromCustomer_Text"));
            srfFromCustomer = new JABSCustomerSearchField();
            srfFromCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            
            // Both customer fields use the same fixed filters; refreshCustomerSearchFields adds
            // the frequency criteria on top.
            srfFromCustomer.setFilterForInvoicedOrDefaultBU(true);
            
            srfFromCustomer.setFilterForActive(true);
            srfFromCustomer.setFilterForConsolidatedInvoice(true);
            srfFromCustomer.setSearchForDebtor(true);
            // Only the from field gets an action listener; the to field is filled from it.
            srfFromCustomer.addActionListener(this);

            lblToCustomer = new JLabel();
            lblToCustomer.setText(res.getString("lblToCustomer_Text"));
            srfToCustomer = new JABSCustomerSearchField();
            srfToCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            
            srfToCustomer.setFilterForInvoicedOrDefaultBU(true);
            
            srfToCustomer.setFilterForActive(true);
            srfToCustomer.setFilterForConsolidatedInvoice(true);
            srfToCustomer.setSearchForDebtor(true);

            lblFromInvoiceNumber = new JLabel();
            lblFromInvoiceNumber.setText(res.getString("lblFromInvoiceNumber_Text"));
            dfFromInvoiceNumber = new JABSNumberTextField(18);
            dfFromInvoiceNumber.setPositive(true);
            dfFromInvoiceNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            // Key events keep the to number in step with the from number as it is typed.
            dfFromInvoiceNumber.addKeyListener(this);


            lblToInvoiceNumber = new JLabel();
            lblToInvoiceNumber.setText(res.getString("lblToCustomer_Text"));
            dfToInvoiceNumber = new JABSNumberTextField(18);
            dfToInvoiceNumber.setPositive(true);
            dfToInvoiceNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);


            lblFromInvoiceDate = new JLabel();
            lblFromInvoiceDate.setText(res.getString("lblFromInvoiceDate_Text"));
            dfFromInvoiceDate = new JABSDateField();
            txtFromInvoiceDate = new JABSRedisplayDate();
            txtFromInvoiceDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            // Shows the date of dfFromInvoiceDate; the to-date pair below works the same way.
            txtFromInvoiceDate.setRedisplayFor(dfFromInvoiceDate);

            lblToInvoiceDate = new JLabel();
            lblToInvoiceDate.setText(res.getString("lblToCustomer_Text"));
            dfToInvoiceDate = new JABSDateField();
            txtToInvoiceDate = new JABSRedisplayDate();
            txtToInvoiceDate.setRedisplayFor(dfToInvoiceDate);
            txtToInvoiceDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            cbTestDate = new JABSCheckBox();
            cbTestDate.setText(res.getString("cbTestDate_Text"));
            // Ticking it enables the test date field through itemStateChanged.
            cbTestDate.addItemListener(this);
            dfTestInvoiceDate = new JABSDateField();

            cbPrintSeparator = new JABSCheckBox();
            cbPrintSeparator.setText(res.getString("cbPrintSeparator_Text"));

            cbPrintInvoices = new JABSCheckBox();
            cbPrintInvoices.setText(res.getString("cbPrintInvoices_Text"));
            // Toggling print invoices re-derives the appendix, separator and external boxes.
            cbPrintInvoices.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    checkPrintInvoices(cbPrintInvoices.isSelected());
                }
            });

            cbIncludeExternalInvoices = new JABSCheckBox();
            cbIncludeExternalInvoices.setText(res.getString("cbIncludeExtenalPrinted"));
            // Both external boxes stay hidden unless the module checks at the end of this method
            // make them visible.
            cbIncludeExternalInvoices.setVisible(false);
            cbIncludePayByCustomerInvoices = new JABSCheckBox();
            cbIncludePayByCustomerInvoices.setText(res.getString("cbIncludePayByCustomer"));
            cbIncludePayByCustomerInvoices.setVisible(false);

            btnGroupDownPayments = new DownPaymentsRBBtnGroup().createABSRBBtnGroup();

            // Labels sit in column 1, left fields start in column 2, right labels sit in column 5,
            // and right fields and options start in column 6 or 7.
            mainPanel = new ABSGridBagPanel();
            int row = 1;
            mainPanel.addComponent(lblInvoiceBU, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(txtBusinessUnit, row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            // Each hasDownPayments call makes two server calls; the down-payment options sit
            // beside the first two rows.
            if (this.hasDownPayments())
            {
                mainPanel.addComponent(btnGroupDownPayments.getRBButton(1), row, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            }
            row += 1;
            mainPanel.addComponent(lblAction, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(btnGroupAction.getRBButton(1), row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            if (this.hasDownPayments())
            {
                mainPanel.addComponent(btnGroupDownPayments.getRBButton(2), row, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            }

            row += 1;
            mainPanel.addComponent(btnGroupAction.getRBButton(2), row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            // With week statistics, the invoice-copies box moves one row down.
            if (this.hasWeekStatistics)
            {
                mainPanel.addComponent(cbFillWeekStatistics, row, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
                row += 1;
            }
            mainPanel.addComponent(cbUseInvoiceCopies, row, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

            //selection criteria
            row += 1;
            mainPanel.addFilledComponent(lblInvoiceSelection, row, 1, 8, 1, 2);
            row += 1;
            mainPanel.addComponent(lblSelectInvoicesBy, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(btnGroupSelectInvoicesBy.getRBButton(1), row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            row += 1;
            mainPanel.addComponent(btnGroupSelectInvoicesBy.getRBButton(2), row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(cbExcludeCustInACluster, row, 6, 3, 1);
            row += 1;
            mainPanel.addComponent(btnGroupSelectInvoicesBy.getRBButton(3), row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            row += 1;
            mainPanel.addComponent(lblCluster, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(cmbCluster, row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            row += 1;
            mainPanel.addComponent(lblForFrequency, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(cmbFrequency, row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            row += 1;
            mainPanel.addComponent(lblFromCustomer, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(srfFromCustomer, row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(lblToCustomer, row, 5, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(srfToCustomer, row, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            row += 1;
            mainPanel.addComponent(lblFromInvoiceNumber, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(dfFromInvoiceNumber, row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(lblToInvoiceNumber, row, 5, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(dfToInvoiceNumber, row, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            row += 1;
            mainPanel.addComponent(lblFromInvoiceDate, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(dfFromInvoiceDate, row, 2, 1, 1);
            mainPanel.addComponent(txtFromInvoiceDate, row, 3, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(lblToInvoiceDate, row, 5, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(dfToInvoiceDate, row, 6, 1, 1);
            mainPanel.addComponent(txtToInvoiceDate, row, 7, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

            row += 1;
            mainPanel.addFilledComponent(lblMiscellaneousSelection, row, 1, 8, 1, 2);
            row += 1;
            mainPanel.addComponent(lblConsolidatedInvoiceDate, row, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(dfConsolidatedInvoiceDate, row, 2, 3, 1);

            mainPanel.addComponent(cbPrintInvoices, row, 6, 3, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

            row += 1;
            mainPanel.addComponent(cbTestDate, row, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            mainPanel.addComponent(dfTestInvoiceDate, row, 4, 1, 1);

            mainPanel.addComponent(cbPrintAppendixes, row, 7, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

            row += 1;
            mainPanel.addComponent(cbAppendixCopies, row, 7, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

            row += 1;
            mainPanel.addComponent(cbPrintSeparator, row, 7, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

            row += 1;
            //external invoice export modules
            if (this.hasExtInvoicesStralfors() || this.hasExportInvoicesItella() || this.hasExportInvoicesSMG())
            {
                cbIncludeExternalInvoices.setVisible(true);
                mainPanel.addComponent(cbIncludeExternalInvoices, row, 7, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
                row += 1;
            }
            
            if (this.hasExtInvoicesStralfors() || this.hasExportInvoicesItella())
            {
                cbIncludePayByCustomerInvoices.setVisible(true);
                mainPanel.addComponent(cbIncludePayByCustomerInvoices, row, 7, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
                row += 1;
            }
	}

	/**
	 * Asks the server whether the plant of the current business unit has the module and returns
	 * false if the call throws, so a server error hides the related options.
	 */
	public boolean hasExtInvoicesStralfors()
	{
            try
            {
                boolean moduleActive = ((Boolean)ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTINVOICESTRALFORS")).booleanValue();
                return moduleActive;
            }catch (Exception ex)
            {
            	return false;
            }
	}

	public boolean hasExportInvoicesItella()
	{
            try
            {
                boolean moduleActive = ((Boolean)ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESITELLA")).booleanValue();
                return moduleActive;
            }catch (Exception ex)
            {
            	return false;
            }
	}
        
        /**
         * Used only for the layout decision on the external box.
         */
        private boolean hasExportInvoicesSMG()
	{
            try
            {
                boolean moduleActive = ((Boolean)ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESSMG")).booleanValue();
                return moduleActive;
            }catch (Exception ex)
            {
            	return false;
            }
        }

	/**
	 * True only when the DOWNPAYMENTS module is active and the billing manager reports the invoice
	 * line type checked here as defined for the plant; any exception gives false.
	 */
	public boolean hasDownPayments()
	{
            try
            {
                boolean moduleActive = ((Boolean)ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DOWNPAYMENTS")).booleanValue();
                boolean invoiceLineTypeOK   = ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedPerPlant(32);
                return moduleActive && invoiceLineTypeOK;
            }catch (Exception ex)
            {
            	return false;
            }

	}

	/**
	 * Worker for one run. Its constructor runs on the thread that calls actionOk and opens the
	 * generation progress dialog, linked to the server call through a callback object and a
	 * CallbackThread. run then reads the controls, fetches the list and prints it on this worker
	 * thread.
	 */
	private class MyThread extends Thread
	{
            private ABSResourceBundle res;

            JGenerationProgress progressDlg;
            MyThread() throws RemoteException
            {
                res = ABSResourceBundle.getBundle("ConsolidatedInvoices_Res");
                progressDlg = new JGenerationProgress(res.getString("Consolidated_Invoices"), false, true, true);
                progressDlg.setSize(600, 300);
                progressDlg.setVisible(true);
                // The callback object is named after this thread's hash code.
                CallbackObject callbackObj = new CallbackObject(hashCode() + "");
                progressDlg.setCallbackObject(callbackObj);
                CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
                callbackThread.start();
            }

            public void run()
            {
                ArrayList returnData = null;
                try
                {
                    // A missing cluster, frequency or customer is sent as -1.
                    long clusterID = cmbCluster.getSelectedItem() == null ? -1 : ((Cluster)cmbCluster.getSelectedItem()).getID();
                    long frequencyID = cmbFrequency.getSelectedItem() == null ? -1 : ((InvoiceFrequency)cmbFrequency.getSelectedItem()).getID();
                    long minCustomerNumber = srfFromCustomer.getSelectedCustomer() == null ? -1 : srfFromCustomer.getSelectedCustomer().getNumber();
                    long maxCustomerNumber = srfToCustomer.getSelectedCustomer() == null ? -1 : srfToCustomer.getSelectedCustomer().getNumber();
                    // Without the week-statistics module the box does not exist, so false is sent.
                    boolean fillWeekStatistics = hasWeekStatistics ? cbFillWeekStatistics.isSelected() : false;
                    // on reprint the from invoice date is used as consolidation date
                    long fromDateToLongConsolidateDate = ABSUtil.fromDateToLong(dfConsolidatedInvoiceDate.getSQLDate());
                    // On reprint the consolidation date comes from the from invoice date display
                    // instead of the disabled consolidated date field.
                    if(btnGroupAction.getSelectedValue() == 2) fromDateToLongConsolidateDate = ABSUtil.fromDateToLong(new java.sql.Date(txtFromInvoiceDate.getDate().getTime()));
                    
                    // The second argument is the reprint flag, and the last one is true when
                    // down-payment option 2 is chosen.
                    returnData = ProxyAppServer.getInstance().getBillingMgr().getConsolidatedInvoicesToPrint(
                        progressDlg.getCallbackObject(),
                        btnGroupAction.getSelectedValue() == 2,
                        fromDateToLongConsolidateDate,
                        clusterID,
                        frequencyID,
                        minCustomerNumber,
                        maxCustomerNumber,
                        dfFromInvoiceNumber.getValue(),
                        dfToInvoiceNumber.getValue(),
                        ABSUtil.fromDateToLong(dfFromInvoiceDate.getSQLDate()),
                        ABSUtil.fromDateToLong(dfToInvoiceDate.getSQLDate()),
                        cbExcludeCustInACluster.isSelected(),
                        ABSUtil.fromDateToLong(dfTestInvoiceDate.getSQLDate()),
                        cbPrintInvoices.isSelected(),
                        cbIncludeExternalInvoices.isSelected(),
                        cbIncludePayByCustomerInvoices.isSelected(),
                        fillWeekStatistics,
                        btnGroupDownPayments.getSelectedValue() == 2
                        );


                    // Keeps only headers allowed for printing or PDF export, before the emptiness
                    // check.
                    InvoiceHeader.filterAllowableFor(returnData, new HashSet(Arrays.asList(new InvoiceHeader.ALLOWABLE_FOR[] {InvoiceHeader.ALLOWABLE_FOR.printInvoices, InvoiceHeader.ALLOWABLE_FOR.exportToPdf})));
                    
                    // An empty result ends the run here; otherwise the list is printed with
                    // exportWhilePrinting true for a finalize run.
                    if(returnData == null || returnData.size() == 0) return;

                    //start print
                    printConsolidatedInvoices(returnData, 
                        btnGroupAction.getSelectedValue() == 1, 
                        cbPrintSeparator.isSelected(), 
                        cbPrintInvoices.isSelected(), 
                        cbPrintAppendixes.isSelected()); 
                } catch (ProcessCancelledException e)
                {}
                catch (Exception ex)
                {
                    // Closes the generation dialog before reporting the error; a cancellation is
                    // swallowed without a message.
                    progressDlg.dispose();
                    ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_generate_or"));
                }
            }
	}

	/**
	 * Values 1 and 2 must match the numbers tested throughout the form; optionValues and
	 * optionText are parallel arrays.
	 */
	private static class ActionRBBtnGroup extends ABSRBBtnGroupModel
	{
            ABSResourceBundle res;

            ActionRBBtnGroup()
            {
                res = ABSResourceBundle.getBundle("ConsolidatedInvoices_Res");

                optionValues = new int[2];
                optionText = new String[2];
                optionValues[0] = 1;
                optionText[0] = res.getString("Generate_Print_Final");
                optionValues[1] = 2;
                optionText[1] = res.getString("Reprint_Consolidated");
            }
	}

	/**
	 * Option 2 is what MyThread sends as the down-payment flag.
	 */
	private class DownPaymentsRBBtnGroup extends ABSRBBtnGroupModel
	{
            ABSResourceBundle res;

            DownPaymentsRBBtnGroup()
            {
                res = ABSResourceBundle.getBundle("ConsolidatedInvoices_Res");

                optionValues = new int[2];
                optionText = new String[2];
                optionValues[0] = 1;
                optionText[0] = res.getString("rbDownPayments0");
                optionValues[1] = 2;
                optionText[1] = res.getString("rbDownPayments1");
            }
	}
        

	/**
	 * Values 1 to 3 are the selection modes tested throughout the form; propertyChange enables
	 * option 3 only on reprint.
	 */
	private static class SelectInvoicesByRBBtnGroup extends ABSRBBtnGroupModel
	{
            ABSResourceBundle res;

            SelectInvoicesByRBBtnGroup()
            {
                    res = ABSResourceBundle.getBundle("ConsolidatedInvoices_Res");

                    optionValues = new int[3];
                    optionText = new String[3];
                    optionValues[0] = 1;
                    optionText[0] = res.getString("Cluster");
                    optionValues[1] = 2;
                    optionText[1] = res.getString("Frequency_Customer");
                    optionValues[2] = 3;
                    optionText[2] = res.getString("Invoice_Number_Date");
            }
	}
}
