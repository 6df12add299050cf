/*
 * Models a board with four temperature and two 0-10 analog inputs, three digital inputs, an
 * external power switch, three relays, a 0-10 output and a PLC-run flag, each mapped onto bits or
 * bytes of the inherited RAM. outputOutput turns a requested state into RAM writes. onRamChanged
 * turns any write to the port, duty or flag registers, whether from outputOutput or from network
 * RAM writes, back into output states. Setting the run flag creates an i2lmachine on this
 * controller, and clearing it stops and drops that machine. getStatusData appends the ADC words
 * and four register bytes to the base status.
 */
package autocenter.devices.virtual;

import autocenter.base.MemoryStream;
import autocenter.i2l.i2lmachine;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;

public class VGD14REC extends VController {

    /**
     * 4 temperature inputs followed by 2 0-10 inputs
     */
    private Output ads[] = new Output[4 + 2];
    /**
     * RL1 to RL3 are driven by PORTE bits 5, 4 and 3. IN1 to IN3 are bits 2, 1 and 3 of the
     * lastinputs byte.
     */
    private OnOffOutput[] rls = new OnOffOutput[3];
    private OnOffOutput[] inoo = new OnOffOutput[3];
    public OnOffOutput extpower;
    private DimmerOutput dim;
    private OnOffOutput plc;
    /**
     * Non-null only while xplflags bit 2 is set; onRamChanged creates and stops it.
     */
    private i2lmachine i2l;

    
    @Override
    protected void getStatusData(MemoryStream m) {
        // After the base state come 12 ADC bytes, which are six little-endian words from
        // a_ADC_Base, then lastinputs, CCPR4L, a zero byte and xplflags.
        super.getStatusData(m);
        
        //  ADs
        m.writeByte(readPC(a_ADC_Base + 0));
        m.writeByte(readPC(a_ADC_Base + 1));
        m.writeByte(readPC(a_ADC_Base + 2));
        m.writeByte(readPC(a_ADC_Base + 3));
        m.writeByte(readPC(a_ADC_Base + 4));
        m.writeByte(readPC(a_ADC_Base + 5));
        m.writeByte(readPC(a_ADC_Base + 6));
        m.writeByte(readPC(a_ADC_Base + 7));
        m.writeByte(readPC(a_ADC_Base + 8));
        m.writeByte(readPC(a_ADC_Base + 9));
        m.writeByte(readPC(a_ADC_Base + 10));
        m.writeByte(readPC(a_ADC_Base + 11));
        
        m.writeByte(readPC(a_lastinputs));
        m.writeByte(readPC(a_CCPR4L));
        m.writeByte(0);
        m.writeByte(readPC(a_xplflags));
    }

