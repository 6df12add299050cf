/*
 * Runs an HTTPS session on a background thread. It loads the keystore into MyHttpClient, logs in
 * with a form post and stores the permission lines the server returns, then serves queued requests
 * one at a time. Callers add ClientProcess entries through process(), which wakes the worker. Each
 * result, progress step or error goes back to that request's Handler as a Message, with arg1 set
 * to MESSAGE and arg2 a status code. Session status goes to the constructor's handler: 1 for text,
 * 2 for ready with this Client, 3 for an error.
 */
package com.allalin.gd14rec.common;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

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

public class Client implements Runnable {
	InputStream keystore;
	Thread clientthread;
	Handler handler;
	Server server;
	String password;
	String perms[];
	/**
	 * Shared between caller threads and the worker thread; every access synchronizes on this
	 * queue.
	 */
	Queue<ClientProcess> processes = new LinkedList<ClientProcess>();	
	/**
	 * Packs four characters into one int tag, so receivers can tell these messages from others
	 * that arrive on the same Handler.
	 */
	public static int MESSAGE = 'C' << 24 | 'L' << 16 | 'N' << 8 | 'T';
	
	public Client(Server _server, String _password, Handler _handler, InputStream _keystore) {
		handler = _handler;
		server = _server;
		keystore = _keystore;
		password = _password;
		clientthread = new Thread(this);
		// Starting here begins the login at once; requests queued before it finishes wait until
		// the loop starts.
		clientthread.start();		
	}
	
	/**
	 * perms is set only by a successful connect, and until then it is null.
	 */
	public boolean checkPerm(String szPerm) {
		for(int i=0; i<perms.length; i++)
			if(perms[i].equals(szPerm)) return true;
		return false;
	}
	
	class ClientException extends Exception {
		public ClientException(String _szMessage) {
			super(_szMessage);
		}
		
		public String toString() {
			return getMessage();
		}
	}

	public void run() {
		try {
			Notify(1, "Loading keystore...");
			HttpClient client = new MyHttpClient(keystore);
			Logger.Log("Connecting...");
			Notify(1, "Connecting...");
			connect(client);
			// Code 2 carries this Client itself, telling the handler that requests can now be
			// queued.
			Notify(2, this);
			for (;;) {
				ClientProcess process;
				// The queue lock is held only to take the next request, so process() callers never
				// wait for a running one.
				for (;;) {
					synchronized (processes) {
						process = processes.poll();
						if (process == null) {
							System.out.println("Process wait");
							// After wait returns, break leaves the inner loop and the outer loop
							// polls again, so a wakeup with nothing queued just waits again.
							processes.wait();
							break;
						}
					}
					try {
						System.out.println("Processing: " + process.path);
						HttpUriRequest request;
						// A non-null data field must be an InputStream; it is streamed as the POST
						// body with unknown length (-1).
						if (process.data != null) {
							InputStream ins = (InputStream) process.data;
							HttpPost httppost = new HttpPost("https://"
									+ server.host + "/" + process.path
									+ "?" + process.params);
							InputStreamEntity reqEntity = new InputStreamEntity(ins, -1);
							httppost.setEntity(reqEntity);
							request = httppost;
						} else {
							request = new HttpGet("https://"
									+ server.host + "/" + process.path
									+ "?" + process.params);
						}
						
						HttpResponse response = client.execute(request);
						int rc = response.getStatusLine().getStatusCode();
						if(rc != 200) {
							String sz = EntityUtils.toString(response.getEntity(), "utf-8");
							Logger.Log(sz);
							// Status 444 is taken as a server error whose body is the message; any
							// other non-200 code reports both the code and the body.
							if(rc == 444)
								throw new ClientException("System error: " + sz);
							else
								throw new ClientException("Bad response code [" + rc + "]\n[" + sz + "]");
						}
						
						// Codes above 2000 mark downloads, whose body is streamed rather than read
						// as a string. With an OutputStream the bytes go to it, and the byte count
						// so far is sent under the request's code at most once a second. Without
						// one, each chunk read is copied and sent under that code.
						if(process.code > 2000) {
							HttpEntity entity = response.getEntity();
							int len = (int)entity.getContentLength();
							// The response must carry a positive Content-Length; empty or
							// unknown-length bodies are rejected.
							if(len <= 0)
								throw new ClientException("Bad download length");
							
							InputStream ins = entity.getContent();
							// Code 1 announces the total length before any data arrives.
							Notify(process.h, 1, len);
							int x = 0;
							OutputStream f = process.f;
							byte[] buffer = new byte[1024];
							int i;
							long t = new Date().getTime();
							// Reading stops at len bytes or at end of stream; code 4 then reports
							// the bytes actually received, which can be fewer than len.
							while(x < len) {
								i = ins.read(buffer);
								if(i == -1) break;
								
								x += i;
								if(f != null) {
									f.write(buffer, 0, i);
									long t2 = new Date().getTime();
									if(t2 - t > 1000) {
										t = t2;
										Notify(process.h, process.code, new Integer(x));
									}
								} else {
									byte chunk[] = new byte[i];
									System.arraycopy(buffer, 0, chunk, 0, i);
									Notify(process.h, process.code, chunk);
								}		
							}
							Notify(process.h, 4, x);
						} else {
							String result = EntityUtils.toString(response.getEntity(), "utf-8");
							Notify(process.h, process.code, result);
						}							
					} catch (Throwable ex) {
						ex.printStackTrace();
						Logger.Log(ex.toString());
						// A failed request is reported to its own handler as code 3, and the loop
						// goes on to the next request.
						Notify(process.h, 3, ex.toString());
					}
				}
			}
		} catch (Throwable ex) {
			Logger.Log(ex.toString());
			// Failures while loading the keystore, logging in or waiting end the thread, and code
			// 3 goes to the main handler.
			Notify(3, ex.toString());
		}
	}
	
