/*
 * Shows purchase order lines for receiving or direct issue in a table panel, with a tool row above
 * it. While building that row, the panel loads three server settings that decide whether receiving
 * by work order is offered and which work order statuses the search field accepts. A barcode field
 * looks up work orders and pushes a single match into the work order search field. The radio
 * choice opens or closes the scanner ports. Lines are fed in through populate, and the table model
 * hides lines according to the checkbox.
 */
package obvatia.forms.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.models.garment.PurchaseOrderLineTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.EANCodeInfo;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOActiveChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.swing.table.TableModelConstraintException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PurchaseOrderLinesForIssueTable extends JABSTablePanel {
    /**
     * Because createAddToolPanel runs before this initializer, this assignment replaces the bundle
     * loaded there once the super constructor returns.
     */
    ABSResourceBundle res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");
    JCheckBox cbHideFullfilledLines;
    ABSRBBtnGroup rbPoReceiveOption;
    JIDCodeField IDCodeFieldWO;
    /**
     * Set true just before a scanned work order is put into srfWO, and cleared again when each new
     * scan event arrives.
     */
    boolean scanInProgress;
    JABSWorkOrderSearchField srfWO;
    /**
     * A value of 1 puts the radio buttons and the work order field on the tool panel. If loading
     * fails, it stays at the int default of 0.
     */
    int ssReceivePObyWO;
    /**
     * Together with ssRegisterPickingFromStock, this decides whether status 15 is accepted. Both
     * stay false if loading fails.
     */
    boolean ssUseWorkOrderPicking;
    boolean ssRegisterPickingFromStock;


    public PurchaseOrderLinesForIssueTable(JABSPresentationObject parentDataEntryForm)
    {
        super(false, 96);
        setTitle(res.getString("titleProducts"));
    }


    /**
     * Each setting loads in its own try block, so one failure is only logged and leaves that field
     * at its default while the others still load.
     */
    protected void createAddToolPanel() {
        // runs in the super constructor, before the field initializer of res
        if (res == null)
            res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");
        addToolPanel = new JPanel();


        try {
            ssReceivePObyWO = ProxyAppServer.getInstance().getIntegerSettingValue("RECEIVEPOBYWO");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Error loading system setting RECEIVEPOBYWO");
        }
        try {
            ssUseWorkOrderPicking = ProxyAppServer.getInstance().getBooleanSettingValue("USEWORKORDERPICKING");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Error loading system setting USEWORKORDERPICKING");
        }

        try {
            ssRegisterPickingFromStock = ProxyAppServer.getInstance().getBooleanSettingValue("REGISTERPICKINGFROMSTOCK");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Error loading system setting REGISTERPICKINGFROMSTOCK");
        }

        rbPoReceiveOption = (new PoReceiveOptionModel()).createABSRBBtnGroup();
        // The radio group starts on the configured value: 0 means by product and 1 means by work
        // order.
        rbPoReceiveOption.setSelectedValue(ssReceivePObyWO);
        // Users may change the receive option only when the server reports this setting as a
        // default.
        rbPoReceiveOption.setEnabled(ProxyAppServer.getInstance().isSettingUsedAsDefaultNoMsg("RECEIVEPOBYWO"));
        rbPoReceiveOption.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        actionPoReceiveOptionSelected(e);
                    }
                });

        // Looks up work orders for the scanned value. Only exactly one match is accepted. Zero or
        // several matches close the ports in by-product mode and show an error dialog. The
        // collection is returned as found, which may be null or empty.
        IDCodeFieldWO = new JIDCodeField() {
            public Collection search(EANCodeInfo eanInfo) {
                Collection col = null;
                try {
                    col = ProxyAppServer.getInstance().searchWorkOrdersForReceivePO(this, eanInfo.getWho());
                    if (col == null || col.size() == 0) {
                        checkAndCloseComPorts();
                        String message = res.getString("errorNoWorkOrdersFound");
                        JOptionPane.showMessageDialog(null, message,
                                getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    } else if (col.size() > 1) {
                        checkAndCloseComPorts();
                        String message = res.getString("errorMoreThanOneWorkOrderFoundForNaturalId");
                        JOptionPane.showMessageDialog(null, message,
                                getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        scanInProgress = true;
                        srfWO.setPersistentObject((PersistentObject) col.iterator().next());
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, this);
                }

                return (col);
            }
        };
        // The search override above shows its own dialogs for no match or several matches.
        IDCodeFieldWO.setShowErrorMsg(false);
        // Clears the flag before the event goes to scanNatural, so it is true only if this scan's
        // search set it.
        IDCodeFieldWO.addScanListener(new IScanListener() {
            public void scanPerformed(ScanEvent event) {
                scanInProgress = false;
                IDCodeFieldWO.scanNatural(event);
            }
        });


        srfWO = new JABSWorkOrderSearchField();
        // work order status codes allowed for receiving
        ArrayList possibleStatusCodes = new ArrayList();
        possibleStatusCodes.add("10");
        possibleStatusCodes.add("20");
        possibleStatusCodes.add("25");
        // Status 15 is accepted only when work order picking is used and picking is not registered
        // from stock.
        if (ssUseWorkOrderPicking && !ssRegisterPickingFromStock)
            possibleStatusCodes.add("15");
        srfWO.setPossibleStatusCodes(possibleStatusCodes);
        srfWO.setFilterForReceivePO(true);
        srfWO.setFilterForBusinessUnit(false);
        srfWO.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               actionWorkOrderSelected();
            }});

        cbHideFullfilledLines = new JCheckBox();
        cbHideFullfilledLines.setText(res.getString("cbHideFullfilledLines_Text"));
        cbHideFullfilledLines.addItemListener(new MyItemListener());
        // Hiding fulfilled lines is the default. populate reapplies the checkbox state to the
        // model after loading data.
        cbHideFullfilledLines.setSelected(true);



        // For any other setting value, the radio buttons and srfWO are still created but never
        // added, so only the checkbox shows.
        if (ssReceivePObyWO == 1) {
            addToolPanel.add(rbPoReceiveOption.getRBButton(0));
            addToolPanel.add(rbPoReceiveOption.getRBButton(1));
            addToolPanel.add(srfWO);
        }

        addToolPanel.add(cbHideFullfilledLines);
    }


    /**
     * Passes the checkbox state to the model's show-only-active filter on every toggle.
     */
    private class MyItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent ie){
            ((ABSPOActiveChildTableModel) tableModel).setShowOnlyActive(
                    cbHideFullfilledLines.isSelected());
        }
    }



    /**
     * Returning null means this panel offers no entry dialog for lines.
     */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        return(null);
    }


    /**
     * Lines cannot be deleted from this panel.
     */
    public void deleteRecord(long id) throws Exception {
        // Do nothing here
    }


    protected IABSTableModel initTableModel() {

        return(new PurchaseOrderLineTableModel() {
                   // Renames two headings from the receive bundle: column 5 uses
                   // Ordered_Direct_Issue and column 15 uses Quantity_Received. Every other column
                   // keeps the parent model's name.
                   public String getColumnName(int col) {
                       // Because of order of execution
                       if (res == null)
                           res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");
                       switch(col) {
                       case 5:
                           return(res.getString("Ordered_Direct_Issue"));
                       case 15:
                           return(res.getString("Quantity_Received"));
                       default:
                           return (super.getColumnName(col));
                       }
                   }




                   // The object must be a PurchaseOrderLine, or the cast throws. It is always
                   // appended to objectList, but it becomes a table row only when the filter is
                   // off, or when the line is issue-active and passes checkAllActive. For example,
                   // a third added line that is visible gets vIndex 2 and fires an insert of row
                   // 2.
                   public void addObject(Object obj) throws TableModelConstraintException {
                       PurchaseOrderLine poActive = (PurchaseOrderLine)obj;
                       if (obj instanceof IPOChild)
                           ((IPOChild)poActive).setDbFlag('I');
                       objectList.add(poActive);
                       int vIndex = objectList.size()-1;
                       if ((showOnlyActive && poActive.isIssueActive() && checkAllActive(poActive)) || showOnlyActive == false) {
                           visibleIndexes.add(Integer.valueOf(vIndex));
                           fireTableRowsInserted(vIndex, vIndex);
                       }
                   }


                   // Rebuilds visibleIndexes from scratch, skipping lines flagged 'D'. index
                   // counts every object, so the list holds positions in objectList. For example,
                   // with the filter on and lines [active, deleted, inactive, active], the result
                   // is [0, 3].
                   public void updateVisibleRows() {
                       visibleIndexes = new ArrayList();
                       Iterator it = objectList.iterator();
                       int index = 0;
                       while(it.hasNext()){
                           IPOChild poChild = (IPOChild)it.next();
                           PurchaseOrderLine poActive = (PurchaseOrderLine)poChild;
                           if (poChild.getDbFlag() != 'D' && ((showOnlyActive && poActive.isIssueActive() && checkAllActive(poActive)) || showOnlyActive == false))
                                visibleIndexes.add(Integer.valueOf(index));
                           index++;
                       }
                       fireTableDataChanged();
                   }

               }
                );
    }






    /**
     * Only model columns 0, 1, 2, 6 and 9 are shown, with these preferred widths. The renamed
     * columns 5 and 15 are not included here.
     */
    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0,            90));
        tcm.addColumn(new TableColumn(1,       150));
        tcm.addColumn(new TableColumn(2,     90));
        tcm.addColumn(new TableColumn(6,   120));
        tcm.addColumn(new TableColumn(9,   120));
        return(tcm);
    }

    public void populate(ArrayList data) {
        ABSPOActiveChildTableModel poChildTM = (ABSPOActiveChildTableModel)tableModel;
        poChildTM.populate(data);
        // Applied after populate so the visible rows match the checkbox for the new data.
        poChildTM.setShowOnlyActive(cbHideFullfilledLines.isSelected());
        // Row 0 is selected only when the table shows rows, avoiding an invalid selection on an
        // empty table.
        if (table.getRowCount() > 0)
            table.setRowSelectionInterval(0, 0);
    }


    public Collection getCollection(SelectionCriteria sc) throws Exception {
        return(null);
    }



    /**
     * Option 1 enables srfWO, makes it required and opens the scanner ports. Option 0 clears the
     * chosen work order and closes the ports. A failure to open the ports is only logged.
     */
    protected void actionPoReceiveOptionSelected(java.awt.event.ActionEvent e) {
        srfWO.setEnabled(rbPoReceiveOption.getSelectedValue() == 1);
        srfWO.setNotNull(rbPoReceiveOption.getSelectedValue() == 1);
        if (rbPoReceiveOption.getSelectedValue() == 0) {
            srfWO.setPersistentObject(null);
            IDCodeFieldWO.closeComPorts();
        } else {
            try {
                IDCodeFieldWO.openComPorts();
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "Error opening com ports");
            }
        }
    }

    /**
     * Called whenever srfWO fires an action. It does nothing here, and subclasses may override it.
     */
    protected void actionWorkOrderSelected() {

    }


    /**
     * In by-work-order mode the ports stay open after a failed lookup, so scanning can continue.
     */
    protected void checkAndCloseComPorts() {
        if (rbPoReceiveOption.getSelectedValue() == 0)
            IDCodeFieldWO.closeComPorts(); // close when receiving by product
    }



    /**
     * Its values 0 and 1 match the RECEIVEPOBYWO setting that preselects the group. It reads res,
     * which createAddToolPanel has already reloaded by the time it builds this model.
     */
    private class PoReceiveOptionModel extends ABSRBBtnGroupModel {
        public PoReceiveOptionModel() {
            optionText = new String[2];
            optionValues = new int[2];

            optionText[0] = res.getString("lblReceiveByProduct");
            optionValues[0] = 0;
            optionText[1] = res.getString("lblReceiveByWorkOrder");
            optionValues[1] = 1;

        }
    }




}
