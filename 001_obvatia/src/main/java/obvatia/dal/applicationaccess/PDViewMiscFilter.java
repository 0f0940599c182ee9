/*
 * Binds the saved-view child persistence of PDGridViewChild to table VIEWMISCFILTER; all other
 * behaviour is inherited unchanged.
 */
package obvatia.dal.applicationaccess;

import org.springframework.stereotype.Repository;

/**
 * The other filter settings of a saved grid view: the rows of VIEWMISCFILTER (see PDGridViewChild).
 */
@Repository
public class PDViewMiscFilter extends PDGridViewChild implements IPDViewMiscFilter
{
	public PDViewMiscFilter()
	{
		super("VIEWMISCFILTER");
	}
}
