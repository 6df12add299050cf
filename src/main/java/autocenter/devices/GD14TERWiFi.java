/*
 * Exposes a four-step fan, a valve, a 0-31 dimmer and three temperature inputs. outputOutput
 * writes each output to its own register index, and processStatus reads all of them back from one
 * fixed frame layout.
 */
package autocenter.devices;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.TemperatureInput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.DiscreteOutput;
import autocenter.inout.outputs.OnOffOutput;

import java.io.ByteArrayInputStream;

/**
 * Status frames with fewer than 9 bytes are ignored, so nothing is updated. This class does not
 * call the base processStatus, so the fields start at byte 0.
 */
public class GD14TERWiFi extends Controller {
    private DiscreteOutput fan;
    private OnOffOutput valve;
    private DimmerOutput dim;
    private TemperatureInput[] T = new TemperatureInput[3];

    @Override
    public void init() {
        super.init();
        outputs.add(fan = DiscreteOutput.create(DiscreteOutput.class,ctx,outputs,"Fan",this));
        // The fan's values list names the steps 0-3, which outputOutput writes unchanged as the
        // register byte.
        fan.properties.add("values","0,Off;1,Low;2,Medium;3,High;");
        fan.propertiesChanged();
        outputs.add(valve = OnOffOutput.create(OnOffOutput.class,ctx,outputs,"Valve",this));
        outputs.add(dim = DimmerOutput.create(DimmerOutput.class,ctx,outputs,"Out 0-10",this));

        for(int i = 1; i <= T.length; i++) {
            inputs.add(T[i-1] = TemperatureInput.create(TemperatureInput.class,ctx,inputs,"T"+i,this));
        }
    }

    @Override
    public boolean hasClock() {
        return false;
    }

    @Override
    public void outputOutput(InputOutput io) {
        // Registers 0, 1 and 2 hold the fan, valve and dimmer. The dimmer percent is scaled to
        // 0-31, so 50 gives 15.5 and is written as 16. Outputs not listed are ignored, with no
        // base-class fallback.
        if(io == fan)
            writePC(0,(byte)io.dSetState);
        else if(io == valve)
            writePC(1,(byte)io.dSetState);
        else if(io == dim)
            writePC(2,(byte)Math.round((dim.dSetState / 100.0) * 31.0));
    }

    @Override
    protected void processStatus(ByteArrayInputStream in) throws Throwable {
        // Nine bytes are three single-byte fields followed by three two-byte temperatures.
        if(in.available() >= 9) {
            int d = in.read();
            fan.stateInput(d);

            d = in.read();
            valve.stateInput(d != 0 ? 1 : 0);

            d = in.read();
            // The 0-31 value is turned back into a percent: 16 gives 51.6, reported as 52.
            dim.stateInput(Math.round((d / 31.0) * 100.0));

            d = (in.read() | (in.read() << 8));
            // Temperatures are little-endian tenths: bytes 0xE7, 0x00 give 231, reported as 23.1.
            T[0].stateInput(d / 10.0);

            d = (in.read() | (in.read() << 8));
            T[1].stateInput(d / 10.0);

            d = (in.read() | (in.read() << 8));
            T[2].stateInput(d / 10.0);
        }
    }
}
