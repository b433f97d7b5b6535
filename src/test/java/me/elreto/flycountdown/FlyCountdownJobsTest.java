/*
 * Each test exercises one plug-in feature through console lines and checks the text printed in
 * reply. Time moves only through seconds, so countdown, auto-save and reload results are checked
 * at exact second counts. Effects on disk are read straight from config.yml and playerdata.yml.
 * Some tests call start again over the same folder to show that data outlives a restart.
 */
package me.elreto.flycountdown;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** One test a job of the plug-in, run as a person runs it from the console. */
class FlyCountdownJobsTest extends ServerTest {
    @Test
    void enableWritesItsFilesAndSavesEveryFiveMinutes() throws Exception {
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("playerdata.yml").isFile());
        run(STEVE);
        assertShows(seconds(300), "Auto-saved player flight data");
        // The saved time is in milliseconds: 30m is 1,800,000 ms, and 1,501,000 is 299 seconds
        // less, so the save inside the first 300 seconds saw 299 of them counted.
        assertShows(Files.readString(dataFile("playerdata.yml").toPath()), "remaining-time: 1501000");
    }

    @Test
    void serverReloadResumesTheCountdownsOfOnlinePlayers() {
        run(STEVE);
        seconds(2);
        // Two seconds before the reload give 29m 58s, and one more after it gives 29m 57s, so the
        // countdown carries on rather than starting over.
        assertShows(run("reload"), "Loaded flight data for 1 players", "Flight enabled! Time remaining: 29m 58s");
        seconds(1);
        assertShows(run("fly check Steve"), "Steve has 29m 57s of flight time remaining.");
    }

    @Test
    void joinGivesTheDefaultTimeAndQuitKeepsIt() {
        assertShows(run(STEVE), "[Steve] [FlyCountdown] You have been given 30m of flight time!",
                "[Steve] [FlyCountdown] Flight enabled! Time remaining: 30m");
        seconds(2);
        run("quit Steve");
        // Ten offline seconds cost nothing: rejoining shows the 29m 58s left at quit, and there is
        // no second grant.
        seconds(10);
        String rejoined = run(STEVE);
        assertShows(rejoined, "Flight enabled! Time remaining: 29m 58s");
        assertLacks(rejoined, "You have been given");
        assertLacks(run("join Alex"), "[Alex]");
    }

    @Test
    void countdownTakesFlightAtZero() {
        // Taking 1790s from the 30m grant leaves 10 seconds, so expiry falls inside the next ten.
        run(STEVE, "fly take Steve 1790s", "flight Steve on");
        String printed = seconds(10);
        assertShows(printed, "Flight time remaining: 1s", "[Steve] [FlyCountdown] Your flight time has expired!");
        // After expiry, flight cannot be switched on and the balance reads as none.
        assertShows(run("flight Steve on", "fly check Steve"), "Steve is not allowed to fly",
                "Steve has no flight time remaining.");
    }

    @Test
    void flyTurnsOwnFlightOffAndOn() {
        run(STEVE, "join Ina FlyCountdown.fly FlyCountdown.fly.inf");
        assertShows(run("as Steve fly"), "Flight disabled! Remaining time: 30m");
        // Five seconds with flight off leave the 30m untouched, and a leading slash is accepted
        // too.
        seconds(5);
        assertShows(run("as Steve /fly"), "Flight enabled! Time remaining: 30m");
        // FlyCountdown.fly.inf gives untimed flight, and neither message shows a time.
        assertShows(run("as Ina fly"), "[Ina] [FlyCountdown] Flight enabled! (Infinite)");
        assertShows(run("as Ina fly"), "[Ina] [FlyCountdown] Flight disabled!");
    }

    @Test
    void addAndTakeChangeTheTime() {
        run(STEVE);
        assertShows(run("fly add Steve 15m"), "Added 15m of flight time to Steve",
                "[Steve] [FlyCountdown] You received 15m of flight time from CONSOLE");
        assertShows(run("fly take Steve 2h"), "Removed 2h of flight time from Steve",
                "[Steve] [FlyCountdown] You lost 2h of flight time by CONSOLE");
        // 30m plus 15m is 45m; taking 2h stops at zero, since adding 1d afterwards reads exactly
        // 1d.
        assertShows(run("fly add Steve 1d", "fly check Steve"), "Steve has 1d of flight time remaining.");
    }

    @Test
    void checkToggleAndReload() throws Exception {
        run("join Steve FlyCountdown.fly FlyCountdown.check FlyCountdown.toggle");
        assertShows(run("as Steve fly check"), "[Steve] [FlyCountdown] Steve has 30m of flight time remaining.");
        assertShows(run("fly toggle Steve"), "[Steve] [FlyCountdown] Flight disabled! Remaining time: 30m",
                "Disabled flight for Steve");
        assertShows(run("as Steve fly toggle"), "[Steve] [FlyCountdown] Flight enabled! Time remaining: 30m");
        File config = dataFile("config.yml");
        // Rewriting the prefix on disk shows that fly reload rereads config.yml.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("&6[FlyCountdown]", "&b[Fly]"));
        assertShows(run("fly reload"), "[Fly] Configuration reloaded successfully!");
        run("fly toggle Steve");
        // Toggled off again, Steve loses nothing over 300 seconds; 30m plus 15m still reads 45m
        // after another reload.
        seconds(300);
        assertShows(run("fly add Steve 15m", "fly reload", "fly check Steve"), "Steve has 45m of flight time remaining.");
    }

    @Test
    void blockedWorldRefusesFlightUntilAllowed() throws Exception {
        run(STEVE);
        assertShows(run("fly blockworld world"), "Flight is now BLOCKED in world: world",
                "[Steve] [FlyCountdown] Flight is disabled in this world!");
        // The blocked list is saved to config.yml at once, in block style here and as [] once it
        // is emptied.
        assertShows(Files.readString(dataFile("config.yml").toPath()), "blocked-worlds:\n- world");
        assertShows(run("as Steve fly"), "[Steve] [FlyCountdown] Flight is disabled in this world!");
        assertShows(run("fly allowworld world"), "Flight is now ALLOWED in world: world");
        assertShows(Files.readString(dataFile("config.yml").toPath()), "blocked-worlds: []");
        assertShows(run("as Steve fly"), "Flight enabled!");
    }

    @Test
    void oneFallIsCancelledAfterFlightEnds() {
        run(STEVE, "flight Steve on");
        // Turning flight off cancels only the next fall.
        assertShows(run("flight Steve off", "fall Steve"), "Fall damage to Steve was cancelled");
        assertShows(run("fall Steve"), "Steve took fall damage");
    }

    @Test
    void tabCompletesTheSubcommands() {
        run("join Steve FlyCountdown.admin");
        // Both brackets are in the expected text, so this is the whole list offered to a
        // FlyCountdown.admin holder.
        assertShows(run("tab Steve fly "), "[add, take, blockworld, allowworld, ]");
        assertShows(run("tab Steve fly take S"), "[Steve]");
    }

    @Test
    void placeholdersShowTheTimeLeft() {
        run(STEVE);
        assertShows(run("papi Steve %flycountdown_time% and %flycountdown_%"), "30m and 30m");
    }

    @Test
    void timeIsSavedAtStopAndReadBackAtTheNextStart() throws Exception {
        run(STEVE);
        seconds(3);
        // stop saves the time; the new server over the same folder reads it back three seconds
        // down.
        run("stop");
        start();
        assertShows(run(STEVE), "Flight enabled! Time remaining: 29m 57s");
    }
}
