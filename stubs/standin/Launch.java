/*
 * Start command of the stand-in for the game's servers (see StandIn): starts the stand-in login
 * and game servers on their default ports, the ones stubs/standin-res/Channels.bin names, opens
 * MicroEmulator's window with GameMIDlet on a 240x320 device, and stops the servers when the
 * window is closed. Its arguments go to org.microemu.app.Main; without any, they are those below,
 * run from the project's root: the MIDlet's class path (--appclasspath, where MicroEmulator looks
 * for the MIDlet's classes and resources, in order) starts with the folder holding Channels.bin.
 * MicroEmulator is called by name, so this file compiles against the JDK alone.
 */
package standin;

import java.awt.Frame;

public final class Launch {

    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        final StandIn servers;
        try {
            servers = StandIn.start(StandIn.LOGIN_PORT, StandIn.GAME_PORT);
        } catch (java.net.BindException e) {
            System.err.println("stand-in: port " + StandIn.LOGIN_PORT + " or " + StandIn.GAME_PORT
                    + " on " + StandIn.HOST + " is in use (" + e.getMessage() + ")");
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                servers.stop();
            }
        });
        System.out.println("stand-in login server http://" + servers.loginHost()
                + "/, game server " + servers.gameHost());
        String[] emulatorArgs = args.length > 0 ? args
                : new String[] {"--appclasspath", "stubs/standin-res" + java.io.File.pathSeparator
                        + "target/classes", "--resizableDevice", "240", "320", "GameMIDlet"};
        try {
            Class.forName("org.microemu.app.Main").getMethod("main", String[].class)
                    .invoke(null, (Object) emulatorArgs);
            // End once the emulator's window has been shown and none is showing any more.
            boolean shown = false;
            while (true) {
                Thread.sleep(500);
                if (windowShowing()) {
                    shown = true;
                } else if (shown) {
                    break;
                }
            }
        } finally {
            servers.stop();
        }
        System.exit(0);
    }

    private static boolean windowShowing() {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isShowing()) {
                return true;
            }
        }
        return false;
    }
}
