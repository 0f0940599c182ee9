/*
 * Persistent record for one business unit holding the length, format and type of unique IDs, the
 * range they may take, and whether they are primary and codes are generated.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.PersistentObject;

public class UniqueIdConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UniqueIdConfiguration() {
		super();
	}

	/**
	 * Runs the no-argument constructor first and then sets only the ID; every other field keeps
	 * its Java default.
	 */
	public UniqueIdConfiguration(long id) {
		this();
		setID(id);
	}

	/**
	 * length, format and type are plain ints with no codes defined in this class, and nothing here
	 * checks them.
	 */
	private int length;
	private int format;
	/**
	 * The range bounds are kept as text, so nothing here compares them with each other or with
	 * length.
	 */
	private String minimumRange;
	private String maximumRange;
	private int type;
	private boolean primaryID;
	private boolean generateIDCodes;
	private BusinessUnit businessUnit;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public String getMinimumRange() {
		return minimumRange;
	}

	public void setMinimumRange(String minimumRange) {
		this.minimumRange = minimumRange;
	}

	public String getMaximumRange() {
		return maximumRange;
	}

	public void setMaximumRange(String maximumRange) {
		this.maximumRange = maximumRange;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(boolean primaryID) {
		this.primaryID = primaryID;
	}

	public boolean isGenerateIDCodes() {
		return generateIDCodes;
	}

	public void setGenerateIDCodes(boolean generateIDCodes) {
		this.generateIDCodes = generateIDCodes;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

}
