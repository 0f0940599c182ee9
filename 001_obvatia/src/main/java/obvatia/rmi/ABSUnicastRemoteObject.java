package obvatia.rmi;

public class ABSUnicastRemoteObject {
}
