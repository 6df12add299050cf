/*
 * Input subtype that keeps all of the base Input behaviour unchanged.
 */
package autocenter.inout.inputs;

public class ImpWaterMeterInput extends Input {

}
