/*
 * Selection dialog for the FailedProcesses report, taking plant and process code ranges and two
 * check boxes. The superclass constructor calls initializeMainPanel, which builds the fields and
 * sets res before this class's constructor body reads it for the title. actionOk passes the field
 * values to the static selectParameterizedReport. That method sets the report parameters and hands
 * the engine to the printing engine manager, and it can be called without the dialog, with an
 * explicit print operation.
 */
package obvatia.forms.applicationaccess;

import java.awt.Frame;

import javax.swing.JLabel;

import obvatia.forms.ABSReportFormSelectionDialog;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Report of the scheduled processes that failed or were rescheduled (report FailedProcesses), for a
 * range of plants and of processes.
 */
public class ReportFailedProcessesForm extends ABSReportFormSelectionDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * DIALOG_CODE is passed to the printing engine manager together with the report file name's
	 * engine.
	 */
	public static final String REPORT_FILE_NAME = "FailedProcesses.rpt";
	public static final String DIALOG_CODE = "ReportFailedProcesses";

	/**
	 * Has no initializer: one would run only after the superclass constructor, and so after
	 * initializeMainPanel has already assigned the bundle. Transient, so it is not part of the
	 * serialized dialog.
	 */
	private transient ABSResourceBundle res;
	private JABSStringTextField txtFromPlant;
	private JABSStringTextField txtToPlant;
	private JABSStringTextField txtFromProcess;
	private JABSStringTextField txtToProcess;
	private JABSCheckBox cbFailed;
	private JABSCheckBox cbRescheduled;

	public ReportFailedProcessesForm(Frame frame) {
		super(frame);
		// res was set during super(frame), through initializeMainPanel.
		setTitle(res.getString("titleFailedProcesses"));
	}

	public void initializeMainPanel() throws Exception {
		// runs in the constructor of the superclass
		res = ABSResourceBundle.getBundle("MainFrame_Res");
		txtFromPlant = new JABSStringTextField(6);
		// Default bounds are a single space as the lower value and a run of Z filling the field
		// width as the upper one (6 for plants, 10 for processes).
		txtFromPlant.setText(" ");
		txtToPlant = new JABSStringTextField(6);
		txtToPlant.setText("ZZZZZZ");
		txtFromProcess = new JABSStringTextField(10);
		txtFromProcess.setText(" ");
		txtToProcess = new JABSStringTextField(10);
		txtToProcess.setText("ZZZZZZZZZZ");
		// All four fields get the same preferred size, whatever their column count.
		for (JABSStringTextField field : new JABSStringTextField[] {txtFromPlant, txtToPlant, txtFromProcess, txtToProcess}) {
			field.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		}
		cbFailed = new JABSCheckBox();
		cbFailed.setText(res.getString("cbFailedProcesses"));
		// Both boxes start checked, so by default both kinds of process are reported.
		cbFailed.setSelected(true);
		cbRescheduled = new JABSCheckBox();
		cbRescheduled.setText(res.getString("cbRescheduledProcesses"));
		cbRescheduled.setSelected(true);
		// Row 1 holds the plant range, row 2 the process range and row 3 the two check boxes.
		mainPanel.addComponent(new JLabel(res.getString("lblFromPlant")), 1, 1);
		mainPanel.addComponent(txtFromPlant, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblToPlant")), 1, 3);
		mainPanel.addComponent(txtToPlant, 1, 4);
		mainPanel.addComponent(new JLabel(res.getString("lblFromProcess")), 2, 1);
		mainPanel.addComponent(txtFromProcess, 2, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblToProcess")), 2, 3);
		mainPanel.addComponent(txtToProcess, 2, 4);
		mainPanel.addComponent(cbFailed, 3, 2);
		mainPanel.addComponent(cbRescheduled, 3, 4);
	}

	public boolean actionOk() {
		// Runs with print operation 0. The method always returns true, because any report error is
		// handled inside selectParameterizedReport.
		selectParameterizedReport(txtFromPlant.getText(), txtToPlant.getText(), txtFromProcess.getText(), txtToProcess.getText(),
				cbFailed.isSelected(), cbRescheduled.isSelected(), 0);
		return true;
	}

	/**
	 * Prints the report for the ranges of plant codes and process codes.
	 *
	 * @param operation print operation of the print configuration
	 */
	public static void selectParameterizedReport(String fromPlant, String toPlant, String fromProcess, String toProcess, boolean failed,
			boolean rescheduled, int operation) {
		try {
			ReportEngineNew ren = new ReportEngineNew(REPORT_FILE_NAME);
			ren.setParameter("{?PARAM_MIN_PLANT}", fromPlant);
			ren.setParameter("{?PARAM_MAX_PLANT}", toPlant);
			ren.setParameter("{?PARAM_MIN_PROCESS}", fromProcess);
			ren.setParameter("{?PARAM_MAX_PROCESS}", toProcess);
			// The booleans reach the report as the strings "true" or "false".
			ren.setParameter("{?PARAM_FAILED}", String.valueOf(failed));
			ren.setParameter("{?PARAM_RESCHEDULED}", String.valueOf(rescheduled));
			// Passes the code of the user's current language.
			ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());
			PrintingEngineManager.getInstance().doPrintConfigured(ren, null, operation, DIALOG_CODE, true, 0, ABSSettings.getWorkstationSettings());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
