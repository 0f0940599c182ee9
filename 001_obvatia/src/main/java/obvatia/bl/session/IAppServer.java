/*
 * Declares the calls one application server answers for its peers: storing license counts, reading
 * module lists, self tests and database checks, and the cluster work of starting or killing
 * scheduled plant processes, exchanging heart beats and claiming the master role.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.exceptions.WebServicesException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What one application server asks of another of its cluster (through the remote bridge): to
 * run or stop a scheduled process, its heart beat, the master role, its state.
 */
public interface IAppServer
{
	/**
	 * Two overloads: this one takes the caller's Transaction so the license write joins that work;
	 * the other takes no transaction.
	 */
	public void storeLicenses(long stl, long ftl, Transaction trans) throws Exception;

	public void storeLicenses(long stl, long ftl) throws Exception;

	public Map<String, Map<String, String>> retrieveModuleLists() throws ServerArchipelException;

	public void storeFixedInfoPredefinedReport() throws ServerArchipelException;

	public void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException;

	public int getServerSelfTestStatus() throws Exception;

	public void testDatabaseConnection() throws Exception;

	/**
	 * Returns an IHeartBeat, so the caller gets the peer's state straight after the start;
	 * startedFromClient marks a start requested from a client.
	 */
	public IHeartBeat startProcess(Timestamp startedTime, IPlantProcess pp, boolean startedFromClient) throws ServerArchipelException;

	/**
	 * Takes only the process id and, unlike startProcess, declares no checked exception.
	 */
	public IHeartBeat killProcess(long plantProcessId);

	/**
	 * The master passes its own heart beat and receives the slave's, so a single call carries
	 * state in both directions.
	 */
	public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat);

	/**
	 * True when this server took the master role for the given cluster id.
	 */
	public boolean tryToBecomeMaster(long clusterId);

	/**
	 * Declares Exception besides its subtypes, so callers must catch Exception in any case.
	 */
	public WebServiceResponse processWebServiceRequest(WebServiceRequest webServiceRequest) throws RemoteException, ServerArchipelException, Exception;
}
