/*
 * A persistent report definition that links a Dialogs object to an rpt file name. It keeps its
 * descriptions as the fields nlDescription, enDescription and geDescription.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class PredefinedReport extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public PredefinedReport() {
		super();
	}

	public PredefinedReport(long id) {
		this();
		setID(id);
	}

	private Dialogs dialogs;
	private String rptFileName;
	/**
	 * These are three plain string fields, not the per-language description list of
	 * PersistentObjectDesc that Menu and MenuItem use. Each one is set and read on its own.
	 */
	private String nlDescription;
	private String enDescription;
	private String geDescription;

	public Dialogs getDialogs() {
		return dialogs;
	}

	public void setDialogs(Dialogs dialogs) {
		this.dialogs = dialogs;
	}

	public String getRptFileName() {
		return rptFileName;
	}

	public void setRptFileName(String rptFileName) {
		this.rptFileName = rptFileName;
	}

	public void setNlDescription(String nlDescription) {
		this.nlDescription = nlDescription;
	}

	public void setEnDescription(String enDescription) {
		this.enDescription = enDescription;
	}

	public void setGeDescription(String geDescription) {
		this.geDescription = geDescription;
	}


	public String getNlDescription() {
		return nlDescription;
	}

	public String getEnDescription() {
		return enDescription;
	}

	public String getGeDescription() {
		return geDescription;
	}

}
