/*
 * Lists what the scripting wrappers need from a running script: the Rhino context and scope to
 * create objects and call functions, an in-use count, a waiter for WillWait, and postRunnable.
 */
package autocenter.scripting;

import autocenter.base.INotify;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public interface IScript extends IPostRunnable {
  Context getContext();
   ScriptableObject getScope();
  void removeInUse();
  void addInUse();
  INotify WillWait(String szName);
}
