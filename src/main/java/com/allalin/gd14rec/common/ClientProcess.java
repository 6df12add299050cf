/*
 * Holds one queued request for Client: path and query string, the Handler for replies, a code that
 * picks how the response is delivered, an optional POST body in data and an optional download
 * target.
 */
package com.allalin.gd14rec.common;

import android.os.Handler;

import java.io.OutputStream;

public class ClientProcess {
	String path, params;
	Handler h;
	public Object data;
	int code;
	OutputStream f;
	
	public ClientProcess (String _path, String _params, Handler _h, int _code) {
		path = _path; params = _params; h = _h;
		code = _code;
		f = null;
	}		
	
	public void setOutput(OutputStream _f) {
		f = _f;
	}		
}
