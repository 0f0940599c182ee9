/*
 * A persistent menu tied to a plant by plantID. It holds a raw list of MenuGroup objects, and each
 * of those holds MenuItem objects.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;

import obvatia.bl.PersistentObjectDesc;

public class Menu extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public Menu() {
		super();
	}

	public Menu(long id) {
		this();
		setID(id);
	}

	private int sequenceNumber;
	private long plantID;
	/**
	 * Starts empty; setMenuGroups may replace it with null, and setMenuGroup recovers from that.
	 */
	private ArrayList menuGroups = new ArrayList();
	/**
	 * Holds the zero char until a value is set.
	 */
	private char dbUserFlag;
	private boolean visible;
	private boolean defaultMenu;

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	/**
	 * Returns the live list, so changes the caller makes change the menu itself.
	 */
	public ArrayList getMenuGroups() {
		return menuGroups;
	}

	public void setMenuGroups(ArrayList menuGroups) {
		this.menuGroups = menuGroups;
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

	public boolean isDefaultMenu() {
		return defaultMenu;
	}

	public void setDefaultMenu(boolean defaultMenu) {
		this.defaultMenu = defaultMenu;
	}

	/**
	 * Adds the group to the menu.
	 */
	public void setMenuGroup(MenuGroup menuGroup) {
		// Recreates the list when a setter left it null. It adds without a duplicate check and
		// leaves the group's own menu reference unset.
		if (menuGroups == null) {
			menuGroups = new ArrayList();
		}
		menuGroups.add(menuGroup);
	}

}
