package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the server stand-in, loaded from plugin.yml as the server loads it. */
class ReferralXTest {
    /**
     * JUnit supplies a new empty directory for each test, so no plug-in data or usercache.yml
     * carries over between tests.
     */
    @TempDir
    File dir;
    /**
     * Each entry is prefixed with the receiver in brackets, or "[dispatched]" for a command no
     * plug-in declares; the server strips colour codes before adding it.
     */
    private final List<String> lines = new ArrayList<>();
    private Server server;

    /** Writes referralData.yml (unless null) and config.yml with each (old, new) pair replaced (if any), then enables. */
    private void start(String data, String... configChanges) throws Exception {
        File folder = new File(dir, "plugins/ReferralX");
        folder.mkdirs();
        // With no changes config.yml is not written here, which leaves the plug-in to create it;
        // the first test checks that it exists.
        if (configChanges.length > 0) {
            String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
            // Arguments are read two at a time as (old, new), so an odd count throws. replace
            // changes every match and silently does nothing when the old text is absent.
            for (int i = 0; i < configChanges.length; i += 2) {
                config = config.replace(configChanges[i], configChanges[i + 1]);
            }
            Files.writeString(new File(folder, "config.yml").toPath(), config);
        }
        if (data != null) {
            Files.writeString(new File(folder, "referralData.yml").toPath(), data);
        }
        // Creating the server also registers it with Bukkit, replacing any earlier test's server.
        server = new Server(dir, lines::add);
        server.load(getClass().getClassLoader());
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Reads the file anew on each call, so it shows only what the plug-in has saved, not its
     * memory.
     */
    private FileConfiguration data() {
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/ReferralX/referralData.yml"));
    }

    private void join(String... names) {
        for (String name : names) {
            server.join(name, "127.0.0.1");
        }
    }

    /** referred enters referrer's code, typed in lower case; both are online. */
    private void refer(String referrer, String referred) {
        join(referrer, referred);
        server.as(referrer, "referral");
        // Typing the code in lower case shows that codes match regardless of case; a missing code
        // makes getString return null and this line throw.
        server.as(referred, "refer " + data().getString(uuid(referrer) + ".code").toLowerCase());
    }

    private void assertReply(String name, String command, String... reply) {
        // Clearing first means only this command's reply is compared, exactly and in order.
        lines.clear();
        server.as(name, command);
        assertEquals(List.of(reply), lines);
    }

    @Test
    void enableWritesItsFilesAndEachCommandAnswersAndStopSaves() throws Exception {
        start(null);
        File dataFile = new File(dir, "plugins/ReferralX/referralData.yml");
        assertTrue(new File(dir, "plugins/ReferralX/config.yml").isFile());
        assertTrue(dataFile.isFile());
        server.console("referraltop");
        server.console("referraladmin");
        join("Alice");
        server.as("Alice", "referral");
        server.as("Alice", "refer");
        // containsAll ignores order and any other lines.
        assertTrue(lines.containsAll(List.of("[console] No referrals yet!", "[console] ========= ReferralX Admin Commands =========",
                "[Alice] Usage: /refer <code>")));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[Alice] Your new referral code is ")));
        // Deleting the file first means the check below proves that stop writes the data again.
        dataFile.delete();
        server.stop();
        assertTrue(data().isSet(uuid("Alice") + ".code"));
    }

    @Test
    void joinWritesFirstJoinOnceAndDeliversQueuedRewardsAfter20Ticks() throws Exception {
        // Alice is already known with firstJoin 5 and one queued reward.
        start(uuid("Alice") + ":\n  firstJoin: 5\n  pendingRewards:\n  - give Alice diamond 2\n");
        join("Alice", "Bob");
        // A stored firstJoin is kept, while Bob, who is new, gets a later value.
        assertEquals(5, data().getLong(uuid("Alice") + ".firstJoin"));
        assertTrue(data().getLong(uuid("Bob") + ".firstJoin") > 5);
        // Server.tick runs a task once due <= tick; a 20-tick delay from tick 0 is due at tick 20,
        // so nothing runs after 19 and the reward runs on the next tick.
        server.tick(19);
        assertFalse(lines.contains("[dispatched] give Alice diamond 2"));
        server.tick(1);
        assertEquals(List.of("[dispatched] give Alice diamond 2", "[Alice] [ReferralX] You received your pending referral rewards!"), lines);
        assertFalse(data().contains(uuid("Alice") + ".pendingRewards"));
    }

    @Test
    void referralMakesACodeOnceThenShowsItWithTheCount() throws Exception {
        start(null);
        join("Alice");
        server.as("Alice", "referral");
        String code = data().getString(uuid("Alice") + ".code");
        assertTrue(code.matches("[A-Z0-9]{6}"));
        assertEquals("[Alice] Your new referral code is " + code, lines.get(0));
        // A second call reuses the stored code instead of making a new one.
        assertReply("Alice", "referral", "[Alice] Your referral code is " + code, "[Alice] Successful referrals: 0");
    }

    @Test
    void referWithRequiredPlayTimeRecordsTheReferralAndDelaysTheRewards() throws Exception {
        start(null);
        refer("Alice", "Bob");
        // 1201 ticks is one minute at 20 a second, far short of the hour, and no dispatch line
        // appears: the size stays 6.
        server.tick(1201);
        FileConfiguration data = data();
        assertEquals(uuid("Alice"), data.getString(uuid("Bob") + ".referredBy"));
        assertTrue(data.getBoolean(uuid("Bob") + ".hasBeenReferred", false));
        assertEquals(1, data.getInt(uuid("Alice") + ".referralsMade", 0));
        assertEquals(List.of(uuid("Bob")), data.getStringList(uuid("Alice") + ".referredPlayers"));
        assertTrue(data.contains(uuid("Bob") + ".pendingRewardCheck"));
        assertEquals(List.of("[Bob] [ReferralX] Referral accepted!", "[Bob] Rewards are given after 1 hour(s) of play.",
                "[Alice] Bob used your referral code!", "[Alice] Rewards are given after 1 hour(s) of play."), lines.subList(2, 6));
        assertEquals(6, lines.size());
    }

    @Test
    void referWithoutRequiredPlayTimeDispatchesTheRewardsAtOnce() throws Exception {
        // Setting the required hours to 0 makes the reward happen during the /refer itself.
        start(null, "requiredPlayTimeHours: 1", "requiredPlayTimeHours: 0");
        refer("Alice", "Bob");
        assertEquals(List.of("[dispatched] give Bob diamond 1", "[dispatched] give Alice diamond 2", "[Bob] [ReferralX] Referral accepted!",
                "[Alice] Bob used your referral code!"), lines.subList(2, 6));
    }

    @Test
    void timedCheckRewardsOnceTheRequiredHoursHavePassed() throws Exception {
        // firstJoin 0 puts Bob's join long in the past, so the required hour has passed once the
        // check can see him online.
        start(uuid("Alice") + ":\n  referralsMade: 1\n" + uuid("Bob") + ":\n  firstJoin: 0\n  referredBy: " + uuid("Alice")
                + "\n  pendingRewardCheck: 1\n");
        server.tick(1); // Bob is offline: the check waits for him
        join("Alice", "Bob");
        // Alice goes offline, so her share is queued in pendingRewards instead of being
        // dispatched.
        server.quit("Alice");
        server.tick(1200);
        assertEquals(List.of("[dispatched] give Bob diamond 1", "[Bob] [ReferralX] You received your pending referral rewards!"), lines);
        assertEquals(List.of("give Alice diamond 2"), data().getStringList(uuid("Alice") + ".pendingRewards"));
        assertFalse(data().contains(uuid("Bob") + ".pendingRewardCheck"));
    }

    @Test
    void milestonesFireOnceAndQueueForAnOfflineReferrer() throws Exception {
        // Alice starts at 4 and Dan at 9, so the next referrals take them across 5 and 10; hours
        // set to 0 makes the rewards immediate.
        start(uuid("Alice") + ":\n  code: AAAAAA\n  referralsMade: 4\n" + uuid("Dan") + ":\n  code: DDDDDD\n  referralsMade: 9\n",
                "requiredPlayTimeHours: 1", "requiredPlayTimeHours: 0");
        join("Alice", "Bob", "Carol", "Dan", "Erin");
        // Dan is offline when Erin uses his code, so his commands go to pendingRewards.
        server.quit("Dan");
        server.as("Bob", "refer AAAAAA");
        server.as("Carol", "refer AAAAAA");
        // Alice goes from 4 to 5 and then to 6, yet the 5-referral reward is dispatched once.
        assertEquals(1, Collections.frequency(lines, "[dispatched] give Alice emerald 5"));
        assertTrue(lines.contains("[Alice] You reached 5 referrals!"));
        server.as("Erin", "refer DDDDDD");
        assertEquals(List.of("give Dan diamond 2", "give Dan emerald 5", "give Dan emerald 10"), data().getStringList(uuid("Dan") + ".pendingRewards"));
    }

    @Test
    void referralTopShowsTheTenHighestFirst() throws Exception {
        StringBuilder data = new StringBuilder();
        // Player1 to Player12 get referralsMade equal to their number.
        for (int i = 1; i <= 12; i++) {
            data.append(uuid("Player" + i)).append(":\n  referralsMade: ").append(i).append('\n');
        }
        start(data.toString());
        for (int i = 1; i <= 12; i++) {
            join("Player" + i);
        }
        lines.clear();
        server.console("referraltop");
        assertEquals("[console] \ud83e\udd47 1. Player12 - 12 referrals", lines.get(1));
        assertEquals("[console] \ud83e\udd48 2. Player11 - 11 referrals", lines.get(2));
        assertEquals("[console] 10. Player3 - 3 referrals", lines.get(10));
        assertEquals(11, lines.size());
    }

    @Test
    void adminResetRemovesThePlayersData() throws Exception {
        start(uuid("Alice") + ":\n  code: AAAAAA\n");
        join("Alice");
        server.console("referraladmin reset Alice");
        assertEquals(List.of("[console] Reset referral data for Alice"), lines);
        // The whole UUID section is gone, not just the code.
        assertFalse(data().contains(uuid("Alice")));
    }

    @Test
    void adminInfoShowsThePlayersReferrals() throws Exception {
        // Alice must join so her UUID resolves to a name in the "Referred By" line.
        start(uuid("Bob") + ":\n  hasBeenReferred: true\n  referredBy: " + uuid("Alice") + "\n");
        join("Alice", "Bob");
        server.console("referraladmin info Bob");
        assertEquals(List.of("[console] === Referral Info for Bob ===", "[console] Referral Code: None", "[console] Referrals Made: 0",
                "[console] Has Been Referred: true", "[console] Referred By: Alice", "[console] Has Pending Rewards: false"), lines);
    }

    @Test
    void adminGiveAwardsDispatchesQueuedRewardsOnce() throws Exception {
        start(uuid("Alice") + ":\n  pendingRewards:\n  - give Alice diamond 2\n");
        join("Alice");
        server.console("referraladmin giveawards Alice");
        // The second call finds the queue already emptied by the first.
        server.console("referraladmin giveawards Alice");
        assertEquals(List.of("[dispatched] give Alice diamond 2", "[console] Gave pending rewards to Alice",
                "[console] No pending rewards for Alice"), lines);
    }

    @Test
    void adminReloadReadsTheConfigAgain() throws Exception {
        start(null);
        server.console("referral");
        // The new config holds only the message; the reply below still carries the prefix.
        Files.writeString(new File(dir, "plugins/ReferralX/config.yml").toPath(), "messages:\n  onlyPlayers: Players only\n");
        server.console("referraladmin reload");
        server.console("referral");
        assertEquals(List.of("[console] [ReferralX] Only players can use this command.", "[console] Configuration reloaded!",
                "[console] [ReferralX] Players only"), lines);
    }

    @Test
    void adminStatsCountsEveryStoredPlayer() throws Exception {
        start(uuid("Alice") + ":\n  code: AAAAAA\n  referralsMade: 3\n" + uuid("Bob") + ":\n  code: BBBBBB\n"
                + uuid("Carol") + ":\n  firstJoin: 1\n");
        // No one joins; stats come from the stored data alone, and every top-level key counts,
        // including Carol with no code. The average is 3 referrals / 3 players = 1.
        server.console("referraladmin stats");
        assertEquals(List.of("[console] === ReferralX Statistics ===", "[console] Total Players: 3", "[console] Players with Codes: 2",
                "[console] Total Referrals: 3", "[console] Average Referrals per Player: 1"), lines);
    }

    @Test
    void referRefusesInTheCodesOrder() throws Exception {
        // Each seeded player is set up to trip one refusal, and the asserts run in the same order.
        start(uuid("Bob") + ":\n  hasBeenReferred: true\n" + uuid("Carol") + ":\n  code: CCCCCC\n"
                + uuid("Alice") + ":\n  code: AAAAAA\n  referredBy: " + uuid("Carol") + "\n" + uuid("Dan") + ":\n  code: DDDDDD\n"
                + uuid("Frank") + ":\n  code: FFFFFF\n  lastIP: 127.0.0.6\n" + uuid("Hank") + ":\n  code: HHHHHH\n  referralsMade: 10\n",
                "enableIPCheck: false", "enableIPCheck: true");
        join("Bob", "Carol");
        server.join("Dan", "127.0.0.5");
        server.join("Erin", "127.0.0.5");
        server.join("Gina", "127.0.0.6");
        // Bob gets the already-referred refusal even with no code given, so that check comes
        // before the argument check.
        assertReply("Bob", "refer", "[Bob] [ReferralX] You have already been referred.");
        assertReply("Carol", "refer A B", "[Carol] Usage: /refer <code>");
        assertReply("Carol", "refer ZZZZZZ", "[Carol] [ReferralX] That referral code does not exist.");
        assertReply("Carol", "refer CCCCCC", "[Carol] [ReferralX] You cannot use your own referral code.");
        // Carol referred Alice, so Alice's code is refused for Carol.
        assertReply("Carol", "refer AAAAAA", "[Carol] [ReferralX] You cannot refer the player who referred you.");
        assertReply("Erin", "refer DDDDDD", "[Erin] [ReferralX] You cannot use a code from a player on your own address.");
        assertReply("Gina", "refer FFFFFF", "[Gina] [ReferralX] You cannot use a code from a player on your own address.");
        // Hank's stored 10 referrals reach the limit.
        assertReply("Carol", "refer HHHHHH", "[Carol] [ReferralX] That player has reached the referral limit.");
    }

    @Test
    void playerCommandsRefuseTheConsole() throws Exception {
        start(null);
        server.console("referral");
        server.console("refer AAAAAA");
        assertEquals(List.of("[console] [ReferralX] Only players can use this command.", "[console] [ReferralX] Only players can use this command."), lines);
    }

    @Test
    void adminNeedsThePermissionAndShowsHelpForBadArguments() throws Exception {
        start(null);
        join("Bob");
        assertReply("Bob", "referraladmin stats", "[Bob] You don't have permission to use this command!");
        server.op("Bob");
        // No subcommand, an unknown one, and reset without a name all print the same seven-line
        // help.
        for (String command : List.of("referraladmin", "referraladmin foo", "referraladmin reset")) {
            lines.clear();
            server.as("Bob", command);
            assertEquals(7, lines.size());
            assertEquals("[Bob] ========= ReferralX Admin Commands =========", lines.get(0));
        }
        // A name that is not online is not found, even for an op.
        assertReply("Bob", "referraladmin info Nobody", "[Bob] Player not found!");
    }
}
