package obvatia.reportserver;

import java.rmi.Remote;

/**
 * The report server as the registry hands it out.
 */
public interface IReportServer extends Remote
{
}
