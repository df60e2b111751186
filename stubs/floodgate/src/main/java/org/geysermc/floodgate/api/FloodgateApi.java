// Stand-in of Floodgate's API: only getInstance and isFloodgatePlayer, which SteadfastVillagers calls.
package org.geysermc.floodgate.api;

import java.util.UUID;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /**
     * Floodgate gives each Bedrock player a UUID whose upper 64 bits are zero (the lower ones hold
     * the Xbox user id), so that is what marks one here.
     */
    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid.getMostSignificantBits() == 0;
    }
}
