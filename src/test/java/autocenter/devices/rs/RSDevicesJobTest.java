/*
 * Runs each RS device family end to end against a Python board process that plays a GD08AC
 * controller on UDP port 29101. start writes a config with ten RS devices under one gd08ac,
 * launches the script with that config, and collects everything it prints into said on a reader
 * thread; only then does it build the Boards. Tests drive the script by writing lines to its stdin
 * through type. await watches both sides: device inputs and states in Java, and printed lines in
 * said. family runs the shared sequence of online, typed input, set output, offline and online
 * again for one device.
 */
package autocenter.devices.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import autocenter.devices.Boards;
import autocenter.devices.Controller;
import autocenter.devices.Device;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.Output;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** S7: one of each RS device under a controller played by the board stand-in (stubs/board, UDP 29101), one test per family. */
public class RSDevicesJobTest {
	/**
	 * Closing attribute shared by every RS device tag, so all ten get the same key.
	 */
	static final String K = " key='000102030405060708090A0B0C0D0E0F'/>";
	static Boards b;
	static Process board;
	static Writer typed;
	/**
	 * A Vector, because the reader thread adds lines while test threads call contains.
	 */
	static final Vector<String> said = new Vector<String>();

	@BeforeClass
	public static void start() throws Throwable {
		File dir = Files.createTempDirectory("h8").toFile();
		new File(dir, "modbus").mkdir();
		// The rsmodbus device is given modbustype example below, so the matching definition file
		// is copied into the config directory first.
		Files.copy(Paths.get("src/main/resources/modbus/example.xml"), new File(dir, "modbus/example.xml").toPath());
		// t and mac are parallel arrays: device i+1 has tag t[i] and MAC mac[i]. For example, id
		// 10 is the rsmodbus device that the properties entry c.1.r.10 targets.
		String[] t = {"gd09rm", "gd09imd", "gd09imi", "gd09ima", "gd09am", "gd12dm", "ac208", "lgvent", "lgthermav", "rsmodbus"};
		String[] mac = {"000000000001", "800000000002", "000000000003", "800000000004", "000000000005", "000000000006", "0102", "10", "11", "05"};
		String xml = "<config><controllers><gd08ac id='1' name='Bus' monitor='true' IP='127.0.0.1:29101'><rsdevices>";
		for (int i = 0; i < t.length; i++)
			xml += "<" + t[i] + " id='" + (i + 1) + "' name='" + t[i] + "' monitor='true' MAC='" + mac[i] + "'" + K;
		xml += "</rsdevices></gd08ac></controllers><properties><object id='c.1.r.10'><property name='modbustype' value='example'/>"
				+ "</object></properties></config>";
		Files.writeString(new File(dir, "config.xml").toPath(), xml);
		// The arguments are the board type, the UDP port named in the controller's IP and the
		// config path. Merging stderr means error output also lands in said.
		board = new ProcessBuilder("python3", "stubs/board/board.py", "GD08AC", "29101", dir + "/config.xml").redirectErrorStream(true).start();
		typed = new java.io.OutputStreamWriter(board.getOutputStream());
		final BufferedReader r = new BufferedReader(new InputStreamReader(board.getInputStream()));
		new Thread(() -> { try { for (String l; (l = r.readLine()) != null;) said.add(l); } catch (Throwable e) { } }).start();
		// b is still null here, so await only polls without waking monitors; Boards is built once
		// the script has printed its first line.
		await(null, () -> said.size() > 0);
		b = new Boards(dir, null);
	}

	@AfterClass
	public static void stop() throws Throwable {
		for (RSDevice d : rs().items)
			d.setMonitor(false);
		b.stop();
		board.destroy();
	}

	static RSDevices rs() {
		// Every RS device sits under controller id 1, the gd08ac.
		return ((Controller) b.dev(1)).rsdevices;
	}

	static RSDevice dev(int id) {
		return rs().getByID(id);
	}

	static InputOutput io(int id, String in, String name) {
		Device d = dev(id);
		// in equal to "i" selects inputs; any other value selects outputs.
		return (in.equals("i") ? d.inputs : d.outputs).get(name);
	}

	static void type(String line) throws Throwable {
		typed.write(line + "\n");
		typed.flush();
	}

	/** Waits up to 15 s, waking the RS monitors so they poll at once. */
	static void await(String what, Callable<Boolean> c) throws Exception {
		// 150 rounds of 100 ms make the 15 s limit. The condition is checked before each sleep, so
		// a condition that is already true returns at once.
		for (int i = 0; i < 150 && !c.call(); i++) {
			if (b != null)
				for (RSDevice d : rs().items)
					if (d.rst != null)
						d.rst.wakeup();
			Thread.sleep(100);
		}
		// The final check turns a timeout into an assertion failure labelled with what.
		assertTrue(what, c.call());
	}

