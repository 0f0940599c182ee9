/*
 * Checked exception that carries, besides its message, optional context for the scan screens: a
 * box number, the garment's scan info, whether an hour interval rule caused it, a sorting string
 * and an active stock location. Only the message comes through the constructor; every extra is set
 * afterwards by the thrower, and any extra left unset stays 0, false or null.
 */
package obvatia.bl.scan;

/**
 * A scan that the scan procedures refuse. The message is shown to the user as it is; the other
 * fields tell the scan screens why the scan was refused, so that they can react to it.
 */
public class ScanException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int boxNumber;
	private UniqueItemScanInfo uiScanInfo;
	/**
	 * False unless the thrower sets it. It is separate from ScanHourIntervalException, which is
	 * its own exception type with no such fields.
	 */
	private boolean hoursIntervalException;
	private String sortingString;
	private ActiveStockLocation activeStockLocation;

	public ScanException(String message)
	{
		super(message);
	}

	public int getBoxNumber()
	{
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber)
	{
		this.boxNumber = boxNumber;
	}

	public UniqueItemScanInfo getUiScanInfo()
	{
		return uiScanInfo;
	}

	public void setUiScanInfo(UniqueItemScanInfo uiScanInfo)
	{
		this.uiScanInfo = uiScanInfo;
	}

	public boolean isHoursIntervalException()
	{
		return hoursIntervalException;
	}

	public void setHoursIntervalException(boolean hoursIntervalException)
	{
		this.hoursIntervalException = hoursIntervalException;
	}

	public String getSortingString()
	{
		return sortingString;
	}

	public void setSortingString(String sortingString)
	{
		this.sortingString = sortingString;
	}

	public ActiveStockLocation getActiveStockLocation()
	{
		return activeStockLocation;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation)
	{
		this.activeStockLocation = activeStockLocation;
	}
}
