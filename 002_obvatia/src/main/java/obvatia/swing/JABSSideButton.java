/*
 * A group button of the side bar that carries its MenuGroup and the icon buttons of that group.
 * The side bar reads those icon buttons when it fills its centre. actionDestroy detaches every
 * listener and drops both references.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.MenuGroup;

import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JButton;

/**
 * Group button of the side bar (a menu group); clicking it shows the icon buttons of its screens.
 */
public class JABSSideButton extends JButton {

	protected MenuGroup menuGroup;

	/**
	 * The order here is the order in which the side bar shows the icon buttons. The getter returns
	 * this live list.
	 */
	protected ArrayList<JABSSideIconButton> sideIconButtons = new ArrayList<JABSSideIconButton>();

	public JABSSideButton(String text) {
		super(text);
		this.setFocusPainted(false);
	}

	public MenuGroup getMenuGroup() {
		return this.menuGroup;
	}

	public void setMenuGroup(MenuGroup menuGroup) {
		this.menuGroup = menuGroup;
	}

	public void addSideIconButton(JABSSideIconButton button) {
		this.sideIconButtons.add(button);
	}

	public ArrayList<JABSSideIconButton> getSideIconButtons() {
		return this.sideIconButtons;
	}

	public void actionDestroy() {
		// getActionListeners returns an array copy, so removing listeners while walking it is
		// allowed; the same holds for the mouse listeners below.
		ActionListener[] al = this.getActionListeners();
		for (int i = 0; i < al.length; i++) {
			this.removeActionListener(al[i]);
		}
		MouseListener[] ml = this.getMouseListeners();
		for (int i = 0; i < ml.length; i++) {
			this.removeMouseListener(ml[i]);
		}
		this.sideIconButtons.clear();
		this.menuGroup = null;
	}
}
