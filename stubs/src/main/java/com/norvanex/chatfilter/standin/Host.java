// Stand-in for a Minecraft server, to run and test ChatFilter. Not the real server.
package com.norvanex.chatfilter.standin;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs one plug-in as a server would, driven by console lines; it is also the one world, the
 * scheduler and the console. What players and the console receive, and the log, are printed and
 * kept in {@link #output()}.
 */
public final class Host implements Server, PluginManager, BukkitScheduler, World, ConsoleCommandSender, Runnable {
    private final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    // Prints each record itself, so the loggers need no handler.
    private final Filter printer = new Filter() {
        public boolean isLoggable(LogRecord r) {
            final StringWriter trace = new StringWriter();
            if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(trace));
            print("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage() + "\n" + trace);
            return false;
        }
    };
    private final Logger log = logger("Server");
    private final Map<String, P> players = new LinkedHashMap<>();
    private final Map<String, String> labels = new HashMap<>();
    private final Map<Method, Object> handlers = new LinkedHashMap<>();
    private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
    private final Queue<Runnable> jobs = new ConcurrentLinkedQueue<>();
    private final Thread main = new Thread(this, "Server thread");
    private final File root;
    private Map<String, Map<String, Object>> commands, permissions;
    private JavaPlugin plugin;
    private volatile long ticks;
    private volatile boolean running = true;

    public Host(File root) {
        this.root = root;
        Bukkit.setServer(this);
        main.setDaemon(true); // so a test that forgets stop() still ends
        main.start();
    }

    /** Runs the plug-in jar named first, fed the lines typed in. */
    public static void main(String[] args) throws IOException {
        final Host host = new Host(new File("."));
        host.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) if (!line.trim().isEmpty()) host.line(line);
        host.stop();
    }

    /** Reads plugin.yml from the loader, makes the plug-in and enables it. */
    public void load(ClassLoader loader) {
        final Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        final String name = (String) yml.get("name");
        commands = (Map) yml.getOrDefault("commands", new HashMap<>());
        permissions = (Map) yml.getOrDefault("permissions", new HashMap<>());
        for (String c : commands.keySet()) {
            labels.put(c, c);
            for (Object alias : (List<?>) commands.get(c).getOrDefault("aliases", new ArrayList<>())) {
                labels.put(alias.toString(), c);
            }
        }
        try {
            plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).newInstance();
            // Set as a server would, without a setter in the API.
            final Object[] values = {name, this, new File(root, "plugins/" + name), logger(name)};
            int i = 0;
            for (String field : new String[] {"name", "server", "dataFolder", "logger"}) {
                final Field f = JavaPlugin.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(plugin, values[i++]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        onMain(new Runnable() {
            public void run() {
                plugin.onEnable();
            }
        }, 1);
    }

    /** Handles a console line; returns once it and one more tick (wait N: N ticks) are done. */
    public void line(final String line) {
        final String[] w = line.split(" ");
        onMain(new Runnable() {
            public void run() {
                handle(line, w);
            }
        }, w[0].equals("wait") ? Long.parseLong(w[1]) : 1);
    }

    public List<String> output() {
        return output;
    }

    /** Runs what is still scheduled, disables the plug-in and ends the main thread. */
    public void stop() {
        onMain(new Runnable() {
            public void run() {
                while (!tasks.isEmpty()) tick();
                running = false;
                plugin.onDisable();
            }
        }, 0);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == main;
    }

    /** Runs a command line (no "/") as the sender; one no plug-in owns is only logged. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        final String[] w = commandLine.trim().split("\\s+");
        final String label = w[0].substring(w[0].indexOf(':') + 1);
        final String name = labels.get(label.toLowerCase(Locale.ROOT));
        if (name == null) {
            print("[INFO] " + sender.getName() + " issued server command: /" + commandLine);
            return false;
        }
        final Object perm = commands.get(name).get("permission"), usage = commands.get(name).get("usage");
        if (perm != null && !sender.hasPermission(perm.toString())) {
            sender.sendMessage("You may not use /" + label + " (needs " + perm + ").");
        } else if (!plugin.onCommand(sender, new Command(name) { }, label, Arrays.copyOfRange(w, 1, w.length))
                && usage != null) {
            sender.sendMessage(usage.toString().replace("<command>", label));
        }
        return true;
    }

    public String getBukkitVersion() { return "1.21.11-R0.1-SNAPSHOT"; }
    public PluginManager getPluginManager() { return this; }
    public List<Player> getPlayers() { return new ArrayList<Player>(players.values()); }
    public void sendMessage(String message) { print("[to console] " + message); }
    public boolean hasPermission(String name) { return true; }
    public String getName() { return "CONSOLE"; }
    public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 1); }
    public synchronized void runTaskLater(Plugin plugin, Runnable task, long delay) { tasks.put(task, ticks + delay); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            m.setAccessible(true);
            if (m.isAnnotationPresent(EventHandler.class)) handlers.put(m, listener);
        }
    }

    /** The main thread: lines are handled as they come, between ticks 50 ms apart. */
    public void run() {
        for (long next = System.nanoTime(); running;) {
            final Runnable job = jobs.poll();
            if (job != null) {
                job.run();
            } else if (System.nanoTime() - next >= 0) {
                next += 50000000;
                tick();
            } else {
                LockSupport.parkNanos(1000000);
            }
        }
    }

    private void handle(String line, String[] w) {
        final P p = players.get(w[0].replace(":", ""));
        final String text = line.substring(line.indexOf(' ') + 1);
        if (line.startsWith("/")) {
            dispatchCommand(this, line.substring(1));
        } else if (w[0].endsWith(":") && text.startsWith("/")) {
            final PlayerCommandPreprocessEvent e = fire(new PlayerCommandPreprocessEvent(p, text), false);
            if (!e.isCancelled()) dispatchCommand(p, e.getMessage().substring(1));
        } else if (w[0].endsWith(":")) {
            final AsyncPlayerChatEvent e = fire(new AsyncPlayerChatEvent(p, text, new LinkedHashSet<Player>(players.values())), true);
            final String said = String.format(e.getFormat(), p.getDisplayName(), e.getMessage());
            if (!e.isCancelled()) print("[INFO] " + said);
            for (Player r : e.getRecipients()) if (!e.isCancelled()) r.sendMessage(said);
        } else if (w[0].equals("join")) {
            final P joined = new P();
            joined.name = w[1];
            for (String s : Arrays.copyOfRange(w, 2, w.length)) {
                if (s.equals("op")) joined.op = true;
                else joined.perms.put(s.substring(1), s.startsWith("+"));
            }
            players.put(w[1], joined);
        } else if (w[0].equals("quit")) {
            fire(new PlayerQuitEvent(players.get(w[1])), false);
            players.remove(w[1]);
        } else if (!w[0].equals("wait")) {
            throw new IllegalArgumentException("Cannot read: " + line);
        }
    }

    /** Calls the event's handlers, on a thread of their own when async. */
    private <E> E fire(final E event, boolean async) {
        final Thread t = new Thread() {
            public void run() {
                for (Map.Entry<Method, Object> h : handlers.entrySet()) {
                    try {
                        if (h.getKey().getParameterTypes()[0] == event.getClass()) h.getKey().invoke(h.getValue(), event);
                    } catch (ReflectiveOperationException e) {
                        log.log(Level.SEVERE, "Error in " + h.getKey(), e.getCause());
                    }
                }
            }
        };
        if (async) for (t.start(); t.isAlive();) LockSupport.parkNanos(1000000);
        else t.run();
        return event;
    }

    private void tick() {
        final List<Runnable> due = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Runnable, Long> t : tasks.entrySet()) if (t.getValue() <= ticks + 1) due.add(t.getKey());
            tasks.keySet().removeAll(due);
        }
        for (Runnable r : due) safely(r);
        ticks++;
    }

    /** Runs the job on the main thread, then waits till that many more ticks have passed. */
    private void onMain(final Runnable job, final long more) {
        final AtomicLong until = new AtomicLong(Long.MAX_VALUE);
        jobs.add(new Runnable() {
            public void run() {
                safely(job);
                until.set(ticks + more);
            }
        });
        while (ticks < until.get()) LockSupport.parkNanos(1000000);
    }

    /** A fault is logged with its trace, and the server goes on. */
    private void safely(Runnable r) {
        try {
            r.run();
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Uncaught fault", e);
        }
    }

    private Logger logger(String name) {
        final Logger l = Logger.getLogger(name);
        l.setUseParentHandlers(false);
        l.setFilter(printer);
        return l;
    }

    private synchronized void print(String text) {
        for (String line : text.split("\\R")) {
            System.out.println(line);
            output.add(line);
        }
    }

    /** A player who joined by a console line. */
    private final class P implements Player {
        final Map<String, Boolean> perms = new HashMap<>();
        String name;
        boolean op;

        // From the name, so a player who comes back is the same player.
        public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }
        public String getDisplayName() { return name; }
        public String getName() { return name; }
        public void sendMessage(String message) { print("[to " + name + "] " + message); }

        /** Set for the player first; else plugin.yml's default; one it does not list: ops only. */
        public boolean hasPermission(String perm) {
            final Map<String, Object> p = permissions.get(perm);
            final String d = String.valueOf(p == null ? null : p.get("default"));
            return perms.containsKey(perm) ? perms.get(perm) : d.equals("true") || !d.equals("false") && op;
        }
    }
}
