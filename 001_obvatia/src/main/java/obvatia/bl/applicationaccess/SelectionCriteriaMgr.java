package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The selection criteria the users keep, through the generic load, store and delete calls.
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class SelectionCriteriaMgr extends GenericManager implements ISelectionCriteriaMgr
{
}
