/*
 * Holds a last scan timestamp and a previous and current production-process buffer for one
 * persisted item, exposing them through getters only; nothing in the class assigns the three
 * fields, so they stay null until set from outside it.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.dto.uhf.ProductionProcessBufferDTO;

public class UniqueItemBufferInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Timestamp lastScanTimestamp;
	private ProductionProcessBufferDTO prevProductionProcessBuffer;
	private ProductionProcessBufferDTO productionProcessBuffer;

	public UniqueItemBufferInfo()
	{
		super();
	}

	public UniqueItemBufferInfo(long id)
	{
		super(id);
	}

	public Timestamp getLastScanTimestamp()
	{
		return lastScanTimestamp;
	}

	public ProductionProcessBufferDTO getPrevProductionProcessBuffer()
	{
		return prevProductionProcessBuffer;
	}

	public ProductionProcessBufferDTO getProductionProcessBuffer()
	{
		return productionProcessBuffer;
	}
}
