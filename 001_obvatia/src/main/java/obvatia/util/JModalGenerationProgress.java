/*
 * Modal form of JGenerationProgress: the same four flags, but modal, not closed on end, keeping
 * all messages and showing the step bar.
 */
package obvatia.util;

/** A JGenerationProgress that blocks the other windows while the process runs. */
public class JModalGenerationProgress extends JGenerationProgress {

	private static final long serialVersionUID = 1L;

	public JModalGenerationProgress(String title, boolean showSubunitsBar, boolean cancelAllowed, boolean showMessages) {
		super(title, showSubunitsBar, cancelAllowed, showMessages, false, true, 0L, true);
	}
}
