package obvatia.forms.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJobContent;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Runs the generation of delivery notes from scans and counts away from the Swing thread: it
 * generates (and, if asked, finalizes) the delivery notes of the customers and departments on the
 * delivery date for the processing plant department, then prints the notes and their container
 * stickers if asked; the dialog that started it closes when it is done.
 */
class MyThread extends Thread implements ABSProcessListener {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("GeneratePackingNote_Res");

	private GenerationDeliveryNotes_ScansAndCountsForm form;
	private long employeeID;
	private ArrayList customers;
	private ArrayList departments;
	private Date deliveryDate;
	private PlantDepartment processingPlantDepartment;
	private String dialogCode;
	private long noOfStickers;
	private boolean printReports;
	private boolean showProgress;
	private boolean generatePackingNotes;
	private boolean finalizePackingNotes;
	private JGenerationProgress progressDlg;

	MyThread(GenerationDeliveryNotes_ScansAndCountsForm form, long employeeID, ArrayList customers, ArrayList departments, Date deliveryDate,
			PlantDepartment processingPlantDepartment, PlantDepartment internalPlantDepartment, String dialogCode, Route parentRoute,
			long noOfStickers, boolean printReports, boolean showProgress, boolean generatePackingNotes, boolean finalizePackingNotes) {
		// Daemon, so a report still printing does not keep the JVM alive at exit.
		setDaemon(true);
		this.form = form;
		this.employeeID = employeeID;
		this.customers = customers;
		this.departments = departments;
		this.deliveryDate = deliveryDate;
		this.processingPlantDepartment = processingPlantDepartment;
		this.dialogCode = dialogCode;
		this.noOfStickers = noOfStickers;
		this.printReports = printReports;
		this.showProgress = showProgress;
		this.generatePackingNotes = generatePackingNotes;
		this.finalizePackingNotes = finalizePackingNotes;
	}

	public void run() {
		ArrayList notes = new ArrayList();
		try {
			if (generatePackingNotes || finalizePackingNotes) {
				CallbackObject callbackObj = new CallbackObject("" + hashCode());
				if (showProgress) {
					progressDlg = new JGenerationProgress(res.getString("titleGeneratePackingNotes"), false, true, true);
					progressDlg.setSize(600, 300);
					progressDlg.setVisible(true);
					progressDlg.addABSProcessListener(this);
					progressDlg.setCallbackObject(callbackObj);
					new CallbackThread(progressDlg, callbackObj).start();
				}
				// the generation walks route controls, departments and distribution points: -1 stands for all;
				// a batch job content without batch job (-1) has the counts (clean count deliveries) taken with the scans
				ArrayList routeControls = new ArrayList();
				routeControls.add(new RouteControl(-1));
				ArrayList distributionPoints = new ArrayList();
				if (form.distributionPoints != null && !form.distributionPoints.isEmpty()) {
					// the distribution points the caller chose (setDistributionPointsAndRoute)
					distributionPoints.addAll(form.distributionPoints);
				} else {
					distributionPoints.add(new DistributionPointLink(-1));
				}
				if (departments == null || departments.isEmpty()) {
					departments = new ArrayList();
					departments.add(new DepartmentLink(-1));
				}
				ArrayList generated = ProxyAppServer.getInstance().getDeliveryMgr().generateDeliveryNotesFromDeliveryScans(callbackObj, employeeID, routeControls,
						customers, departments, distributionPoints, ABSUtil.fromDateToLong(deliveryDate),
						processingPlantDepartment == null ? -1 : processingPlantDepartment.getID(), form.scanAndCountList, new BatchJobContent(-1), false, false, dialogCode,
						ABSSettings.getCurrentBusinessUnit().getID(), finalizePackingNotes);
				if (generated != null) {
					notes.addAll(generated);
				}
			}
			if (printReports) {
				PrintDeliveryNoteReport report = new PrintDeliveryNoteReport(dialogCode, PrintDeliveryNoteReport.PRINT);
				String languageCode = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage() == null ? null
						: ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getCode();
				for (Object o : notes) {
					if (!(o instanceof PackingNote)) {
						continue;
					}
					PackingNote pn = (PackingNote) o;
					report.printDeliveryNote(new ReportEngineNew(PrintDeliveryNoteReport.deliveryNoteRPT), pn);
					if (noOfStickers > 0) {
						report.printContainerStickerReport(new ReportEngineNew(PrintDeliveryNoteReport.containerStickerRPT), languageCode, pn.getID(),
								(int) noOfStickers);
					}
				}
			}
		} catch (Exception ex) {
			if (progressDlg != null) {
				progressDlg.dispose();
			}
			ExceptionHandler.handle(ex);
		}
		form.dispose();
	}

	public void processStarted() {
	}

	public void processFinished() {
	}
}
