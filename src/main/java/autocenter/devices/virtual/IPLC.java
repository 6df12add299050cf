package autocenter.devices.virtual;

public interface IPLC {
    public void PRGStopped();
    public int getInputOutputs();
    /**
     * set the outputs
     *
     * @param val
     *            value to set on the outputs
     */
    public int setOutputs(final int val);

    /**
     * get the ADC values
     *
     * @return one of the ADC values
     */
    public int getADC(final int nCh);

    public int readPRG(final int address) throws Throwable;

    public int readMem(final int iAddress);

    public void writeMem(final int iAddress, final int value);
}
