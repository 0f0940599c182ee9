/*
 * Lets a client program fill in and check its version against the server's, and report failures
 * either to the log only or with a choice to exit when it finishes.
 */
package obvatia.bl;

import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * A client program whose version is checked against the server's, again after a reconnect.
 */
public interface IVersionCheckEnabled
{
	void fillAndCheckVersion() throws ABSUtil.WrongClassPathOrder, InvalidVersionException, ServerArchipelException;

	void handleWithLogOnly(Exception e, String message);

	void handleException(Exception e, boolean logOnly, boolean exitOnFinally);
}
