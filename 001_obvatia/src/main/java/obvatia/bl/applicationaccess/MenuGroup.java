/*
 * A group within a Menu that points back to its menu and holds a raw list of MenuItem objects.
 * MenuItem repeats the same back-reference one level down, and neither add method sets it.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;

import obvatia.bl.PersistentObjectDesc;

public class MenuGroup extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public MenuGroup() {
		super();
	}

	public MenuGroup(long id) {
		this();
		setID(id);
	}

	private int sequenceNumber;
	/**
	 * Starts empty; getMenuItems hands out this same list object.
	 */
	private ArrayList menuItems = new ArrayList();
	private char dbUserFlag;
	private boolean visible;
	private Menu menu;

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * The first of the descriptions loaded with the object (the user's language, else the laundry's), or null.
	 */
	public DescriptionObject getFirstDescription() {
		// Calls getAllDescriptions up to three times and casts the first element, so a list
		// holding another type throws ClassCastException.
		return getAllDescriptions() == null || getAllDescriptions().isEmpty() ? null : (DescriptionObject) getAllDescriptions().get(0);
	}

	public ArrayList getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(ArrayList menuItems) {
		this.menuItems = menuItems;
	}

	public char getDbUserFlag() {
		return dbUserFlag;
	}

	public void setDbUserFlag(char dbUserFlag) {
		this.dbUserFlag = dbUserFlag;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	/**
	 * Adds the item to the group.
	 */
	public void setMenuItem(MenuItem menuItem) {
		// Creates the list if setMenuItems left it null. It adds without a duplicate check and
		// does not set the item's menuGroup.
		if (menuItems == null) {
			menuItems = new ArrayList();
		}
		menuItems.add(menuItem);
	}


	public int getSequenceNumber() {
		return sequenceNumber;
	}

}
