/*
 * Device with no hardware behind it: its inputs and outputs come from XML and are saved back to
 * XML. It starts online with status "Working", and any output command copies the set state
 * straight to the input side.
 */
package autocenter.devices;

import autocenter.inout.InputOutput;

import org.w3c.dom.Element;

public class Dummy extends Device {
	@Override
	public void init(Element el) {
		super.init(el);
		inputs.load(el);
		outputs.load(el);
	}

	@Override
	public void start() {
		super.start();
		setMonitor(true);
		setOnline();
		setStatus("Working");
	}

	@Override
	public Element saveToXML(Element el, boolean full) {
		Element element = super.saveToXML(el, full);
		inputs.saveToXML(element);
		outputs.saveToXML(element);
		return element;
	}

	@Override
	public void outputOutput(InputOutput output) {
		// Echoes the requested state as the measured state, which completes the two-argument
		// outputOutput path from Device.
		output.stateInput(output.dSetState);
	}
}
