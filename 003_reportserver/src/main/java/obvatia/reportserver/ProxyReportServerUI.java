package obvatia.reportserver;

import obvatia.reportserver.callback.CallbackStorage;

import java.rmi.RemoteException;

/**
 *	proxy which forwards calls to the report server UI.
 *	The UI is dropped when a remote call fails.
 *
 */
public class ProxyReportServerUI implements IReportServerUI
{

    /**
     * Becomes null after the first RemoteException and is never set again, so from then on calls
     * are dropped silently.
     */
    IReportServerUI reportServerUI;

    public void print()
    {
        System.out.println("reportServerUI=" + (reportServerUI == null));
    }

    /** constructor
     *   @param IReportServerUI reportServerUI the UI to forward calls to.
     */
    public ProxyReportServerUI(IReportServerUI reportServerUI)
    {
        this.reportServerUI = reportServerUI;
    }


	/**
	 *	Set the corresponding communication info to the JFrame title.
	 *	@param String hostName
	 *	@param int 	  portNumber 
	 *	@param String dbSID	
	 *	@param String dbUser		
	 *			 	
	 */
	public void setTitle(String hostName, int portNumber, String dbSID, String dbUser){
		if (null == reportServerUI) return;
	
		try{
			reportServerUI.setTitle(hostName, portNumber,dbSID,dbUser);
		} catch (RemoteException ex)
		{
			// A failed remote call detaches the UI for good, so later calls stop trying to reach
			// an unreachable console.
			reportServerUI = null;		
		}
	}

    public void addMessage(String msg)
    {
        // Each message is stored in the callback log before the UI check, so it is kept even when
        // no UI is attached.
        CallbackStorage.getInstance().addLogEntry(msg);

        if (null == reportServerUI) return;

        try
        {
        	reportServerUI.addMessage(msg);
        } catch (RemoteException ex)
        {
        	reportServerUI = null;
        }
    }

    public void showState(int state)
    {
        if (null == reportServerUI) return;

        try
        {
            reportServerUI .showState(state);
        } catch (RemoteException ex)
        {
        	reportServerUI = null;
        }
    }

    public boolean hasGUIconsole()
    {
        // Reports false once a remote failure has dropped the UI, and also when null was passed to
        // the constructor.
        return (reportServerUI!=null);
    }



}
