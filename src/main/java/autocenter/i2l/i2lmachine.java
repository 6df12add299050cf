/*
 * Runs a stack-based bytecode program on its own thread, fetching code bytes through IPLC.readPRG
 * from 0x1005 onward and dispatching each opcode in run. Variables and the operand stack share one
 * 256-byte array: word slots grow upward from 0 while stack bytes grow down from 0xFF, and CHKMEM
 * ends the run when they meet. Words travel on the stack as two bytes with the high byte on top,
 * the order in which PULLW reads them back. Calls keep a display of frame bases per nesting level,
 * which CALOP saves on the stack and RETOP restores. Any throwable, including the one raised after
 * stop() sets its flag, ends the run and reports PRGStopped.
 */
package autocenter.i2l;

import autocenter.devices.virtual.IPLC;

public class i2lmachine implements Runnable {
	/**
	 * Variable slot n occupies bytes 2n and 2n+1, little-endian, while the operand stack uses
	 * bytes downward from 0xFF.
	 */
	byte[] memory;

	int operand, REMAIN, LOCDISP, LEVEL;

	/**
	 * Points at the next free byte, so a push writes then decrements and a pull increments then
	 * reads.
	 */
	int stackPointer;
	int heapTop;
	/**
	 * Base slot of the current frame at each nesting level; entry 0 is the global base.
	 */
	int[] DISPLY = new int[3];
	IPLC ctrl;
	Thread worker;

	/**
	 * The worker starts at once, so all machine state is set up inside run on that thread.
	 */
	public i2lmachine(IPLC p) {
		ctrl = p;
		worker = new Thread(this);
		worker.start();
	}

	int regB;
	int base;
	int programCounter;
	int regA;

	volatile boolean stop;
	@Override
	public void run() {
		try {
			// base is kept only so FETCHAX can report the program counter as an offset from the
			// start.
			base = 0x1005;
			programCounter = base;
			memory = new byte[0x100];
			stackPointer = 0xFF;
			heapTop = 0;
			DISPLY[0] = heapTop;
			// Bit 7 is tested before bit 6, so opcodes 0xC0-0xFF are fast loads, not small
			// constants.
			for ( ;; ) {
				// The flag is polled once per instruction.
				if (stop) throw new Throwable("Interrupted by user");
				FETCH();
				regX = operand;
				if ((regX & 0x80) != 0) {
					FASTLOD();
					continue;
				}
				if ((regX & 0x40) != 0) {
					SSIMOP();
					continue;
				}
				switch (regX) {
				case 0:
					EXTOP();
					continue;
				case 1:
					LODOP();
					continue;
				case 3: {
					STOOP();
					continue;
				}
				case 5: {
					CALOP();
					continue;
				}
				case 6: {
					RETOP();
					continue;
				}
				case 7: {
					JMPOP();
					continue;
				}
				case 8: {
					jumpIfZero();
					continue;
				}
				case 9: {
					HPIOP();
					continue;
				}
				case 11: {
					IMMOP();
					continue;
				}
				case 12: {
					CMLOP();
					continue;
				}
				case 13: {
					ADDOP();
					continue;
				}
				case 14: {
					SUBOP();
					continue;
				}
				case 15: {
					// Only the low 16 bits of the product survive OPGOPA.
					regA = PULLW() * PULLW();
					OPGOPA();
					continue;
				}
				case 16: {
					// The divisor is on top; REMAIN is kept for intrinsic 2, and a zero divisor
					// raises ArithmeticException, which ends the run through the catch.
					regB = PULLW();
					regA = PULLW();
					REMAIN = regA % regB;
					regA = regA / regB;
					OPGOPA();
					continue;
				}
				case 17: {
					PULLA();
					// The complemented low byte and the complemented high half together push ~regA
					// as a 16-bit word, e.g. 0x00F0 becomes 0xFF0F.
					operand = ~(regA & 0x00FF);
					regA = (~regA & 0xFF00) | (regA & 0x00FF);
					pushAccumulatorWord();
					continue;
				}
				case 18:
				case 19: {
					// Opcode parity picks the sense: 18 pushes 0xFFFF when the words are equal, 19
					// when they differ, and 0 otherwise.
					if (PULLW() == PULLW())
						pushEqualResult();
					else
						pushNotEqualResult();
					continue;
				}
				case 20:
				// GEOP pulls the top into regB, so this tests deeper >= top; 20 yields true when
				// that holds, 23 when it does not.
				case 23: {
					GEOP();
					continue;
				}
				case 21:
				// Reversed pull order makes this test top >= deeper; 22 yields true when that
				// holds, 21 when it does not.
				case 22: {
					PULLA();
					PULLB();
					GEOP2();
					continue;
				}
				case 24: {
					FOROP();
					continue;
				}
				case 25: {
					INCOP();
					continue;
				}
				case 26: {
					regA = PULLW() | PULLW();
					OPGOPA();
					continue;
				}
				case 27: {
					regA = PULLW() & PULLW();
					OPGOPA();
					continue;
				}
				case 28: {
					regA = ~(PULLW());
					OPGOPA();
					continue;
				}
				case 32: {
					indexedLoad();
					continue;
				}
				case 35: {
					BRAOP();
					continue;
				}
				case 36: {
					SIMOP();
					continue;
				}
				case 38: {
					jumpSubroutine();
					continue;
				}
				case 39: {
					// Pulls the high byte first, matching the order in which jumpSubroutine pushed
					// the return address.
					programCounter = (PULL() << 8) + PULL();
					continue;
				}
				case 60: {
					store2Op();
					continue;
				}
				case 62: {
					// The shift count is on top, and >> shifts the sign-extended word
					// arithmetically.
					PULLB();
					PULLA();
					PUSH(regA << regB);
					continue;
				}
				case 63: {
					PULLB();
					PULLA();
					PUSH(regA >> regB);
					continue;
				}
				default:
					throw new Exception("Invalid opcode ["
							+ String.format("%02X", regX)
							+ "] at address ["
							+ String.format("%04X", programCounter) + "]");
				}
			}
		} catch (Throwable t) {
			// Every way out, whether stop, stack or memory errors, or a bad opcode, reaches
			// PRGStopped.
			t.printStackTrace();
			ctrl.PRGStopped();
		}
	}

