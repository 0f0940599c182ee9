/*
 * Callbacks marking when waiting for the sensors begins and when it ends.
 */
package obvatia.comm;

/**
 * Told when the SorTexx starts and stops waiting for its sensors (the item put in its box).
 */
public interface ISorTexxWaitForSensorListener {

	void startWaitingForSensors();

	void stopWaitingForSensors();
}
