/*
 * Unchecked exception whose message the client handler sends back as the error reply.
 */
package autocenter.server;

@SuppressWarnings("serial")
public class ClientException extends RuntimeException {
	
	public ClientException(String msg) {
		super(msg);
	}
	
}
