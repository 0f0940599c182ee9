package obvatia.comm;

import java.util.EventListener;

/**
 * Receives what a weighing scale sends.
 */
public interface WeighingScaleListener extends EventListener {

	/**
	 * A weight was read.
	 */
	void receiveWeight(WeighingScaleEvent wse);

	/**
	 * A message that holds no weight was read.
	 */
	void receiveMessage(WeighingScaleEvent wse);
}
