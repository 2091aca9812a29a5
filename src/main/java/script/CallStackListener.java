/*
 * Handles nested script calls. On "callScript" it pops a script name from the caller's stack,
 * stops the caller, loads the callee, and pushes the caller and callee pair onto callStack before
 * running the callee's "main". On "returnScript" the newest pair is popped and its caller resumes,
 * while an empty stack does nothing. Every event is logged first.
 */
package script;

import RenroNex.DebugLog;
import app.game.GameCanvas;

import java.util.Vector;

public final class CallStackListener
implements ScriptEventListener {
    public static Vector callStack;

    public CallStackListener() {
        // The stack is static, so building a new listener discards any pairs still pending.
        callStack = new Vector();
    }

    @Override
    public final void handleEvent(ScriptRunner runner, String event) {
        DebugLog.log(event);
        if (event.equals("callScript")) {
            String scriptName = runner.popString();
            runner.setRunning(false);
            TextEncoder pkt = new TextEncoder();
            pkt.firstTarget = runner;
            pkt.secondTarget = GameCanvas.loadScriptRaw(scriptName, pkt);
            CallStackListener.callStack.addElement(pkt);
            pkt.secondTarget.call("main");
        }
        if (event.equals("returnScript")) {
            TextEncoder pkt;
            int tempsize = CallStackListener.callStack.size();
            if (tempsize < 1) {
                pkt = null;
            } else {
                DebugLog.log("Temp length :" + tempsize);
                pkt = (TextEncoder)CallStackListener.callStack.elementAt(tempsize - 1);
                CallStackListener.callStack.removeElementAt(tempsize - 1);
            }
            if (pkt != null) {
                pkt.firstTarget.setRunning(true);
            }
        }
    }
}
