package obvatia.pdf;

public class PdfUtils {
}
