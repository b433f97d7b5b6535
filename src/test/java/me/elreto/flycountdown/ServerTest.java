/*
 * Starts a StandInServer in a fresh temporary folder before each test and stops it afterwards. All
 * console output goes into one buffer. Tests reach it only through console lines, simulated
 * seconds and data files. Calling start again builds a new server over the same folder and buffer.
 */
package me.elreto.flycountdown;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plug-in in the stand-in server, in a folder of its own, through its console. */
abstract class ServerTest {
    static final String STEVE = "join Steve FlyCountdown.fly";

    @TempDir
    File dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.enable();
    }

    @AfterEach
    void stop() {
        server.handle("stop");
    }

    /** Handles the console lines and returns what the console printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // Resetting makes each call return only what was printed since the previous one.
        printed.reset();
        return text;
    }

    /** Advances the seconds without waiting and returns what was printed. */
    String seconds(int seconds) {
        // Twenty ticks make one second.
        server.tick(20 * seconds);
        return run();
    }

    File dataFile(String name) {
        return new File(dir, "plugins/FlyCountdown/" + name);
    }

    static void assertShows(String printed, String... texts) {
        for (String text : texts) {
            assertTrue(printed.contains(text), "expected \"" + text + "\" in:\n" + printed);
        }
    }

    static int count(String printed, String text) {
        // Limit -1 keeps a trailing empty piece, so a match at the very end still counts: "a x b
        // x" splits on "x" into three pieces, giving 2.
        return printed.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    static void assertLacks(String printed, String text) {
        assertFalse(printed.contains(text), "did not expect \"" + text + "\" in:\n" + printed);
    }
}
