package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.IPersistenceDelegate;

/** The sorting methods of the LTX sorter (table LTXSORTINGMETHOD). */
public interface IPDLTXSortingMethod extends IPersistenceDelegate<LTXSortingMethod> {
}
