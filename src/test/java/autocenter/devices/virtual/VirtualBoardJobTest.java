package autocenter.devices.virtual;

import static org.junit.Assert.assertEquals;

import autocenter.devices.Boards;
import autocenter.devices.Controller;
import autocenter.devices.GD14REC;
import autocenter.devices.GD14REC_V2;
import autocenter.devices.GD14REC_V3;
import autocenter.inout.outputs.OnOffOutput;

import java.net.InetAddress;

import org.junit.Test;

/** S6: virtual boards answer as boards do; with the PLC flag set one runs the I2L program in its flash. */
public class VirtualBoardJobTest {
	/** Hand-assembled from i2lmachine's opcodes, loaded at 0x1005: switch RL1 (PORTE 0xF84 bit 5) on, then idle. */
	static final byte[] PROGRAM = {
		0x0B, (byte) 0x84, 0x0F,  // 1005 IMM  0x0F84        (address)
		0x0B, 0x20, 0x00,         // 1008 IMM  0x0020        (value)
		0x0C, 0x14,               // 100B CML  20            writeMem(address, value)
		0x0B, 0x20, 0x00,         // 100D IMM  32
		0x0C, 0x1E,               // 1010 CML  30            sleep 32 * 31.25 ms
		0x07, 0x0D, 0x10};        // 1012 JMP  0x100D

	/** Calls a procedure with the word 0x0020, which it writes to PORTE: RL1 goes on only if the argument arrives whole. */
	static final byte[] CALL = {
		0x0B, 0x20, 0x00,         // 1005 IMM  0x0020        (argument)
		0x05, 0x21, 0x14, 0x10,   // 1008 CAL  level 1, 1 argument, 0x1014
		0x0B, 0x20, 0x00,         // 100C IMM  32
		0x0C, 0x1E,               // 100F CML  30            sleep
		0x07, 0x0C, 0x10,         // 1011 JMP  0x100C
		0x09, 0x01,               // 1014 HPI  1             procedure: keep the argument's slot
		0x0B, (byte) 0x84, 0x0F,  // 1016 IMM  0x0F84
		(byte) 0x80,              // 1019 LOD  local 0       (the argument)
		0x0C, 0x14,               // 101A CML  20            writeMem(0x0F84, argument)
		0x06};                    // 101C RET

	/** Switches RL1 on, then asks for 128 heap words, all 256 bytes of memory and over the stack: "Out of memory" stops it. */
	static final byte[] HEAP = {
		0x0B, (byte) 0x84, 0x0F,  // 1005 IMM  0x0F84
		0x0B, 0x20, 0x00,         // 1008 IMM  0x0020
		0x0C, 0x14,               // 100B CML  20            writeMem: RL1 on
		0x09, (byte) 0x80,        // 100D HPI  128
		0x0B, 0x20, 0x00,         // 100F IMM  32
		0x0C, 0x1E,               // 1012 CML  30            sleep
		0x07, 0x0F, 0x10};        // 1014 JMP  0x100F

	@Test
	public void plcProgramFromFlashSwitchesRelay() throws Throwable {
		final Boards b = new Boards("<vgd14rec id='1' name='B' monitor='true' IP='127.0.0.1:24111'/>"
				+ "<vgd14rec_v2 id='3' name='B2' monitor='true' IP='127.0.0.1:24112'/>"
				+ "<vgd14rec_v3 id='5' name='B3' monitor='true' IP='127.0.0.1:24113'/>"
				+ "<gd14rec id='2' name='C' monitor='true' IP='127.0.0.1:24111'/>");
		try {
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			assertEquals(GD14REC.class, Controller.fromAddr(b.cfg, null, lo, 24111).getClass());
			assertEquals(GD14REC_V2.class, Controller.fromAddr(b.cfg, null, lo, 24112).getClass());
			assertEquals(GD14REC_V3.class, Controller.fromAddr(b.cfg, null, lo, 24113).getClass());

			run(b, PROGRAM);
			Boards.await("PLC switched RL1", () -> b.out(1, "PLC Run").dState == 1 && b.out(1, "RL1").dState == 1
					&& b.out(2, "RL1").dState == 1 && b.out(2, "PLC Run").dState == 1);
			((OnOffOutput) b.out(2, "PLC Run")).clearOutput();
			Boards.await("PLC stopped", () -> b.out(1, "PLC Run").dState == 0);
		} finally {
			b.stop();
		}
	}

	/** Board C (id 2) runs program from its flash. */
	static void run(Boards b, byte[] program) throws Throwable {
		Controller c = (Controller) b.dev(2);
		Boards.await("online", () -> c.getDeviceState() == 1);
		byte[] sector = new byte[512];
		System.arraycopy(program, 0, sector, 5, program.length);
		c.writeSector(8, sector);
		((OnOffOutput) b.out(2, "PLC Run")).setOutput();
	}

	/** A virtual GD14REC at port with board C on it. */
	static Boards pair(int port) throws Throwable {
		return new Boards("<vgd14rec id='1' name='B' monitor='true' IP='127.0.0.1:" + port + "'/>"
				+ "<gd14rec id='2' name='C' monitor='true' IP='127.0.0.1:" + port + "'/>");
	}

	@Test
	public void plcProcedureGetsWholeWordArgument() throws Throwable {
		final Boards b = pair(24114);
		try {
			run(b, CALL);
			Boards.await("procedure switched RL1", () -> b.out(1, "RL1").dState == 1);
		} finally {
			b.stop();
		}
	}

	@Test
	public void plcHeapOverStackStops() throws Throwable {
		final Boards b = pair(24115);
		try {
			run(b, HEAP);
			Boards.await("PLC stopped out of memory", () -> b.out(1, "RL1").dState == 1 && b.out(1, "PLC Run").dState == 0);
		} finally {
			b.stop();
		}
	}
}
