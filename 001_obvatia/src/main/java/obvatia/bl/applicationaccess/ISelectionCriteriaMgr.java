package obvatia.bl.applicationaccess;

import obvatia.bl.IGenericManager;

/**
 * The manager of the selection criteria the users keep for their screens.
 */
public interface ISelectionCriteriaMgr extends IGenericManager
{
}
