/*
 * Lets scripts send mail, with per-script overrides set in its public fields. An empty string or a
 * zero port falls back to the shared Mailer settings.
 */
package autocenter.scripting;

import autocenter.mail.Mailer;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

public class MailerAX  {
	public MailerAX(Script scr) {
	}
	public String host="";
	public int port=0;
	public String fromname="";
	public String fromaddress="";
	public String toname="";
	public String toaddress="";
	public String subject="";
	public String username="";
	public String password="";
	public void send(String subject,String message) {
		Mailer.MailItem mi = new Mailer.MailItem(fromname, fromaddress, toaddress, subject);
		// The shared properties are passed as defaults, so the host and port overrides go into the
		// new Properties and leave Mailer.mailer.props untouched.
		Properties p = new Properties(Mailer.mailer.props);
		if(host.length()!=0) {
			p.put("mail.smtp.host", host);
		}
		if(port!=0) {
			p.put("mail.smtp.port", port);
		}
		mi.message = message;
		mi.session = Session.getInstance(p, new Authenticator() {
			// Credentials are chosen when the session asks for them, and an empty username or
			// password falls back to the Mailer default.
			protected PasswordAuthentication getPasswordAuthentication() {
			    return new PasswordAuthentication(
			    		(username.length()==0)? Mailer.mailer.username:username, 
		                (password.length()==0)? Mailer.mailer.password:password);
            }
        });
		Mailer.mail(mi);
	}

}
