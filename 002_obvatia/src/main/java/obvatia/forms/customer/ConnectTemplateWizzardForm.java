/*
 * A modal two-step dialog built on a CardLayout with cards named "1" and "2"; showStep switches
 * cards and enables the buttons that fit the step. Next runs loadInventories, which queries the
 * garment manager by the line's customer, product, size and finishing method, pairs each inventory
 * with its wearer, and hands the rows to InventoriesModel. Connect walks the ticked rows, sets the
 * line's emblem template on each inventory, updates it, and reports the count. The constructor
 * shows the dialog itself, so it returns only after the dialog is closed.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The wizard that connects the emblem template of a product of a customer's product list to the
 * garments of the customer's wearers: the first step shows the line and the template, the second
 * the wearers' inventories of the product, size and finishing method (those without a template
 * ticked); Connect gives the ticked ones the template.
 */
public class ConnectTemplateWizzardForm extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

    /**
     * The line whose template is connected; this class only reads it and never changes it.
     */
    private final ProductListPerCustomer plpc;
    private final CardLayout cards = new CardLayout();
    private final JPanel steps = new JPanel(cards);
    /**
     * Starts ticked and is read each time Next loads, so going Back, changing it and pressing Next
     * again reloads with the new filter.
     */
    private final JCheckBox cbOnlyWithoutTemplate = new JCheckBox();
    private final InventoriesModel inventoriesModel = new InventoriesModel();
    private final JButton btnBack = new JButton();
    private final JButton btnNext = new JButton();
    private final JButton btnConnect = new JButton();

    public ConnectTemplateWizzardForm(Frame owner, ProductListPerCustomer plpc) {
        // true makes the dialog modal, so setVisible(true) at the end of the constructor blocks
        // until the dialog is disposed.
        super(owner, true);
        this.plpc = plpc;
        setTitle(res.getString("titleConnectTemplate"));

        EmblemTemplate template = plpc.getEmblemTemplate();
        ABSGridBagPanel first = new ABSGridBagPanel();
        first.addComponent(new JLabel(res.getString("lblConnectTemplateProduct")), 1, 1);
        // Joins the product, size and finishing method codes with " / ", leaving each one blank
        // when it is missing.
        first.addComponent(new JLabel(code(plpc.getProduct() == null ? null : plpc.getProduct().getCode()) + " / "
                + code(plpc.getSizeDefinition() == null ? null : plpc.getSizeDefinition().getCode()) + " / "
                + code(plpc.getFinishingMethod() == null ? null : plpc.getFinishingMethod().getCode())), 1, 2);
        first.addComponent(new JLabel(res.getString("lblConnectTemplateTemplate")), 2, 1);
        first.addComponent(new JLabel(template == null ? "" : code(template.getCode())), 2, 2);
        cbOnlyWithoutTemplate.setText(res.getString("cbConnectOnlyWithoutTemplate"));
        cbOnlyWithoutTemplate.setSelected(true);
        first.addComponent(cbOnlyWithoutTemplate, 3, 1, 2, 1);
        steps.add(first, "1");
        steps.add(new JScrollPane(new JTable(inventoriesModel)), "2");

        btnBack.setText(res.getString("btnWizardBack"));
        btnBack.addActionListener(e -> showStep(1));
        btnNext.setText(res.getString("btnWizardNext"));
        btnNext.addActionListener(e -> actionNext());
        btnConnect.setText(res.getString("btnConnectTemplate"));
        btnConnect.addActionListener(e -> actionConnect());
        JButton btnCancel = new JButton(res.getString("btnWizardCancel"));
        btnCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnBack);
        buttons.add(btnNext);
        buttons.add(btnConnect);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(steps, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        showStep(1);
        setSize(600, 400);
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    private static String code(String code) {
        return code == null ? "" : code;
    }

    private void showStep(int step) {
        cards.show(steps, String.valueOf(step));
        btnBack.setEnabled(step == 2);
        btnNext.setEnabled(step == 1);
        // Connect needs step 2 and at least one row; ticks are not counted here, so Connect with
        // nothing ticked reports zero.
        btnConnect.setEnabled(step == 2 && inventoriesModel.getRowCount() > 0);
    }

    private void actionNext() {
        try {
            // A failed load keeps the dialog on step 1, with the previous rows still in the model.
            inventoriesModel.setRows(loadInventories());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return;
        }
        showStep(2);
    }

    /**
     * The wearer inventories of the customer with the product, size and finishing method of the
     * line, each with its wearer.
     */
    private ArrayList loadInventories() throws Exception {
        ArrayList rows = new ArrayList();
        // Without a product there is nothing to query, so step 2 opens empty and Connect stays
        // disabled.
        if (plpc.getProduct() == null) {
            return rows;
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer", 1, Long.valueOf(customerID(plpc)), 9);
        sc.addCondition("product", 1, Long.valueOf(plpc.getProduct().getID()), 9);
        // Size and finishing method narrow the query only when the line has them; otherwise
        // inventories of any size or method of the product match.
        if (plpc.getSizeDefinition() != null) {
            sc.addCondition("sizeDefinition", 1, Long.valueOf(plpc.getSizeDefinition().getID()), 9);
        }
        if (plpc.getFinishingMethod() != null) {
            sc.addCondition("finishingMethod", 1, Long.valueOf(plpc.getFinishingMethod().getID()), 9);
        }
        ArrayList all = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, WearerInventory.class);
        // Caches the wearer per employment id, null results included, so each employment costs at
        // most two server loads; five inventories of one employment trigger one WearerEmployment
        // load and one Wearer load.
        HashMap<Long, Wearer> wearerOfEmployment = new HashMap<Long, Wearer>();
        for (int i = 0; all != null && i < all.size(); i++) {
            WearerInventory wi = (WearerInventory) all.get(i);
            // A template with id 0 or less counts as none, so such inventories stay in the list
            // even with the filter on.
            if (cbOnlyWithoutTemplate.isSelected() && wi.getEmblemTemplate() != null && wi.getEmblemTemplate().getID() > 0) {
                continue;
            }
            if (wi.getWearerEmployment() == null) {
                continue;
            }
            Long weID = Long.valueOf(wi.getWearerEmployment().getID());
            Wearer wearer = wearerOfEmployment.get(weID);
            // containsKey tells a cached null apart from an id not seen yet, so employments
            // without a wearer are not loaded again.
            if (wearer == null && !wearerOfEmployment.containsKey(weID)) {
                WearerEmployment we = (WearerEmployment) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(weID.longValue(),
                        WearerEmployment.class);
                if (we != null && we.getWearer() != null) {
                    wearer = (Wearer) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(we.getWearer().getID(), Wearer.class);
                }
                wearerOfEmployment.put(weID, wearer);
            }
            // Leaves out inventories whose wearer could not be found, because the table needs the
            // wearer for its number and name columns.
            if (wearer != null) {
                // Row layout is tick (starting TRUE), then inventory, then wearer; actionConnect
                // and InventoriesModel read these positions.
                rows.add(new Object[] {Boolean.TRUE, wi, wearer});
            }
        }
        return rows;
    }

    /** Gives the ticked inventories the template of the line. */
    private void actionConnect() {
        int connected = 0;
        try {
            for (int i = 0; i < inventoriesModel.getRowCount(); i++) {
                Object[] row = inventoriesModel.rows.get(i);
                // Boolean.TRUE.equals also treats a null tick as not ticked.
                if (Boolean.TRUE.equals(row[0])) {
                    WearerInventory wi = (WearerInventory) row[1];
                    wi.setEmblemTemplate(plpc.getEmblemTemplate());
                    // Sends each update on its own; if one throws, the updates before it remain,
                    // the loop stops, and the dialog stays open without showing a count.
                    ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(wi);
                    connected++;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            return;
        }
        JOptionPane.showMessageDialog(this, res.getString("msgTemplateConnected") + " " + connected, getTitle(),
                JOptionPane.INFORMATION_MESSAGE);
        dispose();
    }

    /** Rows: connect (ticked), wearer number, wearer name, current template. */
    class InventoriesModel extends AbstractTableModel {

        /**
         * setRows replaces it rather than appending to it; actionConnect reads it directly.
         */
        private ArrayList<Object[]> rows = new ArrayList<Object[]>();
        private final String[] keys = {"colConnect", "colWearerNumber", "colWearerName", "colCurrentTemplate"};

        void setRows(ArrayList rows) {
            // Copies into a new list, so later changes to the caller's list do not reach the
            // table; the row arrays themselves are shared.
            this.rows = new ArrayList<Object[]>(rows);
            fireTableDataChanged();
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return keys.length;
        }

        public String getColumnName(int column) {
            return res.getString(keys[column]);
        }

        public Class getColumnClass(int column) {
            return column == 0 ? Boolean.class : column == 1 ? Long.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        public void setValueAt(Object value, int row, int column) {
            // Writes the tick whatever the column, relying on isCellEditable to allow edits in
            // column 0 only.
            rows.get(row)[0] = value;
            fireTableCellUpdated(row, column);
        }

        public Object getValueAt(int row, int column) {
            Object[] r = rows.get(row);
            WearerInventory wi = (WearerInventory) r[1];
            Wearer wearer = (Wearer) r[2];
            switch (column) {
            case 0:
                return r[0];
            case 1:
                return Long.valueOf(wearer.getWearerNumber());
            case 2:
                return wearer.getFullName();
            default:
                // Column 3 shows the inventory's current template code, or null when it has none.
                return wi.getEmblemTemplate() == null ? null : wi.getEmblemTemplate().getCode();
            }
        }
    }

    /** The customer of the line (the object when set, else the key). */
    private static long customerID(ProductListPerCustomer plpc) {
        return plpc.getCustomer() != null ? plpc.getCustomer().getID() : plpc.getCustomerID();
    }
}
