package com.galvitec.villagerblocks.bukkit.util;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.bukkit.entity.Villager;

/**
 * Makes a tinted copy of each profession's skin for every indicator state but normal, and keeps
 * them as PNG files in the textures folder of the data folder.
 */
public class TextureTintService {

    /** Indicator state and the RGB colour its copy is multiplied with. */
    private static final Map<String, int[]> TINTS = Map.of(
            "output_full", new int[]{255, 80, 80},
            "restocking", new int[]{255, 200, 60},
            "input_empty", new int[]{120, 120, 255});

    private final SteadfastVillagersPlugin plugin;
    private final File cacheFolder;

    public TextureTintService(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
        this.cacheFolder = new File(plugin.getDataFolder(), "textures");
    }

    private File cacheFile(Villager.Profession profession, String state) {
        return new File(cacheFolder, profession.name().toLowerCase() + "_" + state + ".png");
    }

    /**
     * True when every profession has a tinted copy for every state.
     */
    public boolean isFullyCached() {
        for (Villager.Profession profession : VillagerProfessionUtil.getAllProfessions()) {
            for (String state : TINTS.keySet()) {
                if (!cacheFile(profession, state).isFile()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Makes the missing copies off the main thread. A skin that can't be fetched is logged and
     * skipped; the future completes when all are done.
     */
    public CompletableFuture<Void> generateMissingTextures() {
        return CompletableFuture.runAsync(() -> {
            cacheFolder.mkdirs();
            // Professions often share a skin URL, so each one is fetched once
            Map<String, BufferedImage> skins = new HashMap<>();
            for (Villager.Profession profession : VillagerProfessionUtil.getAllProfessions()) {
                String url = plugin.getConfigManager().getProfessionTexture(profession);
                for (Map.Entry<String, int[]> tint : TINTS.entrySet()) {
                    File file = cacheFile(profession, tint.getKey());
                    if (file.isFile()) {
                        continue;
                    }
                    if (!skins.containsKey(url)) {
                        skins.put(url, fetchSkin(url));
                    }
                    BufferedImage skin = skins.get(url);
                    if (skin == null) {
                        break;
                    }
                    try {
                        ImageIO.write(tinted(skin, tint.getValue()), "png", file);
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to write tinted texture " + file.getName(), e);
                    }
                }
            }
        });
    }

    private BufferedImage fetchSkin(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                BufferedImage image = ImageIO.read(in);
                if (image == null) {
                    throw new IllegalStateException("not an image");
                }
                return image;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not fetch skin " + url + " - skipped: " + e.getMessage());
            return null;
        }
    }

    private static BufferedImage tinted(BufferedImage skin, int[] rgb) {
        BufferedImage out = new BufferedImage(skin.getWidth(), skin.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < skin.getHeight(); y++) {
            for (int x = 0; x < skin.getWidth(); x++) {
                int argb = skin.getRGB(x, y);
                int r = ((argb >> 16) & 0xFF) * rgb[0] / 255;
                int g = ((argb >> 8) & 0xFF) * rgb[1] / 255;
                int b = (argb & 0xFF) * rgb[2] / 255;
                out.setRGB(x, y, (argb & 0xFF000000) | (r << 16) | (g << 8) | b);
            }
        }
        return out;
    }
}
