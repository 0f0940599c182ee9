package obvatia.util;

public class ABSVersions {
}
