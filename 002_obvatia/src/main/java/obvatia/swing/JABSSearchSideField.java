/*
 * Keeps a list of side icon buttons, one for each screen of the menus. populate sets the buttons'
 * texts, sortIcons orders them for a search text, and a highlight index walks over the visible
 * ones. The highlight index is a position in iconButtons, so sorting without resetHighlightIndex
 * leaves it on whatever button now holds that position. isSearchTextChanged compares the text with
 * the one seen at its previous call and records the new one.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Search field on top of the side bar: it holds an icon button for every screen of the user's menus;
 * the main frame shows the buttons whose text contains the text typed, sorted with those that begin with
 * it first. The arrow keys move a highlight over the buttons shown; Enter opens the highlighted one.
 */
public class JABSSearchSideField extends JTextField {

	protected boolean showFactoryDescription;

	protected ArrayList<JABSSideIconButton> iconButtons = new ArrayList<JABSSideIconButton>();

	/**
	 * -1 means no button is highlighted; otherwise it is an index into iconButtons.
	 */
	protected int highlightIndex = -1;

	/**
	 * Starts empty, so a field that is still empty counts as unchanged.
	 */
	protected String lastSearchText = "";

	public JABSSearchSideField(boolean showFactoryDescription) {
		super();
		this.showFactoryDescription = showFactoryDescription;
	}

	/**
	 * Every screen of the menus of the menu bar.
	 */
	public ArrayList<MenuItem> getMenuItems() {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		JABSMenuBar menuBar = JABSMenuBar.getInstance();
		// Without a menu bar the list is empty; null groups and null item lists are skipped.
		if (menuBar == null) {
			return items;
		}
		for (int i = 0; i < menuBar.menus.size(); i++) {
			ArrayList groups = ((Menu) menuBar.menus.get(i)).getMenuGroups();
			for (int j = 0; groups != null && j < groups.size(); j++) {
				ArrayList mis = ((MenuGroup) groups.get(j)).getMenuItems();
				for (int k = 0; mis != null && k < mis.size(); k++) {
					items.add((MenuItem) mis.get(k));
				}
			}
		}
		return items;
	}

	public void addSideIconButton(JABSSideIconButton button) {
		this.iconButtons.add(button);
	}

	public ArrayList<JABSSideIconButton> getIconButtons() {
		return this.iconButtons;
	}

	public boolean isShowFactoryDescription() {
		return this.showFactoryDescription;
	}

	/**
	 * Shows the texts of the buttons as factory descriptions (dialog descriptions) or as menu texts.
	 */
	public void populate(boolean showFactoryDescription) {
		this.showFactoryDescription = showFactoryDescription;
		for (int i = 0; i < this.iconButtons.size(); i++) {
			JABSSideIconButton b = this.iconButtons.get(i);
			MenuItem mi = b.getMenuItem();
			if (mi == null) {
				continue;
			}
			// The dialog description is used only when asked for and present; otherwise the button
			// reloads its own text from its resources.
			if (showFactoryDescription && mi.getDialogs() != null && mi.getDialogs().getDescription() != null) {
				b.setText(mi.getDialogs().getDescription());
			} else {
				b.reloadResourceFile();
			}
		}
	}

	/**
	 * Sorts the buttons: those whose text begins with the search text first, then by text.
	 */
	public void sortIcons(final String searchText) {
		final String s = searchText == null ? "" : searchText.toLowerCase();
		Collections.sort(this.iconButtons, new Comparator<JABSSideIconButton>() {
			public int compare(JABSSideIconButton b1, JABSSideIconButton b2) {
				String t1 = b1.getBtnText() == null ? "" : b1.getBtnText().toLowerCase();
				String t2 = b2.getBtnText() == null ? "" : b2.getBtnText().toLowerCase();
				// The comparison uses lowercased texts. Example for "de": "Dealers" and "Delivery"
				// come first, in that order, ahead of "Order details"; an empty search text
				// matches every button, so the order is then plain alphabetical.
				boolean p1 = t1.startsWith(s);
				boolean p2 = t2.startsWith(s);
				if (p1 != p2) {
					return p1 ? -1 : 1;
				}
				return t1.compareTo(t2);
			}
		});
	}

	public boolean isSearchTextChanged() {
		// Records the current text on every call, so a second call with no typing in between
		// returns false.
		boolean changed = !this.getText().equals(this.lastSearchText);
		this.lastSearchText = this.getText();
		return changed;
	}

	public void selectAllText() {
		this.requestFocusInWindow();
		this.selectAll();
	}

	public int getHighlightIndex() {
		return this.highlightIndex;
	}

	public void resetHighlightIndex() {
		this.setHighlight(-1);
	}

	public void increaseHighlightPosition() {
		// Hidden buttons, filtered out by the search, are skipped; at the last visible button the
		// highlight stays where it is.
		for (int i = this.highlightIndex + 1; i < this.iconButtons.size(); i++) {
			if (this.iconButtons.get(i).isVisible()) {
				this.setHighlight(i);
				return;
			}
		}
	}

	public void decreaseHighlightPosition() {
		// At the first visible button, or with no highlight, nothing changes.
		for (int i = this.highlightIndex - 1; i >= 0; i--) {
			if (this.iconButtons.get(i).isVisible()) {
				this.setHighlight(i);
				return;
			}
		}
	}

	protected void setHighlight(int index) {
		// The old button loses its fill before the index moves; an index out of range only clears
		// the highlight.
		if (this.highlightIndex >= 0 && this.highlightIndex < this.iconButtons.size()) {
			this.iconButtons.get(this.highlightIndex).setContentAreaFilled(false);
		}
		this.highlightIndex = index;
		if (index >= 0 && index < this.iconButtons.size()) {
			JABSSideIconButton b = this.iconButtons.get(index);
			Color c = UIManager.getColor("List.selectionBackground");
			b.setBackground(c);
			b.setContentAreaFilled(true);
			// Asks the enclosing scroll pane to bring the highlighted button into view.
			b.scrollRectToVisible(b.getBounds());
		}
	}

	public MenuItem findHighlightedMenuItem() {
		if (this.highlightIndex < 0 || this.highlightIndex >= this.iconButtons.size()) {
			return null;
		}
		return this.iconButtons.get(this.highlightIndex).getMenuItem();
	}

	public void actionDestroy() {
		java.awt.event.KeyListener[] kl = this.getKeyListeners();
		// Removes every key listener, whoever added it, and empties the list; the buttons stay in
		// their container.
		for (int i = 0; i < kl.length; i++) {
			this.removeKeyListener(kl[i]);
		}
		this.iconButtons.clear();
	}
}
