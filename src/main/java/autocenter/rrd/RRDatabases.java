/*
 * Keeps the series files of one InputOutput under <basePath>/rrd and loads them at start. init
 * creates the folder on a server context and requires the parent to be an InputOutput. start
 * creates, adds and starts one RRDatabase for each file named with the io path plus a dot and
 * ending in .dat.
 */
package autocenter.rrd;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;
import autocenter.inout.InputOutput;

import java.io.File;
import java.io.FilenameFilter;

public class RRDatabases extends NamedList<RRDatabase> {

    public File baseFolder;
    private InputOutput io;

    public RRDatabases(Context ctx, BaseObject parent) {
        super(ctx, new Class[] {RRDatabase.class}, parent, null);
    }

    protected void init() {
        super.init();
        if (ctx != null) {
            if (ctx.isServer()) {
                // Locks on the class while checking and creating the shared folder.
                synchronized (RRDatabases.class) {
                    baseFolder = new File(ctx.cfg.basePath, "rrd");
                    if (!baseFolder.exists()) {
                        baseFolder.mkdir();
                    }
                }
            }
        }
        if (!InputOutput.class.isInstance(parent)) {
            throw new RuntimeException("Parent should be of type InputOutput");
        }
        io = (InputOutput) parent;
    }

    public void start() {
        final String start = io.getPath(".") + ".";
        // The filter acts as a visitor: accept loads each match and returns false, so the returned
        // list stays empty and is ignored.
        baseFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(start) && name.endsWith(".dat")) {
                    try {
                        RRDatabase r = RRDatabase.create(ctx, RRDatabases.this);
                        r.fdata = new File(dir, name);
                        add(r);
                        r.start();
                    } catch (Throwable t) {
                        Log(t);
                    }
                }
                return false;
            }
        });
    }

    @Override
    public int getListNetID() {
        return Network.CT_RRD;
    }
}