    @Override
    public void init() {
        super.init();

        // The 'V' network request returns this string as it is, trailing NUL included.
        setVersion("V2.32  CNT CLK V14 \0");

        for (int i = 1; i <= 4; i++)
            outputs.add(ads[i - 1] = Output.create(Output.class, ctx, outputs,
                    "T" + i, this));
        // The temperature inputs get empty thermistor properties. Since type is not "NTC",
        // adcValue passes the raw set state through until these are configured.
        for (int i = 0; i < 4; i++){
            ads[i].properties.add("type", "");
            ads[i].properties.add("beta", "");
            ads[i].properties.add("r0", "");
            ads[i].properties.add("t0", "");
            ads[i].properties.add("r", "");
        }
        // The two 0-10 inputs fill ads[4] and ads[5], after the four temperature inputs.
        for (int i = 1; i <= 2; i++)
            outputs.add(ads[4 + i - 1] = Output.create(Output.class, ctx,
                    outputs, "In 0-10 " + i, this));
        for (int i = 1; i <= 3; i++)
            outputs.add(inoo[i - 1] = OnOffOutput.create(OnOffOutput.class,
                    ctx, outputs, "IN" + i, this));

        outputs.add(extpower = OnOffOutput.create(OnOffOutput.class, ctx,
                outputs, "Ext Power", this));

        for (int i = 1; i <= 3; i++)
            outputs.add(rls[i - 1] = OnOffOutput.create(OnOffOutput.class, ctx,
                    outputs, "RL" + i, this));

        outputs.add(dim = DimmerOutput.create(DimmerOutput.class, ctx, outputs,
                "Out 0-10", this));

        outputs.add(plc = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "PLC Run", this));
    }

    @Override
    protected void onRamChanged(final int iAddress, final int iVal){
        
        // Each relay bit of PORTE is mirrored twice: bit 5 sets lastinputs bit 4 and RL1, bit 4
        // sets bit 5 and RL2, and bit 3 sets bit 6 and RL3.
        if (iAddress == a_PORTE) {

            if ((iVal & (1 << 5)) != 0) {
                // lastinputs is changed directly in ram, not through writePC, so this does not
                // re-enter onRamChanged.
                ram[a_lastinputs] |= (1 << 4);
                rls[0].stateInput(1);
            } else {
                ram[a_lastinputs] &= ~(1 << 4);
                rls[0].stateInput(0);
            }

            if ((iVal & (1 << 4)) != 0) {
                ram[a_lastinputs] |= (1 << 5);
                rls[1].stateInput(1);
            } else {
                ram[a_lastinputs] &= ~(1 << 5);
                rls[1].stateInput(0);
            }

            if ((iVal & (1 << 3)) != 0) {
                ram[a_lastinputs] |= (1 << 6);
                rls[2].stateInput(1);
            } else {
                ram[a_lastinputs] &= ~(1 << 6);
                rls[2].stateInput(0);
            }

        }

        if (iAddress == a_CCPR4L) {
            // Converts the 0-255 duty to percent, so 128 becomes round(50.2), which is 50.
            dim.stateInput(Math.round((ram[a_CCPR4L] & 0xff) / 255.0 * 100.0));
        } else if (iAddress == a_xplflags) {
            // xplflags bit 2 is the run flag that starts or stops the i2lmachine.
            if ((iVal & (1 << 2)) == 0){
                plc.stateInput(0);
                if (i2l != null){
                    i2l.stop();
                    i2l = null;
                }
            }else{
                plc.stateInput(1);
                if (i2l == null)
                    i2l = new i2lmachine(this);
            }
        }

        super.onRamChanged(iAddress, iVal);
    }

    @Override
    public void outputOutput(final InputOutput io) {
        // Reports the requested state right away, before any RAM write. The relay mirror in
        // onRamChanged may then report it again from the register.
        io.stateInput(io.dSetState);

        if (io == extpower) {

            // Clears bit 4 of the byte at PORTE+0x12, then sets or clears PORTE bit 2 from the
            // request.
            int b = readPC(a_PORTE + 0x12);
            writePC(a_PORTE + 0x12, (byte) ((b & (~0x10)) & 0xff));

            b = readPC(a_PORTE);

            if (io.dSetState != 0)
                b |= (1 << 2);
            else
                b &= ~(1 << 2);

            writePC(a_PORTE, (byte) (b & 0xff));

        } else if (io == rls[0]) {
            int b = readPC(a_PORTE);

            if (io.dSetState != 0)
                writePC(a_PORTE, (byte) (b | (1 << 5)));
            else
                writePC(a_PORTE, (byte) (b & ~(1 << 5)));

        } else if (io == rls[1]) {
            int b = readPC(a_PORTE);

            if (io.dSetState != 0)
                writePC(a_PORTE, (byte) (b | (1 << 4)));
            else
                writePC(a_PORTE, (byte) (b & ~(1 << 4)));

        } else if (io == rls[2]) {
            int b = readPC(a_PORTE);

            if (io.dSetState != 0)
                writePC(a_PORTE, (byte) (b | (1 << 3)));
            else
                writePC(a_PORTE, (byte) (b & ~(1 << 3)));

        } else if (io == inoo[0]) {
            // The digital inputs only set or clear their bit in lastinputs; no other register
            // changes.
            if (io.dSetState != 0)
                writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | (1 << 2)));
            else
                writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~(1 << 2)));

        } else if (io == inoo[1]) {
            if (io.dSetState != 0)
                writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | (1 << 1)));
            else
                writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~(1 << 1)));

        } else if (io == inoo[2]) {
            if (io.dSetState != 0)
                writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | (1 << 3)));
            else
                writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~(1 << 3)));

        } else if (io == dim) {
            // Converts percent to an 8-bit duty, so 50 becomes round(127.5), which is 128. It is
            // written as a short, so CCPR4L gets the duty and the next byte gets zero, and
            // onRamChanged maps the duty back to 50 percent.
            writePC(a_CCPR4L, (short)Math.round(dim.dSetState / 100.0 * 255.0));
        } else if (io == plc) {
            int b = readPC(a_xplflags);

            // Turning on sets bit 2 and clears bit 3, and turning off clears bit 2. The resulting
            // onRamChanged creates or stops the i2lmachine.
            if (io.dSetState != 0)
                writePC(a_xplflags, (byte)((b|(1 << 2)) & ~(1 << 3)));
            else
                writePC(a_xplflags, (byte) (b & ~(1 << 2)));
        } else if (io == ads[0 + 1])
            writePC(a_ADC_Base + 0, adcValue(io));
        else if (io == ads[1 + 1])
            writePC(a_ADC_Base + 2, adcValue(io));
        else if (io == ads[2 + 1])
            writePC(a_ADC_Base + 4, adcValue(io));
        else if (io == ads[0])
            writePC(a_ADC_Base + 6, adcValue(io));
        else if (io == ads[4])
            writePC(a_ADC_Base + 8, adcValue(io));
        else if (io == ads[5])
            writePC(a_ADC_Base + 10, adcValue(io));
        else
            super.outputOutput(io);
    }

    @Override
    public void PRGStopped() {
        // Only reports PLC Run as off. xplflags and the i2l reference are left unchanged.
        plc.stateInput(0);
    }
}
