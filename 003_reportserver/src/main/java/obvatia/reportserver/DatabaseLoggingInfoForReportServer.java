package obvatia.reportserver;

import obvatia.bl.session.DatabaseLoggingInfoCommon;
import obvatia.bl.session.IDatabaseLoggingInfo;
import obvatia.util.ExceptionHandler;
import obvatia.util.MessageQueueThread;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class DatabaseLoggingInfoForReportServer extends DatabaseLoggingInfoCommon
{
	/**
	 * Lazily creates the shared instance; the check is unsynchronized, so concurrent first calls
	 * can each build one.
	 */
	public static IDatabaseLoggingInfo getInstance() {
		if(instance == null) {
			instance = new DatabaseLoggingInfoForReportServer();
		}
 
		return instance;
	}
	
	public void updateConnectionInfoForReportServer(Connection conn, String reportFileName, boolean isClientInfo, String systemUserName, String workstationCode, String businessUnitCode, String appSrvHostName, String appSrvPortNumber, String partOfStackTrace, String rptServerHostName, String rptServerPortNumber )
	{
		// Client calls identify the user, station and business unit and record the stack excerpt
		// as client info; server calls identify the application server and record the report file
		// name instead.
		String clientIdentifier = (isClientInfo?"USER: "+systemUserName+" STATION: "+workstationCode+" BU: "+businessUnitCode:"SERVER: "+appSrvHostName+":"+appSrvPortNumber);
		String clientInfo = (isClientInfo?partOfStackTrace:reportFileName);
		String actionName = (isClientInfo?reportFileName:appSrvHostName+":"+appSrvPortNumber);
		String moduleName = "ABSSoluteRep@"+rptServerHostName+":"+rptServerPortNumber;
		
		updateConnectionInfo( conn, ExceptionHandler.getErrorLog(), clientIdentifier, moduleName, actionName, clientInfo);
	}

	public void updateConnectionInfo(Connection conn, MessageQueueThread errorLog, String clientIdentifier, String moduleName, String actionName,String clientInfo)
	{
		PreparedStatement ps = null;

		try
		{
			ps = conn.prepareCall( " BEGIN       DBMS_SESSION.SET_IDENTIFIER(?);       DBMS_APPLICATION_INFO.SET_MODULE(?, ?);       DBMS_APPLICATION_INFO.SET_CLIENT_INFO(?);  END; " );

			// Parameter order must match the placeholders: identifier, module, action, client
			// info.
			int idx = 1;

			// Truncate values to the Oracle session info column sizes
			ps.setString( idx++, clientIdentifier != null && clientIdentifier.length() > 64 ? clientIdentifier.substring( 0, 64 ) : clientIdentifier );
			ps.setString( idx++, moduleName != null && moduleName.length() > 48 ? moduleName.substring( 0, 48 ) : moduleName );
			ps.setString( idx++, actionName != null && actionName.length() > 32 ? actionName.substring( 0, 32 ) : actionName );
			ps.setString( idx++, clientInfo != null && clientInfo.length() > 64 ? clientInfo.substring( 0, 64 ) : clientInfo );
			
			ps.execute();
		}
		catch ( Exception ex )
		{
			if ( errorLog != null )
				errorLog.add( "", "Error Updating DB Connection Info!", "", ex );
		}
		finally
		{
			try
			{
				if ( ps != null )
					ps.close();
			}
			catch ( Exception ex )
			{
				if ( errorLog != null )
					errorLog.add( "", "", "", ex );
			}
		}
	}
}