	void Notify(int c, Object sz) { Notify(handler, c, sz); }
	
	void Notify(Handler h, int c, Object sz) {
		Message msg = new Message();
		msg.arg1 = MESSAGE;
		msg.arg2 = c;
		msg.obj = sz;
		h.sendMessage(msg);
	}
		
	public void process(String path, String params, Handler h) {
		// Default code 2 delivers the response body as a string.
		process(path, params, h, 2);
	}
	
	public void connect(HttpClient client) throws Throwable {
		HttpPost httppost = new HttpPost("https://" + server.host + "/inc/login.php?android=1");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user", server.username));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("cmdOK", "Login"));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = client.execute(httppost);
		String sz = EntityUtils.toString(response.getEntity(), "utf-8");

		int rc = response.getStatusLine().getStatusCode();
		// The body's first line must be "OK", and each later line is one permission, e.g.
		// "OK\nread\nwrite" gives perms {"read", "write"}.
		String szLines[] = sz.split("\n");
		if(rc != 200)
			throw new Exception("Login: Bad response code [" + rc + "]\n[" + sz + "]");
		if(!szLines[0].equals("OK"))
			throw new Exception("Failed to login\n[" + szLines[szLines.length > 1 ? 1 : 0] + "]");

		perms = new String[szLines.length - 1];
		for(int i=1; i<szLines.length; i++)
			perms[i - 1] = szLines[i];
	}

	public void process(String path, String params, Handler h, int code) {
		process(path, params, null, h, code);
	}

	public void process(String path, String params, OutputStream f, Handler h, int code) {
		// The flag is always appended, e.g. params "id=5" becomes "id=5&android=1".
		ClientProcess process = new ClientProcess(path, params + "&android=1", h, code);
		process.setOutput(f);
		process(process);
	}

	public void process(ClientProcess process) {
		synchronized (processes) {
			processes.add(process);
			// notify wakes the worker if it is waiting on an empty queue.
			processes.notify();
		}
	}
}
