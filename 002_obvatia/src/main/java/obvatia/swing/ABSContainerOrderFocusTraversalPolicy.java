/*
 * Focus traversal policy that walks components in container order and refuses labels, scroll bars
 * and read-only text components before the default checks run.
 */
package obvatia.swing;

import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;

import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.text.JTextComponent;

/**
 * TAB goes through the fields in the order they were added, skipping labels, scroll bars and fields
 * that cannot be edited.
 */
public class ABSContainerOrderFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy {

	@Override
	protected boolean accept(Component c) {
		if (c instanceof JLabel || c instanceof JScrollBar) {
			return false;
		}
		if (c instanceof JTextComponent && !((JTextComponent) c).isEditable()) {
			return false;
		}
		// The default check further requires the component to be visible, displayable, enabled and
		// focusable.
		return super.accept(c);
	}
}
