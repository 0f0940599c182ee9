/*
 * Carries one interface call across serialization. The constructor records the Method as its name
 * and parameter types, plus a copy of the arguments. After deserialization, getLocalMethod
 * resolves the Method again on the target interface and caches it. The session ID is the only
 * state that can change, through setSessionUUID.
 */
package obvatia.proxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A call of a method of a server interface: the interface, the method (sent as its name and
 * parameter types), the arguments and the session of the client (null for the calls that
 * need none, such as the login).
 */
public class RemoteInvocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionUUID;
	private final Class<?> targetInterface;
	private final String methodName;
	private final Class<?>[] parameterTypes;
	private final ArrayList<Object> arguments;
	/**
	 * Method is not serializable, so it is kept transient and rebuilt from methodName and
	 * parameterTypes.
	 */
	private transient Method localMethod;

	public RemoteInvocation(String sessionUUID, Class<?> targetInterface, Method method, Object[] args) {
		this.sessionUUID = sessionUUID;
		this.targetInterface = targetInterface;
		this.methodName = method.getName();
		this.parameterTypes = method.getParameterTypes();
		// A null args, as a reflective proxy passes for a method without parameters, becomes an
		// empty list, so getArguments never returns null.
		this.arguments = args == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(args));
		this.localMethod = method;
	}

	public String getSessionUUID() {
		return sessionUUID;
	}

	/** The client sets the session it has now (after a reconnect it has a new one). */
	public void setSessionUUID(String sessionUUID) {
		this.sessionUUID = sessionUUID;
	}

	public Class<?> getTargetInterface() {
		return targetInterface;
	}

	/** The method of the interface, found again by its name and parameter types after the transfer. */
	public Method getLocalMethod() {
		if (localMethod == null) {
			try {
				// getMethod finds public members, which every interface method is.
				localMethod = targetInterface.getMethod(methodName, parameterTypes);
			}
			catch (NoSuchMethodException e) {
				// If the receiving side's interface has no method with this name and these
				// parameter types, the call fails here with an unchecked exception.
				throw new IllegalStateException("No method " + methodName + " in " + targetInterface.getName(), e);
			}
		}
		return localMethod;
	}

	public List<Object> getArguments() {
		return arguments;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Cleared so that the first getLocalMethod after the transfer looks the method up again.
		localMethod = null;
	}
}
