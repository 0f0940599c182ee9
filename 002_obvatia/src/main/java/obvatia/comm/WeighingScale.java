package obvatia.comm;

import obvatia.bl.applicationaccess.ComportConfiguration;

import java.util.ArrayList;
import java.util.Iterator;


/**
 * A weighing scale on a serial port of the workstation. Every message it sends (up to the end character
 * of the device) goes to the listeners as a weight, while events are allowed, or else as a message.
 */
public class WeighingScale extends BarCodeReader {

	private ArrayList<WeighingScaleListener> weighingListeners = new ArrayList<WeighingScaleListener>();

	private boolean eventsAllowed = true;

	public WeighingScale(ComportConfiguration comportConfiguration) {
		super(comportConfiguration);
	}

	/**
	 * Opens the serial port with the settings of the device.
	 */
	public void openPortWeighing() throws Exception {
		openPortBarCode();
	}

	/**
	 * Sends the init string of the device (for instance the command that makes it send the weight).
	 */
	public void init() {
		init(getSerialDevice().getInitstring());
	}

	public void startSendingEvents() {
		eventsAllowed = true;
	}

	public void stopSendingEvents() {
		eventsAllowed = false;
	}

	public boolean hasEventsAllowed() {
		return eventsAllowed;
	}

	public synchronized void addWeighingScaleListener(WeighingScaleListener l) {
		if (!weighingListeners.contains(l)) {
			weighingListeners.add(l);
		}
	}

	public synchronized void removeWeighingScaleListener(WeighingScaleListener l) {
		weighingListeners.remove(l);
	}

	protected void fire(String message) {
		WeighingScaleEvent event = new WeighingScaleEvent(this, message, getSerialDevice().getWeightdecimals());
		ArrayList<WeighingScaleListener> copy;
		synchronized (this) {
			copy = new ArrayList<WeighingScaleListener>(weighingListeners);
		}
		for (Iterator<WeighingScaleListener> it = copy.iterator(); it.hasNext();) {
			WeighingScaleListener l = it.next();
			if (eventsAllowed && event.hasWeight()) {
				l.receiveWeight(event);
			} else {
				l.receiveMessage(event);
			}
		}
		super.fire(message);
	}
}
