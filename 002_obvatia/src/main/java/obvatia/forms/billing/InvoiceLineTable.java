/*
 * Shows and edits the lines of one invoice header in a table, and lets the user credit selected
 * lines of an existing invoice. The parent form hands in a header through populate(InvoiceHeader),
 * or the table reloads the lines from the billing server through getCollection and populate(long).
 * The stored invoiceHeader, the settlement flag and the two status IDs resolved in the constructor
 * are shared by refreshButtons, acceptLine and the add, delete and credit actions. Every selection
 * change calls refreshButtons, which decides which toolbar buttons are enabled. Crediting copies
 * the header with only the chosen lines and sends the copy to the billing manager.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.MainFrame;
import obvatia.models.billing.InvoiceLineTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.IndexValidator;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class InvoiceLineTable extends JABSTablePanel implements ListSelectionListener
{
 /**
  * Shared by every dialog and message in this panel; getButtonsToolBarSpecial checks it for null
  * again before using it.
  */
 ABSResourceBundle res=ABSResourceBundle.getBundle("MaintainInvoices_Res");
  
  AmountCellRenderer priceRenderer;
  AmountCellRenderer priceRendererNullable;
  AmountCellRenderer amountRenderer;
  InvoiceHeader invoiceHeader;
  /**
   * Read from the app server in initTableModel and configureTable; it decides column layout,
   * renderers, line acceptance and credit enabling.
   */
  protected boolean isSettlementActive;
  /**
   * True only when the customer code HPL matches the server's database code; it widens when the
   * duplicate button is shown.
   */
  protected boolean isCustomerHPL;
  protected boolean forPWBClientInvoice;
  CostCenter costCenter;
  CostCenterGroup costCenterGroup;
  /**
   * This flag and the next are set through the isCostCenter... setters and are only checked by
   * actionsBeforeAdd.
   */
  boolean costCenterEnabled;
  boolean costCenterGroupEnabled;
  /**
   * This ID and the next are resolved once in the constructor; both are -1 if that lookup fails.
   */
  long settledStatusID;
   long cancelledStatusID;
   /**
    * Refreshed from the server before each credit attempt, which is blocked while it is true.
    */
   boolean existLinesAlreadyCredited;
   
