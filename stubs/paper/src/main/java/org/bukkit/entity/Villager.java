// Stand-in for the Paper API interface org.bukkit.entity.Villager (with Paper's reputation and increaseLevel).
package org.bukkit.entity;

import com.destroystokyo.paper.entity.villager.Reputation;
import java.util.List;
import java.util.UUID;
import org.bukkit.inventory.MerchantRecipe;

public interface Villager extends LivingEntity {
    enum Profession { NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH }
    enum Type { DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA }

    Profession getProfession();
    void setProfession(Profession p);
    Type getVillagerType();
    void setVillagerType(Type t);
    int getVillagerLevel();
    void setVillagerLevel(int level);
    void setVillagerExperience(int xp);
    boolean increaseLevel(int amount);
    List<MerchantRecipe> getRecipes();
    void setRecipes(List<MerchantRecipe> recipes);
    Reputation getReputation(UUID player);
}
