/*
 * Describes one screen (dialog) of the application: its code, demo state and end date, report
 * server cluster, the kinds of scan it allows, its type numbers and further flags. Descriptions
 * exist in two forms: the inherited description list, which getFirstDescription reads, and the
 * numbered description fields. setFields copies one menu-query row onto the object. It leaves
 * demo, the type ints, flexFields, singleTask and descriptions 4 to 6 as they were, so a caller
 * that needs those must set them separately.
 */
package obvatia.bl.applicationaccess;

import java.sql.Date;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.DescriptionObject;

public class Dialogs extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public Dialogs() {
		super();
	}

	public Dialogs(long id) {
		this();
		setID(id);
	}

	private String code;
	private boolean demo;
	/**
	 * Kept apart from the demo flag; nothing here compares it with the current date or clears it
	 * when demo is false.
	 */
	private Date demoEndDate;
	private ReportServerCluster reportServerCluster;
	private boolean active;
	/**
	 * gridOnly and dialogOnly are independent flags, and nothing here stops both from being true
	 * at once.
	 */
	private boolean gridOnly;
	private boolean dialogOnly;
	/**
	 * The garment, orpack, container and residential-item scan flags are independent booleans,
	 * each false until set.
	 */
	private boolean garmentscan;
	private boolean orpackscan;
	private boolean containerscan;
	private boolean confPrintPreview;
	private boolean residentialItemScan;
	/**
	 * dialogType, reportType and defineUserInstructions are raw ints, and any value is stored
	 * without a check.
	 */
	private int dialogType;
	private int reportType;
	private int defineUserInstructions;
	private boolean flexFields;
	private boolean singleTask;

	/**
	 * The first of the descriptions loaded with the object (the user's language, else the laundry's), or null.
	 */
	public DescriptionObject getFirstDescription() {
		// The null and empty checks come first so that get(0) never runs on an empty list. The
		// list is fetched up to three times, and the cast throws ClassCastException if the first
		// entry is not a DescriptionObject.
		return getAllDescriptions() == null || getAllDescriptions().isEmpty() ? null : (DescriptionObject) getAllDescriptions().get(0);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public Date getDemoEndDate() {
		return demoEndDate;
	}

	public void setDemoEndDate(Date demoEndDate) {
		this.demoEndDate = demoEndDate;
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isGridOnly() {
		return gridOnly;
	}

	public void setGridOnly(boolean gridOnly) {
		this.gridOnly = gridOnly;
	}

	public boolean isDialogOnly() {
		return dialogOnly;
	}

	public void setDialogOnly(boolean dialogOnly) {
		this.dialogOnly = dialogOnly;
	}

	public boolean isGarmentscan() {
		return garmentscan;
	}

	public void setGarmentscan(boolean garmentscan) {
		this.garmentscan = garmentscan;
	}

	public boolean isOrpackscan() {
		return orpackscan;
	}

	public void setOrpackscan(boolean orpackscan) {
		this.orpackscan = orpackscan;
	}

	public boolean isContainerscan() {
		return containerscan;
	}

	public void setContainerscan(boolean containerscan) {
		this.containerscan = containerscan;
	}

	public boolean isConfPrintPreview() {
		return confPrintPreview;
	}

	public void setConfPrintPreview(boolean confPrintPreview) {
		this.confPrintPreview = confPrintPreview;
	}

	public boolean isResidentialItemScan() {
		return residentialItemScan;
	}

	public void setResidentialItemScan(boolean residentialItemScan) {
		this.residentialItemScan = residentialItemScan;
	}

	public int getDialogType() {
		return dialogType;
	}

	public void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public int getDefineUserInstructions() {
		return defineUserInstructions;
	}

	public void setDefineUserInstructions(int defineUserInstructions) {
		this.defineUserInstructions = defineUserInstructions;
	}

	public boolean isFlexFields() {
		return flexFields;
	}

	public void setFlexFields(boolean flexFields) {
		this.flexFields = flexFields;
	}

	public boolean isSingleTask() {
		return singleTask;
	}

	public void setSingleTask(boolean singleTask) {
		this.singleTask = singleTask;
	}

	/**
	 * Numbered descriptions beside the inherited one; setFields writes description2 from its nl
	 * argument and description3 from its ge argument.
	 */
	private String description2;
	private String description3;
	private String description4;
	private String description5;
	private String description6;

	public String getDescription2() {
		return description2;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	public String getDescription3() {
		return description3;
	}

	public void setDescription3(String description3) {
		this.description3 = description3;
	}

	public String getDescription4() {
		return description4;
	}

	public void setDescription4(String description4) {
		this.description4 = description4;
	}

	public String getDescription5() {
		return description5;
	}

	public void setDescription5(String description5) {
		this.description5 = description5;
	}

	public String getDescription6() {
		return description6;
	}

	public void setDescription6(String description6) {
		this.description6 = description6;
	}

	/**
	 * The dialog's own columns as the menu query reads them.
	 */
	public void setFields(String code, String enDescription, String nlDescription, String geDescription, boolean active, boolean dialogOnly,
			boolean gridOnly, boolean confPrintPreview, boolean containerscan, boolean orpackscan, boolean garmentscan,
			boolean residentialItemScan, long systemUserID, java.sql.Timestamp timestamp) {
		this.code = code;
		// The en description goes through the inherited setter rather than a field here, so
		// getFirstDescription and the numbered fields stay separate stores.
		setDescription(enDescription);
		this.description2 = nlDescription;
		this.description3 = geDescription;
		this.active = active;
		this.dialogOnly = dialogOnly;
		this.gridOnly = gridOnly;
		this.confPrintPreview = confPrintPreview;
		this.containerscan = containerscan;
		this.orpackscan = orpackscan;
		this.garmentscan = garmentscan;
		this.residentialItemScan = residentialItemScan;
		// System user and timestamp come from the caller's row and are stored through the
		// inherited setters, like the description.
		setSystemUserID(systemUserID);
		setTimestamp(timestamp);
	}

}
