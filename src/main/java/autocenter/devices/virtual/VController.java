/*
 * Simulates a controller's memory for virtual devices: a 4096-byte RAM array that is read and
 * written byte by byte through readPC/writePC, and a per-device flash file that is accessed in
 * 512-byte sectors or as single program bytes. Every byte write stores the value and then calls
 * onRamChanged, so subclasses can mirror register changes into their input/output objects.
 * startMonitor opens a VControllerNetworkThread that serves these operations over UDP.
 * getStatusData builds the status reply and stamps a clock that setClock shifts relative to system
 * time.
 */
package autocenter.devices.virtual;

import autocenter.base.MemoryStream;
import autocenter.devices.Controller;
import autocenter.inout.InputOutput;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

public abstract class VController extends Controller implements IPLC{
    private VControllerNetworkThread vcnt;
    /**
     * readPC and writePC wrap addresses modulo this length, so address 0x1002 lands on index 2.
     */
    protected byte ram[] = new byte[4096];
    RandomAccessFile flash = null;
    
    /**
     * The register addresses below all lie under 4096, so they index ram without wrapping.
     */
    protected static final int a_ADC_Base = 0xB81;
    protected static final int a_lastinputs = 0x46;
    protected static final int a_CCPR4L = 0xF74;    
    protected static final int a_xplflags = 0x4d;
    protected static final int a_outputs = 0x51;
    protected static final int a_PORTE = 0xf84;
    
    
    @Override
    public void start() {
        super.start();
        try{
            // The file is named after the device id under the configured base path and opened
            // read-write. A failure is only printed and leaves flash null.
            flash = new RandomAccessFile(new File(ctx.cfg.basePath, iID+".flash"), "rw");
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    public synchronized byte[] readSector(int sector) throws Throwable {

        // With no flash file, a sector read gives an empty array, and the network reply then
        // carries only its header.
        if (flash == null) {
            return new byte[0];
        }

        flash.seek(sector * 512);

        byte[] buf = new byte[512];
        // The byte offset is sector times 512, so sector 3 starts at 1536. Bytes the file does not
        // hold stay zero in buf.
        flash.read(buf);

        return buf;
    }

    @Override
    public synchronized void writeSector(int sector, byte[] buf) throws Throwable {
        if (flash == null) {
            // Unlike readSector, a write with no file throws, so the network thread's error
            // handler logs it.
            throw new Exception("Missing memory file");
        }
        flash.seek(sector * 512);
        flash.write(buf);
    }

    @Override
    protected int readPC(final int address) {
        final int index = address % ram.length;
        return ram[index] & 0xFF;
    }

    @Override
    protected void writePC(final int address, final byte b) {
        final int index = address % ram.length;
        ram[index] = b;
        // The listener runs after the byte is stored and gets the wrapped index and the unsigned
        // value, so an override can read ram consistently.
        onRamChanged(index, b & 0xFF);        
    }

    /**
     * This hook has no effect here; subclasses override it to react to register writes.
     */
    protected void onRamChanged(final int index, final int val){
        
    }
    
    @Override
    protected void writePC(int iAddress, short nValue) {
        // Writes little-endian: the low byte goes to iAddress and the high byte to the next
        // address. Each byte triggers its own onRamChanged.
        writePC(iAddress, (byte) (nValue & 0xff));
        writePC(iAddress + 1, (byte) ((nValue >> 8) & 0xff));
    }

    @Override
    protected void writePCInv(int iAddress, short nValue) {
        // Big-endian counterpart of the method above: the high byte goes to iAddress.
        writePC(iAddress, (byte) ((nValue >> 8) & 0xff));
        writePC(iAddress + 1, (byte) (nValue & 0xff));
    }
    
    @Override
    protected void startMonitor() {
        // The synchronized null check keeps at most one network thread per controller. If opening
        // the socket throws, the controller is not marked online.
        synchronized (this) {
            if (vcnt == null) {
                try {
                    vcnt = new VControllerNetworkThread(this, iPort);
                    setOnline();
                    setStatus("Working");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void stopMonitor() {
        synchronized (this){
            if (vcnt != null) {
                // stop closes the socket and waits for the thread to end before the reference is
                // dropped.
                vcnt.stop();
                vcnt = null;
            }
        }        
    }
    
    protected final byte[] getStatusData(){
        MemoryStream m = new MemoryStream();
        getStatusData(m);
        // After serializing, the stream position equals the number of bytes written. rewind then
        // copies exactly that many into r.
        byte[] r = new byte[m.buf.position()];
        m.buf.rewind();
        m.buf.get(r);
        return r;
    }

    /**
     * Long.MIN_VALUE marks that no clock has been set; until then state.clock is left as it is.
     */
    private long clockOffset = Long.MIN_VALUE;

    void setClock(Date date) {
        // Stores only the difference from system time, so the clock keeps running. A date 60000 ms
        // ahead makes every later status report 60 seconds ahead.
        clockOffset = date.getTime() - System.currentTimeMillis();
    }

    protected void getStatusData(MemoryStream m){
        if (clockOffset != Long.MIN_VALUE)
            state.clock = (int) ((System.currentTimeMillis() + clockOffset - new Date(108, 0, 1).getTime()) / 1000);
        state.serialize(m);
    }

    @Override
    public int getADC(final int nCh){
        // Zero is the default answer for these IPLC queries; subclasses may override them.
        return 0;
    }
    
    @Override
    public int getInputOutputs(){
        return 0;
    }

    @Override
    public int setOutputs(final int val){
        return 0;
    }   
    
    protected final short adcValue(final InputOutput io){
        try{
            // For NTC inputs, the beta equation gives the thermistor resistance at the set
            // temperature, and a divider with series resistor r scales it to 0-1023. With r0 = r =
            // 10000, t0 = 25, beta = 3950 and a set state of 25, rc is 10000 and the result is
            // 511.
            if (io.properties.getValue("type").equals("NTC")){
                double beta = Double.parseDouble(io.properties.getValue("beta"));
    
                double r = Double.parseDouble(io.properties.getValue("r"));
                double r0 = Double.parseDouble(io.properties.getValue("r0"));
                double t0 = Double.parseDouble(io.properties.getValue("t0"))+273.15;
                double t = io.dSetState+273.15;
                double rc = r0 * Math.exp(-beta*(1/t0 - 1/t));
                double adc = (rc/(rc+r)*1023.0);
    
                return (short)adc;
            }
        }catch(Throwable e){
        }
        // Inputs that are not NTC, and any exception from a missing or unparsable property, fall
        // through to the raw set state cast to short.
        return (short)io.dSetState;
    }

    @Override
    public synchronized int readPRG(final int address) throws Throwable{
        if (flash == null) {
            throw new Throwable("Missing flash file");
        }
        flash.seek(address);
        // Returns one byte of the flash file at that byte offset, or -1 at the end of the file.
        return flash.read();        
    }
    
    
    @Override
    public int readMem(final int iAddress){

        // Combines two RAM bytes into a little-endian 16-bit word.
        return readPC(iAddress) + (readPC(iAddress+1) << 8);

    }

    @Override
    public void writeMem(final int iAddress, final int value){

        // These are two separate byte writes, low byte first, and each one notifies onRamChanged.
        writePC(iAddress, (byte)(value));
        writePC(iAddress+1, (byte)(value>>8));

    }        

}
