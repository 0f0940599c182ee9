/*
 * Persistent link between a Workstation and a UHF reader configuration, with a flag for whether
 * that workstation uses a filter. It only stores the three values.
 */
package obvatia.bl.uhf;

import obvatia.bl.applicationaccess.Workstation;

import obvatia.bl.PersistentObject;

public class WorkstationUHFReader extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WorkstationUHFReader() {
		super();
	}

	public WorkstationUHFReader(long id) {
		this();
		setID(id);
	}

	private UhfReaderConfiguration uhfReaderConfiguration;
	/**
	 * Only the flag is kept; no UHFTagFilter is referenced from this record.
	 */
	private boolean useFilter;
	private Workstation workstation;

	public UhfReaderConfiguration getUhfReaderConfiguration() {
		return uhfReaderConfiguration;
	}

	public void setUhfReaderConfiguration(UhfReaderConfiguration uhfReaderConfiguration) {
		this.uhfReaderConfiguration = uhfReaderConfiguration;
	}

	public boolean isUseFilter() {
		return useFilter;
	}

	public void setUseFilter(boolean useFilter) {
		this.useFilter = useFilter;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

}
