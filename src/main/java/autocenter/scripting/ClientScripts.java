/*
 * Builds the list of client scripts by scanning the ClientScripts folder for zip files at
 * construction time and creating one ClientScript per file. create sets the parent, context and
 * name before adding each script to the list.
 */
package autocenter.scripting;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;

import java.io.File;
import java.io.FileFilter;

public class ClientScripts extends NamedList<ClientScript> {
	public ClientScripts(Context ctx, BaseObject parent) {
		super(ctx, new Class[]{ClientScript.class}, parent, null);
		try {
			File f = new File(ctx.cfg.basePath, "ClientScripts");
			File[] fs = f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File f) {
					return (f.isFile() && f.getName().endsWith(".zip"));
				}
				
			});
			if(fs!=null)
			for(File f1: fs) {
				// The name is the text before the first .zip, so pumps.zip becomes pumps; if the
				// folder is missing, listFiles returns null and the list stays empty.
				ClientScript s = create(ctx,f1.getName().substring(0,f1.getName().indexOf(".zip")));
				Log(s.szName);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	@Override
	protected void init() {
		super.init();
	}

	public ClientScript create(Context ctx,String szName) {
		ClientScript s = new ClientScript();
		s.parent = this;
		s.ctx = ctx;
		s.szName = szName;
		this.add(s);
		return s;
	}

	@Override
	public int getListNetID() {
		return Network.CT_CLIENTSCRIPTS;
	}	

}
