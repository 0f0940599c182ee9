/*
 * Describes a scan flag by a code and a response text on top of a described persistent object; the
 * id constructor assigns the ID after the default setup.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.DescriptionObject;

public class ResidentialScanFlag extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public ResidentialScanFlag() {
		super();
	}

	public ResidentialScanFlag(long id) {
		this();
		setID(id);
	}

	private String code;
	private String flagResponse;

	public void setCode(String code) {
		this.code = code;
	}

	public void setFlagResponse(String flagResponse) {
		this.flagResponse = flagResponse;
	}

}