	private int FETCH() throws Throwable {
		operand = ctrl.readPRG(programCounter);
		programCounter++;
		return operand;
	}

	int regX;

	int memix;

	private void GETVAR() {
		regA = (memory[operand * 2] & 0xFF)
				| ((memory[operand * 2 + 1] & 0xFF) << 8);
	}

	private void REPUSH() {
		stackPointer--;
	}

	private void PUSHOP() {
		memory[stackPointer] = (byte) operand;
		REPUSH();
	}

	private void storeOperand(){
		PUSHOP();
	}
	
	/**
	 * Expects the low byte already in operand and pushes it before the high byte, leaving the high
	 * byte on top.
	 */
	private void pushAccumulatorWord() {
		PUSHOP();
		operand = (regA & 0xFF00) >> 8;
		storeOperand();
	}

	private void OPGOPA() {
		operand = regA & 0x00FF;
		pushAccumulatorWord();
	}

	private void OPGOLOD() {
		GETVAR();
		OPGOPA();
	}

	private void FASTLOD() {
		regX &= ~0x80;
		// The low bit picks the base but is not cleared, so opcode 0x83 loads slot DISPLY[0]+3.
		if ((regX & 0x01) != 0) { /* LSB Indicates Global Variable */
			regX += DISPLY[0]; /* Global Data Base Location */
		} else {
			regX += LOCDISP; /* Local Data Base Location */
		}
		operand = regX;
		OPGOLOD();
	}

	private void SIMOPY() {
		// Keeps only the low byte and sign-extends it, so 0x80 is pushed as 0xFF80 (-128).
		regA = regA & 0x00FF;
		// sign-extend the byte value
		if ((regA & 0x0080) != 0)
			regA = ~0x00FF | (regA & 0x00FF);
		OPGOPA();
	}

	private void SIMOPX() {
		regA = (regA & 0xFF00) | operand;
		SIMOPY();
	}

	private void SIMOP() throws Throwable {
		FETCH();
		SIMOPX();
	}

	private void SSIMOP() {
		// 0x41 pushes 0 and 0x7F pushes 62; 0x40 gives -1, which SIMOPY masks to 0xFF and extends
		// back to -1.
		operand = regX - 0x0041;
		SIMOPX();
	}

	private void EXTOP() throws Throwable {
		throw new Exception("EXT not implemented");
	}

	private void LODOP() throws Throwable {
		throw new Exception("LODOP not implemented");
	}

	private void JMPOP() throws Throwable {
		// Java evaluates left to right, so the first byte is the low one: 0x34 then 0x12 gives
		// 0x1234.
		programCounter = FETCH() + (FETCH() << 8);
	}

	private void CHKMEM() throws Throwable {
		// The heap grows in words and the stack in bytes, so the heap's byte end is twice heapTop.
		if (2 * heapTop >= stackPointer)
			throw new Throwable("Out of memory");

	}

	private void HPIOP() throws Throwable {
		heapTop += FETCH();
		CHKMEM();
	}

	/**
	 * Reads a one-byte slot offset; an odd offset is taken from the global base, an even one from
	 * the local frame.
	 */
	private void HEAPADRX() throws Throwable {
		FETCH();
		if ((operand & 0x01) == 1)
			operand += DISPLY[0];
		else
			operand += LOCDISP;
	}

