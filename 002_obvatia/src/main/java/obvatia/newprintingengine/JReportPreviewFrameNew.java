/*
 * Shows previewed reports in one shared window with a tab for each. PrintingEngineManager hands
 * addReport a URLRenderData and a page count, and each tab's panel fetches one page's text from it
 * every time the user moves and shows it in a monospaced text area. Fonts and button size come
 * from the manager's SwingViewerContextFactory, and labels come from the ReportPreview_Res bundle.
 * Printing the selected tab passes its ReportEngineNew back to the manager, which has the pages
 * made again for print. Closing the last tab only hides the window, which getInstance keeps for
 * reuse.
 */
package obvatia.newprintingengine;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import com.inet.viewer.URLRenderData;

import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * The report preview window (one for the program): a tab for each report previewed, showing its pages
 * as the report server makes them, page by page; the report of the selected tab can be printed.
 */
public class JReportPreviewFrameNew extends JFrame {

	private static final long serialVersionUID = 1L;

	private static JReportPreviewFrameNew instance;

	private final ABSResourceBundle res = ABSResourceBundle.getBundle("ReportPreview_Res");
	private final JTabbedPane tabs = new JTabbedPane();

	/** A report of the window: its pages, asked of the report server when shown. */
	private class ReportPages extends JPanel {

		private static final long serialVersionUID = 1L;

		final ReportEngineNew ren;
		final URLRenderData data;
		final int pageCount;
		/**
		 * The shown page number, 0 until showPage first succeeds; the previous and next buttons
		 * step from it.
		 */
		int page;
		final JTextArea txtPage = new JTextArea();
		final JLabel lblPage = new JLabel();

		ReportPages(ReportEngineNew ren, URLRenderData data, int pageCount) {
			super(new BorderLayout());
			this.ren = ren;
			this.data = data;
			this.pageCount = pageCount;
			SwingViewerContextFactory factory = PrintingEngineManager.getInstance().getSwingViewerContextfactory();
			txtPage.setEditable(false);
			// The font size follows the manager's zoom percent with a floor of 6 points: zoom 100
			// gives 12, zoom 150 gives 18, and zoom 25 gives 3, which is raised to 6.
			txtPage.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(6, 12 * PrintingEngineManager.getInstance().getZoom() / 100)));
			// Tab stops every 16 columns, matching the tab expansion used when the pages are
			// printed.
			txtPage.setTabSize(16);
			JPanel navigation = new JPanel(new FlowLayout(FlowLayout.LEFT));
			navigation.add(createButton(factory, "btnFirst", () -> showPage(1)));
			navigation.add(createButton(factory, "btnPrevious", () -> showPage(page - 1)));
			lblPage.setFont(factory.getFont());
			navigation.add(lblPage);
			navigation.add(createButton(factory, "btnNext", () -> showPage(page + 1)));
			navigation.add(createButton(factory, "btnLast", () -> showPage(pageCount)));
			add(navigation, BorderLayout.NORTH);
			add(new JScrollPane(txtPage), BorderLayout.CENTER);
		}

		/** Shows page number p (counted from 1) if the report has it. */
		void showPage(int p) {
			// Numbers out of range, such as previous on page 1 or next on the last page, leave the
			// shown text and the counter as they are.
			if (p < 1 || p > pageCount) {
				return;
			}
			try {
				txtPage.setText(new String(data.getPageData(p), StandardCharsets.UTF_8));
				// Moves the caret back to the start so a new page is not shown scrolled to where
				// the old page was.
				txtPage.setCaretPosition(0);
				// page changes only after the page data arrived, so a failed fetch keeps the
				// counter on the page still shown.
				page = p;
				lblPage.setText(res.getString("lblPage") + " " + page + " / " + pageCount);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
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
		// Hiding instead of disposing keeps the single instance and its tabs, ready for addReport
		// to show again.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		SwingViewerContextFactory factory = PrintingEngineManager.getInstance().getSwingViewerContextfactory();
		tabs.setFont(factory.getFont());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(createButton(factory, "btnPrint", this::printSelected));
		buttons.add(createButton(factory, "btnClose", this::closeSelected));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(800, 700);
		setLocationRelativeTo(null);
	}

	private JButton createButton(SwingViewerContextFactory factory, String key, Runnable action) {
		JButton button = new JButton(res.getString(key));
		button.setFont(factory.getFont());
		if (factory.getButtonSize() != null) {
			button.setPreferredSize(factory.getButtonSize());
		}
		button.addActionListener(e -> action.run());
		return button;
	}

	/** Adds a tab for the report, shows its first page and the window. */
	public void addReport(ReportEngineNew ren, URLRenderData data, int pageCount) {
		ReportPages report = new ReportPages(ren, data, pageCount);
		tabs.addTab(ren.getReportFileName(), report);
		tabs.setSelectedComponent(report);
		report.showPage(1);
		setVisible(true);
		toFront();
	}

	/** Prints the report of the selected tab on its printer. */
	private void printSelected() {
		// The selected component is always a ReportPages, because addReport is the only place that
		// adds tabs.
		ReportPages report = (ReportPages) tabs.getSelectedComponent();
		if (report == null) {
			return;
		}
		try {
			PrintingEngineManager.getInstance().print(report.ren);
			// The tab is closed only after a print that raised no exception, and only when the
			// manager is set to close previews after printing.
			if (PrintingEngineManager.getInstance().isClosePreviewAfterPrint()) {
				closeSelected();
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/** Closes the selected tab; the window when it was the last. */
	private void closeSelected() {
		if (tabs.getSelectedComponent() != null) {
			tabs.remove(tabs.getSelectedComponent());
		}
		if (tabs.getTabCount() == 0) {
			setVisible(false);
		}
	}
}
