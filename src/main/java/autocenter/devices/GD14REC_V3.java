/*
 * Drives a controller model with seven analog inputs, three on/off inputs, external power, four
 * relays, three 0-10 dimmers and a PLC-run output, all created in init. processStatus reads a
 * longer status frame than the single-dimmer model after the base class has read its part, and
 * routes the digital byte through digitalProcess. outputOutput maps each output to a register
 * update: external power and the first dimmer use registers 0xF96, 0xF84 and 0xf74, the relays use
 * register 0x51, and the second and third dimmers use 12-bit writes through writePCInv. Any output
 * not matched falls through to the base class.
 */
package autocenter.devices;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.Analog10Input;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;

import java.io.ByteArrayInputStream;

public class GD14REC_V3 extends Controller {
    /**
     * Indices 0-4 are T1-T5 and indices 5-6 are the two 0-10 inputs.
     */
    private Analog10Input[] ads = new Analog10Input[7];
    public OnOffOutput extpower;
    private OnOffInput[] inoo = new OnOffInput[3];
    private OnOffOutput[] rls = new OnOffOutput[4];
    /**
     * Index 0 is an 8-bit dimmer; indices 1 and 2 use a 0-4095 range on both read and write.
     */
    private DimmerOutput[] dim = new DimmerOutput[3];
    private OnOffOutput plc;

    @Override
    public void init() {
        super.init();
        for(int i = 1; i <= 5; i++) {
            inputs.add(ads[i-1] = Analog10Input.create(Analog10Input.class,ctx,inputs,"T" + i,this));
        }

        for(int i = 1; i <= 2; i++) {
            inputs.add(ads[i+5-1] = Analog10Input.create(Analog10Input.class,ctx,inputs,"In 0-10 " + i,this));
        }

        for(int i = 1; i <= inoo.length; i++) {
            inputs.add(inoo[i-1] = OnOffInput.create(OnOffInput.class,ctx,inputs,"IN" + i,this));
        }

        outputs.add(extpower = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "Ext Power", this));

        for(int i = 1; i <= rls.length; i++) {
            outputs.add(rls[i-1] = OnOffOutput.create(OnOffOutput.class,ctx,outputs,"RL" + i,this));
        }

        for(int i = 1; i <= dim.length; i++) {
            outputs.add(dim[i-1] = DimmerOutput.create(DimmerOutput.class,ctx,outputs,"Out 0-10 " + i,this));
        }

        outputs.add(plc = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "PLC Run", this));
    }

    @Override
    public void SetOutputTimeout(int iOutput, int iSeconds) {
        if (iOutput != 0) {
            throw new RuntimeException("Unknown output: " + iOutput);
        }
        writePC(0x49, (byte) (iSeconds & 0xFF));
    }

    @Override
    public void processStatus(ByteArrayInputStream in) throws Throwable {
        super.processStatus(in);
        // There are seven little-endian words; as in the other models the first word is T2 and the
        // fourth is T1.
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
        d = (in.read() | (in.read() << 8));
        ads[6].stateInput(d);

        d = in.read();
        digitalProcess(d);

        // The first dimmer is one 0-255 byte, followed by one skipped byte.
        dim[0].stateInput(Math.round((in.read() / 255.0) * 100.0));
        in.skip(1);
        // These two dimmers are big-endian, high byte first, scaled from 0-4095: 0x08, 0x00 gives
        // 2048, about 50.01, reported as 50.
        dim[1].stateInput(Math.round(((in.read() << 8) + in.read()) / (double)4095 * 100.0));
        dim[2].stateInput(Math.round(((in.read() << 8) + in.read()) / (double)4095 * 100.0));

        // Four bytes follow the dimmers before the PLC byte, whose bit 2 is the run state.
        in.skip(4);         // skip unused status bytes

        d = in.read();
        plc.stateInput(( d & 0x04) == 0 ? 0 : 1);
    }

    @Override
    protected void digitalProcess(int d) throws Throwable {
        extpower.stateInput((d & 1) != 0 ? 1 : 0);

        // Unlike the single-dimmer model, bit 1 is IN1, bit 3 is IN2 and bit 2 is IN3; bits 4-7
        // are RL1-RL4.
        inoo[0].stateInput((d & 2) != 0 ? 1 : 0);
        inoo[1].stateInput((d & 8) != 0 ? 1 : 0);
        inoo[2].stateInput((d & 4) != 0 ? 1 : 0);

        rls[0].stateInput((d & 16) != 0 ? 1 : 0);
        rls[1].stateInput((d & 32) != 0 ? 1 : 0);
        rls[2].stateInput((d & 64) != 0 ? 1 : 0);
        rls[3].stateInput((d & 128) == 0 ? 0 : 1);
    }

    @Override
    public void outputOutput(InputOutput io) {
        if (io == extpower) {
            int b = readPC(0xF96);
            writePC(0xF96, (byte) ((b & ~(1<<4)) & 0xFF));      // output mode

            b = readPC(0xF84);
            if (io.dSetState != 0)
                b |= 1<<2;
            else
                b &= ~(1<<2);
            writePC(0xF84, (byte)(b & 0xFF));
        } else if(io == rls[0]) {
            // All relays live in register 0x51: RL1 is bit 4, RL2 bit 5, RL3 bit 7 and RL4 bit 6.
            // Each branch reads the register first so the other relay bits are kept.
            int b = readPC(0x51);
            if(io.dSetState != 0)
                writePC(0x51,(byte)(b | 1<<4));
            else
                writePC(0x51,(byte)(b & ~(1<<4)));
        } else if(io == rls[1]) {
            int b = readPC(0x51);
            if(io.dSetState != 0)
                writePC(0x51,(byte)(b | 1<<5));
            else
                writePC(0x51,(byte)(b & ~(1<<5)));
        } else if(io == rls[2]) {
            int b = readPC(0x51);
            if(io.dSetState != 0)
                writePC(0x51,(byte)(b | 1<<7));
            else
                writePC(0x51,(byte)(b & ~(1<<7)));
        } else if(io == rls[3]) {
            int b = readPC(0x51);
            if(io.dSetState != 0)
                writePC(0x51,(byte)(b | 1<<6));
            else
                writePC(0x51,(byte)(b & ~(1<<6)));
        } else if (io == dim[0]) {
            // 50 percent scales to 127.5, which is written as 128; the set value is then reported
            // as the state, and failures are ignored.
            writePC(0xf74, (byte) Math.round((dim[0].dSetState / 100.0) * 255.0));

            try {
                dim[0].stateInput(dim[0].dSetState);
            } catch (Throwable ignore) {
            }
        } else if (io == dim[1]) {
            // The percent is scaled to 0-4095 and its lowest bit is forced on: 50 gives 2047.5,
            // rounded to 2048, and 2049 is written.
            writePCInv(0x60, (short) (Math.round((dim[1].dSetState / 100.0) * 4095.0) | 1));

            try {
                dim[1].stateInput(dim[1].dSetState);
            } catch (Throwable ignore) {
            }
        } else if (io == dim[2]) {
            writePCInv(0x62, (short) (Math.round((dim[2].dSetState / 100.0) * 4095.0) | 1));

            try {
                dim[2].stateInput(dim[2].dSetState);
            } catch (Throwable ignore) {
            }
        } else if (io == plc) {
            // Turning PLC run on sets bit 2 and clears bit 3 of 0x4D; turning it off clears only
            // bit 2.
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
        return "GD14REC-V3";
    }
}
