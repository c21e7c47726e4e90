/*
 * Lets players holding the cmd.spy permission toggle a spy mode in which every command typed by
 * any player is echoed to them in chat. The name list cmdspy is the only shared state: onCommand
 * adds or removes the sender's name, and onCmd reads it on each command event. Each message is a
 * config template whose %prefix%, %player%, %ce%, %cmd% and %nl% placeholders are replaced before
 * & colour codes become §. onEnable must run first so the defaults exist and the listener is
 * registered.
 */
package me.brirorix;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CmdSpy extends JavaPlugin implements Listener{
	
	  /**
	   * Names of players in spy mode, kept only in memory and never written to the config.
	   */
	  private ArrayList<String> cmdspy = new ArrayList<>();
	
	public void onEnable(){
		Bukkit.getLogger().info("");
		Bukkit.getLogger().info("[CmdSpy] Enable!");
		Bukkit.getLogger().info("");
		// Defaults are added before copyDefaults(true) and saveConfig so missing keys get written
		// to the config file while values already there are kept.
		getConfig().addDefault("prefix", "&7(&c&l!&7)");
		getConfig().addDefault("no_console", "%prefix% &cOnly players can use this command!");
		getConfig().addDefault("no_permission", "%prefix% &cInsuficient permissions!");
		getConfig().addDefault("spy_enable", "%prefix% &aSpy mode enabled!");
		getConfig().addDefault("spy_disable", "%prefix% &cSpy mode disabled!");
		getConfig().addDefault("spy", "%prefix% &a%ce% &8-> &a%cmd%");
		getConfig().addDefault("reload", "%prefix% &aConfig reloaded!");
		getConfig().options().copyDefaults(true);
		getServer().getPluginManager().registerEvents(this, this);
		saveConfig();
	}
	
	public void onDisable(){
		Bukkit.getLogger().info("");
		Bukkit.getLogger().info("[CmdSpy] Disable!");
		Bukkit.getLogger().info("");
	}
	
	
	@EventHandler
    public void onCmd(PlayerCommandPreprocessEvent e){
  	  // Permission is rechecked per event, so a listed player who loses cmd.spy stops getting
  	  // messages without leaving the list. Example: Steve running /home fills the default template
  	  // as "&7(&c&l!&7) &aSteve &8-> &a/home" before & turns into §.
  	  for(Player ops : Bukkit.getOnlinePlayers()) {
  		    if (ops.hasPermission("cmd.spy")) {
  			  if (cmdspy.contains(ops.getName())) {
  				// %player% is the watcher and %ce% the player who ran the command; %cmd% uses
  				// literal replace so $ or \ in the typed text is not read as a regex group
  				// reference.
  				ops.sendMessage(getConfig().getString("spy").replaceAll("%player%", ops.getName())
								     							.replaceAll("%nl%", "\n")
								     							.replaceAll("%prefix%", getConfig().getString("prefix") + "")
								     							.replaceAll("%ce%", e.getPlayer().getName())
								     							.replace("%cmd%", e.getMessage())
								     							.replaceAll("&", "§"));
 		    }
  		  }
  	  }
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		// Console is turned away before the command name is checked.
		if (!(sender instanceof Player)) {
			// No command context exists here, so %ce% and %cmd% are filled with a fixed notice.
			sender.sendMessage(getConfig().getString("no_console").replaceAll("%player%", sender.getName())
					 			  				 .replaceAll("%nl%", "\n")
					 			  				 .replaceAll("%prefix%", getConfig().getString("prefix") + "")
					 			  				 .replaceAll("%ce%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
					 			  				 .replaceAll("%cmd%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
					 			  				 .replaceAll("&", "§"));
			return true;
		}
		if (cmd.getName().equalsIgnoreCase("cmdspy")) {
			if (!sender.hasPermission("cmd.spy")) {
				sender.sendMessage(getConfig().getString("no_permission").replaceAll("%player%", sender.getName())
						   									 .replaceAll("%nl%", "\n")
						   									 .replaceAll("%prefix%", getConfig().getString("prefix") + "")
						   									 .replaceAll("%ce%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
						   									 .replaceAll("%cmd%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
						   									 .replaceAll("&", "§"));
				return true;
			}
			// Arguments other than rl or reload match nothing and fall through to return false.
			if (args.length > 0) {
				if ((args[0].equalsIgnoreCase("rl")) || (args[0].equalsIgnoreCase("reload"))) {
					getServer().getPluginManager().getPlugin("CmdSpy").reloadConfig();
					sender.sendMessage(getConfig().getString("reload").replaceAll("%player%", sender.getName())
			   									   			  .replaceAll("%nl%", "\n")
			   									   			  .replaceAll("%prefix%", getConfig().getString("prefix") + "")
			   									   			  .replaceAll("%ce%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
			   									   			  .replaceAll("%cmd%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
			   									   			  .replaceAll("&", "§"));
					return true;
				}
		    } else if (args.length == 0){
		    	// With no arguments the call toggles: a listed name is removed, otherwise it is
		    	// added.
		    	if ((cmdspy.contains(sender.getName()))){
		  		cmdspy.remove(sender.getName());
		  		  sender.sendMessage(getConfig().getString("spy_disable").replaceAll("%player%", sender.getName())
						 										 .replaceAll("%nl%", "\n")
						 										 .replaceAll("%prefix%", getConfig().getString("prefix") + "")
						 										 .replaceAll("%ce%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
						 										 .replaceAll("%cmd%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
						 										 .replaceAll("&", "§"));
 		      return true;
 		    } else if (!(cmdspy.contains(sender.getName()))){
 		  		cmdspy.add(sender.getName());
		  		  sender.sendMessage(getConfig().getString("spy_enable").replaceAll("%player%", sender.getName())
						  								.replaceAll("%nl%", "\n")
						  								.replaceAll("%prefix%", getConfig().getString("prefix") + "")
						  								.replaceAll("%ce%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
						  								.replaceAll("%cmd%", "&7<&cOnly for spy mode! / Apenas para modo espião!&7>")
						  								.replaceAll("&", "§"));
		        return true;
		      } 
		    }	
		}
	// Returning false makes Bukkit show the command's usage text.
	return false;
	}
	
}