	private void STOOPY() {
		memory[memix] = (byte) operand;
	}

	private void STOOPX() {
		// Writes regA into slot operand as a little-endian word.
		memix = operand * 2;
		memory[memix] = (byte) (regA & 0x00FF);
		memix++;
		operand = (regA & 0xFF00) >> 8;
		STOOPY();
	}

	private int PULL() throws Throwable {
		stackPointer++;
		if (stackPointer > 0xFF)
			throw new Exception("Stack underflow");
		operand = memory[stackPointer] & 0x00FF;
		return operand;
	}

	private int PULLW() throws Throwable {
		// The first pull is the high byte, and the short cast sign-extends, so 0xFFFE reads as -2.
		return (short) (PULL() << 8 | PULL());
	}

	private void PULLB() throws Throwable {
		regB = PULLW();
	}

	private void PULLA() throws Throwable {
		regA = PULLW();
	}

	private void store2Op() throws Throwable {
		PULLA();
		HEAPADRX();
		STOOPX();
	}

	private void GetADC() throws Throwable {
		regA = ctrl.getADC(PULLW());
		OPGOPA();
	}

	private void GetInputs() throws Throwable {
		PULLW();
		regA = ctrl.getInputOutputs();
		OPGOPA();
	}

	private void SetOutputs() throws Throwable {
		ctrl.setOutputs(PULLW());
	}

	private void PULLNOWDEV() {

	}

	private void OUTTO() {
		System.err.print((char) operand);
	}

	private void TXT10() {
		OUTTO();
	}

	private void FETCHAX() throws Throwable {
		// Rejects addresses whose high byte is zero; regA is post-incremented so repeated calls
		// walk successive bytes.
		if ((regA & 0xFF00) == 0)
			throw new Exception("RAM Fetch [" + String.format("%04X", regA)
					+ "] @ PC="
					+ String.format("%04X", programCounter - base));
		operand = ctrl.readPRG(regA) & 0x00FF;
		regA++;
	}

	private void TEXTOUT() throws Throwable {
		// The last character carries bit 7, so "HI" is stored as 'H' followed by 'I'|0x80.
		for ( ;; ) {
			FETCHAX();
			if ((operand & 0x80) == 0x80) {
				operand = operand & 0x007F;
				OUTTO();
				return;
			}
			TXT10();
		}
	}

	private void IntOut() throws Throwable {
		System.err.print(PULLW());
	}

	private void Text() throws Throwable {
		PULLA();
		PULLNOWDEV();
		TEXTOUT();
	}

	private void DoSleep() throws Throwable {
		// The unit is 31.25 ms, so 32 sleeps 1000 ms, and the interrupt from stop() ends the sleep
		// with InterruptedException.
		Thread.sleep(Math.round(PULLW() * 31.25d));
	}

	private void CMLOP() throws Throwable {
		FETCH();
		switch (operand) {
		case 1: {
			/* RANDOM */
			regA = (int) (Math.random() * PULLW());
			OPGOPA();
			break;
		}
		case 2: {
			/* MODULO */
			PULLW();
			regA = REMAIN;
			OPGOPA();
			break;
		}
		case 11: {
			IntOut();
			break;
		}
		case 12: {
			Text();
			break;
		}
		case 32: {
			GetInputs();
			break;
		}
		case 33: {
			SetOutputs();
			break;
		}
		case 20: {
			// Write memory
			PULLA();
			PULLB();
			ctrl.writeMem(regB, regA);
			break;
		}
		case 23: {
			// Read memory
			PULLA();
			regA = ctrl.readMem(regA);
			PUSH(regA);
			break;
		}
		case 30: {
			DoSleep();
			break;
		}
		case 31: {
			// Read from dataspace
			PULLA();
			PUSH(ctrl.readPRG(regA));
			break;
		}
		default:
			throw new Exception("Unknown intrinsic ["
					+ String.format("%02X", operand) + "]");
		}
	}

	private void jumpSubroutine() throws Throwable {
		// The return address is PC+2, past the two target bytes JMPOP reads next; the low byte
		// goes first so the high byte ends on top.
		operand = (programCounter+2) & 0x00FF;
		PUSHOP();
		operand = ((programCounter+2) & 0xFF00)>>8;
		PUSHOP();
		JMPOP();
	}

	private void skipWord() {
		programCounter += 2;
	}

	private void FOROP() throws Throwable {
		PULLB();
		PULLA();
		// The limit is on top and the counter beneath. When counter >= limit, the two REPUSH calls
		// re-expose the limit word, whose bytes are still in memory, and the target is skipped;
		// otherwise both words are consumed and the jump is taken.
		if (regA >= regB) {
			REPUSH();
			REPUSH();
			skipWord();
		} else
			JMPOP();
	}

