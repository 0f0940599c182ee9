/*
 * Binds the saved-view child persistence of PDGridViewChild to table VIEWCOLUMN; all other
 * behaviour is inherited unchanged.
 */
package obvatia.dal.applicationaccess;

import org.springframework.stereotype.Repository;

/**
 * The columns (which, in which order and width) of a saved grid view: the rows of VIEWCOLUMN (see PDGridViewChild).
 */
@Repository
public class PDViewColumn extends PDGridViewChild implements IPDViewColumn
{
	public PDViewColumn()
	{
		super("VIEWCOLUMN");
	}
}
