/*
 * Each public exchange first resolves the plant code through checkPlant. It then returns a newly
 * constructed result object, or, for uploads, 1 when an upload is given and 0 for null. Several
 * later versions hand on to an earlier method. checkPlant has two forms: one runs in the caller's
 * transaction, the other takes a session transaction of its own and always releases it. A failed
 * check throws ServerArchipelException before any result is made.
 */
package obvatia.bl.delivery;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.ContainerStruct;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownloadReturnParam;
import obvatia.bl.webservice.LinenAssist.PlantStruct;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ServerArchipelException;

/**
 * The exchange with the Linen Assistant hand-held (PDA) and the cart assistant: the fixed
 * information it downloads and the counts it uploads, in the versions of the interface. Every
 * exchange first checks the plant the hand-held names; an unknown plant is refused.
 */
public class LinenAssistantPDA extends MethodObject {

	private static final Logger logger = Logger.getLogger(LinenAssistantPDA.class);

	private final Session session;

	private IPDPlant pdPlant;

	public LinenAssistantPDA(Session session) {
		super();
		this.session = session;
	}

	/** The plant of the code, in the transaction; refused when there is none. */
	private Plant checkPlant(Transaction trans, String plantCode, String pdaCode, String version) throws ServerArchipelException {
		Plant plant = pdPlant.getPlantByCode(trans, plantCode);
		if (plant == null) {
			// The message names the PDA and the version. For the cart assistant calls, pdaCode is
			// null and shows as "null".
			throw new ServerArchipelException("Unknown plant " + plantCode + " (PDA " + pdaCode + ", version " + version + ")");
		}
		// Every accepted exchange leaves one info line.
		logger.info("Linen Assistant exchange: plant " + plantCode + ", PDA " + pdaCode + ", version " + version);
		return plant;
	}

	/**
	 * Only reads, so the transaction is neither committed nor rolled back. The finally block
	 * releases it also when the plant is unknown.
	 */
	private Plant checkPlant(String plantCode, String pdaCode, String version) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			return checkPlant(trans, plantCode, pdaCode, version);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public LinenAssistantDownloadReturnParam exportData(String plantCode, String pdaCode, String version) throws ServerArchipelException {
		checkPlant(plantCode, pdaCode, version);
		return new LinenAssistantDownloadReturnParam();
	}

	public long importData(String plantCode, String pdaCode, String version, UploadInfoParam uploadInfo) throws ServerArchipelException {
		checkPlant(plantCode, pdaCode, version);
		// 1 when an upload is given, 0 for null.
		return uploadInfo == null ? 0 : 1;
	}

	public long importData2(String plantCode, String pdaCode, String version, String confirmYN, UploadInfoParam uploadInfo) throws ServerArchipelException {
		// Same check and result as importData, in a transaction of its own.
		return importData(plantCode, pdaCode, version, uploadInfo);
	}

	public LinenAssistantDownload exportData3(String plantCode, String pdaCode, String version) throws ServerArchipelException {
		checkPlant(plantCode, pdaCode, version);
		return new LinenAssistantDownload();
	}

	/**
	 * Runs the check in the caller's transaction, which the caller keeps owning: it is neither
	 * committed nor released here.
	 */
	public LinenAssistantDownload exportData4(String plantCode, String pdaCode, String version, Transaction trans) throws ServerArchipelException {
		checkPlant(trans, plantCode, pdaCode, version);
		return new LinenAssistantDownload();
	}

	public LinenAssistantDownload exportData5(String plantCode, String pdaCode, String version, Transaction trans) throws ServerArchipelException {
		// Same as exportData4.
		return exportData4(plantCode, pdaCode, version, trans);
	}

	public long importData3(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo) throws ServerArchipelException {
		checkPlant(plantCode, pdaCode, version);
		// Checked in a transaction of its own, like importData; 1 for a given upload, 0 for null.
		return uploadInfo == null ? 0 : 1;
	}

	public long importData4(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo, Transaction trans)
			throws ServerArchipelException {
		checkPlant(trans, plantCode, pdaCode, version);
		return uploadInfo == null ? 0 : 1;
	}

	public long importData5(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo, Transaction trans)
			throws ServerArchipelException {
		// Same as importData4, in the caller's transaction.
		return importData4(plantCode, pdaCode, version, confirmYN, uploadInfo, trans);
	}

	/** The cart assistant's connection test: the plant it names, when known. */
	public PlantStruct exchangeCartAssistTestConnection(String plantCode, String version) throws ServerArchipelException {
		// Cart assistant calls name no PDA, so pdaCode is null.
		checkPlant(plantCode, null, version);
		return new PlantStruct();
	}

	public ContainerStruct getContainerStockInfo(String plantCode, String containerIDCode, int countDayID, String version) throws ServerArchipelException {
		checkPlant(plantCode, null, version);
		return new ContainerStruct();
	}

	/**
	 * No plant code is passed, so this is the one exchange without a plant check.
	 */
	public ContainerStruct processContainerCounts(InputProcessContainer processContainer) throws ServerArchipelException {
		return new ContainerStruct();
	}
}
