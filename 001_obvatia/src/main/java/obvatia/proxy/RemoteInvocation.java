package obvatia.proxy;

public class RemoteInvocation {
}
