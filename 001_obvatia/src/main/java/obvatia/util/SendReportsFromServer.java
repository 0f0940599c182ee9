package obvatia.util;

public class SendReportsFromServer {
}
