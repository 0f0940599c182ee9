/*
 * Takes the delivery details from its caller and shows customer, distribution point, route and
 * delivery date read-only, with an editable sticker count. On OK it prints that many container
 * stickers with ContainerSticker.rpt. The count defaults from the distribution point. actionOk
 * stores one report parameter row per sticker on the server and passes the run ID and the IDs of
 * the delivery objects to the report. It then either prints through the configuration under
 * DIALOG_CODE or shows a preview, as runContainerStickerReport says.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.forms.ABSSelectionDialog;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Prints the container stickers of a delivery (route, customer, stop, delivery date, distribution
 * point, department; the packing note when known): the user gives the number of containers, one
 * sticker is printed per container (report ContainerSticker.rpt, a report parameter row per
 * sticker numbered from 1). The dialog shows as soon as it is made; with runContainerStickerReport
 * the stickers go to the printer configured for the dialog, else the report is shown first.
 */
public class PrintContainerStickersDialog extends ABSSelectionDialog {

	/**
	 * The code under which the print configuration of this dialog is looked up.
	 */
	public static final String DIALOG_CODE = "PrintContainerStickers";

	private ABSResourceBundle res;

	private Route route;
	private Customer customer;
	private Stop stop;
	private Date deliveryDate;
	private DistributionPoint distributionPoint;
	/**
	 * -1 when the dialog was made without a packing note.
	 */
	private long packingNoteID;
	private long departmentID;
	/**
	 * False by default, which gives a preview.
	 */
	private boolean runContainerStickerReport;

	private JABSRedisplayField txtCustomer;
	private JABSRedisplayField txtDistributionPoint;
	private JABSRedisplayField txtRoute;
	private JABSRedisplayField txtDeliveryDate;
	private JABSNumberTextField txtNoOfStickers;

	public PrintContainerStickersDialog(Frame frame, Route route, Customer customer, Stop stop, Date deliveryDate,
			DistributionPoint distributionPoint, long departmentID) {
		// Without a packing note the ID -1 is used, and it then goes into every report parameter
		// row.
		this(frame, route, customer, stop, deliveryDate, distributionPoint, -1L, departmentID);
	}

	public PrintContainerStickersDialog(Frame frame, Route route, Customer customer, Stop stop, Date deliveryDate,
			DistributionPoint distributionPoint, long packingNoteID, long departmentID) {
		super(frame, false, false, "");
		this.route = route;
		this.customer = customer;
		this.stop = stop;
		this.deliveryDate = deliveryDate;
		this.distributionPoint = distributionPoint;
		this.packingNoteID = packingNoteID;
		this.departmentID = departmentID;
		res = ABSResourceBundle.getBundle("PrintContainerStickersDialog_Res");
		setTitle(res.getString("titlePrintContainerStickers"));
		buildFields();
		openDialog();
	}

	private void buildFields() {
		txtCustomer = new JABSRedisplayField();
		// Any of the delivery objects may be null; its field is then left empty.
		if (customer != null) {
			txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
		}
		txtDistributionPoint = new JABSRedisplayField();
		if (distributionPoint != null) {
			// The distribution point is shown by its ID, beside its description.
			txtDistributionPoint.setText(String.valueOf(distributionPoint.getID()), distributionPoint.getDescription());
		}
		txtRoute = new JABSRedisplayField();
		if (route != null) {
			txtRoute.setText(route.getCodeOnLabel(), route.getDescription());
		}
		txtDeliveryDate = new JABSRedisplayField();
		if (deliveryDate != null) {
			// The date is shown in the java.sql.Date form yyyy-mm-dd.
			txtDeliveryDate.setText(deliveryDate.toString(), false);
		}
		txtNoOfStickers = new JABSNumberTextField(4);
		// For example, a distribution point with 3 transport labels gives a default of 3; one with
		// 0, or no distribution point, gives 1.
		txtNoOfStickers.setPositive(true);
		// The distribution point says how many transport labels its deliveries get.
		txtNoOfStickers.setValue(distributionPoint != null && distributionPoint.getNoOfTransportLabels() > 0
				? distributionPoint.getNoOfTransportLabels() : 1);

		// row++ in each field's call moves to the next row only after both the label and the field
		// are placed on it.
		int row = 1;
		mainPanel.addComponent(new JLabel(res.getString("lblCustomer")), row, 1);
		mainPanel.addFilledComponent(txtCustomer, row++, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblDistributionPoint")), row, 1);
		mainPanel.addFilledComponent(txtDistributionPoint, row++, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblRoute")), row, 1);
		mainPanel.addFilledComponent(txtRoute, row++, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblDeliveryDate")), row, 1);
		mainPanel.addFilledComponent(txtDeliveryDate, row++, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblNoOfStickers")), row, 1);
		mainPanel.addComponent(txtNoOfStickers, row++, 2);
	}

	public void setRunContainerStickerReport(boolean runContainerStickerReport) {
		// Read only in actionOk, so it takes effect when set before OK is pressed, even after the
		// dialog has opened.
		this.runContainerStickerReport = runContainerStickerReport;
	}

	@Override
	public boolean actionOk() {
		int noOfStickers = (int) txtNoOfStickers.getValue();
		// A count of zero or less is refused with a message and false, so nothing is stored or
		// printed.
		if (noOfStickers <= 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoOfStickers"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			ReportEngineNew ren = new ReportEngineNew("ContainerSticker.rpt");
			// The user's language is used when it translates descriptions, otherwise the plant
			// language; it is then loaded again from the server before its code is read.
			Language language = ABSSettings.getCurrentLanguage().isTranslateDescription() ? ABSSettings.getCurrentLanguage()
					: ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

			// One row per sticker, numbered from 1.
			ArrayList parameters = new ArrayList();
			// For example, 3 stickers with packing note 55 give the rows (55, 1), (55, 2) and (55,
			// 3).
			for (int k = 1; k <= noOfStickers; k++) {
				parameters.add(new ReportParam(packingNoteID, k));
			}
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

			ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			// Delivery objects that were not given are passed as -1.
			ren.setParameter("{?PARAM_CUSTOMER_ID}", String.valueOf(customer != null ? customer.getID() : -1L));
			ren.setParameter("{?PARAM_DISTRIBUTIONPOINT_ID}",
					String.valueOf(distributionPoint != null ? distributionPoint.getID() : -1L));
			ren.setParameter("{?PARAM_ROUTE_ID}", String.valueOf(route != null ? route.getID() : -1L));
			ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(stop != null ? stop.getID() : -1L));
			ren.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(deliveryDate));
			ren.setParameter("{?PARAM_DEPARTMENT_ID}", String.valueOf(departmentID));

			// True prints straight away through the configuration stored under DIALOG_CODE; false
			// opens a print preview instead.
			if (runContainerStickerReport) {
				PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, DIALOG_CODE, true, 0,
						ABSSettings.getWorkstationSettings());
			} else {
				PrintingEngineManager.getInstance().printPreview(ren);
			}
			return true;
		} catch (Exception e) {
			// Any failure is passed to the handler and false is returned.
			ExceptionHandler.handle(e);
			return false;
		}
	}
}
