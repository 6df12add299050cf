/*
 * Base for the inputs and outputs of a device. It keeps a current state, a requested set state and
 * the time of the last input. The static factory builds the subclass that matches an XML tag, and
 * stateInput takes readings, raises status notifications and feeds the RRD databases.
 * processCommand answers network requests for status, properties and RRD data; on a client, status
 * received from the server is unpacked into the same fields. A ref attribute, resolved at start,
 * makes this object follow another InputOutput's value through notify.
 */
package autocenter.inout;

import autocenter.base.BaseObject;
import autocenter.base.Compat;
import autocenter.base.Context;
import autocenter.base.INotify;
import autocenter.base.IPropertyObject;
import autocenter.base.MemoryStream;
import autocenter.base.NamedObject;
import autocenter.base.NetResponse;
import autocenter.base.Network;
import autocenter.base.Properties;
import autocenter.base.Property;
import autocenter.base.XMLTools;
import autocenter.devices.Device;
import autocenter.inout.inputs.DiscreteInput;
import autocenter.inout.inputs.ImpulseInput;
import autocenter.inout.inputs.Input;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.inputs.StringInput;
import autocenter.inout.inputs.TemperatureInput;
import autocenter.inout.outputs.DiscreteOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;
import autocenter.inout.outputs.StringOutput;
import autocenter.inout.outputs.TemperatureOutput;
import autocenter.rrd.RRDValues;
import autocenter.rrd.RRDatabase;
import autocenter.rrd.RRDatabases;

import java.nio.ByteBuffer;
import java.util.Date;

import org.w3c.dom.Element;

public class InputOutput extends NamedObject implements IPropertyObject, INotify {
    public Device  dev;
    /**
     * Text state, written to the status stream only when isStringStatus is true.
     */
    public String  szState =  "";
    /**
     * Text of dState as given by getValue(), refreshed only when stateInput changes the state.
     */
    public String  dValue =  "";
    
    public double  dState      = 0;
    /**
     * Last value passed to stateInput before processRaw was applied.
     */
    public double  dRaw;
    /**
     * Time of the last accepted input, as a Delphi-style date from Compat.toDelphiDate.
     */
    public double  dLastStateInput = 0; 
    private double dFirstDate;
    /**
     * Requested state; isSet() compares it with dState.
     */
    public double  dSetState   = 0;
    public int     iType;
    public int     iSubType;
    
    /**
     * Direction codes, numbered from one.
     */
    public static int INOUT_INPUT  = 1; 
    public static int INOUT_OUTPUT = 2; 
  
    /**
     * Subtype codes; the numbering has gaps, so code must compare against these constants.
     */
    public static int INPUT_TYPE_SIMPLE               = 0;
    public static int INPUT_TYPE_IMPULS               = 1; 
    public static int INPUT_TYPE_TEMPERATURE          = 2; 
    public static int INPUT_TYPE_ANALOG               = 3;
    public static int INPUT_TYPE_CARD                 = 4;
    public static int INPUT_TYPE_IMPULSE_WATTMETER    = 5;
    public static int INPUT_TYPE_DIMMER               = 6;
    public static int INPUT_TYPE_ANALOG10             = 9;
    public static int INPUT_TYPE_KEYBOARD             = 10;
    public static int INPUT_TYPE_REMOTE               = 11;
    public static int INPUT_TYPE_CARDREADER           = 12;
    public static int INPUT_TYPE_BARCODEREADER        = 13;
    public static int INPUT_TYPE_DISCRETE             = 14;
    public static int INPUT_TYPE_IMPULSE_WATERMETER   = 15;
    public static int INPUT_TYPE_STRING               = 16;
    public static int INPUT_TYPE_KEYS                 = 17;
    public static int INPUT_TYPE_DELTA                = 18;
      
    public static int OUTPUT_TYPE_SIMPLE              = 0;
    public static int OUTPUT_TYPE_PWM                 = 1;
    public static int OUTPUT_TYPE_TEMPERATURE         = 2;
    public static int OUTPUT_TYPE_DIMMER              = 3;
    public static int OUTPUT_TYPE_PLAYER              = 4;
    public static int OUTPUT_TYPE_REMOTE              = 5;
    public static int OUTPUT_TYPE_DISCRETE            = 6;
    public static int OUTPUT_TYPE_NUMBER              = 7;
    public static int OUTPUT_TYPE_STRING              = 8;
    
