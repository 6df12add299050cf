/*
 * Pairs each controller type with a virtual board of the same type and checks that they stay in
 * step over UDP on loopback. Each pair shares port 24101 + i, with the board at odd id 2i+1 and
 * the controller at even id 2i+2. Values set on a board's outputs must show up in the controller's
 * inputs; the controller's relay and dimmer must then drive the board. Stopping one board's
 * monitor must take its controller offline.
 */
package autocenter.devices;

import static org.junit.Assert.assertTrue;

import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;

import org.junit.Test;

/** S5: GD14REC, _V2 and _V3 controllers driving their virtual boards over UDP on loopback. */
public class ControllerJobTest {
	@Test
	public void controllersFollowAndDriveTheirBoards() throws Throwable {
		String[] types = {"gd14rec", "gd14rec_v2", "gd14rec_v3"};
		String xml = "";
		for (int i = 0; i < 3; i++) {
			// Both elements of a pair get the same address; the board's element is the type name
			// prefixed with v.
			String at = " name='x' monitor='true' IP='127.0.0.1:" + (24101 + i) + "'/>";
			xml += "<v" + types[i] + " id='" + (2 * i + 1) + "'" + at + "<" + types[i] + " id='" + (2 * i + 2) + "'" + at;
		}
		final Boards b = new Boards(xml);
		try {
			for (int i = 0; i < 3; i++) {
				final int board = 2 * i + 1, ctrl = 2 * i + 2;
				// The third type names its dimmer output "Out 0-10 2", the others "Out 0-10".
				final String dim = i == 2 ? "Out 0-10 2" : "Out 0-10";
				// Boards.await polls up to 150 times, 100 ms apart (about 15 s), and then asserts
				// once more.
				Boards.await("online", () -> b.dev(ctrl).getDeviceState() == Device.ONLINE);
				assertTrue(b.dev(ctrl).getVersion().startsWith("V2.32  CNT CLK V14"));
				((Output) b.out(board, "T1")).setValue("512");
				((Output) b.out(board, "In 0-10 1")).setValue("300");
				((OnOffOutput) b.out(board, "IN1")).setOutput();
				Boards.await("inputs", () -> b.in(ctrl, "T1").dState == 512 && b.in(ctrl, "In 0-10 1").dState == 300
						&& b.in(ctrl, "IN1").dState == 1);
				((OnOffOutput) b.out(ctrl, "RL1")).setOutput();
				((Output) b.out(ctrl, dim)).setValue("50");
				Boards.await("outputs", () -> b.out(board, "RL1").dState == 1 && b.out(board, dim).dState == 50
						&& b.out(ctrl, "RL1").dState == 1);
				((OnOffOutput) b.out(ctrl, "RL1")).toggleOutput();
				Boards.await("relay off", () -> b.out(board, "RL1").dState == 0 && b.out(ctrl, "RL1").dState == 0);
			}
			// Board 1 stops answering, so controller 2 must fall back to OFFLINE.
			b.dev(1).setMonitor(false);
			Boards.await("offline", () -> b.dev(2).getDeviceState() == Device.OFFLINE);
		} finally {
			b.stop();
		}
	}
}
