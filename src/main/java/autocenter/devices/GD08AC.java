/*
 * Drives a card-reader door controller with two card readers, a tamper input, a lock output and a
 * relay output, all registered with the base Controller in init. Card packets arriving in receive
 * update a reader, call authenticate and switch the lock on. outputOutput for the Lock output
 * wakes a worker thread that startMonitor creates and stopMonitor ends, and that thread writes the
 * pulse length and the lock bit to the device. Status bytes come back through processStatus into
 * digitalProcess, which updates the lock and tamper states and the Locked/Unlocked status text.
 */
package autocenter.devices;

import autocenter.base.Network;
import autocenter.inout.InputOutput;
import autocenter.inout.inputs.CardReaderInput;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.outputs.OnOffOutput;

import java.io.ByteArrayInputStream;

public class GD08AC extends Controller
{
	CardReaderInput reader1;
	CardReaderInput reader2;
	OnOffOutput lock;
	private OnOffOutput relay;
	private OnOffInput tamper;
	
	@Override
	public void init()
	{
		super.init();
		iType = 4;
		reader1 = CardReaderInput.create(CardReaderInput.class, ctx, inputs, "Reader 1", this);
		reader2 = CardReaderInput.create(CardReaderInput.class, ctx, inputs, "Reader 2", this);
		
		lock = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "Lock", this);
		// The worker thread reads this value back each time it runs and turns it into the time
		// written to the device.
		lock.properties.add("activeTime", "2.5");
		
		inputs.add(reader1);
		inputs.add(reader2);
		inputs.add(tamper = OnOffInput.create(OnOffInput.class, ctx, inputs, "Tamper", this));
		tamper.properties.add("asButton", "0");
		outputs.add(lock);
		
		relay = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "Relay", this);
		outputs.add(relay);
	}
	
	/**
	 * The worker is created and removed only inside synchronized(this), and its own monitor
	 * carries the wait/notify hand-off with outputOutput.
	 */
	Thread unlock;
	
	@Override
	protected void stopMonitor()
	{
		super.stopMonitor();
		
		synchronized(this)
		{
			if(unlock != null)
			{
				unlock.interrupt();
				// Joining waits until the worker has left its loop, so a following startMonitor
				// cannot leave two workers writing registers.
				try { unlock.join(); }
				catch (InterruptedException e) { e.printStackTrace(); }
				unlock = null;
			}
		}
	}
	
	@Override
	protected void startMonitor()
	{
		super.startMonitor();
		
		synchronized(this)
		{
			if(unlock == null)
			{
				unlock = new Thread(new Runnable() { @Override public void run()
				{
				for(;;) try
				{
					// Blocks until outputOutput notifies; an interrupt from stopMonitor surfaces
					// here as InterruptedException and ends the loop.
					synchronized(unlock) { unlock.wait(); }

					int time = 0x0A00;
					try
					{
						double atime = Double.parseDouble(lock.properties.getValue("activeTime"));
						// With activeTime 2.5 this gives 2.5 * 1024 = 2560 (0x0A00) plus 0x100, so
						// 0xB00 = 2816 is written; if the property is missing or not a number, the
						// 0x0A00 default is kept.
						time = (int) (atime * 0x400) + 0x100;
					}
					catch (Throwable e) { }
					
					writePC(0x9C, (short) time);
					// Bit 1 of register 0x51 is read, changed and written back so its other bits
					// survive; an inverted lock clears the bit for an on request and sets it for
					// off.
					if(lock.isInverted())
						if(lock.dSetState != 0)
							writePC(0x51, (byte) (readPC(0x51) & ~2));
						else
							writePC(0x51, (byte) (readPC(0x51) | 2));
					else
						if(lock.dSetState != 0)
							writePC(0x51, (byte) (readPC(0x51) | 2));
						else
							writePC(0x51, (byte) (readPC(0x51) & ~2));
				}
				catch(InterruptedException e) { break; }
				catch(Throwable t) { Log(t); }
				} });
				unlock.start();
			}
		}
	}
	
	@Override
	protected void digitalProcess(int inputs) throws Throwable
	{
		// Bit 1 of the status byte is the lock feedback, flipped when the lock is inverted; bit 0
		// is the tamper contact.
		lock.stateInput(((inputs & 2) != 0) ? 
				(lock.isInverted() ? 0 : 1) :
				(lock.isInverted() ? 1 : 0));

		tamper.stateInput((inputs & 1) != 0 ? 1 : 0);
	
		// The status text is set and a notification sent on every status update, even when the
		// lock state has not changed.
		if(lock.dState != 0)
		{
			szStatus = "Unlocked";
			doNotify(Network.CC_STATUS);
		}
		else
		{
			szStatus = "Locked";
			doNotify(Network.CC_STATUS);
		}
	}

	@Override
	public boolean receive(byte[] packet, int len) throws Throwable
	{
		boolean r = true;
			
		if((new String(packet, 0, 2)).equals("ID"))
		{
			// A card packet is 13 bytes: the two-letter tag, ten card characters and one reader
			// byte.
			if(len != 13) throw new Exception("Bad card packet length ["+packet.length+"]");
			String card = (new String(packet, 2, 10));
			
			// Any failure while handling the card is logged, and the packet still counts as
			// handled.
			try
			{
				int iReader = packet[12];
				// With the high bit of the reader byte set, only the first card byte goes to
				// reader 1 and no authentication or unlock follows; otherwise reader bytes 0 to 9
				// belong to reader 1 and higher values to reader 2.
				if((iReader & 0x80) != 0)
				{
					reader1.stateInput(packet[2]);
				}
				else
				{
					if(iReader < 10)
						reader1.stateInput(card);
					else
						reader2.stateInput(card);
					
					authenticate(card, iReader);
					
					lock.setOutputState(1.0, true);
				}
			}
			catch(Throwable t) { Log(t); }
		}
		else
			r = super.receive(packet, len);
		
		return r;
	}
	
	@Override
	public void processStatus(ByteArrayInputStream r) throws Throwable
	{
		super.processStatus(r);
		digitalProcess(r.read());
	}
	
	@Override
	public void outputOutput(InputOutput io)
	{
		if(io.getName().equals("Lock"))
		{
			// The worker is woken only if startMonitor has created it; every other output goes to
			// the base class.
			if(unlock != null) synchronized(unlock) { unlock.notify(); }
		}
		else super.outputOutput(io);
	}

	@Override
	public String getTypeString()
	{
		return "GD08AC";
	}
}
