/*
 * Prints one work order from a toolbar or form button that stays disabled until setWorkOrder
 * receives a non-null order. On click, actionPrintWO picks the report language and report file,
 * and stores the work order ID on the server as report parameters. It then passes the returned run
 * ID together with the language, plant and split flag to a ReportEngineNew. The report goes to a
 * configured printer only when a dialog name is set and a print configuration exists for it. Every
 * failure is passed to ExceptionHandler.
 */
package obvatia.forms.garment;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WorkOrder;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.button.JABSButton;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Print button of a work order: prints the work order report (the sales report for work orders
 * of origin 6) of the work order it holds, straight to the printer configured for the dialog
 * and report, or else in preview.
 */
public class JABSPrintWOButton extends JABSButton {

	private WorkOrder workOrder;

	/** the dialog whose print configuration is used; null: the report is previewed */
	private String dialogNameForReport;

	public JABSPrintWOButton() {
		this(false);
	}

	public JABSPrintWOButton(boolean withinToolBar) {
		super(withinToolBar, "btnPrint", "Print.gif");
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionPrintWO();
			}
		});
		// Disabled until a work order is set, so a click never reaches actionPrintWO with nothing
		// to print.
		this.setEnabled(false);
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
		this.setEnabled(workOrder != null);
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setDialogNameForReport(String dialogNameForReport) {
		this.dialogNameForReport = dialogNameForReport;
	}

	public String getDialogNameForReport() {
		return dialogNameForReport;
	}

	public void actionPrintWO() {
		if (workOrder == null) {
			return;
		}
		try {
			// The current language is used only when it translates descriptions; otherwise the
			// plant's language is used. Either one is then reloaded by ID from the server.
			Language language = ABSSettings.getCurrentLanguage().isTranslateDescription() ? ABSSettings.getCurrentLanguage()
					: ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
			String reportName = "WorkOrder.rpt";
			if (workOrder.getOrigin() == 6) {
				boolean hasTrade = false;
				try {
					// If the module check fails, the failure is only logged, hasTrade stays false,
					// and the sales note report is used.
					hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex, "Fail to check TRADE module!");
				}
				reportName = hasTrade ? "SalesOrder.rpt" : "SalesNote.rpt";
			}
			ArrayList parameters = new ArrayList();
			// The work order ID is saved server-side; the report reads it back through the run ID
			// returned below.
			parameters.add(new ReportParam(workOrder.getID()));
			ReportEngineNew ren = new ReportEngineNew(reportName);
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
			ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_SPLITWORKORDER}", "false");
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			// No dialog name means no lookup at all, so the report is always previewed.
			FormPrintConfiguration fpc = dialogNameForReport == null ? null
					: PrintingEngineManager.getInstance().hasPrintConfiguration(dialogNameForReport, reportName,
							ABSSettings.getWorkstationSettings());
			if (fpc != null) {
				// The report is printed through the dialog's stored print configuration for this
				// workstation instead of being previewed.
				PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, dialogNameForReport, true, 0,
						ABSSettings.getWorkstationSettings());
			} else {
				PrintingEngineManager.getInstance().printPreview(ren);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
