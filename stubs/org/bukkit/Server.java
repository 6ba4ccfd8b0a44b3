// Stand-in for the server: loads the plug-in named in plugin.yml and reads console lines until
// "stop" or the end of input. Its main is the README's start.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit, whose Server is an interface the game implements, this is a class that enables
 * the plug-in itself and acts out players, breaks and ticks from console lines.
 */
public class Server {

    final Map<String, Player> players = new HashMap<String, Player>();
    final CommandSender console = () -> "CONSOLE";
    PluginManager pluginManager = new PluginManager();
    // Each task's next tick and period.
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<Runnable, long[]>();
    private final World world = new World("world");
    private final Map<String, Object> description;
    private Plugin plugin;
    private long tick;

    public Server() throws ReflectiveOperationException {
        Bukkit.server = this;
        description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        enable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = in.readLine();
        } while(server.console(line == null ? "stop" : line));
    }

    private void enable() throws ReflectiveOperationException {
        plugin = (Plugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public Map<String, Object> getDescription() {
        return description;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void schedule(Runnable task, long delay, long period) {
        // A task runs by the stub's tick counter, which only the tick console line advances;
        // Bukkit's scheduler runs on the game's own ticks.
        tasks.put(task, new long[] {tick + delay, period});
    }

    // A command named in plugin.yml goes to the plug-in; the stand-in has no game commands, so any
    // other is only logged.
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String name = words[0].toLowerCase();
        // Only names listed under commands in plugin.yml reach the plug-in; Bukkit also routes a
        // command's aliases there.
        if(!((Map<?, ?>) description.get("commands")).containsKey(name)) {
            Bukkit.getLogger().info(sender.getName() + " issued server command: " + commandLine);
            return false;
        }
        return plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // Runs one console line; returns false once the server has stopped.
    public boolean console(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split(" +", 3);
        Player player = words.length > 1 ? players.get(words[1]) : null;
        try {
            switch(words[0]) {
                case "give":
                    if(player == null) players.put(words[1], player = new Player(words[1]));
                    player.setOnline(true);
                    PlayerInventory inventory = player.getInventory();
                    int slot = 0;
                    while(inventory.getItem(slot) != null) slot++;
                    inventory.setItem(slot, new ItemStack(Material.valueOf(words[2].toUpperCase()), 1, (short) 0));
                    inventory.setHeldItemSlot(slot);
                    System.out.println(player.getName() + " holds " + words[2].toUpperCase() + " in slot " + slot);
                    break;
                case "hold":
                    player.getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
                    break;
                case "quit":
                    player.setOnline(false);
                    break;
                case "break":
                    String[] block = words[2].toUpperCase().split(";");
                    byte data = block.length > 1 ? Byte.parseByte(block[1]) : 0;
                    pluginManager.callEvent(new BlockBreakEvent(new Block(Material.valueOf(block[0]), data, world), player));
                    break;
                case "inv":
                    for(int i = 0; i < player.getInventory().getSize(); i++) {
                        ItemStack item = player.getInventory().getItem(i);
                        if(item == null) continue;
                        ItemMeta meta = item.getItemMeta();
                        String lore = meta.hasLore() ? " " + ChatColor.stripColor(String.join(" | ", meta.getLore())) : "";
                        System.out.println("slot " + i + ": " + item.getType() + " x" + item.getAmount() + lore);
                    }
                    break;
                case "tick":
                    for(long n = words.length > 1 ? Long.parseLong(words[1]) : 20; n > 0; n--, tick++) {
                        for(Map.Entry<Runnable, long[]> task : tasks.entrySet()) {
                            if(task.getValue()[0] > tick) continue;
                            task.getValue()[0] += task.getValue()[1];
                            task.getKey().run();
                        }
                    }
                    break;
                case "as":
                    dispatchCommand(player, words[2]);
                    break;
                case "reload":
                    // The old instance's tasks and listeners are dropped with it.
                    plugin.onDisable();
                    tasks.clear();
                    pluginManager = new PluginManager();
                    enable();
                    break;
                case "stop":
                    plugin.onDisable();
                    return false;
                default:
                    dispatchCommand(console, line);
            }
        } catch(RuntimeException ex) {
            System.out.println("Could not run \"" + line + "\": " + ex);
        }
        return true;
    }
}
