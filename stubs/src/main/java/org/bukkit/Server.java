// Stand-in for the server that loads the plug-in; the Minecraft server itself is not rebuilt. It loads the plug-in
// through its plugin.yml, runs the scheduled tasks 20 ticks a second, and takes player and command lines from the
// console, printing what players and the console are told and the commands that no plug-in declares.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, OnlinePlayer> online = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final File namesFile;
    private final YamlConfiguration names;
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;
    private long tick;

    private record Task(Runnable runnable, long due, long period) {
    }

    /** A server in this folder; each line it prints goes to out. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        namesFile = new File(folder, "usercache.yml");
        names = YamlConfiguration.loadConfiguration(namesFile);
        Bukkit.setServer(this);
    }

    /** Usage: java org.bukkit.Server <plug-in jar>; then one console line at a time, until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("."), System.out::println);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                try {
                    server.console(line);
                } catch (RuntimeException e) {
                    System.out.println("Error running '" + line + "': " + e);
                }
            }
            server.tick(1);
            Thread.sleep(50);
        }
    }

    /** Loads the plug-in that the loader's plugin.yml names, with plugins/<name> as its data folder, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(Objects.requireNonNull(in, "no plugin.yml"));
        }
        String name = (String) description.get("name");
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new PluginCommand());
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Runs count ticks at once: each runs the tasks that are due by then. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due() <= tick) {
                    tasks.remove(task);
                    if (task.period() > 0) {
                        tasks.add(new Task(task.runnable(), tick + task.period(), task.period()));
                    }
                    task.runnable().run();
                }
            }
        }
    }

    /** Runs the task after delay ticks, then every period ticks if period is above 0. */
    public void schedule(Runnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, tick + delay, period));
    }

    /** One console line: join <name> [ip], quit <name>, op <name>, as <name> <command> [args...], or a command. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> quit(words[1]);
            case "op" -> op(words[1]);
            case "as" -> as(words[1], words[2]);
            case "" -> { }
            default -> dispatchCommand(console, line);
        }
    }

    /** The player comes online from that address, and the plug-in hears of it. */
    public void join(String name, String ip) {
        if (!isValidName(name)) {
            return;
        }
        OnlinePlayer player = new OnlinePlayer(name, new InetSocketAddress(ip, 25565));
        online.put(name.toLowerCase(Locale.ROOT), player);
        names.set(player.getUniqueId().toString(), name);
        try {
            names.save(namesFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(String name) {
        if (online.remove(name.toLowerCase(Locale.ROOT)) == null) {
            out.accept(name + " is not online");
        }
    }

    /** The player gets every permission. */
    public void op(String name) {
        if (isValidName(name)) {
            ops.add(name.toLowerCase(Locale.ROOT));
        }
    }

    /** That online player types /<command line>. */
    public void as(String name, String commandLine) {
        Player player = getPlayer(name);
        if (player == null) {
            out.accept(name + " is not online");
        } else {
            dispatchCommand(player, commandLine);
        }
    }

    private boolean isValidName(String name) {
        boolean valid = name.matches("\\w{3,16}");
        if (!valid) {
            out.accept(name + " is not a player name: 3 to 16 letters, digits or _");
        }
        return valid;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command that plugin.yml declares through its executor; prints any other, for the game to run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            out.accept("[dispatched] " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Player getPlayer(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** Any player who ever joined this server, known by the names file after a restart too. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return () -> names.getString(uuid.toString());
    }

    private void print(String to, String message) {
        out.accept("[" + to + "] " + message.replaceAll("\u00a7.", ""));
    }

    /** One session of a player: it is offline once the player quits or joins again. */
    private final class OnlinePlayer implements Player {
        private final String name;
        private final InetSocketAddress address;

        OnlinePlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        /** The same UUID for a name every time, as an offline-mode server gives. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isOnline() {
            return online.get(name.toLowerCase(Locale.ROOT)) == this;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public void sendMessage(String message) {
            print(name, message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return ops.contains(name.toLowerCase(Locale.ROOT));
        }
    }
}
