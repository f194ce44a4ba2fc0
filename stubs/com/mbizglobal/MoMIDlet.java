/*
 * Stand-in for the portal and billing SDK's MIDlet base class, which can't be had. It is not the
 * SDK: it holds only the members the game calls, and billing always answers unpaid (the trial).
 */
package com.mbizglobal;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public abstract class MoMIDlet extends MIDlet {
    /** 0 = trial (unpaid). Nothing in a run makes it 1, the full version. */
    private int gameMode = 0;

    /** The phone platform, from the system property "sdk.platform" (default 7). */
    public static int getPlatform() {
        return Integer.getInteger("sdk.platform", 7).intValue();
    }

    public int getGameMode() {
        return gameMode;
    }

    public abstract void eventAction(int event, String param);

    public abstract void commandAction(Command command);

    /** Called by the portal screen when it hands control back to the game. */
    public abstract void resumeToMIDlet();
}
