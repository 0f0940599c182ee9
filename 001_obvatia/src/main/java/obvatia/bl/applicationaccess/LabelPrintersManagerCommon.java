/*
 * Builds label file names from the values it is given. It keeps no state, so any instance gives
 * the same names, and it can be sent as Serializable.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

/**
 * What the label printing of the server and of the stations share: the names of the files the
 * label lines are written to.
 */
public class LabelPrintersManagerCommon implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The file the label lines of a server (host and port) go to, per generate mode of the
	 * printer, label type (1 garment, 2 residential item, 3 OR pack) and station; so no two
	 * servers or stations write into the same file.
	 */
	public String getLabelsFileName(String hostName, int portNumber, int generatePrintFile, int labelType, String stationNumber) {
		StringBuilder name = new StringBuilder("Labels_");
		name.append(hostName).append('_').append(portNumber).append('_').append(generatePrintFile).append('_').append(labelType);
		// A null or blank station adds no part. For example, host srv1, port 8080, mode 1 and type
		// 2 give Labels_srv1_8080_1_2.txt, and station ' 07 ' gives Labels_srv1_8080_1_2_07.txt.
		if (stationNumber != null && stationNumber.trim().length() > 0) {
			name.append('_').append(stationNumber.trim());
		}
		return name.append(".txt").toString();
	}
}
