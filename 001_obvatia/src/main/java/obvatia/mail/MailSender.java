package obvatia.mail;

public class MailSender {
}
