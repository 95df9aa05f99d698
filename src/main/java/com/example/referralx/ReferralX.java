/*
 * Runs a player referral program on a Bukkit server: players obtain a six-character code with
 * /referral, other players redeem it with /refer, and rewards are paid by running configured
 * console commands. All state lives in one YAML tree, keyed by player UUID string, which is loaded
 * at enable and written to referralData.yml by saveReferralData. A redemption either pays at once
 * or leaves a pendingRewardCheck marker. A one-minute timer turns that marker into rewards once
 * enough time has passed since the player's first join. Commands meant for offline referrers are
 * queued under pendingRewards and replayed on their next join or through the admin command.
 */
package com.example.referralx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Serves as both the plugin and its own join listener; the command executors are inner classes so
 * they share the same data tree and config.
 */
public class ReferralX extends JavaPlugin implements Listener {

    /**
     * Referral data file inside the plugin data folder; every save rewrites the whole file from
     * the in-memory tree.
     */
    private File referralDataFile;
    /**
     * Top-level keys are player UUID strings, with subkeys code, referralsMade, hasBeenReferred,
     * referredBy, referredPlayers, firstJoin, pendingRewardCheck, pendingRewards,
     * completedMilestones and lastIP.
     */
    private FileConfiguration referralData;
    /**
     * Source of the characters in generated referral codes.
     */
    private Random random = new Random();
    private Map<String, Long> playerJoinTimes = new HashMap<>();

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder if none exists, so getConfig lookups
        // below find the shipped keys.
        saveDefaultConfig();

        referralDataFile = new File(getDataFolder(), "referralData.yml");
        // Creates an empty data file on first run; if creation fails the error is logged and
        // startup continues with whatever loadConfiguration returns.
        if (!referralDataFile.exists()) {
            try {
                referralDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create referralData.yml!");
                e.printStackTrace();
            }
        }
        // From here on all reads and writes go to this in-memory object and reach disk only
        // through saveReferralData.
        referralData = YamlConfiguration.loadConfiguration(referralDataFile);

        getServer().getPluginManager().registerEvents(this, this);

        // Each of these command names must be declared in the plugin descriptor, otherwise
        // getCommand returns null and enabling fails here.
        getCommand("referral").setExecutor(new ReferralCommand());
        getCommand("refer").setExecutor(new ReferCommand());
        getCommand("referraladmin").setExecutor(new ReferralAdminCommand());
        getCommand("referraltop").setExecutor(new ReferralTopCommand());

        // Started only after referralData is loaded, because the first run fires immediately and
        // reads it.
        startRewardCheckTask();

