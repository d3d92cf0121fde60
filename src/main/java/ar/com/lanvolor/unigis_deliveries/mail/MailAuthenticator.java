/*
 * Supplies a fixed username and password to JavaMail whenever a mail session asks for
 * authentication, building a new PasswordAuthentication from the two stored strings on each call.
 */
package ar.com.lanvolor.unigis_deliveries.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class MailAuthenticator extends Authenticator {

    String user;
    String pw;
   
    public MailAuthenticator(String username, String password)
    {
       super();
       this.user = username;
       this.pw = password;
    }
    
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(this.user, this.pw);
    }
}
