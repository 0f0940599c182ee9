package obvatia.bl.pwb;

import java.sql.Date;

import obvatia.bl.PersistentObjectDesc;

public class UniqueResidentialItemFlag extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public UniqueResidentialItemFlag() {
		super();
	}

	public UniqueResidentialItemFlag(long id) {
		this();
		setID(id);
	}

	private Date startDate;
	private long uniqueResidentialItemID;
	private String freeText;
	private String code;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
