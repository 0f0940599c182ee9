/*
 * Dialog for choosing which invoice appendixes a parent control uses, with an available list and a
 * selected list. The available list comes from the billing manager once and is cached in allData,
 * filtered by report type unless the plant of the current business unit has the EXPORTTOCSV
 * module; the selected list is copied from the parent's getAppendixes. actionOpen disables the
 * parent and shows the dialog, actionSave hands the selected rows back through setAppendixes and
 * refreshAfterSelectingAppendixes, and actionClose checks for unsaved changes before disposing.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AvailablePrintInvoiceAppendix  extends JABSAvailableOptions {
     
    ABSResourceBundle res = ABSResourceBundle.getBundle("CodeMLDescription_Res");
    IPrintAppendixesControl parentField;
    /**
     * Cache of available appendixes; null until the first call of getInitialCollectionAvailable.
     */
    ArrayList allData;
    
    /**
     * True when the plant of the current business unit has the EXPORTTOCSV module; stays false if
     * the check throws.
     */
    boolean useExportToCSV;
    int intAppTypeCSV;
    
    public AvailablePrintInvoiceAppendix(IPrintAppendixesControl parentField)
    {
        super(0, null, false);
        this.parentField = parentField;
        setTitleForm(res.getString("Invoice_Appendixes1"));
        setTitleAvailable(res.getString("Available_Invoice1"));
        setTitleSelected(res.getString("Selected_Invoice1"));
        
        try
        {
            // getInitialCollectionAvailable reads this flag and caches its result, so the flag
            // must be set before that first call.
            useExportToCSV = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTTOCSV");
        }
        catch(Exception e)
        {
            ExceptionHandler.handle(e);
        }
        
        try
        {
            intAppTypeCSV = ProxyAppServer.getInstance().getIntegerSettingValue("INVAPPTYPECSV");
        }
        catch (Exception ex) 
        {
           ExceptionHandler.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "INVAPPTYPECSV");
           // Falls back to 0 when the setting cannot be read; the error is only logged.
           intAppTypeCSV = 0;
        }
        
        initialSettings(); 
        refreshArrowToolbar();
    }

    @Override
    protected IABSTableModel initTableModel()
    {
        return new myTableModel();
    }

    @Override
    protected TableColumnModel initTableColumnModel()
    {
        // Two columns bound to model columns 0 and 1, with preferred widths 80 and 150.
        TableColumnModel tcm = new DefaultTableColumnModel();
        // 0
        tcm.addColumn(new TableColumn(0, 80)); 
        // 1
        tcm.addColumn(new TableColumn(1, 150));
        
        return tcm;
    }
        
    @Override
    public ArrayList getInitialCollectionAvailable()
    {
        // Loads only once; later calls return the cached list, even after a failed load.
        if (allData == null) 
        {
            // Set to an empty list before the fetch, so a failed fetch leaves an empty, non-null
            // cache and is not retried.
            allData= new ArrayList();
            try {
                SelectionCriteria sc = null;
                // Without the CSV module only appendixes meeting the report type condition are
                // offered; with it no criteria are passed.
                if (!useExportToCSV) {
                    sc = new SelectionCriteria();
                    sc.addCondition("reporttype", 2, Integer.valueOf(2), 9);
                }
                allData = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, InvoiceAppendix.class);
            }
            catch (Exception ex) {ex.printStackTrace();}
        }
         
        return allData;
    }
    
    @Override
    public ArrayList getCollectionSelected()
    {
        ArrayList selectedArray = new ArrayList();
       //ask field for selected Items
        if (parentField.getAppendixes() != null)
        {
          // Copies the parent's appendixes into a new list, so changes made in the dialog reach
          // the parent only when saveSelectedItems hands a new list back.
          Iterator it = parentField.getAppendixes().iterator();
          while (it.hasNext())
          {   
            InvoiceAppendix ia = (InvoiceAppendix)it.next();
            selectedArray.add(ia);
          }
       }
        return selectedArray;
    }
    
    @Override
    public PersistentObject selectedObject2TableObject(PersistentObject po) 
    {
        return po;
    }
    
    @Override
    public void fillHeaderPanelControls()
    {
    }
    
    @Override
    protected void createHeaderPanel()
    {
       headerPanel = new JPanel();
    }
    
    
    
    
      @Override
    public boolean actionClose() 
    { 
        try 
        {
           //rstore normal window when it was minimized  
           if (getState() == JFrame.ICONIFIED && isSomethingChanged())
           {
               // save anchor point
               Point p = getLocation();
               // save current size
               Dimension size = getSize();
               setState(JFrame.NORMAL);
               // restore anchor point
               setLocation(p);
               // restore size
               setSize(size);
               setVisible(true);
           }
            // second check: check whether any changes were made 
           if (!canChangeRecord()) 
           {
                // A false answer from canChangeRecord keeps the dialog open.
                return false;
           }
           // reset flag: everything standard
           setSomethingChanged(false);
        
           // Disposes the dialog, whereas actionSave only hides it so that actionOpen can show it
           // again.
           this.dispose();
           return true;
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
            return false;
        }
     }
    
     @Override
    public boolean actionSave()
    {
      // After a failed save the dialog stays visible and the change flag stays set.
      if (saveSelectedItems())
      {  
          parentField.refreshAfterSelectingAppendixes();
          setVisible(false);
          setSomethingChanged(false);
          return true;
      }
      return false;  
    }
        
    public boolean actionOpen(int mode, JABSTablePanel tablePanel, JABSPresentationObject parentPresentationObject)
    {  
        // The parent control is disabled while the dialog is open; the mode follows the parent
        // presentation object and initialSettings rebuilds the lists.
        parentField.setEnabled(false);
        setMode(parentPresentationObject.getMode());
        setState(JFrame.NORMAL);
        setParentObject(parentPresentationObject.getCurrentObject());
        initialSettings();
        setVisible(true);
        setSomethingChanged(false);
        return true;    
    }
    @Override
    protected boolean saveSelectedItems()
    {
        if (!isSomethingChanged())
        {
            // Nothing changed: reports success without calling setAppendixes.
            return true;
        }
        //check any requested selected values
        if(!validateSelectedValues())
        {
            return false;
        }
        ArrayList model2 = new ArrayList();         // new selected data
        PersistentObject tablePo;     // record from selected data    
        short currentSequence = 1;
        try 
        {
            // model1 rows are taken in table order; selectedObject2TableObject returns each object
            // unchanged, so the parent receives the same appendix objects.
            Iterator it = model1.getDataArray().iterator();
            while (it.hasNext())
            {
                tablePo = selectedObject2TableObject((PersistentObject)it.next());
                model2.add(tablePo);
            }    
            //instead of calling parentField.setAppendixes(model2) 
            //create new array list to use with setter on parent field
            ArrayList newAppendixes = new ArrayList();
            newAppendixes.addAll(model2);
           
            parentField.setAppendixes(newAppendixes);
            return true;
            
        } catch (Exception e)
        {
            ExceptionHandler.handle(e);
            return false;
        }
    }
}
