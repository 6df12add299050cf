/*
 * Drives one controller model. init registers five T analog inputs, one 0-10 input, three on/off
 * inputs, external power, three relays, a 0-10 dimmer and a PLC-run output in the shared inputs
 * and outputs lists. processStatus decodes each status frame after the base class has read its
 * part, and passes the digital byte to digitalProcess. outputOutput turns a changed output into
 * read-modify-write register updates through readPC and writePC, and hands any other output to the
 * base class.
 */
package autocenter.devices;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.Analog10Input;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;

import java.io.ByteArrayInputStream;

public class GD14REC_V2 extends Controller {
    private DimmerOutput dim;
    /**
     * Indices 0-4 hold T1-T5 and index 5 holds the 0-10 input; init must fill them before
     * processStatus indexes them.
     */
    private Analog10Input[] ads = new Analog10Input[6];
    public OnOffOutput extpower;
    private OnOffInput[] inoo = new OnOffInput[3];
    private OnOffOutput[] rls = new OnOffOutput[3];
    private OnOffOutput plc;

    @Override
    public void init() {
        super.init();
        for(int i = 1; i <= 5; i++) {
            inputs.add(ads[i-1] = Analog10Input.create(Analog10Input.class,ctx,inputs,"T" + i,this));
        }

        for(int i = 1; i <= 1; i++) {
            inputs.add(ads[i+5-1] = Analog10Input.create(Analog10Input.class,ctx,inputs,"In 0-10 " + i,this));
        }

        for(int i = 1; i <= 3; i++) {
            inputs.add(inoo[i-1] = OnOffInput.create(OnOffInput.class,ctx,inputs,"IN" + i,this));
        }

        outputs.add(extpower = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "Ext Power", this));

        for(int i = 1; i <= 3; i++) {
            outputs.add(rls[i-1] = OnOffOutput.create(OnOffOutput.class,ctx,outputs,"RL" + i,this));
        }

        outputs.add(dim = DimmerOutput.create(DimmerOutput.class,ctx,outputs,"Out 0-10",this));

        outputs.add(plc = OnOffOutput.create(OnOffOutput.class,ctx,outputs,"PLC Run", this));
    }

    @Override
    public void SetOutputTimeout(int iOutput, int iSeconds) {
        // Only output 0 accepts a timeout, and the seconds are masked to one byte, so 300 is sent
        // as 44.
        if (iOutput != 0) {
            throw new RuntimeException("Unknown output: " + iOutput);
        }
        writePC(0x49, (byte)(iSeconds & 0xFF));
    }

    @Override
    public void processStatus(ByteArrayInputStream in) throws Throwable {
        super.processStatus(in);
        // Each analog value is a little-endian word, low byte first, so bytes 0x34, 0x12 give
        // 4660. The first word belongs to T2 and the fourth to T1, which is why the indices are
        // out of order.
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
        ads[5].stateInput(d);

        d = in.read();
        digitalProcess(d);

        // The 0-255 dimmer byte becomes a rounded percent: 128 gives 50.196, reported as 50.
        dim.stateInput(Math.round((in.read() / 255.0) * 100.0));

        in.read();      // unused status byte

        d = in.read();
        plc.stateInput(( d & 0x04) == 0 ? 0 : 1);
    }

    @Override
    protected void digitalProcess(int d) throws Throwable {
        // Bit 0 is external power; bits 1-3 carry IN2, IN1 and IN3 in that order; bits 4-6 are
        // RL1-RL3.
        extpower.stateInput((d & 1) != 0 ? 1 : 0);

        inoo[1].stateInput((d & 2) != 0 ? 1 : 0);
        inoo[0].stateInput((d & 4) != 0 ? 1 : 0);
        inoo[2].stateInput((d & 8) != 0 ? 1 : 0);

        rls[0].stateInput((d & 16) != 0 ? 1 : 0);
        rls[1].stateInput((d & 32) != 0 ? 1 : 0);
        rls[2].stateInput((d & 64) != 0 ? 1 : 0);
    }

    @Override
    public void outputOutput(InputOutput io) {
        if (io == extpower) {
            // Bit 4 of 0xF96 is cleared first, then bit 2 of 0xF84 is set or cleared; reading each
            // register before writing keeps its other bits.
            int b = readPC(0xF96);
            writePC(0xF96, (byte) ((b & ~(1<<4)) & 0xFF));      // output mode

            b = readPC(0xF84);
            if (io.dSetState != 0)
                b |= 1<<2;
            else
                b &= ~(1<<2);
            writePC(0xF84, (byte)(b & 0xFF));
        } else if(io == rls[0]) {
            // The relays share register 0xF84 with external power: RL1 is bit 5, RL2 bit 4 and RL3
            // bit 3.
            int b = readPC(0xF84);
            if(io.dSetState != 0)
                writePC(0xF84,(byte)(b | 1<<5));
            else
                writePC(0xF84,(byte)(b & ~(1<<5)));
        } else if(io == rls[1]) {
            int b = readPC(0xF84);
            if(io.dSetState != 0)
                writePC(0xF84,(byte)(b | 1<<4));
            else
                writePC(0xF84,(byte)(b & ~(1<<4)));
        } else if(io == rls[2]) {
            int b = readPC(0xF84);
            if(io.dSetState != 0)
                writePC(0xF84,(byte)(b | 1<<3));
            else
                writePC(0xF84,(byte)(b & ~(1<<3)));
        } else if (io == dim) {
            // The percent is scaled to 0-255 and rounded, so 50 gives 127.5 and is written as 128.
            // The set value is then reported as the state, and any failure there is swallowed so
            // the write still stands.
            writePC(0xf74, (short) Math.round((dim.dSetState / 100.0) * 255.0));

            try {
                dim.stateInput(dim.dSetState);
            } catch (Throwable ignore) {
            }
        } else if (io == plc) {
            // Turning PLC run on sets bit 2 and clears bit 3 of 0x4D; turning it off clears only
            // bit 2 and leaves bit 3 as it was.
            int b = readPC(0x4D);
            if (io.dSetState != 0)
                b = (b | (1 << 2)) & ~(1<<3);
            else
                b = b & ~(1 << 2);
            writePC(0x4D, (byte)(b & 0xFF));
        } else
            super.outputOutput(io);
    }

    @Override
    public String getTypeString() {
        return "GD14REC-V2";
    }
}
