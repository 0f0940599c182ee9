package obvatia.util;

public class UniqueInstanceMonitor {
}
