// Stand-in of the GriefPrevention plug-in's main class: the instance and dataStore fields, plus
// console commands that make claims and trust players.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class GriefPrevention extends JavaPlugin {

    public static GriefPrevention instance;
    public DataStore dataStore;

    @Override
    public void onEnable() {
        instance = this;
        dataStore = new DataStore();
        // GriefPrevention's /claim and /trust work on the claim where the player stands; these
        // take world, owner and corners, or a claim id.
        getCommand("claim").setExecutor((sender, command, label, args) -> {
            if (args.length != 6) {
                return false;
            }
            Claim claim = dataStore.createClaim(args[0], Bukkit.getOfflinePlayer(args[1]).getUniqueId(),
                    Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                    Integer.parseInt(args[4]), Integer.parseInt(args[5]));
            sender.sendMessage("Claim " + claim.getID() + " created for " + args[1]);
            return true;
        });
        getCommand("trust").setExecutor((sender, command, label, args) -> {
            Claim claim = args.length == 2 ? dataStore.getClaim(Long.parseLong(args[0])) : null;
            if (claim == null) {
                return false;
            }
            claim.trust(Bukkit.getOfflinePlayer(args[1]).getUniqueId());
            sender.sendMessage("Granted " + args[1] + " permission to build in claim " + claim.getID());
            return true;
        });
    }
}
