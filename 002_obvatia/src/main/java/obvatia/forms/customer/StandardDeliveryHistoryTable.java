/*
 * An abstract table panel shows the standard delivery history lines for one distribution point and
 * standard delivery, and edits them through an inner data-entry dialog. The dialog is created
 * lazily and reused. Callers pass the distribution point, standard delivery and customer in, and
 * the panel forwards them to the dialog once it exists. The distribution point and standard
 * delivery are pushed again each time the dialog is requested. After a save or cancel, the dialog
 * reloads the shared StandardDeliveryHistoryTableModel instance from the server and restores the
 * row selection. Subclasses supply the column model.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSTableMap;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Cursor;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.TableColumnModel;

public abstract class StandardDeliveryHistoryTable extends JABSTablePanel {
    
    /**
     * This initializer runs before the constructor body, so the bundle is ready for the title
     * lookup there.
     */
    ABSResourceBundle  res = ABSResourceBundle.getBundle("StandardDelivery_Res"); // NOI18N
    
    protected StandardDeliveryHistoryDialog sdhDlg;
    protected DistributionPoint dip;
    protected StandardDelivery sd;
    /**
     * True only when the server's database code equals the BDE code, ignoring case. It stays false
     * if the lookup throws. It decides how the dialog reloads rows when no product list applies.
     */
    private boolean hasBDE;
    /**
     * Handed to the dialog on every createDataEntryDialog call.
     */
    private JABSPresentationObject plpcPresentation;

    
    public StandardDeliveryHistoryTable(Frame f)
    {
        // Delegates with toolbar configuration 111. Through the two-argument constructor, this
        // also turns on sorting by the first column.
        this(f,111);
    }
    public StandardDeliveryHistoryTable(Frame f, int config) {
        this(f,config, true);
    }

    /**
     * @param f parent frame
     * @param config toolbar configuration passed to the table panel
     * @param sortOnFirstColumn whether the table content is sorted on its first column
     */
    public StandardDeliveryHistoryTable(Frame f, int config, boolean sortOnFirstColumn)
    {
        super(false,config,true, sortOnFirstColumn);
        setTitle(res.getString("Products"));

        setDelFromDatabase(true);
        setEditable(true);
        table.setNextRowOnEnter(false);

        try {
            // Any failure, such as the server being unreachable, is reported by ExceptionHandler
            // and leaves hasBDE false instead of aborting construction.
            hasBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
        } catch(Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    public Collection getCollection(SelectionCriteria conditions) throws Exception
    {
        return null;
    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception
    {
        // The dialog is built once and reused. actionDestroy nulls it, so the next call builds a
        // fresh one.
        if (sdhDlg == null) {
            sdhDlg = new StandardDeliveryHistoryDialog(getAccessLevel(), tableModel);
        }
        // This is re-applied on every call because values set while no dialog existed were only
        // stored in the fields.
        sdhDlg.setDistributionPointAndStandardDelivery(dip, sd);
        sdhDlg.setPlpcPresentation(plpcPresentation);
        return sdhDlg;
    }

    protected abstract TableColumnModel initTableColumnModel();
    
    public void setDistributionPointAndStandardDelivery(DistributionPoint dip, StandardDelivery sd)
    {
        this.dip = dip;
        this.sd = sd;
        // If no dialog exists yet, the values wait in the fields until createDataEntryDialog
        // passes them on.
        if(sdhDlg != null)
            sdhDlg.setDistributionPointAndStandardDelivery(dip, sd);
    }

    public void setCustomer(Customer c)
    {
        // The customer is not stored on the panel, so it reaches the dialog only if the dialog
        // already exists at call time.
        if(sdhDlg != null)
            sdhDlg.setCustomer(c);
    }

    /**
     * Builds three header rows (customer, department, consumption point), each with a label, a
     * number and a description. It needs dip, its department and that department's customer to be
     * non-null.
     */
    public ArrayList getHeaderForPrint()
    {
        ArrayList header = new ArrayList();
        
        //customer section
        header.add(new ABSPrintGridHeaderRow(
                res.getString("Customer"),
                Long.valueOf(dip.getDepartment().getCustomer().getNumber()),
                dip.getDepartment().getCustomer().getName())
        );
        
        //department section
        header.add(new ABSPrintGridHeaderRow(
                res.getString("Department1"),
                Long.valueOf(dip.getDepartment().getNumber()),
                dip.getDepartment().getDescription())
        );
        
        //consumption point section
        header.add(new ABSPrintGridHeaderRow(
                res.getString("Consumption_Point3"),
                Long.valueOf(dip.getDistributionPointNumber()),
                dip.getDescription())
        );
        
        return header;
    }


    @Override
    public boolean actionDestroy()
    {
        return actionDestroy(false);
    }

    @Override
    public boolean actionDestroy(boolean poolJPO)
    {
        // References are released only when the superclass destroy succeeds. On failure the panel
        // keeps its state and reports false.
        if (super.actionDestroy(poolJPO)) {
            sdhDlg = null;
            dip = null;
            sd = null;
            return true;
        }
        return false;
    }

    /**
     * A non-static inner class, so it reads the outer hasBDE and assigns the outer sd field
     * directly.
     */
    class StandardDeliveryHistoryDialog extends JDataEntryDialog {

        ABSResourceBundle res = ABSResourceBundle.getBundle("StandardDelivery_Res");
        /**
         * Set only by setProductListPerCustomer. An ID of -1 makes save and cancel skip the table
         * reload.
         */
        ProductListPerCustomer plpc;
        public StandardDeliveryHistoryDialog(int accessLevel, IABSTableModel myModel)
            throws Exception
        {
            super(accessLevel, myModel, true);
            setSize(800, 650);
            setTitleForm(res.getString("Consumption_Point"));
            setFocusTraversalPolicy(null);
        }

        @Override
        protected JABSPresentationObject createPresentationObject() {
            return new JStandardDeliveryHistory(this);
        }

        /**
         * This cast and the ones below rely on createPresentationObject always returning a
         * JStandardDeliveryHistory.
         */
        public void setUseFromPLPC(boolean useFromPLPC) {
            ((JStandardDeliveryHistory)absPresentationObject).setUseFromPLPC(useFromPLPC);
        }

        public void setDistributionPointAndStandardDelivery(DistributionPoint dip, StandardDelivery sd)
        {
            ((JStandardDeliveryHistory)absPresentationObject).setDistributionPointAndStandardDelivery(dip,sd);
        }

        public void setCustomer(Customer c)
        {
            ((JStandardDeliveryHistory)absPresentationObject).setCustomer(c);
        }

        public void setProductListPerCustomer(ProductListPerCustomer plpc)
        {
            // A null argument is ignored, so the previous product list stays in effect.
            if (plpc == null) {
                return;
            }

            this.plpc = plpc;
            ((JStandardDeliveryHistory)absPresentationObject).setProductListPerCustomer(plpc);
        }

        @Override
        public synchronized boolean actionNext() {

            try {
                // Row count captured before canChangeRecord. If it differs afterwards (for example
                // 5 rows become 6), the iterator is rebuilt from the table so the next index
                // matches the current rows.
                int oldSize = ((ABSTableMap) tableModel).getRowCount();
                super.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                if (super.canChangeRecord())
                {
                    if(oldSize != ((ABSTableMap) tableModel).getRowCount())
                        iterator = table.getModelIndexIterator();
                    
                    if (iterator.hasNext()) {
                        super.updatePresentationObject(iterator.getNextIndex());
                        super.updateNavigationButtons();
                        // The newly shown record is marked unchanged so it is not treated as an
                        // edit.
                        super.absPresentationObject.setSomethingChanged(false);
                    }
                }
                // Reports success even when canChangeRecord refused or there was no next row. Only
                // an exception returns false.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandler.handleWithDialog(e, e.getMessage());
                return false;
            } finally {
                // The wait cursor is reset on every path, including exceptions.
                super.getRootPane().setCursor(Cursor.getDefaultCursor());
            }
        }

        private void repopulateTableAfterSaveOrCancelAction() {
            try {
                // The selected row is remembered so it can be reselected after the data is
                // replaced. With no selection (-1), or a row past the new end,
                // setRowSelectionInterval throws IllegalArgumentException, which is logged below.
                int row = table.getSelectedRow();
                // Source choice: a product list with a real ID loads its lines. Otherwise a BDE
                // database reloads the standard delivery and uses its histories, and any other
                // database loads lines by the standard delivery's ID.
                if (plpc != null && plpc.getID() != -1) {
                    ((StandardDeliveryHistoryTableModel) StandardDeliveryHistoryTableModel.getInstance())
                            .setDataArray(ProxyAppServer.getInstance().getContractMgr().getAllStandardDeliveryLinesForPLPC(plpc.getID()));
                } else {
                    if (hasBDE) {
                        // Replaces the outer sd with the reloaded object, so later calls see the
                        // fresh histories.
                        sd = (StandardDelivery) ProxyAppServer.getInstance().getContractMgr().genericLoad(sd.getID(), StandardDelivery.class);
                        ((StandardDeliveryHistoryTableModel) StandardDeliveryHistoryTableModel.getInstance())
                                .setDataArray(sd.getAllStandardDeliveryHistories());
                    } else {
                        ((StandardDeliveryHistoryTableModel) StandardDeliveryHistoryTableModel.getInstance())
                                .setDataArray(ProxyAppServer.getInstance().getContractMgr().getAllStandardDeliveryLinesForSD(sd.getID()));
                    }
                }
                table.setRowSelectionInterval(row, row);
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "Error");
            }
        }

        @Override
        public boolean saveCurrentRecord() {
            boolean bOk = super.saveCurrentRecord();
            // This static flag is cleared whether or not the save succeeded.
            JStandardDeliveryInstructions.isChanged = false;
            if (plpc != null && plpc.getID() == -1) {
                return bOk;
            }
            // The reload happens in modes 1 and 2 even when bOk is false.
            if (getMode() == 2 || getMode() == 1) {
               repopulateTableAfterSaveOrCancelAction();
            }
            return bOk;
        }

        public void setPlpcPresentation(JABSPresentationObject plpcPresentation) {
            ((JStandardDeliveryHistory)absPresentationObject).setPlpcPresentation(plpcPresentation);
        }

        @Override
        public void actionCancel() {
            super.actionCancel();
            // Same rule as saving: a product list with ID -1 skips the reload.
            if (plpc != null && plpc.getID() == -1) {
                return;
            }
            repopulateTableAfterSaveOrCancelAction();
           
        }
    }
}
