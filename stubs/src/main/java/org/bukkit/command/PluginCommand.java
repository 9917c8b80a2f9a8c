package org.bukkit.command;

/** Stand-in for a command that a plugin declares in its plugin.yml. */
public class PluginCommand extends Command {
    /**
     * Null until set, where Bukkit starts with the owning plugin.
     */
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
    public CommandExecutor getExecutor() { return executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
}
