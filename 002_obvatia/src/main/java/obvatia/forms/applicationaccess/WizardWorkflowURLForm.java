/*
 * Read-only wizard page for a workflow URL step: the URL sits in a field above an editor pane that
 * loads the page itself. Whenever the step is set, the page is loaded. Links clicked inside the
 * pane are loaded into the same pane. The URL is handed to the desktop browser automatically when
 * the step asks for it, or on the button. The wizard panel's focus and key hooks are empty because
 * nothing is editable.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import obvatia.bl.applicationaccess.WorkflowStepUrl;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Screen of a URL step of a workflow: the page of the step is shown; with auto open it is also
 * opened in the browser of the computer, and the button opens it there on demand.
 */
public class WizardWorkflowURLForm extends JDataEntryPanel<WorkflowStepUrl> {

	private static final long serialVersionUID = 1L;

	public WizardWorkflowURLForm(Frame f) {
		super(0, f, ABSResourceBundle.getBundle("Workflow_Res").getString("titleWizardWorkflowURL"), false);
	}

	protected JABSPresentationObjectGeneric<WorkflowStepUrl> createPresentationObject() {
		return new URLPresentation();
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}

	/** Shows the page of the step. */
	static class URLPresentation extends JABSPresentationObjectGeneric<WorkflowStepUrl> {

		private static final long serialVersionUID = 1L;

		private final JTextField txtUrl = new JTextField();
		private final JEditorPane page = new JEditorPane();

		URLPresentation() {
			super();
			txtUrl.setEditable(false);
			page.setEditable(false);
			// Only activated links are followed. The address field keeps the step's URL, so the
			// button still opens the step's page rather than a followed link.
			page.addHyperlinkListener(e -> {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
					showPage(e.getURL().toString());
				}
			});
			JButton btnOpen = new JButton(ABSResourceBundle.getBundle("Workflow_Res").getString("btnOpenInBrowser"));
			btnOpen.addActionListener(e -> openInBrowser(txtUrl.getText()));
			JPanel north = new JPanel(new BorderLayout());
			north.add(txtUrl, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
			buttons.add(btnOpen);
			north.add(buttons, BorderLayout.EAST);
			setLayout(new BorderLayout());
			add(north, BorderLayout.NORTH);
			add(new JScrollPane(page), BorderLayout.CENTER);
		}

		public void setCurrentObject(WorkflowStepUrl currentObject) {
			super.setCurrentObject(currentObject);
			mapObjectToScreen(currentObject);
		}

		protected void mapObjectToScreen(WorkflowStepUrl po) {
			String url = po == null || po.getUrl() == null ? "" : po.getUrl();
			txtUrl.setText(url);
			// An empty URL clears the pane and skips the browser even when auto open is set.
			if (url.length() == 0) {
				page.setText("");
				return;
			}
			showPage(url);
			if (po.isAutoOpen()) {
				openInBrowser(url);
			}
		}

		private void showPage(String url) {
			try {
				page.setPage(url);
			} catch (Exception e) {
				// A page that cannot be loaded is only logged, and the URL itself is shown as text
				// instead.
				ExceptionHandler.handleWithLogOnly(e, url);
				page.setText(url);
			}
		}

		private void openInBrowser(String url) {
			// Does nothing for an empty URL or where the platform has no desktop support; a
			// malformed URI or failed launch goes to the exception handler.
			if (url == null || url.length() == 0 || !Desktop.isDesktopSupported()) {
				return;
			}
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
	}
}
