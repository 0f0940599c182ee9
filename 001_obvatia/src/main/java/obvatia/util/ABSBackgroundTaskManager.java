package obvatia.util;

public class ABSBackgroundTaskManager {
}
