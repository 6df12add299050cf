/*
 * Defines the base device that the config loader builds from XML tags or database rows, and that
 * clients and servers exchange over the network. init() creates the default properties and the
 * input and output lists, which the rest of the class relies on. Device state and status text move
 * together through setOnline and setOffline, which notify listeners with CC_STATUS. processCommand
 * handles requests on the server side, while customCommand and loadProperties send requests from a
 * client. serialize, serializeStatus and the XML methods keep the field order that the matching
 * readers expect.
 */
package autocenter.devices;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.INotify;
import autocenter.base.IPropertyObject;
import autocenter.base.MemoryStream;
import autocenter.base.NamedObject;
import autocenter.base.NetResponse;
import autocenter.base.Network;
import autocenter.base.Properties;
import autocenter.base.Property;
import autocenter.devices.rs.AC208;
import autocenter.devices.rs.GD09AM;
import autocenter.devices.rs.GD09IMA;
import autocenter.devices.rs.GD09IMD;
import autocenter.devices.rs.GD09IMI;
import autocenter.devices.rs.GD09RM;
import autocenter.devices.rs.GD12DM;
import autocenter.devices.rs.LGThermaV;
import autocenter.devices.rs.LGVent;
import autocenter.devices.rs.RSModbus;
import autocenter.devices.virtual.VGD14REC;
import autocenter.devices.virtual.VGD14REC_V2;
import autocenter.devices.virtual.VGD14REC_V3;
import autocenter.inout.InputOutput;
import autocenter.inout.inputs.Inputs;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Outputs;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;

import org.w3c.dom.Element;

@SuppressWarnings("rawtypes")
public class Device extends NamedObject implements IPropertyObject {
	/**
	 * Filled through setVersion; deserialize reads the version slot but does not store it here.
	 */
	private String szVersion = "";
	/**
	 * Assigned directly in init() without a log or notify; setStatus both logs and notifies.
	 */
	protected String szStatus = "";
	/**
	 * Holds one of UNKNOWN, ONLINE or OFFLINE and starts as UNKNOWN (0).
	 */
	public int DeviceState = 0;

	public final static int ONLINE = 1;
	public final static int OFFLINE = 2;
	public final static int UNKNOWN = 0;

	/**
	 * Type codes read from the LockType column; some values are shared, so which class a code
	 * selects depends on whether the row has a parent.
	 */
	public final static int GDPM = 1;
	public final static int GD_09RM = 2;
	public final static int DRT301M = 4;
	public final static int GD_12DM = 5;
	public final static int GD_09IM_D = 6;
	public final static int GD_09IM_I = 7;
	public final static int GD_09IM_A = 8;
	public final static int GD_09AM = 9;
	public final static int MODBUS = 10;
	public final static int LG_ThermaV = 11;
	public final static int LG_EcoV = 12;
	public final static int GD_14REC = 12;
	public final static int GD_14REC_V2 = 13;
	public final static int GD_14REC_V3 = 14;
	public final static int GD_08AC = 4;
	public final static int GD_09ACEM = 11;
	public final static int GD_HPC11_IN1_IM2 = 2;
	public final static int GD_HPC11_IM1_IM2 = 3;
	public final static int AC208_2 = 3;

	public String getTypeString() {
		return "Device";
	}

	/**
	 * Set from the "monitor" column or XML attribute and carried in serialize and deserialize.
	 */
	protected boolean bMonitor = false;

	/**
	 * These three flags mirror the "logSentCommands", "logRecvCommands" and "debug" properties and
	 * are refreshed in propertiesChanged.
	 */
	public boolean logSentCommands = false;
	public boolean logRecvCommands = false;
	public boolean debug;

	public Inputs inputs;
	public Outputs outputs;
	public int iType;
	public Properties<Property> properties;

	public Device() {
	}

	public void setType(int iType) {
		this.iType = iType;
	}

	public String getStatus() {
		return szStatus;
	}

	public void setStatus(String v) {
		szStatus = v;
		Log("Status: " + v);
		doNotify(Network.CC_STATUS);
	}

	public int getDeviceState() {
		return DeviceState;
	}

