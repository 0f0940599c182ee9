/*
 * Messages are added while a run goes on, and end closes the log. Each of these calls can throw
 * ServerArchipelException.
 */
package obvatia.bl.applicationaccess;

import obvatia.exceptions.ServerArchipelException;

/**
 * A log that a scheduled process writes its messages to.
 */
public interface IScheduledProcessLogFile {

	public void addMessageLine(String message) throws ServerArchipelException;

	public void addMessageLinePlusNewLine(String message) throws ServerArchipelException;

	public void end() throws ServerArchipelException;

}
