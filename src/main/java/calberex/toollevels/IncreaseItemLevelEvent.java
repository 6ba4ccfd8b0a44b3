/*
 * An immutable Bukkit event that records one level change of a LevelItem: the item, the player
 * holding it, and the old and new levels, all fixed by the constructor. Listeners receive it
 * through @EventHandler methods registered with the plugin manager. Every instance shares one
 * static handler list, which both getHandlers and getHandlerList return.
 */
package calberex.toollevels;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import calberex.toollevels.ToolLevels.LevelItem;

/**
 * Called when the level of a {@code LevelItem} changes, before the new level is stored.<br>
 */
public class IncreaseItemLevelEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final LevelItem item;
    private final Player holder;
    private final int previousLevel;
    private final int newLevel;

    public IncreaseItemLevelEvent(LevelItem item, Player holder, int previousLevel, int newLevel) {
        this.item = item;
        this.holder = holder;
        this.previousLevel = previousLevel;
        this.newLevel = newLevel;
    }

    public LevelItem getItem() {
        return item;
    }

    /**
     * @return the player holding the item, or {@code null} if nobody holds it
     */
    public Player getHolder() {
        return holder;
    }

    public int getPreviousLevel() {
        return previousLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit looks for this static method on an event class when listeners register for it.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
