// Stand-in for the PlugMan plug-in (not served here): "plugman reload <name>" disables that plug-in and enables it
// again, so its onEnable runs once more.
package plugman;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class PlugMan extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        Plugin target = getServer().getPluginManager().getPlugin(args[1]);
        if (target == null) {
            sender.sendMessage("§c" + args[1] + " is not loaded.");
            return true;
        }
        getServer().getPluginManager().disablePlugin(target);
        getServer().getPluginManager().enablePlugin(target);
        sender.sendMessage("§a" + target.getName() + " has been reloaded.");
        return true;
    }
}
