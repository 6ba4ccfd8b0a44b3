package calberex.toollevels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ToolLevels extends JavaPlugin implements Listener {

    // JavaScript engine used to solve equation for experience needed for new level.
    private final ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName("JavaScript");
    private final Updater updater = new Updater();
    private final HashMap<Long, LevelItem> levelItemIdMap = new HashMap<Long, LevelItem>();
    /**
     * The highest ID handed out so far, read from "plugin_var" so IDs keep growing across
     * restarts; getLevelItem and initialize bump it before each new ID is used.
     */
    private long largest = this.getConfig().getLong("plugin_var");
    private String xpEquation;
    private HashMap<String, List<String>> commandMap = new HashMap<String, List<String>>();
    private HashMap<ItemType, String> materialPercentage = new HashMap<ItemType, String>();
    private HashMap<ItemType, Integer> materialValueMap = new HashMap<ItemType, Integer>();

    @Override
    public void onEnable() {
        loadConfig();  // Save and load config.
        Bukkit.getPluginManager().registerEvents(this, this);  // Register events within the plugin.
        updater.runTaskTimer(this, 0, 20);  // Start updater.
    }

    @Override
    public void onDisable() {
        // The file is re-read first, so only plugin_var is overwritten and edits made on disk
        // while running are kept.
        this.reloadConfig();  // Refresh config.yml from disk.
        this.getConfig().set("plugin_var", largest);  // Save largest ID (used for determining new IDs).
        this.saveConfig();  // Save config from memory to disk.
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("h")) {
            if(args.length == 0) sendMessage(sender, ChatColor.RED, "Specify a sub-command:");
            sendMessage(sender, ChatColor.GRAY, "/" + command.getName() + " help - view plugin sub-commands");
            sendMessage(sender, ChatColor.GRAY, "/" + command.getName() + " reload - reload the config.yml");
            sendMessage(sender, ChatColor.GRAY, "/" + command.getName() + " setlevel - set the level of an item");
        } else if(args[0].equalsIgnoreCase("reload")) {
            // The ID counter is written to disk before loadConfig reloads the file, so the saved
            // value stays current.
            this.reloadConfig();  // Refresh config.yml from disk.
            this.getConfig().set("plugin_var", largest);  // Save largest ID (used for determining new IDs).
            this.saveConfig();  // Save config from memory to disk.
            loadConfig();
            sendMessage(sender, ChatColor.GREEN, "config.yml reloaded successfully.");
        } else if(args[0].equalsIgnoreCase("setlevel")) {
            if(args.length == 1) {
                sendMessage(sender, ChatColor.RED, "/" + command.getName() + " setlevel [player] <level>");
                return true;
            }
            Player holder = null;
            // Index of the level argument: 1 when the sender sets their own item, 2 when a player
            // is named.
            int i = 0;
            if(args.length == 2) {
                if(sender instanceof Player) {
                    i = 1;
                    holder = (Player) sender;
                } else {
                    sendMessage(sender, ChatColor.RED, "Specify a player.");
                }
            } else {
                i = 2;
                holder = Bukkit.getPlayer(args[1]);
                if(holder == null) sendMessage(sender, ChatColor.RED, "Could not find player \"" + args[1] + "\".");
            }
            if(holder != null) {
                String name = sender == holder ? "You are" : "This player is";
                if(holder.getItemInHand() == null) {
                    sendMessage(sender, ChatColor.RED, name + " not holding an item.");
                } else if(holder.getItemInHand().getType().getMaxDurability() < 1) {
                    sendMessage(sender, ChatColor.RED, name + " not holding a LevelItem.");
                } else {
                    try {
                        LevelItem levelItem = getLevelItem(holder.getItemInHand());
                        levelItem.holder = holder;
                        // This overload runs no level commands and leaves the stored experience as
                        // it is.
                        levelItem.setLevel(Integer.parseInt(args[i]));
                        sendMessage(sender, ChatColor.GREEN, "Level set successfully.");
                    } catch(NumberFormatException ex) {
                        sendMessage(sender, ChatColor.RED, "\"" + args[i] + "\" is not a valid number!");
                    }
                }
            }
        } else {
            sendMessage(sender, ChatColor.RED, "Could not find sub-command \"" + args[0] + "\".");
            sendMessage(sender, ChatColor.RED, "Type \"/" + command.getName() + " help\" for a list of sub-commands.");
        }
        return true;
    }

    private void loadConfig() {
        // Writes the bundled config only when no config.yml exists yet.
        this.saveDefaultConfig();
        this.reloadConfig();
        xpEquation = this.getConfig().getString("xpEquation");
        // Entries removed from the file must not outlive a reload.
        commandMap.clear();
        materialPercentage.clear();
        materialValueMap.clear();
        ConfigurationSection section = this.getConfig().getConfigurationSection("levelUpCommands");
        if(section != null) {
            for(String key : section.getKeys(false)) {
                this.commandMap.put(key, section.getStringList(key));
            }
        }
        section = this.getConfig().getConfigurationSection("itemEquations");
        ItemType type;
        if(section != null) {
            for(String key : section.getKeys(false)) {
                try {
                    type = ItemType.get(key);

                    materialPercentage.put(type, section.getString(key));
                } catch(IllegalArgumentException ex) {
                    log("Could not find material by the name of \"" + key + "\". Skipping value.");
                }
            }
        }
        section = this.getConfig().getConfigurationSection("blocks");
        if(section != null) {
            for(String key : section.getKeys(false)) {
                try {
                    int amount = section.getInt(key);
                    // Negative xp values are clamped so breaking a block never lowers experience.
                    if(amount < 0) {
                        log("xp value for material \"" + key + "\" is negative. Overriding to 0.");
                        amount = 0;
                    }
                    // Keys take the form "MATERIAL" or "MATERIAL;data", with data 0 if omitted. A
                    // bad data number is also an IllegalArgumentException and is skipped.
                    materialValueMap.put(ItemType.get(key.toUpperCase()), amount);
                } catch(IllegalArgumentException ex) {
                    log("Could not find material \"" + key + "\". Skipping this value.");
                }
            }
        }
    }

    /**
     * Sends a message to the specified player.<br>
     *
     * @param to the player to send the message to
     * @param message the message to send
     */
    private void sendMessage(CommandSender to, ChatColor color, String message) {
        to.sendMessage(color + "[" + this.getName() + "]" + " " + message);
    }

    /**
     * Log a message at the specified level to the console.<br>
     *
     * @param level the level of the message (INFO, SEVERE, WARNING)
     * @param message the message to log
     */
    private void log(Level level, String message) {
        Bukkit.getLogger().log(level, message);
    }

    /**
     * Log a message at the 'WARNING' level to the console.<br>
     *
     * @param message the message to be logged
     */
    private void log(String message) {
        log(Level.WARNING, message);
    }

    // Index of the "Experience: " lore line, or the last line if none is found.
    private int getExperienceIndex(List<String> lore) {
        // Returns -1 for empty lore, which makes callers that index next to it fail.
        for(int i = 0; i < lore.size(); i++) {
            if(ChatColor.stripColor(lore.get(i)).startsWith("Experience: ")) return i;
        }
        return lore.size() - 1;
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        // Matches on the material name's suffix, so names like IRON_SPADE or DIAMOND_PICKAXE
        // count.
        if(event.getPlayer().getItemInHand() != null && isTool(event.getPlayer().getItemInHand().getType())) {  // If the player's item is a tool:
            LevelItem item = getLevelItem(event.getPlayer().getItemInHand());  // Get the levelItem associated with the tool (if none does, creates one).
            item.holder = event.getPlayer();  // Set the holder of the item.
            item.addExperience(event.getBlock().getType(), event.getBlock().getData());  // Increase the experience of the LevelItem.
            // Every itemEquations entry is rolled on each break by a tool, whatever block was
            // broken.
            for(ItemType itemType : materialPercentage.keySet()) {
                ItemStack dropItem = getItem(itemType, item.getLevel());
                if(dropItem != null) {
                    event.getBlock().getWorld().dropItem(event.getBlock().getLocation(), dropItem);
                }
            }
        }
    }

    private int getSlot(PlayerInventory inventory, LevelItem item) {
        long id = item.getId();  // Get the ID of the item.
        for(int i = 0; i < inventory.getSize(); i++) {  // For each slot in the players' inventory:
            if(getId(inventory.getItem(i)) == id) return i;  // If a slot has an item with that ID, return that slot.
        }
        return -1;  // Return -1 if the slot could not be found. As no player will have an inventory of size -1, this is safe for the purpose it is required in code.
    }


    /**
     * Get a per level random item drop for the specified material and data value.<br>
     * This controls rewards added per level.<br>
     *
     * @param itemType the material and data value of the item to get
     * @param level    the level of the item
     * @return an {@code ItemStack} equivalent to the specified material and data value and a random amount specified by percentage, or {@code null} if the amount is zero
     */
    private ItemStack getItem(ItemType itemType, int level) {
        ItemStack item = new ItemStack(itemType.type, 0, itemType.data);
        if(materialPercentage.containsKey(itemType)) {
            try {
                // "-LEVEL-" in the configured equation becomes the tool's level. A result over 100
                // gives whole items outright, and the rest is a chance for one more. For example,
                // 250 gives 2 items plus a 50% chance of a third.
                double percent = solve(materialPercentage.get(itemType).replace("-LEVEL-", String.valueOf(level))).doubleValue();
                if(percent > 100) {
                    item.setAmount((int) (percent / 100));
                    percent = percent % 100;
                }
                if((Math.random() * 100) < percent) {
                    item.setAmount(item.getAmount() + 1);
                }
            } catch(ScriptException e) {
                log("An exception occurred while attempting to solve item percentage for the material \"" + itemType.type + ":" + itemType.data + "\".");
            }
        }
        // Zero means nothing to drop, either from the roll or from a failed equation.
        return item.getAmount() == 0 ? null : item;
    }

    /**
     * Used in any method or event to get whenever an item is a tool.<br>
     *
     * @param material the item to be checked
     * @return {@code true} if the item matches any tool perimeter, {@code false} otherwise
     */
    public boolean isTool(Material material) {
        return ends(material, "SPADE") || ends(material, "PICKAXE") || ends(material, "AXE");
    }

    /**
     * Used to verify whenever the specified item ends with the specified string.<br>
     *
     * @param material the item to check
     * @param matchName the name the material must end with
     * @return {@code true} if the material name ends with the specified string, {@code false} otherwise
     */
    private boolean ends(Material material, String matchName) {
        return material.name().endsWith(matchName);
    }

    /**
     * Get the corresponding {@code LevelItem} for the given {@code ItemStack}.<br>
     * First determines if the {@code ItemStack} has been given an ID to track it.<br>
     * If it does not have an ID, creates one. If it has an ID but no corresponding {@code LevelItem}, creates that too.<br>
     *
     * @param item the {@code ItemStack} to get the corresponding {@code LevelItem} for
     * @return the corresponding {@code LevelItem}
     */
    public LevelItem getLevelItem(ItemStack item) {
        long id = getId(item);
        // An unmarked stack gets the next counter value. The new LevelItem appends the Level,
        // Experience and ID lines, so later reads of this stack find that ID.
        if(id == -1) return new LevelItem(item, (largest += 1));
        LevelItem levelItem = getLevelItem(id);
        if(levelItem == null) levelItem = new LevelItem(id, item);
        return levelItem;
    }

    /**
     * Returns the {@code LevelItem} corresponding to the specified ID.<br>
     *
     * @param id the ID of the item
     * @return the {@code LevelItem}, or {@code null} if it could not be found
     */
    private LevelItem getLevelItem(long id) {
        return levelItemIdMap.get(id);
    }

    /**
     * Return the ID associated with the specified {@code ItemStack}.<br>
     * The ID is read from the lore line following the experience line of the item's {@link org.bukkit.inventory.meta.ItemMeta}.<br>
     *
     * @param item the {@code ItemStack} to get the ID for
     * @return the ID of the item, or -1 if it has none
     */
    public long getId(ItemStack item) {
        if(item == null || !item.hasItemMeta()) return -1;
        try {
            ItemMeta meta = item.getItemMeta();
            List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<String>(0);
            int i = getExperienceIndex(lore) + 1;
            // The ID line sits right after the "Experience: " line. Its colour is stripped and the
            // three-character "#ID" prefix skipped, so "#ID42" parses to 42. With no experience
            // line, getExperienceIndex returns the last index, i runs past the end, and the result
            // is -1.
            return Long.parseLong(ChatColor.stripColor(lore.get(i)).substring(3));
        } catch(IndexOutOfBoundsException | NumberFormatException e) {
            return -1;
        }
    }

    public long getExperienceForLevel(int level) {
        try {
            // The result is truncated to a whole number. If the equation cannot be evaluated, 100
            // is used.
            return solve(xpEquation.replace("-LEVEL-", String.valueOf(level))).longValue();
        } catch(ScriptException e) {
            this.log(Level.WARNING, "An error occurred while attempting to solve config equation: \"" + xpEquation + "\". Using default value instead (100 xp)");
            e.printStackTrace();
            return 100L;
        }
    }

    private Number solve(String equation) throws ScriptException {
        // The engine's result is cast to Number, so the equation must evaluate to a number.
        return (Number) scriptEngine.eval(equation);
    }


    public class LevelItem {
        private final ItemStack item;
        private long id;
        private int level;
        private long experience;
        Player holder;

        /**
         * A new item starts at level 1 with 0 experience. The three lines are appended after any
         * existing lore, in the order getExperienceIndex and getId rely on: Level, then
         * Experience, then ID.
         */
        private LevelItem(ItemStack item, long id) {
            this.item = item;
            this.id = id;
            this.level = 1;
            ItemMeta meta = item.getItemMeta();
            List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<String>(3);
            // Runs before the ID line is written, so the line shows the ID finally registered.
            this.initialize(id);
            lore.add(ChatColor.AQUA + "Level: 1");
            lore.add(ChatColor.AQUA + "Experience: 0/" + ToolLevels.this.getExperienceForLevel(1));
            lore.add(ChatColor.RESET + "#ID" + this.id);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        private LevelItem(long id, ItemStack item) {
            this.item = item;
            this.id = id;
            // Only reached once getId has found an ID, so the lore exists and has an experience
            // line with lines around it.
            List<String> lore = item.getItemMeta().getLore();
            int i = ToolLevels.this.getExperienceIndex(lore);
            // "Level: " is 7 characters and "Experience: " is 12, so read parses the number after
            // them. For "Experience: 40/100" it stops at the slash and yields 40.
            this.level = read(lore.get(i - 1), 7);
            this.experience = read(lore.get(i), 12);
            // If another LevelItem already holds this ID, as with two stacks carrying the same
            // lore, a fresh ID is taken. The ID line after the experience line is then rewritten
            // to match.
            if(this.initialize(id)) {
                ItemMeta meta = item.getItemMeta();
                lore.set(i + 1, ChatColor.RESET + "#ID" + this.id);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        }

        // Registers this item, assigning a new ID if the given one is taken; returns whether the ID changed.
        private boolean initialize(long id) {
            boolean changed = false;
            // Takes fresh counter values until one is unused, so levelItemIdMap keeps one
            // LevelItem per ID.
            while(ToolLevels.this.levelItemIdMap.containsKey(this.id)) {
                this.id = ++largest;
                changed = true;
            }
            ToolLevels.this.levelItemIdMap.put(this.id, this);
            return changed;
        }

        public ItemStack getItem() {
            return item;
        }

        public long getId() {
            return id;
        }

        public long getExperience() {
            return experience;
        }

        public void addExperience(int xp) {
            setExperience(experience + xp);
        }

        public void setExperience(long experience) {
            this.experience = experience;
            // Carries over as many levels as the experience covers. With the equation "-LEVEL- *
            // 100", 250 xp at level 1 pays 100 for level 2, leaving 150 below the 200 that level 2
            // needs.
            while(this.experience >= ToolLevels.this.getExperienceForLevel(level)) {
                addLevel();
                // If after adding a level the xp needed for the next level is 0, stop the loop.
                if(ToolLevels.this.getExperienceForLevel(level) == 0) break;
            }
            this.update();
        }

        public int getLevel() {
            return level;
        }

        public void addLevel() {
            // The cost of the current level is taken off before the level rises. The remainder
            // then counts toward the next threshold.
            this.experience -= ToolLevels.this.getExperienceForLevel(this.level);
            this.setLevel(this.level + 1, true);
        }

        public void setLevel(int level, boolean runCommands) {
            // Fired before the level field changes, so listeners see both the old and the new
            // level.
            Bukkit.getPluginManager().callEvent(new IncreaseItemLevelEvent(this, holder, this.level, level));
            if(runCommands) {
                ArrayList<String> commands = new ArrayList<String>();
                // Commands under "all" run on every level-up, followed by those keyed by the new
                // level number as a string.
                if(ToolLevels.this.commandMap.containsKey("all")) {
                    commands.addAll(ToolLevels.this.commandMap.get("all"));
                }
                if(ToolLevels.this.commandMap.containsKey(String.valueOf(level))) {
                    commands.addAll(ToolLevels.this.commandMap.get(String.valueOf(level)));
                }
                for(String command : commands) {
                    // Commands are skipped when nobody holds the item, since the player name has
                    // to be filled in.
                    if(holder != null) {
                        command = command.replace("-NEW_LEVEL-", String.valueOf(level)).replace("-PREVIOUS_LEVEL-", String.valueOf(this.level)).replace("-PLAYER-", holder.getName());
                        // A command starting with "tell " is not dispatched. The text after it goes
                        // to the holder as a plugin message.
                        if(command.startsWith("tell ")) {
                            ToolLevels.this.sendMessage(holder, ChatColor.GREEN, command.substring(5));
                        } else {
                            // Other commands run as the console, so they do not depend on the
                            // holder's permissions.
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command);
                        }
                    }
                }
            }
            this.level = level;
            this.update();
        }

        public void setLevel(int level) {
            setLevel(level, false);
        }

        public void update() {
            // Lore rewrites are queued for the Updater, which runs every 20 ticks. The set means
            // an item changed several times in one run is rewritten once.
            updater.updateItems.add(this);
        }

        public void addExperience(Material type, byte data) {
            // The block's data byte is widened to match the short data in the configured keys.
            ItemType itemType = new ItemType(type, data);
            if(materialValueMap.containsKey(itemType)) addExperience(materialValueMap.get(itemType));
        }

        private int read(String lore, int offset) {
            try {
                int i = ChatColor.stripColor(lore).indexOf('/');
                if(i == -1) {
                    return Integer.parseInt(ChatColor.stripColor(lore).substring(offset));
                }
                return Integer.parseInt(ChatColor.stripColor(lore).substring(offset, i));
            } catch(IndexOutOfBoundsException | NumberFormatException ex) {
                return 0;
            }
        }

    }

    private class Updater extends BukkitRunnable {

        HashSet<LevelItem> updateItems = new HashSet<LevelItem>();

        @Override
        public void run() {
            for(LevelItem levelItem : updateItems) {
                try {
                    ItemStack item = levelItem.getItem();
                    ItemMeta meta = item.getItemMeta();
                    List<String> lore = meta.getLore();
                    int i = getExperienceIndex(lore);
                    // Overwrites the Level and Experience lines in place around the experience
                    // line, leaving other lore untouched.
                    lore.set(i - 1, ChatColor.AQUA + "Level: " + levelItem.getLevel());
                    lore.set(i, ChatColor.AQUA + "Experience: " + levelItem.getExperience() + "/" + getExperienceForLevel(levelItem.getLevel()));
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                    if(levelItem.holder != null && levelItem.holder.isOnline()) {
                        // The stack is written back into whichever slot carries the same ID. When
                        // the holder is offline or no longer has it, the holder is cleared and
                        // further updates only change the stack's own meta.
                        int j = getSlot(levelItem.holder.getInventory(), levelItem);
                        if(j == -1) {
                            levelItem.holder = null;
                            continue;
                        }
                        levelItem.holder.getInventory().setItem(j, item);
                    } else levelItem.holder = null;
                } catch(Exception ex) {
                    log("An error occurred while attempting to update an item. See stacktrace:");
                    ex.printStackTrace();
                }
            }
            // The queue is cleared even when an item failed, so failed items are not retried until
            // they change again.
            updateItems.clear();
        }

    }

    private static class ItemType {

        private Material type;
        private short data;

        private ItemType(Material type, short data) {
            this.type = type;
            this.data = data;
        }

        static ItemType get(String val) {
            val = val.toUpperCase();
            String[] vals = val.split(";");
            Material material = Material.valueOf(vals[0]);
            short data = 0;
            if(vals.length > 1) data = Short.valueOf(vals[1]);
            return new ItemType(material, data);
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            ItemType type1 = (ItemType) o;

            return data == type1.data && type == type1.type;
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            // Combines material and data so equal ItemTypes hash alike, which the HashMap lookups
            // by config key depend on.
            result = 31 * result + data;
            return result;
        }
    }

}
