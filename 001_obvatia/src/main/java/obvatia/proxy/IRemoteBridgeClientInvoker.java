package obvatia.proxy;

public interface IRemoteBridgeClientInvoker {
}
