/*
 * Table of soil count lines tied to a JSoilCountEntryPerConsPoint form, which supplies the
 * cleanroom batch, weight limits, tolerance settings and flags. configureTable installs a Tab
 * wrapper and number editors. In new count mode 2, the editors for columns 4 and 6 check each
 * typed quantity against the line's existing counts, the LAV variation limit and, for column 4,
 * the batch weight limit. They then send the quantity to the billing manager and copy the returned
 * counts back into the row. After the add dialog closes, dialogClosed may switch the form's
 * processing business unit, and actionSave re-enables the inscan form's new-batch button before
 * the usual save.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.DTODouble;
import obvatia.models.billing.SoilTicketLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSValidator;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.table.NumberCellEditor;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class JSoilCountEntryPerConsPointClosure10 extends SoilTicketLinesTable {
    /**
     * Owning form whose fields supply the batch, weight figures, tolerance rule and flags read by
     * the validators and dialog callbacks below.
     */
    final JSoilCountEntryPerConsPoint form;
    
    JSoilCountEntryPerConsPointClosure10(JSoilCountEntryPerConsPoint form, final JABSPresentationObject parentDataEntryForm, final int config, final boolean forSoilTicket) {
        super(parentDataEntryForm, config, forSoilTicket);
        this.form = form;
    }
    
    protected boolean isForSoilCountPerConsPoint() {
        return true;
    }
    
    public CleanroomBatch getCleanroomBatch() {
        return this.form.getCleanroomBatch();
    }
    
    /**
     * Returns the form's shared object; the column 4 validator reads getNumber as the maximum
     * weight and getNumber2 as the current weight.
     */
    public DTODouble getMaxAndCurrentWeight() {
        return this.form.maxAndCurrentWeight;
    }
    
    /**
     * Shows model columns in the order 1, 3, 2, 9, 4, 5, 6, 7, each with its preferred width in
     * pixels; model columns not added here are not displayed.
     */
    protected TableColumnModel initTableColumnModel() {
        final TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(1, 75));
        tcm.addColumn(new TableColumn(3, 75));
        tcm.addColumn(new TableColumn(2, 65));
        tcm.addColumn(new TableColumn(9, 130));
        tcm.addColumn(new TableColumn(4, 70));
        tcm.addColumn(new TableColumn(5, 70));
        tcm.addColumn(new TableColumn(6, 70));
        tcm.addColumn(new TableColumn(7, 70));
        return tcm;
    }
    
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // Every dialog built here overrides updateTyped to return true.
        return new SoilCountProductPerConsPointDialog(this.getAccessLevel(), this.tableModel, this.isNewCountMode2(), true, false) {
            public boolean updateTyped() {
                return true;
            }
        };
    }
    
    protected boolean actionsBeforeAdd() throws Exception {
        // Ends any open cell edit before a row is added; returning true lets the add continue.
        this.cancelEditing();
        return true;
    }
    
    @Override
    public void dialogClosed() {
        super.dialogClosed();
        // The business unit is adjusted only when the table holds exactly one line; with zero or
        // several lines nothing changes.
        if (this.tableModel.getRowCount() == 1) {
            final SoilLine sl = (SoilLine)this.tableModel.getObjectAt(0);
            // Acts only when the product's group has a legacy code that differs from the form's
            // processingBUCode; a null anywhere along the chain skips the change.
            if (sl.getProduct() != null && sl.getProduct().getProductGroup() != null && sl.getProduct().getProductGroup().getLegacyProductGroupCode() != null && !sl.getProduct().getProductGroup().getLegacyProductGroupCode().equals(this.form.processingBUCode)) {
                try {
                    // Looks the unit up by the form's processingBUCode, not by the product's code,
                    // and stores it on the current soil count.
                    final BusinessUnit processBu = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitPerCode(this.form.processingBUCode);
                    this.form.crtSoilCount.setProcessBusinessUnit(processBu);
                    if (this.form.hasInternalCalcAndOverallUniqueID) {
                        // The text is the code and description joined by " / ", and it is written
                        // only when hasInternalCalcAndOverallUniqueID is set on the form.
                        this.form.txtProcessingBU.setText(processBu.getCode() + " / " + processBu.getDescription());
                    }
                }
                catch (Exception e) {
                    // A failed lookup or update is reported, and the dialog close itself still
                    // completes.
                    ExceptionHandler.handle(e);
                }
            }
        }
    }
    
    @Override
    protected boolean actionSave() {
        // The new-batch button is re-enabled only when the form uses batch jobs and was opened
        // from inscan, and this happens before the save runs, whatever its result.
        if (this.form.useBatchJob && this.form.fromInscan) {
            this.form.inscanForm.getBtnNewBatch().setEnabled(true);
        }
        return super.actionSave();
    }
    
    protected void configureTable() {
        // Key code 9 with no modifiers is Tab; input map 1 is
        // JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT.
        final KeyStroke tab = KeyStroke.getKeyStroke(9, 0);
        final InputMap im = this.table.getInputMap(1);
        // The existing Tab action is captured before it is replaced so the wrapper can still call
        // it.
        final Action oldTabAction = this.table.getActionMap().get(im.get(tab));
        // run the default tab handling, then jump to the first editable cell
        final Action tabAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                oldTabAction.actionPerformed(e);
                JSoilCountEntryPerConsPointClosure10.this.selectFirstEditableCell();
            }
        };
        // Replaces the action under the same action key, so the existing key binding now fires the
        // wrapper.
        this.table.getActionMap().put(im.get(tab), tabAction);
        // Editors for model columns 4 and 6; they get validators only in new count mode 2, and
        // otherwise edit without these checks.
        final NumberCellEditor nce4 = NumberCellEditor.createNumberCellEditor(7, false, ABSStyleProperties.NEW_YELLOW_COLOR, 999999L, true);
        final NumberCellEditor nce5 = NumberCellEditor.createNumberCellEditor(7, false, ABSStyleProperties.NEW_YELLOW_COLOR, 999999L, true);
        if (this.isNewCountMode2()) {
            nce4.setValidator(new ABSValidator() {
                public boolean validateObject(final Object obj) {
                    // Without a soil header, every typed value is rejected.
                    if (JSoilCountEntryPerConsPointClosure10.this.soilHeader == null) {
                        return false;
                    }
                    // A null value is accepted with no server update.
                    if (obj != null) {
                        final Integer val = (Integer)obj;
                        // The editing row is a view index, and converting it finds the right model
                        // line when the view is sorted or filtered.
                        final int row = JSoilCountEntryPerConsPointClosure10.this.table.convertViewRowToModelRow(JSoilCountEntryPerConsPointClosure10.this.table.getEditingRow());
                        final SoilLine sl = (SoilLine)JSoilCountEntryPerConsPointClosure10.this.tableModel.getObjectAt(row);
                        int quantity = 0;
                        // -999 marks a count that is not set, so it is left out of the sum; for
                        // example, keypad 10, light frame -999 and converted 5 give 15.
                        if (sl.getCountKeyPad() != -999) {
                            quantity += sl.getCountKeyPad();
                        }
                        if (sl.getCountLightFrame() != -999) {
                            quantity += sl.getCountLightFrame();
                        }
                        if (sl.getCountConverted() != -999) {
                            quantity += sl.getCountConverted();
                        }
                        final int qtyOldTotal = quantity;
                        // The typed value is a delta added to the existing total, so a negative
                        // entry lowers it; a total of 15 and a value of -20 give -5, which is
                        // rejected below.
                        final int qtyNewTotal = val + quantity;
                        // The variation check applies only to LAV. It runs before the negative-total
                        // check, so it can reject a value first.
                        if (JSoilCountEntryPerConsPointClosure10.this.form.isLAV && SoilTicketLinesTable.exceededVariationAmount(JSoilCountEntryPerConsPointClosure10.this.table, sl, val)) {
                            return false;
                        }
                        if (qtyNewTotal < 0) {
                            SoilTicketLinesTable.showErrorMessage(JSoilCountEntryPerConsPointClosure10.this.table, true);
                            return false;
                        }
                        // The weight limit is checked only for SoilCountLine rows that have a
                        // plpc, and only when the form has weight figures; otherwise the value
                        // goes straight to the server.
                        if (JSoilCountEntryPerConsPointClosure10.this.isNewCountMode2() && sl instanceof SoilCountLine && JSoilCountEntryPerConsPointClosure10.this.form.maxAndCurrentWeight != null && ((SoilCountLine)sl).getPlpc() != null) {
                            // Adds the typed count times the unit soil weight to the current
                            // weight; for example, current 980, value 10 and weight 5 give 1030.
                            final double newWeight = JSoilCountEntryPerConsPointClosure10.this.form.maxAndCurrentWeight.getNumber2() + val * ((SoilCountLine)sl).getPlpc().getSoilWeight();
                            // The maximum is raised by the tolerance percentage; a maximum of 1000
                            // at 5 percent gives 1050, so 1030 passes this first test.
                            final double maxWeightInclTolerance = JSoilCountEntryPerConsPointClosure10.this.form.maxAndCurrentWeight.getNumber() * (1.0 + JSoilCountEntryPerConsPointClosure10.this.form.batchTolerancePercentage / 100.0);
                            if (newWeight > maxWeightInclTolerance) {
                                final ABSResourceBundle res3 = ABSResourceBundle.getBundle("SoilCountEntry_Res");
                                // Rule 2 uses the message without tolerance wording, and any other
                                // rule uses the one that mentions the tolerance.
                                final String message = (JSoilCountEntryPerConsPointClosure10.this.form.batchToleranceRule == 2) ? res3.getString("msgMaximumWeightExceeded") : res3.getString("msgMaximumWeightExceededInclTolerance");
                                // Message type 0 is JOptionPane.ERROR_MESSAGE.
                                JOptionPane.showMessageDialog(JSoilCountEntryPerConsPointClosure10.this.table, message, res3.getString("msgError"), 0);
                                return false;
                            }
                            // Under rule 1, a weight above the plain maximum but below the raised
                            // limit needs confirmation. With the numbers above, the remaining
                            // tolerance is 1050 - 1030 = 20, shown with the weight unit when one
                            // is set. A weight exactly equal to the raised limit gets neither the
                            // error nor the prompt.
                            if (JSoilCountEntryPerConsPointClosure10.this.form.batchToleranceRule == 1 && newWeight > JSoilCountEntryPerConsPointClosure10.this.form.maxAndCurrentWeight.getNumber() && newWeight < maxWeightInclTolerance) {
                                final ABSResourceBundle res3 = ABSResourceBundle.getBundle("SoilCountEntry_Res");
                                final double remainingTolerance = maxWeightInclTolerance - newWeight;
                                final String message = res3.getString("msgMaximumWeightExceededRemainingTolerance") + " " + remainingTolerance + ((JSoilCountEntryPerConsPointClosure10.this.form.weightUit != null) ? (" " + JSoilCountEntryPerConsPointClosure10.this.form.weightUit) : "");
                                // Option type 0 is YES_NO_OPTION; only No rejects the value, while
                                // Yes or closing the dialog lets it through.
                                final int option = JOptionPane.showConfirmDialog(JSoilCountEntryPerConsPointClosure10.this.table, message, res3.getString("msgWarning"), 0);
                                if (option == JOptionPane.NO_OPTION) {
                                    return false;
                                }
                            }
                        }
                        try {
                            // Sends the delta to the billing manager with 3 as the second
                            // argument, where the column 6 editor passes 4, and gets the updated
                            // line back.
                            final SoilLine sl2 = ProxyAppServer.getInstance().getBillingMgr().updateSoilCountLine(sl.getID(), 3, val);
                            if (sl2 != null) {
                                // The server's keypad and abused counts replace the local ones,
                                // counted is reset to the -999 unset mark, abused goes to 0, and
                                // the typed running total grows by the value.
                                sl.setCounted(-999);
                                sl.setCountKeyPad(sl2.getCountKeyPad());
                                sl.setCountAbused(sl2.getCountAbused());
                                sl.setAbused(0);
                                sl.setSystemUserID(sl2.getSystemUserID());
                                sl.setTimestamp(sl2.getTimestamp());
                                sl.setCountedTyped(sl.getCountedTyped() + val);
                                // Pushes the changed line back into the model at the converted
                                // model row.
                                JSoilCountEntryPerConsPointClosure10.this.tableModel.updateObject(row, sl);
                            }
                        }
                        catch (Exception ex) {
                            // If the call fails, the line keeps its old counts, but the code after
                            // the catch still clears the cell and returns true.
                            ExceptionHandler.handle(ex);
                        }
                        ((SoilTicketLinesTableModel)JSoilCountEntryPerConsPointClosure10.this.tableModel).setValueAt(null, row, 4, true);
                    }
                    return true;
                }
            });
            // Follows the same flow as the column 4 editor but works on the abused count alone:
            // there is no weight check, the server gets 4, and the abused typed total grows
            // instead.
            nce5.setValidator(new ABSValidator() {
                public boolean validateObject(final Object obj) {
                    if (JSoilCountEntryPerConsPointClosure10.this.soilHeader == null) {
                        return false;
                    }
                    if (obj != null) {
                        final Integer val = (Integer)obj;
                        final int row = JSoilCountEntryPerConsPointClosure10.this.table.convertViewRowToModelRow(JSoilCountEntryPerConsPointClosure10.this.table.getEditingRow());
                        final SoilLine sl = (SoilLine)JSoilCountEntryPerConsPointClosure10.this.tableModel.getObjectAt(row);
                        int quantity = 0;
                        // Only the abused count forms the old total, again skipping the -999 unset
                        // mark.
                        if (sl.getCountAbused() != -999) {
                            quantity += sl.getCountAbused();
                        }
                        final int qtyOldTotal = quantity;
                        final int qtyNewTotal = val + quantity;
                        if (JSoilCountEntryPerConsPointClosure10.this.form.isLAV && SoilTicketLinesTable.exceededVariationAmount(JSoilCountEntryPerConsPointClosure10.this.table, sl, val)) {
                            return false;
                        }
                        if (qtyNewTotal < 0) {
                            // Passes false here, where the column 4 editor passes true.
                            SoilTicketLinesTable.showErrorMessage(JSoilCountEntryPerConsPointClosure10.this.table, false);
                            return false;
                        }
                        try {
                            final SoilLine sl2 = ProxyAppServer.getInstance().getBillingMgr().updateSoilCountLine(sl.getID(), 4, val);
                            if (sl2 != null) {
                                sl.setCounted(-999);
                                sl.setCountKeyPad(sl2.getCountKeyPad());
                                sl.setCountAbused(sl2.getCountAbused());
                                sl.setAbused(0);
                                sl.setSystemUserID(sl2.getSystemUserID());
                                sl.setTimestamp(sl2.getTimestamp());
                                sl.setAbusedTyped(sl.getAbusedTyped() + val);
                                JSoilCountEntryPerConsPointClosure10.this.tableModel.updateObject(row, sl);
                            }
                        }
                        catch (Exception ex) {
                            // As in the column 4 editor, column 6 is then cleared whether or not
                            // the server call succeeded.
                            ExceptionHandler.handle(ex);
                        }
                        ((SoilTicketLinesTableModel)JSoilCountEntryPerConsPointClosure10.this.tableModel).setValueAt(null, row, 6, true);
                    }
                    return true;
                }
            });
        }
        // Editors and yellow renderers go on columns 4 and 6 in every mode; column 16 gets the red
        // renderer.
        this.table.setCellEditor(4, nce4);
        this.table.setCellRenderer(4, new YellowCellRenderer());
        this.table.setCellEditor(6, nce5);
        this.table.setCellRenderer(6, new YellowCellRenderer());
        this.table.setCellRenderer(16, new RedCellRenderer());
        // The resource bundle is loaded only when it is not already set, and is reused after that.
        if (res == null) {
            res = ABSResourceBundle.getBundle("SoilCountEntry_Res");
        }
        // The model reports -1 for an optional edit column it lacks, and such a column then gets
        // no editor or renderer here.
        final int colEditRejected = ((SoilTicketLinesTableModel)this.tableModel).colEditRejected;
        final int colEditShortage = ((SoilTicketLinesTableModel)this.tableModel).colEditShortage;
        final int colEditCustomer = ((SoilTicketLinesTableModel)this.tableModel).colEditCustomer;
        if (colEditRejected != -1) {
            final NumberCellEditor rejectedEditor = NumberCellEditor.createNumberCellEditor(7, false, ABSStyleProperties.NEW_YELLOW_COLOR, 999999L, true);
            this.table.setCellEditor(colEditRejected, rejectedEditor);
            this.table.setCellRenderer(colEditRejected, new YellowCellRenderer());
            if (this.isNewCountMode2()) {
                // In new count mode 2, each optional column gets a MyABSValidator with its own
                // index (0, 1 or 2) and the label of its total.
                rejectedEditor.setValidator(new MyABSValidator(0, res.getString("lblTotalRejects")));
            }
        }
        if (colEditShortage != -1) {
            final NumberCellEditor shortagesEditor = NumberCellEditor.createNumberCellEditor(7, false, ABSStyleProperties.NEW_YELLOW_COLOR, 999999L, true);
            this.table.setCellEditor(colEditShortage, shortagesEditor);
            this.table.setCellRenderer(colEditShortage, new YellowCellRenderer());
            if (this.isNewCountMode2()) {
                shortagesEditor.setValidator(new MyABSValidator(1, res.getString("lblTotalShortages")));
            }
        }
        if (colEditCustomer != -1) {
            // Built with 6 and a null limit argument, instead of the 7 and 999999 used for the
            // other number editors.
            final NumberCellEditor customerEditor = NumberCellEditor.createNumberCellEditor(6, false, ABSStyleProperties.NEW_YELLOW_COLOR, null, true);
            this.table.setCellEditor(colEditCustomer, customerEditor);
            this.table.setCellRenderer(colEditCustomer, new YellowCellRenderer());
            if (this.isNewCountMode2()) {
                customerEditor.setValidator(new MyABSValidator(2, res.getString("lblTotalCustomerCounts")));
            }
        }
        // One renderer instance serves both product columns, 1 and 3.
        final ProductCellRenderer productCellRenderer = new ProductCellRenderer();
        this.table.setCellRenderer(1, productCellRenderer);
        this.table.setCellRenderer(3, productCellRenderer);
    }
}
