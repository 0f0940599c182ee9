/*
 * Holds the resident-only data of a Client: its room, label name, category, birth and deceased
 * dates, laundry participation, contact persons and number of locations. Every accessor stores or
 * returns the field unchanged, with no checks. ClientSRCTableRowHelper reads getDepartmentRoom
 * only from instances of this class to fill the room and department cells of the client search,
 * and every other Client gets null there.
 */
package obvatia.bl.pwb;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.customer.Customer;



public class ClientResident extends Client {

	private static final long serialVersionUID = 1L;

	public ClientResident() {
		super();
	}

	/**
	 * Chains to the no-argument constructor first, so the Client set-up there runs before the ID
	 * is set.
	 */
	public ClientResident(long id) {
		this();
		setID(id);
	}

	/**
	 * Raw list with no declared element type, so readers cast each entry; it stays null until a
	 * list is set.
	 */
	private ArrayList allContactPersons;
	private DepartmentRoom departmentRoom;
	private String labelName;
	private ClientCategory clientCategory;
	/**
	 * Null until set; the setter keeps the caller's Date object itself, so later changes to that
	 * object show through here.
	 */
	private Date deceseadDate;
	private Date birthDate;
	private boolean laundryServicesParticipant;
	/**
	 * Primitive int, so a count that was never set reads 0, not null.
	 */
	private int numberOfLocations;

	public ArrayList getAllContactPersons() {
		return allContactPersons;
	}

	public void setAllContactPersons(ArrayList allContactPersons) {
		this.allContactPersons = allContactPersons;
	}

	public DepartmentRoom getDepartmentRoom() {
		return departmentRoom;
	}

	public void setDepartmentRoom(DepartmentRoom departmentRoom) {
		this.departmentRoom = departmentRoom;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public ClientCategory getClientCategory() {
		return clientCategory;
	}

	public void setClientCategory(ClientCategory clientCategory) {
		this.clientCategory = clientCategory;
	}

	public Date getDeceseadDate() {
		return deceseadDate;
	}

	public void setDeceseadDate(Date deceseadDate) {
		this.deceseadDate = deceseadDate;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public boolean isLaundryServicesParticipant() {
		return laundryServicesParticipant;
	}

	public void setLaundryServicesParticipant(boolean laundryServicesParticipant) {
		this.laundryServicesParticipant = laundryServicesParticipant;
	}

	public int getNumberOfLocations() {
		return numberOfLocations;
	}

	public void setNumberOfLocations(int numberOfLocations) {
		this.numberOfLocations = numberOfLocations;
	}

	/** Per invoicing option, whether another category of the customer uses it already (set for the screens). */
	public Boolean[] usedForOptionSelected;

}
