package obvatia.reportserver;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.EngineFactoryImpl;

import java.sql.Connection;
import java.util.Properties;

public class ABSEngineFactory extends EngineFactoryImpl
{
    /**
     * This method returns a report engine configured by a
     * property. During this initialisation the report will be loaded.
     * The implementation can set the given connection to the engine or
     * to the subreports or
     * make some other initialisations with this engine or the given properties.
     * @param requestProp the propertie list
     * @return a new report engine instance
     * @throws ReportException if the engine not created
     */
    @Override
    public Engine createEngine(final Properties requestProp) throws ReportException
    {
        Connection[] connSubs = null;
        Connection conn = null;
        Engine mainEngine = null;
        
        // Engine creation is serialized across all factory instances, so connection handout and
        // the shared server properties are never touched by two requests at once.
        synchronized(ABSEngineFactory.class)
        {
        	try {
	   			String report = Utils.getReportPath(RptServerUtils.extractRptName( requestProp.getProperty("report") ));
	   			if(report==null)
	   				throw new NullPointerException("Report not found !");
	
	   			// The resolved path replaces the request's report name before the base factory
	   			// loads the report.
	   			requestProp.put("report", report);
	   			mainEngine = super.createEngine(requestProp);
	            
	        	conn = MainReportServer.getInstance().getDatabaseConnection();
	    		if(conn==null)
	    			throw new NullPointerException("Cannot connect database !");
        		mainEngine.setConnection( conn );
	
        		MainReportServer.getInstance().loadProperties();
        		ReportListener.setEnginePropertiesFromRequest( mainEngine, requestProp, ReportListener.getReportServerUI() );
                // Set connections for subreports
    			int subReportCount = mainEngine.getSubReportCount();
                if ( subReportCount > 0 )
                {
                	connSubs = new Connection[ subReportCount ];
                    for ( int i = 0; i < subReportCount; i++ )
                    {
                        Engine subEngine = mainEngine.getSubReport( i );
            			// Each subreport gets its own database connection rather than sharing the
            			// main one.
            			connSubs[ i ] = MainReportServer.getInstance().getDatabaseConnection();
            			if(connSubs[ i ]==null)
            				throw new NullPointerException( i + " Cannot connect database !");
                		subEngine.setConnection( connSubs[ i ] );

                		// IMPORTANT!!!
                		// Release all connections after done.
                		subEngine.setConnectionCloseOnFinishing(true);
                		
                		ReportListener.enableBindVariablesUsage(subEngine);
                		
                        ReportListener.updateConnectionInfo( subEngine, requestProp );
                		// Also marks the main engine to close its connection; this only happens
                		// inside the loop, so a report without subreports never sets it here.
                		mainEngine.setConnectionCloseOnFinishing(true);
                    }
                }
        	}
        	catch(RuntimeException npe) {
        		try {
       				if(conn!=null) conn.close();
       				if(connSubs!=null && connSubs.length>0) {
       					for(int i=0;i<connSubs.length;i++) {
       						if(connSubs[i]!=null) connSubs[i].close();
       					}
       				}
        		}
        		catch(Exception ex) {
        			ex.printStackTrace();
        		}
        		throw(npe);
        	}
        }
        
        return( mainEngine );
    }
}
