/*
 * Background thread that, every 30 seconds, re-stores a failover record for each plant process in
 * its list, tagging the record with this application server's ID, in one server transaction per
 * pass. addService writes a record at once and adds the process to the list. removeService drops
 * the process from the list and deletes its record. The list is guarded by a read-write lock: a
 * refresh pass holds the read lock, and add and remove take the write lock. run holds the monitor
 * except while waiting, so stopUpdate can set the stop flag only between passes. On exit, run
 * deletes every failover record of this server.
 */
package obvatia.loadbalancer;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDFailOverProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.DependencyInjector;
import obvatia.util.AbsThreadFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UpdateFailoverProcesses extends Thread implements IUpdateFailoverProcess {
    public static final int WAIT_MILLI_SECONDS = 30000;
    
    protected final ReentrantReadWriteLock executedProcessesLock = new ReentrantReadWriteLock();
    private ArrayList<IPlantProcess> executedProcesses = new ArrayList<IPlantProcess>();
 
    private final Object monitor = new Object();
    private boolean shouldStop = false;
    
	// injectable...
	private IPDFailOverProcess pdFailOverProcess;
    private ILoadBalancerAppServer loadBalancer;
    
    public UpdateFailoverProcesses(Session session) {
    	super(AbsThreadFactory.getInstance().getNextThreadNamePrefix() + " - LoadBalancer-UpdateFailoverProcesses");
    	DependencyInjector.injectDependencies(this);
    }
        
    public void run() {
    	synchronized (monitor) {
 	    	if (loadBalancer!=null && loadBalancer.isDebugEnabled()) {
 	    		loadBalancer.debug("UpdateFailoverProcesses-START");
 	    	}
 	    	
    		// The server ID is read once; every record this loop writes carries it, and the final
    		// cleanup uses it.
    		ApplicationServer currentApplicationServer = new ApplicationServer(AppServer.getInstance().getRegisteredDBObject().getID()) ;
    		try {
	    		while (!shouldStop) {
	    	        Transaction trans = null;
	    	        try {
	    	        	// The read lock is held for the whole pass, including database writes, so
	    	        	// addService and removeService block until the pass ends. An interrupt
	    	        	// here is logged by the outer catch, and the pass is skipped.
	    	        	executedProcessesLock.readLock().lockInterruptibly();
	    	            trans = TransactionManager.getInstance().getServerTransaction();
	    	            Iterator<IPlantProcess> it = executedProcesses.iterator();
	    	            while (!shouldStop && it.hasNext()) {
	    	            	IPlantProcess pp = it.next();
	    	                FailOverProcess fop = new FailOverProcess(pp.getID());
	    	                fop.setApplicationServer(currentApplicationServer);
	    	                try {
	    	                	// try to update, ignore any failure
	    	                	pdFailOverProcess.storeInfo(trans, fop);
	    	                } catch (Exception e) {
	    	                }
	    	            }
	    	            // A failure on one record is swallowed above, so the other records still
	    	            // commit together. A failing commit is only logged.
	    	            trans.commit(); 
	    	        } catch (Exception e) {
	    	    		if (this.loadBalancer != null) {
	    	    			this.loadBalancer.log(e);
	    	    		} else {
	    	    			ExceptionHandlerServer.handleWithLogOnly(e, "");
	    	    		}
	    	        } finally {
	    	            // The nested finally makes the read lock always unlock when it is held, even
	    	            // if releasing the transaction throws.
	    	            try {
	    	                TransactionManager.getInstance().releaseTransaction(trans);
					} finally {
	    	        	// lockInterruptibly may have thrown before the lock was taken; unlocking a
	    	        	// read lock not held would throw IllegalMonitorStateException.
	    	        	if (executedProcessesLock.getReadHoldCount() > 0) {
	    	        		executedProcessesLock.readLock().unlock();
	    	        	}
	    	            }
	    	        }
					try {
						if (!shouldStop) {
		    	    		// wait releases the monitor, which is what lets stopUpdate get in; its
		    	    		// notify ends the wait early. An interrupt or spurious wakeup just
		    	    		// starts the next pass sooner.
		    	    		monitor.wait(WAIT_MILLI_SECONDS);
						}
					} catch(InterruptedException ie) {
					}
	    		}
    		} finally {
    			// shutting down, remove all failover processes of this application server
    			removeAllFailOverProcesses(currentApplicationServer.getID());
    		}
	    	if (loadBalancer!=null && loadBalancer.isDebugEnabled()) {
	    		loadBalancer.debug("UpdateFailoverProcesses-END");
	    	}
    	}
    }

    /**
     * Only ServerArchipelException is caught; any other exception escapes and, since this runs in
     * run's finally, ends run without the END debug message.
     */
    private void removeAllFailOverProcesses(long currentApplicationServerId) {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            pdFailOverProcess.removeAllForApplicationServer(trans, currentApplicationServerId);
            trans.commit(); 
        } catch (ServerArchipelException e) {
    		if (this.loadBalancer != null) {
    			this.loadBalancer.log(e);
    		} else {
    			ExceptionHandlerServer.handleWithLogOnly(e, "");
    		}
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
     * On any create failure it falls back to store in the same transaction. If store also fails,
     * the commit is skipped and the error is logged.
     */
    private void createFailOverProcess(long plantProcessId) {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
            FailOverProcess fop = new FailOverProcess(plantProcessId);
            fop.setApplicationServer(new ApplicationServer(AppServer.getInstance().getRegisteredDBObject().getID()));
            try {
            	// try to create it, if that fails just store it...
            	pdFailOverProcess.create(trans, fop, false);
            } catch (Exception e) {
            	pdFailOverProcess.store(trans, fop, false);
            }
            trans.commit(); 
        } catch (Exception e) {
    		if (this.loadBalancer != null) {
    			this.loadBalancer.log(e);
    		} else {
    			ExceptionHandlerServer.handleWithLogOnly(e, "");
    		}
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Any failure is ignored silently, and the commit is skipped.
     */
    public void removeFailOverProcess(long plantProcessId) {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getServerTransaction();
    		// just try to remove it in case it was there, if it failed, ignore the error
        	pdFailOverProcess.remove(trans, plantProcessId, false);
            trans.commit(); 
        } catch (Exception e) {
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
	public void addService(IPlantProcess pp) {
        try {
	    	if (loadBalancer!=null && loadBalancer.isDebugEnabled()) {
	    		loadBalancer.debug("Add process " + pp.getID());
	    	}
	    	// initially create failover
        	createFailOverProcess(pp.getID());
        	// add to local list
        	executedProcessesLock.writeLock().lock();
        	// Removing then re-adding keeps a process that is equal by equals only once and moves
        	// it to the end of the list.
        	if (executedProcesses.contains(pp)) {
        		executedProcesses.remove(pp);
        	}
        	executedProcesses.add(pp);
        } finally {
        	executedProcessesLock.writeLock().unlock();
        }
	}

	public void stopUpdate() {
    	if (loadBalancer!=null && loadBalancer.isDebugEnabled()) {
    		loadBalancer.debug("UpdateFailoverProcesses-STOP");
    	}
		synchronized (monitor) {
			shouldStop = true;
			// This block can only run while run is waiting or not inside its monitor, so the flag
			// is never set in the middle of a pass.
			monitor.notify();
		}
	}

	public void removeService(IPlantProcess pp) {
    	if (loadBalancer!=null && loadBalancer.isDebugEnabled()) {
    		loadBalancer.debug("Remove process " + pp.getID());
    	}
    	try {
    		// List removal waits for any running pass to finish; after that no pass can re-store
    		// the record deleted below.
    		executedProcessesLock.writeLock().lock();
    		executedProcesses.remove(pp);
    	} finally {
    		executedProcessesLock.writeLock().unlock();
    		// The record is deleted after the write lock is released, so this database work does
    		// not block refresh passes, and it runs even if the list removal throws.
    		removeFailOverProcess(pp.getID());
    	}
	}

	/**
	 * When this is left null, errors go to ExceptionHandlerServer and debug output is skipped.
	 */
	public void setLoadBalancer(ILoadBalancerAppServer loadBalancerSlave) {
		this.loadBalancer = loadBalancerSlave;
	}
}
