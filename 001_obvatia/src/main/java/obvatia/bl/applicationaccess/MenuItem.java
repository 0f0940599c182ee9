/*
 * A menu entry under a MenuGroup that refers to a Dialogs object. It can be loaded by ID or built
 * in memory with the multi-argument constructor. The descriptions live in PersistentObjectDesc and
 * are set per language.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;

public class MenuItem extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public MenuItem() {
		super();
	}

	/**
	 * An item made on the fly (a step of a workflow): its description in the language, at the
	 * position, opening the dialog.
	 */
	public MenuItem(int sequenceNumber, String description, Language language, boolean readOnly, boolean visible, MenuGroup menuGroup, Dialogs dialogs) {
		// Runs the no-arg constructor first so the superclass set-up is done before the
		// descriptions and fields are filled. forWizard and dbUserFlag stay false and zero.
		this();
		this.sequenceNumber = sequenceNumber;
		setAllDescriptions(language, description);
		this.readOnly = readOnly;
		this.visible = visible;
		// Sets only the item's reference. The group's item list is not changed, so
		// MenuGroup.setMenuItem is still needed to put the item in that list.
		this.menuGroup = menuGroup;
		this.dialogs = dialogs;
	}

	public MenuItem(long id) {
		this();
		setID(id);
	}

	private boolean forWizard;
	private Dialogs dialogs;
	private MenuGroup menuGroup;
	private boolean readOnly;
	private char dbUserFlag;
	private boolean visible;
	/**
	 * Only stored here; nothing in this class sorts by it.
	 */
	private int sequenceNumber;

	public boolean isForWizard() {
		return forWizard;
	}

	public void setForWizard(boolean forWizard) {
		this.forWizard = forWizard;
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	/**
	 * The first of the descriptions loaded with the object (the user's language, else the laundry's), or null.
	 */
	public DescriptionObject getFirstDescription() {
		// Returns null when the description list is null or empty; otherwise it returns element 0
		// cast to DescriptionObject.
		return getAllDescriptions() == null || getAllDescriptions().isEmpty() ? null : (DescriptionObject) getAllDescriptions().get(0);
	}

	public MenuGroup getMenuGroup() {
		return menuGroup;
	}

	public void setMenuGroup(MenuGroup menuGroup) {
		this.menuGroup = menuGroup;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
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

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}


	public int getSequenceNumber() {
		return sequenceNumber;
	}

}
