/*
 * Non-floating tool bar that keeps its own list of the Components added, so enabling and text
 * switching touch only those. Every change of the button set, and every setting event of type 4,
 * re-applies the current "show tool bar text" setting through showButtonTexts.
 */
package obvatia.swing;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

/**
 * Tool bar of the buttons of a screen. The texts of the buttons follow the View menu setting "show
 * tool bar text" (setting event 4).
 */
public class JABSScrollableToolBar extends JToolBar implements ABSSettingsListener {

	protected ArrayList buttons = new ArrayList();

	public JABSScrollableToolBar(List buttons) {
		super();
		this.setFloatable(false);
		this.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));
		this.addButtonsToolBar(buttons, false);
	}

	/**
	 * Adds the buttons (after removing those there when replace is set).
	 */
	public void addButtonsToolBar(List buttons, boolean replace) {
		if (replace) {
			this.removeAll();
			this.buttons.clear();
		}
		// Items that are not Components are skipped, and a null list only re-applies the text
		// setting.
		if (buttons != null) {
			for (Iterator it = buttons.iterator(); it.hasNext();) {
				Object b = it.next();
				if (b instanceof Component) {
					this.buttons.add(b);
					this.add((Component) b);
				}
			}
		}
		this.showButtonTexts(ABSSettings.isShowToolbarText());
		this.revalidate();
		this.repaint();
	}

	public void setEnableAllButtons(boolean enabled) {
		for (Iterator it = this.buttons.iterator(); it.hasNext();) {
			((Component) it.next()).setEnabled(enabled);
		}
	}

	protected void showButtonTexts(boolean show) {
		for (Iterator it = this.buttons.iterator(); it.hasNext();) {
			Object b = it.next();
			if (b instanceof obvatia.swing.button.JABSButton) {
				obvatia.swing.button.JABSButton button = (obvatia.swing.button.JABSButton) b;
				// the text a screen gave the button last (setText) is its text from now on
				if (button.getText() != null && button.getText().length() > 0) {
					button.setABSText();
				}
				// A JABSButton without an icon always keeps its text. Other buttons with an icon
				// move their text into the tooltip when texts are hidden.
				button.setText(show || button.getIcon() == null ? button.getABSText() : null);
			} else if (b instanceof AbstractButton && !show && ((AbstractButton) b).getIcon() != null) {
				((AbstractButton) b).setToolTipText(((AbstractButton) b).getText());
				((AbstractButton) b).setText(null);
			}
		}
	}

	public void settingChanged(ABSSettingsEvent ev) {
		// Other setting events leave the bar unchanged.
		if (ev.getType() == 4) {
			this.showButtonTexts(ABSSettings.isShowToolbarText());
			this.revalidate();
		}
	}
}