    /**
     * Created in init(); holds at least clientName and format.
     */
    public Properties<Property> properties;
    private String ref = "";
    public boolean statusReceived = false;
    /**
     * Created in init() and started in start(), so init() must run first.
     */
    protected RRDatabases rrd;
    private int    rrdDataType = 0;
      
  public InputOutput(){
  	super();
  }
    
  @Override
public void init(Element el) {
    super.init(el);
    ref = XMLTools.getAttrib(el, "ref");
  }
  
  @Override
  public Element saveToXML(Element el, boolean full) {
      el = super.saveToXML(el, full);
      // The ref is written only for a full save and when it is set.
      if (full && ref != null && !"".equals(ref)) {
          el.setAttribute("ref", ref);
      }
      return el;
  }
  
  // Subscribes this object to notifications of the referenced InputOutput
  private void setRef(String ref) {
    if (ref == null || ref.equals("")) {
        return;
    }
    this.ref = ref;
    // Looks the path up in the loaded configuration; a missing or wrong-typed target is logged,
    // not thrown.
    BaseObject o = ctx.cfg.getFromPath(ref);
    if (o == null) {
        Log("Reference not found: "+ref);
        return;
    }
    if (!InputOutput.class.isInstance(o)) {
        Log("Reference ["+ref+"] must resolve to InputOutput");
        return;
    }
    InputOutput io = (InputOutput)o;
    try {
        // After this call the target calls notify() on this object, which copies its value in
        // through stateInput.
        io.addNotify(this);
    } catch (Throwable t) {
    	t.printStackTrace();
    }
  }
@Override
public void start() {
	super.start();
	// Resolved at start, when every device is loaded, so a ref may name a later one.
	setRef(ref);
	rrd.start();
}
  
  @Override
protected void init() {
      super.init();
      // Defaults: an empty clientName makes getClientName fall back to the name, and "%.0f" rounds
      // formatted values to whole numbers.
      properties = new Properties<Property>(ctx, this);
		properties.add("clientName", "");
		properties.add("format", "%.0f");
		rrd = new RRDatabases(ctx, this);
  }

  private void openFile() {
  }
  
  /**
   * parent is the list and parent.parent the owning Device; both must be non-null, and an unknown
   * tag throws.
   */
  public static BaseObject init(Class<? extends BaseObject> cls, Context ctx, BaseObject parent, Element el) {
    InputOutput result;
  	String szType = el.getTagName();
    if (parent == null) {
        throw new RuntimeException("Null parent list");
    }
    if (parent.parent == null) {
        throw new RuntimeException("Null parent device list");
    }
  	if (szType.equals("onoffoutput"))
  		result= OnOffOutput.create(OnOffOutput.class, ctx, parent);
  	else if (szType.equals("onoffinput"))
  		result = OnOffInput.create(OnOffInput.class, ctx, parent);
  	else if (szType.equals("impulseinput"))
  		result = ImpulseInput.create(ImpulseInput.class, ctx, parent);
  	else if (szType.equals("discreteoutput"))
  		result = DiscreteOutput.create(DiscreteOutput.class, ctx, parent);
  	else if (szType.equals("discreteinput"))
  		result = DiscreteInput.create(DiscreteInput.class, ctx, parent);
      else if (szType.equals("temperatureoutput"))
  		result =TemperatureOutput.create(TemperatureOutput.class, ctx, parent);
  	else if (szType.equals("temperatureinput"))
  		result = TemperatureInput.create(TemperatureInput.class, ctx, parent);
  	else if (szType.equals("input"))
  		result = Input.create(Input.class, ctx, parent);
  	else if (szType.equals("output"))
  		result = Output.create(Output.class, ctx, parent);
  	else if (szType.equals("stringinput"))
		result = StringInput.create(StringInput.class, ctx, parent);
  	else if (szType.equals("stringoutput"))
		result = StringOutput.create(StringOutput.class, ctx, parent);
  	else
  		throw new RuntimeException("Bad tag name: " + el.getTagName());
    if (result != null) {
    	// dev is set before init(el), so init code can already reach the device.
    	result.dev = (Device)parent.parent;
        result.init(el);
    }
    return result;
  }

