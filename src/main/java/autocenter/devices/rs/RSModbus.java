/*
 * Drives a device using Modbus framing with CRC-16 over an RS network. The register map is loaded
 * from an XML file named by the modbustype property and turned into inputs and outputs. These are
 * grouped by function code in lstCommands, each group sorted by address. query walks each group
 * and packs nearby registers into read requests of at most maxQueryRegs registers. sendCommand
 * sends each request and decodes the reply into IO states. Replies arrive through receive, which
 * checks them and hands them to the waiting sender through data and the event monitor. The
 * lstCommands lock serializes polling, output writes and custom commands, since they share the
 * request fields.
 */
package autocenter.devices.rs;

import autocenter.base.Context;
import autocenter.base.Logger;
import autocenter.base.Network;
import autocenter.base.XMLTools;
import autocenter.devices.ICommandSent;
import autocenter.inout.InputOutput;
import autocenter.inout.InputOutputs;
import autocenter.inout.inputs.AnalogInput;
import autocenter.inout.inputs.Inputs;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.rrd.RRDatabase;
import autocenter.server.ClientException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSModbus extends RSDevice implements ICommandSent
{
	public enum MBTYPE { MBT_SINGLE, MBT_WORD };
	/**
	 * Name of the loaded configuration. propertiesChanged compares it with the property to decide
	 * whether to reload.
	 */
	String modbusType = "";
	/**
	 * One list per function code, each in ascending address order. Guarded by its own monitor.
	 */
	private final ArrayList<ArrayList<ModbusInOut>> lstCommands = new ArrayList<ArrayList<ModbusInOut>>();
	/**
	 * Largest register count per read request. The "maxqueryregs" option overrides it.
	 */
	private int maxQueryRegs = 9;
	/**
	 * Bits of the reply function code that mark an exception reply. 0 turns detection off.
	 */
	private int exceptionMask = 0;
	Object event = new Object();
	/**
	 * Reply handoff: null until an answer arrives, then the reply byte[] or an Exception.
	 */
	Object data = null;
	/**
	 * iFromIO to iToIO (exclusive) is the range of lstIO that the current request decodes. cmd and
	 * cmdlen are the function code and byte count that receive expects in the reply.
	 */
	int iFromIO = 0;
	int cmd;
	ArrayList<ModbusInOut> lstIO;
	int addr = 0;
	int mbcount = 0;
	int iToIO = 0;
	int cmdlen = 0;
	/**
	 * Set by commandSent and cleared after each wait. receive drops frames while it is false.
	 */
	private boolean waitAnswer = false;
	private long lastSent;
	private boolean isCustomCommand;

	private class	ModbusInOut
	{
		String szName;
		int		address;
		int		size;
		MBTYPE	valueType;
		int		command;
		InputOutput io;
		String	szType;
		public String	szSetToOneCommand;
		public String	szSetToOneError;
		public String	szSetToZeroCommand;
		public String	szSetToZeroError;
		public int 		mask = 0;
		
		public ModbusInOut()
		{
			
		}
		
		/**
		 * Reads a big-endian value at offset i. A single is 4 bytes taken as IEEE float bits, so
		 * 3F 80 00 00 gives 1.0. A word is 2 unsigned bytes, 0 to 65535.
		 */
		public void receive(byte[] data, int i) 
		{
			if( valueType == MBTYPE.MBT_SINGLE )
			{
				int n = ((data[i+0] & 0xFF) << 24) +
						((data[i+1] & 0xFF) << 16) +
						((data[i+2] & 0xFF) << 8) +
						((data[i+3] & 0xFF) << 0);
				if( debug )
					Log("N = " + n + ", I = " + i);
				float s = Float.intBitsToFloat(n);
				io.stateInput(s);
			}
			else if( valueType == MBTYPE.MBT_WORD )
			{
				int n = ((data[i+0] & 0xFF) << 8) +
					 	((data[i+1] & 0xFF) << 0);
				// Lets several IOs share one register, each keeping its own bits. For example,
				// mask 1 on 0x0003 gives 1.
				if( mask != 0 )
					n &= mask;
				if( debug )
					Log("N = " + n + ", I = " + i);
				io.stateInput(n);	
			}
		}
	}
	
	
	@Override
	public void init()
	{
		super.init();
		// Declared here so a configured type differs from the default and is saved.
		properties.add("modbustype", "");
	}

	@Override
	public void propertiesChanged()
	{
		super.propertiesChanged();
		// Reloads only on a real change of type, not on every property update.
		if( !modbusType.equals(properties.getValue("modbustype")) )
		{
			modbusType = properties.getValue("modbustype");
			reload();
		}
	}

	private void reload()
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Stops the parser from fetching external entities while reading the config.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Reads basePath/modbus/<type>.xml. A missing file throws into the catch below, which
			// leaves the current lists in place.
			File fconfig = new File(ctx.cfg.basePath, "modbus"+File.separator+modbusType+".xml");
			if( !fconfig.exists() )
				throw new Throwable("File " + fconfig.getPath() + " does not exists");
			Document doc = db.parse(fconfig);
			Element cfg = doc.getDocumentElement();

			{
					List<Element> nodes = XMLTools.getChildrenByTagName(cfg, "option");
			    for(int i=0; i<nodes.size(); i++){
			    	Element e = nodes.get(i);
			    	String name = e.getAttribute("name");
			    	String value = e.getAttribute("value");
			    	if( "maxqueryregs".equals(name) )
			    	{
			    		// A non-numeric value throws and aborts the reload before the lists are
			    		// cleared.
			    		maxQueryRegs = Integer.parseInt(value);
			    	}
			    	else if( "exceptionmask".equals(name) )
			    	{
			    		exceptionMask = Integer.parseInt(value);
			    	}
			    }
			}
			
			// Cleared once, before both readInOut calls, because each call appends groups. An
			// input and an output with the same command end up in one group.
			synchronized(lstCommands) { lstCommands.clear(); }
			readInOut(cfg, "inputs", "input", inputs);
			readInOut(cfg, "outputs", "output", outputs);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Builds the IO list from the single <tags> block. No block, or more than one block, yields an
	 * empty list, which still replaces the existing items. Entries with an unknown valuetype are
	 * skipped. A bad address or command number throws up to reload.
	 */
	private void readInOut(Element cfg, String tags, String tag, InputOutputs ios) 
	{
		ArrayList<ModbusInOut> lstIO = new ArrayList<RSModbus.ModbusInOut>();
		{
			List<Element> nodes = XMLTools.getChildrenByTagName(cfg, tags);
			if( nodes.size() == 0 )
			{
			}
			else if( nodes.size() > 1 )
			{
				Log(modbusType+" has too many <" + tags + "> tags");
			}
			else
			{
				NodeList xlst = nodes.get(0).getChildNodes();
				for( int i = 0; i < xlst.getLength(); i++ )
				{
					Node node = xlst.item(i);
					if( node.getNodeType() == Node.ELEMENT_NODE )
					{
						if( tag.equals(node.getNodeName()) )
						{
							Element e = (Element)node;
							ModbusInOut mbio = new ModbusInOut();
							mbio.szName = XMLTools.getAttrib(e, "name");
							mbio.address = Integer.parseInt(XMLTools.getAttrib(e, "address"));
							mbio.command = Integer.parseInt(XMLTools.getAttrib(e, "command"));
							mbio.szSetToOneCommand = XMLTools.getAttrib(e, "setToOneCommand");
							mbio.szSetToOneError = XMLTools.getAttrib(e, "setToOneError");
							mbio.szSetToZeroCommand = XMLTools.getAttrib(e, "setToZeroCommand");
							mbio.szSetToZeroError = XMLTools.getAttrib(e, "setToZeroError");
							{
								String sz = XMLTools.getAttrib(e, "valuetype");
								if( "single".equals(sz) )
									mbio.valueType = MBTYPE.MBT_SINGLE;
								else if( "word".equals(sz) )
									mbio.valueType = MBTYPE.MBT_WORD;
								else
								{
									Log("Unknown valuetype: " + sz);
									continue;
								}
							}
							mbio.szType = XMLTools.getAttrib(e, "type");
							try
							{
								// A missing or non-numeric mask leaves 0, which means no masking.
								mbio.mask = Integer.parseInt(e.getAttribute("mask"));
							}
							catch(Throwable t)
							{
								// mask is optional
							}
			
							lstIO.add(mbio);
						}
						else
							Log("Unknown item: " + node.getNodeName());
					}
				}
			}
		}

		// Locks ios.items first and lstCommands second.
		synchronized(ios.items)
		{
			synchronized(lstCommands) 
			{
				ios.items.clear();
				for( int i = 0; i < lstIO.size(); i++ )
				{
					ModbusInOut mbio = lstIO.get(i);
					if( "onoff".equals(mbio.szType)  )
					{
						// "onoff" becomes an input or an output depending on which collection is
						// being filled. "analog" is always an AnalogInput.
						if( Inputs.class.isInstance(ios) )
							mbio.io = OnOffInput.create(OnOffInput.class, ctx, ios, mbio.szName, this);
						else
							mbio.io = OnOffOutput.create(OnOffOutput.class, ctx, ios, mbio.szName, this);
						ios.add(mbio.io);
					}
					else if( "analog".equals(mbio.szType) )
					{
						mbio.io = AnalogInput.create(AnalogInput.class, ctx, ios, mbio.szName, this);
						if( mbio.valueType == MBTYPE.MBT_SINGLE )
							mbio.io.setRRDDataType(RRDatabase.RRDT_SINGLE);
						ios.add(mbio.io);
					}
					else
					{
						Log("Unknown input type: " + mbio.szType);
						mbio = null;
					}
					
					if( mbio != null )
					{
				    ArrayList<ModbusInOut> lstC = null;
				    // Finds the group whose first entry has the same function code.
				    for(int j = 0; j < lstCommands.size(); j++)
				    {
				    	lstC = lstCommands.get(j);
				    	if( lstC.get(0).command == mbio.command )
				    		break;
				    	lstC = null;
				    }
				    if( lstC == null )
				    {
				    	lstC = new ArrayList<RSModbus.ModbusInOut>();
				    	lstCommands.add(lstC);
				    }
				    // Inserts before the first entry with an equal or higher address, keeping the
				    // order. Adding 5 to [2,5] gives [2,new 5,5].
				    for(int j = 0; j < lstC.size(); j++)
				    {
				    	if( lstC.get(j).address >= mbio.address )
				    	{
				    		lstC.add(j, mbio);
				    		mbio = null;
				    		break;
				    	}
				    }
				    if( mbio != null )
				    	lstC.add(mbio);
					}
				}
			}
		}
    
	}


	/**
	 * Modbus CRC-16: starts at 0xFFFF and uses the reflected polynomial 0xA001. Callers append the
	 * low byte first.
	 */
	private int modbusCrc16(byte[] buf, int from, int len) 
	{
		int crc = 0xFFFF;

	    for (int i = from; i < (from+len); i++)
	    {
	        crc ^= buf[i] & 0xFF;
	        for (int j = 0; j < 8; j++)
	        {
	        	if( (crc & 1) == 1)
	                crc = (crc >> 1) ^ 0xA001;
	            else
	                crc = crc >> 1;
	        }
	    }

	    return crc;
	}


	@Override
	public synchronized void customCommand(Context ctx) 
	{
		try
		{
			// The client sends the frame body without the unit address or CRC. This method adds
			// both, waits up to 1 s, and returns CR_OK followed by the whole reply frame. Any
			// failure is wrapped in a RuntimeException.
			byte[] cmd = ctx.readBytes();
			int crc;
			byte[] buf = new byte[cmd.length+1+2];
			buf[0] = MAC[0];
			System.arraycopy(cmd, 0, buf, 1, cmd.length);
	
			crc = modbusCrc16(buf, 0, buf.length-2);
			buf[buf.length-2] = (byte)(crc & 0xFF);
			buf[buf.length-1] = (byte)(crc >> 8);
	
			
			synchronized(lstCommands)
			{
				data = null;
				// Makes receive skip the function code and byte count checks, since an arbitrary
				// command's reply shape is not known here.
				isCustomCommand = true;

				try {
					sendRS(buf, this);
					synchronized(event)
					{
						event.wait(1000);
						// Clearing the flag makes receive ignore any answer that arrives late.
						waitAnswer = false;
					}
				} finally {
					isCustomCommand = false;
				}
			
				if( data == null )
				{
					// On timeout, the pending RS send is cancelled before the error is raised.
					rss.cancelRS();
					throw new Throwable("Command timeout");
				}
				if( Exception.class.isInstance(data) )
				{
					throw (Exception)data;
				}
	
				ctx.writeByte(Network.CR_OK);
				ctx.writeBytes((byte[]) data);
			}
		}
		catch( Throwable t )
		{
			throw new RuntimeException(t);
		}
	}

	@Override
	public boolean receive(byte[] buf)
	{
		// A frame is accepted only if it is longer than 3 bytes, carries this unit's address,
		// arrives while an answer is awaited, and has a matching trailing CRC.
		if( buf.length <= 3 )
			return false;
		if( buf[0] != MAC[0] )
			return false;
		if( !waitAnswer )
			return false;
		
		{
    		int crc;
    		
    		crc = modbusCrc16(buf, 0, buf.length-2);
    		if( buf[buf.length-2] != (byte)(crc & 0xFF) || buf[buf.length-1] != (byte)(crc >> 8) )
    		{
    			return false;
    		}
		}

		if( logRecvCommands )
		{
			Log(" <- " + Logger.DumpBuf(buf) + " (" + (System.currentTimeMillis()-lastSent) + ")");
		}
		
		// With mask 0x80, a reply function byte of 0x83 is reported as "Exception 3".
		if( exceptionMask != 0 && (buf[1] & 0xFF & exceptionMask) != 0 )
		{
			synchronized(event)
			{
				if( waitAnswer )
				{
					data = new Exception("Exception " + (buf[1] & ~exceptionMask & 0xFF));
					event.notify();
				}
				return true;
			}
		}

		if( !isCustomCommand )
		{
			// A normal read reply must echo the function code and a byte count equal to cmdlen.
			// For example, 3 word registers expect 6.
			if( (buf[1] & 0xFF) != cmd )
			{
				System.err.println("Unexpected cmd " + (buf[1] & 0xFF) + " != " + cmd);
				return false;
			}
			if( (buf[2] & 0xFF) != cmdlen )
			{
				System.err.println("Unexpected cmdlen " + (buf[2] & 0xFF) + " != " + cmdlen);
				return false;
			}
		}
		
		synchronized(event)
		{
			if( waitAnswer )
			{
				data = buf;
				event.notify();
			}
			return true;
		}
	}
	
/**
 * 
 * 
 * byte	address;
 * byte	function code;
 * word	start address in HI-LO fmt;
 * word	reg. count in HI-LO fmt;
 * byte	CRC-16
 * byte	CRC-16 
 * 
 * @throws Throwable 
 * 
 */
 	
	private void sendCommand() throws Throwable
	{
		int crc;
		byte[] buf = new byte[8];
		buf[0] = MAC[0];
		buf[1] = (byte)cmd;
		buf[2] = (byte)(addr >> 8);
		buf[3] = (byte)(addr & 0xFF);
		buf[4] = (byte)(mbcount >> 8);
		buf[5] = (byte)(mbcount & 0xFF);

		crc = modbusCrc16(buf, 0, buf.length-2);
		buf[buf.length-2] = (byte)(crc & 0xFF);
		buf[buf.length-1] = (byte)(crc >> 8);

		// Reset before sending so an earlier reply is never decoded. If the reply lands before the
		// wait starts, data is already set and the check after the 1 s wait still passes.
		data = null;
		sendRS(buf, this);

		synchronized(event)
		{
			event.wait(1000);
			waitAnswer = false;
		}

		if( data == null )
		{
			rss.cancelRS();
			// The timeout propagates out of query to its caller.
			throw new Throwable("Command timeout");
		}
		
		if( Exception.class.isInstance(data) )
		{
			// exception answer: states are left unchanged
		}
		else
		{
			// Save Status
			byte[] b = (byte[]) data;
			// Reply bytes 0 to 2 are the address, function code and byte count. A register at
			// address a starts at (a - iFirst) * 2 + 3, so with iFirst 10, address 12 starts at
			// byte 7. IOs that share an address decode the same bytes.
			int iFirst = lstIO.get(iFromIO).address;
			for( int iIO = iFromIO; iIO < iToIO; iIO++ )
			{
				ModbusInOut mbio = lstIO.get(iIO); 
				mbio.receive(b, (mbio.address-iFirst)*2+3);
			}
		}

	}

	@Override
	public byte[] query() throws Throwable
	{
		synchronized(lstCommands)
		{
			// Packs registers into requests. With maxQueryRegs 9 and words at 0, 1, 8 and 9,
			// address 8 gives cmdlen 18, which still fits. Address 9 would need 20 > 18, so 9
			// registers from 0 are sent for the first three IOs. Register 9 then goes alone in the
			// final request.
			cmdlen = 0;
			mbcount = 0;
			int lastaddress = -1;
			for(int i = 0; i < lstCommands.size(); i++)
			{
				lstIO = lstCommands.get(i);
				// each command group starts a new request
				cmdlen = 0;
				lastaddress = -1;
				for(iToIO = 0; iToIO < lstIO.size(); iToIO++ )
				{
					ModbusInOut mbio = lstIO.get(iToIO);
					// Repeated addresses add no length but stay in the iFromIO to iToIO range, so
					// they are still decoded.
					if( mbio.address == lastaddress )
					{
						continue;		// Don't read the same register (serveral inouts may use the same register)
					}
					lastaddress = mbio.address;
					cmd = mbio.command;
					int mblen = 0;
					if( mbio.valueType == MBTYPE.MBT_SINGLE )
						mblen = 4;
					else if( mbio.valueType == MBTYPE.MBT_WORD )
						mblen = 2;
					
					if( cmdlen == 0 )
					{
						iFromIO = iToIO;
						addr = mbio.address;
					}
					
					if( (mbio.address - addr) * 2 + mblen > maxQueryRegs * 2 )
					{
						sendCommand();
						cmdlen = mblen;
						mbcount = mblen / 2;
						iFromIO = iToIO;
						addr = mbio.address;
					}
					else
					{
						cmdlen = (mbio.address - addr) * 2 + mblen;
						mbcount = cmdlen / 2;
					}
				}
				if( cmdlen != 0 )
				{
					sendCommand();
				}
			}
		}
		
		// Results are delivered by updating the IO states, not through the return value.
		return null;
	}

	@Override
	public void commandSent() 
	{
		// Called through ICommandSent for frames sent with this as sender. It arms receive and
		// starts the timing shown in the receive log.
		waitAnswer = true;
		lastSent = System.currentTimeMillis();
	}
	
	@Override
	public void outputOutput(InputOutput io, double state)
	{
		System.out.println("MB outputOutput " + io.getName() + " " + state);
		ModbusInOut mbio = getModBusIO(io);
		if( mbio == null )
			throw new RuntimeException("IO without MBIO");
		String cmd = null;
		// Only states exactly 1 and 0 can be written. A configured error text rejects that state
		// before anything is sent.
		if( state == 1.)
		{
			if( mbio.szSetToOneError.length() > 0 )
				throw new ClientException(mbio.szSetToOneError);
			if( mbio.szSetToOneCommand.length() == 0 )
				throw new ClientException("Don't know how to set to One");
			cmd = mbio.szSetToOneCommand;
		}
		else if( state == 0. )
		{
			if( mbio.szSetToZeroError.length() > 0 )
				throw new ClientException(mbio.szSetToZeroError);
			if( mbio.szSetToZeroCommand.length() == 0 )
				throw new ClientException("Don't know how to set to Zero");
			cmd = mbio.szSetToZeroCommand;
		}
		if( cmd == null )
			throw new ClientException("Don't know how to set to " + state);

		// The command is hex bytes separated by single spaces, for example "06 00 01 00 01", and
		// is framed like a custom command.
		String[] cmds = cmd.split(" ");
		byte[] bcmd = new byte[cmds.length];
		
		for(int i = 0; i < cmds.length; i++)
		{
			bcmd[i] = (byte) Integer.parseInt(cmds[i], 16);
		}

		{
			int crc;
			byte[] buf = new byte[bcmd.length+3];
			buf[0] = MAC[0];
			System.arraycopy(bcmd, 0, buf, 1, bcmd.length);
	
			crc = modbusCrc16(buf, 0, buf.length-2);
			buf[buf.length-2] = (byte)(crc & 0xFF);
			buf[buf.length-1] = (byte)(crc >> 8);
			
			synchronized(lstCommands)
			{
				try {
					// The expected reply function code and byte count are taken from the first two
					// command bytes.
					this.cmd = buf[1];
					cmdlen = buf[2];
					data = null;
					sendRS(buf, this);
	
					synchronized(event)
					{
						event.wait(1000);
						waitAnswer = false;
					}
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
				if( data == null )
				{
					rss.cancelRS();
					throw new ClientException("Command timeout");
				}
				
				if( Exception.class.isInstance(data) )
				{
					throw new ClientException(((Exception) data).getMessage());
				}
			}	
		}
		
		// The state is recorded only after an accepted, non-exception reply.
		io.dSetState = state;
		io.notifyChange(Network.CC_STATUS);
	}

	private ModbusInOut getModBusIO(InputOutput io) 
	{
		// Linear search by identity. Returns null for an IO that did not come from this
		// configuration.
		synchronized(lstCommands)
		{
			for( ArrayList<ModbusInOut> mbios : lstCommands )
			{
				Iterator<ModbusInOut> iterator = mbios.iterator();
				while( iterator.hasNext() )
				{
					ModbusInOut mbio = iterator.next();
					if( mbio.io == io )
						return mbio;
				}
			}
		}
		return null;
	}



}
