/*
 * Binds the saved-view child persistence of PDGridViewChild to table VIEWFILTER; everything else
 * is inherited.
 */
package obvatia.dal.applicationaccess;

import org.springframework.stereotype.Repository;

/**
 * The filters of a saved grid view: the rows of VIEWFILTER (see PDGridViewChild).
 */
@Repository
public class PDViewFilter extends PDGridViewChild implements IPDViewFilter
{
	public PDViewFilter()
	{
		super("VIEWFILTER");
	}
}
