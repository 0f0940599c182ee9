package obvatia.bl.scan;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Groups of scan types that the scan procedures treat alike.
 */
public interface IScanTypes
{
	/**
	 * The scan types (2 outscan, 6 check point scan) whose screens check that the garment is
	 * processed in its own or its internal business unit; for these the scan info keeps the
	 * internal and invoice business units empty when the customer's activities name none.
	 */
	public static final List<Integer> CHECK_INTERNAL_BUSINESSUNIT = Collections.unmodifiableList(Arrays.asList(Integer.valueOf(2), Integer.valueOf(6)));
}
