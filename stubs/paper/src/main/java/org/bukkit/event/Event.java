// Stand-in for the Paper API class org.bukkit.event.Event: base of all events.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
