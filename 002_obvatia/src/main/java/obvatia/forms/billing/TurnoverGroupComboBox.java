/*
 * Lists the active turnover groups of one tax group in a single-column box of codes. Before
 * listing, it drops every turnover group that any tax group uses as its tax or not-allocatable
 * turnover group. refreshExcludingDefinedForTaxes makes two server calls, one for the filtered
 * turnover groups and one for all tax groups. isDefinedForTaxes then checks each turnover group by
 * id against the whole tax group list.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of the turnover groups of a tax group, without the turnover groups that the tax groups
 * themselves book their tax on (TaxGroup.getTurnoverGroup, getNotAllocatableTurnoverGroup).
 */
public class TurnoverGroupComboBox extends JABSComboBox {

    private TurnoverGroupComboModel cmbModel;

    private TurnoverGroupComboBox(TurnoverGroupComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** A box without rows; refreshExcludingDefinedForTaxes loads them. */
    public static TurnoverGroupComboBox createComboBoxExcludingDefinedForTaxes() {
        return new TurnoverGroupComboBox(new TurnoverGroupComboModel());
    }

    /** Loads the active turnover groups of the tax group, leaving out those defined for taxes. */
    public void refreshExcludingDefinedForTaxes(long taxGroupID) {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("TAXGROUP_ID", 1, Long.valueOf(taxGroupID), 9);
            sc.addCondition("ACTIVE", 1, "Y", 9);
            ArrayList groups = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(sc, TurnoverGroup.class);
            // Loads all tax groups, not only the one passed in: a turnover group that tax group A
            // uses for taxes is also hidden in the box of tax group B.
            ArrayList taxGroups = ProxyAppServer.getInstance().getBillingMgr().genericGetAll(null, TaxGroup.class);
            ArrayList shown = new ArrayList();
            if (groups != null) {
                for (Iterator it = groups.iterator(); it.hasNext();) {
                    TurnoverGroup tog = (TurnoverGroup) it.next();
                    if (!isDefinedForTaxes(tog, taxGroups)) {
                        shown.add(tog);
                    }
                }
            }
            cmbModel.setDataArray(shown);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // A failure in either call clears the box instead of keeping the previous tax group's
            // rows.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /**
     * Scans linearly for each turnover group, so a whole refresh costs turnover groups times tax
     * groups comparisons; a null tax group list excludes nothing.
     */
    private static boolean isDefinedForTaxes(TurnoverGroup tog, ArrayList taxGroups) {
        if (taxGroups == null) {
            return false;
        }
        for (Iterator it = taxGroups.iterator(); it.hasNext();) {
            TaxGroup tg = (TaxGroup) it.next();
            // Matches by id only: a tax group whose turnover group has id 12 excludes the turnover
            // group with id 12.
            if ((tg.getTurnoverGroup() != null && tg.getTurnoverGroup().getID() == tog.getID())
                    || (tg.getNotAllocatableTurnoverGroup() != null && tg.getNotAllocatableTurnoverGroup().getID() == tog.getID())) {
                return true;
            }
        }
        return false;
    }

    /** Rows of the box. */
    static class TurnoverGroupComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 1;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            TurnoverGroup obj = (TurnoverGroup) getObjectAt(row);
            return obj == null ? null : obj.getCode();
        }
    }
}
