// Stand-in server: a player profile (id, name) with its skin texture.
package standin.inventory;

import java.io.Serializable;
import java.net.URL;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class PlayerProfileImpl implements PlayerProfile, Serializable {
    private final UUID id;
    private final String name;
    private Textures textures = new Textures();

    public PlayerProfileImpl(UUID id, String name) { this.id = id; this.name = name; }

    public Textures getTextures() { return textures; }
    /**
     * Copies only the skin URL, and a non-Textures argument throws ClassCastException; Bukkit's
     * setTextures copies the skin, its model and the cape.
     */
    public void setTextures(PlayerTextures t) { textures = new Textures(); textures.skin = t == null ? null : ((Textures) t).skin; }

    PlayerProfileImpl copy() { PlayerProfileImpl c = new PlayerProfileImpl(id, name); c.setTextures(textures); return c; }

    @Override public boolean equals(Object o) {
        return o instanceof PlayerProfileImpl p && Objects.equals(p.id, id) && Objects.equals(p.name, name) && p.textures.equals(textures);
    }
    @Override public int hashCode() { return Objects.hash(id, name, textures); }

    public static class Textures implements PlayerTextures, Serializable {
        private URL skin;

        public void setSkin(URL skin) { this.skin = skin; }
        public URL getSkin() { return skin; }

        // URL.equals/hashCode resolve host names, so compare the text.
        private String text() { return skin == null ? null : skin.toExternalForm(); }
        @Override public boolean equals(Object o) { return o instanceof Textures t && Objects.equals(t.text(), text()); }
        @Override public int hashCode() { return Objects.hashCode(text()); }
    }
}
