/*
 * Serializable carrier for one client found by short code:
 * IPWBMgr.getClientForExactMatchingShortCode returns it. It holds flat values (IDs, numbers, name,
 * department, room, row and position codes) and a Flag, rather than the linked objects a Client
 * carries.
 */
package obvatia.bl.pwb;

import obvatia.bl.garment.Flag;

import java.io.Serializable;

public class DTOSelectClient implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A boolean of its own, not a link to a ClientResident, so it does not follow later changes to
	 * the client's data.
	 */
	private boolean clientResidentServicesParticipant;
	private String shortCountCode;
	/**
	 * Null when no Flag was set.
	 */
	private Flag flag;
	private long id;
	private long clientNumber;
	private String clientName;
	/**
	 * clientNumber and departmentNo are primitive longs, so an unset value reads 0, not null; the
	 * room number is held as text.
	 */
	private long departmentNo;
	private String departmentDescription;
	private String roomNo;
	private String rowCode;
	private String positionCode;

	public boolean isClientResidentServicesParticipant() {
		return clientResidentServicesParticipant;
	}

	public void setClientResidentServicesParticipant(boolean clientResidentServicesParticipant) {
		this.clientResidentServicesParticipant = clientResidentServicesParticipant;
	}

	public String getShortCountCode() {
		return shortCountCode;
	}

	public void setShortCountCode(String shortCountCode) {
		this.shortCountCode = shortCountCode;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	/**
	 * Uses the getID and setID names that PersistentObject types use, though this class keeps its
	 * own id field.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public long getDepartmentNo() {
		return departmentNo;
	}

	public void setDepartmentNo(long departmentNo) {
		this.departmentNo = departmentNo;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public String getRoomNo() {
		return roomNo;
	}

	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

}
