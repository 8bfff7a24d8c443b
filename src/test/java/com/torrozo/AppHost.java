package com.torrozo;

import stubs.StandInServer;

/** The host's part that a device gives the app, shared by the tests and the start command. */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the stand-in server and wires what the host hands the app. */
    public static void start() throws Exception {
        StandInServer.start();
    }
}