	/**
	 * Acts only on a real change, so repeated calls with the same state never touch the inputs or
	 * outputs. On any move away from ONLINE, it feeds Double.MIN_VALUE (the smallest positive
	 * double, not a negative number) to every input and output. It locks each items list so the
	 * loop does not run while another thread changes the list. It needs init() to have created
	 * inputs and outputs first.
	 */
	final public void setDeviceState(int v) {
		if (v != DeviceState) {
			DeviceState = v;
			if (DeviceState != ONLINE) {
				synchronized (inputs.items) {
					for (InputOutput it : inputs.items)
						it.stateInput(Double.MIN_VALUE);
				}
				synchronized (outputs.items) {
					for (InputOutput it : outputs.items)
						it.stateInput(Double.MIN_VALUE);
				}
			}
		}
	}

	public Inputs getInputs() {
		return inputs;
	}

	public void setInputs(Inputs v) {
		inputs = v;
	}

	public Outputs getOutputs() {
		return outputs;
	}

	public void setOutputs(Outputs v) {
		outputs = v;
	}

	public boolean isMonitor() {
		return bMonitor;
	}

	public void setMonitor(boolean b) {
		bMonitor = b;
	}

	public void setVersion(String sz) {
		szVersion = sz;
	}

	public String getVersion() {
		return szVersion;
	}

	@Override
	public void start() {
		// State starts at UNKNOWN, so on a new device this call changes nothing and does not touch
		// the inputs and outputs.
		super.start();
		inputs.start();
		outputs.start();
		setDeviceState(UNKNOWN);
	}

	/**
	 * The base device cannot drive hardware, so it throws; subclasses that own outputs override
	 * this.
	 */
	public void outputOutput(InputOutput io) {
		throw new RuntimeException("outputOutput not implemented");
	}

	/**
	 * The requested state is stored and announced before the hardware call, so listeners see the
	 * new set value even if the one-argument override then throws.
	 */
	public void outputOutput(InputOutput io, double state) {
		io.dSetState = state;
		io.notifyChange(Network.CC_STATUS);
		outputOutput(io);
	}

	@Override
	public void init(ResultSet rs) throws Throwable {
		super.init(rs);
		// Any non-zero value in the column turns monitoring on.
		bMonitor = rs.getInt("monitor") != 0;
	}

	@Override
	public void init(Element el) {
		super.init(el);
		// Only the text "true", in any letter case, turns monitoring on; any other value turns it
		// off.
		bMonitor = Boolean.parseBoolean(el.getAttribute("monitor"));
	}

	@Override
	public void doNotify(INotify cst) {
		// After the base notification, a CC_STATUS notification goes to the same target, so each
		// notify also carries the current status.
		super.doNotify(cst);
		doNotify(Network.CC_STATUS, cst);
	}

