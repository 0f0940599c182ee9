package obvatia.util;

public class DlgError {
}