        getLogger().info("ReferralX has been enabled!");
    }

    @Override
    public void onDisable() {
        // Flushes in-memory changes that were set but not yet saved, such as a lastIP recorded by
        // /referral.
        saveReferralData();
        getLogger().info("ReferralX has been disabled!");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        // firstJoin is written only once per UUID, so later joins never reset the start point that
        // the play-time requirement is measured from.
        if (!referralData.contains(uuid + ".firstJoin")) {
            referralData.set(uuid + ".firstJoin", System.currentTimeMillis());
            saveReferralData();
        }

        // Runs on every join, which is how queued rewards for players who were offline reach them.
        checkAndGivePendingRewards(player);
    }

    private void checkAndGivePendingRewards(Player player) {
        String uuid = player.getUniqueId().toString();
        // getStringList gives an empty list when the key is absent, so players with nothing queued
        // schedule no task.
        List<String> pendingRewards = referralData.getStringList(uuid + ".pendingRewards");

        if (!pendingRewards.isEmpty()) {
            // The queued commands run 20 ticks after the join, and the list they use is the one
            // captured at join time.
            new BukkitRunnable() {
                @Override
                public void run() {
                    for (String cmd : pendingRewards) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }
                    // Setting null removes the key entirely, so contains() turns false and
                    // handleInfo then reports no pending rewards.
                    referralData.set(uuid + ".pendingRewards", null);
                    saveReferralData();
                    player.sendMessage(getMessage("pendingRewardsReceived"));
                }
            }.runTaskLater(this, 20L);
        }
    }

    /**
     * Repeats every 1200 ticks, which is one minute at the normal 20 ticks per second, with no
     * initial delay.
     */
    private void startRewardCheckTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                checkPendingRewards();
            }
        }.runTaskTimer(this, 0L, 1200L);
    }

    private void checkPendingRewards() {
        // Only top-level keys are scanned; each key carrying a marker is parsed with
        // UUID.fromString, so those keys must be valid UUID strings.
        for (String uuid : referralData.getKeys(false)) {
            if (referralData.contains(uuid + ".pendingRewardCheck")) {
                // A missing firstJoin defaults to now, making elapsed time zero, so the check
                // keeps waiting rather than paying out.
                long firstJoin = referralData.getLong(uuid + ".firstJoin", System.currentTimeMillis());
                // Converts hours to milliseconds, for example a setting of 2 gives 2 * 60 * 60 *
                // 1000 = 7,200,000 ms, and the default of 1 gives 3,600,000 ms.
                long requiredTime = getConfig().getLong("requiredPlayTimeHours", 1) * 60 * 60 * 1000;

                // Elapsed time is counted from firstJoin, not from the referral, and includes time
                // spent offline. The marker is kept until the referred player is online at a check,
                // then cleared below, so each referral is processed here only once.
                if (System.currentTimeMillis() - firstJoin >= requiredTime && Bukkit.getPlayer(UUID.fromString(uuid)) != null) {
                    // If referredBy is missing, no rewards are paid but the marker is still
                    // cleared below, so the entry is not checked again.
                    String referrerUUID = referralData.getString(uuid + ".referredBy");
                    if (referrerUUID != null) {
                        processDelayedRewards(uuid, referrerUUID);
                    }
                    // Cleared after processing so the next timer run skips this player.
                    referralData.set(uuid + ".pendingRewardCheck", null);
                    saveReferralData();
                }
            }
        }
    }

    /**
     * Pays the delayed rewards for one referral, notifies whichever side is online, then
     * re-evaluates the referrer's milestones.
     */
    private void processDelayedRewards(String referredUUID, String referrerUUID) {
        Player referred = Bukkit.getPlayer(UUID.fromString(referredUUID));
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));

        // The timer only calls this when the referred player is online, so this branch normally
        // runs; if the player had left, their rewards would be skipped, not queued.
        if (referred != null && referred.isOnline()) {
            executeRewardCommands(referred, referrer, referrerUUID);
            referred.sendMessage(getMessage("pendingRewardsReceived"));
        }

        if (referrer != null && referrer.isOnline()) {
            // OfflinePlayer.getName can return null for an unknown player, and String.valueOf
            // turns that into the text "null" in the message.
            String referredName = Bukkit.getOfflinePlayer(UUID.fromString(referredUUID)).getName();
            referrer.sendMessage(getMessageWithoutPrefix("referralReceived").replace("%player%", String.valueOf(referredName)));
        }

        // Runs even when the referrer is offline. Milestone commands for an offline referrer go
        // to their pendingRewards.
        checkMilestoneRewards(referrerUUID);
    }

    /**
     * Grants each configured milestone that the referrer's count has reached and that is not yet
     * recorded. For example, with milestones [5, 10], referralsMade 10 and completedMilestones
     * ["5"], only milestone 10 fires.
     */
    private void checkMilestoneRewards(String referrerUUID) {
        int referralsMade = referralData.getInt(referrerUUID + ".referralsMade", 0);
        // An absent or empty milestone list means nothing is granted.
        List<Integer> milestones = getConfig().getIntegerList("milestones.referralCounts");
        // Milestones are stored as strings, which is why the check below compares against
        // String.valueOf(milestone).
        List<String> completedMilestones = referralData.getStringList(referrerUUID + ".completedMilestones");

        for (int milestone : milestones) {
            if (referralsMade >= milestone && !completedMilestones.contains(String.valueOf(milestone))) {
                // Commands come from milestoneRewards.<count>; an empty list still marks the
                // milestone complete without running anything.
                List<String> milestoneCommands = getConfig().getStringList("milestoneRewards." + milestone);
                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));

                if (referrer != null && referrer.isOnline()) {
                    for (String cmd : milestoneCommands) {
                        cmd = cmd.replace("%player%", referrer.getName())
                                .replace("%milestone%", String.valueOf(milestone));
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }
                    referrer.sendMessage(getMessageWithoutPrefix("milestoneReached").replace("%milestone%", String.valueOf(milestone)));
                } else {
                    // For an offline referrer, the commands are queued with placeholders already
                    // substituted and run from the console on their next join.
                    List<String> pendingRewards = referralData.getStringList(referrerUUID + ".pendingRewards");
                    for (String cmd : milestoneCommands) {
                        cmd = cmd.replace("%player%", Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName())
                                .replace("%milestone%", String.valueOf(milestone));
                        pendingRewards.add(cmd);
                    }
                    referralData.set(referrerUUID + ".pendingRewards", pendingRewards);
                }

                // Recorded in both branches, so a milestone is granted once whether it was paid
                // now or queued.
                completedMilestones.add(String.valueOf(milestone));
                referralData.set(referrerUUID + ".completedMilestones", completedMilestones);
                saveReferralData();
            }
        }
    }

    /**
     * A failed save is only logged; the in-memory tree keeps the changes, and a later save or
     * onDisable can still write them.
     */
    private void saveReferralData() {
        try {
            referralData.save(referralDataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save referralData.yml!");
            e.printStackTrace();
        }
    }

    /**
     * Joins the prefix and the message before translating '&' colour codes. A missing message
     * falls back to the key name itself, so an unconfigured key shows up as its own name.
     */
    private String getMessage(String key) {
        String prefix = getConfig().getString("messages.prefix", "&6[ReferralX] &r");
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }

    /**
     * Used where placeholders are substituted by the caller; those replacements happen after
     * colour translation, so '&' codes inside a substituted value are not translated.
     */
    private String getMessageWithoutPrefix(String key) {
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Referred-player commands are always dispatched at once, so referred must be non-null.
     * Referrer commands are dispatched at once if the referrer is online, or otherwise queued
     * under their pendingRewards.
     */
    private void executeRewardCommands(Player referred, Player referrer, String referrerUUID) {
        List<String> referredCommands = getConfig().getStringList("rewards.referredPlayer");
        List<String> referrerCommands = getConfig().getStringList("rewards.referrer");

        for (String cmd : referredCommands) {
            cmd = cmd.replace("%player%", referred.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        if (referrer != null && referrer.isOnline()) {
            for (String cmd : referrerCommands) {
                cmd = cmd.replace("%player%", referrer.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }
        } else {
            List<String> pendingRewards = referralData.getStringList(referrerUUID + ".pendingRewards");
            // The name is looked up once and substituted into every queued referrer command.
            String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
            for (String cmd : referrerCommands) {
                cmd = cmd.replace("%player%", referrerName);
                pendingRewards.add(cmd);
            }
            referralData.set(referrerUUID + ".pendingRewards", pendingRewards);
            // Saved here because this path can be reached from the timer, outside any command's
            // own save.
            saveReferralData();
        }
    }

    /**
     * Draws 6 characters from a 36-symbol alphabet, giving 36^6 = 2,176,782,336 possible codes. It
     * retries until no stored code matches, and each attempt scans every top-level entry.
     */
    private String generateReferralCode() {
        // Upper-case letters and digits only, which matches /refer upper-casing the typed code
        // before comparing.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        boolean isUnique = false;

        while (!isUnique) {
            code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(chars.charAt(random.nextInt(chars.length())));
            }

            // Check if code is unique
            isUnique = true;
            for (String uuid : referralData.getKeys(false)) {
                if (referralData.isSet(uuid + ".code") && referralData.getString(uuid + ".code").equals(code.toString())) {
                    isUnique = false;
                    break;
                }
            }
        }

        return code.toString();
    }

    /**
     * True if either player is recorded as referred by the other. For example, if A was referred
     * by B and B then tries A's code, uuid1 is B and A's referredBy equals B, so the call is
     * blocked.
     */
    private boolean areMutuallyReferred(String uuid1, String uuid2) {
        String referredBy1 = referralData.getString(uuid1 + ".referredBy");
        String referredBy2 = referralData.getString(uuid2 + ".referredBy");

        return (referredBy1 != null && referredBy1.equals(uuid2)) ||
                (referredBy2 != null && referredBy2.equals(uuid1));
    }

    /**
     * Returns true when the referral is allowed. The check is skipped when enableIPCheck is off,
     * and a referrer with no stored lastIP also passes.
     */
    private boolean checkIPRestriction(Player player, String referrerUUID) {
        if (!getConfig().getBoolean("enableIPCheck", false)) {
            return true;
        }

        String playerIP = player.getAddress().getAddress().getHostAddress();
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));

        // An online referrer is compared by live connection address, and an offline one by the
        // lastIP recorded when they last ran /referral.
        if (referrer != null && referrer.isOnline()) {
            String referrerIP = referrer.getAddress().getAddress().getHostAddress();
            return !playerIP.equals(referrerIP);
        }

        // If referrer is offline, check stored IP
        String storedIP = referralData.getString(referrerUUID + ".lastIP");
        return storedIP == null || !playerIP.equals(storedIP);
    }

    /**
     * Shows the sender's existing code and count, or creates a new code on first use.
     */
    private class ReferralCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            if (getConfig().getBoolean("enableIPCheck", false)) {
                // The address is refreshed on every /referral while the IP check is on; it is
                // persisted only by a later save, such as the one in the new-code branch.
                referralData.set(uuid + ".lastIP", player.getAddress().getAddress().getHostAddress());
            }

            if (referralData.isSet(uuid + ".code")) {
                String code = referralData.getString(uuid + ".code");
                int referralsMade = referralData.getInt(uuid + ".referralsMade", 0);
                player.sendMessage(getMessageWithoutPrefix("existingCode").replace("%code%", code));
                player.sendMessage(ChatColor.YELLOW + "Successful referrals: " + referralsMade);
            } else {
                // Every code is generated once per player, and the existing-code branch keeps that
                // same code on later calls.
                String code = generateReferralCode();
                referralData.set(uuid + ".code", code);
                referralData.set(uuid + ".referralsMade", 0);
                referralData.set(uuid + ".hasBeenReferred", false);
                saveReferralData();
                player.sendMessage(getMessageWithoutPrefix("newCode").replace("%code%", code));
                player.sendMessage(ChatColor.GREEN + "Share this with friends to earn rewards when they join!");
            }

            return true;
        }
    }

    /**
     * Redeems a code for the sender. The checks run in a fixed order (already referred, argument
     * count, unknown code, self, mutual, IP, referrer cap), and any failure sends a message and
     * writes nothing.
     */
    private class ReferCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            // Checked before the argument count, so an already-referred player gets that message
            // even with bad arguments.
            if (referralData.getBoolean(uuid + ".hasBeenReferred", false)) {
                player.sendMessage(getMessage("alreadyReferred"));
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(ChatColor.RED + "Usage: /refer <code>");
                return true;
            }

            // Upper-casing makes redemption case-insensitive, since stored codes contain only
            // upper-case letters and digits.
            String code = args[0].toUpperCase();
            String referrerUUID = null;

            // Linear scan over all players; the first entry whose code matches becomes the
            // referrer.
            for (String id : referralData.getKeys(false)) {
                if (referralData.isSet(id + ".code") && referralData.getString(id + ".code").equals(code)) {
                    referrerUUID = id;
                    break;
                }
            }

            if (referrerUUID == null) {
                player.sendMessage(getMessage("invalidCode"));
                return true;
            }

            if (referrerUUID.equals(uuid)) {
                player.sendMessage(getMessage("cannotUseSelf"));
                return true;
            }

            // Check for mutual referral abuse
            if (areMutuallyReferred(uuid, referrerUUID)) {
                player.sendMessage(getMessage("mutualReferralBlocked"));
                return true;
            }

            // Check IP restriction
            if (!checkIPRestriction(player, referrerUUID)) {
                player.sendMessage(getMessage("ipRestriction"));
                return true;
            }

            // The cap applies to the referrer's running count. With the default of 10, a referrer
            // at 10 is refused and the redeemer stays unreferred.
            int maxReferrals = getConfig().getInt("maxReferralsPerPlayer", 10);
            int referralsMade = referralData.getInt(referrerUUID + ".referralsMade", 0);

            if (referralsMade >= maxReferrals) {
                player.sendMessage(getMessage("maxReferralsReached"));
                return true;
            }

            // These writes happen before either reward path, so the milestone check further down
            // already sees the incremented count.
            referralData.set(uuid + ".hasBeenReferred", true);
            referralData.set(uuid + ".referredBy", referrerUUID);
            referralData.set(referrerUUID + ".referralsMade", referralsMade + 1);

            List<String> referred = referralData.getStringList(referrerUUID + ".referredPlayers");
            referred.add(uuid);
            referralData.set(referrerUUID + ".referredPlayers", referred);

            // The value is in hours. Zero or negative pays rewards immediately, while a positive
            // value defers them to the timer.
            long requiredTime = getConfig().getLong("requiredPlayTimeHours", 1);
            if (requiredTime > 0) {
                // The stored value is the redemption time, but the timer only tests that the key
                // exists and measures elapsed time from firstJoin.
                referralData.set(uuid + ".pendingRewardCheck", System.currentTimeMillis());
                player.sendMessage(getMessage("referralSuccess"));
                player.sendMessage(getMessageWithoutPrefix("rewardsDelayed").replace("%hours%", String.valueOf(requiredTime)));

                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
                if (referrer != null && referrer.isOnline()) {
                    referrer.sendMessage(getMessageWithoutPrefix("referralReceived").replace("%player%", player.getName()));
                    referrer.sendMessage(getMessageWithoutPrefix("rewardsDelayed").replace("%hours%", String.valueOf(requiredTime)));
                }
            } else {
                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
                // The redeemer is the command sender and therefore online, which
                // executeRewardCommands relies on.
                executeRewardCommands(player, referrer, referrerUUID);
                player.sendMessage(getMessage("referralSuccess"));

                if (referrer != null && referrer.isOnline()) {
                    referrer.sendMessage(getMessageWithoutPrefix("referralReceived").replace("%player%", player.getName()));
                }

                // Runs after referralsMade was incremented above, so reaching a milestone with
                // this referral grants it at once.
                checkMilestoneRewards(referrerUUID);
            }

            // One save covers every write made in this method, including those on the delayed
            // path.
            saveReferralData();
            return true;
        }
    }

    /**
     * Builds a leaderboard of players with at least one referral, sorted by count descending, and
     * shows at most ten lines.
     */
    private class ReferralTopCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            Map<String, Integer> referralCounts = new HashMap<>();

            for (String uuid : referralData.getKeys(false)) {
                int referrals = referralData.getInt(uuid + ".referralsMade", 0);
                if (referrals > 0) {
                    String playerName = Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
                    // Keyed by player name, so two entries with the same name, or two with a null
                    // name, collapse into one and the later one wins.
                    referralCounts.put(playerName, referrals);
                }
            }

            // HashMap iteration order is unspecified, so the order among players with equal counts
            // is not fixed between calls.
            List<Map.Entry<String, Integer>> sortedList = referralCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .collect(Collectors.toList());

            sender.sendMessage(ChatColor.GOLD + "===== REFERRAL LEADERBOARD =====");

            if (sortedList.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "No referrals yet!");
                return true;
            }

            int position = 1;
            int maxDisplay = Math.min(10, sortedList.size());

            for (int i = 0; i < maxDisplay; i++) {
                Map.Entry<String, Integer> entry = sortedList.get(i);
                String medal = "";
                // Only positions 1 to 3 get a coloured prefix; the rest start directly with the
                // position number.
                if (position == 1) medal = ChatColor.GOLD + "\ud83e\udd47 ";
                else if (position == 2) medal = ChatColor.GRAY + "\ud83e\udd48 ";
                else if (position == 3) medal = ChatColor.DARK_RED + "\ud83e\udd49 ";

                sender.sendMessage(medal + ChatColor.YELLOW + position + ". " + ChatColor.WHITE + entry.getKey()
                        + ChatColor.GREEN + " - " + entry.getValue() + " referrals");
                position++;
            }

            return true;
        }
    }

    /**
     * Admin subcommands for resetting, inspecting, paying out, reloading and statistics, all gated
     * by one permission.
     */
    private class ReferralAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("referralx.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }

            if (args.length < 1) {
                sendAdminHelp(sender);
                return true;
            }

            // Subcommands are case-insensitive. reset, info and giveawards need exactly one name
            // argument and fall through to the help text otherwise, while reload and stats ignore
            // extra arguments.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "reset":
                    if (args.length == 2) {
                        return handleReset(sender, args[1]);
                    }
                    break;
                case "info":
                    if (args.length == 2) {
                        return handleInfo(sender, args[1]);
                    }
                    break;
                case "giveawards":
                    if (args.length == 2) {
                        return handleGiveAwards(sender, args[1]);
                    }
                    break;
                case "reload":
                    // Rereads config.yml only; the referral data tree is not reloaded.
                    reloadConfig();
                    sender.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
                    return true;
                case "stats":
                    return handleStats(sender);
                default:
                    sendAdminHelp(sender);
                    return true;
            }

            sendAdminHelp(sender);
            return true;
        }

        private void sendAdminHelp(CommandSender sender) {
            sender.sendMessage(ChatColor.GOLD + "========= ReferralX Admin Commands =========");
            sender.sendMessage(ChatColor.YELLOW + "/referraladmin reset <player> - Reset player's referral data");
            sender.sendMessage(ChatColor.YELLOW + "/referraladmin info <player> - Get player's referral info");
            sender.sendMessage(ChatColor.YELLOW + "/referraladmin giveawards <player> - Give pending rewards");
            sender.sendMessage(ChatColor.YELLOW + "/referraladmin reload - Reload configuration");
            sender.sendMessage(ChatColor.YELLOW + "/referraladmin stats - Show global statistics");
            sender.sendMessage(ChatColor.GOLD + "==========================================");
        }

        private boolean handleReset(CommandSender sender, String playerName) {
            // Bukkit.getPlayer by name finds only online players, so these admin subcommands work
            // only on players who are online.
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found!");
                return true;
            }

            String uuid = target.getUniqueId().toString();
            // Removes the player's whole section (code, counts, firstJoin, queued rewards).
            // Entries in other players' sections that name this UUID, such as referredBy, are left
            // in place.
            referralData.set(uuid, null);
            saveReferralData();
            sender.sendMessage(ChatColor.GREEN + "Reset referral data for " + target.getName());
            return true;
        }

        private boolean handleInfo(CommandSender sender, String playerName) {
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found!");
                return true;
            }

            String uuid = target.getUniqueId().toString();
            // "None" acts as a sentinel both for display and for the referredBy test below.
            String code = referralData.getString(uuid + ".code", "None");
            int referralsMade = referralData.getInt(uuid + ".referralsMade", 0);
            boolean hasBeenReferred = referralData.getBoolean(uuid + ".hasBeenReferred", false);
            String referredBy = referralData.getString(uuid + ".referredBy", "None");
            // Tests that the key exists, not that the list is non-empty; after a payout the key is
            // removed, so the two agree.
            boolean hasPendingRewards = referralData.contains(uuid + ".pendingRewards");

            sender.sendMessage(ChatColor.GOLD + "=== Referral Info for " + target.getName() + " ===");
            sender.sendMessage(ChatColor.YELLOW + "Referral Code: " + code);
            sender.sendMessage(ChatColor.YELLOW + "Referrals Made: " + referralsMade);
            sender.sendMessage(ChatColor.YELLOW + "Has Been Referred: " + hasBeenReferred);
            if (!referredBy.equals("None")) {
                String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referredBy)).getName();
                sender.sendMessage(ChatColor.YELLOW + "Referred By: " + referrerName);
            }
            sender.sendMessage(ChatColor.YELLOW + "Has Pending Rewards: " + hasPendingRewards);
            return true;
        }

        private boolean handleGiveAwards(CommandSender sender, String playerName) {
            Player target = Bukkit.getPlayer(playerName);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found!");
                return true;
            }

            String uuid = target.getUniqueId().toString();
            List<String> pendingRewards = referralData.getStringList(uuid + ".pendingRewards");

            if (pendingRewards.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "No pending rewards for " + target.getName());
                return true;
            }

            // Same payout as the join path but run immediately on the calling thread, followed by
            // removing the list so it cannot run twice.
            for (String cmd : pendingRewards) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }

            referralData.set(uuid + ".pendingRewards", null);
            saveReferralData();
            sender.sendMessage(ChatColor.GREEN + "Gave pending rewards to " + target.getName());
            return true;
        }

        /**
         * Counts every top-level entry, including players who only have a firstJoin record, as
         * Total Players.
         */
        private boolean handleStats(CommandSender sender) {
            int totalPlayers = 0;
            int totalReferrals = 0;
            int playersWithCodes = 0;

            for (String uuid : referralData.getKeys(false)) {
                totalPlayers++;
                if (referralData.contains(uuid + ".code")) {
                    playersWithCodes++;
                }
                totalReferrals += referralData.getInt(uuid + ".referralsMade", 0);
            }

            sender.sendMessage(ChatColor.GOLD + "=== ReferralX Statistics ===");
            sender.sendMessage(ChatColor.YELLOW + "Total Players: " + totalPlayers);
            sender.sendMessage(ChatColor.YELLOW + "Players with Codes: " + playersWithCodes);
            sender.sendMessage(ChatColor.YELLOW + "Total Referrals: " + totalReferrals);
            sender.sendMessage(ChatColor.YELLOW + "Average Referrals per Player: " +
                    (playersWithCodes > 0 ? totalReferrals / playersWithCodes : 0));
            return true;
        }
    }
}
