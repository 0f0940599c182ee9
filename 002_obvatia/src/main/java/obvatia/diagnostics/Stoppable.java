package obvatia.diagnostics;

/**
 * A diagnostics session that a Timer ends when its time has run out.
 */
public interface Stoppable {

	public void stop() throws Exception;
}
