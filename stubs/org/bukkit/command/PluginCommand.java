// Stand-in for the Bukkit API, which is not served here: only the members the plug-in and the stand-in server call.
package org.bukkit.command;

/** A command of plugin.yml, handed to its executor and tab completer by the server. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * Unlike Bukkit's, this constructor is public and takes no owning plug-in.
     */
    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
