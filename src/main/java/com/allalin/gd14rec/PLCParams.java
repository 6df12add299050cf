/*
 * Table of PLC parameters, each a name and a word address; the admin form reads and writes each as
 * two bytes at offset addr*2 in sector 1.
 */
package com.allalin.gd14rec;

import autocenter.scripting.PLCParam;

public class PLCParams {
	public static final PLCParam[] params = {
		new PLCParam("Options", 9),
		new PLCParam("On", 5),
		new PLCParam("Mode", 6),
		new PLCParam("SPt1", 2),
		new PLCParam("SPt5", 3),
		new PLCParam("SPBypass1", 0),
		new PLCParam("SPBypass2", 1),
		new PLCParam("SPh", 4),
		new PLCParam("SPCO2", 12),
		new PLCParam("Fan 1", 10),
		new PLCParam("Fan 2", 11),
		new PLCParam("Debug", 7),
		new PLCParam("Min fan %", 14),
		new PLCParam("Volume", 8),
	};
}
