/*
 * Checks how input and output types turn a raw reading into dState and text. io creates a
 * client-context object of the given class, adds name/value property pairs and applies them with
 * propertiesChanged. in feeds one raw value through stateInput and returns the unformatted text.
 * Each object stands alone, with no device or configuration.
 */
package autocenter.inout;

import static org.junit.Assert.assertEquals;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.inout.inputs.Analog10Input;
import autocenter.inout.inputs.AnalogInput;
import autocenter.inout.inputs.DeltaInput;
import autocenter.inout.inputs.DiscreteInput;
import autocenter.inout.inputs.ImpulseInput;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.outputs.DiscreteOutput;

import org.junit.Test;

/** The I/O conversion rules: analog linear, value list and NTC points, impulse and delta meters, discrete values. */
public class ConversionTest {
	static <T extends InputOutput> T io(Class<T> c, String... props) {
		T r = BaseObject.create(c, new Context(Context.TYPE_CLIENT, null), null);
		// props must alternate property names and values.
		for (int i = 0; i < props.length; i += 2)
			r.properties.add(props[i], props[i + 1]);
		r.propertiesChanged();
		return r;
	}

	static String in(InputOutput io, double raw) {
		io.stateInput(raw);
		return io.getValue(false);
	}

	@Test
	public void analogConversions() {
		Analog10Input a = io(Analog10Input.class, "offset", "-10", "multiply", "0.5");
		// The expected values fit 100 × 0.5 + (-10) = 40, and getValue(true) shows the result
		// without the decimal.
		assertEquals("40.0", in(a, 100));
		assertEquals("40", a.getValue(true));
		// Type 1 uses the raw value as an index into the semicolon list: 2 gives High, and 5 lies
		// past the end, giving N/D.
		a = io(Analog10Input.class, "type", "1", "values", "Off;Low;High");
		assertEquals("High", in(a, 2));
		assertEquals("N/D", in(a, 5));
		// The results fit R = knownR × raw / (1023 − raw) looked up in the points table. 511.5
		// gives 10000 Ω, or 25; 682 gives 20000 Ω, or 5; 1023 divides by zero, giving INF; 50
		// gives about 514 Ω, below the table, giving NaN.
		a = io(Analog10Input.class, "type", "2", "knownR", "10000", "points", "5000,40;10000,25;20000,5");
		assertEquals("25.0", in(a, 511.5));
		assertEquals("5.0", in(a, 682));
		assertEquals("INF", in(a, 1023));
		assertEquals("NaN", in(a, 50));
		AnalogInput b = io(AnalogInput.class, "type", "2", "knownR", "10000", "points", "5000,40;10000,25;20000,5");
		// With the same points, AnalogInput gives 25 at 127.5, half of 255 instead of half of
		// 1023.
		assertEquals("25.0", in(b, 127.5));
	}

	@Test
	public void meters() {
		ImpulseInput p = io(ImpulseInput.class, "coeff", "10");
		in(p, 5);
		// After two readings of 5 with coeff 10 the value is 1.0. When coeff becomes 20,
		// propertiesChanged recomputes it to 0.5 without a new reading.
		assertEquals("1.0", in(p, 5));
		p.properties.add("coeff", "20");
		p.propertiesChanged();
		assertEquals(0.5, p.dState, 1e-9);
		assertEquals("0.5", p.dValue);
		DeltaInput d = io(DeltaInput.class);
		// With no coeff, raw 10 gives 360. coeff 2 halves the same reading to 180 when the
		// properties are reapplied.
		assertEquals("360.0", in(d, 10));
		d.properties.add("coeff", "2");
		d.propertiesChanged();
		assertEquals(180, d.dState, 1e-9);
	}

	@Test
	public void discreteValues() {
		DiscreteOutput o = io(DiscreteOutput.class, "values", "0,Off;1,Low;2,High");
		// Listed codes show their names, and the unlisted 5 shows in parentheses. Unformatted, 1.7
		// gives 1, with the fraction dropped.
		assertEquals("High", o.getValue(2, true));
		assertEquals("(5)", o.getValue(5, true));
		assertEquals("1", o.getValue(1.7, false));
		// A trailing semicolon in values is accepted, giving the same result as the list without
		// it.
		assertEquals("Open", io(DiscreteInput.class, "values", "0,Closed;1,Open;").getValue(1, true));
		OnOffInput i = io(OnOffInput.class, "inverted", "yes");
		// inverted accepts "yes" and turns raw 1 into 0.
		assertEquals("0.0", in(i, 1));
		assertEquals("Open", io(DiscreteInput.class, "values", "0,Closed;1,Open").getValue(1, true));
		// With no values property, the formatted value is NA.
		assertEquals("NA", io(DiscreteInput.class).getValue(0, true));
	}
}