	/**
	 * Builds a device from the XML tag name: for example, <gd12dm> gives a GD12DM. An unknown tag
	 * throws. The new object then reads its attributes from the same element through init(el).
	 */
	@SuppressWarnings("unchecked")
	public static BaseObject init(Class<? extends BaseObject> c,
			Context ctx, BaseObject parent, Element el) {
		BaseObject d = null;
		String szType = el.getTagName();
		if (szType.equals("dummy"))
			d = Dummy.create(Dummy.class, ctx, parent);
		else if (szType.equals("gdhpc11controller"))
			d = GDHPC11Controller.create(GDHPC11Controller.class, ctx, parent);
		else if (szType.equals("controller"))
			d = Controller.create(Controller.class, ctx, parent);
		else if (szType.equals("gd08ac"))
			d = GD08AC.create(GD08AC.class, ctx, parent);
		else if (szType.equals("gd09acem"))
			d = GD09ACEM.create(GD09ACEM.class, ctx, parent);
		else if (szType.equals("gd11hpc1i"))
			d = GD11HPC1I.create(GD11HPC1I.class, ctx, parent);
		else if (szType.equals("gd11hpc2i"))
			d = GD11HPC2I.create(GD11HPC2I.class, ctx, parent);
		else if (szType.equals("gd14rec"))
			d = GD14REC.create(GD14REC.class, ctx, parent);
		else if (szType.equals("vgd14rec"))
			d = VGD14REC.create(VGD14REC.class, ctx, parent);
		else if (szType.equals("vgd14rec_v2"))
			d = VGD14REC_V2.create(VGD14REC_V2.class, ctx, parent);
		else if (szType.equals("vgd14rec_v3"))
			d = VGD14REC_V3.create(VGD14REC_V3.class, ctx, parent);
		else if (szType.equals("gd09rm"))
			d = GD09RM.create(GD09RM.class, ctx, parent);
		else if (szType.equals("gd09imd"))
			d = GD09IMD.create(GD09IMD.class, ctx, parent);
		else if (szType.equals("gd09ima"))
			d = GD09IMA.create(GD09IMA.class, ctx, parent);
		else if (szType.equals("ac208"))
			d = AC208.create(AC208.class, ctx, parent);
		else if (szType.equals("gd09imi"))
			d = GD09IMI.create(GD09IMI.class, ctx, parent);
		else if (szType.equals("gd14rec_v2"))
			d = GD14REC_V2.create(GD14REC_V2.class, ctx, parent);
		else if (szType.equals("gd14rec_v3"))
			d = GD14REC_V3.create(GD14REC_V3.class, ctx, parent);
		else if (szType.equals("gd09am"))
			d = GD09AM.create(GD09AM.class, ctx, parent);
		else if (szType.equals("gd09ima"))
			d = GD09IMA.create(GD09IMA.class, ctx, parent);
		else if (szType.equals("gd09imd"))
			d = GD09IMD.create(GD09IMD.class, ctx, parent);
		else if (szType.equals("gd09imi"))
			d = GD09IMI.create(GD09IMI.class, ctx, parent);
		else if (szType.equals("lgthermav"))
			d = LGThermaV.create(LGThermaV.class, ctx, parent);
		else if (szType.equals("lgvent"))
			d = LGVent.create(LGVent.class, ctx, parent);
		else if (szType.equals("rsmodbus"))
			d = RSModbus.create(RSModbus.class, ctx, parent);
		else if (szType.equals("gd12dm"))
			d = GD12DM.create(GD12DM.class, ctx, parent);
		else
			throw new RuntimeException("Bad tag name: " + el.getTagName());
		if (d != null)
			d.init(el);
		return d;
	}

