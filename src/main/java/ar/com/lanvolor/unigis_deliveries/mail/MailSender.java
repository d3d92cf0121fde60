package ar.com.lanvolor.unigis_deliveries.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail through the given SMTP host and port, authenticating with user and password when
 * a user is set. Blocking: call it off the main thread.
 */
public class MailSender {

    private final String user;
    private final String password;
    private final String host;
    private final String smtp;

    public MailSender(String user, String password, String host, String smtp) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.smtp = smtp;
    }

    /**
     * to may hold several comma-separated addresses; contentType is for example
     * "text/html; charset=utf-8".
     */
    public void sendMail(String subject, String body, String from, String to, String contentType) throws Exception {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", smtp);
        boolean auth = user != null && !user.isEmpty();
        props.put("mail.smtp.auth", String.valueOf(auth));
        Session session = auth
                ? Session.getInstance(props, new MailAuthenticator(user, password))
                : Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "utf-8");
        message.setSentDate(new Date());
        message.setContent(body, contentType);
        Transport.send(message);
    }
}
