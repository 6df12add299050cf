/*
 * Declares one no-argument callback, commandSent, for implementers to receive.
 */
package autocenter.devices;

public interface ICommandSent {
    void commandSent();
}
