package obvatia.proxy;

public class RemoteInvocationResult {
}
