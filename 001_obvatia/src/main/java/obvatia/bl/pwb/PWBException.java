package obvatia.bl.pwb;

public class PWBException extends Exception {

	private static final long serialVersionUID = 1L;

	private URIScanInfo uriScanInfo;

	public URIScanInfo getURIScanInfo() {
		return uriScanInfo;
	}

	public void setURIScanInfo(URIScanInfo uriScanInfo) {
		this.uriScanInfo = uriScanInfo;
	}

}
