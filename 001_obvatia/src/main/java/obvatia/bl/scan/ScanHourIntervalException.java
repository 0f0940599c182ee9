/*
 * Checked exception with a message only; unlike ScanException it carries no extra fields for the
 * scan screens.
 */
package obvatia.bl.scan;

/**
 * An import of scans refused because the item already has scans within the hour interval that the
 * plant allows between two scans.
 */
public class ScanHourIntervalException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ScanHourIntervalException(String message)
	{
		super(message);
	}
}
