/*
 * A Runnable subtype that declares no methods beyond run.
 */
package com.allalin.gd14rec.scripting;

public interface GUIRunnable extends Runnable {

}
