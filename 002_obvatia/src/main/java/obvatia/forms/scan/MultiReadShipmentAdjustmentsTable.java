/*
 * Shows a read-only header for one packing note above a grid of packing note lines, which are
 * drawn from that note or from its child notes, so that delivered quantities can be adjusted. The
 * constructor stores the note, the child notes and the owning dialog, then calls initialize to
 * fill the header fields that createHeaderPanel built, so those fields must exist before
 * initialize runs. getCollection loads the lines through ProxyAppServer's delivery manager and
 * orders them by each note's order number in the shared
 * PackingNotesInBulkForMultiReadScanContainer singleton. Edits in the table model enable the
 * dialog's save button, and footer values are read back from the same model.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.models.scan.MultiReadShipmentAdjustmentsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class MultiReadShipmentAdjustmentsTable extends JABSTablePanel

{

    private JLabel lblPackingNoteNo;
    private JABSRedisplayField txtPackingNoteNo;
    private JLabel lblDeliveryDate;
    private JABSRedisplayDate txtDeliveryDate;
    private JLabel lblRoute;
    private JABSRedisplayField txtRoute;
    private JLabel lblCustomer;
    private JABSRedisplayCustomer txtCustomer;
    private JLabel lblDepartment;
    private JABSRedisplayField txtDepartment;
    private JLabel lblConsPoint;
    private JABSRedisplayField txtConsPoint;
    private PackingNote packingNote;
    private List<PackingNote> childNotes;
    private MultiReadShipmentAdjustmentsDialog parentDialog;

    public MultiReadShipmentAdjustmentsTable(MultiReadShipmentAdjustmentsDialog parentDialog, PackingNote packingNote, List<PackingNote> childNotes)
    {
        super(false, 112, false, false);

        // The title label is hidden and the footer is created here, because the next line sets a
        // renderer on the footer field that addFooter provides.
        this.titleLabel.setVisible(false);
        this.addFooter();

        this.footer.setDefaultRenderer(new TableFooterRenderer());

        // These fields are assigned before initialize, because initialize reads packingNote to
        // fill the header.
        this.packingNote = packingNote;
        this.childNotes = childNotes;
        this.parentDialog = parentDialog;
        initialize();

        // One cell renderer class covers the String, Long and Integer columns, so every displayed
        // value type is coloured the same way.
        this.table.setDefaultRenderer(String.class, new RowColorForBalanceCellRenderer());
        this.table.setDefaultRenderer(Long.class, new RowColorForBalanceCellRenderer());
        this.table.setDefaultRenderer(Integer.class, new RowColorForBalanceCellRenderer());
        this.table.getTableHeader().setDefaultRenderer(new TableHeaderRenderer());
        this.table.setRowHeight(26);
        // Sorting is switched off so that rows keep the order getCollection produced, which groups
        // lines by their note's order number.
        this.table.setAutoCreateRowSorter(false);
        this.table.setRowSorter(null);
        // This later call overrides the earlier one, leaving rows 42 pixels tall.
        this.table.setRowHeight(42);
        this.table.setFocusable(false);
        this.table.setRowSelectionAllowed(false);

    }

    /**
     * Initialize text boxes
     */
    private void initialize()
    {
        ABSResourceBundle res;

        res = ABSResourceBundle.getBundle("MultiReadShipment_Res");
        this.setTitle(res.getString("titleAdjustDeliveredQuantities"));
        // Each header field is filled only when its source value is non-null, so a null
        // packingNote leaves the whole header blank.
        if (packingNote != null)
            txtPackingNoteNo.setText(String.valueOf(packingNote.getNoteNumber()));
        if (packingNote != null && packingNote.getDeliveryDate() != null)
            txtDeliveryDate.setDate(packingNote.getDeliveryDate());
        if (packingNote != null && packingNote.getRoute() != null)
            txtRoute.setText(String.valueOf(packingNote.getRoute().getRouteNumber()));
        if (packingNote != null && packingNote.getCustomer() != null)
            txtCustomer.setCustomer(packingNote.getCustomer());
        // When the note's origin equals 14 and it has both a department and a distribution point,
        // the department and consignment point shown depend on every note held in the shared
        // container, not on this note alone.
        if (packingNote != null &&
                    packingNote.getOrigin() == 14 &&
                    packingNote.getDepartment() != null && packingNote.getDistributionPoint() != null)
        {
            int mixedDepartment = 0;
            int mixedDistributionPoint = 0;

            List<PackingNote> packingNotes = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes();

            // Department and distribution point IDs are counted separately, so one field can show
            // a value while the other shows the mixed text.
            for (PackingNote pn : packingNotes)
            {
                if (pn.getDepartment().getID() != packingNote.getDepartment().getID())
                    mixedDepartment++;

                if (pn.getDistributionPoint().getID() != packingNote.getDistributionPoint().getID())
                    mixedDistributionPoint++;
            }

            // For example, if the container holds three notes and one has another department ID,
            // mixedDepartment is 1 and the field shows the "txtMixed" resource text instead of a
            // number and description.
            if (mixedDepartment > 0)
            {
                txtDepartment.setText(res.getString("txtMixed"));
            }
            else
            {
                txtDepartment.setText(String.valueOf(packingNote.getDepartment().getNumber()),
                                             String.valueOf(packingNote.getDepartment().getDescription()));
            }
            if (mixedDistributionPoint > 0)
            {
                txtConsPoint.setText(res.getString("txtMixed"));
            }
            else
            {
                txtConsPoint.setText(String.valueOf(packingNote.getDistributionPoint()
                                                                     .getDistributionPointNumber()),
                                            String.valueOf(packingNote.getDistributionPoint().getDescription()));
            }
        }
        else if (packingNote != null)
        {
            // Outside the origin 14 case, the note's own department and distribution point are
            // shown whenever they are present.
            if (packingNote.getDepartment() != null) {
                txtDepartment.setText(String.valueOf(packingNote.getDepartment().getNumber()),
                                             String.valueOf(packingNote.getDepartment().getDescription()));
            }

            if (packingNote.getDistributionPoint() != null) {
                txtConsPoint.setText(String.valueOf(packingNote.getDistributionPoint()
                                                                     .getDistributionPointNumber()),
                                            String.valueOf(packingNote.getDistributionPoint().getDescription()));
            }
        }
    }

    /**
     * Initialize header panel
     */
    @Override
    protected void createHeaderPanel()
    {
        // Builds a grid with the note number, delivery date and route on row 1, followed by
        // customer, department and consignment point on rows 2 to 4, each of them spanning the
        // remaining columns.
        ABSGridBagPanel headerPanelLocal = new ABSGridBagPanel();
        ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadShipment_Res");

        this.setInnerFaddingLabelText(res.getString("titleAdjustDeliveredQuantities"));

        lblPackingNoteNo = new JLabel(res.getString("lblPackingNoteNo"));
        txtPackingNoteNo = new JABSRedisplayField();
        txtPackingNoteNo.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        lblDeliveryDate = new JLabel(res.getString("lblDeliveryDate"));
        txtDeliveryDate = new JABSRedisplayDate();
        txtDeliveryDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

        lblRoute = new JLabel(res.getString("lblRoute"));
        txtRoute = new JABSRedisplayField();
        txtRoute.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

        lblCustomer = new JLabel(res.getString("lblCustomer"));
        txtCustomer = new JABSRedisplayCustomer();

        lblDepartment = new JLabel(res.getString("lblDepartment"));
        txtDepartment = new JABSRedisplayField();

        lblConsPoint = new JLabel(res.getString("lblConsPoint"));
        txtConsPoint = new JABSRedisplayField();

        headerPanelLocal.addComponent(lblPackingNoteNo, 1, 1);
        headerPanelLocal.addComponent(txtPackingNoteNo, 1, 2);
        headerPanelLocal.addComponent(lblDeliveryDate, 1, 3);
        headerPanelLocal.addComponent(txtDeliveryDate, 1, 4);
        headerPanelLocal.addComponent(lblRoute, 1, 5);
        headerPanelLocal.addComponent(txtRoute, 1, 6);

        headerPanelLocal.addComponent(lblCustomer, 2, 1);
        headerPanelLocal.addFilledComponent(txtCustomer, 2, 2, 5, 1, 2);

        headerPanelLocal.addComponent(lblDepartment, 3, 1);
        headerPanelLocal.addFilledComponent(txtDepartment, 3, 2, 5, 1, 2);

        headerPanelLocal.addComponent(lblConsPoint, 4, 1);
        headerPanelLocal.addFilledComponent(txtConsPoint, 4, 2, 5, 1, 2);

        // Placing the grid at NORTH in a BorderLayout keeps it at its preferred height rather than
        // stretching it.
        headerPanel = new JPanel(new BorderLayout());
        headerPanel.add(headerPanelLocal, BorderLayout.NORTH);


    }

    protected DataEntryFormIC createDataEntryDialog() throws Exception
    {
        return null;
    }

    protected IABSTableModel initTableModel()
    {

        // The model's callback ignores the line it receives and only enables the parent dialog's
        // save button, so any adjustment makes saving possible.
        return new MultiReadShipmentAdjustmentsTableModel(pnl -> {parentDialog.setEnabledSaveButton(true);});
    }

    protected TableColumnModel initTableColumnModel()
    {
        TableColumnModel tcm = new DefaultTableColumnModel();

        // Only model columns 0, 1, 2 and 7 to 13 are displayed, so model columns 3 to 6 stay in
        // the model without a view column; the second argument is each column's width.
        tcm.addColumn(new TableColumn(0, 200));
        tcm.addColumn(new TableColumn(1, 250));
        tcm.addColumn(new TableColumn(2, 250));
        tcm.addColumn(new TableColumn(7, 200));
        tcm.addColumn(new TableColumn(8, 200));
        tcm.addColumn(new TableColumn(9, 200));
        tcm.addColumn(new TableColumn(10, 200));
        tcm.addColumn(new TableColumn(11, 200));
        tcm.addColumn(new TableColumn(12, 100));
        tcm.addColumn(new TableColumn(13, 100));

        return tcm;
    }

    public Collection<PackingNoteLine> getCollection(SelectionCriteria conditions) throws Exception
    {
        Collection<PackingNoteLine> packingNoteLines;

        // Without child notes, a list holding only the main note is created and kept in the field,
        // so later calls reuse it instead of building it again.
        if (childNotes == null)
        {
            childNotes= new ArrayList<>();
            childNotes.add(packingNote);
        }
            packingNoteLines = ProxyAppServer.getInstance().getDeliveryMgr()
                    .findPackingNoteLinesFromMultiplePackingNotes(childNotes);


        // Order numbers are subtracted, so with order numbers 3 and 1 the result is 2 and the line
        // whose note has order 1 comes first.
        Comparator<PackingNoteLine> c = (pnl1, pnl2) ->
        {
            int comparationResult = PackingNotesInBulkForMultiReadScanContainer.getInstance().findPackingNoteOrderNumber(pnl1.getPackingNote()) -
                                                    PackingNotesInBulkForMultiReadScanContainer.getInstance().findPackingNoteOrderNumber(pnl2.getPackingNote());
            return comparationResult;
        };

        // The lines are copied into a List because Collections.sort needs a list; since that sort
        // is stable, lines of the same note keep the order in which the server returned them.
        List<PackingNoteLine> sortedPackingNoteLinesList = packingNoteLines.stream().collect(Collectors.toList());

        Collections.sort(sortedPackingNoteLinesList,c);


        return sortedPackingNoteLinesList;

    }

    public void deleteRecord(long id) throws Exception
    {

    }

    @Override
    public void refreshGridView(GridView gv)
    {
        // The footer renderer is set again after the base refresh, as in the constructor, so the
        // footer keeps using TableFooterRenderer.
        super.refreshGridView(gv);
        this.footer.setDefaultRenderer(new TableFooterRenderer());
    }

    /**
     * Returns the footer value of the given column, as provided by the table model.
     *
     * @param columnIndex the index of the column
     * @return the footer value of the column
     */
    public Object getColumnFooterValueFromSelectedRows(final int columnIndex)
    {
        // The cast relies on the model created in initTableModel, which is a
        // MultiReadShipmentAdjustmentsTableModel, and despite the method name the value comes from
        // the model's whole column.
        return ((MultiReadShipmentAdjustmentsTableModel) this.getTableModel()).getColumnFooterValue(columnIndex);
    }

}
