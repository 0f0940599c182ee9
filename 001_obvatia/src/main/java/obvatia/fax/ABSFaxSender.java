package obvatia.fax;

public class ABSFaxSender {
}