	private void HEAPADR() throws Throwable {
		// The first byte, halved, selects the display level, and the second is added to that base.
		operand = DISPLY[FETCH() >> 1] + FETCH();
	}

	private void INCOP() throws Throwable {
		HEAPADR();
		// The carry goes into the high byte when the low byte wraps, so 0x00FF becomes 0x0100; the
		// new count is pushed and the jump is always taken.
		memory[2 * operand]++;
		if (memory[2 * operand] == 0)
			memory[1 + 2 * operand]++;
		regA = (memory[2 * operand] & 0xFF)
				+ ((memory[1 + 2 * operand] & 0xFF) << 8);
		operand = (regA & 0x00FF);
		PUSHOP();
		operand = (regA & 0xFF00) >> 8;
		PUSHOP();
		JMPOP();
	}

	private void IMMOP() throws Throwable {
		regA = FETCH() + (FETCH() << 8);
		OPGOPA();
	}

	private void pushFlagWord(){
		PUSHOP();
		storeOperand();
	}
	
	private void pushEqualResult() {
		if ((regX & 0x01) != 0)
			operand = 0;
		else
			operand = 0xFF;
		pushFlagWord();
	}
	
	private void pushNotEqualResult() {
		regX++;
		pushEqualResult();
	}
	
	private void GEOP2() {
		if (regA >= regB)
			pushEqualResult();
		else
			pushNotEqualResult();
	}

	private void GEOP() throws Throwable {
		PULLB();
		PULLA();
		GEOP2();
	}

	private void jumpIfZero() throws Throwable {
		PULLA();
		// Either byte being nonzero skips the target; a zero word jumps.
		operand = ((regA & 0xFF00) >> 8) | (regA & 0x00FF);
		if (operand != 0)
			skipWord();
		else
			JMPOP();
	}

	private void DADD() {
		regA += regB;
	}

	private void PBDADD() throws Throwable {
		PULLB();
		DADD();
	}

	private void ADDOPX() throws Throwable {
		PBDADD();
		OPGOPA();
	}

	private void ADDOP() throws Throwable {
		PULLA();
		ADDOPX();
	}

	private void DSUB() {
		regA -= regB;
	}

	private void SUBOP() throws Throwable {
		PULLB();
		PULLA();
		DSUB();
		OPGOPA();
	}

	/**
	 * heapTop ends where it started. The top of stack lands in the highest slot, and each argument
	 * moves as a whole word into its slot.
	 */
	private void MOVARGS() throws Throwable {
		heapTop += operand;
		for (int n = operand, i = 0; i < n; i++) {
			heapTop--;
			PULLA();
			operand = heapTop;
			STOOPX();
		}
	}

	int regC;

	/**
	 * The code byte's low five bits give the argument count and its top three bits the level, e.g.
	 * 0x42 is level 2 with two arguments. LEVEL and the old base are saved as single bytes before
	 * the new frame base is set, so the arguments become slots 0..n-1 of the new frame.
	 */
	private void CALOP() throws Throwable {
		FETCH();
		regC = operand;
		operand = operand & 0x1F;
		if (operand != 0)
			MOVARGS();
		operand = LEVEL;
		PUSHOP();
		LEVEL = (regC >> 5);
		operand = DISPLY[LEVEL];
		PUSHOP();
		DISPLY[LEVEL] = heapTop;
		LOCDISP = heapTop;
		jumpSubroutine();
	}

	private void RETOP() throws Throwable {
		// Frees the callee's heap by resetting to its frame base; the pulls mirror CALOP's pushes
		// in reverse.
		heapTop = LOCDISP;
		programCounter = PULLW();
		DISPLY[LEVEL] = PULL();
		LEVEL = PULL();
		LOCDISP = DISPLY[LEVEL];
	}

	private void STOOP() throws Throwable {
		PULLA();
		HEAPADR();
		STOOPX();
	}

	private void indexedLoad() throws Throwable {
		PULLA();
		PULLB();
		// Doubles the word index A and adds base B; the two bytes are pushed in read order, so the
		// second byte ends on top as the high byte.
		regA = 2 * regA + regB;
		FETCHAX();
		PUSHOP();
		FETCHAX();
		storeOperand();
	}

	private void BRAOP() throws Throwable {
		FETCH();
		// PC is already past the operand byte, so a branch at 0x1010 with operand 5 lands at
		// 0x100B.
		programCounter = programCounter - operand - 2;
	}

	private void PUSH(int w) {
		regA = w;
		OPGOPA();
	}

	public void stop() {
		stop = true;
		worker.interrupt(); // wakes a sleeping program (intrinsic 30)
		try {
			// Waits until run has finished, including the PRGStopped call in its catch.
			worker.join();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
