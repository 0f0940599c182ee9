/*
 * Client-side thread that every five seconds asks the remote report server manager for this
 * identifier's update and passes it to the FrameReportServer. When the server does not yet know
 * the identifier it is registered and that round delivers nothing; later rounds carry only log
 * entries not yet delivered. Connection failures become a state code on a locally created elements
 * object, so the frame still gets a state update.
 */
package obvatia.reportserver.callback;

import obvatia.reportserver.FrameReportServer;
import obvatia.reportserver.IReportServerMgr;
import obvatia.reportserver.MainUI;
import obvatia.util.ExceptionHandler;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

public class CallbackThread extends Thread {

    private FrameReportServer frameReportServer;
    private String identifier;


    public CallbackThread(String identifier, FrameReportServer frameReportServer) {
        this.identifier = identifier;
        this.frameReportServer = frameReportServer;
    }

    public void run() {
        boolean shouldContinue = true;
        while (shouldContinue) {
        	// This default object, with state 5 unless a catch changes it, is what the frame
        	// receives when the remote call fails.
        	ICallbackObjectReportServerElements callbackObjectReportServerElements = new CallbackObjectReportServerElements();
            try {
                callbackObjectReportServerElements = getRemoteCallbackObjectReportServerElements(this.identifier);
            } catch (ServiceUnavailableException e) {
            	
            	// ServiceUnavailableException is a NamingException, so it has to be caught before
            	// the general NamingException clause.
            	MainUI.setReportServerManager(null);
            	callbackObjectReportServerElements.setReportServerState(5);                
            } catch (NamingException nameError) {
            	
            	// Other naming errors report state 2 and keep the manager reference.
            	callbackObjectReportServerElements.setReportServerState(2);                
            } catch (RemoteException e) {
            	ExceptionHandler.addToLog(e.getMessage());
            	
            	MainUI.setReportServerManager(null);
            	callbackObjectReportServerElements.setReportServerState(5);                
            } catch (NotBoundException e) {
            	ExceptionHandler.addToLog(e.getMessage());
            	
            	MainUI.setReportServerManager(null);
            	callbackObjectReportServerElements.setReportServerState(5);                
            } catch (MalformedURLException e) {
            	ExceptionHandler.addToLog(e.getMessage());
            	
            	MainUI.setReportServerManager(null);
            	callbackObjectReportServerElements.setReportServerState(5);                
           	} finally{
        	 
        	 	try {
           			// Runs after success and failure alike; a null update, as returned right after
           			// registration, is skipped by synchronizeWithRemote, and an error here or
           			// during the sleep is only logged so polling goes on.
           			synchronizeWithRemote(callbackObjectReportServerElements);
           			Thread.sleep(5000);
           		} catch (Exception e) {
           			ExceptionHandler.addToLog(e.getMessage());
           		}
        	}
        }
    }

    /**
     * Returns null when the identifier is not registered yet, after registering it so the next
     * poll finds it.
     */
    private ICallbackObjectReportServerElements getRemoteCallbackObjectReportServerElements(String identifier) throws RemoteException, NamingException, NotBoundException, MalformedURLException {
        IReportServerMgr reportServerMgr = MainUI.getReportServerManager();
        ICallbackObjectReportServerElements callbackObjectReportServerUpdate = reportServerMgr.getCallbackManager().getCallbackObjectReportServerElements(identifier);
        if (callbackObjectReportServerUpdate == null) {
        	reportServerMgr.getCallbackManager().addCallbackObjectReportServer(identifier);
        }
        return callbackObjectReportServerUpdate;
    }


    private synchronized void synchronizeWithRemote(ICallbackObjectReportServerElements remoteCallbackObjectReportServer) throws RemoteException {
        if (remoteCallbackObjectReportServer == null) {
            return;
        }
        
        frameReportServer.processCallbackObjectsServerElements(remoteCallbackObjectReportServer);
    }
}
