/*
 * Stand-in for the portal SDK's screen, which can't be had. The real portal shows its own
 * screens (first screen, portal menu items, trial end); this stand-in shows none and hands
 * control straight back to the game with resumeToMIDlet().
 */
package com.mbizglobal.ui;

import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Command;

public class MScreen {
    private final MoMIDlet midlet;

    public MScreen(MoMIDlet midlet) {
        this.midlet = midlet;
    }

    public void showFirstScreen() {
        midlet.resumeToMIDlet();
    }

    public void start() {
        midlet.resumeToMIDlet();
    }

    public void show(int page) {
        midlet.resumeToMIDlet();
    }

    public void eventAction(int event, String param) {
    }

    public void commandAction(Command command) {
    }
}
