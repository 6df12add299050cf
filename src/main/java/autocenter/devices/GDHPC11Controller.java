/*
 * Drives a controller model with eight T inputs, a 0-10 input, an RMS input, external power and
 * one 0-10 dimmer. processStatus decodes the analog words, passes the digital byte to
 * digitalProcess and reads the dimmer only when iVersion is above 222. outputOutput handles the
 * dimmer and external power through register writes and passes anything else to the base class.
 */
package autocenter.devices;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.Analog10Input;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;

import java.io.ByteArrayInputStream;

public class GDHPC11Controller extends Controller {
    private Analog10Input[] ads = new Analog10Input[10];
    public OnOffOutput extpower;
    /**
     * The instance created here is replaced in init; outputOutput compares against the one added
     * to outputs.
     */
    protected DimmerOutput dim = new DimmerOutput();

    @Override
    public void init() {
        super.init();
        for(int i = 1; i <= 8; i++) {
            inputs.add(ads[i-1] = Analog10Input.create(Analog10Input.class,ctx,inputs,"T" + i,this));
        }

        inputs.add(ads[8] = Analog10Input.create(Analog10Input.class,ctx,inputs,"In 0-10",this));
        inputs.add(ads[9] = Analog10Input.create(Analog10Input.class,ctx,inputs,"RMS",this));

        outputs.add(extpower = OnOffOutput.create(OnOffOutput.class,ctx,outputs,"Ext Power",this));
        outputs.add(dim = DimmerOutput.create(DimmerOutput.class,ctx,outputs,"Out 0-10",this));
    }

    @Override
    public void SetOutputTimeout(int iOutput, int iSeconds) {
        if (iOutput != 0) {
            throw new RuntimeException("Unknown output: " + iOutput);
        }
        writePC(0x49, (byte)(iSeconds & 0xFF));
    }

    @Override
    public void processStatus(ByteArrayInputStream in) throws Throwable {
        super.processStatus(in);
        // There are ten little-endian words; their order in the frame is T2, T3, T4, T1, T5, T8,
        // T6, T7, then the 0-10 input and RMS.
        int d = (in.read() | (in.read() << 8));
        ads[1].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[2].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[3].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[0].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[4].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[7].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[5].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[6].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[8].stateInput(d);
        d = (in.read() | (in.read() << 8));
        ads[9].stateInput(d);
        
        d = in.read();
        // Only bit 0 is used, as the external power state.
        digitalProcess(d);

        // Four bytes sit between the digital byte and the optional dimmer pair.
        in.skip(4);

        if(iVersion > 222) {       // newer firmware also reports the dimmer state
            d = in.read();
            in.read();

            // The second byte of the pair is discarded. The percent is not rounded here, so 128
            // gives about 50.2.
            dim.stateInput(d / 255.0 * 100.0);
        }
    }

    @Override
    protected void digitalProcess(int d) throws Throwable {
        extpower.stateInput((d & 1) != 0 ? 1 : 0);
    }

    @Override
    public void outputOutput(InputOutput io) {
        if (io == dim) {
            writePC(0xf74, (byte) Math.round((dim.dSetState / 100.0) * 255.0));

            try {
                dim.stateInput(dim.dSetState);
            } catch (Throwable ignore) {
            }
        } else if (io == extpower) {
            int b = readPC(0xF96);
            writePC(0xF96, (byte) ((b & ~(1<<4)) & 0xFF));      // output mode

            b = readPC(0xF84);
            // Unlike the other models, external power sets or clears bits 2 and 4 of 0xF84
            // together.
            if (io.dSetState != 0)
                b = (b | (1<<2) | (1 <<4));
            else
                b = (b & ~(1<<2)) & ~(1<<4);
            writePC(0xF84, (byte)(b & 0xFF));
        } else
            super.outputOutput(io);
    }
}
