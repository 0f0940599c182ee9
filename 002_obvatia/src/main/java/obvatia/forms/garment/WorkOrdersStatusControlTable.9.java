package obvatia.forms.garment;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.scan.IssueGarmentsWODirectForm;
import obvatia.forms.scan.IssueGarmentsWOFromStockForm;
import obvatia.forms.scan.IssuePoolGarmentsDirectForm;
import obvatia.forms.scan.IssuePoolGarmentsFromStockForm;
import obvatia.forms.scan.IssueSalesItemsForm;
import obvatia.forms.scan.IssueStockDeliveryForm;
import obvatia.forms.scan.IssueWorkOrderForm;
import obvatia.forms.scan.JIssueGarments;
import obvatia.forms.scan.JIssueWorkOrder;
import obvatia.forms.scan.JSNIssueGarments;
import obvatia.forms.scan.JWOIssueGarments;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

public class WorkOrdersStatusControlTable extends JABSTablePanel implements ListSelectionListener,
        IWorkOrderIssuerParentTable {
    transient ABSResourceBundle res;
    transient ABSResourceBundle res2 = ABSResourceBundle
            .getBundle("IssueNonPoolItem_Res");

    public static class WorkOrderIssuer {
        private Component parentComponent;
        private JFrame parentFrame;
        private ABSResourceBundle res = ABSResourceBundle
                .getBundle("WorkOrderStatusControl_Res");

        private ABSResourceBundle res2 = ABSResourceBundle
                .getBundle("IssueNonPoolItem_Res");

        private int crtWorkOrdersToIssue;

        protected boolean isIssued;

        protected boolean issueStopped;

        private IssueGarmentsWODirectForm nonPoolDirectIssueForm;

        private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;

        private IssuePoolGarmentsDirectForm poolDirectIssueForm;

        private IssuePoolGarmentsFromStockForm poolStockIssueForm;

        private IssueSalesItemsForm salesIssueForm;

        private IssueStockDeliveryForm stockDeliveryIssueForm;

        private IssueWorkOrderForm issueWorkOrderForm;


        private JFrame nonPoolDirectIssueDialog;

        private JFrame nonPoolStockIssueDialog;

        private JFrame poolDirectIssueDialog;

        private JFrame poolStockIssueDialog;

        private JFrame salesIssueDialog;

        private JFrame stockDeliveryDialog;

        private JFrame issueWorkOrderDialog;

        protected WorkOrder lastWorkOrder;

        /**
         * Issues the head of the list and removes it, so the list shrinks by one on every call. A
         * work order that is rejected by a check is counted in crtWorkOrdersToIssue and the method
         * calls itself on the rest, so one call walks past every rejected entry until it opens a
         * dialog or the list is empty. Each rejection adds one stack frame. A null or empty list
         * returns at once and leaves lastWorkOrder's workstation mark in place.
         */
        public void issueFirstWorkOrder(ArrayList workOrdersToIssue) {
            if (workOrdersToIssue == null || workOrdersToIssue.size() == 0)
                return;

            // Read once per call, before the list is touched. When true, every wearer-bound order
            // and every pool order except sales and origins 8 and 9 go to the single form built by
            // createIssueDialog(6), not to the dedicated forms.
            boolean improvedIssueFromWOSC = ProxyAppServer.getInstance().
                    getBooleanSettingValue("IMPROVEDISSUEFROMWOSC");
            try {
                // Clears the workstation mark (second argument true) on the order issued last
                // time, before the next one is claimed. This runs even when the next order is
                // rejected below, so an order never stays marked once the operator has moved on.
                if (lastWorkOrder != null)
                    ProxyAppServer.getInstance().getGarmentMgr().
                            updateIssueAtWorkstation(lastWorkOrder, true);
                // The order is fetched again by ID rather than taken from the list, so the status,
                // picking and workstation checks below see server state, not the possibly stale
                // table row.
                WorkOrder wo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().
                        getWorkOrderForIssue(((WorkOrder) workOrdersToIssue.get(
                                0)).getID());
                // Removed before any check, so a rejected order is dropped from the queue and not
                // retried.
                workOrdersToIssue.remove(0);

                // status "30" is completed, "40" is cancelled
                if (wo.getStatus().getCode().equals("30")
                        || wo.getStatus().getCode().equals("40")) {
                    String errorMsg = res.getString("msgCannotIss") + " " +
                            wo.getWorkOrderNumber() + ". ";
                    errorMsg += res.getString("msgWasSet") + " ";
                    if (wo.getStatus().getCode().equals("30"))
                        errorMsg += res.getString("msgCompleted");
                    else
                        errorMsg += res.getString("msgCancelled");
                    JOptionPane.showMessageDialog(new JPanel(), errorMsg,
                            res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    // Counts this skipped order as handled so the multiple-issue position shown in
                    // dialog titles stays aligned with the queue.
                    crtWorkOrdersToIssue++;
                    issueFirstWorkOrder(workOrdersToIssue);
                    return;
                }

                // deliver from: 1 = direct, 2 = from stock
                if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().isRegisterPickingForWorkorder() && wo.getDeliverFrom() ==
                        2L) {
                    try {
                        // Both picking rules show an error, count the order as skipped and move on
                        // to the next one.
                        if (!ProxyAppServer.getInstance().getGarmentMgr().isWorkOrderOnPicklist(wo.getID())) {
                            JOptionPane.showMessageDialog(new JPanel(), res.getString("msgWork_order_pick_list"),
                                res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            crtWorkOrdersToIssue++;
                            issueFirstWorkOrder(workOrdersToIssue);
                            return;
                        }

                        if(!wo.isWorkOrderPicked()){
                            JOptionPane.showMessageDialog(new JPanel(), res.getString("msgWork_order_picked"),
                                    res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                            crtWorkOrdersToIssue++;
                            issueFirstWorkOrder(workOrdersToIssue);
                            return;
                        }


                    } catch (Exception e){
                        ExceptionHandler.handle(e);
                    }
                }


                // An order already in process at a different workstation is refused so that two
                // stations never issue it at once. A null workstation or this station's own ID
                // lets it through. The message names the other station by code and description.
                Workstation wsProcessing = wo.getInProcessAtWorkStation();
                if (wsProcessing != null &&
                        wsProcessing.getID() != ABSSettings.getWorkstationSettings().getID()) {
                    JOptionPane.showMessageDialog(this.parentComponent,
                                                  (res2.getString("lblWorkOrder_Text") + " " +
                                                   wo.getWorkOrderNumber() + " " +
                                                   res2.getString("msgWork_order_is21") + " " +
                                                   wsProcessing.getCode() + " " +
                                                   wsProcessing.getDescription() + "." +
                                                   res2.getString("msgWork_order_is31")),
                                                  res2.getString("msgError1"),
                                                  JOptionPane.ERROR_MESSAGE);
                    crtWorkOrdersToIssue++;
                    issueFirstWorkOrder(workOrdersToIssue);
                    return;
                }

                // Recorded before the server mark so that the next call can release this order
                // even if opening the dialog fails.
                lastWorkOrder = wo;
                // Claims the order for this workstation (second argument false). This is the mark
                // released at the start of the next call.
                ProxyAppServer.getInstance().getGarmentMgr().
                        updateIssueAtWorkstation(wo, false);

                // Orders with a wearer employment are the non-pool path; those without are pool or
                // sales orders. In each path deliverFrom 1 means direct and 2 means from stock.
                // Any other value opens no dialog, although the order stays claimed.
                if (wo.getWearerEmployment() != null) {
                    if (wo.getDeliverFrom() ==
                            1L) {
                        if (improvedIssueFromWOSC) {
                            // Each dialog is built lazily once through createIssueDialog with a
                            // fixed form index and reused for later orders. The matching form
                            // field is used right after, so createIssueDialog must assign it
                            // together with the dialog.
                            if (issueWorkOrderDialog == null) {
                                issueWorkOrderDialog =
                                        createIssueDialog(6);
                            }

                            issueWorkOrderForm.setWorkOrder(wo);
                            issueWorkOrderForm.setTitle(res.getString(
                                    "title7") + " " + getMultipleIssueWOInfo());
                            // The dialog is resized and re-centred on the parent frame on every
                            // call, not only when it is first built, so settings changes apply to
                            // each order.
                            issueWorkOrderDialog.setSize(new Dimension(ABSSettings.
                                    getWoScreenWidth(),
                                                                       ABSSettings.
                                                                       getWoScreenHeight()));

                            issueWorkOrderDialog.setLocationRelativeTo(
                                    getParentFrame());

                            // The instructions screen is brought forward only after the dialog is
                            // visible, otherwise the newly shown dialog would cover it.
                            issueWorkOrderDialog.setVisible(true);
                            ((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).
                                    bringToFrontInstructionsScreenDialog();



                        } else {
                            if (nonPoolDirectIssueDialog == null)
                                nonPoolDirectIssueDialog =
                                        createIssueDialog(0);

                            nonPoolDirectIssueForm.setWorkOrder(wo);
                            nonPoolDirectIssueForm.enableInstructionButton();
                            nonPoolDirectIssueForm.setTitle(res.getString(
                                    "title1") + " " + getMultipleIssueWOInfo());
                            nonPoolDirectIssueDialog.setSize(new Dimension(
                                    ABSSettings.getWoScreenWidth(),
                                    ABSSettings.getWoScreenHeight()));

                            nonPoolDirectIssueDialog.setLocationRelativeTo(
                                    getParentFrame());

                            nonPoolDirectIssueDialog.setVisible(true);
                            ((JWOIssueGarments) nonPoolDirectIssueForm.getPresentationObject()).
                                    bringToFrontInstructionsScreenDialog();

                        }
                    } else if (wo.getDeliverFrom() ==
                               2L) {
                        if (improvedIssueFromWOSC) {
                            if (issueWorkOrderDialog == null) {
                                issueWorkOrderDialog =
                                        createIssueDialog(6);
                            }

                            issueWorkOrderForm.setWorkOrder(wo);
                            issueWorkOrderForm.setTitle(res.getString(
                                    "title7") + " " + getMultipleIssueWOInfo());
                            issueWorkOrderDialog.setSize(new Dimension(ABSSettings.
                                    getWoScreenWidth(),
                                                                       ABSSettings.
                                                                       getWoScreenHeight()));

                            issueWorkOrderDialog.setLocationRelativeTo(
                                    getParentFrame());

                            issueWorkOrderDialog.setVisible(true);
                            ((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).
                                    bringToFrontInstructionsScreenDialog();



                        } else {
                            if (nonPoolStockIssueDialog == null)
                                nonPoolStockIssueDialog =
                                        createIssueDialog(1);
                            nonPoolStockIssueForm.setWorkOrder(wo);
                            nonPoolStockIssueForm.enableInstructionButton();
                            nonPoolStockIssueForm.setTitle(res.getString(
                                    "title2") + " " + getMultipleIssueWOInfo());
                            nonPoolStockIssueDialog.setSize(new Dimension(
                                    ABSSettings.getWoScreenWidth(),
                                    ABSSettings.getWoScreenHeight()));

                            nonPoolStockIssueDialog.setLocationRelativeTo(
                                    getParentFrame());
                            nonPoolStockIssueDialog.setVisible(true);
                            ((JWOIssueGarments) nonPoolStockIssueForm.getPresentationObject()).
                                    bringToFrontInstructionsScreenDialog();
                            // Runs after setVisible so that the scan field is focusable when focus
                            // is requested.
                            nonPoolStockIssueForm.requestFocusOnScanField();
                        }
                    }
                } else {
                    // Origin 6 always goes to the sales form, whatever the deliverFrom value or
                    // the improved-issue setting.
                    if (wo.getOrigin() == 6) {
                        if (salesIssueDialog == null)
                            salesIssueDialog =
                                    createIssueDialog(4);
                        salesIssueForm.setWorkOrder(wo);
                        salesIssueForm.setTitle(res.getString("title5") + " " +
                                                getMultipleIssueWOInfo());
                        salesIssueDialog.setSize(new Dimension(ABSSettings.
                                getWoScreenWidth(),
                                                               ABSSettings.
                                                               getWoScreenHeight()));
                        salesIssueDialog.setLocationRelativeTo(getParentFrame());
                        salesIssueDialog.setVisible(true);
                        ((JSNIssueGarments) salesIssueForm.getPresentationObject()).
                                bringToFrontInstructionsScreenDialog();
                    } else {
                        if (wo.getDeliverFrom() == 1L) {
                            if (improvedIssueFromWOSC) {
                                if (issueWorkOrderDialog == null) {
                                    issueWorkOrderDialog =
                                            createIssueDialog(6);
                                }

                                issueWorkOrderForm.setWorkOrder(wo);
                                issueWorkOrderForm.setTitle(res.getString(
                                        "title7") + " " +
                                                            getMultipleIssueWOInfo());
                                issueWorkOrderDialog.setSize(new Dimension(
                                        ABSSettings.getWoScreenWidth(),
                                        ABSSettings.getWoScreenHeight()));

                                issueWorkOrderDialog.setLocationRelativeTo(
                                        getParentFrame());

                                issueWorkOrderDialog.setVisible(true);
                                ((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).
                                        bringToFrontInstructionsScreenDialog();



                            } else {
                                if (poolDirectIssueDialog == null)
                                    poolDirectIssueDialog =
                                            createIssueDialog(2);
                                poolDirectIssueForm.setWorkOrder(wo);
                                poolDirectIssueForm.setTitle(res.getString(
                                        "title3") + " " +
                                                             getMultipleIssueWOInfo());
                                poolDirectIssueDialog.setSize(new Dimension(
                                        ABSSettings.getWoScreenWidth(),
                                        ABSSettings.getWoScreenHeight()));

                                poolDirectIssueDialog.setLocationRelativeTo(
                                        getParentFrame());
                                poolDirectIssueDialog.setVisible(true);
                            }
                        } else if (wo.getDeliverFrom() ==
                                   2L) {
                            // Stock-delivered pool orders of origin 8 or 9 always use the stock
                            // delivery form, whatever the improved-issue setting.
                            if (wo.getOrigin() == 8 ||
                                    wo.getOrigin() == 9) {
                                if (stockDeliveryDialog == null)
                                    stockDeliveryDialog =
                                            createIssueDialog(5);
                                stockDeliveryIssueForm.setWorkOrder(wo);
                                stockDeliveryIssueForm.setTitle(res.getString(
                                        "title6") + " " + getMultipleIssueWOInfo());
                                stockDeliveryDialog.setSize(new Dimension(ABSSettings.
                                        getWoScreenWidth(),
                                        ABSSettings.getWoScreenHeight()));
                                stockDeliveryDialog.setLocationRelativeTo(getParentFrame());
                                stockDeliveryDialog.setVisible(true);
                                // Here the instruction button is enabled after the dialog is
                                // shown, unlike the non-pool forms, which enable it before.
                                stockDeliveryIssueForm.enableInstructionButton();
                                ((JIssueGarments) stockDeliveryIssueForm.getPresentationObject()).
                                        bringToFrontInstructionsScreenDialog();
                            } else {
                                if (improvedIssueFromWOSC) {
                                    if (issueWorkOrderDialog == null) {
                                        issueWorkOrderDialog =
                                                createIssueDialog(6);
                                    }

                                    issueWorkOrderForm.setWorkOrder(wo);
                                    issueWorkOrderForm.setTitle(res.getString(
                                            "title7") + " " +
                                                                getMultipleIssueWOInfo());
                                    issueWorkOrderDialog.setSize(new Dimension(
                                            ABSSettings.getWoScreenWidth(),
                                            ABSSettings.getWoScreenHeight()));

                                    issueWorkOrderDialog.setLocationRelativeTo(
                                            getParentFrame());

                                    issueWorkOrderDialog.setVisible(true);
                                    ((JIssueWorkOrder) issueWorkOrderForm.getPresentationObject()).
                                            bringToFrontInstructionsScreenDialog();



                                } else {
                                    if (poolStockIssueDialog == null)
                                        poolStockIssueDialog =
                                                createIssueDialog(3);

                                    poolStockIssueForm.setWorkOrder(wo);
                                    // This title is set on the dialog frame, whereas every other
                                    // branch sets it on the form.
                                    poolStockIssueDialog.setTitle(res.
                                            getString("title4") + " " +
                                                                  getMultipleIssueWOInfo());
                                    poolStockIssueDialog.setSize(new Dimension(
                                            ABSSettings.getWoScreenWidth(),
                                            ABSSettings.getWoScreenHeight()));
                                    poolStockIssueDialog.
                                            setLocationRelativeTo(
                                            getParentFrame());
                                    poolStockIssueDialog.setVisible(true);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure, including from the server calls, is reported in a dialog and stops
                // this pass. The remaining orders stay in the list, and lastWorkOrder may already
                // point to the order that failed.
                ExceptionHandler.handleWithDialog(e, res.getString("msgCannot"));
            }
        }

        /**
         * Flag kept for the caller. Nothing in this class sets it apart from the setter.
         */
        public boolean isIssued() {
            return isIssued;
        }

        public void setIssued(boolean issued) {
            isIssued = issued;
        }

        /**
         * Flag kept for the caller. Nothing in this class reads it apart from the getter.
         */
        public boolean isIssueStopped() {
            return issueStopped;
        }

        public void setIssueStopped(boolean issueStopped) {
            this.issueStopped = issueStopped;
        }

        /**
         * Issue dialogs are centred on this frame. If it was never set, Swing centres them on the
         * screen.
         */
        public JFrame getParentFrame() {
            return parentFrame;
        }

        public void setParentFrame(JFrame parentFrame) {
            this.parentFrame = parentFrame;
        }
    }

}
