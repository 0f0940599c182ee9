/*
 * Declares the manager calls used for UHF scanning: checking that the server is up, creating and
 * deleting multi-read scan batches, registering scanned unique items, reading concentrator
 * configuration and licence limits, and the plant data shown on monitoring screens, such as
 * workstations per transaction type and production process buffers grouped by an integer key.
 */
package obvatia.bl.uhf;

import java.util.List;
import java.util.Map;
import java.util.Set;
import obvatia.bl.IGenericManager;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.uhf.ConcentratorConfigurationDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.LicenseCheckerUHFConcentratorDTO;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.ProductionProcessBufferDTO;
import obvatia.dto.uhf.UhfDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ServerArchipelException;

public interface IUhfMgr extends IGenericManager {

	public boolean serverIsUpAndRunning() throws ServerArchipelException;

	public MultiReadScanBatch createMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException;

	public void deleteMultiReadScanBatch(UhfDTO uhfDTO, MultiReadScanBatch batch) throws ServerArchipelException;

	/**
	 * Items come as a Set, so an item read twice within one call counts once, as far as
	 * UniqueItemDTO defines equality.
	 */
	public void registerScannedItems(UhfDTO uhfDTO, long batch, int subatch, Set<UniqueItemDTO> itemsScanned) throws ServerArchipelException;

	public Map<TransactionType, List<MonitorWorkstationDTO>> getWorkstationsForTransactionTypes(long plantID) throws ServerArchipelException;

	public Plant getPlantByCode(String plantCode) throws ServerArchipelException;

	/**
	 * The one status is applied to every configuration in the map, which is keyed by a long id.
	 */
	public void updateStatusForUnattendedUhfReaderConfiguration(Map<Long, UhfDTO> uhfReaderConfigurations, int status) throws ServerArchipelException;

	public ConcentratorConfigurationDTO getConcentratorConfiguration(String concentratorCode) throws ServerArchipelException;

	public LicenseCheckerUHFConcentratorDTO getConcentratorLicenseExceedingInfo(UhfDTO uhfDTO, String plantCode) throws ServerArchipelException;

	public int getNumberOfHoursForGraphDisplay(long plantID) throws ServerArchipelException;

	public Map<Integer, List<ProductionProcessBufferDTO>> findProductionProcessBuffersPerPlant(long plantID, FilterOptionsMonitorSelectionDTO filterOptions) throws ServerArchipelException;

}
