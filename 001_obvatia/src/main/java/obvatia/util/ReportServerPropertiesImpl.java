package obvatia.util;

public class ReportServerPropertiesImpl {
}
