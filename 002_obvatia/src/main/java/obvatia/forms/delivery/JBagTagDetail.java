/*
 * Shows one bag tag read-only. load fetches the tag through the delivery manager's bag tag detail
 * call, and mapObjectToScreen writes its code, status, priority, consumption point, route and both
 * dates into display fields. It then fills the packing note lines table, which reads the tag from
 * the bagTag field, or clears that table when the tag has no packing note. jbInit builds the
 * fields and lays them out as label and value pairs above the lines table.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.BagTag;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;

import javax.swing.JLabel;

/**
 * Shows a bag tag: its code, status, priority, consumption point, route, the dates it is planned
 * for and delivered on, and the lines of the delivery note it travels with.
 */
public class JBagTagDetail extends JABSPresentationObject {

	/**
	 * These fields have no initializers, so the values assigned to them in jbInit are kept after
	 * construction.
	 */
	private transient ABSResourceBundle res;
	private JABSRedisplayField txtPrimaryID;
	private JABSRedisplayField txtStatus;
	private JABSRedisplayField txtPriority;
	private JABSRedisplayField txtConsumptionPoint;
	private JABSRedisplayField txtRoute;
	private JABSRedisplayField txtPlannedDeliveryDate;
	private JABSRedisplayField txtDeliveryDate;
	private PackingNoteLinesTable linesTable;

	/** The bag tag shown; the lines table reads its delivery note. */
	BagTag bagTag;

	public JBagTagDetail(DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
	}

	/** Runs from the base constructor, before the field initializers of this class. */
	protected void jbInit() {
		res = ABSResourceBundle.getBundle("BagTransferStatusControl_Res");
		txtPrimaryID = new JABSRedisplayField();
		txtStatus = new JABSRedisplayField();
		txtPriority = new JABSRedisplayField();
		txtConsumptionPoint = new JABSRedisplayField();
		txtConsumptionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtRoute = new JABSRedisplayField();
		txtRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtPlannedDeliveryDate = new JABSRedisplayField();
		txtDeliveryDate = new JABSRedisplayField();
		linesTable = new PackingNoteLinesTable(this);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		// row starts at 1 and is incremented after each value field. Labels go in column 1 and
		// values in column 2, and the last field is not incremented, so the seven pairs fill rows
		// 1 to 7.
		int row = 1;
		panel.addComponent(new JLabel(res.getString("colBagTag")), row, 1);
		panel.addComponent(txtPrimaryID, row++, 2);
		panel.addComponent(new JLabel(res.getString("colStatus")), row, 1);
		panel.addComponent(txtStatus, row++, 2);
		panel.addComponent(new JLabel(res.getString("colPriority")), row, 1);
		panel.addComponent(txtPriority, row++, 2);
		panel.addComponent(new JLabel(res.getString("colConsumptionPoint")), row, 1);
		panel.addComponent(txtConsumptionPoint, row++, 2);
		panel.addComponent(new JLabel(res.getString("colRoute")), row, 1);
		panel.addComponent(txtRoute, row++, 2);
		panel.addComponent(new JLabel(res.getString("colPlannedDeliveryDate")), row, 1);
		panel.addComponent(txtPlannedDeliveryDate, row++, 2);
		panel.addComponent(new JLabel(res.getString("colDeliveryDate")), row, 1);
		panel.addComponent(txtDeliveryDate, row, 2);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
		add(linesTable, BorderLayout.CENTER);
	}

	public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getDeliveryMgr().getBagTagDetail(id);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		// Assigned before anything else because the lines table reads this field when it is
		// populated below.
		bagTag = (BagTag) po;
		if (bagTag == null) {
			// With no bag tag, the lines are emptied.
			linesTable.clearTable();
			return;
		}
		// Dates are shown as two-digit day, two-digit month and four-digit year separated by dots.
		// A null date shows empty text.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		txtPrimaryID.setText(bagTag.getPrimaryID());
		// Status and priority are shown as decimal text; for example, priority 3 shows "3".
		txtStatus.setText(String.valueOf(bagTag.getStatus()));
		txtPriority.setText(String.valueOf(bagTag.getPriority()));
		// The text has two parts, number and description. For example, point number 40 shows "40"
		// beside its description, and both parts are empty when the tag has no point.
		txtConsumptionPoint.setText(bagTag.getDistributionPoint() == null ? "" : String.valueOf(bagTag.getDistributionPoint().getDistributionPointNumber()),
				bagTag.getDistributionPoint() == null ? "" : bagTag.getDistributionPoint().getDescription());
		txtRoute.setText(bagTag.getRoute() == null ? "" : String.valueOf(bagTag.getRoute().getRouteNumber()),
				bagTag.getRoute() == null ? "" : bagTag.getRoute().getDescription());
		txtPlannedDeliveryDate.setText(bagTag.getPlannedDeliveryDate() == null ? "" : df.format(bagTag.getPlannedDeliveryDate()));
		txtDeliveryDate.setText(bagTag.getDeliveryDate() == null ? "" : df.format(bagTag.getDeliveryDate()));
		if (bagTag.getPackingNote() != null) {
			// The criteria passed are empty; the table's selection rests on the bagTag set above.
			linesTable.populate(new SelectionCriteria());
		} else {
			// A tag without a packing note empties the table, so the lines of a previously shown
			// tag do not remain.
			linesTable.clearTable();
		}
	}
}
