/*
 * Represents one named client script and moves it between server and client. The server side keeps
 * it as a zip under ClientScripts, and the client side keeps it as an unpacked folder.
 * processCommand answers the two script commands over the network, and loadFromNetwork requests
 * the zip and unpacks it into the folder. getPLCParams reads params.txt from that folder. It also
 * serves as the IScript for the scripting wrappers: it exposes the Rhino context and scope held in
 * cx and scope, and passes posted runnables to post.
 */
package autocenter.scripting;

import autocenter.ZipTools;
import autocenter.base.INotify;
import autocenter.base.Logger;
import autocenter.base.NamedObject;
import autocenter.base.NetResponse;
import autocenter.base.Network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ClientScript extends NamedObject implements IScript {

	public Context cx;
	public ScriptableObject scope; 
	public IPostRunnable post;
	public ClientScript() {
	}

	/**
	 * Server instances point at ClientScripts/<name>.zip, client instances at
	 * ClientScripts/<name>/<name>.js.
	 */
	public File getFile() {
		if(isServer()) {
			return new File(ctx.cfg.basePath, "ClientScripts"+File.separator+getName()+".zip");
		} else {
			return new File(ctx.cfg.basePath, "ClientScripts"+File.separator+getName()+File.separator+getName()+".js");
		}
	}
	
	public File getFolder() {
		return new File(ctx.cfg.basePath, "ClientScripts"+File.separator+getName());
	}

	/**
	 * Rejects any file whose canonical path does not start with the canonical ClientScripts path
	 * plus a separator. A name whose .. segments resolve outside that folder therefore raises
	 * IOException; every read, write and unpack below passes its path through here first.
	 */
	private File insideScripts(File f) throws IOException {
		String base = new File(ctx.cfg.basePath, "ClientScripts").getCanonicalPath() + File.separator;
		if(!f.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid script name: "+getName());
		return f;
	}

	@Override
	protected boolean processCommand(autocenter.base.Context ctx, int cmd) throws Throwable {
		boolean bRet = false;
		// 21: send the script file, 22: receive and store it
		if(cmd==Network.CC_GETSCRIPT) {
			File f = insideScripts(getFile());
			FileInputStream fin = new FileInputStream(f);
			try {
				ctx.writeByte(Network.CR_OK);
				// The reply is CR_OK, then the file length as an int, then the raw bytes copied
				// into memout in chunks of up to 1024.
				ctx.writeInt((int)f.length());
				byte[] b = new byte[1024];
				int n;
				do {
					n=fin.read(b);
					if(n==-1)
						break;
					ctx.memout.put(b, 0, n);
				} while(true);
			} finally {
				fin.close();
			}
			bRet = true;
		} else if(cmd==Network.CC_SETSCRIPT) {
			FileOutputStream fout = new FileOutputStream(insideScripts(getFile()));
			try {

				byte[] b = new byte[1024];
				// Everything remaining in memin is written as the new file content, replacing any
				// existing file of that name.
				while(ctx.memin.remaining()>0) {
					int sz = Math.min(ctx.memin.remaining(),b.length);
					ctx.memin.readBuf(b, 0, sz);
					fout.write(b,0,sz);
				}
			} finally {
				fout.close();
			}
			ctx.writeByte(Network.CR_OK);
			bRet = true;
		}		
		return bRet;
	}

	public void loadFromNetwork() throws Throwable {
		ctx.startSend();
		startCommand();
		ctx.writeByte(Network.CC_GETSCRIPT);
		NetResponse r = ctx.endSendWaitResponse();
		{
			File f = insideScripts(getFolder());
			// The length prefix is read here, before ZipTools unpacks the remaining bytes of r.mem
			// into the folder.
			Log("Got: "+r.mem.readInt()+" size");
			f.mkdirs();
			new ZipTools(r.mem,f).unzip();
		}
	}

	public boolean exists() {
		boolean bOk = true;
		// Clients hold scripts unpacked, so for them existence means the folder is present;
		// servers need the zip file itself.
		if(isClient()) {
			File f = new File(ctx.cfg.basePath, "ClientScripts"+File.separator+getName());
			if(!f.exists() || !f.isDirectory()) bOk = false;
		} else {
			File f = getFile();
			if(!f.exists() || !f.isFile()) bOk = false;
		}
		return bOk;
	}

	@Override
	public Context getContext() {
		return cx;
	}
	@Override
	public ScriptableObject getScope() {
		return scope;
	}

	@Override
	public void removeInUse() {
	}

	@Override
	public void addInUse() {
	}

	@Override
	public INotify WillWait(String szName) {
		// not implemented
		return null;
	}

	@Override
	public void postRunnable(Runnable r) {
		// Without a post target the runnable is dropped and never runs.
		if(post!=null) post.postRunnable(r);
	}

	/**
	 * Returns null when params.txt is missing; otherwise it returns one entry per line of the form
	 * number=name, skipping lines that start with # or have no =. The split keeps later = signs in
	 * the name, so 12=Pump=A gives address 12 and name Pump=A. A non-numeric address throws
	 * NumberFormatException.
	 */
	public ArrayList<PLCParam> getPLCParams() throws Throwable {
		Logger.Log("Parsing params from skin "+getName());
		File f = insideScripts(new File(ctx.cfg.basePath, "ClientScripts"+File.separator+getName()+File.separator+"params.txt"));
		if(!f.exists() || !f.isFile()) {
			System.err.println(f.getAbsolutePath()+" does not exists");
			return null;
		}
		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
			ArrayList<PLCParam> res = new ArrayList<PLCParam>();
			do {
				String l = r.readLine();
				if(l==null) break;
				Logger.Log(l);
				if(l.startsWith("#")) continue;
				String[] parts = l.split("=", 2);
				if(parts.length>=2) {
					res.add(new PLCParam(parts[1],Integer.parseInt(parts[0])));
				}
			} while(true);
			return res;
		} finally {
			r.close();
		}
	}


}