private int priceNoOfDigits = 2;
  private int amountNoOfDigits = 2;
  protected JABSButton btnCreditInvoiceLines;
  public InvoiceLineTable(JABSPresentationObject parentDataEntryForm,int currentConfig)
  {
    super(false,currentConfig);

    setTitle(res.getString("titleInvoice_Lines"));
    setParentPresentationObject ((JABSPresentationObjectGeneric)parentDataEntryForm);
    // With the listener added, every selection change runs valueChanged, and that runs
    // refreshButtons.
    table.getSelectionModel().addListSelectionListener(this);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    if (btnDuplicate!=null) btnDuplicate.setVisible(false);
	 
	// If the database code can't be read, the error dialog is shown and the customer is treated as
	// not HPL.
	try{		
		isCustomerHPL= CustomerCode.HPL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());}catch(Exception e){isCustomerHPL=false; ExceptionHandler.handleWithDialog(e, "");}
	      // Invoice statuses settled and cancelled
	    try{
	      // Status codes "2" and "3" of status group "IN" are looked up; if either call fails,
	      // both IDs become -1.
	      settledStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN","2",Locale.getDefault());
	      cancelledStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN","3",Locale.getDefault());}catch(Exception e){settledStatusID = -1; cancelledStatusID = -1; ExceptionHandler.handleWithDialog(e, "");}
	      existLinesAlreadyCredited = false;

  }
   protected ArrayList getButtonsToolBarSpecial()
   {
       ArrayList listToolBar = new ArrayList();
     // Java runs field initializers only after the superclass constructor returns, so res can
     // still be null if this method is reached during construction.
     if(res==null) res=ABSResourceBundle.getBundle("MaintainInvoices_Res");
       
       // Add the btnCreditInvoiceLines.
       btnCreditInvoiceLines = new JABSButton(true);
       btnCreditInvoiceLines.setText(res.getString("btnCreditInvoiceLines_Text"));
       btnCreditInvoiceLines.setToolTipText(res.getString("btnCreditInvoiceLines_Text"));
       btnCreditInvoiceLines.setFocusPainted(false);
       btnCreditInvoiceLines.setTABTraverseable(false);
       btnCreditInvoiceLines.addActionListener(new ActionListener()
       {
           public void actionPerformed(ActionEvent e)
           {
             actionCreditInvoiceLines();
           }
       });
       // The button starts disabled; refreshButtons enables it only for a selection that passes
       // the credit rules.
       btnCreditInvoiceLines.setEnabled(false);
       listToolBar.add(btnCreditInvoiceLines);
       
       return listToolBar;
   }
   
   /**
    * Collects the InvoiceLine objects behind the selected view rows in selection order. View rows
    * that map to a negative model index, or to no object, are skipped, so the list can be shorter
    * than the selection.
    */
   public ArrayList getSelectedRowsInGrid(){
       int rows = tableModel.getRowCount();
       InvoiceLine invLine;
       ArrayList selectedRows = new ArrayList();
       int[] selected = table.getSelectedRows();
       
       //get selected lines
       for (int i = 0; i < selected.length; i++)
       {
         int idx = table.convertViewRowToModelRow(selected[i]);
         if (idx >= 0)
         {
           invLine = (InvoiceLine)tableModel.getObjectAt(idx);
           if (invLine != null)
           {
             selectedRows.add(invLine);
           }
         }
       }
       return selectedRows;
   }
   /**
    *  Call Mgr to create a clone of the selected invoice header with lines that are selected in grid
    */
   private void actionCreditInvoiceLines()
   {
       int[] selected = table.getSelectedRows();
       ArrayList invoiceLines = new ArrayList();
       int row;
       InvoiceLine invLine;
       ArrayList specialChargeinvoiceLines = new ArrayList();
       ArrayList specialCharges = new ArrayList();
       //confirm dialog
       if ( 0 != JOptionPane.showConfirmDialog(
           getParentFrame(), 
           res.getString("msgAreYouSureYouWantToCreditInvoiceLine"), 
           res.getString("msgConfirmation"), 
           JOptionPane.YES_NO_OPTION) )
       {
         return;
       }
       
       boolean isSpecialChargeSelected = false;
       //get selected lines to be credited      
       for (int i = 0; i < selected.length; i++)
       {
         row = table.convertViewRowToModelRow(selected[i]);
         invLine = (InvoiceLine)tableModel.getObjectAt(row);
         
         // Special-charge codes are collected without duplicates. For example, line A with charge
         // X and line B with charges X and Y give the list [X, Y].
         if (invLine.getAllSpecialCharges() != null){
            Iterator itSpecialCharge = invLine.getAllSpecialCharges().iterator();
            while  (itSpecialCharge.hasNext()){
                SpecialCharge specialCharge = (SpecialCharge)itSpecialCharge.next();
                if (!specialCharges.contains(specialCharge.getCode()))
                    specialCharges.add(specialCharge.getCode());
            }
         }
         // Lines with an ID of zero or less are not sent for crediting, but their special charges
         // still count.
         if (invLine.getID() > 0)
           invoiceLines.add(invLine);
         if (invLine.getInvoiceLineType().getID() == 16L)
           isSpecialChargeSelected = true;
       }
       // Scans every line of the header, not only the selected ones, for type-16 lines whose code
       // matches a collected charge code, such as X or Y above.
       Iterator itInvoiceLines = invoiceHeader.getInvoiceLines().iterator();
       while (itInvoiceLines.hasNext()){
           invLine = (InvoiceLine)itInvoiceLines.next();
           if ((invLine.getInvoiceLineType().getID() == 16L) && (specialCharges.contains(invLine.getCode())))
               specialChargeinvoiceLines.add(invLine);
       }
       
       // if no special charge line is selected, add the special charge lines of the selected lines
       if (!isSpecialChargeSelected)
       {
           // If the user picked a type-16 line themselves, the matching type-16 lines are not
           // added automatically, so only the user's selection is credited.
           invoiceLines.addAll (specialChargeinvoiceLines);
       }
               
       try 
       {
           // If this query fails, the error is shown and the previous value of
           // existLinesAlreadyCredited is used for the decision below.
           existLinesAlreadyCredited = ProxyAppServer.getInstance().getBillingMgr().hasCreditedInvoiceLines(invoiceHeader.getID(), true);
       }
       catch (Exception ex)
       {
           ExceptionHandler.handleWithDialog(ex, res.getString("msgError2"));
       }
       if (existLinesAlreadyCredited)
       {
           JOptionPane.showMessageDialog(this, res.getString("msgInvoiceHasCreditedLines"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
           return;
       }
       // An empty list, for example when every selected line is unsaved, ends the action silently
       // after all the dialogs above.
       if (invoiceLines == null || invoiceLines.size() == 0)
         return;
       
       // clone header and set invoice lines
       InvoiceHeader originalInvoiceHeader = (InvoiceHeader)invoiceHeader.makeCopy();
       // The copy keeps every header field but carries only the lines to be credited; the header
       // shown in the table is not changed.
       originalInvoiceHeader.setInvoiceLines(invoiceLines);

        // This check runs only when the invoice belongs to a business unit other than the current
        // one. The credit is then allowed only if the customer has activities invoiced by that
        // unit. If the lookup fails, custIsInvoiced stays false and the credit is refused.
        if (originalInvoiceHeader.getInvoiceBusinessUnit().getID() != ABSSettings.getCurrentBusinessUnit().getID())
        {
            boolean custIsInvoiced = false;
            try
            {
                ArrayList ar = ProxyAppServer.getInstance().getCustomerMgr().getAllActivitiesInvoicedByBU(originalInvoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceBusinessUnit().getID());
                if (ar.size() > 0)
                    custIsInvoiced = true;
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
            }
            if (!custIsInvoiced)
            {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgInvLineCannotBeCredited") + " " + originalInvoiceHeader.getInvoiceBusinessUnit().getCode(), 
                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } // eof if
        
       // Starts as true, so a failed lookup is only logged and does not block the credit.
       boolean existCBIforCust = true;
       try{
           existCBIforCust = ProxyAppServer.getInstance().getCustomerMgr().existsCBIForCustomer(originalInvoiceHeader.getDebtor().getID());
       }catch(Exception ex){
           ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
       }
       
       if(!existCBIforCust){
           JOptionPane.showMessageDialog(this, res.getString("msgCustNoLongerDebtor"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
           return;
       }
        
       // The comment dialog gets a default text naming the invoice number. Its last argument is
       // true when the header's ID equals its parent header ID.
       ArrayList comment = CreditInvoiceCommentDialog.getInvoiceComment(
           MainFrame.getInstance(), 
           res.getString("PartlyCreditedForInvoice") + " " + invoiceHeader.getInvoiceNumber() + ".",
           "",
           originalInvoiceHeader.getID()==originalInvoiceHeader.getParentInvoiceHeaderID());
       
       // call mgr from server 
       try
       {
           // A failure here is only logged, and the table is still reloaded below.
           ProxyAppServer.getInstance().getBillingMgr().addManualCreditInvoiceHeader(originalInvoiceHeader,comment, true);
       }
       catch (Exception ex)
       {
           ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
       }
       try 
       {
         // Mode 1 skips the reload from the server; in every other mode the lines are fetched
         // again by header ID.
         if (getParentPresentationObject().getMode() != 1){
            populate(invoiceHeader.getID());}
       }
       catch (Exception e) {ExceptionHandler.handle(e);}
   }
   
  public void setCostCenter(CostCenter cc){
        costCenter = cc;
  }
  
  public void setCostCenterGroup(CostCenterGroup ccgroup){
        costCenterGroup = ccgroup;
  }
  
    public void isCostCenterEnabled(boolean enabled){
        costCenterEnabled = enabled;
  }
  
  public void isCostCenterGroupEnabled(boolean ccGroupEnabled){
        costCenterGroupEnabled = ccGroupEnabled;
  }

  public InvoiceLineTable(JABSPresentationObject parentDataEntryForm)
  {
    this(parentDataEntryForm, 32);
  }
  
    /**
     * Returns null when no header is set. Otherwise it removes any existing "invoiceHeader"
     * condition and adds one for the current header, so the query always targets this invoice. The
     * fetched lines are also stored back into the header, and the same collection is returned.
     */
    public Collection getCollection(SelectionCriteria conditions) throws Exception
    {
        if (invoiceHeader == null)
            return null;
        
        if (conditions == null)
          conditions = new SelectionCriteria();
        
        SelectionCriteria.ConditionObject co = conditions.getConditionForField("invoiceHeader");
        if (co != null)
          conditions.removeCondition(co);
        conditions.addCondition("invoiceHeader",1,(Long)invoiceHeader.getID(), 9);
        
        
        invoiceHeader.setInvoiceLines(ProxyAppServer.getInstance().getBillingMgr().genericGetAll(conditions,InvoiceLine.class));
        
        return invoiceHeader.getInvoiceLines();
    }
  
   public boolean isColumnSuposeToShow(int  columnIndex)
   {
       return  this.tableModel.isColumnSuposeToShow(columnIndex);
    }
  
  /**
   * Builds criteria that hold only the header condition and hands them to the populate overload
   * that takes a SelectionCriteria.
   */
  public void populate (long invoiceHeaderID)throws Exception{
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("invoiceHeader",1,(Long)invoiceHeaderID, 9);
    populate(sc);
  }
  
public void setForPWBClientInvoice(boolean forPWBClientInvoice)
{
	this.forPWBClientInvoice=forPWBClientInvoice;
	
}
  
  /**
   *  
   * @param invoiceHeader
   */
  public void populate (InvoiceHeader invoiceHeader)
  {
    // The header is stored even when it is null, but in that case the table rows are left as they
    // were.
    this.invoiceHeader = invoiceHeader;
    try
    {
        if (invoiceHeader != null)
        {
            // The model is filled straight from the header's own lines, with no server call.
            tableModel.setDataArray(invoiceHeader.getInvoiceLines()); 
            if (btnDuplicate!=null)
		{
			 // The duplicate button is shown for invoice type 2, or for a credit invoice, meaning
			 // one with a credited header, when the customer is HPL.
			 btnDuplicate.setVisible(invoiceHeader.getInvoiceType()==2 || (invoiceHeader.getCreditedInvoiceHeader() != null && isCustomerHPL) );
		}
	    if(btnCreditInvoiceLines!=null) 
                 btnCreditInvoiceLines.setEnabled(false);
        }  
    }
    catch (Exception ex)
    {
        ExceptionHandler.handle(ex);
    }
  }
  
  
 private void actionAfterPopulate() {
        if (invoiceHeader != null && invoiceHeader.getStatus().getID() == settledStatusID) {
            btnCreditInvoiceLines.setVisible(true);
            try 
            {
                existLinesAlreadyCredited = ProxyAppServer.getInstance().getBillingMgr().hasCreditedInvoiceLines(invoiceHeader.getID(), true);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleWithDialog(ex, res.getString("msgError2"));
            }
        } else {
            btnCreditInvoiceLines.setVisible(false);
        }
  }

/**
 * Same as the two-argument version with isCalledForDelete set to false.
 */
public boolean updateMinimumInvoiceAmountLines(InvoiceLine invoiceLine) throws Exception {
    return updateMinimumInvoiceAmountLines(invoiceLine, false);
}

/**
 * Returns false when the line's type is not included in the minimum calculation, or when type 17
 * is not defined for the plant. Returns true at once if the header already has at least one
 * type-17 line. Only after these checks is the server asked, with the delete flag passed on.
 */
public boolean updateMinimumInvoiceAmountLines(InvoiceLine invoiceLine, boolean isCalledForDelete) throws Exception{
    if (!invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc())
	return false;

    // Check whether invoiceLineType=17 is defined at plant level.
    if (!ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedForPlant(17))
        return false;

    // Check if there is already a line added to the set of invoice lines belonging to
    // current invoiceHeader.
    // If there is at least one line there then there is no need to add another
    // such line of type 17.
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("invoiceHeader",1,(Long)invoiceHeader.getID(), 9);
    sc.addCondition("invoiceLineType",1,Integer.valueOf(17), 9);
    ArrayList allMinInvAmountLines = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, InvoiceLine.class);
    if (allMinInvAmountLines!=null && allMinInvAmountLines.size()!=0) {
        return true;
    }
    // Ask the server whether a minimum invoice amount line would be needed for this line
    boolean shouldAddMinInvAmt = ProxyAppServer.getInstance().getBillingMgr().shouldAddMinInvAmountLine(invoiceLine, isCalledForDelete);    
    if (!shouldAddMinInvAmt)
	    return false;

        return false;
    }

/**
 * Static, so other panels can use it with their own header. Returns false when type 16 is not
 * defined for the plant. Returns true without asking when the header already has a type-16 line.
 * Returns false when the given line has no special charges. Otherwise the user decides with a
 * yes/no dialog.
 */
public static boolean updateSpecialChargesLines(JPanel parentPanel, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws Exception{

    ABSResourceBundle res2 = ABSResourceBundle.getBundle("MaintainInvoices_Res");
    // Check whether invoiceLineType=16 is defined at plant level.
    if (!ProxyAppServer.getInstance().getBillingMgr().isInvoiceLineTypeDefinedForPlant(16))
        return false;

    // Check if there is already a line added to the set of invoice lines belonging to
    // current invoiceHeader.
    // If there is at least one line there then there is no need to add another
    // such line of type 16.
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("invoiceHeader",1,(Long)invoiceHeader.getID(), 9);
    sc.addCondition("invoiceLineType",1,Integer.valueOf(16), 9);
    ArrayList allSpecialChargeLines = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, InvoiceLine.class);
    if (allSpecialChargeLines!=null && allSpecialChargeLines.size()!=0) {
        return true;
    }
    // A null invoiceLine skips this check and goes straight to the question.
    if (invoiceLine!=null && (invoiceLine.getAllSpecialCharges()==null || invoiceLine.getAllSpecialCharges().size()<1))
        return false;
    
    int response = JOptionPane.showConfirmDialog(
	    parentPanel, 
	    res2.getString("msgDo_you_want_the"), 
	    res2.getString("msgQuestion"), 
	    JOptionPane.YES_NO_OPTION);
    return ( 0 == response );
}
  
  /**
   * The id parameter is not used; the line to delete is taken from the selected row.
   */
  public void deleteRecord(long  id) throws Exception
  {
     //get row
     int viewRow = table.getSelectedRow();
     int row = table.convertViewRowToModelRow(viewRow);
     InvoiceLine invoiceLine = (InvoiceLine)tableModel.getObjectAt(row);  
     
     if (invoiceHeader == null)
         return;
     
     // The header is attached to the line first, because both update checks below read it.
     invoiceLine.setInvoiceHeader(invoiceHeader);
     
   	boolean updateMinInvoiceAmount = updateMinimumInvoiceAmountLines(invoiceLine, true);
    // This may open a yes/no dialog, and it runs before the server deletes the line. The two
    // results tell the server whether to recalculate minimum-amount lines and special-charge
    // lines.
    boolean updateSpecialCharges = InvoiceLineTable.updateSpecialChargesLines(this, invoiceHeader, invoiceLine);
       
     ProxyAppServer.getInstance().getBillingMgr().deleteInvoiceLineWithUpdatingAmounts(invoiceLine, updateMinInvoiceAmount,updateSpecialCharges);
  } // end of delete
    
     @Override
  protected boolean actionsBeforeAdd() throws Exception{
        if(isSettlementActive || invoiceHeader.getInvoiceType()!=2 || forPWBClientInvoice)
            return true;
        // Split level 4 requires a cost center group. Every other split level requires a single
        // cost center. Each rule applies only when its enabled flag is set.
        if(invoiceHeader.getSplitLevel() != 4){
            if(costCenter==null && costCenterEnabled){
                JOptionPane.showMessageDialog(this, res.getString("msgCostCenter"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else{
            if(costCenterGroup==null && costCenterGroupEnabled){
                JOptionPane.showMessageDialog(this, res.getString("msgCostCenterGroup"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
  }
    
  @Override
  protected boolean actionsBeforeDelete(Object obj)throws Exception{
      if (invoiceHeader==null)
          return true;
      InvoiceLine invoiceLine=(InvoiceLine)obj;
      // Deleting a type-18 line is refused only when the customer is taxable. This check uses
      // getType(), while the credit action compares getID() with 16.
      if (invoiceHeader.getCustomer()!=null && invoiceHeader.getCustomer().isTaxable() &&  invoiceLine.getInvoiceLineType().getType()==18){
        JOptionPane.showMessageDialog(this, res.getString("msgCannotDeleteTax"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
    return true;
  }

  protected void actionsAfterDelete(){
    if (invoiceHeader==null){
        return;
    }
      try 
      {
         // After a delete, the lines are reloaded unless the parent is in mode 1. An
         // invoice-header form is then told to refresh its totals as well.
         if (getParentPresentationObject().getMode() != 1){
            populate(invoiceHeader.getID());}
      }
      catch (Exception e) {ExceptionHandler.handle(e);}
      if (getParentPresentationObject() instanceof JMaintainInvoiceHeader)
          ((JMaintainInvoiceHeader)getParentPresentationObject()).refreshAfterChangingLines();
  }
  
  
  protected void configureTable(){
    
     // The renderers are keyed by model column index, and the settlement layout formats more
     // columns than the non-settlement one.
     isSettlementActive = ProxyAppServer.getInstance().isSettlementActive();
    priceRenderer = new AmountCellRenderer(priceNoOfDigits);
    // The nullable price renderer goes on column 4 in both layouts; the plain price renderer is
    // used only on column 11 when settlement is active.
    priceRendererNullable = new AmountCellRenderer(priceNoOfDigits, true);
    amountRenderer = new AmountCellRenderer(amountNoOfDigits);
    if (isSettlementActive)
    {
        table.setCellRenderer(4, priceRendererNullable);
        table.setCellRenderer(11, priceRenderer);
        table.setCellRenderer(5, amountRenderer);
        table.setCellRenderer(7, amountRenderer);
        table.setCellRenderer(25, amountRenderer);
    }
    else
    {
        table.setCellRenderer(4, priceRendererNullable);
        table.setCellRenderer(5, amountRenderer);
        table.setCellRenderer(6, new AmountCellRenderer(false));
    }
    // The validator lets the table ask whether a model row passes acceptLine.
    table.setIndexValidator(new MyIndexValidator());
  }

private class MyIndexValidator implements IndexValidator {

    @Override
    public boolean validate(int index) {
        InvoiceLine invoiceLine = (InvoiceLine)tableModel.getObjectAt(index);
        return acceptLine(invoiceLine);
    }

}

/**
 * Rejects lines by type: 17, 18, 14, 6, 12, 10, 13, 27, 29 and 31 are always rejected. Type 16 is
 * accepted only for the partial credit case below. Type 9 is rejected with sub-type 16. Type 28 is
 * rejected with sub-types 0, 1 or 2, so sub-type 3 is accepted. The result controls modify,
 * duplicate and openDialog.
 */
protected boolean acceptLine(InvoiceLine invoiceLine) {
   
    int type=invoiceLine.getInvoiceLineType().getType();
    // True only when settlement is inactive, the header amount to pay is negative, and the line's
    // credited line has the same ID as the line itself.
    boolean isPartlyCreditInvoiceForEU = !isSettlementActive && invoiceHeader.getPayThisAmount()<0 && (
                                    invoiceLine.getCreditedInvoiceLine() !=null && invoiceLine.getCreditedInvoiceLine().getID()==invoiceLine.getID());
	
    boolean isAccepted = 
		    type != 17 && 
		    type != 18 && 
		    (type!=16 || isPartlyCreditInvoiceForEU) &&
		    type != 14 &&
	    type != 6 &&
		    type != 12 &&
		    type != 10 &&
		    type != 13 && 
		    type != 27 && 
		    type != 29 && 
		    type != 31 && 
		    (type != 9 || invoiceLine.getInvoiceLineSubType() != 16L) && 
		    (type != 28 || (invoiceLine.getInvoiceLineSubType() != 1L && invoiceLine.getInvoiceLineSubType() != 0L && invoiceLine.getInvoiceLineSubType() != 2L));

		return isAccepted;
    }

  /**
   * Needs configureTable to have run, because the renderers it updates are created there.
   */
  public void setPriceFractionDigits (int noOfDigits)
  {
    priceNoOfDigits = noOfDigits;
    priceRenderer.setFractionDigits(noOfDigits);
    priceRendererNullable.setFractionDigits(noOfDigits);
  }
  public void setAmountFractionDigits (int noOfDigits)
  {
    amountNoOfDigits = noOfDigits;
    amountRenderer.setFractionDigits(noOfDigits);
  }
  
  /**
   * For a PWB client invoice, the same dialog is used, but its presentation object is replaced
   * with JInvoiceLine(true).
   */
  protected DataEntryFormIC createDataEntryDialog()throws Exception{
      if(!forPWBClientInvoice)
		 return new InvoiceLineDialog(getAccessLevel(),tableModel,this);
	  
	  return new InvoiceLineDialog(getAccessLevel(),tableModel,this){
		  @Override
		  protected JABSPresentationObject createPresentationObject(){
			  return new JInvoiceLine(true);
		  }
	  };
  }
  
  protected IABSTableModel initTableModel()
  {
    // Records the settlement flag before the model is built, because the model and the column
    // layout both depend on it.
    isSettlementActive = ProxyAppServer.getInstance().isSettlementActive();
    return new InvoiceLineTableModel(isSettlementActive);
  }
  
  /**
   * The view columns are given as model indices in display order, for example 0, 18, 1, 2, 3, 4,
   * then 38 when settlement is inactive, then 5, then 6 and 7 when it is active.
   */
  protected  TableColumnModel initTableColumnModel()
  {
    TableColumnModel tcm = new DefaultTableColumnModel();

    tcm.addColumn(new TableColumn(0,50));
    tcm.addColumn(new TableColumn(18,100));
    tcm.addColumn(new TableColumn(1,50));
    tcm.addColumn(new TableColumn(2,100));
    tcm.addColumn(new TableColumn(3,60));
    tcm.addColumn(new TableColumn(4,50));
    
    if (!isSettlementActive)
      tcm.addColumn(new TableColumn(38,50));
   
    tcm.addColumn(new TableColumn(5,50));
    if (isSettlementActive)
    {
        tcm.addColumn(new TableColumn(6,50));
        tcm.addColumn(new TableColumn(7,50));
    }
    
    return tcm;
  }

@Override
protected void openDialog(int mode) throws Exception {
    // With exactly one row selected, any mode other than 1 and 6 is refused silently for a line
    // that fails acceptLine. Multiple selections go straight to the superclass.
    int rowsNo = table.getSelectedRowCount();
    //for a single selected line, other than add and duplicate
    if (rowsNo==1 &&  mode!=1 && mode!= 6){
	    int row = table.getSelectedRow();
	    int modelRow = table.convertViewRowToModelRow(row);        
	    // check if acceptable type for modify/duplicate
	    InvoiceLine invoiceLine=(InvoiceLine)getTableModel().getObjectAt(modelRow);
	    if (invoiceLine!= null && invoiceLine.getInvoiceLineType() != null && !acceptLine(invoiceLine))
		    return;
    }
	super.openDialog(mode);
}

@Override
public void valueChanged(ListSelectionEvent e) 
{
          refreshButtons();
}
 
/**
 * An empty table returns at once and leaves every button as it was.
 */
public void refreshButtons()
{
    int type;
    if (tableModel.getRowCount() == 0)
        return;
    type=-1;
        
    ArrayList selectedRows = getSelectedRowsInGrid();
    // With several rows selected, delete, modify and duplicate are always disabled. Crediting
    // needs an allowed header status and every selected line to pass the checks. The first line
    // that fails disables the button and returns.
    if (selectedRows.size() > 1) 
    {
        btnDelete.setEnabled(false);
        btnModify.setEnabled(false); 
        if (btnDuplicate != null)
            btnDuplicate.setEnabled(false);
        // With settlement active, any status except cancelled allows crediting; without it, only
        // settled does.
        if (invoiceHeader == null || invoiceHeader.getStatus() == null || (isSettlementActive ? invoiceHeader.getStatus().getID() == cancelledStatusID : invoiceHeader.getStatus().getID() != settledStatusID))
        {
            btnCreditInvoiceLines.setEnabled(false);
        }
        else
        {
            Iterator it = selectedRows.iterator();
            InvoiceLine invL;
           
            while (it.hasNext())
            {
                invL = (InvoiceLine)it.next();
                type = invL.getInvoiceLineType().getType();
                if (invL.getCreditedInvoiceLine() != null || invL.getID() <= 0)
                {
                    btnCreditInvoiceLines.setEnabled(false);
                    return;
                }
                // Rejected for crediting: type 16 with billed quantity 0, types 18 and 29, and
                // type 31 without a budget code.
                if ((type == 16 && invL.getBilledQty() == 0) ||
                    type == 18 || 
                    type == 29 || 
                    (type == 31 && (invL.getBudgetCode() == null || invL.getBudgetCode().isEmpty())))
                {
                    btnCreditInvoiceLines.setEnabled(false);
                    return; 
                }   
                else
                {
                    btnCreditInvoiceLines.setEnabled(true);
                }
            }
        } 
            
    }
    else
    {
        int row = table.getSelectedRow();
        int modelRow = table.convertViewRowToModelRow(row);        
        // A model row of -1 means there is nothing to judge, so the buttons are left as they were.
        if (modelRow == -1)
            return;

        InvoiceLine invoiceLine = (InvoiceLine) getTableModel().getObjectAt(modelRow);
        int invFreq = invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber();
        type = invoiceLine.getInvoiceLineType().getType();

        // Invoice type 2 forces the frequency to 200, which always takes the else branch of the
        // delete rule below.
        if (invoiceHeader.getInvoiceType() == 2) {
            invFreq = 200;
        }

          // Delete is disabled when the frequency is not 0 or 200 and the type is not 15, or when
          // the frequency is 0 and the type is 9. For example, frequency 1 with type 15 falls
          // through to the access-level check.
          if ((invFreq != 0 && invFreq != 200 && type != 15) || (invFreq == 0 && type == 9)) {
              btnDelete.setEnabled(false);
          } else {
              btnDelete.setEnabled(getAccessLevel() == 0
                      && type != 25
                      && type != 24
                      && (type != 9 || invoiceLine.getInvoiceLineSubType() != 16L));
          }
          boolean enableModify = getAccessLevel() == 0 && acceptLine(invoiceLine);
          btnModify.setEnabled(enableModify);
          if (btnDuplicate != null) {
              btnDuplicate.setEnabled(enableModify);
          }
          if (invoiceHeader == null || (isSettlementActive ? invoiceHeader.getStatus().getID() == cancelledStatusID : invoiceHeader.getStatus().getID() != settledStatusID)) {
              btnCreditInvoiceLines.setEnabled(false);
          } else {
              if (invoiceLine.getCreditedInvoiceLine() != null || invoiceLine.getID() <= 0) {
                  btnCreditInvoiceLines.setEnabled(false);
              } else {
                  // For a single line, crediting is refused for type 16 with billed quantity 0,
                  // for types 18, 29 and 31, and for any line that has a non-empty budget code.
                  if ((type == 16 && invoiceLine.getBilledQty() == 0)
                    || type == 18
                    || type == 29
                    || type == 31
                    || (invoiceLine.getBudgetCode() != null && !invoiceLine.getBudgetCode().isEmpty())
    			) {
                      btnCreditInvoiceLines.setEnabled(false);
                  } else {
                      btnCreditInvoiceLines.setEnabled(true);
                  }
              }
          }
      }
}
}