  @Override
public void added(BaseObject source) {
  }
  
  @SuppressWarnings("unchecked")
public static <T extends InputOutput> T create(Class<T> c, Context ctx, InputOutputs<?> list, String szName, Device dev) {
	  T r = (T)create(c, ctx, list, szName);
	  r.dev = dev;
	  return r;
  }
   
  /**
   * Field order here must match deserialize(): base fields, two ints, a double, then the
   * properties.
   */
  @Override
public void serialize(MemoryStream mem) {
  	super.serialize(mem);
    mem.writeInt(iType);
    mem.writeInt(iSubType);
    mem.writeDouble(dFirstDate);
    properties.serialize(mem);
  }

  @Override
public void deserialize(MemoryStream mem) throws Throwable {
  	super.deserialize(mem); 
	// type, subtype and first date are read but not applied
	mem.readInt();
	mem.readInt();
	mem.readDouble();
	properties.deserialize(mem);
	propertiesChanged();
  }

  /**
   * Layout: last input time, state and set state as doubles, then the text state only for string
   * types; deserializeStatus reads the three doubles.
   */
  public void serializeStatus(MemoryStream mem) {
	mem.writeDouble(dLastStateInput);
	mem.writeDouble(dState);
	mem.writeDouble(dSetState);
	if (isStringStatus())
		mem.writeString(szState);
  }

  protected boolean isStringStatus() {
      return false;
  }
  
	@Override
public void doNotify(INotify cst) {
		super.doNotify(cst);
		// Also pushes the current status to the new subscriber.
		doNotify(Network.CC_STATUS, cst);
	}
  
	@Override
public MemoryStream getNotifyMessage(int cmd) throws Throwable {
    	MemoryStream stream = null;
    	// A status message is the command header, the command byte and serializeStatus; other
    	// commands go to the superclass.
    	if (cmd == Network.CC_STATUS) {
    		stream = new MemoryStream();
    		startCommand(stream);
    		stream.writeByte(cmd);
    		serializeStatus(stream);
    	} else {
    		stream = super.getNotifyMessage(cmd);
    	}
    	return stream;
	}
  
@Override
public void propertiesChanged() {
}
 
/**
 * Sends a status request and waits for the reply; any failure is printed, and the old values stay
 * in place.
 */
public void updateStatus() {
  	ctx.startSend();
  	startCommand();
  	ctx.writeByte(Network.CC_STATUS);
  	try {
  		NetResponse r = ctx.endSendWaitResponse();
  		deserializeStatus(r.mem);
	} catch (Throwable t) {
		t.printStackTrace();
	}    
  }  

@Override
protected boolean processCommand(Context ctx, int cmd) throws Throwable {
  	boolean result = false;
    if (cmd == Network.CT_RRD) {
    	result = true;
    	rrd.netCommand(ctx, rrd);
    } else if (cmd == Network.CC_STATUS) {
	  	result = true;
	  	// A client takes the status pushed to it and tells local listeners; a server replies OK
	  	// followed by its status.
	  	if (isClient()) {
			deserializeStatus(ctx.memin);
  			doNotify(Network.CC_UPDATE);
	  	} else if (isServer()) {
	    	ctx.writeByte(Network.CR_OK);
  			serializeStatus(ctx.memout);
	  	}
	} else if (cmd == 156) {
        // Replies with stored data points for a time range; see getDataPoints.
        result = true;
        getDataPoints(ctx);
	} else if (cmd == Network.CT_RRDINFO) {
		result = true;
		ctx.writeByte(Network.CR_OK);
		// Held while the names are written, so the count always matches the number of names sent.
		synchronized(rrd.items) {
			ctx.writeInt(rrd.items.size());
			for (RRDatabase r : rrd.items) {
				ctx.writeString(r.szName);
			}
		}
	} else if (cmd == Network.CC_GETPROPS) {
		result = true;
		ctx.writeByte(Network.CR_OK);
		properties.serialize(ctx.memout);
    } else if (cmd == Network.CC_SETPROPS) {
    	result = true;
    	properties.deserialize(ctx.memin);
    	// The object is registered with the configuration after its properties change.
    	ctx.cfg.addPropertyObject(this);
    	propertiesChanged();
    	ctx.writeByte(Network.CR_OK);
    }
    return result;
}

protected void deserializeStatus(MemoryStream mem) {
		statusReceived = true;
		dLastStateInput = mem.readDouble();
		dState = mem.readDouble();
		dSetState = mem.readDouble();
	}

