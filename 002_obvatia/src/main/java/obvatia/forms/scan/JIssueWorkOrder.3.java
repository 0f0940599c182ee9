package obvatia.forms.scan;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.UniqueItem;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JIssueWorkOrder extends JIssueGarments {
    private transient ABSResourceBundle res;
    int allowCOGSales;
    private int updateGradeUponIssue;
    private boolean isDefaultUpdateGradeUponIssue;
    int optionSelected = 0;

   /**
    * Result of a lookup. currentLine is the chosen table row (0 or more) or a negative code, and
    * currentWOL may be null or the line that was involved.
    */
   private class SelectedWOLWrapper {

        private int currentLine = -1;
        private WorkOrderLine currentWOL = null;

        public SelectedWOLWrapper(int currentLine, WorkOrderLine currentWOL) {
            this.currentLine = currentLine;
            this.currentWOL = currentWOL;
        }

        public int getCurrentLine() {
            return this.currentLine;
        }

        public WorkOrderLine getCurrentWOL() {
            return this.currentWOL;
        }

    }

    /**
     * Scores how well one work order line fits a scanned item, one level each for product, size
     * and grade.
     */
    static class MyWolMatching implements Comparable<MyWolMatching> {
        /**
         * Within each enum the better match is declared later, so EXACT has the higher ordinal and
         * compares greater.
         */
        enum Product {
            INEXACT, EXACT;
        };
        enum SizeDefinition {
            INEXACT, ALTERNATIVE, EXACT;
        };
        enum QualityGrade {
            INEXACT, EXACT;
        };

        Product product;
        SizeDefinition sizeDefinition;
        QualityGrade qualityGrade;
        long quantityTodo;

        MyWolMatching(Product productMatch, SizeDefinition sizeDefinitionMatch, QualityGrade qualityGradeMatch, long quantityTodo) {
            this.product = productMatch;
            this.sizeDefinition = sizeDefinitionMatch;
            this.qualityGrade = qualityGradeMatch;
            this.quantityTodo = quantityTodo;
        }

        /**
         * Ranks by product first, then size, then grade, and each level only counts when the ones
         * before it are equal. quantityTodo takes no part, so two lines with the same match levels
         * compare as 0 whatever their quantities.
         */
        public int compareTo(MyWolMatching other) {
            int result = this.product.compareTo(other.product);
            if (result != 0) {
                return result;
            }

            result = this.sizeDefinition.compareTo(other.sizeDefinition);
            if (result != 0) {
                return result;
            }

            result = this.qualityGrade.compareTo(other.qualityGrade);
            return result;
        }
    }

    ;

    /**
     * Picks the work order line to issue the scanned item against and asks the user to confirm
     * where needed. Returns the row index on success. The negative codes are -5 when the quantity
     * to do is used up, -4 when an alternative size is declined, -3 when an unfinished length is
     * declined, -2 when a grade difference is refused, -11 when the user stops a second sale of a
     * customer-owned item, and -1 for a rental or lease conflict or a failed server call.
     */
    protected SelectedWOLWrapper getMatchingWorkOrderLineIndex(JPanel parentPanel, UniqueItem scannedUI,
            JABSTablePanel linesTable, boolean uniquelyCodedLines) {
        ABSResourceBundle resPool = ABSResourceBundle.getBundle("IssuePoolItem_Res");
        ABSResourceBundle resWorkOrder = ABSResourceBundle.getBundle("IssueWorkOrder_Res");
        ABSResourceBundle resNonPool = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

        WorkOrderLine selectedWOL = (WorkOrderLine) linesTable.getSelectedObject();
        obvatia.bl.garment.QualityGrade uniqueItemGrade = scannedUI.getUniqueItemFixedInfo().getQualityGrade();
        this.originalQualityGrade = (obvatia.bl.garment.QualityGrade) uniqueItemGrade.makeCopy();
        // -1 stands for "item has no grade". Later checks use it to skip choosing the closest
        // grade.
        int uniqueItemPriority = (uniqueItemGrade == null) ? -1 : uniqueItemGrade.getPriority();

        int selectedRow = -1;
        ArrayList<MyWolMatching> wolMatchingList = new ArrayList<MyWolMatching>();
        MyWolMatching selectedWolMatching = null;
        boolean foundProductSize = false;

        // This list is reused for every row. If fetching the alternatives fails, the list from the
        // last successful fetch stays in place.
        ArrayList alternativeSizes = new ArrayList();
        obvatia.bl.product.SizeDefinition alternativeSizeFound = null;
        for (int crtRow = 0; crtRow < linesTable.getTableModel().getDataArray().size(); crtRow++) {
            WorkOrderLine crtWOL = (WorkOrderLine) (linesTable.getTableModel().getDataArray().get(crtRow));

            //Don't look at this WorkOrderLine if its quantity to do is used up.
            if (crtWOL.getQuantityTODO() <= 0) {
                continue;
            }

            //Calculate the product matching
            MyWolMatching.Product myMatchingProduct
                    = MyWolMatching.Product.INEXACT;
            if (crtWOL.getProduct().equals(scannedUI.getProduct())) {
                myMatchingProduct
                        = MyWolMatching.Product.EXACT;
            }

            //Calculate the sizeDefinition matching.
            MyWolMatching.SizeDefinition myMatchingSizeDefinition
                    = MyWolMatching.SizeDefinition.INEXACT;
            // An unfinished-length scan matches the line's unfinished size definition. Any other
            // scan has to equal the line's own size definition.
            boolean myMatchingSizeDefinitionExact
                    = (scannedUI.getSizeDefinition().isUnfinishedLength()
                    && crtWOL.getSizeDefinition().getUnfinishedSizeDefinition() != null
                    && scannedUI.getSizeDefinition().equals(crtWOL.getSizeDefinition().getUnfinishedSizeDefinition()))
                    || (!scannedUI.getSizeDefinition().isUnfinishedLength()
                    && crtWOL.getSizeDefinition().equals(scannedUI.getSizeDefinition()));

            if (myMatchingSizeDefinitionExact) {
                myMatchingSizeDefinition
                        = MyWolMatching.SizeDefinition.EXACT;
            } else {

                try {
                    alternativeSizes = ProxyAppServer.getInstance().getProductMgr().getAllAlternativeSizesForProductSize(crtWOL.getSizeDefinition().getID(),
                            crtWOL.getProduct().getID());
                } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "");
                }
                // A scanned size found among the line's alternative sizes counts as ALTERNATIVE,
                // which ranks between INEXACT and EXACT.
                for (Iterator itAlt = alternativeSizes.iterator(); itAlt.hasNext();) {
                    obvatia.bl.product.SizeDefinition sd = (obvatia.bl.product.SizeDefinition) itAlt.next();
                    if (sd.getID() == scannedUI.getSizeDefinition().getID()) {
                        myMatchingSizeDefinition
                                = MyWolMatching.SizeDefinition.ALTERNATIVE;
                        break;
                    }
                }
            }

            //Calculate the quality grade matching.
            MyWolMatching.QualityGrade myMatchingQualityGrade
                    = MyWolMatching.QualityGrade.INEXACT;
            if (crtWOL.getRequestedGrade().equals(uniqueItemGrade)) {
                myMatchingQualityGrade
                        = MyWolMatching.QualityGrade.EXACT;
            }
            selectedWolMatching = new MyWolMatching(myMatchingProduct, myMatchingSizeDefinition,
                    myMatchingQualityGrade, crtWOL.getQuantityTODO());
            wolMatchingList.add(selectedWolMatching);

            // The match is still recorded for this line, but when only uniquely coded lines are
            // wanted, a line that is not coded uniquely cannot become the candidate.
            if (!crtWOL.isCodeUniquely() && uniquelyCodedLines) {
                continue;
            }
            //Check for the best approximation based on the matching results.
            if (selectedWolMatching.product == MyWolMatching.Product.INEXACT || selectedWolMatching.sizeDefinition == MyWolMatching.SizeDefinition.INEXACT) {
                continue;
            }
            if (selectedRow == -1) {
                selectedRow = crtRow;
            } else {
                // Only a strictly better match replaces the candidate, so among equal matches the
                // first row wins.
                if (selectedWolMatching.compareTo(wolMatchingList.get(selectedRow)) > 0) {
                    selectedRow = crtRow;
                }
            }
        }// end For

        if (selectedRow != -1) {

            if (selectedWolMatching.quantityTodo <= 0) {
                return new SelectedWOLWrapper(-5, null);
            }
            selectedWOL = (WorkOrderLine) (linesTable.getTableModel().getDataArray().get(selectedRow));

            //if the Item to be issued has no grade its no use to try and find the best WOL
            //if the WOL has a QualityGrade.EXACT match then return the WOL
            if (uniqueItemPriority == -1 || selectedWolMatching.qualityGrade == MyWolMatching.QualityGrade.EXACT) {
                if (selectedWolMatching.sizeDefinition == MyWolMatching.SizeDefinition.ALTERNATIVE) {
                    int option = JOptionPane.showConfirmDialog(this, res.getString("msgAlternative1") + " " + scannedUI.getSizeDefinition().getCode() + ", " + res.getString("msgAlternative2") + " " + selectedWOL.getSizeDefinition().getCode() + res.getString("KEY"), res.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        panelAssignIDCode.showNormalPanel();
                        return new SelectedWOLWrapper(selectedRow, selectedWOL);
                    } else {
                        return new SelectedWOLWrapper(-4, null);
                    }

                }
                // A "no" here falls through to the checks below, and they ask about the unfinished
                // length again.
                if (scannedUI.getSizeDefinition().isUnfinishedLength()) {

                    String message1 = (selectedWOL.getSizeDefinition().getLength() != null)
                            ? resWorkOrder.getString("Unfinished_length") + " " + selectedWOL.getSizeDefinition().getLength()
                            : resWorkOrder.getString("Unfinished_length1");
                    int option = JOptionPane.showConfirmDialog(this, message1 + resWorkOrder.getString("KEY"), resWorkOrder.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        return new SelectedWOLWrapper(selectedRow, selectedWOL);
                    }
                }
            }
            //Look for the line whose requested grade is closest to the grade of the item
            if (selectedWolMatching.qualityGrade != MyWolMatching.QualityGrade.EXACT) {
                for (int crtRow = 0; crtRow < linesTable.getTableModel().getDataArray().size(); crtRow++) {
                    WorkOrderLine crtWOL = (WorkOrderLine) (linesTable.getTableModel().getDataArray().get(crtRow));
                    int crtPriority = crtWOL.getRequestedGrade().getPriority();
                    int selectedPriority = selectedWOL.getRequestedGrade().getPriority();
                    // A row replaces the selection when it still has quantity and the selection
                    // has none, when only it has the item's exact grade, or when neither has that
                    // grade and it is nearer, or equally near with a lower priority number. It
                    // must also pass the same unique-coding, product and size rules as the first
                    // pass.
                    if (((crtWOL.getQuantityTODO() > 0 && selectedWOL.getQuantityTODO() <= 0)
                            || (uniqueItemGrade != null && crtWOL.getRequestedGrade().equals(uniqueItemGrade) && !selectedWOL.getRequestedGrade().equals(uniqueItemGrade))
                            || (!crtWOL.getRequestedGrade().equals(uniqueItemGrade) && !selectedWOL.getRequestedGrade().equals(uniqueItemGrade) && Math.abs(crtPriority - uniqueItemPriority) < Math.abs(selectedPriority - uniqueItemPriority))
                            || (!crtWOL.getRequestedGrade().equals(uniqueItemGrade) && !selectedWOL.getRequestedGrade().equals(uniqueItemGrade) && Math.abs(crtPriority - uniqueItemPriority) == Math.abs(selectedPriority - uniqueItemPriority) && crtPriority < selectedPriority))
                            && (crtWOL.isCodeUniquely() || !uniquelyCodedLines)
                            && wolMatchingList.get(crtRow).product != MyWolMatching.Product.INEXACT
                            && wolMatchingList.get(crtRow).sizeDefinition != MyWolMatching.SizeDefinition.INEXACT) {

                        selectedRow = crtRow;
                        selectedWOL = crtWOL;

                    }
                }
            }
        }
        if (uniqueItemGrade != null && selectedWOL != null) {
            try {

                ProductListPerCustomer thisPLPC;
                thisPLPC = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customer.getID(), selectedWOL.getProduct().getID(), selectedWOL.getSizeDefinition().getID(),
                        selectedWOL.getFinishingMethod().getID(), ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
                // Billing method 5 is treated as not rental. Any other method on a found product
                // list counts as rental.
                boolean rentalStatus = (thisPLPC != null && thisPLPC.getBillingMethod() != 5);
                // An item that carries lease weeks is refused for a rental line.
                if (rentalStatus && ui.getLeaseWeeks() != null) {
                    panelAssignIDCode.showErrorPanel();

                    JOptionPane.showMessageDialog(parentPanel, res.getString("msgGarment_NOT_Accepted") + "\n"
                            + res.getString("msg_nGarment_is_related3"),
                            res.getString("msgError2"), JOptionPane.ERROR_MESSAGE);
                    panelAssignIDCode.showNormalPanel();
                    return new SelectedWOLWrapper(-1, selectedWOL);

                }

                //Check whether an item already owned by the customer would be sold again.
                if (!direct) {
                    ReasonCode reasonCode = (ReasonCode) cmbReasonCode.getSelectedItem();
                    if (((thisPLPC != null && thisPLPC.isAutomaticSales()) || (reasonCode != null && reasonCode.getInventoryTrigger() == 9)) && (ui != null) && ui.isCustomerOwned()) {
                        // allowCOGSales 0 always blocks a second sale of a customer-owned item, 1
                        // asks the user, and any other value lets it through.
                        if (allowCOGSales == 0) {
                            panelAssignIDCode.showErrorPanel();
                            JOptionPane.showMessageDialog(this, res.getString("msgErrSoldTwice"), res.getString("msgError2"), JOptionPane.ERROR_MESSAGE);
                            panelAssignIDCode.showNormalPanel();
                            return new SelectedWOLWrapper(-11, selectedWOL);
                        }
                        else {
                            if (allowCOGSales == 1) {
                                panelAssignIDCode.showErrorPanel();
                                // 1 is JOptionPane.NO_OPTION, so answering "no" cancels the issue.
                                if (1 == JOptionPane.showConfirmDialog(this, res.getString("msgCOGSoldTwice"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION)) {
                                    panelAssignIDCode.showNormalPanel();
                                    return new SelectedWOLWrapper(-11, selectedWOL);
                                }
                                panelAssignIDCode.showNormalPanel();
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "");
                return new SelectedWOLWrapper(-1, null);
            }
        }
        // Resets to the configured default on each call, so an option chosen for an earlier item
        // does not carry over.
        optionSelected = updateGradeUponIssue;
        if (selectedWOL != null) {
            int selectedPriority = selectedWOL.getRequestedGrade().getPriority();
            obvatia.bl.garment.QualityGrade selectedGrade = selectedWOL.getRequestedGrade();
            // A visible grade chosen in the combo box overrides the line's requested grade for all
            // later comparisons.
            if (cmbQualityGrade != null && cmbQualityGrade.isVisible() && (cmbQualityGrade.getSelectedItem() != null)) {
                selectedPriority = ((obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem()).getPriority();
                selectedGrade = (obvatia.bl.garment.QualityGrade) cmbQualityGrade.getSelectedItem();
            }
            String qualityGradeScanned
                    = scannedUI.getUniqueItemFixedInfo().getQualityGrade().getDescription(ABSSettings.getCurrentLanguage()) != null ? scannedUI.getUniqueItemFixedInfo().getQualityGrade().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : scannedUI.getUniqueItemFixedInfo().getQualityGrade().getCode();

            String qualityGradeSelected = selectedGrade.getDescription(ABSSettings.getCurrentLanguage()) != null
                    ? selectedGrade.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : selectedGrade.getCode();

            //if the scanned item has a different priority than the matching grade and the settings do not
            //allow the grade difference, the item cannot be issued.
            if ((uniqueItemPriority != selectedPriority) && (((!isDefaultUpdateGradeUponIssue && updateGradeUponIssue == 3) || (updateGradeUponIssue == 4 && uniqueItemPriority > selectedPriority)))) {
                JOptionPane.showMessageDialog(this, resNonPool.getString("msgCannotIssue1") + " \"" + qualityGradeScanned + "\" " + resNonPool.getString("msgCannotIssue2") + " \"" + qualityGradeSelected + "\"", res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return new SelectedWOLWrapper(-2, null);
            }

            // Used when the reserved-priority lookup fails.
            int highestPriorityReserved = 9;
            try {
                highestPriorityReserved = ProxyAppServer.getInstance().getStockRoomMgr().getHighestPriorityReserved(selectedWOL.getID());
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "Issue");
            }
            //verify q grade
            if ((highestPriorityReserved > uniqueItemPriority) || (uniqueItemPriority > selectedPriority)) {
                //let the user choose how to handle the grade difference
                if (isDefaultUpdateGradeUponIssue) {
                    String strLH = "";
                    if (uniqueItemPriority > selectedPriority) {
                        strLH = resPool.getString("msglower");
                    }
                    if (uniqueItemPriority < selectedPriority) {
                        strLH = resPool.getString("msghigher");
                    }
                    String message = resNonPool.getString("msgGrade_of_item") + " \""
                            + qualityGradeScanned + "\" " + resNonPool.getString("msgIs") + " " + strLH + " " + resNonPool.getString("msgthan_requested_grade") + " \"" + qualityGradeSelected + "\" ";
                    IssueGradeWOOptionPane chooseActionForm = new IssueGradeWOOptionPane(this.getParentFrame(), qualityGradeScanned, qualityGradeSelected, message, optionSelected);
                    optionSelected = chooseActionForm.getOption();
                    // Option 3 means the user cancelled in the grade dialog.
                    if (optionSelected == 3) {
                        return new SelectedWOLWrapper(-2, null);
                    }
                }
                //ask for confirmation before the grade is changed
                if ((updateGradeUponIssue != 4) && (highestPriorityReserved != uniqueItemPriority)
                        && isDefaultUpdateGradeUponIssue) {
                    if (0 != JOptionPane.showConfirmDialog(this, resNonPool.getString("msgGarment_NOT_Accepted4"), res.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
                        return new SelectedWOLWrapper(-2, null);
                    }
                }
                //yes update grade on item
                if ((uniqueItemPriority > selectedPriority) && (optionSelected == 2)) {
                    scannedUI.getUniqueItemFixedInfo().setQualityGrade(selectedGrade);
                }
            }
        }

        //Check if the selected size is not the same as the scanned size but is found in the alternative list
        //of the selected size....if it is ok continue if not ok the user will have to scan another item.
        if (selectedWOL == null) {
            // With no line selected, an empty list makes the alternative-size check below do
            // nothing.
            alternativeSizes = new ArrayList();
        } else {
            try {
                alternativeSizes = ProxyAppServer.getInstance().getProductMgr().
                        getAllAlternativeSizesForProductSize(selectedWOL.getSizeDefinition().getID(),
                        selectedWOL.getProduct().getID());
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "");
            }
        }
        for (Iterator itAlt = alternativeSizes.iterator(); itAlt.hasNext();) {
            obvatia.bl.product.SizeDefinition sd = (obvatia.bl.product.SizeDefinition) itAlt.next();
            if (sd.getID() == ui.getSizeDefinition().getID()) {
                alternativeSizeFound = sd;
                break;
            }
        }
        if ((selectedWOL != null) && (alternativeSizeFound != null)) {
            // This is checked before asking the user, so no confirmation is shown for a line that
            // has nothing left to do.
            if (selectedWOL.getQuantityTODO() <= 0) {
                return new SelectedWOLWrapper(-5, selectedWOL);
            }
            int option = JOptionPane.showConfirmDialog(this, res.getString("msgAlternative1") + " " + alternativeSizeFound.getCode() + ", " + res.getString("msgAlternative2") + " " + selectedWOL.getSizeDefinition().getCode() + res.getString("KEY"), res.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
            if ((option != JOptionPane.YES_OPTION)) {
                return new SelectedWOLWrapper(-4, selectedWOL);
            }
        }

        //If the scanned item is unfinished and a Work Order Line has been selected,
        //the user has to confirm the length of the selected Work Order Line.
        if (selectedWOL != null && scannedUI.getSizeDefinition().isUnfinishedLength()) {
            int option = JOptionPane.showConfirmDialog(this, resWorkOrder.getString("Unfinished_length") + " " + selectedWOL.getSizeDefinition().getLength() + resWorkOrder.getString("KEY"), resWorkOrder.getString("Confirmation"), JOptionPane.YES_NO_OPTION);
            if (option != JOptionPane.YES_OPTION) {
                return new SelectedWOLWrapper(-3, selectedWOL);
            }
        }
        return new SelectedWOLWrapper(selectedRow, selectedWOL);
    }

}
