/*
 * Holds one script parameter whose value is either plain text or a complex value: a byte string
 * starting with 0, then a period count and SPPeriod entries, kept in value as ISO-8859-1 text and
 * mirrored in periods. Plain values travel as strings and complex ones as byte arrays, and XML
 * stores complex values as a dump marked complex="1". getCurrentValue turns a complex value into
 * the value of the first period valid today.
 */
package autocenter.scripting;

import autocenter.accesscontrol.ACPeriod;
import autocenter.base.BaseObject;
import autocenter.base.Logger;
import autocenter.base.MemoryStream;
import autocenter.base.Property;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

public class ScriptParam extends Property {
	public ScriptParam() {
	}
	
	/**
	 * The field order must match deserialize; ISO-8859-1 maps each char to one byte, so complex
	 * binary data round-trips unchanged.
	 */
	public void serialize(MemoryStream mem) {
		try {
			mem.writeString(getName());
			if (isComplex()) {
				mem.writeByteArray(value.getBytes("ISO-8859-1"));
			}
			else
				mem.writeString(value);
			mem.writeString(szDefaultValue);
			mem.writeString(szShortName);
			mem.writeString(description);
			mem.writeString(szOldValue);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public boolean isComplex() {
		byte[] b = value.getBytes();
		// An empty value counts as plain.
		return b.length > 0 && b[0] == 0; 
	}
	
	/**
	 * Call after editing periods, because serialization and isComplex look only at value.
	 */
	public void updateComplex() throws Throwable {
		value = new String(serializeComplex(), "ISO-8859-1");
	}

	/**
	 * The layout is a 0 marker byte, the period count as an int, then each period; with no periods
	 * it is just the marker and a count of 0.
	 */
	private byte[] serializeComplex() throws Throwable {
		MemoryStream mem = new MemoryStream();
		
		mem.writeByte(0);
		
		mem.writeInt(periods.size());
		for (int i=0;i<periods.size();i++) {
			SPPeriod period = periods.get(i);
			period.serialize(mem);
		}
		
		// After writing, position() equals the total length, so the buffer is rewound and copied
		// out.
		byte[] b = new byte[mem.position()];
		mem.rewind();
		mem.read(b);
		return b;		
	}
	
	private void deserializeComplex(byte b[]) {
		periods.clear();
		
		MemoryStream mem = new MemoryStream();
		// Skips the marker byte and rebuilds periods from the rest.
		mem.put(b, 1, b.length-1);
		mem.rewind();
		
		int n=mem.readInt();
		for (int i=0;i<n;i++) {
			SPPeriod period = new SPPeriod();
			period.deserialize(mem);
			periods.add(period);
		}
	}
	
	public void deserialize(MemoryStream mem) {
		try {
			setName(mem.readString());
			byte[] b = mem.readBytes();
			szDefaultValue = mem.readString();
			szShortName = mem.readString();
			description = mem.readString();
			szOldValue = mem.readString();
			// value is read as bytes and decoded last: complex bytes keep ISO-8859-1 and refill
			// periods, while plain text is decoded as cp1251.
			if (b.length > 0 && b[0] == 0) {
				// Complex
				deserializeComplex(b);
				setValue(new String(b, "ISO-8859-1"));
			}
			else
				setValue(new String(b, "cp1251"));

			// Overwrites the received old value with the current one, so isChanged is false right
			// after deserializing.
			szOldValue = value;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void init(Element el) {
		setName(el.getAttribute("name"));
		// getAttribute returns an empty string for a missing attribute, so an absent flag means a
		// plain value.
		if (el.getAttribute("complex").equals("1")) {
			byte[] b = Logger.UnDump(el.getAttribute("value"));
			try {
				setValue(new String(b,"ISO-8859-1"));
				deserializeComplex(b);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else
			setValue(el.getAttribute("value"));
			
		description = el.getAttribute("description");
	}
	
	public void copyTo(BaseObject item) {
		super.copyTo(item);
		
		ScriptParam pi = (ScriptParam) item;
		pi.setName(getName());
		pi.szDefaultValue = szDefaultValue;
		pi.szShortName = szShortName;
		pi.description = description;
		pi.szOldValue = szOldValue;

		// Periods are deep-copied, so the two params never share SPPeriod objects.
		pi.periods.clear();
		for (SPPeriod period:periods) {
			SPPeriod newPeriod = new SPPeriod();
			period.copyTo(newPeriod);
			pi.periods.add(newPeriod);
		}		
	}	
	
	public void init() {
		super.init();
		description = "";
		szShortName = "";
		szDefaultValue = "";
		szOldValue = "";
	}	
	
	/**
	 * Only name, value, the complex flag and description are saved; the default, short name and
	 * old value are not.
	 */
	public Element saveToXML(Element el, boolean full) {
		Element el1 = (Element)el.appendChild(el.getOwnerDocument().createElement(this.getClass().getSimpleName().toLowerCase()));
		el1.setAttribute("name", getName());
		if (isComplex()) {
			el1.setAttribute("complex", "1");			
			try {
				el1.setAttribute("value", Logger.DumpBuf(value.getBytes("ISO-8859-1"),""));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else
			el1.setAttribute("value",value);
		el1.setAttribute("description", description);
		
		return el1;
	}
	
	public void setDescription(String text) {
		description = text;
	}

	/**
	 * Periods are tried in list order and the first one valid today wins; "N/A" when none matches.
	 */
	public String getCurrentValue() {
		if (isComplex()) {
			Date today = new Date();
			for (SPPeriod period:periods) {
				// 0 means the period is valid at the given date
				if (period.validate(today) == 0)
					return period.value;
			}
			return "N/A";
		}
		else {
			return value;
		}
	}

	public boolean isChanged() {
		// Drives changesOnly serialization in ScriptParameters.
		return !szOldValue.equals(value);
	}
	
	public String szOldValue;
	private String szShortName;
	private String szDefaultValue;
	public String description;
	public void setShortName(String szShortName) {
		this.szShortName = szShortName;
	}
	public void setDefaultValue(String szDefaultValue) {
		this.szDefaultValue = szDefaultValue;
	}
	
	/**
	 * Extends ACPeriod with a description and a value, written before the base fields and read
	 * back in the same order.
	 */
	final public class SPPeriod extends ACPeriod {
		public String description;
		public String value;
		
		public void deserialize(MemoryStream mem) {
			description = mem.readString();
			value = mem.readString();
			
			super.deserialize(mem);
		}
		
		public void serialize(MemoryStream mem) {
			mem.writeString(description);
			mem.writeString(value);
			
			super.serialize(mem);
		}
		
		public void copyTo(SPPeriod period) {
			super.copyTo(period);
			period.value = value;
			period.description = description;
		}
		
		public String describe() {
			if (!ScriptParam.this.isComplex()) {
				
			}
			return "";
		}
		
		public boolean hasPerHour() {
			// True when either daily bound is nonzero; isAlways is true when both validity bounds
			// are zero.
			return dayFrom != 0.0 || dayTo != 0.0;
		}
		
		public boolean isAlways() {
			return validFrom == 0.0 && validTo == 0.0;
		}
	}
	
	public ArrayList<SPPeriod> periods = new ArrayList<SPPeriod>();
}
