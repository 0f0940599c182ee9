/*
 * Keeps a list of group buttons and one selected index, and rebuilds the whole layout from them
 * after every change. The search field and the buttons up to and including the selected one go in
 * the north panel, the rest go in the south panel, and the selected group's icon buttons go in the
 * scrollable centre. Every mutator (adding, removing, clicking, changing icon size) ends in
 * layoutButtons, which empties all three panels and fills them again. The bar registers itself as
 * ActionListener of each group button, so a click selects that group.
 */
package obvatia.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The side bar of the main window: the search field on top, then the group buttons; the icon buttons
 * of the selected group are shown in the scrollable centre between the group buttons above and below
 * it. The overlay copy of the side bar (shown over the screens) is the same class.
 */
public class JABSSideBar extends JPanel implements ActionListener {

	protected boolean overlay;

	/**
	 * The order of this list is the order of the buttons on screen; getButtons returns this live
	 * list.
	 */
	protected ArrayList<JABSSideButton> buttons = new ArrayList<JABSSideButton>();

	protected JABSSearchSideField searchField;

	protected JPanel northPanel = new JPanel(new GridLayout(0, 1));

	protected JPanel southPanel = new JPanel(new GridLayout(0, 1));

	protected MySideBarPanel centerPanel = new MySideBarPanel();

	public JScrollPane scrollPaneCenter;

	/**
	 * -1 means no group is selected and the centre stays empty. It becomes 0 when the first button
	 * arrives.
	 */
	protected int selectedIndex = -1;

	protected boolean bigIcons = false;

	protected boolean useAnimation = false;

	/**
	 * The panel of the icon buttons.
	 */
	public static class MySideBarPanel extends JPanel {
		public MySideBarPanel() {
			super();
			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}
	}

	public JABSSideBar(boolean overlay) {
		super(new BorderLayout());
		this.overlay = overlay;
		this.scrollPaneCenter = new JScrollPane(this.centerPanel);
		// A unit increment of 16 makes each wheel or arrow step scroll 16 pixels instead of
		// Swing's default of 1.
		this.scrollPaneCenter.getVerticalScrollBar().setUnitIncrement(16);
		this.add(this.northPanel, BorderLayout.NORTH);
		this.add(this.scrollPaneCenter, BorderLayout.CENTER);
		this.add(this.southPanel, BorderLayout.SOUTH);
	}

	public void addSearchField(JABSSearchSideField searchField) {
		this.searchField = searchField;
		this.layoutButtons();
	}

	public void addSideButton(JABSSideButton button) {
		this.buttons.add(button);
		button.addActionListener(this);
		// The first button added becomes the selected group; later additions keep the current
		// selection.
		if (this.selectedIndex == -1) {
			this.selectedIndex = 0;
		}
		this.layoutButtons();
	}

	public ArrayList<JABSSideButton> getButtons() {
		return this.buttons;
	}

	public void removeAllSideButton() {
		// Listeners are removed so that the dropped buttons no longer change the bar's selection.
		for (int i = 0; i < this.buttons.size(); i++) {
			this.buttons.get(i).removeActionListener(this);
		}
		this.buttons.clear();
		this.selectedIndex = -1;
		this.layoutButtons();
	}

	/**
	 * Selects the group button with the index.
	 */
	public void displayInitialPosition(int index, boolean show) {
		// An index out of range leaves the selection as it is. With show false only the index
		// changes, and the layout waits for displayFinalPosition or the next rebuild.
		if (index >= 0 && index < this.buttons.size()) {
			this.selectedIndex = index;
		}
		if (show) {
			this.layoutButtons();
		}
	}

	public void displayFinalPosition() {
		this.layoutButtons();
	}

	public void actionPerformed(ActionEvent e) {
		this.actionClick(e);
	}

	/**
	 * A group button was clicked: its icon buttons are shown.
	 */
	public void actionClick(ActionEvent e) {
		// A source that is not in the list gives -1 and is ignored. Clicking the group that is
		// already selected causes no rebuild.
		int index = this.buttons.indexOf(e.getSource());
		if (index >= 0 && index != this.selectedIndex) {
			this.selectedIndex = index;
			this.layoutButtons();
		}
	}

	public void setUseAnimation(boolean useAnimation) {
		this.useAnimation = useAnimation;
	}

	public void setBigIcons() {
		this.bigIcons = true;
		this.layoutButtons();
	}

	public void setSmallIcons() {
		this.bigIcons = false;
		this.layoutButtons();
	}

	/**
	 * Width of the widest icon button of the selected group.
	 */
	public int getMaxWitdhFromIconsButtons() {
		int max = 0;
		// centerPanel holds only the selected group's icon buttons, so only those count; an empty
		// group gives 0.
		Component[] c = this.centerPanel.getComponents();
		for (int i = 0; i < c.length; i++) {
			max = Math.max(max, c[i].getPreferredSize().width);
		}
		return max;
	}

	protected void layoutButtons() {
		// All three panels are emptied every time, so a button moves between north and south just
		// by being added again.
		this.northPanel.removeAll();
		this.southPanel.removeAll();
		this.centerPanel.removeAll();
		if (this.searchField != null) {
			this.northPanel.add(this.searchField);
		}
		for (int i = 0; i < this.buttons.size(); i++) {
			JABSSideButton b = this.buttons.get(i);
			// Example: with four buttons and selectedIndex 1, buttons 0 and 1 go north and buttons
			// 2 and 3 go south; with selectedIndex -1, all four go south.
			if (i <= this.selectedIndex) {
				this.northPanel.add(b);
			} else {
				this.southPanel.add(b);
			}
		}
		if (this.selectedIndex >= 0 && this.selectedIndex < this.buttons.size()) {
			ArrayList<JABSSideIconButton> icons = this.buttons.get(this.selectedIndex).getSideIconButtons();
			for (int i = 0; i < icons.size(); i++) {
				JABSSideIconButton ib = icons.get(i);
				// The icon size is applied at every rebuild, so a group shown later also gets the
				// size set by setBigIcons or setSmallIcons.
				if (this.bigIcons) {
					ib.setBigIcon();
				} else {
					ib.setSmallIcon();
				}
				// In a Y_AXIS BoxLayout, components with different alignments are shifted against
				// each other; giving all of them LEFT_ALIGNMENT lines them up on the left edge.
				ib.setAlignmentX(Component.LEFT_ALIGNMENT);
				this.centerPanel.add(ib);
			}
		}
		// After removeAll and add, Swing needs revalidate to lay out the changed children and
		// repaint to draw them.
		this.revalidate();
		this.repaint();
	}
}
