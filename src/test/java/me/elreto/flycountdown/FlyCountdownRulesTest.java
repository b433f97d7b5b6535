/*
 * Covers the edge cases behind the features: how durations are read and printed, when countdown
 * notices appear, which permission each command needs, and what the console must supply. It also
 * covers how blocked worlds and fall damage behave, what tab completion and placeholders return,
 * and how bad keys in playerdata.yml are handled. count is used where the number of repeats
 * matters.
 */
package me.elreto.flycountdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the jobs rest on. */
class FlyCountdownRulesTest extends ServerTest {
    @Test
    void timesAsTheCommandsReadAndShowThem() {
        run(STEVE);
        // Units are read in any case and printed in lower case.
        assertShows(run("fly add Steve 2H"), "Added 2h of flight time");
        // 3723 seconds print as 1h 2m 3s: 3600 + 120 + 3.
        assertShows(run("fly add Steve 3723s"), "Added 1h 2m 3s of flight time");
        // A combined 1h30m is refused like plain text.
        assertEquals(2, count(run("fly add Steve 1h30m", "fly add Steve abc"), "Invalid time format"));
        // A minus sign is reported as the plain amount.
        assertShows(run("fly take Steve -5m"), "Removed 5m of flight time from Steve");
        // Taking 1d empties the balance without going below zero, so adding 5m then reads exactly
        // 5m.
        run("as Steve fly", "fly take Steve 1d", "fly add Steve 5m");
        assertShows(run("fly check Steve"), "Steve has 5m of flight time remaining.");
        assertShows(run("fly add Steve", "fly take Bob 5m"), "Usage: /fly add <player> <time>", "Player not found: Bob");
    }

    @Test
    void noticesEachMinuteAndInTheLastTenSecondsAndOneWarning() {
        run(STEVE, "fly take Steve 1710s", "flight Steve on");
        // 1800 minus 1710 leaves 90 seconds; 29 of them pass with nothing shown, and the next
        // reaches 60 and the single warning.
        assertLacks(seconds(29), "remaining");
        assertShows(seconds(1), "Warning: You have 1m of flight time remaining!");
        // Thirty more seconds leave 30, shown as a plain notice; 19 quiet seconds then leave 11.
        assertShows(seconds(30), "Flight time remaining: 30s");
        assertLacks(seconds(19), "remaining");
        String last = seconds(11);
        // The last eleven seconds print eleven notices, 10s down to 0s, then expiry, with no
        // second warning.
        assertEquals(11, count(last, "Flight time remaining: "));
        assertShows(last, "remaining: 10s", "remaining: 0s", "Your flight time has expired!");
        assertLacks(last, "Warning");
        // Expiry leaves one cancelled fall, as turning flight off does.
        assertShows(run("fall Steve", "fall Steve"), "Fall damage to Steve was cancelled\nSteve took fall damage");
    }

    @Test
    void eachPermissionIsChecked() {
        run("join Bob", "join Steve FlyCountdown.fly");
        // Bob has no permissions and is refused every command, player-only ones included.
        for (String command : new String[] {"fly", "fly add Steve 1m", "fly take Steve 1m", "fly reload", "fly check",
                "fly toggle", "fly blockworld world", "fly allowworld world"}) {
            assertShows(run("as Bob " + command), "[Bob] [FlyCountdown] You don't have permission to use this command!");
        }
        assertShows(run("as Steve fly check"), "[Steve] [FlyCountdown] You don't have permission");
    }

    @Test
    void consoleNeedsATarget() {
        assertShows(run("fly", "fly check", "fly toggle"), "This command can only be used by players!",
                "Please specify a player name.", "Console must specify a player name: /fly toggle <player>");
    }

    @Test
    void blockedWorldStopsTheCountdownAndRefusesFlightButNotToOps() {
        // Both players are moved into world_nether after it is blocked; only Op is expected to fly
        // there.
        run(STEVE, "join Op op FlyCountdown.fly", "fly blockworld world_nether", "world Steve world_nether",
                "world Op world_nether");
        assertShows(run("flight Steve on"), "[Steve] [FlyCountdown] Flight is disabled in this world!",
                "Steve tried to fly: cancelled");
        assertShows(run("flight Op on"), "Op is flying");
        // Steve is told within the first second and not again over the next five.
        assertShows(seconds(1), "[Steve] [FlyCountdown] Flight is disabled in this world!");
        assertLacks(seconds(5), "Flight is disabled");
        // After those six seconds the balance is still exactly 30m, and flight stays refused.
        assertShows(run("fly check Steve", "flight Steve on"), "Steve has 30m of flight time", "Steve is not allowed");
    }

    @Test
    void worldCommandsNameAnExistingWorldOnce() {
        assertEquals(2, count(run("fly blockworld nope", "fly allowworld nope"), "World 'nope' does not exist!"));
        assertShows(run("fly allowworld world"), "Flight is already allowed in this world.");
        assertShows(run("fly blockworld world", "fly blockworld world"), "This world is already blocked.");
        // With no world given, blockworld lists every world and allowworld lists only the blocked
        // ones.
        assertShows(run("fly blockworld"), "Available worlds: world, world_nether, world_the_end");
        assertShows(run("fly allowworld"), "Currently blocked worlds: world");
    }

    @Test
    void noFallGraceWithoutFlightEnding() {
        run(STEVE);
        assertShows(run("fall Steve"), "Steve took fall damage");
    }

    @Test
    void tabSuggestionsFollowPrefixAndPermission() {
        run("join Steve FlyCountdown.admin", "join Bob FlyCountdown.check", "join Ann", "fly blockworld world");
        assertShows(run("tab Steve fly BL"), "[blockworld]");
        assertShows(run("tab Bob fly "), "[check, ]");
        // Without the needed permission the completer answers null, which prints as null.
        assertShows(run("tab Ann fly add "), "null");
        // blockworld offers only worlds not yet blocked, and allowworld only blocked ones.
        assertShows(run("tab Steve fly blockworld "), "[world_nether, world_the_end]");
        assertShows(run("tab Steve fly allowworld "), "[world]");
        assertShows(run("tab Steve fly take Bob 1"), "[1m, 10m, 1h, 1d]");
    }

    @Test
    void placeholdersForUnknownNamesAndInfiniteFlight() {
        run("join Ina FlyCountdown.fly.inf", "join Bob");
        // Infinite flight reads as the infinity sign; an unknown parameter is left as typed.
        assertShows(run("papi Ina %flycountdown_time% %flycountdown_x%"), "\u221e %flycountdown_x%");
        assertShows(run("papi Bob %flycountdown_time%"), "0s");
    }

    @Test
    void playerDataKeysThatAreNotUuidsAreSkipped() throws Exception {
        // The server is stopped before the file is rewritten, and the new contents are read only
        // at the next start.
        run("stop");
        Files.writeString(dataFile("playerdata.yml").toPath(),
                "players:\n  bad:\n    remaining-time: 5\n  5627dd98-e6be-3c21-b8a8-e92344183641:\n    remaining-time: 90000\n");
        start();
        // The bad key is reported and skipped; the other, under the UUID Steve is given, loads
        // 90000 ms, which is 1m 30s.
        assertShows(run(STEVE), "Invalid UUID in playerdata.yml: bad", "Loaded flight data for 1 players",
                "Flight enabled! Time remaining: 1m 30s");
    }
}