  public final String getValue() {
  	return getValue(false);
  }

  public final String getValue(boolean format) {
    return getValue(dState, format);
  }

  public String getValue(double value, boolean format) {
      // Example with format "%.0f": 3.6 gives "4"; with an empty format or format=false,
      // Double.toString gives "3.6".
      if (format) {
          String fmt = properties.getValue("format");
          if (fmt.length() > 0) {
              return String.format(fmt, value);
          }
      }
      return Double.toString(value);
  }

    public double processRaw(double raw) {
        return raw;
    }

	public boolean stateInput(double dState) {
		// Double.MIN_VALUE means no reading: the state and time stay unchanged, but the RRD loop
		// below still runs.
		if (dState != Double.MIN_VALUE) {
			dRaw = dState;
	        dState = processRaw(dState);
			// If the set state was tracking the old state, it follows the new one. With both at 5
			// and a new value of 7, both become 7. With a pending set state of 10, it stays 10.
			if (dSetState == this.dState)
				dSetState = dState;
			dLastStateInput = Compat.toDelphiDate(new Date());
			// The parameter shadows the field, so this.dState is the stored state; listeners are
			// told only when it changes.
			if (this.dState != dState) {
				this.dState = dState;
				dValue = getValue();
				notifyChange(Network.CC_STATUS);		    
			}
		}
    	synchronized(rrd.items) {
			for (RRDatabase db : rrd.items) {
				db.putValue(dState);
			}
    	}
		// True when there was no reading or the set state matches the new value; 10 against 7
		// gives false.
		return dState == Double.MIN_VALUE || dSetState == dState;
	}

    @Override
    public Properties<?> getProperties() {
    	return properties;
    }
    
	@Override
    public String getKey() {
    	return getPath();
    }
	
	@Override
    public boolean notify(BaseObject source, ByteBuffer buf) {
		try {
			InputOutput io = (InputOutput)source;
			// Takes the source's unformatted Double.toString text, so parseDouble reads it back; a
			// parse error is printed and true is still returned.
			stateInput(Double.parseDouble(io.getValue(false)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

    public int getRRDDataType() {
        return rrdDataType;
    }

    public void setRRDDataType(int rrdDataType) {
        this.rrdDataType = rrdDataType;
    }

	private void getDataPoints(Context ctx) throws Throwable {
	    // Request: from and to dates as doubles, then the database index.
	    double dtFrom = ctx.readDouble();
	    double dtTo   = ctx.readDouble();
	    int index     = ctx.readInt();
	    RRDValues values;
	    synchronized(rrd.items) {
	        // Checked under the lock, so the list can't shrink between the check and get().
	        if (index < 0 || index >= rrd.items.size()) {
	            throw new Throwable("Invalid database index: " + index);
	        }
            values = rrd.items.get(index).GetValues(dtFrom, dtTo, 0);
        }
	    // Reply: OK, the point count, the first date, the time step, a more-data flag, then each
	    // value.
	    ctx.writeByte(Network.CR_OK);
	    ctx.writeInt(values.values.length);
	    ctx.writeInt(values.iFromDate);
	    ctx.writeInt(values.TimeStep);
	    ctx.writeBoolean(values.bMore);
	    for (int i=0; i<values.values.length; i++) {
	        ctx.writeDouble(values.values[i]);
	    }
	}
  
    public void setValue(String value) throws Throwable {
    	throw new Throwable("Not implemented");
    }

    public boolean isSet() {
       	// Exact double comparison; true after stateInput has reached the set state.
       	return dSetState == dState;
    }

    public String getSetValue(boolean format) {
    	return getValue(dSetState, format);
    }

    public String getClientName() {
        // Example: with an empty clientName and the name "lamp", the result is "(lamp)".
        String result = properties.getValue("clientName");
        if (result.length() <= 0) {
            result = "("+szName+")";
        }
        return result;
    }
}
