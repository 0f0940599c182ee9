/*
 * Stand-in for the Java Communications API (javax.comm), a device API that no registry serves: here
 * there are no serial ports, so no port is ever found.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communication port.
 */
public abstract class CommPort {

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void close();
}
