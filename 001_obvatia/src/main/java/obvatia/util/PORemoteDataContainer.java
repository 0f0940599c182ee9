package obvatia.util;

public class PORemoteDataContainer {
}
