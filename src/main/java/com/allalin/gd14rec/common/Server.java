/*
 * Holds the login settings for one HTTPS host and runs requests against it through a MyHttpClient
 * built from a keystore. process and processDownload check for a network, show a dialog and start
 * a worker thread that logs in and then POSTs the request. The worker sends coded messages to a
 * handler on the calling thread, which waits in a nested Looper.loop until that handler throws.
 * The other request methods take a client that connect(InputStream) has already logged in, and
 * they share execute's mapping of non-200 codes to Throwables.
 */
package com.allalin.gd14rec.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allalin.gd14rec.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Server implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;

	public String name;
	public String host;
	public String username;
	public String password;

	private String szVersion;

	public Server(String name, String host, String username, String password, String szVersion) {
		this.name = name;
		this.host = host;
		this.username = username;
		this.password = password;
		this.szVersion = szVersion;
	}
	
	public String toString() {
		// An empty name falls back to user@host; for example, name "", username "admin" and host
		// "srv" give "admin@srv".
		return name.equals("") ? username + "@" + host : name;
	}
	
	/**
	 * Built on the calling thread, so it is bound to that thread's Looper; result holds the object
	 * that a code 2 message delivers, for the caller to read after the loop ends.
	 */
	private abstract class   ResultHandler extends  Handler {
		Object result = null;
	} 
	
	/**
	 * Writes the whole response body to out while a horizontal bar shows the bytes received. It
	 * returns normally on success, throws with the worker's message on failure, and only shows an
	 * alert when there is no active network.
	 */
	public void processDownload(final MainForm ctx, final String request, final String szData, final InputStream keystore, final OutputStream out) throws Throwable {
		boolean connected = false;
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			connected = true;
		}
		if (connected) {

			final ProgressDialog progress = new ProgressDialog(ctx);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setTitle(ctx.getText(R.string.szPleaseWait));
			progress.setMessage(ctx.getText(R.string.szInitializing));
			progress.setCancelable(false);
			progress.show();

			final ResultHandler handler = new ResultHandler() {

				// Codes: 1 sets the text, 2 stores the result and ends the loop, 3 ends it with
				// the error text, 4 sets the bar maximum and 5 sets the progress.
				public void handleMessage(Message msg) {
					if (msg.arg1 == 1) {
						progress.setMessage(msg.obj.toString());
					} else if (msg.arg1 == 2) {
						progress.dismiss();
						this.result = msg.obj;
						throw new RuntimeException("DONE");
					} else if (msg.arg1 == 3) {
						// result stays null here, so the catch after Looper.loop rethrows this
						// text.
						throw new RuntimeException(msg.obj.toString());
					} else if (msg.arg1 == 4) {
						progress.setMax(msg.arg2);
					} else if (msg.arg1 == 5) {
						progress.setProgress(msg.arg2);
					}

				}
			};

			new Thread(new Runnable() {

				private void notify(int code, Object sz) {
					Message msg = handler.obtainMessage();
					msg.arg1 = code;
					msg.obj = sz;
					handler.sendMessage(msg);
				}

				private void notify(int code, int param) {
					Message msg = handler.obtainMessage();
					msg.arg1 = code;
					msg.arg2 = param;
					handler.sendMessage(msg);
				}

				public void run() {
					try {
						notify(1, "Loading keystore...");
						HttpClient c = new MyHttpClient(keystore);
						Logger.Log("Connecting...");
						notify(1, "Connecting...");
						connect(c);
						notify(1, "Executing command");

						HttpPost post = new HttpPost("https://" + host	+ "/" + request);
						HttpResponse response = c.execute(post);

						int rc = response.getStatusLine().getStatusCode();

						if (rc != 200) {
							String result = EntityUtils.toString(response.getEntity(), "utf-8");
							Logger.Log(result);
							if(rc==444)
								throw new Throwable("System error: " + result);											
							else
								throw new Throwable("Bad response code [" + rc	+ "]\n[" + result + "]");
						}
						HttpEntity data = response.getEntity();
						// The content length is cast to int, and anything of 0 or less is
						// rejected, including -1 for an unknown length.
						int length = (int) data.getContentLength();
						
						if(length<=0)
							throw new Throwable("Bad download length");
						InputStream in = data.getContent();
						try {
							notify(1, "Downloading");
							notify(4, length);
						
						
							int received = 0;
							long last = new Date().getTime();
						
							byte[] b = new byte[1024];
							// The loop stops at the announced length or at end of stream,
							// whichever comes first.
							while(received<length) {
								int r = in.read(b);
								if(r==-1)
									break;
								received+=r;
								out.write(b, 0, r);
								long ctime = new Date().getTime();
								// Sends progress at most once per second, so a fast download does
								// not flood the UI thread with messages.
								if(ctime-last>1000) {
									last = ctime;
									notify(5, received);
								}
							}
						} finally {
							in.close();
						}
						// Sent only after the stream is closed; "Done" becomes handler.result,
						// which lets the catch below fall through without rethrowing.
						notify(2,"Done");
					} catch (Throwable t) {
						t.printStackTrace();
						notify(3, t.getMessage());
					}
				}
			}).start();
			// Runs a nested message loop; the handler throws to leave it
			try {
				Looper.loop();
			} catch (Throwable t) {
				progress.dismiss();
				Object result = handler.result;
				// No stored result means code 3 or some other exception ended the loop; its
				// message is rethrown, or "No result" if it had none.
				if (result == null) {
					String message = t.getMessage();
					if(message==null)
						throw new Throwable("No result");
					else
						throw new Throwable(message);
				}
			}
		} else {
			Alert.show(ctx, (String)ctx.getText(R.string.szError), (String)ctx.getText(R.string.szNoDataConnection));
		}		
	}
	
	/**
	 * Same worker flow as processDownload, but with an indeterminate dialog, and it returns the
	 * unread response stream. The stream is handed through the handler as the result, so the
	 * caller reads the body after this method returns. It returns null when there is no active
	 * network.
	 */
	public InputStream process(Context ctx, final String request, final String szData, final InputStream keystore) throws Throwable {

		InputStream ans = null;

		boolean connected = false;
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			connected = true;
		}
		if (connected) {

			final ProgressDialog progress = ProgressDialog.show(ctx, ctx.getText(R.string.szPleaseWait),ctx.getText(R.string.szInitializing),true,false);

			final ResultHandler handler = new ResultHandler() {

				public void handleMessage(Message msg) {
					if (msg.arg1 == 1) {
						progress.setMessage(msg.obj.toString());
					} else if (msg.arg1 == 2) {
						progress.dismiss();
						this.result = msg.obj;
						throw new RuntimeException("DONE");
					} else if (msg.arg1 == 3) {
						throw new RuntimeException(msg.obj.toString());
					}

				}
			};

			new Thread(new Runnable() {

				private void notify(int code, Object o) {
					Message msg = handler.obtainMessage();
					msg.arg1 = code;
					msg.obj = o;
					handler.sendMessage(msg);
				}

				public void run() {
					try {
						notify(1, "Loading keystore...");
						HttpClient c = new MyHttpClient(keystore);
						Logger.Log("Connecting...");
						notify(1, "Connecting...");
						connect(c);
						notify(1, "Executing command");

						HttpPost post = new HttpPost("https://" + host	+ "/" + request);
						HttpResponse response = c.execute(post);

						int rc = response.getStatusLine().getStatusCode();

						if (rc != 200) {
							String result = EntityUtils.toString(response.getEntity(), "utf-8");
							if(rc==444)
								throw new Throwable("System error: " + result);											
							else
								throw new Throwable("Bad response code [" + rc	+ "]\n[" + result + "]");
						}
						InputStream result = response.getEntity().getContent();
						notify(2,result);
					} catch (Throwable t) {
						t.printStackTrace();
						notify(3, t.getMessage());
					}
				}
			}).start();
			// Runs a nested message loop; the handler throws to leave it
			try {
				Looper.loop();
			} catch (Throwable t) {
				progress.dismiss();
				Object result = handler.result;
				if (result == null) {
					String message = t.getMessage();
					if(message==null)
						throw new Throwable("No result");
					else
						throw new Throwable(message);
				}
				// When code 2 ended the loop, the stream stored by the handler becomes the return
				// value.
				return ((InputStream) handler.result);
			}
		} else {
			Alert.show(ctx, "Error", "You are currently not connected to a data network.");
			return ans;
		}
		return ans;
		
	}

	/**
	 * Builds a client from the keystore and logs it in, so the same session can be reused for
	 * upload, process and processForString.
	 */
	public HttpClient connect(InputStream keystore) throws Throwable {
		HttpClient client = new MyHttpClient(keystore);
		connect(client);
		return client;
	}

	/**
	 * Logs in by POSTing the username, password and a cmdOK field as a URL-encoded form to the
	 * login page, with the version in the query. The body is read in full and split into lines
	 * before the status is checked, so a non-200 reply still reports its body.
	 */
	private void connect(HttpClient c) throws Throwable {

		HttpPost post = new HttpPost("https://" + host
								+ "/inc/login.php?android=1&version=" + szVersion);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("cmdOK", "Login"));
		post.setEntity(new UrlEncodedFormEntity(params));

		HttpResponse response = c.execute(post);
		String data = EntityUtils.toString(response.getEntity(), "utf-8");

		int rc = response.getStatusLine().getStatusCode();

				String[] r = data.split("\n");
				if (rc != 200) {
					throw new Exception("Login: Bad response code [" + rc
							+ "]\n[" + data + "]");
				}
		// The first line of the body must be exactly "OK". Otherwise the second line, or the only
		// one, is shown as the reason.
		if (r[0].equals("OK")) {

		} else {
			// For example, a body of "ERR\nBad password" throws "Failed to login\n[Bad password]".
			throw new Exception("Failed to login\n[" + r[r.length > 1 ? 1 : 0] + "]");
		}

	}

	public String upload(HttpClient client, String request, InputStream in) throws Throwable {

		HttpPost post = new HttpPost("https://" + host + "/" + request);

		// A length of -1 together with chunked transfer lets a stream of unknown size be sent.
		InputStreamEntity entity = new InputStreamEntity(in, -1);
		entity.setChunked(true);
		post.setEntity(entity);

		HttpResponse r = execute(client, post);

		return EntityUtils.toString(r.getEntity(), "utf-8");

	}

	/**
	 * Any status but 200 throws with the body text included; 444 is reported as a system error,
	 * and any other code is reported with its number.
	 */
	private HttpResponse execute(HttpClient client, HttpUriRequest request) throws Throwable {

		HttpResponse response = client.execute(request);
		int rc = response.getStatusLine().getStatusCode();
		if (rc != 200) {

			String result = EntityUtils.toString(response.getEntity(),"utf-8");
			if(rc==444)
				throw new Throwable("System error: " + result);											
			else
				throw new Throwable("Bad response code [" + rc	+ "]\n[" + result + "]");
		}
		
		return response;
	}

	public HttpResponse processForResponse(HttpClient client, String request) throws Throwable {
		HttpGet get = new HttpGet("https://" + host + "/" + request);
		return execute(client, get);
	}

	/**
	 * Returns the raw body stream of a GET and leaves the reading and closing to the caller.
	 */
	public InputStream process(HttpClient client, String request) throws Throwable 
	{
		return processForResponse(client,request).getEntity().getContent();

	}
	
	/**
	 * Reads the whole GET response body as a UTF-8 string.
	 */
	public String processForString(HttpClient client, String request) throws Throwable 
	{
		return EntityUtils.toString(processForResponse(client, request).getEntity(),"utf-8");
	}

}
