/*
 * Checks that a server configuration survives a save-and-reload round trip. The test writes a
 * config.xml with a dummy device holding one I/O of each kind, plus one controller per tag. It
 * loads that file into a ServerConfiguration, saves it back over the same file, then loads a
 * second configuration from the same directory. dump renders each device as one line of text, so
 * the two loads can be compared as strings. The MAC and the output's ref are checked on their own,
 * because dump leaves them out.
 */
package autocenter.devices;

import static org.junit.Assert.assertEquals;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.inout.InputOutput;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Saving the configuration and loading it again gives back every controller-level tag Device.init reads, with its I/O (RS tags: S7). */
public class DeviceXmlTest {
	/**
	 * Builds one line per device: class name, ID, name, the IP for controllers, then in brackets
	 * the class and name of each input and output and the class of each RS device. Any difference
	 * in order, type or name between two configurations changes the string.
	 */
	static String dump(ServerConfiguration cfg) {
		String s = "";
		for (Device d : cfg.ctrls.getList()) {
			s += d.getClass().getSimpleName() + " " + d.getID() + " " + d.getName() + (d instanceof Controller ? " " + ((Controller) d).getIP() : "") + " [";
			for (InputOutput io : d.inputs.getList())
				s += io.getClass().getSimpleName() + ":" + io.getName() + ",";
			for (InputOutput io : d.outputs.getList())
				s += io.getClass().getSimpleName() + ":" + io.getName() + ",";
			if (d instanceof Controller)
				for (BaseObject r : ((Controller) d).rsdevices.getList())
					s += r.getClass().getSimpleName() + ",";
			s += "]\n";
		}
		return s;
	}

	@Test
	public void configRoundTrip() throws Throwable {
		String[] tags = {"controller", "gdhpc11controller", "gd08ac", "gd09acem", "gd11hpc1i", "gd11hpc2i", "gd14rec", "vgd14rec",
				"vgd14rec_v2", "vgd14rec_v3", "gd14rec_v2", "gd14rec_v3"};
		String xml = "<config><controllers><dummy id='1' name='D' monitor='false'><inputs><onoffinput id='1' name='Door'/>"
				+ "<discreteinput id='2' name='Mode'/><impulseinput id='3' name='Pulses'/><temperatureinput id='4' name='T'/>"
				+ "<stringinput id='5' name='Text'/><input id='6' name='Raw'/></inputs><outputs><onoffoutput id='1' name='Lamp'/>"
				+ "<discreteoutput id='2' name='Fan'/><temperatureoutput id='3' name='Set'/><stringoutput id='4' name='Msg'/>"
				+ "<output id='5' name='Copy' ref='c.1.o.1'/></outputs></dummy>";
		// Each controller tag gets id i+2, because the dummy holds id 1, and its own port 24140+i.
		// The twelve tags therefore take ids 2 to 13 and ports 24140 to 24151.
		for (int i = 0; i < tags.length; i++)
			xml += "<" + tags[i] + " id='" + (i + 2) + "' name='n" + i + "' monitor='false' MAC='00-01' IP='127.0.0.1:" + (24140 + i) + "'/>";
		xml += "</controllers></config>";
		File dir = Files.createTempDirectory("h4xml").toFile();
		Files.writeString(new File(dir, "config.xml").toPath(), xml);
		ServerConfiguration a = new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
		// A null element makes the save write config.xml in dir, which is the file the second load
		// and the final ref check read.
		a.saveToXML((org.w3c.dom.Element) null);
		ServerConfiguration b = new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
		// The + 1 counts the dummy device, so 13 devices are expected.
		assertEquals(tags.length + 1, b.ctrls.items.size());
		assertEquals(dump(a), dump(b));
		assertEquals("00-01", ((Controller) b.ctrls.getByID(2)).getMAC());
		// (?s) lets .* cross newlines, and the greedy leading .* leaves only the last ref="..."
		// value in the saved file. The config has one ref, the dummy's Copy output, and the saved
		// file writes it with double quotes.
		assertEquals("c.1.o.1", Files.readString(new File(dir, "config.xml").toPath()).replaceAll("(?s).*ref=\"([^\"]*)\".*", "$1"));
	}
}
