package obvatia.newprintingengine;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * The report preview window (one for the program): the reports previewed, each exported by the
 * report server to a file, which is opened in the viewer of the computer; the selected one can be
 * opened again or printed.
 */
public class JReportPreviewFrameNew extends JFrame {

	private static final long serialVersionUID = 1L;

	private static JReportPreviewFrameNew instance;

	private final ABSResourceBundle res = ABSResourceBundle.getBundle("ReportPreview_Res");
	private final DefaultListModel<PreviewedReport> reports = new DefaultListModel<PreviewedReport>();
	private final JList<PreviewedReport> lstReports = new JList<PreviewedReport>(reports);

	/** A report of the window: its name and the exported file. */
	private static class PreviewedReport {
		final String reportName;
		final File file;

		PreviewedReport(String reportName, File file) {
			this.reportName = reportName;
			this.file = file;
		}

		public String toString() {
			return reportName;
		}
	}

	public static synchronized JReportPreviewFrameNew getInstance() {
		if (instance == null) {
			instance = new JReportPreviewFrameNew();
		}
		return instance;
	}

	private JReportPreviewFrameNew() {
		setTitle(res.getString("titlePreview"));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		SwingViewerContextFactory factory = PrintingEngineManager.getInstance().getSwingViewerContextfactory();
		lstReports.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstReports.setFont(factory.getFont());
		JButton btnOpen = createButton(factory, "btnOpen");
		btnOpen.addActionListener(e -> open(lstReports.getSelectedValue()));
		JButton btnPrint = createButton(factory, "btnPrint");
		btnPrint.addActionListener(e -> print(lstReports.getSelectedValue()));
		JButton btnClose = createButton(factory, "btnClose");
		btnClose.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOpen);
		buttons.add(btnPrint);
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(lstReports), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(500, 300);
		setLocationRelativeTo(null);
	}

	private JButton createButton(SwingViewerContextFactory factory, String key) {
		JButton button = new JButton(res.getString(key));
		button.setFont(factory.getFont());
		if (factory.getButtonSize() != null) {
			button.setPreferredSize(factory.getButtonSize());
		}
		return button;
	}

	/** Adds the exported report to the window, shows the window and opens the report. */
	public void addReport(String reportName, String fileName) {
		PreviewedReport report = new PreviewedReport(reportName == null ? fileName : reportName, new File(fileName));
		reports.addElement(report);
		lstReports.setSelectedValue(report, true);
		setVisible(true);
		toFront();
		open(report);
	}

	private void open(PreviewedReport report) {
		if (report == null || !Desktop.isDesktopSupported()) {
			return;
		}
		try {
			Desktop.getDesktop().open(report.file);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	private void print(PreviewedReport report) {
		if (report == null || !Desktop.isDesktopSupported()) {
			return;
		}
		try {
			Desktop.getDesktop().print(report.file);
			if (PrintingEngineManager.getInstance().isClosePreviewAfterPrint()) {
				setVisible(false);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
