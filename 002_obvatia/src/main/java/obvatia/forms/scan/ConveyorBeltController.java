/*
 * Drives up to two conveyor-belt valves by switching general-purpose output ports on an RFID
 * reader field. Callers add timed open or close events for each valve to a queue. That valve's
 * worker thread takes the events in order, sleeps until each event's timestamp and then switches
 * its port. Events added before the thread starts wait in the queue. isProcessFinished reports
 * when both queues are empty and no event is being handled. closeValveThreads stops the workers
 * after they drain their queues and apply a final close.
 */
package obvatia.forms.scan;

import obvatia.scan.JIDCodeField;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ConveyorBeltController {

    public static final int VALVE1 = 1;
    public static final int VALVE2 = 2;
    public static final boolean OPEN_VALVE = true;
    public static final boolean CLOSE_VALVE = false;

    /**
     * The queues are created with the controller and outlive the threads, so events added before a
     * thread starts are kept; each queue also serves as its thread's monitor for wait and notify.
     */
    private LinkedList<MultiReadStackEvent> valve1Queue = new LinkedList<>();
    private LinkedList<MultiReadStackEvent> valve2Queue = new LinkedList<>();

    private ValveThread valve1;
    private ValveThread valve2;

    /**
     * Valve numbers other than VALVE1 and VALVE2 are ignored; valvePort is the output port that
     * the thread switches.
     */
    public void createAndStartValveThread(int valve, JIDCodeField idCodeFieldRFID, int valvePort) {
        switch (valve) {
            case VALVE1:
                valve1 = new ValveThread(idCodeFieldRFID, valve1Queue, valvePort);
                valve1.start();
                break;
            case VALVE2:
                valve2 = new ValveThread(idCodeFieldRFID, valve2Queue, valvePort);
                valve2.start();
                break;
        }
    }

    /**
     * Returns false when the thread for that valve has not been started or has been cleared by
     * closeValveThreads.
     */
    public boolean isValveOpened(int valve) {
        switch (valve) {
            case VALVE1:
                return (valve1 != null) ? valve1.isOpened() : false;
            case VALVE2:
                return (valve2 != null) ? valve2.isOpened() : false;
            default:
                return false;
        }
    }

    /**
     * Finished means both queues are empty and neither thread is between taking an event and
     * completing it; a thread sleeping until an event's time counts as unfinished.
     */
    public boolean isProcessFinished() {
        boolean finished = true;
        if (valve1Queue.size() > 0 || (valve2Queue.size() > 0)) {
            finished = false;
        }

        if (valve1 != null && !valve1.isProcessFinished()) {
            finished = false;
        }

        if (valve2 != null && !valve2.isProcessFinished()) {
            finished = false;
        }

        return finished;
    }

    /**
     * The stop flag is set before the close event is queued: the event wakes a thread blocked in
     * wait, and because stopping is already true the close is applied even though its timestamp
     * has just passed. join then returns once the queue has been drained.
     */
    public void closeValveThreads() {
        if (valve1 != null) {
            valve1.stopThread();
            addItemToValve1(CLOSE_VALVE, System.currentTimeMillis());
            try {
                valve1.join();
            } catch(InterruptedException ex) {
                ;
            }
            valve1 = null;
        }

        if (valve2 != null) {
            valve2.stopThread();
            addItemToValve2(CLOSE_VALVE, System.currentTimeMillis());
            try {
                valve2.join();
            } catch(InterruptedException ex) {
                ;
            }

            valve2 = null;
        }
    }

    public void addItemToValve1(boolean open, long timestamp) {
        if (valve1Queue == null) {
            return;
        }

        // Events are handled strictly in insertion order: if one due in 5 s is queued ahead of one
        // due in 1 s, the thread sleeps 5 s and the second is then already late and dropped.
        synchronized (valve1Queue) {
            System.out.println("Added item to valve 1 " + new Date(timestamp)); // NOI18N
            valve1Queue.addLast(new MultiReadStackEvent(open, timestamp));
            valve1Queue.notifyAll();
        }
    }

    public void addItemToValve2(boolean open, long timestamp) {
        if (valve2Queue == null) {
            return;
        }

        synchronized (valve2Queue) {
            System.out.println("Added item to valve 2 " + new Date(timestamp)); // NOI18N
            valve2Queue.addLast(new MultiReadStackEvent(open, timestamp));
            valve2Queue.notifyAll();
        }
    }

    private static class ValveThread extends Thread {

        private LinkedList<MultiReadStackEvent> valveQueue;
        private boolean shouldStop;
        /**
         * Holds the single port because setGPOState takes a list of ports.
         */
        private final List<Integer> portList;
        private JIDCodeField idCodeFieldRFID;
        private boolean opened;
        private MultiReadStackEvent lastEvent;

        public ValveThread(JIDCodeField idCodeFieldRFID, LinkedList<MultiReadStackEvent> valveQueue, int valvePort) {
            super("ABS-MultiRead-ValveThread"); // $NON-NLS-1$
            this.valveQueue = valveQueue;
            portList = new ArrayList<>();
            portList.add(valvePort);
            this.idCodeFieldRFID = idCodeFieldRFID;
        }

        /**
         * Returns the head event at once when one is queued; otherwise waits once, unless
         * stopping, and returns null, leaving the retry to the loop in run so every wake-up is
         * followed by a fresh check.
         */
        public MultiReadStackEvent releaseEvent() throws InterruptedException {
            synchronized(valveQueue) {
                if (valveQueue.size() > 0) {
                    MultiReadStackEvent evt = valveQueue.getFirst();
                    valveQueue.removeFirst();
                    valveQueue.notifyAll();
                    return evt;
                }

                if (!shouldStop) {
                    valveQueue.wait();
                }
            }

            return null;
        }

        private void openValve() {
            System.out.println("Opened valve at " + new Date().toString()); // NOI18N
            idCodeFieldRFID.setGPOState(portList, true);
            System.out.println("Finished opening valve at " + new Date().toString()); // NOI18N

            ExceptionHandler.addToLog("Opened valve at " + new Date().toString()); // NOI18N
        }

        private void closeValve() {
            System.out.println("Closed valve at " + new Date().toString()); // NOI18N
            idCodeFieldRFID.setGPOState(portList, false);
            System.out.println("Finished closing valve at " + new Date().toString()); // NOI18N

            ExceptionHandler.addToLog("Closed valve at " + new Date().toString()); // NOI18N
        }

        public void stopThread() {
            shouldStop = true;
        }

        public void setOpened(boolean opened) {
            this.opened = opened;
        }

        public boolean isOpened() {
            return opened;
        }

        /**
         * lastEvent is set while an event is being handled and cleared once it is done.
         */
        public boolean isProcessFinished() {
            return (lastEvent == null);
        }

        public void run() {
            try {
                // The loop keeps running after stopThread until the queue is empty, so events
                // queued before shutdown are still handled.
                do {
                    MultiReadStackEvent evt = releaseEvent();
                    lastEvent = evt;
                    if (evt != null) {
                        System.out.println("Event READ " + evt.isOpen() + " +++ " + (System.currentTimeMillis() - evt.getTimestamp()) + " " + new Date().toString()); // NOI18N

                        // timeDiff is positive for a future event: a timestamp 1500 ms ahead gives
                        // a 1500 ms sleep before switching. A past timestamp is applied only for a
                        // close during shutdown; otherwise the event is logged and dropped.
                        long timeDiff = evt.getTimestamp() - System.currentTimeMillis();
                        if (timeDiff >= 0 || (shouldStop && !evt.isOpen())) {
                            if (timeDiff > 0) {
                                sleep(timeDiff);
                            }

                            // Opening acts only on a closed valve; every other case goes to the
                            // else branch, which closes an opened valve, including an open event
                            // arriving while the valve is already open.
                            if (evt.isOpen() && !isOpened()) {
                                openValve();
                                setOpened(true);
                            } else {
                                if (isOpened()) {
                                    closeValve();
                                    setOpened(false);
                                }
                            }
                        } else {
                            System.out.println("The time of validation was longer then expected. The item arrived at the valve too early.(" + new Date(evt.getTimestamp()) + " - " + new Date(System.currentTimeMillis()) + ")"); // NOI18N

                            ExceptionHandler.addToLog("The time of validation was longer then expected. The item arrived at the valve too early.(" + new Date(evt.getTimestamp()) + " - " + new Date(System.currentTimeMillis()) + ")"); // NOI18N
                        }
                        lastEvent = null;
                    }
                } while (!shouldStop || (valveQueue.size() > 0));

            } catch(Exception e) {
                // Any exception, including an interrupt during wait or sleep, ends the thread
                // after it is reported and the port is switched off.
                ExceptionHandler.handle(e);
                closeValve();
            }
        }

    }

    /**
     * Pairs the requested valve state with the time it should take effect, in milliseconds
     * comparable with System.currentTimeMillis.
     */
    private static class MultiReadStackEvent {

        private long timestamp;
        private boolean open;

        public MultiReadStackEvent(boolean open, long timestamp) {
            this.open = open;
            this.timestamp = timestamp;
        }

        public boolean isOpen() {
            return open;
        }

        public long getTimestamp() {
            return timestamp;
        }

    }
}
