/*
 * Converts trade lists to a JSON array and back, one object per trade. Each object holds the
 * ingredient and result items, the use limit, XP reward, price multiplier, unlock level, current
 * uses and enabled flag. Each item is written as a type/amount pair and, when it has meta, also as
 * a full Base64 copy from ItemSerializer. Reading prefers that copy and rebuilds from type and
 * amount when it is absent or unreadable. deserializeTrades reads every entry or throws, so a
 * stored list is taken whole or not at all.
 */
package com.galvitec.villagerblocks.bukkit.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class TradeSerializer {

    private static final Gson GSON = new GsonBuilder().create();

    public static String serializeTrades(List<StoredTrade> trades) {
        JsonArray array = new JsonArray();
        for (StoredTrade trade : trades) {
            JsonObject obj = new JsonObject();
            // ingredient1 and result are always written, and serializeItemStack calls getType on
            // them, so both must be non-null.
            obj.add("ingredient1", serializeItemStack(trade.getIngredient1()));

            ItemStack ing2 = trade.getIngredient2();
            // A null or air second ingredient is left out entirely; the reader then sees no key
            // and keeps ingredient2 as null.
            if (ing2 != null && !ing2.getType().isAir()) {
                obj.add("ingredient2", serializeItemStack(ing2));
            }

            obj.add("result", serializeItemStack(trade.getResult()));
            obj.addProperty("maxUses", trade.getMaxUses());
            obj.addProperty("xpReward", trade.getXpReward());
            obj.addProperty("priceMultiplier", trade.getPriceMultiplier());
            obj.addProperty("unlockLevel", trade.getUnlockLevel());
            obj.addProperty("currentUses", trade.getCurrentUses());
            obj.addProperty("enabled", trade.isEnabled());
            array.add(obj);
        }
        return GSON.toJson(array);
    }

    public static List<StoredTrade> deserializeTrades(String json) {
        List<StoredTrade> trades = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return trades;
        }
        try {
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement elem : array) {
                JsonObject obj = elem.getAsJsonObject();
                ItemStack ingredient1 = deserializeItemStack(obj.get("ingredient1").getAsJsonObject());

                ItemStack ingredient2 = null;
                if (obj.has("ingredient2")) {
                    ingredient2 = deserializeItemStack(obj.get("ingredient2").getAsJsonObject());
                }

                ItemStack result = deserializeItemStack(obj.get("result").getAsJsonObject());
                // maxUses, xpReward and priceMultiplier are required: a missing key makes get
                // return null, and the call on it throws into the outer catch.
                int maxUses = obj.get("maxUses").getAsInt();
                int xpReward = obj.get("xpReward").getAsInt();
                float priceMultiplier = obj.get("priceMultiplier").getAsFloat();

                // Support old saves without unlockLevel - default to Master
                int unlockLevel = obj.has("unlockLevel") ? obj.get("unlockLevel").getAsInt() : 5;

                StoredTrade trade = new StoredTrade(ingredient1, ingredient2, result, maxUses, xpReward, priceMultiplier, unlockLevel);
                // currentUses and enabled are optional; when absent they keep whatever the
                // StoredTrade constructor set.
                if (obj.has("currentUses")) {
                    trade.setCurrentUses(obj.get("currentUses").getAsInt());
                }
                if (obj.has("enabled")) {
                    trade.setEnabled(obj.get("enabled").getAsBoolean());
                }
                trades.add(trade);
            }
        } catch (Exception e) {
            // Any bad entry fails the whole list, so no partial list is taken for the stored one.
            throw new IllegalArgumentException("Bad trade entry: " + e.getMessage(), e);
        }
        return trades;
    }

    private static JsonObject serializeItemStack(ItemStack item) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", item.getType().name());
        obj.addProperty("amount", item.getAmount());

        if (item.hasItemMeta()) {
            try {
                // If writing the Base64 copy fails, the error is dropped and only type and amount
                // are kept, so that item's meta is lost on the next load.
                obj.addProperty("meta", ItemSerializer.itemStackToBase64(item));
            } catch (Exception ignored) {}
        }

        return obj;
    }

    private static ItemStack deserializeItemStack(JsonObject obj) {
        if (obj.has("meta")) {
            try {
                // A failed decode is ignored and falls through to the plain rebuild. For example,
                // an enchanted sword whose meta string cannot be read comes back as a plain sword
                // of the stored amount.
                return ItemSerializer.itemStackFromBase64(obj.get("meta").getAsString());
            } catch (Exception ignored) {}
        }

        // An unknown material name throws, which fails the whole list through the outer catch.
        Material type = Material.valueOf(obj.get("type").getAsString());
        int amount = obj.get("amount").getAsInt();
        return new ItemStack(type, amount);
    }
}