	/** Typed values reach the device's inputs, a set output reaches the stand-in; a stopped device goes offline and comes back. */
	static void family(int id, String line, String in, String name, double value, String out, String set, String shown) throws Throwable {
		await("online", () -> dev(id).getDeviceState() == Device.ONLINE);
		type(line);
		// dState is compared with == against value, so the input must reach the exact double, such
		// as 19.25 for the modbus float.
		await(name, () -> io(id, in, name).dState == value);
		for (int i = 0;; i++) // UDP: a busy machine may miss the 500 ms answer once
			try {
				((Output) io(id, "o", out)).setValue(set);
				break;
			} catch (RuntimeException e) {
				// The first two RuntimeExceptions are swallowed and the third is rethrown, giving
				// three attempts in all.
				if (i == 2)
					throw e;
			}
		// shown is a whole line as the script prints it after receiving the output.
		await("stand-in shows " + shown, () -> said.contains(shown));
		// "id stop" and "id start" are commands to the script; the test expects them to take the
		// device offline and then back online.
		type(id + " stop");
		await("offline", () -> dev(id).getDeviceState() == Device.OFFLINE);
		type(id + " start");
		await("online again", () -> dev(id).getDeviceState() == Device.ONLINE);
	}

	@Test
	public void gdAesFrames() throws Throwable {
		// Id 5 is the gd09am in the t/mac arrays.
		family(5, "5 in1 1", "i", "IN1", 1, "OUT1", "1", "5 out1 1 out2 0");
		for (String l : new String[] {"3 in2 1234567", "2 in10 1", "4 in8 1023", "5 temp -0.5"})
			type(l);
		// Page 2 of the gd09imi is device 3, IMD input 10 is device 2 and IMA input 8 is device 4.
		// The AM temperature typed as -0.5 is expected to read back as -1.
		await("IMI pages, IMD, IMA, AM temperature", () -> io(3, "i", "2").dState == 1234567 && io(2, "i", "10").dState == 1
				&& io(4, "i", "8").dState == 1023 && io(5, "i", "Temperature").dState == -1);
		final InputOutput in2 = io(5, "i", "IN2");
		// propertiesChanged applies the new property to the live input. IN2 has not been typed
		// yet, so inverted it should read 1; typing 1 then makes it read 0.
		in2.properties.add("inverted", "1");
		in2.propertiesChanged();
		await("inverted IN2 off", () -> in2.dState == 1);
		type("5 in2 1");
		await("inverted IN2 on", () -> in2.dState == 0);
		((Output) io(1, "o", "3")).setValue("1");
		((Output) io(6, "o", "Text")).setValue("Hello\nWorld");
		// Setting output 3 of the gd09rm (device 1) shows up as the third digit of the printed
		// relay string. The two-line display text comes out as four 16-character rows, with the
		// unused rows blank.
		await("relay, display", () -> said.contains("1 relays 0010000000")
				&& said.contains("6 text |Hello           |World           |                |                |"));
	}

	@Test
	public void ac208Frames() throws Throwable {
		// Device 7 is the ac208. The calibration of 2 written through family then lifts the typed
		// ambient 20 to 22.
		family(7, "7 ambient 20", "i", "T ambient", 20, "T calibration", "2",
				"7 control fan 0 lock 0 on 0 mode 0 valve 0 cal 2 set 0");
		await("calibrated", () -> io(7, "i", "T ambient").dState == 22);
	}

	@Test
	public void lgFrames() throws Throwable {
		// Device 9 is lgthermav and device 8 is lgvent; both print their whole control state as
		// one line.
		family(9, "9 waterout 31", "i", "Water out", 31, "Water SP", "45",
				"9 control run 0 lock 0 mode 0 watersp 45 tanksp 0 waterin 0 waterout 31 error 0");
		((Output) io(8, "o", "Fan speed")).setValue("3");
		await("vent fan", () -> said.contains("8 control run 0 lock 0 mode 0 fan 3 heater 0 quick 0 powersave 0"));
	}

	@Test
	public void modbusRtuFrames() throws Throwable {
		// Device 10 is rsmodbus with type example. The typed float 19.25 maps to Temperature, and
		// writing Pump 1 is printed as register 16.
		family(10, "10 float 0 19.25", "i", "Temperature", 19.25, "Pump", "1", "10 register 16 = 1");
		// With register 3 set to 6, the Alarm input must stay 0. Pump must keep the 1 that family
		// wrote.
		type("10 reg 3 6");
		await("masked alarm bit", () -> io(10, "i", "Alarm").dState == 0);
		assertEquals(1, io(10, "o", "Pump").dState, 0);
	}
}
