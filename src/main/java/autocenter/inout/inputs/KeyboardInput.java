package autocenter.inout.inputs;

/**
 * Input subtype that keeps all of the base Input behaviour unchanged.
 */
public class KeyboardInput extends Input {
	
}
