// Stand-in for the Bukkit API, which is not served here: only the members the plug-in and the stand-in server call.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
