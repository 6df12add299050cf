/*
 * Sends plain-text mail on one background thread through a singleton. Callers enqueue items with
 * mail, which numbers them; the worker waits on the queue, polls it, and sends each item with
 * Transport. loadConfig fills the SMTP properties and credentials, which the session's
 * authenticator reads when it authenticates.
 */
package autocenter.mail;

import autocenter.base.Logger;
import autocenter.base.XMLTools;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Mailer {

	public static final Mailer mailer;
	
	private int iID = 0;
	/**
	 * Guarded by its own monitor, which push and the worker both lock.
	 */
	private final Queue<MailItem> queue;
	
	public final Properties props;
	public String username;
	public String password;
	
	private final Session session;
	private final Thread t;
	
	static {
		// create the singleton;
		mailer = new Mailer();
	}
	
	private Mailer() {
		props = new Properties();
		queue = new LinkedList<MailItem>();
		username = "";
		password = "";
		session = Session.getDefaultInstance(props,
			new Authenticator() {
				// Reads username and password at authentication time, so values set later by
				// loadConfig are used.
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username,password);
				}
			}
		);		
				
		t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(true) {
						MailItem m;
						synchronized(queue) {
							m = queue.poll();
							if(m == null) {
								// Waiting releases the monitor so push can add; after a wake-up
								// the loop polls again. An interrupt ends the thread.
								queue.wait();
								continue;
							}
						}
						domail(m);
					}
				} catch(InterruptedException t) {
					// thread stops
				}
			}
		}
		,"mailer");
        // Started from the constructor, so loading the class starts the worker.
        t.start();		
	}
	
	public static void loadConfig(Element config) {
		// Only the properties are cleared; username and password keep earlier values when the new
		// config omits them.
		mailer.props.clear();
		List<Element> l = XMLTools.getChildrenByTagName(config,"mailer");
		// Zero mailer tags leaves the properties empty; more than one throws.
		if(l.size() > 1) throw new RuntimeException("Too many mailer tags");
		if(l.size() != 0) {
			Element el = l.get(0);
			NodeList lst = el.getChildNodes();
			for(int i=0;i<lst.getLength();i++) {
				Node n = lst.item(i);
				if(n.getNodeType() == Node.ELEMENT_NODE) {
					if(((Element)n).getTagName().equals("option")) {
						String option = XMLTools.getAttrib(((Element)n), "name");
						String value = XMLTools.getAttrib(((Element)n), "value");
						// Options with an empty name are skipped.
						if(!option.equals("")) {
							// special options
							if(option.equals("username")) mailer.username = value;
							else if(option.equals("password")) mailer.password = value;
							else mailer.props.setProperty(option,value);
						}
					}
				}
			}
		}
	}
	
	private void domail(MailItem mi) {
		// A session set on the item replaces the shared one.
		Message msg = new MimeMessage((mi.session != null) ? mi.session : session);
        try {
        	Logger.Log(this,"Mail sending ["+mi.iID+"]: " + mi.from + "("+mi.fromname+") => " + mi.to + " - "+mi.subject);
        	msg.setFrom(new InternetAddress(mi.from,mi.fromname));
            msg.setSubject(mi.subject);
            msg.setRecipient(Message.RecipientType.TO,new InternetAddress(mi.to));
            msg.setContent(mi.message,"text/plain");
            Transport.send(msg);
            Logger.Log(this,"Mail sent ["+mi.iID+"]");
        } catch(Throwable t) {
        	Logger.Log(this,"Error sending mail");
        	t.printStackTrace();
        }
	}
	
	private void push(MailItem mi) {
		synchronized(queue) {
			queue.add(mi);
			queue.notify();
		}
	}
	
	public static void mail(MailItem mi) {
		// IDs start at 1 and only tag the log lines.
		mi.iID = ++mailer.iID;
		mailer.push(mi);
	}
	
	public static void mail(String fromname,String from,String to,String subject) {
		mail(new MailItem(fromname,from,to,subject));
	}
	
	/**
	 * One queued message; message defaults to empty text and session to null, so the shared
	 * session is used unless a caller sets one.
	 */
	public static final class MailItem {
		int iID;
		final String fromname;
		final String from;
		final String to;
		final String subject;
		public String message;
		public Session session;
		
		public MailItem(String fromname,String from,String to,String subject) {
			session = null;
			message = "";
			this.fromname = fromname;
			this.from = from;
			this.to = to;
			this.subject = subject;
		}
		
	}
	
}