	/**
	 * A row with a non-zero parentid becomes a child of the controller with that ID, is added to
	 * it, and the method returns null. A row without a parent becomes a top-level device and is
	 * returned. Example: parentid 0 with LockType 12 gives a GD14REC, but parentid 7 with LockType
	 * 12 gives an LGVent under controller 7. Top-level codes without a case, such as 3, fall back
	 * to Controller. Any failure is rethrown as a RuntimeException.
	 */
	static public BaseObject init(Class<? extends BaseObject> c,
			Context ctx, BaseObject parent, ResultSet rs) {
		try {
			Device d = null;
			int iParentID = rs.getInt("parentid");
			int iType = rs.getInt("LockType");
			if (iParentID != 0) {
				// child devices are attached to their parent controller and not returned
				Device child = null;
				Device cparent = ctx.cfg.ctrls.getByID(iParentID);
				// If no controller has that ID, the row is skipped without an error.
				if (cparent != null) {
					switch (iType) {
					// A GDPM code creates no child, so nothing is attached.
					case GDPM:
						break;
					case GD_09RM:
						child = GD09RM.create(GD09RM.class, ctx, cparent);
						break;
					case GD_12DM:
						child = GD12DM.create(GD12DM.class, ctx, cparent);
						break;
					case GD_09IM_D:
						child = GD09IMD.create(GD09IMD.class, ctx, cparent);
						break;
					case GD_09IM_I:
						child = GD09IMI.create(GD09IMI.class, ctx, cparent);
						break;
					case GD_09IM_A:
						child = GD09IMA.create(GD09IMA.class, ctx, cparent);
						break;
					case GD_09AM:
						child = GD09AM.create(GD09AM.class, ctx, cparent);
						break;
					case LG_ThermaV:
						child = LGThermaV.create(LGThermaV.class, ctx, cparent);
						break;
					case LG_EcoV:
						child = LGVent.create(LGVent.class, ctx, cparent);
						break;

					}
					if (child != null) {
						child.init(rs);
						cparent.addDevice(child);
					}
				}
			} else {
				switch (iType) {
				case GD_09ACEM:
					d = GD09ACEM.create(GD09ACEM.class, ctx, parent);
					break;
				case GD_14REC:
					d = GD14REC.create(GD14REC.class, ctx, parent);
					break;
				case GD_14REC_V2:
					d = GD14REC_V2.create(GD14REC_V2.class, ctx, parent);
					break;
				case GD_08AC:
					d = GD08AC.create(GD08AC.class, ctx, parent);
					break;
				case GD_14REC_V3:
					d = GD14REC_V3.create(GD14REC_V3.class, ctx, parent);
					break;
				default:
					d = Controller.create(Controller.class, ctx, parent);
					break;
				}
				d.init(rs);
			}
			return d;
		} catch (Throwable e) {
			// Wrapped so that the checked exceptions from ResultSet and init do not spread through
			// the static signature.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empty in the base class; the child branch of init(ResultSet) calls it on the parent device.
	 */
	protected void addDevice(Device c) {
	}

	public void setOnline() {
		if (getDeviceState() != ONLINE) {
			// The state changes before the status text, so listeners notified by setStatus already
			// see ONLINE through getDeviceState.
			setDeviceState(ONLINE);
			setStatus("Online");
		}
	}

	public void setOffline() throws Throwable {
		if (getDeviceState() != OFFLINE) {
			setDeviceState(OFFLINE);
			setStatus("Offline");
		}
	}

	@Override
	protected void init() {
		super.init();
		properties = new Properties<Property>(ctx, this);
		properties.add("themes", "");
		properties.add("logSentCommands", "0");
		properties.add("logRecvCommands", "0");
		properties.add("debug", "0");
		setInputs(new Inputs(ctx, this));
		setOutputs(new Outputs(ctx, this));
		szStatus = "Not monitored";
	}

	/**
	 * Without command bytes there is nothing to run: a server throws "Not implemented" and any
	 * other caller throws "Bad customCommand call".
	 */
	public void customCommand(Context ctx) {
		if (isServer()) {
			throw new RuntimeException("Not implemented");
		}
		throw new RuntimeException("Bad customCommand call");
	}

	/**
	 * The request is sent in this order: send start, object header, CC_CUSTOM, command bytes, then
	 * parameter bytes. The call then blocks until the reply arrives. The reply body becomes the
	 * stream that is returned. A network or reply error is printed and gives null, not an
	 * exception. Calling this anywhere other than a client throws.
	 */
	public ByteArrayInputStream customCommand(Context ctx, byte[] cmd,
			byte[] params) {
		if (isClient()) {
			ByteArrayInputStream result = null;
			ctx.startSend();
			startCommand();
			ctx.writeByte(Network.CC_CUSTOM);
			try {
				ctx.writeBytes(cmd);
				ctx.writeBytes(params);
				NetResponse r = ctx.endSendWaitResponse();
				result = new ByteArrayInputStream(r.mem.readBytes());
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return result;
		}
		throw new RuntimeException("Bad customCommand call");
	}

	@Override
	protected boolean processCommand(Context ctx, int cmd) throws Throwable {
		// The base class handles shared commands first; any command it accepts returns true
		// without reaching the cases below.
		if (!super.processCommand(ctx, cmd)) {
			if (cmd == Network.CC_GETPROPS) {
				ctx.writeByte(Network.CR_OK);
				properties.serialize(ctx.memout);
			} else if (cmd == Network.CC_SETPROPS) {
				// The new values are stored before the device is registered and before
				// propertiesChanged refreshes the flags, and CR_OK is written last, so a failure
				// part-way sends no OK.
				properties.deserialize(ctx.memin);
				ctx.cfg.addPropertyObject(this);
				propertiesChanged();
				ctx.writeByte(Network.CR_OK);
			} else if (cmd == Network.CT_INPUTS)
				inputs.netCommand(ctx, inputs);
			else if (cmd == Network.CT_OUTPUTS)
				outputs.netCommand(ctx, outputs);
			else if (cmd == Network.CC_STATUS) {
				// Only a server connection writes the status reply; other connection types still
				// report the command as handled but write nothing.
				if (ctx.iConnectionType == Context.TYPE_SERVER) {
					ctx.writeByte(Network.CR_OK);
					startCommand(ctx.memout);
					ctx.writeByte((byte) cmd);
					// The layout of this reply matches getNotifyMessage: header, command byte,
					// then the status string and the state int.
					serializeStatus(ctx.memout);
				}
			} else if (cmd == Network.CC_TOOGLEOUTPUT) {
				// The output ID is read from the request. Only on-off outputs can be toggled, set
				// or cleared; any other type throws before CR_OK is written.
				InputOutput o = getOutputs().getByID(ctx.readInt());
				if (OnOffOutput.class.isInstance(o))
					((OnOffOutput) o).toggleOutput();
				else
					throw new RuntimeException("Bad output type");
				ctx.writeByte(Network.CR_OK);
			} else if (cmd == Network.CC_SETOUTPUT) {
				InputOutput o = getOutputs().getByID(ctx.readInt());
				if (OnOffOutput.class.isInstance(o))
					((OnOffOutput) o).setOutput();
				else
					throw new RuntimeException("Bad output type");
				ctx.writeByte(Network.CR_OK);
			} else if (cmd == Network.CC_CLEAROUTPUT) {
				InputOutput o = getOutputs().getByID(ctx.readInt());
				if (OnOffOutput.class.isInstance(o))
					((OnOffOutput) o).clearOutput();
				else
					throw new RuntimeException("Bad output type");
				ctx.writeByte(Network.CR_OK);
			} else if (cmd == Network.CC_CUSTOM)
				customCommand(ctx);
			else
				return false;
			return true;
		}
		return true;
	}

	@Override
	public MemoryStream getNotifyMessage(int cmd) throws Throwable {
		// Builds the same header, command byte and status body that a server writes for a
		// CC_STATUS request, so clients can parse pushed and requested status the same way.
		if (cmd == Network.CC_STATUS) {
			MemoryStream m = new MemoryStream();
			startCommand(m);
			m.writeByte(cmd);
			serializeStatus(m);
			return m;
		} else
			return super.getNotifyMessage(cmd);
	}

	/**
	 * The string comes before the int; readers must take them in that order.
	 */
	public void serializeStatus(MemoryStream mem) {
		mem.writeString(getStatus());
		mem.writeInt(getDeviceState());
	}

	@Override
	public void serialize(MemoryStream mem) {
		super.serialize(mem);
		mem.writeBoolean(isMonitor());
		mem.writeString(getVersion());
	}

	@Override
	public void deserialize(MemoryStream mem) throws Throwable {
		super.deserialize(mem);
		bMonitor = mem.readBoolean();
		// The version string is read and dropped so that the stream stays aligned for any fields a
		// subclass reads next.
		mem.readString();
	}

	@Override
	public Element saveToXML(Element el, boolean full) {
		Element element = super.saveToXML(el, full);
		// Monitoring is written only in a full save.
		if (full)
			element.setAttribute("monitor", "" + isMonitor());
		return element;
	}

	public Object output(String szName) {
		return getOutputs().get(szName);
	}

	@Override
	public BaseObject getPathItem(String sz) {
		// "i" and "inputs" resolve to the inputs, "o" and "outputs" to the outputs; any other
		// segment gives null.
		return sz.equals("i") ? getInputs() : sz.equals("o") ? getOutputs()
				: sz.equals("inputs") ? getInputs() : sz.equals("outputs") ? getOutputs() : null;
	}

	@Override
	public void updated() {
		// Reapplies the current flag through setMonitor, so an override of setMonitor runs after
		// an update.
		setMonitor(bMonitor);
	}

	@Override
	public String getKey() {
		return getPath();
	}

	@Override
	public void propertiesChanged() {
		// A flag is on only when its value is exactly "1"; the default "0" and any other text
		// leave it off.
		logSentCommands = properties.getValue("logSentCommands").equals("1");
		logRecvCommands = properties.getValue("logRecvCommands").equals("1");
		debug = properties.getValue("debug").equals("1");
	}

	@Override
	public Properties<?> getProperties() {
		return properties;
	}

	public void loadProperties() throws Throwable {
		// Only a client fetches properties from the server; elsewhere the local values stay as
		// they are.
		if (isClient()) {
			NetResponse nr = sendCommand(Network.CC_GETPROPS);
			properties.deserialize(nr.mem);
		}
	}

	public boolean hasClock() {
		return true;
	}
}
