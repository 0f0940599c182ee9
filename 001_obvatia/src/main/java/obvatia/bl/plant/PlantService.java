/*
 * Works out a plant's whole-hour offset from the server's time zone, writes it onto the plant,
 * then stores the plant through pdPlant inside the transaction the caller passes in.
 */
package obvatia.bl.plant;

import obvatia.bl.GenericService;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ServerArchipelException;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

/**
 * Work on plants inside the caller's transaction.
 */
@Service
public class PlantService extends GenericService
{
	private IPDPlant pdPlant;

	public PlantService()
	{
		super();
	}

	/**
	 * Stores the plant with the difference in hours between its time zone and the server's.
	 */
	public void updatePlant(Transaction trans, Plant plant) throws ServerArchipelException
	{
		TimeZone server = TimeZone.getDefault();
		// A null zone ID reuses the server zone, so the difference becomes 0; an ID
		// TimeZone.getTimeZone cannot parse yields GMT.
		TimeZone tz = (plant.getTimezone() == null) ? server : TimeZone.getTimeZone(plant.getTimezone());
		long now = System.currentTimeMillis();
		// Both offsets are taken at this instant, so daylight saving counts, and integer division
		// truncates: a UTC+5:30 plant on a UTC server gives 19800000 / 3600000 = 5.
		plant.setTimezoneHrsDiff((tz.getOffset(now) - server.getOffset(now)) / 3600000);
		pdPlant.store(trans, plant);
	}
}
