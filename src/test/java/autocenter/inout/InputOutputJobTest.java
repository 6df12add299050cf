/*
 * Builds a Boards from one inline configuration: two dummy devices, plus a vgd14rec/gd14rec pair
 * that shares port 24121. It checks that dummy outputs keep what is written and that device 1's
 * Copy output follows device 2's Level through its ref. It also checks that 25 written to board
 * 3's NTC-typed output T1 comes back as 25 on board 4's input T1, through that input's points
 * table. The properties section sets up I/O by path, such as c.3.o.1.
 */
package autocenter.inout;

import static org.junit.Assert.assertEquals;

import autocenter.devices.Boards;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;

import org.junit.Test;

/** S8: Dummy I/O from XML echoing writes, a ref following a later device's I/O, NTC conversion end to end. */
public class InputOutputJobTest {
	@Test
	public void ioRulesFromConfig() throws Throwable {
		final Boards b = new Boards("<config><controllers>"
				+ "<dummy id='1' name='D1' monitor='true'><outputs><output id='1' name='Copy' ref='c.2.o.1'/></outputs></dummy>"
				+ "<dummy id='2' name='D2' monitor='true'><inputs><onoffinput id='1' name='Door'/></inputs>"
				+ "<outputs><output id='1' name='Level'/><onoffoutput id='2' name='Lamp'/></outputs></dummy>"
				+ "<vgd14rec id='3' name='B' monitor='true' IP='127.0.0.1:24121'/><gd14rec id='4' name='C' monitor='true' IP='127.0.0.1:24121'/>"
				+ "</controllers><properties><object id='c.3.o.1'><property name='type' value='NTC'/><property name='beta' value='3950'/>"
				+ "<property name='r0' value='10000'/><property name='t0' value='25'/><property name='r' value='10000'/></object>"
				+ "<object id='c.4.i.1'><property name='type' value='2'/><property name='knownR' value='10000'/>"
				+ "<property name='points' value='5000,40;10000,25;20000,5'/></object></properties></config>");
		try {
			assertEquals("Door", b.in(2, "Door").getName());
			((OnOffOutput) b.out(2, "Lamp")).setOutput();
			assertEquals(1, b.out(2, "Lamp").dState, 0);
			((Output) b.out(2, "Level")).setValue("42");
			// Copy's ref names c.2.o.1, which belongs to a device declared after device 1, yet it
			// picks up the 42 written to Level.
			assertEquals(42, b.out(1, "Copy").dState, 0);
			((Output) b.out(3, "T1")).setValue("25");
			// The value has to pass from the virtual board's output to the other board's input, so
			// await polls until the formatted input reads 25.
			Boards.await("NTC 25 C", () -> b.in(4, "T1").getValue(true).equals("25"));
		} finally {
			b.stop();
		}
	}
}
