// Stand-in of GriefPrevention's DataStore: the claims, found by location.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

public class DataStore {

    private final List<Claim> claims = new ArrayList<>();

    Claim createClaim(String world, UUID owner, int x1, int z1, int x2, int z2) {
        Claim claim = new Claim(claims.size() + 1, world, owner, x1, z1, x2, z2);
        claims.add(claim);
        return claim;
    }

    Claim getClaim(long id) {
        return id >= 1 && id <= claims.size() ? claims.get((int) id - 1) : null;
    }

    /**
     * The claim holding the location, or null. Claims reach from bedrock to sky, so ignoreHeight
     * changes nothing here; the cached claim is only a hint and is not needed.
     */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        for (Claim claim : claims) {
            if (claim.contains(location)) {
                return claim;
            }
        }
        return null;
    }
}
