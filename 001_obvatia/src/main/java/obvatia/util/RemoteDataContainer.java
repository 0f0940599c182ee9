package obvatia.util;

public class RemoteDataContainer {
}
